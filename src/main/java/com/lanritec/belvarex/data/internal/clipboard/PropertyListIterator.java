/*
 * Wraps another list iterator so callers can walk a list in both directions and read positions,
 * while every mutating call is refused. The six navigation and index methods pass straight through
 * to the wrapped iterator, so its cursor is the only cursor state. Remove, set and add throw
 * UnsupportedOperationException with a message naming the ClipboardProperty method to use instead.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.ListIterator;

class PropertyListIterator implements ListIterator {
    private static final String VERSION = ModuleVersion.register("$Id: PropertyListIterator.java 594 2009-10-05 15:50:04Z jdoe $");
    private ListIterator mBaseIterator;

    /**
     * Null is rejected here, at construction, rather than left to fail with a NullPointerException
     * on the first delegated call.
     */
    PropertyListIterator(ListIterator aBaseIterator) {
        if (aBaseIterator == null) {
            throw new InvalidParameterException("aBaseIterator", getClass().getName(), "PropertyListIterator(ListIterator)", "cannot be null");
        }
        this.mBaseIterator = aBaseIterator;
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final boolean hasNext() {
        return this.mBaseIterator.hasNext();
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final Object next() {
        return this.mBaseIterator.next();
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.mBaseIterator.hasPrevious();
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        return this.mBaseIterator.previous();
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.mBaseIterator.nextIndex();
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        return this.mBaseIterator.previousIndex();
    }

    /**
     * Refusing removal means the wrapped list cannot change through this iterator; set and add
     * below follow the same rule.
     */
    @Override // java.util.ListIterator, java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("use ClipboardProperty.remove(int)");
    }

    @Override // java.util.ListIterator
    public final void set(Object aObject) {
        throw new UnsupportedOperationException("use ClipboardProperty.remove(int)/add(int, Object)");
    }

    @Override // java.util.ListIterator
    public final void add(Object aObject) {
        throw new UnsupportedOperationException("use ClipboardProperty.add(Object)");
    }
}
