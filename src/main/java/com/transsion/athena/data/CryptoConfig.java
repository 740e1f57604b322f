package com.transsion.athena.data;

public class CryptoConfig {

    /** The 16-byte AES key for files at rest. */
    public static byte[] aesKey = "k4Rq9TzW2mLx7VcN".getBytes();
}
