/*
 * Reacts to import pulses in two phases: preprocessMessage only queues each message, and execute
 * walks the queue once per batch. Rule-File-* and Data-Content-Image entries are opened by key,
 * and their class's Validate activity runs with IsFromImport set. Any other class clears the
 * lookup list cache and the static content. The queue lives on the processor instance, which the
 * dispatcher keeps in its static map across batches, so execute must empty it.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;

public class PRPulseIMPRTProcessor implements IPulseProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseIMPRTProcessor.java 151352 2015-08-31 15:38:25Z ChrisTaylor $");
	
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	/**
	 * Holds the messages queued by preprocessMessage since the last execute; execute's finally
	 * block clears it.
	 */
	private Collection<PRPulseMessage> aPulseMessages = new ArrayList<PRPulseMessage>();
	
	PRPulseIMPRTProcessor()
	{
		
	}

	public void execute(IExecutable tools)
	{
		String insKey = null;
		String className = null;

		if (aPulseMessages.isEmpty())
		{
			if (oSystemPulseLog.isDebugEnabled())
			{
				oSystemPulseLog.debug("[ Pulse - IMPRT Processor ] Execute called with no messages to process.");
			}
			return;
		}
		else
		{
			if (oSystemPulseLog.isDebugEnabled())
			{
				int n = aPulseMessages.size();
				// Pluralises the count: 1 gives "Executing 1 message", and 3 gives "Executing 3
				// messages".
				oSystemPulseLog.debug("[ Pulse - IMPRT Processor ] Executing " + n + " message" + (n > 1 ? "s" : ""));
			}
		}

		try
		{
			for (PRPulseMessage message : aPulseMessages)
			{
				insKey = message.getPzInsKey();
				className = message.getClassName();

				// If class is Rule-File as from an import, then get the Rule and execute it's Validate activity.
				if ((className.startsWith("Rule-File-") || "Data-Content-Image".equals(className)))
				{
					ClipboardPage cbpRuleFile = null;
					// A failure while opening or validating one rule is logged as a warning, and
					// the loop moves on to the next message.
					try
					{
						cbpRuleFile = tools.getDatabase().open(insKey, false);
						// When no instance is found for the key, the message is skipped without
						// validation.
						if (cbpRuleFile != null)
						{
							StringMap strMap = new HashStringMap();
							strMap.putString("pxObjClass", "Rule-Obj-Activity");
							strMap.putString("pyClassName", className);
							strMap.putString("pyActivityName", "Validate");

							ParameterPage paramPage = new ParameterPage();
							paramPage.put("IsFromImport", "true");
							if (oSystemPulseLog.isTraceEnabled())
							{
								oSystemPulseLog.trace("[ Pulse - IMPRT Processor ] Executing Validate activity from import");
							}

							tools.doAction(strMap, cbpRuleFile, paramPage);

							if (oSystemPulseLog.isTraceEnabled())
							{
								oSystemPulseLog.trace("[ Pulse - IMPRT Processor ] Execution complete");
							}
						}
					}
					catch (Exception e)
					{
						String wMsg = "[ Pulse - IMPRT Processor ] Error occurred during validate of " + className
								+ " rule " + insKey;
						oSystemPulseLog.warn(wMsg, e);
					}
				}
				// else do for all other classes (rules other than Rule-File)
				else
				{
					if (oSystemPulseLog.isTraceEnabled())
					{
						oSystemPulseLog.trace("[ Pulse - IMPRT Processor ] Deleting lookup list cache and static content folder");
					}

					// Runs once for every non-rule message, so three such messages in one batch
					// clear the caches three times.
					tools.getStaticContentUtils().deleteLookupListCache();
					tools.getStaticContentUtils().delete();
				}
			}
			if (oSystemPulseLog.isDebugEnabled())
			{
				oSystemPulseLog.debug("[ Pulse - IMPRT Processor ] Processing complete");
			}
		}
		finally
		{
			// Runs even when a message throws, for example a null class name failing startsWith.
			// Pending static content changes are still applied, and the queue is emptied before
			// the next batch.
			tools.getStaticContentUtils().performPulseChanges();
			aPulseMessages.clear();
		}
	}

	public String getPulseType()
	{
		return "IMPRT";
	}

	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
	{
		aPulseMessages.add(aPulseMessage);
	}
}
