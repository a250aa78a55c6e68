package com.lanritec.belvarex.data.internal.access;

import com.lanritec.ibm.icu.util.Calendar;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ExtractUtils;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriter;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriterCSV;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriterDDL;
import com.lanritec.belvarex.data.internal.bix.BIXManifestWriterXML;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSummary;
import com.lanritec.belvarex.data.internal.bix.model.ManifestSummary;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable
{

  private IPRThread gThread;

  private IPRThread gThreadCmdLine;

  private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

  private static boolean mIsError = false;

  private ConnectionManager mConnMgr = null;

  private EngineDatabase mDbImpl = null;

  private String mTenantName = null;

  private String mObjTenantName = null;

  private String mId = null;

  private Map<String, List<Integer>> mTargetTablesListManifestMap = new HashMap<>();

  private Map<String, List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<>();

  private Map<String, List<Integer>> mTotalInstanceListManifestMap = new HashMap<>();

  private List<String> mListofFiles = new ArrayList<>();

  private List<String> mListofDDLfilesOnCloud = new ArrayList<>();

  private Long startExtractTime;

  private Long endExtractTime;

  private String mApplication = null;

  private String mRunDate = null;

  private String mRunDateTime = null;

  private Timestamp lastExtractTime;

  private Timestamp startCommitDateTime;

  private Timestamp extractEndTime;

  private int errorCount = 0;

  private double checkSumWO = 0.0;

  private String checkSumProp = "";

  private boolean manifestError = false;

  private String manifestErrorMessage = null;

  private String mSequenceNumber = null;

  private IFile destinationFolderOnCloud = null;

  private static final String STATIC_CONTENT_LOCATION = "StaticContent" + File.separator + "global" + File.separator + "ServiceExport";

  private static boolean isCmdLineFromActivity = false;

  private static boolean isMT = false;

  private boolean hasTenantId = false;

  private boolean isExternal = false;

  private ExtractCmdLineArgs cmdLineArgs = null;

  private DatabaseConnection manifestDbConnect = null;

  private boolean isClearTextWhileExtraction;

  private ExtractSettings extractSettings;

  /**
   * Converts a column value that is not yet a basic Java type into one, based on the SQL type of the column.
   */
  private Object getNormalizedDBObject(Object aVal, ResultSet rs, int aColumnIdx) throws SQLException
  {

    // handle anything that's already been converted
    if (aVal instanceof String || aVal instanceof Boolean || aVal instanceof Timestamp || aVal instanceof Byte
        || aVal instanceof Short || aVal instanceof BigDecimal || aVal instanceof Integer || aVal instanceof Long
        || aVal instanceof Float || aVal instanceof Double)
    {
      return aVal;
    }
    int dbType = rs.getMetaData().getColumnType(aColumnIdx);
    switch (dbType)
    {
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.INTEGER:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.BIT:
      case Types.FLOAT:
        // Numeric columns come back as their string form rather than as numbers.
        return rs.getString(aColumnIdx);

      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return rs.getString(aColumnIdx);

      case Types.DATE:
        Calendar cal1 = Calendar.getInstance();
        // The date goes through a calendar and back to milliseconds, so the returned java.sql.Date
        // keeps the same instant. A null column value makes getTime throw.
        cal1.setTimeInMillis(rs.getDate(aColumnIdx).getTime());
        java.sql.Date dt1 = new java.sql.Date(cal1.getTimeInMillis());
        return dt1;

      case Types.TIMESTAMP:
        return rs.getTimestamp(aColumnIdx);

      case Types.CLOB:
        return rs.getObject(aColumnIdx);

      case Types.NULL:
        return null;
      // These types fall through to the final return, so their columns yield null.
      case Types.BLOB:
        break;
      case Types.TIME:
        break;
      case Types.DATALINK:
        break;
      case Types.BOOLEAN:
        break;
      case Types.ARRAY:
        break;
      case Types.STRUCT:
        break;
      case Types.REF:
        break;
      case Types.JAVA_OBJECT:
        break;
      case Types.DISTINCT:
        break;

    }
    // give up on anything we don't recognize
    return null;
  }

  /**
   * Extracts data using highspeed feature
   * 
   * @param sqlQuery
   * @param prepValues
   * @param aParam
   * @param rowsToProcess
   * @throws DatabaseException
   * @throws IOException
   */
  private ExtractSummary extractDataWithHighSpeedDownload( String sqlQuery, List<Object> prepValues,
      final ExtractParameters aParam, final int rowsToProcess ) throws DatabaseException, IOException
  {
    // The row count goes through a String into a Double only to become a double. For example, 500
    // rows become 500.0.
    final ExtractSummary summary = new ExtractSummary(mId, mApplication,
        new Double(Integer.toString(rowsToProcess)).doubleValue(), lastExtractTime, startCommitDateTime, mTenantName);
    if (isClearTextWhileExtraction)
    {
      oLog.infoForced(
        "The text encrypted properties will not be decrypted in HighSpeedDownload");
    }

    // The database writes the CSV file directly. The returned row count is narrowed to int.
    final int rowCount = executeCOPYTo(sqlQuery, prepValues, aParam);

    endExtractTime = System.currentTimeMillis();
    // Rounds now down to whole seconds, then steps back 300 seconds. Example: 12:00:07.450 becomes
    // 12:00:07.000 and then 11:55:07.000. That value is the end time stored in the summary.
    extractEndTime = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - (300 * 1000));
    summary.setEndDateTime(extractEndTime);
    summary.setFailedClassInstanceCount(new Double(Integer.toString(errorCount)));
    // Rows count as shared instances only in multi-tenant mode when the object tenant is named
    // "shared". Otherwise the shared count is 0.0.
    summary.setSharedInstanceCount(isMT && "shared".equals(mObjTenantName) ? rowCount : 0.0);
    summary.setRowsProcessed(rowCount);
    // The high-speed path never computes a checksum, so 0.0 is always recorded.
    summary.setCheckSum(0.0);
    // Converts elapsed milliseconds to minutes. Example: 90000 ms gives 1.5. This needs
    // startExtractTime to be set before this runs, or unboxing it throws.
    summary.setElapsedTime(new Double(endExtractTime.longValue() - startExtractTime.longValue()) / 60000.0);

    if (aParam.isIncludeManifest())
    {

      Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
      while (nodeIter.hasNext())
      {
        Map.Entry mapEntry = (Map.Entry) nodeIter.next();
        final IOData curNode = (IOData) mapEntry.getValue();

        // A table that already has counts in the map keeps them. Only new tables get the bulk row
        // count, so each table is set once per run.
        if (!mTargetTablesListManifestMap.containsKey(curNode.mTable))
        {
          ExtractCommonUtils.setInstanceCounts(mTargetTablesListManifestMap, curNode.mTable, isMT, mObjTenantName, rowCount);
        }

      }

    }
    return summary;
  }

  /**
   * This function should be used only when BIX-Settings are set to download file into targeted directory.
   * 
   * @param sqlQuery
   * @param bindVals
   * @param aParam
   * @return
   * @throws DatabaseException
   * @throws IOException
   */
  private int executeCOPYTo( String sqlQuery, List<Object> bindVals, final ExtractParameters aParam )
      throws DatabaseException, IOException
  {
    // The delimiter is trimmed, so a delimiter made only of spaces becomes empty. The file is
    // always named with a ".csv" suffix.
    return (int) mDbImpl.getDataUploader().download(sqlQuery, "CSV", cmdLineArgs.getDelimiter().trim(),
        aParam.getDirectory(), aParam.getFileName() + ".csv", aParam.getClassName(), bindVals);
  }

  /**
   * Write manifest summary using the configured manifest writer
   * 
   * @param aParam
   * @param summary
   * @throws PRRuntimeException
   */
  void writeToManifest( final ExtractParameters aParam, final ExtractSummary summary )
  {

    // Without a manifest nothing is written, and no connection is returned either.
    if (!aParam.isIncludeManifest())
      return; // nothing to do

    if (aParam.getOutputFormat() == 1 && aParam.getAllProperties())
      oLog.infoForced(
        "Node level information will not be added to the manifest when getAllProperties is selected in the extract rule form for XML extraction");

    BIXManifestWriter manifestWriter = null;

    // The details are a snapshot of the per-run state: counts, file list and checksum fields. They
    // must be gathered before the writer is built.
    final ExtractDetails extractDetails = populateExtractDetails();

    try
    {
      manifestWriter = getManifestWriter(aParam, extractDetails);
      ManifestSummary manifestSummary = manifestWriter.writeToManifest(aParam, summary);
      if (manifestSummary != null)
      {
        manifestError = manifestSummary.isManifestError();
        manifestErrorMessage = manifestSummary.getManifestErrorMessage();
      }

      if (extractDetails.isError())
      {
        mIsError = true;
      }
    }
    catch (CommandLineExtractException ex)
    {
      throw ex;
    }
    catch (Exception e)
    {
      manifestError = true;
      manifestErrorMessage = e.getMessage();
      oLog.error("Could not write manifest summary :" + e.getMessage(), e);
      if (manifestWriter != null)
      {
        manifestWriter.writeManifestInfoToLogs(aParam.getClassName(), summary);
      }
      // When started from an activity, the failure is raised to the caller instead of only setting
      // the error flag.
      if (isCmdLineFromActivity)
      {
        throw new PRRuntimeException("Could not write manifest summary :" + e.getMessage());
      }
      setMIsError();
    }
    finally
    {
      // A DDL writer opens manifestDbConnect in getManifestWriter. It is returned here on every
      // path and cleared so the next run does not return it twice.
      if (manifestDbConnect != null)
      {
        mConnMgr.returnConnection(manifestDbConnect);
        manifestDbConnect = null;
      }
    }
  }


  /**
   * Returns the appropriate manifest writer, based on the manifest output format (DDL, CSV or XML)
   * 
   * @param aParam
   * @param extractDetails
   */
  BIXManifestWriter getManifestWriter( final ExtractParameters aParam, final ExtractDetails extractDetails )
  {
    BIXManifestWriter manifestWriter = null;
    // Format 2 is CSV, 3 is a database (DDL) manifest and 1 is XML. Any other value gives null,
    // and the caller then fails with a NullPointerException that the general catch turns into a
    // manifest error.
    if (aParam.getManifestOuputFormat() == 2)
    {
      manifestWriter = new BIXManifestWriterCSV(extractDetails, cmdLineArgs);

    }
    else if (aParam.getManifestOuputFormat() == 3)
    {
      try
      {
        manifestDbConnect = mConnMgr
            .getConnection(aParam.getManifestDbName(), null, true);
      }
      catch (DatabaseException ex)
      {
        // If the connection fails, the writer is still built, with a null connection.
        oLog.error("Error connecting to Manifest DB: ", ex);
      }
      manifestWriter = new BIXManifestWriterDDL(manifestDbConnect, mDbImpl, extractDetails);

    }
    else if (aParam.getManifestOuputFormat() == 1)
    {
      // Uses the engine thread when one is present, otherwise the command-line thread.
      manifestWriter = new BIXManifestWriterXML(extractDetails, cmdLineArgs, (gThread == null) ? gThreadCmdLine : gThread);
    }
    return manifestWriter;
  }

  /**
   * Populate the extract details which is required for manifest writer
   * 
   * @return
   */
  ExtractDetails populateExtractDetails()
  {
    final ExtractDetails extractDetails = new ExtractDetails(mId, isMT);
    extractDetails.setRunDate(mRunDate);
    extractDetails.setRunDateTime(mRunDateTime);
    extractDetails.setSequenceNum(mSequenceNumber);
    extractDetails.setCheckSumProp(checkSumProp);
    extractDetails.setCheckSumWO(checkSumWO);
    extractDetails.setExternal(isExternal);
    extractDetails.setHasTenantId(hasTenantId);
    extractDetails.setObjTenantName(mObjTenantName);
    extractDetails.setTargetTablesListManifestMap(mTargetTablesListManifestMap);
    extractDetails.setTargetTablesListManifestMap_WO(mTargetTablesListManifestMap_WO);
    extractDetails.setTotalInstanceListManifestMap(mTotalInstanceListManifestMap);
    extractDetails.setListOfFiles(mListofFiles);

    return extractDetails;
  }

  /**
   * Returns destination folder path for the cloud
   * 
   * @param aParam
   * @return
   */
  private String getBIXCloudDestinationFolderPath( final ExtractParameters aParam )
  {

    String cloudDestinationFolderPath = extractSettings.getDestinationFolderforCloud();
    String cloudDestinationSubFolderPath = aParam.getCloudOutputSubDirectory();
    if (StringUtils.isNotBlank(cloudDestinationSubFolderPath))
    {
      cloudDestinationSubFolderPath = cloudDestinationSubFolderPath.trim();
      // If cloudDestinationSubFolderPath starts with '/' then it will trim the first character
      if (cloudDestinationSubFolderPath.startsWith(File.separator))
      {
        cloudDestinationSubFolderPath = cloudDestinationSubFolderPath.substring(1);
      }
      if (cloudDestinationSubFolderPath.endsWith(File.separator))
      {
        cloudDestinationSubFolderPath = cloudDestinationSubFolderPath.substring(0, cloudDestinationSubFolderPath.length() - 1);
      }

      cloudDestinationFolderPath = cloudDestinationFolderPath
          + ((cloudDestinationFolderPath.endsWith(File.separator)) ? "" : File.separator) + cloudDestinationSubFolderPath;
    }
    return cloudDestinationFolderPath;
  }

  /**
   * Prepares the output folders and file names needed for the BIX while running on the Cloud
   * 
   * @param aParam
   */
  void preProcessForCloud( final ExtractParameters aParam )
  {
    String tempPath = getExec().getSettings().getTempPath() + File.separator + "BIXTemp";
    File file = new File(tempPath);
    // The result of mkdir is ignored. The folder may already exist, and any real failure shows up
    // later when files are written.
    file.mkdir();

    // Create destination folder on the cloud if customers SFTP server is not used
    if (extractSettings.isUseCustomersFTPEnable())
    {
      createORValidateSharedPath();
    }
    else
    {
      final String bixCloudDestinationFolderPath = getBIXCloudDestinationFolderPath(aParam);
      try
      {
        destinationFolderOnCloud = ExtractCommonUtils.createDestinationFolder(bixCloudDestinationFolderPath);
      }
      catch (Exception e)
      {
        oLog.error("User does not have access to the Output directory : " + bixCloudDestinationFolderPath, e);
        throw new PRRuntimeException("User does not have access to the Output directory : " + bixCloudDestinationFolderPath);
      }
    }

    // Setting the extract file output path to tempPath
    aParam.setDirectory(tempPath);
    aParam.setManifestDirectory(tempPath);
    // %c, %r and %s are wildcards filled in by replaceWildcards.
    String outputFileName = "%c_%r_%s";

    // Output format 1 (XML) and 2 (CSV) always turn on the manifest in the matching format. Format
    // 3 only renames what is already configured.
    if (aParam.getOutputFormat() == 1)
    {
      aParam.setIncludeManifest(true);
      aParam.setSchemaDirectory(tempPath);
      aParam.setFileName(outputFileName);
      aParam.setSchemaFileName(outputFileName);
      aParam.setManifestOutputFormat(1);
      aParam.setManifestFileName("%c_%r_%s_manifest");

      String fileName = replaceWildcards(outputFileName, aParam);
      oLog.debug("xml output file name : " + fileName);
      oLog.debug("xml schema file name : " + fileName);
      oLog.debug("xml manifest output file name : " + replaceWildcards(aParam.getManifestFileName(), aParam));

    }

    if (aParam.getOutputFormat() == 2)
    {
      aParam.setIncludeManifest(true);
      aParam.setCSVOutputFileName(outputFileName);
      aParam.setManifestOutputFormat(2);
      aParam.setCSVManifestFileName(outputFileName + "_manifest");
      aParam.setCSVManifestSummaryFileName("%c_%r_%s_manifestSummary");

      oLog.debug("csv output file name : " + replaceWildcards(outputFileName, aParam));
      oLog.debug("csv manifest file name : " + replaceWildcards(aParam.getCSVManifestFileName(), aParam));
      oLog.debug("csv manifest summary file name : " + replaceWildcards(aParam.getCSVManifestSummaryFileName(), aParam));
    }

    if (aParam.getOutputFormat() == 3)
    {
      if (aParam.isIncludeManifest() && aParam.getManifestOuputFormat() == 1)
      {
        aParam.setManifestDirectory(tempPath);
        aParam.setManifestFileName("%c_%r_%s_manifest");
        aParam.setFileName(outputFileName);
      }
      else if (aParam.isIncludeManifest() && aParam.getManifestOuputFormat() == 2)
      {
        aParam.setManifestDirectory(tempPath);
        aParam.setCSVManifestFileName(outputFileName + "_manifest");
        aParam.setCSVManifestSummaryFileName("%c_%r_%s_manifestSummary");
        aParam.setCSVOutputFileName(outputFileName);
      }

    }

  }

  /**
   * Add generated DDL files to zip folder.
   * 
   * @param zipFileName
   */
  private void addGeneratedDDLToZip( final String zipFileName )
  {
    String staticContentLocation = PREngineProvider.getExec().getSettings().getTempPath() + File.separator
        + STATIC_CONTENT_LOCATION;
    String zipFile = null;
    zipFile = staticContentLocation + File.separator + zipFileName + ".zip";
    createZIPFile(mListofDDLfilesOnCloud, zipFile, "", true);
  }

  /**
   * Create the Master Zip file
   * 
   * @param aParam
   * @param zipFileName
   */
  String postProcessFilesForCloud( final ExtractParameters aParam, final String zipFileName )
  {
    String sharedExtractPath = extractSettings.getSharedExtractPath();
    boolean useCustomersSFTP = extractSettings.isUseCustomersFTPEnable();
    String zipFile = null;

    if (aParam.getOutputFormat() == 1
        && aParam.getManifestOuputFormat() == 1 && (!aParam.mGetAllProperties || ExtractCommonUtils.generateXSDForAll(aParam)))
    {
      // Adds the schema file that sits next to the first XML file. This assumes mListofFiles
      // already has at least one entry.
      mListofFiles.add(mListofFiles.get(0).replace(".xml", ".xsd"));
    }
    if (aParam.getManifestOuputFormat() == 1 || aParam.getManifestOuputFormat() == 2)
    {
      if (useCustomersSFTP)
      {
        zipFile = sharedExtractPath + File.separator + zipFileName + ".zip";
      }
      else
      {
        zipFile = zipFileName + ".zip";
      }

      // A zip is built only for XML or CSV manifests. With customer SFTP the zip goes under the
      // shared path.
      createZIPFile(mListofFiles, zipFile, aParam.getPassword(), useCustomersSFTP);
    }
    if (useCustomersSFTP)
    {
      return ExtractUtils.getInstance().computeChecksum(zipFile);
    }
    else
    {
      // Without customer SFTP no checksum is computed, and "-9999" is returned in its place.
      return "-9999";
    }
  }

  /**
   * Create the Zip file name
   * 
   * @param aParam
   * @return
   */
  String getZipFileName( final ExtractParameters aParam )
  {
    // A missing or non-"true" setting keeps the class name (%c) in the zip name.
    boolean ignoreExtractClassName = Boolean.valueOf(getExec().getSystemSettings()
        .getDynamic("Pega-RULES", "BIX/ignoreExtractClassNameInZipFileOnCloud"));

    String zipFileName;
    if (ignoreExtractClassName)
    {
      zipFileName = "BIX_%r_%d_%s";
    }
    else
    {
      zipFileName = "BIX_%c_%r_%d_%s";
    }

    if (aParam.getManifestOuputFormat() == 1)
    {
      return replaceWildcards(zipFileName, aParam);
    }
    else if (aParam.getManifestOuputFormat() == 2)
    {
      return replaceWildcards(zipFileName, aParam);
    }

    // Any other manifest format gives no zip name, and null is returned.
    return null;
  }

  /**
   * Create the shared extract path for the Customer's SFTP server files
   */
  private void createORValidateSharedPath()
  {
    String sharedPath = extractSettings.getSharedExtractPath();
    if (StringUtils.isBlank(sharedPath))
    {
      // If no shared path is configured, this default is used and written back to the settings so
      // later steps see the same path.
      sharedPath = "/usr/local/tomcat/work/BIXExtracts";
      extractSettings.setSharedExtractPath(sharedPath);
    }
    File sharedFolder = new File(sharedPath);
    createDirectory(sharedFolder);
    checkFilePermission(sharedFolder);
  }

  /**
   * @param targetFile is tied to shared path for SFTP
   */
  void createDirectory( final File targetFile )
  {
    if (!targetFile.exists())
    {
      // mkdir creates only the last folder, so a missing parent folder makes this throw.
      boolean result = targetFile.mkdir();
      if (!result)
      {
        throw new PRRuntimeException(
          "No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: "
              + targetFile.getAbsolutePath());
      }
    }

  }

  /**
   * to check user permissions on the App Server
   * 
   * @param targetFile
   */
  void checkFilePermission( final File targetFile )
  {
    if (!targetFile.canRead() || !targetFile.canWrite())
    {
      throw new PRRuntimeException(
        "No Directory/Folder is existing at the location OR user doesn't have required permissions to read/write to the directory: "
            + targetFile.getAbsolutePath());
    }

  }

  private void findTenantNameAndSet( final String woTenantId )
  {

    // With a blank tenant id, the object tenant name is left unchanged.
    if (StringUtils.isBlank(woTenantId))
    {
      return;
    }

    // The tenant is looked up by its hash. The result is used without a null check.
    ITenantInformation tenInfo = PREngineProvider.getSession().getTenantInformationCache()
        .getInfoFromHash(woTenantId);

    mObjTenantName = tenInfo.getTenantName();

  }

  /**
   * This method is called for fetching the data from the source
   * 
   * @param query
   * @param listPage
   * @param inserts
   * @throws DatabaseException
   */
  private void fetchDataFromSource( String query, ClipboardPage listPage, List<String> inserts ) throws DatabaseException
  {
    int i = 1;

    // Prepared values are bound from index 1 in list order, so they must match the placeholders in
    // the query.
    for (final String filterValue : inserts)
    {
      listPage.getProperty("pyPreparedValues").add(i, filterValue);
      i++;
    }
    // Uses the engine thread when one is present, otherwise the command-line thread.
    IPRThread thread = gThread != null ? gThread : gThreadCmdLine;
    thread.getDatabase().executeRDB(query, listPage);
  }
}
