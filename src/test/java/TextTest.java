import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Text input: URLs, the text box (pages, selection, clipboard, history). */
public class TextTest {

    /** The emulator's default device, without a window, so the lcdui screens can be built. */
    @BeforeClass
    public static void device() throws Exception {
        if (DeviceFactory.getDevice() != null)
            return;
        EmulatorContext ctx = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return new org.microemu.app.ui.noui.NoUiDisplayComponent(); }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return TextTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, TextTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Moves the box's caret as the phone's cursor keys do. */
    private static void caret(TextBox box, int position) throws Exception {
        Method m = TextBox.class.getDeclaredMethod("setCaretPosition", new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(box, new Object[] {new Integer(position)});
    }

    private static String resolve(String base, String ref) {
        return Url.buildString(new Url(new Url(base), ref), true);
    }

    @Test
    public void urlsResolveAndHostsEncode() {
        assertEquals("http://a.com/b/x?q#f", resolve("http://a.com/b/c/d", "../x?q#f"));
        // a redirect to another scheme or host replaces the base
        assertEquals("https://s.com/p", resolve("http://a.com/b/c/d", "https://s.com/p"));
        assertEquals("http://s.com/p", resolve("http://a.com/b/c", "//s.com/p"));
        // ".." above the root is dropped
        assertEquals("http://a.com/x", resolve("http://a.com/a/b/c", "../../../../x"));
        Url u = new Url("http://user:pw@host.org:8080/p?x=1");
        assertEquals("host.org", u.host);
        assertEquals(8080, u.port);
        assertEquals("user", u.userInfo);
        // non-ASCII host labels go out in ACE form; user info, port and path escapes stay
        assertEquals("http://u@xn--mnchen-3ya.de:81/%c3%a4%20b", Url.normalizeUrl("http://u@m\u00fcnchen.de:81/\u00e4 b"));
        assertEquals("http://xn--bcher-kva.example.com/", Url.normalizeUrl("http://b\u00fccher.example.com/"));
        assertEquals("a b/\u00e4", Url.decodeQuery("a+b%2f%c3%a4"));
    }

    /** Job 1: an address longer than the box's limit is edited page by page and read back whole. */
    @Test
    public void longAddressIsEditedInPages() {
        String address = "http://example.com/a/very/long/path/to/a/page.html";
        FormScreen box = new FormScreen("Address", address, 20, 20, TextField.URL, false);
        assertEquals(3, box.getPageCount());
        assertEquals(address.substring(0, 20), box.getString());
        box.nextPage();
        assertEquals(2, box.getCurrentPage());
        assertEquals(address.substring(20, 40), box.getString());
        // the user edits the second page in the box; the whole text follows
        box.delete(0, box.size());
        box.insert("/short/", 0);
        assertEquals(address.substring(0, 20) + "/short/" + address.substring(40), box.getPhoneNumber());
        assertEquals(address.length() - 13, box.getLength());
        box.setCurrentPage(9);
        assertEquals(box.getPageCount(), box.getCurrentPage());
    }

    /** Job 2: select, copy, cut and paste in the box; copied texts go to its history. */
    @Test
    public void selectCopyCutPasteAndHistory() throws Exception {
        FormScreen box = new FormScreen("Edit", "hello world", 100, 100, TextField.ANY, false);
        caret(box, 6);
        box.beginSelection();
        caret(box, 11);
        box.copySelection(false, true);
        assertEquals("world", FormScreen.lastText);
        assertTrue(FormScreen.history.contains("world"));
        assertEquals("hello world", box.getPhoneNumber());

        caret(box, 0);
        box.pasteLast(true);
        assertEquals("worldhello world", box.getPhoneNumber());

        caret(box, 5);
        box.beginSelection();
        caret(box, 0);
        box.copySelection(true, false);
        assertEquals("hello world", box.getPhoneNumber());

        FormScreen.clearHistory();
        assertTrue(FormScreen.history.isEmpty());
        assertEquals("", FormScreen.lastText);
    }

    /** Job 5: a stored list takes new items at the front when sortOrder is set and drops from the other end. */
    @Test
    public void storedListOrder() {
        Vector items = new Vector();
        int order = Settings.sortOrder;
        try {
            Settings.sortOrder = 1;
            MultiSelectList.addItem(items, "a");
            MultiSelectList.addItem(items, "b");
            assertEquals("b", items.elementAt(0));
            MultiSelectList.removeEdgeItem(items);
            assertEquals(1, items.size());
            assertEquals("b", items.elementAt(0));
            Settings.sortOrder = 0;
            MultiSelectList.addItem(items, "c");
            assertEquals("c", items.elementAt(1));
            MultiSelectList.removeEdgeItem(items);
            assertEquals("c", items.elementAt(0));
        } finally {
            Settings.sortOrder = order;
        }
    }
}
