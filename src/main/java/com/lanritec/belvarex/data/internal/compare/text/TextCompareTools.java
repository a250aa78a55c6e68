/*
 * Compares two strings character by character with the Eclipse compare RangeDifferencer and
 * converts its differing ranges into text changes. Each character is one range for the comparator.
 * The gaps between differences are emitted as equal runs taken from the first text.
 */
package com.lanritec.belvarex.data.internal.compare.text;

import com.lanritec.belvarex.priv.compare.TextChange;
import com.lanritec.belvarex.priv.compare.TextChange.ChangeOperation;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

import java.util.ArrayList;
import java.util.List;

/**
 * Character-level difference of two texts as a list of text changes: runs both texts share
 * (Equals), runs only the first has (Delete) and runs only the second has (Insert), in text order.
 */
public class TextCompareTools
{
    /**
     * @param aText1 the previous text (null counts as empty)
     * @param aText2 the current text (null counts as empty)
     * @param aCheckLines accepted for the callers' form; the comparison is by character either way
     */
    public List<TextChange> diff_main( String aText1, String aText2, boolean aCheckLines )
    {
        final String text1 = aText1 == null ? "" : aText1;
        final String text2 = aText2 == null ? "" : aText2;
        List<TextChange> changes = new ArrayList<>();
        // Differences come back in text order, each with a range in the first text (left) and one
        // in the second text (right). Either range may be empty for a pure insert or a pure
        // delete.
        RangeDifference[] differences = RangeDifferencer.findDifferences( new CharComparator( text1 ), new CharComparator( text2 ) );
        int pos1 = 0;
        for ( RangeDifference rd : differences )
        {
            // For "abc" against "axc" the single difference covers "b" on the left and "x" on the
            // right, giving Equals "a", Delete "b", Insert "x", and finally Equals "c" from the
            // tail.
            addChange( changes, ChangeOperation.Equals, text1.substring( pos1, rd.leftStart() ) );
            addChange( changes, ChangeOperation.Delete, text1.substring( rd.leftStart(), rd.leftEnd() ) );
            addChange( changes, ChangeOperation.Insert, text2.substring( rd.rightStart(), rd.rightEnd() ) );
            pos1 = rd.leftEnd();
        }
        addChange( changes, ChangeOperation.Equals, text1.substring( pos1 ) );
        return changes;
    }

    private static void addChange( List<TextChange> aChanges, ChangeOperation aOperation, String aText )
    {
        // Empty runs are dropped. A pure insert therefore yields no Delete change, and identical
        // texts yield a single Equals change, or none when both texts are empty.
        if ( aText.length() > 0 )
        {
            aChanges.add( new TextChangeImpl( aOperation, aText ) );
        }
    }

    private static class CharComparator implements IRangeComparator
    {
        private final String mText;

        CharComparator( String aText )
        {
            mText = aText;
        }

        public int getRangeCount()
        {
            return mText.length();
        }

        public boolean rangesEqual( int thisIndex, IRangeComparator other, int otherIndex )
        {
            // Assumes the other comparator is also a CharComparator, which holds because both
            // sides are built in diff_main.
            return mText.charAt( thisIndex ) == ((CharComparator) other).mText.charAt( otherIndex );
        }

        public boolean skipRangeComparison( int length, int maxLength, IRangeComparator other )
        {
            // Never skips, so the comparison always runs in full.
            return false;
        }
    }
}
