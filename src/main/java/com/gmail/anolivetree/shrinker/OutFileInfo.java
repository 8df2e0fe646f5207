/*
 * Carries one encoded output image and the metadata saved with it. The constructor fixes the
 * format and starts with no data, Exif orientation 1 (no rotation), no location and no date.
 */
package com.gmail.anolivetree.shrinker;

import java.util.Date;

/**
 * 縮小後の画像ファイル情報を格納するクラスです。
 */
class OutFileInfo {
    public final boolean isJpeg;
    public byte[] data; // 画像の本体
    public int mOrientation;  // EXIFのOrientation値
    public double[] latLonForDb;  // MEDIA_STORE.latitude/longitudeの値
    public Date dateTakenForDb; // MediaStore.Images.ImageColumns.DATE_TAKEN(EXIFで設定されてるとき用)

    public OutFileInfo(boolean isJpeg) {
        this.isJpeg = isJpeg;
        data = null;
        mOrientation = 1;
        latLonForDb = null;
        dateTakenForDb = null;
    }
}
