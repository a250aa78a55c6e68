package com.lanritec.belvarex.integration.engine.internal.services.oauth2.cxf;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.util.OAuth2Utils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.OAuth2ClientCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-tenant cache of OAuth2 client registration pages, keyed "tenantId:clientId", with a second
 * map from "tenantId:profileName" in lower case to client id. Both maps are concurrent, so lookups
 * need no locking; entries are removed only through note or pulse change notifications.
 */
public class OAuth2ClientCacheImpl implements OAuth2ClientCache {
	
	private static final String VERSION = ModuleVersion.register("$Id: OAuth2ClientCacheImpl.java 161072 2020-04-21 08:47:29Z DevUserFour $");
	
	public static final String PEGAAPP_PREFIX="PegaApp_";
	public static final String TENANT_KEY_DELIMITER = ":";
	private static LogHelper oLog = new LogHelper(OAuth2ClientCacheImpl.class);
	
	/**
	 * Shared instance returned by getInstance; the public constructor still allows separate
	 * caches.
	 */
	private static OAuth2ClientCacheImpl gInstance = new OAuth2ClientCacheImpl();
	
	protected Map<String, ClipboardPage> mClientCache;
	protected Map<String, String> mClientProfileCache;

	/**
	 * Instantiates a new o auth 2 client cache impl.
	 */
	public OAuth2ClientCacheImpl(){

		mClientCache = new ConcurrentHashMap<String, ClipboardPage>();
		mClientProfileCache = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static OAuth2ClientCache getInstance(){
		return gInstance;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.authorization.OAuth2ClientCache#getClientRegistrationRecord(com.lanritec.belvarex.pub.runtime.PublicAPI, java.lang.String)
	 */
	@Override
	public ClipboardPage getClientRegistrationRecord(PublicAPI tools, String clientId){

		// Generate Tenant qualified key to fetch record from cache

		String tenantQualifiedclientId = getTenantQualifiedKey(clientId);

		// try to fetch the record from cache using tenant and Client id.
		ClipboardPage clientRegistrationPage = mClientCache.get(tenantQualifiedclientId);

		// The cache key holds the clientId exactly as passed, but the database match ignores case,
		// so a differently cased id misses the cache every time and goes back to the database.
		if(clientRegistrationPage != null) {
			if (oLog.isDebugEnabled()) oLog.debug("Fetch client Registration from cache for key = %s", clientId);
		} else {
			// if not available in ccache, try to load from DB and put the record
			// in cache
			oLog.debug("Unable to load from cache for clientId " + clientId + ". Hence fetching instance from database.");
			clientRegistrationPage = loadClientRecordFromDBByClientID(tools, clientId);
			if(clientRegistrationPage != null){
				// put record in Cache as well
				putClientRegistrationRecordInCache(clientRegistrationPage);
			} else {
				oLog.error("Unable to fetch clientPage from DB. Given clientId "+clientId+" is invalid");
			} 
		}
		
		if (oLog.isDebugEnabled()){
			// print cache content
			oLog.debug ("*** OAUth2Client Cache content at the end of getClientRegistrationRecord ***");
			oLog.debug ("Keys available in ClientProfileCache" + mClientProfileCache.entrySet().toString());
			oLog.debug ("Keys available in ClientCache" + mClientCache.keySet().toString());
		}
		return clientRegistrationPage;
	}

	/**
	 * Load client details from the database (By Client ID)..
	 *
	 * @param tools the public api
	 * @param clientId the client id
	 * @return the client instance
	 */
	private ClipboardPage loadClientRecordFromDBByClientID(PublicAPI tools, String clientId){

		ClipboardPage clientPage = null;

		List<String> properties = getClientInstanceProperties();
		Map filterProp = new HashMap();
		filterProp.put("pxObjClass", "Data-Admin-Security-OAuth2-RegisteredApplication");
		filterProp.put("pyClientID", clientId);

		ClipboardPage resultPage = OAuth2Utils.getInstanceList(tools, "Data-Admin-Security-OAuth2-RegisteredApplication",
				properties, filterProp);

		// iterate through results and get the clientPage
		ClipboardProperty resultProp = resultPage.getProperty("pxResults");
		// An empty pxResults leaves clientPage null.
		for(Iterator instanceItr = resultProp.iterator(); instanceItr.hasNext();){
			ClipboardProperty prop = (ClipboardProperty) instanceItr.next();
			clientPage = prop.getPageValue();
			if(clientPage != null && clientId.equalsIgnoreCase(clientPage.getString("pyClientID"))){
				oLog.debug("Successfully fetched Client Application Instance for clientID : " + clientId );
				break; // we found the correct clientID, Stop processing further
			}
		}

		return clientPage;
	}
	
	/**
	 * Gets the client instance properties.
	 *
	 * @return the client instance properties
	 */
	private List<String> getClientInstanceProperties(){
		List<String> properties = new ArrayList<String>();
		properties.add("pyClientID");
		properties.add("pyClientSecret");
		properties.add("pyOperatorContext");
		properties.add("pyAccessGroup");
		properties.add("pyTokenLifetime");
		properties.add("pyAuthCodeGrantLifetime");
		properties.add("pyUserIdentifier");
		properties.add("pyGrantTypes");
		properties.add("pyOAuth2GrantTypes");
		properties.add("pyRefreshTokenLifetime");
		properties.add("pyTokenProfile");
		properties.add("pyRedirectURIList");
		properties.add("pyEnablePKCE");
		properties.add("pxInstanceCreatedVersion");
		properties.add("pyOAuth2ClientType");
		properties.add("pyRefreshTokenOptions");
		properties.add("pyUseIdpSessionExpiry");
		return properties;
	}

	/**
	 * Put the client registration record in cache. Creates unique client
	 * registration record using the tenant Id.
	 *
	 * @param clientRegistration the client registration
	 */
	private void putClientRegistrationRecordInCache(ClipboardPage clientRegistration){

		if(mClientCache == null) {
			return;
		}
		
		String clientIdFromInstance = clientRegistration.getString("pyClientID");
		String clientIdkey = getTenantQualifiedKey(clientIdFromInstance);
		// A page with no profile name still gets a profile entry, keyed on the tenant prefix plus
		// whatever getString returns.
		String profileNameKey = getTenantQualifiedKey(String.valueOf(clientRegistration.getString("pyProfileName")).toLowerCase());
		
		oLog.debug("Insert clientPage into cache with key = %s", clientIdkey);
		mClientCache.putIfAbsent(clientIdkey, clientRegistration);
		
		putclientIdinCache(profileNameKey, clientIdFromInstance);

	}
	
	/**
	 * Gets the client id associated with an application.
	 *
	 * @param publicAPI the public api
	 * @param applicationName the application name
	 * @return the client id from cache
	 */
	@Override
	public String getClientIdFromCache(PublicAPI publicAPI, String applicationName) {

		String clientId = null;
		String profileName = PEGAAPP_PREFIX + applicationName;

		clientId = mClientProfileCache.get(getTenantQualifiedKey(profileName.toLowerCase()));
		
		// Logs the key before lower-casing, so it can differ from the key actually looked up.
		if (oLog.isDebugEnabled()) oLog.debug("Fetch client ID from cache for key = %s", getTenantQualifiedKey(profileName));

		// On a miss the database is queried. A null result is not cached, so each call for an
		// unknown application goes back to the database.
		if (clientId == null){
			clientId = loadClientIDFromDBByProfileName(publicAPI, profileName);
		}
		if(oLog.isDebugEnabled()){
			// print cache content
			oLog.debug ("*** OAUth2Client Cache content at the end of getClientIdFromCache ***");
			oLog.debug ("Keys available in ClientProfileCache" + mClientProfileCache.entrySet().toString());
			oLog.debug ("Keys available in ClientCache" + mClientCache.keySet().toString());
		}
		return clientId;
	}
	
	/**
	 * Load the client ID corresponding to an application from DB.
	 *
	 * @param publicAPI
	 *            the public api
	 * @param profileName
	 *            the profile name
	 * @return the string
	 */
	private String loadClientIDFromDBByProfileName(PublicAPI publicAPI, String profileName) {

		ClipboardPage clientIdPage = null;
		String clientId = null;

		oLog.debug("Unable to load clientId from cache for the aplication : " + profileName + ". Fetching from database");

		StringMap clientProfileParams = new HashStringMap();
		clientProfileParams.putString("pxObjClass", "Data-Admin-Security-OAuth2-RegisteredApplication");
		clientProfileParams.putString("pyProfileName", profileName);

		try {
			// Opens the registration by pyProfileName. A DatabaseException is rethrown as an
			// unchecked PRRuntimeException, so callers get no null for a database failure.
			clientIdPage = publicAPI.getDatabase().open(clientProfileParams, false);
			if (clientIdPage != null){
				clientId = clientIdPage.getString("pyClientID");
				oLog.debug("Successfully fetched details from database. Storing in cache");
				putClientRegistrationRecordInCache(clientIdPage);
			}
		} catch (DatabaseException e) {
			oLog.error("Error Occurred while fetching clientId from database for application : " + profileName + ". Error message : " + e.getMessage());
			throw new PRRuntimeException("Error Occurred while fetching clientId from database for application : " + profileName + ". Error message : " + e.getMessage(), e);
		}

		return clientId;
	}
	
	/**
	 * Put clientid in cache.
	 *
	 * @param profileNameKey the profile name key
	 * @param clientId the client id
	 */
	private void putclientIdinCache(String profileNameKey, String clientId) {

		if(mClientProfileCache == null) return;

		oLog.debug("Insert client ID into cache with key = %s", profileNameKey);

		// The profile name part of the key is lower-cased by the caller, and both readers lower-case it before looking it up.
		mClientProfileCache.putIfAbsent(profileNameKey, clientId);
	}
	
	/**
	 * Gets the tenant qualified key.
	 *
	 * @param key the key
	 * @return the tenant qualified key
	 */
	private String getTenantQualifiedKey(String key){
		// Key form is tenantId + ":" + key, for example "t1:abc" for tenant "t1" and key "abc". It
		// depends on the current thread's engine session.
		return getTenantID() + TENANT_KEY_DELIMITER + key;
	}
	
	/**
	 * Gets the tenant id.
	 *
	 * @return the tenant id
	 */
	private String getTenantID() {
		return PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
	}

	/**
	 * <p> Called when a pxSaveDateTime flag is detected for a particular class. <p>
	 * <pre><code>
	 * public void noteChange(ClipboardPage aKeys) {
	 *   class = (String)aKeys.getString("pxObjClass");
	 * }
	 * </code></pre>
	 *
	 * @param aKeys Read only clipboard page containing keys that the notification function was
	 * registered for. A typical use is to have pxObjClass as one of the keys.
	*/
	@Override
	public void noteChange(ClipboardPage aKeys){
		
		if (oLog.isDebugEnabled()) oLog.debug("Received note change for: " + aKeys.getXML());
		handleNoteOrPulseChanges(aKeys.getString("pyProfileName"));
	}

	/**
	 * <p> Called when a pxCommitDateTime flag is detected for a particular class. <p>
	 * <pre><code>
	 * public void pulseChange(StringMap aKeys) {
	 *   class = (String)aKeys.getString("pxObjClass");
	 * }
	 * </code></pre>
	 *
	 * @param aKeys Read only StringMap containing keys that the notification function was
	 * registered for. A typical use is to have pxObjClass as one of the keys.
	*/
	@Override
	public void pulseChange(StringMap aKeys){
		

		if (oLog.isDebugEnabled()) oLog.debug("Received pulse change for: " + aKeys.toString());
		
		handleNoteOrPulseChanges(aKeys.getString("pyProfileName"));
	}
	
	/**
	 * Handle note or pulse changes for a cache entry with given profileName.
	 *
	 * @param profileName the profile name
	 */
	protected void handleNoteOrPulseChanges(String profileName){
		
		if (StringUtils.isNotBlank(profileName)) {
			profileName = profileName.toLowerCase(); // PegaApp_<..> converted to lowercase

			if (oLog.isDebugEnabled()){

				// print cache content
				oLog.debug("*** OAUth2Client Cache content during handleNoteOrPulseChanges ***");
				oLog.debug ("Keys available in ClientProfileCache" + mClientProfileCache.entrySet().toString());
				oLog.debug ("Keys available in ClientCache" + mClientCache.keySet().toString());
			}

			String tenantQualifiedProfileKey = null;
			String tenantQualifiedClientIdKey = null;
			String tenantID = null;

			// Removing entries while iterating is allowed because the ConcurrentHashMap iterator
			// does not throw ConcurrentModificationException.
			for (Map.Entry<String, String> entry : mClientProfileCache.entrySet()) {
				tenantQualifiedProfileKey = entry.getKey();
				// Check if the tenant qualified profileName exists in cache
				if (tenantQualifiedProfileKey.contains(profileName)) {
					
					// invalidate the record from cache
					tenantID = tenantQualifiedProfileKey.split(TENANT_KEY_DELIMITER)[0];
					String clientId = entry.getValue();
					
					oLog.debug("Invalidating client registration cache for clientId " + clientId + " and profile name " + profileName);
					tenantQualifiedClientIdKey = tenantID + TENANT_KEY_DELIMITER + clientId;
					mClientProfileCache.remove(tenantQualifiedProfileKey);
					mClientCache.remove(tenantQualifiedClientIdKey);
				}
			}
		}
	}
}
