package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Simple object wrapper around an integer
 * 
 * The object starts with 0 as the default value 
 */
public class MutableInteger
{
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: MutableInteger.java 161930 2015-11-05 15:27:12Z dgreen $");
    
    /**
     * A public field, so holders can change the value in place, for example from a lambda that
     * cannot assign to a local.
     */
    public int num = 0;
}
