import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class Settings {
	public static final String[] iconFiles = {"f.png", "g"};
	public static String[] stringTable;
	private static int[] indexTable;
	public static final byte[] byteTable = new byte[32];
	public static final String[] textSlots = new String[3];
	public static final String[] namesTable;
	public static final String[] valuesTable;
	public static int value2;
	public static int valueUpperA;
	public static int currentState;
	public static boolean optionsLoaded;
	public static boolean historyChanged;
	public static int historyLimit;
	public static boolean optionLowerT;
	public static int levelLowerE;
	public static int levelLowerY;
	public static boolean optionLowerI;
	public static boolean updatePending;
	public static boolean refreshPending;
	public static boolean homeLoaded;
	public static boolean optionUpperL;
	public static String statusText;
	public static boolean optionLowerM;
	public static boolean optionUpperZ;
	public static boolean optionLowerU;
	public static int value7;
	public static boolean option8;
	public static boolean startupDone;
	public static boolean shutdownPending;
	public static boolean optionUpperE;
	public static boolean optionUpperR;
	public static boolean optionUpperT;
	public static boolean optionUpperU;
	public static boolean optionLowerQ;
	public static boolean modeTwoEnabled;
	public static boolean optionLowerB;
	public static String accessCode;
	public static int valueLowerC;
	public static int valueLowerV;
	public static int valueLowerX;
	public static boolean missingUpperQ;
	public static int windowLimit;
	public static Vector profileList;
	public static boolean optionUpperK;
	public static boolean profileOptionR;
	public static boolean profileOptionS;
	public static boolean profileOptionT;
	public static boolean reconnectPending;
	public static boolean optionUpperW;
	public static boolean optionLowerD;
	public static int valueUpperP;
	public static boolean listsChanged;
	public static boolean optionLowerG;
	public static boolean optionLowerK;
	public static int levelLowerL;
	public static int delayLowerH;
	public static int delayLowerJ;
	public static boolean useTimeouts;
	private static String proxyHost;
	private static String proxyPort;
	public static int[] appliedValues;
	public static int[] pendingValues;
	public static boolean optionLowerP;
	public static boolean option1;
	public static boolean option3;
	public static int[] appliedExtras;
	public static int[] pendingExtras;
	public static boolean busy;
	public static boolean optionLowerA;
	public static boolean optionLowerS;
	public static String titleText;
	public static String defaultTitleText;
	public static boolean extendedOptionsAllowed;
	public static int iconSetState;
	public static String iconSetName;
	public static int languageState;
	public static String languageName;
	public static String startUrl;
	public static String pendingStartUrl;
	public static boolean altProxyMode;
	public static String[] hostList;
	private static String[] langStrings;
	public static Vector speedDialList;
	public static Vector searchList;
	public static String langId;
	public static String langTitle;
	public static int serverIndex;
	public static boolean optionLowerF;
	public static boolean optionUpperI;
	public static boolean optionUpperH;
	public static boolean optionUpperJ;
	public static Vector historyList;
	public static Vector openList;
	public static boolean optionUpperS;
	public static String textUpperD;
	public static boolean optionUpperF;
	public static String textUpperG;
	public static boolean option18;
	public static boolean option9;
	public static String text10;
	public static boolean option11;
	public static String text12;
	public static boolean option17;
	public static Vector entryList;
	public static boolean option19;
	static byte[] rawData;
	private static ResourceCache resourceCache;
	public static boolean optionUpperO;
	public static int storeMode;
	public static int iconSource;
	private static boolean proxyEnabled;
	public static boolean altProxyEnabled;
	public static String gatewayHost;
	public static boolean optionUpperY;
	public static int valueUpperC;
	public static int valueUpperV;
	public static int valueUpperM;
	public static int valueUpperB;
	public static boolean optionUpperN;
	public static boolean option0;
	public static String[] items6;
	public static int value13;
	public static int value14;
	public static int value15;
	public static int value16;

	/**
	 * Returns null for an empty url. Mode 0 goes through openConnection, which may itself use the
	 * gateway. Any other mode uses proxyHost and proxyPort.
	 */
	public static HttpConnection openHttpConnection(String url, byte mode) throws IOException {
		HttpConnection connection = null;
		if (TextUtils.isNotEmpty(url)) {
			if (mode == 0) {
				connection = (HttpConnection) openConnection(url, useTimeouts);
			} else {
				// go through the proxy, passing the original host in X-Online-Host
				UrlParts parts = new UrlParts(url);
				// An unparsable proxyPort ends up as -1 in the URL.
				String proxyUrl = TextUtils.concat("http://", String.valueOf(proxyHost), ":", String.valueOf(TextUtils.parseInt(proxyPort, -1)), parts.path);
				(connection = (HttpConnection) Connector.open(proxyUrl, 3, useTimeouts)).setRequestProperty("X-Online-Host", parts.host);
			}
		}
		return connection;
	}

	public static Connection openConnection(String url, boolean timeouts) throws IOException {
		Connection connection;
		// The flag that selects the gateway depends on altProxyMode. Gateway routing happens only
		// when the current server entry is an http URL.
		if ((!altProxyMode ? proxyEnabled : altProxyEnabled) && hostList[serverIndex].startsWith("http://")) {
			// route through the gateway host, passing the original host in X-Online-Host
			int slash;
			String host;
			String path;
			if ((slash = url.indexOf('/', 7)) < 0) {
				host = url.substring(7);
				path = "";
			} else {
				host = url.substring(7, slash);
				path = url.substring(slash + 1);
			}
			String gatewayUrl = TextUtils.concat("http://", gatewayHost, "/", path);
			((HttpConnection) (connection = Connector.open(gatewayUrl, 3, timeouts))).setRequestProperty("X-Online-Host", host);
		} else {
			connection = Connector.open(url, 3, timeouts);
		}
		return connection;
	}

	public static Connection openDefaultConnection(String url) throws IOException {
		return openConnection(url, useTimeouts);
	}

	/**
	 * All errors are swallowed. The stream and connection are still closed by the finally block,
	 * even after the early return.
	 */
	public static void pingServer(Page page) {
		HttpConnection connection = null;
		DataInputStream stream = null;
		try {
			connection = (HttpConnection) openConnection(hostList[1], true);
			isValid((Object) page);
			stream = connection.openDataInputStream();
		} catch (Throwable e) {
			return;
		} finally {
			closeQuietly((Object) stream);
			closeQuietly(connection);
		}
	}

	/**
	 * The mode argument is not used. Connections always open read-write (3).
	 */
	public static Connection openRawConnection(String url, int mode, boolean timeouts) throws IOException {
		return Connector.open(url, 3, timeouts);
	}

	public static String formatLangString(int id, String arg) {
		return replace(getLangString(id), "%s", arg);
	}

	public static String getLangString(int id) {
		// Returns "" when no language is loaded, the id is past the end, or the slot is null. Only
		// the upper bound is checked.
		if (langStrings != null && id < langStrings.length && langStrings[id] != null) {
			return langStrings[id];
		}
		return "";
	}

	private static String loadLanguage(ResourceReader reader) {
		String result = "";
		try {
			langId = reader.readString();
			langTitle = reader.readString();
			// The count read from the pack is one more than the number of strings stored. A count
			// of 0 gives a negative size, which fails and is reported through the catch below.
			langStrings = new String[TextUtils.toInt(reader.readString()) - 1];
			// The title is read before the strings, and it also becomes the default that an empty
			// "w" setting restores.
			defaultTitleText = titleText = reader.readString();
			for (int i = 0; i < langStrings.length; i++) {
				langStrings[i] = reader.readString();
			}
			// pack all strings into one character buffer and re-slice them from it
			String[] packed = new String[langStrings.length];
			int total = 0;
			for (int i = 0; i < langStrings.length; i++) {
				total += langStrings[i].length();
			}
			char[] chars = new char[total];
			int offset = 0;
			for (int i = 0; i < langStrings.length; i++) {
				langStrings[i].getChars(0, langStrings[i].length(), chars, offset);
				offset += langStrings[i].length();
			}
			String all = new String(chars);
			int start = 0;
			for (int i = 0; i < langStrings.length; i++) {
				// Each entry becomes a substring of one combined string. The offsets advance by
				// the original lengths, so the order and content stay the same.
				packed[i] = all.substring(start, start += langStrings[i].length());
			}
			langStrings = packed;
		} catch (Exception e) {
			// On success the result is "". On failure it is "lang: " followed by the exception
			// text. The reader is closed either way.
			return TextUtils.join("lang: ", e.toString());
		} finally {
			closeQuietly(reader);
		}
		return result;
	}

	/**
	 * The command and the URL prefix must both match. A speeddial URL yields the list only when
	 * its slot holds no valid entry. Otherwise null is returned.
	 */
	public static Vector getListForCommand(int command, String url) {
		Vector list;
		if (command == 136 && TextUtils.startsWith(url, "open:")) {
			list = openList;
		} else if (command == 109 && TextUtils.startsWith(url, "search:")) {
			list = searchList;
		} else {
			if (command == 91 && TextUtils.startsWith(url, "speeddial:")) {
				if (!isValid(entryAt(speedDialList, parseSlot(url)))) {
					return speedDialList;
				}
			} else if (command == 53360 && TextUtils.startsWith(url, "setfac:///")) {
				return profileList;
			}
			list = null;
		}
		return list;
	}

	public static boolean applyResourcePack(Vector entries) {
		if (entries == null) {
			return false;
		}
		boolean applied = false;
		Object[] iconData = new Object[2];
		byte[] langData = null;
		// Each entry is an Object[] with its name at 0 and its bytes at 2. Null elements are
		// skipped, and a later entry with the same name overrides an earlier one.
		for (int i = 0; i < entries.size(); i++) {
			Object element;
			if ((element = entries.elementAt(i)) != null) {
				Object[] entry;
				if ((entry = (Object[]) element)[0].equals("icons_data")) {
					iconData[0] = (byte[]) entry[2];
				} else if (entry[0].equals("icons_map")) {
					iconData[1] = (byte[]) entry[2];
				} else if (entry[0].equals("lang")) {
					langData = (byte[]) entry[2];
				}
			}
		}
		// Icons change only when both the data and the map are non-empty. The canvas reloads after
		// the icons are loaded.
		if (iconData[0] != null && ((byte[]) iconData[0]).length > 0 && iconData[1] != null && ((byte[]) iconData[1]).length > 0) {
			iconSetName = "";
			iconSetState = 1;
			iconSource = 2;
			loadIcons(iconData);
			AppCanvas.instance.reload(null);
			applied = true;
		}
		if (langData != null && langData.length > 0) {
			languageName = "";
			languageState = 1;
			applyLanguageData(langData);
			applied = true;
		}
		// Storage is written only when something was applied.
		if (applied) {
			storeResources();
			persist(false);
		}
		return applied;
	}

	public static int negatedMapping(int id) {
		return -mapId(1, id);
	}

	public static Image getIconImage(int id) {
		return AppCanvas.icons[mapId(2, id)];
	}

	public static boolean applyServerSettings(ServerMessage message) {
		Hashtable params = message.params;
		Page page = message.page;
		// Boolean options follow whether their key is present, so a key missing from the message
		// turns its option off. Valued keys keep their old value when absent.
		optionLowerD = params.containsKey("d");
		optionLowerF = params.containsKey("f");
		optionUpperN = params.containsKey("N");
		String title;
		if ((title = (String) params.get("w")) != null) {
			titleText = title;
			if (title.length() == 0) {
				titleText = defaultTitleText;
			}
		}
		String levelE;
		if ((levelE = (String) params.get("e")) != null) {
			// Out-of-range levels are clamped. An unparsable value falls back to 3 and stays
			// within 0..15.
			levelLowerE = clamp(TextUtils.parseInt(levelE, 3), 0, 15);
		}
		String historyText;
		if ((historyText = (String) params.get("r")) != null) {
			int limit;
			// The history is trimmed only when the new limit is smaller and the list has been
			// created. The new limit is stored in every case.
			if ((limit = TextUtils.parseInt(historyText, 30)) < historyLimit && historyList != null) {
				loadHistory();
				if (historyList.isEmpty()) {
					historyList = new Vector(limit);
				} else {
					// drop the oldest entries beyond the new limit
					while (limit < historyList.size()) {
						historyList.removeElementAt(historyList.size() - 1);
					}
					ViewStack.show(listScreenId(historyList), false);
					historyChanged = true;
					saveList("h42", historyList);
				}
			}
			historyLimit = limit;
		}
		optionLowerT = params.containsKey("t");
		String levelY;
		if ((levelY = (String) params.get("y")) != null) {
			levelLowerY = clamp(TextUtils.parseInt(levelY, 3), 0, 15);
		}
		optionLowerU = params.containsKey("u");
		optionLowerI = params.containsKey("i");
		if (pendingValues != null) {
			// appliedValues.length elements are copied, so pendingValues must be at least that
			// long. The same holds for the extras below.
			System.arraycopy(pendingValues, 0, appliedValues, 0, appliedValues.length);
			applyValues();
		}
		if (pendingExtras != null) {
			System.arraycopy(pendingExtras, 0, appliedExtras, 0, appliedExtras.length);
			applyExtras();
		}
		optionLowerP = params.containsKey("p");
		// When extended options are not allowed, options 1 and 3 keep their previous values.
		if (extendedOptionsAllowed) {
			option1 = params.containsKey("1");
			option3 = params.containsKey("3");
		}
		optionLowerA = params.containsKey("a");
		optionLowerS = params.containsKey("s");
		optionLowerG = params.containsKey("g");
		optionLowerK = params.containsKey("k");
		String levelL;
		if ((levelL = (String) params.get("l")) != null) {
			levelLowerL = clamp(TextUtils.parseInt(levelL, 0), 0, 3);
		}
		String delayH;
		if ((delayH = (String) params.get("h")) != null) {
			// Delays are clamped to 50..5000. An unparsable value falls back to 1500.
			delayLowerH = clamp(TextUtils.parseInt(delayH, 1500), 50, 5000);
		}
		String delayJ;
		if ((delayJ = (String) params.get("j")) != null) {
			delayLowerJ = clamp(TextUtils.parseInt(delayJ, 1500), 50, 5000);
		}
		missingUpperQ = !params.containsKey("Q");
		optionUpperW = params.containsKey("W");
		option0 = params.containsKey("0");
		int modeChanged = 0;
		String code = null;
		String codeText;
		if ((codeText = (String) params.get(decodeKey("e"))) != null) {
			code = TextUtils.normalize(codeText);
		}
		String valueX;
		if ((valueX = (String) params.get("x")) != null) {
			valueLowerX = TextUtils.parseInt(valueX, 0);
		}
		String valueC;
		if ((valueC = (String) params.get("c")) != null) {
			valueLowerC = scaleValue(TextUtils.parseInt(valueC, 500));
		}
		String valueV;
		if ((valueV = (String) params.get("v")) != null) {
			valueLowerV = scaleValue(TextUtils.parseInt(valueV, 100));
		}
		optionLowerB = params.containsKey("b");
		boolean modeTwo = false;
		String modeText;
		// modeChanged is set only when the requested mode differs from the current one. modeTwo
		// stays false when "z" is absent, so a message without "z" turns mode two off at the end.
		if ((modeText = (String) params.get("z")) != null && (modeTwo = "2".equals(modeText)) != modeTwoEnabled) {
			modeChanged = 1;
			// mode 2 needs an access code longer than three characters
			if (accessCode.length() <= 3 && (code == null || code.length() <= 3)) {
				modeTwo = false;
			}
		}
		int codeChanged = 0;
		// accessCode takes the received code whenever it differs, and codeChanged records that.
		// This result decides, at the end, whether mode two needs a fresh start.
		if (!accessCode.equals(code)) {
			accessCode = code;
			codeChanged = 1;
		}
		String windowText;
		if ((windowText = (String) params.get("n")) != null) {
			int limit;
			// A live window list is cut only when the limit shrinks. The limit itself is always
			// stored.
			if ((limit = TextUtils.parseInt(windowText, 20)) < windowLimit && WindowList.instance != null) {
				WindowList.instance.setLimit(limit);
			}
			windowLimit = limit;
		}
		optionLowerM = params.containsKey("m");
		optionUpperE = params.containsKey("E");
		optionUpperR = params.containsKey("R");
		optionUpperT = params.containsKey("T");
		optionUpperY = params.containsKey("Y");
		optionLowerQ = params.containsKey("q");
		boolean layout;
		// Rebuilding and relayout run only when the "U" flag actually changes.
		if ((layout = params.containsKey("U")) != AppCanvas.layoutOption) {
			AppCanvas.layoutOption = layout;
			optionUpperU = layout;
			ViewStack.rebuild();
			AppCanvas.instance.relayout();
		}
		optionUpperI = params.containsKey("I");
		optionUpperO = params.containsKey("O");
		valueUpperC = params.containsKey("C") ? 1 : 0;
		String valueP;
		if ((valueP = (String) params.get("P")) != null) {
			valueUpperP = TextUtils.parseInt(valueP, 0);
		}
		String valueV2;
		if ((valueV2 = (String) params.get("V")) != null) {
			valueUpperV = TextUtils.parseInt(valueV2, 0);
		}
		String valueM;
		if ((valueM = (String) params.get("M")) != null) {
			valueUpperM = TextUtils.parseInt(valueM, 0);
		}
		String text13;
		if ((text13 = (String) params.get("13")) != null) {
			value13 = TextUtils.parseInt(text13, 0);
		}
		String text14;
		if ((text14 = (String) params.get("14")) != null) {
			value14 = clamp(TextUtils.parseInt(text14, 1500), 100, 2500);
		}
		String text15;
		if ((text15 = (String) params.get("15")) != null) {
			value15 = TextUtils.parseInt(text15, 0);
		}
		String text16;
		if ((text16 = (String) params.get("16")) != null) {
			value16 = clamp(TextUtils.parseInt(text16, 50), 15, 1000);
		}
		String valueA;
		if ((valueA = (String) params.get("A")) != null) {
			int value;
			// The renderer resets before the new value is stored, and only when the value differs.
			if ((value = TextUtils.parseInt(valueA, 0)) != valueUpperA) {
				Renderer.reset();
			}
			valueUpperA = value;
		}
		String text2;
		if ((text2 = (String) params.get("2")) != null) {
			value2 = TextUtils.parseInt(text2, 0);
		}
		String valueB;
		if ((valueB = (String) params.get("B")) != null) {
			valueUpperB = TextUtils.parseInt(valueB, 0);
		}
		optionUpperS = params.containsKey("S");
		textUpperD = (String) params.get("D");
		optionUpperF = params.containsKey("F");
		textUpperG = (String) params.get("G");
		option18 = params.containsKey("18");
		option19 = params.containsKey("19");
		optionUpperH = params.containsKey("H");
		optionUpperJ = params.containsKey("J");
		optionUpperK = params.containsKey("K");
		optionUpperL = params.containsKey("L");
		optionUpperZ = params.containsKey("Z");
		String listText;
		if ((listText = (String) params.get("6")) != null) {
			items6 = TextUtils.split(TextUtils.unescape(UrlParts.decode(listText)), 0, ';');
		}
		String text4;
		if ((text4 = (String) params.get("4")) != null) {
			Tuning.level = TextUtils.parseInt(text4, 0);
		}
		String clientId;
		if ((clientId = (String) params.get(decodeKey("5"))) != null && !clientId.equals(ClientInfo.getId())) {
			ClientInfo.setId(clientId);
		}
		String text7;
		if ((text7 = (String) params.get("7")) != null) {
			value7 = TextUtils.parseInt(text7, 9);
		}
		option8 = params.containsKey("8");
		option9 = params.containsKey("9");
		text10 = (String) params.get("10");
		option11 = params.containsKey("11");
		text12 = (String) params.get("12");
		option17 = params.containsKey("17");
		String storeText;
		if ((storeText = (String) params.get("X")) != null) {
			int previousMode = storeMode;
			// Mode 0 deletes the store. Moving from 0 to any other mode reopens it. An unparsable
			// value counts as 1.
			if ((storeMode = TextUtils.parseInt(storeText, 1)) == 0) {
				deleteStore("bwo");
			} else if (previousMode == 0) {
				openStore(false);
			}
		}
		// Settings are saved before any navigation, so they are already on record if a page opens.
		saveOptions();
		saveSettings();
		String start;
		// A new non-empty start URL opens that page. Otherwise, including when the URL is
		// unchanged, the home view is updated.
		if (TextUtils.isNotEmpty(start = TextUtils.trim((String) params.get(decodeKey("c")))) && !start.equals(startUrl)) {
			startUrl = start;
			pendingStartUrl = start;
			openPage(new Page(1, 1, 1, 1, 3, true), 5);
		} else {
			updateHome();
		}
		if (modeChanged != 0) {
			AppCanvas.instance.refresh(true, true);
		}
		modeTwoEnabled = modeTwo;
		// This early return skips applySettings and the second save, leaving state 3 to finish the
		// mode-two switch.
		if (modeTwo && (WindowList.instance == null || codeChanged != 0)) {
			page.setStatus(-1, 45056);
			setState(3);
			return false;
		}
		AppCanvas.applySettings();
		saveSettings();
		return true;
	}

	public static void applyEntryUpdate(ServerMessage message) {
		int index = TextUtils.toInt(getParam(message.headers, "i"));
		String first = (String) message.params.get("e");
		String second = (String) message.params.get(decodeKey("p"));
		String[] values;
		// When both values are empty, null is passed, which updateEntry stores in place of a pair.
		if (TextUtils.isEmpty(first) && TextUtils.isEmpty(second)) {
			values = null;
		} else {
			values = new String[]{first, second};
		}
		updateEntry(index, values);
	}

	public static void updateEntry(int index, String[] values) {
		setEntry(entryList, values, index);
		saveEntries(entryList);
		listsChanged = true;
		ViewStack.show(53468, false);
	}

	public static boolean addProfile(ServerMessage message) {
		Hashtable params;
		profileOptionR = (params = message.params).containsKey("r");
		profileOptionS = params.containsKey("s");
		profileOptionT = params.containsKey("t");
		String[] fields;
		(fields = new String[16])[0] = TextUtils.nullToEmpty((String) params.get("a"));
		fields[1] = TextUtils.nullToEmpty((String) params.get("b"));
		// Both "a" and "b" must be non-empty, or an alert is shown and false is returned. The r, s
		// and t flags are set in either case.
		if (!TextUtils.isEmpty(fields[0]) && !TextUtils.isEmpty(fields[1])) {
			fields[2] = TextUtils.nullToEmpty((String) params.get("c"));
			fields[3] = TextUtils.nullToEmpty((String) params.get("d"));
			fields[4] = TextUtils.nullToEmpty((String) params.get("e"));
			fields[5] = TextUtils.nullToEmpty((String) params.get("f"));
			// Presence flags are stored as "1" or "0" strings.
			fields[6] = params.containsKey("g") ? "1" : "0";
			fields[7] = TextUtils.nullToEmpty((String) params.get("h"));
			fields[8] = TextUtils.nullToEmpty((String) params.get("i"));
			fields[9] = params.containsKey("l") ? "1" : "0";
			fields[10] = TextUtils.nullToEmpty((String) params.get("m"));
			fields[11] = TextUtils.nullToEmpty((String) params.get("j"));
			fields[12] = TextUtils.nullToEmpty((String) params.get(decodeKey("d")));
			fields[13] = params.containsKey("k") ? "1" : "0";
			fields[14] = params.containsKey("n") ? "1" : "0";
			// Field 15 joins three values with NUL separators.
			fields[15] = TextUtils.concat((String) params.get("o"), "\0", TextUtils.nullToEmpty((String) params.get("p")), "\0",
					TextUtils.nullToEmpty((String) params.get("q")));
			// replace the profile being edited, or append a new one
			if (ServerMessage.editIndex != -1 && ServerMessage.editIndex < profileList.size()) {
				setEntry(profileList, fields, ServerMessage.editIndex);
			} else {
				profileList.addElement(fields);
			}
			listsChanged = true;
			saveSettings();
			return true;
		}
		AppCanvas.showAlert(2500, getLangString(578), getLangString(9), 1);
		return false;
	}

	// returns the number of replacements made, or -1 when replacing was not requested
	public static int replaceText(ServerMessage message, Page page) {
		Hashtable params;
		String search;
		if ((search = (String) (params = message.params).get("a")) != null) {
			page.searchText = search;
		}
		boolean replaceRequested = params.containsKey("b");
		String replacement;
		if ((replacement = (String) params.get("c")) != null) {
			page.replaceText = replacement;
		}
		page.matchCase = params.containsKey("d");
		page.optionF = params.containsKey("f");
		page.fromStart = "1".equals(params.get("e"));
		int count = 0;
		if (replaceRequested && page.searchText != null && page.searchText.length() > 0 && page.replaceText != null && page.text != null
				&& page.text.length > 0) {
			StringBuffer buffer = new StringBuffer().append(page.text);
			// Scanning starts at the cursor unless "e" is "1". The buffer grows or shrinks as
			// replacements happen, so the bound is re-read on every pass.
			for (int i = page.fromStart ? 0 : page.cursor; i < buffer.length(); i++) {
				if (TextUtils.charsMatch(page.searchText.charAt(0), buffer.charAt(i), page.matchCase)) {
					// A match that would run past the end of the buffer is rejected before
					// comparing any characters.
					int matched = i + page.searchText.length() <= buffer.length() ? 1 : 0;
					for (int j = 0; matched != 0 && j < page.searchText.length() && i + j < buffer.length(); j++) {
						if (!TextUtils.charsMatch(page.searchText.charAt(j), buffer.charAt(i + j), page.matchCase)) {
							matched = 0;
							break;
						}
					}
					if (matched != 0) {
						buffer.delete(i, i + page.searchText.length());
						if (page.replaceText.length() > 0) {
							buffer.insert(i, page.replaceText);
						}
						// continue right after the inserted text
						i += page.replaceText.length() - 1;
						count++;
					}
				}
			}
			// The page gets a new array sized to the edited text, because its length may have
			// changed.
			page.text = null;
			page.text = new char[buffer.length()];
			buffer.getChars(0, buffer.length(), page.text, 0);
		}
		if (replaceRequested) {
			return count;
		}
		return -1;
	}
}
