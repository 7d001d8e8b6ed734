package com.elrozo.virtual.helper.compat;

import android.os.Bundle;

import com.elrozo.virtual.helper.utils.VLog;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Adapts a raw call result to the declared return type of a method.
 *
 * <p>On a type mismatch this prefers an empty container (array, Bundle, ParceledListSlice).
 * Primitive return types cannot take {@code null}, so they get their Java zero value
 * (0 / 0L / false / '\0' ...).
 */
public final class ResultCompat {

    private static final String TAG = "ResultCompat";

    private ResultCompat() {
    }

    /**
     * @param method method whose declared return type the result is adapted to
     * @param result raw result value
     */
    public static Object adapt(Method method, Object result) {
        // Without a method there is no declared type, so the result passes through unchanged.
        if (method == null) {
            return result;
        }
        Class<?> returnType = method.getReturnType();
        // Any result, even a non-null one, is dropped for void methods.
        if (returnType == void.class) {
            return null;
        }
        // No widening is done: an Integer 1 for a long return does not become 1L but falls back to
        // 0L. Returning null here would fail when unboxed.
        if (returnType.isPrimitive()) {
            Object boxed = boxFor(returnType, result);
            if (boxed != null) {
                return boxed;
            }
            // A null result falls back to the zero value without logging. Only a non-null result
            // of the wrong wrapper type is logged.
            if (result != null) {
                VLog.w(TAG, "value type mismatch for " + method.getName() + ": "
                        + result.getClass().getName() + " -> " + returnType.getName()
                        + ", using default primitive value");
            }
            return defaultPrimitive(returnType);
        }
        if (result != null && returnType.isInstance(result)) {
            return result;
        }
        // A null result keeps null for arrays and Bundle. Only a ParceledListSlice return is
        // filled, unlike the mismatch path below.
        if (result == null) {
            // A null ParceledListSlice result is replaced by an empty one.
            if (ParceledListSliceCompat.isReturnParceledListSlice(method)) {
                return ParceledListSliceCompat.create(new ArrayList<>());
            }
            return null;
        }
        // Object of an unexpected runtime type: degrade to an empty value
        // matching the declared return type.
        Object empty = emptyFor(method);
        VLog.w(TAG, "result type mismatch for " + method.getName() + ": "
                + result.getClass().getName() + " -> " + returnType.getName() + ", using empty value");
        return empty;
    }

    /**
     * Build an "empty" result for a method: an empty ParceledListSlice, array or Bundle,
     * the Java zero value for primitives, otherwise {@code null}.
     */
    public static Object emptyFor(Method method) {
        if (method == null) {
            return null;
        }
        Class<?> returnType = method.getReturnType();
        // This is checked before the array and Bundle cases, so a ParceledListSlice return always
        // gets an empty slice.
        if (ParceledListSliceCompat.isReturnParceledListSlice(method)) {
            return ParceledListSliceCompat.create(new ArrayList<>());
        }
        if (returnType.isArray()) {
            return Array.newInstance(returnType.getComponentType(), 0);
        }
        if (returnType == Bundle.class) {
            return new Bundle();
        }
        // void.class also counts as primitive and ends with null from defaultPrimitive.
        if (returnType.isPrimitive()) {
            return defaultPrimitive(returnType);
        }
        return null;
    }

    /**
     * Returns the value only when it is exactly the wrapper of the primitive; otherwise null,
     * which adapt treats as a mismatch.
     */
    private static Object boxFor(Class<?> primitive, Object value) {
        if (value == null) {
            return null;
        }
        if (primitive == boolean.class) {
            return value instanceof Boolean ? value : null;
        }
        if (primitive == int.class) {
            return value instanceof Integer ? value : null;
        }
        if (primitive == long.class) {
            return value instanceof Long ? value : null;
        }
        if (primitive == float.class) {
            return value instanceof Float ? value : null;
        }
        if (primitive == double.class) {
            return value instanceof Double ? value : null;
        }
        if (primitive == byte.class) {
            return value instanceof Byte ? value : null;
        }
        if (primitive == short.class) {
            return value instanceof Short ? value : null;
        }
        if (primitive == char.class) {
            return value instanceof Character ? value : null;
        }
        return null;
    }

    private static Object defaultPrimitive(Class<?> primitive) {
        if (primitive == boolean.class) {
            return Boolean.FALSE;
        }
        if (primitive == int.class) {
            return Integer.valueOf(0);
        }
        if (primitive == long.class) {
            return Long.valueOf(0L);
        }
        if (primitive == float.class) {
            return Float.valueOf(0f);
        }
        if (primitive == double.class) {
            return Double.valueOf(0d);
        }
        if (primitive == byte.class) {
            return Byte.valueOf((byte) 0);
        }
        if (primitive == short.class) {
            return Short.valueOf((short) 0);
        }
        if (primitive == char.class) {
            return Character.valueOf('\0');
        }
        return null;
    }
}
