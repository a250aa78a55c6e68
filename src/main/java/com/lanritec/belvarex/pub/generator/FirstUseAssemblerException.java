package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

/**
 ***********************************************************************************
 *
 * This class defines an exception that is thrown for errors detected during
 * the generation phase (by first use assemblers)
 *
 * ***********************************************************************************
**/

public class FirstUseAssemblerException extends PRException {

    public static final String     COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: FirstUseAssemblerException.java 0 2019-10-10 14:59:54Z - $");
    
    /** serialVersionUID - needed because super implements java.io.Serializable. */
    static final long serialVersionUID = 1605070119251920000L;

   /**
    ******************************************************************************
    * Constructor.
    *
    * @param  aMsgDescr    Text message for this exception.
    ******************************************************************************
   **/
    public FirstUseAssemblerException(String aMsgDescr) {
        // Used for generation errors that have no underlying cause.
        super(aMsgDescr);
    } // FirstUseAssemblerException()

    /**
     * Wraps the failure that caused the generation error, so its stack trace is kept.
     */
    public FirstUseAssemblerException(String aMsgDescr, Throwable aCause) {
        super(aMsgDescr, aCause);
    } // FirstUseAssemblerException()

} // FirstUseAssemblerException (class)
