/*
 * Builds share targets for API levels other than 3 and the intent that launches one. One Intent
 * object is reused for every query, so the component and package are reset before each. Targets
 * carry a type number that getIntentToLaunch later maps to an action and extras: 1 and 2 from the
 * plain SEND and SEND_MULTIPLE queries, and 3, 4 and 5 from fallback queries aimed at the two
 * package names in the code.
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

public class ShareIntent16 {
	public static List<ShareTarget> getAppsList(String mimeType, int imageCount, PackageManager pm) {
		Intent intent = new Intent();
		intent.setType(mimeType);            
		ArrayList<ShareTarget> result = new ArrayList<ShareTarget> (20);			

		if (imageCount > 1) {
			boolean stubMailForHTCExists = false;
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.setComponent(null);
			// No package limit on the first query, so every matching app is listed.
			intent.setPackage(null);
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

			if (list != null) {
				for(ResolveInfo ri : list) {
					result.add(new ShareTarget(pm, ri, 2));

					if (ri.activityInfo.packageName.equals("com.htc.android.mail")){
						stubMailForHTCExists = true;
					}
				}
			}

			// When the mail package did not answer SEND_MULTIPLE, its SEND activity is added once
			// as type 4, which launches with file paths instead of content URIs.
			if (!stubMailForHTCExists) {
				intent.setAction(Intent.ACTION_SEND);        
				intent.setComponent(null);
				intent.setPackage("com.htc.android.mail");


				list = pm.queryIntentActivities(intent, 0);

				// Only the first match is taken, and an empty result adds nothing.
				if (list != null && list.size() > 0) {
					result.add(new ShareTarget(pm, list.get(0), 4));
				}          		
			}
		}  else {
			boolean stubMMSExists = false;

			intent.setAction(Intent.ACTION_SEND);
			intent.setComponent(null);
			intent.setPackage(null);

			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			if (list != null) {
				for(ResolveInfo ri : list) {
					result.add(new ShareTarget(pm, ri, 1));

					if (ri.activityInfo.packageName.equals("com.android.mms")){
						stubMMSExists = true;
					}
				}
			}

			// When the messaging package did not answer SEND, each of its activities handling
			// either custom SEND_MSG action is added, as type 3 or type 5.
			if (!stubMMSExists) {
				intent.setAction("android.intent.action.SEND_MSG");
				intent.setComponent(null);
				intent.setPackage("com.android.mms");

				list = pm.queryIntentActivities(intent, 0);

				if (list != null) {
					for(ResolveInfo ri : list) {
						result.add(new ShareTarget(pm, ri, 3));
					}
				}

				intent.setAction("com.htc.intent.action.SEND_MSG");
				intent.setComponent(null);
				intent.setPackage("com.android.mms");

				list = pm.queryIntentActivities(intent, 0);

				if (list != null) {
					for(ResolveInfo ri : list) {
						result.add(new ShareTarget(pm, ri, 5));
					}
				}

			}

		}

		// Sorting after the fallbacks mixes those entries in by label with the rest.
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
		intent.setPackage(null);
		// item.type chooses the action and extras. Types 3, 5 and the default read uris.get(0),
		// so uris must not be empty.
		intent.setClassName(item.packageName, item.activityName);
		intent.setType(mimeType);                                		

		switch(item.type) {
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
	    // Type 5 uses the second custom action with the first URI only.
	    case 5:
    		intent.setAction("com.htc.intent.action.SEND_MSG");
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
	        break;	        	
		default:
			intent.setAction(Intent.ACTION_SEND);                
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));

		}		

		return intent;
	}
}
