/*
 * Declares a generator that builds either a mashup snippet or an iframe snippet from a StringMap
 * of parameters, returning each as a StringBuilder.
 */
package com.lanritec.belvarex.pub.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

public interface IPWMashupGenerator
{
	public static final String VERSION = ModuleVersion.register("$Id: IPWMashupGenerator.java 0 2019-10-10 14:59:56Z - $");
    public StringBuilder generateMashupSnippet(StringMap params);
    public StringBuilder generateIframeSnippet(StringMap params);
}
