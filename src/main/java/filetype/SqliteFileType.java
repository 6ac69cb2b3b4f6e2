/*
 * Recognizes SQLite database files found on a scanned disk, then sizes and describes them. detect
 * checks header bytes at a candidate offset, process reads that header through the reader to set
 * the file's size, and describe turns the size into display text. Header reads go into the
 * inherited scratch buffer.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import app.util.DiskReader;
import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;

public class SqliteFileType extends FileTypeHandler {
    public SqliteFileType() {
        FormatDescriptor formatDescriptor = new FormatDescriptor(this, 4, true, false, 0, true, R.drawable.database, "SQLITE", "SQLite database.", "application/x-sqlite3");
        // detect returns this single entry on a match.
        this.formats.add(formatDescriptor);
    }

    public int getDatabaseSize(DiskReader reader, long startOffset) {
        int pageSize;
        int fileSize = 0;
        try {
            reader.seek(startOffset);
            byte[] buffer = scratch;
            reader.read(buffer, 0, 512);
            // Page size is a big-endian 16-bit value at header offset 16.
            int pageSizeWord = readUnsignedShortBE(buffer, 16);
            // A stored page size of 1 stands for 65536
            if (pageSizeWord == 1) {
                pageSize = 65536;
            } else {
                pageSize = pageSizeWord;
            }
            // Page count at offset 28 times page size, e.g. 10 pages of 4096 bytes gives 40960.
            fileSize = ((int) readInt32BE(buffer, 28)) * pageSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0 if the seek or either read throws.
        return fileSize;
    }

    @Override
    public FormatDescriptor detect(byte[] buffer, DiskReader reader, long fileOffset) {
        // Rejects unless bytes 0 to 5 and byte 14 equal fixed header values.
        if (buffer[0] != 83 || buffer[1] != 81 || buffer[2] != 76 || buffer[3] != 105 || buffer[4] != 116 || buffer[5] != 101 || buffer[14] != 51) {
            return null;
        }
        Log.d("FileTypeSqlite", "SQLite detected!");
        return this.formats.get(0);
    }

    @Override
    public void process(DiskReader reader, FileInfo fileInfo) {
        fileInfo.setSize(getDatabaseSize(reader, fileInfo.getOffset()));
    }

    @Override
    public Bundle describe(DiskReader reader, FileInfo fileInfo) {
        Bundle bundle = new Bundle();
        String str = "File size: " + Long.toString(fileInfo.getSize()) + " bytes";
        try {
            decodeDimensions(null);
            synchronized (reader) {
                try {
                    str = str + "\n(Cannot preview database files)";
                } catch (Exception e) {
                    releaseDecoder();
                }
            }
        } catch (Exception e2) {
        }
        // The size text is stored under the key "info".
        bundle.putString("info", str);
        return bundle;
    }
}
