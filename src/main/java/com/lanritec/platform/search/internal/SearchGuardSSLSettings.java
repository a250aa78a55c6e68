/*
 * Builds the map of Search Guard SSL settings that switches on encryption for both the transport
 * and the HTTP layer. Both layers use the same keystore and truststore paths and passwords,
 * require client certificates and accept only TLSv1.2. On a JVM whose vendor property contains
 * "IBM", the enabled cipher suites of a default TLS engine are also added. Only
 * getSettingsForEncryption is public; the two private helpers serve its IBM branch.
 */
package com.lanritec.platform.search.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.apache.commons.lang.StringUtils;

public class SearchGuardSSLSettings {
	private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.SearchGuardSSLSettings");

	private static final String VERSION = ModuleVersion.register("$Id: SearchGuardSSLSettings.java 201952 2017-01-05 09:04:08Z devuser $");
	
	/**
	 * One protocol string is shared by the HTTP and transport settings, so both layers always
	 * allow the same protocol.
	 */
	private static final String DEFAULT_SECURE_SSL_PROTOCOL = "TLSv1.2";
    
	@SuppressWarnings("rawtypes")
	public static Map getSettingsForEncryption(String p_keyStoreFilePath, String p_keyStorePassword, String p_trustStoreFilePath, String p_trustStorePassword) {
        final Map<String, String> sgSettingsMap = new HashMap<String, String>();

        // transport layer ssl enabled
        sgSettingsMap.put("searchguard.ssl.transport.enabled", "true");
        // http layer ssl enabled
        sgSettingsMap.put("searchguard.ssl.http.enabled", "true");
        // enable client authentication. for enhanced security, all client
        // connections must send certificate to the cluster
        sgSettingsMap.put("searchguard.ssl.http.clientauth_mode", "REQUIRE");
        // do not verify hostnames against certificates
        sgSettingsMap.put("searchguard.ssl.transport.enforce_hostname_verification", "false");
        // do not resolve hostnames
        sgSettingsMap.put("searchguard.ssl.transport.resolve_hostname", "false");
        
        // paths for keyStore and trustStore files
        sgSettingsMap.put("searchguard.ssl.transport.keystore_filepath", p_keyStoreFilePath);
        sgSettingsMap.put("searchguard.ssl.transport.keystore_password", p_keyStorePassword);
        sgSettingsMap.put("searchguard.ssl.transport.truststore_filepath", p_trustStoreFilePath);
        sgSettingsMap.put("searchguard.ssl.transport.truststore_password", p_trustStorePassword);
        sgSettingsMap.put("searchguard.ssl.http.keystore_filepath", p_keyStoreFilePath);
        sgSettingsMap.put("searchguard.ssl.http.keystore_password", p_keyStorePassword);
        sgSettingsMap.put("searchguard.ssl.http.truststore_filepath", p_trustStoreFilePath);
        sgSettingsMap.put("searchguard.ssl.http.truststore_password", p_trustStorePassword);
        
        // dont allow OpenSSL shared/dynamic library
        sgSettingsMap.put("searchguard.ssl.transport.enable_openssl_if_available", "false");
        sgSettingsMap.put("searchguard.ssl.http.enable_openssl_if_available", "false");
        
        // Restrict TLS protocol to Secure one
        sgSettingsMap.put("searchguard.ssl.http.enabled_protocols", DEFAULT_SECURE_SSL_PROTOCOL);
        sgSettingsMap.put("searchguard.ssl.transport.enabled_protocols", DEFAULT_SECURE_SSL_PROTOCOL);

        // The cipher keys are only ever set on this branch; on other JVMs the map carries no
        // enabled_ciphers entries.
        if(isIBMJDK()) {
        	String listOfCiphers = getListOfJDKSupportedCiphers();
        	// A null list means the lookup failed, and the cipher keys are left out instead of
        	// being set to an empty value.
        	if(listOfCiphers != null) {
	        	// allow only those ciphers which are supported by jdk used
	            sgSettingsMap.put("searchguard.ssl.transport.enabled_ciphers", listOfCiphers);
	            sgSettingsMap.put("searchguard.ssl.http.enabled_ciphers", listOfCiphers);
        	}
        }
        
        return sgSettingsMap;
	}
	
	private static boolean isIBMJDK() {
		// A substring test, so any vendor string containing "IBM" anywhere qualifies.
		return System.getProperty("java.vm.vendor").indexOf("IBM") > -1;
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	private static String getListOfJDKSupportedCiphers() {
		
		SSLEngine engine = null;
		try {
	        SSLContext serverContext = SSLContext.getInstance("TLS");
	        // Passing null for key managers, trust managers and random source makes the context
	        // use the JVM's defaults, which is enough because only its cipher suites are read.
	        serverContext.init(null, null, null);
	    	engine = serverContext.createSSLEngine();
			engine.getSupportedCipherSuites();
			// The engine's enabled suites are joined with commas, for example "A,B,C", the same
			// list format used by the string settings in the map.
			return StringUtils.join(engine.getEnabledCipherSuites(), ",");
		}catch(Exception e) {
			// Any failure while creating or querying the context is logged at debug level and
			// reported as null, which the caller treats as "leave ciphers unset".
			oLog.debug("Unable to retrieve supported cipher suites", e);
			return null;
		}finally {
			// The engine is closed whether or not the lookup succeeded; an SSLException from
			// closeInbound is ignored so that closeOutbound still runs.
			if(engine != null) {
				try {
					engine.closeInbound();
				} catch (SSLException ce) {
					//continue
				}
				engine.closeOutbound();
			}
		}
	}
}
