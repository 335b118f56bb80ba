import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
    public static final int[] roundConstants = Settings.toWords(TextUtils.hexStringToBytes("428a2f9871374491b5c0fbcfe9b5dba53956c25b59f111f1923f82a4ab1c5ed5d807aa9812835b01243185be550c7dc372be5d7480deb1fe9bdc06a7c19bf174e49b69c1efbe47860fc19dc6240ca1cc2de92c6f4a7484aa5cb0a9dc76f988da983e5152a831c66db00327c8bf597fc7c6e00bf3d5a7914706ca63511429296727b70a852e1b21384d2c6dfc53380d13650a7354766a0abb81c2c92e92722c85a2bfe8a1a81a664bc24b8b70c76c51a3d192e819d6990624f40e3585106aa07019a4c1161e376c082748774c34b0bcb5391c0cb34ed8aa4a5b9cca4f682e6ff3748f82ee78a5636f84c878148cc7020890befffaa4506cebbef9a3f7c67178f2"), 0, 256);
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
    public static final Hashtable allowedStores;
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
    public static int maxImageWidth;
    public static int enemyCount;
    public static int ammoCount;
    public static int bombCount;
    public static boolean gameOver;
    public static int cacheSize;
    public static int defaultDelay;
    public static int selectedIndex;
    public static boolean imagesLoaded;
    public static final String[] messageTexts;
    public static String dataUrl;
    public static String currentTitle;
    /**
     * This is a private blank final, filled only by this class's static initializer. Its length is
     * fixed once assigned, but its elements are not.
     */
    private static final EncodeBuffer[] encodeBuffers;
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
    /**
     * This is a blank final Vector, so the reference is set once and its contents change freely.
     * The per-call synchronization rule noted for pendingTasks applies here too.
     */
    public static final Vector tokenList;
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
    public static DataStore dataStore;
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

}
