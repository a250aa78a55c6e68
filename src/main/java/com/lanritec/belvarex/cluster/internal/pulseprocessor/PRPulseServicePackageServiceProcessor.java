/*
 * Clears cached service package state when a pulse reports that a package was saved. All the work
 * happens in preprocessMessage: the parameters are split on an ampersand into an operation and a
 * package name, and only the SAVE operation acts. It clears either the package's requestor pool or
 * its package data, depending on whether requestor pools are enabled. execute does nothing, and a
 * null message is ignored.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseServicePackageServiceProcessor implements IPulseProcessor {
	private final static String VERSION = ModuleVersion.register("$Id: $");
	public final static LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	private static final String DELIMITER = "&";

	PRPulseServicePackageServiceProcessor() {

	}

	/**
	 * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
	 */
	@Override
	public void execute(IExecutable tools) {

	}

	/**
	 * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
	 */
	@Override
	public String getPulseType() {
		return "SVCPG";
	}

	/**
	 * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#preprocessMessage(com.lanritec.belvarex.pub.context.PRPulseMessage, com.lanritec.belvarex.session.external.mgmt.IExecutable)
	 */
	@Override
	public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools) {
		if (null != aPulseMessage) {

			String params = aPulseMessage.getParameters();
			// For "SAVE&MyPkg" this gives operation "SAVE" and package "MyPkg". Any fields after
			// the second are ignored.
			String[] data = params.split(DELIMITER);
			String operation = data[0];
			String servicePkgName = data[1];
			oSystemPulseLog.debug("Received a Pulse Message for the Service Package from Node:'"
					+ aPulseMessage.getSourceNode() + "'., Operation::" + operation + " , Service Package=" + servicePkgName);
			// Operations other than SAVE are logged and have no other effect.
			if ("SAVE".equals(operation) && null != servicePkgName) {
				// Exactly one of the two clears runs for each SAVE message, chosen by the pool
				// setting at the moment the message arrives.
				boolean usePools = tools.getServiceUtils().isRequestorPoolsEnabled();
				if (usePools) {
					tools.getServiceUtils().clearRequestorPool(servicePkgName);
				} else {
					tools.getServiceUtils().clearServicePackageData(servicePkgName);
				}
			}

		}

	}

}
