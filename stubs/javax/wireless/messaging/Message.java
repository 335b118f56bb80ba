package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR-120) Message interface, which no registry serves; see
 * org.microemu.cldc.sms.Connection for the host side.
 */
public interface Message {

    /**
     * JSR-120 also declares setAddress and getTimestamp.
     */
    String getAddress();
}
