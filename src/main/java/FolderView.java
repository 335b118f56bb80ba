import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;

/**
 * The folder view's current file, its path without "file:///" (FileEntry.path). The image viewer
 * steps through the images of that file's folder, the player through MediaScreen.playlist, the
 * names of the files to play in that folder.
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

    private String folder() {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * Shows the image step places from the current file in its folder, in the viewer on screen;
     * nothing happens past either end or when the folder cannot be listed.
     */
    private void show(int step) {
        Displayable current = AppCanvas.display.getCurrent();
        if (!(current instanceof MediaScreen))
            return;
        String folder = folder();
        Vector images = new Vector();
        FileHandle dir = null;
        try {
            dir = (FileHandle) FileFactory.openFile(null, folder, Connector.READ);
            for (Enumeration en = dir.listEntries(); en.hasMoreElements();) {
                String name = (String) en.nextElement();
                String lower = name.toLowerCase();
                if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp"))
                    images.addElement(name);
            }
        } catch (Throwable e) {
            return;
        } finally {
            if (dir != null)
                dir.close();
        }
        int index = images.indexOf(path.substring(folder.length())) + step;
        if (index < 0 || index >= images.size())
            return;
        setPath(TextUtils.concat2(folder, (String) images.elementAt(index)));
        ((MediaScreen) current).loadImage(path);
    }

    /**
     * Plays the playlist entry step places from the current one, stopping the player on screen;
     * nothing happens past either end.
     */
    private void play(int step) {
        String[] list = MediaScreen.playlist;
        int index = MediaScreen.playlistIndex + step;
        if (list == null || index < 0 || index >= list.length)
            return;
        Displayable current = AppCanvas.display.getCurrent();
        if (current instanceof MediaScreen)
            ((MediaScreen) current).stopPlayer();
        MediaScreen.playlistIndex = index;
        setPath(TextUtils.concat2(folder(), list[index]));
        new MediaScreen(TextUtils.concat2("file:///", path), true);
    }
}
