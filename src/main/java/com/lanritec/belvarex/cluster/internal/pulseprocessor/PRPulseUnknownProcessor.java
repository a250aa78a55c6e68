/*
 * Stands in for an unrecognised pulse type: preprocessMessage logs a warning with the message's
 * parameters for each message, and execute does nothing.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Processor of a pulse type that no processor is registered for (sent by a node of another
 * version, say): each message is logged as ignored, and nothing is collected, so execute has no
 * work to do.
 */
public class PRPulseUnknownProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id:$");

	public static final LogHelper oLog = new LogHelper(PRPulseUnknownProcessor.class);

	private final String mPulseType;

	PRPulseUnknownProcessor(String aPulseType)
	{
		// The type name is kept only to report it through getPulseType and in the warning.
		mPulseType = aPulseType;
	}

	public void execute(IExecutable aContext)
	{
	}

	public String getPulseType()
	{
		return mPulseType;
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext)
	{
		// Logged at warn level once per message, with its parameters in their string form.
		oLog.warn("[ Pulse ] No processor for pulse type " + mPulseType + ", message ignored: " + aPulseMessage.getParameters());
	}
}
