/*
 * A ProjectionField with no state or behaviour of its own. Each of its three constructors passes
 * its arguments unchanged to the matching ProjectionField constructor, so it differs from other
 * ProjectionField kinds only by its class.
 */
package com.lanritec.belvarex.priv.database.sqlgen.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;

public class ListField extends ProjectionField
{

    private static final String VERSION = ModuleVersion.register("$Id: ListField.java 180149 2016-03-07 05:31:55Z DevUserOne $");

    public ListField(String procName, String label) 
    {
        super(procName,label);
    }
    
    public ListField(String procName, String label, int sort, SortType descending) 
    {
        super(procName, label, sort, descending);
    }
    
    public ListField(String procName, String label, int index, SortType descending,
                          boolean isOrderByFiled) 
    {
        super(procName, label, index, descending, isOrderByFiled);
    }

}
