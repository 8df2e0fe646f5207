/*
 * Holds app-wide settings as static fields, all filled in once by the static initializer when the
 * class is first used. The initializer first derives skipLicenseCheck, appType and showLogcat from
 * comparisons between string literals. A switch on appType then assigns every other field for that
 * type, so appType must be set before the switch runs. Other code reads the fields directly. Apart
 * from showLogcat they are not final, so any later assignment changes the value for every reader.
 */
package com.gmail.anolivetree.appoption;

import com.gmail.anolivetree.review.ReviewContext;

public class AppOption {
    /**
     * Each constant selects one block of settings in the static initializer's switch. A constant
     * with no matching case reaches the default branch and throws while the class is being
     * initialized.
     */
    public enum AppType {
        PLAYSTORE_FULL, PLAYSTORE_LITE, SOFTBANK, AU, DOCOMO, SOURCENEXT,
    }

    /**
     * Set from a literal comparison in the static initializer: "release" does not equal "nocheck",
     * so it starts out false.
     */
    public static boolean skipLicenseCheck;
    public static AppType appType;
    /**
     * The only final field, so Java requires the static initializer to assign it exactly once.
     */
    public static final boolean showLogcat;
    /**
     * True for every app type except PLAYSTORE_LITE.
     */
    public static boolean supportFullFeatures;
    /**
     * True only for the two PLAYSTORE_ types.
     */
    public static boolean usePlayStore;
    public static String eulaUrl;
    public static String inquiryUrl;
    public static String faqUrl;
    public static boolean hasDocomoPrivacyPolicy;
    public static String whatsNewUrl;
    public static String sourceNextUserCountUri;
    public static boolean installShortcutOnFirstLaunch;
    public static boolean showGuideDialogOnFirstLaunchFromLauncher;
    /**
     * True for SOFTBANK, AU and DOCOMO, which are exactly the cases that also set a non-null
     * gcmSenderId.
     */
    public static boolean usePush;
    public static String gcmSenderId;
    /**
     * reviewXmlUrl and reviewStoreUrl are non-null only for SOFTBANK and AU. Every other type
     * leaves both null, so readers must handle null.
     */
    public static String reviewXmlUrl;
    public static String reviewStoreUrl;

    static {
        skipLicenseCheck = "release".equals("nocheck");

        // Determine AppType
        if ("full".equals("full")) {
            // The literal "full" is compared against each type name in turn. It matches the first
            // test, so appType becomes PLAYSTORE_FULL.
            appType = AppType.PLAYSTORE_FULL;
        } else if ("full".equals("lite")) {
            appType = AppType.PLAYSTORE_LITE;
        } else if ("full".equals("softbank")) {
            appType = AppType.SOFTBANK;
        } else if ("full".equals("au")) {
            appType = AppType.AU;
        } else if ("full".equals("docomo")) {
            appType = AppType.DOCOMO;
        } else if ("full".equals("sourcenext")) {
            appType = AppType.SOURCENEXT;
        } else {
            // Reached only if no name matched. Throwing here fails class initialization, so later
            // uses of AppOption raise an error instead of running with appType null.
            throw new RuntimeException("unknown app type " + "full");
        }
        // Both comparisons are false for "release", so showLogcat is false.
        showLogcat = "release".equals("debug") || "release".equals("releaseMinifyTest");

        // Every case assigns all fourteen remaining fields, so each value depends only on appType
        // and none keeps its Java default by omission.
        switch (appType) {
            case PLAYSTORE_FULL:
                supportFullFeatures = true;
                usePlayStore = true;
                eulaUrl = null;
                inquiryUrl = null;
                faqUrl = null;
                hasDocomoPrivacyPolicy = false;
                whatsNewUrl = null;
                sourceNextUserCountUri = null;
                installShortcutOnFirstLaunch = false;
                showGuideDialogOnFirstLaunchFromLauncher = false;
                usePush = false;
                gcmSenderId = null;
                reviewXmlUrl = null;
                reviewStoreUrl = null;
                break;
            case PLAYSTORE_LITE:
                supportFullFeatures = false;
                usePlayStore = true;
                eulaUrl = null;
                inquiryUrl = null;
                faqUrl = null;
                hasDocomoPrivacyPolicy = false;
                whatsNewUrl = null;
                sourceNextUserCountUri = null;
                installShortcutOnFirstLaunch = false;
                showGuideDialogOnFirstLaunchFromLauncher = false;
                usePush = false;
                gcmSenderId = null;
                reviewXmlUrl = null;
                reviewStoreUrl = null;
                break;
            case SOFTBANK:
                supportFullFeatures = true;
                usePlayStore = false;
                eulaUrl = "http://www.publisher.example/r/p/softbank/imageshrink/eula/";
                inquiryUrl = "https://www.publisher.example/faq/cgi-bin/Inquiry002_J.cgi?type=imageshrink&ver=2.6.3.00sb";
                faqUrl = "http://www.publisher.example/r/p/softbank/imageshrink/faq/";
                hasDocomoPrivacyPolicy = false;
                whatsNewUrl = null;
                sourceNextUserCountUri = "http://www.publisher.example/sc/rt/softbank/imageshrink/common/";
                installShortcutOnFirstLaunch = true;
                showGuideDialogOnFirstLaunchFromLauncher = false;
                usePush = true;
                gcmSenderId = "YOUR_GCM_SENDER_ID_SOFTBANK";
                // Chooses the review config by build name. "debug" uses ReviewContext's debug
                // constant, "releaseMinifyTest" uses a separate test file, and anything else uses
                // the regular file. With "release" the default branch runs.
                switch ("release") {
                    case "debug":
                        reviewXmlUrl = ReviewContext.REVIEW_CONFIG_FOR_DEBUG;
                        break;
                    case "releaseMinifyTest":
                        reviewXmlUrl = "http://download4.www.publisher.example/smartphone-test/review/im_review_sb_stg.xml";
                        break;
                    default:
                        reviewXmlUrl = "http://download4.www.publisher.example/smartphone/review/im_review_sb.xml";
                        break;
                }
                reviewStoreUrl = "mma://app?id=com.gmail.anolivetree";
                break;
            case AU:
                supportFullFeatures = true;
                usePlayStore = false;
                eulaUrl = null;
                inquiryUrl = "https://www.publisher.example/faq/cgi-bin/Inquiry002_J.cgi?type=imageshrink&ver=2.6.3.00au";
                faqUrl = "http://www.publisher.example/r/p/au/imageshrink/faq/";
                hasDocomoPrivacyPolicy = false;
                whatsNewUrl = null;
                sourceNextUserCountUri = "http://www.publisher.example/sc/rt/au/imageshrink/common/";
                installShortcutOnFirstLaunch = true;
                showGuideDialogOnFirstLaunchFromLauncher = true;
                usePush = true;
                gcmSenderId = "YOUR_GCM_SENDER_ID_AU";
                // Same selection as in the SOFTBANK case, but with this type's own review files.
                switch ("release") {
                    case "debug":
                        reviewXmlUrl = ReviewContext.REVIEW_CONFIG_FOR_DEBUG;
                        break;
                    case "releaseMinifyTest":
                        reviewXmlUrl = "http://download4.www.publisher.example/smartphone-test/review/im_review_k_stg.xml";
                        break;
                    default:
                        reviewXmlUrl = "http://download4.www.publisher.example/smartphone/review/im_review_k.xml";
                        break;
                }
                reviewStoreUrl = "https://pass.auone.jp/app/detail?app_id=YOUR_AU_APP_ID";
                break;
            case DOCOMO:
                supportFullFeatures = true;
                usePlayStore = false;
                eulaUrl = null;
                inquiryUrl = null;
                faqUrl = null;
                // The only case that sets hasDocomoPrivacyPolicy true, and the only one with a
                // non-null whatsNewUrl.
                hasDocomoPrivacyPolicy = true;
                whatsNewUrl = "http://www.publisher.example/r/p/docomo/imageshrink/cppage/";
                sourceNextUserCountUri = "http://www.publisher.example/sc/rt/docomo/imageshrink/common/";
                installShortcutOnFirstLaunch = false;
                showGuideDialogOnFirstLaunchFromLauncher = false;
                usePush = true;
                gcmSenderId = "YOUR_GCM_SENDER_ID_DOCOMO";
                reviewXmlUrl = null;
                reviewStoreUrl = null;
                break;
            case SOURCENEXT:
                supportFullFeatures = true;
                usePlayStore = false;
                eulaUrl = null;
                inquiryUrl = "https://www.publisher.example/faq/cgi-bin/Inquiry002_J.cgi?type=imageshrink&ver=2.6.3.00ap";
                faqUrl = "http://www.publisher.example/r/p/appchouhoudai/imageshrink/faq/";
                hasDocomoPrivacyPolicy = false;
                whatsNewUrl = null;
                sourceNextUserCountUri = null;
                installShortcutOnFirstLaunch = false;
                showGuideDialogOnFirstLaunchFromLauncher = false;
                usePush = false;
                gcmSenderId = null;
                reviewXmlUrl = null;
                reviewStoreUrl = null;
                break;
            // Reached only for an AppType constant that has no case above.
            default:
                throw new RuntimeException("unknown app type " + "full");
        }
    }

}
