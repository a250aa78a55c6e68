/*
 * Keeps what was read from one keystore for the keystore cache. Per-alias details are recorded
 * through addEntry and setKID. Keys opened with a password are stored through put with that
 * password's digest, and getKey hands a key back only to a caller presenting the same digest.
 * Almost every read updates the last access time, while expiry counts from when the data was
 * created and ignores later reads. All collections are concurrent, so any thread may read or add
 * at any time.
 */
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
import java.util.concurrent.TimeUnit;

/**
 * The cached contents of one keystore: its aliases with their entry type, certificate, public key
 * and key identifier (KID), and the keys that were opened with a password, each kept with the
 * digest of the password that opened it.  Secret keys need a password, so they stay "unloaded"
 * until a caller opens them.  Times are in seconds, as the keystore cache compares them.
 */
public class KeystoreData implements JWTKeystoreData
{
    private final String mName;
    private final KeyStoreConstants.KeyStoreTypeEnum mKeyStoreType;
    /**
     * Fixed at construction; isExpired measures from this value, not from the last access.
     */
    private final long mLoadTime;
    private final long mExpireTime;
    /**
     * Volatile because any reading thread writes it and getLastAccessTime reads it without a lock.
     */
    private volatile long mLastAccessTime;

    /**
     * Keeps the aliases in the order they were first recorded; the maps hold the per-alias
     * details.
     */
    private final List<String> mAliases = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, KeyStoreConstants.KeyStoreEntryType> mKeyTypes = new ConcurrentHashMap<String, KeyStoreConstants.KeyStoreEntryType>();
    private final Map<String, Certificate> mCertificates = new ConcurrentHashMap<String, Certificate>();
    private final Map<String, PublicKey> mPublicKeys = new ConcurrentHashMap<String, PublicKey>();
    private final Map<String, String> mKIDs = new ConcurrentHashMap<String, String>();
    /**
     * One key per alias: a later put or putKey replaces the earlier key together with its password
     * digest.
     */
    private final Map<String, LoadedKey> mLoadedKeys = new ConcurrentHashMap<String, LoadedKey>();
    private final Set<String> mUnloadedSecretKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** A key opened from the keystore and the digest of the password that opened it (null: none needed). */
    private static final class LoadedKey
    {
        final Key mKey;
        final String mPasswordHash;

        LoadedKey(Key aKey, String aPasswordHash)
        {
            mKey = aKey;
            mPasswordHash = aPasswordHash;
        }
    }

    public KeystoreData(String aName, KeyStoreConstants.KeyStoreTypeEnum aType, long aExpireTimeInSeconds)
    {
        mName = aName;
        mKeyStoreType = aType;
        mExpireTime = aExpireTimeInSeconds;
        mLoadTime = now();
        // Access time starts at the load time, so data that is never read looks idle since it was
        // created.
        mLastAccessTime = mLoadTime;
    }

    private static long now()
    {
        // Truncates to whole seconds, e.g. 1,500,999 ms gives 1,500 s.
        return TimeUnit.SECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    private void touch()
    {
        mLastAccessTime = now();
    }

    public String getName()
    {
        return mName;
    }

    /** Records an alias of the keystore with its entry type, certificate and public key (either may be null). */
    public void addEntry(String aAlias, KeyStoreConstants.KeyStoreEntryType aType, Certificate aCertificate, PublicKey aPublicKey, String aKID)
    {
        // Calling addEntry again for an alias updates its details without listing the alias twice.
        if (!mAliases.contains(aAlias))
        {
            mAliases.add(aAlias);
        }
        // The entry type is always replaced. Certificate, public key and KID are replaced only by
        // non-null values, so a repeated call with nulls keeps what was stored before.
        mKeyTypes.put(aAlias, aType);
        if (aCertificate != null)
        {
            mCertificates.put(aAlias, aCertificate);
        }
        if (aPublicKey != null)
        {
            mPublicKeys.put(aAlias, aPublicKey);
        }
        if (aKID != null)
        {
            mKIDs.put(aAlias, aKID);
        }
    }

    public void setKID(String aAlias, String aKID)
    {
        mKIDs.put(aAlias, aKID);
    }

    public void addUnloadedSecretKey(String aAlias)
    {
        mUnloadedSecretKeys.add(aAlias);
    }

    public void removeUnloadedSecretKey(String aAlias)
    {
        mUnloadedSecretKeys.remove(aAlias);
    }

    public boolean isUnloadedSecretKey(String aAlias)
    {
        return mUnloadedSecretKeys.contains(aAlias);
    }

    /** Keeps the key of an entry opened with the password of the given digest. */
    public void put(String aAlias, KeyStore.Entry aEntry, String aPasswordHash)
    {
        Key key = null;
        // Only private-key and secret-key entries carry a key. A trusted-certificate entry stores
        // nothing here but still counts as an access.
        if (aEntry instanceof KeyStore.PrivateKeyEntry)
        {
            key = ((KeyStore.PrivateKeyEntry) aEntry).getPrivateKey();
        }
        else if (aEntry instanceof KeyStore.SecretKeyEntry)
        {
            key = ((KeyStore.SecretKeyEntry) aEntry).getSecretKey();
        }
        if (key != null)
        {
            mLoadedKeys.put(aAlias, new LoadedKey(key, aPasswordHash));
            // An alias that was not yet recorded gets its type from the entry class and no
            // certificate, public key or KID. An alias that is already recorded keeps its details.
            if (!mKeyTypes.containsKey(aAlias))
            {
                addEntry(aAlias, aEntry instanceof KeyStore.SecretKeyEntry ? KeyStoreConstants.KeyStoreEntryType.SECRET_KEY
                        : KeyStoreConstants.KeyStoreEntryType.PRIVATE_KEY, null, null, null);
            }
        }
        touch();
    }

    /** Keeps a key that needs no password. */
    public void putKey(String aAlias, Key aKey)
    {
        // With a null digest, getKey returns this key for any digest. This call neither records
        // the alias nor counts as an access.
        mLoadedKeys.put(aAlias, new LoadedKey(aKey, null));
    }

    public boolean containsKey(String aAlias)
    {
        // Checks recorded entry types, not opened keys, so an alias that is listed but not yet
        // opened counts as present.
        return mKeyTypes.containsKey(aAlias);
    }

    /** @return the key of the alias when it was opened with the password of this digest, else null */
    public Key getKey(String aAlias, String aPasswordHash)
    {
        touch();
        LoadedKey loaded = mLoadedKeys.get(aAlias);
        if (loaded == null)
        {
            return null;
        }
        // A stored null digest matches every caller, including one passing null. A stored digest
        // must be equal, so a null argument then gets null.
        if (loaded.mPasswordHash != null && !loaded.mPasswordHash.equals(aPasswordHash))
        {
            return null;
        }
        return loaded.mKey;
    }

    public List<String> getAliasList()
    {
        touch();
        // Copies while holding the list's lock, so the caller gets a snapshot that later addEntry
        // calls cannot change.
        synchronized (mAliases)
        {
            return new ArrayList<String>(mAliases);
        }
    }

    public KeyStoreConstants.KeyStoreTypeEnum getKeyStoreType()
    {
        touch();
        return mKeyStoreType;
    }

    public Certificate getCertificate(String aAlias)
    {
        touch();
        return mCertificates.get(aAlias);
    }

    public PublicKey getPublicKey(String aAlias)
    {
        touch();
        return mPublicKeys.get(aAlias);
    }

    public KeyStoreConstants.KeyStoreEntryType getKeyType(String aAlias)
    {
        touch();
        return mKeyTypes.get(aAlias);
    }

    /** @return true when one of the public keys of the keystore has this encoded form */
    public boolean isPublicKeyPresent(ByteBuffer aEncodedPublicKey)
    {
        touch();
        for (PublicKey publicKey : mPublicKeys.values())
        {
            // getEncoded may be null for a key without an encoded form; such a key never matches.
            byte[] encoded = publicKey.getEncoded();
            // ByteBuffer.equals compares the remaining bytes, so only the argument's bytes from
            // its current position count. A null argument never matches.
            if (encoded != null && ByteBuffer.wrap(encoded).equals(aEncodedPublicKey))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getKID(String aAlias)
    {
        touch();
        // Null for an alias with no recorded KID; JWTConfigBean.getKeyID uses this as its
        // fallback.
        return mKIDs.get(aAlias);
    }

    /** @return seconds since the epoch of the last use */
    public long getLastAccessTime()
    {
        // Does not call touch, so the cache reading this value does not renew the access time.
        return mLastAccessTime;
    }

    /** @return the seconds the loaded contents stay valid (0 or less: no expiry) */
    public long getExpireTime()
    {
        return mExpireTime;
    }

    /** The contents expire once they were loaded longer ago than the expire time. */
    public boolean isExpired()
    {
        // Example: loaded at 1,000 s with 60 s to live, the data is not expired at 1,060 and is
        // expired at 1,061. Reads do not extend this.
        return mExpireTime > 0 && mLoadTime + mExpireTime < now();
    }
}
