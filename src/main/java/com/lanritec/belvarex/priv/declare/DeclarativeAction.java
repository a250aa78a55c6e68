/*
 * Declares an action performed on a base page for a DeclarativeRule, given the thread, a trace
 * prefix and the working properties. It also exposes a flag telling callers whether watched
 * properties should be extracted.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Collection;

public interface DeclarativeAction {
	
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Ltd.";
	
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativeAction.java 0 2019-10-10 14:59:43Z - $");
	
	public void perform(PRThread pThread, ClipboardPage basePage, String tracePrefix, Collection<ClipboardProperty> workingProperties, DeclarativeRule rule);

	public boolean shouldExtractWatchedProperties();
}
