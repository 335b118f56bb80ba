import javax.microedition.lcdui.Image;

/**
 * A page request (address, key, post data, the history entry it reopens) with its progress and
 * state while it loads (the address bar shows it), and the find/replace state of the page text.
 */
public final class Page {
    public String url;
    public String keyName;
    public String postData;
    public Object[] entry;
    public boolean reload;
    public boolean replace;
    // a server message on the answer that waits for the tab's report
    public ServerMessage report;
    // the request's mode values as Settings passes them, and the status and page kind set on it
    public final int[] modes;
    public int status;
    public int kind;
    // 4 sending, 3 receiving, 5 done; bytes received and expected
    public int inputType = 4;
    /**
     * PageLoader keeps total and size equal to the bytes received so far.
     */
    public int total;
    public int size;
    public boolean reloading, halted, forwarding, waiting, queued, paused, suspended, saving, downloading,
            receiving, uploading, sending, posting, failed, finished;
    public String searchText;
    public String replaceText;
    public boolean matchCase;
    public boolean optionF;
    public boolean fromStart;
    public char[] text;
    public int cursor;

    public Page(String url, String keyName, String postData) {
        this.url = url;
        this.keyName = keyName;
        this.postData = postData;
        // An empty array, never null, for a request built from an address.
        this.modes = new int[0];
    }

    public Page(int a, int b, int c, int d, int kind, boolean reload) {
        // The four mode values in the order Settings passes them.
        this.modes = new int[]{a, b, c, d};
        this.kind = kind;
        this.reload = reload;
    }

    public String getValueText() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public int getTotal() {
        return total;
    }

    public int measureHeight() {
        return total;
    }

    public Image getIcon() {
        // Settings.getStateIcon must return an index within AppCanvas.icons.
        return AppCanvas.icons[Settings.getStateIcon(this)];
    }

    public void setStatus(int status, int kind) {
        this.status = status;
        this.kind = kind;
    }
}
