/*
 * Implements a rules object filter that prints a line and rejects every object by returning null;
 * it keeps no state, so reset does nothing.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.rules.ObjectFilter;

public class TCKTestObjectFilter implements ObjectFilter
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register( "$Id: TCKTestObjectFilter.java,v 1.1 2006/05/01 20:46:40 devthree Exp $" );
    
    private static final long serialVersionUID = -1578057195622720707L;

    public Object filter( Object object )
    {
        System.out.println( "Running the filter" );
        // Null tells the caller to leave this object out of the results.
        return null;
    }

    public void reset()
    {
    }
}
