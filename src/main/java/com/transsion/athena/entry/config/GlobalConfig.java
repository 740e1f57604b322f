package com.transsion.athena.entry.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalConfig {

    private static final GlobalConfig instance = new GlobalConfig();

    /** Configured 16-byte AES keys for uploads; empty until the host app adds some. */
    public final List<byte[]> keys = new CopyOnWriteArrayList<>();
    private int zipThreshold = 5;
    /**
     * Empty, not null, until setGaid.
     */
    private String gaid = "";

    public static GlobalConfig getInstance() {
        return instance;
    }

    /** Uploads of this many kilobytes or more are sent gzip-compressed. */
    public int getZipThreshold() {
        return zipThreshold;
    }

    public void setZipThreshold(int kilobytes) {
        zipThreshold = kilobytes;
    }

    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }
}
