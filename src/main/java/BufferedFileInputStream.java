/*
 * Reads a BufferedFileConnection's content: from its buffer at a private position while the data
 * is in memory, and through the delegate file's stream once the buffer has been spilled. Each
 * public method calls syncDelegate first, so a spill that happens between reads is picked up. The
 * delegate stream is stored on the owner, and close clears the owner's inputStream so the next
 * openInputStream makes a fresh stream.
 */
import java.io.IOException;
import java.io.InputStream;

public final class BufferedFileInputStream extends InputStream {
	private final BufferedFileConnection owner;
	
	/**
	 * Offset of the next byte in the owner's buffer; used only while the data is in memory.
	 */
	private int position;
	
	private int markPosition;
	
	public BufferedFileInputStream(BufferedFileConnection owner) {
		this.owner = owner;
		this.position = 0;
		this.markPosition = 0;
		try {
			this.syncDelegate();
		}
		catch (IOException e) {
			throw rethrow(e);
		}
	}
	
	// Switches to the delegate's stream once the data has been moved out of memory
	private void syncDelegate() throws IOException {
		if (this.owner.buffer == null && this.owner.delegateInput == null) {
			this.owner.delegateInput = this.owner.delegate.openInputStream();
			// Skipping to position resumes where the in-memory reads stopped: after 10 buffered
			// bytes, the file stream starts at byte 10.
			this.owner.delegateInput.skip(this.position);
		}
	}
	
	public final int available() throws IOException {
		this.syncDelegate();
		if (this.owner.delegateInput != null) {
			return this.owner.delegateInput.available();
		} else {
			// Remaining bytes are the valid length minus the read position, not the buffer's
			// capacity.
			return this.owner.length - this.position;
		}
	}
	
	public final void close() throws IOException {
		if (this.owner.delegateInput != null) {
			this.owner.delegateInput.close();
			this.owner.delegateInput = null;
		}
		// Lets openInputStream create a new stream next time.
		this.owner.inputStream = null;
	}
	
	public final void mark(int readlimit) {
		try {
			this.syncDelegate();
			if (this.owner.delegateInput != null) {
				this.owner.delegateInput.mark(readlimit);
			} else {
				// readlimit is not needed here because the whole buffer stays available.
				this.markPosition = this.position;
			}
		}
		catch (IOException e) {
			// mark is best effort
		}
	}
	
	public final boolean markSupported() {
		try {
			this.syncDelegate();
			// Marking is always supported while reading from memory.
			return this.owner.delegateInput == null || this.owner.delegateInput.markSupported();
		}
		catch (IOException e) {
			return false;
		}
	}
	
	public final int read() throws IOException {
		this.syncDelegate();
		if (this.owner.delegateInput != null) {
			return this.owner.delegateInput.read();
		} else if (this.position >= this.owner.length) {
			return -1;
		} else {
			// Masking with 255 maps the byte to 0..255, keeping 0xFF distinct from -1 at end of
			// data.
			return this.owner.buffer[this.position++] & 255;
		}
	}
	
	public final int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}
	
	public final int read(byte[] b, int off, int len) throws IOException {
		this.syncDelegate();
		if (this.owner.delegateInput != null) {
			return this.owner.delegateInput.read(b, off, len);
		} else {
			int avail = this.available();
			
			if (avail <= 0) {
				return -1;
			} else {
				// Example: length 50, position 40, len 32 copies 10 bytes and returns 10.
				if (len > avail) {
					len = avail;
				}
				
				System.arraycopy(this.owner.buffer, this.position, b, off, len);
				this.position += len;
				return len;
			}
		}
	}
	
	public final void reset() throws IOException {
		this.syncDelegate();
		if (this.owner.delegateInput != null) {
			this.owner.delegateInput.reset();
		} else {
			this.position = this.markPosition;
		}
	}
	
	public final long skip(long n) throws IOException {
		this.syncDelegate();
		if (this.owner.delegateInput != null) {
			return this.owner.delegateInput.skip(n);
		} else {
			// Skips are clamped to the bytes left, so position never passes length.
			if (n > this.available()) {
				n = this.available();
			}
			
			this.position = (int) (this.position + n);
			return n;
		}
	}
	
	// Throws a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
