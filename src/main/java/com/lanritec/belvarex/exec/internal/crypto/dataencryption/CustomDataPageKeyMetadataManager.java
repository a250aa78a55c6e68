/*
 * Manages metadata for data encryption keys whose master key comes from a keystore backed by a
 * data page. Saving reads the selected keystore into a new key-history entry and turns it into
 * metadata, which includes a database lookup of the data page's access group. It then re-encrypts
 * the existing keys from the current history entry under the new metadata and inserts the new
 * entry as the current one. Validation opens the keystore, checks its location type and the data
 * page's settings, and finishes with an encrypt/decrypt round trip. One shared instance is handed
 * out by getInstance.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.platform.securitycore.encryption.KMSConstants;

import java.nio.ByteBuffer;

public class CustomDataPageKeyMetadataManager extends KMSMetadataManager {
	
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor";
	public static final String VERSION = ModuleVersion.register("$Id: CustomDataPageKeyMetadataManager.java 0 2019-10-10 14:58:59Z - $");	

	/**
	 * The shared instance, created on the first getInstance call; the private constructor keeps
	 * other code from making more.
	 */
	private static KMSMetadataManager dataPageKMSKeyStoreMetadataManager = null;
	private CustomDataPageKeyMetadataManager()
	{}

	public static KMSMetadataManager getInstance() {
		if (dataPageKMSKeyStoreMetadataManager == null) {
			dataPageKMSKeyStoreMetadataManager = new CustomDataPageKeyMetadataManager();
		}
		return dataPageKMSKeyStoreMetadataManager;
	}

	@Override
	public ClipboardPage saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) throws DatabaseException {
		
		oLog.debug("Re-encrypting data encryption keys with new data page keystore");
		// This also clears pyKeystore on dataEncryptionPage; the keystore name survives only in
		// the new entry.
		ClipboardPage newMetadataPage = fetchNewMetadataPage(aTools, dataEncryptionPage);
		KMSKeyMetadata newMetadata = transformClipboardToKMSKeyMetadata(newMetadataPage, aTools.getThread());
		ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pyKeyHistoryList");
		DateTimeUtils dtu = aTools.getDateTimeUtils();
		// The history list is 1-based and new entries go in at index 1, so index 1 holds the
		// current entry. On an empty list nothing is re-encrypted and the new entry simply becomes
		// the first one.
		if (keyHistoryList.size() > 0) {
			ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
			// The current entry is converted by the instance from
			// KMSMetadataManager.getInstance(), not by this class.
			KMSKeyMetadata existingKeyMetadata = KMSMetadataManager.getInstance().transformClipboardToKMSKeyMetadata(existingMetadataPage, aTools.getThread());
			reEncryptKeys(aTools, existingKeyMetadata, newMetadata, this);
			// The end time is stamped only after reEncryptKeys returns; if it throws, neither
			// timestamp is set and the list is unchanged.
			existingMetadataPage.getProperty("pyEndTime").setValue(dtu.getCurrentTimeStamp());
		}
		newMetadataPage.getProperty("pyStartTime").setValue(dtu.getCurrentTimeStamp());
		String operatorID = aTools.getProperty("pxRequestor.pyUserIdentifier").getStringValue();
		newMetadataPage.putString("pyOperatorID", operatorID);
		// Inserting at 1 moves the old current entry to 2, e.g. a list [A] becomes [new, A].
		keyHistoryList.add(1, newMetadataPage);
		oLog.debug("Successfully re-encrypted data encryption keys with new dat page KMS keystore");
		return dataEncryptionPage;
	}

	private ClipboardPage fetchNewMetadataPage(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
	
		ClipboardPage keystorePage = null;
		String keystore = dataEncryptionPage.getString("pyKeystore");
		try {
			keystorePage = getKeystorePage(keystore, aTools);
		} catch (Exception e) {
			oLog.warn("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.");			
			// Open failures and a missing keystore both surface as PRRuntimeException, so a save
			// stops before any key is re-encrypted.
			throw new PRRuntimeException("Unable to open keystore selected ", e);
		}

		if (keystorePage == null) {
			throw new PRRuntimeException("Unable to open keystore selected");
		}

		dataEncryptionPage.putString("pyKeystore", "");
		// New key history entry built from the selected keystore's settings
		ClipboardPage newMetaDataPage = ThreadContainer.get().createPage("Embed-Security-Keys", "");
		newMetaDataPage.putString(".pySourceDataPage",keystorePage.getString(".pySourceDataPage") );
		newMetaDataPage.putString("AES",keystorePage.getString("AES"));
		newMetaDataPage.putString("pyKeyRotationInterval",keystorePage.getString("pyKeyRotationInterval"));
		newMetaDataPage.putString("pyKeystore",keystore);
		newMetaDataPage.putString("pyKMSType", KMSConstants.KMSType.CUSTOM_DATAPAGE.toString());
		return newMetaDataPage;
	}

	
	protected ClipboardPage getKeystorePage(String keystore, PublicAPI aTools)	{
		ParameterPage paramPage = new ParameterPage();
		paramPage.putString("pxObjClass", "DATA-ADMIN-SECURITY-KEYSTORE");
		paramPage.putString("pyKeystore", keystore);
		return KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", paramPage, aTools.getDatabase(),
				ThreadContainer.get(), false, false, null, true);
		
	}
	
	/**
	 * Reads the access group from the data page's rule record; a database error or a missing
	 * record ends in PRRuntimeException, never a null return from the open.
	 */
	protected String getAccessGroupFromDataPage(String dataPageName, PublicAPI aTools) {		
		String accessGroup = null;		
		if (oLog.isDebugEnabled()) {
			oLog.debug("try to open keystore source datapage : "+dataPageName+" from DB");
		}
		ParameterPage dbOpenParams = new ParameterPage();
		dbOpenParams.putString("pxObjClass", "Rule-Declare-Pages");			
		dbOpenParams.putString("pyPageName", dataPageName);
		ClipboardPage dataPageInstance = null;
		try {
			dataPageInstance = aTools.getDatabase().open(dbOpenParams, false);
		} catch (DatabaseException e1) {
			oLog.error("Unable to open keystore instance",e1);
			throw new PRRuntimeException("Unable to open keystore instance", e1); 
		}
		 if (dataPageInstance == null) { 			
			 throw new PRRuntimeException("failed to get data page from DB"); 
		}
		accessGroup = dataPageInstance.getString("pyAccessGroup");		
		return accessGroup;
	}
	
	@Override
	public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage kmsConf, PRThread prThread) {

		// Accepts either the whole data encryption page, which resolves to its current history
		// entry at index 1 (null when the list is empty), or a single entry or keystore page used
		// as is.
		if ("System-DataEncryption-Keys".equals(kmsConf.getString("pxObjClass"))) {
			ClipboardProperty keyHistoryList = kmsConf.getProperty("pyKeyHistoryList");
			if (keyHistoryList.size() < 1)
				return null;
			kmsConf = keyHistoryList.getPageValue(1);
		}
		
		oLog.debug("Transforming data page key information to metadata bean");
		CustomDataPageKeyMetadata customDataPageKeyMetadata = new CustomDataPageKeyMetadata();
		customDataPageKeyMetadata.setAlgorithm("AES");
		customDataPageKeyMetadata.populateKeyStoreName(kmsConf.getString("pyKeystore"));	
		customDataPageKeyMetadata.setDataPage(kmsConf.getString(".pySourceDataPage"));
		customDataPageKeyMetadata.setKeyRotationInterval(kmsConf.getInteger("pyKeyRotationInterval"));
		
		// Every transform costs a database read for the access group, so both save and validation
		// hit the database through this path.
		String accessGroup = getAccessGroupFromDataPage(customDataPageKeyMetadata.getDataPage(), prThread.getPublicAPI());
		
		customDataPageKeyMetadata.setAccessGroup(accessGroup);
		
		oLog.debug("Successfully transformed aws key information to metadata bean");
		return customDataPageKeyMetadata;
	}
	

	@Override
	public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata,KMSKeyMetadata newKeyMetaData, byte[] encryptedKey, PublicAPI aTools, ClipboardPage dataEncryptionPage) {
		// Each side gets the service that matches its own metadata type, so keys can move between
		// different key management types.
		KeyManagementService kmsInstanceexisting = KeyManagementServiceFactory.getKMSInstance(existingKeyMetadata.getKeyMetadataType());
		KeyManagementService kmsInstancenew = KeyManagementServiceFactory.getKMSInstance(newKeyMetaData.getKeyMetadataType());
		ByteBuffer plainText = null;
		try {
			// If decrypting with the existing metadata fails for any reason, the same
			// existing-type service is tried with the new metadata. A key that already decrypts
			// under the new metadata is still handled; if that second attempt fails, its exception
			// propagates.
			plainText = kmsInstanceexisting.decrypt(ByteBuffer.wrap(encryptedKey),existingKeyMetadata);
		} catch (Exception ex) {
			oLog.debug("Decrypt encrypted key with new KeyMetaData");
			plainText= kmsInstanceexisting.decrypt(ByteBuffer.wrap(encryptedKey), newKeyMetaData);
		}
		
		// The plaintext key is encrypted under the new metadata; the result replaces the old
		// encrypted key.
		byte[] eCDKresult = kmsInstancenew.encrypt(plainText, newKeyMetaData).array();
		oLog.debug("ECDK reencrypted successfully, ECDK length:"+ eCDKresult.length);
		return eCDKresult;
	}

	@Override
	public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools) {


		// The checks run in order: the data page rule exists, has thread scope, refreshes once per
		// interaction, has a LoadActivity source, and that source passes the current parameter
		// page. The first check that fails adds a message to the source data page property and
		// returns false.
		ClipboardProperty datapageProp = keyStorePage.getProperty(".pySourceDataPage");
		String datapagename = datapageProp.getStringValue();

		ParameterPage paramPage = new ParameterPage();
		paramPage.putString("pxObjClass", "Rule-Declare-Pages");
		paramPage.putString("pyPageName", datapagename);
		ClipboardPage datapage = KMSCryptoUtilsImpl.dbOperationWithSecurityRole("open", paramPage,
				tools.getDatabase(), ThreadContainer.get(), false, false, null, true);
		if (datapage == null) {
			datapageProp.addMessage(datapagename +" "+ "is not a valid data page ");
			return false;
		}

		if (!datapage.getString("pyScope").equals(DeclarativePageConstantsAPI.Scope.thread.toString())) {
			datapageProp.addMessage(datapagename +" "+ "is not a thread scope data page ");
			return false;
		}
		
		if (!datapage.getBoolean("pyRefreshOncePerInteraction")) {
			datapageProp.addMessage("Reload once per interaction flag is not set on data page" + datapagename);
			return false;			
		}

		ClipboardProperty datapageSourceListProp=datapage.getProperty("pyDataSourceList");
		int size_DPSource = datapageSourceListProp.size();
		ClipboardPage DPSourcePage=null;
		// Scans the 1-based source list and keeps only the first LoadActivity source.
		for (int i=1;i<=size_DPSource;i++){
			if ("LoadActivity".equals(datapageSourceListProp.getPageValue(i).getString("pyDeclarePagesDataSource"))){
				DPSourcePage=datapageSourceListProp.getPageValue(i);
				break;
			}
		}
		
		if (DPSourcePage == null) {
			datapageProp.addMessage(datapagename +" "+ "is not sourced from an activity");			
			return false;
		}
		
		if (!DPSourcePage.getBoolean("pyPassCurrentParamPageForActivity")) {
			datapageProp.addMessage("Pass current parameter page is not set on source activity for data page " + datapagename);
			return false;
		}
		
		// The opened rule pages are removed from the clipboard before the round trip; this step is
		// reached only when every check above passed.
		DPSourcePage.removeFromClipboard();
		datapage.removeFromClipboard();
		
		boolean result = validateKeystoreKMSEncryptDecrypt(keyStorePage, tools);
		
		return result;
	}
	
	private boolean validateKeystoreKMSEncryptDecrypt(ClipboardPage keyStorePage, PublicAPI tools)	{
		boolean bReturnStatus = true;
		try {
			// A fixed sample string, encoded as UTF-8, is encrypted and then decrypted with the
			// metadata built from the keystore page.
			ByteBuffer plainText = ByteBuffer.wrap("PegaEncryptionType".getBytes("UTF-8"));
			KMSKeyMetadata KMSKeyMetadata = transformClipboardToKMSKeyMetadata(keyStorePage, tools.getThread());
			KeyManagementService kmsInstance=KeyManagementServiceFactory.getKMSInstance(KMSConstants.KMSType.CUSTOM_DATAPAGE.toString());
			ByteBuffer encryptValue = kmsInstance.encrypt(plainText,KMSKeyMetadata);
			ByteBuffer decryptValue = kmsInstance.decrypt(encryptValue,KMSKeyMetadata);
			// ByteBuffer.equals compares the remaining bytes, so any difference in content fails
			// the check.
			if (!plainText.equals(decryptValue)) {
				bReturnStatus = false;
				keyStorePage.putString("pyErrMsg", "Provide valid Customer master key ID");
			}
		} catch (Exception ex) {
			oLog.error(ex);
			keyStorePage.putString("pyErrMsg", ex.getLocalizedMessage());
			bReturnStatus = false;
		}
		// A mismatch and an exception both mark the keystore page with a Fail status.
		if (! bReturnStatus)	{
			keyStorePage.putString("pyStatusValue", "Fail");
		}
		return bReturnStatus;
	}
	
	@Override
	public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
			
		ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pyKeystore");
		String keystore = keystoreProp.getStringValue();
		// A blank keystore means none was selected, so no messages are added and the save
		// proceeds.
		if (StringUtils.isBlank(keystore)) {
			return;
		}
		
		ClipboardPage keystorePage = null;
		try {
			keystorePage = getKeystorePage(keystore, aTools);
			if (keystorePage == null) {
				keystoreProp.addMessage(keystore + " is not a valid keystore ");
				oLog.error("Keystore '" + keystore +"' does not exist");
				return;
			}
			// The opened keystore page is renamed to keystorePage before the checks that follow.
			keystorePage.rename("keystorePage");
		} catch (Exception e) {
			oLog.error("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.",e);
			keystoreProp.addMessage(keystore + " is not a valid keystore ");
			return;
		}

		String keystoreType = keystorePage.getString(".pyKeystoreLocation");
		// The keystore location must pass isValidKeyStoreType before any data page or round-trip
		// check runs.
		if (! isValidKeyStoreType(keystoreType))	{
			keystoreProp.addMessage(keystore + " is not of type Amazon  Key Management Service");
			return;
		}
	
		try {
			boolean success = validateKeystoreKMS(keystorePage, aTools);
			if (! success) {
				// pyErrMsg is set only by the round trip; a data page check failure leaves it
				// unset, so its message is on the source data page property instead.
				keystoreProp.addMessage("Invalid keystore. " + keystorePage.getString("pyErrMsg") );			
				return;
			}
		} catch (Exception e) {
			// Exceptions during validation become a message on pyKeystore and are not rethrown.
			keystoreProp.addMessage(e.getMessage());
			oLog.error(e);			
		}
	
	}	

}
