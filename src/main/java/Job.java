import java.util.TimerTask;

/**
 * A timer task and runnable that runs the action its code names.
 */
public final class Job extends TimerTask {

    // ---- core ----

    // ---- files ----

    // ---- downloads ----

    // ---- text ----

    // ---- media ----

    // ---- settings ----

    public void run() {
        // ---- run ----
    }
}
