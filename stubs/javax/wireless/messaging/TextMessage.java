package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR-120) TextMessage interface: a message with a text payload.
 */
public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
