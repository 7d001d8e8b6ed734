package com.cw.vir;

import android.content.Context;
import android.content.res.Resources;

final class AppStrings {

  private static volatile Resources resources;

  private AppStrings() {}

  static void initialize(Context context) {
    resources = context.getResources();
  }

  static String get(int resId, Object... formatArgs) {
    // Read the volatile field once so the null check and the string lookup use the same instance.
    Resources localResources = resources;
    // Before initialization, fall back to the raw resource id
    if (localResources == null) {
      return "resId=0x" + Integer.toHexString(resId);
    }
    if (formatArgs.length == 0) {
      return localResources.getString(resId);
    }
    return localResources.getString(resId, formatArgs);
  }
}
