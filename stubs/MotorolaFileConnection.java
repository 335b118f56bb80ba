import javax.microedition.io.Connection;

/**
 * Stand-in for the Motorola file back end (platform type 5), a device API no registry serves: the
 * connection is the JSR-75 one the host serves, handled as JsrFileConnection does.
 */
public class MotorolaFileConnection extends JsrFileConnection {
    public MotorolaFileConnection(Connection connection) {
        super(connection);
    }
}
