package com.gmail.anolivetree.shrinker;

import app.exif.ExifEditor;
import app.exif.ExifReader;
import app.exif.IfdEntry;
import app.stats.DebugLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ExifWriter {
    public static void writeExif(ExifReader exif, int x, int y, boolean keepGps,
                                 boolean keepDate, boolean keepOthers,
                                 EncodedImage eo, byte[] input) {

        if (exif != null && exif.isParsed()) {

            if (keepGps) {
                double[] latlon = new double[2];
                if (exif.getLatLong(latlon)) {
                    eo.samples = latlon;
                }
            }

            if (keepDate) {
                Date d = exif.getDateTime();
                if (d != null) {
                    eo.timestamp = d;
                }
            }
        }

        byte[] exifData = buildExif(exif, keepGps, keepDate, keepOthers, eo.orientation, x, y);
        eo.data = insertApp1Segment(input, exifData);
    }

    static byte[] buildExif(ExifReader exif, boolean keepGps,
                                    boolean keepDate, boolean keepOthers,
                                    int orientation, int x, int y) {
        byte[] exifData = null;

        if (exif != null && exif.isParsed()) {
            if (keepOthers) {
                try {
                    DebugLog.info("", "start replacing");
                    ExifEditor replacer = new ExifEditor(exif.getTiffData());
                    int b;

                    b = replacer.setShortTag(274, orientation); // Orientation
                    DebugLog.info("", "replacer orientation " + b);
                    b = replacer.setShortTag(40962, x); // PixelXDimension
                    DebugLog.info("", "replacer x " + b);
                    b = replacer.setShortTag(40963, y); // PixelYDimension
                    DebugLog.info("", "replacer y " + b);

                    b = replacer.setUndefinedTag(37121, new byte[] {}); // ComponentsConfiguration
                    DebugLog.info("", "replacer config " + b);

                    if (!keepGps) {
                        b = replacer.clearGps();
                        DebugLog.info("", "remove GpsIfd " + b);
                    }
                    if (!keepDate) {
                        b = replacer.removeDateTags();
                        DebugLog.info("", "remove date " + b);
                    }
                    exifData = replacer.getData();
                } catch (Exception e) {
                    exifData = null;
                }
            }
            if (exifData == null) {
                ArrayList<IfdEntry> gpsEntries = null;
                if (exif.gpsEntries.size() > 1) {
                    gpsEntries = exif.gpsEntries;
                }

                exifData = buildTiffBytes(orientation, x, y, exif.getDateTimeBytes(),
                        exif.getDateTimeOriginalBytes(), exif.getDateTimeDigitizedBytes(),
                        exif.getSubSecTimeBytes(), exif.getSubSecTimeOriginalBytes(),
                        exif.getSubSecTimeDigitizedBytes(), keepGps, keepDate, exif.isBigEndian(),
                        gpsEntries);
            }
        } else {
            exifData = buildTiffBytes(orientation, x, y, null, null, null, null, null, null,
                    false, false, true, null);
        }
        return exifData;
    }

    static byte[] buildTiffBytes(int orientation, int x, int y,
                byte[] dateTime, byte[] dateTimeOriginal, byte[] dateTimeDigitized,
                byte[] subSecTime, byte[] subSecTimeOriginal, byte[] subSecTimeDigitized,
                boolean keepGps, boolean keepDate,
                boolean isBigEndian, ArrayList<IfdEntry> gpsEntries) {
        app.exif.ExifWriter w
                = new app.exif.ExifWriter(isBigEndian);

        // IFD0
        w.addRationalEntry(0, 282, 72, 1); // XResolution
        w.addRationalEntry(0, 283, 72, 1); // YResolution
        w.addShortEntry(0, 296, 2); // ResolutionUnit
        w.addShortEntry(0, 531, 1); // YCbCrPositioning

        w.addShortEntry(0, 274, orientation); // Orientation

        if (keepDate && dateTime != null) {
            w.addAsciiEntry(0, 306, dateTime); // DateTime
        };

        // Exif Sub IFD
        w.addUndefinedEntry(1, 36864, new byte[] {}); // ExifVersion
        w.addUndefinedEntry(1, 37121, new byte[] {}); // ComponentsConfiguration
        w.addUndefinedEntry(1, 40960, new byte[] {}); // FlashpixVersion

        w.addShortEntry(1, 40961, 1); // ColorSpace

        w.addShortEntry(1, 40962, x); // PixelXDimension
        w.addShortEntry(1, 40963, y); // PixelYDimension

        if (keepDate) {
            if (dateTime != null && subSecTime != null) {
                w.addAsciiEntry(1, 37520, subSecTime); // SubSecTime
            }
            if (dateTimeOriginal != null) {
                w.addAsciiEntry(1, 36867, dateTimeOriginal); // DateTimeOriginal
                if (subSecTimeOriginal != null) {
                    w.addAsciiEntry(1, 37521, subSecTimeOriginal); // SubSecTimeOriginal
                }
            }
            if (dateTimeDigitized != null) {
                w.addAsciiEntry(1, 36868, dateTimeDigitized); // DateTimeDigitized
                if (subSecTimeDigitized != null) {
                    w.addAsciiEntry(1, 37522,
                            subSecTimeDigitized); // SubSecTimeDigitized
                }
            }
        }

        if (keepGps && gpsEntries != null) {
            if (!keepDate) {
                ArrayList<IfdEntry> tmp = new ArrayList<IfdEntry>();
                // remove GPS date/time
                for(int i = 0; i < gpsEntries.size(); i++) {
                    IfdEntry entry = gpsEntries.get(i);
                    switch (entry.tag) {
                        case 7: // GPSTimeStamp
                        case 29: // GPSDateStamp
                            break;
                        default:
                            tmp.add(entry);
                            break;
                    }
                }
                w.setGpsEntries(tmp);
            } else {
                w.setGpsEntries(gpsEntries);
            }
        }

        return w.toByteArray();
    }

    static byte[] insertApp1Segment(byte[] input, byte[] exifData) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] a = input;
        int pos = 0;

        while (true) {
            // big endian 16-bit marker
            int mark = (a[pos] & 0xff) << 8 | a[pos + 1] & 0xff;
            if (mark == 0xFFD8) { // SOI
                // copy to buffer
                buf.write(a, pos, 2);

                if (exifData != null) {
                    buf.write(exifData, 0, exifData.length);
                }
                pos += 2;
                continue;
            }
            if (mark == 0xFFD9) { // EOI
                // copy to buffer
                buf.write(a, pos, 2);
                break;
            }

            pos += 2;
            int length = (a[pos] & 0xff) << 8 | a[pos + 1] & 0xff;

            // skip existing APP0 / APP1 segments
            if (mark == 0xFFE0 || mark == 0xFFE1) {
                pos += length;
                continue;
            }

            {
                int s = pos - 2;
                buf.write(a, s, a.length - s);

                // also write left data
                break;
            }
        }
        try {
            buf.close();
        } catch (Exception e) {}

        return buf.toByteArray();
    }
}
