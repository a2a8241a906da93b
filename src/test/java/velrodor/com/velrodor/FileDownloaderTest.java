/*
 * Robolectric tests that run FileDownloader against a local firmware server, which is hosted for
 * each test and stopped after it. The listener built by listener() records each state name, and
 * each error as "error <code>", into one shared list. When the state reaches connecting it runs a
 * given action, which is how the tests start a second download or cancel at a chosen moment.
 */
package velrodor.com.velrodor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppStart;
import stubs.FirmwareServer;

/** The firmware download's error path, its guard against a second download, and cancel. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    FirmwareServer server;
    FileDownloader downloader;
    /**
     * A copy-on-write list, so AppStart.runUntil can read it safely while the listener is still
     * appending to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppStart.host();
        downloader = new FileDownloader(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    FileDownloader.FileDownloaderListener listener(Runnable onConnecting) {
        return new FileDownloader.FileDownloaderListener() {
            public void onDFProgress(FileDownloader fd, int prc) { }
            public void onFDError(FileDownloader fd, int errorCode, String msg) { events.add("error " + errorCode); }
            public void onFDStateChange(FileDownloader fd, FileDownloader.State state) {
                events.add(state.name());
                if (state == FileDownloader.State.connecting) onConnecting.run();
            }
        };
    }

    @Test
    public void aMissingPackageEndsInAnHttpError() throws Exception {
        downloader.startDownload(server.url("missing.zip"), listener(() -> { }));
        assertTrue(AppStart.runUntil(() -> events.contains("error")));
        // The 404 arrives through onFDError before the error state, so waiting for "error" also
        // covers the code.
        assertEquals(List.of("connecting", "connected", "error 404", "error"), events);
        assertEquals(FileDownloader.State.error, downloader.getState());
    }

    @Test
    public void aSecondStartWhileDownloadingStartsNoSecondDownload() throws Exception {
        String url = server.url("velrodor_fw_1.0.5.zip");
        // The nested start runs inside the first download's connecting callback and records into
        // the same list, so a second download would add a second run of states.
        downloader.startDownload(url, listener(() -> downloader.startDownload(url, listener(() -> { }))));
        assertTrue(AppStart.runUntil(() -> events.contains("done")));
        // After done, the sleep gives any second download time to report before the list is
        // checked for exactly one run.
        Thread.sleep(300);
        assertEquals(List.of("connecting", "connected", "downloading", "done"), events);
    }

    @Test
    public void aCancelledDownloadIsNotDoneAndTheNextOneDownloadsWhole() throws Exception {
        String url = server.url("velrodor_fw_1.0.5.zip");
        // Cancelling at connecting makes the states end in idle with no done; four events make up
        // the whole expected run.
        downloader.startDownload(url, listener(downloader::cancel));
        assertTrue(AppStart.runUntil(() -> events.size() == 4));
        assertEquals(List.of("connecting", "connected", "downloading", "idle"), events);

        downloader.startDownload(url, listener(() -> { }));
        assertTrue(AppStart.runUntil(() -> events.contains("done")));
        // The next download's file must match the server's package byte for byte, so nothing of
        // the cancelled download remains in it.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/firmware-server/velrodor_fw_1.0.5.zip")),
                Files.readAllBytes(downloader.getTargetFile().toPath()));
    }
}
