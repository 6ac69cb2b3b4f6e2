/*
 * Recognizes PNG images by their signature and sizes each one by walking chunks from IHDR to IEND.
 * describe and getThumbnail decode only files under 5,000,000 bytes, through a DiskInputStream
 * over the found range, and hold the reader's lock while they do.
 */
package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskInputStream;
import app.util.DiskReader;

/**
 * File handler for PNG files.
 * 
 */
public class PngFileType extends FileTypeHandler {
    
    public PngFileType() {
        formats.add(new FormatDescriptor(this, 0, true, false, 0, false, R.drawable.IMAGE, "PNG", "Images commonly found in web pages.", "image/png"));
    }

    /**
     * Returns the byte count from startPos through the end of the IEND chunk, where each chunk
     * adds 8 header bytes, its data and a 4-byte CRC. Example: 8 signature + IHDR 8+13+4 + IDAT
     * 8+1000+4 + IEND 8+0+4 = 1057. It returns early, with the rejected chunk's 8 header bytes
     * included, if the first chunk is not IHDR, a later type byte is out of range, or a length
     * exceeds 10,000,000. A read failure returns the count so far.
     */
    @SuppressWarnings("UnusedAssignment")
    public int findImageEnd(DiskReader dr, long startPos) {
        int len = 0;
        byte[] buffer = scratch;

        try {
            byte[] endPattern = new byte[] {'I', 'E', 'N', 'D'};
            byte[] chunkId = new byte[4];
            long chunkLen;

            dr.seek(startPos);
            // The 8-byte signature is skipped unchecked; detect matched only its first four bytes.
            dr.read(buffer, 0, 8);

            len = 8;

            boolean first = true;

            while (true) {
                dr.read(chunkId, 0, 4);
                len += 4;
                chunkLen = (readInt32BE(chunkId, 0));

                dr.read(chunkId, 0, 4);
                len += 4;

                if (first) {
                    if (!(chunkId[0] == 'I' && chunkId[1] == 'H' && chunkId[2] == 'D' && chunkId[3] == 'R')) {
                        return len;
                    }
                    first = false;
                } else {
                    // After IHDR each type byte must lie in 65..122, the ASCII codes from 'A' to
                    // 'z'; the first one outside that range ends the walk.
                    if (chunkId[0] < 65 || chunkId[0] > 122) {
                        return len;
                    }
                    if (chunkId[1] < 65 || chunkId[1] > 122) {
                        return len;
                    }
                    if (chunkId[2] < 65 || chunkId[2] > 122) {
                        return len;
                    }
                    if (chunkId[3] < 65 || chunkId[3] > 122) {
                        return len;
                    }
                }
                if (chunkLen > 10000000) {
                    return len;
                }
                
                // A zero or negative length skips no data, but the CRC skip below still happens.
                if (chunkLen > 0) {
                    dr.skip(chunkLen);
                    len += chunkLen;
                }

                dr.skip(4);
                len += 4;
                if (chunkId[0] == endPattern[0] && chunkId[1] == endPattern[1] &&
                    chunkId[2] == endPattern[2] && chunkId[3] == endPattern[3]) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return len;
    }

    @Override
    public FormatDescriptor detect(byte[] header, DiskReader dr, long offset) {

        if (header[0] == (byte) 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
            return formats.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        fi.setSize(findImageEnd(dr, fi.getOffset()));
    }

    @Override
    public Bundle describe(DiskReader dr, FileInfo fi) {
        Bundle description = new Bundle();
        String descText = "File size: " + Long.toString(fi.getSize()) + " bytes";

        try {
            decodeDimensions(null);

            synchronized (dr) {

                try {
                    String dim = "";
                    // Files of 5,000,000 bytes or more keep an empty dimension string and so
                    // report the preview as unavailable.
                    if (fi.getSize() < 5000000) {
                        dim = decodeDimensions(new DiskInputStream(dr, fi.getOffset(), fi.getSize()));
                    }

                    if (dim.length() > 0 && getPreviewBitmap() != null) {
                        descText += "\nDimensions: " + dim;
                    } else {
                        descText += "\n(Preview unavailable)";
                    }
                } catch (Exception e) {
                    releaseDecoder();
                }
            }
        } catch (Exception ignored) {
        }

        description.putString("info", descText);
        return description;
    }

    @Override
    public Bitmap getThumbnail(DiskReader dr, FileInfo fi) {
        Bitmap thumbnail = null;

        try {
            synchronized (dr) {

                // Same size limit as describe; larger files return null without any decoding.
                if (fi.getSize() < 5000000) {
                    thumbnail = decodeBitmap(new DiskInputStream(dr, fi.getOffset(), fi.getSize()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thumbnail;
    }
}
