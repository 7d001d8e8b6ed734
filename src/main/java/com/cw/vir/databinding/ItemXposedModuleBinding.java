/*
 * Binds the item_xposed_module layout: a LinearLayout root holding an icon, title, detail and
 * scope text views, an enable switch, and edit, open and remove buttons. Both inflate overloads
 * end in bind, which resolves the eight children in the order edit_scope, module_detail,
 * module_enabled, module_icon, module_scope, module_title, open_module, remove_module. Only when
 * all are found does it cast the root and build the binding, so every public field of a returned
 * instance is non-null. The first absent id ends the lookup with a NullPointerException naming
 * that resource.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemXposedModuleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton editScope;

  @NonNull
  public final TextView moduleDetail;

  @NonNull
  public final SwitchMaterial moduleEnabled;

  @NonNull
  public final ImageView moduleIcon;

  @NonNull
  public final TextView moduleScope;

  @NonNull
  public final TextView moduleTitle;

  @NonNull
  public final MaterialButton openModule;

  @NonNull
  public final MaterialButton removeModule;

  private ItemXposedModuleBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton editScope,
      @NonNull TextView moduleDetail, @NonNull SwitchMaterial moduleEnabled,
      @NonNull ImageView moduleIcon, @NonNull TextView moduleScope, @NonNull TextView moduleTitle,
      @NonNull MaterialButton openModule, @NonNull MaterialButton removeModule) {
    this.rootView = rootView;
    this.editScope = editScope;
    this.moduleDetail = moduleDetail;
    this.moduleEnabled = moduleEnabled;
    this.moduleIcon = moduleIcon;
    this.moduleScope = moduleScope;
    this.moduleTitle = moduleTitle;
    this.openModule = openModule;
    this.removeModule = removeModule;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemXposedModuleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemXposedModuleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false in the inflater call; the flag only decides whether addView
    // runs afterwards, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_xposed_module, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemXposedModuleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.edit_scope;
      MaterialButton editScope = ViewBindings.findChildViewById(rootView, id);
      if (editScope == null) {
        break missingId;
      }

      id = R.id.module_detail;
      TextView moduleDetail = ViewBindings.findChildViewById(rootView, id);
      if (moduleDetail == null) {
        break missingId;
      }

      id = R.id.module_enabled;
      // findChildViewById returns an unchecked generic type, so a view of another class under
      // module_enabled surfaces as ClassCastException at this assignment rather than as a missing
      // id.
      SwitchMaterial moduleEnabled = ViewBindings.findChildViewById(rootView, id);
      if (moduleEnabled == null) {
        break missingId;
      }

      id = R.id.module_icon;
      ImageView moduleIcon = ViewBindings.findChildViewById(rootView, id);
      if (moduleIcon == null) {
        break missingId;
      }

      id = R.id.module_scope;
      TextView moduleScope = ViewBindings.findChildViewById(rootView, id);
      if (moduleScope == null) {
        break missingId;
      }

      id = R.id.module_title;
      TextView moduleTitle = ViewBindings.findChildViewById(rootView, id);
      if (moduleTitle == null) {
        break missingId;
      }

      id = R.id.open_module;
      MaterialButton openModule = ViewBindings.findChildViewById(rootView, id);
      if (openModule == null) {
        break missingId;
      }

      id = R.id.remove_module;
      MaterialButton removeModule = ViewBindings.findChildViewById(rootView, id);
      if (removeModule == null) {
        break missingId;
      }

      // The cast to LinearLayout runs last, after the eight child checks, so a wrong root type is
      // reported only when no child is missing.
      return new ItemXposedModuleBinding((LinearLayout) rootView, editScope, moduleDetail,
          moduleEnabled, moduleIcon, moduleScope, moduleTitle, openModule, removeModule);
    }
    // getResourceName turns the numeric id kept from the failed step into its full
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
