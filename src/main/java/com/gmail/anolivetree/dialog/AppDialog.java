/*
 * Builds the chooser that sends the successfully shrunk images to another app, or skips it by
 * launching an app remembered in PrefManager. A remembered app is kept separately for single and
 * multiple sends. It is launched at once when IntentUtil reports exactly one launchable activity
 * for its intent; otherwise that slot is cleared and the chooser is shown. Every intent, from
 * either path, carries the MIME type from decideMimeType and goes to Listener.onAppChosen.
 */
package com.gmail.anolivetree.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.IntentUtil;
import com.gmail.anolivetree.lib.ComponentKey;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import share.FilteredShareAdapter;
import share.ShareTarget;
import com.gmail.anolivetree.lib.listviewutil.ShareIntent;
import com.gmail.anolivetree.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppDialog {

	/**
	 * On SDK 8 and later this returns null after launching the remembered app, so callers must
	 * accept a null dialog; on older versions the titled builder's dialog is returned instead.
	 */
	public static Dialog createAppDialog(final Context ctx, final PrefManager pref, final String inputMimeType, final ShrinkResultTotal result, final Listener listener) {
		Logger.i("IS", "CHOOSE_APP_ID");
		// Only successful URIs are sent, and their count drives the app list, the title and which
		// remembered-app slot is used.
		final ArrayList<Uri> uris = result.getSuccessUris();
		
		final List<ShareTarget> list = ShareIntent.getAppsList(ctx, inputMimeType, uris.size(), ctx.getPackageManager());
		ShareIntent.moveRecentlyUsedAppToTop(ctx, list);
		final FilteredShareAdapter adapter = new FilteredShareAdapter(ctx, list);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		if (uris.size() == 1) {
			String name;
			{
				try{
					Uri u = uris.get(0);
					// A null cursor, a missing row or a bad column throws inside this block (even
					// from close in the finally), and the outer catch turns any such failure into
					// the generic name.
					Cursor cur = ctx.getContentResolver().query(u, null, null, null, null);
					try {
						cur.moveToFirst();
						int index = cur.getColumnIndex(MediaStore.Images.Media.DATA);
						name = new File(cur.getString(index)).getName();
					} finally {
						cur.close();
					}
				}catch(Exception e){
					name = "an image";
				}
			}
			// sendto_title1 receives the file name; sendto_title2 receives the count, for example
			// 3 for three files.
			builder.setTitle(String.format(ctx.getString(R.string.sendto_title1), name));
		} else {
			builder.setTitle(String.format(ctx.getString(R.string.sendto_title2), uris.size()));
		}

		final String mimeType = decideMimeType(inputMimeType, result);
		
		{
			// More than one URI uses the multi-send slot; exactly one uses the single-send slot.
			ComponentKey app = (uris.size()>1) ? pref.getAppSendMulti() : pref.getAppSendSingle();
			if(app != null) {
				// Build an intent for the saved app and launch it directly when it is the only match.
				ShareTarget item = ShareTarget.ofComponent(app.getPackageName(), app.getPackageName(), app.getValue());
				Intent i = ShareIntent.getIntentToLaunch(item, ctx.getContentResolver(), mimeType, uris);

				int num = IntentUtil.numLaunchableActivities(ctx, i, app.getComponent());
				if (num == 1) {
					try{
						// Pins the intent to the saved component so it launches without the
						// chooser.
						i.setComponent(app.getComponent());
						listener.onAppChosen(i);
						if(Build.VERSION.SDK_INT >= 8){
							return null;
						}else{
							return builder.create();
						}
					}catch(Exception e){
						// ignore
					}
				}
				// Saved app couldn't be launched; forget it.
				if(uris.size()>1){
					// This point is also reached when onAppChosen throws, so a failing saved app
					// is cleared and the chooser is offered.
					pref.setAppSendMulti(null);
				}else{
					pref.setAppSendSingle(null);
				}
			}
		}
		
		
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped position indexes the same list the adapter was built from.
				ShareTarget item = list.get(which);
				ShareIntent.setLastUsedApp(ctx, item);
				// Builds the intent with the same MIME type and URIs as the direct-launch path.
				Intent intent = ShareIntent.getIntentToLaunch(item, ctx.getContentResolver(), mimeType, uris);
				listener.onAppChosen(intent);
			}
		});
		
		builder.setCancelable(true)
		.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					@Override public void onCancel(DialogInterface dialog) {
						listener.onCancelled();
					}
				});
		
		return builder.create();
	}
	
	/**
	 * A forced type always wins. With more than one finished item, the caller's type is kept.
	 * Otherwise any JPEG gives image/jpeg before any PNG is checked; for example, numFinished 1
	 * and numJpeg 1 returns "image/jpeg". With neither, the input type is returned.
	 */
	public static String decideMimeType(String inputMimeType, ShrinkResultTotal result){
		if(result.getForcedMimeType() != null){
			return result.getForcedMimeType();
			
		}else if(result.numFinished() > 1){
			return inputMimeType;
		}else if(result.getNumJpeg() > 0){
			return "image/jpeg";
		}else if(result.getNumPng() > 0){
			return "image/png";
		}else{
			return inputMimeType;
		}
	}

	
	public interface Listener{
		public void onAppChosen(Intent i);
		public void onCancelled();
	}

}
