/*
 * Builds a list dialog for picking an output size, taking its labels and dimensions from a
 * SizeManager and reporting the outcome through a SaveOptionListener. When the settings are
 * advanced, an inflated checkbox becomes the dialog's custom title, and its state is passed along
 * with the chosen width and height. With includeUntouched set, the last label is a separate option
 * that goes to onLastItemSelected instead of being looked up as a size.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.gmail.anolivetree.R;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.SizeManager;

public class SaveOptionDialog {
    public static interface SaveOptionListener {
        public void onCancelled();

        public void onItemSelected(int width, int height,
                boolean askSaveOptionNextTime);

        public void onLastItemSelected();
    }

    static public Dialog createSaveDialog(final Context context,
            final Settings settings, final SizeManager sizes,
            final boolean includeUntouched, final SaveOptionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final CharSequence[] labels = includeUntouched ? sizes
                .getCharSequenceWithUntouched(context.getResources()) : sizes
                .getCharSequence();

        View checkboxLayout = null;
        final CheckBox checkBox;
        if (settings.isAdvanced()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            checkboxLayout = inflater.inflate(R.layout.shrinkoption, null);
            checkBox = (CheckBox) checkboxLayout
                    .findViewById(R.id.ChangeSaveOption);
            checkBox.setChecked(settings.isShouldShowOptionsDialog());
        } else {
            checkBox = null;
        }
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With includeUntouched, the extra label sits at the end of the array, so with
                // four labels index 3 calls onLastItemSelected while indices 0 to 2 are looked up
                // in sizes.
                if (includeUntouched && which == labels.length - 1) {
                    listener.onLastItemSelected();
                } else {
                    // Without the advanced checkbox, this flag is always reported as false.
                    boolean askSaveOptionNextTime = false;
                    if (checkBox != null) {
                        askSaveOptionNextTime = checkBox.isChecked();
                    }
                    listener.onItemSelected(sizes.getItemWidth(which),
                            sizes.getItemHeight(which), askSaveOptionNextTime);
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        if (checkboxLayout != null) {
            dialog.setCustomTitle(checkboxLayout);
        }
        // Only a cancel, such as a back press, reaches onCancelled; choosing an item calls
        // dismiss, which does not fire this listener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelled();
            }
        });
        return dialog;
    }
}
