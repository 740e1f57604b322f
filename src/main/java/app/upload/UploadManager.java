/*
 * Runs upload-related network work on one background thread: uploading cached files, sending a
 * device report and fetching the remote config. Because the executor is single-threaded, queued
 * tasks run one at a time in submission order. Upload files are taken oldest first, and each is
 * encoded, posted and deleted only when the post reports success. Report and config responses go
 * to the given Handler at the front of its queue with message codes 304 and 305.
 */
package app.upload;

import app.log.AppLog;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.DataUtil;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UploadManager {

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler;
    /**
     * Set while a config fetch is queued or running so fetchConfigAsync skips queueing a second
     * one.
     */
    private boolean running = false;

    public UploadManager(Handler handler) {
        this.handler = handler;
    }

    private String fetchConfig() {
        String url = DataUtil.getConfigUrl();
        return CacheFiles.sendRequest(url, "");
    }

    /**
     * Returns null for what below 10; otherwise posts app and device details as JSON to the report
     * URL and returns the response, or null if building or sending throws.
     */
    private String buildReport(int what) {

        if (what < 10) return null;

        // The report name is the first four digits of what. For example, 30512 gives "3051"; a
        // shorter what is the whole name.
        String code = String.valueOf(what);
        String sname = code.substring(0, Math.min(4, code.length()));

        try {

            JSONObject wrap = new JSONObject();

            wrap.put("sname", sname);
            wrap.put("appver", AppUtil.getVersionCode() + "");
            wrap.put("model", Build.MODEL);
            wrap.put("brand", Build.BRAND);
            wrap.put("anver", Build.VERSION.RELEASE);
            wrap.put("apppkg", AppUtil.getPkgName());
            wrap.put("gaid", GlobalConfig.getInstance().getGaid());
            if (!TextUtils.isEmpty(DeviceInfo.getSimOperator())) {
                // mcc is the first three characters of the SIM operator code.
                wrap.put("mcc", DeviceInfo.getSimOperator().substring(0, 3));
            }
            wrap.put("lang", Locale.getDefault().getLanguage());
            wrap.put("gaid", GlobalConfig.getInstance().getGaid());

            String url = DataUtil.getReportUrl();
            String json = wrap.toString();
            return CacheFiles.sendRequest(url, json);

        } catch (Throwable e) {
            AppLog.LOG.e(Log.getStackTraceString(e));
        }

        return null;
    }

    public void uploadFiles() {
        executor.execute(new UploadTask());
    }

    class UploadTask implements Runnable {
        @Override
        public void run() {
            String dir = CachePaths.getUploadDir();
            List<File> uploadFiles = CacheFiles.listSortedFiles(dir);
            // listSortedFiles returns files oldest first, so uploads go out in modification order.
            if (uploadFiles.size() == 0) {
                AppLog.LOG.i("TEST: no upload file to upload");
                return;
            }
            long tid = 0;
            try {
                for (File file : uploadFiles) {
                    if (!file.isFile()) continue;
                    String name = file.getName();
                    String fileName = name.substring(name.lastIndexOf("/") + 1);
                    if (!fileName.contains("upload")) continue;
                    long size = file.length();
                    // Names are read as two prefix characters, the tid, then a hyphen; for example
                    // f_42-upload gives tid 42 and isFixed true. A name outside this form throws,
                    // which ends the whole loop and is reported against the last parsed tid.
                    tid = Long.parseLong(fileName.substring(2, fileName.indexOf('-')));
                    AppLog.LOG.i("TEST: file size " + size);
                    int index = CacheFiles.randomIndex();
                    boolean isFixed = fileName.startsWith("f_");
                    String data = CacheFiles.encodeFile(tid, file, index);
                    // count is the number of newline-separated parts of the encoded data.
                    int count = data.split("\n").length;
                    boolean success = CacheFiles.uploadData(isFixed, tid, data, count, index);
                    if (success) {
                        AppLog.LOG.i("Upload lines:" + count);
                        CacheFiles.deleteFile(file);
                    }
                }
            } catch (Exception e) {
                AppLog.LOG.e(Log.getStackTraceString(e));
                DataUtil.getTracker().step(tid, 112, "SubmitError:" + e.getMessage());
            }
        }
    }

    public void sendInfo(int what) {
        executor.execute(new InfoTask(what));
    }

    class InfoTask implements Runnable {
        private final int what;

        public InfoTask(int what) {
            this.what = what;
        }

        @Override
        public void run() {
            // A null result from buildReport is still delivered to the handler.
            String result = buildReport(what);
            Message message = handler.obtainMessage();
            message.what = 304;
            message.obj = result;
            handler.sendMessageAtFrontOfQueue(message);
        }
    }

    public void fetchConfigAsync() {
        if (running) {
            return;
        }
        running = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = fetchConfig();
                Message message = handler.obtainMessage();
                message.what = 305;
                message.obj = result;
                handler.sendMessageAtFrontOfQueue(message);
                // running is cleared only after the message is posted, so a new fetch can be
                // queued from then on.
                running = false;
            }
        });
    }

    public boolean isRunning() {
        return running;
    }

}
