/*
 * Asks for a custom width and height, prefilled with the given values, and reports them to the
 * Listener only when both parse as positive integers; invalid input shakes the layout and leaves
 * the dialog open.
 */
package com.gmail.anolivetree.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.gmail.anolivetree.R;

public class CustomSizeDialog {

	public static Dialog createCustomSizeDialog(final Context ctx, int initialW, int initialH, final Listener listener){
		final View layout = LayoutInflater.from(ctx).inflate(R.layout.customsize, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(layout).setCancelable(true);
		// The dialog is created before the buttons are wired so their handlers can dismiss it.
		final Dialog customDialog = builder.create();

		// set default size
		final EditText editTextWidth = (EditText) layout.findViewById(R.id.editTextWidth);
		editTextWidth.setText(String.valueOf(initialW));
		final EditText editTextHeight = (EditText) layout.findViewById(R.id.editTextHeight);
		editTextHeight.setText(String.valueOf(initialH));

		Button okButton = (Button) layout.findViewById(R.id.okButton);
		okButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty, non-numeric or out-of-int-range text throws NumberFormatException.
					// Zero or negative values throw too, so "0" by "480" shakes instead of
					// closing.
					int w = Integer.parseInt(editTextWidth.getText().toString());
					int h = Integer.parseInt(editTextHeight.getText().toString());
					if (w <= 0 || h <= 0) {
						throw new Exception();
					}
					// The dialog is dismissed before the callback runs.
					customDialog.dismiss();
					listener.onCustomSizeSet(w, h);
				} catch (Exception e) {
					Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
					layout.startAnimation(shake);
				}
			}
		});
		Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override public void onClick(View v) {
				// Cancelling reports nothing, because this Listener has no cancel method.
				customDialog.dismiss();
			}
		});

		return customDialog;
	}

	public interface Listener{
		public void onCustomSizeSet(int width, int height);
	}

}
