/*
 * Keeps an on-disk index of cached record files and a bounded list of recently used records, and
 * does its disk work on a background thread. The constructor and each schedule method set a state
 * code and start run. Run then performs the startup scan, a bulk delete, a store or a removal, and
 * finally sets state 0 and status -1 so that isIdle and waitIdle can tell the job has ended.
 * Records are looked up by host and path through findMatch, which also stamps the last-use time
 * that evictOldest later uses to shrink the cache. The index file holds a version string, a row
 * count and five fields per row. Each record file starts with a columns header, host and path,
 * followed by a three-byte payload length and the payload.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class CacheIndex implements Runnable {

    /**
     * isIdle and waitIdle read this shared instance, and a null value counts as busy.
     */
    public static CacheIndex instance;
    // 1=startup scan, 5=delete selected, 7=save and rescan,
    // 8=storeRecord pending, 9=removeEntry pending, 0=done
    int state;
    /**
     * Set to -1 by run when a job ends; isIdle needs both state 0 and status -1, so the values set
     * by the constructor and the schedulers keep the index reported busy until run finishes.
     */
    int status;
    /**
     * Rows of five elements: record file name, host, path, Long last-use time in milliseconds, and
     * the columns header text, in the same order saveIndex and loadIndex use.
     */
    Vector entries;
    /**
     * Eight-element rows keyed by file name, with the oldest at the front and the newest appended
     * at the end; writeRecord keeps the size below Settings.cacheSize and trimRecent cuts it from
     * the front.
     */
    private Vector recent;     // recently used records, bounded
    /**
     * Set by readEntry to the record file it opens; readEntry does not close it, since the
     * returned stream still reads from it.
     */
    FileHandle currentConnection;
    /**
     * Record handed over by scheduleSave for state 8; run clears it after storeRecord.
     */
    private Flags pendingRecord;
    /**
     * Row handed over by scheduleRemove for state 9; run passes element 0 as the host and element
     * 4 as the path to removeEntry, then clears it.
     */
    private Object[] args;
    /**
     * Kept true by toggleSelected while selected holds at least one index.
     */
    public boolean hasSelection;
    /**
     * Integer positions into entries marked for bulk deletion; they are plain indexes, so they
     * only point at the intended rows while entries is unchanged.
     */
    public Vector selected;

    public final Vector getEntries() {
        return entries;
    }

    /**
     * Starts the startup scan (state 1) at once; only this state, not 7, triggers the view refresh
     * at the end of run.
     */
    public CacheIndex(int taskState) {
        state = 1;
        status = taskState;
        Settings.startThread(this);
    }

    /**
     * Queues the bulk delete of the selected rows; status 0 keeps isIdle false until run finishes.
     */
    public final void scheduleDelete(int taskState) {
        state = 5;
        status = 0;
        Settings.startThread(this);
    }

    /**
     * record must have at least five elements, since run reads its elements 0 and 4.
     */
    public final void scheduleRemove(int taskState, Object[] record) {
        state = 9;
        status = 0;
        args = record;
        Settings.startThread(this);
    }

    /**
     * Runs the one job chosen by state; any Throwable from a job is swallowed after resetting
     * Settings.firstRun and saving the config, and state and status are reset to idle afterwards
     * either way.
     */
    public final void run() {
        int freshCache = 0;
        try {
            switch (state) {
                case 7: // save, then continue with the startup scan
                    saveIndex();
                    // falls through
                case 1: { // startup - ensure index, scan directory if stale
                    FileHandle idx = openIndexFile();
                    boolean rebuild = false;
                    // The short-circuit leaves rebuild false when the file is missing, so a
                    // missing file is only created, while a file whose first string is not
                    // "db420.1", or cannot be read, is deleted first.
                    if (!idx.exists() || (rebuild = !"db420.1".equals(readVersion(idx)))) {
                        if (rebuild) {
                            idx.delete();
                        }
                        if (!Settings.gameOver) {
                            Settings.closeQuietly(idx);
                            DataStore.ensureLoaded(Settings.playerName);
                            idx = openIndexFile();
                        }
                        idx.create();
                        Settings.closeQuietly(idx);
                        if (entries == null) {
                            entries = new Vector(0);
                        }
                        FileHandle dir = null;
                        FileHandle cached = null;
                        DataInputStream ds = null;
                        try {
                            dir = openDirectory();
                            // The listing is taken before the directory handle is closed and is
                            // walked afterwards.
                            Enumeration listing = dir.listEntries();
                            Settings.closeQuietly(dir);
                            while (listing.hasMoreElements()) {
                                String name = (String) listing.nextElement();
                                // Only files named with the opm prefix and .omc suffix, the
                                // pattern storeRecord generates, are read; each row's last-use
                                // time is set to now because the header holds no time.
                                if (DataStore.isFile(name)
                                        && name.endsWith(".omc")
                                        && name.startsWith("opm")) {
                                    cached = openEntryFile(name, 1);
                                    ds = cached.openDataInputStream();
                                    // Reads the header in the order writeRecord writes it:
                                    // length-prefixed columns text, then host and path; the
                                    // payload after them is not read.
                                    String cols = Settings.readShortString(ds);
                                    String host = ds.readUTF();
                                    String path = ds.readUTF();
                                    Settings.closeQuietly(ds);
                                    Settings.closeQuietly(cached);
                                    Object[] row = new Object[5];
                                    row[0] = name;
                                    row[1] = host;
                                    row[2] = path;
                                    row[3] = new Long(System.currentTimeMillis());
                                    row[4] = cols;
                                    entries.addElement(row);
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        } finally {
                            // Any failure ends the scan but keeps the rows already added, and
                            // those are still saved below.
                            Settings.closeQuietly(ds);
                            Settings.closeQuietly(dir);
                            Settings.closeQuietly(cached);
                        }
                        saveIndex();
                    }
                    Settings.closeQuietly(idx);
                    // The in-memory lists are discarded and refilled from the index file, so after
                    // startup they hold exactly what the index holds.
                    entries = new Vector(0);
                    recent = new Vector(0);
                    selected = new Vector(0);
                    loadIndex();
                    // A job entered through case 7 still has state 7 here, so only the plain
                    // startup run marks the cache as freshly loaded.
                    if (state == 1) {
                        freshCache = 1;
                    }
                    break;
                }
                case 5: { // removeSelected - delete checked entries
                    int n = selected.size();
                    for (int i = 0; i < n; i++) {
                        int idx =
                                ((Integer) selected.elementAt(i)).intValue();
                        // Out-of-range indexes are skipped instead of failing the whole delete.
                        if (idx < 0 || idx >= entries.size()) {
                            continue;
                        }
                        Object[] row =
                                (Object[]) entries.elementAt(idx);
                        if (row == null) {
                            continue;
                        }
                        String key = (String) row[0];
                        // Only the first recent row with this file name is dropped.
                        for (int j = 0; j < recent.size(); j++) {
                            if (key.equals(((Object[]) recent.elementAt(j))[0])) {
                                recent.removeElementAt(j);
                                break;
                            }
                        }
                        // Rows are nulled rather than removed so the remaining selected indexes
                        // still point at the right rows during the loop; selections whose file
                        // could not be deleted stay in both lists.
                        if (deleteFile(key)) {
                            entries.setElementAt(null, idx);
                            selected.setElementAt(null, i);
                        }
                    }
                    Settings.removeNulls(entries);
                    Settings.removeNulls(selected);
                    saveIndex();
                    break;
                }
                case 8: // storeRecord
                    storeRecord(pendingRecord);
                    pendingRecord = null;
                    break;
                case 9: // removeEntry (scheduled)
                    removeEntry((String) args[0], (String) args[4], true);
                    args = null;
                    break;
            }
        } catch (Throwable e) {
            Settings.firstRun = false;
            Settings.saveConfig();
        }
        // These two values are what isIdle checks, and they are set even after a failed job.
        state = 0;
        status = -1;
        if (freshCache == 1) { // initial startup load completed
            ViewStack.closeMatching(45056, false);
            ViewStack.closeMatching(45057, false);
            ViewStack.closeMatching(12358, false);
            ViewStack.refreshCurrentItems();
            Settings.saveConfig();
        }
    }

    public static boolean isIdle() {
        // Null or non-idle instance means work is still pending.
        if (instance == null || instance.state != 0 || instance.status != -1) {
            return false;
        }
        return true;
    }

    // Waits on monitor, up to 5 s, for the index to finish its job; true when it has.
    public static boolean waitIdle(Object monitor) {
        // 100 rounds of 50 ms give the 5 s bound; the final isIdle call decides the result, so a
        // job that finishes during the last wait still returns true.
        for (int i = 0; i < 100 && !isIdle(); i++) {
            Settings.waitOn(monitor, 50);
        }
        return isIdle();
    }

    /**
     * Settings.playerName is joined directly before the file name, so it acts as the directory
     * part of the URL; openDirectory lists the same prefix and openEntryFile uses it too.
     */
    private static FileHandle openIndexFile() throws IOException {
        return FileFactory.openStore(
                TextUtils.concat3("file:///",
                Settings.playerName, "dcache4.url"),
                Connector.READ_WRITE);
    }

    private static FileHandle openDirectory() throws IOException {
        return FileFactory.openStore(
                TextUtils.concat2("file:///", Settings.playerName),
                Connector.READ);
    }

    /**
     * accessMode is a Connector mode; the startup scan passes 1, which is Connector.READ.
     */
    private static FileHandle openEntryFile(String entryName, int accessMode) throws IOException {
        return FileFactory.openStore(
                TextUtils.concat3("file:///",
                Settings.playerName, entryName),
                accessMode);
    }

    /**
     * Returns the first UTF string of the file, or null when it cannot be read, which run treats
     * as a version mismatch.
     */
    private static String readVersion(FileHandle file) {
        DataInputStream in = null;
        String version = null;
        try {
            in = file.openDataInputStream();
            return in.readUTF();
        } catch (IOException e) {
            return version;
        } finally {
            Settings.closeQuietly(in);
        }
    }

    /**
     * Rewrites the record file only when the record is modified or the file is new, but refreshes
     * the recent list in both cases; any exception returns false.
     */
    private synchronized boolean writeRecord(Flags record, String name) {
        FileHandle fc = null;
        DataOutputStream out = null;
        try {
            fc = openEntryFile(name, Connector.READ_WRITE);
            boolean exists = fc.exists();

            if (record.isModified() || !exists) {
                record.normalize(); // adjust

                String tmp = record.columnsCount;
                // Empty columns, host and path values are written as the text "null".
                if (TextUtils.isEmpty(tmp)) {
                    tmp = "null";
                }
                byte[] atmp = Settings.toUtfBytes(tmp);

                String s1 = record.host;
                if (TextUtils.isEmpty(s1)) {
                    s1 = "null";
                }
                String s2 = record.path;
                if (TextUtils.isEmpty(s2)) {
                    s2 = "null";
                }

                // An existing file is truncated to zero first, so a shorter record leaves no old
                // bytes behind.
                if (exists) {
                    fc.truncate(0);
                } else {
                    fc.create();
                }
                out = fc.openDataOutputStream();
                out.writeShort(atmp.length);
                out.write(atmp);
                out.writeUTF(s1);
                out.writeUTF(s2);

                // The payload length takes three bytes: writeByte keeps bits 16 to 23 and
                // writeShort the low 16, so 70000 (0x11170) is written as 0x01 then 0x1170, and
                // lengths must fit in 24 bits.
                out.writeByte(record.payload.length >> 16);
                out.writeShort(record.payload.length);

                // writeFully
                if (Settings.memoryTier == 6) {
                    // On memory tier 6 the payload is written in slices of at most 16384 bytes, so
                    // 40000 bytes go out as 16384, 16384 and 7232.
                    for (int off = 0; off < record.payload.length;) {
                        int len = record.payload.length - off;
                        if (len > 16384) {
                            len = 16384;
                        }
                        out.write(record.payload, off, len);
                        off += len;
                    }
                } else {
                    out.write(record.payload);
                }
                out.flush();
            }

            // updating recently visited list
            Object[] tmp = new Object[8];
            // The recent row is rebuilt from the record's display fields even when the file was
            // not rewritten.
            tmp[0] = name;
            tmp[1] = record.label;
            tmp[2] = record.detail;
            tmp[3] = new Integer(record.level);
            tmp[4] = record.flagStates;
            tmp[5] = new Boolean(record.hasRewards);
            tmp[6] = new Boolean(record.hasRank);
            tmp[7] = record.extra;
            // Any previous row for the same file is removed, so the new row lands at the newest
            // end.
            for (int i = 0; i < recent.size(); i++) {
                Object[] entry = (Object[]) recent.elementAt(i);
                if (entry != null) {
                    if (entry[0].equals(name)) { // already there
                        recent.removeElementAt(i);
                        break;
                    }
                }
            }
            // drop the oldest entries to stay within the limit
            while (recent.size() >= Settings.cacheSize) {
                // With cacheSize 20 and 20 rows held, the oldest is dropped to leave 19 before the
                // append brings the count back to 20.
                recent.removeElement(recent.firstElement());
            }
            recent.addElement(tmp);
        } catch (Exception e) {
            return false;
        } finally {
            Settings.closeQuietly(out);
            Settings.closeQuietly(fc);
        }
        return true;
    }

    // returns {DataInputStream, recent row, name}
    private synchronized Object[] readEntry(Object[] row, boolean releaseOld) throws IOException {
        if (row == null) {
            return null;
        }
        currentConnection = null;

        DataInputStream is = null;
        String name = (String) row[0];
        if (releaseOld) {
            currentConnection = openEntryFile(name, Connector.READ);
            is = currentConnection.openDataInputStream();

            short size = is.readShort();

            // use read and not skip
            if (Settings.compatLevel == 2 || Settings.memoryTier == 2) {
                for (int i = size; --i >= 0; is.read()) {
                    ;
                }
            } else {
                is.skip(size);
            }

            is.readUTF(); // skip the saved host
            is.readUTF(); // skip the saved path
        }
        Object[] tmp = null;
        int idx = -1;
        int sz = recent.size();
        for (int i = 0; i < sz; i++) {
            tmp = (Object[]) recent.elementAt(i);
            if (tmp[0].equals(name)) {
                idx = i;
                break;
            }
        }
        if (idx == -1) {
            // Without this reset tmp would still hold the last row scanned, so a miss must clear
            // it.
            tmp = null; // otherwise old one
        }
        return new Object[]{is, tmp, name};
    }

    /**
     * Returns the total size of the cache directory in KB by shifting bytes right by 10, so
     * 3500000 bytes gives 3417; -1 means the size could not be read.
     */
    private static long getCacheSizeKb() {
        FileHandle dir = null;
        long freeSpace;
        try {
            dir = openDirectory();
            freeSpace = dir.directorySize(true) >> 10;
        } catch (Exception e) {
            freeSpace = -1;
        }
        Settings.closeQuietly(dir);
        return freeSpace;
    }

    /**
     * Picks the row with the smallest last-use time strictly before now and removes it by its host
     * and path; it returns false when no row qualifies or nothing was removed, and that ends the
     * eviction loop in storeRecord.
     */
    private synchronized boolean evictOldest() {
        int n = entries.size();
        long oldest = System.currentTimeMillis();
        Object[] tmpE = null;
        for (int i = 0; i < n; i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (entry != null) {
                long lastModified = ((Long) entry[3]).longValue();
                if (oldest > lastModified) {
                    oldest = lastModified;
                    tmpE = entry;
                }
            }
        }
        if (tmpE != null) {
            // removeEntry finds its target again through findMatch, so with a non-empty host it
            // removes the first row with that host, which need not be this row.
            if (removeEntry((String) tmpE[1], (String) tmpE[2], true)) {
                return true;
            }
        }
        return false;
    }

    // delete if the host/path match this
    public final boolean removeEntry(String host, String path, boolean fileIO) {
        boolean saveWork = false;
        Object[] row = findMatch(host, path, Settings.bufferEnabled);
        if (row != null) {
            // The file is deleted and the index saved only when the row was still in entries.
            if (entries.removeElement(row)) {
                deleteFile((String) row[0]);
                saveWork = saveIndex();
            }
            for (int i = 0; i < recent.size(); i++) {
                Object[] entry = (Object[]) recent.elementAt(i);
                String name = (String) entry[0];
                if (name.equals(row[0])) {
                    recent.setElementAt(null, i);
                    saveWork = true;
                }
            }
            Settings.removeNulls(recent);
        }
        return saveWork;
    }

    /**
     * Deletes the store at playerName plus the file name through DataStore; an IOException is
     * reported as false, and the bulk delete then keeps the row selected.
     */
    private synchronized boolean deleteFile(String name) {
        try {
            return DataStore.deleteStore(
                    TextUtils.concat2(Settings.playerName, name), false, true, true, null, null);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Rewrites the whole index: the version string and the row count, then for each row its name,
     * host and path, its last-use time as a long and its columns text, with null strings stored as
     * empty. A null row ends the write with false, which is why the bulk delete removes nulls
     * before calling this.
     */
    private synchronized boolean saveIndex() {
        FileHandle file = null;
        DataOutputStream out = null;
        try {
            file = openIndexFile();
            out = file.openDataOutputStream();
            out.writeUTF("db420.1");

            int n = entries.size();
            out.writeInt(n);

            for (int i = 0; i < n; i++) {
                Object[] row = (Object[]) entries.elementAt(i);
                out.writeUTF(TextUtils.nullToEmpty((String) row[0])); // name
                out.writeUTF(TextUtils.nullToEmpty((String) row[1])); // host
                out.writeUTF(TextUtils.nullToEmpty((String) row[2])); // path
                out.writeLong(((Long) row[3]).longValue()); // last use time
                out.writeUTF(TextUtils.nullToEmpty((String) row[4])); // header
            }
        } catch (Throwable e) {
            return false;
        } finally {
            Settings.closeQuietly(out);
            Settings.closeQuietly(file);
        }
        return true;
    }

    /**
     * Appends rows from the index file to entries in the order saveIndex writes them; the version
     * string is skipped because run has already checked it.
     */
    private synchronized void loadIndex() {
        FileHandle file = null;
        DataInputStream in = null;
        try {
            file = openIndexFile();
            in = file.openDataInputStream();
            if (in == null) {
                return;
            }
            in.readUTF(); // version
            int recordCount = in.readInt();
            for (int i = 0; i < recordCount; i++) {
                Object[] tmp = new Object[5];
                tmp[0] = (in.readUTF()); // name
                tmp[1] = (in.readUTF()); // host
                tmp[2] = (in.readUTF()); // path
                tmp[3] = new Long(in.readLong()); // last use time
                tmp[4] = (in.readUTF()); // header
                entries.addElement(tmp);
            }
        } catch (Throwable e) {
            // keep the records read so far
        } finally {
            Settings.closeQuietly(in);
            Settings.closeQuietly(file);
        }
    }

    public final void scheduleSave(Flags content) {
        // status -1 alone does not make isIdle true, since state 8 stays set until run finishes.
        pendingRecord = content;
        state = 8;
        status = -1;
        Settings.startThread(this);
    }

    /**
     * Writes the record under the file of its host and path match, or under a new name added to
     * the index, then evicts the oldest rows while the cache is over its limit; returns whether
     * the write or the index save succeeded.
     */
    private boolean storeRecord(Flags record) {
        boolean saveWork = false;
        try {
            String host = record.host;
            String path = record.path;
            String columns = record.columnsCount;

            // look up an existing entry by host/path
            String name = null;
            // The lookup also stamps the matched row with the current time, but for an existing
            // row the index is not saved here, so the new time reaches the file only with a later
            // save.
            Object[] obj = findMatch(host, path, Settings.bufferEnabled);
            if (obj != null) {
                name = (String) obj[0]; // already exists
            }
            if (name == null) {
                // not in the index yet: pick a free file name

                StringBuffer tmpA1 = new StringBuffer();
                int k = 0;
                StringBuffer tmpSB = new StringBuffer();
                do {
                    tmpSB.setLength(0);
                    tmpSB.append("000");
                    // Each candidate is the counter in lowercase hex, padded with zeros and cut to
                    // its last four characters: k 0 gives opm0000.omc, and k 26 gives "0001a",
                    // trimmed to opm001a.omc.
                    tmpSB.append(Integer.toHexString(k).toLowerCase());
                    tmpSB = tmpSB.delete(0, tmpSB.length() - 4);

                    tmpA1.setLength(0);
                    tmpA1.append("opm");
                    tmpA1.append(tmpSB);
                    tmpA1.append(".omc");
                } while (findByName(tmpA1.toString()) != null && ++k < 0xffff);

                name = tmpA1.toString();
                if (writeRecord(record, name)) {
                    Object[] row = new Object[5];
                    row[0] = TextUtils.nullToEmpty(name);
                    row[1] = (Url.stripFragment(host));
                    row[2] = (Url.stripFragment(path));
                    row[3] = new Long(System.currentTimeMillis());
                    row[4] = TextUtils.nullToEmpty(columns);

                    entries.addElement(row); // add as last
                    saveWork = saveIndex();
                }
            } else {
                // The existing file is reused and the index row keeps its host, path and columns,
                // so a changed columns value reaches only the record file.
                saveWork = writeRecord(record, name);
            }

            // keep evicting the oldest entry while over the limit
            do {
                // With cacheLimitMode 0 the limit is the directory size in KB against cacheLimitKb.
                // With cacheLimitMode 1 it is the entry count against cacheEntryLimit. Any other value never
                // evicts. A size of -1 from a failed read stops the loop.
                if ((Settings.cacheLimitMode == 0 && getCacheSizeKb() > Settings.cacheLimitKb)
                        || (Settings.cacheLimitMode == 1 && (entries != null ? entries.size() : -1) > Settings.cacheEntryLimit)) {
                } else {
                    break;
                }
            } while (evictOldest());
        } catch (Exception e) {
            return false;
        }
        return saveWork;
    }

    // returns {DataInputStream, recent row, name} on success
    public final Object[] findEntry(String host, String path, boolean acceptNonEmptyHost) {
        try {
            // The flag is passed to readEntry as its open-the-file switch, so with false only the
            // recent row and name come back; no match or any exception returns null.
            return readEntry(findMatch(host, path, Settings.bufferEnabled), acceptNonEmptyHost);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Treats element 0 of the row as the host and element 4 as the path; a null element 4 becomes
     * the text "null" through String.valueOf, which findMatch turns into an empty path.
     */
    public final boolean containsEntry(Object[] row, boolean empty) {
        if (row == null) {
            return false;
        }
        String host = (String) row[0];
        String path = row.length > 4 ? String.valueOf(row[4]) : null;
        if (findMatch(host, path, empty) != null) {
            return true;
        }
        return false;
    }

    /**
     * The first row whose non-empty host matches is returned at once, whatever its path. Otherwise the first
     * row with an empty host and an equal path is returned. Both update the last use time, and a
     * fallback row keeps its new time even when a later host match wins.
     */
    private Object[] findMatch(String host, String path, boolean empty) {
        // Both null and the text "null" count as empty, so a missing host can only match through
        // the empty-host fallback.
        if (host == null || "null".equals(host)) {
            host = "";
        }
        if (path == null || "null".equals(path)) {
            path = "";
        }

        host = Url.stripFragment(host);
        path = Url.stripFragment(path);

        // With empty set, the HTTP prefix is stripped from the query here and from each row below,
        // so both sides are compared in the same form.
        if (empty) {
            host = Settings.stripHttpPrefix(host);
            path = Settings.stripHttpPrefix(path);
        }

        Object[] fallback = null;
        int n = entries.size();
        for (int i = 0; i < n; i++) {
            Object[] row = (Object[]) entries.elementAt(i);
            String hostName = TextUtils.nullToEmpty((String) row[1]);
            String s = TextUtils.nullToEmpty((String) row[2]);
            if (empty) {
                hostName = Settings.stripHttpPrefix(hostName);
                s = Settings.stripHttpPrefix(s);
            }
            // The length check means an empty query host never matches by host and always goes on
            // to the path comparison.
            if (hostName.length() != 0 && hostName.equals(host)) {
                row[3] = new Long(System.currentTimeMillis()); // update
                entries.setElementAt(row, i);
                return row;
            }
            // fallback: empty host with an equal path
            if (fallback == null
                    && hostName.length() == 0
                    && s.equals(path)) {
                row[3] = new Long(System.currentTimeMillis()); // update
                entries.setElementAt(row, i);
                fallback = row;
            }
        }
        return fallback;
    }

    /**
     * Linear search on the file name in element 0; returns null when the list is missing or empty.
     */
    private Object[] findByName(String name) {
        if (entries == null) {
            return null;
        }
        if (entries.isEmpty()) {
            return null;
        }
        int limit = entries.size();
        for (int i = 0; i < limit; i++) {
            Object[] row = (Object[]) entries.elementAt(i);
            String columns = (String) row[0];
            if (columns != null && columns.equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Returns the position within selected, not the entry index, or -1 when absent; the search
     * runs from the end.
     */
    public final int indexOfSelected(int entryIndex) {
        int i = selected.size();
        while (--i >= 0) {
            Integer value = (Integer) selected.elementAt(i);
            if (value.intValue() == entryIndex) {
                return i;
            }
        }
        return -1;
    }

    public final void toggleSelected(int row) {
        int position;
        if ((position = indexOfSelected(row)) != -1) {
            selected.removeElementAt(position);
        } else {
            selected.addElement(new Integer(row));
        }
        hasSelection = !selected.isEmpty();
    }

    /**
     * Toggles every row, so rows already selected become unselected: with three rows and row 1
     * selected, rows 0 and 2 end up selected.
     */
    public final void selectAll() {
        int limit = entries.size();
        for (int row = 0; row < limit; row++) {
            toggleSelected(row);
        }
    }

    /**
     * Removes from the oldest end until at most startIndex rows remain, so ten rows and startIndex
     * 4 leave the four newest, and zero or less empties the list.
     */
    public final void trimRecent(int startIndex) {
        if (recent != null) {
            while (startIndex < recent.size()) {
                recent.removeElementAt(0); // remove all old ones
            }
        }
    }
}
