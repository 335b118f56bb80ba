/*
 * Tests that archives saved on a host folder open as browsable folders whose stored, deflated and
 * nested entries read back, and whose edits are written back to the archive. The static card
 * folder is the host directory behind the "c" root. Helpers build archives with java.util.zip,
 * save them there, and open them through FileFactory paths such as "c/a.zip/dir/". Page tests
 * submit an address to the active session and compare its link rows. Every test ends by unmounting
 * all mounts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipOutputStream;

import javax.microedition.io.Connector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilesTest {
    /**
     * Host directory behind paths that begin with "c/"; save() writes archives here directly with
     * java.io.
     */
    private static File card;

    @BeforeClass
    public static void registerFileSystem() throws Exception {
        MidpHost.startProgram();
        card = new File(MidpHost.fsRoot, "c");
        new File(MidpHost.fsRoot, "e").mkdirs();
        assertEquals(3, Settings.platformType);
    }

    @After
    public void unmount() throws IOException {
        // Runs after each test, so the next test opens its archives from disk, after any earlier
        // mount has been dropped.
        FileMounts.unmountAll();
    }

    private static FileHandle open(String path) throws IOException {
        return (FileHandle) FileFactory.openFile(null, path);
    }

    private static String text(String path) throws IOException {
        // Opened with Connector.READ, and the bytes are decoded with the platform default charset.
        return new String(read((FileHandle) FileFactory.openFile(null, path, Connector.READ)));
    }

    private static byte[] read(FileHandle file) throws IOException {
        InputStream in = file.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        // InputStream.read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0)
            out.write(buf, 0, len);
        in.close();
        return out.toByteArray();
    }

    private static void write(FileHandle file, String text) throws IOException {
        OutputStream out = file.openOutputStream();
        out.write(text.getBytes());
        out.close();
    }

    /**
     * Directory entries keep their trailing slash, as the "folder/" name checked at the end of
     * editsZipAndWritesItBack shows.
     */
    private static Set list(FileHandle dir) {
        Set names = new HashSet();
        for (Enumeration en = dir.listEntries(); en.hasMoreElements();)
            names.add(en.nextElement());
        return names;
    }

    /**
     * names, data and stored are parallel arrays; stored[i] picks STORED for entry i, and
     * otherwise the entry keeps ZipOutputStream's default, DEFLATED.
     */
    private static byte[] zip(String[] names, byte[][] data, boolean[] stored) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < names.length; i++) {
            java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(names[i]);
            if (stored[i]) {
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                // ZipOutputStream rejects a STORED entry whose size and CRC are not set before
                // putNextEntry, so both are filled in here.
                entry.setMethod(java.util.zip.ZipEntry.STORED);
                entry.setSize(data[i].length);
                entry.setCrc(crc.getValue());
            }
            zip.putNextEntry(entry);
            zip.write(data[i]);
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void save(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(card, name));
        out.write(data);
        out.close();
    }

    private static String entryText(java.util.zip.ZipFile zip, String name) throws IOException {
        java.util.zip.ZipEntry entry = zip.getEntry(name);
        // Returns null for an absent entry, so callers can also use this to check an entry is
        // gone.
        if (entry == null)
            return null;
        InputStream in = zip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0)
            out.write(b);
        return out.toString();
    }

    private static Session show(String address) throws InterruptedException {
        Session tab = ViewStack.getActiveItem();
        AppCanvas.instance.submit(tab, address);
        // Polls up to 100 times at 50 ms, about five seconds. It keeps waiting while getPage() is
        // non-null, or no page is set, or the page's name differs from the address. The
        // assertEquals below fails if the wait runs out.
        for (int i = 0; i < 100 && (tab.getPage() != null || tab.page == null || !address.equals(tab.page.name)); i++)
            Thread.sleep(50);
        assertEquals(address, tab.page.name);
        return tab;
    }

    private static Set links(Session tab) {
        Set links = new HashSet();
        for (int i = 0; i < tab.page.items.size(); i++)
            links.add(Arrays.asList((String[]) tab.page.items.elementAt(i)));
        return links;
    }

    @Test
    public void folderViewListsTheRootsACardFolderAndAZip() throws Exception {
        new File(card, "box/sub").mkdirs();
        // A one-byte dot file, expected in the listing with the label ".secret [h]".
        save("box/.secret", new byte[1]);
        // Inside the archive, "in/" exists only as the prefix of "in/x.txt" and is expected to
        // list as a folder.
        save("box/p.zip", zip(new String[] {"in/x.txt", "y.txt"}, new byte[][] {"x".getBytes(), "y".getBytes()}, new boolean[] {false, true}));
        assertTrue(links(show("file:///")).contains(Arrays.asList(new String[] {"c/", "file:///c/"})));
        Session tab = show("file:///c/box/");
        assertEquals(new HashSet(Arrays.asList(new Object[] {Arrays.asList(new String[] {"..", "file:///c/"}),
                Arrays.asList(new String[] {"sub/", "file:///c/box/sub/"}), Arrays.asList(new String[] {".secret [h]", "file:///c/box/.secret"}),
                Arrays.asList(new String[] {"p.zip", "file:///c/box/p.zip/"})})),
                links(tab));
        // Presses DOWN at most 50 times, until the focused link is the archive's address, then
        // FIRE opens it.
        for (int i = 0; i < 50 && !"file:///c/box/p.zip/".equals(tab.page.getUrl()); i++)
            AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        AppCanvas.instance.keyPressed(AppCanvas.instance.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        show("file:///c/box/p.zip/");
        assertEquals(new HashSet(Arrays.asList(new Object[] {Arrays.asList(new String[] {"..", "file:///c/box/"}),
                Arrays.asList(new String[] {"in/", "file:///c/box/p.zip/in/"}), Arrays.asList(new String[] {"y.txt", "file:///c/box/p.zip/y.txt"})})),
                links(tab));
        // The folder view's current path is expected to display as the archive's name alone.
        assertEquals("p.zip", TextUtils.displayName(Settings.getFolderView().getCurrentPath()));
    }

    @Test
    public void readsZipAsFolder() throws IOException {
        byte[] inner = zip(new String[] {"x.txt"}, new byte[][] {"inner text".getBytes()}, new boolean[] {false});
        // inner.zip is stored whole as an entry, so "c/a.zip/inner.zip/x.txt" reads an archive
        // nested in an archive.
        save("a.zip", zip(new String[] {"dir/stored.txt", "dir/deflated.txt", "inner.zip"},
                new byte[][] {"stored text".getBytes(), "deflated deflated deflated".getBytes(), inner},
                new boolean[] {true, false, true}));
        FileHandle dir = open("c/a.zip/dir/");
        assertTrue(dir.isDirectory());
        assertEquals(new HashSet(Arrays.asList(new String[] {"stored.txt", "deflated.txt"})), list(dir));
        dir.close();
        assertEquals("stored text", text("c/a.zip/dir/stored.txt"));
        // a stored entry's stream searches and seeks back to where it stood
        SeekableInputStream in = (SeekableInputStream) ((FileHandle) FileFactory.openFile(null, "c/a.zip/dir/stored.txt", Connector.READ)).openInputStream();
        in.skip(2);
        // "stored text" has "text" at offset 7. After skipping 2 bytes, search reports 7, and the
        // next read() yields 'o', the byte at offset 2, so the stream is back where it stood.
        assertEquals(7, in.search("text".getBytes(), 0, 0, -1, -1, null));
        assertEquals('o', in.read());
        assertEquals("deflated deflated deflated", text("c/a.zip/dir/deflated.txt"));
        assertEquals("inner text", text("c/a.zip/inner.zip/x.txt"));
    }

    @Test
    public void editsZipAndWritesItBack() throws IOException {
        // Only old.txt is STORED. The renamed entry is therefore a stored one, and the deleted
        // gone.txt is deflated.
        save("b.zip", zip(new String[] {"keep.txt", "old.txt", "gone.txt", "replace.txt"},
                new byte[][] {"keep".getBytes(), "old".getBytes(), "gone".getBytes(), "before".getBytes()},
                new boolean[] {false, true, false, false}));
        FileHandle added = open("c/b.zip/added.txt");
        added.create();
        write(added, "added text");
        FileHandle replaced = open("c/b.zip/replace.txt");
        // Truncating to zero first means "after" replaces "before" rather than writing over its
        // start.
        replaced.truncate(0);
        write(replaced, "after");
        assertTrue(open("c/b.zip/old.txt").rename("new.txt"));
        open("c/b.zip/folder/").mkdir();
        // The edits are checked only after this unmount, by reading b.zip from disk.
        FileMounts.unmount("c/b.zip/");
        // an entry with others after it is cut out of the file in place
        open("c/b.zip/gone.txt").delete();
        FileMounts.unmount("c/b.zip/");

        java.util.zip.ZipFile zip = new java.util.zip.ZipFile(new File(card, "b.zip"));
        assertEquals("keep", entryText(zip, "keep.txt"));
        assertEquals("added text", entryText(zip, "added.txt"));
        assertEquals("after", entryText(zip, "replace.txt"));
        assertEquals("old", entryText(zip, "new.txt"));
        assertNull(zip.getEntry("old.txt"));
        assertNull(zip.getEntry("gone.txt"));
        assertTrue(zip.getEntry("folder/").isDirectory());
        // Four entries, minus gone.txt and renamed old.txt, plus added.txt, new.txt and folder/,
        // leaves five.
        assertEquals(5, zip.size());
        zip.close();
        // mounted again, the written archive lists the same
        assertEquals(new HashSet(Arrays.asList(new String[] {"keep.txt", "added.txt", "replace.txt", "new.txt", "folder/"})),
                list(open("c/b.zip/")));
    }
}
