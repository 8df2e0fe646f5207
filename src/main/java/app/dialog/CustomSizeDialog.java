/*
 * Shows a dialog with width and height fields filled in from the arguments, and reports a pair of
 * positive integers to the listener. The OK handler is attached only after the dialog is shown, so
 * bad input can shake the view and leave the dialog open instead of closing it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.gmail.anolivetree.R;

/**
 * Dialog for setting a custom shrink size.
 */
public class CustomSizeDialog {

    public interface SizeSelectedListener {
        void onSizeChosen(int width, int height);
    }

    public static Dialog createCustomSizeDialog(Context context,
            int initialWidth, int initialHeight,
            SizeSelectedListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.customsize, null);

        final EditText widthText = (EditText)root.findViewById(R.id.editTextWidth);
        widthText.setText(String.valueOf(initialWidth));
        final EditText heightText = (EditText)root.findViewById((R.id.editTextHeight));
        heightText.setText(String.valueOf(initialHeight));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setView(root);
        dialogBuilder.setCancelable(true);

        // A null listener still creates the button. Its real handler is put in place in the show
        // listener below, because a builder handler would always dismiss the dialog.
        dialogBuilder.setPositiveButton(R.string.custom_ok, /*listener*/ null);
        dialogBuilder.setNegativeButton(R.string.custom_cancel, /*listener*/ null);

        final AlertDialog dialog = dialogBuilder.create();

        // the positive button keeps the dialog open on invalid input
        dialog.setOnShowListener(dialogInterface -> {
            // getButton returns the button only once the dialog is shown, which is why this code
            // runs in the show listener.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Empty text or non-digits throw NumberFormatException, which is caught
                        // below. "0" and negative values parse but fail the next check, so "640"
                        // by "0" also ends in the shake.
                        int width = Integer.parseInt(widthText.getText().toString());
                        int height = Integer.parseInt(heightText.getText().toString());
                        if (width > 0 && height > 0) {
                            // The dialog is dismissed before the listener runs, so the listener
                            // always sees it closed.
                            dialog.dismiss();
                            listener.onSizeChosen(width, height);
                            return;
                        }
                    } catch (Exception e) {
                    }

                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    root.startAnimation(shake);
                }
            });
        });

        return dialog;
    }
}
