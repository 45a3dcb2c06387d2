/*
 * Binds the activity_node_picker layout, whose required children are a back ImageButton, a groups
 * LinearLayout and a search EditText. inflate builds the view tree and passes it to bind. bind
 * checks the three ids in order and returns the binding only when every one is found. Otherwise it
 * throws a NullPointerException with the resource name of the first absent id.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import local.ipvx.android.R;

public final class ActivityNodePickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final LinearLayout groups;

  @NonNull
  public final EditText search;

  private ActivityNodePickerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton backButton, @NonNull LinearLayout groups, @NonNull EditText search) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.groups = groups;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNodePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNodePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's own root, as bind requires;
    // attaching is done separately by addView.
    View root = inflater.inflate(R.layout.activity_node_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNodePickerBinding bind(@NonNull View rootView) {
    int id;
    // Because id is stored before each lookup, a break leaves it naming the view that was absent;
    // with backButton present but groups absent, the message names groups.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.groups;
      LinearLayout groups = ViewBindings.findChildViewById(rootView, id);
      if (groups == null) {
        break missingId;
      }

      id = R.id.search;
      // The generic lookup is cast to EditText here, so a view of another class under this id
      // throws ClassCastException instead of returning null.
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // Casting the root to LinearLayout requires the layout's top element to be a LinearLayout.
      return new ActivityNodePickerBinding((LinearLayout) rootView, backButton, groups, search);
    }
    // The int id is converted to its package:id/entry resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
