/*
 * Combines the runtime permission check with the matching app-op check, so a permission that is
 * granted but whose app op is not allowed is reported separately, as -2.
 */
package permission2;

import android.content.Context;
import android.content.pm.PackageManager;

import android.app.AppOpsManager;

public final class PermissionChecker {

	// returns 0 when granted, -1 when denied, -2 when denied by the app op
	public static int checkPermission(Context context, String permission,
			int pid, int uid, String packageName) {

		int result = context.checkPermission(permission, pid, uid);
		if (result == PackageManager.PERMISSION_DENIED) {
			return PackageManager.PERMISSION_DENIED;
		}
		
		String op = AppOpsManager.permissionToOp(permission);
		if (op == null) {
			return PackageManager.PERMISSION_GRANTED;
		}
		
		// A null packageName is filled with the first package that shares the uid; a uid with no
		// packages counts as denied.
		if (packageName == null) {
			String[] packages = context.getPackageManager().getPackagesForUid(uid);
			if (packages == null || packages.length <= 0) {
				return PackageManager.PERMISSION_DENIED;
			}
			packageName = packages[0];
		}
		
		// Notes the op on the package's behalf. Any mode other than MODE_ALLOWED, including
		// MODE_IGNORED, returns -2.
		int appOpMode = context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
		if (appOpMode != AppOpsManager.MODE_ALLOWED) {
			return -2;
		}
		
		return PackageManager.PERMISSION_GRANTED;
	}
	
	public static int checkOwnPermission(Context context, String permission) {
		int pid = android.os.Process.myPid();
		int uid = android.os.Process.myUid();
		String packageName = context.getPackageName();
		return checkPermission(context, permission, pid, uid, packageName);
	}


}
