/**
 * Name and state of an entry in an archive; a name ending with '/' is a directory.
 */
public class EntryBase {
    private String name;

    /**
     * Set by setName when the name ends with '/'.
     */
    public boolean directory;

    /**
     * Set for a path that is not in the archive yet, see ArchiveFileNode.
     */
    public boolean synthetic;

    /**
     * The copy of the entry's data that edits go to, null until ArchiveBase.cacheEntry makes it.
     */
    public FileHandle handle;

    /**
     * Size of the stored data, -1 if not known.
     */
    protected int compressedSize = -1;

    /**
     * Time of the last change in milliseconds, -1 if not known.
     */
    protected long time = -1;

    public EntryBase() {
    }

    public EntryBase(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.directory = TextUtils.endsWithSlash(name);
    }

    public int getCompressedSize() {
        return compressedSize;
    }

    public long getTime() {
        return time;
    }
}
