/*
 * Answers purge pulses with one reactToPurgePulse call per batch. Messages are ignored during
 * preprocessing, and the dispatcher calls execute once for each distinct pulse type in a batch, so
 * five Purge messages still lead to one purge.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulsePurgeProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: PRPulsePurgeProcessor.java 140205 2015-06-15 19:03:02Z PatKendall $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	PRPulsePurgeProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
		if (oSystemPulseLog.isDebugEnabled())
		{
			oSystemPulseLog.debug("[ Pulse - Purge Processor ] Executing");
		}
		// Any exception here propagates to the dispatcher and stops execution of the later pulse
		// types in the batch.
		tools.reactToPurgePulse();
		if (oSystemPulseLog.isDebugEnabled())
		{
			oSystemPulseLog.debug("[ Pulse - Purge Processor ] Executing complete");
		}
	}

	public String getPulseType()
	{
		return "Purge";
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
		
	}
}
