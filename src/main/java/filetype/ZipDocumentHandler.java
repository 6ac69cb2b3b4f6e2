package filetype;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dorvivio.diskdiggerpro.R;
import app.notification.FileInfo;
import app.util.DiskReader;

public class ZipDocumentHandler extends FileTypeHandler {


	public ZipDocumentHandler(){
		// Order matters: detect picks formats by index 0 to 11, so inserting or reordering entries
		// changes which format is reported.
		formats.add(new FormatDescriptor(this, 4, true, false, 0, true, R.drawable.archiveIcon, "ZIP", "Compressed archives.", "application/zip"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "DOCX", "Microsoft Word documents.", "application/msword"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "XLSX", "Microsoft Excel spreadsheets.", "application/excel"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.presentationIcon, "PPTX", "Microsoft PowerPoint presentations.", "application/powerpoint"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "XPS", "Microsoft XPS documents.", "application/msword"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "ODT", "OpenDocument Text.", "application/vnd.oasis.opendocument.text"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "ODS", "OpenDocument Spreadsheet.", "application/vnd.oasis.opendocument.spreadsheet"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.presentationIcon, "ODP", "OpenDocument Presentation.", "application/vnd.oasis.opendocument.presentation"));
		formats.add(new FormatDescriptor(this, 0, true, false, 0, true, R.drawable.imageIcon, "ODG", "OpenDocument Graphics.", "application/vnd.oasis.opendocument.graphics"));
		formats.add(new FormatDescriptor(this, 4, true, false, 0, true, R.drawable.appIcon, "APK", "Android application.", "application/vnd.android.package-archive"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "EPUB", "Electronic publication.", "application/epub+zip"));
		formats.add(new FormatDescriptor(this, 1, true, false, 0, true, R.drawable.documentIcon, "SNB", "Exported S-Note file.", "application/snb"));
	}
	
	/**
	 * Scan through a zip file, and measure the size of all zipped files. This measured size can 
	 * indeed be used to identify the file, but don't rely on it to be highly accurate.
	 * 
	 * @param r the disk reader containing the file
	 * @param offset the location of the file we're measuring
	 * @param names if not null, receives the names of the entries found
	 * @param limit stop after this many names have been collected (0 for no limit)
	 * @return the measured size, or 0 if no directory record was reached
	 */
	public int scanZipEntries(DiskReader r, long offset, List<String> names, int limit){
		// Running count of the bytes of every record walked from offset. This sum is the measured
		// size.
		int position = 0;
		boolean success = false;

		try{
			r.seek(offset);
			
			while (true){
				r.read(scratch, 0, 4);
				long sig = FileTypeHandler.readUInt32(scratch, 0);


				if (sig == 0x04034b50 /*local file header*/){
					position += 4;

					// The local header is 30 bytes including the 4-byte signature, so the fields
					// below sit 4 bytes earlier than their offsets in the ZIP format.
					r.read(scratch, 0, 30 - 4);
					position += 30 - 4;


					FileTypeHandler.readUInt16(scratch, 0); //version
					int flags = FileTypeHandler.readUInt16(scratch, 2);
					FileTypeHandler.readUInt16(scratch, 4); //method
					FileTypeHandler.readUInt16(scratch, 6); //time
					FileTypeHandler.readUInt16(scratch, 8); //date
					FileTypeHandler.readUInt32(scratch, 10); //crc32
					long cmpSize = FileTypeHandler.readUInt32(scratch, 14);
					FileTypeHandler.readUInt32(scratch, 18); //uncompressed size
					int nameLen = FileTypeHandler.readUInt16(scratch, 22);
					int extraLen = FileTypeHandler.readUInt16(scratch, 24);

					// Rejects an implausible name length from data that only looked like a local
					// header.
					if (nameLen > 10000){
						success = false;
						break;
					}

					//read the name of the file
					r.read(scratch, 0, nameLen);
					position += nameLen;

					if (names != null){
						names.add(new String(scratch, 0, nameLen));

						//check if we're supposed to bail early
						if (limit > 0 && names.size() >= limit){
							// Bailing here leaves success false, so the method returns 0. Callers
							// that pass a limit use only the collected names.
							break;
						}
					}

					r.read(scratch, 0, extraLen);
					position += extraLen;

					if (cmpSize < 0){
						break;
					}else{
						position += cmpSize;
						r.skip(cmpSize);
					}

					//apparently some extra stuff can be here...
					if ((flags & 8) != 0){
						byte[] key = {0x50, 0x4b, 0x07, 0x08};
						int found = findPattern(r, key, 10000);

						if (found >= 0){
							position += found;
						}else{
							success = false;
							break;
						}
					}
				}else if (sig == 0x08074b50 /*Spanned Archive*/){
					// Reached after the search above. Twelve more bytes follow the signature.
					position += 4;

					r.read(scratch, 0, 12);
					position += 12;

					FileTypeHandler.readUInt32(scratch, 0); //number
					FileTypeHandler.readUInt32(scratch, 4); //offset
					FileTypeHandler.readUInt32(scratch, 8); //size

				}else if (sig == 0x08064b50 /*Archive extra data record*/){
					position += 4;

					r.read(scratch, 0, 4);
					position += 4;

					long size = FileTypeHandler.readUInt32(scratch, 0);
					if (size < 0){
						break;
					}else{
						position += size;
						r.skip(size);
					}

				}else if (sig == 0x05054b50 /*Central directory digital signature*/){
					position += 4;

					r.read(scratch, 0, 2);
					position += 2;

					int size = FileTypeHandler.readUInt16(scratch, 0);
					if (size < 0){
						break;
					}else{
						r.skip(size);
						position += size;
					}

				}else if (sig == 0x06064b50 /*ZIP64 end central directory record*/){
					//not handled
					position += 4;

					r.read(scratch, 0, 8);
					position += 8;

					long size = FileTypeHandler.readUInt64(scratch, 0);

					if (size > 0){
						//skip the rest of the record
						r.skip(size);
						position += size;
					}
				}else if (sig == 0x07064b50 /*ZIP64 end central dir locator*/){
					//not handled
					position += 4;

					r.read(scratch, 0, 16);
					position += 16;

					FileTypeHandler.readUInt32(scratch, 0); //disk with the ZIP64 end record
					FileTypeHandler.readUInt64(scratch, 4); //ZIP64 end record offset
					FileTypeHandler.readUInt32(scratch, 12); //disk count
				}else if (sig == 0x06054b50 /*End of central directory record*/){
					position += 4;

					r.read(scratch, 0, 18);
					position += 18;

					FileTypeHandler.readUInt16(scratch, 0); //disk number
					FileTypeHandler.readUInt16(scratch, 2); //disk with the central directory
					FileTypeHandler.readUInt16(scratch, 4); //entries on this disk
					FileTypeHandler.readUInt16(scratch, 6); //total entries
					FileTypeHandler.readUInt32(scratch, 8); //central directory size
					FileTypeHandler.readUInt32(scratch, 12); //central directory offset
					int commentLen = FileTypeHandler.readUInt16(scratch, 16);
					if (commentLen >= 0){
						//skip it
						position += commentLen;
						r.skip(commentLen);
					}else{
						break;
					}

					// The loop keeps going after this record. It ends when the next four bytes are
					// no known signature or a read throws, and success stays true in both cases.
					success = true;
				}else if (sig == 0x02014b50 /*Central directory header*/){
					position += 4;

					r.read(scratch, 0, 46 - 4);
					position += 46 - 4;

					FileTypeHandler.readUInt16(scratch, 0); //version made by
					FileTypeHandler.readUInt16(scratch, 2); //version needed
					FileTypeHandler.readUInt16(scratch, 4); //bit flags
					FileTypeHandler.readUInt16(scratch, 6); //compression method
					FileTypeHandler.readUInt16(scratch, 8); //last mod file time
					FileTypeHandler.readUInt16(scratch, 10); //last mod file date
					FileTypeHandler.readUInt32(scratch, 12); //crc32
					FileTypeHandler.readUInt32(scratch, 16); //compressed size
					FileTypeHandler.readUInt32(scratch, 20); //uncompressed size

					int fileNameLen = FileTypeHandler.readUInt16(scratch, 24);
					int extraLen = FileTypeHandler.readUInt16(scratch, 26);
					int commentLen = FileTypeHandler.readUInt16(scratch, 28);

					FileTypeHandler.readUInt16(scratch, 30); //disk
					FileTypeHandler.readUInt16(scratch, 32); //internal attributes
					FileTypeHandler.readUInt32(scratch, 34); //external attributes
					FileTypeHandler.readUInt32(scratch, 38); //local header offset

					r.read(scratch, 0, fileNameLen);
					position += fileNameLen;

					r.read(scratch, 0, extraLen);
					position += extraLen;

					r.read(scratch, 0, commentLen);
					position += commentLen;

					// Reaching the central directory is enough for the scan to report a size.
					success = true;
				}else{
					// Any unknown signature ends the scan.
					break;
				}
			}

		}catch (Exception e){
			e.printStackTrace();
		}

		if (success){
			return position;
		}else{
			return 0;
		}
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

		// The 2048-byte window holds the previous block at 0-1023 and the new one at 1024-2047.
		// Starting the search at 1023 minus the pattern length overlaps the previous block, so a
		// pattern split across the boundary is still found. On the first pass the lower half is
		// still zeroed.
		for (int p = 0; p < maxSkip; p++){
			//move the old block down
			System.arraycopy(scratch, 1*1024, scratch, 0, 1*1024);

			//read the new block
			r.read(scratch, 1*1024, 1024);
			skipped += 1*1024;
			
			//search the data for the pattern
			int matchPos = FileTypeHandler.indexOfBytes(scratch, bytes, 1*1023 - bytes.length, 1*1024*2);

			if (matchPos >= 0){
				// Rewinding by the overshoot leaves the reader on the first byte of the match.
				// Example: a match at window index 1500 on the first pass gives an overshoot of
				// 548. The method returns 1024 - 548 = 476, the bytes before the pattern.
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
		FormatDescriptor ret = null;
		
		// The first four bytes must be the local file header signature, otherwise null is
		// returned.
		if (bytes[0] == (byte) 0x50 && bytes[1] == (byte) 0x4B && bytes[2] == (byte) 0x03 && bytes[3] == (byte) 0x04){
			try{
				Log.d("FileTypeZip", "Zip detected. Processing...");

				//OpenDocument formats can be detected by special text in the header

				if (FileTypeHandler.indexOf(bytes, "opendocument.text", 0, bytes.length) > 0){
					ret = formats.get(5);
				}else if (FileTypeHandler.indexOf(bytes, "opendocument.spreadsheet", 0, bytes.length) > 0){
					ret = formats.get(6);
				}else if (FileTypeHandler.indexOf(bytes, "opendocument.presentation", 0, bytes.length) > 0){
					ret = formats.get(7);
				}else if (FileTypeHandler.indexOf(bytes, "opendocument.graphics", 0, bytes.length) > 0){
					ret = formats.get(8);
				}else if (FileTypeHandler.indexOf(bytes, "application/epub", 0, bytes.length) > 0){
					ret = formats.get(10);
				}
				
				if (ret != null){
					return ret;
				}else{
					// Plain ZIP is the default when no entry name below matches or the scan
					// throws.
					ret = formats.get(0);
				}

				try{

					List<String> fileList = new ArrayList<String>();

					// The return value is ignored. Only the first 64 names are checked for the
					// marker entries.
					scanZipEntries(r, offset, fileList, 64);

					//check the list
					if (fileList.contains("word/document.xml")){
						//word file
						ret = formats.get(1);
					}else if (fileList.contains("xl/workbook.xml")){
						//excel file
						ret = formats.get(2);
					}else if (fileList.contains("ppt/presentation.xml")){
						//powerpoint file
						ret = formats.get(3);
					}else if (fileList.contains("FixedDocSeq.fdseq")){
						//xps file
						ret = formats.get(4);
					}else if (fileList.contains("AndroidManifest.xml")){
						//android file
						ret = formats.get(9);
					}else if (fileList.contains("snote/snote.xml")){
						//snb file
						ret = formats.get(11);
					}

				}catch (Exception e){
				}
			}catch (Exception e){
				//fallthrough
			}
		}

		return ret;
	}
	
	@Override
	public void process(DiskReader r, FileInfo file){
		// No name list and no limit, so the whole archive is walked for its size.
		file.setSize(scanZipEntries(r, file.getOffset(), null, 0));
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

					List<String> fileList = new ArrayList<String>();
					// Up to 16 names are collected so that more than the 8 shown can be noticed
					// and "...more..." added.
					scanZipEntries(r, file.getOffset(), fileList, 16);

					int s = 8;

					if (fileList.size() < 8){
						s = fileList.size();
					}

					if (s > 0){
						infoString += "\nFiles in archive:";

						//list the files in the archive, up to 8 or up to the end
						for (int p = 0; p < s; p++){
							infoString += "\n" + fileList.get(p);
						}

						if (fileList.size() > s){
							infoString += "\n...more...";
						}
					}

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
