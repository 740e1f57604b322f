/*
 * Runs one end-to-end upload against a collection server. It registers tid 123 at encrypt level 1
 * and writes three records into that tid's upload file. It then starts a config fetch, a report
 * and an upload through UploadManager, whose answers come back as messages on the main looper.
 * Finally it pumps that looper until two distinct message codes have arrived and the upload folder
 * is empty, or until about ten seconds pass, and prints how many files remain.
 */
package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.transsion.athena.data.DataUtil;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.core.CoreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.storage.crypto.RecordFile;
import app.upload.CachePaths;
import app.upload.UploadManager;

/**
 * The library's example, with Robolectric as the host app. It is left out of the test run; with
 * the stand-in collection server started, run it with
 * {@code mvn -B test -Dtest=UploadExample -Dcollect.server=http://127.0.0.1:8080}.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {

    @Test
    public void run() throws Exception {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        DataUtil.setServer(System.getProperty("collect.server", "http://127.0.0.1:8080"));
        AppConfig.getInstance().putConfig(123, 1);
        RecordFile records = new RecordFile(CachePaths.getUploadDir() + File.separator + "f_123-upload");
        records.writeRecord("{\"event\":\"open\"}");
        records.writeRecord("{\"event\":\"click\"}");
        records.writeRecord("{\"event\":\"close\"}");

        final Map<Integer, Object> answers = new ConcurrentHashMap<>();
        UploadManager manager = new UploadManager(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message " + msg.what + ": " + msg.obj);
                answers.put(msg.what, String.valueOf(msg.obj));
            }
        });
        manager.fetchConfigAsync();
        manager.sendInfo(30512);
        manager.uploadFiles();

        File dir = new File(CachePaths.getUploadDir());
        // Robolectric's main looper only delivers messages when it is idled, so the handler sees
        // nothing unless this loop pumps it. The loop stops once two message codes have arrived
        // and no record file is left.
        for (int i = 0; i < 1000 && (answers.size() < 2 || dir.list().length > 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("upload: " + dir.list().length + " of 1 record files left in " + dir);
    }
}
