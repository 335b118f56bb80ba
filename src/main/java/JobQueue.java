/*
 * Keeps the download queue in static state: activeTasks holds DownloadTask objects in priority
 * order, and pendingTasks holds String[] parameter arrays waiting for a free slot. enqueue turns a
 * parameter array into a task and starts its thread. applyConfig and startNextReady feed waiting
 * work in while fewer than maxActive tasks count as active. writeTask/readTask and
 * writeStrings/readStrings define the saved record layouts, and each pair must keep the same field
 * order. checkFolder or reload should run first, because several methods use the lists without a
 * null check.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

/**
 * Although it extends DownloadTask, the queue logic is all static; an instance adds only a
 * progress panel and exposes the inherited state.
 */
public final class JobQueue extends DownloadTask {
   public static int fetchMode = 2;
   /**
    * Bits 1 and 2 are tested by hasFlagOne and hasFlagTwo; applyParams parses it with
    * parseIntOrMinusOne, so unparsable text gives -1, which sets both bits.
    */
   public static int flags2 = 1;
   public static boolean allowResume;
   public static boolean allowRedirect = true;
   public static boolean autoStart;
   public static boolean keepScreenOn;
   public static boolean showProgress = true;
   public static boolean autoRemove;
   public static String baseUrl = "";
   public static String defaultName;
   /**
    * One-shot override for the save path: buildSavePath returns it once and resets it to "".
    */
   public static String pendingPath = "";
   public static String saveDir;
   public static long lastTick2;
   public static boolean loaded = false;
   public static boolean ready;
   /**
    * DownloadTask objects whose list order sets their priorities (see isMultipart); countActive,
    * countFinished, isMultipart and stopAll lock on this Vector.
    */
   public static Vector activeTasks;
   /**
    * String[] parameter arrays in buildParams layout, moved into activeTasks by applyConfig.
    */
   public static Vector pendingTasks;
   /**
    * Panel whose selectedIndex is the selected position in activeTasks; getCurrentTask and the
    * select methods read it without a null check.
    */
   public static TransferPanel listCursor;
   public static boolean running;
   public static long lastCheck;
   public static boolean suspended;
   public static boolean needsSave;
   public static boolean hasScheduled;
   public static String extraInfo;
   public static boolean hidden;
   public static int pendingIndex;
   public static boolean notifyOnDone;
   /**
    * Passed to AppCanvas.vibrate by onTaskDone when notifyOnDone is set.
    */
   public static int notifyDelay = 500;
   public static int notifyMode;
   public static String rangeDefault = "90,500";
   public static String rangeAlt = "90,500";
   public static String hexTableA = "FE01FD3F540457045704FF04540457045704FF0452045204540452045004";
   public static String hexTableB = "FE01FD3F540457045704FF04540457045704FF0452045204540452045004";
   public static String lastUrl;
   public static String lastTitle;
   public static int retryCount2;
   public static MediaScreen notifier;
   public static boolean initialized;
   /**
    * Cap on countActive, checked by enqueue, applyConfig and startNextReady.
    */
   public static byte maxActive = 3;
   public static boolean stopped;
   // download form options "g", "i" and "o"=3
   public static boolean paused;
   public static boolean groupEnabled;
   public static boolean pendingStop;
   public static boolean dateRequired;

   public TransferPanel progress;

   public int getState() {
      return this.state;
   }

   /**
    * Created by startRefresh and cleared by stopRefresh; a timer exists only while refreshTimer is
    * non-null.
    */
   private static Job refreshJob;
   private static Timer refreshTimer;
   /**
    * The fast flag of the current timer; startRefresh compares it to decide whether the running
    * timer must be replaced.
    */
   private static boolean intervalLong;
   /**
    * Used only as a monitor for the 100 ms pauses in applyConfig.
    */
   private static final Object lock = new Object();
   
   /**
    * Picks a download folder only when none is set: the first file-system root when one exists,
    * otherwise a fixed path chosen by platformType and platformVariant. It then makes sure both
    * task lists exist.
    */
   public static void checkFolder() {
      initialized = true;
      ready = true;
      Settings.closeHistoryInputStream = false;
      String[] roots;
      if(TextUtils.isEmpty(Settings.downloadFolder)) {
         if((roots = FileFactory.rootNames()) != null && roots.length > 0) {
            Settings.downloadFolder = roots[0];
         }

         if(TextUtils.isEmpty(Settings.downloadFolder)) {
            // Kept as "/" for platform types not matched below and for variant -1 under type 3.
            String folder = "/";
            if(Settings.platformType != 1 && Settings.platformType != 5) {
               if(Settings.platformType == 2) {
                  folder = "0:/";
               } else if(Settings.platformType == 3) {
                  if(Settings.platformVariant == 1) {
                     folder = "c/";
                  } else if(Settings.platformVariant == 2) {
                     folder = "0:/";
                  } else if(Settings.platformVariant == -1) {
                     ;
                  } else {
                     folder = "c:/";
                  }
               } else if(Settings.platformType == 4) {
                  folder = "RMS:/";
               }
            } else {
               folder = "a/";
            }

            Settings.downloadFolder = folder;
         }
      }

      ensureLists();
   }

   /**
    * Creates each list only when null, so repeated calls, as from reload, keep existing entries.
    */
   private static void ensureLists() {
      Settings.initFileSystem();
      if(activeTasks == null) {
         activeTasks = new Vector(0);
      }

      if(pendingTasks == null) {
         pendingTasks = new Vector(0);
      }

   }

   /**
    * Returns null when available covers required; otherwise a newline-separated message of
    * language strings 336 and 337 followed by the two numbers. The header depends on the case: for
    * available 100 and required 200 on a platform other than 4, with file access and partial
    * false, it is string 335. With partial true it is 339 plus a trailing 340. On platform 4 or
    * without file access it is 338.
    */
   protected static String buildProgressText(long available, long required, boolean partial) {
      StringBuffer buffer = new StringBuffer(0);
      if(available < required) {
         if(Settings.platformType != 4 && !partial && !Settings.noFileAccess) {
            return buffer.append(Settings.getLangString(335)).append('\n').append(Settings.getLangString(336)).append(available).append('\n').append(Settings.getLangString(337)).append(required).toString();
         } else {
            return Settings.platformType != 4 && !Settings.noFileAccess?buffer.append(Settings.getLangString(339)).append('\n').append(Settings.getLangString(336)).append(available).append('\n').append(Settings.getLangString(337)).append(required).append('\n').append(Settings.getLangString(340)).toString():buffer.append(Settings.getLangString(338)).append('\n').append(Settings.getLangString(336)).append(available).append('\n').append(Settings.getLangString(337)).append(required).toString();
         }
      } else {
         return null;
      }
   }

   /**
    * Returns the current page URL without its scheme, or defaultName when that text has a special
    * prefix; returns null when no session page exists.
    */
   public static String getDefaultName() {
      if(AppCanvas.instance.currentSession != null && AppCanvas.instance.currentSession.page != null) {
         String name;
         return !TextUtils.isSpecialPrefix(name = Settings.stripScheme(AppCanvas.instance.currentSession.page.getUrl(), true))?name:JobQueue.defaultName;
      }
      return null;
   }

   /**
    * A pending path wins; otherwise the folder is joined with the file name taken from the URL,
    * minus its query.
    */
   public static String buildSavePath(String url) {
      String path = JobQueue.pendingPath;
      JobQueue.pendingPath = "";
      String defaultPath = TextUtils.concat2(Settings.downloadFolder, Url.stripQuery(DataStore.nameFromUrl(url)));
      return TextUtils.isEmpty(path)?defaultPath:path;
   }

   public static void applyParams(String[] params) {
      AppCanvas.instance.currentSession.loadState = 0;
      AppCanvas.instance.showScreen(false, AppCanvas.instance.currentSession);
      if(params == null || TextUtils.nullToEmpty(params[0]).length() <= 0 || "http://".equals(params[0])) {
         return;
      }

      JobQueue.baseUrl = params[0];
      JobQueue.defaultName = TextUtils.nullToEmpty(params[1]);
      JobQueue.saveDir = TextUtils.nullToEmpty(params[2]);
      JobQueue.pendingPath = Url.decodeQuery(TextUtils.nullToEmpty(params[3]));
      JobQueue.flags2 = TextUtils.parseIntOrMinusOne(params[4]);
      JobQueue.allowResume = TextUtils.isTrueString(params[5]);
      JobQueue.allowRedirect = TextUtils.isTrueString(params[6]);
      JobQueue.extraInfo = params[7];
      JobQueue.hidden = TextUtils.isTrueString(params[8]);
      JobQueue.fetchMode = TextUtils.parseIntOrDefault(params[params.length - 1], 2);
   }

   /**
    * With start true the task joins activeTasks in mode 1. It goes to the front when
    * queueInsertMode is nonzero and the list is not empty, otherwise to the end, and priorities
    * are then renumbered. With start false it is only given mode 2 and is not listed.
    */
   public static synchronized boolean enqueue(String[] params, boolean start, int index, boolean silent) {
      DownloadTask task = new DownloadTask(params, start, silent);
      if(start) {
         task.mode = 1;
         // index -1 marks a restart; applyConfig always passes an index of at least 0, so drained
         // tasks never get this flag.
         task.restartPending = index == -1;
         if(Settings.queueInsertMode != 0 && !activeTasks.isEmpty()) {
            activeTasks.insertElementAt(task, 0);
         } else {
            activeTasks.addElement(task);
         }

         isMultipart();
         Settings.pauseEnabled = true;
         long scheduledAt;
         // params[9] holds a scheduled time; a time later than now becomes the task's limit and
         // starts the minute-interval refresh.
         if((scheduledAt = TextUtils.parseLongOrDefault(params[9], -1L)) > TextUtils.currentAdjustedTime()) {
            task.setLimit(scheduledAt);
            startRefresh(false);
         }

         // Checked after the task has joined the list, so going over maxActive aborts this new
         // task rather than an older one; it stays in the list.
         if(countActive() > JobQueue.maxActive) {
            task.abort();
         }
      } else {
         task.mode = 2;
      }

      // The thread starts even for an aborted task; the result, whether the task is still
      // unfinished, tells applyConfig whether to keep draining.
      Settings.startThreadWithPriority(task, Settings.startTaskFlag);
      return !task.isFinished();
   }

   /**
    * Moves pending arrays into enqueue while the queue is running, not stopped and under
    * maxActive, pausing 100 ms before each step. Null entries are skipped, and a false result from
    * enqueue ends the loop. Tasks are saved afterwards only when pauseEnabled is set, which
    * enqueue always does.
    */
   public static synchronized void applyConfig(boolean silent) {
      if(JobQueue.running && pendingTasks != null && !JobQueue.stopped) {
         int index = 0;

         while(index < pendingTasks.size() && countActive() < JobQueue.maxActive) {
            Settings.waitOn(lock, 100);
            if(pendingTasks.elementAt(index) != null) {
               String[] params = (String[])pendingTasks.elementAt(index);
               pendingTasks.removeElementAt(index);
               pendingTasks.trimToSize();
               if(!enqueue(params, true, index, silent)) {
                  break;
               }

               // The removal shifted the next entry into this slot; stepping back makes the
               // ++index below look at it again.
               --index;
            }

            ++index;
         }

         if(Settings.pauseEnabled) {
            Settings.saveTasks();
         }

      }
   }

   /**
    * Restarts at most one task per call: the first finished one with no positive limit, found
    * while under maxActive. Returns false when stopped or when none qualifies.
    */
   protected static boolean startNextReady() {
      if(JobQueue.stopped) {
         return false;
      } else {
         for(int index = 0; index < activeTasks.size() && countActive() < JobQueue.maxActive; ++index) {
            DownloadTask task;
            if((task = (DownloadTask)activeTasks.elementAt(index)) != null && task.isFinished() && task.limit <= 0L) {
               task.reset();
               Settings.startThreadWithPriority(task, Settings.startTaskFlag);
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Reuses listCursor when its screen is still on the stack, otherwise builds a new panel on the
    * current session. When the lookup returns 1 and the screen has a page, the screen first steps
    * back in its history.
    */
   public static void download(boolean force) {
      if(listCursor == null || listCursor.screen == null || Settings.findScreenInStack(listCursor.screen, false) == 0) {
         listCursor = null;
         (listCursor = new TransferPanel(AppCanvas.instance.currentSession)).selected = false;
      } else {
         if(Settings.findScreenInStack(listCursor.screen, false) == 1) {
            if(listCursor.screen.page != null && listCursor.screen.getPage() != null) {
               listCursor.screen.goToHistory(-1, -1);
            }

            Settings.findScreenInStack(listCursor.screen, false);
         }

         listCursor.screen = AppCanvas.instance.currentSession;
      }
   }

   /**
    * Needs listCursor to be set, as download leaves it.
    */
   public static void markBusy() {
      AppCanvas.instance.currentSession.loadState = 0;
      listCursor.screen.goToHistory(-1, -1);
   }

   /**
    * Acts only for the task whose index matches pendingIndex: busy state is cleared, and vibration
    * and sound feedback follow only when the task was not cancelled.
    */
   protected static void onTaskDone(int index, boolean cancelled, boolean success) {
      if(JobQueue.pendingIndex == index) {
         AppCanvas.instance.setBusy(false, null);
         if(!cancelled) {
            if(JobQueue.notifyOnDone) {
               AppCanvas.vibrate(JobQueue.notifyDelay);
            }

            if(JobQueue.notifyMode != 0) {
               MediaScreen.playConfigured(success);
            }
         }
      }

   }

   /**
    * Counts running tasks plus those in state -1, so tasks in that state also count against
    * maxActive. It scans from the end while holding the list's lock.
    */
   public static int countActive() {
      int count = 0;
      if(activeTasks != null) {
         synchronized(activeTasks) {
            int index = activeTasks.size();

            while(true) {
               --index;
               if(index < 0) {
                  break;
               }

               Object item;
               if((item = activeTasks.elementAt(index)) != null && (((DownloadTask)item).isRunning() || ((DownloadTask)item).state == -1)) {
                  ++count;
               }
            }
         }
      }

      return count;
   }

   /**
    * Same backward scan under the list lock, counting tasks that report isFinished.
    */
   public static int countFinished() {
      int count = 0;
      if(activeTasks != null) {
         synchronized(activeTasks) {
            int index = activeTasks.size();

            while(true) {
               --index;
               if(index < 0) {
                  break;
               }

               Object item;
               if((item = activeTasks.elementAt(index)) != null && ((DownloadTask)item).isFinished()) {
                  ++count;
               }
            }
         }
      }

      return count;
   }

   // Renumbers the priorities of the queued tasks in list order, starting at 1.
   protected static void isMultipart() {
      if(activeTasks != null) {
         synchronized(activeTasks) {
            short priority = 0;

            for(int index = 0; index < activeTasks.size(); ++index) {
               DownloadTask task;
               if((task = (DownloadTask)activeTasks.elementAt(index)) != null) {
                  task.priority = ++priority;
               }
            }

         }
      }
   }

   /**
    * Clears running before the loop and sets stopped after it, which blocks applyConfig and
    * startNextReady. With abortRunning true running tasks are aborted and the rest paused; with
    * false every task is paused.
    */
   public static void stopAll(boolean abortRunning) {
      if(activeTasks != null) {
         JobQueue.running = false;
         synchronized(activeTasks) {
            for(int index = 0; index < activeTasks.size(); ++index) {
               DownloadTask task;
               if((task = (DownloadTask)activeTasks.elementAt(index)) != null) {
                  if(abortRunning && task.isRunning()) {
                     task.abort();
                  } else {
                     task.pause();
                  }
               }
            }
         }

         JobQueue.stopped = true;
      }
   }

   /**
    * Returns null for a selection outside the list; needs listCursor to be set whenever
    * activeTasks exists.
    */
   public static DownloadTask getCurrentTask() {
      return activeTasks != null && listCursor.selectedIndex >= 0 && listCursor.selectedIndex < activeTasks.size()?(DownloadTask)activeTasks.elementAt(listCursor.selectedIndex):null;
   }

   /**
    * Builds an 18-field text view of a task, or null for a null task. Field 7 is "start-end" with
    * the end left empty when rangeEnd is -1, e.g. 0 and -1 give "0-", 0 and 499 give "0-499".
    * Fields 13 and 15 are empty when their values are 0, and field 14 prefers lastStart over
    * elapsedMs.
    */
   public static String[] getFileName(DownloadTask task) {
      if(task != null) {
         String[] fields;
         (fields = new String[18])[0] = task.url;
         fields[1] = task.user;
         fields[2] = task.cookie;
         fields[3] = TextUtils.concat2(task.folder, task.filePath);
         fields[4] = String.valueOf(task.flags);
         fields[5] = String.valueOf(task.resuming);
         fields[6] = String.valueOf(task.autoRename);
         fields[7] = TextUtils.concat3(String.valueOf(task.rangeStart), "-", task.rangeEnd == -1L?"":String.valueOf(task.rangeEnd));
         fields[8] = String.valueOf(task.resumable);
         fields[9] = String.valueOf(task.bytesDone);
         fields[10] = String.valueOf(task.totalBytes);
         fields[11] = String.valueOf(task.priority);
         fields[12] = String.valueOf(task.finishedFlag);
         fields[13] = task.startedAt != 0L?String.valueOf(task.startedAt):"";
         fields[14] = String.valueOf(task.lastStart != 0L?task.lastStart:task.elapsedMs);
         fields[15] = task.limit != 0L?String.valueOf(task.limit):"";
         fields[16] = TextUtils.concat10("ct:ce:s:e:t ", String.valueOf(task.retryCount), ":", String.valueOf(task.errorCount), ":", String.valueOf(task.state), ":", String.valueOf(task.step), ":", task.logText);
         fields[17] = String.valueOf(task.connections);
         return fields;
      } else {
         return null;
      }
   }

   /**
    * Stops the queue, removes every task and saves the now-empty list. The index steps back after
    * each removal because later entries shift down.
    */
   public static void shutdown(boolean resetStreams) {
      JobQueue.stopped = true;
      JobQueue.running = false;
      if(listCursor != null) {
         listCursor.stopTimer();
      }

      for(int index = 0; activeTasks != null && index < activeTasks.size(); ++index) {
         if(removeTask(index, resetStreams)) {
            --index;
         }
      }

      Settings.pauseEnabled = true;
      Settings.saveTasks();
   }

   /**
    * Index -1 means the selected task; an index past the end returns false. The task is stopped
    * before removal, and priorities are renumbered so they stay consecutive.
    */
   public static boolean removeTask(int index, boolean resetStream) {
      DownloadTask task = null;
      if(index == -1) {
         task = getCurrentTask();
      } else if(index < activeTasks.size()) {
         task = (DownloadTask)activeTasks.elementAt(index);
      }

      if(task != null) {
         task.stop();
         activeTasks.removeElement(task);
         isMultipart();
         if(resetStream) {
            task.resetStream();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Creates the list lazily and always returns true; it only sets pauseEnabled and does not save.
    */
   public static boolean addPending(String[] params) {
      if(pendingTasks == null) {
         pendingTasks = new Vector(1);
      }

      pendingTasks.addElement(params);
      Settings.pauseEnabled = true;
      return true;
   }

   /**
    * Unlike addPending, saves at once so the cleared list is persisted.
    */
   public static void clearPending() {
      if(pendingTasks != null) {
         pendingTasks.removeAllElements();
         Settings.pauseEnabled = true;
         Settings.saveTasks();
      }

   }

   public static void showPendingAlert() {
      String message = TextUtils.concat4(Settings.getLangString(0), " [", String.valueOf(pendingTasks.size()), "]");
      AppCanvas.showAlert(400, Settings.getLangString(556), message, 3);
   }

   /**
    * Field order must match readTask exactly. Priority is not written; readTask gets it from its
    * caller. hasScheduled is only ever OR-ed here, so it stays true across writes until
    * stopRefresh(false) clears it.
    */
   public static void writeTask(DataOutputStream out, DownloadTask task) throws IOException {
      out.writeUTF(TextUtils.nullToEmpty(task.url));
      out.writeUTF(TextUtils.nullToEmpty(task.user));
      out.writeUTF(TextUtils.nullToEmpty(task.cookie));
      out.writeUTF(TextUtils.nullToEmpty(task.fileName));
      out.writeUTF(TextUtils.nullToEmpty(task.filePath));
      out.writeUTF(TextUtils.nullToEmpty(task.folder));
      out.writeLong(task.rangeStart);
      out.writeLong(task.rangeEnd);
      out.writeBoolean(task.resumable);
      out.writeByte(task.flags);
      out.writeBoolean(task.resuming);
      out.writeBoolean(task.autoRename);
      out.writeBoolean(task.valid);
      out.writeLong(task.startedAt);
      out.writeLong(task.elapsedMs);
      out.writeLong(task.bytesDone);
      out.writeLong(task.totalBytes);
      out.writeByte(task.state);
      out.writeByte(task.step);
      out.writeLong(task.limit);
      JobQueue.hasScheduled |= task.limit > 0L;
      // Written as text; readTask parses it back with 2 as default.
      out.writeUTF(String.valueOf(task.connections));
   }

   /**
    * Expects exactly 11 elements in buildParams order; nulls are written as "", so readStrings
    * returns "" where null was.
    */
   public static void writeStrings(DataOutputStream out, String[] params) throws IOException {
      out.writeUTF(TextUtils.nullToEmpty(params[0]));
      out.writeUTF(TextUtils.nullToEmpty(params[1]));
      out.writeUTF(TextUtils.nullToEmpty(params[2]));
      out.writeUTF(TextUtils.nullToEmpty(params[3]));
      out.writeUTF(TextUtils.nullToEmpty(params[4]));
      out.writeUTF(TextUtils.nullToEmpty(params[5]));
      out.writeUTF(TextUtils.nullToEmpty(params[6]));
      out.writeUTF(TextUtils.nullToEmpty(params[7]));
      out.writeUTF(TextUtils.nullToEmpty(params[8]));
      out.writeUTF(TextUtils.nullToEmpty(params[9]));
      out.writeUTF(TextUtils.nullToEmpty(params[10]));
   }

   /**
    * Reads the fields in writeTask order; the caller supplies the priority, which is not stored.
    */
   public static DownloadTask readTask(DataInputStream in, short priority) throws IOException {
      DownloadTask task;
      (task = new DownloadTask()).priority = priority;
      task.url = in.readUTF();
      task.user = in.readUTF();
      task.cookie = in.readUTF();
      task.fileName = in.readUTF();
      task.filePath = in.readUTF();
      task.folder = in.readUTF();
      task.rangeStart = in.readLong();
      task.rangeEnd = in.readLong();
      task.resumable = in.readBoolean();
      task.flags = in.readByte();
      task.resuming = in.readBoolean();
      task.autoRename = in.readBoolean();
      task.valid = in.readBoolean();
      task.startedAt = in.readLong();
      task.elapsedMs = in.readLong();
      task.bytesDone = in.readLong();
      task.totalBytes = in.readLong();
      task.state = in.readByte();
      task.step = in.readByte();
      task.limit = in.readLong();
      task.connections = TextUtils.parseIntOrDefault(in.readUTF(), 2);
      return task;
   }

   /**
    * Counterpart of writeStrings, always returning 11 non-null strings.
    */
   public static String[] readStrings(DataInputStream in) throws IOException {
      String[] params;
      (params = new String[11])[0] = in.readUTF();
      params[1] = in.readUTF();
      params[2] = in.readUTF();
      params[3] = in.readUTF();
      params[4] = in.readUTF();
      params[5] = in.readUTF();
      params[6] = in.readUTF();
      params[7] = in.readUTF();
      params[8] = in.readUTF();
      params[9] = in.readUTF();
      params[10] = in.readUTF();
      return params;
   }

   public static String pendingCountText() {
      return pendingTasks != null?String.valueOf(pendingTasks.size()):"0";
   }

   public static String taskCountText() {
      return activeTasks != null?String.valueOf(activeTasks.size()):"0";
   }

   public static String activeCountText() {
      return activeTasks != null?String.valueOf(countActive()):"0";
   }

   // Polls every 2 s when fast, otherwise every minute.
   public static void startRefresh(boolean fast) {
      // A mode change replaces the running timer with keepSchedule true, so hasScheduled survives;
      // a timer is created only when none exists, so repeated calls in the same mode do not stack
      // timers. The first run is immediate.
      if(intervalLong != fast) {
         stopRefresh(true);
         intervalLong = fast;
      }
      if(refreshJob == null) {
         refreshJob = new Job(36);
      }
      if (refreshTimer == null) {
    	  (refreshTimer = new Timer()).scheduleAtFixedRate(refreshJob, 0L, fast ? 2000L : 60000L);
      }
   }

   /**
    * With keepSchedule false it also clears hasScheduled and sets refreshNeeded.
    */
   public static void stopRefresh(boolean keepSchedule) {
      Settings.cancelTask(refreshJob);
      refreshJob = null;
      Settings.cancelTimer(refreshTimer);
      refreshTimer = null;
      if(!keepSchedule) {
         hasScheduled = false;
         Settings.refreshNeeded = true;
      }

   }

   /**
    * Shows a date-and-time field set to the adjusted current time; commands 9 and 10 are reported
    * to AppCanvas.instance.
    */
   public static void showDateForm() {
      Form form;
      (form = new Form(Settings.getLangString(705))).append(new DateField(Settings.getLangString(64), 3, TimeZone.getDefault()));
      Date date;
      (date = new Date()).setTime(TextUtils.currentAdjustedTime());
      ((DateField)form.get(0)).setDate(date);
      form.get(0).addCommand(AppCanvas.commands[9]);
      form.get(0).addCommand(AppCanvas.commands[10]);
      form.get(0).setItemCommandListener(AppCanvas.instance);
      Settings.showScreen(form);
   }

   /**
    * Saves the current list first so it is not lost, then loads the saved tasks and saves the
    * result again.
    */
   public static void reload() {
      if(activeTasks != null) {
         Settings.saveTasks();
      }

      ensureLists();
      Settings.loadTasks();
      Settings.saveTasks();
   }

   /**
    * Builds the 11-element layout that applyParams, enqueue (index 9 for the schedule) and
    * writeStrings rely on; flags2, allowResume and allowRedirect are copied from the current
    * static settings.
    */
   public static String[] buildParams(String url, String name, String dir, String path, String extra, boolean hide, String schedule, int connections) {
      return new String[]{url, name, dir, path, String.valueOf(JobQueue.flags2), String.valueOf(JobQueue.allowResume), String.valueOf(JobQueue.allowRedirect), extra, String.valueOf(hide), schedule, String.valueOf(connections)};
   }

   /**
    * True when any task is limited and its limit is above -1.
    */
   public static boolean hasReadyTask() {
      if(activeTasks != null) {
         for(int index = 0; index < activeTasks.size(); ++index) {
            DownloadTask task;
            if((task = (DownloadTask)activeTasks.elementAt(index)) != null && task.isLimited() && task.limit > -1L) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Moves the selection down one row. While a visible window is known (firstVisible not -1), a
    * jump outside it snaps to firstVisible: with rows 5 to 9 visible, going from 10 to 11 gives 5.
    * Otherwise the index is clamped to the last task, and true (with a repaint) comes only when
    * the selection is visible and still above lastVisible.
    */
   public static boolean selectNext() {
      AppCanvas.instance.resetIdle();
      ++JobQueue.listCursor.selectedIndex;
      if(JobQueue.listCursor.firstVisible != -1 && (JobQueue.listCursor.selectedIndex < JobQueue.listCursor.firstVisible || JobQueue.listCursor.selectedIndex > JobQueue.listCursor.lastVisible + 1)) {
         JobQueue.listCursor.selectedIndex = JobQueue.listCursor.firstVisible;
         AppCanvas.instance.repaint();
         return true;
      } else {
         if(JobQueue.listCursor.selectedIndex >= activeTasks.size()) {
            JobQueue.listCursor.selectedIndex = activeTasks.size() - 1;
         }

         if(JobQueue.listCursor.isSelectionVisible() && JobQueue.listCursor.selectedIndex < JobQueue.listCursor.lastVisible) {
            AppCanvas.instance.repaint();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Mirror of selectNext: an index outside the window snaps to lastVisible; otherwise it is
    * clamped at 0, and true comes only while the selection is visible and at or after
    * firstVisible.
    */
   public static boolean selectPrevious() {
      AppCanvas.instance.resetIdle();
      --JobQueue.listCursor.selectedIndex;
      if(JobQueue.listCursor.firstVisible != -1 && (JobQueue.listCursor.selectedIndex < JobQueue.listCursor.firstVisible - 1 || JobQueue.listCursor.selectedIndex > JobQueue.listCursor.lastVisible)) {
         JobQueue.listCursor.selectedIndex = JobQueue.listCursor.lastVisible;
         AppCanvas.instance.repaint();
         return true;
      } else {
         if(JobQueue.listCursor.selectedIndex < 0) {
            JobQueue.listCursor.selectedIndex = 0;
         }

         if(JobQueue.listCursor.isSelectionVisible() && JobQueue.listCursor.selectedIndex >= JobQueue.listCursor.firstVisible) {
            AppCanvas.instance.repaint();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Uses and clears pendingPath through buildSavePath; the schedule is "0" and the connection
    * count 2.
    */
   public static String[] buildDefaultParams(String url) {
      return buildParams(url, TextUtils.nullToEmpty(getDefaultName()), (String)null, buildSavePath(url), (String)null, false, String.valueOf(0), 2);
   }

   public static boolean hasFlagOne() {
      return (JobQueue.flags2 & 1) != 0;
   }

   public static boolean hasFlagTwo() {
      return (JobQueue.flags2 & 2) != 0;
   }

   // Each rule is {patterns separated by ';', result}; returns the result of the first matching rule.
   static String findMatchingName(String name, Vector rules, String fallback, boolean ignoreCase) {
      // Null name or null or empty rules give the fallback; rules with an empty result are
      // skipped. Rules and patterns are tried in order, e.g. name "a.mp3" with rules
      // {"*.txt;*.mp3","music"} returns "music".
      if(name != null && rules != null && !rules.isEmpty()) {
         for(int index = 0; index < rules.size(); ++index) {
            String[] rule;
            if(!TextUtils.isEmpty((rule = (String[])rules.elementAt(index))[1])) {
               String[] patterns = TextUtils.splitByChar(rule[0], 0, ';');

               for(int patternIndex = 0; patternIndex < patterns.length; ++patternIndex) {
                  if(TextUtils.matchesWildcard(name, patterns[patternIndex], ignoreCase)) {
                     return rule[1];
                  }
               }
            }
         }
      }

      return fallback;
   }
}
