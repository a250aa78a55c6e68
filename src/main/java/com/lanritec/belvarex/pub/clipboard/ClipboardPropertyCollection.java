package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;

/* *
 *
 * 
 * <p>Marker superinterface on all collections of {@link ClipboardProperty Property} objects.
 * <p>Such a collection can be one of:
     <ul>
     <li>a single scalar property, as held in a {@link ClipboardProperty Property} object
     <li>a list of {@link ClipboardProperty Property} objects
     <li>a group of {@link ClipboardProperty Property} objects
     </ul>
 * </p>
 * 
 * @see ClipboardProperty
 *
 */
public interface ClipboardPropertyCollection extends Collection
{
    /**
     * Registering the revision string is the only member; the interface adds nothing beyond
     * Collection.
     */
    public final static String VERSION = ModuleVersion.register("$Id: ClipboardPropertyCollection.java 69724 2013-09-24 19:19:02Z devuser5 $"); //$NON-NLS-1$

    
}
