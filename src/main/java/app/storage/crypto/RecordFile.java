package app.storage.crypto;

import java.io.File;

/**
 * A file of records, one a line, kept encrypted at rest through FileCipher.
 */
public class RecordFile {

    private final String path;

    public RecordFile(String path) {
        this.path = path;
    }

    public String readAll() {
        return FileCipher.readDecrypted(new File(path));
    }

    /** Appends a record. */
    public void writeRecord(String record) {
        // Each append reads and rewrites the whole file; a record holding "\n" later counts as
        // two.
        String all = readAll();
        FileCipher.saveEncrypted(path, all.isEmpty() ? record : all + "\n" + record);
    }

    public int getCount() {
        String all = readAll();
        return all.isEmpty() ? 0 : all.split("\n").length;
    }
}
