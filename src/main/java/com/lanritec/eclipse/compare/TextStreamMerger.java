/*
 * Produces a line-by-line annotated merge of two texts with the Eclipse RangeDifferencer, whose
 * LineComparator treats lines as equal only when their text is identical. The output is built in
 * one pass over the left lines, taking right lines only inside differences.
 */
package com.lanritec.eclipse.compare;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

/**
 * Merges two multi-line texts into one annotated text: lines both share are kept as they are
 * ("  " in front), lines only the first has are marked "- ", lines only the second has "+ ".
 */
public class TextStreamMerger {

    private TextStreamMerger() {
    }

    public static String doDiff(String aText1, String aText2) {
        // The -1 limit keeps trailing empty strings, so "a\n" splits into "a" and "", and that
        // empty last line also appears in the output as "  \n".
        String[] lines1 = aText1.split("\n", -1);
        String[] lines2 = aText2.split("\n", -1);
        RangeDifference[] differences = RangeDifferencer.findDifferences(new LineComparator(lines1), new LineComparator(lines2));

        StringBuilder merged = new StringBuilder(aText1.length() + aText2.length() + 16);
        int pos1 = 0;
        for (int i = 0; i < differences.length; i++) {
            RangeDifference rd = differences[i];
            // Lines outside differences are identical on both sides, so only the left copy is
            // written.
            for (; pos1 < rd.leftStart(); pos1++) {
                merged.append("  ").append(lines1[pos1]).append('\n');
            }
            for (int j = rd.leftStart(); j < rd.leftEnd(); j++) {
                merged.append("- ").append(lines1[j]).append('\n');
            }
            for (int j = rd.rightStart(); j < rd.rightEnd(); j++) {
                merged.append("+ ").append(lines2[j]).append('\n');
            }
            pos1 = rd.leftEnd();
        }
        for (; pos1 < lines1.length; pos1++) {
            merged.append("  ").append(lines1[pos1]).append('\n');
        }
        return merged.toString();
    }

    private static class LineComparator implements IRangeComparator {
        private final String[] mLines;

        LineComparator(String[] aLines) {
            mLines = aLines;
        }

        public int getRangeCount() {
            return mLines.length;
        }

        public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
            return mLines[thisIndex].equals(((LineComparator) other).mLines[otherIndex]);
        }

        public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
            return false;
        }
    }
}
