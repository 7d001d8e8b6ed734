// Stand-in for the engine's EmptyResultMethodProxy: answers with the empty value of the method's
// return type, false or zero for primitives and null otherwise.
package com.elrozo.virtual.client.hook.base;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class EmptyResultMethodProxy extends StaticMethodProxy {

    public EmptyResultMethodProxy(String name) {
        super(name);
    }

    @Override
    public Object call(Object who, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        Class<?> type = method.getReturnType();
        if (!type.isPrimitive() || type == void.class) {
            return null;
        }
        // The single element of a new primitive array is that type's boxed zero or false.
        return Array.get(Array.newInstance(type, 1), 0);
    }
}
