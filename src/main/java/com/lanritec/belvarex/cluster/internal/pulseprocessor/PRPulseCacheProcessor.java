/*
 * Collects cache-invalidation pulse messages and hands them to the database in one batch.
 * preprocessMessage turns each message into a tab-separated string of class name, key, parameters
 * and, in a multi-tenant environment, tenant id. Strings for class Rule-Obj-Class go into a
 * separate list. execute appends those class entries after the others, passes the combined list to
 * the database's processChangesFromPulse, then empties both lists. Both methods are synchronized
 * on the instance, so no string can be added while a batch is being sent.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.LinkedList;
import java.util.List;

public class PRPulseCacheProcessor implements IPulseProcessor {
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseCacheProcessor.java 186433 2016-04-08 12:02:17Z PatKim $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	/**
	 * Pending update strings for classes other than Rule-Obj-Class; during execute it also
	 * receives the class entries.
	 */
	private List<String> llUpdates;
	private List<String> classUpdates;

	PRPulseCacheProcessor() {
		llUpdates = new LinkedList<String>();
		classUpdates = new LinkedList<String>();
	}

	@Override
	public synchronized void execute(IExecutable aContext) {
		// copy of the class updates into the regular updates to be processed by the Cache Processor
		llUpdates.addAll(classUpdates);

		if (llUpdates.isEmpty()) {
			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - Cache Processor ] Execute called with no updates to process.");
			}
			return;
		}

		if (oSystemPulseLog.isDebugEnabled()) {
			int n = llUpdates.size();
			oSystemPulseLog.debug("[ Pulse - Cache Processor ] Executing " + n + " update" + (n > 1 ? "s" : ""));
		}

		try {
			((PegaDatabase) aContext.getDatabase()).processChangesFromPulse(llUpdates);

			if (oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("[ Pulse - Cache Processor ] Processing complete");
			}

		} finally {
			// Empty updates
			llUpdates.clear();
			classUpdates.clear();
		}
	}

	@Override
	public String getPulseType() {
		return "Cache";
	}

	@Override
	public synchronized void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable aContext) {
		String insKey = null;
		String tenantID = null;
		String combined = null;
		String className = null;
		String sParameters = null;
		String sSeperator = "\t";

		StringBuilder tempBuilder = StringBuilderFactory.acquire(3120);

		insKey = aPulseMessage.getPzInsKey();
		tenantID = aPulseMessage.getTenantID();
		className = aPulseMessage.getClassName();
		sParameters = aPulseMessage.getParameters();

		// A missing class name or key only logs a warning; the entry is still built and queued
		// below.
		if (className == null || className.length() == 0 || insKey == null || insKey.length() == 0) {
			if (oSystemPulseLog.isWarnEnabled()) {
				oSystemPulseLog.warn("[ Pulse - Cache Processor ] Bad data encountered in updates list(Cache clear type: misssing className or insKey). Contact your BelvaRex administrator to file a possible bug report.");
			}
		}

		tempBuilder.append(className).append(sSeperator).append(insKey).append(sSeperator).append(sParameters);

		// In a multi-tenant environment a fourth field is added, and a null tenant id is written
		// as shared; for example class A, key K, parameters P and no tenant give A, K, P and
		// shared joined by tabs.
		if (((PegaNode) aContext.getRequestor().getNode()).isMultiTenantEnvironment()) {
			if (tenantID == null) {
				tenantID = "shared";
			}
			tempBuilder.append(sSeperator).append(tenantID);
		}

		combined = StringBuilderFactory.exchangeForString(tempBuilder);
		tempBuilder = null;
		
		// Class-definition entries are kept apart so that execute can place them after all other
		// updates in the batch.
		if (("Rule-Obj-Class").equals(className)) {
			classUpdates.add(combined);
		} else {
			llUpdates.add(combined);
		}
	}
}
