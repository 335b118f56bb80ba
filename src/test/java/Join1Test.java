import static org.junit.Assert.assertEquals;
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
}
