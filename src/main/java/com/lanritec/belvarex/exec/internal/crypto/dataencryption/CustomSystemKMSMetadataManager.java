/*
 * Manages system-key metadata when the platform key comes from a custom keystore. It rebuilds
 * custom key metadata from the newest key-history entry, checks that a chosen keystore opens, and
 * on save re-encrypts the stored platform CDKs of class System-SysDataEncryption-CDK under the new
 * master key before it records a new history entry. Saving follows a fixed order. It lists the
 * encrypted CDK records, decrypts all of them with the old metadata into an in-memory list, and
 * only then re-encrypts and saves each one. A failure during that last stage rolls back the
 * database. The history list keeps its newest entry at index 1, which is the index read when
 * metadata is rebuilt.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption;

import org.apache.commons.lang.StringUtils;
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
 * Implements metadata management for system keys encrypted by the platform key taken from a custom keystore.
 *
 */
public class CustomSystemKMSMetadataManager extends KMSMetadataManager {
    private static final LogHelper oLog = new LogHelper(CustomSystemKMSMetadataManager.class);
    public static final String VERSION = ModuleVersion.register("$Id: CustomSystemKMSMetadataManager.java 0 2019-10-10 14:58:59Z - $");

    /**
     * Shared instance, created lazily on the first getInstance call and returned unchanged on
     * later calls; it is typed as the base manager.
     */
    private static KMSMetadataManager customSystemKeyStoreMetadataManager = null;

    private CustomSystemKMSMetadataManager() {
    }

    /**
     * Singleton pattern implementation through getInstance
     *
     * @return {@link CustomSystemKMSMetadataManager}
     */
    public static KMSMetadataManager getInstance() {
        if (customSystemKeyStoreMetadataManager == null) {
            customSystemKeyStoreMetadataManager = new CustomSystemKMSMetadataManager();
        }
        return customSystemKeyStoreMetadataManager;
    }

    /**
     * Converts the given clipboard page into a {@link KMSKeyMetadata}
     *
     * @param kmsConf
     * @param prThread
     * @return
     */
    @Override
    public KMSKeyMetadata transformClipboardToKMSKeyMetadata(ClipboardPage kmsConf, PRThread prThread) {
        // The cipher and keystore name come from top-level properties, while the data page and its
        // access group come from the first pySystemDataKeysHistory entry, which is the newest one
        // because saving inserts at index 1.
        CustomKeyMetadata customKeyMetadata = new CustomKeyMetadata();
        customKeyMetadata.setAlgorithm(kmsConf.getString("pySystemEncryptionCipher"));
        customKeyMetadata.populateKeyStoreName(kmsConf.getString("pySystemEncryptionKeyStore"));
        customKeyMetadata.setDataPage(kmsConf.getProperty("pySystemDataKeysHistory").
                getPageValue(1).getString("dataPageWithMasterKey"));
        customKeyMetadata.setAccessGroup(kmsConf.getProperty("pySystemDataKeysHistory").
                getPageValue(1).getString("pyAccessGroupOfDataPage"));
        return customKeyMetadata;
    }

    /**
     * Tries to validate if the selected keystore is valid.
     * If the keystore is not a valid keystore, validation error display will add message to pySystemEncryptionKeyStore field
     * @param aTools
     * @param dataEncryptionPage
     */
    @Override
    public void validateDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) {
        ClipboardProperty keystoreProp = dataEncryptionPage.getProperty("pySystemEncryptionKeyStore");
        String keystore = keystoreProp.getStringValue();  // keystore name
        // A blank keystore name stops validation here with a field message, and no keystore lookup
        // is made.
        if (StringUtils.isBlank(keystore)) {
            keystoreProp.addMessage("Value cannot be blank");
            return;
        }
        ClipboardPage keystorePage = null;
        try {
            // try to open the form for the keystore
            keystorePage = getKeystorePage(keystore, aTools.getThread());
            // A null page means no keystore of that name exists; the message is attached to the
            // keystore property rather than to the page.
            if (keystorePage == null) {
                keystoreProp.addMessage(keystore + " is not a valid keystore ");
                oLog.error("Keystore '" + keystore + "' does not exist");
                return;
            }
            keystorePage.rename("keystorePage");

        } catch (Exception e) {
            oLog.error("Exception is thrown when trying to open keystore selected from landing page for Platform cipher.", e);
            keystoreProp.addMessage(keystore + " is not a valid keystore ");
        }
    }

    /**
     * Save data encryption metadata
     *
     * @param aTools            - to get instance of database
     * @param dataEncryptionPage
     * @throws DatabaseException
     */
    @Override
    public ClipboardPage saveDataEncryptionMetadata(PublicAPI aTools, ClipboardPage dataEncryptionPage) throws DatabaseException {
        oLog.debug("Re-encrypting CDKs with new algorithm and master key from data page");
        // New history entry of class Embed-Security-Keys; it is filled only after any
        // re-encryption succeeds and is then put at the head of the history.
        ClipboardPage newMetadataPage = aTools.createPage("Embed-Security-Keys", "");
        // The result is cast to CustomKeyMetadata below, so the extraction must return that type
        // or the save fails with a ClassCastException.
        KMSKeyMetadata newMetadata = extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionPage, aTools);
        // The access group is looked up before any key is touched, so a missing data page throws
        // PRRuntimeException with nothing re-encrypted.
        String accessGroup = getAccessGroupFromDataPage(((CustomKeyMetadata) newMetadata).getDataPage(), aTools);
        ClipboardProperty keyHistoryList = dataEncryptionPage.getProperty("pySystemDataKeysHistory");
        DateTimeUtils dtu = aTools.getDateTimeUtils();
        // An empty history skips re-encryption and end-stamping, and only the new entry is
        // written.
        if (keyHistoryList.size() > 0) {
            KMSKeyMetadata existingKeyMetadata = null;
            ClipboardPage existingMetadataPage = keyHistoryList.getPageValue(1);
            // A current default-cipher entry is rebuilt by the default manager so that the
            // existing CDKs can be decrypted with it. A current custom-cipher entry ends the save
            // with a page message and leaves the history unchanged.
            if ("DefaultSystemCipher".equals(existingMetadataPage.getString("pySystemDataEncryptionType"))) {
                existingKeyMetadata = DefaultSystemKMSMetadataManager.getInstance().transformClipboardToKMSKeyMetadata(existingMetadataPage, aTools.getThread());
            } else if ("CustomCipher".equals(existingMetadataPage.getString("pySystemDataEncryptionType"))) {
                dataEncryptionPage.addMessage("To activate new master key, switch to platform, update data page in keystore rule form and switch to keystore option.");
                return dataEncryptionPage;
            }
            reEncryptKeys(aTools, existingKeyMetadata, newMetadata, this, dataEncryptionPage);
            // The previous entry gets its end time only after reEncryptKeys returns, so an
            // exception there leaves it open and no new entry is added.
            existingMetadataPage.getProperty("pyEndTime").setValue(dtu.getCurrentTimeStamp());
        }
        newMetadataPage.getProperty("pyStartTime").setValue(dtu.getCurrentTimeStamp());
        newMetadataPage.getProperty("pySystemDataEncryptionType").setValue("CustomCipher");
        // Records the identifier of the requesting operator from pxRequestor on the new entry.
        String operatorID = aTools.getProperty("pxRequestor.pyUserIdentifier").getStringValue();
        newMetadataPage.putString("pyOperatorID", operatorID);
        newMetadataPage.putString("dataPageWithMasterKey", ((CustomKeyMetadata) newMetadata).getDataPage());
        newMetadataPage.putString("pyKeystore", ((CustomKeyMetadata) newMetadata).getKeyStoreName());
        newMetadataPage.putString("pyAccessGroupOfDataPage", accessGroup);
        // Inserting at index 1 makes this entry the one that transformClipboardToKMSKeyMetadata
        // reads next, and older entries shift down by one.
        keyHistoryList.add(1, newMetadataPage);
        oLog.debug("Successfully re-encrypted data encryption keys with new AWS keystore");

        return dataEncryptionPage;
    }

    /**
     * Get Access Group of given data page
     *
     * @param dataPageName
     * @param aTools
     * @return
     */
    protected String getAccessGroupFromDataPage(String dataPageName, PublicAPI aTools){

        String accessGroup = null;
        if (oLog.isDebugEnabled()) {
            oLog.debug("try to open keystore source datapage : " + dataPageName + " from DB");
        }
        ClipboardPage dataPageInstance;
        // Looks up the Rule-Declare-Pages record keyed by the page name. A database error and a
        // missing record both become PRRuntimeException, so this method never returns because of a
        // missing record.
        ParameterPage dbOpenParams = new ParameterPage();
        dbOpenParams.putString("pxObjClass", "Rule-Declare-Pages");
        dbOpenParams.putString("pyPageName", dataPageName);
        dataPageInstance = null;
        try {
            dataPageInstance = aTools.getDatabase().open(dbOpenParams, false);
        } catch (DatabaseException e1) {
            oLog.error("Unable to open keystore instance", e1);
            throw new PRRuntimeException("Unable to open keystore instance", e1);
        }
        if (dataPageInstance == null) {
            throw new PRRuntimeException("failed to get data page from DB");
        }

        accessGroup = dataPageInstance.getString("pyAccessGroup");
        return accessGroup;
    }

    /**
     * Re-encrypt the CDKs in database.
     *
     * @param existingKeyMetadata      - existing key metadata
     * @param newKeyMetadata           - new key metadata
     * @param keyStoreMetadataManager
     * @param dataEncryptionPage
     * @return
     * @throws DatabaseException
     */
    public boolean reEncryptKeys(PublicAPI aTools, KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata, KMSMetadataManager keyStoreMetadataManager,
                                 ClipboardPage dataEncryptionPage) throws DatabaseException {

        // Only pyCDKID is listed, and only for CDKs whose pyCDKType is PLATFORM; each full record
        // is opened later by its ID.
        List<String> displayProperty = new ArrayList<>();
        Database database = aTools.getDatabase();
        displayProperty.add("pyCDKID");
        Map filterProp = new HashMap<>();
        filterProp.put("pyCDKType", KMSConstants.CDKType.PLATFORM.toString());
        final String cdkClass = "System-SysDataEncryption-CDK";
        ClipboardPage ecdksPage = getEncryptedCDKS(aTools.getThread(), displayProperty, filterProp, 0, cdkClass);
        // Every CDK is decrypted through the passed manager before any of them is re-encrypted;
        // the decryption pass makes no saves, so a decryption failure here changes no record.
        List<byte[]> plainCDKList = getPlainCDKs(aTools, existingKeyMetadata, newKeyMetadata, keyStoreMetadataManager, cdkClass, ecdksPage);
        try {
            encryptKeys(aTools, plainCDKList, existingKeyMetadata, newKeyMetadata, cdkClass, ecdksPage, dataEncryptionPage);
            return true;
        } catch (Exception e) {
            database.rollback();
            oLog.error("Exception while updating master key :" + e.getMessage());
            throw new PRRuntimeException(e.getMessage());
        }
    }

    /**
     * To get reencrypted text
     *
     * @param existingKeyMetadata      - existing key metadata
     * @param newKeyMetaData           - new key metadata
     * @param encryptedKey
     * @param aTools
     * @param dataEncryptionPage
     * @return
     */

    @Override
    public byte[] getReencryptText(KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetaData, byte[] encryptedKey, PublicAPI aTools,
                                   ClipboardPage dataEncryptionPage) {

        // The service is chosen by the type of the existing metadata, so each CDK is decrypted by
        // the service that matches the key it was stored under.
        KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(existingKeyMetadata.getKeyMetadataType());
        ByteBuffer plainText = null;
        try {
            // A decryption failure is logged and stops the run with an exception, so no null
            // plain key reaches the list of plain keys.
            plainText = kmsInstance.decrypt(ByteBuffer.wrap(encryptedKey), existingKeyMetadata);
        } catch (Exception ex) {
            oLog.error("Decryption failed " + ex.getMessage());
            throw new PRRuntimeException("Decryption failed", ex);
        }
        // A null result from decrypt yields null instead of a byte array.
        if (plainText != null) {
            return plainText.array();
        }

        return null;
    }

    /**
     * To encrypt keys
     *
     * @param aTools            - to get instance of database
     * @param plainCDKList
     * @param existingKeyMetadata      - existing key metadata
     * @param newKeyMetadata           - new key metadata
     * @param cdkClass
     * @param ecdksPage
     * @param dataEncryptionPage
     */
    private void encryptKeys(PublicAPI aTools, List<byte[]> plainCDKList, KMSKeyMetadata existingKeyMetadata,
                             KMSKeyMetadata newKeyMetadata, String cdkClass, ClipboardPage ecdksPage, ClipboardPage dataEncryptionPage) throws DatabaseException {
        ClipboardProperty resultsProperty = ecdksPage.getProperty("pxResults");
        // No results means there is nothing to update; this check also covers getPlainCDKs
        // returning null for the same empty page.
        if (resultsProperty.size() <= 0) {
            return;
        }
        // Clipboard lists are 1-based and plainCDKList is 0-based, so result page i pairs with
        // list entry i-1. Both come from the same pxResults in the same order; for example, the
        // third page (i=3) takes plainCDKList.get(2).
        for (int i = 1; i <= resultsProperty.size(); i++) {

            ClipboardPage ecdkPage = resultsProperty.getPageValue(i);

            byte[] plainkey = plainCDKList.get(i - 1);

            ParameterPage paramPage = new ParameterPage();
            paramPage.putString("pxObjClass", cdkClass);
            paramPage.putString("pyCDKID", ecdkPage.getString("pyCDKID"));
            ClipboardPage encCDKPage;
            // Re-opens the full record by class and pyCDKID to reach its stored pyEncryptedCDK
            // value, whose IV is reused below.
            encCDKPage = aTools.getDatabase().open(paramPage, true /* don't alter */, true /* don't lock */, true /* don't check tabledef*/, null);
            KeyDataBytes keyData = (KeyDataBytes) encCDKPage.getProperty("pyEncryptedCDK").getObjectValue();
            byte[] encryptedKey = getencryptKey(newKeyMetadata, plainkey, aTools, dataEncryptionPage);
            encCDKPage.putObject("pyEncryptedCDK", new KeyDataBytes(encryptedKey, keyData.getIVBytes())); // IV remains unchanged
            // The record is saved deferred, and no commit is made in this method.
            aTools.getDatabase().saveDeferred(encCDKPage, false, true);
        }
    }

    /**
     * To get plain Cryptographic data key.
     *
     * @param aTools            - to get instance of database
     * @param existingKeyMetadata      - existing key metadata
     * @param newKeyMetadata           - new key metadata
     * @param keyStoreMetadataManager
     * @param cdkClass
     * @param ecdksPage
     * @return
     */
    private List<byte[]> getPlainCDKs(PublicAPI aTools, KMSKeyMetadata existingKeyMetadata, KMSKeyMetadata newKeyMetadata,
                                      KMSMetadataManager keyStoreMetadataManager, String cdkClass, ClipboardPage ecdksPage) throws DatabaseException {
        ClipboardProperty resultsProperty = ecdksPage.getProperty("pxResults");
        List<byte[]> plainCDKList = new ArrayList<byte[]>();
        // With no CDK records the method logs an error and returns null rather than an empty list,
        // and encryptKeys then returns at its own empty check.
        if (resultsProperty.size() <= 0) {
            oLog.error("CDKs not found in Database");
            return null;
        }
        for (int i = 1; i <= resultsProperty.size(); i++) {

            ClipboardPage ecdkPage = resultsProperty.getPageValue(i);
            ParameterPage paramPage = new ParameterPage();
            paramPage.putString("pxObjClass", cdkClass);
            paramPage.putString("pyCDKID", ecdkPage.getString("pyCDKID"));
            ClipboardPage encCDKPage;
            encCDKPage = aTools.getDatabase().open(paramPage, true /* don't alter */, true /* don't lock */, true /* don't check tabledef*/, null);
            KeyDataBytes keyData = (KeyDataBytes) encCDKPage.getProperty("pyEncryptedCDK").getObjectValue();
            // Passes null for the page; getReencryptText in this class does not read that
            // argument.
            byte[] plainKey = keyStoreMetadataManager.getReencryptText(existingKeyMetadata, newKeyMetadata, keyData.getKeyBytes(), aTools, null);
            // The list follows pxResults order, and encryptKeys relies on that order to pair each
            // plain key with its record.
            plainCDKList.add(plainKey);

        }
        return plainCDKList;
    }

    /**
     * To get encrypted cryptographic data key
     *
     * @param newKeyMetaData - new metadata
     * @param plainText
     * @param aTools
     * @param dataEncryptionPage
     * @return
     */
    public byte[] getencryptKey(KMSKeyMetadata newKeyMetaData, byte[] plainText, PublicAPI aTools,
                                ClipboardPage dataEncryptionPage) {
        // For a custom-keystore key whose master key has remote encryption mode on, the plain CDK
        // is stored under the alias keystore:random, for example K:r for keystore K and random
        // value r. The random value is put on the page as secureRandom, and the metadata is
        // extracted again so that the data page returns the ECDK. This path requires a non-null
        // dataEncryptionPage.
        if (KMSConstants.KMSType.SYSTEM_CUSTOM.toString().equalsIgnoreCase(newKeyMetaData.getKeyMetadataType()) &&
                ((CustomKeyMetadata) newKeyMetaData).getMasterKeyFromDataPage().isRemoteEncryptionModeEnabled()) {
            // store the plain CDK under a random alias and let the data page return the encrypted CDK
            PegaKeyStoreUtils keystoreUtils = (PegaKeyStoreUtils) ((PegaAPI) aTools).getKeyStoreUtils();
            String secureRandom = keystoreUtils.getSecureRandomNumber();
            keystoreUtils.setCDK(dataEncryptionPage.getString(".pySystemEncryptionKeyStore") + ":" + secureRandom, "cdk", plainText);
            dataEncryptionPage.putString("secureRandom", secureRandom);
            KMSKeyMetadata newMetadata = extractSelectedKeyAndAlgorithmFromKeyStore(dataEncryptionPage, aTools);
            oLog.debug("Got ECDK successfully by using custom data page solution");
            return ((CustomKeyMetadata) newMetadata).getMasterKeyFromDataPage().getECDK();
        }
        // Otherwise the service matching the new metadata's type encrypts the plain CDK, and the
        // backing array of the result is returned.
        KeyManagementService kmsInstance = KeyManagementServiceFactory.getKMSInstance(newKeyMetaData.getKeyMetadataType());
        byte[] eCDKresult = kmsInstance.encrypt(ByteBuffer.wrap(plainText), newKeyMetaData).array();

        oLog.debug("ECDK reencrypted successfully, ECDK length:" + eCDKresult.length);
        return eCDKresult;
    }

    /**
     * Any call throws PRRuntimeException.
     */
    @Override
    public boolean validateKeystoreKMS(ClipboardPage keyStorePage, PublicAPI tools){

        throw new PRRuntimeException("Unsupported method");
    }
}
