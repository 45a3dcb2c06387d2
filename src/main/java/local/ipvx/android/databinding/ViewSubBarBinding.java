/*
 * Binds the view_sub_bar layout, a FrameLayout root holding a back ImageButton and a subTitle
 * TextView. inflate creates the hierarchy under an optional parent and hands it to bind. bind
 * resolves the two children in a fixed order and throws a NullPointerException carrying the
 * resource name of the first one that is absent.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import local.ipvx.android.R;

public final class ViewSubBarBinding implements ViewBinding {
@NonNull
private final FrameLayout rootView;

@NonNull
public final ImageButton backButton;

@NonNull
public final TextView subTitle;

private ViewSubBarBinding(@NonNull FrameLayout rootView, @NonNull ImageButton backButton,
     @NonNull TextView subTitle) {
this.rootView = rootView;
this.backButton = backButton;
this.subTitle = subTitle;
}

@Override
@NonNull
public final FrameLayout getRoot() {
return this.rootView;
}

@NonNull
public static ViewSubBarBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static ViewSubBarBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
// Passing false here and calling addView afterwards keeps inflation the same whether or not the
// caller attaches, while still letting the parent's layout parameters apply.
View root = inflater.inflate(R.layout.view_sub_bar, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static ViewSubBarBinding bind(@NonNull View rootView) {
// A missing view breaks out of the block so its resource name can be reported.
int id;
missingId: {
id = R.id.backButton;
ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
if (backButton == null) {
break missingId;
}

id = R.id.subTitle;
TextView subTitle = ViewBindings.findChildViewById(rootView, id);
if (subTitle == null) {
break missingId;
}

// Casting to FrameLayout means the bound root must be that type or a subclass of it.
return new ViewSubBarBinding((FrameLayout) rootView, backButton, subTitle);
}
// Reached only through a break; getResourceName turns the integer ID into its package:type/entry
// form, so the message names the absent view.
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
