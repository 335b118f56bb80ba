import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Entry of a zip archive: reads and writes its local and central headers (little-endian, names
 * through TextUtils' single-byte code page).
 */
public class ZipEntry extends ArchiveEntry {
    /**
     * General purpose flags; bit 3 means CRC and sizes follow the data in a descriptor.
     */
    public int flags;

    private int method;
    private int crc;
    private int dosTime;
    /**
     * 20 stands for zip version 2.0.
     */
    private int versionMadeBy = 20;
    private int versionNeeded = 20;
    private int internalAttributes;
    private int externalAttributes;
    private byte[] extra = new byte[0];
    private byte[] comment = new byte[0];

    /**
     * Length of the extra field in the local header, which may differ from the central one.
     */
    int localExtraLength;

    public ZipEntry() {
    }

    public ZipEntry(String name) {
        super(name);
    }

    /**
     * Reads a central directory header; false if the signature is wrong.
     */
    public boolean readCentralHeader(InputStream in) throws IOException {
        if (StreamDecoder.readInt(in) != 0x02014b50)
            return false;
        versionMadeBy = StreamDecoder.readShort(in);
        readFields(in);
        int nameLength = StreamDecoder.readShort(in);
        int extraLength = StreamDecoder.readShort(in);
        int commentLength = StreamDecoder.readShort(in);
        // The disk number where the entry starts, not kept.
        StreamDecoder.readShort(in);
        internalAttributes = StreamDecoder.readShort(in);
        externalAttributes = StreamDecoder.readInt(in);
        // Where this entry's local header begins in the archive.
        offset = StreamDecoder.readInt(in);
        setName(TextUtils.readCp1251Stream(in, nameLength, 4));
        extra = readBytes(in, extraLength);
        comment = readBytes(in, commentLength);
        // Assumes the local extra field matches the central one until readLocalHeader reads the
        // real length.
        localExtraLength = extraLength;
        return true;
    }

    /**
     * Reads a local header and skips its extra field, so the stream stands at the entry's data;
     * false if the signature is wrong.
     */
    public boolean readLocalHeader(InputStream in) throws IOException {
        if (StreamDecoder.readInt(in) != 0x04034b50)
            return false;
        readFields(in);
        int nameLength = StreamDecoder.readShort(in);
        // Kept so getLocalLength can find where the entry ends.
        localExtraLength = StreamDecoder.readShort(in);
        setName(TextUtils.readCp1251Stream(in, nameLength, 4));
        readBytes(in, localExtraLength);
        return true;
    }

    // The fields both headers hold, from the version needed to the size.
    private void readFields(InputStream in) throws IOException {
        versionNeeded = StreamDecoder.readShort(in);
        flags = StreamDecoder.readShort(in);
        method = StreamDecoder.readShort(in);
        // Time in the low 16 bits, date in the high 16, matching the layout setTime builds.
        setDosTime(StreamDecoder.readInt(in));
        crc = StreamDecoder.readInt(in);
        compressedSize = StreamDecoder.readInt(in);
        size = StreamDecoder.readInt(in);
    }

    // As readFields; noSizes writes 0 for the CRC and sizes (they follow in a data descriptor).
    private void writeFields(OutputStream out, boolean noSizes) throws IOException {
        StreamDecoder.writeShort(out, versionNeeded);
        StreamDecoder.writeShort(out, flags);
        StreamDecoder.writeShort(out, method);
        StreamDecoder.writeInt(out, dosTime);
        StreamDecoder.writeInt(out, noSizes ? 0 : crc);
        StreamDecoder.writeInt(out, noSizes ? 0 : compressedSize);
        StreamDecoder.writeInt(out, noSizes ? 0 : size);
    }

    /**
     * @return the number of bytes written
     */
    public int writeLocalHeader(OutputStream out) throws IOException {
        byte[] name = TextUtils.encodeCp1251(getName(), 4);
        // with a data descriptor CRC and sizes are not known yet and stay 0 here
        boolean descriptor = (flags & 8) != 0;
        StreamDecoder.writeInt(out, 0x04034b50);
        // Flag bit 3 leaves the CRC and sizes 0 here, so they must follow the data in a
        // descriptor.
        writeFields(out, descriptor);
        StreamDecoder.writeShort(out, name.length);
        StreamDecoder.writeShort(out, 0);
        out.write(name);
        // This header writes no extra field, so getLocalLength must not count one.
        localExtraLength = 0;
        // 30 = 4 signature + 22 shared fields + 2 name length + 2 extra length.
        return 30 + name.length;
    }

    /**
     * @return the number of bytes written
     */
    public int writeCentralHeader(OutputStream out) throws IOException {
        byte[] name = TextUtils.encodeCp1251(getName(), 4);
        StreamDecoder.writeInt(out, 0x02014b50);
        StreamDecoder.writeShort(out, versionMadeBy);
        // The central header always carries the real CRC and sizes, descriptor or not.
        writeFields(out, false);
        StreamDecoder.writeShort(out, name.length);
        StreamDecoder.writeShort(out, extra.length);
        StreamDecoder.writeShort(out, comment.length);
        StreamDecoder.writeShort(out, 0);
        StreamDecoder.writeShort(out, internalAttributes);
        StreamDecoder.writeInt(out, externalAttributes);
        StreamDecoder.writeInt(out, offset);
        out.write(name);
        out.write(extra);
        out.write(comment);
        // 46 = 4 signature + 2 version made by + 22 shared fields + five 2-byte fields + 4
        // external attributes + 4 offset.
        return 46 + name.length + extra.length + comment.length;
    }

    /**
     * Bytes the entry takes in the archive: local header, data and data descriptor.
     */
    public int getLocalLength() {
        // The 16 bytes are the descriptor: signature, CRC and two sizes, 4 bytes each.
        // TextUtils.stringLength must count the same bytes encodeCp1251 writes.
        return 30 + TextUtils.stringLength(getName()) + localExtraLength + compressedSize + ((flags & 8) != 0 ? 16 : 0);
    }

    /**
     * Sets the entry time, kept in the DOS format (two-second steps, local time).
     */
    public void setTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Fields from the top: year since 1980 (7 bits), month (4), day (5), hour (5), minute (6),
        // seconds halved (5), so 59 seconds read back as 58.
        dosTime = ((cal.get(Calendar.YEAR) - 1980) << 25) | ((cal.get(Calendar.MONTH) + 1) << 21)
                | (cal.get(Calendar.DAY_OF_MONTH) << 16) | (cal.get(Calendar.HOUR_OF_DAY) << 11)
                | (cal.get(Calendar.MINUTE) << 5) | (cal.get(Calendar.SECOND) >> 1);
        this.time = time;
    }

    private void setDosTime(int dosTime) {
        this.dosTime = dosTime;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, ((dosTime >> 25) & 0x7f) + 1980);
        // Calendar months start at 0, DOS months at 1.
        cal.set(Calendar.MONTH, ((dosTime >> 21) & 0x0f) - 1);
        cal.set(Calendar.DAY_OF_MONTH, (dosTime >> 16) & 0x1f);
        cal.set(Calendar.HOUR_OF_DAY, (dosTime >> 11) & 0x1f);
        cal.set(Calendar.MINUTE, (dosTime >> 5) & 0x3f);
        cal.set(Calendar.SECOND, (dosTime & 0x1f) << 1);
        // Cleared so the same DOS value always gives the same time.
        cal.set(Calendar.MILLISECOND, 0);
        this.time = cal.getTime().getTime();
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public void setCompressedSize(int compressedSize) {
        this.compressedSize = compressedSize;
    }

    public void setUncompressedSize(int size) {
        setSize(size);
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int done = 0, read;
        // Stops when the stream ends; a length of 0 gives an empty array.
        while (done < length && (read = in.read(bytes, done, length - done)) > 0)
            done += read;
        return bytes;
    }
}
