/*
 * Wraps a TextBox so it can hold more text than the device box allows, splitting it into pages of
 * at most pageSize characters kept in a Vector whose slot 0 holds the total length as a decimal
 * string. Only the current page is in the box: commitText copies the box back into its page and
 * repaginate pushes overflow onward, so reads and page changes commit first. Static state shared
 * by all boxes holds the copied text, clipboard, selection flag and history, which also decide the
 * edit commands and menu entries offered. Static helpers build command sets and the edit and
 * format menus from Settings flags and the box's boxType.
 */
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class FormScreen extends TextBox {

    /**
     * Text from the last copy or cut, shared by all boxes; a non-empty value switches the edit
     * commands and menus to their paste state.
     */
    public static String lastText = "";
    /**
     * Size that the constructor's setMaxSize call ended up with for the last box built.
     */
    public static int lastMaxSize;
    public int inputMode;
    public boolean wrapLines;
    public boolean extended;
    public boolean readOnly;
    public int boxType;
    public boolean capsLock;
    // 1 selects the name before the last '.', 2 the whole text, when the in-canvas editor opens
    public int lengthMode;
    // the in-canvas editor hands its text back to this box instead of committing it
    public boolean submitOnExit;
    /**
     * Caret saved by refreshCaret, or -1 for none; getCaretPosition hands it out once and then
     * clears it.
     */
    private int pendingCaret;
    /**
     * Last size returned by setMaxSize, so getMaxSize need not ask the box again.
     */
    private int cachedMaxSize;
    private final int pageSize;
    /**
     * Title as given to the constructor; updateTitle appends it after the caret and size figures.
     */
    private final String baseTitle;
    /**
     * Holds the title while Settings.customTitle keeps it off the native title bar.
     */
    private String tickerTitle;

    public FormScreen(String string, String string2, int textLimit, int pageSize, int constraints, boolean titleVisible) {
        // With a custom title shown elsewhere, the native title is passed as null.
        super((titleVisible && Settings.customTitle) ? null : string, "", textLimit, constraints);
        // length slot
        pages.addElement("");
        baseTitle = string;
        // set tab title if enabled
        if (titleVisible) {
            setTitle(string);
        }
        // May come out smaller than textLimit when the box rejects that size; see setMaxSize.
        lastMaxSize = setMaxSize(textLimit);
        // a page never holds more than the box takes, or showing it would fail and blank it
        this.pageSize = Settings.minInt(pageSize, lastMaxSize);
        // init global history
        if (history == null) {
            history = new Vector(0);
        }
        // set to first page
        currentPage = 1;
        // resets
        pendingCaret = -1;
        // store text into pages
        setText(string2);
    }

    /**
     * With Settings.customTitle the text goes only to tickerTitle, and to a ticker when
     * titleAsTicker is set; the native title stays unchanged.
     */
    public final void setTitle(String string) {
        if (Settings.customTitle) {
            tickerTitle = string;
            if (Settings.titleAsTicker) {
                setTicker(new Ticker(TextUtils.nullToEmpty(tickerTitle)));
            }
        } else {
            // update
            super.setTitle(string);
        }
    }

    public final String getPhoneNumber() {
        // Equality with TextField.PHONENUMBER holds only when no modifier flags are combined with
        // it.
        if (getConstraints() == TextField.PHONENUMBER) {
            StringBuffer stringbuffer = buildFullText();
            // keep only dial characters
            for (int i = 0; i < stringbuffer.length();) {
                char c = stringbuffer.charAt(i);
                // The index advances only when a character is kept, because deleteCharAt shifts
                // the rest left; "+1 (555) x12" becomes "+1 (555) 12".
                if (!Character.isDigit(c)
                        && c != '(' && c != ')'
                        && c != '-' && c != '+' && c != ' ') {
                    stringbuffer.deleteCharAt(i);
                } else {
                    i++;
                }
            }
            // return
            return new String(stringbuffer);
        } else {
            return buildFullText().toString();
        }
    }

    public final String getTitle() {
        if (Settings.customTitle) {
            // return
            return tickerTitle;
        } else {
            // return
            return super.getTitle();
        }
    }

    public final String getBaseTitle() {
        // return
        return baseTitle;
    }

    public final int getLength() {
        // Committing first folds unsaved edits in the box into the total before slot 0 is read.
        commitText();
        return Integer.parseInt((String) pages.elementAt(0));
    }

    private void setLength(int i) {
        pages.setElementAt(String.valueOf(i), 0);
    }

    public final void setString(String string) {
        setText(string);
    }

    public final void setText(String string) {
        // pages is still null if this runs while the TextBox constructor is executing, since field
        // initializers run after super(); such a call does nothing.
        if (pages == null) {
            return;
        }
        if (string == null) {
            string = "";
        }
        // set
        textLength = string.length();
        // create
        pages.removeAllElements();
        // The whole text goes into page 1 first and repaginate then splits it. Example: 250
        // characters with pageSize 100 give slot 0 "250" and pages of 100, 100 and 50.
        pages.addElement("");
        setLength(string.length());
        pages.addElement(string);
        // split into pages
        repaginate();
        // show
        showPage(false);
    }

    public final void setText(StringBuffer stringbuffer) {
        // redirect
        setText(stringbuffer.toString());
    }

    /**
     * Walks the pages from 1, prepending the previous page's overflow and cutting each page to
     * pageSize, then rewrites slot 0 with the summed length. Example with pageSize 3: page 1
     * "abcdefg" becomes "abc", a new page 2 becomes "def" and page 3 "g", total 7. A page shorter
     * than pageSize keeps its length, as nothing is pulled back from later pages.
     */
    private void repaginate() {
        int i = 0;
        String overflow = "";
        // The loop runs past the last existing page while overflow is pending, adding pages so no
        // text is dropped.
        for (int j = 1; j < pages.size() || overflow.length() > 0; j++) {
            // check
            while (pages.size() < j + 1) {
                // empty
                pages.addElement("");
            }
            // text
            String string = (String) pages.elementAt(j);
            // prepend the remainder of the previous page
            if (overflow.length() > 0) {
                string = TextUtils.concat2(overflow, string);
            }
            overflow = "";
            // move excess parts to next page
            if (string.length() > pageSize) {
                // store remainder
                overflow = string.substring(pageSize);
                // truncate this page
                string = string.substring(0, pageSize);
            }
            // store
            pages.setElementAt(string, j);
            // count
            i += string.length();
        }
        // store total length
        setLength(i);
    }

    /**
     * Empties only the box, not pages; a later commitText stores that empty text into the current
     * page.
     */
    public final void clearDisplay() {
        super.setString("");
    }

    private StringBuffer buildFullText() {
        // getLength commits again here; its result only sizes the buffer.
        commitText();
        StringBuffer stringbuffer = new StringBuffer(getLength());
        for (int i = 1; i < pages.size(); i++) {
            stringbuffer.append((String) pages.elementAt(i));
        }
        // return
        return stringbuffer;
    }

    public final int getPageCount() {
        // return
        return pages.size() - 1;
    }

    public final int getCurrentPage() {
        return currentPage;
    }

    /**
     * When the box rejects a size by throwing, the request is halved and retried, e.g. 5000 then
     * 2500. Once it reaches 1, the box's own current maximum is taken, and every result is cached
     * for getMaxSize.
     */
    public final int setMaxSize(int i) {
        try {
            // return
            return (cachedMaxSize = super.setMaxSize(i));
        } catch (Exception ex) {
            // return
            return (cachedMaxSize = i > 1 ? setMaxSize(i >> 1) : super.getMaxSize());
        }
    }

    public final int getMaxSize() {
        // return
        return cachedMaxSize;
    }

    public final void refreshCaret() {
        // Cleared first so getCaretPosition reads the live caret instead of an older snapshot.
        pendingCaret = -1;
        // The snapshot lets a later call, such as one made after an edit menu was shown, still see
        // the caret from before.
        pendingCaret = getCaretPosition();
    }

    public final int getCaretPosition() {
        // A snapshot is returned only once; the next call reads the box again.
        int i = pendingCaret;
        pendingCaret = -1;
        if (i != -1) {
            return i;
        } else {
            // return
            return super.getCaretPosition();
        }
    }

    /**
     * Counts each earlier page as pageSize characters: page 3 with pageSize 100 and caret 5 gives
     * 205.
     */
    public final int getAbsoluteCaret() {
        // return
        return getCaretPosition() + (currentPage - 1) * pageSize;
    }

    public final void nextPage() {
        // Commit before moving so edits to the page being left are kept; showPage clamps, so
        // moving past either end stays on the end page.
        commitText();
        // inc
        currentPage++;
        // show
        showPage(!Settings.noClearOnPageChange);
    }

    public final void previousPage() {
        commitText();
        // dec
        currentPage--;
        // show
        showPage(!Settings.noClearOnPageChange);
    }

    public final void setCurrentPage(int i) {
        commitText();
        // set
        if (i <= 0) {
            i = 1;
        }
        this.currentPage = i;
        // show
        showPage(!Settings.noClearOnPageChange);
    }

    private void clampPage() {
        // Valid pages run from 1 to the last Vector index, since slot 0 holds the length.
        this.currentPage = Settings.clampInt(this.currentPage, 1, pages.size() - 1);
    }

    /**
     * Copies the box into the current page, creating missing page slots, adjusts the total by the
     * change in that page's length and repaginates. Example: a total of 250, a stored page 2 of
     * 100 and box text of 103 give 253, and repaginate moves the 3 extra characters to page 3.
     */
    private void commitText() {
        String string = getString();
        // check pages
        while (pages.size() < currentPage + 1) {
            // empty
            pages.addElement("");
        }
        // length of the stored page
        int i = ((String) pages.elementAt(currentPage)).length();
        // length of the edited text
        int j = string.length();
        // save
        setLength(Integer.parseInt((String) pages.elementAt(0)) - i + j);
        pages.setElementAt(string, currentPage);
        // repaginate
        repaginate();
        // text moved on to the next page leaves the box, or the next commit would add it again
        if (!string.equals(pages.elementAt(currentPage))) {
            super.setString((String) pages.elementAt(currentPage));
        }
    }

    /**
     * Shows the current page; clear sets an empty string first. Afterwards the static textLength
     * records the total, which beginSelection compares against to detect edits; getLength commits
     * the box again before reading it.
     */
    private void showPage(boolean clear) {
        try {
            // Clamping before the lookup makes an out-of-range currentPage show the nearest page.
            clampPage();
            // get text
            String s = (String) pages.elementAt(this.currentPage);
            // clear
            if (clear) {
                FormScreen.super.setString("");
            }
            // store
            FormScreen.super.setString(s);
        } catch (Exception ex) {
            // If showing fails, the box is left empty.
            FormScreen.super.setString("");
        }
        // refresh display
        if (isShown()) Settings.showScreen(this);
        // cached
        textLength = getLength();
    }

    public final void commitEdit(boolean trim) {
        commitText();
        // remove empty pages
        if (trim) {
            // Slot 0 always holds a number, so only blank text pages are nulled here and then
            // removed.
            for (int i = 0; i < pages.size(); i++) {
                if (pages.elementAt(i) != null) {
                    if (((String) pages.elementAt(i)).length() == 0) {
                        // remove
                        pages.setElementAt(null, i);
                    }
                }
            }
            // repair pages
            Settings.removeNulls(pages);
            // always keep one empty page
            if (pages.size() == 1) {
                // If every text page was removed, one empty page is restored so page 1 exists.
                pages.addElement("");
            }
            clampPage();
        }
        // show
        showPage(false);
    }

    public final void beginSelection() {
        clearSelection();
        // A selection starts only if the total is unchanged since the text was last shown or
        // inserted; otherwise the edit is committed and no selection begins.
        if (textLength == getLength()) {
            selectStart = getAbsoluteCaret();
            selecting = true;
            // lastLength lets copySelection refuse a selection whose text length changed in the
            // meantime.
            lastLength = textLength;
        } else {
            commitEdit(false);
        }
    }

    public final void clearSelection() {
        selectStart = 0;
        selectEnd = 0;
        selecting = false;
    }

    public final void copySelection(boolean popHistory, boolean pushHist) {
        // The range is used only if the total still matches the length recorded by beginSelection;
        // otherwise the edit is committed and the selection dropped.
        if (lastLength == getLength()) {
            selectEnd = getAbsoluteCaret();
            selecting = false;
            String text = buildFullText().toString();
            if (TextUtils.isNotEmpty(text)) {
                // Start and end are ordered and clamped to the text, so a backwards selection
                // works: start 10 and caret 4 copy characters 4 to 9. lastText is set even when
                // pushHist is false.
                addToHistory(lastText = text.substring(Settings.maxInt(Settings.minInt(selectStart, selectEnd), 0),
                        Settings.minInt(Settings.maxInt(selectStart, selectEnd), text.length())), pushHist);
                // popHistory turns the copy into a cut, removing the range and repaginating
                // through setText; an empty range removes nothing.
                if (popHistory && selectStart != selectEnd) {
                    // remove
                    StringBuffer stringbuffer = new StringBuffer(buildFullText().toString());
                    stringbuffer.delete(Settings.maxInt(Settings.minInt(selectStart, selectEnd), 0),
                            Settings.minInt(Settings.maxInt(selectStart, selectEnd), stringbuffer.length()));
                    // update
                    setText(stringbuffer.toString());
                }
            }
        } else {
            commitEdit(false);
        }
        clearSelection();
    }

    public final void copyText(boolean pushHist) {
        clearSelection();
        String text;
        // Copy mode 1 takes the whole text; any other value takes only the current page, after a
        // commit.
        if (Settings.copyMode == 1) {
            text = buildFullText().toString();
        } else {
            commitText();
            text = (String) pages.elementAt(currentPage);
        }
        if (TextUtils.isNotEmpty(text)) {
            addToHistory(lastText = text, pushHist);
        }
    }

    public static void addToHistory(String text, boolean pushHist) {
        // Only non-empty text with pushHist is added; the history Vector is created if missing and
        // the cache is saved after each addition.
        if (pushHist && TextUtils.isNotEmpty(text)) {
            if (history == null) {
                history = new Vector(1);
            }
            MultiSelectList.addItem(history, text);
            Settings.saveVectorCache();
        }
    }

    /**
     * Resets history and lastText, then saves the cleared cache.
     */
    public static void clearHistory() {
        if (history != null) {
            history.removeAllElements();
        } else {
            history = new Vector(0);
        }
        // clear last
        lastText = "";
        // save
        Settings.saveVectorCache();
    }

    public final void pasteLast(boolean setCaret) {
        // call
        insertText(lastText, setCaret);
    }

    public final void insertText(String text, boolean setCaret) {
        commitText();
        String oldText = (String) pages.elementAt(currentPage);
        StringBuffer output = new StringBuffer(oldText.length() + text.length());
        // Without setCaret the text goes at the end of the current page.
        int caret = setCaret ? getCaretPosition() : oldText.length();
        // get old text
        output.append(oldText);
        // paste
        output.insert(caret, text);
        // replace
        pages.setElementAt(output.toString(), currentPage);
        // check sizes
        if (!Settings.directInsert || !(text.length() + size() < pageSize)) {
            // Unless Settings.directInsert is on and the box plus the new text stay under
            // pageSize, the page is repaginated and shown in full; otherwise the text is inserted
            // straight into the box.
            repaginate();
            showPage(false);
        } else {
            try {
                // The page string already holds the text, so this mirrors it in the box; if the
                // box throws, the full repaginate path runs instead.
                insert(text, caret);
                Settings.showScreen(this);
                // Refreshing textLength keeps a following beginSelection from treating the insert
                // as an unsaved edit.
                textLength = getLength();
            } catch (Exception ex) {
                repaginate();
                showPage(false);
            }
        }
        clearSelection();
    }

    public static void clearLastText() {
        lastText = "";
    }

    public final void pasteClipboard() {
        // Replaces the whole text rather than inserting at the caret.
        setText(FormScreen.clipboard);
    }

    public static String getClipboard() {
        return clipboard;
    }

    public final void copyToClipboard() {
        // Works only when Settings.flagAN is set, and text shorter than Settings.borderWidth
        // characters is not stored; setClipboard applies the same two checks.
        if (!Settings.flagAN) {
            return;
        }
        String text = buildFullText().toString();
        if (text.length() < Settings.borderWidth) {
            return;
        }
        clipboard = text;
    }

    public static void setClipboard(String clipboardContent) {
        if (!Settings.flagAN) {
            return;
        }
        if (clipboardContent.length() < Settings.borderWidth) {
            return;
        }
        FormScreen.clipboard = clipboardContent;
    }

    public static void clearClipboard() {
        clipboard = "";
    }

    public static boolean hasClipboard() {
        return (clipboard.length() > 0);
    }

    /**
     * Builds a title such as "12/7 (40:500) Name": the page caret, then, while selecting, the
     * distance from the selection start, then the box's size and maximum and the base title. The
     * first getCaretPosition call consumes any refreshCaret snapshot, so the later absolute-caret
     * calls read the live caret.
     */
    public final void updateTitle() {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(getCaretPosition());
        if (selecting && selectStart != getAbsoluteCaret()) {
            stringbuffer.append('/');
            stringbuffer.append(getAbsoluteCaret() - selectStart);
            stringbuffer.append(' ');
        }
        stringbuffer.append('(');
        stringbuffer.append(size());
        stringbuffer.append(':');
        stringbuffer.append(getMaxSize());
        stringbuffer.append(')');
        stringbuffer.append(' ');
        stringbuffer.append(baseTitle);
        setTitle(stringbuffer.toString());
    }

    /**
     * Transliterates the whole text, not just the current page, and sets it back through setText,
     * which repaginates and keeps the current page number clamped to the new count.
     */
    public final void transliterate(boolean detect) {
        StringBuffer buffer = buildFullText();
        transliterateBuffer(detect, buffer);
        setText(buffer);
    }

    /**
     * With detect, each character whose lowercase form is in the 33-letter Cyrillic string is
     * replaced by the multiTapLetters entry at the same index, uppercased when the source was
     * uppercase. Without detect, the mapping runs backwards from one or two characters to a
     * Cyrillic letter.
     */
    public static void transliterateBuffer(boolean detect, StringBuffer buffer) {
        if (detect) {
            for (int i = 0; i < buffer.length();) {
                char original = buffer.charAt(i);
                char lowered = TextUtils.toLowerChar(original);
                boolean uppercase = lowered != original;

                int code = "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".indexOf(lowered);
                if (code != -1) {
                    // The index then skips past the inserted string, so its characters are not
                    // converted again.
                    buffer.deleteCharAt(i);
                    String string = multiTapLetters[code];
                    buffer.insert(i, uppercase ? string.toUpperCase() : string);
                    // advance
                    i += string.length();
                } else {
                    i++;
                }
            }
        } else {
            StringBuffer tmp = new StringBuffer(0);
            for (int i = 0; i < buffer.length(); i++) {
                int matchIndex = -1;
                boolean isUpper = false;
                boolean isTwo = false;
                tmp.setLength(0);
                tmp.append(TextUtils.toLowerChar(buffer.charAt(i)));
                // A second character is read only when one follows, so at the last position only a
                // one-character entry can match.
                if (i < buffer.length() - 1) {
                    tmp.append(TextUtils.toLowerChar(buffer.charAt(i + 1)));
                }
                // There is no break: when several entries match, the last one in the array wins.
                for (int k = 0; k < multiTapLetters.length; k++) {
                    if (tmp.toString().startsWith(multiTapLetters[k])) {
                        matchIndex = k;
                        isTwo = (multiTapLetters[k].length() == 2);
                        isUpper = TextUtils.toLowerChar(buffer.charAt(i)) != buffer.charAt(i);
                    }
                }
                if (matchIndex != -1) {
                    buffer.deleteCharAt(i);
                    // A two-character match removes both source characters before the single
                    // letter goes in; case follows the first character only.
                    if (isTwo) {
                        buffer.deleteCharAt(i);
                    }
                    buffer.insert(i, isUpper ? TextUtils.toUpperChar("абвгдезиклмнопрстуфцыьёжйхчшщъэюя".charAt(matchIndex)) : "абвгдезиклмнопрстуфцыьёжйхчшщъэюя".charAt(matchIndex));
                }
            }
        }
    }

    private static String clipboard = "";
    /**
     * Static, so a selection begun in one box is seen by every box's edit commands and menus.
     */
    private static boolean selecting;
    /**
     * Total length cached when a page was last shown or text inserted; beginSelection compares it
     * with the current total.
     */
    private static int textLength;
    /**
     * Total length recorded when the selection began.
     */
    private static int lastLength;
    public static Vector history;
    private int selectStart;
    private int selectEnd;
    private final Vector pages = new Vector();
    // 0 is metadata; so start at 1
    private int currentPage;
    /**
     * Indexed in parallel with the 33-letter Cyrillic string used by transliterateBuffer.
     */
    private static final String[] multiTapLetters = TextUtils.splitByChar("", 33, '\0');

    /**
     * Does nothing unless AppCanvas.app.display exists and is visible; otherwise it attaches this
     * box, flags a pending refresh and refreshes.
     */
    public final void registerWithDisplay() {
        // attach to new display
        if (AppCanvas.app.display != null && AppCanvas.app.display.visible) {
            AppCanvas.app.attach(this);
            AppCanvas.app.display.pendingRefresh = 1;
            AppCanvas.app.refresh();
        }
    }

    public static boolean hasActiveRequest() {
        // Scans every stack, and each entry from the top down, skipping null entries and sessions
        // without a page; returns true at the first busy page.
        for (int k = ViewStack.stacks.length; --k >= 0;) {
            for (int j = ViewStack.stacks[k].size(); j-- > 0;) {
                if (ViewStack.stacks[k].elementAt(j) != null) {
                    if (((Session) ViewStack.stacks[k].elementAt(j)).page != null) {
                        if (((Session) ViewStack.stacks[k].elementAt(j)).page.busy) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds command 14 only in Settings.specialMode; a null screen is ignored.
     */
    public static void addCommonCommand(Screen screen) {
        if (screen != null) {
            if (Settings.specialMode) {
                screen.addCommand(AppCanvas.commands[14]);
            }
        }
    }

    public static void addCommands(FormScreen formCmd) {
        // mainCommandsFirst decides whether commands 9 and 10 are added before or after the edit
        // commands; with singleEditCommand, command 63 stands in for the full edit set.
        if (Settings.mainCommandsFirst) {
            formCmd.addCommand(AppCanvas.commands[9]);
            formCmd.addCommand(AppCanvas.commands[10]);
            // check
            if (Settings.flagAs) {
                if (Settings.singleEditCommand) {
                    formCmd.addCommand(AppCanvas.commands[63]);
                } else {
                    addEditCommands(formCmd, true);
                }
            }
        } else {
            // check
            if (Settings.flagAs) {
                if (Settings.singleEditCommand) {
                    formCmd.addCommand(AppCanvas.commands[63]);
                } else {
                    addEditCommands(formCmd, true);
                }
            }
            formCmd.addCommand(AppCanvas.commands[9]);
            formCmd.addCommand(AppCanvas.commands[10]);
        }
        // singleFormatCommand replaces the individual format commands and command 11 with command
        // 64; otherwise the optional ones depend on Settings.hasMic and their own flags.
        if (Settings.singleFormatCommand) {
            formCmd.addCommand(AppCanvas.commands[64]);
        } else {
            if (Settings.hasMic) {
                if (Settings.requestCommandEnabled) {
                    formCmd.addCommand(AppCanvas.commands[45]);
                }
                if (formCmd.extended && Settings.extendedCommandsEnabled) {
                    formCmd.addCommand(AppCanvas.commands[48]);
                    formCmd.addCommand(AppCanvas.commands[49]);
                    formCmd.addCommand(AppCanvas.commands[50]);
                    formCmd.addCommand(AppCanvas.commands[51]);
                }
                if (Settings.pairedCommandsEnabled) {
                    formCmd.addCommand(AppCanvas.commands[46]);
                    formCmd.addCommand(AppCanvas.commands[47]);
                }
                if (Settings.extraCommandEnabled) {
                    formCmd.addCommand(AppCanvas.commands[69]);
                }
                if (Settings.flagAN) {
                    if (FormScreen.hasClipboard()) {
                        // paste from
                        formCmd.addCommand(AppCanvas.commands[75]);
                    }
                }
            }
            formCmd.addCommand(AppCanvas.commands[11]);
        }
        if (AppCanvas.app.network.connected) {
            formCmd.addCommand(AppCanvas.commands[58]);
        }
        if (FormScreen.hasListItems(formCmd)) {
            formCmd.addCommand(AppCanvas.commands[15]);
        }
        // Command 18 is offered only on a type 9 box whose session at the current index has a page
        // with index -1.
        Session form = ViewStack.findItem(1, ViewStack.currentIndex);
        if (formCmd.boxType == 9 && form != null && form.page != null) {
            if (form.page.index == -1) {
                formCmd.addCommand(AppCanvas.commands[18]);
            }
        }
        // check
        if (formCmd.boxType == 4) {
            formCmd.addCommand(AppCanvas.commands[19]);
        }
        // add
        addCommonCommand(formCmd);
        // With attachToDisplay, the box is attached and refreshed after its commands are in place.
        if (Settings.attachToDisplay) {
            // register
            AppCanvas.app.attach(formCmd);
            // refresh
            AppCanvas.app.refresh();
        }
        // Memory tier 3 requests a garbage collection after building the commands.
        if (Settings.memoryTier == 3) {
            // claim free memory
            System.gc();
        }
    }

    public static void addEditCommands(FormScreen formCmd, boolean addClipBoard) {
        if (Settings.singleEditCommand) {
            return;
        }
        // Three states pick the selection command: nothing selected and nothing copied offers 39;
        // a selection in progress with nothing copied offers 41 and 79; copied text offers 42
        // whether or not a selection is active. Commands of the other states are removed.
        if (Settings.flagAs) {
            if (!selecting && lastText.length() == 0) {
                formCmd.addCommand(AppCanvas.commands[39]);
                formCmd.removeCommand(AppCanvas.commands[41]);
                formCmd.removeCommand(AppCanvas.commands[79]);
                formCmd.removeCommand(AppCanvas.commands[42]);
            } else if (selecting && lastText.length() == 0) {
                formCmd.addCommand(AppCanvas.commands[41]);
                formCmd.addCommand(AppCanvas.commands[79]);
                formCmd.removeCommand(AppCanvas.commands[39]);
            } else if (lastText.length() != 0) {
                formCmd.addCommand(AppCanvas.commands[42]);
                formCmd.removeCommand(AppCanvas.commands[39]);
                formCmd.removeCommand(AppCanvas.commands[41]);
                formCmd.removeCommand(AppCanvas.commands[79]);
            }
            // Static commands are only added, and only when addClipBoard is set; otherwise each is
            // removed and added again only when its state allows it.
            if (Settings.staticEditCommands) {
                // check
                if (addClipBoard) {
                    // add items
                    formCmd.addCommand(AppCanvas.commands[68]);
                    formCmd.addCommand(AppCanvas.commands[40]);
                    formCmd.addCommand(AppCanvas.commands[43]);
                    if (Settings.flagAu) {
                        formCmd.addCommand(AppCanvas.commands[44]);
                    }
                }
            } else {
                // update
                formCmd.removeCommand(AppCanvas.commands[68]);
                formCmd.addCommand(AppCanvas.commands[68]);
                formCmd.removeCommand(AppCanvas.commands[40]);
                if (selecting && lastText.length() == 0) {
                    formCmd.addCommand(AppCanvas.commands[40]);
                }
                formCmd.removeCommand(AppCanvas.commands[43]);
                if (lastText.length() != 0) {
                    formCmd.addCommand(AppCanvas.commands[43]);
                }
                formCmd.removeCommand(AppCanvas.commands[44]);
                // Command 44 needs Settings.flagAu and a non-empty history.
                if (Settings.flagAu && !history.isEmpty()) {
                    formCmd.addCommand(AppCanvas.commands[44]);
                }
            }
        }
        if (Settings.memoryTier == 3) {
            // claim
            System.gc();
        }
    }

    public static void showEditMenu(FormScreen textBoxCommands, CommandListener commandListener) {
        // The caret is saved before the menu takes the screen, so commands acting on this box
        // afterwards can still read it.
        textBoxCommands.refreshCaret();
        // Each label appended to the menu is paired with the command added to items at the same
        // position, so both must be added together and in the same order.
        MultiSelectList commandMenu = new MultiSelectList(801, 3, textBoxCommands, commandListener, null);
        // The same three states as in addEditCommands choose the first entries.
        if (!selecting && lastText.length() == 0) {
            commandMenu.append(Settings.getLangString(206), null);
            commandMenu.items.addElement(AppCanvas.commands[39]);
        } else if (selecting && lastText.length() == 0) {
            commandMenu.append(Settings.getLangString(208), null);
            commandMenu.items.addElement(AppCanvas.commands[41]);
            commandMenu.append(Settings.getLangString(291), null);
            commandMenu.items.addElement(AppCanvas.commands[79]);
        } else if (lastText.length() != 0) {
            commandMenu.append(Settings.getLangString(209), null);
            commandMenu.items.addElement(AppCanvas.commands[42]);
        }
        // Command 68 is always listed.
        commandMenu.append(Settings.getLangString(820), null);
        commandMenu.items.addElement(AppCanvas.commands[68]);
        if (selecting && lastText.length() == 0) {
            commandMenu.append(Settings.getLangString(207), null);
            commandMenu.items.addElement(AppCanvas.commands[40]);
        }
        if (lastText.length() != 0) {
            commandMenu.append(Settings.getLangString(210), null);
            commandMenu.items.addElement(AppCanvas.commands[43]);
        }
        if (Settings.flagAu && !history.isEmpty()) {
            commandMenu.append(Settings.getLangString(553), null);
            commandMenu.items.addElement(AppCanvas.commands[44]);
        }
        // push
        Settings.showScreen(commandMenu);
    }

    public static void showFormatMenu(FormScreen textBoxCommands, CommandListener commandListener) {
        textBoxCommands.refreshCaret();
        MultiSelectList formatMenu = new MultiSelectList(802, 3, textBoxCommands, commandListener, null);
        // Unlike in addCommands, command 45 is left out while any session page is busy.
        if (Settings.requestCommandEnabled && !FormScreen.hasActiveRequest()) {
            formatMenu.append(Settings.getLangString(211), null);
            formatMenu.items.addElement(AppCanvas.commands[45]);
        }
        if (textBoxCommands.extended && Settings.extendedCommandsEnabled) {
            formatMenu.append(Settings.getLangString(213), null);
            formatMenu.items.addElement(AppCanvas.commands[48]);
            formatMenu.append(Settings.getLangString(214), null);
            formatMenu.items.addElement(AppCanvas.commands[49]);
            formatMenu.append(Settings.getLangString(215), null);
            formatMenu.items.addElement(AppCanvas.commands[50]);
            formatMenu.append(Settings.getLangString(216), null);
            formatMenu.items.addElement(AppCanvas.commands[51]);
        }
        if (Settings.pairedCommandsEnabled) {
            formatMenu.append(Settings.getLangString(518), null);
            formatMenu.items.addElement(AppCanvas.commands[46]);
            formatMenu.append(Settings.getLangString(517), null);
            formatMenu.items.addElement(AppCanvas.commands[47]);
        }
        if (Settings.extraCommandEnabled) {
            formatMenu.append(Settings.getLangString(272), null);
            formatMenu.items.addElement(AppCanvas.commands[69]);
        }
        if (Settings.flagAN) {
            if (FormScreen.hasClipboard()) {
                // paste from
                formatMenu.append(Settings.getLangString(998), null);
                formatMenu.items.addElement(AppCanvas.commands[75]);
            }
        }
        // Command 11 is always the last entry.
        formatMenu.append(Settings.getLangString(19), null);
        formatMenu.items.addElement(AppCanvas.commands[11]);
        // push
        Settings.showScreen(formatMenu);
    }

    public static boolean hasListItems(FormScreen formCmd) {
        // True when the store matching the box type has entries: 9 bookmarks2, 2 serverCache, 3
        // sessionEntries, 10 backupNames, 13 historyItems; other types and a null box give false.
        return (formCmd != null && (formCmd.boxType == 9 && (Settings.bookmarks2 != null && !Settings.bookmarks2.isEmpty())
                || (formCmd.boxType == 2 && Settings.serverCache != null && Settings.serverCache.length > 0)
                || (formCmd.boxType == 3 && Settings.sessionEntries != null && !Settings.sessionEntries.isEmpty())
                || (formCmd.boxType == 10 && Settings.backupNames != null && Settings.backupNames.length > 0)
                || (formCmd.boxType == 13 && Settings.historyItems != null && !Settings.historyItems.isEmpty())));
    }

    public static boolean isBoundTo(FormScreen textBoxCommands, Vector vector) {
        // Compares references, so only the very Vector held in Settings matches, and only for
        // types 9 and 3.
        return (textBoxCommands != null && ((textBoxCommands.boxType == 9 && vector == Settings.bookmarks2)
                || textBoxCommands.boxType == 3 && vector == Settings.sessionEntries));
    }

    public static boolean isPlainBox(FormScreen formCmd) {
        return (formCmd != null && (formCmd.boxType == 2 || formCmd.boxType == 10));
    }

    public static boolean isFormBox(FormScreen formCmd) {
        return (formCmd != null && formCmd.boxType == 13);
    }
}
