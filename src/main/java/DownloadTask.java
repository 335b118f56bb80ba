import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class DownloadTask implements Runnable {

    public static Job ticker;

    public static Timer timer;

    public static DownloadTask activeTask;

    public static boolean listShown;

    public long deadline;

    public long lastTick;

    public boolean restartPending;

    private String[] m_extra;

    protected String url;

    protected String user;

    protected String cookie;

    protected String fileName;

    protected String filePath;

    protected String folder;

    protected long rangeStart;

    protected long rangeEnd;

    protected boolean resumable;

    protected int flags;

    protected boolean resuming, autoRename, valid;

    protected long startedAt, elapsedMs, bytesDone, totalBytes;

    protected byte state;

    protected int step;

    protected long limit;

    public int connections;

    private long rangeLimit;

    private long sessionBytes;

    protected byte mode;

    protected short priority;

    protected boolean finishedFlag;

    byte rangeState; // Диапазон -- числовой или синтаксиса, или размера

    private FileHandle outFile;

    protected long lastStart;

    public int retryCount;

    public int errorCount;

    protected String logText;

    private HttpConnection connection;

    private int runState;

    private StringBuffer trace;

    /**
     * Если не {@code false}, то выполнять задачу повторно,
     * когда она остановлена.
     */
    private boolean restartRequested;

    private int speed;

    // Current write position in the file
    private long offset;

    private boolean noCache;

    public DownloadTask() {
        connections = 2;
    }

    public DownloadTask(String[] data, boolean isSession, boolean lessMemory) {
        connections = 2;
        valid = isSession;
        m_extra = data;
        priority = 0;
        state = -1;
        noCache = lessMemory;
        url = null;
        user = null;
        cookie = null;
        fileName = null;
        filePath = null;
        folder = null;
        rangeStart = 0;
        rangeEnd = -1;
        resumable = false;
        flags = 0;
        resuming = false;
        autoRename = false;
        rangeState = 0;
        startedAt = 0;
        totalBytes = 0;
        bytesDone = 0;
        sessionBytes = 0;
        state = -1;
        outFile = null;
        lastStart = 0;
        deadline = -1;
        limit = -1;
    }

    public static byte[] fetchBytes(String address) {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            if (!Settings.isOnline) {
                return null;
            }
            byte[] buf = new byte[Settings.bufferSize3 << 10];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            connection = Settings.openHttpConnection(address, (byte) 0);
            stream = connection.openDataInputStream();
            int read;
            while (Settings.isOnline && (read = stream.read(buf)) != -1) {
                Settings.addDownloadedBytes(read);
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            Settings.closeQuietly(stream);
            Settings.closeQuietly(connection);
        }
    }

    // Обработка m_extra - отдельное свойство
    private void applyConfig(boolean skipRange) throws IOException {
        String m_rangePart;
        int separatorIndex;
        Settings.busy = true;
        if (m_extra == null) {
            return;
        }
        url = m_extra[0];
        connections = TextUtils.parseIntOrDefault(m_extra[10], 2);
        this.user = m_extra[1];
        cookie = m_extra[2];
        fileName = DataStore.nameFromUrl(Url.decodeQuery(TextUtils.nullToEmpty(m_extra[3])));
        folder = DataStore.folderOf(m_extra[3]);
        flags = TextUtils.parseIntOrMinusOne(m_extra[4]);
        resuming = TextUtils.isTrueString(m_extra[5]);
        autoRename = TextUtils.isTrueString(m_extra[6]);
        if (isMultipart() && !resuming) {
            fileName = Url.stripQuery(DataStore.nameFromUrl(url));
        }
        fileName = DataStore.sanitizeName(fileName);
        setPath(Url.decodeQuery(getFileName(this)), false);
        if (filePath == null) {
            valid = false;
            m_extra = null;
            return;
        }
        if (!skipRange && (m_rangePart = m_extra[7]) != null && m_rangePart.length() > 2
                && (separatorIndex = m_rangePart.indexOf('-')) > 0) {
            rangeStart = TextUtils.parseIntOrDefault(m_rangePart.substring(0, separatorIndex), 0);
            if (rangeStart < 0) {
                rangeStart = 0;
            }
            if (separatorIndex < m_rangePart.length()) {
                rangeEnd = TextUtils.parseIntOrDefault(m_rangePart.substring(separatorIndex + 1), -1);
            }
            if (rangeEnd < rangeStart) {
                rangeEnd = -1;
            }
            resumable = TextUtils.isTrueString(m_extra[8]);
        }
    }

    public final boolean canContinue() {
        if (JobQueue.stopped) {
            pause();
            return false;
        }
        return isRunning();
    }

    public final boolean isRunning() {
        return ((!JobQueue.stopped) && (runState == mode) && (mode != 0));
    }

    public final void stop() {
        runState = 0;
        String label = "stop";
        if (limit > 0) {
            label = TextUtils.concat3(":", TextUtils.formatDateTime(limit, true), ")");
        }
        markBusy();
        logLine(label, 1);
    }

    public final void toggle() {
        if (isLimited()) {
            stop();
            restart(false, false);
            abort();
            return;
        }
        if (startedAt == 0 && isRunning()) {
            pause();
            return;
        }
        if (startedAt == 0 && !isRunning()) {
            startedAt = TextUtils.currentAdjustedTime();
        }
        if (startedAt == 0 && isError()) {
            stop();
        }
        restart(true, true);
    }

    public final void pause() {
        if (startedAt == 0 && isRunning()) {
            startedAt = TextUtils.currentAdjustedTime();
            resuming = true;
            Settings.pauseEnabled = true;
        }
        stop();
    }

    public final void abort() {
        startedAt = TextUtils.currentAdjustedTime();
        finishedFlag = true;
        resuming = true;
        state = 5;
        stop();
    }

    public final void reset() {
        startedAt = 0;
        finishedFlag = false;
        state = 0;
    }

    public final boolean isFinished() {
        if ((startedAt != 0) && finishedFlag && (state == 5)) {
            return true;
        }
        return false;
    }

    public final void restart(boolean forceRestart, boolean isResuming) {
        if ((startedAt != 0) || isError() || isIdle()) {
            startedAt = 0;
            limit = -1;
            if (forceRestart) {
                resuming = isResuming;
                restartRequested = true;
                mode = 1;
                Settings.startThreadWithPriority(this, Settings.startTaskFlag);
            }
        }
        markBusy();
    }

    public final void setLimit(long length) {
        limit = length;
        startedAt = TextUtils.currentAdjustedTime();
        markBusy();
    }

    public final void retry() {
        if (isRunning()) {
            return;
        }
        resuming = false;
        startedAt = 0;
        lastStart = 0;
        elapsedMs = 0;
        resetStream();
        reset();
        mode = 1;
        Settings.startThreadWithPriority(this, Settings.startTaskFlag);
    }

    public final void run() {
        logText = "";
        try {
            JobQueue.download(false);
            markBusy();
            if (Settings.isTimeLimitReached() || Settings.addPendingBytes(0)) {
                AppCanvas.showMessage(Settings.getLangString(740));
                throw new SecurityException(Settings.getLangString(740));
            }
            if (mode == 2) {
                activeTask = null;
                applyConfig(true);
                JobQueue.listCursor.screen.scrollPos = 1;
                JobQueue.listCursor.screen.setContent(Settings.keyToken(17462), null, "");
                AppCanvas.instance.setBusy(true, JobQueue.listCursor.screen);
                activeTask = this;
                runState = 2;
                download(false);
                runState = 0;
            } else {
                AppCanvas.instance.setIdle(false, JobQueue.listCursor.screen);
                if (!restartRequested) {
                    applyConfig(false);
                }
                if (valid) {
                    // Обновлять очередь
                    JobQueue.isMultipart();
                    Settings.busy = true;
                    if (Settings.autoRefresh2 &&
                        JobQueue.listCursor.screen.page != null &&
                        (JobQueue.listCursor.screen.page.kind == 17457 ||
                         JobQueue.listCursor.screen.page.kind == 17458)) {
                        JobQueue.listCursor.screen.refresh(false);
                    } else {
                        if (restartPending) {
                            restartPending = false;
                            JobQueue.listCursor.selectedIndex = Settings.queueInsertMode == 0 ?
                                                    JobQueue.activeTasks.size() - 1 : 0;
                        }
                        if (!restartRequested && !listShown && !noCache) {
                            JobQueue.listCursor.showAlert();
                        } else {
                            JobQueue.listCursor.screen.scrollPos = 2;
                        }
                        if ((JobQueue.listCursor.screen.page != null) &&
                            JobQueue.listCursor.screen.getPage() == null) {
                            JobQueue.listCursor.startTimer();
                            markBusy();
                        }
                    }
                    if (!listShown && JobQueue.running) {
                        listShown = true;
                    }
                    if (isFinished()) {
                        return;
                    }
                    runState = 1;
                    download(true);
                    runState = 0;
                }
            }
        } catch (Throwable t2) {
            appendLog(t2.toString());
        }

        restartRequested = false;
        AppCanvas.instance.setIdle(true, JobQueue.listCursor.screen);
        activeTask = null;
        if ((mode == 2) && (isError() || TextUtils.isNotEmpty(logText))) {
            AppCanvas.showMessage(TextUtils.concat4("ec=", String.valueOf(step), "\n",
                                    logText));
        } else if (mode != 2 && Settings.debugMode2 && trace != null) {
            appendLog(trace.toString().replace('\0', '\n'));
        }
        if (state == 7 && Settings.allowRetries &&
            (Settings.isLocked && rangeState == 2 || !Settings.isLocked) &&
            retryCount < Settings.lastHealth ||
            state == 4 && Settings.retryFlag && errorCount < Settings.lastHealth) {
            if (Settings.cacheLimit > 0) {
                setLimit((Settings.cacheLimit << 10) + TextUtils.currentAdjustedTime());
                JobQueue.startRefresh(true);
            }
            abort();
            restartRequested = true;
        }

        boolean wasBusy = JobQueue.hasReadyTask();
        if (!JobQueue.startNextReady()) JobQueue.applyConfig(noCache);
        if (!isLimited() && (hasRetryableError() || isError() || isWaiting())) {
            JobQueue.onTaskDone(1, mode != 1, isWaiting());
        }
        if (!isLimited() &&
            (hasRetryableError() || isError() || isWaiting()) &&
            ((JobQueue.running && JobQueue.pendingTasks.isEmpty()) || !JobQueue.running) &&
            JobQueue.countActive() == 0) {
            JobQueue.onTaskDone(2, mode != 1, isWaiting());
        }
        if (JobQueue.pendingTasks.isEmpty()) {
            JobQueue.running = false;
        }
        AppCanvas.instance.update(false, JobQueue.listCursor.screen);
        AppCanvas.needsRepaint = false;
        Settings.busy = JobQueue.countActive() != 0;
        if (!wasBusy && !Settings.busy && JobQueue.countFinished() == 0) {
            AppCanvas.instance.update(false, JobQueue.listCursor.screen);
            JobQueue.listCursor.stopTimer();
            JobQueue.listCursor.screen.scrollPos = 0;
        }
    }

    public final boolean failedBeforeData() {
        if (state == 0 && TextUtils.isNotEmpty(logText) && valid && step < 34) {
            return true;
        }
        return false;
    }

    public final int getStep() {
        return step;
    }

    public final boolean isError() {
        if (state != 4 && state != 7 && state != 1 && state != 8
                && (!TextUtils.isNotEmpty(logText) || !valid || step >= 34)) {
            return false;
        }
        return true;
    }

    public final boolean isWaiting() {
        if ((state == 2 || (state >= 9 && state <= 13)) && valid && step >= 34) {
            return true;
        }
        return false;
    }

    public final boolean canResume() {
        if (state == 5 && valid || isIdle()) {
            return true;
        }
        return false;
    }

    final boolean hasRetryableError() {
        if (TextUtils.isNotEmpty(logText) && canResume()) {
            return true;
        }
        return false;
    }

    private boolean isIdle() {
        if (!isRunning() && state == 0) {
            return true;
        }
        return false;
    }

    public final boolean isLimited() {
        if (limit > 0 && startedAt > 0) {
            return true;
        }
        return false;
    }

    private void download(boolean isMainDownload) {
        if (Settings.isTimeLimitReached()) {
            AppCanvas.showMessage(Settings.getLangString(740));
            appendLog(Settings.getLangString(740));
            return;
        }
        String currentUrl = this.url;
        String referer = this.user;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        lastStart = System.currentTimeMillis();
        sessionBytes = 0;
        state = 0;
        logText = "";
        String disposition = null;
        int respCode = 0;
        String respMsg = null;
        if (trace == null) {
            trace = new StringBuffer(0);
        } else {
            trace.setLength(0);
        }
        try {
            step = 0;
            if (isMainDownload) {
                Settings.closeQuietly(outFile);
            }
            long existingSize = 0;
            if (isMainDownload) {
                checkFolder();
            }
            if (isMainDownload && (Settings.platformType == 2 || Settings.platformType == 3)
                    && (resuming || rangeEnd != -1)) {
                try {
                    outFile = (FileHandle) FileFactory.openFile(folder, filePath);
                    existingSize = outFile.fileSize();
                } catch (Exception ex1) {
                }
                if (existingSize < 0) {
                    existingSize = 0;
                }
            }
            offset = rangeStart;
            if (rangeEnd == -1 && resuming && (Settings.platformType == 2 || Settings.platformType == 3)) {
                offset = existingSize;
                bytesDone = existingSize;
            }
            byte buf[] = null;
            if (limit > 0) {
                stop();
            } else {
                try {
                    if (Settings.cheatsOn && ((Settings.bufferSize3 << 10) > (Settings.byteLimit >> 1))) {
                        buf = new byte[Settings.byteLimit >> 1];
                    } else {
                        buf = new byte[Settings.bufferSize3 << 10];
                    }
                } catch (OutOfMemoryError e) {
                    Settings.collectGarbage();
                    buf = new byte[8192];
                }
            }
            totalBytes = -1;
            do {
                Settings.closeQuietly(connection);
                step = 1;
                if (!canContinue()) {
                    break;
                }
                step = 2;
                if (this.connections == 2) {
                    currentUrl = Url.normalizeUrl(currentUrl);
                } else if (this.connections == 1) {
                    currentUrl = Url.encode(currentUrl, false);
                }
                markBusy();
                if (canRun(this) && (connection = openConnection(currentUrl, referer, this)) == null) {
                    if (canContinue()) {
                        throw new IOException();
                    }
                    stop();
                    break;
                }
                CookieStore.mergeCookie(connection.getHost(), cookie);
                step = 3;
                if (!isMainDownload && Settings.headerVisible) {
                    connection.setRequestMethod("HEAD");
                }
                long to;
                if (Settings.chunkedRanges) {
                    if (rangeEnd == -1) {
                        to = offset + Settings.chunkSize;
                    } else {
                        to = Settings.minLong(offset + Settings.chunkSize, offset + (rangeEnd - offset));
                    }
                    if (totalBytes > 0 && to > 0) {
                        to = Settings.minLong(offset + totalBytes, to);
                    }
                    if (rangeLimit > 0) {
                        to = Settings.minLong(rangeLimit - 1, to);
                    }
                } else {
                    to = rangeEnd;
                }
                setHeader(connection, "Range", TextUtils.concat4("bytes=", String.valueOf(
                        offset), "-", (isMainDownload && to > 0) ? String.valueOf(to) :
                       ""), trace);
                Settings.addPendingBytes(30);
                markBusy();
                cookie = CookieStore.getCookie(connection.getHost());
                if (TextUtils.isNotEmpty(cookie)) {
                    setHeader(connection, "Cookie", cookie, trace);
                    Settings.addPendingBytes(7 + cookie.length());
                    markBusy();
                }
                step = 4;
                try {
                    respCode = connection.getResponseCode();
                    respMsg = connection.getResponseMessage();
                } catch (Throwable t2) {
                    appendLog(Settings.getLangString(641));
                    appendLog(t2.toString());
                    throw new Exception("");
                }
                step = 5;
                try {
                    trace.append("\0<< ").append(TextUtils.formatDateTime(System.currentTimeMillis(), true))
                            .append("\0").append(respCode).append(':').append(respMsg).append('\0');
                    String key, value;
                    for (int index = 0; (key = connection.getHeaderFieldKey(index)) != null
                            && (value = connection.getHeaderField(index)) != null; index++) {
                        trace.append(key).append(':').append(value).append('\0');
                    }
                    JobQueue.stopped |= Settings.addReceivedBytes(trace.length());
                } catch (Exception ex) {
                }
                markBusy();
                if (isMainDownload && !Settings.debugMode2) {
                    trace.setLength(0);
                }
                long contentRange;
                if ((contentRange = readRange(connection, true)) != -1 && respCode == 206) {
                    rangeState = 2;
                } else if (contentRange != -1 && respCode != 206 || contentRange == -1 && respCode == 206) {
                    rangeState = 2;
                } else {
                    rangeState = 1;
                }
                if (contentRange <= 0) {
                    if ((contentRange = TextUtils.parseLongOrDefault(
                            connection.getHeaderField("Content-Length"), -1)) == -1) {
                        contentRange = 0;
                    }
                } else if (rangeLimit <= 0) {
                    rangeLimit = contentRange;
                }
                if (contentRange > 0) {
                    totalBytes = contentRange;
                }
                step = 6;
                CookieStore.mergeCookie(connection.getHost(), getCookies(connection));
                cookie = CookieStore.getCookie(connection.getHost());
                step = 7;
                if ((respCode >= 300) && (respCode <= 307)) {
                    step = 8;
                    referer = currentUrl;
                    String location = connection.getHeaderField("Location");
                    step = 9;
                    String target = TextUtils.isEmpty(location) ? currentUrl :
                            (!TextUtils.startsWith(location.trim(), "http://") &&
                             !TextUtils.startsWith(location.trim(), "https://") ?
                             Url.buildString(new Url(new Url(currentUrl), location), true) :
                             location);
                    if (target != null) {
                        step = 10;
                        if (target.equals(currentUrl)) {
                            state = 3;
                            break;
                        }
                        currentUrl = Url.decodeBytes(target);
                        if (isMainDownload && isMultipart() && !resuming) {
                            step = 11;
                            setPath(Url.stripQuery(DataStore.nameFromUrl(target)), false);
                        }
                        step = 12;
                        continue;
                    }
                }
                step = 13;
                if (!canContinue()) {
                    break;
                }
                step = 14;
                if (respCode != 200 && respCode != 206) {
                    step = 35;
                    if (respCode == 416) {
                        state = 11;
                        break;
                    }
                    state = 3;
                    appendLog(TextUtils.concat3(String.valueOf(respCode), ":", respMsg));
                    break;
                }
                if (respCode == 206 && readRange(connection, false) != offset) {
                    rangeState = 1;
                }
                if (isMainDownload && resuming && (rangeState == 1)) {
                    appendLog(Settings.getLangString(347));
                }
                if (isMainDownload && (rangeState == 1)) {
                    if (resuming) {
                        autoRename = true;
                    }
                    resuming = false;
                    offset = 0;
                    bytesDone = 0;
                }
                markBusy();
                step = 15;
                if ((disposition = connection.getHeaderField("Content-Disposition")) != null) {
                    step = 16;
                    String type = connection.getType();
                    String raw = disposition;
                    String result = "";
                    if (TextUtils.isNotEmpty(raw)) {
                        String lower = raw.toLowerCase();
                        boolean isUTF8 = false;
                        int index;
                        String name;
                        if (lower.indexOf("inline") == -1 && lower.indexOf("attachment") == -1
                                && (index = lower.indexOf("filename=")) != -1
                                || (lower.indexOf("inline") != -1 || lower.indexOf("attachment") != -1)
                                && (index = lower.indexOf("filename=")) != -1) {
                            int end;
                            if (TextUtils.startsWithChar(name = raw.substring(index + 9), '"')
                                    && (end = name.indexOf('"', 1)) != -1) {
                                name = DataStore.nameFromUrl(name.substring(1, end));
                            }
                        } else {
                            int start;
                            if (lower.indexOf("inline") == -1 && lower.indexOf("attachment") == -1
                                    || (start = lower.indexOf("filename*=")) == -1) {
                                name = DataStore.nameFromUrl(result);
                            } else {
                                String encoded;
                                isUTF8 = (encoded = raw.substring(start + 10)).toLowerCase().startsWith("utf-8");
                                int skip;
                                if ((skip = encoded.indexOf("''") + 2) == 1) {
                                    skip = isUTF8 ? "utf-8".length() : 0;
                                }
                                name = DataStore.nameFromUrl(Url.decodeQuery(encoded).substring(skip));
                            }
                        }
                        String decoded = isUTF8 ? name : Url.decodeBytes(name);
                        if (!isUTF8 &&
                            (TextUtils.isNotEmpty(type) &&
                             type.toLowerCase().indexOf("windows-1251") != -1 ||
                             decoded.length() < (name.length() >> 1))) {
                            decoded = TextUtils.recodeToCyrillic(name);
                        }
                        result = decoded;
                    }
                    disposition = result;
                    step = 17;
                    if ((disposition != null) &&
                        (filePath != null) &&
                        (!filePath.equals(disposition))) {
                        step = 18;
                        if (isMainDownload && isMultipart() && !resuming) {
                            setPath(disposition, true);
                        }
                        step = 19;
                        if (state == 3) {
                            break;
                        }
                    }
                }
                markBusy();
                step = 20;
                long written = 0;
                if (isMainDownload) {
                    if (outputStream == null) {
                        if (TextUtils.isEmpty(filePath)) {
                            setPath(getFileName(this), false);
                        }
                        if (Settings.hostRulesEnabled) {
                            setPath(TextUtils.applyStringRules(filePath, true), false);
                        }
                        step = 21;
                        setPath(Url.decodeQuery(filePath), true);
                        String openResult;
                        if (TextUtils.isNotEmpty(openResult = openUniqueFile(this, filePath, true, 2))) {
                            setPath(openResult, true);
                        }
                        logLine(TextUtils.concat2("file: ", filePath), 1);
                        step = 22;
                        if (respCode == 206) {
                            step = 23;
                            if (rangeEnd != -1 && offset > existingSize) {
                                step = 24;
                                if (resumable &&
                                    (Settings.platformType == 2 || Settings.platformType == 3)) {
                                    step = 25;
                                    // Fill the gap before the requested range with zeros
                                    outputStream = outFile.openOutputStream(existingSize);
                                    for (int t = 0; t < offset - existingSize; t++) {
                                        outputStream.write(0);
                                    }
                                    outputStream.flush();
                                    Settings.closeQuietly(outputStream);
                                }
                            }
                            markBusy();
                            step = 26;
                            outputStream = outFile.openOutputStream(offset);
                            if (totalBytes <= 0) {
                                totalBytes = connection.getLength();
                            }
                        } else if (respCode == 200) {
                            step = 27;
                            outputStream = outFile.openOutputStream(0L);
                            if (offset > 0 && rangeState == 2) {
                                rangeState = 0;
                            }
                            offset = 0;
                            bytesDone = 0;
                            totalBytes = connection.getLength();
                        }
                    }
                    logLine(TextUtils.concat2("beg: ", String.valueOf(offset)), 1);
                    step = 28;
                    if (!canContinue()) {
                        break;
                    }
                    step = 29;
                    long freeSpace = -1;
                    if (Settings.platformType == 4) {
                        Settings.collectGarbage();
                        freeSpace = Settings.minLong(Runtime.getRuntime().freeMemory() - 15000,
                                outFile.availableSize() - 1024);
                    } else if (Settings.useMemoryCheck) {
                        freeSpace = outFile.availableSize() - 1024;
                        logLine(TextUtils.concat2("free: ", String.valueOf(freeSpace)), 1);
                    }
                    String warning;
                    if (Settings.useMemoryCheck && (warning = JobQueue.buildProgressText(
                            freeSpace, totalBytes, Settings.platformType != 4 && rangeState == 2)) != null
                            && AppCanvas.instance.askOverwrite(warning, false, false, true, true, this, null) != 1) {
                        appendLog(Settings.getLangString(639));
                        stop();
                        state = 8;
                        break;
                    }
                    step = 30;
                    inputStream = connection.openInputStream();
                    step = 31;
                    written = copyStream(inputStream, outputStream, this, buf);
                    step = 32;
                    step = 33;
                    Settings.closeQuietly(inputStream);
                }
                step = 34;
                if (state != 7 && state != 1 && state != 8) {
                    if (respCode == 200) {
                        state = 9;
                        if (totalBytes <= 0) {
                            totalBytes = rangeStart;
                        }
                        break;
                    }
                    if (offset > 0 && offset >= totalBytes || isMainDownload && written == 0) {
                        state = 10;
                        break;
                    }
                    if (rangeEnd > 0 && offset >= rangeEnd) {
                        state = 13;
                        break;
                    }
                    if (!isMainDownload) {
                        state = 6;
                        break;
                    }
                }
                markBusy();
            } while (canContinue() && Settings.platformType != 4);
            markBusy();
            if (!isMainDownload) {
                String headers = trace.toString();
                trace.setLength(0);
                trace.append(Settings.getLangString(354)).append('\0').append(currentUrl).append('\0');
                if (TextUtils.isNotEmpty(disposition)) {
                    trace.append(Settings.getLangString(449)).append('\0').append(disposition).append('\0');
                }
                trace.append(Settings.getLangString(355)).append('\0')
                        .append(TextUtils.formatDateTime(connection.getDate(), true)).append('\0')
                        .append(Settings.getLangString(356)).append('\0')
                        .append(TextUtils.formatDateTime(connection.getLastModified(), true)).append('\0')
                        .append(Settings.getLangString(357)).append('\0').append(respMsg).append('\0')
                        .append(Settings.getLangString(358)).append('\0').append(respCode).append('\0')
                        .append(Settings.getLangString(359)).append('\0')
                        .append(TextUtils.formatByteSize(totalBytes)).append(" (").append(totalBytes).append(")")
                        .append('\0').append(Settings.getLangString(360)).append('\0')
                        .append(rangeState == 2 ? Settings.getLangString(11) : Settings.getLangString(12))
                        .append('\0').append('\u0001').append('\0');
                trace.append(headers);
                if (isMultipart()) {
                    trace.append('\0').append('\u0002').append(Settings.infoPrefix)
                            .append(TextUtils.isNotEmpty(disposition) ? disposition
                                    : Url.stripQuery(DataStore.nameFromUrl(Url.decodeQuery(currentUrl))))
                            .append('\0');
                }
            }
        } catch (Exception ex) {
            if (!isMainDownload) {
                trace.append('\0').append('\0').append(ex.toString());
            } else {
                appendLog(ex.toString());
            }
        } finally {
            deadline = -1;
            if (lastStart > 0) {
                elapsedMs += System.currentTimeMillis() - lastStart;
            }
            lastStart = 0;
            Settings.closeQuietly(outputStream);
            try {
                if (outFile != null) {
                    FileFactory.removeTempPath(TextUtils.stripLeadingSlash(outFile.getPath()));
                }
            } catch (Throwable e) {
            }
            Settings.closeQuietly(outFile);
            outFile = null;
            Settings.closeQuietly(inputStream);
            Settings.closeQuietly(connection);
            connection = null;
        }
        if (isMainDownload) {
            if (state != 7 && state != 1 && state != 8) {
                if (startedAt <= 0 && limit <= 0) {
                    if (offset >= totalBytes && offset != 0) {
                        state = 12;
                    } else if (state != 3 && !canContinue() && TextUtils.isEmpty(logText)) {
                        state = 1;
                    } else if (TextUtils.isNotEmpty(logText)) {
                        errorCount++;
                        state = 4;
                    }
                } else {
                    state = 5;
                }
            }
            markBusy();

            synchronized (JobQueue.activeTasks) {
                if (JobQueue.autoRemove && isWaiting() && TextUtils.isEmpty(logText)) {
                    JobQueue.activeTasks.removeElement(this);
                }
            }
            JobQueue.isMultipart();
            if (isMainDownload) {
                Settings.pauseEnabled = true;
                Settings.saveTasks();
            }
            markBusy();
        } else {
            AppCanvas.instance.setIdle(false, JobQueue.listCursor.screen);
            if (isRunning()) {
                JobQueue.listCursor.screen.setContent(Settings.keyToken(17462), null,
                                trace.toString());
            }
        }
    }

    private void checkFolder() throws IOException {
        if (!Settings.skipCheck) {
            try {
                if (!DataStore.folderExists(folder)) {
                    throw new IOException();
                }
            } catch (Exception ex3) {
                appendLog(Settings.getLangString(346));
                appendLog(ex3.toString());
                throw new IOException();
            }
        }
    }

    private boolean isMultipart() {
        if ((flags & 1) != 0)
            return true;
        else
            return false;
    }

    private void setPath(String path, boolean ensureFolder) throws IOException {
        filePath = path;
        if (!resuming && (JobQueue.flags2 & 0x2) != 0) {
            folder = JobQueue.findMatchingName(filePath, Settings.menuEntries, folder, Settings.compressed);
            if (ensureFolder) {
                checkFolder();
            }
        }
    }

    private static void setHeader(HttpConnection connection,
                                  String key,
                                  String value,
                                  StringBuffer trace) throws IOException {
        if (connection != null) {
            connection.setRequestProperty(key, value);
        }
        if (trace != null) {
            trace.append(key).append(':').
                    append(value).append('\0');
        }
    }

    public final void resetStream() {
        try {
            Settings.closeQuietly(outFile);
            outFile = (FileHandle) FileFactory.openFile(folder, filePath, Connector.WRITE);
            outFile.truncate(0L);
        } catch (Exception ex) {
        }
        Settings.closeQuietly(outFile);
        bytesDone = 0;
        totalBytes = 0;
    }

    public final long getTotal() {
        return totalBytes;
    }

    public final long getDone() {
        return bytesDone;
    }

    public final String getProgressText() {
        return TextUtils.concat5(String.valueOf(totalBytes > 0 ? bytesDone * 100L / totalBytes : 0L),
                             "% ",
                             TextUtils.formatByteSize(bytesDone), "/",
                             TextUtils.formatByteSize(totalBytes));
    }

    public final String getPath() {
        return filePath;
    }

    public final String getElapsedText() {
        long elapsed = lastStart == 0 ? elapsedMs :
                System.currentTimeMillis() - lastStart + elapsedMs;
        return TextUtils.concat3(Settings.getLangString(373), " ",
                             TextUtils.formatDuration(elapsed, true));
    }

    public final String getRemainingText() {
        long remaining = speed != 0 ? (totalBytes - bytesDone) / speed : totalBytes - bytesDone;
        long remainingMs = Settings.maxLong(0L, remaining * 1000L);
        return TextUtils.concat3(Settings.getLangString(370), " ",
                             TextUtils.formatDuration(Settings.maxLong(0L, remainingMs), true));
    }

    public final int getSpeed() {
        long elapsed;
        speed = 0;
        if (lastStart != 0 &&
            (elapsed = System.currentTimeMillis() - lastStart) != 0) {
            speed = (int) (1000L * sessionBytes / elapsed);
        }
        return speed;
    }

    public final int getRemainingSeconds() {
        return (int) (deadline <= 0 ? 0 : deadline - lastTick);
    }

    private static long readRange(HttpConnection connection, boolean start) {
        long rangeValue = -1;
        if (connection != null) {
            try {
                rangeValue = parseRange(connection.getHeaderField("Content-Range"), start);
                if (rangeValue == -1) {
                    rangeValue = parseRange(connection.getHeaderField("Accept-Ranges"), start);
                }
            } catch (Exception ex) {
            }
        }
        return rangeValue;
    }

    private static long parseRange(String str, boolean start) {
        long result = -1;
        if (str != null) {
            if (!start) {
                int bytesIndex = str.indexOf("bytes");
                if (bytesIndex != -1) {
                    int dashIndex = str.indexOf("-", bytesIndex);
                    if (dashIndex != -1) {
                        result = TextUtils.parseLongOrDefault(str.substring(bytesIndex + 6, dashIndex), -1);
                        return result;
                    }
                }
            }
            int slashIndex = str.indexOf("/");
            if (slashIndex != -1 && slashIndex != str.length() - 1) {
                result = TextUtils.parseLongOrDefault(str.substring(slashIndex + 1, str.length()), -1);
            } else if (str.toLowerCase().equals("bytes")) {
                result = 0;
            }
        }
        return result;
    }

    private static String getCookies(HttpConnection connection) {
        int i = 0;
        StringBuffer cookies = new StringBuffer();
        try {
            String key, value;
            while ((key = connection.getHeaderFieldKey(i)) != null &&
                   (value = connection.getHeaderField(i)) != null) {
                if (key.equalsIgnoreCase("Set-Cookie")) {
                    if (cookies.length() > 0) {
                        cookies.append("; ");
                    }
                    cookies.append(value);
                }
                i++;
            }
        } catch (Exception ex) {
        }
        return cookies.toString();
    }

    private static String getFileName(DownloadTask task) {
        String name;
        if (TextUtils.isEmpty(name = task.fileName)) {
            String service = task.url;
            String host = "";
            int split;
            if (service != null &&
                (split = (host = Url.removeScheme(service)).indexOf("/")) != -1) {
                host = host.substring(0, split);
            }
            name = TextUtils.concat4(DataStore.sanitizeName(host),
                                   "_",
                                   DataStore.sanitizeName(TextUtils.formatDateTime(
                                           TextUtils.currentAdjustedTime(), true)).replace(' ', '_'),
                                   ".ext");
        }
        return name;
    }

    private synchronized static String openUniqueFile(DownloadTask task, String filePath, boolean show,
                                      int cycles) {
        try {
            task.outFile = (FileHandle) FileFactory.openFile(task.folder, filePath);
            boolean exists = task.outFile.exists();
            if (!task.resuming && task.rangeEnd == -1 && exists && task.autoRename) {
                String suffix = DataStore.suffixOf(DataStore.nameFromUrl(filePath));
                String prefix = filePath.substring(0, filePath.length() - suffix.length());
                int bnt = 1;
                StringBuffer sb = new StringBuffer(0);
                do {
                    Settings.closeQuietly(task.outFile);
                    sb.setLength(0);
                    filePath = sb.append(prefix).append('(').append(bnt).
                                append(')').append(suffix).toString();
                    int startIndex, endIndex;
                    if ((endIndex = prefix.lastIndexOf(')')) != -1) {
                        startIndex = prefix.lastIndexOf('(', endIndex);
                        int number;
                        if (endIndex != -1 &&
                            (number = TextUtils.parseIntOrMinusOne(
                                    prefix.substring(startIndex + 1, endIndex))) != -1) {
                            sb.setLength(0);
                            filePath = sb.append(prefix.substring(0, startIndex)).
                                       append('(').
                                       append(number + bnt).
                                       append(')').
                                       append(suffix).
                                       toString();
                        }
                    }
                    task.outFile = (FileHandle) FileFactory.openFile(task.folder, filePath);
                    bnt++;
                } while (exists = task.outFile.exists());
            } else if (!task.resuming && task.rangeEnd == -1 && exists) {
                if (AppCanvas.instance.askOverwrite(TextUtils.concat3(Settings.getLangString(334), "\n",
                                                          Settings.getLangString(865)),
                                                 false, false, true, true,
                                                 task, null) != 1) {
                    task.appendLog(Settings.getLangString(639));
                    task.stop();
                    task.state = 8;
                    return null;
                }
                task.outFile.delete();
                exists = false;
            }
            if (show && !exists) {
                task.outFile.create();
            }
        } catch (Exception e) {
            Settings.closeQuietly(task.outFile);
            task.appendLog(e.toString());
            if (cycles > 0) {
                openUniqueFile(task, filePath, show, cycles - 1);
            }
        }
        return filePath;
    }

    private long copyStream(InputStream inputStream, OutputStream streamOut, DownloadTask self, byte[] buf) {
        long total = 0;
        long tm = -1;
        long result = 0;
        int speedChunkLimit = Settings.byteLimit;
        try {
            while (canRun(this) && self.canContinue()) {
                if (tm == -1) {
                    tm = System.currentTimeMillis();
                    result = 0;
                }
                int count;
                if ((count = inputStream.read(buf)) == -1) {
                    break;
                }
                markBusy();
                streamOut.write(buf, 0, count);
                if (Settings.compressEnabled) {
                    streamOut.flush();
                }
                boolean threadInfoCheck = Settings.addReceivedBytes(count);
                self.offset += count;
                self.sessionBytes += count;
                self.bytesDone += count;
                total += count;
                // Throttle to the configured bytes per second
                if (Settings.cheatsOn) {
                    result += count;
                    long now = System.currentTimeMillis() - tm;
                    if (result >= speedChunkLimit && now > 0 && now < 1000) {
                        tm = -1;
                        long rate;
                        if ((rate = result * 1000 / now) > speedChunkLimit) {
                            try {
                                for (long wait = Settings.minLong(10000L, result / speedChunkLimit * 1000L - now);
                                     wait > 0; wait -= 100) {
                                    Settings.waitOn(self, 100);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                if (threadInfoCheck) {
                    AppCanvas.showMessage(Settings.getLangString(740));
                    self.appendLog(Settings.getLangString(740));
                    JobQueue.stopped = true;
                }
            }
            logLine(TextUtils.concat2("end:", String.valueOf(self.offset)), 1);
            return total;
        } catch (Exception e) {
            self.appendLog(e.toString());
        }
        return total;
    }

    private static HttpConnection openConnection(String trl, String referrer, DownloadTask self) {
        HttpConnection connection = null;
        Url aux = new Url(trl);
        for (int attempt = 0; attempt < (Settings.twoAttempts ? 2 : 1) && self.canContinue(); attempt++) {
            try {
                String requestLine = TextUtils.concat3("\0>> ",
                        TextUtils.formatDateTime(System.currentTimeMillis(), true), "\0GET");
                setHeader(null, requestLine, Url.buildString(aux, false), self.trace);
                if ((connection = Settings.openHttpConnection(Url.buildString(aux, false), (byte) 0)) != null) {
                    String userAgent;
                    if (JobQueue.paused) {
                        if (TextUtils.isEmpty(Settings.languageCode)) {
                            Settings.languageCode = "Opera/9.80 (J2ME/MIDP; Opera Mini/4.2.14912/19.886; U; ru) Presto/2.5.25";
                            Settings.dirty = true;
                        }
                        userAgent = Settings.languageCode;
                    } else {
                        userAgent = null;
                    }
                    if (TextUtils.isNotEmpty(userAgent)) {
                        setHeader(connection, "User-Agent", userAgent, self.trace);
                        JobQueue.stopped |= Settings.addPendingBytes(11 + userAgent.length());
                    }
                    if (TextUtils.isNotEmpty(referrer)) {
                        setHeader(connection, "Referer", referrer, self.trace);
                        JobQueue.stopped |= Settings.addPendingBytes(8 + referrer.length());
                    }
                    setHeader(connection, "Accept", "*/*", self.trace);
                    JobQueue.stopped |= Settings.addPendingBytes(10);
                    String c;
                    if (TextUtils.isNotEmpty(aux.userInfo) &&
                        TextUtils.isNotEmpty(aux.password) &&
                        (c = TextUtils.concat3(aux.userInfo, ":", aux.password)).length() > 1) {
                        String token = new String(TextUtils.base64Encode(c.getBytes(), 0, c.length()));
                        setHeader(connection, "Authorization", TextUtils.concat2("Basic ", token), null);
                        // Credentials are masked in the trace
                        setHeader(null, "Authorization", "Basic ***", self.trace);
                        JobQueue.stopped |= Settings.addPendingBytes(19 + token.length());
                    }
                    return connection;
                }
            } catch (ConnectionNotFoundException e) {
                self.appendLog(e.toString());
                self.appendLog(Settings.getLangString(744));
            } catch (SecurityException e) {
                self.appendLog(Settings.getLangString(39));
            } catch (IllegalArgumentException e) {
                self.appendLog(Settings.getLangString(637));
                self.appendLog(e.toString());
            } catch (Exception ex) {
                self.appendLog(ex.toString());
                self.appendLog(Settings.getLangString(343));
            }
        }
        return connection;
    }

    private synchronized static boolean canRun(DownloadTask te) {
        te.deadline = 0;
        if (!Settings.isTimeLimitReached() && !Settings.addPendingBytes(0)) {
            if (ticker == null) {
                ticker = new Job(35);
                ticker.daemon = true;
            }
            te.lastTick = te.deadline = System.currentTimeMillis();
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(ticker, 0, 1000L);
            }
            return true;
        }
        JobQueue.stopped = true;
        te.appendLog(Settings.getLangString(740));
        return false;
    }

    public final void discard() {
        stop();
        retryCount++;
        state = 7;
        deadline = -1;
        // The connection is closed by a background job
        Job threadWrapper = new Job(37);
        threadWrapper.args.addElement(connection);
        Settings.startThread(threadWrapper);
        connection = null;
        Settings.closeQuietly(outFile);
        Settings.collectGarbage();
    }

    public final String appendLog(String newLine) {
        logLine(newLine, 0);
        logText = TextUtils.concat3(logText, "\n", newLine);
        markBusy();
        return logText;
    }

    private void logLine(String message, int type) {
        if (trace != null) {
            trace.append("\0").append(
                    TextUtils.formatDateTime(System.currentTimeMillis(), true)).
                    append(" [").append(type == 0 ? "ERROR" : "INFO").append("]:").
                    append(message).
                    append("\0");
        }
        markBusy();
    }

    public static boolean saveStream(Session line, String fileName, Thread thread) {
        if (fileName.length() == 0) {
            fileName = "unnamed";
        }
        if (line != null && line.getConnection() != null) {
            line.setTimestamp(0L);
            AppCanvas.instance.lockView();
            InputStream inputStream = null;
            FileHandle outFile = null;
            OutputStream streamOut = null;
            try {
                line.setSize(line.getConnection().getLength());
                if (line.getSize() == -1) {
                    AppCanvas.showMessage(Settings.getLangString(165));
                    return false;
                }
                if (!line.isLoadingFlag()) {
                    inputStream = line.getConnection().openInputStream();
                    outFile = FileFactory.openStore(TextUtils.concat2(Settings.downloadFolder == null
                            ? TextUtils.concat2("file:///", FileFactory.rootNames()[0]) : Settings.downloadFolder, fileName), 3);
                }
                byte[] buf;
                if (Settings.cheatsOn && ((Settings.bufferSize3 << 10) > (Settings.byteLimit >> 1))) {
                    buf = new byte[Settings.byteLimit >> 1];
                } else {
                    buf = new byte[Settings.bufferSize3 << 10];
                }
                int identificator = 1;
                String baseFilename = fileName;
                String extansion = "";
                int separatorPosition;
                if ((separatorPosition = fileName.lastIndexOf('.')) > 0) {
                    baseFilename = fileName.substring(0, separatorPosition);
                    extansion = fileName.substring(separatorPosition);
                }
                if (!line.isLoadingFlag()) {
                    for (; outFile.exists(); outFile = FileFactory.openStore(TextUtils.concat2(
                            Settings.downloadFolder == null ? TextUtils.concat2("file:///", FileFactory.rootNames()[0])
                                    : Settings.downloadFolder, fileName), 3)) {
                        Settings.closeQuietly(outFile);
                        fileName = TextUtils.concat4(baseFilename, "-", String.valueOf(identificator++), extansion);
                    }
                    outFile.create();
                    streamOut = outFile.openOutputStream();
                }
                long tm = -1;
                long result = 0;
                int speedChunkLimit = Settings.byteLimit;
                boolean threadInfoCheck = false;
                while (!line.isLoadingFlag() && !threadInfoCheck) {
                    if (tm == -1) {
                        tm = System.currentTimeMillis();
                        result = 0;
                    }
                    int count;
                    if ((count = inputStream.read(buf)) == -1) {
                        break;
                    }
                    line.setTimestamp(line.getTimestamp() + count);
                    streamOut.write(buf, 0, count);
                    if (Settings.compressEnabled) {
                        streamOut.flush();
                    }
                    threadInfoCheck = Settings.addDownloadedBytes(count);
                    if (Settings.cheatsOn) {
                        result += count;
                        long now = System.currentTimeMillis() - tm;
                        if (result >= speedChunkLimit && now > 0 && now < 1000) {
                            tm = -1;
                            long rate;
                            if ((rate = result * 1000 / now) > speedChunkLimit) {
                                try {
                                    for (long wait = Settings.minLong(10000L, result / speedChunkLimit * 1000L - now);
                                         wait > 0; wait -= 100) {
                                        Settings.waitOn(thread, 100);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
                if (threadInfoCheck) {
                    AppCanvas.showMessage(Settings.getLangString(740));
                    return true;
                }
                if (line.isLoadingFlag()) {
                    AppCanvas.showMessage(Settings.getLangString(166), TextUtils.concat4(fileName, " (",
                            String.valueOf(line.getTimestamp() + 1023L >> 10), " kB)"), 1);
                    return true;
                }
                AppCanvas.showMessage(Settings.getLangString(167), TextUtils.concat4(fileName, " (",
                        String.valueOf(line.getTimestamp() + 1023L >> 10), " kB)"), 3);
                return true;
            } catch (Throwable t5) {
                AppCanvas.showError(t5.toString());
                return false;
            } finally {
                line.setTimestamp(-1L);
                line.setLoadingFlag(false);
                Settings.closeQuietly(streamOut);
                Settings.closeQuietly(inputStream);
                Settings.closeQuietly(outFile);
                line.getConnection().close(false);
                if (AppCanvas.locked) {
                    AppCanvas.instance.hold();
                }
                AppCanvas.instance.repaint();
            }
        }
        return false;
    }

    private static void markBusy() {
        TransferPanel panel;
        if ((panel = JobQueue.listCursor) != null) {
            panel.dirty = true;
        }
    }

}
