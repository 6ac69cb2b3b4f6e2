/*
 * Measures JPEG data by walking its markers and segments, and reads a capture date from Exif tags.
 * process opens a stream from the file's path, skips to its offset and runs scanSegments, which
 * returns the byte count and fills a tag list and two segment-info flags; the size is kept only
 * when a scan began or the end marker was reached. describe and getThumbnail read dimensions and a
 * bitmap by path and offset for files under 10,000,000 bytes. detect always returns null, so
 * content scanning never selects this handler.
 */
package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.AppUtil;
import app.util.DiskReader;

public class JpegFormat extends FileTypeHandler {
    /**
     * Matches the colon-separated date strings that process takes from tag values; one instance is
     * reused across calls.
     */
    private final SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

    public JpegFormat() {
        this.formats.add(new FormatDescriptor(this, 768, true, true, 100, false, R.drawable.imageIcon, "JPG", "Images from digital cameras and the web.", "image/jpeg"));
    }

    /**
     * Returns the bytes consumed from the stream's start: 0 if fewer than two bytes can be read, 2
     * if they are not the start-of-image marker, otherwise the position after the end marker or
     * where reading stopped. Outside a scan, non-FF bytes are skipped one at a time; inside one,
     * each FF is checked against the following byte. Any exception returns the length reached.
     */
    private int scanSegments(InputStream inputStream, List<TiffFileType.TiffTag> list, boolean stopAfterExif, JpgFileType.JpgSegmentInfo segmentInfo) {
        int length = 0;
        try {
            byte[] buffer = FileTypeHandler.scratch;
            if (inputStream.read(buffer, 0, 2) < 2) {
                return 0;
            }
            length = 2;
            int first = buffer[0] & 255;
            int second = buffer[1] & 255;
            if (first != 255 || second != 216) {
                return 2;
            }
            boolean inScan = false;
            int position = 2;
            while (true) {
                length = position;
                buffer = FileTypeHandler.scratch;
                if (inputStream.read(buffer, 0, 1) < 1) {
                    return position;
                }
                length = position + 1;
                if ((buffer[0] & 255) != 255) {
                    if (length > 10000000) {
                        return length;
                    }
                    position = length;
                    continue;
                }
                int marker;
                if (!inScan) {
                    // Skip fill bytes in front of the marker code
                    do {
                        if (inputStream.read(buffer, 0, 1) < 1) {
                            return length;
                        }
                        marker = buffer[0] & 255;
                        length++;
                    } while (marker == 255 && length <= 10000000);
                    if (marker == 255) {
                        return length;
                    }
                } else {
                    // Inside scan data FF 00 is a stuffed byte, not a marker
                    if (inputStream.read(buffer, 0, 1) < 1) {
                        return length;
                    }
                    marker = buffer[0] & 255;
                    // position still points at the FF, so adding 2 steps past the pair; from 1000,
                    // an FF 00 pair moves it to 1002 and scanning resumes.
                    position += 2;
                    if (marker == 0) {
                        continue;
                    }
                    // Inside scan data, an FF followed by another FF or a byte below 192 ends the
                    // walk, returning the position just past the pair.
                    if (marker < 192 || marker == 255) {
                        return position;
                    }
                    length = position;
                }
                // The end marker's bytes are included in the returned length, and endReached lets
                // process keep the size.
                if (marker == 217) {
                    segmentInfo.endReached = true;
                    return length;
                }
                if (marker < 192) {
                    return length;
                }
                // The scan header is still read as a normal segment below; only the bytes after it
                // are treated as scan data.
                if (marker == 218) {
                    segmentInfo.scanStarted = true;
                    inScan = true;
                }
                // Marker 1 and the eight restart markers have no length field; every other marker
                // is followed by a two-byte big-endian length that includes those two bytes.
                if (marker != 1 && (marker < 208 || marker > 215)) {
                    if (inputStream.read(buffer, 0, 2) < 2) {
                        return length;
                    }
                    int segmentLength = FileTypeHandler.readUnsignedShortBE(buffer, 0);
                    length += 2;
                    int payloadLength = segmentLength - 2;
                    if (payloadLength <= 0) {
                        position = length;
                        continue;
                    }
                    if (payloadLength > 65533) {
                        return length;
                    }
                    if (inputStream.read(buffer, 0, payloadLength) < payloadLength) {
                        return length;
                    }
                    if (marker >= 224 && marker <= 239 && buffer[0] == 69 && buffer[1] == 120 && buffer[2] == 105 && buffer[3] == 102) {
                        byte b = buffer[6];
                        if (((b == 77 && buffer[7] == 77) || (b == 73 && buffer[7] == 73)) && list != null) {
                            // An APPn payload starting with the Exif signature holds TIFF data
                            // from payload byte 6 to its end, so its length is segmentLength - 2 -
                            // 6; a length field of 100 gives 92 bytes.
                            ByteArrayInputStream exifStream = new ByteArrayInputStream(buffer, 6, segmentLength - 8);
                            try {
                                TiffFileType.parseTiffTags(exifStream, list);
                                exifStream.close();
                            } catch (Exception e) {
                                Log.e("FilesystemSubPic", "Error while getting Exif data from Jpg file");
                                e.printStackTrace();
                            }
                            // With stopAfterExif the returned length ends after the segment's
                            // length field, not after its payload.
                            if (stopAfterExif) {
                                return length;
                            }
                        }
                    }
                    position = length + payloadLength;
                    continue;
                }
                position = length;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return length;
        }
    }

    public boolean isJpegHeader(byte[] bytes, int offset) {
        return bytes[offset] == -1 && bytes[offset + 1] == -40 && bytes[offset + 2] == -1 && (bytes[offset + 3] == -32 || bytes[offset + 3] == -31 || bytes[offset + 3] == -2);
    }

    @Override // filetype.FileTypeHandler
    public FormatDescriptor detect(byte[] bytes, DiskReader diskReader, long offset) {
        return null;
    }

    @Override // filetype.FileTypeHandler
    public void process(DiskReader diskReader, FileInfo fileInfo) {
        BufferedInputStream inputStream = null;
        try {
            try {
                inputStream = new BufferedInputStream(AppUtil.openInputStream(fileInfo.getPath()));
                inputStream.skip(fileInfo.getOffset());
                ArrayList<TiffFileType.TiffTag> tags = new ArrayList<>();
                JpgFileType.JpgSegmentInfo segmentInfo = new JpgFileType.JpgSegmentInfo();
                fileInfo.setSize(scanSegments(inputStream, tags, false, segmentInfo));
                // A stream with neither a scan nor an end marker is not kept as a JPEG, and its
                // size is reset to 0.
                if (segmentInfo.endReached || segmentInfo.scanStarted) {
                    TiffFileType.TiffTag dateTag = null;
                    // Takes the first tag in list order whose id is any of the three, not a fixed
                    // priority; a list holding 306 before 36867 yields the 306 value.
                    for (TiffFileType.TiffTag tag : tags) {
                        if (tag.tag == 36867 && dateTag == null) {
                            dateTag = tag;
                        }
                        if (tag.tag == 36868 && dateTag == null) {
                            dateTag = tag;
                        }
                        if (tag.tag == 306 && dateTag == null) {
                            dateTag = tag;
                        }
                    }
                    if (dateTag != null) {
                        // A value the date format cannot parse throws into the catch below,
                        // leaving the size already set and the date unchanged.
                        fileInfo.setDate(this.exifDateFormat.parse(dateTag.value).getTime());
                    }
                } else {
                    fileInfo.setSize(0L);
                }
                AppUtil.closeQuietly(inputStream);
            } catch (Exception ignored) {
                AppUtil.closeQuietly(inputStream);
            }
        } catch (Throwable th) {
            AppUtil.closeQuietly(inputStream);
            throw th;
        }
    }

    @Override // filetype.FileTypeHandler
    public Bundle describe(DiskReader diskReader, FileInfo fileInfo) {
        String info = "File name: " + fileInfo.getPath() + "\nFile size: " + Long.toString(fileInfo.getSize()) + " bytes";
        try {
            FileTypeHandler.decodeDimensions(null);
            try {
                // Files of 10,000,000 bytes or more get no dimensions line, and a line is added
                // only when dimensions were read and a preview bitmap exists.
                if (fileInfo.getSize() < 10000000) {
                    String dimensions = FileTypeHandler.readDimensions(fileInfo.getPath(), fileInfo.getOffset());
                    if (dimensions.length() > 0 && FileTypeHandler.getPreviewBitmap() != null) {
                        info = info + "\nDimensions: " + dimensions;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                FileTypeHandler.releaseDecoder();
            }
        } catch (Exception ignored) {
        }
        Bundle bundle = new Bundle();
        bundle.putString("info", info);
        return bundle;
    }

    @Override // filetype.FileTypeHandler
    public Bitmap getThumbnail(DiskReader diskReader, FileInfo fileInfo) {
        Bitmap bitmap = null;
        try {
            // Same 10,000,000-byte limit as describe; larger files or any exception give null.
            if (fileInfo.getSize() < 10000000) {
                bitmap = FileTypeHandler.decodeBitmap(fileInfo.getPath(), fileInfo.getOffset());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
