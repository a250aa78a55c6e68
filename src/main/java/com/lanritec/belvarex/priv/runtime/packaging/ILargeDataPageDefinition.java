/*
 * Describes a large data page as read-only values: its name, its indices as a String, and a
 * search-source flag.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

public interface ILargeDataPageDefinition
{
    String getName();

    String getIndices();
    
    boolean isSearchSource();
}
