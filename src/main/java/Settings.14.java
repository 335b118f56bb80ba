import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Settings {
  public static final String[] iconFiles = new String[] {
      "f.png",
      "g"
  };

  public static String[] backupNames;

  private static int[] flagIndexes;

  private static String[] bookmarkUrls = new String[3];

  public static final Hashtable allowedStores;

  public static final String[] commandNames;

  public static int counter;

  public static boolean pauseRequested;

  public static boolean allowRetries;

  public static boolean autoRefresh;

  public static boolean busy;

  public static boolean allowAf;

  public static boolean active2;

  public static boolean downloadDone;

  public static boolean dirty2;

  public static boolean autoStart;

  public static int[] colorIndices;

  public static boolean fastPath;

  public static byte[][] blobs;

  public static FileTree bookmarkPage;

  public static FileTree activeScreen;

  public static Vector bookmarks;

  public static boolean needsUpdate;

  public static Vector mainList;

  public static int cacheDuration;

  static byte[] decodeTable;

  public static String[] parseCommands;

  /**
   * Applies the submitted name and address to an entry of the given list.
   * Returns false when duplicates were found and must be confirmed first.
   */
  public static boolean applyRequest(Flags cmd, Vector entries) {
    final Hashtable params = cmd.params;
    final Session session = cmd.session;
    FileTree tree = null;
    if (Settings.bookmarkPage != null && entries == Settings.bookmarkPage.entries) {
      tree = Settings.bookmarkPage;
      tree.setActive(true);
    } else if (Settings.activeScreen != null && entries == Settings.activeScreen.entries) {
      tree = Settings.activeScreen;
      tree.setActive(true);
    }
    // With no matching tree, the edit works on the shared Flags.savedParams and savedIndex.
    // Otherwise the writes below change tree.buffer in place.
    Object[] oldData = tree != null ? tree.buffer : Flags.savedParams;
    int savedIndex = tree != null ? tree.lastIndex : Flags.savedIndex;

    try {
      if (params.get("a") != null) {
        oldData[1] = params.get("a");
      }
      if (params.get("b") != null) {
        oldData[0] = params.get("b");
      }
      boolean isRequiredProperty;
      // The assignment keeps the prefix test for later. Line 168 uses it to decide whether a
      // rename can happen.
      if (isRequiredProperty =
          TextUtils.isSpecialPrefix((String) (tree != null ? tree.buffer[0] : oldData[0]))) {
        if (TextUtils.isEmpty((String) oldData[1])) {
          oldData[1] = Settings.getLangString(72);
        }
        if (entries != Settings.bookmarks) {
          // Outside bookmarks, inner slashes become '-' so the name stays one path segment when it
          // is joined to the current folder.
          oldData[1] = TextUtils.stripTrailingSlash((String) oldData[1]).replace('/', '-');
          oldData[1] = TextUtils.appendSlash((String) oldData[1]);
        }
        // An entry of that name already exists in the current folder: open it instead.
        if (tree != null && FileTree.containsEntry(tree.entries, (String) oldData[1],
            tree.getPathAt(session.tabIndex), -1)) {
          tree.putPath(
              TextUtils.concat2(tree.getPathAt(session.tabIndex), (String) oldData[1]), false,
              session.tabIndex);
          return true;
        }
      } else if (TextUtils.isEmpty((String) oldData[0])) {
        return true;
      }
      Settings.normalizeParams(oldData);
      boolean success = params.containsKey("c");
      // A savedIndex of -1 means a new row, so there is no stored record to compare against.
      final Object[] newData =
          (savedIndex != -1) ? Settings.getRecord2(entries, savedIndex) : null;
      // Nothing changed in the main list: skip saving.
      if (newData != null && newData[1].equals(oldData[1]) && newData[0].equals(oldData[0])
          && ((newData[2] == null && oldData[2] == null) || (newData[2] != null
              && newData[2].equals(oldData[2]) || (oldData[2] != null && oldData[2]
                  .equals(newData[2]))))
          && entries == Settings.mainList && !success) {
        return true;
      }
      // Bookmark rows get their status from the previous record. Other lists, except the main
      // list, get 77/31 unless their status is already 97.
      if (entries == Settings.bookmarks) {
        setStatusFlags(oldData, newData);
      } else if (Settings.getIntAt(oldData, 5) != 97 && entries != Settings.mainList) {
        oldData[5] = new Integer(77);
        oldData[6] = new Integer(31);
      }
      // With "c" the edited row moves to the front of the main list. If savedIndex is -1,
      // removeElementAt throws and the catch below returns true without saving.
      if (success && entries == Settings.mainList) {
        Settings.mainList.removeElementAt(savedIndex);
        Settings.mainList.insertElementAt(oldData, 0);
        Settings.saveList(Settings.mainList, true);
        return true;
      }
      if (entries != null && oldData != null) {
        String title;
        if ((title = (String) params.get("$a")) != null) {
          oldData[9] = title;
        }
        if (tree != null) {
          if (title != null) {
            tree.putPath((String) oldData[9], false, session.tabIndex);
          }
          session.setTag(null);
          Vector dups;
          // Returning false leaves the tree, row and index on the session so the edit can be
          // finished after confirmation.
          if (!(dups = FileTree.findDuplicates(tree.entries, oldData, savedIndex)).isEmpty()) {
            final StringBuffer msg =
                new StringBuffer(Settings.getLangString(747));
            msg.append("\n");
            for (int i = 0; i < dups.size(); i++) {
              final Object[] dup = (Object[]) dups.elementAt(i);
              msg.append(dup[1]).append("[").append(dup[0]).append("]\n");
            }
            AppCanvas.display.update(false, session);
            AppCanvas.showMessage(msg.toString());
            // Keep the edit pending until the duplicates are confirmed.
            session.setTag(tree);
            session.setData(oldData);
            session.setIndex(savedIndex);
            return false;
          }
        }
        // A pending retry replays the remembered row into bookmarks in place of this edit.
        // Reassigning entries makes line 180 save bookmarks.
        if (Flags.pendingRetry && Flags.savedParams != null && Flags.savedIndex != -1) {
          Settings.validateEntry(entries = Settings.bookmarks, Flags.savedParams,
              Flags.savedIndex);
          Flags.pendingRetry = false;
        } else {
          final boolean renamed =
              isRequiredProperty & Settings.validateEntry(entries, oldData, savedIndex);
          if (tree != null) {
            tree.setModified(true);
          }
          if (renamed && tree != null) {
            // Entries under the old label path move to the new name. The returned list replaces
            // entries, and bookmarks are saved as well.
            entries =
                tree.renameUnder(tree.entries,
                    TextUtils.concat2(tree.getPathAt(session.tabIndex), tree.label),
                    TextUtils.concat2(tree.getPathAt(session.tabIndex), (String) oldData[1]));
            Settings.saveList(Settings.bookmarks, true);
          }
        }
        Settings.saveList(entries, true);
        final int vectorId;
        // 65535 means no view id, so there are no views to close.
        if ((vectorId = Settings.getVectorId(entries)) != 65535) {
          ViewStack.closeMatching(vectorId, false);
        }
      }
      return true;
    } catch (Exception ex) {
      return true;
    } finally {
      // Remember the edited row so a later attempt can retry it.
      Flags.pendingRetry = false;
      if (tree == null) {
        Flags.savedParams = oldData;
        Flags.savedIndex = savedIndex;
      }
    }
  }

  public static void setStatusFlags(Object[] row, Object[] previous) {
    int status;
    // Status 97 is kept when the previous row had 97, or had 83 with a valid host. Otherwise it
    // becomes 65. Slot 6 is always 28.
    if ((status = Settings.getIntAt(previous, 5)) != 97
        && (status != 83 || !Settings.isValidHost(previous))) {
      row[5] = new Integer(65);
    } else {
      row[5] = new Integer(97);
    }
    row[6] = new Integer(28);
  }

  /**
   * Collects the keys of allowedStores that are present in the request parameters.
   */
  public static void collectPresentKeys(final Flags cmd) {
    final Hashtable params = cmd.params;
    final Vector keys = new Vector();
    final Enumeration enumeration = allowedStores.keys();
    while (enumeration.hasMoreElements()) {
      String key;
      if ((key = (String) enumeration.nextElement()) != null && params.containsKey(key)) {
        keys.addElement(key);
      }
    }
    // This is replaced on every call and is empty when no key matches. Order follows Hashtable
    // enumeration, which is unspecified.
    parseCommands = new String[keys.size()];
    keys.copyInto(parseCommands);
  }

  public static void handleState(final Flags cmd) {
    final Hashtable params = cmd.params;
    final Session session = cmd.session;
    // A missing or unparsable "s" gives -1, which does nothing.
    switch (TextUtils.parseIntOrMinusOne((String) params.get("s"))) {
      case 1:
        Settings.loadLogs();
        Settings.resetStore(true);
        return;
      case 2:
        return;
      case 3:
        AppCanvas.display.showSession(session);
        Settings.resetStore(true);
        break;
      default:
        break;
    }
  }

  public static void markTabsChanged(final Flags cmd) {
    Hashtable params;
    if ((params = cmd.params).get("a") != null) {
      Settings.needsUpdate = true;
      Settings.saveGeneralState();
    }
  }

  public static void applyCacheSettings(final Flags cmd, final Session session) {
    final Hashtable params;
    String value;
    if ((value = (String) (params = cmd.params).get("a")) != null) {
      // The parsed value, 1799 by default, is clamped to 1..3600. For example, "0" becomes 1 and
      // "5000" becomes 3600. The chained assignment stores it in both cacheDuration and
      // currentScreen.
      Settings.cacheDuration =
          // set amount of time to cache resources and records
          ViewStack.getHeadAt(session.slot).currentScreen =
              Settings.clampInt(TextUtils.parseIntOrDefault(value, 1799), 1, 3600);
    }
    // A missing "b" clears bestCombo, and the config is saved either way.
    ViewStack.getHeadAt(session.slot).bestCombo = params.containsKey("b");
    Settings.saveConfig();
  }

  /**
   * Adds the selected items as bookmarks or as download jobs.
   */
  public static void applyTabOperations(final Flags cmd, final int state) {
    final Hashtable params = cmd.params;
    final Session session = cmd.session;
    final Hashtable items = (Hashtable) cmd.paramSets[10];
    final int cnt =
        TextUtils.parseIntOrDefault((String) params.get("cnt"), 0);
    boolean modified = false;
    for (int i = 0; i < cnt; i++) {
      Object item;
      // An item counts only when parameter i is present and items holds an Object[] under the same
      // key.
      if (params.get(String.valueOf(i)) != null && (item = items.get(String.valueOf(i))) != null
          && item instanceof Object[]) {
        switch (state) {
          case 53370: {
            final Object[] record =
                Settings.buildRecord(true);
            record[0] = ((Object[]) item)[0];
            record[1] = ((Object[]) item)[1];
            Settings.normalizeParams(record);
            record[9] = Settings.bookmarkPage.getPathAt(session.tabIndex);
            Settings.bookmarkPage.addEntry(record);
            break;
          }
          case 53371: {
            final String[] eventData = JobQueue.buildParams((String) ((Object[]) item)[0],
                TextUtils.nullToEmpty((String) items.get("url")), null, JobQueue.buildSavePath((String) ((Object[]) item)[0]), null, false, String
                    .valueOf(0), 2);
            if (!JobQueue.busy) {
              JobQueue.checkFolder();
            }
            // modified tracks only job additions. Bookmark additions are saved below regardless.
            modified |= JobQueue.addPending(eventData);
            break;
          }
          default:
            break;
        }
      }
    }

    switch (state) {
      case 53370: {
        Settings.saveList(Settings.bookmarkPage.entries, true);
        ViewStack.closeMatching(Settings.getVectorId(Settings.bookmarkPage.entries), false);
        // Outside the home view, a page is opened and the method returns.
        if (AppCanvas.activeView != AppCanvas.homeView) {
          session.openWithArgs(Settings.getString(49), (String) null, (String) null);
          return;
        }
        break;
      }
      case 53371:
        if (modified) {
          JobQueue.showPendingAlert();
          Settings.saveTasks();
        }
        break;
      default:
        break;
    }
  }

  public static void applyTabSelection(final Flags cmd, final int state) {
    final Hashtable params;
    final boolean[] bArray =
        new boolean[TextUtils.parseIntOrDefault((String) (params = cmd.params).get("cnt"), 0)];
    int j = 0;
    for (int i = 0; i < bArray.length; i++) {
      if ((params.get(TextUtils.concat2("settab:///", String.valueOf(i)))) != null) {
        bArray[i] = true;
        j++;
      }
    }

    // State 0 hands the selection to a background task, and state 1 jumps to the first selected
    // tab. Other states, or no selection, do nothing.
    if ((j) > 0 && state == 0) {
      ViewStack.pendingTabs = bArray;
      ViewStack.pendingCount = bArray.length;
      final BackgroundTask task = new BackgroundTask(8, false, false, false, false, false);
      ViewStack.pendingTask = task;
      Settings.runBackground(task, 5);
    } else if (j > 0 && state == 1) {
      // Go to the first selected tab.
      for (int i = 0; i < bArray.length; i++) {
        if (bArray[i] == true) {
          ViewStack.setCurrentIndex(i, false);
          break;
        }
      }
    }
  }

  public static String wrapSetPath(final String path) {
    return TextUtils.concat3("setpath///", path, ">");
  }

  public static String unwrapSetPath(final String path) {
    // Adds the prefix without the closing '>' that wrapSetPath appends.
    return TextUtils.concat2("setpath///", path);
  }

  public static String wrapSetFile(final String fileName) {
    return TextUtils.concat3("setfile///", fileName, ">");
  }

  public static String unwrapSetFile(final String fileName) {
    return TextUtils.concat2("setfile///", fileName);
  }

  public static String wrapSetTime(final String key) {
    return TextUtils.concat3("settime///", key, ">");
  }

  public static String unwrapSetTime(final String key) {
    return TextUtils.concat2("settime///", key);
  }

  public static String unwrapSetLink(final String command) {
    return TextUtils.concat2("setlink///", command);
  }

  /**
   * Returns the last index holding ifr, or -1.
   */
  public static int indexOf2(final int ifr, final int[] indexofs) {
    // Searches from the end of the array.
    for (int i = indexofs.length; --i >= 0;) {
      if (indexofs[i] == ifr) {
        return i;
      }
    }
    return -1;
  }

}
