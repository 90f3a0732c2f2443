package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR-120's message connection, which MicroEmulator lacks. Nothing implements it
 * here: the host's Connector has no sms:// connection, so a send fails before it is used.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
