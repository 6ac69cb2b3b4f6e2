/*
 * Recognises GIF data on a disk and measures it by walking its block structure. detect checks the
 * signature in a byte array the caller supplies, process runs scanBlocks from the file's offset to
 * set its size, and describe repeats that walk while collecting comment, text and application
 * entries as lines. Every block read lands in the shared FileTypeHandler.scratch buffer, so each
 * read overwrites the last; describe and getThumbnail hold the reader's lock while reading.
 */
package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskInputStream;
import app.util.DiskReader;

public class GifFormat extends FileTypeHandler {
    public GifFormat() {
        this.formats.add(new FormatDescriptor(this, 0, true, false, 0, true, R.drawable.gifIcon, "GIF", "Images commonly found in web pages.", "image/gif"));
    }

    /**
     * Reads data sub-blocks, each a size byte followed by that many bytes, until a zero size byte
     * or more than 5,000,000 bytes, and returns the bytes consumed including every size byte;
     * sizes 3 then 0 give 1 + 3 + 1 = 5. Text grows only while under 1024 characters, checked
     * before each append, so it can reach 1023 + 255 = 1278.
     */
    private int readSubBlocks(DiskReader diskReader, List<String> list, String label) throws IOException {
        String text = "";
        int length = 0;
        int blockSize;
        do {
            byte[] buffer = FileTypeHandler.scratch;
            diskReader.read(buffer, 0, 1);
            length++;
            blockSize = buffer[0] & 255;
            if (blockSize > 0) {
                diskReader.read(buffer, 0, blockSize);
                length += blockSize;
                if (text.length() < 1024) {
                    text = text + new String(buffer, 0, blockSize);
                }
            }
        } while (length <= 5000000 && blockSize > 0);
        if (list != null) {
            list.add(label + ": " + text);
        }
        return length;
    }

    /**
     * Returns the GIF's length from offset: 0 if the six-byte header lacks "GIF", otherwise the
     * bytes walked through the first byte that starts neither an extension nor an image, such as
     * the trailer, which is counted. A non-null list receives comment, plain-text and application
     * entries. Any exception returns the count reached so far.
     */
    public int scanBlocks(DiskReader diskReader, long offset, List<String> list) {
        int length = 0;
        try {
            diskReader.seek(offset);
            byte[] buffer = FileTypeHandler.scratch;
            diskReader.read(buffer, 0, 6);
            if (!new String(buffer, 0, 6).contains("GIF")) {
                return 0;
            }
            length = 6;
            diskReader.read(buffer, 0, 7);
            FileTypeHandler.readUInt16(buffer, 0);
            FileTypeHandler.readUInt16(buffer, 2);
            byte flags = buffer[4];
            length = 13;
            if ((flags & 128) != 0) {
                // A colour table holds 2^(n+1) three-byte entries where n is the low three flag
                // bits; n = 7 gives 256 × 3 = 768 bytes, so length becomes 13 + 768 = 781.
                int paletteSize = (1 << ((flags & 7) + 1)) * 3;
                diskReader.read(buffer, 0, paletteSize);
                length = 13 + paletteSize;
            }
            while (true) {
                diskReader.read(buffer, 0, 1);
                int blockType = buffer[0] & 255;
                length++;
                if (blockType == 33) {
                    // Extension block
                    diskReader.read(buffer, 0, 1);
                    length++;
                    int extensionLabel = buffer[0] & 255;
                    if (extensionLabel == 254) {
                        length += readSubBlocks(diskReader, list, "Comment");
                    } else if (extensionLabel == 249 || extensionLabel == 1 || extensionLabel == 255) {
                        diskReader.read(buffer, 0, 1);
                        length++;
                        int headerSize = buffer[0] & 255;
                        diskReader.read(buffer, 0, headerSize);
                        length += headerSize;
                        if (extensionLabel == 249) {
                            length += readSubBlocks(diskReader, null, null);
                        } else if (extensionLabel == 1) {
                            length += readSubBlocks(diskReader, list, "Text data");
                        } else {
                            if (list != null) {
                                // Must run before readSubBlocks, which reuses the scratch buffer
                                // and would overwrite the identifier held in the header block's
                                // first 8 bytes.
                                list.add("Application ID: " + new String(buffer, 0, 8));
                            }
                            length += readSubBlocks(diskReader, list, "Application data");
                        }
                    } else {
                        return length;
                    }
                } else if (blockType == 44) {
                    // Image descriptor
                    diskReader.read(buffer, 0, 9);
                    FileTypeHandler.readUInt16(buffer, 4);
                    FileTypeHandler.readUInt16(buffer, 6);
                    byte imageFlags = buffer[8];
                    length += 9;
                    // The local colour table's presence and size sit in the flags byte at index 8
                    // and follow the same rule as the global table.
                    if ((imageFlags & 128) != 0) {
                        int paletteSize = (1 << ((imageFlags & 7) + 1)) * 3;
                        diskReader.read(buffer, 0, paletteSize);
                        length += paletteSize;
                    }
                    // A single byte precedes the image's data sub-blocks and is counted before
                    // they are walked.
                    diskReader.read(buffer, 0, 1);
                    length++;
                    length += readSubBlocks(diskReader, null, null);
                } else {
                    return length;
                }
                if (length > 5000000) {
                    return length;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return length;
        }
    }

    @Override // filetype.FileTypeHandler
    public FormatDescriptor detect(byte[] bytes, DiskReader diskReader, long offset) {
        FormatDescriptor formatDescriptor;
        // Compares bytes 0–3 and 5 against the GIF signature and leaves byte 4, the version digit,
        // unchecked; bytes needs at least six entries.
        if (bytes[0] != 71 || bytes[1] != 73 || bytes[2] != 70 || bytes[3] != 56 || bytes[5] != 97) {
            formatDescriptor = null;
        } else {
            formatDescriptor = this.formats.get(0);
            Log.d("FileTypeGif", "Gif detected. Processing...");
        }
        return formatDescriptor;
    }

    @Override // filetype.FileTypeHandler
    public void process(DiskReader diskReader, FileInfo fileInfo) {
        fileInfo.setSize(scanBlocks(diskReader, fileInfo.getOffset(), null));
    }

    @Override // filetype.FileTypeHandler
    public Bundle describe(DiskReader diskReader, FileInfo fileInfo) {
        String info = "File size: " + Long.toString(fileInfo.getSize()) + " bytes";
        try {
            FileTypeHandler.decodeDimensions(null);
            synchronized (diskReader) {
                try {
                    List<String> blockInfo = new ArrayList<>();
                    scanBlocks(diskReader, fileInfo.getOffset(), blockInfo);
                    String dimensions = "";
                    // Dimensions are decoded only under 5,000,000 bytes; larger files report the
                    // preview unavailable but still list their block entries.
                    if (fileInfo.getSize() < 5000000) {
                        dimensions = FileTypeHandler.decodeDimensions(new DiskInputStream(diskReader, fileInfo.getOffset(), fileInfo.getSize()));
                    }
                    if (dimensions.length() <= 0 || FileTypeHandler.getPreviewBitmap() == null) {
                        info = info + "\n(Preview unavailable)";
                    } else {
                        info = info + "\nDimensions: " + dimensions;
                    }
                    Iterator<String> it = blockInfo.iterator();
                    while (it.hasNext()) {
                        info = info + "\n" + it.next();
                    }
                } catch (Exception ignored) {
                    // A failure inside the locked section releases the decoder and keeps whatever
                    // info text was built before it.
                    FileTypeHandler.releaseDecoder();
                }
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
            synchronized (diskReader) {
                // Files of 5,000,000 bytes or more get no thumbnail; exceptions also leave the
                // result null.
                if (fileInfo.getSize() < 5000000) {
                    bitmap = FileTypeHandler.decodeBitmap(new DiskInputStream(diskReader, fileInfo.getOffset(), fileInfo.getSize()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
