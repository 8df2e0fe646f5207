/*
 * Builds share targets for API level 3 and the intent that launches one. With more than one image
 * a single SEND_MULTIPLE query yields type 2 targets, otherwise a SEND query yields type 1
 * targets; either list is sorted by label. getIntentToLaunch turns the target's type into an
 * action and its extras, aimed at the target's exact activity.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import share.ShareTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareIntent15 {
	public static List<ShareTarget> getAppsList(String mimeType, int imageCount, PackageManager pm) {
		Intent intent = new Intent();
		intent.setType(mimeType);

		ArrayList<ShareTarget> result = new ArrayList<ShareTarget> (20);			

		if (imageCount > 1) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.setComponent(null);

			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			if (list != null) {
				for(ResolveInfo ri : list) {
					result.add(new ShareTarget(pm, ri, 2));

					if (ri.activityInfo.packageName.equals("com.htc.android.mail")){
					}
				}
			}
		}  else {
			intent.setAction(Intent.ACTION_SEND);
			intent.setComponent(null);

			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

			if (list != null) {
				for(ResolveInfo ri : list) {
					result.add(new ShareTarget(pm, ri, 1));

					if (ri.activityInfo.packageName.equals("com.android.mms")){
					}
				}	
			}
		}

		Collections.sort(result, new Comparator<ShareTarget>() {
			@Override
			public int compare(ShareTarget object1, ShareTarget object2) {
				return object1.label.toString().compareTo(object2.label.toString());
			}			
		});

		return result;
	}		

	public static Intent getIntentToLaunch(ShareTarget item, ContentResolver cr, String mimeType, ArrayList<Uri> uris ) {
		Intent intent = new Intent();

		intent.setComponent(null);
		intent.setClassName(item.packageName, item.activityName);

		intent.setType(mimeType);		


		switch(item.type) {
		// The URI list is stored under EXTRA_STREAM twice, and the second call overwrites the
		// first under the same key.
		case 2:
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.putExtra(Intent.EXTRA_STREAM, uris);
			break;				
		case 3:
			intent.setAction("android.intent.action.SEND_MSG");
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			break;
		// Each content URI is queried and the DATA column of its first row is read as a file path;
		// the cursor is closed even when reading fails.
		case 4:{
			// pass file paths instead of content uris
			ArrayList<String> stringUris = new ArrayList<String>(uris.size());
			for(Uri u : uris) {
				Cursor cur = cr.query(u, null, null, null, null);
				try {
					cur.moveToFirst();
					int index = cur.getColumnIndex(MediaStore.Images.Media.DATA);
					String path = cur.getString(index);
					stringUris.add(path);	
				} finally {
					cur.close();
				}
			}

			intent.setAction(Intent.ACTION_SEND);        		
			intent.putExtra("multiple_files", stringUris);
			
	        break;}
		// Types 1 and 3 read uris.get(0), so uris must not be empty.
		default:
			intent.setAction(Intent.ACTION_SEND);                
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));

		}		

		return intent;
	}
}
