/*
 * Draws transfer progress for one session and keeps the values it shows. When selected is false,
 * paintContent walks JobQueue.activeTasks, drawing a title row and a progress bar per task and a
 * boxed footer with the selected task's details. It also records each drawn row's bounds in
 * rowCache. When selected is true, it draws one header, subtitle and bar from currentValue and
 * maxValue, then detail text and a log box. updateStats and setDetails feed text and bar values in
 * and either repaint at once or set dirty for repaintIfDirty. startTimer and stopTimer schedule
 * and cancel a Job on the browser timer. A separate group of fields is set by the small setters
 * and handed as a whole to showProgress by update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TransferPanel implements Renderable {
    /**
     * Set whenever shown content changes without an immediate repaint. paintContent clears it only
     * when it returns early without drawing.
     */
    boolean dirty;
    /**
     * Static, so one value is shared by every panel; only setIndeterminate writes it.
     */
    static boolean enabled;
    /**
     * Chooses the paint mode: false lists all tasks, true shows a single transfer with its log. It
     * also picks the resource id in showAlert and the Job's reversed flag.
     */
    public boolean selected;

    public Session screen;

    /**
     * Advanced by 5 modulo 100 each time a running task of unknown size is painted, so its
     * indeterminate bar moves between frames.
     */
    private int animPhase;
    /**
     * Bar position and range. In list mode both are overwritten for each painted task, so after a
     * paint they hold the last task's values.
     */
    private long currentValue;
    private long maxValue;
    /**
     * Holds int[5] rows {task index, x, y relative to top, width, height}. Only the first rowCount
     * entries belong to the last paint; the vector grows but never shrinks.
     */
    final Vector rowCache;
    int rowCount;
    /**
     * Index of the first task whose title row was drawn in the last list paint, or -1 if none was
     * drawn.
     */
    public int firstVisible;
    public int lastVisible;
    /**
     * Either -1 when there are no tasks or, after clampSelection, a valid index into
     * JobQueue.activeTasks.
     */
    public int selectedIndex;
    /**
     * The periodic Job from startTimer. Its startTime also drives the queue progress computed in
     * paintContent.
     */
    private Job refreshTask;

    private long scrollY;
    private long elapsedMs;
    private String footer;
    private String headerText;
    private String infoText;
    private String extraText;
    String subtitle;
    private String title;
    String logText;

    public int flags;
    public int viewHeight;

    /**
     * Static and shared by all panels.
     */
    public static String sharedText;
    /**
     * Reused by buildString; each result is copied out with toString before the next call clears
     * it.
     */
    private StringBuffer builder;
    /**
     * When non-zero, detail mode shows the time elapsed since this moment.
     */
    public long startTime;

    private String primary;
    private String secondary;

    /**
     * Pre-fills rowCache with 10 placeholder rows, so a first paint of a short list needs no
     * growth.
     */
    public TransferPanel(Session screen) {
        this.screen = screen;
        this.selectedIndex = 0;
        this.rowCache = new Vector();
        this.ensureRowCache(10);
    }

    /**
     * Paints a centred box a quarter of the way down the screen. It holds the caption, the
     * word-wrapped message and, when total or countTotal is positive, a percent line with a bar
     * for each. lineCount sizes the box: wrapped lines, plus 3 for the byte bar, plus 1 for the
     * count bar, plus one more row for the caption. For example, two message lines with both bars
     * give 6, so the box is 7 line heights tall.
     */
    public static void drawSummary(Graphics graphics, String caption, String message, long done, long total, int count, int countTotal) {
        AppCanvas.browser.repaintBackground(graphics);
        AppCanvas.browser.repaintBackground(graphics);
        String[] lines = TextUtils.wrapWords(0, message, 0, AppCanvas.width - 16, -1);
        int lineCount = lines.length;
        if (total > 0L)
            lineCount += 3;
        if (countTotal > 0)
            ++lineCount;
        int y = AppCanvas.height >> 2;
        int lineHeight = Settings.getCharHeight(1, 0);
        int width = AppCanvas.width - 10;
        UiPainter.fillPanel(graphics, 5, y, width, lineHeight * (lineCount + 1), false);
        graphics.setColor(UiPainter.palette[96]);
        // Separator just below the caption row.
        graphics.drawLine(7, y + lineHeight, width + 5 - 3, y + lineHeight);
        UiPainter.drawText(graphics, 1, caption, width >> 1, y - 1, 17, 0);
        graphics.setColor(UiPainter.palette[46]);

        // The wrapped array may end in null entries, so the loop stops at the first null. y is
        // advanced before each draw, so the first message line sits one line height below the
        // caption.
        for (int i = 0; i < lines.length && lines[i] != null; ++i) {
            UiPainter.drawText(graphics, 0, lines[i].trim(), width >> 1, y += lineHeight, 17, 0);
        }

        // The returned y is the bar's row, so the count row is drawn below the byte row.
        if (total > 0L)
            y = drawPercentRow(graphics, done, total, 5, y, lineHeight, width);

        if (countTotal > 0)
            drawPercentRow(graphics, count, countTotal, 5, y, lineHeight, width);

    }

    /**
     * Draws a percent line and then a bar one line height lower, and returns the bar's y. The
     * percent is truncated by integer division, e.g. 512 of 2048 gives 25. Callers only call it
     * with a positive total.
     */
    private static int drawPercentRow(Graphics graphics, long value, long total, int x, int y, int lineHeight, int width) {
        int percent = (int) (100L * value / total);
        graphics.setColor(UiPainter.palette[46]);
        UiPainter.drawText(graphics, 0, TextUtils.concat2(String.valueOf(percent), "%"), width >> 1, y += lineHeight, 17, 0);
        UiPainter.drawProgressBar(graphics, 7, y += lineHeight, width - 5, 5, value, total,
                false, false);
        return y;
    }

    /**
     * If a Job is already running and not done, this only marks the panel dirty. Otherwise it
     * zeroes the bar and schedules a fresh Job(38) with no delay, repeating every 200 ms.
     */
    public final void startTimer() {
        if (this.refreshTask != null && !this.refreshTask.done) {
            this.dirty = true;
        } else {
            this.refreshTask = null;
            this.currentValue = 0L;
            this.maxValue = 0L;
            this.refreshTask = new Job(38);
            this.refreshTask.startTime = System.currentTimeMillis();
            this.refreshTask.reversed = !this.selected;
            this.dirty = true;
            AppCanvas.browser.timer
                    .scheduleAtFixedRate(this.refreshTask, 0L, 200L);
        }
    }

    /**
     * Does nothing when no Job exists. Otherwise it resets the bar, sets the Job's startTime to
     * -1, cancels it and drops the reference, so the next startTimer creates a new one.
     */
    public final void stopTimer() {
        if (this.refreshTask != null) {
            this.currentValue = 0L;
            this.maxValue = 0L;
            this.refreshTask.startTime = -1L;
            Settings.cancelTask(this.refreshTask);
            this.refreshTask = null;
        }
    }

    /**
     * Turns raw byte counts into display strings and passes them to setDetails. While waiting it
     * shows only the total in kilobytes, or "?" when the total is unknown.
     */
    public final void updateStats(boolean waiting, long beginTime, long totalBytes, long doneBytes, long reserved, boolean repaintNow, String footer) {
        long speed = 0L;
        if (waiting) {
            if (totalBytes > 0L) {
                // Byte counts are shifted right by 10, which floors them to kilobytes; e.g. 5000
                // bytes gives 4.
                long totalKb = totalBytes >> 10;
                this.setDetails(false, "", this
                                .buildString(-1, Settings.getLangString(365), (int) totalKb, Settings.getLangString(367), -1, (String) null),
                        "", "", (int) totalKb, 0, repaintNow, footer);
            } else {
                this.setDetails(false, "", this.buildString(-1, Settings.getLangString(365), -1, "?", -1, (String) null), "", "", 0, 0, repaintNow, footer);
            }
            return;
        }
        long totalKb = totalBytes >> 10;
        long doneKb = doneBytes >> 10;
        long elapsed;
        // Speed is bytes per second, e.g. 51200 bytes in 2000 ms gives 25600.
        if ((elapsed = System.currentTimeMillis() - beginTime) != 0L) {
            speed = (int) (1000L * doneBytes / elapsed);
        }

        if (totalKb > 0L) {
            long remaining;
            if (speed != 0L) {
                // Remaining seconds come from remaining kilobytes turned back into bytes and
                // divided by speed. For example, 100 KB total and 50 KB done at 25600 B/s give
                // 51200 / 25600 = 2.
                remaining = (totalKb - doneKb << 10) / speed;
            } else {
                // With no measured speed, the remaining byte count is used directly as the seconds
                // value.
                remaining = totalKb - doneKb << 10;
            }

            // Converted to milliseconds for formatDuration and clamped at zero, e.g. 2 seconds
            // become 2000.
            long remainingTime = Settings.maxLong(0L, 1000L * remaining);
            // Title is the percent done, e.g. 50 of 200 KB gives "25%". The subtitle reads as
            // done/total kilobytes, the info line as remaining time and the extra line as speed.
            this.setDetails(false, TextUtils.concat2(String.valueOf(doneKb * 100L / totalKb), "%"),
                    this.buildString((int) doneKb, Settings.getLangString(367), -1, "/", (int) totalKb, Settings.getLangString(367)),
                    this.buildString(-1, Settings.getLangString(370), -1, TextUtils.formatDuration(Settings.maxLong(0L, remainingTime), true), -1, (String) null),
                    this
                            .buildString(-1, Settings.getLangString(371), (int) speed, Settings.getLangString(372), -1, (String) null), (int) totalKb, (int) doneKb, repaintNow, footer);
            return;
        }
        // Unknown total: the bar's max is doneKb and its value is half of it, so the bar stays
        // half full while the byte count grows.
        this.setDetails(false, "", this.buildString((int) doneKb, Settings.getLangString(367), -1, (String) null, -1, (String) null),
                this
                        .buildString(-1, Settings.getLangString(371), (int) speed, Settings.getLangString(372), -1, (String) null), "", (int) doneKb, (int) doneKb >> 1, repaintNow, footer);
    }

    /**
     * Stores the texts and bar values that detail mode draws, and can raise the alert first when
     * this panel's session is on screen.
     */
    public final void setDetails(boolean alert, String title, String subtitle, String infoText, String extraText, int max, int current, boolean repaintNow, String footer) {
        if (alert && AppCanvas.browser.currentSession == this.screen)
            this.showAlert();

        // Header is the name taken from the queue's save directory, cut to fit the screen width
        // minus 6.
        this.headerText = TextUtils.truncateWithEllipsis(0, DataStore.nameFromUrl(Settings.queue.saveDir), AppCanvas.width - 6, null, 0);
        this.subtitle = subtitle;
        this.title = title;
        // A non-empty title is appended in parentheses, e.g. subtitle "10KB/40KB" and title "25%"
        // give "10KB/40KB (25%)".
        if (TextUtils.isNotEmpty(this.title))
            this.subtitle = TextUtils.concat4(this.subtitle, " (", this.title, ")");

        this.infoText = infoText;
        this.extraText = extraText;
        // A max of zero or less falls back to current, so the bar shows full rather than dividing
        // by an empty range.
        this.maxValue = max > 0 ? (long) max : current;
        this.currentValue = current;
        this.footer = footer;
        // Repaints at once only when asked and when this panel's session is current; otherwise
        // repaintIfDirty picks up the change later.
        if (repaintNow && AppCanvas.browser.currentSession == this.screen)
            AppCanvas.browser.repaint();
        else
            this.dirty = true;
    }

    public final void clearLog() {
        this.logText = "";
        this.dirty = true;
    }

    /**
     * Text is appended only when logging is enabled, but dirty is set either way.
     */
    public final void appendLog(String prefix, String message) {
        if (Settings.logEnabled)
            this.logText = TextUtils.concat4(this.logText, prefix, message, "\n");

        this.dirty = true;
    }

    public final int getLogLength() {
        return this.logText.length();
    }

    public final String getLogText() {
        return this.logText;
    }

    /**
     * Unlike setDetails, this sets the subtitle without the title suffix. With repaintNow it also
     * calls serviceRepaints, so the canvas paints before this returns.
     */
    public final void setSubtitle(String subtitle, boolean repaintNow) {
        this.subtitle = subtitle;
        if (repaintNow) {
            AppCanvas.browser.repaint();
            AppCanvas.browser.serviceRepaints();
        } else {
            this.dirty = true;
        }

    }

    /**
     * Adopts the browser's current session when none was given and marks it loaded = 2. It opens a
     * resource, whose id depends on selected, when the page is missing or empty, or, in list mode,
     * when the page is not editable. It then repositions the selection.
     */
    public final synchronized void showAlert() {
        if (this.screen == null)
            this.screen = AppCanvas.browser.currentSession;

        this.screen.loaded = 2;
        if (this.screen.page == null || this.screen.page.items.isEmpty() || !this.selected && !this.screen.page.editable) {
            this.screen.openResource(this.selected ? 53361 : 17456);
        }

        this.refreshSelection();
    }

    /**
     * Only acts in list mode with a page. When the page is taller than the view and the selected
     * item's bottom lies below it, it scrolls so the selected item sits near the top. For example,
     * with item height 32 and index 5 the target is 4 * 32 + 16 = 144, capped at pageHeight -
     * viewHeight.
     */
    public final void refreshSelection() {
        if (!this.selected && this.screen.page != null) {
            this.clampSelection();
            this.screen.refresh(true);
            if (this.selectedIndex != -1 && this.screen.page != null && this.screen.page.pageHeight > this.screen.viewHeight && (this.selectedIndex + 1) * getItemHeight() > this.screen.viewHeight)
                this.screen.page.scrollTo(0, Settings.minInt((this.selectedIndex - 1) * getItemHeight() + (getItemHeight() >> 1), this.screen.page.pageHeight - this.screen.viewHeight));

        }
    }

    /**
     * A row is as tall as the larger of icon 58 and the font height.
     */
    private static int measureRowHeight() {
        return Settings.maxInt(
                AppCanvas.icons[58].getHeight(),
                Settings.getCharHeight(0, 0));
    }

    /**
     * Font height plus a third, e.g. 12 gives 16.
     */
    static int getLineHeight() {
        int fontHeight;
        return (fontHeight = Settings.getCharHeight(0, 0)) + (fontHeight / 3);
    }

    public static int getItemHeight() {
        int rowHeight;
        // An item is one and a half row heights plus 8 pixels of padding; for example, a 16-pixel
        // row gives 16 + 8 + 8 = 32.
        return (rowHeight = measureRowHeight()) + (rowHeight >> 1) + 8;
    }

    /**
     * Waits while the canvas is busy or locked and does not clear dirty itself. When this panel's
     * session is current it shows it again, and switches the display only if switchDisplay is set.
     * Otherwise it redraws the browser only in redraw mode 2.
     */
    public final void repaintIfDirty() {
        if (this.dirty && !AppCanvas.busy && !AppCanvas.locked)
            if (this.screen != null && this.screen == AppCanvas.browser.currentSession) {
                AppCanvas.browser.showSession(this.screen);
                if (Settings.switchDisplay)
                    AppCanvas.display.setCurrent(AppCanvas.browser);
            } else if (Settings.redrawMode == 2) {
                AppCanvas.browser.redraw(false);
            }

    }

    public final void paintContent(Graphics graphics) {
        // Skips painting, and drops the dirty flag, when another session is on screen. A panel
        // with no screen is not painted.
        if (AppCanvas.browser.currentSession == null || this.screen == null || AppCanvas.browser.currentSession != this.screen) {
            this.dirty = false;
            return;
        }
        int rowHeight;
        // An even row height is rounded up to the next odd number, e.g. 16 gives 17. This size is
        // used for the countdown arc and the highlight height.
        int iconSize = (rowHeight = measureRowHeight()) % 2 == 0 ? rowHeight + 1 : rowHeight;
        int lineStep = rowHeight + 3;
        int halfRow = rowHeight >> 1;
        int right;
        // The text area loses the scrollbar width on its right unless rightScrollbar is set. The
        // outer bounds, used for the footer box, reach left by that width when it is set.
        int outerRight = right = this.screen.width;
        if (!Settings.rightScrollbar)
            right -= Settings.scrollbarWidth;

        int left;
        int outerLeft = left = this.screen.originX;
        if (Settings.rightScrollbar)
            outerLeft -= Settings.scrollbarWidth;

        int top = this.screen.originY;
        int panelWidth = right - left;
        int bottom = AppCanvas.height - AppCanvas.bottomBarHeight;
        int panelHeight = this.screen.savedHeight;
        // The footer box fits four text lines plus 4 pixels, e.g. 68 for a 16-pixel line height.
        int footerHeight = (getLineHeight() << 2) + 4;
        int footerTop = bottom - footerHeight;
        int background = Settings.altColors ? UiPainter.palette[109] : UiPainter.palette[74];
        UiPainter.fillColorRect(graphics, left, top, panelWidth, panelHeight, background, false);
        int y = top + 4;
        y += 4;
        if (!this.selected) {
            // list of all transfers
            this.rowCount = 0;
            if (JobQueue.activeTasks == null) {
                this.dirty = false;
                return;
            }

            this.clampSelection();
            // Row positions are shifted by the page's scroll offset. Rows above the top are not
            // drawn, but their height still advances rowY.
            int rowY = y - this.screen.page.scrollY;
            this.firstVisible = -1;
            this.lastVisible = -1;

            for (int index = 0; index < JobQueue.activeTasks.size(); ++index) {
                DownloadTask task;
                if ((task = (DownloadTask) JobQueue.activeTasks.elementAt(index)) != null) {
                    // Stops once a title row would start inside the footer.
                    if (rowY >= footerTop)
                        break;

                    // Only rows below the top are drawn, cached and counted as visible.
                    if (rowY > top) {
                        if (this.firstVisible == -1)
                            this.firstVisible = index;

                        this.lastVisible = index;
                        if (this.selectedIndex == index) {
                            int highlight = UiPainter.palette[61] & 0xffffff;
                            // Highlight colour is the palette entry with its alpha byte replaced
                            // by 0x29.
                            UiPainter.drawTranslucentPanel(graphics, left + 4, rowY, panelWidth - 8, iconSize - 1, 0x29000000 | highlight, 0,
                                    false);
                        }

                        // Grows the cache five rows ahead of need, so growth happens in steps
                        // rather than on every row.
                        this.ensureRowCache(this.rowCount + 5);
                        // remembers the row bounds for hit testing
                        int[] row;
                        (row = (int[]) this.rowCache.elementAt(this.rowCount))[0] = index;
                        row[1] = left + 1;
                        // Stored y is relative to the panel top. The height covers the title and
                        // bar rows: lineStep + halfRow + 1.
                        row[2] = rowY - 1 - top;
                        row[3] = panelWidth - 3;
                        row[4] = lineStep + halfRow + 1;
                        ++this.rowCount;
                        int textWidth = panelWidth - 3;
                        if (task.isRunning() && task.getRemainingSeconds() > 0) {
                            int arcX = right - iconSize - 4;
                            // Arc sweep is the remaining share of timeoutPeriod, negative so it
                            // turns clockwise from the top. For example, half the period remaining
                            // gives -180 and shade 127, a colour of 0x7F8000 that moves from green
                            // towards red as the share grows.
                            int angle = -360 * task.getRemainingSeconds() / Settings.timeoutPeriod;
                            int shade = 0xff & Settings.absInt(angle) * 255 / 360;
                            graphics.setColor(shade << 16 | 255 - shade << 8);
                            graphics.fillArc(arcX, rowY, iconSize, iconSize, 90, angle);
                            graphics.setColor(14211288);
                            graphics.drawArc(arcX, rowY, iconSize - 1, iconSize - 1, 90, 360);
                            // The title gives up the arc's width plus 7 pixels.
                            textWidth -= iconSize + 7;
                        }

                        if (task.isLimited()) {
                            int iconX = right - 4;
                            // Anchor 24 is RIGHT | TOP, so the icon's right edge sits at iconX.
                            graphics.drawImage(AppCanvas.icons[58], iconX, rowY, 24);
                            textWidth = iconX - AppCanvas.icons[58].getWidth();
                        }

                        setStatusColor(graphics, task);
                        // Anchor 20 is TOP | LEFT.
                        UiPainter.drawText(graphics, 0, TextUtils.truncateMeasured(0, task.getPath(), textWidth), left + 3, rowY, 20, 0);
                    }

                    int barY;
                    // The bar row sits one lineStep below the title. Painting stops if it would
                    // come within 6 pixels of the footer.
                    if ((barY = rowY + lineStep) >= footerTop - 6)
                        break;

                    if (barY > top) {
                        this.maxValue = task.getTotal();
                        this.currentValue = task.getDone();
                        boolean indeterminate = false;
                        // Unknown size is handled in three cases. A waiting task shows a full bar.
                        // A running task shows an animated indeterminate bar of range 100. Any
                        // other task shows done against twice done, i.e. half full, or a fixed 50
                        // of 100 when nothing is done yet.
                        if (this.maxValue <= 0L) {
                            if (task.isWaiting()) {
                                this.maxValue = this.currentValue;
                            } else {
                                if (task.isRunning()) {
                                    this.maxValue = 100L;
                                    this.animPhase = (this.animPhase + 5) % 100;
                                } else {
                                    this.maxValue = this.currentValue << 1;
                                    if (this.maxValue <= 0L) {
                                        this.animPhase = 50;
                                        this.currentValue = 50L;
                                        this.maxValue = 100L;
                                    }
                                }

                                indeterminate = true;
                            }
                        }

                        int arrowY = barY;
                        // Range state 2 draws two green markers, the second starting where the
                        // first ended; state 1 draws one red marker, other states one grey marker.
                        if (task.rangeState == 2) {
                            graphics.setColor(65280);
                            arrowY = drawArrowUp(graphics, left + 2, arrowY);
                        } else if (task.rangeState == 1) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(14540253);
                        }

                        drawArrowUp(graphics, left + 2, arrowY);
                        if (task.rangeState == 2) {
                            graphics.setColor(45568);
                            graphics.drawLine(left + 2, barY + 3, left + 5, barY + 6);
                        } else if (task.rangeState == 1) {
                            graphics.setColor(11665408);
                        } else {
                            graphics.setColor(10197915);
                        }

                        graphics.drawLine(left + 2, barY, left + 5, barY + 3);
                        // An indeterminate bar is drawn at animPhase instead of the real value.
                        UiPainter.drawProgressBar(graphics, left + 12, barY + 1, right - (left + 12) - 2, 5, indeterminate ? this.animPhase : this.currentValue,
                                this.maxValue, this.currentValue <= 0L && indeterminate, indeterminate && task.isRunning());
                    }

                    // The next task's title starts halfRow + 5 pixels below this bar.
                    rowY = barY + halfRow + 5;
                }
            }

            int footerY = footerTop;
            int boxLeft = outerLeft;
            int boxRight = outerRight;
            UiPainter.drawOutlinedBox(graphics, boxLeft, footerY, boxRight - 1, footerHeight, background);
            if (Settings.backgroundMode == 2)
                AppCanvas.browser.repaintBackground(graphics);

            // details of the selected transfer
            DownloadTask selectedTask;
            // Details are drawn only when selectedIndex falls inside the list and names a non-null
            // task.
            if (!JobQueue.activeTasks.isEmpty() && this.selectedIndex >= 0 && this.selectedIndex < JobQueue.activeTasks.size()
                    && (selectedTask = (DownloadTask) JobQueue.activeTasks.elementAt(this.selectedIndex)) != null) {
                setStatusColor(graphics, selectedTask);
                footerY += 2;
                boxLeft += 3;
                // Each drawWrappedText returns the y below its last line, so the detail lines
                // stack one after another.
                int textY = drawWrappedText(graphics, selectedTask.getProgressText(), boxLeft, footerY, boxRight - boxLeft);
                if (selectedTask.isRunning())
                    textY = drawWrappedText(graphics, TextUtils.concat3(Settings.getLangString(371), TextUtils.formatByteSize((long) selectedTask.getSpeed()), Settings.getLangString(925)), boxLeft, textY, boxRight - boxLeft);

                textY = drawWrappedText(graphics, selectedTask.getElapsedText(), boxLeft, textY, boxRight - boxLeft);
                if (selectedTask.failedBeforeData()) {
                    drawWrappedText(graphics, Settings.getLangString(684), boxLeft, textY, boxRight - boxLeft);
                } else {
                    if (!selectedTask.isWaiting()) {
                        textY = drawWrappedText(graphics, selectedTask.getRemainingText(), boxLeft, textY, boxRight - boxLeft);
                    } else {
                        textY = drawWrappedText(graphics, Settings.getLangString(0), boxLeft, textY, boxRight - boxLeft);
                    }

                    if (selectedTask.hasRetryableError()) {
                        drawWrappedText(graphics, Settings.getLangString(37), boxLeft, textY, boxRight - boxLeft);
                    } else if (selectedTask.isError()) {
                        // A non-zero step outside the range 21 to 27 selects text 38; step 0 or
                        // steps 21 to 27 select text 344.
                        if (selectedTask.getStep() != 0 && (selectedTask.getStep() < 21 || selectedTask.getStep() >= 28)) {
                            drawWrappedText(graphics, Settings.getLangString(38), boxLeft, textY, boxRight - boxLeft);
                        } else {
                            drawWrappedText(graphics, Settings.getLangString(344), boxLeft, textY, boxRight - boxLeft);
                        }
                    }
                }

                // Scrollbars are painted only when the page is taller than its view.
                if (this.screen.page.pageHeight > this.screen.viewHeight) {
                    this
                            .screen.paintScrollbars(graphics, this.screen.originY, this.screen.viewHeight, false);
                }
            }
            return;
        }

        // details of the single current transfer with its log below
        int detailsY;
        // With a 16-pixel row (lineStep 19, halfRow 8), details start at top + 56 and the log box
        // at top + 137, leaving four detail lines between them.
        int logTop = (detailsY = top + (lineStep << 1) + 5 + halfRow + 5) + (lineStep << 2) + 5;
        int logHeight = bottom - logTop;
        int textWidth = panelWidth - 3;
        graphics.setColor(Settings.altColors ? UiPainter.palette[110] : UiPainter.palette[56]);
        if (this.headerText != null) {
            UiPainter.drawText(graphics, 0,
                    TextUtils.truncateMeasured(0, this.headerText, textWidth), left + 3,
                    y, 20, 0);
        }

        int subtitleY = y + lineStep;
        if (this.subtitle != null) {
            UiPainter.drawText(graphics, 0,
                    TextUtils.truncateMeasured(0, this.subtitle, textWidth), left + 3,
                    subtitleY, 20, 0);
        }

        int barY;
        int arrowY = barY = subtitleY + lineStep;
        int state;
        // Queue states 1 and 2 draw a green up marker, and state 2 stacks a second one below it.
        // States 3 and 4 do the same in red with down markers.
        if ((state = Settings.queue.getState()) == 1 || state == 2) {
            graphics.setColor(65280);
            arrowY = drawArrowUp(graphics, left + 2, arrowY);
            graphics.setColor(45568);
            graphics.drawLine(left + 2, barY, left + 5, barY + 3);
        }

        if (state == 2) {
            graphics.setColor(65280);
            drawArrowUp(graphics, left + 2, arrowY);
            graphics.setColor(45568);
            graphics.drawLine(left + 2, arrowY, left + 5, arrowY + 3);
        }

        if (state == 3 || state == 4) {
            graphics.setColor(16711680);
            arrowY = drawArrowDown(graphics, left + 5, arrowY);
            graphics.setColor(11665408);
            graphics.drawLine(left + 5, barY, left + 2, barY + 3);
        }

        if (state == 4) {
            graphics.setColor(16711680);
            drawArrowDown(graphics, left + 5, arrowY);
            graphics.setColor(11665408);
            graphics.drawLine(left + 4, arrowY + 1, left + 2, arrowY + 3);
        }

        // In queue state 1 the queue's progress becomes the percent of timeoutPeriod elapsed since
        // the Job started, e.g. 6000 ms of 30000 gives 20. This relies on startTimer having
        // created refreshTask.
        if (Settings.queue.state == 1) {
            Settings.queue.progress.maxValue = 100L;
            Settings.queue.progress.currentValue = (System
                    .currentTimeMillis() - this.refreshTask.startTime) / (Settings.timeoutPeriod / 100);
        }

        UiPainter.drawProgressBar(graphics, left + 12, barY + 1, right - (left + 12) - 2, 5, (int) this.currentValue, (int) this.maxValue, false, false);
        graphics.setColor(Settings.altColors ? UiPainter.palette[110] : UiPainter.palette[56]);
        int textY = detailsY;
        if (this.startTime != 0L)
            textY = drawWrappedText(graphics, TextUtils.concat3(Settings.getLangString(373), " ", TextUtils.formatDuration(System.currentTimeMillis() - this.startTime, true)), left, textY,
                    right - left);

        if (this.infoText != null && this.infoText.length() != 0)
            textY = drawWrappedText(graphics, this.infoText, left, textY, right - left);

        if (this.extraText != null)
            textY = drawWrappedText(graphics, this.extraText, left, textY, right - left);

        if (this.footer != null && this.footer.length() > 0) {
            textY += 5;
            // Footer text is prefixed with language string 594.
            drawWrappedText(graphics, this.buildString(-1, Settings.getLangString(594), -1, this.footer, -1, (String) null), left, textY, right - left);
        }

        if (TextUtils.isNotEmpty(this.logText)) {
            int logY = logTop;
            UiPainter.drawOutlinedBox(graphics, left, logY, right - 1, logHeight, background);
            // the session's text view is borrowed to render the log, its geometry is restored afterwards
            int savedOriginX = this.screen.originX;
            int savedOriginY = this.screen.originY;
            int savedWidth = this.screen.width;
            int savedViewHeight = this.screen.viewHeight;
            int savedScrollY = this.screen.page.scrollY;
            int savedPageHeight = this.screen.page.pageHeight;
            this.screen.originX = left + 2;
            this.screen.originY = logY + 2;
            this.screen.width = right - 2;
            this.screen.viewHeight = bottom - logY - 4;
            this.screen.page.scrollY = 0;
            // The log is laid out with the session's own text engine inside the log box.
            this.screen.textChars = this.logText.toCharArray();
            this.screen.resetLayout();
            this.screen.computeLines();
            // When the log has more lines than fit, painting starts at the line that leaves the
            // last visibleLines lines on screen.
            if (this.screen.lineCount >= this.screen.visibleLines) {
                this.screen.firstLine = this.screen.lineCount
                        - this.screen.visibleLines;
                if (Settings.trimLog && this.screen.firstLine > 1) {
                    this.logText = this.logText.substring(this.screen.lineOffsets[this.screen.firstLine - 1]);
                    this.screen.textChars = this
                            .logText.toCharArray();
                    this.screen.resetLayout();
                    this.screen.computeLines();
                    this.screen.firstLine = 0;
                }
            }

            this.screen.paintText(graphics, this.screen.firstLine);
            // Restores the borrowed geometry, so later list or page painting uses the session's
            // own bounds.
            this.screen.originX = savedOriginX;
            this.screen.originY = savedOriginY;
            this.screen.width = savedWidth;
            this.screen.viewHeight = savedViewHeight;
            this.screen.page.scrollY = savedScrollY;
            this.screen.page.pageHeight = savedPageHeight;
        }

        if (Settings.backgroundMode == 2)
            AppCanvas.browser.repaintBackground(graphics);
    }

    /**
     * Checks run in order: waiting first, then failed before data, then retryable error, then
     * error, and normal last. The alpha byte is cleared before the colour is set.
     */
    private static void setStatusColor(Graphics graphics, DownloadTask task) {
        int color;
        if (task.isWaiting())
            color = UiPainter.palette[53] & 16777215;
        else if (task.failedBeforeData())
            color = UiPainter.palette[55] & 16777215;
        else if (task.hasRetryableError())
            color = UiPainter.palette[54] & 16777215;
        else if (task.isError())
            color = UiPainter.palette[54] & 16777215;
        else
            color = UiPainter.palette[56] & 16777215;

        graphics.setColor(color);
    }

    /**
     * Draws four horizontal lines of length 6, 4, 2 and 0, each shifted one pixel right and down.
     * It returns the y of the last line, e.g. a start at y 10 returns 13.
     */
    private static int drawArrowUp(Graphics graphics, int x, int y) {
        for (int length = 6; length >= 0; length -= 2) {
            graphics.drawLine(x, y, x + length, y);
            ++x;
            ++y;
        }

        return y - 1;
    }

    /**
     * Draws four lines of length 0, 2, 4 and 6, each shifted one pixel left and down, so the point
     * is at the top. Like drawArrowUp, it returns the y of the last line.
     */
    private static int drawArrowDown(Graphics graphics, int x, int y) {
        for (int length = 0; length <= 6; length += 2) {
            graphics.drawLine(x, y, x + length, y);
            --x;
            ++y;
        }

        return y - 1;
    }

    /**
     * An empty or absent task list gives -1; otherwise the index is clamped to 0 through size - 1.
     */
    private void clampSelection() {
        if (JobQueue.activeTasks == null || JobQueue.activeTasks.isEmpty())
            this.selectedIndex = -1;
        else
            this.selectedIndex = Settings.maxInt(Settings.minInt(this.selectedIndex, JobQueue.activeTasks.size() - 1), 0);
    }

    /**
     * Based on firstVisible and lastVisible from the last list paint.
     */
    public final boolean isSelectionVisible() {
        return this.selectedIndex != -1 && this.selectedIndex >= this.firstVisible && this.selectedIndex <= this.lastVisible;
    }

    /**
     * Placeholder rows are filled with -1.
     */
    private void ensureRowCache(int size) {
        while (this.rowCache.size() < size) {
            int[] row = new int[]{-1, -1, -1, -1, -1};
            this.rowCache.addElement(row);
        }

    }

    /**
     * Wraps the text to the given width and draws one line per lineHeight. It returns the y just
     * below the last line, or the starting y when nothing wraps out.
     */
    private static int drawWrappedText(Graphics graphics, String text, int x, int y,
                                       int width) {
        int lineHeight = getLineHeight();
        int lineY = y;
        String[] lines = TextUtils.wrapText(0, text, width);

        for (int i = 0; i < lines.length; ++i) {
            UiPainter.drawText(graphics, 0, lines[i], x, lineY, 20, 0);
            lineY += lineHeight;
        }

        return lineY;
    }

    /**
     * A number of -1 or a null text is skipped, e.g. (12, "KB", -1, "/", 40, "KB") gives
     * "12KB/40KB". The buffer is shared, so the result must be taken before the next call.
     */
    public final String buildString(int first, String firstText, int second, String secondText, int third, String thirdText) {
        if (this.builder == null) {
            this.builder = new StringBuffer();
        } else {
            this.builder.setLength(0);
        }

        if (first != -1)
            this.builder.append(first);

        if (firstText != null)
            this.builder.append(firstText);

        if (second != -1)
            this.builder.append(second);

        if (secondText != null)
            this.builder.append(secondText);

        if (third != -1)
            this.builder.append(third);

        if (thirdText != null)
            this.builder.append(thirdText);

        return this.builder.toString();
    }

    public final void update() {
        // Passes secondary before primary, followed by the stored values.
        AppCanvas.browser.showProgress(this.secondary, this.primary, this.scrollY, this.elapsedMs, this.flags, this.viewHeight);
    }

    public final void setMax(long elapsedMs) {
        this.elapsedMs = elapsedMs;
    }

    public final void setValue(long scrollY) {
        this.scrollY = scrollY;
    }

    public final void increment(int delta) {
        this.scrollY += (long) delta;
    }

    public final void setStatus(String primary, String secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public final long getProgress() {
        return this.elapsedMs;
    }

    public final String getTitle() {
        return this.primary;
    }

    public final boolean isCancelled() {
        // Reports the DataStore.ready flag.
        return DataStore.ready;
    }

    public final void setIndeterminate(boolean enabled) {
        // Writes the static flag, so the change applies to every panel.
        TransferPanel.enabled = enabled;
    }
}
