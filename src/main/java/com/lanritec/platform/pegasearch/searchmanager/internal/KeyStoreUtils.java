/*
 * Writes the search client's key store and trust store out as files and records their paths and
 * passwords in a SettingsConfiguration. setEncryptionSettings reads the two
 * Data-Admin-Security-Keystore records named es-keystore.jks and es-truststore.jks from the
 * database. It then creates or empties a keytruststorefiles folder under the temp directory,
 * decodes each record's Base64 content into a KeyStore and stores it in a file of the same name.
 * Finally it sets both file paths and the passwords, decrypted through IPRCrypto. The Settings
 * object is used only to locate the temp directory.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSNotInitializedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;
import com.lanritec.platform.search.SettingsConfiguration;
import com.lanritec.platform.search.searchmanager.FTSInitializationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class KeyStoreUtils {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final static LogHelper oLog = new LogHelper("PegaSearch.SearchManager.KeyStoreUtils");

    /**
     * Each name is both the pyKeystore key of a database record and the name of the file written
     * under the key/trust store directory.
     */
    private static final String keyStoreName = "es-keystore.jks";
    private static final String trustStoreName = "es-truststore.jks";
    private IPRCrypto cryptoUtils;
    private Settings settings;


    public KeyStoreUtils(IPRCrypto cryptoUtils, Settings settings) {
        this.cryptoUtils = cryptoUtils;
        this.settings = settings;
    }

    /**
     * Files are written before their paths go into config. A missing record throws
     * PRRuntimeException from the lookup, and a store that cannot be written throws
     * FTSInitializationException, so config is changed only after both files exist. Returns the
     * same config object it was given.
     */
    public SettingsConfiguration setEncryptionSettings(PRThread thread, SettingsConfiguration config) throws FTSNotInitializedException {

        ClipboardPage keyStore = getKeyStoreInstances(thread, keyStoreName);
        ClipboardPage trustStore = getKeyStoreInstances(thread, trustStoreName);
        createKeyStoreFiles(keyStore, trustStore);
        config.setKeyStoreFilePath(getKeyTrustStoreFilePath(keyStoreName));
        config.setKeyStorePassword(getDecryptedPassword(keyStore));
        config.setTrustStoreFilePath(getKeyTrustStoreFilePath(trustStoreName));
        config.setTrustStorePassword(getDecryptedPassword(trustStore));
        return config;
    }

    private void createKeyStoreFiles(ClipboardPage keystorePropertyPage, ClipboardPage truststorePropertyPage)
            throws FTSInitializationException{

        if (null == keystorePropertyPage || null == truststorePropertyPage) {
            return;
        }
        // The folder is emptied first, so files from an earlier call are removed before both
        // stores are written again.
        createKeyStoreFolder(getKeyTrustStoreDirectory());
        createKeyTrustStoreFile(keystorePropertyPage, getKeyTrustStoreFilePath(keyStoreName));
        createKeyTrustStoreFile(truststorePropertyPage, getKeyTrustStoreFilePath(trustStoreName));
    }


    private void createKeyTrustStoreFile(ClipboardPage keyTrustStorePage, String keyTrustStoreFilePath) throws FTSInitializationException  {
        byte[] container = null;
        char[] password = null;
        KeyStore keyStore = null;
        String keystorePassword = null;

        if (StringUtils.isBlank(keyTrustStoreFilePath)) {
            throw new IllegalArgumentException("Keystore FilePath can not be null");
        }
        // A blank pyFileSource leaves container null, which makes the ByteArrayInputStream
        // constructor throw inside the try below, so the call ends in FTSInitializationException.
        if (!StringUtils.isBlank(keyTrustStorePage.getString("pyFileSource"))) {
            container =  Base64Util.decodeToByteArray(keyTrustStorePage.getString("pyFileSource"));
        }
        // With no stored password, password stays null and is passed unchanged to both load and
        // store.
        if (!StringUtils.isBlank(keyTrustStorePage.getString("pyKeystorePassword"))) {
            keystorePassword = getDecryptedPassword(keyTrustStorePage);
            password = keystorePassword.toCharArray();
        }
        try {
            // A blank pyKeystoreType falls back to the JKS format; otherwise the stored type name
            // goes to KeyStore.getInstance, and an unknown name raises KeyStoreException, which is
            // caught below.
            if ((StringUtils.isBlank(keyTrustStorePage.getString("pyKeystoreType")))
                    || (keyTrustStorePage.getString("pyKeystoreType").trim().length() <= 0)) {
                keyStore = KeyStore.getInstance("jks");
            } else {
                keyStore = KeyStore.getInstance(keyTrustStorePage.getString("pyKeystoreType"));
            }
            // The store is loaded from the decoded bytes and written back out with the same
            // password, so the file holds the record's entries in the chosen format.
            keyStore.load(new ByteArrayInputStream(container), password);
            try (FileOutputStream out = new FileOutputStream(keyTrustStoreFilePath)) {
                keyStore.store(out, password);
            }
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as the cause.
            throw new FTSInitializationException(e.getMessage());
        }

    }

    private ClipboardPage getKeyStoreInstances(PRThread thread, String keyTrustStoreName)
    {
        ClipboardPage keyTruststorePage = null;
        try {
            final ParameterPage dbOpenParams = new ParameterPage();
            dbOpenParams.putString("pxObjClass", "Data-Admin-Security-Keystore");
            dbOpenParams.putString("pyKeystore",
                    keyTrustStoreName);

            // A missing record becomes a PRRuntimeException naming the store, and a
            // DatabaseException is wrapped in one, so this method never returns null.
            keyTruststorePage = thread.getDatabase().open(dbOpenParams,
                    false);
            if (null == keyTruststorePage) {
                throw new PRRuntimeException("Unable to find Data-Admin-Security-Keystore " + keyTrustStoreName);
            }
            return keyTruststorePage;
        } catch (DatabaseException e) {
            throw new PRRuntimeException("Caught database exception", e);
        }
    }

    private String getDecryptedPassword(ClipboardPage keyTrustStorePage)
    {
        // Uses the IPRCrypto given at construction; setEncryptionSettings calls this even when the
        // field is blank.
        return cryptoUtils.decrypt(keyTrustStorePage.getString("pyKeystorePassword"));
    }

    /**
     * Create directory if it doesnt exist, otherwise empty it
     * @param pegaTempKeyStoreDir - Dir path
     */
    private static void createKeyStoreFolder(String pegaTempKeyStoreDir) {
        File keyStoreFile;
        try {
            keyStoreFile = new File(pegaTempKeyStoreDir);
            if(!keyStoreFile.exists()){
                // mkdirs also creates missing parent folders, and its result is not checked;
                // failures in this method are only logged, so a folder problem surfaces later when
                // a store file is opened for writing.
                keyStoreFile.mkdirs();
            } else {
                FileUtils.cleanDirectory(keyStoreFile);
            }


            if (!keyStoreFile.exists()) {
                oLog.debug("keystorefiles Folder created");
            }
        } catch (Exception e){
            oLog.error("Exception Occurred=" + e);
        }

    }

    public String getKeyTrustStoreDirectory()
    {
        // For a temp directory /tmp/x this gives /tmp/x/keytruststorefiles, joined with the
        // platform's file separator.
        return IndexDirectoryUtils.getTempDirectory(settings) + File.separator + "keytruststorefiles";
    }

    public String getKeyTrustStoreFilePath(String keyTrustStoreName)
    {
        // For es-truststore.jks the result is <temp>/keytruststorefiles/es-truststore.jks; the
        // same path is used for writing the file and for the config.
        return getKeyTrustStoreDirectory() + File.separator + keyTrustStoreName;
    }
}
