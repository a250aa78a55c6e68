package com.lanritec.platform.coreassemblers.automation;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

// Thrown for invalid inputs; automation rules report it with the pyInvalidInputs error code.
public class ValidationException extends PRRuntimeException
{
    private static final  long serialVersionUID = 1L;
    public static final String COPYRIGHT = "Copyright (c) 2018  Example Corp.";
    public static final  String VERSION = ModuleVersion.register("$Id: ValidationException.java 0 2019-10-10 14:59:57Z - $");
}
