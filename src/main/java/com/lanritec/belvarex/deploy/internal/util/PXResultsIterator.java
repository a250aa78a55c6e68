/*
 * Walks the pxResults list of a list page one page at a time, keeping only a 1-based cursor over
 * the property read at construction. Callers such as listKeys and isHotfixInstalled first run a
 * query into the page, then iterate.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the result pages of a list page, the pages of its "pxResults" list in order (as
 * a database list or executeRDB leaves them).
 */
public class PXResultsIterator implements Iterator<ClipboardPage>
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ClipboardProperty mResults;
    /** Index of the next result page; clipboard lists count from 1. */
    private int mNext = 1;

    public PXResultsIterator(ClipboardPage aListPage)
    {
        mResults = aListPage.getProperty("pxResults");
    }

    @Override
    public boolean hasNext()
    {
        // Example: with 3 results the cursor yields pages 1, 2 and 3, then reaches 4 and hasNext
        // is false; the size is read on every call.
        return mNext <= mResults.size();
    }

    @Override
    public ClipboardPage next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException("No more results: " + mResults.size() + " in all");
        }
        return mResults.getPageValue(mNext++);
    }
}
