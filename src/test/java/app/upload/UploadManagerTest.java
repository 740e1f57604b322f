/*
 * Drives UploadManager against a CollectServer whose config sets zipThreshold to 5, with a
 * main-looper handler that stores each answer under its message code. The tests write record files
 * into the upload folder, run the upload, and then read back what the server stored to check
 * headers, counts, compression, encoding and which files stayed. Code 304 carries the report
 * answer and 305 the fetched config.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;
import com.transsion.athena.data.DataUtil;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.core.CoreUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import app.storage.crypto.RecordFile;
import stub.CollectServer;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    private static final String CONFIG = "{\"code\":0,\"zipThreshold\":5}";

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;
    /**
     * This map is filled by handleMessage, which runs on the test thread only while await idles
     * the main looper.
     */
    private final Map<Integer, Object> messages = new HashMap<>();
    private UploadManager manager;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // No active network: a failed send ends without asking the DNS-over-HTTPS service.
        shadowOf((ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        File config = data.newFile("config.json");
        Files.write(config.toPath(), CONFIG.getBytes());
        server = CollectServer.start(0, data.getRoot(), config);
        DataUtil.setServer("http://127.0.0.1:" + server.getAddress().getPort());
        manager = new UploadManager(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.put(msg.what, msg.obj);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Object await(int what) throws InterruptedException {
        // Each pass idles the main looper so that posted messages are delivered, for up to about
        // ten seconds. remove lets the same code be awaited again, and the result is null if the
        // code never arrived.
        for (int i = 0; i < 1000 && !messages.containsKey(what); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return messages.remove(what);
    }

    /** Runs the upload task; the report that is queued after it answers once it has ended. */
    private void upload() throws InterruptedException {
        manager.uploadFiles();
        manager.sendInfo(30512);
        await(304);
    }

    private static File records(String name, long modified, String... records) {
        File file = new File(CachePaths.getUploadDir(), name);
        for (String record : records) {
            // A new RecordFile is made for each record, but writeRecord rereads the file first, so
            // each call appends to what is already there.
            new RecordFile(file.getPath()).writeRecord(record);
        }
        // The time is set after writing, because each write changes it, and listSortedFiles orders
        // files by it.
        file.setLastModified(modified);
        return file;
    }

    private Properties stored(String recordId) throws Exception {
        // The server names each stored upload after its record-id header, and these tests expect
        // the record-id to equal the tid.
        File[] files = new File(data.getRoot(), "uploads").listFiles();
        for (File file : files) {
            if (file.getName().startsWith(recordId + "-")) {
                Properties stored = new Properties();
                stored.load(new FileInputStream(file));
                return stored;
            }
        }
        throw new AssertionError("no upload of " + recordId);
    }

    @Test
    public void uploadsEncodedFilesWithHeadersAndDeletesThem() throws Exception {
        AppConfig.getInstance().putConfig(123, 0);
        AppConfig.getInstance().putConfig(456, 1);
        // 5 KB and more go gzip-compressed
        String big = new String(new char[5120]).replace('\0', 'x');
        records("f_123-upload", 1000000, "{\"n\":1}", big);
        records("n_456-upload", 2000000, "{\"n\":3}");
        // A file without the -upload suffix is not sent, so after the run only f_123-kept may
        // remain.
        File other = records("f_123-kept", 3000000, "{\"n\":4}");

        upload();
        assertEquals(Arrays.asList(other), CacheFiles.listSortedFiles(CachePaths.getUploadDir()));
        Properties fixed = stored("123");
        // For f_123, the f_ prefix gives fixed=1 and the two records give count=2. At level 0 the
        // records go out as they are.
        assertEquals(Arrays.asList("1", "2", "0", "1", "{\"n\":1}\n" + big), Arrays.asList(fixed.getProperty("fixed"),
                fixed.getProperty("count"), fixed.getProperty("encrypt-level"), fixed.getProperty("gzip"),
                fixed.getProperty("data")));
        Properties encrypted = stored("456");
        // n_456 gives fixed=0. At level 1 its body is under 5 KB, so gzip=0.
        assertEquals(Arrays.asList("0", "1", "1", "0"), Arrays.asList(encrypted.getProperty("fixed"),
                encrypted.getProperty("count"), encrypted.getProperty("encrypt-level"), encrypted.getProperty("gzip")));
        // The encrypt-index header is one more than the key index that encodeFile takes.
        int index = Integer.parseInt(encrypted.getProperty("encrypt-index")) - 1;
        File check = records("n_456-check", 4000000, "{\"n\":3}");
        // Encoding the same record again with that index must reproduce the sent data, since the
        // same key and IV give the same output.
        assertEquals(encrypted.getProperty("data"), CacheFiles.encodeFile(456, check, index));
    }

    @Test
    public void keepsFilesOfUnknownTidOrFailedUpload() throws Exception {
        // Tid 999 has no registered config, so its file is left in place.
        File unknown = records("f_999-upload", 1000000, "{\"n\":1}");
        upload();
        assertTrue(unknown.exists());
        assertTrue(unknown.delete());

        AppConfig.getInstance().putConfig(123, 0);
        File failed = records("f_123-upload", 2000000, "{\"n\":2}");
        // With the server stopped the send fails, and the file must survive for a later attempt.
        server.stop(0);
        upload();
        assertTrue(failed.exists());
    }

    @Test
    public void sendsReport() throws Exception {
        manager.sendInfo(30512);
        // The report's answer arrives as the response body under code 304.
        assertEquals("{\"code\":0}", await(304));
        // For code 30512, the server stored the report under the sname 3051 that the report
        // carries.
        String report = new String(Files.readAllBytes(new File(data.getRoot(), "reports/3051.json").toPath()));
        assertTrue(report, report.contains("\"sname\":\"3051\""));
        // A code of two or three digits is its own name
        manager.sendInfo(305);
        assertEquals("{\"code\":0}", await(304));
        assertTrue(new File(data.getRoot(), "reports/305.json").exists());
    }

    @Test
    public void fetchesConfig() throws Exception {
        manager.fetchConfigAsync();
        // isRunning already reads true right after the call returns, before any answer has been
        // delivered.
        assertTrue(manager.isRunning());
        // The config comes back unchanged as the message for code 305.
        assertEquals(CONFIG, await(305));
    }
}
