import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tabs and pages: the MIDlet in MicroEmulator's headless host, pointed (Settings.addServer) at the
 * page server stand-in stubs/server/page_server.py, which the test starts on this machine.
 */
public class PagesTest {
    private static final int PORT = 8652;
    private static final String SERVER = "http://127.0.0.1:" + PORT + "/";
    private static Process server;

    @BeforeClass
    public static void start() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server/page_server.py", String.valueOf(PORT)).start();
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("127.0.0.1", PORT).close();
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        if (AppCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Browser"});
            for (int i = 0; i < 100 && (AppCanvas.instance == null || ViewStack.stacks == null); i++) {
                Thread.sleep(100);
            }
        }
        // the server list holds the stand-in alone, so no request goes to a fixed address
        Settings.hostList = new String[0];
        Settings.addServer(SERVER);
    }

    @AfterClass
    public static void stop() {
        server.destroy();
    }

    private static Session open(String url, String post) throws InterruptedException {
        Session tab = ViewStack.getActiveItem();
        tab.openWithArgs(url, null, post);
        waitLoaded(tab);
        return tab;
    }

    private static void waitLoaded(Session tab) throws InterruptedException {
        for (int i = 0; i < 100 && tab.getPage() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(tab.getPage());
    }

    @Test
    public void openAddressShowsTheServersAnswerAndJoinsHistory() throws Exception {
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.submit(tab, "http://example.test/news?id=7");
        waitLoaded(tab);
        assertEquals("http://example.test/news?id=7", tab.page.name);
        assertTrue(tab.page.items.contains("Query id = 7"));
        assertEquals(tab.page.name, ((Object[]) tab.historyStack.elementAt(tab.historyIndex))[0]);
        assertEquals(tab.page.name, ((Object[]) Settings.historyList.firstElement())[0]);
        AppCanvas.instance.runCommand(AppCanvas.CMD_HISTORY); // the history page lists the visited address
        assertEquals("http://example.test/news?id=7", ((String[]) tab.page.items.firstElement())[1]);
    }

    @Test
    public void backForwardAndReload() throws Exception {
        open("http://example.test/one", null);
        Session tab = open("http://example.test/two", null);
        AppCanvas.instance.runCommand(AppCanvas.CMD_BACK);
        waitLoaded(tab);
        assertEquals("http://example.test/one", tab.page.name);
        AppCanvas.instance.runCommand(AppCanvas.CMD_FORWARD);
        waitLoaded(tab);
        assertEquals("http://example.test/two", tab.page.name);
        int pages = tab.historyStack.size();
        AppCanvas.instance.runCommand(AppCanvas.CMD_RELOAD);
        waitLoaded(tab);
        assertTrue(tab.page.items.contains("Reloaded"));
        assertEquals(pages, tab.historyStack.size());
    }

    @Test
    public void settingsPageAppliesAndSurvivesRestart() throws Exception {
        open("set:quotas", "l=1&i=50");
        assertTrue(Settings.isVibrateOn);
        assertEquals(50L << 10, Settings.sentByteLimit);
        Settings.isVibrateOn = false;
        Settings.sentByteLimit = 0;
        assertTrue(Settings.loadState());
        assertTrue(Settings.isVibrateOn);
        assertEquals(50L << 10, Settings.sentByteLimit);
    }

    private static int bookmarkRow(String url) {
        Settings.bookmarkPage.entries = null;
        Vector reloaded = Settings.findOrCreatePage(45073).entries;
        for (int i = 0; i < reloaded.size(); i++) {
            if (url.equals(((Object[]) reloaded.elementAt(i))[0])) {
                return i;
            }
        }
        return -1;
    }

    private static void selectLink(Session tab, String url) {
        for (int i = 0, link = 0; i < tab.page.items.size(); i++) {
            Object item = tab.page.items.elementAt(i);
            if (item instanceof String[] && url.equals(((String[]) item)[1])) {
                tab.page.targetIndex = link;
            }
            link += item instanceof String[] ? 1 : 0;
        }
    }

    @Test
    public void bookmarkAddedEditedOpenedAndDeletedAcrossRestarts() throws Exception {
        open("bookmark:", "a=Kept&b=http://example.test/kept");
        int row = bookmarkRow("http://example.test/kept");
        assertTrue(row >= 0);
        open("bookmark:" + row, "a=Renamed");
        row = bookmarkRow("http://example.test/kept");
        assertEquals("Renamed", ((Object[]) Settings.bookmarkPage.entries.elementAt(row))[1]);
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.runCommand(AppCanvas.CMD_BOOKMARKS);
        selectLink(tab, "http://example.test/kept");
        assertTrue(AppCanvas.instance.openSession(tab, false, false, false));
        AppCanvas.instance.confirm();
        waitLoaded(tab);
        assertEquals("http://example.test/kept", tab.page.name);
        AppCanvas.instance.runCommand(AppCanvas.CMD_BOOKMARKS);
        selectLink(tab, "http://example.test/kept");
        AppCanvas.instance.keyPressed(-8);
        assertEquals(-1, bookmarkRow("http://example.test/kept"));
    }

    private static boolean shows(Session tab, String text) {
        for (int i = 0; i < tab.page.items.size(); i++) {
            Object item = tab.page.items.elementAt(i);
            if (item instanceof String[] && text.equals(((String[]) item)[0])) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bookmarkTreeFoldersOpenAndGoUp() throws Exception {
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.runCommand(AppCanvas.CMD_BOOKMARKS);
        open("bookmark:", "a=Inside&b=http://example.test/in&$a=/Work/");
        assertTrue(shows(tab, "Inside"));
        AppCanvas.instance.runCommand(AppCanvas.CMD_BACK);
        assertTrue(shows(tab, "Work/"));
        assertTrue(!shows(tab, "Inside"));
        for (int i = 0, link = 0; i < tab.page.items.size(); i++) {
            Object item = tab.page.items.elementAt(i);
            if (item instanceof String[] && "Work/".equals(((String[]) item)[0])) {
                tab.page.targetIndex = link;
            }
            link += item instanceof String[] ? 1 : 0;
        }
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        assertTrue(shows(tab, "Inside"));
        AppCanvas.instance.runCommand(AppCanvas.CMD_BACK);
    }

    @Test
    public void speedDialSlotEditedInPlaceAndKept() throws Exception {
        int slots = Settings.bookmarks.size();
        open("speeddial:3", "a=Dial&b=http://example.test/dial");
        open("speeddial:3", "b=http://example.test/moved");
        Settings.loadStorage(false);
        Object[] row = (Object[]) Settings.bookmarks.elementAt(3);
        assertEquals("http://example.test/moved", row[0]);
        assertEquals("Dial", row[1]);
        assertEquals(slots, Settings.bookmarks.size());
    }

    @Test
    public void pageCacheSavesReopensAndDeletes() throws Exception {
        File root = Files.createTempDirectory("cache").toFile();
        new File(root, "c").mkdirs();
        Map params = new HashMap();
        params.put("fsRoot", root.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(params);
        Settings.initFileSystem();
        Settings.currentProxyHost = "c/pages/";
        Settings.resetCacheIndex(0);
        for (int i = 0; i < 100 && !CacheIndex.isIdle(); i++) {
            Thread.sleep(50);
        }
        Session tab = open("http://example.test/saved/page", null);
        for (int i = 0; i < 100 && !CacheIndex.isIdle(); i++) {
            Thread.sleep(50);
        }
        byte[] saved = tab.page.payload;
        long traffic = Settings.receivedByteCount;
        tab.openResource(12358);
        tab.page.targetIndex = 0;
        assertTrue(AppCanvas.instance.openSession(tab, false, false, false));
        AppCanvas.instance.confirm();
        waitLoaded(tab);
        assertEquals("http://example.test/saved/page", tab.page.name);
        assertArrayEquals(saved, tab.page.payload);
        assertEquals(traffic, Settings.receivedByteCount);
        tab.openResource(12358);
        tab.page.targetIndex = 0;
        AppCanvas.instance.keyPressed(-8);
        assertNull(PageLoader.fromCache("http://example.test/saved/page"));
    }

    @Test
    public void digitKeyJumpsToTheNumberedLink() throws Exception {
        Session tab = open("http://example.test/jump", null);
        Settings.jumpMode = 2;
        NumericJumpPanel panel = new NumericJumpPanel(tab);
        panel.start();
        assertTrue(panel.hasEntries());
        // 1 is the parent link, 2..4 the page's "Link 1".."Link 3"
        panel.onDigitKey('3');
        waitLoaded(tab);
        assertEquals("http://example.test/jump/2", tab.page.name);
    }

    @Test
    public void serverPushedDataIsApplied() throws Exception {
        open("server:settings?w=Pushed+title", null);
        assertEquals("Pushed title", Settings.titleText);
        open("server:quota?i=7", null);
        assertEquals(7L << 10, Settings.sentByteLimit);
        long received = Settings.receivedByteCount;
        open("http://example.test/counted", null);
        assertTrue(Settings.receivedByteCount > received);
        open("server:gettitle?u=http://example.test/deep/name", null);
        assertEquals("name - example.test", Flags.lastResult[1]);
        open("server:pack?lang=x", null);
        assertEquals(1, Settings.languageState);
        open("server:server?u=http://127.0.0.1:8699/", null);
        assertEquals("http://127.0.0.1:8699/", Settings.hostList[Settings.serverIndex]);
        Settings.addServer(SERVER);
        assertNotNull(open("http://example.test/after", null).page);
    }
}
