/*
 * Recognizes WAVE files among RIFF containers and sizes each one from the RIFF chunk size in its
 * header; describe reports only that size.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * File handler for WAV files.
 * 
 */
public class WavFileType extends FileTypeHandler {
    
    public WavFileType() {
        formats.add(new FormatDescriptor(this, 3, true, false, 10000, true, R.drawable.AUDIO, "WAV", "Wave audio recordings.", "audio/wav"));
    }

    /**
     * The 32-bit size at offset 4 excludes the 4-byte 'RIFF' id and the size field itself, hence
     * the added 8; e.g. 36000 gives 36008. A failed seek or read leaves the result at 0.
     */
    private int readRiffSize(DiskReader dr, long pos) {

        int length = 0;
        byte[] buffer = scratch;
        try {
            dr.seek(pos);
            dr.read(buffer, 0, 16);

            length = (int) (readUInt32(buffer, 4));

            length += 8;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return length;
    }

    @Override
    public FormatDescriptor detect(byte[] header, DiskReader dr, long offset) {
        FormatDescriptor format = null;

        if (header[0] == 'R' && header[1] == 'I' && header[2] == 'F' && header[3] == 'F') {
            try {
                // The form type at bytes 8 to 11 is compared after trimming and lower-casing;
                // other RIFF forms, and decoding failures, return null.
                String fileType = (new String(header, 8, 4, "ASCII")).trim().toLowerCase(Locale.ENGLISH);
                Log.d("FileTypeRiff", "RIFF detected! type: " + fileType);
                if (fileType.equals("wave")) {
                    format = formats.get(0);
                }
            } catch (Exception e) {
            }
        }

        return format;
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        fi.setSize(readRiffSize(dr, fi.getOffset()));
    }

    @Override
    public Bundle describe(DiskReader dr, FileInfo fi) {
        Bundle description = new Bundle();
        String descText = "File size: " + Long.toString(fi.getSize()) + " bytes";

        try {
            decodeDimensions(null);
        } catch (Exception ignored) {
        }

        description.putString("info", descText);
        return description;
    }
}
