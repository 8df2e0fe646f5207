/*
 * Typed view holder for a linear-layout screen with a directory spinner, a size spinner, three
 * buttons, a text view and an inner scroll view. bind resolves each child in order and calls the
 * private constructor, or stops at the first missing ID and throws an exception naming it.
 */
package binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import viewutil.ViewFinder;

public final class EasyBinding {
  private final LinearLayout rootView;

  public final Spinner directorySpinner;

  public final Button easyDeleteAllButton;

  /**
   * Not a child: bind assigns the root itself here, so this field and getRoot() return the same
   * view.
   */
  public final LinearLayout easyLayout;

  public final Spinner easySizeSpinner;

  public final Button howToUse1Button;

  public final Button howToUse2Button;

  public final TextView outputDirTextView;

  public final ScrollView scroll2;

  private EasyBinding(LinearLayout rootView, Spinner DirsSpinner,
      Button easyDeleteAllButton, LinearLayout easyLayout,
      Spinner easySizeSpinner, Button howToUse1Button,
      Button howToUse2Button, TextView outputDirTextView,
      ScrollView scroll2) {
    this.rootView = rootView;
    // Taken from the DirsSpinner ID and stored under a different Java name.
    this.directorySpinner = DirsSpinner;
    this.easyDeleteAllButton = easyDeleteAllButton;
    this.easyLayout = easyLayout;
    this.easySizeSpinner = easySizeSpinner;
    this.howToUse1Button = howToUse1Button;
    this.howToUse2Button = howToUse2Button;
    this.outputDirTextView = outputDirTextView;
    this.scroll2 = scroll2;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be a LinearLayout. It is cast twice, once for easyLayout and once for the root
   * field, and a view of another type throws ClassCastException.
   */
  public static EasyBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.DirsSpinner;
      Spinner DirsSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (DirsSpinner == null) {
        break missingId;
      }

      id = R.id.easyDeleteAllButton;
      Button easyDeleteAllButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (easyDeleteAllButton == null) {
        break missingId;
      }

      // No lookup and no break here, so id keeps the easyDeleteAllButton value until the next
      // assignment; this step cannot trigger the missing-ID error.
      LinearLayout easyLayout = (LinearLayout) rootView;

      id = R.id.easySizeSpinner;
      Spinner easySizeSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (easySizeSpinner == null) {
        break missingId;
      }

      id = R.id.howToUse1Button;
      Button howToUse1Button = (Button) ViewFinder.findChildViewById(rootView, id);
      if (howToUse1Button == null) {
        break missingId;
      }

      id = R.id.howToUse2Button;
      Button howToUse2Button = (Button) ViewFinder.findChildViewById(rootView, id);
      if (howToUse2Button == null) {
        break missingId;
      }

      id = R.id.outputDirTextView;
      TextView outputDirTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (outputDirTextView == null) {
        break missingId;
      }

      id = R.id.scroll2;
      ScrollView scroll2 = (ScrollView) ViewFinder.findChildViewById(rootView, id);
      if (scroll2 == null) {
        break missingId;
      }

      return new EasyBinding((LinearLayout) rootView, DirsSpinner, easyDeleteAllButton, easyLayout,
          easySizeSpinner, howToUse1Button, howToUse2Button, outputDirTextView, scroll2);
    }
    // Reached only through a break. id then names the first child whose lookup returned null, for
    // example R.id.howToUse1Button if that button is absent, even though the later children were
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
