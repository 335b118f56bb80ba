import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * The main canvas: tab strip, the current tab's page and its overlays, soft keys and commands.
 */
public final class AppCanvas extends Canvas implements CommandListener, ItemCommandListener {

    // one canvas under every name the files give it
    public static AppCanvas instance;
    public static AppCanvas canvas;
    public static AppCanvas browser;
    public static AppCanvas screen;
    public static AppCanvas session;
    public static AppCanvas gameCanvas;
    public static Display display;
    public static final Command[] commands = new Command[96];
    public static final Image[] icons = new Image[525];
    /**
     * The defaults are menu (7), back (4) and select (9); showNotify and restoreView set these
     * again.
     */
    public static int leftCommandIndex = 7;
    public static int rightCommandIndex = 4;
    public static int centerCommandIndex = 9;
    public static int width, height, screenWidth, screenHeight, displayWidth, displayHeight, canvasHeight,
            contentWidth, contentHeight, clipWidth, clipHeight, barHeight, bottomBarHeight, maxBarHeight,
            rowHeight, defaultSize, minCellSize, menuLevel, stripWidth;
    public static boolean twoPane;
    public int topOffset;
    public int viewportTop;
    public static long now;
    public static boolean animating, needsRepaint, relayoutNeeded, relayoutQueued;
    public static int state, idleState;
    public static boolean busy, locked;
    public static String lastText = "", lastTitle = "", lastLabel = "";
    public static int lastPosition, lastOffset, lastMode;
    public static boolean lastSelected, lastVisible, savedOption;
    public static Job pendingTask;
    public static Session parentSession;
    public Session currentSession;
    public Timer timer;
    public Object menu;
    public boolean backCommandEnabled;
    public TextEditor editor;
    public int digitBuffer;
    // '*' while it is held (-1 once it picked a speed dial slot)
    private int heldKey;
    // the pointer's last y on the tab strip
    private int stripY;
    private Session linkTarget;
    private NumericJumpPanel jumpPanel;
    private long jumpDeadline;
    private Job frameJob;
    // the progress box (TransferPanel.drawSummary) while shown: its text, title, bytes and counts
    private boolean progressShown;
    private String progressText, progressTitle;
    private long progressDone, progressTotal;
    private int progressCount, progressCountTotal;

    public AppCanvas() {
        instance = canvas = browser = screen = session = gameCanvas = this;
        new IdleHandler();
        for (int i = 0; i < commands.length; i++) {
            // Only 4 and 10 are back, 9 OK and 6 exit; the host may place these types itself.
            int type = i == 4 || i == 10 ? Command.BACK : i == 9 ? Command.OK
                    : i == 6 ? Command.EXIT : Command.SCREEN;
            commands[i] = new LabeledCommand("", type, i);
        }
        // The commands the canvas always carries; others are added and removed as panels and the
        // editor come and go.
        int[] own = {7, 0, 4, 8, 29, 2, 3, 5, 1, 12, 16, 17, 20, 21, 13, 84, 85, 86, 87, 6};
        for (int i = 0; i < own.length; i++) {
            addCommand(commands[own[i]]);
        }
        setCommandListener(this);
        // the editor adds its on-screen keyboard on a device with a pointer
        Settings.pointerEnabled = hasPointerEvents();
        sizeChanged(getWidth(), getHeight());
        startTimers();
    }

    public void startTimers() {
        // Calling this again does not start a second frame job; stopTimers keeps the Timer, so a
        // later start reuses it.
        if (timer == null) {
            timer = new Timer();
        }
        if (frameJob == null) {
            frameJob = new Job(0);
            timer.schedule(frameJob, 100L, 100L);
        }
    }

    public void stopTimers() {
        Settings.cancelTask(frameJob);
        frameJob = null;
        stopKeyRepeat();
    }

    // until the last step of the start the canvas paints the start-up progress
    static final int START_STEPS = 9;

    /**
     * serviceRepaints makes each start step paint before the next one begins.
     */
    public static void startStep() {
        menuLevel++;
        instance.repaint();
        instance.serviceRepaints();
    }

    private long statusSecond;

    void frame() {
        now = System.currentTimeMillis();
        if (jumpPanel != null) {
            jumpPanel.advancePress();
            // A deadline of 0 means none; the panel is reset and dropped once the deadline passes.
            if (jumpDeadline != 0 && now > jumpDeadline) {
                jumpPanel.reset(true);
                jumpPanel = null;
            }
        }
        if (relayoutNeeded) {
            // Cleared before relayout runs, so a request made during it is kept for the next
            // frame.
            relayoutNeeded = relayoutQueued = false;
            relayout();
        }
        // once a second: the status figures, and the countdown of a pending bookmark save
        if (now / 1000L != statusSecond && ViewStack.stacks != null) {
            statusSecond = now / 1000L;
            String text = TextUtils.expandLogPlaceholders(Settings.timeFormat);
            needsRepaint |= pendingTask != null || !text.equals(statusText);
            statusText = text;
        }
        // an animation step drawn in paint sets animating again while it runs
        if (needsRepaint || animating) {
            needsRepaint = animating = false;
            repaint();
        }
    }

    protected void sizeChanged(int w, int h) {
        width = screenWidth = displayWidth = w;
        height = screenHeight = displayHeight = canvasHeight = h;
        // A bar may take a quarter of the height: 80 px on a 320 px screen.
        maxBarHeight = h / 4;
        if (ViewStack.stacks != null) {
            ViewStack.recomputeLayout();
        } else {
            updateLayout();
        }
        repaint();
    }

    public static void updateLayout() {
        rowHeight = Settings.getCharHeight(0, 0) + 4;
        barHeight = rowHeight + 4;
        defaultSize = minCellSize = rowHeight;
        bottomBarHeight = instance.hasSoftKeys() ? Settings.softKeyHeight : 0;
        // The tab strip shows only with more than one tab.
        stripWidth = ViewStack.stacks != null && ViewStack.stacks.length > 1 ? Settings.borderWidth + 4 : 0;
        instance.topOffset = instance.viewportTop = hasStatusBar() ? statusHeight() : 0;
        contentWidth = width - stripWidth;
        // E.g. 320 px high, an 18 px status line and no soft key bar leave 302 px for the page.
        contentHeight = height - instance.topOffset - bottomBarHeight;
        clipWidth = width;
        clipHeight = height;
        if (ViewStack.stacks == null) {
            return;
        }
        // Every view of every tab gets the same origin and size, so a switch of tab needs no
        // layout of its own.
        for (int i = 0; i < ViewStack.stacks.length; i++) {
            for (int j = 0; ViewStack.stacks[i] != null && j < ViewStack.stacks[i].size(); j++) {
                Session s = (Session) ViewStack.stacks[i].elementAt(j);
                s.originX = stripWidth;
                s.originY = instance.topOffset;
                s.width = s.sizeX = contentWidth;
                s.height = contentHeight;
            }
        }
    }

    public static boolean isFullScreen() {
        return Settings.fullscreenSupported && Settings.isFullscreen;
    }

    public static boolean hasStatusBar() {
        return !isFullScreen();
    }

    public static boolean hasTitleBar() {
        return !isFullScreen() && Settings.titleHeight > 0;
    }

    public static int statusHeight() {
        return Settings.getCharHeight(0, 0) + 2;
    }

    public static int titleIconHeight() {
        return Settings.titleHeight > 0 ? Settings.titleHeight - 2 : statusHeight();
    }

    public static int bannerHeight() {
        return icons[35] != null ? icons[35].getHeight() : 0;
    }

    public static int getPaneWidth() {
        return contentWidth;
    }

    // in full screen the canvas paints its own soft key bar (icon 80 gives its height)
    public boolean hasSoftKeys() {
        return isFullScreen() && Settings.softKeyHeight > 0;
    }

    public int getBarOffset() {
        // 0 while the canvas paints its own soft keys, else minus their height.
        return bottomBarHeight - Settings.softKeyHeight;
    }

    public static void setSession(Session s) {
        instance.currentSession = s;
        if (s != null) {
            parentSession = ViewStack.getTopItemAt(s.stackIndex);
        }
    }

    public void setActiveSession(Session s) {
        setSession(s);
        repaint();
    }

    public static boolean isCurrent(int stackIndex) {
        return stackIndex == ViewStack.currentIndex;
    }

    public static boolean isForeground(Session s) {
        return s != null && display.getCurrent() == instance && s.stackIndex == ViewStack.currentIndex;
    }

    public static void onStackSwitched() {
        if (instance.jumpPanel != null) {
            instance.jumpPanel.reset(false);
            instance.jumpPanel = null;
        }
        updateLayout();
        instance.repaint();
    }

    public void showSession(Session s) {
        if (s != null && s.stackIndex != ViewStack.currentIndex) {
            ViewStack.setCurrentIndex(s.stackIndex, false);
        }
        setSession(s);
        repaint();
    }

    public void showScreen(boolean relayout, Session s) {
        if (relayout) {
            relayout();
        }
        showSession(s);
    }

    public void update(boolean relayout, Session s) {
        if (s == null || s.stackIndex == ViewStack.currentIndex) {
            refresh(relayout, true);
        }
    }

    public void reset() {
        currentSession = null;
        parentSession = null;
        onStackSwitched();
    }

    public void updateState(boolean repaintNow) {
        parentSession = ViewStack.getTopItemAt(ViewStack.currentIndex);
        if (currentSession == null || currentSession.stackIndex != ViewStack.currentIndex) {
            currentSession = parentSession;
        }
        if (repaintNow) {
            repaint();
        }
    }

    public void updateView() {
        refreshDisplay();
    }

    public static void refresh() {
        instance.repaint();
    }

    public void refresh(boolean relayout, boolean now) {
        if (relayout) {
            relayout();
        }
        repaint();
        if (now) {
            serviceRepaints();
        }
    }

    public static void refreshDisplay() {
        updateLayout();
        instance.repaint();
    }

    public static void refreshView() {
        instance.relayout();
        instance.repaint();
    }

    public static void requestRedraw() {
        needsRepaint = true;
    }

    public static void updateCanvas() {
        if (Settings.fullscreenSupported) {
            instance.setFullScreenMode(Settings.isFullscreen);
        }
        refreshDisplay();
    }

    public static void applySettings() {
        updateCanvas();
    }

    public void relayout() {
        relayout(true, false);
    }

    public void relayout(boolean items, boolean now) {
        ViewStack.recomputeLayout();
        if (items) {
            ViewStack.refreshCurrentItems();
        }
        refresh(false, now);
    }

    public void redraw() {
        repaint();
    }

    public void redraw(boolean now) {
        refresh(false, now);
    }

    public void reload(Object ignored) {
        Session top = ViewStack.getActiveItem();
        // Kind 45056 is the start page.
        if (top != null && top.page != null && top.page.kind == 45056) {
            // the start page: the titles of its speed dial slots are looked up anew in this tab
            new BackgroundTask(10, top).start();
        } else if (top != null) {
            top.reloadCurrent(true);
        }
    }

    public void markDirty() {
        requestRedraw();
    }

    public static void resetView() {
        instance.jumpDeadline = System.currentTimeMillis() + 3000L;
        instance.repaint();
    }

    public void submit(Session s, String text) {
        // from the editor: into the page view under it
        Settings.openUrl(text, s != null && s.isActiveAt(16) ? s.parent : s, true);
        repaint();
    }

    /** Takes the session's selected link as the target of confirm; false when it has none. */
    public boolean openSession(Session s, boolean a, boolean b, boolean c) {
        linkTarget = s != null && s.page != null ? s : null;
        return linkTarget != null;
    }

    public void confirm() {
        Session s = linkTarget;
        linkTarget = null;
        // The target is used once: a second confirm without openSession does nothing.
        if (s != null) {
            String url = Settings.resolveUrl(s.page.getUrl(), false);
            submit(s, url != null ? url : s.page.getFallbackUrl());
        }
    }

    public static boolean canReturn() {
        return instance != null && ViewStack.stacks != null;
    }

    public void openStart(boolean relayout, Object unused) {
        Settings.openStartPage();
        if (relayout) {
            relayout();
        }
    }

    public void resetFor(Session s) {
        if (jumpPanel != null) {
            // A jump panel left open from the previous view is reset before the new one takes
            // focus.
            jumpPanel.reset(false);
            jumpPanel = null;
        }
        setSession(s);
    }

    public static FormScreen form;
    public static int formTextLength;
    public long keyRepeatTime = -1L;
    public long pendingHold = -1L;
    public boolean pointerDown;
    public Image statusIcon;
    public Job tapTimer;
    private Job repeatJob;

    // null closes the editor: its view leaves the stack, the page view under it is acted on again
    public void setEditor(TextEditor e) {
        // The editor's view closes before its page view takes focus again, and only if the
        // editor's view had it.
        if (e == null && editor != null) {
            Session view = editor.owner;
            view.requestClose(false, true);
            if (currentSession == view) {
                setSession(view.parent);
            }
        }
        editor = e;
        // Command 11 comes with every editor; the rest only while Settings.flagAs is on. Without
        // an editor all are removed.
        for (int k = 0; k < EDITOR_COMMANDS.length; k++) {
            if (e != null && (k == 0 || Settings.flagAs)) {
                addCommand(commands[EDITOR_COMMANDS[k]]);
            } else {
                removeCommand(commands[EDITOR_COMMANDS[k]]);
            }
        }
        repaint();
    }

    public void closeEditor() {
        stopKeyRepeat();
        stopDrag();
        needsRepaint = true;
    }

    public void onKeyboardShown(TextEditor host) {
        editor = host;
    }

    public void showForm(FormScreen f) {
        form = f;
        f.setCommandListener(this);
        Settings.showScreen(f);
    }

    /** Types a key into the editor; repeat keeps typing it every 100 ms until stopKeyRepeat. */
    public void sendKey(int keyCode, boolean repeat) {
        // Any earlier repeat is stopped first, so at most one repeat job runs.
        stopKeyRepeat();
        if (editor != null) {
            editor.handleKey(keyCode, 0, null, false);
        }
        if (repeat) {
            keyRepeatTime = System.currentTimeMillis();
            repeatJob = new Job(2);
            repeatJob.args.addElement(new Integer(keyCode));
            // The first repeat comes after 500 ms, then one every 100 ms.
            timer.schedule(repeatJob, 500L, 100L);
        }
        repaint();
    }

    void repeatKey(int keyCode) {
        if (editor != null) {
            editor.handleKey(keyCode, 1, null, false);
            repaint();
        }
    }

    /**
     * keyRepeatTime stays -1 while no repeat runs.
     */
    public boolean isKeyRepeating() {
        return keyRepeatTime != -1L;
    }

    public void stopKeyRepeat() {
        Settings.cancelTask(repeatJob);
        repeatJob = null;
        keyRepeatTime = -1L;
    }

    public void stopDrag() {
        pendingHold = -1L;
    }

    public void scrollTo(int y, boolean now) {
        Session top = ViewStack.getActiveItem();
        if (top != null && top.page != null) {
            top.page.scrollTo(0, y);
        }
        refresh(false, now);
    }

    public void cancelTapTimer() {
        Settings.cancelTask(tapTimer);
        tapTimer = null;
    }

    public void repaintBackground(Graphics g) {
        g.setColor(UiPainter.palette[103]);
        g.fillRect(0, 0, width, height);
    }

    public void paintBanner(Graphics g) {
        if (bannerHeight() > 0) {
            g.drawImage(icons[35], width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // the calling thread waits for the answer (1 yes, 2 no)
    private Alert question;
    private Displayable questionBack;
    private int answer;

    /**
     * Blocks the calling thread until a command on the alert sets answer: 1 for yes (command 9), 2
     * for no (command 10 or an interrupt). commandAction sets the answer and notifies under the
     * same monitor, so this must run on a thread other than the one that delivers commands, or the
     * wait never ends.
     */
    public int askOverwrite(String text, boolean a, boolean b, boolean c, boolean d, Object owner, Object e) {
        Alert q = new Alert("", text, null, AlertType.CONFIRMATION);
        q.setTimeout(Alert.FOREVER);
        q.addCommand(commands[9]);
        q.addCommand(commands[10]);
        q.setCommandListener(this);
        Displayable back = display.getCurrent();
        synchronized (q) {
            question = q;
            // The screen to return to may be neither null nor an Alert, so either of those falls
            // back to this canvas; commandAction restores it before notifying.
            questionBack = back == null || back instanceof Alert ? this : back;
            answer = 0;
            display.setCurrent(q);
            // Looped because wait can return without a notify; only a set answer ends it.
            while (answer == 0) {
                try {
                    q.wait();
                } catch (InterruptedException ie) {
                    // An interrupt counts as no, so the loop ends instead of waiting on.
                    answer = 2;
                }
            }
        }
        question = null;
        return answer;
    }

    private static final AlertType[] alertTypes = {null, AlertType.INFO, AlertType.WARNING, AlertType.ERROR,
            AlertType.ALARM, AlertType.CONFIRMATION};

    /** type indexes alertTypes; ms below 1 keeps the alert until the user dismisses it. */
    public static void showAlert(int ms, String title, String text, int type) {
        // A type outside alertTypes gives an alert with no type.
        Alert a = new Alert(title, text, null, alertTypes[type < 0 || type >= alertTypes.length ? 0 : type]);
        a.setTimeout(ms > 0 ? ms : Alert.FOREVER);
        Displayable back = display.getCurrent();
        // The screen after the alert may be neither null nor an Alert, so either becomes this
        // canvas.
        display.setCurrent(a, back == null || back instanceof Alert ? instance : back);
    }

    public static void showAlert(String text) {
        showAlert(0, "", text, 2);
    }

    public static void showError(String text) {
        showAlert(0, "", text, 3);
    }

    public static void showMessage(String text) {
        showAlert(0, "", text, 1);
    }

    public static void showMessage(String title, String text, int type) {
        showAlert(0, title, text, type == 0 ? 1 : type);
    }

    /** A timed notice; ms of -1 uses the default time. */
    public static void showNotice(int ms, String text, String title, int type) {
        // -1, or any other negative, gives 2500 ms.
        showAlert(ms < 0 ? 2500 : ms, title == null ? "" : title, text, type);
    }

    public static void vibrate(int ms) {
        display.vibrate(ms);
    }

    public void showProgress(String text, String title, long done, long total, int a, int b) {
        progressText = text;
        progressTitle = title;
        progressDone = done;
        progressTotal = total;
        progressCount = a;
        progressCountTotal = b;
        progressShown = true;
        // the bookmark export's or import's progress can be cancelled
        if (BookmarkExporter.isRunning()) {
            addCommand(commands[10]);
        }
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        repaint();
    }

    public void hideProgress() {
        progressShown = false;
        removeCommand(commands[10]);
        repaint();
    }

    public void setBusy(boolean on, Session s) {
        busy = on;
        if (s == null || s == currentSession) {
            repaint();
        }
    }

    public void setIdle(boolean on, Session s) {
        // Turning idle on also clears busy; turning it off keeps busy as it was.
        state = on ? idleState : idleState + 1;
        busy = !on && busy;
        if (s == null || s == currentSession) {
            repaint();
        }
    }

    public void resetIdle() {
        state = idleState;
    }

    public static void setMode(int mode) {
        state = mode;
        instance.repaint();
    }

    public void cancelPending() {
        stopKeyRepeat();
        stopDrag();
        resetFor(currentSession);
    }

    public int mapKey(int keyCode) {
        // other soft key codes of some phones are read as the MIDP ones
        if (keyCode == -21 || keyCode == 21) {
            return -6;
        }
        if (keyCode == -22 || keyCode == 22) {
            return -7;
        }
        return keyCode;
    }

    public int toGameAction(int keyCode) {
        try {
            // The soft keys never read as a game action. getGameAction throws on a code the device
            // does not know, and that also gives 0.
            return keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        } catch (Throwable t) {
            return 0;
        }
    }

    public String getKeyLabel(int keyCode) {
        try {
            // getKeyName throws on a code the device does not know, so the code itself is shown
            // instead.
            return getKeyName(keyCode);
        } catch (Throwable t) {
            return String.valueOf(keyCode);
        }
    }

    protected void keyPressed(int keyCode) {
        handleKey(mapKey(keyCode), 0);
    }

    protected void keyRepeated(int keyCode) {
        handleKey(mapKey(keyCode), 1);
    }

    protected void keyReleased(int keyCode) {
        if (mapKey(keyCode) == '*') {
            if (heldKey == '*') {
                runCommand(17); // previous tab
                repaint();
            }
            heldKey = 0;
        }
    }

    /**
     * The order is the rule: the player's bar, then the editor, the colour picker and the list
     * pages' own keys come before the tab keys, so '#', '*' and clear act on a list page before
     * they can switch tabs.
     */
    private void handleKey(int key, int repeat) {
        now = System.currentTimeMillis();
        // the audio player's bar over the canvas takes the keys (MediaScreen maps them itself)
        if (playerOverlay && DataStore.player != null) {
            DataStore.player.keyPressed(key);
            return;
        }
        // a letter key: the phone has a full keyboard, so the editor takes digits as typed too
        directInput |= key >= 'A' && key <= 'Z' || key >= 'a' && key <= 'z';
        if (editor != null) {
            editorKey(key, repeat > 0);
            return;
        }
        Session top = ViewStack.getActiveItem();
        // the colour picker open on a page's colour field takes the keys
        if (top != null && top.page != null && top.page.picker != null) {
            top.page.pickerKey(key, toGameAction(key));
            repaint();
            return;
        }
        if (listKey(top, key, repeat)) {
            return;
        }
        // a key pressed while '*' is held: the speed dial slot it picks opens in the tab
        String slot;
        // heldKey becomes -1 so the coming release of '*' does not also switch to the previous
        // tab.
        if (heldKey == '*' && top != null && (slot = Settings.openBookmark(heldKey, key, repeat > 0)) != null) {
            heldKey = -1;
            top.load(slot, null, null, null, false, false);
            repaint();
            return;
        }
        // The first digit only opens the jump panel; later digits go to it. Each digit pushes the
        // deadline 3 s out, and frame drops the panel once it passes.
        if (key >= '0' && key <= '9' && top != null && top.page != null) {
            if (jumpPanel == null || !jumpPanel.hasEntries()) {
                jumpPanel = new NumericJumpPanel(top);
                jumpPanel.start();
            } else {
                jumpPanel.onDigitKey(key);
            }
            jumpDeadline = System.currentTimeMillis() + 3000L;
            repaint();
            return;
        }
        if (key == -6) {
            runCommand(leftCommandIndex);
        } else if (key == -7 || key == -8) {
            runCommand(rightCommandIndex);
        } else if (key == '*') {
            // the previous tab once '*' comes up without picking a speed dial slot (keyReleased)
            heldKey = repeat == 0 ? '*' : heldKey;
        } else if (key == '#') {
            runCommand(16); // next tab
        } else if (panelShown(top)
                && (toGameAction(key) == UP && JobQueue.selectPrevious() || toGameAction(key) == DOWN && JobQueue.selectNext())) {
            // the download panel's selection moved (else the page scrolls)
        } else if (toGameAction(key) == FIRE) {
            runCommand(9);
        } else if (toGameAction(key) != 0 && top != null) {
            top.moveCursor(toGameAction(key), repeat);
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        if (playerOverlay && DataStore.player != null) {
            DataStore.player.pointerPressed(x, y);
            return;
        }
        pointerDown = true;
        // A press held 500 ms is a long press; stopDrag sets it back to -1.
        pendingHold = System.currentTimeMillis() + 500L;
        if (editor != null) {
            editorPointer(x, y, 0);
        } else if (x < stripWidth) {
            ViewStack.targetIndex = ViewStack.findSlot(y);
            stripY = y;
        } else if (bottomBarHeight > 0 && y >= height - bottomBarHeight) {
            pressedItem = itemAt(x, y, null);
            repaint();
        }
    }

    protected void pointerDragged(int x, int y) {
        if (editor != null) {
            editorPointer(x, y, 1);
        } else if (x < stripWidth && ViewStack.targetIndex >= 0 && ViewStack.adjustRange(ViewStack.targetIndex, stripY - y)) {
            // the pressed tab's slot follows the pointer along the strip
            stripY = y;
            repaint();
        }
    }

    protected void pointerReleased(int x, int y) {
        if (playerOverlay && DataStore.player != null) {
            DataStore.player.pointerReleased(x, y);
            return;
        }
        pointerDown = false;
        pressedItem = null;
        stopDrag();
        if (editor != null) {
            editorPointer(x, y, 2);
        } else if (x < stripWidth) {
            ViewStack.closeMatching(y);
        } else if (y >= height - bottomBarHeight) {
            // Thirds of the width: on a 240 px screen x below 80 is the left key, above 160 the
            // right one, else the center one.
            runCommand(x < width / 3 ? leftCommandIndex : x > width * 2 / 3 ? rightCommandIndex : centerCommandIndex);
        } else if (y < topOffset && ViewStack.getActiveItem() != null) {
            // a tap on the address line: the in-canvas address editor (purpose 9) over the page
            Settings.openScreen(null, address(ViewStack.getActiveItem()), 4, 9, true, true, ViewStack.getActiveItem(), true, 0);
        }
        repaint();
    }

    // the address of the page the tab shows, or "" before its first page
    static String address(Session s) {
        // Each history entry is an Object[] holding its address at 0; an index out of range gives
        // "".
        return s.historyIndex >= 0 && s.historyIndex < s.historyStack.size() ? (String) ((Object[]) s.historyStack.elementAt(s.historyIndex))[0] : "";
    }

    public void setSoftKeys(Object m, int left, int right, int center) {
        menu = m;
        leftCommandIndex = left;
        rightCommandIndex = right;
        centerCommandIndex = center;
        repaint();
    }

    public void setMenu(boolean show, Object m) {
        if (show) {
            menu = m;
            display.setCurrent((Displayable) m);
        } else if (m != null && display.getCurrent() == m) {
            menu = null;
            Settings.showScreen(null);
        }
    }

    // the canvas's own soft keys come back whenever it is shown again (the player sets others)
    protected void showNotify() {
        // the audio player shows the canvas with its bar and keeps its own soft keys
        if (!playerOverlay) {
            setSoftKeys(menu, 7, 4, 9);
        }
    }

    public void paintSoftKeys(Graphics g, int left, int right, int center) {
        int h = Settings.softKeyHeight > 0 ? Settings.softKeyHeight : rowHeight;
        // at the bottom of the canvas painted: the game's full screen is taller than this canvas
        int y = g.getClipY() + g.getClipHeight() - h;
        UiPainter.fillPanel(g, 0, y, width, h, true);
        int[] idx = {left, center, right};
        int[] anchor = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
        int[] at = {2, width >> 1, width - 2};
        for (int i = 0; i < 3; i++) {
            if (idx[i] >= 0 && idx[i] < commands.length) {
                // the key a pointer holds down (itemAt: thirds of the bar) in its pressed frame
                if (pressedItem == commands[idx[i]]) {
                    // Matches itemAt: each key owns a third of the bar, e.g. 80 px of a 240 px
                    // screen.
                    UiPainter.drawButtonFrame(g, width * i / 3, y, width / 3, h, true);
                }
                g.setColor(UiPainter.palette[59]);
                Settings.drawCenteredText(g, 0, 0, commands[idx[i]].getLabel(), at[i], 0, Graphics.TOP | anchor[i], false);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == c) {
                // The question's answer comes first, so its yes and no commands never reach the
                // regular handlers that use the same indexes 9 and 10.
                if (d == question && d != null) {
                    synchronized (d) {
                        display.setCurrent(questionBack);
                        answer = i == 9 ? 1 : 2;
                        d.notifyAll();
                    }
                    return;
                }
                // Command 10 on the canvas itself cancels a running bookmark export or import;
                // showProgress adds it only then.
                if (d == this && i == 10 && BookmarkExporter.isRunning()) {
                    Settings.dataStore.cancel();
                    return;
                }
                // Editing commands on a form or the in-canvas editor come before the form's own
                // OK, back and cancel handling below.
                if (textCommand(i, d)) {
                    return;
                }
                if (d instanceof FormScreen && (i == 9 || i == 10 || i == 4)) {
                    FormScreen form = (FormScreen) d;
                    Settings.showScreen(null);
                    if (i == 9) {
                        form.copyToClipboard();
                    }
                    // the box's whole text: getString holds only the page shown
                    if (i == 9 && form.boxType == 14) {
                        submit(ViewStack.getActiveItem(), form.getPhoneNumber());
                    }
                    return;
                }
                // A command not found in commands is ignored, since only the loop above reaches
                // this call.
                runCommand(i);
                return;
            }
        }
    }

    public void commandAction(Command c, Item item) {
        commandAction(c, display.getCurrent());
    }

    void runCommand(int i) {
        Session top = ViewStack.getActiveItem();
        switch (i) {
        case 0: // the text box starts with the address of the page shown
            Settings.openScreen(null, address(top), 144, 14, true, false, top, true, 0);
            break;
        case 1:
            Settings.openSettingsPage();
            break;
        case 2: // the bookmark tree (record "b4")
            top.openResource(45073);
            break;
        case 3: // the visited pages (record "h42")
            top.openResource(45072);
            break;
        case 5: // the download panel over the current tab, with its commands
            Settings.refreshHostSettings();
            JobQueue.download(false);
            JobQueue.listCursor.showAlert();
            for (int k = 22; k <= 27; k++) {
                addCommand(commands[k]);
            }
            break;
        case 6: // exit
            new BackgroundTask(top).start();
            break;
        case 7: // menu
            top.openResource(45057);
            break;
        case 4: // back: the in-canvas editor closes (as key -7 does), else a view over the tab's page (a list page)
            // The download panel's commands 22 to 27 leave together with its page.
            if (editor == null && panelShown(top)) { // the download panel leaves with its page, and its commands
                for (int k = 22; k <= 27; k++) {
                    removeCommand(commands[k]);
                }
            }
            if (editor != null) {
                editor.dismiss();
            } else if (top.page != null && top.page.kind == 45073 && Settings.bookmarkPage.getPathAt(top.tabIndex).length() > 1) {
                Settings.bookmarkPage.popName(top.tabIndex); // up a folder of the bookmark tree
                top.openResource(45073);
            } else if (top.parent != null) {
                top.requestClose(false, true);
                setSession(top.parent);
            } else {
                top.goToHistory(-1, -1);
            }
            break;
        case 8:
            top.goToHistory(1, -1);
            break;
        case 29:
            reload(null);
            break;
        case 9: // open the selected link (on the download panel: pause or resume the selected transfer)
            if (panelShown(top)) {
                downloadCommand(23);
            } else if (top != null && top.page != null && top.page.openPicker()) {
                // a colour field opens the colour picker in place
            } else if (openSession(top, false, false, false)) {
                confirm();
            }
            break;
        case 12: // new tab
            ViewStack.addStack(true, false, true);
            break;
        case 13:
            ViewStack.removeCurrentStack(false);
            break;
        case 16:
            ViewStack.setCurrentIndex(ViewStack.currentIndex + 1, false);
            break;
        case 17:
            ViewStack.setCurrentIndex(ViewStack.currentIndex - 1, false);
            break;
        case 20:
            ViewStack.moveCurrent(-1);
            break;
        case 21:
            ViewStack.moveCurrent(1);
            break;
        default:
            // A command nobody handles returns here without the layout below.
            if (!downloadCommand(i) && !mediaCommand(i)) {
                return;
            }
        }
        // Laid out again after every command, since adding, closing or moving tabs changes the
        // strip width.
        updateLayout();
        repaint();
    }

    // the panel paints over the page TransferPanel.showAlert opens for it in its tab, and leaves with that page
    static boolean panelShown(Session top) {
        return JobQueue.listCursor != null && JobQueue.listCursor.screen == top && top.page != null
                && (top.page.kind == 17456 || top.page.kind == 53361);
    }

    boolean downloadCommand(int i) {
        // No task without an open download panel, so 23 and 24 then do nothing.
        DownloadTask task = JobQueue.listCursor == null ? null : JobQueue.getCurrentTask();
        switch (i) {
        case 22: // start the pending list, up to the parallel limit
            JobQueue.running = true;
            JobQueue.stopped = false;
            JobQueue.applyConfig(false);
            break;
        case 23:
            if (task != null) {
                task.toggle();
            }
            break;
        case 24:
            if (task != null) {
                task.retry();
            }
            break;
        case 25:
            if (JobQueue.listCursor != null && JobQueue.removeTask(-1, false)) {
                Settings.saveTasks();
            }
            break;
        case 26:
            JobQueue.stopAll(true);
            break;
        case 27:
            JobQueue.clearPending();
            break;
        default:
            return false;
        }
        return true;
    }

    public void lockView() {
        locked = true;
    }

    public void hold() {
        locked = false;
    }

    boolean textCommand(int i, Displayable d) {
        // A menu opened over a form hands back its picked item, which is one of the commands; the
        // index is found by identity and the command then runs as if given on the form.
        if (d instanceof MultiSelectList && ((MultiSelectList) d).parentForm != null && (i == 9 || i == 4)) {
            MultiSelectList menu = (MultiSelectList) d;
            int row = menu.getSelectedIndex();
            Object picked = i == 9 && row >= 0 && row < menu.items.size() ? menu.items.elementAt(row) : null;
            Settings.showScreen(menu.parentForm);
            i = -1;
            for (int k = 0; picked != null && k < commands.length; k++) {
                if (commands[k] == picked) {
                    i = k;
                }
            }
            // Back, or a picked row that is no command, is still taken as handled, so nothing else
            // acts on it.
            if (i < 0) {
                return true;
            }
            d = menu.parentForm;
        }
        if (d == this && editor != null) {
            return editorCommand(i);
        }
        if (!(d instanceof FormScreen)) {
            return false;
        }
        FormScreen f = (FormScreen) d;
        switch (i) {
        case 39: f.beginSelection(); break;
        case 40: f.clearSelection(); break;
        case 41: f.copySelection(false, Settings.flagAu); break;
        case 79: f.copySelection(true, Settings.flagAu); break;
        case 42: f.pasteLast(true); break;
        case 43: FormScreen.clearLastText(); break;
        case 68: f.copyText(Settings.flagAu); break;
        case 44: MultiSelectList.show(553, FormScreen.history, f, null, "vct", false, -1, true, false, 0); return true;
        case 15: // the list of the box's kind, titled as its store
            // Only box types 2 and 10 append names, and both get a new Vector, so the shared lists
            // of types 9, 3 and 13 are never added to here.
            String store = f.boxType == 9 ? "eu" : f.boxType == 3 ? "ss" : f.boxType == 13 ? "dpath" : f.boxType == 2 ? "srv" : "k";
            Vector list = f.boxType == 9 ? Settings.bookmarks2 : f.boxType == 3 ? Settings.sessionEntries
                    : f.boxType == 13 ? Settings.historyItems : new Vector();
            String[] names = f.boxType == 2 ? Settings.hostList : f.boxType == 10 ? Settings.backupNames : null;
            for (int k = 0; names != null && k < names.length; k++) {
                list.addElement(names[k]);
            }
            MultiSelectList.show(((Integer) Settings.allowedStores.get(store)).intValue(), list, f, null, store, false, -1, true, false, 0);
            return true;
        case 46: f.transliterate(true); break;
        case 47: f.transliterate(false); break;
        case 48: f.setCurrentPage(1); break;
        case 49: f.previousPage(); break;
        case 50: f.nextPage(); break;
        case 51: f.setCurrentPage(f.getPageCount()); break;
        case 63: FormScreen.showEditMenu(f, this); return true;
        case 64: FormScreen.showFormatMenu(f, this); return true;
        case 75: f.pasteClipboard(); break;
        case 11: f.clearDisplay(); break;
        default: return false;
        }
        // Every edit that falls through rebuilds the form's edit commands and title, since
        // selection and paste change which ones apply.
        FormScreen.addEditCommands(f, false);
        f.updateTitle();
        return true;
    }

    // the text box's command numbers on the in-canvas editor: 11 always, the rest with the edit commands on
    // (Settings.flagAs); the box's finer gates (selection, clipboard, paired commands) are not followed here
    static final int[] EDITOR_COMMANDS = {11, 39, 40, 41, 42, 43, 46, 47, 68, 75, 79};

    boolean editorCommand(int i) {
        TextEditor e = editor;
        switch (i) {
        case 0: editorKey(-7, false); break; // the host hands the right soft key in as command 0
        case 39: e.startSelection(); break;
        case 40: e.clearSelectionState(); break;
        case 41: e.cutSelection(false); break;
        case 79: e.cutSelection(true); break;
        case 42: e.insertText(FormScreen.lastText); break;
        case 43: FormScreen.clearLastText(); break;
        case 68: e.copyAll(); break;
        case 75: e.pasteFromClipboard(); break;
        case 46: e.cutOrCopy(true); break;
        case 47: e.cutOrCopy(false); break;
        case 11: e.clearText(); break;
        default: return false;
        }
        repaint();
        return true;
    }

    // set once a letter key arrives: digits, '*' and '#' are then typed as they are
    public boolean directInput;

    // a bar running across while the total is not known
    public static void drawMarquee(Graphics g, int x, int y, int unused, int h, int right, int done, int total, Object unused2, int unused3) {
        int w = right - x;
        if (total > done) {
            UiPainter.drawProgressBar(g, x, y, w, h, done, total, false, false);
        } else if (w > 0) {
            // Without a known total the bar runs across: with w 100 the position cycles 0 to 109
            // every 2.2 s.
            UiPainter.drawProgressBar(g, x, y, w, h, now / 20 % (w + 10), w, false, true);
            // Keeps frame repainting while the marquee is shown.
            animating = true;
        }
    }

    public static void openSearch(String engine, String text, Session s) {
        String query = Url.encode(text, true);
        Settings.addToSearchHistory(text, s);
        // The encoded query replaces the first "%s" in the engine; an engine without one gets the
        // query appended.
        instance.submit(s, engine.indexOf("%s") >= 0 ? Settings.replaceFirst(engine, "%s", query) : TextUtils.concat2(engine, query));
    }

    public static boolean isTrusted(Session s) {
        // True only for the session mainScreen bound last; null never is.
        return s != null && s == mainScreen.session;
    }

    public static final App app = new App();

    public static final class App {
        public final State display = new State();
        public final State network = new State();
        private Displayable attached;

        public void attach(Displayable d) {
            attached = d;
        }

        public void refresh() {
            // checked once the display has shown what it was last given: setting the same screen
            // again while it is being shown leaves a text box without its input method
            if (display.pendingRefresh != 0 && display.visible && attached != null) {
                final Displayable d = attached;
                AppCanvas.display.callSerially(new Runnable() {
                    public void run() {
                        // The screen is set only if another one has replaced it since.
                        if (AppCanvas.display.getCurrent() != d) {
                            AppCanvas.display.setCurrent(d);
                        }
                    }
                });
            }
            display.pendingRefresh = 0;
        }
    }

    public static final class State {
        public boolean visible;
        public boolean connected;
        public int pendingRefresh;
    }

    public Flags currentPage;

    // the list's table (params: "list", "dis") stays in the page's params[10] for its handlers; the
    // page is locked, so ViewStack.closeMatching leaves it
    public Session open(String url, String key, int type, Session parent, java.util.Hashtable params, boolean unused) {
        // params must hold a MultiSelectList under "list"; its current index becomes the page's
        // cursor.
        int kind = Settings.schemeIndex(url);
        if (parent == null || !parent.isOpen()) {
            parent = ViewStack.getActiveItem();
        }
        // A list page of the same kind already open over a view is closed first, so a second list
        // replaces it instead of stacking.
        if (parent.page != null && parent.page.kind == kind && parent.parent != null) {
            parent.requestClose(false, true);
            parent = parent.parent;
        }
        Session s = new Session(type, parent, parent.id, parent.stackIndex, false, parent.incognito);
        Flags page = new Flags();
        page.kind = kind;
        page.name = url;
        page.isLocal = page.locked = true;
        page.params[10] = params;
        // Taken before fillList, which itself leaves targetIndex alone.
        page.targetIndex = ((MultiSelectList) params.get("list")).currentIndex;
        fillList(page);
        ViewStack.stacks[parent.stackIndex].addElement(s);
        s.show(page, null);
        currentPage = page;
        updateLayout();
        setSession(s);
        return s;
    }

    // the list page's rows: a link a list item, a marked one with "* " before it
    static void fillList(Flags page) {
        MultiSelectList list = (MultiSelectList) ((java.util.Hashtable) page.params[10]).get("list");
        page.items.removeAllElements();
        page.level = 0;
        page.label = list.getTitle();
        for (int i = 0; list.items != null && i < list.items.size(); i++) {
            String item = (String) list.items.elementAt(i);
            // A marked item "a" shows as "* a" but links to "a", so the mark never reaches the
            // value handed on.
            page.addLink(list.findMark(i) >= 0 ? TextUtils.concat2("* ", item) : item, item);
        }
        page.invalidate();
    }

    public void setCursor(Flags page, int row) {
        fillList(page);
        page.targetIndex = row;
        page.refresh(false, true);
    }

    boolean listKey(Session top, int key, int repeat) {
        if ((key == -8 || key == '#' && repeat == 0) && top != null && top.page != null && top.page.kind == 12358 && CacheIndex.isIdle()) {
            // the saved pages: '#' marks the selected one, clear deletes the marked ones from the cache
            // (the selected one when none is marked), held clear all of them
            CacheIndex cache = CacheIndex.instance;
            int row = top.getSelectedIndex();
            // A held clear marks every saved page before the delete.
            if (key == -8 && repeat > 0) {
                cache.selectAll();
            } else if (row < 0 && (key == '#' || cache.selected.isEmpty())) {
                return false;
            } else if (key == '#' || cache.selected.isEmpty()) {
                cache.toggleSelected(row);
            }
            if (key == -8) {
                cache.scheduleDelete(0);
                CacheIndex.waitIdle(top);
            }
            top.openResource(12358);
            // After '#' the cursor stays on the row just marked; after a delete it is not kept.
            top.page.targetIndex = key == '#' ? row : -1;
            return true;
        }
        if (top != null && top.page != null && top.page.kind == 45073 && (key == -8 || key == '#' && repeat == 0 || toGameAction(key) == FIRE && repeat == 0)) {
            // the bookmark tree: '#' marks the selected link's row, clear deletes the marked rows (the
            // selected one when none is marked), select on a folder opens it
            FileTree tree = Settings.bookmarkPage;
            int row = -1;
            // Finds the tree entry behind the selected link by counting only listed entries: with
            // entries 0, 2 and 3 listed and link 1 selected, row is 2.
            for (int i = 0, link = top.getSelectedIndex(); link >= 0 && i < tree.entries.size(); i++) {
                if (PageLoader.listed(tree, top, (Object[]) tree.entries.elementAt(i)) && link-- == 0) {
                    row = i;
                }
            }
            if (key == '#' && row >= 0) {
                tree.toggleSelection(row);
            } else if (key == -8) {
                tree.removeSelected(row, top.tabIndex, false);
                Settings.saveList(tree.entries, true);
            } else if (key == '#' || tree.getRow(row) == null || !tree.relocateEntry(row, top.tabIndex)) {
                return false;
            }
            int link = top.getSelectedIndex();
            top.openResource(45073);
            top.page.targetIndex = key == '#' ? link : -1;
            return true;
        }
        if (top == null || top.page == null || top.page.kind != 53394) {
            return false;
        }
        if (toGameAction(key) == FIRE && repeat == 0) {
            MultiSelectList.onSelect(top);
            top.requestClose(false, true);
            setSession(top.parent);
        } else if (key == '#') {
            ((MultiSelectList) ((java.util.Hashtable) top.page.params[10]).get("list")).toggleMark(top.page.targetIndex);
            setCursor(top.page, top.page.targetIndex);
        } else if (key == -8) {
            MultiSelectList.onCommand(top, repeat > 0 ? 53399 : 53398);
        } else if (key == '*' && repeat == 0) {
            MultiSelectList.onSave(top);
        } else {
            return false;
        }
        repaint();
        return true;
    }

    private int editorKeyCode = Integer.MIN_VALUE;
    private int editorRepeats;
    private boolean keyboardPress;

    // arrows and select go as the game actions the editor reads (1 up, 2 left, 5 right, 6 down, -5 fire)
    public void editorKey(int keyCode, boolean repeated) {
        // Counts repeats of one key in a row: three repeats of the same key give 1, 2, 3; any
        // other key, or a fresh press, starts again at 0.
        editorRepeats = repeated && keyCode == editorKeyCode ? editorRepeats + 1 : 0;
        editorKeyCode = keyCode;
        int key = keyCode;
        // Only negative codes other than the two soft keys and -8 are mapped; characters go as
        // typed. An unmapped negative code passes unchanged.
        if (keyCode < 0 && keyCode != -6 && keyCode != -7 && keyCode != -8) {
            int action = toGameAction(keyCode);
            key = action == FIRE ? -5 : action == UP || action == DOWN || action == LEFT || action == RIGHT ? action : keyCode;
        }
        if (keyCode == -7 && !repeated) {
            // the editor leaves the soft keys to the canvas: the right one closes it, keeping its text
            editor.dismiss();
        } else {
            editor.handleKey(key, editorRepeats, null, false);
        }
        repaint();
    }

    // phase 0 pressed, 1 dragged, 2 released; a press on the keyboard goes to it until the release
    public void editorPointer(int x, int y, int phase) {
        VirtualKeyboard kb = editor.predictor;
        if (phase == 0) {
            // Whether the keyboard takes the gesture is settled on the press alone, so a drag out
            // of it or a release elsewhere still goes to the same target.
            keyboardPress = kb != null && kb.enabled && kb.contains(x, y);
        }
        if (keyboardPress && kb != null) {
            if (phase == 0) {
                kb.pointerPressed(x, y);
            } else if (phase == 1) {
                kb.pointerReleased(x, y);
            } else {
                kb.activateSelected();
            }
        } else if (phase == 0) {
            editor.handlePointerDown(x, y);
        } else if (phase == 1) {
            editor.handleDrag(x, y);
        } else {
            editor.handlePress(x, y);
        }
        repaint();
    }

    // audio plays with its player bar over this canvas (DataStore.player draws it)
    public static boolean playerOverlay;

    boolean mediaCommand(int i) {
        if (i == 84) { // the open game, else the one saved in record "egg", else a new one
            if (eggGame == null) {
                eggGame = new MediaScreen(0, 0, 0, 0, false);
            }
            Settings.showScreen(eggGame);
        } else if (i == 85) { // the key test
            Settings.showScreen(new MediaScreen(true));
        } else if (i == 86 || i == 87) { // bookmark export, import
            // bookmarks.htm in the buffer's folder (the download folder until one is set) with the
            // icons as N.png beside it; the import adds to the current folder, skipping duplicates
            Settings.ensureDataStore();
            DataStore host = Settings.getCurrentBuffer();
            if (TextUtils.isEmpty(host.path)) {
                host.path = Settings.downloadFolder;
            }
            host.exportFileName = host.importFileName = "bookmarks.htm";
            if (!Settings.exitRequested && !Settings.hasBoss && !Settings.soundMuted) {
                Settings.exitRequested = true; // no lists chosen yet: the bookmarks
            }
            Settings.dataStore.folderId = 1;
            // The import opens the bookmark tree read-only while it runs.
            Settings.bookmarkPage.readOnly = i == 87;
            // 27 exports, 28 imports.
            Settings.dataStore.start(i == 86 ? 27 : 28);
        } else {
            return false;
        }
        return true;
    }

    // getFocusIndex is 1-based: frame 27 while an item is pressed, else frame 26
    public static final int[] frameColors = UiPainter.palette, bgColors = UiPainter.palette;

    public static int getFocusIndex() {
        // 28 and 27 are the 1-based forms of frames 27 and 26.
        return instance.pressedItem != null ? 28 : 27;
    }
    public static MediaScreen eggGame;
    // the soft key command a pointer went down on, fired if it comes up on the same one
    public Object pressedItem;

    public Object itemAt(int x, int y, Object unused) {
        int h = Settings.softKeyHeight > 0 ? Settings.softKeyHeight : rowHeight;
        if (y < height - h) {
            return null;
        }
        // The whole bottom strip of one soft key height belongs to the keys, split in thirds.
        return commands[x < width / 3 ? leftCommandIndex : x > width * 2 / 3 ? rightCommandIndex : centerCommandIndex];
    }

    public void resetPlayerView() {
        playerOverlay = false;
        repaint();
    }

    public void restoreView() {
        setSoftKeys(null, 7, 4, 9);
    }

    // the player's screen and this canvas both fill the display
    public static int toCanvasX(int x, int y) {
        return x;
    }

    public static int toCanvasY(int x, int y) {
        return y;
    }

    public static void log(String tag, String text, int level) {
        // Level 1 shows as an error, every other level as information.
        showNotice(2000, text, tag, level == 1 ? 3 : 1);
    }

    // Settings drops these when a setting changes what they hold; they are made again on next use.
    public static final Image[] iconCache = new Image[1];
    public static final Object[] pages = new Object[1];
    public static Object cachedLayout;
    public static Vector pendingRequests;
    public static String statusText = "";
    public static boolean displayOption, layoutOption, datePending;
    // a canvas shown cancels the deadline pending on it
    public Job deadline;

    public static void setDropKey(boolean on) {
        Settings.dropKeyPressed = on;
    }

    public static void setPauseKey(boolean on) {
        Settings.dropKeyPressed2 = on;
    }

    // mode 16 address, 64 text; the editor's own view is type 16, as ViewStack and VirtualKeyboard find it
    public void navigate(String text, Object unused, int mode, Session parentItem, Object unused2, boolean editable) {
        // The editor's view takes the page view's origin and size, so the editor covers exactly
        // the page.
        Session owner = new Session(16, parentItem, parentItem.id, parentItem.stackIndex, false, parentItem.incognito);
        owner.originX = parentItem.originX;
        owner.originY = parentItem.originY;
        owner.width = parentItem.width;
        owner.height = parentItem.height;
        ViewStack.stacks[parentItem.stackIndex].addElement(owner);
        TextEditor e = new TextEditor(owner, parentItem, mode, editable);
        owner.canvasHost = e;
        setEditor(e);
    }

    public Session openTarget(String url, String key, int flags, Object entry, String postData, boolean replace) {
        // A URL opened this way always gets a new tab of its own.
        ViewStack.addStack(true, false, true);
        Session s = ViewStack.getActiveItem();
        s.load(url, key, postData, (Object[]) entry, false, replace);
        return s;
    }

    public static final Pane activePane = new Pane();

    public static final class Pane {
        public Pane focusedItem;
        public String tooltip;
        public int focusX = -1;
        public int contentTop;
        public boolean overlayDrawn;
    }

    public static final Login mainScreen = new Login();

    public static final class Login {
        public String loginUser;
        public String loginPass;
        public boolean passOptional;
        public Session session;

        public void bindSession(boolean bind, Session s) {
            session = bind ? s : null;
        }
    }

    protected void paint(Graphics g) {
        // Kept as the right and bottom edges of the clip, not its size.
        clipWidth = g.getClipX() + g.getClipWidth();
        clipHeight = g.getClipY() + g.getClipHeight();
        now = System.currentTimeMillis();
        repaintBackground(g);
        // Until START_STEPS start steps have run, only the start-up progress is painted.
        if (menuLevel < START_STEPS) {
            UiPainter.drawStatusBar(g);
            UiPainter.drawMainMenu(g);
            return;
        }
        if (hasStatusBar()) {
            // on the right the status figures and the time left until a pending bookmark save
            UiPainter.drawPanelBorder(g, 0, 0, width, topOffset, false, true);
            String title = currentSession != null && currentSession.page != null ? currentSession.page.name : null;
            if (title != null) {
                UiPainter.drawText(g, 0, title, 2, 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            int right = width;
            if (pendingTask != null) {
                right -= Settings.drawTimeLeft(g, right) + 4;
            }
            Settings.drawRightAlignedText(g, right);
        }
        // the tab strip: one slot per tab (ViewStack.ranges), the current one filled
        Vector[] tabs = ViewStack.stacks;
        for (int i = 0; stripWidth > 0 && tabs != null && ViewStack.ranges != null && i < ViewStack.ranges.length
                && i < tabs.length; i++) {
            int[] r = (int[]) ViewStack.ranges[i];
            UiPainter.drawTabFrame(g, 1, r[0], stripWidth - 1, r[1] - r[0], true, i == ViewStack.currentIndex, true);
        }
        Session top = tabs != null ? ViewStack.getActiveItem() : null;
        if (top != null) {
            // The page and its overlays are clipped to the content area and painted in order, so
            // the editor lies over the jump panel and both over the download panel.
            g.setClip(stripWidth, topOffset, contentWidth, contentHeight);
            top.flushBuffer(g);
            if (panelShown(top)) {
                JobQueue.listCursor.paintContent(g);
            }
            if (jumpPanel != null) {
                jumpPanel.paint(g);
            }
            if (editor != null) {
                editor.paint(g);
            }
            g.setClip(0, 0, width, height);
        }
        if (hasSoftKeys()) {
            paintSoftKeys(g, leftCommandIndex, rightCommandIndex, centerCommandIndex);
        }
        if (playerOverlay && DataStore.player != null) {
            DataStore.player.paintPlayerBar(g, isFullScreen());
        }
        // Painted last with the full clip, so the progress box lies over everything else.
        if (progressShown) {
            g.setClip(0, 0, width, height);
            TransferPanel.drawSummary(g, progressTitle, progressText, progressDone, progressTotal, progressCount, progressCountTotal);
        }
    }
}
