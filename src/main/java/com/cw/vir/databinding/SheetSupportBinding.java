/*
 * Binds the sheet_support layout: a NestedScrollView root holding title and message text views, a
 * LinearLayout of rows, and an image view with a caption text view. The inflate overloads both
 * delegate to bind, which checks donation_caption, donation_code, support_message, support_rows
 * and support_title in that order. It builds the binding only when all five are present.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cw.vir.R;

public final class SheetSupportBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView donationCaption;

  @NonNull
  public final ImageView donationCode;

  @NonNull
  public final TextView supportMessage;

  @NonNull
  public final LinearLayout supportRows;

  @NonNull
  public final TextView supportTitle;

  private SheetSupportBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView donationCaption, @NonNull ImageView donationCode,
      @NonNull TextView supportMessage, @NonNull LinearLayout supportRows,
      @NonNull TextView supportTitle) {
    this.rootView = rootView;
    this.donationCaption = donationCaption;
    this.donationCode = donationCode;
    this.supportMessage = supportMessage;
    this.supportRows = supportRows;
    this.supportTitle = supportTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSupportBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attach, so the root's layout parameters
    // are not derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // addView below, not the inflater, attaches the root, which is why attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.sheet_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSupportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.donation_caption;
      TextView donationCaption = ViewBindings.findChildViewById(rootView, id);
      if (donationCaption == null) {
        break missingId;
      }

      id = R.id.donation_code;
      ImageView donationCode = ViewBindings.findChildViewById(rootView, id);
      if (donationCode == null) {
        break missingId;
      }

      id = R.id.support_message;
      TextView supportMessage = ViewBindings.findChildViewById(rootView, id);
      if (supportMessage == null) {
        break missingId;
      }

      id = R.id.support_rows;
      // Typed as LinearLayout; because the lookup is unchecked, a different view class here fails
      // with ClassCastException at this assignment.
      LinearLayout supportRows = ViewBindings.findChildViewById(rootView, id);
      if (supportRows == null) {
        break missingId;
      }

      id = R.id.support_title;
      TextView supportTitle = ViewBindings.findChildViewById(rootView, id);
      if (supportTitle == null) {
        break missingId;
      }

      return new SheetSupportBinding((NestedScrollView) rootView, donationCaption, donationCode,
          supportMessage, supportRows, supportTitle);
    }
    // Example: a layout lacking only support_title passes the first four checks, so the message
    // reports support_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
