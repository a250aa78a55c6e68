package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.uploadutility.MultiPackagePegaUploader;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.storage.PrivilegedFileStorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database utility for uploading and downloading data files.
 */
public class DataUploader implements MultiPackagePegaUploader
{
  private static final String VERSION = ModuleVersion
      .register("$Id: DataUploader.java 200182 2016-06-24 05:42:35Z jdoe $");

  private final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());

  private final String fileLoc;
  private final String stagingLoc;

  /**
   * constructor to DataUploader
   * 
   * @param fileLoc - Location of zip file.
   * @param stagingLoc - Temporary staging location for uploading file.
   * 
   */
  public DataUploader(String fileLoc, String stagingLoc) throws DatabaseException
  {
    String tmpFileLoc = fileLoc;
    String tmpStgLoc = stagingLoc;
    validatePath(tmpFileLoc, tmpStgLoc);

    // A trailing separator is added so that later code can build paths as location + name. For
    // example, "/data/in" becomes "/data/in/".
    if (!tmpFileLoc.endsWith(File.separator))
      tmpFileLoc += File.separator;

    if (!tmpStgLoc.endsWith(File.separator))
      tmpStgLoc += File.separator;

    // Only the upload location is normalized through the storage manager. The staging location is
    // kept as a local java.io path.
    this.fileLoc = PrivilegedFileStorageManager.normalizeLocationToFileSpec(tmpFileLoc);
    this.stagingLoc = tmpStgLoc;
  }

  /**
   * Default constructor to DataUploader
   */
  public DataUploader()
  {
    this.fileLoc = null;
    this.stagingLoc = null;
  }
  
  /**
   * Mode of upload
   */
  static enum UploadMode
  {
    /**
     * NONE is the fallback for any unrecognized mode string.
     */
    REPLACE, MERGE, APPEND, NONE;

    public static UploadMode getMode(String mode)
    {
      for (UploadMode uploadMode : UploadMode.values())
      {
        // The comparison ignores case, so "merge" and "MERGE" both map to MERGE. A null mode
        // matches nothing and returns NONE.
        if (uploadMode.toString().equalsIgnoreCase(mode))
        {
          return uploadMode;
        }
      }
      return NONE;
    }
  }

  /**
   * interface implementation method to perform data upload in sequential
   * 
   * @param aUploadFileInfoList - List of file info to be uploaded
   */
  @Override
  public void uploadInSequential(List<Map<String, Object>> aUploadFileInfoList)
      throws DatabaseException, IOException
  {
    // The default constructor leaves both locations null, so calling upload on such an instance
    // fails here with a DatabaseException before any file work starts.
    validatePath(fileLoc, stagingLoc);
    try
    {
      List<? super UploadFile> dataUploadFiles = mapToUploadFile(aUploadFileInfoList);

      for (Object uploadFile : dataUploadFiles)
      {
        if (uploadFile instanceof DataUploadFile)
        {
          DataUploadFile unCompressedFile = (DataUploadFile) uploadFile;
          uploadUnCompressedFile(unCompressedFile, false);
        }
        else if (uploadFile instanceof CompressedDataUploadFile)
        {
          CompressedDataUploadFile compressUploadFile = (CompressedDataUploadFile) uploadFile;
          uploadCompressedFile(compressUploadFile);
        }
      }
    }
    finally
    {
      // clean up staging dir
      cleanUp(stagingLoc);
    }
  }

  /**
   * Method to perform data upload in parallel
   * 
   * @param aUploadFileInfo - File info to be uploaded
   * @param isZipFile If this file comes from a decompressed zip file, then it is set to "TRUE" as
   *          the prereq check and copy to staging are already done.
   */
  @Override
  public void uploadInParallel(Map<String, Object> aUploadFileInfo, boolean isZipFile)
      throws DatabaseException, IOException
  {
    validatePath(fileLoc, stagingLoc);
    DataUploadFile uploadFileModel = null;
    try
    {
      uploadFileModel = mapToUploadFileModel(aUploadFileInfo);

      if (uploadFileModel == null)
        throw new DatabaseException("Sufficient information is not provided in the Manifest file.");

      // Zip-derived entries were already checked and extracted into staging by
      // precheckAndDecompress, so copying them again from the upload location is skipped.
      if (isZipFile)
      {
        uploadUnCompressedFile(uploadFileModel, true);
      }
      else
      {
        uploadUnCompressedFile(uploadFileModel, false);
      }
    }
    finally
    {
      // clean up staging dir
      File file = uploadFileModel != null ? new File(stagingLoc + File.separator + uploadFileModel.fileName)
          : null;
      if (file != null)
        delete(file);
    }
  }

  /**
   * Parses the manifest file and returns list of upload file objects from the clipboard page gropu
   * @param clipboardPage
   * @return
   */
  @Override
  public List<Map<String, Object>> preParallelProcessing(ClipboardPage clipboardPage) throws DatabaseException
  {
    Map<String, Object> parsedManifestContent = convertToMap(clipboardPage);
    // This returns the list built by convertToMap under "pyUploadfiles". Each element is one
    // file-entry map.
    return (List<Map<String, Object>>) parsedManifestContent.get("pyUploadfiles");
  }
  
  /**
   * Performs the prerequisite checking and decompression of the zip file.
   * The configured file and staging locations of this instance are used.
   * @param fileLoc
   * @param file
   * @param stagingLoc
   * @throws IOException
   */
  @Override
  public void precheckAndDecompress(String fileLoc, String file, String stagingLoc) throws IOException
  {
    // The arguments are not used. The locations configured on this instance decide where the
    // prerequisite check, copy and extraction happen.
    String tmpFileloc = this.fileLoc;
    String tmpStgloc = this.stagingLoc;

    if (!tmpFileloc.endsWith(File.separator))
      tmpFileloc += File.separator;

    if (!tmpStgloc.endsWith(File.separator))
      tmpStgloc += File.separator;
    
    try
    {
      // perform prereq check for compressed file
      prereqCheck(tmpFileloc, Arrays.asList(file), tmpStgloc);
  
      // Copy the compressed file to staging location
      copyFileToStagingLocation(file);

      // Decompress the files
      DecompressZip zipUtility = new DecompressZip(tmpStgloc, Arrays.asList(file), tmpStgloc);
      zipUtility.decompress();
    }
    finally
    {
      // Delete the zip file
      File zipFile = new File(tmpStgloc + file);
      delete(zipFile);
    }
  }

  /**
   * Uploads the file using the database specific uploader (Postgres or Oracle).
   * 
   * @param uploadFileObj - File to be uploaded
   * @throws DatabaseException if the database platform is not supported
   */
  private void startUpload(DataUploadFile uploadFileObj) throws DatabaseException
  {
    String dbName = null;
    // The primary keys are resolved before the database name, so an unknown class fails here with
    // IllegalArgumentException.
    List<String> primaryKeys = getPrimaryKeys(uploadFileObj.getClassName());
    dbName = getDBName(uploadFileObj.getClassName());
    IPRThread gThread = (IPRThread) ThreadContainer.get();
    DatabaseInformationImpl aDatabaseInfo = (DatabaseInformationImpl) gThread.getDatabase()
        .getDBInfo(dbName);
    // Uploads run only on Postgres and Oracle, and each class is routed by the database that owns
    // its table. Any other platform throws.
    if (aDatabaseInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.POSTGRES)
    {
      UploadData uploader = new DataUploaderPostgres();
      uploader.upload(uploadFileObj, primaryKeys);
    }
    else if (aDatabaseInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.ORACLE)
    {
      UploadData uploader = new DataUploaderOracle();
      uploader.upload(uploadFileObj, primaryKeys);
    }
    else
    {
      throw new DatabaseException("Data uploader is not supported in this database platform");
    }
  }

  /**
   * Uploads the compressed file
   * @param compressedFile
   * @throws DatabaseException
   * @throws IOException
   */
  private void uploadCompressedFile(CompressedDataUploadFile compressedFile)
      throws DatabaseException, IOException
  {
    // perform prereq check for compressed file
    prereqCheck(fileLoc, Arrays.asList(compressedFile.fileName), stagingLoc);

    // Copy the compressed file to staging location
    copyFileToStagingLocation(compressedFile.fileName);

    // Decompress the files
    decompress(stagingLoc, Arrays.asList(compressedFile.fileName), stagingLoc);

    // upload each plain file from compressed details
    List<DataUploadFile> subFiles = compressedFile.getSubFiles();
    for (DataUploadFile subUploadFile : subFiles)
    {
      // This runs before each sub-file upload. A manifest name that was not produced by extraction
      // is then reported as a possible corrupt zip rather than as a missing source file.
      checkForCorruptZip(stagingLoc, subUploadFile.fileName, compressedFile.fileName);
      startUpload(subUploadFile);
    }
  }

  /**
   * Checks that a file listed in the manifest was extracted from the zip file.
   * @param aStagingLoc
   * @param aFileName
   * @param zipFile
   * @throws IOException if the file is not present in the staging location
   */
  private void checkForCorruptZip(String aStagingLoc, String aFileName, String zipFile)
      throws IOException
  {
    if (!new File(aStagingLoc, aFileName).exists())
    {
      throw new IOException(String.format(
          "upload file [%s] does not exist in upload directory [%s].", aFileName, aStagingLoc)
          + String.format(
              "Either %s is a corrupt zip file or wrong filename given in manifest file.", zipFile));
    }
  }

  /**
   * Upload the uncompressed file.
   * @param uncompressedFile
   * @param isAlreadyPrechecked If this is a subfile of compressed file, then it is set to "TRUE" as
   *          the prereqcheck and decompression are performed by the caller.
   * @throws DatabaseException
   * @throws IOException
   */
  private void uploadUnCompressedFile(DataUploadFile uncompressedFile, boolean isAlreadyPrechecked)
      throws DatabaseException, IOException
  {
    if (!isAlreadyPrechecked)
    {
      // perform prereq check for uncompressed file
      prereqCheck(fileLoc, Arrays.asList(uncompressedFile.fileName), stagingLoc);
      // Copy the file to staging location
      copyFileToStagingLocation(uncompressedFile.fileName);
    }
    // upload each file
    startUpload(uncompressedFile);
  }

  /**
   * Method to convert the List of map format of manifest file to UploadFile objects.
   * @param aUploadFileInfoList
   * @return
   */
  private List<? super UploadFile> mapToUploadFile(List<Map<String, Object>> aUploadFileInfoList)
  {
    List<? super UploadFile> uploadFiles = new ArrayList<>();
    for (Map<String, Object> eachMapObj : aUploadFileInfoList)
    {
      // Only "yes" in any letter case marks a zip entry. Any other value, including null, sends
      // the entry down the plain-file path, where the compressed field must still be non-empty to
      // pass validation.
      boolean isCompressed = "yes".equalsIgnoreCase((String) eachMapObj.get("pycompressed"));
      if (isCompressed)
      {
        UploadFile compressedFiles = getCompressedFiles(eachMapObj);
        uploadFiles.add(compressedFiles);
      }
      else
      {
        DataUploadFile normalFile = mapToUploadFileModel(eachMapObj);
        if (normalFile != null)
        {
          // Entries with all fields empty are left out, so the list may be shorter than the
          // manifest.
          uploadFiles.add(normalFile);
        }
      }

    }
    return uploadFiles;
  }

  /**
   * Method to convert the Manifest file map object to CompressedDataUploadFile objects.
   * @param aEachMapObj
   * @return
   */
  private UploadFile getCompressedFiles(Map<String, Object> aEachMapObj)
  {
    String zipFileName = (String) aEachMapObj.get("pyUploadFileName");
    CompressedDataUploadFile compressFile = new CompressedDataUploadFile(zipFileName);
    List<Map<String, Object>> subFilesMap = (List<Map<String, Object>>) aEachMapObj.get("pySubfiles");
    for (Map<String, Object> subFileMap : subFilesMap)
    {
      DataUploadFile subFile = mapToUploadFileModel(subFileMap);
      // Empty sub-file entries are dropped, so a zip may end up with fewer sub-files than its
      // manifest lists.
      if (subFile != null)
        compressFile.addFile(subFile);
    }
    return compressFile;
  }

  /**
   * Check if the mandatory information to perform upload available.
   * @param fileInfo
   * @return
   */
  private boolean isAvalidFileInfo(Map<String, Object> fileInfo)
  {
    List<String> missingInfo = new ArrayList<>();
    String fileName = (String) fileInfo.get("pyUploadFileName");
    String className = (String) fileInfo.get("pyUploadClassName");
    String delimiter = (String) fileInfo.get("pydelimiter");
    String mode = (String) fileInfo.get("pymode");
    String compressed = (String) fileInfo.get("pycompressed");

    if (isEmpty(fileName))
      missingInfo.add("fileName");

    if (isEmpty(className))
      missingInfo.add("className");

    if (isEmpty(delimiter))
      missingInfo.add("delimiter");

    if (isEmpty(mode))
      missingInfo.add("mode");
    if (isEmpty(compressed))
      missingInfo.add("compressed");

    if (missingInfo.isEmpty())
    {
      // Means zero missing info. So valid file info
      return true;
    }
    else if (missingInfo.size() == 5)
    {
      // No info at all: skip the entry without an error.
      return false;
    }
    else
    {
      // Some but not all of the five fields are present, so the entry is treated as a malformed
      // manifest row and the whole mapping fails instead of skipping it silently.
      throw new IllegalArgumentException(getMissingInfoMsg(missingInfo));
    }
  }

  /**
   * Error message
   * @param missingInfos list of parameters to be provided
   * @return
   */
  private String getMissingInfoMsg(List<String> missingInfos)
  {
    String msg = "", separator = ",";
    int index = 0;
    int size = missingInfos.size();
    for (String missedInfo : missingInfos)
    {
      // This joins the names with commas and no trailing separator. For example, ["fileName",
      // "mode"] gives "fileName,mode", and the returned message ends with "...Manifest
      // file.fileName,mode info missing in manifest file".
      if (index > 0 && index <= size - 1)
        msg += separator;
      msg += missedInfo;
      index++;
    }
    return "Sufficient information is not provided in the Manifest file." + msg
        + " info missing in manifest file";
  }

  /**
   * Method to convert the Manifest file map object to DataUploadFile object.
   * @param aSubFile
   * @return
   */
  private DataUploadFile mapToUploadFileModel(Map<String, Object> aSubFile)
  {

    if (!isAvalidFileInfo(aSubFile))
      return null;

    String fileName = (String) aSubFile.get("pyUploadFileName");
    String delimiter = (String) aSubFile.get("pydelimiter");
    String uploadMode = (String) aSubFile.get("pymode");
    String className = (String) aSubFile.get("pyUploadClassName");
    String dateFormat = (String) aSubFile.get("pydateFormat");
    String dateTimeFormat = (String) aSubFile.get("pydateTimeFormat");

    // A trailing separator is added so that the upload model can append file names directly.
    String aStagingLoc = stagingLoc;
    if (!aStagingLoc.endsWith(File.separator))
      aStagingLoc += File.separator;

    DataUploadFile dataUploadObj = new DataUploadFile(fileName, className, uploadMode, delimiter,
        aStagingLoc, dateFormat, dateTimeFormat);
    return dataUploadObj;
  }

  /**
   * 
   * @param fileLoc file Location
   * @param files List of files to be uploaded.
   * @param stagingLoc
   */
  private void prereqCheck(String fileLoc, List<String> files, String stagingLoc)
  {
    oLog.info("Prerequisite check in progress...");
    if (fileLoc == null)
    {
      oLog.error("DataUploader failed in prereq check."
          + "Invalid Upload file location.Can't be empty."
          + "Please Check whether proper value is set to instance [DataUploadUtility/env/loc/uploadfile]"
          + " of type [Data-Admin-System-Settings] class");
      throw new IllegalArgumentException("DataUploader failed in prereq check."
          + "Invalid Upload file location.Can't be empty."
          + "Please Check whether proper value is set to instance [DataUploadUtility/env/loc/uploadfile]"
          + " of type [Data-Admin-System-Settings] class");
    }

    IFile file = PrivilegedFileStorageManager.getFile(fileLoc);
    if (!file.isDirectory())
    {
      oLog.error("DataUploader failed in prereq check." + String
          .format("Upload file location %s is not a directory", fileLoc));
      throw new IllegalArgumentException("DataUploader failed in prereq check."
          + String.format("Upload file location %s is not a directory", fileLoc));
    }

    for (String aFile : files)
    {
      // Every listed file must exist under the upload location before anything is copied. The
      // first missing file stops the check.
      IFile lFile = PrivilegedFileStorageManager.getFile(file, aFile);
      if (!lFile.exists())
      {
        oLog.error(
            String.format("upload file [%s] does not exist in upload directory [%s].", aFile, fileLoc));
        throw new IllegalArgumentException(
            String.format("upload file [%s] does not exist in upload directory [%s].", aFile, fileLoc));
      }
    }
    
    // The staging directory is created with mkdir, which creates only the last path element. Its
    // parent must already exist.
    File folder = new File(stagingLoc);
    if (!folder.exists())
    {
      folder.mkdir();
    }
    else if (!folder.canWrite())
    {
      oLog.error("DataUploader failed in prereq check." + "No write access in staging location - "
          + stagingLoc);
      throw new SecurityException("DataUploader failed in prereq check."
          + "No write access in staging location- " + stagingLoc);
    }

    oLog.info("Prerequisite check has completed.");

  }

  /**
   * Method that takes care of decompression of zip file.
   * 
   * @param fileLoc
   * @param files
   * @param stagingLoc
   * @throws IOException
   */
  private void decompress(String fileLoc, List<String> files, String stagingLoc) throws IOException
  {
    DecompressZip zipUtility = new DecompressZip(fileLoc, files, stagingLoc);
    zipUtility.decompress();
  }

  /**
   * This copies the file to staging location.
   * @param fileName
   * @throws IOException
   */
  private void copyFileToStagingLocation(String fileName) throws IOException
  {
    IFile file = PrivilegedFileStorageManager.getFile(fileLoc);
    IFile srcFile = PrivilegedFileStorageManager.getFile(file, fileName);
    File stagingLocDir = new File(stagingLoc);

    // prereqCheck must run first, since it is the step that creates the staging directory.
    if (!stagingLocDir.exists())
      throw new PRRuntimeException("Staging location should have been created before copying file");

    File dest = new File(stagingLocDir.getAbsolutePath() + File.separator + fileName);
    copyFileUsingFileStreams(srcFile, dest);

  }

  /**
   * copy the input file to destination location.
   * @param source
   * @param dest
   * @throws IOException
   */
  private static void copyFileUsingFileStreams(IFile source, File dest) throws IOException
  {
    InputStream input = null;
    OutputStream output = null;
    try
    {
      input = PrivilegedFileStorageManager.getInputStream(source.getAbsolutePath(), false);
      output = new FileOutputStream(dest);
      byte[] buf = new byte[1024];
      int bytesRead;
      // This copies in 1 KB chunks until read returns a non-positive count, which is the end of
      // the stream.
      while ((bytesRead = input.read(buf)) > 0)
      {
        output.write(buf, 0, bytesRead);
      }
    }
    finally
    {
      // The input stream is closed first. If that close throws, the output stream is not closed.
      if (input != null)
        input.close();

      if (output != null)
        output.close();
    }
  }

  /**
   * Method to clean the staging location after uploading the data to database.
   * @param stagingLoc
   */
  private void cleanUp(String stagingLoc)
  {
    delete(new File(stagingLoc));
    oLog.info("Successfully cleaned staging directory.");
  }

  /**
   * Helper function deleting files / directory fron the stating location.
   * 
   * @param f
   */
  private void delete(File f)
  {
    // Directory contents are deleted first, because File.delete fails on a non-empty directory.
    // For a plain file, listFiles returns null and the recursion stops.
    File[] files = f.listFiles();
    if (files != null)
    {
      for (File aFile : files)
      {
        delete(aFile);
      }
    }
    // A failed delete is not reported. Only successful deletions are logged, and only at debug
    // level.
    boolean b = f.delete();
    if (b && oLog.isDebugEnabled())
      oLog.debug("Deleted - " + f.getAbsolutePath());

  }

  /**
   * Helper method for string empty check.
   * 
   * @param str
   * @return
   */
  private boolean isEmpty(String str)
  {
    // A string made only of whitespace counts as empty, just like null.
    if (str == null || str.trim().isEmpty())
    {
      return true;
    }
    return false;
  }

  /**
   * Helper method to get Database name associated with a class.
   * @param className
   * @return
   * @throws DatabaseException
   */
  protected String getDBName(String className) throws DatabaseException
  {
    String dbName = null;
    EngineClassDefinition.I classDef = PREngineProvider
        .getData().getClassMap().getDefOrNull(className);
    if (classDef == null)
    {
      // Invalid class name
      oLog.error(String.format("Invalid class name-[%s] is provided", className));
      throw new IllegalArgumentException(
          String.format("Invalid class name-[%s] is provided", className));
    }
    DatabaseTable dt = classDef.getTable();
    // A class with no table, or with an empty table name, cannot be routed to a database and is
    // rejected.
    if (dt == null || dt.getTableName().isEmpty())
    {
      oLog.error(String.format("Failed to get Database table object for class - [%s]", className));
      throw new IllegalArgumentException(
          String.format("Failed to get Database table object for class - [%s]", className));
    }
    dbName = dt.getDBName();
    return dbName;
  }

  /**
   * API for upload operation
   */
  @Override
  public void uploadInSequential(ClipboardPage clipboardPage) throws DatabaseException, IOException
  {
    Map<String, Object> parsedManifestContent = convertToMap(clipboardPage);
    List<Map<String, Object>> uploadFiles = (List<Map<String, Object>>) parsedManifestContent.get("pyUploadfiles");
    uploadInSequential(uploadFiles);
  }

  /**
   * Parses the page group with uploadfile property and converts to Map representation of manifest file.
   * @param clipboardPage
   * @return
   */
  private Map<String, Object> convertToMap(ClipboardPage clipboardPage)
  {
    Map<String, Object> topLevelMap = new HashMap<>();
    topLevelMap.put("pyProcess_option", clipboardPage.getString("pyProcess_option"));
    topLevelMap.put("pyUpload_date", clipboardPage.getString("pyUpload_date"));
    
    ClipboardPage uploadFilesPageGrp = clipboardPage.getPage("pyUploadfiles");    
    List<Object> uploadFiles = new ArrayList<>();
    Iterator iterator = uploadFilesPageGrp.getProperty("pyUploadfile").iterator();
    while (iterator.hasNext())
    {
      Map<String, Object> uploadFile = new HashMap<String, Object>();
      ClipboardProperty next = (ClipboardProperty) iterator.next();
      
      if (next != null)
      {
        ClipboardPage pageValue = next.getPageValue();
        uploadFile.put("pyUploadFileName", pageValue.getString("pyUploadFileName"));
        uploadFile.put("pycompressed", pageValue.getString("pycompressed"));
        
        // Only "no" in any letter case reads the plain-file fields. Any other value, including
        // null, is read as a zip entry with a pySubfiles page group.
        if ("no".equalsIgnoreCase(pageValue.getString("pycompressed")))
        {
          uploadFile.put("pyUploadClassName", pageValue.getString("pyUploadClassName"));
          uploadFile.put("pydelimiter", pageValue.getString("pydelimiter"));
          uploadFile.put("pymode", pageValue.getString("pymode"));
          uploadFile.put("pydateFormat", pageValue.getString("pydateFormat"));
          uploadFile.put("pydateTimeFormat", pageValue.getString("pydateTimeFormat"));
        }
        else
        {
          ClipboardPage subFilesPage = pageValue.getPage("pySubfiles");
          List<Object> subUploadFiles = new ArrayList<>();
          
          Iterator subIterator = subFilesPage.getProperty("pySubfile").iterator();
          while (subIterator.hasNext())
          {
            Map<String, Object> subUploadFile = new HashMap<String, Object>();
            ClipboardProperty subfileProperty = (ClipboardProperty) subIterator.next();
            
            if (subfileProperty != null)
            {
              ClipboardPage subFilePage = subfileProperty.getPageValue();
              subUploadFile.put("pyUploadFileName", subFilePage.getString("pyUploadFileName"));
              subUploadFile.put("pyUploadClassName", subFilePage.getString("pyUploadClassName"));
              subUploadFile.put("pycompressed", subFilePage.getString("pycompressed"));
              subUploadFile.put("pydelimiter", subFilePage.getString("pydelimiter"));
              subUploadFile.put("pymode", subFilePage.getString("pymode"));
              subUploadFile.put("pydateFormat", subFilePage.getString("pydateFormat"));
              subUploadFile.put("pydateTimeFormat", subFilePage.getString("pydateTimeFormat"));
              subUploadFiles.add(subUploadFile);
            }
            uploadFile.put("pySubfiles", subUploadFiles);            
          }          
        }
        // Only non-null properties add an entry, so a null element in the page group never reaches
        // the upload list.
        uploadFiles.add(uploadFile);
      }
    }
    topLevelMap.put("pyUploadfiles", uploadFiles);
    return topLevelMap;
  }

  /**
   * API operation for data download
   */
  @Override
  public long download(String aSqlQuery, String aFileFormat, String aDelimeter,
      String aFileDownloadLoc, String aFilename, String aClassName) throws DatabaseException
  {
    String dbName = getDBName(aClassName);
    IPRThread gThread = (IPRThread) ThreadContainer.get();
    DatabaseInformationImpl aDatabaseInfo = (DatabaseInformationImpl) gThread.getDatabase()
        .getDBInfo(dbName);
    // Downloads are supported only on Postgres. Oracle classes also reach the exception below.
    if (aDatabaseInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.POSTGRES)
    {
      downloadPrereqCheck(aFileDownloadLoc);

      UploadData uploader = new DataUploaderPostgres();
      return uploader.download(aFileDownloadLoc, aFilename, dbName, aDelimeter, aFileFormat,
          aSqlQuery);
    }
    else
    {
      throw new DatabaseException("Data uploader is not supported in this database platform");
    }
  }
  
  /**
   * API to download the data with prepared queries.
   */
  @Override
  public long download(String aSqlQuery, String aFileFormat, String aDelimeter,
      String aFileDownloadLoc, String aFilename, String aClassName, List<Object> prepValues)
      throws DatabaseException, IOException
  {
    // When no table name is given, the temporary table name defaults to "bixtemptable".
    return download(aSqlQuery, aFileFormat, aDelimeter, aFileDownloadLoc, aFilename, aClassName, prepValues,
        "bixtemptable");
  }
  
  /**
   * API to download the data with prepared queries.
   */
  @Override
  public long download(String aSqlQuery, String aFileFormat, String aDelimeter,
      String aFileDownloadLoc, String aFilename, String aClassName, List<Object> prepValues, String tempTableName)
      throws DatabaseException, IOException
  {
    String dbName = getDBName(aClassName);
    IPRThread gThread = (IPRThread) ThreadContainer.get();
    DatabaseInformationImpl aDatabaseInfo = (DatabaseInformationImpl) gThread.getDatabase()
        .getDBInfo(dbName);
    if (aDatabaseInfo.getDatabaseTypeAsEnum() == DatabaseInformationImpl.DBType.POSTGRES)
    {
      downloadPrereqCheck(aFileDownloadLoc);

      UploadData uploader = new DataUploaderPostgres();
      return uploader.download(aFileDownloadLoc, aFilename, dbName, aDelimeter, aFileFormat,
          aSqlQuery, prepValues, tempTableName);
    }
    else
    {
      throw new DatabaseException("Data uploader is not supported in this database platform");
    }
  }
  
  /**
   * Method to perform data download prereq check.
   * @param aFileLoc File location
   */
  private void downloadPrereqCheck(String aFileLoc)
  {
    oLog.info("Prerequisite check in progress...");
    // Only null is rejected here. An empty string reaches the directory test below and fails
    // there.
    if (aFileLoc == null)
    {
      oLog.error("Data Download failed in prereq check. File location is invalid - " + aFileLoc);
      throw new IllegalArgumentException("File location [" + aFileLoc
          + "] is invalid.Provide a valid file location where upload files are present.");
    }
    File folder = new File(aFileLoc);
    if (!folder.isDirectory())
    {
      oLog.error(
          "Data Download failed in prereq check. File location is not a directory - " + aFileLoc);
      throw new IllegalArgumentException(
          "File location provided is not a valid directory - " + aFileLoc);
    }
    // check for write access
    if (!folder.canWrite())
    {
      oLog.error(
          "Data Download failed in prereq check. No write access in file location - " + aFileLoc);
      throw new SecurityException("No write access in File location - " + aFileLoc);
    }

    oLog.info("Prerequisite check has completed.");
  }

  
  /**
   * API call to cleanup the staging location post upload operation.
   */
  @Override
  public void postParallelProcessing(String stageLoc)
  {
    // This removes the whole staging directory. It should run only after every parallel upload
    // using this location has finished.
    cleanUp(stageLoc);
    
  }
  
  /**
   * Helper method to get the primary keys to uniquely identify the records.
   * 
   * @param className
   * @return The mapped column names of the key properties, or the key property names if the class
   *         has no property to column mapping.
   */
  private List<String> getPrimaryKeys(String className)
  {
    EngineClassDefinition.I classDef = PREngineProvider
        .getData().getClassMap().getDefOrNull(className);
    if (classDef == null)
    {
      // Invalid class name
      oLog.error(String.format("Invalid class name-[%s] is provided", className));
      throw new IllegalArgumentException(
          String.format("Invalid class name-[%s] is provided", className));
    }

    // Get default map columns
    List<String> keyPropertyList = classDef.getKeyPropertyList();
    // When the class has no property-to-column map, the key property names are used as column
    // names unchanged.
    Map propertyToColumnMap = (classDef != null) ? classDef.getPropertyToColumnMap() : null;
    if (propertyToColumnMap == null)
    {
      // No mapping
      return keyPropertyList;
    }
    else
    {
      List<String> keyColList = new ArrayList<>();
      for (String prop : keyPropertyList)
      {
        String col = null;
        // Keys missing from the map fall back to the property name, so the returned list always
        // has the same size and order as the key property list.
        if (propertyToColumnMap.get(prop) != null)
          col = (String) propertyToColumnMap.get(prop);
        else
          col = prop;

        keyColList.add(col);
      }
      return keyColList;
    }
  }

  /**
   * Helper method to validate the file and staging location.
   * @param fileLoc
   * @param stagingLoc
   * @throws DatabaseException
   */
  private void validatePath(String fileLoc, String stagingLoc) throws DatabaseException
  {
    if (isEmpty(fileLoc))
      throw new DatabaseException(
          "Invalid Upload file location.Can't be empty."
              + "Please Check whether proper value is set to instance [DataUploadUtility/env/loc/uploadfile]"
              + " of type [Data-Admin-System-Settings] class");

    if (isEmpty(stagingLoc))
      throw new DatabaseException(
          "Invalid Staging location.Can't be empty."
              + "Please Check whether proper value is set to instance [DataUploadUtility/env/loc/staging]"
              + " of type [Data-Admin-System-Settings] class");
  }

}
