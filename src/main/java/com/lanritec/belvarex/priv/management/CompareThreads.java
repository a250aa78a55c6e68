/*
 * Orders two Threads by name and any other pair by toString, both with String.compareTo, so order
 * follows case-sensitive character values.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Comparator;

/**
 * INTERNAL Comparator that orders Threads by name and other objects by their string form.
 */
class CompareThreads implements Comparator {

    public static final String VERSION = ModuleVersion.register("$Id: ThreadManagementAPI.java 0 2019-10-10 14:59:46Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";

    @Override
    public int compare(Object o1, Object o2) {
        if (o1 instanceof Thread && o2 instanceof Thread) {
            return ((Thread) o1).getName().compareTo(((Thread) o2).getName());
        } else {
            // A Thread paired with a non-Thread also reaches this branch, and a Thread's toString
            // typically includes more than its name.
            return o1.toString().compareTo(o2.toString());
        }
    }
}
