/*
 * Abstract InputStream with absolute seek, position and length; mark is always reported as
 * supported. search scans forward byte by byte for a 4-byte pattern, optionally showing progress
 * on a Renderable and checking it for cancellation, and seeks back to the starting position when
 * the scan finishes.
 */
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {
	public abstract void seek(int i) throws IOException;

	public abstract int getPosition();

	public abstract int getLength() throws IOException;
	
	public final boolean markSupported() {
		return true;
	}
	
	// Looks for the first 4 bytes of query; returns the match position or -1
	public final int search(byte[] query, int length, int flags, int offset, int padding, Renderable watchflags) throws IOException {
		int origpos = this.getPosition();
		
		// A negative offset starts the scan from the current position; query needs at least 4
		// bytes.
		if (offset >= 0) {
			this.seek(offset);
		}
		
		int pos = -1;
		int len = 0;
		
		int counter = 0;
		// Progress steps are 1% of the remaining bytes; with under 100 left this is 0, and
		// counter, incremented before the test, never equals it.
		int increment = this.available() / 100;
		
		if (watchflags != null) {
			watchflags.setStatus(Settings.getLangString(581), TextUtils.concat3("searching ", new String(query, 0, 4), " ..."));
			watchflags.setIndeterminate(false);
			watchflags.setValue(this.getPosition());
			watchflags.setMax((long) (this.getPosition() + this.available()));
			watchflags.update();
			
			if (watchflags.isCancelled()) {
				return -1;
			}
		}
		
		while (this.available() > 0) {
			byte b =(byte) this.read();
			
			// pos records where the current partial match began.
			if (b == query[len]) {
				if (pos < 0) {
					pos = this.getPosition() - 1;
				}
				len++;
				
				if (len >= 4) {
					break;
				}
			} else {
				// A mismatching byte may still start a new match. Example: query ABCD in AABCD
				// restarts at the second A and returns 1.
				if (b == query[0]) {
					pos = this.getPosition() - 1;
					len = 1;
				} else {
					pos = -1;
					len = 0;
				}
			}
			
			// padding is an absolute position; the scan stops once it is reached.
			if (padding >= 0) {
				if (this.getPosition() >= padding) {
					break;
				}
			}
			
			if (watchflags != null) {
				counter++;
				
				if (counter == increment) {
					watchflags.increment(counter);
					counter = 0;
					watchflags.update();
				}
				
				if (watchflags.isCancelled()) {
					return -1;
				}
			}
		}
		
		// A cancelled scan returns earlier, leaving the position where the scan stopped.
		this.seek(origpos);
		return len >= 4 ? pos : -1;
	}
}
