// Stand-in for an outside library (u12b.uecued) that is not available. It does nothing.
package u12b.uecued;

import android.app.Activity;

public class _0up {
    public static void up(Activity activity) {
    }
}
