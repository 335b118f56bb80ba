import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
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
            if (!Network.online) {
                return null;
            }
            byte[] buf = new byte[App.bufferKb << 10];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            connection = App.openHttp(address, (byte) 0);
            stream = connection.openDataInputStream();
            int read;
            while (Network.online && (read = stream.read(buf)) != -1) {
                App.reportBytes(read);
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            App.closeQuietly(stream);
            App.closeQuietly(connection);
        }
    }

    // Обработка m_extra - отдельное свойство
    private void applyConfig(boolean skipRange) throws IOException {
        String m_rangePart;
        int separatorIndex;
        App.busy = true;
        if (m_extra == null) {
            return;
        }
        url = m_extra[0];
        connections = StringUtil.parseIntOrDefault(m_extra[10], 2);
        this.user = m_extra[1];
        cookie = m_extra[2];
        fileName = FileUtil.toFileName(Url.decodeQuery(StringUtil.nullToEmpty(m_extra[3])));
        folder = FileUtil.folderOf(m_extra[3]);
        flags = StringUtil.parseIntOrMinusOne(m_extra[4]);
        resuming = StringUtil.isTrueString(m_extra[5]);
        autoRename = StringUtil.isTrueString(m_extra[6]);
        if (isMultipart() && !resuming) {
            fileName = Url.stripQuery(FileUtil.toFileName(url));
        }
        fileName = FileUtil.sanitize(fileName);
        setPath(Url.decodeQuery(getFileName(this)), false);
        if (filePath == null) {
            valid = false;
            m_extra = null;
            return;
        }
        if (!skipRange && (m_rangePart = m_extra[7]) != null && m_rangePart.length() > 2
                && (separatorIndex = m_rangePart.indexOf('-')) > 0) {
            rangeStart = StringUtil.parseIntOrDefault(m_rangePart.substring(0, separatorIndex), 0);
            if (rangeStart < 0) {
                rangeStart = 0;
            }
            if (separatorIndex < m_rangePart.length()) {
                rangeEnd = StringUtil.parseIntOrDefault(m_rangePart.substring(separatorIndex + 1), -1);
            }
            if (rangeEnd < rangeStart) {
                rangeEnd = -1;
            }
            resumable = StringUtil.isTrueString(m_extra[8]);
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
            label = StringUtil.concat3(":", StringUtil.formatDateTime(limit, true), ")");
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
            startedAt = StringUtil.currentAdjustedTime();
        }
        if (startedAt == 0 && isError()) {
            stop();
        }
        restart(true, true);
    }

    public final void pause() {
        if (startedAt == 0 && isRunning()) {
            startedAt = StringUtil.currentAdjustedTime();
            resuming = true;
            App.stopFlag = true;
        }
        stop();
    }

    public final void abort() {
        startedAt = StringUtil.currentAdjustedTime();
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
                App.setStatus(this, App.stateQueued);
            }
        }
        markBusy();
    }

    public final void setLimit(long length) {
        limit = length;
        startedAt = StringUtil.currentAdjustedTime();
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
        App.setStatus(this, App.stateQueued);
    }

    public final void run() {
        logText = "";
        try {
            JobQueue.prepare(false);
            markBusy();
            if (App.isBlocked() || App.checkLimit(0)) {
                Gui.showMessage(App.getString(740));
                throw new SecurityException(App.getString(740));
            }
            if (mode == 2) {
                activeTask = null;
                applyConfig(true);
                JobQueue.panel.screen.scrollPos = 1;
                JobQueue.panel.screen.setContent(App.getText(17462), null, "");
                Gui.view.setBusy(true, JobQueue.panel.screen);
                activeTask = this;
                runState = 2;
                download(false);
                runState = 0;
            } else {
                Gui.view.setIdle(false, JobQueue.panel.screen);
                if (!restartRequested) {
                    applyConfig(false);
                }
                if (valid) {
                    // Обновлять очередь
                    JobQueue.update();
                    App.busy = true;
                    String pageUrl;
                    if (App.pageFlag &&
                        JobQueue.panel.screen.page != null &&
                        (pageUrl = JobQueue.panel.screen.page.getUrl()) != null &&
                        (App.codeOf(pageUrl) == 17457 ||
                         App.codeOf(pageUrl) == 17458)) {
                        JobQueue.panel.screen.scrollTo(-1, -1);
                    } else {
                        if (restartPending) {
                            restartPending = false;
                            JobQueue.panel.selectedIndex = App.order == 0 ?
                                                    JobQueue.tasks.size() - 1 : 0;
                        }
                        if (!restartRequested && !listShown && !noCache) {
                            JobQueue.panel.showAlert();
                        } else {
                            JobQueue.panel.screen.scrollPos = 2;
                        }
                        if ((JobQueue.panel.screen.page != null) &&
                            JobQueue.panel.screen.page.done) {
                            JobQueue.panel.startTimer();
                            markBusy();
                        }
                    }
                    if (!listShown && JobQueue.batchMode) {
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
        Gui.view.setIdle(true, JobQueue.panel.screen);
        activeTask = null;
        if ((mode == 2) && (isError() || StringUtil.isNotEmpty(logText))) {
            Gui.showMessage(StringUtil.concat4("ec=", String.valueOf(step), "\n",
                                    logText));
        } else if (mode != 2 && App.keepLog && trace != null) {
            appendLog(trace.toString().replace('\0', '\n'));
        }
        if (state == 7 && App.autoRetry &&
            (App.retryOnError && rangeState == 2 || !App.retryOnError) &&
            retryCount < App.maxRetries ||
            state == 4 && App.retryFlag && errorCount < App.maxRetries) {
            if (App.delayKb > 0) {
                setLimit((App.delayKb << 10) + StringUtil.currentAdjustedTime());
                JobQueue.setTimerActive(true);
            }
            abort();
            restartRequested = true;
        }

        boolean wasBusy = JobQueue.isBusy();
        JobQueue.setLowMemory(noCache);
        if (!isLimited() && (hasRetryableError() || isError() || isWaiting())) {
            JobQueue.notifyFinished(1, mode != 1, isWaiting());
        }
        if (!isLimited() &&
            (hasRetryableError() || isError() || isWaiting()) &&
            ((JobQueue.batchMode && JobQueue.pending.isEmpty()) || !JobQueue.batchMode) &&
            JobQueue.activeCount() == 0) {
            JobQueue.notifyFinished(2, mode != 1, isWaiting());
        }
        if (JobQueue.pending.isEmpty()) {
            JobQueue.batchMode = false;
        }
        Gui.view.refresh(JobQueue.panel.screen);
        Gui.view.setDirty(false);
        App.busy = JobQueue.activeCount() != 0;
        if (!wasBusy && !App.busy && JobQueue.queuedCount() == 0) {
            Gui.view.refresh(JobQueue.panel.screen);
            JobQueue.panel.stopTimer();
            JobQueue.panel.screen.scrollPos = 0;
        }
    }

    public final boolean failedBeforeData() {
        if (state == 0 && StringUtil.isNotEmpty(logText) && valid && step < 34) {
            return true;
        }
        return false;
    }

    public final int getStep() {
        return step;
    }

    public final boolean isError() {
        if (state != 4 && state != 7 && state != 1 && state != 8
                && (!StringUtil.isNotEmpty(logText) || !valid || step >= 34)) {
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

    private boolean hasRetryableError() {
        if (StringUtil.isNotEmpty(logText) && canResume()) {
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
        if (App.isBlocked()) {
            Gui.showMessage(App.getString(740));
            appendLog(App.getString(740));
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
                App.closeQuietly(outFile);
            }
            long existingSize = 0;
            if (isMainDownload) {
                checkFolder();
            }
            if (isMainDownload && (App.storageMode == 2 || App.storageMode == 3)
                    && (resuming || rangeEnd != -1)) {
                try {
                    outFile = (FileHandle) FileFactory.open(folder, filePath);
                    existingSize = outFile.fileSize();
                } catch (Exception ex1) {
                }
                if (existingSize < 0) {
                    existingSize = 0;
                }
            }
            offset = rangeStart;
            if (rangeEnd == -1 && resuming && (App.storageMode == 2 || App.storageMode == 3)) {
                offset = existingSize;
                bytesDone = existingSize;
            }
            byte buf[] = null;
            if (limit > 0) {
                stop();
            } else {
                try {
                    if (App.throttle && ((App.bufferKb << 10) > ((int) App.chunkLimit >> 1))) {
                        buf = new byte[(int) App.chunkLimit >> 1];
                    } else {
                        buf = new byte[App.bufferKb << 10];
                    }
                } catch (OutOfMemoryError e) {
                    App.collectGarbage();
                    buf = new byte[8192];
                }
            }
            totalBytes = -1;
            do {
                App.closeQuietly(connection);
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
                CookieStore.putCookie(connection.getHost(), cookie);
                step = 3;
                if (!isMainDownload && App.useHead) {
                    connection.setRequestMethod("HEAD");
                }
                long to;
                if (App.chunkedRanges) {
                    if (rangeEnd == -1) {
                        to = offset + App.chunkSize;
                    } else {
                        to = App.min(offset + App.chunkSize, offset + (rangeEnd - offset));
                    }
                    if (totalBytes > 0 && to > 0) {
                        to = App.min(offset + totalBytes, to);
                    }
                    if (rangeLimit > 0) {
                        to = App.min(rangeLimit - 1, to);
                    }
                } else {
                    to = rangeEnd;
                }
                setHeader(connection, "Range", StringUtil.concat4("bytes=", String.valueOf(
                        offset), "-", (isMainDownload && to > 0) ? String.valueOf(to) :
                       ""), trace);
                App.checkLimit(30);
                markBusy();
                cookie = CookieStore.getCookie(connection.getHost());
                if (StringUtil.isNotEmpty(cookie)) {
                    setHeader(connection, "Cookie", cookie, trace);
                    App.checkLimit(7 + cookie.length());
                    markBusy();
                }
                step = 4;
                try {
                    respCode = connection.getResponseCode();
                    respMsg = connection.getResponseMessage();
                } catch (Throwable t2) {
                    appendLog(App.getString(641));
                    appendLog(t2.toString());
                    throw new Exception("");
                }
                step = 5;
                try {
                    trace.append("\0<< ").append(StringUtil.formatDateTime(System.currentTimeMillis(), true))
                            .append("\0").append(respCode).append(':').append(respMsg).append('\0');
                    String key, value;
                    for (int index = 1; (key = connection.getHeaderFieldKey(index)) != null
                            && (value = connection.getHeaderField(index)) != null; index++) {
                        trace.append(key).append(':').append(value).append('\0');
                    }
                    JobQueue.stopped = App.checkBytes(trace.length());
                } catch (Exception ex) {
                }
                markBusy();
                if (isMainDownload && !App.keepLog) {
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
                    if ((contentRange = StringUtil.parseLongOrDefault(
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
                CookieStore.putCookie(connection.getHost(), getCookies(connection));
                cookie = CookieStore.getCookie(connection.getHost());
                step = 7;
                if ((respCode >= 300) && (respCode <= 307)) {
                    step = 8;
                    referer = currentUrl;
                    String location = connection.getHeaderField("Location");
                    step = 9;
                    String target = StringUtil.isEmpty(location) ? currentUrl :
                            (!StringUtil.startsWith(location.trim(), "http://") &&
                             !StringUtil.startsWith(location.trim(), "https://") ?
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
                            setPath(Url.stripQuery(FileUtil.toFileName(target)), false);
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
                    appendLog(StringUtil.concat3(String.valueOf(respCode), ":", respMsg));
                    break;
                }
                if (respCode == 206 && readRange(connection, false) != offset) {
                    rangeState = 1;
                }
                if (isMainDownload && resuming && (rangeState == 1)) {
                    appendLog(App.getString(347));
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
                    if (StringUtil.isNotEmpty(raw)) {
                        String lower = raw.toLowerCase();
                        boolean isUTF8 = false;
                        int index;
                        String name;
                        if (lower.indexOf("inline") == -1 && lower.indexOf("attachment") == -1
                                && (index = lower.indexOf("filename=")) != -1
                                || (lower.indexOf("inline") != -1 || lower.indexOf("attachment") != -1)
                                && (index = lower.indexOf("filename=")) != -1) {
                            int end;
                            if (StringUtil.startsWithChar(name = raw.substring(index + 9), '"')
                                    && (end = name.indexOf('"', 1)) != -1) {
                                name = FileUtil.toFileName(name.substring(1, end));
                            }
                        } else {
                            int start;
                            if (lower.indexOf("inline") == -1 && lower.indexOf("attachment") == -1
                                    || (start = lower.indexOf("filename*=")) == -1) {
                                name = FileUtil.toFileName(result);
                            } else {
                                String encoded;
                                isUTF8 = (encoded = raw.substring(start + 10)).toLowerCase().startsWith("utf-8");
                                int skip;
                                if ((skip = encoded.indexOf("''") + 2) == 1) {
                                    skip = isUTF8 ? "utf-8".length() : 0;
                                }
                                name = FileUtil.toFileName(Url.decodeQuery(encoded).substring(skip));
                            }
                        }
                        String decoded = isUTF8 ? name : Url.decodeBytes(name);
                        if (!isUTF8 &&
                            (StringUtil.isNotEmpty(type) &&
                             type.toLowerCase().indexOf("windows-1251") != -1 ||
                             decoded.length() < (name.length() >> 1))) {
                            decoded = StringUtil.recodeToCyrillic(name);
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
                        if (StringUtil.isEmpty(filePath)) {
                            setPath(getFileName(this), false);
                        }
                        if (JobQueue.useRules()) {
                            setPath(StringUtil.applyStringRules(filePath, true), false);
                        }
                        step = 21;
                        setPath(Url.decodeQuery(filePath), true);
                        String openResult;
                        if (StringUtil.isNotEmpty(openResult = openUniqueFile(this, filePath, true, 2))) {
                            setPath(openResult, true);
                        }
                        logLine(StringUtil.concat2("file: ", filePath), 1);
                        step = 22;
                        if (respCode == 206) {
                            step = 23;
                            if (rangeEnd != -1 && offset > existingSize) {
                                step = 24;
                                if (resumable &&
                                    (App.storageMode == 2 || App.storageMode == 3)) {
                                    step = 25;
                                    // Fill the gap before the requested range with zeros
                                    outputStream = outFile.openStreamAt(0L);
                                    for (int t = 0; t < offset - existingSize; t++) {
                                        outputStream.write(0);
                                    }
                                    outputStream.flush();
                                    App.closeQuietly(outputStream);
                                }
                            }
                            markBusy();
                            step = 26;
                            outputStream = outFile.openStreamAt(offset);
                            if (totalBytes <= 0) {
                                connection.getLength();
                            }
                        } else if (respCode == 200) {
                            step = 27;
                            outputStream = outFile.openStreamAt(0L);
                            if (offset > 0 && rangeState == 2) {
                                rangeState = 0;
                            }
                            offset = 0;
                            bytesDone = 0;
                            totalBytes = connection.getLength();
                        }
                    }
                    logLine(StringUtil.concat2("beg: ", String.valueOf(offset)), 1);
                    step = 28;
                    if (!canContinue()) {
                        break;
                    }
                    step = 29;
                    long freeSpace = -1;
                    if (App.storageMode == 4) {
                        App.collectGarbage();
                        freeSpace = App.min(Runtime.getRuntime().freeMemory() - 15000,
                                outFile.getCapacity() - 1024);
                    } else if (App.useMemoryCheck) {
                        freeSpace = outFile.getCapacity() - 1024;
                        logLine(StringUtil.concat2("free: ", String.valueOf(freeSpace)), 1);
                    }
                    String warning;
                    if (App.useMemoryCheck && (warning = JobQueue.buildProgressText(
                            freeSpace, totalBytes, App.storageMode != 4 && rangeState == 2)) != null
                            && Gui.view.askOverwrite(warning, false, false, true, true, this, null) != 1) {
                        appendLog(App.getString(639));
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
                    App.closeQuietly(inputStream);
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
            } while (canContinue() && App.storageMode != 4);
            markBusy();
            if (!isMainDownload) {
                String headers = trace.toString();
                trace.setLength(0);
                trace.append(App.getString(354)).append('\0').append(currentUrl).append('\0');
                if (StringUtil.isNotEmpty(disposition)) {
                    trace.append(App.getString(449)).append('\0').append(disposition).append('\0');
                }
                trace.append(App.getString(355)).append('\0')
                        .append(StringUtil.formatDateTime(connection.getDate(), true)).append('\0')
                        .append(App.getString(356)).append('\0')
                        .append(StringUtil.formatDateTime(connection.getLastModified(), true)).append('\0')
                        .append(App.getString(357)).append('\0').append(respMsg).append('\0')
                        .append(App.getString(358)).append('\0').append(respCode).append('\0')
                        .append(App.getString(359)).append('\0')
                        .append(StringUtil.formatByteSize(totalBytes)).append(" (").append(totalBytes).append(")")
                        .append('\0').append(App.getString(360)).append('\0')
                        .append(rangeState == 2 ? App.getString(11) : App.getString(12))
                        .append('\0').append('\u0001').append('\0');
                trace.append(headers);
                if (isMultipart()) {
                    trace.append('\0').append('\u0002').append(App.infoPrefix)
                            .append(StringUtil.isNotEmpty(disposition) ? disposition
                                    : Url.stripQuery(FileUtil.toFileName(Url.decodeQuery(currentUrl))))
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
            App.closeQuietly(outputStream);
            try {
                if (outFile != null) {
                    FileCleaner.removeFile(StringUtil.stripLeadingSlash(outFile.getPath()));
                }
            } catch (Throwable e) {
            }
            App.closeQuietly(outFile);
            outFile = null;
            App.closeQuietly(inputStream);
            App.closeQuietly(connection);
            connection = null;
        }
        if (isMainDownload) {
            if (state != 7 && state != 1 && state != 8) {
                if (startedAt <= 0 && limit <= 0) {
                    if (offset >= totalBytes && offset != 0) {
                        state = 12;
                    } else if (state != 3 && !canContinue() && StringUtil.isEmpty(logText)) {
                        state = 1;
                    } else if (StringUtil.isNotEmpty(logText)) {
                        errorCount++;
                        state = 4;
                    }
                } else {
                    state = 5;
                }
            }
            markBusy();

            synchronized (JobQueue.tasks) {
                if (App.keepFailed && isWaiting() && StringUtil.isEmpty(logText)) {
                    JobQueue.tasks.removeElement(this);
                }
            }
            JobQueue.update();
            if (isMainDownload) {
                App.stopFlag = true;
                App.saveSettings();
            }
            markBusy();
        } else {
            Gui.view.setIdle(false, JobQueue.panel.screen);
            if (isRunning()) {
                JobQueue.panel.screen.setContent(App.getText(17462), null,
                                trace.toString());
            }
        }
    }

    private void checkFolder() throws IOException {
        if (!App.skipCheck) {
            try {
                if (!FileUtil.folderExists(folder)) {
                    throw new IOException();
                }
            } catch (Exception ex3) {
                appendLog(App.getString(346));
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
        if (!resuming && (JobQueue.options & 0x2) != 0) {
            folder = JobQueue.resolvePath(filePath, App.tempDir, folder, App.tempSuffix);
            if (ensureFolder) {
                checkFolder();
            }
        }
    }

    private static void setHeader(HttpConnection connection,
                                  String key,
                                  String value,
                                  StringBuffer trace) {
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
            App.closeQuietly(outFile);
            outFile = (FileHandle) FileFactory.openWithMode(folder, filePath, 2);
            outFile.truncate();
        } catch (Exception ex) {
        }
        App.closeQuietly(outFile);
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
        return StringUtil.concat5(String.valueOf(totalBytes > 0 ? bytesDone * 100L / totalBytes : 0L),
                             "% ",
                             StringUtil.formatByteSize(bytesDone), "/",
                             StringUtil.formatByteSize(totalBytes));
    }

    public final String getPath() {
        return filePath;
    }

    public final String getElapsedText() {
        long elapsed = lastStart == 0 ? elapsedMs :
                System.currentTimeMillis() - lastStart + elapsedMs;
        return StringUtil.concat3(App.getString(373), " ",
                             StringUtil.formatDuration(elapsed, true));
    }

    public final String getRemainingText() {
        long remaining = speed != 0 ? (totalBytes - bytesDone) / speed : totalBytes - bytesDone;
        long remainingMs = App.nonNegative(remaining * 1000L);
        return StringUtil.concat3(App.getString(370), " ",
                             StringUtil.formatDuration(App.nonNegative(remainingMs), true));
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
                        result = StringUtil.parseLongOrDefault(str.substring(bytesIndex + 6, dashIndex), -1);
                        return result;
                    }
                }
            }
            int slashIndex = str.indexOf("/");
            if (slashIndex != -1 && slashIndex != str.length() - 1) {
                result = StringUtil.parseLongOrDefault(str.substring(slashIndex + 1, str.length()), -1);
            } else if (str.toLowerCase().equals("bytes")) {
                result = 0;
            }
        }
        return result;
    }

    private static String getCookies(HttpConnection connection) {
        int i = 1;
        StringBuffer cookies = new StringBuffer();
        try {
            String key, value;
            while ((key = connection.getHeaderFieldKey(i)) != null &&
                   (value = connection.getHeaderField(i)) != null) {
                if (key.equals("Set-Cookie")) {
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
        if (StringUtil.isEmpty(name = task.fileName)) {
            String service = task.url;
            String host = "";
            int split;
            if (service != null &&
                (split = (host = Url.removeScheme(service)).indexOf("/")) != -1) {
                host = host.substring(0, split);
            }
            name = StringUtil.concat4(FileUtil.sanitize(host),
                                   "_",
                                   FileUtil.sanitize(StringUtil.formatDateTime(
                                           StringUtil.currentAdjustedTime(), true)).replace(' ', '_'),
                                   ".ext");
        }
        return name;
    }

    private synchronized static String openUniqueFile(DownloadTask task, String filePath, boolean show,
                                      int cycles) {
        try {
            task.outFile = (FileHandle) FileFactory.open(task.folder, filePath);
            boolean exists = task.outFile.exists();
            if (!task.resuming && task.rangeEnd == -1 && exists && task.autoRename) {
                String suffix = FileUtil.extensionOf(FileUtil.toFileName(filePath));
                String prefix = filePath.substring(0, filePath.length() - suffix.length());
                int bnt = 1;
                StringBuffer sb = new StringBuffer(0);
                do {
                    App.closeQuietly(task.outFile);
                    sb.setLength(0);
                    filePath = sb.append(prefix).append('(').append(bnt).
                                append(')').append(suffix).toString();
                    int startIndex, endIndex;
                    if ((endIndex = prefix.lastIndexOf(')')) != -1) {
                        startIndex = prefix.lastIndexOf('(', endIndex);
                        int number;
                        if (endIndex != -1 &&
                            (number = StringUtil.parseIntOrMinusOne(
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
                    task.outFile = (FileHandle) FileFactory.open(task.folder, filePath);
                    bnt++;
                } while (exists = task.outFile.exists());
            } else if (!task.resuming && task.rangeEnd == -1 && exists) {
                if (Gui.view.askOverwrite(StringUtil.concat3(App.getString(334), "\n",
                                                          App.getString(865)),
                                                 false, false, true, true,
                                                 task, null) != 1) {
                    task.appendLog(App.getString(639));
                    task.stop();
                    task.state = 8;
                    return null;
                }
                task.outFile.truncate();
                exists = false;
            }
            if (show && !exists) {
                task.outFile.create();
            }
        } catch (Exception e) {
            App.closeQuietly(task.outFile);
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
        int speedChunkLimit = (int) App.chunkLimit;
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
                if (App.flushEach) {
                    streamOut.flush();
                }
                boolean threadInfoCheck = App.checkBytes(count);
                self.offset += count;
                self.sessionBytes += count;
                self.bytesDone += count;
                total += count;
                // Throttle to the configured bytes per second
                if (App.throttle) {
                    result += count;
                    long now = System.currentTimeMillis() - tm;
                    if (result >= speedChunkLimit && now > 0 && now < 1000) {
                        tm = -1;
                        long rate;
                        if ((rate = result * 1000 / now) > speedChunkLimit) {
                            try {
                                for (long wait = App.min(10000L, result / speedChunkLimit * 1000L - now);
                                     wait > 0; wait -= 100) {
                                    App.waitFor(self, 100);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
                if (threadInfoCheck) {
                    Gui.showMessage(App.getString(740));
                    self.appendLog(App.getString(740));
                    JobQueue.stopped = true;
                }
            }
            logLine(StringUtil.concat2("end:", String.valueOf(self.offset)), 1);
            return total;
        } catch (Exception e) {
            self.appendLog(e.toString());
        }
        return total;
    }

    private static HttpConnection openConnection(String trl, String referrer, DownloadTask self) {
        HttpConnection connection = null;
        Url aux = new Url(trl);
        for (int attempt = 0; attempt < (App.twoAttempts ? 2 : 1) && self.canContinue(); attempt++) {
            try {
                String requestLine = StringUtil.concat3("\0>> ",
                        StringUtil.formatDateTime(System.currentTimeMillis(), true), "\0GET");
                setHeader(null, requestLine, Url.buildString(aux, false), self.trace);
                if ((connection = App.openHttp(Url.buildString(aux, false), (byte) 0)) != null) {
                    String userAgent;
                    if (JobQueue.customUserAgent) {
                        if (StringUtil.isEmpty(App.userAgent)) {
                            App.userAgent = "Opera/9.80 (J2ME/MIDP; Opera Mini/4.2.14912/19.886; U; ru) Presto/2.5.25";
                            App.agentChanged = true;
                        }
                        userAgent = App.userAgent;
                    } else {
                        userAgent = null;
                    }
                    if (StringUtil.isNotEmpty(userAgent)) {
                        setHeader(connection, "User-Agent", userAgent, self.trace);
                        JobQueue.stopped = App.checkLimit(11 + userAgent.length());
                    }
                    if (StringUtil.isNotEmpty(referrer)) {
                        setHeader(connection, "Referer", referrer, self.trace);
                        JobQueue.stopped = App.checkLimit(8 + referrer.length());
                    }
                    setHeader(connection, "Accept", "*/*", self.trace);
                    JobQueue.stopped = App.checkLimit(10);
                    String c;
                    if (StringUtil.isNotEmpty(aux.userInfo) &&
                        StringUtil.isNotEmpty(aux.password) &&
                        (c = StringUtil.concat3(aux.userInfo, ":", aux.password)).length() > 1) {
                        String token = new String(StringUtil.base64Encode(c.getBytes(), 0, c.length()));
                        setHeader(connection, "Authorization", StringUtil.concat2("Basic ", token), null);
                        // Credentials are masked in the trace
                        setHeader(null, "Authorization", "Basic ***", self.trace);
                        JobQueue.stopped = App.checkLimit(19 + token.length());
                    }
                    return connection;
                }
            } catch (ConnectionNotFoundException e) {
                self.appendLog(e.toString());
                self.appendLog(App.getString(744));
            } catch (SecurityException e) {
                self.appendLog(App.getString(39));
            } catch (IllegalArgumentException e) {
                self.appendLog(App.getString(637));
                self.appendLog(e.toString());
            } catch (Exception ex) {
                self.appendLog(ex.toString());
                self.appendLog(App.getString(343));
            }
        }
        return connection;
    }

    private synchronized static boolean canRun(DownloadTask te) {
        te.deadline = 0;
        if (!App.isBlocked() && !App.checkLimit(0)) {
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
        te.appendLog(App.getString(740));
        return false;
    }

    public final void discard() {
        stop();
        retryCount++;
        state = 7;
        deadline = -1;
        // The connection is closed by a background job
        Job threadWrapper = new Job(37);
        threadWrapper.items.addElement(connection);
        App.runTask(threadWrapper);
        connection = null;
        App.closeQuietly(outFile);
        App.collectGarbage();
    }

    public final String appendLog(String newLine) {
        logLine(newLine, 0);
        logText = StringUtil.concat3(logText, "\n", newLine);
        markBusy();
        return logText;
    }

    private void logLine(String message, int type) {
        if (trace != null) {
            trace.append("\0").append(
                    StringUtil.formatDateTime(System.currentTimeMillis(), true)).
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
            Gui.view.lockView();
            InputStream inputStream = null;
            FileHandle outFile = null;
            OutputStream streamOut = null;
            try {
                line.setSize(line.getConnection().getLength());
                if (line.getSize() == -1) {
                    Gui.showMessage(App.getString(165));
                    return false;
                }
                if (!line.isLoadingFlag()) {
                    inputStream = line.getConnection().openInputStream();
                    outFile = (FileHandle) FileFactory.openPath(StringUtil.concat2(FileUtil.rootDir == null
                            ? StringUtil.concat2("file:///", FileUtil.rootName) : FileUtil.rootDir, fileName), 3);
                }
                byte[] buf;
                if (App.throttle && ((App.bufferKb << 10) > ((int) App.chunkLimit >> 1))) {
                    buf = new byte[(int) App.chunkLimit >> 1];
                } else {
                    buf = new byte[App.bufferKb << 10];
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
                    for (; outFile.exists(); outFile = (FileHandle) FileFactory.openPath(StringUtil.concat2(
                            FileUtil.rootDir == null ? StringUtil.concat2("file:///", FileUtil.rootName)
                                    : FileUtil.rootDir, fileName), 3)) {
                        App.closeQuietly(outFile);
                        fileName = StringUtil.concat4(baseFilename, "-", String.valueOf(identificator++), extansion);
                    }
                    outFile.create();
                    streamOut = outFile.openStream();
                }
                long tm = -1;
                long result = 0;
                int speedChunkLimit = (int) App.chunkLimit;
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
                    if (App.flushEach) {
                        streamOut.flush();
                    }
                    threadInfoCheck = App.reportBytes(count);
                    if (App.throttle) {
                        result += count;
                        long now = System.currentTimeMillis() - tm;
                        if (result >= speedChunkLimit && now > 0 && now < 1000) {
                            tm = -1;
                            long rate;
                            if ((rate = result * 1000 / now) > speedChunkLimit) {
                                try {
                                    for (long wait = App.min(10000L, result / speedChunkLimit * 1000L - now);
                                         wait > 0; wait -= 100) {
                                        App.waitFor(thread, 100);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
                if (threadInfoCheck) {
                    Gui.showMessage(App.getString(740));
                    return true;
                }
                if (line.isLoadingFlag()) {
                    Gui.showResult(App.getString(166), StringUtil.concat4(fileName, " (",
                            String.valueOf(line.getTimestamp() + 1023L >> 10), " kB)"), 1);
                    return true;
                }
                Gui.showResult(App.getString(167), StringUtil.concat4(fileName, " (",
                        String.valueOf(line.getTimestamp() + 1023L >> 10), " kB)"), 3);
                return true;
            } catch (Throwable t5) {
                FileUtil.logError(t5);
                return false;
            } finally {
                line.setTimestamp(-1L);
                line.setLoadingFlag(false);
                App.closeQuietly(streamOut);
                App.closeQuietly(inputStream);
                App.closeQuietly(outFile);
                FileUtil.releaseSession(line);
                if (!Gui.isActive()) {
                    Gui.view.hold();
                }
                Gui.view.repaint();
            }
        }
        return false;
    }

    private static void markBusy() {
        TransferPanel panel;
        if ((panel = JobQueue.panel) != null) {
            panel.dirty = true;
        }
    }

}
