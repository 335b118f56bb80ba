/**
 * The secondary view over the current slot's text buffer: its path,
 * the platform it was built for, the selected tab and a status value for the status text.
 */
public final class Options {
    public static boolean enabled;
    public String path;
    /**
     * Null where the property is not set.
     */
    public String platform = System.getProperty("microedition.platform");
    public String statusValue = "";
    public int tab;

    // trimOnly keeps the view closed and only takes the buffer's state.
    public void refresh(boolean relayout, boolean trimOnly) {
        DataStore buffer = Settings.getCurrentBuffer();
        path = buffer.getPath();
        // The buffer's byte count as text, "0" when it has no data.
        statusValue = String.valueOf(buffer.data == null ? 0 : buffer.data.length);
        // enabled is static, so it is shared by every Options.
        enabled = !trimOnly;
        if (relayout && AppCanvas.instance != null) {
            AppCanvas.instance.repaint();
        }
    }

    public void reload() {
        refresh(true, false);
    }

    public void selectTab(int tab) {
        this.tab = tab;
        reload();
    }
}
