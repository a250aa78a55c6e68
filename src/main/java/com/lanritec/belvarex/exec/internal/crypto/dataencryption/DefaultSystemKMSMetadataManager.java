/*
 * Re-encrypts the platform data keys (CDKs) under a newly generated system master key when system
 * encryption switches to the default cipher, and records the change in the key history.
 * saveDataEncryptionMetadata builds metadata for the old key from the newest history entry.
 * reEncryptKeys then decrypts every platform CDK record with that metadata, generates and caches a
 * new master key, and writes each CDK back encrypted under it. A failure after the master key step
 * restores the cached key entry and rolls the database back.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.EncryptedDataKey;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils.PegaKeyStoreUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata manager for the default system key store; re-encrypts the platform CDKs under a new system master key.
 * 
 *
 */
public class DefaultSystemKMSMetadataManager extends KMSMetadataManager {

	private static final LogHelper oLog = new LogHelper(DefaultSystemKMSMetadataManager.class);
	private static KMSMetadataManager defaultSystemKeyStoreMetadataManager = null;
	private static final String VERSION = ModuleVersion.register("$Id: DefaultSystemKMSMetadataManager.java 199677 2018-29-03 15:19:59Z bjones $");

	
	private DefaultSystemKMSMetadataManager() {

	}
	
	/**
	 * This method is return instance of DefaultSystemKMSMetadataManager class
	 * @return the shared instance
	 */
	public static KMSMetadataManager getInstance() {
		if(defaultSystemKeyStoreMetadataManager == null){
			defaultSystemKeyStoreMetadataManager = new DefaultSystemKMSMetadataManager();
		}
		return defaultSystemKeyStoreMetadataManager;
		
	}
	
	/**
	 * Ignores both arguments, so the old and new default-cipher entries get identical AES
	 * metadata.
	 */
	@Override
	public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage kmsConf, PRThread prThread) {		
		DefaultKeyMetadata defaultMetadata = new DefaultKeyMetadata();
		defaultMetadata.setAlgorithm("AES");
		return defaultMetadata;
	}
	

	@Override
	public ClipboardPage saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) throws DatabaseException {
		oLog.debug("Re-encrypting CDKs with new algorithm -->" + dataEncryptionPage.getString("pySystemEncryptionCipher"));
		// The new history entry is filled in only after any re-encryption, so it is added only if
		// that step did not throw.
		ClipboardPage newMetadataPage = aTools.createPage("Embed-Security-Keys", "");
		KMSKeyMetadata newMetadata = transformClipboardToKMSKeyMetadata(dataEncryptionPage, aTools.getThread());
		ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pySystemDataKeysHistory");
		DateTimeUtils dtu = aTools.getDateTimeUtils();
		KMSKeyMetadata existingKeyMetadata = null;
		// Clipboard lists are indexed from 1, so entry 1 is the newest record. With an empty
		// history, re-encryption is skipped and only the new entry is added.
		if (keyHistoryList.size() > 0) {
			ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
			// The old entry's type decides how the current key is described: default metadata
			// built here, or custom metadata extracted from the key store settings on the incoming
			// page. Any other type leaves it null.
			if("DefaultSystemCipher".equals(existingMetadataPage.getString("pySystemDataEncryptionType"))){
			     existingKeyMetadata = transformClipboardToKMSKeyMetadata(existingMetadataPage, aTools.getThread());
			}else if("CustomCipher".equals(existingMetadataPage.getString("pySystemDataEncryptionType"))){
				 existingKeyMetadata =extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionPage, aTools);
			}
			reEncryptKeys(aTools, existingKeyMetadata, newMetadata, this, dataEncryptionPage);
			// The old entry is closed only after its keys have been moved; inserting the new page
			// at index 1 then pushes it to index 2.
			existingMetadataPage.getProperty("pyEndTime").setValue(dtu.getCurrentTimeStamp());
		}
		newMetadataPage.getProperty("pyStartTime").setValue(dtu.getCurrentTimeStamp());
		newMetadataPage.getProperty("pySystemDataEncryptionType").setValue("DefaultSystemCipher");
		newMetadataPage.getProperty("pySystemEncryptionCipher").setValue("AES");
		String operatorID = aTools.getProperty("pxRequestor.pyUserIdentifier").getStringValue();
		newMetadataPage.putString("pyOperatorID", operatorID);
		keyHistoryList.add(1, newMetadataPage);
		oLog.debug("Successfully re-encrypted data encryption keys with new config data");
		return dataEncryptionPage;
	
	}

	@Override
	public boolean validateKeystoreKMS(ClipboardPage kmsConfig, PublicAPI aTools) {
		throw new PRRuntimeException("Unsupported method");
	}

	@Override
	public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetaData, byte[] encryptedKey,
			PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		// For a custom store in remote encryption mode, the encrypted CDK goes to the key store
		// utilities under "<key store>:<random>" with tag "ecdk". The random part is left on the
		// page as secureRandom, and the key bytes are then read back through metadata extracted
		// from that page.
		if (KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equalsIgnoreCase(existingKeyMetadata.getKeyMetadataType())
				&& ((CustomKeyMetadata) existingKeyMetadata).getMasterKeyFromDataPage().isRemoteEncryptionModeEnabled()) {
			PegaKeyStoreUtils pegaKeystoreu = (PegaKeyStoreUtils) ((PegaAPI) aTools).getKeyStoreUtils();
			String secureRandom = pegaKeystoreu.getSecureRandomNumber();
			pegaKeystoreu.setCDK(dataEncryptionPage.getString(".pySystemEncryptionKeyStore") + ":" + secureRandom, "ecdk",
					encryptedKey);
			dataEncryptionPage.putString("secureRandom", secureRandom);
			KMSKeyMetadata newMetadata = extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionPage, aTools);
			oLog.debug("Got CDK by using custom keystore");
			return ((CustomKeyMetadata) newMetadata).getMasterKeyFromDataPage().getCDK();
		} else {
			// Otherwise, the service for the old metadata's type decrypts the key. Any exception
			// is logged and turned into a null return, which getPlainCDKs reports as "Unable to
			// decrypt CDK" with the record's ID.
			KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(existingKeyMetadata.getKeyMetadataType());
			ByteBuffer plainText = null;
			try {
				 plainText = kmsInstance.decrypt(ByteBuffer.wrap(encryptedKey), existingKeyMetadata);
			} catch (Exception ex) {
				oLog.error("Decryption failed " + ex.getMessage());
			}
			if (plainText != null) {
				// array() returns the whole backing array, which equals the key when the service
				// wrapped exactly the key bytes, as DefaultSystemKeyManagementService.decrypt
				// does.
				return plainText.array();
			} else {
				return null;
			}
		}
	}

	@Override
	public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage aDataEncryptionPage) {
		// Performs no checks, so any page is accepted for the default store.
		oLog.debug("In validateDataEncryptionMetadata in DefaultSysMetadatamanager");
	}
	
	/**
	 * Either returns true or throws a PRRuntimeException, so a false result never reaches callers.
	 */
	public boolean reEncryptKeys(PublicAPI aTools, KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
			KMSMetadataManager keyStoreMetadataManager, ClipboardPage dataEncryptionPage) throws DatabaseException {
        List<String> displayProperty = new ArrayList<String>();
		Database database = aTools.getDatabase();
		displayProperty.add("pyCDKID");
		@SuppressWarnings("unchecked")
		Map<String,String> filterProp =  new HashMap();
		// Selects only PLATFORM-type CDK records and lists just their pyCDKID; each full record is
		// opened later by that ID.
		filterProp.put("pyCDKType", KMSConstants.CDKType.PLATFORM.toString());
		String cdkClass = "System-SysDataEncryption-CDK";
		ClipboardPage ecdksPage = getEncryptedCDKS(aTools.getThread(), displayProperty, filterProp, 0, cdkClass);
		// Every CDK is decrypted with the old metadata before the new master key exists and
		// outside the try, so a key that cannot be decrypted stops the run before the master key
		// is replaced. With no CDK records this returns null, and encryptKeys still works because
		// it returns on an empty result list before reading the list.
		List<byte[]> plainCDKList = this.getPlainCDKs(aTools, existingKeyMetadata, newKeyMetadata, keyStoreMetadataManager, cdkClass, ecdksPage, dataEncryptionPage);
		
		KeyCache systemCdkCache = null;
		EncryptedDataKey encryptedDataKey = null;
		try {
			// Cache entry "0" is saved here so the catch block can put it back if key generation
			// or re-encryption fails.
			systemCdkCache = (KeyCache) KeyCacheManager.getInstance().getCache("SystemCDKCache");
			if(systemCdkCache != null) {
				encryptedDataKey = (EncryptedDataKey)systemCdkCache.get("0");
			}
			// Generates the new master key for the new metadata and stores it in the CMK class; a
			// null result counts as failure.
			byte[] plainMasterKey = InternalCryptography.getInstance().generateNewMasterKeyForSystemDataAndSaveInDB(newKeyMetadata, aTools.getThread(),
					"System-SysDataEncryption-CMK", false);
			if (plainMasterKey != null) {
				InternalCryptography.getInstance().saveInSystemCache(plainMasterKey, systemCdkCache);
			} else {
				throw new PRRuntimeException("Unable to update system master key");
			}
			this.encryptKeys(aTools, plainCDKList, existingKeyMetadata, newKeyMetadata, cdkClass, ecdksPage);
			return true;
		} catch (Exception e) {
			// Restore the previous cached key and undo pending DB changes
			if(systemCdkCache != null){
				systemCdkCache.put("0", encryptedDataKey);
			}
			database.rollback();
			oLog.error("Exception while updating master key :" + e.getMessage());
			throw new PRRuntimeException(e.getMessage());	
		} 
	}

	private void encryptKeys(PublicAPI aTools, List<byte[]> plainCDKList, KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
			String cdkClass, ClipboardPage ecdksPage) throws DatabaseException {
		ClipboardProperty resultsProperty = ecdksPage.getProperty("pxResults");
		if(resultsProperty.size() <= 0) return;
		for(int i=1; i<= resultsProperty.size(); i++){
			ClipboardPage ecdkPage =  resultsProperty.getPageValue(i);
			// Records are read from the same ecdksPage in the same 1-based order that getPlainCDKs
			// used, so result i pairs with list element i-1; for example, the third record uses
			// plainCDKList.get(2).
			byte[] plainkey = plainCDKList.get(i-1);
			ParameterPage paramPage = new ParameterPage();
			paramPage.putString("pxObjClass", cdkClass);
			paramPage.putString("pyCDKID", ecdkPage.getString("pyCDKID"));
			ClipboardPage encCDKPage = null;
				encCDKPage = aTools.getDatabase().open(paramPage, true, true, true, null);
			    KeyDataBytes keyData = (KeyDataBytes)encCDKPage.getProperty("pyEncryptedCDK").getObjectValue();
				byte[] encryptedKey = this.getencryptKey(existingKeyMetadata,newKeyMetadata, plainkey);
				// Only the key bytes change; the record keeps its stored IV.
				encCDKPage.putObject("pyEncryptedCDK", new KeyDataBytes(encryptedKey, keyData.getIVBytes()));
			    // The save is deferred, so it is among the pending changes that the rollback in
			    // reEncryptKeys undoes if a later record fails.
			    aTools.getDatabase().saveDeferred(encCDKPage, false, true);
		}
		
	}

	private List<byte[]> getPlainCDKs(PublicAPI aTools, KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
			KMSMetadataManager keyStoreMetadataManager, String cdkClass, ClipboardPage ecdksPage, ClipboardPage dataEncryptionPage) throws DatabaseException {
		ClipboardProperty resultsProperty = ecdksPage.getProperty("pxResults");
		List<byte[]> plainCDKList = new ArrayList<>();
		// Returns null rather than an empty list when there are no CDK records.
		if(resultsProperty.size() <= 0) return null;
		for(int i=1; i<= resultsProperty.size(); i++){
			ClipboardPage ecdkPage =  resultsProperty.getPageValue(i);
			ParameterPage paramPage = new ParameterPage();
			paramPage.putString("pxObjClass", cdkClass);
			paramPage.putString("pyCDKID", ecdkPage.getString("pyCDKID"));
			ClipboardPage encCDKPage = null;
				encCDKPage = aTools.getDatabase().open(paramPage, true, true, true, null);
			    KeyDataBytes keyData = (KeyDataBytes)encCDKPage.getProperty("pyEncryptedCDK").getObjectValue();
			    // Decrypts through the manager that was passed in, which is this instance when
			    // called from saveDataEncryptionMetadata.
			    byte[] plainKey = keyStoreMetadataManager.getReencryptText(existingKeyMetadata,newKeyMetadata, keyData.getKeyBytes(), aTools, dataEncryptionPage);
			    // A single CDK that cannot be decrypted aborts the whole batch, so re-encryption
			    // never runs on a partial list.
			    if (plainKey == null) {
			    	throw new PRRuntimeException("Unable to decrypt CDK " + ecdkPage.getString("pyCDKID"));
			    }
				plainCDKList.add(plainKey);
		}
		return plainCDKList;
		
	}

	/**
	 * Chooses the service by the new metadata's type; the existing metadata plays no part.
	 */
	public byte[] getencryptKey(KMSKeyMetadata existingKeyMetadata,KMSKeyMetadata newKeyMetaData, byte[] plainText ){
		KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(newKeyMetaData.getKeyMetadataType());
		byte[] eCDKresult = kmsInstance.encrypt(ByteBuffer.wrap(plainText), newKeyMetaData).array();
		oLog.debug("ECDK reencrypted successfully, ECDK length:"+eCDKresult.length);
		return eCDKresult;
	}


}
