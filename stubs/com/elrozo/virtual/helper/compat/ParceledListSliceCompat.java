// Stand-in for the container engine's ParceledListSliceCompat: binder methods that return a
// ParceledListSlice.
package com.elrozo.virtual.helper.compat;

import android.content.pm.ParceledListSlice;

import java.lang.reflect.Method;
import java.util.List;

public final class ParceledListSliceCompat {
    private ParceledListSliceCompat() {
    }

    public static boolean isReturnParceledListSlice(Method method) {
        return method != null && method.getReturnType() == ParceledListSlice.class;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object create(List list) {
        return new ParceledListSlice(list);
    }
}
