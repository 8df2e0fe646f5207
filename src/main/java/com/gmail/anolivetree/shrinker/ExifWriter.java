/*
 * Produces the final JPEG bytes for a shrunk image by building a new EXIF block and placing it
 * right after the start-of-image marker. writeExif first copies the GPS position and date into the
 * EncodedImage when they are to be kept, then calls buildExif, then insertApp1Segment, which also
 * drops the image's existing APP0 and APP1 segments. buildExif prefers editing the source TIFF
 * data so that other tags survive. If keepOthers is off or editing throws, it rebuilds a small tag
 * set with buildTiffBytes.
 */
package com.gmail.anolivetree.shrinker;

import com.gmail.anolivetree.lib.exif.Exif;

import app.exif.ExifEditor;
import app.exif.ExifReader;
import app.exif.IfdEntry;
import app.stats.DebugLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ExifWriter {
    /**
     * output.orientation must already be set, because it is written into the new EXIF. x and y
     * become the pixel dimension tags.
     */
    public static void writeExif(ExifReader exif, int x, int y, boolean keepGps,
                                 boolean keepDate, boolean keepOthers,
                                 EncodedImage output, byte[] input) {

        if (exif != null && exif.isParsed()) {

            if (keepGps) {
                double[] latlon = new double[2];
                // The coordinates are copied only when getLatLong reports success; otherwise
                // output.latLong is left as it was.
                if (exif.getLatLong(latlon)) {
                    output.latLong = latlon;
                }
            }

            if (keepDate) {
                Date d = exif.getDateTime();
                if (d != null) {
                    output.timestamp = d;
                }
            }
        }

        // Runs even when exif is null or unparsed; in that case buildExif produces a minimal
        // block.
        byte[] exifData = buildExif(exif, keepGps, keepDate, keepOthers, output.orientation, x, y);
        output.data = insertApp1Segment(input, exifData);
    }

    static byte[] buildExif(ExifReader exif, boolean keepGps,
                                    boolean keepDate, boolean keepOthers,
                                    int orientation, int x, int y) {
        byte[] exifData = null;

        if (exif != null && exif.isParsed()) {
            // The editing path keeps every existing tag. It overwrites only orientation and
            // dimensions, and strips GPS and dates when they are not kept. Any exception leaves
            // exifData null, which falls through to the rebuild below.
            if (keepOthers) {
                try {
                    DebugLog.info("", "start replacing");
                    ExifEditor replacer = new ExifEditor(exif.getTiffData());
                    int result;

                    result = replacer.setShortTag(Exif.TAG_ORIENTATION, orientation);
                    DebugLog.info("", "replacer orientation " + result);
                    result = replacer.setShortTag(Exif.TAG_PIXEL_XDIMENTION, x);
                    DebugLog.info("", "replacer x " + result);
                    result = replacer.setShortTag(Exif.TAG_PIXEL_YDIMENTION, y);
                    DebugLog.info("", "replacer y " + result);

                    result = replacer.setUndefinedTag(Exif.TAG_COMPONENTS_CONFIGURATION, new byte[] {});
                    DebugLog.info("", "replacer config " + result);

                    if (!keepGps) {
                        result = replacer.clearGps();
                        DebugLog.info("", "remove GpsIfd " + result);
                    }
                    if (!keepDate) {
                        result = replacer.removeDateTags();
                        DebugLog.info("", "remove date " + result);
                    }
                    exifData = replacer.getData();
                } catch (Exception e) {
                    exifData = null;
                }
            }
            // Rebuild path, reached when keepOthers is false or editing failed. It keeps the
            // source byte order.
            if (exifData == null) {
                ArrayList<IfdEntry> gpsEntries = null;
                // The GPS list is passed only when it holds more than one entry; with zero or one
                // entry no GPS is written.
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
            // No usable source EXIF: the block is written big-endian, with no dates and no GPS.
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
        w.addRationalEntry(w.mainIfdIndex, Exif.TAG_XRESOLUTION, 72, 1);
        // Fixed IFD0 values: both resolutions 72/1, resolution unit 2 and YCbCr positioning 1.
        // Only the orientation comes from the caller.
        w.addRationalEntry(w.mainIfdIndex, Exif.TAG_YRESOLUTION, 72, 1);
        w.addShortEntry(w.mainIfdIndex, Exif.TAG_RESOLUTION_UNIT, 2);
        w.addShortEntry(w.mainIfdIndex, Exif.TAG_YCBCR_POSITIONING, 1);

        w.addShortEntry(w.mainIfdIndex, Exif.TAG_ORIENTATION, orientation);

        if (keepDate && dateTime != null) {
            w.addAsciiEntry(w.mainIfdIndex, Exif.TAG_FILE_MODIFIED_DATETIME, dateTime); // DateTime
        }

        // Exif Sub IFD
        w.addUndefinedEntry(w.exifIfdIndex, Exif.TAG_EXIF_VERSION, new byte[] {});
        w.addUndefinedEntry(w.exifIfdIndex, Exif.TAG_COMPONENTS_CONFIGURATION, new byte[] {});
        w.addUndefinedEntry(w.exifIfdIndex, Exif.TAG_FLASHPIX_VERSION, new byte[] {});

        w.addShortEntry(w.exifIfdIndex, Exif.TAG_COLOR_SPACE, 1);

        w.addShortEntry(w.exifIfdIndex, Exif.TAG_PIXEL_XDIMENTION, x);
        w.addShortEntry(w.exifIfdIndex, Exif.TAG_PIXEL_YDIMENTION, y);

        if (keepDate) {
            // SubSecTime is written only together with its DateTime. The original and digitized
            // sub-seconds are likewise written only when their main date exists.
            if (dateTime != null && subSecTime != null) {
                w.addAsciiEntry(w.exifIfdIndex, Exif.TAG_FILE_MODIFIED_DATETIME_SUBSEC, subSecTime); // SubSecTime
            }
            if (dateTimeOriginal != null) {
                w.addAsciiEntry(w.exifIfdIndex, Exif.TAG_DATETIME_ORIGINAL, dateTimeOriginal);
                if (subSecTimeOriginal != null) {
                    w.addAsciiEntry(w.exifIfdIndex, Exif.TAG_DATETIME_ORIGINAL_SUBSEC, subSecTimeOriginal);
                }
            }
            if (dateTimeDigitized != null) {
                w.addAsciiEntry(w.exifIfdIndex, Exif.TAG_DATETIME_DIGITIZED, dateTimeDigitized);
                if (subSecTimeDigitized != null) {
                    w.addAsciiEntry(w.exifIfdIndex, Exif.TAG_DATETIME_DIGITIZED_SUBSEC,
                            subSecTimeDigitized); // SubSecTimeDigitized
                }
            }
        }

        // GPS entries are written only when GPS is kept and a list was given.
        if (keepGps && gpsEntries != null) {
            // Without dates, GPS timestamp and datestamp are filtered into a new list, so the
            // caller's list is left unchanged.
            if (!keepDate) {
                ArrayList<IfdEntry> tmp = new ArrayList<IfdEntry>();
                // remove GPS date/time
                for(int i = 0; i < gpsEntries.size(); i++) {
                    IfdEntry entry = gpsEntries.get(i);
                    switch (entry.tag) {
                        case Exif.TAG_GPS_TIMESTAMP:
                        case Exif.TAG_GPS_DATESTAMP:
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

    /**
     * Assumes the input is a JPEG whose markers follow one another from offset 0. Example: SOI,
     * then APP1 with length 0x1000 at offset 2, then DQT. SOI and the new EXIF are written and pos
     * becomes 2. The APP1 marker moves pos to 4, and the length includes its own two bytes, so pos
     * becomes 4100, the DQT marker. From there everything is copied as is.
     */
    static byte[] insertApp1Segment(byte[] input, byte[] exifData) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int pos = 0;

        while (true) {
            // big endian 16-bit marker
            int mark = (input[pos] & 0xff) << 8 | input[pos + 1] & 0xff;
            if (mark == Exif.MARKER_SOI) {
                // copy to buffer
                buf.write(input, pos, 2);

                if (exifData != null) {
                    buf.write(exifData, 0, exifData.length);
                }
                pos += 2;
                continue;
            }
            // Reached only when nothing but SOI, APP0 and APP1 segments comes before the
            // end-of-image marker.
            if (mark == Exif.MARKER_EOI) {
                // copy to buffer
                buf.write(input, pos, 2);
                break;
            }

            pos += 2;
            int length = (input[pos] & 0xff) << 8 | input[pos + 1] & 0xff;

            // skip existing APP0 / APP1 segments
            if (mark == Exif.MARKER_APP0 || mark == Exif.MARKER_APP1) {
                pos += length;
                continue;
            }

            {
                // Steps back over the marker to its start, then copies the rest, including the
                // image data, unchanged.
                int s = pos - 2;
                buf.write(input, s, input.length - s);

                // also write left data
                break;
            }
        }
        try {
            // Closing a ByteArrayOutputStream has no effect, so the ignored exception cannot hide
            // lost data.
            buf.close();
        } catch (Exception e) {}

        return buf.toByteArray();
    }
}
