/*
 * Declares an untyped queue contract over Collection: insertion, removal and inspection of the
 * head, each using Object.
 */
package com.lanritec.jsr166backport.java.util;

import java.util.Collection;

public interface Queue extends Collection {

    public abstract boolean add(Object obj);

    public abstract boolean offer(Object obj);

    public abstract Object remove();

    public abstract Object poll();

    public abstract Object element();

    public abstract Object peek();
}
