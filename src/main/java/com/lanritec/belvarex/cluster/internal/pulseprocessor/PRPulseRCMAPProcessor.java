/*
 * Rebuilds the class map when an RCMAP pulse arrives. Message contents are ignored, and the
 * rebuild runs in execute, so several RCMAP messages in one batch trigger it only once.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseRCMAPProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseRCMAPProcessor.java 140205 2015-06-15 19:03:02Z PatKendall $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	PRPulseRCMAPProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
        oSystemPulseLog.info("[ Pulse - RCMAP Processor ] Initiating ClassMap Rebuild");
        // A DatabaseException is logged and swallowed, so the dispatcher goes on to the remaining
        // pulse types; other exceptions still propagate.
        try
        {
            tools.reBuildClassMap();
        }
        catch (DatabaseException e)
        {
            oSystemPulseLog.error("[ Pulse - RCMAP Processor ] Unable to rebuild class map", e);
        }

		if (oSystemPulseLog.isDebugEnabled())
		{
			oSystemPulseLog.debug("[ Pulse - RCMAP Processor ] ClassMap rebuild complete");
		}
	}

	public String getPulseType()
	{
		return "RCMAP";
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
		
	}
}
