/*
 * Probes one image Uri through a ContentResolver and records what the shrink step needs: a name,
 * the pixel size, an ImageType taken from the decoded MIME type (and from a .jps name), and Exif
 * for JPEG-like inputs. newImageInfo reports a missing or undecodable input by storing an ISError
 * instead of throwing, and ImageShrinker turns that error into an error result. The input is
 * opened twice, because the bounds decode consumes the first stream and Exif needs a fresh one.
 * The error and Exif fields are transient, so after deserialization both read back as null.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.gmail.anolivetree.ISError;
import com.gmail.anolivetree.error.InputFileNotFoundError;
import com.gmail.anolivetree.error.InputFileUnsupportedImageOrNotImage;
import com.gmail.anolivetree.lib.IMLog;
import com.gmail.anolivetree.lib.exif.ExifReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * 画像ファイルの情報を持つクラスです。
 */
public class InputResourceInfo implements Serializable {
    public enum ImageType {
        IMAGE_JPEG,    // jpeg画像
        IMAGE_JPS,     // jpeg(２つの立体画像を横に並べる方式)
        IMAGE_PNG_LIKE,// png/gif
        IMAGE_OTHER,   // 上記以外
    }
    private String name = null;
    private int w = 0;
    private int h = 0;
    private ImageType imageType = null;
    private transient ISError e = null;    // エラー。エラーが実際に発生するのは、縮小処理をするタイミング。遅延評価する。
    private transient ExifReader exif = null;

    /**
     * Uriからたどって画像情報からInputResourceInfoを作成する。
     * @param cr 画像を読み込むためのContentResolver
     * @param uri 画像のUri
     * @return 生成した情報。読み込みに失敗した場合などはgetError()にエラー情報が格納されます。
     */
    @NonNull
    public static InputResourceInfo newImageInfo(ContentResolver cr, Uri uri) {
        InputResourceInfo info = new InputResourceInfo();

        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
        } catch (FileNotFoundException e) {
            // Runs only to write extra diagnostics to the log. The returned info has only its
            // error set: the name and type are null and the size is 0.
            adHocCode(uri, cr);
            info.e = new InputFileNotFoundError(uri, e);
            return info;
        }

        /*
          ファイル名をContentResolverから取得する。
         */
        Cursor c = null;
        try {
            // Asks for both the file path column and the display name. A provider that lacks a
            // column returns -1 from getColumnIndex, and that column is then skipped.
            c = cr.query(uri, new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                // On an empty cursor, getString throws; the catch below absorbs it and leaves the
                // name to the final Uri fallback.
                c.moveToFirst();
                // Writes the current row to standard output as a debugging aid; it does not affect
                // the result.
                DatabaseUtils.dumpCurrentRow(c);

                int columnIndex = c.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0) {
                    info.name = c.getString(columnIndex);
                }
                if (TextUtils.isEmpty(info.name) && "file".equals(uri.getScheme())) {
                    info.name = uri.toString();
                }

                if (TextUtils.isEmpty(info.name)) {
                    columnIndex = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        info.name = c.getString(columnIndex);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (TextUtils.isEmpty(info.name)) {
            info.name = uri.toString();
        }

        /*
          BitmapFactory.Optionsを用いて画像サイズや画像種別を取得する。
        */
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth, outHeight and outMimeType without allocating
        // pixels, and it consumes the stream.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            // 同じスコープでOutputStream作るわけじゃないのでcloseせずに中途半端な状態で終わってとくに怖いことない。
            // closeの失敗は無視しても大丈夫。
        }
        // A non-positive size means the data could not be decoded. That case is recorded as an
        // unsupported-image error and leaves imageType null.
        if (options.outWidth > 0 && options.outHeight > 0) {
            info.w = options.outWidth;
            info.h = options.outHeight;
            if (options.outMimeType == null) {
                info.imageType = ImageType.IMAGE_OTHER;
            } else if (options.outMimeType.equals("image/png") || options.outMimeType.equals("image/gif")) {
                info.imageType = ImageType.IMAGE_PNG_LIKE;
            } else if (options.outMimeType.equals("image/jpeg")) {
                // A JPEG whose name ends in .jps, in any letter case, is treated as JPS, which is
                // why the name is resolved before decoding.
                if (info.name.toLowerCase().endsWith(".jps")) {
                    info.imageType = ImageType.IMAGE_JPS;
                } else {
                    info.imageType = ImageType.IMAGE_JPEG;
                }
            } else if (options.outMimeType.equals("image/x-jps")){
                info.imageType = ImageType.IMAGE_JPS;
            } else {
                info.imageType = ImageType.IMAGE_OTHER;
            }
        } else {
            info.e = new InputFileUnsupportedImageOrNotImage();
        }

        info.exif = null;
        // Only JPEG and JPS inputs get Exif, read from a fresh stream. Any failure leaves exif
        // null, so callers must handle a missing reader.
        if (info.imageType == ImageType.IMAGE_JPEG || info.imageType == ImageType.IMAGE_JPS) {
            // ファイル情報からExifを取得する。
            // ただしInputStreamを正しくcloseしないとResourceLeakWarningになるので注意
            InputStream iss = null;
            try {
                iss = cr.openInputStream(uri);
                info.exif = new ExifReader(iss);
            } catch (Exception e) {
                // ignore
            } finally {
                if (iss != null) {
                    try {
                        iss.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }

        return info;
    }

    /**
     * Logs the storage state, the DATA path, whether that file exists and whether it opens
     * directly, to explain an open failure. Every exception is swallowed.
     */
    private static void adHocCode(Uri uri, ContentResolver cr) {
        try {
            {
                String s = Environment.getExternalStorageState();
                IMLog.add("Media: " + s);

                String[] dataColumn = {MediaStore.Images.Media.DATA};
                Cursor c = cr.query(uri, dataColumn, null, null, null);
                if (c != null) {
                    try {
                        c.moveToFirst();
                        String filePath = c.getString(0);
                        IMLog.add("filename: " + filePath);
                        File f = new File(filePath);
                        if (f.exists()) {
                            IMLog.add("exist: yes. len=" + f.length() + ". try to open input stream");

                            InputStream is = new FileInputStream(filePath);
                            IMLog.add("inputstream OK.");
                            is.close();
                        } else {
                            IMLog.add("exist: no");
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (Exception ex) {
            //do nothing
        }
    }

    /**
     * Private, so instances come only from newImageInfo.
     */
    private InputResourceInfo() {
    }

    public int w() { return w; }
    public int h() { return h; }
    public ISError getError() { return e; }
    public String name() { return name; }
    public ImageType imageType() { return imageType; }

    public ExifReader exif() {
        return exif;
    }
}
