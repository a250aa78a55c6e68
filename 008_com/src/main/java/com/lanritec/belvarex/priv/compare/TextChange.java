package com.lanritec.belvarex.priv.compare;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A piece of difference within a string
 */
public interface TextChange
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: TextChange.java 164423 2015-11-19 19:59:47Z devuser1 $");

    /**
     * the change op code
     * @return the change op code
     */
    public ChangeOperation getOperation();

    /**
    * the text this change represents
    * @return the text this change represents
    */
    public String getText();
}
