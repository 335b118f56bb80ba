import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The server's answers: /file/N (N bytes, Range and 206), /plain/N (Range ignored), /stall/N (the
 * first answer stops half way for longer than the stall timeout), ?slow=ms per KB, /missing/* (404),
 * /r1 -> relative -> /r2 -> absolute -> /r3 (cookie set on /r2, Basic auth and a Content-Disposition
 * name on /r3). Files land in the download folder the program picks, "c/". The exit test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadsTest {

    static HttpServer server;
    static String base;
    static File dir;
    static volatile String lastRange;
    static volatile boolean stalled;
    static volatile int running, maxRunning;

    /**
     * The byte pattern is fixed, so any byte that is lost, repeated or shifted by a resume fails
     * the array comparison. For example, b[9] = (byte) (9*31+7) = (byte) 286 = 30.
     */
    static byte[] content(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        return b;
    }

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getQuery();
        // Only a query of the form "slow=N" is read: "slow=100" sleeps 100 ms after each 1 KB
        // chunk.
        int slow = query != null && query.startsWith("slow=") ? Integer.parseInt(query.substring(5)) : 0;
        if (path.equals("/r1")) {
            x.getResponseHeaders().add("Location", "r2");
            x.sendResponseHeaders(302, -1);
        } else if (path.equals("/r2")) {
            x.getResponseHeaders().add("Set-Cookie", "sid=YWI=; Path=/");
            x.getResponseHeaders().add("Location", "http://user:pass@" + base.substring(7) + "/r3");
            x.sendResponseHeaders(301, -1);
        } else if (path.equals("/r3")) {
            // "secret" comes back only if both the cookie set on /r2 and the expected Basic header
            // arrive; otherwise it is 403 with "denied".
            boolean ok = "sid=YWI=".equals(x.getRequestHeaders().getFirst("Cookie"))
                    && "Basic dXNlcjpwYXNz".equals(x.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? "secret" : "denied").getBytes();
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"named.txt\"");
            x.sendResponseHeaders(ok ? 200 : 403, body.length);
            x.getResponseBody().write(body);
        } else if (path.startsWith("/missing/")) {
            x.sendResponseHeaders(404, -1);
        } else {
            // The last path segment is the size: "/file/20001" serves 20001 bytes.
            byte[] all = content(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            // stalled is never reset, so only the first /stall request in the class stalls; the
            // retry takes the normal path.
            if (path.startsWith("/stall/") && !stalled) {
                // the first answer stops sending half way and keeps the connection open past the timeout
                stalled = true;
                x.getResponseHeaders().add("Content-Range", "bytes 0-" + (all.length - 1) + "/" + all.length);
                x.sendResponseHeaders(206, all.length);
                // Half of 20000 is 10000 bytes, which is why the stall test expects
                // "bytes=10000-".
                x.getResponseBody().write(all, 0, all.length / 2);
                x.getResponseBody().flush();
                try {
                    // The sleep runs past Settings.timeoutPeriod, so the client's timeout fires
                    // while the connection is still open.
                    Thread.sleep(Settings.timeoutPeriod + 5000);
                } catch (InterruptedException e) {
                }
                x.close();
                return;
            }
            String range = x.getRequestHeaders().getFirst("Range");
            lastRange = range;
            int from = 0;
            if (!path.startsWith("/plain/") && range != null && range.startsWith("bytes=")) {
                // Only the start of the range is parsed. "bytes=10000-" gives from = 10000, and
                // the answer always runs to the end of the file.
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                // A start at or past the end gets 416 with no body.
                if (from >= all.length) {
                    x.sendResponseHeaders(416, -1);
                    x.close();
                    return;
                }
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
                // The length is the remainder: 100000 bytes from 20480 sends 79520.
                x.sendResponseHeaders(206, all.length - from);
            } else {
                x.sendResponseHeaders(200, all.length);
            }
            // Requests run at once on the cached pool, so the counters change under the class
            // lock. maxRunning tells the batch test how many transfers overlapped.
            synchronized (DownloadsTest.class) {
                maxRunning = Math.max(maxRunning, ++running);
            }
            try {
                OutputStream out = x.getResponseBody();
                // Each 1 KB chunk is flushed separately, so progress arrives steadily and a test
                // can pause or cut the transfer mid-way.
                for (int i = from; i < all.length; i += 1024) {
                    out.write(all, i, Math.min(1024, all.length - i));
                    out.flush();
                    if (slow > 0) {
                        Thread.sleep(slow);
                    }
                }
            } catch (InterruptedException e) {
            } catch (IOException e) {
                // the client stopped reading
            } finally {
                // running always drops again, even when the client stops reading early.
                synchronized (DownloadsTest.class) {
                    running--;
                }
            }
        }
        x.close();
    }

    @BeforeClass
    public static void startServerAndProgram() throws Exception {
        // Port 0 takes any free port; base records the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                serve(x);
            }
        });
        // A cached pool keeps a slow or stalled answer from holding up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MidpHost.startProgram();
        dir = new File(MidpHost.fsRoot, "c");
    }

    @AfterClass
    public static void stopServers() {
        JobQueue.stopAll(true);
        server.stop(0);
    }

    static Session tab() {
        return AppCanvas.instance.currentSession;
    }

    static void open(String address) throws InterruptedException {
        Session tab = tab();
        tab.load(address, null, null, null, false, false);
        // This waits up to 5 s (200 x 25 ms) while the tab still has a page loading, then returns
        // anyway.
        for (int i = 0; i < 200 && tab.getPage() != null; i++) {
            Thread.sleep(25);
        }
    }

    static DownloadTask form(int dialogue, String query) throws InterruptedException {
        int before = JobQueue.activeTasks.size();
        open("setdti:///" + dialogue + "?" + query);
        // This waits up to 5 s for a new active task. If none is added, the newest existing task
        // is returned.
        for (int i = 0; i < 200 && JobQueue.activeTasks.size() <= before; i++) {
            Thread.sleep(25);
        }
        return (DownloadTask) JobQueue.activeTasks.lastElement();
    }

    static DownloadTask download(String url, String path) throws InterruptedException {
        return form(1, "a=" + url + "&" + Settings.wrapSetPath("a") + "=" + path);
    }

    static void waitFor(DownloadTask t) throws InterruptedException {
        // The limit is 40 s. The assertion message shows state, step and log when the task ends in
        // error or never finishes.
        for (int i = 0; i < 800 && !(t.isWaiting() || t.isError()); i++) {
            Thread.sleep(50);
        }
        assertTrue("finished: state " + t.state + " step " + t.getStep() + " " + t.logText, t.isWaiting());
    }

    static byte[] read(String name) throws IOException {
        File f = new File(dir, name);
        byte[] b = new byte[(int) f.length()];
        InputStream in = new FileInputStream(f);
        try {
            int n = 0;
            while (n < b.length) {
                n += in.read(b, n, b.length - n);
            }
        } finally {
            in.close();
        }
        return b;
    }

    static void waitForAlert() throws InterruptedException {
        for (int i = 0; i < 200 && !(MidpHost.display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(25);
        }
    }

    static void waitAlertGone() throws InterruptedException {
        for (int i = 0; i < 200 && MidpHost.display.getCurrent() instanceof Alert; i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void submittedDownloadFormLandsTheFileInTheFolderTheProgramPicked() throws Exception {
        Session tab = tab();
        DownloadTask t = download(base + "/file/5000", "c/one.bin");
        waitFor(t);
        assertEquals("c/", Settings.downloadFolder);
        assertArrayEquals(content(5000), read("one.bin"));
        assertEquals("one.bin", t.getPath());
        assertSame(tab, JobQueue.listCursor.screen);
        assertEquals(17456, tab.page.kind);
    }

    @Test
    public void batchFromItsFormQueuesEachNumberedFileAndTheStartedListLandsThem() throws Exception {
        String pattern = base + "/file/2000(*0)?slow=100";
        String template = "&dval0=&dval1=&dval2=&dval3=&dval4=0&dval5=false&dval6=true&dval7=&dval8=false&dval9=0&dval10=2";
        // dialogue 6: the batch options (C=2: two at a time), then the batch form
        open("setdti:///6?a=" + pattern + "&C=2");
        // C=2 sets the limit that the final maxRunning == 2 check relies on.
        assertEquals(2, JobQueue.maxActive);
        waitAlertGone();
        // dialogue 7: the batch preview, which queues nothing
        int pending = JobQueue.pendingTasks.size();
        open("setdti:///7?a=" + pattern + "&Q=1-3" + template);
        waitForAlert();
        String preview = ((Alert) MidpHost.display.getCurrent()).getString();
        // "(*0)" is replaced by each number of Q=1-3, so "2000(*0)" gives 20001 to 20003, which
        // are also the sizes in bytes.
        assertTrue(preview, preview.indexOf(base + "/file/20001?slow=100\n" + base + "/file/20002?slow=100\n" + base + "/file/20003") >= 0);
        assertEquals(pending, JobQueue.pendingTasks.size());
        waitAlertGone();
        open("setdti:///5?a=" + pattern + "&Q=1-3" + template);
        assertEquals(pending + 3, JobQueue.pendingTasks.size());
        // Index 3 of a pending entry holds the target path.
        assertEquals("c/20003", ((String[]) JobQueue.pendingTasks.lastElement())[3]);

        maxRunning = 0;
        int first = JobQueue.activeTasks.size();
        AppCanvas.instance.runCommand(5); // downloads
        AppCanvas.instance.runCommand(22); // start downloads
        for (int i = 0; i < 200 && JobQueue.activeTasks.size() < first + 1; i++) {
            Thread.sleep(25);
        }
        // This waits up to 20 s until all three tasks are active and none is still running.
        for (int i = 0; i < 400 && (JobQueue.activeTasks.size() < first + 3 || JobQueue.countActive() > 0); i++) {
            Thread.sleep(50);
        }
        for (int n = 1; n <= 3; n++) {
            DownloadTask t = (DownloadTask) JobQueue.activeTasks.elementAt(first + n - 1);
            waitFor(t);
            assertArrayEquals(content(20000 + n), read("2000" + n));
        }
        // At 100 ms per KB each file takes about 2 s, so the transfers overlap. Exactly 2 shows
        // the limit was both reached and kept.
        assertEquals(2, maxRunning);
        assertFalse(JobQueue.running);
    }

    @Test
    public void downloadIntoAZipFolderIsAnEntryOnceTheArchiveIsWrittenBack() throws Exception {
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")));
        zip.putNextEntry(new java.util.zip.ZipEntry("keep.txt"));
        zip.write("keep".getBytes());
        zip.close();
        waitFor(download(base + "/file/300", "c/z.zip/in.bin"));
        FileMounts.unmountAll();
        java.util.zip.ZipFile written = new java.util.zip.ZipFile(new File(dir, "z.zip"));
        byte[] entry = new byte[300];
        new java.io.DataInputStream(written.getInputStream(written.getEntry("in.bin"))).readFully(entry);
        assertArrayEquals(content(300), entry);
        // The written-back archive keeps keep.txt beside the new entry.
        assertEquals(2, written.size());
        written.close();
    }

    @Test
    public void downloadIntoAFileTheZipChecksRejectFailsAndLeavesItsBytes() throws Exception {
        byte[] junk = content(200);
        // The file starts with the zip local-header signature, so it is taken for an archive, but
        // the rest is not valid zip data.
        junk[0] = 'P';
        junk[1] = 'K';
        junk[2] = 3;
        junk[3] = 4;
        FileOutputStream out = new FileOutputStream(new File(dir, "broken.zip"));
        out.write(junk);
        out.close();
        DownloadTask t = download(base + "/file/300", "c/broken.zip/y.txt");
        for (int i = 0; i < 200 && !(t.isWaiting() || t.isError()); i++) {
            Thread.sleep(50);
        }
        assertTrue("state " + t.state, t.isError());
        // what exit does with the mounted archives
        FileMounts.unmountAll();
        assertArrayEquals(junk, read("broken.zip"));
    }

    /** The panel's refresh while the transfer waits for the answer leaves the question shown. */
    @Test
    public void existingFileIsOverwrittenOnceTheQuestionIsAnswered() throws Exception {
        FileOutputStream old = new FileOutputStream(new File(dir, "over.bin"));
        old.write(content(10));
        old.close();
        DownloadTask t = download(base + "/file/3000", "c/over.bin");
        waitForAlert();
        Alert question = (Alert) MidpHost.display.getCurrent();
        // The wait spans a panel refresh; the same question must still be on screen afterwards.
        Thread.sleep(2500);
        assertSame(question, MidpHost.display.getCurrent());
        AppCanvas.instance.commandAction(AppCanvas.commands[9], question);
        waitFor(t);
        assertArrayEquals(content(3000), read("over.bin"));
    }

    @Test
    public void linkInfoReportsSizeCodeHeadersAndResume() throws Exception {
        int queued = JobQueue.activeTasks.size();
        open("setdti:///0?a=" + base + "/file/1234&" + Settings.wrapSetPath("a") + "=c/info.bin");
        String report = "";
        for (int i = 0; i < 200 && report.indexOf("(1234)") < 0; i++) {
            Thread.sleep(50);
            Session s = JobQueue.listCursor == null ? null : JobQueue.listCursor.screen;
            report = s == null || s.page == null ? "" : s.page.items.toString();
        }
        assertTrue(report, report.indexOf(base + "/file/1234") >= 0);
        assertTrue(report, report.indexOf("(1234)") >= 0);
        assertTrue(report, report.indexOf("206") >= 0);
        assertTrue(report, report.indexOf("bytes 0-1233/1234") >= 0);
        assertEquals("not queued", queued, JobQueue.activeTasks.size());
    }

    @Test
    public void pausedTransferResumesWithARangeAnd206() throws Exception {
        DownloadTask t = download(base + "/file/100000?slow=20", "c/resume.bin");
        // At 20 ms per KB the 100000-byte transfer takes about 2 s, which leaves time to pause
        // after 20000 bytes.
        for (int i = 0; i < 400 && t.getDone() < 20000; i++) {
            Thread.sleep(20);
        }
        AppCanvas.instance.runCommand(23); // pause or resume
        // This waits for state 5, no running task, and a file length equal to getDone, so the
        // resume range matches the bytes on disk.
        for (int i = 0; i < 200 && (t.state != 5 || t.isRunning() || new File(dir, "resume.bin").length() != t.getDone()); i++) {
            Thread.sleep(20);
        }
        long done = t.getDone();
        assertTrue(done > 0 && done < 100000);
        assertEquals(done, new File(dir, "resume.bin").length());
        AppCanvas.instance.runCommand(23); // pause or resume
        waitFor(t);
        // The resume asks for exactly the bytes that follow what was kept.
        assertEquals("bytes=" + done + "-", lastRange);
        assertArrayEquals(content(100000), read("resume.bin"));
    }

    @Test
    public void pageServerFileIsSavedToTheCardThroughTheTabsStream() throws Exception {
        open("setsrv:///?u=" + MidpHost.pageServer());
        open("http://example.com/files/report.bin?dl=3000");
        // The file is polled for because this path gives back no task to wait on.
        for (int i = 0; i < 200 && (new File(dir, "report.bin").length() < 3000 || !java.util.Arrays.equals(content(3000), read("report.bin"))); i++) {
            Thread.sleep(25);
        }
        assertArrayEquals(content(3000), read("report.bin"));
    }

    @Test
    public void redirectsCarryTheCookieAndAuthAndTheServerNamesTheFile() throws Exception {
        // "c": the name comes from the server
        DownloadTask t = form(1, "a=http://user:pass@" + base.substring(7) + "/r1&" + Settings.wrapSetPath("a") + "=c/x&c=1");
        waitFor(t);
        // The name comes from /r3's Content-Disposition, not from the requested path.
        assertEquals("named.txt", t.getPath());
        assertEquals("secret", new String(read("named.txt")));
    }

    @Test
    public void retryOfATransferThatFailedWith404LeavesNoFile() throws Exception {
        DownloadTask t = download(base + "/missing/gone.bin", "c/gone.bin");
        for (int i = 0; i < 200 && !t.isError(); i++) {
            Thread.sleep(25);
        }
        assertTrue(t.logText, t.logText.indexOf("404") >= 0);
        assertFalse(new File(dir, "gone.bin").exists());
        AppCanvas.instance.runCommand(5); // downloads
        assertSame(t, JobQueue.getCurrentTask());
        AppCanvas.instance.runCommand(24); // retry
        // This first waits up to 0.5 s for the retry to clear the error state, then for the error
        // to come back.
        for (int i = 0; i < 100 && t.isError(); i++) {
            Thread.sleep(5);
        }
        for (int i = 0; i < 200 && !t.isError(); i++) {
            Thread.sleep(25);
        }
        assertTrue(t.logText, t.logText.indexOf("404") >= 0);
        assertFalse(new File(dir, "gone.bin").exists());
    }

    @Test
    public void stalledTransferIsDroppedAndRetriedFromWhereItStopped() throws Exception {
        // "L" retries a dropped transfer, "G" at most twice, "K" after about a second
        DownloadTask t = form(1, "a=" + base + "/stall/20000&" + Settings.wrapSetPath("a") + "=c/stall.bin&L=1&G=2&K=1");
        for (int i = 0; i < 1000 && !t.isWaiting(); i++) {
            Thread.sleep(50);
        }
        waitFor(t);
        // Exactly one retry was made, and it asked from the 10000 bytes that arrived before the
        // stall.
        assertEquals(1, t.retryCount);
        assertEquals("bytes=10000-", lastRange);
        assertArrayEquals(content(20000), read("stall.bin"));
    }

    @Test
    public void whenTheProgramExitsTheRunningTransferStopsThroughShutdownAndThePendingQueueComesBack() throws Exception {
        DownloadTask t = download(base + "/file/200000?slow=50", "c/cut.bin");
        for (int i = 0; i < 400 && t.getDone() < 5000; i++) {
            Thread.sleep(20);
        }
        // dialogue 2: onto the pending list
        open("setdti:///2?a=" + base + "/file/10&" + Settings.wrapSetPath("a") + "=c/later.bin");
        assertEquals("c/later.bin", ((String[]) JobQueue.pendingTasks.lastElement())[3]);
        int pending = JobQueue.pendingTasks.size();
        AppCanvas.instance.runCommand(6); // exit
        for (int i = 0; i < 200 && (t.isRunning() || JobQueue.activeTasks.contains(t)); i++) {
            Thread.sleep(25);
        }
        assertFalse(t.isRunning());
        assertFalse(JobQueue.activeTasks.contains(t));
        long kept = new File(dir, "cut.bin").length();
        // The cut transfer keeps its partial file.
        assertTrue(kept > 0 && kept < 200000);
        // The pending list was saved at exit and loads back unchanged.
        assertTrue(Settings.loadTasks());
        assertEquals(pending, JobQueue.pendingTasks.size());
        assertEquals("c/later.bin", ((String[]) JobQueue.pendingTasks.lastElement())[3]);
    }

    @Test
    public void theDownloadPanelLeavesWithBackAndThePageTakesTheKeysAgain() throws Exception {
        open("setsrv:///?u=" + MidpHost.pageServer());
        open("http://example.com/panel");
        AppCanvas c = AppCanvas.instance;
        c.runCommand(5); // downloads
        java.lang.reflect.Method shown = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        // getCommands is not public, so reflection reads the commands actually added to the
        // canvas.
        shown.setAccessible(true);
        assertTrue(((java.util.Vector) shown.invoke(c)).contains(AppCanvas.commands[22])); // start downloads
        c.keyPressed(-7);
        for (int i = 0; i < 200 && (tab().getPage() != null || tab().page.kind != 0); i++) {
            Thread.sleep(25);
        }
        // Once the panel is left, none of its commands 22 to 27 remain on the canvas.
        for (int k = 22; k <= 27; k++) {
            assertFalse(((java.util.Vector) shown.invoke(c)).contains(AppCanvas.commands[k]));
        }
        int link = tab().page.targetIndex;
        c.keyPressed(c.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        assertEquals(link + 1, tab().page.targetIndex);
    }
}
