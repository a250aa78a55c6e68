/*
 * Declares a cache of key material stored under key page names. Entries can come from a Java
 * KeyStore, a JWK set or exchange auth metadata, each with a time to live. Callers can then read
 * aliases, certificates, keys, public keys and key IDs by page and alias. Further methods report
 * and set size and capacity and react to note and pulse change maps. They also record and verify
 * per-page random numbers.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.nimbusds.jose.jwk.JWKSet;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.ExchangeAuthMetadata;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.securitycore.jwt.KeyStoreConstants;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

public interface KeyStoreCache {

    public static final String VERSION = ModuleVersion.register("$Id: KeyStoreCache.java 138083 2016-12-06 05:53:03Z jordan $");

    /**
     * The three put overloads differ only in the kind of key source stored; each takes a time to
     * live alongside the page name.
     */
    public void put(String aKeyPageName, KeyStore aKeyStore,long aTTL, PublicAPI aPublicAPI);

    public void put(String aKeyPageName, JWKSet aKeyStore, long aTTL, PublicAPI aPublicAPI);

    public void put(String aKeyPageName, ExchangeAuthMetadata aKeyStore,long aTTL, PublicAPI aPublicAPI);

    public List<String> getAliases(String aKeyPageName, PublicAPI aPublicAPI);

    /**
     * Two containsKey forms exist, one with a PublicAPI context and one without, mirroring the two
     * remove and lookup styles used elsewhere.
     */
    public boolean containsKey(String aKeyPageName);

    public boolean containsKey(String aKeyPageName, PublicAPI aPublicAPI);

    public void remove(String aKeyPageName);

    public KeyStoreConstants.KeyStoreTypeEnum getType(String aKeyPageName, PublicAPI aPublicAPI);

    public Certificate getCertificate(String aKeyPageName, String aAliasName, PublicAPI aPublicAPI);

    /**
     * The password is passed as a char array, the form java.security.KeyStore uses to recover a
     * key entry.
     */
    public Key getKey(String aKeyPageName, String aAliasname, char[] aPassword, PublicAPI aPublicAPI);

    public KeyStoreConstants.KeyStoreEntryType getKeyType(String aKeyPageName, String aAliasName, PublicAPI aPublicAPI);

    public long getSize();

    public long getCapacity();

    public void clear(PRThread thread);

    public void loadKeyStoreIfKeyStoreNotCachedYet(String aKeyPageName, PublicAPI aPublicAPI);

    public void noteChange(StringMap aPulseMap,PublicAPI aPublicAPI);

    public void pulseChange(StringMap aPulseMap, PublicAPI aPublicAPI);
    
    public String getKID(String aKeyPageName, String aliasName, PublicAPI aPublicAPI);
    
    public PublicKey getPublicKey(String aKeyPageName, String aliasName, PublicAPI aPublicAPI);

    /**
     * Pairs with verifyKeyStoreSecurityRandomNumber below: a value added for a key page name is
     * what that method checks against.
     */
    public void addKeyStoreSecurityRandomNumber(String aAuthKeypageName, String aRandomKey);

    public boolean verifyKeyStoreSecurityRandomNumber(String aAuthKeypageName, String aRandomKey);

    /**
     * Lets the size reported by getSize be set directly, separately from getCapacity.
     */
    public void setSize(long count);

    public boolean isPublicKeyPresent(String aAliasName, ByteBuffer aEncodedPublicKey);
}
