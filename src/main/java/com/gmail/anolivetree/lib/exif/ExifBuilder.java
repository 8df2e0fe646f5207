/*
 * Assembles a complete JPEG APP1 segment holding Exif data from entries added by the caller. The
 * add methods encode each value in the chosen byte order and append it to the main or the Exif
 * directory list, while a GPS list is handed over whole. build adds pointer entries for the
 * non-empty nested directories, lays the directories out one after another behind the 8-byte TIFF
 * header, fills in the pointer offsets, then writes marker, length, Exif header, TIFF header and
 * directories. makeIfd and the writeByte helpers do the serialisation.
 */
package com.gmail.anolivetree.lib.exif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ExifBuilder extends Exif
{
	/**
	 * Selectors for the add methods; any value other than IFD_MAIN sends the entry to the Exif
	 * directory list.
	 */
	public final int IFD_MAIN = 0;
	public final int IFD_SUB = 1;
	
	ArrayList<ExifData> mIfdMain = new ArrayList<ExifData>();
	ArrayList<ExifData> mIfdSub = new ArrayList<ExifData>();

	/**
	 * Stays null unless addGpsIfd is called; the list is held by reference and its entries are
	 * written as given.
	 */
	ArrayList<ExifData> mIfdGps;
	
	boolean mIsEndianBig;
	
	public ExifBuilder(boolean isEndianBig)
	{
		mIsEndianBig = isEndianBig;
		
		mIfdGps = null;
		
	}
	
	public void addGpsIfd(ArrayList<ExifData> gps)
	{
		mIfdGps = gps;
	}
	
	/**
	 * The value takes the first byte and the rest is zero padding, so the entry fits the 4-byte
	 * inline value field.
	 */
	public void addU1(int ifd, int tag, int val)
	{
		byte[] data = {
			(byte)val
			,0
			,0
			,0
		};
		ExifData d = new ExifData(TYPE_U1, tag, 1, data);
		if( ifd == IFD_MAIN)
			mIfdMain.add(d);
		else
			mIfdSub.add(d);
	}
	
	public void addU2(int ifd, int tag, int val)
	{
		byte[] data = new byte[4];
		writeByte2(val, data);
		data[2] = 0;
		data[3] = 0;
		
		ExifData d = new ExifData(TYPE_U2, tag, 1, data);
		if( ifd == IFD_MAIN)
			mIfdMain.add(d);
		else
			mIfdSub.add(d);
	}
	
	public void addU4(int ifd, int tag, int val)
	{
		byte[] data = new byte[4];
		writeByte4(val, data);
		
		ExifData d = new ExifData(TYPE_U4, tag, 1, data);
		if( ifd == IFD_MAIN)
			mIfdMain.add(d);
		else
			mIfdSub.add(d);
	}
	
	/**
	 * Numerator then denominator, 8 bytes in all, so makeIfd stores the value after the entries
	 * and writes its offset in the entry.
	 */
	public void addURational(int ifd, int tag, int v1, int v2)
	{
		byte[] data = new byte[8];
		writeByte4(v1, data, 0);
		writeByte4(v2, data, 4);
		
		ExifData d = new ExifData(TYPE_URATIONAL, tag, 1, data);
		if( ifd == IFD_MAIN)
			mIfdMain.add(d);
		else
			mIfdSub.add(d);
	}
	
	/**
	 * The count is the array length, so a terminating zero must already be in data.
	 */
	public void addString(int ifd, int tag, byte[] data)
	{
		ExifData d = new ExifData(TYPE_ASCII_STRING, tag, data.length, data);
		if( ifd == IFD_MAIN)
			mIfdMain.add(d);
		else
			mIfdSub.add(d);
	}
	
	public void addUndefined(int ifd, int tag, byte[] val)
	{
		ExifData d = new ExifData(TYPE_UNDEFINED, tag, val.length, val);
		if( ifd == IFD_MAIN)
			mIfdMain.add(d);
		else
			mIfdSub.add(d);
	}
	
	public byte[] build()
	{
		byte[] exifhdr = {
			0x45 // E
			,0x78 // x
			,0x69 // i
			,0x66 // f
			,0x00
			,0x00
		};
		
		// Big Endian 
		byte[] tiffhdr_B = {
			0x4d // M(motorola)
			,0x4d // M
			,0x00 // tag
			,0x2A // tag
			,0x00 // ofs
			,0x00 // ofs
			,0x00 // ofs
			,0x08 // ofs
		};
		// Little Endian
		byte[] tiffhdr_L = {
				0x49 // I(intel)
				,0x49 // I
				,0x2A // tag
				,0x00 // tag
				,0x08 // ofs
				,0x00 // ofs
				,0x00 // ofs
				,0x00 // ofs
		};
		
		byte[] result = null;
		
		try
		{
			// Directory offsets count from the start of the TIFF header, so the main directory
			// begins right after its 8 bytes.
			int ofs = tiffhdr_B.length; // header size
			
			ExifData exifDataSub = null;
			if( mIfdSub.size() > 0 )
			{
				// Placeholder pointer whose 4 bytes are filled in once the size of the main
				// directory is known.
				exifDataSub = new ExifData(TYPE_U4, TAG_EXIF_IFD_POINTER, 1, null);
				exifDataSub.mData = new byte[4];
				
				mIfdMain.add(exifDataSub);
			}
			
			ExifData exifDataGps = null;
			if(mIfdGps != null && mIfdGps.size() > 0)
			{
				exifDataGps = new ExifData(TYPE_U4, TAG_GPS_IFD_POINTER, 1, null);
				exifDataGps.mData = new byte[4];

				mIfdMain.add(exifDataGps);
			}
			
			byte[] ifdMain;
			byte[] ifdExif = null;
			byte[] ifdGps = null;
			
			// This pass only measures the main directory; its pointer values are still zero.
			ifdMain = makeIfd(ofs, mIfdMain);
			ofs += ifdMain.length;
			
			if( exifDataSub != null)
			{
				// The Exif directory starts where the main directory ends, so that position
				// becomes the pointer value.
				writeByte4(ofs, exifDataSub.mData);
				ifdExif = makeIfd(ofs, mIfdSub);
				ofs += ifdExif.length;
			}
			if( exifDataGps != null)
			{
				writeByte4(ofs, exifDataGps.mData);
				ifdGps = makeIfd(ofs, mIfdGps);
				ofs += ifdGps.length;
			}
			
			// Serialised again now that the pointer entries hold their real offsets; the length
			// does not change because only inline values differ.
			ifdMain = makeIfd(8, mIfdMain);
			
			ByteArrayOutputStream app1Out = new ByteArrayOutputStream();
			app1Out.write(0xff);			// APP1
			app1Out.write(0xe1);			// APP1
			// The length counts itself (2), the Exif header (6) and the TIFF part (ofs), not the
			// marker; e.g. one main directory with two inline entries is 2+24+4=30 bytes, ofs=38,
			// app1size=46 and the output is 48 bytes.
			int app1size = 2 + exifhdr.length + ofs;
			app1Out.write(app1size >> 8);	// size
			app1Out.write(app1size);		// size
			app1Out.write(exifhdr);
			
			if( mIsEndianBig )
				app1Out.write(tiffhdr_B);
			else
				app1Out.write(tiffhdr_L);
			
			app1Out.write(ifdMain);
			if( exifDataSub != null)
				app1Out.write(ifdExif);
			if( exifDataGps != null )
				app1Out.write(ifdGps);
			
			// internal check
			if( app1Out.size() != app1size + 2)
			{
				app1Out = null;
			}
			
			app1Out.flush();
			result = app1Out.toByteArray();
		}
		catch (IOException e) {}
		return result;
	}
	
	/**
	 * Writes a 2-byte entry count, 12 bytes per entry, a zero next-directory offset, then the
	 * values longer than 4 bytes in entry order. With ofs 8 and three entries the outside data
	 * starts at 8+2+36+4=50, and each large value moves the next offset on by its length.
	 */
	public byte[] makeIfd(int ofs, ArrayList<ExifData> ifd)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// itemnum
		writeByte2(ifd.size(), out);
		
		int dataOfs = ofs + 2 + ifd.size() * 12 + 4;
		
		for( ExifData e : ifd)
		{
			// tag
			writeByte2(e.mTag, out);

			// type
			writeByte2(e.mType, out);
			
			// count
			writeByte4(e.mDataNum, out);
			
			// data or ofs
			if( e.mData.length <= 4 )
			{
				out.write(e.mData, 0, e.mData.length);
				
				for(int i=e.mData.length; i<4; i++)
					out.write(0);
			}
			else
			{
				// ofs
				writeByte4(dataOfs, out);
				
				dataOfs += e.mData.length;
			}
		}
		out.write(0);	// next IFD
		out.write(0);
		out.write(0);
		out.write(0);
		
		for( ExifData e : ifd)
		{
			if( e.mData.length > 4)
				out.write(e.mData, 0, e.mData.length);
		}
		
		return out.toByteArray();
	}
	
	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits, so the shifts pick out the high and
	 * low byte.
	 */
	public void writeByte2(int val, ByteArrayOutputStream s)
	{
		if( mIsEndianBig )
		{
			s.write(val >> 8);
			s.write(val);
		}
		else
		{
			s.write(val);
			s.write(val >> 8);
		}
	}
	
	public void writeByte2(int val, byte[] b)
	{
		if( mIsEndianBig )
		{
			b[0] = (byte)(val >> 8);
			b[1] = (byte)(val);
		}
		else
		{
			b[0] = (byte)(val);
			b[1] = (byte)(val >> 8);
		}
	}
	
	public void writeByte4(int val, ByteArrayOutputStream s)
	{
		if( mIsEndianBig )
		{
			s.write(val >> 24);
			s.write(val >> 16);
			s.write(val >> 8);
			s.write(val);
		}
		else
		{
			s.write(val);
			s.write(val >> 8);
			s.write(val >> 16);
			s.write(val >> 24);
		}
	}
	
	public void writeByte4(int val, byte[] b)
	{
		writeByte4(val, b, 0);
	}
	
	public void writeByte4(int val, byte[] b, int offset)
	{
		if( mIsEndianBig )
		{
			b[offset] = (byte)(val >> 24);
			b[offset+1] = (byte)(val >> 16);
			b[offset+2] = (byte)(val >> 8);
			b[offset+3] = (byte)(val);
		}
		else
		{
			b[offset+0] = (byte)(val);
			b[offset+1] = (byte)(val >> 8);
			b[offset+2] = (byte)(val >> 16);
			b[offset+3] = (byte)(val >> 24);
		}
	}
	
	
	
}
