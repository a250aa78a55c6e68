/*
 * Adds nothing to StringBufferWriterImpl: the constructor passes the target buffer straight to it,
 * so all writing behaviour comes from the superclass.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.exec.internal.util.StringBufferWriterImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Writer that appends everything written to it to a StringBuffer, under the name the engine's
 * runtime and clipboard classes use.
 */
public class StringBufferWriter extends StringBufferWriterImpl
{
    private static final String VERSION = ModuleVersion.register("$Id: StringBufferWriter.java $");

    public StringBufferWriter(StringBuffer aTarget)
    {
        super(aTarget);
    }
}
