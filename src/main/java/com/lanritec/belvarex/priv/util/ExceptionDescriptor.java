/*
 * Immutable holder for one error code set at construction; getErrorCode returns that same
 * reference, null included, with no validation or formatting.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public class ExceptionDescriptor
{
    public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: ExceptionDescriptor.java 0 2019-10-10 14:59:52Z - $");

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
