package com.gmail.anolivetree.util;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Moves a list of Uris in and out of an Intent's ClipData (used for multiple selection).
 */
public class ClipDataUtil {

	/**
	 * Never null: an Intent without ClipData, or with no Uri items, gives an empty list.
	 */
	public static ArrayList<Uri> getUriListFromClipData(Intent intent) {
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		ClipData clipData = intent.getClipData();
		if (clipData != null) {
			for (int i = 0; i < clipData.getItemCount(); i++) {
				Uri uri = clipData.getItemAt(i).getUri();
				if (uri != null) {
					uriList.add(uri);
				}
			}
		}
		return uriList;
	}

	/**
	 * Replaces the Intent's ClipData with one item per Uri, in list order. The list must not be
	 * empty.
	 */
	public static void setClipData(Intent intent, ArrayList<Uri> uriList) {
		ClipData clipData = ClipData.newRawUri(null, uriList.get(0));
		for (int i = 1; i < uriList.size(); i++) {
			clipData.addItem(new ClipData.Item(uriList.get(i)));
		}
		intent.setClipData(clipData);
	}
}
