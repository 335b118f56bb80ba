/**
 * Progress display.
 */
public interface Renderable {

    /**
     * Sets the maximum progress to specified value.
     *
     * @param max
     */
    public abstract void setMax(long max);

    /**
     * Sets current progress to specified value
     *
     * @param value
     */
    public abstract void setValue(long value);

    /**
     * Adds "increment" to current progress.
     *
     * @param increment
     */
    public abstract void increment(int increment);

    /**
     * Sets status message.
     *
     * @param message
     * @param name
     */
    public abstract void setStatus(String message, String name);

    /**
     * Does necessary actions to refresh screen area in which progress is displayed.
     */
    public abstract void update();

    /**
     * Retrieves current progress.
     */
    public abstract long getProgress();

    /**
     * Gets current title
     */
    public abstract String getTitle();

    /**
     * Returns whether cancellation is requested.
     */
    public abstract boolean isCancelled();

    /**
     * Use indeterminate progress for the current action.
     *
     * @param indeterminate
     */
    public abstract void setIndeterminate(boolean indeterminate);

}
