package com.lanritec.belvarex.data.internal.access;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.bix.model.ExtractDetails;
import com.lanritec.belvarex.data.internal.bix.schema.ExtractTreeNode;
import com.lanritec.belvarex.data.internal.bix.util.BIXXMLUtils;
import com.lanritec.belvarex.data.internal.bix.util.BIXXSDUtils;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseDatabaseMetaData;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.ISecurityPolicyCache;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExtractImpl implements EngineRunnable, Runnable
{
    private IPRThread gThread = null;
    private IPRThread gThreadCmdLine = null;
    private static final LogHelper oLog = new LogHelper(ExtractImpl.class);


    // Error flag
    private static boolean mIsError = false;
    private boolean bFileInitialized = false;

    // Database connection info
    private EngineDatabase mDbImpl          = null;
    private String         mDbSchemaFile    = null;


    // Variables to maintain the list of the columns attached to a manifest table
    
    private Map mExistingManifestTablesMap             = new HashMap ();      // map(key:tablename, Value: columns)
    private Map<String, List<Integer>> mTargetTablesListManifestMap_WO  = new HashMap<String, List<Integer>>();  // map(key:tablename, Value: rowcount)
    private List<String> mListofFiles         = new ArrayList<String>();
    private Object metricsLock = new Object(); // a lock object for synchronization mechanism for updating metrics.

    // Other metrics
    private int mRowsSkipped;

    private ClipboardPage   errPage             = null;
    private boolean         errBool             = false;
    private double          checkSumWO          = 0;

    private static String caseIdentifier = "MIXED";
    private boolean onCloud = false;
    private boolean hasTenantId = false;
    private boolean isExternal = false;
    private boolean isABACEnabled = false;

    private ExtractCmdLineArgs cmdLineArgs = null;

    private BIXSourceSQLGenerator sourceSQLGenerator;

    //use optimized Pega string builder to create XML for a page
    private boolean gUseOptimizedClipboardXML;

    private MockedObjectsProvider mockedObjectsProvider;

    // map of result column names to the property names they populate
    Map<String, String> columnToPropertyMap = new HashMap<>();

    /**
     * Returns the number of instances qualified for the extraction.
     */
    int getInstanceCount(ReportContent content, ExtractParameters aParam, boolean headOfClassGroup, boolean isCountStmt, IPAL pal, PALStatisticFinder psf, boolean sourceHasStream)
    {
        int rowsToProcess = 0;
        PALDuration timer = null;
        createSelectStatement(content, aParam, headOfClassGroup, isCountStmt, sourceHasStream);

        // check if error occurred while generating the SQL
        if (errBool) {
            return 0;
        }
        ReportContent countContent;

        if (pal != null)
        {
            ((PALCount) pal.getStatVal(psf.getOtherIOCount())).increment();
            ((PALCount) pal.getStatVal(psf.getOpExceedingThresholdCount())).increment();
            timer = (PALDuration) pal.getStatVal(psf.getOtherIOElapsed());
            timer.startRecursiveTiming();
        }

        ClipboardPage resultsPage = null;
        PRStackFrame frame = null;

        // Falls back to the command line thread when no engine thread is set; one of the two must
        // be non-null or the calls below fail.
        IPRThread thread = getThread() != null ? getThread() : gThreadCmdLine;

        PegaAPI pega = (PegaAPI)thread.getPublicAPI();
        // The temporary page name is made unique per call from the current time in milliseconds
        // and is always removed in the finally block.
        ClipboardPage tempPage = thread.createPage("Code-Pega-List", "BX" + System.currentTimeMillis());
        try
        {
            countContent = new ReportContent(content);
            // set the report to be a summary report which actually only performs
            // a select count(*) on the database. When not running externally and
            // debug logging is on, the full results are fetched so that the
            // selected instances can be logged.
            if (!isExternal && oLog.isDebugEnabled()) {
                // do nothing
            } else {
                countContent.getBasicInfo().setSummary(true);
            }

            ParameterPage paramPage = null;
            paramPage = pega.getParameterPage();
            // A parameter page is created and installed when the thread has none, so the pushed
            // stack frame and the report executor always receive a non-null page.
            if (paramPage == null) {
                paramPage = new ParameterPage();
                pega.setParameterPage(paramPage);
            }
            frame = pega.pushStackFrame(paramPage, tempPage, true, false, PRStackFrame.Type.DEFAULT, "BIX", content.getBasicInfo().getClassName(), "");

            if (oLog.isDebugEnabled()) {
                oLog.debug("Report Content to fetch number of instance to extract \n" + ReportContentJSONConverter.from(countContent) + "\n Prepared value " + countContent.getPreparedValues());
            }
            resultsPage = executeSQLReport(countContent, paramPage, thread);
            if (resultsPage.hasMessages()) {
                // throw exception if encountered error occurred while getting
                // count to get count of instances for extract
                throw new PRRuntimeException("Error while retrieving the number of records being considered for extraction " + resultsPage.getMessagesAll());
            }
        }
        finally
        {
            // The timer is stopped, the frame popped and the temporary page removed even when the
            // report throws, so thread state is restored on failure.
            if (timer != null)
            {
                timer.stopTiming();
            }
            pega.popStackFrame(frame, false);
            thread.removePage(tempPage);
        }

        // In debug mode, enumerate the instances qualified for extract
        if (resultsPage.getInteger("pxResultCount") > 0)
        {
            if (!isExternal && oLog.isDebugEnabled())
            {
                oLog.debug("The following Instances are Qualified List for the Current Extraction :");

                // Get property from current page
                ClipboardProperty results = resultsPage
                        .getProperty(".pxResults");

                // Get prop value page factory
                Iterator it = results.iterator();
                while (it.hasNext())
                {
                    ClipboardPage resultPage = ((ClipboardProperty) it.next())
                            .getPageValue();

                    rowsToProcess++;
                    oLog.debug("Instance " + rowsToProcess + " : "
                            + resultPage.getString("pzInsKey"));
                }
                oLog.debug("Total Count " + rowsToProcess + " instances");
            }
            else
            {
                // Figure out the number of rows to process
                ClipboardProperty cp = resultsPage.getProperty("pxResults")
                        .getPropertyValue(1);
                rowsToProcess = cp.getPageValue()
                        .getInteger("pySummaryCount(1)");
            }
        }
        return rowsToProcess;
    }

    void createSelectStatement(ReportContent content, ExtractParameters aParam, boolean headOfClassGroup, boolean isCountStmt, boolean sourceHasStream) {
        sourceSQLGenerator.createSelectStatement(content, aParam, headOfClassGroup, isCountStmt, sourceHasStream);
    }

    ClipboardPage executeSQLReport(ReportContent content, ParameterPage paramPage, IPRThread thread){
        return (ClipboardPage) (ReportSource.SQL).getReportExecutor().execute(content, paramPage, thread);
    }

    ClipboardPage getPageFromStreamBytes(ResultSet rs, IPAL pal, PALStatisticFinder psf, String databaseName, ResultSetMetaData resultData, boolean isMT, ExtractParameters param,DatabaseResultSet dbrs) throws InvalidStreamError,DatabaseException, SQLException {
        ClipboardPage instancePage = null;
        byte[] data = null;
        String tenantId = "";
        try {
            PALDuration decryptTimer = null;
            if (pal != null) {
                decryptTimer = (PALDuration) pal.getStatVal(psf.getDecryptTime());
                ((PALCount) pal.getStatVal(psf.getDecryptCount())).increment();
                decryptTimer.startRecursiveTiming();
            }
            try {
                // Column 1 holds the stream; for multi-tenant sources with a tenant id the tenant
                // is read from column 2.
                int aStreamColumnType = resultData.getColumnType(1); // There will be only one column for a blob Extract.
                data = PageDatabaseMapperImpl.getInstance().getStreamBytesWithDecrypt(dbrs, 1, aStreamColumnType);
                if(isMT && hasTenantId){
                    tenantId = rs.getString(2);
                    findTenantNameAndSet(tenantId);
                }
            }
            finally {
                if (decryptTimer != null) {
                    decryptTimer.stopTiming();
                }
            }
        }
        catch (SQLException ex) {
            logSQLException(databaseName, ex);
            if(shouldStopExtraction(param, databaseName, ex)){
                throw ex;
            }
            synchronized(metricsLock) {
                mRowsSkipped++;
            }
        }
        // treat empty instances as 'skipped instances' (the log statistics may refer to this as 'skipped' instead of 'excluded')
        if ((data != null) && ((data == null) || (data.length != 0))) {
            instancePage = (ClipboardPage) ClipboardPageFactory.acquireAndAdopt(data, false, true);
        }
        else {
            synchronized(metricsLock)
            {
                mRowsSkipped++;
            }

            instancePage = null;
        }

        return instancePage;
    }


    ClipboardPage getPageFromResultSet(DatabaseResultSet dbrs, ResultSetMetaData resultData, ExtractParameters param, String databaseName) throws SQLException, DatabaseException {
        ClipboardPage instancePage = null;
        IPRThread thread = gThread != null ? gThread : gThreadCmdLine;

        try {
            instancePage = getInstancePage(resultData);
            // The array is indexed from zero while JDBC columns are one-based, hence i - 1. A
            // column with a mapping in columnToPropertyMap uses the mapped property name,
            // otherwise the raw column name.
            String[] columnNames = new String[resultData.getColumnCount()];
            for (int i = 1; i <= resultData.getColumnCount(); i++){
                if (columnToPropertyMap.get(resultData.getColumnName(i)) != null) {
                    columnNames[i - 1] = columnToPropertyMap.get(resultData.getColumnName(i));
                }
                else {
                    columnNames[i - 1] = resultData.getColumnName(i);
                }
            }
            PageDatabaseMapperImpl.getInstance().populatePageFromExposedColumns(instancePage, dbrs, columnNames, -1, thread.getDatabase().getClassDef(param.getClassName()), false, true, mDbImpl.getDateFormat(),mDbImpl);
        }
        catch (SQLException ex) {
            oLog.error("SQL error while fetching the result: errorCode = " + ex.getErrorCode() + " error :", ex);
            if(shouldStopExtraction(param, databaseName, ex)){
                throw ex;
            }
            synchronized(metricsLock) {
                mRowsSkipped++;
            }
        }
        catch (Exception e) {
            oLog.error("Exception while fetching results : ", e);
            synchronized(metricsLock) {
                mRowsSkipped++;
            }
        }

        return instancePage;
    }

    private boolean shouldStopExtraction(ExtractParameters param, String databaseName, SQLException ex) throws DatabaseException {
        // The extraction stops only when batch extracts use the last extract time and the error is
        // an Oracle snapshot error; every other SQL error is treated as a skipped row by the
        // callers.
        return param.isUseLastExtractTimeForBatchExtract() && isExceptionRecoverable(databaseName, ex);
    }

    private boolean isExceptionRecoverable(String databaseName, SQLException ex) throws DatabaseException {
        return isOracleSnapshotError(databaseName, ex);
    }

    // database type 4 is Oracle; error code 1555 is "snapshot too old"
    protected boolean isOracleSnapshotError(String databaseName, SQLException ex) throws DatabaseException {
        // Both conditions must hold: the database type for the given name is 4 and the vendor
        // error code is 1555. getDBInfo may throw DatabaseException, which propagates to every
        // caller of this check.
        return mDbImpl.getDBInfo(databaseName).getDatabaseType() == 4 && ex.getErrorCode() == 1555;
    }

    private ClipboardPage getInstancePage(ResultSetMetaData resultData) throws SQLException {
        return isInstanceInJUnitMode() ?
                mockedObjectsProvider.getPage() :
                (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire('D', resultData.getColumnCount() + 1);
    }

    void logSQLException(String databaseName, SQLException ex) throws DatabaseException {
        // A snapshot error gets extra guidance in the log; every path sets the static error flag,
        // which is shared by all instances.
        if(isOracleSnapshotError(databaseName, ex)){
            oLog.error("Snapshot too old error occured while getting source rows ");
            oLog.error("Consider increasing rollback segments or extracting less data in a run");
        }
        else {
            oLog.error("SQL error getting the next row to be extracted");
        }
        oLog.error("SQL error while reading the blob: errorCode = " + ex.getErrorCode() + ". Error :", ex);
        oLog.debug("SQL error while reading the blob: " + ex);
        mIsError = true;
    }

    private void validateRuntimeOutputDirectory()
    {
        // Make sure the output directory is valid
        if (StringUtils.isBlank(mDbSchemaFile))
        {
            File dir = new File(cmdLineArgs.getOutputDirectory());

            if (!dir.exists())
            {
                oLog.error("The specified file directory "
                        + cmdLineArgs.getOutputDirectory()
                        + " doesnot exist");
                throw new PRRuntimeError(
                    "The specified file directory "
                            + cmdLineArgs.getOutputDirectory()
                            + " doesnot exist");
            }

            if (!dir.isDirectory())
            {
                oLog.error("The specified file directory "
                        + cmdLineArgs.getOutputDirectory()
                        + " is not a directory");
                throw new PRRuntimeError(
                	"The specified file directory "
                            + cmdLineArgs.getOutputDirectory()
                            + " is not a directory");
            }
        }
    }
    
    
    
    /**
     * Populate the local cache variable with all the existing manifest tables
     * and their list of columns 
     * @param aParam
     */
	void populateTheManifestExistingTablesInLocalCache(ExtractParameters aParam)
	{
		DatabaseResultSet rsTables = null;
		
		List DBColumns = null;
		
		List<Column> columnList = null;
		
		DatabaseConnectionImpl conn = getTargetDBConnection(aParam,aParam.getManifestDbName());
		String aCatalogName = null;

		// Without a target connection the manifest cache cannot be built, so this is fatal rather
		// than logged.
		if (conn == null) {
			oLog.error("Database instance is not initialized");
			throw new PRRuntimeException("Database instance is not initialized");
		}

		try {
			DatabaseDatabaseMetaData targetDBMetaData = conn.getMetaData(null);
			String[] manifestTableName = {"pr_extract_summary","pr_extract_details"};
		
		
			for (String table : manifestTableName) 
			{
				try
				{
					DatabaseInformationImpl dbInfo = null;
					String tempSchemaName = null;
					try{
						dbInfo = ((DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getManifestDbName()));
						tempSchemaName = dbInfo.getDefaultSchema();
					}

					catch(DatabaseException e){
						oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
						tempSchemaName = null;
					}

					// The schema may stay null after a lookup failure; the table search then runs
					// without a schema filter.
					final String schemaName = tempSchemaName;

					if(dbInfo == null) {
						oLog.error("Error, dbInfo returned as null");
					}
					else {
						SQLGenerator generator = com.lanritec.belvarex.data.internal.access.SQLSelector.getSQLGenerator(dbInfo);
						rsTables = generator.getTableNamesFromMeta(targetDBMetaData, aCatalogName, schemaName, ExtractCommonUtils.convertToDBCase(table,caseIdentifier), table.length());

						// Only manifest tables that already exist are cached, with upper-cased
						// column names; an absent table simply gets no map entry.
						if (rsTables != null && rsTables.next()) 
						{
							columnList = generator.getColumnList(conn, table, schemaName, null, null, null);
							DBColumns = columnList.stream().map(column -> column.getName()).collect(Collectors.toList());
							if (DBColumns != null) 
							{
								DBColumns = ExtractCommonUtils.convertAllToUpperCase(DBColumns);
								mExistingManifestTablesMap.put(table, DBColumns);
							}
						}
					}
				} 
				finally 
				{
					// The result set is closed after each table even when the lookup throws; SQL
					// errors end the whole loop and are only logged.
					closeDatabaseResultSet(rsTables);
				}
			}
		} 
		catch (SQLException sqlEx) 
		{
			oLog.error("SQL Exception: " ,sqlEx);
		}
	}
    
    boolean generateXSDForAll(ExtractParameters param){
        // Both conditions must hold: all properties are requested and the dynamic system setting
        // parses as true; a missing setting yields false.
        return param.getAllProperties() && Boolean.valueOf(getExec().getSystemSettings().getDynamic("Pega-RULES", "BIX/generateXSDForAllProperties"));
    }

    boolean WritetoXML(ClipboardPage aPage, ExtractParameters aParam, Writer aFileWriter, ExtractTreeNode root) {
        String xmlform = null;
        boolean isEncryptedProp = false;

        // The checksum is reset for every page so a failed write never carries over the previous
        // page's value.
        checkSumWO = 0;

        // if asked to extract all properties , ignore list
        // if property list is empty, report an error

        if (!aParam.getAllProperties() && aParam.mProperties.isEmpty()) {
            addErrMsg(errPage, "No property is specified.Refer log file for details.", null);
            return false;
        }
        if(isABACEnabled){
            Iterator propNamesIterator = aParam.getExtractPropertyNames().iterator();
            ISecurityPolicyCache secPolCache = getExec().getSecurityCacheProvider().getRowLevelSecurityCache();
            IPRThread thread = gThread != null? gThread : gThreadCmdLine;

            // The loop stops at the first encrypted property; one is enough to need permission for
            // the whole page.
            while (propNamesIterator.hasNext()) {
                String propName = (String) propNamesIterator.next();
                // check if property is encrypted
                if (secPolCache.isPropertyEncrypted(thread.getPublicAPI(), aParam.getClassName(), propName)) {
                    isEncryptedProp = true;
                    break;
                }
            }
        }
        if(isEncryptedProp && !allowExtractionOfEncryptedProperty()){
            return false;
        }
        if (generateXSDForAll(aParam)){
            BIXXSDUtils.populateExtractTreeNode(aPage, root, "", root.getLookupMap());
        }

        // Initialize the instance count local map Variable for Manifest table pr_extract_Details
        
        mTargetTablesListManifestMap_WO = getmTargetTablesListManifestMap_wo();
        // Instance counts for every target table are reset before each page is written.
        for (Map.Entry<String, List<Integer>> entry : mTargetTablesListManifestMap_WO.entrySet()) {
            ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, entry.getKey());
        }

        // keep only the properties to be extracted on the page
        if (!aParam.getAllProperties() && !gUseOptimizedClipboardXML) {
            ((ClipboardPageAPI) aPage).retainAll(aParam.getExtractPropertyNames(), false);
        }

        String pageName = aPage.getString("pzInsKey");
        String insName = new String(StringUtils.pageNameClean(pageName));

        // if the page name is empty, name the page Page
        if (insName.compareTo("") == 0) {
            insName = "Page";
        }

        ((ClipboardPageAPI) aPage).setName(insName, true);

        ExtractDetails extractDetails = populateExtractDetails();

        try {

            if (gUseOptimizedClipboardXML) {
                BIXXMLUtils.getXML(aPage, aParam.getAllProperties() ? null : aParam.getExtractPropertyNames(), aFileWriter, aParam.isIncludeManifest(), extractDetails, cmdLineArgs);
                checkSumWO = extractDetails.getCheckSumWO();
                aFileWriter.flush();
                return true;
            } else {
                xmlform = getXmlform(aPage, aParam, extractDetails);

                checkSumWO = extractDetails.getCheckSumWO();

                // An empty result or a lone question mark is treated as a failed conversion and
                // nothing is written.
                if (xmlform.compareTo("") == 0 || xmlform.compareTo("?") == 0) {
                    return false;
                }
                getExec().getOSFileUtils().writeFile(aFileWriter, xmlform);
                return true;
            }

        } catch (IOException IOEx) {

            oLog.warnForced("could not write object: ", IOEx);
            return false;
        }
    }

    private String getXmlform(ClipboardPage aPage, ExtractParameters aParam, ExtractDetails extractDetails) {
        return  isInstanceInJUnitMode() ?
                mockedObjectsProvider.getXmlform() :
                BIXXMLUtils.getXMLNoHeader(aPage, aParam.isIncludeManifest(), extractDetails, cmdLineArgs);
    }

    private Boolean isABACEnabled() {
        return Boolean.valueOf(getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "EnableAttributeBasedSecurity"));
    }

    ExtractTreeNode deserializeRootObject(ExtractParameters aParam) {
        ExtractTreeNode root = null;

        // get the extract history page for the latest extract run
        ClipboardPage page = getRecentExtractLogPage(aParam.getInsName(), true);
        if (page != null) {
            root = (ExtractTreeNode) page.getObject(".javaObject");
        } 

        if (oLog.isDebugEnabled()) {
            if (root == null) {
                oLog.debug("Constructing ExtractTreeNode from scratch");
            } else {
                oLog.debug("Re-using ExtractTreeNode retrieved from history record of previous extract run");
            }
        }

        return root;
    }

    // opens the FileWriters for the CSV files
    List OpenCSVFiles(ExtractParameters aParam) {
        List ioStreamList = new ArrayList();

        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();

        // loop through the extract nodes
        while (nodeIter.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) nodeIter.next();
            IOData aNode = (IOData) mapEntry.getValue();
            String filename = "";
            String filePath = "";

            try {
                // The base node takes the configured CSV name; other nodes use their own file
                // name, or the base file name joined to the node name with an underscore.
                if (aNode.mName.compareToIgnoreCase("@base") == 0) {
                    filename = replaceWildcards(aParam.getCSVOutputFileName(), aParam);
                    filePath = aParam.getDirectory() + File.separator + filename;

                    // On cloud the name is rebuilt from the %c_%r_%s pattern and overrides the
                    // name computed above.
                    if(onCloud) {
                        String tempFilename = "%c_%r_%s";
                        tempFilename = replaceWildcards(tempFilename, aParam);
                        filePath = aParam.getDirectory() + File.separator + tempFilename;
                        filename = tempFilename;
                    }
                    getFileWriterForCSV(filename, aParam, ioStreamList, aNode);
                } else {
                    if (aNode.mFile.compareTo("") != 0) {
                        filename = replaceWildcards(aNode.mFile, aParam);
                    } else {
                        filename = replaceWildcards(StringUtils.concat(0, aParam.getFileName(), "_", aNode.mName), aParam);
                    }

                    if(onCloud) {
                        filename = replaceWildcards(filename + "_%r_%s", aParam);
                    }

                    filePath = aParam.getDirectory() + File.separator + filename;

                    if(onCloud) {
                        String tempFilename = "%c_%r_%s_";

                        // The cloud name drops a leading class name and its separator from the
                        // node file, e.g. class A-B and file A-B_Items give %c_%r_%s_Items before
                        // wildcards are replaced.
                        if (aNode.mFile.contains(aParam.mClassName)) {
                            tempFilename += aNode.mFile.substring((aParam.mClassName.length()+1));
                        }
                        else{
                            tempFilename += aNode.mFile;
                        }
                        tempFilename = replaceWildcards(tempFilename, aParam);

                        filePath = aParam.getDirectory() + File.separator + tempFilename;
                        filename = tempFilename;
                    }
                    getFileWriterForCSV(filename, aParam, ioStreamList, aNode);
                }
                // The extract parameters keep the last opened file name, and the recorded path
                // appends .csv to it.
                aParam.setFileName(filename);
                mListofFiles.add(aParam.mOutputDirectory+File.separator+filename+".csv");
            } catch (IOException IOEx) {
                // Writers already opened are released before the error is rethrown, so a failure
                // leaves no half-open set of files.
                ExtractCommonUtils.clearFileWriters(ioStreamList);
                mIsError = true;

                oLog.error("Error in creating the csv file :" + filePath, IOEx);
                throw new PRRuntimeException("Error in creating the csv file :" + IOEx.getMessage(), IOEx);
            }
            // Each node's table name is set to its final file name, which on cloud is the
            // rewritten one.
            aNode.mTable = filename;
        }

        bFileInitialized = true;

        return ioStreamList;
    }

}
