import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Util {

    public static final String[] resourceNames = {"f.png", "g"};
    public static String[] texts;
    public static final String[] textSlots = new String[3];
    public static final String[] fixedTexts;
    public static int status;
    public static final Random random;
    public static boolean historyModified;
    public static boolean hardMode;
    public static boolean enabled;
    public static boolean paused;
    public static final String[] keyNames;
    public static int[] intTable;
    public static boolean started;
    public static boolean trimHistoryImages;
    public static boolean fullRewrite;
    public static boolean adaptiveColumns;
    public static byte[][] byteBlocks;
    public static int minRecordSize;
    public static String pagesHeader;
    public static String savedPagesHeader;
    public static ItemList page;
    public static ItemList transfers;
    public static Vector bookmarks;
    public static Vector searchList;
    public static int itemsPerRow;
    public static Vector history;
    public static Vector extraList;
    static byte[] dataBytes;

    /**
     * Restores stores from a backup stream that starts with the "OMmbackup:4.2.0" tag. If the
     * stream is null or the tag differs, names is returned unchanged. With null names, nothing is
     * written and the names found in the backup are returned.
     */
    public static String[] restoreBackup(DataInputStream stream, String[] names) {
        try {
            if (stream != null && "OMmbackup:4.2.0".equals(stream.readUTF())) {
                RecordStore store = null;
                // without a list of names only the names of the stores in the backup are collected
                boolean collectNames = names == null;
                int storeCount = stream.readInt();
                if (collectNames) {
                    names = new String[storeCount];
                }

                for (int i = 0; i < storeCount; i++) {
                    try {
                        String name = stream.readUTF();
                        boolean skip;
                        if (!collectNames) {
                            boolean listed = false;
                            for (int j = 0; j < names.length; j++) {
                                if (name.equals(names[j])) {
                                    listed = true;
                                    break;
                                }
                            }
                            // "sp" is always restored even when not listed, and restoring it also
                            // deletes "sp4".
                            skip = !listed && !"sp".equals(name);
                        } else {
                            skip = true;
                        }

                        if (collectNames) {
                            names[i] = name;
                        }

                        if (!skip) {
                            if ("sp".equals(name)) {
                                deleteStore("sp4");
                            }

                            deleteStore(name);
                            store = RecordStore.openRecordStore(name, true);
                        }

                        int recordCount = stream.readInt();
                        // Each record is an int that is read and ignored, a marker char, and, only
                        // when the marker is '+', an int length followed by that many bytes.
                        // Records are consumed even when skipped so that the next store name lines
                        // up.
                        for (int j = 1; j < recordCount; j++) {
                            stream.readInt();
                            if (stream.readChar() == '+') {
                                byte[] record = new byte[stream.readInt()];
                                stream.read(record);
                                if (!skip) {
                                    store.addRecord(record, 0, record.length);
                                }
                            }
                        }
                    } finally {
                        closeQuietly(store);
                    }
                }
            }

            return names;
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a list of entry arrays. The key selects the layout: "h42" gives 13 slots, "t4", "sp4",
     * "sp" and bookmarks give 10, and others give 9. fallbackSlot 66 counts as a bookmark list.
     */
    public static Vector loadRecordVector(boolean fromRecord, String key, int fallbackSlot) {
        Vector list = null;
        DataInputStream stream = null;
        try {
            boolean isBookmark = "b1".equals(key) || "b4".equals(key) || fallbackSlot == 66;
            boolean isHistory = "h42".equals(key);
            boolean isTransfer = "t4".equals(key);
            boolean isSpecialHist = "sp4".equals(key);
            boolean isSearchHist = "sp".equals(key);

            if (fromRecord) {
                byte[] data;
                if ((data = readRecord(key)) == null) {
                    return null;
                }

                stream = new DataInputStream(new ByteArrayInputStream(data));
                if (isBookmark) {
                    ItemList.dirty = true;
                }
            } else {
                stream = openStream(fallbackSlot);
            }

            if (stream == null) {
                return null;
            }

            int count = stream.readUnsignedShort();
            list = new Vector(count);

            for (int i = 0; i < count; ++i) {
                int index = -1;
                if (fromRecord) {
                    index = stream.readUnsignedShort();
                }

                int size = 9;
                if (isHistory) {
                    size = 13;
                } else if (isTransfer || isBookmark || isSpecialHist || isSearchHist) {
                    size = 10;
                }

                Object[] entry = new Object[size];
                entry[0] = stream.readUTF();
                entry[1] = stream.readUTF();
                int len;
                if ((len = stream.readUnsignedShort()) > 0) {
                    byte[] image = new byte[len];
                    stream.readFully(image);
                    entry[2] = image;
                }

                if (isHistory) {
                    entry[3] = stream.readUTF();
                } else {
                    byte state = stream.readByte();
                    entry[3] = new Integer(state);
                    if (!isTransfer) {
                        if (isBookmark) {
                            // Starts true for bookmarks read from a record and stays true only
                            // while no entry has state 11.
                            ItemList.dirty &= state != 11;
                        }

                        byte[] keyBytes = new byte[16];
                        byte[] extraBytes = new byte[16];

                        for (int k = 0; k < 16; ++k) {
                            extraBytes[k] = -1;
                        }

                        // Flag 8 marks the extended form: a version byte, two bytes, a 16-byte key
                        // and, from version 2 on, a second 16-byte block. Without it the defaults
                        // are 97 and 0, a random key and an all-0xFF second block.
                        if ((state & 8) != 0) {
                            byte version = stream.readByte();
                            entry[5] = new Integer(stream.readByte());
                            entry[6] = new Integer(stream.readByte());
                            stream.readFully(keyBytes);
                            if (version > 1) {
                                stream.readFully(extraBytes);
                            }
                        } else {
                            entry[5] = new Integer(97);
                            entry[6] = new Integer(0);

                            for (int k = 0; k < 16; ++k) {
                                keyBytes[k] = (byte) random.nextInt();
                            }
                        }

                        entry[4] = new Integer(2);
                        entry[7] = keyBytes;
                        entry[8] = extraBytes;
                    }

                    // "b1", slot 66 and "sp" data carry no tenth field, so "/" is filled in; "b4",
                    // "t4" and "sp4" read it from the stream.
                    if (isBookmark && !"b4".equals(key) || isSearchHist) {
                        entry[9] = "/";
                    } else if (!isBookmark && !isTransfer) {
                        if (isSpecialHist) {
                            entry[9] = stream.readUTF();
                        }
                    } else {
                        entry[9] = stream.readUTF();
                    }
                }

                if (isHistory) {
                    entry[11] = new Long(stream.readLong());
                }

                // Entries whose second field is "o:X" get a language string in its place; entries
                // whose first field is "o:u" are dropped.
                if (entry[1].equals("o:X")) {
                    entry[1] = getLangString(188);
                } else if (entry[0].equals("o:u")) {
                    continue;
                }

                setElementAt(list, entry, index);
            }

            return list;
        } catch (Throwable e) {
            // On a read error the entries read so far are returned, not null.
            return list;
        } finally {
            closeQuietly((Object) stream);
        }
    }

    private static void writeStringArrays(DataOutputStream dos, Vector list) {
        try {
            int count = list != null ? list.size() : 0;
            dos.writeInt(count);

            for (int i = 0; i < count; ++i) {
                String[] values = (String[]) list.elementAt(i);
                dos.writeInt(values.length);

                for (int j = 0; j < values.length; ++j) {
                    dos.writeUTF(TextUtil.nullToEmpty(values[j]));
                }
            }
        } catch (Throwable e) {
        }
    }

    private static Vector readStringArrays(DataInputStream dis) {
        try {
            int count;
            // A negative count is read as an empty list.
            if ((count = dis.readInt()) < 0) {
                count = 0;
            }

            Vector list = new Vector(count);

            for (int i = 0; i < count; ++i) {
                String[] values = new String[dis.readInt()];

                for (int j = 0; j < values.length; ++j) {
                    values[j] = dis.readUTF();
                }

                setElementAt(list, values, i);
            }

            return list;
        } catch (Throwable e) {
            return null;
        }
    }

    private static Vector readStringList(DataInputStream dis) {
        try {
            int count = dis.readInt();
            Vector list = new Vector(count);

            for (int i = 0; i < count; ++i) {
                setElementAt(list, dis.readUTF(), i);
            }

            return list;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeStringList(DataOutputStream dos, Vector list) {
        try {
            int count = list != null ? list.size() : 0;
            dos.writeInt(count);

            for (int i = 0; i < count; ++i) {
                dos.writeUTF(TextUtil.nullToEmpty((String) list.elementAt(i)));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads string, page or "hk1" lists. String keys are read only from a record; from a slot they
     * yield an empty list.
     */
    private static Vector loadVectorData(boolean fromRecord, String key, int fallbackSlot) {
        Vector list = null;
        DataInputStream stream = null;
        try {
            if (fromRecord) {
                byte[] data;
                if ((data = readRecord(key)) == null) {
                    return null;
                }

                stream = new DataInputStream(new ByteArrayInputStream(data));
            } else {
                try {
                    stream = openStream(fallbackSlot);
                } catch (Exception e) {
                }
            }

            if (stream == null) {
                return null;
            }

            // Page data begins with a header string, which is kept both as the current and the
            // saved header.
            if ("pg".equals(key)) {
                savedPagesHeader = pagesHeader = stream.readUTF();
            }

            int count = stream.readUnsignedShort();
            list = new Vector(count);
            int arraySize = 0;

            for (int i = 0; i < count; ++i) {
                if ("pg".equals(key)) {
                    if (hardMode) {
                        break;
                    }

                    Object[] entry;
                    (entry = new Object[3])[0] = stream.readUTF();
                    entry[1] = stream.readUTF();
                    byte[] data = new byte[stream.readShort()];
                    stream.readFully(data);
                    entry[2] = data;
                    list.addElement(entry);
                } else if (fromRecord && ("ss".equals(key) || "eu".equals(key) || "srv".equals(key) || "vct".equals(key) || "k".equals(key) || "dpath".equals(key))) {
                    setElementAt(list, stream.readUTF(), i);
                } else if ("hk1".equals(key)) {
                    // two counts come first, then an int array of the first count's length
                    if (i >= 2) {
                        int[] values = new int[arraySize];

                        for (int j = 0; j < arraySize; ++j) {
                            values[j] = stream.readInt();
                        }

                        list.addElement(values);
                        break;
                    }

                    if (fromRecord) {
                        arraySize = stream.readUnsignedShort();
                        list.addElement(new Integer(arraySize));
                        if (i == 1) {
                            arraySize = ((Integer) list.elementAt(0)).intValue();
                        }
                    } else {
                        list.addElement(new Integer(count));
                        int second = stream.readUnsignedShort();
                        list.addElement(new Integer(second));
                        arraySize = count;
                        i = 1;
                    }
                }
            }

            return list;
        } catch (Throwable e) {
            return list;
        } finally {
            closeQuietly((Object) stream);
        }
    }

    public static boolean saveVectorRetry(String name, Vector list) {
        boolean ret = false;
        if (name != null && list != null) {
            boolean runOnce = false;
            // A failed write raises iterations to 2, so the loop makes exactly one more attempt;
            // success on the first pass ends it.
            int iterations = runOnce ? 2 : 1;

            for (int i = 0; i < iterations; i++) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    if ("pg".equals(name)) {
                        dos.writeUTF(pagesHeader);
                    }

                    dos.writeShort(list.size());
                    for (int j = 0; j < list.size(); j++) {
                        if ("pg".equals(name)) {
                            // In hardMode the header and count are written but no page entries;
                            // loadVectorData also stops at the first entry in hardMode.
                            if (hardMode) {
                                break;
                            }

                            Object[] entry = (Object[]) list.elementAt(j);
                            dos.writeUTF((String) entry[0]);
                            dos.writeUTF((String) entry[1]);
                            byte[] bytes = (byte[]) entry[2];
                            dos.writeShort(bytes.length);
                            dos.write(bytes);
                        } else if (!"ss".equals(name) && !"eu".equals(name) && !"srv".equals(name) && !"vct".equals(name) && !"k".equals(name) && !"dpath".equals(name)) {
                            if ("hk1".equals(name)) {
                                Object value = list.elementAt(j);
                                if (value instanceof Integer) {
                                    dos.writeShort(((Integer) value).intValue());
                                } else if (value instanceof int[]) {
                                    int[] arr = (int[]) value;
                                    for (int k = 0; k < arr.length; k++) {
                                        dos.writeInt(arr[k]);
                                    }
                                }
                            }
                        } else {
                            dos.writeUTF((String) list.elementAt(j));
                        }
                    }
                    ret = replaceRecords(name, baos.toByteArray(), null, false);
                    if (!ret) {
                        runOnce = true;
                        iterations = runOnce ? 2 : 1;
                        ret = false;
                        closeQuietly(baos);
                        closeQuietly(dos);
                    }
                } catch (Throwable t) {
                    runOnce = true;
                    iterations = runOnce ? 2 : 1;
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Writes entry arrays in the layout loadRecordVector reads. The first failure triggers a
     * single retry.
     */
    public static boolean saveTypedVector(String name, Vector list) {
        boolean ok = false;
        if (name != null && list != null) {
            boolean runOnce = false;
            int iterations = runOnce ? 2 : 1;
            boolean isHistory = "h42".equals(name);
            boolean isBook = "b4".equals(name);
            boolean isTransfer = "t4".equals(name);
            boolean isSpecial = "sp4".equals(name);

            for (int i = 0; i < iterations; i++) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    dos.writeShort(list.size());
                    for (int j = 0; j < list.size(); j++) {
                        Object[] entry = (Object[]) list.elementAt(j);
                        // The index is written before each entry; loadRecordVector reads it back
                        // when loading from a record.
                        dos.writeShort(j);
                        dos.writeUTF(TextUtil.nullToEmpty((String) entry[0]));
                        // A missing second field is saved as a copy of the first.
                        dos.writeUTF(entry[1] == null ? TextUtil.nullToEmpty((String) entry[0]) : (String) entry[1]);

                        // with trimming on, history images are kept only for the last three entries
                        byte[] imgBytes = (byte[]) entry[2];
                        // Without trimming, or for non-history names, every image is written.
                        if (imgBytes != null && (!trimHistoryImages || !isHistory || j >= list.size() - 3)) {
                            dos.writeShort(imgBytes.length);
                            dos.write(imgBytes);
                        } else {
                            dos.writeShort(0);
                        }

                        // Null is written as an empty UTF string, a String as UTF (history), and a
                        // Byte as a single raw byte.
                        if (entry[3] == null) {
                            dos.writeUTF("");
                        } else if (entry[3] instanceof String) {
                            dos.writeUTF(TextUtil.nullToEmpty((String) entry[3]));
                        } else if (entry[3] instanceof Byte) {
                            dos.writeByte(((Byte) entry[3]).byteValue());
                        } else if (isTransfer || isSpecial || isBook || "u".equals(name)) {
                            // Integer states are always written with flag 8 and version 2, so both
                            // 16-byte blocks follow; transfers carry only the state byte.
                            dos.write(getIntAt(entry, 3) | 8);
                            if (!isTransfer) {
                                dos.write(2);
                                dos.write(getIntAt(entry, 5));
                                dos.write(getIntAt(entry, 6));
                                dos.write((byte[]) entry[7]);
                                dos.write((byte[]) entry[8]);
                            }

                            if ((isTransfer || isSpecial || isBook) && entry.length == 10) {
                                dos.writeUTF(TextUtil.nullToEmpty((String) entry[9]));
                            }
                        } else {
                            dos.write(getIntAt(entry, 3));
                        }

                        // History entries always end with a long; 0 stands in when the entry has
                        // none.
                        if (isHistory) {
                            if (entry[11] != null && entry[11] instanceof Long) {
                                dos.writeLong(((Long) entry[11]).longValue());
                            } else {
                                dos.writeLong(0L);
                            }
                        }
                    }

                    ok = true;
                    ok = replaceRecords(name, baos.toByteArray(), null, false);
                    if (!ok) {
                        runOnce = true;
                        iterations = runOnce ? 2 : 1;
                        ok = false;
                        closeQuietly(baos);
                        closeQuietly(dos);
                        resetSession(1, null);
                    }
                } catch (Throwable t) {
                    runOnce = true;
                    iterations = runOnce ? 2 : 1;
                }
            }

            // The modified flags are cleared only after a successful save.
            if (isBook && ok) {
                page.setModified(false);
            }

            if (isTransfer && ok) {
                transfers.setModified(false);
            }

            if (isHistory && ok) {
                historyModified = false;
            }
        }

        return ok;
    }

    /**
     * Returns every record as a byte array, or the records read so far if an error occurs.
     */
    private static synchronized Vector readAllRecords(String key) {
        RecordStore store = null;
        Vector list = new Vector();

        try {
            store = RecordStore.openRecordStore(key, false);
            store.getSizeAvailable();
            if ("s".equals(key)) {
                // only the record with the highest id is read
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                int lastId = -1;
                int numRecords = records.numRecords();

                for (int i = 0; i < numRecords; i++) {
                    lastId = max(lastId, records.nextRecordId());
                }

                list.addElement(store.getRecord(lastId));
            } else {
                int numRecords = store.getNumRecords();

                // Ids 1..n assume no gaps, which holds for stores rebuilt by deleting and
                // re-adding, as replaceRecords does.
                for (int i = 1; i <= numRecords; i++) {
                    list.addElement(store.getRecord(i));
                }
            }
        } catch (Exception e) {
            return list;
        } finally {
            closeQuietly(store);
        }

        return list;
    }

    /**
     * Creates the store if it is missing; a store with no record 1 yields null.
     */
    private static byte[] readFirstRecord(int fallbackSlot, String key) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(key, true);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(store);
        }
    }

    public static synchronized byte[] readRecord(String key) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(key, false);
            store.getSizeAvailable();
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(store);
        }
    }

    public static synchronized boolean storeExists(String key) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(key, false);
            store.getSizeAvailable();
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(store);
        }

        return true;
    }

    public static void ensureStore(String key) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(key, true);
            store.getSizeAvailable();
        } catch (Exception e) {
            return;
        } finally {
            closeQuietly(store);
        }
    }

    /**
     * The target store is chosen by list identity; any list not matched falls through to "sp4".
     */
    public static void saveList(Vector list, boolean has_Changed) {
        if (list == extraList) {
            saveExtraList();
            return;
        }

        if (has_Changed && (page != null && list == page.entries || list == bookmarks)) {
            // Under partial sync only changes covered by the mask count: bit 2 for page entries,
            // bit 1 for bookmarks.
            if (!Controller.partialSync || page != null && list == page.entries && (Controller.syncMask & 2) != 0 || list == bookmarks && (Controller.syncMask & 1) != 0) {
                ++Controller.changeCount;
            }

            saveMainState(false);
        }

        String name;
        if (transfers != null && list == transfers.entries) {
            name = "t4";
        } else if (list == history) {
            name = "h42";
        } else if (page != null && list == page.entries) {
            name = "b4";
        } else if (list == searchList) {
            name = "u";
        } else {
            name = "sp4";
        }

        saveTypedVector(name, list);
    }

    /**
     * Returns the new record id, or the id passed in if the store cannot be opened or written.
     * With replace, the whole store is deleted first.
     */
    public static synchronized int writeRecord(int recordId, byte[] data, String key, boolean replace) {
        if (replace) {
            deleteStore(key);
        }

        RecordStore store = null;

        try {
            recordId = addPaddedRecord(store = RecordStore.openRecordStore(key, true), data);
        } catch (RecordStoreException e) {
            return recordId;
        } finally {
            closeQuietly(store);
        }

        return recordId;
    }

    /**
     * Except for "s", the store is rebuilt from empty; singleRecord takes precedence over records.
     * Returns false on any error.
     */
    private static synchronized boolean replaceRecords(String key, byte[] singleRecord, Vector records, boolean is_Add_Mode) {
        RecordStore store = null;
        boolean ok = true;

        try {
            if ("s".equals(key) && (!fullRewrite || is_Add_Mode)) {
                // add the new record, then drop all others
                int newId = addPaddedRecord(store = RecordStore.openRecordStore(key, true), singleRecord);
                RecordEnumeration enumeration;
                int numRecords = (enumeration = store.enumerateRecords(null, null, false)).numRecords();

                for (int i = 0; i < numRecords; ++i) {
                    int recordId;
                    if ((recordId = enumeration.nextRecordId()) != newId) {
                        store.deleteRecord(recordId);
                    }
                }
            } else {
                deleteStore(key);
                store = RecordStore.openRecordStore(key, true);
                if (singleRecord != null) {
                    addPaddedRecord(store, singleRecord);
                } else if (records != null) {
                    for (int i = 0; i < records.size(); ++i) {
                        addPaddedRecord(store, (byte[]) records.elementAt(i));
                    }
                }
            }
        } catch (Throwable e) {
            ok = false;
            return ok;
        } finally {
            closeQuietly(store);
        }

        return ok;
    }

    private static int addPaddedRecord(RecordStore rs, byte[] data) throws RecordStoreException {
        byte[] out;
        // Short records are zero-padded, e.g. 10 bytes with minRecordSize 64 become a 64-byte
        // record. Readers take lengths from the data, so the trailing zeros are never read.
        if (data.length < minRecordSize) {
            byte[] padded = new byte[minRecordSize];
            System.arraycopy(data, 0, padded, 0, data.length);
            out = padded;
        } else {
            out = data;
        }

        return rs.addRecord(out, 0, out.length);
    }

    public static void deleteStore(String key) {
        try {
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {
        }
    }

    /**
     * Returns the same array when it is null, already long enough, or required is negative. Added
     * slots are zero.
     */
    public static int[] growIntArray(int[] current, int required) {
        if (current != null && required >= 0 && current.length < required) {
            int[] bigger = new int[required];
            System.arraycopy(current, 0, bigger, 0, current.length);
            return bigger;
        } else {
            return current;
        }
    }

    public static void updateItemsPerRow() {
        // A 240-pixel-wide canvas gives 240 / 26 = 9 before clamping to 6..26.
        itemsPerRow = adaptiveColumns ? clamp(Controller.canvas.getWidth() / 26, 6, 26) : 6;
    }

    public static int computeItemsPerRow() {
        return adaptiveColumns ? clamp(Controller.canvas.getWidth() / 26, 6, 26) : 6;
    }

    /**
     * Brightness is the largest channel, not a weighted luminance. 0x3366CC gives 0xCC = 204 >
     * 153, so black; 0x000080 gives 128, so white.
     */
    public static int pickTextColor(int bgColor) {
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = bgColor & 0xFF;
        int brightness = max(r, max(g, b));
        return brightness > 153 ? 0x000000 : 0xFFFFFF;
    }
}
