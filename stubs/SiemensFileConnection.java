import javax.microedition.io.Connection;

/**
 * Stand-in for the Siemens file back end (platform type 2), a device API no registry serves: the
 * connection is the JSR-75 one the host serves, handled as JsrFileConnection does.
 */
public class SiemensFileConnection extends JsrFileConnection {
    public SiemensFileConnection(Connection connection) {
        super(connection);
    }
}
