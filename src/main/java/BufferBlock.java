/*
 * Holds one cached chunk of a seekable stream: fill reads up to data.length bytes at the stream's
 * current position and records the inclusive offsets start..end they cover.
 */
import java.io.IOException;

public final class BufferBlock {

    public byte[] data;
    public int start, end, count;

    public BufferBlock(int length) {
        data = new byte[length];
    }

    public void fill(SeekableInputStream sin) throws IOException {
        start = sin.getPosition();
        count = sin.read(data);
        end = start + count - 1;
    }

    public String toString() {
        return TextUtils.concat5("[", String.valueOf(start), "..", String.valueOf(end), "]");
    }

}
