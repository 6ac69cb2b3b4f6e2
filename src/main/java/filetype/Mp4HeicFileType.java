/*
 * Recognizes ISO-media containers by an 'ftyp' atom at bytes 4 to 7 and picks MP4, HEIC, HEVC or
 * M4A from the brand that follows. It sizes each found file by summing the lengths of its
 * consecutive known atoms. detect chooses the format, and process calls scanAtoms and then rejects
 * MP4 candidates that lack moov or mdat. describe and getThumbnail decode only HEIC and HEVC
 * entries. A static counter shared by all instances tallies the rejected MP4 candidates until it
 * is reset.
 */
package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskInputStream;
import app.util.DiskReader;

/**
 * File handler for MP4/M4V/3GP/MOV (mp4) and HEVC/HEIC files.
 * 
 */
public class Mp4HeicFileType extends FileTypeHandler {

    /**
     * The walk in scanAtoms stops at the first type not listed here, so a file is sized only up to
     * its first unlisted atom.
     */
    private String[] atomTypes = { "ftyp", "moov", "mdat", "mvhd", "trak", "udta",
        "meta", "mdia", "minf", "stbl", "tkhd", "mdhd", "stsd", "stsc", "stts", "ctts",
        "stco", "co64", "free", "skip", "wide", "stss", "stsz", "chpl", "pdin", "ilst",
        "auth", "titl", "dscp", "cprt", "text", "tx3g", "msnv", "uuid", "prof", "fprf", "aprf",
        "mif1", "msf1", "heic", "hevc", "pict"
    };
    
    /**
     * Incremented only in process; being static, it keeps counting across instances until
     * resetIncompleteMp4Count clears it.
     */
    private static int incompleteMp4Count;
    
    public Mp4HeicFileType() {

        // detect and process refer to formats by index, so this order must stay: 0 MP4, 1 HEIC, 2
        // HEVC, 3 M4A.
        formats.add(new FormatDescriptor(this, 2, true, false, 20000, false, R.drawable.VIDEO, "MP4", "MP4/M4V/3GP/MOV video.", "video/mp4"));
        formats.add(new FormatDescriptor(this, 0, true, false, 20000, false, R.drawable.VIDEO, "HEIC", "HEIC image.", "image/heic"));
        formats.add(new FormatDescriptor(this, 2, true, false, 20000, false, R.drawable.VIDEO, "HEVC", "HEVC video.", "image/heic"));
        formats.add(new FormatDescriptor(this, 3, true, false, 20000, false, R.drawable.AUDIO, "M4A", "M4A audio.", "video/mp4"));
    }

    /**
     * Returns the summed declared lengths of consecutive known atoms from pos and adds each known
     * type to atoms; an unknown type or a read failure ends the walk with the sum so far. Example:
     * ftyp of 24, moov of 1000 and mdat of 5000, then an unknown header, give 6024 and the list
     * ftyp, moov, mdat.
     */
    @SuppressWarnings("ConstantConditions")
    private long scanAtoms(DiskReader dr, long pos, List atoms) {
        
        long len = 0;
        byte[] buffer = scratch;
        
        try {
            dr.seek(pos);
            while (true) {
                long length;

                dr.read(buffer, 0, 4);
                length = readInt32BE(buffer, 0);

                dr.read(buffer, 0, 4);
                String type = new String(buffer, 0, 4);

                boolean isKnown = false;
                for (int i = 0; i < atomTypes.length; i++) {
                    if (type.equals(atomTypes[i])) {
                        isKnown = true;
                        atoms.add(type);
                        break;
                    }
                }
                if (!isKnown) {
                    break;
                }

                int headerSize = 8;
                // A size of 1 means a 64-bit size follows the type, making a 16-byte header.
                if (length == 1) {
                    dr.read(buffer, 0, 8);
                    length = (readInt32BE(buffer, 0) << 32) | readInt32BE(buffer, 4);
                    headerSize = 16;
                }
                len += length;
                // The header bytes are already consumed. A declared length no larger than the
                // header skips nothing, so the next header is read right after this one.
                long toSkip = length - headerSize;
                if (toSkip > 0) {
                    //noinspection ResultOfMethodCallIgnored
                    dr.skip(toSkip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    public static int getIncompleteMp4Count() { return incompleteMp4Count; }
    public static void resetIncompleteMp4Count() { incompleteMp4Count = 0; }

    @Override
    public FormatDescriptor detect(byte[] header, DiskReader dr, long offset) {

        // Only the first atom's type is tested; its size field in bytes 0 to 3 is ignored here.
        if (header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') {
            FormatDescriptor format = formats.get(0);

            try {
                // The trimmed, lower-cased brand decides: 'M4A ' becomes 'm4a' and picks M4A, and
                // 'mif1' picks HEIC. An unlisted brand such as 'isom', or a decoding failure,
                // keeps MP4.
                String ft = (new String(header, 8, 4, "ASCII")).trim().toLowerCase(Locale.ENGLISH);
                Log.d("FileTypeMp4", "MOV container detected! ftyp: " + ft);
                if (ft.equals("heic") || ft.startsWith("mif") || ft.startsWith("msf")) {
                    format = formats.get(1);
                } else if (ft.equals("hevc")) {
                    format = formats.get(2);
                } else if (ft.startsWith("m4a")) {
                    format = formats.get(3);
                }
            } catch (Exception e) {
            }

            return format;
        } else {
            return null;
        }
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        List atoms = new ArrayList();
        long atomsLen = scanAtoms(dr, fi.getOffset(), atoms);
        fi.setSize(atomsLen);

        // Only the MP4 format is checked here; HEIC, HEVC and M4A keep their summed size even
        // without moov or mdat.
        if (fi.getFormat().equals(formats.get(0)) && (!atoms.contains("moov") || !atoms.contains("mdat"))) {
            fi.setSize(0);
            incompleteMp4Count += 1;
        }
    }

    @Override
    public Bundle describe(DiskReader dr, FileInfo fi) {
        Bundle description = new Bundle();
        String descText = "File size: " + Long.toString(fi.getSize()) + " bytes";

        try {
            decodeDimensions(null);

            // DiskInputStream reads through dr, so the lock keeps other code synchronized on the
            // same reader from moving it during decoding.
            synchronized (dr) {

                try {
                    // Other formats, and files of 10,000,000 bytes or more, get only the size
                    // line.
                    if ((fi.getFormat().equals(formats.get(1)) || fi.getFormat().equals(formats.get(2))) && fi.getSize() < 10000000) {
                        String dim = decodeDimensions(new DiskInputStream(dr, fi.getOffset(), fi.getSize()));

                        if (dim.length() > 0 && getPreviewBitmap() != null) {
                            descText += "\nDimensions: " + dim;
                        }
                    }
                } catch (Exception e) {
                    releaseDecoder();
                    descText += "\nError while previewing file.";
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
                // Mirrors the filter in describe; every other case, including a failed decode,
                // returns null.
                if (!(fi.getFormat().equals(formats.get(1)) || fi.getFormat().equals(formats.get(2)))) {
                    return thumbnail;
                }
                if (fi.getSize() >= 10000000) {
                    return thumbnail;
                }
                thumbnail = decodeBitmap(new DiskInputStream(dr, fi.getOffset(), fi.getSize()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thumbnail;
    }
}
