package app.exif;

import com.gmail.anolivetree.lib.exif.Exif;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * ExifReader is an Exif parser for JPEG files
 */
public class ExifReader extends ExifData {
    /** 1 for east, -1 for west, 0 if unknown */
    int longitudeRef = 0;
    /** 1 for north, -1 for south, 0 if unknown */
    int latitudeRef = 0;
    /** Longitude in degrees, NaN if unknown */
    double longitude = Double.NaN;
    /** Latitude in degrees, NaN if unknown */
    double latitude = Double.NaN;
    /** Default EXIF orientation */
    int orientation = Exif.ORIENTATION_NORMAL;
    /** Value of the DateTime tag */
    byte[] dateTime = null;

    /** True if the input stream starts with a JPEG SOI marker */
    boolean jpeg = false;
    /** True if the input stream parsed successfully for the EXIF IFD* */
    boolean parsed = false;

    /** Temporary values from GPS entries */
    Integer gpsHour;
    /** Temporary values from GPS entries */
    Integer gpsMinute;
    /** Temporary values from GPS entries */
    Integer gpsSecond;
    /** Temporary values from GPS entries */
    byte[] gpsDateStamp;
    /** Temporary values from Exif entries */
    byte[] dateTimeOriginal;
    /** Temporary values from Exif entries */
    byte[] dateTimeDigitized;

    /** Values from Exif entries */
    byte[] subSecTime;
    /** Values from Exif entries */
    byte[] subSecTimeOriginal;
    /** Values from Exif entries */
    byte[] subSecTimeDigitized;

    /** Raw input buffer of TIFF data, used for parsing */
    byte[] tiffData;

    /** Current offset of the Raw exif data buffer */
    int offset;

    /** True if the TIFF data are in Big endian format */
    boolean bigEndian;

    /** List of entries in the primary IFD */
    public ArrayList<IfdEntry> ifd0Entries = new ArrayList<IfdEntry>();

    /** List of entries in the EXIF IFD */
    public ArrayList<IfdEntry> exifEntries = new ArrayList<IfdEntry>();

    /** List of entries in the GPS IFD */
    public ArrayList<IfdEntry> gpsEntries = new ArrayList<IfdEntry>();

    /** General purpose buffer */
    byte[] buffer;

    /**
     * Creates a new ExifReader and initialize the entries
     * 
     * @param inputStream
     *            Stream to read from
     */
    public ExifReader(InputStream inputStream) {
        try {
            buffer = new byte[10];
            readExif(inputStream);
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Reads the data from the stream and fills buffer
     * 
     * @param input
     *            Stream to read from
     * @param buffer
     *            Buffer to store the data in
     * @param length
     *            Number of bytes to read
     * @return number of bytes read
     * @throws IOException
     *             if the stream couldn't be read
     */
    public static int readFully(InputStream input, byte[] buffer, int length)
            throws IOException {
        int count = 0;
        while (count < length) {
            int l = input.read(buffer, count, length - count);
            if (l <= 0) {
                // End of file reached or there's an error
                return count;
            }
            count += l;
        }
        return count;
    }

    /**
     * Reads a short from the raw input stream of TIFF data
     * 
     * @return Next short in the current stream
     */
    public int readShort() {
        int value;
        if (bigEndian) {
            value = ((tiffData[offset] & 0xFF) << 8)
                    | (tiffData[offset + 1] & 0xFF);
        } else {
            value = ((tiffData[offset + 1] & 0xFF) << 8)
                    | (tiffData[offset] & 0xFF);
        }
        offset += 2;
        return value;
    }

    /**
     * Reads an int from the raw input stream of TIFF data
     * 
     * @return Next int in the current stream
     */
    public int readInt() {
        int value;
        if (bigEndian) {
            value = ((tiffData[offset] & 0xFF) << 24)
                    | ((tiffData[offset + 1] & 0xFF) << 16)
                    | ((tiffData[offset + 2] & 0xFF) << 8)
                    | (tiffData[offset + 3] & 0xFF);
        } else {
            value = ((tiffData[offset + 3] & 0xFF) << 24)
                    | ((tiffData[offset + 2] & 0xFF) << 16)
                    | ((tiffData[offset + 1] & 0xFF) << 8)
                    | (tiffData[offset] & 0xFF);
        }
        offset += 4;
        return value;
    }

    /**
     * @return TIFF EXIF data
     */
    public byte[] getTiffData() {
        return tiffData;
    }

    /**
     * Returns the GPS date time if available, otherwise the date parsed from
     * DateTimeOriginal or DateTimeDigitized, or null.
     * 
     * @return date or null
     */
    public Date getDateTime() {
        // Return GPS time if available
        Date date = parseGpsDateTime();
        if (date != null) {
            return date;
        }
        // Return local time if GPS time isn't available
        return parseDateTimeStrings();
    }

    /**
     * Returns the date time byte array
     * 
     * @return date-time byte array
     */
    public byte[] getDateTimeBytes() {
        return dateTime;
    }

    /**
     * Returns the DateTimeDigitized byte array
     * 
     * @return the DateTimeDigitized byte array
     */
    public byte[] getDateTimeDigitizedBytes() {
        return dateTimeDigitized;
    }

    /**
     * Returns the DateTimeOriginal byte array
     * 
     * @return the DateTimeOriginal byte array
     */
    public byte[] getDateTimeOriginalBytes() {
        return dateTimeOriginal;
    }

    /**
     * Parses date time strings DateTimeOriginal and DateTimeDigitized and
     * returns it
     * 
     * @return the parsed date
     */
    public Date parseDateTimeStrings() {
        DateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String date;
        if (dateTimeOriginal != null) {
            try {
                date = new String(dateTimeOriginal);
                return format.parse(date);
            } catch (ParseException e) {
                // Ignore the parse error and try the next value
            }
        }
        if (dateTimeDigitized != null) {
            try {
                date = new String(dateTimeDigitized);
                return format.parse(date);
            } catch (ParseException e) {
                // Ignore the parse error and return null date
            }
        }
        return null;
    }

    /**
     * Parses GPS date and time and returns it as a Date object
     * 
     * @return GPS date time available or null
     */
    public Date parseGpsDateTime() {
        // Check to see if all time values are available
        if (gpsDateStamp == null || gpsHour == null || gpsMinute == null
                || gpsSecond == null) {
            return null;
        }

        try {
            // GPS date and time are interpreted as GMT
            String date = new String(gpsDateStamp);
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.set(Integer.parseInt(date.substring(0, 4), 10),
                    Integer.parseInt(date.substring(5, 7), 10) - 1,
                    Integer.parseInt(date.substring(8, 10), 10), gpsHour,
                    gpsMinute, gpsSecond);
            calendar.set(GregorianCalendar.MILLISECOND, 0);
            return calendar.getTime();
        } catch (Exception e) {
            // Return null if data is malformed
            return null;
        }
    }

    /**
     * Gets the latitude and longitude of the location that the image is taken.
     * 
     * @param output
     *            array of double[0] latitude and double[1] longitude; undefined
     *            if returns false
     * @return True if they're available
     */
    public boolean getLatLong(double[] output) {
        if (!Double.isNaN(latitude) && latitudeRef != 0
                && !Double.isNaN(longitude) && longitudeRef != 0) {
            output[0] = latitude * latitudeRef;
            output[1] = longitude * longitudeRef;
            return true;
        }
        return false;
    }

    /**
     * Returns the orientation value as stored in EXIF; 1 if none was found.
     * 
     * @return EXIF format of image orientation
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the date SubSecTime
     * 
     * @return the date SubSecTime
     */
    public byte[] getSubSecTimeBytes() {
        return subSecTime;
    }

    /**
     * Returns the DateTimeDigitized SubSecTimeDigitized
     * 
     * @return the DateTimeDigitized SubSecTimeDigitized
     */
    public byte[] getSubSecTimeDigitizedBytes() {
        return subSecTimeDigitized;
    }

    /**
     * Returns the DateTimeOriginal SubSecTimeOriginal
     * 
     * @return the DateTimeOriginal SubSecTimeOriginal
     */
    public byte[] getSubSecTimeOriginalBytes() {
        return subSecTimeOriginal;
    }

    /**
     * Returns true if the input stream is in big-endian
     * 
     * @return True if the input stream is in big-endian
     */
    public boolean isBigEndian() {
        return bigEndian;
    }

    /**
     * Returns if the entry has parsed successfully for the EXIF IFD*.
     * 
     * @return if the entry has parsed successfully
     */
    public boolean isParsed() {
        return parsed;
    }

    /**
     * Reads an exif chunk from the input stream
     * 
     * @param inputStream
     *            Input stream to parse
     * @throws IOException
     *             if a file reading error occurs
     */
    public void readExif(InputStream inputStream) throws IOException {
        // Check the first two bytes
        int marker = readMarker(inputStream);
        if (marker != Exif.MARKER_SOI) {
            jpeg = false;
            return;
        }
        skipSegment(inputStream, marker);
        jpeg = true;

        // Skip over other application segments until we have
        // an APP1 segment
        do {
            marker = readMarker(inputStream);
            if (marker < Exif.MARKER_APP0 || marker > Exif.MARKER_APP15 || marker == Exif.MARKER_APP1) {
                break;
            }
            skipSegment(inputStream, marker);
        } while (true);

        // No EXIF code was found. This most probably is a JPEG
        // without an EXIF segment: do nothing
        if (marker != Exif.MARKER_APP1) {
            return;
        }

        // Start of APP1 segment
        bigEndian = true;
        int length = readSegmentLength(inputStream);
        if (readFully(inputStream, buffer, 6) != 6) {
            throw new IOException();
        }
        tiffData = new byte[length - 2 - 6];
        if (readFully(inputStream, tiffData, tiffData.length) != tiffData.length) {
            throw new IOException();
        }

        // Start readings the data in the APP1 segment
        offset = 0;
        byte endianness = tiffData[offset];
        if (endianness == 'I') {
            bigEndian = false;
        } else if (endianness != 'M') {
            throw new IOException();
        }
        offset = 4;
        offset = readInt();
        readIfd(ifd0Entries);
    }

    /**
     * Reads an IFD chunk from an input stream
     * 
     * @param entries
     *            IFD entries to populate
     */
    public void readIfd(ArrayList<IfdEntry> entries) {
        int count = readShort();

        // Read the IFD entries
        for (int i = 0; i < count; i++) {
            int tag = readShort();
            int type = readShort();
            int number = readInt();
            int value = readInt();
            int field = 0;
            int size;

            // Get the field value and the size of one element of the type
            switch (type) {
            case Exif.TYPE_U1:
            case Exif.TYPE_ASCII_STRING:
            case Exif.TYPE_S1:
            case Exif.TYPE_UNDEFINED:
                field = bigEndian ? value >> 24 : value & 0xFF;
                size = 1;
                break;
            case Exif.TYPE_U2:
            case Exif.TYPE_S2:
                field = bigEndian ? value >> 16 : value & 0xFFFF;
                size = 2;
                break;
            case Exif.TYPE_U4:
            case Exif.TYPE_S4:
            case Exif.TYPE_F4:
                field = 0;
                size = 4;
                break;
            case Exif.TYPE_URATIONAL:
            case Exif.TYPE_SRATIONAL:
            case Exif.TYPE_F8:
                field = 0;
                size = 8;
                break;
            default: // Skip if the type is one of the unknown types
                continue;
            }

            IfdEntry entry;
            int dataSize = size * number;
            if (dataSize > 4) {
                try {
                    byte[] data = new byte[dataSize];
                    System.arraycopy(tiffData, value, data, 0, dataSize);
                    entry = new IfdEntry(type, tag, number, data);

                } catch (OutOfMemoryError e) {
                    // Value could not be read because it is too long.
                    // Just keep reading other values.
                    continue;

                } catch (Exception e) {
                    // Ignore these
                    continue;
                }
            } else {
                // The data takes only 4 bytes or less so copy it right
                // from the IFD entry below the offset
                byte[] data = new byte[4];
                System.arraycopy(tiffData, offset - 4, data, 0, 4);
                entry = new IfdEntry(type, tag, number, data);
            }
            entries.add(entry);

            // Store orientation and date time to be used later
            if (tag == Exif.TAG_ORIENTATION) {
                this.orientation = field;
            } else if (tag == Exif.TAG_FILE_MODIFIED_DATETIME) {
                this.dateTime = entry.data;
            }

            if (entries == ifd0Entries) {
                // EXIF IFD pointer
                if (tag == Exif.TAG_EXIF_IFD_POINTER) {
                    int offsetNow = offset;
                    offset = value;
                    readIfd(exifEntries);
                    offset = offsetNow;
                }
                // GPS IFD pointer
                if (tag == Exif.TAG_GPS_IFD_POINTER) {
                    int offsetNow = offset;
                    offset = value;
                    readIfd(gpsEntries);
                    offset = offsetNow;
                }
            }
            if (entries == exifEntries) {
                switch (tag) {
                case Exif.TAG_FILE_MODIFIED_DATETIME_SUBSEC:
                    this.subSecTime = entry.data;
                    break;
                case Exif.TAG_DATETIME_ORIGINAL_SUBSEC:
                    this.subSecTimeOriginal = entry.data;
                    break;
                case Exif.TAG_DATETIME_DIGITIZED_SUBSEC:
                    this.subSecTimeDigitized = entry.data;
                    break;
                case Exif.TAG_DATETIME_ORIGINAL:
                    this.dateTimeOriginal = entry.data;
                    break;
                case Exif.TAG_DATETIME_DIGITIZED:
                    this.dateTimeDigitized = entry.data;
                    break;
                default:
                    break;
                }
            }
            if (entries == gpsEntries) {
                switch (tag) {
                case Exif.TAG_GPS_LATITUDE_REF:
                    switch (entry.data[0]) {
                    case 'N':
                    case 'n':
                        latitudeRef = 1;
                        break;
                    case 'S':
                    case 's':
                        latitudeRef = -1;
                        break;
                    default:
                        latitudeRef = 0;
                    }
                    break;
                case Exif.TAG_GPS_LATITUDE:
                    try {
                        this.latitude = readRational(entry.data, 0)
                                + readRational(entry.data, 8) / 60
                                + readRational(entry.data, 16) / 3600;
                    } catch (Exception e) {
                        // Data is broken; ignore.
                    }
                    break;
                case Exif.TAG_GPS_LONGITUDE_REF:
                    switch (entry.data[0]) {
                    case 'E':
                    case 'e':
                        longitudeRef = 1;
                        break;
                    case 'W':
                    case 'w':
                        longitudeRef = -1;
                        break;
                    default:
                        longitudeRef = 0;
                    }
                    break;
                case Exif.TAG_GPS_LONGITUDE:
                    try {
                        this.longitude = readRational(entry.data, 0)
                                + readRational(entry.data, 8) / 60
                                + readRational(entry.data, 16) / 3600;
                    } catch (Exception e) {
                        // Data is broken; ignore.
                    }
                    break;
                case Exif.TAG_GPS_TIMESTAMP:
                    this.gpsHour = (int) readRational(entry.data, 0);
                    this.gpsMinute = (int) readRational(entry.data, 8);
                    this.gpsSecond = (int) readRational(entry.data, 16);
                    break;
                case Exif.TAG_GPS_DATESTAMP:
                    this.gpsDateStamp = entry.data;
                    break;
                default:
                    break;
                }
            }
        }
        parsed = true;
    }

    /**
     * Reads a rational number at the given offset of the data array
     * 
     * @param dataArray
     *            data
     * @param offsetStart
     *            offset
     * @return rational number
     */
    public double readRational(byte[] dataArray, int offsetStart) {
        long numerator;
        long denominator;
        if (bigEndian) {
            numerator = ((dataArray[offsetStart] & 0xFF) << 24)
                    | ((dataArray[offsetStart + 1] & 0xFF) << 16)
                    | ((dataArray[offsetStart + 2] & 0xFF) << 8)
                    | (dataArray[offsetStart + 3] & 0xFF);
            denominator = ((dataArray[offsetStart + 4] & 0xFF) << 24)
                    | ((dataArray[offsetStart + 5] & 0xFF) << 16)
                    | ((dataArray[offsetStart + 6] & 0xFF) << 8)
                    | (dataArray[offsetStart + 7] & 0xFF);
        } else {
            numerator = ((dataArray[offsetStart + 3] & 0xFF) << 24)
                    | ((dataArray[offsetStart + 2] & 0xFF) << 16)
                    | ((dataArray[offsetStart + 1] & 0xFF) << 8)
                    | (dataArray[offsetStart] & 0xFF);
            denominator = ((dataArray[offsetStart + 7] & 0xFF) << 24)
                    | ((dataArray[offsetStart + 6] & 0xFF) << 16)
                    | ((dataArray[offsetStart + 5] & 0xFF) << 8)
                    | (dataArray[offsetStart + 4] & 0xFF);
        }
        if (denominator == 0) {
            return Double.NaN;
        }
        return (double) numerator / denominator;
    }

    /**
     * Reads the segment length at the current reading offset in the input
     * stream
     * 
     * @param input
     *            stream
     * @return segment length
     * @throws IOException
     *             if the data are malformed
     */
    public int readSegmentLength(InputStream input) throws IOException {
        if (readFully(input, buffer, 2) != 2) {
            throw new IOException();
        }
        if (bigEndian) {
            return ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        } else {
            return ((buffer[1] & 0xFF) << 8) | (buffer[0] & 0xFF);
        }
    }

    /**
     * Reads marker which is marks stream location seperators
     * 
     * @param input
     *            stream
     * @return marker
     * @throws IOException
     *             if the data are malformed
     */
    public int readMarker(InputStream input) throws IOException {
        if (readFully(input, buffer, 2) != 2) {
            throw new IOException();
        }
        return ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
    }

    /**
     * Skips the segment whose marker was already read
     * 
     * @param input
     *            stream
     * @param marker
     *            already read
     * @throws IOException
     *             if the data are malformed
     */
    public void skipSegment(InputStream input, int marker) throws IOException {
        if (marker == Exif.MARKER_SOI) {
            // Do nothing. Start of Image has no data
            return;
        }
        if (readFully(input, buffer, 2) != 2) {
            throw new IOException();
        }
        int length = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        // skip may stop short of the end, e.g. at the end of a buffer, so it is repeated; a
        // stream that skips nothing is read a byte at a time.
        long left = length - 2;
        while (left > 0) {
            long skipped = input.skip(left);
            if (skipped <= 0) {
                if (input.read() < 0) {
                    throw new IOException();
                }
                skipped = 1;
            }
            left -= skipped;
        }
    }
}
