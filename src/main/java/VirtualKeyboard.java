import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * On-screen touch keyboard. Its layers (Latin, Cyrillic, accented letters,
 * numbers, symbols) come from a [VKEY2] layout, read from the configured
 * source or from the built-in default; every row is fitted to the screen
 * width.
 */
public final class VirtualKeyboard {
    public static long holdDelay = 800;

    private final TextEditor host;
    private Vector items;
    private Object[] popup;
    private Job delayedTask; // job 52, scheduled 500 ms after a key is activated
    private int selectedIndex;
    private int scrollOffset; // only ever set to 0
    private int top;
    private int width;
    private int height;
    private final int[] bounds; // {x, y, w, h} of the keyboard zone
    private int scroll;
    public boolean enabled;
    public boolean hintShown;
    private Job repeatTask;   // job 53, fired after the hold delay
    private Timer repeatTimer;
    private boolean longPress;
    private static int currentLayer;
    private static int savedLayer;
    private static Object[] latinLayer; // rows of {key, alternate} pairs (String[][])
    private static Object[] cyrillicLayer;
    private static Object[] umlautLayer;
    private static Object[] numberLayer;
    private static Object[] symbolLayer;

    public VirtualKeyboard(TextEditor host) {
        this.selectedIndex = -1;
        this.popup = null;
        this.bounds = new int[4];
        this.host = host;
        this.updateLayout();
        // load the layers once, from the configured source
        if (latinLayer == null || cyrillicLayer == null || umlautLayer == null || numberLayer == null || symbolLayer == null) {
            if (Settings.menuShown == 2) {
                loadLayout(Settings.openResourceLineReader("k"));
            } else if (Settings.menuShown == 1) {
                // stored layout
                if (Settings.storeExists("kl")) {
                    loadLayout(Settings.wrapLineReader(new ByteArrayInputStream(Settings.readRecord("kl"))));
                } else {
                    Settings.menuShown = 0; // stored layout missing -> fall back to built-in
                }
            }
            if (Settings.menuShown == 0) {
                // built-in layout: 'M' separates keys, 'E' a key from its alternate
                loadLayout(Settings.wrapLineReader(new ByteArrayInputStream(Settings.toUtfBytes(
                        "[VKEY2]\n" +
                                "[L]\n" +
                                "qE1MwE2MeE3MrE4MtE5MyE6MuE7MiE8MoE9MpE0M\n" +
                                "aE!MsE@MdE#MfE$MgE%MhE&MjE*MkE=MlE\\M;E:M\n" +
                                "SMzE_MxE\"McE'MvE(MbE)MnE-MmE+MBM\n" +
                                "CMNMUM M,E<M.E>M/E?MRM\n" +
                                "[C]\n" +
                                "\u0439M\u0446M\u0443M\u043aM\u0435M\u043dM\u0433M\u0448M\u0449M\u0437M\u0445M\n" +
                                "\u0444M\u044bM\u0432M\u0430M\u043fM\u0440M\u043eM\u043bM\u0434M\u0436M\u044dM\n" +
                                "SM\u044fM\u0447M\u0441M\u043cM\u0438M\u0442M\u044cM\u0431M\u044eMBM\n" +
                                "LMNM M,M.M\u0451M\u044aMRM\n" +
                                "[U]\n" +
                                "\u00e5M\u00e4M\u00e1M\u00e0M\u00e3M\u00e2M\u00e9M\u00e8M\u00eaM\u00ebM\n" +
                                "\u00f6M\u00f3M\u00f2M\u00f4M\u00f8M\u00edM\u00ecM\u00eeM\u00efM\n" +
                                "SM\u00faM\u00f9M\u00fbM\u00fcM\u00f1M\u00fdM\u00e7MBM\n" +
                                "LMNMUM M\u00dfM\u00e6MRM\n" +
                                "[N]\n" +
                                "1M2M3M4M5M6M7M8M9M0M\n" +
                                "(M)M+M*M=M&M_M-M'M/M\n" +
                                "YM\"M@M?M!M;M:M,MBM\n" +
                                "LMNM M%M#MRM\n" +
                                "[Y]\n" +
                                "\u00a7M$M\u00a3M\u20acM\u00a5M\u00a4M<M>M[M]M\n" +
                                "{M}M^M\\M~M\u00aeM\u00a9M\u00a6M|M\n" +
                                "YM:)M;)M:(M:'(M:oM:PM:$MBM\n" +
                                "LMNM M%)M:!MRM\n" +
                                "[/VKEY2]"
                ))));
            }
        }
        // pick the layer for the current input mode
        refresh(this);
        this.scroll = -this.height;
    }

    // (re)compute the keyboard zone from the screen size; drops the key layout when it changes
    public final void updateLayout() {
        this.scrollOffset = 0;
        this.width = AppCanvas.screenWidth;
        this.top = AppCanvas.screenHeight >> 1;
        this.height = AppCanvas.screenHeight - (AppCanvas.canvas.hasSoftKeys() ? Settings.softKeyHeight : 0) - this.top;
        if (this.bounds[1] != this.top || this.bounds[2] != this.width || this.bounds[3] != this.height) {
            this.items = null;
            this.bounds[0] = 0;
            this.bounds[1] = this.top;
            this.bounds[2] = this.width;
            this.bounds[3] = this.height;
        }
    }

    // (re)build the key layout for one layer
    // layers: 0=Latin 1=Cyrillic 2=umlaut 3=number 4=symbol
    private void buildLayer(int limit) {
        if (currentLayer == limit && this.items != null && !this.items.isEmpty()) {
            return;
        }
        Object[] src;
        switch (limit) {
            case 0:
                src = latinLayer;
                savedLayer = 0;
                break;
            case 1:
                src = cyrillicLayer;
                savedLayer = 1;
                break;
            case 2:
                src = umlautLayer;
                break;
            case 3:
                src = numberLayer;
                break;
            case 4:
                src = symbolLayer;
                break;
            default:
                return;
        }
        if (src == null) {
            return;
        }
        Object[] rows = src;
        VirtualKeyboard self = this;
        self.items = new Vector<>();
        int firstRowY = self.top + 5;
        int right = self.width - 5;
        int bottom = self.top + self.height;
        int center = right + 5 >> 1;
        int span = right - 5;
        int rowH = (bottom - firstRowY) / rows.length;
        int keyH = rowH - 2;
        // key count of the widest row; a space key counts as two
        int maxKeys = 0;
        for (int rowIndex = 0; rowIndex < rows.length; ++rowIndex) {
            String[][] keyRow = (String[][]) rows[rowIndex];
            int keyCount = keyRow.length;
            for (int j = 0; j < keyRow.length; ++j) {
                if (isSpace(keyRow, j)) {
                    ++keyCount;
                }
            }
            maxKeys = Settings.maxInt(maxKeys, keyCount);
        }
        int rowY = firstRowY;
        // starting key width; afterwards the widest key of the previous row
        int colW = maxKeys > 1 ? span / (maxKeys - 1) : span;
        for (int rowIndex = 0; rowIndex < rows.length; ++rowIndex) {
            String[][] keyRow = (String[][]) rows[rowIndex];
            int keyCount = keyRow.length;
            // {x, width} of every key
            int[] positions = new int[keyCount << 1];
            for (int colIndex = 0; colIndex < keyCount; ++colIndex) {
                positions[(colIndex << 1) + 1] = isSpace(keyRow, colIndex) ? colW << 1 : colW;
            }
            // place the keys side by side, narrowing one key per pass until the row fits
            int specialCount = 0;
            int shrink = -1;
            do {
                for (int colIndex = 0; colIndex < keyCount; ++colIndex) {
                    if (isSpecial(keyRow, colIndex)) {
                        ++specialCount;
                    } else {
                        int x = 0;
                        if (colIndex > 0 && !isSpecial(keyRow, colIndex - 1)) {
                            x = positions[colIndex - 1 << 1] + positions[(colIndex - 1 << 1) + 1];
                        }
                        int newWidth = positions[(colIndex << 1) + 1];
                        if (colIndex == shrink) {
                            --newWidth;
                        }
                        positions[colIndex << 1] = x;
                        positions[(colIndex << 1) + 1] = newWidth;
                    }
                }
                shrink = (shrink + 1) % (keyCount + 1);
            } while (specialCount != keyCount && sumWidths(positions, (String[][]) null) > span + 2);
            colW = 0;
            for (int colIndex = 0; colIndex < keyCount; ++colIndex) {
                colW = Settings.maxInt(colW, positions[(colIndex << 1) + 1]);
            }
            int[] widths = positions;
            int totalWidth = sumWidths(widths, keyRow) - 2;
            int leftPad = totalWidth < span ? center - (totalWidth >> 1) : 5;
            int specialX = 5;
            int printableEnd = leftPad;
            int leading = 0;
            int trailing = 0;
            boolean seenPrintable = false;
            for (int qq = 0; qq < keyCount; ++qq) {
                if (isSpecial(keyRow, qq)) {
                    if (seenPrintable) {
                        ++trailing;
                    } else {
                        ++leading;
                    }
                } else {
                    printableEnd += widths[(qq << 1) + 1];
                    seenPrintable = true;
                }
            }
            // function keys share the space left beside the character keys
            int leadingWidth;
            if (leading != 0) {
                leadingWidth = (leftPad - 5 - (leading << 1)) / leading;
            } else {
                leadingWidth = colW;
            }
            int trailingWidth;
            if (trailing != 0) {
                trailingWidth = (right - printableEnd - (trailing << 1)) / trailing;
            } else {
                trailingWidth = colW;
            }
            int xCursor = 0;
            boolean pastFirstKey = false;
            int colIndex = 0;
            while (colIndex < keyCount) {
                String[] key = keyRow[colIndex];
                char ch = singleChar(key[0]);
                int x = leftPad + widths[colIndex << 1];
                int keyWidth = widths[(colIndex << 1) + 1] - 2;
                if (!pastFirstKey && ch >= ' ') {
                    pastFirstKey = true;
                }
                if (pastFirstKey && specialX < xCursor) {
                    specialX = xCursor;
                }
                if (colIndex != keyRow.length - 1 && ch <= '\u001f') {
                    x = specialX;
                    if (keyChar(keyRow, colIndex + 1) >= ' ') {
                        keyWidth = leftPad + widths[colIndex + 1 << 1] - x - 2;
                    } else if (pastFirstKey) {
                        keyWidth = trailingWidth;
                    } else {
                        keyWidth = leadingWidth;
                    }
                    specialX = specialX + keyWidth + 2;
                }
                if (colIndex == keyRow.length - 1 && ch <= '\u001f') {
                    keyWidth = right - xCursor;
                    x = right - keyWidth;
                }
                String[] pair = new String[]{key[0], key.length > 1 ? key[1] : ""};
                self.items.addElement(new Object[]{new int[]{x, rowY, keyWidth, keyH}, pair});
                ++colIndex;
                xCursor = x + keyWidth + 2;
            }
            rowY = rowY + keyH + 2;
        }
        currentLayer = limit;
    }

    private static boolean isSpecial(String[][] row, int index) {
        if (keyChar(row, index) <= '\u001f') {
            return true;
        }
        return false;
    }

    private static boolean isSpace(String[][] row, int i) {
        if (keyChar(row, i) == ' ') {
            return true;
        }
        return false;
    }

    private static char keyChar(String[][] keyRow, int i) {
        return singleChar(keyRow[i][0]);
    }

    private static int sumWidths(int[] widths, String[][] keyRow) {
        int sum = 0;
        for (int i = 0; i < widths.length >> 1; ++i) {
            if (keyRow == null) {
                sum += widths[(i << 1) + 1];
            } else if (!isSpecial(keyRow, i)) {
                sum += widths[(i << 1) + 1];
            }
        }
        return sum;
    }

    private static String[][] parseLayout(String str) {
        String[] rows = TextUtils.splitByChar(str, 0, 'M');
        String[][] result = new String[rows.length][2];
        for (int idx = 0; idx < rows.length; idx++) {
            result[idx] = TextUtils.splitByChar(rows[idx], 0, 'E');
            if (result[idx][0].length() == 0) {
                if (result[idx].length > 1 && result[idx][1].length() != 0) {
                    result[idx][0] = result[idx][1];
                    result[idx][1] = "";
                } else {
                    result[idx][0] = ".";
                }
            }
        }
        return result;
    }

    // draws the keyboard and the key preview bubble
    public final void paint(Graphics g) {
        if (!this.hintShown && this.scroll == 0) {
            this.hintShown = true;
            AppCanvas.canvas.onKeyboardShown(this.host);
            return;
        }
        this.updateLayout();
        this.buildLayer(currentLayer);
        int kbTop = this.top - this.scroll;
        UiPainter.pushClipRect(g, 0, kbTop, this.width, this.height);
        UiPainter.fillGradientRows(g, null, 0, kbTop, this.width, this.height + 1, UiPainter.palette[82], UiPainter.palette[83], 0);
        g.setColor(UiPainter.palette[84]);
        g.drawLine(0, kbTop + 1, this.width, kbTop + 1);
        int highlightColor = 0xd9000000 | UiPainter.palette[89] & 0xffffff;
        for (int i = 0; i < this.items.size(); ++i) {
            final Object[] item = (Object[]) this.items.elementAt(i);
            final int[] pos = (int[]) item[0];
            int x = pos[0];
            int y = pos[1] - this.scroll;
            int width = pos[2];
            int height = pos[3];
            final String[] key = (String[]) item[1];
            char priCode = singleChar(key[0]);
            char secCode = key.length > 1 ? singleChar(key[1]) : (char) 65535;
            boolean functionKey = true;
            String priText = null;
            String secText = null;
            Image img = null;
            int highlight = 0;
            boolean shiftKeyActive = false;
            if (priCode == ' ') {
                img = AppCanvas.icons[73];
                functionKey = false;
            } else if (priCode == '\u001b') {
                img = AppCanvas.icons[74];
            } else if (priCode == '\b') {
                img = AppCanvas.icons[76];
            } else if (priCode == '\u000f') {
                img = AppCanvas.icons[72];
            } else if (priCode == '\u000e') {
                img = AppCanvas.icons[72];
            } else if (priCode == '\u001e') {
                img = AppCanvas.icons[78];
            } else if (priCode == '\u001f') {
                img = AppCanvas.icons[74];
            } else if (priCode == '\u0010') {
                priText = "\u00e5\u00e9";
            } else if (priCode == '\n') {
                // enter key: text label in mode 0 and for content type 14, icon otherwise
                final int host_mode = this.host.getMode();
                if (host_mode == 0 || this.host.getContentType() == 14) {
                    priText = Settings.getLangString(0);
                } else {
                    img = AppCanvas.icons[77];
                }
            } else {
                // shift or alt active: show the shifted characters
                if ((this.host.isShiftActive() || this.host.isAltActive()) && priCode != 65535) {
                    priCode = TextUtils.toUpperChar(priCode);
                    if (secCode != 65535) {
                        secCode = TextUtils.toUpperChar(secCode);
                    }
                }
                if (priCode != 65535) {
                    priText = String.valueOf(priCode);
                } else {
                    priText = key[0];
                }
                if (secCode != 65535) {
                    secText = String.valueOf(secCode);
                } else if (key.length > 1) {
                    secText = key[1];
                }
                functionKey = false;
            }
            int primaryFont = 1;
            int secondaryFont = 0;
            int color1 = UiPainter.palette[90];
            int color2 = UiPainter.palette[91];
            final boolean shifted = this.host.isShiftActive() || this.host.isAltActive();
            // highlight the pressed key and the keys of the active modes
            if (this.selectedIndex == i || (shiftKeyActive = (priCode == '\u001b' && shifted)) || (priCode == '\u0010' && currentLayer == 2) || (priCode == '\u001f' && currentLayer == 4) || (priCode == '\u001e' && (currentLayer == 3 || currentLayer == 4))) {
                highlight = 2;
                // shift key with alt active gets its own icon
                if (shiftKeyActive && this.host.isAltActive()) {
                    img = AppCanvas.icons[75];
                }
                if (this.longPress && key.length > 1 && key[1].length() > 0) {
                    // long press: the alternate character gets the main font and color
                    primaryFont = 0;
                    secondaryFont = 1;
                    color1 = UiPainter.palette[91];
                    color2 = UiPainter.palette[90];
                }
                if (Settings.keyPreview && priCode > '\u001f') {
                    this.popup = new Object[]{new Integer(pos[0]), new Integer(pos[1]), new Integer(pos[2]), new Integer(pos[3]), null};
                    this.popup[4] = img != null ?
                            img :
                            (this.longPress && key.length > 1 && key[1].length() > 0 ? (shifted ? TextUtils.toUpperCase2(key[1]) : key[1]) : (shifted ? TextUtils.toUpperCase2(key[0]) : key[0]));
                }
            }
            // function keys and character keys have their own face colors
            int light;
            int shaded;
            if (functionKey) {
                light = UiPainter.palette[87];
                shaded = UiPainter.palette[88];
            } else {
                light = UiPainter.palette[85];
                shaded = UiPainter.palette[86];
            }
            if (Settings.drawnKeys) {
                UiPainter.fillGradientRows(g, null, x + 1, y + 2, width - 1, height - 2, light, shaded, 0);
                g.setColor(3158064);
                g.drawLine(x + 2, y, (x + 2) + (width - 4), y);
                g.drawLine(x, y + 2, x, (y + 2) + (height - 5));
                g.drawLine(x + 2, y + height - 1, (x + 2) + (width - 4), y + height - 1);
                g.drawLine(x + width, y + 2, x + width, (y + 2) + (height - 5));
                g.setColor(5526612);
                g.drawLine(x + 1, y, x + 1, y);
                g.drawLine(x, y + 1, x, y + 1);
                g.setColor(4802889);
                g.drawLine(x + 1, y + 1, x + 1, y + 1);
                g.drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
                g.setColor(7631988);
                g.drawLine(x, y + height - 2, x, y + height - 2);
                g.drawLine(x + 1, y + height - 1, x + 1, y + height - 1);
                g.setColor(8421504);
                g.drawLine(x, y + height - 1, x, y + height - 1);
                g.drawLine(x + 1, y + height, x + 1, y + height);
                g.drawLine(x + width - 1, y + height, x + width - 1, y + height);
                g.drawLine(x + width, y + height - 1, x + width, y + height - 1);
                g.setColor(8026746);
                g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
                g.drawLine(x + width, y + height - 2, x + width, y + height - 2);
                g.setColor(5197647);
                g.drawLine(x + width - 1, y, x + width - 1, y);
                g.drawLine(x + width, y + 1, x + width, y + 1);
                g.setColor(13158600);
                g.drawLine(x + 3, y + 1, (x + 3) + (width - 6), y + 1);
                g.setColor(9737364);
                g.drawLine(x + 2, y + 1, x + 2, y + 1);
                g.drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
                g.setColor(9868950);
                g.drawLine(x + 3, y + height, (x + 3) + (width - 6), y + height);
                g.setColor(9474192);
                g.drawLine(x + 2, y + height, x + 2, y + height);
                g.drawLine(x + width - 2, y + height, x + width - 2, y + height);
                if (highlight > 0) {
                    UiPainter.pushClipRect(g, x + 1, y + 1, width - 1, height - 1);
                    UiPainter.drawTranslucentPanel(g, x, y, width + 1, height, highlightColor, 0, true);
                    UiPainter.popClipRect(g);
                }
            } else {
                UiPainter.fillGradientRows(g, null, x + 1, y + 1, width - 2, height - 1, light, shaded, 1);
                if (highlight > 0) {
                    UiPainter.pushClipRect(g, x + 1, y + 1, width - 1, height - 2);
                    UiPainter.drawTranslucentPanel(g, x, y, width, height, highlightColor, 0, true);
                    UiPainter.popClipRect(g);
                }
                final Image cornerImage = AppCanvas.icons[106];
                final int cornerW = cornerImage.getWidth();
                final int cornerH = cornerImage.getHeight();
                UiPainter.drawNineSlice(g, cornerImage, x, y, width, height, cornerW, cornerH);
                g.setColor(UiPainter.palette[84]);
                g.drawLine(x + cornerW, y, x + cornerW + width - (cornerW << 1) - 1, y);
                g.drawLine(x + cornerW, y + height - 1, x + cornerW + width - (cornerW << 1) - 1, y + height - 1);
                g.drawLine(x, y + cornerH, x, y + cornerH + height - (cornerH << 1) - 1);
                g.drawLine(x + width - 1, y + cornerH, x + width - 1, y + cornerH + height - (cornerH << 1) - 1);
            }
            UiPainter.pushClipRect(g, x, y, width, height);
            drawKey(g, x, y, width, height, priText, secText, primaryFont, color1, secondaryFont, color2, img, 2);
            UiPainter.popClipRect(g);
        }
        UiPainter.popClipRect(g);
        // key preview bubble above the highlighted key
        if (this.popup != null) {
            Object[] pr = this.popup;
            int px = (Integer) pr[0];
            int py = (Integer) pr[1];
            int pw = (Integer) pr[2];
            int ph = (Integer) pr[3];
            Object target = pr[4];
            int bx = px;
            int body_height;
            int by = py - (ph >> 1) - (body_height = ph * 15 / 10);
            int bw = pw << 1;
            int bh = body_height;
            // keep the popup on-screen at the right edge
            if (bx + bw > this.width) {
                bx = bx - bw + pw;
            }
            UiPainter.drawTranslucentPanel(g, bx, by, bw, bh, 1342177280, 0, true);
            UiPainter.drawTranslucentPanel(g, bx + 1, by + 1, bw - 2, bh - 2, 0xd9000000 | UiPainter.palette[89] & 0xffffff, 0, true);
            String text = target instanceof String ? (String) target : null;
            drawKey(g, bx, by, bw, bh, text, null, 1, UiPainter.palette[90], 0, UiPainter.palette[90], (target instanceof Image) ? (Image) target : null, 2);
        }
    }


    // slide the keyboard; true when its position changed
    public final boolean scrollBy(int target, int run) {
        int before = this.scroll;
        this.scroll = Settings.interpolate(this.scroll, target, run, this.host.owner.timeStamp, 300L, false);
        return before != this.scroll;
    }

    public final void enableLongPress() {
        this.longPress = true;
        AppCanvas.requestRedraw();
    }

    private void cancelTasks() {
        this.longPress = false;
        Settings.cancelTask(this.repeatTask);
        this.repeatTask = null;
        Settings.cancelTimer(this.repeatTimer);
        this.repeatTimer = null;
    }

    // press a key: optional feedback, highlight; space, a mode-1 enter and
    // backspace go out at once, printable keys start the hold timer
    public final void pointerPressed(int x, int y) {
        if (this.items == null || this.items.isEmpty()) {
            return;
        }
        if (Settings.feedbackMode == 1) {
            AppCanvas.vibrate(Settings.feedbackLength);
        }
        AppCanvas.canvas.stopKeyRepeat();
        this.cancelTasks();
        for (int i = 0; i < this.items.size(); ++i) {
            final Object[] item = (Object[]) this.items.elementAt(i);
            final int[] pos = (int[]) item[0];
            if (Settings.inRect(x, y, pos)) {
                this.selectedIndex = i;
                final String[] key = (String[]) item[1];
                final char priCode = singleChar(key[0]);
                if (priCode == ' ' || (priCode == '\n' && this.host.getMode() == 1)) {
                    AppCanvas.canvas.sendKey(priCode, true);
                } else if (priCode == '\b') {
                    AppCanvas.canvas.sendKey(-8, true);
                } else if (priCode > ' ') {
                    VirtualKeyboard self = this;
                    if (self.repeatTask != null || self.repeatTimer != null) {
                        self.cancelTasks();
                    }
                    self.repeatTask = new Job(53);
                    self.repeatTask.keyboard = self;
                    self.repeatTimer = new Timer();
                    self.repeatTimer.schedule(self.repeatTask, holdDelay);
                }
                AppCanvas.requestRedraw();
                return;
            }
        }
    }

    private static char singleChar(String key) {
        if (key.length() != 1) {
            return '\uffff';
        }
        return key.charAt(0);
    }

    // pointer moved: follow it onto another key, or drop the selection when it leaves the keys
    public final void pointerReleased(int x, int y) {
        if (this.items == null || this.items.isEmpty()) {
            return;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            final Object[] item = (Object[]) this.items.elementAt(i);
            final int[] pos = (int[]) item[0];
            if (Settings.inRect(x, y, pos)) {
                if (this.selectedIndex != i) {
                    this.pointerPressed(x, y);
                }
                return;
            }
        }
        AppCanvas.canvas.stopKeyRepeat();
        this.cancelTasks();
        this.selectedIndex = -1;
        this.popup = null;
        AppCanvas.requestRedraw();
    }

    public final void activateSelected() {
        boolean wasLongPress = this.longPress;
        AppCanvas.canvas.stopKeyRepeat();
        this.cancelTasks();
        // job 52 fires 500 ms later
        Settings.cancelTask(this.delayedTask);
        this.delayedTask = new Job(52);
        this.delayedTask.owner = this.host.owner;
        AppCanvas.canvas.timer.schedule(this.delayedTask, 500);
        if (this.items == null || this.items.isEmpty() || this.selectedIndex == -1 || this.selectedIndex >= this.items.size()) {
            return;
        }
        final String[] selected = (String[]) ((Object[]) this.items.elementAt(this.selectedIndex))[1];
        // long hold types the second cell; keys with no second cell type the
        // first
        char ch = wasLongPress ? ((selected.length <= 1 || selected[1].length() <= 0) ? singleChar(selected[0]) : (char) 65535) : singleChar(selected[0]);
        int keyCode = ch;
        if (ch == '\u001b') {
            keyCode = 27;
        } else if (ch == '\b') {
            keyCode = -8;
        } else if (ch == '\u000f') {
            // Latin layer
            this.setLayerIfChanged(0);
            TextEditor.useDefaultMode();
            this.selectedIndex = -1;
            AppCanvas.canvas.repaint();
            return;
        } else if (ch == '\u000e') {
            // Cyrillic layer
            this.setLayerIfChanged(1);
            TextEditor.useNumericMode();
            this.selectedIndex = -1;
            AppCanvas.canvas.repaint();
            return;
        } else if (ch == '\u001e') {
            // toggles the number layer
            if (currentLayer != 3) {
                this.setLayerIfChanged(3);
                TextEditor.useUppercaseMode();
            } else {
                this.restoreLayer();
            }
            this.selectedIndex = -1;
            AppCanvas.canvas.repaint();
            return;
        } else if (ch == '\u001f') {
            // toggles between the symbol and number layers
            this.setLayerIfChanged(currentLayer != 4 ? 4 : 3);
            this.selectedIndex = -1;
            AppCanvas.canvas.repaint();
            return;
        } else if (ch == '\u0010') {
            // toggles the umlaut layer
            if (currentLayer != 2) {
                this.setLayerIfChanged(2);
            } else {
                this.restoreLayer();
            }
            this.selectedIndex = -1;
            AppCanvas.canvas.repaint();
            return;
        } else if (ch == '\n') {
            final int host_mode = this.host.getMode();
            keyCode = ((host_mode == 0 || this.host.getContentType() == 14) ? -5 : 10);
        }
        if (keyCode == 65535) {
            this.host.handleKey(0, 0, selected[!wasLongPress || selected.length <= 1 || selected[1].length() <= 0 ? 0 : 1], true);
        } else {
            this.host.handleKey(keyCode, 0, null, true);
        }
        this.selectedIndex = -1;
        AppCanvas.canvas.repaint();
    }

    // return from a modal layer to the saved text layer
    private void restoreLayer() {
        this.setLayerIfChanged(savedLayer);
        if (savedLayer == 1) {
            TextEditor.useNumericMode();
        } else {
            TextEditor.useDefaultMode();
        }
    }

    // show the layer for the current input mode; null means the keyboard of
    // the current editor view
    public static void refresh(VirtualKeyboard keyboard) {
        if (keyboard == null) {
            Session session;
            keyboard = ((session = ViewStack.findItem(16, ViewStack.currentIndex)) == null || session.canvasHost == null) ? null : session.canvasHost.predictor;
        }
        if (keyboard != null) {
            int target;
            switch (Settings.inputMode) {
                case 2:
                case 3:
                    target = 1;
                    break;
                case 4:
                    target = 3;
                    break;
                default:
                    target = 0;
                    break;
            }
            keyboard.buildLayer(target);
        }
    }

    private void setLayerIfChanged(int layer) {
        if (layer != currentLayer) {
            this.buildLayer(layer);
        }
    }

    public final boolean contains(int mx, int my) {
        return mx >= 0 && mx <= 0 + this.width && my >= this.top && my <= this.top + this.height;
    }

    public final int getY() {
        return this.top - this.scroll;
    }

    public final int getHeight() {
        return this.height;
    }

    // drop the key preview bubble
    public final void clearPopup() {
        this.popup = null;
    }

    // reads the [L] [C] [U] [N] [Y] sections of a [VKEY2] block into the layers
    private static void loadLayout(LineReader reader) {
        try {
            String ln;
            while (true) {
                if ((ln = reader.readLine()) == null || ln.equals("[VKEY2]")) break;
            }
            int section = -1;
            Vector buf = new Vector();
            while ((ln = reader.readLine()) != null) {
                if (ln.equals("[L]")) {
                    storeLayer(section, buf);
                    section = 0;
                    buf.removeAllElements();
                } else if (ln.equals("[C]")) {
                    storeLayer(section, buf);
                    section = 1;
                    buf.removeAllElements();
                } else if (ln.equals("[U]")) {
                    storeLayer(section, buf);
                    section = 2;
                    buf.removeAllElements();
                } else if (ln.equals("[N]")) {
                    storeLayer(section, buf);
                    section = 3;
                    buf.removeAllElements();
                } else if (ln.equals("[Y]")) {
                    storeLayer(section, buf);
                    section = 4;
                    buf.removeAllElements();
                } else if (ln.equals("[/VKEY2]")) {
                    storeLayer(section, buf);
                    return;
                } else {
                    // marker letters stand for the function keys
                    final String cleaned = ln
                            .replace('B', '\b')
                            .replace('R', '\n')
                            .replace('C', '\u000e')
                            .replace('L', '\u000f')
                            .replace('U', '\u0010')
                            .replace('S', '\u001b')
                            .replace('N', '\u001e')
                            .replace('Y', '\u001f');
                    buf.addElement(parseLayout(cleaned));
                }
            }
        } catch (Exception e) {
            Settings.menuShown = 0;
            clearLayouts();
        } finally {
            Settings.closeQuietly(reader);
        }
    }

    public static void clearLayouts() {
        latinLayer = null;
        cyrillicLayer = null;
        umlautLayer = null;
        numberLayer = null;
        symbolLayer = null;
    }

    private static void storeLayer(int section, Vector buf) {
        if (section == -1) {
            return;
        }
        if (buf.isEmpty()) {
            return;
        }
        switch (section) {
            case 0:
                latinLayer = new Object[buf.size()];
                buf.copyInto(latinLayer);
                break;
            case 1:
                cyrillicLayer = new Object[buf.size()];
                buf.copyInto(cyrillicLayer);
                break;
            case 2:
                umlautLayer = new Object[buf.size()];
                buf.copyInto(umlautLayer);
                break;
            case 3:
                numberLayer = new Object[buf.size()];
                buf.copyInto(numberLayer);
                break;
            case 4:
                symbolLayer = new Object[buf.size()];
                buf.copyInto(symbolLayer);
                break;
        }
    }

    // draws a key's icon, or its label with the alternate in the top right corner
    private static void drawKey(Graphics g, int x, int y, int w, int h, String primary, String secondary, int primaryFont, int primaryColor, int secondaryFont, int secondaryColor, Image ico, int form_id) {
        if (ico != null) {
            g.drawImage(ico, x + (w >> 1), y + (h >> 1), 3);
        } else if (TextUtils.isNotEmpty(primary)) {
            int primaryY;
            if (TextUtils.isNotEmpty(secondary)) {
                int secondaryWidth = Settings.measureString(secondaryFont, secondary, form_id);
                g.setColor(secondaryColor);
                UiPainter.drawText(g, secondaryFont, secondary, x + w - secondaryWidth - 3, y + 1, 20, form_id);
                primaryY = y + h - Settings.getCharHeight(primaryFont, form_id) - 1;
            } else {
                primaryY = y + (h >> 1) - (Settings.getCharHeight(primaryFont, form_id) >> 1);
            }
            int primaryX = x + (w >> 1) - (Settings.measureString(primaryFont, primary, form_id) >> 1);
            g.setColor(primaryColor);
            UiPainter.drawText(g, primaryFont, primary, primaryX, primaryY, 20, form_id);
        }
    }
}
