package javax.wireless.messaging;

/**
 * Stand-in for JSR-120's text message, which MicroEmulator lacks.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
