package share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareAppQuery {
    public static List<ShareTarget> queryShareTargets(Context context, PackageManager pm) {
        // query list of applications which can provide an image
        Intent intent = new Intent();
        ArrayList<ShareTarget> targets = new ArrayList<ShareTarget>(20);

        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");

        // A null result leaves the list empty.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        String myPackageName = context.getPackageName();
        if (infos != null) {
            for (ResolveInfo info: infos) {
                ShareTarget target = new ShareTarget(pm, info, ShareTarget.TYPE_NORMAL);
                if (target.packageName.startsWith("com.gmail.anolivetree") || target.packageName.equals(myPackageName))
                    continue;
                targets.add(target);
            }
        }

        Collections.sort(targets, new Comparator<ShareTarget>() {
            @Override
            public int compare(ShareTarget t1, ShareTarget t2) {
                // Plain String comparison is case-sensitive, so "Zoom" sorts before "albums".
                return t1.label.toString().compareTo(t2.label.toString());
            }
        });

        return targets;
    }
}
