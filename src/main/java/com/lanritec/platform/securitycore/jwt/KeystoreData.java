package com.lanritec.platform.securitycore.jwt;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the key store cache holds of one key store: per alias its certificate, public key, key id
 * and kind of entry, and the private or secret keys loaded so far, each with the digest of the
 * password it was loaded with. Password protected secret keys are listed as unloaded until a
 * caller gives their password. The entry expires a given time after it was loaded.
 */
public class KeystoreData implements JWTKeystoreData {

    private final String mName;
    private final KeyStoreConstants.KeyStoreTypeEnum mType;
    /** Milliseconds after loading at which the key store is read again; 0 never */
    private final long mExpireTime;
    private final long mLoadTime = System.currentTimeMillis();
    private volatile long mLastAccessTime = mLoadTime;

    private final Map<String, KeyStoreConstants.KeyStoreEntryType> mEntryTypes = new ConcurrentHashMap<>();
    private final Map<String, Certificate> mCertificates = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> mPublicKeys = new ConcurrentHashMap<>();
    private final Map<String, String> mKIDs = new ConcurrentHashMap<>();
    /** alias -> the key loaded with a password, and the digest of that password */
    private final Map<String, Map.Entry<Key, String>> mKeys = new ConcurrentHashMap<>();
    private final Set<String> mUnloadedSecretKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public KeystoreData(String aName, KeyStoreConstants.KeyStoreTypeEnum aType, long aExpireTimeInSeconds) {
        mName = aName;
        mType = aType;
        mExpireTime = aExpireTimeInSeconds * 1000L;
    }

    public String getName() {
        return mName;
    }

    public KeyStoreConstants.KeyStoreTypeEnum getKeyStoreType() {
        touch();
        return mType;
    }

    public long getLastAccessTime() {
        return mLastAccessTime;
    }

    /** In milliseconds */
    public long getExpireTime() {
        return mExpireTime;
    }

    public boolean isExpired() {
        return mExpireTime > 0 && mLoadTime + mExpireTime < System.currentTimeMillis();
    }

    /** Records an alias holding a certificate (and its public key), of the kind given */
    public void putCertificate(String aAlias, Certificate aCertificate, KeyStoreConstants.KeyStoreEntryType aType) {
        mEntryTypes.put(aAlias, aType);
        mCertificates.put(aAlias, aCertificate);
        mPublicKeys.put(aAlias, aCertificate.getPublicKey());
    }

    /** Records an alias holding a public key without certificate (a JSON web key, say) */
    public void putPublicKey(String aAlias, PublicKey aPublicKey, String aKID) {
        mEntryTypes.put(aAlias, KeyStoreConstants.KeyStoreEntryType.TRUSTED_CERTIFICATE);
        mPublicKeys.put(aAlias, aPublicKey);
        if (aKID != null) {
            mKIDs.put(aAlias, aKID);
        }
    }

    /** Records an alias holding a secret key that is loaded only when its password is given */
    public void addUnloadedSecretKey(String aAlias) {
        mEntryTypes.put(aAlias, KeyStoreConstants.KeyStoreEntryType.SECRET_KEY);
        mUnloadedSecretKeys.add(aAlias);
    }

    public void removeUnloadedSecretKey(String aAlias) {
        mUnloadedSecretKeys.remove(aAlias);
    }

    public boolean isUnloadedSecretKey(String aAlias) {
        return mUnloadedSecretKeys.contains(aAlias);
    }

    public void setKID(String aAlias, String aKID) {
        mKIDs.put(aAlias, aKID);
    }

    @Override
    public String getKID(String aAlias) {
        touch();
        return mKIDs.get(aAlias);
    }

    /**
     * Keeps the key of an entry read with a password: the private key (with its certificate) or
     * the secret key, under the digest of that password.
     */
    public void put(String aAlias, KeyStore.Entry aEntry, String aPasswordHash) {
        Key key = null;
        if (aEntry instanceof KeyStore.PrivateKeyEntry) {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) aEntry;
            key = privateKeyEntry.getPrivateKey();
            putCertificate(aAlias, privateKeyEntry.getCertificate(), KeyStoreConstants.KeyStoreEntryType.PRIVATE_KEY);
        } else if (aEntry instanceof KeyStore.SecretKeyEntry) {
            key = ((KeyStore.SecretKeyEntry) aEntry).getSecretKey();
            mEntryTypes.put(aAlias, KeyStoreConstants.KeyStoreEntryType.SECRET_KEY);
        } else if (aEntry instanceof KeyStore.TrustedCertificateEntry) {
            putCertificate(aAlias, ((KeyStore.TrustedCertificateEntry) aEntry).getTrustedCertificate(),
                KeyStoreConstants.KeyStoreEntryType.TRUSTED_CERTIFICATE);
        }
        if (key != null) {
            mKeys.put(aAlias, new java.util.AbstractMap.SimpleImmutableEntry<>(key, aPasswordHash));
        }
    }

    public boolean containsKey(String aAlias) {
        return mEntryTypes.containsKey(aAlias);
    }

    /** The key of the alias if it was loaded with the password of that digest, else null */
    public Key getKey(String aAlias, String aPasswordHash) {
        touch();
        Map.Entry<Key, String> entry = mKeys.get(aAlias);
        return entry != null && entry.getValue().equals(aPasswordHash) ? entry.getKey() : null;
    }

    public Certificate getCertificate(String aAlias) {
        touch();
        return mCertificates.get(aAlias);
    }

    public PublicKey getPublicKey(String aAlias) {
        touch();
        return mPublicKeys.get(aAlias);
    }

    public KeyStoreConstants.KeyStoreEntryType getKeyType(String aAlias) {
        touch();
        return mEntryTypes.get(aAlias);
    }

    public List<String> getAliasList() {
        touch();
        return new ArrayList<>(mEntryTypes.keySet());
    }

    /** Whether any alias holds the public key of that encoded form */
    public boolean isPublicKeyPresent(ByteBuffer aEncodedPublicKey) {
        touch();
        for (PublicKey publicKey : mPublicKeys.values()) {
            byte[] encoded = publicKey.getEncoded();
            if (encoded != null && ByteBuffer.wrap(encoded).equals(aEncodedPublicKey)) {
                return true;
            }
        }
        return false;
    }

    private void touch() {
        mLastAccessTime = System.currentTimeMillis();
    }
}
