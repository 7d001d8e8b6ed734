/*
 * Binds the sheet_actions layout, a NestedScrollView root containing a LinearLayout of actions,
 * title and detail text views, and a ChipGroup of targets. Callers inflate it or hand an existing
 * view to bind, which looks up the four children by id and throws a NullPointerException naming
 * the first one it cannot find.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.chip.ChipGroup;

public final class SheetActionsBinding implements ViewBinding {
  /**
   * The root is typed as NestedScrollView so getRoot returns the scroll container without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout sheetActions;

  @NonNull
  public final TextView sheetDetail;

  @NonNull
  public final ChipGroup sheetTargets;

  @NonNull
  public final TextView sheetTitle;

  private SheetActionsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout sheetActions, @NonNull TextView sheetDetail,
      @NonNull ChipGroup sheetTargets, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.sheetActions = sheetActions;
    this.sheetDetail = sheetDetail;
    this.sheetTargets = sheetTargets;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters during inflation; the view is attached
    // afterwards, and only if requested.
    View root = inflater.inflate(R.layout.sheet_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetActionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Checked first, so if sheet_actions and any later id are both absent, the error names
      // sheet_actions.
      id = R.id.sheet_actions;
      LinearLayout sheetActions = ViewBindings.findChildViewById(rootView, id);
      if (sheetActions == null) {
        break missingId;
      }

      id = R.id.sheet_detail;
      TextView sheetDetail = ViewBindings.findChildViewById(rootView, id);
      if (sheetDetail == null) {
        break missingId;
      }

      id = R.id.sheet_targets;
      ChipGroup sheetTargets = ViewBindings.findChildViewById(rootView, id);
      if (sheetTargets == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The NestedScrollView cast happens only here, after every child was found; another root
      // type throws ClassCastException.
      return new SheetActionsBinding((NestedScrollView) rootView, sheetActions, sheetDetail,
          sheetTargets, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
