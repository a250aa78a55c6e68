/*
 * Exposes data-encryption key management through one lazily created instance that mostly delegates
 * to KMSMetadataManager and turns its failures into log entries and clipboard messages rather than
 * exceptions. Saving metadata, rotating the data key and clearing caches are synchronized on that
 * instance. validateKeystoreKMS joins the manager's keystore check with a lookup of whether the
 * keystore already appears in stored encryption metadata and a range check on the rotation
 * interval. getPossibleCipherTexts uses getCryptoPrefix to list every cipher text a value could
 * have under past and current data keys, and dbOperationWithSecurityRole runs database reads and
 * saves inside a trusted stack frame.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.EncryptedDataKey;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.IKeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCache;
import com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache.KeyCacheManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KMSCryptoUtilsImpl implements KMSCryptoUtils {
	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: KMSCryptoUtilsImpl.java 0 2019-10-10 14:58:59Z - $");
	private static final LogHelper oLog = new LogHelper(KMSCryptoUtilsImpl.class);
	private static KMSCryptoUtilsImpl kmsCryptoUtilsImpl;
	private KMSMetadataManager kmsMetadataManager = KMSMetadataManager.getInstance();
	/**
	 * Both caches are fetched by name once, at class load; clearCache clears these same instances,
	 * so any other holder of the named caches sees the clear.
	 */
	private static IKeyCache<String, EncryptedDataKey> keyManagementCache = KeyCacheManager.getInstance().getCache("CDKCache");
	private static IKeyCache<String, EncryptedDataKey> systemKeyManagementCache = KeyCacheManager.getInstance().getCache("SystemCDKCache");

	private KMSCryptoUtilsImpl() {
	}

	public static KMSCryptoUtilsImpl getInstance() {
		if (kmsCryptoUtilsImpl == null) {
			kmsCryptoUtilsImpl = new KMSCryptoUtilsImpl();
		}
		return kmsCryptoUtilsImpl;
	}

	// return encryption type
	public String getEncryptionType() {
		// A metadata type equal to the EMPTY KMS type string means no key store is configured, so
		// callers get null instead of that marker.
		KMSKeyMetadata activeKeyMetaData = kmsMetadataManager.getActiveKeyMetadata();
		if (!KMSConstants.KMSType.EMPTY.toString().equals(activeKeyMetaData.getKeyMetadataType())) {
			return activeKeyMetaData.getKeyMetadataType();
		}
		return null;
	}

	// validate metadata
	public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		try {
			kmsMetadataManager.validateDataEncryptionMetadata(aTools, dataEncryptionPage);
		} catch (Exception ex) {
			oLog.error("Failed to validate", ex);
			// A fixed text is added instead of the exception message, so the page shows a generic
			// failure while the cause goes only to the log.
			dataEncryptionPage.addMessage("Validation failed");
		}
	}

	public synchronized void saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		try {
			kmsMetadataManager.saveDataEncryptionMetadata(aTools, dataEncryptionPage);
		} catch (Exception ex) {
			oLog.error("Failed to save encryption meta data", ex);
			// The exception is swallowed: callers learn of the failure only through this page
			// message, not through a thrown error.
			dataEncryptionPage.addMessage(ex.getMessage());
		}
	}

	public synchronized void saveSystemDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		try {
			kmsMetadataManager.saveDataEncryptionMetadata(aTools, dataEncryptionPage);
		} catch (Exception ex) {
			// As with the non-system save, the failure is logged and its message is put on the
			// page instead of propagating.
			oLog.error("Failed to save encryption meta data", ex);
			dataEncryptionPage.addMessage(ex.getMessage());
		}
	}

	public void validateDataEncryptionMetadata(PublicAPI tools) {
		try {
			kmsMetadataManager.validateKMSKeystoreMetadata(tools);
		} catch (Exception ex) {
			oLog.error(ex);
		}
	}

	public void validateSystemDataEncryptionMetadata(PublicAPI tools) {
		try {
			kmsMetadataManager.validateAndRotateCDKsIfNeeded(tools);
		} catch (Exception ex) {
			oLog.error(ex);
		}
	}

	public synchronized void rotateDataKey(PublicAPI tools) {
		try {
			kmsMetadataManager.rotateDataKey(tools);

		} catch (Exception ex) {
			oLog.error(ex);
			// The failure is reported on the current step page, not on any page passed in, because
			// this method receives none.
			tools.getStepPage().addMessage("Failed to rotate data key");
		}
	}

	public ClipboardPage populateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		return kmsMetadataManager.populateDataEncryptionMetadata(dataEncryptionPage, aTools);
	}

	public boolean validateKeystoreKMS(PublicAPI aTools, ClipboardPage myStepPage) {
		boolean inUse = false;
		KMSMetadataManager metadataMgr = KMSMetadataManager.getInstance();
		// This status alone decides the return value until the rotation checks below; a keystore
		// found to be in use only adds a guardrail message and does not turn the result false.
		boolean bReturnStatus = metadataMgr.validateKeystoreKMS(myStepPage, aTools);

		// check whether keystore is in use
		ClipboardPage dataEncryptionMetadataPage = metadataMgr.getEncryptionPageFromDB(aTools.getThread(), "System-DataEncryption-Keys", "pzDataEncryption");
		if (dataEncryptionMetadataPage != null) {

			// get the keystore from first version of key history page
			ClipboardProperty keyHistoryList = dataEncryptionMetadataPage.getProperty("pyKeyHistoryList");
			if (keyHistoryList.size() > 0) {
				ClipboardPage embedSecurityKeysPage = keyHistoryList.getPageValue(1);
				if (myStepPage.getString("pyKeystore").equals(embedSecurityKeysPage.getString("pyKeystore"))) {
					inUse = true;
				}
				// Pages read here are removed from the clipboard once compared, so the lookup
				// leaves no pages behind.
				embedSecurityKeysPage.removeFromClipboard();
			}

			dataEncryptionMetadataPage.removeFromClipboard();
		}
		// The system metadata is read only when the normal data-encryption history did not already
		// match, saving a second database read.
		if (!inUse) {
			// if not used, check in system data encryption
			ClipboardPage sysDataEncryptionMetadataPage = metadataMgr.getEncryptionPageFromDB(aTools.getThread(), "System-DataEncryption-Keys",
					"pzSystemDataEncryption");
			if (sysDataEncryptionMetadataPage != null) {
				// get the keystore from first version of key history page
				ClipboardProperty sysKeyHistoryList = sysDataEncryptionMetadataPage.getProperty("pySystemDataKeysHistory");
				if (sysKeyHistoryList.size() > 0) {
					ClipboardPage embedSecurityKeysPage = sysKeyHistoryList.getPageValue(1);
					if (myStepPage.getString("pyKeystore").equals(embedSecurityKeysPage.getString("pyKeystore"))) {
						inUse = true;
					}
					embedSecurityKeysPage.removeFromClipboard();
				}
				sysDataEncryptionMetadataPage.removeFromClipboard();
			}
		}

		if (inUse) {
			((PegaAPI) aTools).addGuardrailMessage(myStepPage.getProperty("pyKeystore"), aTools.getRuleMessage("pyKeystoreInUse"), null);
		}

		if (bReturnStatus) {
			// check KeyRotation value range
			String cdkRotationValue = ((ClipboardPageAPI) myStepPage).getStringIndirect("pyKeyRotationInterval");
			ClipboardProperty cdkRotationDaysProp = myStepPage.getProperty("pyKeyRotationInterval");
			int cdkRotationDays = 0;
			try {
				if (!StringUtils.isBlank(cdkRotationValue)) {
					cdkRotationDays = Integer.parseInt(cdkRotationValue);
				}
			} catch (Exception ex) {
				oLog.error(ex);
				cdkRotationDaysProp.addMessage("Provide valid integer");
				bReturnStatus = false;
				if (!"Fail".equalsIgnoreCase(myStepPage.getString("pyStatusValue"))) {
					myStepPage.putString("pyStatusValue", "Ignore");
				}
			}

			// A blank value leaves cdkRotationDays at 0, and a value that fails to parse also
			// leaves it at 0, so both also get the minimum message; for example "abc" yields
			// "Provide valid integer" and "Minimum value is 30 days", while "400" yields only
			// "Maximum value is 365 days".
			if (cdkRotationDays < 30 || cdkRotationDays > 365) {
				bReturnStatus = false;
				if (cdkRotationDays < 30) {
					cdkRotationDaysProp.addMessage("Minimum value is 30 days");
				} else {
					cdkRotationDaysProp.addMessage("Maximum value is 365 days");
				}
				// A status already set to Fail is kept; any other status is lowered to Ignore so
				// the range error does not replace a harder failure.
				if (!"Fail".equalsIgnoreCase(myStepPage.getString("pyStatusValue"))) {
					myStepPage.putString("pyStatusValue", "Ignore");
				}
			}
		}
		return bReturnStatus;
	}

	public synchronized void clearCache(PublicAPI aTools, String aCacheName) {

		// The privilege check runs before any flag is read, so an unauthorized caller clears
		// nothing, even with a name that matches no cache.
		if (!hasPrivilege(aTools)) {
			throw new PRRuntimeException("You don't have priviledge to modify data encryption metadata");
		}
		boolean bClearCDKCache = false;
		boolean bClearKeyStoreMetaDataCache = false;
		boolean bClearAWSKMSCache = false;
		boolean bClearSystemCDKCache = false;

		// An empty or null name clears the CDK, keystore metadata and AWSKMSCache caches but not
		// the system CDK cache, which is cleared only when named explicitly; names match
		// case-insensitively and an unknown name clears nothing.
		if (StringUtils.isEmpty(aCacheName)) {
			bClearKeyStoreMetaDataCache = true;
			bClearCDKCache = true;
			bClearAWSKMSCache = true;
		} else {
			if ("CDKCache".equalsIgnoreCase(aCacheName)) {
				bClearCDKCache = true;
			} else if ("KeyStoreMetaDataCache".equalsIgnoreCase(aCacheName)) {
				bClearKeyStoreMetaDataCache = true;
			} else if ("SystemCDKCache".equalsIgnoreCase(aCacheName)) {
				bClearSystemCDKCache = true;
			} else if ("AWSKMSCache".equalsIgnoreCase(aCacheName)) {
				bClearAWSKMSCache = true;
			}
		}

		if (bClearCDKCache) {
			keyManagementCache.clear();
		}
		if (bClearKeyStoreMetaDataCache) {
			KeyCacheManager.getInstance().getCache("KeyStoreMetaDataCache").clear();
		}
		if (bClearAWSKMSCache) {
			DataKeyProvider.clearAWSKMSCache();
		}

		if (bClearSystemCDKCache) {
			DataKeyProvider.clearSystemKMSCache();
			systemKeyManagementCache.clear();
		}
	}

	// check if user has priviledges for data encryption
	boolean hasPrivilege(PublicAPI aTools) {

		// A fresh page of the key class serves as the context object against which
		// pxCanManageDataEncryption is checked.
		ClipboardPage sPrivilegePage = aTools.createPage("System-DataEncryption-Keys", "");
		return aTools.getThread().getAuthorization().havePrivilege(aTools.getThread(), "pxCanManageDataEncryption", "System-DataEncryption-Keys", sPrivilegePage);
	}

	public List<String> getPossibleCipherTexts(String plainText) {
		List<String> cipherTexts = new ArrayList<>();
		int activeCDKID = ((KeyCache) keyManagementCache).getActiveCDKID();
		// -1 marks that the cache does not yet hold the active CDK id; it is read from the
		// database once and stored so later calls skip that read.
		if (activeCDKID == -1) {
			activeCDKID = kmsMetadataManager.getActiveCDKIDFromDB("System-DataEncryption-CDK");
			((KeyCache) keyManagementCache).setActiveCDKID(activeCDKID);
		}

		List<String> cryptoPrefixList = new LinkedList<>();
		cryptoPrefixList.add(IPRCrypto.CryptoPrefix.AWS_KMS.getPrefix());
		cryptoPrefixList.add(IPRCrypto.CryptoPrefix.AZURE_KEYVAULT.getPrefix());
		cryptoPrefixList.add(IPRCrypto.CryptoPrefix.HASHICORP_VAULT.getPrefix());
		cryptoPrefixList.add(IPRCrypto.CryptoPrefix.GCP_KMS.getPrefix());
		cryptoPrefixList.add(IPRCrypto.CryptoPrefix.CUSTOM_DATAPAGE.getPrefix());

		// Encrypt using the prefix of the active key metadata type;
		// the other prefixes are substituted into that cipher text.
		String prefix = getCryptoPrefix(kmsMetadataManager.getActiveKeyMetadata().getKeyMetadataType());

		// The active prefix is taken out so the inner loop adds only the other prefixes; an
		// unknown metadata type still maps to the AWS prefix, which is then the one removed.
		cryptoPrefixList.remove(prefix);
		// Every CDK id from 1 up to the active one is tried, since older values may have been
		// encrypted under earlier keys; with active id 3 this gives 3 encryptions times 5
		// prefixes, 15 strings, and an id of 0 or less gives an empty list.
		for (int cdkID = 1; cdkID <= activeCDKID; cdkID++) {
			String cipherText = EncryptionHandler.getInstance().encrypt(plainText, cdkID, "System-DataEncryption-CDK", prefix);
			cipherTexts.add(cipherText);
			// add the same cipher text with each of the remaining prefixes
			for (String possPrefix : cryptoPrefixList) {
				cipherTexts.add(cipherText.replace(prefix, possPrefix));
			}
		}
		return cipherTexts;
	}

	public static ClipboardPage dbOperationWithSecurityRole(String operationType, StringMap keys, Database db, PRThread prThread, boolean aOnlyIfNew,
			boolean acquireLock, ClipboardPage aLockInfo, boolean aSwallowError) {
		ClipboardPage dbRecord = null;
		PRStackFrame stackFrame = null;
		IExecutable executable = null;
		try {
			executable = PREngineProvider.getSession().getExecutableInstance((IPRThread) prThread);
			// The frame is pushed before any database access so the operation runs under the
			// trusted KMS context; the finally block pops it again on success and failure alike.
			stackFrame = executable.pushTrustedContextStackFrame(null, null, false, false, PRStackFrame.Type.DEFAULT, "KMS", "", null);
			if (db == null) {
				db = prThread.getDatabase();
			}
			if ("open".equalsIgnoreCase(operationType)) {
				if (acquireLock) {
					// With acquireLock the record is opened with locking, using aLockInfo to carry
					// the lock details.
					dbRecord = db.open(keys, true, true, true, aLockInfo);
				} else {
					dbRecord = db.open(keys, true);
				}
			} else if ("save".equalsIgnoreCase(operationType)) {
				// For save and saveDeferred the keys argument must actually be a ClipboardPage;
				// otherwise the cast fails and is handled by the catch below like any other error.
				db.save((ClipboardPage) keys, aOnlyIfNew, true);
			} else if ("saveDeferred".equalsIgnoreCase(operationType)) {
				db.saveDeferred((ClipboardPage) keys, aOnlyIfNew, true);
			}

		} catch (Exception ex) {
			// aSwallowError chooses between failing the caller with a PRRuntimeException and only
			// logging a warning and returning null.
			if (!aSwallowError) {
				oLog.error("Failed to perfrom db operation :" + operationType, ex);
				throw new PRRuntimeException("Failed to perfrom db operation :" + operationType, ex);
			} else {
				oLog.warn("Failed to perfrom db operation :" + operationType + ", error message :" + ex.getMessage());
			}
		} finally {
			// Both checks are needed because an exception may occur before the executable is
			// obtained or the frame is pushed, and then there is nothing to pop.
			if (stackFrame != null && executable != null) {
				executable.popTrustedContextStackFrame(stackFrame, false);
				executable.pop();
			}
		}
		// Only an open operation sets a record; save, saveDeferred, an unrecognized operation type
		// and a swallowed failure all return null.
		return dbRecord;
	}

	public String getCryptoPrefix(String metadataType) {
		// The AWS prefix is the default, so any metadata type not matched below, such as EMPTY,
		// still yields a usable prefix.
		String prefix = IPRCrypto.CryptoPrefix.AWS_KMS.getPrefix();
		switch (metadataType) {
		case "AWS":
			prefix = IPRCrypto.CryptoPrefix.AWS_KMS.getPrefix();
			break;
		case "AZURE":
			prefix = IPRCrypto.CryptoPrefix.AZURE_KEYVAULT.getPrefix();
			break;
		case "HASHICORP":
			prefix = IPRCrypto.CryptoPrefix.HASHICORP_VAULT.getPrefix();
			break;
		case "GCP":
			prefix = IPRCrypto.CryptoPrefix.GCP_KMS.getPrefix();
			break;
		case "CUSTOM_DATAPAGE":
			prefix = IPRCrypto.CryptoPrefix.CUSTOM_DATAPAGE.getPrefix();
			break;
		default:
			break;
		}
		return prefix;
	}
}
