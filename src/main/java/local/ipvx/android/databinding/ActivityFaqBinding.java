/*
 * Binds the activity_faq layout, whose only required child is faqList, a LinearLayout. inflate
 * builds the tree and hands it to bind. bind returns the binding when faqList is found under the
 * root, and otherwise throws a NullPointerException naming that id.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import local.ipvx.android.R;

public final class ActivityFaqBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout faqList;

  private ActivityFaqBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout faqList) {
    this.rootView = rootView;
    this.faqList = faqList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaqBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing attachToRoot false makes inflate return the layout root itself, which bind expects;
    // attaching, if asked, happens through addView below.
    View root = inflater.inflate(R.layout.activity_faq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaqBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.faqList;
      // A view of another class under this id fails here with ClassCastException, since the
      // generic lookup is cast at the assignment.
      LinearLayout faqList = ViewBindings.findChildViewById(rootView, id);
      if (faqList == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityFaqBinding((LinearLayout) rootView, faqList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
