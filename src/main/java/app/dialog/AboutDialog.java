/*
 * Builds the about dialog. It inflates the about layout, fills in a fixed version string and picks
 * the title from the edition. When the upgrade-link flag in the config is set, the dialog gets two
 * buttons that each start an intent aimed at the store page of the current edition: one shares the
 * page as text and one opens it. Otherwise the dialog gets a single OK button that only closes it.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import config.AppConfig;

/**
 * About dialog with version, share and detail buttons.
 */
public class AboutDialog {
    /**
     * The context is the parent of the dialog and is also captured by both click handlers to start
     * their intents, so it must be able to start activities.
     */
    public static Dialog createAboutDialog(final Context context) {
        final Resources r = context.getResources();
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View aboutview = inflater.inflate(R.layout.about, null);

        TextView versionText1 = (TextView)aboutview.findViewById(R.id.version);
        versionText1.setText("2.11.1.01");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only the lite store edition gets the lite name; every other edition value falls through
        // to the full name.
        builder.setTitle(AppConfig.edition == AppConfig.Edition.PLAYSTORE_LITE? R.string.app_name_lite : R.string.app_name);
        builder.setIcon(R.drawable.icon);
        builder.setView(aboutview);

        if (AppConfig.showUpgradeLink) {
            builder.setPositiveButton(r.getString(R.string.aboue_button_share), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    String title;
                    String url;
                    // Only the full store edition shares the full page. Any other edition,
                    // including ones not sold through the store, shares the lite title and page.
                    if (AppConfig.edition == AppConfig.Edition.PLAYSTORE_FULL) {
                        title = r.getString(R.string.app_name);
                        url = "https://play.google.com/store/apps/details?id=com.example.photoapp";
                    } else {
                        title = r.getString(R.string.app_name_lite);
                        url = "https://play.google.com/store/apps/details?id=com.example.photoapp.lite";
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    // The subject holds only the title, while the body repeats the title, then a
                    // CRLF, then the page address, so targets that ignore the subject still get
                    // both.
                    intent.putExtra(Intent.EXTRA_TEXT, title + "\r\n" + url);

                    context.startActivity(intent);

                }
            });
            builder.setNegativeButton(r.getString(R.string.aboue_button_detail), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                    String url;
                    if (AppConfig.edition == AppConfig.Edition.PLAYSTORE_FULL) {
                        url = "https://play.google.com/store/apps/details?id=com.example.photoapp";
                    } else {
                        url = "https://play.google.com/store/apps/details?id=com.example.photoapp.lite";
                    }
                    intent.setData(Uri.parse(url));

                    context.startActivity(intent);
                }
            });
        }
        else {
            // An empty handler is enough, because an AlertDialog button closes the dialog after
            // its click handler runs.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        return builder.create();
    }
}
