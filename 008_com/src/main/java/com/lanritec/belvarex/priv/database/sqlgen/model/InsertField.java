/*
 * A Field carrying a String value for an insertion. Only the two-argument constructor sets it, so
 * one-argument instances return null from getValue.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;

public class InsertField extends Field
{

    private static final String VERSION = ModuleVersion.register("$Id: InsertField.java 180149 2016-03-07 05:31:55Z DevUserOne $");
    /**
     * Hides the inherited Field.value (a Value), which getVal still returns.
     */
    private String value;

    public InsertField(String name)
    {
        super(name);
    }
    
    public InsertField(String name, String value)
    {
        super(name);
        this.value = value;
    }

    public String getValue() 
    {
        return value;
    }

}
