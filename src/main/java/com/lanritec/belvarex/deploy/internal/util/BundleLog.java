package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A move log that also tracks bundle components and the sub-archive being processed.
 */
public interface BundleLog extends IMgmtLog {
    static final String VERSION = ModuleVersion.register("$Id$");
    
    /**
     * Records whether the bundle being worked on is an application bundle.
     *
     * @param bIsAppBundle true when bundle to be imported is an application bundle, otherwise false
     */
    public void setAppBundle(boolean bIsAppBundle);

    /**
     * Sets the total count of components the bundle contains
     * @param totalComponentCount total count of components
     */
    public void setTotalComponentCount(int totalComponentCount);
    
    /**
     * Sets the sub-archive being processed.
     * @param archive - the name of the rule class in the subarchive
     */
    public void setSubArchive(String archive);

    /** Increments the component count by 1 **/
    public void incrementComponentCount();

}
