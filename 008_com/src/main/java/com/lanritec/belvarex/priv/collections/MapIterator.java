/*
 * Declares an iterator over map entries that steps with next, then exposes the current entry's key
 * and value and can replace that value.
 */
package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

public interface MapIterator extends Iterator
{
    static final String VERSION = ModuleVersion.register("$Id: MapIterator.java 31 2009-06-24 13:38:04Z ernsg $");
    public boolean hasNext();
    public Object next();
    public Object getKey();
    public Object getValue();
    public void remove();
    public Object setValue(Object pValue);
}
