import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Displayable;

public final class BookmarkExporter implements Runnable {
	private static final Integer DEFAULT_TYPE = new Integer(0);

	private static final byte[] EMPTY_BYTES = new byte[0];

	private static int folderDepth;

	private static int addedBookmarks;

	private static int skippedBookmarks;

	private static int addedSpeeddial;

	private static int skippedSpeeddial;

	private static int addedSearchers;

	private static int skippedSearchers;

	private DataStore host;

	public int folderId;

	private boolean cancelled;

	private int action;

	private byte retryCount;

	private Thread worker;

	private boolean bookmarksSectionSeen;

	private boolean speeddialSectionSeen;

	private boolean searchersSectionSeen;

	private int currentSection;

	private String lastStatus;

	static {
		new Object();
	}

	public BookmarkExporter(DataStore hostRef) {
		this.host = hostRef;
	}

	private Vector[] parseBookmarks(char[] lineBreakBuf, Vector[] outputBuckets,
			boolean includeBookmarks, boolean includeSpeeddial, boolean includeSearchers) throws Exception {
		if (lineBreakBuf == null || lineBreakBuf.length == 0) {
			return null;
		}
		boolean isFolderEntry = false;
		int lineLen = lineBreakBuf.length;
		Object[] entryFields = Settings.createEntry(true);
		StringBuffer urlBuf = new StringBuffer();
		StringBuffer labelBuf = new StringBuffer();
		int idx = 0;

		while (true) {
			if (cancelled) {
				throw new Exception();
			}
			char ch = lineBreakBuf[idx];
			boolean isLineTerminated = ch == '\n';

			if (isLineTerminated && (urlBuf.length() != 0 || labelBuf.length() != 0)) {
				boolean skipThisSection = (!includeBookmarks && currentSection == 0)
						|| (!includeSpeeddial && currentSection == 1)
						|| (!includeSearchers && currentSection == 2);
				if (skipThisSection) {
					outputBuckets[currentSection].addElement(null);
				} else {
					if (currentSection == 0 && isFolderEntry && Settings.getEntryType(entryFields) != 4) {
						entryFields[3] = new Integer(12);
					} else if (currentSection == 0 && !isFolderEntry && Settings.getEntryType(entryFields) != 0) {
						entryFields[3] = new Integer(8);
					}

					if (entryFields.length == 10 && currentSection > 1) {
						Object[] nine = new Object[9];
						System.arraycopy(entryFields, 0, nine, 0, 9);
						entryFields = nine;
					}
					if (entryFields.length == 10 && ((String) entryFields[9]).length() == 0) {
						entryFields[9] = "/";
					}
					outputBuckets[currentSection].addElement(entryFields);
				}
				return outputBuckets;
			}

			if (ch == '<') {
				if (!bookmarksSectionSeen && TextUtils.isEmpty((String) entryFields[1])
						&& matchesAt(lineBreakBuf, "<H1>Bookmarks</H1>", idx)) {
					bookmarksSectionSeen = true;
					currentSection = 0;
				} else if (!speeddialSectionSeen && TextUtils.isEmpty((String) entryFields[1])
						&& matchesAt(lineBreakBuf, "<H1>Speeddial</H1>", idx)) {
					speeddialSectionSeen = true;
					currentSection = 1;
				} else if (!searchersSectionSeen && TextUtils.isEmpty((String) entryFields[1])
						&& matchesAt(lineBreakBuf, "<H1>Searchers</H1>", idx)) {
					searchersSectionSeen = true;
					currentSection = 2;
				}

				char next = lineBreakBuf[idx + 1];
				switch (next) {
					case 'a':
					case 'A': {
						if (lineBreakBuf[idx + 2] == ' ' && lineBreakBuf[idx + 3] != '\n') {
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								idx++;
							}
							idx++;
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								urlBuf.append(lineBreakBuf[idx]);
								idx++;
							}
							String url = urlBuf.toString();
							if ("op:bkmfolder".equals(url)) {
								entryFields[0] = Settings.getLangString(903);
								isFolderEntry = true;
							} else {
								entryFields[0] = url;
								isFolderEntry = false;
							}
							while (lineBreakBuf[idx] != '>') {
								idx++;
							}
							idx++;
							while (lineBreakBuf[idx] != '<') {
								labelBuf.append(lineBreakBuf[idx]);
								idx++;
							}
							entryFields[1] = labelBuf.toString();
						}
						break;
					}
					case 'd':
					case 'D': {
						if (matchesAt(lineBreakBuf, "ata", idx + 2)) {
							while (!matchesAt(lineBreakBuf, "nam", idx) && lineBreakBuf[idx + 3] != '\n') {
								idx++;
							}
							idx += 4;
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								idx++;
							}
							idx++;
							StringBuffer keyBuf = new StringBuffer();
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								keyBuf.append(lineBreakBuf[idx]);
								idx++;
							}

							while (!matchesAt(lineBreakBuf, "val", idx) && lineBreakBuf[idx + 3] != '\n') {
								idx++;
							}
							idx += 4;
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								idx++;
							}
							idx++;
							StringBuffer valBuf = new StringBuffer();
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								valBuf.append(lineBreakBuf[idx]);
								idx++;
							}

							// Field index follows the "dat" prefix of the name
							int entryId;
							switch (entryId = TextUtils.parseIntOrMinusOne(keyBuf.toString().substring(3))) {
								case 4:
								case 5:
								case 6:
									entryFields[entryId] = new Integer(TextUtils.parseIntOrMinusOne(valBuf.toString()));
									break;
								case 7:
								case 8:
									entryFields[entryId] = TextUtils.hexToBytes(valBuf.toString());
									break;
							}
						}
						break;
					}
					case 'i':
					case 'I': {
						if (matchesAt(lineBreakBuf, "mg", idx + 2)) {
							while (!matchesAt(lineBreakBuf, "src", idx) && lineBreakBuf[idx + 3] != '\n') {
								idx++;
							}
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								idx++;
							}
							idx++;
							StringBuffer imgBuf = new StringBuffer();
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								imgBuf.append(lineBreakBuf[idx]);
								idx++;
							}
							String imgSrc = imgBuf.toString();
							if (imgSrc == null || imgSrc.length() < 5) {
								entryFields[2] = null;
								break;
							}
							if (!imgSrc.toLowerCase().startsWith("data:image/png;base64,") && !staysInBase(imgSrc)) {
								entryFields[2] = null;
								break;
							}
							if (imgSrc.toLowerCase().startsWith("data:image/png;base64,")) {
								setStatus(Settings.getLangString(528));
								try {
									byte[] rawImg = TextUtils.base64Decode(imgSrc.substring("data:image/png;base64,".length()).getBytes());
									entryFields[2] = rawImg;
								} catch (Throwable thr) {
									break;
								}
							} else {
								imgBuf.setLength(0);
								String status = imgBuf.append(Settings.getLangString(528)).append('\n').append(imgSrc).toString();
								setStatus(status);
								imgBuf.setLength(0);
								String fullPath = imgBuf.append(host.getBasePath()).append(imgSrc).toString();
								byte[] iconBytes = DataStore.readFile(fullPath);
								entryFields[2] = iconBytes;
							}
						}
						break;
					}
					case 'p':
					case 'P': {
						if (matchesAt(lineBreakBuf, "ar", idx + 2)) {
							for (int n = 15; n != 0; n--) {
								idx++;
							}
							// Skipping param name/type until "val" keyword
							while (!matchesAt(lineBreakBuf, "val", idx) && lineBreakBuf[idx + 3] != '\n') {
								idx++;
							}
							idx += 4;
							while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
								idx++;
							}
							idx++;
							StringBuffer valBuf = new StringBuffer();
							while (lineBreakBuf[idx] != ':' && lineBreakBuf[idx] != '\n') {
								valBuf.append(lineBreakBuf[idx]);
								idx++;
							}
							int typeVal = TextUtils.parseIntOrMinusOne(valBuf.toString());
							if (!searchersSectionSeen && typeVal < 8) {
								typeVal |= 8;
							}
							entryFields[3] = new Integer(typeVal);
							idx--;
							if (lineBreakBuf[idx + 1] == ':') {
								idx += 2;
								StringBuffer pathBuf = new StringBuffer();
								while (lineBreakBuf[idx] != '"' && lineBreakBuf[idx] != '\n') {
									pathBuf.append(lineBreakBuf[idx]);
									idx++;
								}
								if (searchersSectionSeen) {
									break;
								}
								entryFields[9] = pathBuf.toString();
							} else {
								entryFields[9] = "/";
							}
							if (FileTree.isMarked(entryFields)) {
								entryFields[3] = new Integer(12);
							}
						}
						break;
					}
				}
			}

			idx++;
			if (idx < lineLen) {
				continue;
			}
			return outputBuckets;
		}
	}

	private static boolean staysInBase(String relPath) {
		int start = 0;
		int len = relPath.length();
		for (int i = 0; i <= len; i++) {
			if (i == len || relPath.charAt(i) == '/' || relPath.charAt(i) == '\\') {
				String seg = relPath.substring(start, i).toLowerCase();
				if ("..".equals(seg) || ".%2e".equals(seg) || "%2e.".equals(seg) || "%2e%2e".equals(seg)) {
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}

	private static boolean matchesAt(char[] lineBreakBuf, String needle, int start) {
		int end = start + needle.length();
		if (end > lineBreakBuf.length) return false;
		int i = 0;
		boolean match = true;
		for (int idx = start; idx < end; idx++) {
			if (TextUtils.toUpperChar(lineBreakBuf[idx]) != TextUtils.toUpperChar(needle.charAt(i))) {
				match = false;
				break;
			}
			i++;
		}
		return match;
	}

	private static String sectionHeader(Vector bookmarks, Vector speeddial, Vector searchers) {
		if (bookmarks != null) {
			return "<H1>Bookmarks</H1>";
		}
		if (speeddial != null) {
			return "<H1>Speeddial</H1>";
		}
		if (searchers != null) {
			return "<H1>Searchers</H1>";
		}
		return "<HR>";
	}

	private static StringBuffer indent(StringBuffer html, int depth, boolean drop) {
		String tabs = indentString(depth);
		if (folderDepth < depth) {
			String outerTabs = indentString(folderDepth);
			html.append(outerTabs).append("<DL><P>").append("\n").append(tabs);
		} else if (folderDepth > depth) {
			while (folderDepth > depth) {
				folderDepth--;
				String closeTabs = indentString(folderDepth);
				html.append(closeTabs).append("</DL><P>").append("\n");
			}
			if (!drop) {
				html.append(indentString(depth));
			}
		} else {
			html.append(tabs);
		}
		folderDepth = depth;
		return html;
	}

	private static String indentString(int levels) {
		StringBuffer sb = new StringBuffer();
		while (--levels >= 0) {
			sb.append("    ");
		}
		return sb.toString();
	}

	private static String pngName(int id) {
		return TextUtils.concat2(String.valueOf(id), ".png");
	}

	private static StringBuffer appendImage(StringBuffer html, int idRef, byte[] imgData) {
		html.append("<img src=\"");
		if (idRef != -1) {
			html.append(pngName(idRef));
		} else if (imgData != null) {
			imgData = UiPainter.reencodeIfNeeded(imgData);
			html.append("data:image/png;base64,").append(new String(TextUtils.base64Encode(imgData, 0, imgData.length)));
		}
		return html.append("\" alt=\"\" width=\"12\" height=\"12\"/>");
	}

	private static Object valueOrDefault(Object[] arr, int index, Object fallback) {
		if (arr == null || arr.length <= index || arr[index] == null || !arr[index].getClass().equals(fallback.getClass())) {
			return fallback;
		}
		return arr[index];
	}

	private static StringBuffer appendData(StringBuffer sb, int key, String value) {
		return sb.append("<DATA NAME=\"dat").append(key).append("\" VALUE=\"").append(value).append("\">");
	}

	private static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int b = data[i];
			sb.append(TextUtils.hexByte((byte)b));
		}
		return sb.toString();
	}

	private String[] writeEntries(DataOutputStream strm,
			Vector entries, int rootCount, int offset, int startPos)
			throws IOException {
		if (entries == null) {
			return null;
		}
		int size = entries.size();
		String[] iconPaths = new String[size];
		for (int i = 0; i < size; i++) {
			Object[] entry = (Object[]) entries.elementAt(i);
			int pathLen = 0;
			if (entry != null && entry.length > 9) {
				String[] segments = TextUtils.splitByChar((String) entry[9], 0, '/');
				pathLen = segments == null ? 0 : segments.length;
			} else if (entry != null && entry.length == 9) {
				pathLen = 1;
			}

			String section = startPos == 0 ? Settings.getLangString(7)
					: startPos == 1 ? Settings.getLangString(33)
					: Settings.getLangString(918);
			String progressMsg = TextUtils.concat7(
					Settings.getLangString(386), "\n", section, "\n",
					String.valueOf(i), "/", String.valueOf(size));
			setStatus(progressMsg);

			StringBuffer html = new StringBuffer(1024);
			Object[] entryData = entry;
			int nodeIdx = i;
			int iconIdx = offset;
			int indentLevel = pathLen;
			int chunkIdx = rootCount;
			int folderFlag = (Integer) valueOrDefault(entryData, 3, DEFAULT_TYPE);
			byte[] iconBytes = (byte[]) valueOrDefault(entryData, 2, EMPTY_BYTES);
			boolean isFolder = folderFlag == 12 || folderFlag == 10;

			html = indent(html, indentLevel, false).append("<DT>");
			if (isFolder) {
				html.append("<H3>");
			}
			if (!isFolder) {
				// Mode 1 writes icons as separate files, mode 2 embeds them inline
				if (chunkIdx == 1 && iconBytes != null && iconBytes.length > 0) {
					html = appendImage(html, iconIdx + nodeIdx + 1, null);
					iconPaths[nodeIdx] = pngName(iconIdx + nodeIdx + 1);
				} else {
					if (chunkIdx == 2 && iconBytes != null && iconBytes.length > 0) {
						html = appendImage(html, -1, iconBytes);
					} else {
						html = appendImage(html, -1, null);
					}
					iconPaths[nodeIdx] = null;
				}
			} else {
				iconPaths[nodeIdx] = null;
			}

			String label = (String) valueOrDefault(entryData, 0, "");
			String desc = (String) valueOrDefault(entryData, 1, "");
			label = TextUtils.stripControlChars(label);
			desc = TextUtils.stripControlChars(desc);
			int entryType = (Integer) valueOrDefault(entryData, 3, DEFAULT_TYPE);
			if (entryType == 12 || entryType == 10) {
				label = "op:bkmfolder";
			}
			String pathStr = (String) valueOrDefault(entryData, 9, "");
			pathStr = TextUtils.stripControlChars(pathStr);

			html = html.append("<A HREF=\"").append(label).append("\"").append(">").append(desc).append("</A>");
			html = html.append("<PARAM NAME=\"fav\" VALUE=\"")
					.append(entryType >= 8 ? entryType - 8 : entryType)
					.append(':').append(pathStr).append("\">");
			int flagVal = (Integer) valueOrDefault(entryData, 4, DEFAULT_TYPE);
			html = appendData(html, 4, String.valueOf(flagVal));
			int typeId = (Integer) valueOrDefault(entryData, 5, DEFAULT_TYPE);
			html = appendData(html, 5, String.valueOf(typeId));
			int orderVal = (Integer) valueOrDefault(entryData, 6, DEFAULT_TYPE);
			html = appendData(html, 6, String.valueOf(orderVal));
			byte[] dataBytes = (byte[]) valueOrDefault(entryData, 7, EMPTY_BYTES);
			html = appendData(html, 7, toHex(dataBytes));
			dataBytes = (byte[]) valueOrDefault(entryData, 8, EMPTY_BYTES);
			html = appendData(html, 8, toHex(dataBytes));

			if (isFolder) {
				html.append("</H3>");
			}
			html.append("\n");
			writeString(strm, html.toString());
		}

		if (folderDepth > 1) {
			StringBuffer endHtml = indent(new StringBuffer(), 1, true);
			writeString(strm, endHtml.toString());
		}
		return iconPaths;
	}

	private boolean saveIcons(Vector entries, String[] iconPaths) throws IOException {
		StringBuffer strBuf = new StringBuffer();
		int total = entries.size();

		for (int i = 0; i < total; i++) {
			if (cancelled) {
				throw new IOException();
			}
			String relPath = iconPaths[i];
			if (relPath == null) continue;

			byte[] iconBytes = (byte[]) valueOrDefault((Object[]) entries.elementAt(i), 2, EMPTY_BYTES);
			if (iconBytes == null || iconBytes.length <= 0) continue;

			strBuf.setLength(0);
			String msg = strBuf.append(Settings.getLangString(387)).append('\n').append(i + 1).append('/').append(total).toString();
			setStatus(msg);

			iconBytes = UiPainter.reencodeIfNeeded(iconBytes);
			byte[] pngData = iconBytes;
			String fullPath = TextUtils.concat2(host.getBasePath(), relPath);
			DataStore.saveBytes(fullPath, pngData);
		}
		return true;
	}

	private void writeString(DataOutputStream strm, String text) throws IOException {
		if (cancelled) {
			throw new IOException();
		}
		byte[] encoded = Settings.toUtfBytes(text);
		strm.write(encoded);
	}

	private void importFile(String filePath, boolean wantBookmarks, boolean wantSpeeddial, boolean wantSearchers) throws Exception {
		if (!filePath.toLowerCase().endsWith(".htm")) {
			return;
		}
		Settings.bookmarkPage.setModified(true);
		Settings.bookmarkPage.expanded = false;
		Settings.collectGarbage();
		setStatus(Settings.getLangString(388));

		Vector[] sections = new Vector[]{new Vector(0), new Vector(0), new Vector(0)};
		FileHandle fh = null;
		ConnectionInputStream ci = null;
		try {
			fh = (FileHandle)FileFactory.openFile(host.getBasePath(), filePath, Connector.READ);
			if (!fh.exists()) {
				return;
			}
			long fileLen = fh.fileSize();
			int bytesRead = 0;
			ci = new ConnectionInputStream(fh.openInputStream());
			bookmarksSectionSeen = false;
			speeddialSectionSeen = false;
			searchersSectionSeen = false;
			currentSection = 0;
			setStatus(Settings.getLangString(388));
			while (true) {
				String raw = DataStore.readText(host, ci, 0, (int)fileLen, true);
				raw = raw.trim();
				bytesRead += host.lastReadLength;
				if (TextUtils.endsWithChar(raw, '>')) {
					String withNl = TextUtils.concat2(raw, "\n");
					char[] parseBuf = withNl.toCharArray();
					if (cancelled) {
						throw new Exception();
					}
					String sectionName = currentSection == 0 ? Settings.getLangString(7)
							: currentSection == 1 ? Settings.getLangString(33) : Settings.getLangString(918);
					String progMsg = TextUtils.concat3(Settings.getLangString(385), "\n", sectionName);
					setStatus(progMsg);
					parseBookmarks(parseBuf, sections, wantBookmarks, wantSpeeddial, wantSearchers);
				}
				if (bytesRead >= fileLen || host.lastReadLength <= 0) {
					break;
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			Settings.closeQuietly(ci);
			Settings.closeQuietly(fh);
		}
		if (!sections[0].isEmpty() || !sections[1].isEmpty() || !sections[2].isEmpty()) {
			applyImport(sections, false);
			Settings.bookmarkPage.wasModified = false;
			AppCanvas.instance.hideProgress();
			AppCanvas.instance.redraw();
		}
	}

	private static void applyImport(Vector[] newEntries, boolean silent) {
		Settings.bookmarkPage.setModified(true);
		Settings.bookmarkPage.expanded = false;
		Settings.bookmarkPage.clearSelection(true);
		StringBuffer tmpBuf = new StringBuffer(0);
		if (Settings.bookmarkPage.readOnly) {
			for (int i = 0; i < newEntries[0].size(); i++) {
				Object[] entry = (Object[]) newEntries[0].elementAt(i);
				if (entry != null && entry.length == 10) {
					boolean isFolder = Settings.getEntryType(entry) == 12 || Settings.getEntryType(entry) == 10;
					boolean duplicate = false;
					if (!isFolder) {
						Vector dups = FileTree.findDuplicates(Settings.bookmarkPage.entries, entry, -1);
						duplicate = !dups.isEmpty();
					} else {
						duplicate = FileTree.containsEntry(Settings.bookmarkPage.entries, (String) entry[1], (String) entry[9], -1);
					}
					if (duplicate) {
						skippedBookmarks++;
					} else {
						if (Settings.bookmarkPage.readOnly) {
							String curPath = Settings.bookmarkPage.getPathAt(AppCanvas.instance.currentSession.tabIndex);
							tmpBuf.setLength(0);
							entry[9] = tmpBuf.append(curPath)
									.append((String) entry[9] != null && ((String) entry[9]).length() > 1
											? ((String) entry[9]).substring(1) : "").toString();
						}
						Settings.bookmarkPage.addEntry(entry);
						addedBookmarks++;
					}
				} else {
					skippedBookmarks++;
				}
			}
			skippedSpeeddial = newEntries[1].size();
			skippedSearchers = newEntries[2].size();
			FileTree.normalizeEntries(Settings.bookmarkPage.entries, false, false);
			Settings.saveList(Settings.bookmarkPage.entries, true);
		} else {
			if (Settings.exitRequested) {
				Settings.bookmarkPage.entries.removeAllElements();
				Settings.bookmarkPage.setModified(true);
			}
			if (Settings.hasBoss) {
				Settings.bookmarks.removeAllElements();
			}
			if (Settings.soundMuted) {
				Settings.searchList.removeAllElements();
			}
			Settings.fillFormRecords(9);
			if (Settings.exitRequested) {
				for (int i = 0; i < newEntries[0].size(); i++) {
					Object[] entry = (Object[]) newEntries[0].elementAt(i);
					if (entry != null && entry.length == 10) {
						Settings.bookmarkPage.addEntry(entry);
						addedBookmarks++;
					} else {
						skippedBookmarks++;
					}
				}
				newEntries[0] = null;
				FileTree.normalizeEntries(Settings.bookmarkPage.entries, false, false);
				Settings.saveList(Settings.bookmarkPage.entries, true);
			} else {
				skippedBookmarks = newEntries[0].size();
			}
			if (Settings.hasBoss) {
				int pos = 0;
				for (int i = 0; i < newEntries[1].size(); i++) {
					Object[] entry = (Object[]) newEntries[1].elementAt(i);
					if (entry != null && (entry.length == 9 || entry.length == 10)) {
						Settings.putAt(Settings.bookmarks, entry, pos++);
						addedSpeeddial++;
					} else {
						skippedSpeeddial++;
					}
				}
				newEntries[1] = null;
				Settings.saveList(Settings.bookmarks, true);
			} else {
				skippedSpeeddial = newEntries[1].size();
			}
			if (Settings.soundMuted) {
				for (int i = 0; i < newEntries[2].size(); i++) {
					Object[] entry = (Object[]) newEntries[2].elementAt(i);
					if (entry != null && (entry.length == 9 || entry.length == 10)) {
						Settings.searchList.addElement(entry);
						addedSearchers++;
					} else {
						skippedSearchers++;
					}
				}
				newEntries[2] = null;
				if (Settings.searchList.isEmpty()) {
					Settings.searchList = Settings.loadRecordVector(false, null, 67);
				}
				Settings.saveList(Settings.searchList, true);
			} else {
				skippedSearchers = newEntries[2].size();
			}
			Settings.bookmarkPage.putPath("/", true, -1);
		}
		if (AppCanvas.instance.currentSession.page == null || AppCanvas.instance.currentSession.page.kind != Settings.bookmarkPage.kind) {
			AppCanvas.instance.currentSession.openWithArgs(Settings.getLangString(49), (String) null, (String) null);
		} else {
			AppCanvas.instance.currentSession.reloadCurrent(false);
		}
		if (AppCanvas.instance.currentSession.page != null) {
			AppCanvas.instance.currentSession.page.targetIndex = -1;
			AppCanvas.instance.currentSession.page.scrollTo(0, 0);
		}
		ViewStack.refreshAll();
	}

	private void setStatus(String msg) {
		if (msg.equals(lastStatus)) {
			return;
		}
		lastStatus = msg;
		AppCanvas.instance.cancelPending();
		String title = TextUtils.concat2(Settings.getLangString(389), "...");
		AppCanvas.instance.showProgress(msg, title, 0L, 0L, 0, 0);
	}

	@Override
	public final void run() {
		boolean error = false;
		String errMsg = null;
		cancelled = false;

		try {
			// 27: export to file, 28: import from file
			if (action == 27) {
				Vector bookmarks = Settings.exitRequested
						? (Settings.bookmarkPage.hasSelection
								? Settings.bookmarkPage.getSelectedEntries()
								: Settings.bookmarkPage.entries)
						: null;
				Vector speeddial = Settings.hasBoss ? Settings.bookmarks : null;
				Vector searchers = Settings.soundMuted ? Settings.searchList : null;
				String fileName = host.exportFileName;
				int folderId = this.folderId;
				String title = Settings.getLangString(261);
				Settings.collectGarbage();
				String phase = TextUtils.concat3(Settings.getLangString(385), "\n", title);
				setStatus(phase);

				if (bookmarks != null && !bookmarks.isEmpty()) {
					FileTree.normalizeEntries(bookmarks, false, true);
					Vector sorted = FileTree.collectSubtree(bookmarks, new Vector(), "/");
					bookmarks = sorted;
				}

				boolean anyExport =
						(bookmarks != null ? bookmarks.size() : 0)
						+ (speeddial != null ? speeddial.size() : 0)
						+ (searchers != null ? searchers.size() : 0)
						!= 0;

				if (!anyExport) {
					AppCanvas.instance.hideProgress();
					AppCanvas.instance.redraw();
					host.refresh();
				} else {
					FileHandle fh = null;
					DataOutputStream dos = null;
					try {
						fh = (FileHandle)FileFactory.openFile(host.getBasePath(), fileName);
						if (fh.exists()) {
							fh.truncate(0L);
						} else {
							fh.create();
						}
						dos = fh.openDataOutputStream();
						writeString(dos, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.4.21.35.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>");
						writeString(dos, "\n");
						folderDepth = 1;
						int iconCount = 0;
						String[] iconPaths;
						if (bookmarks != null) {
							writeString(dos, "\n");
							writeString(dos, "<HR>");
							writeString(dos, "\n");
							String hdr = sectionHeader(bookmarks, null, null);
							writeString(dos, hdr);
							writeString(dos, "\n");
							writeString(dos, "<DL><P>");
							writeString(dos, "\n");
							iconPaths = writeEntries(dos, bookmarks, folderId, 0, 0);
							if (iconPaths != null) {
								saveIcons(bookmarks, iconPaths);
								iconCount += iconPaths.length;
							}
							writeString(dos, "</DL><P>");
							writeString(dos, "\n");
							Settings.bookmarkPage.wasModified = false;
						}
						if (speeddial != null) {
							writeString(dos, "\n");
							writeString(dos, "<HR>");
							writeString(dos, "\n");
							String hdr = sectionHeader(null, speeddial, null);
							writeString(dos, hdr);
							writeString(dos, "\n");
							writeString(dos, "<DL><P>");
							writeString(dos, "\n");
							iconPaths = writeEntries(dos, speeddial, folderId, iconCount, 1);
							if (iconPaths != null) {
								saveIcons(speeddial, iconPaths);
								iconCount += iconPaths.length;
							}
							writeString(dos, "</DL><P>");
							writeString(dos, "\n");
						}
						if (searchers != null) {
							writeString(dos, "\n");
							writeString(dos, "<HR>");
							writeString(dos, "\n");
							String hdr = sectionHeader(null, null, searchers);
							writeString(dos, hdr);
							writeString(dos, "\n");
							writeString(dos, "<DL><P>");
							writeString(dos, "\n");
							iconPaths = writeEntries(dos, searchers, folderId, iconCount, 2);
							if (iconPaths != null) {
								saveIcons(searchers, iconPaths);
							}
							writeString(dos, "</DL><P>");
							writeString(dos, "\n");
						}
					} finally {
						AppCanvas.instance.updateState(false);
						AppCanvas.instance.hideProgress();
						AppCanvas.instance.redraw();
						Settings.closeQuietly(dos);
						Settings.closeQuietly(fh);
						host.refresh();
					}
				}
				Settings.bookmarkPage.clearSelection(true);
			} else if (action == 28) {
				addedBookmarks = 0;
				skippedBookmarks = 0;
				addedSpeeddial = 0;
				addedSearchers = 0;
				skippedSpeeddial = 0;
				skippedSearchers = 0;
				importFile(host.importFileName, Settings.exitRequested, Settings.hasBoss, Settings.soundMuted);
			}
		}
		catch (SecurityException se) {
			error = true;
			errMsg = Settings.getLangString(150);
			AppCanvas.showError(errMsg);
		}
		catch (OutOfMemoryError oom) {
			Settings.collectGarbage();
			retryCount++;
			if (retryCount < 3 && (action == 27 || (action == 28 && !Settings.bookmarkPage.readOnly))) {
				run();
			} else {
				error = true;
				AppCanvas.showError(Settings.getLangString(53));
			}
		}
		catch (Throwable th) {
			error = true;
			errMsg = cancelled ? Settings.getLangString(639) : th.toString();
			AppCanvas.showError(errMsg);
		}

		AppCanvas.instance.hideProgress();
		AppCanvas.instance.updateState(true);
		Settings.bookmarkPage.readOnly = false;
		worker = null;

		if (!error && action == 28) {
			String bkStats = TextUtils.concat7(Settings.getLangString(7), ":\n ",
					Settings.getLangString(932), String.valueOf(addedBookmarks), "\n ",
					Settings.getLangString(933), String.valueOf(skippedBookmarks));
			String sdStats = TextUtils.concat7(Settings.getLangString(33), ":\n ",
					Settings.getLangString(932), String.valueOf(addedSpeeddial), "\n ",
					Settings.getLangString(933), String.valueOf(skippedSpeeddial));
			String srStats = TextUtils.concat7(Settings.getLangString(918), ":\n ",
					Settings.getLangString(932), String.valueOf(addedSearchers), "\n ",
					Settings.getLangString(933), String.valueOf(skippedSearchers));
			String summary = TextUtils.concat5(bkStats, "\n", sdStats, "\n", srStats);
			AppCanvas.showMessage(Settings.getLangString(260), summary, 0);
		}
		action = 0;
		Settings.showScreen((Displayable)AppCanvas.instance);
	}

	public final void start(int task) {
		if (worker == null) {
			action = task;
			worker = Settings.startThread(this);
		}
	}

	public final void cancel() {
		cancelled = true;
	}

	public static boolean isRunning() {
		if (Settings.dataStore != null && Settings.dataStore.action != 0) {
			return true;
		}
		return false;
	}
}
