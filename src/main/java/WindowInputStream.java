import java.io.IOException;

/**
 * View of the source limited to start..end. Internal positions are absolute source offsets, while
 * seek, getPosition and getLength are relative to start.
 */
public final class WindowInputStream extends SeekableInputStream {
	private SeekableInputStream source;
	
	private int position;
	
	private int markPosition;

	private int start; 
	
	private int end; 
	
	private int padding;
	
	public WindowInputStream(SeekableInputStream source, int start, int length) throws IOException {
		this.source = source;
		
		if (start >= 0) {
			this.start = start;
		} else {
			this.start = 0;
		}
		
		if (length >= 0) {
			this.end = this.start + length;
		} else {
			// A negative length means the window runs to the end of the source.
			this.end = source.getLength();
		}
		
		this.position = this.start;
		this.markPosition = this.position;
		
		this.padding = 0;
	}
	
	// Makes the stream return one extra zero byte past its end
	public final void enablePadding() {
		// The extra zero is used once and is not restored by reset or seek.
		this.padding = 1;
	}
	
	public final int available() {
		return this.end - this.position;
	}
	
	public final void close() {
	}
	
	public final void mark(int readlimit) {
		this.markPosition = this.position;
	}
	
	public final int read() throws IOException {
		if (this.position >= this.end) {
			if (this.padding > 0) {
				this.padding--;
				return 0;
			} else {
				return -1;
			}
		} else {
			// The source is positioned before every read, so its own position does not matter
			// between calls.
			this.source.seek(this.position++);
			return this.source.read();
		}
	}
	
	public final int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}
	
	public final int read(byte[] b, int off, int len) throws IOException {
		int avail = this.available() + this.padding;
		
		if (avail <= 0) {
			return -1;
		} else {
			if (len > avail) {
				len = avail;
			}
			
			int read = 0;
			if (this.available() > 0) {
				this.source.seek(this.position);
				read = this.source.read(b, off, Math.min(len, this.available()));
				if (read < 0) {
					return -1;
				}
			}
			this.position += read;
			// When the window end is reached and padding remains, a zero is stored right after the
			// bytes read.
			if (read < len && this.position >= this.end && this.padding > 0) {
				this.padding--;
				b[off + read] = 0;
				read++;
			}
			return read;
		}
	}
	
	public final void reset() {
		this.position = this.markPosition;
	}
	
	public final long skip(long n) {
		if (n > this.available()) {
			n = this.available();
		}
		
		this.position = (int) (this.position + n);
		return n;
	}
	
	// SeekableInputStream methods
	
	public final void seek(int position) {
		// Takes an offset relative to start, as getPosition gives it, clamped to start..end.
		position += this.start;
		if (position == this.position) {
			return;
		}
		
		if (position < this.start) {
			position = this.start;
		} else if (position > this.end) {
			position = this.end;
		}
		
		this.position = position;
	}
	
	public final int getPosition() {
		return this.position - this.start;
	}
	
	public final int getLength() {
		return this.end - this.start;
	}
}
