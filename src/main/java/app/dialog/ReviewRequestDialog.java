/*
 * Asks the user to review the app, with a don't-ask-again checkbox, and records each outcome in a
 * ReviewContext limiter and a tracking event. The review button marks the limiter as rated, sends
 * the event, calls onReview and then opens the app page. The not-now button may mark
 * don't-show-again and then calls onLater. A back-key cancel only sends the event and calls
 * onLater. The checkbox state is sent with every event, even in the cases where it changes
 * nothing.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import app.tracking.TrackingReporter;
import config.AppConfig;
import com.gmail.anolivetree.review.ReviewContext;

public class ReviewRequestDialog {
    public interface ReviewRequestListener {
        void onReview();
        void onLater();
    }

    public static Dialog createReviewRequestDialog(final Activity activity, final ReviewRequestListener listener) {
        final ReviewContext rateLimiter = new ReviewContext(activity, 2110101);
        final TrackingReporter trackingReporter = new TrackingReporter();

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View root = inflater.inflate(R.layout.review_request, null);

        TextView text1 = (TextView) root.findViewById(R.id.text1);
        // Both texts put the full app name into their format strings, whatever the edition.
        text1.setText(activity.getResources().getString(R.string.review_request_text1, activity.getResources().getString(R.string.app_name)));

        TextView text2 = (TextView) root.findViewById(R.id.text2);
        text2.setText(activity.getResources().getString(R.string.review_request_text2, activity.getResources().getString(R.string.app_name)));

        final CheckBox dontAskAgain = (CheckBox) root.findViewById(R.id.dontAskAgain);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setView(root);
        alertDialogBuilder.setPositiveButton(R.string.review_request_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                rateLimiter.markRated();
                trackingReporter.sendReviewEvent(trackingReporter.getUuid(activity), TrackingReporter.ReviewAction.ReviewNowClicked, dontAskAgain.isChecked());

                // onReview runs before the page opens. If the launch fails, onLater follows, so a
                // listener can receive both calls, in that order.
                listener.onReview();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.appLinkUrl));
                // The page opens in a new task rather than on top of this activity's task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A launch failure, such as no app handling the link, goes on as "not now". By
                // then the limiter has been reset and the event sent.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    listener.onLater();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.review_request_button_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An unchecked box leaves the limiter untouched. The review button above ignores
                // the box as far as the limiter is concerned.
                if (dontAskAgain.isChecked()) {
                    rateLimiter.markDontShowAgain();
                }
                trackingReporter.sendReviewEvent(trackingReporter.getUuid(activity), TrackingReporter.ReviewAction.ReviewLaterClicked, dontAskAgain.isChecked());

                listener.onLater();
            }
        });

        Dialog dialog = alertDialogBuilder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // The box state is reported here, but unlike the not-now button it is not stored
                // in the limiter.
                trackingReporter.sendReviewEvent(trackingReporter.getUuid(activity), TrackingReporter.ReviewAction.ReviewCancelled, dontAskAgain.isChecked());

                listener.onLater();
            }
        });
        // Touches outside are ignored, so a cancel can come only from the back key.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
