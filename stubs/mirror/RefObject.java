// Stand-in for the engine's mirror.RefObject: an instance field of a real class, found by the
// mirror field's name, written by reflection.
package mirror;

import java.lang.reflect.Field;

public class RefObject<T> {
    private final Field field;

    RefObject(Class<?> type, Field mirrorField) throws NoSuchFieldException {
        field = type.getDeclaredField(mirrorField.getName());
        field.setAccessible(true);
    }

    public void set(Object obj, T value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
