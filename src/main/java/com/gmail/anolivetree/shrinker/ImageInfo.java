/*
 * Probes one input URI without decoding its pixels. It opens the stream, derives a display path
 * from the content provider's columns, and reads the bounds and MIME type to classify the format.
 * A missing input or undecodable data is reported through getError rather than thrown, and the
 * size and format then stay unset; ShrinkTask turns that into a failed result. For JPEG and JPS
 * inputs a second stream is opened to parse EXIF into the decoder. The decoder is transient, like
 * the error, so both are lost on serialization.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import config.AppConfig;
import app.error.ImageException;
import app.error.InputNotFoundException;
import app.error.NotDecodableImageException;
import app.exif.ExifReader;

public class ImageInfo implements Serializable {
    private int height;
    private transient ExifReader decoder;
    private transient ImageException error;
    private ImageFormat format;
    private String path;
    private int width;

    public enum ImageFormat {
        IMAGE_JPEG,
        IMAGE_JPS,
        IMAGE_PNG_LIKE,
        IMAGE_OTHER
    }

    private ImageInfo() {
        this.path = null;
        this.width = 0;
        this.height = 0;
        this.format = null;
        this.error = null;
        this.decoder = null;
    }

    public static ImageInfo load(ContentResolver contentResolver, Uri uri) {
        ImageInfo info = new ImageInfo();
        InputStream is;
        try {
            is = contentResolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            try {
                Environment.getExternalStorageState();
                Cursor cursor2 = contentResolver.query(uri, new String[]{"_data"}, null, null, null);
                if (cursor2 != null) {
                    try {
                        cursor2.moveToFirst();
                        String path = cursor2.getString(0);
                        if (new File(path).exists()) {
                            new FileInputStream(path).close();
                        }
                    } finally {
                        cursor2.close();
                    }
                }
            } catch (Exception e2) {
            }
            // Whatever the probe above found, an unopenable stream is reported as
            // InputNotFoundException and loading stops with path, size and format unset.
            info.error = new InputNotFoundException(uri, e);
            return info;
        }
        Cursor cursor = null;
        try {
            // The path is chosen in this order: the _data column, then the URI itself for file:
            // URIs, then _display_name, with the URI string as the last fallback below. For
            // example, a content URI with no _data but display name "IMG_1.jpg" gets the path
            // "IMG_1.jpg". Query exceptions are swallowed, so a provider without these columns
            // still yields a path.
            cursor = contentResolver.query(uri, new String[]{"_data", "_display_name"}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (AppConfig.debugOnly) {
                    DatabaseUtils.dumpCurrentRow(cursor);
                }
                int idx = cursor.getColumnIndex("_data");
                if (idx >= 0) {
                    info.path = cursor.getString(idx);
                }
                if (TextUtils.isEmpty(info.path)) {
                    if ("file".equals(uri.getScheme())) {
                        info.path = uri.toString();
                    }
                }
                if (TextUtils.isEmpty(info.path)) {
                    idx = cursor.getColumnIndex("_display_name");
                    if (idx >= 0) {
                        info.path = cursor.getString(idx);
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e3) {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        // Guarantees a non-empty path, which the .jps check below and ImageUtils.buildFileName
        // rely on.
        if (TextUtils.isEmpty(info.path)) {
            info.path = uri.toString();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
        // pixels. It consumes the stream, so every later read opens the URI again.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e4) {
        }
        // Zero or negative bounds mean the data was not recognised as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            info.error = new NotDecodableImageException();
            return info;
        } else {
            info.width = options.outWidth;
            info.height = options.outHeight;
            if (options.outMimeType == null) {
                info.format = ImageFormat.IMAGE_OTHER;
            } else if (options.outMimeType.equals("image/png") || options.outMimeType.equals("image/gif")) {
                info.format = ImageFormat.IMAGE_PNG_LIKE;
            } else if (options.outMimeType.equals("image/jpeg")) {
                // A JPEG-typed stream counts as JPS only when the path ends in .jps, compared
                // case-insensitively; e.g. "x/Pic.JPS" gives IMAGE_JPS.
                if (info.path.toLowerCase().endsWith(".jps")) {
                    info.format = ImageFormat.IMAGE_JPS;
                } else {
                    info.format = ImageFormat.IMAGE_JPEG;
                }
            } else if (options.outMimeType.equals("image/x-jps")) {
                info.format = ImageFormat.IMAGE_JPS;
            } else {
                info.format = ImageFormat.IMAGE_OTHER;
            }

            info.decoder = null;
            // EXIF is read only for JPEG and JPS. A parse failure leaves the decoder null, which
            // rotateAndEncode treats as no rotation.
            if (info.format == ImageFormat.IMAGE_JPEG || info.format == ImageFormat.IMAGE_JPS) {
                InputStream is2 = null;
                try {
                    is2 = contentResolver.openInputStream(uri);
                    info.decoder = new ExifReader(is2);
                } catch (Exception e5) {
                } finally {
                    if (is2 != null) {
                        try {
                            is2.close();
                        } catch (IOException e8) {
                        }
                    }
                }
            }
            return info;
        }
    }

    public ExifReader getDecoder() {
        return this.decoder;
    }

    public ImageException getError() {
        return this.error;
    }

    public int getHeight() {
        return this.height;
    }

    public ImageFormat getFormat() {
        return this.format;
    }

    public String getPath() {
        return this.path;
    }

    public int getWidth() {
        return this.width;
    }
}
