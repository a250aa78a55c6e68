/*
 * Clears lookup-list caches on this node for pulse messages of type CLLCH. preprocessMessage
 * queues every message without checks. execute parses each message's '&'-separated parameters and
 * resolves the lookup-list directory path through one library call. It then passes the list name,
 * full directory, base class and pulse type to a second library call that clears the cache. The
 * queue is cleared in a finally block after each execute call.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class PRPulseCLLCHProcessor implements IPulseProcessor {
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseCLLCHProcessor.java 150218 2015-08-24 16:02:57Z ChrisLee $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
	private Collection<PRPulseMessage> aPulseMessages;

	PRPulseCLLCHProcessor() {
		this.aPulseMessages = new ArrayList<PRPulseMessage>();
	}

	@Override
	public void execute(IExecutable aContext) {
		if (this.aPulseMessages.isEmpty()) {
			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - CLLCH Processor ] Execute called with no updates to process.");
			}
			return;
		}

		if (oSystemPulseLog.isDebugEnabled()) {
			int n = this.aPulseMessages.size();
			oSystemPulseLog.debug("[ Pulse - CLLCH Processor ] Executing " + n + " message" + (n > 1 ? "s" : ""));
		}

		try {
			for (PRPulseMessage message : this.aPulseMessages) {
				StringTokenizer stk = new StringTokenizer(message.getParameters(), "&");

				String strListName = "";
				String strDirectoryName = "";
				String strBaseClass = "";
				// Only tokens longer than three characters with a known prefix are used, and a
				// repeated key overwrites the earlier value; for 'LN=Codes&CD=dir1&BC=Base' the
				// list name is Codes, the directory dir1 and the base class Base.
				while (stk.hasMoreTokens()) {
					String aToken = stk.nextToken();
					if (aToken.length() > 3) {
						if (aToken.startsWith("LN=")) {
							strListName = aToken.substring(3);
						} else if (aToken.startsWith("CD=")) {
							strDirectoryName = aToken.substring(3);
						} else if (aToken.startsWith("BC=")) {
							strBaseClass = aToken.substring(3);
						}
					}
				}
				// Messages without a CD= value are skipped without any library call.
				if (strDirectoryName.length() > 0) {
					try {
						// The directory path from this call is joined to the message's directory
						// name by plain concatenation, so any separator must come from one of the
						// two strings.
						String lookupListDirPath = (String) aContext.invokeLibraryRuntime("pega_wb_lookuplist", "getLookupListDirPath--()", new Object[] {});
						aContext.invokeLibraryRuntime(
						"pega_rules_default",
						"ClearLookupListCache--(String,String,String,String,Activity)",
						new Object[] { strListName, (lookupListDirPath + strDirectoryName), strBaseClass, getPulseType(), aContext });

						if (oSystemPulseLog.isDebugEnabled()) {
							oSystemPulseLog.debug("[ Pulse - CLLCH Processor ] Processing complete");
						}
					} catch (IllegalArgumentException e) {
						// Caught per message, so one failed invoke logs an error and the loop
						// moves on to the next message.
						oSystemPulseLog.error("[ Pulse - CLLCH Processor ] Illegal arguments detected during invoke");
					}
				}
			}
		} finally {
			this.aPulseMessages.clear();
		}
	}

	@Override
	public String getPulseType() {
		return "CLLCH";
	}

	@Override
	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext) {
		this.aPulseMessages.add(aPulseMessage);
	}
}
