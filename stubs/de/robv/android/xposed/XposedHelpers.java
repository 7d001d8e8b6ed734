// Stand-in for Xposed's XposedHelpers: findAndHookMethod finds the method; nothing is hooked.
package de.robv.android.xposed;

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
        Class<?>[] parameterTypes = Arrays.copyOf(parameterTypesAndCallback, count, Class[].class);
        try {
            clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }
}
