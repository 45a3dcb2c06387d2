/*
 * Gives typed access to the view_top_bar layout: a FrameLayout root carrying a logo image plus
 * logout and menu image buttons. Instances are created only through the static factories. inflate
 * builds the hierarchy and passes it to bind, which requires all three children and reports the
 * first missing one by resource name. The fields are final, so a binding stays tied to the views
 * found at bind time.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import local.ipvx.android.R;

public final class ViewTopBarBinding implements ViewBinding {
@NonNull
private final FrameLayout rootView;

@NonNull
public final ImageView topLogo;

@NonNull
public final ImageButton topLogoutButton;

@NonNull
public final ImageButton topMenuButton;

private ViewTopBarBinding(@NonNull FrameLayout rootView, @NonNull ImageView topLogo,
     @NonNull ImageButton topLogoutButton, @NonNull ImageButton topMenuButton) {
this.rootView = rootView;
this.topLogo = topLogo;
this.topLogoutButton = topLogoutButton;
this.topMenuButton = topMenuButton;
}

@Override
@NonNull
public final FrameLayout getRoot() {
return this.rootView;
}

@NonNull
public static ViewTopBarBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static ViewTopBarBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
// The parent, when present, only supplies layout parameters during inflation; attaching is left to
// the addView call, so the same code serves both modes.
View root = inflater.inflate(R.layout.view_top_bar, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ViewTopBarBinding bind(@NonNull View rootView) {
// A missing view breaks out of the block so its resource name can be reported.
int id;
missingId: {
// Lookups run in the order logo, logout button, menu button; the first null breaks out with id
// still naming that view, and the later views are not searched.
id = R.id.topLogo;
ImageView topLogo = ViewBindings.findChildViewById(rootView, id);
if (topLogo == null) {
break missingId;
}

id = R.id.topLogoutButton;
ImageButton topLogoutButton = ViewBindings.findChildViewById(rootView, id);
if (topLogoutButton == null) {
break missingId;
}

id = R.id.topMenuButton;
ImageButton topMenuButton = ViewBindings.findChildViewById(rootView, id);
if (topMenuButton == null) {
break missingId;
}

return new ViewTopBarBinding((FrameLayout) rootView, topLogo, topLogoutButton, topMenuButton);
}
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
