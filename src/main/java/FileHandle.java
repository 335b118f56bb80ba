import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Handle over a file or directory, created by FileFactory.openStore through the platform root.
 */
public interface FileHandle extends Connection {

    public void close();

/**
 * Open an <code>InputStream</code> for this file.
 *
 * @return an <code>InputStream</code> for this file.
 */
    public InputStream openInputStream();

/**
 * Open a <code>DataInputStream</code> for this file.
 *
 * @return a <code>DataInputStream</code> for this file.
 */
    public DataInputStream openDataInputStream();

/**
 * Open an <code>OutputStream</code> for this file.
 *
 * @return an <code>OutputStream</code> for this file.
 */
    public OutputStream openOutputStream();


    /**
     * Open a <code>DataOutputStream</code> for this file.
     *
     * @return a <code>DataOutputStream</code> for this file.
     */
    public DataOutputStream openDataOutputStream();

    /**
     * StreamDecoder.rewriteRange relies on this to overwrite existing bytes starting at offset.
     */
    public OutputStream openOutputStream(long offset);

/*
* Returns the size of the file system that holds the file, in bytes.
*/
    public long totalSize();

/**
 * Returns the free space on the file system that holds the file, in bytes.
 */
    public long availableSize();

    public long directorySize(boolean throwOnCancel);

    public long lastModified();

    /**
     * Returns the valid size of the file, in bytes.
     */
    public long fileSize();

/**
 * Can the file be read?
 *
 * @return <code>true</code> if the file can be read; <code>false</code> otherwise.
 */
    public boolean canRead();

    public boolean canWrite();

    public boolean isHidden();

    public void setWritable(boolean writable);

    public void setHidden(boolean hidden);

    public void setReadable(boolean readable);

    public Enumeration listEntries();

    public Enumeration listEntries(String prefix, boolean includeHidden);

    public void create();

    public void mkdir();

    public void delete();

    public boolean exists();

    public boolean isDirectory();

    public boolean rename(String name);

    /**
     * recoverStore treats an exception from this as "cannot resize through this handle" and
     * reopens the file instead.
     */
    public void truncate(long newSize);

    /**
     * Return the name of the file or directory represented by this handle.
     *
     * @return The file or directory name without any path prefix.
     */
    public String getName();

    /**
     * Returns the path of this handle, without the file name.
     *
     * @return The path of this file, terminated with a '/'.
     */
    public String getPath();

    /**
     * The file's address ("file:///..."): recoverStore reopens the store with
     * FileFactory.openUrl(getURL(), ...).
     */
    public String getURL();

}
