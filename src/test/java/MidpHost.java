import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator without its window, for tests: the default device (176x176), record stores in
 * memory, HTTP through Connector, and the JSR-75 file system over a temporary folder whose
 * subfolders are the roots ("c/"). start() runs once per JVM and returns that folder.
 */
public final class MidpHost {

    public static File fsRoot;
    public static Display display;

    /** The MIDlet MicroEmulator starts; it only gives the tests a Display. */
    public static class HostMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    public static synchronized File start() throws Exception {
        if (fsRoot != null) {
            return fsRoot;
        }
        System.setProperty("java.awt.headless", "true");
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] screen = new DeviceDisplay[1];
        // repaints go nowhere: there is no window
        final DisplayComponent screenOut = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public void removeDisplayRepaintListener(DisplayRepaintListener l) {
            }

            public MutableImage getDisplayImage() {
                return null;
            }

            public void repaintRequest(int x, int y, int width, int height) {
            }
        };
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return screenOut;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return screen[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MidpHost.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        screen[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add(HostMidlet.class.getName());
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());

        File root = File.createTempFile("card", "");
        root.delete();
        new File(root, "c").mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", root.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        fsRoot = root;
        return root;
    }

    /** start() and then the program's own start (Browser.startApp) on the test's display. */
    public static synchronized void startProgram() throws Exception {
        start();
        if (!Settings.started) {
            CryptoContext.start(MIDletBridge.getCurrentMIDlet(), display);
        }
    }
}
