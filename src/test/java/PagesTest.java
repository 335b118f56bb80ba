import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PagesTest {
    private static String server;

    @BeforeClass
    public static void start() throws Exception {
        server = MidpHost.pageServer();
        MidpHost.startBrowser();
        // Every page the tests open is answered by this server, so the program is pointed at it
        // once, before any test runs.
        MidpHost.open("setsrv:///?u=" + server, null);
    }

    @Test
    public void openAddressShowsTheServersAnswerAndJoinsHistory() throws Exception {
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.submit(tab, "http://example.test/news?id=7");
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/news?id=7", tab.page.name);
        assertTrue(tab.page.items.contains("Query id = 7"));
        // The tab's own history slot at its current index holds the address just shown.
        assertEquals(tab.page.name, ((Object[]) tab.historyStack.elementAt(tab.historyIndex))[0]);
        // The shared visited list puts the newest page first.
        assertEquals(tab.page.name, ((Object[]) Settings.historyList.firstElement())[0]);
        AppCanvas.instance.runCommand(3); // history
        // On the history page each row is a string array whose second entry is the address.
        assertEquals("http://example.test/news?id=7", ((String[]) tab.page.items.firstElement())[1]);
    }

    @Test
    public void visitedPagesRecordTakesPagesAfterAPostAndOneRowForAPageVisitedAgainAfterARestart() throws Exception {
        MidpHost.open("http://example.test/form/sent", "x=1");
        MidpHost.open("http://example.test/after", null);
        // Read straight from storage: the page opened after the POST must already be in the "h42"
        // record.
        assertEquals("http://example.test/after", ((Object[]) Settings.loadRecordVector(true, "h42", 0).firstElement())[0]);
        Settings.historyList = Settings.loadRecordVector(true, "h42", 0); // as the start reads it
        // Opening the page again must update its stored row, not add a second one.
        MidpHost.open("http://example.test/after", null);
        int rows = 0;
        for (int i = 0; i < Settings.historyList.size(); i++) {
            rows += "http://example.test/after".equals(((Object[]) Settings.historyList.elementAt(i))[0]) ? 1 : 0;
        }
        assertEquals(1, rows);
    }

    @Test
    public void backForwardAndReload() throws Exception {
        MidpHost.open("http://example.test/one", null);
        Session tab = MidpHost.open("http://example.test/two", null);
        AppCanvas.instance.runCommand(4); // back
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/one", tab.page.name);
        AppCanvas.instance.runCommand(8); // forward
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/two", tab.page.name);
        // The depth is taken before the reload so the check can show that reload adds no history
        // entry.
        int pages = tab.historyStack.size();
        AppCanvas.instance.runCommand(29); // reload
        MidpHost.waitLoaded(tab);
        assertTrue(tab.page.items.contains("Reloaded"));
        assertEquals(pages, tab.historyStack.size());
    }

    private static void waitForLine(Session tab, String line) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about 5 s; the tab may have no page yet.
        for (int i = 0; i < 100 && (tab.page == null || !tab.page.items.contains(line)); i++) {
            Thread.sleep(50);
        }
        assertTrue(line, tab.page.items.contains(line));
    }

    /** Dialogue 3 (retarget) posts the form again, "a" rewritten, to the server's form page (code 3). */
    @Test
    public void retargetedFormIsPostedToTheServersFormPage() throws Exception {
        Session tab = MidpHost.open("setdti:///3?a=example.test/old.zip&e=&f=http://example.test/new.zip", null);
        waitForLine(tab, "Posted a = http://example.test/new.zip");
        // The post loads a page too; waiting lets it finish before the next test opens one.
        MidpHost.waitLoaded(tab);
    }

    /**
     * A page's "report" message is answered on the server's form page once the page shows: s=1 and
     * the name of the address it names (code -1), s=0 when it names none (code 1).
     */
    @Test
    public void serverQuestionIsAnsweredOnTheFormPage() throws Exception {
        Session tab = MidpHost.open("http://example.test/ask?report=http://example.test/files/doc.pdf", null);
        waitForLine(tab, "Posted u = doc.pdf");
        MidpHost.waitLoaded(tab);
        MidpHost.open("http://example.test/ask?report=", null);
        waitForLine(tab, "Posted s = 0");
        MidpHost.waitLoaded(tab);
    }

    @Test
    public void settingsPageAppliesAndSurvivesRestart() throws Exception {
        MidpHost.open("set:quotas", "l=1&i=50");
        assertTrue(Settings.isVibrateOn);
        // i is in KiB: 50 << 10 = 51200 bytes.
        assertEquals(50L << 10, Settings.sentByteLimit);
        // Cleared so the checks below can only pass if loadState brought the values back from
        // storage.
        Settings.isVibrateOn = false;
        Settings.sentByteLimit = 0;
        assertTrue(Settings.loadState());
        assertTrue(Settings.isVibrateOn);
        assertEquals(50L << 10, Settings.sentByteLimit);
    }

    @Test
    public void speedDialSlotEditedInPlaceAndKept() throws Exception {
        // as after a start that has not shown the bookmark tree yet
        Settings.bookmarkPage = null;
        // Editing an existing slot must not change the number of slots.
        int slots = Settings.bookmarks.size();
        MidpHost.open("speeddial:3", "a=Dial&b=http://example.test/dial");
        // The second post sends only b, so the name from the first post must remain.
        MidpHost.open("speeddial:3", "b=http://example.test/moved");
        // Reloaded so the checks see what was stored, not the fields in memory.
        Settings.loadStorage(false);
        Object[] row = (Object[]) Settings.bookmarks.elementAt(3);
        assertEquals("http://example.test/moved", row[0]);
        assertEquals("Dial", row[1]);
        assertEquals(slots, Settings.bookmarks.size());
    }

    @Test
    public void digitKeysPickTheNumberedLinkAndSelectOpensIt() throws Exception {
        Session tab = MidpHost.open("http://example.test/jump", null);
        // the first digit numbers the links (1 the parent link, 2..4 the page's "Link 1".."Link 3"), the next picks one
        AppCanvas.instance.keyPressed('1');
        // The third number is the page's "Link 2", hence the /jump/2 below.
        AppCanvas.instance.keyPressed('3');
        // FIRE goes through getKeyCode because its code depends on the device.
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/jump/2", tab.page.name);
    }

    @Test
    public void serverPushedDataIsApplied() throws Exception {
        MidpHost.open("server:settings?w=Pushed+title", null);
        assertEquals("Pushed title", Settings.titleText);
        MidpHost.open("server:quota?i=7", null);
        // Again in KiB: 7 << 10 = 7168 bytes.
        assertEquals(7L << 10, Settings.sentByteLimit);
        long received = Settings.receivedByteCount;
        MidpHost.open("http://example.test/counted", null);
        assertTrue(Settings.receivedByteCount > received);
        MidpHost.open("server:gettitle?u=http://example.test/deep/name", null);
        // The title is the address's last path part, then its host.
        assertEquals("name - example.test", Flags.lastResult[1]);
        MidpHost.open("server:pack?lang=x", null);
        assertEquals(1, Settings.languageState);
        MidpHost.open("server:server?u=http://127.0.0.1:8699/", null);
        assertEquals("http://127.0.0.1:8699/", Settings.hostList[Settings.serverIndex]);
        // Points the program back at the page server, or the next open would go to the address set
        // just above.
        MidpHost.open("setsrv:///?u=" + server, null);
        assertNotNull(MidpHost.open("http://example.test/after", null).page);
    }
}
