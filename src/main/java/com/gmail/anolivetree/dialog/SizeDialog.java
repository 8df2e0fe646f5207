/*
 * Lists SizeManager's preset sizes, optionally followed by an "untouched" entry, and reports the
 * pick through Listener. In advanced mode a custom title holds a checkbox preset from pref, and
 * its state is passed with the chosen size.
 */
package com.gmail.anolivetree.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.SizeManager;

public class SizeDialog {

	public static Dialog createSizeDialog(Context ctx, PrefManager pref, final SizeManager sizeManager, final boolean includeUntouched, final Listener listener){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		CharSequence sizeList[];
		if (includeUntouched) {
			// The click handler treats the last entry as the untouched one, so this list must end
			// with it.
			sizeList = sizeManager.getCharSequenceWithUntouched(ctx.getResources());
		} else {
			sizeList = sizeManager.getCharSequence();
		}

		View titleView = null;
		CheckBox changeOptionCheckBox = null;
		if(pref.getIsAdvancedMode()){
			titleView = LayoutInflater.from(ctx).inflate(R.layout.shrinkoption, null);
			changeOptionCheckBox = (CheckBox) titleView.findViewById(R.id.ChangeSaveOption);
			changeOptionCheckBox.setChecked(pref.getShouldAskOptions());
		}
		
		// Final copies let the anonymous click handler capture the list and checkbox.
		final CharSequence[] sequences = sizeList;
		final CheckBox box = changeOptionCheckBox;
		builder.setItems(sequences, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (includeUntouched && (which == sequences.length - 1)) {
					listener.onUntouchSelected();
				} else {
					// Without advanced mode there is no checkbox, so false is passed.
					boolean changeOptionNow = (box != null ? box.isChecked() : false);
					// which indexes SizeManager's items directly; for example, tapping the first
					// row sends item 0's width and height.
					listener.onSizeSet(sizeManager.getItemWidth(which), sizeManager.getItemHeight(which), changeOptionNow);
				}
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		if (titleView != null) {
			// The custom title is attached after create and only in advanced mode.
			dialog.setCustomTitle(titleView);
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				// Back or outside-touch cancellation reports onCancelled, while item taps dismiss
				// without it.
				listener.onCancelled();
			}
		});
		return dialog;
	}

	public interface Listener{
		public void onSizeSet(int width, int height, boolean changeOptionNow);
		public void onUntouchSelected();
		public void onCancelled();
	}
}
