import java.util.Hashtable;

/**
 * Process-wide settings kept in static fields. A key's mere presence in the Flags map sets a
 * boolean field, and a missing value key usually leaves the field as it was.
 */
public final class Settings {

	public static final String[] iconFiles = {"f.png", "g"};
	public static String[] backupNames;
	private static int keyIndex;
	private static int[] flagIndexes;
	public final static byte[] digestBuffer = new byte[32];
	public final static String[] bookmarkTitles = new String[3];
	public static final String[] keyNames;
	public static int bufferSize3;
	public static boolean compressEnabled;
	public static boolean pauseEnabled;
	public static boolean audioEnabled;
	public static boolean pendingReload;
	public static boolean flagNine;
	public static boolean active;
	public static boolean allowAd;
	public static boolean adsRemoved;
	public static boolean allowAf;
	public static boolean allowAl;
	public static boolean hasU;
	public static int connectTimeout;
	public static int maxScore;
	public static boolean active2;
	public static boolean hasShop;
	public static String playerName;
	public static boolean downloadDone;
	public static boolean hasL;
	public static boolean animations;
	public static int cropX;
	public static int cropY;
	public static int accelX;
	public static int cropWidth;
	public static int hitCount;
	public static boolean cacheFlushed;
	public static boolean adsShown;
	public static int offsetX;
	public static int offsetY;
	public static boolean compressOn;
	public static boolean flagAX;
	public static int connectMode;
	public static boolean flagAW;
	public static boolean hasAm;
	public static boolean firstLaunch;
	public static int keyLayout;
	public static boolean autoRefresh;
	public static boolean flagBa;
	public static boolean flagBb;
	public static boolean checked;
	public static boolean flagBd;
	public static boolean flagBe;
	public static int actionMode;
	public static boolean active3;
	public static int bonusPoints;
	public static int bonusLives;
	public static boolean flagBg;
	public static boolean hasA5;
	public static boolean hasK;
	public static int checkpoint;
	public static boolean flagBl;
	public static boolean allowW;
	public static int lastLevel;
	public static boolean dropK;
	private static boolean pendingPause;
	public static int ratioPercent;
	public static boolean flagBt;
	public static int lastSaveSlot;
	public static boolean hasExtra;
	public static boolean hasHint;
	public static String languageCode;
	public static int playbackState;
	public static int pollSeconds;
	public static boolean flagBM;
	public static boolean autoStart;
	public static boolean customLimits;
	public static int baseFontIndex;
	public static int gemCount;
	public static int largeFontIndex;
	public static int cacheMode;
	public static int activeIndex;
	public static String avatarUrl;
	public static int languageIndex;
	public static String bannerUrl;
	public static int languageCount;
	public static String iconUrl;
	public static String hostSuffix;
	public static int timeZoneHour;
	public static boolean secureMode;
	public static boolean flagCH;
	public static int bestStreak;
	public static boolean hasA4;
	public static boolean flag1;
	public static int extraCount;
	public static boolean hasP;
	public static boolean flagDs;
	public static boolean hasW;
	public static boolean hasQ;
	public static int timeZoneMinute;
	public static int bufferSize2;
	public static int blendValue;
	public static boolean statsDisabled;
	public static String email;
	public static String authToken;
	public static String defaultHost;
	public static boolean flagDL;
	public static int headerHeight;
	public static int footerHeight;
	public static String homeUrl;
	public static boolean hasO;
	public static int bandwidth;
	public static int memoryTier;
	public static byte[] byteCache;
	public static boolean doubleXp;
	public static boolean hasLowerI;
	public static boolean flagEb;
	public static int iconStyle;
	public static int codeAh;
	public static int codeAi;
	public static int codeAj;
	public static int baseLineOffset;
	public static int ascentOffset;
	public static boolean alertOn;
	public static String bannerText;
	public static int countLimit;
	public static int shortInterval;
	public static int percentLimit;
	public static int longInterval;
	public static boolean flagEj;
	public static int animSpeed;
	public static boolean flagEk;
	public static boolean flagEl;
	public static boolean flagEm;
	public static boolean flagEn;
	public static String cloudUrl;
	public static String redirectAr;
	public static boolean flagEr;
	public static String helpUrl;
	public static boolean antialias;

	/**
	 * Copies server parameters into the settings, then always saves the config and main state. The
	 * screen is refreshed unless "o" is set and the bandwidth is unchanged.
	 */
	public static void applyServerConfig(Flags flags) {

		Hashtable params = flags.values;

		String serverParam = TextUtils.nullToEmpty((String) params.get("s"));
		if (serverParam.length() == 0) {
			bookmarkTitles[0] = "";
			bookmarkTitles[1] = "";
			bookmarkTitles[2] = "";
		} else {
			int bookmarkTitlesIndex;
			int bookmarkTitlesDotIndex;
			// 46 is the char code of '.'. Titles change only if at least one dot exists. With one
			// dot, only title 0 changes and titles 1 and 2 keep their old values. "a.b.c.d" gives
			// "a", "b" and "c.d".
			if ((bookmarkTitlesDotIndex = serverParam.indexOf(46, 0)) != -1) {
				bookmarkTitles[0] = serverParam.substring(0, bookmarkTitlesDotIndex++);
				if ((bookmarkTitlesIndex = serverParam.indexOf(46, bookmarkTitlesDotIndex)) != -1) {
					bookmarkTitles[1] = serverParam.substring(bookmarkTitlesDotIndex, bookmarkTitlesIndex++);
					bookmarkTitles[2] = serverParam.substring(bookmarkTitlesIndex);
				}
			}
		}

		setSearchText((String) params.get("q"));

		String newHost;
		// Only values of exactly this length are taken; any other "h" is ignored. backupNames must
		// be non-null here.
		if (TextUtils.isNotEmpty(newHost = (String) params.get("h")) && newHost.length() == 320) {
			// Search for newHost in backupNames
			int backupNamesLen = backupNames.length;
			int matchIndex = keyIndex;
			// foundIndex starts as the append position and becomes -1 on a match. It is the array
			// length only while no entry equals newHost.
			int foundIndex = backupNamesLen;
			for (int i = 0; i < backupNames.length; ++i) {
				if (backupNames[i].equals(newHost)) {
					foundIndex = -1;
					matchIndex = i;
					break;
				}
			}
			if (foundIndex != -1) {
				// Grows the list by one, puts the new name last and selects it. The list is saved
				// under "k" before the settings are saved.
				String[] tempHostList = new String[foundIndex + 1];
				System.arraycopy(backupNames, 0, tempHostList, 0, backupNames.length);
				tempHostList[foundIndex] = newHost;
				backupNames = tempHostList;
				keyIndex = foundIndex;
				saveVectorRetry("k", toVector(backupNames));
				saveSettings();
			} else if (keyIndex != matchIndex) {
				keyIndex = matchIndex;
				saveSettings();
			}
		}

		String newToken;
		if ((newToken = (String) params.get("j")) != null) {
			authToken = newToken;
			// A present but empty "j" falls back to defaultHost. An absent "j" leaves authToken as
			// it is.
			if (TextUtils.isEmpty(newToken)) {
				authToken = defaultHost;
			}
		}
		String newHostParam;
		if (TextUtils.isNotEmpty(newHostParam = (String) params.get("l"))) {
			hostSuffix = newHostParam;
			if (newHostParam.indexOf("-") != -1) {
				// email is everything after the first '-'. Without a '-', email keeps its old
				// value.
				email = hostSuffix.substring(hostSuffix.indexOf("-") + 1);
			}
			// Runs only after hostSuffix has the new value. The reset comes before the refresh.
			CryptoContext.resetKeys();
			CryptoContext.refreshKeys();
		}
		String lastHttpParam;
		if ((lastHttpParam = (String) params.get("w")) != null) {
			bufferSize2 = TextUtils.parseIntOrDefault(lastHttpParam, 2);
		}

		autoStart = params.containsKey("e");

		String bannerTextParam;
		if ((bannerTextParam = (String) params.get("k")) != null) {
			// The scheme and a trailing slash are stripped first. A value that ends up empty gets
			// the same fixed fallback as a missing "k".
			bannerTextParam = Url.removeScheme(bannerTextParam);
			bannerTextParam = TextUtils.stripTrailingSlash(bannerTextParam);
			if (bannerTextParam.length() > 0) {
				bannerText = bannerTextParam;
			} else {
				bannerText = "10.0.0.172:80";
			}
		} else {
			bannerText = "10.0.0.172:80";
		}

		alertOn = params.containsKey("r");

		flagBt = params.containsKey("t");

		String templateIdStrParam;
		if ((templateIdStrParam = (String) params.get("y")) != null) {
			int lastSaveMsParam = TextUtils.parseIntOrDefault(templateIdStrParam, 240);
			// Seconds become milliseconds clamped to 5 s..1 h. "2" gives 2000, raised to 5000. An
			// unparsable value gives 240 s = 240000.
			lastSaveSlot = clamp(lastSaveMsParam * 1000, 5000, 3600000);
		}
		doubleXp = params.containsKey("u");
		hasLowerI = params.containsKey("i");
		hasO = params.containsKey("o");

		homeUrl = TextUtils.nullToEmpty((String) params.get("p"));

		boolean redraw = false;
		int bandwidthParam;
		// Clamped to 5..3600. Only a change marks the screen for refresh.
		if ((bandwidthParam = clamp(TextUtils.parseIntOrDefault((String) params.get("a"), 120), 5, 3600)) != bandwidth) {
			bandwidth = bandwidthParam;
			redraw = true;
		}

		String previewParam;
		if ((previewParam = (String) params.get("d")) != null) {
			languageCode = previewParam;
		}

		String tagsParam;
		if ((tagsParam = (String) params.get("f")) != null) {
			// The converted value is clamped to 1..1024.
			bufferSize3 = clamp(convertUnit(TextUtils.parseIntOrDefault(tagsParam, 8)), 1, 1024);
		}

		compressEnabled = params.containsKey("g");

		if (hasO && redraw == false) {
		} else {
			refreshScreen();
		}
		saveConfig();
		saveMainState(false);
	}

	// Applies the option flags; the result is a bit mask of the parts that have to be reloaded.
	public static int applyOptions(Flags flags) {
		Hashtable flagsParam = flags.values;
		Session session = flags.session;
		// One flag feeds both the session and hasQ.
		session.flagged = hasQ = flagsParam.containsKey("q");
		flagAX = flagsParam.containsKey("as");
		hasA4 = flagsParam.containsKey("a4");
		active = flagsParam.containsKey("o");
		allowAd = flagsParam.containsKey("ad");
		adsRemoved = flagsParam.containsKey("ae");
		allowAf = flagsParam.containsKey("af");
		allowAl = flagsParam.containsKey("al");
		hasP = flagsParam.containsKey("p");
		flagDs = flagsParam.containsKey("ag");

		// Limits are read only when customLimits is on. Otherwise the earlier values stay.
		if (customLimits) {
			flagEj = flagsParam.containsKey("a");
			shortInterval = clamp(TextUtils.parseIntOrDefault((String) flagsParam.get("s"), 900), 1, 10000);
			longInterval = clamp(TextUtils.parseIntOrDefault((String) flagsParam.get("ax"), 1500), 1, 10000);
			percentLimit = clamp(TextUtils.parseIntOrDefault((String) flagsParam.get("aw"), 12), 0, 100);
			countLimit = clamp(TextUtils.parseIntOrDefault((String) flagsParam.get("h"), 100), 1, 1000);
			String dLevelParam;
			if ((dLevelParam = (String) flagsParam.get("d")) != null) {
				animSpeed = TextUtils.parseIntOrDefault(dLevelParam, 0);
			}
		}
		hasK = flagsParam.containsKey("k");

		String scoreParam;
		if ((scoreParam = (String) flagsParam.get("l")) != null) {
			checkpoint = TextUtils.parseIntOrDefault(scoreParam, 0);
		}

		secureMode = flagsParam.containsKey("A");

		flagCH = flagsParam.containsKey("S");

		String A3Param;
		if ((A3Param = (String) flagsParam.get("D")) != null) {
			bestStreak = TextUtils.parseIntOrDefault(A3Param, 0);
		}
		session.readOnly = (hasW = flagsParam.containsKey("w"));
		String pollSecondsParam;
		if ((pollSecondsParam = (String) flagsParam.get("e")) != null) {
			pollSeconds = TextUtils.parseIntOrMinusOne(pollSecondsParam);
		}

		boolean redraw = false;
		int baseFontIndexParam;
		// Only a present "r" with a different value reloads. Fonts are loaded before the layout
		// that uses them.
		if (flagsParam.containsKey("r") && (baseFontIndexParam = TextUtils.parseIntOrMinusOne((String) flagsParam.get("r"))) != baseFontIndex) {
			baseFontIndex = baseFontIndexParam;
			BitmapFont.loadFonts();
			reloadLayout();
			redraw = true;
		}
		boolean redrawPage = false;
		String activeIndexStrParam;
		if ((activeIndexStrParam = (String) flagsParam.get("y")) != null) {
			int activeIndexParam;
			if (activeIndex != (activeIndexParam = TextUtils.parseIntOrMinusOne(activeIndexStrParam))) {
				// An unparsable "y" (-1) is still stored and redraws, but does not request a page
				// reload.
				redrawPage = activeIndexParam != -1;
				redraw = true;
			}
			activeIndex = activeIndexParam;
		}

		String avatarUrlParam;
		if (TextUtils.isNotEmpty(avatarUrlParam = (String) flagsParam.get(wrapSetPath("g")))) {
			if (!avatarUrlParam.equals(avatarUrl)) {
				redrawPage = true;
				redraw = true;
			}
			avatarUrl = avatarUrlParam;
		}

		if (flagsParam.containsKey("t")) {
			redraw = redrawPage = true;
		}
		int baseLineOffsetParam = baseLineOffset;
		int ascentOffsetParam = ascentOffset;
		// Old offsets packed as base << 8 | ascent for one comparison. For example, 3 and 5 give
		// 773. This only tells values apart while the ascent offset stays in 0..255.
		int newBaseLineOffsetParam = (baseLineOffsetParam << 8 | (ascentOffsetParam));
		String baseLineOffsetStrParam;
		if ((baseLineOffsetStrParam = (String) flagsParam.get("u")) != null) {
			baseLineOffset = TextUtils.parseIntOrDefault(baseLineOffsetStrParam, 0);
		}

		String ascentOffsetStrParam;
		if ((ascentOffsetStrParam = (String) flagsParam.get("i")) != null) {
			int ascentOffsetParam2 = TextUtils.parseIntOrDefault(ascentOffsetStrParam, 0);
			ascentOffset = ascentOffsetParam2;
		}

		if (newBaseLineOffsetParam != (baseLineOffset << 8 | ascentOffset)) {
			redraw = true;
			// Changed offsets invalidate the byte cache.
			byteCache = null;
		}
		boolean redrawIcons = false;
		boolean redrawIconAndPage = false;
		String mediaStrParam;
		if ((mediaStrParam = (String) flagsParam.get("a2")) != null) {
			if (languageCount != TextUtils.parseIntOrDefault(mediaStrParam, 0)) {
				redrawIcons = true;
			}
			languageCount = TextUtils.parseIntOrDefault(mediaStrParam, 0);
		}

		String iconUrlParam;
		if (TextUtils.isNotEmpty(iconUrlParam = (String) flagsParam.get(wrapSetFile("m")))) {
			// Compared against languageCount as already updated from "a2" above.
			if (!iconUrlParam.equals(iconUrl) && languageCount == 1) {
				redrawIconAndPage = true;
			}
			iconUrl = iconUrlParam;
		}
		if (flagsParam.containsKey("a3")) {
			redrawIconAndPage = true;
		}
		boolean redrawIconParam = false;
		boolean submitDataParam = false;
		String A8Param;
		if ((A8Param = (String) flagsParam.get("5")) != null) {
			int A9Param;
			if (languageIndex != (A9Param = TextUtils.parseIntOrDefault(A8Param, 0))) {
				redrawIconParam = true;
				redrawIcons = true;
			}
			languageIndex = A9Param;
		}
		String bannerUrlParam;
		if (TextUtils.isNotEmpty(bannerUrlParam = (String) flagsParam.get(wrapSetPath("h")))) {
			if (!bannerUrlParam.equals(bannerUrl)) {
				submitDataParam = true;
				// A banner change cancels the icon-only redraw requested so far. Later steps (icon
				// style, codes, antialias, pause) can set it again, so this must stay before them.
				redrawIcons = false;
			}
			bannerUrl = bannerUrlParam;
		}
		if (flagsParam.containsKey("6")) {
			submitDataParam = true;
			redrawIcons = false;
		}
		flagBb = flagsParam.containsKey("a6");
		String B0Param;
		if ((B0Param = (String) flagsParam.get("a7")) != null) {
			bonusPoints = TextUtils.parseIntOrDefault(B0Param, 2);
		}
		String B1Param;
		if ((B1Param = (String) flagsParam.get("b0")) != null) {
			bonusLives = TextUtils.parseIntOrDefault(B1Param, 2);
		}

		String B2Param;
		if ((B2Param = (String) flagsParam.get("aa")) != null) {
			gemCount = TextUtils.parseIntOrDefault(B2Param, 0);
		}
		actionMode = flagsParam.containsKey("aq") ? 1 : 2;
		checked = flagsParam.containsKey("a8");
		String B3Param;
		if ((B3Param = (String) flagsParam.get("ab")) != null) {
			largeFontIndex = TextUtils.parseIntOrDefault(B3Param, 0);
		}
		active3 = flagsParam.containsKey("a9");
		flagBd = flagsParam.containsKey("az");
		flagBe = flagsParam.containsKey("b1");
		// Runs after the values above are set and before the connect mode and screen flags.
		applyStoredValues();
		connectMode = flagsParam.containsKey("b") ? 2 : 1;
		flagAW = flagsParam.containsKey("ak");
		boolean fullScreenParam;
		// firstLaunch reads true while setFullScreenMode runs, then takes the new value.
		if ((fullScreenParam = flagsParam.containsKey("v")) != firstLaunch) {
			firstLaunch = true;
			AppCanvas.gameCanvas.setFullScreenMode(fullScreenParam);
			firstLaunch = fullScreenParam;
		}
		String keyLayoutIndexParam;
		if ((keyLayoutIndexParam = (String) flagsParam.get("z")) != null) {
			memoryTier = TextUtils.parseIntOrDefault(keyLayoutIndexParam, 0);
		}
		String extraCountParam;
		if ((extraCountParam = (String) flagsParam.get("j")) != null) {
			flag1 = (extraCount = TextUtils.parseIntOrDefault(extraCountParam, 0)) == 1;
			AppCanvas.gameCanvas.setFlashMode(flag1);
		}
		// Snapshot taken before the drop and pause keys are set. If either call changes keyLayout,
		// the canvas is refreshed.
		int keyLayoutParam = -keyLayout;
		AppCanvas.setDropKey(flagsParam.containsKey("x"));
		AppCanvas.setPauseKey(flagsParam.containsKey("a0"));
		if (keyLayoutParam != -keyLayout) {
			AppCanvas.gameCanvas.refresh();
		}
		autoRefresh = flagsParam.containsKey("c");
		flagBa = flagsParam.containsKey("a1");
		redirectAr = (String) flagsParam.get("ar");
		refreshAudio();
		flagBg = flagsParam.containsKey("n");
		hasA5 = flagsParam.containsKey("a5");
		flagBM = flagsParam.containsKey("m");
		cacheMode = flagsParam.containsKey("ac") ? 1 : 0;
		flagEb = flagsParam.containsKey("Q");
		hasAm = flagsParam.containsKey("am");
		allowW = !flagsParam.containsKey("W");
		String timeBonusStrParam;
		if ((timeBonusStrParam = (String) flagsParam.get("F")) != null) {
			int timeBonusParam = TextUtils.parseIntOrMinusOne(timeBonusStrParam);
			// Calendar fields 11 and 12 are hour of day and minute. "F" holds half hours: value >>
			// 1 is hours and bit 0 is an extra half. With F=10 at 14:40, the hour is 5-14 = -9,
			// then -10, and the minute is 30. With F=11 at 14:40, the result is -9 and 0.
			int c = TextUtils.currentCalendar(false, false).get(11);
			int twMinute = TextUtils.currentCalendar(false, false).get(12);
			timeZoneHour = (timeBonusParam >> 1) - c;
			if ((timeBonusParam & 1) == 0 && twMinute < 30 || (timeBonusParam & 1) == 1 && twMinute >= 30) {
				timeZoneMinute = 0;
			} else {
				timeZoneMinute = 30;
				if (twMinute >= 30) {
					timeZoneHour--;
				}
			}
		}
		String lastLevelIndexParam;
		if ((lastLevelIndexParam = (String) flagsParam.get("G")) != null) {
			lastLevel = TextUtils.parseIntOrDefault(lastLevelIndexParam, 10);
		}
		String ratioStrParam;
		if ((ratioStrParam = (String) flagsParam.get("J")) != null) {
			ratioPercent = clamp(TextUtils.parseIntOrDefault(ratioStrParam, 100), 0, 100);
		}
		boolean dropKParam = dropK;
		dropK = flagsParam.containsKey("K");
		// True when "K" flipped in either direction since the last call.
		boolean twDropK = dropKParam ^ (dropK);

		String playerNameParam;
		if (TextUtils.isNotEmpty(playerNameParam = (String) flagsParam.get(wrapSetPath("b")))) {
			playerName = TextUtils.appendSlash(playerNameParam);
		}

		cloudUrl = (String) flagsParam.get("an");
		updateTimers();
		hasL = flagsParam.containsKey("L");
		animations = flagsParam.containsKey("Z");
		String Xstr;
		String Cstr;
		if ((Xstr = (String) flagsParam.get("X")) != null && (Cstr = (String) flagsParam.get("C")) != null) {
			int X = TextUtils.parseIntOrDefault(Xstr, 0);
			// Both "X" and "C" must be present. cropY is taken only when both are positive.
			// Otherwise both crop values reset to 0.
			if (X > 0) {
				cropX = X;
			} else {
				cropX = 0;
			}
			int C = TextUtils.parseIntOrDefault(Cstr, 0);
			if (C > 0 && cropX != 0) {
				cropY = C;
			} else {
				cropX = 0;
				cropY = 0;
			}
		}
		String auStrParam;
		if ((auStrParam = (String) flagsParam.get("au")) != null) {
			cropWidth = TextUtils.parseIntOrDefault(auStrParam, 2);
		}
		String avStrParam;
		if ((avStrParam = (String) flagsParam.get("av")) != null) {
			hitCount = TextUtils.parseIntOrDefault(avStrParam, 0);
		}
		String aNrmStrParam;
		if ((aNrmStrParam = (String) flagsParam.get("V")) != null) {
			accelX = TextUtils.parseIntOrDefault(aNrmStrParam, 0);
		}
		flagBl = flagsParam.containsKey("E");
		String hdrStrParam;
		if ((hdrStrParam = (String) flagsParam.get("R")) != null) {
			// Bars are limited to 0..maxBarHeight.
			headerHeight = clamp(TextUtils.parseIntOrDefault(hdrStrParam, 0), 0, AppCanvas.maxBarHeight);
		}
		String footerStrParam;
		if ((footerStrParam = (String) flagsParam.get("T")) != null) {
			footerHeight = clamp(TextUtils.parseIntOrDefault(footerStrParam, 0), 0, AppCanvas.maxBarHeight);
		}
		hasHint = flagsParam.containsKey("Y");
		hasU = flagsParam.containsKey("U");
		flagDL = flagsParam.containsKey("I");
		String twOStrParam;
		if ((twOStrParam = (String) flagsParam.get("O")) != null) {
			int twOParam = TextUtils.parseIntOrDefault(twOStrParam, 2000);
			connectTimeout = clamp(twOParam, 50, 5000);
		}
		String twPStrParam;
		if ((twPStrParam = (String) flagsParam.get("P")) != null) {
			maxScore = clamp(TextUtils.parseIntOrDefault(twPStrParam, 2500), 50, 5000);
		}
		compressOn = flagsParam.containsKey("B");
		String twNStrParam;
		String twMStrParam;
		if ((twNStrParam = (String) flagsParam.get("N")) != null && (twMStrParam = (String) flagsParam.get("M")) != null) {
			int twN = TextUtils.parseIntOrDefault(twNStrParam, 0);
			// Same rule as the crop pair: both must be present and positive, or both offsets
			// become 0.
			if (twN > 0) {
				offsetX = twN;
			} else {
				offsetX = 0;
			}
			int twM = TextUtils.parseIntOrDefault(twMStrParam, 0);
			if (twM > 0 && offsetX != 0) {
				offsetY = twM;
			} else {
				offsetX = 0;
				offsetY = 0;
			}
		}
		flagEk = flagsParam.containsKey("0");
		flagEl = flagsParam.containsKey("4");
		boolean redrawText = false;
		flagEr = flagsParam.containsKey("ao");
		String helpUrlParam;
		if (TextUtils.isNotEmpty(helpUrlParam = (String) flagsParam.get(wrapSetFile("n")))) {
			// A new URL or "ap" drops pending requests and asks for a text reload. The same URL
			// with "ao" only refreshes the view.
			if (!helpUrlParam.equals(helpUrl) || flagsParam.containsKey("ap")) {
				AppCanvas.pendingRequests = null;
				redrawText = true;
			} else if (flagEr) {
				AppCanvas.pendingRequests = null;
				AppCanvas.refreshView();
			}
			helpUrl = helpUrlParam;
		}
		String statisticsParam;
		if ((statisticsParam = (String) flagsParam.get("1")) != null) {
			// A "1" that parses to 0 (or is unparsable) disables statistics. blendValue changes
			// only while statistics stay enabled and "2" is present.
			if (statsDisabled = TextUtils.parseIntOrDefault(statisticsParam, 0) == 0) {
				disableStatistics();
			} else {
				String twBlendValueStrParam;
				if ((twBlendValueStrParam = (String) flagsParam.get("2")) != null) {
					blendValue = blendValues(TextUtils.parseIntOrDefault(twBlendValueStrParam, 6), AppCanvas.canvasHeight >> 2);
				}
			}
		}
		flagNine = flagsParam.containsKey("9");
		flagEm = flagsParam.containsKey("7");
		flagEn = flagsParam.containsKey("8");

		String iconStyleStrParam;
		int iconStyleParam;
		if ((iconStyleStrParam = (String) flagsParam.get("3")) != null && (iconStyleParam = TextUtils.parseIntOrDefault(iconStyleStrParam, 0)) != iconStyle) {
			iconStyle = iconStyleParam;
			AppCanvas.iconCache[0] = null;
			redraw = true;
			redrawIcons = true;
		}
		String batteryStrParam;
		int batteryParam;
		if ((batteryStrParam = (String) flagsParam.get("ah")) != null && (batteryParam = TextUtils.parseIntOrDefault(batteryStrParam, 0)) != codeAh) {
			codeAh = batteryParam;
			// These codes force an icon redraw only in icon style 4, checked after "3" has been
			// applied.
			redrawIcons |= iconStyle == 4;
		}
		String backlightStrParam;
		int backlightParam;
		if ((backlightStrParam = (String) flagsParam.get("ai")) != null && (backlightParam = TextUtils.parseIntOrDefault(backlightStrParam, 0)) != codeAi) {
			codeAi = backlightParam;
			redrawIcons |= iconStyle == 4;
		}
		String brightnessStrParam;
		int brightnessParam;
		if ((brightnessStrParam = (String) flagsParam.get("aj")) != null && (brightnessParam = TextUtils.parseIntOrDefault(brightnessStrParam, 0)) != codeAj) {
			codeAj = brightnessParam;
			redrawIcons |= iconStyle == 4;
		}
		boolean antialiasParam = flagsParam.containsKey("ay");
		if (antialiasParam != antialias) {
			antialias = antialiasParam;
			redrawIcons = true;
		}
		if (redrawIconParam || submitDataParam) {
			AppCanvas.iconCache[0] = null;
			redraw = true;
		}
		// A set "K" pauses and clears any deferred resume. Clearing it while playbackState is 3
		// defers the resume to pendingPause instead of restarting playback.
		if (dropK) {
			pause();
			pendingPause = false;
		} else if (twDropK) {
			if (playbackState == 3) {
				redrawIcons = true;
				pendingPause = true;
			} else {
				MusicPlayer.setPlaying(true);
			}
		}
		AppCanvas.updateCanvas();
		if (redraw) {
			// The backend is reset only when something above required a redraw.
			AppCanvas.gameCanvas.setBackend(session);
		}
		saveOptions();
		saveMainState(false);
		// Result bits: 1 page, 2 banner data, 4 icon and page, 8 icons, 16 text. A page plus text
		// reload gives 17.
		int result = 0;
		if (redrawPage) {
			result = 1;
		}
		if (redrawIconAndPage) {
			result |= 4;
		}
		if (redrawIcons) {
			result |= 8;
		}
		if (submitDataParam) {
			result |= 2;
		}
		if (redrawText) {
			result |= 16;
		}
		return result;
	}
}
