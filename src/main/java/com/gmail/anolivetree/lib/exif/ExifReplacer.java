/*
 * Edits Exif metadata in place inside a JPEG APP1 segment. The constructor wraps the given TIFF
 * data in a rebuilt APP1 header and records its byte order and the absolute offset of the first
 * IFD; every later read and write goes through get2, get4, writeInt2 and writeInt4, which follow
 * that byte order. Tag replacement and removal walk IFD0 and recurse into the Exif and GPS
 * sub-IFDs through their pointer tags, carrying a visited set so a looping pointer chain ends.
 * Offsets stored in the data are relative to the TIFF header, so each is shifted by TIFF_OFS
 * before use, and getApp1 hands back the edited bytes.
 */
package com.gmail.anolivetree.lib.exif;

import com.gmail.anolivetree.util.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExifReplacer {
	
	/**
	 * Whole segment: the 10-byte header followed by the TIFF data; every edit writes into this
	 * array.
	 */
	byte[] mApp1 = null;
	/**
	 * Absolute index in mApp1 of IFD0's entry count, i.e. the TIFF-relative offset plus TIFF_OFS.
	 */
	int mFirstIfdOffset;
	/**
	 * Set from the byte-order mark: 'M' means big-endian, 'I' little-endian.
	 */
	boolean isEndianBig;
	
	/**
	 * Bytes before the TIFF header: marker (2), length (2) and the six-byte Exif identifier;
	 * adding it turns a TIFF-relative offset into an index in mApp1.
	 */
	static final int TIFF_OFS = 10;
	
	/**
	 * Any parse failure, including an index error from data too short for the header, is logged
	 * and rethrown unchecked, so a constructed instance always has mApp1 set.
	 */
	public ExifReplacer(byte[] app1) {
		try {
			parse(app1);
		} catch (Exception e) {
			Logger.i("IM", "parse exception");
			throw new RuntimeException(e);
		}
	}

	public void parse(byte[] app1) throws IOException {
		
		// Example: 100 bytes of TIFF data give a 110-byte segment whose length field holds 108,
		// since a JPEG segment length counts itself but not the two marker bytes.
		mApp1 = new byte[app1.length + TIFF_OFS];
		
		System.arraycopy(app1, 0, mApp1, TIFF_OFS, app1.length);
		
		mApp1[0] = (byte) 0xff;
		mApp1[1] = (byte) 0xe1;
		// The segment length is written big-endian whatever the TIFF byte order is.
		mApp1[2] = (byte) ((mApp1.length-2) >> 8);
		mApp1[3] = (byte) (mApp1.length-2);
		mApp1[4] = 'E';
		mApp1[5] = 'x';
		mApp1[6] = 'i';
		mApp1[7] = 'f';
		mApp1[8] = 0;
		mApp1[9] = 0;
		
		if (mApp1[TIFF_OFS] == 'I') {
			isEndianBig = false;
		} else if (mApp1[TIFF_OFS] == 'M') {
			isEndianBig = true;
		} else {
			throw new IOException();
		}
		
		// The first IFD offset sits four bytes after the byte-order mark; a stored value of 8
		// becomes index 18.
		mFirstIfdOffset = get4(TIFF_OFS + 4);
		mFirstIfdOffset += TIFF_OFS;		
	}
	
	public byte[] getApp1() {
		return mApp1;
	}
	
	/**
	 * Stores one 16-bit value (TIFF type 3) in the first matching entry; returns 1 when replaced
	 * and 0 when the tag is not found.
	 */
	public int replaceTagU2(int targetTag, int newValue) {
		int ret;
		
		if (mApp1 == null) {
			return -1;
		}
		
		try {
			ExifValue val = new ExifValue();
			val.type = 3;
			val.intValue = newValue;
			
			ret = replaceTagInternal(mFirstIfdOffset, targetTag, val);			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return ret;
	}

	/**
	 * Stores up to four bytes as type 7 inline in the entry; a longer array returns -1 and changes
	 * nothing.
	 */
	public int replaceTagUndef(int targetTag, byte[] newValue) {
		int ret;
		
		if (mApp1 == null) {
			return -1;
		}
		
		try {
			ExifValue val = new ExifValue();
			val.type = 7;
			val.undefValue = newValue;
			
			ret = replaceTagInternal(mFirstIfdOffset, targetTag, val);			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return ret;
	}

	// fail : -1
	// replace success : 1
	// not replaced : 0
	int replaceTagInternal(int offset, int targetTag, ExifValue newValue) {
		return replaceTagInternal(offset, targetTag, newValue, new HashSet<Integer>());
	}

	/**
	 * Scans the entry table at this mApp1 index; an offset already seen, or a table that does not
	 * fit, returns 0. Exif (34665) and GPS (34853) pointer entries are searched depth-first, and
	 * the first non-zero result ends the scan. The next-IFD link after the table is not followed.
	 */
	private int replaceTagInternal(int offset, int targetTag, ExifValue newValue, Set<Integer> visited) {
		
		int ret = -2;
		
		if (!visited.add(offset) || ifdEnd(offset) < 0) {
			return 0;
		}
		
		int dirEntOffset = offset;
		int nDirEnt = get2(dirEntOffset);
		int entryOffset = offset+2;
	
		for (int i = 0; i < nDirEnt; i++) {
			int tag = get2(entryOffset);
			int format = get2(entryOffset+2);
			int nData = get4(entryOffset+4);
			int data = get4(entryOffset+8);
			
			if (tag != targetTag) {
				if (tag == 34665) {
					ret = replaceTagInternal(data+TIFF_OFS, targetTag, newValue, visited);
					if (ret != 0) return ret;
				} else if (tag == 34853) {
					ret = replaceTagInternal(data+TIFF_OFS, targetTag, newValue, visited);
					if (ret != 0) return ret;
				}
				
				entryOffset += 12;
				continue;
			} 
			
			// The matched entry's type and count are overwritten and the new value goes inline in
			// its 4-byte value field; any data the old entry pointed to stays in the buffer
			// unchanged.
			switch (newValue.type) {
			case 3:
			case 8:
				// A 16-bit value fills the first two bytes of the value field and the other two
				// are zeroed.
				writeInt2(entryOffset+2, newValue.type);
				writeInt4(entryOffset+4, 1);
				writeInt2(entryOffset+8, newValue.intValue);
				writeInt2(entryOffset+10, 0);
				ret = 1;
				break;
			case 4:
			case 9:
				writeInt2(entryOffset+2, newValue.type);
				writeInt4(entryOffset+4, 1);
				writeInt4(entryOffset+8, newValue.intValue);
				ret = 1;
				break;
			case 7:
				if (newValue.undefValue.length > 4) {
					ret = -1;
					break;
				}
				
				writeInt2(entryOffset+2, newValue.type);
				writeInt4(entryOffset+4, newValue.undefValue.length);
				// Zeroing first pads short arrays: {1,2} gives count 2 and field bytes 01 02 00
				// 00.
				writeInt4(entryOffset+8, 0);
				System.arraycopy(newValue.undefValue, 0, mApp1, entryOffset+8, newValue.undefValue.length);
				ret = 1;
				break;
			case 1:
			case 2:
			case 5:
			case 6:
			case 10:
			case 11:
			case 12:
			// Any other type returns -1 without writing anything.
			default:
				ret = -1;
			}
				
			return ret;
		}
		
		return 0;
	}


	
	/**
	 * Looks for the GPS pointer in IFD0 only, clears every entry of the GPS IFD, then deletes the
	 * pointer entry itself; returns 1 when found and 0 when IFD0 is unreadable or has no pointer.
	 */
	public int removeGpsIfd() {
		int dirEntOffset = mFirstIfdOffset;
		if (ifdEnd(dirEntOffset) < 0) {
			return 0;
		}
		int nDirEnt = get2(dirEntOffset);
		
		for (int i = 0; i < nDirEnt; i++) {
			int offset = dirEntOffset + 2 + 12*i;
			int tag = get2(offset);
			int data = get4(offset+8);
			
			if (tag == 34853) {
				removeTag(data+TIFF_OFS, -1);		
				removeTag(mFirstIfdOffset, 34853);
				
				return 1;
			}
		}		
		
		return 0;	// not found
	}

	/**
	 * Each call searches afresh from IFD0 through the Exif and GPS sub-IFDs and deletes at most
	 * one entry, so the total is how many of the listed tags were found, from 0 to 8.
	 */
	public int removeDate() {
		int total = 0;

		total += removeTag(mFirstIfdOffset, 306);//DateTime
		total += removeTag(mFirstIfdOffset, 37520);//SubSecTime
		
		total += removeTag(mFirstIfdOffset, 36867);//DateTimeOriginal
		total += removeTag(mFirstIfdOffset, 37521);//SubSecTimeOriginal

		total += removeTag(mFirstIfdOffset, 36868);//DateTimeDigitized
		total += removeTag(mFirstIfdOffset, 37522);//SubSecTimeDigitized

		total += removeTag(mFirstIfdOffset, 29);//GPSDateStamp
		total += removeTag(mFirstIfdOffset, 7);//GPSTimeStamp
				
		return total;
	}
	
	// removed : 1 (targetTag -1 removes every entry and returns the count)
	// not found : 0
	int removeTag(int dirEntOffset, int targetTag) {
		return removeTag(dirEntOffset, targetTag, new HashSet<Integer>());
	}

	/**
	 * Deletes the first entry matching targetTag, descending into Exif and GPS sub-IFDs, or with
	 * -1 deletes every entry of this IFD without descending. The table plus its four-byte next-IFD
	 * link must fit in the buffer.
	 */
	private int removeTag(int dirEntOffset, int targetTag, Set<Integer> visited) {
		
		int ret = 0;

		long end = ifdEnd(dirEntOffset);
		if (!visited.add(dirEntOffset) || end < 0 || end + 4 > mApp1.length) {
			return 0;
		}

		int nDirEnt = get2(dirEntOffset);
			
		for (int i = 0; i < nDirEnt; i++) {
			int offset = dirEntOffset + 2 + 12*i;
			int tag = get2(offset);
			int format = get2(offset+2);
			int nData = get4(offset+4);
			int data = get4(offset+8);
			
			if (tag == targetTag || targetTag == -1) {
				
				// The count is read unsigned and scaled by the TIFF element size; types 1, 2, 6, 7
				// and unknown ones stay at one byte each. Example: type 5 with count 3 is 24
				// bytes.
				long bytes = nData & 0xffffffffL;
				switch (format) {
				case 3:
				case 8:
					bytes *= 2;
					break;
				case 4:
				case 9:
				case 11:
					bytes *= 4;
					break;
				case 5:
				case 10:
				case 12:
					bytes *= 8;
					break;
				default:
				}
				
				// Values of four bytes or fewer live inside the entry; larger ones are zeroed at
				// their TIFF-relative offset when the whole range lies in the buffer, and that
				// space is not reclaimed.
				if (bytes > 4) {
					long dataStart = (data & 0xffffffffL) + TIFF_OFS;
					long dataEnd = dataStart + bytes;
					if (dataEnd <= mApp1.length) {
						Arrays.fill(mApp1, (int) dataStart, (int) dataEnd, (byte) 0);
					}
				}
				
				// Later entries and the next-IFD link slide down 12 bytes and the freed 12 bytes
				// at the end are zeroed. Example: with 5 entries, removing i=1 moves 3*12+4 = 40
				// bytes.
				int bytesToMove = 12 * (nDirEnt-i-1) + 4;
				System.arraycopy(mApp1, offset+12, mApp1, offset, bytesToMove);
				Arrays.fill(mApp1, offset+bytesToMove, offset+bytesToMove+12, (byte) 0);
				writeInt2(dirEntOffset, nDirEnt-1);
				// following entries moved down one slot; look at this index again
				nDirEnt--;
				i--;
				
				ret++;
				
				if (targetTag != -1) {
					return 1;
				}
			} else if (tag == 34665) {
				int sub = removeTag(data+TIFF_OFS, targetTag, visited);	//Exif IFD
				if (sub == 1) return sub;
			} else if (tag == 34853) {
				int sub = removeTag(data+TIFF_OFS, targetTag, visited);	//GPS IFD

				if (sub == 1) return sub;
			}
		}
		
		return ret;
	}

	/**
	 * Absolute end index of the entry table, computed in long so a large count cannot overflow; -1
	 * when the offset falls inside the header, leaves no room for the count, or the table would
	 * run past the end. Example: offset 18 with 3 entries gives 56.
	 */
	private long ifdEnd(int offset) {
		if (offset < TIFF_OFS || offset > mApp1.length - 2) {
			return -1;
		}
		long end = (long) offset + 2 + 12L * get2(offset);
		return end <= mApp1.length ? end : -1;
	}


	/**
	 * Only the low 16 bits of val are written, in the segment's byte order.
	 */
	public void writeInt2(int offset, int val) {
		if (isEndianBig) {
			mApp1[offset+0] = (byte) (val >> 8);
			mApp1[offset+1] = (byte) val;
		} else {
			mApp1[offset+0] = (byte) val;
			mApp1[offset+1] = (byte) (val >> 8);
		}
	}
	public void writeInt4(int offset, int val) {
		if (isEndianBig) {
			mApp1[offset+0] = (byte) (val >> 24);
			mApp1[offset+1] = (byte) (val >> 16);
			mApp1[offset+2] = (byte) (val >> 8);
			mApp1[offset+3] = (byte) val;
		} else {
			mApp1[offset+0] = (byte) val;
			mApp1[offset+1] = (byte) (val >> 8);
			mApp1[offset+2] = (byte) (val >> 16);
			mApp1[offset+3] = (byte) (val >> 24);
		}
	}
	/**
	 * The result is a signed int, so stored values of 2^31 or more come back negative unless
	 * masked with 0xffffffffL, as removeTag does.
	 */
	public int get4(int ofs) {
		int ret;
		if (isEndianBig) {
			ret = ((((int) mApp1[ofs]) & 0xff) << 24)
					| ((((int) mApp1[ofs+1]) & 0xff) << 16)
					| ((((int) mApp1[ofs+2]) & 0xff) << 8)
					| (((int) mApp1[ofs+3]) & 0xff);
		} else {
			ret = ((((int) mApp1[ofs+3]) & 0xff) << 24)
					| ((((int) mApp1[ofs+2]) & 0xff) << 16)
					| ((((int) mApp1[ofs+1]) & 0xff) << 8)
					| (((int) mApp1[ofs]) & 0xff);
		}
		return ret;
	}
	public int get2(int ofs) {
		int ret;
		if (isEndianBig) {
			ret = ((((int) mApp1[ofs]) & 0xff) << 8)
					| (((int) mApp1[ofs+1]) & 0xff);
		} else {
			ret = ((((int) mApp1[ofs+1]) & 0xff) << 8)
					| (((int) mApp1[ofs]) & 0xff);
		}
		return ret;
	}
	
}
