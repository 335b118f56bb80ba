import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class FileMounts {
    private static int prefixLength = "file:///".length();
    private static Hashtable mounts = new Hashtable();
    private static Hashtable mountRefs = new Hashtable();

    public static Connection open(String url, int access) throws IOException {
        if (url.startsWith("file:///")) {
            Connection conn;
            String fileURL = url.substring(prefixLength);
            // A directory URL ending in a slash may itself be inside, or be, an archive, so dots
            // anywhere in it are tried.
            if (TextUtils.endsWithSlash(fileURL)) {
                int match0 = fileURL.length() - 1;
                // match1 is the slash that ends the dotted component; for "a/b.zip/c/" match0 is
                // 3, match1 is 7, the mount point is "a/b.zip/" and "c/" is opened inside it.
                while ((match0 = fileURL.lastIndexOf('.', match0)) >= 0) {
                    int match1 = fileURL.indexOf('/', match0);
                    String mountPoint = fileURL.substring(0, match1 + 1);
                    ConnectionProvider cp = (ConnectionProvider) mounts.get(mountPoint);
                    if (cp == null) {
                        // Only the part from the dot to the slash (".zip" in the example) is
                        // checked with DataStore.isValidName.
                        String fileName = fileURL.substring(match0, match1);
                        if (DataStore.isValidName(fileName)) {
                            cp = new ZipFile();
                            try {
                                cp.setAccess(fileURL.substring(0, match1), false);
                            } catch (IOException ex) {
                                // Moves match0 to just before the previous slash so the next
                                // search covers only components further left: in "a.b/c.d/" a
                                // failure at 5 resumes at 2 and finds the dot at 1. With no
                                // earlier slash it becomes -2 and the loop ends.
                                match0 = fileURL.lastIndexOf('/', match0 - 1) - 1;
                                continue;
                            }
                            mounts.put(mountPoint, cp);
                        } else {
                            match0 = fileURL.lastIndexOf('/', match0 - 1) - 1;
                            continue;
                        }
                    }
                    // One count per open; unmount drops it together with the mount.
                    Integer refCount = (Integer) mountRefs.get(mountPoint);
                    if (refCount == null)
                        mountRefs.put(mountPoint, new Integer(1)); 
                    else
                        mountRefs.put(mountPoint, new Integer(refCount.intValue() + 1)); 

                    // The rest of the path after the mount point is opened inside the provider.
                    conn = cp.openConnection(fileURL.substring(match1 + 1), access);
                    return conn;
                }

                // No dotted component could be mounted, so the path is opened as a plain store.
                conn = FileFactory.openStore(fileURL, access);
            } else {
                // Search for mount points in the directory part only
                String dirURL = fileURL.substring(0, fileURL.lastIndexOf('/'));
                // For a file URL only directory components are tried, so "x/y.zip" opens the file
                // itself while "x/y.zip/z.txt" mounts "x/y.zip/".
                int match0 = dirURL.length() - 1;
                while ((match0 = dirURL.lastIndexOf('.', match0)) >= 0) {
                    // match0 lies within dirURL, so the last slash of fileURL always follows it
                    // and match1 is never -1.
                    int match1 = fileURL.indexOf('/', match0);
                    String mountPoint = fileURL.substring(0, match1 + 1);
                    ConnectionProvider cp = (ConnectionProvider) mounts.get(mountPoint);
                    if (cp == null) {
                        String fileName = fileURL.substring(match0, match1);
                        if (DataStore.isValidName(fileName)) {
                            cp = new ZipFile();
                            try {
                                cp.setAccess(fileURL.substring(0, match1), false);
                            } catch (IOException ex) {
                                match0 = dirURL.lastIndexOf('/', match0 - 1) - 1;
                                continue;
                            }
                            mounts.put(mountPoint, cp);
                        } else {
                            match0 = dirURL.lastIndexOf('/', match0 - 1) - 1;
                            continue;
                        }
                    }

                    Integer refCount = (Integer) mountRefs.get(mountPoint);
                    if (refCount == null)
                        mountRefs.put(mountPoint, new Integer(1)); 
                    else
                        mountRefs.put(mountPoint, new Integer(refCount.intValue() + 1)); 

                    conn = cp.openConnection(fileURL.substring(match1 + 1), access);
                    return conn;
                }
                conn = FileFactory.openStore(fileURL, access);
            }
            return conn;
        } else
            throw new IllegalArgumentException("File URL expected");
    }

    /**
     * True for an exact mount point or any path inside one, such as "a/b.zip/c/" when "a/b.zip/"
     * is mounted.
     */
    public static boolean isMounted(String mountPoint) {
        if (mounts.containsKey(mountPoint))
            return true;

        for (Enumeration en = mounts.keys(); en.hasMoreElements();) {
            String mount = (String) en.nextElement();
            if (mountPoint.startsWith(mount))
                return true;
        }
        return false;
    }

    public static void unmount(String mountPoint) throws IOException {
        if (TextUtils.isEmpty(mountPoint))
            return;

        String prefix = mountPoint;
        Vector vector = new Vector();
        // Nested mounts are gathered first and unmounted afterwards, since unmounting changes
        // mounts.
        for (Enumeration en = mounts.keys(); en.hasMoreElements();) {
            String mount = (String) en.nextElement();
            if (mount.startsWith(prefix) && !mount.equals(prefix)) 
                vector.addElement(mount);
        }

        for (Enumeration en = vector.elements(); en.hasMoreElements();) {
            String mount = (String) en.nextElement();
            unmount(mount);
        }

        ConnectionProvider mount = (ConnectionProvider) mounts.get(mountPoint);
        if (mount != null) {
            // If shutdown throws, the mount and its count stay registered.
            mount.shutdown();
            mounts.remove(mountPoint);
            mountRefs.remove(mountPoint);
        }
    }

    /**
     * Errors do not stop the loop; they are joined as "mount: error" pairs into one IOException
     * thrown at the end.
     */
    public static void unmountAll() throws IOException {
        StringBuffer sb = new StringBuffer();
        for (Enumeration en = mounts.keys(); en.hasMoreElements();) {
            String mount = (String) en.nextElement();
            try {
                unmount(mount);
            } catch (Exception ex) {
                if (sb.length() > 0)
                    sb.append("; ");
                sb.append(mount).append(": ").append(ex.toString());
            }
        }
        if (sb.length() > 0)
            throw new IOException(sb.toString());
    }

}
