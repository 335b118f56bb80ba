import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings records written by Settings' own writers and read back by its own readers: the
 * first, the renamed and the last slots of each layout come back with the values written
 * (a slot read out of step moves every later one).
 */
public class SettingsTest {

    @BeforeClass
    public static void host() throws Exception {
        MidpHost.start();
    }

    private static void call(String name) throws Exception {
        Method m = Settings.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    @Test
    public void recordS() {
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
    }

    @Test
    public void recordD() {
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
    }

    @Test
    public void recordM() {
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
    }

    @Test
    public void recordN() {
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
    }

    @Test
    public void recordT() {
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
    }

    @Test
    public void recordL() throws Exception {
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
    }

    // "hs": the flag states and the traffic counters (storeTraffic, read back at start)
    @Test
    public void recordHsTraffic() {
        Settings.flagCount = 3;
        Settings.flagStates = new boolean[]{false, true, false};
        Settings.sentBytes = 1000L;
        Settings.receivedByteCount = 2000L;
        Settings.lastTickTime = 3000L;
        Settings.lastPlayTime2 = 4000L;
        Settings.storeTraffic(false);

        Settings.flagStates[1] = false;
        Settings.sentBytes = Settings.receivedByteCount = Settings.lastTickTime = Settings.lastPlayTime2 = 0L;
        Settings.loadPrivateState();

        assertTrue(Settings.flagStates[1]);
        assertEquals(1000L, Settings.sentBytes);
        assertEquals(2000L, Settings.receivedByteCount);
        assertEquals(3000L, Settings.lastTickTime);
        assertEquals(4000L, Settings.lastPlayTime2);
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

    @Test
    public void recordC42() throws Exception {
        for (int i = 0; i < UiPainter.palette.length; i++) {
            UiPainter.palette[i] = 0x10000 + i;
        }
        call("saveTable");
        UiPainter.palette[0] = UiPainter.palette[112] = 0;
        Settings.loadPrivateState();
        assertEquals(0x10000, UiPainter.palette[0]);
        assertEquals(0x10000 + 112, UiPainter.palette[112]);
    }

    // "dtasks": the pending list of the download queue
    @Test
    public void recordDtasks() {
        JobQueue.activeTasks = new Vector();
        JobQueue.pendingTasks = new Vector();
        String[] entry = JobQueue.buildParams("http://d.example/f.zip", "f.zip", "c/dl/", "", "x", true, "0", 2);
        JobQueue.pendingTasks.addElement(entry);
        Settings.saveTasks();

        JobQueue.pendingTasks = null;
        assertTrue(Settings.loadTasks());
        assertEquals(0, JobQueue.activeTasks.size());
        assertArrayEquals(entry, (String[]) JobQueue.pendingTasks.elementAt(0));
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

    // a row list ("sp4") through saveTypedVector and loadRecordVector
    @Test
    public void rowList() {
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
