package com.lanritec.belvarex.deploy.internal.archive;

import com.google.common.io.ByteStreams;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.ParUtils;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.util.NativeFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRFileHolder;
import com.lanritec.belvarex.deploy.internal.util.PRIOUtils;
import com.lanritec.belvarex.deploy.internal.util.SystemManagementUtils;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.FileHolder;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRFileUtil;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.util.CheckedExceptionInStreamHelper;
import com.lanritec.belvarex.util.PRFileInternal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * This class is the internal implementation of the Par Utilities - it implements
 * the published interface, ParUtils.
 */
public class ParUtilsImpl implements ParUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: ParUtilsImpl.java 206967 2016-08-04 21:11:51Z jdoe $");

  // Initialize the ArchiveUtility logger
  protected static final LogHelper oLog = new LogHelper(ParUtilsImpl.class);

  // Start with no directory defined
  private static File gStageDir = null;
  // The singleton
  private static ParUtilsImpl singleton = null;

  /**
   * The setting to enable global DB tracing
   */
  private static final String DUMPSTATS_SETTING = "database/dumpstats";


  /**
   * Hide the constructor, enabling getInstance()
   */
  private ParUtilsImpl()
  {
  }

  /**
   * Returns the shared instance, creating it on first use.
   */
  public static ParUtilsImpl getInstance()
  {
    if (singleton == null)
    {
      singleton = new ParUtilsImpl();
    }
    return singleton;
  }


  /**
   * Sets the directory deployment files are staged
   *
   * @param aTempDirectory - directory where temporary staging files and folders go
   */
  public final void setStageDirectoryNoEngine(String aTempDirectory)
  {
    // Unlike setStageDirectory, this ignores any directory already set and always reinitializes,
    // clearing the previous contents.
    gStageDir = new File(aTempDirectory, "RuleMgmt/");
    oLog.infoForced("Setting archive staging directory: " + gStageDir.getAbsolutePath());
    initStageDirectory();
  }

  /**
   * Sets the directory deployment files are staged
   *
   * @param aTempDirectory - directory where temporary staging files and folders go
   * @param aInitEngine    - whether to init the batch engine
   */
  @Override
  public final void setStageDirectory(String aTempDirectory, boolean aInitEngine)
  {
    // Set the staging directory
    setStageDirectory(aTempDirectory);

    if (aInitEngine)
    {
      initEngineForVfs();
    }
  }

  /**
   * Sets the directory deployment files are staged
   *
   * @param aTempDirectory - directory where temporary staging files and folders go
   */
  @Override
  public void setStageDirectory(String aTempDirectory)
  {
    // If we've already set directory, exit
    if (gStageDir != null)
    {
      return;
    }

    // The explicittempdir setting takes precedence over the directory passed in, which serves as
    // the default.
    String tempDir = PREngineProvider.getExec().getSettings().getFSSetting("initialization/explicittempdir", aTempDirectory, true, false);
    // Populate a map with the settings used by the storage manager.

    java.util.HashMap<String, String> hmStorageConfig = new java.util.HashMap<String, String>();
    hmStorageConfig.putAll(PREngineProvider.getExec().getSettings().getSettingsStartingWith(null));

    // Global DB trace statistics are switched off while the FileStorageManager initializes.
    boolean isGlobalDBTraceEnabled = PREngineProvider.getExec().getSettings().getAsBoolean(DUMPSTATS_SETTING, false);

    // The dumpstats setting is turned off only while the storage manager initializes. The finally
    // block restores it and re-enables global tracing even if init throws.
    try
    {
      if (isGlobalDBTraceEnabled)
      {
        // This runs only when tracing was on, so a disabled setting is never changed.
        PREngineProvider.getExec().getSettings().setSetting(DUMPSTATS_SETTING, String.valueOf(Boolean.FALSE));
      }

      boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
      FileStorageManager.init(hmStorageConfig, tempDir, isMT);

    } finally
    {
      if (isGlobalDBTraceEnabled)
      {
        String traveEvents = PREngineProvider.getExec().getSettings().getSetting("database/traceevents");
        String dumpStackTrace = PREngineProvider.getExec().getSettings().getSetting("database/dumpstacktrace");
        PREngineProvider.getMon().getGlobalDBTraceUtil().enableGlobalDBTrace(traveEvents, dumpStackTrace);
        PREngineProvider.getExec().getSettings().setSetting(DUMPSTATS_SETTING, String.valueOf(isGlobalDBTraceEnabled));
      }
    }

    String sConfigOverride = PREngineProvider.getExec().getSettings().getSetting("/rulemgmt/stagedir");
    // A configured override is used exactly as given, without the "RuleMgmt" suffix added to the
    // temp directory.
    gStageDir = new File((sConfigOverride == null ? tempDir + "/RuleMgmt/" : sConfigOverride));
    oLog.infoForced("Setting archive staging directory: " + gStageDir.getAbsolutePath());

    // Initializing the directory deletes whatever an earlier run left under it.
    initStageDirectory();
  } // setStageDirectory

  /**
   * Requires gStageDir to be set. A non-directory at that path, or a failed mkdirs, throws.
   */
  private void initStageDirectory()
  {

    // Check for an existing directory
    if (gStageDir.exists())
    {
      // Not a directory?
      if (!gStageDir.isDirectory())
      {
        throw new PRRuntimeException("Unable to initialize raw filesystem access in " + gStageDir.getAbsolutePath());
      } // if

      // It exists and is a directory, so clear it out
      deleteEntireStagingDirectory();

    } // if

    // Directory does not exist - create it
    if (!gStageDir.exists())
    {
      if (!gStageDir.mkdirs())
      {
        throw new PRRuntimeException("Unable to initialize raw filesystem access in " + gStageDir.getAbsolutePath());
      } // if
    } // if
  } // initStageDirectory



  /**
   * Returns the directory where staged files go.
   * <p>
   * This directory is unique to the current requestor.
   *
   * @return returns directory deployment files are staged
   */
  public File getStageDirectory()
  {
    // Figure out who made the request
    String requestorID = "external";
    // Requests made outside a BelvaRex thread all share the "external" subfolder.
    PRThread thread = ThreadContainer.get();
    if (null != thread)
    {
      requestorID = thread.getRequestor().getId();
    } // if

    File subDir = new File(gStageDir, requestorID);
    if (!subDir.exists())
    {
      // The result of mkdirs is not checked, so callers may get a path that does not exist.
      subDir.mkdirs();
    }

    return subDir;
  } // getStageDirectory

  /**
   * Deletes the current requestor's staging directory
   */
  public void deleteStagingDirectory()
  {
    // Only the current requestor's subfolder is removed. Other requestors' staging folders are
    // untouched.
    if (!PREngineProvider.getExec().getOSFileUtils().deleteDirectory(getStageDirectory(), true))
    {
      // Issue warning that we can't delete the autogenerated directory
      String logStatement = SystemManagementUtils.maskRuleMgmtDirectory("Unable to delete archive staging directory: " + getStageDirectory().getAbsolutePath());
      oLog.warnForced(logStatement);
    } // if
  } // deleteStagingDirectory

  private void deleteEntireStagingDirectory()
  {
    if (!PREngineProvider.getExec().getOSFileUtils().deleteDirectory(gStageDir, true))
    {
      // Issue warning that we can't delete the autogenerated directory
      String logStatement = SystemManagementUtils.maskRuleMgmtDirectory("Unable to delete entire archive staging directory: " + gStageDir.getAbsolutePath());
      oLog.warnForced(logStatement);
    } // if
  } // deleteEntireStagingDirectory

  /**
   * Starts the engine.
   *
   * @deprecated Calling this method directly is not recommended, just call {@link #ensureEngineStarted()} to ensure the engine is started.
   */
  @Override
  @Deprecated
  public void initEngineForVfs()
  {
    boolean bEngineOK = false;

    String msg = "";
    try
    {
      int nStartResult = BelvaRex.getEngine().startEngine();

      // Start result codes 0 and 1 both count as a running engine. Any other code is reported but
      // not thrown.
      bEngineOK = (nStartResult == 1) || (nStartResult == 0);
    } catch (Throwable thr)
    {
      msg = thr.getMessage();
      oLog.error(thr);
      bEngineOK = false;
    }
    if (!bEngineOK)
    {
      System.out.println("Unable to Start BelvaRex: " + msg);
    } // if

  } // initEngineForVfs

  /**
   * Ensure the engine is started. If starting it fails an exception occurs.
   *
   * @return true if the engine is started
   */
  @Override
  public boolean ensureEngineStarted()
  {
    boolean bEngineOK = false;
    try
    {
      int nStartResult = BelvaRex.getEngine().startEngine();

      // Non-zero results other than 1 return false, while any Throwable is rethrown as a
      // RuntimeException.
      bEngineOK = (nStartResult == 1) || (nStartResult == 0);
    } catch (Throwable thr)
    {
      throw new RuntimeException("Unable to Start BelvaRex", thr);
    }
    return bEngineOK;
  } // ensureEngineStarted

  // Overriding VFS utilities
  /**
   * Copies a physical file to the VFS root directory.
   *
   * @param srcFile the file to copy as a File.
   * @return the newly-created VFS file.
   */
  @Override
  public PRFile copyFileToVfsRoot(File srcFile) throws IOException
  {
    return copyFileToVfsRoot(new NativeFileHolder(srcFile));
  } // copyFileToVfsRoot

  public PRFile copyFileToVfsRoot(FileHolder srcFile) throws IOException
  {
    // Ensure that the filesystem has been setup
    if (!FileStorageManager.isInitialized())
    {
      setStageDirectory(PREngineProvider.getExec().getSettings().getTempPath());
    }

    // The new VFS file takes only the source's name, so a file of the same name in the VFS root is
    // written over.
    PRFile newFile = new PRFileInternal(srcFile.getName());
    oLog.infoForced("Copy application archive [" + srcFile.getName() + "] to folder [" + newFile.getParent() + "]...");
    try (InputStream fIS = srcFile.getFileAsStream(); OutputStream prOS = new PROutputStream(newFile);)
    {
      ByteStreams.copy(fIS, prOS);

    }
    oLog.infoForced("Copy complete.");
    return newFile;
  } // copyFileToVfsRoot

  /**
   * Copies a physical file to the VFS root directory.
   *
   * @param srcFile the file to copy as a File.
   * @return the newly-created VFS file.
   */
  @Override
  public PRFileInternal copyFileToVfsRootInternal(File srcFile) throws IOException
  {
    // Ensure that the filesystem has been setup
    if (!FileStorageManager.isInitialized())
    {
      setStageDirectory(PREngineProvider.getExec().getSettings().getTempPath());
    }

    PRFileInternal newFile = new PRFileInternal(srcFile.getName());
    oLog.infoForced("Copy application archive [" + srcFile.getName() + "] to folder [" + newFile.getParent() + "]...");
    FileInputStream fIS = null;
    PROutputStream prOS = null;
    try
    {
      fIS = new FileInputStream(srcFile);
      prOS = new PROutputStream(newFile);

      ByteStreams.copy(fIS, prOS);
    } finally
    {
      // The output is closed before the input, so a failing input close cannot stop the VFS file
      // from being flushed.
      PRIOUtils.close(prOS);
      PRIOUtils.close(fIS);
    }
    return newFile;
  } // copyFileToVfsRootInternal

  /**
   * Copies a VFS file to a physical file
   *
   * @param srcFile  source VFS file
   * @param destFile destination physical <tt>File</tt>
   */
  @Override
  public void copyPRFileToFile(PRFile srcFile, File destFile) throws IOException
  {
    copyFileHolderToFile(new PRFileHolder(srcFile), destFile);
  } // copyPRFileToFile

  public void copyFileHolderToFile(IFileHolder srcFile, File destFile) throws IOException
  {
    // A destination with no parent is written to the current directory, so no folders are created.
    if (destFile.getParentFile() != null)
    {
      destFile.getParentFile().mkdirs();
    }
    try (InputStream prIS = srcFile.getFileAsStream(); FileOutputStream fOS = new FileOutputStream(destFile);)
    {
      ByteStreams.copy(prIS, fOS);
    }
  } // copyFileHolderToFile

  /**
   * Build a checksum string for a File
   *
   * @param aSrc BufferedInputStream for a File
   * @return long value containing the checksum of the File
   */
  @Override
  public long getChecksum(BufferedInputStream aSrc) throws IOException
  {
    Checksum s_checksum = new CRC32();
    byte[] s_bytes = new byte[1024];
    int s_len = 0;

    // read returns -1 only at the end of the stream. A zero-length read adds nothing to the
    // checksum.
    while ((s_len = aSrc.read(s_bytes)) >= 0)
    {
      s_checksum.update(s_bytes, 0, s_len);
    }

    // The stream passed in is closed here, so callers must not reuse it.
    aSrc.close();

    return s_checksum.getValue();
  } // getChecksum

  public void inflate(IFileHolder srcFile, Path inflateTo) throws IOException
  {
    if (Files.exists(inflateTo) && !Files.isWritable(inflateTo))
    {
      throw new IOException("Cannot write to " + inflateTo.toAbsolutePath().toString());
    }
    Files.createDirectories(inflateTo);
    try (ZipFile file = srcFile.getZipFile();)
    {
      CheckedExceptionInStreamHelper.runCodeUnwrappingException(() -> {

        file.stream().forEachOrdered(CheckedExceptionInStreamHelper
            .wrapConsumerException((ZipEntry entry) -> {
              oLog.debug("  Unpacking " + entry.getName());
              // The target is resolved from the normalized name, so a '\' or ':' in the entry name
              // becomes a path separator or '_' before it is placed under inflateTo.
              Path target = inflateTo.resolve(fixBrokenZipPath(entry.getName()));
              // Both checks run before any directory or file is created for this entry, so a
              // rejected entry leaves nothing on disk, though entries earlier in the archive are
              // already written.
              validateEntryName(fixBrokenZipPath(entry.getName()));
              // Comparing the normalized absolute target with the normalized base catches names
              // like "a/../../x" that resolve outside inflateTo; the exception stops the whole
              // inflate.
              validateEntryTarget(inflateTo, target, entry.getName());

              if (entry.isDirectory())
              {
                Files.createDirectories(target);

              } else
              {
                // Parent folders are created on demand, so archives that list a file without its
                // directory entry still unpack.
                Files.createDirectories(target.getParent());
                try (InputStream in = file.getInputStream(entry))
                {
                  // REPLACE_EXISTING lets a later entry with the same fixed name overwrite an
                  // earlier one instead of failing.
                  Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
              }
              // The timestamp is set last because creating the directory or copying the content
              // would overwrite it.
              Files.setLastModifiedTime(target, entry.getLastModifiedTime());
            }, IOException.class));

      }, IOException.class);
    }
  }

  /**
   * Inflates a ZIP file on the VFS to a new directory.
   *
   * @param srcFile   the archive to read and inflate
   * @param inflateTo the target directory
   * @return list of files unpacked by this vfs inflate
   * @throws IOException if there is a problem parsing the jar file
   */
  public List<PRFile> inflate(IFileHolder srcFile, PRFile inflateTo) throws IOException
  {
    List<PRFile> unpackedFiles = new LinkedList<>();
    inflateTo.mkdirs();
    try (ZipFile file = srcFile.getZipFile();)
    {
      CheckedExceptionInStreamHelper.runCodeUnwrappingException(() -> {

        file.stream().forEachOrdered(CheckedExceptionInStreamHelper
            .wrapConsumerException((ZipEntry entry) -> {
              oLog.debug("  Unpacking " + entry.getName());
              // The entry name is fixed the same way as in the Path variant, so both inflate
              // methods place entries at the same relative paths.
              PRFile target = new PRFile(inflateTo, fixBrokenZipPath(entry.getName()));
              validateEntryName(fixBrokenZipPath(entry.getName()));
              if (entry.isDirectory())
              {
                target.mkdirs();
              } else
              {
                target.getParentFile().mkdirs();
                try (InputStream in = file.getInputStream(entry);
                     OutputStream out = new PROutputStream(target);)
                {
                  IOUtils.copy(in, out);
                }
                // Only files are listed; directory entries are created but not returned.
                unpackedFiles.add(target);
              }
              // Set the time after the content has been written
              target.setLastModified(entry.getLastModifiedTime().toMillis());

            }, IOException.class));

      }, IOException.class);
    }
    return unpackedFiles;
  }

  /**
   * Zip paths may use either '/' or the windows '\' character as a folder separator, so '\' is turned into '/'.
   * ':' characters (such as drive letters) are replaced with '_'.
   */
  protected String fixBrokenZipPath(String path)
  {
    // For example "C:\dir\a.txt" becomes "C_/dir/a.txt". replaceAll takes a regex, so four
    // backslashes in Java source match one literal '\'.
    return path.replaceAll("\\\\", "/").replaceAll(":", "_");
  }

  /**
   * Expands a ZIP file.
   *
   * @param srcFile   the PRFile object for the ZIP file to expand
   * @param inflateTo the PRFile object representing target directory.
   */
  @Override
  public void inflate(PRFile srcFile, PRFile inflateTo) throws IOException
  {
    oLog.debug("Inflating " + srcFile.getAbsolutePath() + " to " + inflateTo.getAbsolutePath());
    inflate(new PRFileHolder(srcFile), inflateTo);
  } // inflate

  public byte[] getFileContent(File file) throws IOException
  {
    FileInputStream in = null;
    ByteArrayOutputStream byteArray = null;
    byte[] parFileContent = null;
    if (file.exists() && !file.isDirectory())
    {
      try
      {
        byteArray = new ByteArrayOutputStream();
        in = new FileInputStream(file);
        ByteStreams.copy(in, byteArray);
      } finally
      {
        PRIOUtils.close(in);
      }
      // A missing, empty or directory file gives null rather than an empty array.
      if (byteArray != null && byteArray.size() != 0)
      {
        parFileContent = byteArray.toByteArray();
      }
    }
    return parFileContent;
  } // getFileContent

  /**
   * Converts a byte[] with page content from either a baseXML or streamed version of a page, into a
   * ClipboardPage object
   */
  public ClipboardPage byteToPage(byte[] bPageContent) throws InvalidStreamError
  {
    // Leading bytes of an XML declaration
    byte[] gXMLStart = "<?xml".getBytes(StandardCharsets.UTF_8);

    boolean bHasUTF8Sig = false;
    boolean bIsXmlStorage = false;
    // Null input gives a null page rather than an error. Inputs shorter than five bytes always
    // throw.
    if (bPageContent == null)
    {
      return null;
    }
    // Error, trucated input stream
    if (bPageContent.length < 5)
    {
      throw new InvalidStreamError("ParUtils", "byteArrayToPage(byte[])", "Invalid input page - trucated input");
    } // if

    ClipboardPageAPI tmpPage = (ClipboardPageAPI) ClipboardPageFactory.acquire();
    // A UTF-8 BOM or an XML declaration marks the XML form; anything else is the stream form
    if ((bPageContent[0] == PRFileUtil.UTF8_BOM[0]) && (bPageContent[1] == PRFileUtil.UTF8_BOM[1]) && (bPageContent[2] == PRFileUtil.UTF8_BOM[2]))
    {
      bIsXmlStorage = true;
      bHasUTF8Sig = true;
    } else if ((bPageContent[0] == gXMLStart[0]) && (bPageContent[1] == gXMLStart[1]) && (bPageContent[2] == gXMLStart[2]) && (bPageContent[3] == gXMLStart[3]) &&
      (bPageContent[4] == gXMLStart[4]))
    {
      bIsXmlStorage = true;
    } // if
    else
    {
      bIsXmlStorage = false;
    } // else

    if (bIsXmlStorage)
    {
      // Decode the XML text as UTF-8, skipping the BOM if present
      String aXMLString = null;
      try
      {
        // A BOM shifts the start by 3. For example, 100 bytes with a BOM decode bytes 3 to 99,
        // which is 97 bytes.
        aXMLString = new String(bPageContent, bHasUTF8Sig ? 3 : 0, bPageContent.length - (bHasUTF8Sig ? 3 : 0), StandardCharsets.UTF_8);
      } catch (IndexOutOfBoundsException ioobEx)
      {
        throw new InvalidStreamError("ParUtils", "streamToPage(ByteArrayOutputStream)", ioobEx.getMessage());
      }

      tmpPage.adoptXMLForm(aXMLString, true);
    } // if
    else
    {
      // Any content that is neither BOM-prefixed nor starts with "<?xml" is passed to the stream
      // reader as is.
      tmpPage.adoptStreamForm(bPageContent);
    }
    return tmpPage;
  }

  /**
   * An internal function that parses the passed in input string, and replaces every occurrence of each key
   * in the passed in Properties object with its corresponding value
   *
   * @param sInput The string that contains the keys to substitute
   * @param props  A Properties object that contains a list of key-value pairs to substitute
   * @return Replaced String
   */
  @Override
  public String parseSubstitutions(String sInput, Properties props)
  {
    String key = "";
    String value = "";
    IPRCrypto crypto = PREngineProvider.getExec().getCrypto();
    // The database name and timestamp are always overwritten. Application and system name keep any
    // value the caller already supplied.
    props.put("_parfile_template_dbName", PREngineProvider.getData().getConnectionManagerConstants().getBaseDBName());
    props.put("_parfile_template_now", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
    if (!props.containsKey("_parfile_template_application"))
    {
      props.put("_parfile_template_application", getHighestBelvaRexApplicationVersion());
    }
    //sysName is derived from an EXEC setting
    if (props.get("_parfile_template_sysName") == null)
    {
      props.put("_parfile_template_sysName", PREngineProvider.getExec().getSettings().getSetting("Identification/SystemName", "prpc"));
    }
    StringBuilder sbBuffer = StringBuilderFactory.acquire();
    sbBuffer.append(sInput);
    // Keys are applied one after another on the same buffer, so a value inserted for one key can
    // itself be matched by a key handled later.
    for (Enumeration vars = props.keys(); vars.hasMoreElements(); )
    {
      key = (String) vars.nextElement();
      value = (String) props.get(key);
      // Only a one-way hash of the password is substituted
      if("_parfile_template_password".equals(key))
      {
        value = crypto.encryptOneWay(value);
      }
      // Loop through the string looking for matches and do the replace; each search resumes past
      // the value just put in, so a value that holds its own key is not replaced again
      for (int find = sbBuffer.indexOf(key); find != -1; find = sbBuffer.indexOf(key, find + value.length()))
      {
        sbBuffer = sbBuffer.replace(find, (find + key.length()), value);
      } // for
    } // for
    return StringBuilderFactory.exchangeForString(sbBuffer);
  } // parseSubstitutions


  /**
   * Returns an int describing the archive type.  Returns 0
   * if the archive is not recognized.
   *
   * @param testFile PRFile archive to type
   */
  @Override
  public int getArchiveType(PRFile testFile) throws IOException
  {
    return getArchiveType(new PRFileHolder(testFile));
  } // getArchiveType

  public int getArchiveType(IFileHolder testFile) throws IOException
  {

    int fileType = 0;

    if (testFile == null)
    {
      oLog.warnForced("Archive is null");
      // Null and directory inputs return 0 rather than 6, and getArchiveTypeString maps 0 to
      // "Unknown".
      return fileType; // null
    } // if

    if (testFile.isDirectory())
    {
      oLog.warnForced(testFile.getName() + " is a directory, which is not supported");
      return fileType;
    } // if

    // Open the file via a JAR
    try (JarFile prJar = testFile.getJarFile();)
    {
      // The checks run in a fixed order and the first match wins. An archive holding both
      // instances_00000.bin and BasePages_00000.jar is typed as 3 or 35.
      if (prJar.getEntry("instances_00000.bin") != null)
      {
        // v6-Gen archive
        // Check FOR map.ser file
        if (prJar.getEntry("META-INF/map.ser") != null)
        {
          fileType = 35;
        } // if
        else
        {
          fileType = 3;
        } // else
      } // if
      else
      {
        if (prJar.getEntry("BasePages_00000.jar") != null)
        {
          // Look for info.ser to tell 5.3/5.4 archives from 5.1/5.2 archives
          if (prJar.getEntry("META-INF/info.ser") != null)
          {
            fileType = 2;
          } // if
          else
          {
            fileType = 15;
          } // else
        } // else
        else
        {
          if (prJar.getEntry("BasePages.jar") != null)
          {
            // BelvaRex 4.2 Archive
            fileType = 1;
          } // if
          else
          {
            if (prJar.getEntry("Application.xml") != null)
            {
              // Application bundle
              fileType = 4;
            } // if
            else
            {
              // Both the rooted and the plain entry name are tried.
              if ((prJar.getEntry("/CATALOG.ZIP") != null) || (prJar.getEntry("CATALOG.ZIP") != null))
              {
                fileType = 10;
              }
              else
              {
                if (prJar.getEntry("PegaMOVE.xml") != null)
                {
                  // RulesMove File
                  fileType = 5;
                } // if
                else
                {
                  // Any other JAR, possibly a schema archive per its manifest
                  if (prJar.getEntry("META-INF/MANIFEST.MF") != null)
                  {
                    // Any JAR with a manifest is 8 unless its main attributes say ArchiveType
                    // SchemaArchive, compared without regard to case, which makes it 9.
                    fileType = 8;
                    Manifest m = prJar.getManifest();
                    if (null != m)
                    {
                      Attributes attrs = m.getMainAttributes();
                      if (attrs.containsKey(new Attributes.Name("ArchiveType")) &&
                        attrs.getValue(new Attributes.Name("ArchiveType")).equalsIgnoreCase("SchemaArchive"))
                      {
                        fileType = 9;
                      }
                    }
                  } // if
                } // else
              } // else
            } // else
          } // else
        } // else
      } // else
    }
    catch (Exception e)
    {
      // Any failure to open or read the archive, not just a bad zip, is reported as type 6.
      fileType = 6;
      oLog.infoForced("Identified invalid archive.", e);
    }

    return fileType;
  } // getArchiveType

  /**
   * Returns a brief text description of the Archive Type value passed in
   * If the value is unknown, "Unknown" is returned.
   *
   * @param nType int containing archive type, as returned from getArchiveType
   * @return String containing human-readable description of the archive type.
   */
  @Override
  public String getArchiveTypeString(int nType)
  {
    if (nType == 1)
    {
      return "v4.2 Archive";
    } // if
    if (nType == 15)
    {
      return "v5.1 or v5.2 Archive";
    } // if
    if (nType == 2)
    {
      return "v5.3 or 5.4 Archive";
    } // if
    if (nType == 3)
    {
      return "v5.5 Archive";
    } // if
    if (nType == 35)
    {
      return "v6 Archive";
    } // if
    if (nType == 4)
    {
      return "Application Bundle";
    } // if
    if (nType == 10)
    {
      return "DL";
    } // if
    if (nType == 5)
    {
      return "RulesMove File";
    } // if
    if (nType == 6)
    {
      return "Invalid Zip File";
    } // if
    if (nType == 8)
    {
      return "Java Archive";
    } // if
    if (nType == 9)
    {
      return "Schema Archive";
    } // if

    return "Unknown";
  } // getArchiveTypeString

  /**
   * Determines if the passed in archive type value is a RulesMove file
   * or one of the versioned BelvaRex archives.
   *
   * @param nType int containing archive type, as returned from getArchiveType
   * @return true if the archive is a PAR file, else false
   */
  @Override
  public boolean isArchiveParLike(int nType)
  {
    // Only the RulesMove and versioned archive types count. Types 4, 8, 9 and 10 do not.
    if ((nType == 5) || (nType == 1) || (nType == 15) || (nType == 2) || (nType == 3) || (nType == 35))
    {
      return true;
    } // if

    else
    {
      return false;
    } // if

  } // isArchiveParLike

  /**
   * Generate a safe key for an archive entry by replacing characters not allowed in file names with '_'
   *
   * @param origKey  the key for the entry
   * @return key the new key
   */
  @Override
  public String cleanKeyForEntry(String origKey)
  {
    // Each character listed here is replaced with '_'. For example "a/b:c" becomes "a_b_c".
    char ngChars[] = {'/', '\\', ':', '*', '?', '"', '<', '>', '|'};

    String cleanedValue;
    int ct = 0;

    cleanedValue = origKey;

    for (ct = 0; ct < ngChars.length; ++ct)
    {
      char ngChar = ngChars[ct];
      cleanedValue = cleanedValue.replace(ngChar, '_');
    }
    return cleanedValue;
  }

  /**
   * Reads the command line options, puts the arguments and options into a
   * Properties object.  fCommandString lists the valid flag characters; a flag
   * followed by '+' requires a value.  A flag without a value is stored
   * with an empty string.
   * <p>
   * E.g. "fd+e" describes
   * -f optional value
   * -d a required value, e.g. abc in -d abc.
   * -e optional value
   *
   * @param fCommandline String[] command line arg parameters
   * @param fCommandString String valid flags (for cmdline commands)
   * @return Properties valid command line options
   */
  @Override
  public Properties getCommandLineHash(String[] fCommandline, String fCommandString)
  {
    Properties s_hshArguments = new Properties();

    int i = 0;
    char s_chFlag = 0;
    String s_strValue = null;

    for (i = 0; i < fCommandline.length; i++)
    {
      // Every token read at this point must be exactly two characters, such as "-d". A longer flag
      // like "-dir" makes the whole parse return null.
      if (fCommandline[i].length() == 2 ? false : true)
      {
        System.err.println("Invalid argument: " + fCommandline[i]);
        return null;
      }
      // A two-character token without '-' keeps the previous flag, so it is stored again under
      // that flag.
      if (fCommandline[i].charAt(0) == '-')
      {
        s_chFlag = fCommandline[i].charAt(1);
      }

      // The value is taken from the next token.
      i++;

      if (i >= fCommandline.length)
      {
        s_strValue = "";
      }
      else
      {
        if (fCommandline[i].length() > 0)
        {
          if (fCommandline[i].charAt(0) == '-')
          {
            // The next token is another flag, so the index steps back to let the loop read it as a
            // flag. For example, "-f -d x" gives f="" and d="x".
            i--;
            s_strValue = "";
          }
          else
          {
            s_strValue = fCommandline[i];
          }
        }
        else
        {
          // An empty-string token is taken as the value itself.
          s_strValue = fCommandline[i];
        }
      }
      // Check to see if flag is correct.
      if (fCommandString.indexOf(s_chFlag) < 0)
      {
        System.err.println("Unrecognized flag: -" + s_chFlag);
        return null;
      }
      // A '+' after the flag means a value is required.
      if (fCommandString.contains(s_chFlag + "+"))
      {
        // A required flag given with no value, or followed directly by another flag, fails the
        // whole parse.
        if (s_strValue.equals(""))
        {
          System.err.println("Missing value for: -" + s_chFlag + " option");
          return null;
        }
      }
      // Store the flag and the string.
      s_hshArguments.setProperty(String.valueOf(s_chFlag), s_strValue);
    }
    return s_hshArguments;

  } // getCommandLineHash


  /**
   * @param aDB       EngineDatabase current DB connection
   * @param aName     String the name of the ruleset
   * @param aVersion  String the version of the ruleset
   * @return aList List object consisting of a List of Strings of names of depedent rulesets
   *         in the following format. e.g. {MyRuleSet:010101, OtherRuleSet:030202 }
   */
  public List getDependentRuleSetList(EngineDatabase aDB, String aName, String aVersion)
  {
    List aList = new ArrayList();
    try
    {
      RuleSetSpecification aRuleSet = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aDB, aName, aVersion);
      RulesetList aRuleSetList = PREngineProvider.getData().invokeRuleResolutionGetDependentRuleSetList(aRuleSet, aDB);
      aList = aRuleSetList.toListOfStrings();
    }
    catch (DatabaseException e)
    {
      // On a database error the list is logged and returned empty rather than thrown.
      oLog.error("Unable to determine dependant RuleSets for " + aName + ":" + aVersion, e);
    }

    return aList;
  } // getDependentRuleSetList

  /**
   * Get the highest BelvaRex R-A version on this system.
   *
   * @return the highest version if obtained, else blank.
   */
  private String getHighestBelvaRexApplicationVersion()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Attempting to determine the highest BelvaRex R-A version...");
    }
    // Set up query to get relevant information
    PRThread thread = ThreadContainer.get();
    EngineDatabase db = null;
    if (thread != null)
    {
      db = (EngineDatabase) thread.getDatabase();
      // The query to get the highest BelvaRex version
      String sVersionSQL = "select pyProductVersion as \"pyProductVersion\" from {Class:Rule-Application} where pyProductName = 'BelvaRex' order by pxCreateDateTime desc";

      // The results container
      ClipboardPage results = ClipboardPageFactory.acquire();
      results.putString("pxObjClass", "Code-Pega-List");
      // Only one row is requested. Ordering by creation time descending makes it the most recently
      // created BelvaRex application.
      results.putString("pyMaxRecords", "1");
      results.putString("pyObjClass", "Rule-Application");
      try
      {
        int count = db.executeRDB(sVersionSQL, results);
        if (count <= 0)
        {
          // None?  Funny, but return an empty string
          return "";
        } // if

        ClipboardProperty propResults = results.getProperty("pxResults");
        // Result pages are indexed from 1, so this is the first row.
        ClipboardPage prodPage = propResults.getPageValue(1);
        String result = prodPage.getString("pyProductVersion");
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Highest BelvaRex App Version: " + result);
        }
        return result;
      } catch (DatabaseException de)
      {
        oLog.error("Unable to determine the highest BelvaRex application version present on this system.", de);
        return "";
      }
    }
    // Without a BelvaRex thread there is no database, so the version is blank.
    return "";
  } // getHighestBelvaRexApplicationVersion

  @Override
  public boolean isEngineStarted()
  {
    IPRNode nodeEngine = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    return ((nodeEngine != null && nodeEngine.isUsable()) ? true : false);
  }

  protected void validateEntryName(String entryName)
  {
    // This is a plain text check, so only a "../" sequence is matched. Callers pass the name after
    // '\' has been turned into '/'.
    if (entryName.contains("../"))
    {
      throw new PRRuntimeException("File Name should not have directory traversal character. Please check the file : " + entryName);
    }
  }

  private void validateEntryTarget(Path baseDir, Path target, String entryName)
  {
    Path base = baseDir.toAbsolutePath().normalize();
    if (!target.toAbsolutePath().normalize().startsWith(base))
    {
      throw new PRRuntimeException("File Name should not have directory traversal character. Please check the file : " + entryName);
    }
  }
} // ParUtilsImpl
