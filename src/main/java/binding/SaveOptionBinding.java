/*
 * Typed view holder for the save-options section: a filename spinner, a quality spinner, three
 * keep-metadata checkboxes and two text views. It has no inflate or getRoot and is built only
 * through bind, which AdvancedBinding calls on its saveOption child. bind fails fast, reporting
 * the first missing ID.
 */
package binding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import viewutil.ViewFinder;

public final class SaveOptionBinding {
  /**
   * Holds the view bind receives, cast to LinearLayout; the final cast in bind fails with
   * ClassCastException if the section's root is another type.
   */
  private final LinearLayout rootView;

  public final Spinner FilenameSpinner;

  public final CheckBox KeepDateCheckBox;

  public final CheckBox KeepGpsCheckBox;

  public final CheckBox KeepOthersCheckBox;

  public final Spinner QualitySpinner;

  public final TextView TextView01;

  public final TextView TextView03;

  private SaveOptionBinding(LinearLayout rootView, Spinner FilenameSpinner,
      CheckBox KeepDateCheckBox, CheckBox KeepGpsCheckBox,
      CheckBox KeepOthersCheckBox, Spinner QualitySpinner,
      TextView TextView01, TextView TextView03) {
    this.rootView = rootView;
    this.FilenameSpinner = FilenameSpinner;
    this.KeepDateCheckBox = KeepDateCheckBox;
    this.KeepGpsCheckBox = KeepGpsCheckBox;
    this.KeepOthersCheckBox = KeepOthersCheckBox;
    this.QualitySpinner = QualitySpinner;
    this.TextView01 = TextView01;
    this.TextView03 = TextView03;
  }

  /**
   * Same pattern as the other bindings: id is updated before each lookup, so the error after the
   * labeled block reports the child that was missing, and no lookups follow a failure.
   */
  public static SaveOptionBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.FilenameSpinner;
      Spinner FilenameSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (FilenameSpinner == null) {
        break missingId;
      }

      id = R.id.KeepDateCheckBox;
      CheckBox KeepDateCheckBox = (CheckBox) ViewFinder.findChildViewById(rootView, id);
      if (KeepDateCheckBox == null) {
        break missingId;
      }

      id = R.id.KeepGpsCheckBox;
      CheckBox KeepGpsCheckBox = (CheckBox) ViewFinder.findChildViewById(rootView, id);
      if (KeepGpsCheckBox == null) {
        break missingId;
      }

      id = R.id.KeepOthersCheckBox;
      CheckBox KeepOthersCheckBox = (CheckBox) ViewFinder.findChildViewById(rootView, id);
      if (KeepOthersCheckBox == null) {
        break missingId;
      }

      id = R.id.QualitySpinner;
      Spinner QualitySpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (QualitySpinner == null) {
        break missingId;
      }

      id = R.id.TextView01;
      TextView TextView01 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (TextView01 == null) {
        break missingId;
      }

      id = R.id.TextView03;
      TextView TextView03 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (TextView03 == null) {
        break missingId;
      }

      // All seven children were found; the root is cast only here, after every lookup.
      return new SaveOptionBinding((LinearLayout) rootView, FilenameSpinner, KeepDateCheckBox,
          KeepGpsCheckBox, KeepOthersCheckBox, QualitySpinner, TextView01, TextView03);
    }
    // When called from AdvancedBinding.bind, this exception also propagates out of that call, so
    // one missing checkbox keeps the whole advanced screen from binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
