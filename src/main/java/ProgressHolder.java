/**
 * The progress display that archive work reports to; null shows no progress.
 */
public final class ProgressHolder {
    /**
     * Static, so one display serves all archive work at a time.
     */
    public static Renderable progress;
}
