/*
 * Recognizes JPEG images and recovers their length, Exif date and camera model, and an embedded
 * Exif thumbnail. readSegments walks marker segments from a disk offset and counts the bytes it
 * consumes. It collects TIFF tags from an Exif APP segment into the caller's list and records
 * flags and the Exif base position in a JpgSegmentInfo. readMetadata uses that walk to set size,
 * name and date and to point a second FileInfo at the thumbnail. describe reruns the walk,
 * stopping at the Exif segment, to build a text summary, and getThumbnail decodes the image
 * itself; both hold the reader's lock while reading.
 */
package filetype;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import filetype.TiffFileType.TiffTag;
import app.util.DiskInputStream;
import app.util.DiskReader;
import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;

/** Handles Jpg picture file types */

public class JpgFileType extends FileTypeHandler {
	
	// Data
	
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
	
	// Constructor
	
	public JpgFileType() {
		
		// Add formats
		
		FormatDescriptor descriptor;
		
		descriptor = new FormatDescriptor(
		this,
		0, true, true, 20000,
		false,
		R.drawable.FILE_ICON_JPG,
		"JPG", "Images from digital cameras and the web.", "image/jpeg");
		formats.add(descriptor);
	}
	
	// Read Jpg segments and return length
	
	public int readSegments(DiskReader reader, long startOffset, List<TiffTag> tags,
	boolean stopAtExif, JpgSegmentInfo segmentData) {
		
		// Read Jpg file
		
		byte[] buffer = FileTypeHandler.scratch;
		boolean scanData = false;
		int tagCount, tagSize;
		int value;
		// Counts bytes consumed since startOffset; this is the returned length, including on early
		// exits.
		int offset = 0;
		
		try {
			
			// Check id
			
			reader.seek(startOffset);
			reader.read(buffer, 0, 2);
			// The two signature bytes count toward the length.
			offset = 2;
			if((buffer[0]&255) != 255 && (buffer[1]&255) != 216) return offset;
			
			// Scan for segments
			
			while(true) {
				
				// Scan for next tag
				
				tagCount = 0;
				// Skips bytes up to the next 0xFF, giving up once 20,000,000 bytes are consumed or
				// 65,537 bytes pass without one.
				while(true) {
					reader.read(buffer, 0, 1);
					value = (int)(buffer[0]&255);
					offset++;
					tagCount++;
					if(value == 255) break;
					if(offset > 20000000L) return offset;
					if(tagCount > 65536L) return offset;
				}
				
				// Get tag
				
				if(scanData == false) {
					tagCount = 0;
					// Consumes a run of 0xFF fill bytes; the first other byte is the marker code.
					while(true) {
						reader.read(buffer, 0, 1);
						value = (int)(buffer[0]&255);
						offset++;
						tagCount++;
						if(value != 255) break;
						if(offset > 20000000L) return offset;
						if(tagCount > 65536L) return offset;
					}
				} else {
					// In scan data, 0xFF 0x00 is a stuffed data byte and is skipped; a code below
					// 192 or another 0xFF ends the walk.
					reader.read(buffer, 0, 1);
					value = (int)(buffer[0]&255);
					offset++;
					if(value == 0) continue;
					if(value < 192 || value == 255) return offset;
				}
				
				// Check tag
				
				if(value == 217) {
					// End-of-image marker; the returned length includes it.
					segmentData.endReached = true;
					return offset;
				}
				if(value < 192) return offset;
				// Start-of-scan: its header is still read as a normal segment below, then the walk
				// switches to scan-data mode.
				if(value == 218) {
					scanData = true;
					segmentData.scanStarted = true;
				}
				// Marker 1 and the restart markers 208 to 215 carry no length field.
				if(value == 1) continue;
				if(value >= 208 && value <= 215) continue;
				
				// Get size
				
				reader.read(buffer, 0, 2);
				tagSize = readUnsignedShortBE(buffer, 0);
				offset += 2;
				// The length field counts its own two bytes, so a field of 16 leaves 14 payload
				// bytes.
				tagSize -= 2;
				if(tagSize <= 0) continue;
				if(tagSize > 65533) return offset;
				
				// Extract tag data
				
				reader.read(buffer, 0, tagSize);
				
				// Check for Exif data
				
				if(value >= 224 && value <= 239 && buffer[0] == 69 && buffer[1] == 120 &&
				buffer[2] == 105 && buffer[3] == 102 && ((buffer[6] == 77 && buffer[7] == 77) ||
				(buffer[6] == 73 && buffer[7] == 73)) && tags != null) {
					// The TIFF data starts after the six-byte Exif header.
					ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer, 6, tagSize - 6);
					try {
						TiffFileType.parseTiffTags(inputStream, tags);
						// After the read the position is at the segment end; going back tagSize
						// and forward 6 gives the TIFF header position, from which Exif offsets
						// such as the thumbnail's are measured.
						segmentData.exifOffset = reader.getPosition() - tagSize + 6;
					} catch(Exception e) {
						Log.e("FileTypeJpg", "Error while getting Exif data from Jpg file at " + Long.toString(startOffset));
						e.printStackTrace();
					}
					
					// If stopping at Exif data end
					
					if(stopAtExif) return offset;
				}
				
				// Move to next tag
				
				offset += tagSize;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Return length
		
		return offset;
	}
	
	// Match file
	
	@Override
	public FormatDescriptor detect(byte[] buffer, DiskReader reader, long offset) {
		// Needs the start-of-image marker followed by an APP0, APP1 or comment marker.
		if(buffer[0] == (byte)0xff && buffer[1] == (byte)0xd8 && buffer[2] == (byte)0xff) {
			if(buffer[3] == (byte)0xe0 || buffer[3] == (byte)0xe1 || buffer[3] == (byte)0xfe) {
				return formats.get(0);
			}
		}
		return null;
	}
	
	// Preload file
	
	@Override
	public void process(DiskReader reader, FileInfo fileInfo) {
	}
	
	// Get file metadata
	
	@Override
	public void readMetadata(DiskReader reader, FileInfo fileInfo, FileInfo thumbnailFileInfo) {
		
		// Get Exif tags
		
		List<TiffTag> tags = new ArrayList<TiffTag>();
		JpgSegmentInfo segmentData = new JpgSegmentInfo();
		// Runs the walk to its end so the returned length becomes the file size.
		int len = readSegments(reader, fileInfo.getOffset(), tags, false, segmentData);
		fileInfo.setSize(len);
		
		// Get metadata
		
		try {
			TiffTag dateTaken = null;
			int imageOffset = 0;
			int imageLength = 0;
			for(TiffTag tag : tags) {
				// The first of the three date tags in list order wins; 0x9003 and 0x9004 are the
				// Exif original and digitized times, 0x132 the TIFF date.
				if((tag.tag == 0x9003 && dateTaken == null) || (tag.tag == 0x9004 && dateTaken == null) ||
				(tag.tag == 0x132 && dateTaken == null)) dateTaken = tag;
				try {
					// 0x201 and 0x202 give the thumbnail's offset and length; values that don't
					// parse leave them at zero.
					if(tag.tag == 0x201) imageOffset = Integer.parseInt(tag.value);
					else if(tag.tag == 0x202) imageLength = Integer.parseInt(tag.value);
				} catch(Exception e2) {}
			}
			
			// Set date and name
			
			if(dateTaken != null) {
				// Colons become dashes in the name, while the date is parsed with the pattern in
				// dateFormat; a parse failure also skips the thumbnail step.
				fileInfo.setName(dateTaken.value.replace(":", "-"));
				fileInfo.setDate(dateFormat.parse(dateTaken.value).getTime());
			}
			
			// Insert thumbnail file
			
			if(segmentData.endReached == false && thumbnailFileInfo != null && segmentData.exifOffset > 0 && imageOffset > 0 &&
			imageLength > 0 && imageLength < 65535) {
				Log.d("FileTypeJpg", "Exposing Jpg thumbnail as separate file...");
				// imageOffset is relative to the TIFF header, so adding exifOffset gives a disk
				// position.
				thumbnailFileInfo.setOffset(segmentData.exifOffset +
				(long)imageOffset);
				thumbnailFileInfo.setSize(imageLength > 200000? imageLength: 200000L);
				if(dateTaken != null) {
					thumbnailFileInfo.setName(dateTaken.value.replace(":", "-"));
					thumbnailFileInfo.setDate(dateFormat.parse(dateTaken.value).getTime());
				}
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
		TiffTag dateTaken = null;
		
		try {
			decodeDimensions(null);
			// readSegments and the stream below move the reader's position, so other users of the
			// same reader are held off.
			synchronized(reader) {
				try {
					List<TiffTag> tags = new ArrayList<TiffTag>();
					JpgSegmentInfo segmentData = new JpgSegmentInfo();
					// Stops after the first Exif segment; the size shown comes from fileInfo.
					readSegments(reader, fileInfo.getOffset(), tags, true, segmentData);
					for(TiffTag tag : tags) {
						if(tag.tag == 0x110) output.append("\nCamera model: " + tag.value);
						else if((tag.tag == 0x9003 && dateTaken == null) || (tag.tag == 0x9004 && dateTaken == null) ||
						(tag.tag == 0x132 && dateTaken == null)) dateTaken = tag;
					}
					if(dateTaken != null) output.append("\nDate/time: " + dateTaken.value);
					// Files of 20,000,000 bytes or more are not decoded.
					if(fileInfo.getSize() < 20000000L) {
						String size = decodeDimensions(new DiskInputStream(reader, fileInfo.getOffset(), fileInfo.getSize()));
						if(size.length() > 0 && getPreviewBitmap() != null) output.append("\nDimensions: " + size);
					}
				} catch(Exception e) {
					e.printStackTrace();
					releaseDecoder();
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
				if(fileInfo.getSize() < 20000000L) {
					thumbnail = decodeBitmap(new DiskInputStream(reader, fileInfo.getOffset(), fileInfo.getSize()));
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Return thumbnail
		
		return thumbnail;
	}
	
	// Jpg segment info class
	
	public static class JpgSegmentInfo {
		
		// Data
		
		public long exifOffset;
		/**
		 * Set once a start-of-scan marker is met.
		 */
		public boolean scanStarted;
		/**
		 * Set when the end-of-image marker ends the walk.
		 */
		public boolean endReached;
	}
}
