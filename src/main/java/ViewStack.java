/*
 * Keeps an array of session stacks, one Vector of Session per slot, tracks which slot is current,
 * and gives each slot a vertical range of screen offsets. Adding, moving and removing stacks
 * reshape the array, rebuild the ranges with recomputeLayout and renumber each session's
 * stackIndex. Switching and adding end by activating the current stack, which makes the head of
 * the parent session's stack AppCanvas's session. Removal also releases cached images and history
 * links held by the removed sessions, and may save their history to Settings.savedStacks.
 * processPending removes flagged stacks one at a time through background tasks, while the lookup
 * methods scan a stack from top to head for a session with a given flag, name or canvas host.
 */
import java.util.Vector;

public final class ViewStack {
  /**
   * Each slot holds Session objects with the head at index 0 and the topmost at the end. A slot is
   * null between addStack growing the array and replaceCurrentStack filling it, and after the only
   * stack is removed until activateCurrent creates a new one.
   */
  public static Vector[] stacks;
  public static int currentIndex;
  /**
   * One int[]{start, end} per slot, plus a trailing entry in two-pane mode; rebuilt by
   * recomputeLayout.
   */
  public static Object[] ranges;
  /**
   * Bounds set by recomputeLayout; adjustRange refuses to move a range outside them.
   */
  private static int minOffset;
  private static int maxOffset;
  public static int slotSize;
  public static boolean running;
  /**
   * Flags indexed by stack slot; processPending consumes them from pendingCount - 1 downward.
   */
  static boolean[] pending;
  static int pendingCount;
  static Thread worker;
  /**
   * Lets processPending keep removals at least 100 ms apart.
   */
  private static long lastSwitchTime;
  public static boolean layoutDirty;
  public static int indexHint;
  public static int targetIndex;

  /**
   * Returns the first slot whose inclusive range covers the value. Ranges sit 2 apart, so with [2,
   * 98] and [100, 196] the value 99 falls in the gap and gives -1.
   */
  static int findSlot(int id) {
    for(int i = 0; i < ranges.length; ++i) {
      if(rangeContains(i, id)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * An out-of-range slot counts as not containing the value instead of throwing.
   */
  static boolean rangeContains(int slot, int id) {
    if(slot >= 0 && slot < ranges.length) {
      int[] range = (int[])ranges[slot];
      if(id >= range[0] && id <= range[1]) {
        return true;
      }
    }

    return false;
  }

  /**
   * With clamp, an index below 0 becomes 0 and one past the end becomes the last slot and reports
   * overflow. Without clamp the index wraps: with 3 slots, -1 becomes 2 and 3 becomes 0, except
   * that past the end with mayAppend in two-pane mode it stops at the last slot and reports
   * overflow. In-range indices are left untouched.
   */
  private static boolean wrapIndex(boolean mayAppend, boolean clamp) {
    boolean overflow = false;
    if((currentIndex < 0 && clamp) || (currentIndex >= stacks.length && !clamp && (!mayAppend || !AppCanvas.twoPane))) {
      currentIndex = 0;
    } else if(currentIndex >= stacks.length && (clamp || (mayAppend && AppCanvas.twoPane))) {
      currentIndex = stacks.length - 1;
      overflow = true;
    } else if(currentIndex < 0 && !clamp) {
      currentIndex = stacks.length - 1;
    }

    return overflow;
  }

  public static void refreshAll() {
    int i = stacks.length;

    while(--i >= 0) {
      refreshStack(i);
    }

  }

  /**
   * Skips a null slot. An active page is deactivated first; a session that has both an active page
   * and a page goes through reload and refresh once for each.
   */
  private static void refreshStack(int stackIndex) {
    Vector stack = stacks[stackIndex];

    for(int i = 0; stack != null && i < stack.size(); ++i) {
      Session session;
      if((session = (Session)stack.elementAt(i)) != null && session.activePage != null) {
        session.activePage.setActive(false);
        if(session.needsReload) {
          session.reloadCurrent(false);
        }

        session.refresh(true);
      }

      if(session != null && session.page != null) {
        session.page.invalidate();
        if(session.needsReload) {
          session.reloadCurrent(false);
        }

        session.refresh(true);
      }
    }

  }

  /**
   * Writes each session's slot into its stackIndex so lookups that read stackIndex match the array
   * after it is reordered; every slot must be non-null here.
   */
  static synchronized void syncStackIndices() {
    int i = stacks.length;

    while(--i >= 0) {
      int j = stacks[i].size();

      while(j-- > 0) {
        ((Session)stacks[i].elementAt(j)).stackIndex = i;
      }
    }

  }

  /**
   * Looks only at the head session's current flag; an empty or out-of-range slot gives false.
   */
  public static boolean isActiveAt(int stackIndex) {
    Session head;
    if((head = getHeadAt(stackIndex)) != null && head.current) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * The new session's id comes from generateUniqueId, so it differs from every existing head, and
   * it records currentIndex as its stack index, so callers set currentIndex to the target slot
   * first.
   */
  private static Vector createStack(boolean makeParent, boolean initial) {
    Vector stack = new Vector();
    Session session = new Session(1, null, generateUniqueId(), currentIndex, initial, false);
    if(makeParent) {
      AppCanvas.session.parentSession = session;
    }

    stack.addElement(session);
    return stack;
  }

  /**
   * Starts with one slot whose fresh session becomes AppCanvas.session's parent, lays out the
   * ranges, then optionally restores saved stacks.
   */
  public static void init() {
    stacks = new Vector[1];
    currentIndex = 0;
    stacks[currentIndex] = createStack(true, false);
    recomputeLayout();
    if(Settings.restoreOnStart) {
      Settings.restoreStacks();
    }

  }

  // One stack with a fresh tab, as init makes it, without restoring saved tabs.
  public static void clearStacks() {
    stacks = new Vector[1];
    currentIndex = 0;
    stacks[currentIndex] = createStack(true, false);
    recomputeLayout();
  }

  /**
   * Example with top 2, 300 units available, three slots and no two-pane: slotSize is max(1, (300
   * - 6) / 3 - 2) = 96, giving ranges [2, 98], [100, 196], [198, 294] and maxOffset 294.
   */
  public static void recomputeLayout() {
    int bottom = AppCanvas.height;
    int top = 2;
    if(!AppCanvas.isFullScreen()) {
      top += Settings.getHeaderHeight();
      bottom -= Settings.getFooterHeight();
    }

    int available = bottom - top;
    // The session bar takes at least a third of the screen height, more if its clamped size plus 4
    // is larger.
    if(!AppCanvas.isFullScreen() && Settings.isSessionBarShown() && !Settings.panelDetached) {
      int panelHeight;
      if((panelHeight = Settings.clampSize(1, AppCanvas.getPaneWidth(), 0) + 4) < AppCanvas.height / 3) {
        panelHeight = AppCanvas.height / 3;
      }

      available -= panelHeight;
    }

    int slotCount = stacks.length;
    if(AppCanvas.twoPane) {
      ++slotCount;
    }

    int offset = top;
    int size;
    slotSize = size = Settings.maxInt(1, (available - 6) / slotCount - 2);
    AppCanvas.updateLayout();
    // The ranges array is reallocated only when the slot count changes; otherwise its entries are
    // overwritten in place below.
    if(ranges == null || slotCount != ranges.length) {
      ranges = null;
      ranges = new Object[slotCount];
    }

    for(int i = 0; i < slotCount; ++i) {
      // In two-pane mode the extra last slot starts after the stack slots and ends at the
      // available height itself; maxOffset then uses its start.
      if(AppCanvas.twoPane && i == slotCount - 1) {
        ranges[i] = new int[]{offset, available};
      } else {
        ranges[i] = new int[]{offset, offset + size};
        offset += size + 2;
      }
    }

    minOffset = 2;
    int[] last = (int[])ranges[ranges.length - 1];
    maxOffset = AppCanvas.twoPane?last[0]:last[1];
  }

  /**
   * Shifts a range by -delta while keeping its length, e.g. [100, 196] with delta 10 becomes [90,
   * 186]. Returns false and leaves the range unchanged for zero delta, an unknown index, or a move
   * past minOffset or maxOffset.
   */
  static boolean adjustRange(int index, int delta) {
    if(delta == 0) {
      return false;
    } else if(index >= 0 && index < ranges.length) {
      int[] range = (int[])ranges[index];
      int oldOffset = range[0];
      int oldEnd = range[1];
      int size = oldEnd - oldOffset;
      int newOffset = oldOffset - delta;
      int newEnd = newOffset + size;
      if(newOffset >= minOffset && newEnd <= maxOffset) {
        range[0] = newOffset;
        range[1] = newEnd;
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Inserts an empty slot right after the current one when afterCurrent and
   * Settings.insertAfterCurrent allow, else at the end, then fills it. Example: with 3 stacks and
   * current 1, inserting after current gives slot 2 and old slot 2 moves to 3. The new slot is
   * always past previous, so restoring previous when makeParent is false still names the same
   * stack.
   */
  public static int addStack(boolean makeParent, boolean initial, boolean afterCurrent) {
    int unused = 0;
    int previous = currentIndex;
    int inserted = currentIndex = (afterCurrent && Settings.insertAfterCurrent?currentIndex + 1:stacks.length);
    Vector[] grown = new Vector[stacks.length + 1];
    System.arraycopy(stacks, 0, grown, 0, currentIndex);
    if(currentIndex < stacks.length) {
      System.arraycopy(stacks, currentIndex, grown, currentIndex + 1, stacks.length - currentIndex);
    }

    stacks = grown;
    // Layout runs first so the ranges array matches the grown slot count before the new stack is
    // opened.
    recomputeLayout();
    replaceCurrentStack(makeParent, initial);
    if(!makeParent) {
      currentIndex = previous;
    }

    // Renumbers the shifted stacks, then setCurrentIndex activates; the index is in range here, so
    // wrapIndex reports no overflow and no further stack is added.
    syncStackIndices();
    setCurrentIndex(currentIndex, false);
    if(makeParent && initial && !Settings.suppressNotice) {
      Session.setData(Settings.textOf(53409));
    }

    return inserted;
  }

  /**
   * Fills the current slot, replacing whatever was there, and opens a start resource in the new
   * head chosen by initial and Settings.altHome.
   */
  static void replaceCurrentStack(boolean makeParent, boolean initial) {
    stacks[currentIndex] = createStack(makeParent, initial);
    if(makeParent) {
      AppCanvas.session.parentSession = (Session)stacks[currentIndex].firstElement();
    }

    ((Session)stacks[currentIndex].firstElement()).openResource(initial?53343:(Settings.altHome?45056:8201));
  }

  /**
   * Overflow from wrapIndex means stepping past the last stack in two-pane mode; the index goes
   * back and a new stack is added through addStack instead.
   */
  public static void setCurrentIndex(int index, boolean mayAppend) {
    if(Settings.resetOnSwitch) {
      AppCanvas.session.openStart(true, null);
    }

    int previous = currentIndex;
    currentIndex = index;
    if(wrapIndex(mayAppend, false)) {
      currentIndex = previous;
      addStack(true, false, true);
    } else {
      activateCurrent(true);
    }
  }

  /**
   * A slot still null after ensureCurrentStack, possible when updateState is false, ends here
   * without touching the view. With no parent session findItemFor yields null, and that is what
   * AppCanvas receives.
   */
  private static void activateCurrent(boolean updateState) {
    ensureCurrentStack(updateState);
    if(stacks[currentIndex] == null) {
      return;
    }
    Session parent = AppCanvas.session.parentSession;
    AppCanvas.setSession(findItemFor(parent, null));
    AppCanvas.refresh();
    AppCanvas.session.updateState(true);
    AppCanvas.onStackSwitched();
  }

  /**
   * Swaps the current stack with the one delta slots away and follows it; a target outside the
   * array does nothing, e.g. delta -1 at slot 0. syncStackIndices and recomputeLayout then
   * renumber every session and rebuild every range for the new order.
   */
  public static synchronized void moveCurrent(int delta) {
    int target;
    if((target = currentIndex + delta) >= 0 && target < stacks.length) {
      Vector movedStack = stacks[currentIndex];
      int ownIndex = ((Session)stacks[currentIndex].lastElement()).stackIndex;
      stacks[currentIndex] = stacks[target];
      ((Session)stacks[currentIndex].lastElement()).stackIndex = ownIndex;
      stacks[target] = movedStack;
      ((Session)stacks[target].lastElement()).stackIndex = target;
      int[] movedRange = (int[])ranges[currentIndex];
      ranges[currentIndex] = ranges[target];
      ranges[target] = movedRange;
      currentIndex = target;
      syncStackIndices();
      recomputeLayout();
      AppCanvas.session.updateView();
    }
  }

  /**
   * A present stack supplies its top item with flag 4 or 1 as the parent session; a null slot is
   * filled with a fresh stack only when createDefault is set.
   */
  private static void ensureCurrentStack(boolean createDefault) {
    if(stacks[currentIndex] != null) {
      AppCanvas.session.parentSession = getTopItemAt(currentIndex);
    } else {
      if(createDefault) {
        replaceCurrentStack(true, false);
      }
    }

  }

  /**
   * pendingCount is decremented before each test, so it starts one past the highest slot to check;
   * running out clears running and worker. Working from high slots to low keeps the remaining
   * pending indices valid, because removing slot k shifts only slots above k.
   */
  public static void processPending() {
    do {
      if(--pendingCount < 0) {
        running = false;
        worker = null;
        return;
      }
    } while(!pending[pendingCount]);

    if(!isActiveAt(pendingCount)) {
      // Polls in 50 ms waits until 100 ms have passed since the previous removal.
      while(System.currentTimeMillis() - lastSwitchTime < 100L) {
        Settings.waitOn(worker, 50);
      }

      pending[pendingCount] = false;
      currentIndex = pendingCount;
      lastSwitchTime = System.currentTimeMillis();
      running = true;
      // running is set before the removal and cleared once it is done. A fresh background task is
      // started only after that, one per pending stack.
      running = !removeCurrentStack(false);
      while(running) {
        Settings.waitOn(worker, 10);
      }

      worker = null;
      worker = new BackgroundTask(8, false, false, false, false, false);
      Settings.startThread(worker);
    } else {
      // A stack whose head is current stays flagged and the next lower slot is tried.
      processPending();
    }
  }

  /**
   * With quick false the index first moves by closeStep - 1: a value of 1 keeps it on the removed
   * slot, so the following stack slides into it, and 0 moves to the previous one. wrapIndex clamps
   * the result and ensureCurrentStack fills an empty slot.
   */
  public static boolean removeCurrentStack(boolean quick) {
    int removed = currentIndex;
    if(!quick) {
      currentIndex += Settings.closeStep - 1;
    }

    wrapIndex(false, true);
    ensureCurrentStack(true);
    refreshStack(removed);
    // The head is read now because its id is still needed after the slot leaves the array.
    Session head = (Session)ViewStack.stacks[removed].firstElement();

    // Any global history entry whose image belongs to the removed stack's head is detached and
    // cleared, so no entry keeps a link to it.
    for(int i = 0; i < Settings.historyList.size(); ++i) {
      if(Settings.historyList.elementAt(i) != null) {
        Object[] entry;
        if(((Object[])Settings.historyList.elementAt(i))[8] != null) {
          if(((Object[])Settings.historyList.elementAt(i))[8] instanceof CachedImage) {
            entry = (Object[])Settings.historyList.elementAt(i);
            if(((CachedImage)entry[8]).owner == head) {
              ((CachedImage)((Object[])Settings.historyList.elementAt(i))[8]).setState(2);
              ((Object[])Settings.historyList.elementAt(i))[8] = null;
            }
          }
        }
      }
    }

    // Each session in the removed stack has its buffer cleared and its history images released;
    // when its stack is visible and caching is on, each history entry is also scheduled for
    // removal from the cache index, polling every 50 ms until the index is idle.
    for(int i = 0; i < ViewStack.stacks[removed].size(); ++i) {
      Session session;
      Settings.clearBuffer(session = (Session)ViewStack.stacks[removed].elementAt(i));
      for(int j = 0; j < session.historyStack.size(); ++j) {
        Object[] entry;
        Object attached;
        if((attached = (entry = (Object[])session.historyStack.elementAt(j))[8]) != null && attached instanceof CachedImage) {
          ((CachedImage)entry[8]).setState(2);
          entry[8] = null;
        }

        if(isVisibleAt(session.stackIndex) && Settings.cacheEnabled && CacheIndex.instance != null) {
          CacheIndex.instance.scheduleRemove(0, entry);
          while(!CacheIndex.isIdle()) {
            Settings.waitOn(AppCanvas.session, 50);
          }
        }
      }
    }

    if(AppCanvas.isCurrent(removed)) {
      AppCanvas.session.reset();
    }

    Session pageItem;
    // A hidden stack whose page session has more than one history entry gets its page locked and
    // is saved as {stackIndex, page state, history, historyIndex, stackPos}.
    if(!quick && !isVisibleAt(removed) && removed < ViewStack.stacks.length && (pageItem = findItem(1, removed)).historyStack != null && pageItem.historyStack.size() > 1) {
      pageItem.page.locked = true;
      Object[] saved;
      (saved = new Object[5])[0] = new Integer(pageItem.stackIndex);
      saved[1] = pageItem.page.getState();
      saved[2] = pageItem.historyStack;
      saved[3] = new Integer(pageItem.historyIndex);
      saved[4] = new Integer(pageItem.stackPos);
      Settings.savedStacks.addElement(saved);
    }

    // Example: with 4 stacks and removed 1, tail is 2, slots 2 and 3 move down to 1 and 2 in
    // place, and the first 3 slots are copied into the shorter array.
    if(ViewStack.stacks.length > 1 && removed >= 0 && removed < ViewStack.stacks.length) {
      int tail = ViewStack.stacks.length - removed - 1;
      Vector[] shrunk = new Vector[ViewStack.stacks.length - 1];
      if(tail > 0) {
        System.arraycopy(ViewStack.stacks, removed + 1, ViewStack.stacks, removed, tail);
      }

      System.arraycopy(ViewStack.stacks, 0, shrunk, 0, shrunk.length);
      ViewStack.stacks = shrunk;
      recomputeLayout();
    } else if(ViewStack.stacks.length == 1) {
      if(quick) {
        return true;
      }

      ViewStack.stacks = new Vector[1];
      recomputeLayout();
    }

    if(Settings.bookmarkPage != null && head != null) {
      Settings.bookmarkPage.lookupPath(head.id, false);
    }

    if(Settings.activeScreen != null && head != null) {
      Settings.activeScreen.lookupPath(head.id, false);
    }

    // Renumbers sessions like syncStackIndices but tolerates null slots and entries, since the
    // single-stack case leaves slot 0 null.
    int slot = ViewStack.stacks.length;
    while(--slot >= 0) {
      if(ViewStack.stacks[slot] != null) {
        int j = ViewStack.stacks[slot].size();

        while(j-- > 0) {
          Session item;
          if((item = (Session)ViewStack.stacks[slot].elementAt(j)) != null) {
            item.stackIndex = slot;
          }
        }
      }
    }

    // The array may now be one shorter, so the index is clamped again, e.g. current 3 of 4 becomes
    // 2.
    wrapIndex(false, true);
    activateCurrent(!quick);
    return true;
  }

  /**
   * Treats the value as an offset and switches only to a slot that is not current and equals
   * targetIndex. In two-pane mode the extra range has slot number stacks.length, so picking it
   * overflows wrapIndex and adds a stack.
   */
  static void closeMatching(int id) {
    int slot;
    if((slot = findSlot(id)) != -1) {
      if(currentIndex != slot && slot == targetIndex) {
        setCurrentIndex(slot, true);
      }
    }
  }

  public static Session getCurrentItem(int type) {
    return findItem(type, currentIndex);
  }

  /**
   * Scans from the top of the slot down and returns the first session whose isActiveAt(type)
   * holds; a null stacks array or null slot gives null.
   */
  static Session findItem(int type, int stackIndex) {
    if(stacks != null) {
      int count = stacks[stackIndex] != null?stacks[stackIndex].size():0;

      while(count-- > 0) {
        Session item;
        if((item = (Session)stacks[stackIndex].elementAt(count)).isActiveAt(type)) {
          return item;
        }
      }
    }

    return null;
  }

  public static Session getActiveItem() {
    return getTopItemAt(currentIndex);
  }

  /**
   * Same scan, accepting flag 4 or flag 1.
   */
  public static Session getTopItemAt(int stackIndex) {
    if(stacks != null) {
      int count = stacks[stackIndex] != null?stacks[stackIndex].size():0;

      while(count-- > 0) {
        Session item;
        if((item = (Session)stacks[stackIndex].elementAt(count)).isActiveAt(4) || item.isActiveAt(1)) {
          return item;
        }
      }
    }

    return null;
  }

  /**
   * Returns the topmost non-null entry, so the top item rather than the head.
   */
  public static Session getAnyItemAt(int stackIndex) {
    if(stacks != null) {
      int count = stacks[stackIndex] != null?stacks[stackIndex].size():0;

      while(count-- > 0) {
        Session item;
        if((item = (Session)stacks[stackIndex].elementAt(count)) != null) {
          return item;
        }
      }
    }

    return null;
  }

  /**
   * Limited to the current stack; pageName must not be null.
   */
  public static Session findItemByName(String pageName) {
    int count = stacks[currentIndex].size();

    while(count-- > 0) {
      Session item;
      if((item = (Session)stacks[currentIndex].elementAt(count)).page != null && pageName.equals(item.page.name)) {
        return item;
      }
    }

    return null;
  }

  public static Session getHeadAt(int stackIndex) {
    Vector stack;
    if(stackIndex >= 0 && stackIndex < stacks.length && (stack = stacks[stackIndex]) != null && !stack.isEmpty()) {
      return (Session)stack.firstElement();
    } else {
      return null;
    }
  }

  /**
   * Unknown ids make findStackIndexOf return -1, which getHeadAt turns into null.
   */
  public static Session findItemFor(Session preferred, ServerMessage flags) {
    if(preferred != null) {
      return getHeadAt(findStackIndexOf(preferred.id));
    } else {
      return flags != null && flags.session != null?getHeadAt(findStackIndexOf(flags.session.id)):null;
    }
  }

  /**
   * Compares against each stack's top entry and returns that entry's own stackIndex field rather
   * than the loop index, so it depends on the indices being in sync.
   */
  public static int findStackIndexOf(int id) {
    Session session;
    for(int i = 0; i < stacks.length; ++i) {
      if((session = getAnyItemAt(i)) != null && session.id == id) {
        return session.stackIndex;
      }
    }

    return -1;
  }

  public static int getItemIdAt(int stackIndex) {
    Session item;
    if(stackIndex >= 0 && stackIndex < stacks.length && (item = getAnyItemAt(stackIndex)) != null) {
      return item.id;
    } else {
      return -1;
    }
  }

  /**
   * Draws random ints until none equals the id of an existing head; other sessions' ids are not
   * checked, nor is the slot being created, which is not stored yet.
   */
  public static int generateUniqueId() {
    boolean conflict;
    int candidate;
    do {
      conflict = false;
      candidate = Settings.random.nextInt();

      for(int slot = 0; stacks != null && slot < stacks.length; ++slot) {
        Session head;
        if(stacks[slot] != null && (head = (Session)stacks[slot].firstElement()) != null && head.id == candidate) {
          conflict = true;
          break;
        }
      }
    } while(conflict);

    return candidate;
  }

  /**
   * Assumes the current slot is non-null; items are laid out from head to top.
   */
  public static void refreshCurrentItems() {
    if(stacks == null) {
      return;
    }
    for(int i = 0; i < stacks[currentIndex].size(); ++i) {
      ((Session)stacks[currentIndex].elementAt(i)).layoutContent();
    }
  }

  public static void closeMatching(int pageKind, boolean force) {
    if(stacks == null) {
      return;
    }
    for(int slot = 0; slot < stacks.length; ++slot) {
      Vector stack;
      if((stack = stacks[slot]) != null) {
        int i = stack.size();

        while(--i >= 0) {
          Session item;
          if(!(item = (Session)stack.elementAt(i)).isActiveAt(2) && item.page != null && ((pageKind == '\uffff' && Settings.isKnown(item.page.name)) || item.page.kind == pageKind) && item.page.canClose()) {
            item.requestClose(false, false);
          }
        }
      }
    }
  }

  public static boolean isTopSelectable() {
    Session top;
    if((top = findTop(null, false)) != null && top.isActiveAt(16)) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * True only when the top of the current stack has an open popup.
   */
  public static boolean isTopPlayable() {
    Session top;
    if((top = findTop(null, false)) != null && top.popup != null && top.popup.isOpen()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Starts at the top of the current stack and follows parent links past sessions flagged 2 or 8,
   * returning the one reached only if it has a canvas host.
   */
  public static Session getTopAttachable() {
    Session session = peekTop();
    for(; session != null && (session.isActiveAt(2) || session.isActiveAt(8)); session = session.parent) {
      ;
    }
    if(session != null && session.canvasHost != null) {
      return session;
    }
    return null;
  }

  /**
   * Same walk, starting from the top of the given session's stack.
   */
  public static Session findAttachable(Session session) {
    session = findTop(session, false);

    for(; session != null && (session.isActiveAt(2) || session.isActiveAt(8)); session = session.parent) {
      ;
    }

    if(session != null && session.canvasHost != null) {
      return session;
    }
    return null;
  }

  /**
   * Skips parents flagged 2, then returns the session reached only if it carries flag 8.
   */
  public static Session findFirstUnmarked() {
    Object skip = null;
    Session top = findTop(null, false);

    while(top != null && top.isActiveAt(2)) {
      top = top.parent;
    }

    if(top != null && top.isActiveAt(8)) {
      return top;
    }
    return null;
  }

  /**
   * With a null session the current stack is searched; an index past the array gives null.
   */
  public static Session findPlayableIn(Session session) {
    int stackIdx = session == null?currentIndex:session.stackIndex;
    Session result;

    if(stacks != null && stacks.length > stackIdx && stacks[stackIdx] != null) {
      int j = stacks[stackIdx].size();

      while(--j >= 0) {
        if((result = (Session)stacks[stackIdx].elementAt(j)) != null && result.isActiveAt(16) && result.canvasHost != null) {
          return result;
        }
      }
    }

    return null;
  }

  public static Session peekTop() {
    return findTop(null, false);
  }

  /**
   * Normally the top entry of the session's stack, or of the current stack for null. With
   * fromHead, Settings.skipMarked and a ready canvas host on that top, the result is instead the
   * topmost entry without flag 16, or null if all carry it.
   */
  public static Session findTop(Session session, boolean fromHead) {
    int stackIdx = session == null?currentIndex:session.stackIndex;
    Session top = stacks != null && stacks[stackIdx] != null && !stacks[stackIdx].isEmpty()?(Session)stacks[stackIdx].lastElement():null;

    if(fromHead && Settings.skipMarked && top != null && top.canvasHost != null && top.canvasHost.isReady()) {
      int flag = 16;
      stackIdx = top == null?currentIndex:top.stackIndex;
      Session found = null;

      // take the topmost item that does not carry the flag, or none
      if(stacks != null) {
        int j = stacks[stackIdx] != null?stacks[stackIdx].size():0;

        while(j-- > 0) {
          Session candidate = (Session)stacks[stackIdx].elementAt(j);
          if(!candidate.isActiveAt(flag)) {
            found = candidate;
            break;
          }
        }
      }

      top = found;
    }

    return top;
  }

  /**
   * Reads the head's visible flag; empty or out-of-range slots count as hidden.
   */
  public static boolean isVisibleAt(int stackIndex) {
    Session head;
    if((head = getHeadAt(stackIndex)) != null && head.visible) {
      return true;
    }
    else {
      return false;
    }
  }
}
