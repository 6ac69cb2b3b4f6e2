package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.DiskInputStream;
import app.util.DiskReader;
import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;

/** Handles Mp3 audio file types */

public class Mp3FileType extends FileTypeHandler {
	
	// Data
	
	public abstract class Id3Frame {

		public String id = "";
		public int flags = 0;
		public long size = 0;
		public byte[] data;
		public long frameStart;
		public long dataOffset;
		public long dataLength;
		public String mimeType;
		public String description;
		public int headerSize = 10;
		
		public Id3Frame(DiskReader reader) {
			frameStart = reader.getPosition();
		}
		
		protected void readApicFields(DiskReader reader) throws IOException {
			long currentPosition = reader.getPosition();
			byte[] buffer = new byte[4];
			reader.read(buffer, 0, 1); // Text encoding
			this.mimeType = "";
			// Each string is read one byte per char up to a zero byte, with at most 10000 bytes
			// read. Version 2.2 has a three-letter image format such as "JPG" in place of the MIME
			// type, with no zero byte after it.
			for(int a=0; a<(headerSize == 6 ? 3 : 10000); a++) {
				reader.read(buffer, 0, 1);
				if(buffer[0] == 0) break;
				this.mimeType += (char)buffer[0];
			}
			reader.read(buffer, 0, 1); // Picture type
			this.description = "";
			for(int a=0; a<10000; a++) {
				reader.read(buffer, 0, 1);
				if(buffer[0] == 0) break;
				this.description += (char)buffer[0];
			}
			this.dataOffset = reader.getPosition();
			// The picture runs from dataOffset to the frame end. The frame end is frameStart plus
			// the header (10 bytes, or 6 in version 2.2) plus size. If size is 1000 with
			// "image/jpeg" and an empty description, 14 bytes precede the picture, which leaves 986.
			this.dataLength = this.size + this.headerSize - (this.dataOffset - this.frameStart);
			// This lands the reader on the next frame header.
			reader.skip(this.size - (this.dataOffset - currentPosition));
		}
		
		protected void readBody(DiskReader reader) throws IOException {
			if(id.equals("APIC")) {
				readApicFields(reader);
			} else {
				// Bodies of 10000 bytes or more are skipped and leave data null, which decodeText
				// turns into "".
				if(size < 10000) {
					data = new byte[(int)size];
					reader.read(data, 0, (int)size);
				} else {
					reader.skip(size);
				}
			}
		}
	}
	
	public class Id3v23Frame extends Id3Frame {
		
		public Id3v23Frame(DiskReader reader) throws IOException {
			super(reader);
			byte[] buffer = new byte[10];
			reader.read(buffer, 0, 10);
			// A zero byte in the id means padding after the last frame. size stays 0 there, which
			// ends the frame loop in parse().
			if(buffer[0] == 0 || buffer[1] == 0 || buffer[2] == 0 ||
			buffer[3] == 0) return;
			try {
				id = new String(buffer, 0, 4, "ASCII");
			} catch(Exception e) {}
			// This frame layout uses a plain big-endian 32-bit size.
			size = FileTypeHandler.readInt32BE(buffer, 4);
			flags = ((int)buffer[8] << 8) | (int)buffer[9];
			readBody(reader);
		}
	}

	public class Id3v22Frame extends Id3Frame {

		public Id3v22Frame(DiskReader reader) throws IOException {
			super(reader);
			// Version 2.2 frames have a 6-byte header: a three-char id and a 24-bit big-endian
			// size, with no flags.
			headerSize = 6;
			byte[] buffer = new byte[6];
			reader.read(buffer, 0, 6);
			if(buffer[0] == 0 || buffer[1] == 0 || buffer[2] == 0) return;
			try {
				id = new String(buffer, 0, 3, "ASCII");
			} catch(Exception e) {}
			// The frames read by id elsewhere take the names of their four-char forms.
			String[] ids = {"TT1", "TIT1", "TT2", "TIT2", "TP1", "TPE1", "TP2", "TPE2", "PIC", "APIC"};
			for(int a=0; a<ids.length; a+=2) if(id.equals(ids[a])) id = ids[a + 1];
			size = FileTypeHandler.readInt32BE(buffer, 2) & 0xFFFFFF;
			readBody(reader);
		}
	}

	public class Id3v24Frame extends Id3Frame {

		public Id3v24Frame(DiskReader reader) throws IOException {
			super(reader);
			byte[] buffer = new byte[10];
			reader.read(buffer, 0, 10);
			if(buffer[0] == 0 || buffer[1] == 0 || buffer[2] == 0 ||
			buffer[3] == 0) return;
			try {
				id = new String(buffer, 0, 4, "ASCII");
			} catch(Exception e) {}
			// This frame layout uses a syncsafe size and is chosen for major version 4 and above.
			size = readSyncsafe(buffer, 4, 4);
			flags = ((int)buffer[8] << 8) | (int)buffer[9];
			readBody(reader);
		}
	}
	
	private class Id3Header {

		public int majorVersion = 0;
		public int revision = 0;
		public byte flags = 0;
		public int size = 0;
		public List<Id3Frame> frames;
		
		public void parse(DiskReader reader, long offset) throws IOException {
			
			// Check id
			
			byte[] buffer = new byte[1024];
			frames = new ArrayList();
			reader.seek(offset);
			int position = 0;
			reader.read(buffer, 0, 10);
			// The tag must start with "ID3". Any other start throws and aborts the caller's parse.
			if(buffer[0] != 73 || buffer[1] != 68 || buffer[2] != 51) {
				throw new RuntimeException("Incorrect file type");
			}

			// Read header
			
			majorVersion = (int)buffer[3];
			revision = (int)buffer[4];
			flags = (byte)buffer[5];
			size = readSyncsafe(buffer, 6, 4);
			// The tag size is capped so a corrupt header cannot drive the frame loop arbitrarily
			// far.
			if(size > 5000000) size = 5000000;

			// Read extended header
			
			if((flags & 0x40) != 0) {
				reader.read(buffer, 0, 4);
				int extendedHeaderSize = 0;
				if(majorVersion >= 4) {
					extendedHeaderSize = readSyncsafe(buffer, 0, 4);
				} else {
					extendedHeaderSize = (int)FileTypeHandler.readInt32BE(buffer, 0);
				}
				// A negative or oversized extended header stops parsing before any frame is read,
				// so frames stays empty.
				if(extendedHeaderSize < 0 || extendedHeaderSize > 10000000) return;
				reader.skip(extendedHeaderSize);
			}

			// Read frames
			
			while(position < size) {
				Id3Frame frame;
				if(majorVersion >= 4) frame = new Id3v24Frame(reader);
				else if(majorVersion == 2) frame = new Id3v22Frame(reader);
				else frame = new Id3v23Frame(reader);
				if(frame.size == 0) break;
				// Each frame advances by its header plus its body.
				position += (int)((long)frame.headerSize + frame.size);
				frames.add(frame);
			}
		}
	}
	
	int[] bitrateTable = {
		0, 32000, 40000, 48000, 56000, 64000, 80000, 96000,
		112000, 128000, 160000, 192000, 224000, 256000, 320000, 0
	};
	
	int[] sampleRateTable = {
		44100, 48000, 32000, 0
	};
	
	// Constructor
	
	public Mp3FileType() {
		
		// Add formats
		
		FormatDescriptor descriptor;
		
		descriptor = new FormatDescriptor(
		this,
		3, true, false, 100000,
		true,
		R.drawable.FILE_ICON_MP3,
		"MP3", "MP3 music files.", "audio/mp3");
		formats.add(descriptor);
	}
	
	// Read syncsafe integer
	
	static int readSyncsafe(byte[] data, int offset, int length) {
		return readSyncsafeInt(data, offset, length);
	}
	
	// Decode frame text
	
	static String decodeText(byte[] data) {
		// Null data, empty data and an unknown encoding byte all give "".
		try {
			if(data[0] == 0) {
				return new String(data, 1, data.length - 1, "ISO-8859-1");
			} else if(data[0] == 1) {
				return new String(data, 1, data.length - 1, "UTF-16");
			} else if(data[0] == 2) {
				return new String(data, 1, data.length - 1, "UTF-16BE");
			} else if(data[0] == 3) {
				return new String(data, 1, data.length - 1, "UTF-8");
			}
		} catch(Exception e) {
			return "";
		}
		return "";
	}
	
	// Read syncsafe integer
	
	private static int readSyncsafeInt(byte[] data, int offset, int length) {
		int i= 0;
		// Each byte contributes 7 bits and its top bit is ignored. The bytes 00 00 02 01 give 2<<7
		// | 1 = 257.
		for(int a=0; a<length; a++) i = (i<<7) | ((int)data[offset + a]&127);
		return i;
	}
	
	// Read Mp3 frames and return length
	
	public int scanFrames(DiskReader reader, long offset, Id3Header id3Header) {

		// Initialize
		
		byte[] buffer = new byte[4];
		int totalLength = 0;

		// Read Mp3 file
		
		try {
			
			// Read ID3 tag
			
			Log.d("FileTypeMp3", "Mp3 detected. Processing...");
			id3Header.parse(reader, offset);
			reader.seek(offset);
			// The 10-byte ID3 header plus the tag size gives where audio frames begin.
			reader.skip(10 + id3Header.size);
			totalLength += 10 + id3Header.size;

			// Read Mp3 frame headers

			while(true) {
				reader.read(buffer, 0, 4);				
				// Frame sync needs 11 set bits across the first two bytes. Anything else ends the
				// scan.
				if((buffer[0]&255) != 255) break;
				if((buffer[1]&224) != 224) break;
				int padded = buffer[2] & 2;
				// Index 0 and 15 map to 0 and stop the scan, as does the reserved sample-rate
				// index 3.
				int bitrate = bitrateTable[(int)(buffer[2]&240) >> 4];
				int sampleRate = sampleRateTable[(int)(buffer[2]&12) >> 2];
				if(bitrate == 0 || sampleRate == 0) break;
				// Only the header of a frame counts, not the 4 bytes that end the scan.
				totalLength += 4;
				// 144 * bitrate / sampleRate plus padding gives the frame length, and 4 is removed
				// because the header is already read. At 128000 and 44100 that is 417 - 4 = 413
				// bytes to skip.
				int length = (int)(((double)bitrate * 144) / sampleRate) + (padded == 2? 1: 0) - 4;
				if(length < 0) break;
				reader.skip(length);
				totalLength += length;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Return length
		
		return totalLength;
	}
	
	// Match file
	
	@Override
	public FormatDescriptor detect(byte[] buffer, DiskReader reader, long offset) {
		if(buffer[0] == 73 && buffer[1] == 68 && buffer[2] == 51) {
			// The byte after "ID3" is the major version, accepted only from 2 to 7.
			if(buffer[3] > 1 && buffer[3] < 8) {
				return formats.get(0);
			}
		}
		return null;
	}
	
	// Get file metadata
	
	@Override
	public void process(DiskReader reader, FileInfo fileInfo) {
		
		// Get Id3 data
		
		Id3Header id3Header = new Id3Header();
		try {
			int len = scanFrames(reader, fileInfo.getOffset(), id3Header);
			fileInfo.setSize(len);
			String artist = "", title = "";
			// For title and artist, whichever of the two frame ids appears first with non-empty
			// text wins.
			for(Id3Frame frame : id3Header.frames) {
				if(frame.id.equals("TIT2")) {
					if(title.length() == 0) title = decodeText(frame.data);
				} else if(frame.id.equals("TIT1")) {
					if(title.length() == 0) title = decodeText(frame.data);
				} else if(frame.id.equals("TPE1")) {
					if(artist.length() == 0) artist = decodeText(frame.data);
				} else if(frame.id.equals("TPE2")) {
					if(artist.length() == 0) artist = decodeText(frame.data);
				}
			}
			
			// Set name
			
			if(artist.length() > 0 && title.length() > 0) {
				fileInfo.setName(artist + " - " + title);
			}
		} catch(Exception e) {
		}
	}
	
	// Get info
	
	@Override
	public Bundle describe(DiskReader reader, FileInfo fileInfo) {
		
		// Get info

		Bundle info = new Bundle();
		StringBuilder output = new StringBuilder();
		output.append("File size: ").append(Long.toString(fileInfo.getSize())).append(" bytes");
		String title = "";
		String artist = "";
		try {
			FileTypeHandler.decodeDimensions(null);
			synchronized(reader) {
				try {
					Id3Header id3Header = new Id3Header();
					id3Header.parse(reader, fileInfo.getOffset());
					
					// Text frame errors don't stop the picture lookup
					
					try {
						for(Id3Frame frame : id3Header.frames) {
							if(frame.id.equals("TIT2")) {
								if(title.length() == 0) title = decodeText(frame.data);
							} else if(frame.id.equals("TIT1")) {
								if(title.length() == 0) title = decodeText(frame.data);
							} else if(frame.id.equals("TPE1")) {
								if(artist.length() == 0) artist = decodeText(frame.data);
							} else if(frame.id.equals("TPE2")) {
								if(artist.length() == 0) artist = decodeText(frame.data);
							}
						}
						if(!TextUtils.isEmpty(artist)) output.append("\nArtist: ").append(artist);
						if(!TextUtils.isEmpty(title)) output.append("\nTrack: ").append(title);
					} catch(Exception e) {}
					// Every APIC frame is passed to decodeDimensions in turn.
					for(Id3Frame frame : id3Header.frames) {
						if(frame.id.equals("APIC")) {
							FileTypeHandler.decodeDimensions(new DiskInputStream(reader, frame.dataOffset, frame.dataLength));
						}
					}
				} catch(Exception e) {
					FileTypeHandler.releaseDecoder();
				}
			}
		} catch(Exception e) {}
		
		// Return info
		
		info.putString("info", output.toString());
		return info;
	}
	
	// Get thumbnail
	
	@Override
	public Bitmap getThumbnail(DiskReader reader, FileInfo fileInfo) {
		
		// Get thumbnail
		
		Bitmap thumbnail = null;
		try {
			synchronized(reader) {
				Id3Header id3Header = new Id3Header();
				id3Header.parse(reader, fileInfo.getOffset());
				for(Id3Frame frame : id3Header.frames) {
					// Only the first APIC frame is used for the thumbnail.
					if(frame.id.equals("APIC")) {
						thumbnail = FileTypeHandler.decodeBitmap(new DiskInputStream(reader, frame.dataOffset, frame.dataLength));
						break;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Return result
		
		return thumbnail;
	}
}
