/*
 * Checks the CacheFiles helpers on the Robolectric app's files folder. It covers directory size
 * and age-ordered listing through subfolders, trimming to a budget, clearing, deleting, copying
 * record files, counting lines, and encoding a record file for upload by encrypt level and key
 * index. tearDown empties GlobalConfig's keys because the last test adds one, and that singleton
 * would otherwise carry it into other tests.
 */
package app.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.transsion.athena.data.DataUtil;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.athena.entry.config.GlobalConfig;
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
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.storage.crypto.RecordFile;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    @Rule
    public TemporaryFolder outside = new TemporaryFolder();
    private File filesDir;

    @Before
    public void setUp() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        filesDir = CoreUtil.getContext().getFilesDir();
    }

    @After
    public void tearDown() {
        GlobalConfig.getInstance().keys.clear();
    }

    private static File file(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        // Every file holds exactly four bytes, so a directory's size is four times its file count.
        Files.write(file.toPath(), "1234".getBytes());
        // The modification time sets the order that listSortedFiles returns, oldest first.
        file.setLastModified(modified);
        return file;
    }

    private static String decrypt(byte[] key, String sent) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("abcdefghijk1mnop".getBytes()));
        // This undoes the encoding that encodeFile's output must have for the asserts to pass:
        // Base64 without line breaks over AES/CBC/PKCS5 ciphertext with the same IV as AesCipher.
        return new String(cipher.doFinal(Base64.decode(sent, Base64.NO_WRAP)), "UTF-8");
    }

    @Test
    public void keepsCacheInBounds() throws Exception {
        File dir = new File(filesDir, "cache");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        File oldest = file(dir, "12_a", 1000000);
        File small = file(dir, "7_b", 2000000);
        File nested = file(sub, "15_c", 3000000);
        File newest = file(dir, "20_d", 4000000);
        // Four files of 4 bytes, one of them inside sub, give 16, so the size includes nested
        // files.
        assertEquals(16, CacheFiles.getDirectorySize(dir.getPath()));
        // Files are ordered by modification time across folders, so nested falls between small and
        // newest.
        assertEquals(Arrays.asList(oldest, small, nested, newest), CacheFiles.listSortedFiles(dir.getPath()));

        // 12_a spends 4 of the budget of 5, 7_b is not over 10, 15_c spends the rest, 20_d stays.
        CacheFiles.trimFiles(dir.getPath(), 5);
        assertEquals(Arrays.asList(small, newest), CacheFiles.listSortedFiles(dir.getPath()));

        CacheFiles.clearDirectory(dir.getPath());
        assertEquals(0, CacheFiles.getDirectorySize(dir.getPath()));
        // clearDirectory removes the files but keeps the folders, including sub.
        assertTrue(sub.isDirectory());
    }

    @Test
    public void deletesFileOutsideTheAppsFilesFolder() throws Exception {
        File file = file(outside.getRoot(), "12_a", 1000000);
        // deleteFile also removes a file outside getFilesDir and reports true.
        assertTrue(CacheFiles.deleteFile(file));
        assertEquals(0, outside.getRoot().list().length);
    }

    @Test
    public void copiesRecordFileAndCountsRecords() throws Exception {
        File source = new File(filesDir, "f_1-upload");
        RecordFile records = new RecordFile(source.getPath());
        records.writeRecord("{\"n\":1}");
        records.writeRecord("{\"n\":2}");
        File copy = new File(filesDir, "copy");

        CacheFiles.copyFile(source.getPath(), copy.getPath());
        assertEquals("{\"n\":1}\n{\"n\":2}", new RecordFile(copy.getPath()).readAll());
        // The copy holds the same two records, so countLines gives 2. A missing file gives 0
        // rather than throwing.
        assertEquals(2, CacheFiles.countLines(copy));
        // The copy must not be writable by other users.
        assertFalse(Files.getPosixFilePermissions(copy.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals(0, CacheFiles.countLines(new File(filesDir, "missing")));
    }

    @Test
    public void encodesAsIsAtLevelZeroElseAesWithTheChosenKey() throws Exception {
        AppConfig.getInstance().putConfig(1, 0);
        AppConfig.getInstance().putConfig(2, 1);
        File file = new File(filesDir, "f_1-upload");
        new RecordFile(file.getPath()).writeRecord("r1");
        new RecordFile(file.getPath()).writeRecord("r2");

        // Tid 1 is at level 0, so the records are returned as they are and the key index plays no
        // part. A missing file gives an empty string.
        assertEquals("r1\nr2", CacheFiles.encodeFile(1, file, 0));
        assertEquals("", CacheFiles.encodeFile(1, new File(filesDir, "missing"), 0));

        // With no keys configured, randomIndex picks a position in DataUtil.defaultKeys, and the
        // key at that position must decrypt what encodeFile produced for tid 2 at level 1.
        int index = CacheFiles.randomIndex();
        assertTrue(index >= 0 && index < DataUtil.defaultKeys.size());
        assertEquals("r1\nr2", decrypt(DataUtil.defaultKeys.get(index), CacheFiles.encodeFile(2, file, index)));

        byte[] configured = "0123456789abcdef".getBytes();
        GlobalConfig.getInstance().keys.add(configured);
        // With one key configured, randomIndex can only give 0, and index 0 now selects from the
        // configured keys instead of the defaults.
        assertEquals(0, CacheFiles.randomIndex());
        assertEquals("r1\nr2", decrypt(configured, CacheFiles.encodeFile(2, file, 0)));
    }
}
