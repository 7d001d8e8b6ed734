package com.cw.vir.shadows;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host fix for Robolectric: keeps the platform from mapping APKs with a JDK-private buffer. */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
