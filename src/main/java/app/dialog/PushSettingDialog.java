/*
 * Builds the push-notification setting dialog from a layout with On, Off and Off-don't-ask-again
 * buttons. In interrupt mode all three buttons show prompt wording. Otherwise, the current local
 * push status decides whether On or Off is enabled, and the third button is hidden. Each button
 * stores its choice through the PushManager instance and then calls onSettingChanged. Before
 * turning push on, the code checks the notification permission on API 33 and later, and calls
 * onPermissionNeeded if it is missing. No button dismisses the dialog itself, so closing it is
 * left to the listener.
 */
package app.dialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import com.gmail.anolivetree.push.PushManager;

public class PushSettingDialog {

    public interface PushSettingListener {
        void onSettingChanged();

        void onDismissed();

        @TargetApi(33)
        void onPermissionNeeded();
    }

    /**
     * interrupt selects the prompt wording and the third button. canCancel affects only the back
     * key, because touches outside never cancel this dialog.
     */
    public static Dialog createPushDialog(final Activity activity, boolean interrupt, boolean canCancel, final PushSettingListener listener) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(R.layout.push_setting, null);

        final TextView btnOn = (TextView) root.findViewById(R.id.pushOnButton);

        final TextView btnOff = (TextView) root.findViewById(R.id.pushOffButton);
        final TextView btnOffDontAsk = (TextView) root.findViewById(R.id.pushOffDontAskAgain);
        final TextView pushRakurakuUsersNotice = (TextView) root.findViewById(R.id.pushRakurakuUsersNotice);

        if (interrupt) {
            // The tint marks On as the suggested choice. In settings mode it is applied only while
            // On can be pressed.
            btnOn.getBackground().setColorFilter(Color.rgb(60, 74, 255), PorterDuff.Mode.SRC_IN);
            btnOn.setText(R.string.push_interrupt_dialog_button_on);
            btnOff.setText(R.string.push_interrupt_dialog_button_off);
            btnOffDontAsk.setText(R.string.push_interrupt_dialog_button_off_dont_ask_again);
        } else {
            PushManager.IPushManager pushManager = PushManager.getInstance(activity);
            // Any status other than ON, not just OFF, enables On and disables Off.
            if (pushManager.getLocalStatus() == PushManager.Status.ON) {
                // disable button 'On'
                btnOn.setEnabled(false);
                // enable button 'Off'
                btnOff.setEnabled(true);
            } else {
                // enable button 'On'
                btnOn.getBackground().setColorFilter(Color.rgb(60, 74, 255), PorterDuff.Mode.SRC_IN);
                btnOn.setEnabled(true);
                // disable button 'Off'
                btnOff.setEnabled(false);
            }
            btnOn.setText(R.string.push_dialog_button_on);
            btnOff.setText(R.string.push_dialog_button_off);
            btnOffDontAsk.setVisibility(View.GONE);
        }

        btnOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                @SuppressLint("InlinedApi")
                String permission = Manifest.permission.POST_NOTIFICATIONS;
                // The SDK check comes first because POST_NOTIFICATIONS exists only from API 33; on
                // older versions the status is set straight away. If the permission is denied,
                // nothing is stored and onSettingChanged is not called, so the status stays as it
                // was until a later tap after the permission is granted.
                if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    listener.onPermissionNeeded();
                    return;
                }

                PushManager.IPushManager pushManager = PushManager.getInstance(activity);
                pushManager.setLocalStatusOn(activity);

                listener.onSettingChanged();
            }
        });

        btnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PushManager.IPushManager pushManager = PushManager.getInstance(activity);
                pushManager.setLocalStatusOff(activity);

                listener.onSettingChanged();
            }
        });

        btnOffDontAsk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PushManager.IPushManager pushManager = PushManager.getInstance(activity);
                pushManager.setLocalStatusOffDontShowAgain(activity);

                listener.onSettingChanged();
            }
        });

        // The notice view is hidden in both modes.
        pushRakurakuUsersNotice.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.push_dialog_title);

        alertDialogBuilder.setView(root);
        alertDialogBuilder.setCancelable(canCancel);

        Dialog dialog = alertDialogBuilder.create();
        // Only a cancel, meaning the back key when canCancel is true, reaches onDismissed. A
        // dismiss from code does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.onDismissed();
            }
        });
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
