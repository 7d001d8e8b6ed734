/*
 * Wraps the item_permission_button layout, whose root view is the MaterialButton itself, so the
 * binding holds just that button and exposes it through getRoot.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cw.vir.R;
import com.google.android.material.button.MaterialButton;

public final class ItemPermissionButtonBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private ItemPermissionButtonBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPermissionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // The short form inflates with no parent and never attaches.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPermissionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_permission_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPermissionButtonBinding bind(@NonNull View rootView) {
    // With no children to look up, the only checks are this null test and the cast below, which
    // throws ClassCastException for a root that is not a MaterialButton.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemPermissionButtonBinding((MaterialButton) rootView);
  }
}
