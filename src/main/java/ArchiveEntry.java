/**
 * Simplest archive object.
 *
 * @see ArchiveRoot
 * @see ArchiveBase
 */
public class ArchiveEntry extends EntryBase {
	/**
	 * Size of the entry data, -1 if not set.
	 */
	protected int size = -1;

	/**
	 * Offset of this entry within the archive.
	 */
	public int offset;

	public ArchiveEntry() {}

	/**
	 * @param name the path of the entry within the archive.
	 * @see ArchiveBase#getEntry(String)
	 */
	public ArchiveEntry(final String name) {
		super(name);
	}

	/**
	 * A value of -1 means the size is not known yet.
	 */
	public void setSize(final int size) {
		this.size = size;
	}

	/**
	 * @return {@link #size} of this archive entry, -1 if not set yet.
	 */
	public int getSize() {
		return size;
	}
}
