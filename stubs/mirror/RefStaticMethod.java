// Stand-in for the engine's mirror.RefStaticMethod: a static method of a real class, found by the
// mirror field's name (and its @MethodParams types, if any), called by reflection.
package mirror;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RefStaticMethod<T> {
    private final Method method;

    RefStaticMethod(Class<?> type, Field field) throws NoSuchMethodException {
        MethodParams params = field.getAnnotation(MethodParams.class);
        if (params != null) {
            method = type.getDeclaredMethod(field.getName(), params.value());
        } else {
            method = find(type, field.getName());
        }
        method.setAccessible(true);
    }

    private static Method find(Class<?> type, String name) throws NoSuchMethodException {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * The real method's own exception is rethrown as is when unchecked, wrapped otherwise.
     */
    @SuppressWarnings("unchecked")
    public T call(Object... args) {
        try {
            return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
