package com.cw.vir;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.stub.VASettings;

public final class ContainerApp extends Application {

  public static Throwable startupError;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Set up strings before engine startup so lookups still work if startup throws.
    AppStrings.initialize(base);
    VASettings.ENABLE_IO_REDIRECT = true;
    VASettings.ENABLE_INNER_SHORTCUT = false;
    try {
      VirtualCore.get().startup(base);
    } catch (Throwable throwable) {
      startupError = throwable;
      Log.e("BrileDor", "Engine startup failed", throwable);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Engine initialization runs only when startup succeeded; otherwise startupError keeps the
    // failure.
    if (startupError == null) {
      VirtualCore.get().initialize(
          new VirtualCore.VirtualInitializer() {
          });
    }
  }
}
