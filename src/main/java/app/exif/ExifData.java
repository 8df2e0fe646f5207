package app.exif;

/**
 * Common base of ExifReader and ExifWriter. The EXIF constants are in
 * com.gmail.anolivetree.lib.exif.Exif.
 */
public abstract class ExifData {
}
