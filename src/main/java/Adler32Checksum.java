/**
 * Computes an Adler-32 checksum incrementally: update folds bytes into two running sums packed
 * into checksum, starting from 1, and getValue returns them unsigned.
 */
public final class Adler32Checksum {
	int checksum;
	
	public Adler32Checksum() {
		this.checksum = 1;
	}
	
	public final void update(byte[] b, int offset, int length) {
		int s1 = checksum & 0xFFFF;
		int s2 = checksum >>> 16;
		
		while (length > 0) {
			// Reduces modulo 65521 after each chunk of at most 3800 bytes, so s2 cannot overflow
			// an int.
			int min = 3800;
			if (min > length) {
				min = length;
			}
			
			length -= min;
			
			while (--min >= 0) {
				s1 = s1 + (b[offset++] & 0xFF);
				s2 = s2 + s1;
			}
			
			s1 %= 65521;
			s2 %= 65521;
		}
		
		checksum = (s2 << 16) | s1;
	}
	
	public final long getValue() {
		return 4294967295L & checksum;
	}
}
