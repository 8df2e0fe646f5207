/*
 * Derives the decode sample size and target box from the requested size; JPS doubles the requested
 * width, and a portrait image swaps the box.
 */
package com.gmail.anolivetree.shrinker;

import com.gmail.anolivetree.shrinker.ImageInfo.ImageFormat;

public class SampleSpec {
    public int sampleSize;
    public ImgRect size;

    private SampleSpec(int width, int height) {
        this.size = new ImgRect(width, height);
    }

    public static SampleSpec create(ImageInfo info, int width, int height) {
        if (info.getFormat() == ImageFormat.IMAGE_JPS) {
            width *= 2;
        }
        SampleSpec spec = new SampleSpec(width, height);
        spec.sampleSize = 1;
        int imgWidth = info.getWidth();
        int imgHeight = info.getHeight();
        if (imgWidth < imgHeight) {
            spec.size.swap();
        }
        // Doubles the sample size while the image stays over twice the box; 4000x3000 for a
        // 1000x750 box gives 2.
        while (spec.size.width() * 2 < imgWidth && spec.size.height() * 2 < imgHeight && imgWidth != 1 && imgHeight != 1) {
            imgWidth /= 2;
            imgHeight /= 2;
            spec.sampleSize *= 2;
        }
        return spec;
    }
}
