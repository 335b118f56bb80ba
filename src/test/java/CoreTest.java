import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, pause/resume and the tab jobs: the MIDlet Browser started by MicroEmulator's headless host
 * (memory record stores, the test's class loader), then driven through its own classes.
 */
public class CoreTest {
    private static int tabsAtStart;
    private static Session firstTab;

    @BeforeClass
    public static void startMidlet() throws InterruptedException {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Browser"});
        // the host shows a new screen on its own thread
        for (int i = 0; i < 100 && (AppCanvas.display == null || AppCanvas.display.getCurrent() != AppCanvas.instance
                || AppCanvas.instance == null); i++) {
            Thread.sleep(100);
        }
        assertNotNull(AppCanvas.instance);
        tabsAtStart = ViewStack.stacks.length;
        firstTab = ViewStack.getHeadAt(0);
    }

    private static void closeExtraTabs() {
        while (ViewStack.stacks.length > 1) {
            ViewStack.removeCurrentStack(true);
        }
        ViewStack.currentIndex = 0;
    }

    @Test
    public void startShowsTheCanvasWithOneTab() {
        assertSame(AppCanvas.instance, AppCanvas.display.getCurrent());
        assertEquals(1, tabsAtStart);
        assertNotNull(firstTab);
    }

    @Test
    public void pauseAndResumeKeepTheTabsAndCanvas() {
        closeExtraTabs();
        ViewStack.addStack(true, false, false);
        int current = ViewStack.currentIndex;
        AppCanvas canvas = AppCanvas.instance;
        CryptoContext.Crypto();
        CryptoContext.start(CryptoContext.midlet, AppCanvas.display);
        assertSame(canvas, AppCanvas.instance);
        assertSame(canvas, AppCanvas.display.getCurrent());
        assertEquals(2, ViewStack.stacks.length);
        assertEquals(current, ViewStack.currentIndex);
    }

    @Test
    public void tabsNewSwitchMoveCloseAndRestore() {
        closeExtraTabs();
        Session first = ViewStack.getHeadAt(0);
        AppCanvas.instance.runCommand(AppCanvas.CMD_NEW_TAB);
        AppCanvas.instance.runCommand(AppCanvas.CMD_NEW_TAB);
        assertEquals(3, ViewStack.stacks.length);
        AppCanvas.instance.runCommand(AppCanvas.CMD_NEXT_TAB);
        assertEquals(0, ViewStack.currentIndex);
        AppCanvas.instance.runCommand(AppCanvas.CMD_MOVE_RIGHT);
        assertSame(first, ViewStack.getHeadAt(1));
        AppCanvas.instance.runCommand(AppCanvas.CMD_CLOSE_TAB);
        assertEquals(2, ViewStack.stacks.length);
        int current = ViewStack.currentIndex;

        // the page server turns saving the tabs on (settings message, key X: Settings.lastAction);
        // they are saved at the pause and come back at the next start
        ServerMessage on = new ServerMessage("settings", ViewStack.getActiveItem());
        on.params.put("X", "1");
        PageLoader.apply(on);
        Settings.saveLogs();
        closeExtraTabs();
        Settings.loadLogs();
        assertEquals(2, ViewStack.stacks.length);
        assertEquals(current, ViewStack.currentIndex);
    }
}
