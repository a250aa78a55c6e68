/*
 * Ranks application version strings without any state: compare splits both strings and compares
 * them part by part, and getHighestVersion keeps the winner of compare in a single pass over the
 * collection.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

/**
 * Compares application versions such as "01.01.01": the parts, split at dots (or dashes), compare
 * as numbers from the left, a version with more parts being higher when all shared parts are
 * equal; parts that are not numbers compare as text.
 */
public class ApplicationVersionUtility
{
    private static final String VERSION = ModuleVersion.register("$Id: ApplicationVersionUtility.java $");

    /**
     * @return a negative number, zero or a positive number as aFirst is lower than, equal to or
     *         higher than aSecond
     */
    public int compare(String aFirst, String aSecond)
    {
        // Trimmed first, so "01.02 " equals "01.02". "01.02" against "01.02.00" ties on both
        // shared parts and then loses on length, 2 against 3.
        String[] first = aFirst.trim().split("[.-]");
        String[] second = aSecond.trim().split("[.-]");
        for (int i = 0; i < Math.min(first.length, second.length); i++)
        {
            int result = comparePart(first[i], second[i]);
            if (result != 0)
            {
                return result;
            }
        }
        return Integer.compare(first.length, second.length);
    }

    private int comparePart(String aFirst, String aSecond)
    {
        try
        {
            // Numeric parsing ignores leading zeros, so "01" and "1" compare equal.
            return Long.compare(Long.parseLong(aFirst), Long.parseLong(aSecond));
        }
        catch (NumberFormatException e)
        {
            // Reached when either part is not a number or is too large for a long. "10" against
            // "a" then compares as text and is lower, because '1' sorts before 'a'.
            return aFirst.compareTo(aSecond);
        }
    }

    /**
     * @return the highest of the versions, or null when there are none
     */
    public String getHighestVersion(Collection<String> aVersions)
    {
        String highest = null;
        for (String version : aVersions)
        {
            // Only a strictly higher version replaces the current one, so of two equal versions
            // such as "1.0" and "01.0" the one met first is returned.
            if (highest == null || compare(version, highest) > 0)
            {
                highest = version;
            }
        }
        return highest;
    }
}
