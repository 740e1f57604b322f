/*
 * Checks that FileCipher.saveEncrypted leaves no plaintext in the file, that readDecrypted returns
 * the saved text, and that reading a missing file gives an empty string.
 */
package app.storage.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileCipherTest {

    @Test
    public void storesEncryptedAndReadsBack() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "records");
        FileCipher.saveEncrypted(file.getPath(), "{\"event\":\"open\"}");

        // ISO-8859-1 maps every byte to one char, so any plaintext run left in the file would show
        // up in this search.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("open"));
        assertEquals("{\"event\":\"open\"}", FileCipher.readDecrypted(file));
        assertEquals("", FileCipher.readDecrypted(new File(file.getParent(), "missing")));
    }
}
