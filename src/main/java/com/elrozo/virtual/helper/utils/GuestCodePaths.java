/*
 * Gives one guest package a fixed, made-up code directory under /data/app and maps its real
 * install paths onto it. enable must run first: it resolves the real APK directory, derives the
 * guest root from hashes of the package name, computes per-user fake data directories and hands
 * the guest and real roots to NativeEngine. After that, adapt rewrites package-manager results in
 * place so they show the guest paths. All state is static and shared by every caller.
 */
package com.elrozo.virtual.helper.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Base64;

import com.elrozo.virtual.client.NativeEngine;
import com.elrozo.virtual.os.VUserHandle;

import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import mirror.android.content.pm.ApplicationInfoL;

/**
 * Presents a stable guest code directory and base.apk path, redirected to the real
 * install location.
 */
public final class GuestCodePaths {
    private static boolean enabled;
    private static String packageName;
    private static String realRoot;
    private static String guestRoot;
    private static String realApkPath;
    private static String guestApkPath;
    private static String fakeDataDir;
    private static String fakeDeviceDataDir;

    private GuestCodePaths() {
    }

    /** URL-safe encoding so the token contains no forward slashes. */
    private static String digestToken(String value) {
        // Keeps the first 16 of the 32 SHA-256 bytes, which encode to 22 URL-safe Base64
        // characters with padding off, and then appends a literal "==". Equal inputs give equal
        // tokens, so the guest root stays the same across launches.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            byte[] truncated = new byte[16];
            System.arraycopy(digest, 0, truncated, 0, truncated.length);
            return Base64.encodeToString(truncated, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "==";
        } catch (Exception e) {
            // If hashing fails, a fixed token is used, so the path is still built but is not
            // unique per package.
            return "TwinSpaceHash000000000==";
        }
    }

    public static void enable(String targetPackageName, String baseApkPath) {
        File realApk = new File(baseApkPath);
        File parent = realApk.getParentFile();
        if (parent == null) {
            throw new IllegalArgumentException("APK has no code directory");
        }

        packageName = targetPackageName;
        realRoot = RuntimePaths.resolve(parent.getPath());
        realApkPath = RuntimePaths.resolve(baseApkPath);
        // The two different prefixes give two different tokens. For com.example.app the root is
        // /data/app/~~<token1>/com.example.app-<token2>, and the APK path adds /base.apk.
        guestRoot = "/data/app/~~" + digestToken("app:" + targetPackageName)
                + "/" + targetPackageName + "-" + digestToken("dir:" + targetPackageName);
        guestApkPath = guestRoot + "/base.apk";

        int userId = VUserHandle.myUserId();
        // Uses the virtual user id, so user 0 gives /data/user/0/com.example.app.
        fakeDataDir = "/data/user/" + userId + "/" + targetPackageName;
        fakeDeviceDataDir = "/data/user_de/" + userId + "/" + targetPackageName;

        // enabled is set only after the redirect call returns, so isEnabled stays false if that
        // call throws.
        NativeEngine.redirectDirectory(guestRoot, realRoot);
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getRealRoot() {
        return realRoot;
    }

    public static String getGuestRoot() {
        return guestRoot;
    }

    public static String getRealApkPath() {
        return realApkPath;
    }

    public static String getGuestApkPath() {
        return guestApkPath;
    }

    public static String getFakeDataDir() {
        return fakeDataDir;
    }

    public static String getFakeDeviceDataDir() {
        return fakeDeviceDataDir;
    }

    private static String alias(String value) {
        // The trailing slash stops sibling paths such as realRoot-2 from matching, and realRoot on
        // its own is left unchanged. With realRoot /r, the path /r/split.apk becomes guestRoot +
        // /split.apk.
        if (value != null && realRoot != null && value.startsWith(realRoot + "/")) {
            return guestRoot + value.substring(realRoot.length());
        }
        return value;
    }

    private static void adaptApplicationInfo(ApplicationInfo info) {
        // Only the package given to enable is rewritten; other packages pass through untouched.
        if (info == null || !info.packageName.equals(packageName)) {
            return;
        }
        info.sourceDir = alias(info.sourceDir);
        info.publicSourceDir = alias(info.publicSourceDir);
        if (info.splitSourceDirs != null) {
            // The array is cloned before its elements are replaced, so other holders of the
            // original array keep the real paths.
            info.splitSourceDirs = info.splitSourceDirs.clone();
            for (int i = 0; i < info.splitSourceDirs.length; i++) {
                info.splitSourceDirs[i] = alias(info.splitSourceDirs[i]);
            }
        }
        if (info.splitPublicSourceDirs != null) {
            info.splitPublicSourceDirs = info.splitPublicSourceDirs.clone();
            for (int i = 0; i < info.splitPublicSourceDirs.length; i++) {
                info.splitPublicSourceDirs[i] = alias(info.splitPublicSourceDirs[i]);
            }
        }
        if (ApplicationInfoL.scanSourceDir != null) {
            ApplicationInfoL.scanSourceDir.set(info, guestRoot);
        }
        if (ApplicationInfoL.scanPublicSourceDir != null) {
            ApplicationInfoL.scanPublicSourceDir.set(info, guestRoot);
        }
        if (fakeDataDir != null) {
            info.dataDir = fakeDataDir;
            // deviceProtectedDataDir exists from API 24; the credential-protected field is hidden,
            // so it is set reflectively.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                info.deviceProtectedDataDir = fakeDeviceDataDir;
                setHiddenField(info, "credentialProtectedDataDir", fakeDataDir);
            }
        }
    }

    private static void setHiddenField(ApplicationInfo info, String field, String value) {
        try {
            ApplicationInfo.class.getField(field).set(info, value);
        } catch (Throwable ignored) {
            // The field may not be present on every SDK.
        }
    }

    /**
     * Mutates in place and returns the same object. It does nothing until enable sets packageName.
     * PackageInfo component arrays, ResolveInfo members and every list or array element are
     * handled recursively, and other types pass through.
     */
    public static <T> T adapt(T value) {
        if (packageName == null || value == null) {
            return value;
        } else if (value instanceof ApplicationInfo) {
            adaptApplicationInfo((ApplicationInfo) value);
        } else if (value instanceof ComponentInfo) {
            adaptApplicationInfo(((ComponentInfo) value).applicationInfo);
        } else if (value instanceof PackageInfo) {
            PackageInfo info = (PackageInfo) value;
            adaptApplicationInfo(info.applicationInfo);
            adapt(info.activities);
            adapt(info.receivers);
            adapt(info.services);
            adapt(info.providers);
        } else if (value instanceof ResolveInfo) {
            ResolveInfo info = (ResolveInfo) value;
            adapt(info.activityInfo);
            adapt(info.serviceInfo);
            adapt(info.providerInfo);
        } else if (value instanceof List) {
            for (Object item : (List<?>) value) {
                adapt(item);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                adapt(item);
            }
        }
        return value;
    }
}
