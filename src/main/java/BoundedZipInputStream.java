/*
 * An inflating stream whose available() reports the bytes still due before an optional size limit.
 */
import java.io.IOException;
import java.io.InputStream;

final class BoundedZipInputStream extends InflaterStream {
    private final int limit;

    BoundedZipInputStream(ZipFile zipFile, InputStream inputStream, Decompressor decompressor, int limit) {
        super(inputStream, decompressor);
        this.limit = limit;
    }

    public final int available() throws IOException {
        // A limit of -1 means no limit, so the source's count is passed on.
        if (this.limit == -1) {
            return super.available();
        }
        if (super.available() != 0) {
            // Limit 1000 with 600 bytes inflated gives 400.
            return this.limit - (int) this.inflater.getBytesWritten();
        }
        return 0;
    }
}
