/*
 * Declares expose and reindex operations that report success as a boolean, plus a reindex-type
 * setter kept only for compatibility.
 */
package com.lanritec.belvarex.priv.rulemgmt;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface Exposer {

    public static final String VERSION = ModuleVersion.register ("$Id: Exposer.java 0 2019-10-10 14:59:48Z - $");

    public static final String COPYRIGHT = "Copyright (c) 2011  Example Corp.";

    public boolean expose();

    public boolean reindex();
    
    @Deprecated
    /**
     * This is no longer being used.
     * @param p_sType
     */
    public void setReindexType(String p_sType);
    
}
