/**
 * The shared listener that canvas events go to (instance); current() is the one in charge.
 */
public abstract class EventHandler {
    public static EventHandler instance;
    public boolean visible = true;

    /**
     * The shared instance; null until one is assigned.
     */
    public static EventHandler current() {
        return instance;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
