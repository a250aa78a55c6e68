package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.clipboard.ClipboardPageFactoryImpl;
import com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoder;
import com.lanritec.belvarex.data.internal.clipboard.DirectStreamEncoderV7;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.ByteArrayUtil;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamV7;
import com.lanritec.belvarex.data.internal.clipboard.directstream.InflaterV7;
import com.lanritec.belvarex.data.internal.store.DataStoreInformation;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationMapImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ListCorruptBlobInstances
{
  /** Print (use-file history) revision for this module.  */
  private static final String VERSION = ModuleVersion.register("$Id: ListCorruptBlobInstances.java 182112 2016-03-16 14:15:05Z jdoe $");

  private static final LogHelper oLog = new LogHelper(ListCorruptBlobInstances.class);
  private ConnectionManager mConnMgr = null;          // Connection manager
  private EngineDatabase mDbImpl = null; // Database implementation class.
  private ClassMap mClassMap = null;       // PR database class map instance

  private List mInstanceList = null;                         // List to hold classes to be processed
  private Iterator mIter = null;                             // Iterator for mInstanceList

  private static int sleepTimeMillis = 5000;
  private static int feedback = 1000;
  private static boolean testAcquireAndAdopt;
  private static String requestedKey = null;                      // pzInsKey restriction
  private static Boolean shouldFixCorruptedBlob =  false;                       // whether we should fix the Corrupted Blob
  // Version 7 stream constants and values
  static class Version7
  {
    public static final String SIGNATURE = "PR7d";
    private Version7() {} // This class only holds constants.

    // Byte-array for the signature, for faster comparisons.
    protected static final byte[] SIGNATURE_BYTES = {'P', 'R', '7', 'd'};
  }

  private static String DIR_FIXED_CORRUPTED_BLOB = "FixedCorruptBlobs";
  private static String FIXED_BLOB_LIST = "fixedBlobList";
  private static String XML_FILE_EXTENSION = ".xml";

  /**
   * Default constructor. No initialization is performed.
   */
  public ListCorruptBlobInstances()
  {
  }

  /**
   * Creates the instance list and connects to the database.
   *
   * @param os output stream
   */
  public ListCorruptBlobInstances(OutputStream os)
  {
    mInstanceList = new ArrayList();

    if (mConnMgr == null)
    {
    	try
    	{
    		mConnMgr = (JdbcConnectionManager)DataProviderBridge.get().getConnectionManager(true, true, null);
    		oLog.infoForced("Successfully Connected to DB: " + mConnMgr.getBaseDBName());
    	}
    	catch (DatabaseException dbEx)
    	{
    		oLog.error("Problem in connecting database: " + dbEx.getLocalizedMessage());
    	}
    }
  }

  /**
   * Main entry point for this class.
   * @param args rule extract command line args
   */
  public static void main(String[] args)
  {
    // Process input arguments - must call with proper arguments.
	  
    TreeSet instanceDesc =  null;
    // Only the options i, d, s, f, p and c are parsed; a null result means the arguments did not
    // parse, so usage is printed.
    Properties argHash = PREngineProvider.getDeploy().getParUtils().getCommandLineHash(args, "i+d+s+f+p+c");
	if (argHash == null) {
		oLog.infoForced(mUsageMessage);
		return;
	}
	oLog.infoForced(argHash.toString());
	instanceDesc = getClassListArg(argHash.getProperty("i"));
	testAcquireAndAdopt = Boolean.parseBoolean(argHash.getProperty("d")); 
	if (testAcquireAndAdopt)
		oLog.infoForced("Will test acquisition of ClipboardPage from byte[]");
	else
		oLog.infoForced("Will skip acquisition of ClipboardPage from byte[]");
	if (argHash.getProperty("s") != null)
		try
		{ 
			sleepTimeMillis = Integer.parseInt(argHash.getProperty("s"));
			// -s is taken in seconds, 0 to 60; out-of-range or unparsable values fall back to 5000
			// ms, and 10 becomes 10000 ms; 0 turns pausing off.
			if (sleepTimeMillis < 0 || sleepTimeMillis > 60)  //don't sleep for more than 1 minute
				sleepTimeMillis = 5000;
			else
				sleepTimeMillis *= 1000;
		}
		catch (Exception e)
		{
			sleepTimeMillis = 5000;
		}
	if (sleepTimeMillis != 0)
		oLog.infoForced("Sleep = " + (sleepTimeMillis/1000) + ", Processing of Blobs will pause every " + (sleepTimeMillis/1000) * 2 + " seconds and wait for " + (sleepTimeMillis/1000) + " seconds");
	else
		oLog.infoForced("Sleep = 0, Processing of Blobs will continue without pause");
	if (argHash.getProperty("f") != null)
		try
		{ 
			feedback = Integer.parseInt(argHash.getProperty("f"));
			// -f accepts 0 (off) or 1000 to 5000 rows; anything else becomes 1000.
			if (feedback != 0 && (feedback < 1000 || feedback > 5000))
				feedback = 1000;
		}
		catch (Exception e)
		{
			feedback = 1000;
		}
	if (feedback != 0)
		oLog.infoForced("Feedback = " + feedback + ", Processing of Blobs will report progress every " + feedback + " rows");
	else
		oLog.infoForced("Feedback = 0, Processing of Blobs will not report progress");
	
	if (argHash.getProperty("p") != null)
		try
		{ 
			requestedKey = argHash.getProperty("p");
		}
		catch (Exception e)
		{
			requestedKey = null;
		}
	
	if (argHash.getProperty("c") != null)
		try
		{ 
			shouldFixCorruptedBlob = Boolean.parseBoolean(argHash.getProperty("c"));
		}
		catch (Exception e)
		{
			shouldFixCorruptedBlob = false;
		}
	
	// When fixing, the output folder is created, or, if it already exists, the fixed-list file is
	// truncated so each run starts a fresh list.
	if (shouldFixCorruptedBlob == true)
	{
		File file = new File(DIR_FIXED_CORRUPTED_BLOB);
		if (!file.exists())
			file.mkdir();
		else // making sure that we clear existing content before every run
		{
			try
			{
				new PrintWriter(FIXED_BLOB_LIST).close();
			}
			catch (Exception e) 
			{
				oLog.info("Got exception while clearing the " + FIXED_BLOB_LIST + " file");
				
			}
		}
		oLog.info("Will fix the Blob if it is corrupted");
	}
	else
		oLog.info("Will skip the fixing the corrupted Blob");
	if (requestedKey != null && requestedKey.length() > 0)
		oLog.infoForced("Processing of Blobs will be limited to data (where pzInsKey like " + requestedKey + "%)");
    // -i is required; an absent or empty class list stops before any database work.
    if ((instanceDesc == null))
    {
      oLog.error("ERROR: Must specify -i");
      oLog.infoForced(mUsageMessage);
      return;
    }

    ListCorruptBlobInstances aExtract = null;

    oLog.info("Before trying to get the AllBlobs");
    try
    {
      aExtract = new ListCorruptBlobInstances(System.out);

      // Process the run request.        
      if (instanceDesc != null)
        aExtract.addToInstanceList(instanceDesc);
        // The cache is off during the scan and turned back on in finally, whether or not the scan
        // succeeds.
        DataProviderBridge.get().disableCache();
        Date start = new Date();

        aExtract.processAllBlobs();

        Date end = new Date();
        oLog.infoForced("Elapsed Time (seconds): " +
          (end.getTime() - start.getTime()) / 1000.0);
    }
    catch (Throwable e)
    {
      oLog.error(" In main() " + e.getMessage(), e);
    }
    finally
    {
      DataProviderBridge.get().enableCache();

      aExtract = null;
      // Exits the JVM with status 0 even after an error.
      System.exit(0);
    }
  }

  /** Adds the contents of InstancesToAdd TreeSet to the instance list
   *  @param InstancesToAdd TreeSet to hold list of rules to be processed
  */
  public void addToInstanceList(TreeSet InstancesToAdd)
    throws BadInputException
  {
    mInstanceList.addAll(InstancesToAdd);
  }
  
  private  static String mUsageMessage = "Usage: com.lanritec.belvarex.data.internal.access.ListCorruptBlobInstances\n" +
		    "where\n\n" +
		    "-i Rule-,Rule-File- \t\t\t\t\t\t\tComma delimited list of classes to process for corruption\n" +
		    "-d true|false       \t\t\t\t\t\t\tEnable test for acquisition of ClipboardPage from byte[]\n" +
		    "-f 1000       \t   \t\t\t\t\t\t\tEnable feedback for specified numner of rows (divided by 10 for Rule-Obj-Flow) \n" + 
		    "-s 10       \t\t   \t\t\t\t\t\t\tEnable sleep after processing rows for a class for specified seconds\n" +
		    "-p RULE-NAVIGATION PEGA-LANDING PYMAINMENU \tReport on pxInsKey's starting with this value (use quotes)\n" +
			"-c true|false \tBased on this flag , this utility will fix the corrupted BLOB\n";
  /**
    * Fills the instance extract list with rule types from the command line.
    * @param aClassStr comma delimited string of row classes to extract
    * @return TreeSet containing list of rules to extract
    */
  private static TreeSet getClassListArg(String aClassStr)
  {
    // Returns null for both a missing and an empty list, so callers check only for null.
    if (aClassStr == null)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("List of classes is null.");
      return null;
    }

    TreeSet aClassList = new TreeSet();
    StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);

    while (parser.hasMoreTokens())
    {
      // The TreeSet sorts classes and drops duplicates, so each class is scanned once in name
      // order.
      aClassList.add(parser.nextToken());
    }

    if (aClassList.size() > 0)
    {
      return aClassList;
    }
    else
    {
      if (oLog.isDebugEnabled())
        oLog.debug("List of classes is empty.");
      return null;
    }
  }
  /**
   * Initializes the engine database implementation and the class map
   */
  private void initializeDatabase()
  {
	  // A PRRuntimeError here is only logged, leaving mDbImpl null for later calls.
	  if (mDbImpl == null)
	  {
	      try
	      {
	          mDbImpl = DatabaseImpl.newDatabaseImpl(null);
	      }
	      catch (ConfigurationException e)
	      {
	          throw new PRRuntimeException("Failed to initalize Database", e);
	      }
	      catch(PRRuntimeError prRunErr)
	      {
	    	  oLog.error("ERROR:Failed to initalize Database");
	      }
	   }

	  mClassMap = DataProviderBridge.get().getClassMap();
  }
  
  /**
   * Processes all Class instances already in mInstanceList
  */
  public void processAllBlobs()
  {
    String myClass = null;
    boolean done = false;
 
    // Initialize database access
    initializeDatabase();
    
    while (!done)
    {
      synchronized (mInstanceList)
      {
        // The iterator is made once and kept in mIter, so a second call on the same instance finds
        // it already used up.
        if (mIter == null)
        {
    	  if(mInstanceList.size() == 0)
            {	
    		oLog.error("No valid class instances found ");
            }
          mIter = mInstanceList.iterator();
        }

        if (mIter.hasNext())
        {
          myClass = (String) mIter.next();
          processClassInstance(myClass);
        }
        else
        {
          done = true;
        }
      }
    }
  }

  private DatabasePreparedStatement createSelectStatement(String aRuleName, DatabaseConnection connection, boolean isCount)
  {
	  DatabasePreparedStatement selectBlobs = null;
	  String aTable = null;
	  try
	  {
		  // If the table lookup fails aTable stays null and the SQL is built with the text "null".
		  aTable = mClassMap.getTableName(aRuleName, mDbImpl).getFullyQualifiedTableName();
	  }
	  catch (ConfigurationException cfgEx)
	  {
		  oLog.warnForced("Configuration Exception: " + cfgEx.getLocalizedMessage());
	  }
	  catch (DatabaseException dbEx)
	  {
		  oLog.warnForced("Database Exception: " + dbEx.getLocalizedMessage());
	  }
	  
	  String selectStatement;
	  if (isCount)
		  selectStatement = "SELECT count(pzInsKey) FROM " + aTable;
	  else
		  selectStatement = "SELECT pzInsKey, pzPVStream FROM " + aTable;
	  // The key is upper-cased and given a trailing %, so -p matches keys starting with that text.
	  if (requestedKey != null && requestedKey.length() > 0)
		  selectStatement += " WHERE pzInsKey like ? ";
	  if (!isCount)
		  oLog.infoForced("sql statement is:\t" + selectStatement);

      try
      {
    	  DataStoreInformation dbInfo = (DatabaseInformationMapImpl.getDBInfoMap().get(connection.getDBName(), null, mDbImpl));

          // Database type 1 uses the numeric result-set type 1003 and concurrency 1008 instead of
          // the JDBC constants.
          if ((dbInfo).getDatabaseType() == 1)
          {
        	  selectBlobs = connection.prepareStatement(selectStatement,
        			  1003,
        			  1008,
        			  1, aRuleName, "select", aTable);
          }
          else
          {
        	  selectBlobs = connection.prepareStatement(selectStatement,
        			  java.sql.ResultSet.TYPE_FORWARD_ONLY,
        			  java.sql.ResultSet.CONCUR_READ_ONLY,
        			  2, aRuleName, "select", aTable);
          }
          if (requestedKey != null && requestedKey.length() > 0)
        	  selectBlobs.setString(1, requestedKey.toUpperCase()+"%");
      }
      catch (DatabaseException dbEx)
      {
          oLog.error("DataBase Exception: " + dbEx.getLocalizedMessage());
      }
      catch (SQLException sqlEx)
      {
    	  oLog.error("SQL Exception: " + sqlEx.getLocalizedMessage());
      }    

      return selectBlobs;
  }
  /** Process all the pzInsKey and pzPVStream columns of given db table. 
   *  Perform acquire/adopt of each pzpvstream and basic consistency checks
   * @param aRuleName name of the class to extract from
  */
  public void processClassInstance(String aRuleName)
  {
	  DatabaseConnection conn = null;
	  String databaseName = null; 
	  int rowsToProcess = 0;
	  int rowsProcessed = 0;
	  int rowsCorrupt = 0;
	  Long startTime = System.currentTimeMillis();
	  DatabasePreparedStatement select = null;
	  DatabasePreparedStatement countStmt = null;
	  ResultSet rs = null;
	  ResultSet countRS = null;
	  ClipboardPage page = null;
	  boolean hasNext;

	  try
	  {
		  // Create the connection and perform various stuff before you start processing
		  databaseName = mClassMap.getTableName(aRuleName, mDbImpl).getDBName();
		  conn = mConnMgr.getConnection(databaseName,
				  null, true);

		  if (conn == null)
		  {
			  oLog.error("Database instance is not initialized");
			  throw new PRRuntimeException(
			  "Database instance is not initialized");
		  }

		  ResultSetMetaData resultData = null;
		  //Do a count to find out the rows to process
		  countStmt = createSelectStatement(aRuleName, conn, true);
		  // The count query runs first only to report the total; the scan does not depend on it.
		  countStmt.execute();
          countRS = countStmt.getResultSet().getResultSet();
          if (countRS != null)
          {
        	  if (countRS.next())
        	  {
        		  rowsToProcess = countRS.getInt(1);
        	  }
        	  countRS.close();
          }
          countStmt.close();;
          
          select = createSelectStatement(aRuleName, conn, false);
          select.execute();
          int pzInsKeyColNum = 1;
          int pzPVStreamColNum = 2;

          rs = select.getResultSet().getResultSet();

		  oLog.infoForced("Processing "
				  + mClassMap.getTableName(aRuleName, mDbImpl).getFullyQualifiedTableName() + " for Class (" + aRuleName
				  + ") with " + rowsToProcess + " instances");

		  resultData = rs.getMetaData();

		  hasNext = false;

		  try
		  {
			  if (rs != null && rs.next())
			  {
				  hasNext = true;
			  }
		  }
		  catch (SQLException ex)
		  {
			  // For database type 4, error 1555 means the read snapshot expired; the class is
			  // abandoned with advice to read less per run.
			  if ((mDbImpl.getDBInfo(databaseName)).getDatabaseType()
					  == 4
					  && ex.getErrorCode() == 1555)
			  {
				  oLog.error("Snapshot too old error occured while getting source rows ");
				  oLog.error("Consider increasing rollback segments or extracting less data in a run");
				  return;
			  }
			  else
			  {
				  oLog.error("SQL error getting the next row to be extracted");
				  return;
			  }
		  }

		  String pzInsKey = null;
		  String listOfFixedBlolFiles = "";
		  while (hasNext)
		  {
			  // Process the current row.
			  if (hasNext)
			  {	  
				  rowsProcessed++;
				  // Pauses once processing has run for twice the sleep time, then restarts the
				  // timer; with the default 5000 ms it runs 10 s and sleeps 5 s.
				  if (sleepTimeMillis > 0 && ((System.currentTimeMillis() - startTime) > (sleepTimeMillis * 2)))
				  {  
					  oLog.infoForced("Sleeping for 5 seconds after processing for corrupt Blobs for 10 seconds");
					  try {Thread.sleep(sleepTimeMillis);}catch (InterruptedException e) {}
					  finally{startTime = System.currentTimeMillis();}
				  }
				  // Rule-Obj-Flow reports ten times as often; feedback 1000 logs every 100 rows.
				  if (feedback > 0 && ((rowsProcessed % feedback == 0) || 
						  (aRuleName.contentEquals("Rule-Obj-Flow") && (rowsProcessed % (feedback/10)) == 0)))
					  oLog.infoForced("Number of " + mClassMap.getTableName(aRuleName, mDbImpl).getFullyQualifiedTableName() + " instances processed: " + rowsProcessed);

				  byte[] data;
				  try
				  {
					  pzInsKey = rs.getString(pzInsKeyColNum);
					  data = DatabaseUtilsCommonImpl.getInstance().getStreamBytes(rs, pzPVStreamColNum, resultData.getColumnType(pzPVStreamColNum));
				  }
				  catch (SQLException ex)
				  {
					  if ((mDbImpl.getDBInfo(databaseName)).getDatabaseType()
							  == 4
							  && ex.getErrorCode() == 1555)
					  {
						  oLog.error("Snapshot too old error occured while getting source rows ");
						  oLog.error("Consider increasing rollback segments or extracting less data in a run");
						  return;
					  }
					  else
					  {
						  oLog.error("SQL error getting the next row to be extracted");
						  return;
					  }
				  }
				  // Empty stream data counts as corrupt and the row is skipped without further
				  // checks.
				  if (data.length ==  0)
				  {
					  rowsCorrupt++;
					oLog.infoForced("Found Corrupt stream (data.length==0) for pzInskey ==>" + pzInsKey);
					// Every early continue must advance the cursor first, or the same row is read
					// again forever.
					if (hasNext)
						hasNext = rs.next();

					continue;
				  }
				  // Structural checks and fixing run only with -d true; without it only empty
				  // streams are found.
				  if (testAcquireAndAdopt)
				  {
					  try
					  {
						  // Acquire the instance.
						  page = ClipboardPageFactory.acquireAndAdopt(data, false, true);

						  // Make sure a clipboard page was acquired
						  if (!(page instanceof ClipboardPage))
						  {
							  rowsCorrupt++;
							  oLog.infoForced("Found Corrupt stream (page !instanceof ClipboardPage) for pzInskey ==>" + pzInsKey);
						  }                        
					  }
					  catch (Exception ex)
					  {
						  rowsCorrupt++;
						  oLog.infoForced("Found Corrupt stream (acquireAndAdopt failed) for pzInskey ==>" + pzInsKey);
						  if (hasNext)
							  hasNext = rs.next();
						  continue;
					  }
					  // Errors raised while adopting the stream also mark it as corrupt
					  catch (Throwable e)
					  {
						  rowsCorrupt++;
						  oLog.infoForced("Found Corrupt stream (acquireAndAdopt failed) with Throwable for pzInskey ==>" + pzInsKey);
						  if (hasNext)
							  hasNext = rs.next();
						  continue;
					  }


					  String className = null;
					  try
					  {
						  className = page.getString("pxObjClass");
						  // A page whose pxObjClass has no class definition counts as corrupt.
						  mClassMap.getDef(className);
					  }
					  catch (Exception ex)
					  {
						  rowsCorrupt++;
						  oLog.infoForced("Found Corrupt stream (ClassMapImp.getClassMap().getDef failed) with className "
								  + className + " for pzInskey ==>" + pzInsKey);
						  if (hasNext)
							  hasNext = rs.next();
						  continue;
					  }
					  byte   directStreamBytes[] = null;
					  try {
						  directStreamBytes = InflaterV7.inflateV7(data, StorageStreamCommonImpl.getEnvAdapter());
						  // only version 7 streams are validated
						  if (compareBytes(directStreamBytes, Version7.SIGNATURE_BYTES, 4))
						  {
							  DirectStreamV7 directStreamV7 = new DirectStreamV7(directStreamBytes, directStreamBytes.length, StorageStreamCommonImpl.getEnvAdapter());
							  isValidBLOB(directStreamV7, directStreamBytes);
						  }
					  } catch (BadStreamDataException ex) {

						  oLog.info("BLOB with pzInsKey " + pzInsKey + " is corrupted, because of " + ex.getMessage(), ex);
						  if (shouldFixCorruptedBlob == true)
						  {
							oLog.info("Fixing the BLOB with pzInsKey " + pzInsKey);
							// Only streams that rebuild and validate are added to the fixed list.
							try
							{
								if (fixCorruptedBlob(directStreamBytes, pzInsKey) == true)
									listOfFixedBlolFiles +=  pzInsKey + XML_FILE_EXTENSION + "\n";
							}
							catch (Exception fixEx)
							{
								oLog.info("Failed to fix the corrupted BLOB " + pzInsKey + " " + fixEx.getMessage());
							}
						  }
					  
					  }
					  
				  } // End of if for testAcquireAndAdopt					  
				  
				  try
				  {
					  // Fetch the next rule 
					  if(hasNext)
						  hasNext = rs.next();
				  }
				  catch (SQLException ex)
				  {
					  if ((mDbImpl.getDBInfo(databaseName)).getDatabaseType()
							  == 4
							  && ex.getErrorCode() == 1555)
					  {
						  oLog.error("Snapshot too old error occured while getting source rows ");
						  oLog.error("Consider increasing rollback segments or extracting less data in a run");
						  return;
					  }
					  else
					  {
						  oLog.error("SQL error getting the next row to be extracted");
						  return;
					  }
				  }
			  }
		  }
		  // Appends this class's fixed keys; the list is emptied only at startup when fixing is
		  // on.
		  FileWriter fileWriter  = new FileWriter(new File(FIXED_BLOB_LIST), true);
		  try
		  {
			  fileWriter.write(listOfFixedBlolFiles);
			  fileWriter.flush();
		  }
		  finally
		  {
			  fileWriter.close();
		  }
 
		  oLog.infoForced("Number of " + mClassMap.getTableName(aRuleName, mDbImpl).getFullyQualifiedTableName() + " row(s) processed: " + rowsProcessed);
		  oLog.infoForced("Number of " + mClassMap.getTableName(aRuleName, mDbImpl).getFullyQualifiedTableName() + " row(s) corrupt: " + rowsCorrupt + "\n\n");		  
	  }
	  catch (Exception e)
	  {
		  oLog.error("Unable to process " + aRuleName + ": " + e.getLocalizedMessage());
	  }
	  finally
	  {
		  if (rs != null)
		  {
			  try
			  {
				  rs.close();
			  }
			  catch (SQLException e)
			  {
				  oLog.error(e.getLocalizedMessage());
			  }
		  }
		  rs = null;

		  if (select != null)
		  {
			  try
			  {
				  select.close();
			  }
			  catch (SQLException e)
			  {
				  oLog.error(e.getLocalizedMessage());
			  }
		  }
		  select = null;


		  // The connection always goes back to the manager, even after an early return.
		  if (conn != null)
			  mConnMgr.returnConnection(conn);
		  conn = null;
	  }
  }
  
  
  @SuppressWarnings("unused")
  public boolean isValidBLOB(DirectStreamV7 directStreamV7, byte[] mByteStream) throws BadStreamDataException
  {
	  try {
	  	  // skip the signature
	  	  int streamOffset = Version7.SIGNATURE.length();
	  
	  	  // Stream layout is the 4-byte signature, a 4-byte section count, then one 5-byte entry
	  	  // per section (1-byte id, 4-byte offset).
	  	  int numSections = ByteArrayUtil.getInt(mByteStream,streamOffset);
	  	  streamOffset = streamOffset + 4;
	  
	  	  //here looping to populate all the section positions based on the section id.
	  	  int	    L = -1;   // pageList
	  	  int 	    M = -1;   // Messages
	  	  int	    S = -1;   // Strings  
	  	  int	    P = -1;   // Property Pages.
	  	  int hashSectionOffset = -1;   
	  
	  	  // Section ids other than P, S, L, M and H are skipped; a missing section leaves its
	  	  // offset at -1.
	  	  for (int i = 0; i < numSections; i++)
	  	  {
	  		  // read off the section identifier
	  		  char sectID = (char) (ByteArrayUtil.getByte(mByteStream,streamOffset));
	  		  streamOffset++;
	  
	  		  // read off the offset to the section
	  		  int sectOffset = (ByteArrayUtil.getInt(mByteStream,streamOffset));
	  		  streamOffset = streamOffset + 4;
	  		 	    
	  		  if (sectID == 'P')
	  			  P = sectOffset;
	  		  else if (sectID == 'S')
	  			  S = sectOffset;
	  		  else if (sectID == 'L')
	  			  L = sectOffset;
	  		  else if (sectID == 'M')
	  			  M = sectOffset;
	  		  else if (sectID == 'H')
	  			  hashSectionOffset = sectOffset;	  

	  	  }
	 
	  	  
	  	  // Collects the string-section indexes of properties whose mode is 'l', so the string
	  	  // pass knows which negative-length entries to walk as string lists.
	  	  HashSet stringListIndexes =  new HashSet();
	  	  //first confirm the page section is in a good shape
	  
	  	  streamOffset = P;
	  	  // now, skip over the page-section header (length, signature & number of pages)
	  	  ByteArrayUtil.getInt(mByteStream,streamOffset);                               // length of page section
	  	  streamOffset = streamOffset + 4;

	  	  ByteArrayUtil.getByte(mByteStream,streamOffset);                               // section signature 
	  	  streamOffset = streamOffset + 1;
	  	  int pageSect_numPages = ByteArrayUtil.getInt(mByteStream,streamOffset); 
	  	  streamOffset = streamOffset + 4;
	  	  
	  
	  	  //Read off Pages offsets 
	  	  for(int i = 0; i < pageSect_numPages; i++)
	  	  {
	  		  ByteArrayUtil.getInt(mByteStream,streamOffset);	  
	  		  streamOffset = streamOffset + 4;
	  	  }
	  	  
	  	  for(int page = 0; page < pageSect_numPages; page++)
	  	  {
	  		  int pageOffset = getPageEntryOffset(directStreamV7, page, mByteStream);
	  		  // Offsets below -1 are stored negated; -1 itself means no page, so only values of 0
	  		  // or more are walked.
	  		  if (pageOffset < -1) 
	  			  pageOffset = Math.abs(pageOffset);           // fix up the offset to a positive value (page is not in the order in which they were encountered)
	  		  else if (pageOffset >= 0){
	  	  
	  				  streamOffset = directStreamV7.getPageOffset(page);
	  				  // read off remaining fields
	  				  ByteArrayUtil.getByte(mByteStream,streamOffset);     // page type
	  				  streamOffset = streamOffset + 1; 
	  				  //holds the property-mode and whether value is string/long/datatype
	  				  ByteArrayUtil.getByte(mByteStream,streamOffset);
	  				  streamOffset = streamOffset + 1;
	  				  ByteArrayUtil.getInt(mByteStream,streamOffset);      // number of properties
	  				  streamOffset = streamOffset + 4;
	  				  int pageHdr_numEntries = ByteArrayUtil.getInt(mByteStream,streamOffset);
	  				  streamOffset = streamOffset + 4;
	  			      // reference from top
	  				  int pageHdr_refTop = ByteArrayUtil.getInt(mByteStream,streamOffset);
	  				  streamOffset = streamOffset + 4;
	  	  
	  				  // Hash table offset
	  				  int pageHdr_hashTableOffset = ByteArrayUtil.getInt(mByteStream,streamOffset);
	  				  streamOffset = streamOffset + 4;
	  				  
	  				  // make sure the page reference string can be read
	  				  directStreamV7.getStringUsingRelativeOffset(pageHdr_refTop);
	  	      
	  				  int page_numProperties = directStreamV7.getNumProperties(page);
	  	            
	  				  // Just want to keep track of the number of undeleted properties displayed 
	  				  int undeletedPropsDisplayed = 0;

	  				  // now starting the hash processing section by obtaining the offset into the hash section.
	  				  int hashOffset = pageHdr_hashTableOffset + hashSectionOffset;
	  				  //then go to that offset into the hash section to obtain the number of buckets for this instance.
	  				  hashOffset = hashOffset + 4;
	  				  int numOfBuckets = ByteArrayUtil.getInt(mByteStream, hashOffset);

	  				  hashOffset = hashOffset + 4;
	  				  // read off the buckets
	  				  for (int i =0; i < numOfBuckets; i++)
	  				  {
	  					  ByteArrayUtil.getInt(mByteStream, (hashOffset + (i*4)));
	  				  }

	  				  //Instantiate a HashSet for validation
	  				  HashSet existingProp = new HashSet();

	  				  // Each property entry is 16 bytes: hash, name string offset, value or value
	  				  // index, attribute offset.
	  				  for (int p = 0; p < pageHdr_numEntries; p++)
	  				  { 
	  					  int currPropOffset = streamOffset;
	  					  DirectStreamV7.hashToString(mByteStream, streamOffset);
	  					  streamOffset = streamOffset + 4;
	  					  int currStringOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
	  					  streamOffset = streamOffset + 4;
	  					  int currPropValueOrValueIndex = ByteArrayUtil.getInt(mByteStream, streamOffset);
	  					  streamOffset = streamOffset + 4;
	  					  int currAttrOffset = ByteArrayUtil.getInt(mByteStream, streamOffset);
	  					  streamOffset = streamOffset + 4;
      			  
	  					  String name = "";

	  					  name = directStreamV7.getStringUsingRelativeOffset(currStringOffset);

	  					  //Name is null or ""
	  					  if(name == null || "".equals(name)) 
	  						  throw new BadStreamDataException ("Empty Property name exception",null); 

	  					  //Duplicate name exists
	  					  if(existingProp.contains(name))
	  						  throw new BadStreamDataException ("Duplicate Property exception for "+ name, null);
		
	  					  //names starting with * are not checked for duplicates
	  					  if (!name.startsWith("*"))
	  						  existingProp.add(name);

	  					  //Attribute exception
	  					  if(currAttrOffset == -1 && currPropValueOrValueIndex != -2) 
	  						  throw new BadStreamDataException ("Attribute Offset is -1 for property "+ name, null);
              			      
	  					  // A failure reading the property mode is logged and the entry is still
	  					  // checked, so the string-list check may miss it.
	  					  try {
	  						  char propMode = directStreamV7.getPropertyMode(currPropOffset);
	  						  if (propMode == 'l') // we have a string list here
	  						  {
	  							  stringListIndexes.add(new Integer(currPropValueOrValueIndex));
	  						  }
	  					  }
	  					  catch (Exception e) {

	  						  oLog.error(" In main() " + e.getMessage());
	  					  }

	  					  if (name != null)
	  					  {
	  						  undeletedPropsDisplayed++;
	  					  }
	  					  else if (name == null && undeletedPropsDisplayed == page_numProperties) 
	  					  {
	  						  break; // break out - we are done with this few
	  					  }
	  				  }
	  		  }
	  	  }
	  
	  	  // now we know where the page-list section starts, go to it.
	  	  // first, skip over the page-list-section header (length & number of page-lists)
	  	  streamOffset = L;
	  	  ByteArrayUtil.getInt(mByteStream,streamOffset);
	  	  streamOffset = streamOffset + 4;
	  	  int number_of_lists = ByteArrayUtil.getInt(mByteStream,streamOffset);
	  	  streamOffset = streamOffset + 4;
	  	  for (int x = 0; x < number_of_lists; x++) {
	  		// now, read each page-list as it is encountered in order in the stream
	  		ByteArrayUtil.getInt(mByteStream,streamOffset);
	  		streamOffset = streamOffset + 4;
	  	    } 

	  	  // now we know where the message section starts, go to it.
	  	  // first, skip over the message-section header (length & number of property-messages)
	  	  streamOffset = M;
	  	  ByteArrayUtil.getInt(mByteStream,streamOffset);
	  	  streamOffset = streamOffset + 4;
	  	  // get number of property-messages
	  	  int number_of_property_messages = ByteArrayUtil.getInt(mByteStream,streamOffset);
	  	  streamOffset = streamOffset + 4;
	  	  for (int y=0; y < number_of_property_messages; y++) {
	  		// read the page number
	  		ByteArrayUtil.getInt(mByteStream,streamOffset);
	  		streamOffset = streamOffset + 4;
	  		// next, read the message id
	  		ByteArrayUtil.getInt(mByteStream,streamOffset);
	  		streamOffset = streamOffset + 4;
	  	      } 
	  	  
	          // now, process the string section.
	          streamOffset = S;
	          // first, go off the string-section header (length of section and number of strings in section)
	          ByteArrayUtil.getInt(mByteStream,streamOffset);
	          streamOffset = streamOffset + 4;
	          int num_strings = ByteArrayUtil.getInt(mByteStream,streamOffset);
	          streamOffset = streamOffset + 4;
	  
	          int emptyIndexStart = -1;
	          int lenOfString = 0;
	          int stringOffset = 0;
	          for (int i = 0; i < num_strings; i++) {
	                                                                    
	              // stringOffset starts at 0 and is only set to -1 by nothing in this loop, so
	              // this branch is reached only if that changes.
	              if (stringOffset == -1 && emptyIndexStart == -1)
	            	  emptyIndexStart = i;		//we have found the empty offset index of the array
	              else
	              {
	            	  if (emptyIndexStart != - 1)
	            		  emptyIndexStart = -1;		//after the first empty offset there should not be any more
		                  // An offset below -1 marks a string encoded to bytes, stored at the
		                  // absolute value of the offset.
		                  if (stringOffset < -1)
		                  {
		                      // the string was encoded to byte[]
		                      // read the length of the string (in bytes)
		                      lenOfString = ByteArrayUtil.getInt(mByteStream,directStreamV7.getStringSectionEntriesOffset()+Math.abs(stringOffset));
		                      stringOffset = 4;
		                  }
		                  else
		                  {
		                      // read the length of the string to follow
		                      lenOfString = ByteArrayUtil.getInt(mByteStream,directStreamV7.getStringSectionEntriesOffset()+stringOffset);
		                      // A negative length marks a string-list value; its real length is
		                      // the negated value once the list elements are checked.
		                      if (lenOfString < 0)
		                      {
		                          // now we check special case where string is the string represenation of a string-list.
		                          if (stringListIndexes.contains(new Integer(i))) // then we have a property with a string list as its value
		                          {
		                        	  int propOffset   = directStreamV7.getStringSectionEntriesOffset() + stringOffset;

		                        	  int numListProperties = directStreamV7.getStringListSize(propOffset);
									  for (int j = 0 ; j < numListProperties; j++) {

										  int listEntryOffset = directStreamV7.getStringListEntryOffset(propOffset, j);

										  int elemStringValueIndex = directStreamV7.getListEntryValueIndex(listEntryOffset);

										  String value = directStreamV7.getStringUsingRelativeOffset(elemStringValueIndex);

										  if (value == null)
											  throw new BadStreamDataException ("Empty String name", null); 
									  }

		                          }
		                          lenOfString = -lenOfString;
		                      }
		                      else
		                      {
		                          // read the marker
		                          ByteArrayUtil.getInt(mByteStream,directStreamV7.getStringSectionEntriesOffset()+Math.abs(stringOffset+4));
		                          stringOffset += 4;
		                          int lengthInChars = lenOfString/2;
		                      }
		                  }
		                  // Moves past the 4-byte length word and the string bytes to the next
		                  // entry.
		                  stringOffset += 4 + lenOfString; // moves it past the string length and the string
	              }//else
	              
	          }
	          

	          if (emptyIndexStart != - 1)
        		  emptyIndexStart = -1;
        
	          // see if there are any deleted or orphaned indexes in the stream
	          int[][] sectionInfo = directStreamV7.getCalculatedSectionInfo();
	  
	          // Row 4, column 2 of the calculated section info is taken as the start of the
	          // orphaned-index block; its first byte is skipped before the three counts.
	          int orphanedStuffInfoOffset = sectionInfo[4][2];

	          orphanedStuffInfoOffset++;
	          int numOrphanedIndexes = ByteArrayUtil.getInt(mByteStream,orphanedStuffInfoOffset);
	          orphanedStuffInfoOffset += 4;
	          int numOrphanedListIndexes = ByteArrayUtil.getInt(mByteStream,orphanedStuffInfoOffset);
	          orphanedStuffInfoOffset += 4;
	          ByteArrayUtil.getInt(mByteStream,orphanedStuffInfoOffset);       // number of orphaned page lists
	          orphanedStuffInfoOffset += 4;

	          for (int i = 0; i < numOrphanedIndexes; i++) {
	              ByteArrayUtil.getInt(mByteStream,orphanedStuffInfoOffset);
	              orphanedStuffInfoOffset += 4;
	          }

	          for (int i = 0; i < numOrphanedListIndexes; i++) {                                    
	              ByteArrayUtil.getInt(mByteStream,orphanedStuffInfoOffset);
	              orphanedStuffInfoOffset += 4;
	          }

	  } catch (Exception ex) {
		  throw new BadStreamDataException (ex.getMessage(), null);
	  }
         
      // Reaching here means every read stayed in bounds and no rule was broken; callers ignore the
      // result and rely on the exception.
      return true;
  	  	 
	}
  /**
   * Re-encodes the corrupted stream through a version 6 stream back into a version 7 stream and validates it.
   * If the recreated stream is valid, the XML of the page is dumped to a file.
   * @param data the corrupted stream
   * @param pzInsKey key of the instance, used for the file name
   * @return boolean if fix is success or not
   * @throws Exception 
   */
  public boolean fixCorruptedBlob(byte[] data, final String pzInsKey) throws Exception
  {
	  //We first adopt the data
	  ClipboardPageAPI cPage = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire();
      cPage.adoptStreamForm(data);
      
      // We now create a version 6 stream from the adopted page
      DirectStream v6Stream = DirectStreamEncoder.encode(cPage, false, false);
      byte[] v6bytes = v6Stream.getByteArray();
      cPage = (ClipboardPageAPI) ClipboardPageFactoryImpl.acquire();
      cPage.adoptStreamForm(v6bytes);
      DirectStreamV7  stream7 = DirectStreamEncoderV7.encode(cPage, false, false);
	  try {
		isValidBLOB(stream7, stream7.getByteArray());
	  } catch (BadStreamDataException e) {
		oLog.info("Failed to fix the corrupted BLOB " + pzInsKey + " " + e.getMessage());
		return false;
	}
      
	  // The key is used directly in the file name under FixedCorruptBlobs.
	  String fileName = DIR_FIXED_CORRUPTED_BLOB + "/" + pzInsKey + XML_FILE_EXTENSION;
	  FileWriter fileWriter;
	  fileWriter = new FileWriter(new File(fileName));
      try
      {
    	  fileWriter.write(cPage.getXML());
    	  fileWriter.flush();
      }
      catch (Exception e) {
    	  oLog.info("Got exception while dumping the XML for " + pzInsKey);
    	  return true;
      }
      finally
      {
    	  fileWriter.close();
      }

      return true;
  }
  
/**
 * Compares only the first len bytes; two nulls match, one null does not, and an array shorter than
 * len never matches, so a truncated inflated stream is not taken for a version 7 stream.
 */
private static boolean compareBytes(byte[] first, byte[] second, int len) {
	if (first == null) {
		if (second == null)
			return true;
		else
			return false;
	} else {
		if (second == null)
			return false;
	}//if
	if (first.length < len || second.length < len)
		return false;
	for (int i = 0 ; i < len; i++)
		if (first[i] != second[i])
			return false;
	return true;
}
/**
	  * Returns the position of the page entry for a given page index, or -1 if aIndex is invalid.
	  * @param aIndex index of the page whose entry offset is obtained
	  */
 private static int getPageEntryOffset(DirectStreamV7 directStream, int aIndex, byte[] bytes) throws BadStreamDataException
 {
		  int numIndexes = directStream.getPageSectionNumIndexes();
		  // Indexes outside 0..numIndexes-1 return -1 rather than reading past the entry table.
		  if (aIndex >= 0 && aIndex < numIndexes)
		  {
			  // --------------------------------------------------------------------------------------
			  // Advance past section header : length of section + signature stamp + number of indexes
			  // --------------------------------------------------------------------------------------
			  int entryOffset = directStream.getPageSectionOffset() +Integer.SIZE/8+1+Integer.SIZE/8;
			  return ByteArrayUtil.getInt(bytes, (entryOffset+ (aIndex * Integer.SIZE/8)));
		  }
		  else
		  {
			  return -1;
		  }
 }


}
