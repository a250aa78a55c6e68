/*
 * Immutable holder that pairs a name, a single-character type code and a class name. Each value is
 * set once in the constructor and read through its getter, and nothing here checks or interprets
 * the values.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An internal helper class
 */
public class OutputType {

    public static final String COPYRIGHT = "Copyright (c) 2018 " + " Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: OutputType.java 0 2019-10-10 14:59:52Z - $");

    private String name;
    private char type;
    private String className;

    public OutputType(String name, char type, String className) {
        this.name = name;
        this.type = type;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public String getClassName() {
        return className;
    }
}
