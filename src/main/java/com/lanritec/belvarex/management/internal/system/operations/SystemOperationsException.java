package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This class is used to represent the exception thrown for all the problems pertaining to system operations management.
 * It is a runtime exception.
 */
public class SystemOperationsException extends PRRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id: SystemOperationsException.java 207291 2016-08-08 08:51:09Z AlexSample $");

    /**
     * Default Constructor
     */
    public SystemOperationsException() 
    {
        // Without a message the exception still carries fixed text, so logs never show a blank
        // system-operations failure.
        super("System operations exception");
    }
    
    /**
     * Constructor with string message
     * 
     * @param aMessage
     */
    public SystemOperationsException(String aMessage) 
    {
        super(aMessage);
    }
    
    /**
     * Constructor with string message and exception
     * 
     * @param aMessage
     * @param aException
     */
    public SystemOperationsException(String aMessage, Exception aException) 
    {
        super(aMessage, aException);
    }
    
    /**
     * Fixed at 1, so the serialized form stays compatible only while the fields of this class and
     * its parents stay compatible.
     */
    private static final long serialVersionUID = 1L;
}
