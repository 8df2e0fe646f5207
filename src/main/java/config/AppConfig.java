/*
 * Compile-time build settings: a fixed edition constant selects, in the static initializer, which
 * feature flags and link addresses the remaining static fields hold. The switch runs once, when
 * the class is first initialized, so readers should not expect these values to change at runtime.
 * For the current edition, PLAYSTORE_FULL, the switch sets fullEdition and showUpgradeLink to
 * true, leaves every link null and sets every other flag false.
 */
package config;

public class AppConfig {

	public static final boolean debugOnly = false;

	// Whether the launcher asks for READ_PHONE_STATE. Nothing in this build reads the phone state.
	public static final boolean phoneStatePermissionRequired = false;

	// distribution channel this build is made for
	public static final Edition edition = Edition.PLAYSTORE_FULL; 
		
	
	public enum Edition {
		PLAYSTORE_FULL,
		PLAYSTORE_LITE,
		SOFTBANK,
		DOCOMO,
		SOURCENEXT,
	}


	/**
	 * Left non-final and assigned in the static block. Every case below sets all twelve fields,
	 * because a field a case skipped would keep its Java default of false or null.
	 */
	public static boolean fullEdition;
	public static boolean showUpgradeLink;
	public static String eulaUrl;
	public static String inquiryUrl;
	public static String faqUrl;
	public static String cpPageUrl;
	public static String commonUrl;
	public static boolean reviewEnabled;
	public static boolean customLinkEnabled;
	public static String reviewUrl;
	public static String appLinkUrl;
	public static boolean appLinkEnabled;

	static {

		switch (edition) {

		// The two PLAYSTORE editions share one branch and differ only in fullEdition, which is
		// true just for PLAYSTORE_FULL.
		case PLAYSTORE_LITE:
		case PLAYSTORE_FULL:
			fullEdition = (edition == Edition.PLAYSTORE_FULL);

			showUpgradeLink = true;
			
			eulaUrl = null;
			inquiryUrl = null;
			faqUrl = null;
			cpPageUrl = null;

			commonUrl = null;
			reviewEnabled = false;
			customLinkEnabled = false;
			reviewUrl = null;

			appLinkEnabled = false;
			appLinkUrl = null;
			break;


		// The remaining three editions hide the upgrade link, and each sets its own mix of link
		// addresses and flags.
		case SOFTBANK:
			fullEdition = true;

			showUpgradeLink = false;

			eulaUrl = "http://www.publisher.example/r/p/carrier-a/imageshrink/eula/";
			inquiryUrl = "https://www.publisher.example/faq/cgi-bin/Inquiry002_J.cgi?type=imageshrink&ver=2.11.1.01sb";
			faqUrl = "http://www.publisher.example/r/p/carrier-a/imageshrink/faq/";
			cpPageUrl = null;

			commonUrl = "http://www.publisher.example/sc/rt/carrier-a/imageshrink/common/";
			reviewEnabled = true;
			customLinkEnabled = true; 

			reviewUrl = "http://download4.www.publisher.example/smartphone/review/im_review_sb.xml";

			appLinkEnabled = true;
			appLinkUrl = "mma://app?id=com.example.imageshrink";
			break;


		case DOCOMO:
			fullEdition = true;

			showUpgradeLink = false;

			eulaUrl = null;
			inquiryUrl = null;
			faqUrl = null;
			cpPageUrl = "http://www.publisher.example/r/p/carrier-b/imageshrink/cppage/";

			commonUrl = "http://www.publisher.example/sc/rt/carrier-b/imageshrink/common/";
			reviewEnabled = false;
			customLinkEnabled = true;

			reviewUrl = null;

			appLinkEnabled = false;
			appLinkUrl = null;  
			break;

		case SOURCENEXT:
			fullEdition = true;
			
			showUpgradeLink = false;
			
			eulaUrl = null;
			
			inquiryUrl = "https://www.publisher.example/faq/cgi-bin/Inquiry002_J.cgi?type=imageshrink&ver=2.11.1.01ap";
			faqUrl = "http://www.publisher.example/r/p/app-pass/imageshrink/faq/";
			cpPageUrl = null;
			
			commonUrl = null;
			reviewEnabled = false;
			customLinkEnabled = false;
			
			reviewUrl = null;

			appLinkEnabled = false;
			appLinkUrl = null;  

			break;

		// Taken only by an Edition constant that has no case above. The exception escapes the
		// static initializer, so the first use of AppConfig fails with
		// ExceptionInInitializerError.
		default:
			throw new RuntimeException("unknown app type full");

		}
	}

}
