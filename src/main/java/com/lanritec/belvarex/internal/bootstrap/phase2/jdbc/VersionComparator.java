/*
 * Gives a string Comparator, so lists of versions can be sorted or their newest one picked with
 * it.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import java.util.Comparator;

/**
 * Orders code set versions such as "08-01-01" from oldest to newest: the numeric parts are
 * compared one by one as numbers, a version that runs out of parts first is the older, and parts
 * that are not numbers compare as text.
 */
class VersionComparator implements Comparator<String>
{
    public int compare(String aFirst, String aSecond) {
        // Hyphens, dots and underscores all split parts, so "8.1_2" splits like "8-1-2"; outer
        // spaces are trimmed first.
        String[] first = aFirst.trim().split("[-._]");
        String[] second = aSecond.trim().split("[-._]");
        for (int idx = 0; idx < first.length && idx < second.length; idx++) {
            int result;
            try {
                result = Long.compare(Long.parseLong(first[idx]), Long.parseLong(second[idx]));
            }
            catch (NumberFormatException e) {
                result = first[idx].compareTo(second[idx]);
            }
            if (result != 0) {
                return result;
            }
        }
        // All shared parts are equal, so "08-01" against "08-01-01" is negative and the shorter
        // one is older.
        return Integer.compare(first.length, second.length);
    }
}
