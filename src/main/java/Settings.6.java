import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class Settings {
    public static final String[] iconFiles = { "f.png", "g" };
    public static String[] backupNames;
    private static int keyIndex;
    private static int[] indexTable;
    public static final String[] bookmarkTitles = new String[3];
    public static String operaUrl;
    public static final String[] commandNames;
    public static final String[] keyNames;
    public static int fileCount;
    public static int cacheLimit;
    public static boolean paused;
    public static boolean connected;
    public static boolean autoRefresh2;
    public static boolean pauseEnabled;
    public static boolean isBusy;
    public static boolean needsSave;
    public static boolean compactMode;
    public static boolean hardMode;
    public static long sizeLimitBytes;
    public static long lastSaveTime;
    public static long totalPlayTime;
    public static boolean active;
    public static boolean dropKeyPressed;
    public static boolean hasShop;
    public static boolean compressOn;
    public static boolean bufferEnabled;
    private static final DataStore[] encodeBuffers;
    public static Options currentCanvas;
    public static boolean flagAs;
    public static int levelCount;
    public static int maxBufferSize;
    public static int tileThird;
    public static boolean hasKFlag;
    public static boolean hasBFlag;
    public static boolean flagAK;
    public static boolean flagAM;
    public static int fontSize;
    public static String deviceId;
    public static boolean entriesChanged;
    public static int connectMode;
    public static boolean firstLaunch;
    public static boolean flagBg;
    public static boolean cacheFlushed;
    public static int lastLevel;
    public static boolean dropK;
    private static boolean pendingPause;
    public static int checkpoint;
    public static final Vector selectedIds;
    public static int[] colorIndices;
    public static boolean autoRefresh;
    private static int checksum;
    public static int maxRetries;
    public static int energy;
    public static long memoryLimit;
    public static int pollSeconds;
    public static boolean doubleXp;
    public static boolean useProxy;
    public static int baseFontIndex;
    public static String hostSuffix;
    public static int rank;
    public static boolean hasPremiumPack;
    private static boolean hasDebugFlag;
    public static boolean hasA;
    public static boolean useSsl;
    public static boolean hasA4;
    public static boolean hasExtra;
    public static String serverPath;
    public static String serverQuery;
    public static int pageCount;
    protected static byte[] fontData;
    public static boolean needsReset;
    private static boolean historyLoaded;
    private static boolean pagesLoaded;
    private static boolean duplicatesRemoved;
    public static boolean wantsRestart;
    public static boolean hasP;
    public static boolean allowGet;
    public static boolean flagDs;
    public static boolean allowCookies;
    public static boolean allowHttp;
    public static boolean hasQ;
    public static int timeZoneMinute;
    public static int retryCount;
    public static boolean flipped;
    public static boolean hasCamera;
    public static boolean hasMic;
    private static int frameRate;
    public static int loadRetries;
    public static String[] hostList;
    public static BookmarkPage bookmarkPage;
    public static Vector bookmarks;
    public static String accountName;
    public static String sessionToken;
    protected static long keySeed;
    protected static boolean pingOk;
    public static int recordScore;
    public static boolean autoFire;
    protected static boolean switchingHost;
    public static int fireRate;
    public static int serverIndex;
    public static String email;
    public static String baseUrl;
    public static String authToken;
    public static String defaultHost;
    public static String loginUrl;
    public static String supportUrl;
    public static boolean completedOnce;
    public static Vector topMenu;
    public static Vector sideMenu;
    public static int[] encryptedKeys;
    static byte[] decodeTable;
    public static int[] decodedTable1;
    private static boolean offlineMode;
    public static boolean alertOn;
    public static String bannerText;
    public static boolean extraSetting;

    public static void configureBuffers() {
        // Buffer and level sizes follow memory: over 2000000 gives 40000, over 1000000 gives
        // 20000, over 500000 gives 10000, else 5000. tileThird of 40000 is 13333.
        maxBufferSize = levelCount = memoryLimit > 2000000L
                ? 40000
                : (memoryLimit > 1000000L ? 20000 : (memoryLimit > 500000L ? 10000 : 5000));
        tileThird = levelCount / 3;
    }

    public static void ensureCache(boolean overwrite, boolean trimOnly) {
        if (currentCanvas == null) {
            // A collection is requested before the large Options object is allocated.
            System.gc();
            currentCanvas = new Options();
        }

        if (overwrite) {
            currentCanvas.refresh(false, trimOnly);
        }
    }

    public static void reportError(int val) {
        logEvent(val, null);
    }

    public static void logEvent(int code, String text) {
        DataStore store = getBuffer(AppCanvas.instance.currentSession.slot);
        // The current slot's data is dropped before the new code is written, so each event
        // replaces the previous one.
        clearBuffer(AppCanvas.instance.currentSession);
        store.writeCode(code);
        // Once completedOnce is set, text is written even when empty, so the record layout stays
        // the same.
        if (TextUtil.hasText(text) || completedOnce) {
            store.writeText(TextUtil.normalize(text));
        }

        store.commit();
    }

    public static void clearBuffer(Session sess) {
        // Only the data is released; the store object is kept for reuse by getBuffer.
        if (encodeBuffers[sess.slot] != null) {
            encodeBuffers[sess.slot].data = null;
        }
    }

    public static DataStore getCurrentBuffer() {
        return getBuffer(AppCanvas.instance.currentSession.slot);
    }

    /**
     * Stores are created lazily per slot; index must be a valid slot.
     */
    public static DataStore getBuffer(int index) {
        if (encodeBuffers[index] == null) {
            encodeBuffers[index] = new DataStore(true);
        }

        return encodeBuffers[index];
    }

    public static void refreshOrReload(Session sess, boolean force) {
        if (AppCanvas.isForeground(sess)) {
            currentCanvas.reload();
        } else {
            getCurrentBuffer();
            // When force is set, trimOnly is false and a full refresh happens.
            ensureCache(true, !force);
        }
    }

    /**
     * rect is {x, y, width, height} and edges are inclusive, e.g. {0,0,10,10} contains (10,10).
     */
    public static boolean isPointInRect(int[] rect, int px, int py) {
        return px >= rect[0] && px <= rect[0] + rect[2] && py >= rect[1] && py <= rect[1] + rect[3];
    }

    public static boolean isPointInBox(int x, int y, int x2, int y2, int w, int h) {
        return x >= x2 && x <= x2 + w && y >= y2 && y <= y2 + h;
    }

    public static boolean rectFullyInside(int[] outer, int[] inner) {
        // Checking all four corners is enough because both shapes are axis-aligned rectangles.
        return isPointInRect(outer, inner[0], inner[1])
                && isPointInRect(outer, inner[0], inner[1] + inner[3])
                && isPointInRect(outer, inner[0] + inner[2], inner[1])
                && isPointInRect(outer, inner[0] + inner[2], inner[1] + inner[3]);
    }

    public static boolean isTopLeftInside(int[] outer, int[] inner) {
        // Only the two left-hand corners are checked.
        return isPointInRect(outer, inner[0], inner[1])
                && isPointInRect(outer, inner[0], inner[1] + inner[3]);
    }

    // Returns one {x, y, width, height} rectangle per line covered by the selection
    public static Object[] buildTextSegments(int x, int y, int lineHeight, int font, char[] text, int textLen,
            int[] selection) {
        Vector segments = new Vector(3);
        int selStart = selection[1];
        int selEnd = selection[2];
        // Selection bounds come from slots 1 and 2 and are swapped when reversed. An end past the
        // text is clamped; a start past the text becomes 0.
        if (selStart > selEnd) {
            int temp = selStart;
            selStart = selEnd;
            selEnd = temp;
        }

        if (selEnd > textLen) {
            selEnd = textLen;
        }

        if (selStart > textLen) {
            selStart = 0;
        }

        int[] lineStarts = TextUtil.lineStarts(text, 0, textLen);
        int numLines = lineStarts.length;
        // The given height is shared evenly among lines, e.g. 30 over 3 lines gives 10 per
        // segment.
        int lineY = lineHeight / numLines;
        int finalY = y;
        boolean inSelection = false;
        boolean selectionActive = false;

        for (int i = 0; i < numLines; ++i) {
            int lineX = x;
            int lineStart = lineStarts[i];
            // The line end excludes the separator before the next line start; the last line ends
            // at textLen.
            int lineEnd = i < numLines - 1 ? lineStarts[i + 1] - 1 : textLen;
            int lineLen = lineEnd - lineStart;
            int lineWidth = textWidth(font, text, lineStart, lineLen, 0);
            int lineHeightSeg = lineY;
            if (i == findSegmentIndex(selStart, lineStarts)) {
                inSelection = true;
                lineStart = selStart;
                int prefixStart = selStart - lineStarts[i];
                prefixStart = textWidth(font, text, lineStarts[i], prefixStart, 0);
                lineX += prefixStart;
                lineWidth -= prefixStart;
            }

            if (i == findSegmentIndex(selEnd, lineStarts)) {
                inSelection = false;
                selectionActive = true;
                // When start and end share a line, lineStart was moved to selStart above, so only
                // the selected span is measured.
                int prefixEnd = selEnd - lineStart;
                prefixEnd = textWidth(font, text, lineStart, prefixEnd, 0);
                lineWidth = prefixEnd;
            }

            if (!inSelection && !selectionActive) {
                lineWidth = 0;
                lineHeightSeg = 0;
            }

            // selectionActive lets the end line be emitted after inSelection is cleared; it is
            // reset so later lines are dropped.
            selectionActive = false;
            // Lines outside the selection get zero size and are skipped, but finalY still advances
            // past them.
            if (lineWidth != 0 && lineHeightSeg != 0) {
                segments.addElement(new int[] { lineX, finalY, lineWidth, lineHeightSeg });
            }

            finalY += lineY;
        }

        Object[] result = new Object[segments.size()];
        segments.copyInto(result);
        return result;
    }

    /**
     * Returns the last line whose start is at or below index, assuming ascending starts; -1 when
     * index is before the first start.
     */
    private static int findSegmentIndex(int index, int[] segments) {
        for (int i = segments.length; --i >= 0;) {
            if (index >= segments[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * An empty array gives true.
     */
    public static boolean allTrue(boolean[] flags) {
        for (int i = flags.length; --i >= 0;) {
            if (!flags[i]) {
                return false;
            }
        }

        return true;
    }

    public static void refreshHostSettings() {
        String url = Session.defaultUrl(true);
        if (!hasShop && "http://".equals(url)) {
            url = "";
        }

        if (!Downloads.initialized) {
            Downloads.checkFolder();
        }

        Downloads.baseUrl = url;
        Downloads.defaultName = Downloads.getDefaultName();
        Downloads.saveDir = "";
    }

    /**
     * Returns 2 when sess is current, 1 when it tops some stack (making that stack current if
     * delete is set), else 0.
     */
    public static int findScreenInStack(Session sess, boolean delete) {
        if (AppCanvas.instance.currentSession != sess) {
            for (int i = ScreenStack.stacks.length; --i >= 0;) {
                if (ScreenStack.stacks[i] != null && ScreenStack.stacks[i].lastElement() == sess) {
                    if (delete) {
                        ScreenStack.setCurrentIndex(i, false);
                    }

                    return 1;
                }
            }

            return 0;
        } else {
            return 2;
        }
    }

    public static synchronized ConnectionInputStream acquireConnection(Object[] headers, int[] positions, Session sess)
            throws IOException {
        Session con = null;
        ConnectionInputStream in = null;
        if (sess != null) {
            con = sess.getConnection();
        }

        // sess is non-null here whenever con is, because con is only set from sess.
        if (con != null && sess.stale) {
            con.close(false);
            con = null;
        }

        if (autoFire) {
            if (con != null) {
                con.close(false);
                con = null;
            }

            if (doubleXp) {
                recordScore = 2;
            }

            // Step through the host list until a host usable with the current transport is found
            do {
                // Host rotation ends when retries are marked -1 and the candidate has come back
                // round to the current server, or rotation was switched off; autoFire is then
                // cleared.
                if (loadRetries == -1 && (fireRate == serverIndex || !autoFire)) {
                    autoFire = false;
                    break;
                }

                // With no mic support, an http current host in offline mode stops rotation and
                // keeps the index as it is.
                if (!hasMic && hostList[serverIndex].startsWith("http://") && offlineMode) {
                    break;
                }

                // An http host whose switch has not been confirmed is tried once more (pingOk
                // becomes true) before the index moves on. Any other host advances the index at
                // once.
                if (fireRate >= 0 && hostList[fireRate].startsWith("http://")) {
                    if (switchingHost && !pingOk) {
                        pingOk = true;
                    } else {
                        ++fireRate;
                        pingOk = false;
                    }
                } else {
                    ++fireRate;
                    pingOk = false;
                }

                switchingHost = false;
                // Running past the last host resets the index to -1 and returns null, so callers
                // must handle a null stream.
                if (fireRate >= hostList.length) {
                    fireRate = -1;
                    return null;
                }
            } while (hostList[fireRate].startsWith("socket://")
                    ? recordScore == 2 && (loadRetries != 2 || doubleXp)
                    : recordScore == 1 && loadRetries != 2);

            serverIndex = fireRate;
            // Without mic support, choosing a socket host clears offline mode; any other host
            // toggles it, with alertOn following.
            if (!hasMic) {
                if (hostList[serverIndex].startsWith("socket://")) {
                    alertOn = offlineMode = false;
                } else {
                    alertOn = offlineMode = !offlineMode;
                }
            }

            Session.pendingKey = null;
            if (sess != null) {
                sess.setBackend((Session) null);
            }

            clearKeys();
            saveMainState(false);
        } else if (con != null) {
            // Without rotation, a connection idle for more than 600000 ms (10 minutes) since the
            // last deadline is closed and a new one opened.
            if (System.currentTimeMillis() - sess.getDeadline() > 600000L) {
                con.close(false);
                con = null;
            }
        }

        // The deadline is refreshed on every call, so idle time counts from the last request.
        if (sess != null) {
            sess.setDeadline(System.currentTimeMillis());
        }

        if (con == null) {
            con = new Session(2, 2, 2);
            if (hostList[serverIndex].startsWith("socket://") && sess != null) {
                sess.clearPending(con);
            }
        }

        // The new or reused connection takes its request settings from the session, overwriting
        // whatever it had.
        if (sess != null) {
            con.requestConfig = sess.requestConfig;
            con.requestOptions = sess.requestOptions;
            con.requestContext = sess.requestContext;
        }

        in = con.sendRequest(headers, positions);
        return in;
    }

    public static void openUrl(String url) {
        if (url != null) {
            if (!url.equals("http://")) {
                if (!url.equals("file:///")) {
                    Job screen = new Job(6);
                    screen.commandCodes = url;
                    waitOn(screen, 5);
                }
            }
        }
    }

    public static String buildStatusText() {
        StringBuffer text = new StringBuffer();
        int count;
        if ((count = Downloads.countActive() + DataStore.pendingCount(false)) > 0) {
            // Each line appears only when there is something to report; the last line has no
            // trailing newline.
            text.append(getLangString(183)).append(" : ").append(count).append('\n');
        }

        if (Options.enabled && currentCanvas != null) {
            text.append(getLangString(565)).append(" : ").append(currentCanvas.statusValue).append('\n');
        }

        if (DataStore.hasMessage()) {
            text.append(getLangString(235)).append(" : ").append(DataStore.message);
        }

        return text.toString();
    }

    public static void startAlarm() {
        MusicPlayer.start(checkpoint, lastLevel * 1000);
    }

    public static void updateAlarm(boolean force) {
        if (dropK || pendingPause) {
            MusicPlayer.resume(force);
        }
    }

    public static void cancelAlarm() {
        if (dropK || pendingPause) {
            MusicPlayer.stop();
        }
    }

    public static void suspendAlarm(boolean force) {
        if (dropK || pendingPause) {
            MusicPlayer.pause(false);
        }
    }

    public static void resumeAlarm() {
        if (dropK || pendingPause) {
            MusicPlayer.resume(false);
        }
    }

    public static short getShortFromTable(int index, int shift) {
        // The shifted value is cut to 16 bits, e.g. shift 16 yields the upper half.
        return (short) (colorIndices[index] >> shift);
    }

    public static int getTableValue(int index) {
        // Ids at or above 45056 map to table offsets, e.g. 45058 reads entry 2. Out-of-range
        // indexes give 0.
        if (index >= 45056) {
            index -= 45056;
        }

        return index >= 0 && index < colorIndices.length ? colorIndices[index] : 0;
    }

    /**
     * Returns 1 for set and 2 for clear. Unknown ids give 0. Session-based flags read as clear
     * when session is null.
     */
    public static int getFlagState(int flag, Session session) {
        boolean result;
        switch (flag) {
            case 45059:
                result = flagAM;
                break;
            case 45060:
                result = dropKeyPressed;
                break;
            case 45089:
                result = AppCanvas.displayOption;
                break;
            case 45091:
                result = bufferEnabled;
                break;
            case 45095:
                result = session != null && session.enabledOption;
                break;
            case 45096:
                result = compressOn;
                break;
            case 45103:
                result = flagAs;
                break;
            case 45105:
                result = flagAK;
                break;
            case 45108:
                result = hasExtra;
                break;
            case 45110:
                result = firstLaunch;
                break;
            case 45111:
                result = active;
                break;
            case 45112:
            case 45113:
            case 45114:
            case 45115:
            case 45116:
            case 45117:
            case 45118:
            case 45119:
            case 45120:
            case 45121:
            case 45123:
            case 45124:
            case 45126:
            case 45129:
            case 45130:
            default:
                return 0;
            case 45122:
                result = connectMode == 2;
                break;
            case 45125:
                result = session != null && session.checkedOption;
                break;
            case 45127:
                result = fontSize != 2;
                break;
            case 45128:
                result = cacheFlushed;
                break;
            case 45131:
                result = extraSetting;
        }

        return result ? 1 : 2;
    }

    public static long estimateSize(Object value) {
        if (value == null) {
            return 0L;
        } else if (value instanceof Byte) {
            return 5L;
        } else if (value instanceof byte[]) {
            return (long) (((byte[]) value).length + 5);
        } else if (value instanceof String) {
            int i = TextUtil.encodedLength((String) value);
            // Strings add 2 bytes of overhead, or 5 past 254 bytes, e.g. 10 gives 12 and 300 gives
            // 305. Unknown types count as 0.
            return (long) (i + (i > 254 ? 5 : 2));
        } else {
            return 0L;
        }
    }

    // 0.7071 approximates cos(45 degrees)
    public static int rotateDx(int angle, int dist) {
        // Only multiples of 45 from 0 to 360 are handled; other angles give 0. The result is
        // truncated toward zero, e.g. 100 at 135 gives -70.
        switch (angle) {
            case 0:
            case 360:
                return dist;
            case 45:
            case 315:
                return (int) ((double) dist * 0.7071D);
            case 90:
            case 270:
                return 0;
            case 135:
            case 225:
                return (int) ((double) (-dist) * 0.7071D);
            case 180:
                return -dist;
            default:
                return 0;
        }
    }

    public static int rotateDy(int angle, int dist) {
        switch (angle) {
            case 0:
            case 180:
            case 360:
                return 0;
            case 45:
            case 135:
                return (int) ((double) dist * 0.7071D);
            case 90:
                return dist;
            case 225:
            case 315:
                return (int) ((double) (-dist) * 0.7071D);
            case 270:
                return -dist;
            default:
                return 0;
        }
    }

    public static int getVectorId(Vector v) {
        if (bookmarkPage != null && v == bookmarkPage.entries) {
            return 45073;
        } else if (v == topMenu) {
            return 45057;
        } else if (v == bookmarks) {
            return 91;
        } else {
            // Unrecognised vectors give 65535. bookmarkPage is checked for null first.
            return v == sideMenu ? 136 : 65535;
        }
    }

    public static void resetCacheIndex(int i) {
        // The field stops holding the old index before the new one is built.
        CacheIndex.instance = null;
        CacheIndex.instance = new CacheIndex(i);
    }

    public static void reverseVector(Vector vector) {
        if (vector == null) {
            return;
        } else {
            int i = 0;
            int l = vector.size();

            // Swaps size/2 pairs; the middle element of an odd-sized vector stays put.
            for (int end = l - 1; i < l >> 1; --end) {
                swapElements(vector, i, end);
                ++i;
            }

        }
    }

    public static void swapElements(Vector vector, int a, int b) {
        Object temp1 = vector.elementAt(a);
        Object temp2 = vector.elementAt(b);
        vector.setElementAt(temp1, b);
        vector.setElementAt(temp2, a);
    }

    public static void removeNulls(Vector vector) {
        synchronized (vector) {
            for (int i = 0; i < vector.size(); ++i) {
                if (vector.elementAt(i) == null) {
                    vector.removeElementAt(i);
                    // Steps back so the element shifted into this slot is checked too.
                    --i;
                }
            }

        }
    }

    public static void loadAccountInfo() {
        DataInputStream in = null;

        try {
            in = openRecordStream(64);
            // Fields must be read in the exact order they were stored. The bare reads skip values
            // to keep the position. A failure keeps what was read before it.
            defaultHost = authToken = in.readUTF();
            // email is the text after the first '-', e.g. "ab-cd" gives "cd".
            if ((hostSuffix = in.readUTF()) != null && hostSuffix.indexOf("-") != -1) {
                email = hostSuffix.substring(hostSuffix.indexOf("-") + 1);
            }

            sessionToken = in.readUTF();
            supportUrl = in.readUTF();
            serverPath = in.readUTF();
            loginUrl = in.readUTF();
            serverQuery = in.readUTF();
            baseUrl = in.readUTF();
            allowHttp = allowCookies = in.readBoolean();
            pollSeconds = in.readInt();
            in.readBoolean();
            boolean v = in.readBoolean();
            allowGet = hasP = flagDs = v;
            in.readBoolean();
            useSsl = hasA = in.readBoolean();
            useProxy = in.readBoolean();
            operaUrl = TextUtil.prefixed("opera:", in.readUTF());
        } catch (Throwable e) {
        }

        closeQuietly(in);
    }

    public static synchronized void loadSettingsRecord() {
        DataInputStream in = null;

        try {
            Vector records = readAllRecords("s");
            byte[] data = (byte[]) records.firstElement();
            if (data == null) {
                return;
            }

            in = new DataInputStream(new ByteArrayInputStream(data));
            int ver = in.readUnsignedByte();
            pagesLoaded |= ver < 9;
            // Records older than version 9 only keep the bookmark title
            if (ver < 9) {
                skipFully(in, 5L);
                in.readUTF();
                skipFully(in, 6L);
                // In records older than version 9 the title sits after 5 skipped bytes, one string
                // and 6 more bytes. It is kept only when exactly 64 characters long.
                String title = in.readUTF();
                if (title.length() == 64) {
                    bookmarkTitles[1] = title;
                }

                skipFully(in, Integer.MAX_VALUE);
                return;
            }

            // Any version other than 9 is consumed and ignored, leaving the current settings in
            // place.
            if (ver != 9) {
                skipFully(in, Integer.MAX_VALUE);
                return;
            }

            String key = in.readUTF();
            if (key.length() >= 64) {
                openHostEntry(null, 1, key, false);
            }

            String host = in.readUTF();
            // The scan runs from the end. An exact match stops it. Otherwise the lowest index
            // whose prefix before character 58 matches the host's wins. A host lacking that
            // character throws, and the catch ends the load.
            int i = hostList.length;
            while (i-- > 0) {
                if (host.equals(hostList[i])) {
                    serverIndex = i;
                    break;
                }

                if (hostList[i].substring(0, hostList[i].indexOf(58)).equals(host.substring(0,
                        host.indexOf(58)))) {
                    serverIndex = i;
                }
            }

            hasMic = in.readByte() >= 2;
            energy = in.readBoolean() ? 160 : 0;
            skipFully(in, 14L);
            ver = in.readUnsignedByte();
            pagesLoaded |= ver < 58;
            // A second version byte must equal 58. Otherwise the rest is skipped after the fields
            // above were applied.
            if (ver != 58) {
                skipFully(in, Integer.MAX_VALUE);
                return;
            }

            allowCookies = in.readBoolean();
            pollSeconds = in.readInt();
            hasP = in.readBoolean();
            flipped = in.readBoolean();
            hasPremiumPack = in.readBoolean();
            hasA = in.readBoolean();
            rank = in.readInt();
            timeZoneMinute = in.readInt();
            if ((pageCount = in.readInt()) <= 0) {
                needsReset = true;
            }

            maxRetries = in.readInt();
            memoryLimit = in.readLong();
            lastSaveTime = in.readLong();
            accountName = in.readUTF();
            retryCount = in.readInt();
            // The stored retry count is read only to keep the stream position; the count always
            // restarts at 0.
            retryCount = 0;
            checksum = in.readInt();
            baseFontIndex = in.readInt();
            in.readBoolean();
            frameRate = in.readByte();
            in.readInt();
            in.readBoolean();
            in.readUTF();
            wantsRestart = in.readBoolean();
            recordScore = in.readByte();
            fireRate = in.readByte();
            autoFire = in.readBoolean();
            // A stored index on the last host or beyond resets to -1, so rotation starts again
            // from the first host.
            if (fireRate + 1 >= hostList.length) {
                fireRate = -1;
            }

            skipFully(in, 8);
            keySeed = in.readLong();
            in.readFully(Session.sessionId);
            fontData = new byte[in.readUnsignedByte()];
            in.readFully(fontData);
            // The length is stored as a count of ints, e.g. 3 gives 12 bytes.
            int len = in.readUnsignedShort() << 2;
            byte[] table;
            if (len > 0) {
                in.readFully(table = new byte[len]);
                decodedTable1 = toInts(table, 0, len);
            }

            len = in.readUnsignedShort() << 2;
            if (len > 0) {
                in.readFully(table = new byte[len]);
                encryptedKeys = toInts(table, 0, len);
            }

            historyLoaded = in.readBoolean();
            hasQ = in.readBoolean();
            hasA4 = in.readBoolean();
            in.readBoolean();
            hasExtra = in.readBoolean();
            hasDebugFlag = in.readBoolean();
            AppCanvas.lastText = in.readUTF();
            AppCanvas.lastPosition = in.readInt();
            AppCanvas.lastOffset = in.readInt();
            AppCanvas.lastSelected = in.readBoolean();
            AppCanvas.lastVisible = in.readBoolean();
            AppCanvas.lastTitle = in.readUTF();
            AppCanvas.lastLabel = in.readUTF();
            AppCanvas.lastMode = in.readUnsignedByte();
            in.readBoolean();
            in.readBoolean();
            in.readByte();
            in.readBoolean();
            in.readBoolean();
            in.readBoolean();
            duplicatesRemoved = in.readBoolean();
            pingOk = in.readBoolean();
            in.readInt();
            in.readUTF();
            in.readBoolean();
            byte format;
            // The trailing block is read only when the format byte is zero or negative; a positive
            // value ends the load here.
            if ((format = in.readByte()) <= 0) {
                in.readBoolean();
                hasCamera = in.readBoolean();
                hasBFlag = in.readBoolean();
                hasKFlag = in.readBoolean();
                levelCount = in.readInt();
                tileThird = in.readInt();
                totalPlayTime = in.readLong();
                deviceId = in.readUTF();
                doubleXp = in.readBoolean();
                loadRetries = in.readInt();
                alertOn = in.readBoolean();
                entriesChanged = in.readBoolean();
                keyIndex = in.readInt();
                // An empty token falls back to defaultHost, which loadAccountInfo sets, so that
                // load should run first.
                if (TextUtil.isEmpty(authToken = in.readUTF())) {
                    authToken = defaultHost;
                }

                bannerText = in.readUTF();
                hostSuffix = in.readUTF();
                email = in.readUTF();
                return;
            }
        } catch (NoSuchElementException e1) {
            return;
        } catch (Throwable e) {
            return;
        } finally {
            closeQuietly(in);
        }
    }

}
