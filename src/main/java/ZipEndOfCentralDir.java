/*
 * Parses a ZIP end-of-central-directory record, returning false when the signature does not match.
 */
import java.io.IOException;
import java.io.InputStream;

final class ZipEndOfCentralDir {
	public int entryCount;
	public int centralDirSize;
	public int centralDirOffset;
	public String comment = "";

	public final boolean readEndRecord(InputStream stream) throws IOException {
		if(StreamDecoder.readInt(stream) != 101010256) {
			return false;
		} else {
			// Skips the disk number, central-directory disk and per-disk entry count to reach the
			// total entry count.
			stream.skip(6L);
			this.entryCount = StreamDecoder.readShort(stream);
			this.centralDirSize = StreamDecoder.readInt(stream);
			this.centralDirOffset = StreamDecoder.readInt(stream);
			int commentLength;
			if((commentLength = StreamDecoder.readShort(stream)) > 0) {
				this.comment = TextUtils.readCp1251Stream(stream, commentLength, 4);
			} else {
				this.comment = "";
			}

			return true;
		}
	}

	public ZipEndOfCentralDir() {
	}
}
