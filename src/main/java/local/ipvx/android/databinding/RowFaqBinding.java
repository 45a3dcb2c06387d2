/*
 * Binds the row_faq layout, made of a questionRow LinearLayout holding question text and a chevron
 * image, plus an answer TextView. Each row built this way owns its own view tree and binding.
 * inflate builds the views and passes the root to bind. bind checks answer, chevron, question and
 * questionRow in that order. It returns the binding when all are found, and otherwise throws a
 * NullPointerException naming the first absent id.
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

import local.ipvx.android.R;

public final class RowFaqBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView answer;

  @NonNull
  public final ImageView chevron;

  @NonNull
  public final TextView question;

  @NonNull
  public final LinearLayout questionRow;

  /**
   * Private, so instances come only from bind. answer and question are both TextViews, so swapping
   * them in the call would compile but attach each field to the other view.
   */
  private RowFaqBinding(@NonNull LinearLayout rootView, @NonNull TextView answer,
      @NonNull ImageView chevron, @NonNull TextView question, @NonNull LinearLayout questionRow) {
    this.rootView = rootView;
    this.answer = answer;
    this.chevron = chevron;
    this.question = question;
    this.questionRow = questionRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowFaqBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the row gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowFaqBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing the parent lets the row's root take layout params suited to that container.
    // attachToRoot stays false so inflate returns the row's own root, which bind casts. Attaching,
    // when asked, is done by addView below.
    View root = inflater.inflate(R.layout.row_faq, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowFaqBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that after a break it still names the absent view; for
    // example, with answer and chevron present but question absent, question is the one reported.
    missingId: {
      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.chevron;
      ImageView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.question;
      TextView question = ViewBindings.findChildViewById(rootView, id);
      if (question == null) {
        break missingId;
      }

      id = R.id.questionRow;
      LinearLayout questionRow = ViewBindings.findChildViewById(rootView, id);
      if (questionRow == null) {
        break missingId;
      }

      // The row's root must be a LinearLayout for this cast to succeed.
      return new RowFaqBinding((LinearLayout) rootView, answer, chevron, question, questionRow);
    }
    // getResourceName turns the numeric id into a package:id/entry name used in the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
