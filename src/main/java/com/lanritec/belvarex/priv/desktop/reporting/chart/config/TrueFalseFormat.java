/*
 * Format subtype with no extra state or behaviour; its type and its registered version string are
 * all that differ from Format.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class TrueFalseFormat extends Format
{
	public static final String COPYRIGHT = "Copyright (c) 2015  Acme Software Ltd.";  //$NON-NLS-1$
	public static final String VERSION   = ModuleVersion.register("$Id: TrueFalseFormat.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$
}
