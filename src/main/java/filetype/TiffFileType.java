/*
 * Recognises TIFF-structured images, including several raw camera variants, from the first bytes
 * of a disk region, then walks their directory structure to estimate the file's length, choose a
 * name and build a short description. detect checks the header bytes and picks one of the format
 * descriptors registered in the constructor. parseTiffTags reads the header and follows the chain
 * of image file directories through parseIfd. parseIfd recurses into sub-directories and maker
 * notes, turns each ordinary entry into a TiffTag string, and grows a shared ParseState.maxOffset
 * to the furthest byte that any directory, value or data block reaches. process and describe both
 * run that parse over a DiskInputStream and read the resulting tag list; every reader calls
 * reset() and then skips to an offset, so all offsets are counted from the point reset() returns
 * to.
 */
package filetype;

import android.os.Bundle;
import android.util.Log;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskInputStream;
import app.util.DiskReader;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TiffFileType extends FileTypeHandler
{
  /**
   * Marks which maker-note layout a tag was read from; None is used for the main chain and for
   * sub-directories, and parseIfd passes a different constant only when it recognises a maker-note
   * signature.
   */
  public enum MakerNoteType
  {
    None,
    Fujifilm,
    NikonType1,
    NikonType2,
    NikonType3,
  }
  /**
   * Indexed by the field type code read from each directory entry. Entry 0 has size 0, and
   * parseIfd drops any type at or beyond the table length, so the lookups in the readers stay in
   * range.
   */
  private static int typeSizes[] = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8}; // Size in bytes of each field type
  //--------------------------------------------------------------------------------
  public TiffFileType()
  {
    // The order of these eight descriptors is fixed: detect selects them by index, from 0 for
    // "TIF" to 7 for "ORF", so a new entry must be appended or detect's indices renumbered.
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "TIF", "TIFF images.",          "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "CR2", "Canon raw images.",     "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "ARW", "Sony raw images.",      "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "NEF", "Nikon raw images.",     "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "KDC", "Kodak raw images.",     "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "PEF", "Pentax raw images.",    "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "DNG", "Adobe Digital Negative images.", "image/tiff"));
    formats.add(new FormatDescriptor(this, 0,true, false, 100000,true, R.drawable.image, "ORF", "Olympus raw images.",     "image/tiff"));
  }
  //--------------------------------------------------------------------------------
  private static List readUnsignedValues(IfdEntry entry, InputStream stream, boolean big_endian) throws java.io.IOException { // Reads a list of values
    // Returns each value widened to a Long and masked so it is never negative, for 1-, 2- and
    // 4-byte fields; fields of any other size add nothing to the list.
    List values = new ArrayList();
    // An empty list is what callers see for an oversized count; for strip or tile tags, that data
    // is then not counted in maxOffset.
    if (entry.count > 10_000) return values; // Arbitrary limit on number of values
    // valueOffset holds the 4-byte value field already decoded in the file's byte order, and
    // writing it back big-endian, then reversing it for little-endian files, restores the bytes as
    // stored on disk. Example: a little-endian field 01 02 03 04 decodes to 0x04030201, putInt
    // gives 04 03 02 01, and the reversal gives 01 02 03 04 again.
    byte value_bytes[] = ByteBuffer.allocate(4).putInt(entry.valueOffset).array(); // What if more than 4 values???
    if (!big_endian) reverseBytes(value_bytes, 4);
    // These three inline cases match exactly the ones parseIfd leaves un-rebased: up to four
    // bytes, up to two shorts or one long fit in the 4-byte field. Example: a short entry with
    // count 2 reads its shorts from bytes 0-1 and 2-3 of the field.
    if (typeSizes[entry.type]==1 && entry.count <= 4) {
      for (int i = 0; i < entry.count; ++i) {
        values.add(0xffL & value_bytes[i]); // value
      }
    } else if (typeSizes[entry.type]==2 && entry.count <= 2) {
      for (int i = 0; i < entry.count; ++i) {
        values.add((big_endian ? readUnsignedShortBE(value_bytes,2*i) : readUInt16(value_bytes,2*i)) & 0xffffL);
      }
    } else if (typeSizes[entry.type]==4 && entry.count== 1) {
      // Masking keeps the 32-bit value unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
      values.add(entry.valueOffset & 0xffffffffL);
    } else { // Will save data in scratch[]
      // Out-of-line values: parseIfd has already rebased valueOffset, so the stream is rewound and
      // skipped straight to it, and each item is read into the shared scratch buffer in the file's
      // byte order.
      stream.reset();
      stream.skip(entry.valueOffset);
      for (int i=0; i<entry.count; ++i) {
        if (typeSizes[entry.type]==1) {
          stream.read(scratch,0,1);
          values.add(0xffL & scratch[0]); // value
        } else if (typeSizes[entry.type]==2) {
          stream.read(scratch,0,2);
          values.add((big_endian ? readUnsignedShortBE(scratch,0) : readUInt16(scratch,0)) & 0xffffL); // value
        } else if (typeSizes[entry.type]==4) {
          stream.read(scratch,0,4);
          values.add((big_endian ? readIntBE(scratch,0) : readIntLE(scratch,0)) & 0xffffffffL); // value
        }
      }
    }
    return values;
  }
  //--------------------------------------------------------------------------------
  private static List readSignedValues(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Reads a list of values
    // Same layout rules as readUnsignedValues, but each value is sign-extended: a byte 0xFF
    // becomes -1, a short 0xFFFF becomes -1 and a long keeps its int sign. parseIfd also routes
    // type 7 fields here, so their bytes come out signed.
    List values = new ArrayList();
    if (entry.count > 10_000) return values; // Arbitrary limit on number of values
    byte value_bytes[] = ByteBuffer.allocate(4).putInt(entry.valueOffset).array(); // What if more than 4 values???
    if (!big_endian) reverseBytes(value_bytes, 4);
    if (typeSizes[entry.type]==1 && entry.count <= 4) {
      for (int i = 0; i < entry.count; ++i) {
        values.add((long)value_bytes[i]); // value
      }
    } else if (typeSizes[entry.type]==2 && entry.count <= 2) {
      for (int i = 0; i < entry.count; ++i) {
        // The (short) cast reinterprets the 16-bit unsigned read as signed before widening, e.g.
        // 0x8000 becomes -32768.
        values.add((long)(short)(big_endian ? readUnsignedShortBE(value_bytes,2*i) : readUInt16(value_bytes,2*i)));
      }
    } else if (typeSizes[entry.type]==4 && entry.count== 1) {
      values.add((long)entry.valueOffset);
    } else {
      stream.reset();
      stream.skip(entry.valueOffset);
      for (int i=0; i<entry.count; ++i) {
        if (typeSizes[entry.type]==1) {
          stream.read(scratch,0,1);
          values.add((long)scratch[0]); // value
        } else if (typeSizes[entry.type]==2) {
          stream.read(scratch,0,2);
          values.add((long)(short)(big_endian ? readUnsignedShortBE(scratch,0) : readUInt16(scratch,0))); // value
        } else if (typeSizes[entry.type]==4) {
          stream.read(scratch,0,4);
          values.add((long)(big_endian ? readIntBE(scratch,0) : readIntLE(scratch,0))); // value
        }
      }
    }
    return values;
  }
  //--------------------------------------------------------------------------------
  private static String readAsciiString(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Reads an ASCIZ string
    // count includes the terminating zero byte, so the returned string drops the last byte: count
    // 3 with bytes 'a', 'b', 0 gives "ab", and count 1 gives an empty string.
    String result = "";
    byte value_bytes[];
    if (entry.count == 0 || entry.count > 4096) return result; // Arbitrary limit on number of values
    // Up to four bytes fit in the value field and are recovered in on-disk order, as in
    // readUnsignedValues; longer strings are read from the rebased offset.
    if (entry.count <= 4) {
      value_bytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
      if (!big_endian) reverseBytes(value_bytes, 4);
    } else {
      stream.reset();
      stream.skip(entry.valueOffset);
      value_bytes = new byte[entry.count];
      stream.read(value_bytes,0,entry.count);
    }
    return new String(value_bytes, 0, entry.count-1, "ASCII"); // Skip the trailing 0
  }
  //--------------------------------------------------------------------------------
  private static byte[] readRawBytes(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Reads a bunch of bytes
    // A one-byte array stands for nothing read, for count 0 or above 64,000; parseIfd's length
    // check of more than 16 bytes then ignores it.
    byte value_bytes[] = new byte[1]; // empty
    if (entry.count == 0 || entry.count > 64_000) return value_bytes; // Arbitrary limit on number of values
    // Inline data always comes back as the full 4-byte field, whatever count is.
    if (entry.count <= 4) {
      value_bytes = ByteBuffer.allocate(4).putInt(entry.valueOffset).array();
      if (!big_endian) reverseBytes(value_bytes, 4);
    } else {
      stream.reset();
      stream.skip(entry.valueOffset);
      // Out-of-line buffers hold count times the element size, so for 1-byte field types the
      // length equals count.
      value_bytes = new byte[entry.count*typeSizes[entry.type]];
      stream.read(value_bytes,0,entry.count*typeSizes[entry.type]);
    }
    return value_bytes;
  }
  //--------------------------------------------------------------------------------
  private static List readDoubles(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Read a list of Doubles
    // Doubles never fit in the value field, so every item is read from the offset; each 8-byte
    // item is reversed for little-endian files so that ByteBuffer's default big-endian getDouble
    // decodes it.
    List values = new ArrayList();
    if (entry.count > 1024) return values; // Arbitrary limit on number of values
    stream.reset();
    stream.skip(entry.valueOffset);
    for (int i=0; i<entry.count; ++i) {
      stream.read(scratch,0,8);
      if (!big_endian) reverseBytes(scratch,8);
      values.add(ByteBuffer.wrap(scratch,0,8).getDouble()); // value
    }
    return values;
  }
  //--------------------------------------------------------------------------------
  private static List readFloats(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Read a list of Floats
    List values = new ArrayList();
    if (entry.count > 1024) return values; // Arbitrary limit on number of values
    byte value_bytes[] = ByteBuffer.allocate(4).putInt(entry.valueOffset).array(); // What if more than 4 values???
    if (!big_endian) reverseBytes(value_bytes, 4);
    // A single float fits in the value field, and valueOffset already holds its bits in the file's
    // byte order, so Float.intBitsToFloat decodes it directly. Results are widened to Double and
    // joined like the other numbers.
    if (entry.count == 1) {
      values.add((double)Float.intBitsToFloat(entry.valueOffset));
    } else {
      stream.reset();
      stream.skip(entry.valueOffset);
      for (int i = 0; i < entry.count; ++i) {
        stream.read(scratch, 0, 4);
        if (!big_endian)
          reverseBytes(scratch, 4);
        values.add((double) ByteBuffer.wrap(scratch, 0, 4).getFloat()); // value
      }
    }
    return values;
  }
  //--------------------------------------------------------------------------------
  private static List readUnsignedRationals(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Read a list of Unsigned Rationals
    // Each rational is 8 bytes, an unsigned 32-bit numerator then denominator; the list holds
    // their quotient as a Double, e.g. 72/1 gives 72.0 and 1/4 gives 0.25.
    List values = new ArrayList();
    if (entry.count > 1024) return values; // Arbitrary limit on number of values
    byte value_bytes[] = ByteBuffer.allocate(4).putInt(entry.valueOffset).array(); // What if more than 4 values???
    if (!big_endian) reverseBytes(value_bytes, 4);
    stream.reset();
    stream.skip(entry.valueOffset);
    for (int i=0; i<entry.count; ++i) {
      stream.read(scratch,0,8);
      long n = 0xffffffffL & (big_endian ? readIntBE(scratch,0) : readIntLE(scratch,0));
      long d = 0xffffffffL & (big_endian ? readIntBE(scratch,4) : readIntLE(scratch,4));
      // A zero denominator is replaced by 1, so n/0 yields n instead of infinity or NaN.
      if (d == 0) d = 1;
      values.add((double) n / (double) d); // value
    }
    return values;
  }
  //--------------------------------------------------------------------------------
  private static List readSignedRationals(IfdEntry entry, InputStream stream, boolean big_endian)  throws java.io.IOException { // Read a list of Signed Rationals
    // Same as the unsigned reader, but numerator and denominator keep their sign, e.g. -1/2 gives
    // -0.5.
    List values = new ArrayList();
    if (entry.count > 1024) return values; // Arbitrary limit on number of values
    byte value_bytes[] = ByteBuffer.allocate(4).putInt(entry.valueOffset).array(); // What if more than 4 values???
    if (!big_endian) reverseBytes(value_bytes, 4);
    stream.reset();
    stream.skip(entry.valueOffset);
    for (int i=0; i<entry.count; ++i) {
      stream.read(scratch,0,8);
      long n = (big_endian ? readIntBE(scratch,0) : readIntLE(scratch,0));
      long d = (big_endian ? readIntBE(scratch,4) : readIntLE(scratch,4));
      if (d == 0) d = 1;
      values.add((double) n / (double) d); // value
    }
    return values;
  }
  //--------------------------------------------------------------------------------
  private static class IfdEntry
  {
    /**
     * tag and type come from the entry's 16-bit fields, count and valueOffset from its 32-bit
     * fields; valueOffset holds either the value itself or, once parseIfd rebases it, an offset
     * from the stream start.
     */
    public int tag         = 0;
    public int type        = 0;
    public int count       = 0;
    public int valueOffset = 0;

    public IfdEntry() {}
  };
  //--------------------------------------------------------------------------------
  public static class TiffTag
  {
    /**
     * ifdId is 0 for the main chain and, for sub-directories and maker notes, the tag number of
     * the entry that pointed to them; value is the space-joined text of up to 128 values.
     */
    public int tag;
    public int ifdId;
    public MakerNoteType makerType;
    public String value;
  };
  // -------------------------------------------------------------------------------
  private static class ParseState
  {
    /**
     * position is the offset of the next directory to read, with 0 meaning stop; maxOffset is the
     * furthest end offset seen so far, shared by every recursive parseIfd call of one parse.
     */
    public long position =0;
    public long maxOffset=0;
  }
  //--------------------------------------------------------------------------------
  public static long parseTiffTags(InputStream stream, List tags_list) throws java.io.IOException
  {
    // Returns the estimated byte length of the TIFF, counted from the stream start, and appends
    // every recorded tag to tags_list; an unrecognised byte-order marker returns 0 with no tags.
    TiffFileType.ParseState parse_state = new TiffFileType.ParseState();
    stream.reset();
    // The 8-byte header holds the byte-order marker at bytes 0-1 and the first directory offset at
    // bytes 4-7.
    stream.read(scratch,0,8);
    boolean big_endian;
    if (scratch[0]=='I' && scratch[1]=='I') {
      big_endian = false;
    } else if (scratch[0]=='M' && scratch[1]=='M') {
      big_endian = true;
    } else return parse_state.maxOffset; // Whoops: bad tiff file
    parse_state.position = (big_endian ? readIntBE(scratch,4) : readIntLE(scratch,4));
    // parseIfd leaves position at the next directory in the chain, so this loop follows the links
    // until one is zero or 32 directories have been read. Each main-chain tag gets ifdId 0.
    for (int ifd_id = 0; ifd_id < 32; ++ifd_id) { // Only read up to 32 IFDs, just in case...
      parseIfd(stream, parse_state, 0, 0, MakerNoteType.None, big_endian, tags_list, 0);
      if (parse_state.position == 0) break;
    }
    try { // Process specific cases
      int jpeg_offset = 0;
      int jpeg_length = 0;
      // Strips and tiles don't include the embedded preview, so its end is added to the size here;
      // a value that isn't a single integer throws, and the whole adjustment is skipped. Example:
      // offset 5000 and length 20000 raise maxOffset to at least 25000.
      for (TiffTag tag : (List<TiffTag>) tags_list) {
        if (tag.tag == 0x0201) // JPEGInterchangeFormat
          jpeg_offset = Integer.parseInt(tag.value);
        else if (tag.tag == 0x0202) // JPEGInterchangeFormatLength
          jpeg_length = Integer.parseInt(tag.value);
      }
      if (jpeg_offset + jpeg_length > parse_state.maxOffset)
        parse_state.maxOffset = jpeg_offset + jpeg_length;
    } catch (Exception ex) {};
    // Lastly, round up to an even size
    if (parse_state.maxOffset % 2 != 0)
      ++parse_state.maxOffset;
    // Example of the round-up: a computed end of 1001 returns 1002.
    return parse_state.maxOffset;
  }
  //--------------------------------------------------------------------------------
  public static void parseIfd(InputStream stream, ParseState parse_state, int ifd_id, long ifd_base_offset, MakerNoteType maker_type, boolean big_endian, List tags_list, int ifd_depth)  throws java.io.IOException
  {
    // Reads the directory at parse_state.position, records its tags and widens maxOffset, then
    // leaves position at the directory's next link. Setting position to 0 on the depth limit or on
    // too many tags makes every calling chain loop stop.
    if (ifd_depth > 8) { // Too deep subdirectory recursion
      parse_state.position = 0;
      return;
    }
    stream.reset();
    stream.skip(parse_state.position);
    stream.read(scratch,0, 2);
    int tag_count = (big_endian ? readUnsignedShortBE(scratch,0) : readUInt16(scratch,0));
    if (tag_count > 1024) { // That's a lot of tags, must be corrupted, let's quit
      parse_state.position = 0;
      return;
    }
    // The directory spans 2 count bytes, 12 bytes per entry and a 4-byte next link, e.g. 10
    // entries at offset 8 end at 8 + 2 + 120 + 4 = 134.
    if (parse_state.position + 2 + 12*tag_count + 4 > parse_state.maxOffset)
      parse_state.maxOffset = parse_state.position + 2 + 12*tag_count + 4;
    // All tags...
    List entries = new ArrayList();
    // All entries are read in one pass before any value is fetched, because the value readers
    // rewind and seek the stream and would lose the place inside the directory.
    for (int tag_id=0; tag_id<tag_count; ++tag_id) {
      stream.read(scratch, 0, 12);
      IfdEntry entry = new IfdEntry();
      entry.tag         = (big_endian ? readUnsignedShortBE(scratch,0) : readUInt16(scratch,0));
      entry.type        = (big_endian ? readUnsignedShortBE(scratch,2) : readUInt16(scratch,2));
      // A count of 2^31 or more turns negative in the int cast and the entry is dropped below.
      entry.count       = (int)(big_endian ? readIntBE(scratch,4) : readIntLE(scratch,4));
      entry.valueOffset = (int)(big_endian ? readIntBE(scratch,8) : readIntLE(scratch,8));
      // Skipped entries are neither recorded nor counted toward maxOffset.
      if (entry.type < 0 || entry.type >= typeSizes.length || entry.count < 0) continue; // Unknown field type or corrupted count
      entries.add(entry);
      // Values that don't fit the 4-byte field are stored at an offset; it is shifted by
      // ifd_base_offset, non-zero only for maker notes, and the value's end extends maxOffset.
      // Example: 20 shorts at offset 1000 reach 1040. Type 0 has size 0, so it takes this branch
      // and adds nothing.
      if ((typeSizes[entry.type]!=1 || entry.count>4) &&
              (typeSizes[entry.type]!=2 || entry.count>2) &&
              (typeSizes[entry.type]!=4 || entry.count!=1)) {
        entry.valueOffset += ifd_base_offset;
        if (entry.valueOffset + typeSizes[entry.type]*entry.count > parse_state.maxOffset)
          parse_state.maxOffset = entry.valueOffset + typeSizes[entry.type]*entry.count;
      }
    }
    // Next IFD
    stream.read(scratch,0,4);
    // The next link is read while the stream still sits after the entries, and it is kept in a
    // local until the end because the recursive calls below overwrite position.
    long next_ifd = (big_endian ? readIntBE(scratch,0) : readIntLE(scratch,0));
    // Process all tags
    List strip_offsets=null, strip_bytecounts=null;
    List tile_offsets =null, tile_bytecounts =null;
    List free_offsets =null, free_bytecounts =null;
    for (IfdEntry entry : (List<IfdEntry>)entries) {
      if (entry.tag == 0x0111) // StripOffsets
        strip_offsets = readUnsignedValues(entry, stream, big_endian);
      else if (entry.tag == 0x0117) // StripByteCounts
        strip_bytecounts = readUnsignedValues(entry, stream, big_endian);
      else if (entry.tag == 0x0144) // TileOffsets
        tile_offsets = readUnsignedValues(entry, stream, big_endian);
      else if (entry.tag == 0x0145) // TileByteCounts
        tile_bytecounts = readUnsignedValues(entry, stream, big_endian);
      else if (entry.tag == 0x0120) // FreeOffsets
        free_offsets = readUnsignedValues(entry, stream, big_endian);
      else if (entry.tag == 0x0121) // FreeByteCounts
        free_bytecounts = readUnsignedValues(entry, stream, big_endian);
      else if (entry.tag == 0x014a || // SubIFDs
              entry.tag == 0x8769 || // EXIF
              entry.tag == 0xA005 || // EXIF Interop
              entry.tag == 0x8825 ) { // GPS
        // Each pointer value is the offset of a sub-directory chain; up to 32 chains are followed,
        // each for up to 32 links, one level deeper, with this entry's tag as their ifdId and no
        // base offset.
        List subifd_offsets = readUnsignedValues(entry, stream, big_endian);
        int subifd_count = Math.min(subifd_offsets.size(), 32); // Limit number of SubIFDs
        for (int i=0; i<subifd_count; ++i) {
          parse_state.position = (long)subifd_offsets.get(i);
          for (int sub_ifd_id = 0; sub_ifd_id < 32; ++sub_ifd_id) { // Only read up to 32 IFDs in SUB-Chain, just in case...
            parseIfd(stream, parse_state, entry.tag, 0, MakerNoteType.None, big_endian, tags_list, ifd_depth + 1);
            if (parse_state.position == 0) break;
          }
        }
      } else if (entry.tag == 0x927c) { // MakerNote
        byte value_bytes[] = readRawBytes(entry, stream, big_endian);
        // Notes of 16 bytes or fewer, including the one-byte empty result, are ignored.
        if (value_bytes.length > 16) {
          // Fujifilm has it's IDs embedded...
          if (value_bytes[0] == 'F' && value_bytes[1] == 'U' && value_bytes[2] == 'J' && value_bytes[3] == 'I') {
            // This layout stores its directory offset at bytes 8-11 of the note and its value
            // offsets relative to the note, so the note's own offset is the base; a single
            // directory is read, not a chain.
            parse_state.position = entry.valueOffset + (big_endian ? readIntBE(value_bytes, 8) : readIntLE(value_bytes, 8));
            parseIfd(stream, parse_state, entry.tag, entry.valueOffset, MakerNoteType.Fujifilm, big_endian, tags_list, ifd_depth + 1);
          }
          // Nikon Type III has embedded offset to IFD...
          if (value_bytes[0] == 'N' && value_bytes[1] == 'i' && value_bytes[2] == 'k' && value_bytes[3] == 'o' && value_bytes[4] == 'n') {
            // Bytes 5 and 6 select the layout: 0, 1 is skipped, while 0, 2 carries an embedded
            // TIFF header starting at byte 10 of the note.
            if ((value_bytes[5] == 0 && value_bytes[6] == 1)) {
              // Type I: That's a Text IFD.   -- Skip
            } else if (value_bytes[5] == 0 && value_bytes[6] == 2) {
              // Type II... Here is a header, followed with an embedded TIFF
              boolean maker_big_endian = (value_bytes[10] == 'M' && value_bytes[11] == 'M' && value_bytes[12] == 0 && value_bytes[13] == 42);
              // The embedded header decides the byte order for its offset and for the nested
              // directory, and anything other than "MM" followed by 42 is read as little-endian.
              // The directory offset at bytes 14-17 counts from the embedded header at byte 10.
              long ifd_offset = (maker_big_endian ? readIntBE(value_bytes, 14) : readIntLE(value_bytes, 14));
              parse_state.position = entry.valueOffset + 10 + ifd_offset;
              parseIfd(stream, parse_state, entry.tag, entry.valueOffset + 2 + ifd_offset, MakerNoteType.NikonType3, maker_big_endian, tags_list, ifd_depth + 1);
            }
          }
        }
      } else {
        // The field type picks the reader; type 0 matches no case and gives an empty value string,
        // but the tag is still recorded.
        List value_list = new ArrayList();
        if (entry.type == 2) // ASCIIZ String
          value_list.add(readAsciiString(entry, stream, big_endian));
        else if (entry.type == 5) // Unsigned_rational
          value_list.addAll(readUnsignedRationals(entry, stream, big_endian));
        else if (entry.type == 1 || entry.type == 3 || entry.type == 4) // Byte, Short, or Long
          value_list.addAll(readUnsignedValues(entry, stream, big_endian));
        else if (entry.type == 6 || entry.type == 7 || entry.type == 8 || entry.type == 9) // Signed Byte, Undefined, Signed Short, Signed Long
          value_list.addAll(readSignedValues(entry, stream, big_endian));
        else if (entry.type == 10) // Signed_rational
          value_list.addAll(readSignedRationals(entry, stream, big_endian));
        else if (entry.type == 11) // Float
          value_list.addAll(readFloats(entry, stream, big_endian));
        else if (entry.type == 12) // Double
          value_list.addAll(readDoubles(entry, stream, big_endian));
        // Join all entries together and output them...
        String joined_value = "";
        // Only the first 128 values are joined, separated by single spaces; e.g. three shorts 1,
        // 2, 3 become "1 2 3", and one rational 72/1 becomes "72.0".
        int value_count = value_list.size();
        if (value_count > 128) value_count = 128; // Limit number of values to 128
        if (value_count == 1) {
          joined_value = value_list.get(0).toString();
        } else if (value_count > 1) {
          for (int i = 0; i < value_count; ++i) {
            // A failed conversion keeps the text joined so far.
            try {
              if (i > 0) joined_value += " ";
              joined_value += value_list.get(i).toString();
            } catch (Exception ex) {
              break; // Whoops: Can't convert...
            }
          }
        }
        // Each tag keeps its directory id and maker type, so the same tag number from different
        // directories can be told apart.
        TiffTag tag = new TiffTag();
        tag.tag = entry.tag;
        tag.value = joined_value;
        tag.ifdId = ifd_id;
        tag.makerType = maker_type;
        tags_list.add(tag);
      }
    }
    // Add any skipped data
    if (strip_offsets != null && strip_bytecounts != null)
      for (int i=0; i<strip_offsets.size(); ++i)
        if ((long)strip_offsets.get(i) + (long)strip_bytecounts.get(i) > parse_state.maxOffset)
          parse_state.maxOffset = (long)strip_offsets.get(i) + (long)strip_bytecounts.get(i);
    // Like the strip block above, each tile or free block ends at its offset plus its byte count,
    // and maxOffset grows to the furthest end; e.g. strips at 8000 and 16000 with counts 8000 and
    // 4000 reach 20000. Afterwards position takes the saved next link.
    if (tile_offsets != null && tile_bytecounts != null)
      for (int i=0; i<tile_offsets.size(); ++i)
        if ((long)tile_offsets.get(i) + (long)tile_bytecounts.get(i) > parse_state.maxOffset)
          parse_state.maxOffset = (long)tile_offsets.get(i) + (long)tile_bytecounts.get(i);
    if (free_offsets != null && free_bytecounts != null)
      for (int i=0; i<free_offsets.size(); ++i)
        if ((long)free_offsets.get(i) + (long)free_bytecounts.get(i) > parse_state.maxOffset)
          parse_state.maxOffset = (long)free_offsets.get(i) + (long)free_bytecounts.get(i);
    // Done...
    parse_state.position = next_ifd;
  }
  //--------------------------------------------------------------------------------
  @Override
  public FormatDescriptor detect(final byte buffer[], final DiskReader disk_reader, long offset)
  {
    // Returns the matching descriptor or null; buffer bytes 0-10 are read directly and the
    // searches span offsets 0 to 512.
    FormatDescriptor fd = null;
    // The magic is the byte-order marker followed by 42 in that order: "II", 42, 0 or "MM", 0, 42.
    if ((buffer[0] == 'I' && buffer[1] == 'I' && buffer[2] == 42 && buffer[3] ==  0) ||
            (buffer[0] == 'M' && buffer[1] == 'M' && buffer[2] ==  0 && buffer[3] == 42)) {
      Log.d("FileTypeTiff", "Tiff detected. Processing...");
      try {
        // Check for Canon RAW files...
        fd = formats.get(0);
        // The default is "TIF", and the checks run in order with the first match winning: bytes
        // 8-10 'C', 'R', 2 select "CR2" before any search, and the byte pattern beats every name
        // search.
        if (buffer[8] == 'C' && buffer[9] == 'R' && buffer[10] == 2) {
          fd = formats.get(1);
        } else if (indexOfBytes(buffer,new byte[] {0x12, (byte) 0xC6, 0x01, 0x00}, 0, 512) >= 0 ||
                indexOfBytes(buffer,new byte[] {(byte) 0xC6, 0x12, 0x00, 0x01}, 0, 512) >= 0 ) {
          // The four-byte pattern is searched in both byte orders.
          fd = formats.get(6);
        } else if (indexOf(buffer,"SONY",                    0, 512) >= 0) {
          fd = formats.get(2);
        } else if (indexOf(buffer,"NIKON",                   0, 512) >= 0) {
          fd = formats.get(3);
        } else if (indexOf(buffer,"KODAK",                   0, 512) >= 0) {
          fd = formats.get(4);
        } else if (indexOf(buffer,"PENTAX",                  0, 512) >= 0) {
          fd = formats.get(5);
        }
      } catch (Exception ex) {}
    } else if (buffer[0] == 'I' && buffer[1] == 'I' && buffer[2] == 'R' && buffer[3] == 'O') { // Olympus RAW
      // A header of "IIRO" selects "ORF" without the magic check.
      fd = formats.get(7);
    }
    // If a search throws, the descriptor chosen before it, at least "TIF", is still returned.
    return fd;
  }
  //--------------------------------------------------------------------------------
  @Override
  public void process(final DiskReader disk_reader, FileInfo file_info)
  {
    // Sets the file's size to the parsed TIFF length and names the file after its first date tag;
    // an exception is logged and leaves file_info as far as it got.
    try {
      List tags = new ArrayList();
            // The stream runs from the file start to the end of the disk because the size isn't
            // known yet.
            DiskInputStream tiff_stream = new DiskInputStream(disk_reader, file_info.getOffset(), disk_reader.getSize() - file_info.getOffset());
            file_info.setSize(parseTiffTags(tiff_stream, tags));
      TiffTag best_date_tag = null;
      // The first date tag in list order wins, whichever of the three it is.
      for (Iterator iter=tags.iterator(); iter.hasNext();) {
        TiffTag info = (TiffTag)iter.next();
        // Just take whatever date tag comes first
        //              DateTimeOriginal                  CreateDate                        ModifyDate
        if ((info.tag == 0x9003 && best_date_tag==null) || (info.tag == 0x9004 && best_date_tag==null) || (info.tag == 0x0132 && best_date_tag==null))
          best_date_tag = info;
      }
      // Colons in the value become dashes in the name, e.g. "12:30:00" gives "12-30-00".
      if (best_date_tag != null)
        file_info.setName(best_date_tag.value.replace(":","-"));
    } catch (Exception ex) {
      Log.e("FileTypeTiff", "Error processing TIFF:");
      ex.printStackTrace();
    }
  }
  //--------------------------------------------------------------------------------
  @Override
  public Bundle describe(final DiskReader disk_reader, FileInfo file_info)
  {
    // Always returns a Bundle whose "info" string holds the size line plus any model, date and
    // dimension lines built before an error.
    Bundle bundle = new Bundle();
    String info = "File size: " + Long.toString(file_info.getSize()) + " bytes";
    try {
      decodeDimensions(null);
      // Holding the disk_reader lock serialises this parse and the preview decode with other code
      // synchronised on the same reader.
      synchronized (disk_reader) { // Ensure only single one in-progress for now...
        try {
          List tags = new ArrayList();
          // Allows seeking around TIFF file - which is needed to process it...
          DiskInputStream tiff_stream = new DiskInputStream(disk_reader, file_info.getOffset(), file_info.getSize());
          // This stream spans file_info.getSize() bytes, the size process stored; the returned
          // length isn't used here.
          TiffFileType.parseTiffTags(tiff_stream, tags);
          // Find and extract camera model
          int embedded_image_offset = 0;
          int embedded_image_length = 0;
          int image_width = 0;
          int image_height = 0;
          TiffTag best_date_tag = null;
          // Integer.parseInt throws for multi-value or fractional text, which ends the loop; lines
          // already appended stay in info.
          for (Iterator iter = tags.iterator(); iter.hasNext(); ) {
            TiffTag tag = (TiffTag) iter.next();
            if (tag.tag == 0x0110) // Model
              info += "\nCamera model: " + tag.value;
            else if (tag.tag == 0x0201) // JPEGInterchangeFormat
              embedded_image_offset = Integer.parseInt(tag.value);
            else if (tag.tag == 0x0202) // JPEGInterchangeFormatLength
              embedded_image_length = Integer.parseInt(tag.value);
            else if (tag.tag == 0x0100) // ImageWidth
              image_width = Integer.parseInt(tag.value);
            else if (tag.tag == 0x0101) // ImageHeight
              image_height = Integer.parseInt(tag.value);
            // Just take whatever date tag comes first
            //              DateTimeOriginal                  CreateDate                        ModifyDate
            if ((tag.tag == 0x9003 && best_date_tag == null) || (tag.tag == 0x9004 && best_date_tag == null) || (tag.tag == 0x0132 && best_date_tag == null))
              best_date_tag = tag;
          }
          if (best_date_tag != null)
            info += "\nDate/time: " + best_date_tag.value;
          if (image_width > 0 && image_height > 0)
            info += "\nDimensions: " + Integer.toString(image_width) + " x " + Integer.toString(image_height);
          // The preview offset counts from the TIFF start, so the file offset is added; previews
          // of 5,000,000 bytes or more aren't decoded.
          if (embedded_image_offset > 0 && embedded_image_length > 0 && embedded_image_length < 5_000_000)
            decodeDimensions(new DiskInputStream(disk_reader, embedded_image_offset + file_info.getOffset(), embedded_image_length));
        } catch (Exception ex) {
          // An error releases the decoder; the text built so far still goes into the bundle.
          releaseDecoder();
        }
      }
    } catch (Exception ex) { }
    bundle.putString("info", info);
    return bundle;
  }
}
