/*
 * Turns three kinds of key source into one KeystoreData: a java.security KeyStore, a JWK set, and
 * a list of base64 certificates from authentication metadata. Each initializeKeystore walks its
 * source once and calls addEntry with the alias, entry type, certificate, public key and key
 * identifier. JWK private and secret keys go in at once through putKey, while KeyStore secret keys
 * are only marked as unloaded. Once such a key is opened, setSecretKeyKID fills in its identifier
 * and removeLoadedSecretKey takes it off the unloaded list.
 */
package com.lanritec.belvarex.session.external.authorization;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.ExchangeAuthMetadata;
import com.lanritec.platform.securitycore.jwt.KeyStoreConstants;
import com.lanritec.platform.securitycore.jwt.KeystoreData;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.List;

/**
 * Builds the cached contents (KeystoreData) of a keystore, a JSON web key set or the metadata of a
 * Microsoft Exchange authentication, for the keystore cache.  Entries are read without passwords:
 * certificates, public keys and their key identifiers right away; private and secret keys are
 * opened with their password when a caller asks for them.  A key identifier is the JWK thumbprint
 * of the key (RFC 7638) unless the source names one.
 */
public class KeystoreDataHandler
{
    private static final String VERSION = ModuleVersion.register("$Id: KeystoreDataHandler.java $");
    private static final LogHelper oLog = new LogHelper(KeystoreDataHandler.class);

    /**
     * The handler has no instance fields, so this one object serves every caller on any thread.
     */
    private static final KeystoreDataHandler gInstance = new KeystoreDataHandler();

    public static KeystoreDataHandler getInstance()
    {
        return gInstance;
    }

    public KeystoreData initializeKeystore(String aKeystoreName, KeyStore aKeyStore, long aExpireTimeInSeconds, PublicAPI tools)
    {
        // Any type other than PKCS12, compared ignoring case, is recorded as JKS.
        KeyStoreConstants.KeyStoreTypeEnum type = "PKCS12".equalsIgnoreCase(aKeyStore.getType())
                ? KeyStoreConstants.KeyStoreTypeEnum.PKCS12 : KeyStoreConstants.KeyStoreTypeEnum.JKS;
        KeystoreData data = new KeystoreData(aKeystoreName, type, aExpireTimeInSeconds);
        try
        {
            Enumeration<String> aliases = aKeyStore.aliases();
            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();
                // Secret entries must be caught here: isKeyEntry is also true for them, so without
                // this check they would be typed PRIVATE_KEY and have no certificate.
                if (aKeyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class))
                {
                    // the key and its identifier come once the key is opened with its password
                    data.addEntry(alias, KeyStoreConstants.KeyStoreEntryType.SECRET_KEY, null, null, null);
                    // The alias stays on the unloaded list until removeLoadedSecretKey takes it
                    // off.
                    data.addUnloadedSecretKey(alias);
                    continue;
                }
                Certificate certificate = aKeyStore.getCertificate(alias);
                // A key entry without a certificate gets a null public key, and so a null
                // identifier.
                PublicKey publicKey = certificate == null ? null : certificate.getPublicKey();
                KeyStoreConstants.KeyStoreEntryType entryType = aKeyStore.isKeyEntry(alias)
                        ? KeyStoreConstants.KeyStoreEntryType.PRIVATE_KEY : KeyStoreConstants.KeyStoreEntryType.TRUSTED_CERTIFICATE;
                data.addEntry(alias, entryType, certificate, publicKey, thumbprint(publicKey));
            }
        }
        catch (KeyStoreException e)
        {
            // One unreadable alias fails the whole keystore, while the JWK path skips a bad key
            // and goes on.
            throw new PRRuntimeException("Unable to read keystore " + aKeystoreName, e);
        }
        return data;
    }

    public KeystoreData initializeKeystore(String aKeystoreName, JWKSet aKeys, long aExpireTimeInSeconds, PublicAPI tools)
    {
        KeystoreData data = new KeystoreData(aKeystoreName, KeyStoreConstants.KeyStoreTypeEnum.JWK, aExpireTimeInSeconds);
        for (JWK jwk : aKeys.getKeys())
        {
            try
            {
                // A kid given in the set is kept as it is, and duplicates are not checked here.
                // Only keys without a kid get a thumbprint.
                String kid = jwk.getKeyID() != null ? jwk.getKeyID() : jwk.computeThumbprint().toString();
                if (jwk instanceof OctetSequenceKey)
                {
                    // A symmetric key is listed and stored under its kid. It goes in already
                    // opened, because a JWK needs no password.
                    data.addEntry(kid, KeyStoreConstants.KeyStoreEntryType.SECRET_KEY, null, null, kid);
                    data.putKey(kid, ((OctetSequenceKey) jwk).toSecretKey());
                    continue;
                }
                // A JWK that is not asymmetric gets a null public key here.
                PublicKey publicKey = jwk instanceof AsymmetricJWK ? ((AsymmetricJWK) jwk).toPublicKey() : null;
                List<X509Certificate> chain = jwk.getParsedX509CertChain();
                // Only the first certificate of the x5c chain is kept, the one that holds the key
                // itself; an absent or empty chain gives no certificate.
                Certificate certificate = chain == null || chain.isEmpty() ? null : chain.get(0);
                if (jwk.isPrivate())
                {
                    data.addEntry(kid, KeyStoreConstants.KeyStoreEntryType.PRIVATE_KEY, certificate, publicKey, kid);
                    // Octet keys have already left the loop above, so the private keys that reach
                    // this line are the asymmetric ones the cast expects.
                    data.putKey(kid, ((AsymmetricJWK) jwk).toPrivateKey());
                }
                else
                {
                    data.addEntry(kid, KeyStoreConstants.KeyStoreEntryType.TRUSTED_CERTIFICATE, certificate, publicKey, kid);
                }
            }
            catch (JOSEException e)
            {
                // A key that fails to convert is logged and skipped, so the rest of the set still
                // loads.
                oLog.error("Skipping an unreadable key of JSON web key set " + aKeystoreName + ": " + e.getMessage());
            }
        }
        return data;
    }

    public KeystoreData initializeKeystore(String aKeystoreName, ExchangeAuthMetadata aKeys, long aExpireTimeInSeconds, PublicAPI tools)
    {
        KeystoreData data = new KeystoreData(aKeystoreName, KeyStoreConstants.KeyStoreTypeEnum.MicrosoftExchangeKeys, aExpireTimeInSeconds);
        // Missing metadata or a missing key list gives an empty keystore, not an error.
        if (aKeys == null || aKeys.keys == null)
        {
            return data;
        }
        try
        {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (ExchangeAuthMetadata.ExchangeKey key : aKeys.keys)
            {
                if (key == null || key.keyvalue == null || key.keyvalue.value == null)
                {
                    continue;
                }
                // the key value is the base64 DER certificate; its x5t thumbprint names it
                Certificate certificate = factory.generateCertificate(new ByteArrayInputStream(new Base64(key.keyvalue.value).decode()));
                // The x5t from keyinfo is used when present. Otherwise the alias is the thumbprint
                // of the public key, which is null for keys that are neither RSA nor EC.
                String alias = key.keyinfo != null && key.keyinfo.x5t != null ? key.keyinfo.x5t : thumbprint(certificate.getPublicKey());
                data.addEntry(alias, KeyStoreConstants.KeyStoreEntryType.TRUSTED_CERTIFICATE, certificate, certificate.getPublicKey(), alias);
            }
        }
        catch (CertificateException e)
        {
            throw new PRRuntimeException("Unable to read the certificates of authentication metadata " + aKeystoreName, e);
        }
        return data;
    }

    /** A secret key opened with its password gets its key identifier. */
    public void setSecretKeyKID(KeystoreData aKeystoreData, String aAlias, KeyStore.SecretKeyEntry aEntry, PublicAPI tools)
    {
        try
        {
            // The raw secret is wrapped in an octet JWK only to take its thumbprint, so the same
            // secret always gets the same identifier.
            aKeystoreData.setKID(aAlias, new OctetSequenceKey.Builder(aEntry.getSecretKey()).build().computeThumbprint().toString());
        }
        catch (JOSEException e)
        {
            throw new PRRuntimeException("Unable to compute the key identifier of " + aAlias, e);
        }
    }

    public void removeLoadedSecretKey(KeystoreData aKeystoreData, String aAlias)
    {
        // Takes the alias off the list that addUnloadedSecretKey put it on.
        aKeystoreData.removeUnloadedSecretKey(aAlias);
    }

    /**
     * Returns the RFC 7638 thumbprint of an RSA or EC public key. It returns null for anything
     * else, for null, and when building the JWK throws, for example for an EC curve the library
     * does not know.
     */
    private static String thumbprint(PublicKey aPublicKey)
    {
        try
        {
            if (aPublicKey instanceof RSAPublicKey)
            {
                return new RSAKey.Builder((RSAPublicKey) aPublicKey).build().computeThumbprint().toString();
            }
            if (aPublicKey instanceof ECPublicKey)
            {
                ECPublicKey ecKey = (ECPublicKey) aPublicKey;
                return new ECKey.Builder(com.nimbusds.jose.jwk.Curve.forECParameterSpec(ecKey.getParams()), ecKey).build().computeThumbprint().toString();
            }
        }
        catch (JOSEException | RuntimeException e)
        {
            oLog.debug("No key identifier for a key of algorithm " + aPublicKey.getAlgorithm());
        }
        return null;
    }
}
