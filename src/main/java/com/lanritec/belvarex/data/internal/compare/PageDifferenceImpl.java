/*
 * Holds the result of comparing one page as a node of the difference tree: the change type, the
 * previous and current references, and the differences of the page's entries, which may be further
 * pages or scalar values. The pages it emits are built recursively. generateAsPage nests each
 * entry's own page under the change list, while generateAsPageList merges the entries' lists into
 * one flat list. The label starts from the compared content and can be replaced through
 * setContextLabel before the pages are generated.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.priv.compare.PageDifference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * The difference of a page: inserted, removed or modified, with the differences of its entries.
 * The previous or the current page is null for an insert or a remove.
 */
public class PageDifferenceImpl implements PageDifference
{
    private final String mName;
    private final String mPreviousReference;
    private final String mCurrentReference;
    private final Difference.Change mChangeType;
    private final List<Difference> mEntries;
    private String mPageLabel;

    public PageDifferenceImpl( final Difference.Change aChangeType, final ContainerContent aPrevious, final ContainerContent aCurrent,
                               final List<Difference> aEntries )
    {
        // At least one side must be non-null. The name and label come from the current side when
        // it is present, so a removed page is still named by its previous content.
        ContainerContent named = aCurrent != null ? aCurrent : aPrevious;
        mName = named.getName();
        mChangeType = aChangeType;
        // A missing side is stored as an empty reference rather than null, so the generated page
        // always gets both reference properties.
        mPreviousReference = aPrevious == null ? "" : aPrevious.getReference();
        mCurrentReference = aCurrent == null ? "" : aCurrent.getReference();
        // The caller's list is copied, so later changes to it do not reach this difference.
        mEntries = new ArrayList<>( aEntries );
        mPageLabel = named.getLabel();
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public List<Difference> getPageEntries()
    {
        // Returns a fresh copy on each call, whereas getChildren hands out the stored list itself.
        return new ArrayList<>( mEntries );
    }

    @Override
    public String getCurrentReference()
    {
        return mCurrentReference;
    }

    @Override
    public Difference.Change getChangeType()
    {
        return mChangeType;
    }

    @Override
    public String getCurrentValue()
    {
        // A page has no scalar value, so both value getters return an empty string.
        return "";
    }

    @Override
    public String getPreviousValue()
    {
        return "";
    }

    @Override
    public String getPreviousReference()
    {
        return mPreviousReference;
    }

    @Override
    public List<? extends Difference> getChildren()
    {
        return mEntries;
    }

    @Override
    public ClipboardPage generateAsPage()
    {
        PRThread prtRef = ThreadContainer.get();
        ClipboardPage cpResult = prtRef.createPage( "Embed-Compare-Change-Page", null );
        cpResult.putString( PX_CHANGE_TYPE, mChangeType.toString() );
        cpResult.putString( PX_PREVIOUS_REFERENCE, mPreviousReference );
        cpResult.putString( PX_CURRENT_REFERENCE, mCurrentReference );
        if ( mPageLabel != null )
        {
            cpResult.putString( PX_PAGE_LABEL, mPageLabel );
        }
        ClipboardProperty propResults = cpResult.getProperty( PX_CHANGE_LIST );
        // Each entry builds its own page, so nested page differences produce nested change lists
        // in entry order.
        for ( Difference entry : mEntries )
        {
            propResults.add( entry.generateAsPage() );
        }
        return cpResult;
    }

    @Override
    public ClipboardPage generateAsPageList()
    {
        PRThread prtRef = ThreadContainer.get();
        ClipboardPage cpResult = prtRef.createPage( "Code-Pega-List", null );
        // This page adds no row of its own. With StringDifferenceImpl entries each entry
        // contributes one row, so a nested tree flattens to its scalar changes.
        for ( Difference entry : mEntries )
        {
            ClipboardPage childResultsPage = entry.generateAsPageList();
            CompareUtilities.copyAllFromPageList( cpResult, childResultsPage );
            // Each entry's list page is temporary: once its rows are copied into the result it is
            // removed from the clipboard, so it does not outlive the call.
            childResultsPage.removeFromClipboard();
        }
        return cpResult;
    }

    @Override
    public void setContextLabel( String contextLabel )
    {
        mPageLabel = contextLabel;
    }

    @Override
    public String getLabel()
    {
        return mPageLabel;
    }

    @Override
    public String toString()
    {
        return mPreviousReference + " " + mChangeType + " with entries " + mEntries;
    }
}
