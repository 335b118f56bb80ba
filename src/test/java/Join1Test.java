import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas joins of text input: the list page of a stored list, the in-canvas address editor. */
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
}
