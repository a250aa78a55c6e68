/*
 * Forwards quiesce pulses to the high availability utilities. Each message is handled at once in
 * preprocessMessage, in arrival order, before any processor's execute runs, and execute itself
 * does nothing.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseQREQProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseQREQProcessor.java 140205 2015-06-15 19:03:02Z PatKendall $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	PRPulseQREQProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
		
	}

	public String getPulseType()
	{
		return "QREQ";
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
		if (oSystemPulseLog.isDebugEnabled())
		{
			oSystemPulseLog.debug("[ Pulse - QREQ Processor ] Executing");
		}
		// The raw parameter string is passed on unparsed; the handler is left to interpret it.
		tools.getHighAvailabilityUtils().handleQuiesceSystemPulse(aPulseMessage.getParameters());
		if (oSystemPulseLog.isDebugEnabled())
		{
			oSystemPulseLog.debug("[ Pulse - QREQ Processor ] Executing complete");
		}
	}
}
