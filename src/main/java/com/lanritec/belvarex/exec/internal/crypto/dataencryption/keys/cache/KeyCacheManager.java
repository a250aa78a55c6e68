/*
 * Keeps one process-wide set of named key caches and fills them from the database with key store
 * metadata, application CDKs, and the system master key and system CDKs. At startup,
 * initializeCache(PRThread) and initializeSystemCDKCache(PRThread) create the caches by name,
 * store the active metadata and load key rows. On the system path a missing master key or CDK is
 * generated first, and the master key is loaded before the CDKs. Change notices come through
 * noteChange and pulseChange, which both go through updateCache; by object class, that path drops
 * entries, rebuilds system metadata or reloads system keys. The cache map is a plain HashMap
 * shared by every caller, and of all the methods only populateSystemCacheWithKeys is synchronized.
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

import org.apache.commons.lang3.StringUtils;

/**
 * Singleton that manages the caches that are used to pre-load the CDK and other Data Encryption Metadata.
 *
 */
public class KeyCacheManager implements IKeyCacheManager {
    static final LogHelper oLog = new LogHelper(KeyCacheManager.class);
    /**
     * Created eagerly when the class loads; the private constructor below means this is the only
     * instance, and getInstance always returns it.
     */
    private static final KeyCacheManager manager = new KeyCacheManager();
    /**
     * A string literal used only as the monitor in getInstance.
     */
    private static final String LOCK = "KMSLOCK";
    /**
     * Maps a cache name to its cache. Entries are added only by initializeCache(String) and never
     * removed here; the names in use are KeyStoreMetaDataCache, CDKCache,
     * SystemKeyStoreMetaDataCache and SystemCDKCache.
     */
    private Map<String, IKeyCache> keyManagementCacheMap = new HashMap<>();

    public static KeyCacheManager getInstance() {
        synchronized (LOCK) {
            return manager;
        }
    }

    private KeyCacheManager() {
    }

    /**
     * A null config is ignored. Otherwise only its cache name is used, because the String overload
     * builds a fresh KeyCacheConfig from that name when it creates the cache.
     */
    public void initializeCache(KeyCacheConfig cacheConfig) {
        if (cacheConfig == null) {
            return;
        }
        String cacheName = cacheConfig.getNameOfCache();
        initializeCache(cacheName);
    }
    /**
     * Resets the active CDK id to -1 before removing the named id, even when the removed id is not
     * the active one. If CDKCache has never been created, nothing happens.
     */
    private void updateCDKCache(StringMap aKeys, IPRThread prThread) {
        String cdkID = aKeys.getString("pyCDKID");
        oLog.debug("Removing " + cdkID + " from " + "CDKCache");
        KeyCache keyCache = (KeyCache) keyManagementCacheMap.get("CDKCache");
        if (keyCache != null) {
            keyCache.setActiveCDKID(-1);
            keyCache.remove(cdkID);
        }
    }

    /**
     * Empties KeyStoreMetaDataCache completely, including ACTIVE_METADATA_KEY; nothing is reloaded
     * here.
     */
    private void updateKeyStoreMetaDataCache(StringMap aKeys, IPRThread prThread) {
        oLog.debug("Removing landing page entry from KeyStoreMetaDataCache");
        KeyCache keyCache = (KeyCache) keyManagementCacheMap.get("KeyStoreMetaDataCache");
        if (keyCache != null) {
            keyCache.clear();
        }
    }

    /**
     * Chooses the work by the pxObjClass in the keys, compared without case. A
     * System-SysDataEncryption-CDK change reloads the master key rows and then the CDK rows, in
     * the same order as initializeSystemCDKCache. Passing null metadata makes the CDK pass read
     * the system metadata from the database. A class that matches no branch does nothing.
     */
    private void updateCache(StringMap aKeys, IPRThread prThread) {
        String className = aKeys.getString("pxObjClass");
        if ("System-DataEncryption-Keys".equalsIgnoreCase(className)) {
            // For this class a pyName entry is required, since its toString() selects application
            // or system metadata; any other name does nothing.
            if ("pzDataEncryption".equalsIgnoreCase(aKeys.get("pyName").toString())) {
                updateKeyStoreMetaDataCache(aKeys, prThread);
            } else if ("pzSystemDataEncryption".equalsIgnoreCase(aKeys.get("pyName").toString())) {
                updateSystemKeyStoreMetaDataCache(aKeys, prThread);
            }
        } else if ("System-DataEncryption-CDK".equalsIgnoreCase(className)) {
            updateCDKCache(aKeys, prThread);
        } else if ("System-SysDataEncryption-CMK".equalsIgnoreCase(className)) {
            KeyCache systemCdkCache = (KeyCache) this.keyManagementCacheMap.get("SystemCDKCache");
            populateSystemCacheWithKeys(null, systemCdkCache, prThread, "System-SysDataEncryption-CMK",
                    100);
        } else if ("System-SysDataEncryption-CDK".equalsIgnoreCase(className)) {
            KeyCache systemCdkCache = (KeyCache) this.keyManagementCacheMap.get("SystemCDKCache");
            populateSystemCacheWithKeys(null, systemCdkCache, prThread, "System-SysDataEncryption-CMK",
                    100);
            populateSystemCacheWithKeys(null, systemCdkCache, prThread, "System-SysDataEncryption-CDK",
                    100);
        }
    }

    /**
     * Gets or creates SystemKeyStoreMetaDataCache and rebuilds the system metadata from the
     * pzSystemDataEncryption record. An EMPTY result is not stored, so a previous
     * SYSTEM_ACTIVE_METADATA_KEY entry stays in place.
     */
    private void updateSystemKeyStoreMetaDataCache(StringMap aKeys, IPRThread prThread) {
        oLog.debug("***updateSystemKeyStoreMetaDataCache*****");
        KeyCache systemMetaDataCache = (KeyCache) getInstance().initializeCache("SystemKeyStoreMetaDataCache");
        com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSMetadataManager kmsMetaDataMgnr = KMSMetadataManager
                .getInstance();
        ClipboardPage dataEncryptionPage = kmsMetaDataMgnr.getEncryptionPageFromDB(prThread,
                "System-DataEncryption-Keys", "pzSystemDataEncryption");
        com.lanritec.belvarex.exec.internal.crypto.dataencryption.KMSKeyMetadata systemKmsMetadata = kmsMetaDataMgnr
                .transformClipboardToKMSKeyMetadata(dataEncryptionPage, prThread);
        if (!KMSConstants.KMSType.EMPTY.toString().equals(systemKmsMetadata.getKeyMetadataType())
                && systemMetaDataCache != null) {
            systemMetaDataCache.put("SYSTEM_ACTIVE_METADATA_KEY", systemKmsMetadata);
        }
        oLog.debug("***updateSystemKeyStoreMetaDataCache success*****");
    }

    /**
     * The page is handed on as the key map, so it takes the same path as a pulse.
     */
    @Override
    public void noteChange(ClipboardPage aKeys, IPRThread prThread) {
        updateCache(aKeys, prThread);
    }

    @Override
    public void pulseChange(StringMap aKeys, IPRThread prThread) {
        updateCache(aKeys, prThread);
    }

    /**
     * Returns null for a name that was never initialized; unlike initializeCache it never creates
     * a cache.
     */
    public IKeyCache getCache(String nameOfCache) {
        return keyManagementCacheMap.get(nameOfCache);
    }

    /**
     * Get-or-create by name. For example, the first call with "CDKCache" logs, builds and
     * registers a new KeyCache, and later calls return that same instance.
     */
    public IKeyCache initializeCache(String cacheName) {
        IKeyCache keyManagementCache = keyManagementCacheMap.get(cacheName);
        if (keyManagementCache == null) {
            oLog.infoForced("Creating KeyManagementCache for specific key " + cacheName);
            KeyCacheConfig cacheConfig = new KeyCacheConfig(cacheName);
            keyManagementCache = new KeyCache(cacheConfig);
            keyManagementCacheMap.put(cacheName, keyManagementCache);
        }

        return keyManagementCache;
    }

    /**
     * Sets up the application caches: it stores the pzDataEncryption metadata under
     * ACTIVE_METADATA_KEY unless its type is EMPTY, then loads up to 100 PLATFORM or INTERNAL CDK
     * rows. When no rows exist, populateCacheWithKeys generates an application master key instead.
     */
    @Override
    public void initializeCache(PRThread prThread) {
        KeyCache kmsCache = (KeyCache) this.initializeCache("KeyStoreMetaDataCache");
        KeyCache cdkCache = (KeyCache) this.initializeCache("CDKCache");
        KMSKeyMetadata kmsMetadata = KeyCacheUtils.getKMSMetadataForEncryption(prThread, null, "System-DataEncryption-Keys",
                "pzDataEncryption", false);
        if (!KMSConstants.KMSType.EMPTY.toString().equals(kmsMetadata.getKeyMetadataType()) && kmsCache != null) {
            kmsCache.put("ACTIVE_METADATA_KEY", kmsMetadata);
        }

        this.populateCacheWithKeys(cdkCache, prThread, "System-DataEncryption-CDK",
                100);
    }

    /**
     * Sets up the system caches in a fixed order: metadata first, then master key, then CDKs. The
     * CDK decryption in populateSystemCacheWithKeys and DataKeyProvider.generateAndSaveSystemCDK
     * both take the metadata stored here.
     */
    @Override
    public void initializeSystemCDKCache(PRThread prThread) {
        KeyCache systemKmsCache = (KeyCache) this.initializeCache("SystemKeyStoreMetaDataCache");
        KeyCache systemCdkCache = (KeyCache) this.initializeCache("SystemCDKCache");
        KMSKeyMetadata systemKmsMetadata = KeyCacheUtils.getKMSMetadataForEncryption(prThread, null,
                "System-DataEncryption-Keys", "pzSystemDataEncryption", false);
        if (!KMSConstants.KMSType.EMPTY.toString().equals(systemKmsMetadata.getKeyMetadataType())
                && systemKmsCache != null) {
            oLog.infoForced("Inserted SYSTEM_ACTIVE_METADATA_KEY in cache");
            systemKmsCache.put("SYSTEM_ACTIVE_METADATA_KEY", systemKmsMetadata);
        }

        // If no INTERNAL master key row exists, one is generated and saved. A failure is only
        // logged, and in that case the load below finds no rows, logs an error and caches nothing.
        if (!this.isKeyPresent(systemCdkCache, prThread, "System-SysDataEncryption-CMK",
                100, KMSConstants.CDKType.INTERNAL.toString())) {
            try {
                oLog.infoForced("System Master key not available in DB so creating new master key");
                InternalCryptography.getInstance().generateNewMasterKeyForSystemDataAndSaveInDB(systemKmsMetadata,
                        prThread, "System-SysDataEncryption-CMK", true);
                oLog.infoForced("Generated System Master key and saved in DB successfully.");
            } catch (Exception e) {
                oLog.error("Error while generating master key for system data ", e);
            }
        }

        // The master key is loaded before the PLATFORM CDK check.
        this.populateSystemCacheWithKeys(systemKmsMetadata, systemCdkCache, prThread, "System-SysDataEncryption-CMK",
                100);
        // A system CDK is generated only when no PLATFORM row exists, or when the check hits a
        // database error, which isKeyPresent reports as present.
        if (!this.isKeyPresent(systemCdkCache, prThread, "System-SysDataEncryption-CDK",
                100, KMSConstants.CDKType.PLATFORM.toString())) {
            DataKeyProvider.generateAndSaveSystemCDK(prThread, systemKmsMetadata, null);
        }

        this.populateSystemCacheWithKeys(systemKmsMetadata, systemCdkCache, prThread,
                "System-SysDataEncryption-CDK", 100);
    }

    /**
     * Loads system key rows of one class into the cache, re-encrypting each plain key with the
     * portable crypto. The query fetches up to systemCdkCacheSize rows, but at most 5 are cached.
     * Rows without pyExpireTime come first, then the latest expiry. For example, with 8 rows, one
     * unexpired and seven expired, the cache gets the unexpired row and the four expired rows that
     * expire latest.
     */
    synchronized public void populateSystemCacheWithKeys(KMSKeyMetadata kmsKeyMetadata, KeyCache systemCdkCache,
                                                         PRThread prThread, String systemKeyClass, int systemCdkCacheSize) {
        byte[] plainTextCDK;
        oLog.debug("***Populate SystemCache*****" + systemKeyClass);
        // The page must be named cdkPage because the query refers to
        // {cdkPage.pyPreparedValues(n)}.
        ClipboardPage cdkListPage = prThread.createPage("Code-Pega-List", "cdkPage");
        cdkListPage.putString("pyObjClass", systemKeyClass);
        cdkListPage.putString("pyMaxRecords", systemCdkCacheSize + "");
        // The CDK type filter depends on the class: INTERNAL for the master key class, PLATFORM
        // for the CDK class. Any other class leaves value 1 unset.
        if ("System-SysDataEncryption-CMK".equals(systemKeyClass)) {
            cdkListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.INTERNAL.toString());
        }

        if ("System-SysDataEncryption-CDK".equals(systemKeyClass)) {
            cdkListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.PLATFORM.toString());
        }

        cdkListPage.putString("pyPreparedValues(2)", systemKeyClass);

        try {
            // The CASE sorts null pyExpireTime as 0 and others as 1, so rows with no expiry come
            // first, followed by expiry times in descending order.
            String sqlQuery = "Select * from {CLASS:" + systemKeyClass + "} where "
                    + "pyCDKType" + "= {cdkPage.pyPreparedValues(1)}"
                    + " AND pxObjClass = {cdkPage.pyPreparedValues(2)"
                    + "}  ORDER BY (CASE WHEN " + "pyExpireTime"
                    + " IS NULL THEN 0 ELSE 1 END)," + "pyExpireTime"
                    + " DESC";
            prThread.getDatabase().executeRDB(sqlQuery, cdkListPage);
        } catch (DatabaseException ex) {
            // On a database error the cache is left exactly as it was.
            oLog.error("Error during pre-load of CDK", ex);
            return;
        }

        if (cdkListPage != null) {
            ClipboardProperty resultsProperty = cdkListPage.getProperty("pxResults");
            if (resultsProperty.size() <= 0) {
                oLog.error("No results found for :" + systemKeyClass);
                return;
            } else {
                oLog.infoForced("Total number of system CDKs : " + resultsProperty.size() + " , classname: " + systemKeyClass);
                if ("System-SysDataEncryption-CMK".equals(systemKeyClass) && resultsProperty.size() > 1) {
                }
                byte[] masterKeyFromDataPage = null;
                // Caps the cache at 5 keys whatever the fetched size; clipboard list indexes start
                // at 1, which is why the loop runs from 1 to this count inclusive.
                int noOfRecordsToCache = Math.min(resultsProperty.size(), 5);
                for (int i = 1; i <= noOfRecordsToCache; ++i) {
                    ClipboardPage ecdkPage = resultsProperty.getPageValue(i);
                    EncryptedDataKey encryptedDataKey = new EncryptedDataKey();
                    KeyDataBytes keyDataBytes = (KeyDataBytes) ecdkPage.getProperty("pyEncryptedCDK")
                            .getObjectValue();
                    encryptedDataKey.setEncryptedDataKey(keyDataBytes.getKeyBytes());
                    encryptedDataKey.setIv(keyDataBytes.getIVBytes());
                    // A blank version defaults to v1.0.
                    if (StringUtils.isNotBlank(ecdkPage.getString("pyCDKVersion"))) {
                        encryptedDataKey.setCDKVersion(ecdkPage.getString("pyCDKVersion"));
                    } else {
                        encryptedDataKey.setCDKVersion("v1.0");
                    }

                    // A blank interval defaults to 90; a non-numeric value throws
                    // NumberFormatException out of this method.
                    if (StringUtils.isNotBlank(ecdkPage.getString("pyKeyRotationInterval"))) {
                        encryptedDataKey.setRotationInterval(Integer.parseInt(ecdkPage.getString("pyKeyRotationInterval")));
                    } else {
                        encryptedDataKey.setRotationInterval(90);
                    }

                    plainTextCDK = null;
                    // CDK rows are decrypted using the KMS metadata. When that metadata is null,
                    // as on the updateCache path, or EMPTY, it is read from the database first.
                    if ("System-SysDataEncryption-CDK".equals(systemKeyClass)) {
                        if (kmsKeyMetadata == null || KMSConstants.KMSType.EMPTY.toString()
                                .equals(kmsKeyMetadata.getKeyMetadataType())) {
                            oLog.debug("kmsKeyMetadata is null, fetching from DB");
                            kmsKeyMetadata = KeyCacheUtils.getKMSMetadataForEncryption(prThread, null,
                                    "System-DataEncryption-Keys", "pzSystemDataEncryption", false);
                        }
                        CustomMasterKey customKey = null;
                        // For system custom KMS, the encrypted CDK is written to the key store
                        // under the alias "<pySystemEncryptionKeyStore>:<secure random>". The same
                        // random is put on the metadata page before
                        // extractSelectedKeyAndAlgorithmFromKeyStore reads it. The result then
                        // replaces kmsKeyMetadata and is cast to CustomKeyMetadata.
                        if (KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equals(
                                kmsKeyMetadata.getKeyMetadataType()) &&
                                masterKeyFromDataPage == null)
                        {
                            KMSMetadataManager kmsMetadataManager = KMSMetadataManager.getInstance();
                            ClipboardPage dataEncryptionMetadataPage = kmsMetadataManager.getEncryptionPageFromDB(prThread,
                                    "System-DataEncryption-Keys",
                                    "pzSystemDataEncryption");
                            KMSMetadataManager kmsManager = CustomSystemKMSMetadataManager.getInstance();
                            PublicAPI tools = prThread.getPublicAPI();
                            // When the thread has no PublicAPI, the session's executable for the
                            // thread is used instead.
                            if (tools == null) {
                                IExecutable baseExecutable = PREngineProvider.getSession()
                                        .getExecutableInstance((IPRThread) prThread);
                                tools = baseExecutable;
                            }
                            PegaKeyStoreUtils keyStoreUtils = (PegaKeyStoreUtils) ((PegaAPI) tools).getKeyStoreUtils();
                            String secureRandom = keyStoreUtils.getSecureRandomNumber();
                            keyStoreUtils.setCDK(dataEncryptionMetadataPage.getString("pySystemEncryptionKeyStore") + ":" + secureRandom, "ecdk", encryptedDataKey.getEncryptedDataKey());
                            dataEncryptionMetadataPage.putString("secureRandom", secureRandom);
                            kmsKeyMetadata = kmsManager.extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionMetadataPage, tools);
                            String keyStoreNameToFetchDataPage = ((CustomKeyMetadata) kmsKeyMetadata).getKeyStoreName();
                            oLog.debug("keyStore to fetch DataPage :" + keyStoreNameToFetchDataPage);
                            String dataPage = ((CustomKeyMetadata) kmsKeyMetadata).getDataPage();
                            oLog.debug(" Data page to fetch master key :" + dataPage);
                            String accessGroup = ((CustomKeyMetadata) kmsKeyMetadata).getAccessGroup();
                            oLog.debug("AccessGroup of Data page to fetch master key :" + accessGroup);
                            customKey = ((CustomKeyMetadata) kmsKeyMetadata).getMasterKeyFromDataPage();

                        }

                        // The plain CDK is taken straight from the data page's master key only in
                        // remote encryption mode; every other case decrypts the stored bytes
                        // through DataKeyProvider.
                        if (KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equals(kmsKeyMetadata.getKeyMetadataType())
                                && customKey != null && customKey.isRemoteEncryptionModeEnabled()) {
                            oLog.debug("Got CDK by using data page solution");
                            plainTextCDK = customKey.getCDK();
                        } else {
                            plainTextCDK = DataKeyProvider
                                    .decryptCDKsFetchedFromDB(kmsKeyMetadata,
                                            ByteBuffer.wrap(encryptedDataKey.getEncryptedDataKey()))
                                    .array();
                        }
                    } else {
                        // Master key rows are decrypted by InternalCryptography from the key bytes
                        // alone, without the KMS metadata.
                        plainTextCDK = InternalCryptography.getInstance()
                                .cryptographyOperation(keyDataBytes.getKeyBytes(), 2, prThread);
                    }

                    // The active system CDK is a row with no pyExpireTime, and its pyCDKID must
                    // parse as an int. If several such rows are loaded, the last one processed
                    // wins.
                    if ("System-SysDataEncryption-CDK".equals(systemKeyClass)
                            && !ecdkPage.containsKey("pyExpireTime")) {
                        oLog.infoForced("Active system CDK " + ecdkPage.getString("pyCDKID") + " loaded into the cache");
                        systemCdkCache.setActiveCDKID(Integer.parseInt(ecdkPage.getString("pyCDKID")));
                    }

                    this.saveSystemKeyInCache(plainTextCDK, ecdkPage, encryptedDataKey, systemCdkCache);
                }

            }
        }
    }

    /**
     * Replaces the record's encrypted bytes with the portable encryption of the plain key and
     * caches it under pyCDKID. So system cache entries hold portably encrypted keys, not the bytes
     * stored in the database. The id must be an integer; 0 is logged as the system master key.
     */
    public void saveSystemKeyInCache(byte[] plainTextCDK, ClipboardPage ecdkPage, EncryptedDataKey encryptedDataKey,
                                            KeyCache systemCdkCache) {
        byte[] encryptedKey = PRCryptoImpl.getInstance().encryptPortable(plainTextCDK);
        String cdkID = ecdkPage.getString("pyCDKID");
        oLog.debug("cdkID --->" + cdkID);
        encryptedDataKey.setKid(cdkID);
        encryptedDataKey.setEncryptedDataKey(encryptedKey);
        encryptedDataKey.setCreationDate(
                ecdkPage.getDate("pxCreateDateTime"));
        systemCdkCache.put(cdkID, encryptedDataKey);
        if (Integer.parseInt(cdkID) == 0) {
            oLog.infoForced("System Master key saved in Cache.");
        } else {
            oLog.debug("CDK- >" + cdkID + " saved in cache");
        }
    }

    /**
     * Only generates and saves the application master key through InternalCryptography; nothing is
     * put into a cache here.
     */
    private void createInternalCDKAndLoadItIntoCache(PRThread prThread) {
        InternalCryptography crypto = InternalCryptography.getInstance();
        crypto.generateAndSaveMasterKeyForAppData(prThread);
    }

    /**
     * Loads every PLATFORM or INTERNAL row, up to size, into the application CDK cache. The
     * encrypted bytes are stored as read and no active id is set. When there are no rows, an
     * application master key is generated instead. Any exception is logged and ends the load.
     */
    private void populateCacheWithKeys(KeyCache cdkCache, PRThread prThread, String dataKeyClass, int size) {
        ClipboardPage cdkListPage = prThread.createPage("Code-Pega-List", "cdkPage");
        cdkListPage.putString("pyObjClass", dataKeyClass);
        cdkListPage.putString("pyMaxRecords", size + "");
        cdkListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.PLATFORM.toString());
        cdkListPage.putString("pyPreparedValues(2)", KMSConstants.CDKType.INTERNAL.toString());

        try {
            String sqlQuery = "Select * from {CLASS:" + dataKeyClass + "} where "
                    + "pyCDKType" + "= {cdkPage.pyPreparedValues(1)} OR "
                    + "pyCDKType" + "= {cdkPage.pyPreparedValues(2)} ORDER BY "
                    + "pyExpireTime" + " DESC";
            prThread.getDatabase().executeRDB(sqlQuery, cdkListPage);
            if (cdkListPage == null) {
                return;
            }
            ClipboardProperty resultsProperty = cdkListPage.getProperty("pxResults");
            if (resultsProperty.size() > 0) {
                oLog.infoForced("Total number of CDKs : " + resultsProperty.size());
                for (int i = 1; i <= resultsProperty.size(); i++) {
                    ClipboardPage ecdkPage = resultsProperty.getPageValue(i);
                    EncryptedDataKey encryptedDataKey = new EncryptedDataKey();
                    KeyDataBytes keyDataBytes = (KeyDataBytes) ecdkPage
                            .getProperty("pyEncryptedCDK").getObjectValue();
                    encryptedDataKey.setEncryptedDataKey(keyDataBytes.getKeyBytes());
                    encryptedDataKey.setIv(keyDataBytes.getIVBytes());
                    encryptedDataKey.setCreationDate(ecdkPage
                            .getDate("pxCreateDateTime"));
                    if (StringUtils.isNotBlank(ecdkPage.getString(
                            "pyKeyRotationInterval"))) {
                        encryptedDataKey.setRotationInterval(Integer.parseInt(ecdkPage.getString("pyKeyRotationInterval")));
                    } else {
                        encryptedDataKey.setRotationInterval(90);
                    }
                    if (StringUtils.isNotBlank(ecdkPage.getString(
                            "pyCDKVersion"))) {
                        encryptedDataKey.setCDKVersion(
                                ecdkPage.getString("pyCDKVersion"));
                    } else {
                        encryptedDataKey.setCDKVersion("v1.0");
                    }
                    String cdkID = ecdkPage.getString("pyCDKID");
                    encryptedDataKey.setKid(cdkID);
                    // A repeated pyCDKID overwrites the earlier entry.
                    cdkCache.put(cdkID, encryptedDataKey);
                }

                return;
            }

            oLog.infoForced("There are no required internal CDK so generating a new internal CDK.");
            this.createInternalCDKAndLoadItIntoCache(prThread);
        } catch (Exception ex) {
            oLog.error("Error during pre-load of CDK", ex);
            return;
        } finally {
            // Runs on every exit, including the early returns, so the list page never stays on the
            // clipboard.
            cdkListPage.removeFromClipboard();
        }

    }

    /**
     * This method only reports whether at least one row of the given CDK type exists. A database
     * error counts as "present", so no new key is generated over existing ones.
     */
    private boolean isKeyPresent(KeyCache cdkCache, PRThread prThread, String dataKeyClass, int size, String cdkType) {
        ClipboardPage cdkListPage = prThread.createPage("Code-Pega-List", "cdkPage");
        cdkListPage.putString("pyObjClass", dataKeyClass);
        cdkListPage.putString("pyMaxRecords", size + "");
        // Filters on the CDK type only; the class comes from the CLASS placeholder.
        cdkListPage.putString("pyPreparedValues(1)", cdkType);

        try {
            String sqlQuery = "Select * from {CLASS:" + dataKeyClass + "} where "
                    + "pyCDKType" + "= {cdkPage.pyPreparedValues(1)} ORDER BY "
                    + "pyExpireTime" + " DESC";
            prThread.getDatabase().executeRDB(sqlQuery, cdkListPage);
        } catch (DatabaseException ex) {
            oLog.error("Database error during pre-load of CDK", ex);
            return true;
        }

        if (cdkListPage != null) {
            ClipboardProperty resultsProperty = cdkListPage.getProperty("pxResults");
            if (resultsProperty.size() > 0) {
                return true;
            }
        }

        return false;
    }
}
