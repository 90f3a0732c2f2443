package javax.wireless.messaging;

/**
 * Stand-in for JSR-120 (Wireless Messaging), which MicroEmulator lacks: the members PayMenu calls.
 */
public interface Message {
    void setAddress(String address);
}
