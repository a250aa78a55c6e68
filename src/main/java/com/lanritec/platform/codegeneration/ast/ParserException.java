/*
 * An unchecked exception for parse failures. Both constructors hand straight to
 * ILRuntimeException, and the second keeps the underlying cause so it shows in the stack trace.
 */
package com.lanritec.platform.codegeneration.ast;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.codegeneration.ILRuntimeException;

/**
 * Thrown when rule contents cannot be parsed into an AST: an unsupported parameter type, a
 * missing mapping or an invalid reference.
 */
public class ParserException extends ILRuntimeException
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    public ParserException(String message)
    {
        super(message);
    }

    public ParserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
