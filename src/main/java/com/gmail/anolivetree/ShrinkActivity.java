/*
 * Runs a numbered state machine that shrinks the images handed in through an intent's stream
 * extras, then returns them to the caller or shares them. onCreate reads the launch type, restores
 * or builds the options, and calls startNextStep. Each dialog callback, activity result and
 * shrink-service event then sets the state field and calls startNextStep again. The steps are:
 * choose an output directory (1), set size and save options (2), run the shrink service (3),
 * handle failures (4), pick a share target (5), offer a review (6, 7) and deliver (8); state 10
 * shows only a limit dialog. onSaveInstanceState and restoreState carry the state, options, job
 * id, request, result and launch intent across recreation, so a running job can be reattached.
 */
package com.gmail.anolivetree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.widget.Toast;

import app.dialog.ErrorDialog;
import app.dialog.LiteLimitDialog;
import app.dialog.ReviewRequestDialog;
import app.dialog.SaveOptionDialog;
import app.dialog.SaveOptionsDialog;
import app.dialog.ShareTargetDialog;
import app.notification.NotificationHelper;
import org.parceler.Parcels;
import app.stats.DebugLog;
import app.stats.LaunchStats;
import app.tracking.TrackingReporter;
import auth.AuthActivity;
import auth.AuthPreferences;
import config.AppConfig;
import feature.DefaultFeatureHooks;
import feature.FeatureHooks;
import com.gmail.anolivetree.push.PushManager;
import com.gmail.anolivetree.lib.NamedUri;
import com.gmail.anolivetree.lib.OutputDirStore;
import com.gmail.anolivetree.lib.Settings;
import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import com.gmail.anolivetree.lib.SizeManager;
import com.gmail.anolivetree.lib.TempFileCleaner;
import com.gmail.anolivetree.licenseemu.GrantPermissionPreserveService;
import com.gmail.anolivetree.shortcut.ShortcutInstaller;
import shrink.ShrinkOption;
import com.gmail.anolivetree.shrinker.ShrinkServiceWrapper;
import com.gmail.anolivetree.review.ReviewContext;

import java.util.ArrayList;

/**
 * Receives the shrink-service events through ShrinkServiceWrapper.Listener. Progress and started
 * events are ignored unless state is 3; done and no-such-job events act in any state.
 */
public class ShrinkActivity extends Activity implements ShrinkServiceWrapper.Listener {

    /**
     * Indexed by settings.getDayIdx() in advanced mode. The value -1 skips the temp-file cleanup
     * in state 2. The others are whole days in seconds, e.g. index 2 gives 2 * 24 * 60 * 60 =
     * 172800.
     */
    public static final int[] AGE_OPTIONS_SECONDS = new int[] {
            -1,
            1 * 24 * 60 * 60,
            2 * 24 * 60 * 60,
            3 * 24 * 60 * 60,
            7 * 24 * 60 * 60
    };

    /**
     * Indexed by settings.getQualityIdx() in advanced mode; easy mode sets 95 directly instead of
     * reading this table.
     */
    public static final int[] QUALITY_OPTIONS = new int[] {
            75, 85, 95, 100
    };

    /**
     * Created in onCreate before any option or dialog is built; isAdvanced() picks between the
     * advanced and easy paths throughout.
     */
    private Settings settings;
    /**
     * Advanced size list built with the custom width and height from settings; initShrinkOption
     * indexes it with getSize() - 1.
     */
    private SizeManager presetsWithSize;
    /**
     * Easy size list, offered by the size dialog when settings are not advanced.
     */
    private SizeManager presetsDefault;
    /**
     * Options handed to the shrink service; built by initShrinkOption or restored, then filled in
     * further by the size and save-options dialogs.
     */
    private ShrinkOption shrinkOption;
    /**
     * When false, state 2 stops at the size dialog before anything else.
     */
    private boolean isSizeSet;
    /**
     * When true, state 2 shows the save-options dialog; onSave clears it so the flow can pass.
     */
    private boolean changeOptionNow;
    /**
     * Inputs of the current run: built from the intent when state 2 completes, or replaced by the
     * failed items on retry.
     */
    private ShrinkRequest shrinkRequest;

    /**
     * Created in onCreate with a fixed number; state 6 asks it whether the review dialog should
     * appear.
     */
    ReviewContext reviewPrompt;
    /**
     * Compared in state 8 with the shrink launch count, so the lite notification fires exactly on
     * the 20th or 50th launch.
     */
    final int tierSmallCount = 20;
    final int tierLargeCount = 50;
    final int tierMediumCount = 30;

    /**
     * Current step number read by startNextStep; it starts at 1 and is saved and restored with the
     * instance state.
     */
    private int state = 1;
    /**
     * Must be non-null before states 4 and 5, which throw otherwise; it is set by onShrinkDone, by
     * the pass-through choice or by restoreState.
     */
    private ShrinkResultTotal result = null;
    /**
     * Zero means no job is attached. onShrinkStarted sets it, and it is cleared after completion
     * or retry. It decides whether state 3 starts or reattaches a job, and whether onDestroy
     * cleans the job up or only detaches from it.
     */
    private long jobId = 0L;
    /**
     * Intent used in state 8: either a result intent carrying the successful uris, or the target
     * intent chosen in the share dialog.
     */
    private Intent launchIntent = null;
    private ProgressDialog progressDialog = null;
    /**
     * Read from the intent extra in onCreate. When true, launch tracking, the auth checks and the
     * feature hooks in onCreate and onResume are skipped.
     */
    private boolean relaunchAfterAuth = false;

    /**
     * Derived from the intent by getLaunchType. It decides whether state 8 returns a result or
     * starts another activity, and whether the size dialog offers pass-through.
     */
    public enum LaunchType {
        LAUNCH_TYPE_UNKNOWN,
        LAUNCH_TYPE_SHRINK_AND_SEND,
        LAUNCH_TYPE_SHRINK_AND_RETURN
    }

    /**
     * A single EXTRA_STREAM Uri takes priority; otherwise the list extra is used. The method
     * returns an empty list rather than null, so callers can take size() directly; e.g. a share of
     * one image yields a list of one.
     */
    public static ArrayList<Uri> getStreamUris(Intent intent) {
        Uri singleImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        ArrayList<Uri> uris;
        if (singleImageUri != null) {
            uris = new ArrayList<Uri>();
            uris.add(singleImageUri);
        } else {
            uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris == null) {
                uris = new ArrayList<Uri>();
            }
        }

        return uris;
    }

    /**
     * Positive button of the directory dialog. The picked tree comes back through onActivityResult
     * under CODE_PICK_DIRECTORY.
     */
    private void openDocumentTree(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, CODE_PICK_DIRECTORY);
    }

    /**
     * Declining or cancelling the directory dialog ends the activity, since state 1 cannot pass
     * without an output path.
     */
    private void finishOnNegative(DialogInterface dialog, int which) {
        finish();
    }

    private void finishOnCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Shrink-and-return packs the successful uris into a result intent and goes straight to state
     * 6, skipping the share dialog. Its data field takes the first uri, so at least one success is
     * expected here. Other launch types go to state 5 to choose a share target. The progress
     * dialog is dismissed after the next step has been started.
     */
    private void onAllShrinkDone() {
        LaunchType launchType = getLaunchType(getIntent());
        if (launchType == LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {
            ArrayList<Uri> uris = result.getSuccessUris();
            Intent intent = new Intent();
            intent.setData(uris.get(0));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            launchIntent = intent;
            state = 6;
        } else {
            state = 5;
        }
        startNextStep();
        dismissProgress();
    }

    /**
     * Reads the same keys that onSaveInstanceState writes; "uris" holds the ShrinkRequest and
     * "appLaunchIntent" the launch intent. It runs before startNextStep, so the restored state and
     * jobId choose the resumed step.
     */
    private void restoreState(Bundle savedState) {
        shrinkOption = (ShrinkOption)savedState.getSerializable("shrinkOption");
        isSizeSet = savedState.getBoolean("isSizeSet");
        changeOptionNow = savedState.getBoolean("changeOptionNow");
        state = savedState.getInt("state");
        jobId = savedState.getLong("jobId", 0L);
        shrinkRequest = (ShrinkRequest) Parcels.unwrap(savedState.getParcelable("uris"));
        result = (ShrinkResultTotal) Parcels.unwrap(savedState.getParcelable("result"));
        launchIntent = savedState.getParcelable("appLaunchIntent");
    }

    /**
     * Any exception from dismiss is dropped, so both completion and onDestroy continue past it.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the share dialog from settings, the intent's MIME type and the current result.
     * Cancelling finishes the activity, while a ready intent moves the flow to state 6.
     */
    private Dialog createShareDialog() {
        Dialog shareDialog = ShareTargetDialog.createShareDialog(this, settings,
                getIntent().getType(), this.result, new ShareTargetDialog.ShareResultListener() {
                    @Override
                    public void onCancelled() {
                        finish();
                    }

                    @Override
                    public void onIntentReady(Intent launchIntent) {
                        ShrinkActivity.this.launchIntent = launchIntent;
                        state = 6;
                        // Posted to the handler so that the dialog is removed and the next step
                        // starts after this callback returns, not from inside the dialog's own
                        // listener.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(SHOW_DIALOG_FOR_SHARE);
                                startNextStep();
                            }
                        });
                    }
                });
        return shareDialog;
    }

    /**
     * Offers three choices. Sharing the originals converts the failures into successes and
     * continues as if all had succeeded. Retry runs only the failed items again. Cancel ends the
     * activity.
     */
    private Dialog createFailDialog() {
        return ErrorDialog.createErrorDialog(this, result.getFails(),
                new ErrorDialog.ErrorActionListener() {
                    @Override
                    public void onShareOriginal() {
                        ShrinkActivity.this.result.convertFailToSuccess();
                        onAllShrinkDone();
                    }

                    @Override
                    public void onErrorCancelled() {
                        finish();
                    }

                    @Override
                    public void onRetry() {
                        // removeDialog drops the cached dialog, so a later failure builds a new
                        // one from the new result instead of reusing this one.
                        removeDialog(SHOW_DIALOG_FOR_FAIL);
                        ShrinkActivity.this.shrinkRequest = ShrinkActivity.this.result.popFailsForRetry();
                        state = 3;
                        // Resetting jobId makes state 3 start a new service job instead of
                        // reattaching to the finished one.
                        jobId = 0;
                        startNextStep();
                    }
                });
    }

    /**
     * Writes the chosen quality, file name type and metadata flags into shrinkOption. Clearing
     * changeOptionNow lets state 2 continue past this dialog on the next startNextStep.
     */
    private Dialog createOptionDialog() {
        return SaveOptionsDialog.createSaveOptionsDialog(ShrinkActivity.this, shrinkOption,
                new SaveOptionsDialog.SaveOptionsListener() {
            @Override
            public void onSaveCancelled() {
                finish();
            }

            @Override
            public void onSave(final int quality, final boolean keepGps, final boolean keepDate,
                               final boolean keepOthers, final int fileNameType) {
                ShrinkActivity.this.shrinkOption.quality = quality;
                ShrinkActivity.this.shrinkOption.fileNameType = fileNameType;
                ShrinkActivity.this.shrinkOption.keepOthers = keepOthers;
                ShrinkActivity.this.shrinkOption.keepGps = keepGps;
                ShrinkActivity.this.shrinkOption.keepDate = keepDate;
                changeOptionNow = false;
                startNextStep();
            }
        });
    }

    /**
     * Explains why a directory is needed before shrinking; the buttons and cancel are routed to
     * the helper methods above.
     */
    private Dialog createDirectoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.choose_directory_explanation)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.choose_diretory),
                        (dialog, id) -> openDocumentTree(dialog, id))
                .setNegativeButton(getResources().getString(R.string.custom_cancel),
                        (dialog, id) -> finishOnNegative(dialog, id))
                .setOnCancelListener( dialog -> finishOnCancel(dialog));
        return builder.create();
    }

    /**
     * dialogId is passed in so that onLater removes the dialog under the same id that showDialog
     * used.
     */
    private Dialog createReviewDialog(int dialogId) {
        return ReviewRequestDialog.createReviewRequestDialog(this,
                new ReviewRequestDialog.ReviewRequestListener() {
                    @Override
                    public void onLater() {
                        // Later goes straight to delivery. Review only moves to state 7, and
                        // onResume advances 7 to 8 when the user returns. Both act only while in
                        // state 6, and later also in state 7, when the store could not be opened.
                        removeDialog(dialogId);
                        if (state == 6 || state == 7) {
                            state = 8;
                            startNextStep();
                        }
                    }

                    @Override
                    public void onReview() {
                        if (state == 6) {
                            state = 7;
                        }
                    }
                });
    }

    /**
     * Lists the advanced or easy sizes depending on settings. The pass-through entry is offered
     * only for shrink-and-send. A normal choice sets the size and whether the save-options dialog
     * follows. The last item skips shrinking entirely: it builds a pass-through result from the
     * original stream uris and MIME type and jumps to state 5.
     */
    private Dialog createSizeDialog() {
        SizeManager sizeOptions = settings.isAdvanced() ? presetsWithSize : presetsDefault;
        boolean showPassThrough = (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND);
        return SaveOptionDialog.createSaveDialog(this, settings, sizeOptions, showPassThrough,
                new SaveOptionDialog.SaveOptionListener() {
                    @Override
                    public void onCancelled() {
                        finish();
                    }

                    @Override
                    public void onItemSelected(int width, int height, boolean askSaveOptionNextTime) {
                        ShrinkActivity.this.shrinkOption.width = width;
                        ShrinkActivity.this.shrinkOption.height = height;
                        isSizeSet = true;
                        // The checkbox value lands in changeOptionNow, so true sends state 2 to
                        // the save-options dialog next.
                        changeOptionNow = askSaveOptionNextTime;
                        startNextStep();
                    }

                    @Override
                    public void onLastItemSelected() {
                        ShrinkActivity.this.result = ShrinkResultTotal.newInstancePassThrough(
                                new ShrinkRequest(getStreamUris(getIntent())),
                                getIntent().getType());
                        state = 5;
                        startNextStep();
                    }
                });
    }

    /**
     * An intent with any extras counts as a launch: action "shrink_and_return" selects return and
     * every other action selects send. An intent without extras is unknown, and onCreate finishes
     * on it. For example, a send action with EXTRA_STREAM yields LAUNCH_TYPE_SHRINK_AND_SEND.
     */
    public static LaunchType getLaunchType(Intent intent) {
        LaunchType ret = LaunchType.LAUNCH_TYPE_UNKNOWN;
        if (intent.getExtras() != null) {
            String action = intent.getAction();
            if ("shrink_and_return".equals(action)) {
                ret = LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN;
            } else {
                ret = LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND;
            }
        }
        return ret;
    }

    /**
     * Advanced mode takes each option from settings. Easy mode fixes quality 95, drops all
     * metadata, uses file name type 1, skips cleanup and maps easy sizes 1 to 3 to fixed
     * dimensions. Both modes take the output path from OutputDirStore. State, jobId and result are
     * reset so the flow starts fresh at state 1.
     */
    protected void initShrinkOption() {
        shrinkOption = new ShrinkOption();
        if (settings.isAdvanced()) {
            shrinkOption.ageSeconds = AGE_OPTIONS_SECONDS[settings.getDayIdx()];
            shrinkOption.outputPath = OutputDirStore.getInstance(this).getSelected();
            shrinkOption.quality = QUALITY_OPTIONS[settings.getQualityIdx()];
            shrinkOption.keepGps = settings.isKeepGps();
            shrinkOption.keepDate = settings.isKeepDate();
            shrinkOption.keepOthers = settings.isKeepOthers();
            shrinkOption.fileNameType = settings.getFileNameType();

            if (settings.isSizeUnset()) {
                isSizeSet = false;
            } else {
                // The stored size is one-based against the preset list, e.g. a stored 3 reads
                // preset index 2.
                final int idx = settings.getSize() - 1;
                shrinkOption.width = presetsWithSize.getItemWidth(idx);
                shrinkOption.height = presetsWithSize.getItemHeight(idx);
                isSizeSet = true;
            }
            changeOptionNow = settings.isShouldShowOptionsDialog();
        } else {
            shrinkOption.ageSeconds = -1;
            shrinkOption.outputPath = OutputDirStore.getInstance(this).getSelected();
            shrinkOption.quality = 95;
            shrinkOption.keepOthers = false;
            shrinkOption.keepGps = false;
            shrinkOption.keepDate = false;
            shrinkOption.fileNameType = 1;

            // The default case is grouped with case 0, so an unexpected value leaves the size
            // unset and state 2 asks for it.
            switch (settings.getEasySize()) {
                default:
                case 0:
                    isSizeSet = false;
                    break;
                case 1:
                    shrinkOption.width = 320;
                    shrinkOption.height = 240;
                    isSizeSet = true;
                    break;
                case 2:
                    shrinkOption.width = 640;
                    shrinkOption.height = 480;
                    isSizeSet = true;
                    break;
                case 3:
                    shrinkOption.width = 1024;
                    shrinkOption.height = 768;
                    isSizeSet = true;
                    break;
            }
            // Easy mode never opens the save-options dialog on its own.
            changeOptionNow = false;
        }
        state = 1;
        jobId = 0L;
        result = null;
    }

    @Override
    public void onShrinkProgress(ShrinkResultTotal total) {
        DebugLog.info(LOG_TAG_SHRINK_DIALOG, "EVENT PROGRESS");
        if (state != 3) {
            DebugLog.info(LOG_TAG_SHRINK_DIALOG, "current state is not shrinking but " + state + ". ignore the event");
            return;
        }

        DebugLog.info(LOG_TAG_SHRINK_DIALOG, total.toString());
        // Update the progress of the shrinking
        progressDialog.setProgress(total.numFinished());
    }

    @Override
    public void onShrinkDone(ShrinkResultTotal total) {
        DebugLog.info(LOG_TAG_SHRINK_DIALOG, "finished processing all files");
        ShrinkServiceWrapper.cleanup(this, jobId);
        jobId = 0L;

        result = total;
        if (total.numFail() > 0) {
            state = 4;
            startNextStep();
            dismissProgress();
            return;
        }

        if (total.numFinished() == 1 && total.numSuccess() == 1) {
            Toast.makeText(ShrinkActivity.this,
                    getString(R.string.reduced_size) + total.getTotalBytes() / 1024 + "KB",
                    Toast.LENGTH_LONG)
                    .show();
        }

        onAllShrinkDone();
    }

    @Override
    public void onShrinkErrorNoSuchJob() {
        DebugLog.info(LOG_TAG_SHRINK_DIALOG, "EVENT_NO_SUCH_JOB service killed? exit.");
        finish();
    }

    @Override
    public void onShrinkStarted(long id) {
        if (state != 3) {
            DebugLog.info(LOG_TAG_SHRINK_DIALOG, "current state is not shrinking but " + state + ". ignore the event");
            return;
        }

        if (jobId != 0) {
            DebugLog.info(LOG_TAG_SHRINK_DIALOG, "jobId is already set?? overwrite " + id +" with a new one");
        }
        jobId = id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity. onActivityResult");
        switch (requestCode) {
            case CODE_DOCOMO_AUTH:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                FeatureHooks feature = new DefaultFeatureHooks();
                if (feature.isAvailable(this)) {
                    return;
                }
                DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity. need docomo auth=false. call doNextJob");
                break;
            case CODE_FEATURE_NOTICE:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                break;
            case CODE_PICK_DIRECTORY:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }
                // The tree uri is resolved to its root document, which is queried to obtain a
                // display name to store next to the uri.
                Uri treeUri = data.getData();
                Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                        DocumentsContract.getTreeDocumentId(treeUri));
                Cursor cursor = null;
                String displayName;
                try {
                    cursor = getContentResolver().query(docUri, null, null, null, null);
                    cursor.moveToNext();
                    displayName = cursor.getString(
                            cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                OutputDirStore.getInstance(this).setSelected(new NamedUri(displayName, treeUri.toString()));
                // A persistable read and write grant lets later launches write to the directory
                // without picking it again.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Updating outputPath lets state 1 pass in the startNextStep call that follows.
                shrinkOption.outputPath = OutputDirStore.getInstance(this).getSelected();
                break;
            default:
                return;
        }

        startNextStep();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity onCreate");
        relaunchAfterAuth = getIntent().getBooleanExtra("relaunchAfterAuth", false);

        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity relaunchAfterAuth=" + relaunchAfterAuth);
        if (!relaunchAfterAuth){
            if (AppConfig.commonUrl != null) {
                TrackingReporter reporter = new TrackingReporter();
                reporter.sendLaunchEvent(this, reporter.getUuid(this), TrackingReporter.LaunchSource.NormalLaunch, null);
            }
            int launchCount = LaunchStats.getInstance(this).incrementLaunchCount();
            // The shortcut install broadcast is sent only when incrementLaunchCount returns 0 and
            // reviews are enabled in config.
            if (launchCount == 0 && AppConfig.reviewEnabled) {
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "installing shortcut");
                Intent intent = ShortcutInstaller.createInstallIntent(this, ShortcutInstaller.createLaunchIntent(this));
                sendBroadcast(intent);
            }
        }

        settings = new Settings(this);
        presetsWithSize = SizeManager.createRuntimeAdvanced(getResources(),
                settings.getCustomW(), settings.getCustomH());
        presetsDefault = SizeManager.createRuntimeEasy(getResources());

        LaunchType launchType = getLaunchType(getIntent());
        if (launchType == LaunchType.LAUNCH_TYPE_UNKNOWN) {
            DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity. launchType is unknown");
            finish();
            return;
        }
        reviewPrompt = new ReviewContext(this, 2110101);
        // The review launch count and config fetch happen only on a fresh creation, so recreation
        // after rotation does not count again.
        if (savedInstanceState == null) {
            reviewPrompt.countUpLaunchCount(System.currentTimeMillis());
            if (reviewPrompt.shouldFetchConfig()) {
                reviewPrompt.fetchReviewConfigAsync(AppConfig.reviewUrl, new ReviewContext.Listener() { public void OnConfigFetched() {} });
            }
        }

        FeatureHooks feature = new DefaultFeatureHooks();
        switch (launchType) {
            case LAUNCH_TYPE_SHRINK_AND_SEND:
            case LAUNCH_TYPE_SHRINK_AND_RETURN:
                final ArrayList<Uri> uris = getStreamUris(getIntent());
                if (!relaunchAfterAuth) {
                    AuthPreferences authPref = new AuthPreferences(this);
                    // When license auth emulation is needed, this instance starts the grant
                    // service and AuthActivity with the original intent, then finishes so that the
                    // auth flow takes over.
                    if (authPref.needsLicenseAuthEmulation()){
                        final Intent serviceIntent = GrantPermissionPreserveService.createGrantIntent(this, getIntent());
                        startService(serviceIntent);
                        Intent intent = AuthActivity.createIntent(this, getIntent());
                        startActivity(intent);
                        finish();
                        return;
                    }
                }

                if (uris.size() > 1) {
                    LaunchStats.getInstance(this).markMultipleImageShrinkingUsed();
                }
                final boolean fullEdition = AppConfig.fullEdition;
                // For example, 4 images outside the full edition go to state 10, which shows only
                // the limit dialog; shrinkOption is never built on that path.
                if (!fullEdition && uris.size() > 3) {
                    state = 10;
                    startNextStep();
                }
                else {
                    LaunchStats.getInstance(this).incrementLaunchForShrinking();
                    // A saved bundle resumes the interrupted step with its job id; otherwise
                    // options come fresh from settings.
                    if (savedInstanceState != null) {
                        restoreState(savedInstanceState);
                    } else {
                        initShrinkOption();
                    }
                    if (!relaunchAfterAuth) {
                        // Nothing starts here while the feature hook reports support; onResume
                        // then runs that path.
                        if (!feature.isSupported(this)) {
                            if (feature.isAvailable(this)) {
                                DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity onCreate. needDocomoAuth. start auth activity");
                                feature.onActivityResult(this, getIntent(), false);
                                DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity onCreate. call finish");
                                finish();
                                break;
                            }
                            boolean startShrink = true;
                            if (feature.needsUpdate(this)) {
                                startShrink = false;
                            }

                            // The notice is considered only for a fresh shrink-and-send. If the
                            // hook reports it showed one, the flow waits for the
                            // CODE_FEATURE_NOTICE result, and onActivityResult calls startNextStep
                            // on OK.
                            if (startShrink && savedInstanceState == null && launchType == LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND) {
                                boolean showShare = feature.onOptionsItem(this, CODE_FEATURE_NOTICE);
                                if (showShare) {
                                    startShrink = false;
                                }
                            }

                            if (startShrink) {
                                startNextStep();
                            }
                        }
                    }
                    else {
                        // A relaunch after auth skips every hook and starts the flow at once.
                        startNextStep();
                    }

                    if (!relaunchAfterAuth) {
                        feature.onPause(this);
                        feature.allowsExit(this);
                    }
                }
                break;
            default:
                finish();
                return;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        DebugLog.info(LOG_TAG_SHRINK_DIALOG, "onCreateDialog");
        switch (id) {
            case SHOW_DIALOG_FOR_REVIEW:
                return createReviewDialog(id);
            case SHOW_DIALOG_FOR_SHARE:
                return createShareDialog();
            case SHOW_DIALOG_FOR_FAIL:
                return createFailDialog();
            case SHOW_DIALOG_FOR_OPTION:
                return createOptionDialog();
            case SHOW_DIALOG_TO_CHOOSE_DIRECTORY:
                return createDirectoryDialog();
            case SHOW_DIALOG_TO_SIZE_OPTION:
                return createSizeDialog();
            case SHOW_DIALOG_FOR_LITE_LIMIT:
                return LiteLimitDialog.createLiteLimitDialog(this);
            default:
                return null;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity. onDestroy");
        dismissProgress();
        if (jobId != 0) {
            if (isFinishing()) {
                ShrinkServiceWrapper.cleanup(this, jobId);
            } else {
                ShrinkServiceWrapper.setListener(this, jobId, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity. onNewIntent");
    }

    @Override
    protected void onPause(){
        super.onPause();
        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity. onPause");
    }

    @Override
    protected void onResume(){
        super.onResume();

        DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity onResume");
        if (state == 7) {
            state = 8;
            startNextStep();
        }

        if (!relaunchAfterAuth) {
            FeatureHooks feature = new DefaultFeatureHooks();
            if (!feature.allowsExit(this)) {
                return;
            }

            feature.onResume(this);
            if (feature.isSupported(this)) {
                DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity onResume. showdocomo policy");
                feature.onStart(this, true, CODE_DOCOMO_AUTH);
                return;
            } else if (feature.isAvailable(this)) {
                DebugLog.info(LOG_TAG_DOCOMO, "ShrinkActivity onResume. show docomo auth activity");
                feature.onActivityResult(this, getIntent(), false);
                finish();
                return;
            } else if (feature.needsUpdate(this)) {
                feature.onStop(this, true, CODE_DOCOMO_AUTH);
                return;
            }
        }

        PushManager.IPushManager pushManager = PushManager.getInstance(this);
        pushManager.syncIfDiffer(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("shrinkOption", shrinkOption);
        outState.putBoolean("isSizeSet", isSizeSet);
        outState.putBoolean("changeOptionNow", changeOptionNow);
        outState.putInt("state", state);
        outState.putLong("jobId", jobId);
        outState.putParcelable("uris", Parcels.wrap(shrinkRequest));
        outState.putParcelable("result", Parcels.wrap(result));
        outState.putParcelable("appLaunchIntent", launchIntent);
    }

    /**
     * States 1, 2 and 3 fall through on purpose, so one call can go from the directory check to
     * starting the job. States 6, 7 and 8 fall through the same way. Each step that shows a dialog
     * returns, and that dialog's callback calls this method again after changing state or options.
     */
    protected void startNextStep() {
        switch (state) {
            case 1:
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "outputPath=" + shrinkOption.outputPath);
                if (shrinkOption.outputPath == null) {
                    showDialog(SHOW_DIALOG_TO_CHOOSE_DIRECTORY);
                    return;
                }

                // State is advanced before falling into case 2, so a later call resumes at the
                // options step.
                state = 2;
            case 2:
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "state=asking_option");
                if (!isSizeSet) {
                    showDialog(SHOW_DIALOG_TO_SIZE_OPTION);
                    return;
                }

                if (changeOptionNow) {
                    showDialog(SHOW_DIALOG_FOR_OPTION);
                    return;
                }

                // The cleanup runs with the chosen age in seconds and reports the deleted count in
                // a short toast; shrinking proceeds without waiting for it.
                if (shrinkOption.ageSeconds != -1) {
                    TempFileCleaner cleaner = new TempFileCleaner();
                    cleaner.attach(this);
                    cleaner.setListener(new TempFileCleaner.ResultListener() {
                        @Override
                        public void onFilesDeleted(int deleted) {
                            String message = String.format(getString(R.string.files_deleted), deleted);
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    cleaner.execute(shrinkOption.ageSeconds);
                }

                // Each pass through state 2 builds a new request from the intent, and the result
                // is sized to it, e.g. 3 inputs give a total of 3.
                state = 3;
                jobId = 0;
                shrinkRequest = new ShrinkRequest(getStreamUris(getIntent()));
                result = new ShrinkResultTotal(shrinkRequest.uris.size());
            case 3:
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "state=shrinking");
                // The progress dialog is rebuilt on every entry to state 3, including a reattach
                // after recreation.
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getString(R.string.shrinking_now));
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // The maximum is the number of inputs, and onShrinkProgress sets numFinished
                // against it, e.g. 2 of 5.
                progressDialog.setMax(shrinkRequest.uris.size());
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling ends the activity; onDestroy then sees isFinishing and cleans
                        // up the job.
                        finish();
                    }
                });
                progressDialog.show();

                // jobId is nonzero only after onShrinkStarted in this run or after restoring saved
                // state. In that case the running job is reattached instead of being started a
                // second time.
                if (jobId == 0) {
                    DebugLog.info(LOG_TAG_SHRINK_DIALOG, "jobId=0. start shrinking service");
                    DebugLog.info(LOG_TAG_SHRINK_DIALOG, "fileNameType=" + shrinkOption.fileNameType);
                    ShrinkServiceWrapper.start(this, shrinkRequest, result, shrinkOption, this);
                } else {
                    DebugLog.info(LOG_TAG_SHRINK_DIALOG, "jobId=" + jobId + " register observer");
                    ShrinkServiceWrapper.setListener(this, jobId, this);
                }
                return;
            case 4:
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "state=show_fail");
                // States 4 and 5 need a result from onShrinkDone, from the pass-through choice or
                // from a restored bundle.
                if (result == null) {
                    throw new RuntimeException("shrink result=null");
                }
                // Records in LaunchStats that an error occurred before showing the failure dialog.
                LaunchStats.getInstance(this).markErrorBefore();
                showDialog(SHOW_DIALOG_FOR_FAIL);
                return;
            case 5:
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "state=asking_app");
                if (result == null) {
                    throw new RuntimeException("shrink result=null");
                }
                showDialog(SHOW_DIALOG_FOR_SHARE);
                return;
            case 6:
                // The review dialog appears only when reviewPrompt approves; otherwise the flow
                // falls through to delivery.
                if (reviewPrompt != null && reviewPrompt.shouldRequestReview(System.currentTimeMillis())) {
                    showDialog(SHOW_DIALOG_FOR_REVIEW);
                    return;
                }
                state = 8;
            case 7:
                state = 8;
            case 8:
                // Shrink-and-return sets the result intent and finishes below. Send adds a read
                // grant so the target can open the content uris, then starts it.
                if (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {
                    setResult(RESULT_OK, launchIntent);
                } else {
                    launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(launchIntent);
                    finish();
                }

                LaunchStats stats = LaunchStats.getInstance(this);
                // The lite edition shows a multiple-shrinking notification exactly at the 20th or
                // 50th shrink launch, only if multi-image shrinking was never used and the title
                // string is not empty. Any exception is ignored so delivery still finishes.
                int launchCount = stats.getLaunchForShrinking();
                try {
                    if (AppConfig.edition == AppConfig.Edition.PLAYSTORE_LITE
                            && stats.hasUsedMultipleImageShrinking() == false
                            && (launchCount == tierSmallCount || launchCount == tierLargeCount)) {
                        String message = getString(R.string.lite_support_multiple_shrinking_notification_title);
                        if (!TextUtils.isEmpty(message)) {
                            NotificationHelper.showMultipleShrinkingNotification(this);
                        }
                    }
                }
                catch(Exception ex) { }

                finish();
                return;
            // Reached from onCreate when the image count exceeds the limit outside the full
            // edition.
            case 10:
                showDialog(SHOW_DIALOG_FOR_LITE_LIMIT);
                return;
            default:
                // Any other state value ends the activity.
                DebugLog.info(LOG_TAG_SHRINK_DIALOG, "unknown state. state=" + state);
                finish();
                return;
        }
    }

    /**
     * Tags passed to DebugLog; this one marks the step flow and its dialogs.
     */
    private static final String LOG_TAG_SHRINK_DIALOG = "IS";

    private static final String LOG_TAG_DOCOMO = "docomo";

    /**
     * Request codes that onActivityResult switches on. They are a separate namespace from the
     * dialog ids below, so the shared value 100 does not clash.
     */
    public static final int CODE_PICK_DIRECTORY = 103;
    public static final int CODE_DOCOMO_AUTH = 100;
    private static final int CODE_FEATURE_NOTICE = 102;
    /**
     * Dialog ids for showDialog, removeDialog and onCreateDialog; each must differ from the others
     * for the cache to keep them apart.
     */
    private static final int SHOW_DIALOG_FOR_SHARE = 2;
    private static final int SHOW_DIALOG_TO_SIZE_OPTION = 3;
    private static final int SHOW_DIALOG_FOR_OPTION = 4;
    private static final int SHOW_DIALOG_FOR_REVIEW = 12;
    private static final int SHOW_DIALOG_TO_CHOOSE_DIRECTORY = 13;
    private static final int SHOW_DIALOG_FOR_LITE_LIMIT = 100;

    private static final int SHOW_DIALOG_FOR_FAIL = 9;
}
