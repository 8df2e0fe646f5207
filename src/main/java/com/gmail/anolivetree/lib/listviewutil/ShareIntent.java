/*
 * Front end for picking share targets: getAppsList and getIntentToLaunch hand off to ShareIntent15
 * on API level 3 and to ShareIntent16 otherwise, then drop this app's own packages from the list.
 * setLastUsedApp keeps a three-slot most-recent list of "package/activity" names in the private
 * "pref" preferences, and moveRecentlyUsedAppToTop reads those slots to move the matching targets
 * to the front of a list built by getAppsList.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import share.ShareTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareIntent {
	public static final String PREF = "pref";
	
	public static List<ShareTarget> getAppsList(Context ctx, String mimeType, int imageCount, PackageManager pm) {
		List<ShareTarget> list;
		
		if (Build.VERSION.SDK.equals("3")) {
			list = ShareIntent15.getAppsList(mimeType, imageCount, pm);
		} else {
			list = ShareIntent16.getAppsList(mimeType, imageCount, pm);
		}	
		
		String myPackageName = ctx.getPackageName();
		
		// Iterator.remove deletes during the walk without a ConcurrentModificationException.
		Iterator<ShareTarget> iter = list.iterator();
		while (iter.hasNext()) {
			ShareTarget item = iter.next();

			// remove myself and other pkgs in com.gmail.anolivetree
			if (item.packageName.startsWith("com.gmail.anolivetree") || item.packageName.equals(myPackageName)){

				iter.remove();
				continue;
			}						
		}

		return list;
	}	
	
	public static Intent getIntentToLaunch(ShareTarget item, ContentResolver cr, String mimeType, ArrayList<Uri> uris ) {
		if (Build.VERSION.SDK.equals("3")) {
			return ShareIntent15.getIntentToLaunch(item, cr, mimeType, uris);
		}
		return ShareIntent16.getIntentToLaunch(item, cr, mimeType, uris);
	}
	
	/** 
	 *  Move recently used apps to list's top for easy selection
	 *  recently used apps are stored in shared preference which can be set when 'setLastUsedApp' is called
	 */
	 
	public static void moveRecentlyUsedAppToTop(Context ctx, List<ShareTarget> list) {
		if (ctx == null || list == null) return;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (prefs == null) return;
		
		String lastApp1 = prefs.getString("lastApp1", "");
		String lastApp2 = prefs.getString("lastApp2", "");
		String lastApp3 = prefs.getString("lastApp3", "");

		// Moving slot 3 first and slot 1 last leaves the most recent app at index 0: [A,B,C,D]
		// with slots C, A, D becomes [D,A,B,C], then [A,D,B,C], then [C,A,D,B].
		moveToTop(list, lastApp3);
		moveToTop(list, lastApp2);
		moveToTop(list, lastApp1);
	}

	public static void setLastUsedApp(Context ctx, ShareTarget item) {
		if (ctx == null || item == null || item.packageName == null || item.activityName == null) {
			return;
		}

		SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (prefs == null) return;					

		ArrayList<String> apps = new ArrayList<String>();
		apps.add(prefs.getString("lastApp1", ""));
		apps.add(prefs.getString("lastApp2", ""));
		apps.add(prefs.getString("lastApp3", ""));
				
		String name = item.packageName + "/" + item.activityName;
		// Removing the name first prevents duplicates: [X,Y,Z] used with Y becomes [Y,X,Z], while
		// a new W gives [W,X,Y,Z] and Z drops off when only three are saved.
		apps.remove(name);
		apps.add(0, name);
		
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("lastApp1", apps.get(0));
		editor.putString("lastApp2", apps.get(1));
		editor.putString("lastApp3", apps.get(2));

		// commit writes synchronously, so the next read of the preferences sees the new order.
		editor.commit();							
	}
	
	/**
	 * Empty slots are skipped; only the first target whose "package/activity" matches is moved,
	 * and it is flagged as recent.
	 */
	private static void moveToTop(List<ShareTarget> list, String componentName) {
		if (componentName == null || "".equals(componentName)) return;
		
		for (int i = 0; i < list.size(); i++) {
			ShareTarget item = list.get(i);
			
			if (item.packageName == null || item.activityName == null) continue;

			String name = item.packageName + "/" + item.activityName;				
			
			if (componentName.equals(name)){
				list.remove(i);
				item.recent= true;
				list.add(0, item);
				return;
			}
		}
	}
}
