/*
 * Contract for building markup from a string-keyed parameter map, one method for a mashup snippet
 * and one for an iframe snippet, each returned as a StringBuilder the caller can keep extending.
 */
package com.lanritec.belvarex.pub.ui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

public abstract interface IPWMashupGenerator
{
  public static final String VERSION = ModuleVersion.register("$Id: IPWMashupGenerator.java 178550 2016-02-26 08:31:49Z TaylorBrooks $");

  public abstract StringBuilder generateMashupSnippet(StringMap parameters);

  public abstract StringBuilder generateIframeSnippet(StringMap parameters);
}
