package com.lanritec.belvarex.integration.engine.internal.ssl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.util.KeyStoreUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.integration.security.KeyStoreInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.session.internal.authorization.GlobalTrustStoreCacheImpl;
import com.lanritec.belvarex.storage.fs.resadaptor.InputStreamWrapper;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFile;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used for SSL socket utility methods.
 */

public class SSLUtils {
    private static final String VERSION = ModuleVersion.register("$Id:  $");
    private static final LogHelper oLog = new LogHelper(SSLUtils.class);

    /**
     * The default minimum acceptable protocol we consider.
     */
    public static final String DEFAULT_SSL_FLOOR = "TLSv1.2";
    /**
     * A string that would appear immediately before a version value in a
     * version safe "secure protocol" name string.
     */
    public static final String DELIM_VER = "v";
    /**
     * An alternate string that would appear immediately before a version value
     * in an ugly V1 query-unsafe "secure protocol" name string.
     */
    protected static final String DELIM_UNDERSCORE = "_";

    /**
     * Data page containing info for TLS versions still considered by Pega to be
     * secure.
     */
    protected static final String D_PROTOCOL_VERSIONS = "D_TLSVersions";
    /**
     * System setting that defines the absolute minimum protocol that can be used
     * in calls to Pega's System.
     */
    protected static final String SETTING_LOWESTPROTOCOL = "pyLowestAllowableTLSVersion";
    /**
     * Owning group that we look up to set the lowest protocol rule
     * (SETTING_LOWESTPROTOCOL).
     */
    protected static final String OWNING_LOWESTPROTOCOL = "Pega-IntegrationArchitect";

	private static final String PEGA_INTEGRATION_ENGINE = "Pega-IntegrationEngine";

	/*Dynamic system setting:to log performance for connector */
	private static final String ENABLE_CONNECTOR_PERF_STAT_DSS = "connector/performance";

	/**
     * A convienance reference to a {@link PRSystemSettings} instance. This is
     * used in several {@code static} and object methods in classes dealing with
     * SSL handling/utilities, so this reference is provided externally.
     */
    static PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();

    /**
     * A collection of the strings representing the names of all protocols considered "secure"
     * by the environment's JRE.
     */
    private static final Collection<String> JRE_PROTOCOLS;
    /**
     * The default trust manager provided by the environment's JRE, which we
     * can query for certificates.
     */
    private static final X509TrustManager JRE_TRUST_MANAGER;
    /**
     * The best information that Java for the environment can provide us about the
     * highest SSL/TLS version supported. Queried using the highest protocol we know
     * of, then in order of each decreasing protocol reficiency.
     */
    private static final String HIGHEST_JRE_PROTOCOL;

    static {
        // Every static value below degrades rather than failing class loading. If the JRE query
        // throws, the protocol set stays empty, the trust manager stays null and the highest
        // protocol becomes an empty string.
        Collection<String> coll = new HashSet<String>();
        try {
            Collections.addAll(coll, SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
        } catch(Exception e) {
            oLog.error("Unable to get environment's protocols", e);
        }
        JRE_PROTOCOLS = coll;

        X509TrustManager jretm = null;
        try {
            // A null key store tells the TrustManagerFactory to use the JRE's default trust
            // material. That is what makes this the JRE trust manager.
            jretm = getX509TrustManager((KeyStore)null);
        } catch(Exception e) {
            oLog.error("Unable to create default java trust manager", e);
        }
        JRE_TRUST_MANAGER = jretm;

        SecureProtocolRegistry pr = new SecureProtocolRegistry(JRE_PROTOCOLS);
        //What comes next will be somewhat of a best guess without testing
        String highest = pr.getStrongestVersionOfProtocol(
                SecureProtocolRegistry.ProtocolName.PROTOCOL_BASE.TLS.toString());
        // TLS is preferred. SSL is consulted only when no TLS version is found among the JRE
        // protocols, and an empty string is stored when neither base has a version. For example, a
        // JRE offering TLSv1.2 and TLSv1.3 stores whatever the registry ranks strongest for TLS.
        if(highest == null || highest.trim().length() == 0)
            highest = pr.getStrongestVersionOfProtocol(
                    SecureProtocolRegistry.ProtocolName.PROTOCOL_BASE.SSL.toString());
        if(highest == null || highest.trim().length() == 0)
            highest = "";

        // This value is computed once per class load. Every later call to
        // getHighestProtocolFromJRE returns this same string.
        HIGHEST_JRE_PROTOCOL = highest;
    }

    
    
    
    /**
     * Gets a KeyManager from the JRE keystores -- uses the keystore specified by the javax.net.ssl JVM properties, if any. This uses the algorithm specified in KeyManagerFactory.getDefaultAlgorithm
     * @return a non null KeyManager representing the JRE keystores
     * @throws Exception on error
     */
    public static X509KeyManager getJREKeyManager() throws Exception {

        String keyStoreType = System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType());
        String keyStoreLoc = System.getProperty("javax.net.ssl.keyStore");
        String keyStoreProvider = System.getProperty("javax.net.ssl.keyStoreProvider");
        String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        KeyStore ks =null;
        char[] pass = null;

        // With no keystore location set in the JVM properties, the factory is initialised with a
        // null store. The JSSE provider then applies its own default, and the type, provider and
        // password properties are ignored.
        if(keyStoreLoc==null || keyStoreLoc.trim().length()==0){
            return getX509KeyManager((KeyStore)null, (char[]) null);
        }

        if(oLog.isDebugEnabled()) oLog.debug("Initializing JRE key store specified using JVM arguments.\t Type : "+keyStoreType+"\t Location : "+keyStoreLoc+"\t and Provider : "+keyStoreProvider);

        if (keyStorePassword!= null && keyStorePassword.length() > 0){
            pass = keyStorePassword.toCharArray();
        }

        // A named provider is tried first. If that fails, the instance is requested by type alone
        // below, so a bad provider name only costs a log entry.
        if(keyStoreProvider!=null && keyStoreProvider.length()>0){
            try{
                ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } catch(Exception e){
                oLog.error("Unable to get an instance of keystore for specified type and provider",e);
            }
        }

        if(ks==null){
            try{
                ks = KeyStore.getInstance(keyStoreType);
            } catch(Exception e){
                oLog.error("Unable to get an instance of keystore for specified type",e);
            }
        }

        InputStream is = null;
        try {
            RAFile f = new RAFile(keyStoreLoc);
            is = new InputStreamWrapper(f);

            ks.load(is, pass);
        }
        catch(Exception e) {                
            oLog.error("Unable to load keystore from "+ keyStoreLoc, e);
            // On a failed load, both the store and the password are dropped together. The key
            // manager is then built as if no key store had been configured, rather than from a
            // partly loaded store.
            ks=null;
            pass=null;
        }
        finally {
            // Closing in finally releases the file handle whether or not the load succeeded. An
            // IOException from close is thrown to the caller.
            if(is!=null) {
                is.close();
            }
        }

        return getX509KeyManager(ks, pass);
    }

    /**
     * Utility method to create a X509 key manager from the given keystore using the default KeyManagerFactory Algorithm
     * @param aKeyStore the keystore to use in key manager
     * @return the new key manager
     */
    public static X509KeyManager getX509KeyManager(KeyStore aKeyStore, char[] aPassword) throws Exception{ 
        return getX509KeyManager(KeyManagerFactory.getDefaultAlgorithm(),aKeyStore, aPassword);
    }

    /**
     * Utility method to create a X509 key manager from the given keystore
     * @param aAlgorithm the algorithm to use to create the factory
     * @param aKeyStore the keystore to use in key manager
     * @return the new key manager
     */
    public static X509KeyManager getX509KeyManager(String aAlgorithm, KeyStore aKeyStore, char[] aPassword) throws Exception{
        // A LinkedHashSet keeps the factory's order and ignores a manager returned twice. The
        // composite then consults the managers in the factory's order.
        Collection<X509KeyManager> managers = new LinkedHashSet<X509KeyManager>();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(aAlgorithm);
        factory.init(aKeyStore, aPassword);
        KeyManager[] keyManagers = factory.getKeyManagers();
        // Both the empty-array case and the no-X509 case are reported as NoSuchAlgorithmException.
        // Callers such as createSSLContext map that to an "Unsupported algorithm"
        // PRRuntimeException.
        if(keyManagers== null || keyManagers.length == 0){
            throw new NoSuchAlgorithmException("The default algorithm :"+aAlgorithm+" produced no key managers");
        }

        for(KeyManager man : keyManagers){
            if(man instanceof X509KeyManager){
                managers.add((X509KeyManager)man);
            }
        }

        if(managers==null || managers.isEmpty()){
            throw new NoSuchAlgorithmException("The algorithm :"+aAlgorithm+" did not produce a X509 Key manager");
        }

        // A single manager is returned as is, without a composite wrapper. Callers must not assume
        // the result is a CompositeX509KeyManager.
        if(managers.size() == 1) {
            if(oLog.isDebugEnabled()) oLog.debug("Single X509KeyManager found, returning.");
            return managers.iterator().next();
        }

        if(oLog.isDebugEnabled()) oLog.debug("Multiple X509KeyManagers found, returning composite.");
        return new CompositeX509KeyManager(managers);
    }


    /**
     * Get the JRE's default Trust Manager
     * @return returns the trust manager representing the JRE trust stores
     * @throws Exception on any error
     */

    public static X509TrustManager getJRETrustManager() throws Exception {
        return JRE_TRUST_MANAGER;
    }

    /**
     * Utility method used to create a default trust manager from the given keystore, using
     * TrustManagerFactory.getDefaultAlgorithm()
     * @param aKeystore the keystore to use in trust manager
     * @return the trust manager
     */

    public static X509TrustManager getX509TrustManager(KeyStore aKeystore) throws Exception {

        return getX509TrustManager(TrustManagerFactory.getDefaultAlgorithm(),aKeystore);     
    }

    /**
     * Utility method to get all X509Trust managers from the given keystore
     * @param aAlgorithm the algorithm to use to create the factory
     * @param aKeyStore the keystore to use in key manager
     * @return the new trust managers
     */
    public static X509TrustManager getX509TrustManager(String aAlgorithm, KeyStore aKeyStore) throws Exception{
        Collection<X509TrustManager> allManagers = new LinkedHashSet<X509TrustManager>();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(aAlgorithm);
        factory.init(aKeyStore);
        TrustManager[] trustManagers = factory.getTrustManagers();

        if(trustManagers==null || trustManagers.length == 0){
            throw new NoSuchAlgorithmException("The default algorithm :"+aAlgorithm+" produced no trust managers");
        }

        for(TrustManager m : trustManagers){
            if(m instanceof X509TrustManager){
                allManagers.add((X509TrustManager)m);
            }
        }
        if(allManagers==null || allManagers.isEmpty()){
            throw new NoSuchAlgorithmException("The default algorithm :"+aAlgorithm+" did not produce a X509 Trust manager");
        }

        // As with key managers, a lone trust manager is returned unwrapped. createSSLContext
        // checks for a composite with instanceof and flattens it only in that case.
        if(allManagers.size() == 1) {
            if(oLog.isDebugEnabled()) oLog.debug("Single X509TrustManager found, returning.");
            return allManagers.iterator().next();
        } else {
            if(oLog.isDebugEnabled()) oLog.debug("Multiple X509TrustManager found. Wrapping in a composite trust manager");
            return new CompositeX509TrustManager(allManagers);			
        }

    }

    /**
     * Gets Keystore Instance given a keystore name
     * @param aTools the PR Public API object
     * @param aKeyStoreName the name of the keystore
     * @return  Returns Instance of Keystore
     */   

    public static ClipboardPage getKeystorePage(PublicAPI aTools, String aKeyStoreName){
        try{
            KeyStoreUtils mKeystoreUtils = KeyStoreUtilsImpl.getInstance(aTools);
            return mKeystoreUtils.getKeystoreInstance(aKeyStoreName, aTools);
        }
        catch(Exception ex){
            // The failure is logged and rethrown as an unchecked PRRuntimeException. Only the
            // message is carried over, so the original stack trace is not attached.
            oLog.error("Failed to get keystore instance", ex.getLocalizedMessage());
            throw new PRRuntimeException("Failed to get keystore : "  + ex.getMessage());
        }
    }


	public static KeyStore createKeyStore(InputStream aKeystoreStream,
			String aPassword, String aKeystoreType) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore keystore = null;
		char[] passwordChars = null;
		String type = aKeystoreType;

		if (aKeystoreStream == null) {
			throw new IllegalArgumentException("Keystore input"
					+ " stream MUST not be null");
		}
		if (aPassword != null) {
			passwordChars = aPassword.toCharArray();
		}
		// Both null and blank types fall back to "jks". The resolved value is kept in a separate
		// variable so the caller's argument is never changed.
		if (type == null || aKeystoreType.trim().length() == 0) {
			oLog.warn("no keystore type provided. assuming jks.");
			type = "jks";
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Loading keystore as type " + type);
		}

		keystore = KeyStore.getInstance(type);

		/*
		 * A null or zero-length password array both mean no password was
		 * provided.
		 */
		if ((passwordChars == null || passwordChars.length == 0) && oLog.isDebugEnabled()) {
			oLog.debug("No password provided for creation of keystore object");
		}

		// A null password array is accepted by KeyStore.load, in which case the integrity check is
		// skipped. The stream is left open; closing it is the caller's job.
		keystore.load(aKeystoreStream, passwordChars);
		return keystore;

	}

    /**
     * Constructs {@link KeyStoreInfo} object with {@link KeyStore} and Key Store Password
     * @param aTools the PR Public API object
     * @param aKeystoreName the name of the keystore
     * @return {@link KeyStoreInfo} object.
     */
	public static KeyStoreInfo getKeystoreInfo(PublicAPI aTools, String aKeystoreName){

        String keystorePassword = null;
        KeyStoreInfo keystoreInfo = null;
        KeyStore keystore = null;

        // A blank name returns null instead of throwing. getSSLContext relies on this null to
        // report a missing record, while getSecureSocketFactory only calls this with a non-blank
        // name.
        if(aKeystoreName == null || aKeystoreName.trim().length() == 0){
            oLog.warn("caught request to load unnamed keystore record");
            return null;
        }


        try{
            KeyStoreUtils mKeystoreUtils = KeyStoreUtilsImpl.getInstance(aTools);
            ClipboardPage keystorePage = mKeystoreUtils.getKeystoreInstance(aKeystoreName, aTools);
            keystore = mKeystoreUtils.getKeystore(keystorePage);
            // The password is read through the concrete KeyStoreUtilsImpl type. This cast holds
            // only while KeyStoreUtilsImpl.getInstance returns that class.
            char[] password = ((KeyStoreUtilsImpl) mKeystoreUtils).getPasswordFromSource(keystorePage);
            keystorePassword = new String(password);

        }
        catch(Exception ex){
            oLog.error("Failed to get keystore instance", ex.getLocalizedMessage());
            throw new PRRuntimeException("Failed to get keystore : "  + ex.getMessage());
        }


        keystoreInfo = new KeyStoreInfo(keystore);
        keystoreInfo.setKeyStorePass(keystorePassword);
        return keystoreInfo;
	}
	
    /**
     * Creates and returns a socket factory equipped with the provided trust and key stores whose certificate chains will be included by default (as well
     * as the JRE's default trust store). If no stores are provided (no trust, no keys), the factory will use its defaults (the JRE's defaults).
     *
     * @param aTrustStore The trust store to include. May be {@code null}.
     * @param aKeyStore The key store to include. May be {@code null}.
     * @param aKeyPass The password for the key store. May be {@code null}.
     * @param aTrustAllCerts Whether or not to disable trust processing of any kind and allow all certificates to be trusted regardless of their stated purpose.
     * This does not affect whether or not a key is used from the provided key store, nor does it affect the trust computation of the JRE's default trust store.
     * @param aIncludeJRE Whether or not to include the JRE trust store in the default factory's trust processing (and use the JRE's default keystore if none is provided).
     * @return The socket factory created from the criteria.
     * @throws Exception On any error that prevents creation of the socket factory.
     */
    public static SSLSocketFactory createSocketFactory(KeyStore aTrustStore, KeyStore aKeyStore,
            String aKeyPass, boolean aTrustAllCerts, boolean aIncludeJRE) throws Exception {    	
		KeyStore globalTrustStore = GlobalTrustStoreCacheImpl.getInstance()
				.getGlobalKeyStore();
		// The fast path applies only when JRE trust is included, no stores are given and trust-all
		// is off. Even then, a configured global trust store forces a custom context so its
		// certificates are trusted.
		if (aIncludeJRE && aTrustStore == null && aKeyStore == null
				&& !aTrustAllCerts) {
			if (globalTrustStore != null) {
				oLog.debug("keyStore and truststore are not configured but GlobalTrustStore is configured");
				return createSSLContext(globalTrustStore, null, null,
						aTrustAllCerts, aIncludeJRE).getSocketFactory();
			}
			oLog.debug("keyStore and truststore and GlobalTrustStore are not configured");
			// This returns the JVM-wide default factory. No Pega-specific trust material or
			// protocol choice is applied to it.
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}

		return createSSLContext(aTrustStore, aKeyStore, aKeyPass,
				aTrustAllCerts, aIncludeJRE).getSocketFactory();
	}

    /**
     * See Overloaded method doc
     * @param lowestProtocol The protocol name passed on to {@link #createSSLContext(KeyStore, KeyStore, String, boolean, boolean, String)}
     * when a context is created for the factory.
     * @return The created factory.
     * @throws Exception On error.
     */
    public static SSLSocketFactory createSocketFactory(KeyStore aTrustStore, KeyStore aKeyStore,
            String aKeyPass, boolean aTrustAllCerts, boolean aIncludeJRE, String lowestProtocol) throws Exception { 
		
		KeyStore globalTrustStore = GlobalTrustStoreCacheImpl.getInstance()
				.getGlobalKeyStore();
		// This has the same fast path as the five-argument overload. Note that when no global
		// trust store exists, lowestProtocol is not applied to the default factory returned here.
		if (aIncludeJRE && aTrustStore == null && aKeyStore == null
				&& !aTrustAllCerts) {
			if (globalTrustStore != null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("keyStore and truststore are not configured but GlobalTrustStore is configured and the lowest protocol is "
							+ lowestProtocol);
				}
				// Only the global trust store is passed. The key store and password are null
				// because the guard above already established that neither store was supplied.
				return createSSLContext(globalTrustStore, null, null,
						aTrustAllCerts, aIncludeJRE, lowestProtocol)
						.getSocketFactory();
			}			
			oLog.debug("keyStore and truststore and GlobalTrustStore are not configured");
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("keyStore : " + aKeyStore + " and truststore "
					+ aTrustStore + " and the lowest protocol is "
					+ lowestProtocol);
		}
		return createSSLContext(aTrustStore, aKeyStore, aKeyPass,
				aTrustAllCerts, aIncludeJRE, lowestProtocol).getSocketFactory();
	}

    /**
     * See Overloaded method doc
     * @param aTrustStore The trust store to include. May be {@code null}.
     * @param aKeyStore The key store to include. May be {@code null}.
     * @param aKeyPass The password for the key store. May be {@code null}.
     * @param aTrustAllCerts Whether or not to disable trust processing of any kind and allow all certificates to be trusted regardless of their stated purpose.
     * This does not affect whether or not a key is used from the provided key store, nor does it affect the trust computation of the JRE's default trust store.
     * @param aIncludeJRE Whether or not to include the JRE trust store in the default factory's trust processing (and use the JRE's default keystore if none is provided).
     * @return The created context.
     * @throws Exception On error.
     */
    public static SSLContext createSSLContext(KeyStore aTrustStore, KeyStore aKeyStore,
            String aKeyPass, boolean aTrustAllCerts, boolean aIncludeJRE) throws Exception{ 
        return createSSLContext(aTrustStore, aKeyStore, aKeyPass, aTrustAllCerts, aIncludeJRE, null);
    }

    /**
     * Utility method used to create a context given the provided trust and key stores whose certificate chains will be included by default (as well
     * as the JRE's default trust store). If no stores are provided (no trust, no keys), the context will use its defaults (the JRE's defaults).
     *
     * @param aTrustStore The trust store to include. May be {@code null}.
     * @param aKeyStore The key store to include. May be {@code null}.
     * @param aKeyPass The password for the key store.
     * @param aTrustAllCerts Whether or not to disable trust processing of any kind and allow all certificates to be trusted regardless of their stated purpose.
     * This does not affect whether or not a key is used from the provided key store, nor does it affect the trust computation of the JRE's default trust store.
     * @param aIncludeJRE Whether or not to include the JRE trust store in the default factory's trust processing (and use the JRE's default keystore if none is provided).
     * @param aProtocolName The protocol of the context to create. If not provided or not supported, the highest protocol of the JRE is used.
     * @return The context created from the criteria.
     * @throws Exception On any error that prevents creation of the context.
     */
    public static SSLContext createSSLContext(KeyStore aTrustStore, KeyStore aKeyStore,
            String aKeyPass, boolean aTrustAllCerts, boolean aIncludeJRE, String aProtocolName) throws Exception{

    	KeyStore keyStore = aKeyStore;
    	KeyStore trustStore = aTrustStore;
    	String keyPassword = aKeyPass;
		KeyStore globalTrustStore = null;
		// Looking up the global trust store only when neither store is given is what lets the
		// shortcut below tell "nothing configured anywhere" apart from "only a global trust store
		// configured".
		if (aTrustStore == null && aKeyStore == null) {
			globalTrustStore = GlobalTrustStoreCacheImpl.getInstance()
					.getGlobalKeyStore();
		}

        // The shared JRE default context is returned only when nothing custom applies and no
        // protocol was requested. Any named protocol forces a new context to be built, even when
        // it has the same trust setup as the default.
        if(aTrustStore==null && aKeyStore==null && globalTrustStore == null && !aTrustAllCerts && aIncludeJRE){
            if(aProtocolName==null || aProtocolName.trim().length()==0){
                return SSLContext.getDefault();
            }
        }

        Collection<X509KeyManager> keyManagers = new LinkedHashSet<X509KeyManager>();
        Collection<X509TrustManager> trustManagers = new LinkedHashSet<X509TrustManager>();
        X509TrustManager jvmt = null;

        try{
            if(keyStore!=null) {
            	keyManagers.add(getX509KeyManager(keyStore,keyPassword == null ? null : keyPassword.toCharArray()));
            }

            // With aIncludeJRE set, the JRE key manager is added even when a key store was given.
            // Client keys from both sources are then offered through the composite.
            if(aIncludeJRE) {
            	keyManagers.add(getJREKeyManager());
            }

            // With trust-all on, only the trust-all manager is added. The trust store, the global
            // trust store and the JRE trust managers are all skipped, although key managers are
            // still added above.
            if(aTrustAllCerts) {
                oLog.warn("Using a \"Trust All Certificates\" scheme. Sockets will be susceptible to security threats");
                trustManagers.add(new TrustAllTrustManager());
            }
            else {

            	if(trustStore!=null){
            		 trustManagers.add(getX509TrustManager(trustStore));
                 }

                 // The global trust store was fetched earlier only when both stores were null. It
                 // is fetched here for the remaining cases, so a global trust store is added
                 // alongside an explicit trust store or key store whenever trust processing is on.
                 if (globalTrustStore == null) {
         			globalTrustStore = GlobalTrustStoreCacheImpl.getInstance()
         					.getGlobalKeyStore();
         		}
         		if (globalTrustStore != null) {
         			oLog.debug("Added global truststore to trustmanager");
         			trustManagers.add(getX509TrustManager(globalTrustStore));
         		}

                if(aIncludeJRE) {

                	jvmt =  getJRETrustManager();

                	// A composite JRE manager is flattened into its members rather than nested.
                	// This lets the LinkedHashSet drop any member that is already present, and
                	// keeps the final composite one level deep.
                	if(jvmt instanceof CompositeX509TrustManager){
                		CompositeX509TrustManager comp = (CompositeX509TrustManager)jvmt;  
                		comp.addManagersToCollection(trustManagers);
                	}
                	else{
                		trustManagers.add(jvmt);
                	}
                }
             }

             if(oLog.isDebugEnabled()) oLog.debug("Initializing SSLContext");

             String bestEnvironmentProtocol = getHighestProtocolFromJRE();

             // The context for the JRE's highest protocol is created first. It stays in use when
             // no protocol is named, when the named protocol matches it ignoring case, or when the
             // named protocol cannot be obtained.
             SSLContext sslContext = SSLContext.getInstance(bestEnvironmentProtocol);

             /*
              * A specific protocol has been requested; if it cannot be obtained, the
              * context for the JRE's highest protocol is kept.
              */
             if((aProtocolName!=null && aProtocolName.trim().length()!=0)
                     && !aProtocolName.equalsIgnoreCase(bestEnvironmentProtocol)){
                 try {
                     // An unknown protocol name is only logged, never thrown. The caller gets a
                     // working context for the highest JRE protocol instead of the one asked for.
                     sslContext = SSLContext.getInstance(aProtocolName);
                 }
                 catch(Exception e) {
                     oLog.warn("The SSL context "+aProtocolName+
                             " is not supported. Using default.");
                 }
             }

             // The order of the managers follows their insertion order. For keys that is the
             // supplied key store first, then the JRE key store. For trust it is the supplied
             // trust store, then the global trust store, then the JRE managers. Duplicates were
             // already dropped by the LinkedHashSets.
             CompositeX509KeyManager compositeKM = new CompositeX509KeyManager(keyManagers);
             CompositeX509TrustManager compositeTM = new CompositeX509TrustManager(trustManagers);
             KeyManager[] kmArr = new KeyManager[]{compositeKM};
             TrustManager[] tmArr = new TrustManager[]{compositeTM};
             // Both composites are installed even when they hold a single manager, so the context
             // always sees exactly one key manager and one trust manager. The null SecureRandom
             // lets the JSSE provider pick its default source.
             sslContext.init(kmArr,tmArr,null);

             return sslContext;

        }
        catch(NoSuchAlgorithmException e){
            oLog.error(e.getMessage(), e);
            throw new PRRuntimeException("Unsupported algorithm exception: "+e.getMessage());
        }
        catch(KeyStoreException e){
            oLog.error(e.getMessage(), e);
            throw new PRRuntimeException("Keystore exception: "+e.getMessage());
        }
        catch(GeneralSecurityException e){
            oLog.error(e.getMessage(), e);
            throw new PRRuntimeException("Key management exception: "+e.getMessage());
        }
    }

    /**
     * Test to see if the given protocol will be supported by this Java environment.
     * @param aProtocol Protocol to test for.
     * @return Whether or not this protocol is supported.
     */
    public static boolean isProtocolSupportedByJRE(String aProtocol) {
        // A null protocol gives false rather than throwing. The check is an exact, case-sensitive
        // match against the names the JRE reported at class load.
        return (aProtocol != null && JRE_PROTOCOLS.contains(aProtocol));
    }

    /**
     * A {@link SecureProtocolRegistry} filled with the protocol names recognized by
     * this Java environment as "secure".
     * @return The recognized protocols.
     */
    public static Collection<String> getJRESupportedProtocols() {
        // A new registry is built on every call, so callers may modify the result without
        // affecting JRE_PROTOCOLS.
        return new SecureProtocolRegistry(JRE_PROTOCOLS);    	
    }

    /**
     * Best guess of the newest/strongest protocol available on this Java environment.
     * @return The best guess for the higest protocol in this environment.
     * @throws NoSuchAlgorithmException Generated, but not in this implementation, so should not be thrown.
     */
    public static String getHighestProtocolFromJRE() throws NoSuchAlgorithmException{
        /*
         * Don't query the JRE each time. The data needed, fed from a private source
         * within the JRE, will not change for the running environment.
         */
        return HIGHEST_JRE_PROTOCOL;
    }

    /**
     * Lists all certificate chains in passed-in store.
     *
     * @param aStore Store to walk all certificates for processing.
     * @return A formatted string containing all paths, certificate by certificate:<br>
     * Certificate chain <i>alias1</i>:<br>
     * <blockquote>&lt;cerificate&gt;</blockquote>
     * Certificate chain <i>alias2</i>:<br>
     * <blockquote>&lt;cerificate&gt;</blockquote>
     */
    public static String getStoreContents(KeyStore aStore) {

            KeyStore store = aStore;

            if(store==null){
                return "";
            }

            StringBuilder sb = new StringBuilder();
            try {
                Enumeration<String> aliases = store.aliases();
                while(aliases.hasMoreElements()){
                    String alias = aliases.nextElement();
                    Certificate[] certs = store.getCertificateChain(alias);
                    // Aliases without a chain, such as trusted-certificate entries in many stores,
                    // are skipped. This means a trust store with only trusted certificates yields
                    // an empty report.
                    if(certs==null) {continue;}

                    sb.append("--------\n").append("Certificate chain '").
                    append(alias).append("':").append("\n");

                    for(int c = 0; c < certs.length; c++){
                        // Non-X509 certificates are skipped, but their index still counts. For
                        // example, chain positions 0 and 2 are printed if position 1 is not X509.
                        if(!(certs[c] instanceof X509Certificate)){continue;}
                        X509Certificate cert2 = (X509Certificate)certs[c];
                        addCertDetailsToBuilder(sb, cert2, String.valueOf(c));
                    }
                }
            }
            catch(Exception e){
                oLog.debug(e);

                // Whatever was listed before the exception is kept. A marker line is appended so a
                // partial listing is not mistaken for a complete one.
                sb.append("\n --------- Listing interrupted by exception! ---------- \n");              
            }
            return sb.toString();
    }

    /**
     * Utility method for creating a report on the subject DN, signature algorithm, validity period, and issuer of the passed-in certificate.
     *
     * @param aBuilder The String builder to append to.
     * @param aCert The certificate to provide a report for.
     * @param aName The name to give to this certificate (usually a position/index in a chain.
     * @return The updated builder.
     */
    public static StringBuilder addCertDetailsToBuilder(StringBuilder aBuilder, X509Certificate aCert, String aName){
        String name = aName;
        X509Certificate cert = aCert;

        // A null builder gives null and a null certificate gives the unchanged builder. Callers
        // chaining on the result must handle the null case.
        if(aBuilder == null)
            return null;
        if(cert == null)
            return aBuilder;

        if(name == null)
            name = "";

        //Cert name
        aBuilder.append("  \n--------Certificate ").append(name).append(":").append("\n");

        //Subject DN
        aBuilder.append("      Subject DN: ").
        append(cert.getSubjectDN()).append("\n");

        //algorithm
        aBuilder.append("      Signature Algorithm: ").
        append(cert.getSigAlgName()).append("\n");

        //validity period
        aBuilder.append("      Valid from: ").
        append(cert.getNotBefore()).append("\n");
        aBuilder.append("      Valid until: ").
        append(cert.getNotAfter()).append("\n");

        //issuer
        aBuilder.append("      Issuer: ").
        append(cert.getIssuerDN()).append("\n");
        return aBuilder;
    }

    /**
     * Simple method for extracting the version from a protocol name.
     *
     * @param aProtocolName The name of the protocol for which to obtain a name ("TLSv1.1" or "TLS_1_1", for example).
     * @return The version string -- this will come as a String "-1" if the name is null or empty, or as a String
     * "0" if a version is not found for the given names ("v1.2" -> "1.2").
     */
    public static String getVersionOfProtocol(String aProtocolName) {
        String name = aProtocolName;
        // The sentinels differ on purpose. "-1" means no name was given, and "0" means a name was
        // given but no version could be found.
        if(name == null || name.trim().length() == 0)
            return "-1";
        // The first lowercase "v" wins, and the "_" form is used only when no usable "v" exists.
        // For example, "TLSv1.2" gives "1.2", "TLS_1_1" gives "1_1", "SSLv3" gives "3", and "TLSv"
        // gives "0" because the v is the last character.
        int locV = aProtocolName.indexOf(DELIM_VER);
        // A delimiter in the final position is treated as absent. This keeps the result from being
        // an empty substring.
        if(locV <0 || locV >=(aProtocolName.length()-1)){
            locV = aProtocolName.indexOf(DELIM_UNDERSCORE);
            if(locV <0 || locV >=(aProtocolName.length()-1)){
                return "0";
            }
        }

        return name.substring(locV+1);
    }

    /**
     * Simple method for extracting the base portion of a protocol name.
     *
     * @param aProtocolName The name of the protocol for which to obtain a name ("TLSv1.1" or "TLS_1_1", for example).
     * @return The base -- this will be TLS for both above examples.
     */
    public static String getBaseProtocol(String aProtocolName) {

        if(aProtocolName == null || aProtocolName.trim().length() == 0) {
            return null;
        }

        // The split point follows the same rules as getVersionOfProtocol, so the two results
        // rejoin with the delimiter. For example, "TLSv1.2" gives "TLS", while "TLS" is returned
        // unchanged and a blank name gives null.
        int locV = aProtocolName.indexOf(DELIM_VER);
        if(locV <0 || locV >=(aProtocolName.length()-1)){
            locV = aProtocolName.indexOf(DELIM_UNDERSCORE);
            if(locV <0 || locV >=(aProtocolName.length()-1)){
                return aProtocolName;
            }
        }
        return aProtocolName.substring(0,locV);
    }

    /**
     * Used to check a provided context against the provided list of secure protocols
     * (with version {@code 0} all but assumed secure).
     *
     * @param aContextName Name of the SSL context to check.
     * @return Any secure protocols found supported by the context.
     */   
    public static SecureProtocolRegistry getProtocolsFromContext(String aContextName) {

        SSLContext ctx = null;
        SecureProtocolRegistry protos = new SecureProtocolRegistry();

        if(aContextName == null || aContextName.trim().length() == 0)
            return protos;

        try{
            ctx = SSLContext.getInstance(aContextName);
            // The context must be initialised before its supported parameters can be read. Null
            // arguments select the provider defaults.
            ctx.init(null, null, null);
        }
        catch(Exception e) { //NOPMD
            return protos;
        }

        String[] arr = ctx.getSupportedSSLParameters().getProtocols();

        if(arr != null)
            Collections.addAll(protos, arr);
        return protos;
    }


    /**
     * Method for obtaining suggested security protocols from the system before use.
     * @param aThread The thread on which to run the query for protocols.
     * @param aLowestProtocol The lowest-support TLS version to respect for sockets. If not provided, this will default to the value returned by getDefaultProtocolFloor.
     * Providing this value will ensure explicit handling of the stronger protocols up to the one named here. The name can be one provided by
     * on the D_TLSVersions page provided so long as a case-insensitive comparison between the pyValue field for a given record matches what is provided here.
     * @return The secure protocol registry of suggested protocols.
     */
    public static SecureProtocolRegistry getSuggestedProtocolsFromBelvaRex(PRThread aThread, String aLowestProtocol) {
        ClipboardPage listPage = null;
        SecureProtocolRegistry results = new SecureProtocolRegistry();

        String lowest = aLowestProtocol;

        PRThread thread = aThread;
        // When no thread is passed, the current thread from ThreadContainer is used. Without any
        // thread the registry is returned empty and no weakest protocol is set.
        if(thread == null) {
            thread = ThreadContainer.get();
        }

        if(thread == null) {
            oLog.error("No thread available for protocol list lookup. Sockets wil use default security level.");
            return results;
        }

        // A missing data page is only logged. The floor below is still applied to the registry,
        // which then holds no page-supplied protocols.
        listPage = thread.getPage(D_PROTOCOL_VERSIONS);
        if(listPage == null){
            oLog.error("Could not find page " + D_PROTOCOL_VERSIONS +
                    ". Sockets wil use default security level.");
        }
        else {
            oLog.debug("Adding protocols suggsted by Pega's Data Page");
            results.addAll(getProtocolsFromPage(listPage));
        }

        // The floor is taken from getDefaultProtocolFloor with the thread as originally passed.
        // With a null argument this yields DEFAULT_SSL_FLOOR, "TLSv1.2".
        if(lowest == null || lowest.isEmpty())
            lowest = getDefaultProtocolFloor(aThread);

        // The floor is applied after the page protocols are added, so it can trim entries the data
        // page suggested.
        results.setWeakestProtocol(lowest);
        return results;
    }

    /**
     * Utility method for converting a list of pages to a set of property values needed.
     * @param aListPage The page list to consider..
     * @param aPropName  name of the property on the page containing the parameter to return.
     * @return a collected set of the respective values; empty if the page has no pxResults.
     * @throws IllegalArgumentException if either parameter is {@code null}.
     */
    protected static Collection<String> convertPageListToCollection(ClipboardPage aListPage, String aPropName){

        Collection<String> coll = new HashSet<String>();

        // Null arguments throw, unlike most methods here, which treat missing input as empty.
        if(aListPage == null || aPropName == null){
            throw new IllegalArgumentException("Null parameters provided for convertPageListToCollection");
        }

        // A missing pxResults is logged but still returns an empty set, so the caller cannot tell
        // it apart from an empty result list.
        ClipboardProperty prop = aListPage.getProperty("pxResults");
        if(prop==null){
            oLog.error("Could not find pxResults on page that was supposed to contain a page list.");
        }
        else{
            Iterator<ClipboardProperty> it = prop.iterator();
            addPropertyValuesToCollection(it, coll, aPropName);
        }

        return coll;

    }

    /**<p>
     * Inner utility method for recursively handling conversion of iterators in clipboard.
     * </p>
     *
     * @param aIter Iterator to walk.
     * @param aColl Any collection, but is mostly used for capturing results of a conversion.
     * @param aPropName Name of the property to get off of any retrieved page.
     */
    private static void addPropertyValuesToCollection(Iterator<ClipboardProperty> aIter,
            Collection<String> aColl, String aPropName){
        addPropertyValuesToCollection(aIter, aColl, aPropName, null);
    }

    /**<p>
     * Inner utility method for recursively handling conversion of iterators in clipboard.
     * This is a modified version of the default addPropertyValuesToCollection that can
     * be given a cutoff value.
     * </p>
     *
     * @param aIter Iterator to walk.
     * @param aColl Any collection, but is mostly used for capturing results of a conversion.
     * @param aPropName Name of the property to get off of any retrieved page.
     * @param aCutOffValue the string value at which to stop adding protocols to a list. Any
     * value equality holding is used for discontinuation of adding any protocols that follow.
     * If the cutoff value never occurs during search, all results from entire iterable are taken.
     */
    private static void addPropertyValuesToCollection(Iterator<ClipboardProperty> aIter,
            Collection<String> aColl, String aPropName, String aCutOffValue){
        // The recursion uses one stack frame per result entry, so a very long page list deepens
        // the stack in proportion to its length.
        if(aIter == null || !aIter.hasNext() || aColl == null || aPropName == null)
            return;

        ClipboardProperty prop = aIter.next();
        // Blank values are skipped without stopping the walk. A cutoff match is added to the
        // collection before the walk stops, so the cutoff value itself is included.
        String curName = prop.getProperty(aPropName).getStringValue();
        if(curName!=null && curName.length()!=0) {
            aColl.add(curName);
            
            if(aCutOffValue!=null && aCutOffValue.equals(curName)){
            	return;
            }
        }
        addPropertyValuesToCollection(aIter, aColl, aPropName, aCutOffValue);
    }

    /**
     * Simple utility method for converting the contents of a clipboard page to a list of protocols.
     * Will return a new, empty collection if the page is missing.
     * @param aProtocolListPage Page to feed to populate the data.
     * @return The collection of protocols populated from other calls.
     */
    private static Collection<String> getProtocolsFromPage(ClipboardPage aProtocolListPage){

        if(aProtocolListPage == null){
            oLog.warn("No thread avaialble for protocol list lookup.");
            return new HashSet<String>();
        }

        return convertPageListToCollection(aProtocolListPage, "pyValue");
    }

    /**
     * Gets the lowest allowable protocol from the system setting, falling back to
     * DEFAULT_SSL_FLOOR when no thread or setting value is available.
     *
     * @param aThread The thread to use to query for the lowest protocol.
     * @return The lowest protocol name for this call.
     */
    public static String getDefaultProtocolFloor(PRThread aThread) {
        // A non-blank system setting wins over the built-in floor. Its value is returned
        // untrimmed.
        if(aThread!=null){
            String val = aThread.getPublicAPI().getSystemSettings().
                    get(OWNING_LOWESTPROTOCOL, SETTING_LOWESTPROTOCOL);
            if(val!=null && val.trim().length()>0){
                return val;
            }
        }

        oLog.debug("Unable to obtain Lowest Protocol stting from system, "
                + "so lowest protocol will default to "+DEFAULT_SSL_FLOOR);
       return DEFAULT_SSL_FLOOR;
    }

    /**
     * Simple utility method for determining which protocols supported by the socket are
     * stronger than the one provided, using {@link SecureProtocolRegistry#getProtocolsStrongerThan}.
     *
     * @param aSocket The socket from which to obtain supported protocols.
     * @param aProtocol The protocol for finding stronger protocols.
     * @return the collection of protocols <i>stronger</i> than the one provided, or an empty
     * collection if the socket is {@code null} or its protocols could not be obtained.
     */
    public static Collection<String> getAnyNewerProtocols(SSLSocket aSocket,
            String aProtocol){
        SSLSocket sock = aSocket;
        String protocol = aProtocol;

        SecureProtocolRegistry protocolsFromSock = new SecureProtocolRegistry();

        // A null socket and a socket whose protocols cannot be read both give an empty registry.
        // Neither case throws.
        if(sock == null) {
            return protocolsFromSock;
        }

        try {
            Collections.addAll(protocolsFromSock, sock.getSupportedProtocols());
        }
        catch(Exception e) {
            oLog.debug("Could not get supported protocols from socket",e);
            return protocolsFromSock;
        }

        // The comparison is done by the registry. Only protocols the socket supports are
        // considered.
        return protocolsFromSock.getProtocolsStrongerThan(protocol);
    }

    /**
     * Removes any protocols not supported by the JRE from the provided container.
     * @param aNames
     * @return the list of protocols removed.
     */
    public static Collection<String> removeUnsupportedProtocols(
            Collection<String> aNames) {

        return removeUnsupportedProtocols(aNames, null);
    }

    /**
     * Removes any protocols not supported by the JRE from the provided container. If a
     * non-null thread is provided, protocols weaker than the suggested weakest protocol
     * are removed as well.
     * @param aNames
     * @return the list of protocols removed.
     */
    public static Collection<String> removeUnsupportedProtocols(
            Collection<String> aNames, PRThread aThread) {

        Collection<String> removed = new HashSet<String>();
        if(aNames == null){
            return removed;
        }

        // This uses iterator removal first. If the collection refuses it, the loop keeps
        // collecting names and removes them in one removeAll after the walk.
        boolean useIterToRemove = true;     
        Iterator<String> iter = aNames.iterator();
        String s = null;
        while(iter.hasNext()){
            s = iter.next();

            if(!isProtocolSupportedByJRE(s)){
                if(useIterToRemove){  
                	try{
                		iter.remove();
                	} catch(Exception e){
                		/*Catch backup. If iterator.remove() isn't supported, go to collection.removeAll()*/
                		useIterToRemove = false;
                	}
                }

                // Each unsupported name is recorded even when its removal is deferred. The
                // removeAll below therefore sees every one of them.
                removed.add(s);
            }
        }

        if(!useIterToRemove){
            aNames.removeAll(removed);
        }

        /*
         * Ties together two sources of suggested protocols:
         * one the Java environment suggests is supported and another Pega prefers
         * based on the lowest protocol setting.
         */
        if(aThread != null) {
            // This looks up the floor again through the Pega rules. The protocols list on the data
            // page itself is not used here; only its weakest protocol is.
            String weakest = SSLUtils.getSuggestedProtocolsFromBelvaRex(aThread, null).getWeakestProtocol();
            if(weakest!=null&& weakest.length() >0){

                boolean isRegistry = (aNames instanceof SecureProtocolRegistry);
                SecureProtocolRegistry spr = null;

                if(isRegistry) {
                    spr = (SecureProtocolRegistry)aNames;
                }
                else {
                    spr = new SecureProtocolRegistry(aNames);
                }

                // setWeakestProtocol returns the names it dropped. They are added so the caller
                // sees both the unsupported and the below-floor removals in one collection.
                removed.addAll(spr.setWeakestProtocol(weakest));

                // A plain collection was copied into a temporary registry. Its contents are
                // replaced with the trimmed registry so the caller's collection reflects the
                // floor.
                if(!isRegistry) {
                    aNames.clear();
                    aNames.addAll(spr);
                }
            }
        }

        return removed;
    }


    /**Gets Secure Socket Factory Instance for the given truststore params. Please provide non null PublicAPI object
     * @param aTools the PR Public API object
     * @param aTrustStoreName the name of the truststore
     * @param aKeystoreName the name of the keystore
     * @param aLowestProtocol the name of the lowest protocol to allow
     * @return  Returns Instance of Socket Factory all set to use PEGA Secure Socket Implemenation
     * @throws Exception when there is an error retrieving socket factory
     */
    public static SSLSocketFactory getSecureSocketFactory(
            PublicAPI aTools, String aTrustStoreName, String aKeystoreName,
            String aLowestProtocol) throws Exception { 

        KeyStore keyStore = null;
        KeyStore trustStore = null;
        
        String keyStorePassword = null;       
        // Trust-all is never enabled on this path. Factories built here always validate
        // certificates.
        boolean trustAllCerts = false;

		long startTimestamp = 0;

        if(aTools == null) {
            throw new IllegalArgumentException(
                    "A non-null PublicAPI object is required in order to construct a Socket Factory.");
        }       

		// Only a case-insensitive "true" turns on the timing logs. Any other value, or no value,
		// leaves them off.
		boolean enableLogsForPerformance = "true"
				.equalsIgnoreCase(systemSettings.getDynamic(
						PEGA_INTEGRATION_ENGINE, ENABLE_CONNECTOR_PERF_STAT_DSS));

		if (aTrustStoreName != null && aTrustStoreName.trim().length() != 0) {

			if (enableLogsForPerformance) {
				startTimestamp = System.nanoTime();
			}

			KeyStoreInfo tsInfo = null;

			oLog.debug("Attempting to obtian TrustStore: " + aTrustStoreName);

			try {
				// Any lookup failure is rewrapped with the record name. A null store is rejected
				// separately below, after the timing is logged.
				tsInfo = getKeystoreInfo(aTools, aTrustStoreName);
				trustStore = tsInfo.getKeystore();
			} catch (Exception e) {
				throw new PRRuntimeException("Unable to load Keystore record "
						+ aTrustStoreName, e);
			}

			if (enableLogsForPerformance) {
				oLog.infoForced("STEP:Lookup truststore:STEP#DURATION:"
						+ (System.nanoTime() - startTimestamp) + ":DURATION");
			}

			if (trustStore == null) {
				throw new PRRuntimeException("Unable to load Keystore record "
						+ aTrustStoreName);
			}
		} else {
			if (oLog.isDebugEnabled()) {
				oLog.debug("no truststore name provided for socket factory.");
			}
		}

		if (aKeystoreName != null && aKeystoreName.trim().length() != 0) {

			if (enableLogsForPerformance) {
				startTimestamp = System.nanoTime();
			}

			oLog.debug("Attempting to obtian KeyStore: " + aKeystoreName);
			KeyStoreInfo keystoreInfo = null;

			try {
				keystoreInfo = getKeystoreInfo(aTools, aKeystoreName);
				keyStore = keystoreInfo.getKeystore();
				keyStorePassword = keystoreInfo.getKeyStorePass();
			} catch (Exception e) {
				throw new PRRuntimeException("Unable to load Keystore record "
						+ aKeystoreName, e);
			}

			if (enableLogsForPerformance) {
				oLog.infoForced("STEP:Lookup Keystore:STEP#DURATION:"
						+ (System.nanoTime() - startTimestamp) + ":DURATION");
			}

			if (keyStore == null) {
				throw new PRRuntimeException("Unable to load Keystore record "
						+ aKeystoreName);
			}
		} else {
			oLog.debug("no keystore name provided for socket factory.");
		}

        // JRE trust and keys are always included here, so trust comes from the named store plus
        // the global store plus the JRE.
        SSLSocketFactory baseFactory = createSocketFactory(trustStore, keyStore, 
                keyStorePassword, trustAllCerts, true, aLowestProtocol);

        // A null factory is only logged. It is still passed into the wrapper below.
        if(baseFactory == null) {
            if(oLog.isDebugEnabled()) {
                oLog.debug("Could not make base socket factory!");
            }
        }

        if(oLog.isDebugEnabled()){
            if(aLowestProtocol == null || aLowestProtocol.trim().length() == 0){
                oLog.debug("No lowest protocol chosen for socket factory");
            }
        }

        // The protocols come from the data page and the floor, with aLowestProtocol overriding the
        // system setting when given.
        Collection<String> protocolsToUse = SSLUtils.
                getSuggestedProtocolsFromBelvaRex(aTools.getThread(), aLowestProtocol);

        return new PegaSecureSocketFactory(baseFactory,protocolsToUse);        
    }

	/**
	 * Creates an SSLContext from the given key and trust store records, using
	 * the highest protocol of the JRE.
	 * 
	 * @param aTools
	 * @param aKeystoreName
	 * @param aTruststoreName
	 * @return The created context.
	 * @throws Exception
	 */
	public static SSLContext getSSLContext(PublicAPI aTools,
			String aKeystoreName, String aTruststoreName) throws Exception {
		// The protocol passed equals the JRE's highest, so createSSLContext keeps its first
		// context and does not request a second one.
		return getSSLContext(aTools, aKeystoreName, aTruststoreName,
				getHighestProtocolFromJRE());
	}

	/**
	 * Creates an SSLContext from the given key and trust store records.
	 * 
	 * @param aTools
	 * @param aKeystoreName
	 * @param aTruststoreName
	 * @param aProtocol
	 *            The protocol to use. Will use the default of the environment if
	 *            null is provided.
	 * @return The created context.
	 * @throws Exception
	 */
	public static SSLContext getSSLContext(PublicAPI aTools,
			String aKeystoreName, String aTruststoreName, String aProtocol)
			throws Exception {

		KeyStore keystore = null;
		String keystorePassword = null;

		KeyStore truststore = null;

		long startTimestamp = 0;

		boolean enableLogsForPerformance = "true"
				.equalsIgnoreCase(systemSettings.getDynamic(
						PEGA_INTEGRATION_ENGINE, ENABLE_CONNECTOR_PERF_STAT_DSS));

		// The name is checked for length only, without trimming. A whitespace-only name reaches
		// getKeystoreInfo, which returns null for it, and that raises the "does not exist" error
		// below.
		if (aKeystoreName != null && aKeystoreName.length() >= 1) {
			if (enableLogsForPerformance) {
				startTimestamp = System.nanoTime();
			}

			KeyStoreInfo keystoreInfo = SSLUtils.getKeystoreInfo(aTools,
					aKeystoreName);
			if (keystoreInfo == null) {
				throw new PRRuntimeException("Keystore record "
						+ aKeystoreName + " does not exist.");
			}
			keystore = keystoreInfo.getKeystore();

			keystorePassword = keystoreInfo.getKeyStorePass();
			if (enableLogsForPerformance) {
				oLog.infoForced("STEP:Lookup Keystore:STEP#DURATION:"
						+ (System.nanoTime() - startTimestamp) + ":DURATION");
			}

		}

		if (aTruststoreName != null && aTruststoreName.length() >= 1) {
			if (enableLogsForPerformance) {
				startTimestamp = System.nanoTime();
			}

			KeyStoreInfo truststoreInfo = SSLUtils.getKeystoreInfo(aTools,
					aTruststoreName);
			if (truststoreInfo == null) {
				throw new PRRuntimeException("Keystore record "
						+ aTruststoreName + " does not exist.");
			}
			truststore = truststoreInfo.getKeystore();

			if (enableLogsForPerformance) {
				oLog.infoForced("STEP:Lookup Truststore:STEP#DURATION:"
						+ (System.nanoTime() - startTimestamp) + ":DURATION");
			}

		}

		// Trust-all is off and JRE material is included. A null aProtocol falls back to the JRE
		// default context when no store or global trust store is configured, and otherwise to the
		// context for the JRE's highest protocol.
		return createSSLContext(truststore, keystore, keystorePassword, false,
				true, aProtocol);
	}
}
