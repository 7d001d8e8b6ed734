/*
 * Binds the dialog_microg_server layout, whose root is a NestedScrollView, to three typed text
 * input fields. The inflate overloads create the tree and pass it to bind. bind resolves the three
 * ids in order and either builds the binding or throws, naming the first id it could not find.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogMicrogServerBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextInputEditText gmsUrl;

  @NonNull
  public final TextInputEditText gsfUrl;

  @NonNull
  public final TextInputEditText vendingUrl;

  /**
   * Called only from bind once all three inputs were found, so no field is null. The root is kept
   * as the NestedScrollView that getRoot returns.
   */
  private DialogMicrogServerBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText gmsUrl, @NonNull TextInputEditText gsfUrl,
      @NonNull TextInputEditText vendingUrl) {
    this.rootView = rootView;
    this.gmsUrl = gmsUrl;
    this.gsfUrl = gsfUrl;
    this.vendingUrl = vendingUrl;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMicrogServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMicrogServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the scroll view itself; attaching happens afterwards, only when
    // requested, and requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_microg_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMicrogServerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view, reported below.
    int id;
    missingId: {
      // Each text field is found by searching the scroll view's children and their descendants. A
      // missing gms_url stops the search before gsf_url and vending_url are checked.
      id = R.id.gms_url;
      TextInputEditText gmsUrl = ViewBindings.findChildViewById(rootView, id);
      if (gmsUrl == null) {
        break missingId;
      }

      id = R.id.gsf_url;
      TextInputEditText gsfUrl = ViewBindings.findChildViewById(rootView, id);
      if (gsfUrl == null) {
        break missingId;
      }

      id = R.id.vending_url;
      TextInputEditText vendingUrl = ViewBindings.findChildViewById(rootView, id);
      if (vendingUrl == null) {
        break missingId;
      }

      // The root is cast to NestedScrollView only here. A tree whose root is another type fails
      // with a ClassCastException even when all three ids exist.
      return new DialogMicrogServerBinding((NestedScrollView) rootView, gmsUrl, gsfUrl, vendingUrl);
    }
    // The message carries the full resource name. For example, an absent vending_url gives one
    // ending in id/vending_url.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
