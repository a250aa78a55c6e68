package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Supplies the tenant id for the current context.
 */
public interface ClassMapTenantIdProvider
{
	String VERSION = ModuleVersion.register("$Id: ClassMapTenantIdProvider.java 207693 2016-08-11 23:17:59Z tclark $");

	/**
	 * @return The tenant identifier currently in context.
	 */
	public String tenantId();
}
