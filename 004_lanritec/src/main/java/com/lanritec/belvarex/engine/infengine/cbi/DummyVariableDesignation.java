/*
 * Shared, stateless implementation of IVariableDesignation that holds no data. Each accessor
 * returns null, zero or the null character, and callers reach the one instance through
 * getInstance.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.collections.ListOfObject;

public class DummyVariableDesignation implements IVariableDesignation
{
    /**
     * Created once when the class loads, so every call to getInstance returns this same object.
     */
    private static final DummyVariableDesignation gInstance = new DummyVariableDesignation();
    
    /**
     * A private constructor keeps getInstance as the only way to obtain an instance.
     */
    private DummyVariableDesignation()
    {
        
    }
    
    public static DummyVariableDesignation getInstance()
    {
        return gInstance;
    }
        
    public String getClassName()
    {
        return null;
    }

    public int getFlavor()
    {
        return 0;
    }

    public String getPropertyKey()
    {
        return null;
    }

    /**
     * The mode is the null character, not a letter code.
     */
    public char getPropertyMode()
    {
        return '\0';
    }

    public String getPropertyName()
    {
        return null;
    }

    public String getPropertyPath()
    {
        return null;
    }

    public PropertyReference getPropertyPathReference()
    {
        return null;
    }

    /**
     * The rule lists are null rather than empty, so callers must check for null before they
     * iterate.
     */
    public ListOfObject getRulesThatCompute()
    {
        return null;
    }

    public ListOfObject getRulesThatUse()
    {
        return null;
    }
    
    /*==========================[ Versioning ]==============================*/	

    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Inc.";
	public static final String VERSION   = ModuleVersion.register ("$Id: DummyVariableDesignation.java,v 1.1 2007/03/19 22:37:48 devuser2 Exp $");
}
