/*
 * Holds one encoded image's bytes, JPEG flag and metadata; orientation starts at 1, the other
 * fields null.
 */
package com.gmail.anolivetree.shrinker;

import java.util.Date;

class EncodedImage {
    public byte[] data;
    public final boolean jpeg;
    public int orientation;
    public double[] latLong;
    public Date timestamp;

    public EncodedImage(boolean jpeg) {
        this.data = null;
        this.orientation = 1;
        this.latLong = null;
        this.timestamp = null;
        this.jpeg = jpeg;
    }
}
