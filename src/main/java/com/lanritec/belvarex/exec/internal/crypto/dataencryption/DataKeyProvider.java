/*
 * Supplies the 256-bit customer data keys (CDKs) used for data encryption, in two families:
 * ordinary CDKs kept in the "CDKCache" key cache and the System-DataEncryption-CDK records, and
 * system CDKs kept in "SystemCDKCache" and the System-SysDataEncryption-CDK records. Each cache
 * tracks an active CDK ID, with -1 meaning not yet known, which is loaded lazily from the
 * database; each entry holds an encrypted key, IV, version and creation date under the decimal
 * string of its ID. Reads look up the active or requested entry and unwrap it. Ordinary keys are
 * unwrapped through the key management service, with results memoized in memory; system keys are
 * unwrapped by portable decryption. When a key is missing, too old or still at v1.0, a fresh
 * random key is encrypted and stored under the next ID. The previous record is locked and stamped
 * with an expiry time, and the new ID is made active before the commit.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.EncryptedDataKey;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils.PegaKeyStoreUtils;
import com.lanritec.belvarex.exec.internal.util.PRDateTimeUtilsImpl;
import com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;

/**
 * Stateless singleton facade; every member that does work is static and shares the static caches
 * below, so getInstance only hands out the one instance.
 */
public class DataKeyProvider {
	private static final LogHelper oLog = new LogHelper(DataKeyProvider.class);

	private static final String VERSION = ModuleVersion.register("$Id: DataKeyProvider.java 179706 2017-07-20 11:06:11Z jsmith $");

	private static final DataKeyProvider instance = new DataKeyProvider();

	/**
	 * Source of active key metadata, active CDK IDs read from the database, and persistence of new
	 * CDK records.
	 */
	private static KMSMetadataManager kmsManager = KMSMetadataManager.getInstance();

	/**
	 * Both key caches stay null until first use and are then resolved by name from KeyCacheManager
	 * through getCDKCache and getSystemCDKCache; always go through those getters.
	 */
	private static IKeyCache<String, EncryptedDataKey> keyManagementCache = null;
	private static IKeyCache<String, EncryptedDataKey> systemCDKCache = null;
	/**
	 * Shared SHA1PRNG generator for new key material; if the algorithm is missing, class
	 * initialisation fails with a PRRuntimeException.
	 */
	private static final SecureRandom mSecureRandom;

	static {
		try {
			mSecureRandom = SecureRandom.getInstance("SHA1PRNG");
		}catch (NoSuchAlgorithmException e) {
			oLog.error ("Unable to get secure Random instance", e);
			throw new PRRuntimeException("Unable to get secure Random instance", e);
		}
	}
	/**
	 * Maps an encrypted CDK, compared by its remaining bytes as ByteBuffer equality does, to the
	 * same key's plaintext re-encrypted with the internal key; it holds at most 100 entries and
	 * evicts the least recently used.
	 */
	private static ConcurrentLinkedHashMap<ByteBuffer, ByteBuffer> mCDKCache = new ConcurrentLinkedHashMap.Builder<ByteBuffer, ByteBuffer>().maximumWeightedCapacity(100).build();
	private static ConcurrentLinkedHashMap<ByteBuffer, ByteBuffer> mSystemCDKCache = new ConcurrentLinkedHashMap.Builder<ByteBuffer, ByteBuffer>().maximumWeightedCapacity(100).build();

	private DataKeyProvider(){}

	public static DataKeyProvider getInstance() {
		return instance;
	}

	/**
	 * Returns the active ordinary CDK ID as a 4-byte tag, or null when no ordinary CDK exists yet
	 * (ID -1); any failure is logged and rethrown as PRRuntimeException.
	 */
	public static byte[] getCurrentEncryptKeyHash() {
		try {
			int activeCDKID = getActiveCDKID();
			return activeCDKID == -1 ? null : getStringHashFromCDKID(activeCDKID);
		} catch (Exception e) {
			oLog.error("Error while getting Active CDK ID", e);
			throw new PRRuntimeException("Error while getting Active CDK ID", e);
		}
	}

	/**
	 * Same as getCurrentEncryptKeyHash but for the active system CDK ID.
	 */
	public static byte[] getCurrentSystemEncryptKeyHash() {
		try {
			int activeSystemCDKId = getActiveSystemCDKID();
			return activeSystemCDKId == -1 ? null : getStringHashFromCDKID(activeSystemCDKId);
		} catch (Exception e) {
			oLog.error("Error while getting Active CDK ID", e);
			throw new PRRuntimeException("Error while getting Active CDK ID", e);
		}

	}


	private static IKeyCache<String, EncryptedDataKey> getSystemCDKCache() {
		if(systemCDKCache == null){
			systemCDKCache = KeyCacheManager.getInstance().getCache("SystemCDKCache");
		}
		return systemCDKCache;
	}

	private static IKeyCache<String, EncryptedDataKey> getCDKCache() {
		if(keyManagementCache == null){
			keyManagementCache = KeyCacheManager.getInstance().getCache("CDKCache");
		}
		return keyManagementCache;
	}

	/**
	 * Returns the decrypted ordinary CDK stored under cdkId, and throws when the cache has no such
	 * entry.
	 */
	public static DataKey getCustomerDataKey(String keyMetadataType, String cdkId) {
		oLog.debug("Fetching Customer Data Key");
		EncryptedDataKey keyManagementData = getCDKCache().get(cdkId);
		if(keyManagementData!=null) {
			ByteBuffer encryptedCDK = ByteBuffer.wrap(keyManagementData.getEncryptedDataKey());
			KMSKeyMetadata keyMetadata = kmsManager.getActiveKeyMetadata();

			// A non-blank keyMetadataType that differs from the active metadata's type switches to
			// getKMSActiveKeyMetadata; blank or matching types keep the active metadata.
			if(StringUtils.isNotBlank(keyMetadataType) && !keyMetadataType.equalsIgnoreCase(keyMetadata.getKeyMetadataType())) {
				keyMetadata = kmsManager.getKMSActiveKeyMetadata();
			}

			// Served from mCDKCache when this encrypted key was decrypted before; otherwise the
			// key management service is called.
			ByteBuffer plainTextKey = decryptEncryptedKey(keyMetadata, encryptedCDK);
			byte[] iv = keyManagementData.getIv();
			DataKey dataKey = new DataKey(plainTextKey, iv, keyManagementData.getCDKVersion());
			oLog.debug("Successfully fetched Customer Data Key");
			return dataKey;
		} else {
			throw new PRRuntimeException("Failed to get data key");
		}
	}
	/**
	 * Returns the active ordinary CDK in plaintext, or creates and stores a new one when no usable
	 * active key exists.
	 */
	public static DataKey getCustomerDataKey() {

		oLog.debug("Fetching customer data key");
		// Null when there is no entry for the active ID, when it has passed its rotation interval,
		// or when its version is v1.0; in each of these cases a new key is generated.
		DataKey dataKey = getEncryptedCDKFromCache();

		KMSKeyMetadata keyMetadata = kmsManager.getActiveKeyMetadata();
		if(dataKey == null) {
			oLog.debug("Generating new customer data key");
			// generateAndSaveCDK already returns the plaintext key, so only the cached branch
			// needs decrypting.
			dataKey = generateAndSaveCDK(ThreadContainer.get(), keyMetadata);
			oLog.debug("Successfully created customer data key");
		} else {
			// The cached DataKey carries the encrypted bytes, which are replaced here by the
			// plaintext.
			ByteBuffer plainTextKey = decryptEncryptedKey(keyMetadata, dataKey.getKey());
			dataKey.setKey(plainTextKey);
			oLog.debug("Successfully Fetched customer data key");
		}
		return dataKey;
	}
	/**
	 * Returns the active ordinary CDK in plaintext, with no age or version check and no
	 * generation; it expects the cache to hold an entry for the active ID.
	 */
	public static DataKey getCurrentCustomerDataKey() {

		oLog.debug("Fetching current customer data key");
		int activeCDKID = getActiveCDKID();
		EncryptedDataKey keyManagementData = getCDKCache().get(activeCDKID+"");
		DataKey dataKey = constructDataKey(keyManagementData);

		KMSKeyMetadata keyMetadata = kmsManager.getActiveKeyMetadata();
		ByteBuffer plainTextKey = decryptEncryptedKey(keyMetadata, dataKey.getKey());
		dataKey.setKey(plainTextKey);
		oLog.debug("Successfully fetched current customer data key");
		return dataKey;
	}
	/**
	 * Returns the active system CDK in plaintext, or null when the cache has no entry for the
	 * active system ID.
	 */
	public static DataKey getSystemDataKey() {
		oLog.debug("Fetching customer data key for system data");
		DataKey dataKey = getEncryptedSystemCDKFromCache();
		if(dataKey == null){
			oLog.error("System CDK is null");
			return null;
		}
		// System cache entries are stored encrypted with encryptPortable, so they are decrypted
		// locally rather than through the key management service; a failed decryption leaves a
		// null key.
		ByteBuffer plainTextKey = decryptCachedSystemCDK(dataKey.getKey());
		dataKey.setKey(plainTextKey);
		oLog.debug("Successfully Fetched customer data key for system data");
		return dataKey;
	}

	/**
	 * Returns the system CDK stored under cdkId; a missing entry throws, while a failed decryption
	 * logs the active system key metadata and returns null.
	 */
	public static DataKey getSystemDataKey(String cdkId){
		oLog.debug("Fetching Customer Data Key for system data");
		EncryptedDataKey keyManagementData = null;
		// In a multi-tenant environment, system CDKs are read from the shared-tenant value rather
		// than the current tenant's entry.
		if(PREngineProvider.getData().isMultiTenantEnvironment()) {
			keyManagementData = getSystemCDKCache().getSharedTenantValue(cdkId);
		} else {
			keyManagementData = getSystemCDKCache().get(cdkId);
		}
		KMSKeyMetadata keyMetadata = null;
		if(keyManagementData!=null) {
			ByteBuffer encryptedCDK = ByteBuffer.wrap(keyManagementData.getEncryptedDataKey());
			ByteBuffer plainTextKey;

			keyMetadata = kmsManager.getActiveSystemKeyMetadata();
			plainTextKey = decryptCachedSystemCDK(encryptedCDK);

			if(plainTextKey == null){
				oLog.error("Failed decryption :"+keyMetadata.getKeyMetadataType());
				oLog.error("keyMetadata information :"+keyMetadata.getKeyMetadataType());
				oLog.error("keyMetadata Algorithm :"+keyMetadata.getAlgorithm());
				if(KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equals(keyMetadata.getKeyMetadataType())) {
					oLog.error("CustomKeyMetadata KeyStore name :"+((CustomKeyMetadata)keyMetadata).getKeyStoreName());
					oLog.error("CustomKeyMetadata DataPage :"+((CustomKeyMetadata)keyMetadata).getDataPage());

				}
				return null;
			}

			byte[] iv = keyManagementData.getIv();
			DataKey dataKey = new DataKey(plainTextKey, iv, keyManagementData.getCDKVersion());
			oLog.debug("Successfully fetched Customer Data Key for system data");
			return dataKey;

		} else {
			throw new PRRuntimeException("Failed to get data key for system data");
		}
	}
	/**
	 * Changes the rotation interval of the cached ordinary CDK when CDKID is the active one; other
	 * IDs and other cdkClass values leave the cache unchanged.
	 */
	public static void updateCDKRotationInterval(int CDKID, int keyRotationInterval, String cdkClass){

		KeyCache cache = null;

		if(cdkClass.equals("System-DataEncryption-CDK"))
			cache = (KeyCache)getCDKCache();


		if(cache != null){
			int activeCDKID  = cache.getActiveCDKID();

			if (CDKID == activeCDKID) {
				EncryptedDataKey keyManagementData = (EncryptedDataKey)cache.get(activeCDKID + "");
				keyManagementData.setRotationInterval(keyRotationInterval);
				// The modified entry is put back so that the cache itself records the new
				// interval.
				cache.put(activeCDKID + "", keyManagementData);
			}
		}

	}

	/**
	 * Creates a new ordinary CDK, persists it under the next ID and makes it active. It returns
	 * the plaintext key, or throws PRRuntimeException after a rollback.
	 */
	public static DataKey generateAndSaveCDK(PRThread prThread, KMSKeyMetadata keyMetadata) {
		// 32 random bytes, a 256-bit key.
		ByteBuffer plainTextKey = generateCustomerDataKey(32);
		DataKey dataKey = null;
		Database database = prThread.getDatabase();
		ByteBuffer encryptedDataKey = encryptPlainTextKey(keyMetadata, plainTextKey, "KeyStoreMetaDataCache");
		byte[] encryptedCDK = encryptedDataKey.array();

		// The highest ordinary CDK ID in the database, or -1 when there are none.
		int maxCDKID = kmsManager.getActiveCDKIDFromDB("System-DataEncryption-CDK");

		ClipboardPage lockInfoPage = prThread.createPage("System-Locks", "lockInfoPage");
		ClipboardPage maxCDKPage = prThread.createPage("System-DataEncryption-CDK", "");
		maxCDKPage.getProperty("pyCDKID").setValue(maxCDKID);

		String lockedOperator = null;

		try {

			// With no existing record, ID 0 is opened so that there is still a page to lock.
			if(maxCDKID == -1){
				maxCDKPage.getProperty("pyCDKID").setValue(0);
			}

			// Opens the current highest CDK record with a lock; lockInfoPage receives the operator
			// who already holds it, if anyone does.
			maxCDKPage = KMSCryptoUtilsImpl.dbOperationWithSecurityRole(
			"open", maxCDKPage, database, prThread, true, true,
			lockInfoPage);

			lockedOperator = lockInfoPage.getString("pxUpdateOperator");

			if (StringUtils.isBlank(lockedOperator)) {

				byte[] iv = CryptoHandler.generateIV();
				int nextCDKID = 1;

                // The next ID is one past the highest, for example 4 gives 5; -1 gives 1.
                nextCDKID = maxCDKID == -1 ? 0 + 1 : maxCDKID + 1;

				oLog.debug("Next active CDK will be " + nextCDKID);
				saveEncryptedCustomerDataKey(prThread, keyMetadata, encryptedCDK, nextCDKID, iv);

				dataKey = new DataKey(plainTextKey, iv, "v2.0");
				
				// Stamps the now-superseded record with an expiry time; no record is stamped when
				// the previous ID is below 1.
				setExpireTimeToCDKRecord(prThread, maxCDKPage, maxCDKID);

				((KeyCache)getCDKCache()).setActiveCDKID(
				nextCDKID);
				// The active ID was moved to nextCDKID just before this commit, so a failed commit
				// is undone by the catch block.
				database.commit();
				oLog.debug("Active CDK is " + (maxCDKID + 1));

			} else {
				throw new PRRuntimeException("CDK is being rotated by operator " + lockedOperator);
			}

			return dataKey;
		} catch (Exception e) {
			// Resetting the active ID to -1 makes the next getActiveCDKID reload it from the
			// database instead of trusting a rolled-back value.
			try {
				((KeyCache)getCDKCache()).setActiveCDKID(-1);
				database.rollback();
			} catch (DatabaseException e1) {
				oLog.error(e1);
				throw new PRRuntimeException(e1);
			}
			oLog.error(e);
			throw new PRRuntimeException(e);
		}
	}
	
/**
 * System counterpart of generateAndSaveCDK. After committing, it also stores the new key in the
 * system cache, encrypted with encryptPortable, and returns the plaintext key.
 */
public static DataKey generateAndSaveSystemCDK(PRThread prThread, KMSKeyMetadata keyMetadata, ClipboardPage dataEncryptionPage) {
	ByteBuffer plainTextKey = generateCustomerDataKey(32);
	DataKey dataKey = null;
	Database database = prThread.getDatabase();
	ByteBuffer encryptedDataKey = null;
	// For a custom keystore in remote encryption mode, the keystore wraps the key: the raw bytes
	// are handed to it and the encrypted CDK is read back from the keystore metadata.
	if(KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equalsIgnoreCase(keyMetadata.getKeyMetadataType()) && ((CustomKeyMetadata)keyMetadata).getMasterKeyFromDataPage().isRemoteEncryptionModeEnabled()) {
		PegaKeyStoreUtils keystoreUtils = (PegaKeyStoreUtils)((PegaAPI)prThread.getPublicAPI()).getKeyStoreUtils();
	    byte[] bytebuff = new byte[plainTextKey.remaining()]; 
	    plainTextKey = plainTextKey.get(bytebuff);
	    String secureRandom = keystoreUtils.getSecureRandomNumber();
	    dataEncryptionPage.putString("secureRandom", secureRandom);
	    // The key is stored under the system encryption keystore name joined to a fresh random
	    // value by ":", for example "store:<random>", with the alias "cdk"; the random value is
	    // also recorded on dataEncryptionPage.
	    keystoreUtils.setCDK(dataEncryptionPage.getString("pySystemEncryptionKeyStore") + ":" +secureRandom ,"cdk" , bytebuff);
	    
		CustomKeyMetadata customDataKey = (CustomKeyMetadata)KMSMetadataManager.getInstance().extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionPage, prThread.getPublicAPI());
	    oLog.debug("Got ECDK by using custom keystore solution");
	    encryptedDataKey = ByteBuffer.wrap(customDataKey.getMasterKeyFromDataPage().getECDK());
	} else {
		encryptedDataKey = encryptPlainTextKey(keyMetadata, plainTextKey, "SystemKeyStoreMetaDataCache");
	}
	byte[] encryptedCDK = encryptedDataKey.array();

	// Unlike the ordinary path, the previous ID comes from the cache, and the database is used
	// only when the cache holds -1.
	int maxCDKID = getActiveSystemCDKID();

	ClipboardPage lockInfoPage = prThread.createPage("System-Locks", "lockInfoPage");
	ClipboardPage maxCDKPage = prThread.createPage("System-SysDataEncryption-CDK", "");
	maxCDKPage.getProperty("pyCDKID").setValue(maxCDKID);

	String lockedOperator = null;

	try {

		if(maxCDKID == -1){
			maxCDKPage.getProperty("pyCDKID").setValue(0);
		}

		maxCDKPage = KMSCryptoUtilsImpl.dbOperationWithSecurityRole(
				"open", maxCDKPage, database, prThread, true, true,
				lockInfoPage);

		lockedOperator = lockInfoPage.getString("pxUpdateOperator");
		int nextCDKID = 1;
		byte[] iv=null;

		if (StringUtils.isBlank(lockedOperator)) {

		   iv = CryptoHandler.generateIV();
			// For example, a previous ID of 6 gives 7, and -1 gives 1.
			nextCDKID = maxCDKID == -1 ? 0 + 1 : maxCDKID + 1;

			oLog.debug("Next active CDK will be " + nextCDKID);

			saveEncryptedCustomerDataKey(prThread, keyMetadata, encryptedCDK, nextCDKID, iv);

			dataKey = new DataKey(plainTextKey, iv, "v2.0");

			setExpireTimeToCDKRecord(prThread, maxCDKPage, maxCDKID);

		} else {

			throw new PRRuntimeException("System CDK is being rotated by operator " + lockedOperator);
		}


		((KeyCache)getSystemCDKCache()).setActiveCDKID(
				nextCDKID);

		database.commit();

		// Cache entries keep the plaintext only in encryptPortable form, which
		// decryptCachedSystemCDK later reverses.
		byte[] encryptedKey = PRCryptoImpl.getInstance().encryptPortable(plainTextKey.array());

		EncryptedDataKey encryptedDataKeyObj = new EncryptedDataKey();
		// New cache entries carry a fixed 90-day interval, the current time as creation date and
		// version v2.0.
		encryptedDataKeyObj.setRotationInterval(90);
		encryptedDataKeyObj.setKid(nextCDKID+ "");
		encryptedDataKeyObj.setEncryptedDataKey(encryptedKey);
		encryptedDataKeyObj.setIv(iv);
		encryptedDataKeyObj.setCreationDate(Calendar.getInstance().getTime());
		encryptedDataKeyObj.setCDKVersion("v2.0");

		// Once the cache holds 6 entries, the entry five IDs older than the new one is dropped
		// before inserting.
		if(getSystemCDKCache().size() == 6){
			removeExpiredCDKFromCache(nextCDKID, getSystemCDKCache());
			oLog.debug("Expired CDK Removed from cache");
		}

		getSystemCDKCache().put(nextCDKID + "", encryptedDataKeyObj);
		oLog.debug("Active system CDK is " + (maxCDKID+1));
		return dataKey;
	} catch (Exception e) {
		// On failure the active system ID goes back to the previous one rather than -1, so readers
		// keep using the last committed key.
		try {
			((KeyCache)getSystemCDKCache()).setActiveCDKID(
					maxCDKID);
			database.rollback();
		} catch (DatabaseException e1) {
			oLog.error(e1);
			throw new PRRuntimeException(e1);
		}
		oLog.error(e);
		// Only the message is kept; the original exception is logged on the line above.
		throw new PRRuntimeException(e.getMessage());
	}
}

	// Drops the entry that is five generations older than the new CDK
	private static void removeExpiredCDKFromCache(int nextCDKID, IKeyCache<String, EncryptedDataKey> aSystemCDKCache) {
		// For example, a new ID of 7 removes key "2".
		String keyToBeRemoved = ""+(nextCDKID - 5);
		aSystemCDKCache.remove(keyToBeRemoved);
	}

	/**
	 * Sets pyExpireTime on cdkPage to now and passes the page to a "saveDeferred" operation; in
	 * both generate methods a database.commit() follows.
	 */
	public static void setExpireTimeToCDKRecord(PRThread prThread, ClipboardPage cdkPage, int cdkID) throws DatabaseException {
		// IDs below 1 mean there was no previous record to expire, as when the highest ID was -1.
		if (cdkID < 1) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		cdkPage.getProperty("pyExpireTime").setValue(calendar.getTime());
		KMSCryptoUtilsImpl.dbOperationWithSecurityRole("saveDeferred", cdkPage,
		prThread.getDatabase(), prThread, false, false, null);
	}

	/**
	 * Returns the active ordinary CDK entry with its key still encrypted, or null when it is
	 * missing or due for replacement.
	 */
	private static DataKey getEncryptedCDKFromCache() {
		int activeCDKID = getActiveCDKID();
		EncryptedDataKey keyManagementData = getCDKCache().get(activeCDKID+"");
		if(keyManagementData != null) {
			boolean cdkRotationRequired = isCDKRotationRequired(keyManagementData.getCreationDate(), keyManagementData.getRotationInterval());
			// An entry is reused only while within its rotation interval and not at version v1.0;
			// otherwise the caller generates a new key.
			if(!cdkRotationRequired && !keyManagementData.getCDKVersion().equalsIgnoreCase("v1.0")) {
				return constructDataKey(keyManagementData);
			}
		}
		return null;
	}

	/**
	 * Copies an entry into a DataKey whose key is still the encrypted bytes; callers decrypt and
	 * call setKey.
	 */
	private static DataKey constructDataKey(EncryptedDataKey keyManagementData) {
		byte[] encryptedCDK = keyManagementData.getEncryptedDataKey();
		byte[] iv =  keyManagementData.getIv();
		return new DataKey(ByteBuffer.wrap(encryptedCDK), iv, keyManagementData.getCDKVersion());
	}

	/**
	 * Like getEncryptedCDKFromCache but for system CDKs, with no age or version check, and it logs
	 * when the active ID has no entry.
	 */
	private static DataKey getEncryptedSystemCDKFromCache() {

		int activeCDKID = getActiveSystemCDKID();

		EncryptedDataKey keyManagementData = null;
		if(PREngineProvider.getData().isMultiTenantEnvironment()) {
			keyManagementData = getSystemCDKCache().getSharedTenantValue(activeCDKID+"");
		}else{
			keyManagementData = getSystemCDKCache().get(activeCDKID+"");
		}
		byte[] encryptedCDK = null;
		if(keyManagementData != null) {

			encryptedCDK = keyManagementData.getEncryptedDataKey();
			byte[] iv =  keyManagementData.getIv();
			return new DataKey(ByteBuffer.wrap(encryptedCDK), iv, keyManagementData.getCDKVersion());
		} else {
			oLog.error("Could not get CDK from systemKeyManagementCache, CDK id : "+ activeCDKID);
		}


		return null;
	}

	/**
	 * -1 in the cache means unknown, so the ID is read from the database and cached; if the
	 * database also gives -1, the next call queries it again.
	 */
	public static int getActiveCDKID() {
		int activeCDKID = ((KeyCache)getCDKCache()).getActiveCDKID();
		if(activeCDKID == -1) {
			activeCDKID = kmsManager.getActiveCDKIDFromDB("System-DataEncryption-CDK");
			((KeyCache)getCDKCache()).setActiveCDKID(activeCDKID);
		}
		return activeCDKID;
	}

	public static int getActiveSystemCDKID(){
		int activeCDKID = ((KeyCache)getSystemCDKCache()).getActiveCDKID();

			if (activeCDKID == -1) {
				oLog.debug("activeCDKID not available. Fetching from DB");
				activeCDKID = kmsManager.getActiveCDKIDFromDB("System-SysDataEncryption-CDK");
				((KeyCache)getSystemCDKCache()).setActiveCDKID(activeCDKID);
			}

		return activeCDKID;
	}


	/**
	 * True once the current time is past creationDate plus keyRotationPeriod days; for example, a
	 * key created 10 days ago with a period of 7 expired 3 days ago.
	 */
	protected static boolean isCDKRotationRequired(Date creationDate, int keyRotationPeriod){
		Calendar expiryDate = Calendar.getInstance();
		expiryDate.setTime(creationDate);
		expiryDate.add(Calendar.DATE, keyRotationPeriod);

		Calendar rotationDate = Calendar.getInstance();

		return rotationDate.after(expiryDate);
	}


	/**
	 * Persists a new platform-type CDK record holding the encrypted key, IV, source metadata type
	 * and rotation interval, with no expiry date.
	 */
	private static void saveEncryptedCustomerDataKey(PRThread prThread, KMSKeyMetadata keyMetadata, byte[] cdk, int nextCDKID, byte[] iv) throws DatabaseException {

		KMSMetadataManager manager = KMSMetadataManager.getInstance();
		DataEncryptionKeyBean keyBean = new DataEncryptionKeyBean();
		keyBean.setCdkID(nextCDKID);
		keyBean.setECDK(cdk);
		keyBean.setKeyRotationInterval(keyMetadata.getKeyRotationInterval());
		keyBean.setKeySource(keyMetadata.getKeyMetadataType());
		keyBean.setCDKType(KMSConstants.CDKType.PLATFORM.toString());
		keyBean.setCreatedDate(Calendar.getInstance());
		keyBean.setExpiryDate(null);
		keyBean.setIv(iv);

		manager.persistEncryptedDataKey(prThread, keyBean);

	}
	// Plaintext CDKs are kept in memory only re-encrypted with the internal key
	private static ByteBuffer decryptEncryptedKey(KMSKeyMetadata kmsKeyMetadata, ByteBuffer encryptedDataKey) {

		// Looked up by the encrypted bytes, so the same encrypted key always reaches the same
		// memoized entry.
		ByteBuffer internalEncryptedCDK = mCDKCache.get(encryptedDataKey);
		ByteBuffer cdkKey = null;
		if(internalEncryptedCDK != null) {
			byte[] cdk = InternalCryptography.getInstance()
									.cryptographyOperation(internalEncryptedCDK.array(),
									Cipher.DECRYPT_MODE, ThreadContainer.get());
			cdkKey = ByteBuffer.wrap(cdk);

		} else {

			// On a miss, the key management service for this metadata type decrypts the key, and
			// the result is re-encrypted internally and memoized for later calls.
			KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(kmsKeyMetadata.getKeyMetadataType());
			cdkKey = kmsInstance.decrypt(encryptedDataKey, kmsKeyMetadata);
			internalEncryptedCDK = ByteBuffer.wrap(InternalCryptography.getInstance()
					.cryptographyOperation(cdkKey.array(),
					Cipher.ENCRYPT_MODE, ThreadContainer.get()));

			mCDKCache.put(encryptedDataKey, internalEncryptedCDK);
			oLog.debug("Got plaintext CDK from KMS");
		}

		return cdkKey;

	}

	/**
	 * Decrypts a CDK through the key management service on every call, without reading or filling
	 * mCDKCache.
	 */
	public static ByteBuffer decryptCDKsFetchedFromDB(KMSKeyMetadata kmsKeyMetadata, ByteBuffer encryptedDataKey){
		ByteBuffer cdkKey = null;
		KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(kmsKeyMetadata.getKeyMetadataType());
		cdkKey = kmsInstance.decrypt(encryptedDataKey, kmsKeyMetadata);
		return cdkKey;
	}

	/**
	 * Reverses encryptPortable for a system cache entry; any failure is logged and turns into a
	 * null result, not an exception.
	 */
	private static ByteBuffer decryptCachedSystemCDK(ByteBuffer encryptedDataKey) {
		ByteBuffer cdkKey = null;
		try {
			byte[] cdk = PRCryptoImpl.getInstance().decryptPortable(encryptedDataKey.array());
			cdkKey = ByteBuffer.wrap(cdk);
			return cdkKey;
		} catch(Exception ex){
			oLog.error("Decryption of CDK failed : ", ex);
			return null;
		}
	}

	/**
	 * Encrypts a plaintext key through the key management service for the metadata's type.
	 */
	private static ByteBuffer encryptPlainTextKey(KMSKeyMetadata kmsKeyMetadata, ByteBuffer plainTextKey, String cacheType) {
		// EMPTY metadata is replaced by the active system metadata for the system cache type, and
		// by the active ordinary metadata otherwise.
		if(KMSConstants.KMSType.EMPTY.toString().equals(kmsKeyMetadata.getKeyMetadataType()) && cacheType.equals("SystemKeyStoreMetaDataCache")) {
			kmsKeyMetadata = kmsManager.getActiveSystemKeyMetadata();
		} else if(KMSConstants.KMSType.EMPTY.toString().equals(
		kmsKeyMetadata.getKeyMetadataType())) {
			kmsKeyMetadata = kmsManager.getActiveKeyMetadata();
		}

		KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(kmsKeyMetadata.getKeyMetadataType());
		ByteBuffer encryptedKey = kmsInstance.encrypt(plainTextKey, kmsKeyMetadata);
		return encryptedKey;
	}

	public static byte[] getStringHashFromCDKID(int cdkId)
			throws UnsupportedEncodingException {
		// Big-endian 4-byte form of the ID; for example, 3 becomes bytes 0, 0, 0, 3.
		return ByteBuffer.allocate(4).putInt(cdkId).array();
	}

	public static ByteBuffer generateCustomerDataKey(int size) {

		ByteBuffer plainTextKey = ByteBuffer.wrap(generateRandomKey(size));
		return plainTextKey;
	}
	/**
	 * Fills size bytes from the shared SHA1PRNG generator.
	 */
	public static byte[] generateRandomKey(int size) {
		byte[] buf = new byte[size];
		mSecureRandom.nextBytes(buf);

		oLog.debug("Generated key with length : " + buf.length);
		return buf;

	}
	/**
	 * Emptying mCDKCache makes the next decryptEncryptedKey for each key go back to the key
	 * management service.
	 */
	static void clearAWSKMSCache(){
		mCDKCache.clear();
	}

	static void clearSystemKMSCache()
	{
		mSystemCDKCache.clear();
	}


	/**
	 * Rotates the active system CDK once it is old enough, choosing the key metadata from the
	 * page's system data encryption type; nothing happens when the cache has no entry for the
	 * active ID.
	 */
	public static void validateAndRotateSystemCDKsIfNeeded(PRThread aThread, ClipboardPage dataEncryptionPage){

		int activeCDKID = getActiveSystemCDKID();
		EncryptedDataKey keyManagementData = null;
		if (PREngineProvider.getData().isMultiTenantEnvironment()){
			keyManagementData = getSystemCDKCache().getSharedTenantValue(activeCDKID + "");
		} else {
			keyManagementData = getSystemCDKCache().get(activeCDKID + "");
		}
		if(keyManagementData!=null) {
			String currentTimeStamp = PRDateTimeUtilsImpl.getInstance().getCurrentTimeStamp();

			// Age of the active key in days.
			double diffInTime = PRDateTimeUtilsImpl.getInstance().dateTimeDifference(keyManagementData.getCreationDate(), PRDateTimeUtilsImpl.getInstance().parseDateTimeStamp(currentTimeStamp), DateTimeUtils.Precision.getPrecision("D"));

			String dssSystemCDKRotationValue = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-IntegrationEngine","SystemCDKRotationInterval");
			int forceSystemCDKRotationValue = 90;
			try{
				// The configured interval falls back to 90 when unset or below 1; when it cannot
				// be parsed, the exception is logged and the value stays at 90.
				forceSystemCDKRotationValue = dssSystemCDKRotationValue == null ? 90 : Integer.parseInt(dssSystemCDKRotationValue);
				if(forceSystemCDKRotationValue < 1){
					forceSystemCDKRotationValue = 90;
				}
			}catch(Exception ex){
				oLog.error(ex);
			}
			// Rotation happens at whichever threshold comes first: 89 days or the configured
			// interval. For example, with a setting of 30 a 45-day-old key rotates, and with a
			// setting of 120 a 90-day-old key also rotates.
			if (diffInTime >= 89.0 || diffInTime >= forceSystemCDKRotationValue) {
				oLog.debug("currentTimeStamp "+ currentTimeStamp);
				oLog.debug("CDK generated time "+ keyManagementData.getCreationDate().toString());
				oLog.debug("Difference in days " + diffInTime);
				oLog.debug(diffInTime + " days since data keys got generated. So generating again");

				KMSKeyMetadata keyMetadata = null;
				KMSMetadataManager metaDataManager = KMSMetadataManager.getInstance();

				// When the encryption type is neither of the two values below, keyMetadata stays
				// null and rotation is skipped.
				if("DefaultSystemCipher".equals(dataEncryptionPage.getString("pySystemDataEncryptionType"))){
					keyMetadata = metaDataManager.transformClipboardToKMSKeyMetadata(dataEncryptionPage, aThread);
				}
				else if("CustomCipher".equals(dataEncryptionPage.getString("pySystemDataEncryptionType"))){
					try{
						// A keystore read failure is logged and ends the call without rotating.
						keyMetadata = metaDataManager.extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionPage, aThread.getPublicAPI());
						oLog.debug("Fetched Master Key and Algorithm from Keystore");
					} catch(Exception e){
						oLog.error("Failed to fetch Master Key and Algorithm from Keystore :",e);
						return;
					}
				}
				if (keyMetadata == null) {
					oLog.error("No key metadata for system data encryption type, system CDK rotation skipped");
					return;
				}
				// Failures here surface as PRRuntimeException after generateAndSaveSystemCDK rolls
				// back.
				generateAndSaveSystemCDK(aThread, keyMetadata, dataEncryptionPage);
			}
		}
	}

}
