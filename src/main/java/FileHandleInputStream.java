/*
 * Seekable stream over a FileHandle's input stream that keeps its own position and takes length
 * and availability from connection.fileSize. Forward seeks skip ahead; backward seeks rewind the
 * underlying stream, via reset to the mark set at construction or by reopening it, then skip from
 * the start. mark and reset work through seek. After close both stream and connection are null and
 * most methods throw IOException.
 */
import java.io.IOException;
import java.io.InputStream;

public final class FileHandleInputStream extends SeekableInputStream {
	private FileHandle connection;
	
	private InputStream stream;
	
	private int position;
	private int markPosition;
	/**
	 * True when the underlying stream supports mark, so a backward seek can reset instead of
	 * reopening.
	 */
	private boolean markable;
	
	public FileHandleInputStream(FileHandle connection) throws IOException {
		this.close();
		
		this.connection = connection;
		this.checkConnectionOpen();
		// On a new object position is 0, so the seek below returns at once.
		int oldpos = this.position;
		this.position = 0;
		this.stream = this.connection.openInputStream();
		this.markable = this.stream.markSupported();
		
		if (this.markable) {
			// A limit of the whole file plus 256 keeps the start-of-file mark valid wherever
			// reading goes.
			this.stream.mark(this.available() + 256);
		}
		
		this.seek(oldpos);
		this.position = 0;
		this.markPosition = 0;
	}
	
	public final FileHandle getConnection() {
		return this.connection;
	}
	
	private void checkConnectionOpen() throws IOException {
		if (this.connection == null) {
			throw new IOException("Stream is closed");
		}
	}
	
	private void checkStreamReady() throws IOException {
		this.checkConnectionOpen();
		if (this.stream == null) {
			throw new IOException("Stream is paused");
		}
	}
	
	public final int available() throws IOException {
		this.checkStreamReady();
		// Derived from file size and own position rather than the underlying stream's available.
		return (int) (this.connection.fileSize() - this.position);
	}

	public final void close() throws IOException {
		if (this.stream != null) {
			this.stream.close();
			this.stream = null;
		}
		this.connection = null;
	}
	
	public final void mark(int readlimit) {
		// Only records the position; reset reaches it through seek, so readlimit is not needed.
		this.markPosition = this.position;
	}

	public final int read() throws IOException {
		this.checkStreamReady();
		if (this.available() <= 0) {
			return -1;
		} else {
			this.position++;
			return this.stream.read();
		}
	}
	
	public final int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}
	
	public final int read(byte[] b, int off, int len) throws IOException {
		this.checkStreamReady();
		int avail = this.available();
		
		if (avail <= 0) {
			return -1;
		} else {
			if (len > avail) {
				len = avail;
			}
			
			len = this.stream.read(b, off, len);
			// A -1 from the underlying stream leaves position unchanged.
			if (len > 0) {
				this.position += len;
			}
			return len;
		}
	}
	
	public final void reset() throws IOException {
		this.checkStreamReady();
		this.seek(this.markPosition);
	}

	public final long skip(long n) throws IOException {
		this.checkStreamReady();
		
		if (n > this.available()) {
			n = this.available();
		}
		
		Settings.skipFully(this.stream, n);
		// Position advances by the clamped n, so it never passes the file size.
		this.position = (int) (this.position + n);
		return n;
	}
	
	// SeekableInputStream methods
	
	public final void seek(int position) throws IOException {
		this.checkStreamReady();
		if (position == this.position) {
			return;
		}
		
		if (position < 0) {
			position = 0;
		} else if (position > this.getLength()) {
			position = this.getLength();
		}
		
		// Example: at 100, seek(40) rewinds to 0 and skips 40; seek(100) from 40 just skips 60.
		if (position < this.position) {
			// Going backwards: rewind to the start, then skip forward
			if (this.markable) {
				this.stream.reset();
			} else {
				this.stream.close();
				this.stream = this.connection.openInputStream();
			}
			
			Settings.skipFully(this.stream, position);
		} else {
			Settings.skipFully(this.stream, position - this.position);
		}
		
		this.position = position;
	}

	public final int getPosition() {
		return this.position;
	}

	public final int getLength() throws IOException {
		this.checkStreamReady();
		return (int) this.connection.fileSize();
	}
}
