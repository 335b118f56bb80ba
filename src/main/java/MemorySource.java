/*
 * Holds its input in a byte array and serves seekable reads from it. The array is filled either by
 * draining a stream in 8 KB chunks or by wrapping a caller's array. The position cursor is shared
 * by read, skip, seek, mark and reset, and available and getLength measure against the array
 * length. close drops the array.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MemorySource extends SeekableInputStream {
	private InputStream stream = null;
	private byte[] data = null;
	private int position;
	private int limit;
	private int markPosition;

	/**
	 * Reads the whole source stream into memory; the stream is not closed.
	 *
	 * @param stream source for creating internal data array.
	 * @throws IOException if reading fails or there is not enough memory.
	 */
	public MemorySource(InputStream stream, boolean limit, boolean limitToPosition) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] d = new byte[8192];
		int b = 0;
		try {
			while ((b = stream.read(d)) > 0) os.write(d, 0, b);
			// Collects garbage first, since toByteArray allocates a second array as large as the
			// buffered data.
			System.gc();
			data = os.toByteArray();
			this.limit = data.length;
			os.close();
		} catch (OutOfMemoryError e) {
			os.close();
			// A memory shortage while buffering is reported as an IOException, as the constructor
			// documents.
			throw new IOException("Consider this as \"OutOfMemoryError\"");
		}
		markPosition = position = 0;
	}

	public MemorySource(byte[] data) {
		markPosition = position = 0;
		// The given array is used as is, so changes the caller makes to it show up in later reads.
		limit = (this.data = data).length;
	}

	/**
	 * @return <b>reference</b> to the internal array of bytes.
	 */
	public final byte[] getData() {
		return data;
	}

	public final int available() {
		return data.length - position;
	}

	public final void close() throws IOException {
		if (stream != null) {
			stream.close();
			stream = null;
		}
		data = null;
		System.gc();
	}

	public final void mark(int min) {
		markPosition = position;
	}

	public final int read() throws IOException {
		if (position >= data.length) return -1;
		fillUpTo(position);
		// The byte is masked to 0..255, so a 0xFF byte reads as 255 and only the end of data gives
		// -1.
		return ((int)data[position++] & 0xff);
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int offset, int num) throws IOException {
		int available;
		if ((available = available()) <= 0) return -1;
		// The request is clamped to the bytes left: with 10 left, asking for 64 copies 10 and
		// returns 10.
		if (num > available) num = available;
		fillUpTo(position + num - 1);
		System.arraycopy(data, position, buf, offset, num);
		position += num;
		return num;
	}

	public final void reset() {
		position = markPosition;
	}

	public final long skip(long num) {
		// Clamping to available() keeps position from passing the array end.
		if (num > available()) num = available();
		position += num;
		return num;
	}

	public final void seek(int position) {
		if (position == this.position) return;
		// Targets out of range are clamped: -5 becomes 0, and data.length + 3 becomes data.length.
		if (position < 0) {
			this.position = 0;
			return;
		}
		if (position > data.length) {
			this.position = data.length;
			return;
		}
		this.position = position;
	}

	public final int getPosition() {
		return position;
	}

	public final int getLength() {
		return data.length;
	}

	private void fillUpTo(int position) throws IOException {
		if (stream == null) return;
		// reads from the source stream until the given position is loaded
		while (limit <= position) data[limit++] = (byte) stream.read();
	}
}
