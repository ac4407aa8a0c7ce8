/*
 * Binds one list_tv_item layout, rooted at a LinearLayout, to four typed child views. Either
 * inflate overload ends in bind, which looks up each child by id and throws as soon as one is
 * absent. Because lookups search only below the given root, each list row gets its own binding
 * even though every row uses the same ids.
 */
package com.elvitec.remotetvs.databinding;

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

import com.elvitec.remotetvs.R;

public final class ListTvItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ITEMCHECK;

  @NonNull
  public final LinearLayout ITEMLAYOUT;

  @NonNull
  public final TextView ITEMTITLE;

  @NonNull
  public final ImageView MAINICON;

  /**
   * Private constructor; bind is the only caller, and it passes references that have already been
   * checked for null.
   */
  private ListTvItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ITEMCHECK,
      @NonNull LinearLayout ITEMLAYOUT, @NonNull TextView ITEMTITLE,
      @NonNull ImageView MAINICON) {
    this.rootView = rootView;
    this.ITEMCHECK = ITEMCHECK;
    this.ITEMLAYOUT = ITEMLAYOUT;
    this.ITEMTITLE = ITEMTITLE;
    this.MAINICON = MAINICON;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListTvItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListTvItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches separately, so bind receives the item root
    // even when a parent is given; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.list_tv_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListTvItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in the order ITEM_CHECK, ITEM_LAYOUT, ITEM_TITLE, MAIN_ICON, and id tracks the
      // current one, so the error names the first missing view.
      id = R.id.ITEM_CHECK;
      ImageView ITEMCHECK = ViewBindings.findChildViewById(rootView, id);
      if (ITEMCHECK == null) {
        break missingId;
      }

      id = R.id.ITEM_LAYOUT;
      LinearLayout ITEMLAYOUT = ViewBindings.findChildViewById(rootView, id);
      if (ITEMLAYOUT == null) {
        break missingId;
      }

      id = R.id.ITEM_TITLE;
      TextView ITEMTITLE = ViewBindings.findChildViewById(rootView, id);
      if (ITEMTITLE == null) {
        break missingId;
      }

      id = R.id.MAIN_ICON;
      ImageView MAINICON = ViewBindings.findChildViewById(rootView, id);
      if (MAINICON == null) {
        break missingId;
      }

      // The root must be a LinearLayout or the cast throws; ITEMLAYOUT came from a child lookup,
      // which skips the root, so it is a descendant view and not the root itself.
      return new ListTvItemBinding((LinearLayout) rootView, ITEMCHECK, ITEMLAYOUT, ITEMTITLE,
          MAINICON);
    }
    // For example, if only ITEM_TITLE is absent, id holds R.id.ITEM_TITLE here and the message
    // ends with a name of the form package:id/ITEM_TITLE.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
