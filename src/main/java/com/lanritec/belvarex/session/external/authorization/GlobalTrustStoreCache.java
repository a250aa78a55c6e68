/*
 * Declares a cache around one global KeyStore, to which X509 certificates are added under an alias
 * name, with change hooks that take a StringMap of changed options and a PublicAPI.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public interface GlobalTrustStoreCache
{

	void initializeGlobalTrustStoreCache();
	/**
	 * Declares KeyStoreException, the java.security exception for key store operations.
	 */
	void addCertificate(String aliasName, X509Certificate aCertificate) throws KeyStoreException;
	KeyStore getGlobalKeyStore();
	void noteChange(StringMap aChangedOptions, PublicAPI aPublicAPI);
	void pulseChange(StringMap aChangedOptions, PublicAPI aPublicAPI);

}
