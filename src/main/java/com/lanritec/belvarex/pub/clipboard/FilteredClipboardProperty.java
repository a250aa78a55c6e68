package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Marker interface. A
 * FilteredClipboardProperty property represents a subset of all the elements inside 
 * another property.
 *
 * 
 */
public interface FilteredClipboardProperty extends ClipboardProperty
{
    /**
     * The interface adds no methods; it only marks the property as a subset view of another
     * property.
     */
    public final static String VERSION = ModuleVersion.register("$Id: FilteredClipboardProperty.java 53493 2013-04-30 10:00:05Z devuser6 $"); //$NON-NLS-1$
}
