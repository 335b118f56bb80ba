/*
 * Presents one path inside an archive as a FileHandle, so code written for ordinary files can
 * list, read, write, create, rename and delete inside an ArchiveBase. The constructor splits the
 * path into parent and simple name once and looks up the stored ArchiveEntry, or makes a synthetic
 * one; each operation then forwards to the shared ArchiveBase, which owns the entry table, the
 * directory names and the dirty flag. Writes and truncation mark the archive dirty and call
 * cacheEntry, then act on the entry's cached handle. Reads use that handle when present and
 * otherwise stream from the archive. Checked exceptions raised inside the try blocks are rethrown
 * through sneakyThrow, so no method declares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class ArchiveFileNode implements FileHandle {
    /**
     * The archive file itself; it supplies the root path, free and total space, and the fallback
     * modification time.
     */
    private FileHandle archive;
    private ArchiveBase zip;
    private ArchiveEntry entry;
    private String rootPath;
    private String parentPath;
    private String simpleName;
    private boolean directory;
    /**
     * Kept from the constructor; openInputStream skips cacheEntry when it is 1.
     */
    private int mode;

    public ArchiveFileNode(FileHandle archive, ArchiveBase zip, String str, int i) {
        this.archive = archive;
        this.zip = zip;
        this.mode = i;
        this.rootPath = TextUtils.concat3(archive.getPath(), archive.getName(), "/");
        // The search for '/' starts at length-2, so a trailing slash stays in the simple name:
        // "a/b/" gives parent "a/" and name "b/", "a/c.txt" gives "a/" and "c.txt", and "" gives
        // two empty parts, the archive root.
        i = str.lastIndexOf(47, str.length() - 2) + 1;
        this.parentPath = str.substring(0, i);
        this.simpleName = str.substring(i);
        this.entry = zip.getEntry(str);
        // A path with no stored entry gets a synthetic entry of the same name, so create and mkdir
        // have an entry to register.
        if (this.entry == null) {
            this.entry = new ArchiveEntry(TextUtils.concat2(this.parentPath, this.simpleName));
            this.entry.synthetic = true;
        }
        // Directories are the root (empty name) and names that TextUtils.endsWithSlash accepts.
        this.directory = this.simpleName.length() == 0 || TextUtils.endsWithSlash(this.simpleName);
    }

    public final void close() {
    }

    public final long availableSize() {
        return this.archive.availableSize();
    }

    public final boolean canRead() {
        return true;
    }

    public final boolean canWrite() {
        return !this.zip.isReadOnly();
    }

    public final void create() {
        try {
            // Only a missing plain file can be created; cacheEntry gives the entry a backing
            // handle, then its name is registered with addDirectory.
            if (exists() || this.directory) {
                throw new IOException("Entry already exists or is a directory");
            }
            this.zip.dirty = true;
            this.zip.cacheEntry(this.entry);
            this.zip.addDirectory(this.entry.getName());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void delete() {
        try {
            if (exists()) {
                // A directory is removed only when listChildren yields nothing for its full name;
                // files skip this check.
                if (!this.directory || !this.zip.listChildren(TextUtils.concat2(this.parentPath, this.simpleName)).hasMoreElements()) {
                    // A cached entry's backing handle is dropped from the temp paths, deleted and
                    // closed before the entry leaves the table.
                    if (this.entry.handle != null) {
                        FileFactory.removeTempPath(TextUtils.concat2(this.entry.handle.getPath(), this.entry.handle.getName()));
                        this.entry.handle.delete();
                        this.entry.handle.close();
                    }
                    this.zip.dirty = true;
                    if (!this.zip.removeEntry(this.entry)) {
                        throw new IOException("Entry not deleted or not found");
                    }
                    return;
                }
                throw new IOException("Directory is not empty");
            }
            throw new IOException("Entry does not exist");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final long directorySize(boolean z) {
        try {
            if (this.directory) {
                return this.zip.getDirectorySize(TextUtils.concat2(this.parentPath, this.simpleName), z);
            }
            throw new IOException("Entry is a file");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final boolean exists() {
        // The root (empty entry name) always exists; any other path, file or folder, exists only
        // if hasDirectory knows its full name, since loading, create and mkdir pass every name to
        // addDirectory.
        return this.entry.getName().length() <= 0 || this.zip.hasDirectory(this.entry.getName());
    }

    public final long fileSize() {
        try {
            // The cached handle is asked first because writes go there; otherwise the entry's own
            // size is used, and caching happens only when that size is negative.
            if (this.directory) {
                throw new IOException("Entry is a directory");
            } else if (this.entry.handle != null) {
                return this.entry.handle.fileSize();
            } else {
                // size unknown: load the entry into its cache handle first
                if (this.entry.getSize() < 0) {
                    this.zip.cacheEntry(this.entry);
                    return this.entry.handle.fileSize();
                }
                return this.entry.getSize();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final long getCompressedSize() {
        try {
            if (this.directory) {
                throw new IOException("Entry is a directory");
            }
            return this.entry.getCompressedSize();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final String getName() {
        return this.simpleName;
    }

    public final String getPath() {
        return TextUtils.concat2(this.rootPath, this.parentPath);
    }

    public final String getURL() {
        return TextUtils.concat4("file://", this.rootPath, this.parentPath, this.simpleName);
    }

    public final boolean isDirectory() {
        return this.directory;
    }

    public final boolean isHidden() {
        return false;
    }

    public final long lastModified() {
        long length = this.entry.getTime();
        if (length >= 0) {
            return length;
        }
        return this.archive.lastModified();
    }

    public final Enumeration listEntries() {
        try {
            // Only an existing directory can be listed; children are looked up by its full
            // in-archive name.
            if (exists() && this.directory) {
                return this.zip.listChildren(TextUtils.concat2(this.parentPath, this.simpleName));
            }
            throw new IOException("Entry does not exist or is a file");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final Enumeration listEntries(String str, boolean z) {
        // Drains the listing into a new Vector and returns that copy's enumeration.
        Enumeration listEntries = listEntries();
        Vector vector = new Vector();
        while (listEntries.hasMoreElements()) {
            vector.addElement((String) listEntries.nextElement());
        }
        return vector.elements();
    }

    public final void mkdir() {
        try {
            if (exists() || !this.directory) {
                throw new IOException("Entry already exists or is a file");
            }
            this.zip.dirty = true;
            // A folder gets an entry of its own, so it is kept when the archive is written back.
            this.zip.entries.put(this.entry.getName(), this.zip.createEntry(null, this.entry.getName(), System.currentTimeMillis(), null));
            this.zip.addDirectory(this.entry.getName());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final DataInputStream openDataInputStream() {
        return new DataInputStream(openInputStream());
    }

    public final DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public final InputStream openInputStream() {
        try {
            if (exists() && !this.directory) {
                // Unless mode is 1 the entry is cached first, so reads see the same bytes that
                // writes and truncation change; in mode 1 an uncached entry is read straight from
                // the archive through openEntryStream.
                if (this.mode != 1) {
                    this.zip.cacheEntry(this.entry);
                }
                if (this.entry.handle != null) {
                    return this.entry.handle.openInputStream();
                }
                return this.zip.openEntryStream(this.entry);
            }
            throw new IOException("Entry does not exist or is a directory");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final OutputStream openOutputStream() {
        try {
            if (exists() && !this.directory) {
                this.zip.dirty = true;
                this.zip.cacheEntry(this.entry);
                return this.entry.handle.openOutputStream();
            }
            throw new IOException("Entry does not exist or is a directory");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final OutputStream openOutputStream(long j) {
        try {
            if (exists() && !this.directory) {
                this.zip.dirty = true;
                this.zip.cacheEntry(this.entry);
                return this.entry.handle.openOutputStream(j);
            }
            throw new IOException("Entry does not exist or is a directory");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final boolean rename(String str) {
        // A directory rename rewrites every name under the old prefix; a file rename changes only
        // its own entry. str replaces just the last path element, as it is joined to parentPath.
        if (this.directory) {
            this.zip.renamePrefix(this.entry.getName(), TextUtils.concat2(this.parentPath, str));
        } else {
            this.zip.renameEntry(this.entry, TextUtils.concat2(this.parentPath, str));
        }
        return true;
    }

    public final void setReadable(boolean z) {
    }

    public final void setWritable(boolean z) {
    }

    public final void setHidden(boolean z) {
    }

    public final long totalSize() {
        return this.archive.totalSize();
    }

    public final void truncate(long j) {
        try {
            if (exists() && !this.directory) {
                this.zip.dirty = true;
                this.zip.cacheEntry(this.entry);
                this.entry.handle.truncate(j);
                return;
            }
            throw new IOException("Entry does not exist or is a directory");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time and T is inferred as an unchecked type at each call;
        // callers write "throw sneakyThrow(th)" so the compiler sees each catch block end,
        // although this method never returns.
        throw (T) thrown;
    }
}
