/*
 * Keeps a single process-wide keyring that maps a category path and a key to a Map of credentials,
 * and reads and writes it as an encrypted file. A keyring file is one version byte followed by a
 * cipher stream holding two serialized objects: the hashed update password, then the nested
 * Hashtable. getInstance builds the singleton through the private constructor, which opens a file
 * or takes a stream and passes it to load. The mutators set mNeedsSaving, and save writes back
 * only when the keyring came from a File. Each file step runs directly, or inside
 * AccessController.doPrivileged when a security manager is installed. main is a console tool that
 * stores database credentials from the settings in the keyring.
 */
package com.lanritec.belvarex.crypto;

import com.lanritec.belvarex.config.Settings;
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
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.w3c.tools.crypt.Md5;

/**
 * Instances are built only through the two getInstance methods, which keep the result in
 * gInstance, so every caller shares one authorization table, one password digest and one cipher
 * state.
 */
public class KeyringImpl
{
  // Copyright notice field
  public final static String COPYRIGHT = "Copyright (c) 2003-2005  Acme Software Ltd.";

  // Version tracking string
  public final static String VERSION = ModuleVersion.register("$Id: KeyringImpl.java,v 1.7 2006/07/14 17:06:53 devuser Exp $");

  // trace facility set up
  static final LogHelper oLog = new LogHelper(KeyringImpl.class);

  // version number for V4 keyring files
  private static final int KEYRING_V4_VERSION = 1;

  // version number for V5 keyring files
  private static final int KEYRING_V5_VERSION = 2;
  
  // version of keyring file format which will be written
  private static final int KEYRING_DEFAULT_VERSION = KEYRING_V5_VERSION;
  // singleton instance
  private static KeyringImpl gInstance = null;
  
  /** authorization info in a key-value structure.
      This hashtable contains a mapping from path (e.g. /database/databases) to
      a hashtable of mappings from key to info.
   */
  protected Hashtable mAuthorizationInfo = new Hashtable(5);

  /** File we're reading from/writing to. */
  protected File mFile = null;

  /** Name of the file we're reading from/writing to, used in messages.
      If a File object is used, this is that filename.
      If an InputStream is used, this is the supplied stream name, or "(unknown)" if none was given.
   */
  protected String mFilenameForMessages = "";

  /** Password for updating the keyring. */
  protected String mUpdatePassword = "";
  
  /** true if the auth info has changed and needs saving. */
  protected boolean mNeedsSaving = true;

  /** true if we couldn't read an existing file. */
  protected boolean mNewFile = true;
  
  /** tracks the format version of this keyring file. */
  protected int mVersion = KEYRING_DEFAULT_VERSION;
  
  /** format version handled by the currently loaded cipher. */
  protected int mCipherVersion = -1;
  
  /** manages the connection to the encryption features. */
  protected IPRCipher mPRCipher = null;  

  /** private constructor taking no input.
   */
  private KeyringImpl()
  {
  }
  
  /** private constructor reading the keyring from either a file or an input stream.
   */
  private KeyringImpl(File aFile, InputStream aIS, String aFilename)
  {
    // Only one source may be given and passing both is rejected; passing neither leaves an empty
    // keyring with mFile null.
    if ((aFile != null) && (aIS != null))
      throw new CryptographicException("Invalid parameters - only one of file or input stream required");

    InputStream useIS = null;

    // mFile is kept even when the file does not exist yet, so a later save creates it at this
    // location.
    mFile = aFile;
    if (mFile != null)
    {
      mFilenameForMessages = mFile.toString();

      try
      {
        // With a security manager present, the same helper runs as a privileged action, so only
        // this class's permissions are checked for the read.
        if (System.getSecurityManager() == null)
          useIS = _getInputStream_privact(mFile);
        else
          useIS = (InputStream) AccessController.doPrivileged(
            new PrivilegedExceptionAction() {
              public Object run() throws FileNotFoundException
              {
                return _getInputStream_privact(mFile);
              }
            }
          );
      }
      catch (PrivilegedActionException e)
      {
        // A missing file is not an error: the helper returns null for it, and a
        // FileNotFoundException from opening is ignored here and below, so useIS stays null and
        // the keyring starts empty with mNewFile true.
        Throwable cause = e.getCause();
        if (!(cause instanceof FileNotFoundException))
          throw (CryptographicException) cause;
      }
      catch (FileNotFoundException ioEx)
      {
      }
    }
    else
    {
      useIS = aIS;
      mFilenameForMessages = aFilename == null ? "(unknown)" : aFilename;
    }

    // The stream is closed whether load succeeds or throws, including a stream the caller
    // supplied; close failures are ignored so they cannot hide a load exception.
    if (useIS != null)
    {
      try
      {
        load(useIS);
      }
      finally
      {
        try {useIS.close();} catch (Exception ioEx)
        {
        }
        ;
      }
    }
  }

  /** privileged action sub-method for the constructor.
      Opens input stream to connect to given file.

      @param aTarget File to open
      @return an open InputStream, or null if the file doesn't exist
   */
  protected static InputStream _getInputStream_privact(File aTarget) throws FileNotFoundException
  {
    // Returning null instead of throwing lets the constructor treat an absent file as a new
    // keyring.
    if (!aTarget.exists())
      return null;

    InputStream is = new FileInputStream(aTarget);
    return is;
  }


  /** adds the supplied info to authorization info hashtable.
      Adds or overwrites the supplied info in mAuthorizationInfo.

      @param aPath String path identifying the type of info being added
      @param aKey String key which uniquely identifies info in the given category
      @param aInfo new data to add
   */
  public void addAuthorizationInfo(String aPath, String aKey, Map aInfo)
  {
    if ((aPath == null) || (aKey == null) || (aInfo == null))
      throw new PRRuntimeException("addAuthorizationInfo does not accept null parameters");

    // The inner table for a path is created on first use, so a path exists only while it holds at
    // least one key.
    Hashtable keyToInfo = (Hashtable) mAuthorizationInfo.get(aPath);
    if (keyToInfo == null)
    {
      keyToInfo = new Hashtable(5);
      mAuthorizationInfo.put(aPath,keyToInfo);
    }
    // An existing entry under the same key is replaced by the whole new Map, not merged with it.
    keyToInfo.put(aKey,aInfo);
    mNeedsSaving = true;
  }

  /** removes the supplied info from authorization info hashtable.
      Removes the supplied info in mAuthorizationInfo if it exists.

      @param aPath String path identifying the type of info being removed
      @param aKey String key which uniquely identifies info in the given category
   */
  public void removeAuthorizationInfo(String aPath, String aKey)
  {
    // An unknown path returns early without marking a change; when the last key of a path goes,
    // the path is dropped as well, keeping the rule above.
    Hashtable keyToInfo = (Hashtable) mAuthorizationInfo.get(aPath);
    if (keyToInfo == null)
      return;
    keyToInfo.remove(aKey);
    if (keyToInfo.isEmpty())
      mAuthorizationInfo.remove(aPath);
    mNeedsSaving = true;
  }
  
  /** returns the authorization information for the supplied path & key.
      Returns the data found if available, null otherwise.

      @param aPath String path identifying the class of information requested
      @param aKey key which uniquely identifies info in the given category
      @return a Map with information requested, null if not available.
   */
  public Map getAuthorizationInfo(String aPath, String aKey)
  {
    // The stored Map itself is returned, so changes the caller makes to it alter the keyring
    // without setting mNeedsSaving.
    Hashtable keyToInfo = (Hashtable) mAuthorizationInfo.get(aPath);
    if (keyToInfo == null)
      return null;

    return (Map)keyToInfo.get(aKey);
  }

  /** retrieves the crypto provider as needed for file handling.
   */
  protected void getKeyringCipher() throws CryptographicException
  {
    // return immediately if we already have what we need
    if (mPRCipher != null)
      if (mCipherVersion == mVersion)
        return;

    // The check above reuses the cipher only when it was built for the current mVersion, so after
    // a V4 file is loaded, _save_privact's switch to the default version makes this method build a
    // V5 cipher.
    if (mVersion == KEYRING_V4_VERSION)
    {
      // use V4 cipher so that V4 decryption will work
      mPRCipher = new PRCipherV4Keyring();
      mCipherVersion = mVersion;
    }
    else if (mVersion == KEYRING_V5_VERSION)
    {
      // get class name for cipher from settings
      String cipherClassName = Settings.getSetting("crypto/keyringcipherclass","com.lanritec.belvarex.crypto.PRCipherV5Keyring");
      // The class name can be replaced through settings; when the setting is absent,
      // PRCipherV5Keyring is used.
      Class cipherClass = null;

      try
      {
        // Failures to find or instantiate the class are logged or wrapped and turned into
        // CryptographicException, so callers see one exception type for a missing cipher.
        cipherClass = Class.forName(cipherClassName);
      }
      catch(Exception e)
      {
        oLog.error("Unable to load cipher class for keyring",e);
        throw new CryptographicException("No cipher class for keyring");
      }

      try
      {
        // If the configured class is the V4 cipher, mCipherVersion is recorded as V4 while
        // mVersion stays V5, so the reuse check fails and every later call builds a new instance;
        // this value also selects the longer message in _load_privact.
        mPRCipher = (IPRCipher) cipherClass.newInstance();
      }
      catch (InstantiationException e)
      {
        throw new CryptographicException("No cipher class for keyring",e);
      }
      catch (IllegalAccessException e)
      {
        throw new CryptographicException("No cipher class for keyring",e); 
      }

      // V4 ciphers only work with V4 files - mark the cipher so.
      if ("com.lanritec.belvarex.crypto.PRCipherV4Keyring".equals(cipherClassName))
        mCipherVersion = KEYRING_V4_VERSION;
      else
        mCipherVersion = mVersion;
    }
    else
    {
      // this file's format is unknown - forget any cipher currently retained
      mPRCipher = null;
      // -1 matches no file version, so the next call always tries again.
      mCipherVersion = -1;
    }
  }
  
  /** loads all authorization info from the given stream.
   */
  private void load(final InputStream is) throws CryptographicException
  {
    // Only CryptographicException causes are rethrown; any other exception wrapped by the
    // privileged action is logged, and the keyring stays as it was.
    try
    {
      if (System.getSecurityManager() == null)
        _load_privact(is);
      else
        AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            public Object run() throws CryptographicException
            {
              _load_privact(is);
              return null;
            }
          }
        );
    }
    catch (PrivilegedActionException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof CryptographicException)
        throw (CryptographicException) cause;
      else
      {
        oLog.error("Problem loading KeyringImpl", cause);
      }
    }
  }

  /** privileged action sub-method for load.
      Actually loads a keyring from specific handle.

      @param aInput InputStream from which the keyring will be read.
   */
  protected void _load_privact(InputStream aInput) throws CryptographicException
  {
    try
    {
      // The first byte is the format version. An empty stream gives -1, and returning here leaves
      // the keyring empty with mNewFile still true. A first byte of 2, for example, selects the V5
      // branch in getKeyringCipher.
      mVersion = aInput.read();
      if (mVersion == -1)
        return;
      
      getKeyringCipher();
      
      // An unknown version byte, say 7, leaves mPRCipher null, so the content is skipped and the
      // keyring is treated as new: main then sets a fresh update password, and save rewrites the
      // file in the default format.
      if (mPRCipher == null)
      {
        oLog.error("Unrecognized format for KeyringImpl, please recreate");
        mNeedsSaving = true;
        mNewFile = true;
      }
      else
      {
        // Decryption starts just after the version byte, and the objects must be read in the order
        // _save_privact writes them: the password digest first, then the table.
        CipherInputStream cis = mPRCipher.getInputStream(aInput);
        ObjectInputStream ois = new ObjectInputStream(cis);
        try
        {
          mUpdatePassword = (String) ois.readObject();
          // On success the loaded table replaces the current one entirely.
          mAuthorizationInfo = (Hashtable) ois.readObject();
        }
        finally
        {
          ois.close();
        }
        // mNewFile is cleared only after both objects are read, so isNewFile stays true for any
        // failed or skipped load.
        mNewFile = false;
      } 
    }
    catch (IOException e)
    {
      // A StreamCorruptedException from the object stream is reported as a decryption-key problem;
      // the message also names the crypto provider when a V4 cipher was in use.
      if (e instanceof StreamCorruptedException)
      {
        if (mCipherVersion == KEYRING_V4_VERSION)
          throw new CryptographicException("Unable to read keyring file - bad decryption key or different crypto provider: "
                                            + mFilenameForMessages,
                                           e);
        else
          throw new CryptographicException("Unable to read keyring file - bad decryption key: "
                                            + mFilenameForMessages,
                                           e);
      }
      else
        throw new CryptographicException("unable to read KeyringImpl: " + mFilenameForMessages,e);
    }
    catch (ClassNotFoundException e)
    {
      // Raised when the serialized data refers to a class that cannot be loaded here.
      throw new CryptographicException("unable to read KeyringImpl: " + mFilenameForMessages,e);
    }
  }

  /** Saves an encrypted version of the current authorization info.
      Note this saves to the file supplied when the keyring was created.
      If input streams were used for input nothing is saved.
   */
  public void save() throws CryptographicException
  {
    // Nothing is written when there are no pending changes or no backing file, so keyrings read
    // from a stream or URL never save through this method. mNeedsSaving starts true and load does
    // not clear it, so the first save after loading always rewrites the file.
    if (!mNeedsSaving)
      return;
    if (mFile == null)
      return;

    try
    {
      if (System.getSecurityManager() == null)
        _saveDefaultFile_privact(mFile);
      else
        AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            public Object run() throws CryptographicException
            {
              _saveDefaultFile_privact(mFile);
              return null;
            }
          }
        );
    }
    catch (PrivilegedActionException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof CryptographicException)
        throw (CryptographicException) cause;
      else
      {
        oLog.error("Problem saving KeyringImpl", cause);
      }
    }
    finally
    {
      // The flag is cleared in finally, so after a failed write isSaveRequired reports false until
      // another change is made.
      mNeedsSaving = false;
    }
  }

  /** Subroutine to save to the default file.
      Exists so we can use doPrivileged.
   */
  protected void _saveDefaultFile_privact(File aHandle) throws CryptographicException
  {
    try
    {
      // The old file is deleted and recreated, then save(OutputStream) writes the content and
      // closes the stream.
      aHandle.delete();
      aHandle.createNewFile();
      OutputStream os = new FileOutputStream(aHandle);
      // This call runs while mNeedsSaving is still true, because save() clears the flag only in
      // its own finally after this returns.
      save(os);
    }
    catch (IOException e)
    {
      throw new CryptographicException("unable to write KeyringImpl " + mFilenameForMessages,e);
    }
  }

  /** Saves an encrypted version of the current authorization info.

      @param os the stream to which to save
   */
  public void save(final OutputStream os) throws CryptographicException
  {
    // As in save(), nothing is written when nothing changed or no stream is given, and the stream
    // is then left open.
    if (!mNeedsSaving)
      return;
    if (os == null)
      return;

    try
    {
      if (System.getSecurityManager() == null)
        _save_privact(os);
      else
        AccessController.doPrivileged(
          new PrivilegedExceptionAction()
          {
            public Object run() throws CryptographicException
            {
              _save_privact(os);
              return null;
            }
          }
        );
    }
    catch (PrivilegedActionException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof CryptographicException)
        throw (CryptographicException) cause;
      else
      {
        oLog.error("Problem saving KeyringImpl", cause);
      }
    }
    finally
    {
      // As in save(), the flag is cleared even when writing failed.
      mNeedsSaving = false;
    }
  }

  /** privileged action sub-method for save(OutputStream).
      Actually saves keys to the given stream, then closes it.

      @param aTarget OutputStream to which to save keyring data.
   */
  protected void _save_privact(OutputStream aTarget) throws CryptographicException
  {
    try
    {
      // Always save using the default keyring file format.
      mVersion = KEYRING_DEFAULT_VERSION;
      
      // retrieve the cipher for saving.
      getKeyringCipher();
       
      // now write the actual data
      aTarget.write(mVersion);
      // The version byte goes out unencrypted, before the cipher stream wraps aTarget, to match
      // the single read() in _load_privact; write(int) keeps only the low eight bits, which is
      // enough for versions 1 and 2.
      CipherOutputStream cos = mPRCipher.getOutputStream(aTarget);
      ObjectOutputStream oos = new ObjectOutputStream(cos);
      try
      {
        oos.writeObject(mUpdatePassword);
        oos.writeObject(mAuthorizationInfo);
      }
      finally
      {
        // Closing the object stream also closes the cipher stream, which completes the final
        // cipher block and closes aTarget; the close in finally below covers paths that never
        // reach this point.
        oos.close();
      }
    }
    catch (IOException e)
    {
      throw new CryptographicException("unable to write KeyringImpl " + mFilenameForMessages,e);
    }
    finally
    {
      try {aTarget.close();} catch (Exception ioEx) {};
    }
  }

  /** Sets the stored update password to the given value.
      Sets mUpdatePassword to be the MD5 hash of the supplied password.

      @param newValue String new password value.
   */
  public void setUpdatePassword(String newValue)
  {
    // Only the digest string is kept and later serialized into the file, never the plain password.
    Md5 hash = new Md5(newValue);
    hash.processString();
    mUpdatePassword = hash.getStringDigest();
    mNeedsSaving = true;
  }

  /** Returns true if the supplied password is the update password, false otherwise.
      Computes the MD5 hash of supplied string, and compares that hash to
      the value stored in mUpdatePassword, returns the comparison result.

      @param checkValue string to compare to stored value.
   */
  public boolean verifyUpdatePassword(String checkValue)
  {
    Md5 hash = new Md5(checkValue);
    hash.processString();
    // Both sides come from the same Md5 steps, so the same input string always matches its stored
    // digest.
    return mUpdatePassword.equals(hash.getStringDigest());
  }

  /** Returns true if keyring file was new, or false if it was read for an existing file */
  public boolean isNewFile()
  {
    // Stays true until a load reads both objects from an existing file.
    return mNewFile;
  }

  /** Returns value of mNeedsSaving. */
  public boolean isSaveRequired()
  {
    // Starts true on every instance and is cleared only by save, so a freshly loaded keyring also
    // reports true.
    return mNeedsSaving;
  }

  /** Returns the underlying file spec for this keyring.
      If this uses input streams instead the returned string will be "".
   */
  public String getFilePath()
  {
    if (mFile == null)
      return "";

    // Same privileged pattern as the file reads, because resolving the path touches the file
    // system.
    if (System.getSecurityManager() == null)
      return _getPathInfo_privact(mFile);
    else
      return (String) AccessController.doPrivileged(
        new PrivilegedAction() {
          public Object run()
          {
            return _getPathInfo_privact(mFile);
          }
        }
      );
  }

  /** privileged action sub-method for getFilePath.
      Tries to create canonical spec, if that fails uses absolute spec.

      @param aHandle File for which to get path info.
   */
  protected static String _getPathInfo_privact(File aHandle)
  {
    try
    {
      // getCanonicalPath can throw IOException when resolving fails; the absolute path needs no
      // resolution and serves as the fallback.
      return aHandle.getCanonicalPath();
    }
    catch (IOException e)
    {
      return aHandle.getAbsolutePath();
    }
  }



  /** returns an instance of the singleton for normal processing.
   *  If no file is given the keyring is searched for as a URL.
   */
  public static synchronized KeyringImpl getInstance(File aFile)
  {
    // The first call wins: later calls return the existing instance and ignore aFile, even when it
    // names a different file.
    if (gInstance != null)
      return gInstance;

    // Determine correct filename/urlname to search for
    String filePrefix = Settings.getSetting("identification/keyringprefix","belvarex");
    File authFile = aFile;
    InputStream is = null;
    String streamName = null;
    
    if (authFile == null)
    {
      // With no file, the keyring is found by name: the default prefix "belvarex" gives
      // "belvarex.keyring". The URL that is found is opened as a stream, so save() cannot write
      // back to it. If no URL is found or opening fails, is stays null and an empty keyring is
      // built.
      URL authURL = ConfigFinder.searchURL(filePrefix + ".keyring",filePrefix,"keyring","KeyringImpl keyring");
      if (authURL != null)
      {
        streamName = authURL.toString();
        try
        {
          is = authURL.openStream();
        }
        catch (IOException e)
        {
          oLog.error("Problem opening keyring as stream: " + streamName, e);
        }
      }
    }

    try
    {
      // Any exception while reading, such as a bad decryption key, is logged and replaced by an
      // empty keyring with mFile null; main relies on that to detect an unreadable file.
      gInstance = new KeyringImpl(authFile,is,streamName);
    }
    catch (Exception e)
    {
      oLog.error("Problem reading keyring file: " + e.getMessage());
      gInstance = new KeyringImpl();
    }
    return gInstance;
  }

  /** replaces the singleton with one read from the given stream and returns it.
   */
  public static synchronized KeyringImpl getInstance(InputStream is, String aFilename)
  {
    try
    {
      // Unlike the File overload, this always replaces the singleton, so references obtained
      // earlier keep pointing at the old instance.
      gInstance = new KeyringImpl(null,is,aFilename);
    }
    catch (Exception e)
    {
      oLog.error("Problem reading keyring file: " + e.getMessage());
      gInstance = new KeyringImpl();
    }
    return gInstance;
  }

  /** Command-line interface.
      Extracts username/password combos for resources in belvarex.xml and writes them into the keyring file.
      Initializes settings without connecting to any resources.

      @param args arguments to use for this run.  Note args[0-2] are used.
   */
  public static void main(String[] args)
  {
    try
    {
      String belvarexFileSpecPath = null;
      String newKeyringFileSpecPath = null;
      String deployRootPath = null;

      // Exactly three arguments are used, in order: keyring path, configuration file path and
      // deployment root.
      if (args.length < 3)
      {
        System.out.println("Must supply the following three parameters:");
        System.out.println("\tfull filespec of the belvarex.keyring file");
        System.out.println("\tfull filespec of the belvarex.xml file");
        System.out.println("\tfull path to the BelvaRex deployment directory");
        System.exit(1);
      }
      else if (args.length > 3)
        System.out.println("First three parameters used, excess ignored");

      // extract and initialize the file specs to use
      newKeyringFileSpecPath = ConfigFinder.normalizeFileSpec(args[0]);
      belvarexFileSpecPath = ConfigFinder.normalizeFileSpec(args[1]);
      deployRootPath = ConfigFinder.normalizeFileSpec(args[2]);

      // These system properties are set before the first Settings lookup, so the configuration
      // file comes from the arguments; the prefix read next then registers the keyring path under
      // prefix plus ".keyring".
      System.setProperty("belvarex.initialize","silent");

      /** override the belvarex.xml path and keyring filename with user-supplied values */
      System.setProperty("belvarex.configuration",belvarexFileSpecPath);
      String filePrefix = Settings.getSetting("identification/keyringprefix","belvarex");
      System.setProperty(filePrefix + ".keyring",newKeyringFileSpecPath);
      File authFile = new File(newKeyringFileSpecPath);

      // preliminary initialization
      Settings.setPaths(deployRootPath,null,false);
      // getInstance falls back to an instance without mFile only when reading fails; a missing
      // file still passes, because the constructor keeps mFile for a new keyring.
      KeyringImpl auth = KeyringImpl.getInstance(authFile);
      if (auth.mFile == null)
      {
        System.out.println("Unable to read keyring file: " + newKeyringFileSpecPath);
        System.exit(1);
      }

      // check password!
      System.out.print("Enter update password: ");
      char[] passchars = null;
      try
      {
        passchars = KeyringImpl.readPassword(System.in);
      }
      catch (IOException e)
      {
        System.out.println("Error reading password");
        e.printStackTrace();
        System.exit(1);
      }
      // Input is trimmed, and the null returned for an empty line or end of input counts as an
      // empty password.
      String password = (passchars == null) ? "" : String.valueOf(passchars).trim();

      // A new keyring, or one with an unknown format, takes the typed password as its update
      // password; an existing one must match it before any change.
      if (auth.isNewFile())
      {
        auth.setUpdatePassword(password);
      }
      else if (!auth.verifyUpdatePassword(password))
      {
        System.out.println("Incorrect password supplied, update not permitted");
        System.exit(1);
      }

      // loop through pega settings to find databases to fill in!
      SortedSet dbNames = Settings.getNextLevelKeys("database/databases/");
      // Each database under "database/databases/" is prompted in sorted order; the values from the
      // configuration file are only shown, never copied into the keyring.
      if (dbNames.size() > 0)
      {
        for (Iterator itr = dbNames.iterator(); itr.hasNext(); )
        {
          String dbName = (String) itr.next();
          String url = Settings.getSetting(StringUtils.concat(2,"database/databases/",dbName,"/url"),"");
          String un = Settings.getSetting(StringUtils.concat(2,"database/databases/",dbName,"/username"),"");
          String pw = Settings.getSetting(StringUtils.concat(2,"database/databases/",dbName,"/password"),"");
          System.out.println("Database '" + dbName + "' has url: " + url);
          System.out.println("belvarex.xml username: " + un);
          System.out.println("belvarex.xml password: " + pw);

          char[] keyringUsername = null;
          char[] keyringPassword = null;

          System.out.println("supply value or blank to leave unchanged or REMOVE to remove value from keyring");
          System.out.print("Enter keyring username: ");
          try
          {
            keyringUsername = KeyringImpl.readPassword(System.in);
          }
          catch (IOException e)
          {
            System.out.println("Error reading username");
            e.printStackTrace();
            System.exit(1);
          }
          System.out.print("Enter keyring password: ");
          try
          {
            keyringPassword = KeyringImpl.readPassword(System.in);
          }
          catch (IOException e)
          {
            System.out.println("Error reading password");
            e.printStackTrace();
            System.exit(1);
          }

          String keyUN = (keyringUsername == null) ? "" : String.valueOf(keyringUsername).trim();
          String keyPW = (keyringPassword == null) ? "" : String.valueOf(keyringPassword).trim();
          // Leaving both prompts blank leaves the entry untouched.
          if ((keyUN.length() > 0) || (keyPW.length() > 0))
          {
            boolean setInfo = false;
            boolean removeInfo = false;
            Map info = new HashMap(5);
            
            if (keyUN.length() > 0)
            {
              if ("REMOVE".equals(keyUN))
              {
                removeInfo = true;
              }
              else
              {
                info.put("username",keyUN);
                setInfo = true;
              }
            }
            if (keyPW.length() > 0)
            {
              if ("REMOVE".equals(keyPW))
              {
                removeInfo = true;
              }
              else
              {
                info.put("password",keyPW);
                setInfo = true;
              }
            }
            // A value wins over REMOVE. A username of REMOVE with password "pw1" stores a Map
            // holding only the password, and since addAuthorizationInfo replaces the entry, the
            // old username is dropped too. REMOVE takes effect only when the other field is blank
            // or also REMOVE.
            if (setInfo)
              auth.addAuthorizationInfo("/database/databases",dbName,info);
            else if (removeInfo)
              auth.removeAuthorizationInfo("/database/databases",dbName);
          }
        }
      }
      else
      {
        System.out.println("No database entries defined in belvarex.xml");
        System.exit(1);
      }

      // Because mNeedsSaving starts true, this branch runs even when no entry changed.
      if (auth.isSaveRequired())
      {
        auth.save();
        System.out.println("Updated keyring file saved to: " + auth.getFilePath());
      }
    }
    catch (PRRuntimeException e)
    {
      // Only PRRuntimeException is handled here; other runtime exceptions propagate out of main.
      System.out.println("Error caught while processing keyring file");
      e.printStackTrace();
    }
  }

  /** Read a password from an {@link InputStream}. Since there is no portable way
      to read a password from the console in Java, we just read characters from the input stream until 
      either the end of the line is reached or the end of the input stream.
      The characters are read into a buffer and then copied into a char array. 
      @return The password read or {@code null}, if there are no more characters
      available.
   */
  private static char[] readPassword(InputStream in) throws IOException
  {
    // Bytes are read one at a time and each is cast straight to char, so multi-byte encodings are
    // not decoded.
    final int growby = 128;
    char[] lineBuffer;
    char[] buf = lineBuffer = new char[growby];

    int room = buf.length;
    int offset = 0;
    int read;

    loop:
    while (true)
    {
      read = in.read();
      switch (read)
      {
        // End of input and "\n" end the line; "\r" ends it when followed by "\n" or by end of
        // input.
        case -1:
        case '\n':
          break loop;
        case '\r':
          int c2 = in.read();
          if ((c2 == '\n') || (c2 == -1))
          {
            break loop;
          }
          else
          {
            // For a lone "\r" followed by another byte, that byte is pushed back through a
            // PushbackInputStream wrapped once around the local reference, and the "\r" itself is
            // stored. For example, "a\rb\n" returns the three chars a, \r and b.
            if (!(in instanceof PushbackInputStream))
            {
              in = new PushbackInputStream(in);
            }
            ((PushbackInputStream)in).unread(c2);
          }
          break;
            default:
          break;
      } // end switch
      // room counts free slots. After 128 chars, the 129th makes room -1, so a 256-char buffer is
      // made and room becomes 256-128-1 = 127, allowing for the char stored next; the old buffer
      // is overwritten with spaces.
      if (--room < 0)
      {
        buf = new char[offset + growby];
        room = buf.length - offset - 1;
        System.arraycopy(lineBuffer,0,buf,0,offset);
        Arrays.fill(lineBuffer,' ');
        lineBuffer = buf;
      }
      buf[offset++] = (char)read;
    }
    // An empty line and immediate end of input both return null, which the callers treat as empty.
    if (offset == 0)
      return null;
    // The result is sized exactly, and the working buffer is blanked so the typed characters do
    // not stay in memory there.
    char[] ret = new char[offset];
    System.arraycopy(buf,0,ret,0,offset);
    Arrays.fill(buf,' ');
    return ret;
  }
}
