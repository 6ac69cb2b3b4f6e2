/*
 * Describes media files by their name and file-system metadata instead of parsing their bytes. The
 * three descriptors sit at fixed indexes, 0 JPG, 1 HEIC and 2 MP4, and describe and getThumbnail
 * look up a file's format by index to choose an image path or a video-frame path, so that order
 * must be kept. process takes size and last-modified time from the file itself.
 */
package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * Picks a format by file name rather than by content. detect never matches, so this handler's
 * formats come from findByExtension.
 */
public class ModernMediaFormat extends FileTypeHandler {
    public ModernMediaFormat() {
        this.formats.add(new FormatDescriptor(this, 256, true, true, 100, false, R.drawable.imageIcon, "JPG", "Images from digital cameras and the web.", "image/jpeg"));
        this.formats.add(new FormatDescriptor(this, 256, true, true, 100, false, R.drawable.imageIcon, "HEIC", "High efficiency image format.", "image/heic"));
        this.formats.add(new FormatDescriptor(this, 258, true, true, 100000, false, R.drawable.videoIcon, "MP4", "MP4/M4V/3GP/MOV video.", "video/mp4"));
    }

    @Override // filetype.FileTypeHandler
    public FormatDescriptor detect(byte[] bytes, DiskReader diskReader, long offset) {
        return null;
    }

    /**
     * Matches suffixes case-insensitively under Locale.ROOT: .heic gives index 1, any of seven
     * video suffixes gives index 2, and every other name, including one with no suffix, falls back
     * to JPG; "Clip.MKV" becomes "clip.mkv" and maps to MP4.
     */
    public FormatDescriptor findByExtension(String fileName) {
        String lowerCase = fileName.toLowerCase(Locale.ROOT);
        if (lowerCase.endsWith(".heic")) {
            return this.formats.get(1);
        }
        return (lowerCase.endsWith(".mp4") || lowerCase.endsWith(".mov") || lowerCase.endsWith(".3gp") || lowerCase.endsWith(".m4v") || lowerCase.endsWith(".flv") || lowerCase.endsWith(".f4v") || lowerCase.endsWith(".mkv")) ? this.formats.get(2) : this.formats.get(0);
    }

    @Override // filetype.FileTypeHandler
    public void process(DiskReader diskReader, FileInfo fileInfo) {
        try {
            // Zeroing first means a failure in the lines below leaves the size at 0 rather than an
            // earlier value.
            fileInfo.setSize(0L);
            File file = new File(fileInfo.getPath());
            fileInfo.setSize(file.length());
            fileInfo.setDate(file.lastModified());
        } catch (Exception ignored) {
        }
    }

    @Override // filetype.FileTypeHandler
    public Bundle describe(DiskReader diskReader, FileInfo fileInfo) {
        String info = "File name: " + fileInfo.getPath() + "\nFile size: " + Long.toString(fileInfo.getSize()) + " bytes";
        try {
            FileTypeHandler.decodeDimensions(null);
            try {
                int formatIndex = this.formats.indexOf(fileInfo.getFormat());
                // Only the two image formats under 20,000,000 bytes get a dimensions line, read
                // from offset 0 of the file.
                if ((formatIndex == 0 || formatIndex == 1) && fileInfo.getSize() < 20000000) {
                    String dimensions = FileTypeHandler.readDimensions(fileInfo.getPath(), 0L);
                    if (dimensions.length() > 0 && FileTypeHandler.getPreviewBitmap() != null) {
                        info = info + "\nDimensions: " + dimensions;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileTypeHandler.releaseDecoder();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("info", info);
        return bundle;
    }

    @Override // filetype.FileTypeHandler
    public Bitmap getThumbnail(DiskReader diskReader, FileInfo fileInfo) {
        Bitmap bitmap = null;
        try {
            int formatIndex = this.formats.indexOf(fileInfo.getFormat());
            // A format not in this handler's list gives index -1 and a null bitmap; video formats
            // are decoded at any size, while images of 20,000,000 bytes or more also give null.
            if ((formatIndex == 0 || formatIndex == 1) && fileInfo.getSize() < 20000000) {
                bitmap = FileTypeHandler.decodeBitmap(fileInfo.getPath(), 0L);
            } else if (formatIndex >= 2) {
                bitmap = FileTypeHandler.decodeVideoFrame(fileInfo.getPath(), 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
