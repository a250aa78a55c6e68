/*
 * Holds the result of comparing one element of a page list or group, fixed at construction except
 * for a context label that can be set afterwards. The getters return what was passed in. The
 * nested value difference, when there is one, is the only child. generateAsPage and
 * generateAsPageList turn the result into clipboard pages on the current thread, nesting or
 * appending the value difference's own pages so that a whole comparison tree can be shown as one
 * page or as one flat list of results.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.compare.CollectionElementDifference;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Collections;
import java.util.List;

/**
 * The difference of one element of a page list or group: the subscript it had and has (null on
 * the side where it is absent) and the difference of its value (null when only the subscript
 * changed).
 */
public class CollectionElementDifferenceImpl implements CollectionElementDifference
{
    private final String mName;
    private final String mPreviousReference;
    private final String mCurrentReference;
    private final Difference.Change mChangeType;
    private final String mSubscriptBefore;
    private final String mSubscriptAfter;
    private final Difference mValueDifference;
    /**
     * The only mutable field; it stays null until setContextLabel is called, and only a non-null
     * label is written to the generated page.
     */
    private String mPageLabel;

    public CollectionElementDifferenceImpl( final String aName, final String aPreviousReference, final String aCurrentReference,
                                            final Difference.Change aChangeType, final String aSubscriptBefore,
                                            final String aSubscriptAfter, final Difference aValueDifference )
    {
        mName = aName;
        mPreviousReference = aPreviousReference;
        mCurrentReference = aCurrentReference;
        mChangeType = aChangeType;
        mSubscriptBefore = aSubscriptBefore;
        mSubscriptAfter = aSubscriptAfter;
        mValueDifference = aValueDifference;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public String getSubscriptBefore()
    {
        return mSubscriptBefore;
    }

    @Override
    public String getSubscriptAfter()
    {
        return mSubscriptAfter;
    }

    @Override
    public Difference getValueDifference()
    {
        return mValueDifference;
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
        // An element difference has no scalar value of its own here: both value getters always
        // return the empty string, and the change of the value is reached through getChildren.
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
        // A difference with only a changed subscript has no children; otherwise the single child
        // is the value difference.
        return mValueDifference == null ? Collections.<Difference>emptyList() : Collections.singletonList( mValueDifference );
    }

    @Override
    public ClipboardPage generateAsPage()
    {
        // ThreadContainer.get() supplies the thread that creates the page, so this method needs a
        // thread context.
        PRThread prtRef = ThreadContainer.get();
        ClipboardPage cpResult = prtRef.createPage( "Embed-Compare-Change-CollectionElement", null );
        cpResult.putString( PX_CHANGE_TYPE, mChangeType.toString() );
        cpResult.putString( PX_PREVIOUS_REFERENCE, mPreviousReference );
        cpResult.putString( PX_CURRENT_REFERENCE, mCurrentReference );
        cpResult.putString( "pxPropertyName", mName );
        // Each subscript is written only on the side where it exists, so an added element has only
        // a current index and a removed one only a previous index.
        if ( mSubscriptBefore != null )
        {
            cpResult.putString( PX_PREVIOUS_INDEX, mSubscriptBefore );
        }
        if ( mSubscriptAfter != null )
        {
            cpResult.putString( PX_CURRENT_INDEX, mSubscriptAfter );
        }
        if ( mPageLabel != null )
        {
            cpResult.putString( PX_PAGE_LABEL, mPageLabel );
        }
        if ( mValueDifference != null )
        {
            // The value difference's own page is nested in this page's change list, giving a tree
            // rather than a flat result.
            cpResult.getProperty( PX_CHANGE_LIST ).add( mValueDifference.generateAsPage() );
        }
        return cpResult;
    }

    @Override
    public ClipboardPage generateAsPageList()
    {
        PRThread prtRef = ThreadContainer.get();
        ClipboardPage cpResult = prtRef.createPage( "Code-Pega-List", null );
        // This element's own page comes first in pxResults; the value difference's results follow
        // it.
        cpResult.getProperty( "pxResults" ).add( generateAsPage() );
        if ( mValueDifference != null )
        {
            ClipboardPage childResultsPage = mValueDifference.generateAsPageList();
            // The child's list page is a temporary page: after it is passed to
            // CompareUtilities.copyAllFromPageList together with the result, it is removed from
            // the clipboard.
            CompareUtilities.copyAllFromPageList( cpResult, childResultsPage );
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
        // Missing subscripts or value differences print as "null", so an element moved from place
        // 2 to 3 with no value change ends with "[2 -> 3] null".
        return mPreviousReference + " " + mChangeType + " [" + mSubscriptBefore + " -> " + mSubscriptAfter + "] " + mValueDifference;
    }
}
