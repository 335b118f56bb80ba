import java.util.Hashtable;
import java.util.Vector;

/**
 * Static settings holder. Each apply method reads a submitted form's values table, where the mere
 * presence of a key acts as a checked box; absent keys turn flags off.
 */
public final class Settings {

	public static final String iconFiles[] = { "f.png", "g" };



	public static String[] backupNames;

	private static int[] flagIndexes;

	public static final byte[] digestBuffer = new byte[32];

	public static final String[] bookmarkTitles = new String[3];
	private static String[] bookmarkUrls = new String[3];

	public static final String[] commandNames;
	public static final String[] keyNames;

	public static int bufferSize3;
	public static boolean compressEnabled;
	public static int byteLimit;
	public static boolean cheatsOn;
	public static int counter;
	public static int cacheLimit;
	public static boolean headerVisible;
	public static boolean debugMode2;
	public static boolean allowRetries;
	public static boolean autoStart;
	public static boolean isLocked;
	public static boolean dirty2;
	public static int lastHealth;
	public static boolean busy;
	public static boolean autoRefresh2;
	public static boolean pauseEnabled;
	public static String currentLocale;
	public static boolean cacheEnabled2;
	public static boolean debugMode3;
	public static long lastPlayTime;
	public static int playCount;
	public static long elapsedTime;
	public static boolean forceReload;
	public static long downloadedBytes;
	public static boolean fastPath;
	public static long sentByteLimit;
	public static boolean timeLimitEnabled;
	public static long sizeLimitBytes;
	public static boolean secureOnly;
	public static boolean bonusActive;
	public static boolean active;
	public static boolean isAudioOn;
	public static boolean isVibrateOn;
	public static boolean animations;
	public static boolean hasBoss;
	public static boolean hasBonus;
	public static String currentTitle;
	public static Options currentCanvas;
	public static int maxWidth;
	public static int maxHeight;
	public static boolean flagAs;
	public static boolean flagAt;
	public static boolean flagAu;
	public static boolean flagAv;
	public static boolean flagAw;
	public static boolean flagAx;
	public static boolean flagAy;
	public static boolean flagAz;
	public static boolean flagAA;
	public static boolean flagAB;
	public static boolean flagAC;
	public static int levelCount;
	public static int tileThird;
	public static boolean hasKFlag;
	public static boolean hasBFlag;
	public static String[] skinNames;
	public static int colorMode;
	public static int bestTime;
	public static int startOffset;
	public static int endOffset;
	public static boolean flagAJ;
	public static boolean flagAK;
	public static boolean flagAL;
	public static boolean flagAM;
	public static boolean flagAN;
	public static int borderWidth;
	public static boolean flagAO;
	public static int coinTotal;
	public static int fontSize;
	public static boolean flagAP;
	public static boolean flagAQ;
	public static boolean flagAR;
	public static boolean flagAS;
	public static boolean dirty;
	public static int flagCount;
	public static boolean[] flagStates;
	public static boolean autoRefresh;
	public static String languageCode;
	public static int cameraMode;
	public static String lastUrl;

	public static int bgColor;
	public static int fgColor;

	public static int textColor;
	public static long memoryLimit;
	public static int altFontIndex;
	public static int boldFontIndex;
	public static int featureMask;
	public static boolean flagDO;
	public static boolean flagDP;
	public static Vector historyItems;
	static byte[] decodeTable;
	public static int tokenLimit;
	public static int retryLimit;
	public static boolean flagEc;
	public static boolean flagEd;
	public static boolean flagEe;
	public static boolean flagEf;
	public static byte checksumByte;
	public static int hasXFlag;
	public static String profileName;

	public static int applyPageSettings(Flags params) {
		Hashtable pm = params.values;
		Object temp;
		int flag = 0;
		flagAs = pm.containsKey("q");
		if (!flagAs) {
			FormScreen.lastText = "";
		}
		if ((temp = pm.get("V")) != null) {
			coinTotal = TextUtils.parseIntOrDefault((String) temp, coinTotal);
		}
		if ((temp = pm.get("t")) != null) {
			tokenLimit = TextUtils.parseIntOrDefault((String) temp, tokenLimit);
		}
		flagAu = pm.containsKey("w");
		// History is kept only when both "q" and "w" are present.
		if (!(flagAs && flagAu) && FormScreen.history != null)
			FormScreen.clearHistory();
		flagAC = pm.containsKey("e");
		flagAJ = pm.containsKey("r");
		flagAO = pm.containsKey("C");
		String hidden;
		int newCM = 0;
		if ((temp = pm.get("b")) != null) {
			newCM = TextUtils.parseIntOrDefault((String) temp, 0);
		}
		if (TextUtils.isNotEmpty(hidden = (String) pm.get(wrapSetFile("o")))) {
			// Returns 1 when the value differs from the stored lastUrl or "N" forces it. lastUrl
			// is only overwritten after the comparison, so these two steps must stay in this
			// order.
			if (!hidden.equals(lastUrl) || pm.containsKey("N")) {
				flag = 1;
			}
			lastUrl = hidden;
		}
		// Mode 0 takes both colors from fgColor; any other mode forces 0xf.
		if (newCM == 0) {
			bgColor = fgColor;
			textColor = fgColor;
		} else {
			bgColor = 0xf;
			textColor = 0xf;
		}
		// Keyboard layouts and editor tables are cleared before the key map reloads, and only when
		// the mode changes.
		if (newCM != cameraMode) {
			cameraMode = newCM;
			VirtualKeyboard.clearLayouts();
			TextEditor.clearTables();
			TextEditor.reloadKeyMap();
		}
		if ((temp = pm.get("E")) != null)
			maxWidth = TextUtils.parseIntOrDefault((String) temp, 256);
		// The fallback is the maxWidth already set from "E" just above, so "E" must be read first.
		if ((temp = pm.get("R")) != null)
			maxHeight = TextUtils.parseIntOrDefault((String) temp, maxWidth);
		if ((temp = pm.get("W")) != null)
			flagDO = "1".equals(temp);
		flagDP = pm.containsKey("H");
		flagAv = pm.containsKey("y");
		flagAw = pm.containsKey("u");
		flagAx = pm.containsKey("i");
		flagAy = pm.containsKey("o");
		flagAK = pm.containsKey("p");
		flagAL = pm.containsKey("a");
		if ((temp = pm.get("f")) != null)
			fontSize = TextUtils.parseIntOrMinusOne((String) temp);
		if ((temp = pm.get("g")) != null)
			altFontIndex = TextUtils.parseIntOrMinusOne((String) temp);
		// The mask is rebuilt from zero on every call, so a missing key clears its bit. Bits are
		// j=1, k=2, l=4, z=8, x=16, and updateFlags runs after the mask is complete.
		featureMask = 0;
		if (pm.containsKey("j"))
			featureMask |= 1;
		if (pm.containsKey("k"))
			featureMask |= 2;
		if (pm.containsKey("l"))
			featureMask |= 4;
		if (pm.containsKey("z"))
			featureMask |= 8;
		if (pm.containsKey("x"))
			featureMask |= 16;
		updateFlags();
		if ((temp = pm.get("h")) != null)
			retryLimit = TextUtils.parseIntOrDefault((String) temp, retryLimit);
		flagEc = pm.containsKey("q2");
		hasXFlag = pm.containsKey("X") ? 1 : 0;
		flagEd = pm.containsKey("c");
		flagEe = pm.containsKey("v");
		flagEf = pm.containsKey("L");
		if ((temp = pm.get("J")) != null) {
			boldFontIndex = TextUtils.parseIntOrDefault((String) temp, boldFontIndex);
		}
		if ((temp = pm.get("M")) != null) {
			// Unparseable input falls back to 1000 ms, and any value is kept within 50..5000.
			TextEditor.keyRepeatDelay = clampLong(
					TextUtils.parseLongOrDefault((String) temp, 1000L), 50L, 5000L);
		}
		if ((temp = pm.get("q0")) != null) {
			VirtualKeyboard.holdDelay = clampLong(
					TextUtils.parseLongOrDefault((String) temp, 800L), 50L, 5000L);
		}
		if (params.initial) {
			if (fontSize != 2) {
				TextEditor.reloadKeyMap();
			}
		}
		flagAz = pm.containsKey("n");
		flagAA = pm.containsKey("m");
		flagAB = pm.containsKey("Q");
		boolean f2;
		// The cached layout is dropped only when "s" changes, not on every apply.
		if (flagAM != (f2 = pm.containsKey("s"))) {
			AppCanvas.cachedLayout = null;
			flagAM = f2;
		}
		flagAN = pm.containsKey("d");
		if ((temp = pm.get("q1")) != null)
			borderWidth = normalizeSize(TextUtils.parseIntOrDefault((String) temp, 1));
		if (!flagAN)
			FormScreen.clearClipboard();
		if ((temp = pm.get("T")) != null)
			levelCount = TextUtils.parseIntOrDefault((String) temp, levelCount);
		// Integer division: a levelCount of 10 gives 3.
		tileThird = levelCount / 3;
		hasKFlag = pm.containsKey("K");
		if ((temp = pm.get("Y")) != null)
			skinNames = TextUtils.splitByChar(TextUtils.toLowerCase(Url.decodeQuery((String) temp)), 0, ';');
		if ((temp = pm.get("U")) != null)
			colorMode = TextUtils.parseIntOrDefault((String) temp, 2);
		if ((temp = pm.get("I")) != null)
			bestTime = TextUtils.parseIntOrDefault((String) temp, 4);
		if ((temp = pm.get("P")) != null)
			startOffset = TextUtils.parseIntOrDefault((String) temp, 0);
		if ((temp = pm.get("O")) != null)
			endOffset = TextUtils.parseIntOrDefault((String) temp, 256);
		if ((temp = pm.get("B")) != null) {
			profileName = (String) temp;
		}
		flagAt = pm.containsKey("A");
		flagAP = pm.containsKey("S");
		flagAQ = pm.containsKey("D");
		flagAS = pm.containsKey("F");
		flagAR = pm.containsKey("G");
		createForm("", "", maxWidth, maxHeight, 0);
		// Clamping runs after createForm: maxWidth is capped at FormScreen.maxLength, then
		// maxHeight at maxWidth. With maxLength 256, width 300 and height 280 both end as 256.
		if (maxWidth > FormScreen.maxLength) {
			maxWidth = FormScreen.maxLength;
		}
		if (maxHeight > maxWidth) {
			maxHeight = maxWidth;
		}
		saveState();
		saveMainState(false);
		return flag != 0 ? 1 : 0;
	}

	public static void applyPageFlags(Flags params) {
		Hashtable pm = params.values;
		// Flag keys are the decimal indexes "0" to flagCount-1, so flagStates needs at least
		// flagCount slots.
		for (int i = 0; i < flagCount; ++i)
			flagStates[i] = pm.containsKey(Integer.toString(i));
		saveFlagsAndCounters();
	}

	public static void applyPlatformSettings(Flags params, boolean isWindowsPage) {
		Hashtable map = params.values;
		if (isWindowsPage) {
			if (!"windows".equals(currentCanvas.platform)) {
				int tab;
				// A missing or unparseable "c" yields -1, and no tab is selected. Windows pages
				// return here and leave the buffer flags untouched.
				if ((tab = TextUtils.parseIntOrDefault((String) map.get("c"), -1)) != -1)
					currentCanvas.selectTab(tab);
			}
			return;
		}
		getCurrentBuffer().applyFlags(map.containsKey("h"), map.containsKey("w"), map.containsKey("r"));
	}

	public static void applyLimits(Flags params) {
		Hashtable pm;
		memoryLimit = TextUtils.parseIntOrDefault((String) (pm = params.values).get("a"), (int) memoryLimit);
		hasBFlag = pm.containsKey("b");
		saveMainState(false);
	}

	public static void applyPeerSettings(Flags params) {
		Hashtable pm;
		JobQueue.notifyMode = TextUtils.parseIntOrDefault((String) (pm = params.values).get("s"), 0);
		JobQueue.rangeDefault = (String) pm.get("t");
		JobQueue.rangeAlt = (String) pm.get("v");
		JobQueue.hexTableA = (String) pm.get("w");
		JobQueue.hexTableB = (String) pm.get("u");
		JobQueue.lastUrl = (String) pm.get(wrapSetFile("i"));
		JobQueue.lastTitle = (String) pm.get(wrapSetFile("j"));
		if (pm.get("x") != null)
			JobQueue.retryCount2 = TextUtils
					.parseIntOrDefault((String) pm.get("x"), 0);
	}

	public static boolean exportSelection(Flags params, int mode) {
		String[] clones, expanded;
		Hashtable map = params.values;
		String[] args = TextUtils.expandIndexedKeys(params.rawData, "dval", 11);
		if ((expanded = PatternExpander.expandPattern((String) map.get("a"),
				(String) map.get("Q"), (String) map.get("R"), map.containsKey("O"))) == null || expanded.length <= 0)
			return false;
		// Every mode except 7 queues each expanded entry and returns true; mode 7 only previews
		// the list and always returns false, so nothing is queued.
		if (mode != 7) {
			for (int i = 0; i < expanded.length; ++i) {
				(clones = copyStrings(args))[0] = expanded[i];
				clones[3] = JobQueue.buildSavePath(Url.decodeQuery(expanded[i]));
				expanded[i] = null;
				JobQueue.addPending(clones);
			}
			JobQueue.showPendingAlert();
			saveTasks();
			return true;
		}
		try {
			// Long lists show only their first and last five entries
			int head, tail, count;
			// Previews over ten entries show the first five, a "..." line and the last five; 23
			// entries give indexes 0-4, then 18-22, and tail = -1 skips the second loop for ten or
			// fewer.
			if (expanded.length > 10) {
				head = 5;
				tail = expanded.length - 5 > 5 ? expanded.length - 5 : 5;
				count = expanded.length;
			} else {
				head = expanded.length;
				tail = -1;
				count = -1;
			}
			StringBuffer sb = new StringBuffer(10 * (expanded[0].length() + 2));
			for (int i = 0; i < head; ++i)
				sb.append(expanded[i]).append('\n');
			if (tail > 0) {
				if (tail != head)
					sb.append("...").append('\n');
				for (int i = tail; i < count; ++i)
					sb.append(expanded[i]).append('\n');
			}
			AppCanvas.showInfo(formatLangString(889, String.valueOf(expanded.length)),
					sb.toString(), 0);
			return false;
		} catch (OutOfMemoryError e) {
			collectGarbage();
			AppCanvas.showAlert(getLangString(887));
			return false;
		} catch (Throwable t) {
			collectGarbage();
			AppCanvas.showAlert(t.toString());
			return false;
		}
	}

	public static void applyEntry(Flags params, int dialogueType, String base) {
		Hashtable pm;
		String apply;
		boolean recent;

		String seed = (String) (pm = params.values).get("a");
		String urln = Url.ensureHttp(seed);
		String mlid = TextUtils.getCharsOrEmpty((String) pm.get(wrapSetPath("a")));
		String temp;
		if (TextUtils.isNotEmpty(mlid)
				&& TextUtils.isNotEmpty(temp = DataStore.lookupTitle(mlid))) {
			// Add the title to the history only once
			recent = false;
			// A title is added to the history only if no equal entry is already there.
			for (int i = historyItems.size(); --i >= 0;) {
				if (historyItems.elementAt(i) != null
						&& historyItems.elementAt(i).equals(temp)) {
					recent = true;
					break;
				}
			}
			if (!recent) {
				historyItems.addElement(temp);
				saveDataPath();
			}
		}
		apply = (String) pm.get("f");
		JobQueue.fetchMode = TextUtils.parseIntOrDefault((String) pm.get("b"), 2);
		long tick = 0L;
		if (JobQueue.loaded = pm.containsKey("d")) {
			tick = JobQueue.lastTick2 = TextUtils.parseDateTime((String) pm.get(wrapSetTime("k")));
		}
		// Without "e" no apply URL is used. With "e" and an empty value, the entry's own URL is
		// used.
		if (!(JobQueue.autoStart = pm.containsKey("e")))
			apply = null;
		else if (JobQueue.autoStart && TextUtils.isEmpty(apply))
			apply = urln;
		// Types 3 and 4 only rewrite "a" and resubmit the form; none of the settings below are
		// applied. Type 4 keeps the target URL but takes host and port from base.
		if (dialogueType == 3 || dialogueType == 4) {
			String usage = urln;
			if (dialogueType == 3) {
				if (TextUtils.isNotEmpty(apply))
					usage = apply;
			} else {
				Url desturlurl = new Url(Url.ensureHttp(urln));
				Url baseurlurl = new Url(Url.ensureHttp(base));
				desturlurl.host = baseurlurl.host;
				desturlurl.port = baseurlurl.port;
				usage = Url.buildString(desturlurl, false);
			}
			pm.remove("a");
			pm.put("a", usage);
			params.resubmit();
			return;
		}
		String group;
		if (!(JobQueue.groupEnabled = pm.containsKey("i")))
			group = null;
		else
			group = (String) pm.get("j");
		languageCode = (String) pm.get("h");
		dirty = true;
		JobQueue.paused = pm.containsKey("g");
		JobQueue.flags2 = (pm.containsKey("c") ? 1 : 0) | (pm.containsKey("S") ? 2 : 0);
		JobQueue.allowResume = pm.containsKey("n");
		JobQueue.allowRedirect = "2".equals(pm.get("o"));
		JobQueue.pendingStop = "3".equals(pm.get("o"));
		if (pm.containsKey("k")) {
			JobQueue.extraInfo = (String) pm.get("l");
			JobQueue.hidden = pm.containsKey("m");
		} else {
			JobQueue.extraInfo = null;
			JobQueue.hidden = false;
		}
		headerVisible = pm.containsKey("H");
		debugMode2 = pm.containsKey("M");
		currentTitle = DataStore.lookupTitle(mlid);
		JobQueue.pendingIndex = TextUtils.parseIntOrDefault((String) pm.get("p"), 0);
		JobQueue.needsSave = pm.containsKey("q");
		JobQueue.notifyDelay = TextUtils.parseIntOrDefault((String) pm.get("r"), 500);
		applyPeerSettings(params);
		bufferSize3 = clampTo(normalizeSize(TextUtils
				.parseIntOrDefault((String) pm.get("y"), 8)), 1024);
		compressEnabled = pm.containsKey("z");
		if (JobQueue.getMode() == 0) {
			cheatsOn = pm.containsKey("A");
			// The value is read in kilobytes and stored as an inclusive byte maximum: 300 gives
			// 307199. It changes only while JobQueue.getMode() is 0.
			byteLimit = (TextUtils.parseIntOrDefault((String) pm.get("B"), 300) << 10) - 1;
		}
		allowRetries = pm.containsKey("L");
		// Defaults and ranges: active tasks 3 (1..10), lastHealth 2 (2..10), cacheLimit 5 (1..10).
		JobQueue.maxActive = (byte) clampInt(TextUtils
				.parseIntOrDefault((String) pm.get("C"), 3), 1, 10);
		autoStart = pm.containsKey("D");
		isLocked = pm.containsKey("E");
		dirty2 = pm.containsKey("F");
		lastHealth = (byte) clampInt(TextUtils
				.parseIntOrDefault((String) pm.get("G"), 2), 2, 10);
		busy = pm.containsKey("I");
		autoRefresh2 = pm.containsKey("J");
		cacheLimit = clampInt(TextUtils
				.parseIntOrDefault((String) pm.get("K"), 5), 1, 10);
		applyRecord(params, dialogueType, JobQueue.buildParams(urln, apply,
				group, mlid, JobQueue.extraInfo, JobQueue.hidden, String.valueOf(tick),
				JobQueue.fetchMode), false);
	}

	public static void applyRecord(Flags flags, int dialoguetype, String[] data, boolean remote) {
		Session component = flags.session;
		AppCanvas.mainScreen.bindSession(false, component);
		String name = data[0];
		// data[9] must hold a decimal long, or parseLong throws before any dialogue type is
		// handled.
		long silly = Long.parseLong(data[9]);
		if (dialoguetype == 1) {
			// Names of seven characters or fewer are ignored unless the queue is running.
			if (name.length() > 7 || JobQueue.running) {
				JobQueue.applyParams(data);
				JobQueue.stopped = (DownloadTask.cancelled = false);
				if (JobQueue.dateRequired) {
					AppCanvas.datePending = true;
					JobQueue.showDateForm();
				} else if (JobQueue.running) {
					// While running, active and pending tasks together are capped at 32000;
					// otherwise only active tasks are counted.
					if (JobQueue.activeTasks.size() + JobQueue.pendingTasks.size() < 32000) {
						JobQueue.lastCheck = 0L;
						JobQueue.applyConfig(remote);
					} else {
						JobQueue.running = false;
						AppCanvas.showAlert(formatLangString(690, String.valueOf(32000)));
					}
				} else if (JobQueue.activeTasks.size() < 32000) {
					JobQueue.enqueue(data,
							JobQueue.ready, -1, remote);
					if (pauseEnabled)
						saveTasks();
				} else {
					AppCanvas.showAlert(formatLangString(690, String.valueOf(32000)));
				}
			}
		} else if (dialoguetype == 0) {
			if (name.length() > 7) {
				JobQueue.applyParams(data);
				if (JobQueue.activeTasks.size() < 32000) {
					JobQueue.enqueue(data, false,
							-1, false);
				} else {
					AppCanvas.showAlert(formatLangString(690, String.valueOf(32000)));
				}
			}
		} else if (dialoguetype == 2) {
			if (name.length() > 7) {
				// Rewrites the slot with its parsed form, so "007" is stored as "7".
				data[9] = silly + "";
				JobQueue.addPending(data);
				JobQueue.showPendingAlert();
				saveTasks();
			}
		} else if (dialoguetype == 6) {
			// Type 6 only opens the session and returns, skipping the dirty flag and saveConfig.
			component.open(loadString(539), (String) null,
					TextUtils.buildQueryString(data, "dval"));
			return;
		}
		dirty = true;
		bonusActive = true;
		saveConfig();
	}

	public static void applyNamedValues(Flags params) {
		Hashtable pm;
		Session component;
		AppCanvas.mainScreen.loginUser = (String) (pm = params.values).get("a");
		AppCanvas.mainScreen.loginPass = (String) pm.get("b");
		AppCanvas.mainScreen.passOptional = pm.containsKey("c");
		if (TextUtils.isNotEmpty(AppCanvas.mainScreen.loginUser)) {
			// A session opens only for a non-empty user with either a password or passOptional
			// set.
			if (AppCanvas.mainScreen.passOptional || TextUtils.isNotEmpty(AppCanvas.mainScreen.loginPass))
				component = params.session;
			else
				return;
			component.open(loadStringAlt(534), (String) null, (String) null);
		}
	}

	public static void applyQuotas(Flags params) {
		Hashtable pm;

		Object temp;
		isVibrateOn = (pm = params.values).containsKey("l");

		isAudioOn = pm.containsKey("m");

		timeLimitEnabled = pm.containsKey("j");

		if ((temp = pm.get("i")) != null)
			sentByteLimit = TextUtils.parseLongOrDefault(TextUtils.getCharsOrEmpty((String) temp), 100L) << 10;

		fastPath = pm.containsKey("h");

		if ((temp = pm.get("g")) != null)
			downloadedBytes = TextUtils.parseLongOrDefault(TextUtils.getCharsOrEmpty((String) temp), 100L) << 10;

		if (secureOnly = pm.containsKey("k")) {
			sizeLimitBytes = TextUtils.parseDateTime((String) pm.get(wrapSetTime("l")));
		}

		if ((temp = pm.get("n")) != null)
			lastPlayTime = TextUtils.parseLongOrDefault(TextUtils.getCharsOrEmpty((String) temp), 100L) << 10;

		if ((temp = pm.get("o")) != null)
			playCount = TextUtils.parseIntOrDefault(TextUtils.getCharsOrEmpty((String) temp), 0);

		if ((temp = pm.get("e")) != null)
			elapsedTime = limitLong(1000L, TextUtils.parseLongOrDefault(TextUtils.getCharsOrEmpty((String) temp), 10000L));

		forceReload = pm.containsKey("f");
		// Normalized with getCharsOrEmpty before the equals calls below.
		currentLocale = TextUtils.getCharsOrEmpty(currentLocale);
		cacheEnabled2 = pm.containsKey("c");
		debugMode3 = pm.containsKey("d");
		String tcde;
		if ((tcde = (String) pm.get("a")) != null) {
			String tabc = Url.decodeQuery(TextUtils.getCharsOrEmpty(tcde));
			String previous = TextUtils.getCharsOrEmpty((String) pm.get("b"));
			// The locale switches when the previously submitted "b" matches the current locale and
			// "a" differs, or when no locale is set yet and "a" is non-empty; a notice is shown
			// either way.
			if (currentLocale.equals(Url.decodeQuery(previous)) && !currentLocale.equals(tabc)
					|| currentLocale.length() == 0 && tabc.length() > 0) {
				currentLocale = tabc;
				AppCanvas.showNotice(-1, getLangString(659), null, 3);
			}
		}
		saveLimits();
	}
}
