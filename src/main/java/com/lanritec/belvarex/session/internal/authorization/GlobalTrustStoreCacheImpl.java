/*
 * Caches the active certificates of the Data-Admin-Security-Certificate class as one in-memory
 * KeyStore per tenant id, using "shared" outside multi-tenant environments. Loading queries the
 * active records, maps each alias to an X509 certificate, builds a key store and marks the tenant
 * as loaded even when it found no certificates. getGlobalKeyStore loads lazily and, for a tenant
 * other than "shared", returns a store merging the shared and tenant entries. addCertificate makes
 * sure the tenant is loaded before adding to its store. noteChange and pulseChange drop all stores
 * and loaded marks, so the next access reloads.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.GlobalTrustStoreCache;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains the cache for all the active certificates imported into pega,
 * kept as one key store per tenant.
 */

public class GlobalTrustStoreCacheImpl implements GlobalTrustStoreCache{

	private static final String VERSION = ModuleVersion.register("$Id: GlobalTrustStoreCacheImpl.java 01 2019-01-17 21:49:27Z builduser $");

	private static final LogHelper oLog = new LogHelper(GlobalTrustStoreCacheImpl.class);

    /**
     * Maps tenant id to key store; a tenant with no active certificates has no entry here until
     * addCertificate creates one.
     */
    private Map<String,KeyStore> globalTrustStore = new ConcurrentHashMap() ;

	/**
	 * Tenants whose load finished, kept apart from the map so a tenant with no certificates is not
	 * reloaded on every getGlobalKeyStore call.
	 */
	private Set<String> cacheInitializedTenant = ConcurrentHashMap.newKeySet();

	private static GlobalTrustStoreCacheImpl globalTrustStoreCacheInstance;

	/**
	 * Property holding the array of Certificate objects on each certificate record, read by map.
	 */
	public static final String CERTIFICATE_CONTENT_PROP = "pxCertificateContent";

	public static final String CERTIFICATE_ALIAS_PROP = "pyCertificateAlias";

	public static final String PY_IS_CERT_ACTIVE = "pyIsCertificateActive";

	/**
	 * Double-checked creation under the class lock, so concurrent first calls share one instance.
	 */
	public static GlobalTrustStoreCacheImpl getInstance(){
		if(globalTrustStoreCacheInstance == null){
			synchronized(GlobalTrustStoreCacheImpl.class){
				if(globalTrustStoreCacheInstance == null){
					globalTrustStoreCacheInstance = new GlobalTrustStoreCacheImpl();
				}
			}
		}
		return globalTrustStoreCacheInstance;
	}

	/**
	 * Initialize globalTrustStore keyStore. This will retrieve all the active certificates
	 * from Data-Admin-Security-Certificate table and add them to the globalTrustStore keystore
	 * of the current tenant.
	 */

	@Override
	public void initializeGlobalTrustStoreCache(){
		oLog.debug("****Initializing  GlobalTrustStoreCache****");
		String query = prepareQuery();
		String tenantId = getTenantId();
		try{
			ClipboardPage certificateListPage = executeQuery(query);
			Map<String,X509Certificate> globalCertificateList =  map(certificateListPage);
			if(!globalCertificateList.isEmpty()) {
				KeyStore keyStore  = createKeyStoreFromCertificateList(globalCertificateList);
				globalTrustStore.put(tenantId,keyStore);
			}
			cacheInitializedTenant.add(tenantId);
		}catch(Exception ex){
			oLog.error("Error initializing global truststore cache",ex);
		}
	}

	/**
	 * Collects alias-to-certificate pairs from pxResults; a later record with the same alias
	 * overwrites an earlier one.
	 */
	private Map<String,X509Certificate> map(ClipboardPage certificateListPage){
		Map<String,X509Certificate> globalCertificateList =  new HashMap<>();
		if(certificateListPage != null) {
			ClipboardProperty certificatePageList = certificateListPage.getProperty("pxResults");
			if(null != certificatePageList) {
				Iterator<ClipboardProperty> certificateListIterator = certificatePageList.iterator();
				while (certificateListIterator.hasNext()) {
					try {
						ClipboardProperty certificate = certificateListIterator.next();
						ClipboardPage certificatePage = certificate.getPageValue();
						oLog.debug("Adding certificate to global trust store " + certificatePage.getXML());
						Certificate[] certificates = (Certificate[]) certificatePage.getObject(CERTIFICATE_CONTENT_PROP);
						// Every certificate in a record's array goes under the same alias, so only
						// the array's last one remains; records with a null or empty alias are
						// skipped.
						for (Certificate cert : certificates) {
							if (certificatePage.getString(CERTIFICATE_ALIAS_PROP)!= null && !certificatePage.getString(CERTIFICATE_ALIAS_PROP).equals("")) {
								globalCertificateList.put(certificatePage.getString(CERTIFICATE_ALIAS_PROP), (X509Certificate) cert);
								oLog.debug("Adding certificate to global trust store. Alias-->" + certificatePage.getString(CERTIFICATE_ALIAS_PROP));
							}
						}
					} catch (Exception ex) {
						// A failing record is logged and skipped so the remaining records still
						// load.
						oLog.error("Exception while initializing global trust store cache", ex);
					}
				}
			}
		}
		return globalCertificateList;
	}

    protected boolean isCacheAlreadyInitialized(String tenantID){
		return cacheInitializedTenant.contains(tenantID);
	}

	/**
	 * The placeholders are filled by executeQuery on the page named CertificatePage, so the names
	 * must match: value 1 is the class name and value 2 is "true".
	 */
	private String prepareQuery(){
		StringBuilder query= null;
		query = new StringBuilder();
		query.append("SELECT pzPVStream AS \"pzPVStream\" from {CLASS: Data-Admin-Security-Certificate} ");
		query.append(" WHERE  pxObjClass = ");
		query.append( "{CertificatePage.pyPreparedValues(1)}");
		query.append(" AND  pyIsCertificateActive = ");
		query.append("{CertificatePage.pyPreparedValues(2)}");
		String queryToBeExecuted = query.toString();
		oLog.debug("queryToBeExecuted to fetch globaltruststore ->" + queryToBeExecuted);
		return queryToBeExecuted;
	}

	/**
	 * Uses the caller's thread or borrows a BROWSER requestor thread for the tenant, returned in
	 * finally; the result page is returned to the caller, not removed.
	 */
	private ClipboardPage executeQuery(String query){
		StringBuilder builder = new StringBuilder(query);
		ClipboardPage resultsPage = null;
		PRThread prThread = ThreadContainer.get();
		boolean isThreadBorrowed = false;
		try {
			if (prThread == null) {
				String argument = PRRequestor.RequestorType.BROWSER + ";;" + getTenantId();
				prThread = PREngineProvider.getSession().borrowThread(argument);
				isThreadBorrowed = true;
			}
			resultsPage = prThread.createPage("Code-Pega-List", "CertificatePage");
			resultsPage.putString(".pyMaxRecords", "0");
			resultsPage.putString(".pyPreparedValues(1)", "Data-Admin-Security-Certificate");
			resultsPage.putString(".pyPreparedValues(2)", "true");
			prThread.getDatabase().executeRDB(builder.toString(), resultsPage);
		} catch (DatabaseException ex) {
			oLog.error("Error initializing global truststore cache s", ex);
			// Rethrown unchecked so the catch in initializeGlobalTrustStoreCache logs it and
			// leaves the tenant unmarked.
			throw new IllegalStateException("Error initializing global truststore cache", ex);
		} finally {
			if (isThreadBorrowed) {
				PREngineProvider.getSession().returnThread(prThread);
			}
		}
		return resultsPage;
	}

	/**
	 * Outside multi-tenant environments every caller maps to "shared"; otherwise the tenant's
	 * unique id from the session is used.
	 */
	public String getTenantId(){
		String tenantID = "shared";
		if (isMultiTenantEnvironment())	{
			tenantID = PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
		}
		return tenantID;
	}

	public boolean isMultiTenantEnvironment(){
		return PREngineProvider.getData().isMultiTenantEnvironment();
	}

	/**
	 * Adds a certificate to the global trust store of the current tenant.
	 * @param certificateAlias : Alias of the certificate
	 * @param certificate : x509 certificate
	 */
	@Override
	public void addCertificate(String certificateAlias, X509Certificate certificate) throws KeyStoreException {
		oLog.debug("Adding " + certificateAlias + " to globalTrustStore");
		// Locks on the map object so concurrent adds do not overwrite each other's key store.
		synchronized(globalTrustStore) {
            String tenantID = getTenantId();
			// Loading first matters: once a tenant has a key store, getGlobalKeyStore no longer
			// loads, so adding before the load would leave the database certificates out.
			if (!isCacheAlreadyInitialized(tenantID)) {
				initializeGlobalTrustStoreCache();
			}
			KeyStore keyStore = globalTrustStore.get(tenantID);
            // A null store, as for a tenant with no certificates yet, is replaced by a new one
            // holding this certificate.
            keyStore = addCertificateToKeyStore(certificateAlias, certificate,keyStore);
            globalTrustStore.put(tenantID, keyStore);
        }
	}

    /**
     * Method responsible for returning the globalTrust store for a tenant
     * <p>
     * Key Store will be null when no certificates are cached for the tenant or the shared store.
     * </p>
     * @return KeyStore
     */
	@Override
	public KeyStore getGlobalKeyStore(){
		KeyStore keyStore  = null;
		try {
			String tenantID = getTenantId();
			// Loading runs only when the tenant has neither a key store nor a finished load.
			if(isCacheEmpty(tenantID) && !isCacheAlreadyInitialized(tenantID) ){
				initializeGlobalTrustStoreCache();
			}
			KeyStore sharedKeyStore = globalTrustStore.get("shared");
			// With shared store {a} and tenant store {b}, a tenant caller gets a new store {a, b};
			// if one is missing the other cached store itself is returned, and null if both are.
			if("shared".equals(tenantID))
				keyStore = sharedKeyStore;
			else {
				keyStore = mergeSharedAndTenantKeyStores(sharedKeyStore, globalTrustStore.get(tenantID));
			}
		} catch (KeyStoreException ex) {
			// Only a KeyStoreException from merging is caught, after which null is returned.
			oLog.error("Exception while getting keystore from global trust store cache", ex);
		}
		return  keyStore;
	}

	private boolean isCacheEmpty(String tenantID){
		return globalTrustStore == null || globalTrustStore.isEmpty() || globalTrustStore.get(tenantID) == null;
	}

    /**
     * Shared entries are copied first and tenant entries second, so when both use an alias the
     * tenant certificate wins.
     */
    private KeyStore mergeSharedAndTenantKeyStores(KeyStore sharedKeyStore, KeyStore tenantKeyStore) throws KeyStoreException{
        KeyStore mergedKeystore = null;
		if(sharedKeyStore == null) {
			oLog.debug("sharedKeyStore is null. Hence returning tenant keyStore");
			mergedKeystore = tenantKeyStore;
		}
		else if(tenantKeyStore == null){
			oLog.debug("tenantKeyStore is null. Hence returning tenant sharedKeyStore");
			mergedKeystore = sharedKeyStore;
		}
		else {
			oLog.debug("merging tenantKeyStore and sharedKeyStore");
			// merge into a new key store so the cached shared one is left unchanged
			mergedKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				// Loading with a null stream and password initializes an empty key store, which
				// setCertificateEntry needs before it will accept entries.
				mergedKeystore.load(null, null);
			} catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
				throw new KeyStoreException("Error while creating merged keyStore", ex);
			}
			Enumeration<String> sharedAliases = sharedKeyStore.aliases();
			while (sharedAliases.hasMoreElements()) {
				String sharedAlias = sharedAliases.nextElement();
				mergedKeystore.setCertificateEntry(sharedAlias, sharedKeyStore.getCertificate(sharedAlias));
			}
			Enumeration<String> aliases = tenantKeyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate certificate = tenantKeyStore.getCertificate(alias);
				oLog.debug("Adding alias to merged keyStore " + alias);
				mergedKeystore.setCertificateEntry(alias, certificate);
			}
		}
		return mergedKeystore;
    }

	/**
	 * Both callbacks drop every tenant's store and loaded mark, not only the changed alias, which
	 * is read just for the log; each tenant reloads on its next access.
	 */
	@Override
	public void noteChange(StringMap aKeys, PublicAPI tools){
		oLog.debug("Note change triggered. Updating globaltrust store cache for entry -> " + aKeys.getString("pyCertificateAlias"));
		globalTrustStore.clear();
		cacheInitializedTenant= ConcurrentHashMap.newKeySet();
	}

	@Override
	public void pulseChange(StringMap aKeys, PublicAPI tools){
		oLog.debug("Pulse change triggered. Updating globaltrust store cache for entry -> " + aKeys.getString("pyCertificateAlias"));
		globalTrustStore.clear();
		cacheInitializedTenant= ConcurrentHashMap.newKeySet();
	}


	/**
	 * Any failure, including one while creating the store, is logged and rethrown as
	 * KeyStoreException; an existing entry with the same alias is replaced.
	 */
	private KeyStore addCertificateToKeyStore(String certAlias, X509Certificate certificate, KeyStore keyStore) throws KeyStoreException{
		try {
			if (keyStore == null) {
				// The new store already holds the certificate, and setCertificateEntry below
				// writes the same entry again.
				keyStore  = createKeyStoreFromCertificate(certAlias, certificate);
			}
			keyStore.setCertificateEntry(certAlias, certificate);
		}catch(Exception ex){
			oLog.error("Error while adding certificate to the global trust store"+certAlias,ex);
			throw new KeyStoreException("Error while adding certificate to the global trust store"+certAlias);
		}
		return keyStore;
	}

	private KeyStore createKeyStoreFromCertificate(String certificateAlias,X509Certificate certificate ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		Map<String,X509Certificate> certificateMap = new HashMap<>();
		certificateMap.put(certificateAlias, certificate);
		return createKeyStoreFromCertificateList(certificateMap);

	}

	/**
	 * Builds an empty store of the JVM's default type and adds each map entry as a certificate
	 * entry under its alias.
	 */
	private KeyStore createKeyStoreFromCertificateList(Map<String,X509Certificate> certificateMap) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		oLog.debug("Creating keyStore from certificate map "+ certificateMap.keySet());
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		for(String alias:certificateMap.keySet()){
			keyStore.setCertificateEntry(alias, certificateMap.get(alias));
		}
		return keyStore;
	}
}
