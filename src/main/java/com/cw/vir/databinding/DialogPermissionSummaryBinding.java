/*
 * Binds the dialog_permission_summary layout, rooted in a NestedScrollView, to two buttons and two
 * LinearLayout row containers. The inflate overloads create the tree and hand it to bind. bind
 * resolves four ids in order and either builds the binding or throws, naming the first missing id.
 * The containers are bound empty-handed: any rows placed in them are not referenced by this class.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.button.MaterialButton;

public final class DialogPermissionSummaryBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton grantAll;

  /**
   * This container and missingRows are separate views under separate ids, so code that fills them
   * must add each row to the matching container itself.
   */
  @NonNull
  public final LinearLayout grantedRows;

  @NonNull
  public final LinearLayout missingRows;

  @NonNull
  public final MaterialButton restrictAll;

  /**
   * Private, so bind is the only creator and every stored reference has passed its null check.
   */
  private DialogPermissionSummaryBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton grantAll, @NonNull LinearLayout grantedRows,
      @NonNull LinearLayout missingRows, @NonNull MaterialButton restrictAll) {
    this.rootView = rootView;
    this.grantAll = grantAll;
    this.grantedRows = grantedRows;
    this.missingRows = missingRows;
    this.restrictAll = restrictAll;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPermissionSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPermissionSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params, and attaching is a separate step. With
    // attachToParent true and a null parent, addView throws.
    View root = inflater.inflate(R.layout.dialog_permission_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPermissionSummaryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    // Lookups run in the order grant_all, granted_rows, missing_rows, restrict_all. If both
    // granted_rows and restrict_all are absent, only granted_rows is reported.
    missingId: {
      id = R.id.grant_all;
      MaterialButton grantAll = ViewBindings.findChildViewById(rootView, id);
      if (grantAll == null) {
        break missingId;
      }

      id = R.id.granted_rows;
      LinearLayout grantedRows = ViewBindings.findChildViewById(rootView, id);
      if (grantedRows == null) {
        break missingId;
      }

      id = R.id.missing_rows;
      LinearLayout missingRows = ViewBindings.findChildViewById(rootView, id);
      if (missingRows == null) {
        break missingId;
      }

      id = R.id.restrict_all;
      MaterialButton restrictAll = ViewBindings.findChildViewById(rootView, id);
      if (restrictAll == null) {
        break missingId;
      }

      // The NestedScrollView cast runs after every lookup succeeded, so a wrong root type fails
      // here rather than with the missing-view message.
      return new DialogPermissionSummaryBinding((NestedScrollView) rootView, grantAll, grantedRows,
          missingRows, restrictAll);
    }
    // This converts the last id written before the break into its full resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
