// Stand-in for an outside library (u12b.uecued) that is not available. It does nothing.
package u12b.uecued;

import android.app.Activity;

public class l_2 {
    public static void w(Activity activity) {
    }
}
