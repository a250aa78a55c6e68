/*
 * Sorts on the same key SkinUtilitiesClosure compares on, its static name helper, so a list sorted
 * here keeps the order that comparator's binary search needs.
 */
package com.lanritec.belvarex.generation.internal.skin;

import java.util.Comparator;

/**
 * Sorts the non-standard formats of a component by format name ignoring case, the order
 * {@link SkinUtilitiesClosure} searches them in.
 */
class SkinUtilitiesClosure2 implements Comparator<Object>
{
    @Override
    public int compare(Object aFirst, Object aSecond)
    {
        return String.CASE_INSENSITIVE_ORDER.compare(SkinUtilitiesClosure.name(aFirst), SkinUtilitiesClosure.name(aSecond));
    }
}
