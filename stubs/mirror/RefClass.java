// Stand-in for the engine's mirror.RefClass: binds the static RefStaticMethod and RefObject fields
// of a mirror class to the members of the same name in the real class.
package mirror;

import java.lang.reflect.Field;

public final class RefClass {
    private RefClass() {
    }

    /**
     * Returns the real class, or null when it does not exist. A field whose member is missing in
     * the real class stays null.
     */
    public static Class<?> load(Class<?> mirrorClass, String className) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Field field : mirrorClass.getDeclaredFields()) {
            try {
                if (field.getType() == RefStaticMethod.class) {
                    field.set(null, new RefStaticMethod<>(type, field));
                } else if (field.getType() == RefObject.class) {
                    field.set(null, new RefObject<>(type, field));
                }
            } catch (NoSuchMethodException | NoSuchFieldException e) {
                // Absent on this SDK: the mirror field stays null.
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return type;
    }
}
