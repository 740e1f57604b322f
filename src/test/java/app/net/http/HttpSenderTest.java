/*
 * Checks RequestBuilder and the request it builds against a CollectServer started on a free
 * loopback port for each test, with a config file whose content is {"code":0}. The send helper
 * reads the result as soon as send returns, so these tests rely on send calling back before it
 * returns. The cases cover a success with its body, an HTTP failure status, a refused connection,
 * a gzip body, and sending with a separate host name.
 */
package app.net.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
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
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import app.upload.CacheFiles;
import stub.CollectServer;

@RunWith(RobolectricTestRunner.class)
public class HttpSenderTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // No active network: a failed send ends without asking the DNS-over-HTTPS service.
        shadowOf((ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        File config = data.newFile("config.json");
        Files.write(config.toPath(), "{\"code\":0}".getBytes());
        // Port 0 lets the server pick a free port, and base is built from the port it actually
        // got.
        server = CollectServer.start(0, data.getRoot(), config);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** What the callback got, as "success 200 body", "failure 404" or "error -1". */
    private static String send(RequestBuilder request) {
        // A one-element array lets the anonymous callback store a result that the method then
        // returns. "none" stays only if no callback ran before send returned.
        final String[] result = {"none"};
        request.build().send(new ResponseCallback() {
            @Override
            public void onSuccess(int code, String response) {
                result[0] = "success " + code + " " + response;
            }

            @Override
            public void onFailure(int code, String response) {
                result[0] = "failure " + code;
            }

            @Override
            public void onError(int code, String cause) {
                result[0] = "error " + code;
            }
        });
        return result[0];
    }

    @Test
    public void postAnswersSuccessOrFailure() {
        assertEquals("success 200 {\"code\":0}", send(RequestBuilder.post("").setUrl(base + "/config")));
        // The server has no /missing context, so HttpServer's own 404 arrives through onFailure,
        // and the helper records only the code.
        assertEquals("failure 404", send(RequestBuilder.post("").setUrl(base + "/missing")));
    }

    @Test
    public void gzipBodyArrivesCompressed() throws Exception {
        String body = "{\"n\":1}\n{\"n\":2}";
        // The md5 is taken over the uncompressed body. The server gunzips before comparing, so a
        // match shows that the compression happened after hashing.
        String md5 = CacheFiles.md5(body);
        assertEquals("success 200 {\"code\":0}", send(RequestBuilder.post(body).setUrl(base + "/upload/7")
                .putHeader("record-id", "7").putHeader("md5", md5).setGzip(true)));

        Properties stored = new Properties();
        // The server names the stored file after the record-id, a dash and the md5, so this file
        // exists only if the server accepted the md5.
        stored.load(new FileInputStream(new File(data.getRoot(), "uploads/7-" + md5 + ".properties")));
        // gzip=1 means the body arrived starting with the gzip magic bytes, so setGzip(true)
        // compressed it on the wire. data holds the text after the server gunzipped it.
        assertEquals("1", stored.getProperty("gzip"));
        assertEquals(body, stored.getProperty("data"));
    }

    @Test
    public void failedSendWithoutNetworkEndsInError() throws Exception {
        // Binding and then closing a socket yields a port that most likely has no listener, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // A refused connection gives onError with -1 rather than onFailure, because no HTTP status
        // ever came back.
        assertEquals("error -1", send(RequestBuilder.post("").setUrl("http://127.0.0.1:" + closed.getLocalPort() + "/config")));
    }

    @Test
    public void sendWithHostReachesTheAddress() {
        final String[] result = {"none"};
        RequestBuilder.post("").setUrl(base + "/config").putHeader("host", "collect.example").build()
                .sendWithHost(new ResponseCallback() {
                    @Override
                    public void onSuccess(int code, String response) {
                        result[0] = response;
                    }

                    @Override
                    public void onFailure(int code, String response) {
                    }

                    @Override
                    public void onError(int code, String cause) {
                    }
                }, "collect.example");
        assertEquals("{\"code\":0}", result[0]);
    }
}
