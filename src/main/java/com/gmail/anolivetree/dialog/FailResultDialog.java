/*
 * Shows each failed item's path with its error description and offers share-original, retry and
 * cancel buttons, each mapped to one Listener method. Back or outside-touch cancellation also
 * calls onCancelClicked, so both ways out reach the caller the same way.
 */
package com.gmail.anolivetree.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.ShrinkResultTotal.ShrinkResultOne;

public class FailResultDialog {

	public static Dialog createFailResultDialog(final Context ctx, SparseArray<ShrinkResultOne> fails, final Listener listener){
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.error_dialog__title);

		builder.setPositiveButton(R.string.error_dialog__share_original_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onShareOriginalClicked();
			}
		});
		// A null click listener leaves the rows as display-only.
		builder.setAdapter(new FailItemAdapter(ctx, fails), null);
		builder.setNegativeButton(R.string.error_dialog__cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancelClicked();
			}
		});
		builder.setNeutralButton(R.string.error_dialog__retry_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onRetryClicked();
			}
		});

		final AlertDialog dialog = builder.create();
		// Routes cancellation that bypasses the buttons to the same callback as the cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listener.onCancelClicked();
			}
		});

		return dialog;
	}


	/**
	 * Rows follow SparseArray index order via valueAt, not the keys, so position 0 is the entry
	 * with the smallest key.
	 */
	static class FailItemAdapter extends BaseAdapter {

		SparseArray<ShrinkResultOne> fails;
		Context ctx;
		LayoutInflater inflater;

		public FailItemAdapter(Context ctx, SparseArray<ShrinkResultOne> fails){
			this.ctx = ctx;
			this.fails = fails;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override public int getCount() {
			return fails.size();
		}
		@Override public Object getItem(int position) {
			return fails.valueAt(position);
		}
		@Override public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent){
			if(v == null){
				// A new row is inflated only when no recycled view is passed in; reused rows are
				// simply overwritten below.
				v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}

			TextView tv1 = (TextView) v.findViewById(android.R.id.text1);
			TextView tv2 = (TextView) v.findViewById(android.R.id.text2);
			// The first line shows the input path and the second shows the error's
			// context-dependent description.
			tv1.setText(fails.valueAt(position).inInfo.getPath());
			tv2.setText(fails.valueAt(position).error.describe(ctx));

			return v;
		}
	}

	public interface Listener{
		public void onShareOriginalClicked();
		public void onCancelClicked();
		public void onRetryClicked();
	}
}
