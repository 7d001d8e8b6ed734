/*
 * Wraps the item_instance_chip layout, whose root is itself a Chip with no looked-up children, so
 * bind only checks for null and casts.
 */
package com.cw.vir.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.cw.vir.R;
import com.google.android.material.chip.Chip;

public final class ItemInstanceChipBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private ItemInstanceChipBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemInstanceChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemInstanceChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_instance_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemInstanceChipBinding bind(@NonNull View rootView) {
    // There is no child id to report here, so a null root fails with the parameter name instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException.
    return new ItemInstanceChipBinding((Chip) rootView);
  }
}
