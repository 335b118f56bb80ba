/*
 * Holds a FileHandle's content in a growable byte array until BufferedFileOutputStream spills it
 * to a temporary delegate file; from then on buffer is null and size, truncate and stream calls go
 * to the delegate. At most one input and one output stream are cached per connection, and both
 * work directly on this object's fields, clearing their cache field on close. close frees the
 * buffer and deletes the temporary delegate. Path, rename, directory and listing calls return null
 * or throw IOException.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public final class BufferedFileConnection implements FileHandle {
	/**
	 * Null once the data has been spilled to the delegate, and after close.
	 */
	protected byte[] buffer;
	
	/**
	 * Count of valid bytes in buffer; buffer.length may be larger.
	 */
	protected int length;
	
	/**
	 * Growth step when the buffer is full; zero or less makes the buffer double instead.
	 */
	protected int increment;
	
	protected InputStream inputStream;
	protected OutputStream outputStream;
	
	protected String locator;
	
	/**
	 * Temporary file created on spill; delegateInput and delegateOutput are streams on it, opened
	 * lazily by the stream classes.
	 */
	protected FileHandle delegate;
	protected InputStream delegateInput;
	protected OutputStream delegateOutput;

	public BufferedFileConnection(String locator, int min, int increment) {
		this.locator = locator;
		
		// Buffers are never smaller than 32 bytes, here or when shrinking in truncate.
		if (min < 32) {
			min = 32;
		}
		
		this.buffer = new byte[min];
		this.increment = increment;
		this.length = 0;
	}
	
	public final void close() {
		try {
			if (this.inputStream != null) {
				this.inputStream.close();
			}
			
			if (this.outputStream != null) {
				this.outputStream.close();
			}
			
			if (this.delegate != null) {
				// Unregisters the temporary path before the delegate file is deleted and closed.
				FileFactory.removeTempPath(this.delegate.getPath() + this.delegate.getName());
				this.delegate.delete();
				this.delegate.close();
				this.delegate = null;
			}
			
			this.buffer = null;
			// Dropping the buffer and collecting right away frees the memory it held.
			System.gc();
		}
		catch (IOException e) {
			throw rethrow(e);
		}
	}
	
	private void ensureOpen() {
		// Both null is the closed state that close leaves behind.
		if (this.buffer == null && this.delegate == null) {
			throw rethrow(new IOException("Connection is closed"));
		}
	}
	
	public final void create() {
	}
	
	// FileHandle methods
	
	public final String getName() {
		return null;
	}
	
	public final String getPath() {
		return null;
	}
	
	public final String getURL() {
		return null;
	}
	
	public final boolean isDirectory() {
		return false;
	}
	
	public final boolean canWrite() {
		return true;
	}
	
	public final boolean exists() {
		return true;
	}
	
	public final boolean canRead() {
		return true;
	}
	
	public final boolean isHidden() {
		return false;
	}
	
	public final void setReadable(boolean readable) {
	}
	
	public final void setWritable(boolean writable) {
	}
	
	public final void setHidden(boolean hidden) {
	}
	
	public final long availableSize() {
		if (this.delegate != null) {
			return this.delegate.availableSize();
		} else {
			// With no delegate, free heap memory stands in as the available space.
			return Runtime.getRuntime().freeMemory();
		}
	}
	
	public final long totalSize() {
		if (this.delegate != null) {
			return this.delegate.totalSize();
		} else {
			return Runtime.getRuntime().totalMemory();
		}
	}
	
	public final void truncate(long s) {
		if (this.delegate != null) {
			this.delegate.truncate(s);
		} else {
			this.length = (int) s;
			
			// Shrink the buffer when much of it is unused
			if (this.length < (increment > 0 ? (this.buffer.length - (increment << 1)) : (this.buffer.length / 4))) {
				// Example: buffer 1024 with increment 256 shrinks when length is below 512, so
				// length 100 gives 356 bytes; with increment 0 it shrinks below 256, giving 200
				// bytes.
				int newsize = this.length + (increment > 0 ? increment : this.length);
				if (newsize < 32) {
					newsize = 32;
				}
				try {
					byte[] temp = new byte[newsize];
					System.arraycopy(this.buffer, 0, temp, 0, this.length);
					this.buffer = temp;
				}
				catch (OutOfMemoryError e) {
					// keep the larger buffer
				}
			}
		}
	}
	
	public final long directorySize(boolean includeContents) {
		throw rethrow(new IOException());
	}
	
	public final void delete() {
	}
	
	public final long lastModified() {
		// In-memory content has no stored timestamp, so the current time is returned.
		return System.currentTimeMillis();
	}
	
	public final long fileSize() {
		if (this.delegate != null) {
			return this.delegate.fileSize();
		} else {
			return this.length;
		}
	}

	public final Enumeration listEntries() {
		throw rethrow(new IOException());
	}

	public final Enumeration listEntries(String filter, boolean hidden) {
		throw rethrow(new IOException());
	}
	
	public final boolean rename(String name) {
		throw rethrow(new IOException());
	}
	
	public final void mkdir() {
		throw rethrow(new IOException());
	}
	
	public final DataInputStream openDataInputStream() {
		return new DataInputStream(this.openInputStream());
	}
	
	public final DataOutputStream openDataOutputStream() {
		return new DataOutputStream(this.openOutputStream());
	}
	
	public final InputStream openInputStream() {
		this.ensureOpen();
		// Later calls return the same stream with its current position, until that stream's close
		// clears the field.
		if (this.inputStream == null) {
			this.inputStream = new BufferedFileInputStream(this);
		}
		return this.inputStream;
	}
	
	public final OutputStream openOutputStream() {
		this.ensureOpen();
		if (this.outputStream == null) {
			this.outputStream = new BufferedFileOutputStream(this);
		}
		
		return this.outputStream;
	}
	
	public final OutputStream openOutputStream(long position) {
		this.ensureOpen();
		if (this.outputStream == null) {
			// The position only applies when a new stream is made; an already open stream is
			// returned at its own position.
			this.outputStream = new BufferedFileOutputStream(this, (int) position);
		}
		
		return this.outputStream;
	}
	
	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
