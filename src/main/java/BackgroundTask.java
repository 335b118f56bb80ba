/**
 * Runs one deferred job on its own thread, chosen by the constructor used: each constructor stores
 * a task code and the inputs that job needs, and run() switches on that code. The default code
 * loads a page through PageLoader and reports the outcome to JobQueue. The other codes post
 * replies through the handler's session, save or sync Settings from DataStore, check for unsaved
 * work before exit, or look up bookmark titles. The exit check shares the static instance and
 * Settings.pendingFlags with other code, polling until the flags clear. After any job, even one
 * that throws, run() puts the code back to the default.
 */
public final class BackgroundTask extends Thread {

  /**
   * Starts true only for the exit-check task; run() clears it when it asks the user before
   * exiting, and quits only if it is true after the pending flags clear.
   */
  public boolean succeeded;

  private FormScreen textBox;

  /**
   * Set by the exit-check constructor; run() waits on it as the monitor and sets it to null after
   * quitting.
   */
  public static BackgroundTask instance;

  /**
   * Connection put back on the parent session by the page load and after an exit that did not
   * quit; the title lookup sends its requests through it.
   */
  public Session connection;

  private String url;

  /**
   * Query sent by task 3; stays null when the constructor was given null.
   */
  private String postData;

  /**
   * Mode passed to AppCanvas.setMode by task 13.
   */
  private int mode;

  // 16777215 selects the default page load; run() restores it when done
  private int taskCode = 16777215;

  /**
   * Supplies the session, key name and host used when replying for tasks -1, 1 and 3.
   */
  private ServerMessage handler;

  /**
   * Flags read only by task 7 to choose which parts of the state are written; needsWriteBack
   * replaces all the others.
   */
  private boolean needsSave;

  private boolean needsSync;

  private boolean needsSend;

  private boolean needsReport;

  private boolean needsWriteBack;

  /**
   * Default page-load task for this connection and URL.
   */
  public BackgroundTask(Session conn, String url) {
    this.connection = conn;
    this.url = url;
  }

  public BackgroundTask(ServerMessage handler, String url) {
    this.taskCode = -1;
    this.handler = handler;
    this.url = url;
  }

  /**
   * Task 12 hands the URL to DataStore.processUrl.
   */
  public BackgroundTask(int skip, String url) {
    this.taskCode = 12;
    this.url = url;
  }

  public BackgroundTask(ServerMessage handler, String url, String postData) {
    this.taskCode = 3;
    this.handler = handler;
    this.url = url;
    if (postData != null) {
      this.postData = postData;
    }
  }

  public BackgroundTask(FormScreen textBox) {
    this.taskCode = 2;
    this.textBox = textBox;
  }

  /**
   * Exit-check task; the instance is published here, before the thread runs, so other code can
   * reach it while run() waits.
   */
  public BackgroundTask(Session sysConn) {
    this.taskCode = 4;
    this.succeeded = true;
    BackgroundTask.instance = this;
    this.connection = sysConn;
  }

  /**
   * Any code, with the flags used by task 7.
   */
  public BackgroundTask(int code, boolean saveFlag, boolean syncFlag, boolean sendFlag, boolean reportFlag, boolean writeBackFlag) {
    this.taskCode = code;
    this.needsSave = saveFlag;
    this.needsSync = syncFlag;
    this.needsSend = sendFlag;
    this.needsReport = reportFlag;
    this.needsWriteBack = writeBackFlag;
  }

  public BackgroundTask(int skip, ServerMessage handler) {
    this.taskCode = 1;
    this.handler = handler;
  }

  /**
   * Any code with a session, such as 10 for the bookmark title lookup.
   */
  public BackgroundTask(int code, Session conn) {
    this.taskCode = code;
    this.connection = conn;
  }

  public BackgroundTask(int skip, int mode) {
    this.taskCode = 13;
    this.mode = mode;
  }

  public final void run() {
    try {
      switch (this.taskCode) {
      default:
        AppCanvas.parentSession.setConnection(this.connection);
        // Loads into the topmost view found by ViewStack.findTop; the boolean outcome goes to
        // JobQueue for jobs 1 and 2 alike.
        boolean fetched = PageLoader.load(ViewStack.findTop(null, false), this.url, this);
        JobQueue.onTaskDone(1, false, fetched);
        JobQueue.onTaskDone(2, false, fetched);
        break;
      case -1:
        if (DataStore.matches(this.handler.session, this.url, this.handler.host)) {
          // 47 is the '/' character, so only the text after the last slash is sent as u; a URL
          // ending in /abc gives the args s=1&u=abc.
          String reportResult = this.url.substring(this.url.lastIndexOf(47) + 1);
          this.handler.session.openWithArgs(Settings.textOf(60), this.handler.keyName, TextUtils.concat2("s=1&u=", reportResult));
        }
        // Cleared whether or not the match succeeded.
        this.handler.completed = false;
        break;
      case 1:
        this.handler.session.openWithArgs(Settings.textOf(60), this.handler.keyName, "s=0");
        break;
      case 2:
        this.textBox.setString(this.textBox.getPhoneNumber());
        break;
      case 3:
        // Selects the store entry for the URL only when the store is writable and the URL is
        // non-empty.
        if (!DataStore.readOnly && TextUtils.isNotEmpty(this.url)) {
          DataStore.currentEntry = DataStore.findEntry(this.url);
        }
        this.handler.session.openWithArgs(Settings.textOf(60), this.handler.keyName, this.postData);
        break;
      case 4:
        // Each kind of unsaved work sets its own bit in pendingFlags: 1 for a dirty bookmark page,
        // 2 for a dirty active screen, 4 for any view stack with an active card.
        if (Settings.bookmarkPage != null && Settings.bookmarkPage.dirty) {
          Settings.pendingFlags |= 1;
        }
        if (Settings.activeScreen != null && Settings.activeScreen.dirty) {
          Settings.pendingFlags |= 2;
        }
        boolean hasActiveCard = false;
        if (ViewStack.stacks != null) {
          for (int s = 0; s < ViewStack.stacks.length; s++) {
            if (ViewStack.isActiveAt(s)) {
              hasActiveCard = true;
              break;
            }
          }
        }
        if (hasActiveCard) {
          Settings.pendingFlags |= 4;
        }
        // Asks only when prompting is on or a card is active, a parent session exists and some bit
        // is set; otherwise the flags are cleared so the wait below ends at once.
        if ((Settings.promptOnExit || (Settings.pendingFlags & 0x4) != 0) && AppCanvas.parentSession != null && (Settings.pendingFlags > 0)) {
          this.succeeded = false;
          Session.openUrlOnly(Settings.textOf(531));
        } else {
          Settings.pendingFlags = 0;
        }
        // wait until every pending item has been answered
        while (Settings.pendingFlags != 0) {
          Settings.waitOn(instance, 500);
        }
        // Still false after the wait keeps the app running on the saved connection; true quits and
        // drops the shared instance.
        if (!this.succeeded) {
          AppCanvas.parentSession.setConnection(this.connection);
        } else {
          Settings.quit(true);
          instance = null;
        }
        break;
      case 5:
        Settings.resetServer();
        break;
      case 6:
        break;
      case 7:
        // Write-back exports the whole store into Settings and saves it, skipping the selective
        // steps; otherwise each set flag copies one part and a single commit follows.
        if (this.needsWriteBack) {
          Settings.setData(DataStore.exportData());
          Settings.save();
        } else {
          if (this.needsSave) {
            Settings.saveMainState(false);
            Settings.writeStateRecord();
          }
          if (this.needsSync) {
            Settings.setRows(DataStore.loadRows());
            AppCanvas.parentSession.setBackend(null);
          }
          if (this.needsSend) {
            Settings.applySendData(DataStore.readSendData());
          }
          if (this.needsReport) {
            Settings.applyReportData(DataStore.readReportData());
            AppCanvas.refresh();
          }
          Settings.commit();
        }
        // Both branches end by clearing the busy state and showing message 999.
        AppCanvas.instance.setBusy(false, null);
        AppCanvas.showMessage("", Settings.getLangString(999), 0);
        break;
      case 8:
        ViewStack.processPending();
        break;
      case 9:
        break;
      case 10:
        // Set before the walk; if it is cleared while the walk runs, the walk stops before the
        // next row and the current wait ends early.
        Flags.stopRequested = true;
        try {
          for (int rowIdx = 0;; rowIdx++) {
            if (rowIdx >= Settings.bookmarks.size() || !Flags.stopRequested) break;
            Object[] rowData = Settings.getRecord2(Settings.bookmarks, rowIdx);
            if (rowData == null || !TextUtils.isNotEmpty((String) rowData[0]) || ((String) rowData[0]).equals("www.")) {
              continue;
            }
            long waitStart = System.currentTimeMillis();
            // Cleared so a result left from an earlier row is not taken for this one.
            Flags.lastResult = null;
            this.connection.openWithArgs(TextUtils.concat3("server:gettitle", "?u=", Url.encode((String) rowData[0], true)), (String) null, (String) null);
            // Waits in 50 ms steps while the page or a player is still busy, until a stop request
            // or Settings.readTimeoutMs passes since this row began.
            while ((this.connection.getPage() != null || ViewStack.findPlayableIn(this.connection) != null) && Flags.stopRequested && System.currentTimeMillis() - waitStart < Settings.readTimeoutMs) {
              Settings.waitOn(this, 50);
            }
            // Only a result that arrived before the wait ended updates columns 1 and 2 of the row,
            // which is then stored back at the same index.
            if (Flags.lastResult != null) {
              rowData[1] = Flags.lastResult[1];
              rowData[2] = Flags.lastResult[2];
              Settings.putAt(Settings.bookmarks, rowData, rowIdx);
              ViewStack.closeMatching(45056, false);
            }
          }
        } catch (Exception e) {
          // a failure ends the title lookup for the remaining rows
        }
        // The list is saved even when the walk stopped early or failed.
        Flags.stopRequested = false;
        Settings.saveList(Settings.bookmarks, true);
        break;
      case 11:
        AppCanvas.parentSession.closePopup();
        break;
      case 12:
        DataStore.processUrl(this.url);
        break;
      case 13:
        AppCanvas.setMode(this.mode);
        break;
      }
    } finally {
      this.taskCode = 16777215;
    }
  }
}
