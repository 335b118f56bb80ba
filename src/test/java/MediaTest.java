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
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The card folder "c" is shared by every test, and files saved by one test stay for the next.
 */
public class MediaTest {
    private static File card;

    @BeforeClass
    public static void start() throws Exception {
        MidpHost.startProgram();
        card = new File(MidpHost.fsRoot, "c");
    }

    /**
     * Returns the data so a caller can save and keep the bytes in one step.
     */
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
        // Red rises with x and green with y, and blue stays 128. For w = 20 and x = 10, red is 10
        // * 255 / 20 = 127.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 128);
        return image;
    }

    /**
     * Polls up to 100 × 50 ms = 5 s. It returns on timeout without failing, so callers assert
     * afterwards.
     */
    private static void waitFor(java.util.concurrent.Callable done) throws Exception {
        for (int i = 0; i < 100 && !((Boolean) done.call()).booleanValue(); i++)
            Thread.sleep(50);
    }

    /**
     * Reads the private field "image" by reflection and waits for a decoded image of the given
     * width. The widths (32 or 20) tell the jpg and png apart.
     */
    private static Image shown(int width) throws Exception {
        java.lang.reflect.Field field = MediaScreen.class.getDeclaredField("image");
        field.setAccessible(true);
        waitFor(() -> AppCanvas.display.getCurrent() instanceof MediaScreen && field.get(AppCanvas.display.getCurrent()) != null
                && ((Image) field.get(AppCanvas.display.getCurrent())).getWidth() == width);
        return (Image) field.get(AppCanvas.display.getCurrent());
    }

    @Test
    public void viewerShowsTheDecodedJpegAndThePngNextToIt() throws Exception {
        byte[] jpeg = encode(gradient(32, 24), "jpg");
        // JPEG is lossy, so pixels are compared with ImageIO's decoding of the same bytes, not
        // with the gradient.
        BufferedImage expected = ImageIO.read(new ByteArrayInputStream(jpeg));
        new File(card, "v").mkdir();
        save("v/a.jpg", jpeg);
        save("v/b.png", encode(gradient(20, 10), "png"));
        AppCanvas.instance.submit(ViewStack.getActiveItem(), "file:///c/v/a.jpg");
        Image image = shown(32);
        // Up to 12 per channel is allowed, since two JPEG decoders may round differently.
        int[] pixels = new int[32 * 24];
        image.getRGB(pixels, 0, 32, 0, 0, 32, 24);
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                int e = expected.getRGB(x, y), g = pixels[y * 32 + x];
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is ignored.
                for (int shift = 0; shift < 24; shift += 8)
                    assertTrue(x + "," + y, Math.abs((e >> shift & 255) - (g >> shift & 255)) <= 12);
            }
        }

        // the folder lists in either order: next or previous goes to the other image
        Settings.getFolderView().showPrevious();
        if (Settings.getFolderView().getCurrentPath().equals("c/v/a.jpg"))
            Settings.getFolderView().showNext();
        assertEquals("c/v/b.png", Settings.getFolderView().getCurrentPath());
        image = shown(20);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 10, 5, 1, 1);
        // PNG is lossless, so this pixel must match exactly once alpha is masked off.
        assertEquals(gradient(20, 10).getRGB(10, 5) & 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    /**
     * 40 notes one beat apart (24 ticks at 24 per quarter), each held 20 ticks, with pitches
     * cycling from 60 to 71. Written as a type 0 file.
     */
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

    /**
     * True only while the player is in STARTED; a null player counts as not started.
     */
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
        // A file that is not media; the playlist of this folder must stay at the two .mid files.
        save("x.txt", new byte[1]);
        AppCanvas.instance.submit(ViewStack.getActiveItem(), "file:///c/a.mid");
        waitFor(() -> DataStore.player != null && started(DataStore.player));
        MediaScreen player = DataStore.player;
        assertTrue(AppCanvas.playerOverlay);
        assertEquals(2, MediaScreen.playlist.length);

        java.lang.reflect.Field volume = MediaScreen.class.getDeclaredField("defaultVolume");
        volume.setAccessible(true);
        int before = volume.getInt(null);
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.UP));
        // UP raises the default volume by 20 and caps it at 100, so 90 becomes 100.
        assertEquals(Math.min(before + 20, 100), volume.getInt(null));
        // FIRE toggles pause, so two presses leave it playing.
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
        // The overlay must still be on a while after the track change, not only at the moment of
        // it.
        Thread.sleep(300);
        assertTrue(AppCanvas.playerOverlay);
        // -7 closes the player: the playlist is dropped and the overlay goes off.
        AppCanvas.instance.keyPressed(-7);
        assertEquals(null, MediaScreen.playlist);
        assertFalse(AppCanvas.playerOverlay);
    }

    /** The host's sampled-audio player reports state 0 while it plays; the start tells the play loop so. */
    @Test
    public void wavKeepsPlaying() throws Exception {
        new File(card, "w").mkdir();
        // 16000 bytes of 8 kHz, 8-bit mono are 2 s of silence.
        byte[] pcm = new byte[16000];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, false, false), pcm.length),
                AudioFileFormat.Type.WAVE, out);
        save("w/a.wav", out.toByteArray());
        AppCanvas.instance.submit(ViewStack.getActiveItem(), "file:///c/w/a.wav");
        // the null output takes the samples at once and ends the clip about 0.5 s after its start
        for (int i = 0; i < 1000 && !AppCanvas.playerOverlay; i++)
            Thread.sleep(5);
        // 150 ms after the overlay appears it must still be there, so a state of 0 was not taken
        // for the end.
        Thread.sleep(150);
        assertTrue(AppCanvas.playerOverlay);
        AppCanvas.instance.keyPressed(-7);
    }

    /**
     * state[6] is the piece's column and state[4] its dice faces, as the test below uses them.
     */
    private static Object[] savedGame(MediaScreen screen) {
        screen.keyPressed(-6); // pause
        screen.keyPressed(-7); // back: a paused game is saved
        return SlotGame.restore(Settings.readRecord("egg"));
    }

    @Test
    public void diceGameMovesRotatesFinishesAndIsSavedAndRestored() throws Exception {
        AppCanvas.instance.runCommand(84); // game
        MediaScreen screen = AppCanvas.eggGame;
        waitFor(() -> AppCanvas.display.getCurrent() == screen);
        Object[] state = savedGame(screen);
        int column = ((Integer) state[6]).intValue();
        int[] faces = (int[]) state[4];
        waitFor(() -> AppCanvas.display.getCurrent() != screen);

        // the game goes on where it was: left moves the piece, up rotates its dice
        AppCanvas.instance.runCommand(84); // game
        waitFor(() -> AppCanvas.display.getCurrent() == screen);
        // -6 again resumes the game paused when it was saved.
        screen.keyPressed(-6);
        screen.keyPressed(screen.getKeyCode(Canvas.LEFT));
        screen.keyPressed(screen.getKeyCode(Canvas.UP));
        state = savedGame(screen);
        assertEquals(column - 1, ((Integer) state[6]).intValue());
        // UP rotates the faces by one: {a, b, c} becomes {b, c, a}.
        assertArrayEquals(new int[] {faces[1], faces[2], faces[0]}, (int[]) state[4]);

        // once the well is full, -6 starts a new game (no pause) and -7 drops it with its record
        AppCanvas.instance.runCommand(84); // game
        waitFor(() -> AppCanvas.display.getCurrent() == screen);
        screen.keyPressed(-6);
        // Drops pieces until the well is full.
        for (int i = 0; i < 2000; i++)
            screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
        screen.keyPressed(-6);
        screen.keyPressed(-7);
        assertEquals(null, AppCanvas.eggGame);
        assertEquals(null, Settings.readRecord("egg"));
    }

    @Test
    public void keyTestLeavesOnZero() throws Exception {
        Object shown = AppCanvas.display.getCurrent(); // the game of the test before may still be shown
        AppCanvas.instance.runCommand(85); // key test
        waitFor(() -> AppCanvas.display.getCurrent() instanceof MediaScreen && AppCanvas.display.getCurrent() != shown);
        MediaScreen keys = (MediaScreen) AppCanvas.display.getCurrent();
        // '5' must not close the key test; only '0' does.
        keys.keyPressed('5');
        assertSame(keys, AppCanvas.display.getCurrent());
        keys.keyPressed('0');
        waitFor(() -> AppCanvas.display.getCurrent() == AppCanvas.instance);
        assertSame(AppCanvas.instance, AppCanvas.display.getCurrent());
    }

    /** bookmarks.htm in the download folder "c/"; the export writes each icon as N.png beside it. */
    @Test
    public void bookmarksImportWithoutDuplicatesAndExportToHtmlWithIcons() throws Exception {
        byte[] icon = encode(gradient(16, 16), "png");
        // Row A carries a base64 PNG icon in a data URI, and row B has none.
        save("bookmarks.htm", ("<DL><P>\n    <DT><img src=\"data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(icon)
                + "\" alt=\"\"/><A HREF=\"http://a.example/\">A</A>\n    <DT><A HREF=\"http://b.example/\">B</A>\n</DL><P>\n").getBytes("UTF-8"));
        Settings.ensureDataStore();
        // Counted before the import, so the second import can be shown to add nothing.
        int rows = Settings.bookmarkPage.entries.size();
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.runCommand(2); // bookmarks: the tree shown lists the imported rows
        AppCanvas.instance.runCommand(87); // import
        waitFor(() -> !BookmarkExporter.isRunning());
        assertEquals(rows + 2, Settings.bookmarkPage.entries.size());
        boolean listed = false;
        for (int i = 0; i < tab.page.items.size(); i++) {
            Object item = tab.page.items.elementAt(i);
            listed |= item instanceof String[] && java.util.Arrays.asList((String[]) item).contains("http://a.example/");
        }
        assertTrue(listed);
        AppCanvas.instance.runCommand(87); // import
        waitFor(() -> !BookmarkExporter.isRunning());
        assertEquals(rows + 2, Settings.bookmarkPage.entries.size());

        AppCanvas.instance.runCommand(86); // export
        waitFor(() -> !BookmarkExporter.isRunning());
        String html = new String(Files.readAllBytes(new File(card, "bookmarks.htm").toPath()), "UTF-8");
        assertTrue(html.indexOf("HREF=\"http://a.example/\">A</A>") > 0);
        assertTrue(html.indexOf("HREF=\"http://b.example/\">B</A>") > 0);
        // Only row A has an icon, and the export writes it as 1.png.
        BufferedImage saved = ImageIO.read(new File(card, "1.png"));
        assertEquals(16, saved.getWidth());
        // PNG round-trips exactly, so this pixel must be equal.
        assertEquals(gradient(16, 16).getRGB(3, 7), saved.getRGB(3, 7));
    }

    /**
     * Paints the canvas into an offscreen image so two frames can be compared pixel by pixel.
     */
    private static int[] shot() {
        Image shot = Image.createImage(AppCanvas.width, AppCanvas.height);
        AppCanvas.instance.paint(shot.getGraphics());
        int[] pixels = new int[AppCanvas.width * AppCanvas.height];
        shot.getRGB(pixels, 0, AppCanvas.width, 0, 0, AppCanvas.width, AppCanvas.height);
        return pixels;
    }

    @Test
    public void colourFieldOfAPageIsEditedInPlaceAndPosted() throws Exception {
        Session tab = ViewStack.getActiveItem();
        tab.openWithArgs("setsrv:///?u=" + MidpHost.pageServer(), null, null);
        // The settings page is loaded before the colour page is asked for.
        waitFor(() -> tab.getPage() == null);
        AppCanvas.instance.submit(tab, "http://example.test/colour");
        waitFor(() -> tab.getPage() == null && tab.page != null && "http://example.test/colour".equals(tab.page.name));

        // the field comes after the page's links: select opens the picker on it, up raises the
        // first red digit, right and down lower the second, select posts the form
        for (int i = 0; i < 50 && (tab.page.getUrl() != null || tab.page.getSelectedIndex() < 0); i++)
            AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.DOWN));
        // Captured with the field selected, before the picker opens.
        int[] page = shot();
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        assertNotNull(tab.page.picker);
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.UP));
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.RIGHT));
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.DOWN));
        assertFalse(Arrays.equals(page, shot())); // the picker drawn over the page

        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(Canvas.FIRE));
        waitFor(() -> tab.getPage() == null && "http://example.test/colour/set".equals(tab.page.name));
        // Adding an int to a String writes it in decimal, so the page and the log show the colour
        // as a decimal number.
        assertTrue(tab.page.items.contains("Posted c = " + 0x426699));
        assertTrue(tab.page.items.contains("Posted n = bg"));
        String logged = new String(Files.readAllBytes(MidpHost.serverLog.toPath()), "UTF-8");
        assertTrue(logged, logged.indexOf("http request http://example.test/colour/set post n=bg&c=" + 0x426699) >= 0);
    }
}
