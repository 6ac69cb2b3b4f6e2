package app.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dorvivio.diskdiggerpro.DiskDiggerApplication;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Random-access reader over a device path or content URI that serves small reads from a cached
 * window (1 MB, or one byte without largeBuffer), with position counted in bytes from the start of
 * the device.
 */
public final class DiskReader {

    private final String    mountPoint;
    private final boolean   rawDevice;
    private final byte[]    buffer;
    private long            position;
    private long            size;
    private long            bufferStart;
    private FileInputStream stream;
    private ParcelFileDescriptor descriptor;

    public DiskReader(String deviceName, String mountPoint, boolean largeBuffer) throws IOException {
        this.mountPoint = mountPoint;

        // Anything that is not a content URI is opened through the superuser daemon.
        rawDevice = !deviceName.contains("content:");

        int bufSize = largeBuffer ? 1024 * 1024 : 1;
        buffer = new byte[bufSize];
        // Starting far below zero makes the first read always fall outside the window and load it.
        bufferStart = -1000000000;

        Log.d("DiskReader", "Opening device: " + deviceName);
        try {
            if (rawDevice) {
                SuperuserShell instance = SuperuserShell.instance;
                instance.openFile(deviceName);
                size = instance.querySize();
            } else {
                descriptor = DiskDiggerApplication.Companion.getInstance()
                        .getContentResolver().openFileDescriptor(Uri.parse(deviceName), "r");
                ParcelFileDescriptor desc = this.descriptor;
                Intrinsics.checkNotNull(desc);
                FileDescriptor fd = desc.getFileDescriptor();

                stream = new FileInputStream(fd);
                Intrinsics.checkNotNull(stream);
                size = stream.getChannel().size();
            }
        } catch (Exception e) {
            // Open failures are only logged here, so size stays 0 and the check below reports them
            // as an IOException.
            DiskDiggerApplication.Companion diskApp = DiskDiggerApplication.Companion;
            diskApp.log("Exception while reading dev properties");
            diskApp.logError(e);
            e.printStackTrace();
        }

        if (size <= 0) {
            close();
            throw new IOException("Failed to detect or open the specified device.");
        } else if (size < 65536L) {
            close();
            throw new IOException("Partition too small. Not worth scanning.");
        }

    }

    public final void close() {
        AppUtil.closeQuietly(stream);
        AppUtil.closeQuietly(descriptor);
    }

    public final long getPosition() {
        return position;
    }

    public final long getSize() {
        return size;
    }

    /**
     * Copies length bytes at the current position into bytes from offset, then advances the
     * position; a read may end exactly at size, but not past it.
     */
    public final void read(byte[] bytes, int offset, int length) throws IOException {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        long pos = position;
        long count = length;
        if (pos + count > size) {
            throw new IOException("Attempted to read beyond the size of the disk.");
        }
        long start = bufferStart;
        if (pos < start || pos + count >= start + buffer.length) {
            // Refill the cache so that it is centred on the current position.
            bufferStart = pos - buffer.length / 2;
            long newStart = bufferStart;
            // Example: position 3,000,000 gives a window from 2,475,712 up to 3,524,288, and a
            // negative start is raised to 0.
            if (newStart < 0) {
                bufferStart = 0;
            } else {
                long bufferSize = buffer.length;
                // Near the end the window is pulled back to finish at size; size 10,000,000
                // gives a start of 8,951,424, and a smaller image starts at 0.
                if (newStart + bufferSize >= size) {
                    bufferStart = Math.max(0, size - bufferSize);
                }
            }
            // The window counts as loaded only once its read has succeeded, so a failed read is
            // read again next time.
            long loadStart = bufferStart;
            bufferStart = -1000000000;
            if (rawDevice) {
                SuperuserShell.instance.readData(loadStart, buffer, 0, buffer.length);
            } else {
                FileInputStream fileInputStream = stream;
                Intrinsics.checkNotNull(fileInputStream);
                fileInputStream.getChannel().position(loadStart);
                FileInputStream fileInputStream2 = stream;
                if (fileInputStream2 != null) {
                    fileInputStream2.read(buffer, 0, buffer.length);
                }
            }
            bufferStart = loadStart;
        }
        // The window is at most 1 MB, so this offset always fits in an int.
        System.arraycopy(buffer, (int) (position - bufferStart), bytes, offset, length);
        position += count;
    }

    public final void rewind(int count) {
        long pos = position;
        long amount = count;
        if (pos - amount < 0) {
            position = 0;
        } else {
            position = pos - amount;
        }
    }

    @Override
    protected final void finalize() {
        close();
    }

    /**
     * Seek allows a position equal to size, while skip stops at size minus one.
     */
    public final void seek(long newPosition) {
        position = newPosition;
        if (newPosition < 0) {
            position = 0;
        } else if (newPosition >= size) {
            position = this.size;
        }
    }

    public final void skip(long count) {
        long newPosition = position + count;
        position = newPosition;
        if (newPosition >= size) {
            position = this.size - 1;
        }
    }
}
