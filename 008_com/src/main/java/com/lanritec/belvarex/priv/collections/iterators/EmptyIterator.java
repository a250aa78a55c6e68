/*
 * Provides one shared iterator that has no elements, held in two static fields typed as
 * ResettableIterator and as plain Iterator, with its iteration behaviour inherited from
 * AbstractEmptyIterator.
 */
package com.lanritec.belvarex.priv.collections.iterators;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.ResettableIterator;

import java.util.Iterator;

/**
 * Resettable iterator implementation that is always empty.
 */
public class EmptyIterator extends AbstractEmptyIterator implements ResettableIterator 
{
 private static final String VERSION = ModuleVersion.register("$Id: EmptyIterator.java 31 2009-06-24 13:38:04Z ernsg $");
    
	public static final ResettableIterator RESETTABLE_INSTANCE = new EmptyIterator();
	/**
	 * Same object as RESETTABLE_INSTANCE, for callers that need only an Iterator.
	 */
	public static final Iterator INSTANCE = RESETTABLE_INSTANCE;

    /**
     * Singleton constructor.
     */
    protected EmptyIterator() {
    }
}
