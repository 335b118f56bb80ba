/*
 * Shows a vector of strings as a selectable list and keeps a set of marked item indices for
 * deleting several entries at once. show builds a list, puts it in a Hashtable under "list" (with
 * the display index under "dis") and opens a screen with that table, so the list is reached only
 * through the opened session. Each static handler recovers the list with findList and picks its
 * action by comparing items by identity with FormScreen.history, Settings.savedItems or
 * Settings.savedUrls. Most handlers end by closing views matching the same code that show passes
 * to Settings.textOf.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class MultiSelectList
extends List {

    /**
     * Shared with the caller, not copied, so deletions, sorting and clearing here change the
     * caller's vector.
     */
    public final Vector items;
    private int displayIndex;
    /**
     * Integer positions into items; toggleMark keeps each position at most once.
     */
    final Vector markedIndices;
    /**
     * Updated only by toggleMark, so it stays true exactly when markedIndices is non-empty.
     */
    public boolean hasMarks;    // any item marked?
    public String listType;
    public final FormScreen parentForm; // form that receives the selected item
    public final TextEditor itemHandler;

    public int titleId;
    public boolean appendMode;
    public int currentIndex;
    public boolean enabledFlag;
    public boolean secondaryFlag;

    /**
     * Adds no commands or listener, because the list is handed to the screen opened by show rather
     * than displayed itself; it starts with no marks.
     */
    private MultiSelectList(int titleId, int type, Vector items, FormScreen parentForm, TextEditor itemHandler, String listType, boolean appendMode, int currentIndex, boolean enabledFlag, boolean secondaryFlag, int displayIndex) {
        super(Settings.getLangString(titleId), Choice.IMPLICIT);

        this.titleId = titleId;
        this.items =  items;
        this.markedIndices = new Vector();
        this.parentForm = parentForm;
        this.itemHandler = itemHandler;
        this.listType = listType;
        this.appendMode = appendMode;
        this.currentIndex = currentIndex;
        this.enabledFlag = enabledFlag;
        this.secondaryFlag = secondaryFlag;
        this.displayIndex = displayIndex;
    }

    /**
     * Command 9 is both added and made the select command, so choosing an item reaches the
     * listener as that command.
     */
    public MultiSelectList(int titleId, int type, FormScreen parentForm, CommandListener listener, TextEditor itemHandler) {
        super(Settings.getLangString(titleId), Choice.IMPLICIT);

        this.parentForm = parentForm;
        this.itemHandler = null;

        addCommand(AppCanvas.commands[9]);
        setSelectCommand(AppCanvas.commands[9]);
        addCommand(AppCanvas.commands[4]);

        FormScreen.addCommonCommand(this);
        setCommandListener(listener);
        items = new Vector();
        markedIndices = new Vector();
    }

    /**
     * Each call builds a new list; the opened session becomes parentSession and receives the
     * previous parentSession, so views chain.
     */
    public static void show(int titleId,Vector items,FormScreen parentForm,TextEditor itemHandler,String listType,boolean appendMode,int currentIndex,boolean enabledFlag,boolean secondaryFlag,int displayIndex)
    {
        MultiSelectList list = new MultiSelectList(titleId,Choice.IMPLICIT,items,parentForm,itemHandler,listType,appendMode,currentIndex,enabledFlag,secondaryFlag,displayIndex);
        Hashtable params;
        (params = new Hashtable()).put("dis", new Integer(displayIndex));
        params.put("list", list);
        Settings.showScreen(AppCanvas.screen);
        AppCanvas.screen.parentSession = AppCanvas.screen.open(Settings.textOf(53394), null, 1, AppCanvas.screen.parentSession, params, false);
    }

    /**
     * Rebuilds the list with the same settings and a new cursor index; marks are lost because the
     * new instance starts with an empty markedIndices.
     */
    private static void reopenAt(MultiSelectList list, int index) {
        show(list.titleId, list.items, list.parentForm, list.itemHandler, list.listType, list.appendMode, index, list.enabledFlag, list.secondaryFlag, list.displayIndex);
    }

    /**
     * With sortOrder non-zero the newest item goes first, otherwise last; an empty vector gets a
     * plain append either way.
     */
    public static void addItem(Vector items, String item) {
        if ((!items.isEmpty()) && (Settings.sortOrder != 0)) {
            items.insertElementAt(item, 0);
        } else {
            items.addElement(item);
        }
    }

    /**
     * Removes from the end opposite to where addItem inserts, so the oldest entry goes; the vector
     * must not be empty, or firstElement/lastElement throws.
     */
    public static void removeEdgeItem(Vector items) {
        if (Settings.sortOrder == 0) {
            items.removeElement(items.firstElement());
        } else {
            items.removeElement(items.lastElement());
        }
    }

    /**
     * Example: marks [3, 5], toggleMark(3) leaves [5] and hasMarks true; toggleMark(5) then leaves
     * [] and hasMarks false.
     */
    public final void toggleMark(int index)
    {   int temp;
        // already marked: unmark it
        if((temp = findMark(index)) != -1){
            markedIndices.removeElementAt(temp);
        } else {
            markedIndices.addElement(new Integer(index));
        }
        hasMarks = !markedIndices.isEmpty();
    }

    /**
     * Returns the position inside markedIndices, not the item index, scanning from the end; -1
     * means the index is not marked.
     */
    public final int findMark(int index) {
        for(int i = markedIndices.size(); --i >= 0;) {
            if(((Integer) markedIndices.elementAt(i)).intValue() == index) {
                return i;
            }
        }
        return -1;
    }

    // the list is kept in the parameter table of the page's slot 10
    private static MultiSelectList findList(Session session) {
        Hashtable params;
        if ((session.page.params != null) && ((params = (Hashtable) session.page.params[10]) != null)) {
            return (MultiSelectList) params.get("list");
        }
        return null;
    }

    public static void onSelect(Session session) {
        MultiSelectList list = findList(session);
        if (list == null) return;
        // currentIndex is stored before the checks below, so it can hold -1 or an out-of-range
        // value.
        int index = session.page.getSelectedIndex();
        list.currentIndex = index;
        AppCanvas.screen.resetFor(session);
        if (list.items == null) return;
        if (index == -1) return;
        if (index >= list.items.size()) return;
        String str = (String) list.items.elementAt(index);
        Session session2 = ViewStack.findTop(null, false);

        if ((list.parentForm == null) && (session2 != null) && (session2.canvasHost != null)) {
            // the selection goes into the field of the topmost view
            if ((FormScreen.isPlainBox(session2.canvasHost.spec))
             || FormScreen.isBoundTo(session2.canvasHost.spec, list.items)) {
                session2.canvasHost.setContent(str);
            } else if (FormScreen.isFormBox(session2.canvasHost.spec)) {
                String oldStr = DataStore.suffixOf(session2.canvasHost.getText());
                session2.canvasHost.setContent(TextUtils.concat2(str, oldStr));
            } else {
                FormScreen.lastText = str;
                session2.canvasHost.insertText(str);
            }
            refreshDisplay();
            return;
        }
        if (list.parentForm != null) {
            // Picking from history switches this list to append mode for good, so later picks
            // insert rather than replace.
            if (list.items == FormScreen.history) {
                FormScreen.lastText = str;

                list.parentForm.clearSelection();
                FormScreen.addEditCommands(list.parentForm, false);
                list.appendMode = true;

            }
            // Append mode inserts at the form's cursor; otherwise the form's whole text is
            // replaced.
            if (list.appendMode == true) {
                list.parentForm.insertText(str, Settings.labelHint);
            } else {
                list.parentForm.setString(str);
            }

            Settings.showScreen(list.parentForm);
        } else {
            // Without a parent form, saved items go to the current tab's page and saved URLs to
            // the URL store.
            if (list.items == Settings.savedItems) {
                Settings.findSession(AppCanvas.screen.parentSession.tabIndex).updatePage(index);
            } else if (list.items == Settings.savedUrls) {
                Settings.urlStore.open(index);
            }
        }
    }

    public static void onCommand(Session session, int cmd) {
        MultiSelectList list = findList(session);
        if (list == null) return;
        int idx = session.page.getSelectedIndex();
        // With nothing marked, the cursor item is marked so a removal acts on it; a cursor of -1
        // becomes a mark the loops skip by their != -1 test.
        if (!list.hasMarks) {
            list.toggleMark(idx);
        }
        AppCanvas.screen.resetFor(session);
        if (list.items == null) {
            return;
        }
        int markIdx = -1;
        if (list.items == FormScreen.history) {
            if (cmd == 53398) { // remove the marked entries
                // Entries are first set to null and only then removed by removeNulls, so earlier
                // removals cannot shift later indices; e.g. marks [1, 3] on [a, b, c, d] give [a,
                // null, c, null], then [a, c].
                for (int i = 0; i < list.markedIndices.size(); i++) {
                    if (((markIdx = ((Integer) list.markedIndices.elementAt(i)).intValue()) != -1) && (markIdx < FormScreen.history.size())) {
                        FormScreen.history.setElementAt(null, markIdx);
                    }
                }
                Settings.removeNulls(FormScreen.history);
                Settings.saveVectorCache();
            } else if (cmd == 53399) { // remove all entries
                FormScreen.clearHistory();
            }
            // markIdx holds the last mark processed, or -1 when all were cleared.
            AppCanvas.screen.setCursor(AppCanvas.screen.currentPage, markIdx);
        } else {
            if (list.items == Settings.savedItems) {
                if (cmd == 53398) {
                    for (int i = 0; i < list.markedIndices.size(); i++) {
                        if (((markIdx = ((Integer) list.markedIndices.elementAt(i)).intValue()) != -1) && (markIdx < Settings.savedItems.size())) {
                            Settings.savedItems.setElementAt(null, markIdx);
                        }
                    }
                    Settings.removeNulls(Settings.savedItems);
                } else if (cmd == 53399) {
                    Settings.savedItems.removeAllElements();
                }
                Settings.findSession(AppCanvas.screen.parentSession.tabIndex).openResource(markIdx);
            } else if (list.items == Settings.savedUrls) {
                if (cmd == 53398) {
                    for (int i = 0; i < list.markedIndices.size(); i++) {
                        if (((markIdx = ((Integer) list.markedIndices.elementAt(i)).intValue()) != -1) && (markIdx < Settings.savedUrls.size())) {
                            Settings.savedUrls.setElementAt(null, markIdx);
                        }
                    }
                    Settings.removeNulls(Settings.savedUrls);
                } else if (cmd == 53399) {
                    Settings.savedUrls.removeAllElements();
                }
                Settings.urlStore.remove(markIdx);
            } else if (!list.items.isEmpty()) {

                // For "srv" and "k" lists, a cursor in the protected range or the remove-all
                // command blocks the change, and the inner test also skips protected marks.
                boolean b1 = "srv".equals(list.listType);
                boolean b2 = "k".equals(list.listType);
                boolean ok = true;
                if (b1 && ((idx < 2) || (cmd == 53399))) { // first two entries are protected
                    ok = false;
                } else if (b2 && ((idx <= 0) || (cmd == 53399))) { // first entry is protected
                    ok = false;
                }
                // Exceptions are swallowed so the list is still reopened below.
                try {
                    if (ok == true) {
                        if (cmd == 53398) {
                            for (int i = 0; i < list.markedIndices.size(); i++) {
                                if (((idx = ((Integer) list.markedIndices.elementAt(i)).intValue()) != -1) && (idx < list.items.size())
                                        && !(b1 && (idx < 2)) && !(b2 && (idx <= 0))) {
                                    list.items.setElementAt(null, idx);
                                }
                            }
                            Settings.removeNulls(list.items);
                        } else {
                            list.items.removeAllElements();
                        }
                        // After saving, the derived server-name or keyword list is rebuilt from
                        // the stored data.
                        Settings.saveVectorRetry(list.listType, list.items);
                        if (b1) {
                            Settings.hostList = Settings.getServerNames();
                        } else if (b2) {
                            Settings.backupNames = Settings.getKeywords();
                        }
                    }
                } catch (Exception ignore) {
                }
                // idx now holds the last processed mark, or the cursor; it is clamped to the new
                // last index, which is -1 once the list is empty.
                reopenAt(list, Settings.minInt(idx, list.items.size() - 1));
            }
        }
        ViewStack.closeMatching(53394, false);
    }

    public static void onSave(Session session) {
        MultiSelectList list = findList(session);
        if ((list == null) || (list.items == null)) {
            return;
        }
        // Sorts the shared vector in place before saving it under listType, then reopens the list
        // with no cursor.
        TextUtils.sortVectorStrings(list.items);
        Settings.saveVectorRetry(list.listType, list.items);
        AppCanvas.screen.resetFor(session);
        reopenAt(list, -1);
        ViewStack.closeMatching(53394, false);
    }

    public static void exportText(Session session) {
        MultiSelectList list = findList(session);
        if ((list == null) || (list.items == null)) {
            return;
        }
        String str;
        String str2;
        // A null separator counts as empty, leaving a blank line between items.
        str2 = TextUtils.nullToEmpty(Settings.separator);
        int lenSep = str2.length();
        session.kind = "list";
        int lenSum = 0;
        int lenx;
        // Size pass: each non-null item needs its length plus a newline, and the separator plus a
        // newline; e.g. "ab" and "c" with separator "--" give (2+1+2+1)+(1+1+2+1) = 11 chars,
        // "ab\n--\nc\n--\n".
        for (int i = list.items.size(); --i >= 0;) {
            if ((str = (String) list.items.elementAt(i)) != null) {
                lenx = str.length();
                lenSum += lenx + 1;
                lenSum += lenSep + 1;
            }
        }

        int pos = 0;
        session.textChars = new char[lenSum];
        // Null items are skipped here just as in the size pass, so pos ends exactly at lenSum.
        for (int i = 0; i < list.items.size(); i++) {
            if ((str = (String) list.items.elementAt(i)) != null) {
                lenx = str.length();
                str.getChars(0, lenx, session.textChars, pos);
                pos += lenx;
                session.textChars[pos++] = '\n';

                if (lenSep > 0) {
                    Settings.separator.getChars(0, lenSep, session.textChars, pos);
                    pos += lenSep;
                }
                session.textChars[pos++] = '\n';

            }
        }
        AppCanvas.setMode(9);
        // The filled session is left on its tab's session as pendingFlags.
        Settings.findSession(session.tabIndex).pendingFlags = session;
    }

    public static void onEdit(Session session) {
        MultiSelectList list = findList(session);
        if (list == null) {
            return;
        }
        int idx = session.page.getSelectedIndex();
        list.currentIndex = idx;
        AppCanvas.screen.resetFor(session);
        if (list.items == null) {
            return;
        }
        if (idx == -1) {
            return;
        }
        if (idx >= list.items.size()) {
            return;
        }

        // Saved items are handed to the tab's session and saved URLs to the URL store; other lists
        // are only closed.
        if (list.items == Settings.savedItems) {
            Settings.findSession(AppCanvas.screen.parentSession.tabIndex).handleCommand(idx);
        } else {
            if (list.items == Settings.savedUrls) {
                Settings.urlStore.edit(idx);
            }
        }
        ViewStack.closeMatching(53394, false);
    }

    /**
     * Only the saved-items and saved-URL lists are cleared; for any other list the views are just
     * closed.
     */
    public static void onClear(Session session) {
        MultiSelectList list = findList(session);
        if (list == null) {
            return;
        }
        AppCanvas.screen.resetFor(session);
        if (list.items == Settings.savedItems) {
            Settings.findSession(AppCanvas.screen.parentSession.tabIndex).clear();
        } else if (list.items == Settings.savedUrls) {
            Settings.urlStore.clear();
        }
        ViewStack.closeMatching(53394, false);
    }

    /**
     * Needs a topmost view with a canvas host and a parent; its parent session is refreshed, then
     * the screen repainted.
     */
    public static void refreshDisplay() {
        Session spec;
        Session spec2 = ViewStack.findTop(null, false);
        if ((spec2 == null) || (spec2.canvasHost == null) || ((spec = spec2.parent) == null)) {
            return;
        }
        spec.refresh(true);
        AppCanvas.screen.repaint();
    }
}
