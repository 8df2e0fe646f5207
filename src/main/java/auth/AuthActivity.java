package auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Emulates the carrier license auth, with no screen of its own: the emulation flag is cleared and
 * the original intent is launched again with "relaunchAfterAuth" set.
 */
public class AuthActivity extends Activity {
    private static final String EXTRA_ORIGINAL_INTENT = "originalIntent";

    /**
     * FORWARD_RESULT hands the caller's reply target on (here, then to the relaunch), so a
     * "shrink_and_return" launch still returns its result to the attach relay.
     */
    public static Intent createIntent(Context ctx, Intent original) {
        Intent intent = new Intent(ctx, AuthActivity.class);
        intent.putExtra(EXTRA_ORIGINAL_INTENT, original);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AuthPreferences(this).setNeedLicenseAuthEmulation(false);

        Intent original = getIntent().getParcelableExtra(EXTRA_ORIGINAL_INTENT);
        if (original != null) {
            Intent relaunch = new Intent(original);
            relaunch.putExtra("relaunchAfterAuth", true);
            relaunch.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(relaunch);
        }
        finish();
    }
}
