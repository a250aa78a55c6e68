/*
 * Declares a single lookup that produces a ClipboardPage for a given IPRThread; implementations
 * decide which page.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface SimpleURLPageHandler
{
	String VERSION = ModuleVersion.register("$Id:$");
	ClipboardPage getPage(IPRThread aThread);
}
