import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextInputTest {

    @BeforeClass
    public static void start() throws Exception {
        MidpHost.startProgram();
    }

    @Test
    public void historyListPageMarksDeletesAndPicks() throws Exception {
        textPage("q=1&w=1&d=1");
        AppCanvas c = AppCanvas.instance;
        c.runCommand(0); // address
        FormScreen box = AppCanvas.form;
        String[] texts = {"hb", "ha", "hc"};
        for (int i = 0; i < texts.length; i++) {
            box.setString(texts[i]);
            c.commandAction(AppCanvas.commands[68], box);
        }
        box.setString("x");
        int rows = FormScreen.history.size();
        c.commandAction(AppCanvas.commands[44], box);
        Session list = ViewStack.getActiveItem();
        assertEquals(53394, list.page.kind);
        rowKey(list, FormScreen.history.indexOf("ha"), '#');
        assertEquals("* ha", ((String[]) list.page.items.elementAt(FormScreen.history.indexOf("ha")))[0]);
        c.keyPressed(-8);
        assertEquals(rows - 1, FormScreen.history.size());
        assertTrue(!FormScreen.history.contains("ha") && FormScreen.history.contains("hb"));
        list = ViewStack.getActiveItem();
        rowKey(list, FormScreen.history.indexOf("hc"), c.getKeyCode(Canvas.FIRE));
        assertTrue(box.getPhoneNumber(), box.getPhoneNumber().indexOf("hc") >= 0);
        assertNull(ViewStack.getActiveItem().parent);
    }

    private static void rowKey(Session list, int row, int key) {
        AppCanvas c = AppCanvas.instance;
        for (int i = 0; i < 50 && list.page.targetIndex != row; i++) {
            c.keyPressed(c.getKeyCode(list.page.targetIndex < row ? Canvas.DOWN : Canvas.UP));
        }
        assertEquals(row, list.page.targetIndex);
        c.keyPressed(key);
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void tapAddressLine() throws Exception {
        java.lang.reflect.Method release = Canvas.class.getDeclaredMethod("pointerReleased", new Class[] {int.class, int.class});
        release.setAccessible(true);
        release.invoke(AppCanvas.instance, new Object[] {new Integer(40), new Integer(1)});
    }

    /** setContent, not keys: keys type only through the key maps, hidden strings left blank here. */
    @Test
    public void addressEditorSuggestsHistoryAndBookmarkRows() throws Exception {
        AppCanvas c = AppCanvas.instance;
        MidpHost.open("setsrv:///?u=" + MidpHost.pageServer(), null);
        MidpHost.open("http://example.test/alpha", null);
        MidpHost.open("bookmark:", "a=Beta&b=http://example.test/beta");
        Session page = ViewStack.getActiveItem();
        String shown = page.page.name;
        tapAddressLine();
        assertEquals(page, c.editor.parentItem);
        assertEquals(shown, page.page.name);
        c.editor.setContent("http://example.test/");
        Vector items = (Vector) field(c.editor, "items");
        assertTrue(items.contains("example.test/alpha") && items.contains("example.test/beta"));
        c.editor.setContent("http://example.test/b");
        items = (Vector) field(c.editor, "items");
        assertTrue(items.contains("example.test/beta") && !items.contains("example.test/alpha"));
        // a tap on the row selects it, a tap on the field takes it
        int top = c.editor.owner.originY;
        int header = ((Integer) field(c.editor, "headerHeight")).intValue();
        int row = top + header + ((Integer) field(c.editor, "rowHeight")).intValue() / 2;
        c.pointerPressed(40, row);
        c.pointerReleased(40, row);
        c.pointerPressed(40, top + header / 2);
        c.pointerReleased(40, top + header / 2);
        assertEquals("example.test/beta", c.editor.getText());
        // the right soft key, as the host hands it in
        command(0);
        assertNull(c.editor);
        assertNull(ViewStack.findItem(16, ViewStack.currentIndex));
        assertEquals("example.test/beta", page.page.value);
        MidpHost.waitLoaded(page);
    }

    private static void tapKey(VirtualKeyboard kb, String label) throws Exception {
        Vector keys = (Vector) field(kb, "items");
        for (int i = 0; i < keys.size(); i++) {
            Object[] key = (Object[]) keys.elementAt(i);
            int[] box = (int[]) key[0];
            if (label.equals(((String[]) key[1])[0])) {
                AppCanvas.instance.pointerPressed(box[0] + box[2] / 2, box[1] + box[3] / 2);
                AppCanvas.instance.pointerReleased(box[0] + box[2] / 2, box[1] + box[3] / 2);
                return;
            }
        }
        fail(label);
    }

    /** q2=1 turns the on-screen keyboard on. */
    @Test
    public void onScreenKeyboardSwitchesLayers() throws Exception {
        MidpHost.waitLoaded(ViewStack.getActiveItem());
        textPage("q2=1");
        tapAddressLine();
        AppCanvas c = AppCanvas.instance;
        VirtualKeyboard kb = c.editor.predictor;
        tapKey(kb, "\u001e");
        assertEquals(4, Settings.inputMode);
        tapKey(kb, "7");
        tapKey(kb, "\u000f");
        assertEquals(0, Settings.inputMode);
        tapKey(kb, "q");
        c.editorKey(-7, false);
    }

    /** Each application of set:page builds a new text box. */
    private static void textPage(String values) throws Exception {
        FormScreen before = AppCanvas.form;
        Session tab = ViewStack.getActiveItem();
        tab.openWithArgs("set:page", null, values);
        for (int i = 0; i < 200 && AppCanvas.form == before; i++) {
            Thread.sleep(25);
        }
        MidpHost.waitLoaded(tab);
    }

    private static void command(int index) {
        AppCanvas.instance.commandAction(AppCanvas.commands[index], AppCanvas.instance);
    }

    /** Taps, as the keys that move the caret go through the blank key maps. */
    private static void tapText(int x) {
        AppCanvas c = AppCanvas.instance;
        int y = c.editor.owner.originY + 2;
        c.editorPointer(x, y, 0);
        c.editorPointer(x, y, 2);
    }

    /** The editor's commands on the canvas act on the address text: select, copy, clear, paste, cut, copy all. */
    @Test
    public void editorCommandsActOnTheAddressText() throws Exception {
        textPage("q=1&w=1&d=1");
        AppCanvas c = AppCanvas.instance;
        tapAddressLine();
        TextEditor e = c.editor;
        e.setContent("http://a.test/x");
        command(39);
        tapText(0);
        assertEquals(0, e.getCaretPosition());
        command(41);
        assertEquals("http://a.test/x", FormScreen.lastText);
        assertTrue(FormScreen.history.contains("http://a.test/x"));
        command(11);
        assertEquals("", e.getText());
        command(42);
        assertEquals("http://a.test/x", e.getText());
        // cut from the end back to the start
        command(39);
        tapText(0);
        command(79);
        assertEquals("", e.getText());
        e.setContent("b.test");
        command(68);
        assertEquals("b.test", FormScreen.lastText);
        // the text the editor closed with is the clipboard the next one pastes
        c.editorKey(-7, false);
        tapAddressLine();
        c.editor.setContent("");
        command(75);
        assertEquals("b.test", c.editor.getText());
        c.editorKey(-7, false);
    }

    /** A multi-line box whose text fits draws no scroll bar, and a tap in its column scrolls nothing. */
    @Test
    public void multiLineEditorTakesATapInTheBarColumn() throws Exception {
        textPage("q=1&w=1&d=1");
        AppCanvas c = AppCanvas.instance;
        Settings.openScreen(null, "a", 0, 1, true, true, ViewStack.getActiveItem(), true, 0);
        assertEquals(1, c.editor.getMode());
        Session box = c.editor.owner;
        c.editorPointer(box.originX + box.contentHeight - 4, box.originY + 10, 0);
        assertEquals("a", c.editor.getText());
        c.editorKey(-7, false);
    }

    /** Opening the editor runs its input mode's command (key map of the page's keyboard "b"). */
    @Test
    public void editorOpensInItsMode() throws Exception {
        textPage("b=2");
        tapAddressLine();
        AppCanvas c = AppCanvas.instance;
        assertEquals(0, Settings.inputMode);
        assertEquals(2, Settings.keyboardKind);
        c.editorKey(-7, false);
    }

    /**
     * A paged text box (page size "R"): clear empties the page shown and the page commands reach
     * the others; a long address pasted in comes back whole, and OK copies it to the clipboard.
     */
    @Test
    public void pagedTextBoxKeepsAPastedAddressWhole() throws Exception {
        textPage("q=1&w=1&d=1&R=8");
        AppCanvas c = AppCanvas.instance;
        c.runCommand(0); // address
        FormScreen box = AppCanvas.form;
        c.commandAction(AppCanvas.commands[51], box);
        for (int i = 0; i < 100 && box.getPhoneNumber().length() > 0; i++) {
            c.commandAction(AppCanvas.commands[11], box);
            c.commandAction(AppCanvas.commands[49], box);
        }
        assertEquals("", box.getPhoneNumber());
        String address = "http://127.0.0.1:8642/paged-0123456789";
        box.insert(address, 0);
        assertEquals(address, box.getPhoneNumber());
        assertEquals(address.substring(0, 8), box.getString());
        c.commandAction(AppCanvas.commands[51], box);
        assertEquals(address.substring(32), box.getString());
        c.commandAction(AppCanvas.commands[49], box);
        assertEquals(address.substring(24, 32), box.getString());
        c.commandAction(AppCanvas.commands[9], box);
        assertEquals(address, FormScreen.getClipboard());
    }
}
