package viewutil;

import android.view.View;

/**
 * View lookup used by the bindings.
 */
public final class ViewFinder {
  private ViewFinder() {
  }

  /**
   * The view with the given id in rootView's tree (rootView included), or null.
   */
  public static View findChildViewById(View rootView, int id) {
    return rootView.findViewById(id);
  }
}
