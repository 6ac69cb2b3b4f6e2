package filetype;

import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

/**
 * Detects vCard text and measures a run of consecutive cards by their begin and end markers.
 */
public class VcardHandler extends FileTypeHandler{

	
	private String beginMarker = "BEGIN:VCARD";
	private String endMarker = "END:VCARD";
	
	public VcardHandler(){
		formats.add(new FormatDescriptor(this, 4, true, false, 0, true, R.drawable.documentIcon, "VCF", "vCard contact information.", "text/vcard"));

	}
	
	/**
	 * Tries to measure the size of a vcard at the given location on disk (assumed to start 
	 * at the "BEGIN:VCARD" text and ending with "END:VCARD"), and returns it, or returns 0 if not
	 * possible to measure.
	 * @param r the disk reader containing the file
	 * @param offset the location of the file we're measuring
	 * @return the number of measured bytes, or 0 if not found
	 */
	public int measureVcard(DiskReader r, long offset){
		int ret = 0;
		
		try{
			r.seek(offset);
			byte[] beginBytes = beginMarker.getBytes("UTF-8");
			byte[] endBytes = endMarker.getBytes("UTF-8");
			int match = -1;
			
			//keep reading until we get to the end
			while (true){
				//read the first line of text
				r.read(scratch, 0, 14);
				
				//look for "BEGIN:VCARD" near the start of the line
				for (int p = 0; p < 3; p++){
					// Only six marker bytes are compared, indices 0-2 and 5-7, the same positions
					// detect checks. Letting p reach 2 allows for line-break bytes left after the
					// previous card's end marker. The highest index read is 2+7 = 9, within the 14
					// bytes just read.
					if (scratch[p] == beginBytes[0] && scratch[p+1] == beginBytes[1] && scratch[p+2] == beginBytes[2]
							 && scratch[p+5] == beginBytes[5] && scratch[p+6] == beginBytes[6] && scratch[p+7] == beginBytes[7]){
						match = 0;
						break;
					}
				}
				
				// The loop ends at the first read that does not start another card, so
				// back-to-back cards are measured as one file.
				if (match < 0){
					break;
				}else{
					match = -1;
				}
				// Counts the 14 bytes already read. The end-marker search starts after them.
				ret += 14;
				
				//now measure the vcard
				int skip = findPattern(r, endBytes, 1000);
				
				if (skip >= 0){
					ret += skip + endBytes.length;
					r.skip(endBytes.length);
				}else{
					break;
				}
			}
			
			if (ret > 0){
				// Added once for the whole run, not once per card.
				ret += 2; //trailing new lines
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Find the given byte sequence, reading up to some maximum number of 1024-byte blocks, and
	 * return the number of bytes that was skipped
	 * @param r The input stream
	 * @param bytes the bytes to find
	 * @param maxSkip the number of 1024-byte blocks to read before giving up
	 * @return the number of bytes skipped, or -1 if not found
	 * @throws IOException 
	 */
	public int findPattern(DiskReader r, byte[] bytes, int maxSkip) throws IOException{
		boolean found = false;
		int skipped = 0;
		Arrays.fill(scratch, (byte) 0);

		for (int p = 0; p < maxSkip; p++){
			//move the old block down
			System.arraycopy(scratch, 1*1024, scratch, 0, 1*1024);

			//read the new block
			r.read(scratch, 1*1024, 1024);
			skipped += 1*1024;
			
			//search the data for the pattern
			int matchPos = indexOfBytes(scratch, bytes, 1*1023 - bytes.length, 1*1024*2);

			if (matchPos >= 0){
				int overshoot = (1*1024*2 - matchPos);
				r.rewind(overshoot);
				skipped -= overshoot;

				found = true;
				break;
			}
		}

		if (!found){
			return -1;
		}else{
			return skipped;
		}
	}
	
	@Override
	public FormatDescriptor detect(byte[] bytes, DiskReader r, long offset){
		if (bytes[0] == (byte) 0x42 &&
				bytes[1] == (byte) 0x45 &&
				bytes[2] == (byte) 0x47 &&
				bytes[5] == (byte) 0x3a &&
				bytes[6] == (byte) 0x56 &&
				bytes[7] == (byte) 0x43
				){
			return formats.get(0);
		}else{
			return null;
		}
	}
	
	@Override
	public void process(DiskReader r, FileInfo file){
		file.setSize(measureVcard(r, file.getOffset()));
	}
	
	
	@Override
	public Bundle describe(DiskReader r, FileInfo file){
		Bundle info = new Bundle();
		
		String infoString = "File size: " + Long.toString(file.getSize()) + " bytes";

		try
		{
			FileTypeHandler.decodeDimensions(null); //clear the previous preview
			synchronized (r){
				try{
					infoString += "\nNo preview available.";
				}catch (Exception e){
					FileTypeHandler.releaseDecoder();
				}
			}
		}catch (Exception e){
			//couldn't read file
		}

		info.putString("info", infoString);

		return info;
	}
}
