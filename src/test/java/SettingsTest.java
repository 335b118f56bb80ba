import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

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

public class SettingsTest {
    private static String server;
    // each frame the display painted while the program started: {menuLevel, the canvas drawn}
    private static final Vector frames = new Vector();

    @BeforeClass
    public static void host() throws Exception {
        MidpHost.start();
        // This must run before startProgram, or the frames painted during the start would be
        // missed.
        watchFrames();
        MidpHost.startProgram();
    }

    // The host's screen repaints go nowhere; here each one the program asks for paints the canvas
    // into an image as the screen would, while its start runs.
    private static void watchFrames() throws Exception {
        DeviceDisplay screen = DeviceFactory.getDevice().getDeviceDisplay();
        // The display keeps its host context in a private field, so it is read and replaced
        // through reflection.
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
                // Only frames from the start steps on the program's own canvas are kept; recording
                // stops once menuLevel reaches START_STEPS.
                if (AppCanvas.instance != null && AppCanvas.menuLevel < AppCanvas.START_STEPS
                        && AppCanvas.display.getCurrent() == AppCanvas.instance) {
                    // A new image per frame keeps each recorded frame's pixels apart.
                    Image frame = Image.createImage(AppCanvas.width, AppCanvas.height);
                    int level = AppCanvas.menuLevel;
                    AppCanvas.instance.paint(frame.getGraphics());
                    // a frame the start moved on during is not the level's
                    if (level == AppCanvas.menuLevel) {
                        frames.addElement(new Object[]{new Integer(level), frame});
                    }
                }
            }
        };
        // Only the display component is replaced; every other call goes on to the original
        // context.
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
        // Alpha is masked off so only the colour is compared.
        return rgb[0] & 0xffffff;
    }

    private static void withServer() throws Exception {
        // The page server is started once and reused by later tests.
        if (server == null) {
            server = MidpHost.pageServer();
        }
        MidpHost.open("setsrv:///?u=" + server, null);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about 5 s, then returns either way; the caller does the
        // asserting.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private static long traffic() {
        // The status line shows this sum, and the test below formats it the same way.
        return Settings.sentBytes + Settings.receivedByteCount + Settings.lastTickTime + Settings.lastPlayTime2;
    }

    @Test
    public void startUpProgressShowsWhileTheStartLoads() throws Exception {
        // menuLevel equals START_STEPS once the start has finished.
        assertEquals(AppCanvas.START_STEPS, AppCanvas.menuLevel);
        Object[] early = null, late = null;
        for (int i = 0; i < frames.size(); i++) {
            Object[] frame = (Object[]) frames.elementAt(i);
            if (early == null) {
                early = frame;
            }
            // late keeps being overwritten, so it ends as the last frame of the final start step.
            if (((Integer) frame[0]).intValue() == AppCanvas.START_STEPS - 1) {
                late = frame;
            }
        }
        // The pixel comparison needs frames from two different levels.
        assertTrue(early != null && late != null && !early[0].equals(late[0]));
        // the bar's second row (drawMainMenu: 80% down, or 45 pixels above the bottom on a small screen)
        int barY = (AppCanvas.screenHeight <= 225 ? AppCanvas.screenHeight - 45 : AppCanvas.screenHeight * 80 / 100) - 3;
        // Bar width is the screen width less 10, capped at 180; a 240 pixel wide screen gives 180.
        int w = Settings.minInt(AppCanvas.screenWidth - 10, 180);
        // Each level fills a tenth of w: w*128*(1+level)/1280 = w*(1+level)/10. With w = 180 on a
        // 240 pixel wide screen, level 0 gives 30 + 18 + 2 = 50, just past the part the early
        // frame filled.
        int x = (AppCanvas.screenWidth - w) / 2 + w * 128 * (1 + ((Integer) early[0]).intValue()) / 1280 + 2;
        // the part the early frame left empty is filled in the late one
        assertNotEquals(pixel((Image) early[1], x, barY), pixel((Image) late[1], x, barY));
        // the bar's empty end is gone once the canvas shows the tab
        int end = (AppCanvas.screenWidth + w) / 2 - 3;
        // Painted now, after the start, to compare with the last start frame.
        Image now = Image.createImage(AppCanvas.width, AppCanvas.height);
        AppCanvas.instance.paint(now.getGraphics());
        assertNotEquals(pixel((Image) late[1], end, barY), pixel(now, end, barY));
    }

    @Test
    public void statusFiguresShowTheTraffic() throws Exception {
        withServer();
        MidpHost.open("http://example.test/traffic", null);
        assertTrue(traffic() > 0);
        // Spaces on both sides keep the figure from matching inside a longer number.
        final String counted = TextUtils.concat2(" ", TextUtils.concat2(TextUtils.formatByteSize(traffic()), " "));
        // The status text refreshes on its own, so it is polled.
        waitFor(() -> AppCanvas.statusText.indexOf(counted) > 0);
        assertTrue(AppCanvas.statusText, AppCanvas.statusText.indexOf(counted) > 0);
    }

    private static void call(String name) throws Exception {
        // getDeclaredMethod finds the method whatever its access, and setAccessible lets a
        // non-public one be called.
        Method m = Settings.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    // The first, a renamed and the last slot of each record: one read out of step moves every later one.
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
        Settings.authToken = "tok";
        Settings.bannerText = "10.0.0.172:80";
        Settings.hostSuffix = "";
        Settings.email = "e@x";
        // This writes record "s"; the fields are then reset, so the load below must supply every
        // checked value.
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
        // This reads "s" back. A slot read out of step would shift every checked field after it.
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
        // loadMainState reads the "d" record that writeDataRecord wrote.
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
        // readMetaRecord reads the "m" record that saveConfig wrote.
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

        // "c42": the palette
        for (int i = 0; i < UiPainter.palette.length; i++) {
            // Each slot gets a different value, so a shifted read puts the wrong number in a
            // checked slot.
            UiPainter.palette[i] = 0x10000 + i;
        }
        call("saveTable");
        // Slot 0 and slot 112 are cleared, so loadPrivateState has to restore them from the stored
        // table.
        UiPainter.palette[0] = UiPainter.palette[112] = 0;
        Settings.loadPrivateState();
        assertEquals(0x10000, UiPainter.palette[0]);
        assertEquals(0x10000 + 112, UiPainter.palette[112]);

        // "eu" and "dpath" as saved by their writers and loaded by loadBookmarks
        Settings.bookmarks2 = new Vector();
        Settings.bookmarks2.addElement("http://u.example/");
        Settings.saveJobList();
        Settings.historyItems = new Vector();
        Settings.historyItems.addElement("c/dl/");
        Settings.saveDataPath();

        // Both lists are dropped, so loadBookmarks has to rebuild them from "eu" and "dpath".
        Settings.bookmarks2 = Settings.historyItems = null;
        Settings.loadBookmarks();

        assertEquals("http://u.example/", Settings.bookmarks2.elementAt(0));
        assertEquals("c/dl/", Settings.historyItems.elementAt(0));

        // "hk1": the key map as the list loader reads it (length, keyword count, the map)
        Settings.flagCount = 2;
        // Four map entries, with two keywords counted.
        Settings.colorIndices = new int[]{35, 42, 7, 9};
        Settings.applyKeyMap();

        // The loader is reached by name with its three parameter types.
        Method load = Settings.class.getDeclaredMethod("loadVectorData", new Class[]{boolean.class, String.class, int.class});
        load.setAccessible(true);
        Vector stored = (Vector) load.invoke(null, new Object[]{Boolean.TRUE, "hk1", new Integer(0)});
        // Element 0 is the map's length, 4, and element 2 is the map itself.
        assertEquals(4, ((Integer) stored.elementAt(0)).intValue());
        assertArrayEquals(new int[]{35, 42, 7, 9}, (int[]) stored.elementAt(2));
    }
}
