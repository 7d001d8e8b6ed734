/*
 * Gives typed access to the views of the item_installed_app layout: a card root holding an icon, a
 * menu button, five text views and a chip group. Callers either inflate the layout through one of
 * the two inflate overloads, which both end in bind, or pass an already inflated view straight to
 * bind. bind resolves every child by id before it builds the object, so a returned binding has all
 * eight child fields set. The first missing child aborts the lookup with a NullPointerException
 * that names its resource.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;

public final class ItemInstalledAppBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, typed as the card so callers need no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final AppCompatImageButton appMenu;

  @NonNull
  public final TextView appName;

  @NonNull
  public final TextView dataSize;

  @NonNull
  public final TextView instanceCount;

  @NonNull
  public final ChipGroup instances;

  @NonNull
  public final TextView packageName;

  @NonNull
  public final TextView version;

  private ItemInstalledAppBinding(@NonNull MaterialCardView rootView, @NonNull ImageView appIcon,
      @NonNull AppCompatImageButton appMenu, @NonNull TextView appName,
      @NonNull TextView dataSize, @NonNull TextView instanceCount, @NonNull ChipGroup instances,
      @NonNull TextView packageName, @NonNull TextView version) {
    this.rootView = rootView;
    this.appIcon = appIcon;
    this.appMenu = appMenu;
    this.appName = appName;
    this.dataSize = dataSize;
    this.instanceCount = instanceCount;
    this.instances = instances;
    this.packageName = packageName;
    this.version = version;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstalledAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout parameters from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstalledAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater build layout parameters from
    // parent without adding the view; the explicit addView below does the attaching, so parent
    // must be non-null whenever attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_installed_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstalledAppBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = R.id.app_menu;
      AppCompatImageButton appMenu = ViewBindings.findChildViewById(rootView, id);
      if (appMenu == null) {
        break missingId;
      }

      id = R.id.app_name;
      TextView appName = ViewBindings.findChildViewById(rootView, id);
      if (appName == null) {
        break missingId;
      }

      id = R.id.data_size;
      TextView dataSize = ViewBindings.findChildViewById(rootView, id);
      if (dataSize == null) {
        break missingId;
      }

      id = R.id.instance_count;
      TextView instanceCount = ViewBindings.findChildViewById(rootView, id);
      if (instanceCount == null) {
        break missingId;
      }

      id = R.id.instances;
      ChipGroup instances = ViewBindings.findChildViewById(rootView, id);
      if (instances == null) {
        break missingId;
      }

      id = R.id.package_name;
      TextView packageName = ViewBindings.findChildViewById(rootView, id);
      if (packageName == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The root cast runs only after all eight children are found; a root that is not a
      // MaterialCardView throws ClassCastException here.
      return new ItemInstalledAppBinding((MaterialCardView) rootView, appIcon, appMenu, appName,
          dataSize, instanceCount, instances, packageName, version);
    }
    // Example: if app_icon is found but app_menu is not, the break leaves id at R.id.app_menu, and
    // the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
