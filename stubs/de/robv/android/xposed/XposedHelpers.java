// Stand-in for Xposed's XposedHelpers: findAndHookMethod finds the method and records the hook
// with XposedBridge.
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    /**
     * The last argument is the callback, the others the parameter classes. A missing method
     * throws NoSuchMethodError.
     */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length - 1;
        XC_MethodHook callback = (XC_MethodHook) parameterTypesAndCallback[count];
        Class<?>[] parameterTypes = Arrays.copyOf(parameterTypesAndCallback, count, Class[].class);
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
        XposedBridge.hookMethod(method, callback);
    }
}
