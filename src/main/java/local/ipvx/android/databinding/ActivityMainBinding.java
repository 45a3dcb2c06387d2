/*
 * Binds the activity_main layout and exposes its twenty-two required children plus the root as
 * final fields. inflate builds the tree and passes its root to bind. bind looks up each child by
 * id in alphabetical order of the id names. At the first absent id it stops and throws a
 * NullPointerException carrying that id's resource name. Twenty-one children are stored as plain
 * views. topBar is the exception: its view is wrapped in a nested ViewTopBarBinding, so the
 * included layout's views are reached through that object.
 */
package local.ipvx.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import local.ipvx.android.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final LinearLayout displacedBanner;

  @NonNull
  public final TextView displacedReclaim;

  @NonNull
  public final TextView displacedText;

  @NonNull
  public final LinearLayout entryOptions;

  @NonNull
  public final MaterialButton importButton;

  @NonNull
  public final LinearLayout importGroup;

  @NonNull
  public final MaterialButton inviteButton;

  @NonNull
  public final MaterialButton languageButton;

  @NonNull
  public final MaterialButton lopuxNetButton;

  @NonNull
  public final LinearLayout mainGroup;

  @NonNull
  public final ImageView mainMascot;

  @NonNull
  public final TextView nodeName;

  @NonNull
  public final LinearLayout nodeRow;

  @NonNull
  public final MaterialButton registerButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialButton themeButton;

  /**
   * Holds a binding object rather than a View; code reaches the included layout's views through
   * this field instead of through findViewById on the root.
   */
  @NonNull
  public final ViewTopBarBinding topBar;

  @NonNull
  public final LinearLayout updateBanner;

  @NonNull
  public final TextView updateDismiss;

  @NonNull
  public final TextView updateGet;

  @NonNull
  public final TextView updateText;

  /**
   * Private, so instances come only from bind, after every argument has been found. Arguments are
   * positional and several share a type (seven TextViews, six MaterialButtons). A reordered pair
   * of the same type would compile but wire the wrong view to a field.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton connectButton, @NonNull LinearLayout displacedBanner,
      @NonNull TextView displacedReclaim, @NonNull TextView displacedText,
      @NonNull LinearLayout entryOptions, @NonNull MaterialButton importButton,
      @NonNull LinearLayout importGroup, @NonNull MaterialButton inviteButton,
      @NonNull MaterialButton languageButton, @NonNull MaterialButton lopuxNetButton,
      @NonNull LinearLayout mainGroup, @NonNull ImageView mainMascot, @NonNull TextView nodeName,
      @NonNull LinearLayout nodeRow, @NonNull MaterialButton registerButton,
      @NonNull TextView statusText, @NonNull MaterialButton themeButton,
      @NonNull ViewTopBarBinding topBar, @NonNull LinearLayout updateBanner,
      @NonNull TextView updateDismiss, @NonNull TextView updateGet, @NonNull TextView updateText) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.displacedBanner = displacedBanner;
    this.displacedReclaim = displacedReclaim;
    this.displacedText = displacedText;
    this.entryOptions = entryOptions;
    this.importButton = importButton;
    this.importGroup = importGroup;
    this.inviteButton = inviteButton;
    this.languageButton = languageButton;
    this.lopuxNetButton = lopuxNetButton;
    this.mainGroup = mainGroup;
    this.mainMascot = mainMascot;
    this.nodeName = nodeName;
    this.nodeRow = nodeRow;
    this.registerButton = registerButton;
    this.statusText = statusText;
    this.themeButton = themeButton;
    this.topBar = topBar;
    this.updateBanner = updateBanner;
    this.updateDismiss = updateDismiss;
    this.updateGet = updateGet;
    this.updateText = updateText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root carries no container layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root that bind casts to
    // LinearLayout; attaching with true would return the parent instead.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so when a break leaves this block, id still names the
    // view that was not found. Only the first gap is reported; if both nodeName and updateText
    // were absent, the message would name nodeName.
    missingId: {
      id = R.id.connectButton;
      // findChildViewById is generic, so a view of another class under this id fails with
      // ClassCastException at this assignment rather than yielding null.
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.displacedBanner;
      LinearLayout displacedBanner = ViewBindings.findChildViewById(rootView, id);
      if (displacedBanner == null) {
        break missingId;
      }

      id = R.id.displacedReclaim;
      TextView displacedReclaim = ViewBindings.findChildViewById(rootView, id);
      if (displacedReclaim == null) {
        break missingId;
      }

      id = R.id.displacedText;
      TextView displacedText = ViewBindings.findChildViewById(rootView, id);
      if (displacedText == null) {
        break missingId;
      }

      id = R.id.entryOptions;
      LinearLayout entryOptions = ViewBindings.findChildViewById(rootView, id);
      if (entryOptions == null) {
        break missingId;
      }

      id = R.id.importButton;
      MaterialButton importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.importGroup;
      LinearLayout importGroup = ViewBindings.findChildViewById(rootView, id);
      if (importGroup == null) {
        break missingId;
      }

      id = R.id.inviteButton;
      MaterialButton inviteButton = ViewBindings.findChildViewById(rootView, id);
      if (inviteButton == null) {
        break missingId;
      }

      id = R.id.languageButton;
      MaterialButton languageButton = ViewBindings.findChildViewById(rootView, id);
      if (languageButton == null) {
        break missingId;
      }

      id = R.id.lopuxNetButton;
      MaterialButton lopuxNetButton = ViewBindings.findChildViewById(rootView, id);
      if (lopuxNetButton == null) {
        break missingId;
      }

      id = R.id.mainGroup;
      LinearLayout mainGroup = ViewBindings.findChildViewById(rootView, id);
      if (mainGroup == null) {
        break missingId;
      }

      id = R.id.mainMascot;
      ImageView mainMascot = ViewBindings.findChildViewById(rootView, id);
      if (mainMascot == null) {
        break missingId;
      }

      id = R.id.nodeName;
      TextView nodeName = ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.nodeRow;
      LinearLayout nodeRow = ViewBindings.findChildViewById(rootView, id);
      if (nodeRow == null) {
        break missingId;
      }

      id = R.id.registerButton;
      MaterialButton registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.themeButton;
      MaterialButton themeButton = ViewBindings.findChildViewById(rootView, id);
      if (themeButton == null) {
        break missingId;
      }

      id = R.id.topBar;
      // Fetched as a plain View because it is handed whole to the nested binding's bind instead of
      // being stored directly.
      View topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }
      // This nested bind runs before updateBanner and the later ids are checked, so any exception
      // it throws surfaces ahead of checks on those views.
      ViewTopBarBinding binding_topBar = ViewTopBarBinding.bind(topBar);

      id = R.id.updateBanner;
      LinearLayout updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = R.id.updateDismiss;
      TextView updateDismiss = ViewBindings.findChildViewById(rootView, id);
      if (updateDismiss == null) {
        break missingId;
      }

      id = R.id.updateGet;
      TextView updateGet = ViewBindings.findChildViewById(rootView, id);
      if (updateGet == null) {
        break missingId;
      }

      id = R.id.updateText;
      TextView updateText = ViewBindings.findChildViewById(rootView, id);
      if (updateText == null) {
        break missingId;
      }

      // Reaching this line means all twenty-two lookups succeeded. The root is cast to
      // LinearLayout, so a layout with any other root type fails here with ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, connectButton, displacedBanner,
          displacedReclaim, displacedText, entryOptions, importButton, importGroup, inviteButton,
          languageButton, lopuxNetButton, mainGroup, mainMascot, nodeName, nodeRow, registerButton,
          statusText, themeButton, binding_topBar, updateBanner, updateDismiss, updateGet,
          updateText);
    }
    // getResourceName maps the numeric id to a name of the form package:id/entry; a missing
    // statusText would report an entry ending in id/statusText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
