package com.lanritec.belvarex.data.internal.access;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.IDatabaseInformation;
import com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtractImpl implements EngineRunnable, Runnable {

    private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

    private static boolean mIsError = false; // Use to track if extract run was unsuccessful

    private boolean bFileInitialized = false;


    private ConnectionManager mConnMgr = null;
    private EngineDatabase mDbImpl = null;
    private Map mFileWriterMapForCSV = null;

    private String mId = null; // The unique ID written to each extracted row
    private String mDbSchemaFile = null; //holds the db schema file
    private String mDbManifestSchemaFile = null;
    private Map<String,List<Integer>> mTargetTablesListManifestMap = new HashMap<>();
    private Map<String,List<Integer>> mTargetTablesListManifestMap_WO = new HashMap<>();
    private List<String> mListofDDLfilesOnCloud = new ArrayList<>();
    private String lastExtractTimeGMT;

    private ClipboardPage errPage = null; // error ClipboardPage
    private boolean errBool = false;
    private double checkSumWO = 0.0;
    private boolean bBatchMode = false;
    private List<String> pzInskeyList = new ArrayList();
    private boolean mTableExists = false;

    private static boolean isCmdLineFlow = false;
    private static boolean isMT = false;
    private static String caseIdentifier = "MIXED";

    private Map <String,DatabaseConnectionImpl> targetDBConnections = new HashMap <String,DatabaseConnectionImpl>();
    private boolean onCloud = false;
    private ExtractCmdLineArgs cmdLineArgs = null;
    private BIXSchemaGenerator schemaGenerator = null;
    private boolean isCSVHighSpeedDownload;
    private MockedObjectsProvider mockedObjectsProvider;



    void getFileWriterForCSV(String fileName, ExtractParameters aParam, List ioStreamList, IOData aNode) throws IOException {
        String filePath = aParam.getDirectory() + File.separator + fileName;
        if (!ExtractCommonUtils.isFilePathTooLongForWindowsOS(filePath)){
            // In high-speed CSV mode no writer is created and the node's stream is left unchanged.
            if(isCSVHighSpeedDownload) {
                return;
            }
            Writer fileWriter = null;
            // Outside the children mode every call opens a new writer. In children mode the writer
            // is opened only until bFileInitialized is set, then reused from mFileWriterMapForCSV
            // by file name, so that map must be non-null in children mode.
            if(!cmdLineArgs.isChildren()) {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aParam.getDirectory(), fileName, "csv", "", null, false, false);
            }else if(cmdLineArgs.isChildren() && !bFileInitialized) {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(aParam.getDirectory(), fileName, "csv", "", null, false, false);
                mFileWriterMapForCSV.put(fileName,fileWriter);
            }
            if(cmdLineArgs.isChildren() && fileWriter == null) {
                fileWriter = (Writer) mFileWriterMapForCSV.get(fileName);
            }

            ioStreamList.add(fileWriter);
            aNode.mIOStream = fileWriter;
        }
        else {
            // The path check covers directory plus file name, not the name alone.
            throw new java.io.IOException("The file name entered exceeds the maximum size allowed (255 characters):"+filePath);
        }

        return;
    }

    List OpenSQLFiles(ExtractParameters aParam)
    {
        List ioStreamList = new ArrayList();
        int indexOfName = -1;

        mDbSchemaFile = getmDbSchemaFile();

        if(onCloud) {
            mDbSchemaFile = replaceWildcards(mDbSchemaFile,aParam);
        }
        else {
            // A path separator in the configured schema file name means it carries its own
            // directory, which overrides the parameter directory; either forward or back slash is
            // accepted. On cloud the index stays -1, so the file always goes under the parameter
            // directory.
            indexOfName = mDbSchemaFile.lastIndexOf("/");
            if(indexOfName == -1)
            {
                indexOfName = mDbSchemaFile.lastIndexOf("\\");
            }
        }

        Writer fileWriter = null;

        try
        {
            if(indexOfName == -1)
            {
                fileWriter = getExec().getOSFileUtils().writeFile(aParam.getDirectory(), mDbSchemaFile, "sql", "", null, false, false);
            }
            else
            {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(mDbSchemaFile.substring(0, indexOfName), mDbSchemaFile.substring(indexOfName + 1), "sql", "", null, false, false);
            }
            if(onCloud) {
                // On cloud the written DDL file path is recorded for later use, with the ".sql"
                // extension the writer adds.
                mListofDDLfilesOnCloud.add(aParam.mOutputDirectory+File.separator+mDbSchemaFile+".sql");
            }

        }
        catch (java.io.IOException IOEx)
        {
            oLog.error("Error: ", IOEx);
            if (isCmdLineFlow){
            	throw new CommandLineExtractException("Unable to write since File Path: " + mDbSchemaFile
    					+ " mentioned in the DDL Schema generation output directory is invalid");
            }
            oLog.error("Unable to write: " + mDbSchemaFile);
            throw new PRRuntimeException("File Path: " + mDbSchemaFile
					+ " mentioned in the DDL Schema generation output directory is invalid");
        }

        ioStreamList.add(fileWriter);

        return ioStreamList;
    }

    private String getmDbSchemaFile() {
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.getmDbSchemaFile() : mDbSchemaFile;
    }

    List OpenManifestSQLFiles(ExtractParameters aParam)
    {
        List ioStreamList = new ArrayList();

        // Returns an empty list, not null, when the manifest is not requested.
        if(!aParam.isIncludeManifest()) {
            return ioStreamList;
        }

        int indexOfName = -1;

        mDbManifestSchemaFile = getmDbManifestSchemaFile();

        if(onCloud) {
            mDbManifestSchemaFile = replaceWildcards(mDbManifestSchemaFile,aParam);
        }
        else
        {
            indexOfName = mDbManifestSchemaFile.lastIndexOf("/");
            if(indexOfName == -1)
            {
                indexOfName = mDbManifestSchemaFile.lastIndexOf("\\");
            }
        }

        Writer fileWriter = null;

        try
        {
            if(indexOfName == -1)
            {
                fileWriter = getExec().getOSFileUtils().writeFile(aParam.getManifestDirectory(), mDbManifestSchemaFile, "sql", "", null, false, false);
            }
            else
            {
                fileWriter = PREngineProvider.getExec().getOSFileUtils().writeFile(mDbManifestSchemaFile.substring(0, indexOfName), mDbManifestSchemaFile.substring(indexOfName + 1), "sql", "", null, false, false);
            }
            if(onCloud) {
                mListofDDLfilesOnCloud.add(aParam.mManifestDirectory+File.separator+mDbManifestSchemaFile+".sql");
            }

        }
        catch (java.io.IOException IOEx)
        {
            oLog.error("Error: ", IOEx);
            if (isCmdLineFlow){
            	throw new CommandLineExtractException("Unable to write since File Path: " + mDbManifestSchemaFile
    					+ " mentioned in the Manifest Schema DDL output directory is invalid");
            }
            oLog.error("Unable to write: " + mDbManifestSchemaFile);
            throw new PRRuntimeException("File Path: " + mDbManifestSchemaFile
					+ " mentioned in the Manifest Schema DDL output directory is invalid");
        }

        ioStreamList.add(fileWriter);

        return ioStreamList;
    }

    private String getmDbManifestSchemaFile() {
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.getmDbManifestSchemaFile() : mDbManifestSchemaFile;
    }

    /*
     * Generate CREATE TABLE statements for target table
     */
    private boolean WriteToSQL(ExtractParameters aParam, Writer aWriter)
    {
        DatabaseInformationImpl dbInfo = null;
        try
        {
            dbInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getDatabaseName()); //dbInfo initiatlization for targetdb

        }
        catch (DatabaseException e)
        {
            oLog.error("Error while getting DBInfo: ", e);
            return false;
        }

         DatabaseConnectionImpl conn = getTargetDBConnection(aParam, aParam.getDatabaseName());


        // Duplicate column mapping stops DDL generation before any statement is written.
        if (hasDuplicateColumnNames(aParam)){
        	return false;
        }

        SQLGenerator generator = SQLSelector.getSQLGenerator(dbInfo);
        List<String> ddl = null;
        try{
            ddl = schemaGenerator.getDDLForTargetTables(aParam, conn, isMT, this);
        }catch(ExtractDDLGenerationException e){
        	oLog.error(e.getMessage(), e);
        	return false;
        }

        // Each statement is terminated with the database-specific separator and a newline; the
        // first write failure stops and reports false, leaving earlier statements already written.
        for(String stmt: ddl){
            try{
            	aWriter.write(stmt + generator.getQuerySeparator() + '\n');
                if(oLog.isDebugEnabled())
                        oLog.debug("Generated SQL: " + stmt);
            }catch(java.io.IOException IOEx){
                oLog.error("Error while writing the SQL: " + stmt, IOEx);
                return false;
            }
        }

        return true;

    }

    private boolean hasDuplicateColumnNames(ExtractParameters aParam) {
        Iterator headerNodeIter = aParam.getExtractNodes().entrySet().iterator();
            while (headerNodeIter.hasNext())
            {
                Map.Entry mapEntry = (Map.Entry) headerNodeIter.next();
                IOData curNode = (IOData) mapEntry.getValue();

                Iterator propertiesItr = curNode.mProperties.iterator();
                Set propNameSet = new HashSet();
                while (propertiesItr.hasNext())
                {
                    PropertyData propData = (PropertyData) propertiesItr.next();
                    String colStr = propData.mName;
                    if (!StringUtils.isBlank(propData.mOutputName))
                    {
                        colStr = propData.mOutputName;
                    }

                    // Column names are compared case-insensitively within one node, using the
                    // output name when set, so "Name" and "NAME" collide.
                    if (!propNameSet.add(colStr.toLowerCase())) {
                    	addErrMsg(errPage, "More than one property is mapped to column " + colStr, null);
                    	oLog.error("More than one property is mapped to column " + colStr);
                    	// A duplicate marks the whole run as failed through the static error flag,
                    	// which is shared by all instances.
                    	mIsError = true;
                    	return true;
                    }
            }
         }
        return false;

    }

    void writeManifestSchema(ExtractParameters aParam, Writer aWriter){

        DatabaseInformationImpl dbInfo = null;
        try{
            dbInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getManifestDbName()); //dbInfo initiatlization for targetdb

        }catch (DatabaseException e){
            oLog.error("Error while getting DBInfo: ", e);
        }


        DatabaseConnectionImpl conn = getTargetDBConnection(aParam, aParam.getManifestDbName());


        SQLGenerator generator = SQLSelector.getSQLGenerator(dbInfo);

        BIXSchemaGenerator schemaGen = getSchemaGen();
        List<String> ddl = null;
        try{
            ddl = schemaGen.getDDLForManifestTables(aParam, conn, isMT);
        }catch(ExtractDDLGenerationException e){
            oLog.error(e.getMessage(), e);
            setMIsError();
            return;
        }

        for(String stmt: ddl){
            try{
                aWriter.write(stmt + generator.getQuerySeparator() + '\n');
            }catch(java.io.IOException IOEx){
                oLog.error("Error while writing the SQL: " + stmt, IOEx);
                setMIsError();
            }
        }
        return;
    }

    private BIXSchemaGenerator getSchemaGen() {
    	// The configured generator is reused when present; otherwise a new one is built for this
    	// call.
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.getSchemaGen() : (schemaGenerator != null ? schemaGenerator : new BIXSchemaGenerator(mDbImpl));
    }

	List OpenDbStatements(ExtractParameters aParam) throws SQLException{
        List ioStreamList = new ArrayList();
        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        DatabaseConnection conn = getTargetDBConnection(aParam, aParam.getDatabaseName());
        DatabaseInformationImpl dbInfo = null;

        try
        {
            dbInfo = (DatabaseInformationImpl)mDbImpl.getDBInfo(aParam.getDatabaseName());
        }
        catch (DatabaseException ex)
        {
            oLog.error("exception occurred while determining the database type : ", ex);
        }

        if (conn == null){
            throw new PRRuntimeException("Database instance is not initialized");
        }

        // turn off auto-commit on the target connection
        try
        {
            // Auto-commit is turned off so rows are committed by the caller; closeDbStatements
            // turns it back on before returning the connection.
            conn.setAutoCommit(false);
        } catch (SQLException e)
        {
            oLog.error("SQL Exception: ", e);
        }

        String tableName = null;
        // Iterate through the extract nodes
		while (nodeIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) nodeIter.next();
			IOData curNode = (IOData) mapEntry.getValue();

			// Adding connection to IOData object.
			curNode.mConnection = (DatabaseConnectionImpl)conn;
			String tempTableName="";
			String tempSchemaName = null;
			// The name is upper-cased and split at the first dot into schema and table, then
			// converted to the configured identifier case, e.g. "data.orders" gives schema "DATA"
			// and table "ORDERS" before case conversion.
			tempTableName = getTableName(aParam,curNode).toUpperCase();

			if(tempTableName.contains(".")){
			    tempSchemaName = tempTableName.substring(0, tempTableName.indexOf("."));
			    tempTableName = tempTableName.substring(tempTableName.indexOf(".") + 1);
			}
			tempTableName=ExtractCommonUtils.convertToDBCase(tempTableName,caseIdentifier);
			// Without an explicit schema the target database default schema is used; a failure
			// here leaves the schema null and is only logged.
			if(tempSchemaName == null){
			    try{
			        tempSchemaName = dbInfo.getDefaultSchema();
			    }catch(Exception e){
			        oLog.error("Unable to determine schema name for class " + aParam.getClassName(), e);
			        tempSchemaName = null;
			    }
			}

            tempSchemaName = getTableSchemaName(tempTableName,tempSchemaName,(DatabaseConnectionImpl) curNode.mConnection);
            mTableExists = doesTableExist();
            if(!mTableExists)
            {
                // errBool suppresses adding the message to errPage, but the error is still logged
                // below.
                if(!errBool){
                    addErrMsg(errPage, curNode.mTable + ": table doesn't exist in target Database: " + aParam.getDatabaseName(),null);
                }

             oLog.error(curNode.mTable + ": table doesn't exist in target Database: " + aParam.getDatabaseName());
             if (isCmdLineFlow){
                mIsError = true; // for the command line flow a missing table marks the extract as failed
             }

                return null;
            }

			curNode.bHasExtractTimeStamp = checkIfColumnExists(tempTableName,tempSchemaName,
					    (DatabaseConnectionImpl) curNode.mConnection, "pxExtractDateTime");

           curNode.bHasRunId = checkIfColumnExists(tempTableName,tempSchemaName,
			            (DatabaseConnectionImpl) curNode.mConnection, "pxExtractIdentifier");

			curNode.bHasOldRunId = checkIfColumnExists(tempTableName,tempSchemaName,
			            (DatabaseConnectionImpl) curNode.mConnection, "pxRunIdentifier");
		}

		// Second pass starts a fresh iterator because the first one is exhausted.
		nodeIter = aParam.getExtractNodes().entrySet().iterator();
		boolean useQuotedColumnNames = useQuotedColumnNames(aParam);
        // Iterate through the extract nodes
	    while (nodeIter.hasNext())
		{
			Map.Entry mapEntry = (Map.Entry) nodeIter.next();
			IOData curNode = (IOData) mapEntry.getValue();

	        // Adding connection to IOData object.
	        curNode.mConnection = conn;

			 tableName = getTableName(aParam,curNode);
			 // Unqualified table names are prefixed with the default schema when one is known.
			 if(!tableName.contains(".") ){
	            String tempSchemaName = getDefaultSchemaName(aParam,false);
	            if(tempSchemaName != null){
	               tableName = tempSchemaName + "." + tableName;
	            }
	         }

			String insertStmt = StringUtils.concat(0, "INSERT INTO ", tableName, " (");
			String insertStmtInserts = "VALUES (";
			// Properties are reordered before building the statement, and the reordered list
			// replaces mProperties so that later parameter binding follows the same column order
			// as this INSERT.
			curNode.mProperties = reOrderedPropertyList(dbInfo, curNode);
			Iterator propIter = curNode.mProperties.iterator();

				while (propIter.hasNext())
				{
					PropertyData prop = (PropertyData) propIter.next();
					// Append column names
					if(prop.mOutputName.compareTo("")==0){
					    prop.mOutputName=prop.mName;
					}
					// Extract stamp columns are skipped when the target table lacks them; the
					// identifier is skipped only when neither pxExtractIdentifier nor
					// pxRunIdentifier exists.
					if((prop.mOutputName.equals("pxExtractDateTime") && (!curNode.bHasExtractTimeStamp))||
					   (prop.mOutputName.equals("pxExtractIdentifier") && (!curNode.bHasRunId) && (!curNode.bHasOldRunId))){ // do not insert pxExtract columns if they don't exist
						continue;
                    }
					if(prop.mOutputName.equals("pxExtractIdentifier") && curNode.bHasOldRunId  && curNode.bHasRunId ) // to handle the case when the table has both fields
					{ // insert both into DB
					    insertStmt = StringUtils.concat(0, insertStmt,ExtractCommonUtils.getColumnNameForDefaultCols(prop.mOutputName,useQuotedColumnNames,IDatabaseInformation.IdentifierCase.valueOf(caseIdentifier)), ", ");
                        insertStmtInserts = StringUtils.concat(0, insertStmtInserts, "?, ");
					}

					// With only pxRunIdentifier present, the pxExtractIdentifier value is written
					// into pxRunIdentifier instead, so one column and one placeholder are still
					// added.
					if(prop.mOutputName.equals("pxExtractIdentifier") && curNode.bHasOldRunId)
					{ // insert into pxRunIdentifier
					    insertStmt = StringUtils.concat(0, insertStmt ,ExtractCommonUtils.getColumnNameForDefaultCols("pxRunIdentifier",useQuotedColumnNames,IDatabaseInformation.IdentifierCase.valueOf(caseIdentifier)), ", ");
					}
					else
					{
					    insertStmt = StringUtils.concat(0, insertStmt ,ExtractCommonUtils.getColumnNameForDefaultCols(prop.mOutputName,useQuotedColumnNames,IDatabaseInformation.IdentifierCase.valueOf(caseIdentifier)), ", ");
					}
					insertStmtInserts = StringUtils.concat(0, insertStmtInserts, "?, ");
				}

            	// Strip the trailing ", " left by the loop. If every property was skipped,
            	// lastIndexOf returns -1 and substring throws, so each node needs at least one
            	// inserted column.
            	int lastidx = insertStmt.lastIndexOf(", ");
            	insertStmt = insertStmt.substring(0,lastidx);
				// The values list is cut at its last comma, e.g. "VALUES (?, ?, " becomes "VALUES
				// (?, ?" before ")" is appended.
				int lastinsertidx = insertStmtInserts.lastIndexOf(",");
				insertStmtInserts = insertStmtInserts.substring(0,lastinsertidx);
				insertStmt = StringUtils.concat(0, insertStmt, ") ",  insertStmtInserts, ")");
				oLog.debug("Insert sql statement is:\t" + insertStmt);
				DatabasePreparedStatement insertPrepStmt = null;
				try
				{
					insertPrepStmt = conn.prepareStatement(insertStmt,
							null, DatabasePreparedStatementImpl.sSQLInsert, null);
				}
				catch (SQLException e)
				{
					oLog.error("SQL Error while creating prepared statement " + e.getMessage());
				}
				// A failed prepare leaves mInsertStmt null and adds null to the returned list, so
				// consumers must allow for null statements.
				curNode.mInsertStmt = insertPrepStmt;
				ioStreamList.add(insertPrepStmt);
			}
        return ioStreamList;
	}

    private boolean doesTableExist() {
    	return isInstanceInJUnitMode() ? mockedObjectsProvider.ismTableExists() : mTableExists;
    }

	private void closeDbStatements(ExtractParameters aParam)
    {
	    Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        try{

        while (nodeIter.hasNext())
        {
           Map.Entry mapEntry = (Map.Entry) nodeIter.next();
           IOData curNode = (IOData) mapEntry.getValue();

           if(curNode.mInsertStmt != null)
               curNode.mInsertStmt.close();
  		}
  		// Every cached target connection has auto-commit restored and is returned to the manager,
  		// even if restoring fails, and the cache is cleared so the connections are not reused
  		// after return.
  		for (Map.Entry<String,DatabaseConnectionImpl> entry: targetDBConnections.entrySet())
  		{
            DatabaseConnection curConn = (DatabaseConnection)entry.getValue();


            try{
                curConn.setAutoCommit(true);
            }catch(SQLException e){
                oLog.error("Could not set Auto commit for connection : " + curConn,e);
            }finally{
                 mConnMgr.returnConnection(curConn);
                 oLog.debug("Returned Connection For " + curConn);
            }

        }

        targetDBConnections.clear();

        }catch(SQLException se){
            oLog.error("Could not return target db statements",se);
        }
  }

	/*
	 * Cleans up the result set, the statements and the result set packager.
	 */
	void closeStatements(ResultSet resultSet,
			DatabasePreparedStatement selectPrepStmt, DatabasePreparedStatement updateStmt,
			ResultSetResultPackager resultSetResultPackager) {
		if (resultSet != null)
		{
			try
			{
				resultSet.close();
			}
			catch (SQLException e)
			{
				oLog.error("SQL Error while closing result set : ", e);
			}
		}
		// Nulling the parameters only clears the local copies; the caller's references are
		// unaffected.
		resultSet = null;
		if (updateStmt != null)
		{
			try
			{
				updateStmt.close();
			}
			catch (SQLException e)
			{
				oLog.error("SQL Error while closing statement : ", e);
			}
		}
		updateStmt = null;
		if (selectPrepStmt != null)
		{
			try
			{
				selectPrepStmt.close();
			}
			catch (SQLException e)
			{
				oLog.error("SQL Error while closing statement : ", e);
			}
		}
		selectPrepStmt = null;
		if (resultSetResultPackager != null)
		{
			try
			{
				resultSetResultPackager.close();
			}
			catch (DatabaseException ex)
			{
				oLog.error("DB Error while closing result set packager : ", ex);
			}
		}
		resultSetResultPackager = null;
	}

    private boolean WritetoOutput(ClipboardPage aPage, ExtractParameters aParam)
    {

        // The instance key of every page passed in is recorded, whether or not its rows are
        // written.
        pzInskeyList.add(aPage.getString("pzInsKey"));

        Iterator nodeIter = aParam.getExtractNodes().entrySet().iterator();
        boolean writeSuccess = false;

        aParam.getExtractNodes().size();

        if(aParam.isIncludeManifest())
        {
            // Manifest counts without the WO suffix are reset per page unless batch mode is on, in
            // which case decrementCounts decides whether to reset.
            if(!bBatchMode || decrementCounts(aParam))
            {
                //initialize the instanceCounts in the WO map
                for (String tab : mTargetTablesListManifestMap_WO.keySet()) {
                    ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, tab);
                }
            }
        }

        // The checksum for this page starts from zero each time.
        checkSumWO = 0.0;

        // Iterate through the extract nodes
        while (nodeIter.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry) nodeIter.next();
            IOData curNode = (IOData) mapEntry.getValue();

            if(aParam.isIncludeManifest()) {
                if (!mTargetTablesListManifestMap.containsKey(curNode.mTable)) {
                    ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap, curNode.mTable);
                }
                if(!mTargetTablesListManifestMap_WO.containsKey(curNode.mTable)) {
                    ExtractCommonUtils.initializeInstanceCounts(mTargetTablesListManifestMap_WO, curNode.mTable);
                }
            }

            Object fileWriter = (Object)curNode.mIOStream;
            ArrayList aLevelList = (ArrayList)curNode.mNodes;
            String aPath = "";
            // Every node's row gets the same extract time and run id, stamped on the page before
            // writing.
            aPage.putString("pxExtractDateTime",lastExtractTimeGMT);
            aPage.putString("pxExtractIdentifier", mId);
            // Write out each node
            writeSuccess = writeRow(aPage,aParam, curNode, fileWriter, aLevelList, 0, aPath);

            // for output format 3 stop at the first failed row
            if(aParam.getOutputFormat() == 3)
            {
                if(!writeSuccess)
                    break;
            }
        }

        return writeSuccess;
    }

}
