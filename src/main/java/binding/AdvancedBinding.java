/*
 * Holds typed references to the views of a scroll-rooted settings layout, including a nested
 * save-options section, so callers reach each widget through a field instead of looking it up. The
 * static bind method is the only way to build one. It looks up every required child in a fixed
 * order, wraps the save-options child in its own SaveOptionBinding, and passes everything to the
 * private constructor. If any lookup comes back null, construction stops and an exception names
 * the first missing ID.
 */
package binding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gmail.anolivetree.R;

import viewutil.ViewFinder;

public final class AdvancedBinding {
  /**
   * Kept private and exposed through getRoot(). bind casts the view it was given to ScrollView, so
   * this is the same object that was passed to bind.
   */
  private final ScrollView rootView;

  public final Spinner AppChooseImageSpinner;

  public final LinearLayout AppSendMultiLayout;

  public final Spinner AppSendMultipleImagesTo;

  public final Spinner AppSendSingleImageTo;

  public final Button Button01;

  public final Spinner DaysSpinner;

  /**
   * Filled from the view with ID DirsSpinner, not one named directorySpinner; the name differs
   * only on the Java side.
   */
  public final Spinner directorySpinner;

  public final LinearLayout FullVerLinkLayout;

  public final Spinner SizeSpinner;

  public final TextView autoDeleteTextView;

  public final Button customSizeButton;

  public final TextView fullVerLink;

  public final TextView outputDirTextView;

  /**
   * A nested binding rather than a view: its widgets were resolved by SaveOptionBinding.bind
   * against the saveOption child, not against this root.
   */
  public final SaveOptionBinding saveOption;

  public final CheckBox showOptionsDialogCheckBox;

  public final TextView textView2;

  /**
   * Only assigns. Each view argument has already passed bind's null check, so nothing is looked up
   * or checked here.
   */
  private AdvancedBinding(ScrollView rootView, Spinner AppChooseImageSpinner,
      LinearLayout AppSendMultiLayout, Spinner AppSendMultipleImagesTo,
      Spinner AppSendSingleImageTo, Button Button01,
      Spinner DaysSpinner, Spinner DirsSpinner,
      LinearLayout FullVerLinkLayout, Spinner SizeSpinner,
      TextView autoDeleteTextView, Button customSizeButton,
      TextView fullVerLink, TextView outputDirTextView,
      SaveOptionBinding saveOption, CheckBox showOptionsDialogCheckBox,
      TextView textView2) {
    this.rootView = rootView;
    this.AppChooseImageSpinner = AppChooseImageSpinner;
    this.AppSendMultiLayout = AppSendMultiLayout;
    this.AppSendMultipleImagesTo = AppSendMultipleImagesTo;
    this.AppSendSingleImageTo = AppSendSingleImageTo;
    this.Button01 = Button01;
    this.DaysSpinner = DaysSpinner;
    this.directorySpinner = DirsSpinner;
    this.FullVerLinkLayout = FullVerLinkLayout;
    this.SizeSpinner = SizeSpinner;
    this.autoDeleteTextView = autoDeleteTextView;
    this.customSizeButton = customSizeButton;
    this.fullVerLink = fullVerLink;
    this.outputDirTextView = outputDirTextView;
    this.saveOption = saveOption;
    this.showOptionsDialogCheckBox = showOptionsDialogCheckBox;
    this.textView2 = textView2;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * rootView must be a ScrollView, or the final cast throws ClassCastException after all lookups
   * succeed. Each child is cast to its expected widget class, so a view of a different type with a
   * matching ID fails with ClassCastException rather than with the missing-ID error.
   */
  public static AdvancedBinding bind(View rootView) {
    // Set just before each lookup, so when a lookup fails it still holds the ID that was being
    // sought and the error below reports that one. For example, if Button01 is absent, id is
    // R.id.Button01 when the block exits, and the later views are never looked up.
    int id;
    // Labeled block used as a forward jump: each break skips the constructor call and falls
    // through to the error path after the block.
    missingId: {
      id = R.id.AppChooseImageSpinner;
      Spinner AppChooseImageSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (AppChooseImageSpinner == null) {
        break missingId;
      }

      id = R.id.AppSendMultiLayout;
      LinearLayout AppSendMultiLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (AppSendMultiLayout == null) {
        break missingId;
      }

      id = R.id.AppSendMultipleImagesTo;
      Spinner AppSendMultipleImagesTo = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (AppSendMultipleImagesTo == null) {
        break missingId;
      }

      id = R.id.AppSendSingleImageTo;
      Spinner AppSendSingleImageTo = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (AppSendSingleImageTo == null) {
        break missingId;
      }

      id = R.id.Button01;
      Button Button01 = (Button) ViewFinder.findChildViewById(rootView, id);
      if (Button01 == null) {
        break missingId;
      }

      id = R.id.DaysSpinner;
      Spinner DaysSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (DaysSpinner == null) {
        break missingId;
      }

      id = R.id.DirsSpinner;
      Spinner DirsSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (DirsSpinner == null) {
        break missingId;
      }

      id = R.id.FullVerLinkLayout;
      LinearLayout FullVerLinkLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (FullVerLinkLayout == null) {
        break missingId;
      }

      id = R.id.SizeSpinner;
      Spinner SizeSpinner = (Spinner) ViewFinder.findChildViewById(rootView, id);
      if (SizeSpinner == null) {
        break missingId;
      }

      id = R.id.autoDeleteTextView;
      TextView autoDeleteTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (autoDeleteTextView == null) {
        break missingId;
      }

      id = R.id.customSizeButton;
      Button customSizeButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (customSizeButton == null) {
        break missingId;
      }

      id = R.id.fullVerLink;
      TextView fullVerLink = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (fullVerLink == null) {
        break missingId;
      }

      id = R.id.outputDirTextView;
      TextView outputDirTextView = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (outputDirTextView == null) {
        break missingId;
      }

      id = R.id.saveOption;
      // Found as a plain View because it is the root of the nested section. SaveOptionBinding.bind
      // casts it itself and throws its own missing-ID error for any of its children, naming that
      // child's ID rather than one from this layout.
      View saveOption = ViewFinder.findChildViewById(rootView, id);
      if (saveOption == null) {
        break missingId;
      }
      SaveOptionBinding binding_saveOption = SaveOptionBinding.bind(saveOption);

      id = R.id.showOptionsDialogCheckBox;
      CheckBox showOptionsDialogCheckBox = (CheckBox) ViewFinder.findChildViewById(rootView, id);
      if (showOptionsDialogCheckBox == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. Arguments follow the constructor order, which
      // places the DirsSpinner view in the directorySpinner slot.
      return new AdvancedBinding((ScrollView) rootView, AppChooseImageSpinner, AppSendMultiLayout,
          AppSendMultipleImagesTo, AppSendSingleImageTo, Button01, DaysSpinner, DirsSpinner,
          FullVerLinkLayout, SizeSpinner, autoDeleteTextView, customSizeButton, fullVerLink,
          outputDirTextView, binding_saveOption, showOptionsDialogCheckBox, textView2);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message; an ID
    // unknown to these resources would raise Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing layout child is reported as a NullPointerException at bind time, rather than
    // surfacing later at first use of the field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
