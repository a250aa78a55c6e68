/*
 * Caches parsed keystores (JKS or PKCS12 key stores, JWK sets and Exchange auth metadata) as
 * KeystoreData entries in a bounded ConcurrentLinkedHashMap. Entries are keyed by keystore name,
 * prefixed with the tenant unique id and a colon in multi-tenant environments. Most public getters
 * first call loadKeyStoreIfKeyStoreNotCachedYet, which reads the keystore instance page through
 * KeyStoreUtils, derives an expiry in seconds and passes the parsed keystore to a put overload.
 * Each put first calls shrinkCacheIfCacheIsFull, which evicts expired or least recently accessed
 * entries. Lookups fall back to a shared ":name" key, password-protected entries are loaded per
 * alias on demand, and a second map holds one-shot random numbers per keystore.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.nimbusds.jose.jwk.JWKSet;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.ExchangeAuthMetadata;
import com.lanritec.belvarex.pub.util.KeyStoreUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.KeyStoreCache;
import com.lanritec.belvarex.session.external.authorization.KeystoreDataHandler;
import com.lanritec.platform.modules.PRModulesProvider;
import com.lanritec.platform.securitycore.encryption.Encryption;
import com.lanritec.platform.securitycore.encryption.EncryptionConfig;
import com.lanritec.platform.securitycore.jwt.KeyStoreConstants;
import com.lanritec.platform.securitycore.jwt.KeystoreData;

import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

public class KeyStoreCacheImpl implements KeyStoreCache
{
    private static final String VERSION = ModuleVersion
            .register( "$Id: KeyStoreCacheImpl.java 138083 2016-12-06 05:53:03Z jdoe $" );
    private static final LogHelper oLog = new LogHelper( KeyStoreCacheImpl.class );
    /**
     * Maps the cache key (tenant-qualified or plain name) to its KeystoreData; capacity starts at
     * 150 and grows by the default capacity for each new tenant seen in shrinkCacheIfCacheIsFull.
     */
    private final ConcurrentLinkedHashMap<String, KeystoreData> mKeyStoreCache;
    /**
     * Holds one random number per cache key, consumed by verifyKeyStoreSecurityRandomNumber; its
     * capacity follows setSize.
     */
    private final ConcurrentLinkedHashMap<String, String> mKeyStoreRandomNumber;
    /**
     * Tenant ids whose capacity share has already been added to the cache; setSize adds "", so the
     * empty tenant id counts as loaded after the first resize.
     */
    private Set<String> loadedTenants = new HashSet<String>();
    /**
     * Taken with a timeout in evictKeystoreCache, on top of that method's monitor.
     */
    private ReentrantLock mLock = new ReentrantLock();
    /**
     * Entry count above which eviction runs; 135 is 90% of the initial capacity 150, the same
     * ratio setSize applies.
     */
    private long mCacheSizeLimit = 135;

    private boolean isMultiTenantEnvironment() {
        return PREngineProvider.getData()
                .isMultiTenantEnvironment();
    }

    /**
     * Rejects null, empty or whitespace-only names, logging and throwing PRRuntimeException before
     * any cache key is built.
     */
    private void validateKeyStoreName( String aKeyStoreName )
    {
        if ( StringUtils.isBlank( aKeyStoreName ) )
        {
            oLog.error( "keystoreName should not be blank" );
            throw new PRRuntimeException( "keystoreName should not be blank" );
        }
    }

    private void validateKeyStoreAlias( String aAlias ) {
        if ( StringUtils.isBlank( aAlias ) ) {
            oLog.error( "alias should not be blank" );
            throw new PRRuntimeException( "alias should not be blank" );
        }
    }

    /**
     * Only in multi-tenant mode can a keystore be found under the shared ":name" key.
     */
    private boolean containsSharedKey(String aKeyStoreName) {
        return (isMultiTenantEnvironment() && mKeyStoreCache
                .containsKey(getSharedTenantCacheKey(aKeyStoreName)));
    }
  
    private String getTenantUniqueId() {
        return PREngineProvider.getSession().getMultiTenantUtils().getTenantUniqueId();
    }

    /**
     * Example: tenant "t1" and name "ks" give "t1:ks"; in a single-tenant environment the key is
     * just "ks".
     */
    private String getCacheKey(String aKeyStoreName) {
        return (isMultiTenantEnvironment() ? getTenantUniqueId() + ":" + aKeyStoreName : aKeyStoreName);
    }

    /**
     * Builds exactly the same key as the one-argument overload; tools does not take part.
     */
    private String getCacheKey(String aKeyStoreName,PublicAPI tools) {
        return (isMultiTenantEnvironment() ? getTenantUniqueId() + ":" + aKeyStoreName : aKeyStoreName);
    }
    /**
     * Equals what getCacheKey produces when the tenant id is empty, e.g. ":ks", so empty-tenant
     * entries double as shared ones.
     */
    private String getSharedTenantCacheKey(String aKeyStoreName) {
        return ":" + aKeyStoreName;
    }

    /**
     * Returns true for the Exchange type string as given, or for any type whose upper-cased form
     * names a KeyStoreTypeEnum constant.
     */
    private boolean isCacheSupportedType( String type ) {
        boolean bResult = true;        
        // The upper-cased Exchange type name does not match its enum constant, so valueOf is skipped for it
        if(!KeyStoreConstants.KeyStoreTypeEnum.MicrosoftExchangeKeys.toString().equals(type))
        {
            try {
                // Called only for its IllegalArgumentException; e.g. "jks" becomes "JKS" and is
                // accepted.
                KeyStoreConstants.KeyStoreTypeEnum.valueOf( type.toUpperCase() );
            } catch ( IllegalArgumentException exception ) {
                bResult = false;
            }
        }            
        return bResult;
    }

    /**
     * Falls back to 3600 seconds when the dynamic setting KeyStoreCacheExpireTime is absent; a
     * non-numeric value throws NumberFormatException.
     */
    private long getExpireTimeFromDSSSetting() {
        // the value is in seconds
        String expireTime = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-IntegrationEngine","KeyStoreCacheExpireTime");
        return (expireTime == null)? 3600 : Long.parseLong(expireTime);
    }


    /**
     * Uses 150 unless the KeyStoreCacheSize setting is present and non-empty; the result is added
     * to the capacity once per new tenant.
     */
    private long getCacheDefaultCapacity() {
        long capacity = 150;
        String cacheSize = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-IntegrationEngine","KeyStoreCacheSize");
        if (cacheSize != null && !cacheSize.isEmpty())
        {
            capacity = Long.parseLong(cacheSize);
        }        
        return capacity;
    }

    /**
     * Reads the keystore instance page, rejects KMS-sourced and unsupported types, works out the
     * expiry, then parses the content by type and stores it through the matching put overload.
     */
    private void loadKeyStoretoCache( String aKeystoreName,PublicAPI tools ) {
        if ( oLog.isDebugEnabled() ) {
            oLog.debug( "Caching  keystore : " + aKeystoreName );
        }   

        KeyStoreUtils keyStoreUtils = ( (PegaAPI) tools ).getKeyStoreUtils();
        ClipboardPage keystorePage;
        try {
            // A DatabaseException from reading the instance page is wrapped in PRRuntimeException
            // so callers only see runtime failures.
            keystorePage = keyStoreUtils.getKeystoreInstance( aKeystoreName, tools );
        } catch (DatabaseException e) {
            oLog.error( "Unable to open keystore instance" , e);
            throw new PRRuntimeException( "Unable to open keystore instance",e );
        }        
      
        if ( keyStoreUtils.isKeystoreSourceLocationKMS( keystorePage ) ) {
            oLog.error( "Can't load KMS keystore into cache" );
            throw new PRRuntimeException( "Can't load KMS keystore into cache" );
        }

        String keystoreType = keystorePage.getString( "pyKeystoreType" );    
        String keystoreSourceLocation = keystorePage.getString( ".pyKeystoreLocation" );

        if ( !isCacheSupportedType( keystoreType ) ) {
            oLog.error( "Cache does not support keystore type " + keystoreType );
            throw new PRRuntimeException( "Cache does not support keystore type " + keystoreType );
        }
       
        // Expiry priority: "Reload once per interaction" gives 60, a data page source uses its
        // reload time, and otherwise a non-blank pyRefreshInterval is parsed.
        long expireTime = 0L;
        if( "Reload once per interaction".equalsIgnoreCase( keystorePage.getString( ".pyRefreshOptions" ) ) 
             )
        {      
            expireTime = 60L;
        }
        else if ( "Reference to data page".equalsIgnoreCase( keystoreSourceLocation ) ) {        
            expireTime = keyStoreUtils.getDataPageReloadTime( keystorePage, tools );              
        }       
        else 
        {
            String val = keystorePage.getString( ".pyRefreshInterval" );                                
            if( !StringUtils.isBlank( val ) ) {
                expireTime = Long.parseLong( val );
            }
        }

        // Zero means no expiry was configured, so the system setting applies; any other value
        // below 60, negative included, is raised to 60. Example: interval "30" gives 60, and a
        // blank interval gives 3600 when the setting is absent.
        if ( expireTime == 0L ) {
            expireTime = getExpireTimeFromDSSSetting();
        }                               
        else if ( expireTime < 60 )
        {            
            expireTime = 60L;
        }
       
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( aKeystoreName + " keystore expire time : " + expireTime );                
        }

        // The key store is read for every source location, but it is put into the cache only when
        // the source is not a data page reference.
        if ( keystoreType.equalsIgnoreCase( KeyStoreConstants.KeyStoreTypeEnum.JKS.toString() ) ||
                keystoreType.equalsIgnoreCase( KeyStoreConstants.KeyStoreTypeEnum.PKCS12.toString() ) ) {
            KeyStore keystore = keyStoreUtils.getKeystore( keystorePage, tools );    
            if( !"Reference to data page".equalsIgnoreCase( keystoreSourceLocation ) ) {
                put( aKeystoreName, keystore, expireTime, tools  );
            }
        } else if ( keystoreType.equalsIgnoreCase( KeyStoreConstants.KeyStoreTypeEnum.JWK.toString() ) ) {
            // JWK and Exchange content both come back as a string; an empty or null string throws
            // before any parsing.
            String jwkKeys = keyStoreUtils.getJWKKeyStore( keystorePage, tools );
            if ( StringUtils.isEmpty( jwkKeys ) ) {
                oLog.error(  "Failed to get JWK Keys"  );
                throw new PRRuntimeException( "Failed to get JWK Keys" );
            } 
            else
            {
                if( !"Reference to data page".equalsIgnoreCase( keystoreSourceLocation ) )
                {       
                    JWKSet jwkSet = null;
                    try {
                        // A malformed JWK document surfaces as ParseException and is rethrown
                        // wrapped.
                        jwkSet = JWKSet.parse( jwkKeys );
                    } catch ( ParseException e) {
                        oLog.error(  "Failed to get JWK Keys", e  );
                        throw new PRRuntimeException( "Failed to get JWK Keys",e );
                    }
                    put( aKeystoreName, jwkSet, expireTime, tools );
                }
            }                

        } else if ( keystoreType.equalsIgnoreCase( KeyStoreConstants.KeyStoreTypeEnum.MicrosoftExchangeKeys.toString() ) ) {

            String jwkKeys = keyStoreUtils.getJWKKeyStore( keystorePage, tools );
            if ( StringUtils.isEmpty( jwkKeys ) ) {
                oLog.error(  "Failed to get JWK Keys"  );
                throw new PRRuntimeException( "Failed to get JWK Keys" );
            } else {
                if( !"Reference to data page".equalsIgnoreCase( keystoreSourceLocation ) )
                {
                    // The Exchange JSON is mapped with Jackson onto ExchangeAuthMetadata; any
                    // exception from mapping or from put is wrapped with one message.
                    ObjectMapper objMapper = new ObjectMapper();
                    ExchangeAuthMetadata exchangeData = null;
                    try {
                        exchangeData = objMapper.readValue( jwkKeys, ExchangeAuthMetadata.class );
                        put( aKeystoreName, exchangeData, expireTime, tools );
                    } catch ( Exception ex ) {
                        throw new PRRuntimeException( "Failed to get Microsoft Exchange keys", ex );
                    }
                }
            }
        } else {
            // Reached by types that pass isCacheSupportedType but are none of the four handled
            // here.
            oLog.error(  "Invalid keystore type : " + keystoreType );
            throw new PRRuntimeException( "Invalid keystore type : " + keystoreType );
        }          
        
    }


    /**
     * Scans the given keys: when any expired entry or vanished key is seen, only the expired
     * entries are removed; otherwise the single entry with the oldest last access time is removed.
     * Returns false only if mLock is not acquired within 1.5 seconds.
     */
    private synchronized boolean evictKeystoreCache(Iterator<String> keysIteratore ) {

        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "Shrinking cache " );
        }        
        boolean isLockAquired = false;
        try {      
            isLockAquired = mLock.tryLock( 1500, TimeUnit.MILLISECONDS );   
            if ( isLockAquired ) {     
                Set<String> expiredEntrySet = new HashSet<String>();
                KeystoreData valueObj;
                String evictKeystore = null;
                long evictKeyStoreLastAccesTime = Long.MAX_VALUE;
                // Seconds, the same unit as the expire time passed to put, so last access plus
                // expire time compares directly. Example: last access 100, expire 60, now 200
                // gives 160 < 200, so the entry is expired.
                long currentTime = TimeUnit.SECONDS.convert( System.currentTimeMillis(), TimeUnit.MILLISECONDS );
                boolean isEvictionRequired = true;
                while ( keysIteratore.hasNext() ) {
                    String keyStore = keysIteratore.next();
                    valueObj = mKeyStoreCache.get( keyStore );
                    // The key came from a snapshot, so its entry may already be gone; this also
                    // switches off the least-recently-used choice.
                    if ( valueObj == null ) {
                        isEvictionRequired = false;
                        continue;
                    }
                    if ( ( valueObj.getLastAccessTime() + valueObj.getExpireTime() ) < currentTime ) {
                        expiredEntrySet.add( keyStore );
                        isEvictionRequired = false;
                    } else if ( isEvictionRequired && evictKeyStoreLastAccesTime > valueObj.getLastAccessTime() ) {                      
                        evictKeystore = keyStore;
                        evictKeyStoreLastAccesTime = valueObj.getLastAccessTime();
                    }
                }
                if ( !isEvictionRequired ) {
                    if ( oLog.isDebugEnabled() ) {
                        oLog.debug( "Evicting expired entries " );
                    }                   
                  
                    for (String keyStore : expiredEntrySet) {
                        mKeyStoreCache.remove( keyStore );
                    }
                    return true;
                } else {
                    if ( oLog.isDebugEnabled() ) {
                        oLog.debug( "Evicting LRU entry : " + evictKeystore );
                    }
                    mKeyStoreCache.remove( evictKeystore );
                    return true;
                }
            } else {
                oLog.error( "Failed to acquire lock" );
                return false;
            }

        } catch (Exception ex) {
            oLog.error( "Failed to drain keystore cache ",ex );
            throw new PRRuntimeException( "Failed to drain keystore cache " ,ex );
        } finally {
            if ( isLockAquired ) {
                mLock.unlock();
            }
        }

    }

    /**
     * Single-tenant mode compares the whole map size with mCacheSizeLimit. Multi-tenant mode first
     * grows capacity once per new tenant, then counts and evicts only among keys matched by the
     * tenant predicate. Example: capacity 150 and a first tenant give capacity 300 and limit 270.
     * Returns true when nothing needs evicting.
     */
    public synchronized boolean shrinkCacheIfCacheIsFull( PublicAPI tools ) {
        // A snapshot of the keys, so counting and eviction do not iterate the live map while it
        // changes.
        Set<String> cacheKeys = new HashSet<String>( mKeyStoreCache.keySet() );      
        if ( !isMultiTenantEnvironment() ) {
            if( mKeyStoreCache.size() > mCacheSizeLimit ) {
                return evictKeystoreCache( cacheKeys.iterator() );
            }  
        } else { 
            String tenantUniqueId = getTenantUniqueId();
            if(!loadedTenants.contains(tenantUniqueId)) {
                long newCacheCapacity = mKeyStoreCache.capacity() + getCacheDefaultCapacity();
                // setSize also resets mCacheSizeLimit to 90% of the new capacity.
                setSize(newCacheCapacity);               
                loadedTenants.add(tenantUniqueId);
            }      
       
            // An empty tenant id is replaced by ":", the prefix that shared keys carry.
            String tenantKey = ("".equalsIgnoreCase(tenantUniqueId) ? ":" : tenantUniqueId);
            Predicate<String> isCurrentTenantKeystore = (Predicate) new KeyStoreCacheImplClosure( this, tenantKey );
            Iterable<String> tenantKeystores = Iterables.filter(cacheKeys, isCurrentTenantKeystore);
            // Iterables.filter is a lazy view, so the size count and the later iterator each apply
            // the predicate again over the snapshot.
            long tenantkeystorescount = Iterables.size( tenantKeystores  );
            if(  tenantkeystorescount > mCacheSizeLimit ) {
                return evictKeystoreCache( tenantKeystores.iterator() );
            } 
        }
            
        return true;
    }

    /**
     * Tries the tenant key, then in multi-tenant mode the shared key; it throws rather than
     * returning null, so callers check containsKey or load first.
     */
    public KeystoreData get( String keyStoreName ) {
        KeystoreData keyStore = mKeyStoreCache.get( getCacheKey( keyStoreName ) );
        if(keyStore == null && isMultiTenantEnvironment()) {
           keyStore = mKeyStoreCache.get(getSharedTenantCacheKey(keyStoreName));
        }
        
        if ( keyStore == null ) {
            oLog.error( "Failed to get keystore from cache " );
            throw new PRRuntimeException( "Failed to get keystore from cache" );
        }       
        
        return keyStore; 
    }
    
    /**
     * Both maps start at capacity 150, matching the default capacity and the initial limit of 135.
     */
    public KeyStoreCacheImpl()
    {
        mKeyStoreCache = new ConcurrentLinkedHashMap.Builder<String, KeystoreData>()
                .maximumWeightedCapacity(150).build();
        mKeyStoreRandomNumber = new ConcurrentLinkedHashMap.Builder<String, String>()
                .maximumWeightedCapacity(150).build();  
    } 


    /**
     * Checks without locking first, then repeats the check under the object's monitor so that
     * concurrent callers load an absent or expired keystore only once. Short-circuiting keeps get,
     * which throws on a miss, from running when the key is absent.
     */
    @Override
    public void loadKeyStoreIfKeyStoreNotCachedYet( String aKeyStoreName, PublicAPI tools )
    {
        validateKeyStoreName( aKeyStoreName );     
        if ( ( !containsKey( aKeyStoreName ) || get( aKeyStoreName ).isExpired() ) )
        {                
                synchronized ( this ) {
                    if ( ( !containsKey( aKeyStoreName ) || get( aKeyStoreName ).isExpired() ) )
                    {                        
                        loadKeyStoretoCache( aKeyStoreName, tools );
                    }
                }
               
         }

    }

    @Override
    public List<String> getAliases( String aKeyStoreName, PublicAPI tools )
    {
       // Loads or refreshes the keystore first so that get can find it.
       loadKeyStoreIfKeyStoreNotCachedYet( aKeyStoreName, tools );       
       return  get( aKeyStoreName ).getAliasList();
    }

    /**
     * An existing entry under the same key is overwritten; space is made before insertion, and the
     * handler receives the tenant-qualified name.
     */
    @Override
    public synchronized void put( String aKeyStoreName, KeyStore aKeyStore, long aExpireTimeInSeconds, PublicAPI tools )
    {
        validateKeyStoreName( aKeyStoreName );
        // if keystore already exists, it will be over written
        // check for cache full 
        shrinkCacheIfCacheIsFull( tools );
        String tenantQualifiedKeystore = getCacheKey( aKeyStoreName );
        KeystoreData keystoreData = KeystoreDataHandler.getInstance().initializeKeystore( tenantQualifiedKeystore, aKeyStore, aExpireTimeInSeconds, tools );
        mKeyStoreCache.put( tenantQualifiedKeystore, keystoreData  );
    }

    @Override
    public synchronized void put( String aKeyStoreName, JWKSet aKeys, long aExpireTimeInSeconds, PublicAPI tools )
    {
        validateKeyStoreName (aKeyStoreName );
        shrinkCacheIfCacheIsFull( tools );
        String tenantQualifiedKeystore = getCacheKey( aKeyStoreName );
        mKeyStoreCache.put( tenantQualifiedKeystore, KeystoreDataHandler.getInstance().initializeKeystore(  tenantQualifiedKeystore, aKeys, aExpireTimeInSeconds, tools ) );
    }

    @Override
    public synchronized void put( String aKeyStoreName, ExchangeAuthMetadata aKeys, long aExpireTimeInSeconds, PublicAPI tools )
    {
        validateKeyStoreName( aKeyStoreName );
        shrinkCacheIfCacheIsFull( tools );
        String tenantQualifiedKeystore = getCacheKey( aKeyStoreName );       
        mKeyStoreCache.put( tenantQualifiedKeystore,KeystoreDataHandler.getInstance().initializeKeystore( tenantQualifiedKeystore, aKeys, aExpireTimeInSeconds, tools ) );
    }


    /**
     * Removes every cache key matched by the KeyStoreCacheImplClosure2 predicate built from the
     * given name, working on a key snapshot; random numbers are left untouched.
     */
    @Override
    public synchronized void remove( String keystore )
    {       
        Set<String> cacheKeys = new HashSet<String>( mKeyStoreCache.keySet() );
        Predicate<String> isQualifiedKeystore = (Predicate) new KeyStoreCacheImplClosure2( this, keystore );
        Iterable<String> tenantKeystores = Iterables.filter( cacheKeys, isQualifiedKeystore );         
        Iterator<String> keystoreItr = tenantKeystores.iterator();
        while(keystoreItr.hasNext()) {
           mKeyStoreCache.remove( keystoreItr.next() );
        }
    }


    @Override
    public  KeyStoreConstants.KeyStoreTypeEnum getType( String aKeyStoreName, PublicAPI tools )
    {
        loadKeyStoreIfKeyStoreNotCachedYet( aKeyStoreName, tools );
        // Throws here when loading stored nothing under this name, for example a data page source.
        if ( containsKey( aKeyStoreName ) )
        {
            return get( aKeyStoreName ).getKeyStoreType();
        }
        throw new PRRuntimeException( "Invalid keystore specified : " + aKeyStoreName );
    }

    @Override
    public  Certificate getCertificate( String aKeyStoreName, String aAlias, PublicAPI tools )
    {
        loadKeyStoreIfKeyStoreNotCachedYet( aKeyStoreName, tools );
        if ( containsKey( aKeyStoreName ) )
        {
            return get( aKeyStoreName ).getCertificate( aAlias );
        }
        throw new PRRuntimeException( "Invalid keystore specified : " + aKeyStoreName );
    }


    /**
     * Reads the full key store again by name, fetches the alias entry with the password, assigns a
     * KID to secret key entries, and stores the entry under the alias with the password hash. It
     * then drops the alias from the keystore data's unloaded secret keys.
     */
    private void loadKeyEntryFromKeyStoreByUsingPassword( KeystoreData keyData ,String aKeyStoreName, String aAlias, char[] aPassword, PublicAPI tools  ) {
        if ( oLog.isDebugEnabled() )
        {
            oLog.debug( "Loading password protected key entry to cache, alias : " + aAlias + " , keystore :" + aKeyStoreName);
        }
        
        KeyStoreUtils keyStoreUtils = ( (PegaAPI) tools ).getKeyStoreUtils();
        KeystoreData cacheKeystoreData = keyData;
        KeyStore keystore = keyStoreUtils.getKeystore( aKeyStoreName, tools );        
        
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection( aPassword );  
        try
        {
            KeyStore.Entry keyEntry = keystore.getEntry( aAlias,password );
            if(keyEntry instanceof KeyStore.SecretKeyEntry) {
                KeystoreDataHandler.getInstance().setSecretKeyKID( cacheKeystoreData, aAlias ,(KeyStore.SecretKeyEntry) keyEntry, tools );
            }
            // Uses the same digest call as getKey, so the stored hash matches the one used for the
            // lookup.
            String passwordHash = getEncryption().digestString( new String( aPassword ), 6 );
            cacheKeystoreData.put( aAlias, keyEntry, passwordHash );
            KeystoreDataHandler.getInstance().removeLoadedSecretKey( keyData, aAlias );
        }
        catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException ex )
        {
            oLog.error( "Failed to load SecretKeyEntry or PrivateKeyEntry:"+ex.getMessage() );
            throw new PRRuntimeException( "Failed to load SecretKeyEntry or PrivateKeyEntry", ex);
        }
        
    }

    /**
     * Builds the encryption config from settings on every call, with defaults v5 one-way wrapping
     * on, SHA1 off, portable on and the BCRYPT hash algorithm.
     */
    private Encryption getEncryption()
    {
        Settings settings = PREngineProvider.getExec().getSettings();
        boolean bUseV5OneWayWrapping = settings.getAsBoolean( "crypto/v5oneway", true );
        boolean bUseV5SHA1 = settings.getAsBoolean( "crypto/v5onewaysha1", false );
        boolean bUseV5Portable = settings.getAsBoolean( "crypto/v5portable", true );
        String sOneWayHashAlgorithm = settings.getSetting( "crypto/onewayhashalgorithm", "BCRYPT" ).toUpperCase();
        EncryptionConfig config = new EncryptionConfig( bUseV5OneWayWrapping, bUseV5SHA1, bUseV5Portable, sOneWayHashAlgorithm );
        Encryption encryption = PRModulesProvider.get().getSecurityCore().getEncryption( config );
        return encryption;
    }

    /**
     * Hashes the password outside the lock, then under the lock loads the entry when the alias is
     * marked as an unloaded secret key, or when it is present but has no key stored for this
     * password hash. The key is finally looked up by alias and hash, so each distinct password
     * gets its own cached entry.
     */
    @Override
    public Key getKey( String aKeyStoreName, String aAlias, char[] aPassword, PublicAPI tools )
    {
        
        loadKeyStoreIfKeyStoreNotCachedYet( aKeyStoreName, tools );
        if ( containsKey( aKeyStoreName ) )
        {
            KeystoreData cacheKeystore = get( aKeyStoreName );                               
            String passwordHash = getEncryption().digestString( new String( aPassword ),6 );          
            synchronized (this) 
            {
            if ( cacheKeystore.isUnloadedSecretKey( aAlias ) || 
                ( cacheKeystore.containsKey( aAlias )  &&  cacheKeystore.getKey( aAlias, passwordHash ) == null ))
                {                  
                 loadKeyEntryFromKeyStoreByUsingPassword( cacheKeystore,aKeyStoreName, aAlias, aPassword, tools );
                }
            }
           return cacheKeystore.getKey( aAlias,passwordHash );
        }      
        throw new PRRuntimeException( "Invalid keystore specified : " + aKeyStoreName );
    }

    @Override
    public long getSize()
    {
        // Counts entries across all tenants, shared keys included.
        return mKeyStoreCache.size();
    }

    /**
     * Empties only the keystore map; random numbers, loaded tenants and capacity stay as they are.
     */
    @Override
    public synchronized void clear( PRThread pThread )
    {
        mKeyStoreCache.clear();
    }

    /**
     * Both change notifications drop the cached entries for the pyKeystore value, so the next
     * access reloads them.
     */
    @Override
    public void noteChange( StringMap aKeys, PublicAPI tools ) {  
        remove( aKeys.getString( "pyKeystore" ) ); 
    }

    @Override
    public void pulseChange( StringMap aKeys, PublicAPI tools ) {  
        remove( aKeys.getString( "pyKeystore" ) );
    }

    /**
     * True when either the tenant-qualified key or, in multi-tenant mode, the shared key is
     * present.
     */
    @Override
    public boolean containsKey( String aKeyStoreName )
    {
        return mKeyStoreCache.containsKey( getCacheKey( aKeyStoreName ) ) || containsSharedKey( aKeyStoreName );
    }
    @Override
    public boolean containsKey( String aKeyStoreName,PublicAPI tools )
    {
        return mKeyStoreCache.containsKey( getCacheKey( aKeyStoreName,tools ) ) || containsSharedKey( aKeyStoreName );
    }

    @Override
    public String getKID( String aKeyStoreName, String aAlias, PublicAPI tools )
    {       
        loadKeyStoreIfKeyStoreNotCachedYet( aKeyStoreName, tools );      
        return get( aKeyStoreName ).getKID( aAlias );
    }

    /**
     * Stored under the tenant-qualified key and overwrites any earlier number for that keystore.
     */
    @Override
    public void addKeyStoreSecurityRandomNumber( String aKeyStoreName, String aRandomNum )
    {
        mKeyStoreRandomNumber.put( getCacheKey( aKeyStoreName ), aRandomNum );
    }

    /**
     * One-shot check: the stored number is removed whether or not it matches, and a blank
     * candidate never matches. Example: after add("ks","abc"), verify("ks","abc") is true and a
     * second verify is false.
     */
    @Override
    public boolean verifyKeyStoreSecurityRandomNumber( String aKeyStoreName, String aRandomNum )
    {
        boolean bResult = StringUtils.isBlank( aRandomNum ) ? false : aRandomNum.equals( mKeyStoreRandomNumber.get( getCacheKey( aKeyStoreName ) ) );
        mKeyStoreRandomNumber.remove( getCacheKey( aKeyStoreName ) );           
        return bResult;
    }

    @Override
    public  PublicKey getPublicKey( String aKeyStoreName, String aAlias, PublicAPI tools )
    {
        loadKeyStoreIfKeyStoreNotCachedYet( aKeyStoreName, tools );       
        return get( aKeyStoreName ).getPublicKey( aAlias );
    }

    @Override
    public KeyStoreConstants.KeyStoreEntryType getKeyType( String aKeystoreName, String aAlias, PublicAPI tools ) {
        // The alias is validated before any keystore load is attempted.
        validateKeyStoreAlias( aAlias );
        loadKeyStoreIfKeyStoreNotCachedYet( aKeystoreName, tools );
        return get( aKeystoreName ).getKeyType( aAlias );
    }   

    @Override
    public void setSize( long aSize ) {
        // The limit is 90% of the capacity, truncated; e.g. 150 gives 135 and 301 gives 270.
        mCacheSizeLimit = (long)( aSize*0.9 );
        mKeyStoreRandomNumber.setCapacity(aSize);
        mKeyStoreCache.setCapacity(aSize);    
        loadedTenants.add("");        
    }

    /**
     * Does not load first; get throws when the keystore is not already cached.
     */
    @Override
    public boolean isPublicKeyPresent( String aKeystoreName, ByteBuffer publicKeyEncodedBytes ) {
       return get( aKeystoreName ).isPublicKeyPresent(publicKeyEncodedBytes);
    }

    /**
     * Capacity of the keystore map only, which includes the growth added per tenant.
     */
    @Override
    public long getCapacity() {
        return mKeyStoreCache.capacity();
    }

}
