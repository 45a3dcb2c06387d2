/*
 * Wraps the activity_about layout so callers reach its views through typed fields instead of
 * repeated lookups. Either inflate overload builds the view tree and passes it to bind. bind looks
 * up coreText, logoAnim and versionText under the root. It returns a binding only when all three
 * are found, and otherwise throws a NullPointerException carrying the resource name of the first
 * id it could not find.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import local.ipvx.android.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView coreText;

  @NonNull
  public final WebView logoAnim;

  @NonNull
  public final TextView versionText;

  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull TextView coreText,
      @NonNull WebView logoAnim, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.coreText = coreText;
    this.logoAnim = logoAnim;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root rather than the parent,
    // which bind needs; any requested attach is done afterwards by addView.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores id before its lookup, so a break leaves id naming the first view not found;
    // the order is coreText, logoAnim, versionText.
    missingId: {
      id = R.id.coreText;
      TextView coreText = ViewBindings.findChildViewById(rootView, id);
      if (coreText == null) {
        break missingId;
      }

      id = R.id.logoAnim;
      WebView logoAnim = ViewBindings.findChildViewById(rootView, id);
      if (logoAnim == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with ClassCastException.
      return new ActivityAboutBinding((LinearLayout) rootView, coreText, logoAnim, versionText);
    }
    // getResourceName turns the int id into a readable name of the form package:id/entry, so a
    // missing logoAnim reports an entry ending in id/logoAnim.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
