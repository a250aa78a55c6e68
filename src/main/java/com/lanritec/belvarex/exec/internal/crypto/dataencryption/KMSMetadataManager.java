/*
 * Manages data-encryption key metadata: it reads the active key-encryption metadata from named key
 * caches, lists and re-encrypts stored CDK records, persists new encrypted data keys, and checks
 * keystore and cipher settings on the configuration page. Subclasses supply re-encryption, saving,
 * validation and conversion of clipboard pages to metadata, while getInstance hands out a
 * KMSMetadataManagerDelegate. Two record classes are kept apart throughout:
 * System-SysDataEncryption-CDK for system keys and System-DataEncryption-CDK for the rest, chosen
 * from the key type or key source. Results travel on clipboard pages, and several methods report
 * validation problems as property messages or a parameter flag instead of throwing.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.utils.PegaKeyStoreUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.CustomMasterKey;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Responsible for encrypting/decrypting the Datakeys using KEK.
 *
 * However, KEK will either be MasterKey or other keys as in case of AWS KMS/KEK stored in KeyVault.
 *
 * So we need an interface to abstract that.
 */

public abstract class KMSMetadataManager {

	protected final static LogHelper oLog = new LogHelper(KMSMetadataManager.class);

	private static final String VERSION = ModuleVersion.register("$Id: KMSMetadataManager.java 138083 2017-06-16 05:53:03Z jsmith $");
	protected PublicAPI mTools;
	/**
	 * Holds the instance most recently built by getInstance; each call replaces it.
	 */
	private static KMSMetadataManager kmsMetadataManagerDelegate;

	/**
	 * @param existingKeyMetadata
	 *            ( Existing DataKey metadata )Meta data of existing master key.
	 * @param newKeyMetadata
	 *            ( New DataKey metadata ) Meta data of new key that is selected.
	 * @param encryptTextBytes
	 *            encrypted data key.
	 * @return the data key encrypted with the new key
	 */
	public abstract byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata, byte[] encryptTextBytes,
			PublicAPI aTools, ClipboardPage aPage);

	/**
	 * Saves the data encryption configuration.
	 */
	public abstract ClipboardPage saveDataEncryptionMetadata(PublicAPI tools, ClipboardPage dataEncryptionPage) throws DatabaseException;

	/**
	 * Validates the data encryption configuration.
	 */
	public abstract void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage);

	public abstract KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage keyPage, PRThread prThread);

	public abstract boolean validateKeystoreKMS(ClipboardPage keystorePage, PublicAPI aTools);

	/**
	 * Returns a new delegate instance
	 */
	public static KMSMetadataManager getInstance() {		
		// A new delegate is built on every call, so two callers never receive the same object from
		// this method.
		kmsMetadataManagerDelegate = new KMSMetadataManagerDelegate();
		return kmsMetadataManagerDelegate;

	}

	/**
	 * Function which returns the active key metadata
	 */
	public KMSKeyMetadata getActiveKeyMetadata() {

		oLog.debug("Fetching the data encryption key from landing page");

		// Reads only what the cache already holds under ACTIVE_METADATA_KEY; nothing in this
		// method loads or refreshes the entry.
		IKeyCache keyManagementCache = KeyCacheManager.getInstance().getCache("KeyStoreMetaDataCache");
		final KMSKeyMetadata kmsKeyMetadata = (KMSKeyMetadata) keyManagementCache.get("ACTIVE_METADATA_KEY");

		return kmsKeyMetadata;
	}

	public KMSKeyMetadata getActiveSystemKeyMetadata() {

		oLog.debug("Fetching the data encryption key from landing page");

		// System counterpart of getActiveKeyMetadata, reading a separate cache under a separate
		// key.
		IKeyCache keyManagementCache = KeyCacheManager.getInstance().getCache("SystemKeyStoreMetaDataCache");
		return (KMSKeyMetadata) keyManagementCache.get("SYSTEM_ACTIVE_METADATA_KEY");

	}

	public ClipboardPage getEncryptionPageFromDB(PRThread prThread, String className, String key) {

		final ParameterPage paramPage = new ParameterPage();
		paramPage.putString("pxObjClass", className);
		paramPage.putString("pyName", key);
		ClipboardPage keyPage = null;
		try {
			// Opens one record by class and pyName under the security role; any failure is logged
			// and rethrown unchecked, while a null result passes back to the caller unchanged.
			keyPage = KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", paramPage, prThread.getDatabase(), prThread, false, false, null);

		} catch (final Exception e) {
			oLog.error("Exception is thrown when trying to open Data encryption keys configured on landing page.", e);
			throw new PRRuntimeException(e);
		}

		return keyPage;
	}

	/**
	 * Re-encrypt keys using the new master key
	 * 
	 * @param aTools
	 */
	public boolean reEncryptKeys(PublicAPI aTools, KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
			KMSMetadataManager keyStoreMetadataManager) throws DatabaseException {

		final List<String> displayProperty = new ArrayList<>();
		// Only pyCDKID is asked for here; getEncryptedCDKS appends the class key properties to
		// this same list.
		displayProperty.add("pyCDKID");

		final Map filterProp = new HashMap();
		filterProp.put("pyCDKType", KMSConstants.CDKType.PLATFORM.toString());
		String cdkClass;
		// Only the SYSTEM_DEFAULT metadata type selects the system CDK class; any other value
		// re-encrypts the non-system records.
		if ("SYSTEM_DEFAULT".equals(newKeyMetadata.getKeyMetadataType())) {
			cdkClass = "System-SysDataEncryption-CDK";
		} else {
			cdkClass = "System-DataEncryption-CDK";
		}
		final ClipboardPage ecdksPage = getEncryptedCDKS(aTools.getThread(), displayProperty, filterProp, 0, cdkClass);

		final ClipboardProperty resultsProperty = ecdksPage.getProperty("pxResults");

		// With no CDK records there is nothing to re-wrap, so the method succeeds without touching
		// the database.
		if (resultsProperty.size() <= 0) {
			return true;
		}

		// Clipboard page lists are 1-based, so with three results the loop reads pages 1, 2 and 3.
		for (int i = 1; i <= resultsProperty.size(); i++) {
			final ClipboardPage ecdkPage = resultsProperty.getPageValue(i);

			final ParameterPage paramPage = new ParameterPage();
			paramPage.putString("pxObjClass", cdkClass);
			paramPage.putString("pyCDKID", ecdkPage.getString("pyCDKID"));
			ClipboardPage encCDKPage = null;

			// The list page carries only the display and key properties, so each full record is
			// reopened by class and pyCDKID before its key bytes are read.
			encCDKPage = aTools.getDatabase().open(paramPage, true, true, true, null);

			final KeyDataBytes keyData = (KeyDataBytes) encCDKPage.getProperty("pyEncryptedCDK").getObjectValue();

			// Only the wrapped key bytes go through the subclass re-encryption with the old and
			// new metadata; no page is passed.
			final byte[] encryptedKey = keyStoreMetadataManager.getReencryptText(existingKeyMetadata, newKeyMetadata, keyData.getKeyBytes(),
					aTools, null);

			// The newly wrapped bytes are stored paired with the record's original IV.
			encCDKPage.putObject("pyEncryptedCDK", new KeyDataBytes(encryptedKey, keyData.getIVBytes()));
			// Records without pyExpireTime are the active ones; only those of the non-system class
			// take the new rotation interval, both on the page and through DataKeyProvider.
			if (StringUtils.isBlank(encCDKPage.getString("pyExpireTime")) && cdkClass.equals("System-DataEncryption-CDK")) {
				encCDKPage.getProperty("pyKeyRotationInterval").setValue(newKeyMetadata.getKeyRotationInterval());

				DataKeyProvider.updateCDKRotationInterval(encCDKPage.getInteger("pyCDKID"), newKeyMetadata.getKeyRotationInterval(), cdkClass);
			}
			// Each record is queued for a deferred save in turn; the method returns true on every
			// path it completes, and failures surface only as exceptions.
			aTools.getDatabase().saveDeferred(encCDKPage, false, true);
		}
		return true;
	}

	/**
	 * Lists the platform CDK records of the given class, newest expiry first.
	 */
	public ClipboardPage getEncryptedCDKS(PRThread aThread, List<String> outputPropertyList, Map filterProperty, final int maxRecords,
			String dataKeyClass) throws DatabaseException {
		oLog.debug("Fetch all the encrypted CDK's from db");
		final ClipboardPage listPage = aThread.createPage("Code-Pega-List", "Results");
		final ClipboardProperty results = listPage.getProperty("pxResults");

		// The caller's maxRecords is written as text; reEncryptKeys passes 0.
		listPage.putString("pyMaxRecords", maxRecords + "");

		final EngineDatabase db = (EngineDatabase) aThread.getDatabase();

		BasicListSpecification spec = null;
		spec = PREngineProvider.getData().ctorBasicListSpecification(dataKeyClass, null, false, false, db);

		final EngineClassDefinition.I classDef = PREngineProvider.getData().getClass(dataKeyClass);
		// The class key properties are appended to the caller's list, so the list must be mutable,
		// and reusing it across calls accumulates repeated names.
		for (final String key : (List<String>) classDef.getKeyPropertyList()) {
			outputPropertyList.add(key);
		}
		spec.setOutputProperties(outputPropertyList.toArray(new String[outputPropertyList.size()]));

		// Records come back ordered by pyExpireTime, newest expiry first.
		spec.addSort("pyExpireTime", SortOrder.Direction.DESCENDING);

		ResultIteratorResultPackager packager = null;
		try {
			// Each filter entry becomes an equality condition; keys and values are cast to String,
			// so other types throw ClassCastException.
			if (filterProperty != null) {
				final Set filterSet = filterProperty.keySet();
				final Iterator iterate = filterSet.iterator();
				while (iterate.hasNext()) {
					final String temp = (String) iterate.next();
					spec.addEqualsCondition(temp, (String) filterProperty.get(temp));
				}
			}
			// The PLATFORM type condition is always added, whatever the filter holds;
			// reEncryptKeys passes the same condition in its filter as well.
			spec.addEqualsCondition("pyCDKType", KMSConstants.CDKType.PLATFORM.toString());

			packager = spec.getResultIteratorPackager();

			// The listing fills the packager, whose iterator is drained into pxResults; the
			// finally block closes the packager even when listing throws.
			db.list(spec, packager);
			final ResultPageIterator familyIter = packager.getResultIter();
			while (familyIter.hasNext()) {
				final ClipboardPage result = (ClipboardPage) familyIter.next();
				results.add(result);
			}

		} finally {
			if (packager != null) {
				packager.close();
			}
		}

		oLog.debug("Successfully fetched all encrypted CDK's from db");
		return listPage;
	}

	/**
	 * @param prThread
	 * @param dataEncryptionKeyBean
	 */
	public void persistEncryptedDataKey(PRThread prThread, DataEncryptionKeyBean dataEncryptionKeyBean) throws DatabaseException {
		final ClipboardPage cbPage = transformDataEncryptionBeanToClipboard(dataEncryptionKeyBean, prThread);		
		// Every data key persisted here is tagged with CDK version v2.0 before the deferred save
		// under the security role.
		cbPage.putString("pyCDKVersion", "v2.0");
		KMSCryptoUtilsImpl.dbOperationWithSecurityRole("saveDeferred", cbPage, prThread.getDatabase(), prThread, true, false, null);
	}

	/**
	 * Method to transform data encryption bean->clipboardpage
	 * 
	 * @param dataEncryptionKeyBean
	 * @param prThread
	 * @return
	 */
	protected ClipboardPage transformDataEncryptionBeanToClipboard(DataEncryptionKeyBean dataEncryptionKeyBean, PRThread prThread) {
		oLog.debug("Converting data encryption bean to clipboardpage");
		String className;
		// Key sources SYSTEM_CUSTOM and SYSTEM_DEFAULT map to System-SysDataEncryption-CDK; any
		// other source, for example a non-system KMS type, maps to System-DataEncryption-CDK.
		if(dataEncryptionKeyBean.getKeySource().equals(KMSConstants.KMSType.SYSTEM_CUSTOM.toString())  || dataEncryptionKeyBean.getKeySource().equals(KMSConstants.KMSType.SYSTEM_DEFAULT.toString())) {
			className = "System-SysDataEncryption-CDK";
		}else {
			className = "System-DataEncryption-CDK";
		}
			
		final ClipboardPage datakeyPage = prThread.createPage(className, "");
		// The encrypted key and its IV are stored together as a single object property.
		final KeyDataBytes keyData = new KeyDataBytes(dataEncryptionKeyBean.getECDK(), dataEncryptionKeyBean.getIv());
		datakeyPage.putObject("pyEncryptedCDK", keyData);

		datakeyPage.putString("pyCDKType", dataEncryptionKeyBean.getCDKType());
		datakeyPage.getProperty("pyCDKID").setValue(dataEncryptionKeyBean.getCdkID());
		datakeyPage.getProperty("pxCreateDateTime").setValue(dataEncryptionKeyBean.getCreatedDate().getTime());

		datakeyPage.getProperty("pyKeyRotationInterval").setValue(dataEncryptionKeyBean.getKeyRotationInterval());
		datakeyPage.putString("pyKMSType", dataEncryptionKeyBean.getKeySource());

		oLog.debug("Successfully converted data encryption bean to clipboardpage");
		return datakeyPage;
	}

	public int getActiveCDKIDFromDB(String className) {

		// Works on the thread from ThreadContainer rather than on one supplied by the caller.
		final PRThread prThread = ThreadContainer.get();
		final ClipboardPage maxCDKListPage = prThread.createPage("Code-Pega-List", "maxCDKListPage");
		maxCDKListPage.putString("pyObjClass", className);
		maxCDKListPage.putString("pyPreparedValues(1)", KMSConstants.CDKType.PLATFORM.toString());
		maxCDKListPage.putString("pyPreparedValues(2)", null);

		try {

			// For class X the query reads: Select pyCDKID as "pyCDKID" from {CLASS:X} where
			// pyCDKType= {maxCDKListPage.pyPreparedValues(1)} AND pyExpireTime IS NULL, that is,
			// the unexpired PLATFORM CDKs.
			final String sqlQuery = new StringBuilder().append("Select pyCDKID as ").append('"').append("pyCDKID").append('"').append(" from {CLASS:")
					.append(className).append("} where ").append("pyCDKType").append("= {maxCDKListPage.pyPreparedValues(1)} AND ").append("pyExpireTime")
					.append(" IS NULL  ").toString();
			prThread.getDatabase().executeRDB(sqlQuery, maxCDKListPage);

			// More than one unexpired record is rejected; the exception is raised inside the try,
			// so the generic catch below rewraps it as "Failed to get active CDK ID".
			if ((maxCDKListPage != null) && (maxCDKListPage.getProperty("pxResults").size() > 1)) {
				oLog.error("Got more than one active CDK records");
				throw new PRRuntimeException("Got more than one active CDK records");
			}
			final String activeID = maxCDKListPage.getProperty("pxResults").getPageValue(1).getString("pyCDKID");
			// A blank id yields -1; a non-numeric id makes parseInt throw, which the generic catch
			// rewraps.
			if ((activeID != null) && (activeID.trim().length() == 0)) {
				return -1;
			} else {
				final int activeCDK = Integer.parseInt(activeID);
				oLog.debug("Active CDK id is " + activeCDK);
				return activeCDK;
			}

		} catch (final DatabaseException ex) {
			// A database error is logged at info level and also yields -1, so callers cannot tell
			// it apart from a blank id.
			oLog.info("Database error while getting max CDK");
			return -1;
		} catch (final Exception ex) {
			oLog.error("Failed to get active CDK ID", ex);
			throw new PRRuntimeException("Failed to get active CDK ID", ex);
		} finally {
			// The temporary list page is removed from the clipboard on every path, including
			// thrown ones.
			maxCDKListPage.removeFromClipboard();
		}

	}

	public void validateKMSKeystoreMetadata(PublicAPI aTools) {
		oLog.debug("Validating AWS KMS keystores via agent ");

		// Reads the pzDataEncryption record; when it does not open, validation is skipped with a
		// warning.
		final ClipboardPage dataEncryptionPage = getEncryptionPageFromDB(aTools.getThread(), "System-DataEncryption-Keys", "pzDataEncryption");
		if (dataEncryptionPage == null) {
			oLog.warn("Data encryption keys are not configured on landing page.");
			return;
		}		
		validateActiveKeystore(dataEncryptionPage, aTools);
	}

	public boolean validateActiveKeystore(ClipboardPage dataEncryptionPage, PublicAPI aTools) {
		final String dataEncryptionType = dataEncryptionPage.getString("pyDataEncryptionType");
		boolean success = false;
		// Only PlatformCipher configurations are checked, and the first pyKeyHistoryList entry is
		// taken as the active keystore; an empty history leaves success false.
		if ("PlatformCipher".equals(dataEncryptionType)) {
			final ClipboardProperty results = dataEncryptionPage.getProperty("pyKeyHistoryList");
			if (results.size() != 0) {
				final ClipboardPage keyStorePage = results.getPageValue(1);
				String keystoreName = keyStorePage.getString("pyKeystore");
				oLog.debug("validating " + " keystore " + keystoreName);

				success = KMSCryptoUtilsImpl.getInstance().validateKeystoreKMS(aTools, keyStorePage);
				if (!success) {
					oLog.error("  keystore: " + keystoreName + " has invalid configuration ");
					// An invalid keystore raises a security alert carrying the keystore name as
					// well as the error log.
					oLog.alertSecurity(SecurityAlertCode.SECU0015, keystoreName);
				} else {
					oLog.debug("  keystore: " + keystoreName + " has valid configuration ");
				}
			}
		} else { // configured with custom cipher. never flag it as invalid configuration
			success = true;
			oLog.debug("Landing page is configured with custom cipher");
}
		// A parameter page is created when missing, because the outcome is reported there as well
		// as returned.
		if (aTools.getParameterPage() == null) {
			((PegaAPI) aTools).setParameterPage(new ParameterPage());
		}
		// validationError holds the inverse of success, so it is true when the keystore failed or
		// the history list was empty.
		aTools.getParameterPage().putParamValue("validationError", 'S', !(success));
		return success;
	}

	public void rotateDataKey(PublicAPI aTools) {

		// Rotation is refused unless the caller holds the data encryption privilege.
		if (!KMSCryptoUtilsImpl.getInstance().hasPrivilege(aTools)) {
			throw new PRRuntimeException("You don't have priviledge to modify data encryption metadata");
}
		oLog.debug("Forcing data key rotation.");
		final KMSKeyMetadata keyMetadata = getActiveKeyMetadata();
		// A new CDK is generated and saved under the cached active metadata, so rotation depends
		// on that cache entry being populated.
		DataKeyProvider.generateAndSaveCDK(aTools.getThread(), keyMetadata);
		oLog.debug("Succesfully rotated data key");

	}

	public ClipboardPage populateDataEncryptionMetadata(ClipboardPage dataEncryptionPage, PublicAPI aTools) {
		oLog.debug("Fetching data encryption configuration from db");

		String dataEncryptionType = "";
		// A non-blank crypto/sitecipherclass setting marks the configuration as CustomCipher and
		// is copied onto the page.
		final String cipherClass = PREngineProvider.getExec().getSettings().getSetting("crypto/sitecipherclass", null);
		if (!StringUtils.isBlank(cipherClass)) {
			dataEncryptionType = "CustomCipher";
			final ClipboardProperty customCipherProperty = dataEncryptionPage.getProperty("pyCustomCipherClass");
			customCipherProperty.setValue(cipherClass);

			// A validation error from the cipher class is attached to the property; the warning is
			// shown only when the class is valid and the page has no type yet.
			final String errMsg = ((CustomCipherKMSMetadataManager) CustomCipherKMSMetadataManager.getInstance()).validateCipherClass(cipherClass);
			if (!StringUtils.isEmpty(errMsg)) {
				customCipherProperty.addMessage(errMsg);
			} else if (StringUtils.isEmpty(dataEncryptionPage.getString("pyDataEncryptionType"))) {
				dataEncryptionPage.putString("pyDisplayWarningMessage", cipherClass + " Cipher Class is used for encryption purposes.");
			}

		} else {
			// Without the setting, any custom cipher class on the page is cleared.
			dataEncryptionPage.putString("pyCustomCipherClass", "");
		}

		// An existing type is never overwritten; for example, a setting of a.b.C with an empty
		// type yields type CustomCipher plus the warning message.
		if (StringUtils.isEmpty(dataEncryptionPage.getString("pyDataEncryptionType"))) {
			dataEncryptionPage.putString("pyDataEncryptionType", dataEncryptionType);
		}
		oLog.debug("Successfully fetched data encryption configuration from db");

		return dataEncryptionPage;
	}

	/**
	 * Method to get the KMS active metadata from KeyStoreMetaDataCache
	 * 
	 * @return KMSKeyMetadata - Active KMS metadata
	 */
	public KMSKeyMetadata getKMSActiveKeyMetadata() {

		oLog.debug("Fetching the KMS meta data");

		final IKeyCache keyManagementCache = KeyCacheManager.getInstance().getCache("KeyStoreMetaDataCache");
		// Reads the same cache as getActiveKeyMetadata but under the KMS_ACTIVE_METADATA_KEY
		// entry.
		return (KMSKeyMetadata) keyManagementCache.get("KMS_ACTIVE_METADATA_KEY");
	}

	public KMSKeyMetadata extractSelectedKeyAndAlgorithmFromKeyStore(ClipboardPage dataEncryptionPage, PublicAPI aTools) {
		KMSKeyMetadata keyMetaData = null;
		final ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pySystemEncryptionKeyStore");

		final String keystore = keystoreProp.getStringValue();
		// Problems with the selected keystore are attached as messages to
		// pySystemEncryptionKeyStore and signalled by a null return instead of an exception.
		if (StringUtils.isBlank(keystore)) {
			keystoreProp.addMessage("Value cannot be blank");
			return null;
		}
		ClipboardPage keystorePage = null;
		try {
			keystorePage = getKeystorePage(keystore, aTools.getThread());
			if (keystorePage == null) {
				keystoreProp.addMessage(keystore + " is not a valid keystore ");
				oLog.error("Keystore '" + keystore + "' does not exist");
				return null;
			}
			keystorePage.rename("keystorePage");
		} catch (final Exception e) {
			oLog.error("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.", e);
			keystoreProp.addMessage(keystore + " is not a valid keystore ");
			return null;
		}
		final String keystoreType = keystorePage.getString(".pyKeystoreLocation");

		// Only keystores whose location matches this label, ignoring case, are accepted here.
		if (!"Reference master key from Data page".equalsIgnoreCase(keystoreType)) {
			keystoreProp.addMessage(keystore + " is not of type Key Management Service");
			return null;
		}

		final CustomKeyMetadata customMetadata = new CustomKeyMetadata();
		// The access group comes from the first entry of pySystemDataKeysHistory.
		final String accessGroupOfDataPage = dataEncryptionPage.getProperty("pySystemDataKeysHistory").getPageValue(1)
				.getString("pyAccessGroupOfDataPage");
		// secureRandom moves from the configuration page onto the keystore page before the data
		// page is loaded, so it does not stay on the configuration page.
		final String secureRandomNumber = dataEncryptionPage.getString("secureRandom");
		dataEncryptionPage.remove("secureRandom");
		keystorePage.putString("secureRandom", secureRandomNumber);
		final CustomMasterKey masterKeyFromDP = loadDPAndFetchMasterKey(aTools, keystorePage, accessGroupOfDataPage);

		customMetadata.setMasterKeyFromDataPage(masterKeyFromDP);
		customMetadata.populateKeyStoreName(keystore);
		// The algorithm is fixed to AES, and the data page name is taken from the keystore record.
		customMetadata.setAlgorithm("AES");
		customMetadata.setDataPage(keystorePage.getString(".pySourceDataPage"));
		customMetadata.setAccessGroup(accessGroupOfDataPage);
		keyMetaData = customMetadata;

		oLog.debug("CustomKeyMetadata to encrypt CDKs ->" + keyMetaData);

		return keyMetaData;
	}

	public ClipboardPage getKeystorePage(String keystore, PRThread thread) {
		final ParameterPage paramPage = new ParameterPage();
		paramPage.putString("pxObjClass", "DATA-ADMIN-SECURITY-KEYSTORE");
		paramPage.putString("pyKeystore", keystore);
		// Opens the keystore record by name under the security role.
		return KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", paramPage, thread.getDatabase(), thread, false, false, null);
	}

	protected boolean isValidKeyStoreType(String keystoreLocation) {
		boolean isvalid = false;
		// Exact, case-sensitive match against five location labels; anything else is false, and a
		// null argument throws NullPointerException as a switch on a String does.
		switch (keystoreLocation) {
			case "Microsoft Azure Key Vault":
				isvalid = true;
				break;
			case "Amazon Key Management Service (KMS)":
				isvalid = true;
				break;
			case "HashiCorp Vault":
				isvalid = true;
				break;
			case "Google Cloud KMS":
				isvalid = true;
				break;
			case "Data page KMS":
				isvalid = true;
				break;
			default:
				break;
		}
		return isvalid;
	}

	private CustomMasterKey loadDPAndFetchMasterKey(PublicAPI tools, ClipboardPage aKeystorePage, String accessGroupOfDataPage) {
		// The master key is read through the tools' key store utilities, using the keystore page
		// and the access group of the data page.
		final PegaKeyStoreUtils keyStoreUtils = (PegaKeyStoreUtils) ((PegaAPI) tools).getKeyStoreUtils();
		final CustomMasterKey masterKeyFromDataPage = keyStoreUtils.getMasterKeyFromDataPage(tools, aKeystorePage, accessGroupOfDataPage);
		oLog.debug(" masterKeyFromDataPage fetched successfully ");
		return masterKeyFromDataPage;
	}

	public void validateAndRotateCDKsIfNeeded(final PublicAPI tools) {
		PRThread thread = null;
		// The caller's thread is preferred; ThreadContainer supplies one when tools is null or has
		// no thread.
		if (tools != null) {
			thread = tools.getThread();
}
		if (thread == null) {
			thread = ThreadContainer.get();
}
		// Works on the system configuration record pzSystemDataEncryption; without it the check is
		// skipped with a warning.
		final ClipboardPage dataEncryptionPage = getEncryptionPageFromDB(thread, "System-DataEncryption-Keys", "pzSystemDataEncryption");
		if (dataEncryptionPage == null) {
			oLog.warn("Data encryption keys are not configured on landing page.");
			return;
		}

		final String dataEncryptionType = dataEncryptionPage.getString("pySystemDataEncryptionType");
		oLog.debug("System data encryption is configured with " + dataEncryptionType + " cipher ");

		try {
			// Any failure in validation or rotation is rethrown carrying only the message, without
			// the original exception as cause.
			DataKeyProvider.validateAndRotateSystemCDKsIfNeeded(thread, dataEncryptionPage);
		} catch (final Exception ex) {
			oLog.error("Error in generateAndSaveSystemCDK-->" + ex.getMessage());
			throw new PRRuntimeException(ex.getMessage());
		}

	}

	public void displayWarningMsg(ClipboardPage dataEncryptionPage, PublicAPI aTools) {
		final String oldCipher = dataEncryptionPage.getString("pxOldCipher");
		final String dataEncryptionType = dataEncryptionPage.getString("pyDataEncryptionType");
		final String cipherClassName = dataEncryptionPage.getString("pyCustomCipherClass");

		final String keystore = dataEncryptionPage.getString("pyKeystore");

		// The system configuration never gets a warning message.
		if (dataEncryptionPage.getString("pyName").equals("pzSystemDataEncryption")) {
			return;
		}

		String msg = "";
		// An empty old cipher marks a fresh load: PlatformCipher names the keystore, CustomCipher
		// names the cipher class, and both use pyPlatformCipherMsg.
		if (oldCipher.isEmpty()) {// Fresh Load
			if (dataEncryptionType.equals("PlatformCipher")) {
				msg = aTools.getRuleMessage("pyPlatformCipherMsg\t" + keystore, "System-DataEncryption-Keys");
			} else if (dataEncryptionType.equals("CustomCipher")) {
				msg = aTools.getRuleMessage("pyPlatformCipherMsg\t" + cipherClassName, "System-DataEncryption-Keys");
			}
		} else {
			// With a previous cipher, PlatformCipher following "Platform Cipher" keeps the
			// platform message; any other change uses pyCustomCipherMsg with the new target and
			// the old cipher.
			if (dataEncryptionType.equals("PlatformCipher") && "Platform Cipher".equals(oldCipher)) {
				msg = aTools.getRuleMessage("pyPlatformCipherMsg\t" + keystore, "System-DataEncryption-Keys");
			} else if (dataEncryptionType.equals("PlatformCipher")) {
				msg = aTools.getRuleMessage("pyCustomCipherMsg\t" + keystore + "\t" + oldCipher, "System-DataEncryption-Keys");
			} else {
				msg = aTools.getRuleMessage("pyCustomCipherMsg\t" + cipherClassName + "\t" + oldCipher, "System-DataEncryption-Keys");
			}
		}

		// An empty message, for example a fresh load whose type is neither cipher, leaves the
		// current warning untouched.
		if (msg.length() > 0) {
			dataEncryptionPage.putString("pyDisplayWarningMessage", msg);
		}
	}

}
