/*
 * Declares an extension of AssemblyParameters with three lookups. Each lookup takes a PRThread and
 * returns a ClipboardPage, and two of them also take a page or a RuleContainer.
 */
package com.lanritec.belvarex.general.internal.stream.controls;

import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

public interface AssemblyParametersInternal extends AssemblyParameters
{
	public final static String VERSION = "$Id:$";
	
	ClipboardPage getMergedPage(ClipboardPage r, PRThread p);
	ClipboardPage getCellPage(PRThread p);
	ClipboardPage getCellPageOverrides(RuleContainer r, PRThread p);
}
