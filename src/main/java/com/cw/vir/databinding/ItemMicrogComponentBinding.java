/*
 * Binds the item_microg_component layout: a LinearLayout root with a name text view, a status text
 * view and two material buttons. Both inflate overloads funnel into bind, which checks the four
 * children in a fixed order and returns a binding only when all are present; otherwise it throws a
 * NullPointerException naming the first missing id.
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
import com.google.android.material.button.MaterialButton;

public final class ItemMicrogComponentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView componentName;

  @NonNull
  public final TextView componentStatus;

  @NonNull
  public final MaterialButton downloadComponent;

  @NonNull
  public final MaterialButton pickComponent;

  private ItemMicrogComponentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView componentName, @NonNull TextView componentStatus,
      @NonNull MaterialButton downloadComponent, @NonNull MaterialButton pickComponent) {
    this.rootView = rootView;
    this.componentName = componentName;
    this.componentStatus = componentStatus;
    this.downloadComponent = downloadComponent;
    this.pickComponent = pickComponent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMicrogComponentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMicrogComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the layout parameters come from parent, then added by hand
    // only when asked; a null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.item_microg_component, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMicrogComponentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.component_name;
      TextView componentName = ViewBindings.findChildViewById(rootView, id);
      if (componentName == null) {
        break missingId;
      }

      id = R.id.component_status;
      TextView componentStatus = ViewBindings.findChildViewById(rootView, id);
      if (componentStatus == null) {
        break missingId;
      }

      id = R.id.download_component;
      MaterialButton downloadComponent = ViewBindings.findChildViewById(rootView, id);
      if (downloadComponent == null) {
        break missingId;
      }

      id = R.id.pick_component;
      MaterialButton pickComponent = ViewBindings.findChildViewById(rootView, id);
      if (pickComponent == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the root must be a LinearLayout or the cast
      // throws ClassCastException.
      return new ItemMicrogComponentBinding((LinearLayout) rootView, componentName,
          componentStatus, downloadComponent, pickComponent);
    }
    // If both buttons are missing, the break happens at download_component, so only that id is
    // reported, not pick_component.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
