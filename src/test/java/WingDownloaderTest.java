/*
 * Tests the WingDownloader applet end to end against a loopback HTTP server and a DownloadPage
 * that holds a save folder and a queue of name/URL pairs. Each test opens the applet on its page,
 * clicks its buttons, and then checks three things: the files in the save folder, the calls the
 * page recorded, and the text and enabled state of the buttons. Results that arrive asynchronously
 * are polled with waitFor.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import netscape.javascript.JSObject;

class WingDownloaderTest {
    @TempDir Path tmp;
    HttpServer server;
    Path saveDir;
    byte[] small = "hello world\n".getBytes();
    /**
     * Filled in serve from Random(1), so every run serves the same bytes.
     */
    byte[] big = new byte[100_000];
    /**
     * Set when the /slow handler exits, whether its loop finished or a write failed.
     */
    AtomicBoolean slowEnded = new AtomicBoolean();

    @BeforeEach
    void serve() throws Exception {
        saveDir = Files.createDirectory(tmp.resolve("save"));
        new Random(1).nextBytes(big);
        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 asks for the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/small", ex -> { ex.sendResponseHeaders(200, small.length); ex.getResponseBody().write(small); ex.close(); });
        server.createContext("/big", ex -> { ex.sendResponseHeaders(200, big.length); ex.getResponseBody().write(big); ex.close(); });
        server.createContext("/slow", ex -> {
            // The declared length matches the loop, 10,000 chunks × 1000 bytes. At 20 ms per chunk
            // the whole body takes over 200 seconds, so within waitFor's 10 seconds the handler
            // ends only if the client disconnects.
            ex.sendResponseHeaders(200, 10_000_000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 10_000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception clientGone) {
            } finally {
                slowEnded.set(true);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The page must be registered before init, because init reads the save path and labels. With
     * null no window is registered, and the applet keeps its built-in texts, as the first test
     * checks.
     */
    static WingDownloader open(DownloadPage page) {
        WingDownloader applet = new WingDownloader();
        if (page != null)
            JSObject.setWindow(applet, page);
        applet.init();
        return applet;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test once ten seconds pass without the condition holding.
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Matches by prefix, so calls that carry arguments are counted too.
     */
    static long count(DownloadPage page, String call) {
        return page.calls.stream().filter(c -> c.startsWith(call)).count();
    }

    /**
     * Idle means start, choose and close are enabled, while stop and suspend are not.
     */
    static void assertIdle(WingDownloader applet) {
        assertTrue(applet.button_start.isEnabled() && applet.button_choose.isEnabled() && applet.button_close.isEnabled());
        assertFalse(applet.button_stop.isEnabled() || applet.button_suspend.isEnabled());
    }

    @Test
    void startTakesSavePathAndLabelsFromThePage() {
        DownloadPage page = new DownloadPage(saveDir.toString());
        page.labels.put("str_app_start", "Los");
        page.labels.put("str_app_close", "Zu");
        WingDownloader applet = open(page);
        assertEquals("Los", applet.button_start.getText());
        assertEquals("Zu", applet.button_close.getText());
        // No label is given for the stop button, so its default text stays.
        assertEquals("Stop", applet.button_stop.getText());
        assertEquals(saveDir.toString(), applet.m_chooser_path);
        assertTrue(applet.button_start.isEnabled());

        // A save path of "none" leaves start disabled.
        assertFalse(open(new DownloadPage("none")).button_start.isEnabled());

        WingDownloader alone = open(null);
        assertEquals("Choose Directory", alone.button_choose.getText());
        assertEquals("Suspend", alone.button_suspend.getText());
        assertFalse(alone.button_start.isEnabled());
    }

    @Test
    void chooseDirectoryTellsThePageAndEnablesStart() throws Exception {
        DownloadPage page = new DownloadPage("none");
        WingDownloader applet = open(page);
        // The click is queued on the event thread, so this thread stays free to find and answer
        // the chooser dialog.
        SwingUtilities.invokeLater(applet.button_choose::doClick);
        // A one-element array lets the lambda store the chooser it finds.
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor(() -> (chooser[0] = findChooser()) != null);
        // The chooser is a Swing component, so it is changed on the event thread and this thread
        // waits for that.
        EventQueue.invokeAndWait(() -> {
            chooser[0].setSelectedFile(saveDir.toFile());
            chooser[0].approveSelection();
        });
        waitFor(() -> page.calls.contains("setSavePath " + saveDir));
        waitFor(applet.button_start::isEnabled);
    }

    static JFileChooser findChooser() {
        // Returns the first showing dialog whose first content component is a JFileChooser, or
        // null while none is open yet.
        for (Window window : Window.getWindows())
            if (window.isShowing() && window instanceof javax.swing.JDialog dialog
                    && dialog.getContentPane().getComponentCount() > 0
                    && dialog.getContentPane().getComponent(0) instanceof JFileChooser chooser)
                return chooser;
        return null;
    }

    @Test
    void downloadSavesTheQueueInsideTheFolder() throws Exception {
        DownloadPage page = new DownloadPage(saveDir.toString(),
                "small.txt", url("/small"), "big.bin", url("/big"), "../outside.txt", url("/small"));
        WingDownloader applet = open(page);
        applet.button_start.doClick();
        // startDownload is recorded by the time the click returns, before any transfer finishes.
        assertTrue(page.calls.contains("startDownload"));
        waitFor(() -> page.calls.contains("stopDownload"));
        assertArrayEquals(small, Files.readAllBytes(saveDir.resolve("small.txt")));
        assertArrayEquals(big, Files.readAllBytes(saveDir.resolve("big.bin")));
        assertFalse(Files.exists(tmp.resolve("outside.txt")));
        assertTrue(count(page, "showDownloadProgress") > 0);
        assertEquals(3, count(page, "popDownloadFile()"));
        assertIdle(applet);
    }

    @Test
    void fileThePageRefusesIsNotWritten() throws Exception {
        // checkDownloadError answers "0" only for refused.txt; every other file gets the base
        // page's "1".
        DownloadPage page = new DownloadPage(saveDir.toString(), "refused.txt", url("/small"), "ok.txt", url("/small")) {
            @Override
            public Object call(String methodName, Object... args) {
                Object answer = super.call(methodName, args);
                return methodName.equals("checkDownloadError") && args[0].equals("refused.txt") ? new String("0") : answer;
            }
        };
        open(page).button_start.doClick();
        waitFor(() -> page.calls.contains("stopDownload"));
        assertFalse(Files.exists(saveDir.resolve("refused.txt")));
        assertArrayEquals(small, Files.readAllBytes(saveDir.resolve("ok.txt")));
    }

    @Test
    void suspendResumeAndStop() throws Exception {
        DownloadPage page = new DownloadPage(saveDir.toString(), "slow.bin", url("/slow"));
        WingDownloader applet = open(page);
        File file = saveDir.resolve("slow.bin").toFile();
        applet.button_start.doClick();
        // Waits until some bytes reach the file, so suspend hits a transfer in progress.
        waitFor(() -> file.length() > 0);

        applet.button_suspend.doClick();
        assertEquals("Resume", applet.button_suspend.getText());
        assertFalse(applet.button_stop.isEnabled());
        // Taken while suspended; growth past this point after resume shows that the transfer
        // continued.
        long suspendedAt = file.length();
        applet.button_suspend.doClick();
        assertEquals("Suspend", applet.button_suspend.getText());
        assertTrue(applet.button_stop.isEnabled());
        waitFor(() -> file.length() > suspendedAt);

        applet.button_stop.doClick();
        // Stopping updates the page and the buttons before the click returns.
        assertTrue(page.calls.contains("stopDownload"));
        assertIdle(applet);
        long length = file.length();
        // The handler can end this early only through a failed write after the applet dropped the
        // connection. Comparing lengths after that shows nothing more was written.
        waitFor(slowEnded::get);
        assertEquals(length, file.length());
    }

    @Test
    void closeTellsThePage() {
        DownloadPage page = new DownloadPage(saveDir.toString());
        open(page).button_close.doClick();
        // The page has no frame here, so this call is only recorded and does not exit.
        assertEquals("closeDownloadWindow", page.calls.get(page.calls.size() - 1));
    }
}
