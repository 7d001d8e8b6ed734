/*
 * Holds typed references to the permissions screen's views: the title and description texts, the
 * container for permission rows, a card with its own rows container, a settings button and a
 * toolbar. inflate loads R.layout.activity_permissions unattached, optionally adds it to a parent
 * and calls bind. bind looks up the seven ids in order and throws NullPointerException naming the
 * first one that is not found.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityPermissionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton openSettings;

  @NonNull
  public final TextView permissionDescription;

  @NonNull
  public final LinearLayout permissionRows;

  @NonNull
  public final TextView permissionTitle;

  /**
   * A second rows container, held separately from permissionRows; specialPermissionSection is
   * bound as its own card view.
   */
  @NonNull
  public final LinearLayout specialPermissionRows;

  @NonNull
  public final MaterialCardView specialPermissionSection;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityPermissionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton openSettings, @NonNull TextView permissionDescription,
      @NonNull LinearLayout permissionRows, @NonNull TextView permissionTitle,
      @NonNull LinearLayout specialPermissionRows,
      @NonNull MaterialCardView specialPermissionSection, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.openSettings = openSettings;
    this.permissionDescription = permissionDescription;
    this.permissionRows = permissionRows;
    this.permissionTitle = permissionTitle;
    this.specialPermissionRows = specialPermissionRows;
    this.specialPermissionSection = specialPermissionSection;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attach false, so the root is neither attached nor given layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPermissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false during inflation so the returned view is the layout root that bind
    // expects; addView attaches it afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_permissions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPermissionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Each lookup first stores its id, so a null result breaks out with id naming that view;
      // open_settings is checked first, toolbar last.
      id = R.id.open_settings;
      MaterialButton openSettings = ViewBindings.findChildViewById(rootView, id);
      if (openSettings == null) {
        break missingId;
      }

      id = R.id.permission_description;
      TextView permissionDescription = ViewBindings.findChildViewById(rootView, id);
      if (permissionDescription == null) {
        break missingId;
      }

      id = R.id.permission_rows;
      LinearLayout permissionRows = ViewBindings.findChildViewById(rootView, id);
      if (permissionRows == null) {
        break missingId;
      }

      id = R.id.permission_title;
      TextView permissionTitle = ViewBindings.findChildViewById(rootView, id);
      if (permissionTitle == null) {
        break missingId;
      }

      id = R.id.special_permission_rows;
      LinearLayout specialPermissionRows = ViewBindings.findChildViewById(rootView, id);
      if (specialPermissionRows == null) {
        break missingId;
      }

      id = R.id.special_permission_section;
      // The card is assigned as MaterialCardView, so the view with this id must be that class or a
      // subclass.
      MaterialCardView specialPermissionSection = ViewBindings.findChildViewById(rootView, id);
      if (specialPermissionSection == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Built only when all seven views are present; the root cast means the layout's top view
      // must be a LinearLayout.
      return new ActivityPermissionsBinding((LinearLayout) rootView, openSettings,
          permissionDescription, permissionRows, permissionTitle, specialPermissionRows,
          specialPermissionSection, toolbar);
    }
    // getResourceName turns the failing id into "package:type/entry" form, for example
    // "com.cw.vir:id/permission_rows", for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
