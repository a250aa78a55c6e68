/*
 * Read-only view of one subscription, exposing its identifier, owning tenant and a class name as
 * strings.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ISubscription {
	
	static final String VERSION = ModuleVersion.register("$Id: ISubscription.java 207033 2016-08-05 08:35:45Z JaneSample $");

	public String getSubscriptionId();
	public String getTenantId();
	public String getClassName();
}
