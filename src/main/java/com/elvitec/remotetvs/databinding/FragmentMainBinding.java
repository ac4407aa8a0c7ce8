/*
 * Wraps one inflated fragment_main layout and holds typed, non-null references to its views so
 * callers need no repeated findViewById calls. Both inflate overloads end in bind, and bind is the
 * only path to the private constructor. bind looks up 24 child ids in a fixed order and stops at
 * the first one it cannot find. The root itself is used as the ScrollView, so it needs no lookup.
 * Every public field is final and set once, so a binding stays tied to the single view tree it was
 * built from.
 */
package com.elvitec.remotetvs.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvitec.remotetvs.R;

public final class FragmentMainBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView MAINAMAZON;

  @NonNull
  public final ImageView MAINBACK;

  @NonNull
  public final ImageView MAINCHDOWN;

  @NonNull
  public final ImageView MAINCHUP;

  /**
   * Not found by id: bind fills it with the root view cast to ScrollView, so it always refers to
   * the same object that getRoot returns.
   */
  @NonNull
  public final ScrollView MAINCONTENT;

  @NonNull
  public final ImageView MAINDISNEY;

  @NonNull
  public final ImageView MAINEXIT;

  @NonNull
  public final ImageView MAINHOME;

  @NonNull
  public final ImageView MAINMUTE;

  @NonNull
  public final ImageView MAINNAVIGATIONBOTTOM;

  @NonNull
  public final ImageView MAINNAVIGATIONLEFT;

  @NonNull
  public final ImageView MAINNAVIGATIONOK;

  @NonNull
  public final ImageView MAINNAVIGATIONRIGHT;

  @NonNull
  public final ImageView MAINNAVIGATIONTOP;

  @NonNull
  public final ImageView MAINNETFLIX;

  @NonNull
  public final ImageView MAINPLAY;

  @NonNull
  public final ImageView MAINPOWER;

  @NonNull
  public final ImageView MAINSETTINGS;

  @NonNull
  public final ImageView MAINSOURCE;

  @NonNull
  public final LinearLayout MAINSOURCES;

  @NonNull
  public final TextView MAINSOURCESTITLE;

  @NonNull
  public final LinearLayout MAINTVS;

  @NonNull
  public final TextView MAINTVSTITLE;

  @NonNull
  public final ImageView MAINVOLDOWN;

  @NonNull
  public final ImageView MAINVOLUP;

  /**
   * Private, so instances only come from bind, which has already checked every argument for null;
   * the constructor itself only stores the references.
   */
  private FragmentMainBinding(@NonNull ScrollView rootView, @NonNull ImageView MAINAMAZON,
      @NonNull ImageView MAINBACK, @NonNull ImageView MAINCHDOWN, @NonNull ImageView MAINCHUP,
      @NonNull ScrollView MAINCONTENT, @NonNull ImageView MAINDISNEY, @NonNull ImageView MAINEXIT,
      @NonNull ImageView MAINHOME, @NonNull ImageView MAINMUTE,
      @NonNull ImageView MAINNAVIGATIONBOTTOM, @NonNull ImageView MAINNAVIGATIONLEFT,
      @NonNull ImageView MAINNAVIGATIONOK, @NonNull ImageView MAINNAVIGATIONRIGHT,
      @NonNull ImageView MAINNAVIGATIONTOP, @NonNull ImageView MAINNETFLIX,
      @NonNull ImageView MAINPLAY, @NonNull ImageView MAINPOWER, @NonNull ImageView MAINSETTINGS,
      @NonNull ImageView MAINSOURCE, @NonNull LinearLayout MAINSOURCES,
      @NonNull TextView MAINSOURCESTITLE, @NonNull LinearLayout MAINTVS,
      @NonNull TextView MAINTVSTITLE, @NonNull ImageView MAINVOLDOWN,
      @NonNull ImageView MAINVOLUP) {
    this.rootView = rootView;
    this.MAINAMAZON = MAINAMAZON;
    this.MAINBACK = MAINBACK;
    this.MAINCHDOWN = MAINCHDOWN;
    this.MAINCHUP = MAINCHUP;
    this.MAINCONTENT = MAINCONTENT;
    this.MAINDISNEY = MAINDISNEY;
    this.MAINEXIT = MAINEXIT;
    this.MAINHOME = MAINHOME;
    this.MAINMUTE = MAINMUTE;
    this.MAINNAVIGATIONBOTTOM = MAINNAVIGATIONBOTTOM;
    this.MAINNAVIGATIONLEFT = MAINNAVIGATIONLEFT;
    this.MAINNAVIGATIONOK = MAINNAVIGATIONOK;
    this.MAINNAVIGATIONRIGHT = MAINNAVIGATIONRIGHT;
    this.MAINNAVIGATIONTOP = MAINNAVIGATIONTOP;
    this.MAINNETFLIX = MAINNETFLIX;
    this.MAINPLAY = MAINPLAY;
    this.MAINPOWER = MAINPOWER;
    this.MAINSETTINGS = MAINSETTINGS;
    this.MAINSOURCE = MAINSOURCE;
    this.MAINSOURCES = MAINSOURCES;
    this.MAINSOURCESTITLE = MAINSOURCESTITLE;
    this.MAINTVS = MAINTVS;
    this.MAINTVSTITLE = MAINTVSTITLE;
    this.MAINVOLDOWN = MAINVOLDOWN;
    this.MAINVOLUP = MAINVOLUP;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Narrows the ViewBinding return type to ScrollView, so callers can use scroll methods without
    // a cast.
    return rootView;
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attaching; with a null parent, LayoutInflater
    // cannot turn the layout root's layout attributes into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attachToRoot
    // stays false so inflate returns the layout's own root rather than the parent, which bind
    // needs.
    View root = inflater.inflate(R.layout.fragment_main, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it; with
    // false, the caller adds the view later, as a fragment usually does.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labelled block acting as an early exit: each failed lookup breaks out to the throw below,
    // and only a full run reaches the return.
    missingId: {
      // id is assigned before every lookup, so after a break it still holds the id that was not
      // found, which the error message then names.
      id = R.id.MAIN_AMAZON;
      // findChildViewById is generic, so the result is cast to the declared type; a view of
      // another class under this id fails with ClassCastException, not the missing-view error.
      ImageView MAINAMAZON = ViewBindings.findChildViewById(rootView, id);
      if (MAINAMAZON == null) {
        break missingId;
      }

      id = R.id.MAIN_BACK;
      ImageView MAINBACK = ViewBindings.findChildViewById(rootView, id);
      if (MAINBACK == null) {
        break missingId;
      }

      id = R.id.MAIN_CH_DOWN;
      ImageView MAINCHDOWN = ViewBindings.findChildViewById(rootView, id);
      if (MAINCHDOWN == null) {
        break missingId;
      }

      id = R.id.MAIN_CH_UP;
      ImageView MAINCHUP = ViewBindings.findChildViewById(rootView, id);
      if (MAINCHUP == null) {
        break missingId;
      }

      // The root is not searched for by id; a layout whose root is not a ScrollView fails here
      // with ClassCastException.
      ScrollView MAINCONTENT = (ScrollView) rootView;

      id = R.id.MAIN_DISNEY;
      ImageView MAINDISNEY = ViewBindings.findChildViewById(rootView, id);
      if (MAINDISNEY == null) {
        break missingId;
      }

      id = R.id.MAIN_EXIT;
      ImageView MAINEXIT = ViewBindings.findChildViewById(rootView, id);
      if (MAINEXIT == null) {
        break missingId;
      }

      id = R.id.MAIN_HOME;
      ImageView MAINHOME = ViewBindings.findChildViewById(rootView, id);
      if (MAINHOME == null) {
        break missingId;
      }

      id = R.id.MAIN_MUTE;
      ImageView MAINMUTE = ViewBindings.findChildViewById(rootView, id);
      if (MAINMUTE == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_BOTTOM;
      ImageView MAINNAVIGATIONBOTTOM = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONBOTTOM == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_LEFT;
      ImageView MAINNAVIGATIONLEFT = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONLEFT == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_OK;
      ImageView MAINNAVIGATIONOK = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONOK == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_RIGHT;
      ImageView MAINNAVIGATIONRIGHT = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONRIGHT == null) {
        break missingId;
      }

      id = R.id.MAIN_NAVIGATION_TOP;
      ImageView MAINNAVIGATIONTOP = ViewBindings.findChildViewById(rootView, id);
      if (MAINNAVIGATIONTOP == null) {
        break missingId;
      }

      id = R.id.MAIN_NETFLIX;
      ImageView MAINNETFLIX = ViewBindings.findChildViewById(rootView, id);
      if (MAINNETFLIX == null) {
        break missingId;
      }

      id = R.id.MAIN_PLAY;
      ImageView MAINPLAY = ViewBindings.findChildViewById(rootView, id);
      if (MAINPLAY == null) {
        break missingId;
      }

      id = R.id.MAIN_POWER;
      ImageView MAINPOWER = ViewBindings.findChildViewById(rootView, id);
      if (MAINPOWER == null) {
        break missingId;
      }

      id = R.id.MAIN_SETTINGS;
      ImageView MAINSETTINGS = ViewBindings.findChildViewById(rootView, id);
      if (MAINSETTINGS == null) {
        break missingId;
      }

      id = R.id.MAIN_SOURCE;
      ImageView MAINSOURCE = ViewBindings.findChildViewById(rootView, id);
      if (MAINSOURCE == null) {
        break missingId;
      }

      // Lookups for the two LinearLayout and two TextView fields work the same way as the image
      // lookups; only the declared type differs.
      id = R.id.MAIN_SOURCES;
      LinearLayout MAINSOURCES = ViewBindings.findChildViewById(rootView, id);
      if (MAINSOURCES == null) {
        break missingId;
      }

      id = R.id.MAIN_SOURCES_TITLE;
      TextView MAINSOURCESTITLE = ViewBindings.findChildViewById(rootView, id);
      if (MAINSOURCESTITLE == null) {
        break missingId;
      }

      id = R.id.MAIN_TVS;
      LinearLayout MAINTVS = ViewBindings.findChildViewById(rootView, id);
      if (MAINTVS == null) {
        break missingId;
      }

      id = R.id.MAIN_TVS_TITLE;
      TextView MAINTVSTITLE = ViewBindings.findChildViewById(rootView, id);
      if (MAINTVSTITLE == null) {
        break missingId;
      }

      id = R.id.MAIN_VOL_DOWN;
      ImageView MAINVOLDOWN = ViewBindings.findChildViewById(rootView, id);
      if (MAINVOLDOWN == null) {
        break missingId;
      }

      id = R.id.MAIN_VOL_UP;
      ImageView MAINVOLUP = ViewBindings.findChildViewById(rootView, id);
      if (MAINVOLUP == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned non-null; the root is cast again for the
      // rootView argument, so the rootView and MAINCONTENT arguments are the same view.
      return new FragmentMainBinding((ScrollView) rootView, MAINAMAZON, MAINBACK, MAINCHDOWN,
          MAINCHUP, MAINCONTENT, MAINDISNEY, MAINEXIT, MAINHOME, MAINMUTE, MAINNAVIGATIONBOTTOM,
          MAINNAVIGATIONLEFT, MAINNAVIGATIONOK, MAINNAVIGATIONRIGHT, MAINNAVIGATIONTOP, MAINNETFLIX,
          MAINPLAY, MAINPOWER, MAINSETTINGS, MAINSOURCE, MAINSOURCES, MAINSOURCESTITLE, MAINTVS,
          MAINTVSTITLE, MAINVOLDOWN, MAINVOLUP);
    }
    // Resolves the last tried id to its full resource name; for example, if the first eight
    // lookups succeed and MAIN_MUTE is absent, id holds R.id.MAIN_MUTE and the message ends with a
    // name of the form package:id/MAIN_MUTE.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException at bind time, so no binding is ever
    // built with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
