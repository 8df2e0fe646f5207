/*
 * Turns an input image into encoded output bytes and an output file name. getScaledBitmap decodes
 * with the SampleInfo sample size, doubling it on out-of-memory, then hands the result to
 * scaleBitmap to fit the maximum rectangle. shouldEncodeToJpeg chooses between encodeToJpg, which
 * first bakes EXIF rotations into the pixels, and encodeToPng; both return an OutFileInfo holding
 * the bytes. Scaling and rotation check each new bitmap for an all-black first row and retry
 * before failing with PixelBlackError. makeFileName or makeFileNameForDocumentContracts choose the
 * name, sharing the static uniqCnt, and writeToFile stores the bytes.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.error.BitmapCompressReturnedFalseError;
import com.gmail.anolivetree.error.DecodeBitmapReturnedNullError;
import com.gmail.anolivetree.error.InputFileNotFoundError;
import com.gmail.anolivetree.error.OutputFileWriteError;
import com.gmail.anolivetree.error.PixelBlackError;
import com.gmail.anolivetree.lib.exif.ExifReader;
import com.gmail.anolivetree.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class Shrink {
    static final boolean SHOW_PIXEL_BLACK_CHECK_OK_NOTIFICATION = false;
    static final boolean SHOW_PIXEL_BLACK_CHECK_ERROR_NOTIFICATION = false;
    /**
     * A single digit (0 to 9) appended to timestamp names by both naming methods and advanced
     * after each use. Names built in the same millisecond therefore differ for up to ten calls.
     */
    static long uniqCnt = 0;

    /**
     * Heuristic. Should incoming image encoded to JPEG?
     */
    public static boolean shouldEncodeToJpeg(InputResourceInfo imageInfo, Bitmap bitmap) {
        boolean ret = true;

        // Only PNG-like input whose bitmap reports alpha goes to PNG. Every other type, and
        // PNG-like input without alpha, goes to JPEG.
        switch (imageInfo.imageType()) {
            // encode to png only when alpha is used
            case IMAGE_PNG_LIKE:
                if (bitmap.hasAlpha()) {
                    ret = false;
                } else {
                    ret = true;
                }
                break;

            default:
                ret = true;
        }

        return ret;
    }

    private static void checkBitmap(Context ctx, Bitmap bitmap, String msg) {
    }

    /**
     * Treats a bitmap as black when the first 20 pixels of row 0 are all zero in RGB, with alpha
     * masked off. Bitmaps narrower than 20 pixels are never reported black, and ctx and msg are
     * not read.
     */
    private static boolean doesBitmapSeemsBlack(Context ctx, Bitmap bitmap, String msg) {
        boolean res = false;
        final int sz = 20;

        if (bitmap.getWidth() >= sz) {
            boolean allZero = true;
            for (int i = 0; i < sz; ++i) {
                int p = bitmap.getPixel(i, 0) & 0xFFFFFF;
                if (p != 0) {
                    allZero = false;
                    break;
                }
            }

            if (allZero) {
                res = true;
            } else {
                res = false;
            }
        }

        return res;
    }

    @NonNull
    public static Bitmap getScaledBitmap(Context ctx, ContentResolver cr, Uri uri, SampleInfo sampleInfo) throws ISError {
        // inSampleSize starts at the SampleInfo power of two, so the decoder returns roughly
        // 1/sample of each dimension.
        BitmapFactory.Options options = createNativeBitmapOption();
        options.inSampleSize = sampleInfo.sample;
        options.inJustDecodeBounds = false;

        Bitmap scaledBitmap = null;

        // Each pass reopens the stream because a failed decode has consumed it. The loop ends only
        // by returning a bitmap or by throwing an ISError.
        while (true) {
            InputStream in = null;
            try {
                in = cr.openInputStream(uri);
            } catch (FileNotFoundException e) {
                throw new InputFileNotFoundError(uri, e);
            }

            try {
                // decodeStream returns null for data it cannot decode, and that case is reported
                // as DecodeBitmapReturnedNullError.
                scaledBitmap = BitmapFactory.decodeStream(in, null, options);
                if (scaledBitmap == null) {
                    throw new DecodeBitmapReturnedNullError();
                }
                checkBitmap(ctx, scaledBitmap, "decodeStream()");
                scaledBitmap = scaleBitmap(ctx, scaledBitmap, sampleInfo);
                checkBitmap(ctx, scaledBitmap, "scaleBitmap()");
            } catch (ISError e) {
                // Closes the stream before rethrowing, so null-decode errors and errors from
                // scaleBitmap, such as PixelBlackError, don't leave it open.
                try {
                    in.close();
                } catch (IOException e1) {
                    // ignore
                }
                throw e;
            } catch (OutOfMemoryError e) {
                Logger.i("IM", "OUT OF MEMORY");
                if (scaledBitmap != null) {
                    scaledBitmap.recycle();
                    scaledBitmap = null;
                }

                try {
                    in.close();
                } catch (IOException e1) {
                    // ignore
                }

                // On out-of-memory the sample size doubles and decoding restarts; for example 2
                // becomes 4, which quarters the pixel count. Nothing caps the number of retries.
                options.inSampleSize *= 2;
                continue;
            }

            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }

            return scaledBitmap;
        }
    }

    public static Bitmap scaleBitmap(Context ctx, Bitmap bitmap, SampleInfo sampleInfo) throws ISError {
        ImgRect bmpsize = new ImgRect(bitmap.getWidth(), bitmap.getHeight());
        // Bitmaps already within maxRect are returned untouched, so the result may be the decoded
        // bitmap itself.
        if (bmpsize.isBigger(sampleInfo.maxRect) == false) {
            return bitmap;
        }

        // From here bmpsize holds the target size fitted into maxRect by ImgRect.setMaxSize.
        bmpsize.setMaxSize(sampleInfo.maxRect);
        int retry = 0;
        while (true) {
            Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, bmpsize.width(), bmpsize.height(), true);
            // createScaledBitmap may hand back the same object when no scaling is needed.
            // Returning here avoids recycling a bitmap that is still in use.
            if (bitmap == newbitmap) {
                return bitmap;
            }

            // Keeps the scaled copy unless it looks black while the source does not. A black
            // source makes a black copy expected, so that copy is accepted too.
            if (doesBitmapSeemsBlack(ctx, newbitmap, "scaleBitmap(). scaled image") == false) {
                bitmap.recycle();
                bitmap = newbitmap;
                break;
            }

            if (doesBitmapSeemsBlack(ctx, bitmap, "scaleBitmap(). original image")) {
                bitmap.recycle();
                bitmap = newbitmap;
                break;
            }

            // A suspect copy is dropped and the scale retried after 100 ms. retry runs 0, 1, 2, 3,
            // so four copies are tried before PixelBlackError.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }

            if (retry >= 3) {
                throw new PixelBlackError();
            }

            newbitmap.recycle();
            ++retry;
        }// while (true)

        return bitmap;
    }

    /**
     * Sets the public field inNativeAlloc through reflection when the Options class has it. If the
     * field is absent or inaccessible, the exception is swallowed and plain options are returned.
     */
    private static BitmapFactory.Options createNativeBitmapOption() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            Field inNativeAlloc = options.getClass().getField("inNativeAlloc");
            inNativeAlloc.setBoolean(options, true);
        } catch (Exception e) {
            // ignore
        }

        return options;
    }

    @NonNull
    public static OutFileInfo encodeToPng(InputResourceInfo inputInfo, Bitmap bmp) throws ISError {
        // Encodes the whole bitmap as lossless PNG in memory; PNG ignores the quality value 100.
        // OutFileInfo gets false here and true in encodeToJpg.
        OutFileInfo outInfo = new OutFileInfo(false);

        ByteArrayOutputStream pngos = new ByteArrayOutputStream();
        if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, pngos)) {
            throw new BitmapCompressReturnedFalseError();
        }

        outInfo.data = pngos.toByteArray();

        return outInfo;
    }

    @NonNull
    public static OutFileInfo encodeToJpg(Context ctx, ExifReader reader, Bitmap bmp, int quality, boolean keepGps, boolean keepDate, boolean keepOthers) throws ISError {
        OutFileInfo outInfo = new OutFileInfo(true);

        // The output orientation defaults to 1 and stays 1 for a null reader or non-EXIF input.
        outInfo.mOrientation = 1;
        if (reader != null && reader.isExif()) {
            Matrix matrix = null;
            // EXIF values 3, 6 and 8 are pure rotations, so they are baked into the pixels and the
            // tag reset to 1. The mirrored values 2, 4, 5 and 7, and any other value, are copied
            // to the output unchanged.
            switch (reader.getOrientation()) {
                case 2:
                case 4:
                case 5:
                case 7:
                    outInfo.mOrientation = reader.getOrientation();
                    break;

                case 6:
                    matrix = new Matrix();
                    matrix.postRotate(90f);
                    outInfo.mOrientation = 1;
                    break;

                case 3:
                    matrix = new Matrix();
                    matrix.postRotate(180f);
                    outInfo.mOrientation = 1;
                    break;

                case 8:
                    matrix = new Matrix();
                    matrix.postRotate(270f);
                    outInfo.mOrientation = 1;
                    break;

                default:
                    outInfo.mOrientation = reader.getOrientation();
                    break;
            }

            // Uses the same black-check retry as scaleBitmap: at most four rotated copies, 100 ms
            // apart, before PixelBlackError. Here the bad copy is recycled before the retry limit
            // is checked.
            if (matrix != null) {
                int retry = 0;
                while (true) {
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    if (doesBitmapSeemsBlack(ctx, rotatedBitmap, "rotatedBitmap. rotated image") == false) {
                        bmp.recycle();
                        bmp = rotatedBitmap;
                        break;
                    }

                    if (doesBitmapSeemsBlack(ctx, bmp, "rotateBitmap(). original image")) {
                        bmp.recycle();
                        bmp = rotatedBitmap;
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    rotatedBitmap.recycle();

                    if (retry >= 3) {
                        throw new PixelBlackError();
                    }
                    ++retry;
                }
            }
        }


        // Compression happens after rotation, so App1 receives the rotated width and height; for
        // orientation 6 or 8, a 4000x3000 bitmap arrives as 3000x4000.
        byte[] jfif = createJfif(ctx, bmp, quality);
        App1.createAndReplaceApp1(reader, bmp.getWidth(), bmp.getHeight(), keepGps, keepDate, keepOthers, outInfo, jfif);

        return outInfo;
    }

    /**
     * Compresses to JPEG in memory at the caller's quality, which Bitmap.compress takes as 0 to
     * 100. Closing a ByteArrayOutputStream has no effect, but its IOException is still mapped to
     * OutputFileWriteError.
     */
    private static byte[] createJfif(Context ctx, Bitmap bmp, int quality) throws BitmapCompressReturnedFalseError, OutputFileWriteError {
        ByteArrayOutputStream jfifos = new ByteArrayOutputStream();
        checkBitmap(ctx, bmp, "beforeCompress");
        boolean compressResult = bmp.compress(Bitmap.CompressFormat.JPEG, quality, jfifos);
        if (compressResult == false) {
            throw new BitmapCompressReturnedFalseError();
        }

        try {
            jfifos.close();
        } catch (IOException e) {
            throw new OutputFileWriteError(e);
        }

        return jfifos.toByteArray();
    }

    @NonNull
    public static String makeFileName(InputResourceInfo inputInfo, int fileNameType, boolean isJpeg, String outDirPath) {
        String name;
        String ext;
        boolean allowOverwrite = false;
        boolean keepJpegExt = false;

        // STRICT enables overwrite and .jpeg keeping, then falls through into KEEP_ORIGINAL.
        // KEEP_ORIGINAL in turn falls through into default when the input name yields no pair.
        switch (fileNameType) {
            case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT:
                allowOverwrite = true;
                keepJpegExt = true;
            case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL: {
                Pair<String, String> pair = makeExtReplacedFileName(inputInfo.name(), isJpeg, inputInfo.imageType(), keepJpegExt);
                if (pair != null) {
                    name = pair.first;
                    ext = pair.second;
                    break;
                }
            }
            default:
                long date = System.currentTimeMillis();
                // The name is the millisecond time followed by the counter digit; for example,
                // time 1234 and uniqCnt 7 give 12347.
                name = String.format("%d%d", date, uniqCnt);
                uniqCnt = (uniqCnt + 1) % 10;

                if (isJpeg) {
                    if (inputInfo.imageType() == InputResourceInfo.ImageType.IMAGE_JPS) {
                        ext = ".jps";
                    } else {
                        ext = ".jpg";
                    }
                } else {
                    ext = ".png";
                }

                break;
        }

        File f = new File(outDirPath, name + ext);
        // A clash without overwrite gets a unique name from createTempFile, whose prefix must be
        // at least three characters; a name "a" becomes the prefix "a-00". The temp file is
        // deleted at once and only its name is kept.
        if (f.exists()) {
            if (allowOverwrite == false) {
                String tmpname = name + "-";
                if (tmpname.length() < 3) {
                    tmpname = tmpname + "00";
                }

                try {
                    f = File.createTempFile(tmpname, ext, f.getParentFile());

                    f.delete();
                    name = f.getName();
                } catch (IOException e) {
                    // If createTempFile fails, the clashing name is returned as is.
                    name = name + ext;
                }
            } else {
                // allow overwrite
                name = name + ext;
            }
        } else {
            // not exist
            name = name + ext;
        }

        return name;
    }

    @NonNull
    public static OutputFileNameCand makeFileNameForDocumentContracts(InputResourceInfo inputInfo, int fileNameType, boolean isJpeg) {
        String name;
        String ext;
        boolean keepJpegExt = false;

        switch (fileNameType) {
            case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT:
                keepJpegExt = true;
            case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL: {
                Pair<String, String> pair = makeExtReplacedFileName(inputInfo.name(), isJpeg, inputInfo.imageType(), keepJpegExt);
                if (pair != null) {
                    name = pair.first;
                    ext = pair.second;
                    break;
                }
            }
            default:
                long date = System.currentTimeMillis();
                name = String.format("%d%d", date, uniqCnt);
                uniqCnt = (uniqCnt + 1) % 10;

                if (isJpeg) {
                    if (inputInfo.imageType() == InputResourceInfo.ImageType.IMAGE_JPS) {
                        ext = ".jps";
                    } else {
                        ext = ".jpg";
                    }
                } else {
                    ext = ".png";
                }

                break;
        }

        name = name + ext;

        // fixme: if file (name) exist ..
        OutputFileNameCand ret;
        switch (ext) {
            case ".jps":
                ret = new OutputFileNameCand(name, "image/x-jps");
                break;

            case ".png":
                ret = new OutputFileNameCand(name, "image/png");
                break;

            case ".jpg":
            // ".jpeg" arises only when STRICT mode keeps an original .jpeg extension, and it maps
            // to image/jpeg like .jpg.
            case ".jpeg":
            default:
                ret = new OutputFileNameCand(name, "image/jpeg");
                break;
        }

        return ret;
    }

    @Nullable
    public static Pair<String, String> makeExtReplacedFileName(String inname, boolean isJpeg, InputResourceInfo.ImageType imageType, boolean keepJpegExt) {
        // Returns null for null input or for a name ending in a slash, so callers fall back to
        // timestamp names.
        if (inname == null) {
            return null;
        }

        String name;
        int pos = inname.lastIndexOf("/");
        if (pos != -1) {
            name = inname.substring(pos + 1);
        } else {
            name = inname;
        }

        if (TextUtils.isEmpty(name)) {
            return null;
        }

        String base;
        String orgExt = null;
        // Splits at the last dot. A leading-dot name such as .hidden keeps the whole name as base
        // and has no original extension.
        pos = name.lastIndexOf(".");
        if (pos != -1) {
            base = name.substring(0, pos);
            if (TextUtils.isEmpty(base)) {
                base = name;
            } else {
                orgExt = name.substring(pos);
            }
        } else {
            base = name;
        }

        if (TextUtils.isEmpty(name)) {
            return null;
        }

        String ext;
        // The original extension is always replaced. For JPEG output with keepJpegExt,
        // dir/photo.jpeg gives (photo, .jpeg), but photo.JPEG gives (photo, .jpg) because the
        // comparison is case-sensitive.
        if (isJpeg) {
            if (imageType == InputResourceInfo.ImageType.IMAGE_JPS) {
                ext = ".jps";
            } else {
                ext = ".jpg";
            }

            if (keepJpegExt && orgExt != null && orgExt.equals(".jpeg")) {
                ext = ".jpeg";
            }
        } else {
            ext = ".png";
        }

        return Pair.create(base, ext);
    }

    /**
     * @return the written file
     */
    @NonNull
    public static File writeToFile(ContentResolver cr, String outputDir, String outFileName, byte[] data) throws ISError {
        File f = null;
        OutputStream out = null;
        try {
            try {
                // Creates missing parent directories. An existing file of the same name is deleted
                // and also passed to MediaStoreUtil.delete before the bytes are written.
                File dir = new File(outputDir);
                if (dir.exists() == false) {
                    dir.mkdirs();
                }

                f = new File(outputDir, outFileName);
                if (f.exists() == true) {
                    f.delete();

                    MediaStoreUtil.delete(cr, f);
                }
                out = new FileOutputStream(f);
                out.write(data);
            } catch (FileNotFoundException e) {
                throw new OutputFileWriteError(e);
            } catch (IOException e) {
                throw new OutputFileWriteError(e);
            }
        } finally {
            // Close errors are also reported as OutputFileWriteError. Because it is thrown from
            // finally, such an error replaces any write error already in flight.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new OutputFileWriteError(e);
                }
            }
        }

        return f;
    }

    /**
     * Display name with extension, plus its MIME type, as built by
     * makeFileNameForDocumentContracts.
     */
    public static class OutputFileNameCand {
        public final String displayName;
        public final String mimeType;

        public OutputFileNameCand(String displayName, String mimeType) {
            this.displayName = displayName;
            this.mimeType = mimeType;
        }
    }
}
