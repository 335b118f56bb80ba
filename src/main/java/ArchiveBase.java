import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Basic implementation of an {@link ArchiveRoot archive}.
 * <p>Keeps an index of the entries and a tree of the directory paths, caches
 * entries in separate files while they are modified and puts them back into the
 * archive when it is {@link #close() closed}.</p>
 * @see ArchiveFileHandle
 */
public abstract class ArchiveBase extends ConnectionProvider {
	/**
	 * A reference to the archive file.
	 */
	protected FileHandle file;

	protected SeekableInputStream source;

	private boolean closed;

	protected boolean upToDate;

	// set when the archive checks reject the file (no end of central directory): it is never written
	protected boolean rejected;

	/**
	 * Set when an entry has been renamed, see {@link #renameEntry}.
	 */
	protected boolean dirty;

	/**
	 * Entries by name.
	 * <p>Is <code>null</code> until the index has been loaded and after closing.</p>
	 */
	protected Hashtable entries;

	/**
	 * Tree of the directory paths, holding one nested table per path segment.
	 * @see #addDirectory(String)
	 */
	private Hashtable directories;

	/**
	 * Creates the handle for the archive file and fails if it is a directory or missing; the
	 * handle is closed before the missing-file exception so it is not left open.
	 */
	public final void setAccess(final String name, final boolean readOnly)
			throws IOException 	{
		file = (FileHandle)FileFactory.openFile(null, TextUtils.stripLeadingSlash(name));
		if (file.isDirectory()) throw new IOException(TextUtils.concat3("Not a file: ",
				file.getPath(), file.getName()));
		if (!file.exists()) {
			file.close();
			throw new IOException(TextUtils.concat3("File does not exist: ", file.getPath(), file.getName()));
		}
		source=new FileHandleInputStream(file);
		// an empty file starts with an empty index
		if (source.getLength() == 0) {
			entries = new Hashtable();
			// An empty archive must still get an index written on close, which happens only while
			// upToDate is false.
			upToDate = false;
		} else upToDate = true;
		directories = new Hashtable();
	}

	public final FileHandle openConnection(final String path, final int flags) {
		checkNotClosed();
		ensureIndex();
		return new ArchiveFileNode(file, this, path, flags);
	}

	protected final void checkNotClosed() {
		if (closed) throw new IllegalStateException("Container is closed");
	}

	public final boolean isReadOnly() {
		checkNotClosed();
		try{
		return rejected || (file == null) || !file.canWrite();
		} catch(Throwable iox){
			return true;
		}
	}

	/**
	 * Throws an {@link IOException} without declaring it if the archive is read only.
	 */
	protected final void checkWritable() {
		try {
			if (isReadOnly()) throw new IOException("Container is read only");
		} catch (final Throwable t) {throw sneakyThrow(t);}
	}

	private void ensureIndex() {
		if (entries == null) loadIndex();
	}

	/**
	 * Loads the index of the entries.
	 *
	 * @see #ensureIndex()
	 */
	protected abstract void loadIndex();

	/**
	 * Removes the given entry; a directory that still has children is kept.
	 * @return <code>false</code> if nothing has been removed.
	 */
	public final boolean removeEntry(final ArchiveEntry entry) throws IOException {
		if (entry == null) return false;
		checkWritable();
		ensureIndex();
		Enumeration e;
		// A directory name ends with a slash; it is kept while listChildren still finds children
		// beneath it.
		if (TextUtils.endsWithSlash(entry.getName())
				&& ((e = listChildren(entry.getName())) != null) && e.hasMoreElements()) return false;
		if (!entries.containsKey(entry.getName())) return false;
		// Directory entries own no data in the archive, so only file entries need deleteData and a
		// rewritten index.
		if (!entry.directory) {
			deleteData(entry);
			upToDate = false;
		}
		entries.remove(entry.getName());
		TableUtil.remove(directories, entry.getName());
		return true;
	}

	/**
	 * Renames every entry whose name starts with the given prefix.
	 */
	public final void renamePrefix(final String oldPrefix, final String newPrefix) {
		checkWritable();
		ensureIndex();
		ArchiveEntry entry;
		String name;
		// Every entry is checked, so a prefix such as "a" also matches "ab/x"; the new name keeps
		// whatever follows the old prefix.
		final Enumeration e = entries.elements();
		final int startPos = oldPrefix.length();
		while (e.hasMoreElements()) {
			if ((name = (entry = (ArchiveEntry)e.nextElement()).getName()).startsWith(oldPrefix))
				renameEntry(entry, TextUtils.concat2(newPrefix, name.substring(startPos)));
		}
		TableUtil.remove(directories, oldPrefix);
	}

	/**
	 * Renames the given entry.
	 *
	 * @return always <code>true</code>.
	 */
	public final boolean renameEntry(final ArchiveEntry entry, final String newName) {
		// The old name is taken first because moveData or setName changes what getName returns,
		// and the index and tree are keyed by the old name.
		final String name = entry.getName();
		// An entry that is only cached has no data in the archive yet; its name alone changes.
		if (!entry.directory && !entry.synthetic) {
			checkWritable();
			ensureIndex();
			moveData(entry, newName);
			upToDate = false;
		} else entry.setName(newName);
		// Set for directories too, so close writes the index even when no data moved.
		dirty = true;
		TableUtil.remove(directories, name);
		TableUtil.add(directories, newName);
		entries.remove(name);
		entries.put(newName, entry);
		return true;
	}

	/**
	 * Creates an archive entry out of the given data.
	 * @param source the {@link DataSource} which is to be transferred into an archive entry
	 * @param entryName the archive entry name
	 * @param date the date of the archive entry
	 * @param progress the progress display, may be <code>null</code>
	 * @throws IOException if an error occurs during data transmission.
	 */
	protected abstract ArchiveEntry createEntry(final SeekableInputStream source, final String entryName, final long date
		, final Renderable progress
		) throws IOException;

	/**
	 * Removes the data of the given entry from the archive.
	 * @throws IOException if something went wrong
	 */
	protected abstract void deleteData(final ArchiveEntry entry) throws IOException;

	/**
	 * Moves the data of the given entry to the new name.
	 */
	protected abstract void moveData(final ArchiveEntry entry, final String newName);

	/**
	 * Moves every entry that starts after the given offset by the shift; with offset 100 and shift
	 * -20, an entry at 150 goes to 130 and one at 100 stays.
	 */
	public final void shiftOffsets(final int offset, final int shift) {
		ArchiveEntry entry;
		final Enumeration e = getEntries();
		while (e.hasMoreElements()) {
			if ((entry = (ArchiveEntry)e.nextElement()).offset > offset) entry.offset += shift;
		}
	}

	public abstract void writeIndex() throws IOException;

	/**
	 * Puts the cached entries back into the archive, writes the index if needed
	 * and releases all resources.
	 */
	public final void shutdown() throws IOException {
		ArchiveEntry entry;
		final Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			if ((entry = (ArchiveEntry)e.nextElement()).handle != null) {
				checkWritable();
				ensureIndex();
				final Renderable progress = ProgressHolder.progress;
				removeEntry(entry);
				// the cached data are added again as a new entry
				final SeekableInputStream source = new FileHandleInputStream(entry.handle);
				final String s = entry.getName();
				// On cancel the cached changes are dropped, but the old entry stays removed.
				if ((progress != null) && progress.isCancelled()) source.close();
				else {
					checkWritable();
					ensureIndex();
					if (getEntry(s) == null) {
						if (progress != null) {
							progress.setStatus(Settings.getLangString(853), s);
							progress.setValue(0);
							progress.setMax(source.getLength());
							progress.update();
						}
						// modif starts at -1, so the current time is always used as the entry
						// date.
						long modif = -1;
						if (modif < 0) modif = System.currentTimeMillis();
						entries.put(s, createEntry(source, s, modif, progress));
						addDirectory(s);
						upToDate = false;
					}
				}
				FileFactory.removeTempPath(TextUtils.concat2(entry.handle.getPath(), entry.handle.getName()));
				entry.handle.delete();
				entry.handle.close();
			}
		}
		// A rename alone leaves upToDate set, so dirty forces the index to be written here.
		if (dirty) upToDate = false;
		if (!upToDate) writeIndex();
		BufferManager.buffers.flush();
		// From here on every call that checks checkNotClosed fails, and entries and directories
		// are cleared.
		closed = true;
		entries = null;
		directories = null;
		if (source != null) {
			source.close();
			source = null;
		}
		if (file != null) {
			file.close();
			file = null;
		}
	}

	public final Enumeration getEntries() {
		checkNotClosed();
		ensureIndex();
		return entries.elements();
	}

	/**
	 * @return the entry of the given name; for a directory a new entry if it exists,
	 * <code>null</code> if there is no such entry.
	 */
	public final ArchiveEntry getEntry(final String name) {
		// Directories are not kept in the index; a new entry is built only when the directory tree
		// has the path.
		if (TextUtils.endsWithSlash(name)) {
			if (listChildren(name) != null) return new ArchiveEntry(name);
			return null;
		}
		checkNotClosed();
		ensureIndex();
		return (ArchiveEntry)entries.get(name);
	}

	/**
	 * Opens a stream to read the data of the given entry.
	 */
	public abstract InputStream openEntryStream(final ArchiveEntry entry) throws IOException;

	public final int size() {
		checkNotClosed();
		ensureIndex();
		return entries.size();
	}

	public final long getDirectorySize(String parent, final boolean recursively) {
		long total = 0;
		// The parent is expected to end with a slash and to exist; listChildren returns null
		// otherwise and the loop would fail.
		final Enumeration e = listChildren(parent);
		String entry;
		while (e.hasMoreElements()) {
			if (TextUtils.endsWithSlash(entry = (String)e.nextElement())) {
				if (recursively) total += getDirectorySize(TextUtils.concat2(parent, entry), true);
				continue;
			}
			// Children are stored as names relative to the parent, so the full key is parent plus
			// child name.
			total += ((ArchiveEntry)entries.get(TextUtils.concat2(parent, entry))).getSize();
		}
		return total;
	}

	/**
	 * Copies the data of the given entry into a cache file unless it is cached already;
	 * the entry is added to the index if it is missing there.
	 * @throws IOException if an error occurs during reading the entry's data
	 * or storing them in the cache.
	 * @see #ensureIndex()
	 */
	public final void cacheEntry(final ArchiveEntry entry) throws IOException {
		ensureIndex();
		// An entry not yet in the index is new, which needs a writable archive.
		if (!entries.containsKey(entry.getName())) {
			checkWritable();
			entries.put(entry.getName(), entry);
		}
		final Renderable progress = ProgressHolder.progress;
		if (entry.handle == null) {
			if ((progress != null) && progress.isCancelled()) return;
			// In cache mode 1 a buffered cache is tried first; any failure leaves cache null and
			// the temp file below is used.
			if (Settings.cacheMode == 1) try {
				entry.handle = new BufferedFileConnection(file.getPath(), entry.directory ? -1 : entry.getSize(), 4096);
			} catch (final Throwable e) {}
			if (entry.handle == null) {
				entry.handle = (FileHandle)FileFactory.openFile(null, FileFactory.createTempPath(file.getPath(), false));
				entry.handle.create();
			}
			if (!entry.directory && !entry.synthetic) {
				if (progress != null) {
					progress.setStatus(Settings.getLangString(854), entry.getName());
					progress.update();
				}
				final byte[] b = new byte[65536];
				final InputStream s = openEntryStream(entry);
				final OutputStream o = entry.handle.openOutputStream();
				int total = 0, read, expected = s.available();
				if (progress != null) {
					// available() is only an estimate of the length, so the total is reset to -1
					// once more bytes than that have been read.
					progress.setMax(expected);
					progress.update();
				}
				while ((read = s.read(b)) > 0) {
					o.write(b, 0, read);
					total += read;
					if (progress != null) {
						// the expected total was too small
						if (expected < total) progress.setMax(expected = -1);
						progress.setValue(total);
						progress.update();
					}
				}
				o.close();
				s.close();
			}
		}
	}

	public final void addDirectory(String name) {
		TableUtil.add(directories, name);
	}

	/**
	 * Lists all sub-directories and files directly beneath a certain path of the archive.
	 * @param parent the path within the archive
	 * @return <code>null</code> if the given path doesn't exist within the archive.
	 * @see #ensureIndex()
	 */
	public final Enumeration listChildren(String parent) {
		Hashtable directories = this.directories;
		if ((parent == null) || (parent.length() == 0)) return directories.keys();
		parent = TextUtils.appendSlash(parent);
		int length;
		do {
			if ((directories = (Hashtable)directories.get(parent.substring
				(0, length = parent.indexOf('/') + 1))) == null) return null;
		} while ((parent = parent.substring(length)).length() != 0);
		return directories.keys();
	}

	/**
	 * Segments ending with a slash are followed in the tree; a name ending with a slash is true
	 * once its last segment is found, otherwise the last segment must be a key.
	 */
	public final boolean hasDirectory(String name) {
		Hashtable directories = this.directories;
		int length;
		while ((length = name.indexOf('/') + 1) > 0) {
			if ((directories = (Hashtable)directories.get(name.substring
				(0, length))) == null) return false;
			if ((name = name.substring(length)).length() == 0) return true;
		}
		return directories.containsKey(name);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T)thrown;
	}
}
