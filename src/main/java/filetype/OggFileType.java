/*
 * Recognizes Ogg streams from their first page and picks Theora, Vorbis, Opus or generic Ogg by
 * the identification header found near the start. It sizes each found file by walking pages until
 * one lacks the 'OggS' pattern. During that walk, scanOggPages also reads comment headers from the
 * early pages. It renames the file after a title tag, or labels it a WhatsApp message.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Locale;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * File handler for OGG/OGV/OGA and OPUS files.
 * 
 */
public class OggFileType extends FileTypeHandler {
    
    private byte[] vorbisIdHeader = new byte[] {1, 'v', 'o', 'r', 'b', 'i', 's'};
    private byte[] theoraIdHeader = new byte[] {(byte) 128, 't', 'h', 'e', 'o', 'r', 'a'};
    private byte[] opusHead = new byte[] {'O', 'p', 'u', 's', 'H', 'e', 'a', 'd'};
    private byte[] vorbisCommentHeader = new byte[] {3, 'v', 'o', 'r', 'b', 'i', 's'};
    private byte[] theoraCommentHeader = new byte[] {(byte) 129, 't', 'h', 'e', 'o', 'r', 'a'};
    private byte[] opusTags = new byte[] {'O', 'p', 'u', 's', 'T', 'a', 'g', 's'};
    
    public OggFileType() {
        formats.add(new FormatDescriptor(this, 2, true, false, 0, true, R.drawable.VIDEO, "OGG", "Ogg audio/video.", "application/ogg"));
        formats.add(new FormatDescriptor(this, 2, true, false, 0, true, R.drawable.VIDEO, "OGV", "Ogg Theora video.", "video/ogg"));
        formats.add(new FormatDescriptor(this, 3, true, false, 0, true, R.drawable.AUDIO, "OGA", "Ogg Vorbis audio.", "audio/ogg"));
        formats.add(new FormatDescriptor(this, 3, true, false, 0, true, R.drawable.AUDIO, "OPUS", "Ogg Opus audio.", "audio/ogg"));
    }
    
    /**
     * Returns the sum of header, segment table and body over consecutive pages from pos; a header
     * without 'OggS', or a read failure, ends the walk with the total so far. Example: 3 segments
     * of 255, 255 and 10 give a 520-byte body and a page of 27 + 3 + 520 = 550 bytes.
     */
    private int scanOggPages(DiskReader dr, long pos, FileInfo fi) {
        
        int len = 0;
        byte[] buffer = scratch;
        
        try {
            dr.seek(pos);
            long pageCount = 0;
            while (true) {
                dr.read(buffer, 0, 27);

                if (!(new String(buffer, 0, 4, Charset.forName("ASCII")).equals("OggS"))) {
                    break;
                }

                // The segment count is an unsigned byte (0..255)
                int segmentCount = buffer[26] & 0xFF;

                dr.read(buffer, 0, segmentCount);
                int bodyLength = 0;
                for (int i = 0; i < segmentCount; i++) {
                    bodyLength += unsignedByte(buffer[i]);
                }

                len += 27 + segmentCount + bodyLength;
                
                // Only the first pages are parsed for comment headers
                if (pageCount > 16 || bodyLength >= 32768) {
                    // Skipped pages still count toward the size; only pages 0 through 16 with
                    // bodies under 32768 bytes are read.
                    dr.skip(bodyLength);
                } else {

                    dr.read(buffer, 0, bodyLength);

                    // Both strings must occur in one body; a title tag parsed below overrides this
                    // name.
                    if (indexOf(buffer, "OpusTags", 0, bodyLength) != -1 && indexOf(buffer, "WhatsApp", 0, bodyLength) != -1) {
                        fi.setName("WhatsApp message");
                    }

                    int vorbisCommentIndex = indexOfBytes(buffer, vorbisCommentHeader, 0, bodyLength);
                    int theoraCommentIndex = indexOfBytes(buffer, theoraCommentHeader, 0, bodyLength);
                    int opusTagsIndex = indexOfBytes(buffer, opusTags, 0, bodyLength);

                    if (vorbisCommentIndex != -1 || theoraCommentIndex != -1 || opusTagsIndex != -1) {

                        // Parsing starts at a fixed offset, just past the 7-byte Vorbis or Theora
                        // prefix or the 8-byte OpusTags prefix, whatever index the prefix was
                        // found at.
                        int startPos = 7;
                        if (indexOfBytes(buffer, opusTags, 0, bodyLength) != -1) {
                            startPos = 8;
                        }
                        try {
                            // Reads a 32-bit vendor length and the vendor string, then a 32-bit
                            // entry count, then for each entry a 32-bit length and a 'key=value'
                            // string. A length running past the buffer throws, which ends this tag
                            // parse but not the page walk.
                            int tagLen = (int) readUInt32(buffer, startPos);
                            startPos += 4;
                            String vendor = new String(buffer, startPos, tagLen, Charset.forName("UTF-8"));
                            startPos += tagLen;
                            int numLines = (int) readUInt32(buffer, startPos);
                            startPos += 4;
                            String line;

                            for (int i = 0; i < numLines; i++) {
                                tagLen = (int) readUInt32(buffer, startPos);
                                startPos += 4;
                                line = new String(buffer, startPos, tagLen, Charset.forName("UTF-8"));
                                startPos += tagLen;
                                String[] sp = line.split("=");
                                if (sp.length > 1) {
                                    // The key matches 'title' in any case. The text between the
                                    // first '=' and any second '=' becomes the name, and a later
                                    // title entry replaces an earlier one.
                                    if (sp[0].toLowerCase(Locale.ENGLISH).equals("title")) {
                                        fi.setName(sp[1]);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                pageCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return len;
    }

    @Override
    public FormatDescriptor detect(byte[] header, DiskReader dr, long offset) {
        // Byte 5 is the page's header-type flag; requiring exactly 2 accepts only the first page
        // of a stream that is neither a continuation nor a last page.
        if (header[0] == 'O' && header[1] == 'g' && header[2] == 'g' && header[3] == 'S' && header[5] == 2) {
            Log.d("FileTypeOgg", "Ogg detected...");

            FormatDescriptor format = formats.get(0);

            // Theora is tested first, then Vorbis, both within 64 bytes, then Opus within 100
            // bytes; no match leaves generic OGG.
            if (indexOfBytes(header, theoraIdHeader, 0, 64) != -1) {
                format = formats.get(1);
            } else if (indexOfBytes(header, vorbisIdHeader, 0, 64) != -1) {
                format = formats.get(2);
            } else if (indexOfBytes(header, opusHead, 0, 100) != -1) {
                format = formats.get(3);
            }

            return format;
        } else {
            return null;
        }
    }

    @Override
    public void process(DiskReader dr, FileInfo fi) {
        fi.setSize(scanOggPages(dr, fi.getOffset(), fi));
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
