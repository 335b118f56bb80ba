/**
 * Name and state of an entry in an archive; a name ending with '/' is a directory.
 */
public class EntryBase {
    private String name;

    public boolean directory;

    // a path that is not in the archive yet
    public boolean synthetic;

    // the copy of the entry's data that edits go to
    public FileHandle handle;

    // -1 if not known
    protected int compressedSize = -1;

    protected long time = -1;

    public EntryBase() {
    }

    /**
     * Goes through setName so directory matches the name from the start.
     */
    public EntryBase(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // directory follows the name on every rename and needs no separate setting.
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
