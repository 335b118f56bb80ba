package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the MMAPI (JSR-135) VideoControl, which the MicroEmulator 2.0.4 jar lacks. Only the
 * members MediaScreen calls; the emulator's players never return one, so MediaScreen's
 * null checks take the audio path.
 */
public interface VideoControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);
}
