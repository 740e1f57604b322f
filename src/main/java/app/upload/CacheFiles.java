/*
 * Helpers for the upload pipeline over a cache directory of record files: they read a record file,
 * optionally AES-encrypt and Base64 it, post it with metadata headers, and delete files after
 * upload or during trimming. Files are gathered recursively and sorted oldest first by
 * modification time, which trimFiles relies on to remove the oldest numbered files first. The key
 * index chosen by randomIndex must be passed to both encodeFile and uploadData so the
 * encrypt-index header matches the key used. Network callbacks update the network-error flag in
 * DataUtil.
 */
package app.upload;

import app.storage.crypto.AesCipher;
import app.storage.crypto.RecordFile;
import app.net.http.RequestBuilder;
import app.net.http.ResponseCallback;

import app.log.AppLog;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.transsion.athena.data.DataUtil;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CacheFiles {

    /**
     * Matches the first run of digits in a file name; trimFiles uses it to read a file's number.
     */
    private static Pattern digitPattern;
    static {
        digitPattern = Pattern.compile("\\d+");
    }


    /**
     * Picks a key index as the current time in milliseconds modulo the key count, using the
     * configured keys when there are any and the default keys otherwise; for example, a clock
     * value ending in 1003 with 4 keys gives 1003 % 4 = 3.
     */
    public static int randomIndex() {
        if (GlobalConfig.getInstance().keys.size() > 0) {
            return  (int) (System.currentTimeMillis() % GlobalConfig.getInstance().keys.size());
        }
        return (int) (System.currentTimeMillis() % DataUtil.defaultKeys.size());
    }


    /**
     * Returns the whole record file as text, either plain or AES-encrypted and Base64-encoded
     * without line breaks, depending on the encrypt level configured for configId; a missing file
     * yields an empty string.
     */
    public static String encodeFile(long configId, File file, int index) {

        if(!file.exists()) return "";

        RecordFile recordFile = new RecordFile(file.getPath());

        byte[] bytes;

        // Configured keys take priority over the default keys, the same choice randomIndex makes,
        // so an index from randomIndex stays in range for this list.
        if (GlobalConfig.getInstance().keys.size() > 0) {
            bytes =  GlobalConfig.getInstance().keys.get(index);
        }
        else {
            bytes = DataUtil.defaultKeys.get(index);
        }
        AesCipher aesCipher = new AesCipher(bytes);
        String contents = recordFile.readAll();
        int encryptType = AppConfig.getInstance().findConfigByTid(configId).getEncryptConfig().getEncryptLevel();
        // Level 0 returns the records unencrypted; any other level encrypts them with the chosen
        // key.
        if (encryptType == 0) {
            return contents;
        }
        else {
            return Base64.encodeToString(aesCipher.encrypt(contents), Base64.NO_WRAP);
        }
    }

    /**
     * Tries to delete each file under path at any depth, leaving the directories themselves in
     * place.
     */
    public static void clearDirectory(String path) {
        File file = new File(path);
        clearDirectoryFiles(file);
    }

    /**
     * A null, missing or non-directory file is ignored.
     */
    private static void clearDirectoryFiles(File file) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            return;
        }
        for (File son : file.listFiles()) {
            if (son.isFile()) {
                deleteFile(son);
            } else if (son.isDirectory()) {
                clearDirectoryFiles(son);
            }
        }
    }

    /**
     * Sums the lengths of all regular files below path, recursively; a null, missing or
     * non-directory path gives 0.
     */
    static long getDirectorySize(String path) {
        if (path == null) {
            return 0;
        }
        File file = new File(path);
        return sumFileSizes(file);
    }

    private static long sumFileSizes(File file) {
        if (file == null || !file.exists() || !file.isDirectory() || file.listFiles() == null) {
            return 0;
        }
        long sum = 0;
        for (File son : file.listFiles()) {
            if (son.isFile()) {
                sum += son.length();
            } else if (son.isDirectory()) {
                sum += sumFileSizes(son);
            }
        }
        return sum;
    }

    /**
     * Walks files oldest first and deletes those whose first digit run in the name is above 10
     * until at least space bytes have been counted off; files with no digits get -1 and are kept.
     * For example, with space 500 and oldest eligible files of 300 and 400 bytes, both are deleted
     * and space ends at -200, so later files stay.
     */
    static void trimFiles(String path, long space) {
        for (File son : listSortedFiles(path)) {
            if (son.isFile()) {
                Matcher m = digitPattern.matcher(son.getName());
                int number = -1;
                if (m.find()) {
                    number = Integer.valueOf(m.group());
                }
                if (space > 0 && number > 10) {
                    space -= son.length();
                    deleteFile(son);
                }
            }
        }
    }

    /**
     * Deletes the file, locking it first unless it lies in the app's files directory.
     */
    static boolean deleteFile(final File file) {

        // Renaming to the current time in milliseconds removes the original name first; the return
        // value reports only whether the renamed file was then deleted, so a failed rename gives
        // false.
        if (file.getParent().contains(CoreUtil.getContext().getFilesDir().getPath())) {
            String s = file.getParent() + File.separator + System.currentTimeMillis();
            File newFile = new File(s);
            file.renameTo(newFile);
            return newFile.delete();
        }

        RandomAccessFile raf = null;
        FileChannel lockFileChannel = null;
        FileLock lockFileLock = null;
        try {
            raf = new RandomAccessFile(file.getPath(), "rw");
            lockFileChannel = raf.getChannel();
            // lock() blocks until an exclusive lock on the whole file is held, so the rename and
            // delete wait for any other holder of that lock.
            lockFileLock = lockFileChannel.lock();
            String s = file.getParent() + File.separator + System.currentTimeMillis();
            File newFile = new File(s);
            file.renameTo(newFile);
            return newFile.delete();
        } catch (Exception e) {
            AppLog.LOG.i("复制单个文件操作出错");
            e.printStackTrace();
        } finally {
            try {
                if (lockFileLock != null) {
                    lockFileLock.release();
                }
            } catch (IOException e) {
                AppLog.LOG.i("File to release file lock");
            }
            try {
                if (lockFileChannel != null) {
                    lockFileChannel.close();
                }
            } catch (IOException e) {
                AppLog.LOG.i("File to release file channel");
            }
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                AppLog.LOG.i("File to release file RandomAccessFile");
            }
        }
        // Reached only after an exception in the try block.
        return false;
    }

    /**
     * Returns all regular files under path sorted by last-modified time, oldest first;
     * Collections.sort is stable, so equal times keep their collected order. A null path gives
     * null, and a sort failure is logged and the unsorted list returned.
     */
    public static List<File> listSortedFiles(String path) {
        List<File> files = collectFiles(path, new ArrayList<File>());
        if (files != null && files.size() > 0) {
            try {
                Collections.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        int num = 0;
                        if(f1.lastModified() < f2.lastModified())
                            num = -1;
                        else if(f1.lastModified() == f2.lastModified())
                            num = 0;
                        else
                            num = 1;
                        return num;
                    }
                });
            }catch(Exception e){
                AppLog.LOG.e(Log.getStackTraceString(e));
            }
        }
        return files;
    }

    /**
     * Appends every non-directory entry under path, at any depth, to files and returns that same
     * list; a path that is not a directory adds nothing.
     */
    public static List<File> collectFiles(String path, List<File> files) {
        if (path == null) {
            return null;
        }
        File folder = new File(path);
        if (folder.isDirectory()) {
            for (File son : folder.listFiles()) {
                if (son.isDirectory()) {
                    collectFiles(son.getAbsolutePath(), files);
                } else {
                    files.add(son);
                }
            }
        }
        return files;
    }

    /**
     * Posts json to url with a 30 s connect and 20 s read timeout and returns whatever onSuccess
     * stored in results[0], which starts as an empty string. A null json is sent as an empty body.
     * onFailure clears the network-error flag while onError sets it.
     */
    static String sendRequest(String url, String json) {

        // A one-element array lets the anonymous callback write the result, since captured locals
        // must be effectively final.
        final String[] results = {""};

        if (json == null) json = "";

        RequestBuilder
                .post(json)
                .setUrl(url)
                .putHeader("accept", "*/*")
                .putHeader("Content-Length", String.valueOf(json.length()))
                .setReadTimeout(20 * 1000)
                .setConnectTimeout(30 * 1000)
                .build().send(new ResponseCallback() {
            @Override
            public void onSuccess(int code, String response) {
                results[0] = response;
                DataUtil.setNetworkError(false);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                DataUtil.setNetworkError(false);
            }

            @Override
            public void onError(int code, String errorMsg) {
                DataUtil.setNetworkError(true);
            }
        });

        return results[0];
    }

    /**
     * Posts one encoded file to the upload URL for configId with headers for fixed mode, record
     * id, line count, body MD5, encrypt level and key index, and returns true when the response
     * JSON has code 0.
     */
    static boolean uploadData(boolean isFixed, final long configId, final String data,
                              final int count, int index) {
        final boolean[] success = {false};
        AppLog.LOG.i(String.format(Locale.ENGLISH, "post tid: %d data: %s", configId, data));
        AppLog.LOG.json(data);
        AppLog.LOG.i(DataUtil.getUploadUrl(configId));
        final RequestBuilder requestBuilder = RequestBuilder
                .post(data)
                .setUrl(DataUtil.getUploadUrl(configId))
                .putHeader("accept", "*/*")
                .setReadTimeout(20 * 1000)
                .setConnectTimeout(30 * 1000);
        // Bodies at or above the zip threshold, given in kilobytes, are gzipped; for example a
        // threshold of 4 compares data.length() against 4096 characters.
        requestBuilder.setGzip(GlobalConfig.getInstance().getZipThreshold() * 1024L <= data.length());
        if (GlobalConfig.getInstance().getZipThreshold() * 1024L <= data.length()) {
            requestBuilder.putHeader("Accept-Encoding", "gzip, deflate");
            AppLog.LOG.i("Upload zip data");
        }
        else {
            requestBuilder.putHeader("Accept-Encoding", "text/example");
            AppLog.LOG.i("Upload normal data");
        }
        if (isFixed) {
            requestBuilder.putHeader("fixed", "1");
        }
        else {
            requestBuilder.putHeader("fixed", "0");
        }
        requestBuilder.putHeader("record-id", configId + "");
        requestBuilder.putHeader("count", count + "");
        requestBuilder.putHeader("ver", "1.2.18.08");
        // md5 returns an empty string when hashing fails, which is sent as the value error.
        if (TextUtils.isEmpty(md5(data))) {
            requestBuilder.putHeader("md5", "error");
        }
        else {
            requestBuilder.putHeader("md5", md5(data));
        }
        DataUtil.onBeforeUpload();
        int encryptLevel = AppConfig.getInstance().findConfigByTid(configId).getEncryptConfig().getEncryptLevel();
        requestBuilder.putHeader("encrypt-level", encryptLevel + "");
        // index is zero-based in the key list, so the header carries index + 1; index 0 is sent as
        // 1.
        requestBuilder.putHeader("encrypt-index", index + 1 + "");

        // success[0] is set only by onSuccess when the body parses as JSON and optInt("code") is
        // 0, which it also is when the field is absent; a non-JSON body is caught and leaves it
        // false.
        requestBuilder.build().send(new ResponseCallback() {
            @Override
            public void onSuccess(int code, String response) {
                try {
                    if (response != null && !TextUtils.isEmpty(response)) {
                        AppLog.LOG.i(configId + " response is:" + response);
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.optInt("code") == 0) {
                            AppLog.LOG.i(String.format(Locale.ENGLISH, "post tid: %s success!", configId));
                            DataUtil.getTracker().step(configId, 108, "success");
                            success[0] = true;
                        } else {
                            AppLog.LOG.i(response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataUtil.setNetworkError(false);
            }

            @Override
            public void onFailure(int code, String errorMsg) {
                DataUtil.setNetworkError(false);
            }

            @Override
            public void onError(int code, String errorMsg) {
                DataUtil.setNetworkError(true);
            }
        });
        return success[0];
    }

    /**
     * Returns the record count reported by RecordFile, or 0 when the file is missing or reading
     * throws.
     */
    static int countLines(File file) {
        try {
            if (!file.exists()) return 0;

            RecordFile recordFile = new RecordFile(file.getPath());
            return recordFile.getCount();
        }catch(Exception e){
            AppLog.LOG.e(Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Hex-encodes the MD5 of the UTF-8 bytes of s as 32 lowercase characters, padding each byte to
     * two digits so 0x0a becomes 0a; returns an empty string if MD5 or UTF-8 is unavailable.
     */
    public static String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                if (Integer.toHexString(0xFF & messageDigest[i]).length() == 1) {
                    hexString.append("0").append(Integer.toHexString(0xFF & messageDigest[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                }
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {

        } catch (UnsupportedEncodingException e) {

        }
        return "";
    }

    /**
     * Copies the records of oldPath into newPath through RecordFile; nothing happens when oldPath
     * is missing, and any exception is logged and swallowed.
     */
    public static void copyFile(final String oldPath, final String newPath) {
        try {
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                File newfile = new File(newPath);
                // A new target is made readable and writable by its owner before the records are
                // copied in.
                if (!newfile.exists()) {
                    newfile.createNewFile();
                    newfile.setReadable(true, true);
                    newfile.setWritable(true, true);
                }
                RecordFile src = new RecordFile(oldPath);
                RecordFile dst = new RecordFile(newPath);
                String data = src.readAll();
                dst.writeRecord(data);
            }
        } catch (Exception e) {
            AppLog.LOG.i("复制单个文件操作出错");
            e.printStackTrace();
        }
    }
}
