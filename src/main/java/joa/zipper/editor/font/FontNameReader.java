package joa.zipper.editor.font;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import joa.zipper.editor.util.Logger;

/**
 * Keeps the open file in a field, so one instance must not run readFontName on two threads at
 * once.
 */
class FontNameReader {
	private RandomAccessFile file = null;
	
		
	/**
	 * Reads and returns an unsigned byte from the file.
	 * 
	 * @return the read byte
	 * @throws IOException if an I/O error occurs
	 */
	private int readByte() throws IOException {
		// At end of file read() returns -1, and the mask turns it into 255. Reads past the end
		// therefore give 0xFF bytes instead of throwing.
		return file.read() & 0xFF;
	}
	
	
	/**
	 * Reads and returns a signed 32-bit integer from the file.
	 * 
	 * @return the read integer
	 * @throws IOException if an I/O error occurs
	 */
	private int readInt() throws IOException {
		int b1 = readByte();
		int b2 = readByte();
		int b3 = readByte();
		int b4 = readByte();
		// Big-endian: bytes 00 01 00 00 give 0x00010000.
		return b1 << 24 | b2 << 16 | b3 << 8 | b4;
	}
	
	
	/**
	 * Reads an unsigned short from the file.
	 * 
	 * @return the read short
	 * @throws IOException if an I/O error occurs
	 */
	private int readShort() throws IOException {
		int b1 = readByte();
		int b2 = readByte();
		return b1 << 8 | b2;
	}
	
	
	/**
	 * Reads bytes from the file into the given array.
	 * 
	 * @param b the buffer into which the data is read
	 * @throws IOException if fewer bytes than the buffer length were read
	 */
	private void readFully(byte[] b) throws IOException {
		if (file.read(b) != b.length) {
			throw new IOException();
		}
	}
	
	
	
	
	// Big-endian unsigned 16-bit value at the given offset of the array
	private int readUInt16(byte[] in, int offset) {
		// Example: bytes 0x01 0x02 give 258.
		return ((in[offset] & 0xFF) << 8) | (in[offset + 1] & 0xFF);
	}
	
	
	
	
	
	/**
	 * Reads the full font name (name id 4) from the 'name' table of a TrueType file.
	 * 
	 * @return the font name, or null if none was found
	 */
	public String readFontName(String absoluteTtfFilePath) {
		try {
	        file = new RandomAccessFile(absoluteTtfFilePath, "r");

			int version = readInt();
			if (version != 0x74727565 && version != 0x00010000) {	// 'true' or 1.0
				return null;
			}

			// Only numTables is used. The other three fields are read to move the file pointer to
			// the table directory.
			int numTables = readShort();
			int searchRange = readShort();
			int entrySelector = readShort();
			int rangeShift = readShort();
			
			// Each directory record is 16 bytes: tag, checksum, offset, length.
			for (int i = 0; i < numTables; i++) {
				int tag = readInt();
				int checksum = readInt();
		        int offset = readInt();
		        int length = readInt();
		        
		        if (tag == 0x6e616d65) {	// 'name'
		            byte[] nameTableBytes =  new byte[length];
		            file.seek(offset);
		            readFully(nameTableBytes);

		            // Name table header: count at byte 2, string storage offset at byte 4. Records
		            // start at byte 6, 12 bytes each, with nameID at +6, length at +8 and offset
		            // at +10. Record 2 starts at 6 + 2*12 = 30.
		            int numberOfNameRecords = readUInt16(nameTableBytes, 2);
		            int offsetToStringStorage = readUInt16(nameTableBytes, 4);
		            
		            String fontName = "";
		            // Every matching record overwrites fontName, so the last usable name-4 record
		            // wins.
		            for (int j = 0; j < numberOfNameRecords; j++) {
		                int currentNameOffset = 6 + j * 12;
		                int platformId = readUInt16(nameTableBytes, currentNameOffset);
		                int encodingId = readUInt16(nameTableBytes, currentNameOffset + 2);
		                int nameIdRecord = readUInt16(nameTableBytes, currentNameOffset + 6);
		                if (nameIdRecord == 4 && (platformId == 0 || platformId == 1 || platformId == 2 || platformId == 3)) {
		                    int nameLength = readUInt16(nameTableBytes, currentNameOffset + 8);
		                    int nameOffset = readUInt16(nameTableBytes, currentNameOffset + 10);
		                    // Name offsets are relative to the string storage area, not to the
		                    // table start.
		                    int startIndex = offsetToStringStorage + nameOffset;
		                    if (startIndex < 0 || startIndex + nameLength > nameTableBytes.length) {
		                    	continue;
		                    }		                    
		                    if (platformId == 0) {
		                    	fontName = new String(nameTableBytes, startIndex, nameLength, "UTF-16");
		                    } else if (platformId == 1) {
		                        if (encodingId == 3) {
		                        	fontName = new String(nameTableBytes, startIndex, nameLength, "EUC-KR");
		                        } else {
		                        	// Uses the platform default charset.
		                        	fontName = new String(nameTableBytes, startIndex, nameLength); 
		                        }
		                    } else if (platformId == 2) {
		                    	fontName = new String(nameTableBytes, startIndex, nameLength, "US-ASCII");
		                    } else if (platformId == 3) {
		                    	fontName = new String(nameTableBytes, startIndex, nameLength, "UTF-16");
		                    }
		                    Logger.log("FontListManager", fontName);
		                }		                
		            }
		            
		            // If the name table yields no name, scanning continues with the remaining
		            // directory entries, and the method returns null at the end.
		            if (!TextUtils.isEmpty(fontName)) {
		            	return fontName;
		            }
		        }
		        
			}
			
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					Logger.logException(e);
				}
			}
		}
		
		return null;
	}

	
}
