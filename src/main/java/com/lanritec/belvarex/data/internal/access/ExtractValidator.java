package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.PRDataProviderImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationMapImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.storage.FileStorageManager;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFile;

import java.io.IOException;

/**
 * The helper class is responsible for validating the BIX configured settings and perform overall validation.
 * 
 */
public class ExtractValidator
{
  /**
   * Class version information.
   */
  private static final String VERSION = ModuleVersion
    .register("$Id:$");
  
  private TableInformationMapImpl tableInformationMap;
  
  private PRDataProviderImpl dataProvider;
  
  private ExtractSettings extractSettings;
  
  static final LogHelper oLog = new LogHelper(ExtractImpl.class);
  
  static final String URL_PREFIX = "file://";
  
  /**
   * Instantiates a new extract validator.
   */
  public ExtractValidator(ExtractSettings extractSettings, TableInformationMapImpl tableInformation, PRDataProviderImpl dataProvider)
  {
    this.extractSettings = extractSettings;
    this.tableInformationMap = tableInformation;
    this.dataProvider = dataProvider;
  }
  
  public ExtractValidator()
  {
    this(new ExtractSettings(PREngineProvider.getExec()), TableInformationMapImpl.getDBTableMap(),
        DataProviderBridge.get());
  }
  
  /**
   * Checks whether the BIX extract functionality is supported for the specified database type.
   *
   * @param dbName the database name
   * @param thread The thread on which the work is happening
   * @return the true , if is supported database for extraction. Otherwise returns false.
   */
  public boolean isSupportedDatabaseForExtraction(String dbName, PRThread thread)
  {
    try
    {
      int dbType = thread.getDatabase().getDBInfo(dbName).getDatabaseType();
      switch (dbType)
      {
        // Only these database type codes count as supported for extraction; any other code,
        // including ones added later, falls to the default and returns false.
        case 1:
        case 2:
        case 3:
        case 4:
        case 6:
          return true;
        default:
          return false;
      }
    }
    catch (DatabaseException ex)
    {
      oLog
        .error("Error occured while getting the database information", ex);
      return false;
    }
  }
  
  /**
   * Checks whether the class is properly configured in the database configuration.
   *
   * @param className the class name
   * @param thread The thread on which the work is happening
   * @return true, if is configuration valid for database
   */
  public boolean isConfigurationValidForDatabase(String className, PRThread thread)
  {
    // Valid means both the class-to-table mapping and the table information lookup succeed; the
    // looked-up value itself is discarded.
    try
    {
      EngineDatabaseTable table = dataProvider.getClassMap().getTableName(className,
          (EngineDatabase) thread.getDatabase());
      DatabaseTableKey tableKey = new DatabaseTableKey(table);
      // just to verify that it is properly configured in database configuration
      tableInformationMap.get(tableKey, (EngineDatabase) thread.getDatabase());
      return true;
    }
    catch (DatabaseException ex)
    {
      oLog
        .error(
          "Error occured while getting the database table information for class:" + className
            + " Please check your database configuration", ex);
    }
    return false;
  }
  
  /**
   * Validate use customers ftp settings.
   *
   * @return true, if is valid use customers ftp setting
   */
  boolean isValidUseCustomersFTPSetting()
  {
    return validateSharedPath(extractSettings.getSharedExtractPath());
  }
  
  boolean isRepositoryAccessible(String repositoryName, PRThread thread)
  {
    // Outside the cloud the repository is never reported accessible, whatever its name.
    if (((PegaAPI) thread.getPublicAPI()).isPegaCloud())
    {
      return isS3AccesibleforBIX(repositoryName);
    }
    return false;
  }
  
  /**
   * Checks if is destination folder is accesible for cloud.
   *
   * @param repositoryName The repository name from where file is loaded
   * @return true, if is destination folder is accesible for BIX
   */
  private boolean isS3AccesibleforBIX(String repositoryName)
  {
    boolean isS3Accessible = false;
    String resourcePath = URL_PREFIX + repositoryName + ":" + "/";
    
    try
    {
      IFile destinationDirectory = getFileFromRepository(resourcePath);
      if (destinationDirectory != null)
      {
        isS3Accessible = true;
      }
    }
    catch (Exception e)
    {
      oLog.error("Error getting Destination folder for Cloud ", e);
      isS3Accessible = false;
    }
    return isS3Accessible;
  }
  
  /**
   * Gets the file from repository.
   *
   * @param resourcePath the resource path
   * @return the file from repository
   */
  @VisibleForTesting
  IFile getFileFromRepository(String resourcePath)
  {
    return FileStorageManager.getFile(resourcePath + extractSettings.getDestinationFolderforCloud(), false);
  }
  
  /**
   * Validate shared path.
   *
   * @param sharedExtractPath The shared path
   * @return true, if is valid path
   */
  boolean validateSharedPath(String sharedExtractPath)
  {
    boolean isValidPath = true;
    // A blank path is replaced by the fixed default and validated again; the recursion ends
    // because the default is not blank.
    if (StringUtils.isBlank(sharedExtractPath))
    {
      oLog
        .debug("The DASS setting BIX/sharedpath is not set but BIX/useCustomersSFTP is set. Using default Shared Path./usr/local/tomcat/work/BIXExtracts");
      return validateSharedPath("/usr/local/tomcat/work/BIXExtracts");
    }
    
    try
    {
      // Building the file may throw IOException, which is reported as an invalid path.
      RAFile sharedPathFile = new RAFile(sharedExtractPath);
      // create folder if it does not exist or check for write and read permission if path already exist
      isValidPath = createDirectoryORCheckReadWriteAccessIfExist(sharedPathFile);
    }
    catch (IOException e)
    {
      oLog.error("IOException while checking file permission ", e);
      isValidPath = false;
    }
    
    return isValidPath;
  }
  
  /**
   * Checks if is extract output repository configured and valid on cloud.
   *
   * @param repositoryName The name of repository where file/s are loaded
   * @param thread The thread on which this validation is happening
   * @return true, if is extract output repository configured and valid on cloud
   */
  public boolean isExtractOutputRepositoryConfiguredAndValidOnCloud(String repositoryName,
    PRThread thread)
  {
    // The customer FTP setting takes priority: when it is on, the repository name is ignored and
    // only the shared path is checked.
    if (extractSettings.isUseCustomersFTPEnable())
    {
      return isValidUseCustomersFTPSetting();
    }
    else
    {
      return isRepositoryAccessible(repositoryName, thread);
    }
  }
  
  /**
   * Gets the extract location on cloud where extract files are kept.
   *
   * @param repositoryName the repository name
   * @return the extract location on cloud
   */
  public String getExtractLocationOnCloud(String repositoryName)
  {
    if (extractSettings.isUseCustomersFTPEnable())
    {
      String extractLocation = extractSettings.getSharedExtractPath();
      // In case useCustomerSFTP is TRUE, considered default shared directory path
      // i.e. - /usr/local/tomcat/work/BIXExtracts
      if (StringUtils.isBlank(extractLocation))
      {
        extractLocation = "/usr/local/tomcat/work/BIXExtracts";
      }
      return extractLocation;
    }
    return repositoryName + ":" + "/" + extractSettings.getDestinationFolderforCloud();
  }
  
  /**
   * Creates the directory if it does not exist, otherwise checks read and write access.
   *
   * @param sourceFile the source file
   * @return true, if successful
   */
  private boolean createDirectoryORCheckReadWriteAccessIfExist(RAFile sourceFile)
  {
    // Only one level is created; mkdir fails if a parent is missing, which makes the path invalid.
    if (sourceFile != null && !sourceFile.exists())
    {
      if (!sourceFile.mkdir())
        return false;
    }
    else
    {
      // An existing path must allow both reading and writing. A null file falls through both
      // checks and counts as valid.
      if (sourceFile != null
        && (!sourceFile.canRead() || !sourceFile.canWrite()))
      {
        return false;
      }
    }
    
    return true;
  }
}
