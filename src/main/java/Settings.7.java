import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Holds application state as static fields and persists them as the records "s", "n", "hs" and
 * "d". Each record starts with a fixed marker byte and must be read back in the exact order it was
 * written.
 */
public final class Settings {
	public static final String[] iconFiles = {"f.png", "g"};
	public static String[] textEntries;
	private static int keyIndex;
	public static final String[] keyNames;
	public static boolean hasLegacyData;
	public static int fileCount;
	public static int counter;
	public static boolean needsSave;
	public static int historyLimit;
	public static boolean compactMode;
	public static int fontSize3;
	public static int screenHeight;
	public static boolean hardMode;
	public static boolean paused2;
	public static long lastTickTime;
	public static long lastSaveTime;
	public static boolean bonusActive;
	public static boolean fullScreen;
	public static boolean hasError;
	public static long totalPlayTime;
	public static boolean active;
	public static boolean allowAd;
	public static boolean adsRemoved;
	public static boolean allowAutoFocus;
	public static boolean allowAlerts;
	public static boolean dropKeyPressed;
	public static int connectTimeout;
	public static int maxScore;
	public static boolean bonusEnabled;
	public static boolean fullscreen;
	public static int highScore;
	public static boolean audioEnabled;
	public static int lives;
	public static boolean autoSave;
	public static String playerName;
	public static boolean active2;
	public static boolean animations;
	public static int cropX;
	public static int cropY;
	public static int cropWidth;
	public static int hitCount;
	public static int accelX;
	public static boolean soundMuted;
	public static boolean hasBoss;
	public static boolean exitRequested;
	public static boolean hasHint;
	public static boolean hasShop;
	public static boolean hasBonus;
	public static boolean hasRank;
	public static boolean hasRewards;
	public static int accelY;
	public static int bestCombo;
	public static boolean compressOn;
	public static boolean hasAssists;
	public static boolean gameOver;
	public static int levelCount;
	public static int tileThird;
	public static boolean hasKeypad;
	public static boolean hasBackButton;
	public static boolean dialogOpen;
	public static String deviceId;
	public static boolean entriesChanged;
	public static int connectMode;
	public static boolean showWarnings;
	public static boolean showExtras;
	public static boolean firstLaunch;
	public static int colorScheme;
	public static int difficulty;
	public static int keyLayout;
	public static boolean zoomEnabled;
	public static boolean backgroundAudio;
	public static boolean boldText;
	public static boolean checked;
	public static boolean darkTheme;
	public static boolean effectsEnabled;
	public static int actionMode;
	public static boolean active3;
	public static int bonusPoints;
	public static int bonusLives;
	public static boolean gridVisible;
	public static boolean downloadDone;
	public static boolean cacheFlushed;
	public static int bonusCount;
	public static boolean lightsEnabled;
	public static boolean allowWrap;
	public static int lastLevel;
	public static boolean keepDrops;
	public static int checkpoint;
	public static boolean gzipEnabled;
	public static boolean keyboardLock;
	public static int resumeTime;
	public static int dataVersion;
	public static int readTimeoutMs;
	public static int flagCount;
	public static boolean[] flagStates;
	public static boolean hasMap;
	private static boolean hasCredentials;
	public static boolean hasTutorial;
	public static boolean hasIntro;
	public static int[] counters;
	public static boolean autoRefresh;
	public static boolean autoLogin;
	public static boolean saveForms;
	public static boolean adsShown;
	public static String currentTitle2;
	private static int checksum;
	public static int maxRetries;
	public static int energy;
	public static long memoryLimit;
	public static int pollSeconds;
	public static boolean musicEnabled;
	public static boolean doubleXp;
	public static boolean cheatDetected;
	public static int baseFontIndex;
	public static int gemCount;
	public static int largeFontIndex;
	public static int bronzeCount;
	public static int activeIndex;
	public static final byte[] charAdvance;
	public static String avatarUrl;
	public static int languageIndex;
	public static String bannerUrl;
	public static int languageCount;
	public static String iconUrl;
	public static String hostSuffix;
	public static int rank;
	public static boolean hasPremiumPack;
	private static boolean hasDebugFlag;
	public static boolean hasAccount;
	public static boolean chatEnabled;
	public static int bestStreak;
	public static boolean hasArchive;
	public static boolean hasExtra;
	public static int extraCount;
	public static int pageCount;
	protected static byte[] fontData;
	public static boolean softMode;
	private static boolean historyLoaded;
	private static boolean duplicatesRemoved;
	public static boolean wantsRestart;
	public static boolean hasProfile;
	public static boolean displaySaved;
	public static boolean hasWallet;
	public static boolean hasQueue;
	public static int timeZoneMinute;
	public static int frameRate;
	public static boolean flipped;
	public static boolean hasCamera;
	public static boolean hasMic;
	private static int sessionType;
	public static int bufferSize2;
	public static String appName;
	protected static long keySeed;
	protected static boolean pingOk;
	public static int delay2;
	public static boolean confirmExit;
	public static int recordScore;
	public static boolean autoFire;
	public static int fireRate;
	public static String email;
	public static boolean acceptedTerms;
	public static String authToken;
	public static boolean needsUpdate;
	public static boolean inputLocked;
	public static boolean downloadLater;
	public static boolean completedOnce;
	public static boolean clearCookies;
	public static Vector bookmarks2;
	public static int headerHeight;
	public static int footerHeight;
	public static int turnCount;
	public static int[] encryptedKeys;
	public static int[] itemCounts;
	public static boolean pinEnabled;
	public static boolean extraBonus;
	public static int lastAction;
	public static int actionCount;
	public static int accessCode;
	public static int regionCode;
	public static int actionCode;
	public static int baseLineOffset;
	public static int ascentOffset;
	public static boolean alertOn;
	public static String proxyAddress;
	public static boolean debugMode;
	public static int slotCount;
	public static int cacheAge;
	public static int backoffSteps;
	public static int cellH;
	public static boolean jumpAssist;
	public static int animSpeed;
	public static int cookieStyle;
	public static int hitbox;
	public static int ammo;
	public static int bufferSize;
	public static boolean debugBuild;
	public static String[] cookieList;
	public static int bonusTimer;
	public static int delayMs;
	public static int minTimeout;
	public static int maxTimeout;

	// Writes the "s" record; a failed write resets the store and is tried once more.
	public static synchronized void saveMainState(boolean force) {
		DataOutputStream out = null;
		ByteArrayOutputStream buffer = null;
		int attempt = 0;
		int retry = 0;
		// Runs once normally. If the store rejects the record, retry becomes 1, and since attempt
		// is then 1 the test becomes attempt < 2, so exactly one more pass runs. After a second
		// failure attempt is 2 and the loop stops, so there are never more than two writes.
		while(retry != 0?attempt < 2:attempt <= 0) {
			buffer = new ByteArrayOutputStream();

			try {
				out = new DataOutputStream(buffer);
				out.write((byte)'\t');
				// The field order from here on is the record layout. Inserting, removing or
				// reordering a write moves every field after it.
				out.writeUTF(getMenuLabel(1, null));
				out.writeUTF(randomTitle());
				// A single byte of 0 or 2: the mic flag sits in bit 1, not bit 0, so a reader must
				// test that bit rather than treat the byte as a boolean.
				out.write((hasMic?1:0) << 1);
				out.writeBoolean(energy >= 160);
				// Fourteen zero bytes of fixed width. Changing the count shifts every later field
				// in the record.
				out.write(new byte[14]);
				out.write((byte)':');
				out.writeBoolean(hasWallet);
				out.writeInt(pollSeconds);
				out.writeBoolean(hasProfile);
				out.writeBoolean(flipped);
				out.writeBoolean(hasPremiumPack);
				out.writeBoolean(hasAccount);
				out.writeInt(rank);
				out.writeInt(timeZoneMinute);
				out.writeInt(pageCount);
				out.writeInt(maxRetries);
				out.writeLong(memoryLimit);
				out.writeLong(lastSaveTime);
				// writeUTF throws on a null string and on strings over 65535 encoded bytes.
				// appName, deviceId, authToken, proxyAddress, hostSuffix, email and the
				// ProfileInfo strings must be non-null for the writes to get past them.
				out.writeUTF(appName);
				out.writeInt(frameRate);
				out.writeInt(checksum);
				out.writeInt(baseFontIndex);
				out.writeBoolean(false);
				out.write(sessionType);
				out.writeInt(0);
				out.writeBoolean(false);
				out.writeUTF("");
				out.writeBoolean(wantsRestart);
				// write() stores only the low byte of recordScore and fireRate, so values outside
				// 0 to 255 are not kept; 300 is stored as 44.
				out.write(recordScore);
				out.write(fireRate);
				out.writeBoolean(autoFire);
				// The 32-byte block is regenerated on every save, so two saves of unchanged state
				// do not produce identical records.
				byte[] token = new byte[32];
				CryptoContext.Crypto.nextBytes(token);
				CryptoContext.Crypto.process(token, 0, 32);
				out.write(token);
				out.writeLong(keySeed);
				out.write(Session.sessionId);
				// write() keeps only the low 8 bits, so the length round-trips only for 0 to 255
				// bytes. For example, a 300-byte fontData is stored with the length 44.
				out.write(fontData.length);
				out.write(fontData);
				byte[] packed;
				// A null array is written as a count of 0 with no body, so on reading it cannot be
				// told apart from an empty array.
				if(itemCounts != null) {
					out.writeShort(itemCounts.length);
					packed = toBytes(itemCounts);
					out.write(packed);
				} else {
					out.writeShort(0);
				}

				if(encryptedKeys != null) {
					out.writeShort(encryptedKeys.length);
					packed = toBytes(encryptedKeys);
					out.write(packed);
				} else {
					out.writeShort(0);
				}

				out.writeBoolean(historyLoaded);
				out.writeBoolean(hasQueue);
				out.writeBoolean(hasArchive);
				out.writeBoolean(false);
				out.writeBoolean(hasExtra && !softMode);
				out.writeBoolean(hasDebugFlag);
				out.writeUTF(ProfileInfo.displayName);
				out.writeInt(ProfileInfo.level);
				out.writeInt(ProfileInfo.score);
				out.writeBoolean(ProfileInfo.verified);
				out.writeBoolean(ProfileInfo.bundleNames);
				out.writeUTF(ProfileInfo.region);
				out.writeUTF(ProfileInfo.isLoaded);
				out.write(ProfileInfo.extras);
				out.writeBoolean(false);
				out.writeBoolean(false);
				out.write(0);
				out.writeBoolean(false);
				out.writeBoolean(false);
				out.writeBoolean(false);
				out.writeBoolean(duplicatesRemoved);
				out.writeBoolean(pingOk);
				out.writeInt(0);
				out.writeUTF("");
				out.writeBoolean(false);
				out.writeByte(0);
				out.writeBoolean(false);
				out.writeBoolean(hasCamera);
				out.writeBoolean(hasBackButton);
				out.writeBoolean(hasKeypad);
				out.writeInt(levelCount);
				out.writeInt(tileThird);
				out.writeLong(totalPlayTime);
				out.writeUTF(deviceId);
				out.writeBoolean(doubleXp);
				out.writeInt(bufferSize2);
				out.writeBoolean(alertOn);
				out.writeBoolean(entriesChanged);
				out.writeInt(keyIndex);
				out.writeUTF(authToken);
				out.writeUTF(proxyAddress);
				out.writeUTF(hostSuffix);
				out.writeUTF(email);
				// Reached only if every write above completed without an exception, so bonusActive
				// stays set when building the record fails partway.
				bonusActive = false;
			} catch (Exception e) {
				;
			}

			byte[] record = buffer.toByteArray();
			retry = 0;
			// On failure the state is reset, the bookmarks are emptied and the "h42" store is
			// deleted before the retry, so the second write runs against a cleared store.
			if(!replaceRecords("s", record, null, force)) {
				retry = 1;
				resetState(1, null);
				bookmarks2.removeAllElements();
				deleteStore("h42");
			}
			attempt++;
		}

		closeQuietly(buffer);
		closeQuietly(out);
	}

	// Reads the "n" record, which starts with the marker byte 110.
	public static boolean loadGeneralState() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		parse: {
			try {
				Vector records = readAllRecords("n");
				// A missing or empty "n" record list throws here and ends in a false return with
				// no field changed.
				data = new DataInputStream(input = new ByteArrayInputStream((byte[])((byte[])records.firstElement())));
				if(data.readUnsignedByte() != 110) {
					break parse;
				}

				// Fields are assigned as they are read, so a truncated record leaves the earlier
				// fields updated and the later ones unchanged even though false is returned.
				dialogOpen = data.readBoolean();
				hasCredentials = data.readBoolean();
				hasMap = data.readBoolean();
				autoLogin = data.readBoolean();
				saveForms = data.readBoolean();
				bonusEnabled = data.readBoolean();
				hasError = data.readBoolean();
				fullscreen = data.readBoolean();
				compactMode = data.readBoolean();
				fontSize3 = data.readInt();
				historyLimit = data.readInt();
				audioEnabled = data.readBoolean();
				screenHeight = data.readInt();
				// These three reads discard the false, 2000 and 2500 that saveGeneralState writes
				// at the same position.
				data.readBoolean();
				data.readInt();
				data.readInt();
				gzipEnabled = data.readBoolean();
				keyboardLock = data.readBoolean();
				dataVersion = data.readInt();
				readTimeoutMs = data.readInt();
				gameOver = data.readBoolean();
				soundMuted = data.readBoolean();
				String title = data.readUTF();
				// An invalid stored title is skipped, so currentTitle2 keeps its previous value.
				if(TextUtil.isValid(title)) {
					currentTitle2 = title;
				}

				hasHint = data.readBoolean();
				hasShop = data.readBoolean();
				hasRank = data.readBoolean();
				hasBonus = data.readBoolean();
				hasBoss = data.readBoolean();
				exitRequested = data.readBoolean();
				acceptedTerms = data.readBoolean();
				colorScheme = data.readInt();
				counter = data.readInt();
				needsUpdate = data.readBoolean();
				inputLocked = data.readBoolean();
				hardMode = data.readBoolean();
				completedOnce = data.readBoolean();
				clearCookies = data.readBoolean();
				pinEnabled = data.readBoolean();
				lastAction = data.readInt();
				debugMode = data.readBoolean();
				resumeTime = data.readInt();
				cookieStyle = data.readInt();
				hitbox = data.readInt();
				bufferSize = data.readInt();
				debugBuild = data.readBoolean();
				ammo = data.readInt();
				hasRewards = data.readBoolean();
				hasTutorial = data.readBoolean();
				fileCount = data.readInt();
				hasIntro = data.readBoolean();
				ViewState.mode = data.readInt();
				DisplayConfig.currentValue = TextUtil.normalize(data.readUTF());
				// The list is stored joined by ';', so an entry that contains ';' comes back as
				// several entries.
				cookieList = TextUtil.split(data.readUTF(), 0, ';');
				lives = data.readInt();
				autoSave = data.readBoolean();
				bonusTimer = data.readInt();
				delayMs = data.readInt();
				minTimeout = data.readInt();
				maxTimeout = data.readInt();
			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				return false;
			} catch (Throwable e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				throw e;
			}

			closeQuietly(input);
			closeQuietly((Object)data);
			return true;
		}

		closeQuietly(input);
		closeQuietly((Object)data);
		return false;
	}

	// Writes the "n" record read back by loadGeneralState.
	public static synchronized void saveGeneralState() {
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;

		try {
			out = new DataOutputStream(buffer = new ByteArrayOutputStream());
			// Every field below must match the read order in loadGeneralState exactly.
			out.writeByte(110);
			out.writeBoolean(dialogOpen);
			out.writeBoolean(hasCredentials);
			out.writeBoolean(hasMap);
			out.writeBoolean(autoLogin);
			out.writeBoolean(saveForms);
			out.writeBoolean(bonusEnabled);
			out.writeBoolean(hasError);
			out.writeBoolean(fullscreen);
			out.writeBoolean(compactMode);
			out.writeInt(fontSize3);
			out.writeInt(historyLimit);
			out.writeBoolean(audioEnabled);
			out.writeInt(screenHeight);
			// Fixed placeholder values that loadGeneralState reads and discards. They only hold
			// the layout in place.
			out.writeBoolean(false);
			out.writeInt(2000);
			out.writeInt(2500);
			out.writeBoolean(gzipEnabled);
			out.writeBoolean(keyboardLock);
			out.writeInt(dataVersion);
			out.writeInt(readTimeoutMs);
			out.writeBoolean(gameOver);
			out.writeBoolean(soundMuted);
			out.writeUTF(TextUtil.normalize(currentTitle2));
			out.writeBoolean(hasHint);
			out.writeBoolean(hasShop);
			out.writeBoolean(hasRank);
			out.writeBoolean(hasBonus);
			out.writeBoolean(hasBoss);
			out.writeBoolean(exitRequested);
			out.writeBoolean(acceptedTerms);
			out.writeInt(colorScheme);
			out.writeInt(counter);
			out.writeBoolean(needsUpdate);
			out.writeBoolean(inputLocked);
			out.writeBoolean(hardMode);
			out.writeBoolean(completedOnce);
			out.writeBoolean(clearCookies);
			out.writeBoolean(pinEnabled);
			out.writeInt(lastAction);
			out.writeBoolean(debugMode);
			out.writeInt(resumeTime);
			out.writeInt(cookieStyle);
			out.writeInt(hitbox);
			out.writeInt(bufferSize);
			out.writeBoolean(debugBuild);
			out.writeInt(ammo);
			out.writeBoolean(hasRewards);
			out.writeBoolean(hasTutorial);
			out.writeInt(fileCount);
			out.writeBoolean(hasIntro);
			out.writeInt(ViewState.mode);
			out.writeUTF(DisplayConfig.getCurrentValue());
			out.writeUTF(TextUtil.join(cookieList, ';'));
			out.writeInt(lives);
			out.writeBoolean(autoSave);
			out.writeInt(bonusTimer);
			out.writeInt(delayMs);
			out.writeInt(minTimeout);
			out.writeInt(maxTimeout);
			// needsSave is cleared only when the store accepts the record. An exception while
			// writing the fields also leaves it set.
			boolean saved = replaceRecords("n", buffer.toByteArray(), null, false);
			if(saved) {
				needsSave = false;
			}
		} catch (Exception e) {
			;
		}

		closeQuietly(buffer);
		closeQuietly(out);
	}

	// Reads the "hs" record, which starts with the marker byte 104.
	private static boolean loadFlagsAndCounters() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		parse: {
			try {
				if(flagStates == null) {
					// Allocated only once, with the flagCount current at the first load. A later
					// change to flagCount does not resize it.
					flagStates = new boolean[flagCount];
				}

				byte[] record = readRecord("hs");
				if(record == null) {
					break parse;
				}

				data = new DataInputStream(input = new ByteArrayInputStream(record));
				if(data.readUnsignedByte() != 104) {
					break parse;
				}

				int flagTotal = data.readInt();

				// A stored flag total larger than flagStates throws
				// ArrayIndexOutOfBoundsException. Load then returns false with the flags before
				// that index already overwritten.
				for(int i = 0; i < flagTotal; ++i) {
					flagStates[i] = data.readBoolean();
				}

				int counterTotal = data.readInt();

				for(int i = 0; i < counterTotal; ++i) {
					// counters must already be allocated and hold at least the stored count, or
					// the load fails the same way.
					counters[i] = data.readInt();
				}
			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				return false;
			} catch (Throwable e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				throw e;
			}

			closeQuietly(input);
			closeQuietly((Object)data);
			return true;
		}

		closeQuietly(input);
		closeQuietly((Object)data);
		return false;
	}

	// Writes the "hs" record read back by loadFlagsAndCounters.
	private static void saveFlagsAndCounters() {
		ByteArrayOutputStream buffer = null;
		DataOutputStream out = null;

		try {
			out = new DataOutputStream(buffer = new ByteArrayOutputStream());
			out.writeByte(104);
			int total = flagCount;
			out.writeInt(total);

			for(int i = 0; i < total; ++i) {
				// flagStates must hold at least flagCount entries and counters must be non-null,
				// or nothing is stored.
				out.writeBoolean(flagStates[i]);
			}

			total = counters.length;
			out.writeInt(total);

			for(int i = 0; i < total; ++i) {
				out.writeInt(counters[i]);
			}

			byte[] record = buffer.toByteArray();
			// The store result is not checked, so a rejected write is not reported to the caller.
			replaceRecords("hs", record, null, false);
		} catch (Exception e) {
			;
		}

		closeQuietly(buffer);
		closeQuietly(out);
	}

	// Reads the "d" record, which starts with the marker byte 100.
	public static boolean loadMainState() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		parse: {
			try {
				Vector records = readAllRecords("d");
				// An empty record list makes firstElement throw, which the Exception handler turns
				// into a false return.
				data = new DataInputStream(input = new ByteArrayInputStream((byte[])((byte[])records.firstElement())));
				if(data.readUnsignedByte() != 100) {
					break parse;
				}

				// Fields are assigned as they are read. If the record is short, the fields already
				// read keep their new values and the rest keep their old ones, while the method
				// returns false.
				gridVisible = data.readBoolean();
				allowWrap = data.readBoolean();
				// Discarded reads keep the stream position aligned with the stored layout.
				// Removing one misreads every field after it.
				data.readBoolean();
				difficulty = data.readInt();
				data.readBoolean();
				data.readBoolean();
				data.readBoolean();
				// One stored boolean sets both ProfileInfo fields to the same value.
				ProfileInfo.synced = ProfileInfo.pendingSync = data.readBoolean();
				confirmExit = data.readBoolean();
				delay2 = data.readInt();
				fullScreen = data.readBoolean();
				lastLevel = data.readInt();
				data.readBoolean();
				checkpoint = data.readInt();
				keepDrops = data.readBoolean();
				cacheFlushed = data.readBoolean();
				playerName = data.readUTF();
				active2 = data.readBoolean();
				lightsEnabled = data.readBoolean();
				bonusCount = data.readInt();
				data.readInt();
				accelY = data.readInt();
				bestCombo = data.readInt();
				compressOn = data.readBoolean();
				data.readInt();
				animations = data.readBoolean();
				cropX = data.readInt();
				cropY = data.readInt();
				musicEnabled = data.readBoolean();
				// Only the comparison is kept. A stored value below 2 (0 or 1, or any negative)
				// marks a first launch, and the number itself is discarded.
				firstLaunch = data.readInt() < 2;
				connectMode = data.readInt();
				zoomEnabled = data.readBoolean();
				dropKeyPressed = data.readBoolean();
				connectTimeout = data.readInt();
				maxScore = data.readInt();
				downloadLater = data.readBoolean();
				adsShown = data.readBoolean();
				cropWidth = data.readInt();
				headerHeight = data.readInt();
				footerHeight = data.readInt();
				turnCount = data.readInt();
				chatEnabled = data.readBoolean();
				bestStreak = data.readInt();
				data.readInt();
				data.readUTF();
				activeIndex = data.readInt();
				avatarUrl = data.readUTF();
				active = data.readBoolean();
				extraBonus = data.readBoolean();
				baseLineOffset = data.readInt();
				ascentOffset = data.readInt();
				cacheAge = data.readInt();
				data.readLong();
				data.readLong();
				data.readBoolean();
				slotCount = data.readInt();
				jumpAssist = data.readBoolean();
				keyRepeat = data.readBoolean();
				extraCount = data.readInt();
				actionCount = data.readInt();
				lockOrientation = data.readBoolean();
				languageIndex = data.readInt();
				bannerUrl = data.readUTF();
				muteOnCall = data.readBoolean();
				notifyUpdates = data.readBoolean();
				data.readInt();
				keyLayout = data.readInt();
				backgroundAudio = data.readBoolean();
				languageCount = data.readInt();
				iconUrl = data.readUTF();
				downloadDone = data.readBoolean();
				boldText = data.readBoolean();
				bonusPoints = data.readInt();
				// The stored flag is kept only if cheatDetected is already true when this runs, so
				// cheatDetected must be set before loading.
				checked = data.readBoolean() && cheatDetected;
				active3 = data.readBoolean();
				gemCount = data.readInt();
				largeFontIndex = data.readInt();
				bronzeCount = data.readInt();
				allowAd = data.readBoolean();
				adsRemoved = data.readBoolean();
				allowAutoFocus = data.readBoolean();
				hasLegacyData = data.readBoolean();
				displaySaved = data.readBoolean();
				accessCode = data.readInt();
				regionCode = data.readInt();
				actionCode = data.readInt();
				showWarnings = data.readBoolean();
				allowAlerts = data.readBoolean();
				showExtras = data.readBoolean();
				sessionSuffix = data.readUTF();
				antialias2 = data.readBoolean();
				helpUrl2 = data.readUTF();
				actionMode = data.readInt();
				redirectUrl = data.readUTF();
				hasAssists = data.readBoolean();
				data.readBoolean();
				hitCount = data.readInt();
				accelX = data.readInt();
				backoffSteps = data.readInt();
				cellH = data.readInt();
				timerEnabled = data.readBoolean();
				animSpeed = data.readInt();
				darkTheme = data.readBoolean();
				bonusLives = data.readInt();
				effectsEnabled = data.readBoolean();
			} catch (Exception e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				return false;
			} catch (Throwable e) {
				closeQuietly(input);
				closeQuietly((Object)data);
				throw e;
			}

			closeQuietly(input);
			closeQuietly((Object)data);
			return true;
		}

		closeQuietly(input);
		closeQuietly((Object)data);
		return false;
	}

}
