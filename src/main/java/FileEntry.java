/**
 * File list entry holding a path, index, size, open connection and selection flag. index and size
 * start at -1. equals and hashCode use only the path and exact class, so equal entries have equal
 * hashes.
 */
public class FileEntry {
	protected String path = "";
	
	protected int index = -1;
	
	private long size = -1;
	
	public FileHandle connection;
	
	public boolean selected;
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return this.path;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return this.index;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return this.size;
	}
	
	public FileEntry() {
	}
	
	public FileEntry(String path) {
		this.setPath(path);
	}
	
	public String toString() {
		// Uses Object's identity hash in uppercase hex, so two equal entries still print
		// differently.
		return TextUtils.concat6("[", Integer.toHexString(super.hashCode()).toUpperCase(), "][", this.getClass().getName(), "] ", this.path);
	}
	
	public int hashCode() {
		return this.path.hashCode();
	}
	
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass entry never equals a base entry with the same
		// path.
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		final FileEntry other = (FileEntry) obj;
		if (this.path == null ? other.path != null : !this.path.equals(other.path)) {
			return false;
		}
		return true;
	}
}
