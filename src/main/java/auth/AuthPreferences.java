package auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds one flag: whether the next launch must go through the license auth emulation
 * (AuthActivity). AuthActivity clears it once the emulated auth has passed.
 */
public class AuthPreferences {
    private final SharedPreferences prefs;

    public AuthPreferences(Context context) {
        prefs = context.getSharedPreferences("AUTH", Context.MODE_PRIVATE);
    }

    public boolean needsLicenseAuthEmulation() {
        return prefs.getBoolean("needLicenseAuthEmulation", false);
    }

    public void setNeedLicenseAuthEmulation(boolean need) {
        prefs.edit().putBoolean("needLicenseAuthEmulation", need).apply();
    }
}
