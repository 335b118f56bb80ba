import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Settings {
    public static final String[] iconFiles = {"f.png", "g"};
    public static String[] backupNames;
    private static int[] flagIndexes;
    public static final String[] bookmarkTitles = new String[3];
    private static String[] bookmarkUrls = new String[3];
    public static final String[] commandNames;
    public static final String[] keyNames;
    public static int bufferSize3;
    public static int cacheLimit;
    public static boolean allowRetries;
    public static boolean autoStart;
    public static boolean dropKeyPressed;
    public static boolean isLocked;
    public static boolean isBusy;
    public static int historyLimit;
    public static boolean compactMode;
    public static long lastTickTime;
    public static boolean adsRemoved;
    public static boolean dropKeyPressed2;
    public static int connectTimeout;
    public static int maxScore;
    public static boolean isAudioOn;
    public static boolean isVibrateOn;
    public static boolean hasHint;
    public static boolean hasShop;
    public static boolean hasBonus;
    public static int maxImageWidth;
    public static int enemyCount;
    public static int cacheSize;
    public static String dataUrl;
    public static Vector emptyRecordList;
    public static int maxWidth;
    public static int maxHeight;
    public static boolean initialCapsSentence;
    public static boolean predictiveText;
    public static boolean simpleUrlInput;
    public static int keyLayout;
    public static int actionMode;
    public static int bonusPoints;
    public static int bonusLives;
    public static boolean shadeScreen;
    public static int bonusCount;
    public static int lastSaveSlot;
    public static boolean autoRefresh;
    public static int activeIndex;
    public static byte[][] blobs;
    public static boolean hasBackCommand;
    private static boolean hasDebugFlag;
    public static boolean hasExtra;
    protected static byte[] pendingRecord;
    private static boolean historyLoaded;
    private static boolean pagesLoaded;
    private static boolean duplicatesRemoved;
    public static boolean hasMic;
    public static int bufferSize2;
    public static String[] serverCache;
    public static FileTree bookmarkPage;
    public static Vector bookmarks;
    public static Vector searchList;
    public static int serverIndex;
    public static String baseUrl;
    public static Vector bookmarkEntries;
    public static Vector mainList;
    public static Vector bookmarks2;
    public static Vector sessionEntries;
    public static Vector historyItems;
    public static int headerHeight;
    public static int footerHeight;
    public static String homeLabel;
    public static String idLabel;
    public static String backupUrl;
    public static String fallbackUrl;
    public static String homeUrl;
    public static int bandwidth;
    static byte[] decodeTable;
    public static byte[] byteCache;
    private static boolean ecFlag;
    public static int retryLimit;
    public static String bannerText;
    public static int slotCount;
    public static int cacheAge;
    public static int backoffSteps;
    public static int cellH;
    public static int delayMs;
    public static int maxTimeout;

    /**
     * Flags are checked in priority order and the first match wins, so a reloading entry shows 6
     * even if it has also failed. A null argument or no matching flag gives 17.
     */
    public static int getStateIcon(final Flags obj) {
        if (obj != null) {
            if (obj.reloading) {
                return 6;
            }
            if (obj.halted) {
                return 68;
            }
            if (obj.forwarding) {
                return 32;
            }
            if (obj.waiting || obj.queued) {
                return 25;
            }
            if (obj.paused || obj.suspended) {
                return 26;
            }
            if (obj.saving) {
                // While saving, the icon depends on whether FileMounts reports the current
                // buffer's path as mounted.
                if (FileMounts.isMounted(getCurrentBuffer().getPath())) {
                    return 11;
                }
                return 27;
            } else if (obj.downloading || obj.receiving) {
                return 28;
            } else {
                if (obj.uploading || obj.sending || obj.posting) {
                    return 29;
                }
                if (obj.failed) {
                    return 30;
                }
                if (obj.finished) {
                    return 31;
                }
            }
        }
        return 17;
    }

    /**
     * Uses the same icon numbers as getStateIcon. Unknown codes return 17, the same as no state.
     */
    public static int keyToIcon(final int i) {
        switch (i) {
            case 54:
            case 45073:
            case 53369:
                return 25;
            case 81:
                return 88;
            case 91:
                return 32;
            case 109:
                return 68;
            case 135:
            case 136:
                return 6;
            case 535:
            case 4096:
            case 4097:
            case 4098:
            case 4099:
            case 4100:
            case 4101:
            case 12344:
            case 45106:
            case 53313:
            case 53337:
            case 53368:
            case 53468:
                return 30;
            case 8200:
            case 45069:
            case 53262:
                return 27;
            case 8201:
            case 45056:
                return 31;
            case 12358:
            case 45057:
                return 26;
            case 17456:
            case 17462:
            case 17466:
            case 45066:
            case 45068:
            case 53296:
            case 53297:
                return 29;
            case 41232:
            case 45071:
            case 53355:
            case 53356:
            case 53361:
            case 53362:
                return 28;
            case 45058:
                return 67;
            case 45082:
            case 53413:
                return 23;
            case 45090:
                return 34;
            case 53341:
                return 22;
            case 53342:
                return 24;
            case 53343:
                return 24;
            default:
                return 17;
        }
    }

    public static String getWwwPrefix() {
        if (hasHint) {
            return "www.";
        }
        return "";
    }

    public static String getMenuLabel(final int i, final Session session) {
        if (session == null || !session.privateMode) {
            return bookmarkTitles[i] != null ? bookmarkTitles[i] : "";
        }
        return bookmarkUrls[i] != null ? bookmarkUrls[i] : "";
    }

    /**
     * i must be 0 to 2. In private mode the label goes to the separate bookmarkUrls slots and is
     * never saved. Otherwise only a changed slot 1 with z set triggers saveMainState.
     */
    public static void setMenuLabel(final Session session, final int i, final String title, final boolean z) {
        if (session == null || !session.privateMode) {
            if (bookmarkTitles[i] == null || !bookmarkTitles[i].equals(title)) {
                bookmarkTitles[i] = title;
                if (i == 1 && z) {
                    saveMainState(false);
                }
            }
        } else if (bookmarkUrls[i] == null || !bookmarkUrls[i].equals(title)) {
            bookmarkUrls[i] = title;
        }
    }

    public static boolean isEcFlag() {
        return ecFlag;
    }

    public static void setEcFlag(final boolean z) {
        ecFlag = z;
    }

    public static String randomTitle() {
        return serverCache[min(serverCache.length - 1, randomInt(0, serverIndex))];
    }

    public static Image loadMenuImage() {
        return UiPainter.loadImageResource("/s.png");
    }

    public static boolean hasUrlSet() {
        return !hasMic && baseUrl != null && baseUrl.length() > 0;
    }

    /**
     * Right-aligns the remaining countdown at x = i with a 7-pixel margin. Once endTime has
     * passed, the difference handed to formatDuration is negative.
     */
    public static int drawTimeLeft(final Graphics graphics, final int i) {
        final String string = TextUtils.concat("- ", TextUtils.formatDuration(AppCanvas.instance.session.countdown.endTime - System.currentTimeMillis(), false));
        return UiPainter.drawLabelBox(graphics, i - measureString(0, string, 0) - 7, 0, string);
    }

    public static void drawFreeMemory(final Graphics graphics) {
        UiPainter.drawLabelBox(graphics, getHeaderHeight(), 0, String.valueOf(Runtime.getRuntime().freeMemory()));
    }

    public static void drawRightAlignedText(final Graphics graphics, final int i) {
        UiPainter.drawLabelBox(graphics, i - measureString(0, AppCanvas.statusText, 0) - 7, 0, AppCanvas.statusText);
    }

    /**
     * With hasExtra the footer height is used for the header, and the footer height becomes 0.
     */
    public static int getHeaderHeight() {
        return !hasExtra ? headerHeight : footerHeight;
    }

    public static int getFooterHeight() {
        return !hasExtra ? footerHeight : 0;
    }

    public static void openScreen(final String s, final String s2, final int i, final int n, final boolean b, final boolean b2, final Session session, final boolean b3, final int c) {
        final Flags flags = Flags.current();
        if (flags != null) {
            flags.setVisible(false);
        }
        AppCanvas.instance.cancelPending();
        String title = s;
        if (title == null) {
            title = getLangString(40);
        }
        final String nullToEmpty = TextUtils.nullToEmpty(s2);
        // The type and constraint values match the MIDP TextField constants: 0 ANY, 1 EMAILADDR, 4
        // URL, 0x10000 PASSWORD, 0x80000 NON_PREDICTIVE and 0x200000 INITIAL_CAPS_SENTENCE.
        int type = i;
        int constraints = i;
        // With simpleUrlInput a URL field is treated as email input, and the next step turns that
        // into an unconstrained field.
        if (type == 4 && Settings.simpleUrlInput) {
            type = 1;
        }
        if (type == 1) {
            constraints = 0;
        }
        // A password bit discards every other constraint.
        if ((type & 0x10000) != 0) {
            constraints = 65536;
        }
        if (Settings.initialCapsSentence && (type == 0 || constraints == 0)) {
            constraints |= 0x200000;
        }
        if (!Settings.predictiveText) {
            constraints |= 0x80000;
        }
        boolean b5 = false;
        int n7 = n;
        // Type 144 forces purpose 14 and a plain-text URL field. The constraint is overwritten
        // here, so the caps and predictive bits set above no longer apply. 524292 is URL combined
        // with NON_PREDICTIVE.
        if (type == 144) {
            n7 = 14;
            b5 = true;
            type = 4;
            if (Settings.simpleUrlInput) {
                constraints = 0;
            }
            else {
                constraints = 524292;
            }
        }
        int n4;
        // Purpose 9 gets the same URL constraint, and a navigate mode of 16 instead of 64.
        if (n7 == 9) {
            n4 = 16;
            if (Settings.simpleUrlInput) {
                constraints = 0;
            }
            else {
                constraints = 524292;
            }
        }
        else {
            n4 = 64;
        }
        Settings.createForm(title, nullToEmpty, Settings.maxWidth, Settings.maxHeight, constraints);
        // These fields are set after createForm because it replaces AppCanvas.form.
        AppCanvas.form.plainText = b5 || type == 0;
        AppCanvas.form.plainCommands = b5 || type == 0;
        AppCanvas.form.purpose = n7;
        AppCanvas.form.tag = c;
        boolean n2 = false;
        // Purposes 9, 3 and 6 flush the session buffer before navigating. Purposes 7, 8, 11 and 12
        // always turn plainText off.
        if (n7 != 9 && n7 != 3 && n7 != 6) {
            if (n7 == 7 || n7 == 8 || n7 == 11 || n7 == 12) {
                AppCanvas.form.plainText = false;
            }
        }
        else {
            n2 = true;
        }
        FormScreen.addCommonCommand(AppCanvas.form);
        AppCanvas.instance.backCommandEnabled = hasBackCommand;
        AppCanvas.form.setCommandListener(AppCanvas.instance);
        Session session2 = session;
        if (session2 == null) {
            session2 = AppCanvas.instance.session;
        }
        // Navigates instead of showing the form only when b2 is set, a current view exists without
        // flag 8, and no view is attached to the session.
        if (b2 && ViewStack.showCurrent(null, false) != null && !ViewStack.showCurrent(null, false).hasFlag(8) && ViewStack.findAttachable(session2) == null) {
            if (n2) {
                session2.flushBuffer((Graphics) null);
            }
            AppCanvas.instance.navigate("", null, n4, session2, null, b3);
            return;
        }
        if (b3 && b) {
            showCurrentForm(true);
        }
    }

    public static void showCurrentForm(final boolean b) {
        if (AppCanvas.form == null) {
            return;
        }
        
        // Content longer than the form accepts
        if (b && AppCanvas.formTextLength > AppCanvas.form.getMaxSize()
            && !AppCanvas.form.plainText) {
            Session.openUrlOnly(getMessage(144));
            return;
        }
        
        Settings.showScreen((Displayable) AppCanvas.form);
        // The first form shown sets the flag and saves the main state, so the save runs only once.
        if (!Settings.hasDebugFlag) {
            Settings.hasDebugFlag = true;
            Settings.saveMainState(false);
        }
    }

    /**
     * Leaves AppCanvas.form either set or null, and returns it. If the requested form cannot be
     * built, an empty 256 by 256 form without constraints replaces it. If that fails too, the
     * result is null.
     */
    public static FormScreen createForm(String title, String content, final int i, final int i2, final int flags) {
        try {
            final String nullToEmpty = TextUtils.nullToEmpty(content);
            title = TextUtils.nullToEmpty(title);
            AppCanvas.formTextLength = nullToEmpty.length();
            AppCanvas.form = new FormScreen(title, nullToEmpty, i, i2, flags, true);
        }
        catch (final Throwable t) {
            try {
                // Reset so that the length check in showCurrentForm matches the empty fallback
                // content.
                AppCanvas.formTextLength = 0;
                AppCanvas.form = new FormScreen("", "", 256, 256, 0, false);
            }
            catch (final Throwable t2) {
                AppCanvas.form = null;
            }
        }
        return AppCanvas.form;
    }

    /**
     * array[0] is the URL and array[11] a Long time that the sort below unboxes. Matching uses the
     * URL, or only its scheme and host in compact mode, together with the current short date. A
     * match is replaced in place; otherwise the entry goes to the front.
     */
    public static void saveHistoryEntry(final Object[] array) {
        final String formatShortDate = TextUtils.formatShortDate(TextUtils.currentAdjustedTime());
        int n;
        if (Settings.compactMode) {
            n = findBookmarkIndex(Url.getSchemeAndHost((String) array[0]), formatShortDate);
        }
        else {
            n = findBookmarkIndex((String) array[0], formatShortDate);
        }
        if (n == -1) {
            bookmarkEntries.insertElementAt(array, 0);
        }
        else {
            bookmarkEntries.setElementAt(array, n);
        }
        // Newest entries first
        for (int i = 0; i < bookmarkEntries.size(); ++i) {
            // Bubble sort is stable, so entries with equal times keep their order, and a new entry
            // at the front stays ahead of them.
            for (int j = 0; j < bookmarkEntries.size() - i - 1; ++j) {
                final long time = (Long) ((Object[]) bookmarkEntries.elementAt(j))[11];
                final long nextTime = (Long) ((Object[]) bookmarkEntries.elementAt(j + 1))[11];
                if (nextTime > time) {
                    final Object elementAt = bookmarkEntries.elementAt(j);
                    bookmarkEntries.setElementAt(bookmarkEntries.elementAt(j + 1), j);
                    bookmarkEntries.setElementAt(elementAt, j + 1);
                }
            }
        }
        // Drops the oldest entries. A historyLimit of 0 would empty the list, which is why
        // applyDefaults replaces 0 with 30.
        while (bookmarkEntries.size() > Settings.historyLimit) {
            bookmarkEntries.removeElementAt(bookmarkEntries.size() - 1);
        }
        ViewStack.closeMatching(Settings.getVectorId(Settings.bookmarkEntries), false);
        Settings.isBusy = true;
        // Saved under "h42", the store that loadStorage reads back.
        Settings.saveTypedVector("h42", Settings.bookmarkEntries);
    }

    /**
     * Builds a decoding tree from per-symbol code lengths in canonical order: shorter codes first,
     * and within one length by symbol index. array holds n lengths, and a length outside 1..16
     * gives that symbol no code. Nodes are pairs of slots, the even slot for bit 0 and the odd one
     * for bit 1, with the root pair at slots 0 and 1.
     */
    public static void buildHuffmanTable(final byte[] array, final int n, final short[] array2) {
        // Zero marks an empty slot, so the table must be cleared first. No child pointer can be 0
        // because new pairs start at 2.
        for (int i = 0; i < array2.length; ++i) {
            array2[i] = 0;
        }
        // Next free node slot in the tree
        short j = 2;
        // n2 is the next canonical code. It grows by one per symbol and doubles when the length
        // grows.
        int n2 = 0;
        for (int k = 1; k <= 16; ++k) {
            for (short l = 0; l < n; ++l) {
                if (array[l] == k) {
                    int n3 = 0;
                    int n4 = k - 1;
                    // Walks the code's bits from the most significant one. The last bit selects
                    // the leaf slot instead of a child pair.
                    while (n4 >= 0) {
                        if ((n2 & 1 << n4) != 0) {
                            n3++;
                        }
                        if (n4 == 0) {
                            break;
                        }
                        // No inner node here yet, so the next free pair is allocated and linked
                        // in.
                        if (array2[n3] == 0) {
                            array2[n3] = j;
                            n3 = j;
                            j += 2;
                            n4--;
                            continue;
                        }
                        n3 = array2[n3];
                        n4--;
                    }
                    // A leaf stores the symbol index with the top bit set. That makes it negative
                    // as a short, which tells it apart from child pointers. Example: lengths {2,
                    // 1, 2} give symbol 1 code 0 in slot 0, symbol 0 code 10 in slot 2 and symbol
                    // 2 code 11 in slot 3, with slot 1 pointing to pair 2.
                    array2[n3] = (short) (l | 0x8000);
                    ++n2;
                }
            }
            n2 <<= 1;
        }
    }

    /**
     * Clears both font slots and byteCache, then rebuilds the "fnt" record from the parts given by
     * DataStore.loadFontParts. Missing or mis-sized parts set activeIndex to -1 and load the fonts
     * without a new record.
     */
    public static void loadFontData() {
        BitmapFont.fontImages[0] = null;
        BitmapFont.fontData[0] = null;
        BitmapFont.fontImages[1] = null;
        BitmapFont.fontData[1] = null;
        Settings.byteCache = null;
        try {
            int count = -1;
            final Object[] parts = DataStore.loadFontParts();
            if (parts != null && parts[0] != null && parts[1] != null && parts[2] != null && parts[3] != null) {
                // The old record is deleted before the parts are checked, so a length mismatch
                // below leaves no "fnt" record.
                Settings.deleteStore("fnt");
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(os);
                for (int n = 0; n < 4; ++n) {
                    if (n < 2) {
                        int n3;
                        // Parts 0 and 1 carry a count in their header. A first byte above 127 is
                        // itself the count, with a 5-byte header. Otherwise the first two bytes
                        // form a big-endian count, with a 6-byte header. Example: 0x01 0x2C gives
                        // 300, so the part must be exactly 306 bytes.
                        if ((count = ((byte[]) parts[n])[0] & 0xFF) > 127) {
                            n3 = 5;
                        }
                        else {
                            count = count << 8 & 0xFF00 | ((byte[]) parts[n])[1] & 0xFF;
                            n3 = 6;
                        }
                        if (((byte[]) parts[n]).length != n3 + count) {
                            Settings.activeIndex = -1;
                            BitmapFont.loadFonts();
                            return;
                        }
                    }
                    // Record layout: each part is written as an int length followed by its bytes.
                    dataOutputStream.writeInt(((byte[]) parts[n]).length);
                    dataOutputStream.write((byte[]) parts[n]);
                }
                // count still holds the value from part 1. The optional table must hold exactly
                // two bytes per entry, which is 600 bytes for a count of 300. It comes from part
                // 4, else part 5, else a length of 0 is written.
                if (parts[4] != null && ((byte[]) parts[4]).length == count << 1) {
                    dataOutputStream.writeInt(((byte[]) parts[4]).length);
                    dataOutputStream.write((byte[]) parts[4]);
                }
                else if (parts[5] != null && ((byte[]) parts[5]).length == count << 1) {
                    dataOutputStream.writeInt(((byte[]) parts[5]).length);
                    dataOutputStream.write((byte[]) parts[5]);
                }
                else {
                    dataOutputStream.writeInt(0);
                }
                Settings.writeRecord(-1, os.toByteArray(), "fnt", false);
                BitmapFont.loadFonts();
                return;
            }
            Settings.activeIndex = -1;
            BitmapFont.loadFonts();
        }
        catch (final Exception ex) {}
    }

    /**
     * Moves the selected entry of the owning list by n positions. The owner is found by climbing
     * parents past sessions with flag 2. Without a selection the focused row is used, and a
     * negative index does nothing.
     */
    public static void deleteSelected(final Vector vector, final int n, final Session session) {
        Session owner;
        for (owner = session; owner.hasFlag(2); owner = owner.parent) {}
        int n2;
        if ((n2 = owner.getSelectedIndex()) == -1) {
            n2 = owner.getFocusIndex();
        }
        if (n2 < 0) {
            return;
        }
        if (vector == Settings.bookmarkPage.entries) {
            final Object[] array = (Object[]) Settings.bookmarkPage.getEntry(n2);
            // A moved bookmark-page entry gets status 77 and bit 2 in field 6, unless its status
            // is 97.
            if (getIntAt(array, 5) != 97) {
                array[5] = new Integer(77);
                final int n3 = getIntAt(array, 6);
                array[6] = new Integer(n3 | 2);
            }
            moveElement(vector, n2, n2 + n);
            // A pending task is postponed to 10 seconds from now. Without one, a job is resumed
            // unless the canvas is idle.
            if (AppCanvas.pendingTask == null) {
                if (AppCanvas.state != AppCanvas.idleState) {
                    Job.resume();
                }
            }
            else {
                AppCanvas.pendingTask.dueTime = System.currentTimeMillis() + 10000L;
            }
            Settings.bookmarkPage.markChanged(true);
        }
        else {
            moveElement(vector, n2, n2 + n);
        }
        // The cursor moves with action 1 when n is zero or less, and with action 6 otherwise.
        session.moveCursor(n <= 0 ? 1 : 6, 0);
        session.needsLayout = true;
        session.refresh(true, false);
    }

    /**
     * Shades the whole screen if b. Otherwise it shades from topOffset down, leaving out the
     * softkey bar only when that bar is shown and not fullscreen.
     */
    public static void drawBottomBar(final Graphics graphics, final boolean b) {
        if (Settings.shadeScreen) {
            final int barOffset = AppCanvas.instance.getBarOffset();
            final int width = AppCanvas.width;
            int n;
            if (b) {
                n = 0;
            }
            else {
                n = AppCanvas.instance.topOffset;
            }
            int n2;
            if (b) {
                n2 = AppCanvas.height;
            }
            else {
                n2 = AppCanvas.height - AppCanvas.instance.topOffset - ((!AppCanvas.instance.hasSoftkeyBar() || isFullscreen()) ? 0 : (AppCanvas.softkeyHeight - barOffset));
            }
            UiPainter.drawTranslucentPanel(graphics, 0, n, width, n2, UiPainter.palette[112], 0, true);
        }
    }

    public static void drawCenteredText(final Graphics graphics, final int n, final int n2, final String s, final int n3, final int n4, final int n5, final boolean b) {
        int clipHeight;
        if (b) {
            clipHeight = graphics.getClipHeight();
        }
        else {
            clipHeight = AppCanvas.height;
        }
        // Centers the text vertically in the bottom softkey band of the clip height (if b) or the
        // screen height. Example: height 320, softkeyHeight 40 and character height 16 give y = n4
        // + 320 - 20 - 8 = n4 + 292.
        UiPainter.drawText(graphics, n, s, n3, n4 + clipHeight - (AppCanvas.softkeyHeight >> 1) - (getCharHeight(n, n2) >> 1), n5, n2);
    }

    public static void reloadView(final boolean b) {
        if (b) {
            refreshView();
        }
        CryptoContext.update(true, false);
    }

    /**
     * Fills in unset settings. Most numbers count as unset at zero or below, but backoffSteps only
     * below zero, so 0 is kept there. This runs before adjustDefaults, validateDefaults and
     * finishDefaults.
     */
    public static void applyDefaults() {
        if (Settings.historyLimit == 0) {
            Settings.historyLimit = 30;
        }
        if (Settings.cacheSize == 0) {
            Settings.cacheSize = 20;
        }
        // A file pattern without a '/' is replaced just like an empty one.
        if (TextUtils.isEmpty(Settings.homeLabel) || Settings.homeLabel.indexOf(47) == -1) {
            Settings.homeLabel = "*.jad/*._jad;*.jar/*._jar;";
        }
        if (TextUtils.isEmpty(Settings.idLabel) || Settings.idLabel.indexOf(47) == -1) {
            Settings.idLabel = "*._jad/*.jad;*._jar/*.jar;";
        }
        if (TextUtils.isEmpty(Settings.backupUrl) || Settings.backupUrl.indexOf(47) == -1) {
            Settings.backupUrl = "*._jad/*.jad;*._jar/*.jar;";
        }
        if (TextUtils.isEmpty(Settings.fallbackUrl) || Settings.fallbackUrl.indexOf(47) == -1) {
            Settings.fallbackUrl = "*.jad/*._jad;*.jar/*._jar;";
        }
        Settings.bonusCount = clamp(Settings.bonusCount, 0, 2);
        if (Settings.bufferSize2 == 0) {
            Settings.bufferSize2 = 2;
        }
        if (Settings.lastSaveSlot <= 0) {
            Settings.lastSaveSlot = 240000;
        }
        if (Settings.bufferSize3 <= 0) {
            Settings.bufferSize3 = 8;
        }
        if (Settings.maxImageWidth <= 0) {
            Settings.maxImageWidth = 500;
        }
        if (Settings.enemyCount <= 0) {
            Settings.enemyCount = 100;
        }
        if (Settings.connectTimeout == 0) {
            Settings.connectTimeout = 2000;
        }
        if (Settings.maxScore == 0) {
            Settings.maxScore = 2500;
        }
        if (TextUtils.isEmpty(Settings.homeUrl)) {
            Settings.homeUrl = "http://www.opera.com/";
        }
        if (Settings.bandwidth <= 0) {
            Settings.bandwidth = 120;
        }
        if (Settings.retryLimit <= 0) {
            Settings.retryLimit = 4;
        }
        if (Settings.cacheAge <= 0) {
            Settings.cacheAge = 900;
        }
        if (Settings.backoffSteps < 0) {
            Settings.backoffSteps = 12;
        }
        if (Settings.cellH <= 0) {
            Settings.cellH = 1500;
        }
        if (Settings.slotCount <= 0) {
            Settings.slotCount = 100;
        }
        if (Settings.keyLayout == 0) {
            Settings.keyLayout = 15;
        }
        if (Settings.bonusPoints < 2) {
            Settings.bonusPoints = 2;
        }
        if (Settings.bonusLives < 2) {
            Settings.bonusLives = 2;
        }
        // Any actionMode other than 1 or 2 becomes 1.
        if (Settings.actionMode != 1 && Settings.actionMode != 2) {
            Settings.actionMode = 1;
        }
        // Intervals below 50 ms go back to the default rather than to the minimum. delayMs and
        // maxTimeout below work the same way.
        if (TextEditor.interval < 50L) {
            TextEditor.interval = 1000L;
        }
        if (VirtualKeyboard.interval < 50L) {
            VirtualKeyboard.interval = 800L;
        }
        if (Settings.delayMs < 100) {
            Settings.delayMs = 1500;
        }
        if (Settings.maxTimeout < 15) {
            Settings.maxTimeout = 50;
        }
        if (TextUtils.isEmpty(Settings.bannerText)) {
            Settings.bannerText = "10.0.0.172:80";
        }
        adjustDefaults();
        validateDefaults();
        finishDefaults();
    }

    /**
     * Missing stores become empty vectors, so these lists are never null afterwards.
     */
    public static void loadBookmarks() {
        Settings.bookmarks2 = loadPlainVector(true, "eu", 0);
        if (Settings.bookmarks2 == null) {
            Settings.bookmarks2 = new Vector();
        }
        Settings.sessionEntries = loadPlainVector(true, "ss", 0);
        if (Settings.sessionEntries == null) {
            Settings.sessionEntries = new Vector();
        }
        Settings.mainList = loadPlainVector(true, "pg", 0);
        if (Settings.mainList == null) {
            Settings.mainList = new Vector();
        }
        Settings.historyItems = loadPlainVector(true, "dpath", 0);
        if (Settings.historyItems == null) {
            Settings.historyItems = new Vector();
        }
    }

    /**
     * reset drops the bookmark page and clears historyLoaded, so the defaults below are merged
     * again.
     */
    public static void loadStorage(final boolean reset) {
        Settings.bookmarkEntries = loadVector(true, "h42", 0);
        if (Settings.bookmarkEntries == null) {
            Settings.bookmarkEntries = new Vector(Settings.historyLimit);
        }
        if (reset) {
            Settings.bookmarkPage.entries = new Vector();
            Settings.historyLoaded = false;
        } else {
            Settings.ensureHistoryList(true);
        }
        boolean migrate = false;
        Settings.bookmarks = loadVector(true, "sp4", 0);
        Settings.searchList = loadVector(true, "u", 0);
        boolean created = false;
        // Falls back to the "sp" store when "sp4" is missing or empty. In that case the result is
        // saved again through saveList.
        if (Settings.bookmarks == null || Settings.bookmarks.isEmpty()) {
            Settings.bookmarks = loadVector(true, "sp", 0);
            if (Settings.bookmarks == null || Settings.bookmarks.isEmpty()) {
                Settings.bookmarks = new Vector();
                created = true;
            }
            migrate = true;
        }
        fillFormRecords(9);
        if (migrate) {
            saveList(Settings.bookmarks, true);
        }
        if (Settings.searchList != null && !Settings.searchList.isEmpty()) {
            // With a stored search list and pagesLoaded set, the first entry is replaced by the
            // first default and the list is saved.
            if (Settings.pagesLoaded) {
                final Vector defaults = loadVector(false, null, 67);
                if (!defaults.isEmpty()) {
                    Settings.searchList.setElementAt(defaults.elementAt(0), 0);
                }
                saveList(Settings.searchList, false);
            }
        }
        else {
            Settings.searchList = loadVector(false, null, 67);
        }
        if (!Settings.historyLoaded) {
            final Vector defaults = loadVector(false, null, 66);
            int n2 = 0;
            for (int j = 0; j < defaults.size(); ++j) {
                boolean found = false;
                final Object[] array = (Object[]) defaults.elementAt(j);
                // A default entry is skipped when its URL is already known, or when it matches a
                // bookmark-page entry after stripRegionPrefix.
                if (indexOfUrl((String) array[0]) == -1) {
                    final String stripRegionPrefix = stripRegionPrefix((String) array[0]);
                    for (int i = 0; i < Settings.bookmarkPage.entries.size(); ++i) {
                        if (stripRegionPrefix((String) ((Object[]) Settings.bookmarkPage.getEntry(i))[0]).equals(stripRegionPrefix)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Defaults with entry flag 1 never go to the bookmark page. They overwrite
                        // bookmarks from slot 0 upward, and only when that list was just created.
                        if (hasEntryFlag(array, 1)) {
                            if (created) {
                                Settings.bookmarks.setElementAt(array, n2++);
                            }
                            continue;
                        }
                        bookmarkPage.add(array);
                    }
                }
            }
            saveList(Settings.bookmarkPage.entries, true);
            saveList(Settings.bookmarks, true);
        }
        Settings.historyLoaded = true;
        // Every entry that shares a key in field 7 with another gets a fresh key. Its status
        // becomes 65 unless it is 97 or 82. duplicatesRemoved is set only when a duplicate was
        // found, so a clean list is checked again on the next load.
        if (!Settings.duplicatesRemoved) {
            boolean changed = false;
            for (int k2 = 0; k2 < Settings.bookmarkPage.entries.size() - 1; ++k2) {
                Object[] array2 = (Object[]) Settings.bookmarkPage.getEntry(k2);
                final byte[] array3 = (byte[]) array2[7];
                for (int l = k2 + 1; l < Settings.bookmarkPage.entries.size(); ++l) {
                    final Object[] array4 = (Object[]) Settings.bookmarkPage.getEntry(l);
                    if (keysEqual(array3, (byte[]) array4[7])) {
                        changed = true;
                        if (array2 != null) {
                            if (getIntAt(array2, 5) != 97 && getIntAt(array2, 5) != 82) {
                                array2[5] = new Integer(65);
                            }
                            array2[7] = newRandomKey();
                            // Clearing array2 re-keys the outer entry only once. array3 still
                            // holds the old key, so every later entry with that key is re-keyed
                            // too.
                            array2 = null;
                        }
                        if (getIntAt(array4, 5) != 97 && getIntAt(array4, 5) != 82) {
                            array4[5] = new Integer(65);
                        }
                        array4[7] = newRandomKey();
                    }
                }
            }
            if (changed) {
                Settings.duplicatesRemoved = true;
                saveList(Settings.bookmarkPage.entries, false);
                saveMainState(false);
            }
        }
        Settings.bookmarkPage.refresh();
        // normalizeEntries returns true when it changed the list, which then needs another refresh
        // and save.
        if (FileTree.normalizeEntries(Settings.bookmarkPage.entries, false, false)) {
            Settings.bookmarkPage.refresh();
            Settings.saveList(Settings.bookmarkPage.entries, true);
        }
    }

}
