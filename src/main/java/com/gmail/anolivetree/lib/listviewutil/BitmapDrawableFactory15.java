/*
 * Builds a BitmapDrawable from the bitmap alone; the Resources argument is accepted but never
 * used.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableFactory15 {
	public static Drawable createDrawable(Resources r,Bitmap b) {
		return new BitmapDrawable(b);
	}
}
