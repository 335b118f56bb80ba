import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Loads a page into a tab. Form addresses (settings pages, the server list, the list schemes) go to
 * their handler; any other address goes to the page server through Settings.acquireConnection, and its
 * answer is read here (from the page cache when the saved pages list opens it, or when the
 * server can't be reached and the cache holds the address). An answer is a run of records, each a
 * tag byte and its fields:
 * 'U' address, 'T' title, 'X' text, 'L' link text and address, 'C' a colour field (text, the
 * address its form posts to with its query "n=<name>", int colour, boolean alpha), 'M' a server message (name,
 * a short count, then key and value pairs), 'R' a resource (name, int length, bytes), 'E' end.
 */
public final class PageLoader {

    public static boolean load(Session top, String url, BackgroundTask task) {
        Session session = task.connection == null ? top : task.connection;
        Page request = session.takeRequest();
        if (request == null) {
            return false;
        }
        try {
            // an internal page's history entry (back, forward, restored tabs)
            if (url.startsWith("page:")) {
                showInternal(session, Settings.schemeIndex(url), request);
                return true;
            }
            if (url.startsWith("set:") || Settings.isSettingScheme(url) || Settings.isBrowserScheme(url)) {
                return submit(session, request);
            }
            // a typed address comes with "ext:"
            String file = Settings.stripExtPrefix(url);
            if (file.startsWith("file:///") && Settings.getFolderView().open(file.substring(8), session, request)) {
                return true;
            }
            // a page opened from the saved pages list comes from the cache
            byte[] answer = session.page != null && session.page.kind == 12358 ? fromCache(url) : null;
            boolean fresh = answer == null;
            request.reloading = request.reload;
            try {
                if (answer == null) {
                    request.sending = true;
                    request.posting = request.postData != null;
                    session.requestConfig = request.keyName;
                    // Bit 1 is reload and bit 2 is incognito, so a reload in incognito sends 3.
                    session.requestOptions = (request.reload ? 1 : 0) | (session.incognito ? 2 : 0);
                    ConnectionInputStream in = Settings.acquireConnection(new Object[]{url, request.postData},
                            new int[]{session.historyIndex, session.page == null ? -1 : session.page.targetIndex}, session);
                    // No connection is treated as an I/O failure, so the cache fallback below
                    // applies.
                    if (in == null) {
                        throw new IOException(url);
                    }
                    // a file goes to the download folder under the name its address ends in; the tab
                    // holds the link while it is saved
                    if (in.connection.isAttachment()) {
                        session.setBackend(in.connection);
                        return DownloadTask.saveStream(session, Url.stripQuery(DataStore.nameFromUrl(url)), task);
                    }
                    request.sending = request.posting = false;
                    request.receiving = true;
                    request.inputType = 3;
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    for (int n; (n = in.read(chunk, 0, chunk.length)) > 0;) {
                        buffer.write(chunk, 0, n);
                        // size and total both become the running byte count.
                        request.size = request.total += n;
                        in.wake();
                        // A traffic limit reached while the answer comes in gives the page up.
                        if (request.halted = Settings.addSentBytes(n)) {
                            // abort, not finish, for a page given up.
                            in.abort();
                            return false;
                        }
                    }
                    in.finish(true, true);
                    answer = buffer.toByteArray();
                    request.receiving = false;
                }
            } catch (IOException e) {
                // a failed link is opened anew for the next request
                session.stale = true;
                // A page from the cache is not written back to it.
                fresh = false;
                if ((answer = fromCache(url)) == null) {
                    throw e;
                }
            }
            request.inputType = 5;
            request.finished = true;
            // Null when no title, text, link or colour field came. Nothing is shown then, but a
            // report is still answered.
            Flags page = read(answer, url, session, request);
            if (page != null) {
                session.show(page, request);
                // a page from the server goes to the page cache on the card
                if (fresh && Settings.cacheEnabled && CacheIndex.waitIdle(session)) {
                    CacheIndex.instance.scheduleSave(page);
                }
            }
            // the server's question is answered once its page shows: code -1 for the address it names, else code 1
            ServerMessage report = request.report;
            if (report != null) {
                String named = (String) report.params.get("u");
                (named != null ? new BackgroundTask(report, named) : new BackgroundTask(1, report)).start();
            }
            return true;
        } catch (IOException e) {
            request.failed = true;
            session.show(textPage(TextUtils.concat3(url, "\n", e.toString())), null);
            return false;
        } finally {
            session.loaded(request);
        }
    }

    /**
     * Null when there is no index or entry, or on a read error. The cache's connection is closed
     * in every case.
     */
    static byte[] fromCache(String url) {
        if (CacheIndex.instance == null) {
            return null;
        }
        Flags probe = new Flags();
        probe.name = url;
        probe.normalize();
        Object[] found = CacheIndex.instance.findEntry(probe.host, probe.path, true);
        DataInputStream in = found == null ? null : (DataInputStream) found[0];
        try {
            if (in == null) {
                return null;
            }
            // A 3-byte big-endian length: bytes 01 00 10 give 65552. The most it can express is
            // 16777215.
            byte[] answer = new byte[(in.readUnsignedByte() << 16) | in.readUnsignedShort()];
            in.readFully(answer);
            return answer;
        } catch (IOException e) {
            return null;
        } finally {
            Settings.closeQuietly(in);
            if (CacheIndex.instance.currentConnection != null) {
                CacheIndex.instance.currentConnection.close();
            }
        }
    }

    static Flags read(byte[] answer, String url, Session session, Page request) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
        Flags page = new Flags();
        page.name = url;
        page.payload = answer;
        page.session = session;
        Vector resources = null;
        boolean content = false;
        // Reading stops at 'E' or at the end of the data. An unknown tag throws with its number,
        // and load shows that as an error page.
        for (int tag; (tag = in.read()) >= 0 && tag != 'E';) {
            if (tag == 'U') {
                // forwarding is set when the server's address differs from the one requested.
                request.forwarding = !url.equals(page.name = in.readUTF());
            } else if (tag == 'T') {
                page.label = in.readUTF();
                content = true;
            } else if (tag == 'X') {
                page.addText(in.readUTF());
                content = true;
            } else if (tag == 'L') {
                String text = in.readUTF();
                page.addLink(text, in.readUTF());
                content = true;
            } else if (tag == 'C') {
                String text = in.readUTF();
                String address = in.readUTF();
                page.addColorField(text, address, in.readInt(), in.readBoolean());
                content = true;
            } else if (tag == 'M') {
                ServerMessage message = new ServerMessage(in.readUTF(), session);
                message.keyName = request.keyName;
                message.host = page.name;
                message.page = request;
                // The pair count is an unsigned short, 0..65535.
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    String key = in.readUTF();
                    message.params.put(key, in.readUTF());
                }
                // Applied as soon as it is read, before the records after it.
                apply(message);
            } else if (tag == 'R') {
                Object[] entry = new Object[3];
                entry[0] = in.readUTF();
                // entry[1] stays null; only the name and the bytes are filled.
                in.readFully((byte[]) (entry[2] = new byte[in.readInt()]));
                if (resources == null) {
                    resources = new Vector();
                }
                resources.addElement(entry);
            } else {
                throw new IOException(String.valueOf(tag));
            }
        }
        if (resources != null) {
            // Resources are applied once, after all records.
            Settings.applyResourcePack(resources);
        }
        page.normalize();
        return content ? page : null;
    }

    static void apply(ServerMessage message) {
        String name = message.name;
        // A report is only stored on the request here; load answers it after the page is shown.
        if ("report".equals(name)) {
            message.completed = true;
            message.page.report = message;
        } else if ("title".equals(name)) {
            Flags.lastResult = new Object[]{message.params.get("u"), message.params.get("t"), message.params.get("d")};
        } else if ("settings".equals(name)) {
            Settings.applyServerSettings(message);
        } else if ("profile".equals(name)) {
            Settings.addProfile(message);
        } else if ("entry".equals(name)) {
            Settings.applyEntryUpdate(message);
        } else if ("config".equals(name)) {
            Settings.applyServerConfig(message);
        } else if ("state".equals(name)) {
            Settings.handleState(message);
        } else if ("quota".equals(name)) {
            Settings.applyQuotas(message);
        } else if ("server".equals(name)) {
            Settings.addServer((String) message.params.get("u"));
        }
    }

    // a settings page posts to "set:" and the name of its handler; "setsrv:" adds the server address u
    static boolean submit(Session session, Page request) {
        String url = request.url;
        ServerMessage form = new ServerMessage(url, session);
        form.keyName = request.keyName;
        form.page = request;
        if (session.page != null) {
            form.paramSets = session.page.params;
        }
        int query = url.indexOf('?');
        // Post data takes precedence over the address's query.
        form.parse(request.postData != null ? request.postData : query < 0 ? "" : url.substring(query + 1));
        Vector list = null;
        FileTree tree = Settings.bookmarkPage;
        if (url.startsWith("set:")) {
            // The handler name is what lies between "set:" and '?'.
            if (!applySettings(url.substring(4, query < 0 ? url.length() : query), form)) {
                return false;
            }
        } else if (url.startsWith("setsrv:")) {
            Settings.addServer((String) form.params.get("u"));
        } else if (url.startsWith("setdti:///")) {
            // the download form; the path names its dialogue (0 info, 1 download, 2 pending, 3/4 retarget, 6 batch);
            // the batch form posts its pattern to 5 (queue each address) or 7 (preview the list)
            int dialogue = TextUtils.parseIntOrDefault(url.substring(10, query < 0 ? url.length() : query), 1);
            if (dialogue == 5 || dialogue == 7) {
                Settings.exportSelection(form, dialogue);
            } else {
                Settings.applyEntry(form, dialogue, Session.defaultUrl(true));
            }
        } else if (url.startsWith("setfac:")) {
            Settings.addProfile(form);
        } else if (url.startsWith("settab:")) {
            Settings.applyTabOperations(form, session.page == null ? 0 : session.page.kind);
        } else if (url.startsWith("seltab:")) {
            Settings.applyTabSelection(form, 0);
        } else if (url.startsWith("bookmark:") || url.startsWith("template:")) {
            // the tree the address names (or the one the tab shows), loaded if it was not yet
            list = (tree = Settings.findPage(url)).entries;
        } else if (url.startsWith("speeddial:")) {
            list = Settings.bookmarks;
        } else if (url.startsWith("history:")) {
            list = Settings.historyList;
        } else if (url.startsWith("search:")) {
            list = Settings.searchList;
        } else if (url.startsWith("open:")) {
            list = Settings.openList;
        } else {
            return false;
        }
        // A list is edited only when the form carries values.
        if (list != null && !form.params.isEmpty()) {
            // the row the form edits: "speeddial:3?..." edits row 3, no number adds a row
            String path = query < 0 ? url : url.substring(0, query);
            // "history:" leaves "" and gives -1, so a new row is added.
            int row = TextUtils.parseIntOrDefault(path.substring(path.indexOf(':') + 1), -1);
            Object[] edited = Settings.getRecord2(list, row);
            // The edited row is copied, so the list keeps its row until applyRequest.
            Object[] data = edited == null ? Settings.newEntry(true) : Settings.copyArray(edited);
            if (tree != null && list == tree.entries) {
                // a new row goes into the tab's folder; "$a" names another, whose folder rows are added
                data[9] = edited == null ? tree.getPathAt(session.tabIndex) : data[9];
                tree.buffer = data;
                tree.lastIndex = edited == null ? -1 : row;
            } else {
                Flags.savedParams = data;
                Flags.savedIndex = edited == null ? -1 : row;
            }
            Settings.applyRequest(form, list);
            // The list is saved only when normalizeEntries reports a change.
            if (tree != null && list == tree.entries && FileTree.normalizeEntries(list, false, false)) {
                Settings.saveList(list, true);
            }
            if (session.page != null && Settings.isBookmarkLike(session.page.name)) {
                session.openResource(session.page.kind);
            }
        }
        session.refresh(true);
        return true;
    }

    static boolean applySettings(String name, ServerMessage form) {
        if ("options".equals(name)) {
            Settings.applyOptions(form);
        } else if ("server".equals(name)) {
            Settings.applyServerConfig(form);
        } else if ("page".equals(name)) {
            Settings.applyPageSettings(form);
        } else if ("pageflags".equals(name)) {
            Settings.applyPageFlags(form);
        } else if ("limits".equals(name)) {
            Settings.applyLimits(form);
        } else if ("peer".equals(name)) {
            Settings.applyPeerSettings(form);
        } else if ("quotas".equals(name)) {
            Settings.applyQuotas(form);
        } else if ("login".equals(name)) {
            Settings.applyNamedValues(form);
        } else if ("cache".equals(name)) {
            Settings.applyCacheSettings(form, form.session);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds "page:<id>". 45056 lists Settings.bookmarks, 45072 the history list, 45073 the
     * bookmark tree, 12338 the active screen's tree, and 12358 the cache rows. Any other id gives
     * an empty page.
     */
    static void showInternal(Session session, int id, Page request) {
        Flags page = new Flags();
        page.kind = id;
        page.isLocal = true;
        page.name = TextUtils.concat2("page:", String.valueOf(id));
        page.isHistory = id == 45073;
        page.isBookmarks = id == 12338;
        Vector rows = id == 45056 ? Settings.bookmarks : id == 45072 ? Settings.historyList : id == 45073 && Settings.bookmarkPage != null ? Settings.bookmarkPage.entries
                : id == 12338 && Settings.activeScreen != null ? Settings.activeScreen.entries : null;
        // the saved pages: cache rows {file, address, path, time, header}
        for (int i = 0; id == 12358 && CacheIndex.instance != null && i < CacheIndex.instance.getEntries().size(); i++) {
            Object[] row = (Object[]) CacheIndex.instance.getEntries().elementAt(i);
            // Selected cache rows get "* " before their address.
            page.addLink(CacheIndex.instance.indexOfSelected(i) >= 0 ? TextUtils.concat2("* ", (String) row[1]) : (String) row[1], (String) row[1]);
        }
        FileTree tree = id == 45073 ? Settings.bookmarkPage : id == 12338 ? Settings.activeScreen : null;
        for (int i = 0; rows != null && i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            if (listed(tree, session, row)) {
                // a marked row of a tree with "* " before it, as on the list pages
                String text = row[1] instanceof String && TextUtils.isNotEmpty((String) row[1]) ? (String) row[1] : (String) row[0];
                page.addLink(tree != null && tree.indexOfSelection(i) >= 0 ? TextUtils.concat2("* ", text) : text, (String) row[0]);
            }
        }
        session.show(page, request);
    }

    static boolean isFolder(Object[] row) {
        return Settings.isFolderEntry(row) || TextUtils.isSpecialPrefix((String) row[0]);
    }

    // status 82: a deleted row the tree keeps for its next sync
    static boolean listed(FileTree tree, Session session, Object[] row) {
        // In a tree, only rows of the tab's folder (row[9]) are listed. A row needs a non-empty
        // address, or it must be a folder in a tree.
        return row != null && (tree == null || tree.getPathAt(session.tabIndex).equals(row[9]) && Settings.getIntAt(row, 5) != 82)
                && (row[0] instanceof String && TextUtils.isNotEmpty((String) row[0]) || tree != null && isFolder(row));
    }

    static Flags textPage(String text) {
        Flags page = new Flags();
        page.isLocal = true;
        page.addText(text);
        return page;
    }
}
