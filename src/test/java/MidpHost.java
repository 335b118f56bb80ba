import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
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
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/** MicroEmulator without its window; the JSR-75 roots ("c/") are subfolders of fsRoot. Starts once per JVM. */
public final class MidpHost {

    /**
     * Assigned last in start(), so a start that threw earlier is tried again on the next call.
     */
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

    /**
     * The default device, its event queue's put tried again when it meets MicroEmulator 2.0.4's race:
     * the event thread clears the scheduled paint under another lock than put's, so a repaint from
     * another thread can find it gone between put's check and its merge (a NullPointerException).
     */
    public static class Device extends J2SEDevice {
        /**
         * Only the event dispatcher differs; every other UI is the default factory's.
         */
        public UIFactory getUIFactory() {
            final UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                public EventDispatcher createEventDispatcher(Display display) {
                    EventDispatcher events = new EventDispatcher() {
                        public void put(Event event) {
                            try {
                                super.put(event);
                            } catch (NullPointerException e) {
                                // A single retry; a second NullPointerException goes to the
                                // caller.
                                super.put(event);
                            }
                        }
                    };
                    // Daemon, so the dispatcher thread does not keep the JVM alive after the
                    // tests.
                    Thread thread = new Thread(events, EventDispatcher.EVENT_DISPATCHER_NAME);
                    thread.setDaemon(true);
                    thread.start();
                    return events;
                }

                public AlertUI createAlertUI(Alert alert) {
                    return ui.createAlertUI(alert);
                }

                public CanvasUI createCanvasUI(Canvas canvas) {
                    return ui.createCanvasUI(canvas);
                }

                public CommandUI createCommandUI(Command command) {
                    return ui.createCommandUI(command);
                }

                public FormUI createFormUI(Form form) {
                    return ui.createFormUI(form);
                }

                public ListUI createListUI(javax.microedition.lcdui.List list) {
                    return ui.createListUI(list);
                }

                public TextBoxUI createTextBoxUI(TextBox box) {
                    return ui.createTextBoxUI(box);
                }
            };
        }
    }

    public static synchronized File start() throws Exception {
        return start(HostMidlet.class.getName());
    }

    /**
     * Synchronized and checked on fsRoot, so the emulator starts once. Later calls return the
     * first root and ignore their midlet argument.
     */
    public static synchronized File start(String midlet) throws Exception {
        if (fsRoot != null) {
            return fsRoot;
        }
        // Must be set before any AWT class loads.
        System.setProperty("java.awt.headless", "true");
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // An array so the context can return the display built after it, since J2SEDeviceDisplay
        // needs that context.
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
        // Record stores are kept in memory, so nothing outlives the JVM.
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add(midlet);
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
        // the card is there before the program starts, as with ./start
        File root = File.createTempFile("card", "");
        root.delete();
        new File(root, "c").mkdirs();
        Map config = new HashMap();
        config.put("fsRoot", root.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        common.initMIDlet(true);
        // Waits up to 100 × 50 ms = 5 s for MicroEmulator to create the MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        fsRoot = root;
        return root;
    }

    public static File serverLog;

    /** A free port and the one after it: page_server.py takes port + 1 as its socket port. */
    public static String pageServer() throws Exception {
        int port;
        while (true) {
            // Port 0 lets the system pick a free port, and this socket holds it while port + 1 is
            // tested.
            java.net.ServerSocket http = new java.net.ServerSocket(0);
            port = http.getLocalPort();
            try {
                // Binding and closing port + 1 proves it free; otherwise another pair is tried.
                new java.net.ServerSocket(port + 1).close();
                break;
            } catch (java.io.IOException e) {
                // taken: another pair
            } finally {
                http.close();
            }
        }
        serverLog = File.createTempFile("server", ".log");
        // The server's output goes to serverLog, which tests read to check the requests made.
        final Process server = new ProcessBuilder("python3", "stubs/server/page_server.py", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(serverLog).start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        // Waits up to 200 × 50 ms = 10 s for the server to accept. It returns even if the server
        // never does.
        for (int i = 0; i < 200; i++) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        return "http://127.0.0.1:" + port + "/";
    }

    /** The host shows a new screen on its own thread. */
    public static void startBrowser() throws Exception {
        start("Browser");
        // Waits up to 100 × 100 ms = 10 s until the browser's canvas is the current screen.
        for (int i = 0; i < 100 && (AppCanvas.instance == null || ViewStack.stacks == null || AppCanvas.display == null
                || AppCanvas.display.getCurrent() != AppCanvas.instance); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A null post makes the request without a body. Returns once loading has ended.
     */
    public static Session open(String url, String post) throws InterruptedException {
        Session tab = ViewStack.getActiveItem();
        tab.openWithArgs(url, null, post);
        waitLoaded(tab);
        return tab;
    }

    public static void waitLoaded(Session tab) throws InterruptedException {
        // getPage() is non-null while a load is running. After 5 s the assert fails.
        for (int i = 0; i < 100 && tab.getPage() != null; i++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertNull(tab.getPage());
    }

    public static synchronized void startProgram() throws Exception {
        start();
        // The program itself is started only once, while Settings.started is false.
        if (!Settings.started) {
            CryptoContext.start(MIDletBridge.getCurrentMIDlet(), display);
        }
    }
}
