/*
 * Exposes a byte range of a shared DiskReader as an InputStream, running from the start position
 * for length bytes. Each read seeks the reader to this stream's own position, copies at most the
 * bytes left in the range, then advances that position.
 */
package app.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class DiskInputStream extends InputStream {

    private DiskReader disk;
    private long       position;
    private final long start;
    private final long end;
    private byte[]     singleByte;

    public DiskInputStream(DiskReader diskReader, long newPos, long length) {
        Log.d("DiskReaderStream", "Initializing disk stream at position " + Long.toString(newPos));
        disk = diskReader;
        position = newPos;
        start = newPos;
        end = newPos + length;

        singleByte = new byte[1];
    }

    @Override
    public int available() {
        // Bytes left in the range, clamped because a range can be longer than an int can hold.
        return (int)Math.min(end - position, Integer.MAX_VALUE);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        // A result of -1 is passed through as end of stream; otherwise the byte is masked to
        // 0..255 so that 0xFF is not mistaken for -1.
        int num = read(singleByte, 0, 1);
        if (num < 0)
            return num;
        else
            return singleByte[0] & 0xFF;
    }

    @Override
    public void reset() {
        position = start;
    }

    @Override
    public long skip(long num) {
        if (position + num > end)
            num = end - position;

        if (num < 0)
            num = 0;

        position += num;
        return num;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;

        int num = len;

        // Trims the request to the range: with start 100, length 50 and position 140, a request
        // for 20 returns 10.
        if (position + num > end)
            num = (int)(end - position);

        if (position >= end)
            return -1;

        // The reader is shared between streams, so seek and read must not interleave.
        synchronized (disk) {
            disk.seek(position);
            disk.read(b, off, num);
        }

        position += num;
        return num;
    }

}
