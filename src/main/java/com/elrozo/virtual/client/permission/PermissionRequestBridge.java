/*
 * Answers runtime-permission request intents started by a guest Activity without showing the
 * system dialog. intercept asks PermissionCompat.resolveRequest for per-permission results. Unless
 * that call returns null, it posts dispatch to the main looper and reports the intent as consumed.
 * dispatch builds a result Intent holding the names, the results and the default device id, and
 * delivers it through a reflectively found Activity.dispatchActivityResult, falling back to
 * onRequestPermissionsResult. It then clears the activity's pending-request flag. Both reflective
 * helpers walk upward from Activity.class.
 */
package com.elrozo.virtual.client.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elrozo.virtual.helper.utils.VLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Intercepts runtime-permission request intents started by guest activities and, when the
 * result can be decided locally, delivers it to the activity without showing any UI.
 */
public final class PermissionRequestBridge {

    private static final String TAG = "PermissionRequestBridge";

    private static final String ACTION_REQUEST_PERMISSIONS =
            "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String EXTRA_REQUEST_PERMISSIONS_NAMES =
            "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String EXTRA_REQUEST_PERMISSIONS_RESULTS =
            "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String EXTRA_REQUEST_PERMISSIONS_DEVICE_ID =
            "android.content.pm.extra.REQUEST_PERMISSIONS_DEVICE_ID";

    // Default "who" used when the caller passes none.
    private static final String REQUEST_PERMISSIONS_WHO_PREFIX = "@android:requestPermissions:";

    /**
     * Bound to the main looper so results reach the activity on its UI thread, after intercept has
     * already returned true.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PermissionRequestBridge() {
    }

    /**
     * Inspects an outgoing intent. If it is a runtime-permission request we can fully decide,
     * dispatch the result on the main thread and return true (the intent is consumed).
     * Otherwise return false -> let the real system dialog appear.
     */
    public static boolean intercept(Context from, String who, Intent intent, int requestCode) {
        // Only an Activity can receive the result, because dispatch casts the context to one.
        if (!(from instanceof Activity)) {
            return false;
        }
        if (intent == null || !ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return false;
        }
        String[] permissions = intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        // A missing or empty name list leaves nothing to answer locally, so the system handles it.
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        int[] results;
        try {
            results = PermissionCompat.resolveRequest(permissions);
        } catch (Throwable e) {
            VLog.w(TAG, "Unable to resolve permission request: " + e.getMessage());
            // If resolving throws, every permission is reported denied instead of falling through
            // to the dialog; for example, three names yield DENIED, DENIED, DENIED.
            results = new int[permissions.length];
            Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        // resolveRequest 返回 null 时应该走系统弹窗流程，return false 不拦截。
        if (results == null) {
            return false;
        }
        // 否则立即 dispatch result，不拉起任何 UI。
        final Activity activity = (Activity) from;
        // A null who is replaced by the prefix constant, so dispatchActivityResult always gets a
        // non-null first argument.
        final String targetWho = who != null ? who : REQUEST_PERMISSIONS_WHO_PREFIX;
        // 捕获 resolveRequest 已算好的结果，回调里不再重新计算。
        final int[] finalResults = results;
        // Posting instead of dispatching inline delivers the result only after the caller has seen
        // true and skipped starting the intent.
        MAIN.post(() -> dispatch(activity, targetWho, requestCode, permissions, finalResults));
        return true;
    }

    private static void dispatch(Activity activity, String who, int requestCode, String[] permissions, int[] results) {
        try {
            Intent result = new Intent();
            result.putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, permissions);
            result.putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            result.putExtra(EXTRA_REQUEST_PERMISSIONS_DEVICE_ID, Context.DEVICE_ID_DEFAULT);
            // Reflection is tried first, and onRequestPermissionsResult is called directly only
            // when no matching dispatchActivityResult could be invoked.
            boolean dispatched = dispatchActivityResult(activity, who, requestCode, result);
            if (!dispatched) {
                activity.onRequestPermissionsResult(requestCode, permissions, results);
            }
            // Cleared after delivery on both paths so a later requestPermissions call is not
            // treated as still pending.
            resetPendingPermissionRequest(activity);
        } catch (Throwable e) {
            VLog.w(TAG, "Unable to dispatch permission result: " + e.getMessage());
            // If building or delivering the Intent throws, the direct callback is the last
            // attempt, and its own failure is swallowed.
            try {
                activity.onRequestPermissionsResult(requestCode, permissions, results);
                resetPendingPermissionRequest(activity);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Try to call {@code Activity.dispatchActivityResult} via reflection.
     * Searches the class hierarchy and uses the actual parameter types rather than
     * a hardcoded signature.
     */
    private static boolean dispatchActivityResult(
            Activity activity, String who, int requestCode, Intent result) {
        // The search starts at Activity.class and climbs to Object; a class whose declared methods
        // cannot be read is skipped.
        Class<?> clazz = Activity.class;
        while (clazz != null) {
            Method[] methods;
            try {
                methods = clazz.getDeclaredMethods();
            } catch (Throwable ignored) {
                clazz = clazz.getSuperclass();
                continue;
            }
            for (Method m : methods) {
                if (!"dispatchActivityResult".equals(m.getName())) continue;
                Class<?>[] pts = m.getParameterTypes();
                // Require at least (String, int, int, Intent)
                if (pts.length < 4) continue;
                // Overloads are matched only on their first four parameter types, so signatures
                // with extra trailing parameters are accepted.
                if (pts[0] != String.class) continue;
                if (pts[1] != int.class) continue;
                if (pts[2] != int.class) continue;
                if (pts[3] != Intent.class) continue;

                Object[] args = new Object[pts.length];
                args[0] = who;
                args[1] = requestCode;
                // Every intercepted request is delivered as RESULT_OK, and the per-permission
                // outcome travels in the Intent extras.
                args[2] = Activity.RESULT_OK;
                args[3] = result;
                // Fill all remaining params with null / 0.
                for (int i = 4; i < pts.length; i++) {
                    Class<?> pt = pts[i];
                    // A different primitive type here would get null and make invoke throw; the
                    // loop then moves on to the next candidate.
                    if (pt == int.class) {
                        args[i] = 0;
                    } else {
                        args[i] = null;
                    }
                }
                try {
                    m.setAccessible(true);
                    m.invoke(activity, args);
                    // Returns on the first successful invoke; any exception moves on to the next
                    // overload or the superclass.
                    return true;
                } catch (Throwable ignored) {
                }
            }
            clazz = clazz.getSuperclass();
        }
        // False tells dispatch to call onRequestPermissionsResult instead.
        return false;
    }

    private static void resetPendingPermissionRequest(Activity activity) {
        Class<?> clazz = Activity.class;
        while (clazz != null) {
            try {
                // A missing field moves the search to the superclass, and any other failure stops
                // it silently.
                Field field = clazz.getDeclaredField("mHasCurrentPermissionsRequest");
                field.setAccessible(true);
                field.setBoolean(activity, false);
                return;
            } catch (NoSuchFieldException ignored) {
                clazz = clazz.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }
}
