/*
 * Answers the app's licensing, auth and privacy-policy queries with fixed values. No auth is
 * required or started, the policy counts as agreed, and validation passes, while the remaining
 * methods do nothing. AttachBaseActivity therefore goes straight to the gallery list.
 */
package com.gmail.anolivetree;

import android.app.Activity;
import android.content.Context;

public class License {
    public static boolean needDocomoAuth(Context ctx) {
        return false;
    }

    public static void startDocomoAuthActivity(Activity activity) {
    }

    public static void clearDocomoAuth(Context ctx) {
    }

    public static boolean isDocomoPrivacyPolicyAgreed(Context ctx) {
        return true;
    }

    public static void showDocomoPrivacyPolicy(Context ctx, boolean finishIfCanceled, int requestCode) {
    }

    public static boolean sbValidation(Activity activity) {
        return true;
    }

    public static void sendGreeAdsRewardIfNecessary(Activity activity) { }

    public static boolean startSourceNextAuthActivity(Activity activity, int requestCode) {
        return false;
    }
}
