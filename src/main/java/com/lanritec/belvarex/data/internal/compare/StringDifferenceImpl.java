/*
 * Represents a leaf of the difference tree for a single scalar value, holding its references and
 * its value before and after. Three constructors cover building from two scalar contents, from one
 * value for an insert or a remove, and from two values for a modification. getChanges recomputes
 * the character-level changes through TextCompareTools on every call. generateAsPage and
 * generateAsPageList turn the difference into clipboard pages.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.data.internal.compare.text.TextCompareTools;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.priv.compare.StringDifference;
import com.lanritec.belvarex.priv.compare.TextChange;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Collections;
import java.util.List;

/**
 * The difference of one scalar value: inserted, removed or modified, with the previous and the
 * current value and, on request, the character changes between them.
 */
public class StringDifferenceImpl implements StringDifference
{
    private final String mName;
    private final String mPreviousReference;
    private final String mCurrentReference;
    private final Difference.Change mChangeType;
    private final String mPreviousValue;
    private final String mCurrentValue;
    private String mPageLabel;

    /**
     * From the scalar before and the scalar after; one of them is null for an insert or a remove.
     */
    public StringDifferenceImpl( final Difference.Change aChangeType, final ScalarContent aPrevious, final ScalarContent aCurrent )
    {
        // One side must be non-null, and the current side supplies the name and label when it is
        // present. An absent side becomes an empty reference and an empty value, so for an insert
        // the previous value is empty.
        ScalarContent named = aCurrent != null ? aCurrent : aPrevious;
        mName = named.getName();
        mChangeType = aChangeType;
        mPreviousReference = aPrevious == null ? "" : aPrevious.getReference();
        mCurrentReference = aCurrent == null ? "" : aCurrent.getReference();
        mPreviousValue = aPrevious == null ? "" : aPrevious.getValue();
        mCurrentValue = aCurrent == null ? "" : aCurrent.getValue();
        mPageLabel = named.getLabel();
    }

    /**
     * An insert (the value is the current one) or a remove (the value is the previous one).
     */
    public StringDifferenceImpl( final String aName, final String aPreviousReference, final String aCurrentReference,
                                 final Difference.Change aChangeType, final String aValue )
    {
        // The label stays null until setContextLabel is called, so no label property is written
        // before then; the same holds for the modification constructor.
        mName = aName;
        mPreviousReference = aPreviousReference;
        mCurrentReference = aCurrentReference;
        mChangeType = aChangeType;
        // Only Inserted puts the value on the current side. Every other change type puts it on the
        // previous side and leaves the current value empty.
        mPreviousValue = aChangeType == Difference.Change.Inserted ? "" : aValue;
        mCurrentValue = aChangeType == Difference.Change.Inserted ? aValue : "";
    }

    /**
     * A modification from the previous to the current value.
     */
    public StringDifferenceImpl( final String aName, final String aPreviousReference, final String aCurrentReference,
                                 final String aPreviousValue, final String aCurrentValue )
    {
        mName = aName;
        mPreviousReference = aPreviousReference;
        mCurrentReference = aCurrentReference;
        mChangeType = Difference.Change.Modified;
        mPreviousValue = aPreviousValue;
        mCurrentValue = aCurrentValue;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public List<TextChange> getChanges()
    {
        // A new comparison runs on every call and nothing is cached. For previous "cat" and
        // current "cart" the result is Equals "ca", Insert "r", Equals "t".
        return new TextCompareTools().diff_main( mPreviousValue, mCurrentValue, false );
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
        return mCurrentValue;
    }

    @Override
    public String getPreviousValue()
    {
        return mPreviousValue;
    }

    @Override
    public String getPreviousReference()
    {
        return mPreviousReference;
    }

    @Override
    public List<? extends Difference> getChildren()
    {
        // A scalar difference is a leaf, so it never has children.
        return Collections.emptyList();
    }

    @Override
    public ClipboardPage generateAsPage()
    {
        PRThread prtRef = ThreadContainer.get();
        ClipboardPage cpResult = prtRef.createPage( "Embed-Compare-Change-String", null );
        cpResult.putString( PX_CHANGE_TYPE, mChangeType.toString() );
        cpResult.putString( PX_PREVIOUS_REFERENCE, mPreviousReference );
        cpResult.putString( PX_CURRENT_REFERENCE, mCurrentReference );
        // Unlike a page difference, this page also carries the property name and both values, and
        // its label goes under the property-label name.
        cpResult.putString( "pxPropertyName", mName );
        cpResult.putString( "pxPreviousValue", mPreviousValue );
        cpResult.putString( "pxCurrentValue", mCurrentValue );
        if ( mPageLabel != null )
        {
            cpResult.putString( PX_PROPERTY_LABEL, mPageLabel );
        }
        return cpResult;
    }

    @Override
    public ClipboardPage generateAsPageList()
    {
        PRThread prtRef = ThreadContainer.get();
        ClipboardPage cpResult = prtRef.createPage( "Code-Pega-List", null );
        // The list holds exactly one row, this difference's own page, which lets a parent page
        // difference merge it into a flat list.
        cpResult.getProperty( "pxResults" ).add( generateAsPage() );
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
        // Absent sides show as empty quotes, because the constructors store empty strings for
        // them.
        return mPreviousReference + " " + mChangeType + " '" + mPreviousValue + "' -> '" + mCurrentValue + "'";
    }
}
