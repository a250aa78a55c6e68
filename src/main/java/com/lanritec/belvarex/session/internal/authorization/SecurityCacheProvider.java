/*
 * Keeps one shared set of security caches in static fields and hands them out through getters, so
 * every instance of the provider serves the same caches. initialize loads them at startup, running
 * each group of steps in its own try/catch so one failure is logged and the other groups still
 * run. noteChange handles a change saved on this node and pulseChange a change announced from
 * another node; both dispatch on the changed instance's pxObjClass to the matching cache. The
 * enableABAC flag is shared state: it is changed only through the synchronized updateABACSetting,
 * and when it flips both policy caches are cleared.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.GlobalTrustStoreCache;
import com.lanritec.belvarex.session.external.authorization.IPropertyReadPolicyCache;
import com.lanritec.belvarex.session.external.authorization.IRoleNameCache;
import com.lanritec.belvarex.session.external.authorization.ISecurityCacheProvider;
import com.lanritec.belvarex.session.external.authorization.ISecurityPolicyCache;
import com.lanritec.belvarex.session.external.authorization.KeyStoreCache;
import com.lanritec.belvarex.session.external.authorization.OAuth2ClientCache;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthServiceCache;
import com.lanritec.belvarex.session.internal.mgmt.SecurityEventLogger;
import com.lanritec.belvarex.session.internal.mgmt.authentication.ConstellationURLUtils;
import com.lanritec.belvarex.session.internal.mgmt.util.CSPUtil;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;
import com.lanritec.belvarex.session.internal.security.PegaDeserializationFilter;
import com.lanritec.belvarex.session.internal.security.cbac.ClientBasedAccessPolicyCache;

import java.util.Iterator;

/**
 * @exclude 
 */

public class SecurityCacheProvider implements ISecurityCacheProvider {
	

	private static final String       VERSION = ModuleVersion.register("$Id: SecurityCacheProvider.java $");; 
	private static final LogHelper oLog = new LogHelper(SecurityCacheProvider.class);
	/**
	 * Joins tenant, class and action in the keys built by initializePolicyCache, for example
	 * tenant t1, class Work-A and action Read give t1:Work-A:Read before uppercasing.
	 */
	private static final String KEY_DELIMITTER = ":";

	/**
	 * These caches are static, so they live for the whole class lifetime and are shared by every
	 * provider instance and every thread.
	 */
	private static final ISecurityPolicyCache rowLevelSecurityPolicyCache = new SecurityPolicyCacheImpl();
	private static final IPropertyReadPolicyCache propertySecurityPolicyCache = new PropertyReadPolicyCacheImpl();
	private static final KeyStoreCache keystoreCache = new KeyStoreCacheImpl();
	/**
	 * Fetched from the integration engine while the class initializes; the cast needs that engine
	 * to be a PRIntegrationEngineProvider, otherwise class initialization fails with a
	 * ClassCastException.
	 */
	private static final OAuth2ClientCache oAuth2ClientCache = ((PRIntegrationEngineProvider) PREngineProvider
			.getIntegrationEngine()).getOauth2ClientCache();
	private static final IAuthServiceCache<String, ClipboardPage> authServiceCache = new AuthServiceCache<>();
	private static final IRoleNameCache roleNameCache = new RoleNameCacheImpl();
	/**
	 * Starts as true until updateABACSetting reads the system setting; volatile so isABACEnabled
	 * sees writes from other threads without taking the lock.
	 */
	private static volatile boolean enableABAC = true;
	
    /**
     * get Row level Security Policy Cache
     * @return ISecurityPolicyCache
     */
	@Override
	public ISecurityPolicyCache getRowLevelSecurityCache() {
		return rowLevelSecurityPolicyCache; 
	}

	/**
	 * 
	 * @return IRoleNameCache
	 */
	@Override
	public IRoleNameCache getRoleNameCache() {
		return roleNameCache;
	}

	/**
     * get Property Level Security Policy Cache
     * @return IPropertyReadPolicyCache
     */
	@Override
	public IPropertyReadPolicyCache getPropertySecurityCache() {
		return propertySecurityPolicyCache;
	}

	/**
	 * Returns the keystore cache
	 * 
	 * @return Returns the keystore cache
	 */
	@Override
	public KeyStoreCache getKeystoreCache() {
		return keystoreCache;
	}
	/**
	 * Get global truststore cache
	 * @return GlobalTrustStoreCache
	 */
	@Override
	public GlobalTrustStoreCache getGlobalTrustStoreCache() {
		// Not held in a field like the other caches; the instance is looked up on every call.
		return GlobalTrustStoreCacheImpl.getInstance();
	}
	/**
	 * Return AuthServiceCache
	 */
	@Override
	public IAuthServiceCache<String, ClipboardPage> getAuthServiceCache() {
		return authServiceCache;
	}

	/**
	 * Loads the cache objects in memory
	 * 
	 * @param prThread
	 *            The current thread
	 */
	@Override
	public void initialize(PRThread prThread) {
		
		// Initialize internal security caches
		try {
			// Runs first and alone so a key cache failure is only logged and the remaining steps
			// still run.
			PREngineProvider.getExec().getKeyCacheManager().initializeCache(prThread);
		} catch (Exception ex) {
			oLog.error("Failed to initialize CDK cache", ex);
		}
		
		try {
			PegaDeserializationFilter.getDeserializationFilter().updateGadgetClassSet(prThread);
		} catch (Exception ex) {
			oLog.error("Failed to updateGadgetClassSet ", ex);
		}
		
		// These steps share one try, so an exception escaping one of them skips the rest of this
		// block. computeJavaInjectionRegEx and initializePolicyCache catch their own exceptions
		// and so never abort it. updateABACSetting runs before the policy load, and its
		// changed/unchanged result is ignored here, so startup never clears the caches.
		try {
			computeJavaInjectionRegEx();
			updateABACSetting(); 				// cache and update the EnableABAC setting
			initializePolicyCache(prThread); 	// preloading Rule-Access-Policy instances into property security cache
			initializeSecuredPropertyInfoCache(prThread);	
			
			CSRFUtil.getInstance().initConfiguration();
			ConstellationURLUtils.getInstance().initConfiguration();
		} catch (Exception ex) {
			oLog.error("Failed to initialize ABAC caches", ex);
		}
		
		/* Initialize cors cache */
		String tenantName = ((IPRRequestor) prThread.getRequestor()).getTenantName();
		// The CORS cache and the security event logger are both loaded for the tenant name read
		// from the requestor just above.
		try {
			PREngineProvider.getExec().getCorsPolicyCache().initializeCache(prThread, tenantName);
		} catch (Exception ex) {
			oLog.error("Failed to initialize CORS cache", ex);
		}
	
		// Initialize security event logging settings cache			
		try {
			SecurityEventLogger.getInstance().initializeCache(prThread, tenantName);			
		} catch (Exception ex) {
			oLog.error("Failed to initialize SecurityEventLogger cache", ex);
		}
		
		// Initialize authentication service cache
		try {
			authServiceCache.initialize(prThread);
		} catch (Exception ex) {
			oLog.error("Failed to initialize authServiceCache cache", ex);
		}		
	}


	/**
	 * Wraps the static regex computation so a failure is logged here and the rest of the ABAC
	 * block in initialize still runs.
	 */
	private void computeJavaInjectionRegEx() {
		try {
			JavaInjectionHandlerImpl.computeJavaInjectionRegEx();
		} catch (Exception ex) {
			oLog.error("Failed to compute Java injection regular expression ", ex);
		}		
	}

	/**
	 * Preload all properties marked for Encryption/redaction into SecurityCache
	 * @param prThread
	 */
	private void initializeSecuredPropertyInfoCache(PRThread prThread) {			
		// Casts the PRThread to IPRThread, so the thread passed to initialize must have that
		// runtime type.
		propertySecurityPolicyCache.loadSecuredPropertiesInSystem((IPRThread)prThread);
	}

	
	/**
	 * Part of Pre-Load: Load all the instances of rule type Rule-Access-Policy in the system into cache.
	 * @param prThread
	 */
	private void initializePolicyCache(PRThread prThread) {
		
		try {
			
			// create a temporary page and add prepared values
			ClipboardPage tempPage = prThread.createPage("Code-Pega-List", "TempPage");
			tempPage.putString("pyMaxRecords", "0");
			
			// The query returns each distinct class and action pair of policy instances. The
			// placeholder refers to the page named TempPage, the name given to createPage above,
			// and its prepared value 1 is set on the next lines before executeRDB runs.
			StringBuilder sqlBuf = new StringBuilder();
			sqlBuf.append("select distinct ");
			sqlBuf.append("pyClassName as \"pyClassName\",");
			sqlBuf.append("pyActionName as \"pyActionName\"");
			sqlBuf.append(" from ");
			sqlBuf.append("{CLASS:Rule-Access-Policy}");
			sqlBuf.append(" where pxobjclass =");
			sqlBuf.append("{TempPage.pyPreparedValues(1)}");
			tempPage.putString(".pyPreparedValues(1)", "Rule-Access-Policy");

			String sql = sqlBuf.toString();			
			
			// Describes how the two selected columns map to properties of the policy class: one
			// mapping entry is added to pyMapping for pyClassName and then, after renaming, for
			// pyActionName.
			ClipboardPage mappingPage = prThread.createPage("Embed-ReportMapping", "");
			mappingPage.putString(".pyClassName", "Rule-Access-Policy");
			mappingPage.putString(".pyPropertyName", "pyClassName");
			tempPage.getProperty(".pyMapping").add(mappingPage);
			mappingPage.putString(".pyPropertyName", "pyActionName");
			tempPage.getProperty(".pyMapping").add(mappingPage);		
											
			// executeRDB places its rows in pxResults on tempPage, which the loop below reads.
			prThread.getDatabase().executeRDB( sql, tempPage );
			Iterator iter = tempPage.getProperty("pxResults").iterator();
			ClipboardPage policyPage = null;
			String action;
			String tenantName = ((IPRRequestor) prThread.getRequestor()).getTenantName();
			// Default action for a row without pyActionName.
			action = "Read";
			while (iter.hasNext()) {
				String key = "";
				policyPage = ((ClipboardProperty) iter.next()).getPageValue();
				String className = policyPage.getString(".pyClassName");
				// A null or empty pyActionName reuses the action of the previous row, or Read for
				// the first row. For example, rows (Work-A, PropRead) then (Work-B, empty) give
				// Work-B the action PropRead.
				action = (policyPage.getString(".pyActionName")!= null && !policyPage.getString(".pyActionName").isEmpty()) ? policyPage.getString(".pyActionName") : action;
				
				// Tenant, class and action joined by colons; uppercased when added, so tenant t1,
				// class Work-A and action Read is stored as T1:WORK-A:READ.
				key = tenantName + SecurityCacheProvider.KEY_DELIMITTER + className + SecurityCacheProvider.KEY_DELIMITTER + action;
				// add each instance to the property security cache 
				if (action.equalsIgnoreCase("PropRead")) {
					// Only PropRead, in any case, goes to the property cache; every other action,
					// PropEncrpt included, goes to the row-level cache.
					propertySecurityPolicyCache.addClassToCache(key.toUpperCase());
				}
				else {
					rowLevelSecurityPolicyCache.addClassToCache(key.toUpperCase());
				}				
			}
			// Reached only after all rows are added, so on an exception the tenant is not marked
			// as preloaded.
			addTenantToPolicyCache(tenantName);
		}
		catch (com.lanritec.belvarex.pub.database.DatabaseException dbException ) {
			// On a database error both policy caches are cleared. Any other exception is only
			// logged below, and the entries added before the failure stay in the caches.
			oLog.error("Caught db exception while loading ABAC (Rule-Access-Policy) policies during preload, message : " + dbException.getMessage());
			oLog.error("Exception occured while looking for policies , So clearing cache");
			clearPolicyCache((IPRThread) prThread);
		}
		catch (Exception ex) {
			oLog.error("Caught exception while loading ABAC (Rule-Access-Policy) policies during preload, message : " + ex.getMessage());
		}
	}


	/**
	 * Add tenant entry to Security policy caches to specify that policy instances have been loaded into memory for this tenant
	 * @param tenantName
	 */
	private void addTenantToPolicyCache(String tenantName) {
		// Both caches record the tenant, so each can tell that its policy instances for that
		// tenant are already in memory.
		propertySecurityPolicyCache.addToPreloadedTenants(tenantName);
		rowLevelSecurityPolicyCache.addToPreloadedTenants(tenantName);
	}


	/**
	 * Receive notifications of changed instances and update the matching security caches.
	 * 
	 * @param aKeys
	 *            keys of the changed instance
	 */
	@Override
	public void noteChange(ClipboardPage aKeys, boolean aDeleteFromDatabase, IPRThread prThread) {
		// Types are compared ignoring case, and a type that matches no branch is ignored.
		// Data-Admin-System-Settings appears in three branches, so the
		// EnableAttributeBasedSecurity purpose is tested first, then the CSRF prefix, then allowed
		// activities.
		String type = aKeys.getString("pxObjClass");
		if ("Rule-Access-Policy".equalsIgnoreCase(type)) {
			// The action must be non-null, since a null pyActionName throws NullPointerException
			// on the comparison below.
			String action = aKeys.getString(".pyActionName"); 
			if (action.equalsIgnoreCase("PropRead")) {				
				propertySecurityPolicyCache.noteChange(aKeys, aDeleteFromDatabase, prThread);				
			}
			else {
				rowLevelSecurityPolicyCache.noteChange(aKeys, aDeleteFromDatabase, prThread);
			}
			// A PropEncrpt policy goes to the row-level cache through the else above and also to
			// the client-based access cache here.
			if (action.equalsIgnoreCase("PropEncrpt")) {
				ClientBasedAccessPolicyCache.getInstance().noteChange(aKeys, prThread);
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug(type + "instance with action:" + action + "updated.So updating cache in this system");
			}
		} 
		else if ("Data-Admin-Security-Keystore"
				.equalsIgnoreCase(type)) {
			// The keystore cache gets null in place of a thread.
			keystoreCache.noteChange(aKeys, null);
		} else if ("System-DataEncryption-Keys".equalsIgnoreCase(type)) {				
			PREngineProvider.getExec().getKeyCacheManager().noteChange(aKeys, prThread);			
		} else if ("System-DataEncryption-CDK".equalsIgnoreCase(type)) {
			PREngineProvider.getExec().getKeyCacheManager().noteChange(aKeys, prThread);
		} else if ("Data-Admin-System-Settings".equalsIgnoreCase(type) && "EnableAttributeBasedSecurity".equalsIgnoreCase(aKeys.getString(".pyPurpose")))  {
			// The policy caches are cleared only when updateABACSetting reports that the flag
			// actually flipped.
			if (SecurityCacheProvider.updateABACSetting()) {
				// clear policy cache only when the ABAC setting changed
				clearPolicyCache(prThread);
			}
		} else if ("Rule-Access-Role-Name".equalsIgnoreCase(type)) {
			roleNameCache.noteChange(aKeys, aDeleteFromDatabase, prThread);
		} else if ("Data-Admin-Security-SecurityEventConfig".equalsIgnoreCase(type)) {
			SecurityEventLogger.getInstance().loadSecEventLogSettings(prThread, aKeys);
		} else if ("Data-Admin-Security-CORSPolicy".equalsIgnoreCase(type) || "Data-Admin-Security-CORSEndpoint".equalsIgnoreCase(type)) {
			// The tenant comes from the current requestor, not from the changed keys.
			String tenantName = prThread.getRequestor().getTenantName();
			PREngineProvider.getExec().getCorsPolicyCache().updateCache(aKeys, tenantName, type, aDeleteFromDatabase);
		} else if("Data-Admin-AuthService".equalsIgnoreCase(type)) {
			authServiceCache.noteChange(aKeys, prThread);
		} else if ("Data-Admin-System-Settings".equalsIgnoreCase(type) && "Pega-Engine".equalsIgnoreCase(aKeys.getString("pyOwner"))
				&& aKeys.getString("pyPurpose").toLowerCase().startsWith("security/csrf/")) {
			CSRFUtil.getInstance().noteChange(aKeys, aDeleteFromDatabase, prThread);
		} else if ("Data-Admin-System-Settings".equalsIgnoreCase(type) && "Pega-Engine".equalsIgnoreCase(aKeys.getString("pyOwner"))
				&& "security/accessControl/allowedActivities".equalsIgnoreCase(aKeys.getString("pyPurpose"))) {
			ConstellationURLUtils.getInstance().loadActivities();
		} else if ("System-DeserializationInformation".equalsIgnoreCase(type)) {
			// Turns on security-event logging for the filter before reloading its class set; the
			// pulse path reloads without setting this flag.
			PegaDeserializationFilter.setLogSecurityEvent(true);
			PegaDeserializationFilter.getDeserializationFilter().updateGadgetClassSet(prThread);
		} else if ("Rule-Access-Clientdata".equalsIgnoreCase(type)) {
			ClientBasedAccessPolicyCache.getInstance().noteChange(aKeys, prThread);
		} else if ("Data-Admin-Security-Certificate".equalsIgnoreCase(type)) {				
			GlobalTrustStoreCacheImpl.getInstance().noteChange(aKeys, prThread.getPublicAPI());			
		} else if ("Rule-Access-CSP".equalsIgnoreCase(type)) {
			CSPUtil.noteChange(aKeys, prThread);
		} else if ("Data-Admin-Security-OAuth2-RegisteredApplication".equalsIgnoreCase(type)) {
			oAuth2ClientCache.noteChange(aKeys);
		}
	}

	/**
	 * Receive a pulse that there has been a change to the specified
	 * database table.
	 * @param aKeys the description of the changed table 
	 */
	@Override
	public void pulseChange(StringMap aKeys, IPRThread prThread) {
		// Counterpart of noteChange for changes announced by another node, with the keys given as
		// a StringMap. It differs in a few places: the ABAC branch reads pyPurpose without a
		// leading dot, the security event settings reload with null keys, and the key cache branch
		// also covers the SysDataEncryption CDK and CMK types.
		String type = aKeys.getString("pxObjClass");
			
		// a policy instance is added to the property or row level cache depending on its action
		if ("Rule-Access-Policy".equalsIgnoreCase(type)) {
			// Uppercasing changes only the text logged below, because every comparison on action
			// ignores case.
			String action = aKeys.getString("pyActionName").toUpperCase();
			if (action.equalsIgnoreCase("PropRead")) {				
				propertySecurityPolicyCache.pulseChange(aKeys,prThread);				
			}
			else 					
				rowLevelSecurityPolicyCache.pulseChange(aKeys, prThread);
			if (action.equalsIgnoreCase("PropEncrpt"))
				ClientBasedAccessPolicyCache.getInstance().pulseChange(aKeys, prThread);
			
			// Unlike noteChange, this message is built even when debug logging is off.
			oLog.debug(type + "instance with action:" + action + "updated in another system.So updating cache in this system");
		}
		else if ("Data-Admin-Security-Keystore".equalsIgnoreCase(type)) {
			keystoreCache.pulseChange(aKeys, null);
		} else if ("System-DataEncryption-Keys".equalsIgnoreCase(type)) {
			PREngineProvider.getExec().getKeyCacheManager().pulseChange(aKeys, prThread);
		} else if ("System-DataEncryption-CDK".equalsIgnoreCase(type)
				|| "System-SysDataEncryption-CDK".equalsIgnoreCase(type)
				|| "System-SysDataEncryption-CMK".equalsIgnoreCase(type)) {
			oLog.debug(type + " instance" + " was updated in another system. So updating cache in this system");
			PREngineProvider.getExec().getKeyCacheManager().pulseChange(aKeys, prThread);
		} else if ("Data-Admin-System-Settings".equalsIgnoreCase(type) && "EnableAttributeBasedSecurity".equalsIgnoreCase(aKeys.getString("pyPurpose")))  {
			if (SecurityCacheProvider.updateABACSetting()) {
				// clear policy cache only when the ABAC setting changed
				clearPolicyCache(prThread);
			}
			
		} else if ("Data-Admin-Security-SecurityEventConfig".equalsIgnoreCase(type)) {
			SecurityEventLogger.getInstance().loadSecEventLogSettings(prThread, null);		
		} else if ("Rule-Access-Role-Name".equalsIgnoreCase(type)) {
			roleNameCache.pulseChange(aKeys,prThread);
		} else if ("Data-Admin-Security-CORSPolicy".equalsIgnoreCase(type) || "Data-Admin-Security-CORSEndpoint".equalsIgnoreCase(type)) {
			String tenantName = prThread.getRequestor().getTenantName();
			PREngineProvider.getExec().getCorsPolicyCache().reloadCache(prThread, tenantName, aKeys);
		} else if ("Data-Admin-AuthService".equalsIgnoreCase(type)) {
			authServiceCache.pulseChange(aKeys, prThread);
		} else if ("Data-Admin-System-Settings".equalsIgnoreCase(type) && "Pega-Engine".equalsIgnoreCase(aKeys.getString("pyOwner"))
				&& aKeys.getString("pyPurpose").toLowerCase().startsWith("security/csrf/")) {
			CSRFUtil.getInstance().pulseChange(aKeys, prThread);
		} else if ("Data-Admin-System-Settings".equalsIgnoreCase(type) && "Pega-Engine".equalsIgnoreCase(aKeys.getString("pyOwner"))
				&& "security/accessControl/allowedActivities".equalsIgnoreCase(aKeys.getString("pyPurpose"))) {
			ConstellationURLUtils.getInstance().loadActivities();
		} else if ("System-DeserializationInformation".equalsIgnoreCase(type)) {
			PegaDeserializationFilter.getDeserializationFilter().updateGadgetClassSet(prThread);
		} else if (("Rule-Access-Clientdata").equalsIgnoreCase(type)) {
			ClientBasedAccessPolicyCache.getInstance().pulseChange(aKeys, prThread);
		} else if ("Data-Admin-Security-Certificate".equalsIgnoreCase(type)) {				
			// Certificate changes from another node go through the same noteChange as local ones.
			GlobalTrustStoreCacheImpl.getInstance().noteChange(aKeys, prThread.getPublicAPI());			
		} else if ("Rule-Access-CSP".equalsIgnoreCase(type)) {
			CSPUtil.pulseChange(aKeys, prThread);
		} else if ("Data-Admin-Security-OAuth2-RegisteredApplication".equalsIgnoreCase(type)) {
			oAuth2ClientCache.pulseChange(aKeys);
		}
	}
	
	/** Clear the property and row level policy caches.
	 * @param prThread
	 */

	
	private void clearPolicyCache(IPRThread prThread) {		
		// Clears the property cache first, then the row-level cache.
		propertySecurityPolicyCache.clearCache( prThread );
		rowLevelSecurityPolicyCache.clearCache( prThread);
	}
	
	

	/**
	 * Test the existence of security policies.
	 * @param aTools
	 * @return
	 */
	@Override
	public boolean doesSystemHavePolicies(PublicAPI aTools)
	{
		// True only when both caches report policies; the && short-circuits, so the property cache
		// is not asked when the row-level cache returns false.
		return (rowLevelSecurityPolicyCache.doesSystemHavePolicies(aTools) && propertySecurityPolicyCache.doesSystemHavePolicies(aTools));
	}

	/**
	 * Initialize the system CDK cache; failures are logged.
	 * 
	 * @param prThread
	 */
	@Override
	public void initializeSystemCDKCache(PRThread prThread) {
		try {
			// Failures are logged and not rethrown, so callers carry on without the system CDK
			// cache.
			PREngineProvider.getExec().getKeyCacheManager().initializeSystemCDKCache(prThread);
		} catch (Exception ex) {
			oLog.error("Exception in initializing SystemCDKCache", ex);
		}
	}

	@Override
	public OAuth2ClientCache getOauth2ClientCache() {
		return oAuth2ClientCache;
	}
	
	/**
	 * Reads the volatile flag without locking; it returns true until a setting of false has been
	 * read.
	 */
	public static boolean isABACEnabled() {
		return enableABAC;
	}
	

	/**
	 * Synchronized on the class, so calls from initialize, noteChange and pulseChange cannot
	 * interleave the read and compare. The flag becomes false only when the dynamic setting is
	 * false ignoring case; any other value, null included, gives true. It returns whether the
	 * value changed: with the flag true and the setting FALSE, it stores false and returns true,
	 * so the caller clears the policy caches.
	 */
	private static synchronized boolean updateABACSetting() {
		boolean currentValue = enableABAC;
		if ("false".equalsIgnoreCase(PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "EnableAttributeBasedSecurity"))) {
			enableABAC = false;
		} else {
			enableABAC = true;
		}
		
		return (currentValue != enableABAC);
	}
}
