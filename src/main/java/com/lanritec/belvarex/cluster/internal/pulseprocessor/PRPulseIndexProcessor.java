/*
 * Reports index pulse requests in the log without acting on them. Each message is written at warn
 * level as it is preprocessed, and the batch execute step is empty.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseIndexProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseIndexProcessor.java 138524 2015-06-02 18:00:59Z ChrisTaylor $");
	
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	PRPulseIndexProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
		
	}

	public String getPulseType()
	{
		return "Index";
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
		// The format fills its three placeholders, in order, with the instance key, the pulse type
		// and the raw parameters.
		String msg = String.format("[ Pulse - Index Processor ] Pulse received Index request:\n"
				+ "pzInsKey: %s | pulseType: %s | params: %s",
				aPulseMessage.getPzInsKey(), aPulseMessage.getPulseType(), aPulseMessage.getParameters());
		
		oSystemPulseLog.warn(msg);
	}
}
