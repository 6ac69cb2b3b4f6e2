/*
 * Recognizes RAR archives by their 7-byte signature and sizes each one by walking block headers
 * until an end block or an unrecognized one.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * File handler for RAR files.
 * 
 */
public class RarFileType extends FileTypeHandler {
    
    public RarFileType() {
        formats.add(new FormatDescriptor(this, 4, true, false, 0, true, R.drawable.GENERIC, "RAR", "RAR archives.", "application/x-rar-compressed"));
    }
    
    /**
     * Each block starts with a 7-byte header: a 16-bit CRC, a type byte, 16-bit flags and a 16-bit
     * header size. The signature matched in detect parses as the first block, of type 'r'. Every
     * walked block adds its size, and the end block adds its 7 bytes before stopping; any other
     * type stops without being counted.
     */
    @SuppressWarnings("UnusedAssignment")
    public int findRarEnd(DiskReader dr, long startPos) {

        int len = 0;
        byte[] buffer = scratch;

        try {
            dr.seek(startPos);

            while (true) {
                dr.read(buffer, 0, 7);
                int crc16 = readUInt16(buffer, 0);
                byte type = buffer[2];
                int flags = readUInt16(buffer, 3);
                long headSize = readUInt16(buffer, 5);

                int lenOffset = 7;
                if (type == '{' && crc16 == 0x3DC4) {
                    len += 7;
                    break;
                }
                // With flag bit 0x8000 set, a 32-bit extra size follows and joins the block size,
                // and 11 header bytes have then been read. Example: header size 32 plus 1000 adds
                // 1032 and skips 1021 more bytes. A size smaller than the bytes already read ends
                // the walk.
                if (type >= 'r' && type <= 'z') {
                    if ((flags & 0x8000) != 0) {
                        dr.read(buffer, 0, 4);
                        headSize += readUInt32(buffer, 0);
                        lenOffset = 11;
                    }
                    len += headSize;
                    headSize -= lenOffset;
                    if (headSize < 0) {
                        break;
                    }
                    //noinspection ResultOfMethodCallIgnored
                    dr.skip(headSize);
                } else {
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

        if (header[0] == 'R' && header[1] == 'a' && header[2] == 'r' && header[3] == 0x21 &&
            header[4] == 0x1A && header[5] == 7 && header[6] == 0) {
            Log.d("FileTypeRar", "Rar detected...");
            return formats.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        fi.setSize(findRarEnd(dr, fi.getOffset()));
    }

    @Override
    public Bundle describe(DiskReader dr, FileInfo fi) {
        Bundle description = new Bundle();
        String descText = "File size: " + Long.toString(fi.getSize()) + " bytes";

        try {
            decodeDimensions(null);

            descText += "\n(Preview unavailable)";
        } catch (Exception ignored) {
        }

        description.putString("info", descText);
        return description;
    }
}
