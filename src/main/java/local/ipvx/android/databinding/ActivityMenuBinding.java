/*
 * Binds the activity_menu layout and exposes its seven required children as typed fields. The
 * children are three TextViews, an ImageButton, two MaterialButtons and a LinearLayout. inflate
 * builds the tree and passes its root to bind. bind finds each child by id, then either builds the
 * binding or throws a NullPointerException naming the first id that was absent.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import local.ipvx.android.R;

public final class ActivityMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountText;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final MaterialButton exitButton;

  @NonNull
  public final TextView expiryText;

  @NonNull
  public final MaterialButton extendButton;

  @NonNull
  public final TextView planText;

  @NonNull
  public final LinearLayout sections;

  /**
   * Private, so a binding exists only after bind has found every view. accountText, expiryText and
   * planText share a type, so swapping them in a call would compile yet mislabel the fields.
   */
  private ActivityMenuBinding(@NonNull LinearLayout rootView, @NonNull TextView accountText,
      @NonNull ImageButton closeButton, @NonNull MaterialButton exitButton,
      @NonNull TextView expiryText, @NonNull MaterialButton extendButton,
      @NonNull TextView planText, @NonNull LinearLayout sections) {
    this.rootView = rootView;
    this.accountText = accountText;
    this.closeButton = closeButton;
    this.exitButton = exitButton;
    this.expiryText = expiryText;
    this.extendButton = extendButton;
    this.planText = planText;
    this.sections = sections;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root takes no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root for bind; a requested attach is
    // done by addView afterwards.
    View root = inflater.inflate(R.layout.activity_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMenuBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that after a break it still holds the id that failed;
    // lookups run in alphabetical order from accountText to sections.
    missingId: {
      id = R.id.accountText;
      TextView accountText = ViewBindings.findChildViewById(rootView, id);
      if (accountText == null) {
        break missingId;
      }

      id = R.id.closeButton;
      // The lookup is cast to ImageButton, unlike the MaterialButton lookups, so the layout must
      // declare this id on an ImageButton or a subclass, or ClassCastException is thrown here.
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.exitButton;
      MaterialButton exitButton = ViewBindings.findChildViewById(rootView, id);
      if (exitButton == null) {
        break missingId;
      }

      id = R.id.expiryText;
      TextView expiryText = ViewBindings.findChildViewById(rootView, id);
      if (expiryText == null) {
        break missingId;
      }

      id = R.id.extendButton;
      MaterialButton extendButton = ViewBindings.findChildViewById(rootView, id);
      if (extendButton == null) {
        break missingId;
      }

      id = R.id.planText;
      TextView planText = ViewBindings.findChildViewById(rootView, id);
      if (planText == null) {
        break missingId;
      }

      id = R.id.sections;
      LinearLayout sections = ViewBindings.findChildViewById(rootView, id);
      if (sections == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's top element must be one.
      return new ActivityMenuBinding((LinearLayout) rootView, accountText, closeButton, exitButton,
          expiryText, extendButton, planText, sections);
    }
    // The numeric id becomes a package:id/entry name for the error message, such as one ending in
    // id/planText when planText is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
