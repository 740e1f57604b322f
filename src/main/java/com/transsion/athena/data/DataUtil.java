package com.transsion.athena.data;

import java.util.Arrays;
import java.util.List;

import app.log.AppLog;

public class DataUtil {

    /** Built-in 16-byte AES keys for uploads, used while no keys are configured. */
    public static final List<byte[]> defaultKeys = Arrays.asList(
            "Hq3vT8mZ1cX6pLw2".getBytes(),
            "Rb7nY4kD9sF2gJ5u".getBytes(),
            "Wm1eC6tA3zP8vN4q".getBytes());

    private static final Tracker tracker = new Tracker();
    /**
     * Null until setServer runs; the URLs then begin with "null".
     */
    private static String server;
    /**
     * Volatile, so a value set on one thread is seen on another.
     */
    private static volatile boolean networkError;

    /** The collection server's address, such as "https://host:port"; the host app sets it. */
    public static void setServer(String address) {
        server = address;
    }

    public static String getConfigUrl() {
        return server + "/config";
    }

    public static String getReportUrl() {
        return server + "/report";
    }

    public static String getUploadUrl(long tid) {
        // The tid is written in decimal: 123 gives server + "/upload/123".
        return server + "/upload/" + tid;
    }

    public static void setNetworkError(boolean error) {
        networkError = error;
    }

    public static void onBeforeUpload() {
        AppLog.LOG.i("upload starts, network error before: " + networkError);
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static class Tracker {
        /** Logs a step of a tid's upload. */
        public void step(long tid, int step, String message) {
            AppLog.LOG.i("tid " + tid + " step " + step + ": " + message);
        }
    }
}
