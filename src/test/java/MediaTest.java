import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The media jobs on the program started in MidpHost (JSR-75 root "c/"): the viewer, player, dice
 * game, key test, colour picker, bookmark export/import and SMS driven through their own classes.
 */
public class MediaTest {
    private static File card;

    @BeforeClass
    public static void start() throws Exception {
        MidpHost.startProgram();
        card = new File(MidpHost.fsRoot, "c");
        Settings.initFileSystem();
    }

    private static byte[] save(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(card, name));
        out.write(data);
        out.close();
        return data;
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static BufferedImage gradient(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
        return image;
    }

    private static void waitFor(java.util.concurrent.Callable done) throws Exception {
        for (int i = 0; i < 100 && !((Boolean) done.call()).booleanValue(); i++)
            Thread.sleep(50);
    }

    @Test
    public void viewerDecodesJpegAndShowsPngWithNext() throws Exception {
        byte[] jpeg = encode(gradient(32, 24), "jpg");
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
        JpegDecoder decoder = new JpegDecoder();
        decoder.decode(jpeg, 0, jpeg.length, 0, false);
        assertEquals(32, decoder.scaledWidth);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                int e = expected.getRGB(x, y), g = decoder.pixels[y * 32 + x];
                for (int shift = 0; shift < 24; shift += 8)
                    assertTrue(x + "," + y, Math.abs((e >> shift & 255) - (g >> shift & 255)) <= 12);
            }
        }

        new File(card, "v").mkdir();
        save("v/a.jpg", jpeg);
        save("v/b.png", encode(gradient(20, 10), "png"));
        // opened from the card as the address line opens a file
        Settings.openUrl("file:///c/v/b.png", ViewStack.getActiveItem(), true);
        waitFor(() -> DataStore.viewer != null && AppCanvas.display.getCurrent() == DataStore.viewer);
        MediaScreen viewer = DataStore.viewer;
        Image image = viewer.loadImage("c/v/b.png");
        assertEquals(20, image.getWidth());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 5, 1, 1);
        assertEquals(gradient(20, 10).getRGB(10, 5) & 0xFFFFFF, pixel[0] & 0xFFFFFF);

        // the folder lists its two images in either order: next or previous goes to the other one
        Settings.getFolderView().showPrevious();
        if (Settings.getFolderView().getCurrentPath().equals("c/v/b.png"))
            Settings.getFolderView().showNext();
        assertEquals("c/v/a.jpg", Settings.getFolderView().getCurrentPath());
    }

    private static byte[] midi() throws Exception {
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        for (int i = 0; i < 40; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i % 12, 90), i * 24));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i % 12, 0), i * 24 + 20));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 0, out);
        return out.toByteArray();
    }

    /** The screen's MMAPI player has started (its private player, state STARTED). */
    private static boolean started(MediaScreen screen) throws Exception {
        java.lang.reflect.Field field = MediaScreen.class.getDeclaredField("player");
        field.setAccessible(true);
        javax.microedition.media.Player player = (javax.microedition.media.Player) field.get(screen);
        return player != null && player.getState() == javax.microedition.media.Player.STARTED;
    }

    @Test
    public void playerPausesChangesVolumeAndGoesToNext() throws Exception {
        save("a.mid", midi());
        save("b.mid", midi());
        save("x.txt", new byte[1]);
        // opened from the card as the address line opens a file: the folder's audio files are the
        // playlist, the player's bar and keys are on the canvas
        Settings.openUrl("file:///c/a.mid", ViewStack.getActiveItem(), true);
        waitFor(() -> DataStore.player != null && started(DataStore.player));
        MediaScreen player = DataStore.player;
        assertTrue(AppCanvas.playerOverlay);
        assertEquals(2, MediaScreen.playlist.length);

        java.lang.reflect.Field volume = MediaScreen.class.getDeclaredField("defaultVolume");
        volume.setAccessible(true);
        int before = volume.getInt(null);
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.UP));
        assertEquals(Math.min(before + 20, 100), volume.getInt(null));
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        assertTrue(player.isPaused());
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        assertFalse(player.isPaused());

        // the folder lists in either order: next or previous goes to b.mid, and a.mid stops
        boolean first = MediaScreen.playlistIndex == 0;
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(first ? Canvas.RIGHT : Canvas.LEFT));
        assertEquals(first ? 1 : 0, MediaScreen.playlistIndex);
        assertEquals("c/b.mid", Settings.getFolderView().getCurrentPath());
        waitFor(() -> DataStore.player != player && started(DataStore.player));
        assertFalse(started(player));
        Thread.sleep(300);
        assertTrue(AppCanvas.playerOverlay);
        AppCanvas.instance.keyPressed(-7);
        assertEquals(null, MediaScreen.playlist);
        assertFalse(AppCanvas.playerOverlay);
    }

    @Test
    public void diceGameMovesRotatesFinishesAndIsSavedAndRestored() throws Exception {
        SlotGame game = new SlotGame(new Object[11], 120, 260, 0, new MediaScreen(true), () -> { });
        Object[] state = SlotGame.restore(game.exportState());
        int column = ((Integer) state[6]).intValue();
        int[] faces = (int[]) state[4];
        game.handleAction(2);
        game.handleAction(Canvas.UP);
        state = SlotGame.restore(game.exportState());
        assertEquals(column - 1, ((Integer) state[6]).intValue());
        assertArrayEquals(new int[] {faces[1], faces[2], faces[0]}, (int[]) state[4]);

        game.togglePause();
        game.handleAction(5);
        assertEquals(column - 1, ((Integer) SlotGame.restore(game.exportState())[6]).intValue());
        game.togglePause();
        for (int i = 0; i < 2000 && !game.finished; i++)
            game.handleAction(6);
        assertTrue(game.finished);
        game.restart();
        assertFalse(game.finished);

        // the screen saves a paused game in record "egg" and the next one starts from it
        AppCanvas.instance.runCommand(AppCanvas.CMD_GAME);
        MediaScreen screen = AppCanvas.eggGame;
        waitFor(() -> AppCanvas.display.getCurrent() == screen);
        assertSame(screen, AppCanvas.display.getCurrent());
        screen.keyPressed(-6);
        screen.keyPressed(-7);
        byte[] saved = Settings.readRecord("egg");
        assertNotNull(SlotGame.restore(saved));
        SlotGame restored = new SlotGame(SlotGame.restore(saved), 120, 260, 0, screen, screen);
        assertArrayEquals(saved, restored.exportState());
    }

    @Test
    public void keyTestLeavesOnZeroAndColourPickerEditsDigits() throws Exception {
        Object shown = AppCanvas.display.getCurrent(); // the game of the test before may still be shown
        AppCanvas.instance.runCommand(AppCanvas.CMD_KEY_TEST);
        waitFor(() -> AppCanvas.display.getCurrent() instanceof MediaScreen && AppCanvas.display.getCurrent() != shown);
        MediaScreen keys = (MediaScreen) AppCanvas.display.getCurrent();
        keys.keyPressed('5');
        assertSame(keys, AppCanvas.display.getCurrent());
        keys.keyPressed('0');
        waitFor(() -> AppCanvas.display.getCurrent() == AppCanvas.instance);
        assertSame(AppCanvas.instance, AppCanvas.display.getCurrent());

        Session layout = new Session(0, null, 0, 0, false, false);
        layout.width = 200;
        layout.action = new Session(0, null, 0, 0, false, false);
        layout.action.query = "n=bg";
        MediaScreen picker = new MediaScreen(0xFF336699, "Colour", layout, 200, true);
        picker.colorKeyPressed(Canvas.UP);
        assertEquals("n=bg&c=" + 0x0F336699, layout.action.query);
        picker.colorKeyPressed(Canvas.RIGHT);
        picker.colorKeyPressed(Canvas.DOWN);
        assertEquals("n=bg&c=" + 0x0E336699, layout.action.query);
    }

    private static Object[] bookmark(String url, String title, byte[] icon) {
        Object[] entry = Settings.createEntry(true);
        entry[0] = url;
        entry[1] = title;
        entry[2] = icon;
        entry[9] = "/";
        return entry;
    }

    @Test
    public void bookmarksExportToHtmlWithIconsAndImportWithoutDuplicates() throws Exception {
        byte[] icon = encode(gradient(16, 16), "png");
        Settings.ensureDataStore();
        Settings.bookmarkPage.entries = new Vector();
        Settings.bookmarkPage.entries.addElement(bookmark("http://a.example/", "A", icon));
        Settings.bookmarkPage.entries.addElement(bookmark("http://b.example/", "B", null));
        Settings.exitRequested = true;
        Settings.hasBoss = false;
        Settings.soundMuted = false;

        // the canvas's commands: bookmarks.htm in the download folder ("c/"), icons as N.png beside it
        AppCanvas.instance.runCommand(AppCanvas.CMD_EXPORT);
        waitFor(() -> !BookmarkExporter.isRunning());
        String html = new String(Files.readAllBytes(new File(card, "bookmarks.htm").toPath()), "UTF-8");
        assertTrue(html.indexOf("HREF=\"http://a.example/\">A</A>") > 0);
        assertTrue(html.indexOf("HREF=\"http://b.example/\">B</A>") > 0);
        BufferedImage saved = ImageIO.read(new File(card, "1.png"));
        assertEquals(16, saved.getWidth());
        assertEquals(gradient(16, 16).getRGB(3, 7), saved.getRGB(3, 7));

        // the import adds what is missing (B) and skips the duplicate (A)
        Settings.bookmarkPage.entries.removeElementAt(1);
        AppCanvas.instance.runCommand(AppCanvas.CMD_IMPORT);
        waitFor(() -> !BookmarkExporter.isRunning());
        assertEquals(2, Settings.bookmarkPage.entries.size());
        assertEquals("http://b.example/", ((Object[]) Settings.bookmarkPage.entries.elementAt(1))[0]);
    }

    @Test
    public void smsReachesTheOutboxWithNumberAndText() throws Exception {
        File outbox = new File(card, "outbox.txt");
        System.setProperty("sms.outbox", outbox.getAbsolutePath());
        new SmsSender("+1 (555) 0100", "see you\tat 5\nok").run();
        String kept = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertEquals("+15550100\tsee you\\tat 5\\nok\n", kept);
    }
}
