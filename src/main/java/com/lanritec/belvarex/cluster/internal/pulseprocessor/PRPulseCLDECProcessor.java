/*
 * Gathers class-change pulse messages of type CLDEC and replays them against this node's inference
 * engine utilities. preprocessMessage keeps only messages whose parameters are non-empty. execute
 * walks the gathered list, records each receipt with the declarative cache details logger and then
 * notes the class change named by the parameters for the message's tenant. The list is emptied in
 * a finally block, so each message is handled by at most one execute call even when processing
 * throws.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheDetailsLogger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Process class declaration changes from other nodes in the cluster, and clear caches on this node corresponding to those class changes.
 */
public class PRPulseCLDECProcessor implements IPulseProcessor {
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseCLDECProcessor.java 143544 2015-07-09 09:04:57Z SamTaylor $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
	/**
	 * Messages accepted by preprocessMessage and not yet executed; the constructor starts it as an
	 * empty ArrayList.
	 */
	private Collection<PRPulseMessage> aPulseMessages;

	PRPulseCLDECProcessor() {
		this.aPulseMessages = new ArrayList<PRPulseMessage>();
	}

	@Override
	public void execute(IExecutable aContext) {
		if (this.aPulseMessages.isEmpty()) {
			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - CLDEC Processor ] Execute called with no updates to process.");
			}
			return;
		}

		if (oSystemPulseLog.isDebugEnabled()) {
			int n = this.aPulseMessages.size();
			oSystemPulseLog.debug("[ Pulse - CLDEC Processor ] Executing " + n + " message" + (n > 1 ? "s" : ""));
		}

		try {

			for (PRPulseMessage mes : this.aPulseMessages) {
				if( oSystemPulseLog.isTraceEnabled()) {
					oSystemPulseLog.trace("[ Pulse - CLDEC Processor ] Noting change of class: " + mes.getParameters());
				}
				
				// The receipt is logged before noteClassChange, so the event is already recorded
				// if the class change throws.
				DeclarativeCacheDetailsLogger.getInstance().logPulseReceiveEvent(mes.getSourceNode(),mes.getTenantID(), mes.getPzInsKey());
				aContext.getInfEngUtils().noteClassChange(mes.getParameters(), mes.getTenantID(), true);
			}

			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - CLDEC Processor ] Processing complete");
			}

		} finally {
			// Empty messages
			this.aPulseMessages.clear();
		}
	}

	@Override
	public String getPulseType() {
		return "CLDEC";
	}

	@Override
	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext) {
		String sParameters = aPulseMessage.getParameters();

		// A null or empty parameter string carries no class name, so such a message is dropped
		// with a warning rather than queued.
		if (sParameters == null || sParameters.length() == 0) {
			if (oSystemPulseLog.isWarnEnabled()) {
				oSystemPulseLog.warn("[ Pulse - CLDEC Processor ] Bad class clear data encountered in updates list (CLDEC clear type: missing sParameters). Contact your BelvaRex administrator to file a possible bug report.");
			}
		} else {
			this.aPulseMessages.add(aPulseMessage);
		}
	}
}
