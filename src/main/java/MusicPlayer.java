import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The alarm tone (Settings.startAlarm and its pause, resume and stop) through an MMAPI player:
 * a repeated tone at the given volume that stops by itself after the given time.
 */
public final class MusicPlayer {
    private static Player player;
    private static Timer stopTimer;
    private static boolean paused;

    // a MIDI file: two C5 eighth notes and a quarter rest at 120 beats a minute, played in a loop
    private static final byte[] SEQUENCE = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 23, 0, (byte) 0xc0, 80, 0, (byte) 0x90, 72, 100, 48, (byte) 0x80, 72, 0,
            48, (byte) 0x90, 72, 100, 48, (byte) 0x80, 72, 0, 96, (byte) 0xff, 47, 0};

    public static synchronized void start(int volume, int durationMs) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(SEQUENCE), "audio/midi");
            player.realize();
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(Settings.clampInt(volume, 0, 100));
            }
            player.setLoopCount(-1);
            player.start();
            paused = false;
            (stopTimer = new Timer()).schedule(new TimerTask() {
                public void run() {
                    stop();
                }
            }, Settings.maxInt(durationMs, 1));
        } catch (Exception e) {
            stop();
        }
    }

    // a paused tone plays on; force also restarts one that is not paused
    public static synchronized void resume(boolean force) {
        if (player != null && (paused || force)) {
            try {
                player.start();
                paused = false;
            } catch (Exception e) {
                stop();
            }
        }
    }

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
