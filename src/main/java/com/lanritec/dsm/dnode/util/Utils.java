/*
 * Checks whether a class, given as an object or by name, equals a target class or extends it
 * through its superclass chain.
 */
package com.lanritec.dsm.dnode.util;

public class Utils {

    private Utils() {
    }

    public static boolean isDescendantOf(String className, Class<?> ancestor) {
        Class<?> clazz;
        try {
            // Loading by name also initializes the class; any load failure is reported as false.
            clazz = Class.forName(className);
        } catch (Exception e) {
            return false;
        }

        return isDescendantOf(clazz, ancestor);
    }

    public static boolean isDescendantOf(Class<?> clazz, Class<?> ancestor) {
        if (clazz.equals(ancestor)) {
            return true;
        }

        // Walks superclasses only, so implemented interfaces are never matched as ancestors.
        Class<?> superclass = clazz.getSuperclass();
        while (superclass != null) {
            if (superclass.equals(ancestor)) {
                return true;
            }
            superclass = superclass.getSuperclass();
        }

        return false;
    }
}
