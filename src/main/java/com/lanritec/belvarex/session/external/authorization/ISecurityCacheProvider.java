/*
 * Gives one access point to the security caches: row-level policies, property read policies, key
 * stores, the global trust store, role names, auth services and OAuth2 clients. It also declares
 * change hooks, system initialization and a system-wide policy check.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthServiceCache;

/**
 * Provides access to the security caches.
 */
public interface ISecurityCacheProvider
{
	public static final String  VERSION = ModuleVersion.register("$Id: ISecurityCacheProvider.java $");
    public ISecurityPolicyCache getRowLevelSecurityCache(); 
    
    public IPropertyReadPolicyCache getPropertySecurityCache();
    
    public KeyStoreCache getKeystoreCache(); 
    
    public GlobalTrustStoreCache getGlobalTrustStoreCache();
    
    /**
     * Takes the changed page and whether it is being applied, the same parameters as the role name
     * cache's noteChange.
     */
    public void noteChange(ClipboardPage page,
    		               boolean isApplyOperation,
    		               IPRThread thread) ;
    
    public void pulseChange(StringMap changedOptions, IPRThread thread) ;
    
    public void initialize(PRThread thread) ;
    
    /**
     * Takes the same PublicAPI argument as the property read policy cache's method of the same
     * name.
     */
    public boolean doesSystemHavePolicies(PublicAPI iChangedPublicAPI);

	/**
	 * AccessRole reaches this cache through the engine's exec object to look up the dependents of
	 * each role.
	 */
	public IRoleNameCache getRoleNameCache() ;

    public IAuthServiceCache<String, ClipboardPage> getAuthServiceCache();

    public void initializeSystemCDKCache(PRThread publicAPIThread);
    
    public OAuth2ClientCache getOauth2ClientCache();
}
