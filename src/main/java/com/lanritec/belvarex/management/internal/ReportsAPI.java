/*
 * Builds diagnostic reports on the engine's runtime state and hands them back either as XML
 * strings or as DTO objects. Most XML reports follow one pattern: acquire a pooled StringBuffer,
 * open the Reports root with initialize, write a dump into a timestamped file under the diagnostic
 * SystemManagement/Reports folder, append a FileURL element pointing at that file, then call
 * finish and exchangeForString. Errors are logged and written into the same XML through
 * processException instead of being thrown. The DTO variants write the same files but also read
 * the content back, or collect values directly, for callers that want objects instead of XML. The
 * lookup-list reports gather files from every tenant's directory when the engine runs
 * multi-tenant.
 */
package com.lanritec.belvarex.management.internal;

import org.apache.commons.io.IOUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFactoryReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.system.operations.dto.PegaRulesetVersionReportsDTO;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMapWithHardReference;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.SimplePool;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.management.ExecutionLinkReport;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.priv.management.PegaLookupListSizeReportDTO;
import com.lanritec.belvarex.priv.management.PegaRulesetVersionReportDTO;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.PRInputStream;
import com.lanritec.belvarex.pub.util.PROutputStream;
import com.lanritec.belvarex.pub.util.PRWriter;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.inmemory.cache.BoundedCacheWithTTLExpiry;
import com.lanritec.platform.inmemory.cache.SimpleBoundedCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReportsAPI extends ManagementAPIHelper
{
  /**
   * Registers this class's revision string with ModuleVersion once, when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ReportsAPI.java 188700 2016-04-21 11:03:52Z builduser $");

  /**
   * Folder, relative to the diagnostic SystemManagement root, that receives every report file; it
   * equals REPORTS plus a trailing slash, so both spellings reach the same folder.
   */
  private static final String REPORT_FOLDER = "Reports/";

  /**
   * Name of the root element wrapped around every XML report, and the folder name that the DTO
   * methods join with a slash.
   */
  private static final String REPORTS = "Reports";

  private static final LogHelper oLog = new LogHelper(ReportsAPI.class);

  // keys for Reports 
  private static final String DATABASE_CLASS_REPORT_PREFIX 	  = "DatabaseClassReport_";
  /**
   * Each prefix is followed by the current time in milliseconds and an extension to make a report
   * file name.
   */
  private static final String DATABASE_NAME_REPORT_PREFIX 	  = "DatabaseNameReport_";
  private static final String DATABASE_TABLE_REPORT_PREFIX 	  = "DatabaseTableReport_";
  private static final String LOCK_REPORT_PREFIX 					    = "LockReport_";
  private static final String DECLARATIVE_REPORT_PREFIX 	    = "DeclarativeReport_";
  private static final String LOCALIZATION_CACHE_REPORT_PREFIX  = "LocalizationCacheReport_";
  private static final String PROPERTYREFERENCE_REPORT_PREFIX   = "PropertyReferenceReport_";
  private static final String LOOKUP_LIST_SIZE_REPORT_PREFIX    = "LookupListSizeReport_";
  
  /**
   * Element names used by FactoryReports: one wrapper element and one child element for each
   * factory, pool or cache report.
   */
  private static final String FACTORY_REPORTS 			= "FactoryReports";
  private static final String FR_STRING_BUFFER_FACTORY 	= "FRStringBufferFactoryReport";
  private static final String FR_STRING_BUILDER_FACTORY	= "FRStringBuilderFactoryReport";
  private static final String FR_BYTE_ARRAY_FACTORY 	= "FRByteArrayFactoryReport";
  private static final String FR_INT_ARRAY_FACTORY 		= "FRIntArrayFactoryReport";
  private static final String FR_CHAR_ARRAY_FACTORY 	= "FRCharArrayFactoryReport";
  private static final String FR_STRING_POOL              = "FRStringPoolReport";
  private static final String FR_ABSTRACT_OBJECT_FACTORY  = "FRAbstractObjectFactoryReport";
  private static final String FR_SIMPLE_POOL 			= "FRSimplePoolReport";
  private static final String FR_SIMPLE_BOUNDED_CACHE 	= "FRSimpleBoundedCacheReport";
  private static final String FR_BOUNDED_CACHE_WITH_TTL = "FRBoundedCacheWithTTLReport";
  private static final String FR_STACKFRAME = "FRStackFrameReport";
  private static final String FR_EXECUTIONLINK_FACTORY  = "FRExecutionLinkReport";
  private static final String FR_STRING_MAP_FACTORY     = "FRStringMapFactoryReport";
  
  /**
   * Element and attribute names for the XML ruleset version report.
   */
  private static final String RULESET_VERSION_REPORT 	= "RulesetVersionReport";
  private static final String RULESET_VERSION_INSTANCE 	= "RulesetVersionInstance";
  private static final String RULESET_NAME 				      = "RulesetName";
  private static final String RULESET_VERSION 			    = "RulesetVersion";
  
  private static final String MRU_REPORTS = "MRUCachesReport";
  
  /**
   * Read once at class load, so a change to the environment after loading is not seen by the
   * lookup-list reports.
   */
  private static final boolean isMultiTenantEnv = PREngineProvider.getData().isMultiTenantEnvironment();
  
  /**
   * Read once at class load with a default of true; when set, MRUCachesReport also includes the
   * hard-reference map report.
   */
  private static final boolean usingNewCMRUForPropertyRefPool = PREngineProvider.getExec().getSettings().getAsBoolean("cache/propertyreferencepool/usecustompruning",true);

  /**
   * Runs the database class report. Outputs the result as a CSV file.
   * @return the report XML with the file URL of the CSV report.
   */
  public static String DatabaseClassReport() {

    // The buffer comes from a pool, so every path out of this method must end in
    // exchangeForString, which returns it to the pool.
    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    // The name already contains the Reports/ folder, so the writer path and the URL below only add
    // the SystemManagement root, giving for example
    // SystemManagement/Reports/DatabaseClassReport_<millis>.csv.
    String filename = REPORT_FOLDER + DATABASE_CLASS_REPORT_PREFIX + System.currentTimeMillis() + ".csv";

    PrintWriter pw = null;

    try {
      pw = new PrintWriter(createPRWriter("file://diagnostic:/SystemManagement/" + filename));
      // Writes the whole class map with no ruleset filter; getDBClassReports uses the filtered
      // overload.
      PREngineProvider.getData().getClassMap().dump(pw);
      // The URL is relative and is only appended after the dump returned without a PRException, so
      // a failed report carries the error element instead.
      appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + filename);

    } catch (PRException e) {
      String msg = "Exception creating report file for Database Class Report: " +
        "file://diagnostic:/SystemManagement/" + filename;
      oLog.error(msg, e);
      processException(sb, msg, REPORTS);

    } finally { // ensure that PRWriter handle is released under all possible exit paths
      if (pw != null) pw.close();
    }
    
    // Runs after the finally block, so the root element is closed on both the success and the
    // error path.
    finish(sb, REPORTS);
    // conversion of stringbuffer to string and releasing sb back to string buffer factory
    return StringBufferFactory.exchangeForString( sb );
  }
  
  
  // returns the database class report, optionally limited to one ruleset, with its file content
  public static PegaFileReportsDTO getDBClassReports(String ruleSetName)
  {
    // Stays null when the writer cannot be created, so callers must handle a null result.
    PegaFileReportsDTO dto = null;
    String filename = DATABASE_CLASS_REPORT_PREFIX + System.currentTimeMillis() + ".csv";
    String filePath = "file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename;
    PrintWriter pw = null;

    PRInputStream inputStream = null;
    try
    {
      pw = new PrintWriter(ManagementAPIHelper.createPRWriter(filePath));
      // A null or blank ruleset name selects the unfiltered dump, so the report then covers every
      // class.
      if (!StringUtils.isBlank(ruleSetName)) {
    	  PREngineProvider.getData().getClassMap().dump(pw, ruleSetName);
      } else {
    	  PREngineProvider.getData().getClassMap().dump(pw);
      }
      
      dto = new PegaFileReportsDTO();
      dto.setFilePath(filePath);
      dto.setFileURL("?path=/SystemManagement/" + REPORTS + "/" + filename);
      // Flushes the buffered CSV text before the same file is opened again for reading; without it
      // the bytes read back could be incomplete.
      pw.flush();

      // Reads back the file just written so the DTO carries the report bytes as well as its
      // location.
      inputStream = new PRInputStream(filePath);
      dto.setSrcContent(IOUtils.toByteArray(inputStream));
    } catch (PRException e) {
    	// The DTO may already be built when reading fails, so a caller can get a path and URL with
    	// no content.
    	String msg = "Exception creating report file for Database Class Report: " +
                "file://diagnostic:/SystemManagement/" + filename + ruleSetName;
        oLog.error(msg, e);
    } catch (IOException e) {
    	String msg = "Exception reading report file for Database Class Report: " +
                "file://diagnostic:/SystemManagement/" + filename + ruleSetName;
        oLog.error(msg, e);
	} finally {
      if (null != inputStream) {
        // The reader is closed before the writer, and both closes are skipped for handles that
        // were never opened.
        IOUtils.closeQuietly(inputStream);
      }
      if (pw != null) pw.close();
    }
    
    // Return whatever we could create.
    return dto;
  }  
  
  
  
  /**
   * Runs the database name report. Outputs the result as a CSV file.
   * @return the report XML with the file URL of the CSV report.
   */
  public static String DatabaseNameReport() {

    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    String filename = DATABASE_NAME_REPORT_PREFIX + System.currentTimeMillis() + ".csv";

    PrintWriter pw = null;

    try {
      pw = new PrintWriter(createPRWriter("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + filename));
      // Dumps the database information map into the CSV; the flow is otherwise identical to
      // DatabaseClassReport.
      PREngineProvider.getData().getDatabaseInformationMap().dump(pw);
      appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + filename);

    } catch (PRException e) {
      String msg = "Exception creating report file for Database Name Report: " + filename;
      oLog.error(msg, e);
      processException(sb, msg, REPORTS);

    } finally { // ensure that PRWriter handle is released under all possible exit paths
      if (pw != null) pw.close();
    }
    
    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }
  
  
  /**
   * Runs the database table report. Outputs the result as a CSV file.
   * @return the report XML with the file URL of the CSV report.
   */
  public static String DatabaseTableReport() {

    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    String filename = DATABASE_TABLE_REPORT_PREFIX + System.currentTimeMillis() + ".csv";
    
    PrintWriter pw = null;

    try {

      pw = new PrintWriter(createPRWriter("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + filename));
      // Dumps the full table map with no filter; getDBTableReports passes a database, schema and
      // table to narrow it.
      PREngineProvider.getData().getTableMap().dump(pw);
      appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + filename);

    } catch (PRException e) {
      String msg = "Exception creating report file for Database Table Report: " + filename;
      oLog.error(msg, e);
      processException(sb, msg, REPORTS);

    } finally { // ensure that PRWriter handle is released under all possible exit paths
      if (pw != null) pw.close();
    }

    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }
  
  
	// returns the database table report for the given table with its file content
  public static PegaFileReportsDTO getDBTableReports(String databaseName, String schemaName, String tableName)
  {
    // Null when the writer cannot be created, as in getDBClassReports.
    PegaFileReportsDTO dto = null;
    String filename = DATABASE_TABLE_REPORT_PREFIX + System.currentTimeMillis() + ".csv";
    String filePath = "file://diagnostic:/SystemManagement/" + REPORTS + "/" + filename;
    PrintWriter pw = null;

    PRInputStream inputStream = null;
    try
    {
      pw = new PrintWriter(ManagementAPIHelper.createPRWriter(filePath));
      // The three names are passed through unchanged to the table map's filtered dump.
      PREngineProvider.getData().getTableMap().dump(pw, databaseName, schemaName, tableName);

      dto = new PegaFileReportsDTO();
      dto.setFilePath(filePath);
      dto.setFileURL("?path=/SystemManagement/" + REPORTS + "/" + filename);
      // Must happen before the file is reopened for reading below, otherwise unflushed rows would
      // be missing from the content.
      pw.flush();

      inputStream = new PRInputStream(filePath);
      dto.setSrcContent(IOUtils.toByteArray(inputStream));

    } catch (PRException e) {
    	String msg = "Exception creating report file for Database Table Report: " +
                "file://diagnostic:/SystemManagement/" + filename;
        oLog.error(msg, e);
    } catch (IOException e) {
    	String msg = "Exception reading report file for Database Table Report: " +
                "file://diagnostic:/SystemManagement/" + filename;
        oLog.error(msg, e);
	} finally {
      if (null != inputStream) {
        IOUtils.closeQuietly(inputStream);
      }
      if (pw != null) pw.close();
    }
    
    // Return whatever we could create.
    return dto;
  }  
  

  /**
   * Generates a report of all locks that are currently in memory. Outputs the result as a
   * CSV file.
   * @return the report XML with the file URL of the CSV report.
   */
  public static String LockReport() {

    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    String filename = LOCK_REPORT_PREFIX + System.currentTimeMillis() + ".csv";

    PrintWriter pw = null;

    try {
      pw = new PrintWriter(createPRWriter("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + filename));
      // Delegates to the lock manager dump, which writes one line per in-memory lock into the CSV.
      PREngineProvider.getData().invokeLockManagerDumpLockInfo(pw);
      appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + filename);

    } catch (PRException e) {
      String msg = "Exception creating report file for Lock Report: " + filename;
      oLog.error(msg, e);
      processException(sb, msg, REPORTS);

    } finally { // ensure that PRWriter handle is released under all possible exit paths
      if (pw != null) pw.close();
    }
    
    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }

   
  /**
   * Runs the declarative report. Outputs the result as a ZIP file.
   * @return the report XML with the file URL of the ZIP report.
   */
  public static String DeclarativeReport() { 

    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    // generate the report and save it as a file
    String sFileName = null; 
    // The report is a ZIP file, unlike the CSV and text reports elsewhere in this class.
    sFileName = DECLARATIVE_REPORT_PREFIX + System.currentTimeMillis() + ".zip";

    PROutputStream prosDeclarativeReport = null;
    try {
      // create an output stream which can handle the diagnostic: protocol
      prosDeclarativeReport = new PROutputStream( new PRFileInternal("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + sFileName));
      // Fills the stream with the declarative dump; an IOException here is recorded in the XML and
      // the method carries on.
      PREngineProvider.getExec().getDescribeUtils().dumpToReport( prosDeclarativeReport );
    } catch (IOException ioEx) {
      String sMessage = "Exception creating report file for Declarative Report: " +
                        sFileName + " (" + ioEx.getMessage() + ")";
      oLog.error(sMessage, ioEx);
      processException(sb, sMessage, REPORTS);
    }
    finally
    {
      if( prosDeclarativeReport != null )
      {
        try
        {
          // Closing can itself fail, for example while flushing the ZIP, so that failure is
          // reported in the XML the same way as a write failure.
          prosDeclarativeReport.close();
        } catch (IOException ioEx) {
          String sMessage = "Exception creating report file for Declarative Report: " +
                            sFileName + " (" + ioEx.getMessage() + ")";
          oLog.error(sMessage, ioEx);
          processException(sb, sMessage, REPORTS);
        }
      }
    }
   
    // Appended whether or not writing or closing succeeded, so an error element and a URL can both
    // appear in one response.
    appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + sFileName); 
   
    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }
   
  
  /**
   * Generates a report of the localization cache. Outputs the result as a CSV file.
   * @return the report XML with the file URL of the CSV report.
   */
  public static String LocalizationCacheReport() {

    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    String filename = LOCALIZATION_CACHE_REPORT_PREFIX + System.currentTimeMillis() + ".csv";

    // Kept as a PRWriter rather than wrapped in a PrintWriter because performLocalizationCacheCSV
    // writes to it directly and declares IOException.
    PRWriter pw = null;

    try {
      pw = createPRWriter("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + filename);
      // Any exception, checked or unchecked, from the cache dump is caught below and turned into
      // an error element.
      performLocalizationCacheCSV(pw);
      appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + filename);

    } catch (Exception e) { // catch everything here
      String msg = "Exception creating report file for Localization Cache Report: " + filename;
      oLog.error(msg, e);
      processException(sb, msg, REPORTS);

    } finally { // ensure that PRWriter handle is released under all possible exit paths
      if (pw != null) {
          try {
            // Close is guarded separately so a failure while closing is also reported in the XML
            // and does not escape the method.
            pw.close();
          }
          catch (Exception e) { // catch everything here
            String msg = "Exception closing report file for Localization Cache Report: " + filename;
            oLog.error(msg, e);
            processException(sb, msg, REPORTS);
          }
      }
    }
    
    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }
  
	// create a report 
	private static StringBuffer createFileAndWriteReferences(String FileName, StringBuffer sb1) {
		// Opened with UTF8 encoding; the same buffer passed in is returned so the caller can go on
		// appending to it.
		PRWriter propertyReferenceReport = null;
	    try {
	      
	      // Builds the same SystemManagement/Reports path that the public report methods use.
	      propertyReferenceReport = new PRWriter(new PRFileInternal("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + FileName), "UTF8");
	      getPropertyReferenceKeys(propertyReferenceReport);
	      
	    } catch (IOException ioEx) {
	      String sMessage = "Caught exception while creating report file for Property Reference Report: " +
	    		  FileName + " (" + ioEx.getMessage() + ")";
	      oLog.error(sMessage, ioEx);
	      processException(sb1, sMessage, REPORTS);
	    } finally {
	    	if (propertyReferenceReport != null) {
	    		try {
	    			propertyReferenceReport.close();
	    		} catch ( IOException ioEx) {
		    	      String sMessage = "Caught exception while closing report file for Property Reference Report: " +
		    	    		  FileName + " (" + ioEx.getMessage() + ")";
		    	      oLog.error(sMessage, ioEx);
		    	      processException(sb1, sMessage, REPORTS);
	    		}
	    	}
	    }
	    // Returns the very buffer it received; error elements, if any, have been appended to it.
	    return sb1;
	  }
	// read the property reference pool and write its keys
	private static void getPropertyReferenceKeys(PRWriter propertyReferenceReport) throws IOException {
		// The set is raw, so each element is cast to String below and a non-String element would
		// raise ClassCastException.
		Set keys = PropertyReferencePool.exportReferences();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			// One key per line, with no header row.
			String string = (String) iter.next();
			propertyReferenceReport.append(string);
			propertyReferenceReport.append("\n");
			// Flushes after every key, so the lines written so far reach the file even if a later
			// write fails.
			propertyReferenceReport.flush();
 	}
  }
	
	/**
	 * Generates a report of the property reference pool. Outputs the result as a
	 * text file.
	 * @return the report XML with the file URL of the text report.
	 */
	public static String PropertyReferenceReport() {

		StringBuffer sb = StringBufferFactory.acquire( 32768 );
		initialize(sb, REPORTS);
		String sFileName = null; 
		// A plain text file, not CSV, because each line holds just one key.
		sFileName = PROPERTYREFERENCE_REPORT_PREFIX + System.currentTimeMillis() + ".txt";
		// Reassigning is harmless, because the helper returns the same buffer object it was given.
		sb = createFileAndWriteReferences(sFileName, sb);
		appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + sFileName); 

		finish(sb, REPORTS);
		return StringBufferFactory.exchangeForString( sb );
	 }

  /**
   * Generates a report of the LLC. Outputs the result as a CSV file. 
   * @return the report XML with the file URL of the CSV report.
   */
  public static String LookupListSizeReport() {

    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    String filename = LOOKUP_LIST_SIZE_REPORT_PREFIX + System.currentTimeMillis() + ".csv";

	// Root of the lookup-list cache files; its tenant-qualified forms are built by
	// getTenantQualifiedDirectoryPath.
	String reportDir = "file://llc:/LLC/";
	
	PRFile[] prfiles = null;
	
	List <PRFile> prfileList = new ArrayList<PRFile>(); 
	
	// In multi-tenant mode the file list is the union of every tenant's directory plus the
	// unqualified root; otherwise only the root is listed.
	if (isMultiTenantEnv)
	{
		// All known tenants are taken from the session's tenant cache, so a tenant missing there
		// contributes no files.
		Collection<ITenantInformation> tenants = PREngineProvider.getSession().getTenantInformationCache().getAllTenantsInfo();

		for (ITenantInformation tenInfo : tenants)
		{
			String currentTenantHash = tenInfo.getTenantHash();
			String tenantLLCRoot = getTenantQualifiedDirectoryPath(reportDir, currentTenantHash);

			updateLookupList(prfileList, tenantLLCRoot);
		}
		// The unqualified root is listed last, after all tenant directories.
		updateLookupList(prfileList, reportDir);

		// The typed array is PRFileInternal[], so every element the listings return must be a
		// PRFileInternal or toArray throws ArrayStoreException.
		prfiles = (PRFile[]) prfileList.toArray(new PRFileInternal[prfileList.size()]);
	}
	else
	{	
		// Single-tenant mode lists only the files directly under the root.
		PRFile scTop =new PRFileInternal( reportDir );
		prfiles = scTop.listFiles();
	}

    // The helper both writes the file and finishes the XML, so it returns the complete report XML
    // rather than just a URL.
    String fileUrl = llcReportHelper(prfiles, reportDir, sb, filename);

    // Despite the variable name, this value is the full XML response.
    return fileUrl;
  }

	/**
	 * Appends every file found directly under the given directory to the shared list, which the
	 * caller fills across several directories.
	 */
	private static void updateLookupList(List <PRFile> prfileList, String tenantLLCRoot)
	{
		PRFileInternal fileInternal = new PRFileInternal (tenantLLCRoot);
		List fileList = fileInternal.listFilesAsList();
		// A null or empty listing leaves the list unchanged, so a missing tenant directory simply
		// adds nothing.
		if (fileList != null && !fileList.isEmpty())
		{
			prfileList.addAll(fileList);
		}
	}

	/*
	 * Prepare the tenant-specific directory path
	 */
	private static String getTenantQualifiedDirectoryPath(String afilePath, String aTenantID)
	{
		// The default shared tenant gets no extra path segment, so its directory is the
		// unqualified root itself.
		String currentTenantHash = TenantIdentifier.oDefaultShared.getTenantHash().equals(aTenantID) ? "" :  aTenantID + "/";
		return afilePath.substring(0, afilePath.lastIndexOf(":/") + 2) + currentTenantHash + afilePath.substring(afilePath.lastIndexOf(":/") + 2);
	}

	/*
	 * Creates the LLC report for lookuplist in the given array of PRFile
	 */
	private static String llcReportHelper(PRFile[] prfiles, String rootLLCDir, StringBuffer sb, String filename) {
		// Writes the lookup-list size CSV and completes the XML in sb, returning the pooled
		// buffer's contents as a string.
		PRWriter prw = null;
		try {
		  prw = createPRWriter("file://diagnostic:/SystemManagement/" + REPORT_FOLDER + filename);
		  // The header names four columns, which the size-details writer is expected to fill in
		  // that order.
		  prw.write("Full path to file, File Name, Size(bytes), Last modification\n");
		  // Writes one row per file in the array, reusing the size-details logic from
		  // ETierStaticContentManagementAPI.
		  ETierStaticContentManagementAPI.reportLLCSizeDetails( prw, prfiles );
		  appendSimpleElement(sb, "FileURL", "?path=/SystemManagement/" + REPORT_FOLDER + filename);

		  // Called inside the try, so on an exception the XML ends with the error element that
		  // processException adds.
		  finish(sb, REPORTS);
		} catch (Exception e) {
		  String msg = "Exception generating report: " + e.getMessage();
		  oLog.error(msg,e);
		  processException(sb, msg, REPORTS);
		}
		finally
		{
		  if (prw != null)
		    try {
		      // A failure to close is swallowed; the report XML has already been built at that
		      // point.
		      prw.close();
		    }
		    catch (IOException e) {}
		}
		// Returns the buffer to the pool; nothing may touch sb after this call.
		String fileUrl = StringBufferFactory.exchangeForString( sb );
		return fileUrl;
	}
  
  
  /**
   * Gathers the same file set as LookupListSizeReport but fills a list of DTOs rather than writing
   * a CSV file.
   */
  public static List<PegaLookupListSizeReportDTO> getLookupListSizeReport()
  {
	  List<PegaLookupListSizeReportDTO> list = new ArrayList<PegaLookupListSizeReportDTO>();
	  String reportDir = "file://llc:/LLC/";
	  List<PRFile> prfileList = new ArrayList<PRFile>(); 
	  PRFile[] prfiles;
	  // Directory selection matches LookupListSizeReport exactly, including the tenant-qualified
	  // paths and the trailing unqualified root.
	  if (isMultiTenantEnv)
	  {
		Collection<ITenantInformation> tenants = PREngineProvider.getSession().getTenantInformationCache().getAllTenantsInfo();

		for (ITenantInformation tenInfo : tenants)
		{
			String currentTenantHash = tenInfo.getTenantHash();
			String tenantLLCRoot = getTenantQualifiedDirectoryPath(reportDir, currentTenantHash);

			updateLookupList(prfileList, tenantLLCRoot);
		}
		updateLookupList(prfileList, reportDir);
		prfiles = (PRFile[]) prfileList.toArray(new PRFileInternal[prfileList.size()]);
	  }
	  else
	  {	
		PRFile scTop =new PRFileInternal( reportDir );
		prfiles = scTop.listFiles();
	  }
	  try
	  {
		// The overload that takes a list adds one DTO per file instead of writing CSV rows.
		ETierStaticContentManagementAPI.reportLLCSizeDetails(list, prfiles);
	  } catch (Exception e) {
		String msg = "Exception generating report: " + e.getMessage();
		oLog.error(msg,e);
	  }
  	  // On an exception the list holds whatever entries were added before the failure, possibly
  	  // none.
  	  return list;
  }
  
  
  /**
   * Runs all the factory reports
   * @return the report XML with the factory reports
   */
  public static String FactoryReports()
  {
    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);

    // All factory reports are nested under a single FactoryReports element inside the Reports
    // root.
    appendElementStart(sb, FACTORY_REPORTS);

    // Stack frame, string map and execution link reports come from engine-owned factory instances;
    // the ones below are static reports on the pool and cache classes.
    appendSimpleElement(sb, FR_STACKFRAME, XMLUtils.encodeString(PREngineProvider.getSession().getStackFrameFactory().getReport()));
    appendSimpleElement(sb, FR_STRING_MAP_FACTORY, PREngineProvider.getExec().getThreadLocalStringMapFactory().getReport());
    appendSimpleElement(sb, FR_EXECUTIONLINK_FACTORY,PREngineProvider.getExec().getThreadLocalExecutionLinkFactory().getReport());

    // Report text is XML-escaped with encodeString so that markup characters in it cannot break
    // the surrounding document.
    appendSimpleElement(sb, FR_SIMPLE_POOL, XMLUtils.encodeString(SimplePool.getReport()));
    appendSimpleElement(sb, FR_SIMPLE_BOUNDED_CACHE, XMLUtils.encodeString(SimpleBoundedCache.getReport()));
    appendSimpleElement(sb, FR_BOUNDED_CACHE_WITH_TTL, XMLUtils.encodeString(BoundedCacheWithTTLExpiry.getReport()));

    appendSimpleElement(sb, FR_BYTE_ARRAY_FACTORY, XMLUtils.encodeString(ByteArrayFactory.getReport()));
    appendSimpleElement(sb, FR_INT_ARRAY_FACTORY, XMLUtils.encodeString(IntArrayFactory.getReport()));
    appendSimpleElement(sb, FR_CHAR_ARRAY_FACTORY, XMLUtils.encodeString(CharArrayFactory.getReport()));
    appendSimpleElement(sb, FR_ABSTRACT_OBJECT_FACTORY, XMLUtils.encodeString(AbstractObjectFactory.getReport()));
    appendSimpleElement(sb, FR_STRING_BUFFER_FACTORY, XMLUtils.encodeString(StringBufferFactory.getReport())); 
    appendSimpleElement(sb, FR_STRING_BUILDER_FACTORY, XMLUtils.encodeString(StringBuilderFactory.getReport()));

    // Closes the wrapper element before finish closes the Reports root, keeping the nesting valid.
    appendElementEnd(sb, FACTORY_REPORTS);

    finish(sb, REPORTS);

    return StringBufferFactory.exchangeForString( sb );
  }
  
  
  /**
   * Builds the object form of FactoryReports, taking each factory's DTO instead of its text
   * report.
   */
  public static PegaFactoryReportsDTO getFactoryReports()
  {
    PegaFactoryReportsDTO factoryReportsDTO = new PegaFactoryReportsDTO();
    factoryReportsDTO.setStackFrameReport(PREngineProvider.getSession().getStackFrameFactory().getReportDTO());
    factoryReportsDTO.setStringMapFactoryReport(PREngineProvider.getExec().getThreadLocalStringMapFactory().getReportDTO());
    // The execution link entry is a newly constructed report object rather than one fetched from
    // the thread-local factory.
    factoryReportsDTO.setExecutionLinkReport(new ExecutionLinkReport());
    factoryReportsDTO.setSimplePoolReport(SimplePool.getReportDTO());
    factoryReportsDTO.setSimpleBoundedCacheReport(SimpleBoundedCache.getReportDTO());
    factoryReportsDTO.setBoundedCacheWithTTLExpiryReport(BoundedCacheWithTTLExpiry.getReportDTO());
    factoryReportsDTO.setByteArrayFactoryReport(ByteArrayFactory.getReportDTO());
    factoryReportsDTO.setIntArrayFactoryReport(IntArrayFactory.getReportDTO());
    factoryReportsDTO.setCharArrayFactoryReport(CharArrayFactory.getReportDTO());
    factoryReportsDTO.setAbstractObjectFactoryReport(AbstractObjectFactory.getReportDTO());
    factoryReportsDTO.setStringBufferFactoryReport(StringBufferFactory.getReportDTO());
    factoryReportsDTO.setStringBuilderFactoryReport(StringBuilderFactory.getReportDTO());
    
    return factoryReportsDTO;
  }
  
  
  /**
   * Runs the ConcurrentMostRecentlyUsedMap reports.
   * @return the report XML with the MRU reports
   */
  public static String MRUCachesReport()
  {
    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    initialize(sb, REPORTS);
    // Concatenates the report texts without a separator when both are included.
    String cmruReports = ConcurrentMostRecentlyUsedMap.getReport();
    // The hard-reference map report is added only when the custom-pruning setting was true at
    // class load.
    if(usingNewCMRUForPropertyRefPool)
    cmruReports += ConcurrentMostRecentlyUsedMapWithHardReference.getReport();
    appendSimpleElement(sb, MRU_REPORTS, XMLUtils.encodeString(cmruReports));
    
    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }
  
  
  /**
   * Lists every ruleset version record from the database into a DTO; unlike RulesetVersionReport
   * it throws PRRuntimeException on failure instead of returning an error.
   */
  public static PegaRulesetVersionReportsDTO getRulesetVersionReport()
  {
    // Used only in the error message; the query itself targets the ruleset version class set on
    // the list page.
    String sDatabaseClass = "Rule-Agent-Queue";
    PegaRulesetVersionReportsDTO rulesetVersionReports = new PegaRulesetVersionReportsDTO();
    
    // Database access needs the current requestor thread, so the method fails at once when none is
    // bound to this thread.
    IPRThread theThread = (IPRThread) ThreadContainer.get();
    if (theThread == null) {
        String msg = "Unable to get thread for database access";
        throw new PRRuntimeException(msg);
    }
    Database db = theThread.getDatabase();
    
    int nResultCount;

    // The list page describes the query: a Code-Pega-List of Rule-Ruleset-Version instances with
    // pyMaxRecords set to "0".
    ClipboardPage listPage = ClipboardPageFactory.acquire();
    listPage.putString( "pxObjClass", "Code-Pega-List" );
    listPage.putString("pyObjClass", "Rule-Ruleset-Version");
    listPage.putString( "pyMaxRecords", "0" );
    
    try
    {
        // list fills pxResults on the same page and returns the count that becomes the DTO's
        // total.
        nResultCount = db.list( listPage, false );
    }
    catch( DatabaseException ex )
    {
        String msg = "List threw an exception, aborting " + sDatabaseClass + " lookup: " + ex.getMessage();
        throw new PRRuntimeException(msg, ex);
    }
    
    // The result pages live in the pxResults page list on the query page.
    ClipboardProperty propResults = listPage.getProperty("pxResults");
    
    rulesetVersionReports.setTotalCount(nResultCount);
    
    List<PegaRulesetVersionReportDTO> rulesetDTOList = new ArrayList<PegaRulesetVersionReportDTO>();
    // Clipboard page lists are indexed from 1, so with three results i takes the values 1, 2 and
    // 3.
    for (int i = 1; i < propResults.size() + 1; i++ )
    {
      ClipboardPage cpInstance = propResults.getPageValue(i);
      PegaRulesetVersionReportDTO dtoObj = new PegaRulesetVersionReportDTO();
      dtoObj.setRulesetName(cpInstance.getString("pyRuleSetName"));
      dtoObj.setRulesetVersion(cpInstance.getString("pyRuleSetVersionID"));
      
      rulesetDTOList.add(dtoObj);
    }
    
    rulesetVersionReports.addReports(rulesetDTOList);
    
    return rulesetVersionReports;
    
  }
  
  /**
   * Produces the XML form of the ruleset version list, with one empty element carrying two
   * attributes per version.
   */
  public static String RulesetVersionReport()
  {
    StringBuffer sb = StringBufferFactory.acquire( 32768 );
    String sDatabaseClass = "Rule-Agent-Queue";
    // Without a bound thread the method returns an error response without querying the database.
    IPRThread theThread = (IPRThread) ThreadContainer.get();
    if( theThread == null )
    {
      String msg = "Unable to get thread for database access";
      processException(sb, msg, REPORTS);
      return StringBufferFactory.exchangeForString( sb );
    }
    Database db = theThread.getDatabase();
    // Initialization happens only after the thread check has passed, so the success path opens the
    // Reports root here.
    initialize(sb, REPORTS);
    int nResultCount;

    ClipboardPage listPage = ClipboardPageFactory.acquire();
    listPage.putString( "pxObjClass", "Code-Pega-List" );
    listPage.putString("pyObjClass", "Rule-Ruleset-Version");
    listPage.putString( "pyMaxRecords", "0" );
    try
    {
      // The query is the same one getRulesetVersionReport runs; a database failure is logged and
      // returned as an error element.
      nResultCount = db.list( listPage, false );
    }
    catch( DatabaseException ex )
    {
      String msg = "List threw an exception, aborting " + sDatabaseClass + " lookup: " + ex.getMessage();
      oLog.error(msg,ex);
      processException(sb, msg, REPORTS);
      return StringBufferFactory.exchangeForString( sb );
    }
    
    ClipboardProperty propResults = listPage.getProperty("pxResults");

    appendElementStart(sb, RULESET_VERSION_REPORT);
    // Total is the count returned by list, written before the per-version elements.
    appendSimpleElement(sb, "Total", nResultCount);

    // Indexes run from 1 to size inclusive, because clipboard page lists are 1-based.
    for (int i = 1; i < propResults.size() + 1; i++ )
    {
      ClipboardPage cpInstance = propResults.getPageValue(i);
      
      // Each version becomes a self-closing element whose attributes carry the ruleset name and
      // version ID.
      appendElementWithAtts(sb, RULESET_VERSION_INSTANCE);
      appendAttribute(sb, RULESET_NAME, cpInstance.getString("pyRuleSetName"));
      appendAttribute(sb, RULESET_VERSION, cpInstance.getString("pyRuleSetVersionID"));
      appendElementWithAttsEnd(sb);    
              
    }
    
      
    appendElementEnd(sb, RULESET_VERSION_REPORT);

    finish(sb, REPORTS);
    return StringBufferFactory.exchangeForString( sb );
  }
  
  
  ////////////////////////////////////////////// Private Helper Methods/////////////////////////////////////////////
   
  private static void performLocalizationCacheCSV(PRWriter prw) throws IOException, PRException {

    // The header lists seven columns in the order each entry's fields are written below.
    prw.write("Ruleset hash, Table class, Inheritance class, Field name, String, Localized string, Full cache key\n");
    
    // Iterates a dump of the localization cache; the raw iterator needs the cast to
    // LocalizationCacheInfoEntry below.
    Iterator i = PropertyInfoAPI.getLocalizationCacheDump().iterator();
    while(i.hasNext()) {
      // Fields are joined with a comma and a space and each row ends with a newline, matching the
      // header layout.
      PropertyInfoAPI.LocalizationCacheInfoEntry entry = (PropertyInfoAPI.LocalizationCacheInfoEntry)i.next();
      prw.write(entry.getRulesetHash());
      prw.write(", ");
      prw.write(entry.getTableClass());
      prw.write(", ");
      prw.write(entry.getInheritanceClass());
      prw.write(", ");
      prw.write(entry.getFieldName());
      prw.write(", ");
      prw.write(entry.getTheString());
      prw.write(", ");
      prw.write(entry.getLocalString());
      prw.write(", ");
      prw.write(entry.getFullKey());
      prw.write("\n");
    }
    
  }
  
}
