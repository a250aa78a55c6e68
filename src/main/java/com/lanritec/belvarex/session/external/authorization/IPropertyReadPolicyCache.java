/*
 * Declares a cache of security policies for classes and properties. Lookups take a class name,
 * action data and usually a tenant ID, with a PublicAPI for context. Tenants can be recorded as
 * preloaded, and secured property names can be added per tenant. Change hooks take either a
 * changed clipboard page or a StringMap of changed options.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Set;

public interface IPropertyReadPolicyCache
{
	public static final String VERSION = ModuleVersion.register("$Id: IPropertyReadPolicyCache.java $");
	
	public void clearCache(IPRThread iThread);
	public void addClassToCache(String iClassName);
	public void addToPreloadedTenants(String tenantId);
	public void addToPreloadedTenantsForSecuredProperties(String tenantId);
	
	/**
	 * The boolean states whether the changed page is being applied; the same shape is used by the
	 * role name cache and the security cache provider.
	 */
	public void noteChange(ClipboardPage iChangedCacheEntry, boolean iIsApplying,IPRThread iChangedThread);
	public void pulseChange(StringMap iChangedOptions, IPRThread iChangedThread);

	boolean doesSystemHavePolicies(PublicAPI iChangedPublicAPI);
    public List<SecurityAccessPolicyInfo> getClassActionPolicies(String iClassName, String iActionData, PublicAPI iPublicAPI);
    public String getNearestAncestorClassWithPolicy(String iClassName, String iActionData, PublicAPI iPublicAPI);

    /**
     * Both this method and isPropertySecuredInSystem below take the same four arguments, so
     * callers can switch between them.
     */
    public boolean isPropertySecured(String className, String actionData, String tenantID, PublicAPI changedPublicAPI);
    /**
     * Returns a clipboard page rather than a flag, so the masking options come back as page
     * properties.
     */
    public ClipboardPage getMaskingOptionsForProperty(String className, String actionData, String tenantID, PublicAPI changedPublicAPI);

    /**
     * The secured properties come in a Set, so each entry for a tenant occurs at most once.
     */
    public void addSecuredPropertyInfo(String tenantID, Set<String> securedpropertyInfo);
    public boolean isPropertySecuredInSystem(String className, String actionData, String tenantID, PublicAPI changedPublicAPI);
	public void loadSecuredPropertiesInSystem(IPRThread iThread);
}
