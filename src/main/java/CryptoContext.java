import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Program start, pause and resume, and the shared random generator / stream cipher (Crypto) with
 * its entropy pool (Entropy).
 */
public final class CryptoContext {

    /**
     * An RC4 state that also takes new entropy at any time: feed mixes bytes into the state,
     * nextBytes and process draw from it.
     */
    public static final class Stream {
        private final byte[] s = new byte[256];
        private int i;
        private int j;
        private int counter;

        Stream() {
            resetCrypto();
        }

        public synchronized void resetCrypto() {
            for (int k = 0; k < 256; k++) {
                s[k] = (byte) k;
            }
            i = j = 0;
        }

        private int next(int in) {
            i = (i + 1) & 255;
            // s[i] is a signed byte, but the mask keeps j in 0..255 for any input.
            j = (j + s[i] + in) & 255;
            byte t = s[i];
            s[i] = s[j];
            s[j] = t;
            // Returns a signed byte value; callers keep only its low 8 bits.
            return s[(s[i] + s[j]) & 255];
        }

        public synchronized void feed(byte[] data, int off, int len) {
            while (len-- > 0) {
                next(data[off++]);
            }
        }

        public synchronized void feed(int v) {
            // Four bytes, high first; next masks, so only the low 8 bits of each shift count.
            next(v >>> 24);
            next(v >>> 16);
            next(v >>> 8);
            next(v);
        }

        public synchronized void seed(long v) {
            // High word first, then low.
            feed((int) (v >>> 32));
            feed((int) v);
        }

        public synchronized void setCounter(int c) {
            // Kept across setKey, so the same key with another counter gives another stream.
            counter = c;
        }

        // A new key restarts the state from the counter and the key; the first 768 outputs are
        // dropped.
        public synchronized void setKey(byte[] key) {
            // All entropy fed earlier is dropped here.
            resetCrypto();
            feed(counter);
            feed(key, 0, key.length);
            for (int k = 0; k < 768; k++) {
                next(0);
            }
        }

        public synchronized void nextBytes(byte[] out) {
            for (int k = 0; k < out.length; k++) {
                out[k] = (byte) next(0);
            }
        }

        public synchronized void process(byte[] data, int off, int len) {
            while (len-- > 0) {
                // XOR, so the same call both encrypts and decrypts when the state is at the same
                // position.
                data[off++] ^= next(0);
            }
        }

        // Pool side: the bytes from off to the end go into this pool, which then reseeds Crypto.
        public void addSeed(byte[] data, int off) {
            byte[] out = new byte[32];
            synchronized (this) {
                // The pool is stirred and 32 bytes drawn under its own lock only.
                feed(data, off, data.length - off);
                nextBytes(out);
            }
            // Outside the pool lock, so this method never holds both locks at once.
            Crypto.feed(out, 0, out.length);
        }
    }

    public static final Stream Crypto = new Stream();
    /**
     * Independent of Crypto; it reaches Crypto only through addSeed.
     */
    public static final Stream Entropy = new Stream();
    public static MIDlet midlet;

    /**
     * The first call runs the full start; every later call only resumes.
     */
    public static void start(MIDlet m, Display display) {
        // Set on both the first start and every resume.
        AppCanvas.app.display.visible = true;
        if (Settings.started) {
            // resume
            Settings.resumeAlarm();
            AppCanvas.instance.startTimers();
            Displayable current = AppCanvas.display.getCurrent();
            Settings.showScreen(current);
            return;
        }
        // Set first so that any later call takes the resume path.
        Settings.started = true;
        midlet = m;
        AppCanvas.display = display;
        Settings.updateClock();
        Settings.getSystemProperty("microedition.platform");
        Settings.getSystemProperty("microedition.locale");
        // Memory, time and identity hashes go in before the first draw below.
        Crypto.seed(Runtime.getRuntime().freeMemory());
        Crypto.seed(System.currentTimeMillis());
        Crypto.seed(Runtime.getRuntime().totalMemory());
        Crypto.feed(System.identityHashCode(new Object()));
        Crypto.feed(System.identityHashCode(m));
        Crypto.feed(System.identityHashCode(display));
        Crypto.feed(Thread.currentThread().hashCode());
        // The session digest is the first output drawn after seeding.
        Crypto.nextBytes(Settings.digestBuffer);
        // before the first file access; the fonts before initTables measures text
        Settings.initFileSystem();
        Settings.fontArray = new Font[6];
        for (int i = 0; i < 6; i++) {
            Settings.fontArray[i] = Font.getFont(Font.FACE_SYSTEM, (i & 1) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    i < 2 ? Font.SIZE_SMALL : i < 4 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        }
        // the bundled data block (fonts, JPEG tables) goes to store "r" before anything opens that store
        Settings.loadStateResource();
        Settings.initTables(false);
        Settings.loadSettingsRecord();
        Settings.loadGeneralState();
        Settings.loadMainState();
        Settings.readStateRecord();
        Settings.readMetaRecord();
        Settings.loadPrivateState();
        Settings.loadState();
        Settings.loadTasks();
        Settings.loadVectorCache();
        Settings.loadBookmarks();
        Settings.loadStorage(false);
        Settings.loadKeyMap(false);
        Settings.loadLanguage();
        Settings.applyDefaults();
        Settings.loadKey();
        Settings.verifyKeys();
        Settings.loadAccountInfo();
        Settings.initKeyBuffers();
        Settings.configureBuffers();
        new AppCanvas();
        Settings.checkMemory(AppCanvas.width, AppCanvas.height);
        Settings.loadResources(false, true);
        UiPainter.loadFrameCorners();
        Settings.loadPalette(true, false);
        Settings.showScreen(null);
        AppCanvas.startStep();
        UiPainter.probeSpriteTransform();
        UiPainter.advanceIntroFade();
        AppCanvas.startStep();
        Settings.probeTextFieldSize();
        AppCanvas.startStep();
        // A nonzero last action means the previous tabs are restored.
        Settings.restoreOnStart = Settings.lastAction != 0;
        ViewStack.init();
        AppCanvas.instance.updateState(false);
        AppCanvas.startStep();
        // the restored tabs open their own pages
        if (!Settings.restoreOnStart || Settings.readRecord("ls") == null) {
            Settings.openStartPage();
        }
        AppCanvas.startStep();
        // the marker store stays while the program runs; quit removes it
        Settings.resetStore(false);
        AppCanvas.startStep();
        Settings.refreshHostSettings();
        // the page cache's folder (the options form's folder "b"), until one is set: the download folder
        if (TextUtils.isEmpty(Settings.playerName)) {
            Settings.playerName = Settings.downloadFolder;
        }
        AppCanvas.startStep();
        if (Settings.cacheEnabled) {
            Settings.resetCacheIndex(0);
        }
        AppCanvas.startStep();
        AppCanvas.instance.showSession(ViewStack.getActiveItem());
        AppCanvas.startStep();
    }

    // the pause hook
    public static void Crypto() {
        Settings.saveMainState(false);
        Settings.saveGeneralState();
        Settings.saveConfig();
        Settings.saveTasks();
        Settings.saveLogs();
        Settings.suspendAlarm(true);
        AppCanvas.app.display.visible = false;
        if (AppCanvas.instance != null) {
            AppCanvas.instance.stopTimers();
        }
    }

    public static void update(boolean relayout, boolean now) {
        // Does nothing until start has created the canvas.
        if (AppCanvas.instance != null) {
            AppCanvas.instance.refresh(relayout, now);
        }
    }

    // The account host changed: the session digest is drawn anew and the key state is dropped.
    public static void resetKeys() {
        byte[] host = Settings.hostSuffix.getBytes();
        // The host bytes stir the existing state, so the new digest depends on both.
        Crypto.feed(host, 0, host.length);
        Crypto.nextBytes(Settings.digestBuffer);
        Settings.clearKeys();
    }

    public static void refreshKeys() {
        Settings.verifyKeys();
        // The verification result is stored at once.
        Settings.saveMainState(false);
    }
}
