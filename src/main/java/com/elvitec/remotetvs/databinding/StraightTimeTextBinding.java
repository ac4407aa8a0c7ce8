/*
 * Binds one straight_time_text layout, a ConstraintLayout holding three TextViews, so callers can
 * set its texts directly. Inflation always goes through bind, which resolves the three ids in
 * order and either returns a complete binding or throws for the first missing view.
 */
package com.elvitec.remotetvs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvitec.remotetvs.R;

public final class StraightTimeTextBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView timeTextClock;

  @NonNull
  public final TextView timeTextDivider;

  @NonNull
  public final TextView timeTextTitle;

  private StraightTimeTextBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView timeTextClock, @NonNull TextView timeTextDivider,
      @NonNull TextView timeTextTitle) {
    this.rootView = rootView;
    this.timeTextClock = timeTextClock;
    this.timeTextDivider = timeTextDivider;
    this.timeTextTitle = timeTextTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StraightTimeTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StraightTimeTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is this layout's root; the parent, if given,
    // only shapes its layout params, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.straight_time_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StraightTimeTextBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any lookup that returns null breaks out of this block and skips the return, landing on the
    // error path below.
    missingId: {
      // Unlike the other bindings, these ids are camel-case, so the field names match the ids
      // exactly.
      id = R.id.timeTextClock;
      TextView timeTextClock = ViewBindings.findChildViewById(rootView, id);
      if (timeTextClock == null) {
        break missingId;
      }

      id = R.id.timeTextDivider;
      TextView timeTextDivider = ViewBindings.findChildViewById(rootView, id);
      if (timeTextDivider == null) {
        break missingId;
      }

      id = R.id.timeTextTitle;
      TextView timeTextTitle = ViewBindings.findChildViewById(rootView, id);
      if (timeTextTitle == null) {
        break missingId;
      }

      // Built only after all three TextViews were found; the root must be a ConstraintLayout or
      // the cast throws ClassCastException.
      return new StraightTimeTextBinding((ConstraintLayout) rootView, timeTextClock, timeTextDivider,
          timeTextTitle);
    }
    // id still holds the failed lookup; for example, a missing timeTextDivider gives a message
    // ending with a name of the form package:id/timeTextDivider.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
