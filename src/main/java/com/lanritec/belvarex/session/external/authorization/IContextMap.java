package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The context map stores a map of context names to source names, for use in
 * context resolution.
 * 
 */
public interface IContextMap {
	/**
	 * Registration string for the module version.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IContextMap.java 44551 2013-01-25 01:54:07Z CaseyReed $");

	/**
	 * Name lookup is scoped by tenant.
	 */
	String getString(String iName, TenantIdentifier iTenantID);
    /**
     * Context config is looked up by access group alone, with no tenant argument, although the
     * returned tuple carries a tenant ID.
     */
    ContextConfigTuple getContextConfig(String iAccessGroup);
}
