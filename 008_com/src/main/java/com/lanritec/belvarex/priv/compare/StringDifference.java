package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The difference when comparing two string properties
 */
public interface StringDifference extends Difference
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: StringDifference.java 164423 2015-11-19 19:59:47Z devuser1 $");
    
    /**
     * list of text differences
     * @return difference chunks
     */
    public List<TextChange> getChanges();
}
