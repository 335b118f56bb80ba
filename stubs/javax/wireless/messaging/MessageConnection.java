package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the WMA (JSR-120) MessageConnection, with the members SmsSender calls. In the host
 * Connector.open("sms://...") returns org.microemu.cldc.sms.Connection's implementation.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
