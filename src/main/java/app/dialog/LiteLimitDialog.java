/*
 * Tells the user that a lite-edition limit was reached and offers an upgrade. Every way out of the
 * dialog finishes the activity: the upgrade button, the cancel button and the back key.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.gmail.anolivetree.R;

import config.AppConfig;

/**
 * Dialog which asks a user to upgrade their app.
 */
public class LiteLimitDialog {

    public static Dialog createLiteLimitDialog(final Activity activity) {
        final Resources r = activity.getResources();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title uses the lite name only in the lite store edition, and the full name
        // otherwise.
        builder.setTitle(AppConfig.edition == AppConfig.Edition.PLAYSTORE_LITE? R.string.app_name_lite : R.string.app_name);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(R.string.lite_limitation_dialog_message);
        builder.setPositiveButton(R.string.lite_limitation_dialog_upgrade_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.photoapp"));
                activity.startActivity(intent);

                activity.finish();
            }
        });
        builder.setNegativeButton(r.getString(R.string.shrink_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        
        Dialog dialog = builder.create();

        // Without this, the back key would close the dialog and leave the activity open. This
        // handler finishes the activity, as the cancel button does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });

        return dialog;
    }
}
