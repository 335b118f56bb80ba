import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextEditor {

   public static long keyRepeatDelay = 1000L;

   public static int savedInputMode = -1;

   // Row 0 holds flags; every other row is a key code followed by the characters it cycles through.
   private static char[][] keyMap;

   private static String cachedTableA;
   private static String cachedTableB;
   private static String cachedTableC;
   private static String cachedTableD;
   private static String cachedTableE;

   private static int decorationWidth;

   public VirtualKeyboard predictor;

   public final FormScreen spec;

   public final Session owner;
   public final Session parentItem;

   private final boolean readOnly;
   private final int mode;
   private final int scrollMode;
   private final int lineHeight;
   private final int rowHeight;
   private final boolean largeScreen;

   private boolean editing;

   public boolean needsRedraw;

   private int baseWidth;
   private int fieldIndex;

   private int caretPos;
   private int caretOffset;
   private int lastCaretPos;
   private int[] caretCache;

   private int caretX;
   private int caretY;
   private int currentLine;
   private int caretRow;

   private Image indicatorImage;
   private Image blankImage;

   private char[] tempChars;
   private int tempLength;
   private int highlightIndex;

   private char[] modeChars;
   private int modeLength;

   private char[] infoChars;
   private int infoLength;

   private final StringBuffer infoBuffer = new StringBuffer();

   private Vector items;
   private Vector itemLabels;

   private int pageSize;

   private volatile Object[] lineRanges;
   private volatile Object[] wrappedRanges;

   private volatile char[] textChars;
   private int textCount;

   private volatile StringBuffer text;

   private boolean selecting;
   private int[] selection;

   private Page inlineField;

   private boolean lastWasEdit;
   private boolean capsPending;

   private int itemHeight;
   private int listHeight;
   private int pendingChar;
   private Vector itemValues;

   private int visibleRows;
   private int visibleItems;
   private int selectedIndex;
   private int topIndex;
   private int topLine;
   private int visibleLines;
   private int lastKeyCode;
   private int pendingCharWidth;
   private int textWidthBefore;
   private int preCaretWidth;
   private int headerHeight;
   private int rightEdge;
   private int textAreaWidth;
   private int leftPad;
   private int horizontalScroll;
   private int pointerY;
   private int dragBase;

   private boolean dragging;
   private boolean keepScrolling;

   private int savedListY;
   private int savedRowHeight = -1;

   private boolean repaintPending;
   private boolean shiftActive;
   private boolean altActive;
   private boolean multiTapPending;
   private long lastKeyTime;
   private boolean textChanged;
   private boolean layoutDirty;

   private int slideOffset;
   private int slideStart;
   private int slideEnd;

   private boolean transitioning;

   private int constraintFlags;
   private int contentType;

   private boolean validInput;

   public int scrollPhase;

   private Vector choices;
   private boolean hasNewItem;
   private int[] savedPosition;

   private void replaceText(String s) {
      text = new StringBuffer(s);
   }

   public TextEditor(Session owner, Session parentItem, int flags, boolean editable) {
      this.owner = owner;
      this.parentItem = parentItem;
      spec = AppCanvas.form;
      if (spec != null) {
         constraintFlags = spec.getConstraints();
         contentType = spec.boxType;
         if (contentType == 2) {
            choices = new Vector(Settings.serverCache.length);
            for (int i = 0; i < Settings.serverCache.length; i++) {
               choices.addElement(Settings.serverCache[i]);
            }
         } else if (contentType == 13) {
            choices = Settings.historyItems;
         }
      }

      selectedIndex = -1;
      lastKeyCode = Integer.MAX_VALUE;
      pendingChar = -1;
      setCaret(0);
      selection = null;
      Session fallback;
      if (Settings.autoFillEnabled && flags == 16
         && setInlineField(ViewStack.getCurrentItem(1).getPage()) == null
         && (fallback = ViewStack.getCurrentItem(4)) != null) {
         setInlineField(fallback.getPage());
      }

      lineHeight = Settings.getCharHeight(0, 1);
      savedPosition = inlineField == null && this.parentItem != null && this.parentItem.page != null
         ? this.parentItem.page.loadState(this.parentItem.page.valueIndex, false)
         : null;
      if (savedPosition != null) {
         baseWidth = savedPosition[3];
         fieldIndex = savedPosition[1];
      } else {
         baseWidth = lineHeight;
         fieldIndex = -1;
      }

      itemValues = new Vector();
      items = new Vector();
      itemLabels = new Vector();
      if (flags == 64) {
         editing = true;
         if (savedInputMode != -1) {
            Settings.inputMode = savedInputMode;
            savedInputMode = -1;
         }

         if ((constraintFlags & 255) == 4 && (Settings.featureMask & 1) != 0) {
            savedInputMode = Settings.inputMode;
            Settings.inputMode = 0;
         } else if ((constraintFlags & 255) == 5 && (Settings.featureMask & 16) != 0) {
            savedInputMode = Settings.inputMode;
            Settings.inputMode = 4;
         }

         if (spec != null && !spec.wrapLines || Settings.maxLines == 1) {
            mode = 0;
            rowHeight = lineHeight + 1;
         } else {
            mode = 1;
            rowHeight = lineHeight;
         }
      } else {
         mode = 0;
         rowHeight = lineHeight + 1;
         savedInputMode = Settings.inputMode;
         if ((Settings.featureMask & 1) != 0) {
            Settings.inputMode = 0;
         }
      }

      Session.openById(12362 + Settings.inputMode);
      if (inlineField != null) {
         indicatorImage = blankImage = AppCanvas.icons[18];
      } else if (contentType == 3) {
         indicatorImage = blankImage = AppCanvas.icons[68];
      } else if (contentType == 9) {
         indicatorImage = blankImage = AppCanvas.icons[67];
      } else {
         indicatorImage = blankImage = Image.createImage(1, 1);
      }

      largeScreen = AppCanvas.screenWidth > 128;
      if (editing && contentType != 3 && contentType != 6) {
         scrollMode = mode == 0 ? -1 : 2;
      } else if (parentItem.page != null && parentItem.page.kind == 45056 && contentType != 6) {
         scrollMode = 1;
      } else {
         scrollMode = 0;
      }

      if (this.parentItem.page != null) {
         int top = this.parentItem.page.scrollY;
         parentItem.page.scrollTo(this.parentItem.page.scrollX, top + 1);
         parentItem.page.scrollTo(this.parentItem.page.scrollX, top);
      }

      if (editing && spec != null) {
         replaceText(spec.getPhoneNumber());
         textChanged = true;
         recalculateLayout();
         setCaret(text.length());
      } else if (inlineField == null && parentItem.page != null
         && parentItem.page.value != null
         && parentItem.page.kind == -1
         && !parentItem.page.value.startsWith("")
         && !parentItem.page.value.startsWith("")
         && !parentItem.page.value.startsWith("")) {
         replaceText(parentItem.page.value);
         textChanged = true;
         recalculateLayout();
         selection = new int[]{0, text.length()};
      } else {
         String initial = Settings.getWwwPrefix();
         if (inlineField != null) {
            initial = this.parentItem != null && this.parentItem.pendingCheck ? "" : inlineField.getValueText();
         } else if (scrollMode == 1) {
            parentItem.page.refresh(true, false);
            Object stored;
            if ((stored = parentItem.page.extras.get("")) != null && stored instanceof String) {
               initial = (String) stored;
            }
         }

         replaceText(initial);
         textChanged = true;
         recalculateLayout();
         setCaret(inlineField == null ? text.length() : 0);
      }

      if (spec != null && spec.lengthMode != 0) {
         int selectionEnd = text.length();
         if (spec.lengthMode != 2) {
            // Select up to the last dot, or everything when there is none.
            int pos = text.length();
            while (--pos >= 0) {
               if (text.charAt(pos) == '.') {
                  selectionEnd = pos;
                  break;
               }
            }
         }

         selection = new int[]{0, selectionEnd};
         setCaret(selectionEnd);
      }

      resetPosition(owner);
      owner.timeStamp = (int) System.currentTimeMillis();
      AppCanvas.requestRedraw();
      if (scrollMode == 2) {
         owner.offsetXAlt = -itemHeight;
      } else if (scrollMode == 0) {
         slideStart = -itemHeight;
         slideEnd = 0;
         owner.offsetY = -itemHeight - 9;
      } else if (scrollMode == 1) {
         int[] bounds;
         if ((bounds = this.parentItem.page.measure()) != null) {
            slideOffset = bounds[2];
         }

         if (contentType == 3) {
            owner.offsetX = -this.owner.width + slideOffset;
         }

         slideStart = -this.owner.width + slideOffset;
         slideEnd = 0;
         owner.offsetYAlt = -this.owner.width + slideOffset;
      }

      layoutDirty = true;
      updateInputMode();
      repaintPending = true;
      multiTapPending = true;
      readOnly = !editable;
      if (Settings.flagEc && Settings.pointerEnabled) {
         predictor = new VirtualKeyboard(this);
         predictor.enabled = editable;
      }
   }

   public final void commit() {
      if (spec != null && !readOnly) {
         FormScreen.setClipboard(text.toString());
      }
   }

   public final void pasteFromClipboard() {
      if (spec != null && !readOnly && FormScreen.hasClipboard()) {
         setContent(FormScreen.getClipboard());
      }
   }

   public final void cutOrCopy(boolean autoFill) {
      if (spec != null && !readOnly) {
         FormScreen.transliterateBuffer(autoFill, text);
         refreshText();
      }
   }

   public static int translateKey(int keyCode, int ch, boolean longPress) {
      if (keyMap != null) {
         char lower = TextUtils.toLowerChar((char) ch);
         for (int row = keyMap.length - 1; row > 0; row--) {
            if (keyMap[row][0] == (char) keyCode) {
               int last = keyMap[row].length - 1;
               if (longPress && last > 1) {
                  return keyMap[row][0];
               }

               for (int col = 1; col < last && lower != -1; col++) {
                  if (keyMap[row][col] == lower) {
                     return keyMap[row][col + 1];
                  }
               }

               if (last > 0) {
                  return keyMap[row][1];
               }

               return -1;
            }
         }

         if ((keyMap[0][0] & 1) != 0
            && (keyCode == 8
            || keyCode >= 32 && keyCode <= 255
            || keyCode >= 256 && keyCode <= 563
            || keyCode >= 1024 && keyCode <= 1119)) {
            return keyCode;
         }

         String keyName;
         if ((keyMap[0][0] & 2) == 0
            && keyCode >= 32
            && ((keyName = AppCanvas.canvas.getKeyLabel(keyCode)).length() == 1
            && Character.toLowerCase(keyName.charAt(0))
            == Character.toLowerCase((char) keyCode)
            || keyCode == 32 && keyName.toLowerCase().equals(""))) {
            return keyCode;
         }
      }

      return -1;
   }

   // Turns shift on automatically at the start of a sentence or line.
   private void updateInputMode() {
      if (!lastWasEdit && mode == 1 && Settings.initialCapsSentence && (constraintFlags & 2097152) == 2097152) {
         if (caretPos == 0
            || caretPos > 1
            && (text.charAt(caretPos - 2) == '.'
            || text.charAt(caretPos - 2) == '!'
            || text.charAt(caretPos - 2) == '?')
            && text.charAt(caretPos - 1) == ' '
            || caretPos > 0 && text.charAt(caretPos - 1) == '\n') {
            shiftActive = true;
            repaintPending = true;
            capsPending = true;
            AppCanvas.requestRedraw();
            return;
         }
      }

      if (capsPending) {
         shiftActive = false;
         repaintPending = true;
         capsPending = false;
         AppCanvas.requestRedraw();
      }
   }

   public final Page setInlineField(Page field) {
      scrollPhase = 0;
      inlineField = field;
      return field;
   }

   public final Page getInlineField() {
      return inlineField;
   }

   public final boolean isReady() {
      return !transitioning;
   }

   public final boolean isInlineEditable() {
      return inlineField == null && !owner.locked && !transitioning;
   }

   private static void resetPosition(Session s) {
      s.offsetX = 0;
      s.offsetY = 0;
      s.offsetYAlt = 0;
      s.offsetXAlt = 0;
   }

   public final boolean tryPosition() {
      transitioning = true;
      resetPosition(owner);
      owner.timeStamp = (int) System.currentTimeMillis();
      AppCanvas.requestRedraw();
      if (scrollMode == 2) {
         owner.offsetXAlt = -itemHeight;
      } else {
         if (scrollMode == 0) {
            slideStart = 0;
            slideEnd = -itemHeight - 9;
            owner.offsetY = 0;
            return true;
         }

         if (scrollMode == 1) {
            int[] bounds;
            if ((bounds = parentItem.page.measure()) != null) {
               slideOffset = bounds[2];
            }

            if (contentType == 3) {
               owner.offsetX = -owner.width + slideOffset;
            }

            slideStart = 0;
            slideEnd = -owner.width + slideOffset;
            owner.offsetYAlt = 0;
            return true;
         }
      }

      return false;
   }

   public final void recalculateLayout() {
      needsRedraw = parentItem.pinned || parentItem.page != null && parentItem.page.forced;
      if (Settings.autoSave && parentItem.page != null && predictor != null && predictor.enabled) {
         predictor.updateLayout();
      }

      int top = needsRedraw ? owner.originY : parentItem.currentIndex;
      if (!Settings.multiLineRows || mode != 1 || spec == null || baseWidth <= lineHeight) {
         pageSize = Settings.clampInt(Settings.maxLines, 1, (owner.height - 5) / (lineHeight + 1));
      } else {
         pageSize = baseWidth / lineHeight;
      }

      updateRowHeight();
      boolean wrapped = parentItem.page != null && parentItem.page.wrapEnabled;
      if (editing && contentType != 3 && contentType != 6 && contentType != 11 && contentType != 12) {
         if (savedRowHeight == -1) {
            savedRowHeight = itemHeight;
            savedListY = owner.originY;
         }

         int minY = savedListY;
         boolean fitsWidth = true;
         if (parentItem.page != null) {
            fitsWidth = parentItem.width <= parentItem.page.maxWidth;
         }

         int maxY = AppCanvas.screenHeight
            - (AppCanvas.canvas.hasSoftKeys() ? Settings.softKeyHeight : 0)
            - (fitsWidth ? Settings.scrollbarWidth : 0)
            - 8;
         if (!needsRedraw && parentItem.currentIndex < minY) {
            int shift = minY - parentItem.currentIndex + 4;
            top = parentItem.currentIndex = minY + 4;
            parentItem.page.scrollY -= shift;
         }

         if (predictor != null && predictor.enabled) {
            maxY = predictor.getY();
            if (items != null && !items.isEmpty() || choices != null && !choices.isEmpty()) {
               maxY -= itemHeight;
            }

            int limit = maxY - Settings.scrollbarWidth;
            if (!needsRedraw && parentItem.currentIndex + itemHeight > limit) {
               int oldIndex = parentItem.currentIndex;
               top = parentItem.currentIndex = limit - itemHeight;
               parentItem.page.scrollY += oldIndex - parentItem.currentIndex;
            }
         }

         top -= 2;
         owner.originY = Settings.maxInt(top, minY);
         boolean shrunk = false;

         // Move the box up, then shrink it, until it fits above maxY.
         while (owner.originY + itemHeight > maxY) {
            if (owner.originY > minY) {
               owner.originY--;
               continue;
            }

            if (pageSize == 1) {
               if (shrunk) {
                  break;
               }

               baseWidth = lineHeight;
               shrunk = true;
            } else {
               pageSize--;
            }

            updateRowHeight();
            owner.originY = Settings.maxInt(top, minY);
         }
      } else {
         savedListY = 0;
      }

      int extra;
      if (needsRedraw && !Settings.rightScrollbar || inlineField != null && !Flags.showBorder && !wrapped) {
         if (Settings.rightScrollbar) {
            owner.originX -= Settings.scrollbarWidth;
         }

         extra = Settings.scrollbarWidth;
      } else {
         extra = 0;
      }

      owner.width = parentItem.sizeX + extra;
      owner.sizeX = owner.contentHeight = owner.width - Settings.scrollbarWidth;
      if (items != null && !items.isEmpty()) {
         rebuildItems(false);
      }

      updateLayout();
   }

   private void updateRowHeight() {
      if (mode == 1 && spec != null) {
         itemHeight = lineHeight * pageSize + 5;
         return;
      }

      itemHeight = Settings.maxInt(baseWidth, blankImage.getHeight()) + 4;
   }

   public final boolean commitPendingChar(boolean force) {
      if (pendingChar != -1 && (force || System.currentTimeMillis() - lastKeyTime >= keyRepeatDelay)) {
         if (pendingChar != 10 || mode != 0 && contentType != 14 && (constraintFlags & 255) != 4) {
            text.insert(caretPos, (char) pendingChar);
            textChanged = true;
            caretPos++;
            updateLayout();
         }

         pendingChar = -1;
         repaintPending = false;
         shiftActive = false;
         multiTapPending = false;
         updateInputMode();
         return true;
      }

      if ((repaintPending || multiTapPending)
         && System.currentTimeMillis() - lastKeyTime >= keyRepeatDelay) {
         repaintPending = false;
         multiTapPending = false;
      }

      return false;
   }

   public final void setContent(String content) {
      replaceText(content);
      refreshText();
   }

   private void refreshText() {
      updateTextBuffer(true);
      textChanged = true;
      rebuildItems(true);
      setCaret(text.length());
      updateLayout();
   }

   public final void rebuildItems(boolean selectFirst) {
      hasNewItem = false;
      if (readOnly
         || editing
         && contentType != 2
         && contentType != 3
         && contentType != 13) {
         return;
      }

      items = new Vector();
      itemValues = new Vector();
      String query = text.toString();
      if (contentType == 2) {
         filterItems(query, choices);
      } else if (contentType == 3) {
         filterItems(query, Settings.sessionEntries);
      } else if (contentType == 13) {
         filterItems(query, choices);
      } else if (text.length() > 0) {
         if (query.indexOf(32) < 0) {
            filterItems(query, Settings.bookmarks2);
            filterItems(query, Settings.historyList);
            filterItems(query, Settings.bookmarks);
            filterItems(query, Settings.bookmarkPage.entries);
            if (text.length() == 1 && text.charAt(0) == 'w') {
               items.insertElementAt("", 0);
               itemValues.insertElementAt(null, 0);
            }

            int dotPos = query.indexOf(46);
            int markerPos = query.indexOf("");
            if (Settings.separators.length() > 0
               && text.charAt(text.length() - 1) == '.'
               && (dotPos != text.length() - 1
               || dotPos < 3
               || markerPos == -1
               || markerPos == dotPos - 4)
               && query.indexOf(47, dotPos) == -1
               && query.indexOf(32) == -1) {
               int end;
               for (int start = 0; (end = Settings.separators.indexOf(44, start)) != -1; start = end + 1) {
                  items.insertElementAt(
                     TextUtils.concat2(query, Settings.separators.substring(start, end)),
                     0
                  );
                  itemValues.insertElementAt(null, 0);
               }
            }
         }

         items.addElement(Settings.formatLangString(158, text.toString()));
         Object[] entry = Settings.getRecord2(Settings.searchList, 0);
         itemValues.addElement(entry != null ? entry[2] : null);
         hasNewItem = true;
      } else {
         filterItems(query, Settings.bookmarks2);
      }

      if (!items.isEmpty()) {
         if (selectFirst) {
            if (items.size() <= 2 && query.indexOf(32) < 0) {
               selectedIndex = -1;
            } else {
               selectedIndex = 0;
            }

            topIndex = 0;
         }
      } else {
         selectedIndex = -1;
         topIndex = 0;
      }

      itemLabels = new Vector();
      itemLabels.setSize(items.size());
   }

   // Adds the entries of source that match text to items, keeping them sorted and unique.
   private void filterItems(String text, Vector source) {
      boolean plain = false;

      for (int index = 0; index < source.size(); index++) {
         Object value = null;
         String entry;
         if (source == Settings.bookmarks2) {
            entry = (String) source.elementAt(index);
         } else if (source != choices && source != Settings.sessionEntries) {
            entry = (String) Settings.getRecord2(source, index)[0];
            value = Settings.getRecord2(source, index)[2];
         } else {
            entry = (String) source.elementAt(index);
            plain = true;
         }

         int schemeEnd = plain ? -1 : entry.indexOf("");
         int markerPos = plain ? -1 : entry.indexOf("");
         int skip = 0;
         if (!plain && Settings.regionMatchesIgnoreCase(entry, "", 0) && !Settings.regionMatchesIgnoreCase(text, "", 0)) {
            skip = 7;
         }

         if (((Settings.regionMatchesIgnoreCase(entry, text, skip)
            ? 0
            : markerPos == 0 && Settings.regionMatchesIgnoreCase(entry, text, skip + 4)
            ? 4
            : schemeEnd != -1 && Settings.regionMatchesIgnoreCase(entry, text, schemeEnd + 3)
            ? schemeEnd + 3
            : schemeEnd != -1 && markerPos == schemeEnd + 3 && Settings.regionMatchesIgnoreCase(entry, text, markerPos + 4)
            ? markerPos + 7
            : -1) != -1 || text.length() == 0)
            && !entry.equals("")) {
            int start = 0;
            int trim = 0;
            if (!plain) {
               int slashPos;
               if ((slashPos = entry.indexOf(47)) != -1 && Character.isDigit(entry.charAt(0))) {
                  start = slashPos + 1;
               }

               if (Settings.regionMatchesIgnoreCase(entry, "", start)) {
                  start += 7;
               }

               int schemePos;
               if (entry.charAt(entry.length() - 1) == '/' && entry.indexOf(47,
                  (schemePos = entry.indexOf("")) != -1 ? schemePos + 3 : start) == entry.length() - 1) {
                  trim++;
               }
            }

            String label = entry.substring(start, entry.length() - trim);
            int labelScheme = plain ? -1 : label.indexOf("");
            String bareLabel;
            if (labelScheme == -1) {
               bareLabel = label;
            } else {
               bareLabel = label.substring(labelScheme + 3);
            }

            boolean placed = false;
            for (int pos = 0; pos < items.size(); pos++) {
               String existing = (String) items.elementAt(pos);
               int existingScheme = plain ? -1 : existing.indexOf("");
               String bareExisting = existingScheme != -1 ? existing.substring(existingScheme + 3) : existing;
               int fullCompare = label.compareTo(existing);
               int bareCompare = bareLabel.compareTo(bareExisting);
               if (fullCompare == 0) {
                  placed = true;
                  break;
               }

               if (bareCompare < 0
                  || bareCompare == 0 && (fullCompare < 0 && existingScheme != -1 || labelScheme == -1)) {
                  items.insertElementAt(label, pos);
                  itemValues.insertElementAt(value, pos);
                  placed = true;
                  break;
               }
            }

            if (!placed) {
               items.addElement(label);
               itemValues.addElement(value);
            }
         }

         if (items.size() > 50) {
            int last = items.size() - 1;
            items.removeElementAt(last);
            itemValues.removeElementAt(last);
         }
      }
   }

   private int paintHeader(Graphics gfx, int y, int w, boolean loading) {
      int barWidth = Settings.scrollbarWidth;
      int top;
      int bottom = (top = y + (mode == 1 ? 1 : headerHeight + 2)) + (mode == 1 ? itemHeight - 1 : listHeight) - 2;
      int barX;
      if (Settings.rightScrollbar) {
         barX = owner.originX + 3;
      } else {
         barX = owner.originX + owner.contentHeight - 4;
      }

      if (AppCanvas.canvas.pendingHold != -1L) {
         barWidth = 4;
         barX -= 4;
      } else if (barWidth != 0) {
         UiPainter.drawTabFrame(
            gfx, barX, top - 1, barWidth, bottom - top + 1, true, false, Settings.rightScrollbar
         );
      }

      int remaining = w - barWidth - 1;
      if (barWidth != 0) {
         UiPainter.drawScrollTrack(
            gfx,
            barX,
            y + (mode == 1 ? getTopOffset() : getItemsTop()),
            barWidth - 1,
            (mode == 1 ? getContentHeight() - 2 : getVisibleHeight()) - 2,
            true
         );
         if (loading && AppCanvas.canvas.pendingHold == -1L) {
            UiPainter.drawTranslucentPanel(
               gfx, barX, top - 1, barWidth, bottom - top + 1, UiPainter.palette[112], 0, true
            );
         }
      }

      return remaining;
   }

   public final void handleDrag(int x, int y) {
      if (readOnly) {
         return;
      }

      int oldTop = topLine;
      if (mode == 1) {
         if (owner.pressArea == 2) {
            topLine = Settings.clampInt(
               dragBase
                  + (lineRanges.length - visibleLines)
                  * (y - owner.pressY)
                  / (itemHeight - getContentHeight()),
               0,
               lineRanges.length - visibleLines
            );
         } else if (owner.pressArea == 0 && y > owner.offsetY + 8 && Settings.absInt(y - pointerY) > 6) {
            dragging = true;
            topLine = Settings.clampInt(
               dragBase - 2 * (y - pointerY) / rowHeight,
               0,
               lineRanges.length - visibleLines
            );
         } else {
            if (owner.pressArea != 0
               || y < owner.offsetY + 8
               || y > owner.offsetY + 8 + itemHeight
               || Settings.absInt(y - pointerY) <= lineHeight >> 1) {
               owner.refresh(false);
               return;
            }

            dragging = true;
            topLine = Settings.clampInt(
               dragBase - 2 * (y - pointerY) / rowHeight,
               0,
               lineRanges.length - pageSize
            );
         }

         if (topLine != oldTop) {
            caretY += (oldTop - topLine) * lineHeight;
         }
      } else if (owner.pressArea == 2) {
         topIndex = Settings.clampInt(
            dragBase + (items.size() - visibleItems) * (y - owner.pressY) / (listHeight - getVisibleHeight()),
            0,
            items.size() - visibleItems
         );
      } else if (owner.pressArea == 0 && y > headerHeight && Settings.absInt(y - pointerY) > 6) {
         dragging = true;
         topIndex = Settings.clampInt(
            dragBase - 2 * (y - pointerY) / rowHeight, 0, items.size() - visibleItems
         );
      } else if (owner.pressArea == 0 && y < headerHeight) {
         owner.pendingReset = false;
         keepScrolling = true;
         handlePress(x, y);
         keepScrolling = true;
      }

      owner.refresh(false);
   }

   public final void handlePress(int x, int y) {
      if (readOnly) {
         return;
      }

      if (y - owner.originY < headerHeight && pointerY - owner.originY < headerHeight) {
         if (editing && dragging) {
            owner.refresh(false);
            dragging = false;
            return;
         }

         if (!editing && (selection != null || items.isEmpty())) {
            if (!selecting) {
               rebuildItems(true);
            }

            updateLayout();
         } else if (selectedIndex >= 0 && selectedIndex < items.size() - 1) {
            replaceText((String) items.elementAt(selectedIndex));
            textChanged = true;
            rebuildItems(true);
            updateLayout();
         }

         if (!dragging) {
            int pos;
            if (mode != 0) {
               int relX = x - owner.originX - 4 - leftPad;
               int relY = y - owner.originY - owner.offsetY - 8;
               pos = caretPos;
               int line = topLine;

               while (line < Settings.minInt(lineRanges.length, topLine + pageSize)) {
                  if (relY < lineHeight * (line - topLine) || relY > lineHeight * (line - topLine + 1)) {
                     line++;
                     continue;
                  }

                  int lineStart = ((int[]) lineRanges[line])[0];
                  int lineEnd = ((int[]) lineRanges[line])[1];

                  for (pos = lineStart;
                       pos < lineEnd
                          && Settings.measureCharsAt(0, textChars, lineStart, pos - lineStart, 1)
                             + (Settings.getCharAdvance(0, textChars[pos], 1) >> 1)
                             < relX;
                       pos++) {
                  }

                  break;
               }
            } else {
               int textX = owner.originX + 4 + leftPad + horizontalScroll;

               for (pos = 0;
                    pos < textCount && Settings.measureCharsAt(0, textChars, 0, pos, 1)
                       + (Settings.getCharAdvance(0, textChars[pos], 1) >> 1)
                       + textX < x;
                    pos++) {
               }
            }

            setCaret(pos);
         }

         selectedIndex = -1;
         updateLayout();
         extendSelection();
         owner.refresh(false);
         dragging = false;
         keepScrolling = false;
         return;
      }

      if (!dragging) {
         int pressRow = (pointerY - owner.originY - headerHeight) / rowHeight;
         int releaseRow = (y - owner.originY - headerHeight) / rowHeight;
         if (pressRow == releaseRow && releaseRow >= 0 && releaseRow < visibleItems) {
            if (selectedIndex == releaseRow + topIndex) {
               handleKey(-5, 0, null, false);
            } else {
               selectedIndex = releaseRow + topIndex;
               updateLayout();
            }
         }

         owner.refresh(false);
      }

      dragging = false;
   }

   public final void handlePointerDown(int x, int y) {
      dragging = false;
      if (pendingChar != -1 && commitPendingChar(true)) {
         rebuildItems(true);
         updateLayout();
         owner.pressArea = -1;
         return;
      }

      if (Settings.rightScrollbar && x >= 4 && x <= Settings.scrollbarWidth + 4
         || x >= owner.originX + owner.contentHeight - 4
         && x <= owner.originX + owner.contentHeight - 4 + Settings.scrollbarWidth) {
         AppCanvas.canvas.pointerDown = false;
         AppCanvas.canvas.stopDrag();
         if (mode != 1) {
            if (editing && contentType != 2 && contentType != 3 && contentType != 13
               || visibleItems >= items.size()) {
               return;
            }

            if (y < getItemsTop()) {
               owner.pressArea = 1;
               topIndex = Settings.maxInt(0, topIndex - (visibleRows - 1));
               return;
            }

            if (y < getItemsTop() + getVisibleHeight()) {
               owner.pressArea = 2;
               owner.pressY = y;
               dragBase = topIndex;
               return;
            }

            owner.pressArea = 3;
            topIndex = Settings.minInt(items.size() - visibleItems, topIndex + (visibleRows - 1));
            return;
         }

         if (visibleLines >= lineRanges.length) {
            return;
         }

         if (y < getTopOffset()) {
            owner.pressArea = 1;
            topLine = Settings.maxInt(0, topLine - (pageSize - 1));
            AppCanvas.canvas.scrollTo(Integer.MAX_VALUE, true);
            return;
         }

         if (y >= getTopOffset() + getContentHeight()) {
            owner.pressArea = 3;
            topLine = Settings.minInt(lineRanges.length - visibleLines, topLine + (pageSize - 1));
            AppCanvas.canvas.scrollTo(Integer.MAX_VALUE, true);
            return;
         }

         owner.pressArea = 2;
         owner.pressY = y;
      } else {
         owner.pressArea = 0;
         pointerY = y;
         if (mode == 0) {
            dragBase = topIndex;
            return;
         }
      }

      dragBase = topLine;
   }

   public final boolean containsPoint(int x, int y) {
      return x >= owner.originX
         && x <= owner.originX + owner.width
         && y >= owner.originY
         && y <= owner.originY + headerHeight + listHeight;
   }

   public final int getContentType() {
      return contentType;
   }

   public final int getMode() {
      return mode;
   }

   public final String getText() {
      return text.toString();
   }

   public final boolean isItemSelected() {
      return keepScrolling || selectedIndex != -1;
   }

   public final int getItemsTop() {
      return topIndex < 0
         ? headerHeight + 1
         : headerHeight
         + 1
         + (listHeight - getVisibleHeight()) * topIndex / (items.size() - visibleItems);
   }

   private int getTopOffset() {
      return topLine < 0
         ? 0
         : 1 + (itemHeight - getContentHeight()) * topLine / (lineRanges.length - visibleLines);
   }

   public final int getVisibleHeight() {
      return Settings.maxInt(
         listHeight * visibleItems / items.size(),
         Settings.pointerEnabled ? Settings.maxInt(listHeight >> 3, 8) : 8
      );
   }

   private int getContentHeight() {
      return Settings.maxInt(8, itemHeight * visibleLines / lineRanges.length);
   }

   public final int getCaretPosition() {
      return caretPos;
   }

   public final boolean hasPrevious() {
      return !readOnly && caretPos > 0;
   }

   public final boolean hasNext() {
      return !readOnly && caretPos < textCount;
   }

   public final void updateLayout() {
      updateTextBuffer(false);
      rightEdge = owner.width - 10;
      leftPad = largeScreen && (contentType == 3 || !editing) ? blankImage.getWidth() + 5 : 2;
      int cursorWidth = Settings.getCharAdvance(0, 77, 1) + 2;
      textAreaWidth =
         rightEdge
            - leftPad
            - owner.originX
            - cursorWidth
            - Settings.scrollbarWidth;
      if (Settings.rightScrollbar && mode == 1) {
         leftPad += Settings.scrollbarWidth;
         textAreaWidth += Settings.scrollbarWidth;
      }

      wrapLines();
      setCaret(Settings.minInt(caretPos, text.length()));
      if (mode == 0) {
         preCaretWidth =
            Settings.measureCharsAt(0, textChars, 0, textCount, 1);
         textWidthBefore =
            Settings.measureCharsAt(0, textChars, 0, caretPos, 1);
      }

      pendingCharWidth =
         pendingChar != -1 ? Settings.getCharAdvance(0, (char) pendingChar, 1) : 0;
      headerHeight = itemHeight + 4;
      visibleRows = (owner.height - owner.originY + AppCanvas.canvas.viewportTop - headerHeight - 7) / rowHeight;
      if (mode == 0) {
         visibleItems = Settings.minInt(visibleRows, items.size());
         listHeight = 2 + visibleItems * rowHeight;
         byte[] icon;
         if (selectedIndex >= 0 && selectedIndex < items.size() - 1) {
            icon = (byte[]) itemValues.elementAt(selectedIndex);
         } else {
            icon = null;
         }

         if (icon == null) {
            indicatorImage = blankImage;
         } else {
            indicatorImage = UiPainter.loadCachedImage(icon, -1);
         }
      }

      if (mode == 0) {
         // Keep the caret and the pending character inside the visible part of the line.
         horizontalScroll = Settings.clampInt(
            horizontalScroll, -textWidthBefore, rightEdge - leftPad - cursorWidth - textWidthBefore - pendingCharWidth
         );
         horizontalScroll = Settings.maxInt(
            horizontalScroll, Settings.minInt(0, rightEdge - leftPad - cursorWidth - preCaretWidth)
         );
         if (horizontalScroll < 0 && textWidthBefore + horizontalScroll < cursorWidth) {
            horizontalScroll = Settings.minInt(horizontalScroll + cursorWidth, 0);
         }

         topIndex = Settings.clampInt(
            topIndex,
            selectedIndex - visibleItems + 1,
            Settings.clampInt(selectedIndex, 0, items.size() - visibleItems)
         );
      } else {
         horizontalScroll = 0;
      }

      if (pendingChar == -1) {
         validInput = contentType == 6
            && TextUtils.isNotEmpty(text.toString())
            && Flags.validate(parentItem, text.toString(), true);
      }
   }

   private void updateTextBuffer(boolean force) {
      if (force || textChars == null || textCount != text.length()) {
         textCount = text.length();
         if (textChars == null || textChars.length < textCount) {
            textChars = new char[textCount];
         }

         if ((constraintFlags & 65536) != 0) {
            int pos = textCount;

            while (--pos >= 0) {
               textChars[pos] = '*';
            }

            return;
         }

         text.getChars(0, textCount, textChars, 0);
      }
   }

   private void wrapLines() {
      if ((textChanged || lineRanges == null) && textChars != null) {
         if (mode == 0) {
            lineRanges = new Object[]{new int[]{0, textCount}};
            wrappedRanges = new Object[]{new int[]{0, textCount}};
         } else {
            lineRanges =
               TextUtils.wrapLines(
                  textChars, 0, textCount, 0, textAreaWidth, textAreaWidth, Settings.wordWrap, 1
               );
            wrappedRanges =
               TextUtils.wrapLines(
                  textChars, 0, textCount, -1, textAreaWidth, textAreaWidth, Settings.wordWrap, 1
               );
         }

         if (lineRanges.length == 0) {
            lineRanges = new Object[]{new int[]{0, 0}};
         }

         if (wrappedRanges.length == 0) {
            wrappedRanges = new Object[]{new int[]{0, 0}};
         }

         visibleLines = Settings.minInt(lineRanges.length, pageSize);
         textChanged = false;
      }
   }

   private void updateCaretPosition(boolean scrollToEnd) {
      int[] info = getCaretInfo(true);
      caretX = owner.originX + 4 + leftPad + info[0];
      caretY = owner.originY + owner.offsetY + 8 + info[1];
      currentLine = info[2];
      if (scrollToEnd) {
         topLine =
            Settings.clampInt(
               topLine,
               currentLine - visibleLines + 1,
               Settings.clampInt(currentLine, 0, lineRanges.length - visibleLines)
            );
      }

      caretY -= topLine * lineHeight;
   }

   // Returns {x offset, y offset, line, line or -1 when the caret is on no line}.
   private int[] getCaretInfo(boolean force) {
      if (force || caretCache == null || lastCaretPos != caretPos) {
         int offsetX = 0;
         int offsetY = 0;
         int line = 0;
         int foundLine = -1;
         int index = 0;

         while (lineRanges != null && index < lineRanges.length) {
            int lineStart = ((int[]) lineRanges[index])[0];
            int lineEnd = ((int[]) lineRanges[index])[1];
            if (caretPos < lineStart || caretPos > lineEnd) {
               index++;
               continue;
            }

            offsetX = Settings.measureCharsAt(0, textChars, lineStart, caretPos - lineStart, 1);
            offsetY = lineHeight * index;
            line = index;
            foundLine = index;
            break;
         }

         lastCaretPos = caretPos;
         caretCache = new int[]{offsetX, offsetY, line, foundLine};
      }

      return caretCache;
   }

   private int findLinePosition(boolean up) {
      int pos = caretPos;
      int targetX = caretX - owner.originX - 4 - leftPad;
      int lineStart;
      int lineEnd;
      if (up && currentLine > 0) {
         lineStart = ((int[]) lineRanges[currentLine - 1])[0];
         lineEnd = ((int[]) lineRanges[currentLine - 1])[1];
      } else {
         if (up || currentLine >= lineRanges.length - 1) {
            return pos;
         }

         lineStart = ((int[]) lineRanges[currentLine + 1])[0];
         lineEnd = ((int[]) lineRanges[currentLine + 1])[1];
      }

      int result = lineStart;
      if (targetX != 0 && lineStart != lineEnd) {
         while (++result < lineEnd
            && Settings.measureCharsAt(0, textChars, lineStart, result - lineStart, 1) < targetX) {
         }

         return result;
      }

      return result;
   }

   public final void animate() {
      boolean arrived;
      if (scrollMode == 0) {
         int old = owner.offsetY;
         owner.offsetY =
            Settings.interpolate(
               owner.offsetY,
               slideStart,
               slideEnd,
               (long) owner.timeStamp,
               300L,
               false
            );
         arrived = old != owner.offsetY && owner.offsetY == slideEnd;
      } else if (scrollMode == 2) {
         int old = owner.offsetXAlt;
         owner.offsetXAlt =
            Settings.interpolate(
               owner.offsetXAlt,
               -itemHeight,
               0,
               (long) owner.timeStamp,
               300L,
               false
            );
         arrived = old != owner.offsetXAlt && owner.offsetXAlt == 0;
      } else if (scrollMode == 1) {
         int old = owner.offsetYAlt;
         owner.offsetYAlt =
            Settings.interpolate(
               owner.offsetYAlt,
               slideStart,
               slideEnd,
               (long) owner.timeStamp,
               300L,
               false
            );
         if (contentType == 3) {
            owner.offsetX = -owner.offsetYAlt;
         }

         arrived = old != owner.offsetYAlt && owner.offsetYAlt == slideEnd;
      } else {
         arrived = true;
      }

      if (arrived && layoutDirty) {
         updateCaretPosition(layoutDirty);
         layoutDirty = false;
      }

      if (predictor != null && predictor.enabled) {
         boolean moved;
         if (scrollMode == 0 && slideEnd == -itemHeight - 9
            || scrollMode == 1 && slideEnd == -owner.width + slideOffset) {
            moved = predictor.scrollBy(0, -predictor.getHeight());
         } else {
            moved = predictor.scrollBy(-predictor.getHeight(), 0);
         }

         if (moved) {
            AppCanvas.canvas.setEditor(this);
         }
      }

      // The closing slide has finished.
      if (scrollMode == 0 && owner.offsetY == slideEnd && slideEnd == -itemHeight - 9
         || scrollMode == 1 && owner.offsetYAlt == slideEnd && slideEnd == -owner.width + slideOffset) {
         AppCanvas.canvas.closeEditor();
         AppCanvas.canvas.setActiveSession(ViewStack.findPlayableIn(owner));
         AppCanvas.canvas.setEditor((TextEditor) null);
      }
   }

   public final void repaintRegion() {
      int x = owner.originX + owner.offsetX;
      int y = owner.originY + owner.offsetY - decorationWidth;
      int height = itemHeight + owner.offsetXAlt + decorationWidth + 9 + listHeight;
      int width = owner.width + owner.offsetYAlt;
      int reserved = 0;
      if (AppCanvas.hasStatusBar()) {
         reserved = AppCanvas.statusHeight();
      }

      if (AppCanvas.hasTitleBar()) {
         reserved += AppCanvas.statusHeight();
      }

      if (y < reserved) {
         height += y;
         y = 0;
      }

      AppCanvas.canvas.repaint(x, y, width, height);
   }

   public final void paint(Graphics gfx) {
      int x = owner.originX + owner.offsetX;
      int y = owner.originY + owner.offsetY;
      int auxH = itemHeight + owner.offsetXAlt;
      int auxW = owner.width + owner.offsetYAlt;
      rightEdge = auxW - 10;
      if (owner.toolbar == null) {
         owner.toolbar = new Job(33);
         owner.toolbar.session = owner;
         AppCanvas.canvas.timer.schedule(owner.toolbar, 100L, 100L);
      }

      int textColor = UiPainter.palette[Settings.inverted ? 110 : 67];
      if (needsRedraw || !editing || contentType == 3 || contentType == 6 || contentType == 11 || contentType == 12) {
         UiPainter.fillColorRect(gfx, x, y, auxW, auxH + 9, UiPainter.palette[103], false);
         if (owner.parent.page != null && owner.parent.page.kind != 45056 && AppCanvas.canvas.statusIcon != null) {
            UiPainter.pushClipRect(gfx, x, y, auxW, owner.height);
            gfx.drawImage(AppCanvas.canvas.statusIcon, x, y + auxH + 9, 0);
            UiPainter.popClipRect(gfx);
         }
      }

      UiPainter.drawRaisedBox(gfx, x + 3, y + 5, rightEdge + 4, auxH, UiPainter.palette[68], validInput);
      int iconTop = Settings.maxInt(0, lineHeight - indicatorImage.getHeight() + 1 >> 1) + 3;
      int iconInset = contentType != 3 && editing ? 2 : blankImage.getWidth() - indicatorImage.getWidth() >> 1;
      int textY = y + 6 + (auxH - 2 >> 1) - (lineHeight >> 1);
      int linePos;
      if (fieldIndex != -1 && (linePos = parentItem.page.getLinePos(fieldIndex)) + lineHeight <= y + auxH) {
         textY = linePos;
      }

      if (largeScreen && (contentType == 3 || !editing)) {
         if (indicatorImage == blankImage) {
            if (inlineField != null) {
               // Scroll the icon sideways while the inline field is active.
               UiPainter.pushClipRect(gfx, x + 4, y + 5 + iconTop, leftPad, auxH - 2);
               gfx.drawImage(indicatorImage, x + 6 - scrollPhase, y + 5 + iconTop, 20);
               gfx.drawImage(indicatorImage, x + 6 - scrollPhase + leftPad, y + 5 + iconTop, 20);
               UiPainter.popClipRect(gfx);
               if (scrollPhase == indicatorImage.getWidth() + 5) {
                  scrollPhase = 0;
               }
            } else {
               gfx.drawImage(indicatorImage, x + 6, y + 5 + iconTop, 20);
            }
         } else {
            gfx.drawImage(indicatorImage, x + 6 + iconInset, y + 5 + iconTop, 20);
         }
      }

      if (mode == 1 && visibleLines < lineRanges.length) {
         UiPainter.pushClipRect(gfx, x, y + 6, auxW, auxH - 2);
         paintHeader(gfx, y + 6, auxW - 9, owner != ViewStack.findTop(null, false));
         UiPainter.popClipRect(gfx);
      }

      UiPainter.pushClipRect(gfx, x + 4 + leftPad, y + 6, rightEdge - leftPad + 2, auxH - 2);
      if (inlineField != null) {
         int barHeight = auxH - 2;
         int barRight = x + auxW;
         int barX = x + 3 + leftPad;
         int barY = y + 6;
         int size = inlineField.getSize();
         int progress = inlineField.measureHeight();
         if (inlineField.inputType == 3 || inlineField.inputType == 4) {
            indicatorImage = blankImage = inlineField.getIcon();
            StringBuffer status = new StringBuffer();
            status.append(Settings.getLangString(23)).append(' ')
               .append(inlineField.getTotal() >> 10).append('/');
            if (Settings.maskMode != 0) {
               status.append('*');
            }

            status.append(size >> 10).append(Settings.getLangString(367));
            setContent(status.toString());
         }

         if (inlineField.inputType < 5) {
            barRight -= 4;
            barHeight++;
            AppCanvas.drawMarquee(gfx, barX, barY, 0, barHeight, barRight, progress, size, null, -1);
         } else {
            setContent(
               parentItem != null && parentItem.pendingCheck
                  ? ""
                  : inlineField.getValueText()
            );
         }
      }

      if (pendingChar != -1) {
         gfx.setColor(UiPainter.palette[71]);
         if (mode == 0) {
            gfx.fillRect(
               x + 3 + leftPad + horizontalScroll + textWidthBefore,
               textY,
               pendingCharWidth + 2,
               lineHeight + 1
            );
         } else {
            gfx.fillRect(caretX, caretY, pendingCharWidth + 2, lineHeight + 1);
         }

         char[] pending = new char[1];
         pending[0] = (char) pendingChar;
         gfx.setColor(textColor);
         if (mode == 0) {
            UiPainter.drawChars(
               gfx,
               0,
               pending,
               0,
               1,
               x + 4 + leftPad + horizontalScroll + textWidthBefore,
               textY,
               1
            );
         } else {
            UiPainter.drawChars(gfx, 0, pending, 0, 1, caretX, caretY, 1);
         }

         preCaretWidth += pendingCharWidth;
      }

      gfx.setColor(textColor);
      if (pendingCharWidth > 0 && caretPos < textCount) {
         if (mode == 0) {
            UiPainter.drawChars(
               gfx,
               0,
               textChars,
               0,
               caretPos,
               x + 4 + leftPad + horizontalScroll,
               textY,
               1
            );
            UiPainter.drawChars(
               gfx,
               0,
               textChars,
               caretPos,
               textCount - caretPos,
               x + 4 + leftPad + horizontalScroll + textWidthBefore + pendingCharWidth,
               textY,
               1
            );
         } else {
            drawLines(gfx, topLine, textChars, 0, caretPos, x + 4 + leftPad, y + 8, x + 4 + leftPad);
            drawLines(
               gfx,
               topLine,
               textChars,
               caretPos,
               textCount - caretPos,
               caretX + pendingCharWidth,
               caretY,
               x + 4 + leftPad
            );
         }
      } else {
         if (selection != null) {
            int selStart = selection[0];
            int selEnd = selection[1];
            boolean reversed = false;
            if (selStart > selEnd) {
               int swap = selStart;
               selStart = selEnd;
               selEnd = swap;
               reversed = true;
            }

            if (selStart >= 0 && selEnd >= 0 && selEnd - selStart > 0) {
               int selY;
               if (mode == 0) {
                  selY = textY;
               } else {
                  selY = y + 8;
               }

               paintLines(gfx, x, selY, selStart, selEnd, reversed);
            }

            gfx.setColor(textColor);
         }

         if (mode == 0) {
            UiPainter.drawChars(
               gfx,
               0,
               textChars,
               0,
               textCount,
               x + 4 + leftPad + horizontalScroll,
               textY,
               1
            );
         } else {
            drawLines(gfx, topLine, textChars, 0, textCount, x + 4 + leftPad, y + 8, x + 4 + leftPad);
         }
      }

      if (!owner.pendingReset && selectedIndex == -1 && !readOnly) {
         gfx.setColor(textColor);
         if (mode == 0) {
            gfx.drawLine(
               x + 4 + leftPad + horizontalScroll + textWidthBefore,
               textY,
               x + 4 + leftPad + horizontalScroll + textWidthBefore,
               textY - 1 + lineHeight
            );
         } else {
            gfx.drawLine(caretX, caretY, caretX, caretY - 1 + lineHeight);
         }
      }

      if (mode == 1 && AppCanvas.canvas.pendingHold != -1L && visibleLines < lineRanges.length) {
         paintHeader(gfx, y + 6, auxW - 9, false);
      }

      int reserved = 1;
      if (contentType == 2 || contentType == 3 || contentType == 13 || !hasNewItem) {
         reserved = 0;
      }

      if (!transitioning && pendingChar == -1
         && selectedIndex >= 0
         && selectedIndex < items.size() - reserved) {
         paintSuggestion(gfx, x, textColor, textY);
      }

      UiPainter.popClipRect(gfx);
      if (!transitioning && !items.isEmpty()) {
         paintItems(gfx, x, y, auxW);
      }

      if (keyMap != null) {
         paintStatus(gfx);
      }
      if (predictor != null && predictor.enabled) {
         predictor.paint(gfx);
      }
   }

   // Draws the rest of the selected suggestion after the typed text.
   private void paintSuggestion(Graphics g, int x, int colorAlt, int row) {
      String typed = text.toString();
      String suggestion = (String) items.elementAt(selectedIndex);
      int matchPos = -1;
      if (typed.length() == 0) {
         matchPos = 0;
      } else if (0 <= suggestion.length() - typed.length()) {
         for (int pos = 0; pos <= suggestion.length() - typed.length(); pos++) {
            if (Settings.regionMatchesIgnoreCase(suggestion, typed, pos)) {
               matchPos = pos;
               break;
            }
         }
      }

      if (matchPos != -1) {
         int restWidth = Settings.measureString(0, suggestion.substring(matchPos + text.length()), 1);
         UiPainter.fillColorRect(
            g,
            x + 4 + leftPad + horizontalScroll + preCaretWidth,
            row,
            restWidth,
            lineHeight + 1,
            UiPainter.palette[72],
            true
         );
         g.setColor(colorAlt);
         UiPainter.drawText(
            g,
            0,
            suggestion.substring(matchPos + text.length()),
            x + 4 + leftPad + horizontalScroll + preCaretWidth,
            row,
            20,
            1
         );
      }
   }

   private void paintItems(Graphics gfx, int x, int y, int outerW) {
      UiPainter.fillColorRect(gfx, x + 3, y + headerHeight, outerW - 7, listHeight, UiPainter.palette[98], false);
      gfx.setColor(UiPainter.palette[100]);
      gfx.drawRect(x + 3, y + headerHeight, outerW - 8, listHeight);
      UiPainter.drawFrameEdges(gfx, x + 3, y + headerHeight, outerW - 7, listHeight + 1);
      int itemW = outerW - 9;
      int indent = 0;
      if (Settings.scrollbarWidth != 0 && visibleItems < items.size()) {
         itemW = paintHeader(gfx, y, itemW, owner != ViewStack.findTop(null, false));
      }

      if (Settings.rightScrollbar) {
         itemW = outerW - 9;
         indent = Settings.scrollbarWidth;
      }

      for (int row = 0; row < visibleItems && row < items.size(); row++) {
         int rowY = y + headerHeight + 1 + row * rowHeight;
         if (selectedIndex == row + topIndex) {
            UiPainter.fillColorRect(gfx, x + 4 + indent, rowY, itemW - indent, rowHeight, UiPainter.palette[66], true);
            gfx.setColor(UiPainter.palette[65]);
         } else {
            gfx.setColor(UiPainter.palette[99]);
         }

         String label;
         if (itemLabels.elementAt(row + topIndex) == null) {
            label =
               TextUtils.truncateWithEllipsis(
                  0,
                  (String) items.elementAt(row + topIndex),
                  itemW - 1 - indent,
                  "",
                  1
               );
            itemLabels.setElementAt(label, row + topIndex);
         } else {
            label = (String) itemLabels.elementAt(row + topIndex);
         }

         UiPainter.drawText(gfx, 0, label, x + 6 + indent, rowY, 20, 1);
         if (Settings.showSeparators && row < visibleItems - 1) {
            UiPainter.fillColorRect(
               gfx,
               x + 6 + indent,
               rowY + rowHeight,
               itemW - 4 - indent,
               1,
               UiPainter.palette[97],
               false
            );
         }
      }

      if (AppCanvas.canvas.pendingHold != -1L && visibleItems < items.size()) {
         paintHeader(gfx, y, outerW - 9, false);
      }
   }

   // Highlights the selected range line by line.
   private void paintLines(Graphics gfx, int x, int y, int selStart, int selEnd, boolean reversed) {
      int textX = x + 4 + leftPad + horizontalScroll;
      int row = 0;

      for (int line = topLine; line < lineRanges.length && row < pageSize; line++) {
         int lineStart = ((int[]) lineRanges[line])[0];
         int lineEnd = ((int[]) lineRanges[line])[1];
         if (--lineEnd < selStart) {
            row++;
         } else {
            if (lineStart > selEnd) {
               return;
            }

            int left = textX + (line == currentLine && !owner.pendingReset && reversed ? 1 : 0);
            int width = Settings.measureCharsAt(0, textChars, lineStart, lineEnd - lineStart + 1, 1)
               - (line == currentLine && !owner.pendingReset && reversed ? 1 : 0);
            int before = 0;
            if (selStart >= lineStart && selStart <= lineEnd) {
               before = Settings.measureCharsAt(0, textChars, lineStart, selStart - lineStart, 1);
            }

            int start = left + before;
            int span = width - before;
            int after = 0;
            if (selEnd >= lineStart && selEnd <= lineEnd) {
               after = Settings.measureCharsAt(0, textChars, selEnd, lineEnd - selEnd + 1, 1);
            }

            UiPainter.fillColorRect(gfx, start, y + lineHeight * row, span - after, lineHeight + 1, UiPainter.palette[72], true);
            row++;
         }
      }
   }

   public final int paintStatus(Graphics gfx) {
      decorationWidth = 0;
      int top = Integer.MAX_VALUE;
      int baseY = owner.originY + owner.offsetY + 7;
      int right = owner.width - 3;
      if (pendingChar != -1 || repaintPending || multiTapPending) {
         if (baseY - Settings.getCharHeight(0, 1) <= AppCanvas.statusHeight()) {
            right = Settings.minInt(right, AppCanvas.screenWidth - Settings.bottomMargin());
         }

         boolean showMode = true;
         if (multiTapPending) {
            String label = Settings.getLangString(939 + Settings.inputMode);
            tempLength = label.length();
            if (tempChars == null || tempChars.length < tempLength) {
               tempChars = null;
               tempChars = new char[tempLength];
            }

            label.getChars(0, tempLength, tempChars, 0);
            highlightIndex = Integer.MAX_VALUE;
            if (Settings.inputMode == 4) {
               showMode = false;
            }
         }

         if (tempChars != null && tempLength > 0 && highlightIndex != -1) {
            int pos = tempLength;
            while (--pos >= 0) {
               if (tempChars[pos] == '\n') {
                  tempChars[pos] = '\u00b6';
               }
            }

            right = paintTextSpan(gfx, tempChars, 0, tempLength, right, baseY, highlightIndex);
            top = baseY;
         }

         if (repaintPending && showMode) {
            if (Settings.inputMode != 4) {
               int row;
               for (row = keyMap.length - 1; row > 0 && keyMap[row][0] != '2'; row--) {
               }

               char first = row > 0 && keyMap[row].length > 1 ? keyMap[row][1] : ' ';
               char second = row > 0 && keyMap[row].length > 2 ? keyMap[row][2] : ' ';
               modeLength = 2;
               if (modeChars == null || modeChars.length < modeLength) {
                  modeChars = null;
                  modeChars = new char[modeLength];
               }

               modeChars[0] = !shiftActive && !altActive
                  ? first
                  : TextUtils.toUpperChar(first);
               modeChars[1] = altActive ? TextUtils.toUpperChar(second) : second;
            } else {
               String label = Settings.getLangString(943);
               modeLength = label.length();
               if (modeChars == null || modeChars.length < modeLength) {
                  modeChars = null;
                  modeChars = new char[modeLength];
               }

               label.getChars(0, label.length(), modeChars, 0);
            }

            paintTextSpan(gfx, modeChars, 0, modeLength, right, baseY, -1);
            top = baseY;
         }
      }

      if (Settings.debugMode) {
         infoBuffer.append(caretRow + 1).append(':').append(caretOffset + 1);
         if (selection != null) {
            infoBuffer.append('/')
               .append(Settings.absInt(selection[1] - selection[0]));
         }

         infoBuffer.append("").append(wrappedRanges.length)
            .append(':').append(textCount).append(')');
         infoLength = infoBuffer.length();
         if (infoChars == null || infoChars.length < infoLength) {
            infoChars = null;
            infoChars = new char[infoLength];
         }

         infoBuffer.getChars(0, infoLength, infoChars, 0);
         infoBuffer.setLength(0);
         int pad = Settings.measureString(0, "", 1);
         int infoWidth = Settings.measureCharsAt(0, infoChars, 0, infoLength, 1);
         int left = owner.originX + owner.offsetX;
         if (baseY - Settings.getCharHeight(0, 1) <= AppCanvas.statusHeight()) {
            left = Settings.maxInt(left, Settings.maxTop());
         }

         paintTextSpan(gfx, infoChars, 0, infoLength, left + 6 + infoWidth + pad, baseY, -1);
      }

      return top;
   }

   // Draws chars in a small box ending at startX; returns the x left free beside it.
   private static int paintTextSpan(Graphics gfx, char[] chars, int offset, int length, int startX, int textTop, int boxTop) {
      int pad = Settings.measureString(0, "", 1);
      int width = Settings.measureCharsAt(0, chars, 0, length, 1);
      int textX;
      if ((textX = startX - pad - width) < 0) {
         textX = pad;
      }

      int boxX = textX - pad;
      int boxWidth = width + (pad << 1);
      decorationWidth = Settings.getCharHeight(0, 1) + 2;
      int boxY = Settings.maxInt(textTop + 1 - decorationWidth, 2);
      UiPainter.fillPanel(gfx, boxX, boxY - 1, boxWidth, decorationWidth, true);
      if (boxTop != -1 && boxTop < length) {
         int charWidth = Settings.measureCharsAt(0, chars, boxTop, 1, 1);
         UiPainter.fillColorRect(
            gfx,
            textX + (boxTop > 0 ? Settings.measureCharsAt(0, chars, 0, boxTop, 1) : 0),
            boxY,
            charWidth,
            Settings.getCharHeight(0, 1),
            UiPainter.palette[48],
            true
         );
      }

      gfx.setColor(UiPainter.palette[46]);
      UiPainter.drawChars(gfx, 0, chars, 0, length, textX, boxY, 1);
      return textX - (pad << 1);
   }

   public final void handleKey(int keyCode, int repeatCount, String insertText, boolean emojiPicker) {
      if (readOnly) {
         return;
      }

      if (keyMap == null) {
         return;
      }

      if (keyCode != -6 && keyCode != -7) {
         if (keyCode == -11 && Settings.keyboardKind == 2) {
            keyCode = 49;
         }

         boolean repeated = pendingChar != -1 && lastKeyCode == keyCode
            && System.currentTimeMillis() - lastKeyTime < keyRepeatDelay;
         boolean committed = false;
         boolean refilter = true;
         if (pendingChar != -1 && !repeated) {
            committed = commitPendingChar(true);
         }

         tempLength = 0;
         highlightIndex = -1;
         switch (keyCode) {
            case -8:
               if (selection != null) {
                  deleteSelection();
               } else if (committed || selectedIndex == -1) {
                  deleteBackward();
               }

               selectedIndex = -1;
               break;
            case -5:
               if (!parentItem.pinned && contentType != 5) {
                  owner.toolbar = null;
                  if (!committed) {
                     AppCanvas.canvas.setActiveSession(owner);
                     predictor = null;
                     AppCanvas.canvas.setEditor((TextEditor) null);
                     if (editing && spec != null) {
                        commit();
                        if (contentType == 7 || contentType == 11) {
                           Settings.getFolderView().setCurrentPath(text.toString());
                           return;
                        }

                        if (contentType == 8 || contentType == 12) {
                           Settings.getCurrentBuffer().path = text.toString();
                           Settings.ensureCache(true, false);
                           return;
                        }

                        if (contentType == 6) {
                           Flags.validate(null, text.toString(), false);
                           return;
                        }

                        if (contentType == 2) {
                           if (selectedIndex >= 0 && selectedIndex < items.size()) {
                              setContent((String) items.elementAt(selectedIndex));
                              commit();
                           }

                           owner.parent.page.commit(text.toString(), false);
                        } else if (contentType == 13) {
                           if (selectedIndex >= 0 && selectedIndex < items.size()) {
                              String suffix = DataStore.suffixOf(text.toString());
                              setContent(TextUtils.concat2((String) items.elementAt(selectedIndex), suffix));
                              commit();
                           }

                           owner.parent.page.commit(text.toString(), false);
                        } else {
                           if (contentType == 3) {
                              if (selectedIndex >= 0 && selectedIndex < items.size()) {
                                 setContent((String) items.elementAt(selectedIndex));
                                 commit();
                              }

                              if (savedInputMode != -1) {
                                 Settings.inputMode = savedInputMode;
                                 savedInputMode = -1;
                              }

                              AppCanvas.canvas.submit(owner, text.toString());
                              return;
                           }

                           if (spec.submitOnExit) {
                              spec.setText(text.toString());
                              AppCanvas.canvas.showForm(spec);
                           } else {
                              owner.parent.page.commit(text.toString(), false);
                           }
                        }
                     } else {
                        String chosen;
                        if (selectedIndex != -1 && !items.isEmpty()) {
                           if (hasNewItem && selectedIndex == items.size() - 1) {
                              Object[] engine = Settings.getRecord2(Settings.searchList, 0);
                              if (engine != null) {
                                 AppCanvas.openSearch((String) engine[0], text.toString(), owner);
                              } else {
                                 Settings.openUrl(text.toString(), (Session) null);
                              }
                              chosen = text.toString();
                           } else {
                              Settings.openUrl(chosen = (String) items.elementAt(selectedIndex), (Session) null);
                           }
                        } else {
                           Settings.openUrl(chosen = text.toString(), (Session) null);
                        }

                        if (chosen != null && owner.parent.page.kind == 45056) {
                           owner.parent.page.extras.put("", chosen);
                        }

                        if (spec != null && !readOnly && chosen != null) {
                           FormScreen.setClipboard(chosen);
                        }
                     }

                     refilter = false;
                  }

                  clearSelectionState();
                  if (savedInputMode != -1) {
                     Settings.inputMode = savedInputMode;
                     savedInputMode = -1;
                  }

                  break;
               }

               return;
            case 1:
               if (!committed) {
                  if (mode == 1) {
                     moveCaret(1);
                  } else if (items.isEmpty()) {
                     caretPos = 0;
                  } else if (!selecting) {
                     if (selectedIndex < 0) {
                        selectedIndex = items.size() - 1;
                     } else {
                        selectedIndex--;
                     }

                     refilter = items.isEmpty();
                  }

                  AppCanvas.canvas.markDirty();
               }
               break;
            case 2:
               if (!selecting && selectedIndex != -1
                  && selectedIndex < items.size() - (!editing && hasNewItem ? 1 : 0)) {
                  replaceText((String) items.elementAt(selectedIndex));
                  updateTextBuffer(true);
                  textChanged = true;
                  selectedIndex = -1;
               }

               moveCaret(2);
               break;
            case 5:
               if (selection != null) {
                  if (selecting) {
                     moveCaret(5);
                     break;
                  }

                  setCaret(((int[]) lineRanges[lineRanges.length - 1])[1]);
                  break;
               }

               if (!committed) {
                  if (!selecting && selectedIndex != -1
                     && selectedIndex < items.size() - (!editing && hasNewItem ? 1 : 0)) {
                     replaceText((String) items.elementAt(selectedIndex));
                     updateTextBuffer(true);
                     textChanged = true;
                     selectedIndex = -1;
                     setCaret(text.length());
                     break;
                  }

                  moveCaret(5);
               }
               break;
            case 6:
               if (!committed) {
                  if (mode == 1) {
                     moveCaret(6);
                  } else if (items.isEmpty()) {
                     caretPos = Settings.maxInt(0, text.length());
                  } else if (!selecting) {
                     if (selection != null) {
                        setCaret(text.length());
                     } else if (selectedIndex >= items.size() - 1) {
                        selectedIndex = -1;
                     } else {
                        selectedIndex++;
                     }

                     refilter = items.isEmpty();
                  }

                  AppCanvas.canvas.markDirty();
               }
               break;
            default: {
               if ((keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42 || insertText != null) {
                  emojiPicker = true;
               }

               int mapped = !emojiPicker && !AppCanvas.canvas.directInput
                  ? translateKey(keyCode, pendingChar, repeatCount > 0)
                  : keyCode;
               if (!emojiPicker && Settings.inputMode == 4
                  && (keyCode == 35 && mapped == 35 || keyCode == 42 && mapped == 42)) {
                  mapped = -1;
               }

               if (keyCode != 27 && (keyCode == 10 || mapped != -1)) {
                  boolean immediate = insertText != null
                     || keyCode == mapped && (emojiPicker || AppCanvas.canvas.directInput);
                  boolean upper;
                  if (upper = shiftActive || altActive) {
                     mapped = TextUtils.toUpperChar((char) mapped);
                  }

                  if (selection != null) {
                     deleteSelection();
                  }

                  if (mapped != 8 && mapped != 127) {
                     pendingChar = (char) mapped;
                     int row;
                     if (insertText != null) {
                        if (TextUtils.isNotEmpty(insertText)) {
                           text.insert(caretPos, insertText);
                           textChanged = true;
                           caretPos += insertText.length();
                           updateLayout();
                           pendingChar = -1;
                           repaintPending = false;
                           shiftActive = false;
                           multiTapPending = false;
                           updateInputMode();
                        }

                        row = 0;
                     } else if (immediate) {
                        committed = commitPendingChar(true);
                        row = 0;
                     } else {
                        row = keyMap.length - 1;
                     }

                     // Keys with several characters stay pending; the others are committed at once.
                     while (row > 0) {
                        if (keyMap[row][0] != (char) keyCode) {
                           row--;
                           continue;
                        }

                        if (keyMap[row].length > 2) {
                           refilter = false;
                        } else {
                           committed = commitPendingChar(true);
                        }

                        break;
                     }

                     if (Settings.keyHints && keyMap[row].length > 1) {
                        tempLength = keyMap[row].length - 1;
                        if (tempChars == null || tempChars.length < tempLength) {
                           tempChars = null;
                           tempChars = new char[tempLength];
                        }

                        System.arraycopy(keyMap[row], 1, tempChars, 0, tempLength);
                        if (upper) {
                           TextUtils.upperCaseInPlace(tempChars);
                        }

                        for (int i = 0; i < tempLength; i++) {
                           if (tempChars[i] == pendingChar) {
                              highlightIndex = i;
                           }
                        }
                     }

                     break;
                  }

                  if (committed || selectedIndex == -1) {
                     deleteBackward();
                  }

                  selectedIndex = -1;
                  lastWasEdit = false;
                  break;
               }

               if (repeatCount == 0) {
                  toggleShift();
                  break;
               }

               if (repeatCount > 1 && repeatCount < 10) {
                  multiTapPending = true;
                  repaintPending = false;
                  break;
               }

               if (repeatCount == 10) {
                  while (!Settings.isFeatureEnabled(Settings.inputMode = (Settings.inputMode + 1) % 5)) {
                  }

                  multiTapPending = true;
                  toggleShift();
                  repaintPending = false;
                  toggleShift();
                  Session.openById(12362 + Settings.inputMode);
               }
               break;
            }
         }

         finishKeyInput(keyCode, committed, refilter);
      }
   }

   private void finishKeyInput(int keyCode, boolean committed, boolean refilter) {
      updateInputMode();
      if (!selecting && refilter) {
         rebuildItems(committed);
      }

      if (selecting) {
         selectedIndex = -1;
      }

      updateLayout();
      extendSelection();
      lastKeyTime = System.currentTimeMillis();
      lastKeyCode = keyCode;
      if (!repaintPending) {
         lastWasEdit = false;
      }
   }

   public final void dismiss() {
      AppCanvas.canvas.setActiveSession(owner);
      predictor = null;
      AppCanvas.canvas.setEditor((TextEditor) null);
      commit();
      parentItem.page.editPending = false;
      parentItem.page.commit(text.toString(), false);
   }

   private void deleteBackward() {
      if (text.length() > 0 && caretPos > 0) {
         text.deleteCharAt(--caretPos);
         updateTextBuffer(true);
         textChanged = true;
         setCaret(caretPos);
      }
   }

   // Cycles shift: off, shift, caps lock.
   private void toggleShift() {
      if (shiftActive) {
         altActive = true;
         shiftActive = false;
      } else if (altActive) {
         altActive = false;
         shiftActive = false;
      } else {
         shiftActive = true;
      }

      repaintPending = true;
      lastWasEdit = true;
      capsPending = false;
   }

   public final boolean isShiftActive() {
      return shiftActive;
   }

   public final boolean isAltActive() {
      return altActive;
   }

   public final void setCaret(int position) {
      if (position < 0) {
         return;
      }

      wrapLines();
      caretPos = position;
      if (lineRanges != null && lineRanges.length > 0) {
         caretPos =
            Settings.maxInt(((int[]) lineRanges[0])[0], caretPos);
         caretPos =
            Settings.minInt(((int[]) lineRanges[lineRanges.length - 1])[1], caretPos);
         updateCaretPosition(true);
         if (wrappedRanges != null && wrappedRanges.length > 0) {
            for (int line = 0; line < wrappedRanges.length; line++) {
               int[] range = (int[]) wrappedRanges[line];
               if (caretPos >= range[0] && caretPos <= range[1]) {
                  caretRow = line;
                  caretOffset = caretPos - range[0];
               }
            }
         }
      }
   }

   public final void toggleCaretEnd() {
      int before = caretPos;
      int after = text.length() - caretPos;
      if (before < after && caretPos > 0 || after == 0) {
         caretPos = 0;
      } else {
         caretPos = text.length();
      }

      AppCanvas.canvas.markDirty();
      finishKeyInput(-1, false, false);
   }

   private void moveCaret(int direction) {
      int oldPos = caretPos;
      switch (direction) {
         case 1:
            caretPos = Settings.maxInt(((int[]) lineRanges[0])[0], findLinePosition(true));
            if (caretPos == oldPos) {
               caretPos = caretPos != 0 ? 0 : Settings.maxInt(0, text.length());
               return;
            }
            break;
         case 2:
            if (caretPos > 0) {
               caretPos--;
            }

            if (getCaretInfo(false)[3] == -1 && currentLine > 0) {
               caretPos = ((int[]) lineRanges[currentLine - 1])[1];
               return;
            }
            break;
         case 5:
            if (caretPos < text.length()) {
               caretPos++;
            }

            if (getCaretInfo(false)[3] == -1 && currentLine < lineRanges.length - 1) {
               caretPos = ((int[]) lineRanges[currentLine + 1])[0];
            }
            break;
         case 6:
            caretPos = Settings.minInt(
               ((int[]) lineRanges[lineRanges.length - 1])[1], findLinePosition(false)
            );
            if (caretPos == oldPos) {
               caretPos = caretPos == text.length() ? 0 : Settings.maxInt(0, text.length());
               return;
            }
            break;
         default:
            break;
      }
   }

   public final void clearText() {
      replaceText("");
      updateTextBuffer(true);
      textChanged = true;
      setCaret(0);
      clearSelectionState();
   }

   private void deleteSelection() {
      if (selection != null) {
         int start = selection[0];
         int end = selection[1];
         if (start > end) {
            int swap = start;
            start = end;
            end = swap;
         }

         if (start >= 0 && end >= 0 && end - start > 0) {
            text = text.delete(start, end);
            updateTextBuffer(true);
            textChanged = true;
            setCaret(start);
         }

         clearSelectionState();
      }
   }

   public final void insertText(String fillValue) {
      if (canInsert(fillValue)) {
         deleteSelection();
         text.insert(caretPos, fillValue);
         textChanged = true;
         updateLayout();
         setCaret(caretPos + fillValue.length());
         clearSelectionState();
      }
   }

   public final void cutSelection(boolean shouldDelete) {
      if (selection != null) {
         int start = selection[0];
         int end = selection[1];
         if (start > end) {
            int swap = start;
            start = end;
            end = swap;
         }

         if (start >= 0 && end >= 0 && end - start > 0) {
            FormScreen.addToHistory(
               FormScreen.lastText = text.toString().substring(start, end),
               Settings.flagAu
            );
         }

         if (shouldDelete) {
            deleteSelection();
            return;
         }

         clearSelectionState();
      }
   }

   public final void copyAll() {
      FormScreen.addToHistory(
         FormScreen.lastText = text.toString(), Settings.flagAu
      );
      clearSelectionState();
   }

   public final int[] getSelection() {
      return selection;
   }

   public final void startSelection() {
      selection = new int[]{caretPos, caretPos};
      selecting = true;
   }

   private void extendSelection() {
      if (selection != null && caretPos != -1 && selecting) {
         if (selecting) {
            selection[1] = caretPos;
         }

         return;
      }

      clearSelectionState();
   }

   public final void clearSelectionState() {
      selection = null;
      selecting = false;
      updateLayout();
   }

   public final boolean isSelecting() {
      return selecting;
   }

   public final boolean hasSelectionOrSelecting() {
      return selecting || selection != null;
   }

   public final boolean hasSelectionRange() {
      return selection != null && selection[0] != selection[1];
   }

   public final boolean hasText() {
      return text.length() > 0;
   }

   public final boolean canInsert(String s) {
      return caretPos != -1 && TextUtils.isNotEmpty(s);
   }

   public final boolean isEditing() {
      return editing;
   }

   public final boolean isReadOnly() {
      return readOnly;
   }

   // Draws chars[offset, offset + length) over the wrapped lines starting at firstLine.
   private void drawLines(Graphics gfx, int firstLine, char[] chars, int offset, int length, int x, int y, int lineX) {
      int row = 0;

      for (int line = firstLine; line < lineRanges.length && row < pageSize; line++) {
         int lineStart = ((int[]) lineRanges[line])[0];
         int lineEnd;
         if ((lineEnd = Settings.minInt(((int[]) lineRanges[line])[1], offset + length)) >= offset) {
            if (lineStart > offset + length) {
               return;
            }

            if (offset == lineEnd) {
               row++;
            } else {
               if (lineStart < offset && lineEnd > offset) {
                  lineStart = offset;
               }

               if (row > 0) {
                  x = lineX;
               }

               UiPainter.drawChars(gfx, 0, chars, lineStart, lineEnd - lineStart, x, y + lineHeight * row, 1);
               row++;
            }
         }
      }
   }

   public static void useUppercaseMode() {
      Settings.keyboardChanged = true;
      Settings.inputMode = 4;
      if (Settings.keyboardKind != 15) {
         Settings.keyboardKind = 3;
      }

      reloadKeyMap();
   }

   public static void useNumericMode() {
      Settings.keyboardChanged = true;
      Settings.inputMode = 3;
      Settings.keyboardKind = Settings.cameraMode;
      reloadKeyMap();
   }

   public static void useSymbolMode() {
      Settings.keyboardChanged = true;
      Settings.inputMode = 2;
      Settings.keyboardKind = Settings.cameraMode;
      reloadKeyMap();
   }

   public static void useLowerMode() {
      Settings.keyboardChanged = true;
      Settings.inputMode = 1;
      Settings.keyboardKind = Settings.cameraMode;
      reloadKeyMap();
   }

   public static void useDefaultMode() {
      Settings.keyboardChanged = true;
      Settings.inputMode = 0;
      Settings.keyboardKind = Settings.cameraMode;
      reloadKeyMap();
   }

   private static String getModeLabel() {
      StringBuffer buffer = new StringBuffer("");
      switch (Settings.inputMode) {
         case 1:
            return buffer.append("").toString();
         case 2:
            return buffer.append("")
               .toString();
         case 3:
            return buffer.append("")
               .toString();
         case 4:
            return "";
         default:
            return buffer.append("").toString();
      }
   }

   // Reads the five key tables once and returns the one for the current input mode.
   private static String loadKeyTable() {
      if (cachedTableA == null
         || cachedTableB == null
         || cachedTableC == null
         || cachedTableD == null
         || cachedTableE == null) {
         LineReader reader = null;
         int section = -1;
         StringBuffer tableA = new StringBuffer("");
         StringBuffer tableB = new StringBuffer("");
         StringBuffer tableC = new StringBuffer("");
         StringBuffer tableD = new StringBuffer("");
         StringBuffer tableE = new StringBuffer("");

         try {
            if (Settings.dictSource == 2) {
               reader = Settings.openResourceLineReader("");
            } else {
               reader = Settings.wrapLineReader(
                  new ByteArrayInputStream(
                     Settings.readResource("")
                  )
               );
            }

            boolean first = true;
            String line;

            while ((line = reader.readLine()) != null && !line.equals("")) {
               if (first) {
                  int bracket;
                  if ((bracket = line.indexOf(91)) == -1) {
                     continue;
                  }

                  line = line.substring(bracket);
               }

               first = false;
               if (line.equals("")) {
                  section = 0;
                  continue;
               }

               if (line.equals("")) {
                  section = 1;
                  continue;
               }

               if (line.equals("")) {
                  section = 2;
                  continue;
               }

               if (line.equals("")) {
                  section = 3;
                  continue;
               }

               if (line.equals("")) {
                  section = 4;
                  continue;
               }

               int marker;
               if ((marker = line.indexOf("")) != -1) {
                  StringBuffer joined = new StringBuffer(line.substring(0, marker)).append("\n");
                  if (marker + 2 < line.length() - 1) {
                     joined.append(line.substring(marker + 2));
                  }

                  line = joined.toString();
               }

               StringBuffer target;
               switch (section) {
                  case 0:
                     target = tableA;
                     break;
                  case 1:
                     target = tableB;
                     break;
                  case 2:
                     target = tableC;
                     break;
                  case 3:
                     target = tableD;
                     break;
                  case 4:
                     target = tableE;
                     break;
                  default:
                     continue;
               }

               target.append((char) (line.length() - 1)).append(line);
            }

            cachedTableA = tableA.toString();
            cachedTableB = tableB.toString();
            cachedTableC = tableC.toString();
            cachedTableD = tableD.toString();
            cachedTableE = tableE.toString();
         } catch (Exception e) {
            clearTables();
         } finally {
            Settings.closeQuietly(reader);
         }
      }

      switch (Settings.inputMode) {
         case 1:
            return cachedTableB;
         case 2:
            return cachedTableC;
         case 3:
            return cachedTableD;
         case 4:
            return cachedTableE;
         default:
            return cachedTableA;
      }
   }

   public static void clearTables() {
      cachedTableA = null;
      cachedTableB = null;
      cachedTableC = null;
      cachedTableD = null;
      cachedTableE = null;
   }

   public static void reloadKeyMap() {
      try {
         synchronized (AppCanvas.canvas) {
            switch (Settings.currentKeyboard()) {
               case 1: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 2: {
                  String layout = "";
                  keyMap = buildKeyMap(
                     "", (char[][]) null
                  );
                  break;
               }
               case 3: {
                  String layout;
                  keyMap = buildKeyMap(layout = getModeLabel(), (char[][]) null);
                  break;
               }
               case 4: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 5: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 6: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 7: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 8: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 9: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 10: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 11: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 12: {
                  String layout = "";
                  keyMap = buildKeyMap(
                     "", (char[][]) null
                  );
                  break;
               }
               case 13: {
                  String layout = "";
                  keyMap = buildKeyMap("", (char[][]) null);
                  break;
               }
               case 15: {
                  String layout;
                  keyMap = buildKeyMap(layout = loadKeyTable(), (char[][]) null);
                  break;
               }
               default:
                  keyMap = null;
                  break;
            }
         }
      } catch (Exception e) {
         keyMap = null;
      }
   }

   // The first char picks a base table, the second gives the number of rows that follow.
   private static char[][] buildKeyMap(String layout, char[][] baseKeyMap) {
      char[][] base;
      switch (layout.charAt(0)) {
         case '\u0001':
            base = buildKeyMap(getModeLabel(), (char[][]) null);
            break;
         case '\u0002':
            (base = new char[1][1])[0][0] = '\u0001';
            break;
         case '\u0003': {
            (base = new char[25][])[0] = new char[1];
            base[0][0] = '\u0001';
            String pairs = TextUtils.concat2("", "".toLowerCase());

            for (int i = 1; i <= 24; i++) {
               base[i] = new char[3];
               base[i][0] = base[i][1] = pairs.charAt(2 * (i - 1));
               base[i][2] = pairs.charAt(2 * (i - 1) + 1);
            }

            break;
         }
         default:
            base = new char[1][1];
            break;
      }

      char count;
      char[][] map = new char[(count = layout.charAt(1)) + base.length][];
      System.arraycopy(base, 0, map, 0, base.length);
      int pos = 2;

      for (int i = 0; i < count; i++) {
         int rowLength = layout.charAt(pos++) + 1;
         map[base.length + i] = new char[rowLength];
         layout.getChars(pos, pos + rowLength, map[base.length + i], 0);
         pos += rowLength;
      }

      return map;
   }
}
