import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * FileHandle over a JSR-75 FileConnection.
 */
public class JsrFileConnection implements FileHandle {
    protected final FileConnection fc;

    public JsrFileConnection(Connection connection) {
        this.fc = (FileConnection) connection;
    }

    /**
     * A snapshot of the registry's roots taken at the call.
     */
    public static String[] listRootNames() {
        Vector names = new Vector();
        for (Enumeration en = FileSystemRegistry.listRoots(); en.hasMoreElements();)
            names.addElement(en.nextElement());
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /**
     * sneakyThrow lets the IOException itself leave FileHandle methods that declare none, so
     * callers catching Throwable see the original exception.
     */
    public void close() {
        try {
            fc.close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public InputStream openInputStream() {
        try {
            return fc.openInputStream();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() {
        try {
            return fc.openOutputStream();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Overwrites the file from offset on and keeps what lies beyond the written bytes, as a
     * phone's FileConnection does. Hosts whose openOutputStream(long) truncates at the offset
     * (MicroEmulator) would lose that tail, so the bytes are collected and written on close,
     * followed by the old bytes after them, read through a second connection. The file is left
     * unchanged until then, so it can still be read while the stream is open. At or past the end
     * of the file nothing is lost, and the stream is the connection's own.
     */
    public OutputStream openOutputStream(final long offset) {
        try {
            // At or past the end nothing lies beyond the written bytes, so the connection's own
            // stream is returned.
            if (offset >= fc.fileSize())
                return fc.openOutputStream(offset);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return new ByteArrayOutputStream() {
            // Guards a second close, which would otherwise write the bytes again.
            private boolean closed;

            public void close() throws IOException {
                if (closed)
                    return;
                closed = true;
                // Example: a 100-byte file, offset 10, 20 bytes written gives end 30. The 70-byte
                // tail at 30..99 is read back and written after the 20 bytes, so the size stays
                // 100. With offset 90 and 20 bytes, end 110 is past 100, the tail is empty and the
                // file grows to 110.
                long end = offset + count;
                long size = fc.fileSize();
                byte[] tail = new byte[end < size ? (int) (size - end) : 0];
                if (tail.length > 0) {
                    // A separate read-only connection, closed in finally, reads the tail so fc is
                    // opened only for the write.
                    FileConnection other = (FileConnection) Connector.open(fc.getURL(), Connector.READ);
                    try {
                        DataInputStream in = other.openDataInputStream();
                        Settings.skipFully(in, end);
                        in.readFully(tail);
                        in.close();
                    } finally {
                        other.close();
                    }
                }
                // The file changes only from here on; until then it holds its old bytes.
                OutputStream out = fc.openOutputStream(offset);
                out.write(buf, 0, count);
                out.write(tail);
                out.close();
            }
        };
    }

    public long totalSize() {
        return fc.totalSize();
    }

    public long availableSize() {
        return fc.availableSize();
    }

    public long directorySize(boolean includeSubDirs) {
        try {
            return fc.directorySize(includeSubDirs);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public long lastModified() {
        return fc.lastModified();
    }

    public long fileSize() {
        try {
            return fc.fileSize();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean canRead() {
        return fc.canRead();
    }

    public boolean canWrite() {
        return fc.canWrite();
    }

    public boolean isHidden() {
        return fc.isHidden();
    }

    public void setWritable(boolean writable) {
        try {
            fc.setWritable(writable);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void setHidden(boolean hidden) {
        try {
            fc.setHidden(hidden);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void setReadable(boolean readable) {
        try {
            fc.setReadable(readable);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public Enumeration listEntries() {
        try {
            return fc.list();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public Enumeration listEntries(String filter, boolean includeHidden) {
        try {
            return fc.list(filter, includeHidden);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void create() {
        try {
            fc.create();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void mkdir() {
        try {
            fc.mkdir();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public void delete() {
        try {
            fc.delete();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean exists() {
        return fc.exists();
    }

    public boolean isDirectory() {
        return fc.isDirectory();
    }

    /**
     * False when the rename fails, so the caller can move the file instead.
     */
    public boolean rename(String name) {
        // Any Exception, runtime ones included, reads as failure.
        try {
            fc.rename(name);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void truncate(long newSize) {
        try {
            // JSR-75 truncate fails on a missing file; the host's would create it
            if (!fc.exists()) {
                throw new IOException("File does not exist");
            }
            fc.truncate(newSize);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public String getName() {
        return fc.getName();
    }

    public String getPath() {
        return fc.getPath();
    }

    public String getURL() {
        return fc.getURL();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception through undeclared. Its
        // RuntimeException return type lets callers write "throw sneakyThrow(e)", but it never
        // returns.
        throw (T) thrown;
    }
}
