import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;

/**
 * The program's start, its status figures, traffic reset and alarm, and the settings records
 * written by Settings' own writers and read back by its own readers: the first, the renamed and
 * the last slots of each layout come back with the values written (a slot read out of step moves
 * every later one).
 */
public class SettingsTest {
    private static final int PORT = 8682;
    private static Process server;
    // each frame the display painted while the program started: {menuLevel, the canvas drawn}
    private static final Vector frames = new Vector();

    @BeforeClass
    public static void host() throws Exception {
        MidpHost.start();
        watchFrames();
        MidpHost.startProgram();
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.destroy();
        }
    }

    // The host's screen repaints go nowhere; here each one the program asks for paints the canvas
    // into an image as the screen would, while its start runs.
    private static void watchFrames() throws Exception {
        DeviceDisplay screen = DeviceFactory.getDevice().getDeviceDisplay();
        Field field = screen.getClass().getDeclaredField("context");
        field.setAccessible(true);
        final EmulatorContext host = (EmulatorContext) field.get(screen);
        final DisplayComponent out = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return null;
            }

            public void repaintRequest(int x, int y, int width, int height) {
                if (AppCanvas.instance != null && AppCanvas.menuLevel < AppCanvas.START_STEPS
                        && AppCanvas.display.getCurrent() == AppCanvas.instance) {
                    Image frame = Image.createImage(AppCanvas.width, AppCanvas.height);
                    int level = AppCanvas.menuLevel;
                    AppCanvas.instance.paint(frame.getGraphics());
                    frames.addElement(new Object[]{new Integer(level), frame});
                }
            }
        };
        field.set(screen, new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return out;
            }

            public InputMethod getDeviceInputMethod() {
                return host.getDeviceInputMethod();
            }

            public DeviceDisplay getDeviceDisplay() {
                return host.getDeviceDisplay();
            }

            public FontManager getDeviceFontManager() {
                return host.getDeviceFontManager();
            }

            public InputStream getResourceAsStream(String name) {
                return host.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return host.platformRequest(url);
            }
        });
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static Session open(String url, String post) throws InterruptedException {
        Session tab = ViewStack.getActiveItem();
        tab.openWithArgs(url, null, post);
        for (int i = 0; i < 100 && tab.getPage() != null; i++) {
            Thread.sleep(50);
        }
        return tab;
    }

    // the page server stand-in on this machine, selected in the server list
    private static void withServer() throws Exception {
        if (server == null) {
            server = new ProcessBuilder("python3", "stubs/server/page_server.py", String.valueOf(PORT)).start();
            for (int i = 0; i < 50; i++) {
                try {
                    new Socket("127.0.0.1", PORT).close();
                    break;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
        }
        open("setsrv:///?u=http://127.0.0.1:" + PORT + "/", null);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private static long traffic() {
        return Settings.sentBytes + Settings.receivedByteCount + Settings.lastTickTime + Settings.lastPlayTime2;
    }

    /**
     * While the start loads, the canvas is shown with the start-up progress (UiPainter.drawMainMenu):
     * its bar, filled further at each step, where the page is once the start is done.
     */
    @Test
    public void startUpProgressShowsWhileTheStartLoads() throws Exception {
        assertEquals(AppCanvas.START_STEPS, AppCanvas.menuLevel);
        Object[] early = null, late = null;
        for (int i = 0; i < frames.size(); i++) {
            Object[] frame = (Object[]) frames.elementAt(i);
            if (early == null) {
                early = frame;
            }
            if (((Integer) frame[0]).intValue() == AppCanvas.START_STEPS - 1) {
                late = frame;
            }
        }
        assertTrue(early != null && late != null && !early[0].equals(late[0]));
        // the bar's second row (drawMainMenu: 80% down, or 45 pixels above the bottom on a small screen)
        int barY = (AppCanvas.screenHeight <= 225 ? AppCanvas.screenHeight - 45 : AppCanvas.screenHeight * 80 / 100) - 3;
        int w = Settings.minInt(AppCanvas.screenWidth - 10, 180);
        int x = (AppCanvas.screenWidth - w) / 2 + w * 128 * (1 + ((Integer) early[0]).intValue()) / 1280 + 2;
        // the part the early frame left empty is filled in the late one
        assertNotEquals(pixel((Image) early[1], x, barY), pixel((Image) late[1], x, barY));
        // the bar's empty end is gone once the canvas shows the tab
        int end = (AppCanvas.screenWidth + w) / 2 - 3;
        Image now = Image.createImage(AppCanvas.width, AppCanvas.height);
        AppCanvas.instance.paint(now.getGraphics());
        assertNotEquals(pixel((Image) late[1], end, barY), pixel(now, end, barY));
    }

    /**
     * The status line shows the traffic counted (Settings.timeFormat's [I]); switching a traffic
     * limit on in the quotas form counts it from zero again, and the zeroed counters are what the
     * "hs" record holds.
     */
    @Test
    public void statusFiguresShowTheTrafficAndResetWithTheQuotasForm() throws Exception {
        withServer();
        open("http://example.test/traffic", null);
        assertTrue(traffic() > 0);
        final String counted = TextUtils.concat2(" ", TextUtils.concat2(TextUtils.formatByteSize(traffic()), " "));
        waitFor(() -> AppCanvas.statusText.indexOf(counted) > 0);
        assertTrue(AppCanvas.statusText, AppCanvas.statusText.indexOf(counted) > 0);

        open("set:quotas", "j=1&i=100000");
        assertEquals(0L, traffic());
        final String zero = TextUtils.concat2(" ", TextUtils.concat2(TextUtils.formatByteSize(0), " "));
        waitFor(() -> AppCanvas.statusText.indexOf(zero) > 0);
        assertTrue(AppCanvas.statusText, AppCanvas.statusText.indexOf(zero) > 0);

        withServer();
        open("http://example.test/more", null);
        assertTrue(traffic() > 0);
        Settings.loadPrivateState();
        assertEquals(0L, traffic());
        open("set:quotas", "");
    }

    /** The time set in the quotas form comes with sound on: the alarm plays (MusicPlayer's player started). */
    @Test
    public void timeLimitReachedPlaysTheAlarm() throws Exception {
        final Field player = MusicPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        open("set:quotas", "m=1&k=1&settime%2F%2F%2Fl%3E=01.01.2020+10%3A00");
        waitFor(() -> {
            try {
                return player.get(null) != null && ((Player) player.get(null)).getState() == Player.STARTED;
            } catch (IllegalAccessException e) {
                return false;
            }
        });
        assertEquals(Player.STARTED, ((Player) player.get(null)).getState());
        open("set:quotas", "");
    }

    private static void call(String name) throws Exception {
        Method m = Settings.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    // Each record through its writer, its fields cleared, and its reader.
    @Test
    public void recordsComeBackAsWritten() throws Exception {
        // "s"
        Settings.hostList = new String[]{"socket://a.example:1080", "http://b.example:80/"};
        Settings.serverIndex = 1;
        Settings.allowCookies = true;
        Settings.pollSeconds = 77;
        Settings.appName = "app";
        Settings.keySeed = 123456789L;
        Settings.fontData = new byte[]{1, 2, 3};
        AppCanvas.lastText = "text";
        AppCanvas.lastMode = 5;
        Settings.deviceId = "dev";
        Settings.authToken = "tok";
        Settings.bannerText = "10.0.0.172:80";
        Settings.hostSuffix = "";
        Settings.email = "e@x";
        Settings.saveMainState(true);

        Settings.serverIndex = 0;
        Settings.allowCookies = false;
        Settings.pollSeconds = 0;
        Settings.appName = "";
        Settings.keySeed = 0L;
        Settings.fontData = null;
        AppCanvas.lastText = "";
        AppCanvas.lastMode = 0;
        Settings.email = "";
        Settings.loadSettingsRecord();

        assertEquals(1, Settings.serverIndex);
        assertTrue(Settings.allowCookies);
        assertEquals(77, Settings.pollSeconds);
        assertEquals("app", Settings.appName);
        assertEquals(123456789L, Settings.keySeed);
        assertArrayEquals(new byte[]{1, 2, 3}, Settings.fontData);
        assertEquals("text", AppCanvas.lastText);
        assertEquals(5, AppCanvas.lastMode);
        assertEquals("e@x", Settings.email);
    

        // "d"
        Settings.flagBg = true;
        AppCanvas.savedOption = true;
        Settings.headerHeight = 9;
        Settings.flagEb = true;
        Settings.codeAh = 42;
        Settings.cloudUrl = "http://c.example/";
        Settings.flagBe = true;
        Settings.writeDataRecord();

        Settings.flagBg = AppCanvas.savedOption = Settings.flagEb = Settings.flagBe = false;
        Settings.headerHeight = Settings.codeAh = 0;
        Settings.cloudUrl = "";
        assertTrue(Settings.loadMainState());

        assertTrue(Settings.flagBg && AppCanvas.savedOption && Settings.flagEb && Settings.flagBe);
        assertEquals(9, Settings.headerHeight);
        assertEquals(42, Settings.codeAh);
        assertEquals("http://c.example/", Settings.cloudUrl);
    

        // "m"
        Settings.flagAF = true;
        Settings.keys[0] = "k0";
        JobQueue.pendingIndex = 3;
        JobQueue.rangeDefault = "1,2";
        Settings.homeUrl = "http://h.example/";
        JobQueue.flags2 = 2;
        Settings.menuEntries = new Vector();
        Settings.menuEntries.addElement(new String[]{"a", "b"});
        Settings.compressed = true;
        Settings.saveConfig();

        Settings.flagAF = Settings.compressed = false;
        Settings.keys[0] = "";
        JobQueue.pendingIndex = JobQueue.flags2 = 0;
        JobQueue.rangeDefault = Settings.homeUrl = "";
        Settings.menuEntries = null;
        assertTrue(Settings.readMetaRecord());

        assertTrue(Settings.flagAF && Settings.compressed);
        assertEquals("k0", Settings.keys[0]);
        assertEquals(3, JobQueue.pendingIndex);
        assertEquals("1,2", JobQueue.rangeDefault);
        assertEquals("http://h.example/", Settings.homeUrl);
        assertEquals(2, JobQueue.flags2);
        assertArrayEquals(new String[]{"a", "b"}, (String[]) Settings.menuEntries.elementAt(0));
    

        // "n"
        Settings.dialogOpen = true;
        Settings.fontSize3 = 7;
        Settings.currentTitle2 = "title";
        ViewState.mode = 4;
        DisplayConfig.currentValue = "cfg";
        Settings.cookieList = new String[]{"x", "y"};
        Settings.maxTimeout = 99;
        Settings.saveGeneralState();

        Settings.dialogOpen = false;
        Settings.fontSize3 = ViewState.mode = Settings.maxTimeout = 0;
        Settings.currentTitle2 = DisplayConfig.currentValue = null;
        Settings.cookieList = null;
        assertTrue(Settings.loadGeneralState());

        assertTrue(Settings.dialogOpen);
        assertEquals(7, Settings.fontSize3);
        assertEquals("title", Settings.currentTitle2);
        assertEquals(4, ViewState.mode);
        assertEquals("cfg", DisplayConfig.currentValue);
        assertArrayEquals(new String[]{"x", "y"}, Settings.cookieList);
        assertEquals(99, Settings.maxTimeout);
    

        // "t"
        Settings.flagAs = true;
        Settings.maxWidth = 321;
        Settings.skinNames = new String[]{"s1", "s2"};
        TextEditor.keyRepeatDelay = 700L;
        VirtualKeyboard.holdDelay = 600L;
        Settings.flagEc = true;
        Settings.writeStateRecord();

        Settings.flagAs = Settings.flagEc = false;
        Settings.maxWidth = 0;
        Settings.skinNames = null;
        TextEditor.keyRepeatDelay = VirtualKeyboard.holdDelay = 1L;
        assertTrue(Settings.readStateRecord());

        assertTrue(Settings.flagAs && Settings.flagEc);
        assertEquals(321, Settings.maxWidth);
        assertArrayEquals(new String[]{"s1", "s2"}, Settings.skinNames);
        assertEquals(700L, TextEditor.keyRepeatDelay);
        assertEquals(600L, VirtualKeyboard.holdDelay);
    

        // "l"
        Settings.isAudioOn = true;
        Settings.sentByteLimit = 5000L;
        Settings.currentLocale = "ru-RU";
        Settings.playCount = 12;
        call("saveState");

        Settings.isAudioOn = false;
        Settings.sentByteLimit = 0L;
        Settings.currentLocale = null;
        Settings.playCount = 0;
        assertTrue(Settings.loadState());

        assertTrue(Settings.isAudioOn);
        assertEquals(5000L, Settings.sentByteLimit);
        assertEquals("ru-RU", Settings.currentLocale);
        assertEquals(12, Settings.playCount);
    

        // "c42": the palette
        for (int i = 0; i < UiPainter.palette.length; i++) {
            UiPainter.palette[i] = 0x10000 + i;
        }
        call("saveTable");
        UiPainter.palette[0] = UiPainter.palette[112] = 0;
        Settings.loadPrivateState();
        assertEquals(0x10000, UiPainter.palette[0]);
        assertEquals(0x10000 + 112, UiPainter.palette[112]);
    

        // "dtasks": the pending list of the download queue
        JobQueue.activeTasks = new Vector();
        JobQueue.pendingTasks = new Vector();
        String[] entry = JobQueue.buildParams("http://d.example/f.zip", "f.zip", "c/dl/", "", "x", true, "0", 2);
        JobQueue.pendingTasks.addElement(entry);
        Settings.saveTasks();

        JobQueue.pendingTasks = null;
        assertTrue(Settings.loadTasks());
        assertEquals(0, JobQueue.activeTasks.size());
        assertArrayEquals(entry, (String[]) JobQueue.pendingTasks.elementAt(0));
    

        // a row list ("sp4") through saveTypedVector and loadRecordVector
        Object[] row = Settings.createEntry(true);
        row[0] = "http://r.example/";
        row[1] = "R";
        Vector rows = new Vector();
        rows.addElement(row);
        assertTrue(Settings.saveTypedVector("sp4", rows));

        Object[] back = (Object[]) Settings.loadRecordVector(true, "sp4", 0).elementAt(0);
        assertEquals("http://r.example/", back[0]);
        assertEquals("R", back[1]);
        assertEquals(97, Settings.getIntAt(back, 5));
        assertArrayEquals((byte[]) row[7], (byte[]) back[7]);
        assertEquals("/", back[9]);
    
    }

    // "hk1": the key map as the list loader reads it (length, keyword count, the map)
    @Test
    public void recordHk1() throws Exception {
        Settings.flagCount = 2;
        Settings.colorIndices = new int[]{35, 42, 7, 9};
        Settings.applyKeyMap();

        Method load = Settings.class.getDeclaredMethod("loadVectorData", new Class[]{boolean.class, String.class, int.class});
        load.setAccessible(true);
        Vector stored = (Vector) load.invoke(null, new Object[]{Boolean.TRUE, "hk1", new Integer(0)});
        assertEquals(4, ((Integer) stored.elementAt(0)).intValue());
        assertArrayEquals(new int[]{35, 42, 7, 9}, (int[]) stored.elementAt(2));
    }

    // "eu", "ss", "dpath" and "pg" as saved by their writers and loaded by loadBookmarks
    @Test
    public void stringLists() {
        Settings.bookmarks2 = new Vector();
        Settings.bookmarks2.addElement("http://u.example/");
        Settings.saveJobList();
        Settings.sessionEntries = new Vector();
        Settings.sessionEntries.addElement("query");
        Settings.saveSessionList();
        Settings.historyItems = new Vector();
        Settings.historyItems.addElement("c/dl/");
        Settings.saveDataPath();
        Settings.pagesHeader = "hdr";
        Settings.mainList = new Vector();
        Settings.mainList.addElement(new Object[]{"p", "q", new byte[]{5}});
        Settings.savePageList();

        Settings.bookmarks2 = Settings.sessionEntries = Settings.historyItems = Settings.mainList = null;
        Settings.loadBookmarks();

        assertEquals("http://u.example/", Settings.bookmarks2.elementAt(0));
        assertEquals("query", Settings.sessionEntries.elementAt(0));
        assertEquals("c/dl/", Settings.historyItems.elementAt(0));
        Object[] page = (Object[]) Settings.mainList.elementAt(0);
        assertEquals("q", page[1]);
        assertArrayEquals(new byte[]{5}, (byte[]) page[2]);
        assertEquals("hdr", Settings.pagesHeader);
    }

    // "srv": addServer adds and selects a proxy, and the list is stored
    @Test
    public void recordSrv() {
        Settings.hostList = new String[]{"socket://a.example:1080"};
        Settings.serverIndex = 0;
        Settings.addServer("proxy.example.org:80");
        assertEquals(2, Settings.hostList.length);
        assertEquals("http://proxy.example.org:80/", Settings.hostList[1]);
        assertEquals(1, Settings.serverIndex);
        assertArrayEquals(Settings.hostList, Settings.getServerNames());
    }
}
