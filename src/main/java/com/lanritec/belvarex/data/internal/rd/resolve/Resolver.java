/*
 * Contract for one step of report resolution: resolve reads and updates the report content using
 * the parameter page and requestor thread, and getName returns the step's label.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public interface Resolver{
	
	public static final String VERSION = ModuleVersion.register("$Id: Resolver.java 96504 2014-07-04 06:51:35Z SamRivera $");
	
	void resolve(ReportContent content, ParameterPage oParams, final PRThread requestor);
	
	public String getName();
}
