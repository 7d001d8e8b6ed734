/*
 * Answers permission-manager binder calls for a guest app from the virtual package manager and
 * permission helpers. The request state comes from getRequestState, which combines two cached
 * sets: the permissions the guest package requests, read through VPackageManager, and those the
 * host package requests, read through the unhooked PackageManager. Checks go to
 * VPackageManager.checkPermission for the current virtual user, and the remaining calls return
 * fixed values or a blocked-list lookup.
 */
package com.elrozo.virtual.client.hook.proxies.permission;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elrozo.virtual.client.VClientImpl;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.hook.base.BinderInvocationProxy;
import com.elrozo.virtual.client.hook.base.StaticMethodProxy;
import com.elrozo.virtual.client.ipc.VPackageManager;
import com.elrozo.virtual.client.permission.PermissionCompat;
import com.elrozo.virtual.client.permission.StoragePermissionCompat;
import com.elrozo.virtual.helper.utils.VLog;
import com.elrozo.virtual.os.VUserHandle;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import mirror.android.permission.IPermissionManager;

public class PermissionManagerStub extends BinderInvocationProxy {
    private static final String TAG = "PermissionManagerStub";
    /**
     * The three values getRequestState can return.
     */
    private static final int STATE_GRANTED = 0;
    private static final int STATE_REQUESTABLE = 1;
    private static final int STATE_UNREQUESTABLE = 2;
    /**
     * One guest package's requested permissions, keyed by sGuestPackage, read and replaced only
     * inside the synchronized guestRequested.
     */
    private static Set<String> sGuestRequested;
    private static String sGuestPackage;
    /**
     * Host's requested permissions, read once and then kept for the process.
     */
    private static Set<String> sHostRequested;

    public PermissionManagerStub() {
        super(IPermissionManager.Stub.asInterface, "permissionmgr");
    }

    @Override
    protected void onBindMethods() {
        super.onBindMethods();
        addMethodProxy(new StaticMethodProxy("getPermissionRequestState") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // Arguments are taken by position, and any missing one becomes null, which
                // getRequestState turns into the current package or an unrequestable answer.
                String packageName = args.length > 0 ? (String) args[0] : null;
                String permissionName = args.length > 1 ? (String) args[1] : null;
                return getRequestState(packageName, permissionName);
            }
        });

        addMethodProxy(new StaticMethodProxy("shouldShowRequestPermissionRationale") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                return false;
            }
        });

        addMethodProxy(new StaticMethodProxy("checkPermission") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                // The argument order here is permission then package, the reverse of
                // getPermissionRequestState.
                String permissionName = args.length > 0 ? (String) args[0] : null;
                String packageName = args.length > 1 ? (String) args[1] : null;
                if (permissionName == null || packageName == null) {
                    return PackageManager.PERMISSION_DENIED;
                }
                // A missing name denies at once, without asking the virtual package manager.
                return VPackageManager.get().checkPermission(packageName, permissionName, VUserHandle.myUserId());
            }
        });

        addMethodProxy(new StaticMethodProxy("getPermissionFlags") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                return 0;
            }
        });

        addMethodProxy(new StaticMethodProxy("isPermissionRevokedByPolicy") {
            @Override
            public Object call(Object who, Method method, Object... args) throws Throwable {
                boolean revoked = false;
                // The blocked list is consulted only when the first two arguments are both
                // strings; in every other case the permission is reported as not revoked.
                if (args.length >= 2) {
                    Object first = args[0];
                    if (first instanceof String) {
                        Object second = args[1];
                        if (second instanceof String
                                && PermissionCompat.isBlocked((String) first, (String) second)) {
                            revoked = true;
                        }
                    }
                }
                return revoked;
            }
        });
    }

    /**
     * The order of checks matters: a permission the guest does not request, or one that is
     * blocked, is unrequestable even if granted, and the grant check comes before the host check.
     * Example: the guest requests CAMERA, it is neither blocked nor granted, and the host requests
     * it too, giving STATE_REQUESTABLE; if the host does not request it, the result is
     * STATE_UNREQUESTABLE. Any exception also gives STATE_UNREQUESTABLE.
     */
    private static int getRequestState(String packageName, String permissionName) {
        try {
            if (packageName == null) {
                // A null package falls back to the package of the running guest client.
                packageName = VClientImpl.get().getCurrentPackage();
            }
            if (packageName == null || permissionName == null) {
                return STATE_UNREQUESTABLE;
            }
            if (!guestRequested(packageName).contains(permissionName)
                    || PermissionCompat.isBlocked(packageName, permissionName)) {
                return STATE_UNREQUESTABLE;
            }
            if (PermissionCompat.isGranted(packageName, permissionName)) {
                return STATE_GRANTED;
            }
            if (hostRequested().contains(permissionName)
                    && !StoragePermissionCompat.isAllFilesPermission(permissionName)) {
                return STATE_REQUESTABLE;
            }
            return STATE_UNREQUESTABLE;
        } catch (Throwable th) {
            VLog.w(TAG, "getPermissionRequestState failed: " + th.getMessage());
            return STATE_UNREQUESTABLE;
        }
    }

    /**
     * Built from the package passed, and kept until a call names another package. A read failure
     * gives an empty set, which is not kept, so the next call reads again.
     */
    private static synchronized Set<String> guestRequested(String packageName) {
        // A call naming another package discards the previous package's set, so switching between
        // two packages rereads each time.
        if (sGuestRequested == null || !packageName.equals(sGuestPackage)) {
            Set<String> permissions = new HashSet<>();
            try {
                VPackageManager manager = VPackageManager.get();
                PackageInfo packageInfo = manager.getPackageInfo(
                        packageName,
                        PackageManager.GET_PERMISSIONS,
                        VUserHandle.myUserId());
                // Null entries are skipped, so the set never holds null.
                if (packageInfo != null && packageInfo.requestedPermissions != null) {
                    for (String permission : packageInfo.requestedPermissions) {
                        if (permission != null) {
                            permissions.add(permission);
                        }
                    }
                }
            } catch (Throwable th) {
                VLog.w(TAG, "Unable to read guest permissions: " + th.getMessage());
                return permissions;
            }
            sGuestRequested = permissions;
            sGuestPackage = packageName;
        }
        return sGuestRequested;
    }

    private static synchronized Set<String> hostRequested() {
        if (sHostRequested == null) {
            Set<String> permissions = new HashSet<>();
            try {
                PackageManager manager = VirtualCore.get().getUnHookPackageManager();
                PackageInfo packageInfo = manager.getPackageInfo(
                        VirtualCore.get().getHostPkg(),
                        PackageManager.GET_PERMISSIONS);
                if (packageInfo != null && packageInfo.requestedPermissions != null) {
                    for (String permission : packageInfo.requestedPermissions) {
                        if (permission != null) {
                            permissions.add(permission);
                        }
                    }
                }
            } catch (Throwable th) {
                VLog.w(TAG, "Unable to read host permissions: " + th.getMessage());
            }
            // Stored even when the read failed and the set is empty, so a failed host read is
            // never retried.
            sHostRequested = permissions;
        }
        return sHostRequested;
    }
}
