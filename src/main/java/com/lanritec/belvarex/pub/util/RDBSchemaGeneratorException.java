/*
 * Carries an optional fault code and a fault string; the fault string doubles as the message and
 * the string form, so both are null when no string was given.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public class RDBSchemaGeneratorException extends Exception {

      /**
      * The identity information for the class
      */
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

   public static final String VERSION = ModuleVersion.register("$Id: RDBSchemaGeneratorException.java,v 1.6 2006/04/26 21:05:58 jdoe Exp $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Stays null unless the two-argument constructor is used.
     */
    private String mFaultCode = null;

    private String mFaultString = null;

    public RDBSchemaGeneratorException(String aFaultCode, String aFaultString)
    {
        mFaultCode = aFaultCode;
        mFaultString = aFaultString;
    }

    public RDBSchemaGeneratorException(String aFaultString)
    {
        mFaultString = aFaultString;
    }

    public RDBSchemaGeneratorException()
    {
    }

    public String getFaultCode()
    {
        return mFaultCode;
    }

    public String getFaultString()
    {
        return mFaultString;
    }

    /**
     * Returns the fault string rather than the inherited message, since no constructor passes a
     * message to the superclass.
     */
    public String getMessage()
    {
        return mFaultString;
    }

    public String toString()
    {
        return mFaultString;
    }

}
