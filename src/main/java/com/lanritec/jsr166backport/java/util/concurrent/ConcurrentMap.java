/*
 * Declares untyped conditional map updates over Map: insert-if-absent, remove-if-matching and two
 * replace forms, all on Object.
 */
package com.lanritec.jsr166backport.java.util.concurrent;

import java.util.Map;

public interface ConcurrentMap extends Map {

    public abstract Object putIfAbsent(Object obj, Object obj1);

    public abstract boolean remove(Object obj, Object obj1);

    public abstract boolean replace(Object obj, Object obj1, Object obj2);

    public abstract Object replace(Object obj, Object obj1);
}
