import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas joins of text input: the list page of a stored list, the in-canvas address editor and its commands, the paged text box. */
public class Join1Test {

    @BeforeClass
    public static void start() throws Exception {
        MidpHost.startProgram();
    }

    /** The text box's history list on the canvas: mark, delete the marked row, pick a row into the box. */
    @Test
    public void listPageMarksDeletesAndPicks() {
        AppCanvas c = AppCanvas.instance;
        FormScreen.history = new Vector();
        FormScreen.history.addElement("b");
        FormScreen.history.addElement("a");
        FormScreen.history.addElement("c");
        Settings.createForm("t", "x", 100, 100, 0);
        FormScreen box = AppCanvas.form;
        c.textCommand(44, box);
        Session list = ViewStack.getActiveItem();
        assertEquals(53394, list.page.kind);
        list.page.targetIndex = 1;
        c.listKey(list, '#', 0);
        assertEquals("* a", ((String[]) list.page.items.elementAt(1))[0]);
        c.listKey(list, -8, 0);
        assertEquals("[b, c]", FormScreen.history.toString());
        list = ViewStack.getActiveItem();
        list.page.targetIndex = 1;
        c.listKey(list, c.getKeyCode(Canvas.FIRE), 0);
        // picked from the history: inserted at the box's caret, and the list page is gone
        assertEquals("xc", box.getPhoneNumber());
        assertNull(ViewStack.getActiveItem().parent);
    }

    /** A tap on the address line opens the editor over the page; the right soft key closes it. */
    @Test
    public void addressEditorOpensOverThePageAndCloses() throws Exception {
        AppCanvas c = AppCanvas.instance;
        Session page = ViewStack.getActiveItem();
        String shown = page.page.name;
        java.lang.reflect.Method release = Canvas.class.getDeclaredMethod("pointerReleased", new Class[] {int.class, int.class});
        release.setAccessible(true);
        release.invoke(c, new Object[] {new Integer(40), new Integer(1)});
        assertNotNull(c.editor);
        assertEquals(page, c.editor.parentItem);
        assertEquals(shown, page.page.name);
        c.editor.insertText("abc");
        c.editorKey(-7, false);
        assertNull(c.editor);
        assertNull(ViewStack.findItem(16, ViewStack.currentIndex));
        assertEquals("abc", page.page.value);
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

    /**
     * The field's text filters the history and bookmark rows into the suggestions; the pointer picks
     * one into the field. (Keys type only
     * through the key maps, which are hidden strings left blank: the editor's guard drops them.)
     */
    @Test
    public void addressEditorSuggestsHistoryAndBookmarkRows() throws Exception {
        AppCanvas c = AppCanvas.instance;
        Object[] visited = Settings.createEntry(true), marked = Settings.createEntry(true);
        visited[0] = "http://example.test/alpha";
        marked[0] = "http://example.test/beta";
        Settings.historyList.addElement(visited);
        Settings.bookmarkPage.entries.addElement(marked);
        tapAddressLine();
        c.editor.setContent("http://example.test/");
        Vector items = (Vector) field(c.editor, "items");
        assertTrue(items.contains("example.test/alpha") && items.contains("example.test/beta"));
        c.editor.setContent("http://example.test/b");
        items = (Vector) field(c.editor, "items");
        assertTrue(items.contains("example.test/beta") && !items.contains("example.test/alpha"));
        // a tap on the row selects it, a tap on the field takes it
        int header = ((Integer) field(c.editor, "headerHeight")).intValue();
        int row = header + ((Integer) field(c.editor, "rowHeight")).intValue() / 2;
        c.pointerPressed(40, row);
        c.pointerReleased(40, row);
        c.pointerPressed(40, header / 2);
        c.pointerReleased(40, header / 2);
        assertEquals("example.test/beta", c.editor.getText());
        c.editorKey(-7, false);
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

    /** The on-screen keyboard (turned on by the page settings): taps on its layer keys switch the layer and input mode. */
    @Test
    public void onScreenKeyboardSwitchesLayers() throws Exception {
        ViewStack.getActiveItem().openWithArgs("set:page", null, "q2=1");
        for (int i = 0; i < 100 && !Settings.flagEc; i++) {
            Thread.sleep(50);
        }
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

    /** Applies the text settings page (set:page); each application builds a new text box. */
    private static void textPage(String values) throws Exception {
        FormScreen before = AppCanvas.form;
        ViewStack.getActiveItem().openWithArgs("set:page", null, values);
        for (int i = 0; i < 100 && AppCanvas.form == before; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    private static void command(int index) {
        AppCanvas.instance.commandAction(AppCanvas.commands[index], AppCanvas.instance);
    }

    /** The editor's commands on the canvas act on the address text: select, copy, clear, paste, cut, copy all, caret toggle. */
    @Test
    public void editorCommandsActOnTheAddressText() throws Exception {
        textPage("q=1&w=1&d=1");
        AppCanvas c = AppCanvas.instance;
        tapAddressLine();
        TextEditor e = c.editor;
        e.setContent("http://a.test/x");
        command(39);
        command(AppCanvas.CMD_CARET_END);
        assertEquals(0, e.getCaretPosition());
        command(41);
        assertEquals("http://a.test/x", FormScreen.lastText);
        assertTrue(FormScreen.history.contains("http://a.test/x"));
        command(11);
        assertEquals("", e.getText());
        command(42);
        assertEquals("http://a.test/x", e.getText());
        // cut from the start back to the end
        command(AppCanvas.CMD_CARET_END);
        command(39);
        command(AppCanvas.CMD_CARET_END);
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

    /** Opening the editor runs its input mode's command (key map of the page's keyboard "b"); its paint draws the status line. */
    @Test
    public void editorOpensInItsModeWithTheStatusLine() throws Exception {
        textPage("b=2");
        tapAddressLine();
        AppCanvas c = AppCanvas.instance;
        assertEquals(0, Settings.inputMode);
        assertEquals(2, Settings.keyboardKind);
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(AppCanvas.width, AppCanvas.height);
        c.editor.paint(screen.getGraphics());
        java.lang.reflect.Field status = TextEditor.class.getDeclaredField("decorationWidth");
        status.setAccessible(true);
        assertTrue(((Integer) status.get(null)).intValue() > 0);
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
        c.runCommand(AppCanvas.CMD_ADDRESS);
        FormScreen box = AppCanvas.form;
        c.commandAction(AppCanvas.commands[51], box);
        while (true) {
            c.commandAction(AppCanvas.commands[11], box);
            if (box.getCurrentPage() == 1) {
                break;
            }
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
