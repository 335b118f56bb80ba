import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings {
    public static final String[] iconFiles = {"f.png", "g"};
    public static String[] backupNames;
    public static final byte[] digestBuffer = new byte[32];
    public static final String[] bookmarkTitles = new String[3];
    public static final Hashtable allowedStores = new Hashtable(40);
    public static String serviceUrl;
    public static final String[] commandNames;
    public static final String[] keyNames;
    public static boolean hasLegacyData;
    public static int fileCount;
    public static final Random random;
    public static int lastLevel2;
    public static int fontSize2;
    public static int bufferSize3;
    public static int byteLimit;
    public static int counter;
    public static int cacheLimit;
    public static boolean allowRetries;
    public static boolean isLocked;
    public static boolean isFullscreen;
    public static int lastHealth;
    public static int savedTurn;
    public static int fontSize3;
    public static int screenHeight;
    public static boolean paused2;
    public static long lastPlayTime;
    public static boolean cacheEnabled;
    public static boolean hasError;
    public static boolean dropKeyPressed;
    public static int connectTimeout;
    public static int maxScore;
    public static boolean bonusEnabled;
    public static boolean smoothScroll;
    public static int lives;
    public static boolean isEnabled;
    public static String playerName;
    public static boolean pendingReload;
    public static boolean active2;
    public static int cropWidth;
    public static int hitCount;
    public static int accelX;
    public static Vector pendingTasks;
    public static boolean isOnline;
    public static boolean httpEnabled;
    public static boolean hasBonus;
    public static boolean hasRank;
    public static boolean hasRewards;
    public static String currentProxyHost;
    public static int maxImageWidth;
    public static int enemyCount;
    public static int selectedIndex;
    public static final String[] keys;
    public static String dataUrl;
    public static String currentTitle;
    private static final DataStore[] localizers;
    public static int currentScreen;
    public static boolean paused;
    public static int maxWidth;
    public static int maxHeight;
    public static boolean showImages;
    public static boolean showIcons;
    public static boolean showTabs;
    public static boolean showHints;
    public static boolean confirmExit;
    public static int colorMode;
    public static int bestTime;
    public static int startOffset;
    public static int endOffset;
    public static int borderWidth;
    public static int coinTotal;
    public static int fontSize;
    public static boolean dialogOpen;
    public static String homeUrlBase;
    public static boolean entriesChanged;
    public static int counterTotal;
    public static boolean firstLaunch;
    public static int tick;
    public static int keyLayout;
    public static int actionMode;
    public static int bonusPoints;
    public static int bonusLives;
    public static boolean autoSave;
    public static boolean downloadDone;
    public static boolean cacheFlushed;
    public static boolean allowWrap;
    public static int lastLevel;
    public static int checkpoint;
    public static boolean gzipEnabled;
    public static boolean keyboardLock;
    public static int dataVersion;
    public static int readTimeoutMs;
    public static boolean secureConnection;
    public static boolean useProxy;
    public static int lastSaveSlot;
    private static String pendingKey;
    private static String homePort;
    public static final Vector selectedIds;
    public static int lastIndex;
    public static boolean[] toggleStates;
    private static boolean initialized;
    public static boolean hasTutorial;
    public static int[] counters;
    public static boolean autoRefresh;
    public static boolean autoLogin;
    public static int memoryTier;
    public static int glyphCounter;
    private static byte[] dataBlock;
    private static int checksum;
    public static int maxRetries;
    public static String lastUrl;
    public static int textColor;
    public static long cacheLimitBytes;
    public static int pollSeconds;
    public static int cacheSize2;
    public static boolean dataLoaded;
    public static int bronzeCount;
    public static final byte[] charAdvance;
    private static byte[] workBuffer;
    public static byte[][] blobs;
    public static String avatarUrl;
    public static int languageIndex;
    public static String bannerUrl;
    public static int languageCount;
    public static String iconUrl;
    public static boolean hasExtraIcons;
    public static int maxWidthLimit;
    public static boolean hasPremiumPack;
    public static boolean hasExtraPack;
    public static int pageCount;
    protected static byte[] fontData;
    public static String lastHost;
    public static String currentPageName;
    public static boolean hasMore;
    public static boolean isSilent;
    public static boolean wantsRestart;
    public static boolean hasMic;
    public static int bufferSize2;
    private static String[] defaultServers;
    public static FileTree bookmarkPage;
    public static String appName;
    public static String appVersion;
    protected static long keySeed;
    public static final Stack historyStack;
    public static int delay2;
    public static boolean showClock;
    public static int fireRate;
    public static String email;
    public static boolean isRetrying;
    public static int inventorySize;
    public static int featureMask;
    public static String lastLabel;
    public static boolean convertHints;
    public static String homeLabel;
    public static String idLabel;
    public static String backupUrl;
    public static String fallbackUrl;
    public static Vector menuEntries;
    public static String homeUrl;
    public static int bandwidth;
    public static int turnCount;
    public static int selectedStart;
    public static int cursorX;
    public static int cursorY;
    private static int markerPos;
    public static String leftLabel;
    public static String rightLabel;
    public static String defaultLabel;
    public static int activeIndex;
    public static int scrollPos;
    public static int retryLimit;
    public static int lastAction;
    public static int pageIndex;
    public static String bannerText;
    public static int slotCount;
    public static int cacheAge;
    public static int backoffSteps;
    public static int cellH;
    public static int animSpeed;
    public static int queueIndex;
    public static int hitbox;
    public static int ammo;
    public static int bufferSize;
    public static String dateFormat;
    public static String timeFormat;
    public static String lastFileName;
    public static String lastDirectory;
    public static int bonusTimer;
    public static int delayMs;
    public static int minTimeout;
    public static int maxTimeout;
    public static boolean isPending;

    static {
        allowedStores.put("s", new Integer(275));
        allowedStores.put("r", new Integer(276));
        allowedStores.put("m", new Integer(277));
        allowedStores.put("d", new Integer(244));
        allowedStores.put("dtasks", new Integer(183));
        allowedStores.put("l", new Integer(738));
        allowedStores.put("n", new Integer(221));
        allowedStores.put("hs", new Integer(278));
        allowedStores.put("hk1", new Integer(29));
        allowedStores.put("t", new Integer(243));
        allowedStores.put("h42", new Integer(16));
        allowedStores.put("b4", new Integer(7));
        allowedStores.put("sp4", new Integer(33));
        allowedStores.put("t4", new Integer(211));
        allowedStores.put("c42", new Integer(272));
        allowedStores.put("vct", new Integer(553));
        allowedStores.put("eu", new Integer(279));
        allowedStores.put("ss", new Integer(274));
        allowedStores.put("u", new Integer(918));
        allowedStores.put("srv", new Integer(469));
        allowedStores.put("pg", new Integer(273));
        allowedStores.put("fnt", new Integer(295));
        allowedStores.put("lp", new Integer(1037));
        allowedStores.put("f", new Integer(1025));
        allowedStores.put("g", new Integer(1025));
        allowedStores.put("bkg", new Integer(320));
        allowedStores.put("kl", new Integer(836));
        allowedStores.put("k", new Integer(1034));
        allowedStores.put("dpath", new Integer(1078));

        serviceUrl = "";

        commandNames = new String[]{"[Y]", "[y]", "[M]", "[D]", "[h]", "[m]", "[s]"};

        keyNames = new String[]{"[t]", "[T]", "[I]", "[%]", "[M]", "[d]", "[D]", "[L]"};

        fileCount = 0;
        // Seeded from the clock, so sequences differ between runs.
        random = new Random(System.currentTimeMillis());

        lastLevel2 = 0;
        fontSize2 = 0;
        bufferSize3 = 8;
        byteLimit = 307199;
        counter = 0;
        cacheLimit = 5;
        allowRetries = true;
        isLocked = true;
        isFullscreen = true;
        lastHealth = 10;
        savedTurn = 10;
        fontSize3 = 3;
        screenHeight = 3;
        paused2 = true;
        cacheEnabled = true;
        hasError = true;
        dropKeyPressed = true;
        connectTimeout = 2000;
        maxScore = 2500;
        bonusEnabled = true;
        smoothScroll = true;
        lives = 9;
        isEnabled = true;
        playerName = "";
        pendingReload = true;
        active2 = true;
        cropWidth = 9;
        hitCount = 2;
        accelX = 0;
        pendingTasks = new Vector();
        isOnline = true;
        httpEnabled = true;
        hasBonus = true;
        hasRank = true;
        hasRewards = true;
        currentProxyHost = "";
        maxImageWidth = 500;
        enemyCount = 100;
        selectedIndex = -1;
        keys = new String[]{"", ""};
        dataUrl = "";
        currentTitle = "";

        localizers = new DataStore[2];

        currentScreen = -1;
        maxWidth = 10240;
        maxHeight = 10240;
        showImages = true;
        showIcons = true;
        showTabs = true;
        showHints = true;
        confirmExit = true;
        colorMode = 2;
        bestTime = 4;
        startOffset = 0;
        endOffset = 256;
        borderWidth = 1;
        coinTotal = 0;
        fontSize = 0;
        dialogOpen = true;
        homeUrlBase = "/";
        entriesChanged = true;
        counterTotal = 0;
        firstLaunch = true;
        tick = 0;
        keyLayout = 15;
        actionMode = 1;
        bonusPoints = 2;
        bonusLives = 2;
        autoSave = true;
        downloadDone = true;
        cacheFlushed = true;
        allowWrap = true;
        lastLevel = 120;
        checkpoint = 100;
        gzipEnabled = true;
        keyboardLock = true;
        dataVersion = 1500;
        readTimeoutMs = 1500;
        secureConnection = true;
        useProxy = true;
        lastSaveSlot = 120000;
        pendingKey = "";
        homePort = "";
        selectedIds = new Vector();
        lastIndex = -1;
        initialized = true;
        hasTutorial = true;
        counters = new int[4];
        autoLogin = true;
        memoryTier = -1;
        glyphCounter = -1;
        checksum = -1;
        maxRetries = -1;
        lastUrl = "";
        textColor = 2;
        cacheLimitBytes = 32768;
        pollSeconds = 1;
        cacheSize2 = 256;
        bronzeCount = 0;
        charAdvance = new byte[8];
        workBuffer = new byte[8];
        avatarUrl = "";
        languageIndex = 0;
        bannerUrl = "";
        languageCount = 0;
        iconUrl = "";
        hasExtraIcons = true;
        maxWidthLimit = 400;
        hasPremiumPack = true;
        hasExtraPack = true;
        pageCount = -1;
        fontData = new byte[0];
        lastHost = "";
        currentPageName = "";
        isSilent = true;
        wantsRestart = true;
        bufferSize2 = 2;
        // Entries come in pairs for the same host, a socket address followed by an http address.
        defaultServers = new String[]{"socket://node1.example:1080", "http://node1.example:80/", "socket://node2.example:1080", "http://node2.example:80/", "socket://node3.example:9003", "http://node3.example:9002/", "socket://node4.example:1080", "http://node4.example:80/", "socket://node5.example:1080", "http://node5.example:80/", "socket://node6.example:1080", "http://node6.example:80/", "socket://node7.example:1080", "http://node7.example:80/"};

        appName = "";
        appVersion = "";
        historyStack = new Stack();

        delay2 = 6;
        showClock = true;
        fireRate = -1;
        email = "";
        isRetrying = true;
        inventorySize = 0;
        featureMask = 31;
        lastLabel = "";

        homeLabel = "*.jad/*._jad;*.jar/*._jar;";
        // Holds the same pairs as homeLabel with the two sides of each pair swapped.
        idLabel = "*._jad/*.jad;*._jar/*.jar;";
        backupUrl = "*._jad/*.jad;*._jar/*.jar;";
        fallbackUrl = "*.jad/*._jad;*.jar/*._jar;";

        menuEntries = new Vector();
        homeUrl = "";
        bandwidth = 120;
        turnCount = 0;
        selectedStart = -1;
        cursorX = -1;
        cursorY = -1;
        markerPos = -1;
        leftLabel = "";
        rightLabel = "";
        defaultLabel = "";
        activeIndex = -1;
        scrollPos = 0;
        retryLimit = 4;
        lastAction = 0;
        pageIndex = 1;
        bannerText = "10.0.0.172:80";
        slotCount = 100;
        cacheAge = 900;
        backoffSteps = 12;
        cellH = 1500;
        animSpeed = 0;
        queueIndex = -1;
        hitbox = 0;
        ammo = 0;
        bufferSize = 0;
        // Every placeholder here appears in commandNames.
        dateFormat = "[Y]-[M]-[D]_[h][m][s]";
        // Every placeholder here appears in keyNames.
        timeFormat = "[t]/[T] [I] [%] [d]/[D]([L])";
        lastFileName = "";
        lastDirectory = "";
        bonusTimer = 0;
        delayMs = 1500;
        minTimeout = 0;
        maxTimeout = 50;
        isPending = true;
    }

    public static boolean isMenuKey(int code) {
        return code == 112 || code == 37;
    }

    public static String keyToken(int code) {
        // The cast keeps only the low 16 bits of code, so larger values map onto other characters.
        return TextUtils.concat2("o:", String.valueOf((char) code));
    }

    public static String menuKey(int code) {
        return TextUtils.concat2("menu:", keyToken(code));
    }

    public static String dialogKey(int code) {
        return TextUtils.concat2("dialog:", keyToken(code));
    }

    public static String overlayKey(int code) {
        return TextUtils.concat2("overlay:", keyToken(code));
    }

    public static int parseKeyChar(String key) {
        if (key != null && key.startsWith("o:") && key.length() > 2) {
            // Returns the UTF-16 code of the character after "o:", so keyToken(code) round-trips
            // for codes 0 to 65535.
            return key.charAt(2);
        }
        return -1;
    }

    public static int parseKeyCharSafe(String key) {
        try {
            // With no "o:" indexOf gives -1 and substring throws, and a null key throws too; both
            // end as -1. Prefixed keys such as "menu:o:x" parse like "o:x".
            String tail = key.substring(key.indexOf("o:"));
            return parseKeyChar(tail);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The upper bound is applied first, so when minVal exceeds max the result is minVal:
     * clampInt(5, 10, 3) is 10.
     */
    public static long clampLong(long n, long minVal, long max) { return maxLong(minLong(n, max), minVal); }
    public static int clampInt(int n, int minVal, int max) { return maxInt(minInt(n, max), minVal); }

    public static int maxInt(int x, int y) {
        return x < y ? y : x;
    }

    public static long maxLong(long x, long y) {
        return x < y ? y : x;
    }

    public static long minLong(long x, long y) {
        return x > y ? y : x;
    }

    public static int minInt(int x, int y) {
        return x > y ? y : x;
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int absInt(int i) {
        return i < 0 ? -i : i;
    }

    /**
     * Long.MIN_VALUE likewise comes back unchanged.
     */
    public static long absLong(long i) {
        return i < 0 ? -i : i;
    }

    /**
     * Both arrays must be non-null; lengths are compared first so the loop cannot index past
     * either end.
     */
    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = a.length; --i >= 0; ) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static LineReader openResourceLineReader(String resource) {
        return new LineReader(new InputWrapper(openResource(resource)));
    }

    public static LineReader wrapLineReader(InputStream in) {
        return new LineReader(new InputWrapper(in));
    }

    /**
     * The mask drops the sign bits brought in by the arithmetic shift: extractByte(0x12345678, 8)
     * is 0x56, and extractByte(-1, 24) is 0xFF.
     */
    public static int extractByte(int value, int shift) {
        return value >> shift & 0xff;
    }

    /**
     * Reads count big-endian ints; a count of zero or less feeds nothing, and a short stream
     * throws EOFException.
     */
    private static void feedIntsToCrypto(DataInputStream in, int count) throws IOException {
        while (count-- > 0) {
            int v = in.readInt();
            CryptoContext.Crypto.feed(v);
        }
    }

    public static void feedCrypto(int value) {
        CryptoContext.Crypto.feed(value);
    }

    public static boolean hasFlagBits(Object[] opts, int mask) {
        // The flag word is the int stored at index 3 of opts.
        return (getIntAt(opts, 3) & mask) != 0;
    }

    // True unless keySeed lies between now and 21 days from now.
    protected static boolean isExpired() {
        // 21 days is 21 × 24 × 60 × 60 × 1000 = 1,814,400,000 ms; the long literals keep the
        // arithmetic in the same type as the clock.
        return keySeed < System.currentTimeMillis() || keySeed - 21L * 24L * 60L * 60L * 1000L > System.currentTimeMillis();
    }

    public static int effectiveTextColor() {
        // && binds tighter than ||, so color 0 applies to a wider-than-tall display with hasMore
        // set, or whenever fontSize is 2.
        return hasMore && AppCanvas.displayWidth > AppCanvas.displayHeight || fontSize == 2 ? 0 : textColor;
    }

    public static void drawHintBox(Graphics g, Session session) {
        // Set before any check, so it is true even when no hint is drawn.
        AppCanvas.activePane.overlayDrawn = true;
        // Width left after an 8-pixel margin and delay2.
        int availWidth = AppCanvas.width - 8 - delay2;
        String hint = null;
        int x;
        if (AppCanvas.activePane.focusedItem != null && TextUtils.isNotEmpty(AppCanvas.activePane.focusedItem.tooltip)) {
            hint = AppCanvas.activePane.focusedItem.tooltip;
            int rowH = getCharHeight(0, 0);
            // With a tooltip the box anchors to the text row just above the bottom bar.
            cursorX = AppCanvas.height - AppCanvas.bottomBarHeight - rowH;
            cursorY = cursorX;
            if (AppCanvas.activePane.focusX != -1) {
                selectedStart = AppCanvas.activePane.focusX;
            }
            x = maxInt(2, selectedStart);
        } else {
            session.reloadIfNeeded(true);
            hint = defaultLabel;
            if (session.page != null && session.page.needsConversion && convertHints) {
                // The default text is localized only when the page asks for conversion and
                // convertHints is on.
                hint = getCurrentBuffer().localize(hint);
            }
            x = 2;
        }
        int savedCursorX = cursorX;
        if (TextUtils.isNotEmpty(hint)) {
            if (cursorX != -1 && (cursorX != -1 || cursorX == savedCursorX)) {
                if (cursorY == -1 || cursorY == -1 && cursorY != savedCursorX) {
                    cursorY = savedCursorX;
                    markerPos = savedCursorX;
                }
            } else {
                cursorX = savedCursorX;
            }

            if (cursorX != -1 && cursorY != -1) {
                int hintH;
                String[] lines = TextUtils.wrapText(0, hint, availWidth - 4);
                int maxW = 0;
                int i = lines.length;
                while (--i >= 0) {
                    maxW = maxInt(maxW, measureString(0, lines[i], 0));
                }
                int boxW = maxW + 4;
                // A box that would cross the right edge is moved left, but never left of x = 2.
                if (x + boxW > availWidth) {
                    x = maxInt(2, availWidth - boxW);
                }
                // Heights of 13 and 14 are raised to 16; 15 and above, or 12 and below, are kept.
                if ((hintH = getCharHeight(0, 0)) < 15 && hintH + 3 > 15) {
                    hintH = 16;
                }
                int boxH = lines.length * hintH;
                // When cursorY lies in the lower half of the screen the box goes above cursorX,
                // otherwise below cursorY plus markerPos.
                int y = cursorY > (AppCanvas.height >> 1) - hintH ? cursorX - hintH * lines.length - 2 : cursorY + markerPos + 2;
                // The box never starts above the pane's content area, even if that makes it cover
                // the cursor.
                y = maxInt(AppCanvas.activePane.contentTop + 4, y);
                UiPainter.drawPanel(g, x, y, boxW + 3, boxH + 3, UiPainter.palette[46], true);
                UiPainter.fillPanel(g, x + 1, y + 1, boxW + 1, boxH + 1, true);
                g.setColor(UiPainter.palette[46]);
                for (int l = 0; l < lines.length; l++) {
                    UiPainter.drawText(g, 0, lines[l], x + 3, y + l * hintH + 2, 20, 0);
                }
            }
        }
    }

    public static void startBackground(FormScreen screen) {
        // Starts the task only when memoryTier is exactly 6.
        if (memoryTier == 6) {
            new BackgroundTask(screen).start();
        }
    }

    public static Thread startThread(Runnable r) {
        // 5 equals Thread.NORM_PRIORITY.
        return startThreadWithPriority(r, 5);
    }

    public static Thread startThreadWithPriority(Runnable r, int priority) {
        Thread t = new Thread(r);
        t.setPriority(priority);
        t.start();
        return t;
    }

    /**
     * Accepts null and swallows anything cancel throws.
     */
    public static void cancelTask(TimerTask task) {
        try {
            if (task != null) {
                task.cancel();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Accepts null and swallows anything cancel throws.
     */
    public static void cancelTimer(Timer timer) {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable ignored) {

        }
    }

    public static DataInputStream openDataStream(int slot) throws IOException {
        DataInputStream in;
        if (slot < 64) {
            decodeDataBlock();
            in = new DataInputStream(new ByteArrayInputStream(dataBlock));
        } else {
            in = new DataInputStream(openResource("v"));
        }
        // The stream is left at the start of the record for slot; the caller must close it.
        skipRecord(slot, in);
        return in;
    }

    public static Image loadIconImage(int position) {
        try {
            byte[] data;
            if ((data = readDataBlock(position)) == null || data.length == 0) {
                return null;
            }
            // A leading 'C' byte selects the scaled decoder; other data goes to the platform
            // decoder. Missing, empty or undecodable data gives null.
            return data[0] == 'C' ? UiPainter.decodeImageScaled(data, 0, data.length, 256, null) : Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readDataBlock(int slot) {
        DataInputStream in = null;
        byte[] out = null;
        try {
            if (slot < 64) {
                decodeDataBlock();
                // Only the low six bits pick the table entry, so slot 64 would read entry 0; slots
                // of 64 and above take the other branch instead.
                int pos = 4 * (slot & 63);
                int start = readInt32(dataBlock, pos);
                int len;
                // Each table entry holds an offset measured from 8 bytes past the entry itself, so
                // a slot's length is the next entry minus this one plus 4. For slot 2, pos is 8;
                // with entries 100 and 150 the block is 54 bytes copied from index 116.
                byte[] block = new byte[len = readInt32(dataBlock, pos + 4) + 4 - start];
                System.arraycopy(dataBlock, pos + start + 8, block, 0, len);
                out = block;
            } else {
                in = new DataInputStream(openResource("v"));
                int len;
                // skipRecord leaves the stream at the slot's record and returns its length.
                byte[] block = new byte[len = skipRecord(slot, in)];
                in.readFully(block, 0, len);
                out = block;
            }
        } catch (Exception ignored) {

        } finally {
            closeQuietly((Object) in);
        }
        return out;
    }

    public static void loadStateResource() {
        InputStream in = null;
        try {
            // Copies the bundled "r" resource into the store only when no store of that name
            // exists, so later launches keep the stored copy.
            if (!exists("r")) {
                in = openResource("r");
                // The buffer is sized from available(); the loop stops at the first read that
                // returns zero or less.
                byte[] r = new byte[in.available()];
                int pos = 0;
                int n;
                do {
                    n = in.read(r, pos, r.length - pos);
                    pos += n;
                }
                while (n > 0);
                writeRecord(-1, r, "r", true);
                hasMic = true;
            }
        } catch (Throwable ignored) {

        }
        // Outside the try, so it runs whether or not the copy succeeded; in is still null when the
        // store already existed.
        closeQuietly(in);
    }

    // Unpacks the bundled data block once its digest matches the stored one.
    public static void decodeDataBlock() {
        // Any exception below is swallowed; callers find out only through dataBlock and
        // dataLoaded.
        if (dataBlock == null) {
            try {
                byte[] buf = readFirstRecord(1, "r");
                Session session;
                (session = new Session(0)).update(buf, 0, buf.length);
                byte[] digest = new byte[32];
                session.digest(digest);
                // Slot 70 is at least 64, so the expected digest comes from resource "v" and this
                // method does not call itself.
                if (!arraysEqual(digest, readDataBlock(70))) {
                    // On a mismatch the store is removed and dataBlock stays null, so the next
                    // call tries the whole unpack again.
                    deleteStore("r");
                    return;
                }
                // The first two bytes of the record give the unpacked size, at most 65535; the
                // rest is the compressed stream.
                dataBlock = new byte[readUInt16(buf, 0)];
                (session = new Session(dataBlock, (byte) 0)).setInput(buf, 2, buf.length - 2);
                session.inflate(null, 0, dataBlock.length);
                // Set only after inflating returns without throwing.
                dataLoaded = true;
            } catch (Throwable ignored) {

            }
        }
    }

    public static byte[] readPackedBlock(int slot) {
        DataInputStream in = null;
        byte[] out = null;
        try {
            // Slot 71 holds a two-byte unsigned length followed by that many packed bytes; the
            // first four packed bytes give the unpacked size.
            byte[] packed = new byte[(in = openDataStream(71)).readUnsignedShort()];
            in.readFully(packed);
            Session inflater;
            (inflater = new Session(out = new byte[readInt32(packed, 0)], (byte) 0)).setInput(packed, 4, packed.length - 4);
            inflater.inflate(null, 0, out.length);
        } catch (Exception ignored) {

        } finally {
            closeQuietly((Object) in);
        }
        return out;
    }

    public static String readShortString(DataInputStream in) throws IOException {
        int len;
        // The length is a signed short; a negative value makes the array allocation throw
        // NegativeArraySizeException.
        byte[] bytes = new byte[len = in.readShort()];
        in.read(bytes);
        // Sized to the byte count, since UTF-8 never yields more UTF-16 chars than it has bytes.
        char[] chars = new char[len];
        int m = decodeUtf8Into(bytes, 0, bytes.length, chars, false);
        return new String(chars, 0, m);
    }
}
