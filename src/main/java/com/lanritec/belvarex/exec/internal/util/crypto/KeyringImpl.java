/*
 * Keeps an encrypted store of credentials, a path-to-key-to-map table plus a hashed update
 * password, in one keyring file or stream, and offers a command-line tool to edit it. One VM-wide
 * instance comes from getInstance, whose constructor reads the source through load and
 * _load_privact. There a leading format byte picks the cipher through getKeyringCipher, and a
 * serialized password digest and Hashtable are then read from the decrypting stream. add and
 * remove calls change the table in memory and set mNeedsSaving; save writes the same layout back
 * in the default format only while that flag is set. File and stream access runs inside
 * AccessController.doPrivileged whenever a SecurityManager is installed.
 */
package com.lanritec.belvarex.exec.internal.util.crypto;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.crypto.Keyring;
import com.lanritec.belvarex.priv.ConfigFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.SortedSet;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Pega Keyring class
 * This class handles a single file from which updates can occur and
 * offers methods for retrieving/saving the contents of the file.   Note
 * that this file will contain sensitive data so care should go into protecting
 * access to this file.
 *
 * Current usage of keyring file:
 *		/database/databases/<name> - username/password from belvarex.xml
 *		/bix/<username>/PRPC - username/bixPassword for BIX extracts
 */

public class KeyringImpl implements Keyring
{
    public static final String COPYRIGHT = "Copyright (c) 2003-2005  Acme Software";
    public static final String VERSION = ModuleVersion.register("$Id: KeyringImpl.java 0 2019-10-10 14:59:03Z - $");

    /**
     *	Logging
     */
    static final LogHelper oLog = new LogHelper(KeyringImpl.class);

    /**
     * Format byte written first in the keyring; _load_privact reads it back into mVersion, and
     * getKeyringCipher maps 1 to the V4 cipher and 2 to the configured cipher class.
     */
    private static final int KEYRING_V4_VERSION = 1;
    private static final int KEYRING_V5_VERSION = 2;
    /**
     * Every save rewrites the keyring in this format whatever format it was read in, so a file
     * read as version 1 is saved back as version 2.
     */
    private static final int KEYRING_DEFAULT_VERSION = KEYRING_V5_VERSION;

    /**
     *	Static share data - singleton
     */
    private static KeyringImpl gInstance = null;

    /**
     *	Member data
     */

    /** Table to hold parsed authorization info read from keyring file
     This table maps a path (String) to another table which maps a key (String) to a map
     containing the most recent authorization info (aka username and password).   For example:
     mAuthorizationInfo{"/database/databases"}{"<name>"} = {"username" = ..., "password" = ...};
     */
    protected Hashtable mAuthorizationInfo = new Hashtable(5);
    /** file handle used for input stream and reading/writing */
    protected File mFile = null;
    /** name of file used for messages */
    protected String mFilenameForMessages = "";
    /** password needed for updates - we will only permit update to this file if the correct password is supplied */
    protected String mUpdatePassword = "";
    /** flag for whether our member data has changed and needs to be saved to disk */
    protected boolean mNeedsSaving = true;
    /** flag for whether or not this is a new file */
    protected boolean mNewFile = true;
    /** Version of keyring format for use by encoder/decoder */
    protected int mVersion = KEYRING_DEFAULT_VERSION;

    /** version of the format handled by the current encoder/decoder */
    protected int mCipherVersion = -1;
    /**
     * Cipher built by getKeyringCipher; it is null when the format byte read from the source names
     * no known version, and the stored data is then skipped.
     */
    protected IPRCipher mPRCipher = null;

    /**
     * In case of errors or other weirdness...
     */
    private KeyringImpl()
    {
    }

    /**
     * Reads the keyring from either a file or an input stream
     */
    private KeyringImpl(File aFile, InputStream aIS, String aFilename)
    {
        // Exactly one source is used: with both given the call fails at once, and with neither the
        // keyring simply starts empty.
        if((aFile != null) && (aIS != null))
        {
            throw new CryptographicException("Invalid parameters - only one of file or input stream required");
        }
        InputStream useIS = null;
        mFile = aFile;
        if(mFile != null)
        {
            mFilenameForMessages = mFile.toString();

            try {
                // Without a SecurityManager the file is opened directly; with one, the open runs
                // in doPrivileged so this class's permissions decide access. Checked exceptions
                // from run come back wrapped in PrivilegedActionException.
                if (System.getSecurityManager() == null) {
                    // returns null when the file does not exist
                    useIS = _getInputStream_privact(mFile);
                } else {
                    useIS = (InputStream) java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction() {
                        public Object run() throws java.io.FileNotFoundException {
                            // returns null when the file does not exist
                            return _getInputStream_privact(mFile);
                        }
                    });
                }
            }
            catch(PrivilegedActionException e)
            {
                // a file that cannot be opened leaves the keyring empty
                Throwable cause = e.getCause();
                // Only a missing-file cause is swallowed; any other cause is rethrown to the
                // caller.
                if(!(cause instanceof FileNotFoundException))
                {
                    throw ((CryptographicException) cause);
                }
            }
            catch(FileNotFoundException e)
            {
                // a file that cannot be opened leaves the keyring empty
            }
        }
        else
        {
            // For a stream source there is no file, so mFile stays null and save() later writes
            // nothing; aFilename only labels error messages.
            useIS = aIS;
            mFilenameForMessages = (aFilename==null)?"(unknown)":aFilename;
        }

        // A null stream means a missing file or no source at all: the keyring stays empty, with
        // mNewFile and mNeedsSaving still true from their initial values.
        if(useIS != null)
        {
            try {
                load(useIS);
            } finally {
                // The stream is closed whether load succeeds or throws, and close failures are
                // ignored so they cannot hide a load error.
                try {
                    useIS.close();
                } catch (Exception ex) {
                    // ignored
                }
            }
        }
    }

    protected static InputStream _getInputStream_privact(File aTarget) throws java.io.FileNotFoundException
    {
        // A missing file gives null rather than an exception, which the constructor reads as an
        // empty keyring; an existing file that cannot be opened still throws
        // FileNotFoundException.
        if(!aTarget.exists()) { return null; }
        InputStream is = new FileInputStream(aTarget);
        return is;
    }

    /******************
     *
     * Instance exposed methods:
     *		addAuthorizationInfo()
     *		removeAuthorizationInfo()
     *		getAuthorizationInfo()
     *		save()
     *		setUpdatePassword()
     *		verifyUpdatePassword()
     *		isNewFile()
     *      isSaveRequired()
     *      getFilePath()
     */

    /**
     *  add authorization info for given path and update to file
     * @param aPath used to categorize information
     * @param aKey used to identify data store instance associated with aPath category
     * @param aInfo is a map of key-value pairs required for authorization
     */
    public void addAuthorizationInfo(String aPath,String aKey,Map aInfo)
    {
        // Nulls are refused up front; a Hashtable would reject null keys or values anyway.
        if((aPath==null)||(aKey==null)||(aInfo==null))
		{ throw new PRRuntimeException("addAuthorizationInfo does not accept null parameters"); }

        // Creates the per-path table on first use; the caller's map is stored by reference, so
        // later changes to it alter the keyring contents too.
        Hashtable keyToInfo = (Hashtable) mAuthorizationInfo.get(aPath);
        if(keyToInfo==null)
        {
            keyToInfo = new Hashtable(5);
            mAuthorizationInfo.put(aPath,keyToInfo);
        }

        // An existing entry for the key is replaced as a whole, not merged: adding {password} for
        // a key that held {username, password} leaves only the password.
        keyToInfo.put(aKey,aInfo);
        mNeedsSaving = true;
    }

    /**
     *  remove authorization info for given path and update to file
     * @param aPath used to categorize information
     * @param aKey used to identify data store instance associated with aPath category
     */
    public void removeAuthorizationInfo(String aPath,String aKey)
    {
        // An unknown path is a no-op that leaves mNeedsSaving unchanged, but an unknown key under
        // a known path still marks the keyring as changed.
        Hashtable keyToInfo = (Hashtable) mAuthorizationInfo.get(aPath);
        if(keyToInfo==null)
        { return; }    // nothing to do
        keyToInfo.remove(aKey);

        // Empty path tables are dropped, so none is serialized and getAuthorizationInfo returns
        // null for that path.
        if(keyToInfo.isEmpty())
        { mAuthorizationInfo.remove(aPath); }
        mNeedsSaving = true;
    }

    /**
     * Retrieve authorization info for given path
     * @param aPath used to categorize information
     * @param aKey used to identify data store instance associated with aPath category
     * @return the most recent authorization info (eg username and password) or null if not found
     */
    public Map getAuthorizationInfo(String aPath,String aKey)
    {
        Hashtable keyToInfo = (Hashtable) mAuthorizationInfo.get(aPath);
        if(keyToInfo==null)
        { return null; }
        // Returns the stored map itself; null when either the path or the key is unknown.
        return (Map) keyToInfo.get(aKey);
    }

    /** Selects the cipher for mVersion, keeping the current one if it already matches */
    protected void getKeyringCipher() throws CryptographicException
    {
        // Rebuilds the cipher only when none exists or the recorded cipher version differs from
        // mVersion, so repeated loads and saves in one format reuse the same instance.
        if(mPRCipher == null || mCipherVersion != mVersion) {

            if(mVersion==KEYRING_V4_VERSION) {
                mPRCipher = new PRCipherV4Keyring();
                mCipherVersion = mVersion;
            } else if(mVersion==KEYRING_V5_VERSION) {
                // The version 2 cipher class is configurable through crypto/keyringcipherclass;
                // the setting's default is the built-in V5 keyring cipher.
                String cipherClassName = PREngineProvider.getExec().getSettings().getSetting("crypto/keyringcipherclass","com.lanritec.belvarex.exec.internal.util.crypto.PRCipherV5Keyring");
                Class cipherClass = null;

                // verify that the configured cipher class exists
                try {
                    // A missing class is logged and reported as a CryptographicException, which
                    // _load_privact and _save_privact let propagate.
                    cipherClass = Class.forName(cipherClassName);
                } catch(Exception ex) {
                    oLog.error("Unable to load cipher class for keyring",ex);
                    throw new CryptographicException("No cipher class for keyring");
                }

                try {
                    // The class needs an accessible no-argument constructor and must implement
                    // IPRCipher; a class of another type fails at the cast with
                    // ClassCastException.
                    mPRCipher = (IPRCipher)cipherClass.newInstance();
                } catch (InstantiationException ix) {
                    throw new CryptographicException("No cipher class for keyring", ix);
                } catch (IllegalAccessException ia) {
                    throw new CryptographicException("No cipher class for keyring", ia);
                }
                // When the setting names the V4 class, the cipher is recorded as version 1 so a
                // later decryption failure gives the crypto-provider message; mCipherVersion then
                // differs from mVersion, so each later call builds a new instance.
                if (PRCipherV4Keyring.class.getName().equals(cipherClassName)) {
                    mCipherVersion = KEYRING_V4_VERSION;
                } else {
                    mCipherVersion = mVersion;
                }
            } else {
                // in case the keyring was read when version was unknown but now needs to be saved with default

                mPRCipher = null;
                // Any other format byte leaves no cipher; _load_privact checks for null, and the
                // next save resets mVersion to the default before calling here again.
                mCipherVersion = -1;
            }
        }
    }

    /*************************
     *
     * 	File Util Methods
     *		load()
     */
    private void load(final InputStream is) throws CryptographicException
    {
        try {
            {
                // When a SecurityManager exists the read runs in doPrivileged, so decryption and
                // deserialization work under this class's permissions.
                if(System.getSecurityManager()==null) {
                    _load_privact(is);
                } else {
                    java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction()
                    {
                        public Object run() throws CryptographicException
                        {
                           _load_privact(is);
                            return null;
                        }
                    });
                }
            }

        } catch (PrivilegedActionException pae) {
            Throwable cause =pae.getCause();
            // A wrapped CryptographicException is rethrown; any other cause is only logged and
            // load returns normally.
            if(cause instanceof CryptographicException){
                throw (CryptographicException) cause;
            } else {
                oLog.error("Problem loading KeyringImpl",cause);
                return;
            }
        }
    }

    protected void _load_privact(InputStream aInput) throws CryptographicException
    {

        try
        {
            // The first byte of the source is the format version; -1 means an empty stream, such
            // as a zero-length file, which leaves the keyring new and empty.
            mVersion = aInput.read();
            if(mVersion==-1) { return; }	// no data to read ... return and then trigger an add to rebuild this
            getKeyringCipher();
            // An unknown format byte discards the contents: the keyring counts as new, so main
            // sets rather than verifies the update password, and the next save rewrites the file
            // in the default format.
            if (mPRCipher == null) {
                oLog.error("Unrecognized format for KeyringImpl, please recreate");
                mNeedsSaving = true;
                mNewFile = true;
            } else {

                // Everything after the format byte is decrypted and deserialized in the order
                // _save_privact wrote it: the update-password digest string, then the whole
                // authorization Hashtable, which replaces the current one.
                CipherInputStream cis = (mPRCipher.getInputStream(aInput));
                ObjectInputStream ois = new ObjectInputStream(cis);

                try
                {
                    mUpdatePassword = (String) ois.readObject();
                    mAuthorizationInfo = (Hashtable) ois.readObject();
                }
                finally
                {
                    // Closing the object stream also closes the streams beneath it; the
                    // constructor's later close of the same stream ignores any error.
                    ois.close();
                }

                // mNewFile turns false only after both objects were read; an exception above
                // leaves it true.
                mNewFile = false;
            }
        }
        catch (IOException ioe)
        {
            // this could be caused by inconsistent decryption at client
            if (ioe instanceof StreamCorruptedException) {
                // ObjectInputStream throws StreamCorruptedException when the decrypted bytes lack
                // a valid serialization header; the message adds a different crypto provider as a
                // possible cause only when the V4 cipher was used.
                if (mCipherVersion == KEYRING_V4_VERSION) {
                    throw new CryptographicException("Unable to read keyring file - bad decryption key or different crypto provider: " + mFilenameForMessages, ioe);
                } else {
                    throw new CryptographicException("Unable to read keyring file - bad decryption key: " + mFilenameForMessages, ioe);
                }
            } else {
                throw new CryptographicException("unable to read KeyringImpl: " + mFilenameForMessages, ioe);
            }
        }
        catch (ClassNotFoundException cfe)
        {
            // A serialized class that cannot be found on the classpath is reported the same way as
            // a read failure.
            throw new CryptographicException("unable to read KeyringImpl: " + mFilenameForMessages, cfe);
        }
    }


    /**
     * Save configuration to the keyring file, only if there are unsaved changes
     */
    public void save() throws CryptographicException
    {
        // Nothing is written when there are no changes or the keyring came from a stream rather
        // than a file; a stream-backed keyring is only persisted through save(OutputStream).
        if(mNeedsSaving == false || mFile == null)
        {   return; }

        try
        {
            if( System.getSecurityManager() == null) {
                _saveDefaultFile_privact(mFile);
            } else {

                java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction(){
                    public Object run() throws CryptographicException {
                        _saveDefaultFile_privact(mFile);
                        return null;
                    }
                });
            }

        } catch (PrivilegedActionException pae) {
            Throwable cause =pae.getCause();
            if(cause instanceof CryptographicException){
                throw (CryptographicException) cause;
            } else {
                oLog.error("Problem saving KeyringImpl",cause);
                return;
            }
        } finally {
            // The flag is cleared even when writing fails, so a repeated save() after an error
            // returns without writing until another change sets it again.
            mNeedsSaving = false;
        }
    }

    protected void _saveDefaultFile_privact(File aHandle) throws CryptographicException
    {
        try {
            // delete and recreate file just before saving
            aHandle.delete();
            aHandle.createNewFile();
            OutputStream os = new FileOutputStream(aHandle);
            // save(os) still sees mNeedsSaving true here because save()'s finally has not run yet;
            // _save_privact closes the file stream.
            save(os);
        } catch (IOException ioe) {
            throw new CryptographicException("unable to write KeyringImpl " + mFilenameForMessages, ioe);
        }
    }

    /**
     * Stores only if needed due to changes
     * @param os byte stream destination
     * @throws CryptographicException
     */
    public void save(final OutputStream os) throws CryptographicException
    {
        // Returns without writing, and without closing os, when nothing changed or os is null.
        if(mNeedsSaving == false || os == null)
        {   return; }

        try {
            if(System.getSecurityManager() == null) {
                _save_privact(os);
            } else {
                java.security.AccessController.doPrivileged(new java.security.PrivilegedExceptionAction(){
                    public Object run() throws CryptographicException {
                        _save_privact(os);
                        return null;
                    }
                });
            }

        } catch (PrivilegedActionException pae) {
            Throwable cause =pae.getCause();
            if(cause instanceof CryptographicException){
                throw (CryptographicException) cause;
            } else {
                oLog.error("Problem saving KeyringImpl",cause);
                return;
            }
        } finally {
            mNeedsSaving = false;
        }
    }

    protected void _save_privact(OutputStream aTarget) throws CryptographicException
    {
        try
        {
            // The output always uses the default format, and the cipher is switched to match
            // before anything is written.
            mVersion = KEYRING_DEFAULT_VERSION;
            getKeyringCipher();
            // write version
            aTarget.write(mVersion);

            // The format byte goes out unencrypted ahead of the cipher stream, because
            // _load_privact must read it to pick the cipher.
            CipherOutputStream cos = (mPRCipher.getOutputStream(aTarget));
            ObjectOutputStream oos = new ObjectOutputStream(cos);
            try
            {
                // Write order must match the read order in _load_privact, digest string first and
                // table second; every stored info map must be Serializable for writeObject to
                // succeed.
                oos.writeObject(mUpdatePassword);
                oos.writeObject(mAuthorizationInfo);
            }
            finally
            {
                // Closing the object stream closes the CipherOutputStream, which writes the
                // cipher's final block; without that close the encrypted data would be incomplete.
                oos.close();
            }

        }
        catch (IOException ioe)
        {
            throw new CryptographicException("unable to write KeyringImpl " + mFilenameForMessages, ioe);
        } finally {
            try {
                // The target is closed again in case the writes failed before the object stream
                // existed; errors on this close are ignored.
                aTarget.close();
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Set the update password; this marks the keyring as needing a save
     * regardless of whether other authorization info actually changed.
     * @param newValue - the password required for change of any aspect of this file contents
     */
    public void setUpdatePassword(String newValue)
    {
        // Only the MD5 digest string of the password is kept, never the clear text; marking the
        // keyring as changed makes the digest part of the next save.
        org.w3c.tools.crypt.Md5 hash = new org.w3c.tools.crypt.Md5(newValue);
        hash.processString();
        mUpdatePassword = hash.getStringDigest();
        mNeedsSaving = true;
    }

    /**
     * Verify the update password
     * @param checkValue is the clear text password to be checked
     * @return whether or not the password matches
     */
    public boolean verifyUpdatePassword(String checkValue)
    {
        org.w3c.tools.crypt.Md5 hash = new org.w3c.tools.crypt.Md5(checkValue);
        hash.processString();
        // Hashes the candidate the same way as setUpdatePassword and compares digest strings.
        return mUpdatePassword.equals(hash.getStringDigest());
    }

    /**
     * Is this a new file or preexisting.   New files are ready for update
     * when set the update password.
     * @return whether this file was empty when loaded
     */
    public boolean isNewFile()
    { return mNewFile; }

    /**
     * Is save required
     * @return whether we have unsaved changes and require a save
     */
    public boolean isSaveRequired()
    { return mNeedsSaving; }

    /**
     * Return path of keyring file
     * @return full path of keyring file
     */
    public String getFilePath()
    {
        // A stream-backed keyring has no file and reports an empty path.
        if(mFile==null) { return ""; }
        if(System.getSecurityManager()==null)
        { return _getPathInfo_privact(mFile); }
        else
        {
            return (String) AccessController.doPrivileged(new PrivilegedAction(){
                    public Object run()
                    {   return _getPathInfo_privact(mFile); }
                });
        }
    }

    protected static String _getPathInfo_privact(File aHandle)
    {
        // Prefers the canonical path, which resolves relative parts and links; if resolving throws
        // IOException the absolute path is returned instead.
        try
        { return aHandle.getCanonicalPath(); }
        catch (IOException ioe)
        { return aHandle.getAbsolutePath(); }
    }

    /*************************
     *
     *	Support for singleton
     *		getInstance()
     */

    /**
     * static getInstance to return one instance in a given VM
     * @param aFile passed to CTOR if instance is created
     * @return an instance of KeyringImpl
     */
    public static synchronized KeyringImpl getInstance(File aFile)
    {
        // Once created, the instance is kept for the VM: later calls return it and ignore aFile,
        // even a different one. Only getInstance(InputStream, String) replaces it.
        if(gInstance!=null) { return gInstance; }

        // The identification/keyringprefix setting, default belvarex, gives the base name searched
        // for, such as belvarex.keyring.
        String filePrefix = PREngineProvider.getExec().getSettings().getSetting("identification/keyringprefix", "belvarex");
        File authFile = aFile;
        InputStream is = null;
        String streamName = null;
        if(authFile == null)
        {
            // first check for a keyring defined relative to the identification/keyringprefix
            ConfigFinder.ReturnValues theResult = null;
            // With no file given, ConfigFinder looks up the prefix's .keyring resource; a hit
            // supplies a stream plus its URL as the message name, and mFile stays null so save()
            // will not write it.
            theResult = ConfigFinder.searchStreamAndInfo(filePrefix+".keyring", filePrefix, "keyring", "KeyringImpl keyring");

            if(theResult != null) {

                URL authURL = theResult.getURL();
                // A result without a URL is ignored, leaving both the stream and the name null and
                // the keyring empty.
                if( authURL != null) {
                    streamName = authURL.toString();
                    is = theResult.getStream();
                }
            }
        }

        // try to construct it
        try
        {
            // Any failure while reading, such as a bad decryption key, is logged and replaced by
            // an empty keyring with no file, so callers never receive null; main detects this case
            // through the null mFile.
            gInstance = new KeyringImpl(authFile,is,streamName);
        }
        catch(Exception e)
        {
            oLog.error("Problem reading keyring file: "+e.getMessage());
            gInstance = new KeyringImpl();
        }
        return gInstance;
    }

    /**
     * static getInstance to return one instance in a given VM
     *
     * @param is InputStream bytes of keyring file
     * @return an instance of KeyringImpl
     */
    public static synchronized Keyring getInstance(InputStream is, String aFilename)
    {
        // Unlike getInstance(File), this always builds a new instance from the stream and replaces
        // the singleton, so a later getInstance(File) returns this stream-backed keyring.
        try {
            gInstance = new KeyringImpl(null, is, aFilename);
        }
        catch(Exception e)
        {
            oLog.error("Problem reading keyring file: "+e.getMessage());
            gInstance = new KeyringImpl();
        }

        return gInstance;
    }

    /***********************************
     * 
     * module main()
     *      Usage: KeyringImpl <keyring file> <belvarex.xml file> <deployment directory> [BIX]
     */
    public static void main(String[] args) {
        // Loads settings from the given XML, opens the keyring, checks or sets the update
        // password, prompts for credentials for each configured database and optionally the BIX
        // account, then saves if anything changed.
        try
        {
            String pathKeyring, pathXML, pathDeploy;

            // Fewer than three arguments print the usage and exit with status 1; a fifth or later
            // argument is ignored.
            if (args.length < 3)
            {
                System.out.println("Must supply the following three parameters:");
                System.out.println("\tfull filespec of the belvarex.keyring file");
                System.out.println("\tfull filespec of the belvarex.xml file");
                System.out.println("\tfull path to the BelvaRex deployment directory");
                System.out.println("\tKeyword BIX for encrypting PRPC password for BIX Extracts");
                System.exit(1);
            }
            else if(args.length > 4)
            { System.out.println("First four parameters used, excess ignored"); }

            pathKeyring = ConfigFinder.normalizeFileSpec(args[0]);
            pathXML = ConfigFinder.normalizeFileSpec(args[1]);
            pathDeploy = ConfigFinder.normalizeFileSpec(args[2]);

            // The configuration path and silent-initialization flag are set before the first
            // settings lookup, which happens on the next line.
            System.setProperty("belvarex.initialize", "silent");
            System.setProperty("belvarex.config", pathXML);
            String filePrefix = PREngineProvider.getExec().getSettings().getSetting("identification/keyringprefix", "belvarex");
            // Points the <prefix>.keyring property at the keyring file named on the command line.
            System.setProperty(filePrefix + ".keyring",pathKeyring);

            File authFile = new File(pathKeyring);
            PREngineProvider.getExec().getSettings().setPaths(pathDeploy,null,false);

            KeyringImpl auth = KeyringImpl.getInstance(authFile);
            // A null mFile means getInstance fell back to the empty default instance because
            // reading failed, so there would be no file to save to.
            if (auth.mFile == null)
            {
                System.out.println("Unable to read keyring file: " + pathKeyring);
                System.exit(1);
            }

            // deal with update password
            System.out.print("Enter update password: ");
            char[] passchars = null;
            try {
                passchars = readPassword(System.in);
            } catch (IOException ioe) {
                System.out.println("Error reading password");
                oLog.error(ioe);
                System.exit(1);
            }
            // readPassword returns null for an empty line, which becomes an empty password here;
            // input is trimmed, so leading and trailing spaces never form part of a password.
            String password = (passchars == null) ? "" : String.valueOf(passchars).trim();

            // A new or unreadable keyring takes the entered text as its update password; an
            // existing one must match the stored digest, or the tool exits without changes.
            if(auth.isNewFile())
            {
                auth.setUpdatePassword(password);
            }
            else if(auth.verifyUpdatePassword(password) == false)
            {
                System.out.println("Incorrect password supplied, update not permitted");
                System.exit(1);
            }

            // check for database names defined
            SortedSet dbNames = PREngineProvider.getExec().getSettings().getNextLevelKeys("database/databases/");

            // Database names come from the keys under database/databases/ in the XML; with none
            // the tool exits before anything is saved.
            if(dbNames.size() > 0)
            {
                java.util.Iterator itr = dbNames.iterator();
                while(itr.hasNext())
                {
                    String dbName = (String) itr.next();
                    String url = PREngineProvider.getExec().getSettings().getSetting(StringUtils.concat(2,"database/databases/",dbName,"/url"),"");
                    String un = PREngineProvider.getExec().getSettings().getSetting(StringUtils.concat(2,"database/databases/",dbName,"/username"),"");
                    String pw = PREngineProvider.getExec().getSettings().getSetting(StringUtils.concat(2,"database/databases/",dbName,"/password"),"");

                    // The XML values are printed, password included, as a reference while the
                    // operator enters keyring values.
                    System.out.println("Database '"+dbName+"' has url: "+url);
                    System.out.println("belvarex.xml username: "+un);
                    System.out.println("belvarex.xml password: "+pw);
                    char[] keyringUsername = null;
                    char[] keyringPassword = null;

                    System.out.println("supply value or blank to leave unchanged or REMOVE to remove value from keyring");

                    System.out.print("Enter keyring username: ");
                    try {
                        keyringUsername = readPassword(System.in);
                    } catch (IOException ioe) {
                        System.out.println("Error reading username");
                        oLog.error(ioe);
                        System.exit(1);
                    }

                    System.out.print("Enter keyring password: ");
                    try {
                        keyringPassword = readPassword(System.in);
                    } catch (IOException ioe) {
                        System.out.println("Error reading password");
                        oLog.error(ioe);
                        System.exit(1);
                    }

                    String keyUN = (keyringUsername == null) ? "" : String.valueOf(keyringUsername).trim();
                    String keyPW = (keyringPassword == null) ? "" : String.valueOf(keyringPassword).trim();

                    // Blank for both leaves the entry untouched. Any non-REMOVE value adds the
                    // entry with only the fields given, replacing the old map: entering only a
                    // password for a database that stored {username, password} leaves {password}.
                    // REMOVE deletes the entry only when the other field is blank or also REMOVE.
                    if((keyUN.length() > 0) || (keyPW.length() > 0))
                    {
                        boolean setInfo = false;
                        boolean removeInfo = false;

                        Map info = new HashMap(5);

                        if(keyUN.length() > 0)
                        {
                            if("REMOVE".equals(keyUN))
                            { removeInfo = true; }
                            else
                            {
                                info.put("username",keyUN);
                                setInfo = true;
                            }
                        }

                        if(keyPW.length() > 0)
                        {
                            if("REMOVE".equals(keyPW))
                            { removeInfo = true; }
                            else
                            {
                                info.put("password",keyPW);
                                setInfo = true;
                            }
                        }

                        if(setInfo == true)
                        { auth.addAuthorizationInfo("/database/databases",dbName,info); }
                        else if(removeInfo == true)
                        { auth.removeAuthorizationInfo("/database/databases",dbName); }
                    }
                }
            }
            else
            {
                System.out.println("No database entries defined in belvarex.xml");
                System.exit(1);
            }

            // BIX password
            if (args.length > 3 && args[3].equalsIgnoreCase("BIX"))
            {
                // Only runs when a fourth argument equals BIX in any letter case; the prompts
                // follow the same blank, value or REMOVE rules as the database loop.
                char[] keyringUsername = null;
                char[] bixKeyringPassword = null;

                System.out.println("supply value or blank to leave unchanged or REMOVE to remove value from keyring");

                System.out.print("Enter bix username: ");
                try	{
                    keyringUsername = readPassword(System.in);
                } catch (IOException ioe)	{
                    System.out.println("Error reading username");
                    oLog.error(ioe);
                    System.exit(1);
                }

                System.out.print("Enter bix password: ");
                try	{
                    bixKeyringPassword = readPassword(System.in);
                } catch (IOException ioe) {
                    System.out.println("Error reading password");
                    oLog.error(ioe);
                    System.exit(1);
                }

                String keyUN = (keyringUsername == null) ? "" : String.valueOf(keyringUsername).trim();
                String keyPW = (bixKeyringPassword == null) ? "" : String.valueOf(bixKeyringPassword).trim();

                if((keyUN.length() > 0) || (keyPW.length() > 0))
                {
                    boolean setInfo = false;
                    boolean removeInfo = false;

                    Map info = new HashMap(5);

                    if(keyUN.length() > 0)
                    {
                        if("REMOVE".equals(keyUN))
                        { removeInfo = true; }
                        else
                        {
                            info.put("username",keyUN);
                            setInfo = true;
                        }
                    }

                    if(keyPW.length() > 0)
                    {
                        if("REMOVE".equals(keyPW))
                        { removeInfo = true; }
                        else
                        {
                            info.put("bixPassword",keyPW);
                            setInfo = true;
                        }
                    }

                    if(setInfo == true)
                    {
                        // The path includes the entered username, so a different username creates
                        // a separate /bix entry instead of replacing the old one; the password is
                        // stored under bixPassword.
                        auth.addAuthorizationInfo("/bix/" + keyUN,"PRPC",info);
                    }
                    else if(removeInfo == true)
                    {
                        // Removal targets the /bix path built from the username entered at this
                        // prompt.
                        auth.removeAuthorizationInfo("/bix/" + keyUN,"PRPC");
                    }
                }
            }

            // A new keyring always counts as changed, since setting its update password marks it,
            // so it is written even when no credentials were entered.
            if(auth.isSaveRequired()) {

                auth.save();
                System.out.println("Updated keyring file saved to: " + auth.getFilePath());
            }
        }
        catch(PRRuntimeException pre)
        {
            // Only PRRuntimeException is caught here; the message is printed, the error logged,
            // and main then returns normally.
            System.out.println("Error caught while processing keyring file");
            oLog.error(pre);
        }
    }

    /** Reads one line of input as characters, returning null for an empty line. */
    private static char[] readPassword(InputStream in) throws IOException
    {
        char lineBuffer[];
        char buf[];
        // Reads raw bytes and casts each to char, so no charset decoding happens; the line ends at
        // \n, at \r followed by \n or end of stream, or at end of stream.
        buf = lineBuffer = new char[128];
        int room = buf.length;
        int offset = 0;
        int c;

        loop:
        while(true)
        {
            switch(c = in.read())
            {
                case -1:
                case 10: // '\n'
                    break loop;

                case 13: // '\r'
                    // A peeked byte that is not \n is pushed back through a PushbackInputStream so
                    // the next pass of the loop reads it.
                    int c2 = in.read();
                    if(c2 != 10 && c2 != -1)
                    {
                        if(!(in instanceof PushbackInputStream))
                            in = new PushbackInputStream(in);
                        ((PushbackInputStream)in).unread(c2);
                    } else
                    {
                        break loop;
                    }
            }
            // room counts the free slots left. On the 129th character it goes negative and the
            // buffer grows by 128: new length 128+128=256, room 256-128-1=127, because the current
            // character is stored right after. The old buffer is overwritten with spaces so no
            // copy of the text stays in it.
            if(--room < 0)
            {
                buf = new char[offset + 128];
                room = buf.length - offset - 1;
                System.arraycopy(lineBuffer, 0, buf, 0, offset);
                Arrays.fill(lineBuffer, ' ');
                lineBuffer = buf;
            }
            buf[offset++] = (char)c;
        }
        // An empty line yields null, which callers turn into an empty string.
        if(offset == 0)
            return null;
        // The result is an exact-length copy and the working buffer is blanked, so the returned
        // array holds the only remaining copy of the text.
        char ret[] = new char[offset];
        System.arraycopy(buf, 0, ret, 0, offset);
        Arrays.fill(buf, ' ');
        return ret;
    }
}
