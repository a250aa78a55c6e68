/*
 * Holds three stateless shared functions that turn a reflected element into text: the declaring
 * class's binary name, its simple name, or a signature such as foo(int, String). The two name
 * functions return an empty string for anything that is not a Method. The signature function
 * throws instead.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.loaderfs;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Collection of function implementations that describe annotated elements.
 */
public final class AccessibleElementFunctions<R> {

    private static final String VERSION = "$Id:$";

    /**
     * The constructor is private, so the class is never instantiated and callers use the static
     * functions directly.
     */
    private AccessibleElementFunctions() {
    }

    public static final Function<AnnotatedElement, String> CLASS_NAME =
            (AnnotatedElement it) -> {
                if (it instanceof Method) {
                    return ((Method) it).getDeclaringClass().getName();
                }
                return "";
            };

    public static final Function<AnnotatedElement, String> SIMPLE_CLASS_NAME =
            (AnnotatedElement it) -> {
                if (it instanceof Method) {
                    return ((Method) it).getDeclaringClass().getSimpleName();
                }
                return "";
            };

    public static final Function<AnnotatedElement, String> METHOD_SIGNATURE =
            (AnnotatedElement it) -> {
                if (it instanceof Method) {
                    Method method = (Method) it;
                    StringBuilder builder = new StringBuilder()
                            .append(method.getName())
                            .append("(");
                    Iterator<Class<?>> itr = Arrays.asList(method.getParameterTypes()).iterator();
                    while (itr.hasNext()) {
                        builder.append(itr.next().getSimpleName());
                        // The separator goes only between names, so there is no trailing comma,
                        // and a method with no parameters yields foo().
                        if (itr.hasNext()) builder.append(", ");
                    }
                    builder.append(")");
                    return builder.toString();
                }
                // Non-Method elements such as fields or classes are rejected rather than given an
                // empty signature.
                throw new UnsupportedOperationException();
            };
}
