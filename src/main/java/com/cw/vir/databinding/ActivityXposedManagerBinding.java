/*
 * Binds the activity_xposed_manager layout to typed references for an import button, a switch, two
 * status text views, a module container and a toolbar. The inflate overloads build the tree and
 * hand it to bind. bind checks six ids in order and either returns the binding or throws, naming
 * the first missing one.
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
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ActivityXposedManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton importModule;

  @NonNull
  public final SwitchMaterial moduleLoading;

  @NonNull
  public final TextView moduleStatus;

  @NonNull
  public final LinearLayout modules;

  @NonNull
  public final TextView runtimeStatus;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this private constructor, and only after every lookup has succeeded, so each
   * stored reference is non-null.
   */
  private ActivityXposedManagerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton importModule, @NonNull SwitchMaterial moduleLoading,
      @NonNull TextView moduleStatus, @NonNull LinearLayout modules,
      @NonNull TextView runtimeStatus, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.importModule = importModule;
    this.moduleLoading = moduleLoading;
    this.moduleStatus = moduleStatus;
    this.modules = modules;
    this.runtimeStatus = runtimeStatus;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityXposedManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityXposedManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root itself. When attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_xposed_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With several views missing, only the first in lookup order is reported. For example, if both
   * module_status and toolbar are absent, the message names module_status.
   */
  @NonNull
  public static ActivityXposedManagerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      id = R.id.import_module;
      MaterialButton importModule = ViewBindings.findChildViewById(rootView, id);
      if (importModule == null) {
        break missingId;
      }

      id = R.id.module_loading;
      SwitchMaterial moduleLoading = ViewBindings.findChildViewById(rootView, id);
      if (moduleLoading == null) {
        break missingId;
      }

      id = R.id.module_status;
      TextView moduleStatus = ViewBindings.findChildViewById(rootView, id);
      if (moduleStatus == null) {
        break missingId;
      }

      // modules is resolved only as a LinearLayout container. Any rows inside it are not bound
      // here, so code that fills it works through this one reference.
      id = R.id.modules;
      LinearLayout modules = ViewBindings.findChildViewById(rootView, id);
      if (modules == null) {
        break missingId;
      }

      id = R.id.runtime_status;
      TextView runtimeStatus = ViewBindings.findChildViewById(rootView, id);
      if (runtimeStatus == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The LinearLayout cast on the root runs only after all six lookups succeed, so a wrong root
      // type surfaces here as a ClassCastException.
      return new ActivityXposedManagerBinding((LinearLayout) rootView, importModule, moduleLoading,
          moduleStatus, modules, runtimeStatus, toolbar);
    }
    // The id left by the failed step is turned into its resource name. A missing runtime_status,
    // for example, yields a message ending in id/runtime_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
