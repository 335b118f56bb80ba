import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one started midlet and static tab state, and their order is not fixed, so each
 * test first closes the extra tabs.
 */
public class CoreTest {
    private static int tabsAtStart;
    private static Session firstTab;
    private static String server;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MidpHost.startBrowser();
        assertNotNull(AppCanvas.instance);
        // These are recorded in @BeforeClass because later tests change the tab count; the first
        // test checks them.
        tabsAtStart = ViewStack.stacks.length;
        firstTab = ViewStack.getHeadAt(0);
    }

    private static Session withServer() throws Exception {
        // The page server is started and set only once per class; later calls just return the
        // active tab.
        if (server == null) {
            server = MidpHost.pageServer();
            MidpHost.open("setsrv:///?u=" + server, null);
        }
        return ViewStack.getActiveItem();
    }

    private static void closeExtraTabs() {
        while (ViewStack.stacks.length > 1) {
            ViewStack.removeCurrentStack(true);
        }
        // Removing tabs can leave currentIndex anywhere, so it is reset to the first tab.
        ViewStack.currentIndex = 0;
    }

    @Test
    public void startShowsTheCanvasWithOneTab() {
        assertSame(AppCanvas.instance, AppCanvas.display.getCurrent());
        assertEquals(1, tabsAtStart);
        assertNotNull(firstTab);
    }

    @Test
    public void tabsNewSwitchMoveCloseSurvivePauseAndRestore() throws Exception {
        closeExtraTabs();
        Session first = ViewStack.getHeadAt(0);
        AppCanvas.instance.runCommand(12); // new tab
        AppCanvas.instance.runCommand(12); // new tab
        assertEquals(3, ViewStack.stacks.length);
        AppCanvas.instance.runCommand(16); // next tab
        // With three tabs, "next tab" is expected to wrap from the newest tab at index 2 to index
        // 0.
        assertEquals(0, ViewStack.currentIndex);
        AppCanvas.instance.runCommand(21); // tab right
        assertSame(first, ViewStack.getHeadAt(1));
        AppCanvas.instance.runCommand(13); // close tab
        assertEquals(2, ViewStack.stacks.length);
        int current = ViewStack.currentIndex;

        // X=1 (Settings.lastAction): the page server turns saving the tabs on
        withServer();
        MidpHost.open("server:settings?X=1", null);
        AppCanvas canvas = AppCanvas.instance;
        Browser midlet = (Browser) CryptoContext.midlet;
        midlet.pauseApp();
        midlet.startApp();
        assertSame(canvas, AppCanvas.instance);
        assertSame(canvas, AppCanvas.display.getCurrent());
        // After pause and start the saved tabs and the current index must still be there.
        assertEquals(2, ViewStack.stacks.length);
        assertEquals(current, ViewStack.currentIndex);
        closeExtraTabs();
        // The extra tabs are closed first, so the two tabs seen after loadLogs come from storage,
        // not from memory.
        Settings.loadLogs();
        assertEquals(2, ViewStack.stacks.length);
        assertEquals(current, ViewStack.currentIndex);
    }

    @Test
    public void starAndDigitOpenTheSpeedDialSlot() throws Exception {
        closeExtraTabs();
        Session tab = withServer();
        MidpHost.open("speeddial:1", "a=Two&b=http://example.test/slot2");
        AppCanvas c = AppCanvas.instance;
        c.keyPressed('*');
        c.keyPressed('2');
        c.keyReleased('2');
        c.keyReleased('*');
        MidpHost.waitLoaded(tab);
        assertEquals(1, ViewStack.stacks.length);
        assertEquals("http://example.test/slot2", tab.page.name);
        // slot 9 is empty
        c.keyPressed('*');
        c.keyPressed('9');
        // While the star and the empty slot's digit are held, nothing is loading; on release the
        // page stays as it was.
        assertNull(tab.getPage());
        c.keyReleased('9');
        c.keyReleased('*');
        assertEquals("http://example.test/slot2", tab.page.name);
        ViewStack.addStack(true, false, false);
        int current = ViewStack.currentIndex;
        c.keyPressed('*');
        c.keyReleased('*');
        // Star pressed and released alone moves to the other tab; with two tabs, index 1 becomes 0
        // and 0 becomes 1.
        assertEquals((current + 1) % 2, ViewStack.currentIndex);
    }

    /** page:45056 is the start page; the titles come from the page server (code 10). */
    @Test
    public void reloadOnTheStartPageLooksUpTheSlotTitles() throws Exception {
        closeExtraTabs();
        withServer();
        MidpHost.open("speeddial:4", "b=http://example.test/titled");
        Session tab = MidpHost.open("page:45056", null);
        AppCanvas.instance.runCommand(29); // reload
        Object[] saved = null;
        // This polls up to 100 times at 50 ms, about 5 s, for the looked-up title to be stored in
        // record "sp4".
        for (int i = 0; i < 100 && (saved == null || !"titled - example.test".equals(saved[1])); i++) {
            Thread.sleep(50);
            saved = (Object[]) Settings.loadRecordVector(true, "sp4", 0).elementAt(4);
        }
        assertEquals("titled - example.test", saved[1]);
        assertEquals(45056, tab.page.kind);
    }

    /** openSearch, not the editor: it takes no keys while its key maps (hidden strings) are blank. */
    @Test
    public void searchIsKeptInTheSearchList() throws Exception {
        closeExtraTabs();
        Session tab = withServer();
        // the bundled default search list is blank here
        MidpHost.open("search:", "a=Find&b=http://example.test/find?q=%s");
        AppCanvas.openSearch((String) ((Object[]) Settings.searchList.elementAt(0))[0], "two words", tab);
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/find?q=two+words", tab.page.name);
        assertEquals("two words", Settings.sessionEntries.lastElement());
        Settings.loadBookmarks();
        assertTrue(Settings.sessionEntries.contains("two words"));
    }

    @Test
    public void tabSlotDraggedAlongTheStrip() {
        closeExtraTabs();
        ViewStack.addStack(true, false, false);
        AppCanvas c = AppCanvas.instance;
        int[] slot = (int[]) ViewStack.ranges[0];
        int top = slot[0];
        // The press lands mid-slot. A 3-pixel drag must move the slot's top by 3, and the release
        // leaves tab 0 current.
        int y = (slot[0] + slot[1]) / 2;
        c.pointerPressed(1, y);
        c.pointerDragged(1, y + 3);
        assertEquals(top + 3, ((int[]) ViewStack.ranges[0])[0]);
        c.pointerReleased(1, y + 3);
        assertEquals(0, ViewStack.currentIndex);
    }
}
