/*
 * Gives random-access reading over another seekable stream by caching 4096-byte blocks in a Vector
 * kept sorted by start offset. Each read copies from the current block's array; when the logical
 * position leaves that block, fillBuffer reuses a cached block that contains it or reads a new one
 * from the source and inserts it in order. seek, reset and skip only move the position, and the
 * next read finds the right block. The big-endian readers (readInt, readLong, readShort, readUTF)
 * are built on the single-byte read.
 */
import java.io.IOException;
import java.util.Vector;

public final class BufferedSeekInput extends SeekableInputStream {

    /**
     * length is fixed at construction; position is the logical offset; bufferPos indexes buffer
     * (the current block's data) and bufferEnd is that block's count of valid bytes.
     */
    private int length, position, markPos, bufferPos, bufferEnd;
    private Vector blocks;
    private SeekableInputStream source;
    private byte[] buffer;
    private int blockSize = 4096;

    public BufferedSeekInput(SeekableInputStream source) throws IOException {
        this(source, -1);
    }

    private BufferedSeekInput(SeekableInputStream source, int size) throws IOException {
        position = markPos = 0;
        this.source = source;
        length = this.source.getLength();
        this.source.mark(length + 256);
        blocks = new Vector();
        // Loads the block holding offset 0 so buffer is set before the first read.
        fillBuffer();
    }

    public void close() throws IOException {
        source.close();
    }

    public int available() {
        return length - position;
    }

    public int getLength() {
        return length;
    }

    public void seek(int pos) {
        if (pos < 0)
            position = 0;
        else
            if (pos > length)
                position = length;
            else
                position = pos;
        // Setting both indexes to -1 makes bufferPos < bufferEnd false, so the next read calls
        // fillBuffer to find the block for the new position.
        bufferEnd = bufferPos = -1;
    }

    public int getPosition() {
        return position;
    }

    public void mark(int readLimit) {
        markPos = position;
    }

    public void reset() {
        position = markPos;
        bufferEnd = bufferPos = -1;
    }

    /**
     * The step is clamped to the remaining bytes: with length 100 and position 90, skip(20) moves
     * 10 and returns 10.
     */
    public long skip(long n) {
        if (n > available())
            n = available();
        // bufferPos moves with position; if it passes bufferEnd, the next read refills from the
        // block at the new position.
        bufferPos += n;
        position += n;
        return n;
    }

    /**
     * Returns -1 only when already at the end; otherwise the count actually copied, which is short
     * only if fillBuffer finds no bytes.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int count, available;
        if ((available = available()) <= 0)
            return -1;

        if (len > available)
            len = available;

        for (count = len; count > 0;) {
            if (!(bufferPos < bufferEnd) && !fillBuffer())
                break;

            // Copies what is left in the current block: with count 5000, bufferPos 100 and
            // bufferEnd 4096, 3996 bytes are copied and the next pass refills.
            int sz = Settings.minInt(count, bufferEnd - bufferPos);
            System.arraycopy(buffer, bufferPos, b, off, sz);
            bufferPos += sz;
            position += sz;
            off += sz;
            count -= sz;
        }

        return len - count;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read() throws IOException {
        if (position >= length)
            return -1;
        else {
            if (bufferPos >= bufferEnd)
                fillBuffer();
        }
        ++position;
        return ((int) buffer[bufferPos++]) & 0xFF;
    }

    /**
     * Looks for a cached block whose inclusive range start..end contains position.
     */
    private boolean fillBuffer() throws IOException {
        BufferBlock block = null;
        for (int i = 0; i < blocks.size(); ++i) {
            block = (BufferBlock) blocks.elementAt(i);
            if ((position >= block.start) && (position <= block.end))
                break;
            else
                block = null;
        }

        // No block covers position, so choose where to read the new one in the source.
        if (block == null) {
            // Seek to proper position in file
            boolean dofill = false;
            int i = 0;
            // If the first cached block past position starts within blockSize of it, the new block
            // is read to end just before that block: a block at 8192 with position 5000 gives a
            // read at 4096 covering 4096..8191.
            for (; i < blocks.size(); ++i) {
                block = (BufferBlock) blocks.elementAt(i);
                if (block.start > position) {
                    if ((block.start - blockSize) <= position) {
                        source.seek(block.start - blockSize);
                        dofill = true;
                    }
                    break;
                }
            }
            // Otherwise a position in the last blockSize bytes reads the final block (length
            // 10000, position 9000 seeks 5904), else the read starts at position.
            if (!dofill)
                if (position > length - blockSize)
                    source.seek(length - blockSize);
                else
                    source.seek(position);

            try {
                block = new BufferBlock(blockSize);
                block.fill(source);
            } catch (OutOfMemoryError ex) {
                    // On OutOfMemoryError an existing block's array is refilled instead: the last
                    // block when position lies before the first block, else the first; it is
                    // removed here and reinserted below.
                    if (blocks.size() <= 0)
                        throw new RuntimeException("Consider this as \"OutOfMemoryError\"");
                    // Reuse a block from the far end, depending on where we are
                    int index = 0;

                    if (position < ((BufferBlock) blocks.elementAt(0)).start)
                        index = blocks.size() - 1;

                    block = (BufferBlock) blocks.elementAt(index);
                    block.fill(source);
                    
                    blocks.removeElementAt(index);
            }

            // Inserts before the first block with a larger start, keeping the ascending order the
            // search above relies on.
            boolean success = false;
            for (i = 0; i < blocks.size(); ++i)
                if (((BufferBlock) blocks.elementAt(i)).start > block.start) {
                    blocks.insertElementAt(block, i);
                    success = true;
                    break;
                }
            if (!success)
                blocks.addElement(block);
        }

        buffer = block.data;
        bufferEnd = block.count;
        // bufferPos is position's offset inside the block; false means the block holds no bytes.
        bufferPos = position - block.start;
        return bufferEnd > 0;
    }

        public boolean readBoolean() throws IOException {
        int ch = read();
        if (ch == -1)
            throw new IOException("EOF");

        return (ch != 0);
    }

        public byte readByte() throws IOException {
        int ch = read();
        if (ch == -1)
            throw new IOException("EOF");

        return (byte) ch;
    }

        public char readChar() throws IOException {
        // Combines two bytes big-endian, first byte high.
        return (char) ((read() << 8) | (read()));
    }

    public void readFully(byte[] b) throws IOException {
        if (read(b) < b.length)
            throw new IOException("EOF");
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        if (read(b, off, len) < len)
            throw new IOException("EOF");
    }

        /**
         * Big-endian: bytes 01 02 03 04 give 0x01020304; each byte comes from readByte, which
         * throws IOException("EOF") at the end.
         */
        public int readInt() throws IOException {
        return ((readUnsignedByte() << 24) |
                (readUnsignedByte() << 16) |
                (readUnsignedByte() << 8) |
                (readUnsignedByte()));
    }

        public long readLong() throws IOException {
        return (((long) readUnsignedByte() << 56) |
                ((long) readUnsignedByte() << 48) |
                ((long) readUnsignedByte() << 40) |
                ((long) readUnsignedByte() << 32) |
                ((long) readUnsignedByte() << 24) |
                ((long) readUnsignedByte() << 16) |
                ((long) readUnsignedByte() << 8) |
                (long) readUnsignedByte());
    }

        public short readShort() throws IOException {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

        public int readUnsignedByte() throws IOException {
        return (int) readByte() & 0xFF;
    }

    public int readUnsignedShort() throws IOException {
        return ((int) readShort() & 0xFFFF);
    }

    public int skipBytes(int n) {
        return (int) skip(n);
    }

        /**
         * Reads a two-byte big-endian unsigned length, then that many bytes decoded as UTF-8.
         */
        public String readUTF() throws IOException {
        byte[] data = new byte[readUnsignedShort()];
        readFully(data);
        return new String(data, 0, data.length, "UTF-8");
    }

}
