/**
 * Runs one queued job on its own thread; the constructor used picks taskCode, and run() switches
 * on it. Any code not listed in the switch falls to the default page load.
 */
public final class BackgroundTask extends Thread {

  public boolean succeeded;

  private FormScreen textBox;

  public static BackgroundTask instance;

  public Session connection;

  private String url;

  private String postData;

  private int mode;

  // 16777215 selects the default page load; run() restores it when done
  private int taskCode = 16777215;

  private Flags handler;

  private boolean needsSave;

  private boolean needsSync;

  private boolean needsSend;

  private boolean needsReport;

  private boolean needsWriteBack;

  public BackgroundTask(Session conn, String url) {
    this.connection = conn;
    this.url = url;
  }

  public BackgroundTask(Flags handler, String url) {
    this.taskCode = -1;
    this.handler = handler;
    this.url = url;
  }

  public BackgroundTask(int skip, String url) {
    this.taskCode = 12;
    this.url = url;
  }

  public BackgroundTask(Flags handler, String url, String postData) {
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
   * Exit check. Registers itself as the shared instance so other code can wait on it and clear
   * pendingFlags; succeeded starts true and turns false only if a prompt is shown.
   */
  public BackgroundTask(Session sysConn) {
    this.taskCode = 4;
    this.succeeded = true;
    BackgroundTask.instance = this;
    this.connection = sysConn;
  }

  public BackgroundTask(int code, boolean saveFlag, boolean syncFlag, boolean sendFlag, boolean reportFlag, boolean writeBackFlag) {
    this.taskCode = code;
    this.needsSave = saveFlag;
    this.needsSync = syncFlag;
    this.needsSend = sendFlag;
    this.needsReport = reportFlag;
    this.needsWriteBack = writeBackFlag;
  }

  public BackgroundTask(int skip, Flags handler) {
    this.taskCode = 1;
    this.handler = handler;
  }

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
        MainScreen.activeSession.setConnection(this.connection);
        // The fetched result is passed to both job slots, so they finish with the same outcome.
        boolean fetched = PageLoader.load(WindowManager.findTop(null, false), this.url, this);
        JobQueue.onTaskDone(1, false, fetched);
        JobQueue.onTaskDone(2, false, fetched);
        break;
      case -1:
        if (DataStore.matches(this.handler.session, this.url, this.handler.host)) {
          // 47 is '/', so only the text after the last slash is sent; a url with no slash is sent
          // whole.
          String reportResult = this.url.substring(this.url.lastIndexOf(47) + 1);
          this.handler.session.openWithArgs(Resources.getString(60), this.handler.keyName, TextUtils.concat2("s=1&u=", reportResult));
        }
        // Cleared whether or not the match succeeded.
        this.handler.completed = false;
        break;
      case 1:
        this.handler.session.openWithArgs(Resources.getString(60), this.handler.keyName, "s=0");
        break;
      case 2:
        this.textBox.setString(this.textBox.currentText());
        break;
      case 3:
        if (!DataStore.readOnly && TextUtils.isNotEmpty(this.url)) {
          DataStore.currentEntry = DataStore.findEntry(this.url);
        }
        this.handler.session.openWithArgs(Resources.getString(60), this.handler.keyName, this.postData);
        break;
      case 4:
        if (Resources.sourceTree != null && Resources.sourceTree.dirty) {
          Resources.pendingFlags |= 1;
        }
        if (Resources.targetTree != null && Resources.targetTree.dirty) {
          Resources.pendingFlags |= 2;
        }
        boolean hasActiveCard = false;
        if (WindowManager.stacks != null) {
          for (int s = 0; s < WindowManager.stacks.length; s++) {
            if (WindowManager.isActiveAt(s)) {
              hasActiveCard = true;
              break;
            }
          }
        }
        if (hasActiveCard) {
          Resources.pendingFlags |= 4;
        }
        // Prompts only when there is an active session and something is pending, and either the
        // user asked to be prompted or a card is active. Otherwise the flags are cleared so the
        // wait loop below exits at once.
        if ((Resources.promptOnExit || (Resources.pendingFlags & 0x4) != 0) && MainScreen.activeSession != null && (Resources.pendingFlags > 0)) {
          this.succeeded = false;
          Session.openUrlOnly(Resources.getString(531));
        } else {
          Resources.pendingFlags = 0;
        }
        // wait until every pending item has been answered
        while (Resources.pendingFlags != 0) {
          Resources.waitFor(instance, 500);
        }
        // If the prompt was shown the app keeps running on this connection; quitting happens only
        // when no prompt was needed.
        if (!this.succeeded) {
          MainScreen.activeSession.setConnection(this.connection);
        } else {
          Resources.quit(true);
          instance = null;
        }
        break;
      case 5:
        Resources.reset();
        break;
      case 6:
        break;
      case 7:
        // A full write-back replaces the selective flushes below; the two branches never both run.
        if (this.needsWriteBack) {
          Resources.setData(DataStore.exportData());
          Resources.save();
        } else {
          if (this.needsSave) {
            Resources.flushSettings();
            Resources.flushState();
          }
          if (this.needsSync) {
            Resources.setRows(DataStore.loadRows());
            MainScreen.activeSession.setBackend(null);
          }
          if (this.needsSend) {
            Resources.applySendData(DataStore.readSendData());
          }
          if (this.needsReport) {
            Resources.applyReportData(DataStore.readReportData());
            MainScreen.refresh();
          }
          Resources.commit();
        }
        Resources.setBusy(false);
        MainScreen.showMessage("", Resources.getMessage(999), 0);
        break;
      case 8:
        WindowManager.processPending();
        break;
      case 9:
        break;
      case 10:
        Flags.stopRequested = true;
        try {
          // Stops when rows run out or when stopRequested is cleared elsewhere, which cancels the
          // lookup between rows.
          for (int rowIdx = 0;; rowIdx++) {
            if (rowIdx >= Resources.pendingList.size() || !Flags.stopRequested) break;
            Object[] rowData = Resources.getRow(Resources.pendingList, rowIdx);
            if (rowData == null || !TextUtils.isNotEmpty((String) rowData[0]) || ((String) rowData[0]).equals("www.")) {
              continue;
            }
            long waitStart = System.currentTimeMillis();
            Flags.lastResult = null;
            this.connection.openWithArgs(TextUtils.concat3("server:gettitle", "?u=", Resources.encodeUrl((String) rowData[0])), (String) null, (String) null);
            // Waits in 50 ms steps while the page or a player is still busy, until a stop request
            // or Resources.timeoutMs passes since this row began.
            while ((this.connection.getPage() != null || WindowManager.findPlayableIn(this.connection) != null) && Flags.stopRequested && System.currentTimeMillis() - waitStart < Resources.timeoutMs) {
              Resources.waitFor(this, 50);
            }
            // lastResult was cleared before the request, so a non-null value belongs to this row.
            if (Flags.lastResult != null) {
              rowData[1] = Flags.lastResult[1];
              rowData[2] = Flags.lastResult[2];
              Resources.storeRow(rowData, rowData);
              WindowManager.closeMatching(45056, false);
            }
          }
        } catch (Exception e) {
          // a failure ends the title lookup for the remaining rows
        }
        Flags.stopRequested = false;
        Resources.updateRow(Resources.pendingList, true);
        break;
      case 11:
        MainScreen.activeSession.closePopup();
        break;
      case 12:
        DataStore.processUrl(this.url);
        break;
      case 13:
        MainScreen.setMode(this.mode);
        break;
      }
    } finally {
      // Restored even if a case throws, so reusing this object runs the default page load.
      this.taskCode = 16777215;
    }
  }
}
