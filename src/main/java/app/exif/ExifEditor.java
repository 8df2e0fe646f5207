/*
 * Wraps a raw TIFF-structured EXIF block in a JPEG APP1 segment header and edits its IFD entries
 * in place, so getData returns a complete segment. load builds the working copy and sets the byte
 * order and the 0th IFD position that every later call relies on; the constructor runs it, so each
 * instance starts loaded. removeTag and writeTag walk the 0th IFD and follow Exif and GPS IFD
 * pointers recursively, turning each stored offset into an array index by adding the 10-byte
 * header length. removeDateTags and clearGps delete entries, while setShortTag and setUndefinedTag
 * overwrite one entry's value with a small inline value.
 */
package app.exif;

import com.gmail.anolivetree.lib.exif.Exif;

import app.stats.DebugLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExifEditor {
	/**
	 * Byte order taken from the TIFF header in load; every read and write helper branches on it.
	 */
	boolean bigEndian;
	/**
	 * Working copy: 10 header bytes followed by the TIFF block, so a TIFF offset n sits at index n
	 * + 10.
	 */
	byte[] data = null;
	/**
	 * Array index of the 0th IFD, that is, of its 2-byte entry count.
	 */
	int ifdOffset;
	
	/**
	 * Any failure in load is logged and rethrown unchecked, so no instance exists without parsed
	 * data.
	 */
	public ExifEditor(byte[] data) {
		try {
			load(data);
		} catch (Exception e) {
			DebugLog.info("IM", "parse exception");
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Reads an unsigned 16-bit value at index a in the file's byte order; bytes 01 02 give 0x0102
	 * when big-endian and 0x0201 otherwise.
	 */
	public int readShort(int a) {
		if (bigEndian) {
			return (data[a + 0] & 0xFF) << 8 | (data[a + 1] & 0xFF);
		} else {
			return (data[a + 1] & 0xFF) << 8 | (data[a + 0] & 0xFF);
		}
	}

	/**
	 * Reads a 32-bit value at index a in the file's byte order; a value with the top bit set comes
	 * back negative, which callers either widen with a mask or add to 10 as an offset.
	 */
	public int readInt(int a) {
		if (bigEndian) {
			return (data[a + 0] & 0xFF) << 24 | (data[a + 1] & 0xFF) << 16 | (data[a + 2] & 0xFF) << 8 | (data[a + 3] & 0xFF);
		} else {
			return (data[a + 3] & 0xFF) << 24 | (data[a + 2] & 0xFF) << 16 | (data[a + 1] & 0xFF) << 8 | (data[a + 0] & 0xFF);
		}
	}
	
	/**
	 * Returns the working array itself, including the 10-byte segment header, so edits made
	 * afterwards show through it.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Uses long arithmetic so off + len cannot overflow int before the bounds test; a zero length
	 * at the array end counts as in range.
	 */
	private boolean inRange(long off, long len) {
		return off >= 0 && len >= 0 && off + len <= data.length;
	}
	
    /**
     * Inputs under 8 bytes are rejected because the TIFF header (byte-order mark, magic number and
     * 0th IFD offset) needs 8.
     */
    public void load(byte[] origData) throws IOException {
    	if (origData.length < 8) {
    		throw new IOException();
    	}
    	// The ten extra bytes at the front hold the APP1 marker, the segment length and the "Exif"
    	// identifier.
    	data = new byte[origData.length + 10];
    	System.arraycopy(origData, 0, data, 10, origData.length);
    	
    	data[0] = (byte) 0xFF;
		data[1] = (byte) 0xE1;
		// The segment length counts everything after the 2-byte marker: a 100-byte input gives a
		// 110-byte array and a stored length of 108 (0x00 0x6C); only the low 16 bits fit in these
		// two bytes.
		data[2] = (byte) ((data.length - 2) >> 8);
		data[3] = (byte) (data.length - 2);
		data[4] = (byte) 'E';
		data[5] = (byte) 'x';
		data[6] = (byte) 'i';
		data[7] = (byte) 'f';
		data[8] = (byte) 0x00;
		data[9] = (byte) 0x00;
		// The first TIFF byte is the byte-order mark, 'I' (0x49) for little-endian and 'M' (0x4D)
		// for big-endian; anything else ends parsing.
		if (data[10] == 0x49) {
			bigEndian = false;
		} else if (data[10] == 0x4D) {
			bigEndian = true;
		} else {
			throw new IOException();
		}
		// TIFF bytes 4 to 7 hold the 0th IFD offset counted from the TIFF start at index 10; an
		// offset of 8 gives ifdOffset 18.
		ifdOffset = 10 + readInt(14);
    }
    
	public int removeDateTags() {
        // Each call starts at the 0th IFD, descends into Exif and GPS sub-IFDs through their
        // pointer entries and removes at most one matching entry, so the sum counts how many of
        // the eight tags were found.
        int ret = 0;
	    //1st IFD
    	ret += removeTag(ifdOffset, Exif.TAG_FILE_MODIFIED_DATETIME); // DateTime
        //ExifIFD
    	ret += removeTag(ifdOffset, Exif.TAG_FILE_MODIFIED_DATETIME_SUBSEC); // SubSecTime
    	ret += removeTag(ifdOffset, Exif.TAG_DATETIME_ORIGINAL);
    	ret += removeTag(ifdOffset, Exif.TAG_DATETIME_ORIGINAL_SUBSEC);
    	ret += removeTag(ifdOffset, Exif.TAG_DATETIME_DIGITIZED);
    	ret += removeTag(ifdOffset, Exif.TAG_DATETIME_DIGITIZED_SUBSEC);
        //GPS IFD
    	ret += removeTag(ifdOffset, Exif.TAG_GPS_DATESTAMP);
    	ret += removeTag(ifdOffset, Exif.TAG_GPS_TIMESTAMP);
    	return ret;
	}
	
	/**
	 * Only the 0th IFD is scanned for the GPS pointer; when it is found, every entry of the GPS
	 * IFD is removed, then the pointer entry itself, and 1 is returned, otherwise 0.
	 */
	public int clearGps() {
        int off = ifdOffset;
        if (!inRange(off, 2)) {
            return 0;
        }
        int num = readShort(off);
        // Each IFD entry is 12 bytes: tag (2), type (2), count (4), then the value or its offset
        // (4).
        if (!inRange(off + 2L, num * 12L)) {
            return 0;
        }
        for (int i = 0; i < num; i++) {
            int a = off + 2 + (i * 12);
            int tagNo = readShort(a + 0);
            int dataPtr = readInt(a + 8);
            if (tagNo == Exif.TAG_GPS_IFD_POINTER) {
                // The pointer value is a TIFF offset, so adding 10 turns it into an array index.
                off = 10 + dataPtr;
				// Tag number -1 makes removeTag drop every entry of that IFD, zeroing their
				// out-of-line values as well.
				removeTag(off, -1);
				removeTag(ifdOffset, Exif.TAG_GPS_IFD_POINTER);
                return 1;
            }
        }
        return 0;
	}

    /**
     * Starts a removal with an empty visited set; the result is the number of entries removed.
     */
    int removeTag(int off, int tagNo_) {
        return removeTag(off, tagNo_, new HashSet<Integer>());
    }

    /**
     * Removes the first entry matching tagNo_, or every entry of this IFD when tagNo_ is -1, and
     * recurses into Exif and GPS sub-IFDs; visited records IFD offsets already seen, so pointers
     * that loop back end the walk instead of recursing forever.
     */
    private int removeTag(int off, int tagNo_, Set<Integer> visited) {
        int ret = 0;
        if (!inRange(off, 2) || !visited.add(off)) {
            return ret;
        }
        int num = readShort(off);
        // The extra 4 bytes cover the next-IFD offset after the entries, because the shift below
        // moves it too.
        if (!inRange(off + 2L, num * 12L + 4)) {
            return ret;
        }
        for (int i = 0; i < num; i++) {
            int a = off + 2 + (i * 12);
            int tagNo = readShort(a + 0);
            int dataType = readShort(a + 2);
            int dataNum = readInt(a + 4);
            int data_pos = readInt(a + 8);
            if ((tagNo == tagNo_) || (tagNo_ == -1)) {
                // Masking treats the count as unsigned, so a huge count cannot turn negative.
                long size = dataNum & 0xFFFFFFFFL;
                // Types not listed keep size equal to the count, as one byte per item.
                switch (dataType) {
                case Exif.TYPE_U1:
                case Exif.TYPE_ASCII_STRING:
                case Exif.TYPE_S1:
                    size *= 1;
                    break;
                case Exif.TYPE_U2:
                case Exif.TYPE_S2:
                    size *= 2;
                    break;
                case Exif.TYPE_U4:
                case Exif.TYPE_S4:
                case Exif.TYPE_F4:
                    size *= 4;
                    break;
                case Exif.TYPE_URATIONAL:
                case Exif.TYPE_SRATIONAL:
                case Exif.TYPE_F8:
                    size *= 8;
                    break;
                case Exif.TYPE_UNDEFINED:
                    size *= 1;
                    break;
                }
    
                // Values of 4 bytes or less live inside the entry; larger ones sit at a TIFF
                // offset and are cleared there, or left alone when that range lies outside the
                // array.
                if (size > 4) {
                    //zero fill
                    long start = data_pos + 10L;
                    if (inRange(start, size)) {
                        Arrays.fill(data, (int) start, (int) (start + size), (byte) 0);
                    }
                }
    
                //move backward
                int len = (4 + (12 * (num - i - 1)));
                // Later entries plus the 4-byte next-IFD offset move down 12 bytes (num 3, i 0
                // moves 28 bytes from a + 12 to a); the stale last 12 bytes are then zeroed and
                // the count lowered by one.
                System.arraycopy(data, (a + 12), data, (a + 0), len);
                //fill last entry with zero
                Arrays.fill(data, a + len, a + len + 12, (byte) 0);
                //decrement num entries
                writeShort(off, num - 1);
                num--;
                ret++;
                // A named tag stops after its first removal; the -1 mode goes on through the rest
                // of the IFD.
                if (tagNo_ != -1) {
                    break;
                }
                // the next entry has moved into this slot
                i--;
            } else if (tagNo == Exif.TAG_EXIF_IFD_POINTER) {
                // Pointer values are TIFF offsets, so 10 is added before recursing; only a result
                // of exactly 1 ends the scan early, otherwise the walk continues in this IFD.
                data_pos += 10;
                int num2 = removeTag(data_pos, tagNo_, visited);
                if (num2 == 1) {
                    return num2;
                }
            } else if (tagNo == Exif.TAG_GPS_IFD_POINTER) {
                data_pos += 10;
                int num2 = removeTag(data_pos, tagNo_, visited);
                if (num2 == 1) {
                    return num2;
                }
            }
        }
        return ret;
    }

    /**
     * Starts a write with an empty visited set; returns 1 when written, -1 when the tag was found
     * but the value can't be stored inline, and 0 when no entry has the tag.
     */
    int writeTag(int off, int tagNo_, ExifValue v) {
		return writeTag(off, tagNo_, v, new HashSet<Integer>());
	}

	/**
	 * Searches the 0th IFD and the Exif and GPS sub-IFDs it points to, like removeTag, and
	 * rewrites the first entry with the tag; only type, count and inline value change, so
	 * out-of-line data the entry used to point at stays in the array.
	 */
	private int writeTag(int off, int tagNo_, ExifValue v, Set<Integer> visited) {
		if (!inRange(off, 2) || !visited.add(off)) {
			return 0;
		}
		int num = readShort(off);
		if (!inRange(off + 2L, num * 12L)) {
			return 0;
		}
		for (int i = 0; i < num; i++) {
			int a = off + 2 + (i * 12);
			int tagNo = readShort(a + 0);
			int dataType = readShort(a + 2);
			int dataNum = readInt(a + 4);
			int dataOff = readInt(a + 8);
			if (tagNo == tagNo_) {
				// Short values are left-aligned in the 4-byte field with the rest zeroed: value 3
				// is stored as 00 03 00 00 big-endian and 03 00 00 00 little-endian.
				if (v.type == Exif.TYPE_U2) {
                    writeShort(a + 2, v.type);
                    writeInt(a + 4, 1);
                    writeShort(a + 8, v.value);
                    writeShort(a + 10, 0);
					return 1;
				} else if (v.type == Exif.TYPE_U4) {
                    writeShort(a + 2, v.type);
                    writeInt(a + 4, 1);
                    writeInt(a + 8, v.value);
					return 1;
				} else if (v.type == Exif.TYPE_S4) {
                    writeShort(a + 2, v.type);
                    writeInt(a + 4, 1);
                    writeInt(a + 8, v.value);
					return 1;
				} else if (v.type == Exif.TYPE_UNDEFINED) {
                    // More than 4 bytes would need out-of-line space, which this method never
                    // allocates.
                    if (v.bytes.length > 4) {
						return -1;
					}
                    writeShort(a + 2, v.type);
                    writeInt(a + 4, v.bytes.length);
                    // Clearing the field first leaves unused bytes zero; two bytes b0 b1 give
                    // count 2 and field b0 b1 00 00.
                    writeInt(a + 8, 0);
                    System.arraycopy(v.bytes, 0, data, a + 8, v.bytes.length);
					return 1;
                } else if (v.type == Exif.TYPE_S2) {
                    writeShort(a + 2, v.type);
                    writeInt(a + 4, 1);
                    writeShort(a + 8, v.value);
                    writeShort(a + 10, 0);
                    return 1;
				} else {
					return -1;
				}
			} else if (tagNo == Exif.TAG_EXIF_IFD_POINTER) {
				dataOff += 10;
				int num2 = writeTag(dataOff, tagNo_, v, visited);
				if (num2 == 1) {
					return num2;
				}
			} else if (tagNo == Exif.TAG_GPS_IFD_POINTER) {
				dataOff += 10;
				int num2 = writeTag(dataOff, tagNo_, v, visited);
				if (num2 == 1) {
					return num2;
				}
			}
		}
		return 0;
	}
	
	public int setShortTag(int tagNo, int value) {
		// Returns -1 without writing when nothing is loaded; any exception while writing is
		// rethrown unchecked.
		if (data == null) {
			return -1;
		}
		try {
			ExifValue exifValue = new ExifValue();
			exifValue.type = Exif.TYPE_U2;
			exifValue.value = value;
			int result = writeTag(ifdOffset, tagNo, exifValue);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public int setUndefinedTag(int tagNo, byte[] value) {
		// Same contract as setShortTag, storing up to 4 raw bytes with the undefined type.
		if (data == null) {
			return -1;
		}
		try {
			ExifValue exifValue = new ExifValue();
			exifValue.type = Exif.TYPE_UNDEFINED;
			exifValue.bytes = value;
			int result = writeTag(ifdOffset, tagNo, exifValue);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

    /**
     * Writes the low 16 bits of v at index a in the file's byte order; higher bits are dropped.
     */
    public void writeShort(int a, int v) {
        if (bigEndian) {
            data[a + 0] = (byte)(v >> 8);
            data[a + 1] = (byte)(v >> 0);
        } else {
            data[a + 0] = (byte)(v >> 0);
            data[a + 1] = (byte)(v >> 8);
        }
    }

    /**
     * Writes all 32 bits of v at index a in the file's byte order.
     */
    public void writeInt(int a, int v) {
        if (bigEndian) {
            data[a + 0] = (byte)(v >> 24);
            data[a + 1] = (byte)(v >> 16);
            data[a + 2] = (byte)(v >> 8);
            data[a + 3] = (byte)(v >> 0);
        } else {
            data[a + 0] = (byte)(v >> 0);
            data[a + 1] = (byte)(v >> 8);
            data[a + 2] = (byte)(v >> 16);
            data[a + 3] = (byte)(v >> 24);
        }
    }
}
