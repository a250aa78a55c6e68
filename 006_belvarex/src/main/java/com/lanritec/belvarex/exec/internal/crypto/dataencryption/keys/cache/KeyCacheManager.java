/*
 * Keeps one process-wide set of named key caches holding key store metadata and encrypted data
 * keys, fills them from the database and refreshes them when change notifications arrive.
 * initializeCache(String) creates each cache lazily by name, and the two startup methods fill
 * them: initializeCache(PRThread) loads tenant metadata and data keys, while
 * initializeSystemCDKCache loads system metadata, creates a system master key and a system data
 * key in the database when none exists, and then caches master keys before data keys. noteChange
 * and pulseChange both go through updateCache, which looks at the changed record's class and name
 * and either clears a cache, removes one entry or reloads rows. System keys are decrypted on load
 * and re-encrypted with the portable cipher before they are cached.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.CustomKeyMetadata;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.CustomSystemKMSMetadataManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.DataKeyProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.InternalCryptography;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSMetadataManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.KeyDataBytes;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils.PegaKeyStoreUtils;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.lang3.StringUtils;

public class KeyCacheManager implements IKeyCacheManager
{
    static final LogHelper oLog = new LogHelper(KeyCacheManager.class);
    /**
     * Created eagerly when the class loads; getInstance hands out this one object, so every caller
     * shares the same cache map.
     */
    private final static KeyCacheManager manager = new KeyCacheManager();;
    /**
     * Because Java interns string literals, this monitor is the same object as any other "KMSLOCK"
     * literal in the program.
     */
    private static final String LOCK = "KMSLOCK";

    /**
     * Maps a cache name such as "CDKCache", "KeyStoreMetaDataCache", "SystemCDKCache" or
     * "SystemKeyStoreMetaDataCache" to its cache; entries are added only through
     * initializeCache(String) and are never removed in this class.
     */
    private Map<String, IKeyCache> keyManagementCacheMap;

    public static KeyCacheManager getInstance()
    {
        // The block only reads a final field, so each call returns the same instance whether or
        // not another thread holds the monitor.
        synchronized (LOCK)
        {
            return manager;
        }
    }

    /**
     * Constructor for the KeyCacheManager.
     */
    private KeyCacheManager()
    {
        // Starts empty; no cache exists until initializeCache asks for one by name.
        this.keyManagementCacheMap = new HashMap<>();
    }

    @Override
    public void initializeCache(KeyCacheConfig cacheConfig)
    {
        // A null config is ignored. Otherwise only its cache name is used, because
        // initializeCache(String) builds a fresh KeyCacheConfig from that name.
        if (cacheConfig == null)
        {
            return;
        }
        String cacheName = cacheConfig.getNameOfCache();
        initializeCache(cacheName);

    }

    /**
     * Removes the given CDK from the CDK cache
     *
     * @param aKeys aKeys
     * @param prThread PRThread
     */
    private void updateCDKCache(StringMap aKeys, IPRThread prThread)
    {
        String cdkID = aKeys.getString("pyCDKID");
        oLog.debug("Removing " + cdkID + " from " + "CDKCache");
        // When no "CDKCache" has been created yet, the change is ignored.
        IKeyCache keyCache = keyManagementCacheMap.get("CDKCache");
        if (keyCache != null)
        {
            ((KeyCache) keyCache).setActiveCDKID(-1); // Reset the active CDK
            keyCache.remove(cdkID);
        }
    }

    /**
     * Clears the key store metadata cache
     *
     * @param aKeys aKeys
     * @param prThread PRThread
     */
    private void updateKeyStoreMetaDataCache(StringMap aKeys, IPRThread prThread)
    {
        oLog.debug("Removing landing page entry from KeyStoreMetaDataCache");
        IKeyCache keyCache = keyManagementCacheMap.get("KeyStoreMetaDataCache");
        if (keyCache != null)
        {
            // The whole cache is emptied, not just one entry, so "ACTIVE_METADATA_KEY" is gone
            // until something puts it back.
            keyCache.clear();
        }
    }

    private void updateCache(StringMap aKeys, IPRThread prThread)
    {
        // Dispatches by record class, ignoring case; the keys class is further split by pyName.
        // For example, class "System-DataEncryption-Keys" with pyName "pzSystemDataEncryption"
        // reloads the system metadata, and class "System-DataEncryption-CDK" drops one tenant key.
        // A class matching no branch changes nothing.
        String className = aKeys.getString("pxObjClass");
        if ("System-DataEncryption-Keys".equalsIgnoreCase(className)
                && "pzDataEncryption".equalsIgnoreCase(aKeys.get("pyName").toString()))
        {
            updateKeyStoreMetaDataCache(aKeys, prThread);
        }
        else if ("System-DataEncryption-Keys".equalsIgnoreCase(className)
                && "pzSystemDataEncryption".equalsIgnoreCase(aKeys.get("pyName").toString()))
        {
            updateSystemKeyStoreMetaDataCache(aKeys, prThread);
        }
        else if ("System-DataEncryption-CDK".equalsIgnoreCase(className))
        {
            updateCDKCache(aKeys, prThread);
        }
        else if ("System-SysDataEncryption-CMK".equalsIgnoreCase(className))
        {
            // A master-key change reloads only master-key rows. Null metadata is fine here because
            // populateSystemCacheWithKeys reads the metadata only for data-key rows.
            KeyCache systemCdkCache = (KeyCache) this.keyManagementCacheMap.get("SystemCDKCache");
            populateSystemCacheWithKeys(null, (KeyCache) systemCdkCache, prThread, "System-SysDataEncryption-CMK",
                    100);
        }
        else if ("System-SysDataEncryption-CDK".equalsIgnoreCase(className))
        {
            KeyCache systemCdkCache = (KeyCache) this.keyManagementCacheMap.get("SystemCDKCache");
            // A system data-key change reloads master keys first and data keys second; with null
            // metadata the data-key pass reads the system metadata from the database itself.
            populateSystemCacheWithKeys(null, (KeyCache) systemCdkCache, prThread, "System-SysDataEncryption-CMK",
                    100);
            populateSystemCacheWithKeys(null, (KeyCache) systemCdkCache, prThread, "System-SysDataEncryption-CDK",
                    100);
        }
    }

    /**
     * Reloads the system key store metadata from the DB into the system key store metadata cache
     *
     * @param aKeys aKeys
     * @param prThread PRThread
     */
    private void updateSystemKeyStoreMetaDataCache(StringMap aKeys, IPRThread prThread)
    {
        oLog.debug("***updateSystemKeyStoreMetaDataCache*****");
        // Creates the system metadata cache if it does not exist yet, so the put below has
        // somewhere to go.
        KeyCache systemMetaDataCache = (KeyCache) this.getInstance().initializeCache("SystemKeyStoreMetaDataCache");
        KMSMetadataManager kmsMetaDataMgnr = KMSMetadataManager.getInstance();
        ClipboardPage dataEncryptionPage = kmsMetaDataMgnr.getEncryptionPageFromDB(prThread, "System-DataEncryption-Keys",
                "pzSystemDataEncryption");
        KMSKeyMetadata systemKmsMetadata = kmsMetaDataMgnr.transformClipboardToKMSKeyMetadata(dataEncryptionPage, prThread);
        // Metadata of type EMPTY is not stored, and the previous "SYSTEM_ACTIVE_METADATA_KEY"
        // entry stays in the cache.
        if (!KMSConstants.KMSType.EMPTY.toString().equals(systemKmsMetadata.getKeyMetadataType()) && systemMetaDataCache != null)
        {
            systemMetaDataCache.put("SYSTEM_ACTIVE_METADATA_KEY", systemKmsMetadata);
        }
        oLog.debug("***updateSystemKeyStoreMetaDataCache success*****");
    }

    @Override
    public void noteChange(ClipboardPage aKeys, IPRThread prThread)
    {
        // Both notification entry points share one dispatch; a ClipboardPage is passed where
        // updateCache expects a StringMap.
        updateCache(aKeys, prThread);

    }

    @Override
    public void pulseChange(StringMap aKeys, IPRThread prThread)
    {
        updateCache(aKeys, prThread);

    }

    @Override
    public IKeyCache getCache(String nameOfCache)
    {
        // Returns null for a name that initializeCache has never been called with.
        return this.keyManagementCacheMap.get(nameOfCache);
    }

    @Override
    public IKeyCache initializeCache(String cacheName)
    {
        // Get-or-create: repeated calls with the same name return the same instance, and only the
        // first call creates a KeyCache and adds it to the map.
        IKeyCache keyManagementCache = this.keyManagementCacheMap.get(cacheName);
        if (keyManagementCache == null)
        {
            oLog.debug("Creating KeyManagementCache for specific key " + cacheName);
            KeyCacheConfig cacheConfig = new KeyCacheConfig(cacheName);
            keyManagementCache = new KeyCache(cacheConfig);
            this.keyManagementCacheMap.put(cacheName, keyManagementCache);
        }
        return keyManagementCache;
    }

    @Override
    public void initializeCache(PRThread prThread)
    {
        // Startup for tenant keys: create both caches, store the active metadata, then preload
        // data keys.
        KeyCache kmsCache = (KeyCache) this.initializeCache("KeyStoreMetaDataCache");
        KeyCache cdkCache = (KeyCache) this.initializeCache("CDKCache");

        KMSKeyMetadata kmsMetadata = KeyCacheUtils.getKMSMetadataForEncryption(prThread, null, "System-DataEncryption-Keys",
                "pzDataEncryption", false);//Fetching encryption keys metadata from DB
        // Metadata of type EMPTY is not cached, so nothing is stored under "ACTIVE_METADATA_KEY"
        // in that case.
        if (!KMSConstants.KMSType.EMPTY.toString().equals(kmsMetadata.getKeyMetadataType()) && kmsCache != null)
        {
            kmsCache.put("ACTIVE_METADATA_KEY", kmsMetadata);
        }
        // Tenant data keys are cached still encrypted with their database bytes, with no
        // decryption step.
        populateCacheWithKeys(cdkCache, prThread, "System-DataEncryption-CDK", 100);

    }

    @Override
    public void initializeSystemCDKCache(PRThread prThread)
    {
        // Startup for system keys. The order matters: metadata first, then make sure a master key
        // exists and cache it, then make sure a data key exists and cache it.
        KeyCache systemKmsCache = (KeyCache) this.initializeCache("SystemKeyStoreMetaDataCache");
        KeyCache systemCdkCache = (KeyCache) this.initializeCache("SystemCDKCache");

        KMSKeyMetadata systemKmsMetadata = KeyCacheUtils.getKMSMetadataForEncryption(prThread, null,
                "System-DataEncryption-Keys", "pzSystemDataEncryption", false);
        if (!KMSConstants.KMSType.EMPTY.toString().equals(systemKmsMetadata.getKeyMetadataType()) && systemKmsCache != null)
        {
            oLog.debug("Inserted " + "SYSTEM_ACTIVE_METADATA_KEY" + " in cache");
            systemKmsCache.put("SYSTEM_ACTIVE_METADATA_KEY", systemKmsMetadata);
        }

        // Looks only for master-key rows of INTERNAL type in the database; the cache passed in is
        // not consulted.
        if (!isKeyPresent(systemCdkCache, prThread, "System-SysDataEncryption-CMK", 100, KMSConstants.CDKType.INTERNAL.toString()))
        {
            try
            {
                oLog.debug("System Master key not available in DB. So creating new");
                InternalCryptography.getInstance().generateNewMasterKeyForSystemDataAndSaveInDB(systemKmsMetadata, prThread,
                        "System-SysDataEncryption-CMK", true);
                oLog.debug("Generated System Master key and saved in DB successfully.");
            }
            catch (Exception e)
            {
                // A failed generation is only logged, and the loading below still runs; if the
                // database has no master-key rows, nothing is cached for them.
                oLog.error("Error while generating master key for system data " + e.getMessage());
            }
        }

        populateSystemCacheWithKeys(systemKmsMetadata, (KeyCache) systemCdkCache, prThread,
                "System-SysDataEncryption-CMK", 100);

        // Data-key rows are checked for PLATFORM type, which matches the filter
        // populateSystemCacheWithKeys uses for this class.
        if (!isKeyPresent(systemCdkCache, prThread, "System-SysDataEncryption-CDK", 100, KMSConstants.CDKType.PLATFORM.toString()))
        {
            // Auto-generating and saving system CDK in the database
            DataKeyProvider.generateAndSaveSystemCDK(prThread, systemKmsMetadata, null);
        }

        populateSystemCacheWithKeys(systemKmsMetadata, (KeyCache) systemCdkCache, prThread,
                "System-SysDataEncryption-CDK", 100);

    }

    /**
     * Method to get system keys from the DB and store them in the system CDK cache
     *
     * @param kmsKeyMetadata KMS metadata used to decrypt system CDKs; fetched from the DB when null or empty
     * @param systemCdkCache Cache instance which stores the system keys
     * @param prThread PRThread instance
     * @param systemKeyClass System key class - CMK or CDK
     * @param systemCdkCacheSize Record count to fetch the keys
     */
    public synchronized void populateSystemCacheWithKeys(KMSKeyMetadata kmsKeyMetadata, KeyCache systemCdkCache, PRThread prThread, String systemKeyClass,
            int systemCdkCacheSize)
    {
        // Synchronized on the manager, so two reloads of system keys, for example from startup and
        // from a change notice, cannot interleave their cache writes.
        oLog.debug("***Populate SystemCache*****" + systemKeyClass);
        ClipboardPage cdkListPage = prThread.createPage("Code-Pega-List", "cdkPage");
        cdkListPage.putString("pyObjClass", systemKeyClass);
        cdkListPage.putString("pyMaxRecords", systemCdkCacheSize + "");
        // Master-key rows are filtered to INTERNAL type and data-key rows to PLATFORM type; for
        // any other class the first prepared value is never set.
        if ("System-SysDataEncryption-CMK".equals(systemKeyClass))
        {
            cdkListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.INTERNAL.toString());
        }
        if ("System-SysDataEncryption-CDK".equals(systemKeyClass))
        {
            cdkListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.PLATFORM.toString());
        }
        cdkListPage.putString("pyPreparedValues(2)", systemKeyClass);
        try
        {
            // Rows come back newest expiry first, and the loop below caches only the leading rows
            // of this order.
            String sqlQuery = "Select * from {CLASS:" + systemKeyClass + "} where " + "pyCDKType"
                    + "= {cdkPage.pyPreparedValues(1)} AND pxObjClass = {cdkPage.pyPreparedValues(2)} "
                    + " ORDER BY " + "pyExpireTime" + " DESC";
            prThread.getDatabase().executeRDB(sqlQuery, cdkListPage);
        }
        catch (DatabaseException ex)
        {
            oLog.info("Database error during pre-load of CDK");
            // On a database error nothing is cached and the cache keeps whatever it held before.
            return;
        }
        if (cdkListPage == null)
        {
            return;
        }

        ClipboardProperty resultsProperty = cdkListPage.getProperty("pxResults");

        // No matching rows leaves the cache unchanged.
        if (resultsProperty.size() <= 0)
        {
            oLog.debug("No results found for :" + systemKeyClass);
            return;
        }

        if ("System-SysDataEncryption-CMK".equals(systemKeyClass) && resultsProperty.size() > 1)
        {
        }

        byte[] masterKeyFromDataPage = null;
        // At most five rows are processed. For example, 8 rows give min(8, 5) = 5 cached keys, and
        // 3 rows give 3.
        int noOfRecordsToCache = Math.min(resultsProperty.size(), 5);//Storing only latest 5 CDK's always in
        // cache.
        int i;

        // Clipboard list indexes start at 1, so the loop runs from 1 to the count inclusive.
        for (i = 1; i <= noOfRecordsToCache; i++)
        {
            ClipboardPage ecdkPage = resultsProperty.getPageValue(i);
            EncryptedDataKey encryptedDataKey = new EncryptedDataKey();
            byte[] plainTextCDK;

            KeyDataBytes keyDataBytes = (KeyDataBytes) ecdkPage.getProperty("pyEncryptedCDK").getObjectValue();

            encryptedDataKey.setEncryptedDataKey(keyDataBytes.getKeyBytes());
            encryptedDataKey.setIv(keyDataBytes.getIVBytes());
            // A blank version falls back to "v1.0" and a blank rotation interval to 90. A
            // non-numeric interval makes parseInt throw, which ends the load with only the earlier
            // rows cached.
            if (StringUtils.isNotBlank(ecdkPage.getString("pyCDKVersion")))
            {
                encryptedDataKey.setCDKVersion(ecdkPage.getString("pyCDKVersion"));
            }
            else
            {
                encryptedDataKey.setCDKVersion("v1.0");
            }
            if (StringUtils.isNotBlank(ecdkPage.getString("pyKeyRotationInterval")))
            {
                encryptedDataKey.setRotationInterval(Integer.parseInt(ecdkPage.getString("pyKeyRotationInterval")));
            }
            else
            {
                encryptedDataKey.setRotationInterval(90);
            }

            plainTextCDK = null;
            if ("System-SysDataEncryption-CDK".equals(systemKeyClass))
            {
                // Metadata is read from the database at most once per call: the variable is
                // reassigned, so later rows reuse it.
                if (kmsKeyMetadata == null || KMSConstants.KMSType.EMPTY.toString().equals(kmsKeyMetadata.getKeyMetadataType()))
                {
                    oLog.debug("kmsKeyMetadata is null, fetching from DB");
                    kmsKeyMetadata = KeyCacheUtils.getKMSMetadataForEncryption(prThread, null, "System-DataEncryption-Keys",
                            "pzSystemDataEncryption", false);
                }
                CustomMasterKey customkey = null;
                // Custom system key store path: the encrypted key is written into the key store
                // under "<keystore>:<random>" with alias "ecdk", the same random value is added to
                // the metadata page, and that page is then used to extract the key store's
                // metadata and master key.
                if (KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equals(kmsKeyMetadata.getKeyMetadataType())
                        && masterKeyFromDataPage == null)
                {
                    KMSMetadataManager kmsMetadataManager = KMSMetadataManager.getInstance();
                    ClipboardPage dataEncryptionMetadataPage = kmsMetadataManager.getEncryptionPageFromDB(prThread,
                            "System-DataEncryption-Keys", "pzSystemDataEncryption");
                    KMSMetadataManager kmsManager = CustomSystemKMSMetadataManager.getInstance();
                    PublicAPI tools = prThread.getPublicAPI();
                    // When the thread has no PublicAPI, the session's executable for this thread
                    // is used in its place.
                    if (tools == null)
                    {
                        IExecutable baseExecutable = PREngineProvider.getSession()
                                .getExecutableInstance((IPRThread) prThread);
                        tools = (PublicAPI) baseExecutable;
                    }
                    PegaKeyStoreUtils keyStoreUtils = (PegaKeyStoreUtils) ((PegaAPI) tools).getKeyStoreUtils();
                    String secureRandom = keyStoreUtils.getSecureRandomNumber();
                    // set the encrypted data key to the key store temporarily.
                    keyStoreUtils.setCDK(dataEncryptionMetadataPage.getString("pySystemEncryptionKeyStore") + ":" + secureRandom, "ecdk",
                            encryptedDataKey.getEncryptedDataKey());
                    dataEncryptionMetadataPage.putString("secureRandom", secureRandom); // add secure random number into data encryption
                                                                                        // metadata page.

                    kmsKeyMetadata = kmsManager.extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionMetadataPage, tools);
                    String keyStoreNameToFetchDataPage = ((CustomKeyMetadata) kmsKeyMetadata).getKeyStoreName();
                    oLog.debug("keyStore to fetch DataPage :" + keyStoreNameToFetchDataPage);
                    String dataPage = ((CustomKeyMetadata) kmsKeyMetadata).getDataPage();
                    oLog.debug(" Data page to fetch master key :" + dataPage);
                    String accessGroup = ((CustomKeyMetadata) kmsKeyMetadata).getAccessGroup();
                    oLog.debug("AccessGroup of Data page to fetch master key :" + accessGroup);
                    customkey = ((CustomKeyMetadata) kmsKeyMetadata).getMasterKeyFromDataPage();
                }
                // In remote encryption mode the plain data key comes straight from the custom key;
                // otherwise the row's encrypted bytes are decrypted with the current metadata.
                if (KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equals(kmsKeyMetadata.getKeyMetadataType())
                        && customkey != null && customkey.isRemoteEncryptionModeEnabled())
                {
                    oLog.debug("Got CDK by using data page solution");
                    plainTextCDK = customkey.getCDK();
                }
                else
                {
                    plainTextCDK = DataKeyProvider.decryptCDKsFetchedFromDB(kmsKeyMetadata, ByteBuffer.wrap(encryptedDataKey.getEncryptedDataKey()))
                            .array();
                }
            }
            else // if CMK then decrypt using system master key.
            {
                // Master-key rows are decrypted with InternalCryptography using the key bytes
                // alone; the IV read above is not passed in.
                plainTextCDK = InternalCryptography.getInstance().cryptographyOperation(keyDataBytes.getKeyBytes(), Cipher.DECRYPT_MODE, prThread);
            }

            // The data-key row without pyExpireTime becomes the active key. pyCDKID must parse as
            // an integer here.
            if ("System-SysDataEncryption-CDK".equals(systemKeyClass) && !ecdkPage.containsKey("pyExpireTime"))
            {
                oLog.debug("Active CDK loaded into the cache");
                systemCdkCache.setActiveCDKID(Integer.parseInt(ecdkPage.getString("pyCDKID")));
            }
            saveSystemKeyInCache(plainTextCDK, ecdkPage, encryptedDataKey, systemCdkCache);
        }
    }

    /**
     * Puts a system key in the cache after replacing its encrypted bytes with the portable
     * encryption of the plain key, so the cache entry holds that value and not the plain key. The
     * entry is keyed and tagged by pyCDKID.
     */
    public void saveSystemKeyInCache(byte[] plainTextCDK, ClipboardPage ecdkPage, EncryptedDataKey encryptedDataKey, KeyCache systemCdkCache)
    {
        byte[] encryptedKey = PRCryptoImpl.getInstance().encryptPortable(plainTextCDK);
        String cdkID = ecdkPage.getString("pyCDKID");
        oLog.debug("cdkID --->" + cdkID);
        encryptedDataKey.setKid(cdkID);
        encryptedDataKey.setEncryptedDataKey(encryptedKey);
        encryptedDataKey.setCreationDate(ecdkPage.getDate("pxCreateDateTime"));
        systemCdkCache.put(cdkID, encryptedDataKey);
        // ID "0" is logged as the system master key and any other ID as a data key. A non-numeric
        // ID throws here, after the entry has already been put.
        if (Integer.parseInt(cdkID) == 0)
        {
            oLog.debug("System Master key saved in Cache.");
        }
        else
        {
            oLog.debug("CDK- >" + cdkID + " saved in cache");
        }
    }

    /**
     * Method to get Data encryption keys from the DB and store them in Data Keys cache
     *
     * @param cdkCache Cache instance which stores the encrypted data keys
     * @param prThread PRThread instance
     * @param dataKeyClass Data key class
     * @param size Record count to fetch the keys
     */
    private void populateCacheWithKeys(KeyCache cdkCache, PRThread prThread, String dataKeyClass, int size)
    {
        // Unlike the system loader, every returned row is cached (up to size) with no cap of five,
        // and no key is decrypted or re-encrypted.
        ClipboardPage cdkListPage = prThread.createPage("Code-Pega-List", "cdkPage");
        cdkListPage.putString("pyObjClass", dataKeyClass);
        cdkListPage.putString("pyMaxRecords", size + "");
        // Rows of either PLATFORM or INTERNAL type are accepted, joined with OR.
        cdkListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.PLATFORM.toString());
        cdkListPage.putString("pyPreparedValues(2)", KMSConstants.CDKType.INTERNAL.toString());

        try
        {
            //Sorting records from latest Expiry date and cache populates latest CDK's
            String sqlQuery = "Select * from {CLASS:" + dataKeyClass + "} where " + "pyCDKType"
                    + "= {cdkPage.pyPreparedValues(1)} OR " + "pyCDKType" + "= {cdkPage.pyPreparedValues(2)}"
                    + " ORDER BY " + "pyExpireTime" + " DESC";
            prThread.getDatabase().executeRDB(sqlQuery, cdkListPage);

            if (cdkListPage == null)
            {
                return;
            }

            ClipboardProperty resultsProperty = cdkListPage.getProperty("pxResults");
            if (resultsProperty.size() > 0)
            {
                for (int i = 1; i <= resultsProperty.size(); i++)
                {
                    ClipboardPage ecdkPage = resultsProperty.getPageValue(i);
                    EncryptedDataKey encryptedDataKey = new EncryptedDataKey();
                    KeyDataBytes keyDataBytes = (KeyDataBytes) ecdkPage.getProperty("pyEncryptedCDK").getObjectValue();
                    encryptedDataKey.setEncryptedDataKey(keyDataBytes.getKeyBytes());
                    encryptedDataKey.setIv(keyDataBytes.getIVBytes());
                    encryptedDataKey.setCreationDate(ecdkPage.getDate("pxCreateDateTime"));
                    if (StringUtils.isNotBlank(ecdkPage.getString("pyKeyRotationInterval")))
                    {
                        encryptedDataKey.setRotationInterval(Integer.parseInt(ecdkPage.getString("pyKeyRotationInterval")));
                    }
                    else
                    {
                        encryptedDataKey.setRotationInterval(90);
                    }
                    if (StringUtils.isNotBlank(ecdkPage.getString("pyCDKVersion")))
                    {
                        encryptedDataKey.setCDKVersion(ecdkPage.getString("pyCDKVersion"));
                    }
                    else
                    {
                        encryptedDataKey.setCDKVersion("v1.0");
                    }
                    String cdkID = ecdkPage.getString("pyCDKID");
                    encryptedDataKey.setKid(cdkID);
                    // A row whose ID is already cached replaces the earlier entry.
                    cdkCache.put(cdkID, encryptedDataKey);
                }
            }
        }
        catch (DatabaseException ex)
        {
            // On a database error the rows handled before the failure stay cached, and the list
            // page is still removed in the finally block.
            oLog.info("Database error during pre-load of CDK");
        }
        finally
        {
            //Removing the created list page from the clipboard
            cdkListPage.removeFromClipboard();
        }

    }

    /**
     * Returns true if at least one row of the class with the given CDK type exists. The cache
     * argument is not read. A database error counts as "present", so the callers do not generate a
     * new key.
     */
    private boolean isKeyPresent(KeyCache cdkCache, PRThread prThread, String dataKeyClass, int size, String cdkType)
    {
        // Any single matching row is enough for true, so size only caps how many rows are fetched.
        ClipboardPage cdkListPage = prThread.createPage("Code-Pega-List", "cdkPage");
        cdkListPage.putString("pyObjClass", dataKeyClass);
        cdkListPage.putString("pyMaxRecords", size + "");
        cdkListPage.putString("pyPreparedValues(1)", cdkType);

        try
        {
            //Sorting records from latest Expiry date
            String sqlQuery = "Select * from {CLASS:" + dataKeyClass + "} where " + "pyCDKType"
                    + "= {cdkPage.pyPreparedValues(1)} ORDER BY " + "pyExpireTime" + " DESC";
            prThread.getDatabase().executeRDB(sqlQuery, cdkListPage);
        }
        catch (DatabaseException ex)
        {
            oLog.info("Database error during pre-load of CDK");
            return true;
        }

        if (cdkListPage != null)
        {
            ClipboardProperty resultsProperty = cdkListPage.getProperty("pxResults");

            if (resultsProperty.size() > 0)
            {
                return true;
            }
        }
        return false;
    }

}
