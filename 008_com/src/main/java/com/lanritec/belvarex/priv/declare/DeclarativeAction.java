/*
 * Declares a callback run against a clipboard page. The caller passes the method name, the
 * properties that set it off and the rule that declared it, and can ask whether watched properties
 * should be extracted first.
 */
package com.lanritec.belvarex.priv.declare;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Collection;

public interface DeclarativeAction {

  public final static String VERSION = ModuleVersion.register("$Id:$");

	public void perform(PRThread thread, ClipboardPage inPage, String methodName, Collection<ClipboardProperty> triggeringProperties, DeclarativeRule declaration);
	 
	public boolean shouldExtractWatchedProperties();
}
