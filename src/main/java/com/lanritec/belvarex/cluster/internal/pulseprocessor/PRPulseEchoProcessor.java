/*
 * Echoes each received pulse message's parameters to the logs; no state is kept between messages,
 * and the per-batch execute step does nothing.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseEchoProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseEchoProcessor.java 138524 2015-06-02 18:00:59Z ChrisTaylor $");
	
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
	
	public static final LogHelper oLog = new LogHelper(PRPulseEchoProcessor.class);

	PRPulseEchoProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
		
	}

	public String getPulseType()
	{
		return "Echo";
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
		// The same parameter text goes to the shared SystemPulse log and to this class's own log,
		// both at info level, once for each message.
		oSystemPulseLog.info("[ Pulse - Echo Processor ] Echo: " + aPulseMessage.getParameters());
		oLog.info("[ Pulse ] Echo: "+ aPulseMessage.getParameters());

	}
}
