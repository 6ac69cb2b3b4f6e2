package filetype;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.notification.FileInfo;
import app.util.AppUtil;
import app.util.DiskInputStream;
import app.util.DiskReader;

/**
 * Base of every file-type handler. A handler owns one or more formats, recognises them in a disk
 * sector, measures a found file and describes it for the preview. The static part holds the
 * shared scratch bytes, the one preview bitmap and the byte readers used by the subclasses.
 */
public abstract class FileTypeHandler {

    /**
     * One process-wide work array. Its users hold the DiskReader's monitor while they fill it.
     * 65536 bytes hold the largest 16-bit length field (ZIP names, JPEG segments) plus one.
     */
    protected static final byte[] scratch = new byte[65536];

    /**
     * The image shown by the preview view. Written only while holding the monitor of scratch,
     * which the view also takes while it draws.
     */
    private static Bitmap previewBitmap;

    /** Thumbnails keep their smaller side at or above this many pixels. */
    private static final int THUMBNAIL_SIZE = 256;

    /** The formats this handler can report, in the order its detect picks them by index. */
    protected final List<FormatDescriptor> formats = new ArrayList<>();

    /** Cleared for a scan when none of the handler's formats is selected. */
    private boolean active = true;

    public final List<FormatDescriptor> getExtensions() {
        return formats;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Looks at the 512-byte sector read at offset and returns the format found there, one of
     * formats, or null. Must not throw: the scan would retry the sector.
     */
    public abstract FormatDescriptor detect(byte[] buffer, DiskReader reader, long offset);

    /**
     * Measures the item (a size of 0 drops it) and fills its name and date. The reader is null for
     * items read from the file system.
     */
    public abstract void process(DiskReader reader, FileInfo item);

    /**
     * Disk-scan entry point. extraItem is a second item at the same offset that a handler may
     * fill (the Exif thumbnail of a JPEG). It is kept only when its size becomes positive.
     */
    public void readMetadata(DiskReader reader, FileInfo item, FileInfo extraItem) {
        process(reader, item);
    }

    /**
     * Returns a Bundle whose "info" string describes the item. It may set the preview bitmap
     * through decodeDimensions or readDimensions.
     */
    public abstract Bundle describe(DiskReader reader, FileInfo item);

    /** A thumbnail of the item. Handlers without pictures keep this, which gives none. */
    public Bitmap getThumbnail(DiskReader reader, FileInfo item) {
        return null;
    }

    /** The monitor that guards the preview bitmap. */
    public static byte[] getTempStaticBytes() {
        return scratch;
    }

    public static Bitmap getPreviewBitmap() {
        synchronized (getTempStaticBytes()) {
            return previewBitmap;
        }
    }

    /** Drops the preview, so the view falls back to its placeholder. */
    public static void releaseDecoder() {
        setPreviewBitmap(null);
    }

    private static void setPreviewBitmap(Bitmap bitmap) {
        synchronized (getTempStaticBytes()) {
            previewBitmap = bitmap;
        }
    }

    /**
     * Decodes the image in the stream as the preview and returns its full size as "W x H". A null
     * stream clears the preview and returns "". Returns "" when the data is no image. When only
     * the full decode fails, the size is returned and the preview stays as it was.
     */
    public static String decodeDimensions(InputStream in) {
        if (in == null) {
            releaseDecoder();
            return "";
        }
        String dimensions = "";
        try {
            InputStream stream = rewindable(in);
            BitmapFactory.Options bounds = readBounds(stream);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return "";
            }
            dimensions = bounds.outWidth + " x " + bounds.outHeight;
            stream.reset();
            Bitmap bitmap = decodeScaled(stream, Math.max(bounds.outWidth, bounds.outHeight), previewSize());
            if (bitmap != null) {
                setPreviewBitmap(bitmap);
            }
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return dimensions;
    }

    /** The same as decodeDimensions, for an image starting at offset in a file or content URI. */
    public static String readDimensions(String path, long offset) {
        String dimensions = "";
        InputStream first = null;
        InputStream second = null;
        try {
            first = openAt(path, offset);
            BitmapFactory.Options bounds = readBounds(first);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return "";
            }
            dimensions = bounds.outWidth + " x " + bounds.outHeight;
            second = openAt(path, offset);
            Bitmap bitmap = decodeScaled(second, Math.max(bounds.outWidth, bounds.outHeight), previewSize());
            if (bitmap != null) {
                setPreviewBitmap(bitmap);
            }
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            AppUtil.closeQuietly(first);
            AppUtil.closeQuietly(second);
        }
        return dimensions;
    }

    /**
     * Decodes a new thumbnail-size bitmap from the stream, or returns null. The caller owns the
     * result; the preview is not touched.
     */
    public static Bitmap decodeBitmap(InputStream in) {
        try {
            InputStream stream = rewindable(in);
            BitmapFactory.Options bounds = readBounds(stream);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            stream.reset();
            return decodeScaled(stream, Math.min(bounds.outWidth, bounds.outHeight), THUMBNAIL_SIZE);
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The same as decodeBitmap(InputStream), for an image starting at offset in a file. */
    public static Bitmap decodeBitmap(String path, long offset) {
        InputStream first = null;
        InputStream second = null;
        try {
            first = openAt(path, offset);
            BitmapFactory.Options bounds = readBounds(first);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            second = openAt(path, offset);
            return decodeScaled(second, Math.min(bounds.outWidth, bounds.outHeight), THUMBNAIL_SIZE);
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            AppUtil.closeQuietly(first);
            AppUtil.closeQuietly(second);
        }
    }

    /**
     * A thumbnail of a video file: a frame taken by MediaMetadataRetriever from the data that
     * starts at offset, scaled down like the other thumbnails. Null when no frame can be read.
     */
    public static Bitmap decodeVideoFrame(String path, long offset) {
        InputStream in = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            in = AppUtil.openInputStream(path);
            if (!(in instanceof FileInputStream)) {
                return null;
            }
            FileInputStream file = (FileInputStream) in;
            retriever.setDataSource(file.getFD(), offset, file.getChannel().size() - offset);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                int smaller = Math.min(frame.getWidth(), frame.getHeight());
                if (smaller > THUMBNAIL_SIZE) {
                    float scale = (float) THUMBNAIL_SIZE / smaller;
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
                    if (scaled != frame) {
                        frame.recycle();
                    }
                    frame = scaled;
                }
            }
            return frame;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            AppUtil.closeQuietly(in);
        }
    }

    /** Reads only the image header. outWidth stays at or below 0 when the data is no image. */
    private static BitmapFactory.Options readBounds(InputStream in) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        return options;
    }

    /**
     * Decodes the whole image, sampled down by the largest power of two that keeps side (the
     * width or height the caller chose) at or above target.
     */
    private static Bitmap decodeScaled(InputStream in, int side, int target) {
        int sampleSize = 1;
        while (side / (sampleSize * 2) >= target) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(in, null, options);
    }

    /** The longer side of the screen, the size the preview is decoded for. */
    private static int previewSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.max(THUMBNAIL_SIZE, Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * A DiskInputStream rewinds to its start on reset. Any other stream is buffered and marked so
     * that reset brings it back to where it is now.
     */
    private static InputStream rewindable(InputStream in) {
        if (in instanceof DiskInputStream) {
            return in;
        }
        InputStream stream = in.markSupported() ? in : new BufferedInputStream(in);
        stream.mark(Integer.MAX_VALUE);
        return stream;
    }

    /** Opens a file or content URI through AppUtil and moves past offset bytes. */
    private static InputStream openAt(String path, long offset) throws IOException {
        InputStream in = new BufferedInputStream(AppUtil.openInputStream(path));
        try {
            long remaining = offset;
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    // skip may stop short without reaching the end; one read tells which.
                    if (in.read() < 0) {
                        throw new EOFException("Offset " + offset + " lies past the end of " + path);
                    }
                    skipped = 1;
                }
                remaining -= skipped;
            }
            return in;
        } catch (IOException e) {
            AppUtil.closeQuietly(in);
            throw e;
        }
    }

    /** Unsigned 16-bit little-endian value at off. */
    public static int readUInt16(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    /** Unsigned 16-bit big-endian value at off. */
    public static int readUnsignedShortBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    /** Unsigned 32-bit little-endian value at off. */
    public static long readUInt32(byte[] b, int off) {
        return readIntLE(b, off) & 0xFFFFFFFFL;
    }

    /** Unsigned 32-bit big-endian value at off. */
    public static long readInt32BE(byte[] b, int off) {
        return readIntBE(b, off) & 0xFFFFFFFFL;
    }

    /** Signed 32-bit big-endian value at off. */
    public static int readIntBE(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /** Signed 32-bit little-endian value at off. */
    public static int readIntLE(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    /** 64-bit little-endian value at off. */
    public static long readUInt64(byte[] b, int off) {
        return readUInt32(b, off) | (readUInt32(b, off + 4) << 32);
    }

    /** Reverses the first count bytes of b in place. */
    public static void reverseBytes(byte[] b, int count) {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
    }

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    /**
     * The first index i, from <= i, at which needle lies wholly inside hay[from, to), or -1. from
     * is clamped at 0 and to at hay.length. An empty needle is found at from.
     */
    public static int indexOfBytes(byte[] hay, byte[] needle, int from, int to) {
        int start = Math.max(from, 0);
        int end = Math.min(to, hay.length) - needle.length;
        for (int i = start; i <= end; i++) {
            int j = 0;
            while (j < needle.length && hay[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return i;
            }
        }
        return -1;
    }

    /** indexOfBytes for the ASCII bytes of needle. */
    public static int indexOf(byte[] hay, String needle, int from, int to) {
        return indexOfBytes(hay, needle.getBytes(StandardCharsets.US_ASCII), from, to);
    }
}
