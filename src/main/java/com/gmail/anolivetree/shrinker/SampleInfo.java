/*
 * Picks a power-of-two decode sample size. getSizeCandidate keeps halving the image until one side
 * is within twice the maximum rectangle, and that rectangle is first swapped to match a portrait
 * image.
 */
package com.gmail.anolivetree.shrinker;

import android.support.annotation.NonNull;

/**
 * Bitmap Sampling Size Information
 */
public class SampleInfo {
    public ImgRect maxRect;
    public int sample;  // power of two

    private SampleInfo(int w, int h) {
        maxRect = new ImgRect(w, h);
    }

    @NonNull
    public static SampleInfo getSizeCandidate(InputResourceInfo inputInfo, int maxw, int maxh) {

        if (inputInfo.imageType() == InputResourceInfo.ImageType.IMAGE_JPS) {
            maxw *= 2;
        }
        SampleInfo des = new SampleInfo(maxw, maxh);

        des.sample = 1;

        int w = inputInfo.w();
        int h = inputInfo.h();

        if (w < h) {
            des.maxRect.swap();
        }

        // Example: with a 1000x1000 limit and a 4000x3000 image, 2000 is under both 4000 and 3000,
        // so the image halves to 2000x1500 with sample 2. Then 2000 >= 2000 stops the loop.
        while (true) {
            if (des.maxRect.width() * 2 >= w || des.maxRect.height() * 2 >= h) {
                break;
            }

            if (w == 1 || h == 1) {
                break;
            }

            w /= 2;
            h /= 2;
            des.sample *= 2;
        }

        return des;
    }
}
