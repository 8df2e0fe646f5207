/*
 * Runs one image-shrinking session as a state machine in doNextJob, driven by the int field state,
 * which is saved and restored so the flow survives recreation of the activity. A launcher start
 * shows the settings screen with an easy page and an advanced page. A share or shrink_and_return
 * start reads image URIs from the intent, asks for size and options when needed, runs
 * ShrinkServiceWrapper and waits for its Listener callbacks. After shrinking, failures lead to a
 * retry dialog. Successes go back to the caller as a result or to an app the user picks, with
 * optional review and push-setting prompts in between. Dialogs are legacy managed ones built in
 * onCreateDialog, and each callback sets state and calls doNextJob again.
 */
package com.gmail.anolivetree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.gmail.anolivetree.appoption.AppOption;
import com.gmail.anolivetree.auth.AuthResultReceiver;
import com.gmail.anolivetree.dialog.AboutDialog;
import com.gmail.anolivetree.dialog.AppDialog;
import com.gmail.anolivetree.dialog.CustomSizeDialog;
import com.gmail.anolivetree.dialog.FailResultDialog;
import com.gmail.anolivetree.dialog.FirstLaunchGuideDialog;
import com.gmail.anolivetree.dialog.LiteLimitationDialog;
import com.gmail.anolivetree.dialog.OptionDialog;
import com.gmail.anolivetree.dialog.SizeDialog;
import com.gmail.anolivetree.lib.DeleteOldImagesTask;
import com.gmail.anolivetree.lib.IMLog;
import com.gmail.anolivetree.lib.MyUncaughtExceptionHandler;
import com.gmail.anolivetree.lib.OutputDir;
import com.gmail.anolivetree.lib.OutputDirManager;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.lib.ShrinkRequest;
import com.gmail.anolivetree.lib.ShrinkResultTotal;
import com.gmail.anolivetree.lib.SizeManager;
import com.gmail.anolivetree.push.PushManager;
import com.gmail.anolivetree.review.ReviewContext;
import com.gmail.anolivetree.shortcut.ShortcutInstaller;
import com.gmail.anolivetree.shrinker.ShrinkOption;
import com.gmail.anolivetree.shrinker.ShrinkServiceWrapper;
import com.gmail.anolivetree.ui.AdvancedSettingView;
import com.gmail.anolivetree.ui.EasySettingView;
import com.gmail.anolivetree.usercount.UserCounter;
import com.gmail.anolivetree.util.Logger;
import com.gmail.anolivetree.util.Stat;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.parceler.Parcels;

public class ImageShrinkBaseActivity extends Activity implements ShrinkServiceWrapper.Listener {

    /**
     * These are exact shrink-launch counts at which the lite build posts its multiple-image notice
     * in doNextJob. Only the 20th and 50th counted launches qualify, not the ones in between.
     */
    final int LITE_SUPPORT_MULTIPLE_DIALOG_SHOW_COUNT1 = 20;
    final int LITE_SUPPORT_MULTIPLE_DIALOG_SHOW_COUNT2 = 50;
    /**
     * Minimum shrink-launch count before the review notification in the STATE_LAUNCH_APP step may
     * be posted. It is one of several conditions that must all hold.
     */
    final int ASK_REVIEW_COUNT = 30;

    /**
     * Intent action that getLaunchType maps to LAUNCH_TYPE_SHRINK_AND_RETURN. In that mode the
     * shrunk URIs go back to the caller through setResult instead of being sent to another app.
     */
    public static final String ACTION_SHRINK_AND_RETURN = "shrink_and_return";

    /**
     * The launch mode is decided only by getLaunchType from the intent. It is recomputed from
     * getIntent() wherever it is needed rather than kept in a field.
     */
    public enum LaunchType {
        LAUNCH_TYPE_LAUNCHER,
        LAUNCH_TYPE_SHRINK_AND_SEND,
        LAUNCH_TYPE_SHRINK_AND_RETURN,
    }
    /**
     * Ids passed to showDialog and handled in onCreateDialog. The plain and interrupt variants of
     * the push and review dialogs share one builder each, which uses the id to decide whether a
     * button press also advances the shrink flow.
     */
    public static final int DIALOG_DELETE_SHRUNK_IMAGES_ID = 1;
    public static final int DIALOG_CHOOSE_APP_ID = 2;
    public static final int DIALOG_CHOOSE_SIZE_ID = 3;
    public static final int DIALOG_CHOOSE_OPTIONS_ID = 4;
    public static final int DIALOG_CHANGE_CUSTOM_SIZE = 5;
    public static final int DIALOG_ABOUT = 6;
    public static final int DIALOG_PUSH_SETTING = 7; // non-interrupting push setting dialog
    public static final int DIALOG_INTERRUPT_PUSH_SETTING = 8;
    public static final int DIALOG_FAIL_RESULT = 9;
    public static final int DIALOG_FIRST_LAUNCH_GUIDE = 10;
    public static final int DIALOG_REVIEW_REQUET = 11; // non-interrupting review request dialog
    public static final int DIALOG_INTERRUPT_REVIEW_REQUEST = 12;
    public static final int DIALOG_LITE_LIMITATION = 100;

    /**
     * Request codes for activity results. onActivityResult has branches for REQ_PRIVACY_POLICY,
     * REQ_AUTH and REQ_OPEN_DIRECTORY. REQ_PRIVACY_POLICY_IGNORE_RESULT, used from the menu, has
     * no branch there, so its result is dropped.
     */
    static final int REQ_PRIVACY_POLICY = 100;
    static final int REQ_PRIVACY_POLICY_IGNORE_RESULT = 101;
    static final int REQ_AUTH = 102;
    public static final int REQ_OPEN_DIRECTORY = 103;

    // state of asynchronous process
    static final int STATE_ASKING_OPTION = 1;
    /**
     * doNextJob acts on these states, and any other value reaches its default branch and finishes
     * the activity. A normal run goes from asking option to shrinking, then to show fail or asking
     * app, then review interrupt, push interrupt and launch app.
     */
    static final int STATE_SHRINKING = 3;
    static final int STATE_SHOW_FAIL = 4;
    static final int STATE_ASKING_APP = 5;
    static final int STATE_REVIEW_INTERRUPT = 6;
    static final int STATE_WAIT_REVIEW_RETURN = 7; // レビューウインドウから帰ってくるの待ち状態
    static final int STATE_PUSH_INTERRUPT = 8;
    static final int STATE_LAUNCH_APP = 9;
    static final int STATE_LITE_LIMITATION_MULTIPLE_IMAGES = 10;

    /**
     * Builds the intent a push notification uses to open the app. The launcher category makes
     * getLaunchType return LAUNCH_TYPE_LAUNCHER, and the push extra is what getArgLaunchedFromPush
     * reads back.
     */
    static public Intent getStartIntentFromPush(Context ctx) {
        Intent i = new Intent(ctx, ImageShrinkActivity.class);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.putExtra("push", true);
        return i;
    }

    /**
     * Returns false for a null intent or one without the extra, so callers need no null check.
     */
    static public boolean getArgLaunchedFromPush(Intent intent) {
        return intent != null && intent.getBooleanExtra("push", false);
    }

    /**
     * Auto-delete age in seconds by preference index. Index 0 gives -1, which doNextJob treats as
     * no deletion. Indexes 1 to 4 give 86400, 172800, 259200 and 604800, that is one, two, three
     * and seven days.
     */
    public static final int[] dayIdx2Secs = {-1, 60 * 60 * 24, 60 * 60 * 24 * 2, 60 * 60 * 24 * 3, 60 * 60 * 24 * 7};
    /**
     * Output quality by preference index: 0 to 3 give 75, 85, 95 and 100. The easy mode sets 95
     * directly and does not use this table.
     */
    public static final int[] qualityIdx2Quality = {75, 85, 95, 100};

    /**
     * These views exist only in the launcher layout and stay null in share launches, which use the
     * blank layout. setupMainView and updateViewFlipper must run only after main_base is set.
     */
    private ViewFlipper mViewFlipper;
    private ToggleButton mViewButtonEasy;
    private ToggleButton mViewButtonAdvanced;

    /**
     * Settings for the current job. initState fills it, then the size and option dialogs change
     * it. It is saved as a Serializable so a recreated activity keeps the user's choices.
     */
    private ShrinkOption mShrinkOption;

    private boolean mIsSizeSet; // ユーザがリサイズの設定をしたかを示すフラグ
    private boolean mChangeOptionNow; // ユーザがリサイズ保存を変更したかどうかのフラグ
    /**
     * Size lists for the size dialog. The advanced list is built in onCreate with the custom width
     * and height from preferences, and initState indexes it when the size is not asked.
     */
    private SizeManager mSizeListRuntimeAdvanced;
    private SizeManager mSizeListRuntimeEasy;

    private PrefManager mPref;

    /**
     * URIs to process in the current job. They are set from the intent when shrinking starts and
     * replaced by only the failed ones when the user retries.
     */
    private ShrinkRequest mUrisToShrink;
    /**
     * Current step read by doNextJob. It starts at STATE_ASKING_OPTION, which is also its value
     * during launcher launches, so the state checks in the push and review dialogs do nothing
     * there.
     */
    private int state = STATE_ASKING_OPTION;
    private ShrinkResultTotal mShrinkResultTotal = null; // リサイズ全体の結果
    /**
     * Id of the running service job, 0 when there is none. onShrinkStarted sets it, onShrinkDone
     * and retry reset it, and onDestroy uses it to clean up or detach.
     */
    private long jobId = 0;
    /**
     * Intent carried to the final step: the result intent in shrink-and-return mode, or the chosen
     * app's intent otherwise.
     */
    private Intent mAppLaunchIntent = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * True between onResume and onPause. The asynchronous review-config callback checks it so the
     * dialog is not shown while the activity is in the background.
     */
    private boolean isResumed = false;

    /**
     * Created in onCreate on every creation, but launch counting and config fetching happen only
     * on a fresh start.
     */
    ReviewContext reviewCtx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before anything else, so crashes in the rest of onCreate already reach the
        // custom handler.
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(getApplicationContext()));
        IMLog.add("ImageShrinkBaseActivity.onCreate");
        IMLog.add("  called from " + (getCallingPackage() != null ? getCallingPackage() : "(null)"));
        IMLog.add("  savedInstanceState=" + (savedInstanceState != null ? "not null" : "null"));
        IMLog.add("  passedIntent=" + getIntent().toString());

        // The count is sent only when a count URI is configured. A notification launch is reported
        // as such only when savedInstanceState is null, so a recreation after rotation does not
        // report it again.
        if (AppOption.sourceNextUserCountUri != null) {
            final boolean launchedFromNotification = getArgLaunchedFromPush(getIntent()) && savedInstanceState == null;
            UserCounter uc = new UserCounter();
            uc.sendToServerAsync(uc.getUUID(this),
                    launchedFromNotification ? UserCounter.UserCountType.LaunchedFromNotification
                            : UserCounter.UserCountType.NormalLaunch, null);
        }
        // getLaunchFromAnyCountAndInc returns the count before incrementing, so 0 means the very
        // first launch. The shortcut broadcast is sent only then, and only if the option is on.
        if (Stat.getInstance(this).getLaunchFromAnyCountAndInc() == 0 && AppOption.installShortcutOnFirstLaunch) {
            Logger.i("IS", "installing shortcut");
            final Intent intent = ShortcutInstaller.createLaunchIntent(this);
            Intent installShortcutIntent = ShortcutInstaller.createInstallIntent(this, intent);
            sendBroadcast(installShortcutIntent);
        }

        // Preferences and size lists must exist before the switch below, because initState and the
        // launcher views read them.
        mPref = new PrefManager(this);
        mSizeListRuntimeAdvanced = SizeManager.createRuntimeAdvanced(getResources(), mPref.getCustomWidth(), mPref.getCustomHeight());
        mSizeListRuntimeEasy = SizeManager.createRuntimeEasy(getResources());
        final ImageShrinkBaseActivity.LaunchType launchType = ImageShrinkBaseActivity.getLaunchType(getIntent());

        reviewCtx = new ReviewContext(this, 2060300);
        if (savedInstanceState == null) {
            // Counting and fetching happen only on a fresh start, so recreations do not inflate
            // the launch count.
            reviewCtx.countUpLaunchCount(System.currentTimeMillis());

            if (reviewCtx.shouldFetchConfig()) {
                // The callback runs later, so it checks again before showing the non-interrupting
                // review dialog: this must be a launcher launch, the activity must still be
                // resumed and a review must still be due.
                reviewCtx.fetchReviewConfigAsync(AppOption.reviewXmlUrl, new ReviewContext.Listener() {
                    @Override
                    public void OnConfigFetched() {
                        if (launchType == ImageShrinkBaseActivity.LaunchType.LAUNCH_TYPE_LAUNCHER
                                && isResumed
                                && reviewCtx.shouldRequestReview(System.currentTimeMillis())) {
                            showDialog(DIALOG_REVIEW_REQUET);
                        }
                    }
                });
            }
        }

        switch (launchType) {
            case LAUNCH_TYPE_SHRINK_AND_RETURN:
            case LAUNCH_TYPE_SHRINK_AND_SEND:
                IMLog.add("  launched from not launcher");

                // The URI count here only records multiple use and applies the lite limit. The job
                // itself reads the URIs again from the intent in doNextJob.
                ArrayList<Uri> uris = getUrisFromIntent(getIntent());
                if (uris.size() > 1) {
                    Stat.getInstance(this).setHasUsedMultipleImageShrinking();
                }
                // Builds without full features accept at most three images. For example, four
                // shared images in such a build skip all setup and go straight to the limitation
                // dialog through STATE_LITE_LIMITATION_MULTIPLE_IMAGES.
                if (AppOption.supportFullFeatures || uris.size() <= 3) {
                    Stat.getInstance(this).incLaunchForShrinkingCount();

                    // A blank layout is enough because this mode only shows dialogs on top of it.
                    setContentView(R.layout.blank);

                    // A recreated activity continues its saved step and job, while a fresh one
                    // builds options from preferences.
                    if (savedInstanceState != null) {
                        restoreState(savedInstanceState);
                    } else {
                        initState();
                    }

                    // The flow starts here only when no consent or authorization is pending. If
                    // the policy still needs agreement or auth is needed, onResume starts those
                    // screens, and onActivityResult or the auth listener calls doNextJob later. On
                    // a fresh share launch, an auth activity started by the License call also
                    // defers the flow to the REQ_AUTH result.
                    if ((!AppOption.hasDocomoPrivacyPolicy || License.isDocomoPrivacyPolicyAgreed(this))
                            && !License.needDocomoAuth(this)
                            && (savedInstanceState != null
                                    || launchType != LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND
                                    || !License.startSourceNextAuthActivity(this, REQ_AUTH))) {
                        doNextJob();
                    }
                } else {
                    // The return also skips the calls at the end of onCreate for this case.
                    state = STATE_LITE_LIMITATION_MULTIPLE_IMAGES;
                    doNextJob();
                    return;
                }
                break;

            case LAUNCH_TYPE_LAUNCHER:
                IMLog.add("  launched from launcher");
                // Launcher mode shows the settings screen instead of starting a job.
                setContentView(R.layout.main_base);
                setupMainView();

                // On a fresh launcher start the push prompt may come first. If an auth activity is
                // started, the guide and review dialogs below are skipped for this start.
                if (savedInstanceState == null) {
                    if (PushManager.getInstance(this).getLocalStatus() == PushManager.Status.OFF_SHOW) {
                        showDialog(DIALOG_INTERRUPT_PUSH_SETTING);
                    }

                    if (License.startSourceNextAuthActivity(this, REQ_AUTH)) {
                        break;
                    }
                }
                // This also runs on recreations, so the launcher count grows on rotation too. The
                // guide shows only when the count read before incrementing is 0.
                if (Stat.getInstance(this).getLaunchFromLauncherCountAndInc() == 0
                        && AppOption.showGuideDialogOnFirstLaunchFromLauncher) {
                    showDialog(DIALOG_FIRST_LAUNCH_GUIDE);
                }
                // Shown directly when the stored review config already says a review is due. The
                // asynchronous fetch above may also show it once fresh config arrives.
                if (reviewCtx != null
                        && reviewCtx.shouldRequestReview(System.currentTimeMillis())) {
                    showDialog(DIALOG_REVIEW_REQUET);
                }
                break;

            default:
                assert false;
                break;
        }

        // Sent only on a fresh start, so recreations do not repeat it.
        if (savedInstanceState == null) {
            License.sendGreeAdsRewardIfNecessary(this);
        }
        if (!License.sbValidation(this)) {
            return;
        }
    }

    /**
     * Links the two toggle buttons to the flipper. Each listener saves the mode and calls
     * updateViewFlipper, which sets the checked state of both buttons. So pressing one button
     * flips the other, and that button's listener then stores the same mode again, which ends the
     * chain.
     */
    private void setupMainView() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mViewButtonEasy = (ToggleButton) findViewById(R.id.buttonEasy);
        mViewButtonAdvanced = (ToggleButton) findViewById(R.id.buttonAdvanced);
        // The first updateViewFlipper call happens before the listeners are attached, so setting
        // the buttons from the saved mode does not write the preference back.
        final boolean isAdvancedMode = mPref.getIsAdvancedMode();
        updateViewFlipper(isAdvancedMode);
        mViewButtonEasy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.setIsAdvancedMode(!isChecked);
                updateViewFlipper(!isChecked);
            }
        });
        mViewButtonAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPref.setIsAdvancedMode(isChecked);
                updateViewFlipper(isChecked);
            }
        });

        EasySettingView.initView(this, mPref);
        AdvancedSettingView.initView(this, mPref);
    }

    /**
     * Child 0 is the easy page and child 1 the advanced page.
     */
    private void updateViewFlipper(boolean isAdvancedMode) {
        mViewFlipper.setDisplayedChild(isAdvancedMode ? 1 : 0);
        mViewButtonEasy.setChecked(!isAdvancedMode);
        mViewButtonAdvanced.setChecked(isAdvancedMode);
    }


    /**
     * The launcher category wins. Otherwise an intent with extras is shrink-and-return when its
     * action is exactly shrink_and_return, and share-and-send for any other action. An intent with
     * neither is treated as a launcher start. For example, a share carrying EXTRA_STREAM with
     * another action gives LAUNCH_TYPE_SHRINK_AND_SEND.
     */
    static public LaunchType getLaunchType(Intent intent) {
        if (intent.getCategories() != null &&
                intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            return LaunchType.LAUNCH_TYPE_LAUNCHER;
        } else if (intent.getExtras() != null) {
            if (intent.getAction().equals(ACTION_SHRINK_AND_RETURN)) {
                return LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN;
            } else {
                return LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND;
            }
        } else {
            // is this case possible?
            return LaunchType.LAUNCH_TYPE_LAUNCHER;
        }
    }

    /**
     * The menu is filled only for launcher launches; other modes return true with an empty menu.
     * An item is removed when its URL option is empty or its feature is off, and the full-version
     * item stays only in the lite Play Store build.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        final ImageShrinkBaseActivity.LaunchType launchType = ImageShrinkBaseActivity.getLaunchType(getIntent());
        if (launchType == LaunchType.LAUNCH_TYPE_LAUNCHER) {
            getMenuInflater().inflate(R.menu.mainmenu, menu);
            if (TextUtils.isEmpty(AppOption.eulaUrl)) {
                menu.removeItem(R.id.eula);
            }
            if (TextUtils.isEmpty(AppOption.inquiryUrl)) {
                menu.removeItem(R.id.inquiry);
            }
            if (TextUtils.isEmpty(AppOption.faqUrl)) {
                menu.removeItem(R.id.faq);
            }
            if (!AppOption.hasDocomoPrivacyPolicy) {
                menu.removeItem(R.id.docomoPrivacyPolicy);
            }
            if (TextUtils.isEmpty(AppOption.whatsNewUrl)) {
                menu.removeItem(R.id.whatsnew);
            }
            if (!AppOption.usePush) {
                menu.removeItem(R.id.push);
            }
            if (AppOption.appType != AppOption.AppType.PLAYSTORE_LITE) {
                menu.removeItem(R.id.fullVersion);
            }
        }
        return true;
    }

    /**
     * Known ids open help pages, links or dialogs. Items matched by no id go to a second switch on
     * their title text for maintenance actions. "receive fake push" is accepted and does nothing,
     * and any other item goes to the superclass, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
            case R.id.help1:
                Intent helpintent1 = new Intent(this, HelpActivity.class);
                helpintent1.putExtra("layout", R.layout.help1);
                startActivity(helpintent1);
                break;
            case R.id.help2:
                Intent helpintent2 = new Intent(this, HelpActivity.class);
                helpintent2.putExtra("layout", R.layout.help2);
                startActivity(helpintent2);
                break;
            case R.id.fullVersion:
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.gmail.anolivetree"));
                startActivity(intent);
                break;

            case R.id.eula:
                openExternalLink(AppOption.eulaUrl);
                break;
            case R.id.inquiry:
                openExternalLink(AppOption.inquiryUrl);
                break;
            case R.id.faq:
                openExternalLink(AppOption.faqUrl);
                break;
            case R.id.docomoPrivacyPolicy:
                License.showDocomoPrivacyPolicy(this, false, REQ_PRIVACY_POLICY_IGNORE_RESULT);
                break;
            case R.id.whatsnew:
                openExternalLink(AppOption.whatsNewUrl);
                break;
            case R.id.push:
                showDialog(DIALOG_PUSH_SETTING);
                break;
            case R.id.about:
                showDialog(DIALOG_ABOUT);
                break;
            default:
                switch (item.getTitle().toString()) {
                    case "clear auth":
                        License.clearDocomoAuth(this);
                        Toast.makeText(this, "auth cleared", Toast.LENGTH_SHORT).show();
                        break;
                    case "clear push":
                        PushManager.getInstance(this).clearStatus();
                        Toast.makeText(this, "push status cleared", Toast.LENGTH_SHORT).show();
                        break;
                    case "receive fake push":
                        break;
                    case "clear review xml pref":
                        reviewCtx.clearAllForDebug();
                        Toast.makeText(this, "review pref cleared", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        bRet = super.onOptionsItemSelected(item);
                        break;
                }
                break;
        }
        return bRet;
    }

    /**
     * When the disclaimer string resource is empty, the link opens at once. Otherwise a dialog
     * shows the disclaimer: only the proceed button opens the link, and cancel just closes the
     * dialog.
     */
    private void openExternalLink(final String url) {
        final String disclaimer = getString(R.string.external_link_disclaimer);

        if (TextUtils.isEmpty(disclaimer)) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(disclaimer);
            builder.setPositiveButton(R.string.external_link_proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.external_link_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Builds mShrinkOption from preferences on a fresh share launch and resets the step, job id
     * and result. The advanced mode takes every option from preferences. The easy mode uses fixed
     * defaults and only picks the size.
     */
    protected void initState() {
        mShrinkOption = new ShrinkOption();
        if (mPref.getIsAdvancedMode()) {
            // Index lookups: for example, a day index of 4 gives 604800 seconds and a quality
            // index of 1 gives 85.
            mShrinkOption.deleteSecs = dayIdx2Secs[mPref.getDayIdx()];
            mShrinkOption.outputPath = OutputDirManager.getInstance(this).getOutputDir();
            mShrinkOption.quality = qualityIdx2Quality[mPref.getQualityIdx()];
            mShrinkOption.keepGps = mPref.getKeepGps();
            mShrinkOption.keepDate = mPref.getKeepDate();
            mShrinkOption.keepOthers = mPref.getKeepOthers();
            mShrinkOption.fileNameType = mPref.getFileNameType();

            // When the size is not asked, the stored index is shifted down by one before indexing
            // the advanced list, so stored index 1 reads list item 0.
            if (mPref.getShouldAskSize()) {
                mIsSizeSet = false;
            } else {
                // use image size in preference
                IMLog.add("  size is not set. use default");
                int sizeArrayIdx = mPref.getImageSizeIdx() - 1;
                mShrinkOption.maxw = mSizeListRuntimeAdvanced.getItemWidth(sizeArrayIdx);
                mShrinkOption.maxh = mSizeListRuntimeAdvanced.getItemHeight(sizeArrayIdx);
                mIsSizeSet = true;
            }
            // Whether to ask for options is decided per job from the preference; the option dialog
            // clears it once the user confirms.
            mChangeOptionNow = mPref.getShouldAskOptions();
        } else {
            mShrinkOption.deleteSecs = -1; // 削除しない
            mShrinkOption.outputPath = OutputDirManager.getInstance(this).getDefaultOutputDir();
            mShrinkOption.quality = 95;
            mShrinkOption.keepOthers = false;
            mShrinkOption.keepGps = false;
            mShrinkOption.keepDate = false;
            mShrinkOption.fileNameType = 1;

            // Easy indexes 1 to 3 give 320x240, 640x480 and 1024x768. Any other index leaves
            // mIsSizeSet false, so doNextJob shows the size dialog.
            switch(mPref.getEasyImageSizeIdx()) {
                case 1: mShrinkOption.maxw = 320; mShrinkOption.maxh = 240; mIsSizeSet = true; break;
                case 2: mShrinkOption.maxw = 640; mShrinkOption.maxh = 480; mIsSizeSet = true; break;
                case 3: mShrinkOption.maxw = 1024; mShrinkOption.maxh = 768; mIsSizeSet = true; break;
                default: mIsSizeSet = false; break;
            }

            mChangeOptionNow = false;
        }

        // Resetting jobId to 0 makes doNextJob start a new service job instead of reattaching.
        state = STATE_ASKING_OPTION;
        jobId = 0;
        mShrinkResultTotal = null;
    }

    /**
     * Reads back every key written by onSaveInstanceState, so the key names must match there. A
     * missing jobId defaults to 0, meaning there is no job to reattach. Parcels.unwrap turns the
     * wrapped request and result back into objects.
     */
    private void restoreState(Bundle savedInstanceState) {
        mShrinkOption = (ShrinkOption) savedInstanceState.getSerializable("shrinkOption");
        mIsSizeSet = savedInstanceState.getBoolean("isSizeSet");
        mChangeOptionNow = savedInstanceState.getBoolean("changeOptionNow");
        state = savedInstanceState.getInt("state");
        jobId = savedInstanceState.getLong("jobId", 0);
        mUrisToShrink = Parcels.unwrap(savedInstanceState.getParcelable("uris"));
        mShrinkResultTotal = Parcels.unwrap(savedInstanceState.getParcelable("result"));
        mAppLaunchIntent = savedInstanceState.getParcelable("appLaunchIntent");
    }

    /**
     * Saves the whole flow, including the job id, so a recreated activity can continue at the same
     * step and reattach to a running job in doNextJob.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        IMLog.add("onSaveInstanceState()");
        outState.putSerializable("shrinkOption", mShrinkOption);
        outState.putBoolean("isSizeSet", mIsSizeSet);
        outState.putBoolean("changeOptionNow", mChangeOptionNow);
        outState.putInt("state", state);
        outState.putLong("jobId", jobId);
        outState.putParcelable("uris", Parcels.wrap(mUrisToShrink));
        outState.putParcelable("result", Parcels.wrap(mShrinkResultTotal));
        outState.putParcelable("appLaunchIntent", mAppLaunchIntent);
    }


    /**
     * Returning from the store after the review button resumes the flow at the push step. The
     * license checks below run on every resume. They start the privacy policy screen or the auth
     * activity, whose results come back through onActivityResult or the registered listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (state == STATE_WAIT_REVIEW_RETURN) {
            state = STATE_PUSH_INTERRUPT;
            doNextJob();
        }
        if (!License.sbValidation(this)) {
            return;
        }

        // While the policy is not agreed the method returns early, so auth and push sync wait
        // until it is accepted.
        if (AppOption.hasDocomoPrivacyPolicy
                && !License.isDocomoPrivacyPolicyAgreed(this)) {
            License.showDocomoPrivacyPolicy(this, true, REQ_PRIVACY_POLICY);
            return;
        }

        if (License.needDocomoAuth(this)) {
            // On success the task is brought to the front again and the flow starts, but only for
            // the shrink modes; in launcher mode nothing more runs. On failure the activity
            // closes.
            AuthResultReceiver.getsInstance().register(new AuthResultReceiver.Listener() {
                @Override
                public void onAuthResult(boolean authResult) {
                    if (authResult) {
                        final int taskId = getTaskId();
                        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        am.moveTaskToFront(taskId, 0);
                        final ImageShrinkBaseActivity.LaunchType launchType = ImageShrinkBaseActivity.getLaunchType(getIntent());
                        switch (launchType) {
                            case LAUNCH_TYPE_SHRINK_AND_RETURN:
                            case LAUNCH_TYPE_SHRINK_AND_SEND:
                                doNextJob();
                            default:
                                break;
                        }
                    } else {
                        finish();
                    }
                }
            });
            License.startDocomoAuthActivity(this);
        }

        // Runs on every resume that gets past the checks above.
        PushManager.getInstance(this).syncIfDiffer(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        isResumed = false;
    }

    /**
     * Handles the gate screens and the folder picker. A declined policy or auth closes the
     * activity. An accepted policy starts the flow only if no auth is still needed; otherwise the
     * next onResume starts auth first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PRIVACY_POLICY) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
            } else if (!License.needDocomoAuth(this)) {
                final ImageShrinkBaseActivity.LaunchType launchType = ImageShrinkBaseActivity.getLaunchType(getIntent());
                switch (launchType) {
                    case LAUNCH_TYPE_SHRINK_AND_RETURN:
                    case LAUNCH_TYPE_SHRINK_AND_SEND:
                        doNextJob();
                        break;
                    default:
                        break;
                }
            }
        } else if (requestCode == REQ_AUTH) {
            if (resultCode != Activity.RESULT_OK) {
                finish();
            } else {
                final ImageShrinkBaseActivity.LaunchType launchType = ImageShrinkBaseActivity.getLaunchType(getIntent());
                switch (launchType) {
                    case LAUNCH_TYPE_SHRINK_AND_RETURN:
                    case LAUNCH_TYPE_SHRINK_AND_SEND:
                        doNextJob();
                        break;
                    default:
                        break;
                }
            }
        } else if (requestCode == REQ_OPEN_DIRECTORY) {
            // On cancel nothing is stored, but the spinner refresh below still runs, so its
            // display is rebuilt from the stored setting.
            if (resultCode != Activity.RESULT_OK) {
                ;
            } else {
                // The tree document APIs used below exist only from API 21.
                if (Build.VERSION.SDK_INT < 21) {
                    // should never happen
                    return;
                }

                // Looks up the display name of the picked folder's root document. The name and the
                // tree URI together become the new output folder entry.
                final Uri treeUri = data.getData();
                final String treeDocId = DocumentsContract.getTreeDocumentId(treeUri);
                final Uri childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId);
                Cursor cursor = null;
                String display_name = null;
                try {
                    cursor = getContentResolver().query(childUri, null, null, null, null);
                    // Reads the first row; the finally block closes the cursor even if reading
                    // fails.
                    cursor.moveToNext();
                    display_name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                OutputDirManager.getInstance(this).setOutputDirFromList(OutputDir.newOutputUri(display_name, treeUri));
                // The persistable read and write grant keeps access to the folder after the app
                // restarts, not just for this session.
                getContentResolver().takePersistableUriPermission(treeUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // reload shown dir path
            AdvancedSettingView.updateOutputDirSpinner(this, mPref);
        }
    }

    /**
     * Moves the flow on for the current state. A step that needs the user shows a dialog and
     * breaks, and the dialog's callbacks set state and call doNextJob again. A step that needs
     * nothing falls through on purpose to the next case. So one call can go from option checking
     * straight into shrinking, or from review through push to launching the app.
     */
    protected void doNextJob() {
        switch (state) {
            case STATE_LITE_LIMITATION_MULTIPLE_IMAGES:
                showDialog(DIALOG_LITE_LIMITATION);
                break;
            case STATE_ASKING_OPTION:
                Logger.i("IS", "state=asking_option");
                // Size comes first, then options, and each dialog comes back here through its
                // listener.
                if (!mIsSizeSet) {
                    IMLog.add("  should ask size and size is not yet set");

                    showDialog(DIALOG_CHOOSE_SIZE_ID);
                    break;
                } else if (mChangeOptionNow) {
                    IMLog.add("  should ask option and option is not yet set");

                    showDialog(DIALOG_CHOOSE_OPTIONS_ID);
                    break;
                } else {
                    // A deleteSecs of -1 means no deletion. Otherwise the delete task runs
                    // alongside the shrink job with deleteSecs as its argument, and a toast shows
                    // the count it reports.
                    if (mShrinkOption.deleteSecs != -1) {
                        IMLog.add("doDeletionAndShrinking()");

                        DeleteOldImagesTask task = new DeleteOldImagesTask();
                        task.setActivity(this);
                        task.setEventListener(new DeleteOldImagesTask.EventListener() {
                            @Override
                            public void onDeleteDone(int num) {
                                String toastStr = String.format(getString(R.string.files_deleted), num);
                                Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
                            }
                        });
                        task.execute(mShrinkOption.deleteSecs);
                    }
                    // The request is rebuilt from the launch intent and the total result is sized
                    // to its URI count. Control then falls into STATE_SHRINKING with jobId 0, so a
                    // new job starts.
                    state = STATE_SHRINKING;
                    jobId = 0;
                    mUrisToShrink = new ShrinkRequest(getUrisFromIntent(getIntent()));
                    mShrinkResultTotal = new ShrinkResultTotal(mUrisToShrink.uris.size());
                    // falls through to start shrinking
                }
            // Also entered directly after recreation with the restored state, and after a retry. A
            // new progress dialog is built on each entry with the current request size, so after a
            // retry its maximum is the number of failed images.
            case STATE_SHRINKING:
                Logger.i("IS", "state=shrinking");
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(getString(R.string.shrinking_now));
                // Cancelling the progress dialog finishes the activity, and onDestroy then cleans
                // up the job because isFinishing is true.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setMax(mUrisToShrink.uris.size());
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                mProgressDialog.show();

                // A jobId of 0 starts a new job. A nonzero id came from saved state and only
                // reattaches this activity as the listener of the running job.
                if (jobId == 0) {
                    Logger.i("IS", "jobId=0. start shrinking service");
                    Logger.i("IS", "fileNameType=" + mShrinkOption.fileNameType);
                    ShrinkServiceWrapper.start(this, mUrisToShrink, mShrinkResultTotal, mShrinkOption,
                            this);
                } else {
                    Logger.i("IS", "jobId=" + jobId + " register observer");
                    ShrinkServiceWrapper.setListener(this, jobId, this);
                }
                break;

            // setErrorOccurred records the failure, and getHasNoErrorBefore in the review
            // notification condition reads that record.
            case STATE_SHOW_FAIL:
                Logger.i("IS", "state=show_fail");
                if (mShrinkResultTotal == null)
                    throw new RuntimeException("shrink result=null");

                Stat.getInstance(this).setErrorOccurred();
                showDialog(DIALOG_FAIL_RESULT);
                break;

            // The app dialog reads mShrinkResultTotal, so a missing result is treated as a hard
            // error.
            case STATE_ASKING_APP:
                Logger.i("IS", "state=asking_app");
                if (mShrinkResultTotal == null)
                    throw new RuntimeException("shrink result=null");

                showDialog(DIALOG_CHOOSE_APP_ID);
                break;

            // If a review is due, the interrupting dialog is shown and its buttons continue the
            // flow. Otherwise the state moves on and falls through to the push step.
            case STATE_REVIEW_INTERRUPT:
                if (reviewCtx != null && reviewCtx.shouldRequestReview(System.currentTimeMillis())) {
                    showDialog(DIALOG_INTERRUPT_REVIEW_REQUEST);
                    break;
                } else {
                    state = STATE_PUSH_INTERRUPT;
                }
                // fallthrough
            case STATE_WAIT_REVIEW_RETURN:
                if (state == STATE_WAIT_REVIEW_RETURN) {
                }
                // Coming from either the review step or the waiting state, the next step is the
                // push prompt.
                state = STATE_PUSH_INTERRUPT;
                // fallthrough
            case STATE_PUSH_INTERRUPT:
                // The push dialog is shown only while the stored status is OFF_SHOW; any other
                // status goes straight to launching.
                if (PushManager.getInstance(this).getLocalStatus() == PushManager.Status.OFF_SHOW) {
                    showDialog(DIALOG_INTERRUPT_PUSH_SETTING);
                    break;
                } else {
                    state = STATE_LAUNCH_APP;
                }
                // fallthrough

            case STATE_LAUNCH_APP:
                // In shrink-and-return mode the URIs go back as the activity result. Otherwise the
                // chosen app is started with read permission on the URIs and this activity
                // finishes. Both paths reach the finish call at the end of this case.
                final LaunchType launchType = getLaunchType(getIntent());
                if (launchType == LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {
                    setResult(RESULT_OK, mAppLaunchIntent);
                } else {
                    mAppLaunchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(mAppLaunchIntent);
                    finish();
                }
                // launchCount was already raised in onCreate for this launch, so it includes the
                // current run.
                final Stat stat = Stat.getInstance(this);
                final int launchCount = stat.getLaunchForShrinkingCount();
                try {
                    // The lite notice fires only at exact counts. For example, at count 20 it is
                    // posted in a lite build on API 18 or later, with no multiple-image use yet
                    // and a non-empty title string; at 21 it is not. Exceptions are swallowed, so
                    // a notification problem cannot stop the finish below.
                    if (AppOption.appType == AppOption.AppType.PLAYSTORE_LITE
                            && Build.VERSION.SDK_INT >= 18
                            && !stat.hasUsedMultipleImageShrinking()
                            && (launchCount == LITE_SUPPORT_MULTIPLE_DIALOG_SHOW_COUNT1 || launchCount == LITE_SUPPORT_MULTIPLE_DIALOG_SHOW_COUNT2)
                            && !TextUtils.isEmpty(getString(R.string.lite_support_multiple_shrinking_notification_title))) {
                        showLiteSupportMultipleImageNotification();
                    }
                } catch (Exception e) {
                    // 例外は握りつぶす
                }
                try {
                    // Every condition must hold: Play Store use, API 19 or later, past
                    // multiple-image use, at least 30 shrink launches, 20 days since first launch,
                    // no recorded error, never asked before and a non-empty title string.
                    if (AppOption.usePlayStore
                            && Build.VERSION.SDK_INT >= 19
                            && stat.hasUsedMultipleImageShrinking()
                            && launchCount >= ASK_REVIEW_COUNT
                            && System.currentTimeMillis() - stat.getFirstLaunchTimeMillis() >= TimeUnit.DAYS.toMillis(20)
                            && stat.getHasNoErrorBefore()
                            && stat.getHasAskedReview() == false
                            && !TextUtils.isEmpty(getString(R.string.ask_review_notification_title))) {
                        // Hours 19 to 23 qualify. For example, at 18:40 the hour is 18, so nothing
                        // is posted and setAskedReview is not called, which leaves the check open
                        // for a later run.
                        final int hour = new Date().getHours();
                        if (hour >= 19 && hour <= 23) { // 夕方以降に出す
                            showAskReviewNotification();
                            stat.setAskedReview();
                        }
                    }
                } catch (Exception e) {
                    // ignore exceptions
                }
                finish();
                break;

            // Any other state ends the activity.
            default:
                Logger.i("IS", "unknown state. state=" + state);
                finish();
        }
    } // end of doNextJob()

    /**
     * Accepts the job id only while shrinking; the stored id lets later calls reattach to or clean
     * up the job.
     */
    @Override
    public void onShrinkStarted(long jobId) {
        if (state != STATE_SHRINKING) {
            Logger.i("IS", "current state is not shrinking but " + state + ". ignore the event");
        } else {
            if (this.jobId != 0) {
                Logger.i("IS", "jobId is already set?? overwrite " + jobId + " with a new one");
            }
            this.jobId = jobId;
        }
    }

    /**
     * Reported by the service wrapper for a job id it does not know. The activity closes because
     * there is nothing to resume.
     */
    @Override
    public void onShrinkErrorNoSuchJob() {
        Logger.i("IS", "EVENT_NO_SUCH_JOB service killed? exit.");
        finish();
    }

    /**
     * Progress is the number of finished images, which matches the dialog maximum set to the
     * request size.
     */
    @Override
    public void onShrinkProgress(ShrinkResultTotal result) {
        Logger.i("IS", "EVENT PROGRESS");
        if (state != STATE_SHRINKING) {
            Logger.i("IS", "current state is not shrinking but " + state + ". ignore the event");
        } else {
            Logger.i("IS", result.toString());
            mProgressDialog.setProgress(result.numFinished());
        }
    }

    /**
     * Cleans up the service job first and clears jobId so onDestroy does not clean it up again.
     * Any failure leads to the fail dialog; otherwise the result goes on to the return step or the
     * app step.
     */
    @Override
    public void onShrinkDone(ShrinkResultTotal result) {
        Logger.i("IS", "finished processing all files");
        ShrinkServiceWrapper.cleanup(this, jobId);
        jobId = 0;
        mShrinkResultTotal = result;
        if (result.numFail() > 0) {
            state = STATE_SHOW_FAIL;
            doNextJob();
            safeProgressDismiss();
        } else {
            // 1枚画像をシュリンクした場合はメッセージ出す
            if (result.numFinished() == 1 && result.numSuccess() == 1) {
                Toast toast = Toast.makeText(this,
                        getString(R.string.reduced_size) + result.getTotalBytes() / 1024 + "KB",
                        Toast.LENGTH_LONG);
                toast.show();
            }
            proceedWithShrinkResult();
        }
    }

    /**
     * Exceptions from dismiss are ignored so the flow goes on.
     */
    private void safeProgressDismiss() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
                // ignore dismiss exception
            }
        }
    }

    /**
     * Used both by a finished job and by the fail dialog's share-original choice. In
     * shrink-and-return mode it builds the result intent with the first success URI as data and
     * all success URIs in EXTRA_STREAM, so it needs at least one success URI. Otherwise the app
     * chooser follows. The next step is shown before the progress dialog is dismissed.
     */
    private void proceedWithShrinkResult() {
        if (getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_RETURN) {
            final ArrayList<Uri> uris = mShrinkResultTotal.getSuccessUris();
            IMLog.add("  images shrunk. return to AttachBaseActivity");
            final Intent intent = new Intent();
            intent.setData(uris.get(0));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            mAppLaunchIntent = intent;
            state = STATE_REVIEW_INTERRUPT;
            doNextJob();
            safeProgressDismiss();
        } else {
            state = STATE_ASKING_APP;
            doNextJob();
            safeProgressDismiss();
        }
    }


    /**
     * showDialog calls this only the first time an id is shown, then reuses the dialog until
     * removeDialog drops it. That is why callbacks that need fresh contents call removeDialog. An
     * unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.i("IS", "onCreateDialog");
        IMLog.add("onCreateDialog. id=" + id);

        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE_SHRUNK_IMAGES_ID:
                dialog = createDeleteConfirmDialog();
                break;
            case DIALOG_CHOOSE_APP_ID:
                dialog = createAppDialog();
                break;
            case DIALOG_CHOOSE_SIZE_ID:
                dialog = createSizeDialog();
                break;
            case DIALOG_CHOOSE_OPTIONS_ID:
                dialog = createOptionDialog();
                break;
            case DIALOG_CHANGE_CUSTOM_SIZE:
                dialog = createCustomSizeDialog();
                break;
            case DIALOG_ABOUT:
                dialog = createAboutDialog();
                break;
            case DIALOG_PUSH_SETTING:
            case DIALOG_INTERRUPT_PUSH_SETTING:
                dialog = createPushSettingDialog(id);
                break;
            case DIALOG_FAIL_RESULT:
                dialog = createFailResultDialog();
                break;
            case DIALOG_FIRST_LAUNCH_GUIDE:
                dialog = FirstLaunchGuideDialog.createDialog(this);
                break;
            case DIALOG_REVIEW_REQUET:
            case DIALOG_INTERRUPT_REVIEW_REQUEST:
                dialog = createReviewRequestDialog(id);
                break;
            case DIALOG_LITE_LIMITATION:
                dialog = LiteLimitationDialog.createDialog(this);
                break;
        }
        return dialog;
    }

    /**
     * Offers the size list of the current mode. onUntouchSelected skips resizing: it builds a
     * pass-through result from the intent's URIs and MIME type and jumps to the app step.
     * onSizeSet marks the size as set, may turn on the option dialog, and then continues toward
     * shrinking.
     */
    private Dialog createSizeDialog() {
        final SizeManager sm = mPref.getIsAdvancedMode() ? mSizeListRuntimeAdvanced : mSizeListRuntimeEasy;
        final boolean isSendLauncher = getLaunchType(getIntent()) == LaunchType.LAUNCH_TYPE_SHRINK_AND_SEND;
        return SizeDialog.createSizeDialog(this, mPref, sm, isSendLauncher, new SizeDialog.Listener() {
            @Override
            public void onUntouchSelected() {
                Intent shareIntent = getIntent();
                mShrinkResultTotal = ShrinkResultTotal.newInstancePassThrough(
                        new ShrinkRequest(getUrisFromIntent(getIntent())), shareIntent.getType());
                state = STATE_ASKING_APP; // skip resizing
                doNextJob();
            }

            @Override
            public void onSizeSet(int maxw, int maxh, boolean changeOption) {
                mShrinkOption.maxw = maxw;
                mShrinkOption.maxh = maxh;
                mIsSizeSet = true;
                mChangeOptionNow = changeOption;
                doNextJob();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
    }

    /**
     * Copies the confirmed options into mShrinkOption and clears mChangeOptionNow, so the next
     * doNextJob goes past the option check into shrinking. Cancelling ends the activity.
     */
    private Dialog createOptionDialog() {
        return OptionDialog.createOptionDialog(this, mShrinkOption, new OptionDialog.Listener() {
            @Override
            public void onOptionSet(int quality, boolean keepGps,
                                    boolean keepDate, boolean keepOthers,
                                    int fileNameType) {
                mShrinkOption.quality = quality;
                mShrinkOption.fileNameType = fileNameType;
                mShrinkOption.keepOthers = keepOthers;
                mShrinkOption.keepGps = keepGps;
                mShrinkOption.keepDate = keepDate;
                mChangeOptionNow = false;

                doNextJob();
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
    }

    /**
     * Share original turns the failures into successes and proceeds as if every image worked.
     * Retry drops this dialog so a later failure shows a new list. It then makes the failed URIs
     * the new request and resets jobId so doNextJob starts a fresh job.
     */
    private Dialog createFailResultDialog() {
        return FailResultDialog.createFailResultDialog(this, mShrinkResultTotal.getFails(), new FailResultDialog.Listener() {
            @Override
            public void onShareOriginalClicked() {
                mShrinkResultTotal.convertFailToSuccess();
                proceedWithShrinkResult();
            }

            @Override
            public void onCancelClicked() {
                finish();
            }

            @Override
            public void onRetryClicked() {
                removeDialog(DIALOG_FAIL_RESULT);
                mUrisToShrink = mShrinkResultTotal.popFailsForRetry();
                state = STATE_SHRINKING;
                jobId = 0;
                doNextJob();
            }
        });
    }

    /**
     * The chosen app intent is kept for STATE_LAUNCH_APP. Removing the dialog and advancing are
     * posted to the current thread's queue instead of running inside the listener. Removing the
     * dialog means any later use builds a fresh list.
     */
    private Dialog createAppDialog() {
        return AppDialog.createAppDialog(this, mPref, getIntent().getType(), mShrinkResultTotal, new AppDialog.Listener() {
            @Override
            public void onAppChosen(Intent intent) {
                mAppLaunchIntent = intent;
                state = STATE_REVIEW_INTERRUPT;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_CHOOSE_APP_ID);
                        doNextJob();
                    }
                });
            }

            @Override
            public void onCancelled() {
                finish();
            }
        });
    }

    /**
     * Confirm dialog for deleting shrunk images by hand. On confirm an indeterminate progress
     * dialog is shown and the delete task runs with 0 as its argument, while the automatic path
     * passes deleteSecs. The progress dialog is dismissed when the task reports its count.
     */
    private Dialog createDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_confirm)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.delete_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Logger.i("IS", "doDeleting");
                                mProgressDialog = ProgressDialog.show(ImageShrinkBaseActivity.this, "",
                                        getString(R.string.deleting_now), true);
                                DeleteOldImagesTask task = new DeleteOldImagesTask();
                                task.setActivity(ImageShrinkBaseActivity.this);
                                task.setEventListener(new DeleteOldImagesTask.EventListener() {
                                    @Override
                                    public void onDeleteDone(int num) {
                                        safeProgressDismiss();
                                        Toast.makeText(getApplicationContext(),
                                                String.format(getString(R.string.files_deleted), num),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                                task.execute(0);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.delete_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        return builder.create();
    }

    /**
     * Saves the new custom size and relabels the custom size button from the saved values as width
     * x height, for example 800x600. findViewById needs the launcher layout to be on screen.
     */
    private Dialog createCustomSizeDialog() {
        return CustomSizeDialog.createCustomSizeDialog(this, mPref.getCustomWidth(), mPref.getCustomHeight(), new CustomSizeDialog.Listener() {
            @Override
            public void onCustomSizeSet(int w, int h) {
                mPref.setCustomSize(w, h);
                Button customSizeButton = (Button) findViewById(R.id.customSizeButton);
                customSizeButton.setText(String.format("%dx%d", mPref.getCustomWidth(), mPref.getCustomHeight()));
            }
        });
    }


    private Dialog createAboutDialog() {
        return AboutDialog.createAboutDialog(this);
    }

    /**
     * One layout serves both the menu dialog and the interrupt prompt. The interrupt form tints
     * the on button and uses its own texts, including a don't-ask-again button. The menu form
     * enables only the button that would change the current status and hides that extra button.
     */
    private Dialog createPushSettingDialog(final int dialogId) {
        final boolean isInterrupt = (dialogId == DIALOG_INTERRUPT_PUSH_SETTING);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.push_setting, null);

        TextView onButton = (TextView) layout.findViewById(R.id.pushOnButton);
        TextView offButton = (TextView) layout.findViewById(R.id.pushOffButton);
        TextView offDontAskAgainButton = (TextView) layout.findViewById(R.id.pushOffDontAskAgain);
        TextView rakurakuButton = (TextView) layout.findViewById(R.id.pushRakurakuUsersNotice);

        if (isInterrupt) {
            onButton.getBackground().setColorFilter(Color.rgb(60, 74, 255), PorterDuff.Mode.SRC_IN);
            onButton.setText(R.string.push_interrupt_dialog_button_on);
            offButton.setText(R.string.push_interrupt_dialog_button_off);
            offDontAskAgainButton.setText(R.string.push_interrupt_dialog_button_off_dont_ask_again);
        } else {
            if (PushManager.getInstance(this).getLocalStatus() == PushManager.Status.ON) {
                onButton.setEnabled(false);
                offButton.setEnabled(true);
            } else {
                onButton.getBackground().setColorFilter(Color.rgb(60, 74, 255), PorterDuff.Mode.SRC_IN);
                onButton.setEnabled(true);
                offButton.setEnabled(false);
            }
            onButton.setText(R.string.push_dialog_button_on);
            offButton.setText(R.string.push_dialog_button_off);
            offDontAskAgainButton.setVisibility(View.GONE);
        }

        // Each button stores its status and removes the dialog. Only while the flow waits at the
        // push step does it move on to launching the app. In launcher mode the state is still
        // STATE_ASKING_OPTION, so the dialog just closes.
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = ImageShrinkBaseActivity.this;
                PushManager.getInstance(activity).setLocalStatusOn(activity);
                removeDialog(dialogId);
                if (state == STATE_PUSH_INTERRUPT) {
                    state = STATE_LAUNCH_APP;
                    doNextJob();
                }
            }
        });
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = ImageShrinkBaseActivity.this;
                PushManager.getInstance(activity).setLocalStatusOff(activity);
                removeDialog(dialogId);
                if (state == STATE_PUSH_INTERRUPT) {
                    state = STATE_LAUNCH_APP;
                    doNextJob();
                }
            }
        });
        offDontAskAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = ImageShrinkBaseActivity.this;
                PushManager.getInstance(activity).setLocalStatusOffDontShowAgain(activity);
                removeDialog(dialogId);
                if (state == STATE_PUSH_INTERRUPT) {
                    state = STATE_LAUNCH_APP;
                    doNextJob();
                }
            }
        });

        if ("full".equals("docomo")) {
            rakurakuButton.setVisibility(View.VISIBLE);
            rakurakuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/cs/cpsite.html?url=https://campaign.example/index.html#rakuraku"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
        } else {
            rakurakuButton.setVisibility(View.GONE);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.push_dialog_title);
        builder.setView(layout);
        // During the push step the dialog cannot be cancelled. The cancel listener reads state
        // when cancel happens and finishes only in that step; elsewhere cancelling just closes the
        // dialog.
        if (state == STATE_PUSH_INTERRUPT) {
            builder.setCancelable(false);
        }

        Dialog dialog = builder.create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (state == STATE_PUSH_INTERRUPT) {
                    finish();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Builds a review prompt with its own ReviewContext and UserCounter instances. Every button
     * press or cancel reports the action and the checkbox state to the user counter. For the
     * interrupt variant, and only while state is STATE_REVIEW_INTERRUPT, the choice moves the flow
     * on, either to waiting for the store return or straight to the push step.
     */
    private Dialog createReviewRequestDialog(final int dialogId) {
        final boolean isInterruptRequest = (dialogId == DIALOG_INTERRUPT_REVIEW_REQUEST);

        final ReviewContext reviewCtx = new ReviewContext(this, 2060300);
        final UserCounter userCount = new UserCounter();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Both texts take the app name as their format argument.
        View layout = inflater.inflate(R.layout.review_request, null);
        // アプリ名を埋め込んだ文字列をここで設定
        ((TextView) layout.findViewById(R.id.text1)).setText(getResources().getString(R.string.review_request_text1, getResources().getString(R.string.app_name)));
        ((TextView) layout.findViewById(R.id.text2)).setText(getResources().getString(R.string.review_request_text2, getResources().getString(R.string.app_name)));
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.dontAskAgain);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(R.string.review_request_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marks the app as rated before leaving. In the interrupt flow the state becomes
                // STATE_WAIT_REVIEW_RETURN, which onResume later turns into the push step.
                reviewCtx.markRated();
                userCount.sendReviewActionToServerAsync(userCount.getUUID(ImageShrinkBaseActivity.this), UserCounter.ReviewAction.ReviewNowClicked, checkBox.isChecked());
                if (isInterruptRequest && state == STATE_REVIEW_INTERRUPT) {
                    state = STATE_WAIT_REVIEW_RETURN; // レビュー画面へ遷移→画面に戻るときにbaseActivityのonResumeが呼ばれるときにこのstateを使ってレビューから帰ってきたのかを判別。ボタンクリック後にいったん待ち状態に移行する
                }
                // FLAG_ACTIVITY_NEW_TASK opens the store in its own task, so coming back to this
                // activity goes through onResume.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppOption.reviewStoreUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // No store to return from: the flow goes on at the push step.
                    if (state == STATE_WAIT_REVIEW_RETURN) {
                        state = STATE_PUSH_INTERRUPT;
                        doNextJob();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.review_request_button_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The checkbox matters here: not-now with the box ticked stops future requests.
                // The positive button only reports the checkbox state and marks the app rated
                // either way.
                if (checkBox.isChecked()) {
                    reviewCtx.markDontShowAgain();
                }
                userCount.sendReviewActionToServerAsync(userCount.getUUID(ImageShrinkBaseActivity.this), UserCounter.ReviewAction.ReviewLaterClicked, checkBox.isChecked());
                removeDialog(dialogId);
                if (isInterruptRequest && state == STATE_REVIEW_INTERRUPT) {
                    state = STATE_PUSH_INTERRUPT;
                    doNextJob();
                }
            }
        });

        Dialog dialog = builder.create();
        // A back press counts as cancelled, not as not-now, and does not mark don't-show-again
        // even when the box is ticked.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                userCount.sendReviewActionToServerAsync(userCount.getUUID(ImageShrinkBaseActivity.this), UserCounter.ReviewAction.ReviewCancelled, checkBox.isChecked());
                removeDialog(dialogId);
                if (isInterruptRequest && state == STATE_REVIEW_INTERRUPT) {
                    state = STATE_PUSH_INTERRUPT;
                    doNextJob();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    /**
     * Posts the lite notice with auto-cancel, the default sound, vibration and lights, and no
     * content intent. It uses notification id 0, the same as the review notice, so posting one
     * replaces the other.
     */
    private void showLiteSupportMultipleImageNotification() {
        final String contentText = getString(R.string.lite_support_multiple_shrinking_notification_message);
        String title = getString(R.string.lite_support_multiple_shrinking_notification_title);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title)
                .setContentText(contentText)
                .setTicker(title)
                .setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_info_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setDefaults(Notification.DEFAULT_ALL);
        Notification notification = builder.getNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    /**
     * Picks the app name in the title and the store page by build type. Tapping opens the store
     * listing through a PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so posting
     * again updates the same pending intent.
     */
    private void showAskReviewNotification() {
        final String contentText = getString(R.string.ask_review_notification_message);
        String title;
        Uri uri;
        if (AppOption.appType == AppOption.AppType.PLAYSTORE_LITE) {
            title = getString(R.string.ask_review_notification_title, getString(R.string.app_name_lite));
            uri = Uri.parse("market://details?id=com.gmail.anolivetree.imageshrinklite");
        } else {
            title = getString(R.string.ask_review_notification_title, getString(R.string.app_name));
            uri = Uri.parse("market://details?id=com.gmail.anolivetree");
        }

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(title)
                .setContentText(contentText)
                .setTicker(title)
                .setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_info_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
        builder.setDefaults(Notification.DEFAULT_ALL);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.getNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }

    /**
     * When finishing, the job is cleaned up. Otherwise the activity is only being recreated, so
     * just the listener is cleared, and the new instance reattaches with the saved jobId.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 終了時はジョブを片付け、それ以外はリスナーを外す
        IMLog.clear();
        if (jobId != 0) {
            if (isFinishing()) {
                ShrinkServiceWrapper.cleanup(this, jobId);
            } else {
                ShrinkServiceWrapper.setListener(this, jobId, null);
            }
        }
    }

    /**
     * Reads EXTRA_STREAM as a single Uri first, then as a list. It never returns null: with
     * neither form present it returns an empty list, so callers see size 0.
     */
    @NonNull
    static public ArrayList<Uri> getUrisFromIntent(Intent intent) {
        final Uri singleImage = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        IMLog.add("getUrisFromIntent()");
        IMLog.add(intent);

        final ArrayList<Uri> ret;
        if (singleImage != null) {
            ret = new ArrayList<Uri>();
            ret.add(singleImage);
            IMLog.add("add single uri " + singleImage.toString());
        } else {
            ArrayList<Uri> multipleImages = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            IMLog.add("add multiple uri");
            if (multipleImages != null) {
                for (Uri u : multipleImages) {
                    // Null entries in the list are logged but kept in the returned list.
                    IMLog.add("uri=" + (u != null ? u.toString() : "null"));
                }
                ret = multipleImages;
            } else {
                IMLog.add("uri is null!!!");
                ret = new ArrayList<>(); // return empty array for avoiding exception
            }
        }
        return ret;
    }

}
