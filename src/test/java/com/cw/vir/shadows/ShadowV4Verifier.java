package com.cw.vir.shadows;

import android.util.apk.SignatureNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host fix for Robolectric: APKs here carry no v4 signature, so v3/v2 are read. */
@Implements(className = "android.util.apk.ApkSignatureSchemeV4Verifier", isInAndroidSdk = false)
public class ShadowV4Verifier {
    @Implementation
    protected static Object extractSignature(String path) throws SignatureNotFoundException {
        throw new SignatureNotFoundException("no v4 signature");
    }
}
