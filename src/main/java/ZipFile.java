/*
 * Reads and rewrites ZIP archives for ArchiveBase: loadIndex builds the name-to-entry table from
 * the end record and central directory, and falls back to scanning local headers when that fails.
 * Edits are not written into the file directly; createEntry, deleteData and moveData each put
 * another ReplacingInputStream layer over source that inserts, removes or replaces a byte range,
 * and they move centralDirOffset by the size change, the last two also shifting later entry
 * offsets. centralDirOffset thus marks where entry data ends, which is where new entries are
 * inserted and where writeIndex truncates. writeIndex has StreamDecoder.applyPatch produce the new
 * file from the layered source, writes a fresh central directory and end record when dirty, and
 * reopens source over the result, which openEntryStream then reads entries from.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ZipFile extends ArchiveBase {
    /**
     * Holds the end record values; centralDirOffset also serves as the running end of entry data
     * while editing.
     */
    private ZipEndOfCentralDir centralDirectory = new ZipEndOfCentralDir();

    protected final void loadIndex() {
        try {
            Renderable progressWindow = ProgressHolder.progress;
            try {
                this.source.seek(0);
                BufferedSeekInput seekInput = new BufferedSeekInput(this.source);
                // the end record is 22 bytes long when the archive has no comment
                int searchExtent1 = this.source.getLength() - 22;
                // The end record may be followed by a comment of up to 65535 bytes, so the
                // signature is sought no further back than that, clamped at 0 for small files.
                int searchExtent2 = Settings.maxInt(0, searchExtent1 - 65535);
                if (progressWindow != null) {
                    progressWindow.setStatus(Settings.getLangString(581), "Central Directory");
                    progressWindow.setValue(0L);
                    progressWindow.setMax(0L);
                    progressWindow.setIndeterminate(true);
                    progressWindow.update();
                }
                seekInput.seek(searchExtent1);
                // The quick case is an archive with no comment; only when no end record can be
                // read at that spot is the signature searched for.
                if (!this.centralDirectory.readEndRecord(seekInput)) {
                    // "PK\5\6": end of central directory signature
                    byte[] searchBuffer = new byte[4];
                    int signaturePosition;
                    searchBuffer[0] = 80;
                    searchBuffer[1] = 75;
                    searchBuffer[2] = 5;
                    searchBuffer[3] = 6;
                    // With no signature in the searched range, the table is left empty and the
                    // archive marked rejected before the error.
                    if ((signaturePosition = seekInput.search(searchBuffer, 0, 4, searchExtent2, searchExtent1, progressWindow)) < 0) {
                        this.entries = new Hashtable();
                        this.rejected = true;
                        throw new ZipException("Central Directory not found, probably not a zip file");
                    }
                    seekInput.seek(signaturePosition);
                    this.centralDirectory.readEndRecord(seekInput);
                }
                if (progressWindow != null) {
                    progressWindow.setIndeterminate(false);
                }
                // Sized at entryCount*1.5+1 so the default 0.75 load factor never forces a rehash:
                // 100 entries give capacity 151 and threshold 113.
                this.entries = new Hashtable(this.centralDirectory.entryCount + (this.centralDirectory.entryCount / 2) + 1);
                seekInput.seek(this.centralDirectory.centralDirOffset);
                if (progressWindow != null) {
                    // A cancel raises a plain IOException; the catch below sees the cancel flag
                    // and rethrows it rather than falling back to the local-header scan.
                    if (progressWindow.isCancelled()) {
                        this.entries = null;
                        throw new IOException();
                    }
                    progressWindow.setValue(0L);
                    progressWindow.setMax((long)this.centralDirectory.entryCount);
                    progressWindow.update();
                }
                int i = 0;
                while (i < this.centralDirectory.entryCount) {
                    ZipEntry tmpEntry = new ZipEntry();
                    // Entries are put by name, so a repeated name keeps the last header read; each
                    // name is also passed to addDirectory.
                    if (tmpEntry.readCentralHeader(seekInput)) {
                        this.entries.put(tmpEntry.getName(), tmpEntry);
                        addDirectory(tmpEntry.getName());
                        if (progressWindow != null) {
                            progressWindow.setStatus(progressWindow.getTitle(), tmpEntry.getName());
                            progressWindow.increment(1);
                            progressWindow.update();
                            if (progressWindow.isCancelled()) {
                                this.entries = null;
                                throw new IOException();
                            }
                        }
                        i++;
                    } else {
                        throw new ZipException("Wrong Central Directory signature");
                    }
                }
            } catch (IOException exception) {
                // Any IOException while reading the central directory lands here, the cancel one
                // included; checkWritable runs before recovery, and upToDate is cleared so
                // writeIndex does not skip its work later.
                checkWritable();
                this.upToDate = false;
                if (progressWindow != null && progressWindow.isCancelled()) {
                    throw new IOException();
                }
                // fall back to scanning the local file headers
                try {
                    readLocalHeaders(progressWindow);
                    return;
                } catch (IOException exception2) {
                    // If both ways fail, the message joins both errors, the central directory one
                    // first.
                    throw new IOException(new StringBuffer().append(exception.toString()).append(", ").append(exception2.toString()).toString());
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Every local header signature found from the start of the file becomes an entry at that
     * position, and a later header with the same name replaces an earlier one.
     */
    private void readLocalHeaders(Renderable progressWindow) throws IOException {
        this.source.seek(0);
        BufferedSeekInput seekInput = new BufferedSeekInput(this.source);
        // "PK\3\4": local file header signature
        byte[] searchBuffer = new byte[4];
        searchBuffer[0] = 80;
        searchBuffer[1] = 75;
        searchBuffer[2] = 3;
        searchBuffer[3] = 4;
        this.entries = new Hashtable();
        if (progressWindow != null) {
            progressWindow.setStatus(Settings.getLangString(581), "Local Headers");
            progressWindow.setValue((long)0);
            progressWindow.setMax((long)this.source.getLength());
            progressWindow.setIndeterminate(false);
            progressWindow.update();
        }
        while (true) {
            if (progressWindow == null || !progressWindow.isCancelled()) {
                int signaturePosition;
                if ((signaturePosition = seekInput.search(searchBuffer, 0, 4, -1, -1, progressWindow)) < 0) {
                    break;
                }
                seekInput.seek(signaturePosition);
                ZipEntry zipEntry = new ZipEntry();
                zipEntry.readLocalHeader(seekInput);
                // The offset is the signature's position, as openEntryStream, deleteData and
                // moveData all work from the start of the local header.
                zipEntry.offset = signaturePosition;
                this.entries.put(zipEntry.getName(), zipEntry);
                addDirectory(zipEntry.getName());
                if (progressWindow != null) {
                    progressWindow.setStatus(progressWindow.getTitle(), zipEntry.getName());
                    progressWindow.increment(signaturePosition);
                    progressWindow.update();
                    if (progressWindow.isCancelled()) {
                        this.entries = null;
                        throw new IOException();
                    }
                }
            } else {
                this.entries = null;
                throw new IOException();
            }
        }
        // "PK\5\6": end of central directory signature
        searchBuffer[0] = 80;
        searchBuffer[1] = 75;
        searchBuffer[2] = 5;
        searchBuffer[3] = 6;
        int i = seekInput.search(searchBuffer, 0, 4, -1, -1, progressWindow);
        // A found end record signature marks where entry data ends and new entries are inserted;
        // with none, the file's end is used.
        if (i >= 0) {
            this.centralDirectory.centralDirOffset = i;
        } else {
            this.centralDirectory.centralDirOffset = (int)this.file.fileSize();
        }
    }

    protected final ArchiveEntry createEntry(SeekableInputStream content, String str, long j, Renderable progressWindow) throws IOException {
        ZipEntry zipEntry = new ZipEntry(str);
        zipEntry.setTime(j);
        // Method 8 (deflate) and flag bit 3 are set because the CRC and sizes are only known after
        // compressing; they go in the data descriptor written after the data.
        zipEntry.setMethod(8);
        zipEntry.flags = 8;
        // The new entry is placed where the central directory currently starts, right after all
        // existing entry data.
        zipEntry.offset = this.centralDirectory.centralDirOffset;
        FileHandle openFile = null;
        // In cache mode 1 a BufferedFileConnection on the archive's path is tried first; any
        // failure is ignored and a new temp file is created instead.
        if (Settings.cacheMode == 1) {
            try {
                openFile = new BufferedFileConnection(this.file.getPath(), -1, -1);
            } catch (Throwable th) {
            }
        }
        if (openFile == null) {
            openFile = (FileHandle) FileFactory.openFile(null, FileFactory.createTempPath(this.file.getPath(), false));
            openFile.create();
        }
        // i keeps the insertion point while centralDirOffset moves past the local header just
        // written.
        int i = this.centralDirectory.centralDirOffset;
        OutputStream openOutputStream = openFile.openOutputStream();
        this.centralDirectory.centralDirOffset += zipEntry.writeLocalHeader(openOutputStream);
        RunningChecksum checksum = new RunningChecksum();
        DeflaterStream deflaterStream = new DeflaterStream(openOutputStream, new DeflaterSettings(Settings.lives, true));
        int length = 0;
        int inflateBytes;
        if (content != null) {
            byte[] bArr = new byte[8192];
            // Copies the content in 8 KiB chunks while available() is positive, deflating,
            // updating the CRC and counting uncompressed bytes; null content yields an empty
            // entry.
            while (content.available() > 0) {
                inflateBytes = content.read(bArr);
                deflaterStream.write(bArr, 0, inflateBytes);
                checksum.update(bArr, 0, inflateBytes);
                length += inflateBytes;
                if (progressWindow != null) {
                    progressWindow.increment(inflateBytes);
                    progressWindow.update();
                }
            }
            content.close();
        }
        deflaterStream.finish();
        // Once finished, the compressed size moves centralDirOffset past the data: offset 5000, a
        // 40-byte header and 300 compressed bytes reach 5340, and the 16-byte descriptor makes
        // 5356.
        inflateBytes = deflaterStream.getCompressedSize();
        this.centralDirectory.centralDirOffset += inflateBytes;
        zipEntry.setUncompressedSize(length);
        zipEntry.setCompressedSize(inflateBytes);
        zipEntry.setCrc((int) checksum.getValue());
        if ((zipEntry.flags & 8) != 0) {
            // data descriptor: signature, crc, compressed size, uncompressed size
            StreamDecoder.writeInt(openOutputStream, 134695760);
            StreamDecoder.writeInt(openOutputStream, zipEntry.getCrc());
            StreamDecoder.writeInt(openOutputStream, zipEntry.getCompressedSize());
            StreamDecoder.writeInt(openOutputStream, zipEntry.getSize());
            ZipEndOfCentralDir zipEndOfCentralDir = this.centralDirectory;
            zipEndOfCentralDir.centralDirOffset += 16;
        }
        deflaterStream.close();
        // The temp file's bytes are inserted at i with nothing removed, as start equals end,
        // adding one more ReplacingInputStream layer over the previous source.
        this.source = new ReplacingInputStream(this.source);
        ((ReplacingInputStream) this.source).replace(new FileHandleInputStream(openFile), i, i);
        return zipEntry;
    }

    protected final void deleteData(ArchiveEntry archiveEntry) throws IOException {
        if (archiveEntry instanceof ZipEntry) {
            ZipEntry zipEntry = (ZipEntry) archiveEntry;
            // The local extra field may be longer than the central one, so its length is read
            // from the local header.
            this.source.seek(zipEntry.offset + 28);
            zipEntry.localExtraLength = StreamDecoder.readShort(this.source);
            this.source = new ReplacingInputStream(this.source);
            // The local record, from the entry's offset over getLocalLength() bytes, is replaced
            // by nothing; the returned length change moves centralDirOffset and shifts the offsets
            // of entries after this one.
            int replaceWithBytes = ((ReplacingInputStream) this.source).replaceWithBytes(new byte[0], zipEntry.offset, zipEntry.offset + zipEntry.getLocalLength());
            this.centralDirectory.centralDirOffset += replaceWithBytes;
            shiftOffsets(zipEntry.offset, replaceWithBytes);
        }
    }

    protected final void moveData(ArchiveEntry archiveEntry, String str) {
        try {
            ZipEntry zipEntry = (ZipEntry) archiveEntry;
            // The header is patched from its name-length field at offset 26: two bytes of new name
            // length, low byte first, the two extra-length bytes copied from offset 28, then the
            // new name.
            byte[] encodeCp1251 = TextUtils.encodeCp1251(str, 4);
            byte[] bArr = new byte[(encodeCp1251.length + 4)];
            // keep the existing extra field length
            this.source.seek(zipEntry.offset + 28);
            this.source.read(bArr, 2, 2);
            bArr[0] = (byte) encodeCp1251.length;
            bArr[1] = (byte) (encodeCp1251.length >>> 8);
            System.arraycopy(encodeCp1251, 0, bArr, 4, encodeCp1251.length);
            this.source = new ReplacingInputStream(this.source);
            // The replaced range ends with the old name, so the extra field and data after it are
            // untouched; if the encoded name grows by 5 bytes, later entries shift by 5.
            int replaceWithBytes = ((ReplacingInputStream) this.source).replaceWithBytes(bArr, zipEntry.offset + 26, zipEntry.offset + 26 + 4 + TextUtils.stringLength(zipEntry.getName()));
            this.centralDirectory.centralDirOffset += replaceWithBytes;
            shiftOffsets(zipEntry.offset, replaceWithBytes);
            archiveEntry.setName(str);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void writeIndex() throws IOException {
        if (!this.upToDate) {
            Enumeration entries;
            OutputStream openOutputStream;
            ZipEntry zipEntry;
            OutputStream outputStream;
            ZipEndOfCentralDir zipEndOfCentralDir;
            byte[] fileComment;
            checkWritable();
            Renderable progressWindow = ProgressHolder.progress;
            if (progressWindow != null) {
                progressWindow.setStatus(Settings.getLangString(386), this.file.getName());
                progressWindow.update();
            }
            entries = getEntries();
            // Size and count are reset and rebuilt from the headers written below.
            this.centralDirectory.centralDirSize = 0;
            this.centralDirectory.entryCount = 0;
            if (this.source instanceof ReplacingInputStream) {
                // applyPatch turns the pending insertions and removals into the file that the rest
                // of this method writes to; a source without edits is just closed.
                this.file = StreamDecoder.applyPatch(this.file, (ReplacingInputStream) this.source, progressWindow, this.dirty);
            } else {
                this.source.close();
            }
            if (this.dirty) {
                this.file = StreamDecoder.recoverStore(this.file);
                // Truncating at centralDirOffset drops the old central directory and end record,
                // since all entry data lies before that point.
                this.file.truncate(this.centralDirectory.centralDirOffset);
                openOutputStream = this.file.openOutputStream(this.centralDirectory.centralDirOffset);
                if (progressWindow != null) {
                    progressWindow.setValue(0L);
                    progressWindow.setMax((long)size());
                    progressWindow.update();
                }
                while (entries.hasMoreElements()) {
                    zipEntry = (ZipEntry) entries.nextElement();
                    // Each central header's byte length adds to centralDirSize, which the end
                    // record needs along with the count.
                    this.centralDirectory.centralDirSize += zipEntry.writeCentralHeader(openOutputStream);
                    this.centralDirectory.entryCount++;
                    if (progressWindow != null) {
                        progressWindow.increment(1);
                        progressWindow.update();
                    }
                }
                outputStream = openOutputStream;
                zipEndOfCentralDir = this.centralDirectory;
                // End record layout: signature, two zero disk numbers, the entry count on this
                // disk and in total, directory size and offset, then comment length and comment
                // bytes.
                StreamDecoder.writeInt(outputStream, 101010256);
                StreamDecoder.writeShort(outputStream, 0);
                StreamDecoder.writeShort(outputStream, 0);
                StreamDecoder.writeShort(outputStream, zipEndOfCentralDir.entryCount);
                StreamDecoder.writeShort(outputStream, zipEndOfCentralDir.entryCount);
                StreamDecoder.writeInt(outputStream, zipEndOfCentralDir.centralDirSize);
                StreamDecoder.writeInt(outputStream, zipEndOfCentralDir.centralDirOffset);
                fileComment = TextUtils.encodeCp1251(zipEndOfCentralDir.comment, 4);
                StreamDecoder.writeShort(outputStream, fileComment.length);
                if (fileComment.length > 0) {
                    outputStream.write(fileComment);
                }
                openOutputStream.flush();
                openOutputStream.close();
            }
            this.upToDate = true;
            this.dirty = false;
            // source is reopened over the rewritten file, so later reads and edits start from a
            // stream with no layers.
            this.source = new FileHandleInputStream(this.file);
            Settings.random.nextInt();
        }
    }

    public final InputStream openEntryStream(ArchiveEntry archiveEntry) throws IOException {
        if (archiveEntry == null) {
            return null;
        }
        checkNotClosed();
        ZipEntry zipEntry = (ZipEntry) archiveEntry;
        ZipEntry zipEntry2 = new ZipEntry();
        this.source.seek(zipEntry.offset);
        // The local header is parsed into a scratch entry only to check its signature and reach
        // the data; sizes come from the indexed entry, since with flag bit 3 the local header may
        // hold none.
        if (zipEntry2.readLocalHeader(this.source)) {
            // The window limits reads to the compressed size, starting at the data.
            WindowInputStream windowInputStream = new WindowInputStream(this.source, this.source.getPosition(), zipEntry.getCompressedSize());
            switch (zipEntry.getMethod()) {
                // Method 0 data is stored as is, so the window is returned directly.
                case 0:
                    return windowInputStream;
                case 8:
                    windowInputStream.enablePadding();
                    // Deflated data is inflated, with the uncompressed size as the limit that
                    // available() reports against.
                    return new BoundedZipInputStream(this, windowInputStream, new Decompressor(true), zipEntry.getSize());
                default:
                    throw new ZipException(new StringBuffer().append("Unknown compression method ").append(zipEntry.getMethod()).toString());
            }
        } else {
            throw new ZipException("Wrong Local Header signature");
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
