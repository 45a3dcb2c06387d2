/*
 * Wraps an inflated row_menu_item layout and gives typed access to its LinearLayout root and its
 * itemLabel text view. Both inflate overloads lead into bind. bind looks up each required child by
 * ID and builds the holder only when all of them are found; otherwise it throws a
 * NullPointerException naming the missing resource.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import local.ipvx.android.R;

public final class RowMenuItemBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final TextView itemLabel;

private RowMenuItemBinding(@NonNull LinearLayout rootView, @NonNull TextView itemLabel) {
this.rootView = rootView;
this.itemLabel = itemLabel;
}

@Override
@NonNull
public final LinearLayout getRoot() {
return this.rootView;
}

@NonNull
public static RowMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
return inflate(inflater, null, false);
}

@NonNull
public static RowMenuItemBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
// Inflates with attachToRoot false, so the parent only supplies layout parameters; attaching, when
// asked for, happens through the explicit addView below.
View root = inflater.inflate(R.layout.row_menu_item, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static RowMenuItemBinding bind(@NonNull View rootView) {
// A missing view breaks out of the block so its resource name can be reported.
int id;
missingId: {
id = R.id.itemLabel;
TextView itemLabel = ViewBindings.findChildViewById(rootView, id);
if (itemLabel == null) {
break missingId;
}

// The root is cast to LinearLayout, so binding a view of another type fails here with a
// ClassCastException.
return new RowMenuItemBinding((LinearLayout) rootView, itemLabel);
}
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
