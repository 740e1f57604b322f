/*
 * Stores strings in files as AES-CBC ciphertext and reads them back with the key in
 * CryptoConfig.aesKey. saveEncrypted encrypts the string's UTF-8 bytes and writes them to a path.
 * readDecrypted reads a whole file and decrypts it. Each direction builds its Cipher once, on
 * first use, and keeps it in a static field. The key seen on that first call is therefore used for
 * every later call in the process.
 */
package app.storage.crypto;

import android.util.Log;

import com.transsion.athena.data.CryptoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.log.AppLog;

public class FileCipher {

    /**
     * Created on first use and reused. doFinal returns a Cipher to its initialized state, so the
     * same instance can process the next string.
     */
    private   static Cipher   encryptCipher;
    private   static Cipher   decryptCipher;

    private  static  byte[] encryptString(byte[] key,String originStr)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (encryptCipher==null) {
            SecretKeySpec securekey = new SecretKeySpec(key, "AES");
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Encryption and decryption share the same fixed IV, so files written here can be read back
            encryptCipher.init(Cipher.ENCRYPT_MODE, securekey,new IvParameterSpec("abcdefghijk1mnop".getBytes()));

        }
        // Stays empty if doFinal fails, so saveEncrypted then writes an empty file.
        byte[] encrypt = new byte[0];
        try {
            encrypt = encryptCipher.doFinal(originStr.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypt;
    }


    private static  byte[] decryptBytes(byte[] key,byte[] encrypted)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
    {
        if(decryptCipher==null)
        {
            SecretKeySpec securekey = new SecretKeySpec(key, "AES");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, securekey,new IvParameterSpec("abcdefghijk1mnop".getBytes()));

        }
        // Stays empty when decryption fails, for example on bad padding from a wrong key or a
        // truncated file, so readDecrypted returns "".
        byte[] result = new byte[0];
        try {
            result = decryptCipher.doFinal(encrypted);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static  void saveEncrypted(String  path,String content) {
        // With no key, nothing is written and no error is reported.
        if (CryptoConfig.aesKey!=null)
        {
            byte[] result;
            try {
                result = encryptString(CryptoConfig.aesKey,content);
            }catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            AppLog.LOG.i("bufferSave "+path);
            FileOutputStream fout = null;
            try {
                // Opening with FileOutputStream truncates an existing file before the ciphertext
                // is written.
                fout = new FileOutputStream(path);
                fout.write(result);
            }catch (Exception e) {
               AppLog.LOG.e(Log.getStackTraceString(e));
            }finally {
                if(fout!=null)
                {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


        }

    }

    public  static String readDecrypted(File file) {

        // A missing file gives the same "" as a failed decryption, so callers cannot tell the two
        // apart.
        if(!file.exists())
        {
            return "";
        }

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);

            // The buffer is sized from available() and filled by one read call; for a regular file
            // this is the remaining length.
            byte[] buffer = new byte[fin.available()];
            fin.read(buffer);
            // Decodes with the platform default charset, while saveEncrypted encoded with UTF-8.
            return new String(decryptBytes(CryptoConfig.aesKey,buffer));
        }catch (Exception e) {
            AppLog.LOG.e(Log.getStackTraceString(e));
        }finally {
            if(fin!=null)
            {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

}
