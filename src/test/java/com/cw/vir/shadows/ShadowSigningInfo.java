package com.cw.vir.shadows;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

/** Host fix for Robolectric: lets the real SigningInfo answer instead of the built-in shadow. */
@Implements(value = SigningInfo.class, minSdk = 28)
public class ShadowSigningInfo {
}
