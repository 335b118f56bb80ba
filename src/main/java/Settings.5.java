import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Settings {
    public static final String[] iconFiles = {"f.png", "g"};
    public static String[] backupNames;
    private static int[] scratchValues;
    public static final String[] bookmarkTitles = new String[3];
    private static String[] bookmarkUrls = new String[3];
    public static final String[] keyNames;
    public static final String[] commandNames;
    public static boolean autoStart;
    public static int counter;
    public static boolean sizeDetected;
    public static int bufferSize;
    public static boolean allowRetries;
    public static int byteLimit;
    public static int cacheLimit;
    public static boolean hideImages;
    public static boolean compressEnabled;
    public static boolean needsSave;
    public static boolean cacheFlushed;
    public static boolean compactMode;
    public static long downloadedBytes;
    public static boolean fastPath;
    public static long sentByteLimit;
    public static boolean timeLimitEnabled;
    public static long sizeLimitBytes;
    public static boolean secureOnly;
    public static long lastPlayTime2;
    public static long lastTickTime;
    public static long sentBytes;
    public static long receivedByteCount;
    public static long lastSaveTime;
    public static boolean dirty2;
    public static String currentUrl;
    public static String deviceCodepage;
    public static boolean bufferEnabled;
    public static Vector emptyRecordList;
    public static Vector blockedList;
    public static String deviceId;
    public static boolean listChanged;
    public static boolean entriesChanged;
    public static boolean bookmarksLoaded;

    //  UI Selection State
    public static final Vector selectedIds;
    public static boolean hasSelection;

    public static int[] colorIndices;
    public static int[] formFieldValues;
    public static boolean inChangePassword;
    public static boolean fullscreenSupported;
    private static boolean historyLoaded;

    //  Data Store References
    public static FileTree bookmarkPage;
    public static BookmarkExporter dataStore;
    public static FileTree activeScreen;
    public static Vector bookmarks;
    public static Vector bookmarkEntries;
    private static boolean ecFlag;
    public static Connection connection2;

    // Lead byte of a truncated two-byte sequence seen by decodeUtf8Into
    public static byte checksumByte;

    /**
     * Returns true if drawing the whole string gives other pixels than
     * drawing only its first character.
     */
    public static boolean needsFallbackFont(char[] str) {
        // An empty array throws here; callers must pass at least one char.
        char first = str[0];
        String full = new String(str);
        Font font = Font.getDefaultFont();
        // The image is only as wide as the first char, so later chars are clipped. A difference
        // therefore means the full string changes pixels inside the first char's cell.
        Image image = Image.createImage(Settings.clampSize(font.charWidth(first), 1), font.getHeight());
        Graphics g = image.getGraphics();

        //  Render the single character
        int[] data1 = new int[image.getWidth() * image.getHeight()];
        int[] data2 = new int[image.getWidth() * image.getHeight()];
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0x000000);
        // 0x14 is Graphics.TOP | Graphics.LEFT, so both drawings share the same origin.
        g.drawChar(first, 0, 0, 0x14);
        image.getRGB(data1, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        //  Render the full string
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0x000000);
        g.drawString(full, 0, 0, 0x14);
        image.getRGB(data2, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

        //  Compare bitmaps
        for (int i = 0; i < data2.length; i++) {
            if (data2[i] != data1[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every Throwable is swallowed, including interruption. The wait can also end early on a
     * notify, so callers must recheck their condition. A timeout of 0 waits until notified.
     */
    public static void waitOn(Object monitor, int timeoutMs) {
        try {
            synchronized (monitor) {
                monitor.wait(timeoutMs);
            }
        } catch (Throwable t) {
            // Ignore
        }
    }

    /**
     * Wakes every thread blocked in waitOn on the same monitor.
     */
    public static void notifyWaiters(Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Safe close helper for RecordStore, streams, and connections.
     * Calls the appropriate close method if not null, ignores exceptions.
     */
    public static void closeQuietly(Object obj) {
        if (obj == null) {
            return;
        }
        try {
            // Objects of any other type are ignored and not closed.
            if (obj instanceof RecordStore) {
                ((RecordStore) obj).closeRecordStore();
            } else if (obj instanceof OutputStream) {
                ((OutputStream) obj).close();
            } else if (obj instanceof InputStream) {
                ((InputStream) obj).close();
            } else if (obj instanceof Connection) {
                ((Connection) obj).close();
            }
        } catch (Throwable t) {
            // Ignore close errors
        }
    }

    // =========================================================================
    //  UTF-8 Codec
    // =========================================================================
    /**
     * Decode UTF-8 bytes to a Java String.
     *
     * @param data source byte array
     * @param start ignored; decoding starts at index 0
     * @param len number of bytes to decode
     * @param countOnly passed on to decodeUtf8Into as its trackPos flag
     */
    public static String decodeUtf8(byte[] data, int start, int len, boolean countOnly) {
        // Each input byte yields at most one char, so len chars is always enough room.
        char[] chars = new char[len];
        int resultLen = decodeUtf8Into(data, 0, len, chars, countOnly);
        return new String(chars, 0, resultLen);
    }

    /**
     * Core UTF-8 decode engine.
     *
     * @param src source bytes
     * @param srcStart offset in source
     * @param srcLen number of source bytes to decode
     * @param dst destination char array
     * @param trackPos if true, stores the lead byte of a truncated two-byte
     *        sequence in checksumByte
     * @return number of chars written to dst
     */
    public static int decodeUtf8Into(byte[] src, int srcStart, int srcLen,
            char[] dst, boolean trackPos) {
        int off = srcStart;
        int srcEnd = srcStart + srcLen;
        int di = 0;
        // Decoding also stops once dst is full, so a short dst truncates the output silently.
        int maxDst = dst.length;
        //  Main decode loop
        while (off < srcEnd && di < maxDst) {
            // Masking with 0xFF makes the byte unsigned, so c >> 4 is 0..15 and picks the sequence
            // length.
            int c = src[off] & 0xFF;
            switch (c >> 4) {
                //  0xxxxxxx — 1-byte sequence
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    off++;
                    dst[di++] = (char) c;
                    continue;

                //  110xxxxx — 2-byte sequence
                case 12:
                case 13: {
                    // The offset moves past the whole sequence before the bounds check, so off >
                    // srcEnd means the sequence runs past the input. For example, with srcEnd 5
                    // and a lead byte at 4, off becomes 6.
                    off += 2;
                    if (off > srcEnd) {
                        if (trackPos) {
                            // src[off - 2] is the lead byte, at the offset this sequence started
                            // from.
                            checksumByte = src[off - 2];
                        }
                        return di;
                    }
                    int b1 = src[off - 1];
                    // A bad continuation byte ends decoding. Chars decoded so far are returned,
                    // and no replacement char is written.
                    if ((b1 & 0xC0) != 0x80) {
                        return di;
                    }
                    // Two-byte example: 0xC3 0xA9 gives ((0x03) << 6) | 0x29 = 0xE9.
                    dst[di++] = (char) (((c & 0x1F) << 6) | (b1 & 0x3F));
                    continue;
                }

                //  1110xxxx — 3-byte sequence
                case 14: {
                    off += 3;
                    if (off > srcEnd) {
                        // A truncated three-byte sequence stops decoding without setting
                        // checksumByte; only the two-byte case records it.
                        return di;
                    }
                    int b2 = src[off - 2];
                    int b3 = src[off - 1];
                    if ((b2 & 0xC0) != 0x80 || (b3 & 0xC0) != 0x80) {
                        return di;
                    }
                    // Three-byte example: 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                    dst[di++] = (char) (((c & 0x0F) << 12)
                            | ((b2 & 0x3F) << 6)
                            | (b3 & 0x3F));
                    continue;
                }

                // Continuation bytes (0x80-0xBF) and lead bytes 0xF0-0xFF land here, and decoding
                // stops at them.
                default:
                    //  Continuation or 4-byte lead byte: stop
                    return di;
            }
        }
        return di;
    }

    /**
     * Encode chars to UTF-8 bytes, starting at index 0 of both arrays.
     *
     * @return total bytes needed; nothing is written if countOnly is true
     */
    public static int encodeUtf8(char[] src, int srcStart, int srcLen,
            byte[] dst, int dstStart, boolean countOnly) {
        // Call once with countOnly true to size dst, then again to write. For example, 'A' then
        // 0xE9 counts 1 + 2 = 3 bytes.
        int count = 0;
        // A surrogate char is above 0x07FF, so each half of a pair is written as its own
        // three-byte sequence.
        for (int i = 0; i < srcLen; i++) {
            char ch = src[i];
            if (ch <= 0x7F) {
                //  1 byte: 0xxxxxxx
                if (!countOnly) {
                    dst[count] = (byte) ch;
                }
                count++;
            } else if (ch > 0x07FF) {
                //  3 bytes: 1110xxxx, 10xxxxxx, 10xxxxxx
                if (!countOnly) {
                    dst[count] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                    dst[count + 1] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                    dst[count + 2] = (byte) (0x80 | (ch & 0x3F));
                }
                count += 3;
            } else {
                //  2 bytes: 110xxxxx, 10xxxxxx
                if (!countOnly) {
                    dst[count] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                    dst[count + 1] = (byte) (0x80 | (ch & 0x3F));
                }
                count += 2;
            }
        }
        return count;
    }

    public static void writeShort2(int val, byte[] buf, int off) {
        // Big-endian, high byte first; bits above 16 are dropped.
        buf[off] = (byte) (val >> 8);
        buf[off + 1] = (byte) val;
    }

    public static void writeInt(int val, byte[] buf, int off) {
        // Big-endian, high byte first.
        buf[off] = (byte) (val >> 24);
        buf[off + 1] = (byte) (val >> 16);
        buf[off + 2] = (byte) (val >> 8);
        buf[off + 3] = (byte) val;
    }

    public static void writeMedium(int val, byte[] buf, int off) {
        // Writes the low 24 bits, big-endian; the top byte of val is dropped.
        buf[off] = (byte) (val >> 16);
        buf[off + 1] = (byte) (val >> 8);
        buf[off + 2] = (byte) val;
    }

    /**
     * Skips 4 * (n & 63) bytes of an offset table, reads an offset and the
     * value after it, then skips that offset.
     *
     * @param n the table index
     * @param dis the input stream
     * @return the value after the offset, plus 4, minus the offset
     */
    private static int skipRecord(int n, DataInputStream dis) throws IOException {
        // n & 63 limits the index to 0..63, so at most 252 bytes are skipped before the offset.
        skipFully(dis, 4 * (n & 63));
        int totalBytes = dis.readInt();
        // The value is read after the offset, before the skip. For example, offset 10 and value 30
        // return 30 + 4 - 10 = 24.
        int bytesSkipped = dis.readInt() + 4 - totalBytes;
        skipFully(dis, totalBytes);
        return bytesSkipped;
    }

    // =========================================================================
    //  System Utils
    // =========================================================================

    /**
     * Seeds from the current time.
     */
    public static void updateClock() {
        // The cast keeps only the low 32 bits of the millisecond clock.
        int now = (int) (System.currentTimeMillis());
        Crypto.crypto.seed(now);
    }

    /**
     * Find a URL in the bookmark list
     *
     * @return index, or -1 if not found
     */
    protected static int findBookmarkIndex(String target, String myDomain) {
        if (bookmarkEntries == null || TextUtils.isEmpty(target)) {
            return -1;
        }

        int count = bookmarkEntries.size();
        Object[] entry;
        StringBuffer sb = new StringBuffer(0);
        int partialMatchIdx = -1; // first entry matched by its fragment only

        for (int i = 0; i < count; i++) {
            if (bookmarkEntries.elementAt(i) == null) {
                continue;
            }
            entry = (Object[]) bookmarkEntries.elementAt(i);
            String entryUrl = TextUtils.nullToEmpty((String) entry[0]);
            // With a domain and compactMode, only scheme and host of the stored URL are compared.
            if (myDomain != null && compactMode) {
                entryUrl = Url.getSchemeAndHost(entryUrl);
            }
            String category = (String) entry[3];
            String fragment = (String) entry[4];

            // Without a domain and with bufferEnabled, both the URL and the fragment lose their
            // fragment and prefix before comparing.
            if (myDomain == null && bufferEnabled) {
                String entryUrlFrag = Url.stripFragment(entryUrl);
                String fragFrag = Url.stripFragment(fragment);
                entryUrl = stripHttpPrefix(entryUrlFrag);
                fragment = stripHttpPrefix(fragFrag);
            }
            // A slash is added only when neither side supplies one at the join.
            if (category != null) {
                if (!TextUtils.endsWithSlash(entryUrl)
                        && !TextUtils.startsWithSlash(category)) {
                    entryUrl = TextUtils.appendSlash(entryUrl);
                }
                sb.setLength(0);
                entryUrl = sb.append(entryUrl).append(category).toString();
            }

            // When myDomain is set, entry[11] must hold a Long or the cast throws.
            if (myDomain != null
                    && myDomain.equals(TextUtils.formatShortDate(((Long) entry[11]).longValue()))
                    && (target.equals(entryUrl) || target.equals(fragment))) {
                return i;
            }
            // An exact URL match returns at once, even if an earlier entry matched only by
            // fragment.
            if (myDomain == null && target.equals(entryUrl)) {
                return i;
            }
            // Only the first fragment-only match is kept; it is the result when no URL matches
            // exactly.
            if (myDomain == null && partialMatchIdx == -1 && target.equals(fragment)) {
                partialMatchIdx = i;
            }
        }

        return partialMatchIdx;
    }

    // =========================================================================
    //  Geometry
    // =========================================================================

    /**
     * Check if point (x, y) is inside rectangle {x, y, w, h}
     */
    public static boolean inRect(int x, int y, int[] hitbox) {
        // Edges are inclusive. For example, x 0 and width 10 accept x from 0 to 10. A null hitbox
        // never matches.
        if (hitbox != null && x >= hitbox[0] && x <= hitbox[0] + hitbox[2]
                && y >= hitbox[1] && y <= hitbox[1] + hitbox[3]) {
            return true;
        }
        return false;
    }

    public static int indexOfSelected(int entryIndex) {
        int count = Settings.selectedIds.size();
        // Returns the position within selectedIds, not the entry index.
        while (--count >= 0) {
            if (((Integer) Settings.selectedIds.elementAt(count)).intValue() == entryIndex) {
                return count;
            }
        }
        return -1;
    }

    protected static void toggleSelection(int entryIndex) {
        int idx = indexOfSelected(entryIndex);
        if (idx != -1) {
            //  Already selected: remove
            Settings.selectedIds.removeElementAt(idx);
        } else {
            //  Not selected: add
            Settings.selectedIds.addElement(new Integer(entryIndex));
        }
        // Keeps hasSelection in step with the vector after every toggle.
        Settings.hasSelection = !Settings.selectedIds.isEmpty();
    }

    /**
     * Toggles the selection of every entry.
     */
    protected static void selectAll() {
        // Each entry is toggled, not set. If entry 1 of 3 was selected, entries 0 and 2 end up
        // selected.
        for (int i = 0; i < bookmarkEntries.size(); i++) {
            toggleSelection(i);
        }
    }

    protected static void clearSelection() {
        Settings.selectedIds.removeAllElements();
        Settings.hasSelection = false;
    }

    // =========================================================================
    //  Storage
    // =========================================================================

    /**
     * Find a storage screen based on its source URL.
     *
     * @param algorithmName URL name
     * @return the matching FileTree, or null
     */
    public static FileTree findPage(String algorithmName) {
        return findOrCreatePage(schemeIndex(algorithmName));
    }

    public static FileTree findOrCreatePage(int count) {
        int typ = -1;
        Session session = AppCanvas.session.root;
        // Climbs past sessions with flag 2 or 8, so the page type comes from the first ancestor
        // without either flag.
        while (session.hasFlag(2) || session.hasFlag(8)) {
            session = session.parent;
        }
        if (session.page != null) {
            if (session.page.isHistory) {
                typ = 2;
            } else if (session.page.isBookmarks) {
                typ = 3;
            } else {
                typ = -1;
            }
        }
        // Either the page type or the numeric code selects the list; the page type is checked in
        // the same condition.
        if (typ == 2 || count == 45073) {
            ensureHistoryList(false);
            return bookmarkPage;
        }
        if (typ == 3 || count == 12338) {
            ensureBookmarks();
            return activeScreen;
        }
        return null;
    }

    private static void ensureHistoryList(boolean forceReload) {
        if (bookmarkPage == null) {
            bookmarkPage = new FileTree(45073, 7, false);
        }
        // Reloads only when there is no list, or when it is empty and forceReload is set.
        if ((bookmarkPage.entries == null)
                || (bookmarkPage.entries.isEmpty() && forceReload)) {
            // Store "b4" is tried first, and "b1" only when that gives null.
            bookmarkPage.entries = loadRecordVector(true, "b4", 0);
            if (bookmarkPage.entries == null) {
                bookmarkPage.entries = loadRecordVector(true, "b1", 0);
            }
            if (bookmarkPage.entries == null
                    || bookmarkPage.entries.isEmpty()) {
                // An empty or missing result always becomes a fresh Vector, and historyLoaded is
                // cleared.
                bookmarkPage.entries = new Vector();
                historyLoaded = false;
            }
        }
    }

    /**
     * Ensures the data store is initialized (reload if null)
     */
    public static void ensureDataStore() {
        if (dataStore == null) {
            System.gc();
            dataStore = new BookmarkExporter(getCurrentBuffer());
        }
    }

    /**
     * Adds new records until the list holds targetCount entries.
     */
    public static void fillFormRecords(int targetCount) {
        Object[] temp;
        // Only adds records; a list already at or above targetCount is left unchanged.
        while (bookmarks.size() < targetCount) {
            temp = buildRecord(true);
            temp[5] = new Integer(83);
            temp[6] = new Integer(0);
            bookmarks.addElement(temp);
        }
    }

    public static void ensureBookmarks() {
        // Loaded once; later calls keep the existing screen and do not reread "t4".
        if (activeScreen == null) {
            activeScreen = new FileTree(12338, 211, true);
            activeScreen.entries = loadRecordVector(true, "t4", 0);
            if (activeScreen.entries == null) {
                activeScreen.entries = new Vector(0);
            }
        }
    }

    public static void restoreState(Session s, boolean rebuild,
            boolean hasNoFurtherHistory, boolean hasNoPageRequest) {
        // Backup color palette
        int[] newbg = new int[UiPainter.palette.length];
        // The palette is saved because the layout steps below can change it.
        System.arraycopy(UiPainter.palette, 0, newbg, 0, UiPainter.palette.length);

        // Prepare the page layout
        AppCanvas.pages[0] = null;
        Settings.prepareLayout(rebuild, hasNoPageRequest);
        AppCanvas.session.relayout(true, true);

        // Copy the resulting palette into scratchPixels
        System.arraycopy(UiPainter.palette, 0, UiPainter.scratchPixels, 0, UiPainter.palette.length);

        // Restore original color palette
        System.arraycopy(newbg, 0, UiPainter.palette, 0, newbg.length);

        // Nullify ScrollBar
        UiPainter.scrollArrowH = null;
        UiPainter.scrollArrowV = null;

        if (hasNoFurtherHistory) {
            s.relayout(false, false);
        }
    }

    // =========================================================================
    //  URL Utils
    // =========================================================================
    /**
     * For internal browser schemes, strips the scheme and, if present, the
     * part up to the next ':'. Otherwise, if shouldStrip is set, drops
     * everything before the first "http://".
     */
    public static String stripScheme(String algorithmName, boolean shouldStrip) {
        String cutResult = algorithmName;
        try {
            if (isBrowserScheme(cutResult)) {
                int colonIdx = cutResult.indexOf(':');
                cutResult = afterColon(cutResult);
                int nextColon = cutResult.indexOf(':');
                // Example: "bookmark:abc:def" cuts at the second colon and gives "def".
                if (nextColon != -1) {
                    colonIdx = nextColon;
                }
                cutResult = cutResult.substring(colonIdx + 1);
            } else if (shouldStrip && cutResult != null && !TextUtils.startsWith(cutResult,
                    "http://")) {
                int firstHttp = cutResult.indexOf("http://");
                if (firstHttp != -1) {
                    cutResult = cutResult.substring(firstHttp);
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return cutResult;
    }

    public static boolean isBrowserScheme(String url) {
        return TextUtils.startsWith(url, "bookmark:")
                || TextUtils.startsWith(url, "template:")
                || TextUtils.startsWith(url, "speeddial:")
                || TextUtils.startsWith(url, "search:")
                || TextUtils.startsWith(url, "open:")
                || TextUtils.startsWith(url, "setfac:///")
                || TextUtils.startsWith(url, "history:");
    }

    /**
     * Checks if url is a config/settings URL.
     */
    public static boolean isSettingScheme(String url) {
        return TextUtils.startsWith(url, "setdti:///")
                || TextUtils.startsWith(url, "setfld:")
                || TextUtils.startsWith(url, "seltab:///")
                || TextUtils.startsWith(url, "settab:///")
                || TextUtils.startsWith(url, "setfac:///")
                || TextUtils.startsWith(url, "setcol:///")
                || TextUtils.startsWith(url, "setsrv:///")
                || TextUtils.startsWith(url, "ghb://")
                || TextUtils.startsWith(url, "scw://")
                || TextUtils.startsWith(url, "fcb://")
                || TextUtils.startsWith(url, "setsli:///")
                || TextUtils.startsWith(url, "sete2f:///");
    }

    public static boolean isInternalUrl(String algorithmName) {
        if (isBrowserScheme(algorithmName) || isSettingScheme(algorithmName)) {
            return true;
        }
        if (TextUtils.startsWith(algorithmName, "menu:")
                || TextUtils.startsWith(algorithmName, "dialog:")
                || TextUtils.startsWith(algorithmName, "overlay:")) {
            return true;
        }
        if (TextUtils.startsWith(algorithmName, "skip:")
                || TextUtils.startsWith(algorithmName, "get:")
                || TextUtils.startsWith(algorithmName, "cwd:")
                || TextUtils.startsWith(algorithmName, "put:")
                || TextUtils.startsWith(algorithmName, "mkdir:")
                || TextUtils.startsWith(algorithmName, "sets:")
                || TextUtils.startsWith(algorithmName, "set:")
                || TextUtils.startsWith(algorithmName, "seta:")
                || TextUtils.startsWith(algorithmName, "seth:")) {
            return true;
        }
        // Schemes not listed above count as internal when schemeIndex knows them.
        return schemeIndex(algorithmName) != -1;
    }

    /**
     * Strip a "ext:" prefix from a URL.
     */
    public static String stripExtPrefix(String entryUrl) {
        String cutResult = entryUrl;
        if (TextUtils.startsWith(entryUrl, "ext:")) {
            cutResult = cutResult.substring(cutResult.indexOf(':') + 1);
        }
        return cutResult;
    }

    public static void resetServer() {
        // ecFlag is cleared first, so a set flag triggers only one server reset.
        if (Settings.ecFlag && bookmarkUrls[1] != null) {
            Settings.ecFlag = false;
            Session session;
            session = AppCanvas.session.openTarget(textOf(53344), (String) null, 8, null, (String) null, false);
            session.forceReload = true;
            session.openWithArgs("server:reset", (String) null, (String) null);
        } else {
            Crypto.resetCrypto();
        }
    }

    /**
     * Extract port number from URL
     */
    public static int getPortNumber(String port) {
        try {
            String hostPart = afterColon(port);
            int v = hostPart.indexOf(':');
            if (v != -1) {
                // Example: "proxy:3128:x" keeps "3128".
                hostPart = hostPart.substring(0, v);
            }
            v = TextUtils.parseIntOrMinusOne(hostPart);
            if (v == -1) {
                v = TextUtils.parseTrailingInt(port);
            }

            return v;
        } catch (Exception e) {
            return TextUtils.parseTrailingInt(port);
        }
    }

    /**
     * Substring after the (first) colon (URL scheme remover)
     */
    public static String afterColon(String key) {
        // With no colon, indexOf gives -1, so the whole string is returned.
        return key.substring(key.indexOf(':') + 1);
    }

    public static boolean isSlashEntry(Object[] entry) {
        // Needs type 11 and at least 10 elements before element 9 is read.
        if (entry == null || !hasType(entry, 11) || entry.length <= 9
                || entry[9] == null) {
            return false;
        }
        return "/".equals(entry[9]);
    }

    public static boolean hasType(Object[] idnHost, int declaredScheme) {
        return getEntryType(idnHost) == declaredScheme;
    }

    /**
     * Get the entry's type (element 3)
     *
     * @return the type, or 0 if it cannot be read
     */
    public static byte getEntryType(Object[] sorted) {
        byte type = 0;
        try {
            // The value is cut to a byte, so types above 127 wrap. A missing, short or non-Integer
            // entry gives 0.
            type = (byte) ((Integer) sorted[3]).intValue();
        } catch (Throwable th) {
            // ignore
        }
        return type;
    }

    protected static boolean isBookmarkLike(String algorithmName) {
        return ((TextUtils.startsWith(algorithmName, "bookmark:")
                || TextUtils.startsWith(algorithmName, "template:"))
                && Settings.typeCode(algorithmName) == 902)
                || Settings.typeCode(algorithmName) == 902;
    }

    public static boolean isFolderEntry(Object[] entry) {
        return hasType(entry, 10) || hasType(entry, 12);
    }

    // =========================================================================
    //  Entry list sync
    // =========================================================================
    public static void syncEntries(Vector sectionList) {
        if (sectionList != null && !sectionList.isEmpty()) {
            if (Settings.bookmarkPage != null && !Settings.bookmarkPage.entries.isEmpty()) {
                // Runs from the end, so indices below count stay put if clearEntry shrinks the
                // list.
                for (int count = Settings.bookmarkPage.entries.size() - 1; count >= 0; count--) {
                    int type = getEntryType((Object[]) Settings.bookmarkPage.getEntry(count));
                    if (type == 11 || type == 10) {
                        Settings.bookmarkPage.clearEntry(null, count);
                    }
                }
                Settings.bookmarkPage.setModified(true);
                Settings.reindexEntries(Settings.bookmarkPage.entries);
            }
            String currentPath = "/";
            for (int i = 0; i < sectionList.size(); i++) {
                Object[] section = (Object[]) sectionList.elementAt(i);
                // Only three-element sections with a String name and byte[] data are used; others
                // are skipped.
                if (section.length != 3
                        || !(section[1] instanceof String)
                        || section[2] == null
                        || !(section[2] instanceof byte[])) {
                    continue;
                }
                Object[] entry = new Object[10];
                entry[1] = (String) section[1];
                // An "o:" section starts a new folder path, and the sections after it are placed
                // under that path until the next one.
                boolean isChatOutbound = ((String) section[0]).startsWith("o:");
                if (isChatOutbound) {
                    currentPath = TextUtils.appendSlash(TextUtils.stripLeadingSlash((String) entry[1]));
                    entry[0] = textOf(903);
                    entry[1] = currentPath;
                    entry[2] = null;
                    entry[3] = new Integer(10);
                    entry[9] = "/";
                    deviceId = currentPath;
                    Settings.bookmarkPage.uniquePath((String) entry[1], "/", true);
                } else {
                    entry[0] = section[0];
                    entry[2] = section[2];
                    entry[3] = new Integer(11);
                    entry[9] = TextUtils.ensureLeadingSlash(currentPath);
                }
                entry[4] = new Integer(2);
                entry[5] = new Integer(84);
                entry[6] = new Integer(0);
                // Each entry gets two fresh random keys.
                entry[7] = newRandomKey();
                entry[8] = newRandomKey();
                Settings.bookmarkPage.addEntry(entry);
                Settings.listChanged = true;
                Settings.entriesChanged = true;
            }
            // The input is emptied so the same sections are not added twice.
            sectionList.removeAllElements();
        }
        // Saving runs even when sectionList is null or empty, so bookmarkPage must already exist
        // here.
        saveList(Settings.bookmarkPage.entries, false);
    }

    public static void openStartPage() {
        Settings.setupPage(3, (String) null);
        ensureDataStore();
    }

    public static void openSettingsPage() {
        Settings.setupPage(4, (String) null);
        ensureDataStore();
    }

    public static boolean addPendingBytes(int vendorId) {
        // Both directions are checked against the same sentByteLimit. A limit of 0 or less, or
        // timeLimitEnabled false, never reports.
        sentBytes += vendorId;
        lastSaveTime += vendorId;
        dirty2 = true;
        if (timeLimitEnabled && sentByteLimit > 0
                && (sentBytes + receivedByteCount) >= sentByteLimit) {
            return true;
        }
        return false;
    }

    public static boolean addSentBytes(int streamId) {
        // Shares the threshold with addPendingBytes: the sum of sentBytes and receivedByteCount is
        // compared with sentByteLimit.
        receivedByteCount += streamId;
        lastSaveTime += streamId;
        dirty2 = true;
        if (timeLimitEnabled && sentByteLimit > 0
                && (sentBytes + receivedByteCount) >= sentByteLimit) {
            return true;
        }
        return false;
    }

    public static boolean addReceivedBytes(int count) {
        // Counted against downloadedBytes together with lastPlayTime2, and only when fastPath is
        // set.
        lastTickTime += count;
        lastSaveTime += count;
        dirty2 = true;
        if (fastPath && downloadedBytes > 0
                && (lastTickTime + lastPlayTime2) >= downloadedBytes) {
            return true;
        }
        return false;
    }

    public static boolean addDownloadedBytes(int count) {
        // Shares the downloadedBytes threshold with addReceivedBytes.
        lastPlayTime2 += count;
        lastSaveTime += count;
        dirty2 = true;
        if (fastPath && downloadedBytes > 0
                && (lastTickTime + lastPlayTime2) >= downloadedBytes) {
            return true;
        }
        return false;
    }

    /**
     * Formats the total traffic.
     */
    public static String formatTrafficTotal() {
        return TextUtils.formatByteSize(sentBytes + receivedByteCount + lastTickTime + lastPlayTime2);
    }

    public static boolean isTimeLimitReached() {
        // sizeLimitBytes is compared with System.currentTimeMillis(), so it holds a time in
        // milliseconds; 0 disables the check.
        if (secureOnly && sizeLimitBytes > 0
                && sizeLimitBytes <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    /**
     * Format the free memory percentage of the system (for display)
     */
    public static String getFreeMemoryPercent() {
        // The product stays long, and integer division truncates. For example, 512000 free of
        // 2048000 gives "25%".
        return TextUtils.concat2(
                String.valueOf((100L * Runtime.getRuntime().freeMemory())
                / Runtime.getRuntime().totalMemory()), "%");
    }

    /**
     * Get free memory
     */
    public static String getFreeMemoryText() {
        return TextUtils.formatByteSize(Runtime.getRuntime().freeMemory());
    }

    /**
     * Wrapper for Display.setCurrent(Displayable)
     */
    public static void showScreen(Displayable screen) {
        // A null screen means the main canvas session.
        if (screen == null) {
            screen = AppCanvas.session;
        }
        if ((screen instanceof Canvas)) {
            // Showing a canvas cancels any pending deadline on the session.
            if (AppCanvas.session.deadline != null) {
                AppCanvas.session.deadline.cancelled = true;
            }
            Settings.setCanvasActive(false);
        } else {
            Settings.clearDisplayState();
        }
        if ((screen instanceof FormScreen)) {
            // Full screen is switched off before a form is shown.
            if (fullscreenSupported) {
                AppCanvas.session.setFullScreenMode(false);
            }
            Settings.applyFormState((FormScreen) screen);
        }
        // setCurrent is called only on a change; showing the current screen again just refreshes
        // it.
        if (AppCanvas.display.getCurrent() != screen) {
            AppCanvas.display.setCurrent(screen);
            if ((screen instanceof FormScreen)) {
                FormScreen form = (FormScreen) screen;
                form.registerWithDisplay();
            } else if (fullscreenSupported) {
                // Any non-form screen turns the session's full screen mode back on after it is
                // shown.
                AppCanvas.session.setFullScreenMode(true);
            }
        } else {
            AppCanvas.refreshDisplay();
        }
    }
}
