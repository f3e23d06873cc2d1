/*
 * Turns the inflated main-screen layout into an object that holds each of its sixteen required
 * child views, plus the root, as typed final fields. Callers either use inflate, which inflates
 * the layout and passes the result to bind, or call bind directly on a view they already have.
 * bind looks up every id in a fixed order and only then calls the private constructor, so a built
 * instance never holds a null view. If any lookup fails, no instance is created and an exception
 * names the first missing id.
 */
package top.zenberix.otbcloud.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.zenberix.otbcloud.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The layout's root, exposed only through getRoot; bind casts it to ScrollView before storing it
   * here.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button activateButton;

  @NonNull
  public final LinearLayout activationSection;

  @NonNull
  public final Button clearAllButton;

  @NonNull
  public final TextView deviceInfoText;

  @NonNull
  public final ListView mediaListView;

  @NonNull
  public final LinearLayout mediaSection;

  @NonNull
  public final Button resetActivationButton;

  @NonNull
  public final Button runScanButton;

  @NonNull
  public final Button scanButton;

  @NonNull
  public final Button selectAllButton;

  @NonNull
  public final TextView selectionInfoText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final EditText tokenInput;

  @NonNull
  public final Button uploadSelectedButton;

  /**
   * Private, so instances come only from bind, after every view has been found and checked for
   * null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button activateButton,
      @NonNull LinearLayout activationSection, @NonNull Button clearAllButton,
      @NonNull TextView deviceInfoText, @NonNull ListView mediaListView,
      @NonNull LinearLayout mediaSection, @NonNull Button resetActivationButton,
      @NonNull Button runScanButton, @NonNull Button scanButton, @NonNull Button selectAllButton,
      @NonNull TextView selectionInfoText, @NonNull TextView statusText,
      @NonNull TextView subtitleText, @NonNull TextView titleText, @NonNull EditText tokenInput,
      @NonNull Button uploadSelectedButton) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.activationSection = activationSection;
    this.clearAllButton = clearAllButton;
    this.deviceInfoText = deviceInfoText;
    this.mediaListView = mediaListView;
    this.mediaSection = mediaSection;
    this.resetActivationButton = resetActivationButton;
    this.runScanButton = runScanButton;
    this.scanButton = scanButton;
    this.selectAllButton = selectAllButton;
    this.selectionInfoText = selectionInfoText;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.tokenInput = tokenInput;
    this.uploadSelectedButton = uploadSelectedButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same root view that bind received, the one whose children the other fields point
    // into.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent-supplied layout parameters and stays
    // detached from any view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching the view itself; a non-null parent still
    // supplies layout parameters, and the explicit addView below attaches it exactly once. When
    // attachToParent is true, parent must be non-null or the addView call fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing id is reported.
    int id;
    // Breaking out of this labelled block skips the return and falls through to the error code,
    // with id still holding the id that failed. For example, if the first ten views are found but
    // selectionInfoText is not, id equals R.id.selectionInfoText when the block ends, and no later
    // ids are checked.
    missingId: {
      id = R.id.activateButton;
      Button activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.activationSection;
      LinearLayout activationSection = ViewBindings.findChildViewById(rootView, id);
      if (activationSection == null) {
        break missingId;
      }

      id = R.id.clearAllButton;
      Button clearAllButton = ViewBindings.findChildViewById(rootView, id);
      if (clearAllButton == null) {
        break missingId;
      }

      id = R.id.deviceInfoText;
      TextView deviceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoText == null) {
        break missingId;
      }

      id = R.id.mediaListView;
      ListView mediaListView = ViewBindings.findChildViewById(rootView, id);
      if (mediaListView == null) {
        break missingId;
      }

      id = R.id.mediaSection;
      LinearLayout mediaSection = ViewBindings.findChildViewById(rootView, id);
      if (mediaSection == null) {
        break missingId;
      }

      id = R.id.resetActivationButton;
      Button resetActivationButton = ViewBindings.findChildViewById(rootView, id);
      if (resetActivationButton == null) {
        break missingId;
      }

      id = R.id.runScanButton;
      Button runScanButton = ViewBindings.findChildViewById(rootView, id);
      if (runScanButton == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.selectAllButton;
      Button selectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (selectAllButton == null) {
        break missingId;
      }

      id = R.id.selectionInfoText;
      TextView selectionInfoText = ViewBindings.findChildViewById(rootView, id);
      if (selectionInfoText == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tokenInput;
      EditText tokenInput = ViewBindings.findChildViewById(rootView, id);
      if (tokenInput == null) {
        break missingId;
      }

      id = R.id.uploadSelectedButton;
      Button uploadSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadSelectedButton == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeed. The cast requires the layout's root to be a
      // ScrollView and throws ClassCastException otherwise.
      return new ActivityMainBinding((ScrollView) rootView, activateButton, activationSection,
          clearAllButton, deviceInfoText, mediaListView, mediaSection, resetActivationButton,
          runScanButton, scanButton, selectAllButton, selectionInfoText, statusText, subtitleText,
          titleText, tokenInput, uploadSelectedButton);
    }
    // getResourceName turns the numeric id back into its full package:type/entry name, so the
    // exception message shows a readable id name instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
