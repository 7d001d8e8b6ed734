/*
 * Holds typed references to the about screen's views. inflate loads R.layout.activity_about
 * without attaching it, optionally adds it to the given parent, and passes it to bind. bind looks
 * up the icon, rows container, version text and toolbar by id, and either builds the binding or
 * throws NullPointerException naming the first id it could not find.
 */
package com.cw.vir.databinding;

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

import com.cw.vir.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Holds the exact view given to bind, cast to LinearLayout; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutIcon;

  @NonNull
  public final LinearLayout aboutRows;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutIcon,
      @NonNull LinearLayout aboutRows, @NonNull TextView appVersion,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.aboutIcon = aboutIcon;
    this.aboutRows = aboutRows;
    this.appVersion = appVersion;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the inflated root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout's own root, which bind needs; addView then
    // attaches it, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup, so on break it still holds the id of the view that was not
      // found.
      id = R.id.about_icon;
      ImageView aboutIcon = ViewBindings.findChildViewById(rootView, id);
      if (aboutIcon == null) {
        break missingId;
      }

      id = R.id.about_rows;
      LinearLayout aboutRows = ViewBindings.findChildViewById(rootView, id);
      if (aboutRows == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityAboutBinding((LinearLayout) rootView, aboutIcon, aboutRows, appVersion,
          toolbar);
    }
    // getResourceName gives the "package:type/entry" form, for example "com.cw.vir:id/toolbar",
    // which the message then shows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
