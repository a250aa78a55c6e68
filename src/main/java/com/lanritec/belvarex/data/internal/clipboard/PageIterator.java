package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.Iterator;

/**
 * Page iterator is a read-only iterator that delegates to a base iterator.
 */
class PageIterator implements Iterator
{
    private static final String VERSION = ModuleVersion.register("$Id: PageIterator.java 594 2009-10-05 15:50:04Z gajnj $");

    private Iterator mBaseIterator;


    /**
     * Creates an empty iterator.
     */
    PageIterator()
    {
        mBaseIterator = null;
    }

    /**
     * Constructor
     * @param aBaseIterator provides the fundamental implementation of iteration
     */
    PageIterator(final Iterator aBaseIterator)
    {
        // A null base is rejected here; use the no-argument constructor for an empty iterator.
        if (aBaseIterator == null)
        {
            throw new InvalidParameterException("aBaseIterator", getClass().getName(), "PageIterator(Iterator)", "must not be null");
        }

        mBaseIterator = aBaseIterator;
    }


    /**
     * {@inheritDoc}
     */
    public final boolean hasNext()
    {
        if (mBaseIterator == null)
        {
            return false;
        }
        return mBaseIterator.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    public final Object next()
    {
        if (mBaseIterator == null)
        {
            // An empty iterator returns null instead of throwing NoSuchElementException.
            return null;
        }

        return mBaseIterator.next();
    }


    /**
     * Not implemented
     * @throws UnsupportedOperationException
     */
    public final void remove()
    {
        // Removal is always refused, so callers cannot change the page through this iterator.
        throw new UnsupportedOperationException("use ClipboardPage.remove(Object)");
    }


}
