import java.util.TimerTask;

/**
 * A timer task and runnable that runs the action its code names.
 */
public final class Job extends TimerTask {

    public final int code;
    public Object target;
    public final java.util.Vector args = new java.util.Vector();
    public String commandCodes;
    public long dueTime;
    public boolean cancelled;
    public boolean done;
    public boolean daemon;

    public Job(int code) {
        this.code = code;
    }

    /**
     * A null arg leaves args empty. Code 2 needs an Integer here.
     */
    public Job(Object target, int code, int unused, Object arg) {
        this(code);
        this.target = target;
        if (arg != null) {
            args.addElement(arg);
        }
    }

    /** Starts the deferred save of the bookmark page (code 1), due 10 s from now. */
    public static void resume() {
        // Runs every second after a first wait of 1 s. The save happens on the first tick at or
        // after dueTime, so moving dueTime later postpones it.
        AppCanvas.pendingTask = new Job(1);
        AppCanvas.pendingTask.dueTime = System.currentTimeMillis() + 10000L;
        AppCanvas.instance.timer.schedule(AppCanvas.pendingTask, 1000L, 1000L);
    }

    public long startTime;
    public boolean reversed;

    public Session session;           // 33: the in-canvas editor's view
    public Session owner;             // 52: the view whose keyboard typed
    public VirtualKeyboard keyboard;  // 53: the keyboard whose key is held

    public void run() {
        switch (code) {
        case 54: // 1.5 s after the viewer or video player drew its overlay: hide it
            if (!cancelled && target instanceof MediaScreen)
                ((MediaScreen) target).hideOverlay();
            return;
        case 46: // the 300 ms double-tap window of a MediaScreen is over
            if (target instanceof MediaScreen)
                ((MediaScreen) target).tapCount = 0;
            return;
        case 33: { // in-canvas editor tick, every 100 ms: slide, multi-tap timeout, icon scroll
            TextEditor e = AppCanvas.instance.editor;
            // The tick cancels itself once the editor is gone or belongs to another view.
            if (e == null || e.owner != session) {
                cancel();
                return;
            }
            e.animate();
            // Only a committed character needs the items and layout rebuilt.
            if (e.commitPendingChar(false)) {
                e.rebuildItems(true);
                e.updateLayout();
            }
            if (e.getInlineField() != null)
                e.scrollPhase++;
            e.repaintRegion();
            return;
        }
        case 52: { // 500 ms after a key of the on-screen keyboard: drop its preview bubble
            TextEditor e = AppCanvas.instance.editor;
            if (e != null && e.owner == owner && e.predictor != null) {
                e.predictor.clearPopup();
                AppCanvas.instance.repaint();
            }
            return;
        }
        case 53: // an on-screen key held for holdDelay: it types its alternate character
            keyboard.enableLongPress();
            return;
        case 0: // canvas frame
            AppCanvas.instance.frame();
            return;
        case 1: // deferred bookmark save, postponed while dueTime moves on
            if (System.currentTimeMillis() >= dueTime) {
                cancel();
                AppCanvas.pendingTask = null;
                Settings.saveList(Settings.bookmarkPage.entries, false);
            }
            return;
        case 2: // repeat the key held on the on-screen keyboard
            // args[0] must be the Integer key code.
            AppCanvas.instance.repeatKey(((Integer) args.elementAt(0)).intValue());
            return;
        case 6: // hand the address to the phone's own handler
            try {
                // commandCodes holds the address here.
                CryptoContext.midlet.platformRequest(commandCodes);
            } catch (Exception e) {
                AppCanvas.showError(e.toString());
            }
            return;
        case 35: { // download watchdog, every second: a transfer with no data for timeoutPeriod ms is dropped
            java.util.Vector tasks = JobQueue.activeTasks;
            for (int i = 0; tasks != null && i < tasks.size(); i++) {
                DownloadTask task = (DownloadTask) tasks.elementAt(i);
                // Only running transfers with a deadline above 0 are checked.
                if (task != null && task.isRunning() && task.deadline > 0) {
                    task.deadline = System.currentTimeMillis();
                    if (task.getRemainingSeconds() > Settings.timeoutPeriod) {
                        task.discard();
                    }
                }
            }
            return;
        }
        case 36: { // download scheduler: a held task whose start time has come goes back to the queue
            java.util.Vector tasks = JobQueue.activeTasks;
            for (int i = 0; tasks != null && i < tasks.size(); i++) {
                DownloadTask task = (DownloadTask) tasks.elementAt(i);
                if (task != null && task.isLimited() && task.limit <= TextUtils.currentAdjustedTime()) {
                    task.toggle();
                }
            }
            JobQueue.startNextReady();
            JobQueue.applyConfig(true);
            if (!JobQueue.hasReadyTask()) {
                JobQueue.stopRefresh(false);
            }
            return;
        }
        case 38: // download panel refresh, every 200 ms until the panel stops it
            // startTime -1 is the stop signal. done is set before cancel.
            if (startTime == -1L) {
                done = true;
                cancel();
            } else if (JobQueue.listCursor != null) {
                JobQueue.listCursor.repaintIfDirty();
            }
            return;
        case 37: // close the streams and connections in args
            for (int i = 0; i < args.size(); i++) {
                Settings.closeQuietly(args.elementAt(i));
            }
            // done is set only after every element was closed.
            done = true;
            return;
        case 50: // keep the server link: reopen it once it dropped
            if (Settings.needsConnection()) {
                Settings.openConnection();
            }
            return;
        }
    }
}
