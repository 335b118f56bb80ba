import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;

public final class Settings {
    public static final String[] iconFiles = {"f.png", "g"};
    public static String[] backupNames;
    private static int keyIndex;
    private static int[] flagIndexes;
    public static final String[] bookmarkTitles = new String[3];
    public static final String[] commandNames;
    public static final String[] keyNames;
    public static boolean cheatsOn;
    public static int counter;
    public static int cacheLimit;
    public static boolean isFullscreen;
    public static int lastHealth;
    public static boolean busy;
    public static int playCount;
    public static boolean secureOnly;
    public static long lastPlayTime2;
    public static long lastTickTime;
    public static long sentBytes;
    public static long receivedByteCount;
    public static boolean bonusActive;
    public static boolean allowAl;
    public static int connectTimeout;
    public static int maxScore;
    public static boolean bonusEnabled;
    public static boolean smoothScroll;
    public static boolean fullscreen;
    public static int highScore;
    public static boolean audioEnabled;
    public static int lives;
    public static boolean pendingActive;
    public static boolean pendingReload;
    public static boolean showLogo;
    public static boolean soundMuted;
    public static boolean exitRequested;
    public static boolean hasHint;
    public static boolean hasShop;
    public static boolean hasBonus;
    public static String currentTitle;
    public static Options currentCanvas;
    public static int widthLimit;
    public static int maxWidth;
    public static int currentWidth;
    public static int maxHeight;
    public static int currentHeight;
    public static int bufferSize2;
    public static int tileThird;
    public static boolean hasKFlag;
    public static boolean hasBFlag;
    public static String[] skinNames;
    public static boolean flagAZ;
    public static boolean flagBb;
    public static boolean checked;
    public static int itemsPerRowA;
    public static int itemsPerRowB;
    public static int sizeA;
    public static int sizeB;
    public static int sizeC;
    private static int sizeD;
    public static int iconSize;
    public static int labelSize;
    private static int sizeE;
    public static int paddedSizeA;
    public static int paddedSizeB;
    public static int paddedSizeC;
    public static int paddedSizeD;
    public static int paddedLabelSize;
    public static int paddedSizeE;
    public static boolean secureConnection;
    private static int keywordCount;
    public static int flagCount;
    public static int[] colorIndices;
    public static boolean[] flagStates;
    public static int[] historyBackup;
    public static boolean autoRefresh;
    public static Vector recentItems;
    public static long memoryLimit;
    public static boolean ampleMemory;
    public static boolean compactFlag;
    public static final byte[] keyBuffer;
    private static byte[] workBuffer;
    public static int languageIndex;
    public static boolean sessionActive;
    public static boolean noAuth;
    public static boolean lowMemory;
    public static boolean allowPost;
    public static boolean allowCookies;
    public static String[] hostList;
    public static BookmarkExporter dataStore;
    public static int delay2;
    public static boolean isSaved;
    public static int recordScore;
    public static boolean hostSwitchPending;
    public static int fireRate;
    public static int serverIndex;
    public static int featureMask;
    public static Vector bookmarkEntries;
    public static Vector bookmarks2;
    public static Vector searchEntries2;
    public static String homeUrl;
    public static boolean hasO;
    public static int bandwidth;
    static byte[] packedData;
    public static Connection connection;
    public static Connection connection2;
    public static DataInputStream inputStream;
    private static Timer refreshTimer;
    public static int animStepA;
    public static int animStepB;
    public static String dateFormat;
    public static String timeFormat;

    /**
     * Finds the largest text size the platform accepts and keeps the configured limits within it.
     */
    public static void probeTextFieldSize() {
        InputField field = createInputField("", "", 128, 128, 0);
        int size;
        if (widthLimit > 0) {
            size = widthLimit;
        } else {
            size = 10240;
        }
        // The loop steps down by 64 from the known limit, or from 10240, until the field accepts
        // the exact size. If no size down to 128 is accepted, widthLimit keeps its old value.
        for (; size >= 128; size -= 64) {
            if (field.setMaxSize(size) == size) {
                widthLimit = size;
                break;
            }
        }
        // Any maxWidth outside 128..widthLimit is replaced by the limit.
        if (maxWidth < 128 || maxWidth > widthLimit) {
            if (widthLimit > 0) {
                maxWidth = widthLimit;
            } else {
                maxWidth = 10240;
            }
        }
        // The height may never exceed the width.
        if (maxHeight < 128 || maxHeight > maxWidth) {
            maxHeight = maxWidth;
        }
        currentWidth = maxWidth;
        currentHeight = maxHeight;
    }

    public static void loadKeyMap(boolean ignoreSaved) {
        int result = -1;
        Vector current = ignoreSaved ? null : readSettingsRecord(true, "hk1", 0);
        Vector defaults = readSettingsRecord(false, "hk1", 72);
        int defaultCount = 0;
        int defaultVersion = 0;
        if (defaults != null && defaults.size() == 3) {
            defaultCount = (Integer) defaults.elementAt(0);
            defaultVersion = (Integer) defaults.elementAt(1);
        }
        int currentCount = 0;
        int currentVersion = 0;
        if (current != null && current.size() == 3) {
            currentCount = (Integer) current.elementAt(0);
            currentVersion = (Integer) current.elementAt(1);
        }
        // fall back to the defaults when the stored map is missing, malformed or outdated
        if (current == null || current.size() != 3 || defaultCount < currentCount || currentVersion != defaultVersion) {
            if (current == null) {
                result = 0;
            } else {
                result = 1;
            }
            current = defaults;
            if (defaults != null && current.size() == 3) {
                currentCount = (Integer) current.elementAt(0);
                currentVersion = (Integer) current.elementAt(1);
            }
        }
        // This branch runs only when a stored map was kept whose count differs from the defaults.
        // After a fallback the counts are equal, so this branch is skipped.
        if (defaultCount != currentCount) {
            // merge the stored keys into the default map and drop duplicated keys
            flagCount = defaultCount >> 1;
            keywordCount = defaultVersion;
            colorIndices = (int[]) defaults.elementAt(2);
            int[] stored;
            // Only the first half of the stored array is copied over the defaults. The second half
            // always comes from the defaults.
            System.arraycopy(stored = (int[]) current.elementAt(2), 0, colorIndices, 0, stored.length >> 1);
            result = 2;
            int half = colorIndices.length >> 1;
            for (int i = 0; i < half; i++) {
                int key = colorIndices[i];
                // Slot 0 is never cleared. A zero slot counts as unassigned and is never matched,
                // so only repeated non-zero keys are zeroed.
                for (int j = 1; j < half; j++) {
                    int other = colorIndices[j];
                    if (j != i && other != 0 && other == key) {
                        colorIndices[j] = 0;
                    }
                }
            }
            storeKeyMap();
        } else if (current != null && current.size() == 3) {
            flagCount = currentCount >> 1;
            keywordCount = currentVersion;
            colorIndices = (int[]) current.elementAt(2);
        }
        // This always restores the second half, from flagCount to 2 * flagCount, from the
        // defaults, whichever map was chosen.
        if (defaults != null) {
            System.arraycopy((int[]) defaults.elementAt(2), flagCount, colorIndices, flagCount, flagCount);
        }
        // A rejected stored map is not applied. Only the flag states are reset, sized to the new
        // flagCount.
        if (result != 1) {
            applyKeyMap();
            return;
        }
        flagStates = new boolean[flagCount];
    }

    public static void checkMemory(int width, int height) {
        if (!hasBFlag || memoryLimit <= 0L) {
            updateMemoryInfo(false);
        }
        if (!hasKFlag || bufferSize2 <= 0 || tileThird <= 0) {
            updateBufferSizes();
        }
        if (memoryLimit > 200000L) {
            ampleMemory = true;
        }
        // The check needs 4 bytes per pixel plus a 50000 byte margin. For example, 240x320 needs
        // 357200 bytes. Both flags are only ever set here, never cleared.
        if (memoryLimit < (width * height << 2) + 50000) {
            lowMemory = true;
        }
    }

    public static void initKeyBuffers() {
        // Both buffers start their two index slots at -128 before the text entries are mixed in.
        keyBuffer[bufferIndex(0, 0)] = workBuffer[bufferIndex(0, 0)] = -128;
        keyBuffer[bufferIndex(1, 0)] = workBuffer[bufferIndex(1, 0)] = -128;
        for (int i = 0; i <= 12; i++) {
            mixKey(bufferIndex(0, 0), getText(i));
            mixKey(bufferIndex(1, 0), getText(i));
        }
        for (int i = 20; i <= 23; i++) {
            mixKey(bufferIndex(0, 0), getText(i));
            mixKey(bufferIndex(1, 0), getText(i));
        }
        // Slots 6 and 7 keep the mixed values of the texts before the fixed string is mixed into
        // slots 0 to 5.
        keyBuffer[6] = workBuffer[bufferIndex(0, 0)];
        keyBuffer[7] = workBuffer[bufferIndex(1, 0)];
        workBuffer[6] = workBuffer[bufferIndex(0, 0)];
        workBuffer[7] = workBuffer[bufferIndex(1, 0)];
        for (int i = 0; i < 6; i++) {
            keyBuffer[i] = workBuffer[i] = -128;
            mixKey(i, "\u00c5E644o03I[jg");
        }
        // The subtraction reads the two index slots again, after the fixed string has been mixed.
        keyBuffer[6] -= workBuffer[bufferIndex(0, 0)];
        keyBuffer[7] -= workBuffer[bufferIndex(1, 0)];
        workBuffer[6] -= workBuffer[bufferIndex(0, 0)];
        workBuffer[7] -= workBuffer[bufferIndex(1, 0)];
    }

    /**
     * Fills an empty display value with a quoted copy of the raw value, shortened and without control characters.
     */
    private static void formatQuotedValue(Object[] values) {
        if (StringUtils.isEmpty((String) values[1])) {
            // Control characters are dropped but still count toward the 32 character limit. For
            // example, a 40 character value becomes its first 32 printable characters plus "...",
            // all in quotes.
            int length = min(32, ((String) values[0]).length());
            StringBuffer buffer;
            (buffer = new StringBuffer(length + 2)).append('"');
            for (int i = 0; i < length; i++) {
                if (((String) values[0]).charAt(i) > '\u001f') {
                    buffer.append(((String) values[0]).charAt(i));
                }
            }
            if (((String) values[0]).length() > 32) {
                buffer.append("...");
            }
            buffer.append('"');
            values[1] = buffer.toString();
        }
    }

    static String getCurrentPath(boolean fromOptions) {
        String path;
        // The parent entry ".." has no display name, so it gives an empty string.
        if ((path = fromOptions ? currentCanvas.path : getFolderView().path) != null && !path.equals("..")) {
            return StringUtils.displayName(path);
        }
        return "";
    }

    public static int digitsWidth(int digits) {
        // digits must be 0 to 10, or substring throws. For example, 3 measures "000".
        return measureString(0, "0000000000".substring(10 - digits), 1);
    }

    public static void resetTrafficCounters() {
        lastPlayTime2 = 0L;
        lastTickTime = 0L;
        sentBytes = 0L;
        receivedByteCount = 0L;
        // This persists the zeroed counters.
        storeTraffic(false);
    }

    public static void addServer(String url) {
        if (StringUtils.isAddress(url)) {
            // Port 80 forces the http scheme and port 1080 forces the socket scheme, whatever
            // scheme was typed.
            if (StringUtils.normalizeSocketUrl(url).endsWith(":80") && !url.startsWith("http://")) {
                url = StringUtils.concat("http://", Url.stripScheme(url));
            } else if (StringUtils.normalizeSocketUrl(url).endsWith(":1080") && !url.startsWith("socket://")) {
                url = StringUtils.concat("socket://", Url.stripScheme(url));
            }
            if (url.startsWith("http://")) {
                url = StringUtils.normalizeHttpUrl(url);
            } else if (url.startsWith("socket://")) {
                url = StringUtils.normalizeSocketUrl(url);
            }
            boolean isSocket;
            // Only normalized http or socket URLs longer than 18 characters are accepted. Anything
            // else is ignored without any change.
            if (url != null && url.length() > 18
                    && ((isSocket = url.startsWith("socket://")) || url.startsWith("http://"))) {
                int index = hostList.length;
                int selected = fireRate;
                for (int i = 0; i < hostList.length; i++) {
                    if (hostList[i].equals(url)) {
                        index = -1;
                        selected = i;
                        break;
                    }
                }
                // A new server is appended and selected. An existing one is selected only if it is
                // not already current. In both cases fireRate stays at serverIndex - 1.
                if (index != -1) {
                    String[] hosts = new String[index + 1];
                    System.arraycopy(hostList, 0, hosts, 0, hostList.length);
                    hosts[index] = url;
                    hostList = hosts;
                    fireRate = index - 1;
                    serverIndex = index;
                    putSetting("srv", joinList(hostList));
                    hostSwitchPending = true;
                } else if (serverIndex != selected) {
                    hostSwitchPending = true;
                    fireRate = selected - 1;
                    serverIndex = selected;
                }
                // 1 means a socket server and 2 means an http server.
                recordScore = isSocket ? 1 : 2;
                return;
            }
        }
    }

    private static void validateDateFormat() {
        // A format with none of the placeholder tokens falls back to the default pattern.
        if (!containsAny(dateFormat, commandNames)) {
            dateFormat = "[Y]-[M]-[D]_[h][m][s]";
        }
    }

    private static void validateProgressFormat() {
        if (!containsAny(timeFormat, keyNames)) {
            timeFormat = "[t]/[T] [I] [%] [d]/[D]([L])";
        }
    }

    private static boolean containsAny(String text, String[] tokens) {
        if (!StringUtils.isEmpty(text)) {
            int length = tokens.length;
            while (--length >= 0) {
                if (text.indexOf(tokens[length]) != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void initFeatureMask() {
        // Zero counts as unset and enables all five features, bits 0 to 4.
        if (featureMask == 0) {
            featureMask = 31;
        }
    }

    public static boolean isFeatureEnabled(int feature) {
        // Feature n is enabled by bit 1 << n. Any feature outside 0 to 4 is always disabled.
        if (feature == 0 && (featureMask & 1) != 0) {
            return true;
        }
        if (feature == 1 && (featureMask & 2) != 0) {
            return true;
        }
        if (feature == 2 && (featureMask & 4) != 0) {
            return true;
        }
        if (feature == 3 && (featureMask & 8) != 0) {
            return true;
        }
        if (feature == 4 && (featureMask & 0x10) != 0) {
            return true;
        }
        return false;
    }

    public static void loadKey() {
        try {
            // Without a "key" setting, the default key is unpacked into 160 entries. Any exception
            // leaves flagIndexes unchanged.
            if (getSetting("key") == null) {
                flagIndexes = unpack(StringUtils.decode(defaultKeyName()), 0, 160);
                return;
            }
            flagIndexes = unpack(StringUtils.decode(getSetting("key")), 0, 160);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static String defaultKeyName() {
        // keyIndex is clamped into range. backupNames must not be empty, or the index becomes -1.
        return backupNames[min(backupNames.length - 1, max(0, keyIndex))];
    }

    public static void loadPalette(boolean apply, boolean keepImage) {
        if (MainCanvas.images[0] == null) {
            loadImages(true, true);
        }
        int width = 113;
        // Language 1 needs a 113 pixel wide first image. Otherwise the base image is reloaded with
        // languageIndex temporarily set to 0, unless keepImage limits the read to the width
        // actually present.
        if (languageIndex == 1 && (MainCanvas.images[0] == null || MainCanvas.images[0].getWidth() != 113)) {
            if (!keepImage) {
                languageIndex = 0;
                loadImages(true, false);
                languageIndex = 1;
            } else {
                width = min(MainCanvas.images[0].getWidth(), 113);
            }
        }
        // The palette is the first pixel row of the image, one colour per entry.
        MainCanvas.images[0].getRGB(Theme.colors, 0, width, 0, 0, width, 1);
        if (apply) {
            applyPalette();
            // two neighbouring palette entries must stay distinguishable
            if ((Theme.colors[109] & 0xffffff) == (Theme.colors[110] & 0xffffff)) {
                Theme.colors[110] = contrastColor(Theme.colors[109]);
                storePalette();
            }
        }
    }

    public static int animate(int current, int from, int to, long startTime, long duration) {
        boolean savedAllowPost = allowPost;
        // interpolate checks allowPost, so allowCookies is swapped in for this call and the old
        // value restored afterwards.
        allowPost = allowCookies;
        // When both animation steps are zero, the duration is forced to 300 ms.
        int value = interpolate(current, from, to, startTime, animStepA == 0 && animStepB == 0 ? 300L : duration, false);
        allowPost = savedAllowPost;
        if (value != current) {
            MainCanvas.instance.requestFrame();
        }
        return value;
    }

    /**
     * Returns the value between from and to for the time elapsed since startTime, using a fixed
     * easing curve when eased is set and a duration based curve otherwise.
     */
    public static int interpolate(int current, int from, int to, long startTime, long duration, boolean eased) {
        // When allowPost is off, or an eased animation has no start time (-1), the value jumps
        // straight to the target.
        if (allowPost && (!eased || startTime != -1L)) {
            long elapsed = max(0L, MainCanvas.now - startTime);
            if (!eased && current == to || elapsed >= duration) {
                return to;
            }
            MainCanvas.animating = true;
            MainCanvas.needsRepaint = true;
            if (eased) {
                // The eased factor is 0 at 0 ms and exactly 1 at 300 ms, since 300 * 90000 /
                // 27000000 = 1.
                return from + (int) ((to - from) * elapsed * (11L * elapsed * elapsed - 6900L * elapsed + 1170000L) / 27000000L);
            }
            // The factor is 1 at elapsed == duration and 0.625 at half the duration. The products
            // are long, so they do not overflow int.
            return from + (int) ((to - from) * elapsed * (duration * (duration + elapsed) - elapsed * elapsed) / (duration * duration * duration));
        }
        return to;
    }

    public static void clearCachedImages() {
        // Slot 8 of each entry array holds its cached image.
        for (int i = 0; i < bookmarkEntries.size(); i++) {
            if (bookmarkEntries.elementAt(i) != null) {
                ((Object[]) bookmarkEntries.elementAt(i))[8] = null;
            }
        }
        // Only the first session of the current stack is cleared.
        Session session = (Session) ViewStack.stacks[ViewStack.currentIndex].firstElement();
        for (int i = 0; i < session.entries.size(); i++) {
            if (session.entries.elementAt(i) != null) {
                ((Object[]) session.entries.elementAt(i))[8] = null;
            }
        }
    }

    public static boolean isHeaderHidden() {
        if (flagAZ && !checked) {
            return true;
        }
        return false;
    }

    public static int headerHeight() {
        if (isHeaderHidden()) {
            return 0;
        }
        return MainCanvas.headerHeight;
    }

    public static boolean isSessionBarShown() {
        if (sessionActive && !checked) {
            return true;
        }
        return false;
    }

    public static void computeGridLayout() {
        if (flagBb || checked) {
            if (isSaved) {
                applySavedLayout();
            }
            int cellSize = max(imageWidth(compactFlag ? 0 : 6, 0), MainCanvas.minCellSize);
            sizeA = cellSize * 3 / 2;
            sizeB = (MainCanvas.screenWidth - delay2 - 16) / 3;
            sizeD = sizeC = cellSize * 3 / 2;
            if (MainCanvas.screenHeight <= 320) {
                iconSize = 55;
            } else if (MainCanvas.screenHeight <= 640) {
                iconSize = 76;
            } else {
                iconSize = 90;
            }
            labelSize = 56;
            sizeE = (MainCanvas.screenWidth - delay2 - 16) / 3;
            paddedSizeA = sizeA + 4;
            paddedSizeB = sizeB + 4;
            paddedSizeC = sizeC + 4;
            paddedSizeD = sizeD + 4;
            paddedLabelSize = labelSize + 4;
            paddedSizeE = sizeE + 4;
            itemsPerRowA = (MainCanvas.screenWidth - delay2) / paddedSizeA;
            itemsPerRowB = (MainCanvas.screenWidth - delay2) / paddedSizeC;
        }
    }

    public static void addToHistory(String url, Session session, boolean record) {
        if (record && (session != null && !session.incognito
                || session == null && MainCanvas.instance.currentSession != null && !MainCanvas.instance.currentSession.incognito)) {
            if (bookmarks2.contains(url)) {
                bookmarks2.removeElement(url);
            }
            // The oldest entry is dropped only when more than 30 are held before adding, so the
            // list holds at most 31. A repeated URL is moved to the newest position instead of
            // being duplicated.
            if (bookmarks2.size() > 30) {
                VectorUtils.dropOldest(bookmarks2);
            }
            VectorUtils.addNewest(bookmarks2, url);
            saveHistory();
        }
    }

    /**
     * Text from an incognito session, or with no session, is never recorded.
     */
    public static void addToSearchHistory(String text, Session session) {
        if (text.length() > 0 && session != null && !session.incognito) {
            if (searchEntries2.contains(text)) {
                searchEntries2.removeElement(text);
            }
            if (searchEntries2.size() > 30) {
                VectorUtils.dropOldest(searchEntries2);
            }
            VectorUtils.addNewest(searchEntries2, text);
            saveSearchHistory();
        }
    }

    public static void openUrl(String url, Session session) {
        openUrl(url, null, true);
    }

    public static void openUrl(String url, Session session, boolean record) {
        String cleaned;
        if ((cleaned = cleanUrl(url)) != null) {
            addToHistory(cleaned, session, record);
            // The cleaned URL is recorded in history before the "ext:" prefix is added.
            String target = StringUtils.concat("ext:", cleaned);
            if (!record) {
                MainCanvas.instance.repaint();
            }
            if (session != null) {
                session.load(target, null, null, null, false, false);
                return;
            }
            Session.openNew(target);
        }
    }

    static String cleanUrl(String url) {
        String trimmed;
        if (url != null && !(trimmed = url.trim()).equals("www.") && !trimmed.equals("http://") && trimmed.length() > 0
                && findKeyword(trimmed) == -1) {
            return trimmed;
        }
        return null;
    }

    /**
     * Releases cached images of the bookmarks and of the sessions in the current stack; a negative
     * mode releases only the five least recently used ones. Under memory pressure all images that
     * are not shown are dropped.
     */
    private static void trimImageCache(int mode, int step) {
        if (bookmarkEntries != null && ViewStack.stacks != null) {
            try {
                // Modes 0 and 1 collect nothing. They only refresh the theme when step is
                // positive.
                if (mode >= 2 || mode < 0) {
                    Vector released = new Vector();
                    Vector visited = new Vector();
                    for (int i = bookmarkEntries.size() - 1; i >= 0; i--) {
                        collectCachedImage(mode, released, visited, (Object[]) bookmarkEntries.elementAt(i));
                    }
                    for (int i = 0; i < ViewStack.stacks[ViewStack.currentIndex].size(); i++) {
                        Session session;
                        for (int j = (session = (Session) ViewStack.stacks[ViewStack.currentIndex].elementAt(i)).entries.size() - 1; j >= 0; j--) {
                            collectCachedImage(mode, released, visited, (Object[]) session.entries.elementAt(j));
                        }
                    }
                    // Released images get state 2 and lose their slot. Kept images get state step
                    // + 1.
                    for (int i = visited.size() - 1; i >= 0; i--) {
                        Object[] entry;
                        CachedImage image = (CachedImage) (entry = (Object[]) visited.elementAt(i))[8];
                        if (released.contains(image)) {
                            image.setState(2);
                            entry[8] = null;
                        } else {
                            image.setState(step + 1);
                        }
                    }
                    int size = ViewStack.stacks[ViewStack.currentIndex].size();
                    while (size-- > 0) {
                        ((Session) ViewStack.stacks[ViewStack.currentIndex].elementAt(size)).trimCache(step);
                    }
                }
                if (step > 0) {
                    Theme.refresh();
                }
            } catch (OutOfMemoryError e) {
                for (int i = 0; i < bookmarkEntries.size(); i++) {
                    Object[] entry;
                    CachedImage image;
                    // Under memory pressure every image that its owner is not showing is dropped,
                    // without ranking.
                    if ((image = (CachedImage) (entry = (Object[]) bookmarkEntries.elementAt(i))[8]) != null && image.owner.activeImage != image) {
                        entry[8] = null;
                    }
                }
                for (int i = 0; i < ViewStack.stacks[ViewStack.currentIndex].size(); i++) {
                    Session session = (Session) ViewStack.stacks[ViewStack.currentIndex].elementAt(i);
                    for (int j = 0; j < session.entries.size(); j++) {
                        Object[] entry;
                        CachedImage image;
                        if ((image = (CachedImage) (entry = (Object[]) session.entries.elementAt(j))[8]) != null && image.owner.activeImage != image) {
                            entry[8] = null;
                        }
                    }
                }
            } catch (Throwable e) {}
            // This runs after every pass, including after an error.
            System.gc();
            return;
        }
    }

    private static void collectCachedImage(int mode, Vector released, Vector visited, Object[] entry) {
        CachedImage image;
        // An entry shared by bookmarks and sessions is handled once. The image an owner currently
        // shows is never released.
        if ((image = (CachedImage) entry[8]) != null && !visited.contains(entry) && image.owner.activeImage != image) {
            visited.addElement(entry);
            if (!released.contains(image)) {
                if (mode < 0) {
                    int index;
                    // With a negative mode the list is kept sorted by lastUsed, oldest first, and
                    // equal times go after existing ones. Trimming to five drops the most recently
                    // used.
                    for (index = 0; index < released.size() && ((CachedImage) released.elementAt(index)).lastUsed <= image.lastUsed; index++) {}
                    released.insertElementAt(image, index);
                    if (released.size() > 5) {
                        released.removeElementAt(released.size() - 1);
                        return;
                    }
                } else {
                    released.addElement(image);
                }
            }
        }
    }

    public static void shrinkImageCache(int level, Session session) {
        // For example, level 3 releases all non-shown images and gives the kept ones state 3.
        trimImageCache(level, level - 1);
    }

    public static void growImageCache(int level, Session session) {
        trimImageCache(level - 1, level);
    }

    public static boolean needsConnection() {
        // A connection is needed only when the feature is on, no server socket is open, and either
        // the connection or its stream is missing.
        if (hasO && connection2 == null && (connection == null || inputStream == null)) {
            return true;
        }
        return false;
    }

    public static boolean openConnection() {
        boolean ok = true;
        if (needsConnection()) {
            closeConnection();
            try {
                // A listening socket skips the refresh timer.
                int useTimer = 1;
                if (homeUrl.startsWith("http://")) {
                    inputStream = ((HttpConnection) (connection = openHttp(homeUrl, (byte) 0))).openDataInputStream();
                } else if (homeUrl.startsWith("socket://")) {
                    Url address;
                    if (!StringUtils.isEmpty((address = new Url(homeUrl)).host) && !"localhost".equals(address.host.toLowerCase())
                            && !"127.0.0.1".equals(address.host)) {
                        // Connector mode 3 is READ_WRITE.
                        connection = (SocketConnection) Connector.open(homeUrl, 3, !noAuth);
                    } else {
                        // a local address waits for an incoming connection
                        ((SocketConnection) (connection = (SocketConnection) ((ServerSocketConnection) (connection2 = (ServerSocketConnection) Connector.open(homeUrl,
                                3, secureConnection))).acceptAndOpen())).setSocketOption((byte) 2, Integer.MAX_VALUE);
                        useTimer = 0;
                    }
                    inputStream = ((SocketConnection) connection).openDataInputStream();
                }
                if (useTimer != 0) {
                    (refreshTimer = new Timer()).scheduleAtFixedRate(new Task(50), 0L, bandwidth * 1000);
                }
                // The non-short-circuit | runs both memory checks. Failing either one closes the
                // new connection in the catch block.
                if (exceedsFreeMemory(homeUrl.length() + 220) | exceedsHeapLimit(150)) {
                    throw new IOException(getText(740));
                }
                ok = true;
            } catch (Exception e) {
                closeConnection();
                if (!AppState.silent) {
                    MainCanvas.showAlert(StringUtils.concat3(getText(463), ":\n", e.toString()));
                }
                ok = false;
            }
        }
        // This is true when nothing needed opening.
        return ok;
    }

    public static void closeConnection() {
        Task closer;
        (closer = new Task(37)).args.addElement(inputStream);
        closer.args.addElement(connection);
        closer.args.addElement(connection2);
        schedule(closer, 5);
        inputStream = null;
        connection = null;
        connection2 = null;
        cancelTimer(refreshTimer);
        refreshTimer = null;
    }
}
