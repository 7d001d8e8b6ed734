// Stand-in for Xposed's XposedBridge. Method hooking can't run on the JVM: hooks are recorded per
// method, and callBeforeHooks runs their before callbacks on given arguments.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();
    private static boolean initialized;

    private XposedBridge() {
    }

    public static synchronized void ensureInitialized() {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void hookMethod(Member method, XC_MethodHook callback) {
        List<XC_MethodHook> list = hooks.get(method);
        if (list == null) {
            list = new ArrayList<>();
            hooks.put(method, list);
        }
        list.add(callback);
    }

    public static synchronized List<XC_MethodHook> getHooks(Member method) {
        List<XC_MethodHook> list = hooks.get(method);
        return list == null ? new ArrayList<XC_MethodHook>() : new ArrayList<>(list);
    }

    /**
     * Runs each recorded before callback of method, in order, on args; returns args as the
     * callbacks left them.
     */
    public static Object[] callBeforeHooks(Member method, Object... args) throws Throwable {
        for (XC_MethodHook hook : getHooks(method)) {
            XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
            param.method = method;
            param.args = args;
            hook.beforeHookedMethod(param);
        }
        return args;
    }
}
