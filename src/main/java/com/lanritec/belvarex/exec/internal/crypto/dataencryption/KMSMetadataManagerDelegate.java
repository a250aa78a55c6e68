/*
 * Routes data encryption landing-page operations to a concrete key metadata manager chosen from
 * the submitted clipboard page. getKMSDataManager is the shared selector. pyName separates
 * application data, system data and other pages, and then the cipher type, the keystore's location
 * label or the pyKMSType code picks the singleton manager. Validation checks privilege, clears old
 * messages and lets the chosen manager validate and warn. Saving refuses pages that still carry
 * messages, so validation has to pass first; it then opens the stored record with lock
 * information, merges key history, delegates the save, commits and refreshes system key caches.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.azure.KeyVaultMetadataManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.googlecloud.GoogleCloudKMSMetadataManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.hashicorp.VaultMetadataManager;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * This class will be delegating all KMS landing page operations to appropriate KMS
 * 
 */

public class KMSMetadataManagerDelegate extends KMSMetadataManager {

	private static final String VERSION = ModuleVersion.register("$Id: KMSMetadataManagerDelegate.java 138083 2017-06-16 05:53:03Z devuser $");

	private String kmsType;

	/**
	 * The no-argument constructor leaves kmsType as an empty string instead of null.
	 */
	public KMSMetadataManagerDelegate() {
		this.kmsType = "";
	}

	public KMSMetadataManagerDelegate(String kmsType) {
		this.kmsType = kmsType;
	}

	private static final LogHelper oLog = new LogHelper(KMSMetadataManagerDelegate.class);

	@Override
	public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage kmsConf, PRThread prThread) {
		KMSKeyMetadata kmsMaterial = null;
		// Selection throws PRRuntimeException for an unrecognized configuration; a null manager
		// (missing keystore or an unlisted keystore location) makes this method return null.
		KMSMetadataManager kmsManager = getKMSDataManager(kmsConf, prThread);
		if (null != kmsManager) {
			kmsMaterial = kmsManager.transformClipboardToKMSKeyMetadata(kmsConf, prThread);
		}
		return kmsMaterial;
	}

	/**
	 * Cipher type checks compare case-sensitively against fixed literals, so a blank, differently
	 * cased or unknown value counts as false; the application checks read pyDataEncryptionType.
	 */
	private boolean isPlatformCipher(ClipboardPage kmsConf) {
		String dataEncryptionType = kmsConf.getString("pyDataEncryptionType");
		if (StringUtils.isBlank(dataEncryptionType)) {
			return false;
		}
		return "PlatformCipher".equals(dataEncryptionType);
	}

	private boolean isCustomCipher(ClipboardPage kmsConf) {
		String dataEncryptionType = kmsConf.getString("pyDataEncryptionType");
		if (StringUtils.isBlank(dataEncryptionType)) {
			return false;
		}
		return "CustomCipher".equals(dataEncryptionType);
	}

	/**
	 * The system checks read pySystemDataEncryptionType, where "CustomCipher" selects the custom
	 * keystore route rather than the application custom cipher.
	 */
	private boolean isSystemDefaultCipher(ClipboardPage kmsConf) {
		String dataEncryptionType = kmsConf.getString("pySystemDataEncryptionType");
		if (StringUtils.isBlank(dataEncryptionType)) {
			return false;
		}
		return "DefaultSystemCipher".equals(dataEncryptionType);

	}

	private boolean isCustomKeyStoreForSystemData(ClipboardPage kmsConf) {
		String dataEncryptionType = kmsConf.getString("pySystemDataEncryptionType");
		if (StringUtils.isBlank(dataEncryptionType)) {
			return false;
		}
		return "CustomCipher".equals(dataEncryptionType);
	}

	private KMSMetadataManager getKMSDataManager(ClipboardPage kmsConf, PRThread prThread) {
		// Example: a pzDataEncryption page with PlatformCipher and keystore "K" whose
		// pyKeystoreLocation is "HashiCorp Vault" gets the Vault manager; with a blank keystore,
		// the first pyKeyHistoryList entry's pyKMSType decides instead.
		if (("pzDataEncryption").equals(kmsConf.getString("pyName"))) {// From Landing page
			if (isCustomCipher(kmsConf)) {// CustomCipher
				oLog.debug(
						"CustomCipher is selected for application data encryption from landing page");
				return CustomCipherKMSMetadataManager.getInstance();

			} else if (isPlatformCipher(kmsConf)) {// PlatformCipher
				oLog.debug(
						"PlatformCipher is selected for application data encryption from landing page");

				ClipboardPage keystorePage = null;
				ClipboardProperty keystoreProp = kmsConf.getProperty("pyKeystore");
				String keystorePageName = keystoreProp.getStringValue();
				// A blank keystore name skips the lookup and falls back to the key history list.
				if (!com.lanritec.belvarex.pub.util.StringUtils.isBlank(keystorePageName)) {
					try {
						keystorePage = getKeystorePage(keystorePageName, prThread);
						// The message attached to pyKeystore here stops
						// validateDataEncryptionMetadata from adding a second message when it
						// receives this null.
						if (keystorePage == null) {
							keystoreProp.addMessage(keystorePageName + " is not a valid keystore ");
							oLog.error("Keystore '" + keystorePageName + "' does not exist");
							return null;
						}
						return getKMSMetadataMgrBasedOnKeystoreLocation(keystorePage);
					} catch (Exception e) {
						oLog.error(
								"Exception is thrown when trying to open keystore selected from landing page for Platform cipher.",
								e);
					}
				} else {
					ClipboardProperty keyHistoryList = kmsConf.getProperty("pyKeyHistoryList");
					// List indexes are 1-based, so 1 is the first history entry; an empty list
					// falls through to the final throw.
					if (keyHistoryList.size() > 0) {
						ClipboardPage embedSecurityKeysPage = keyHistoryList.getPageValue(1);
						return getKMSMetadataMgrBasedOnKMSType(embedSecurityKeysPage);
					}
				}
			}
		} else if (("pzSystemDataEncryption").equals(kmsConf.getString("pyName"))) {
			if (isSystemDefaultCipher(kmsConf)) {// DefaultSystemCipher
				oLog.debug(
						"DefaultSystemCipher is selected for system encryption from landing page");

				return DefaultSystemKMSMetadataManager.getInstance();
			} else if (isCustomKeyStoreForSystemData(kmsConf)) {// CustomKeyStoreforSystemCipher
				oLog.debug(
						"Custom keystore is selected for system encryption from landing page");

				return CustomSystemKMSMetadataManager.getInstance();
			}
		} else {
			// Any other pyName, such as a keystore record, is routed directly by its pyKMSType
			// code.
			KMSMetadataManager metadatamgr = getKMSMetadataMgrBasedOnKMSType(kmsConf);
			if (null != metadatamgr) {
				return metadatamgr;
			}
		}
		// Reached when no branch returned, for example pzDataEncryption with a blank
		// pyDataEncryptionType, a system page whose type matches neither literal, or an empty
		// history list.
		throw new PRRuntimeException("Invalid configuration selected from landing page");
	}

	/**
	 * Matches the exact display labels stored on the keystore; any other label, including
	 * "Reference master key from Data page" accepted by isValidKeyStoreSelected, leaves the result
	 * null.
	 */
	private KMSMetadataManager getKMSMetadataMgrBasedOnKeystoreLocation(ClipboardPage keyStorePage) {
		KMSMetadataManager metadataManager = null;
		String keyStoreLocation = keyStorePage.getString(".pyKeystoreLocation");
		switch (keyStoreLocation) {
		case "Microsoft Azure Key Vault":
			metadataManager = KeyVaultMetadataManager.getInstance();
			break;
		case "Amazon Key Management Service (KMS)":
			metadataManager = AWSKMSKeyStoreMetadataManager.getInstance();
			break;
		case "HashiCorp Vault":
			metadataManager = VaultMetadataManager.getInstance();
			break;
		case "Google Cloud KMS":
			metadataManager = GoogleCloudKMSMetadataManager.getInstance();
			break;
		case "Data page KMS":
			metadataManager = CustomDataPageKeyMetadataManager.getInstance();
			break;
		}
		return metadataManager;
	}

	/**
	 * The default branch maps every unlisted code, AWS included, to the AWS manager, so an unknown
	 * code does not produce null here.
	 */
	private KMSMetadataManager getKMSMetadataMgrBasedOnKMSType(ClipboardPage embedSecurityKeysPage) {
		KMSMetadataManager metadataManager = null;
		String kmsType = embedSecurityKeysPage.getString("pyKMSType");
		switch (kmsType) {
		case "AZURE":
			metadataManager = KeyVaultMetadataManager.getInstance();
			break;
		case "HASHICORP":
			metadataManager = VaultMetadataManager.getInstance();
			break;
		case "CUSTOM_DATAPAGE":
			metadataManager = CustomDataPageKeyMetadataManager.getInstance();
			break;
		case "GCP":
			metadataManager = GoogleCloudKMSMetadataManager.getInstance();
			break;
		default:
			metadataManager = AWSKMSKeyStoreMetadataManager.getInstance();
			break;
		}
		return metadataManager;
	}

	@Override
	public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		// Privilege is checked before the page is touched, so an unprivileged call leaves its
		// messages and warning flag as they were.
		if (!KMSCryptoUtilsImpl.getInstance().hasPrivilege(aTools)) {
			throw new PRRuntimeException("You don't have priviledge to modify data encryption metadata");
		}
		// Old messages are cleared so a corrected page can pass saveDataEncryptionMetadata, which
		// rejects any page that still has messages.
		dataEncryptionPage.clearMessages();
		dataEncryptionPage.remove("pyDisplayWarningMessage");

		KMSMetadataManager kmsManager = getKMSDataManager(dataEncryptionPage, aTools.getThread());
		if (null != kmsManager) {
			kmsManager.validateDataEncryptionMetadata(aTools, dataEncryptionPage); // Validate Landing Page Metadata
			kmsManager.displayWarningMsg(dataEncryptionPage, aTools); // Display warning message
		} else {
			// Only reached when selection returned null; the message is added only if pyKeystore
			// has none, avoiding a duplicate of the one added during selection.
			ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pyKeystore");
			String keystore = keystoreProp.getStringValue();
			if (keystoreProp.getMessageCount() == 0) {
				keystoreProp.addMessage(keystore + " is not a valid KMS store");
			}
		}
	}

	@Override
	public ClipboardPage saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage)
			throws DatabaseException {

		// Any message left by validation blocks the save before the privilege check or any
		// database work.
		if (dataEncryptionPage.hasMessages()) {
			throw new PRRuntimeException("Clipboard page has messages");
		}

		if (!KMSCryptoUtilsImpl.getInstance().hasPrivilege(aTools)) {
			throw new PRRuntimeException("You don't have priviledge to modify data encryption metadata");
		}

		// A system custom cipher also needs a keystore that references a master key from a
		// node-scoped data page; a failure is reported on both the primary page and
		// pySystemEncryptionKeyStore, and the page is returned unsaved.
		if ("CustomCipher".equals(dataEncryptionPage.getString("pySystemDataEncryptionType"))
				&& !isValidKeyStoreSelected(aTools, dataEncryptionPage)) {
			oLog.error("Invalid keystore selected");
			aTools.getPrimaryPage().addMessage("Invalid keystore selected");
			dataEncryptionPage.getProperty("pySystemEncryptionKeyStore").addMessage("Invalid keystore selected");
			return dataEncryptionPage;
		}

		Database database = aTools.getDatabase();
		// lockInfoPage is handed to database.open and read afterwards for pxUpdateOperator.
		ClipboardPage lockInfoPage = aTools.createPage("System-Locks", "lockInfoPage");

		ClipboardPage newDataEncryptionPage = null;
		try {
			dataEncryptionPage.putString("pxUpdatedDataTime", aTools.getDateTimeUtils().getCurrentTimeStamp());
			newDataEncryptionPage = database.open(dataEncryptionPage, true, true, true, lockInfoPage);
		} catch (Exception e) {
			throw new PRRuntimeException("Unable to open Landing page configuration from db", e);
		}

		// A blank pxUpdateOperator is taken to mean no other operator holds the record; otherwise
		// the else branch throws and names that operator.
		String lockedOperator = lockInfoPage.getString("pxUpdateOperator");
		if (StringUtils.isBlank(lockedOperator)) {

			dataEncryptionPage.putString("pxUpdatedDataTime", aTools.getDateTimeUtils().getCurrentTimeStamp());

			KMSMetadataManager kmsManager = getKMSDataManager(dataEncryptionPage, aTools.getThread());
			// When no stored record was opened, the submitted history is kept as it is.
			if (newDataEncryptionPage != null)
				updateKeyHistoryList(dataEncryptionPage, newDataEncryptionPage);
			try {

				oLog.debug("**Updating " + dataEncryptionPage.getString("pySystemDataEncryptionType"));
				if (null != kmsManager) {
					kmsManager.saveDataEncryptionMetadata(aTools, dataEncryptionPage);
					String dataEncryptionType = dataEncryptionPage.getString("pyDataEncryptionType");
					// pxOldCipher is set only for application data pages after the manager save;
					// any type other than PlatformCipher is recorded as "Custom Cipher".
					if ((dataEncryptionPage.getString("pyName")).equals("pzDataEncryption")) {
						if ("PlatformCipher".equals(dataEncryptionType)) {
							dataEncryptionPage.putString("pxOldCipher", "Platform Cipher");
						} else {
							dataEncryptionPage.putString("pxOldCipher", "Custom Cipher");
						}
					}
				}

				// An exception from the manager save, the commit or the cache refresh below lands
				// in the catch, which rolls back and throws a generic message; only the log keeps
				// the cause.
				database.saveDeferred(dataEncryptionPage, false, true, false);
				database.commit();

				oLog.debug("Committed new master key and CDKs in DB successfully");

				// Both system cipher types reinitialize the system metadata cache and repopulate
				// the system CDK cache from metadata built out of the saved page.
				if (("CustomCipher".equals(dataEncryptionPage.getString("pySystemDataEncryptionType"))
						|| "DefaultSystemCipher"
								.equals(dataEncryptionPage.getString("pySystemDataEncryptionType")))) {
					KeyCache systemMetaDataCache = (KeyCache) KeyCacheManager.getInstance()
							.initializeCache("SystemKeyStoreMetaDataCache");
					KeyCache systemCDKCache = (KeyCache) KeyCacheManager.getInstance()
							.getCache("SystemCDKCache");
					KMSKeyMetadata systemKmsMetadata = transformClipboardToKMSKeyMetadata(dataEncryptionPage,
							aTools.getThread());
					KeyCacheManager.getInstance().populateSystemCacheWithKeys(systemKmsMetadata, systemCDKCache,
							aTools.getThread(), "System-SysDataEncryption-CDK", 100);
					// The active metadata entry is stored only when both the metadata and the
					// cache exist.
					if (systemKmsMetadata != null && systemMetaDataCache != null) {
						systemMetaDataCache.put("SYSTEM_ACTIVE_METADATA_KEY", systemKmsMetadata);
					}
				}

			} catch (Exception e) {
				oLog.error("Unable to save keystore meta data", e);
				database.rollback();
				throw new PRRuntimeException("Unable to save keystore meta data. Please check Logs for more details");
			}

			oLog.debug("saved new master key and CDKs in cache successfully");

			return dataEncryptionPage;
		} else
			throw new PRRuntimeException(
					"Landing page is being updated by " + lockedOperator + " " + dataEncryptionPage.getString("pyKeystore"));
	}

	/**
	 * Opens the Rule-Declare-Pages record named by the keystore's pySourceDataPage through
	 * KMSCryptoUtilsImpl.dbOperationWithSecurityRole and returns true only when its pyScope equals
	 * the node scope name.
	 */
	private boolean validDataPageScope(PublicAPI tools, ClipboardPage keyStorePage,
			ClipboardPage aDataEncryptionPage) {
		String dataPageWithMasterKey = keyStorePage.getString(".pySourceDataPage");
		try {

			ParameterPage paramPage = new ParameterPage();
			paramPage.putString("pxObjClass", "Rule-Declare-Pages");
			paramPage.putString("pyPageName", dataPageWithMasterKey);
			ClipboardPage dataPage = KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open",
					paramPage, tools.getDatabase(), tools.getThread(), false, false, null);
			// The false results below add a message to the encryption page, which then blocks
			// saving; an exception instead returns false with only a log entry.
			if (null == dataPage) {
				oLog.error("Unable to open Datapage");

				aDataEncryptionPage.addMessage("Unable to open Datapage");
				return false;
			}

			if (dataPage.getString("pyScope").equals(DeclarativePageConstantsAPI.Scope.node.toString())) {
				return true;
			} else {
				oLog.error(dataPageWithMasterKey + "  is not a node scope Datapage");

				aDataEncryptionPage.addMessage(dataPageWithMasterKey + "  is not a node scope Datapage");

				return false;
			}

		} catch (Exception e) {
			oLog.error("Unable to open Datapage");
			return false;
		}
	}

	private boolean isValidKeyStoreSelected(PublicAPI aTools, ClipboardPage aDataEncryptionPage) {
		String selectedKeyStore = aDataEncryptionPage.getString("pySystemEncryptionKeyStore");
		// An empty selection skips the lookup and returns false.
		if (!"".equals(selectedKeyStore)) {
			try {
				StringMap aInstancePage = new HashStringMap();
				aInstancePage.put("pxObjClass", "Data-Admin-Security-Keystore");
				aInstancePage.put("pyKeystore", selectedKeyStore);
				ClipboardPage keyStoreInstance = aTools.getDatabase().open(aInstancePage, true);
				if (null == keyStoreInstance) {
					oLog.error("Failed to open keystore " + selectedKeyStore);
					return false;
				}

				String keyStoreLocation = keyStoreInstance.getString("pyKeystoreLocation");

				// Only keystores located at "Reference master key from Data page" qualify; any
				// other location, or a blank one, is rejected without a page message.
				if (keyStoreLocation == null || keyStoreLocation.trim().length() == 0
						|| !("Reference master key from Data page".equals(keyStoreLocation))) {
					return false;
				}

				if (validDataPageScope(aTools, keyStoreInstance, aDataEncryptionPage)) {
					return true;
				}
			} catch (DatabaseException dbEX) {
				throw new PRRuntimeException("Exception while trying to open keystore ");
			}
		}
		return false;
	}

	/**
	 * Chooses pyKeyHistoryList for application data pages and pySystemDataKeysHistory otherwise,
	 * then compares the stored and submitted list sizes.
	 */
	void updateKeyHistoryList(ClipboardPage dataEncryptionPage, ClipboardPage newDataEncryptionPage) {
		String historyProperty = null;
		if (("pzDataEncryption").equals(dataEncryptionPage.getString("pyName"))) {
			historyProperty = "pyKeyHistoryList";
		} else {
			historyProperty = "pySystemDataKeysHistory";
		}

		ClipboardProperty keyListProp_DB = newDataEncryptionPage.getProperty(historyProperty);
		ClipboardProperty keyListProp_LP = dataEncryptionPage.getProperty(historyProperty);

		int size_DB = keyListProp_DB.size();
		int size_LP = keyListProp_LP.size();

		oLog.debug("DB record history list size " + size_DB + ",  new record history list size " + size_LP);

		// keep the stored history list when it is longer than the submitted one
		if (size_DB > size_LP) {
			dataEncryptionPage.remove(historyProperty);

			ClipboardProperty keyListProp_new = dataEncryptionPage.getProperty(historyProperty);
			// Example: with 3 stored entries and 2 submitted, the submitted list is removed and
			// refilled with stored entries 1 to 3; equal sizes or a longer submitted list leave it
			// unchanged.
			for (int i = 1; i <= size_DB; i++) {
				ClipboardPage keyHistory = keyListProp_DB.getPageValue(i);
				keyListProp_new.add(i, keyHistory);
			}
		}

	}

	@Override
	public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
			byte[] encryptedKey, PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		// This delegate always throws here; re-encryption is not routed to a specific manager.
		throw new PRRuntimeException("Unsupported method");
	}

	@Override
	public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {
		boolean isValid = false;

		// The keystore location label is tried first, and the pyKMSType code is used only when the
		// label matches no case.
		KMSMetadataManager metadataManager = getKMSMetadataMgrBasedOnKeystoreLocation(keyStorePage);

		if (null == metadataManager)
			metadataManager = getKMSMetadataMgrBasedOnKMSType(keyStorePage);
		// false is returned only when no manager is found; otherwise the chosen manager's answer
		// is returned unchanged.
		if (null != metadataManager)
			isValid = metadataManager.validateKeystoreKMS(keyStorePage, tools);

		return isValid;
	}
}
