import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Process-wide state kept as static fields in a final class, so nothing instantiates it and every
 * reader shares one copy. No field is volatile or guarded here. Threads that share a field must
 * coordinate through their own locks.
 */
public final class Settings {

    /**
     * The final modifier fixes only the array reference. Any class can still overwrite either
     * entry, and the names are used exactly as written, including the one without an extension.
     */
    public static final String[] iconFiles = new String[]{"f.png", "g"};
    /**
     * This array is neither final nor public. Code in this class can swap the whole array at
     * runtime, so nothing should keep a long-lived copy of the old reference.
     */
    private static String[] keyHexParts = new String[]{"c1dd7ab77e2c967746fe10681026c920f864811321bcb8be6bbfa5a03fda4e16c9c8db3af280f7703366e778e93c55e7159a8852d2b1381e521a337f22b1406cddf41a3114aecb4f4bfe79e0c5aa2ba8824fc989cb8bdcbf8ec5cef5176bfd4059f229b91bfa025126b295f9c409e75f6f6415ee094fd7f5dfd395a1f431668c5a08e88de891dc4dd38d4e9aa9b9c00dc604a0428e3aa5a28ccfa75af099147b", "8c60d2a6811f85366af231ae416831b09409b614e9cfa8fde8d8577e892636e0e0b7a151f9601b930bf527ea8a22bfe6fb5f72506bd3e81b3b55d189af17e35b2d7ea61d84ba4e62cf1c01789edb2c3f3c00fc3c09ee1fc9627367294727e52af4c990516d8d7aad4e00d6ab50cd8ca63705df0af243e666dad282d6514b656780e108d591cf78920f7bdee21ed1419a080655ca2acdadc4e64dba01b5accf73", "87e582b417a4bf188a8ae01c5d5f799f24ca0e65dc75a31d5f58b15baa97e96dd88001351ac2dacfce4c5bfafd13b657dcc9faa7027e83642c5931fb51153e1888dc4e897de0fa44848b86eb97e3dfcbb89e4cbe14d302b4f83b2c698b0ad772fc7b0d619f1acaf3e2cab3d20e2957953883384397a77206992189cefa6bf1b25b08663adb683bdb4ad8d9870a3be1b483d091242f0996b99b847980ac63b81b"};
    /**
     * This stays null until some code assigns it. Readers must check for null before indexing.
     */
    public static String[] backupNames;
    private static int keyIndex;
    private static int[] flagIndexes;
    /**
     * Static initializers run in declaration order, so this runs before every field declared below
     * it gets its value. Neither toWords nor TextUtils.hexStringToBytes may depend on a later
     * static field, because it would still hold its default. The hex literal is 512 hex digits,
     * which is 256 bytes, and that is the length passed as 256. Changing the literal's length
     * means changing that argument too.
     */
    public static final int[] roundConstants = Settings.toInts(TextUtils.hexStringToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"), 0, 256);
    /**
     * This is one 32-byte array shared by all callers. Each use overwrites the same bytes, so a
     * result must be copied or consumed before the next use. The array is final, so its length can
     * never change.
     */
    public static final byte[] digestBuffer = new byte[32];
    /**
     * There are three fixed slots, the same count as bookmarkUrls. Each slot is null until
     * written, and the final modifier does not stop slot writes.
     */
    public static final String[] bookmarkTitles = new String[3];
    private static String[] bookmarkUrls = new String[3];
    /**
     * This is a blank static final. Java requires exactly one assignment in a static initializer
     * of this class, and no other class can assign it. Until that initializer runs it reads as
     * null.
     */
    public static final Hashtable allowedStores = new Hashtable(40);
    /**
     * This is null until set. Code building a request from it has to handle the unset case.
     */
    public static String gatewayUrl;
    public static final String[] keyNames;
    public static final String[] keys;
    /**
     * This starts as false and is meant to turn true once startup has run. Being a plain static,
     * it is not reset if the class stays loaded.
     */
    public static boolean initialized;
    /**
     * This begins at 0 with no other starting value, so 0 is the stage before any step has run.
     */
    public static int startupStage;
    /**
     * This is one shared generator, assigned once in the static initializer. All callers draw from
     * the same sequence, so two users interleave their values.
     */
    public static final Random random;
    public static int lastLevel2;
    public static boolean backupValid;
    public static int fontSize2;
    public static boolean scoreSaved;
    public static int bufferSize3;
    public static boolean compressEnabled;
    public static int byteLimit;
    public static boolean cheatsOn;
    public static int counter;
    public static int cacheLimit;
    public static boolean pausedFlag;
    public static boolean headerVisible;
    public static boolean debugMode2;
    public static boolean allowRetries;
    public static boolean autoStart;
    public static boolean isLocked;
    public static boolean isFullscreen;
    public static boolean dirty2;
    public static int lastHealth;
    public static int savedTurn;
    public static boolean busy;
    public static boolean autoRefresh2;
    public static boolean pauseEnabled;
    public static boolean isBusy;
    public static boolean needsSave;
    public static int historyLimit;
    public static boolean compactMode;
    public static int fontSize3;
    public static int screenHeight;
    public static boolean hardMode;
    public static boolean paused2;
    public static String statusMessage;
    public static boolean cacheEnabled2;
    public static boolean debugMode3;
    /**
     * This is a non-volatile long. Under the Java memory model, another thread may see a write to
     * it only half applied. The same applies to every long field in this class.
     */
    public static long lastPlayTime;
    public static int playCount;
    public static long elapsedTime;
    public static boolean forceReload;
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
    public static boolean bonusActive;
    public static boolean cacheEnabled;
    public static boolean fullScreen;
    public static boolean hasError;
    public static long totalPlayTime;
    public static byte[] packedData;
    public static String currentUrl;
    public static boolean active;
    public static boolean allowAd;
    public static boolean adsRemoved;
    public static boolean allowFormFill;
    public static boolean allowAutoLoad;
    public static boolean dropKeyPressed;
    public static int connectTimeout;
    public static int maxScore;
    public static boolean isAudioOn;
    public static boolean isVibrateOn;
    public static boolean bonusEnabled;
    public static boolean smoothScroll;
    public static boolean fullscreen;
    public static int highScore;
    public static boolean audioEnabled;
    public static int lives;
    public static boolean rememberLogin;
    public static String playerName;
    public static boolean pendingReload;
    public static boolean active2;
    public static boolean animations;
    public static int cropX;
    public static int cropY;
    public static int cropWidth;
    public static int hitCount;
    public static int accelX;
    /**
     * This is null until assigned. Vector synchronizes each call on its own, but a check followed
     * by a remove is two calls. Such sequences need a synchronized block on the vector.
     */
    public static Vector pendingTasks;
    public static boolean soundMuted;
    public static boolean hasBoss;
    public static boolean exitRequested;
    public static boolean hasHint;
    public static boolean hasShop;
    public static boolean hasBonus;
    public static boolean hasRank;
    public static boolean hasRewards;
    public static int accelY;
    public static int bestCombo;
    public static boolean compressOn;
    public static boolean hasAudioSupport;
    public static boolean firstRun;
    public static boolean bufferEnabled;
    public static String currentProxyHost;
    public static int cacheLimitKb;
    public static int cacheEntryLimit;
    public static int cacheLimitMode;
    public static int bombCount;
    public static boolean gameOver;
    public static int cacheSize;
    public static int defaultDelay;
    public static int selectedIndex;
    public static boolean imagesLoaded;
    public static String dataUrl;
    public static String currentTitle;
    /**
     * This is a private blank final, filled only by this class's static initializer. Its length is
     * fixed once assigned, but its elements are not.
     */
    private static final DataStore[] encodeBuffers;
    public static boolean adsEnabled;
    public static boolean keepAlive;
    public static Options currentCanvas;
    public static Vector emptyRecordList;
    public static Vector blockedList;
    public static int currentScreen;
    public static boolean announced;
    public static boolean effectsOn;
    public static boolean notifyEnabled;
    public static boolean adsEnabled2;
    public static boolean preloadEnabled;
    public static boolean queueEnabled;
    public static boolean paused;
    public static int groupSize;
    public static int maxWidth;
    public static int itemLimit;
    public static int chunkSize;
    public static int keyRepeatDelay;
    public static boolean scrollbarVisible;
    public static boolean titleVisible;
    public static boolean autoUpdate;
    public static boolean vibrateOnAlert;
    public static boolean wrapText;
    public static boolean showImages;
    public static boolean showStatusBar;
    public static boolean zoomEnabled;
    public static boolean autoAdvance;
    public static boolean backgroundLoad;
    private static boolean eventPending;
    public static boolean cursorVisible;
    public static int levelCount;
    public static int maxBufferSize;
    public static int tileThird;
    public static boolean keypadMode;
    public static boolean boldText;
    public static String[] skinNames;
    public static boolean fitToScreen;
    public static boolean gridView;
    public static boolean exportReady;
    public static int colorMode;
    public static int columnCount;
    public static int offsetX;
    public static int imageSize;
    private static boolean viewportDirty;
    public static boolean inlineImages;
    public static boolean javascriptEnabled;
    public static boolean keyboardVisible;
    public static boolean landscapeMode;
    public static boolean menuOpen;
    public static boolean nightMode;
    public static int stepSize;
    public static boolean offlineAllowed;
    public static int coinTotal;
    public static int fontSize;
    public static boolean popupsBlocked;
    public static boolean quickSearch;
    public static boolean redrawNeeded;
    public static boolean scrollLocked;
    public static boolean dialogOpen;
    public static String deviceId;
    public static boolean listChanged;
    public static boolean entriesChanged;
    public static int connectMode;
    public static boolean wideLayout;
    public static boolean extendedKeys;
    public static boolean firstLaunch;
    public static int colorScheme;
    public static int difficulty;
    public static int keyLayout;
    public static boolean smartZoom;
    public static boolean backEnabled;
    public static boolean bookmarkBar;
    public static boolean checked;
    public static boolean downloadPending;
    public static boolean editMode;
    public static int actionMode;
    public static boolean active3;
    public static int bonusPoints;
    public static int bonusLives;
    public static int contentWidth;
    public static int contentHeight;
    public static int zoomLevel;
    public static int focusIndex;
    public static int gutterWidth;
    private static int pageOffset;
    public static int viewHeight;
    public static int viewWidth;
    private static int scrollOffset;
    public static int scrollStep;
    public static int linkIndex;
    public static int lineHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int sessionSeed;
    public static boolean globalHistory;
    public static boolean downloadDone;
    public static boolean imagesCached;
    public static boolean cacheFlushed;
    public static boolean backKeyHandled;
    public static int bonusCount;
    public static boolean linksUnderlined;
    public static boolean allowWap;
    public static boolean dirty;
    public static boolean lowMemoryFlag;
    public static int lastLevel;
    public static boolean dropPending;
    private static boolean pendingPause;
    public static int checkpoint;
    public static boolean gzipEnabled;
    public static boolean keyboardLock;
    public static int resumeTime;
    public static int dataVersion;
    public static int readTimeoutMs;
    public static boolean secureConnection;
    public static boolean trafficShown;
    public static int lastSaveSlot;
    private static String pendingKey;
    private static String pendingValue;
    public static boolean hasSelection;
    private static int cachedCount;
    public static int flagCount;
    public static int[] colorIndices;
    public static int[] formFieldValues;
    public static int lastIndex;
    public static boolean validated;
    public static boolean[] flagStates;
    public static boolean hasMap;
    private static boolean hasCredentials;
    public static boolean hasTutorial;
    public static boolean hasIntro;
    public static int[] colorSlots;
    public static int[] historyBackup;
    public static boolean autoRefresh;
    public static boolean inlineLinks;
    public static boolean ampersandFlag;
    public static boolean autoLogin;
    public static boolean saveForms;
    public static boolean emptyPage;
    public static Vector recentItems;
    public static String searchText;
    public static boolean adsShown;
    public static String pendingCategory;
    public static String currentTitle2;
    public static String defaultTitle;
    public static boolean gotoPending;
    public static String pendingName;
    public static boolean historyDirty;
    private static byte[] headerBytes;
    public static String languageCode;
    public static boolean imagesDisabled;
    public static int memoryTier;
    public static boolean jumpPending;
    public static int keyOffset;
    public static int glyphCounter;
    public static boolean keyHeld;
    private static byte[] keyBytes;
    private static int checksum;
    public static int maxRetries;
    public static int energy;
    public static int cameraMode;
    public static String lastUrl;
    public static int bgColor;
    public static int fgColor;
    public static int textColor;
    public static boolean legacyFormat;
    public static long memoryLimit;
    public static long cacheLimit2;
    public static int pollSeconds;
    public static boolean memoryWarning;
    public static boolean newSession;
    public static int cacheSize2;
    public static boolean lowMemoryFlag2;
    public static boolean cacheEnabledFlag;
    public static boolean quotaExceeded;
    public static boolean unlimitedMemoryFlag;
    public static boolean sslEnabled;
    public static boolean appendOnly;
    public static boolean doubleXp;
    public static boolean verified;
    public static boolean wordWrap;
    public static boolean expired;
    public static boolean cheatDetected;
    public static boolean sizeChanged;
    public static boolean cacheCleared;
    public static boolean cookiesBlocked;
    public static boolean cookiesCleared;
    public static boolean pendingFlag;
    public static boolean compactFlag;
    public static int baseFontIndex;
    public static int smallFontIndex;
    public static int altFontIndex;
    public static int boldFontIndex;
    public static int gemCount;
    public static int largeFontIndex;
    public static int bronzeCount;
    public static int activeIndex;
    public static Font[] fontArray;
    /**
     * Java bytes are signed, with range -128 to 127. A stored width of 200 reads back as -56
     * unless masked with 0xFF. Readers that need 0 to 255 must mask.
     */
    public static final byte[] charAdvance;
    private static byte[] workBuffer;
    /**
     * Both dimensions start null. The outer array and each inner row must be allocated before any
     * index is used.
     */
    public static byte[][] blobs;
    public static boolean glyphCacheEnabled;
    public static boolean glyphsLoaded;
    protected static boolean contentHidden;
    protected static boolean contentIncomplete;
    public static String avatarUrl;
    public static int languageIndex;
    public static String bannerUrl;
    public static int languageCount;
    public static String iconUrl;
    public static String hostSuffix;
    public static int minRecordSize;
    public static boolean jumpLinks;
    public static boolean keyHints;
    public static int rank;
    public static boolean hasExtraIcons;
    public static boolean mediaEnabled;
    public static boolean navigationBar;
    public static boolean hideSpecial;
    public static boolean pageLoaded;
    public static boolean specialMode;
    public static boolean rotationAllowed;
    public static boolean hasBackCommand;
    public static boolean tabsEnabled;
    public static boolean uploadEnabled;
    public static boolean fullscreenSupported;
    public static boolean softKeysSwapped;
    public static boolean touchEnabled;
    public static boolean pointerEnabled;
    public static boolean dragEnabled;
    public static boolean repaintPending;
    public static boolean layoutPending;
    public static boolean commandsAdded;
    public static int maxWidthLimit;
    public static boolean splashShown;
    public static boolean hasPremiumPack;
    private static boolean registered;
    public static boolean licenseChecked;
    public static boolean trialMode;
    public static boolean updateAvailable;
    public static int updateCheckDays;
    public static boolean hasExtra;
    public static boolean extraLoaded;
    public static int extraCount;
    public static boolean serverReachable;
    public static boolean pathChanged;
    public static boolean queryChanged;
    public static String serverPath;
    public static boolean postEnabled;
    public static boolean redirectsFollowed;
    public static boolean refererSent;
    public static boolean encodingForced;
    public static boolean charsetAuto;
    public static boolean numericKeys;
    public static boolean numericKeysAlt;
    public static boolean inputNumeric;
    public static boolean inputPassword;
    public static boolean inputUppercase;
    public static boolean predictiveText;
    public static String serverQuery;
    public static int pageCount;
    public static boolean fontLoaded;
    public static boolean fontSmall;
    public static boolean fontLarge;
    public static boolean fontDefault;
    public static boolean fontBold;
    public static boolean fontItalic;
    protected static byte[] fontData;
    public static boolean headerSent;
    public static boolean headerReceived;
    public static boolean headerParsed;
    public static boolean needsReset;
    public static boolean pageIncomplete;
    public static boolean pageJumped;
    public static String headerValue;
    public static String currentPageName;
    public static boolean softMode;
    public static boolean hasMore;
    public static boolean messagesMuted;
    public static boolean isSilent;
    private static boolean historyLoaded;
    private static boolean pagesLoaded;
    private static boolean duplicatesRemoved;
    public static boolean openInNew;
    public static boolean wantsRestart;
    public static boolean proxyEnabled;
    public static boolean allowGet;
    public static boolean statusVisible;
    public static boolean wapEnabled;
    public static boolean allowHttp;
    public static boolean queryEnabled;
    public static int timeZoneMinute;
    public static int frameRate;
    public static boolean flipped;
    public static boolean mirrored;
    public static boolean hasCamera;
    public static boolean hasMic;
    private static int alphaLevel;
    public static int bufferSize2;
    private static String[] defaultServers;
    public static String[] hostList;
    private static String[] langStrings;
    public static FileTree activeScreen;
    public static BookmarkExporter dataStore;
    public static FileTree currentScreenTree;
    public static Vector bookmarks;
    public static Vector searchList;
    public static String appName;
    public static String appVersion;
    public static String sessionToken;
    protected static long keySeed;
    private static int bitCount;
    private static int bitBuffer;
    private static int codeWidth;
    private static int codeMarker;
    /**
     * This is a blank final Stack, assigned once in the static initializer. Stack extends Vector,
     * so push and pop lock individually. An empty() check followed by pop() is not atomic without
     * an outer lock.
     */
    public static final Stack historyStack;
    protected static boolean retryingAfterFailure;
    public static boolean hostBlocked;
    public static int retryDelay;
    public static int retryCount;
    public static int connectDelay;
    public static int readDelay;
    public static int delay2;
    public static boolean autoConnect;
    public static int recordScore;
    public static boolean autoFire;
    protected static boolean switchingHost;
    public static int hostIndex;
    public static int serverIndex;
    public static String email;
    public static boolean acceptedTerms;
    public static boolean isRetrying;
    public static int inventorySize;
    public static int mask;
    public static boolean hideEmail;
    public static String baseUrl;
    public static String authToken;
    public static String defaultHost;
    public static String loginUrl;
    public static String supportUrl;
    public static boolean labelChanged;
    public static String lastLabel;
    public static boolean needsUpdate;
    public static boolean inputLocked;
    public static boolean loggedIn;
    public static boolean completedOnce;
    public static boolean clearCookies;
    public static boolean optionsChanged;
    public static boolean promptOnExit;
    public static Vector topMenu;
    public static Vector sideMenu;
    public static Vector bookmarks2;
    public static Vector sessionEntries;
    public static Vector historyItems;
    public static int cacheDuration;
    public static int headerHeight;
    public static int footerHeight;
    public static boolean confirmExit;
    public static String homeLabel;
    public static boolean homeChanged;
    public static String idLabel;
    public static boolean adsEnabled3;
    public static boolean chatEnabled;
    public static String backupUrl;
    public static boolean backupEnabled;
    public static String fallbackUrl;
    public static boolean exportFlag;
    public static Vector listeners;
    public static boolean compressed;
    public static String homeUrl;
    public static boolean homeSet;
    public static int bandwidth;
    public static int turnCount;
    public static int[] decodedTable2;
    /**
     * This has package-private access, unlike its neighbours. Any class in the same package can
     * replace the array, not just read it.
     */
    static byte[] packedBytes;
    public static int[] decodedTable1;
    public static int keyIndex2;
    private static Image glyphImage;
    private static ByteBuffer byteBuffer;
    public static byte[] byteCache;
    public static int cursorIndex;
    public static int cursorX;
    public static int cursorY;
    private static int leftSoftKey;
    private static boolean softKeysDetected;
    private static int rightSoftKey;
    public static String rightLabel;
    public static String leftLabel;
    public static String defaultLabel;
    public static int outputLength;
    public static byte[] outputBytes;
    public static String[] knownParamNames;
    public static boolean dataChanged;
    public static boolean ignoreCase;
    public static String defaultUrl;
    public static String secondaryUrl;
    public static int tokenLimit;
    /**
     * This is null until a connection is opened and stored. A close must check for null and should
     * clear the field, so a later reader does not reuse a closed connection.
     */
    public static Connection connection;
    public static Connection connection2;
    /**
     * This is null by default. It is kept separate from connection, so closing one does not clear
     * the other field.
     */
    public static DataInputStream inputStream;
    private static Timer refreshTimer;
    public static boolean pinEnabled;
    public static boolean pinVerified;
    public static int retryLimit;
    public static boolean syncEnabled;
    public static boolean syncPending;
    public static boolean syncFailed;
    public static boolean syncDone;
    public static int lastAction;
    public static int actionCount;
    public static int actionLimit;
    public static int commandCode;
    public static int lastCommandCode;
    public static int titleHeight;
    public static int softKeyHeight;
    public static int tabHeight;
    public static boolean readingSession;
    public static int baseLineOffset;
    public static int ascentOffset;
    private static boolean offlineMode;
    public static boolean alertOn;
    public static String alertText;
    public static boolean debugMode;
    /**
     * This is signed like every Java byte. When it is compared with an int checksum, the value
     * needs & 0xFF or high values will not match.
     */
    public static byte checksumByte;
    public static int slotCount;
    public static int cacheAge;
    public static int backoffSteps;
    public static int cellH;
    public static boolean cellsDirty;
    public static int cellWidth;
    public static int cellPadding;
    public static long startTime;
    public static long endTime;
    public static int animSpeed;
    public static boolean animating;
    public static boolean animationDone;
    public static boolean animationPaused;
    public static boolean animationLooped;
    public static int cookieStyle;
    public static int cookieCount;
    public static long lastRequestTime;
    public static int hitbox;
    public static int ammo;
    public static int bufferSize;
    public static boolean debugBuild;
    public static boolean wifiAllowed;
    public static boolean gprsMode;
    public static int mirrorIndex;
    public static String cloudUrl;
    public static String redirectUrl;
    public static boolean helpShown;
    public static String helpUrl;
    public static boolean portalEnabled;
    public static String portalUrl;
    public static String mirrorUrl;
    public static String feedUrl;
    public static String profileName;
    public static String[] cookieList;
    public static int bonusTimer;
    public static int delayMs;
    public static int minTimeout;
    public static int maxTimeout;
    public static boolean antialias;
    public static String serviceUrl;
    public static final String[] commandNames;
    public static boolean hasLegacyData;
    public static int fileCount;
    public static boolean isEnabled;
    public static boolean isOnline;
    public static boolean httpEnabled;
    public static int maxHeight;
    public static boolean showIcons;
    public static boolean showTabs;
    public static boolean showHints;
    public static int bestTime;
    public static int startOffset;
    public static int endOffset;
    public static int borderWidth;
    public static String homeUrlBase;
    public static int counterTotal;
    public static int tick;
    public static boolean autoSave;
    public static boolean allowWrap;
    public static boolean useProxy;
    private static String homePort;
    public static final Vector selectedIds;
    public static boolean[] toggleStates;
    public static int[] counters;
    private static byte[] dataBlock;
    public static long cacheLimitBytes;
    public static boolean dataLoaded;
    public static boolean hasExtraPack;
    public static String lastHost;
    public static FileTree bookmarkPage;
    public static boolean showClock;
    public static int fireRate;
    public static int featureMask;
    public static boolean convertHints;
    public static Vector menuEntries;
    public static int selectedStart;
    private static int markerPos;
    public static int scrollPos;
    public static int pageIndex;
    public static String bannerText;
    public static int queueIndex;
    public static String dateFormat;
    public static String timeFormat;
    public static String lastFileName;
    public static String lastDirectory;
    public static boolean isPending;
    static byte[] decodeTable;
    public static int[] encryptedKeys;
    public static int[] itemCounts;
    public static boolean flagAy;
    private static ByteBuffer networkTask;
    public static byte[] dataBuffer;
    private static int sessionCounter;
    public static String currentLocale;
    public static final String[] textSlots = new String[3];
    public static boolean started;
    public static String uriField;
    public static boolean needsRepaint;
    public static Vector historyList;
    public static boolean autoReconnect;
    public static boolean preCachedImages;
    public static int[] layoutValues;
    public static boolean hasNumericSections;
    public static boolean isTransparentCaption;
    private static byte[] unsetKey;
    public static int menuShown;
    public static boolean limitedFonts;
    public static int localeFontIndex;
    public static byte[][] byteTables;
    public static int useCustomIcons;
    public static int hueShiftMode;
    public static boolean isXhtml5Mobile;
    public static boolean galleryMode;
    public static boolean isGalleryOverlay;
    public static boolean menuDisplayFlag;
    public static ViewState viewState;
    private static Timer timer;
    public static byte statusByte;
    public static boolean autoScale;
    private static int[] scratchValues;
    public static boolean sizeDetected;
    public static boolean hideImages;
    public static String deviceCodepage;
    public static boolean bookmarksLoaded;
    public static boolean inChangePassword;
    private static boolean ecFlag;
    private static int[] indexTable;
    public static String operaUrl;
    public static boolean connected;
    public static boolean flagAs;
    public static boolean hasKFlag;
    public static boolean hasBFlag;
    public static boolean flagAK;
    public static boolean flagAM;
    public static boolean flagBg;
    public static boolean dropK;
    private static boolean hasDebugFlag;
    public static boolean hasA;
    public static boolean useSsl;
    public static boolean hasA4;
    public static boolean hasP;
    public static boolean flagDs;
    public static boolean allowCookies;
    public static boolean hasQ;
    protected static boolean pingOk;
    public static boolean extraSetting;
	public static String[] textEntries;
	public static boolean allowAf;
	public static boolean allowAl;
	public static boolean hasAs;
	public static boolean flagAW;
	public static boolean flagAX;
	public static boolean flagAZ;
	public static boolean flagBa;
	public static boolean flagBb;
	public static boolean darkTheme;
	public static boolean flagBe;
	public static boolean flagBl;
	public static boolean allowW;
	public static boolean flagBM;
	public static boolean flagCH;
	public static int bestStreak;
	public static boolean flag1;
	public static boolean flagDL;
	public static boolean flagEb;
	public static int codeAh;
	public static int codeAi;
	public static int codeAj;
	public static boolean flagEj;
    public static boolean extraOption;
    public static boolean secondaryOption;
    public static long savedValue;
    public static boolean flagAn;
    public static boolean flagAp;
    public static boolean flagAt;
    public static boolean flagAu;
    public static boolean flagAv;
    public static boolean flagAw;
    public static boolean flagAx;
    public static boolean flagAz;
    public static boolean flagAA;
    public static boolean flagAB;
    private static boolean flagEu;
    public static boolean flagAC;
    public static boolean flagAF;
    private static boolean flagEv;
    public static boolean flagAI;
    public static boolean flagAJ;
    public static boolean flagAL;
    public static boolean flagAN;
    public static boolean flagAO;
    public static boolean flagAP;
    public static boolean flagAQ;
    public static boolean flagAR;
    public static boolean flagAS;
    public static boolean flagBi;
    public static boolean flagBt;
    public static boolean reservedFlag;
    public static boolean flagDH;
    public static boolean flagDO;
    public static boolean flagDP;
    public static boolean flagDR;
    public static boolean flagDU;
    public static boolean flagEc;
    public static boolean flagEd;
    public static boolean flagEe;
    public static boolean flagEf;
    public static boolean flagEk;
    public static boolean flagEl;
    public static boolean flagEm;
    public static boolean flagEn;
    public static int hasXFlag;
    public static String redirectAr;
    public static boolean flagEr;
    public static boolean dropKeyPressed2;
    public static boolean initialCapsSentence;
    public static boolean simpleUrlInput;
    public static boolean shadeScreen;
    protected static byte[] pendingRecord;
    public static String[] serverCache;
    public static Vector mainList;
    public static boolean pendingActive;
    public static boolean showLogo;
    public static int widthLimit;
    public static int currentWidth;
    public static int currentHeight;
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
    private static int keywordCount;
    public static boolean ampleMemory;
    public static boolean sessionActive;
    public static boolean noAuth;
    public static boolean lowMemory;
    public static boolean allowPost;
    public static boolean isSaved;
    public static boolean hostSwitchPending;
    public static boolean hasO;
    public static int animStepA;
    public static int animStepB;
	public static String[] stringTable;
	public static final byte[] byteTable = new byte[32];
	public static int value2;
	public static int valueUpperA;
	public static int currentState;
	public static boolean optionsLoaded;
	public static boolean optionLowerI;
	public static boolean updatePending;
	public static boolean refreshPending;
	public static boolean homeLoaded;
	public static boolean optionUpperL;
	public static String statusText;
	public static boolean optionLowerM;
	public static boolean optionUpperZ;
	public static boolean optionLowerU;
	public static int value7;
	public static boolean option8;
	public static boolean startupDone;
	public static boolean shutdownPending;
	public static boolean optionUpperE;
	public static boolean optionUpperR;
	public static boolean optionUpperT;
	public static boolean optionUpperU;
	public static boolean optionLowerQ;
	public static boolean modeTwoEnabled;
	public static boolean optionLowerB;
	public static String accessCode = "";
	public static int valueLowerC;
	public static int valueLowerV;
	public static int valueLowerX;
	public static boolean missingUpperQ;
	public static int windowLimit;
	public static Vector profileList;
	public static boolean optionUpperK;
	public static boolean profileOptionR;
	public static boolean profileOptionS;
	public static boolean profileOptionT;
	public static boolean reconnectPending;
	public static boolean optionUpperW;
	public static boolean optionLowerD;
	public static int valueUpperP;
	public static boolean listsChanged;
	public static boolean optionLowerG;
	public static boolean optionLowerK;
	public static int levelLowerL;
	public static int delayLowerH;
	public static int delayLowerJ;
	public static boolean useTimeouts;
	private static String proxyHost;
	private static String proxyPort;
	public static int[] appliedValues;
	public static int[] pendingValues;
	public static boolean optionLowerP;
	public static boolean option1;
	public static boolean option3;
	public static int[] appliedExtras;
	public static int[] pendingExtras;
	public static boolean optionLowerA;
	public static boolean optionLowerS;
	public static String titleText;
	public static String defaultTitleText;
	public static boolean extendedOptionsAllowed;
	public static int iconSetState;
	public static String iconSetName;
	public static int languageState;
	public static String languageName;
	public static String startUrl;
	public static String pendingStartUrl;
	public static boolean altProxyMode;
	public static String langId;
	public static String langTitle;
	public static boolean optionLowerF;
	public static boolean optionUpperI;
	public static boolean optionUpperH;
	public static boolean optionUpperJ;
	public static Vector openList;
	public static boolean optionUpperS;
	public static String textUpperD;
	public static boolean optionUpperF;
	public static String textUpperG;
	public static boolean option18;
	public static boolean option9;
	public static String text10;
	public static boolean option11;
	public static String text12;
	public static boolean option17;
	public static Vector entryList;
	public static boolean option19;
	static byte[] rawData;
	public static boolean optionUpperO;
	public static int iconSource;
	public static boolean altProxyEnabled;
	public static boolean optionUpperY;
	public static int valueUpperC;
	public static int valueUpperV;
	public static int valueUpperM;
	public static int valueUpperB;
	public static boolean optionUpperN;
	public static boolean option0;
	public static String[] items6;
	public static int value13;
	public static int value14;
	public static int value15;
	public static int value16;
	public static boolean flagNine;
	public static boolean hasU;
	public static boolean hasL;
	public static int offsetY;
	public static boolean hasAm;
	public static boolean hasA5;
	public static boolean hasK;
	public static int ratioPercent;
	public static int playbackState;
	public static boolean customLimits;
	public static int cacheMode;
	public static int timeZoneHour;
	public static boolean secureMode;
	public static boolean hasW;
	public static int blendValue;
	public static boolean statsDisabled;
	public static boolean hasLowerI;
	public static int iconStyle;
	public static int countLimit;
	public static int shortInterval;
	public static int percentLimit;
	public static int longInterval;

  public static boolean pauseRequested;

  public static String[] parseCommands;

    public static final String[] resourceNames = {"f.png", "g"};
    public static String[] texts;
    public static int status;
    public static boolean historyModified;
    public static boolean enabled;
    public static int[] intTable;
    public static boolean trimHistoryImages;
    public static boolean fullRewrite;
    public static boolean adaptiveColumns;
    public static byte[][] byteBlocks;
    public static String pagesHeader;
    public static String savedPagesHeader;
    public static int itemsPerRow;
    public static Vector extraList;
    static byte[] dataBytes;

   public static String serverName;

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
        cacheLimitKb = 500;
        cacheEntryLimit = 100;
        selectedIndex = -1;
        keys = new String[]{"", ""};
        dataUrl = "";
        currentTitle = "";

        encodeBuffers = new DataStore[2];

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
        deviceId = "";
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
            if (session.page != null && getCurrentBuffer().recode && convertHints) {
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
            if (!storeExists("r")) {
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
                Sha256 session;
                (session = new Sha256(0)).update(buf, 0, buf.length);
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
                BlockInflater unpacker; (unpacker = new BlockInflater(dataBlock, (byte) 0)).setInput(buf, 2, buf.length - 2);
                unpacker.inflate(null, 0, dataBlock.length);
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
            BlockInflater inflater;
            (inflater = new BlockInflater(out = new byte[readInt32(packed, 0)], (byte) 0)).setInput(packed, 4, packed.length - 4);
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

    public static String readUtf(byte[] data, int offset) {
        try {
            // The length prefix is two bytes, big-endian. count can be below length. Any failure,
            // such as a short array, yields null.
            int length = readUInt16(data, offset);
            char[] chars = new char[length];
            int count = decodeUtf8Into(data, offset + 2, length, chars, false);
            return new String(chars, 0, count);
        } catch (Throwable th) {
            return null;
        }
    }

    public static byte[] toUtfBytes(String text) {
        char[] chars = text.toCharArray();
        // The first pass, with a null target, only measures the encoded length.
        byte[] bytes = new byte[encodeUtf8(chars, 0, chars.length, null, 0, true)];
        encodeUtf8(chars, 0, chars.length, bytes, 0, false);
        return bytes;
    }

    public static Vector toVector(String[] items) {
        Vector vector = new Vector(items.length);
        for (int i = 0; i < items.length; i++) {
            vector.addElement(items[i]);
        }
        return vector;
    }

    // Stores the element at the index (growing the vector), or appends it when the index is -1.
    public static boolean putAt(Vector vector, Object element, int index) {
        // Returns true only when the element is stored at an index. Appends and a null vector
        // return false.
        if (vector != null) {
            if (index != -1) {
                if (index + 1 >= vector.size()) {
                    vector.setSize(index + 1);
                }
                vector.setElementAt(element, index);
                return true;
            }
            vector.addElement(element);
        }
        return false;
    }

    public static boolean isValidHost(Object[] parts) {
        return ("www.".equals(parts[0]) || TextUtils.isEmpty((String) parts[0])) && TextUtils.isEmpty((String) parts[1]);
    }

    /**
     * Runs only while locked and with itemCounts set. Otherwise, and on any failed check, all key
     * state is cleared.
     */
    static synchronized void verifyKeys() {
        if (!isExpired() && itemCounts != null) {
            if (encryptedKeys != null) {
                Sha256 session = new Sha256(0);
                byte[] result = toBytes(modMultiply(encryptedKeys, flagIndexes));
                // The cube of encryptedKeys modulo flagIndexes must read 00 01, bytes of 0xFF, 00,
                // then a 32-byte digest, as in a PKCS #1 v1.5 signature block.
                if (result[0] == 0 && result[1] == 1 && result[result.length - 32 - 1] == 0) {
                    for (int i = 2; i < result.length - 32 - 2; i++) {
                        if (result[i] != -1) {
                            clearKeys();
                            return;
                        }
                    }
                    // The digest covers keySeed high word first, then itemCounts as big-endian
                    // bytes. The loop below compares the first 32 bytes of result, as left by
                    // writeBlock, with the digest at its end.
                    session.appendInt((int) (keySeed >> 32));
                    session.appendInt((int) keySeed);
                    session.appendBytes(toBytes(itemCounts), 0, (itemCounts.length << 2));
                    session.writeBlock(result);
                    for (int i = 0; i < 32; i++) {
                        if (result[i] != result[i + result.length - 32]) {
                            clearKeys();
                            return;
                        }
                    }
                    // Cleared after success so the signature check runs only once.
                    encryptedKeys = null;
                } else {
                    clearKeys();
                    return;
                }
            }
            // Builds 00 02, nonzero padding, 00 and 32 bytes of session output, then cubes the
            // block modulo itemCounts into decodeTable.
            if (decodeTable == null) {
                Sha256 session = createCipher(digestBuffer);
                byte[] padded = new byte[itemCounts.length << 2];
                // Padding bytes must all be nonzero
                for (int i = 2; i < padded.length - 32; i++) {
                    // A zero would be read as the 00 separator and end the padding early.
                    while (padded[i] == 0) {
                        session.writeBlockAt(padded, i);
                    }
                }
                padded[0] = 0;
                padded[1] = 2;
                padded[padded.length - 32 - 1] = 0;
                session.writeBlockAt(padded, padded.length - 32);
                // The last 32 bytes also go into the entropy pool and the session.
                CryptoContext.Entropy.addSeed(padded, padded.length - 32);
                session.appendFrom(padded, padded.length - 32);
                decodeTable = toBytes(modMultiply(toInts(padded, 0, padded.length), itemCounts));
                keyIndex2 = 0;
            }
            return;
        }
        clearKeys();
    }

    static synchronized void clearKeys() {
        itemCounts = null;
        encryptedKeys = null;
        decodeTable = null;
        System.arraycopy(digestBuffer, 0, Session.sessionId, 0, 8);
    }

    public static synchronized Sha256 createCipher(byte[] key) {
        // The post-increment gives each cipher a distinct counter. fontData must be loaded, and
        // key needs at least 32 bytes.
        CryptoContext.Crypto.setCounter(sessionCounter++);
        CryptoContext.Crypto.setKey(key);
        CryptoContext.Crypto.feed(key, 0, 32);
        Sha256 session = new Sha256(64, 32);
        session.appendFrom(key, 0);
        session.mixKey(fontData, fontData.length);
        session.writeBlockAt(key, 0);
        return session;
    }

    public static void initTables(boolean force) {
        // Only a cache of exactly 32 bytes counts as built. force, null or any other length
        // rebuilds it.
        if (force || byteCache == null || byteCache.length != 32) {
            Sha256 session = new Sha256(0);
            char[] chars = {' ', 'm', 'i', '0', '\u00e5', '\u0627', '\u05df', '\u03a8', '\u044e', '\u0406', '\u3041',
                    '\u4e00', '\u330f'};
            networkTask = new ByteBuffer(32);
            if (compactFlag) {
                keyOffset = 165743;
            } else {
                keyOffset = 220991;
            }
            BitmapFont.loadFonts();
            for (int i = 0; i < 6; i++) {
                // descent = maxInt(0, height - ascent - charAdvance[i]) and baseline = height -
                // descent, with height read at index i - 2 * baseFontIndex.
                int baseline = getCharHeight(i - (baseFontIndex << 1), 0) - maxInt(0, getCharHeight(i - (baseFontIndex << 1), 0) - getAscent(i) - charAdvance[i]);
                networkTask.write(baseline);
                networkTask.write(getCharHeight(i - (baseFontIndex << 1), 0));
                for (int j = 0; j < chars.length; j++) {
                    networkTask.write(getCharWidth(i, chars[j]));
                }
                // Rows only feed the hash; the buffer is emptied after each one.
                session.appendBytes(networkTask.getBuffer(), 0, networkTask.size());
                networkTask.reset();
            }
            if (!compactFlag) {
                session.appendInt(1);
            }
            networkTask.reserve(0x20);
            session.writeBlock(networkTask.getBuffer());

            // Forced builds append, per font, its index, baseline and descent, then the width
            // stream from code point 1. Fonts 6 and 7 are bitmap fonts with a fixed descent of 2.
            if (force) {
                for (int i = 0; i < 6; i++) {
                    int descent = maxInt(0, getCharHeight(i - (baseFontIndex << 1), 0) - getAscent(i) - charAdvance[i]);
                    int baseline = getCharHeight(i - (baseFontIndex << 1), 0) - descent;
                    networkTask.write(i);
                    networkTask.write(baseline);
                    networkTask.write(descent);
                    encodeGlyphRuns(i, 1, false);
                }
                if (!compactFlag) {
                    for (int i = 6; i < 8; i++) {
                        networkTask.write(i);
                        networkTask.write(BitmapFont.getFontHeight(i) - 2);
                        networkTask.write(2);
                        encodeGlyphRuns(i, 1, true);
                    }
                }
            }
            byteCache = networkTask.toByteArray();
            networkTask = null;
            glyphCounter = -1;
        }
    }

    // Writes the width deltas of all code points as a run-length coded bit stream with a growing code width.
    private static void encodeGlyphRuns(int fontIndex, int startCode, boolean useBitmapFont) {
        BitmapFont bitmapFont;
        int width = 0;
        int delta;
        int prevWidth = Integer.MAX_VALUE;

        if (useBitmapFont) {
            bitmapFont = BitmapFont.getFont(fontIndex);
        } else {
            bitmapFont = null;
        }
        bitCount = 0;
        codeWidth = 4;
        // With codeWidth 4 the marker is 1 << 3 = 8. It is reserved as an escape, followed by a
        // code of 2 * codeWidth bits: 1 widens the code, 2 starts a 16-bit repeat count, 3 ends
        // the stream, and any other value is a short repeat count.
        codeMarker = 1 << codeWidth - 1;
        int repeatCounter = 0;
        int breakIndex = 0;
        // Pairs of first and last code points of ranges that are not measured. breakIndex steps by
        // two through the starts, and startCode - 1 stops at 65535, so the final 65536 is never
        // matched and breakIndex + 1 never runs past the array.
        int[] runBoundaries = {1, 31, 2043, 2303, 7037, 7423, 12353, 12543, 13312, 19903, 19968, 40895, 42183, 42751,
                55296, 64255, 65536};

        while (startCode <= 0xFFFF) {
            if (useBitmapFont) {
                delta = bitmapFont.charWidth((char) startCode++);
            } else {
                delta = getCharWidth(fontIndex, (char) startCode++);
            }
            glyphCounter++;
            int diff = delta - width;
            width = delta;
            int bitWidth = absInt(diff);

            // A new diff, or the first code point of a skipped range, closes the pending run of
            // repeats of prevWidth, which holds the previous diff.
            if (diff != prevWidth || startCode - 1 == runBoundaries[breakIndex]) {
                if (repeatCounter > 0) {
                    // Runs shorter than 4 are cheaper as literal codes, and this keeps a short
                    // count from ever being 1, 2 or 3, which are the escape codes.
                    if (repeatCounter < 4) {
                        for (int i = 0; i < repeatCounter; i++) {
                            writeBits(prevWidth, codeWidth);
                        }
                        repeatCounter = 0;
                    } else {
                        writeBits(codeMarker, codeWidth);
                        // By precedence this is 1 << (2 * codeWidth - 1), which is 128 for
                        // codeWidth 4. Longer runs use escape 2 and a 16-bit count.
                        if (repeatCounter <= (1 << (codeWidth << 1) - 1)) {
                            writeBits(repeatCounter, codeWidth << 1);
                            repeatCounter = 0;
                        } else {
                            writeBits(2, codeWidth << 1);
                            writeBits(repeatCounter, 16);
                            repeatCounter = 0;
                        }
                    }
                }
                // Each widening is written as marker plus escape 1 so a reader widens in step. The
                // width never shrinks.
                while (bitWidth >>> codeWidth - 1 != 0) {
                    writeBits(codeMarker, codeWidth);
                    writeBits(1, codeWidth << 1);
                    codeWidth++;
                    codeMarker = 1 << codeWidth - 1;
                }
                writeBits(diff, codeWidth);
            } else {
                repeatCounter++;
                continue;
            }
            // Skips a range: for (1,31), code point 1 was written above, this 0 covers 2, and 31 -
            // 1 - 1 = 29 pending repeats of diff 0 cover 3 to 31. Scanning resumes at 32. Skipped
            // code points are never measured and never counted in glyphCounter.
            if (startCode - 1 == runBoundaries[breakIndex]) {
                diff = 0;
                writeBits(diff, codeWidth);
                repeatCounter = runBoundaries[breakIndex + 1] - runBoundaries[breakIndex] - 1;
                startCode = runBoundaries[breakIndex + 1] + 1;
                breakIndex += 2;
            }
            prevWidth = diff;
        }
        // The final run always uses the long form, even when it is short.
        if (repeatCounter > 0) {
            writeBits(codeMarker, codeWidth);
            writeBits(2, codeWidth << 1);
            writeBits(repeatCounter, 16);
        }
        // Escape 3 ends the stream. A last partial byte is padded with zero bits at the low end.
        writeBits(codeMarker, codeWidth);
        writeBits(3, codeWidth << 1);
        if (bitCount != 0) {
            networkTask.write(bitBuffer << 8 - bitCount);
        }
    }

    private static void writeBits(int value, int count) {
        // Bits go out most significant first. value is masked to count bits. Bits pushed past bit
        // 31 were already emitted, since at most 7 stay pending.
        bitBuffer = (bitBuffer <<= count) | (value & (1 << count) - 1);
        bitCount += count;
        while (bitCount >= 8) {
            bitCount -= 8;
            networkTask.write(bitBuffer >> bitCount);
        }
    }

    private static int getAscent(int font) {
        if (usesLocaleFont(font)) {
            return BitmapFont.getFontHeight(font) + workBuffer[font];
        }
        // A non-positive baseline position falls back to the height plus workBuffer.
        return fontArray[font].getBaselinePosition() > 0 ? fontArray[font].getBaselinePosition() : fontArray[font].getHeight() + workBuffer[font];
    }

    public static boolean usesLocaleFont(int font) {
        // Fonts pair up: font >> 1 is matched against activeIndex, so fonts 2k and 2k+1 share it.
        return !compactFlag && activeIndex == (font >> 1) && BitmapFont.imageFonts[1] != null && BitmapFont.plainFonts[1] != null;
    }

    public static int getCharWidth(int font, int ch) {
        // With the glyph cache on, code points up to 2047 other than space are measured by drawing
        // them. -1 in blobs marks an entry not yet measured.
        if (glyphCacheEnabled && ch != 32 && ch <= 2047) {
            if (blobs[font][ch] != (byte) -1) {
                return blobs[font][ch];
            }
            int height = 0;
            for (int l = 0; l < fontArray.length; l++) {
                int fontHeight;
                if (usesLocaleFont(font)) {
                    fontHeight = BitmapFont.getFontHeight(font);
                } else {
                    fontHeight = fontArray[l].getHeight();
                }
                height = maxInt(height, fontHeight);
            }
            if (glyphImage == null) {
                glyphImage = Image.createImage(32, height);
            }

            Graphics graphics = glyphImage.getGraphics();
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 32, height);
            graphics.setColor(0);

            if (usesLocaleFont(font)) {
                BitmapFont bitmapFont = BitmapFont.getFont(font);
                bitmapFont.setColor(0);
                bitmapFont.drawChar(graphics, (char) ch, 0, 0);
            } else {
                graphics.setFont(fontArray[font]);
                graphics.drawChar((char) ch, 0, 0, 20);
            }
            int[] image = new int[32 * height];
            glyphImage.getRGB(image, 0, 32, 0, 0, 32, height);

            // The bottom-right pixel is taken as background. Scanning backwards, the first ink
            // pixel in a row gives that row's rightmost column, then k jumps to the row start so
            // the next step lands on the end of the previous row.
            int background = image[image.length - 1];
            int maxWidth = 0;
            for (int k = height * 32 - 1; k >= 0; k--) {
                if (image[k] != background) {
                    maxWidth = maxInt(k & 0x1F, maxWidth);
                    k &= ~0x1F;
                }
            }
            // Rightmost ink column plus 2: ink up to column 9 gives a width of 11.
            return blobs[font][ch] = (byte) (maxWidth + 2);
        }
        if (usesLocaleFont(font)) {
            return BitmapFont.getCharWidth(font, (char) ch);
        } else {
            return fontArray[font].charWidth((char) ch);
        }
    }

    /**
     * Returns value cubed modulo modulus: value squared mod m, then times value mod m. value must
     * have as many words as modulus, because the product lands at the front of multiplicand and
     * the copy takes its last words.
     */
    private static int[] modMultiply(int[] value, int[] modulus) {
        int[] result = new int[modulus.length];
        int[] multiplicand = new int[modulus.length << 1];
        multiplyWords(multiplicand, value, value);
        modReduce(multiplicand, modulus);
        System.arraycopy(multiplicand, multiplicand.length - result.length, result, 0, result.length);
        // multiplyWords adds into product, so product must start zeroed.
        for (int i = 0; i < multiplicand.length; i++) {
            multiplicand[i] = 0;
        }
        multiplyWords(multiplicand, result, value);
        modReduce(multiplicand, modulus);
        System.arraycopy(multiplicand, multiplicand.length - result.length, result, 0, result.length);
        return result;
    }

    /**
     * Schoolbook product of big-endian 32-bit word arrays, added into product, which needs at
     * least factorA.length + factorB.length words.
     */
    private static int[] multiplyWords(int[] product, int[] factorA, int[] factorB) {
        for (int i = factorB.length - 1; i >= 0; i--) {
            long digit = factorB[i] & 0xFFFFFFFFL;
            long carry = 0L;
            for (int j = factorA.length - 1; j >= 0; j--) {
                carry += digit * (factorA[j] & 0xFFFFFFFFL) + (product[i + j + 1] & 0xFFFFFFFFL);
                product[i + j + 1] = (int) carry;
                carry >>>= 32;
            }
            product[i] = (int) carry;
        }
        return product;
    }

    private static void modReduce(int[] value, int[] modulus) {
        // Shift-and-subtract long division on big-endian word arrays. For each bit shift from high
        // to 0, the modulus is shifted into shifted and subtracted from value while value is not
        // smaller, which leaves the remainder in value. valueSig and modSig index the first
        // nonzero words, so the modulus must have a nonzero word.
        int valueSig = value.length - significantWords(0, value);
        int modSig = modulus.length - significantWords(0, modulus);
        int shiftWords = value.length - valueSig - (modulus.length - modSig);
        int[] shifted = new int[modulus.length - modSig + shiftWords];
        for (int shift = shiftWords << 5; shift >= 0; --shift) {
            int wordShift = shift >>> 5;
            int bitShift = shift & 31;
            int modWords = modulus.length - modSig;
            int i;
            if (bitShift == 0) {
                System.arraycopy(modulus, modSig, shifted, shifted.length - modWords - wordShift, modWords);
            } else {
                int invShift = 32 - bitShift;
                int carry = modulus[modSig] >>> invShift;
                // A nonzero carry means the shifted modulus spills into one more word on the left.
                if (carry != 0) {
                    wordShift++;
                }
                i = shifted.length - modWords - wordShift;
                if (carry != 0) {
                    shifted[i++] = carry;
                }
                int prev = modulus[modSig];
                for (int j = modSig + 1; j < modWords; j++) {
                    int tmp = modulus[j];
                    shifted[i++] = (prev << bitShift | tmp >>> invShift);
                    prev = tmp;
                }
                shifted[i] = modulus[modWords + modSig - 1] << bitShift;
            }
            while (true) {
                int shiftedStart = shifted.length - modWords - wordShift;
                int[] shiftedLocal = shifted;
                int[] valueLocal = value;
                int vWords = valueLocal.length - significantWords(valueSig, valueLocal);
                int shWords = shiftedLocal.length - significantWords(shiftedStart, shiftedLocal);

                int sign = 0;

                // Magnitudes are compared first by significant word count, then word by word from
                // the top. sign is -1 when value is smaller, else 0.
                if (valueLocal.length - vWords != shiftedLocal.length - shWords) {
                    sign = valueLocal.length - vWords - (shiftedLocal.length - shWords);
                } else {
                    int vIndex = vWords;
                    int sIndex = shWords;
                    while (vIndex < valueLocal.length - 1 && valueLocal[vIndex] == shiftedLocal[sIndex]) {
                        vIndex++;
                        sIndex++;
                    }
                    long diff = (valueLocal[vIndex] & 0xFFFFFFFFL) - (shiftedLocal[sIndex] & 0xFFFFFFFFL);
                    sign = (int) (diff >> 63);
                }
                if (sign >= 0) {
                    int[] valArr = value;
                    int[] subArr = shifted;
                    int borrow = 0;
                    int curr = valArr.length - 1;
                    int subIdx = subArr.length - 1;
                    long sub;
                    do {
                        sub = (valArr[curr] & 0xFFFFFFFFL) - (subArr[subIdx--] & 0xFFFFFFFFL) + borrow;
                        valArr[curr--] = (int) sub;
                        borrow = (int) (sub >> 63);
                    } while (subIdx >= shiftedStart);
                    // Carries the borrow into the higher words of value.
                    while (curr >= valueSig && sub < 0L) {
                        sub = (valArr[curr] & 0xFFFFFFFFL) + borrow;
                        valArr[curr--] = (int) sub;
                    }
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Counts words from the first nonzero one to the end, or returns 0 when all are zero.
     */
    private static int significantWords(int start, int[] words) {
        while (words[start] == 0) {
            start++;
            if (start == words.length) {
                return 0;
            }
        }
        return words.length - start;
    }

    public static InputStream openResource(String name) {
        // A leading slash makes the name absolute, resolved from the root of the class path rather
        // than from the package of Browser.
        return loadClass("Browser").getResourceAsStream(TextUtils.ensureLeadingSlash(name));
    }

    /**
     * Any failure, not just a missing class, yields null.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (Throwable th) {
            return null;
        }
    }

    public static Object[] getRecord2(Vector records, int index) {
        if (records == null || index < 0 || index >= records.size()) {
            return null;
        }
        return (Object[]) records.elementAt(index);
    }

    public static int getIntAt(Object[] arr, int index) {
        return index >= 0 && index < arr.length && (arr[index] instanceof Integer) ? (Integer) arr[index] : 0;
    }

    public static void collectGarbage() {
        System.gc();
        try {
            // The pause gives the collector time to run before memory is measured. An interrupt
            // only shortens it.
            Thread.sleep(70L);
        } catch (InterruptedException e) {
        }
    }

    public static void estimateMemory(boolean force) {
        collectGarbage();
        if (unlimitedMemoryFlag) {
            memoryLimit = 1000000L;
            return;
        }

        if (lowMemoryFlag) {
            // This is 1.25 times free memory: 800000 free bytes give 1000000.
            memoryLimit = (Runtime.getRuntime().freeMemory() * 10L) >> 3;
            return;
        }

        // Keeps an earlier probe result unless forced.
        if (!force && cacheEnabledFlag && memoryLimit > 0L) {
            return;
        }

        collectGarbage();
        int chunk = 0;
        try {
            Vector v = new Vector(cacheSize2);
            // Allocates 8 KB blocks until cacheSize2 + 1 are held or allocation fails. The blocks
            // are dropped with v, so the next collection frees them.
            while (v.size() <= cacheSize2) {
                byte[] block = new byte[8192];
                v.addElement(block);
                chunk++;
            }
        } catch (Throwable throwable) {
        }
        collectGarbage();
        // chunk << 13 is chunk * 8192, so 100 blocks give 819204.
        memoryLimit = (chunk << 13) + 4;
        if (memoryTier == 6) {
            memoryLimit = minLong(memoryLimit, Runtime.getRuntime().freeMemory());
        }
    }

    public static void skipFully(InputStream in, long n) throws IOException {
        // skip can skip fewer bytes than asked, so the call repeats until n reaches 0.
        for (; n > 0L; n -= in.skip(n)) {
        }
    }

    public static void writeUInt16(DataOutputStream out, int value) {
        try {
            out.writeShort(value >> 8);
            out.write(value);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private static byte[] toBytes(int[] arr) {
        byte[] bytes = new byte[arr.length << 2];
        for (int i = bytes.length; --i >= 0; ) {
            bytes[i] = (byte) (arr[i >> 2] >> 8 * (3 - i % 4));
        }
        return bytes;
    }

    public static int[] toInts(byte[] arr, int offset, int length) {
        // Trailing bytes beyond a multiple of 4 are ignored.
        int[] v = new int[length >> 2];
        for (int i = v.length; --i >= 0; ) {
            v[i] = arr[offset + (i << 2)] << 24 | (arr[offset + (i << 2) + 1] & 0xFF) << 16 |
                    (arr[offset + (i << 2) + 2] & 0xFF) << 8 | arr[offset + (i << 2) + 3] & 0xFF;
        }
        return v;
    }

    public static int readInt32(byte[] bytes, int off) {
        // The first byte is not masked, so its sign becomes the sign of the result.
        return (bytes[off] << 24) + ((bytes[off + 1] & 0xff) << 16) + ((bytes[off + 2] & 0xff) << 8) + (bytes[off + 3] & 0xff);
    }

    public static int readUInt16(byte[] bytes, int off) {
        return ((bytes[off] & 0xff) << 8) + (bytes[off + 1] & 0xff);
    }

    public static int readUInt24(byte[] bytes, int off) {
        return ((bytes[off] & 0xff) << 16) + ((bytes[off + 1] & 0xff) << 8) + (bytes[off + 2] & 0xff);
    }

    public static void fromBytes(int[] target, byte[] source) {
        for (int i = 0; i < target.length; i++) {
            target[i] = ((source[i << 2] & 0xff) << 24) | ((source[(i << 2) + 1] & 0xff) << 16)
                    | ((source[(i << 2) + 2] & 0xff) << 8) | (source[(i << 2) + 3] & 0xff);
        }
    }

    public static String getSystemProperty(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            byte[] v = value.getBytes();
            CryptoContext.Crypto.feed(v, 0, v.length);
        }
        return value;
    }

    public static String getLowerProperty(String key) {
        try {
            // A missing property throws on toLowerCase and yields null.
            return System.getProperty(key).toLowerCase();
        } catch (Throwable th) {
            return null;
        }
    }

    public static boolean classExists(String name) {
        return loadClass(name) != null;
    }

    public static String stripRegionPrefix(String url) {
        if (url == null || url.length() <= 0) {
            return url;
        }

        // 47 is '/'. Strips a prefix of one or two characters that starts with a digit: "12/abc"
        // gives "abc", while "1/" stays as is because nothing follows the slash.
        int slashIndex = url.indexOf(47);
        if (!Character.isDigit(url.charAt(0)) || (slashIndex != 1 && slashIndex != 2) || slashIndex + 1 >= url.length()) {
            return url;
        }

        return url.substring(slashIndex + 1);
    }

    public static String stripHttpPrefix(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        int slashIndex = url.indexOf('/');
        if ((slashIndex != 1 && slashIndex != 2) || url.indexOf("http://") != slashIndex + 1) {
            return url;
        }

        if ((slashIndex == 1 && Character.isDigit(url.charAt(0))) ||
                ((slashIndex == 2 && (Character.isDigit(url.charAt(0)) || url.charAt(0) == 45) && Character.isDigit(url.charAt(1))))) {
            return url.substring(slashIndex + 1);
        }

        return url;
    }

    public static void advanceTimer(int delta) {
        // energy only grows while it is at most 160, so it can end above 160 by up to delta.
        if (energy <= 160) {
            energy += delta;
        }

        if (pendingFlag) {
            AppCanvas.instance.repaint();
            if (energy >= 160) {
                // Cleared first, so the save and notify happen once per pending period.
                pendingFlag = false;
                saveMainState(false);
                notifyWaiters((Object) CryptoContext.Crypto);
            }
        }
    }

    public static String loadLanguage() {
        byte[] data;
        // The stored record is used only when languageCount is 1 and parsing it returns an empty
        // string. Otherwise the count resets, the record is rewritten and the bundled pack is
        // loaded.
        if (languageCount == 1 && (data = readRecord("lp")) != null && loadLanguage(wrapLineReader(new ByteArrayInputStream(data))).length() == 0) {
            return "";
        } else {
            languageCount = 0;
            writeDataRecord();
            return loadLanguage(openResourceLineReader("l"));
        }
    }

    public static void loadResources(boolean flag, boolean flag1)
    {
        // At most two passes: if stored icons fail, useCustomIcons drops to 0 and the built-in
        // sheet is tried; a failure of the built-in sheet ends the loop silently.
        do
            try
            {
                if(useCustomIcons == 0)
                {
                    loadIconSheet(UiPainter.loadImageResource(iconFiles[0]), openResourceLineReader(iconFiles[1]), flag, flag1);
                    return;
                }
                byte abyte0[];
                loadIconSheet(UiPainter.decodeImage(abyte0 = readRecord("f"), 0, abyte0.length), wrapLineReader(new ByteArrayInputStream(readRecord("g"))), flag, flag1);
                return;
            }
            catch(Exception exception)
            {
                if(useCustomIcons == 1)
                {
                    // stored icons are broken: drop them and retry with the built-in sheet
                    useCustomIcons = 0;
                    deleteStore("f");
                    deleteStore("g");
                    writeDataRecord();
                    // Forces a full load on the retry, so the early stop after slot 0 does not
                    // apply.
                    flag1 = true;
                    continue;
                }
                break;
            }
        while(true);
    }

    private static int skipSpaces(char ac[], int i)
    {
        for(; i < ac.length && ac[i] == ' '; i++);
        return i;
    }

    private static final int parseIntAt(char ac[], int i, int ai[], int j)
    {
        String s = "0123456789";
        int k;
        for(k = i; k < ac.length; k++)
            if(s.indexOf(ac[k]) == -1)
                break;

        // -1 is passed as the fallback for an empty or non-numeric run; the returned index is
        // already past any trailing spaces.
        ai[j] = TextUtils.parseIntOrDefault(new String(ac, i, k - i), -1);
        return skipSpaces(ac, k);
    }

    // Each line reads "<group><n> x y w h" or "<group><n> = <group><m>", where group is '$', '@' or '&'.
    private static void loadIconSheet(Image image, LineReader linereader, boolean flag, boolean flag1) throws IOException
    {
        Image image1 = Image.createImage(1, 1);
        int ai[] = new int[8];
        try
        {
            String s;
            while((s = linereader.readLine()) != null)
            {
                char ac[] = s.toCharArray();
                int k1 = ai.length;
                // Every field starts at 0x80000000 so a missing value can be told apart from a
                // parsed 0 or the -1 that parseIntAt stores for an empty digit run.
                while(k1-- > 0)
                    ai[k1] = 0x80000000;
                if(ac.length != 0)
                {
                    int k = 0;
                    int i1 = ac.length;
                    char c;
                    // A ';' ends the useful part of the line, so text after it is ignored.
                    for(int i = 0; i < i1 && (c = ac[i++]) != ';'; i = skipSpaces(ac, i))
                    {
                        int l = 0;
                        int j1 = 0;
                        if(k == 0 && (c == '$' || (l = c == '@' ? 1 : 0) != 0 || (j1 = c == '&' ? 1 : 0) != 0))
                        {
                            if(l != 0)
                                hasNumericSections = true;
                            if(j1 != 0)
                                isTransparentCaption = true;
                            int j = skipSpaces(ac, i);
                            ai[0] = c == '$' ? 0 : c == '@' ? 1 : 2;
                            i = parseIntAt(ac, j, ai, 1);
                            k = 4;
                        }
                        if(k == 4)
                        {
                            int j2 = skipSpaces(ac, i);
                            if(ac[j2] == '=')
                            {
                                j2++;
                                int j3 = skipSpaces(ac, j2);
                                char c1 = ac[j3++];
                                ai[2] = c1 == '$' ? 0 : c1 == '@' ? 1 : 2;
                                parseIntAt(ac, j3, ai, 3);
                                break;
                            }
                            parseIntAt(ac, parseIntAt(ac, parseIntAt(ac, parseIntAt(ac, skipSpaces(ac, j2), ai, 4), ai, 5), ai, 6), ai, 7);
                            break;
                        }
                    }

                }
                if(ai[0] == 0x80000000 || ai[1] == 0x80000000)
                    continue;
                int j2_1 = groupOffset(ai[0], ai[1]);
                // With flag set, only slot 0 is read; slots from 525 up are ignored.
                if(flag && j2_1 != 0 || j2_1 == -1 || j2_1 >= 525)
                    continue;
                // An alias copies whatever the target slot holds at that moment, so the target
                // must appear earlier in the file or the alias copies null.
                if(ai[2] != 0x80000000 && ai[3] != 0x80000000)
                {
                    int l4;
                    if((l4 = groupOffset(ai[2], ai[3])) != -1 && l4 < 525)
                        AppCanvas.icons[j2_1] = AppCanvas.icons[l4];
                } else
                if(ai[6] > 0 && ai[7] > 0 && (j2_1 != 43 || !galleryMode || !isGalleryOverlay))
                    AppCanvas.icons[j2_1] = UiPainter.cropImage(image, ai[4], ai[5], ai[6], ai[7], 0);
                else
                    AppCanvas.icons[j2_1] = null;
                // When only slot 0 is wanted and no forced reload was asked for, reading stops as
                // soon as it has an image.
                if(flag && !flag1 && AppCanvas.icons[0] != null)
                    break;
                if(j2_1 == 36)
                {
                    titleHeight = AppCanvas.icons[j2_1].getHeight();
                    // A missing or 1-pixel-high slot 35 falls back to the image in slot 36.
                    if(AppCanvas.icons[35] == null || AppCanvas.icons[35].getHeight() == 1)
                        AppCanvas.icons[35] = AppCanvas.icons[36];
                } else
                if(j2_1 == 80)
                    softKeyHeight = AppCanvas.icons[j2_1].getHeight();
                else
                if(j2_1 == 17)
                    tabHeight = AppCanvas.icons[j2_1].getHeight();
            }
        }
        finally
        {
            closeQuietly(linereader);
        }
        // Every empty or zero-sized slot gets the shared 1x1 image, so later drawing code never
        // meets null here.
        int i3 = AppCanvas.icons.length;
        do
        {
            if(i3-- <= 0)
                break;
            if(AppCanvas.icons[i3] == null || AppCanvas.icons[i3].getWidth() == 0 || AppCanvas.icons[i3].getHeight() == 0)
                AppCanvas.icons[i3] = image1;
        } while(true);
        // Slots 44 to 48 are only staging images: they are copied to 51 to 55 when needed, then
        // cleared in every case, after the placeholder pass, so these five stay null.
        if(isXhtml5Mobile && preCachedImages)
        {
            AppCanvas.icons[51] = AppCanvas.icons[44];
            AppCanvas.icons[52] = AppCanvas.icons[45];
            AppCanvas.icons[53] = AppCanvas.icons[46];
            AppCanvas.icons[54] = AppCanvas.icons[47];
            AppCanvas.icons[55] = AppCanvas.icons[48];
        }
        AppCanvas.icons[44] = null;
        AppCanvas.icons[45] = null;
        AppCanvas.icons[46] = null;
        AppCanvas.icons[47] = null;
        AppCanvas.icons[48] = null;
    }

    // Maps a section group ('$' = 0, '@' = 1, '&' = 2) and its number to an icon slot.
    private static int groupOffset(int i, int j)
    {
        switch(i)
        {
        case 0:
            return j;

        case 1:
            return j + 109;

        case 2:
            return j + 444;
        }
        return -17;
    }

    public static void scaleIcons(int i)
    {
        for(int j = 0; j < AppCanvas.icons.length; j++)
            if(j == 43 && galleryMode && isGalleryOverlay)
            {
                AppCanvas.icons[j] = null;
            } else
            {
                int k = 0;
                if((i == 1 || i == 3 || i == 4) && (j > 0 && j <= 18 || j >= 23 && j <= 34 || j >= 39 && j <= 42 || j >= 67 && j <= 71 || j >= 81 && j <= 84 || j >= 89 && j <= 97 || j == 59 || j == 60 || j >= 444))
                    k = AppCanvas.rowHeight;
                else
                if(j == 38 || j == 37 || j == 36)
                    k = AppCanvas.titleIconHeight();
                else
                if(j == 80 || j == 35)
                    k = AppCanvas.barHeight - 2;
                else
                if(j == 107 || j == 58)
                    k = AppCanvas.rowHeight;
                else
                if(j == 86 && AppCanvas.icons[86].getHeight() > (AppCanvas.barHeight >> 1) - 2)
                    k = (AppCanvas.barHeight >> 1) - 2;
                if(k != 0)
                    AppCanvas.icons[j] = UiPainter.resizeImage(AppCanvas.icons[j], -1, k, autoScale, true);
                if(AppCanvas.icons[j] == null || AppCanvas.icons[j].getWidth() == 0 || AppCanvas.icons[j].getHeight() == 0)
                    AppCanvas.icons[j] = Image.createImage(1, 1);
            }

    }

    public static void saveResourcePair(Object aobj[])
    {
        try
        {
            // Old records are only deleted when both new parts are present; otherwise the built-in
            // icons are used.
            if(aobj != null && aobj[0] != null && aobj[1] != null)
            {
                deleteStore("f");
                deleteStore("g");
                writeRecord(-1, (byte[])aobj[0], "f", false);
                writeRecord(-1, (byte[])aobj[1], "g", false);
                return;
            }
            useCustomIcons = 0;
        }
        catch(Exception exception)
        {
            useCustomIcons = 0;
        }
        return;
    }

    public static void saveKlData(byte abyte0[])
    {
        try
        {
            if(abyte0 != null && abyte0.length > 0)
            {
                deleteStore("kl");
                writeRecord(-1, abyte0, "kl", false);
                return;
            }
            // Missing data, or a failed write, turns menuShown off.
            menuShown = 0;
        }
        catch(Exception exception)
        {
            menuShown = 0;
        }
        return;
    }

    public static void saveLpData(byte abyte0[])
    {
        try
        {
            if(abyte0 != null && abyte0.length > 0)
            {
                deleteStore("lp");
                writeRecord(-1, abyte0, "lp", false);
                return;
            }
            // Missing data, or a failed write, sets hueShiftMode back to 0.
            hueShiftMode = 0;
        }
        catch(Exception exception)
        {
            hueShiftMode = 0;
        }
        return;
    }

    public static void saveBkgData(byte abyte0[])
    {
        if(abyte0 != null && abyte0.length > 0)
        {
            deleteStore("bkg");
            writeRecord(-1, abyte0, "bkg", false);
        }
    }

    private static int sumCharWidths(int i, char ac[], int j, int k)
    {
        int l = 0;
        for(int i1 = j; i1 < j + k; i1++)
            l += getCharWidth(i, ac[i1]);

        return l;
    }

    public static void chainKeys(Vector vector)
    {
        if(!vector.isEmpty())
        {
            byte abyte0[] = new byte[16];
            for(int i = 0; i < vector.size(); i++)
                if(getIntAt((Object[])vector.elementAt(i), 5) != 82)
                {
                    // The parent array is only replaced when the bytes differ, so an equal
                    // existing array keeps its identity.
                    if(!keysEqual(abyte0, (byte[])((Object[])vector.elementAt(i))[8]))
                        ((Object[])vector.elementAt(i))[8] = abyte0;
                    // Each entry whose field 5 is not 82 gets the previous such entry's own key as
                    // its parent key; entries with 82 are skipped without breaking the chain.
                    abyte0 = (byte[])((Object[])vector.elementAt(i))[7];
                }

        }
    }

    private static void moveElement(Vector vector, int i, int j)
    {
        if(vector != null && i != -1 && i < vector.size() && j != -1 && j != i && j < vector.size())
        {
            swapElements(vector, i, j);
            notifyListChanged(vector);
        }
    }

    private static void notifyListChanged(Vector vector)
    {
        // The blocked list is persisted with the configuration; every other list goes through
        // saveList.
        if(vector == blockedList)
        {
            saveConfig();
            return;
        } else
        {
            saveList(vector, true);
            return;
        }
    }

    public static void moveElementTo(Vector vector, int i, int j)
    {
        if(vector != null && i != -1 && i < vector.size() && j != -1 && j != i)
        {
            // A target beyond the end pads the vector with nulls first.
            if(j + 1 > vector.size())
                vector.setSize(j + 1);
            vector.insertElementAt(vector.elementAt(i), j);
            // After the insert, the original sits at i when moving forward, or at i + 1 when
            // moving back; for example i = 3, j = 1 removes index 4.
            if(j > i)
                vector.removeElementAt(i);
            else
                vector.removeElementAt(i + 1);
            notifyListChanged(vector);
        }
    }

    private static byte[] newRandomKey()
    {
        byte abyte0[] = new byte[16];
        for(int i = 0; i < 16; i++)
            abyte0[i] = (byte)random.nextInt();

        return abyte0;
    }

    public static boolean regionMatchesIgnoreCase(String s, String s1, int i)
    {
        // Checks bounds first, so charAt never runs past either string.
        if(i < 0 || i > s.length() - s1.length())
            return false;
        for(int j = s1.length() - 1; j >= 0; j--)
            if(Character.toLowerCase(s.charAt(j + i)) != Character.toLowerCase(s1.charAt(j)))
                return false;

        return true;
    }

    public static boolean keysEqual(byte abyte0[], byte abyte1[])
    {
        if(abyte0 == null || abyte1 == null)
            return false;
        // Only the first 16 bytes are compared; a null on either side counts as unequal, and a
        // shorter array throws.
        for(int i = 0; i < 16; i++)
            if(abyte0[i] != abyte1[i])
                return false;

        return true;
    }

    public static int indexOfKey(Vector vector, byte abyte0[], boolean flag)
    {
        for(int i = 0; i < vector.size(); i++)
            if(keysEqual(abyte0, (byte[])((Object[])vector.elementAt(i))[flag ? 8 : 7]))
                return i;

        return -1;
    }

    public static void replaceChar(StringBuffer stringbuffer, int i, int j)
    {
        for(int k = 0; k < stringbuffer.length(); k++)
            if(stringbuffer.charAt(k) == i)
                if(j == 0)
                {
                    stringbuffer.deleteCharAt(k);
                    // Steps back so the character shifted into position k is checked too.
                    k--;
                } else
                {
                    stringbuffer.setCharAt(k, (char)j);
                }

    }

    public static Object[] newEntry(boolean flag)
    {
        // The flag is ignored: this always builds a full entry with keys.
        return createEntry(true);
    }

    public static Object[] createEntry(boolean flag)
    {
        Object aobj[];
        (aobj = new Object[10])[0] = flag ? getWwwPrefix() : "";
        aobj[1] = "";
        aobj[3] = new Integer(0);
        if(flag)
        {
            aobj[4] = new Integer(2);
            aobj[5] = new Integer(97);
            aobj[6] = new Integer(0);
            assignKeys(aobj);
        }
        aobj[9] = "/";
        return aobj;
    }

    // Gives the entry a fresh own key and the shared all-0xFF parent key.
    public static void assignKeys(Object aobj[])
    {
        aobj[7] = newRandomKey();
        if(unsetKey == null)
        {
            unsetKey = new byte[16];
            for(int i = 0; i < 16; i++)
                unsetKey[i] = -1;

        }
        // All entries share this one array, so changing its bytes would change the parent key of
        // every entry using it.
        aobj[8] = unsetKey;
    }

    public static Object[] copyArray(Object aobj[])
    {
        if(aobj == null)
            return null;
        Object aobj1[] = new Object[aobj.length];
        // Shallow copy: elements, including key arrays, are shared with the source.
        for(int i = aobj.length - 1; i >= 0; i--)
            aobj1[i] = aobj[i];

        return aobj1;
    }

    private static String[] copyStrings(String as[])
    {
        if(as == null)
            return null;
        String as1[] = new String[as.length];
        for(int i = as.length - 1; i >= 0; i--)
            as1[i] = as[i];

        return as1;
    }

    public static String openBookmark(int i, int j, boolean flag)
    {
        Object aobj[] = null;
        String s = null;
        // With numericKeys, directional and other key codes are turned into digit character codes
        // before lookup.
        if(numericKeys)
            switch(j)
            {
            case 1:
                j = 50;
                break;

            case 5:
                j = 54;
                break;

            case 9:
                j = 49;
                break;

            case 12:
                j = 57;
                break;

            case 10:
                j = 51;
                break;

            case 8:
                j = 53;
                break;

            case 11:
                j = 55;
                break;

            case 2:
                j = 52;
                break;

            case 6:
                j = 56;
                break;

            case 48:
                j = 48;
                break;
            }
        // Only with i = 42 ('*'): '1' to '9' pick bookmarks 0 to 8 and '0' picks bookmark 9
        // through 58.
        if(i == 42)
        {
            if(j == 48)
                j = 58;
            // Returns null unless the chosen bookmark exists and isValidHost is false for it.
            if(j >= 49 && j <= 58 && (aobj = getRecord2(bookmarks, j - 49)) != null && !isValidHost(aobj))
            {
                s = TextUtils.concat2("ext:", (String)aobj[0]);
                String s1 = (String)aobj[1];
                Url.stripScheme(s1 == null || s1.length() == 0 ? s : s1);
            }
        }
        return s;
    }

    public static long currentTime(boolean flag, boolean flag1)
    {
        long l = System.currentTimeMillis();
        if(flag1)
            l = TextUtils.adjustTime(l);
        // Adds 30 minutes (1,800,000 ms).
        if(flag)
            l += 1800000L;
        return l;
    }

    public static String replaceFirst(String s, String s1, String s2)
    {
        int i = s.indexOf(s1);
        if(i < 0)
            return s;
        else
            return TextUtils.concat3(s.substring(0, i), s2, s.substring(i + s1.length()));
    }

    public static String toHexPadded(int i, int j)
    {
        // Left-pads with up to seven zeros, then keeps the last j digits: i = 255, j = 4 gives
        // "00FF". j above 7 plus the digit count throws, and a longer value loses its high digits.
        String s = TextUtils.concat2("0000000", Integer.toHexString(i).toUpperCase());
        return s.substring(s.length() - j);
    }

    public static int getCharAdvance(int i, int j, int k)
    {
        int l;
        // Indexes from 6 up are bitmap fonts; below that, platform fonts or the locale font.
        if((l = resolveFontIndex(i, k)) >= 6)
            return BitmapFont.getFont(l).charWidth(j);
        else
            return getCharWidth(l, j);
    }

    public static int getCharHeight(int i, int j)
    {
        int k;
        if((k = resolveFontIndex(i, j)) >= 6)
            return BitmapFont.getFontHeight(k);
        if(usesLocaleFont(k))
            return BitmapFont.getFontHeight(k) + charAdvance[k] + workBuffer[k];
        else
            return fontArray[k].getHeight() + charAdvance[k] + workBuffer[k];
    }

    public static int measureChars(int i, char ac[], int j)
    {
        return measureCharsAt(i, ac, 0, ac.length, j);
    }

    public static int measureCharsAt(int i, char ac[], int j, int k, int l)
    {
        int i1;
        if((i1 = resolveFontIndex(i, l)) < 6 && !usesLocaleFont(i1))
        {
            if(!glyphCacheEnabled)
                return fontArray[i1].charsWidth(ac, j, k);
            else
                return sumCharWidths(i1, ac, j, k);
        } else
        {
            return BitmapFont.getFont(i1).measureChars(ac, j, k);
        }
    }

    public static int measureString(int i, String s, int j)
    {
        int k;
        if((k = resolveFontIndex(i, j)) < 6 && !usesLocaleFont(k))
        {
            if(!glyphCacheEnabled)
                return fontArray[k].stringWidth(s);
            else
                return sumCharWidths(k, s.toCharArray(), 0, s.length());
        } else
        {
            return BitmapFont.getFont(k).measureString(s);
        }
    }

    public static int resolveFontIndex(int i, int j)
    {
        int base = j != 0 ? j != 1 ? j != 2 ? j != 3 ? largeFontIndex : gemCount : boldFontIndex : altFontIndex != -1 ? altFontIndex : baseFontIndex : baseFontIndex;
        // Style j picks a base (1 uses altFontIndex unless it is -1); the table is read at i + 2 *
        // base, and bit 0 of the result comes from i: i = 1, base = 2 reads entry 5.
        return clampInt(i + (base << 1), 0, limitedFonts ? 4 : 6) & 0xfffffffe | i & 1;
    }

    public static String extractParam(String s, String s1)
    {
        if(s == null || s1 == null)
            return null;
        // Wrapping in '&' lets the first and last parameters match like the rest; a bare name with
        // no '=' yields "".
        String s2 = TextUtils.concat3("&", s, "&");
        if(s2.indexOf(TextUtils.concat3("&", s1, "&")) >= 0)
            return "";
        int i;
        if((i = s2.indexOf(TextUtils.concat3("&", s1, "="))) < 0)
            return null;
        int k = i + (s1.length() + 2);
        String s4 = s2.substring(k, s2.indexOf('&', k));
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).ensureCapacity(s4.length());
        int j;
        // decode %XX escapes
        for(; (j = s4.indexOf('%')) >= 0; s4 = s4.substring(j + 3, s4.length()))
            stringbuffer.append(s4.substring(0, j)).append((char)Integer.parseInt(s4.substring(j + 1, j + 3), 16));

        return stringbuffer.append(s4).toString();
    }

    public static int subtractBorder(int i)
    {
        return i - (baseFontIndex << 1);
    }

    // Renders the sample text off-screen and widens the stored top/bottom padding of the font to fit its ink.
    private static void cacheFontMetrics(int i, String s)
    {
        if(s.length() == 0)
            return;
        if(i >= 6)
            return;
        Font font = null;
        int l = 0;
        int j = 0;
        int k1 = 0;
        try
        {
            int i1;
            int k;
            int j1;
            if(usesLocaleFont(i))
            {
                i1 = BitmapFont.getFont(i).measureString(s);
                k = BitmapFont.getCharWidth(i, s.charAt(0));
                j1 = BitmapFont.getFontHeight(i) + 10;
            } else
            {
                i1 = (font = fontArray[i]).stringWidth(s);
                k = font.charWidth(s.charAt(0));
                j1 = font.getHeight() + 10;
            }
            if(i1 == 0 || j1 == 0)
                return;
            Image image = Image.createImage(i1, j1);
            Graphics g = image.getGraphics();
            int ai[] = new int[i1];
            UiPainter.fillColorRect(g, 0, 0, i1, j1, 0xffffff, true);
            // The background is read back from the image, because the device may store the filled
            // white as a different pixel value.
            image.getRGB(ai, 0, 1, 0, 0, 1, 1);
            int j2 = ai[0];
            g.setColor(0);
            if(usesLocaleFont(i))
            {
                BitmapFont bitmapfont;
                (bitmapfont = BitmapFont.getFont(i)).setColor(0);
                int l1 = 0;
                for(int i4 = 0; i4 < s.length(); i4++)
                    l1 += bitmapfont.drawChar(g, s.charAt(i4), l1, 10);

            } else
            {
                g.setFont(font);
                g.drawString(s, 0, 10, 0);
            }
            int k2 = 0;
            int j3 = 0;
            boolean flag = false;
            int i3 = 0;
            // Rows are scanned bottom to top: the first row with ink sets j3 (lowest ink), the
            // last one sets k2 (topmost ink), both relative to the font box drawn from y = 10.
            for(int k3 = j1 - 1; k3 >= 0; k3--)
            {
                image.getRGB(ai, 0, i1, 0, k3, i1, 1);
                for(int l3 = 0; l3 < i1; l3++)
                    if(ai[l3] != j2)
                    {
                        if(!flag)
                        {
                            flag = true;
                            // Lowest ink in the bottom row gives 0; ink ending two rows higher
                            // gives -2.
                            j3 = (k3 + 1) - j1;
                        }
                        // Ends up telling whether the last ink pixel found in the topmost ink row
                        // lies right of the first character's width.
                        i3 = l3 >= k ? 1 : 0;
                        k2 = -k3;
                    }

            }

            if(i3 != 0)
                k2++;
            if(numericKeys || menuDisplayFlag)
            {
                k2++;
                j3++;
            }
            // Text is drawn at y = 10, so topmost ink in row 8 gives k2 = -8 and adds 2 pixels of
            // top padding.
            charAdvance[i] = (byte)addClamped(charAdvance[i], k2 + 10 + baseLineOffset);
            workBuffer[i] = (byte)addClamped(workBuffer[i], j3 + ascentOffset);
            return;
        }
        catch(Exception exception)
        {
            if(usesLocaleFont(i))
            {
                byteCache = null;
                BitmapFont.plainFonts[1] = null;
                BitmapFont.imageFonts[1] = null;
                localeFontIndex = -1;
                writeDataRecord();
                // A failing locale font is dropped and the change saved before the error is
                // raised; failures with other fonts are ignored.
                throw new RuntimeException();
            }
        }
    }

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
        Image image = Image.createImage(Settings.maxInt(font.charWidth(first), 1), font.getHeight());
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
            } else if (obj instanceof java.io.Reader) {
                ((java.io.Reader) obj).close();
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
     * @param start index of the first byte to decode
     * @param len number of bytes to decode
     * @param countOnly passed on to decodeUtf8Into as its trackPos flag
     */
    public static String decodeUtf8(byte[] data, int start, int len, boolean countOnly) {
        // Each input byte yields at most one char, so len chars is always enough room.
        char[] chars = new char[len];
        int resultLen = decodeUtf8Into(data, start, len, chars, countOnly);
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
        CryptoContext.Crypto.seed(now);
    }

    /**
     * Find a URL in the bookmark list
     *
     * @return index, or -1 if not found
     */
    protected static int findBookmarkIndex(String target, String myDomain) {
        if (historyList == null || TextUtils.isEmpty(target)) {
            return -1;
        }

        int count = historyList.size();
        Object[] entry;
        StringBuffer sb = new StringBuffer(0);
        int partialMatchIdx = -1; // first entry matched by its fragment only

        for (int i = 0; i < count; i++) {
            if (historyList.elementAt(i) == null) {
                continue;
            }
            entry = (Object[]) historyList.elementAt(i);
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
            if (TextUtils.isNotEmpty(category)) {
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
        for (int i = 0; i < historyList.size(); i++) {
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
        Session session = AppCanvas.instance.currentSession;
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
            syncTree = bookmarkPage = new FileTree(45073, 7, false);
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
            temp = createEntry(true);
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
            CryptoContext.Crypto.resetCrypto();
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
                FileTree.normalizeEntries(Settings.bookmarkPage.entries, false, false);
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
            AppCanvas.instance.resetIdle();
        } else {
            AppCanvas.instance.cancelPending();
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
        if (TextUtils.isNotEmpty(text) || completedOnce) {
            store.writeText(TextUtils.nullToEmpty(text));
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

        int[] lineStarts = TextUtils.findLineStarts(text, 0, textLen);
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
            int lineWidth = measureCharsAt(font, text, lineStart, lineLen, 0);
            int lineHeightSeg = lineY;
            if (i == findSegmentIndex(selStart, lineStarts)) {
                inSelection = true;
                lineStart = selStart;
                int prefixStart = selStart - lineStarts[i];
                prefixStart = measureCharsAt(font, text, lineStarts[i], prefixStart, 0);
                lineX += prefixStart;
                lineWidth -= prefixStart;
            }

            if (i == findSegmentIndex(selEnd, lineStarts)) {
                inSelection = false;
                selectionActive = true;
                // When start and end share a line, lineStart was moved to selStart above, so only
                // the selected span is measured.
                int prefixEnd = selEnd - lineStart;
                prefixEnd = measureCharsAt(font, text, lineStart, prefixEnd, 0);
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

        if (!JobQueue.initialized) {
            JobQueue.checkFolder();
        }

        JobQueue.baseUrl = url;
        JobQueue.defaultName = JobQueue.getDefaultName();
        JobQueue.saveDir = "";
    }

    /**
     * Returns 2 when sess is current, 1 when it tops some stack (making that stack current if
     * delete is set), else 0.
     */
    public static int findScreenInStack(Session sess, boolean delete) {
        if (AppCanvas.instance.currentSession != sess) {
            for (int i = ViewStack.stacks.length; --i >= 0;) {
                if (ViewStack.stacks[i] != null && ViewStack.stacks[i].lastElement() == sess) {
                    if (delete) {
                        ViewStack.setCurrentIndex(i, false);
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
        ServerConnection con = null;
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
                if (bufferSize2 == -1 && (fireRate == serverIndex || !autoFire)) {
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
                    ? recordScore == 2 && (bufferSize2 != 2 || doubleXp)
                    : recordScore == 1 && bufferSize2 != 2);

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
                sess.setBackend((ServerConnection) null);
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
            con = new ServerConnection(2, 2, 2);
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
                    startThreadWithPriority(screen, 5);
                }
            }
        }
    }

    public static String buildStatusText() {
        StringBuffer text = new StringBuffer();
        int count;
        if ((count = JobQueue.countActive() + (JobQueue.pendingTasks == null ? 0 : JobQueue.pendingTasks.size())) > 0) {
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
            int i = TextUtils.utf8Length((String) value);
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
            in = openDataStream(64);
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
            operaUrl = TextUtils.prefixed("opera:", in.readUTF());
        } catch (Throwable e) {
        }

        closeQuietly(in);
    }

    public static synchronized void loadSettingsRecord() {
        DataInputStream in = null;
        // the stored host is looked up in the server list below
        if (hostList == null) {
            hostList = getServerNames();
        }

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
                setMenuLabel(null, 1, key, false);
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
            appName = in.readUTF();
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

            skipFully(in, 32);
            keySeed = in.readLong();
            in.readFully(Session.sessionId);
            fontData = new byte[in.readUnsignedByte()];
            in.readFully(fontData);
            // The length is stored as a count of ints, e.g. 3 gives 12 bytes.
            int len = in.readUnsignedShort() << 2;
            byte[] table;
            if (len > 0) {
                in.readFully(table = new byte[len]);
                itemCounts = toInts(table, 0, len);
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
                bufferSize2 = in.readInt();
                alertOn = in.readBoolean();
                entriesChanged = in.readBoolean();
                keyIndex = in.readInt();
                // An empty token falls back to defaultHost, which loadAccountInfo sets, so that
                // load should run first.
                if (TextUtils.isEmpty(authToken = in.readUTF())) {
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

	// Writes the "s" record; a failed write resets the store and is tried once more.
	public static synchronized void saveMainState(boolean force) {
		DataOutputStream out = null;
		ByteArrayOutputStream buffer = null;
		int attempt = 0;
		int retry = 0;
		// Runs once normally. If the store rejects the record, retry becomes 1, and since attempt
		// is then 1 the test becomes attempt < 2, so exactly one more pass runs. After a second
		// failure attempt is 2 and the loop stops, so there are never more than two writes.
		while(retry != 0?attempt < 2:attempt <= 0) {
			buffer = new ByteArrayOutputStream();

			try {
				out = new DataOutputStream(buffer);
				out.write((byte)'\t');
				// The field order from here on is the record layout. Inserting, removing or
				// reordering a write moves every field after it.
				out.writeUTF(getMenuLabel(1, null));
				out.writeUTF(randomTitle());
				// A single byte of 0 or 2: the mic flag sits in bit 1, not bit 0, so a reader must
				// test that bit rather than treat the byte as a boolean.
				out.write((hasMic?1:0) << 1);
				out.writeBoolean(energy >= 160);
				// Fourteen zero bytes of fixed width. Changing the count shifts every later field
				// in the record.
				out.write(new byte[14]);
				out.write((byte)':');
				out.writeBoolean(allowCookies);
				out.writeInt(pollSeconds);
				out.writeBoolean(hasP);
				out.writeBoolean(flipped);
				out.writeBoolean(hasPremiumPack);
				out.writeBoolean(hasA);
				out.writeInt(rank);
				out.writeInt(timeZoneMinute);
				out.writeInt(pageCount);
				out.writeInt(maxRetries);
				out.writeLong(memoryLimit);
				out.writeLong(lastSaveTime);
				// writeUTF throws on a null string and on strings over 65535 encoded bytes.
				// appName, deviceId, authToken, bannerText, hostSuffix, email and the
				// ProfileInfo strings must be non-null for the writes to get past them.
				out.writeUTF(appName);
				out.writeInt(retryCount);
				out.writeInt(checksum);
				out.writeInt(baseFontIndex);
				out.writeBoolean(false);
				out.write(frameRate);
				out.writeInt(0);
				out.writeBoolean(false);
				out.writeUTF("");
				out.writeBoolean(wantsRestart);
				// write() stores only the low byte of recordScore and fireRate, so values outside
				// 0 to 255 are not kept; 300 is stored as 44.
				out.write(recordScore);
				out.write(fireRate);
				out.writeBoolean(autoFire);
				// The 32-byte block is regenerated on every save, so two saves of unchanged state
				// do not produce identical records.
				byte[] token = new byte[32];
				CryptoContext.Crypto.nextBytes(token);
				CryptoContext.Crypto.process(token, 0, 32);
				out.write(token);
				out.writeLong(keySeed);
				out.write(Session.sessionId);
				// write() keeps only the low 8 bits, so the length round-trips only for 0 to 255
				// bytes. For example, a 300-byte fontData is stored with the length 44.
				out.write(fontData.length);
				out.write(fontData);
				byte[] packed;
				// A null array is written as a count of 0 with no body, so on reading it cannot be
				// told apart from an empty array.
				if(itemCounts != null) {
					out.writeShort(itemCounts.length);
					packed = toBytes(itemCounts);
					out.write(packed);
				} else {
					out.writeShort(0);
				}

				if(encryptedKeys != null) {
					out.writeShort(encryptedKeys.length);
					packed = toBytes(encryptedKeys);
					out.write(packed);
				} else {
					out.writeShort(0);
				}

				out.writeBoolean(historyLoaded);
				out.writeBoolean(hasQ);
				out.writeBoolean(hasA4);
				out.writeBoolean(false);
				out.writeBoolean(hasExtra && !softMode);
				out.writeBoolean(hasDebugFlag);
				out.writeUTF(AppCanvas.lastText);
				out.writeInt(AppCanvas.lastPosition);
				out.writeInt(AppCanvas.lastOffset);
				out.writeBoolean(AppCanvas.lastSelected);
				out.writeBoolean(AppCanvas.lastVisible);
				out.writeUTF(AppCanvas.lastTitle);
				out.writeUTF(AppCanvas.lastLabel);
				out.write(AppCanvas.lastMode);
				out.writeBoolean(false);
				out.writeBoolean(false);
				out.write(0);
				out.writeBoolean(false);
				out.writeBoolean(false);
				out.writeBoolean(false);
				out.writeBoolean(duplicatesRemoved);
				out.writeBoolean(pingOk);
				out.writeInt(0);
				out.writeUTF("");
				out.writeBoolean(false);
				out.writeByte(0);
				out.writeBoolean(false);
				out.writeBoolean(hasCamera);
				out.writeBoolean(hasBFlag);
				out.writeBoolean(hasKFlag);
				out.writeInt(levelCount);
				out.writeInt(tileThird);
				out.writeLong(totalPlayTime);
				out.writeUTF(deviceId);
				out.writeBoolean(doubleXp);
				out.writeInt(bufferSize2);
				out.writeBoolean(alertOn);
				out.writeBoolean(entriesChanged);
				out.writeInt(keyIndex);
				out.writeUTF(authToken);
				out.writeUTF(bannerText);
				out.writeUTF(hostSuffix);
				out.writeUTF(email);
				// Reached only if every write above completed without an exception, so bonusActive
				// stays set when building the record fails partway.
				bonusActive = false;
			} catch (Exception e) {
				;
			}

			byte[] record = buffer.toByteArray();
			retry = 0;
			// On failure the state is reset, the bookmarks are emptied and the "h42" store is
			// deleted before the retry, so the second write runs against a cleared store.
			if(!replaceRecords("s", record, null, force)) {
				retry = 1;
				shrinkImageCache(1, null);
				bookmarks2.removeAllElements();
				deleteStore("h42");
			}
			attempt++;
		}

		closeQuietly(buffer);
		closeQuietly(out);
	}

	// Reads the "n" record, which starts with the marker byte 110.
	public static boolean loadGeneralState() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		parse: {
			try {
				Vector records = readAllRecords("n");
				// A missing or empty "n" record list throws here and ends in a false return with
				// no field changed.
				data = new DataInputStream(input = new ByteArrayInputStream((byte[])records.firstElement()));
				if(data.readUnsignedByte() != 110) {
					break parse;
				}

				// Fields are assigned as they are read, so a truncated record leaves the earlier
				// fields updated and the later ones unchanged even though false is returned.
				dialogOpen = data.readBoolean();
				hasCredentials = data.readBoolean();
				hasMap = data.readBoolean();
				autoLogin = data.readBoolean();
				saveForms = data.readBoolean();
				bonusEnabled = data.readBoolean();
				hasError = data.readBoolean();
				fullscreen = data.readBoolean();
				compactMode = data.readBoolean();
				fontSize3 = data.readInt();
				historyLimit = data.readInt();
				audioEnabled = data.readBoolean();
				screenHeight = data.readInt();
				// These three reads discard the false, 2000 and 2500 that saveGeneralState writes
				// at the same position.
				data.readBoolean();
				data.readInt();
				data.readInt();
				gzipEnabled = data.readBoolean();
				keyboardLock = data.readBoolean();
				dataVersion = data.readInt();
				readTimeoutMs = data.readInt();
				gameOver = data.readBoolean();
				soundMuted = data.readBoolean();
				String title = data.readUTF();
				// An invalid stored title is skipped, so currentTitle2 keeps its previous value.
				if(TextUtils.isNotEmpty(title)) {
					currentTitle2 = title;
				}

				hasHint = data.readBoolean();
				hasShop = data.readBoolean();
				hasRank = data.readBoolean();
				hasBonus = data.readBoolean();
				hasBoss = data.readBoolean();
				exitRequested = data.readBoolean();
				acceptedTerms = data.readBoolean();
				colorScheme = data.readInt();
				counter = data.readInt();
				needsUpdate = data.readBoolean();
				inputLocked = data.readBoolean();
				hardMode = data.readBoolean();
				completedOnce = data.readBoolean();
				clearCookies = data.readBoolean();
				pinEnabled = data.readBoolean();
				lastAction = data.readInt();
				debugMode = data.readBoolean();
				resumeTime = data.readInt();
				cookieStyle = data.readInt();
				hitbox = data.readInt();
				bufferSize = data.readInt();
				debugBuild = data.readBoolean();
				ammo = data.readInt();
				hasRewards = data.readBoolean();
				hasTutorial = data.readBoolean();
				fileCount = data.readInt();
				hasIntro = data.readBoolean();
				ViewState.mode = data.readInt();
				DisplayConfig.currentValue = TextUtils.nullToEmpty(data.readUTF());
				// The list is stored joined by ';', so an entry that contains ';' comes back as
				// several entries.
				cookieList = TextUtils.splitByChar(data.readUTF(), 0, ';');
				lives = data.readInt();
				autoSave = data.readBoolean();
				bonusTimer = data.readInt();
				delayMs = data.readInt();
				minTimeout = data.readInt();
				maxTimeout = data.readInt();
			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				return false;
			} catch (Throwable e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				throw e;
			}

			closeQuietly(input);
			closeQuietly((Object)data);
			return true;
		}

		closeQuietly(input);
		closeQuietly((Object)data);
		return false;
	}

	// Writes the "n" record read back by loadGeneralState.
	public static synchronized void saveGeneralState() {
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;

		try {
			out = new DataOutputStream(buffer = new ByteArrayOutputStream());
			// Every field below must match the read order in loadGeneralState exactly.
			out.writeByte(110);
			out.writeBoolean(dialogOpen);
			out.writeBoolean(hasCredentials);
			out.writeBoolean(hasMap);
			out.writeBoolean(autoLogin);
			out.writeBoolean(saveForms);
			out.writeBoolean(bonusEnabled);
			out.writeBoolean(hasError);
			out.writeBoolean(fullscreen);
			out.writeBoolean(compactMode);
			out.writeInt(fontSize3);
			out.writeInt(historyLimit);
			out.writeBoolean(audioEnabled);
			out.writeInt(screenHeight);
			// Fixed placeholder values that loadGeneralState reads and discards. They only hold
			// the layout in place.
			out.writeBoolean(false);
			out.writeInt(2000);
			out.writeInt(2500);
			out.writeBoolean(gzipEnabled);
			out.writeBoolean(keyboardLock);
			out.writeInt(dataVersion);
			out.writeInt(readTimeoutMs);
			out.writeBoolean(gameOver);
			out.writeBoolean(soundMuted);
			out.writeUTF(TextUtils.nullToEmpty(currentTitle2));
			out.writeBoolean(hasHint);
			out.writeBoolean(hasShop);
			out.writeBoolean(hasRank);
			out.writeBoolean(hasBonus);
			out.writeBoolean(hasBoss);
			out.writeBoolean(exitRequested);
			out.writeBoolean(acceptedTerms);
			out.writeInt(colorScheme);
			out.writeInt(counter);
			out.writeBoolean(needsUpdate);
			out.writeBoolean(inputLocked);
			out.writeBoolean(hardMode);
			out.writeBoolean(completedOnce);
			out.writeBoolean(clearCookies);
			out.writeBoolean(pinEnabled);
			out.writeInt(lastAction);
			out.writeBoolean(debugMode);
			out.writeInt(resumeTime);
			out.writeInt(cookieStyle);
			out.writeInt(hitbox);
			out.writeInt(bufferSize);
			out.writeBoolean(debugBuild);
			out.writeInt(ammo);
			out.writeBoolean(hasRewards);
			out.writeBoolean(hasTutorial);
			out.writeInt(fileCount);
			out.writeBoolean(hasIntro);
			out.writeInt(ViewState.mode);
			out.writeUTF(DisplayConfig.getCurrentValue());
			out.writeUTF(TextUtils.joinWithSemicolon(cookieList, ';'));
			out.writeInt(lives);
			out.writeBoolean(autoSave);
			out.writeInt(bonusTimer);
			out.writeInt(delayMs);
			out.writeInt(minTimeout);
			out.writeInt(maxTimeout);
			// needsSave is cleared only when the store accepts the record. An exception while
			// writing the fields also leaves it set.
			boolean saved = replaceRecords("n", buffer.toByteArray(), null, false);
			if(saved) {
				needsSave = false;
			}
		} catch (Exception e) {
			;
		}

		closeQuietly(buffer);
		closeQuietly(out);
	}

	// Reads the "hs" record, which starts with the marker byte 104.
	private static boolean loadFlagsAndCounters() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		parse: {
			try {
				if(flagStates == null) {
					// Allocated only once, with the flagCount current at the first load. A later
					// change to flagCount does not resize it.
					flagStates = new boolean[flagCount];
				}

				byte[] record = readRecord("hs");
				if(record == null) {
					break parse;
				}

				data = new DataInputStream(input = new ByteArrayInputStream(record));
				if(data.readUnsignedByte() != 104) {
					break parse;
				}

				int flagTotal = data.readInt();

				// A stored flag total larger than flagStates throws
				// ArrayIndexOutOfBoundsException. Load then returns false with the flags before
				// that index already overwritten.
				for(int i = 0; i < flagTotal; ++i) {
					flagStates[i] = data.readBoolean();
				}

				int counterTotal = data.readInt();

				for(int i = 0; i < counterTotal; ++i) {
					// counters must already be allocated and hold at least the stored count, or
					// the load fails the same way.
					counters[i] = data.readInt();
				}
				sentBytes = counters[0];
				receivedByteCount = counters[1];
				lastTickTime = counters[2];
				lastPlayTime2 = counters[3];
			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				return false;
			} catch (Throwable e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				throw e;
			}

			closeQuietly(input);
			closeQuietly((Object)data);
			return true;
		}

		closeQuietly(input);
		closeQuietly((Object)data);
		return false;
	}

	// Writes the "hs" record read back by loadFlagsAndCounters.
	private static void saveFlagsAndCounters() {
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;

		try {
			out = new DataOutputStream(buffer = new ByteArrayOutputStream());
			out.writeByte(104);
			int total = flagCount;
			out.writeInt(total);

			for(int i = 0; i < total; ++i) {
				// flagStates must hold at least flagCount entries and counters must be non-null,
				// or nothing is stored.
				out.writeBoolean(flagStates[i]);
			}

			total = counters.length;
			out.writeInt(total);

			for(int i = 0; i < total; ++i) {
				out.writeInt(counters[i]);
			}

			byte[] record = buffer.toByteArray();
			// The store result is not checked, so a rejected write is not reported to the caller.
			replaceRecords("hs", record, null, false);
		} catch (Exception e) {
			;
		}

		closeQuietly(buffer);
		closeQuietly(out);
	}

	// Reads the "d" record, which starts with the marker byte 100.
	public static boolean loadMainState() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		parse: {
			try {
				Vector records = readAllRecords("d");
				// An empty record list makes firstElement throw, which the Exception handler turns
				// into a false return.
				data = new DataInputStream(input = new ByteArrayInputStream((byte[])records.firstElement()));
				if(data.readUnsignedByte() != 100) {
					break parse;
				}

				// Fields are assigned as they are read. If the record is short, the fields already
				// read keep their new values and the rest keep their old ones, while the method
				// returns false.
				flagBg = data.readBoolean();
				allowW = data.readBoolean();
				// Discarded reads keep the stream position aligned with the stored layout.
				// Removing one misreads every field after it.
				data.readBoolean();
				difficulty = data.readInt();
				data.readBoolean();
				data.readBoolean();
				data.readBoolean();
				// One stored boolean sets both ProfileInfo fields to the same value.
				AppCanvas.savedOption = data.readBoolean();
				flag1 = data.readBoolean();
				delay2 = data.readInt();
				fullScreen = data.readBoolean();
				lastLevel = data.readInt();
				data.readBoolean();
				checkpoint = data.readInt();
				dropK = data.readBoolean();
				cacheFlushed = data.readBoolean();
				playerName = data.readUTF();
				active2 = data.readBoolean();
				flagBl = data.readBoolean();
				bonusCount = data.readInt();
				data.readInt();
				accelY = data.readInt();
				bestCombo = data.readInt();
				compressOn = data.readBoolean();
				data.readInt();
				animations = data.readBoolean();
				cropX = data.readInt();
				cropY = data.readInt();
				flagBM = data.readBoolean();
				// Only the comparison is kept. A stored value below 2 (0 or 1, or any negative)
				// marks a first launch, and the number itself is discarded.
				firstLaunch = data.readInt() < 2;
				connectMode = data.readInt();
				flagAZ = data.readBoolean();
				dropKeyPressed = data.readBoolean();
				connectTimeout = data.readInt();
				maxScore = data.readInt();
				flagDL = data.readBoolean();
				adsShown = data.readBoolean();
				cropWidth = data.readInt();
				headerHeight = data.readInt();
				footerHeight = data.readInt();
				turnCount = data.readInt();
				flagCH = data.readBoolean();
				bestStreak = data.readInt();
				data.readInt();
				data.readUTF();
				activeIndex = data.readInt();
				avatarUrl = data.readUTF();
				active = data.readBoolean();
				flagEb = data.readBoolean();
				baseLineOffset = data.readInt();
				ascentOffset = data.readInt();
				cacheAge = data.readInt();
				data.readLong();
				data.readLong();
				data.readBoolean();
				slotCount = data.readInt();
				flagEj = data.readBoolean();
				flagEk = data.readBoolean();
				extraCount = data.readInt();
				actionCount = data.readInt();
				flagEl = data.readBoolean();
				languageIndex = data.readInt();
				bannerUrl = data.readUTF();
				flagEm = data.readBoolean();
				flagEn = data.readBoolean();
				data.readInt();
				keyLayout = data.readInt();
				flagBa = data.readBoolean();
				languageCount = data.readInt();
				iconUrl = data.readUTF();
				downloadDone = data.readBoolean();
				flagBb = data.readBoolean();
				bonusPoints = data.readInt();
				// The stored flag is kept only if cheatDetected is already true when this runs, so
				// cheatDetected must be set before loading.
				checked = data.readBoolean() && cheatDetected;
				active3 = data.readBoolean();
				gemCount = data.readInt();
				largeFontIndex = data.readInt();
				bronzeCount = data.readInt();
				allowAd = data.readBoolean();
				adsRemoved = data.readBoolean();
				allowAf = data.readBoolean();
				hasLegacyData = data.readBoolean();
				flagDs = data.readBoolean();
				codeAh = data.readInt();
				codeAi = data.readInt();
				codeAj = data.readInt();
				flagAW = data.readBoolean();
				allowAl = data.readBoolean();
				flagAX = data.readBoolean();
				cloudUrl = data.readUTF();
				flagEr = data.readBoolean();
				helpUrl = data.readUTF();
				actionMode = data.readInt();
				redirectAr = data.readUTF();
				hasAs = data.readBoolean();
				data.readBoolean();
				hitCount = data.readInt();
				accelX = data.readInt();
				backoffSteps = data.readInt();
				cellH = data.readInt();
				antialias = data.readBoolean();
				animSpeed = data.readInt();
				darkTheme = data.readBoolean();
				bonusLives = data.readInt();
				flagBe = data.readBoolean();
			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				return false;
			} catch (Throwable e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				throw e;
			}

			closeQuietly(input);
			closeQuietly((Object)data);
			return true;
		}

		closeQuietly(input);
		closeQuietly((Object)data);
		return false;
	}

    /**
     * Writes the "d" record. Any exception, including one from replaceRecords, is swallowed, and
     * the caller gets no signal beyond flagBi staying set.
     */
    public static void writeDataRecord() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;
        try {
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            output.writeByte(100);
            output.writeBoolean(flagBg);
            output.writeBoolean(allowW);
            // Constant false and zero values in this record (also at 223 to 225, 231, 239, 243,
            // 262, 263, 271 to 273, 284 and 314) only hold positions. Removing any of them shifts
            // every later field for whatever reads the "d" record.
            output.writeBoolean(false);
            output.writeInt(difficulty);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(false);
            output.writeBoolean(AppCanvas.savedOption);
            output.writeBoolean(flag1);
            output.writeInt(delay2);
            output.writeBoolean(fullScreen);
            output.writeInt(lastLevel);
            output.writeBoolean(false);
            output.writeInt(checkpoint);
            output.writeBoolean(dropK);
            output.writeBoolean(cacheFlushed);
            // writeUTF throws NullPointerException on null, which would abandon the whole record,
            // so nullable strings go through nullToEmpty first. writeUTF also throws if the
            // encoded string is longer than 65535 bytes, which loses the record the same way.
            output.writeUTF(TextUtils.nullToEmpty(playerName));
            output.writeBoolean(active2);
            output.writeBoolean(flagBl);
            output.writeInt(bonusCount);
            output.writeInt(0);
            output.writeInt(accelY);
            output.writeInt(bestCombo);
            output.writeBoolean(compressOn);
            output.writeInt(0);
            output.writeBoolean(animations);
            output.writeInt(cropX);
            output.writeInt(cropY);
            output.writeBoolean(flagBM);
            // The flag is stored as an int, 1 for true and 2 for false, so a reader must map those
            // values back and not treat the field as a boolean.
            output.writeInt(firstLaunch ? 1 : 2);
            output.writeInt(connectMode);
            output.writeBoolean(flagAZ);
            output.writeBoolean(dropKeyPressed);
            output.writeInt(connectTimeout);
            output.writeInt(maxScore);
            output.writeBoolean(flagDL);
            output.writeBoolean(adsShown);
            output.writeInt(cropWidth);
            output.writeInt(headerHeight);
            output.writeInt(footerHeight);
            output.writeInt(turnCount);
            output.writeBoolean(flagCH);
            output.writeInt(bestStreak);
            output.writeInt(0);
            output.writeUTF("");
            output.writeInt(activeIndex);
            output.writeUTF(TextUtils.nullToEmpty(avatarUrl));
            output.writeBoolean(active);
            output.writeBoolean(flagEb);
            output.writeInt(baseLineOffset);
            output.writeInt(ascentOffset);
            output.writeInt(cacheAge);
            output.writeLong(0L);
            output.writeLong(0L);
            output.writeBoolean(false);
            output.writeInt(slotCount);
            output.writeBoolean(flagEj);
            output.writeBoolean(flagEk);
            output.writeInt(extraCount);
            output.writeInt(actionCount);
            output.writeBoolean(flagEl);
            output.writeInt(languageIndex);
            output.writeUTF(TextUtils.nullToEmpty(bannerUrl));
            output.writeBoolean(flagEm);
            output.writeBoolean(flagEn);
            output.writeInt(0);
            output.writeInt(keyLayout);
            output.writeBoolean(flagBa);
            output.writeInt(languageCount);
            output.writeUTF(TextUtils.nullToEmpty(iconUrl));
            output.writeBoolean(downloadDone);
            output.writeBoolean(flagBb);
            output.writeInt(bonusPoints);
            // Only the combination of the two flags is stored, so reading this record back cannot
            // restore cheatDetected and checked separately.
            output.writeBoolean(cheatDetected && checked);
            output.writeBoolean(active3);
            output.writeInt(gemCount);
            output.writeInt(largeFontIndex);
            output.writeInt(bronzeCount);
            output.writeBoolean(allowAd);
            output.writeBoolean(adsRemoved);
            output.writeBoolean(allowAf);
            output.writeBoolean(hasLegacyData);
            output.writeBoolean(flagDs);
            output.writeInt(codeAh);
            output.writeInt(codeAi);
            output.writeInt(codeAj);
            output.writeBoolean(flagAW);
            output.writeBoolean(allowAl);
            output.writeBoolean(flagAX);
            output.writeUTF(TextUtils.nullToEmpty(cloudUrl));
            output.writeBoolean(flagEr);
            output.writeUTF(TextUtils.nullToEmpty(helpUrl));
            output.writeInt(actionMode);
            output.writeUTF(TextUtils.nullToEmpty(redirectAr));
            output.writeBoolean(hasAs);
            output.writeBoolean(false);
            output.writeInt(hitCount);
            output.writeInt(accelX);
            output.writeInt(backoffSteps);
            output.writeInt(cellH);
            output.writeBoolean(antialias);
            output.writeInt(animSpeed);
            output.writeBoolean(darkTheme);
            output.writeInt(bonusLives);
            output.writeBoolean(flagBe);
            final byte[] payload = bytes.toByteArray();
            // The dirty flag is cleared only when replaceRecords reports success. After a failed
            // or thrown save it stays set.
            if (replaceRecords("d", payload, null, false)) {
                flagBi = false;
            }
        } catch (Exception ignored) {
            // Persistence is best-effort.
        }
        // These closes sit after the catch so they also run when an exception was swallowed.
        closeQuietly(bytes);
        closeQuietly(output);
    }

    /**
     * Reads the "t" record. It returns true only when the tag matches and every field was read.
     */
    public static boolean readStateRecord() {
        ByteArrayInputStream bytes = null;
        DataInputStream input = null;
        try {
            // A missing or empty record list makes the next line throw, and the catch turns that
            // into false.
            final Vector records = readAllRecords("t");
            final byte[] payload = (byte[]) records.firstElement();
            bytes = new ByteArrayInputStream(payload);
            input = new DataInputStream(bytes);
            // A wrong tag returns before any field is assigned, so this failure leaves every
            // setting as it was.
            if (input.readUnsignedByte() != 116) {
                return false;
            }
            // Fields are assigned as soon as they are read. If the record is cut short, an
            // EOFException lands in the catch after some fields have already changed, so a false
            // result does not mean the state was left untouched.
            flagAs = input.readBoolean();
            flagAu = input.readBoolean();
            flagAC = input.readBoolean();
            maxWidth = input.readInt();
            maxHeight = input.readInt();
            flagAv = input.readBoolean();
            flagAw = input.readBoolean();
            flagAx = input.readBoolean();
            flagAy = input.readBoolean();
            flagAz = input.readBoolean();
            flagAB = input.readBoolean();
            flagEu = input.readBoolean();
            // The ';' passed here must be the same separator that writeStateRecord passes to
            // joinWithSemicolon, or the list will not split back into the same entries.
            skinNames = TextUtils.splitByChar(input.readUTF(), 0, ';');
            colorMode = input.readInt();
            bestTime = input.readInt();
            startOffset = input.readInt();
            flagEv = input.readBoolean();
            flagAA = input.readBoolean();
            flagAI = input.readBoolean();
            flagAt = input.readBoolean();
            flagAP = input.readBoolean();
            flagAQ = input.readBoolean();
            flagAS = input.readBoolean();
            flagAR = input.readBoolean();
            flagAM = input.readBoolean();
            flagAK = input.readBoolean();
            flagAL = input.readBoolean();
            flagDO = input.readBoolean();
            // These discarded booleans (here and at 379 and 388) match the constant false, false
            // and true that writeStateRecord writes. They must still be read to keep the following
            // fields aligned.
            input.readBoolean();
            inventorySize = input.readInt();
            flagAJ = input.readBoolean();
            flagAN = input.readBoolean();
            tokenLimit = input.readInt();
            input.readBoolean();
            retryLimit = input.readInt();
            flagEd = input.readBoolean();
            altFontIndex = input.readInt();
            flagEe = input.readBoolean();
            featureMask = input.readInt();
            flagDP = input.readBoolean();
            boldFontIndex = input.readInt();
            fontSize = input.readInt();
            input.readBoolean();
            flagEf = input.readBoolean();
            hasXFlag = input.readInt();
            coinTotal = input.readInt();
            flagAO = input.readBoolean();
            profileName = input.readUTF();
            cameraMode = input.readInt();
            lastUrl = input.readUTF();
            // These two longs take eight bytes each and are read into other classes, so those
            // statics change even when this method later returns false.
            TextEditor.keyRepeatDelay = input.readLong();
            VirtualKeyboard.holdDelay = input.readLong();
            borderWidth = input.readInt();
            flagEc = input.readBoolean();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            closeQuietly(bytes);
            closeQuietly(input);
        }
    }

    /**
     * Writes the "t" record. The field order here must match readStateRecord exactly. The tag byte
     * stays the same when the layout changes, so a record in an older layout would still pass the
     * tag check and then be read as misaligned values. New fields are safest appended at the end
     * of both methods.
     */
    public static void writeStateRecord() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream output = null;
        try {
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            output.writeByte(116);
            output.writeBoolean(flagAs);
            output.writeBoolean(flagAu);
            output.writeBoolean(flagAC);
            output.writeInt(maxWidth);
            output.writeInt(maxHeight);
            output.writeBoolean(flagAv);
            output.writeBoolean(flagAw);
            output.writeBoolean(flagAx);
            output.writeBoolean(flagAy);
            output.writeBoolean(flagAz);
            output.writeBoolean(flagAB);
            output.writeBoolean(flagEu);
            output.writeUTF(TextUtils.joinWithSemicolon(skinNames, ';'));
            output.writeInt(colorMode);
            output.writeInt(bestTime);
            output.writeInt(startOffset);
            output.writeBoolean(flagEv);
            output.writeBoolean(flagAA);
            output.writeBoolean(flagAI);
            output.writeBoolean(flagAt);
            output.writeBoolean(flagAP);
            output.writeBoolean(flagAQ);
            output.writeBoolean(flagAS);
            output.writeBoolean(flagAR);
            output.writeBoolean(flagAM);
            output.writeBoolean(flagAK);
            output.writeBoolean(flagAL);
            output.writeBoolean(flagDO);
            // These constant values (also at 449 and 458) fill the slots that readStateRecord
            // reads and discards. They must stay in place for alignment.
            output.writeBoolean(false);
            output.writeInt(inventorySize);
            output.writeBoolean(flagAJ);
            output.writeBoolean(flagAN);
            output.writeInt(tokenLimit);
            output.writeBoolean(false);
            output.writeInt(retryLimit);
            output.writeBoolean(flagEd);
            output.writeInt(altFontIndex);
            output.writeBoolean(flagEe);
            output.writeInt(featureMask);
            output.writeBoolean(flagDP);
            output.writeInt(boldFontIndex);
            output.writeInt(fontSize);
            output.writeBoolean(true);
            output.writeBoolean(flagEf);
            output.writeInt(hasXFlag);
            output.writeInt(coinTotal);
            output.writeBoolean(flagAO);
            output.writeUTF(TextUtils.nullToEmpty(profileName));
            output.writeInt(cameraMode);
            output.writeUTF(TextUtils.nullToEmpty(lastUrl));
            output.writeLong(TextEditor.keyRepeatDelay);
            output.writeLong(VirtualKeyboard.holdDelay);
            output.writeInt(borderWidth);
            output.writeBoolean(flagEc);
            final byte[] payload = bytes.toByteArray();
            // As in writeDataRecord, flagDH is cleared only when the record was actually replaced.
            if (replaceRecords("t", payload, null, false)) {
                flagDH = false;
            }
        } catch (Exception ignored) {
            // State persistence is best-effort.
        }
        closeQuietly(bytes);
        closeQuietly(output);
    }

    /**
     * Reads the "m" record, which fills fields of both this class and JobQueue. A read that fails
     * partway leaves the fields read so far updated in both classes, and returns false.
     */
    public static boolean readMetaRecord() {
        ByteArrayInputStream bytes = null;
        DataInputStream input = null;
        try {
            final Vector records = readAllRecords("m");
            final byte[] payload = (byte[]) records.firstElement();
            bytes = new ByteArrayInputStream(payload);
            input = new DataInputStream(bytes);
            // readUnsignedByte returns 0 to 255, so the tag can be compared directly without sign
            // handling.
            if (input.readUnsignedByte() != 109) {
                return false;
            }
            flagAF = input.readBoolean();
            adsEnabled = input.readBoolean();
            autoSave = input.readBoolean();
            // keys must already hold at least two elements. If it does not, the exception is
            // caught and the method returns false after the first three flags have been assigned.
            keys[0] = input.readUTF();
            keys[1] = input.readUTF();
            dataUrl = input.readUTF();
            currentTitle = input.readUTF();
            exportReady = input.readBoolean();
            lastLevel2 = input.readInt();
            backupValid = input.readBoolean();
            fontSize2 = input.readInt();
            scoreSaved = input.readBoolean();
            JobQueue.pendingIndex = input.readInt();
            JobQueue.notifyOnDone = input.readBoolean();
            JobQueue.notifyDelay = input.readInt();
            JobQueue.notifyMode = input.readInt();
            JobQueue.rangeDefault = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.rangeAlt = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.hexTableA = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.hexTableB = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.lastUrl = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.lastTitle = TextUtils.nullToEmpty(input.readUTF());
            JobQueue.retryCount2 = input.readInt();
            // readByte is signed. If the stored byte is 200, for example, it reads back as -56.
            JobQueue.maxActive = input.readByte();
            autoStart = input.readBoolean();
            headerVisible = input.readBoolean();
            isLocked = input.readBoolean();
            busy = input.readBoolean();
            JobQueue.lastCheck = input.readLong();
            autoRefresh2 = input.readBoolean();
            JobQueue.hasScheduled = input.readBoolean();
            // This int and the boolean at 543 are read only to skip past their slots in the
            // record.
            input.readInt();
            dirty2 = input.readBoolean();
            lastHealth = input.readInt();
            cheatsOn = input.readBoolean();
            byteLimit = input.readInt();
            languageCode = TextUtils.nullToEmpty(input.readUTF());
            allowRetries = input.readBoolean();
            recentItems = readStringList(input);
            emptyRecordList = readStringList(input);
            confirmExit = input.readBoolean();
            homeLabel = TextUtils.nullToEmpty(input.readUTF());
            bufferSize3 = input.readInt();
            compressEnabled = input.readBoolean();
            flagBt = input.readBoolean();
            lastSaveSlot = input.readInt();
            firstRun = input.readBoolean();
            bufferEnabled = input.readBoolean();
            currentProxyHost = TextUtils.nullToEmpty(input.readUTF());
            cacheLimitKb = input.readInt();
            bombCount = input.readInt();
            input.readBoolean();
            cacheSize = input.readInt();
            cacheLimitMode = input.readInt();
            cacheEntryLimit = input.readInt();
            effectsOn = input.readBoolean();
            flagAn = input.readBoolean();
            adsEnabled2 = input.readBoolean();
            flagAp = input.readBoolean();
            // Unlike menuEntries below, blockedList gets no replacement when readStringArrays
            // returns null.
            blockedList = readStringArrays(input);
            announced = input.readBoolean();
            cacheLimit = input.readInt();
            cacheDuration = input.readInt();
            flagDR = input.readBoolean();
            idLabel = TextUtils.nullToEmpty(input.readUTF());
            hasO = input.readBoolean();
            homeUrl = TextUtils.nullToEmpty(input.readUTF());
            bandwidth = input.readInt();
            dataChanged = input.readBoolean();
            hasLowerI = input.readBoolean();
            gprsMode = input.readBoolean();
            debugMode2 = input.readBoolean();
            chatEnabled = input.readBoolean();
            backupUrl = TextUtils.nullToEmpty(input.readUTF());
            flagDU = input.readBoolean();
            fallbackUrl = TextUtils.nullToEmpty(input.readUTF());
            adsEnabled3 = input.readBoolean();
            exportFlag = input.readBoolean();
            JobQueue.flags2 = input.readInt();
            menuEntries = readStringArrays(input);
            // A null from readStringArrays is replaced with an empty Vector, so menuEntries is not
            // left null after a successful read.
            if (menuEntries == null) {
                menuEntries = new Vector();
            }
            compressed = input.readBoolean();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            closeQuietly(bytes);
            closeQuietly(input);
        }
    }

    /**
     * Flags are checked in priority order and the first match wins, so a reloading entry shows 6
     * even if it has also failed. A null argument or no matching flag gives 17.
     */
    public static int getStateIcon(final Page obj) {
        if (obj != null) {
            if (obj.reloading) {
                return 6;
            }
            if (obj.halted) {
                return 68;
            }
            if (obj.forwarding) {
                return 32;
            }
            if (obj.waiting || obj.queued) {
                return 25;
            }
            if (obj.paused || obj.suspended) {
                return 26;
            }
            if (obj.saving) {
                // While saving, the icon depends on whether FileMounts reports the current
                // buffer's path as mounted.
                if (FileMounts.isMounted(getCurrentBuffer().getPath())) {
                    return 11;
                }
                return 27;
            } else if (obj.downloading || obj.receiving) {
                return 28;
            } else {
                if (obj.uploading || obj.sending || obj.posting) {
                    return 29;
                }
                if (obj.failed) {
                    return 30;
                }
                if (obj.finished) {
                    return 31;
                }
            }
        }
        return 17;
    }

    /**
     * Uses the same icon numbers as getStateIcon. Unknown codes return 17, the same as no state.
     */
    public static int keyToIcon(final int i) {
        switch (i) {
            case 54:
            case 45073:
            case 53369:
                return 25;
            case 81:
                return 88;
            case 91:
                return 32;
            case 109:
                return 68;
            case 135:
            case 136:
                return 6;
            case 535:
            case 4096:
            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
            case 12344:
            case 45106:
            case 53313:
            case 53337:
            case 53368:
            case 53468:
                return 30;
            case 8200:
            case 45069:
            case 53262:
                return 27;
            case 8201:
            case 45056:
                return 31;
            case 12358:
            case 45057:
                return 26;
            case 17456:
            case 17462:
            case 17466:
            case 45066:
            case 45068:
            case 53296:
            case 53297:
                return 29;
            case 41232:
            case 45071:
            case 53355:
            case 53356:
            case 53361:
            case 53362:
                return 28;
            case 45058:
                return 67;
            case 45082:
            case 53413:
                return 23;
            case 45090:
                return 34;
            case 53341:
                return 22;
            case 53342:
                return 24;
            case 53343:
                return 24;
            default:
                return 17;
        }
    }

    public static String getWwwPrefix() {
        if (hasHint) {
            return "www.";
        }
        return "";
    }

    public static String getMenuLabel(final int i, final Session session) {
        if (session == null || !session.incognito) {
            return bookmarkTitles[i] != null ? bookmarkTitles[i] : "";
        }
        return bookmarkUrls[i] != null ? bookmarkUrls[i] : "";
    }

    /**
     * i must be 0 to 2. In private mode the label goes to the separate bookmarkUrls slots and is
     * never saved. Otherwise only a changed slot 1 with z set triggers saveMainState.
     */
    public static void setMenuLabel(final Session session, final int i, final String title, final boolean z) {
        if (session == null || !session.incognito) {
            if (bookmarkTitles[i] == null || !bookmarkTitles[i].equals(title)) {
                bookmarkTitles[i] = title;
                if (i == 1 && z) {
                    saveMainState(false);
                }
            }
        } else if (bookmarkUrls[i] == null || !bookmarkUrls[i].equals(title)) {
            bookmarkUrls[i] = title;
        }
    }

    public static boolean isEcFlag() {
        return ecFlag;
    }

    public static void setEcFlag(final boolean z) {
        ecFlag = z;
    }

    public static String randomTitle() {
        return hostList[minInt(hostList.length - 1, maxInt(0, serverIndex))];
    }

    public static Image loadMenuImage() {
        return UiPainter.loadImageResource("/s.png");
    }

    public static boolean hasUrlSet() {
        return !hasMic && baseUrl != null && baseUrl.length() > 0;
    }

    /**
     * Right-aligns the remaining countdown at x = i with a 7-pixel margin. Once endTime has
     * passed, the difference handed to formatDuration is negative.
     */
    public static int drawTimeLeft(final Graphics graphics, final int i) {
        final String string = TextUtils.concat2("- ", TextUtils.formatDuration(AppCanvas.pendingTask.dueTime - System.currentTimeMillis(), false));
        return UiPainter.drawLabelBox(graphics, i - measureString(0, string, 0) - 7, 0, string);
    }

    public static void drawFreeMemory(final Graphics graphics) {
        UiPainter.drawLabelBox(graphics, getHeaderHeight(), 0, String.valueOf(Runtime.getRuntime().freeMemory()));
    }

    public static void drawRightAlignedText(final Graphics graphics, final int i) {
        UiPainter.drawLabelBox(graphics, i - measureString(0, AppCanvas.statusText, 0) - 7, 0, AppCanvas.statusText);
    }

    /**
     * With hasExtra the footer height is used for the header, and the footer height becomes 0.
     */
    public static int getHeaderHeight() {
        return !hasExtra ? headerHeight : footerHeight;
    }

    public static int getFooterHeight() {
        return !hasExtra ? footerHeight : 0;
    }

    public static void openScreen(final String s, final String s2, final int i, final int n, final boolean b, final boolean b2, final Session session, final boolean b3, final int c) {
        final EventHandler flags = EventHandler.current();
        if (flags != null) {
            flags.setVisible(false);
        }
        AppCanvas.instance.cancelPending();
        String title = s;
        if (title == null) {
            title = getLangString(40);
        }
        final String nullToEmpty = TextUtils.nullToEmpty(s2);
        // The type and constraint values match the MIDP TextField constants: 0 ANY, 1 EMAILADDR, 4
        // URL, 0x10000 PASSWORD, 0x80000 NON_PREDICTIVE and 0x200000 INITIAL_CAPS_SENTENCE.
        int type = i;
        int constraints = i;
        // With simpleUrlInput a URL field is treated as email input, and the next step turns that
        // into an unconstrained field.
        if (type == 4 && Settings.simpleUrlInput) {
            type = 1;
        }
        if (type == 1) {
            constraints = 0;
        }
        // A password bit discards every other constraint.
        if ((type & 0x10000) != 0) {
            constraints = 65536;
        }
        if (Settings.initialCapsSentence && (type == 0 || constraints == 0)) {
            constraints |= 0x200000;
        }
        if (!Settings.predictiveText) {
            constraints |= 0x80000;
        }
        boolean b5 = false;
        int n7 = n;
        // Type 144 forces purpose 14 and a plain-text URL field. The constraint is overwritten
        // here, so the caps and predictive bits set above no longer apply. 524292 is URL combined
        // with NON_PREDICTIVE.
        if (type == 144) {
            n7 = 14;
            b5 = true;
            type = 4;
            if (Settings.simpleUrlInput) {
                constraints = 0;
            }
            else {
                constraints = 524292;
            }
        }
        int n4;
        // Purpose 9 gets the same URL constraint, and a navigate mode of 16 instead of 64.
        if (n7 == 9) {
            n4 = 16;
            if (Settings.simpleUrlInput) {
                constraints = 0;
            }
            else {
                constraints = 524292;
            }
        }
        else {
            n4 = 64;
        }
        Settings.createForm(title, nullToEmpty, Settings.maxWidth, Settings.maxHeight, constraints);
        // These fields are set after createForm because it replaces AppCanvas.form.
        AppCanvas.form.wrapLines = b5 || type == 0;
        AppCanvas.form.extended = b5 || type == 0;
        AppCanvas.form.boxType = n7;
        AppCanvas.form.lengthMode = c;
        boolean n2 = false;
        // Purposes 9, 3 and 6 flush the session buffer before navigating. Purposes 7, 8, 11 and 12
        // always turn plainText off.
        if (n7 != 9 && n7 != 3 && n7 != 6) {
            if (n7 == 7 || n7 == 8 || n7 == 11 || n7 == 12) {
                AppCanvas.form.wrapLines = false;
            }
        }
        else {
            n2 = true;
        }
        FormScreen.addCommands(AppCanvas.form);
        AppCanvas.instance.backCommandEnabled = hasBackCommand;
        AppCanvas.form.setCommandListener(AppCanvas.instance);
        Session session2 = session;
        if (session2 == null) {
            session2 = AppCanvas.instance.currentSession;
        }
        // Navigates instead of showing the form only when b2 is set, a current view exists without
        // flag 8, and no view is attached to the session.
        if (b2 && ViewStack.findTop(null, false) != null && !ViewStack.findTop(null, false).hasFlag(8) && ViewStack.findAttachable(session2) == null) {
            if (n2) {
                session2.refresh(true);
            }
            AppCanvas.instance.navigate("", null, n4, session2, null, b3);
            return;
        }
        if (b3 && b) {
            showCurrentForm(true);
        }
    }

    public static void showCurrentForm(final boolean b) {
        if (AppCanvas.form == null) {
            return;
        }
        
        // Content longer than the form accepts
        if (b && AppCanvas.formTextLength > AppCanvas.form.getMaxSize()
            && !AppCanvas.form.wrapLines) {
            Session.openUrlOnly(getLangString(144));
            return;
        }
        
        Settings.showScreen((Displayable) AppCanvas.form);
        startBackground(AppCanvas.form);
        // The first form shown sets the flag and saves the main state, so the save runs only once.
        if (!Settings.hasDebugFlag) {
            Settings.hasDebugFlag = true;
            Settings.saveMainState(false);
        }
    }

    /**
     * Leaves AppCanvas.form either set or null, and returns it. If the requested form cannot be
     * built, an empty 256 by 256 form without constraints replaces it. If that fails too, the
     * result is null.
     */
    public static FormScreen createForm(String title, String content, final int i, final int i2, final int flags) {
        try {
            final String nullToEmpty = TextUtils.nullToEmpty(content);
            title = TextUtils.nullToEmpty(title);
            AppCanvas.formTextLength = nullToEmpty.length();
            AppCanvas.form = new FormScreen(title, nullToEmpty, i, i2, flags, true);
        }
        catch (final Throwable t) {
            try {
                // Reset so that the length check in showCurrentForm matches the empty fallback
                // content.
                AppCanvas.formTextLength = 0;
                AppCanvas.form = new FormScreen("", "", 256, 256, 0, false);
            }
            catch (final Throwable t2) {
                AppCanvas.form = null;
            }
        }
        return AppCanvas.form;
    }

    /**
     * array[0] is the URL and array[11] a Long time that the sort below unboxes. Matching uses the
     * URL, or only its scheme and host in compact mode, together with the current short date. A
     * match is replaced in place; otherwise the entry goes to the front.
     */
    public static void saveHistoryEntry(final Object[] array) {
        final String formatShortDate = TextUtils.formatShortDate(TextUtils.currentAdjustedTime());
        int n;
        if (Settings.compactMode) {
            n = findBookmarkIndex(Url.getSchemeAndHost((String) array[0]), formatShortDate);
        }
        else {
            n = findBookmarkIndex((String) array[0], formatShortDate);
        }
        if (n == -1) {
            historyList.insertElementAt(array, 0);
        }
        else {
            historyList.setElementAt(array, n);
        }
        // Newest entries first
        for (int i = 0; i < historyList.size(); ++i) {
            // Bubble sort is stable, so entries with equal times keep their order, and a new entry
            // at the front stays ahead of them.
            for (int j = 0; j < historyList.size() - i - 1; ++j) {
                final long time = (Long) ((Object[]) historyList.elementAt(j))[11];
                final long nextTime = (Long) ((Object[]) historyList.elementAt(j + 1))[11];
                if (nextTime > time) {
                    final Object elementAt = historyList.elementAt(j);
                    historyList.setElementAt(historyList.elementAt(j + 1), j);
                    historyList.setElementAt(elementAt, j + 1);
                }
            }
        }
        // Drops the oldest entries. A historyLimit of 0 would empty the list, which is why
        // applyDefaults replaces 0 with 30.
        while (historyList.size() > Settings.historyLimit) {
            historyList.removeElementAt(historyList.size() - 1);
        }
        ViewStack.closeMatching(Settings.getVectorId(Settings.historyList), false);
        Settings.isBusy = true;
        // Saved under "h42", the store that loadStorage reads back.
        Settings.saveTypedVector("h42", Settings.historyList);
    }

    /**
     * Builds a decoding tree from per-symbol code lengths in canonical order: shorter codes first,
     * and within one length by symbol index. array holds n lengths, and a length outside 1..16
     * gives that symbol no code. Nodes are pairs of slots, the even slot for bit 0 and the odd one
     * for bit 1, with the root pair at slots 0 and 1.
     */
    public static void buildHuffmanTable(final byte[] array, final int n, final short[] array2) {
        // Zero marks an empty slot, so the table must be cleared first. No child pointer can be 0
        // because new pairs start at 2.
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = 0;
        }
        // Next free node slot in the tree
        short j = 2;
        // n2 is the next canonical code. It grows by one per symbol and doubles when the length
        // grows.
        int n2 = 0;
        for (int k = 1; k <= 16; ++k) {
            for (short l = 0; l < n; ++l) {
                if (array[l] == k) {
                    int n3 = 0;
                    int n4 = k - 1;
                    // Walks the code's bits from the most significant one. The last bit selects
                    // the leaf slot instead of a child pair.
                    while (n4 >= 0) {
                        if ((n2 & 1 << n4) != 0) {
                            n3++;
                        }
                        if (n4 == 0) {
                            break;
                        }
                        // No inner node here yet, so the next free pair is allocated and linked
                        // in.
                        if (array2[n3] == 0) {
                            array2[n3] = j;
                            n3 = j;
                            j += 2;
                            n4--;
                            continue;
                        }
                        n3 = array2[n3];
                        n4--;
                    }
                    // A leaf stores the symbol index with the top bit set. That makes it negative
                    // as a short, which tells it apart from child pointers. Example: lengths {2,
                    // 1, 2} give symbol 1 code 0 in slot 0, symbol 0 code 10 in slot 2 and symbol
                    // 2 code 11 in slot 3, with slot 1 pointing to pair 2.
                    array2[n3] = (short) (l | 0x8000);
                    ++n2;
                }
            }
            n2 <<= 1;
        }
    }

    /**
     * Clears both font slots and byteCache, then rebuilds the "fnt" record from the parts given by
     * DataStore.loadFontParts. Missing or mis-sized parts set activeIndex to -1 and load the fonts
     * without a new record.
     */
    public static void loadFontData() {
        BitmapFont.imageFonts[0] = null;
        BitmapFont.plainFonts[0] = null;
        BitmapFont.imageFonts[1] = null;
        BitmapFont.plainFonts[1] = null;
        Settings.byteCache = null;
        try {
            int count = -1;
            final Object[] parts = DataStore.loadFontParts();
            if (parts != null && parts[0] != null && parts[1] != null && parts[2] != null && parts[3] != null) {
                // The old record is deleted before the parts are checked, so a length mismatch
                // below leaves no "fnt" record.
                Settings.deleteStore("fnt");
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(os);
                for (int n = 0; n < 4; ++n) {
                    if (n < 2) {
                        int n3;
                        // Parts 0 and 1 carry a count in their header. A first byte above 127 is
                        // itself the count, with a 5-byte header. Otherwise the first two bytes
                        // form a big-endian count, with a 6-byte header. Example: 0x01 0x2C gives
                        // 300, so the part must be exactly 306 bytes.
                        if ((count = ((byte[]) parts[n])[0] & 0xFF) > 127) {
                            n3 = 5;
                        }
                        else {
                            count = count << 8 & 0xFF00 | ((byte[]) parts[n])[1] & 0xFF;
                            n3 = 6;
                        }
                        if (((byte[]) parts[n]).length != n3 + count) {
                            Settings.activeIndex = -1;
                            BitmapFont.loadFonts();
                            return;
                        }
                    }
                    // Record layout: each part is written as an int length followed by its bytes.
                    dataOutputStream.writeInt(((byte[]) parts[n]).length);
                    dataOutputStream.write((byte[]) parts[n]);
                }
                // count still holds the value from part 1. The optional table must hold exactly
                // two bytes per entry, which is 600 bytes for a count of 300. It comes from part
                // 4, else part 5, else a length of 0 is written.
                if (parts[4] != null && ((byte[]) parts[4]).length == count << 1) {
                    dataOutputStream.writeInt(((byte[]) parts[4]).length);
                    dataOutputStream.write((byte[]) parts[4]);
                }
                else if (parts[5] != null && ((byte[]) parts[5]).length == count << 1) {
                    dataOutputStream.writeInt(((byte[]) parts[5]).length);
                    dataOutputStream.write((byte[]) parts[5]);
                }
                else {
                    dataOutputStream.writeInt(0);
                }
                Settings.writeRecord(-1, os.toByteArray(), "fnt", false);
                BitmapFont.loadFonts();
                return;
            }
            Settings.activeIndex = -1;
            BitmapFont.loadFonts();
        }
        catch (final Exception ex) {}
    }

    /**
     * Moves the selected entry of the owning list by n positions. The owner is found by climbing
     * parents past sessions with flag 2. Without a selection the focused row is used, and a
     * negative index does nothing.
     */
    public static void deleteSelected(final Vector vector, final int n, final Session session) {
        Session owner;
        for (owner = session; owner.hasFlag(2); owner = owner.parent) {}
        int n2;
        if ((n2 = owner.getSelectedIndex()) == -1) {
            n2 = owner.getFocusIndex();
        }
        if (n2 < 0) {
            return;
        }
        if (vector == Settings.bookmarkPage.entries) {
            final Object[] array = (Object[]) Settings.bookmarkPage.getEntry(n2);
            // A moved bookmark-page entry gets status 77 and bit 2 in field 6, unless its status
            // is 97.
            if (getIntAt(array, 5) != 97) {
                array[5] = new Integer(77);
                final int n3 = getIntAt(array, 6);
                array[6] = new Integer(n3 | 2);
            }
            moveElement(vector, n2, n2 + n);
            // A pending task is postponed to 10 seconds from now. Without one, a job is resumed
            // unless the canvas is idle.
            if (AppCanvas.pendingTask == null) {
                if (AppCanvas.state != AppCanvas.idleState) {
                    Job.resume();
                }
            }
            else {
                AppCanvas.pendingTask.dueTime = System.currentTimeMillis() + 10000L;
            }
            Settings.bookmarkPage.setModified(true);
        }
        else {
            moveElement(vector, n2, n2 + n);
        }
        // The cursor moves with action 1 when n is zero or less, and with action 6 otherwise.
        session.moveCursor(n <= 0 ? 1 : 6, 0);
        session.needsLayout = true;
        session.refresh(true, false);
    }

    /**
     * Shades the whole screen if b. Otherwise it shades from topOffset down, leaving out the
     * softkey bar only when that bar is shown and not fullscreen.
     */
    public static void drawBottomBar(final Graphics graphics, final boolean b) {
        if (Settings.shadeScreen) {
            final int barOffset = AppCanvas.instance.getBarOffset();
            final int width = AppCanvas.width;
            int n;
            if (b) {
                n = 0;
            }
            else {
                n = AppCanvas.instance.topOffset;
            }
            int n2;
            if (b) {
                n2 = AppCanvas.height;
            }
            else {
                n2 = AppCanvas.height - AppCanvas.instance.topOffset - ((!AppCanvas.instance.hasSoftKeys() || AppCanvas.isFullScreen()) ? 0 : (softKeyHeight - barOffset));
            }
            UiPainter.drawTranslucentPanel(graphics, 0, n, width, n2, UiPainter.palette[112], 0, true);
        }
    }

    public static void drawCenteredText(final Graphics graphics, final int n, final int n2, final String s, final int n3, final int n4, final int n5, final boolean b) {
        int clipHeight;
        if (b) {
            clipHeight = graphics.getClipHeight();
        }
        else {
            clipHeight = AppCanvas.height;
        }
        // Centers the text vertically in the bottom softkey band of the clip height (if b) or the
        // screen height. Example: height 320, softkeyHeight 40 and character height 16 give y = n4
        // + 320 - 20 - 8 = n4 + 292.
        UiPainter.drawText(graphics, n, s, n3, n4 + clipHeight - (softKeyHeight >> 1) - (getCharHeight(n, n2) >> 1), n5, n2);
    }

    public static void reloadView(final boolean b) {
        if (b) {
            AppCanvas.refreshView();
        }
        CryptoContext.update(true, false);
    }

    /**
     * Fills in unset settings. Most numbers count as unset at zero or below, but backoffSteps only
     * below zero, so 0 is kept there. This runs before adjustDefaults, validateDefaults and
     * finishDefaults.
     */
    public static void applyDefaults() {
        if (Settings.historyLimit == 0) {
            Settings.historyLimit = 30;
        }
        if (Settings.cacheSize == 0) {
            Settings.cacheSize = 20;
        }
        // A file pattern without a '/' is replaced just like an empty one.
        if (TextUtils.isEmpty(Settings.homeLabel) || Settings.homeLabel.indexOf(47) == -1) {
            Settings.homeLabel = "*.jad/*._jad;*.jar/*._jar;";
        }
        if (TextUtils.isEmpty(Settings.idLabel) || Settings.idLabel.indexOf(47) == -1) {
            Settings.idLabel = "*._jad/*.jad;*._jar/*.jar;";
        }
        if (TextUtils.isEmpty(Settings.backupUrl) || Settings.backupUrl.indexOf(47) == -1) {
            Settings.backupUrl = "*._jad/*.jad;*._jar/*.jar;";
        }
        if (TextUtils.isEmpty(Settings.fallbackUrl) || Settings.fallbackUrl.indexOf(47) == -1) {
            Settings.fallbackUrl = "*.jad/*._jad;*.jar/*._jar;";
        }
        Settings.bonusCount = clampInt(Settings.bonusCount, 0, 2);
        if (Settings.bufferSize2 == 0) {
            Settings.bufferSize2 = 2;
        }
        if (Settings.lastSaveSlot <= 0) {
            Settings.lastSaveSlot = 240000;
        }
        if (Settings.bufferSize3 <= 0) {
            Settings.bufferSize3 = 8;
        }
        if (Settings.cacheLimitKb <= 0) {
            Settings.cacheLimitKb = 500;
        }
        if (Settings.cacheEntryLimit <= 0) {
            Settings.cacheEntryLimit = 100;
        }
        if (Settings.connectTimeout == 0) {
            Settings.connectTimeout = 2000;
        }
        if (Settings.maxScore == 0) {
            Settings.maxScore = 2500;
        }
        if (TextUtils.isEmpty(Settings.homeUrl)) {
            Settings.homeUrl = "http://www.opera.com/";
        }
        if (Settings.bandwidth <= 0) {
            Settings.bandwidth = 120;
        }
        if (Settings.retryLimit <= 0) {
            Settings.retryLimit = 4;
        }
        if (Settings.cacheAge <= 0) {
            Settings.cacheAge = 900;
        }
        if (Settings.backoffSteps < 0) {
            Settings.backoffSteps = 12;
        }
        if (Settings.cellH <= 0) {
            Settings.cellH = 1500;
        }
        if (Settings.slotCount <= 0) {
            Settings.slotCount = 100;
        }
        if (Settings.keyLayout == 0) {
            Settings.keyLayout = 15;
        }
        if (Settings.bonusPoints < 2) {
            Settings.bonusPoints = 2;
        }
        if (Settings.bonusLives < 2) {
            Settings.bonusLives = 2;
        }
        // Any actionMode other than 1 or 2 becomes 1.
        if (Settings.actionMode != 1 && Settings.actionMode != 2) {
            Settings.actionMode = 1;
        }
        // Intervals below 50 ms go back to the default rather than to the minimum. delayMs and
        // maxTimeout below work the same way.
        if (TextEditor.keyRepeatDelay < 50L) {
            TextEditor.keyRepeatDelay = 1000L;
        }
        if (VirtualKeyboard.holdDelay < 50L) {
            VirtualKeyboard.holdDelay = 800L;
        }
        if (Settings.delayMs < 100) {
            Settings.delayMs = 1500;
        }
        if (Settings.maxTimeout < 15) {
            Settings.maxTimeout = 50;
        }
        if (TextUtils.isEmpty(Settings.bannerText)) {
            Settings.bannerText = "10.0.0.172:80";
        }
        adjustDefaults();
        validateDefaults();
        finishDefaults();
    }

    /**
     * Missing stores become empty vectors, so these lists are never null afterwards.
     */
    public static void loadBookmarks() {
        Settings.bookmarks2 = loadVectorData(true, "eu", 0);
        if (Settings.bookmarks2 == null) {
            Settings.bookmarks2 = new Vector();
        }
        Settings.sessionEntries = loadVectorData(true, "ss", 0);
        if (Settings.sessionEntries == null) {
            Settings.sessionEntries = new Vector();
        }
        Settings.mainList = loadVectorData(true, "pg", 0);
        if (Settings.mainList == null) {
            Settings.mainList = new Vector();
        }
        Settings.historyItems = loadVectorData(true, "dpath", 0);
        if (Settings.historyItems == null) {
            Settings.historyItems = new Vector();
        }
    }

    /**
     * reset drops the bookmark page and clears historyLoaded, so the defaults below are merged
     * again.
     */
    public static void loadStorage(final boolean reset) {
        Settings.historyList = loadRecordVector(true, "h42", 0);
        if (Settings.historyList == null) {
            Settings.historyList = new Vector(Settings.historyLimit);
        }
        if (reset) {
            Settings.bookmarkPage.entries = new Vector();
            Settings.historyLoaded = false;
        } else {
            Settings.ensureHistoryList(true);
        }
        boolean migrate = false;
        Settings.bookmarks = loadRecordVector(true, "sp4", 0);
        Settings.searchList = loadRecordVector(true, "u", 0);
        boolean created = false;
        // Falls back to the "sp" store when "sp4" is missing or empty. In that case the result is
        // saved again through saveList.
        if (Settings.bookmarks == null || Settings.bookmarks.isEmpty()) {
            Settings.bookmarks = loadRecordVector(true, "sp", 0);
            if (Settings.bookmarks == null || Settings.bookmarks.isEmpty()) {
                Settings.bookmarks = new Vector();
                created = true;
            }
            migrate = true;
        }
        fillFormRecords(9);
        syncEntries = Settings.bookmarks;
        if (migrate) {
            saveList(Settings.bookmarks, true);
        }
        if (Settings.searchList != null && !Settings.searchList.isEmpty()) {
            // With a stored search list and pagesLoaded set, the first entry is replaced by the
            // first default and the list is saved.
            if (Settings.pagesLoaded) {
                final Vector defaults = loadRecordVector(false, null, 67);
                if (!defaults.isEmpty()) {
                    Settings.searchList.setElementAt(defaults.elementAt(0), 0);
                }
                saveList(Settings.searchList, false);
            }
        }
        else {
            Settings.searchList = loadRecordVector(false, null, 67);
        }
        if (!Settings.historyLoaded) {
            final Vector defaults = loadRecordVector(false, null, 66);
            int n2 = 0;
            for (int j = 0; j < defaults.size(); ++j) {
                boolean found = false;
                final Object[] array = (Object[]) defaults.elementAt(j);
                // A default entry is skipped when its URL is already known, or when it matches a
                // bookmark-page entry after stripRegionPrefix.
                if (indexOfUrl((String) array[0]) == -1) {
                    final String stripRegionPrefix = stripRegionPrefix((String) array[0]);
                    for (int i = 0; i < Settings.bookmarkPage.entries.size(); ++i) {
                        if (stripRegionPrefix((String) ((Object[]) Settings.bookmarkPage.getEntry(i))[0]).equals(stripRegionPrefix)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Defaults with entry flag 1 never go to the bookmark page. They overwrite
                        // bookmarks from slot 0 upward, and only when that list was just created.
                        if (hasFlagBits(array, 1)) {
                            if (created) {
                                Settings.bookmarks.setElementAt(array, n2++);
                            }
                            continue;
                        }
                        bookmarkPage.addEntry(array);
                    }
                }
            }
            saveList(Settings.bookmarkPage.entries, true);
            saveList(Settings.bookmarks, true);
        }
        Settings.historyLoaded = true;
        // Every entry that shares a key in field 7 with another gets a fresh key. Its status
        // becomes 65 unless it is 97 or 82. duplicatesRemoved is set only when a duplicate was
        // found, so a clean list is checked again on the next load.
        if (!Settings.duplicatesRemoved) {
            boolean changed = false;
            for (int k2 = 0; k2 < Settings.bookmarkPage.entries.size() - 1; ++k2) {
                Object[] array2 = (Object[]) Settings.bookmarkPage.getEntry(k2);
                final byte[] array3 = (byte[]) array2[7];
                for (int l = k2 + 1; l < Settings.bookmarkPage.entries.size(); ++l) {
                    final Object[] array4 = (Object[]) Settings.bookmarkPage.getEntry(l);
                    if (keysEqual(array3, (byte[]) array4[7])) {
                        changed = true;
                        if (array2 != null) {
                            if (getIntAt(array2, 5) != 97 && getIntAt(array2, 5) != 82) {
                                array2[5] = new Integer(65);
                            }
                            array2[7] = newRandomKey();
                            // Clearing array2 re-keys the outer entry only once. array3 still
                            // holds the old key, so every later entry with that key is re-keyed
                            // too.
                            array2 = null;
                        }
                        if (getIntAt(array4, 5) != 97 && getIntAt(array4, 5) != 82) {
                            array4[5] = new Integer(65);
                        }
                        array4[7] = newRandomKey();
                    }
                }
            }
            if (changed) {
                Settings.duplicatesRemoved = true;
                saveList(Settings.bookmarkPage.entries, false);
                saveMainState(false);
            }
        }
        Settings.bookmarkPage.refresh();
        // normalizeEntries returns true when it changed the list, which then needs another refresh
        // and save.
        if (FileTree.normalizeEntries(Settings.bookmarkPage.entries, false, false)) {
            Settings.bookmarkPage.refresh();
            Settings.saveList(Settings.bookmarkPage.entries, true);
        }
    }

    /**
     * Finds the largest text size the platform accepts and keeps the configured limits within it.
     */
    public static void probeTextFieldSize() {
        TextField field = createInputField("", "", 128, 128, 0);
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
        Vector current = ignoreSaved ? null : loadVectorData(true, "hk1", 0);
        Vector defaults = loadVectorData(false, "hk1", 72);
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
            saveHints();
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
            estimateMemory(false);
        }
        if (!hasKFlag || bufferSize2 <= 0 || tileThird <= 0) {
            configureBuffers();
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
        charAdvance[resolveFontIndex(0, 0)] = workBuffer[resolveFontIndex(0, 0)] = -128;
        charAdvance[resolveFontIndex(1, 0)] = workBuffer[resolveFontIndex(1, 0)] = -128;
        for (int i = 0; i <= 12; i++) {
            cacheFontMetrics(resolveFontIndex(0, 0), getLangString(i));
            cacheFontMetrics(resolveFontIndex(1, 0), getLangString(i));
        }
        for (int i = 20; i <= 23; i++) {
            cacheFontMetrics(resolveFontIndex(0, 0), getLangString(i));
            cacheFontMetrics(resolveFontIndex(1, 0), getLangString(i));
        }
        // Slots 6 and 7 keep the mixed values of the texts before the fixed string is mixed into
        // slots 0 to 5.
        charAdvance[6] = workBuffer[resolveFontIndex(0, 0)];
        charAdvance[7] = workBuffer[resolveFontIndex(1, 0)];
        workBuffer[6] = workBuffer[resolveFontIndex(0, 0)];
        workBuffer[7] = workBuffer[resolveFontIndex(1, 0)];
        for (int i = 0; i < 6; i++) {
            charAdvance[i] = workBuffer[i] = -128;
            cacheFontMetrics(i, "\u00c5E644o03I[jg");
        }
        // The subtraction reads the two index slots again, after the fixed string has been mixed.
        charAdvance[6] -= workBuffer[resolveFontIndex(0, 0)];
        charAdvance[7] -= workBuffer[resolveFontIndex(1, 0)];
        workBuffer[6] -= workBuffer[resolveFontIndex(0, 0)];
        workBuffer[7] -= workBuffer[resolveFontIndex(1, 0)];
    }

    /**
     * Fills an empty display value with a quoted copy of the raw value, shortened and without control characters.
     */
    private static void formatQuotedValue(Object[] values) {
        if (TextUtils.isEmpty((String) values[1])) {
            // Control characters are dropped but still count toward the 32 character limit. For
            // example, a 40 character value becomes its first 32 printable characters plus "...",
            // all in quotes.
            int length = minInt(32, ((String) values[0]).length());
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
            return TextUtils.displayName(path);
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
        if (TextUtils.isAddress(url)) {
            // Port 80 forces the http scheme and port 1080 forces the socket scheme, whatever
            // scheme was typed.
            if (TextUtils.normalizeSocketUrl(url).endsWith(":80") && !url.startsWith("http://")) {
                url = TextUtils.concat2("http://", Url.stripScheme(url));
            } else if (TextUtils.normalizeSocketUrl(url).endsWith(":1080") && !url.startsWith("socket://")) {
                url = TextUtils.concat2("socket://", Url.stripScheme(url));
            }
            if (url.startsWith("http://")) {
                url = TextUtils.normalizeHttpUrl(url);
            } else if (url.startsWith("socket://")) {
                url = TextUtils.normalizeSocketUrl(url);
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
                    saveVectorRetry("srv", toVector(hostList));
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
        if (!TextUtils.isEmpty(text)) {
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
                flagIndexes = toInts(TextUtils.hexStringToBytes(defaultKeyName()), 0, 160);
                return;
            }
            flagIndexes = toInts(TextUtils.hexStringToBytes(getSetting("key")), 0, 160);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static String defaultKeyName() {
        // keyIndex is clamped into range. backupNames must not be empty, or the index becomes -1.
        return backupNames[minInt(backupNames.length - 1, maxInt(0, keyIndex))];
    }

    public static void loadPalette(boolean apply, boolean keepImage) {
        if (AppCanvas.icons[0] == null) {
            loadResources(true, true);
        }
        int width = 113;
        // Language 1 needs a 113 pixel wide first image. Otherwise the base image is reloaded with
        // languageIndex temporarily set to 0, unless keepImage limits the read to the width
        // actually present.
        if (languageIndex == 1 && (AppCanvas.icons[0] == null || AppCanvas.icons[0].getWidth() != 113)) {
            if (!keepImage) {
                languageIndex = 0;
                loadResources(true, false);
                languageIndex = 1;
            } else {
                width = minInt(AppCanvas.icons[0].getWidth(), 113);
            }
        }
        // The palette is the first pixel row of the image, one colour per entry.
        AppCanvas.icons[0].getRGB(UiPainter.palette, 0, width, 0, 0, width, 1);
        if (apply) {
            applyPalette();
            // two neighbouring palette entries must stay distinguishable
            if ((UiPainter.palette[109] & 0xffffff) == (UiPainter.palette[110] & 0xffffff)) {
                UiPainter.palette[110] = pickTextColor(UiPainter.palette[109]);
                saveTable();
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
            AppCanvas.requestRedraw();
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
            long elapsed = maxLong(0L, AppCanvas.now - startTime);
            if (!eased && current == to || elapsed >= duration) {
                return to;
            }
            AppCanvas.animating = true;
            AppCanvas.needsRepaint = true;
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
        for (int i = 0; i < historyList.size(); i++) {
            if (historyList.elementAt(i) != null) {
                ((Object[]) historyList.elementAt(i))[8] = null;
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
        return headerHeight;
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
                AppCanvas.updateLayout();
            }
            int cellSize = maxInt(getCharHeight(compactFlag ? 0 : 6, 0), AppCanvas.minCellSize);
            sizeA = cellSize * 3 / 2;
            sizeB = (AppCanvas.screenWidth - delay2 - 16) / 3;
            sizeD = sizeC = cellSize * 3 / 2;
            if (AppCanvas.screenHeight <= 320) {
                iconSize = 55;
            } else if (AppCanvas.screenHeight <= 640) {
                iconSize = 76;
            } else {
                iconSize = 90;
            }
            labelSize = 56;
            sizeE = (AppCanvas.screenWidth - delay2 - 16) / 3;
            paddedSizeA = sizeA + 4;
            paddedSizeB = sizeB + 4;
            paddedSizeC = sizeC + 4;
            paddedSizeD = sizeD + 4;
            paddedLabelSize = labelSize + 4;
            paddedSizeE = sizeE + 4;
            itemsPerRowA = (AppCanvas.screenWidth - delay2) / paddedSizeA;
            itemsPerRowB = (AppCanvas.screenWidth - delay2) / paddedSizeC;
        }
    }

    public static void addToHistory(String url, Session session, boolean record) {
        if (record && (session != null && !session.incognito
                || session == null && AppCanvas.instance.currentSession != null && !AppCanvas.instance.currentSession.incognito)) {
            if (bookmarks2.contains(url)) {
                bookmarks2.removeElement(url);
            }
            // The oldest entry is dropped only when more than 30 are held before adding, so the
            // list holds at most 31. A repeated URL is moved to the newest position instead of
            // being duplicated.
            if (bookmarks2.size() > 30) {
                MultiSelectList.removeEdgeItem(bookmarks2);
            }
            MultiSelectList.addItem(bookmarks2, url);
            saveJobList();
        }
    }

    /**
     * Text from an incognito session, or with no session, is never recorded.
     */
    public static void addToSearchHistory(String text, Session session) {
        if (text.length() > 0 && session != null && !session.incognito) {
            if (sessionEntries.contains(text)) {
                sessionEntries.removeElement(text);
            }
            if (sessionEntries.size() > 30) {
                MultiSelectList.removeEdgeItem(sessionEntries);
            }
            MultiSelectList.addItem(sessionEntries, text);
            saveSessionList();
        }
    }

    public static void openUrl(String url, Session session) {
        openUrl(url, session, true);
    }

    public static void openUrl(String url, Session session, boolean record) {
        String cleaned;
        if ((cleaned = cleanUrl(url)) != null) {
            addToHistory(cleaned, session, record);
            // The cleaned URL is recorded in history before the "ext:" prefix is added.
            String target = TextUtils.concat2("ext:", cleaned);
            if (!record) {
                AppCanvas.instance.repaint();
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
        if (historyList != null && ViewStack.stacks != null) {
            try {
                // Modes 0 and 1 collect nothing. They only refresh the theme when step is
                // positive.
                if (mode >= 2 || mode < 0) {
                    Vector released = new Vector();
                    Vector visited = new Vector();
                    for (int i = historyList.size() - 1; i >= 0; i--) {
                        collectCachedImage(mode, released, visited, (Object[]) historyList.elementAt(i));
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
                    UiPainter.clearImageCache();
                }
            } catch (OutOfMemoryError e) {
                for (int i = 0; i < historyList.size(); i++) {
                    Object[] entry;
                    CachedImage image;
                    // Under memory pressure every image that its owner is not showing is dropped,
                    // without ranking.
                    if ((image = (CachedImage) (entry = (Object[]) historyList.elementAt(i))[8]) != null && image.owner.activeImage != image) {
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
                    inputStream = ((HttpConnection) (connection = openHttpConnection(homeUrl, (byte) 0))).openDataInputStream();
                } else if (homeUrl.startsWith("socket://")) {
                    Url address;
                    if (!TextUtils.isEmpty((address = new Url(homeUrl)).host) && !"localhost".equals(address.host.toLowerCase())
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
                    (refreshTimer = new Timer()).scheduleAtFixedRate(new Job(50), 0L, bandwidth * 1000);
                }
                // The non-short-circuit | runs both memory checks. Failing either one closes the
                // new connection in the catch block.
                if (exceedsFreeMemory(homeUrl.length() + 220) | exceedsHeapLimit(150)) {
                    throw new IOException(getLangString(740));
                }
                ok = true;
            } catch (Exception e) {
                closeConnection();
                if (!silentErrors) {
                    AppCanvas.showAlert(TextUtils.concat3(getLangString(463), ":\n", e.toString()));
                }
                ok = false;
            }
        }
        // This is true when nothing needed opening.
        return ok;
    }

    public static void closeConnection() {
        Job closer;
        (closer = new Job(37)).args.addElement(inputStream);
        closer.args.addElement(connection);
        closer.args.addElement(connection2);
        startThreadWithPriority(closer, 5);
        inputStream = null;
        connection = null;
        connection2 = null;
        cancelTimer(refreshTimer);
        refreshTimer = null;
    }

	/**
	 * Returns null for an empty url. Mode 0 goes through openConnection, which may itself use the
	 * gateway. Any other mode uses proxyHost and proxyPort.
	 */
	public static HttpConnection openHttpConnection(String url, byte mode) throws IOException {
		HttpConnection connection = null;
		if (TextUtils.isNotEmpty(url)) {
			if (mode == 0) {
				connection = (HttpConnection) openConnection(url, useTimeouts);
			} else {
				// go through the proxy, passing the original host in X-Online-Host
				Url parts = new Url(url);
				// An unparsable proxyPort ends up as -1 in the URL.
				String proxyUrl = TextUtils.concat5("http://", String.valueOf(proxyHost), ":", String.valueOf(TextUtils.parseIntOrDefault(proxyPort, -1)), parts.fullPath);
				(connection = (HttpConnection) Connector.open(proxyUrl, 3, useTimeouts)).setRequestProperty("X-Online-Host", parts.host);
			}
		}
		return connection;
	}

	public static Connection openConnection(String url, boolean timeouts) throws IOException {
		Connection connection;
		// The flag that selects the gateway depends on altProxyMode. Gateway routing happens only
		// when the current server entry is an http URL.
		if ((!altProxyMode ? proxyEnabled : altProxyEnabled) && hostList[serverIndex].startsWith("http://")) {
			// route through the gateway host, passing the original host in X-Online-Host
			int slash;
			String host;
			String path;
			if ((slash = url.indexOf('/', 7)) < 0) {
				host = url.substring(7);
				path = "";
			} else {
				host = url.substring(7, slash);
				path = url.substring(slash + 1);
			}
			String gatewayUrl = TextUtils.concat4("http://", bannerText, "/", path);
			((HttpConnection) (connection = Connector.open(gatewayUrl, 3, timeouts))).setRequestProperty("X-Online-Host", host);
		} else {
			connection = Connector.open(url, 3, timeouts);
		}
		return connection;
	}

	public static Connection openDefaultConnection(String url) throws IOException {
		return openConnection(url, useTimeouts);
	}

	/**
	 * All errors are swallowed. The stream and connection are still closed by the finally block,
	 * even after the early return.
	 */
	public static void pingServer(Page page) {
		HttpConnection connection = null;
		DataInputStream stream = null;
		try {
			connection = (HttpConnection) openConnection(hostList[1], true);
			isValid((Object) page);
			stream = connection.openDataInputStream();
		} catch (Throwable e) {
			return;
		} finally {
			closeQuietly((Object) stream);
			closeQuietly(connection);
		}
	}

	/**
	 * The mode argument is not used. Connections always open read-write (3).
	 */
	public static Connection openRawConnection(String url, int mode, boolean timeouts) throws IOException {
		return Connector.open(url, 3, timeouts);
	}

	public static String formatLangString(int id, String arg) {
		return replaceFirst(getLangString(id), "%s", arg);
	}

	public static String getLangString(int id) {
		// Returns "" when no language is loaded, the id is past the end, or the slot is null. Only
		// the upper bound is checked.
		if (langStrings != null && id < langStrings.length && langStrings[id] != null) {
			return langStrings[id];
		}
		return "";
	}

	private static String loadLanguage(LineReader reader) {
		String result = "";
		try {
			langId = reader.readLine();
			langTitle = reader.readLine();
			// The count read from the pack is one more than the number of strings stored. A count
			// of 0 gives a negative size, which fails and is reported through the catch below.
			langStrings = new String[TextUtils.parseIntOrMinusOne(reader.readLine()) - 1];
			// The title is read before the strings, and it also becomes the default that an empty
			// "w" setting restores.
			defaultTitleText = titleText = reader.readLine();
			for (int i = 0; i < langStrings.length; i++) {
				langStrings[i] = reader.readLine();
			}
			// pack all strings into one character buffer and re-slice them from it
			String[] packed = new String[langStrings.length];
			int total = 0;
			for (int i = 0; i < langStrings.length; i++) {
				total += langStrings[i].length();
			}
			char[] chars = new char[total];
			int offset = 0;
			for (int i = 0; i < langStrings.length; i++) {
				langStrings[i].getChars(0, langStrings[i].length(), chars, offset);
				offset += langStrings[i].length();
			}
			String all = new String(chars);
			int start = 0;
			for (int i = 0; i < langStrings.length; i++) {
				// Each entry becomes a substring of one combined string. The offsets advance by
				// the original lengths, so the order and content stay the same.
				packed[i] = all.substring(start, start += langStrings[i].length());
			}
			langStrings = packed;
		} catch (Exception e) {
			// On success the result is "". On failure it is "lang: " followed by the exception
			// text. The reader is closed either way.
			return TextUtils.concat2("lang: ", e.toString());
		} finally {
			closeQuietly(reader);
		}
		return result;
	}

	/**
	 * The command and the URL prefix must both match. A speeddial URL yields the list only when
	 * its slot holds no valid entry. Otherwise null is returned.
	 */
	public static Vector getListForCommand(int command, String url) {
		Vector list;
		if (command == 136 && TextUtils.startsWith(url, "open:")) {
			list = openList;
		} else if (command == 109 && TextUtils.startsWith(url, "search:")) {
			list = searchList;
		} else {
			if (command == 91 && TextUtils.startsWith(url, "speeddial:")) {
				if (!isValid(getRecord2(bookmarks, TextUtils.parseTrailingInt(url)))) {
					return bookmarks;
				}
			} else if (command == 53360 && TextUtils.startsWith(url, "setfac:///")) {
				return profileList;
			}
			list = null;
		}
		return list;
	}

	public static boolean applyResourcePack(Vector entries) {
		if (entries == null) {
			return false;
		}
		boolean applied = false;
		Object[] iconData = new Object[2];
		byte[] langData = null;
		// Each entry is an Object[] with its name at 0 and its bytes at 2. Null elements are
		// skipped, and a later entry with the same name overrides an earlier one.
		for (int i = 0; i < entries.size(); i++) {
			Object element;
			if ((element = entries.elementAt(i)) != null) {
				Object[] entry;
				if ((entry = (Object[]) element)[0].equals("icons_data")) {
					iconData[0] = (byte[]) entry[2];
				} else if (entry[0].equals("icons_map")) {
					iconData[1] = (byte[]) entry[2];
				} else if (entry[0].equals("lang")) {
					langData = (byte[]) entry[2];
				}
			}
		}
		// Icons change only when both the data and the map are non-empty. The canvas reloads after
		// the icons are loaded.
		if (iconData[0] != null && ((byte[]) iconData[0]).length > 0 && iconData[1] != null && ((byte[]) iconData[1]).length > 0) {
			iconSetName = "";
			iconSetState = 1;
			iconSource = 2;
			saveResourcePair(iconData);
			AppCanvas.instance.reload(null);
			applied = true;
		}
		if (langData != null && langData.length > 0) {
			languageName = "";
			languageState = 1;
			saveLpData(langData);
			applied = true;
		}
		// Storage is written only when something was applied.
		if (applied) {
			writeDataRecord();
			saveMainState(false);
		}
		return applied;
	}

	public static int negatedMapping(int id) {
		return -mapId(1, id);
	}

	public static Image getIconImage(int id) {
		return AppCanvas.icons[mapId(2, id)];
	}

	public static boolean applyServerSettings(ServerMessage message) {
		Hashtable params = message.params;
		Page page = message.page;
		// Boolean options follow whether their key is present, so a key missing from the message
		// turns its option off. Valued keys keep their old value when absent.
		optionLowerD = params.containsKey("d");
		optionLowerF = params.containsKey("f");
		optionUpperN = params.containsKey("N");
		String title;
		if ((title = (String) params.get("w")) != null) {
			titleText = title;
			if (title.length() == 0) {
				titleText = defaultTitleText;
			}
		}
		String levelE;
		if ((levelE = (String) params.get("e")) != null) {
			// Out-of-range levels are clamped. An unparsable value falls back to 3 and stays
			// within 0..15.
			fontSize3 = clampInt(TextUtils.parseIntOrDefault(levelE, 3), 0, 15);
		}
		String historyText;
		if ((historyText = (String) params.get("r")) != null) {
			int limit;
			// The history is trimmed only when the new limit is smaller and the list has been
			// created. The new limit is stored in every case.
			if ((limit = TextUtils.parseIntOrDefault(historyText, 30)) < historyLimit && historyList != null) {
				loadStorage(false);
				if (historyList.isEmpty()) {
					historyList = new Vector(limit);
				} else {
					// drop the oldest entries beyond the new limit
					while (limit < historyList.size()) {
						historyList.removeElementAt(historyList.size() - 1);
					}
					ViewStack.closeMatching(getVectorId(historyList), false);
					needsSave = true;
					saveTypedVector("h42", historyList);
				}
			}
			historyLimit = limit;
		}
		compactMode = params.containsKey("t");
		String levelY;
		if ((levelY = (String) params.get("y")) != null) {
			screenHeight = clampInt(TextUtils.parseIntOrDefault(levelY, 3), 0, 15);
		}
		optionLowerU = params.containsKey("u");
		optionLowerI = params.containsKey("i");
		if (pendingValues != null) {
			// appliedValues.length elements are copied, so pendingValues must be at least that
			// long. The same holds for the extras below.
			System.arraycopy(pendingValues, 0, appliedValues, 0, appliedValues.length);
			AppCanvas.refreshView();
		}
		if (pendingExtras != null) {
			System.arraycopy(pendingExtras, 0, appliedExtras, 0, appliedExtras.length);
			AppCanvas.refreshView();
		}
		optionLowerP = params.containsKey("p");
		// When extended options are not allowed, options 1 and 3 keep their previous values.
		if (extendedOptionsAllowed) {
			option1 = params.containsKey("1");
			option3 = params.containsKey("3");
		}
		optionLowerA = params.containsKey("a");
		optionLowerS = params.containsKey("s");
		optionLowerG = params.containsKey("g");
		optionLowerK = params.containsKey("k");
		String levelL;
		if ((levelL = (String) params.get("l")) != null) {
			levelLowerL = clampInt(TextUtils.parseIntOrDefault(levelL, 0), 0, 3);
		}
		String delayH;
		if ((delayH = (String) params.get("h")) != null) {
			// Delays are clamped to 50..5000. An unparsable value falls back to 1500.
			delayLowerH = clampInt(TextUtils.parseIntOrDefault(delayH, 1500), 50, 5000);
		}
		String delayJ;
		if ((delayJ = (String) params.get("j")) != null) {
			delayLowerJ = clampInt(TextUtils.parseIntOrDefault(delayJ, 1500), 50, 5000);
		}
		missingUpperQ = !params.containsKey("Q");
		optionUpperW = params.containsKey("W");
		option0 = params.containsKey("0");
		int modeChanged = 0;
		String code = "";
		String codeText;
		if ((codeText = (String) params.get(decodeKey("e"))) != null) {
			code = TextUtils.nullToEmpty(codeText);
		}
		String valueX;
		if ((valueX = (String) params.get("x")) != null) {
			valueLowerX = TextUtils.parseIntOrDefault(valueX, 0);
		}
		String valueC;
		if ((valueC = (String) params.get("c")) != null) {
			valueLowerC = normalizeSize(TextUtils.parseIntOrDefault(valueC, 500));
		}
		String valueV;
		if ((valueV = (String) params.get("v")) != null) {
			valueLowerV = normalizeSize(TextUtils.parseIntOrDefault(valueV, 100));
		}
		optionLowerB = params.containsKey("b");
		boolean modeTwo = false;
		String modeText;
		// modeChanged is set only when the requested mode differs from the current one. modeTwo
		// stays false when "z" is absent, so a message without "z" turns mode two off at the end.
		if ((modeText = (String) params.get("z")) != null && (modeTwo = "2".equals(modeText)) != modeTwoEnabled) {
			modeChanged = 1;
			// mode 2 needs an access code longer than three characters
			if (accessCode.length() <= 3 && (code == null || code.length() <= 3)) {
				modeTwo = false;
			}
		}
		int codeChanged = 0;
		// accessCode takes the received code whenever it differs, and codeChanged records that.
		// This result decides, at the end, whether mode two needs a fresh start.
		if (!accessCode.equals(code)) {
			accessCode = code;
			codeChanged = 1;
		}
		String windowText;
		if ((windowText = (String) params.get("n")) != null) {
			int limit;
			// A live window list is cut only when the limit shrinks. The limit itself is always
			// stored.
			if ((limit = TextUtils.parseIntOrDefault(windowText, 20)) < windowLimit && WindowList.instance != null) {
				WindowList.instance.setLimit(limit);
			}
			windowLimit = limit;
		}
		optionLowerM = params.containsKey("m");
		optionUpperE = params.containsKey("E");
		optionUpperR = params.containsKey("R");
		optionUpperT = params.containsKey("T");
		optionUpperY = params.containsKey("Y");
		optionLowerQ = params.containsKey("q");
		boolean layout;
		// Rebuilding and relayout run only when the "U" flag actually changes.
		if ((layout = params.containsKey("U")) != AppCanvas.layoutOption) {
			AppCanvas.layoutOption = layout;
			optionUpperU = layout;
			ViewStack.recomputeLayout();
			AppCanvas.instance.relayout();
		}
		optionUpperI = params.containsKey("I");
		optionUpperO = params.containsKey("O");
		valueUpperC = params.containsKey("C") ? 1 : 0;
		String valueP;
		if ((valueP = (String) params.get("P")) != null) {
			valueUpperP = TextUtils.parseIntOrDefault(valueP, 0);
		}
		String valueV2;
		if ((valueV2 = (String) params.get("V")) != null) {
			valueUpperV = TextUtils.parseIntOrDefault(valueV2, 0);
		}
		String valueM;
		if ((valueM = (String) params.get("M")) != null) {
			valueUpperM = TextUtils.parseIntOrDefault(valueM, 0);
		}
		String text13;
		if ((text13 = (String) params.get("13")) != null) {
			value13 = TextUtils.parseIntOrDefault(text13, 0);
		}
		String text14;
		if ((text14 = (String) params.get("14")) != null) {
			value14 = clampInt(TextUtils.parseIntOrDefault(text14, 1500), 100, 2500);
		}
		String text15;
		if ((text15 = (String) params.get("15")) != null) {
			value15 = TextUtils.parseIntOrDefault(text15, 0);
		}
		String text16;
		if ((text16 = (String) params.get("16")) != null) {
			value16 = clampInt(TextUtils.parseIntOrDefault(text16, 50), 15, 1000);
		}
		String valueA;
		if ((valueA = (String) params.get("A")) != null) {
			int value;
			// The renderer resets before the new value is stored, and only when the value differs.
			if ((value = TextUtils.parseIntOrDefault(valueA, 0)) != valueUpperA) {
				UiPainter.clearImageCache();
			}
			valueUpperA = value;
		}
		String text2;
		if ((text2 = (String) params.get("2")) != null) {
			value2 = TextUtils.parseIntOrDefault(text2, 0);
		}
		String valueB;
		if ((valueB = (String) params.get("B")) != null) {
			valueUpperB = TextUtils.parseIntOrDefault(valueB, 0);
		}
		optionUpperS = params.containsKey("S");
		textUpperD = (String) params.get("D");
		optionUpperF = params.containsKey("F");
		textUpperG = (String) params.get("G");
		option18 = params.containsKey("18");
		option19 = params.containsKey("19");
		optionUpperH = params.containsKey("H");
		optionUpperJ = params.containsKey("J");
		optionUpperK = params.containsKey("K");
		optionUpperL = params.containsKey("L");
		optionUpperZ = params.containsKey("Z");
		String listText;
		if ((listText = (String) params.get("6")) != null) {
			items6 = TextUtils.splitByChar(Url.decodeQuery(listText), 0, ';');
		}
		String text4;
		if ((text4 = (String) params.get("4")) != null) {
			Tuning.level = TextUtils.parseIntOrDefault(text4, 0);
		}
		String clientId;
		if ((clientId = (String) params.get(decodeKey("5"))) != null && !clientId.equals(ClientInfo.getId())) {
			ClientInfo.setId(clientId);
		}
		String text7;
		if ((text7 = (String) params.get("7")) != null) {
			value7 = TextUtils.parseIntOrDefault(text7, 9);
		}
		option8 = params.containsKey("8");
		option9 = params.containsKey("9");
		text10 = (String) params.get("10");
		option11 = params.containsKey("11");
		text12 = (String) params.get("12");
		option17 = params.containsKey("17");
		String storeText;
		if ((storeText = (String) params.get("X")) != null) {
			int previousMode = lastAction;
			// Mode 0 deletes the store. Moving from 0 to any other mode reopens it. An unparsable
			// value counts as 1.
			if ((lastAction = TextUtils.parseIntOrDefault(storeText, 1)) == 0) {
				deleteStore("bwo");
			} else if (previousMode == 0) {
				resetStore(false);
			}
		}
		// Settings are saved before any navigation, so they are already on record if a page opens.
		saveGeneralState();
		saveMainState(false);
		String start;
		// A new non-empty start URL opens that page. Otherwise, including when the URL is
		// unchanged, the home view is updated.
		if (TextUtils.isNotEmpty(start = TextUtils.trim((String) params.get(decodeKey("c")))) && !start.equals(startUrl)) {
			startUrl = start;
			pendingStartUrl = start;
			openPage(new Page(1, 1, 1, 1, 3, true), 5);
		} else {
			ViewStack.closeMatching(45056, false);
		}
		if (modeChanged != 0) {
			AppCanvas.instance.refresh(true, true);
		}
		modeTwoEnabled = modeTwo;
		// This early return skips applySettings and the second save, leaving state 3 to finish the
		// mode-two switch.
		if (modeTwo && (WindowList.instance == null || codeChanged != 0)) {
			page.setStatus(-1, 45056);
			AppCanvas.setMode(3);
			return false;
		}
		AppCanvas.applySettings();
		saveMainState(false);
		return true;
	}

	public static void applyEntryUpdate(ServerMessage message) {
		int index = TextUtils.parseIntOrMinusOne(getParam(message.headers, "i"));
		String first = (String) message.params.get("e");
		String second = (String) message.params.get(decodeKey("p"));
		String[] values;
		// When both values are empty, null is passed, which updateEntry stores in place of a pair.
		if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
			values = null;
		} else {
			values = new String[]{first, second};
		}
		updateEntry(index, values);
	}

	public static void updateEntry(int index, String[] values) {
		putAt(entryList, values, index);
		saveMainState(false);
		listsChanged = true;
		ViewStack.closeMatching(53468, false);
	}

	public static boolean addProfile(ServerMessage message) {
		Hashtable params;
		profileOptionR = (params = message.params).containsKey("r");
		profileOptionS = params.containsKey("s");
		profileOptionT = params.containsKey("t");
		String[] fields;
		(fields = new String[16])[0] = TextUtils.nullToEmpty((String) params.get("a"));
		fields[1] = TextUtils.nullToEmpty((String) params.get("b"));
		// Both "a" and "b" must be non-empty, or an alert is shown and false is returned. The r, s
		// and t flags are set in either case.
		if (!TextUtils.isEmpty(fields[0]) && !TextUtils.isEmpty(fields[1])) {
			fields[2] = TextUtils.nullToEmpty((String) params.get("c"));
			fields[3] = TextUtils.nullToEmpty((String) params.get("d"));
			fields[4] = TextUtils.nullToEmpty((String) params.get("e"));
			fields[5] = TextUtils.nullToEmpty((String) params.get("f"));
			// Presence flags are stored as "1" or "0" strings.
			fields[6] = params.containsKey("g") ? "1" : "0";
			fields[7] = TextUtils.nullToEmpty((String) params.get("h"));
			fields[8] = TextUtils.nullToEmpty((String) params.get("i"));
			fields[9] = params.containsKey("l") ? "1" : "0";
			fields[10] = TextUtils.nullToEmpty((String) params.get("m"));
			fields[11] = TextUtils.nullToEmpty((String) params.get("j"));
			fields[12] = TextUtils.nullToEmpty((String) params.get(decodeKey("d")));
			fields[13] = params.containsKey("k") ? "1" : "0";
			fields[14] = params.containsKey("n") ? "1" : "0";
			// Field 15 joins three values with NUL separators.
			fields[15] = TextUtils.concat5((String) params.get("o"), "\0", TextUtils.nullToEmpty((String) params.get("p")), "\0",
					TextUtils.nullToEmpty((String) params.get("q")));
			// replace the profile being edited, or append a new one
			if (ServerMessage.editIndex != -1 && ServerMessage.editIndex < profileList.size()) {
				putAt(profileList, fields, ServerMessage.editIndex);
			} else {
				profileList.addElement(fields);
			}
			listsChanged = true;
			saveMainState(false);
			return true;
		}
		AppCanvas.showAlert(2500, getLangString(578), getLangString(9), 1);
		return false;
	}

	// returns the number of replacements made, or -1 when replacing was not requested
	public static int replaceText(ServerMessage message, Page page) {
		Hashtable params;
		String search;
		if ((search = (String) (params = message.params).get("a")) != null) {
			page.searchText = search;
		}
		boolean replaceRequested = params.containsKey("b");
		String replacement;
		if ((replacement = (String) params.get("c")) != null) {
			page.replaceText = replacement;
		}
		page.matchCase = params.containsKey("d");
		page.optionF = params.containsKey("f");
		page.fromStart = "1".equals(params.get("e"));
		int count = 0;
		if (replaceRequested && page.searchText != null && page.searchText.length() > 0 && page.replaceText != null && page.text != null
				&& page.text.length > 0) {
			StringBuffer buffer = new StringBuffer().append(page.text);
			// Scanning starts at the cursor unless "e" is "1". The buffer grows or shrinks as
			// replacements happen, so the bound is re-read on every pass.
			for (int i = page.fromStart ? 0 : page.cursor; i < buffer.length(); i++) {
				if (TextUtils.charsEqual(page.searchText.charAt(0), buffer.charAt(i), page.matchCase)) {
					// A match that would run past the end of the buffer is rejected before
					// comparing any characters.
					int matched = i + page.searchText.length() <= buffer.length() ? 1 : 0;
					for (int j = 0; matched != 0 && j < page.searchText.length() && i + j < buffer.length(); j++) {
						if (!TextUtils.charsEqual(page.searchText.charAt(j), buffer.charAt(i + j), page.matchCase)) {
							matched = 0;
							break;
						}
					}
					if (matched != 0) {
						buffer.delete(i, i + page.searchText.length());
						if (page.replaceText.length() > 0) {
							buffer.insert(i, page.replaceText);
						}
						// continue right after the inserted text
						i += page.replaceText.length() - 1;
						count++;
					}
				}
			}
			// The page gets a new array sized to the edited text, because its length may have
			// changed.
			page.text = null;
			page.text = new char[buffer.length()];
			buffer.getChars(0, buffer.length(), page.text, 0);
		}
		if (replaceRequested) {
			return count;
		}
		return -1;
	}

	/**
	 * Copies server parameters into the settings, then always saves the config and main state. The
	 * screen is refreshed unless "o" is set and the bandwidth is unchanged.
	 */
	public static void applyServerConfig(ServerMessage flags) {

		Hashtable params = flags.values;

		String serverParam = TextUtils.nullToEmpty((String) params.get("s"));
		if (serverParam.length() == 0) {
			bookmarkTitles[0] = "";
			bookmarkTitles[1] = "";
			bookmarkTitles[2] = "";
		} else {
			int bookmarkTitlesIndex;
			int bookmarkTitlesDotIndex;
			// 46 is the char code of '.'. Titles change only if at least one dot exists. With one
			// dot, only title 0 changes and titles 1 and 2 keep their old values. "a.b.c.d" gives
			// "a", "b" and "c.d".
			if ((bookmarkTitlesDotIndex = serverParam.indexOf(46, 0)) != -1) {
				bookmarkTitles[0] = serverParam.substring(0, bookmarkTitlesDotIndex++);
				if ((bookmarkTitlesIndex = serverParam.indexOf(46, bookmarkTitlesDotIndex)) != -1) {
					bookmarkTitles[1] = serverParam.substring(bookmarkTitlesDotIndex, bookmarkTitlesIndex++);
					bookmarkTitles[2] = serverParam.substring(bookmarkTitlesIndex);
				}
			}
		}

		setSearchText((String) params.get("q"));

		String newHost;
		// Only values of exactly this length are taken; any other "h" is ignored. backupNames must
		// be non-null here.
		if (TextUtils.isNotEmpty(newHost = (String) params.get("h")) && newHost.length() == 320) {
			// Search for newHost in backupNames
			int backupNamesLen = backupNames.length;
			int matchIndex = keyIndex;
			// foundIndex starts as the append position and becomes -1 on a match. It is the array
			// length only while no entry equals newHost.
			int foundIndex = backupNamesLen;
			for (int i = 0; i < backupNames.length; ++i) {
				if (backupNames[i].equals(newHost)) {
					foundIndex = -1;
					matchIndex = i;
					break;
				}
			}
			if (foundIndex != -1) {
				// Grows the list by one, puts the new name last and selects it. The list is saved
				// under "k" before the settings are saved.
				String[] tempHostList = new String[foundIndex + 1];
				System.arraycopy(backupNames, 0, tempHostList, 0, backupNames.length);
				tempHostList[foundIndex] = newHost;
				backupNames = tempHostList;
				keyIndex = foundIndex;
				saveVectorRetry("k", toVector(backupNames));
				saveMainState(false);
			} else if (keyIndex != matchIndex) {
				keyIndex = matchIndex;
				saveMainState(false);
			}
		}

		String newToken;
		if ((newToken = (String) params.get("j")) != null) {
			authToken = newToken;
			// A present but empty "j" falls back to defaultHost. An absent "j" leaves authToken as
			// it is.
			if (TextUtils.isEmpty(newToken)) {
				authToken = defaultHost;
			}
		}
		String newHostParam;
		if (TextUtils.isNotEmpty(newHostParam = (String) params.get("l"))) {
			hostSuffix = newHostParam;
			if (newHostParam.indexOf("-") != -1) {
				// email is everything after the first '-'. Without a '-', email keeps its old
				// value.
				email = hostSuffix.substring(hostSuffix.indexOf("-") + 1);
			}
			// Runs only after hostSuffix has the new value. The reset comes before the refresh.
			CryptoContext.resetKeys();
			CryptoContext.refreshKeys();
		}
		String lastHttpParam;
		if ((lastHttpParam = (String) params.get("w")) != null) {
			bufferSize2 = TextUtils.parseIntOrDefault(lastHttpParam, 2);
		}

		autoStart = params.containsKey("e");

		String bannerTextParam;
		if ((bannerTextParam = (String) params.get("k")) != null) {
			// The scheme and a trailing slash are stripped first. A value that ends up empty gets
			// the same fixed fallback as a missing "k".
			bannerTextParam = Url.removeScheme(bannerTextParam);
			bannerTextParam = TextUtils.stripTrailingSlash(bannerTextParam);
			if (bannerTextParam.length() > 0) {
				bannerText = bannerTextParam;
			} else {
				bannerText = "10.0.0.172:80";
			}
		} else {
			bannerText = "10.0.0.172:80";
		}

		alertOn = params.containsKey("r");

		flagBt = params.containsKey("t");

		String templateIdStrParam;
		if ((templateIdStrParam = (String) params.get("y")) != null) {
			int lastSaveMsParam = TextUtils.parseIntOrDefault(templateIdStrParam, 240);
			// Seconds become milliseconds clamped to 5 s..1 h. "2" gives 2000, raised to 5000. An
			// unparsable value gives 240 s = 240000.
			lastSaveSlot = clampInt(lastSaveMsParam * 1000, 5000, 3600000);
		}
		doubleXp = params.containsKey("u");
		hasLowerI = params.containsKey("i");
		hasO = params.containsKey("o");

		homeUrl = TextUtils.nullToEmpty((String) params.get("p"));

		boolean redraw = false;
		int bandwidthParam;
		// Clamped to 5..3600. Only a change marks the screen for refresh.
		if ((bandwidthParam = clampInt(TextUtils.parseIntOrDefault((String) params.get("a"), 120), 5, 3600)) != bandwidth) {
			bandwidth = bandwidthParam;
			redraw = true;
		}

		String previewParam;
		if ((previewParam = (String) params.get("d")) != null) {
			languageCode = previewParam;
		}

		String tagsParam;
		if ((tagsParam = (String) params.get("f")) != null) {
			// The converted value is clamped to 1..1024.
			bufferSize3 = clampInt(normalizeSize(TextUtils.parseIntOrDefault(tagsParam, 8)), 1, 1024);
		}

		compressEnabled = params.containsKey("g");

		if (hasO && redraw == false) {
		} else {
			AppCanvas.refreshDisplay();
		}
		saveConfig();
		saveMainState(false);
	}

	// Applies the option flags; the result is a bit mask of the parts that have to be reloaded.
	public static int applyOptions(ServerMessage flags) {
		Hashtable flagsParam = flags.values;
		Session session = flags.session;
		// One flag feeds both the session and hasQ.
		session.flagged = hasQ = flagsParam.containsKey("q");
		flagAX = flagsParam.containsKey("as");
		hasA4 = flagsParam.containsKey("a4");
		active = flagsParam.containsKey("o");
		allowAd = flagsParam.containsKey("ad");
		adsRemoved = flagsParam.containsKey("ae");
		allowAf = flagsParam.containsKey("af");
		allowAl = flagsParam.containsKey("al");
		hasP = flagsParam.containsKey("p");
		flagDs = flagsParam.containsKey("ag");

		// Limits are read only when customLimits is on. Otherwise the earlier values stay.
		if (customLimits) {
			flagEj = flagsParam.containsKey("a");
			shortInterval = clampInt(TextUtils.parseIntOrDefault((String) flagsParam.get("s"), 900), 1, 10000);
			longInterval = clampInt(TextUtils.parseIntOrDefault((String) flagsParam.get("ax"), 1500), 1, 10000);
			percentLimit = clampInt(TextUtils.parseIntOrDefault((String) flagsParam.get("aw"), 12), 0, 100);
			countLimit = clampInt(TextUtils.parseIntOrDefault((String) flagsParam.get("h"), 100), 1, 1000);
			String dLevelParam;
			if ((dLevelParam = (String) flagsParam.get("d")) != null) {
				animSpeed = TextUtils.parseIntOrDefault(dLevelParam, 0);
			}
		}
		hasK = flagsParam.containsKey("k");

		String scoreParam;
		if ((scoreParam = (String) flagsParam.get("l")) != null) {
			checkpoint = TextUtils.parseIntOrDefault(scoreParam, 0);
		}

		secureMode = flagsParam.containsKey("A");

		flagCH = flagsParam.containsKey("S");

		String A3Param;
		if ((A3Param = (String) flagsParam.get("D")) != null) {
			bestStreak = TextUtils.parseIntOrDefault(A3Param, 0);
		}
		session.readOnly = (hasW = flagsParam.containsKey("w"));
		String pollSecondsParam;
		if ((pollSecondsParam = (String) flagsParam.get("e")) != null) {
			pollSeconds = TextUtils.parseIntOrMinusOne(pollSecondsParam);
		}

		boolean redraw = false;
		int baseFontIndexParam;
		// Only a present "r" with a different value reloads. Fonts are loaded before the layout
		// that uses them.
		if (flagsParam.containsKey("r") && (baseFontIndexParam = TextUtils.parseIntOrMinusOne((String) flagsParam.get("r"))) != baseFontIndex) {
			baseFontIndex = baseFontIndexParam;
			BitmapFont.loadFonts();
			AppCanvas.updateLayout();
			redraw = true;
		}
		boolean redrawPage = false;
		String activeIndexStrParam;
		if ((activeIndexStrParam = (String) flagsParam.get("y")) != null) {
			int activeIndexParam;
			if (activeIndex != (activeIndexParam = TextUtils.parseIntOrMinusOne(activeIndexStrParam))) {
				// An unparsable "y" (-1) is still stored and redraws, but does not request a page
				// reload.
				redrawPage = activeIndexParam != -1;
				redraw = true;
			}
			activeIndex = activeIndexParam;
		}

		String avatarUrlParam;
		if (TextUtils.isNotEmpty(avatarUrlParam = (String) flagsParam.get(wrapSetPath("g")))) {
			if (!avatarUrlParam.equals(avatarUrl)) {
				redrawPage = true;
				redraw = true;
			}
			avatarUrl = avatarUrlParam;
		}

		if (flagsParam.containsKey("t")) {
			redraw = redrawPage = true;
		}
		int baseLineOffsetParam = baseLineOffset;
		int ascentOffsetParam = ascentOffset;
		// Old offsets packed as base << 8 | ascent for one comparison. For example, 3 and 5 give
		// 773. This only tells values apart while the ascent offset stays in 0..255.
		int newBaseLineOffsetParam = (baseLineOffsetParam << 8 | (ascentOffsetParam));
		String baseLineOffsetStrParam;
		if ((baseLineOffsetStrParam = (String) flagsParam.get("u")) != null) {
			baseLineOffset = TextUtils.parseIntOrDefault(baseLineOffsetStrParam, 0);
		}

		String ascentOffsetStrParam;
		if ((ascentOffsetStrParam = (String) flagsParam.get("i")) != null) {
			int ascentOffsetParam2 = TextUtils.parseIntOrDefault(ascentOffsetStrParam, 0);
			ascentOffset = ascentOffsetParam2;
		}

		if (newBaseLineOffsetParam != (baseLineOffset << 8 | ascentOffset)) {
			redraw = true;
			// Changed offsets invalidate the byte cache.
			byteCache = null;
		}
		boolean redrawIcons = false;
		boolean redrawIconAndPage = false;
		String mediaStrParam;
		if ((mediaStrParam = (String) flagsParam.get("a2")) != null) {
			if (languageCount != TextUtils.parseIntOrDefault(mediaStrParam, 0)) {
				redrawIcons = true;
			}
			languageCount = TextUtils.parseIntOrDefault(mediaStrParam, 0);
		}

		String iconUrlParam;
		if (TextUtils.isNotEmpty(iconUrlParam = (String) flagsParam.get(wrapSetFile("m")))) {
			// Compared against languageCount as already updated from "a2" above.
			if (!iconUrlParam.equals(iconUrl) && languageCount == 1) {
				redrawIconAndPage = true;
			}
			iconUrl = iconUrlParam;
		}
		if (flagsParam.containsKey("a3")) {
			redrawIconAndPage = true;
		}
		boolean redrawIconParam = false;
		boolean submitDataParam = false;
		String A8Param;
		if ((A8Param = (String) flagsParam.get("5")) != null) {
			int A9Param;
			if (languageIndex != (A9Param = TextUtils.parseIntOrDefault(A8Param, 0))) {
				redrawIconParam = true;
				redrawIcons = true;
			}
			languageIndex = A9Param;
		}
		String bannerUrlParam;
		if (TextUtils.isNotEmpty(bannerUrlParam = (String) flagsParam.get(wrapSetPath("h")))) {
			if (!bannerUrlParam.equals(bannerUrl)) {
				submitDataParam = true;
				// A banner change cancels the icon-only redraw requested so far. Later steps (icon
				// style, codes, antialias, pause) can set it again, so this must stay before them.
				redrawIcons = false;
			}
			bannerUrl = bannerUrlParam;
		}
		if (flagsParam.containsKey("6")) {
			submitDataParam = true;
			redrawIcons = false;
		}
		flagBb = flagsParam.containsKey("a6");
		String B0Param;
		if ((B0Param = (String) flagsParam.get("a7")) != null) {
			bonusPoints = TextUtils.parseIntOrDefault(B0Param, 2);
		}
		String B1Param;
		if ((B1Param = (String) flagsParam.get("b0")) != null) {
			bonusLives = TextUtils.parseIntOrDefault(B1Param, 2);
		}

		String B2Param;
		if ((B2Param = (String) flagsParam.get("aa")) != null) {
			gemCount = TextUtils.parseIntOrDefault(B2Param, 0);
		}
		actionMode = flagsParam.containsKey("aq") ? 1 : 2;
		checked = flagsParam.containsKey("a8");
		String B3Param;
		if ((B3Param = (String) flagsParam.get("ab")) != null) {
			largeFontIndex = TextUtils.parseIntOrDefault(B3Param, 0);
		}
		active3 = flagsParam.containsKey("a9");
		darkTheme = flagsParam.containsKey("az");
		flagBe = flagsParam.containsKey("b1");
		// Runs after the values above are set and before the connect mode and screen flags.
		applyPalette();
		connectMode = flagsParam.containsKey("b") ? 2 : 1;
		flagAW = flagsParam.containsKey("ak");
		boolean fullScreenParam;
		// firstLaunch reads true while setFullScreenMode runs, then takes the new value.
		if ((fullScreenParam = flagsParam.containsKey("v")) != firstLaunch) {
			firstLaunch = true;
			AppCanvas.gameCanvas.setFullScreenMode(fullScreenParam);
			firstLaunch = fullScreenParam;
		}
		String keyLayoutIndexParam;
		if ((keyLayoutIndexParam = (String) flagsParam.get("z")) != null) {
			memoryTier = TextUtils.parseIntOrDefault(keyLayoutIndexParam, 0);
		}
		String extraCountParam;
		if ((extraCountParam = (String) flagsParam.get("j")) != null) {
			flag1 = (extraCount = TextUtils.parseIntOrDefault(extraCountParam, 0)) == 1;
			AppCanvas.refreshView();
		}
		// Snapshot taken before the drop and pause keys are set. If either call changes keyLayout,
		// the canvas is refreshed.
		int keyLayoutParam = -keyLayout;
		AppCanvas.setDropKey(flagsParam.containsKey("x"));
		AppCanvas.setPauseKey(flagsParam.containsKey("a0"));
		if (keyLayoutParam != -keyLayout) {
			AppCanvas.gameCanvas.refresh();
		}
		autoRefresh = flagsParam.containsKey("c");
		flagBa = flagsParam.containsKey("a1");
		redirectAr = (String) flagsParam.get("ar");
		refreshAudio();
		flagBg = flagsParam.containsKey("n");
		hasA5 = flagsParam.containsKey("a5");
		flagBM = flagsParam.containsKey("m");
		cacheMode = flagsParam.containsKey("ac") ? 1 : 0;
		flagEb = flagsParam.containsKey("Q");
		hasAm = flagsParam.containsKey("am");
		allowW = !flagsParam.containsKey("W");
		String timeBonusStrParam;
		if ((timeBonusStrParam = (String) flagsParam.get("F")) != null) {
			int timeBonusParam = TextUtils.parseIntOrMinusOne(timeBonusStrParam);
			// Calendar fields 11 and 12 are hour of day and minute. "F" holds half hours: value >>
			// 1 is hours and bit 0 is an extra half. With F=10 at 14:40, the hour is 5-14 = -9,
			// then -10, and the minute is 30. With F=11 at 14:40, the result is -9 and 0.
			int c = TextUtils.currentCalendar(false, false).get(11);
			int twMinute = TextUtils.currentCalendar(false, false).get(12);
			timeZoneHour = (timeBonusParam >> 1) - c;
			if ((timeBonusParam & 1) == 0 && twMinute < 30 || (timeBonusParam & 1) == 1 && twMinute >= 30) {
				timeZoneMinute = 0;
			} else {
				timeZoneMinute = 30;
				if (twMinute >= 30) {
					timeZoneHour--;
				}
			}
		}
		String lastLevelIndexParam;
		if ((lastLevelIndexParam = (String) flagsParam.get("G")) != null) {
			lastLevel = TextUtils.parseIntOrDefault(lastLevelIndexParam, 10);
		}
		String ratioStrParam;
		if ((ratioStrParam = (String) flagsParam.get("J")) != null) {
			ratioPercent = clampInt(TextUtils.parseIntOrDefault(ratioStrParam, 100), 0, 100);
		}
		boolean dropKParam = dropK;
		dropK = flagsParam.containsKey("K");
		// True when "K" flipped in either direction since the last call.
		boolean twDropK = dropKParam ^ (dropK);

		String playerNameParam;
		String cacheFolder = playerName;
		if (TextUtils.isNotEmpty(playerNameParam = (String) flagsParam.get(wrapSetPath("b")))) {
			playerName = TextUtils.appendSlash(playerNameParam);
		}
		// the page cache's index is built again from its new folder, as at the start
		if (cacheEnabled && !playerName.equals(cacheFolder)) {
			resetCacheIndex(0);
		}

		cloudUrl = (String) flagsParam.get("an");
		updateTimers();
		hasL = flagsParam.containsKey("L");
		animations = flagsParam.containsKey("Z");
		String Xstr;
		String Cstr;
		if ((Xstr = (String) flagsParam.get("X")) != null && (Cstr = (String) flagsParam.get("C")) != null) {
			int X = TextUtils.parseIntOrDefault(Xstr, 0);
			// Both "X" and "C" must be present. cropY is taken only when both are positive.
			// Otherwise both crop values reset to 0.
			if (X > 0) {
				cropX = X;
			} else {
				cropX = 0;
			}
			int C = TextUtils.parseIntOrDefault(Cstr, 0);
			if (C > 0 && cropX != 0) {
				cropY = C;
			} else {
				cropX = 0;
				cropY = 0;
			}
		}
		String auStrParam;
		if ((auStrParam = (String) flagsParam.get("au")) != null) {
			cropWidth = TextUtils.parseIntOrDefault(auStrParam, 2);
		}
		String avStrParam;
		if ((avStrParam = (String) flagsParam.get("av")) != null) {
			hitCount = TextUtils.parseIntOrDefault(avStrParam, 0);
		}
		String aNrmStrParam;
		if ((aNrmStrParam = (String) flagsParam.get("V")) != null) {
			accelX = TextUtils.parseIntOrDefault(aNrmStrParam, 0);
		}
		flagBl = flagsParam.containsKey("E");
		String hdrStrParam;
		if ((hdrStrParam = (String) flagsParam.get("R")) != null) {
			// Bars are limited to 0..maxBarHeight.
			headerHeight = clampInt(TextUtils.parseIntOrDefault(hdrStrParam, 0), 0, AppCanvas.maxBarHeight);
		}
		String footerStrParam;
		if ((footerStrParam = (String) flagsParam.get("T")) != null) {
			footerHeight = clampInt(TextUtils.parseIntOrDefault(footerStrParam, 0), 0, AppCanvas.maxBarHeight);
		}
		hasHint = flagsParam.containsKey("Y");
		hasU = flagsParam.containsKey("U");
		flagDL = flagsParam.containsKey("I");
		String twOStrParam;
		if ((twOStrParam = (String) flagsParam.get("O")) != null) {
			int twOParam = TextUtils.parseIntOrDefault(twOStrParam, 2000);
			connectTimeout = clampInt(twOParam, 50, 5000);
		}
		String twPStrParam;
		if ((twPStrParam = (String) flagsParam.get("P")) != null) {
			maxScore = clampInt(TextUtils.parseIntOrDefault(twPStrParam, 2500), 50, 5000);
		}
		compressOn = flagsParam.containsKey("B");
		String twNStrParam;
		String twMStrParam;
		if ((twNStrParam = (String) flagsParam.get("N")) != null && (twMStrParam = (String) flagsParam.get("M")) != null) {
			int twN = TextUtils.parseIntOrDefault(twNStrParam, 0);
			// Same rule as the crop pair: both must be present and positive, or both offsets
			// become 0.
			if (twN > 0) {
				offsetX = twN;
			} else {
				offsetX = 0;
			}
			int twM = TextUtils.parseIntOrDefault(twMStrParam, 0);
			if (twM > 0 && offsetX != 0) {
				offsetY = twM;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
		}
		flagEk = flagsParam.containsKey("0");
		flagEl = flagsParam.containsKey("4");
		boolean redrawText = false;
		flagEr = flagsParam.containsKey("ao");
		String helpUrlParam;
		if (TextUtils.isNotEmpty(helpUrlParam = (String) flagsParam.get(wrapSetFile("n")))) {
			// A new URL or "ap" drops pending requests and asks for a text reload. The same URL
			// with "ao" only refreshes the view.
			if (!helpUrlParam.equals(helpUrl) || flagsParam.containsKey("ap")) {
				AppCanvas.pendingRequests = null;
				redrawText = true;
			} else if (flagEr) {
				AppCanvas.pendingRequests = null;
				AppCanvas.refreshView();
			}
			helpUrl = helpUrlParam;
		}
		String statisticsParam;
		if ((statisticsParam = (String) flagsParam.get("1")) != null) {
			// A "1" that parses to 0 (or is unparsable) disables statistics. blendValue changes
			// only while statistics stay enabled and "2" is present.
			if (statsDisabled = TextUtils.parseIntOrDefault(statisticsParam, 0) == 0) {
				disableStatistics();
			} else {
				String twBlendValueStrParam;
				if ((twBlendValueStrParam = (String) flagsParam.get("2")) != null) {
					blendValue = minInt(TextUtils.parseIntOrDefault(twBlendValueStrParam, 6), AppCanvas.canvasHeight >> 2);
				}
			}
		}
		flagNine = flagsParam.containsKey("9");
		flagEm = flagsParam.containsKey("7");
		flagEn = flagsParam.containsKey("8");

		String iconStyleStrParam;
		int iconStyleParam;
		if ((iconStyleStrParam = (String) flagsParam.get("3")) != null && (iconStyleParam = TextUtils.parseIntOrDefault(iconStyleStrParam, 0)) != iconStyle) {
			iconStyle = iconStyleParam;
			AppCanvas.iconCache[0] = null;
			redraw = true;
			redrawIcons = true;
		}
		String batteryStrParam;
		int batteryParam;
		if ((batteryStrParam = (String) flagsParam.get("ah")) != null && (batteryParam = TextUtils.parseIntOrDefault(batteryStrParam, 0)) != codeAh) {
			codeAh = batteryParam;
			// These codes force an icon redraw only in icon style 4, checked after "3" has been
			// applied.
			redrawIcons |= iconStyle == 4;
		}
		String backlightStrParam;
		int backlightParam;
		if ((backlightStrParam = (String) flagsParam.get("ai")) != null && (backlightParam = TextUtils.parseIntOrDefault(backlightStrParam, 0)) != codeAi) {
			codeAi = backlightParam;
			redrawIcons |= iconStyle == 4;
		}
		String brightnessStrParam;
		int brightnessParam;
		if ((brightnessStrParam = (String) flagsParam.get("aj")) != null && (brightnessParam = TextUtils.parseIntOrDefault(brightnessStrParam, 0)) != codeAj) {
			codeAj = brightnessParam;
			redrawIcons |= iconStyle == 4;
		}
		boolean antialiasParam = flagsParam.containsKey("ay");
		if (antialiasParam != antialias) {
			antialias = antialiasParam;
			redrawIcons = true;
		}
		if (redrawIconParam || submitDataParam) {
			AppCanvas.iconCache[0] = null;
			redraw = true;
		}
		// A set "K" pauses and clears any deferred resume. Clearing it while playbackState is 3
		// defers the resume to pendingPause instead of restarting playback.
		if (dropK) {
			MusicPlayer.pause(false);
			pendingPause = false;
		} else if (twDropK) {
			if (playbackState == 3) {
				redrawIcons = true;
				pendingPause = true;
			} else {
				MusicPlayer.setPlaying(true);
			}
		}
		AppCanvas.updateCanvas();
		if (redraw) {
			// The backend is reset only when something above required a redraw.
			AppCanvas.gameCanvas.update(true, session);
		}
		writeDataRecord();
		saveMainState(false);
		// Result bits: 1 page, 2 banner data, 4 icon and page, 8 icons, 16 text. A page plus text
		// reload gives 17.
		int result = 0;
		if (redrawPage) {
			result = 1;
		}
		if (redrawIconAndPage) {
			result |= 4;
		}
		if (redrawIcons) {
			result |= 8;
		}
		if (submitDataParam) {
			result |= 2;
		}
		if (redrawText) {
			result |= 16;
		}
		return result;
	}

	public static int applyPageSettings(ServerMessage params) {
		Hashtable pm = params.values;
		Object temp;
		int flag = 0;
		flagAs = pm.containsKey("q");
		if (!flagAs) {
			FormScreen.lastText = "";
		}
		if ((temp = pm.get("V")) != null) {
			coinTotal = TextUtils.parseIntOrDefault((String) temp, coinTotal);
		}
		if ((temp = pm.get("t")) != null) {
			tokenLimit = TextUtils.parseIntOrDefault((String) temp, tokenLimit);
		}
		flagAu = pm.containsKey("w");
		// History is kept only when both "q" and "w" are present.
		if (!(flagAs && flagAu) && FormScreen.history != null)
			FormScreen.clearHistory();
		flagAC = pm.containsKey("e");
		flagAJ = pm.containsKey("r");
		flagAO = pm.containsKey("C");
		String hidden;
		int newCM = 0;
		if ((temp = pm.get("b")) != null) {
			newCM = TextUtils.parseIntOrDefault((String) temp, 0);
		}
		if (TextUtils.isNotEmpty(hidden = (String) pm.get(wrapSetFile("o")))) {
			// Returns 1 when the value differs from the stored lastUrl or "N" forces it. lastUrl
			// is only overwritten after the comparison, so these two steps must stay in this
			// order.
			if (!hidden.equals(lastUrl) || pm.containsKey("N")) {
				flag = 1;
			}
			lastUrl = hidden;
		}
		// Mode 0 takes both colors from fgColor; any other mode forces 0xf.
		if (newCM == 0) {
			bgColor = fgColor;
			textColor = fgColor;
		} else {
			bgColor = 0xf;
			textColor = 0xf;
		}
		// Keyboard layouts and editor tables are cleared before the key map reloads, and only when
		// the mode changes.
		if (newCM != cameraMode) {
			cameraMode = newCM;
			VirtualKeyboard.clearLayouts();
			TextEditor.clearTables();
			TextEditor.reloadKeyMap();
		}
		if ((temp = pm.get("E")) != null)
			maxWidth = TextUtils.parseIntOrDefault((String) temp, 256);
		// The fallback is the maxWidth already set from "E" just above, so "E" must be read first.
		if ((temp = pm.get("R")) != null)
			maxHeight = TextUtils.parseIntOrDefault((String) temp, maxWidth);
		if ((temp = pm.get("W")) != null)
			flagDO = "1".equals(temp);
		flagDP = pm.containsKey("H");
		flagAv = pm.containsKey("y");
		flagAw = pm.containsKey("u");
		flagAx = pm.containsKey("i");
		flagAy = pm.containsKey("o");
		flagAK = pm.containsKey("p");
		flagAL = pm.containsKey("a");
		if ((temp = pm.get("f")) != null)
			fontSize = TextUtils.parseIntOrMinusOne((String) temp);
		if ((temp = pm.get("g")) != null)
			altFontIndex = TextUtils.parseIntOrMinusOne((String) temp);
		// The mask is rebuilt from zero on every call, so a missing key clears its bit. Bits are
		// j=1, k=2, l=4, z=8, x=16, and updateFlags runs after the mask is complete.
		featureMask = 0;
		if (pm.containsKey("j"))
			featureMask |= 1;
		if (pm.containsKey("k"))
			featureMask |= 2;
		if (pm.containsKey("l"))
			featureMask |= 4;
		if (pm.containsKey("z"))
			featureMask |= 8;
		if (pm.containsKey("x"))
			featureMask |= 16;
		initFeatureMask();
		if ((temp = pm.get("h")) != null)
			retryLimit = TextUtils.parseIntOrDefault((String) temp, retryLimit);
		flagEc = pm.containsKey("q2");
		hasXFlag = pm.containsKey("X") ? 1 : 0;
		flagEd = pm.containsKey("c");
		flagEe = pm.containsKey("v");
		flagEf = pm.containsKey("L");
		if ((temp = pm.get("J")) != null) {
			boldFontIndex = TextUtils.parseIntOrDefault((String) temp, boldFontIndex);
		}
		if ((temp = pm.get("M")) != null) {
			// Unparseable input falls back to 1000 ms, and any value is kept within 50..5000.
			TextEditor.keyRepeatDelay = clampLong(
					TextUtils.parseLongOrDefault((String) temp, 1000L), 50L, 5000L);
		}
		if ((temp = pm.get("q0")) != null) {
			VirtualKeyboard.holdDelay = clampLong(
					TextUtils.parseLongOrDefault((String) temp, 800L), 50L, 5000L);
		}
		if (params.initial) {
			if (fontSize != 2) {
				TextEditor.reloadKeyMap();
			}
		}
		flagAz = pm.containsKey("n");
		flagAA = pm.containsKey("m");
		flagAB = pm.containsKey("Q");
		boolean f2;
		// The cached layout is dropped only when "s" changes, not on every apply.
		if (flagAM != (f2 = pm.containsKey("s"))) {
			AppCanvas.cachedLayout = null;
			flagAM = f2;
		}
		flagAN = pm.containsKey("d");
		if ((temp = pm.get("q1")) != null)
			borderWidth = normalizeSize(TextUtils.parseIntOrDefault((String) temp, 1));
		if (!flagAN)
			FormScreen.clearClipboard();
		if ((temp = pm.get("T")) != null)
			levelCount = TextUtils.parseIntOrDefault((String) temp, levelCount);
		// Integer division: a levelCount of 10 gives 3.
		tileThird = levelCount / 3;
		hasKFlag = pm.containsKey("K");
		if ((temp = pm.get("Y")) != null)
			skinNames = TextUtils.splitByChar(TextUtils.toLowerCase(Url.decodeQuery((String) temp)), 0, ';');
		if ((temp = pm.get("U")) != null)
			colorMode = TextUtils.parseIntOrDefault((String) temp, 2);
		if ((temp = pm.get("I")) != null)
			bestTime = TextUtils.parseIntOrDefault((String) temp, 4);
		if ((temp = pm.get("P")) != null)
			startOffset = TextUtils.parseIntOrDefault((String) temp, 0);
		if ((temp = pm.get("O")) != null)
			endOffset = TextUtils.parseIntOrDefault((String) temp, 256);
		if ((temp = pm.get("B")) != null) {
			profileName = (String) temp;
		}
		flagAt = pm.containsKey("A");
		flagAP = pm.containsKey("S");
		flagAQ = pm.containsKey("D");
		flagAS = pm.containsKey("F");
		flagAR = pm.containsKey("G");
		createForm("", "", maxWidth, maxHeight, 0);
		// Clamping runs after createForm: maxWidth is capped at FormScreen.lastMaxSize, then
		// maxHeight at maxWidth. With maxLength 256, width 300 and height 280 both end as 256.
		if (maxWidth > FormScreen.lastMaxSize) {
			maxWidth = FormScreen.lastMaxSize;
		}
		if (maxHeight > maxWidth) {
			maxHeight = maxWidth;
		}
		writeStateRecord();
		saveMainState(false);
		return flag != 0 ? 1 : 0;
	}

	public static void applyPageFlags(ServerMessage params) {
		Hashtable pm = params.values;
		// Flag keys are the decimal indexes "0" to flagCount-1, so flagStates needs at least
		// flagCount slots.
		for (int i = 0; i < flagCount; ++i)
			flagStates[i] = pm.containsKey(Integer.toString(i));
		saveFlagsAndCounters();
	}

	public static void applyPlatformSettings(ServerMessage params, boolean isWindowsPage) {
		Hashtable map = params.values;
		if (isWindowsPage) {
			if (!"windows".equals(currentCanvas.platform)) {
				int tab;
				// A missing or unparseable "c" yields -1, and no tab is selected. Windows pages
				// return here and leave the buffer flags untouched.
				if ((tab = TextUtils.parseIntOrDefault((String) map.get("c"), -1)) != -1)
					currentCanvas.selectTab(tab);
			}
			return;
		}
		getCurrentBuffer().applyFlags(map.containsKey("h"), map.containsKey("w"), map.containsKey("r"));
	}

	public static void applyLimits(ServerMessage params) {
		Hashtable pm;
		memoryLimit = TextUtils.parseIntOrDefault((String) (pm = params.values).get("a"), (int) memoryLimit);
		hasBFlag = pm.containsKey("b");
		saveMainState(false);
	}

	public static void applyPeerSettings(ServerMessage params) {
		Hashtable pm;
		JobQueue.notifyMode = TextUtils.parseIntOrDefault((String) (pm = params.values).get("s"), 0);
		JobQueue.rangeDefault = (String) pm.get("t");
		JobQueue.rangeAlt = (String) pm.get("v");
		JobQueue.hexTableA = (String) pm.get("w");
		JobQueue.hexTableB = (String) pm.get("u");
		JobQueue.lastUrl = (String) pm.get(wrapSetFile("i"));
		JobQueue.lastTitle = (String) pm.get(wrapSetFile("j"));
		if (pm.get("x") != null)
			JobQueue.retryCount2 = TextUtils
					.parseIntOrDefault((String) pm.get("x"), 0);
	}

	public static boolean exportSelection(ServerMessage params, int mode) {
		String[] clones, expanded;
		Hashtable map = params.values;
		String[] args = TextUtils.expandIndexedKeys(params.rawData, "dval", 11);
		if ((expanded = PatternExpander.expandPattern((String) map.get("a"),
				(String) map.get("Q"), (String) map.get("R"), map.containsKey("O"))) == null || expanded.length <= 0)
			return false;
		// Every mode except 7 queues each expanded entry and returns true; mode 7 only previews
		// the list and always returns false, so nothing is queued.
		if (mode != 7) {
			for (int i = 0; i < expanded.length; ++i) {
				(clones = copyStrings(args))[0] = expanded[i];
				clones[3] = JobQueue.buildSavePath(Url.decodeQuery(expanded[i]));
				expanded[i] = null;
				JobQueue.addPending(clones);
			}
			JobQueue.showPendingAlert();
			saveTasks();
			return true;
		}
		try {
			// Long lists show only their first and last five entries
			int head, tail, count;
			// Previews over ten entries show the first five, a "..." line and the last five; 23
			// entries give indexes 0-4, then 18-22, and tail = -1 skips the second loop for ten or
			// fewer.
			if (expanded.length > 10) {
				head = 5;
				tail = expanded.length - 5 > 5 ? expanded.length - 5 : 5;
				count = expanded.length;
			} else {
				head = expanded.length;
				tail = -1;
				count = -1;
			}
			StringBuffer sb = new StringBuffer(10 * (expanded[0].length() + 2));
			for (int i = 0; i < head; ++i)
				sb.append(expanded[i]).append('\n');
			if (tail > 0) {
				if (tail != head)
					sb.append("...").append('\n');
				for (int i = tail; i < count; ++i)
					sb.append(expanded[i]).append('\n');
			}
			AppCanvas.showMessage(formatLangString(889, String.valueOf(expanded.length)),
					sb.toString(), 0);
			return false;
		} catch (OutOfMemoryError e) {
			collectGarbage();
			AppCanvas.showAlert(getLangString(887));
			return false;
		} catch (Throwable t) {
			collectGarbage();
			AppCanvas.showAlert(t.toString());
			return false;
		}
	}

	public static void applyEntry(ServerMessage params, int dialogueType, String base) {
		Hashtable pm;
		String apply;
		boolean recent;

		String seed = (String) (pm = params.values).get("a");
		String urln = Url.ensureHttp(seed);
		String mlid = TextUtils.nullToEmpty((String) pm.get(wrapSetPath("a")));
		String temp;
		if (TextUtils.isNotEmpty(mlid)
				&& TextUtils.isNotEmpty(temp = DataStore.lookupTitle(mlid))) {
			// Add the title to the history only once
			recent = false;
			// A title is added to the history only if no equal entry is already there.
			for (int i = historyItems.size(); --i >= 0;) {
				if (historyItems.elementAt(i) != null
						&& historyItems.elementAt(i).equals(temp)) {
					recent = true;
					break;
				}
			}
			if (!recent) {
				historyItems.addElement(temp);
				saveDataPath();
			}
		}
		apply = (String) pm.get("f");
		JobQueue.fetchMode = TextUtils.parseIntOrDefault((String) pm.get("b"), 2);
		long tick = 0L;
		if (JobQueue.loaded = pm.containsKey("d")) {
			tick = JobQueue.lastTick2 = TextUtils.parseDateTime((String) pm.get(wrapSetTime("k")));
		}
		// Without "e" no apply URL is used. With "e" and an empty value, the entry's own URL is
		// used.
		if (!(JobQueue.autoStart = pm.containsKey("e")))
			apply = null;
		else if (JobQueue.autoStart && TextUtils.isEmpty(apply))
			apply = urln;
		// Types 3 and 4 only rewrite "a" and resubmit the form; none of the settings below are
		// applied. Type 4 keeps the target URL but takes host and port from base.
		if (dialogueType == 3 || dialogueType == 4) {
			String usage = urln;
			if (dialogueType == 3) {
				if (TextUtils.isNotEmpty(apply))
					usage = apply;
			} else {
				Url desturlurl = new Url(Url.ensureHttp(urln));
				Url baseurlurl = new Url(Url.ensureHttp(base));
				desturlurl.host = baseurlurl.host;
				desturlurl.port = baseurlurl.port;
				usage = Url.buildString(desturlurl, false);
			}
			pm.remove("a");
			pm.put("a", usage);
			params.resubmit();
			return;
		}
		String group;
		if (!(JobQueue.groupEnabled = pm.containsKey("i")))
			group = null;
		else
			group = (String) pm.get("j");
		languageCode = (String) pm.get("h");
		dirty = true;
		JobQueue.paused = pm.containsKey("g");
		JobQueue.flags2 = (pm.containsKey("c") ? 1 : 0) | (pm.containsKey("S") ? 2 : 0);
		JobQueue.allowResume = pm.containsKey("n");
		JobQueue.allowRedirect = "2".equals(pm.get("o"));
		JobQueue.pendingStop = "3".equals(pm.get("o"));
		if (pm.containsKey("k")) {
			JobQueue.extraInfo = (String) pm.get("l");
			JobQueue.hidden = pm.containsKey("m");
		} else {
			JobQueue.extraInfo = null;
			JobQueue.hidden = false;
		}
		headerVisible = pm.containsKey("H");
		debugMode2 = pm.containsKey("M");
		currentTitle = DataStore.lookupTitle(mlid);
		JobQueue.pendingIndex = TextUtils.parseIntOrDefault((String) pm.get("p"), 0);
		JobQueue.needsSave = pm.containsKey("q");
		JobQueue.notifyDelay = TextUtils.parseIntOrDefault((String) pm.get("r"), 500);
		applyPeerSettings(params);
		bufferSize3 = clampInt(normalizeSize(TextUtils
				.parseIntOrDefault((String) pm.get("y"), 8)), 1, 1024);
		compressEnabled = pm.containsKey("z");
		if (JobQueue.countActive() == 0) {
			cheatsOn = pm.containsKey("A");
			// The value is read in kilobytes and stored as an inclusive byte maximum: 300 gives
			// 307199. It changes only while JobQueue.getMode() is 0.
			byteLimit = (TextUtils.parseIntOrDefault((String) pm.get("B"), 300) << 10) - 1;
		}
		allowRetries = pm.containsKey("L");
		// Defaults and ranges: active tasks 3 (1..10), lastHealth 2 (2..10), cacheLimit 5 (1..10).
		JobQueue.maxActive = (byte) clampInt(TextUtils
				.parseIntOrDefault((String) pm.get("C"), 3), 1, 10);
		autoStart = pm.containsKey("D");
		isLocked = pm.containsKey("E");
		dirty2 = pm.containsKey("F");
		lastHealth = (byte) clampInt(TextUtils
				.parseIntOrDefault((String) pm.get("G"), 2), 2, 10);
		busy = pm.containsKey("I");
		autoRefresh2 = pm.containsKey("J");
		cacheLimit = clampInt(TextUtils
				.parseIntOrDefault((String) pm.get("K"), 5), 1, 10);
		applyRecord(params, dialogueType, JobQueue.buildParams(urln, apply,
				group, mlid, JobQueue.extraInfo, JobQueue.hidden, String.valueOf(tick),
				JobQueue.fetchMode), false);
	}

	public static void applyRecord(ServerMessage flags, int dialoguetype, String[] data, boolean remote) {
		Session component = flags.session;
		AppCanvas.mainScreen.bindSession(false, component);
		String name = data[0];
		// data[9] must hold a decimal long, or parseLong throws before any dialogue type is
		// handled.
		long silly = Long.parseLong(data[9]);
		if (dialoguetype == 1) {
			// Names of seven characters or fewer are ignored unless the queue is running.
			if (name.length() > 7 || JobQueue.running) {
				JobQueue.applyParams(data);
				JobQueue.stopped = (DownloadTask.listShown = false);
				if (JobQueue.dateRequired) {
					AppCanvas.datePending = true;
					JobQueue.showDateForm();
				} else if (JobQueue.running) {
					// While running, active and pending tasks together are capped at 32000;
					// otherwise only active tasks are counted.
					if (JobQueue.activeTasks.size() + JobQueue.pendingTasks.size() < 32000) {
						JobQueue.lastCheck = 0L;
						JobQueue.applyConfig(remote);
					} else {
						JobQueue.running = false;
						AppCanvas.showAlert(formatLangString(690, String.valueOf(32000)));
					}
				} else if (JobQueue.activeTasks.size() < 32000) {
					JobQueue.enqueue(data,
							JobQueue.ready, -1, remote);
					if (pauseEnabled)
						saveTasks();
				} else {
					AppCanvas.showAlert(formatLangString(690, String.valueOf(32000)));
				}
			}
		} else if (dialoguetype == 0) {
			if (name.length() > 7) {
				JobQueue.applyParams(data);
				if (JobQueue.activeTasks.size() < 32000) {
					JobQueue.enqueue(data, false,
							-1, false);
				} else {
					AppCanvas.showAlert(formatLangString(690, String.valueOf(32000)));
				}
			}
		} else if (dialoguetype == 2) {
			if (name.length() > 7) {
				// Rewrites the slot with its parsed form, so "007" is stored as "7".
				data[9] = silly + "";
				JobQueue.addPending(data);
				JobQueue.showPendingAlert();
				saveTasks();
			}
		} else if (dialoguetype == 6) {
			// Type 6 only opens the session and returns, skipping the dirty flag and saveConfig.
			component.openWithArgs(getLangString(539), (String) null,
					TextUtils.buildQueryString(data, "dval"));
			return;
		}
		dirty = true;
		bonusActive = true;
		saveConfig();
	}

	public static void applyNamedValues(ServerMessage params) {
		Hashtable pm;
		Session component;
		AppCanvas.mainScreen.loginUser = (String) (pm = params.values).get("a");
		AppCanvas.mainScreen.loginPass = (String) pm.get("b");
		AppCanvas.mainScreen.passOptional = pm.containsKey("c");
		if (TextUtils.isNotEmpty(AppCanvas.mainScreen.loginUser)) {
			// A session opens only for a non-empty user with either a password or passOptional
			// set.
			if (AppCanvas.mainScreen.passOptional || TextUtils.isNotEmpty(AppCanvas.mainScreen.loginPass))
				component = params.session;
			else
				return;
			component.openWithArgs(getLangString(534), (String) null, (String) null);
		}
	}

	public static void applyQuotas(ServerMessage params) {
		Hashtable pm;

		Object temp;
		isVibrateOn = (pm = params.values).containsKey("l");

		isAudioOn = pm.containsKey("m");

		timeLimitEnabled = pm.containsKey("j");

		if ((temp = pm.get("i")) != null)
			sentByteLimit = TextUtils.parseLongOrDefault(TextUtils.nullToEmpty((String) temp), 100L) << 10;

		fastPath = pm.containsKey("h");

		if ((temp = pm.get("g")) != null)
			downloadedBytes = TextUtils.parseLongOrDefault(TextUtils.nullToEmpty((String) temp), 100L) << 10;

		if (secureOnly = pm.containsKey("k")) {
			sizeLimitBytes = TextUtils.parseDateTime((String) pm.get(wrapSetTime("l")));
		}

		if ((temp = pm.get("n")) != null)
			lastPlayTime = TextUtils.parseLongOrDefault(TextUtils.nullToEmpty((String) temp), 100L) << 10;

		if ((temp = pm.get("o")) != null)
			playCount = TextUtils.parseIntOrDefault(TextUtils.nullToEmpty((String) temp), 0);

		if ((temp = pm.get("e")) != null)
			elapsedTime = maxLong(1000L, TextUtils.parseLongOrDefault(TextUtils.nullToEmpty((String) temp), 10000L));

		forceReload = pm.containsKey("f");
		// Normalized with getCharsOrEmpty before the equals calls below.
		currentLocale = TextUtils.nullToEmpty(currentLocale);
		cacheEnabled2 = pm.containsKey("c");
		debugMode3 = pm.containsKey("d");
		String tcde;
		if ((tcde = (String) pm.get("a")) != null) {
			String tabc = Url.decodeQuery(TextUtils.nullToEmpty(tcde));
			String previous = TextUtils.nullToEmpty((String) pm.get("b"));
			// The locale switches when the previously submitted "b" matches the current locale and
			// "a" differs, or when no locale is set yet and "a" is non-empty; a notice is shown
			// either way.
			if (currentLocale.equals(Url.decodeQuery(previous)) && !currentLocale.equals(tabc)
					|| currentLocale.length() == 0 && tabc.length() > 0) {
				currentLocale = tabc;
				AppCanvas.showNotice(-1, getLangString(659), null, 3);
			}
		}
		saveState();
	}

  /**
   * Applies the submitted name and address to an entry of the given list.
   * Returns false when duplicates were found and must be confirmed first.
   */
  public static boolean applyRequest(ServerMessage cmd, Vector entries) {
    final Hashtable params = cmd.params;
    final Session session = cmd.session;
    FileTree tree = null;
    if (Settings.bookmarkPage != null && entries == Settings.bookmarkPage.entries) {
      tree = Settings.bookmarkPage;
      tree.setActive(true);
    } else if (Settings.activeScreen != null && entries == Settings.activeScreen.entries) {
      tree = Settings.activeScreen;
      tree.setActive(true);
    }
    // With no matching tree, the edit works on the shared Flags.savedParams and savedIndex.
    // Otherwise the writes below change tree.buffer in place.
    Object[] oldData = tree != null ? tree.buffer : Flags.savedParams;
    int savedIndex = tree != null ? tree.lastIndex : Flags.savedIndex;

    try {
      if (params.get("a") != null) {
        oldData[1] = params.get("a");
      }
      if (params.get("b") != null) {
        oldData[0] = params.get("b");
      }
      boolean isRequiredProperty;
      // The assignment keeps the prefix test for later. Line 168 uses it to decide whether a
      // rename can happen.
      if (isRequiredProperty =
          TextUtils.isSpecialPrefix((String) (tree != null ? tree.buffer[0] : oldData[0]))) {
        if (TextUtils.isEmpty((String) oldData[1])) {
          oldData[1] = Settings.getLangString(72);
        }
        if (entries != Settings.bookmarks) {
          // Outside bookmarks, inner slashes become '-' so the name stays one path segment when it
          // is joined to the current folder.
          oldData[1] = TextUtils.stripTrailingSlash((String) oldData[1]).replace('/', '-');
          oldData[1] = TextUtils.appendSlash((String) oldData[1]);
        }
        // An entry of that name already exists in the current folder: open it instead.
        if (tree != null && FileTree.containsEntry(tree.entries, (String) oldData[1],
            tree.getPathAt(session.tabIndex), -1)) {
          tree.putPath(
              TextUtils.concat2(tree.getPathAt(session.tabIndex), (String) oldData[1]), false,
              session.tabIndex);
          return true;
        }
      } else if (TextUtils.isEmpty((String) oldData[0])) {
        return true;
      }
      Settings.normalizeParams(oldData);
      boolean success = params.containsKey("c");
      // A savedIndex of -1 means a new row, so there is no stored record to compare against.
      final Object[] newData =
          (savedIndex != -1) ? Settings.getRecord2(entries, savedIndex) : null;
      // Nothing changed in the main list: skip saving.
      if (newData != null && newData[1].equals(oldData[1]) && newData[0].equals(oldData[0])
          && ((newData[2] == null && oldData[2] == null) || (newData[2] != null
              && newData[2].equals(oldData[2]) || (oldData[2] != null && oldData[2]
                  .equals(newData[2]))))
          && entries == Settings.mainList && !success) {
        return true;
      }
      // Bookmark rows get their status from the previous record. Other lists, except the main
      // list, get 77/31 unless their status is already 97.
      if (entries == Settings.bookmarks) {
        setStatusFlags(oldData, newData);
      } else if (Settings.getIntAt(oldData, 5) != 97 && entries != Settings.mainList) {
        oldData[5] = new Integer(77);
        oldData[6] = new Integer(31);
      }
      // With "c" the edited row moves to the front of the main list. If savedIndex is -1,
      // removeElementAt throws and the catch below returns true without saving.
      if (success && entries == Settings.mainList) {
        Settings.mainList.removeElementAt(savedIndex);
        Settings.mainList.insertElementAt(oldData, 0);
        Settings.saveList(Settings.mainList, true);
        return true;
      }
      if (entries != null && oldData != null) {
        String title;
        if ((title = (String) params.get("$a")) != null) {
          oldData[9] = title;
        }
        if (tree != null) {
          if (title != null) {
            tree.putPath((String) oldData[9], false, session.tabIndex);
          }
          session.setTag(null);
          Vector dups;
          // Returning false leaves the tree, row and index on the session so the edit can be
          // finished after confirmation.
          if (!(dups = FileTree.findDuplicates(tree.entries, oldData, savedIndex)).isEmpty()) {
            final StringBuffer msg =
                new StringBuffer(Settings.getLangString(747));
            msg.append("\n");
            for (int i = 0; i < dups.size(); i++) {
              final Object[] dup = (Object[]) dups.elementAt(i);
              msg.append(dup[1]).append("[").append(dup[0]).append("]\n");
            }
            AppCanvas.instance.update(false, session);
            AppCanvas.showMessage(msg.toString());
            // Keep the edit pending until the duplicates are confirmed.
            session.setTag(tree);
            session.setData(oldData);
            session.setIndex(savedIndex);
            return false;
          }
        }
        // A pending retry replays the remembered row into bookmarks in place of this edit.
        // Reassigning entries makes line 180 save bookmarks.
        if (Flags.pendingRetry && Flags.savedParams != null && Flags.savedIndex != -1) {
          Settings.validateEntry(entries = Settings.bookmarks, Flags.savedParams,
              Flags.savedIndex);
          Flags.pendingRetry = false;
        } else {
          final boolean renamed =
              isRequiredProperty & Settings.validateEntry(entries, oldData, savedIndex);
          if (tree != null) {
            tree.setModified(true);
          }
          if (renamed && tree != null) {
            // Entries under the old label path move to the new name. The returned list replaces
            // entries, and bookmarks are saved as well.
            entries =
                tree.renameUnder(tree.entries,
                    TextUtils.concat2(tree.getPathAt(session.tabIndex), tree.label),
                    TextUtils.concat2(tree.getPathAt(session.tabIndex), (String) oldData[1]));
            Settings.saveList(Settings.bookmarks, true);
          }
        }
        Settings.saveList(entries, true);
        final int vectorId;
        // 65535 means no view id, so there are no views to close.
        if ((vectorId = Settings.getVectorId(entries)) != 65535) {
          ViewStack.closeMatching(vectorId, false);
        }
      }
      return true;
    } catch (Exception ex) {
      return true;
    } finally {
      // Remember the edited row so a later attempt can retry it.
      Flags.pendingRetry = false;
      if (tree == null) {
        Flags.savedParams = oldData;
        Flags.savedIndex = savedIndex;
      }
    }
  }

  public static void setStatusFlags(Object[] row, Object[] previous) {
    int status;
    // Status 97 is kept when the previous row had 97, or had 83 with a valid host. Otherwise it
    // becomes 65. Slot 6 is always 28.
    if ((status = Settings.getIntAt(previous, 5)) != 97
        && (status != 83 || !Settings.isValidHost(previous))) {
      row[5] = new Integer(65);
    } else {
      row[5] = new Integer(97);
    }
    row[6] = new Integer(28);
  }

  /**
   * Collects the keys of allowedStores that are present in the request parameters.
   */
  public static void collectPresentKeys(final ServerMessage cmd) {
    final Hashtable params = cmd.params;
    final Vector keys = new Vector();
    final Enumeration enumeration = allowedStores.keys();
    while (enumeration.hasMoreElements()) {
      String key;
      if ((key = (String) enumeration.nextElement()) != null && params.containsKey(key)) {
        keys.addElement(key);
      }
    }
    // This is replaced on every call and is empty when no key matches. Order follows Hashtable
    // enumeration, which is unspecified.
    parseCommands = new String[keys.size()];
    keys.copyInto(parseCommands);
  }

  public static void handleState(final ServerMessage cmd) {
    final Hashtable params = cmd.params;
    final Session session = cmd.session;
    // A missing or unparsable "s" gives -1, which does nothing.
    switch (TextUtils.parseIntOrMinusOne((String) params.get("s"))) {
      case 1:
        Settings.loadLogs();
        Settings.resetStore(true);
        return;
      case 2:
        return;
      case 3:
        AppCanvas.instance.showSession(session);
        Settings.resetStore(true);
        break;
      default:
        break;
    }
  }

  public static void markTabsChanged(final ServerMessage cmd) {
    Hashtable params;
    if ((params = cmd.params).get("a") != null) {
      Settings.needsUpdate = true;
      Settings.saveGeneralState();
    }
  }

  public static void applyCacheSettings(final ServerMessage cmd, final Session session) {
    final Hashtable params;
    String value;
    if ((value = (String) (params = cmd.params).get("a")) != null) {
      // The parsed value, 1799 by default, is clamped to 1..3600. For example, "0" becomes 1 and
      // "5000" becomes 3600. The chained assignment stores it in both cacheDuration and
      // currentScreen.
      Settings.cacheDuration =
          // set amount of time to cache resources and records
          ViewStack.getHeadAt(session.slot).currentScreen =
              Settings.clampInt(TextUtils.parseIntOrDefault(value, 1799), 1, 3600);
    }
    // A missing "b" clears bestCombo, and the config is saved either way.
    ViewStack.getHeadAt(session.slot).bestCombo = params.containsKey("b");
    Settings.saveConfig();
  }

  /**
   * Adds the selected items as bookmarks or as download jobs.
   */
  public static void applyTabOperations(final ServerMessage cmd, final int state) {
    final Hashtable params = cmd.params;
    final Session session = cmd.session;
    final Hashtable items = (Hashtable) cmd.paramSets[10];
    final int cnt =
        TextUtils.parseIntOrDefault((String) params.get("cnt"), 0);
    boolean modified = false;
    for (int i = 0; i < cnt; i++) {
      Object item;
      // An item counts only when parameter i is present and items holds an Object[] under the same
      // key.
      if (params.get(String.valueOf(i)) != null && (item = items.get(String.valueOf(i))) != null
          && item instanceof Object[]) {
        switch (state) {
          case 53370: {
            final Object[] record =
                Settings.createEntry(true);
            record[0] = ((Object[]) item)[0];
            record[1] = ((Object[]) item)[1];
            Settings.normalizeParams(record);
            record[9] = Settings.bookmarkPage.getPathAt(session.tabIndex);
            Settings.bookmarkPage.addEntry(record);
            break;
          }
          case 53371: {
            final String[] eventData = JobQueue.buildParams((String) ((Object[]) item)[0],
                TextUtils.nullToEmpty((String) items.get("url")), null, JobQueue.buildSavePath((String) ((Object[]) item)[0]), null, false, String
                    .valueOf(0), 2);
            if (!JobQueue.initialized) {
              JobQueue.checkFolder();
            }
            // modified tracks only job additions. Bookmark additions are saved below regardless.
            modified |= JobQueue.addPending(eventData);
            break;
          }
          default:
            break;
        }
      }
    }

    switch (state) {
      case 53370: {
        Settings.saveList(Settings.bookmarkPage.entries, true);
        ViewStack.closeMatching(Settings.getVectorId(Settings.bookmarkPage.entries), false);
        // Outside the home view, a page is opened and the method returns.
        if (session.page == null || session.page.kind != 45056) {
          session.openWithArgs(Settings.getLangString(49), (String) null, (String) null);
          return;
        }
        break;
      }
      case 53371:
        if (modified) {
          JobQueue.showPendingAlert();
          Settings.saveTasks();
        }
        break;
      default:
        break;
    }
  }

  public static void applyTabSelection(final ServerMessage cmd, final int state) {
    final Hashtable params;
    final boolean[] bArray =
        new boolean[TextUtils.parseIntOrDefault((String) (params = cmd.params).get("cnt"), 0)];
    int j = 0;
    for (int i = 0; i < bArray.length; i++) {
      if ((params.get(TextUtils.concat2("settab:///", String.valueOf(i)))) != null) {
        bArray[i] = true;
        j++;
      }
    }

    // State 0 hands the selection to a background task, and state 1 jumps to the first selected
    // tab. Other states, or no selection, do nothing.
    if ((j) > 0 && state == 0) {
      ViewStack.pending = bArray;
      ViewStack.pendingCount = bArray.length;
      final BackgroundTask task = new BackgroundTask(8, false, false, false, false, false);
      ViewStack.worker = task;
      Settings.startThreadWithPriority(task, 5);
    } else if (j > 0 && state == 1) {
      // Go to the first selected tab.
      for (int i = 0; i < bArray.length; i++) {
        if (bArray[i] == true) {
          ViewStack.setCurrentIndex(i, false);
          break;
        }
      }
    }
  }

  public static String wrapSetPath(final String path) {
    return TextUtils.concat3("setpath///", path, ">");
  }

  public static String unwrapSetPath(final String path) {
    // Adds the prefix without the closing '>' that wrapSetPath appends.
    return TextUtils.concat2("setpath///", path);
  }

  public static String wrapSetFile(final String fileName) {
    return TextUtils.concat3("setfile///", fileName, ">");
  }

  public static String unwrapSetFile(final String fileName) {
    return TextUtils.concat2("setfile///", fileName);
  }

  public static String wrapSetTime(final String key) {
    return TextUtils.concat3("settime///", key, ">");
  }

  public static String unwrapSetTime(final String key) {
    return TextUtils.concat2("settime///", key);
  }

  public static String unwrapSetLink(final String command) {
    return TextUtils.concat2("setlink///", command);
  }

  /**
   * Returns the last index holding ifr, or -1.
   */
  public static int indexOf2(final int ifr, final int[] indexofs) {
    // Searches from the end of the array.
    for (int i = indexofs.length; --i >= 0;) {
      if (indexofs[i] == ifr) {
        return i;
      }
    }
    return -1;
  }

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
                    FileTree.dirty = true;
                }
            } else {
                stream = openDataStream(fallbackSlot);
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
                            FileTree.dirty &= state != 11;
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

                putAt(list, entry, index);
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
                    dos.writeUTF(TextUtils.nullToEmpty(values[j]));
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

                putAt(list, values, i);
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
                putAt(list, dis.readUTF(), i);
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
                dos.writeUTF(TextUtils.nullToEmpty((String) list.elementAt(i)));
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
                    stream = openDataStream(fallbackSlot);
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
                    putAt(list, stream.readUTF(), i);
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
                        dos.writeUTF(TextUtils.nullToEmpty((String) entry[0]));
                        // A missing second field is saved as a copy of the first.
                        dos.writeUTF(entry[1] == null ? TextUtils.nullToEmpty((String) entry[0]) : (String) entry[1]);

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
                            dos.writeUTF(TextUtils.nullToEmpty((String) entry[3]));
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
                                dos.writeUTF(TextUtils.nullToEmpty((String) entry[9]));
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
                        shrinkImageCache(1, null);
                    }
                } catch (Throwable t) {
                    runOnce = true;
                    iterations = runOnce ? 2 : 1;
                }
            }

            // The modified flags are cleared only after a successful save.
            if (isBook && ok) {
                bookmarkPage.setModified(false);
            }

            if (isTransfer && ok) {
                activeScreen.setModified(false);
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
                    lastId = maxInt(lastId, records.nextRecordId());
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

        if (has_Changed && (bookmarkPage != null && list == bookmarkPage.entries || list == bookmarks)) {
            // Under partial sync only changes covered by the mask count: bit 2 for page entries,
            // bit 1 for bookmarks.
            if (!partialSync || bookmarkPage != null && list == bookmarkPage.entries && (syncMask & 2) != 0 || list == bookmarks && (syncMask & 1) != 0) {
                ++changeCount;
            }

            saveMainState(false);
        }

        String name;
        if (activeScreen != null && list == activeScreen.entries) {
            name = "t4";
        } else if (list == historyList) {
            name = "h42";
        } else if (bookmarkPage != null && list == bookmarkPage.entries) {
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
        itemsPerRow = adaptiveColumns ? clampInt(AppCanvas.instance.getWidth() / 26, 6, 26) : 6;
    }

    public static int computeItemsPerRow() {
        return adaptiveColumns ? clampInt(AppCanvas.instance.getWidth() / 26, 6, 26) : 6;
    }

    /**
     * Brightness is the largest channel, not a weighted luminance. 0x3366CC gives 0xCC = 204 >
     * 153, so black; 0x000080 gives 128, so white.
     */
    public static int pickTextColor(int bgColor) {
        int r = (bgColor >> 16) & 0xFF;
        int g = (bgColor >> 8) & 0xFF;
        int b = bgColor & 0xFF;
        int brightness = maxInt(r, maxInt(g, b));
        return brightness > 153 ? 0x000000 : 0xFFFFFF;
    }

   /**
    * Serializes and persists the configuration snapshot from the static fields to RMS.
    */
   public static synchronized void saveConfig() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         // writeUTF throws on strings over 65535 encoded bytes. Any such failure is swallowed, and
         // no record is written.
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         // The leading marker byte identifies the format. Every field after it must keep this
         // order for the reader.
         output.writeByte(109);
         output.writeBoolean(flagAF);
         output.writeBoolean(adsEnabled);
         output.writeBoolean(autoSave);
         // writeUTF throws NullPointerException on null, so every string field goes through
         // nullToEmpty.
         output.writeUTF(TextUtils.nullToEmpty(keys[0]));
         output.writeUTF(TextUtils.nullToEmpty(keys[1]));
         output.writeUTF(TextUtils.nullToEmpty(dataUrl));
         output.writeUTF(TextUtils.nullToEmpty(currentTitle));
         output.writeBoolean(exportReady);
         output.writeInt(lastLevel2);
         output.writeBoolean(backupValid);
         output.writeInt(fontSize2);
         output.writeBoolean(scoreSaved);
         output.writeInt(JobQueue.pendingIndex);
         output.writeBoolean(JobQueue.notifyOnDone);
         output.writeInt(JobQueue.notifyDelay);
         output.writeInt(JobQueue.notifyMode);
         output.writeUTF(TextUtils.nullToEmpty(JobQueue.rangeDefault));
         output.writeUTF(TextUtils.nullToEmpty(JobQueue.rangeAlt));
         output.writeUTF(TextUtils.nullToEmpty(JobQueue.hexTableA));
         output.writeUTF(TextUtils.nullToEmpty(JobQueue.hexTableB));
         output.writeUTF(TextUtils.nullToEmpty(JobQueue.lastUrl));
         output.writeUTF(TextUtils.nullToEmpty(JobQueue.lastTitle));
         output.writeInt(JobQueue.retryCount2);
         output.writeByte(JobQueue.maxActive);
         output.writeBoolean(autoStart);
         output.writeBoolean(headerVisible);
         output.writeBoolean(isLocked);
         output.writeBoolean(busy);
         output.writeLong(JobQueue.lastCheck);
         output.writeBoolean(autoRefresh2);
         output.writeBoolean(JobQueue.hasScheduled);
         output.writeInt(savedTurn);
         output.writeBoolean(dirty2);
         output.writeInt(lastHealth);
         output.writeBoolean(cheatsOn);
         output.writeInt(byteLimit);
         output.writeUTF(TextUtils.nullToEmpty(languageCode));
         output.writeBoolean(allowRetries);
         writeStringList(output, recentItems);
         writeStringList(output, emptyRecordList);
         output.writeBoolean(confirmExit);
         output.writeUTF(TextUtils.nullToEmpty(homeLabel));
         output.writeInt(bufferSize3);
         output.writeBoolean(compressEnabled);
         output.writeBoolean(flagBt);
         output.writeInt(lastSaveSlot);
         output.writeBoolean(firstRun);
         output.writeBoolean(bufferEnabled);
         output.writeUTF(TextUtils.nullToEmpty(currentProxyHost));
         output.writeInt(cacheLimitKb);
         output.writeInt(bombCount);
         output.writeBoolean(false);
         output.writeInt(cacheSize);
         output.writeInt(cacheLimitMode);
         output.writeInt(cacheEntryLimit);
         output.writeBoolean(effectsOn);
         output.writeBoolean(flagAn);
         output.writeBoolean(adsEnabled2);
         output.writeBoolean(flagAp);
         writeStringArrays(output, blockedList);
         output.writeBoolean(announced);
         output.writeInt(cacheLimit);
         output.writeInt(cacheDuration);
         output.writeBoolean(flagDR);
         output.writeUTF(TextUtils.nullToEmpty(idLabel));
         output.writeBoolean(hasO);
         output.writeUTF(TextUtils.nullToEmpty(homeUrl));
         output.writeInt(bandwidth);
         output.writeBoolean(dataChanged);
         output.writeBoolean(hasLowerI);
         output.writeBoolean(gprsMode);
         output.writeBoolean(debugMode2);
         output.writeBoolean(chatEnabled);
         output.writeUTF(TextUtils.nullToEmpty(backupUrl));
         output.writeBoolean(flagDU);
         output.writeUTF(TextUtils.nullToEmpty(fallbackUrl));
         output.writeBoolean(adsEnabled3);
         output.writeBoolean(exportFlag);
         output.writeInt(JobQueue.flags2);
         writeStringArrays(output, menuEntries);
         output.writeBoolean(compressed);
         // dirty is cleared only when the record was actually replaced. A failed save keeps the
         // config marked for another try.
         boolean saved = replaceRecords("m", buffer.toByteArray(), null, false);
         if (saved) {
            dirty = false;
         }
      } catch (Exception e) {
      }

      // Both streams are closed after the catch, so they are closed on success and on failure.
      closeQuietly(buffer);
      closeQuietly(output);
   }

   private static boolean loadTable() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         input = new DataInputStream(buffer = new ByteArrayInputStream(readRecord("c42")));
         // A table is accepted only with its leading marker and exactly 113 entries. saveTable
         // writes palette.length, so the two agree only while the palette has 113 entries.
         if (input.readUnsignedByte() != 99 || input.readInt() != 113) {
            return false;
         }

         for (int index = 0; index < 113; ++index) {
            UiPainter.palette[index] = input.readInt();
         }

         return true;
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(buffer);
         closeQuietly((Object) input);
      }
   }

   public static void restoreBackup(Session tab) {
      // scratchPixels must hold at least palette.length entries. It is dropped only after the copy
      // and the saves that use the palette.
      System.arraycopy(UiPainter.scratchPixels, 0, UiPainter.palette, 0, UiPainter.palette.length);
      // The palette is persisted before the data record and the state restore, so all of them see
      // the restored colors.
      saveTable();
      writeDataRecord();
      restoreState(tab, true, false, false);
      UiPainter.scratchPixels = null;
      AppCanvas.instance.setActiveSession(tab);
      ViewStack.closeMatching(65535, false);
   }

   private static void saveTable() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         output.writeByte(99);
         int length = UiPainter.palette.length;
         output.writeInt(length);
         for (int index = 0; index < length; ++index) {
            output.writeInt(UiPainter.palette[index]);
         }

         replaceRecords("c42", buffer.toByteArray(), null, false);
      } catch (Exception e) {
      }

      closeQuietly(buffer);
      closeQuietly(output);
   }

   public static boolean loadState() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         input = new DataInputStream(buffer = new ByteArrayInputStream(readRecord("l")));
         // The leading marker must match the byte saveState writes. Otherwise nothing is changed
         // and false is returned.
         if (input.readUnsignedByte() != 108) {
            return false;
         }

         isAudioOn = input.readBoolean();
         timeLimitEnabled = input.readBoolean();
         sentByteLimit = input.readLong();
         fastPath = input.readBoolean();
         downloadedBytes = input.readLong();
         sizeLimitBytes = input.readLong();
         secureOnly = input.readBoolean();
         elapsedTime = input.readLong();
         forceReload = input.readBoolean();

         // A locale that cannot be decoded becomes null, and the remaining fields are still read.
         try {
            byte[] decoded = TextUtils.base64Decode(input.readUTF().getBytes());
            currentLocale = decodeUtf8(decoded, 0, decoded.length, false);
         } catch (Throwable e) {
            currentLocale = null;
         }

         cacheEnabled2 = input.readBoolean();
         debugMode3 = input.readBoolean();
         isVibrateOn = input.readBoolean();
         lastPlayTime = input.readLong();
         playCount = input.readInt();
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(buffer);
         closeQuietly((Object) input);
      }
   }

   private static synchronized void saveState() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         output.writeByte(108);
         output.writeBoolean(isAudioOn);
         output.writeBoolean(timeLimitEnabled);
         output.writeLong(sentByteLimit);
         output.writeBoolean(fastPath);
         output.writeLong(downloadedBytes);
         output.writeLong(sizeLimitBytes);
         output.writeBoolean(secureOnly);
         output.writeLong(elapsedTime);
         output.writeBoolean(forceReload);
         // The locale is encoded and then Base64-wrapped so it fits in writeUTF. loadState undoes
         // both steps in reverse order.
         byte[] encoded = toUtfBytes(TextUtils.nullToEmpty(currentLocale));
         output.writeUTF(new String(TextUtils.base64Encode(encoded, 0, encoded.length)));
         output.writeBoolean(cacheEnabled2);
         output.writeBoolean(debugMode3);
         output.writeBoolean(isVibrateOn);
         output.writeLong(lastPlayTime);
         output.writeInt(playCount);
         replaceRecords("l", buffer.toByteArray(), null, false);
      } catch (Exception e) {
      }

      closeQuietly(buffer);
      closeQuietly(output);
   }

   public static boolean loadTasks() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         input = new DataInputStream(buffer = new ByteArrayInputStream(readRecord("dtasks")));
         if (input.readUnsignedByte() == 76) {
            JobQueue.activeTasks = readTasks(input, true);
         }

         if (input.readUnsignedByte() == 108) {
            JobQueue.pendingTasks = readTasks(input, false);
         }

         // pauseEnabled is cleared after a successful load, just as saveTasks clears it after a
         // successful save.
         pauseEnabled = false;
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(buffer);
         closeQuietly((Object) input);
      }

      return true;
   }

   private static Vector readTasks(DataInputStream input, boolean asTasks) throws IOException {
      int count = input.readInt();
      // A negative count makes the Vector constructor throw IllegalArgumentException, which
      // loadTasks turns into false.
      Vector result = new Vector(count);

      for (short index = 0; index < count; ++index) {
         if (asTasks) {
            result.addElement(JobQueue.readTask(input, index));
         } else {
            result.addElement(JobQueue.readStrings(input));
         }
      }

      return result;
   }

   public static synchronized void saveTasks() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         // The markers and sections must stay in the order loadTasks reads them: tasks first, then
         // the queue.
         output.writeByte(76);
         writeTasks(output, JobQueue.activeTasks);
         output.writeByte(108);
         writeTasks(output, JobQueue.pendingTasks);
         boolean saved = replaceRecords("dtasks", buffer.toByteArray(), null, false);
         if (saved) {
            pauseEnabled = false;
         }
      } catch (Exception e) {
      }

      closeQuietly(buffer);
      closeQuietly(output);
   }

   private static void writeTasks(DataOutputStream output, Vector items) throws IOException {
      int count;
      // A null list is written as a count of zero.
      if (items != null) {
         count = items.size();
      } else {
         count = 0;
      }

      output.writeInt(count);

      for (int index = 0; index < count; ++index) {
         Object item;
         // Both DownloadTask objects and String[] entries are accepted, so one writer serves the
         // task list and the queue.
         if ((item = items.elementAt(index)) != null && item instanceof DownloadTask) {
            JobQueue.writeTask(output, (DownloadTask) item);
         } else if (item != null && item instanceof String[]) {
            JobQueue.writeStrings(output, (String[]) item);
         }
      }
   }

   private static void saveHints() {
      Vector values = new Vector(3);
      // Layout: array length, keyword count, then the array itself.
      values.addElement(new Integer(colorIndices.length));
      values.addElement(new Integer(keywordCount));
      values.addElement(colorIndices);
      saveVectorRetry("hk1", values);
   }

   public static void flushTaskTimer() {
      // The screen stays dirty unless the timestamp was stored.
      if (storeTime("t4", activeScreen.timestamp)) {
         activeScreen.setModified(false);
      }
   }

   public static void saveJobList() {
      saveVectorRetry("eu", bookmarks2);
   }

   public static void saveSessionList() {
      saveVectorRetry("ss", sessionEntries);
   }

   public static void savePageList() {
      saveVectorRetry("pg", mainList);
   }

   public static void saveVectorCache() {
      saveVectorRetry("vct", FormScreen.history);
   }

   public static void loadVectorCache() {
      FormScreen.history = loadVectorData(true, "vct", 0);
   }

   public static String[] getServerNames() {
      Vector stored;
      // A non-empty stored list always wins and is copied into a new array on every call.
      if ((stored = loadVectorData(true, "srv", 0)) != null && !stored.isEmpty()) {
         String[] names = new String[stored.size()];
         stored.copyInto(names);
         return names;
      } else {
         // The defaults are copied once. Later calls return the same array, so a caller's changes
         // persist until a non-empty stored list exists.
         if (serverCache == null) {
            serverCache = new String[defaultServers.length];
            System.arraycopy(defaultServers, 0, serverCache, 0, serverCache.length);
         }

         return serverCache;
      }
   }

   public static String[] getKeywords() {
      Vector stored;
      if ((stored = loadVectorData(true, "k", 0)) != null && !stored.isEmpty()) {
         String[] names = new String[stored.size()];
         stored.copyInto(names);
         return names;
      } else {
         // The fallback array is built once from keywords and reused. keyIndex is reset only on
         // this path.
         if (backupNames == null) {
            backupNames = new String[keyHexParts.length];
            System.arraycopy(keyHexParts, 0, backupNames, 0, backupNames.length);
         }

         keyIndex = 0;
         return backupNames;
      }
   }

   public static void saveDataPath() {
      saveVectorRetry("dpath", historyItems);
   }

   public static void resetStore(boolean refreshDownloads) {
      if (refreshDownloads) {
         JobQueue.reload();
         if (JobQueue.countActive() > 0) {
            highScore = 8;
            Session.openUrlOnly(getLangString(531));
         }
      }

      // With lastAction 0 the store is neither deleted nor recreated.
      if (lastAction == 0) {
         return;
      }

      // Deleting and then opening with create set leaves an empty store. It is closed right away
      // because only its existence matters.
      deleteStore("bwo");
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("bwo", true);
      } catch (Exception e) {
         return;
      } finally {
         closeQuietly(store);
      }
   }

   public static void deleteStore() {
      deleteStore("bwo");
   }

   public static boolean storeMissing() {
      // With lastAction 0 the store counts as missing without touching RMS.
      if (lastAction == 0) {
         return true;
      }

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("bwo", false);
         // Opening without create and reading its size probes the store. Any failure counts as
         // missing.
         store.getSizeAvailable();
      } catch (RecordStoreNotFoundException e) {
         return true;
      } catch (Exception e) {
         return true;
      } finally {
         closeQuietly(store);
      }

      return false;
   }

   public static void saveLogs() {
      // Nothing is written while a session is being restored or while lastAction is 0.
      if (!readingSession && lastAction != 0) {
         writeRecord(-1, serializeSession(), "ls", true);
      }
   }

   public static void loadLogs() {
      // The restoring flag makes saveLogs do nothing while the session is rebuilt, so loading does
      // not rewrite the record it reads.
      readingSession = true;
      deserializeSession(readRecord("ls"));
      readingSession = false;
   }

   public static byte[] serializeSession() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      try {
         output.writeUTF(TextUtils.concat2("OMmsession:4.2.0", TextUtils.timestampFileName()));
         output.writeInt(historyLimit);
         output.writeInt(ViewStack.stacks.length);

         for (int stack = 0; stack < ViewStack.stacks.length; ++stack) {
            Session tab = (Session) ViewStack.stacks[stack].firstElement();
            Vector history = tab.historyStack;
            int historyIndex = tab.historyIndex;
            int stackPos = tab.stackPos;
            // Tabs marked this way only keep their first page.
            if (tab.onlyFirstPage) {
               history = new Vector();
               if (tab.historyStack.size() > 0) {
                  history.addElement(tab.historyStack.elementAt(0));
               }

               // Index and position are reset so they point at the single page that is kept.
               historyIndex = 0;
               stackPos = 0;
            }

            // A tab with no history writes a page count of zero, and the index and position still
            // follow.
            if (history == null) {
               history = new Vector(0);
            }

            output.writeInt(history.size());

            for (int pageIndex = 0; pageIndex < history.size(); ++pageIndex) {
               Object[] page = (Object[]) history.elementAt(pageIndex);
               output.writeInt(page.length);

               for (int field = 0; field < page.length; ++field) {
                  // Each field is written as its slot index and a kind: 1 is a string with byte
                  // length and bytes, 2 is a long, 0 is anything else. For example, a String in
                  // slot 3 gives 3, 1, then the length and the bytes. deserializeSession reads
                  // these tags in the same order.
                  output.writeInt(field);
                  if (page[field] instanceof String) {
                     output.writeInt(1);
                     byte[] bytes;
                     if ((bytes = toUtfBytes((String) page[field])).length > 0) {
                        output.writeInt(bytes.length);
                        output.write(bytes);
                     } else {
                        output.writeInt(0);
                     }
                  } else if (page[field] instanceof Long) {
                     output.writeInt(2);
                     output.writeLong((Long) page[field]);
                  } else {
                     output.writeInt(0);
                  }
               }
            }

            // The index and position come after the pages, and the reader expects exactly this
            // order.
            output.writeInt(historyIndex);
            output.writeInt(stackPos);
         }

         // The current tab index is written last, after every stack.
         output.writeInt(ViewStack.currentIndex);
      } catch (Throwable e) {
      }

      return buffer.toByteArray();
   }

   public static boolean deserializeSession(byte[] data) {
      if (data == null) {
         return false;
      }

      DataInputStream input = null;

      try {
         // The flag is cleared in finally, so it also drops back when the header is rejected or
         // reading throws.
         readingSession = true;
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         input = new DataInputStream(buffer);
         // The header is the version prefix followed by a timestamp, so only the prefix is
         // compared.
         if (!input.readUTF().startsWith("OMmsession:4.2.0")) {
            return false;
         }

         // From here on the current tabs are cleared before any page is read. A failure later
         // leaves the browser reset, not in its old state.
         ViewStack.init();
         AppCanvas.instance.reset();
         ViewStack.stacks = null;
         AppCanvas.parentSession = null;
         ViewStack.clearStacks();
         Session.openUrlOnly(serverName);
         historyLimit = input.readInt();
         int stackCount = input.readInt();

         for (int stack = 0; stack < stackCount; ++stack) {
            // Stack 0 uses the session that is already active. Each later stack first adds a new
            // stack and then fills its session.
            if (stack > 0) {
               ViewStack.addStack(true, false, false);
            }

            AppCanvas.parentSession.historyStack = new Vector(historyLimit);
            int pageCount;
            if ((pageCount = input.readInt()) > 0) {
               for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                  // Every page is rebuilt as a 13-slot array. Slot numbers come from the stream,
                  // so any slot of 13 or more throws and fails the restore.
                  Object[] page = new Object[13];
                  int fieldCount = input.readInt();

                  for (int field = 0; field < fieldCount; ++field) {
                     int slot = input.readInt();
                     int kind;
                     if ((kind = input.readInt()) == 1) {
                        int length;
                        // An empty string was written with length 0, so it comes back as a null
                        // slot, not as "".
                        if ((length = input.readInt()) > 0) {
                           byte[] bytes = new byte[length];
                           input.readFully(bytes);
                           char[] chars = new char[length];
                           // charCount tells how much of chars was filled, so the string takes
                           // only that part.
                           int charCount = decodeUtf8Into(bytes, 0, bytes.length, chars, false);
                           page[slot] = new String(chars, 0, charCount);
                        }
                     } else if (kind == 2) {
                        page[slot] = new Long(input.readLong());
                     }
                  }

                  AppCanvas.parentSession.historyStack.addElement(page);
               }
            }

            AppCanvas.parentSession.historyIndex = input.readInt();
            AppCanvas.parentSession.stackPos = input.readInt();
            // historyIndex must point at a restored page. A stack with no pages or an index out of
            // range throws here, and the whole restore returns false.
            Object[] current = (Object[]) AppCanvas.parentSession.historyStack.elementAt(AppCanvas.parentSession.historyIndex);
            AppCanvas.parentSession.openPage(current, "restore", false, false, true, true, true, false, false);
         }

         ViewStack.setCurrentIndex(input.readInt(), false);
      } catch (Throwable e) {
         return false;
      } finally {
         closeQuietly((Object) input);
         readingSession = false;
      }

      return true;
   }

   public static String[] backupStores(DataOutputStream output, String[] names) {
      try {
         RecordStore store = null;
         // Without a list of names only the matching store names are returned.
         boolean listOnly = names == null;

         try {
            if (listOnly) {
               // In list-only mode no header or data is written, so output may be null here.
               names = RecordStore.listRecordStores();
            }

            if (!listOnly) {
               output.writeUTF("OMmbackup:4.2.0");
            }

            if (names != null && names.length > 0) {
               Vector matching = new Vector(names.length);

               for (int index = 0; index < names.length; ++index) {
                  // Only stores named in allowedStores are listed or written. Other names are
                  // dropped before the count is written.
                  if (allowedStores.containsKey(names[index])) {
                     matching.addElement(names[index]);
                  }
               }

               names = new String[matching.size()];
               matching.copyInto(names);
               if (listOnly) {
                  return names;
               }

               output.writeInt(names.length);

               for (int index = 0; index < names.length; ++index) {
                  try {
                     output.writeUTF((store = RecordStore.openRecordStore(names[index], false)).getName());
                     store.getSize();
                     int nextRecordId = store.getNextRecordID();
                     // A reader walks IDs from 1 up to this value minus one. For example, a next
                     // ID of 4 gives entries for IDs 1, 2 and 3.
                     output.writeInt(nextRecordId);

                     // RMS record IDs start at 1. Deleted IDs make getRecordSize throw, so they
                     // are written as the ID plus marker 45 with no length or data. A reader must
                     // check the marker char before it reads a length.
                     for (int recordId = 1; recordId < nextRecordId; ++recordId) {
                        try {
                           byte[] record = new byte[store.getRecordSize(recordId)];
                           store.getRecord(recordId, record, 0);
                           output.writeInt(recordId);
                           output.writeChar(43);
                           output.writeInt(record.length);
                           output.write(record);
                        } catch (Exception e) {
                           output.writeInt(recordId);
                           output.writeChar(45);
                        }
                     }
                  } finally {
                     closeQuietly(store);
                  }
               }
            } else if (output != null) {
               // Writes a zero store count so the backup stays readable when no allowed store
               // exists.
               output.writeInt(0);
            }
         } finally {
            closeQuietly(store);
         }

         return names;
      } catch (Throwable thrown) {
         // Every failure, checked or not, leaves through sneakyThrow. The outer throw lets the
         // method compile without a return on this path.
         throw sneakyThrow(thrown);
      }
   }

    // the exit prompt's open questions: 1 bookmark tree, 2 second tree, 4 active tab
    public static int pendingFlags;
    public static boolean restoreOnStart;
    public static boolean altHome;

    public static void quit(boolean save) {
        // running transfers stop; the pending queue is saved for the next start
        JobQueue.shutdown(false);
        if (save) {
            CryptoContext.Crypto();
        }
        try {
            FileMounts.unmountAll();
        } catch (IOException e) {
            // an archive that can't be written keeps its old content
        }
        FileFactory.deleteTempPaths();
        deleteStore();
        CryptoContext.midlet.notifyDestroyed();
    }

    // loadLogs runs ViewStack.init again, which must not restore twice
    public static void restoreStacks() {
        if (!readingSession) {
            loadLogs();
        }
    }

    static void loadPrivateState() {
        loadFlagsAndCounters();
        loadTable();
        initFeatureMask();
    }

    public static void openPage(Page page, int mode) {
        Session top = ViewStack.getActiveItem();
        if (top != null && TextUtils.isNotEmpty(pendingStartUrl)) {
            top.load(pendingStartUrl, null, null, null, page.reload, false);
            pendingStartUrl = null;
        }
    }

    // null for a relative address, which the page's address completes
    public static String resolveUrl(String url, boolean strict) {
        if (url == null || url.indexOf("://") < 0 && !isInternalUrl(url) && (strict || !url.startsWith("www."))) {
            return null;
        }
        return url.startsWith("www.") ? TextUtils.concat2("http://", url) : url;
    }

    // file back end: 1 local, 2 Siemens, 3 JSR-75, 4 record stores only, 5 Motorola
    public static int platformType;
    // default download folder for type 3: 1 "c/", 2 "0:/", -1 "/", else "c:/"
    public static int platformVariant;
    public static boolean recodeFileNames;
    public static final FolderView folderView = new FolderView();

    public static FolderView getFileBrowser() {
        return folderView;
    }

    public static FolderView getFolderView() {
        return folderView;
    }

    // MicroEmulator's file system extension sets the property
    public static void initFileSystem() {
        platformType = System.getProperty("microedition.io.file.FileConnection.version") != null ? 3 : 4;
        // MicroEmulator's sampled-audio player reports state 0 all the while it plays
        stoppedMeansPlaying = String.valueOf(getLowerProperty("microedition.platform")).startsWith("microemulator");
        FileFactory.setRoot(new PlatformFileSystem());
    }

    public static boolean retryFlag;
    public static boolean twoAttempts;
    public static boolean skipCheck;
    public static boolean useMemoryCheck;
    public static boolean chunkedRanges;
    public static String infoPrefix = "";
    public static String downloadFolder;
    // 0 appends a new download to the list, else it goes to the head
    public static int queueInsertMode;
    public static int startTaskFlag = Thread.MIN_PRIORITY;
    public static boolean noFileAccess;
    public static boolean closeHistoryInputStream;
    public static boolean refreshNeeded;
    public static int timeoutPeriod = 30000;
    // backgroundMode 2 repaints under the footer; redrawMode 2 redraws the canvas when the panel's tab is not shown
    public static boolean altColors;
    public static int backgroundMode;
    public static int redrawMode;
    public static boolean switchDisplay;
    public static boolean logEnabled = true;
    public static boolean trimLog;
    public static JobQueue queue;

    // 0..4 (2/3 Cyrillic layer, 4 digits), cycled by a long '#'
    public static int inputMode;
    // the key map in use (15 = key table); the default is cameraMode ("b")
    public static int keyboardKind;
    public static boolean keyboardChanged;

    public static int currentKeyboard() {
        return keyboardKind;
    }

    // escapes that are not UTF-8 are read as cp1251 unless the platform reads it itself
    public static boolean legacyCharset = !"cp1251".equals(getLowerProperty("microedition.encoding"));

    // feedbackMode 1 vibrates for feedbackLength ms
    public static boolean keyPreview;
    public static boolean drawnKeys;
    public static int feedbackMode;
    public static int feedbackLength;

    // copyMode: 0 copies the page, 1 all
    public static boolean customTitle;
    public static boolean titleAsTicker;
    public static boolean noClearOnPageChange;
    public static int copyMode;
    public static boolean directInsert;
    public static boolean mainCommandsFirst;
    public static boolean singleEditCommand;
    public static boolean singleFormatCommand;
    public static boolean requestCommandEnabled;
    public static boolean extendedCommandsEnabled;
    public static boolean pairedCommandsEnabled;
    public static boolean extraCommandEnabled;
    public static boolean attachToDisplay;
    public static boolean staticEditCommands;
    // a picked history entry goes in at the caret (true) or at the end
    public static boolean labelHint;
    public static String separator;
    // 0 appends new items, else they go to the front
    public static int sortOrder;

    // separators: domain endings offered after a '.' (comma list); dictSource 2: key table from a resource
    public static boolean autoFillEnabled;
    public static int scrollbarWidth;
    public static boolean rightScrollbar;
    public static boolean inverted;
    public static int maskMode;
    public static int maxLines;
    public static boolean multiLineRows;
    public static String separators = "";
    public static boolean showSeparators;
    public static int dictSource;

    public static int numericSortMode;
    public static boolean use24Hour;
    public static boolean showSeconds;
    // ';'-separated "host.path/host.path" rewrite rules
    public static boolean hostRulesEnabled;
    public static boolean altHostRulesEnabled;
    public static String hostRules;
    public static String altHostRules;
    public static boolean hostRulesCaseSensitive;
    public static boolean secondaryRulesEnabled;
    public static boolean altSecondaryRulesEnabled;
    public static String secondaryRules;
    public static String altSecondaryRules;
    public static boolean secondaryRulesCaseSensitive;

    public static final Vector savedItems = new Vector();
    public static final Vector savedUrls = new Vector();
    public static final SavedList urlStore = new SavedList(savedUrls);
    private static final SavedList itemStore = new SavedList(savedItems);

    public static SavedList findSession(int tab) {
        return itemStore;
    }

    public static final class SavedList {
        private final Vector items;
        public Session pendingFlags;

        SavedList(Vector items) {
            this.items = items;
        }

        public void open(int i) {
            openUrl((String) items.elementAt(i), ViewStack.getActiveItem());
        }

        public void updatePage(int i) {
            open(i);
        }

        public void edit(int i) {
            openScreen(null, (String) items.elementAt(i), 144, 14, true, false, null, true, 0);
        }

        public void handleCommand(int i) {
            edit(i);
        }

        public void remove(int row) {
            AppCanvas.instance.setCursor(AppCanvas.instance.currentPage, minInt(row, items.size() - 1));
        }

        public void openResource(int row) {
            remove(row);
        }

        public void clear() {
            items.removeAllElements();
            remove(-1);
        }
    }

    // stoppedMeansPlaying: a closed player (state 0) counts as still playing
    public static boolean autoPlayNext = true;
    public static boolean videoInForm;
    public static boolean stoppedMeansPlaying;
    public static boolean delayFullScreen;
    public static int screenMode;
    public static boolean fancyGraphics = true;
    public static boolean translucentOverlay = true;
    public static boolean qwertySoftKeys;
    // fontLoadFailed: the "fnt" font; memoryReserve is let go when fonts run out of memory
    public static boolean fontsBroken;
    public static boolean fontLoadFailed;
    public static byte[] memoryReserve;
    // alphaEnabled: translucent panels by 8x8 alpha tiles; rgbMode draws them with drawRGB
    public static boolean alphaEnabled = true;
    public static boolean rgbMode;
    public static boolean shadowEnabled;
    public static boolean frameEdgesEnabled = true;
    public static boolean noScaling;
    public static boolean noResample;
    // rawImageOnly: only the app's own formats; copyOffset: a slice is copied before decoding;
    // reencodeFlag: icons become PNG before export
    public static boolean rawImageOnly;
    public static boolean copyOffset;
    public static boolean reencodeFlag = true;
    public static boolean useImageCache = true;
    public static boolean skipFileLoad;
    // fixColors moves colours off palette 110/111
    public static boolean fixColors;
    public static boolean clipFill;
    // platform fonts take a String rather than a char array
    public static boolean unicodeStrings;
    public static boolean spriteTransformOk;
    // -1 until the speed test ran, then its rounds and blits; slow devices switch the HUD, menu
    // and dialogs off
    public static int introFrame = -1;
    public static int popupFrame = -1;
    public static int popupMode;
    public static boolean introFinished;
    public static boolean skipIntro;
    public static boolean showHud = true;
    public static boolean showMenu = true;
    public static boolean showDialog = true;
    // the newest saved clip, older ones on clipStack
    public static boolean clipSaved;
    public static int savedClipX, savedClipY, savedClipW, savedClipH;
    public static final Stack clipStack = new Stack();
    public static String usedValue = "", usedUnit = "", totalValue = "", totalUnit = "";
    public static String[] menuItems = new String[0];
    public static boolean allLoaded;
    public static int loadingIndex = -1;
    public static int lastLoadingIndex = -1;
    public static long lastLoadTime;

    public static boolean bannerEnabled() {
        return AppCanvas.bannerHeight() > 0;
    }

    public static boolean compactSoftKeys() {
        return !AppCanvas.instance.hasSoftKeys();
    }

    public static void markActivity(boolean repaint) {
        AppCanvas.now = System.currentTimeMillis();
        if (repaint) {
            AppCanvas.refresh();
        }
    }

    public static void prepareGraphics(Graphics g, boolean fullScreen) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, fullScreen ? AppCanvas.screenWidth : AppCanvas.width, fullScreen ? AppCanvas.screenHeight : AppCanvas.height);
    }

    public static String getTitle() {
        return appName;
    }

    public static int getMarginX() {
        return AppCanvas.stripWidth;
    }

    public static boolean isMenuVisible() {
        return menuItems.length > 0;
    }

    public static void notifyAborted(boolean repaint) {
        AppCanvas.busy = false;
        if (repaint) {
            AppCanvas.refresh();
        }
    }

    // the image numbers the records from 1 again, as readAllRecords expects
    public static void setData(byte[] image) {
        restoreBackup(new DataInputStream(new ByteArrayInputStream(image)), backupStores(null, null));
    }

    public static void save() {
        saveMainState(true);
        saveGeneralState();
        writeDataRecord();
        writeStateRecord();
        saveConfig();
        saveTasks();
        saveLogs();
    }

    public static void setRows(Vector rows) {
        if (rows != null) {
            bookmarks = rows;
            ViewStack.closeMatching(45056, false);
        }
    }

    public static void applySendData(String events) {
        if (TextUtils.isNotEmpty(events)) {
            AppCanvas.parentSession.openWithArgs(textOf(60), null, TextUtils.concat2("e=", events));
        }
    }

    public static void applyReportData(String report) {
        AppCanvas.statusText = report;
    }

    public static void commit() {
        saveGeneralState();
        saveConfig();
    }

    // all changes count unless partialSync limits them to syncMask
    public static boolean partialSync;
    public static int syncMask;
    public static int changeCount;
    public static boolean silentErrors;
    // after closing a tab the selection moves closeStep - 1 (0: the previous tab)
    public static int closeStep;
    public static boolean insertAfterCurrent;
    public static boolean panelDetached;
    public static boolean resetOnSwitch;
    public static boolean skipMarked;
    public static boolean suppressNotice;
    public static final Vector savedStacks = new Vector();
    // 2 scales the digit images by digitScale
    public static int jumpMode;
    public static int digitScale;
    public static boolean useImageDigits;
    public static boolean extendedStatus;
    public static int compatLevel;
    public static long lastSyncTime;
    public static FileTree syncTree;
    public static Vector syncEntries;

    public static String normalizeTag(String address) {
        return address == null ? getWwwPrefix() : address;
    }

    static void adjustDefaults() {
        if (hostList == null || hostList.length == 0) {
            hostList = getServerNames();
        }
        serverIndex = clampInt(serverIndex, 0, hostList.length - 1);
        if (backupNames == null) {
            backupNames = getKeywords();
        }
        keyIndex = clampInt(keyIndex, 0, backupNames.length - 1);
    }

    // three system sizes, 3 the bitmap font
    static void validateDefaults() {
        baseFontIndex = clampInt(baseFontIndex, 0, 3);
        boldFontIndex = clampInt(boldFontIndex, 0, 3);
        largeFontIndex = clampInt(largeFontIndex, 0, 3);
        gemCount = clampInt(gemCount, 0, 3);
        altFontIndex = clampInt(altFontIndex, -1, 3);
        languageIndex = clampInt(languageIndex, 0, 1);
    }

    static void finishDefaults() {
        initFeatureMask();
        if (flagStates == null || flagStates.length < flagCount) {
            flagStates = new boolean[flagCount];
        }
    }

    static void applyKeyMap() {
        flagStates = new boolean[flagCount];
        saveHints();
    }

    // images tinted from the palette are made again on next use
    static void applyPalette() {
        UiPainter.scrollArrowH = null;
        UiPainter.scrollArrowV = null;
    }

    static void applyFormState(FormScreen form) {
        AppCanvas.form = form;
    }

    static void prepareLayout(boolean rebuild, boolean noPageRequest) {
        AppCanvas.updateLayout();
        if (rebuild || noPageRequest) {
            computeGridLayout();
        }
    }

    static void setSearchText(String text) {
        if (text != null) {
            searchText = text;
        }
    }

    static void setupPage(int kind, String url) {
        Session top = ViewStack.getActiveItem();
        if (top == null) {
            return;
        }
        if (url != null) {
            top.load(url, null, null, null, false, false);
        } else {
            top.openResource(kind == 3 ? (altHome ? 45056 : 8201) : 45057);
        }
    }

    static void refreshAudio() {
        if (flagBa) {
            resumeAlarm();
        } else {
            suspendAlarm(false);
        }
    }

    static void updateTimers() {
        if (AppCanvas.instance != null) {
            AppCanvas.instance.stopTimers();
            AppCanvas.instance.startTimers();
        }
    }

    static void disableStatistics() {
        blendValue = 0;
        AppCanvas.refreshView();
    }

    private static final String[] pagePrefixes = {"bookmark:", "template:", "speeddial:", "search:", "open:", "setfac:///"};
    private static final int[] pageIds = {45073, 12338, 91, 109, 136, 53360};

    public static int specialPrefixIndex(String url) {
        for (int i = 0; url != null && i < pagePrefixes.length; i++) {
            if (url.startsWith(pagePrefixes[i])) {
                return i;
            }
        }
        return -1;
    }

    public static int schemeIndex(String url) {
        int i = specialPrefixIndex(url);
        if (i != -1) {
            return pageIds[i];
        }
        return url != null && url.startsWith("page:") ? TextUtils.parseIntOrMinusOne(url.substring(5)) : -1;
    }

    public static int typeCode(String url) {
        int id = schemeIndex(url);
        return id == 45073 || id == 12338 ? 902 : id;
    }

    public static String getCommandUrl(int id) {
        for (int i = 0; i < pageIds.length; i++) {
            if (pageIds[i] == id) {
                return pagePrefixes[i];
            }
        }
        return TextUtils.concat2("page:", String.valueOf(id));
    }

    // page ids (4096 and up) give their address, smaller ids their language string
    public static String textOf(int id) {
        return id >= 4096 ? getCommandUrl(id) : getLangString(id);
    }

    public static boolean exceedsFreeMemory(int bytes) {
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    public static boolean exceedsHeapLimit(int kb) {
        return memoryLimit > 0L && memoryLimit < ((long) kb << 10);
    }

    public static void storeTraffic(boolean onlyChanged) {
        if (onlyChanged && !dirty2) {
            return;
        }
        counters[0] = (int) sentBytes;
        counters[1] = (int) receivedByteCount;
        counters[2] = (int) lastTickTime;
        counters[3] = (int) lastPlayTime2;
        saveFlagsAndCounters();
    }

    public static RuntimeException sneakyThrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }

    public static String getSetting(String name) {
        return CryptoContext.midlet == null ? null : CryptoContext.midlet.getAppProperty(name);
    }

    // The form-parameter names the server uses are hidden material: the plain name is used here.
    static String decodeKey(String name) {
        return name;
    }

    static int addClamped(byte current, int v) {
        return clampInt(maxInt(current, v), -128, 127);
    }

    static int normalizeSize(int n) {
        return maxInt(1, n);
    }

    // typed text that is only one of these is no address
    private static final String[] bareKeywords = {"www.", "http://", "https://", "socket://", "ext:"};

    static int findKeyword(String text) {
        for (int i = 0; i < bareKeywords.length; i++) {
            if (bareKeywords[i].equals(text)) {
                return i;
            }
        }
        return -1;
    }

    static int indexOfUrl(String url) {
        for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
            Object[] row = (Object[]) bookmarks.elementAt(i);
            if (row != null && url != null && url.equals(row[0])) {
                return i;
            }
        }
        return -1;
    }

    static boolean isValid(Object o) {
        if (o instanceof Object[]) {
            Object[] row = (Object[]) o;
            return row.length > 0 && row[0] instanceof String && TextUtils.isNotEmpty((String) row[0]);
        }
        return o != null;
    }

    static String getParam(Hashtable table, String name) {
        return table == null ? null : (String) table.get(name);
    }

    static int mapId(int kind, int id) {
        return kind == 2 ? keyToIcon(id) : getTableValue(id);
    }

    static void normalizeParams(Object[] row) {
        if (row[0] instanceof String) {
            row[0] = ((String) row[0]).trim();
        }
        if (row[1] instanceof String) {
            row[1] = ((String) row[1]).trim();
        }
        if (TextUtils.isEmpty((String) row[1])) {
            row[1] = row[0];
        }
    }

    // index -1 appends; true when an existing row got a new title
    static boolean validateEntry(Vector entries, Object[] row, int index) {
        Object[] old = getRecord2(entries, index);
        boolean renamed = old != null && old != row && !TextUtils.nullToEmpty((String) old[1]).equals(row[1]);
        putAt(entries, row, index);
        return renamed;
    }

    // the legacy speed dial list, read by loadStorage when "sp4" is empty
    static void saveExtraList() {
        if (extraList != null) {
            saveTypedVector("sp", extraList);
        }
    }

    static TextField createInputField(String label, String text, int maxSize, int columns, int constraints) {
        return new TextField(label, text, maxSize, constraints);
    }

    public static int clampSize(int lo, int v, int hi) {
        return maxInt(lo, hi > 0 ? minInt(v, hi) : v);
    }

    public static boolean isKnown(String url) {
        return url != null && isInternalUrl(url);
    }

    // a status box on the status bar row keeps clear of the page title on the left and the
    // status text on the right
    public static int maxTop() {
        Session s = AppCanvas.instance == null ? null : AppCanvas.instance.currentSession;
        return s != null && s.page != null && s.page.name != null ? measureString(0, s.page.name, 0) + 4 : 0;
    }

    public static int bottomMargin() {
        return TextUtils.isEmpty(AppCanvas.statusText) ? 0 : measureString(0, AppCanvas.statusText, 0) + 7;
    }

    // blockedList rows: {host, ...} (record "m")
    public static boolean isBlockedHost(String url) {
        String host;
        try {
            host = url == null || blockedList == null ? null : new Url(url).host;
        } catch (Exception e) {
            return false;
        }
        for (int i = 0; host != null && i < blockedList.size(); i++) {
            String[] row = (String[]) blockedList.elementAt(i);
            if (row != null && row.length > 0 && host.equalsIgnoreCase(row[0])) {
                return true;
            }
        }
        return false;
    }

    public static byte[] readResource(String name) {
        InputStream in = null;
        try {
            if ((in = openResource(name)) == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk, 0, chunk.length)) > 0;) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    static boolean storeTime(String name, long time) {
        FileTree tree = "t4".equals(name) ? activeScreen : bookmarkPage;
        return time > 0L && tree != null && saveTypedVector(name, tree.entries);
    }
}
