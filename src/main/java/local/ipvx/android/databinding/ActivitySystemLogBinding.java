/*
 * Binds the activity_system_log layout, exposing two MaterialButtons, a ScrollView and a TextView
 * as typed fields. inflate builds the view tree and hands its root to bind. bind looks up
 * clearButton, logScroll, logText and refreshButton in that order. It returns the binding only
 * when all four are found, and otherwise throws a NullPointerException naming the first absent id.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import local.ipvx.android.R;

public final class ActivitySystemLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton clearButton;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logText;

  @NonNull
  public final MaterialButton refreshButton;

  /**
   * Private, so instances come only from bind with every view already found. clearButton and
   * refreshButton share a type, so swapping them in the call would compile but attach each name to
   * the other button.
   */
  private ActivitySystemLogBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton clearButton, @NonNull ScrollView logScroll,
      @NonNull TextView logText, @NonNull MaterialButton refreshButton) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.logScroll = logScroll;
    this.logText = logText;
    this.refreshButton = refreshButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySystemLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent leaves the root without container layout params and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySystemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, not the parent; any attach is
    // done by addView afterwards.
    View root = inflater.inflate(R.layout.activity_system_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySystemLogBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup so a break leaves it holding the id that was not found;
    // only the first absent view in the order is reported.
    missingId: {
      id = R.id.clearButton;
      MaterialButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.logScroll;
      // The result is cast to ScrollView at this assignment, so a view of another class under this
      // id fails with ClassCastException rather than null.
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's top element must be one.
      return new ActivitySystemLogBinding((LinearLayout) rootView, clearButton, logScroll, logText,
          refreshButton);
    }
    // Converts the id into its package:id/entry name, such as one ending in id/logText, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
