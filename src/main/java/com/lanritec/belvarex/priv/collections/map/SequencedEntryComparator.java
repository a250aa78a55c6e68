/*
 * Orders map entries, whose values must be SequencedEntry objects, by ascending last-accessed
 * time, so entries accessed earlier sort first.
 */
package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator implementation to compare two <code>SequencedHashMap</code> entries by
 * the time they were last accessed.
 */
public class SequencedEntryComparator implements Comparator {
    private static final String VERSION = ModuleVersion.register("$Id: SequencedEntryComparator.java 44117 2013-01-18 20:36:40Z AlexJones $"); //$NON-NLS-1$

    /**
     * Both arguments must be Map.Entry instances holding a SequencedEntry value, or the casts
     * throw ClassCastException.
     */
    public int compare(Object aO1, Object aO2) {
        @SuppressWarnings("unchecked")
        SequencedEntry e1 = (SequencedEntry)((Map.Entry)aO1).getValue();
        @SuppressWarnings("unchecked")
        SequencedEntry e2 = (SequencedEntry)((Map.Entry)aO2).getValue();
        
        long t1 = e1.getAccessedTime();
        long t2 = e2.getAccessedTime();
        // Compares explicitly instead of casting t1 - t2 to int, which could overflow and flip the
        // sign; for example, t1=5 and t2=9 give -1.
        int result = (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
        
        return result;
    }
}
