import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * The alarm tone through an MMAPI player:
 * a repeated tone at the given volume that stops by itself after the given time.
 */
public final class MusicPlayer {
    private static Player player;
    private static Timer stopTimer;
    private static boolean paused;

    // a C5 quarter note and a quarter rest at tempo 120, repeated
    private static final byte[] SEQUENCE = {ToneControl.VERSION, 1, ToneControl.TEMPO, 30,
            ToneControl.C4 + 12, 16, ToneControl.SILENCE, 16};

    /**
     * Stops any earlier tone first, so only one player and timer exist. Volume is clamped to
     * 0..100 and the duration to at least 1 ms. Any failure releases what was built. In SEQUENCE,
     * TEMPO takes beats per minute divided by 4 (30 × 4 = 120), and at the default resolution of
     * 64 a length of 16 is a quarter.
     */
    public static synchronized void start(int volume, int durationMs) {
        stop();
        try {
            player = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
            player.realize();
            ((ToneControl) player.getControl("ToneControl")).setSequence(SEQUENCE);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(Settings.clampInt(volume, 0, 100));
            }
            // -1 loops without end; only the timer or stop() ends it.
            player.setLoopCount(-1);
            player.start();
            paused = false;
            (stopTimer = new Timer()).schedule(new TimerTask() {
                public void run() {
                    // Runs on the timer's thread. stop() is synchronized, so it can't interleave
                    // with start().
                    stop();
                }
            }, Settings.maxInt(durationMs, 1));
        } catch (Exception e) {
            stop();
        }
    }

    // a paused tone plays on; force also restarts one that is not paused
    public static synchronized void resume(boolean force) {
        // A failed restart releases the player.
        if (player != null && (paused || force)) {
            try {
                player.start();
                paused = false;
            } catch (Exception e) {
                stop();
            }
        }
    }

    /**
     * keepPosition false rewinds to the start. Errors are ignored and the tone still counts as
     * paused.
     */
    public static synchronized void pause(boolean keepPosition) {
        if (player != null && !paused) {
            try {
                player.stop();
                if (!keepPosition) {
                    player.setMediaTime(0L);
                }
            } catch (Exception e) {
            }
            paused = true;
        }
    }

    public static synchronized void setPlaying(boolean playing) {
        if (playing) {
            resume(false);
        } else {
            pause(true);
        }
    }

    /**
     * Cancels the timer before closing the player. Calling it with nothing playing only resets
     * paused.
     */
    public static synchronized void stop() {
        if (stopTimer != null) {
            stopTimer.cancel();
            stopTimer = null;
        }
        if (player != null) {
            player.close();
            player = null;
        }
        paused = false;
    }
}
