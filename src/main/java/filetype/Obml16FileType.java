/*
 * Recognizes OBML16 saved pages by a fixed four-byte signature and sizes each one from a length
 * field in its header; describe offers no preview.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * File handler for OBML16 files.
 * 
 */
public class Obml16FileType extends FileTypeHandler {
    
    public Obml16FileType() {
        formats.add(new FormatDescriptor(this, 4, true, false, 10000, true, R.drawable.GENERIC, "OBML16", "Saved pages from Opera browser.", "application/octet-stream"));
    }
    
    /**
     * Reads 16 header bytes and derives the size from the 32-bit value at offset 4, shifted right
     * by 8 bits with 7 added. Example: 0x00123400 becomes 0x1234, which is 4660, plus 7 gives
     * 4667. A failed seek or read leaves the result at 0.
     */
    private int readObmlLength(DiskReader dr, long pos) {

        int length = 0;
        byte[] buffer = scratch;

        try {
            dr.seek(pos);
            dr.read(buffer, 0, 16);

            length = (int) (readInt32BE(buffer, 4));

            length = ((length) >> 8) + 7;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return length;
    }

    @Override
    public FormatDescriptor detect(byte[] header, DiskReader dr, long offset) {

        // All four leading bytes must match; anything else returns null.
        if (header[0] == 2 && header[1] == (byte) 0xD3 && header[2] == (byte) 0x55 && header[3] == 0x10) {
            Log.d("FileTypeObml", "OBML16 detected!");
            return formats.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        fi.setSize(readObmlLength(dr, fi.getOffset()));
    }

    @Override
    public Bundle describe(DiskReader dr, FileInfo fi) {
        Bundle description = new Bundle();
        String descText = "File size: " + Long.toString(fi.getSize()) + " bytes";

        try {
            decodeDimensions(null);

            synchronized (dr) {

                try {
                    // Always appended, since no decoding is attempted for this format.
                    descText += "\n(Preview unavailable)";
                } catch (Exception e) {
                    releaseDecoder();
                }
            }
        } catch (Exception ignored) {
        }

        description.putString("info", descText);
        return description;
    }
}
