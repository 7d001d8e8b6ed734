/*
 * Binds the item_text_action layout, a LinearLayout root with a title and a detail text view. The
 * inflate overloads build the view and pass it to bind, which looks up the detail view first and
 * then the title. It returns a binding only if both exist, and otherwise throws a
 * NullPointerException that names the missing id.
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

public final class ItemTextActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionDetail;

  @NonNull
  public final TextView actionTitle;

  private ItemTextActionBinding(@NonNull LinearLayout rootView, @NonNull TextView actionDetail,
      @NonNull TextView actionTitle) {
    this.rootView = rootView;
    this.actionDetail = actionDetail;
    this.actionTitle = actionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTextActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTextActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters here even when the view is not attached; attaching is done
    // by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_text_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTextActionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.action_detail;
      TextView actionDetail = ViewBindings.findChildViewById(rootView, id);
      if (actionDetail == null) {
        break missingId;
      }

      id = R.id.action_title;
      TextView actionTitle = ViewBindings.findChildViewById(rootView, id);
      if (actionTitle == null) {
        break missingId;
      }

      return new ItemTextActionBinding((LinearLayout) rootView, actionDetail, actionTitle);
    }
    // Example: a root with action_title but no action_detail stops at the first check, so the
    // message names action_detail.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
