/*
 * Edits shrink options in a full-width plain Dialog: quality, file-name type, and whether GPS,
 * date and other data are kept, all prefilled from the ShrinkOption. The shrink button reads the
 * controls back, passes them to onOptionSet and then dismisses. The cancel button and back/outside
 * cancellation both report onCancelled.
 */
package com.gmail.anolivetree.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gmail.anolivetree.ShrinkActivity;
import com.gmail.anolivetree.R;
import shrink.ShrinkOption;

import settings.SettingsBinder;

public class OptionDialog {

	public static Dialog createOptionDialog(final Context ctx, ShrinkOption option, final Listener listener) {
		final Dialog dialog = new Dialog(ctx);

		dialog.setContentView(R.layout.saveoptionwindow);
		dialog.setTitle(R.string.window_title_options);
		// Width fills the screen and height wraps the content; this must follow setContentView.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.QualitySpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				ctx, R.array.Q, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySpinner.setAdapter(adapter);

		// set default quality
		for (int i = 0; i < ShrinkActivity.QUALITY_OPTIONS.length; ++i) {
			// Selects the position whose QUALITY_OPTIONS value equals the current quality, so
			// R.array.Q must list its labels in the same order as QUALITY_OPTIONS; if nothing
			// matches, no selection is set here.
			if (option.quality == ShrinkActivity.QUALITY_OPTIONS[i]) {
				qualitySpinner.setSelection(i);
				break;
			}
		}

		Spinner filenameSpinner = (Spinner) dialog.findViewById(R.id.FilenameSpinner);
		// The trailing 2 is passed through to SettingsBinder unchanged.
		SettingsBinder.bindFilenameSpinner(ctx, filenameSpinner, option.fileNameType, 2);

		CheckBox keepGpsCheckBox = (CheckBox) dialog.findViewById(R.id.KeepGpsCheckBox);
		keepGpsCheckBox.setChecked(option.keepGps);
		CheckBox keepDateCheckBox = (CheckBox) dialog.findViewById(R.id.KeepDateCheckBox);
		keepDateCheckBox.setChecked(option.keepDate);
		CheckBox keepOthers = (CheckBox) dialog.findViewById(R.id.KeepOthersCheckBox);
		keepOthers.setChecked(option.keepOthers);

		Button shrunkButton = (Button) dialog.findViewById(R.id.shrunkButton);
		shrunkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Re-fetches the same views from the dialog, because the outer locals are not
				// captured here.
				Spinner qualitySpinner = (Spinner) dialog.findViewById(R.id.QualitySpinner);
				Spinner filenameSpinner = (Spinner) dialog.findViewById(R.id.FilenameSpinner);
				CheckBox keepGpsCheckBox = (CheckBox) dialog.findViewById(R.id.KeepGpsCheckBox);
				CheckBox keepDateCheckBox = (CheckBox) dialog.findViewById(R.id.KeepDateCheckBox);
				CheckBox keepOthers = (CheckBox) dialog.findViewById(R.id.KeepOthersCheckBox);

				// The selected position indexes QUALITY_OPTIONS directly. The selected
				// file-name item must be a FileNameSpinnerItem, as set up by
				// bindFilenameSpinner.
				listener.onOptionSet(
					ShrinkActivity.QUALITY_OPTIONS[qualitySpinner.getSelectedItemPosition()],
					keepGpsCheckBox.isChecked(),
					keepDateCheckBox.isChecked(),
					keepOthers.isChecked(),
					((SettingsBinder.FileNameSpinnerItem)filenameSpinner.getSelectedItem()).filenameType
				);
				// Unlike the custom-size dialog, this one dismisses only after the callback
				// returns.
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss does not fire the OnCancelListener, so onCancelled is reported once per
				// cancel-button press.
				listener.onCancelled();
				dialog.dismiss();
			}
		});

		// Back key or outside touch reports cancellation here.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listener.onCancelled();
			}
		});

		return dialog;
	}

	public interface Listener{
		public void onOptionSet(int quality, boolean keepGps, boolean keepDate, boolean keepOthers, int filenameType);
		public void onCancelled();
	}

}
