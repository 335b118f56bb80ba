import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class FileFactory {
    /**
     * Null until setRoot is called.
     */
    private static PlatformFileSystem root = null;

    /**
     * Each key and its value are the same path string, held without a leading slash.
     */
    private static Hashtable tempPaths = new Hashtable();

    public static void setRoot(PlatformFileSystem root) {
        FileFactory.root = root;
    }

    public static Connection openFile(String path, String fileName) throws IOException {
        return openFile(path, fileName, Connector.READ_WRITE);
    }

    public static Connection openFile(String path, String fileName, int access) throws IOException {
        if (TextUtils.isNotEmpty(path))
            path = TextUtils.appendSlash(TextUtils.stripLeadingSlash(path));
        if (TextUtils.isNotEmpty(fileName))
            fileName = TextUtils.stripLeadingSlash(fileName);

        return FileMounts.open(TextUtils.concat3("file:///", path, fileName), access);
    }

    public static Connection openUrl(String url, int access) throws IOException {
        return (url.startsWith("file://")) ? FileMounts.open(url, access) : Connector.open(url, access);
    }

    public static Enumeration listRoots() {
        return root.listRoots();
    }

    public static String[] rootNames() {
        return root.listRootNames();
    }

    public static FileHandle openStore(String filePath, int access) throws IOException {
        if (!filePath.startsWith("file:///"))
            filePath = TextUtils.concat2("file:///", filePath);

        // Under one platform setting with recodeFileNames on, the path goes through
        // TextUtils.recodeFromCp1251 before opening.
        if (Settings.platformType == 3 && Settings.recodeFileNames)
            filePath = TextUtils.recodeFromCp1251(filePath);

        return root.createConnection(Connector.open(filePath, access));
    }

    private static long lastTempTime;

    /**
     * Current milliseconds in upper-case hex, so 255 ms gives "~FF.tmp". A call in the same
     * millisecond as the one before takes the next number, so the names stay unique.
     */
    public static String tempName() {
        lastTempTime = Math.max(System.currentTimeMillis(), lastTempTime + 1);
        return TextUtils.concat3("~", Long.toString(lastTempTime, 16).toUpperCase(), ".tmp");
    }

    /**
     * In fileMode the temp file goes in originalPath's own directory; otherwise into
     * DataStore.defaultDir (flushed first), or into the directory before the first dot:
     * "a/b.zip/c/d.txt" gives "a/".
     */
    public static String createTempPath(String originalPath, boolean fileMode) {
        originalPath = TextUtils.stripLeadingSlash(originalPath);

        String newLocation;
        if (fileMode)
            newLocation = originalPath.substring(0, originalPath.lastIndexOf('/') + 1);
        else
            if (DataStore.defaultDir.length() > 0) {
                DataStore.flush();
                newLocation = DataStore.defaultDir;
            } else {
                int pos = originalPath.indexOf(".");
                if (pos >= 0)
                    newLocation = originalPath.substring(0, originalPath.lastIndexOf('/', pos) + 1);
                else
                    newLocation = originalPath.substring(0, originalPath.lastIndexOf('/') + 1);
            }

        newLocation = TextUtils.concat2(newLocation, tempName());
        // Registered so deleteTempPaths can remove it if it is never cleaned up.
        tempPaths.put(newLocation, newLocation);
        return newLocation;
    }

    public static void removeTempPath(String path) {
        tempPaths.remove(TextUtils.stripLeadingSlash(path));
    }

    public static void deleteTempPaths() {
        // A failed delete is ignored so the remaining entries are still tried; entries stay in the
        // table.
        for (Enumeration en = tempPaths.elements(); en.hasMoreElements();) 
            try {
                Object ent = en.nextElement();
                if (ent != null)
                    DataStore.deleteStore((String) ent, false, true, true, null, null);
            } catch (IOException ex) {
            }
    }

}
