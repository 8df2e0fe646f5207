package com.gmail.anolivetree.lib.listviewutil;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import share.ShareTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageChooseIntent {
	public static final String PREF = "pref";

	public static List<ShareTarget> getAppsList(Context ctx, PackageManager pm) {
		Intent intent = new Intent();
		ArrayList<ShareTarget> result = new ArrayList<ShareTarget> (20);			
		
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("image/*");
		
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list != null) {
			for (ResolveInfo ri : list) {
				ShareTarget item = new ShareTarget(pm, ri, 1);

				// remove myself and other pkgs in com.gmail.anolivetree
				String myPackageName = ctx.getPackageName();
				if (!item.packageName.startsWith("com.gmail.anolivetree") && !item.packageName.equals(myPackageName)) {
					result.add(item);	
				}						
			}
		}
				
		Collections.sort(result, new Comparator<ShareTarget>() {
				@Override
				public int compare(ShareTarget object1, ShareTarget object2) {
					// String.compareTo compares character codes, so uppercase labels sort before
					// lowercase ones.
					return object1.label.toString().compareTo(object2.label.toString());
				}			
		});
		
		return result;
	}
}
