/*
 * Binds the dialog_host_apps layout to typed references for an empty-state text, a RecyclerView
 * list, a switch and a search field. The inflate overloads create the tree and pass it to bind,
 * which resolves four ids in order and throws with the first missing id's name. The binding stores
 * references only and configures none of the views.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogHostAppsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hostEmpty;

  /**
   * Only the reference is provided. No adapter or layout manager is set here, so the code that
   * shows this binding must supply them before the list can display items.
   */
  @NonNull
  public final RecyclerView hostList;

  @NonNull
  public final SwitchMaterial includeSystem;

  @NonNull
  public final TextInputEditText search;

  private DialogHostAppsBinding(@NonNull LinearLayout rootView, @NonNull TextView hostEmpty,
      @NonNull RecyclerView hostList, @NonNull SwitchMaterial includeSystem,
      @NonNull TextInputEditText search) {
    this.rootView = rootView;
    this.hostEmpty = hostEmpty;
    this.hostList = hostList;
    this.includeSystem = includeSystem;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHostAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHostAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so that the returned view is the layout root. It is added to
    // parent only when attachToParent is true, and a null parent then throws.
    View root = inflater.inflate(R.layout.dialog_host_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHostAppsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    // Lookups run in the order host_empty, host_list, include_system, search, and the first null
    // ends the block.
    missingId: {
      id = R.id.host_empty;
      TextView hostEmpty = ViewBindings.findChildViewById(rootView, id);
      if (hostEmpty == null) {
        break missingId;
      }

      id = R.id.host_list;
      // A view with this id that is not a RecyclerView fails the implicit cast at this assignment
      // with a ClassCastException rather than reaching the error path.
      RecyclerView hostList = ViewBindings.findChildViewById(rootView, id);
      if (hostList == null) {
        break missingId;
      }

      id = R.id.include_system;
      SwitchMaterial includeSystem = ViewBindings.findChildViewById(rootView, id);
      if (includeSystem == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast runs only after all four lookups succeed.
      return new DialogHostAppsBinding((LinearLayout) rootView, hostEmpty, hostList, includeSystem,
          search);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
