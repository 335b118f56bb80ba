import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The page server is set once for the whole class, and every test shares the running program.
 */
public class ListsTest {
    @BeforeClass
    public static void start() throws Exception {
        MidpHost.startProgram();
        MidpHost.open("setsrv:///?u=" + MidpHost.pageServer(), null);
    }

    /**
     * Dropping the cached entries makes findOrCreatePage reload them from storage, which is how a
     * restart is stood in for. Column 0 of a row is its URL and column 1 its name. Returns -1 when
     * no row has the URL.
     */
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

    private static void selectLink(Session tab, String link) {
        int target = -1;
        // n counts only String[] items, because targetIndex numbers links only. When several items
        // match, the last one wins.
        for (int i = 0, n = 0; i < tab.page.items.size(); i++) {
            Object item = tab.page.items.elementAt(i);
            // A link matches on its URL (element 1) or its label (element 0).
            if (item instanceof String[] && (link.equals(((String[]) item)[1]) || link.equals(((String[]) item)[0]))) {
                target = n;
            }
            n += item instanceof String[] ? 1 : 0;
        }
        AppCanvas c = AppCanvas.instance;
        // At most 100 key presses. When nothing matched, target stays -1 and the assert shows it.
        for (int i = 0; i < 100 && tab.page.targetIndex != target; i++) {
            c.keyPressed(c.getKeyCode(tab.page.targetIndex < target ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(target, tab.page.targetIndex);
    }

    @Test
    public void bookmarkAddedEditedOpenedAndDeletedAcrossRestarts() throws Exception {
        // On "bookmark:", a is the name and b the URL; "bookmark:" followed by a row number edits
        // that row.
        MidpHost.open("bookmark:", "a=Kept&b=http://example.test/kept");
        int row = bookmarkRow("http://example.test/kept");
        assertTrue(row >= 0);
        MidpHost.open("bookmark:" + row, "a=Renamed");
        row = bookmarkRow("http://example.test/kept");
        assertEquals("Renamed", ((Object[]) Settings.bookmarkPage.entries.elementAt(row))[1]);
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.runCommand(2); // bookmarks
        selectLink(tab, "http://example.test/kept");
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/kept", tab.page.name);
        AppCanvas.instance.runCommand(2); // bookmarks
        selectLink(tab, "http://example.test/kept");
        // -8 is the clear key; it deletes the selected bookmark.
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
        AppCanvas.instance.runCommand(2); // bookmarks
        // $a puts the new row in folder /Work/, and the tree stays inside that folder until back.
        MidpHost.open("bookmark:", "a=Inside&b=http://example.test/in&$a=/Work/");
        assertTrue(shows(tab, "Inside"));
        AppCanvas.instance.runCommand(4); // back
        assertTrue(shows(tab, "Work/"));
        assertTrue(!shows(tab, "Inside"));
        selectLink(tab, "Work/");
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        assertTrue(shows(tab, "Inside"));
        AppCanvas.instance.runCommand(4); // back
    }

    /**
     * Waits for the cache writer to go idle so the page is on the card before the next step.
     */
    private static Session cached(String url) throws InterruptedException {
        Session tab = MidpHost.open(url, null);
        assertTrue(CacheIndex.waitIdle(tab));
        return tab;
    }

    @Test
    public void pageCacheSavesAndReopensWithoutTraffic() throws Exception {
        Session tab = cached("http://example.test/saved/page");
        byte[] saved = tab.page.payload;
        // Taken after the page is saved; reopening from the saved list must not change it.
        long traffic = Settings.receivedByteCount;
        MidpHost.open("page:12358", null);
        selectLink(tab, "http://example.test/saved/page");
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        MidpHost.waitLoaded(tab);
        assertEquals("http://example.test/saved/page", tab.page.name);
        assertArrayEquals(saved, tab.page.payload);
        assertEquals(traffic, Settings.receivedByteCount);
    }

    @Test
    public void pagesOfOneHostAreCachedApart() throws Exception {
        // Pages of two hosts are mixed in, so the j7a pages are checked to stay apart: "three" and
        // "one" differ.
        cached("http://j7a.example/one");
        cached("http://j7b.example/two");
        Session tab = cached("http://j7a.example/three");
        assertArrayEquals(tab.page.payload, PageLoader.fromCache("http://j7a.example/three"));
        assertTrue(PageLoader.fromCache("http://j7a.example/one") != null);
        assertTrue(!java.util.Arrays.equals(tab.page.payload, PageLoader.fromCache("http://j7a.example/one")));
    }

    /** The options form's folder "b" is the cache folder: pages shown after it changes land there. */
    @Test
    public void cacheFolderChangedOnTheOptionsFormHoldsTheNextPages() throws Exception {
        MidpHost.open("set:options", Settings.wrapSetPath("b") + "=c/pc/");
        try {
            cached("http://example.test/moved");
            assertTrue(new File(MidpHost.fsRoot, "c/pc/opm0000.omc").exists());
            assertTrue(PageLoader.fromCache("http://example.test/moved") != null);
        } finally {
            // Restores "c/" even on failure; later tests expect the cache in c/.
            MidpHost.open("set:options", Settings.wrapSetPath("b") + "=c/");
        }
    }

    private static void treeKey(Session tab, String url, int key) {
        selectLink(tab, url);
        AppCanvas.instance.keyPressed(key);
    }

    private static int links(Session tab) {
        int n = 0;
        for (int i = 0; i < tab.page.items.size(); i++) {
            n += tab.page.items.elementAt(i) instanceof String[] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void markedTreeRowsAreDeletedTogether() throws Exception {
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.runCommand(2); // bookmarks
        MidpHost.open("bookmark:", "a=One&b=http://example.test/m1");
        MidpHost.open("bookmark:", "a=Two&b=http://example.test/m2");
        MidpHost.open("bookmark:", "a=Three&b=http://example.test/m3&$a=/Marked/");
        AppCanvas.instance.runCommand(4); // back
        int shown = links(tab);
        // '#' toggles a mark on the selected row, shown as a "* " prefix.
        treeKey(tab, "http://example.test/m1", '#');
        selectLink(tab, "Marked/");
        AppCanvas.instance.keyPressed('#');
        assertTrue(shows(tab, "* One") && shows(tab, "Two") && shows(tab, "* Marked/"));
        // While any row is marked, -8 deletes the marked rows rather than the selected one: Two
        // stays, One and Marked/ go.
        treeKey(tab, "http://example.test/m2", -8);
        // the marked folder goes with its row, and its deleted row kept for the sync is not shown
        assertEquals(shown - 2, links(tab));
        assertEquals(-1, bookmarkRow("http://example.test/m1"));
        assertEquals(-1, bookmarkRow("http://example.test/m3"));
        assertTrue(bookmarkRow("http://example.test/m2") >= 0);
    }

    @Test
    public void savedPagesMarkedAndAllDeleted() throws Exception {
        cached("http://example.test/s1");
        Session tab = cached("http://example.test/s2");
        MidpHost.open("page:12358", null);
        selectLink(tab, "http://example.test/s1");
        AppCanvas.instance.keyPressed('#');
        assertTrue(shows(tab, "* http://example.test/s1"));
        selectLink(tab, "http://example.test/s2");
        // The same holds for saved pages: with s1 marked, -8 on s2 deletes only s1.
        AppCanvas.instance.keyPressed(-8);
        assertNull(PageLoader.fromCache("http://example.test/s1"));
        assertTrue(PageLoader.fromCache("http://example.test/s2") != null);
        // -8 (clear) held: the selected page goes, then every other one
        selectLink(tab, "http://example.test/s2");
        AppCanvas.instance.keyPressed(-8);
        // Deleting the last selected page leaves the saved-pages list shown.
        assertEquals(12358, tab.page.kind);
        AppCanvas.instance.keyRepeated(-8);
        assertTrue(CacheIndex.instance.getEntries().isEmpty());
        // After the held clear, no page file is left in the card folder, only this one.
        assertEquals("[dcache4.url]", java.util.Arrays.toString(new File(MidpHost.fsRoot, "c").list()));
    }
}
