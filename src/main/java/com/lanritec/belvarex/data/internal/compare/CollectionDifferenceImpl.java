/*
 * Holds the result of comparing one collection property: its name, previous and current
 * references, change type and a copy of the per-element differences. It renders that result onto
 * the clipboard in two shapes. generateAsPage builds one Embed-Compare-Change-Collection page and
 * appends each element's own page to its pxChangeList. generateAsPageList instead merges each
 * element's list page into a single Code-Pega-List. Both create their pages through the thread
 * held by ThreadContainer.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.CollectionDifference;
import com.lanritec.belvarex.priv.compare.CollectionElementDifference;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.List;

/**
 *  Collection difference holding the differences of the collection's elements.
 */
public class CollectionDifferenceImpl implements CollectionDifference
{
    private static final String VERSION = ModuleVersion.register("$Id: CollectionDifferenceImpl.java 164423 2015-11-19 19:59:47Z AlexMorgan $");
    private final String mName;
    private final String mPreviousReference;
    private final String mCurrentReference;
    private final Difference.Change mChangeType;
    private final List<CollectionElementDifference> mElements;
    private String mPageLabel;

    /**
     *
     * @param aName         This is the name of the property affected by this difference.
     */
    public CollectionDifferenceImpl( final String aName, final String aPreviousReference, final String aCurrentReference,
                                     final Difference.Change aChangeType, final List<CollectionElementDifference> aElements )
    {
        mName = aName;
        mPreviousReference = aPreviousReference;
        mCurrentReference = aCurrentReference;
        mChangeType = aChangeType;
        // The list is copied here, so later additions to or removals from the caller's list do not
        // change this difference.
        mElements = new ArrayList<>( aElements );
    }

    public String getName()
    {
        return mName;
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
    public List<CollectionElementDifference> getElementDifferences()
    {
        // Callers get a fresh copy, so changing the returned list leaves mElements as it was.
        return new ArrayList<>( mElements );
    }

    @Override
    public String toString()
    {
        // Prints the previous reference rather than the name, followed by the change type and the
        // elements' own toString output.
        return mPreviousReference + " " + mChangeType + " with children " + mElements;
    }

    @Override
    public ClipboardPage generateAsPage()
    {
        ClipboardPage cpResult = buildPage();

        // Each element's page is added to pxChangeList in the order of mElements, giving one
        // nested page per element difference.
        ClipboardProperty propResults = cpResult.getProperty( "pxChangeList");

        for (Difference idContent : mElements)
        {
            propResults.add( idContent.generateAsPage() );
        }

        return cpResult;
    }

    @Override
    public String getCurrentValue()
    {
        // A collection carries no scalar value of its own, so both getCurrentValue and
        // getPreviousValue return an empty string; only the elements hold values.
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
        // Unlike getElementDifferences, this returns the held list itself rather than a copy.
        return mElements;
    }

    @Override
    public ClipboardPage generateAsPageList()
    {
        PRThread prtRef = ThreadContainer.get();

        // This empty list page collects every element's pxResults entries, which
        // copyAllFromPageList appends one child at a time.
        ClipboardPage cpResult = prtRef.createPage("Code-Pega-List", null);

        for (Difference idContent : mElements)
        {
            ClipboardPage childResultsPage = idContent.generateAsPageList();

            //  Add the elements into this newly created page
            CompareUtilities.copyAllFromPageList(cpResult, childResultsPage);

            //  The elements are in thsi result now, remove the others
            childResultsPage.removeFromClipboard();
        }

        return cpResult;
    }

    private ClipboardPage buildPage()
    {

        PRThread prtRef = ThreadContainer.get();

        ClipboardPage cpResult = prtRef.createPage("Embed-Compare-Change-Collection", null);

        // The change type and both references are written as strings, so the page records what
        // kind of change happened and where.
        cpResult.putString( "pxChangeType", mChangeType.toString() );
        cpResult.putString( "pxPreviousReference", mPreviousReference );
        cpResult.putString( "pxCurrentReference", mCurrentReference );

        return cpResult;
    }

    /**
     * Allows tagging differences with a context label for a compare
     */
    @Override public void setContextLabel( String contextLabel )
    {
        mPageLabel = contextLabel;
    }

    @Override public String getLabel()
    {
        return null;
    }


}
