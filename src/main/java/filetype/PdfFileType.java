/*
 * Recognizes PDF documents by their '%PDF-' prefix. It sizes each one from the length a linearized
 * header declares or, failing that, by scanning forward for the '%EOF' marker. An early /Title
 * entry names the file, and both steps share the inherited scratch buffer inside readPdfInfo.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * File handler for PDF files.
 * 
 */
public class PdfFileType extends FileTypeHandler {
    
    /**
     * Bytes read for header parsing; the end scan advances by half of this per step.
     */
    int chunkSize = 2048;
    
    public PdfFileType() {
        formats.add(new FormatDescriptor(this, 4, true, false, 0, true, R.drawable.DOCUMENT, "PDF", "Adobe PDF document.", "application/pdf"));
    }

    public void readPdfInfo(DiskReader dr, FileInfo fi) {

        int len = 0;
        byte[] buffer = scratch;

        try {
            dr.seek(fi.getOffset());
            Arrays.fill(buffer, (byte) 0);

            dr.read(buffer, 0, chunkSize);

            boolean scanForEnd = true;

            // The length is the number between '/L' and the next '/' after 'Linearized' or
            // 'Illustrator', e.g. '/L 123456/' gives 123456. It is trusted only from 1 to
            // 49,999,999; otherwise the end scan runs.
            int linPos = indexOf(buffer, "Linearized", 10, chunkSize - 32);
            if (linPos == -1) {
                linPos = indexOf(buffer, "Illustrator", 10, chunkSize - 32);
            }
            if (linPos != -1) {
                linPos = indexOf(buffer, "/L", linPos + 10, chunkSize - 32);
                if (linPos != -1) {
                    int linSepPos = indexOf(buffer, "/", linPos + 2, chunkSize - 32);
                    if (linSepPos != -1) {
                        try {
                            len = Integer.parseInt((new String(buffer, linPos + 2, linSepPos - linPos - 2)).trim());
                            if (len > 0 && len < 50000000) {
                                scanForEnd = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // The title must be taken before the end scan, which overwrites this buffer; a ')'
            // more than about 120 bytes past '/Title(' leaves the name unset.
            int open = indexOf(buffer, "/Title(", 0, buffer.length - 100);
            if (open >= 0) {
                int p = open + 7;
                while (buffer[p] != ')' && p - open <= 120) {
                    p++;
                }
                if (buffer[p] == ')') {
                    String title = new String(buffer, open + 7, p - open - 7);
                    fi.setName(title);
                }
            }
            if (scanForEnd) {
                int readPos = 0;
                try {
                    dr.seek(fi.getOffset());
                    byte[] scanBuffer = buffer;
                    Arrays.fill(scanBuffer, (byte) 0);
                    int sc = chunkSize / 2;
                    byte[] endSig = new byte[] {
                        '%', 'E', 'O', 'F'
                    };
                    // At most 8192 steps of 1024 bytes, 8,388,608 bytes in all.
                    for (int i = 0; i < 8192; i++) {
                        // The previous half moves to the front and the next 1024 bytes fill the
                        // back. Searching from 5 bytes before the new half catches a marker split
                        // across two reads, and the zero fill keeps the first step from matching
                        // stale data.
                        System.arraycopy(scanBuffer, sc, scanBuffer, 0, sc);
                        dr.read(scanBuffer, sc, sc);
                        int p = indexOfBytes(scanBuffer, endSig, sc - 5, chunkSize);
                        if (p >= 0) {
                            // p counts from the new half, so this adds the marker's file offset
                            // plus 6 bytes. Example: '%EOF' at offset 76 lands at p = 1100 in the
                            // first step, giving 1100 - 1024 + 6 = 82.
                            readPos += p - sc + 6;
                            break;
                        }
                        readPos += sc;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without an end marker the bytes scanned so far count as the length
                len = readPos;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        fi.setSize(len);
    }
    
    @Override
    public FormatDescriptor detect(byte[] header, DiskReader dr, long offset) {

        if (header[0] == '%' && header[1] == 'P' && header[2] == 'D' && header[3] == 'F' && header[4] == '-') {
            Log.d("FileTypePdf", "Pdf detected. Processing...");
            return formats.get(0);
        } else {
            return null;
        }
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        this.readPdfInfo(dr, fi);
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
