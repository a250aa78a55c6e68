/*
 * Deletes lookup-list cache directories on this node for pulse messages of type DELLC.
 * preprocessMessage queues every message. execute parses each message's '&'-separated report
 * class, two property names and two values, and asks a library call for the directory name
 * matching them. It then passes that name, the same values and the tenant to a second library call
 * that deletes the directory. The queue is cleared in a finally block, so each execute call
 * handles the messages gathered since the previous one.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class PRPulseDELLCProcessor implements IPulseProcessor {
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseDELLCProcessor.java 150218 2015-08-24 16:02:57Z ChrisLee $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
	private Collection<PRPulseMessage> aPulseMessages;

	PRPulseDELLCProcessor() {
		this.aPulseMessages = new ArrayList<PRPulseMessage>();
	}

	@Override
	public void execute(IExecutable aContext) {
		if (this.aPulseMessages.isEmpty()) {
			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - DELLC Processor ] Execute called with no messages to process.");
			}
			return;
		}

		if (oSystemPulseLog.isDebugEnabled()) {
			int n = this.aPulseMessages.size();
			oSystemPulseLog.debug("[ Pulse - DELLC Processor ] Executing " + n + " message" + (n > 1 ? "s" : ""));
		}

		try {

			for (PRPulseMessage message : this.aPulseMessages) {
				StringTokenizer stk = new StringTokenizer(message.getParameters(), "&");

				String strReportOnClass = "";
				String strProperty1 = "";
				String strProperty2 = "";
				String strValue1 = "";
				String strValue2 = "";
				// Only tokens longer than three characters are read, and a repeated key keeps its
				// last value; for 'RC=Data-Codes&P1=Type&V1=A' the report class is Data-Codes,
				// property 1 is Type and value 1 is A, and both second-pair fields stay empty.
				while (stk.hasMoreTokens()) {
					String aToken = stk.nextToken();
					if (aToken.length() > 3) {
						if (aToken.startsWith("RC=")) {
							strReportOnClass = aToken.substring(3);
						} else if (aToken.startsWith("P1=")) {
							strProperty1 = aToken.substring(3);
						} else if (aToken.startsWith("V1=")) {
							strValue1 = aToken.substring(3);
						} else if (aToken.startsWith("P2=")) {
							strProperty2 = aToken.substring(3);
						} else if (aToken.startsWith("V2=")) {
							strValue2 = aToken.substring(3);
						}
					}
				}
				// A message with no RC= value is skipped without any library call.
				if (strReportOnClass.length() > 0) {
					try {
						String strDirectoryName = (String) aContext
						.invokeLibraryRuntime(
						"pega_wb_lookuplist",
						"getDirectoryName--(String,String,String,String,String)",
						new Object[] { strReportOnClass, strProperty1, strValue1,
						strProperty2, strValue2 });

						// The tenant id shared is passed as an empty string; any other tenant id,
						// including null, is passed through unchanged.
						Object results = aContext
						.invokeLibraryRuntime(
						"pega_wb_lookuplist",
						"deleteCacheDirectory--(String,Stac1dd06a97d14f0c6d16bae461bc8b17",
						new Object[] { strDirectoryName, null, strReportOnClass,
						strProperty1, strValue1, strProperty2, strValue2,
						("shared".equals(message.getTenantID())) ? "" : message.getTenantID() });

						if (oSystemPulseLog.isTraceEnabled() && results != null) {
							oSystemPulseLog.trace(results.toString());
						}

					} catch (IllegalArgumentException e) {
						// Caught per message, so a failed invoke is logged and the loop goes on
						// with the next message.
						oSystemPulseLog
						.error("[ Pulse - DELLC Processor ] Illegal arguments detected during invoke");
					}
				}
			}
			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - DELLC Processor ] Processing complete");
			}

		} finally {
			// Empty messages
			this.aPulseMessages.clear();
		}
	}

	@Override
	public String getPulseType() {
		return "DELLC";
	}

	@Override
	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext) {
		this.aPulseMessages.add(aPulseMessage);
	}
}
