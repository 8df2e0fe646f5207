package com.gmail.anolivetree;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.gmail.anolivetree.lib.NamedUri;
import com.gmail.anolivetree.lib.OutputDirStore;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.TempFileCleaner;

import app.dialog.AboutDialog;
import app.dialog.CustomSizeDialog;
import app.dialog.PushSettingDialog;
import app.dialog.ReviewRequestDialog;
import app.notification.NotificationHelper;
import app.stats.DebugLog;
import app.stats.LaunchStats;
import app.tracking.TrackingReporter;
import auth.AuthActivity;
import auth.AuthPreferences;
import binding.MainBinding;
import config.AppConfig;
import feature.DefaultFeatureHooks;
import feature.FeatureHooks;
import com.gmail.anolivetree.push.NotificationUtil;
import com.gmail.anolivetree.push.PushManager;
import permission2.PermissionChecker;
import settings.SettingsBinder;
import settings.SettingsListener;
import com.gmail.anolivetree.shortcut.ShortcutInstaller;
import com.gmail.anolivetree.review.ReviewContext;
import u12b.uecued._0up;

import java.util.Locale;

public class ImageShrinkActivity extends Activity {

    private ProgressDialog progressDialog = null;
    private MainBinding binding;

    private boolean resumed = false;
    private boolean permissionRequestShown = false;
    private boolean relaunchAfterAuth = false;

    private final SettingsListener actionListener = new SettingsListener() {
        @Override
        public void onSizeClicked() {
            showDialog(5);
        }

        @Override
        public void onHowToUse1Clicked() {
            Intent intent = new Intent(ImageShrinkActivity.this, HelpActivity.class);
            intent.putExtra("layout", R.layout.help1);
            startActivity(intent);
        }

        @Override
        public void onDeleteClicked() {
            showDialog(1);
        }

        @Override
        public void onHowToUse2Clicked() {
            Intent intent = new Intent(ImageShrinkActivity.this, HelpActivity.class);
            intent.putExtra("layout", R.layout.help2);
            startActivity(intent);
        }

        @Override
        public void onDirectoryChosen() {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, ShrinkActivity.CODE_PICK_DIRECTORY);
        }
    };
    private Settings settings;
    ReviewContext reviewPrompt;

    /**
     * Returns false for a null intent or a missing "push" extra.
     */
    public static boolean isPushLaunch(Intent intent){
        if (intent == null){
            return false;
        }
        return intent.getBooleanExtra("push", false );
    }


    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        settings.setAdvanced(isChecked);
        showSettingsPanel(isChecked);
    }

    private Dialog createAboutDialog() {
        return AboutDialog.createAboutDialog(this);
    }

    private Dialog createCustomSizeDialog() {
        return CustomSizeDialog.createCustomSizeDialog(
                this,
                settings.getCustomW(),
                settings.getCustomH(),
                (width, height) -> {
                    settings.setCustomSize(width, height);
                    Button customSizeButton = findViewById(R.id.customSizeButton);
                    // The text is read back from settings rather than taken from width and height,
                    // so it shows what was actually stored. Locale.US keeps ASCII digits: 1280 and
                    // 720 give "1280x720".
                    customSizeButton.setText(String.format(Locale.US, "%dx%d", settings.getCustomW(), settings.getCustomH()));
                });
    }

    public Dialog createReviewDialog(int dialogId) {
        return ReviewRequestDialog.createReviewRequestDialog(
                this,
                new ReviewRequestDialog.ReviewRequestListener() {
                    @Override
                    public void onReview() {
                    }

                    @Override
                    public void onLater() {
                        // Dropping the cached dialog lets it be built again the next time it is
                        // shown.
                        removeDialog(dialogId);
                    }
                });
    }

    private Dialog createDeleteConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_confirm)
                .setCancelable(true)
                .setPositiveButton(
                        getResources().getString(R.string.delete_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                DebugLog.info("IS", "doDeleting");
                                // The dialog is kept in a field so the cleaner's callback can
                                // dismiss it through dismissProgress.
                                progressDialog = ProgressDialog.show(ImageShrinkActivity.this, "", getString(R.string.deleting_now), true);
                                final TempFileCleaner cleaner = new TempFileCleaner();
                                cleaner.attach(ImageShrinkActivity.this);
                                cleaner.setListener(new TempFileCleaner.ResultListener() {
                                    @Override
                                    public void onFilesDeleted(int fileCount) {
                                        dismissProgress();
                                        final Context context = getApplicationContext();
                                        String message = String.format(ImageShrinkActivity.this.getString(R.string.files_deleted), fileCount);
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    }
                                });

                                cleaner.execute(0);
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.delete_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        return builder.create();
    }


    private void openExternalLink(final String url) {

        final String message = getString(R.string.external_link_disclaimer);
        // When the disclaimer string is empty, the link opens without a confirmation step.
        if (TextUtils.isEmpty(message)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(
                R.string.external_link_proceed,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
        );
        builder.setNegativeButton(
                R.string.external_link_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // noop.
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Does nothing when no progress dialog was ever shown.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                // dismiss can throw once the activity's window is gone, for example when the
                // cleaner finishes after the activity was destroyed; that case is ignored.
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void setupSwitch() {

        boolean advanced = settings.isAdvanced();

        showSettingsPanel(advanced);

        binding.advancedSwitch.setChecked(advanced);
        // The initial checked state is set before the listener is attached, so restoring it does
        // not call onSwitchChanged and write the value back to settings.
        binding.advancedSwitch.setOnCheckedChangeListener((button,checked) -> onSwitchChanged(button, checked));
    }

    /**
     * Only the panel that is shown gets bound, and it is rebound on every toggle.
     */
    private void showSettingsPanel(boolean advanced) {

        if (advanced) {
            binding.advancedLayout.getRoot().setVisibility(View.VISIBLE);
            binding.easyLayout.getRoot().setVisibility(View.GONE);
            SettingsBinder.bind(this, binding.advancedLayout, settings, actionListener);
        } else {
            binding.advancedLayout.getRoot().setVisibility(View.GONE);
            binding.easyLayout.getRoot().setVisibility(View.VISIBLE);
            SettingsBinder.bindEasyPanel(this, binding.easyLayout, settings, actionListener);
        }
    }

    public Dialog createPushSettingDialog(final int id) {
        // Id 8 is shown from onCreate when the push state is OFF_SHOW, and id 7 from the menu;
        // only 8 sets the first flag.
        return PushSettingDialog.createPushDialog(this, id == 8, true, new PushSettingDialog.PushSettingListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            @TargetApi(33)
            public void onPermissionNeeded() {
                // Managed dialogs are cached per id by showDialog, so removing the dialog makes
                // the next showDialog build a new one.
                removeDialog(id);
                // The answer is read before the request is made, because it changes once the user
                // responds.
                boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        showRationale ? 106 : 105);
            }

            @Override
            public void onSettingChanged() {
                removeDialog(id);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // Request code 100 is the one passed to hooks.onStart and hooks.onStop in onResume;
            // any result other than OK closes the activity.
            case 100: {
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                }
                break;
            }
            case 102: {
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                break;
            }
            case ShrinkActivity.CODE_PICK_DIRECTORY: {
                if (resultCode == Activity.RESULT_OK) {
                    // The tree URI from the picker cannot be queried directly, so it is turned
                    // into the URI of the tree's root document, whose display name is stored with
                    // the selection.
                    Uri treeUri = data.getData();
                    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(
                            treeUri, DocumentsContract.getTreeDocumentId(treeUri));

                    Cursor cursor = null;
                    String displayName = null;
                    try {
                        cursor = getContentResolver().query(docUri, null, null, null, null);
                        cursor.moveToNext();
                        displayName = cursor.getString(cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    OutputDirStore outputDirs = OutputDirStore.getInstance(this);
                    outputDirs.setSelected(new NamedUri(displayName, treeUri.toString()));

                    {
                        int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        // Persisting the read and write grant keeps access to the chosen folder
                        // after the app restarts; without it the stored tree URI would stop
                        // working once the process ends.
                        getContentResolver().takePersistableUriPermission(treeUri, flag);
                    }
                    
                }
                
                // Refresh the directory selectors of both layouts.
                SettingsBinder.bindDirectorySpinner(this, binding.easyLayout.directorySpinner, actionListener);
                // This runs whether or not a folder was picked, and refreshes both panels because
                // either one can become visible later through the switch.
                SettingsBinder.bindDirectorySpinner(this, binding.advancedLayout.directorySpinner, actionListener);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        _0up.up(this);
        
        u12b.uecued.l_2.w(this);

        super.onCreate(savedInstanceState);
        
        // When this flag is set, the launch tracking, launch counting, review scheduling, launch
        // hook and feature hooks in onCreate are all skipped.
        relaunchAfterAuth = getIntent().getBooleanExtra("relaunchAfterAuth", false);

        if (!relaunchAfterAuth) {
            boolean pushLaunch = isPushLaunch(getIntent());
            if (AppConfig.commonUrl != null) {
                // Report the launch analytics source (e.g. from a push notification) for normal launches.
                boolean trackable = pushLaunch && savedInstanceState == null;
                TrackingReporter tracker = new TrackingReporter();
                tracker.sendLaunchEvent(
                        this,
                        tracker.getUuid(this),
                        trackable ? TrackingReporter.LaunchSource.LaunchedFromNotification : TrackingReporter.LaunchSource.NormalLaunch,
                        null
                );
            }
            int launchCount = LaunchStats.getInstance(this).incrementLaunchCount();
            
            // The shortcut broadcast is sent only when incrementLaunchCount returns 0.
            if (launchCount == 0) {
                if (AppConfig.reviewEnabled) {
                    
                    DebugLog.info("IS", "installing shortcut");
                    Intent launch = ShortcutInstaller.createLaunchIntent(this);
                    Intent intent = ShortcutInstaller.createInstallIntent(this, launch);
                    sendBroadcast(intent);
                }
            }
        }
        
        settings = new Settings(this);

        reviewPrompt = new ReviewContext(this, 2110101);
        
        if (!relaunchAfterAuth) {
            // Review scheduling happens only on a fresh create, not on recreation.
            if (savedInstanceState == null) {
                reviewPrompt.countUpLaunchCount( System.currentTimeMillis());
                if (reviewPrompt.shouldFetchConfig()){
                    reviewPrompt.fetchReviewConfigAsync(AppConfig.reviewUrl, new ReviewContext.Listener(){ public void OnConfigFetched() {} });
                }
            }

        }
        FeatureHooks hooks = new DefaultFeatureHooks();

        binding = MainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        setupSwitch();

        boolean launchHandled = false;
        if (savedInstanceState == null) {
            PushManager.IPushManager pushManager = PushManager.getInstance(this);
            PushManager.Status pushState = pushManager.getLocalStatus();
            if (pushState == PushManager.Status.OFF_SHOW) {
                showDialog(8);
            }

            if (!relaunchAfterAuth) {
                // When the hook reports that it handled the launch, the launcher count and the
                // review prompt below are skipped.
                if (hooks.onOptionsItem(this, 102)) {
                    launchHandled = true;
                }
            }
        } else {

            // The key must match the one written in onSaveInstanceState, so that a recreated
            // activity does not ask for the permission a second time.
            permissionRequestShown = savedInstanceState.getBoolean("permissionRequestShownBefore", false);
        }

        if (!launchHandled) {
            LaunchStats.getInstance(this).incrementLaunchFromLauncherCount();
            if (reviewPrompt != null) {
                if (reviewPrompt.shouldRequestReview(System.currentTimeMillis())) {
                    showDialog(11);
                }
            }
        }

        if (!relaunchAfterAuth) {
            hooks.onPause(this);
            hooks.allowsExit(this);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        DebugLog.info("IS", "onCreateDialog");
        switch (id) {
            case 8:
            case 7:
                return createPushSettingDialog(id);
            case 6:
                return createAboutDialog();
            case 1:
                return createDeleteConfirmDialog();
            case 5:
                return createCustomSizeDialog();
            case 11:
                return createReviewDialog(id);
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // Link items with an empty URL are removed, so openExternalLink is only reached for
        // configured URLs.
        if (TextUtils.isEmpty(AppConfig.eulaUrl)) {
            menu.removeItem(R.id.eula);
        }
        if (TextUtils.isEmpty(AppConfig.inquiryUrl)) {
            menu.removeItem(R.id.inquiry);
        }
        if (TextUtils.isEmpty(AppConfig.faqUrl)) {
            menu.removeItem(R.id.faq);
        }

        menu.removeItem(R.id.docomoPrivacyPolicy);

        if (TextUtils.isEmpty(AppConfig.cpPageUrl)) {
            menu.removeItem(R.id.whatsnew);
        }

        if (!AppConfig.customLinkEnabled) {
            menu.removeItem(R.id.push);
        }

        if (AppConfig.edition != AppConfig.Edition.PLAYSTORE_LITE) {
            menu.removeItem(R.id.fullVersion);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.help1: {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("layout", R.layout.help1);
                startActivity(intent);
                return true;
            }
            case R.id.help2: {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("layout", R.layout.help2);
                startActivity(intent);
                return true;
            }
            case R.id.whatsnew:
                openExternalLink(AppConfig.cpPageUrl);
                return true;
            case R.id.faq:
                openExternalLink(AppConfig.faqUrl);
                return true;
            case R.id.inquiry:
                openExternalLink(AppConfig.inquiryUrl);
                return true;
            case R.id.eula:
                openExternalLink(AppConfig.eulaUrl);
                return true;
            case R.id.about:
                showDialog(6);
                return true;
            case R.id.fullVersion:
                final String playStoreUrl = "https://play.google.com/store/apps/details?id=com.gmail.anolivetree";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(playStoreUrl));
                startActivity(intent);
                return true;

            case R.id.push: {

                showDialog(7);
                return true;
            }
            
            case R.id.docomoPrivacyPolicy: {
                FeatureHooks hooks = new DefaultFeatureHooks();
                hooks.onStart(this, false, 101);
                return true;
            }
        }

        // Items not matched by id above are matched by their exact title, so these strings must
        // stay identical to the menu titles.
        String title = item.getTitle().toString();
        switch (title) {
            case "clear review xml pref":
                reviewPrompt.clearAllForDebug();
                Toast.makeText(this, "review pref cleared", Toast.LENGTH_SHORT).show();
                return true;
            case "show debug error Notification":
                NotificationHelper.reportError(this, new RuntimeException("error"));
                return true;
            case "clear all output dirs": {
                OutputDirStore outputDirs = OutputDirStore.getInstance(this);
                outputDirs.clear();
                Toast.makeText(this, "clear all selection", Toast.LENGTH_SHORT).show();
                return true;
            }
            case "clear output dir selection": {
                OutputDirStore outputDirs = OutputDirStore.getInstance(this);
                outputDirs.setSelected(null);
                Toast.makeText(this, "set to null", Toast.LENGTH_SHORT).show();
                return true;
            }
            case "show Lite limitation notification": {
                NotificationHelper.showMultipleShrinkingNotification(this);
                return true;
            }
            case "emulate docomo auth next time": {
                AuthPreferences authPref = new AuthPreferences(this);
                authPref.setNeedLicenseAuthEmulation(true);
                Toast.makeText(this, "next sharing requires auth", Toast.LENGTH_LONG).show();
                return true;
            }
            case "clear docomo auth": {
                FeatureHooks hooks = new DefaultFeatureHooks();
                hooks.onInit(this);
                Toast.makeText(this, "auth cleared", Toast.LENGTH_SHORT).show();
                return true;
            }
            case "clear softbank privacy policy flag": {
                FeatureHooks hooks = new DefaultFeatureHooks();
                hooks.setActive(this, false);
                return true;
            }
            case "clear PushMaker push": {

                PushManager.IPushManager pushManager = PushManager.getInstance(this);
                pushManager.clearStatus();
                Toast.makeText(this, "push status cleared", Toast.LENGTH_SHORT).show();
                return true;
            }
            case "show PushMaker push": {
                NotificationUtil.showNotification(this, "hello", "aaa", "vereq=2110101");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 105 and 106 come from onPermissionNeeded, which picks the code from whether a rationale
        // could be shown before asking.
        if(requestCode == 105 || requestCode == 106) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    PushManager.IPushManager pushManager = PushManager.getInstance(this);
                    
                    pushManager.setLocalStatusOn(this);
                    return;
                }
                // No rationale after a denial means the system will not show the prompt again.
                // Settings opens only for 105: no rationale before and none after means the prompt
                // most likely never appeared. With 106 the user has just refused, so nothing more
                // happens.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    if (requestCode == 105) {
                        // Auto-jump to the Setting
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        // The extra names the package whose notification settings open, given here
                        // as a literal string.
                        intent.putExtra("android.provider.extra.APP_PACKAGE", "com.gmail.anolivetree");
                        // NEW_TASK puts the system settings screen in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // An activity relaunched after auth skips the feature hooks and the auth check and goes
        // straight to the license refresh.
        if (!relaunchAfterAuth) {
            FeatureHooks hooks = new DefaultFeatureHooks();
            // Each branch below that returns also skips the license refresh and the permission
            // request further down.
            if (!hooks.allowsExit(this)) {
                return;
            }

            hooks.onResume(this);

            AuthPreferences authPref = new AuthPreferences(this);
            if (authPref.needsLicenseAuthEmulation()) {
                // The current intent is passed along, and this activity finishes so the auth
                // screen replaces it.
                Intent intent = AuthActivity.createIntent(this, getIntent());
                startActivity(intent);
                finish();
                return;
            }

            if (hooks.isSupported(this)) {
                hooks.onStart(this, true, 100);
                return;
            }
            if (hooks.isAvailable(this)) {
                hooks.onActivityResult(this, getIntent(), false);
                finish();
                return;
            }
            if (hooks.needsUpdate(this)) {
                hooks.onStop(this, true, 100);
                return;
            }
        }

        {

            PushManager.IPushManager pushManager = PushManager.getInstance(this);
            pushManager.syncIfDiffer(this);
        }

        {

            boolean shouldRequestPermission =
                    AppConfig.phoneStatePermissionRequired &&
                    (PermissionChecker.checkOwnPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED);
            if (shouldRequestPermission) {

                // The activity pauses while the system permission prompt is up and resumes after
                // it closes. Without this flag, a denial would trigger a new request on every
                // resume.
                if (!permissionRequestShown) {
                    permissionRequestShown = true;
                    requestPermissions(new String[]{
                            Manifest.permission.READ_PHONE_STATE}, 104);
                }
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved flag is read back in onCreate under the same key.
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("permissionRequestShownBefore", permissionRequestShown);
    }



}
