/*
 * Inherits every method of DATETIME_currentdatetime unchanged, so this function is accepted and
 * emitted the same way: as an inline, formatted current system time.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4.intrinsic;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.IIntrinsicFunction;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DATETIME_getcurrenttimestamp extends DATETIME_currentdatetime implements IIntrinsicFunction
{
	private static final String VERSION = ModuleVersion.register("$Id: DATETIME_getcurrenttimestamp.java 69724 2013-09-24 19:19:02Z SamTaylor $");

}
