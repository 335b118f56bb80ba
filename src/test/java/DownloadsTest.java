import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The download jobs through JobQueue/DownloadTask against a server on 127.0.0.1 whose answers are
 * computed from each request: /file/N (N bytes, Range and 206), /plain/N (Range ignored), /stall/N
 * (the first answer stops half way), ?slow=ms per KB, /r1 -> relative -> /r2 -> absolute -> /r3
 * (cookie set on /r2, Basic auth and a Content-Disposition name on /r3). Files land on the
 * emulated card "c/dl/".
 */
public class DownloadsTest {

    static HttpServer server;
    static String base;
    static File dir;
    static volatile String lastRange;
    static volatile boolean stalled;
    static volatile int running, maxRunning;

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
        int slow = query != null && query.startsWith("slow=") ? Integer.parseInt(query.substring(5)) : 0;
        if (path.equals("/r1")) {
            x.getResponseHeaders().add("Location", "r2");
            x.sendResponseHeaders(302, -1);
        } else if (path.equals("/r2")) {
            x.getResponseHeaders().add("Set-Cookie", "sid=YWI=; Path=/");
            x.getResponseHeaders().add("Location", "http://user:pass@" + base.substring(7) + "/r3");
            x.sendResponseHeaders(301, -1);
        } else if (path.equals("/r3")) {
            boolean ok = "sid=YWI=".equals(x.getRequestHeaders().getFirst("Cookie"))
                    && "Basic dXNlcjpwYXNz".equals(x.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? "secret" : "denied").getBytes();
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"named.txt\"");
            x.sendResponseHeaders(ok ? 200 : 403, body.length);
            x.getResponseBody().write(body);
        } else {
            byte[] all = content(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            if (path.startsWith("/stall/") && !stalled) {
                // the first answer stops sending half way and keeps the connection open
                stalled = true;
                x.getResponseHeaders().add("Content-Range", "bytes 0-" + (all.length - 1) + "/" + all.length);
                x.sendResponseHeaders(206, all.length);
                x.getResponseBody().write(all, 0, all.length / 2);
                x.getResponseBody().flush();
                try {
                    Thread.sleep(6000);
                } catch (InterruptedException e) {
                }
                x.close();
                return;
            }
            String range = x.getRequestHeaders().getFirst("Range");
            lastRange = range;
            int from = 0;
            if (!path.startsWith("/plain/") && range != null && range.startsWith("bytes=")) {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (from >= all.length) {
                    x.sendResponseHeaders(416, -1);
                    x.close();
                    return;
                }
                x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
                x.sendResponseHeaders(206, all.length - from);
            } else {
                x.sendResponseHeaders(200, all.length);
            }
            synchronized (DownloadsTest.class) {
                maxRunning = Math.max(maxRunning, ++running);
            }
            try {
                OutputStream out = x.getResponseBody();
                for (int i = from; i < all.length; i += 1024) {
                    out.write(all, i, Math.min(1024, all.length - i));
                    out.flush();
                    if (slow > 0) {
                        Thread.sleep(slow);
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                synchronized (DownloadsTest.class) {
                    running--;
                }
            }
        }
        x.close();
    }

    @BeforeClass
    public static void startServerAndProgram() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                serve(x);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MidpHost.startProgram();
        dir = new File(MidpHost.fsRoot, "c/dl");
        dir.mkdirs();
        Settings.downloadFolder = "c/dl/";
    }

    @AfterClass
    public static void stopServer() {
        JobQueue.stopAll(true);
        server.stop(0);
    }

    @Before
    public void emptyQueue() {
        JobQueue.checkFolder();
        JobQueue.activeTasks.removeAllElements();
        JobQueue.pendingTasks.removeAllElements();
        JobQueue.stopped = false;
        JobQueue.running = false;
        JobQueue.flags2 = 0;
        JobQueue.maxActive = 3;
        CookieStore.clearCookies();
    }

    static String[] params(String url, String path) {
        return JobQueue.buildParams(url, "", null, path, null, false, "0", 2);
    }

    static DownloadTask queue(String url, String path) {
        JobQueue.enqueue(params(url, path), JobQueue.ready, -1, true);
        return (DownloadTask) JobQueue.activeTasks.lastElement();
    }

    static void waitFor(DownloadTask t) throws InterruptedException {
        for (int i = 0; i < 400 && !(t.isWaiting() || t.isError()) ; i++) {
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

    @Test
    public void submittedDownloadFormLandsTheFileInTheFolderAndTheList() throws Exception {
        Session tab = AppCanvas.instance.currentSession;
        // the form posts to "setdti:///" with its dialogue (1: download)
        assertTrue(PageLoader.load(tab, "setdti:///1?a=" + base + "/file/5000&" + Settings.wrapSetPath("a")
                + "=c/dl/one.bin&b=2&o=2&C=3&G=2&K=5&y=8", null));
        DownloadTask t = (DownloadTask) JobQueue.activeTasks.lastElement();
        waitFor(t);
        assertArrayEquals(content(5000), read("one.bin"));
        assertEquals(1, JobQueue.activeTasks.size());
        assertEquals("one.bin", t.getPath());
        assertSame(tab, JobQueue.listCursor.screen);
        assertEquals(17456, tab.page.kind);
    }

    @Test
    public void downloadIntoAZipFolderIsAnEntryOnceTheArchiveIsWrittenBack() throws Exception {
        java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(dir, "z.zip")));
        zip.putNextEntry(new java.util.zip.ZipEntry("keep.txt"));
        zip.write("keep".getBytes());
        zip.close();
        PageLoader.load(AppCanvas.instance.currentSession, "setdti:///1?a=" + base + "/file/300&"
                + Settings.wrapSetPath("a") + "=c/dl/z.zip/in.bin", null);
        waitFor((DownloadTask) JobQueue.activeTasks.lastElement());
        FileMounts.unmountAll();
        java.util.zip.ZipFile written = new java.util.zip.ZipFile(new File(dir, "z.zip"));
        byte[] entry = new byte[300];
        new java.io.DataInputStream(written.getInputStream(written.getEntry("in.bin"))).readFully(entry);
        assertArrayEquals(content(300), entry);
        assertEquals(2, written.size());
        written.close();
    }

    @Test
    public void linkInfoReportsSizeCodeHeadersAndResume() throws Exception {
        JobQueue.enqueue(params(base + "/file/1234", "c/dl/info.bin"), false, -1, true);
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
        assertTrue("not queued", JobQueue.activeTasks.isEmpty());
    }

    @Test
    public void pendingListRunsUpToTheParallelLimit() throws Exception {
        JobQueue.maxActive = 2;
        maxRunning = 0;
        for (int i = 1; i <= 4; i++) {
            JobQueue.addPending(params(base + "/file/8000?slow=30", "c/dl/p" + i + ".bin"));
        }
        AppCanvas.instance.runCommand(AppCanvas.CMD_DL_START);
        assertEquals(2, JobQueue.activeTasks.size());
        assertEquals(2, JobQueue.pendingTasks.size());
        for (int i = 0; i < 400 && (JobQueue.activeTasks.size() < 4 || JobQueue.countActive() > 0); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 4; i++) {
            waitFor((DownloadTask) JobQueue.activeTasks.elementAt(i));
        }
        assertEquals(2, maxRunning);
        assertArrayEquals(content(8000), read("p4.bin"));
    }

    @Test
    public void patternQueuesEachNumberAndPreviewQueuesNothing() throws Exception {
        ServerMessage form = new ServerMessage("batch", null);
        form.parse("a=" + base + "/file/(*0)&Q=1-3,7&dval0=&dval1=&dval4=0&dval5=false&dval6=true&dval9=0&dval10=2");
        assertTrue(Settings.exportSelection(form, 1));
        assertEquals(4, JobQueue.pendingTasks.size());
        assertEquals(base + "/file/7", ((String[]) JobQueue.pendingTasks.elementAt(3))[0]);
        assertEquals("c/dl/7", ((String[]) JobQueue.pendingTasks.elementAt(3))[3]);

        JobQueue.pendingTasks.removeAllElements();
        // the queued notice times out back to the canvas; the preview is shown once it has gone
        for (int i = 0; i < 80 && !(MidpHost.display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(25);
        }
        for (int i = 0; i < 80 && MidpHost.display.getCurrent() instanceof Alert; i++) {
            Thread.sleep(25);
        }
        assertFalse(Settings.exportSelection(form, 7));
        assertTrue(JobQueue.pendingTasks.isEmpty());
        for (int i = 0; i < 40 && !(MidpHost.display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(50);
        }
        String preview = ((Alert) MidpHost.display.getCurrent()).getString();
        assertTrue(preview, preview.indexOf(base + "/file/3\n" + base + "/file/7") >= 0);
    }

    @Test
    public void pausedTransferResumesWithARangeAnd206() throws Exception {
        DownloadTask t = queue(base + "/file/100000?slow=20", "c/dl/resume.bin");
        for (int i = 0; i < 400 && t.getDone() < 20000; i++) {
            Thread.sleep(20);
        }
        JobQueue.listCursor.selectedIndex = JobQueue.activeTasks.indexOf(t);
        AppCanvas.instance.runCommand(AppCanvas.CMD_DL_TOGGLE);
        for (int i = 0; i < 200 && (t.state != 5 || t.isRunning()); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        long done = t.getDone();
        assertTrue(done > 0 && done < 100000);
        assertEquals(done, new File(dir, "resume.bin").length());
        AppCanvas.instance.runCommand(AppCanvas.CMD_OK);
        waitFor(t);
        assertEquals("bytes=" + done + "-", lastRange);
        assertArrayEquals(content(100000), read("resume.bin"));
    }

    @Test
    public void stalledTransferIsDroppedAndRetriedFromWhereItStopped() throws Exception {
        int timeout = Settings.timeoutPeriod, delay = Settings.cacheLimit;
        Settings.timeoutPeriod = 1500;
        Settings.allowRetries = true;
        Settings.lastHealth = 2;
        Settings.cacheLimit = 0;
        try {
            DownloadTask t = queue(base + "/stall/20000", "c/dl/stall.bin");
            for (int i = 0; i < 200 && !t.isWaiting(); i++) {
                Thread.sleep(50);
            }
            waitFor(t);
            assertEquals(1, t.retryCount);
            assertEquals("bytes=10000-", lastRange);
            assertArrayEquals(content(20000), read("stall.bin"));
        } finally {
            Settings.timeoutPeriod = timeout;
            Settings.cacheLimit = delay;
        }
    }

    @Test
    public void redirectsCarryTheCookieAndAuthAndTheServerNamesTheFile() throws Exception {
        JobQueue.flags2 = 1;
        DownloadTask t = queue("http://user:pass@" + base.substring(7) + "/r1", "c/dl/x");
        waitFor(t);
        assertEquals("named.txt", t.getPath());
        assertEquals("secret", new String(read("named.txt")));
    }

    @Test
    public void panelListsEachTransferWithItsProgress() throws Exception {
        DownloadTask t = queue(base + "/plain/3000", "c/dl/panel.bin");
        waitFor(t);
        assertTrue(t.getProgressText(), t.getProgressText().startsWith("100% "));
        // the downloads command shows the panel over the current tab
        AppCanvas.instance.runCommand(AppCanvas.CMD_DOWNLOADS);
        TransferPanel panel = JobQueue.listCursor;
        assertSame(AppCanvas.instance.currentSession, panel.screen);
        assertEquals(17456, panel.screen.page.kind);
        panel.paintContent(Image.createImage(AppCanvas.width, AppCanvas.height).getGraphics());
        assertEquals(1, panel.rowCount);
        assertEquals(0, ((int[]) panel.rowCache.elementAt(0))[0]);
        assertEquals(0, panel.firstVisible);
    }

    @Test
    public void finishedQueueAndPendingListComeBackAfterARestart() throws Exception {
        DownloadTask t = queue(base + "/file/2000", "c/dl/kept.bin");
        waitFor(t);
        JobQueue.addPending(params(base + "/file/10", "c/dl/later.bin"));
        Settings.saveTasks();
        JobQueue.activeTasks = null;
        JobQueue.pendingTasks = null;
        assertTrue(Settings.loadTasks());
        DownloadTask back = (DownloadTask) JobQueue.activeTasks.elementAt(0);
        assertEquals(base + "/file/2000", back.url);
        assertEquals("kept.bin", back.getPath());
        assertEquals(2000, back.getTotal());
        assertTrue(back.isWaiting());
        assertEquals("c/dl/later.bin", ((String[]) JobQueue.pendingTasks.elementAt(0))[3]);
    }
}
