import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A tab (window) with its page history, or a view pushed on a tab's stack. Each history entry is an
 * Object[13]: [0] address, [1] title, [2] post data, [3] key name, [11] time (Long), [8] its image
 * while one is kept. Pages load on a BackgroundTask through PageLoader.
 */
public final class Session {

    /**
     * Static: one 8-byte id for all tabs, sent at the end of every server request.
     */
    public static final byte[] sessionId = new byte[8];
    public static String pendingKey;
    // type bits: 1 a tab's page view; 2, 4, 8 and 16 the views pushed over it
    public final int type;
    public final int id;
    public int stackIndex;
    public int slot;
    public int tabIndex;
    public Vector historyStack = new Vector();
    public int historyIndex = -1;
    public int stackPos;
    public Session parent;
    public Session popup;
    public TextEditor canvasHost;
    public Flags page;
    public Flags activePage;
    // a page is loading (the exit prompt and the closing of tabs wait for such a tab)
    public boolean current;
    public boolean visible = true;
    public boolean needsReload;
    public boolean incognito;
    public boolean forceReload;
    public boolean onlyFirstPage;
    public boolean stale;
    // the page's image entries: Object[] with its CachedImage at 8
    public Vector entries = new Vector();
    public CachedImage activeImage;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int contentHeight;
    public String requestConfig;
    public int requestOptions;
    public String requestContext;
    public boolean needsLayout;
    // per-tab options of the display settings page (q, w) and of the cache page (seconds, b)
    public boolean flagged;
    public boolean readOnly;
    public int currentScreen;
    public boolean bestCombo;
    public FileTree pendingTree;
    public Object[] pendingRow;
    public int pendingIndex = -1;
    private ServerConnection connection;
    private long deadline;
    private Page loading;

    /**
     * tabIndex starts equal to id; parent is set only when the owner is a Session.
     */
    public Session(int type, Object owner, int id, int stackIndex, boolean initial, boolean incognito) {
        this.type = type;
        this.id = id;
        tabIndex = id;
        this.stackIndex = stackIndex;
        this.incognito = incognito;
        onlyFirstPage = initial;
        if (owner instanceof Session) {
            parent = (Session) owner;
        }
    }

    public boolean isActiveAt(int flag) {
        // True when any bit of flag is set in type.
        return (type & flag) != 0;
    }

    public boolean hasFlag(int flag) {
        return isActiveAt(flag);
    }

    public boolean isOpen() {
        // The bounds are checked before the stack is indexed.
        return stackIndex >= 0 && ViewStack.stacks != null && stackIndex < ViewStack.stacks.length
                && ViewStack.stacks[stackIndex] != null && ViewStack.stacks[stackIndex].contains(this);
    }

    /**
     * Every call starts a task, but only the newest request is kept; the first task to call
     * takeRequest gets it and the others get null.
     */
    public synchronized void load(String url, String key, String postData, Object[] entry, boolean reload, boolean replace) {
        Page request = new Page(Settings.stripExtPrefix(url), key, postData);
        request.entry = entry;
        // forceReload turns every load into a reload.
        request.reload = reload || forceReload;
        request.replace = replace;
        request.waiting = true;
        loading = request;
        current = true;
        if (page != null) {
            page.busy = true;
        }
        new BackgroundTask(this, request.url).start();
    }

    // the newest request, taken by the first task that asks
    synchronized Page takeRequest() {
        Page request = loading;
        if (request == null || !request.waiting) {
            return null;
        }
        request.waiting = false;
        return request;
    }

    public void openWithArgs(String url, String key, String postData) {
        load(url, key, postData, null, false, false);
    }

    public static void openNew(String url) {
        ViewStack.addStack(true, false, true);
        ViewStack.getActiveItem().load(url, null, null, null, false, false);
    }

    public void openResource(int resourceId) {
        PageLoader.showInternal(this, resourceId, null);
    }

    public void openPage(Object[] entry, String tag, boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g) {
        load((String) entry[0], (String) entry[3], (String) entry[2], entry, false, false);
    }

    // back from a message page (local, not in the history) first returns to the current entry
    public void goToHistory(int delta, int unused) {
        // On a local message page, delta -1 targets historyIndex itself; e.g. index 3 reloads
        // entry 3 instead of going to entry 2.
        int target = historyIndex + (page != null && page.isLocal && page.kind == 0 && delta < 0 ? delta + 1 : delta);
        // Targets outside the history are ignored.
        if (target >= 0 && target < historyStack.size()) {
            Object[] entry = (Object[]) historyStack.elementAt(target);
            load((String) entry[0], (String) entry[3], (String) entry[2], entry, false, false);
        }
    }

    public void reloadCurrent(boolean force) {
        needsReload = false;
        // Internal pages are reopened from their resource, not from history.
        if (page != null && page.kind != 0) {
            openResource(page.kind);
        } else if (historyIndex >= 0 && historyIndex < historyStack.size()) {
            Object[] entry = (Object[]) historyStack.elementAt(historyIndex);
            load((String) entry[0], (String) entry[3], (String) entry[2], entry, force, false);
        }
    }

    public Page getPage() {
        return loading;
    }

    void loaded(Page request) {
        // An older request that was replaced ends nothing; only the one still in loading clears
        // the busy state.
        if (loading == request) {
            loading = null;
            current = false;
            if (page != null) {
                page.busy = false;
            }
            // the exit prompt (BackgroundTask code 4, text 531) waits until no tab loads any more
            boolean loading = false;
            for (int i = 0; ViewStack.stacks != null && i < ViewStack.stacks.length; i++) {
                loading |= ViewStack.isActiveAt(i);
            }
            if (!loading) {
                Settings.pendingFlags = 0;
            }
        }
    }

    public synchronized void show(Flags newPage, Page request) {
        if (page != null) {
            page.setActive(false);
        }
        page = activePage = newPage;
        newPage.session = this;
        if (request != null && request.entry != null) {
            // A history entry keeps its place (-1 if it left the stack) and takes the new page's
            // title.
            historyIndex = historyStack.indexOf(request.entry);
            request.entry[1] = newPage.label;
        } else if (request != null ? !newPage.isLocal : newPage.kind != 0 && !newPage.name.equals(AppCanvas.address(this))) {
            // an internal page joins too, once: the saved tabs rest on a tab's first entry, its start page
            Object[] entry = new Object[13];
            entry[0] = newPage.name;
            entry[1] = newPage.label;
            entry[2] = request == null ? null : request.postData;
            entry[3] = request == null ? null : request.keyName;
            entry[11] = new Long(System.currentTimeMillis());
            // a replacing request takes the current entry's place
            historyStack.setSize(request != null && request.replace && historyIndex >= 0 ? historyIndex : historyIndex + 1);
            historyStack.addElement(entry);
            historyIndex = historyStack.size() - 1;
            if (!incognito && newPage.kind == 0) {
                // the visited pages' record keeps an icon in slot 2, where the tab keeps the post data
                Object[] visited = Settings.copyArray(entry);
                visited[2] = null;
                Settings.saveHistoryEntry(visited);
            }
        }
        requestContext = newPage.name;
        newPage.setActive(true);
        refresh(true);
    }

    public void refresh(boolean relayout) {
        if (relayout && page != null) {
            page.invalidate();
        }
        if (AppCanvas.instance != null) {
            AppCanvas.instance.repaint();
        }
    }

    public void refresh(boolean relayout, boolean now) {
        // A layout asked for earlier is folded into this refresh, then cleared.
        refresh(relayout || needsLayout);
        needsLayout = false;
        if (now && AppCanvas.instance != null) {
            AppCanvas.instance.serviceRepaints();
        }
    }

    public void relayout(boolean unused, boolean now) {
        refresh(true, now);
    }

    public void layoutContent() {
        refresh(true);
    }

    public void reloadIfNeeded(boolean force) {
        if (needsReload) {
            reloadCurrent(force);
        }
    }

    public void setConnection(Session source) {
        setBackend(source == null ? null : source.connection);
    }

    public int getSelectedIndex() {
        return page == null ? -1 : page.getSelectedIndex();
    }

    public int getFocusIndex() {
        Vector shown = page == null ? null : page.buildEntries();
        // Slot 4 of the first shown entry; -1 when nothing is shown.
        return shown == null || shown.isEmpty() ? -1 : ((int[]) shown.firstElement())[4];
    }

    // an edit that waits for the user's confirmation
    public void setTag(FileTree tree) {
        pendingTree = tree;
    }

    public void setData(Object[] row) {
        pendingRow = row;
    }

    public void setIndex(int index) {
        pendingIndex = index;
    }

    public void trimCache(int step) {
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            // Only images in state 2 are dropped, and never the one on display.
            if (entry[8] instanceof CachedImage && ((CachedImage) entry[8]).state == 2 && entry[8] != activeImage) {
                entry[8] = null;
            }
        }
    }

    public void requestClose(boolean unused, boolean force) {
        // A pushed view leaves its stack, an internal page reopens, and any other page is marked
        // for reload.
        if (parent != null && isOpen()) {
            ViewStack.stacks[stackIndex].removeElement(this);
            refresh(false);
        } else if (page != null && page.kind != 0) {
            openResource(page.kind);
        } else if (page != null) {
            page.invalidate();
            needsReload = true;
        }
    }

    public void closePopup() {
        if (popup != null) {
            popup.requestClose(false, true);
            // The popup reference is cleared even when it was no longer open.
            popup = null;
        }
    }

    public int visibleHeight() {
        // Before the first paint, height is 0 and the canvas's content height is used.
        return height > 0 ? height : AppCanvas.contentHeight;
    }

    public void moveCursor(int action, int repeat) {
        if (page != null) {
            // UP and LEFT move back by one; every other action moves forward.
            page.moveTarget(action == javax.microedition.lcdui.Canvas.UP || action == javax.microedition.lcdui.Canvas.LEFT ? -1 : 1, visibleHeight());
            refresh(false);
        }
    }

    public void flushBuffer(Graphics g) {
        originX = g.getClipX();
        originY = g.getClipY();
        // width and contentHeight both take the clip width.
        width = contentHeight = g.getClipWidth();
        height = g.getClipHeight();
        if (page != null) {
            page.paint(g, originX, originY, width, height, Font.getDefaultFont());
        }
    }

    public ServerConnection getConnection() {
        return connection;
    }

    public void setBackend(ServerConnection con) {
        connection = con;
        stale = false;
        // The network state mirrors whether a connection is set.
        AppCanvas.app.network.connected = con != null;
    }

    public void clearPending(ServerConnection con) {
        setBackend(con);
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long time) {
        deadline = time;
    }

    public static void openUrlOnly(String text) {
        Session top = ViewStack.getActiveItem();
        if (top != null && text != null) {
            top.show(PageLoader.textPage(text), null);
        }
    }

    public static void setData(String text) {
        AppCanvas.showAlert(2000, null, text, 1);
    }

    public static String defaultUrl(boolean withScheme) {
        String host = Settings.hostList != null && Settings.serverIndex < Settings.hostList.length ? Settings.hostList[Settings.serverIndex] : "";
        if (host.startsWith("http://")) {
            return withScheme ? host : host.substring(7);
        }
        return withScheme ? "http://" : "";
    }

    // scrollPos 1 while a link info runs, 2 while the list updates without the alert, 0 when all
    // is done; loaded 2 once the panel page was asked for
    public int scrollPos;
    public int loaded;
    public int loadState;

    private long savedBytes;
    private long streamLength;
    private boolean saveCancelled;

    public void setTimestamp(long bytes) {
        savedBytes = bytes;
    }

    public long getTimestamp() {
        return savedBytes;
    }

    public void setSize(long length) {
        streamLength = length;
    }

    public long getSize() {
        return streamLength;
    }

    public void setLoadingFlag(boolean cancel) {
        saveCancelled = cancel;
    }

    public boolean isLoadingFlag() {
        return saveCancelled;
    }

    public void setContent(String url, String key, String text) {
        Flags report = new Flags();
        report.name = url;
        report.isLocal = true;
        // '\0' separates lines: "a\0\0b" gives "a", "" and "b", while a trailing '\0' adds no
        // empty line.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\0', start)) < 0) {
                end = text.length();
            }
            report.addText(text.substring(start, end));
        }
        // A local page with a request but no entry stays out of the history.
        show(report, new Page(url, key, null));
    }

    // a plain text view over textChars; the caller sets originX/Y, width (the right edge) and viewHeight
    public char[] textChars;
    public int[] lineOffsets;
    public int lineCount;
    public int visibleLines;
    public int firstLine;
    public int viewHeight;
    public int savedHeight;

    public void resetLayout() {
        lineOffsets = null;
        lineCount = 0;
        firstLine = 0;
    }

    public void computeLines() {
        Font font = Font.getDefaultFont();
        int[] starts = new int[16];
        int count = 0;
        // Lines break at '\n' or where the next char would pass width - originX.
        for (int start = 0; start < textChars.length; ) {
            if (count == starts.length) {
                // Doubling keeps growth amortised: 16, 32, 64 slots.
                int[] more = new int[count * 2];
                System.arraycopy(starts, 0, more, 0, count);
                starts = more;
            }
            starts[count++] = start;
            int end = start;
            while (end < textChars.length && textChars[end] != '\n'
                    && font.charsWidth(textChars, start, end - start + 1) <= width - originX) {
                end++;
            }
            // A char wider than the line still takes a line of its own, so start always moves on.
            if (end == start && textChars[end] != '\n') {
                end++;
            }
            // The newline is consumed and belongs to the line it ends.
            start = end < textChars.length && textChars[end] == '\n' ? end + 1 : end;
        }
        lineOffsets = new int[count + 1];
        System.arraycopy(starts, 0, lineOffsets, 0, count);
        // Sentinel, so line i spans lineOffsets[i] to lineOffsets[i + 1]; "ab\ncd" gives 0, 3, 5.
        lineOffsets[count] = textChars.length;
        lineCount = count;
        // Whole lines only: viewHeight 100 with a 16-pixel font gives 6.
        visibleLines = viewHeight / font.getHeight();
    }

    public void paintText(Graphics g, int first) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        for (int i = first, y = originY; i < lineCount && i < first + visibleLines; i++, y += font.getHeight()) {
            int end = lineOffsets[i + 1];
            // A line's closing newline is not drawn.
            if (end > lineOffsets[i] && textChars[end - 1] == '\n') {
                end--;
            }
            g.drawChars(textChars, lineOffsets[i], end - lineOffsets[i], originX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintScrollbars(Graphics g, int y, int h, boolean unused) {
        if (page != null && page.pageHeight > h) {
            int barX = originX + width - Settings.scrollbarWidth;
            g.setColor(UiPainter.palette[18]);
            g.fillRect(barX, y, Settings.scrollbarWidth, h);
            g.setColor(UiPainter.palette[21]);
            // Thumb scales with the page: h 100, pageHeight 400 and scrollY 200 draw it at y + 50,
            // 25 high.
            g.fillRect(barX, y + page.scrollY * h / page.pageHeight, Settings.scrollbarWidth, h * h / page.pageHeight);
        }
    }

    // in-canvas editor view: the pressed area is 0 text, 1/3 list, 2 scrollbar
    public int offsetX;
    public int offsetY;
    public int offsetXAlt;
    public int offsetYAlt;
    public int sizeX;
    public int pressArea;
    public int pressY;
    public int timeStamp;
    public Job toolbar;
    public boolean pendingReset;
    // the page view under the editor: the y of its edited field
    public int currentIndex;
    public boolean locked;
    public boolean pinned;
    public boolean pendingCheck;
    // what textChars holds ("list": a list exported as text)
    public String kind;

    // input mode commands: 12362 + mode
    public static void openById(int id) {
        // 12363 lower, 12364 symbol, 12365 numeric, 12366 uppercase; any other id picks the
        // default mode.
        switch (id - 12362) {
        case 1:
            TextEditor.useLowerMode();
            break;
        case 2:
            TextEditor.useSymbolMode();
            break;
        case 3:
            TextEditor.useNumericMode();
            break;
        case 4:
            TextEditor.useUppercaseMode();
            break;
        default:
            TextEditor.useDefaultMode();
        }
        VirtualKeyboard.refresh(null);
    }

    public int x, y;
    // the form action of an item and its query; the colour picker writes "n=<name>&c=<colour>" there
    public Session action;
    public String query;

    // the tab's own check marks of menu items 45095 and 45125
    public boolean enabledOption;
    public boolean checkedOption;
}
