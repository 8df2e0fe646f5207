/*
 * Holds the numeric constants shared by ExifBuilder and ExifReader, which inherit them by
 * extending this class: JPEG marker codes, TIFF field type codes, tag numbers and orientation
 * values.
 */
package com.gmail.anolivetree.lib.exif;

public class Exif
{
	// JPEG format constants
	public static final int MARKER_SOI = 0xffd8;  // start of image
	/**
	 * The reader scans only segments from APP0 through APP15, skips all but APP1 and stops at the
	 * first marker outside this range.
	 */
	public static final int MARKER_APP0 = 0xffe0;
	public static final int MARKER_APP1 = 0xffe1;
	public static final int MARKER_APP15 = 0xffef;
	public static final int MARKER_EOI = 0xffd9;  // end of image
	
	// TIFF format constants
	public static final int TYPE_U1 = 1;
	public static final int TYPE_ASCII_STRING = 2;
	public static final int TYPE_U2 = 3;
	public static final int TYPE_U4 = 4;
	public static final int TYPE_URATIONAL = 5;
	public static final int TYPE_S1 = 6;
	public static final int TYPE_S2 = 8;
	public static final int TYPE_S4 = 9;
	public static final int TYPE_SRATIONAL = 10;
	public static final int TYPE_UNDEFINED = 7;
	public static final int TYPE_F4 = 11;
	public static final int TYPE_F8 = 12;
	
	/**
	 * These entries hold a 4-byte offset from the TIFF header to a nested directory; the reader
	 * follows them only while reading the main directory.
	 */
	public static final int TAG_EXIF_IFD_POINTER = 0x8769;
	public static final int TAG_GPS_IFD_POINTER = 0x8825;

	public static final int TAG_COLOR_SPACE = 0xA001;
	public static final int TAG_ORIENTATION = 0x0112;
	public static final int TAG_PIXEL_XDIMENTION = 0xA002;
	public static final int TAG_PIXEL_YDIMENTION = 0xA003;
	public static final int TAG_XRESOLUTION = 0x011A;
	public static final int TAG_YRESOLUTION = 0x011B;
	public static final int TAG_RESOLUTION_UNIT = 0x0128;
	public static final int TAG_YCBCR_POSITIONING = 0x0213;
	
	public static final int TAG_FLASHPIX_VERSION = 0xA000;
	public static final int TAG_EXIF_VERSION = 0x9000;
	public static final int TAG_COMPONENTS_CONFIGURATION = 0x9101;
	
	// Photographic Conditions
	public static final int TAG_FILE_MODIFIED_DATETIME = 0x0132;
	public static final int TAG_FILE_MODIFIED_DATETIME_SUBSEC = 0x9290;
	public static final int TAG_DATETIME_ORIGINAL = 0x9003;
	public static final int TAG_DATETIME_ORIGINAL_SUBSEC = 0x9291;
	public static final int TAG_DATETIME_DIGITIZED = 0x9004;
	public static final int TAG_DATETIME_DIGITIZED_SUBSEC = 0x9292;
	
	/**
	 * GPS tag numbers are matched only while reading the GPS directory, so their small values are
	 * never confused with main-directory tags.
	 */
	public static final int TAG_GPS_LATITUDE_REF = 0x1;
	public static final int TAG_GPS_LATITUDE = 0x2;
	public static final int TAG_GPS_LONGITUDE_REF = 0x3;
	public static final int TAG_GPS_LONGITUDE = 0x4;
	public static final int TAG_GPS_TIMESTAMP = 0x7;
	public static final int TAG_GPS_DATESTAMP = 0x1d;
	
	// Orientation
	public static final int ORIENTATION_UNDEFINED = 0;
	public static final int ORIENTATION_NORMAL = 1;
	public static final int ORIENTATION_FLIP_HORIZONTAL = 2;
	public static final int ORIENTATION_ROTATE_180 = 3;
	public static final int ORIENTATION_FLIP_VERTICAL = 4;
	public static final int ORIENTATION_TRANSPOSE = 5;
	public static final int ORIENTATION_ROTATE_90 = 6;
	public static final int ORIENTATION_TRANSVERSE = 7;
	public static final int ORIENTATION_ROTATE_270 = 8;

}
