/*
 * Presents source with one region replaced: bytes before insertOffset come from source, the next
 * replacementLength bytes come from replacement, and the rest come from source at position minus
 * delta. Streams chain, since source may itself be a ReplacingInputStream; collectChain and
 * getRoot walk that chain. Only this stream's position is kept between calls; each read seeks
 * source or replacement to the mapped offset first. Until replace is called, the -1 fields send
 * every read straight through to source.
 */
import java.io.IOException;
import java.util.Vector;

public final class ReplacingInputStream extends SeekableInputStream {
	/**
	 * May be another ReplacingInputStream, forming a chain that ends in a plain stream.
	 */
	private SeekableInputStream source;
	
	private int position;
	
	private int markPosition;
	
	/**
	 * Start of the replaced region, the same in source and in this stream.
	 */
	private int insertOffset;
	private int replacedLength;
	private int replacementLength;
	/**
	 * Added to source length by getLength and subtracted from position when reading past the
	 * replacement. Example with insertOffset 0, replacedLength 5, replacementLength 8: delta 3, so
	 * a 100-byte source reads as 103 and position 8 maps to source byte 5.
	 */
	private int delta;
	/**
	 * End of the replacement in this stream's coordinates; from here on bytes come from source.
	 */
	private int replacementEnd;
	
	private SeekableInputStream replacement;
	
	/**
	 * Recurses before adding, so the vector lists the innermost replacement first and this stream
	 * last.
	 */
	public final void collectChain(Vector vector) {
		if (this.source instanceof ReplacingInputStream) {
			((ReplacingInputStream) this.source).collectChain(vector);
		}
		vector.addElement(this);
	}
	
	/**
	 * Follows source links until reaching a stream that is not a ReplacingInputStream.
	 */
	public final SeekableInputStream getRoot() {
		SeekableInputStream next = this;
		
		while (next instanceof ReplacingInputStream) {
			next = ((ReplacingInputStream) next).source;
		}
		
		return next;
	}
	
	public ReplacingInputStream(SeekableInputStream source) {
		this.source = source;
		this.position = 0;
		this.markPosition = 0;
		
		// Sets the -1 sentinels so reads pass straight through to source.
		this.clearReplacement();
	}
	
	public final int replace(SeekableInputStream replacement, int insertOffset, int replacedLength) throws IOException {
		this.replacement = replacement;
		this.insertOffset = insertOffset;
		this.replacedLength = replacedLength;
		this.replacementLength = this.replacement.getLength();
		this.replacementEnd = this.insertOffset + this.replacementLength;
		// Returned so the caller learns how the length changed.
		this.delta = (this.replacementLength - this.replacedLength) + this.insertOffset;
		
		return this.delta;
	}
	
	public final int replaceWithBytes(byte[] replacement, int insertOffset, int replacedLength) throws IOException {
		return this.replace(new MemorySource(replacement), insertOffset, replacedLength);
	}
	
	private void clearReplacement() {
		this.replacement = null;
		// Dropping the replacement and collecting frees it before the sentinels are reset.
		System.gc();
		
		this.replacementEnd = -1;
		this.replacementLength = -1;
		this.replacedLength = -1;
		this.insertOffset = -1;
		this.delta = 0;
	}
	
	/**
	 * Adds to the inner chain's total an amount for this level chosen by the sign of delta.
	 */
	public final int getUnderlyingLength() throws IOException {
		int len = 0;
		
		if (this.source instanceof ReplacingInputStream) {
			len = ((ReplacingInputStream) this.source).getUnderlyingLength();
		}
		
		if (this.delta > 0) {
			len += delta + (this.source.getLength() - this.replacedLength) + this.replacementLength;
		} else if (this.delta < 0) {
			len += (this.source.getLength() - this.replacedLength + this.replacementLength);
		} else {
			len += this.replacementLength;
		}
		
		return len;
	}
	
	public final SeekableInputStream getReplacement() {
		return this.replacement;
	}
	
	public final byte[] toBytes() throws IOException {
		// A MemorySource already holds its bytes; any other replacement is rewound and copied into
		// a new MemorySource.
		if (this.replacement instanceof MemorySource) {
			return ((MemorySource) this.replacement).getData();
		}
		
		this.replacement.seek(0);
		return new MemorySource(this.replacement, true, false).getData();
	}
	
	public final int getInsertOffset() {
		return this.insertOffset;
	}
	
	public final int getReplacedLength() {
		return this.replacedLength;
	}
	
	public final int available() throws IOException {
		return this.getLength() - this.position;
	}
	
	public final void close() {
		this.clearReplacement();
	}
	
	public final void mark(int readlimit) {
		this.markPosition = this.position;
	}
	
	public final int read() throws IOException {
		// Region before the replacement: source offsets equal this stream's offsets.
		if (this.position < this.insertOffset) {
			this.source.seek(this.position);
			this.position++;
			return this.source.read();
		} else {
			// Inside the replacement the offset is taken relative to insertOffset.
			if (this.position < this.replacementEnd) {
				this.replacement.seek(this.position++ - this.insertOffset);
				return this.replacement.read();
			} else {
				this.source.seek(this.position - this.delta);
				this.position++;
				return this.source.read();
			}
		}
	}
	
	public final int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}
	
	public final int read(byte[] b, int off, int len) throws IOException {
		int read = 0;
		
		// No replacement set, so the read goes straight to source at the same offset.
		if (this.replacementLength < 0) {
			this.source.seek(this.position);
			read = this.source.read(b, off, len);
			if (read > 0) {
				this.position += read;
			}
			return read;
		} else {
			int avail = this.available();

			if (avail <= 0) {
				return -1;
			} else {
				if (len > avail) {
					len = avail;
				}
				
				// Read piecewise: before the replacement, inside it, and after it
				while (len > 0) {
					int count = 0;
					
					// Each pass reads at most to the end of the current region, so one call may
					// span all three regions.
					if (this.position < this.insertOffset) {
						count = this.insertOffset - this.position;
						if (count > len) {
							count = len;
						}
						
						this.source.seek(this.position);
						count = this.source.read(b, off, count);
					} else if (this.position < this.replacementEnd) {
						count = this.replacementEnd - this.position;
						if (count > len) {
							count = len;
						}
						
						this.replacement.seek(this.position - this.insertOffset);
						count = this.replacement.read(b, off, count);
					} else {
						// In the tail, source offsets are shifted back by delta and the rest of
						// len is requested at once.
						this.source.seek(this.position - this.delta);
						count = this.source.read(b, off, len);
					}
					
					this.position += count;
					read += count;
					off += count;
					len -= count;
				}
				
				return read;
			}
		}
	}
	
	public final void reset() {
		this.position = this.markPosition;
	}
	
	public final long skip(long n) throws IOException {
		if (n > this.available()) {
			n = this.available();
		}
		
		this.position = (int) (this.position + n);
		return n;
	}
	
	/**
	 * Only moves this stream's position; source and replacement are seeked on the next read.
	 */
	public final void seek(int position) throws IOException {
		if (position == this.position) {
			return;
		}
		
		if (position < 0) {
			position = 0;
		} else if (position > this.getLength()) {
			position = this.getLength();
		}
		
		this.position = position;
	}
	
	public final int getPosition() {
		return this.position;
	}
	
	public final int getLength() throws IOException {
		return this.source.getLength() + this.delta;
	}
}
