import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;

/**
 * The folder view's current file or listed folder, its path without "file:///".
 */
public final class FolderView extends FileEntry {

    public String getCurrentPath() {
        return path;
    }

    public void setCurrentPath(String path) {
        setPath(path);
    }

    public void showNext() {
        show(1);
    }

    public void showPrevious() {
        show(-1);
    }

    public void playNext() {
        play(1);
    }

    public void playPrevious() {
        play(-1);
    }

    /**
     * Steps through the image files of the current file's folder in listing order. It does nothing
     * unless a MediaScreen is on display, or when the step would leave the list.
     */
    private void show(int step) {
        Displayable current = AppCanvas.display.getCurrent();
        if (!(current instanceof MediaScreen))
            return;
        String folder = DataStore.folderOf(path);
        Vector images = new Vector();
        String[] names = list(folder);
        for (int i = 0; names != null && i < names.length; i++) {
            if (isImage(names[i]))
                images.addElement(names[i]);
        }
        // Relies on path starting with folder. A file missing from the list gives -1, so step 1
        // lands on the first image and step -1 gives -2 and returns.
        int index = images.indexOf(path.substring(folder.length())) + step;
        if (index < 0 || index >= images.size())
            return;
        setPath(TextUtils.concat2(folder, (String) images.elementAt(index)));
        ((MediaScreen) current).loadImage(path);
    }

    /**
     * playlistIndex plus step. Without a playlist, or outside it, nothing changes.
     */
    private void play(int step) {
        String[] list = MediaScreen.playlist;
        int index = MediaScreen.playlistIndex + step;
        if (list == null || index < 0 || index >= list.length)
            return;
        // the player on screen may be the canvas's bar (audio): the one playing is DataStore.player
        MediaScreen playing = DataStore.player;
        // DataStore.player no longer names the old player by the time it stops, and it is cleared
        // even when nothing was playing.
        DataStore.player = null;
        if (playing != null)
            playing.stopPlayer();
        MediaScreen.playlistIndex = index;
        // List entries are bare names, so the folder of the current path is put in front.
        setPath(TextUtils.concat2(DataStore.folderOf(path), list[index]));
        new MediaScreen(TextUtils.concat2("file:///", path), true);
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp");
    }

    /**
     * Null on any failure to open or list the folder, never an empty array for that case. Entries
     * are names relative to folder.
     */
    private static String[] list(String folder) {
        Vector names = new Vector();
        FileHandle dir = null;
        try {
            dir = (FileHandle) FileFactory.openFile(null, folder, Connector.READ);
            for (Enumeration en = dir.listEntries(); en.hasMoreElements();)
                names.addElement(en.nextElement());
        } catch (Throwable e) {
            return null;
        } finally {
            if (dir != null)
                dir.close();
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    // "" lists the card's roots
    private void showFolder(String folder, Session session, Page request) {
        setPath(folder);
        Flags page = new Flags();
        page.name = TextUtils.concat2("file:///", folder);
        page.label = page.name;
        FileHandle dir = null;
        try {
            if (folder.length() == 0) {
                for (Enumeration en = FileFactory.listRoots(); en.hasMoreElements();) {
                    String root = (String) en.nextElement();
                    page.addLink(root, TextUtils.concat2("file:///", root));
                }
            } else {
                String parent = TextUtils.stripTrailingSlash(folder);
                page.addLink("..", TextUtils.concat2("file:///", parent.substring(0, parent.lastIndexOf('/') + 1)));
                dir = (FileHandle) FileFactory.openFile(null, folder, Connector.READ);
                for (Enumeration en = dir.listEntries("*", true); en.hasMoreElements();) {
                    String name = (String) en.nextElement();
                    int dot = name.lastIndexOf('.');
                    String address = TextUtils.concat3("file:///", folder, name);
                    // Each entry is opened on its own only to read its hidden and writable marks,
                    // and it is closed before the next one.
                    FileHandle entry = (FileHandle) FileFactory.openFile(null, TextUtils.concat2(folder, name), Connector.READ);
                    String marks = TextUtils.concat2(entry.isHidden() ? " [h]" : "", entry.canWrite() ? "" : " [r]");
                    entry.close();
                    // A name whose extension passes DataStore.isValidName gets a trailing slash,
                    // so open() lists it as a folder instead of playing or showing it.
                    page.addLink(TextUtils.concat2(name, marks), dot > 0 && DataStore.isValidName(name.substring(dot)) ? TextUtils.concat2(address, "/") : address);
                }
            }
        } catch (Throwable e) {
            // A failure keeps the links added so far and appends the error text; the page is still
            // shown.
            page.addText(e.toString());
        } finally {
            if (dir != null)
                dir.close();
        }
        session.show(page, request);
    }

    /**
     * False for a file that is neither image, audio nor video, so the caller can load it another
     * way. An empty or slash-ended path is a folder listing.
     */
    public boolean open(String path, Session session, Page request) {
        if (path.length() == 0 || TextUtils.endsWithSlash(path)) {
            showFolder(path, session, request);
            return true;
        }
        String name = DataStore.nameFromUrl(path);
        boolean audio = DataStore.isAudioFile(name);
        if (!isImage(name) && !audio && !DataStore.isVideoFile(name))
            return false;
        setPath(path);
        if (isImage(name)) {
            MediaScreen viewer = new MediaScreen();
            Settings.showScreen(viewer);
            viewer.loadImage(path);
            return true;
        }
        String[] names = list(DataStore.folderOf(path));
        // If the folder can't be listed, the playlist holds only the chosen file.
        MediaScreen.playlist = MediaScreen.filterPlaylist(names == null ? new String[] {name} : names, audio);
        // Stays -1 when filterPlaylist dropped the name; play(0) then sees index -1 and does
        // nothing.
        MediaScreen.playlistIndex = -1;
        for (int i = 0; i < MediaScreen.playlist.length; i++) {
            if (MediaScreen.playlist[i].equals(name))
                MediaScreen.playlistIndex = i;
        }
        // a file chosen here plays in front, also after the player was sent to the background
        MediaScreen.kioskMode = false;
        play(0);
        return true;
    }
}
