package com.transsion.athena.entry.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    /**
     * Concurrent map, so tids may be registered and looked up from different threads.
     */
    private final Map<Long, TidConfig> configs = new ConcurrentHashMap<>();

    public static AppConfig getInstance() {
        return instance;
    }

    /** Registers the config of a tid; its files are encrypted for upload at encryptLevel. */
    public void putConfig(long tid, int encryptLevel) {
        // A second call for the same tid replaces its earlier config.
        configs.put(tid, new TidConfig(new EncryptConfig(encryptLevel)));
    }

    /** The tid's config, or null when the app registered none. */
    public TidConfig findConfigByTid(long tid) {
        // Boxed Long key: an int tid widens to long and still matches.
        return configs.get(tid);
    }

    public static class TidConfig {
        private final EncryptConfig encryptConfig;

        TidConfig(EncryptConfig encryptConfig) {
            this.encryptConfig = encryptConfig;
        }

        public EncryptConfig getEncryptConfig() {
            return encryptConfig;
        }
    }

    public static class EncryptConfig {
        private final int encryptLevel;

        EncryptConfig(int encryptLevel) {
            this.encryptLevel = encryptLevel;
        }

        public int getEncryptLevel() {
            return encryptLevel;
        }
    }
}
