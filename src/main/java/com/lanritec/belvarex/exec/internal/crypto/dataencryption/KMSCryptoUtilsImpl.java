/*
 * Manages data-encryption metadata and cipher-key caches, mostly by delegating to the shared
 * KMSMetadataManager and turning its failures into log entries and page messages rather than
 * exceptions. The static CDK caches carry an active CDK id where -1 means unknown:
 * getPossibleCipherTexts loads it from the database on demand, and clearCache resets it to -1.
 * validateKeystoreKMS combines the manager's keystore check with an in-use warning and a 30 to 365
 * day rotation-interval check. getCryptoPrefix maps a metadata type to the prefix that
 * getPossibleCipherTexts uses to build equivalent ciphertexts. The static
 * dbOperationWithSecurityRole overloads run a database open or save inside a pushed trusted stack
 * frame.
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
import com.lanritec.belvarex.pub.crypto.IPRCrypto.CryptoPrefix;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.KMSCryptoUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.securitycore.encryption.KMSConstants.KMSType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KMSCryptoUtilsImpl implements KMSCryptoUtils 
{
	private static final String VERSION = ModuleVersion.register("$Id: KMSCryptoUtilsImpl.java 138083 2017-06-16 05:53:03Z jdoe $");
	private static final LogHelper oLog = new LogHelper(KMSCryptoUtilsImpl.class);
	/**
	 * Created lazily by getInstance and shared afterwards; the synchronized methods lock on this
	 * one object.
	 */
	private static KMSCryptoUtilsImpl kmsCryptoUtilsImpl = null;
	private KMSMetadataManager kmsMetadataManager = KMSMetadataManager.getInstance();
	/**
	 * Static, so every caller shares these caches; each holds the active CDK id that
	 * getPossibleCipherTexts and clearCache read and reset.
	 */
	private static IKeyCache<String, EncryptedDataKey> keyManagementCache = KeyCacheManager.getInstance().getCache("CDKCache");
	private static IKeyCache<String, EncryptedDataKey> systemKeyManagementCache = KeyCacheManager.getInstance().getCache("SystemCDKCache");

	private KMSCryptoUtilsImpl()
	{
		
	}
	
	public static KMSCryptoUtilsImpl getInstance()
	{
		if(kmsCryptoUtilsImpl == null)
		{
			kmsCryptoUtilsImpl = new KMSCryptoUtilsImpl();
		}
		return kmsCryptoUtilsImpl;
	}
	
	@Override
	public String getEncryptionType() 
	{
		KMSKeyMetadata activeKeyMetaData = kmsMetadataManager.getActiveKeyMetadata();
		// An active key of type EMPTY is reported as null, so callers get either a concrete type
		// or null.
		if(! KMSType.EMPTY.toString().equals(activeKeyMetaData.getKeyMetadataType()) )
		{
			return activeKeyMetaData.getKeyMetadataType();
		}
		else
		{
			return null;
		}
	}

	@Override
	public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage)
	{
		// Failures are logged and reported as a generic message on the page; the caller sees no
		// exception.
		try
		{
			kmsMetadataManager.validateDataEncryptionMetadata(aTools, dataEncryptionPage);
		}
		catch(Exception ex)
		{
			oLog.error("Failed to validate", ex);
			dataEncryptionPage.addMessage("Validation failed");
		}
	}
	
	@Override
	public synchronized void saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage)
	{
		try
		{
			kmsMetadataManager.saveDataEncryptionMetadata(aTools, dataEncryptionPage);
		}
		catch(Exception ex)
		{
			oLog.error("Failed to save encryption meta data",ex);
			// The exception text is put on the page so the user sees why the save failed.
			dataEncryptionPage.addMessage(ex.getMessage());
		}
	}
	@Override
	public synchronized void saveSystemDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage)
	{
		try
		{
			// Calls the same manager save as saveDataEncryptionMetadata, but under the same lock
			// as the other synchronized methods.
			kmsMetadataManager.saveDataEncryptionMetadata(aTools, dataEncryptionPage);
		}
		catch(Exception ex)
		{
			oLog.error("Failed to save encryption meta data",ex);
			dataEncryptionPage.addMessage(ex.getMessage());
		}
	}

	@Override
	public void validateDataEncryptionMetadata(PublicAPI tools) 
	{
		try
		{
	     	// Errors are only logged; nothing is reported to the caller.
	     	kmsMetadataManager.validateKMSKeystoreMetadata(tools);
		}
		catch (Exception ex) 
		{
			oLog.error(ex);
		}

	}
	
	@Override
	public void validateSystemDataEncryptionMetadata(PublicAPI tools) 
	{
		try
		{
	     	kmsMetadataManager.validateAndRotateCDKsIfNeeded(tools);
		}
		catch (Exception ex) 
		{
			oLog.error(ex);
		}

	}
	
	@Override
	public synchronized void rotateDataKey(PublicAPI tools) 
	{
		try
		{
	     	kmsMetadataManager.rotateDataKey(tools);
		}
		catch (Exception ex) 
		{
			oLog.error(ex);
			// The failure is reported on the current step page, since this method has no page
			// argument.
			tools.getStepPage().addMessage("Failed to rotate data key");
		}

	}

	@Override
	public ClipboardPage populateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) 
	{
		return kmsMetadataManager.populateDataEncryptionMetadata(dataEncryptionPage, aTools);
	}

	@Override
	public boolean validateKeystoreKMS(PublicAPI aTools, ClipboardPage myStepPage) 
	{
		KMSMetadataManager metadataMgr = KMSMetadataManager.getInstance();
				
	    // The manager's result is the starting status; the rotation-interval check below can only
	    // turn it false, and the in-use check never changes it.
	    boolean bReturnStatus = metadataMgr.validateKeystoreKMS(myStepPage, aTools);
	    boolean inUse = false;
	    ClipboardPage embedSecurityKeysPage = null;
	    ClipboardPage dataEncryptionMetadataPage = metadataMgr.getEncryptionPageFromDB(aTools.getThread(), "System-DataEncryption-Keys", "pzDataEncryption");
	    if(dataEncryptionMetadataPage != null)
	    {
	    	ClipboardProperty keyHistoryList =  dataEncryptionMetadataPage.getProperty("pyKeyHistoryList");
	    	
	    	if(keyHistoryList.size() > 0) 
	    	{
	    		// Compares the keystore of the entry at index 1 of the key history with the
	    		// keystore being validated.
	    		embedSecurityKeysPage = keyHistoryList.getPageValue(1);
	    		if(myStepPage.getString("pyKeystore").equals(embedSecurityKeysPage.getString("pyKeystore")))
	    		{
	    			inUse = true;
	    		}
	    		// Pages read from the database are removed from the clipboard once inspected so
	    		// they do not linger on the thread.
	    		embedSecurityKeysPage.removeFromClipboard();
	    	}
	    	dataEncryptionMetadataPage.removeFromClipboard();
	    }
	    // check in the system data encryption metadata
	    if(!inUse) {
	    	
	    	// The system metadata is read only when the regular key history did not already show
	    	// the keystore in use.
	    	ClipboardPage sysDataEncryptionMetadataPage = metadataMgr.getEncryptionPageFromDB(aTools.getThread(), "System-DataEncryption-Keys", "pzSystemDataEncryption");
		    if(sysDataEncryptionMetadataPage != null)
		    {
		    	ClipboardProperty sysKeyHistoryList =  sysDataEncryptionMetadataPage.getProperty("pySystemDataKeysHistory");
		    	
		    	if(sysKeyHistoryList.size() > 0) 
		    	{
		    		embedSecurityKeysPage = sysKeyHistoryList.getPageValue(1);
		    		if(myStepPage.getString("pyKeystore").equals(embedSecurityKeysPage.getString("pyKeystore")))
		    		{
		    			inUse = true;
		    		}
		    		embedSecurityKeysPage.removeFromClipboard();
		    	}
		    	sysDataEncryptionMetadataPage.removeFromClipboard();
		    }
	    	
	    }
	    	
    	if(inUse) 
    	{
    		PegaAPI pegaAPI = (PegaAPI) aTools;
    		// A keystore in use only raises a guardrail warning on pyKeystore; the save is not
    		// blocked by this.
    		pegaAPI.addGuardrailMessage(myStepPage.getProperty("pyKeystore"),
					aTools.getRuleMessage("pyKeystoreInUse"), null);
    		   		
    	}
	    
	    if(bReturnStatus)
	    {
	    	// The interval is read indirectly as text so that a non-numeric entry can be reported
	    	// instead of failing outright.
	    	String cdkRotationValue = ((ClipboardPageAPI)myStepPage).getStringIndirect("pyKeyRotationInterval");
	    	ClipboardProperty cdkRotationDaysProp  = myStepPage.getProperty("pyKeyRotationInterval");
	    	int cdkRotationDays = 0;
	    	try
	    	{
	    		if(!StringUtils.isBlank(cdkRotationValue))
	    		{  
	    			// A blank value leaves cdkRotationDays at 0, which then fails the minimum
	    			// check below.
	    			cdkRotationDays = Integer.parseInt(cdkRotationValue);
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	    		oLog.error(ex);
	    		cdkRotationDaysProp.addMessage("Provide valid integer");
	    		bReturnStatus = false;
	    		
	    		// A status already set to Fail is kept; otherwise it is lowered to Ignore.
	    		if(! "Fail".equalsIgnoreCase(myStepPage.getString("pyStatusValue")))
	    		{
	    			myStepPage.putString("pyStatusValue", "Ignore");
	    		}				    	  
	    	}
	    	// Examples: "20" or blank gives "Minimum value is 30 days", "400" gives "Maximum value
	    	// is 365 days", "90" passes. An unparseable "abc" leaves 0, so it gets both "Provide
	    	// valid integer" and the minimum message.
	    	if(cdkRotationDays < 30 || cdkRotationDays > 365)
	    	{
	    		bReturnStatus = false;
	    		if(cdkRotationDays < 30)
	    		{
	    			cdkRotationDaysProp.addMessage("Minimum value is 30 days");
	    		}
	    		else
	    		{
	    			cdkRotationDaysProp.addMessage("Maximum value is 365 days");
	    		}
	    		
	    		if(!"Fail".equalsIgnoreCase(myStepPage.getString("pyStatusValue")))
	    		{
	    			myStepPage.putString("pyStatusValue", "Ignore");
	    		}	
	    	}				    			
	    }
	    	    		    
	    return bReturnStatus;
	}
	
	@Override
	public synchronized void clearCache(PublicAPI aTools, String aCacheName) 
	{
		// The privilege check comes first, so an unauthorized caller clears nothing.
		if(! hasPrivilege(aTools))
		{
			throw new PRRuntimeException("You don't have priviledge to modify data encryption metadata");
		}
		
		boolean bClearCDKCache = false;
		boolean bClearKeyStoreMetaDataCache = false;
		boolean bClearAWSKMSCache = false;
		boolean bClearSystemCDKCache = false;
		
		// An empty name clears the CDK, keystore metadata and AWS KMS caches but not the system
		// CDK cache; names are compared case-insensitively, and an unrecognized name clears
		// nothing.
		if(StringUtils.isEmpty(aCacheName))
		{
			bClearKeyStoreMetaDataCache = true;
			bClearCDKCache = true;
			bClearAWSKMSCache = true;			
		}
		else if("CDKCache".equalsIgnoreCase(aCacheName))
		{
			bClearCDKCache = true;
		}
		else if("KeyStoreMetaDataCache".equalsIgnoreCase(aCacheName))
		{
			bClearKeyStoreMetaDataCache = true;
		}
		else if("SystemCDKCache".equalsIgnoreCase(aCacheName))
		{
			bClearSystemCDKCache = true;
		}
		else if("AWSKMSCache".equalsIgnoreCase(aCacheName))
		{
			bClearAWSKMSCache = true;
		}
		
		if(bClearCDKCache)
		{
			// Resetting the active CDK id to -1 makes getPossibleCipherTexts read it from the
			// database again.
			keyManagementCache.clear();
			((KeyCache)keyManagementCache).setActiveCDKID(-1);
		}
		
		if(bClearKeyStoreMetaDataCache)
		{
			IKeyCache keyCache = KeyCacheManager.getInstance().getCache("KeyStoreMetaDataCache");
			keyCache.clear();
			((KeyCache)keyCache).setActiveCDKID(-1);						
		}
		
		if(bClearAWSKMSCache)
		{
			DataKeyProvider.clearAWSKMSCache();
		}
		if(bClearSystemCDKCache)
		{
			DataKeyProvider.clearSystemKMSCache();
			systemKeyManagementCache.clear();
			((KeyCache)systemKeyManagementCache).setActiveCDKID(-1);	
		}
		
	}
	
	boolean hasPrivilege(PublicAPI aTools)
	{
		
		// The privilege is checked against a new page of the System-DataEncryption-Keys class.
		ClipboardPage sPrivilegePage = aTools.createPage("System-DataEncryption-Keys", "");
					
		return aTools.getThread().getAuthorization().havePrivilege
				(aTools.getThread(), "pxCanManageDataEncryption", "System-DataEncryption-Keys", sPrivilegePage);
	}
	
	@Override
	public List<String> getPossibleCipherTexts(String plainText)
	{
		List<String> cipherTexts = new ArrayList<String>();
		
		// -1 means the id is not cached yet, so it is read from the database and stored for later
		// calls.
		int activeCDKID = ((KeyCache) keyManagementCache).getActiveCDKID();
		
		if(activeCDKID == -1)
		{
			activeCDKID = kmsMetadataManager.getActiveCDKIDFromDB("System-DataEncryption-CDK");
			((KeyCache)keyManagementCache).setActiveCDKID(activeCDKID);
		}
		
		List<String> cryptoPrefixList = new LinkedList<String>();
		cryptoPrefixList.add(CryptoPrefix.AWS_KMS.getPrefix());
		cryptoPrefixList.add(CryptoPrefix.AZURE_KEYVAULT.getPrefix());
		cryptoPrefixList.add(CryptoPrefix.HASHICORP_VAULT.getPrefix());
		cryptoPrefixList.add(CryptoPrefix.GCP_KMS.getPrefix());
		cryptoPrefixList.add(CryptoPrefix.CUSTOM_DATAPAGE.getPrefix());
		
		// getCryptoPrefix always returns one of the five prefixes above, so removing it leaves the
		// alternates to substitute.
		String prefix = getCryptoPrefix((kmsMetadataManager.getActiveKeyMetadata().getKeyMetadataType()));
		cryptoPrefixList.remove(prefix);
		// Each CDK id from 1 up to the active one gives one ciphertext plus one copy per remaining
		// prefix. Example: with active id 3 and five distinct prefixes, each id yields 1 + 4
		// texts, so 15 in all. An id of 0 or less yields an empty list.
		for(int cdkID = 1; cdkID <= activeCDKID; cdkID++)
		{
			String cipherText = EncryptionHandler.getInstance().encrypt(plainText, cdkID, "System-DataEncryption-CDK",prefix);
			cipherTexts.add(cipherText);
			
			// Add Equivalent prefix cyphertexts for the current cyphertext.
			for(String possPrefix: cryptoPrefixList) {
				// String.replace swaps every occurrence of the active prefix in the ciphertext,
				// not only a leading one.
				cipherTexts.add(cipherText.replace(prefix,
						possPrefix));
			}
		}
		
		return cipherTexts;
	}

	/**
	 * Only "open" returns a page; "save" and "saveDeferred" need keys to be a ClipboardPage
	 * because of the cast, and any other operation type does nothing and returns null.
	 */
	public  static ClipboardPage dbOperationWithSecurityRole(String operationType, StringMap keys, Database db, PRThread prThread, boolean aOnlyIfNew, boolean acquireLock, ClipboardPage aLockInfo) {
		//create alternate stack frame
		ClipboardPage dbRecord = null;;
		PRStackFrame stackFrame = null;
		IExecutable executable = null;
		try {
			executable = PREngineProvider.getSession().getExecutableInstance((IPRThread)prThread);
			// The database call runs inside this pushed trusted frame, which the finally block
			// pops on both success and failure.
			stackFrame = executable.pushTrustedContextStackFrame(null, null, false, false, PRStackFrame.Type.DEFAULT, "KMS", "",
					null);

			if (db == null)
				db = prThread.getDatabase();
			if ("open".equalsIgnoreCase(operationType)) {
				
					if (acquireLock) {
						dbRecord = db.open(keys, true, true, true, aLockInfo);
					} else {
						dbRecord = db.open(keys, true);
					}
				
			} else if ("save".equalsIgnoreCase(operationType)) {
				
					db.save((ClipboardPage) keys, aOnlyIfNew, true);
				
			} else if ("saveDeferred".equalsIgnoreCase(operationType)) {
				
					db.saveDeferred((ClipboardPage) keys, aOnlyIfNew, true);
			}

		} catch (Exception ex) {
			oLog.error("Failed to perfrom db operation :"+operationType, ex);
			// Any failure, including a failed cast or frame push, is logged and rethrown wrapped
			// in PRRuntimeException.
			throw new PRRuntimeException("Failed to perfrom db operation :"+operationType, ex);
		} finally {
			// If the push itself failed, stackFrame is null and nothing is popped.
			if (stackFrame != null && executable != null) {
				executable.popTrustedContextStackFrame(stackFrame, false);
				executable.pop();
			}
		}
		return dbRecord;
		
	}
	
	/**
	 * Same flow as the overload above, except that aSwallowError decides whether a failure is
	 * rethrown.
	 */
	public static ClipboardPage dbOperationWithSecurityRole(String operationType, StringMap keys, Database db, PRThread prThread, boolean aOnlyIfNew,
			boolean acquireLock, ClipboardPage aLockInfo, boolean aSwallowError) {
		ClipboardPage dbRecord = null;
		PRStackFrame stackFrame = null;
		IExecutable executable = null;
		try {
			executable = PREngineProvider.getSession().getExecutableInstance((IPRThread) prThread);
			stackFrame = executable.pushTrustedContextStackFrame(null, null, false, false, PRStackFrame.Type.DEFAULT, "KMS", "", null);
			if (db == null) {
				db = prThread.getDatabase();
			}
			if ("open".equalsIgnoreCase(operationType)) {
				if (acquireLock) {
					dbRecord = db.open(keys, true, true, true, aLockInfo);
				} else {
					dbRecord = db.open(keys, true);
				}
			} else if ("save".equalsIgnoreCase(operationType)) {
				db.save((ClipboardPage) keys, aOnlyIfNew, true);
			} else if ("saveDeferred".equalsIgnoreCase(operationType)) {
				db.saveDeferred((ClipboardPage) keys, aOnlyIfNew, true);
			}

		} catch (Exception ex) {
			if (!aSwallowError) {
				oLog.error("Failed to perfrom db operation :" + operationType, ex);
				throw new PRRuntimeException("Failed to perfrom db operation :" + operationType, ex);
			} else {
				// When errors are swallowed, only a warning is logged and dbRecord is returned,
				// which stays null if open failed.
				oLog.warn("Failed to perfrom db operation :" + operationType + ", error message :" + ex.getMessage());
			}
		} finally {
			if (stackFrame != null && executable != null) {
				executable.popTrustedContextStackFrame(stackFrame, false);
				executable.pop();
			}
		}
		return dbRecord;
	}

	@Override
	public String getCryptoPrefix(String metadataType) {
		
			String prefix=CryptoPrefix.AWS_KMS.getPrefix();
			// A null metadataType makes the string switch throw NullPointerException. Example:
			// "GCP" gives the GCP prefix, while an unknown type such as "OTHER" keeps the AWS KMS
			// default.
			switch (metadataType) {  
				case "AWS":  
					prefix=CryptoPrefix.AWS_KMS.getPrefix();
					break;  
				case "AZURE":  
					prefix=CryptoPrefix.AZURE_KEYVAULT.getPrefix();
					break;  
					case "HASHICORP":  
						prefix=CryptoPrefix.HASHICORP_VAULT.getPrefix();
						break;  
						case "GCP":  
							prefix=CryptoPrefix.GCP_KMS.getPrefix();
							break;  
							case "CUSTOM_DATAPAGE":  
								prefix=CryptoPrefix.CUSTOM_DATAPAGE.getPrefix();
								break;  
				default:
					break;
			}
			return prefix;
	}
	
}
