package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Helper class used to capture how a property from one index page is to 
 * map onto another.
 */
public class IndexPropertyMapEntry
{
	
    /**
     * Entries are immutable pairs of property names; both values are stored exactly as passed,
     * including null.
     */
    public final static String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
    public final static String VERSION =
    	ModuleVersion.register(
    		"$Id: IndexPropertyMapEntry.java,v 1.1 2007/02/26 13:36:11 devuser Exp $");

	/** The underlying property. */
    private final String mFromProperty;
    /** The property to which we map. */
    private final String mToProperty;
    
    public IndexPropertyMapEntry(String aFromProperty, String aToProperty)
    {
        mFromProperty = aFromProperty;
        mToProperty = aToProperty;
    }

    /** Return the property from which mapping begins. */
    public String getFromProperty()
    {
        return mFromProperty;
    }

    /** Return the property to which mapping leads. */
    public String getToProperty()
    {
        return mToProperty;
    }
    
    /** Obtain a nice string version. */
    public final String toString()
    {
        return "From: " + mFromProperty + ", To: " + mToProperty;
    }

}
