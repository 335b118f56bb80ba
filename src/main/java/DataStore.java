import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static file and data helpers, and the per-slot text buffer (new DataStore(true)).
 */
public final class DataStore {

    // event codes and texts written since the last commit become the buffer's data
    public byte[] data;
    public String path;
    public boolean recode;
    private final boolean utf8;
    private java.io.ByteArrayOutputStream pending;

    public DataStore(boolean utf8) {
        this.utf8 = utf8;
    }

    /**
     * The first write after a commit copies the committed data in, so new codes and texts are
     * appended to it; the returned wrapper holds no buffer of its own, so a fresh one each call
     * loses nothing.
     */
    private java.io.DataOutputStream out() {
        if (pending == null) {
            pending = new java.io.ByteArrayOutputStream();
            if (data != null) {
                pending.write(data, 0, data.length);
            }
        }
        return new java.io.DataOutputStream(pending);
    }

    /**
     * Writes the low 16 bits of code as two bytes, high byte first.
     */
    public void writeCode(int code) {
        try {
            out().writeShort(code);
        } catch (IOException e) {
            // a byte array stream does not fail
        }
    }

    /**
     * In UTF-8 mode each text gets a two-byte length prefix; otherwise only the bytes in the
     * platform's default charset are written, with nothing to mark where the text ends.
     */
    public void writeText(String text) {
        try {
            if (utf8) {
                // Text whose encoded form passes 65535 bytes makes writeUTF throw before writing,
                // so that text is left out.
                out().writeUTF(text);
            } else {
                out().write(text.getBytes());
            }
        } catch (IOException e) {
            // a byte array stream does not fail
        }
    }

    /**
     * Until commit, data keeps the last committed bytes; with nothing written since, it is left
     * unchanged.
     */
    public void commit() {
        if (pending != null) {
            data = pending.toByteArray();
            pending = null;
        }
    }

    // Text of a page in a single-byte charset is shown in Cyrillic when the buffer recodes.
    public String localize(String text) {
        return recode ? TextUtils.recodeToCyrillic(text) : text;
    }

    public String getPath() {
        return path;
    }

    public void applyFlags(boolean hideImages, boolean wrapText, boolean recode) {
        this.recode = recode;
    }

    // Makes each missing folder of dir ("root/a/b/"), from the root down.
    public static void ensureLoaded(String dir) {
        // end is the index just past each slash, so "root/a/b/" opens "root/", "root/a/" and
        // "root/a/b/" in turn; text after the last slash is never made, and a name without a slash
        // makes nothing.
        for (int end = dir.indexOf('/') + 1; end > 0; end = dir.indexOf('/', end) + 1) {
            FileHandle folder = null;
            try {
                folder = FileFactory.openStore(dir.substring(0, end), javax.microedition.io.Connector.READ_WRITE);
                if (!folder.exists()) {
                    folder.mkdir();
                }
            } catch (Throwable e) {
                // the next folder down fails the same way
            } finally {
                if (folder != null) {
                    folder.close();
                }
            }
        }
    }

    // empty: temporary files go beside the file they belong to
    public static String defaultDir = "";

    /**
     * Makes the defaultDir folder if it is missing; any failure is ignored.
     */
    public static void flush() {
        FileHandle dir = null;
        try {
            dir = (FileHandle) FileFactory.openFile(null, defaultDir);
            if (!dir.exists())
                dir.mkdir();
        } catch (Throwable e) {
        }
        if (dir != null)
            dir.close();
    }

    /**
     * The extension is given with its dot and compared case-insensitively: ".ZIP" passes, "zip"
     * does not.
     */
    public static boolean isValidName(String extension) {
        String ext = extension.toLowerCase();
        return ext.equals(".zip") || ext.equals(".jar");
    }

    public static boolean isFile(String name) {
        return !TextUtils.endsWithSlash(name);
    }

    /**
     * Returns false when nothing is at path; the handle is closed on every path out.
     */
    public static boolean deleteStore(String path, boolean recursive, boolean quiet, boolean close, Object owner, Object listener) throws IOException {
        FileHandle file = (FileHandle) FileFactory.openFile(null, path);
        try {
            if (!file.exists())
                return false;
            file.delete();
            return true;
        } finally {
            file.close();
        }
    }

    /**
     * Copies first and deletes the source only after the whole copy, so a failed copy leaves the
     * source in place; an existing target is cut to empty before writing.
     */
    public static boolean moveStore(String source, String target, int mode, Object owner, Object listener) throws IOException {
        FileHandle from = (FileHandle) FileFactory.openFile(null, source);
        FileHandle to = (FileHandle) FileFactory.openFile(null, target);
        try {
            if (to.exists())
                to.truncate(0);
            else
                to.create();
            InputStream in = from.openInputStream();
            OutputStream out = to.openOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            out.close();
            in.close();
            from.delete();
            return true;
        } finally {
            to.close();
            from.close();
        }
    }

    /**
     * Every element must be a String, or copyInto throws ArrayStoreException.
     */
    public static String[] toStringArray(Enumeration en) {
        Vector items = new Vector();
        while (en.hasMoreElements())
            items.addElement(en.nextElement());
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    // set to stop a long file operation that reports to a TransferPanel
    public static boolean ready;

    /**
     * Everything after the last slash, query included: "a/b.txt?x" gives "b.txt?x"; a url ending
     * in '/' gives "".
     */
    public static String nameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Keeps the trailing slash: "root/a/f.txt" gives "root/a/"; null or a name without a slash
     * gives "".
     */
    public static String folderOf(String path) {
        return path == null ? "" : path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * True only for an existing directory, not for a file of that name.
     */
    public static boolean folderExists(String folder) throws IOException {
        FileHandle dir = (FileHandle) FileFactory.openFile(null, folder, javax.microedition.io.Connector.READ);
        try {
            return dir.exists() && dir.isDirectory();
        } finally {
            Settings.closeQuietly(dir);
        }
    }

    /**
     * Cuts at the last dot anywhere in name: "a.tar.gz" gives "a.tar", and "d.x/f" gives "d".
     */
    public static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Without the dot: "a.tar.gz" gives "gz"; no dot gives "".
     */
    public static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * With the dot, and "" when the last dot lies in a folder name: "d.x/f" gives "".
     */
    public static String suffixOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 || name.indexOf('/', dot) >= 0 ? "" : name.substring(dot);
    }

    /**
     * Drops characters below space and turns \ / : * ? " < > | into '_': "a/b:c" gives "a_b_c".
     */
    public static String sanitizeName(String name) {
        StringBuffer out = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c >= ' ')
                out.append("\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return out.toString();
    }

    // the media player playing from the folder view
    public static MediaScreen player;

    public String exportFileName;
    public String importFileName;

    // the bytes the last line took, its line break included
    public int lastReadLength;

    public static boolean isAudioFile(String name) {
        // The spaces around the extension allow only whole matches, so "mp" does not match "mp3",
        // and a name without an extension never matches.
        return " wav wave mp3 mid midi kar amr mmf imy bas m4a aac jts wma ".indexOf(TextUtils.concat3(" ", extension(name).toLowerCase(), " ")) >= 0;
    }

    public static boolean isVideoFile(String name) {
        return " 3gp mpg mpeg mp4 wmv ".indexOf(TextUtils.concat3(" ", extension(name).toLowerCase(), " ")) >= 0;
    }

    /**
     * Reads to the end of the file; the whole content is held in memory.
     */
    public static byte[] readFile(String path) throws IOException {
        FileHandle file = (FileHandle) FileFactory.openFile(null, path, javax.microedition.io.Connector.READ);
        InputStream in = null;
        try {
            in = file.openInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            Settings.closeQuietly(in);
            file.close();
        }
    }

    /**
     * Replaces the whole content: an existing file is cut to empty first.
     */
    public static void saveBytes(String path, byte[] data) throws IOException {
        FileHandle file = (FileHandle) FileFactory.openFile(null, path);
        OutputStream out = null;
        try {
            if (file.exists())
                file.truncate(0);
            else
                file.create();
            out = file.openOutputStream();
            out.write(data);
        } finally {
            Settings.closeQuietly(out);
            file.close();
        }
    }

    /**
     * Reads at most max bytes after skip, stopping after a '\n'; the '\n' counts in lastReadLength
     * but is not returned, while '\r' is kept. "ab\ncd" with max 10 gives "ab" and a length of 3.
     */
    public static String readText(DataStore host, InputStream in, int skip, int max, boolean utf8) throws IOException {
        Settings.skipFully(in, skip);
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int taken = 0;
        int c;
        while (taken < max && (c = in.read()) >= 0) {
            taken++;
            if (c == '\n')
                break;
            line.write(c);
        }
        host.lastReadLength = taken;
        byte[] bytes = line.toByteArray();
        // ISO-8859-1 maps each byte to the char of the same value.
        if (!utf8)
            return new String(bytes, "ISO-8859-1");
        // One char per byte is enough, as every decoded char takes at least one byte.
        char[] chars = new char[bytes.length];
        return new String(chars, 0, Settings.decodeUtf8Into(bytes, 0, bytes.length, chars, false));
    }

    public String getBasePath() {
        return folderOf(path);
    }

    public void refresh() {
        AppCanvas.refresh();
    }

    public static Object[] loadFontParts() {
        String folder = folderOf(Settings.getFolderView().getCurrentPath());
        Object[] parts = new Object[BitmapFont.fontFileNames.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // A part that cannot be read stays null, so callers get one slot per font file
                // name either way.
                parts[i] = readFile(TextUtils.concat2(folder, BitmapFont.fontFileNames[i]));
            } catch (Throwable e) {
            }
        }
        return parts;
    }

    // names as the icon map "g" gives them: "$n", "@n" or "&n" (groups at 0, 109 and 444), a bare
    // number in the first group
    public static int findIndex(String name, boolean load) {
        if (load && AppCanvas.icons[0] == null)
            Settings.loadResources(false, false);
        // An empty name or one not starting with '$', '@' or '&' gives group -1, and the whole
        // name is then parsed as the number.
        int group = name.length() == 0 ? -1 : "$@&".indexOf(name.charAt(0));
        int n = TextUtils.parseIntOrDefault(name.substring(group < 0 ? 0 : 1).trim(), -1);
        // "@5" gives 114, "&2" gives 446, "7" gives 7; a name that does not parse gives -1, and so
        // does a slot past the icon table.
        int slot = n < 0 ? -1 : n + (group == 1 ? 109 : group == 2 ? 444 : 0);
        return slot < AppCanvas.icons.length ? slot : -1;
    }

    public static void releaseViewer() {
        Settings.collectGarbage();
    }

    public static void finishPlayback(boolean stop) {
        if (stop && player != null)
            player.stopPlayer();
        Settings.collectGarbage();
        AppCanvas.refresh();
    }

    public static String message;

    public static boolean hasMessage() {
        return message != null && message.length() > 0;
    }

    public static String lookupTitle(String folder) {
        return TextUtils.isEmpty(folder) ? "" : TextUtils.appendSlash(folder);
    }

    // while set, a form sent to the server page keeps the entry last looked up
    public static boolean readOnly;

    public static Object[] currentEntry;

    public static Object[] findEntry(String url) {
        // A null history list is treated as empty; the first row whose address equals url wins.
        for (int i = 0; Settings.historyList != null && i < Settings.historyList.size(); i++) {
            Object[] row = (Object[]) Settings.historyList.elementAt(i);
            if (row != null && url.equals(row[0]))
                return row;
        }
        return null;
    }

    public static boolean matches(Session session, String url, String pageName) {
        // Needs the same page name and the same scheme and host, the latter compared ignoring
        // case.
        return session != null && session.page != null && pageName != null && pageName.equals(session.page.name)
                && url != null && Url.getSchemeAndHost(url).equalsIgnoreCase(Url.getSchemeAndHost(pageName));
    }

    public static void processUrl(String url) {
        Session.openNew(url);
    }

    public static byte[] exportData() {
        java.io.ByteArrayOutputStream image = new java.io.ByteArrayOutputStream();
        // The inner call with nulls supplies the second argument of the call that writes the
        // image.
        Settings.backupStores(new java.io.DataOutputStream(image), Settings.backupStores(null, null));
        return image.toByteArray();
    }

    public static Vector loadRows() {
        return Settings.loadRecordVector(true, "sp4", 0);
    }

    public static String readSendData() {
        DataStore buffer = Settings.getCurrentBuffer();
        // Committing first makes pending writes part of the data sent.
        buffer.commit();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; buffer.data != null && i < buffer.data.length; i++)
            hex.append(TextUtils.hexByte(buffer.data[i] & 0xff));
        // Clearing data means each committed byte is sent only once; the next write starts an
        // empty buffer.
        buffer.data = null;
        return hex.toString();
    }

    public static String readReportData() {
        return Settings.buildStatusText();
    }
}
