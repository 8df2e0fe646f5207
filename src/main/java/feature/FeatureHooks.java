/*
 * Base set of lifecycle and feature callbacks with neutral defaults: no label, not available, not
 * supported, no update needed, exit allowed, and menu items left unhandled. Subclasses override
 * only the hooks they need.
 */
package feature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FeatureHooks {

	public void onInit(Context context) {
	}

	public String getLabel(Context context) {
		return null;
	}

	public boolean isAvailable(Context context) {
		return false;
	}

	public boolean isSupported(Context context) {
		return false;
	}
	
	public boolean needsUpdate(Context context) {
		return false;
	}
	
	public boolean allowsExit(Activity activity) {
		return true;
	}
	
	public void setActive(Context context, boolean enabled) {
	}
	
	public void onStart(Activity activity, boolean finishing, int numStarted) {
	}
	
	public void onStop(Activity activity, boolean finishing, int numStarted) {
	}
	
	public void onPause(Context context) {
	}

	public void onResume(Context context) {
	}

	public void onActivityResult(Activity activity, Intent intent, boolean success) {
	}

	/**
	 * Returning false reports the item as not handled by this hook.
	 */
	public boolean onOptionsItem(Activity activity, int itemId) {
		return false;
	}
}
