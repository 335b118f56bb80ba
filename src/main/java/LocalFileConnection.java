import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File back end 1 (Settings.platformType): the device's own file connection, which speaks
 * JSR-75, with its roots listed through FileSystemRegistry.
 */
public class LocalFileConnection extends JsrFileConnection {
    public LocalFileConnection(Connection connection) {
        super(connection);
    }

    /**
     * Gives the registry's live Enumeration, not an array like listRootNames.
     */
    public static Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }
}
