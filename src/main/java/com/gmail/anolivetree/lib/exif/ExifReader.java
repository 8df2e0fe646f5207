/*
 * Reads a JPEG stream up to its first APP1 segment, keeps that segment's TIFF part in memory and
 * parses its directories into lists of entries, pulling out orientation, timestamps and GPS
 * position and time on the way. The constructor runs loadExif and swallows any exception, so
 * fields keep whatever was set before a failure and the getters return those values. loadExif
 * walks markers on the stream; loadIFD then works on the buffered bytes through the shared cursor
 * mPos with get2 and get4, which follow the byte order from the TIFF header, and calls itself for
 * the nested Exif and GPS directories.
 */
package com.gmail.anolivetree.lib.exif;

import android.support.annotation.Nullable;

import com.gmail.anolivetree.lib.IMLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ExifReader extends Exif
{
	/**
	 * Hemisphere signs: 1 for N or E, -1 for S or W, 0 when absent or unrecognised; zero makes
	 * getLatLon report no position.
	 */
	int lonRef = 0;
	int latRef = 0;
	/**
	 * Unsigned decimal degrees; NaN until a coordinate is parsed, and NaN again if a denominator
	 * is zero.
	 */
	double lon = Double.NaN;
	double lat = Double.NaN;
	
	int mOrientation = ORIENTATION_NORMAL;//1:normal. 3:180Rotate(TAG_ORIENTATION)
	byte[] mDateTime = null;

	byte[] mDateTimeOriginal;
	byte[] mDateTimeDigitized;
	byte[] mSubsecTime;
	byte[] mSubsecTimeOriginal;
	byte[] mSubsecTimeDigitized;
	
	boolean isEndianBig;
	
	/**
	 * Null until the GPS time stamp is read; getGpsDate needs all three plus the date stamp.
	 */
	Integer gpsHour;
	Integer gpsMin;
	Integer gpsSec;
	byte[] gpsDateStamp;
	
	boolean mIsJpeg = false;
	boolean mIsExif = false;
	
	/**
	 * Scratch buffer for markers, lengths and the 6-byte Exif header; 10 bytes covers the largest
	 * of these reads.
	 */
	byte[] buf;
	/**
	 * TIFF part of the APP1 segment, starting at the byte-order mark, so directory offsets index
	 * into it directly.
	 */
	byte[] mApp1;
	/**
	 * Cursor into mApp1, advanced by get2 and get4.
	 */
	int mPos;
	
	public ArrayList<ExifData> mIfdMain = new ArrayList<ExifData>();
	public ArrayList<ExifData> mIfdExif = new ArrayList<ExifData>();
	public ArrayList<ExifData> mIfdGps = new ArrayList<ExifData>();

	public ExifReader(InputStream is)
	{
		try
		{
			buf = new byte[10];
			loadExif(is);
		}
		catch (Exception e){}
	}

	public int getOrientation()
	{
		return mOrientation;
	}

	public byte[] getDateTime()
	{
		return mDateTime;
	}

	public byte[] getDateTimeOriginal()
	{
		return mDateTimeOriginal;
	}

	public byte[] getDateTimeDigitized()
	{
		return mDateTimeDigitized;
	}

	public byte[] getSubsecTime()
	{
		return mSubsecTime;
	}

	public byte[] getSubsecTimeOriginal()
	{
		return mSubsecTimeOriginal;
	}

	public byte[] getSubsecTimeDigitized()
	{
		return mSubsecTimeDigitized;
	}

	/**
	 * Returns true only when both coordinates and both hemisphere references were found; e.g. lat
	 * 35.5 with ref S gives -35.5.
	 */
	public boolean getLatLon(double[] latLon)
	{
		if( Double.isNaN(lat)
			|| latRef == 0
			|| Double.isNaN(lon)
			|| lonRef == 0)
		{
			return false;
		}

		latLon[0] = lat * latRef;
		latLon[1] = lon * lonRef;
		return true;
	}

	/**
	 * Prefers the GPS date and time, which are GMT, and falls back to the original or digitized
	 * time.
	 */
	public Date getDateTaken(){
		Date d = getGpsDate();
		if (d == null){
			d = getExifOriginalOrDigitizedDate();
		}
		return d;
	}

	/**
	 *
	 * @return GMT OR null(when unknown)
	 */
	@Nullable
	public Date getGpsDate() {
		Date d = null;
		if (gpsDateStamp != null && gpsHour != null && gpsMin != null && gpsSec != null){
			try {
				String gpsDate = new String(gpsDateStamp);
				GregorianCalendar cal = new GregorianCalendar();

				// add gps datetime
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				// The date stamp is read as year in characters 0-3, month in 5-6 and day in 8-9;
				// month is reduced by one because Calendar months start at zero, and any parse or
				// index error leaves d null.
				cal.set(Integer.parseInt(gpsDate.substring(0, 4), 10),// year
						Integer.parseInt(gpsDate.substring(5, 7), 10) - 1, // month
						Integer.parseInt(gpsDate.substring(8, 10), 10),// day
						gpsHour, gpsMin, gpsSec);

				d = cal.getTime();
			} catch (Exception e){}
		}
		return d;
	}

	/**
	 *
	 * @return null(if cannot get)
	 */
	@Nullable
	public Date getExifOriginalOrDigitizedDate(){
		// SimpleDateFormat parses in the default time zone, as these strings carry none; a value
		// that fails to parse falls through to the digitized time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

		if (mDateTimeOriginal != null){
			try {
				return sdf.parse(new String(mDateTimeOriginal));
			} catch (ParseException e){
			}
		}
		if (mDateTimeDigitized != null){
			try {
				return sdf.parse(new String(mDateTimeDigitized));
			} catch (ParseException e){
			}
		}
		return null;
	}

	public boolean isEndianBig()
	{
		return isEndianBig;
	}

	public boolean isJpeg()
	{
		return mIsJpeg;
	}

	public boolean isExif()
	{
		return mIsExif;
	}

	public byte[] getApp1()
	{
		return mApp1;
	}

	public void loadExif(InputStream is) throws IOException
	{
		int marker;
		marker = readMarker(is);
		// A stream not starting with SOI is not a JPEG; isJpeg stays false and nothing more is
		// read.
		if( marker != MARKER_SOI )
		{
			mIsJpeg = false;
			return;
		}
		// SOI has no length field, so skipMarker returns at once for it.
		skipMarker(is, marker);
		mIsJpeg = true;

		for(;;)
		{
			marker = readMarker(is);

			// The first APP1 is taken as the Exif segment and parsing ends there; other APPn
			// segments are skipped.
			if( marker >= MARKER_APP0 && marker <= MARKER_APP15 )
			{
				switch(marker)
				{
				case MARKER_APP1:
				{
					isEndianBig = true;	// default Big Endian

					// Read with the default big-endian order, which matches JPEG's own length
					// fields.
					int app1Size = read2(is);

					// read "EXIF\0\0(\E\x\i\f\0\0)" header
					int len = fill(is, buf, 6);
					if( len != 6)
						throw new IOException();

					// read APP1 Data
					// skip app1 header("EXIF" + 2bytes)
					mApp1 = new byte[app1Size - 2 - 6];
					// The segment length counts its own 2 bytes and the 6-byte Exif header, so the
					// rest is the TIFF part; e.g. a length of 46 leaves 38 bytes.
					len = fill(is, mApp1, mApp1.length);
					if( len != mApp1.length )
						throw new IOException();

					mPos = 0;

					// TIFF header(byte order)
					if( mApp1[0] == 'I')
					{
						isEndianBig = false;
					}
					else if( mApp1[0] == 'M')
					{
						isEndianBig = true;
					}
					else
					{
						throw new IOException();
					}

					mPos = 4;	// skip byte order and TIFF magic
					// Bytes 0-1 give the order and 2-3 the magic number; bytes 4-7 hold the main
					// directory offset, which becomes the cursor.
					mPos = get4();	// 1st IFD offset
					loadIFD(mIfdMain);

					return;
				}
				default:
					break;
				}
			}
			else
			{
				// first non-APPn marker: no Exif data
				return;
			}
			skipMarker(is, marker);
		}
	}

	/**
	 * Parses the directory at mPos: a 2-byte entry count, then 12-byte entries of tag, type, count
	 * and a 4-byte value or offset. Each entry with a known type is stored with its raw bytes; a
	 * nested directory is read by saving mPos, jumping to the offset, recursing and restoring it,
	 * so the outer loop resumes at its next entry.
	 */
	public void loadIFD(ArrayList<ExifData> ifd)
	{
		int tag;
		int format;
		int ndata;
		int data;
		int nDirEnt;

		nDirEnt = get2();
		for(int i=0; i<nDirEnt; i++)
		{
			tag = get2();
			format = get2();
			ndata = get4();
			data = get4();

			int onesize, dataBytes;
			int intData = 0;
			switch(format)
			{
			case TYPE_U1:
			case TYPE_S1:
			case TYPE_UNDEFINED:
			case TYPE_ASCII_STRING:
				// get4 assembled the value field in the file's order, so a 1- or 2-byte value sits
				// in the high bits for big-endian files and in the low bits for little-endian
				// ones.
				onesize = 1;
				if( isEndianBig )
					intData = data >> 24;
				else
					intData = data & 0xff;
				break;

			case TYPE_U2:
			case TYPE_S2:
				onesize = 2;
				if( isEndianBig )
					intData = data >> 16;
				else
					intData = data & 0xffff;
				break;

			case TYPE_U4:
			case TYPE_S4:
			case TYPE_F4:
				onesize = 4;
				break;

			case TYPE_URATIONAL:
			case TYPE_SRATIONAL:
			case TYPE_F8:
				onesize = 8;
				break;
			// Entries of unknown type are skipped; the cursor has already moved past them.
			default:
				continue;
			}
			// E.g. a GPS coordinate is 3 rationals of 8 bytes, 24 bytes, so its value lies at the
			// offset held in data.
			dataBytes = onesize * ndata;

			ExifData exifData = null;
			if( dataBytes > 4 )
			{
				byte[] val = null;
				try {
					val = new byte[dataBytes];
					System.arraycopy(mApp1, data, val, 0, dataBytes);
				} catch (OutOfMemoryError | Exception e){
					IMLog.add(String.format("tag=%d,format=%d,ndata=%d,data=%d,onesize=%d,dataBytes=%d",tag,format,ndata,data,onesize,dataBytes));
					continue;
				}
				exifData = new ExifData(format, tag, ndata, val);
			}
			else
			{
				// value fits in 4 bytes: copy the inline value field
				byte[] val = new byte[4];
				// mPos is now just past the value field, so mPos - 4 is its start; the bytes are
				// copied unconverted.
				System.arraycopy(mApp1, mPos - 4, val, 0, 4);
				exifData = new ExifData(format, tag, ndata, val);
			}

			ifd.add(exifData);

			// process main IFD
			if( tag == TAG_ORIENTATION )
			{
				// Orientation is a 2-byte value, taken from intData as extracted above.
				mOrientation = intData;
			}
			else if( tag == TAG_FILE_MODIFIED_DATETIME )
			{
				mDateTime = exifData.mData;
			}

			// process sub IFD
			if( ifd == mIfdMain )
			{
				// Pointers are followed only from the main directory, so a pointer inside a nested
				// directory is stored but not followed.
				if( tag == TAG_EXIF_IFD_POINTER)
				{
					int cur = mPos;
					mPos = data;
					loadIFD(mIfdExif);
					mPos = cur;
				}

				if( tag == TAG_GPS_IFD_POINTER)
				{
					int cur = mPos;
					mPos = data;
					loadIFD(mIfdGps);
					mPos = cur;
				}

			}

			// process Exif IFD
			if( ifd == mIfdExif )
			{
				switch( tag )
				{
				case TAG_DATETIME_ORIGINAL:
					mDateTimeOriginal = exifData.mData; break;
				case TAG_DATETIME_DIGITIZED:
					mDateTimeDigitized = exifData.mData; break;
				case TAG_FILE_MODIFIED_DATETIME_SUBSEC:
					mSubsecTime = exifData.mData; break;
				case TAG_DATETIME_ORIGINAL_SUBSEC:
					mSubsecTimeOriginal = exifData.mData; break;
				case TAG_DATETIME_DIGITIZED_SUBSEC:
					mSubsecTimeDigitized = exifData.mData; break;
				default:
					break;
				}
			}

			// process GPS
			if(ifd == mIfdGps)
			{
				switch(tag)
				{
				case TAG_GPS_LATITUDE_REF:
				{
					byte b = exifData.mData[0];
					if (b == 'N' || b == 'n')
						latRef = 1;
					else if (b == 'S' || b == 's')
						latRef = -1;
					else
						latRef = 0;
					break;
				}
				case TAG_GPS_LONGITUDE_REF:
				{
					byte b = exifData.mData[0];
					if (b == 'E' || b == 'e')
						lonRef = 1;
					else if (b == 'W' || b == 'w')
						lonRef = -1;
					else
						lonRef = 0;
					break;
				}
				case TAG_GPS_LATITUDE:
				{
					try
					{
						double deg = peekRational(exifData.mData, 0);
						double min = peekRational(exifData.mData, 8);
						double sec = peekRational(exifData.mData, 16);
						// Combines as deg + min/60 + sec/3600; e.g. 35, 30 and 36 give 35.51.
						lat = min/60.0 + deg + sec/3600.0;
						break;
					}
					catch(Exception e)
					{
						break;
					}
				}
				case TAG_GPS_LONGITUDE:
				{
					try
					{
						double deg = peekRational(exifData.mData, 0);
						double min = peekRational(exifData.mData, 8);
						double sec = peekRational(exifData.mData, 16);
						lon = min/60.0 + deg + sec/3600.0;
						break;
					}
					catch(Exception e)
					{
						break;
					}
				}
				case TAG_GPS_TIMESTAMP:
					// Each rational is cast toward zero to a whole number.
					gpsHour = (int) peekRational(exifData.mData, 0);
					gpsMin = (int) peekRational(exifData.mData, 8);
					gpsSec = (int) peekRational(exifData.mData, 16);
					break;
				case TAG_GPS_DATESTAMP:
					gpsDateStamp = exifData.mData;
					break;
				default:
					break;
				}
			}
		}

		// Set once any directory has been fully walked, including an empty one.
		mIsExif = true;
	}

	public int readMarker(InputStream is) throws IOException
	{
		int len = fill(is, buf, 2);
		if( len != 2)
			throw new IOException();

		return ((buf[0] & 255) << 8) | (buf[1] & 255);
	}

	/**
	 * The length field counts its own two bytes, so 2 is subtracted before skipping.
	 */
	public void skipMarker(InputStream is, int marker) throws IOException
	{
		if( marker == MARKER_SOI )
			return;

		int len = fill(is, buf, 2);
		if( len != 2)
			throw new IOException();

		len = ((buf[0] & 255) << 8) | (buf[1] & 255);
		len -= 2;

		// skip may stop short of the end, e.g. at the end of a buffer, so it is repeated; a
		// stream that skips nothing is read a byte at a time.
		while( len > 0 ) {
			int skipped = (int)is.skip(len);
			if( skipped <= 0 ) {
				if( is.read() < 0 )
					throw new IOException();
				skipped = 1;
			}
			len -= skipped;
		}
	}

	/**
	 * Assembles four stream bytes in the byte order taken from the TIFF header.
	 */
	public int read4(InputStream is) throws IOException
	{
		int ret;
		int len = fill(is, buf, 4);
		if( len != 4)
			throw new IOException();
		if( isEndianBig )
		{
			ret = (((buf[0] & 255) << 24) |
				((buf[1] & 255) << 16) |
				((buf[2] & 255) << 8) |
				(buf[3] & 255));
		}
		else
		{
			ret = (((buf[3] & 255) << 24) |
				((buf[2] & 255) << 16) |
				((buf[1] & 255) << 8) |
				(buf[0] & 255));
		}
		return ret;
	}

	public int read2(InputStream is) throws IOException
	{
		int ret;
		int len = fill(is, buf, 2);
		if( len != 2)
			throw new IOException();
		if( isEndianBig )
			ret = ((buf[0] & 255) << 8) | (buf[1] & 255);
		else
			ret = ((buf[1] & 255) << 8) | (buf[0] & 255);
		return ret;
	}

	public int get4()
	{
		int ret;
		if( isEndianBig )
			ret = ((mApp1[mPos]   & 255) << 24) |
				((mApp1[mPos+1] & 255) << 16) |
				((mApp1[mPos+2] & 255) <<  8) |
				( mApp1[mPos+3] & 255);
		else
			ret = ((mApp1[mPos+3] & 255) << 24) |
				((mApp1[mPos+2] & 255) << 16) |
				((mApp1[mPos+1] & 255) <<  8) |
				( mApp1[mPos]   & 255);

		mPos += 4;
		return ret;
	}

	public int get2()
	{
		int ret;
		if( isEndianBig )
			ret = ((mApp1[mPos] & 255) << 8) | (mApp1[mPos+1] & 255);
		else
			ret = ((mApp1[mPos+1] & 255) << 8) | (mApp1[mPos] & 255);

		mPos += 2;
		return ret;
	}

	/**
	 * Reads a 4-byte numerator and denominator at offset in the file's byte order and returns
	 * their quotient, or NaN for a zero denominator; e.g. 72 over 1 gives 72.0.
	 */
	public double peekRational(byte[] data, int offset)
	{
		long num, den;

		if( isEndianBig )
		{
			num = ((data[offset]   & 255) << 24) |
					((data[offset+1] & 255) << 16) |
					((data[offset+2] & 255) << 8) |
					(data[offset+3] & 255);

			offset += 4;

			den = ((data[offset] & 255) << 24) |
					((data[offset+1] & 255) << 16) |
					((data[offset+2] & 255) << 8) |
					(data[offset+3] & 255);
		}
		else
		{
			num = ((data[offset+3] & 255) << 24) |
					((data[offset+2] & 255) << 16) |
					((data[offset+1] & 255) << 8) |
					(data[offset] & 255);

			offset += 4;

			den = ((data[offset+3] & 255) << 24) |
					((data[offset+2] & 255) << 16) |
					((data[offset+1] & 255) << 8) |
					(data[offset] & 255);
		}

		if( den == 0 )
			return Double.NaN;
		return num / (double)den;
	}

	/**
	 * Reads until len bytes are in buf or the stream ends; a count below len means end of stream,
	 * which callers turn into an IOException.
	 */
	public static int fill(InputStream is, byte[] buf, int len) throws IOException
	{
		int ofs = 0;
		while (ofs < len)
		{
			int n = is.read(buf, ofs, len - ofs);
			if (n <= 0)
			{
				return ofs;
			}

			ofs += n;
		}
		return ofs;
	}
}
