package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Iterator;

public interface ResettableIterator extends Iterator
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    static final String VERSION = ModuleVersion.register("$Id: ResettableIterator.java 31 2009-06-24 13:38:04Z ernsg $");
    /**
     * Reset the iteration back to the start of the underlying collection.
     */
    public void reset();
}
