/*
 * Lists the five outcomes of checking a first-level candidate, each carrying a readable label.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum FirstLevelCandidateStatus {
    ACCEPTED("accepted"),
    AVAILABLE_NO("Availibility=NO"),
    RULESET_NOT_ON_LIST("Ruleset not on ruleset list"),
    OBJECT_CLASS_UNKNOWN("Unknown object class"),
    OBJECT_CLASS_UNRELATED("Unrelated object class");
    
    private static final String VERSION = ModuleVersion.register("$Id: FirstLevelCandidateStatus.java 29359 2012-06-13 05:26:10Z devuserd@corp.example $");
    private String mName;
    
    private FirstLevelCandidateStatus(String name)
    {
        mName = name;
        
    }
    /**
     * Returns the label, not the constant name, so AVAILABLE_NO prints as "Availibility=NO"; use
     * name() where the constant itself is needed.
     */
    public String toString()
    {
        return mName;
    }

}
