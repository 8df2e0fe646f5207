/*
 * Lets the user change the save options of a shrink: the quality, the filename style and which
 * metadata to keep. The controls start from the given ShrinkOption, which is only read. OK reports
 * all current values in a single onSave call, and both the cancel button and the back key end in
 * onSaveCancelled.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.gmail.anolivetree.R;

import settings.SettingsBinder;
import shrink.ShrinkOption;

public class SaveOptionsDialog {

    public interface SaveOptionsListener {
        void onSave(int quality, boolean keepGps, boolean keepDate, boolean keepOthers, int filenameType);
        void onSaveCancelled();
    }

    public static Dialog createSaveOptionsDialog(Context context,
            ShrinkOption shrinkOption,
            SaveOptionsListener listener) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View optionWindowView = inflater.inflate(R.layout.saveoptionwindow, null);

        final Spinner qualitySpinner = (Spinner) optionWindowView.findViewById(R.id.QualitySpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context,
                R.array.Q,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        qualitySpinner.setAdapter(adapter);
        // Spinner position i stands for QUALITY_VALUES[i], so R.array.Q must list the same count
        // of entries in the same order. For example, a quality of 95 selects position 2, while a
        // value not in the table, such as 90, leaves the spinner at its default position.
        for (int i=0; i< QUALITY_VALUES.length; i++) {
            if (shrinkOption.quality == QUALITY_VALUES[i]) {
                qualitySpinner.setSelection(i);
                break;
            }
        }

        final Spinner filenameSpinner = (Spinner)optionWindowView.findViewById(R.id.FilenameSpinner);
        // SettingsBinder fills and preselects the filename spinner. Its items are
        // FileNameSpinnerItem objects, which the OK handler casts back to read the type.
        SettingsBinder.bindFilenameSpinner(context, filenameSpinner, shrinkOption.fileNameType, 2);

        final CheckBox keepGpsCheckBox = (CheckBox) optionWindowView.findViewById(R.id.KeepGpsCheckBox);
        keepGpsCheckBox.setChecked(shrinkOption.keepGps);

        final CheckBox keepDateCheckBox = (CheckBox) optionWindowView.findViewById(R.id.KeepDateCheckBox);
        keepDateCheckBox.setChecked(shrinkOption.keepDate);

        final CheckBox keepOthersCheckBox = (CheckBox) optionWindowView.findViewById(R.id.KeepOthersCheckBox);
        keepOthersCheckBox.setChecked(shrinkOption.keepOthers);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.window_title_options);
        builder.setView(optionWindowView);
        builder.setPositiveButton(R.string.shrink_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The selected position indexes QUALITY_VALUES directly, which depends on the
                // ordering rule above.
                listener.onSave(QUALITY_VALUES[qualitySpinner.getSelectedItemPosition()],
                        keepGpsCheckBox.isChecked(),
                        keepDateCheckBox.isChecked(),
                        keepOthersCheckBox.isChecked(),
                        ((SettingsBinder.FileNameSpinnerItem)filenameSpinner.getSelectedItem()).filenameType
                );
            }
        });
        builder.setNegativeButton(R.string.shrink_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onSaveCancelled();
            }
        });
        // This listener is set on the builder, so the created dialog carries it. It covers the
        // back key, because touches outside are turned off below.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onSaveCancelled();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Qualities in spinner order, from 75 at position 0 to 100 at position 3.
     */
    public final static int[] QUALITY_VALUES = new int[]{75, 85, 95, 100};
}
