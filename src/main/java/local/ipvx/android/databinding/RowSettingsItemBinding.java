/*
 * Holds typed references into the row_settings_item layout: a LinearLayout root with an itemLabel
 * and an itemSummary text view. Callers either inflate the layout, optionally adding it to a
 * parent, or hand an existing view to bind. Both paths check every required child before
 * construction, so a returned instance always has non-null fields.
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

public final class RowSettingsItemBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final TextView itemLabel;

@NonNull
public final TextView itemSummary;

private RowSettingsItemBinding(@NonNull LinearLayout rootView, @NonNull TextView itemLabel,
     @NonNull TextView itemSummary) {
this.rootView = rootView;
this.itemLabel = itemLabel;
this.itemSummary = itemSummary;
}

@Override
@NonNull
public final LinearLayout getRoot() {
return this.rootView;
}

@NonNull
public static RowSettingsItemBinding inflate(@NonNull LayoutInflater inflater) {
// With no parent, the row is inflated without parent layout parameters and left unattached.
return inflate(inflater, null, false);
}

@NonNull
public static RowSettingsItemBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
View root = inflater.inflate(R.layout.row_settings_item, parent, false);
if (attachToParent) {
parent.addView(root);
}
return bind(root);
}

@NonNull
public static RowSettingsItemBinding bind(@NonNull View rootView) {
// A missing view breaks out of the block so its resource name can be reported.
int id;
missingId: {
id = R.id.itemLabel;
TextView itemLabel = ViewBindings.findChildViewById(rootView, id);
if (itemLabel == null) {
break missingId;
}

// id is reassigned before each lookup, so when a break fires it holds the ID of the first view
// found missing; a layout lacking both views reports itemLabel.
id = R.id.itemSummary;
TextView itemSummary = ViewBindings.findChildViewById(rootView, id);
if (itemSummary == null) {
break missingId;
}

return new RowSettingsItemBinding((LinearLayout) rootView, itemLabel, itemSummary);
}
String missingId = rootView.getResources().getResourceName(id);
throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
