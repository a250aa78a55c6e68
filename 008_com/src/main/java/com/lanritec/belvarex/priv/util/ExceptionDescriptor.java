/*
 * Wraps an error code string given at construction. The field is final, so the code never changes
 * afterwards.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Used to provide a object describing an exception
 */
public class ExceptionDescriptor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final String errorCode;

    public ExceptionDescriptor(String errorCode)
    {
        this.errorCode = errorCode;
    }
    
    public String getErrorCode()
    {
        return errorCode;
    }
}
