import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds settings and state as static fields and reads and writes them as RMS records. Each
 * record's field order is its format, so a save method and its load method must change together.
 */
public final class Storage {
   public static final String[] iconFiles = new String[]{"f.png", "g"};

   public static String[] backupNames;

   private static int keyIndex;

   public static final String[] bookmarkTitles = new String[3];

   public static final Hashtable allowedStores;

   public static final String[] commandNames;

   public static int lastLevel2;

   public static boolean backupValid;

   public static int fontSize2;

   public static boolean scoreSaved;

   public static int bufferSize3;

   public static boolean compressEnabled;

   public static int byteLimit;

   public static boolean cheatsOn;

   public static int counter;

   public static int cacheLimit;

   public static boolean headerVisible;

   public static boolean debugMode2;

   public static boolean showImages;

   public static boolean keepAlive;

   public static boolean isLocked;

   public static boolean mobileMode;

   public static int lastHealth;

   public static int savedTurn;

   public static boolean busy;

   public static boolean offlineMode;

   public static boolean pauseEnabled;

   public static int historyLimit;

   public static String currentLocale;

   public static boolean cacheEnabled2;

   public static boolean debugMode3;

   public static long lastPlayTime;

   public static int playCount;

   public static long elapsedTime;

   public static boolean forceReload;

   public static long lastCheckTime;

   public static boolean fastPath;

   public static long lastSyncTime;

   public static boolean timeLimitEnabled;

   public static long timeLimit;

   public static boolean secureOnly;

   public static boolean bonusActive;

   public static boolean cacheEnabled;

   public static boolean fullScreen;

   public static boolean hasError;

   public static boolean active;

   public static boolean allowAd;

   public static boolean adsRemoved;

   public static boolean allowAf;

   public static boolean isAudioOn;

   public static boolean isVibrateOn;

   public static int highScore;

   public static int lives;

   public static boolean soundMuted;

   public static boolean hasBoss;

   public static boolean exitRequested;

   public static boolean firstRun;

   public static boolean bufferEnabled;

   public static String currentProxyHost;

   public static int maxImageWidth;

   public static int enemyCount;

   public static int ammoCount;

   public static int bombCount;

   public static int cacheSize;

   public static boolean autoSave;

   public static final String[] keys;

   public static String dataUrl;

   public static String currentTitle;

   private static final TextCodec[] encodeBuffers;

   public static boolean adsEnabled;

   public static Vector emptyRecordList;

   public static Vector blockedList;

   public static boolean announced;

   public static boolean effectsOn;

   public static boolean animationsOn;

   public static boolean adsEnabled2;

   public static boolean autoPaging;

   public static boolean autoFit;

   public static boolean exportReady;

   public static boolean dirty;

   public static boolean batterySaver;

   public static int lastSaveSlot;

   private static int keywordCount;

   public static int[] colorIndices;

   public static boolean autoRefresh;

   public static Vector recentItems;

   public static String languageCode;

   public static String serverName;

   private static String[] defaultServers;

   public static String[] serverCache;

   public static Screen activeScreen;

   public static Vector pageList;

   public static Vector jobList;

   public static Vector sessionList;

   public static Vector dataPaths;

   public static int cacheDuration;

   public static boolean confirmExit;

   public static String homeLabel;

   public static boolean idLabelEnabled;

   public static String idLabel;

   public static boolean adsEnabled3;

   public static boolean chatEnabled;

   public static String backupUrl;

   public static boolean useBackupUrl;

   public static String fallbackUrl;

   public static boolean exportFlag;

   public static Vector menuEntries;

   public static boolean compressed;

   public static String homeUrl;

   public static boolean homeUrlEnabled;

   public static int bandwidth;

   public static boolean dataChanged;

   public static boolean lowBandwidth;

   public static int lastAction;

   public static boolean readingSession;

   public static boolean gprsMode;

   /**
    * Serializes and persists the configuration snapshot from the static fields to RMS.
    */
   public static synchronized void saveConfig() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         // writeUTF throws on strings over 65535 encoded bytes. Any such failure is swallowed, and
         // no record is written.
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         // The leading marker byte identifies the format. Every field after it must keep this
         // order for the reader.
         output.writeByte(109);
         output.writeBoolean(autoFit);
         output.writeBoolean(adsEnabled);
         output.writeBoolean(autoSave);
         // writeUTF throws NullPointerException on null, so every string field goes through
         // nullToEmpty.
         output.writeUTF(TextCodec.encodeValue(StringUtil.nullToEmpty(keys[0])));
         output.writeUTF(TextCodec.encodeValue(StringUtil.nullToEmpty(keys[1])));
         output.writeUTF(StringUtil.nullToEmpty(dataUrl));
         output.writeUTF(StringUtil.nullToEmpty(currentTitle));
         output.writeBoolean(exportReady);
         output.writeInt(lastLevel2);
         output.writeBoolean(backupValid);
         output.writeInt(fontSize2);
         output.writeBoolean(scoreSaved);
         output.writeInt(DownloadManager.maxParallel);
         output.writeBoolean(DownloadManager.autoResume);
         output.writeInt(DownloadManager.retryLimit);
         output.writeInt(DownloadManager.chunkSize);
         output.writeUTF(StringUtil.nullToEmpty(DownloadManager.downloadDir));
         output.writeUTF(StringUtil.nullToEmpty(DownloadManager.tempDir));
         output.writeUTF(StringUtil.nullToEmpty(DownloadManager.musicDir));
         output.writeUTF(StringUtil.nullToEmpty(DownloadManager.videoDir));
         output.writeUTF(StringUtil.nullToEmpty(DownloadManager.imageDir));
         output.writeUTF(StringUtil.nullToEmpty(DownloadManager.otherDir));
         output.writeInt(DownloadManager.timeout);
         output.writeByte(DownloadManager.sortMode);
         output.writeBoolean(keepAlive);
         output.writeBoolean(headerVisible);
         output.writeBoolean(isLocked);
         output.writeBoolean(busy);
         output.writeLong(DownloadManager.totalBytes);
         output.writeBoolean(offlineMode);
         output.writeBoolean(DownloadManager.notifyOnFinish);
         output.writeInt(savedTurn);
         output.writeBoolean(mobileMode);
         output.writeInt(lastHealth);
         output.writeBoolean(cheatsOn);
         output.writeInt(byteLimit);
         output.writeUTF(StringUtil.nullToEmpty(languageCode));
         output.writeBoolean(showImages);
         writeStringList(output, recentItems);
         writeStringList(output, emptyRecordList);
         output.writeBoolean(confirmExit);
         output.writeUTF(StringUtil.nullToEmpty(homeLabel));
         output.writeInt(bufferSize3);
         output.writeBoolean(compressEnabled);
         output.writeBoolean(batterySaver);
         output.writeInt(lastSaveSlot);
         output.writeBoolean(firstRun);
         output.writeBoolean(bufferEnabled);
         output.writeUTF(StringUtil.nullToEmpty(currentProxyHost));
         output.writeInt(maxImageWidth);
         output.writeInt(bombCount);
         output.writeBoolean(false);
         output.writeInt(cacheSize);
         output.writeInt(ammoCount);
         output.writeInt(enemyCount);
         output.writeBoolean(effectsOn);
         output.writeBoolean(animationsOn);
         output.writeBoolean(adsEnabled2);
         output.writeBoolean(autoPaging);
         writeStringArrays(output, blockedList);
         output.writeBoolean(announced);
         output.writeInt(cacheLimit);
         output.writeInt(cacheDuration);
         output.writeBoolean(idLabelEnabled);
         output.writeUTF(StringUtil.nullToEmpty(idLabel));
         output.writeBoolean(homeUrlEnabled);
         output.writeUTF(StringUtil.nullToEmpty(homeUrl));
         output.writeInt(bandwidth);
         output.writeBoolean(dataChanged);
         output.writeBoolean(lowBandwidth);
         output.writeBoolean(gprsMode);
         output.writeBoolean(debugMode2);
         output.writeBoolean(chatEnabled);
         output.writeUTF(StringUtil.nullToEmpty(backupUrl));
         output.writeBoolean(useBackupUrl);
         output.writeUTF(StringUtil.nullToEmpty(fallbackUrl));
         output.writeBoolean(adsEnabled3);
         output.writeBoolean(exportFlag);
         output.writeInt(DownloadManager.speedLimit);
         writeStringArrays(output, menuEntries);
         output.writeBoolean(compressed);
         // dirty is cleared only when the record was actually replaced. A failed save keeps the
         // config marked for another try.
         boolean saved = replaceRecords("m", buffer.toByteArray(), null, false);
         if (saved) {
            dirty = false;
         }
      } catch (Exception e) {
      }

      // Both streams are closed after the catch, so they are closed on success and on failure.
      closeQuietly(buffer);
      closeQuietly(output);
   }

   private static boolean loadTable() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         input = new DataInputStream(buffer = new ByteArrayInputStream(readRecord("c42")));
         // A table is accepted only with its leading marker and exactly 113 entries. saveTable
         // writes palette.length, so the two agree only while the palette has 113 entries.
         if (input.readUnsignedByte() != 99 || input.readInt() != 113) {
            return false;
         }

         for (int index = 0; index < 113; ++index) {
            ColorScheme.palette[index] = input.readInt();
         }

         return true;
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(buffer);
         closeQuietly((Object) input);
      }
   }

   public static void restoreBackup(Tab tab) {
      // scratchPixels must hold at least palette.length entries. It is dropped only after the copy
      // and the saves that use the palette.
      System.arraycopy(ColorScheme.scratchPixels, 0, ColorScheme.palette, 0, ColorScheme.palette.length);
      // The palette is persisted before the data record and the state restore, so all of them see
      // the restored colors.
      saveTable();
      writeDataRecord();
      restoreState(tab, true, false, false);
      ColorScheme.scratchPixels = null;
      Browser.instance.setActiveSession(tab);
      TabManager.closeMatching(65535, false);
   }

   private static void saveTable() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         output.writeByte(99);
         int length = ColorScheme.palette.length;
         output.writeInt(length);
         for (int index = 0; index < length; ++index) {
            output.writeInt(ColorScheme.palette[index]);
         }

         replaceRecords("c42", buffer.toByteArray(), null, false);
      } catch (Exception e) {
      }

      closeQuietly(buffer);
      closeQuietly(output);
   }

   public static boolean loadState() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         input = new DataInputStream(buffer = new ByteArrayInputStream(readRecord("l")));
         // The leading marker must match the byte saveState writes. Otherwise nothing is changed
         // and false is returned.
         if (input.readUnsignedByte() != 108) {
            return false;
         }

         isAudioOn = input.readBoolean();
         timeLimitEnabled = input.readBoolean();
         lastSyncTime = input.readLong();
         fastPath = input.readBoolean();
         lastCheckTime = input.readLong();
         timeLimit = input.readLong();
         secureOnly = input.readBoolean();
         elapsedTime = input.readLong();
         forceReload = input.readBoolean();

         // A locale that cannot be decoded becomes null, and the remaining fields are still read.
         try {
            byte[] decoded = StringUtil.base64Decode(input.readUTF().getBytes());
            currentLocale = replaceFirstDecoded(decoded, 0, decoded.length, false);
         } catch (Throwable e) {
            currentLocale = null;
         }

         cacheEnabled2 = input.readBoolean();
         debugMode3 = input.readBoolean();
         isVibrateOn = input.readBoolean();
         lastPlayTime = input.readLong();
         playCount = input.readInt();
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(buffer);
         closeQuietly((Object) input);
      }
   }

   private static synchronized void saveState() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         output.writeByte(108);
         output.writeBoolean(isAudioOn);
         output.writeBoolean(timeLimitEnabled);
         output.writeLong(lastSyncTime);
         output.writeBoolean(fastPath);
         output.writeLong(lastCheckTime);
         output.writeLong(timeLimit);
         output.writeBoolean(secureOnly);
         output.writeLong(elapsedTime);
         output.writeBoolean(forceReload);
         // The locale is encoded and then Base64-wrapped so it fits in writeUTF. loadState undoes
         // both steps in reverse order.
         byte[] encoded = encodeCompressed(StringUtil.nullToEmpty(currentLocale));
         output.writeUTF(new String(StringUtil.base64Encode(encoded, 0, encoded.length)));
         output.writeBoolean(cacheEnabled2);
         output.writeBoolean(debugMode3);
         output.writeBoolean(isVibrateOn);
         output.writeLong(lastPlayTime);
         output.writeInt(playCount);
         replaceRecords("l", buffer.toByteArray(), null, false);
      } catch (Exception e) {
      }

      closeQuietly(buffer);
      closeQuietly(output);
   }

   public static boolean loadTasks() {
      ByteArrayInputStream buffer = null;
      DataInputStream input = null;

      try {
         input = new DataInputStream(buffer = new ByteArrayInputStream(readRecord("dtasks")));
         if (input.readUnsignedByte() == 76) {
            DownloadManager.tasks = readTasks(input, true);
         }

         if (input.readUnsignedByte() == 108) {
            DownloadManager.queuedEntries = readTasks(input, false);
         }

         // pauseEnabled is cleared after a successful load, just as saveTasks clears it after a
         // successful save.
         pauseEnabled = false;
      } catch (Exception e) {
         return false;
      } finally {
         closeQuietly(buffer);
         closeQuietly((Object) input);
      }

      return true;
   }

   private static Vector readTasks(DataInputStream input, boolean asTasks) throws IOException {
      int count = input.readInt();
      // A negative count makes the Vector constructor throw IllegalArgumentException, which
      // loadTasks turns into false.
      Vector result = new Vector(count);

      for (short index = 0; index < count; ++index) {
         if (asTasks) {
            result.addElement(DownloadManager.readTask(input, index));
         } else {
            result.addElement(DownloadManager.readQueuedEntry(input));
         }
      }

      return result;
   }

   public static synchronized void saveTasks() {
      ByteArrayOutputStream buffer = null;
      DataOutputStream output = null;

      try {
         output = new DataOutputStream(buffer = new ByteArrayOutputStream());
         // The markers and sections must stay in the order loadTasks reads them: tasks first, then
         // the queue.
         output.writeByte(76);
         writeTasks(output, DownloadManager.tasks);
         output.writeByte(108);
         writeTasks(output, DownloadManager.queuedEntries);
         boolean saved = replaceRecords("dtasks", buffer.toByteArray(), null, false);
         if (saved) {
            pauseEnabled = false;
         }
      } catch (Exception e) {
      }

      closeQuietly(buffer);
      closeQuietly(output);
   }

   private static void writeTasks(DataOutputStream output, Vector items) throws IOException {
      int count;
      // A null list is written as a count of zero.
      if (items != null) {
         count = items.size();
      } else {
         count = 0;
      }

      output.writeInt(count);

      for (int index = 0; index < count; ++index) {
         Object item;
         // Both DownloadTask objects and String[] entries are accepted, so one writer serves the
         // task list and the queue.
         if ((item = items.elementAt(index)) != null && item instanceof DownloadTask) {
            DownloadManager.writeTask(output, (DownloadTask) item);
         } else if (item != null && item instanceof String[]) {
            DownloadManager.writeQueuedEntry(output, (String[]) item);
         }
      }
   }

   private static void saveHints() {
      Vector values = new Vector(3);
      // Layout: array length, keyword count, then the array itself.
      values.addElement(new Integer(colorIndices.length));
      values.addElement(new Integer(keywordCount));
      values.addElement(colorIndices);
      saveVectorRetry("hk1", values);
   }

   public static void flushTaskTimer() {
      // The screen stays dirty unless the timestamp was stored.
      if (storeTime("t4", activeScreen.timestamp)) {
         activeScreen.setDirty(false);
      }
   }

   public static void saveJobList() {
      saveVectorRetry("eu", jobList);
   }

   public static void saveSessionList() {
      saveVectorRetry("ss", sessionList);
   }

   public static void savePageList() {
      saveVectorRetry("pg", pageList);
   }

   public static void saveVectorCache() {
      saveVectorRetry("vct", LinkCache.entries);
   }

   public static void loadVectorCache() {
      LinkCache.entries = loadVectorData(true, "vct", 0);
   }

   public static String[] getServerNames() {
      Vector stored;
      // A non-empty stored list always wins and is copied into a new array on every call.
      if ((stored = loadVectorData(true, "srv", 0)) != null && !stored.isEmpty()) {
         String[] names = new String[stored.size()];
         stored.copyInto(names);
         return names;
      } else {
         // The defaults are copied once. Later calls return the same array, so a caller's changes
         // persist until a non-empty stored list exists.
         if (serverCache == null) {
            serverCache = new String[defaultServers.length];
            System.arraycopy(defaultServers, 0, serverCache, 0, serverCache.length);
         }

         return serverCache;
      }
   }

   public static String[] getKeywords() {
      Vector stored;
      if ((stored = loadVectorData(true, "k", 0)) != null && !stored.isEmpty()) {
         String[] names = new String[stored.size()];
         stored.copyInto(names);
         return names;
      } else {
         // The fallback array is built once from keywords and reused. keyIndex is reset only on
         // this path.
         if (backupNames == null) {
            backupNames = new String[keywords.length];
            System.arraycopy(keywords, 0, backupNames, 0, backupNames.length);
         }

         keyIndex = 0;
         return backupNames;
      }
   }

   public static void saveDataPath() {
      saveVectorRetry("dpath", dataPaths);
   }

   public static void resetStore(boolean refreshDownloads) {
      if (refreshDownloads) {
         DownloadManager.refresh();
         if (DownloadManager.hasRunning()) {
            highScore = 8;
            Tab.openUrlOnly(lookupString(531));
         }
      }

      // With lastAction 0 the store is neither deleted nor recreated.
      if (lastAction == 0) {
         return;
      }

      // Deleting and then opening with create set leaves an empty store. It is closed right away
      // because only its existence matters.
      deleteRecordStore("bwo");
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("bwo", true);
      } catch (Exception e) {
         return;
      } finally {
         closeQuietly(store);
      }
   }

   public static void deleteStore() {
      deleteRecordStore("bwo");
   }

   public static boolean storeMissing() {
      // With lastAction 0 the store counts as missing without touching RMS.
      if (lastAction == 0) {
         return true;
      }

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("bwo", false);
         // Opening without create and reading its size probes the store. Any failure counts as
         // missing.
         store.getSizeAvailable();
      } catch (RecordStoreNotFoundException e) {
         return true;
      } catch (Exception e) {
         return true;
      } finally {
         closeQuietly(store);
      }

      return false;
   }

   public static void saveLogs() {
      // Nothing is written while a session is being restored or while lastAction is 0.
      if (!SessionState.restoring && lastAction != 0) {
         writeRecord(-1, serializeSession(), "ls", true);
      }
   }

   public static void loadLogs() {
      // The restoring flag makes saveLogs do nothing while the session is rebuilt, so loading does
      // not rewrite the record it reads.
      SessionState.restoring = true;
      deserializeSession(readRecord("ls"));
      SessionState.restoring = false;
   }

   public static byte[] serializeSession() {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      try {
         output.writeUTF(StringUtil.concat2("OMmsession:4.2.0", StringUtil.timestampFileName()));
         output.writeInt(historyLimit);
         output.writeInt(TabManager.stacks.length);

         for (int stack = 0; stack < TabManager.stacks.length; ++stack) {
            Tab tab = (Tab) TabManager.stacks[stack].firstElement();
            Vector history = tab.historyStack;
            int historyIndex = tab.historyIndex;
            int stackPos = tab.stackPos;
            // Tabs marked this way only keep their first page.
            if (tab.onlyFirstPage) {
               history = new Vector();
               if (tab.historyStack.size() > 0) {
                  history.addElement(tab.historyStack.elementAt(0));
               }

               // Index and position are reset so they point at the single page that is kept.
               historyIndex = 0;
               stackPos = 0;
            }

            // A tab with no history writes a page count of zero, and the index and position still
            // follow.
            if (history == null) {
               history = new Vector(0);
            }

            output.writeInt(history.size());

            for (int pageIndex = 0; pageIndex < history.size(); ++pageIndex) {
               Object[] page = (Object[]) history.elementAt(pageIndex);
               output.writeInt(page.length);

               for (int field = 0; field < page.length; ++field) {
                  // Each field is written as its slot index and a kind: 1 is a string with byte
                  // length and bytes, 2 is a long, 0 is anything else. For example, a String in
                  // slot 3 gives 3, 1, then the length and the bytes. deserializeSession reads
                  // these tags in the same order.
                  output.writeInt(field);
                  if (page[field] instanceof String) {
                     output.writeInt(1);
                     byte[] bytes;
                     if ((bytes = encodeCompressed((String) page[field])).length > 0) {
                        output.writeInt(bytes.length);
                        output.write(bytes);
                     } else {
                        output.writeInt(0);
                     }
                  } else if (page[field] instanceof Long) {
                     output.writeInt(2);
                     output.writeLong((Long) page[field]);
                  } else {
                     output.writeInt(0);
                  }
               }
            }

            // The index and position come after the pages, and the reader expects exactly this
            // order.
            output.writeInt(historyIndex);
            output.writeInt(stackPos);
         }

         // The current tab index is written last, after every stack.
         output.writeInt(TabManager.currentIndex);
      } catch (Throwable e) {
      }

      return buffer.toByteArray();
   }

   public static boolean deserializeSession(byte[] data) {
      if (data == null) {
         return false;
      }

      DataInputStream input = null;

      try {
         // The flag is cleared in finally, so it also drops back when the header is rejected or
         // reading throws.
         readingSession = true;
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         input = new DataInputStream(buffer);
         // The header is the version prefix followed by a timestamp, so only the prefix is
         // compared.
         if (!input.readUTF().startsWith("OMmsession:4.2.0")) {
            return false;
         }

         // From here on the current tabs are cleared before any page is read. A failure later
         // leaves the browser reset, not in its old state.
         TabManager.init();
         Browser.instance.reset();
         TabManager.stacks = null;
         Browser.instance.activeSession = null;
         TabManager.clearStacks();
         Tab.openUrlOnly(serverName);
         historyLimit = input.readInt();
         int stackCount = input.readInt();

         for (int stack = 0; stack < stackCount; ++stack) {
            // Stack 0 uses the session that is already active. Each later stack first adds a new
            // stack and then fills its session.
            if (stack > 0) {
               TabManager.addStack(true, false, false);
            }

            Browser.instance.activeSession.historyStack = new Vector(historyLimit);
            int pageCount;
            if ((pageCount = input.readInt()) > 0) {
               for (int pageIndex = 0; pageIndex < pageCount; ++pageIndex) {
                  // Every page is rebuilt as a 13-slot array. Slot numbers come from the stream,
                  // so any slot of 13 or more throws and fails the restore.
                  Object[] page = new Object[13];
                  int fieldCount = input.readInt();

                  for (int field = 0; field < fieldCount; ++field) {
                     int slot = input.readInt();
                     int kind;
                     if ((kind = input.readInt()) == 1) {
                        int length;
                        // An empty string was written with length 0, so it comes back as a null
                        // slot, not as "".
                        if ((length = input.readInt()) > 0) {
                           byte[] bytes = new byte[length];
                           input.readFully(bytes);
                           char[] chars = new char[length];
                           // charCount tells how much of chars was filled, so the string takes
                           // only that part.
                           int charCount = decodeUtf8Into(bytes, 0, bytes.length, chars, false);
                           page[slot] = new String(chars, 0, charCount);
                        }
                     } else if (kind == 2) {
                        page[slot] = new Long(input.readLong());
                     }
                  }

                  Browser.instance.activeSession.historyStack.addElement(page);
               }
            }

            Browser.instance.activeSession.historyIndex = input.readInt();
            Browser.instance.activeSession.stackPos = input.readInt();
            // historyIndex must point at a restored page. A stack with no pages or an index out of
            // range throws here, and the whole restore returns false.
            Object[] current = (Object[]) Browser.instance.activeSession.historyStack.elementAt(Browser.instance.activeSession.historyIndex);
            Browser.instance.activeSession.openPage(current, "restore", false, false, true, true, true, false, false);
         }

         TabManager.setCurrentIndex(input.readInt(), false);
      } catch (Throwable e) {
         return false;
      } finally {
         closeQuietly((Object) input);
         readingSession = false;
      }

      return true;
   }

   public static String[] backupStores(DataOutputStream output, String[] names) {
      try {
         RecordStore store = null;
         // Without a list of names only the matching store names are returned.
         boolean listOnly = names == null;

         try {
            if (listOnly) {
               // In list-only mode no header or data is written, so output may be null here.
               names = RecordStore.listRecordStores();
            }

            if (!listOnly) {
               output.writeUTF("OMmbackup:4.2.0");
            }

            if (names != null && names.length > 0) {
               Vector matching = new Vector(names.length);

               for (int index = 0; index < names.length; ++index) {
                  // Only stores named in allowedStores are listed or written. Other names are
                  // dropped before the count is written.
                  if (allowedStores.containsKey(names[index])) {
                     matching.addElement(names[index]);
                  }
               }

               names = new String[matching.size()];
               matching.copyInto(names);
               if (listOnly) {
                  return names;
               }

               output.writeInt(names.length);

               for (int index = 0; index < names.length; ++index) {
                  try {
                     output.writeUTF((store = RecordStore.openRecordStore(names[index], false)).getName());
                     store.getSize();
                     int nextRecordId = store.getNextRecordID();
                     // A reader walks IDs from 1 up to this value minus one. For example, a next
                     // ID of 4 gives entries for IDs 1, 2 and 3.
                     output.writeInt(nextRecordId);

                     // RMS record IDs start at 1. Deleted IDs make getRecordSize throw, so they
                     // are written as the ID plus marker 45 with no length or data. A reader must
                     // check the marker char before it reads a length.
                     for (int recordId = 1; recordId < nextRecordId; ++recordId) {
                        try {
                           byte[] record = new byte[store.getRecordSize(recordId)];
                           store.getRecord(recordId, record, 0);
                           output.writeInt(recordId);
                           output.writeChar(43);
                           output.writeInt(record.length);
                           output.write(record);
                        } catch (Exception e) {
                           output.writeInt(recordId);
                           output.writeChar(45);
                        }
                     }
                  } finally {
                     closeQuietly(store);
                  }
               }
            } else if (output != null) {
               // Writes a zero store count so the backup stays readable when no allowed store
               // exists.
               output.writeInt(0);
            }
         } finally {
            closeQuietly(store);
         }

         return names;
      } catch (Throwable thrown) {
         // Every failure, checked or not, leaves through sneakyThrow. The outer throw lets the
         // method compile without a return on this path.
         throw sneakyThrow(thrown);
      }
   }

}
