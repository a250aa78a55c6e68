/*
 * An immutable pair holding a name and a value of any type. The value is not checked and may be
 * null.
 */
package com.lanritec.belvarex.priv.util;

/**
 * A named input value that generated rules hand to Runtime.parameterPageConstructor, which puts it
 * on the new parameter page under its name.
 */
public class InputBinding {

    private final String name;
    private final Object value;

    public InputBinding(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
