/*
 * Inserts a saved image into the shared MediaStore images table and removes rows by file path.
 * registerImageToDb builds the row from the written File and the OutFileInfo metadata (date, MIME
 * type, orientation, location) and returns the insert result, which may be null. ImageSaver44
 * treats that result as optional. delete matches on the DATA column, so it finds only rows
 * registered with the same path string.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.gmail.anolivetree.lib.exif.Exif;

import java.io.File;

/**
 * MediaStoreに画像情報を登録します。
 */
public class MediaStoreUtil {
    public static final Uri MEDIA_STORE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * MediaStoreに画像情報を登録します。
     *
     * @return 生成したエントリ。適切なカラムを設定していないとUriが返されないので注意。
     */
    @Nullable
    public static Uri registerImageToDb(ContentResolver cr, String title, File file, OutFileInfo outFileInfo) {
        ContentValues values = new ContentValues(8);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // Falls back to the current time when Exif gave no date. DATE_TAKEN is stored in
        // milliseconds and DATE_MODIFIED in seconds, hence the division by 1000.
        long date = outFileInfo.dateTakenForDb != null ? outFileInfo.dateTakenForDb.getTime() : System.currentTimeMillis();
        values.put(MediaStore.Images.Media.DATE_TAKEN, date);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, date / 1000L);
        if (outFileInfo.isJpeg) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        } else {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        }
        // file.length() is read here, so the file must already be fully written before
        // registration.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        int orientation = 0;
        // Exif orientation codes are mapped to degrees; any other value leaves 0.
        switch (outFileInfo.mOrientation) {
            case Exif.ORIENTATION_NORMAL:
                // 回転なし。
                orientation = 0;
                break;
            case Exif.ORIENTATION_ROTATE_180:
                // 180度回転
                orientation = 180;
                break;
            case Exif.ORIENTATION_ROTATE_90:
                // 右に90度回転
                orientation = 90;
                break;
            case Exif.ORIENTATION_ROTATE_270:
                // 左に90度回転
                orientation = 270;
                break;
        }
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);

        // latLonForDb is read as latitude then longitude; without it, the location columns stay
        // unset.
        if (outFileInfo.latLonForDb != null) {
            values.put(MediaStore.Images.Media.LATITUDE, outFileInfo.latLonForDb[0]);
            values.put(MediaStore.Images.Media.LONGITUDE, outFileInfo.latLonForDb[1]);
        }
        Uri newUri = cr.insert(MEDIA_STORE_URI, values);
        return newUri;
    }

    /**
     * MediaStoreの中からファイル行を削除します。
     */
    public static void delete(ContentResolver cr, File file) {
        cr.delete(MEDIA_STORE_URI, MediaStore.Images.Media.DATA + "=?", new String[] {file.getPath()});
    }
}
