/*
 * Inflates the main_base layout and binds it into a top-level holder containing a mode switch plus
 * nested advanced and easy bindings. inflate only creates the view tree and then hands all lookups
 * to bind, so both entry points share the same missing-view checks.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.gmail.anolivetree.R;

import viewutil.ViewFinder;

public final class MainBinding {
  private final LinearLayout rootView;

  public final AdvancedBinding advancedLayout;

  public final EasyBinding easyLayout;

  public final Switch advancedSwitch;

  private MainBinding(LinearLayout rootView, AdvancedBinding layoutAdvanced,
      EasyBinding layoutEasy, Switch modeSwitch) {
    this.rootView = rootView;
    this.advancedLayout = layoutAdvanced;
    this.easyLayout = layoutEasy;
    this.advancedSwitch = modeSwitch;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static MainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and the view is added afterward only when
   * attachToParent is true. parent may be null only when attachToParent is false; otherwise
   * addView throws NullPointerException.
   */
  public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MainBinding bind(View rootView) {
    int id;
    missingId: {
      // Lookups run switch, then advanced, then easy. A failure inside a nested bind throws from
      // that binding with its own child ID, so the message can name a view deeper than
      // layoutAdvanced or layoutEasy.
      id = R.id.advancedSwitch;
      Switch modeSwitch = (Switch) ViewFinder.findChildViewById(rootView, id);
      if (modeSwitch == null) {
        break missingId;
      }

      id = R.id.layoutAdvanced;
      View layoutAdvanced = ViewFinder.findChildViewById(rootView, id);
      if (layoutAdvanced == null) {
        break missingId;
      }
      AdvancedBinding binding_layoutAdvanced = AdvancedBinding.bind(layoutAdvanced);

      id = R.id.layoutEasy;
      View layoutEasy = ViewFinder.findChildViewById(rootView, id);
      if (layoutEasy == null) {
        break missingId;
      }
      EasyBinding binding_layoutEasy = EasyBinding.bind(layoutEasy);

      return new MainBinding((LinearLayout) rootView, binding_layoutAdvanced, binding_layoutEasy,
          modeSwitch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
