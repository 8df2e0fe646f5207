/*
 * Picks a drawable builder by API level: Build.VERSION.SDK holds the level as a string, and only
 * level 3 takes the path that ignores Resources.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class BitmapDrawableFactory {
	public static Drawable createDrawable(Resources r,Bitmap b) {
		if (Build.VERSION.SDK.equals("3")) {
			return BitmapDrawableFactory15.createDrawable(r,b);
		}
		return BitmapDrawableFactory16.createDrawable(r,b);
	}
}
