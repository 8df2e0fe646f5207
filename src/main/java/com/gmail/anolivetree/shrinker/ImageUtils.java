/*
 * Helpers for the decode, scale, rotate and encode steps of shrinking one image, plus output
 * naming. decodeSampled decodes at the sample size from SampleSpec and then calls scaleBitmap to
 * bring the result within the target box. rotateAndEncode applies the EXIF rotation and compresses
 * to JPEG, while encodePng is used when canCompressAsJpeg refuses. Scaling and rotation retry, up
 * to four attempts, when the new bitmap's leading top-row pixels come out black while the source's
 * do not. Input bitmaps are recycled once a transformed copy replaces them, so callers must not
 * reuse them. buildFileSpec turns an ImageInfo and naming policy into the name and MIME type
 * DocumentSaver uses.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.gmail.anolivetree.lib.exif.Exif;
import com.gmail.anolivetree.shrinker.ImageInfo.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.stats.DebugLog;
import app.error.BitmapCompressException;
import app.error.BlackPixelsException;
import app.error.DecodeFailedException;
import app.error.InputNotFoundException;
import app.error.OutputWriteException;
import app.exif.ExifReader;
import shrink.ShrinkOption;

public class ImageUtils {
    /**
     * Cycles through 0..9 and is appended to the millisecond time in generated names; e.g. time
     * 1234 with counter 3 gives "12343".
     */
    static long counter = 0;

    /**
     * Display name including extension, paired with the MIME type passed to createDocument.
     */
    public static class FileSpec {
        public final String mimeType;
        public final String name;

        public FileSpec(String name, String mimeType) {
            this.name = name;
            this.mimeType = mimeType;
        }
    }

    // Intentionally empty.
    private static void logStep(Context context, Bitmap bitmap, String step) {
    }

    /**
     * Compresses into memory at the given quality; a false return from compress becomes
     * BitmapCompressException.
     */
    private static byte[] compressJpeg(Context context, Bitmap bitmap, int jpegQuality) throws BitmapCompressException, OutputWriteException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        logStep(context, bitmap, "beforeCompress");
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos)) {
            throw new BitmapCompressException();
        }
        byte[] data;
        try {
            baos.close();
            data = baos.toByteArray();
            return data;
        } catch (IOException e) {
            throw new OutputWriteException(e);
        }
    }

    // True when the first 20 pixels of the top row are all black.
    private static boolean isBlank(Context context, Bitmap bitmap, String step) {
        int width = bitmap.getWidth();
        // Bitmaps narrower than 20 pixels are never reported blank, so the retry loops accept them
        // on the first attempt.
        if (width < 20) {
            return false;
        }
        for (int i = 0; i < 20; i++) {
            // The mask drops alpha, so only a pixel whose RGB bits are all zero counts as black.
            if ((bitmap.getPixel(i, 0) & 0xFFFFFF) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Output is always JPEG. When the EXIF orientation calls for a rotation, the pixels are
     * rotated, the input bitmap is recycled, and output.orientation is set to normal so the
     * written EXIF matches the rotated pixels. Without parsed EXIF the bitmap is encoded
     * unchanged.
     */
    public static EncodedImage rotateAndEncode(Context context, ExifReader exif, Bitmap bitmap, int jpegQuality, boolean keepDate, boolean keepLocation, boolean keepDetails) throws BitmapCompressException, OutputWriteException, BlackPixelsException {
        byte[] data;
        EncodedImage output = new EncodedImage(true);
        Matrix matrix = null;
        output.orientation = Exif.ORIENTATION_NORMAL;
        if (exif != null && exif.isParsed()) {
            switch (exif.getOrientation()) {
                case Exif.ORIENTATION_ROTATE_180:
                    matrix = new Matrix();
                    matrix.postRotate(180.0f);
                    output.orientation = Exif.ORIENTATION_NORMAL;
                    break;
                case Exif.ORIENTATION_ROTATE_90:
                    matrix = new Matrix();
                    matrix.postRotate(90.0f);
                    output.orientation = Exif.ORIENTATION_NORMAL;
                    break;
                case Exif.ORIENTATION_ROTATE_270:
                    matrix = new Matrix();
                    matrix.postRotate(270.0f);
                    output.orientation = Exif.ORIENTATION_NORMAL;
                    break;
                // Any other orientation value is copied to the output unchanged and the pixels are
                // not transformed.
                default:
                    output.orientation = exif.getOrientation();
                    break;
            }
            if (matrix != null) {
                // A rotated bitmap that comes out black while the source is not is retried a few times.
                int i = 0;
                while (true) {
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (isBlank(context, rotatedBitmap, "rotatedBitmap. rotated image")) {
                        // If the source is black at the same spot, the blank result is genuine and
                        // is encoded as it is.
                        if (isBlank(context, bitmap, "rotateBitmap(). original image")) {
                            bitmap.recycle();
                            data = compressJpeg(context, rotatedBitmap, jpegQuality);
                            ExifWriter.writeExif(exif, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), keepLocation, keepDate, keepDetails, output, data);
                            return output;
                        }
                        // Pause briefly before trying the same rotation again.
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        rotatedBitmap.recycle();
                        // i runs 0..3, so the rotation is tried at most four times before
                        // BlackPixelsException.
                        if (i >= 3) {
                            throw new BlackPixelsException();
                        }
                        i++;
                    } else {
                        bitmap.recycle();
                        data = compressJpeg(context, rotatedBitmap, jpegQuality);
                        ExifWriter.writeExif(exif, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), keepLocation, keepDate, keepDetails, output, data);
                        return output;
                    }
                }
            }
        }
        // Reached when there is no parsed EXIF or no rotation is needed; the bitmap is encoded as
        // it is.
        data = compressJpeg(context, bitmap, jpegQuality);
        ExifWriter.writeExif(exif, bitmap.getWidth(), bitmap.getHeight(), keepLocation, keepDate, keepDetails, output, data);
        return output;
    }

    /**
     * PNG is lossless, so the quality argument has no effect. No EXIF or orientation is carried
     * into the result.
     */
    public static EncodedImage encodePng(ImageInfo info, Bitmap bitmap) throws BitmapCompressException {
        EncodedImage output = new EncodedImage(false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
            throw new BitmapCompressException();
        }
        output.data = baos.toByteArray();
        return output;
    }

    /**
     * Each attempt opens a fresh stream because decoding consumes it. On OutOfMemoryError the
     * sample size doubles and decoding restarts, e.g. 2, then 4, then 8; the loop ends only on
     * success or a thrown exception. A null bitmap means undecodable data and throws
     * DecodeFailedException, and an unopenable input throws InputNotFoundException.
     */
    public static Bitmap decodeSampled(Context context, ContentResolver contentResolver, Uri uri, SampleSpec spec) throws DecodeFailedException, InputNotFoundException, BlackPixelsException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = spec.sampleSize;
        options.inJustDecodeBounds = false;
        while (true) {
            InputStream is = null;
            try {
                is = contentResolver.openInputStream(uri);
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    if (bitmap != null) {
                        logStep(context, bitmap, "decodeStream()");
                        // Scaling is done here, so the caller receives a bitmap already sized
                        // against spec.size.
                        Bitmap scaledBitmap = scaleBitmap(context, bitmap, spec);
                        logStep(context, scaledBitmap, "scaleBitmap()");
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                        return scaledBitmap;
                    }
                    throw new DecodeFailedException();
                } catch (DecodeFailedException | BlackPixelsException e4) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    throw e4;
                } catch (OutOfMemoryError e2) {
                    // Retry with a coarser sample size.
                    DebugLog.info("IM", "OUT OF MEMORY");
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    try {
                        is.close();
                    } catch (IOException e3) {
                    }
                    options.inSampleSize *= 2;
                }
            } catch (FileNotFoundException e5) {
                throw new InputNotFoundException(uri, e5);
            }
        }
    }

    /**
     * Splits the last path segment into a base name and a new extension. It returns null when no
     * usable name remains, which makes the caller generate one. Only the last dot splits, and a
     * leading dot stays in the name: "a/b.c.png" gives ("b.c", ".jpg") for non-JPS JPEG output,
     * and ".hidden" stays ".hidden". keepExtension only preserves a lowercase ".jpeg"; any other
     * source extension is replaced.
     */
    public static Pair<String, String> buildFileName(String srcPath, boolean isJpeg, ImageFormat format, boolean keepExtension) {
        if (srcPath == null) {
            return null;
        }
        String name = srcPath;
        int slash = srcPath.lastIndexOf("/");
        if (slash != -1) {
            name = srcPath.substring(slash + 1);
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String ext = null;
        int dot = name.lastIndexOf(".");
        if (dot != -1) {
            String temp = name.substring(0, dot);
            if (!TextUtils.isEmpty(temp)) {
                ext = name.substring(dot);
                name = temp;
            }
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String newExt;
        if (isJpeg) {
            if (format == ImageFormat.IMAGE_JPS) {
                newExt = ".jps";
            } else {
                newExt = ".jpg";
            }
            if (keepExtension) {
                if (ext != null) {
                    if (ext.equals(".jpeg")) {
                        newExt = ".jpeg";
                    }
                }
            }
        } else {
            newExt = ".png";
        }
        return Pair.create(name, newExt);
    }

    /**
     * Uses the source name for the two keep-original policies, otherwise a generated
     * time-plus-counter name, and maps the extension to a MIME type. For example, "/x/photo.jpeg"
     * with the strict policy and JPEG output gives "photo.jpeg" as image/jpeg; the non-strict
     * policy gives "photo.jpg".
     */
    public static FileSpec buildFileSpec(ImageInfo info, int namingPolicy, boolean isJpeg) {
        String fileName;
        String extension;
        boolean keepExtension;
        switch (namingPolicy) {
            case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL:
                keepExtension = false;
                break;
            case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT:
                keepExtension = true;
                break;
            default:
                keepExtension = false;
                break;
        }
        Pair<String, String> fileNameAndExtension = null;
        // Any other policy, or a path without a usable name, leads to the generated name below.
        if (namingPolicy == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL || namingPolicy == ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT) {
            fileNameAndExtension = buildFileName(info.getPath(), isJpeg, info.getFormat(), keepExtension);
        }
        if (fileNameAndExtension != null) {
            fileName = fileNameAndExtension.first;
            extension = fileNameAndExtension.second;
        } else {
            fileName = String.format(Locale.US, "%d%d", System.currentTimeMillis(), counter);
            counter = (counter + 1) % 10;
            if (isJpeg) {
                if (info.getFormat() == ImageFormat.IMAGE_JPS) {
                    extension = ".jps";
                } else {
                    extension = ".jpg";
                }
            } else {
                extension = ".png";
            }
        }
        String displayName = fileName + extension;
        int extensionIndex;
        // Only .jps and .png get their own MIME types; .jpg, .jpeg and any other extension are
        // saved as image/jpeg.
        switch (extension) {
            case ".jpg":
                extensionIndex = 0;
                break;
            case ".jpeg":
                extensionIndex = 1;
                break;
            case ".jps":
                extensionIndex = 3;
                break;
            case ".png":
                extensionIndex = 4;
                break;
            default:
                extensionIndex = -1;
                break;
        }
        switch (extensionIndex) {
            case 3:
                return new FileSpec(displayName, "image/x-jps");
            case 4:
                return new FileSpec(displayName, "image/png");
            default:
                return new FileSpec(displayName, "image/jpeg");
        }
    }

    /**
     * Returns the input when ImgRect.isBigger says it does not exceed spec.size. Otherwise the
     * input is resized to the dimensions setMaxSize produces. The source is recycled once a
     * non-blank copy, or a copy of a source that is itself blank, is accepted. A result identical
     * to the source is returned without recycling.
     */
    public static Bitmap scaleBitmap(Context context, Bitmap bitmap, SampleSpec spec) throws BlackPixelsException {
        ImgRect size = new ImgRect(bitmap.getWidth(), bitmap.getHeight());
        if (!size.isBigger(spec.size)) {
            return bitmap;
        }
        size.setMaxSize(spec.size);
        // A scaled bitmap that comes out black while the source is not is retried a few times.
        int i = 0;
        while (true) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size.width(), size.height(), true);
            if (bitmap == scaledBitmap) {
                return bitmap;
            }
            if (isBlank(context, scaledBitmap, "scaleBitmap(). scaled image")) {
                if (isBlank(context, bitmap, "scaleBitmap(). original image")) {
                    bitmap.recycle();
                    return scaledBitmap;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                // As in rotateAndEncode, at most four attempts are made before
                // BlackPixelsException.
                if (i >= 3) {
                    throw new BlackPixelsException();
                }
                scaledBitmap.recycle();
                i++;
            } else {
                bitmap.recycle();
                return scaledBitmap;
            }
        }
    }

    /**
     * Only IMAGE_PNG_LIKE inputs whose bitmap has alpha are refused; every other format goes to
     * JPEG.
     */
    public static boolean canCompressAsJpeg(ImageInfo info, Bitmap bitmap) {
        boolean canDoIt = true;
        switch (info.getFormat()) {
            case IMAGE_PNG_LIKE:
                canDoIt = !bitmap.hasAlpha();
                break;
        }
        return canDoIt;
    }
}
