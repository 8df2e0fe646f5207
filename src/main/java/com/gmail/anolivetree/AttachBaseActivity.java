/*
 * Acts as an image-picking entry point: it forwards the caller's request to a gallery app, sends
 * the picked URIs to a shrinking activity, and returns the shrunk result to the caller. The
 * caller's intent, read through getIntent(), is shared state. Its action and allow-multiple flag
 * decide how the gallery intent is built, how its result is unpacked, and how the final result is
 * shaped. Control runs from onCreate or the auth callbacks into showGalleryAppList, then through
 * two onActivityResult rounds: the gallery result starts the shrink, and the shrink result is set
 * as this activity's result. Any step that fails or is cancelled ends in finish().
 */
package com.gmail.anolivetree;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.gmail.anolivetree.appoption.AppOption;
import com.gmail.anolivetree.auth.AuthResultReceiver;
import app.stats.DebugLog;
import com.gmail.anolivetree.lib.IntentUtil;
import com.gmail.anolivetree.lib.ComponentKey;
import com.gmail.anolivetree.lib.PrefManager;
import com.gmail.anolivetree.shortcut.ShortcutInstaller;
import com.gmail.anolivetree.usercount.UserCounter;
import com.gmail.anolivetree.util.ClipDataUtil;
import com.gmail.anolivetree.util.Logger;
import app.stats.LaunchStats;

import java.util.ArrayList;
import java.util.Set;

public class AttachBaseActivity extends Activity {
    /**
     * Because this is a constant true, onActivityResult always dumps the returned intent,
     * including a null one.
     */
    final static boolean sVerbose = true;

    /**
     * Distinct request codes let onActivityResult's switch tell the four kinds of child result
     * apart.
     */
    static final int REQUEST_GET_IMAGE_FROM_GALLERY = 100;
    static final int REQUEST_SHRINK_IMAGE = 101;
    static final int REQ_PRIVACY_POLICY = 102;
    static final int REQ_AUTH = 103;

    /**
     * Target class of the explicit shrink intent built after a gallery pick. It is not assigned in
     * this class, so it must be set before a gallery result arrives.
     */
    protected Class<?> shrinkClass;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.debug("IS", "AttachBaseActivity.onCreate");
        DebugLog.debug("IS", "called from " + ((getCallingPackage() != null) ? getCallingPackage() : "(null)"));
        Logger.i("IS", "Attach onCreate");

        // A launch is reported only when a counter URI is configured.
        if (AppOption.sourceNextUserCountUri != null) {
            UserCounter userCount = new UserCounter();
            userCount.sendToServerAsync(userCount.getUUID(this), UserCounter.UserCountType.NormalLaunch, null);
        }

        // The shortcut broadcast is sent only when incrementLaunchCount returns 0 and the option
        // allows it.
        if (LaunchStats.getInstance(this).incrementLaunchCount() == 0) {
            if (AppOption.installShortcutOnFirstLaunch) {
                Logger.i("IS", "installing shortcut");
                Intent shortcutIntent = ShortcutInstaller.createLaunchIntent(this);
                Intent data = ShortcutInstaller.createInstallIntent(this, shortcutIntent);
                sendBroadcast(data);
            }
        }

        // Only a fresh start begins the flow. On recreation the gallery or shrink activity already
        // started will deliver its result to onActivityResult, so only the layout is restored.
        if (savedInstanceState == null) {
            // Any request with a "crop" extra is refused with a toast, and the activity finishes
            // before a layout is set.
            if (getIntent().hasExtra("crop")) {
                Toast toast = Toast.makeText(this, R.string.cropping_not_supported, Toast.LENGTH_LONG);
                toast.show();
                finish();
                return;
            }

            setContentView(R.layout.blank);

            // With the License shown, this returns false, so the flow continues here.
            if (License.startSourceNextAuthActivity(this, REQ_AUTH)) {
                // 認証結果は onActivityResult (REQ_AUTH) で受け取る
                return;
            }

            // When auth is needed, onResume starts it and the registered listener calls
            // showGalleryAppList on success. Otherwise the list is shown at once.
            if (!License.needDocomoAuth(this)) {
                showGalleryAppList();
                Logger.i("IS", "showGalleryAppList called");
            }
        }
        else {
            Logger.i("IS", "savedInstanceState is not null.");
            setContentView(R.layout.blank);
        }

        if (License.sbValidation(this)) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including each return from a child activity. With the License
        // shown, every check passes and no auth is needed, so nothing further happens here.
        if (License.sbValidation(this)) {
            if (AppOption.hasDocomoPrivacyPolicy) {
                if (! License.isDocomoPrivacyPolicyAgreed(this)) {
                    License.showDocomoPrivacyPolicy(this, true, REQ_PRIVACY_POLICY);
                    return;
                }
            }

            if (License.needDocomoAuth(this)) {
                // The listener is registered before the auth activity starts. A failed auth
                // finishes the activity, and a successful one brings this task forward and opens
                // the gallery list.
                AuthResultReceiver.getsInstance().register(new AuthResultReceiver.Listener() {
                    @Override
                    public void onAuthResult(boolean ok) {
                        if (ok) {
                            // bring this task back to the front
                            int taskId = getTaskId();
                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            am.moveTaskToFront(taskId, 0);
                            showGalleryAppList();
                        }
                        else {
                            finish();
                        }
                    }
                });

                License.startDocomoAuthActivity(this);
            }
        }
    }

    /**
     * Builds a fresh intent that carries only the caller's action, data or type, and the
     * allow-multiple flag, so any other caller extras are dropped. A remembered gallery app is
     * launched directly if it still resolves. Otherwise a chooser is shown, and both paths report
     * back under REQUEST_GET_IMAGE_FROM_GALLERY.
     */
    private void showGalleryAppList() {
        Intent orgIntent = getIntent();
        dumpIntent(orgIntent, "org intent");

        Intent intent = new Intent();
        intent.setAction(orgIntent.getAction());

        // setData and setType each clear the other, so only one is copied: the data when present,
        // otherwise the type.
        if (orgIntent.getData() != null) {
            intent.setData(orgIntent.getData());
        }
        else {
            intent.setType(orgIntent.getType());
        }

        boolean allowMultiple = orgIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        dumpIntent(intent, "new intent");
        DebugLog.debug("IS", "showGalleryAppList(): intent=" + intent.toURI());

        PrefManager pref = new PrefManager(this);
        ComponentKey app = pref.getAppImagechooser();
        if (app != null) {
            // Only n == 1 launches the saved app. For example, n = 0 (the app can no longer handle
            // the intent) or n = 2 clears the preference and falls through to the chooser.
            int n = IntentUtil.numLaunchableActivities(this, intent, app.getComponent());
            if (n == 1) {
                // 保存済みのアプリを直接起動
                intent.setComponent(app.getComponent());
                startActivityForResult(intent, REQUEST_GET_IMAGE_FROM_GALLERY);
                return;
            }
            else {
                // saved app can no longer handle the intent; forget it
                pref.setAppImageChooser(null);
            }
        }

        // no usable saved app: let the user choose
        intent.setComponent(null);
        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.attach_select_app));
        dumpIntent(chooserIntent, "chooserIntent");
        startActivityForResult(chooserIntent, REQUEST_GET_IMAGE_FROM_GALLERY);
    }

    /**
     * Every path that does not return reaches finish(). A cancelled or failed step therefore
     * closes the activity, and a result is set only after a successful shrink. Returning instead
     * keeps the activity alive while a child activity runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.debug("IS", "AttachBaseActivity.onActivityResult()");
        DebugLog.debug("IS", String.format("  req=%d result=%d", requestCode, resultCode));
        Logger.i("IS", String.format("req=%d result=%d", requestCode, resultCode));
        if (sVerbose) {
            dumpIntent(data, "onActivityResult");
        }

        switch (requestCode) {
            case REQUEST_GET_IMAGE_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = extractChosenDataFromGalleryAndCreateIntentToLaunchImageShrinkActivity(data);

                    if (intent != null) {
                        startActivityForResult(intent, REQUEST_SHRINK_IMAGE);
                        return;
                    }
                }
                break;

            case REQUEST_SHRINK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    Intent returnIntent = adjustReturnIntent(data);

                    // This grants the original caller read access to the content URIs in the
                    // returned intent.
                    returnIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    DebugLog.debug("IS", "  shrunk. return.");

                    setResult(RESULT_OK, returnIntent);
                }
                break;

            case REQ_PRIVACY_POLICY:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
                // An agreed privacy policy keeps the activity open; any other result finishes it.
                return;

            case REQ_AUTH:
                if (resultCode == Activity.RESULT_OK) {
                    showGalleryAppList();
                    return;
                }
                break;
        }
        finish();
    }

    /**
     * Returns an explicit intent to shrinkClass with the action "shrink_and_return", or null
     * (after a toast) when no URI can be found. A null return makes onActivityResult finish.
     * EXTRA_STREAM holds a single Uri or an ArrayList of Uris depending on the branch, so the
     * shrink activity must accept both forms.
     */
    private Intent extractChosenDataFromGalleryAndCreateIntentToLaunchImageShrinkActivity(Intent data) {
        Intent intent = null;

        if (data == null) {
            Toast.makeText(this, "data is empty", Toast.LENGTH_SHORT).show();
        }
        else {
            intent = new Intent(this, shrinkClass);
            intent.setAction("shrink_and_return");

            String origAction = getIntent().getAction();

            // The single-item picker action reads only getData(), and the multiple-item picker
            // action reads only an EXTRA_STREAM list.
            if ("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(origAction)) {
                if (data.getData() == null) {
                    Toast.makeText(this, "getData() is empty", Toast.LENGTH_SHORT).show();
                    intent = null;
                } else {
                    Uri uri = data.getData();
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else if ("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS".equals(origAction)) {
                ArrayList<Uri> uriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uriList == null) {
                    Toast.makeText(this, "array is empty", Toast.LENGTH_SHORT).show();
                    intent = null;
                } else {
                    intent.putExtra(Intent.EXTRA_STREAM, uriList);
                }
            } else {
                // ClipData に複数の Uri があればそれを使い、なければ getData() を使う
                ArrayList<Uri> uriList = ClipDataUtil.getUriListFromClipData(data);

                // For example, a gallery returning ClipData with 3 URIs sends a 3-element list. A
                // single pick without ClipData yields an empty list and falls back to getData().
                if (uriList.size() > 0) {
                    intent.putExtra(Intent.EXTRA_STREAM, uriList);
                } else {
                    Uri uri = data.getData();
                    if (uri == null) {
                        Toast.makeText(this, "getData() is empty", Toast.LENGTH_SHORT).show();
                        intent = null;
                    } else {
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }
            }
        }

        return intent;
    }

    private Intent adjustReturnIntent(Intent data) {

        String origAction = getIntent().getAction();

        if ("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(origAction)) {
            // remove extra from returning intent
            data.removeExtra(Intent.EXTRA_STREAM);
        }
        else if ("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS".equals(origAction)) {
            // create a new returning intent carrying only the stream list
            Intent returnIntent = new Intent();
            returnIntent.setType("image/*");
            returnIntent.putExtra(Intent.EXTRA_STREAM, data.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            data = returnIntent;
        }
        else {
            boolean allowMultiple = getIntent().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            if (allowMultiple) {
                ArrayList<Uri> uriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                data.removeExtra(Intent.EXTRA_STREAM);
                // For example, 3 URIs move into ClipData and the data is cleared. With 1 URI the
                // list is dropped, and whatever data the shrink result already holds is returned.
                if (uriList.size() > 1) {
                    ClipDataUtil.setClipData(data, uriList);
                    data.setData(null);
                }
            }
        }
        return data;
    }

    /**
     * Logs the intent's string and URI forms and the keys of its extras, but not their values. A
     * null intent is logged as "(null)".
     */
    private void dumpIntent(Intent intent, String title) {
        Logger.i("IS", "intent: " + title);
        if (intent == null) {
            Logger.i("IS", "intent=(null)");
        }
        else {
            Logger.i("IS", intent.toString());
            Logger.i("IS", intent.toURI().toString());

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keySet = intent.getExtras().keySet();
                for (String key : keySet) {
                    Logger.i("IS", "key:" + key);
                }
            }
        }
    }
}
