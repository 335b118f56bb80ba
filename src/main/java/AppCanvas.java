import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main canvas: tab strip, the current tab's page and its overlays, soft keys and commands.
 */
public final class AppCanvas extends Canvas {

    // ---- core ----

    // ---- files ----

    // ---- downloads ----

    // ---- text ----

    // ---- media ----

    // ---- settings ----

    protected void paint(Graphics g) {
        // ---- paint ----
    }
}
