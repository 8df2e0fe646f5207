/*
 * Holds a mutable width and height and scales them down in place to fit within a bounding box
 * while keeping the aspect ratio; swap exchanges the two axes.
 */
package com.gmail.anolivetree.shrinker;

/**
 * 画像の大きさを格納するクラスです。
 */
public class ImgRect {
    public int w;
    public int h;

    public ImgRect(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public int width() { return w; }
    public int height() { return h; }

    /**
     * 自身がRectより大きいサイズかを返します。
     * @param r Rect
     * @return 自身の方が大きいならtrue
     */
    public boolean isBigger(ImgRect r) {
        // True when either side exceeds r, even if the other side is smaller.
        if (w > r.w || h > r.h) return true;
        return false;
    }

    /**
     * セットしようとする最大の大きさに調整します。既に小さい場合はサイズ変更しません。
     * @param r 最大の大きさ
     */
    public void setMaxSize(ImgRect r) {
        if (!isBigger(r)) return;

        int neww, newh;
        // Compares the aspect ratios as doubles. For example, 4000x3000 into 1000x1000 has 1.33 >
        // 1.0, so the width becomes 1000 and the height 3000*1000/4000 = 750.
        if ((double)w/h > (double)r.w/r.h) {
            // 横長画像。横いっぱいにします。
            neww = r.w;
            newh = h * neww / w;
        } else {
            // 縦長画像。縦いっぱいにします。
            newh = r.h;
            neww = w * newh / h;
        }

        w = neww;
        h = newh;
        // Integer truncation can reach 0. For example, 10000x5 into 100x100 gives a height of
        // 500/10000 = 0, so each side is kept at least 1.
        if (w < 1) w = 1;
        if (h < 1) h = 1;
    }

    /**
     * 幅と高さを入れ替えます。
     */
    public void swap() {
        int tmp = w;
        w = h;
        h = tmp;
    }
}
