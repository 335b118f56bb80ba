/*
 * Writes the edits held in a chain of ReplacingInputStream objects back into a file and removes
 * their temporary data. applyPatch either patches in place, calling rewriteRange for each
 * sub-stream to replace a byte range and shift the file's tail, or copies the whole patched stream
 * to a temporary file that takes the original's name. After either path each sub-stream's
 * replacement stream is closed and any temp file behind it deleted and unregistered. The
 * little-endian int and short helpers are separate.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class StreamDecoder {

    private static boolean compactionEnabled = true;

    /**
     * Replaces the bytes from startPos up to maxPos with data, moving the tail after maxPos, and
     * returns how much the file grew or shrank.
     */
    private static int rewriteRange(FileHandle file, byte[] data, int startPos, int maxPos) throws IOException {
        int origSubSize = maxPos - startPos;
        int newSubSize = data.length;
        if (origSubSize < 0 || newSubSize < 0)
            return 0;

        SeekableInputStream sin;
        OutputStream out;
        sin = new FileHandleInputStream(file);
        int fileSize = sin.getLength();
    
        // The tail from maxPos to the end is what has to move.
        sin.seek(maxPos);
        // Shrinking: each write lands at or before bytes already read, so the tail is copied
        // forward in order from maxPos.
        if (newSubSize < origSubSize) {
            byte[] buf = new byte[65536];
            out = file.openOutputStream(startPos + newSubSize);
            while (sin.available() > 0) {
                int len = sin.read(buf);
                out.write(buf, 0, len);
            }
            out.close();
            sin.close();
            // Cuts the leftover copy of the tail: fileSize 1000 with 100..300 replaced by 50 bytes
            // moves 700 bytes to 150 and truncates to 850.
            file.truncate(fileSize + newSubSize - origSubSize);
        } else
            if (newSubSize > origSubSize) {
                // Growing: the tail moves back to front in 64 KB blocks so each block is read
                // before a write can cover it; a 150000-byte tail gives 3 blocks, routine 2.
                byte[] buf = new byte[65536];
                int len = sin.available();
                int blocks = (len + 65536 - 1) / 65536;
                int routine = blocks - 1;
                if (blocks > 0) {
                    // Extend the file with zeros up to the new end first
                    int bytesToZero = startPos + newSubSize + (routine << 16) - fileSize + 1;
                    if (bytesToZero > 0) {
                        out = file.openOutputStream(fileSize);
                        while (bytesToZero > 0) {
                            int min = Settings.minInt(bytesToZero, 65536);
                            out.write(buf, 0, min);
                            bytesToZero -= min;
                        }
                        out.close();
                    }

                    // Move the tail block by block, starting from the end
                    do {
                        sin.seek(maxPos + (routine << 16));
                        len = sin.read(buf);
                        // Keeps only bytes that belonged to the original file.
                        if (sin.getPosition() > fileSize)
                            len -= sin.getPosition() - fileSize;
                        out = file.openOutputStream(startPos + newSubSize + (routine << 16));
                        out.write(buf, 0, len);
                        out.close();
                    } while (--routine >= 0);
                }
                sin.close();
            } else
                sin.close();

        // The new bytes go in last, once the tail is out of the way.
        out = file.openOutputStream(startPos);
        out.write(data);
        out.close();
        
        // Replacing 200 bytes with 500 returns 300.
        return newSubSize - origSubSize;
    }

    /**
     * Apply patch from stream.
     *
     * @param compacted whether the changes are written to the file before the temporary streams are removed
     * @return may be a new file handle if file was recreated
     * @throws IOException
     */
    public static FileHandle applyPatch(FileHandle file, ReplacingInputStream str, Renderable owner, boolean compacted) throws IOException {
        Vector subStreams = new Vector();
        // Every sub-stream in the chain, used for both the rewrite and the cleanup.
        str.collectChain(subStreams);

        if (compacted) {
            String filePath, fileName;
            // In place only when compaction is enabled and the underlying length is below the
            // patched length; otherwise the whole content is copied.
            if (compactionEnabled && (str.getUnderlyingLength() < str.getLength())) {
                // The stream on the file is closed before the file is truncated and written.
                str.getRoot().close();

                if (owner != null) {
                    owner.setValue(0);
                    owner.setMax(subStreams.size());
                    owner.update();
                }

                file = recoverStore(file);

                for (int i = 0; i < subStreams.size(); ++i) {
                    ReplacingInputStream cstr = (ReplacingInputStream) subStreams.elementAt(i);
                    // Each sub-stream's bytes replace the range from its insert offset up to
                    // getReplacedLength, in the order collectChain gave.
                    rewriteRange(file, cstr.toBytes(), cstr.getInsertOffset(), cstr.getReplacedLength());

                    if (owner != null) {
                        owner.increment(1);
                        owner.update();
                    }
                }
            } else {
                // fileMode true puts the temporary copy in the original's directory.
                String tempPath = FileFactory.createTempPath(filePath = file.getPath(), true);
                FileHandle mirrorFile = (FileHandle) FileFactory.openFile(null, tempPath);
                mirrorFile.create();

                OutputStream out = mirrorFile.openOutputStream();
                // Rewinds so the full patched content is copied.
                str.seek(0);
              
                if (owner != null) {
                    owner.setValue(0);
                    owner.setMax(str.getLength());
                    owner.update();
                }

                byte[] buf = new byte[65536];
                int len;
                while (str.available() > 0) {
                    len = str.read(buf);
                    out.write(buf, 0, len);
                    if (owner != null) {
                        owner.increment(len);
                        owner.update();
                    }
                }
                out.flush();
                out.close();
                str.getRoot().close();
            
                // The original is deleted through the handle recoverStore returns, freeing the
                // name for the copy.
                FileHandle newFile = recoverStore(file);
                fileName = newFile.getName();
                newFile.delete();
                newFile.close();

                // If rename fails, DataStore.moveStore moves the copy to the original path
                // instead.
                boolean moveAttempt = mirrorFile.rename(fileName);
                mirrorFile.close();
                if (!moveAttempt)
                    DataStore.moveStore(tempPath, TextUtils.concat2(filePath, fileName), 4, null, null);
                // The copy is now the real file, so deleteTempPaths must not remove it.
                FileFactory.removeTempPath(tempPath);

                file = (FileHandle) FileFactory.openFile(filePath, fileName);
            }
        } else
            // Nothing is written, but the stream on the file is released all the same.
            str.getRoot().close();

        // The progress display is reset to count the cleanup steps.
        if (owner != null) {
            owner.setValue(0);
            owner.setMax(subStreams.size());
            owner.update();
        }

        // Do cleanup
        for (int i = 0; i < subStreams.size(); ++i) {
            ReplacingInputStream pin = (ReplacingInputStream) subStreams.elementAt(i);
            // The replacement is taken before pin is closed.
            SeekableInputStream tmp = pin.getReplacement();
            pin.close();
            // If we have a temp file, delete it.
            if (tmp instanceof FileHandleInputStream) {
                // A file-backed replacement is a temporary store: it is unregistered and deleted.
                FileHandle tempFile = ((FileHandleInputStream) tmp).getConnection();
                tmp.close();
                String storageFileName = TextUtils.concat2(tempFile.getPath(), tempFile.getName());
                if (owner != null) {
                    owner.setStatus(Settings.getLangString(14), storageFileName);
                    owner.increment(1);
                    owner.update();
                }

                FileFactory.removeTempPath(storageFileName);

                tempFile.delete();
                tempFile.close();
            } else
                tmp.close();
        }

        return file;
    }

    /**
     * Truncate a store to its committed size.
     *
     * @param file
     * @return the same handle, or a new one if the old handle had to be closed
     */
    public static FileHandle recoverStore(FileHandle file) throws IOException {
        try {
            file.truncate(file.fileSize());
            return file;
        } catch (Exception ex) {
            // Reopen the file if it cannot be truncated through this handle
        }
        // Closes the handle that could not truncate and opens the same URL again read-write.
        file.close();
        return (FileHandle) FileFactory.openUrl(file.getURL(), Connector.READ_WRITE);
    }

    /**
 * Read 32-bit integer from stream
     */
    public static int readInt(InputStream in) throws IOException {
        // Little-endian: bytes 01 02 03 04 give 0x04030201.
        return ((in.read() & 0xFF) | ((in.read() & 0xFF) << 8) | ((in.read() & 0xFF) << 16) | ((in.read() & 0xFF) << 24));
    }

    /**
 * Read 16-bit short from stream
     */
    public static int readShort(InputStream in) throws IOException {
        // Little-endian: bytes 34 12 give 0x1234.
        return ((in.read() & 0xFF) | ((in.read() & 0xFF) << 8));
    }

    /**
 * Write 32-bit integer to stream
     */
    public static void writeInt(OutputStream out, int num) throws IOException {
        out.write(num & 0xFF);
        out.write((num >> 8) & 0xFF);
        out.write((num >> 16) & 0xFF);
        // The unsigned shift puts the top byte in the low 8 bits with no sign bits above.
        out.write(num >>> 24);
    }

    /**
 * Write 16-bit short to stream
     */
    public static void writeShort(OutputStream out, int num) throws IOException {
        out.write(num & 0xFF);
        out.write((num >> 8) & 0xFF);
    }

}
