/*
 * Writes into a BufferedFileConnection's buffer, growing it as needed and raising the owner's
 * length when writing past it. If the buffer cannot grow, spillToDelegate copies the buffered
 * bytes to a temporary file from FileFactory and later writes go through the delegate's output
 * stream. Each write loops: use delegateOutput if open, otherwise try the buffer, and on a
 * RuntimeException spill and retry.
 */
import java.io.IOException;
import java.io.OutputStream;

public final class BufferedFileOutputStream extends OutputStream {
	/**
	 * Next write offset; serves both the buffer and the delegate after a spill.
	 */
	private int position;
	
	private final BufferedFileConnection owner;
	
	public BufferedFileOutputStream(BufferedFileConnection owner) {
		this(owner, 0);
	}
	
	public BufferedFileOutputStream(BufferedFileConnection owner, int position) {
		this.owner = owner;
		
		// When the data is already spilled, writing starts on the delegate at the requested
		// position.
		if (this.owner.buffer == null && this.owner.delegateOutput == null) {
			this.owner.delegateOutput = this.owner.delegate.openOutputStream(position);
		}
		
		this.position = position;
	}
	
	public final void close() throws IOException {
		if (this.owner.delegateOutput != null) {
			this.owner.delegateOutput.close();
			this.owner.delegateOutput = null;
		}
		this.owner.outputStream = null;
	}
	
	public final void flush() throws IOException {
		if (this.owner.delegateOutput != null) {
			this.owner.delegateOutput.flush();
		}
	}
	
	public final void write(byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}
	
	public final void write(byte[] b, int off, int len) throws IOException {
		// After a spill, the next pass finds delegateOutput set and writes there.
		do {
			if (this.owner.delegateOutput != null) {
				this.owner.delegateOutput.write(b, off, len);
				break;
			}
			
			try {
				this.ensureCapacity(len);
				System.arraycopy(b, off, this.owner.buffer, this.position, len);
				this.position += len;
				// Overwriting earlier bytes leaves length unchanged; it only grows.
				if (this.position > this.owner.length) {
					this.owner.length = this.position;
				}
				break;
			}
			catch (RuntimeException e) {
				// Buffer cannot grow: move the data to a temporary file and retry
				this.spillToDelegate();
			}
		} 
		while (true);
	}
	
	public final void write(int b) throws IOException {
		do {
			if (this.owner.delegateOutput != null) {
				this.owner.delegateOutput.write(b);
				break;
			}
			
			try {
				this.ensureCapacity(1);
				this.owner.buffer[this.position++] = (byte) b;
				if (this.position > this.owner.length) {
					this.owner.length = this.position;
				}
				break;
			}
			catch (RuntimeException e) {
				this.spillToDelegate();
			}
		} 
		while (true);
	}
	
	private void ensureCapacity(int size) {
		if (this.position + size > this.owner.buffer.length) {
			// Example: a 32-byte buffer grows to 64 with increment 0, or 132 with increment 100;
			// position 30 writing 200 bytes takes exactly 230.
			int newsize = this.owner.buffer.length + (this.owner.increment > 0 ? this.owner.increment : this.owner.buffer.length);
			
			if (this.position + size > newsize) {
				newsize = this.position + size;
			}
			
			try {
				byte[] temp = new byte[newsize];
				System.arraycopy(this.owner.buffer, 0, temp, 0, this.position);
				this.owner.buffer = temp;
			}
			catch (OutOfMemoryError e) {
				// Turning OutOfMemoryError into a RuntimeException lets the write loops catch it
				// and spill.
				throw new RuntimeException("Failed to expand buffer from " + this.owner.buffer.length + " to " + newsize);
			}
		}
	}
	
	private void spillToDelegate() throws IOException {
		if (this.owner.delegate == null) {
			// The temporary path is derived from the owner's locator.
			this.owner.delegate = (FileHandle) FileFactory.openFile(null, FileFactory.createTempPath(this.owner.locator, false));
			
			this.owner.delegate.create();
			
			OutputStream output = this.owner.delegate.openOutputStream();

			// Only the length valid bytes are copied; nulling buffer afterwards switches both
			// stream classes to the delegate.
			output.write(this.owner.buffer, 0, this.owner.length);
			output.close();
			
			this.owner.buffer = null;
			System.gc();
		}
		
		// Opening at position makes writing continue at the same offset in the file.
		this.owner.delegateOutput = this.owner.delegate.openOutputStream(this.position);
	}
}
