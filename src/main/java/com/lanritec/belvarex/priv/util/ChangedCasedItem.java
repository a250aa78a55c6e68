/*
 * Pairs a fixed string with a count that starts at 1. inc adds one and returns the new total, so
 * after two calls it returns 3.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Container class to store instance counts for differently cased attribute names.
 */
class ChangedCasedItem
{
    private static final String VERSION = ModuleVersion
            .register("$Id: ChangedCasedItem.java 28769 2012-06-05 11:06:48Z RobinHale $");
    private int cnt;
    private final String value;

    protected ChangedCasedItem(String src)
    {
        this.value = src;
        this.cnt = 1;
    }

    /**
     * Synchronized so that concurrent callers never lose an increment.
     */
    protected synchronized int inc()
    {
        return ++this.cnt;
    }

    protected String getValue()
    {
        return this.value;
    }
}
