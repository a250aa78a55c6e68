package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Carries the workpool name at run time and nothing else.
 */
public class RuntimeInfo {
    private static final String VERSION =
        ModuleVersion.register("$Id: RuntimeInfo.java 88335 2014-05-02 06:08:57Z AuthorOne $");
    
    /**
     * Null until setWorkPool is called; nothing here checks the name.
     */
    private String workpool;

    /** Returns the name of the workpool. */
    public String getWorkPool()                 { return workpool; }
    /** Set the name of workpool. */
    public void   setWorkPool(String workpool)  { this.workpool = workpool; }
}
