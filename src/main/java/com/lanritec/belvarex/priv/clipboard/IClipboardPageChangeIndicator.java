package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/* *
 * 
 * <p>Tracks changes to a clipboard page by means of a checksum.
 * 
 * 
 * 
 */

public interface IClipboardPageChangeIndicator {

    public static final String VERSION = ModuleVersion.register("$Id: IClipboardPageChangeIndicator.java 0 2019-10-10 14:59:41Z - $"); //$NON-NLS-1$
    

    /**
     * Reports whether the checksum differs from the one recorded at the last resetTracking.
     */
    public boolean isModified();
    public void resetTracking();
    public String getID();
    /**
     * Returns whether the named item was removed.
     */
    public boolean remove(String itemName);

    /**
     * @return the current checksum of the object
     */
    public long getCurrentChecksum();
    
    /**
     * Sets/resets exclusion list for excluding properties for checksum calculation.
     * 
     * @param aExcludeList the list with property names.
     */
    public abstract void setExcludeList(Set<String> aExcludeList);
}
