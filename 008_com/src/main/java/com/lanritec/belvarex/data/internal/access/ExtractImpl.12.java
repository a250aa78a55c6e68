package com.lanritec.belvarex.data.internal.access;

import com.lanritec.jsr166backport.java.util.Arrays;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ExtractImpl implements EngineRunnable, Runnable
{
  private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

  //Extract parms
  private ConnectionManager mConnMgr = null;
  private EngineDatabase mDbImpl = null;
  private String mTenantId = null;
  private String mId = null;
  private String mStoreId = null;
  private boolean isCompressed = true;
  private int mRowsErrored;
  private ClassMap mClassMap = null;
  private String lastExtractTimeGMT;
  private boolean errBool = false;
  private String mExtractName= null;
  private String mSequenceNumber = null;
  private String mRuleData = null;
  private static boolean isMT = false;
  private Map<String,DatabaseConnectionImpl> targetDBConnections = new HashMap<String,DatabaseConnectionImpl>();
  private ExtractCmdLineArgs cmdLineArgs = null;
  private MockedObjectsProvider mockedObjectsProvider; 
  
  
  /**
   * Read the parameters from the file
   * @param aFile
   * @return
   * @throws DatabaseException
   */
  public Map setParameters(String aFile) throws DatabaseException
  {
    Map instanceToClassMap = new HashMap();
    ClipboardPage page = ClipboardPageFactoryImpl.acquire();
    
    String ruleData = readRuleFromFile(aFile);
    try
    {
      page.adoptXMLForm(ruleData);
    }
    catch (InvalidStreamError e)
    {
      throw new DatabaseException(e, "Unable to adapt to Clipboard ");
    }
   
    
    // page is never null at this point, because adoptXMLForm would already have failed on a null
    // page.
    if (page != null)
    {
      populateInstanceToClassMap(instanceToClassMap, page);
    
      mExtractName = page.getString("pyPurpose");
      // The key from the file replaces mId only when no id is set yet or the id equals the rule's
      // purpose; any other preset id is kept.
      if(mId == null || mId.equals(mExtractName))
      {
    	  mId = page.getString("pzInsKey");
    	  mStoreId = page.getString("pzInsKey");
      }
      mRuleData = ruleData;
    }
    return instanceToClassMap;
    
  }

  /**
   * Read the rule page from the file
   * @param aFile
   * @return
   */
  private String readRuleFromFile(String aFile)
  {
    String ruleData = null;
    
    BufferedReader input = null;
    FileReader fileReader = null;
   
    try
    {
      fileReader = new FileReader(aFile);
      input = new BufferedReader(fileReader);
      String line = input.readLine();
      while (line != null)
      {
        // Every line, the last one included, is stored with a trailing newline. An empty file
        // returns null, which is then passed to adoptXMLForm.
        ruleData = StringUtils.concat(0, ruleData, line, "\n");
        line = input.readLine();
      }
    } catch (Exception e)
    {
        oLog.error("Unable to read the rule from file ", e);
        // Read failures become unchecked, so setParameters can fail with a PRRuntimeException as
        // well as the declared DatabaseException.
        throw new PRRuntimeException(e);
    }
    finally
    {
    	// The buffered reader is closed first, then the file reader it wraps; a second close on an
    	// already closed stream does no harm.
    	closeStream(input);
    	closeStream(fileReader);
    }
    return ruleData;

  }

  private void closeStream(Closeable input)
  {
	if(input != null)
	{
	    try
	    {
	      input.close();
	    }
	    catch (IOException e)
	    {
	      oLog.error("Unable to close the Stream ", e);
	    }
	}

  }

  private void addErrMsg(ClipboardPage errPage, String custMsg, Exception e)
  {
    // Sets the error flag even when errPage is null and no message is stored.
    errBool = true;
    String msg = "";
    if (e != null && e.getMessage() != null)
      msg = custMsg + ": " + e.getMessage();
    else
      msg = custMsg;

    if (errPage != null)
      errPage.putString("pyMessage", msg);

  }
  
  /**
   * This writes the first line for the output BIX-Extract files.
   * @param aParam the ExtractParam object contains the extract start time.
   * @param node the IOData object indicates CSV output.
   */
  void writeHeaderForCSVOutput(ExtractParameters aParam, IOData node)
  {
	    StringBuilder fileContent = StringBuilderFactory.acquire(1024);
 	    Writer fileWriter = node.mIOStream;
	    // One CSV header record: rule name, ruleset name and ruleset version, each quoted and
	    // followed by the delimiter, then the start time ending the line.
	    fileContent.append(StringUtils.quoteAndEscape("Rule name: " + aParam.getRuleName())).append(cmdLineArgs.getDelimiter());
	    fileContent.append(StringUtils.quoteAndEscape("Ruleset name: " + aParam.getRuleSetName())).append(cmdLineArgs.getDelimiter());
	    fileContent.append(StringUtils.quoteAndEscape( "Ruleset version: " +  aParam.getRuleSetVersion())).append(cmdLineArgs.getDelimiter());
	    fileContent.append(StringUtils.quoteAndEscape( "Extract start time: " + aParam.getExtractRunTime())).append("\n");
	    try
	    {
	      // Write failures are only logged, so an extract file may lack its header.
	      getExec().getOSFileUtils().writeFile(fileWriter, StringBuilderFactory.exchangeForString(fileContent));
	    } catch (IOException e)
	    {
	      oLog.error("Could not write header for CSV output.", e);
	    }    
  }

  /**
   * This writes the last line for the output BIX-Extract files.
   * @param aParam
   * @param rowsExtracted
   */
  void writeFooterForCSVOutput(ExtractParameters aParam, int rowsExtracted)
  {
	    // Every output node gets the same footer with the total row count, not a count for that
	    // node.
	    Iterator nodeIterator = aParam.getExtractNodes().entrySet().iterator();
	    while (nodeIterator.hasNext())
	    {
	      Map.Entry mapEntry = (Map.Entry) nodeIterator.next();
	      IOData currentNode = (IOData) mapEntry.getValue();
	      Writer fileWriter = currentNode.mIOStream;
	 	  StringBuilder fileContent = StringBuilderFactory.acquire(1024);
	 	  fileContent.append(StringUtils.quoteAndEscape( "Rows extracted: " +  rowsExtracted)).append(cmdLineArgs.getDelimiter());
	 	  fileContent.append(StringUtils.quoteAndEscape( "Rows with errors: " +  mRowsErrored)).append("\n");

	      try
	      {
 	        getExec().getOSFileUtils().writeFile(fileWriter, StringBuilderFactory.exchangeForString(fileContent));
	      } catch (IOException e)
	      {
	        oLog.error("Could not write footer for CSV output.", e);
	      }
	    }
  }

  /**
   * This is a helper method for writing header and footer records for the XML file Extracts.
   * @param sb
   * @param attrName
   * @param attrValue
   */
  private void appendAttributeToHeader(StringBuilder sb, String attrName, String attrValue)
  {
	  // Attribute values are written without XML escaping, so a quote in a value breaks the header
	  // element.
	  sb.append(attrName).append("=\"").append(attrValue).append("\" ");
  }
  
  /**
   * Return the header record for XML file Extracts.
   * @param params
   * @return
   */
  private String getHeaderForXmlOutput(ExtractParameters params)
  {
	  StringBuilder sb = StringBuilderFactory.acquire(1024);
	  sb.append("<").append("header").append(" ");
	  appendAttributeToHeader(sb, "rulename", params.getRuleName());
	  appendAttributeToHeader(sb, "rulesetname", params.getRuleSetName());
	  appendAttributeToHeader(sb, "rulesetversion", params.getRuleSetVersion());
	  appendAttributeToHeader(sb, "extractstarttime", params.getExtractRunTime());
	  sb.append("/>\n");
	  
      return StringBuilderFactory.exchangeForString(sb);
  }
  
  /**
   * Return the file footer record for XML format.
   * @param rowsUpdated
   * @return
   */
  private String getFooterForXmlOutput(int rowsUpdated)
  {
	  StringBuilder sb = StringBuilderFactory.acquire(1024);
	  sb.append("<").append("footer").append(" ");
	  appendAttributeToHeader(sb, "rowsextracted", String.valueOf(rowsUpdated));
	  appendAttributeToHeader(sb, "rowswitherrors", String.valueOf(mRowsErrored));
	  sb.append("/>\n");
	  
      return StringBuilderFactory.exchangeForString(sb);  	
  }

  /**
   * This is called only in debug mode and it is useful to check the version numbers of all the classes that are
   * being used in this extract instance.
   */
  private void printDependentClassVersionInformation()
  {
    // Each class is expected to expose a public static VERSION field. The first class that is
    // missing or lacks the field stops the listing, and any later classes go unlogged.
    if (oLog.isDebugEnabled())
    {
      List<String> listOfClasses = new ArrayList<String>();
      
      // add the names of the parent classes here
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractImpl");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractParameters");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.PropertyData");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.NodeData");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.FilterData");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.IOData");
      
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.TransformFinder");

      listOfClasses.add("com.lanritec.belvarex.deploy.external.archive.ParUtils");
      listOfClasses.add("com.lanritec.belvarex.data.external.access.DatabasePreparedStatement");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.DatabaseUtilsCommonImpl");
      
      // add BIX classes here
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.BIXSourceSQLGenerator");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.BIXSchemaGenerator");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.BIXManifestWriterDDL");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.BIXManifestWriterCSV");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.BIXManifestWriterXML");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractCmdLineArgs");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.ExtractFormattingUtils");
      listOfClasses.add("com.lanritec.belvarex.data.internal.bix.util.ExtractCommonUtils");
      
      // add sql classes here
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.SQLSelector");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.SQLGenerator");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.oracle.SQLGeneratorOracle");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.db2udb.SQLGeneratorDb2ZOS");
      listOfClasses.add("com.lanritec.belvarex.data.internal.access.mssql.SQLGeneratorMssql");
      
      try
      {
        oLog.debug(" -------   Module Versions of Extract Classes ---------");
        for (String className:listOfClasses)
        {
          Class temp = Class.forName(className);
          oLog.debug(temp.getField("VERSION").get(null));
        }
        
        oLog.debug(" ---------------------  End --------------------------");        
      } 
      catch (ClassNotFoundException cnfe)
      {
        oLog.error(cnfe.getMessage());
      }
      catch (NoSuchFieldException nsfe)
      {
        oLog.error(nsfe.getMessage());
      }
      catch (Exception ex)
      {
        oLog.error(ex.getMessage());
      }
    }
  }
  
  /***
   * Inserts a new extract log row with the next sequence number of the day and
   * stores the resulting sequence number on the log page.
   * @param aLogPage
   * @param aParam
   * @param conn
   * @return
   */
  ClipboardPage processSequenceNumber(ClipboardPage aLogPage, ExtractParameters aParam, DatabaseConnection conn)
  {
    String insKey = null;
    String tableName = null;
    // The date for the daily count comes from the JVM's default time zone.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date date = new Date();
    String curDate = dateFormat.format(date);

    //  Get the InsKey and store it in pzInsKey
    try
    {
      // Each failure up to here is only logged, so insKey, dbInfo or the table may be null and the
      // later steps then fail.
      insKey = mDbImpl.getHandle(aLogPage); 
    } 
    catch (DatabaseException e1)
    {
      oLog.error("Error while generating the handle for logging",e1);
    }
    
    DatabaseInformationImpl dbInfo = null;
    try
    {
      dbInfo = (DatabaseInformationImpl) mDbImpl.getDBInfo(conn.getDBName());    
    }
    catch (DatabaseException e)
    {
      oLog.error("Error while getting DBInfo: ", e);
    }
    
    
    String sequenceNumber = null;
    
    DatabasePreparedStatement sequenceNumberCountPrepStmt = null;
    ResultSet rsSequenceNumberCount = null;
    DatabaseTable aTable = null;
    try
    {
      aTable = mClassMap.getTableName("Log-Extract", mDbImpl);
    } catch (DatabaseException e1)
    {
      oLog.error("Error while getting the table info ", e1);
    }

    
    tableName =getFullyQualifiedTableName(aTable);
    
    // Child runs insert a log row only when this extract's class matches the second
    // space-separated token of the page's pyProperties; that token is taken before pyProperties is
    // overwritten below. A value with fewer than two tokens throws here.
    if(!cmdLineArgs.isChildren() || (cmdLineArgs.isChildren() && aParam.getClassName().equalsIgnoreCase(Arrays.asList(aLogPage.getString("pyProperties").split(" ")).get(1).toString())))
    {
	    try
	    {
	    	String sequenceNumberCountStmt = null;
	    	String defaultTable ="";
	    	String countQuery ="";
	    	// Each branch builds the same "today's count plus one" query in the dialect of one
	    	// database type. Types 4 and 2/3 also need a one-row dummy table for the outer SELECT,
	    	// while the others leave it empty.
	    	if (dbInfo.getDatabaseType() == 4)
	    	{
	    		countQuery = "select count(*)+1 from "+ tableName +" where TO_CHAR(pxCreateDateTime,'yyyy-MM-dd') = ?";
	    		defaultTable = "from dual";
	    	}
	    	else if(dbInfo.getDatabaseType() == 1 )

	    	{
	        	countQuery = "select count(*)+1 from "+ tableName +" where Convert(Date,pxCreateDateTime,126) =  ?";
	    	}
	    	else if((dbInfo.getDatabaseType() == 2) || (dbInfo.getDatabaseType() == 3))
	    	{
	    		countQuery = "select cast(count(*)+1 as char(64)) from "+ tableName +" where Date(pxCreateDateTime) = ?";
	    		defaultTable = "from sysibm.sysdummy1";
	    	}
	    	else if(dbInfo.getDatabaseType() == 6)
	    	{
	    		countQuery = "select count(*)+1 from "+ tableName +" where TO_CHAR(Date(pxCreateDateTime),'yyyy-MM-dd') = ?";
	    	}
	    	
	    	// The insert computes pyItemId in the same statement as a subquery, count of today's
	    	// rows for this extract plus one, so the first run of a day gets 1 and the third gets
	    	// 3.
	    	String insertSeqNoQuery = getInsertSeqNoQuery( dbInfo.getDatabaseType(),isMT);
	    	// For database type 3 the key, time and id are written into the statement text, so
	    	// only the date and the id in the count subquery stay as parameters 1 and 2.
	    	if(dbInfo.getDatabaseType() == 3)
	    	{
	    		sequenceNumberCountStmt = String.format(insertSeqNoQuery,tableName, escapeSqlLiteral(insKey), escapeSqlLiteral(lastExtractTimeGMT), escapeSqlLiteral(mId), countQuery, defaultTable );
	    		sequenceNumberCountPrepStmt = conn.prepareStatement(sequenceNumberCountStmt, null, DatabasePreparedStatementImpl.sSQLInsert, tableName );	    	
		        sequenceNumberCountPrepStmt.setString(1, curDate);
		        sequenceNumberCountPrepStmt.setString(2, mId);
	    	}
	    	else
	    	{
	    		// For other types the format fills only the table, the count query and the
	    		// trailing FROM clause; the parameter order is key, time, id, date, id, then the
	    		// tenant when multi-tenant, matching the placeholders from left to right.
	    		sequenceNumberCountStmt = String.format(insertSeqNoQuery,tableName, countQuery, defaultTable );
	    		sequenceNumberCountPrepStmt = conn.prepareStatement(sequenceNumberCountStmt, null, DatabasePreparedStatementImpl.sSQLInsert, tableName );	    	
		        sequenceNumberCountPrepStmt.setString(1, insKey);
		        sequenceNumberCountPrepStmt.setString(2, lastExtractTimeGMT);
		        sequenceNumberCountPrepStmt.setString(3, mId);
		        
				sequenceNumberCountPrepStmt.setString(4, curDate);
				
				sequenceNumberCountPrepStmt.setString(5, mId);
				if(isMT)
					sequenceNumberCountPrepStmt.setString(6, mTenantId);
	    	}
	       	    	
	        sequenceNumberCountPrepStmt.executeUpdate();
	    }
	    catch (Exception e)
	    {
	    	oLog.error("Error while getting the sequenceNumber", e);
	    }
	    finally
	    {
	    	closePreparedStatement(sequenceNumberCountPrepStmt);    	
	    } 
	    
	    try
	    {
	    	// The commit runs with auto-commit switched off and the previous mode restored
	    	// afterwards, so the inserted log row is made durable whatever mode the connection was
	    	// in.
	    	boolean autoCommit = conn.getAutoCommit();
	    	 
	        if(conn != null)
	        {
	          conn.setAutoCommit(false);
	          conn.commit();
	          conn.setAutoCommit(autoCommit);
	        }
		} 
	    catch (SQLException e)
		{
			oLog.error("Error while doing a commit to pr_log Table", e);
		} 
    }
    // Repeats the first block's test, so the sequence number is read back only for runs that
    // inserted a log row; other runs reuse the number kept from the earlier call.
    if(!cmdLineArgs.isChildren() || (cmdLineArgs.isChildren() && aParam.getClassName().equalsIgnoreCase(Arrays.asList(aLogPage.getString("pyProperties").split(" ")).get(1).toString())))
    {
	    try
	    {
	    	String sequenceNumberCountStmt = null;
	    	
	    	if(isMT)
	    		sequenceNumberCountStmt = "select pyItemId from " + tableName + " where pzInsKey = ? and pzTenantId = ?";
	    	else
	    		sequenceNumberCountStmt = "select pyItemId from " + tableName + " where pzInsKey = ?";
	    	
	    	sequenceNumberCountPrepStmt = conn.prepareStatement(sequenceNumberCountStmt, null, "SELECT", tableName );	    	
	    	
	    	sequenceNumberCountPrepStmt.setString(1, insKey);
	    	if(isMT)
	    		sequenceNumberCountPrepStmt.setString(2, mTenantId);
	    	sequenceNumberCountPrepStmt.executeQuery();
	    	rsSequenceNumberCount = sequenceNumberCountPrepStmt.getResultSet().getResultSet();
	    	// If several rows matched, the last one read wins; if none matched, sequenceNumber
	    	// stays null.
	    	while(rsSequenceNumberCount.next())
	    	{
	    	sequenceNumber = rsSequenceNumberCount.getString(1);
	    	}
	    } catch (SQLException e)
	    {
	      oLog.error("Error while getting the count from manifest table", e);
	    }
	    closeResultSet(rsSequenceNumberCount);
	    closePreparedStatement(sequenceNumberCountPrepStmt);
	    // Trimmed because type 2/3 returns the count cast to char(64), which may be padded.
	    sequenceNumber = sequenceNumber != null ? sequenceNumber.trim() : sequenceNumber;
    }
    else
    {
     	sequenceNumber = mSequenceNumber;
    }

    // In Memory for further use
    ((ClipboardPageAPI) aLogPage).setDBOpenTime(new Date());
    aLogPage.putString("pzInsKey", insKey);
    aLogPage.putString("pyAppContext", lastExtractTimeGMT);
    aLogPage.putString("pyProperties", mId);
    aLogPage.putString("pyItemId", sequenceNumber);

    // mId gains the sequence number as a suffix, so an id "X" with sequence "3" becomes "X3". Line
    // breaks are stripped so the combined id fits on one line.
    mId = (mId + sequenceNumber).replaceAll("\\r|\\n", "");
    // Kept for later child runs, which reuse this number instead of inserting their own log row.
    mSequenceNumber = sequenceNumber;

    return aLogPage;
  }

private String getInsertSeqNoQuery(int dbType, boolean isMT)
{
	String insertSeqNoQuery = null;
	
	// database type 3 gets the key values written into the statement text
	if (dbType == 3)
	{
		if (isMT)
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId, pzTenantId) select '%s','%s', '%s', (%s and pyProperties = ?), '"+escapeSqlLiteral(mTenantId).replace("%", "%%")+ "' %s";
		else
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId) select '%s','%s', '%s', (%s and pyProperties = ?) %s";
	}
	else
	{
		if (isMT)
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId, pzTenantId) select ?, ?, ?, (%s and pyProperties = ?), ? %s";
		else
			insertSeqNoQuery = "insert into %s (pzInskey, pyAppContext, pyProperties, pyItemId) select ?, ?, ?, (%s and pyProperties = ?) %s"; 	
	}

	return insertSeqNoQuery;
	
}

private static String escapeSqlLiteral(String value)
{
	// A null value becomes the bare word null, which sits inside the surrounding quotes of the
	// type-3 template, so it ends up as the text 'null' and not SQL NULL.
	return value == null ? "null" : value.replace("'", "''");
}

private String getFullyQualifiedTableName(DatabaseTable aTable)
{
	// In JUnit mode the table name comes from the mocked provider and aTable is not used, so a
	// null table does not fail there.
	return isInstanceInJUnitMode() ? mockedObjectsProvider.getTableName() : aTable.getFullyQualifiedTableName();
}

  
  void closeResultSet(ResultSet resultSet)
  {
    try
    {
      if (resultSet != null)
        resultSet.close();
  
    } catch (SQLException e)
    {
      oLog.error("SQL Error while closing the statement", e);
    } catch (Exception e)
    {
      oLog.error("Error while closing the statement", e);
    }
  }
  
  void closePreparedStatement(DatabasePreparedStatement preparedStatement)
  {
    try
    {
      if (preparedStatement != null)
        preparedStatement.close();
    } catch (SQLException e)
    {
      oLog.error("SQL Error while closing the statement", e);
    } catch (Exception e)
    {
      oLog.error("Error while closing the statement", e);
    }

  }
  
  /**
   * Get schema name for PEGA-EXTRACT-TIME table
   * @param className
   * @return
   */
  String getSchemaNameForPegaExtractTime(String className)
  {
    String tempSchemaName = null;
    try
    {
      ClassDefinition classDef = DataProviderBridge.get().getClass("PEGA-EXTRACT-TIME");

      if (classDef != null)
      {
        tempSchemaName = ((ClassDefinitionImpl) classDef).getSchemaName();
      }
      else
      {
        tempSchemaName = null;
        oLog.warn("Unable to find class " + className + ", so setting schema to null.");
      }
    } 
    catch (DatabaseException e)
    {
        oLog.error("Unable to determine schema name for class " + className, e);
        tempSchemaName = null;
    }
    return tempSchemaName;
  }
  
  /**
   * Populates database log with information. 
   * @param aLogPage The log page to be filled and written to the PR_LOG table.
   * @param aLabel The pyLabel for the log page.
   * @param aCreateOpName The pxCreateOpName of the log page.
   * @param aRowsProcessed The rows processed to be set in the log page.
   * @param aTotalRecords The total records to be set in the log page.
   * @param aMessage The message to be set in the log page.
   * 
   */
  private void populateAndWriteDBLog(ClipboardPage aLogPage, String aLabel, String aCreateOpName, String aRowsProcessed, String aTotalRecords,String aMessage) 
  {
	  populateAndWriteDBLog(aLogPage, aLabel, aCreateOpName, aRowsProcessed, aTotalRecords,aMessage, true);
  }
  
  /**
   * Populates formatted log information and optionally writes it to the PR_LOG table.
   * @param aLogPage The log page to be filled and written to the PR_LOG table.
   * @param aLabel The pyLabel for the log page.
   * @param aCreateOpName The pxCreateOpName of the log page.
   * @param aRowsProcessed The rows processed to be set in the log page.
   * @param aTotalRecords The total records to be set in the log page.
   * @param aMessage The message to be set in the log page.
   * @param writeToDB a flag to indicate whether the entry should be written to the PR_LOG table.
   */
  private void populateAndWriteDBLog(ClipboardPage aLogPage, String aLabel, String aCreateOpName, String aRowsProcessed, String aTotalRecords,String aMessage, boolean writeToDB) 
  {
	  aLogPage.putString("pyLabel", aLabel);
	  aLogPage.putString("pxCreateOpName", aCreateOpName);
	  aLogPage.putString("pyRowsProcessed", aRowsProcessed);
	  aLogPage.putString("pyTotalRecords", aTotalRecords);			  
	  aLogPage.putString("pyMessage", aMessage);
	  
	  if (writeToDB)
		  writeDbLog(aLogPage, mDbImpl);
  }

  /***
   * Get / create a target DB connection for the target table
   * @param aParam
   * @param databaseName
   * @return
   */
  DatabaseConnectionImpl getTargetDBConnection(ExtractParameters aParam, String databaseName)
  {
	  DatabaseConnectionImpl conn = null;
	    
	  // Connections are cached per database name for the life of this object. A failed lookup is
	  // not cached and returns null, so the next call tries again.
	  if(targetDBConnections.containsKey(databaseName))
	  {
		  conn = targetDBConnections.get(databaseName);
	  }
	  else
	  {
		  try
		  {
			  conn  = (DatabaseConnectionImpl) mConnMgr.getConnection(databaseName, null, true);
			  
			  targetDBConnections.put(databaseName, conn);
		  }
		  catch (DatabaseException dbEx)
		  {
			  oLog.error("Error connecting to DB: ", dbEx);
		  }
	  }
	  
	  return conn;
  }

  // Writes the source files into a zip file, encrypted when a password is given.
  private void createZIPFile(List<String> srcFiles, String zipFile, String aPassword, boolean useLocalFileSystem)
  {
	// The temp path appears in the debug message when zipping fails.
	String tempPath = getExec().getSettings().getTempPath() + File.separator + "BIXTemp";
    String errorMessage = "";

  	try 
    {
      if (!StringUtils.isBlank(aPassword))
        encryptZipFile(srcFiles, zipFile, aPassword, tempPath, useLocalFileSystem);
      else
        writeContentsToZip(srcFiles, zipFile, useLocalFileSystem);
    } 
    catch (IOException ioe)
    {
    	// Once a zip fails, isCompressed stays false for this object, so every later call to this
    	// method also throws.
    	isCompressed = false;
      oLog.error("Error creating zip file: ", ioe);
     errorMessage = "Error creating zip file";
    }
    if (!isCompressed)
    {
    	oLog.debug("The extract output files are present at  " + tempPath);

    	throw new PRRuntimeException(errorMessage);
    }
  }
}
