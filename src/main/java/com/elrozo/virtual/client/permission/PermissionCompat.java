package com.elrozo.virtual.client.permission;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elrozo.virtual.client.VClientImpl;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.client.ipc.VPackageManager;
import com.elrozo.virtual.helper.utils.VLog;
import com.elrozo.virtual.os.VUserHandle;

import java.util.HashSet;
import java.util.Set;

/**
 * Resolves a guest runtime-permission request against the permissions the guest package
 * declared and the permissions held by the real (host) process.
 */
public final class PermissionCompat {

    /** requestState() 的状态码。 */
    public static final int STATE_GRANTED = 0;     // already granted → no request needed
    public static final int STATE_REQUESTABLE = 1; // not granted → worth showing the request UI
    public static final int STATE_UNREQUESTABLE = 2; // blocked/denied → don't bother prompting

    private static final String TAG = "PermissionCompat";

    /**
     * Each set is built on first use and then reused for the rest of the process. A failed read
     * caches an empty set, so later calls never retry it.
     */
    private static Set<String> sGuestRequested;
    private static Set<String> sHostRequested;

    private PermissionCompat() {
    }

    /** Permissions requested by the current guest package. */
    public static synchronized Set<String> guestRequested() {
        // Synchronized so that concurrent first calls build the set only once.
        if (sGuestRequested == null) {
            Set<String> set = new HashSet<>();
            try {
                String pkg = VClientImpl.get().getCurrentPackage();
                if (pkg != null) {
                    PackageInfo info = VPackageManager.get().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS, VUserHandle.myUserId());
                    if (info != null && info.requestedPermissions != null) {
                        for (String p : info.requestedPermissions) {
                            // Null entries are skipped, so the set holds only real permission
                            // names.
                            if (p != null)
                                set.add(p);
                        }
                    }
                }
            } catch (Throwable e) {
                VLog.w(TAG, "Unable to read guest requested permissions: " + e.getMessage());
            }
            // Assigned even when the lookup threw or no package was current. The empty set then
            // makes requestState and resolveRequest treat every permission as undeclared.
            sGuestRequested = set;
        }
        return sGuestRequested;
    }

    /** Permissions requested by the real host process itself. */
    public static synchronized Set<String> hostRequested() {
        if (sHostRequested == null) {
            Set<String> set = new HashSet<>();
            try {
                // Read through getUnHookPackageManager with the host package name, so the set
                // describes the host process itself.
                PackageInfo info = VirtualCore.get().getUnHookPackageManager().getPackageInfo(
                        VirtualCore.get().getHostPkg(),
                        PackageManager.GET_PERMISSIONS);
                if (info != null && info.requestedPermissions != null) {
                    for (String p : info.requestedPermissions) {
                        if (p != null)
                            set.add(p);
                    }
                }
            } catch (Throwable e) {
                VLog.w(TAG, "Unable to read host requested permissions: " + e.getMessage());
            }
            sHostRequested = set;
        }
        return sHostRequested;
    }

    /** Whether the host app currently holds the given permission. */
    public static boolean isHostGranted(String permission) {
        try {
            // Any failure during the check counts as not granted.
            return VirtualCore.get().getUnHookPackageManager().checkPermission(permission,
                    VirtualCore.get().getHostPkg()) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Whether the guest should consider {@code permission} granted. Storage permissions
     * (legacy / all-files) are checked against the virtual package manager; everything else
     * asks the host.
     */
    public static boolean isGranted(String packageName, String permission) {
        // Storage permissions are checked per guest package, so a null package means not granted.
        if (StoragePermissionCompat.isLegacyPermission(permission)
                || StoragePermissionCompat.isAllFilesPermission(permission)) {
            return packageName != null && VPackageManager.get().checkPermission(
                    permission, packageName, VUserHandle.myUserId()) == PackageManager.PERMISSION_GRANTED;
        }
        return isHostGranted(permission);
    }

    /**
     * 只有 guest 申请过的权限才可能返回 STATE_GRANTED 或 STATE_REQUESTABLE；
     * 被阻止或无法请求的权限返回 STATE_UNREQUESTABLE。
     */
    public static int requestState(String permission) {
        // The order matters: undeclared, then blocked, then granted. A blocked permission is never
        // reported as granted, even when it is held.
        if (permission == null)
            return STATE_UNREQUESTABLE;
        // ① 只允许 guest 本来就申请过的权限流入
        if (!guestRequested().contains(permission))
            return STATE_UNREQUESTABLE;
        String pkg = VClientImpl.get().getCurrentPackage();
        // ② 阻止判定
        if (isBlocked(pkg, permission))
            return STATE_UNREQUESTABLE;
        // ③ 已授予判定
        if (isGranted(pkg, permission))
            return STATE_GRANTED;
        // ④ 未授予 & 未阻止：host 也申请过该权限时才可弹请求
        return hostRequested().contains(permission) && !StoragePermissionCompat.isAllFilesPermission(permission)
                ? STATE_REQUESTABLE : STATE_UNREQUESTABLE;
    }

    /**
     * Computes the result for a runtime request:
     *   1. not declared by the guest  →  DENIED
     *   2. blocked  →  DENIED
     *   3. granted  →  GRANTED
     *   4. otherwise  →  DENIED
     * Returns null when some permission should go through the real system dialog and
     * none of the requested permissions is blocked.
     */
    public static int[] resolveRequest(String[] permissions) {
        // Results match the input one-to-one by index. A null array throws here.
        int[] result = new int[permissions.length];
        Set<String> guest = guestRequested();
        Set<String> host = hostRequested();
        String pkg = VClientImpl.get().getCurrentPackage();

        // delegate records any item the system dialog could still ask about; anyBlocked records
        // any blocked item.
        boolean delegate = false, anyBlocked = false;
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (perm == null || !guest.contains(perm)) {
                // guest 未申请 → 直接 DENIED
                result[i] = PackageManager.PERMISSION_DENIED;
                continue;
            }
            if (isBlocked(pkg, perm)) {
                result[i] = PackageManager.PERMISSION_DENIED;
                anyBlocked = true;
                continue;
            }
            if (isGranted(pkg, perm)) {
                result[i] = PackageManager.PERMISSION_GRANTED;
            } else {
                // guest 申请了、未授予、host 也申请过 → 应该走系统流程
                if (host.contains(perm) && !StoragePermissionCompat.isAllFilesPermission(perm))
                    delegate = true;
                result[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        // 有需要交还系统弹窗的项且没有被阻止的项 → 整批交给系统流程
        if (delegate && !anyBlocked)
            return null;
        return result;
    }

    public static boolean isBlocked(String pkg, String perm) {
        // A null package or permission is never blocked.
        return pkg != null && perm != null
                && VPackageManager.get().isPermissionBlocked(pkg, VUserHandle.myUserId(), perm);
    }

}
