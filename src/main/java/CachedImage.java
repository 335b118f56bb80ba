import javax.microedition.lcdui.Image;

/**
 * The image of a history or bookmark entry (its slot 8), with the session that shows it and when
 * it was last used.
 */
public final class CachedImage {
    public Session owner;
    public Image image;
    public long lastUsed;
    public int state;

    // 2 releases the image; other states record how long it has been kept.
    public void setState(int state) {
        this.state = state;
        // Dropping the reference lets the image be collected; owner and lastUsed stay.
        if (state == 2) {
            image = null;
        }
    }
}
