package com.lanritec.belvarex.engine.search;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.BasicListSpecification;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseConfiguration;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.ListCondition;
import com.lanritec.belvarex.engine.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.engine.database.ResultPageIterator;
import com.lanritec.belvarex.engine.database.SortOrder;
import com.lanritec.belvarex.engine.database.jdbcURL.JdbcURLParser;
import com.lanritec.belvarex.engine.database.jdbcURL.ParseException;
import com.lanritec.belvarex.engine.infengine.DeclarativeContext;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PerfTimer;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/** 
 *
 * Scans the instances of a class, optionally restricted to a rule set
 * and rule set version, and invokes a caller-supplied method for each
 * instance found.
 *
 * Parameters are taken from the StringMap handed to establishEnvironment(),
 * falling back to system properties of the same name:</BR>
 *
 * pega.userid : user ID</BR>
 * pega.class : class whose instances are scanned</BR>
 * pega.ruleset : rule set to restrict the scan to</BR>
 * pega.rulesetversion : rule set version prefix to restrict the scan to</BR>
 * pega.excludecore : exclude the core rule sets when no rule set is given</BR>
 * pega.maxextract : maximum number of instances to process</BR>
 */



public class RuleScanner 
{
    /** 
     */	
    public final static String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";


    /** 
     */	
    public final static String VERSION = ModuleVersion.register("$Id: RuleScanner.java,v 1.22 2007/01/29 18:05:16 scanuser Exp $");

	private static final LogHelper oLog = new LogHelper(RuleScanner.class);

    /**
     * Scan control value: continue the scan.
     */
    public final static int CONTINUE_SCAN = 1;

    /**
     * Scan control value: stop the scan.
     */
    public final static int STOP_SCAN = 2;

    // default user ID when none is supplied
 	private static final String sDefaultUser = "scan.user@mail.example"; 

    /**
     * Contains all the parameters
     */
 	static StringMap mParameters = null;

	/**
	 * Parameter: User ID
	 */
 	static String mUserID = sDefaultUser;

	/**
	 * Parameter: FUA Class
	 */
 	static String mFUAClass = null;

	/**
	 * Parameter: RuleSet
	 */
 	static String mRuleSet = null;

	/**
	 * Parameter: RuleSet Version
	 */
 	private static String mRuleSetVersion = null;

	/**
	 * Parameter: Maximum number of instances to extract
	 */
 	static int mMaxExtract = Integer.MAX_VALUE;

	/**
	 * Parameter: Exclude core rulsets?
	 */
 	private static boolean mExcludeCore = false;

	/**
	 * Number of instanteds extracted
	 */
 	static int mNumExtract = 0;

	/**
	 * Number of instanteds skipped
	 */
 	static int mNumSkip = 0;

	/**
	 * Number of all instanteds extracted
	 */
 	static int mAllNumExtract = 0;

	/**
	 * Number of all instanteds skipped
	 */
 	static int mAllNumSkip = 0;

	/**
	 * The one PRNode
	 */
 	static PRNodeImpl mPRNode = null;

	/**
	 * The one Thread
	 */
 	static PRThreadImpl mPRThread = null;

	/**
	 * The PRRequestor
	 */
 	static PRRequestorImpl mPRRequestor = null;

	/**
	 * PRDatabase.
	 */
 	static DatabaseImpl mPRDatabase = null;

	//
	// Timers...
	//

	/**
	 * Overall timer
	 */
 	static PerfTimer mTimeOverall = new PerfTimer();

	/**
	 * Simple timing
	 */
 	static PerfTimer mTimeInitialization = new PerfTimer();

	/**
	 * Simple timing
	 */
 	static PerfTimer mTimeRuleScan = new PerfTimer();

	/**
	 * Simple timing
	 */
 	static PerfTimer mTimeDatabaseScan = new PerfTimer();

	/**
	 * Simple timing
	 */
 	static PerfTimer mTimeProcess = new PerfTimer();

	/**
	 * Accumulation timing
	 */
 	static PerfTimer mAllTimeOverall = new PerfTimer();

	/**
	 * Accumulation timing
	 */
 	static PerfTimer mAllTimeInitialization = new PerfTimer();

	/**
	 * Accumulation timing
	 */
 	static PerfTimer mAllTimeRuleScan = new PerfTimer();

	/**
	 * Accumulation timing
	 */
 	static PerfTimer mAllTimeDatabaseScan = new PerfTimer();

	/**
	 * Accumulation timing
	 */
 	static PerfTimer mAllTimeProcess = new PerfTimer();



	/**
	 * Sets up the environment by 
	 * - Starting the engine,
	 * - Borrowing a PRThread and PRRequestor,
	 * - Loading the configured JDBC drivers
	 *
	 * Errors are logged; the method then returns without completing the setup.
	 */
    public static void establishEnvironment (StringMap aParams) 
	{
		

		try 
		{
			mTimeOverall.start();
			mTimeInitialization.start();

			//
			// Establish local parameters 
			//
			newParameters(aParams);

			boolean bEngineOK = false; 

			try
			{
				// Only start results 0 and 1 count as success; any other result or a thrown error
				// aborts setup.
				int nStartResult = BelvaRex.getEngine().startEngine();
				bEngineOK = nStartResult == 1 ||
							nStartResult == 0;
			}
			catch (Throwable thr)
			{					
				System.out.println("Unable to Start BelvaRex: " + thr.getMessage());
				thr.printStackTrace();
				bEngineOK = false;
			}

			if (!bEngineOK)
			{
		    	System.out.println("BelvaRex failed to start; not running test.");
				throw new PRRuntimeError ("Unable to initialize BelvaRex");
			}

			//
			// Use a thread "borrowed" from the requestor
			//
			mPRThread = (PRThreadImpl)(((PRRequestorImpl)PREnvironment.borrowRequestor("BATCH")).getOrCreateThread("STANDARD"));			
			mPRNode = (PRNodeImpl)(PREnvironment.getNodeContainer());

			mPRRequestor = (PRRequestorImpl)(mPRThread.getRequestor());
			// One hour, given in seconds: 60 * 60 = 3600.
			mPRRequestor.setDeleteTimeout(60*60); // make timeout of one hour
	
			/*
				Load the JDBC drivers listed in the database configuration.
			*/
			{
			    String driverList = Settings.getSetting("database/drivers");
				if (driverList == null)
				{
				    oLog.warn("No database drivers configured.");
				}
				else
				{
				    // Drivers are listed separated by ';'; a missing class is only warned about so
				    // the rest of the list still loads.
				    StringTokenizer tokenizer = new StringTokenizer(driverList, ";");
					while (tokenizer.hasMoreTokens())
					{
					    String  driverClass = tokenizer.nextToken().trim();
						try
						{
						    Class.forName(driverClass);
						}
						catch (ClassNotFoundException classNotFound)
						{
						    oLog.warn("Database driver class " + 
											  "\"" + driverClass + "\"" +
											  " cannot be found.");
						}
					}
				}
			}

			mPRDatabase = (DatabaseImpl)(mPRThread.getDatabase());
		}
		catch (Exception e) 
		{
			oLog.error("Exception... ", e);
			// On failure the static context fields may be left partly set, and later calls such as
			// performScan use them as they are.
			return;
		}

		finally
		{		
		    mTimeInitialization.stop();
			// Printing the timing here also clears the per-run timers, so initialization time is
			// not added to the first scan's figures.
			getTimingMessage (false);
		}
    }


	/**
	 * Returns the requestor associated with the
	 * current scan!
	 */
	public static PRRequestor getRequestor()
	{
	    return mPRRequestor;
	}



	/**
	 * Takes fresh parameters from the given StringMap and
	 * displays an infoForced message with the scan settings.
	 *
	 * <p>A null argument leaves the current parameters
	 * unchanged and displays nothing.
	 *
	 * @see #performScan
	 */
	public static void newParameters(StringMap aParams)
	{
	    if (aParams == null)
		{
		    return;
		}

		// This is true only when an earlier call already stored parameters, so the separator line
		// below marks a second or later parameter set in the log.
		boolean newParameterSet = (mParameters != null);

		//
		// Get the defaults of interest...
		//
	    mParameters = aParams;

	    // Every field is re-read on each call, so a key dropped from the new map falls back to its
	    // system property or default instead of keeping the previous value.
	    mUserID = getParameter("pega.userid", sDefaultUser);
	    mFUAClass = getParameter("pega.class", "");
	    mRuleSet = getParameter("pega.ruleset", "");
	    mRuleSetVersion = getParameter("pega.rulesetversion", "");
	    mExcludeCore = StringUtils.interpretBoolean(getParameter("pega.excludecore", "false"));
	    mMaxExtract = getParameterInt("pega.maxextract", Integer.MAX_VALUE);

		//
		// mMaxExtract of zero or a negative number means infinity
		//
		if (mMaxExtract <= 0)
		{
			// newParameters maps zero or negative values to Integer.MAX_VALUE, so the check
			// against mNumExtract cannot stop a scan early.
			mMaxExtract = Integer.MAX_VALUE;
		}

		if (newParameterSet)
		{
			oLog.infoForced("========================================");
		}
	    oLog.infoForced( "Scanning " + (
				(mRuleSet.length() > 0) ?
		    	        ("ruleset " + mRuleSet)	:
		    	        "")
			+	(mRuleSetVersion.length() > 0 ?
		    	        (", ruleset version " + mRuleSetVersion) :
		    	        "")
			+ " and class " + mFUAClass);
	}




    /** 
     * Performs an "instance scan" of all instances of the configured
     * class that meet the criteria for ruleset and ruleset version.
     * Blocked rules and rule sets containing '@' are skipped.
	 *
     * @param aMethod java method conforming to standard signature
     *        in order to be called by reflection.  
     */ 
    public static void performScan (Method aMethod) 
	{
		// The scan runs when either a class or a rule set is given, but a blank class still fails
		// at ClassDefinitionImpl.getClass below.
		if ((mFUAClass == null || mFUAClass.length() == 0) &&
		    (mRuleSet == null || mRuleSet.length() == 0))
		{
			oLog.error("Class and/or RuleSet not supplied... aborting scan");
			return;
		}

	    mPRRequestor.updateLastAccess();
		mPRThread.updateLastAccess();
		//
		// Initialize dictionary and the declarative context ... helps ease of use
		//
		Dictionary theDictionary = mPRThread.getDictionary();
		if (theDictionary != null)
		{
	    	theDictionary.reset();
		}

		DeclarativeContext theDeclareContext = mPRThread.getDeclarativeContext();
		if (theDeclareContext != null)
		{
		    theDeclareContext.clear();
		}

		ResultIteratorResultPackager packager = null;

		// 
		// do the work 
		//

		try
		{
			//
			// Reset all statistics...
			//
		    mTimeInitialization.start();
			mNumExtract = 0;
			mNumSkip = 0;
	
			// set up an executable
			Executable topContext = Executable.getInitial(mPRThread);
	
			// look-up for defined class...
			ClassDefinitionImpl listClass = ClassDefinitionImpl.getClass(mFUAClass);

			// An unknown class name is turned into an exception here so the outer handler logs it
			// and rethrows it as PRRuntimeException.
			if (listClass == null)
			{
				throw new BadClassDefinitionException (mFUAClass, "invalid class name");
			}

		    boolean isRule = listClass.isRule();

			// build list...
		    ResultPageIterator results;

			try
		    {
			    mTimeDatabaseScan.start();
			    packager = getResultPackager();
			    mTimeDatabaseScan.stop();
    
	
			    results = packager.getResultIter();
		    	while (results.hasNext())
		    	{
			    	mTimeDatabaseScan.start();
			    	ClipboardPage oneResult = (ClipboardPage)results.next();
			    	mTimeDatabaseScan.stop();

	                // get ID from row...
					String pzInsKey = oneResult.getString("pzInsKey");
					String pxInsName = oneResult.getString("pxInsName");
					// Rule set fields are read only for rule classes; for other classes they stay
					// null and the rule set checks below are bypassed.
					String pyRuleSet = (isRule ? oneResult.getString("pyRuleSet") : null);
					String pyRuleSetVersion = (isRule ? oneResult.getString("pyRuleSetVersion") : null);

					//
					// Failed to extract these standard fields (or they're null)?
					// Just count it as skipped and move on to the next instance
					//
					if (pzInsKey == null || 
						pxInsName == null || 
						(isRule && (pyRuleSet == null ||
							pyRuleSet.indexOf('@') > -1)))
					{
						mNumSkip++;
						mAllNumSkip++;
						continue;
					}

					//
					// If it is a rule and blocked, skip it
					//
					if (isRule)
					{
						String available = oneResult.getStringIfPresent("pyRuleAvailable");
		
						// equalsIgnoreCase on the literal also covers a null from
						// getStringIfPresent, so rules without pyRuleAvailable are processed.
						if ("blocked".equalsIgnoreCase(available))
						{
							oLog.info(">> Blocked >> " + oneResult.getString("pzInsKey"));
							mNumSkip++;
							mAllNumSkip++;
							continue;
						}
					}

					mNumExtract++;

					if (oLog.isInfoEnabled())
					{
						StringBuffer msg = StringBufferFactory.acquire(64);
		
						msg.append("Row ").append(mNumExtract).append(": ");
						// The padding inserts '\0' characters, which the replace below turns into
						// spaces, so the name starts in column 10 and the rule set in column 75.
						msg.setLength(Math.max(msg.length(), 10));
						msg.append(pxInsName).append(" ");
						msg.setLength (Math.max(msg.length(), 75));
				
						if (isRule)
						{
					    	msg.append(pyRuleSet).append(':').append(pyRuleSetVersion);
						}

						String useMsg = StringBufferFactory.exchangeForString(msg).replace('\0', ' ');

				    	oLog.info(useMsg);
					}
		
					// now call the method...
					ParameterPage paramPage = new ParameterPage();

					Executable context = new Executable(topContext);
		
					context.pushStackFrame("RuleScanner: " + pxInsName, 
										   paramPage, 
										   oneResult, 
										   true, 
										   true);
					// The method is invoked as a static method with the per-instance Executable as
					// its only argument; it must therefore accept that single parameter.
					Object[] args = ObjectArrayFactory.acquire(context);
				
					try
					{
						mTimeProcess.start();
						aMethod.invoke(null, args);
					}
					catch(Exception ex)
					{
						// Exceptions from the invoked method are logged with the instance key and
						// do not stop the scan.
						oLog.error("Invoked method threw exception processing " + pzInsKey, ex);
					}
					finally
					{
						// The argument array goes back to its factory and the stack frame is
						// popped in finally, so a failing method does not leave a frame behind for
						// the next instance.
						ObjectArrayFactory.release(args);
						mTimeProcess.stop();
						context.pop();
					}
		
					// The limit counts only processed instances, not skipped ones; because it is
					// checked after the call, maxextract of 1 still processes exactly one
					// instance.
					if (mNumExtract >= mMaxExtract)
					{
					    break;
					}
				}
			}
			catch(DatabaseException dbe)
			{
			    oLog.error("Database exception occured performing rule scan.", dbe);
			}
		    finally
		    {
				// The packager stays null if getResultPackager threw, and a close failure is only
				// logged so topContext is still popped.
				if (packager != null)
				{
				    try { packager.close(); }
					catch(DatabaseException dbe) 
					{
					    oLog.warn("Failed to close ResultPackager.", dbe);
					}
				}
			    // topContext is popped here on every path, including database errors, before the
			    // summary is written.
			    topContext.pop();
			}
		
			StringBuffer msg = StringBufferFactory.acquire(64);
	
			msg.append("Processed ").append(mNumExtract).append(" instances, skipped ").append(mNumSkip)
				.append('\n')
				.append(getTimingMessage(false));
	
			oLog.infoForced(StringBufferFactory.exchangeForString(msg));
		}
		catch (Exception e) 
		{
			oLog.error("Error occured performing scan - ", e);
			// Unlike establishEnvironment, failures here are rethrown so the caller knows the scan
			// did not complete.
			throw new PRRuntimeException("Error occured performing rule scan.", e);
		}
		finally
		{
		    mTimeInitialization.stop();
		}
	}


	private static final String oScanQueryPrefix = 
		"select pzInsKey as \"pxInsHandle\", pxInsName as \"pxInsName\", pyRuleSet as \"pyRuleSet\", pyRuleSetVersion as \"pyRuleSetVersion\", pzPVStream as \"pzPVStream\" from ";


    /** 
     * Scans the rule table directly over JDBC and invokes the given
     * method for each instance found.
	 *
     * @param aMethod java method conforming to standard signature
     *        in order to be called by reflection.  
     */ 
    private static void performScanOBSOLETE (Method aMethod) 
	{
		if ((mFUAClass == null || mFUAClass.length() == 0) &&
		    (mRuleSet == null || mRuleSet.length() == 0))
		{
			oLog.error("Class and/or RuleSet not supplied... aborting scan");
			return;
		}

		//
		// Initialize dictionary and the declarative context ... helps ease of use
		//
		Dictionary theDictionary = mPRThread.getDictionary();
		if (theDictionary != null)
		{
	    	theDictionary.reset();
		}

		DeclarativeContext theDeclareContext = mPRThread.getDeclarativeContext();
		if (theDeclareContext != null)
		{
		    theDeclareContext.clear();
		}

		// 
		// now, do it!
		//

		try
		{
			//
			// Reset all statistics...
			//
		    mTimeInitialization.start();
			mNumExtract = 0;
			mNumSkip = 0;
	
			// set up an executable
			Executable topContext = Executable.getInitial(mPRThread);
	
			// look-up for defined class...
			ClassDefinitionImpl listClass = ClassDefinitionImpl.getClass(mFUAClass);

			if (listClass == null)
			{
				throw new BadClassDefinitionException (mFUAClass, "invalid class name");
			}

			// get the database the table is in...
			String listClassDBName = listClass.getDBStorage(mPRDatabase).getDBName();
	
	       	String configPath = "database/databases/" + listClassDBName + "/";
    																  
   			String dbURL = Settings.getSetting(configPath + "url");
   			String userName = Settings.getSetting(configPath + "userName");
        	String password = DatabaseConfiguration.retrieveEncryptedPassword(listClassDBName, Settings.getSetting(configPath + "password"));

       		if (dbURL != null && dbURL.length() > 0)
        	{
	           JdbcURLParser urlParser =
                        new JdbcURLParser(dbURL, mPRNode, listClassDBName, new Long(1L));
				try
	        	{
					if (oLog.isDebugEnabled()) 
					 {
						oLog.debug("JDBC URL for database before resolving directives:" + dbURL);
					  }
	            	dbURL = urlParser.parse();
					if (oLog.isDebugEnabled()) 
					 {
						oLog.debug("JDBC URL for database after resolving directives:" + dbURL);
					  }
	        	}
	        	catch(ParseException ex)
	        	{
					oLog.error("Could not parse the JDBC URL for database: " +
					    		dbURL + "; assuming the URL does not contain any " +
		        				"directives.", ex);
		   		}
	    	}
	
			if (dbURL == null)
			{
				throw (new BadDatabaseDefinitionException (listClassDBName, "the JDBC URL is not configured"));
			}

			StringBuffer query = StringBufferFactory.acquire(256);

			// build the query...
			query.append(oScanQueryPrefix + 
				listClass.getDBStorage(mPRDatabase).getFullyQualifiedTableName() + 
				" where pxObjClass = ?");

			if (mRuleSet != null && mRuleSet.length() > 0)
			{
			    query.append(" and pyRuleSet = ? ");
			}

			if (mRuleSetVersion != null && mRuleSetVersion.length() > 0)
			{
			    query.append(" and pyRuleSetVersion like ?");
			}

			query.append(" order by pxInsName, pyRuleSet, pyRuleSetVersion desc");

			mTimeInitialization.stop();

			Connection con = null;
			PreparedStatement stmt = null;

			try
			{
		    	// start the timer...
				mTimeDatabaseScan.start();

		    	// connect...
		    	con = DriverManager.getConnection(dbURL,userName,password);
		
		    	String theQuery = StringBufferFactory.exchangeForString(query);

				oLog.info("query: " + theQuery);
	
				// set it up
	    		stmt = con.prepareStatement(theQuery);
				stmt.setString(1,listClass.getName());
	
				if (mRuleSet != null && mRuleSet.length() > 0)
				{
			    	stmt.setString(2, mRuleSet);
				}

				if (mRuleSetVersion != null && mRuleSetVersion.length() > 0)
				{
			    	// The parameter index depends on which clauses were added; with a version but
			    	// no rule set, index 3 does not match the second placeholder.
			    	stmt.setString(3, mRuleSetVersion + "%");
				}
	
				// and execute...
				ResultSet rs = stmt.executeQuery();
		
				int maxBlob = 0;
	
				int numRow = 0;

				mTimeDatabaseScan.stop();

				while (true)
				{
			    	mTimeDatabaseScan.start();
			    	boolean haveRow = rs.next();
			    	mTimeDatabaseScan.stop();
			    	if (!haveRow)
					{
				    	break;
					}
					
					mTimeRuleScan.start();
					numRow++;

			    	// get ID from row...
					String pzInsKey = rs.getString(1);

					// Instance name
			    	String pxInsName = rs.getString(2);

					// RuleSet
			    	String pyRuleSet = rs.getString(3);

					// RuleSet Version
			    	String pyRuleSetVersion = rs.getString(4);

					// BLOB
			    	byte[] pzPVStream = rs.getBytes(5);

					//
					// Failed to extract these standard fields?
					// Just count it as skipped and move on to the next instance
					//
					if (pzInsKey == null || pxInsName == null ||
			    		pyRuleSet == null || pzPVStream == null)
					{
						mNumSkip++;
						mAllNumSkip++;
			    		continue;
					}

                    // maxBlob is computed but not read afterwards.
                    maxBlob = Math.max(maxBlob, pzPVStream.length);

			    	String curRuleSet = pyRuleSet;

					//
					// Skip rule sets whose name contains '@'
					//
					if (curRuleSet.indexOf('@') > -1)
					{
				    	mNumSkip++;
						mAllNumSkip++;
						continue;
					}

					mAllNumExtract++;

					// cook up a page and let's go...
					ClipboardPage page = ClipboardPageFactory.acquire();
			
                    ((ClipboardPageAPI)page).adoptStreamForm(pzPVStream);

					//
					// Check replicated field PRRuleAvailable
					// If it's Blocked, skip this instance
					//
					String available = page.getStringIfPresent("pyRuleAvailable");

					// Blocked rules here count toward mNumSkip but not mAllNumSkip, while
					// mAllNumExtract was already counted above.
					if ("blocked".equalsIgnoreCase(available))
					{
						oLog.infoForced(">> Blocked >> " + page.getString("pzInsKey"));
						mNumSkip++;
						continue;
					}

					mNumExtract++;

					if (oLog.isInfoEnabled())
					{
						StringBuffer msg = new StringBuffer(64);
		
						msg.append("Row ").append(mNumExtract).append(": ");
						msg.setLength(Math.max(msg.length(), 10));
						msg.append(pxInsName).append(" ");
						msg.setLength (Math.max(msg.length(), 75));
				
				    	msg.append(pyRuleSet).append(':').append(pyRuleSetVersion);

						String useMsg = msg.toString().replace('\0', ' ');

				    	oLog.info(useMsg);
					}
		
					// now call the method...
					ParameterPage paramPage = new ParameterPage();

					Executable context = new Executable(topContext);
			
					mTimeRuleScan.stop();

					context.pushStackFrame("RuleScanner: " + pxInsName, 
										   paramPage, 
										   page, 
										   true, 
										   true);

					Object[] args = ObjectArrayFactory.acquire(context);

					try
					{
						mTimeProcess.start();
						aMethod.invoke(null, args);
					}
					catch(Exception ex)
					{
						oLog.error("Invoked method threw exception", ex);
					}
					finally
					{
						mTimeProcess.stop();
						ObjectArrayFactory.release(args);
						context.pop();
					}
		
					if (mNumExtract >= mMaxExtract)
					{
					    break;
					}
				}
			}
			catch(SQLException ex)
			{
			    oLog.error("SQLException: ",  ex);
			}
		    finally
		    {
				if (stmt != null)
				{
				    // These close calls are outside the SQLException handler, so a failed close
				    // goes to the outer handler and skips topContext.pop.
				    stmt.close();
				}

				if (con != null)
				{
				     con.close();
		    	}
				
			    topContext.pop();
			}
		
			StringBuffer msg = new StringBuffer();
	
			msg.append("Processed ").append(mNumExtract).append(" instances, skipped ").append(mNumSkip)
				.append('\n')
				.append(getTimingMessage(false));
	
			oLog.infoForced(msg.toString());
		}
		catch (Exception e) 
		{
			oLog.error("Exception... ", e);
			return;
		}
		finally
		{
		    mTimeInitialization.stop();
		}
    }

    /** 
     * Reads ONE instance out of the database given its keys.
	 *
     * @param aKeys Map of values used for retrieve
     * @param aMethod java method conforming to standard signature
     *        in order to be called by reflection.  
     * @return false if the instance could not be read, true otherwise
     */ 
    public static boolean readOne (StringMap aKeys, Method aMethod) 
	{
		// set up an executable
		Executable topContext = Executable.getInitial(mPRThread);

		try
		{
		    // retrieve the page...
			ClipboardPage page = null;

			try
		    {
				mTimeDatabaseScan.start();
            	// The page is opened from the given keys; a DatabaseException is logged and
            	// treated like a missing instance.
            	page = mPRDatabase.open(aKeys,true);
		    }
		    catch(DatabaseException de)
		    {
				de.printStackTrace();
				oLog.error("Instantiate: " + de.toString());
				page = null;
		    }
			finally
			{
		        mTimeDatabaseScan.stop();
			}

		    if (page == null){
		    	oLog.error("Unable to read instance");
		    	// Only a failed read returns false; errors after the page is read are logged and
		    	// still return true.
		    	return false;
		    }
		    
			// now call the method...
			ParameterPage paramPage = new ParameterPage();
			
			// Here the frame is pushed on topContext itself rather than on the child Executable,
			// and it is popped explicitly in finally.
			PRStackFrame stackFrame = topContext.pushStackFrame("RuleScanner: readOne",      //java.lang.String pMethodName, 
								       paramPage,         // ParameterPage pInitialParameters,
								       page,              // ClipboardPage pInitialPage,
								       true,
								       true);

			Executable context = new Executable(topContext);

			Object[] args = ObjectArrayFactory.acquire(context);

			try
			{
				mTimeProcess.start();
				aMethod.invoke(null, args);
			}
			catch(Exception ex)
			{
				oLog.error("Invoked method threw exception", ex);
			}
			finally
			{
				mTimeProcess.stop();
				ObjectArrayFactory.release(args);
				context.pop();
				topContext.popStackFrame(stackFrame, false);
				// The read page is removed from the node cache once processing ends.
				mPRDatabase.removeFromNodeCache(page);
			}
    
		}
		catch (Exception e) 
		{
			oLog.error("Exception... ", e);
			return true;
		}
		finally
		{		
			topContext.pop();
		}
		return true;
    }



	/**
	 * Returns a nicely formatted message detailing the timing aspects of
	 * the most recently completed processing.  
	 *
	 * @param aAggregate true if the results returned are for all scans since startup
	 */
	public static String getTimingMessage (boolean aAggregate)
	{
		// The running totals are updated before the per-run timers are cleared at the end, so each
		// run is added to the aggregate exactly once.
		mAllTimeOverall.updateDelta(mTimeOverall);
		mAllTimeInitialization.updateDelta(mTimeInitialization);
		mAllTimeDatabaseScan.updateDelta(mTimeDatabaseScan);
		mAllTimeRuleScan.updateDelta(mTimeRuleScan);
		mAllTimeProcess.updateDelta(mTimeProcess);

		StringBuffer bufr = new StringBuffer();


		String cpuTimes[] = new String [6];
		String wallTimes[] = new String [6];

		cpuTimes[0] = "CPU Time";
		wallTimes[0] = "Elapsed Time";

		cpuTimes[1] = (aAggregate ? mAllTimeOverall.formatProcessCPU(true) : mTimeOverall.formatProcessCPU(true));
		wallTimes[1] = (aAggregate ? mAllTimeOverall.formatWall(true) : mTimeOverall.formatWall(true));

		cpuTimes[2] = (aAggregate ? mAllTimeInitialization.formatProcessCPU(true) : mTimeInitialization.formatProcessCPU(true));
		wallTimes[2] = (aAggregate ? mAllTimeInitialization.formatWall(true) : mTimeInitialization.formatWall(true));

		cpuTimes[3] = (aAggregate ? mAllTimeDatabaseScan.formatProcessCPU(true) : mTimeDatabaseScan.formatProcessCPU(true));
		wallTimes[3] = (aAggregate ? mAllTimeDatabaseScan.formatWall(true) : mTimeDatabaseScan.formatWall(true));

		cpuTimes[4] = (aAggregate ? mAllTimeRuleScan.formatProcessCPU(true) : mTimeRuleScan.formatProcessCPU(true));
		wallTimes[4] = (aAggregate ? mAllTimeRuleScan.formatWall(true) :mTimeRuleScan.formatWall(true));

		cpuTimes[5] = (aAggregate ? mAllTimeProcess.formatProcessCPU(true) : mTimeProcess.formatProcessCPU(true));
		wallTimes[5] = (aAggregate ? mAllTimeProcess.formatWall(true) : mTimeProcess.formatWall(true));

		//
		// pull them all into nice ASCII output...
		//
		int longestCPU = 0;
		int longestWall = 0;

		for (int idx = 0; idx < 6; idx++)
		{
			longestCPU = (cpuTimes[idx].length() > longestCPU ? cpuTimes[idx].length() : longestCPU);
			longestWall = (wallTimes[idx].length() > longestWall ? wallTimes[idx].length() : longestWall);
		}

		// Four extra columns guarantee at least four spaces between the row label and the widest
		// value.
		longestCPU += 4;
		longestWall += 4;

		for (int idx = 0; idx < 6; idx++)
		{
			int extraSpaces = longestCPU - cpuTimes[idx].length();
			// filler holds 40 spaces, so a timing string longer than 36 characters would make
			// extraSpaces exceed the filler and throw from substring.
			cpuTimes[idx] = filler.substring(0, extraSpaces) + cpuTimes[idx];

			extraSpaces = longestWall - wallTimes[idx].length();
			wallTimes[idx] = filler.substring(0, extraSpaces) + wallTimes[idx];
		}


		if (aAggregate)
		{
			bufr.append("Processed a total of ").append(mAllNumExtract).append(" instances, skipped ").append(mAllNumSkip)
				.append(PREnvironment.sLineSeparator);
		}

		bufr.append("Processing Phase")
			.append(cpuTimes[0]).append(wallTimes[0]).append(PREnvironment.sLineSeparator)

			.append("         Overall")
			.append(cpuTimes[1]).append(wallTimes[1]).append(PREnvironment.sLineSeparator)

			.append("  Initialization")
			.append(cpuTimes[2]).append(wallTimes[2]).append(PREnvironment.sLineSeparator)

			.append("   Database Scan")
			.append(cpuTimes[3]).append(wallTimes[3]).append(PREnvironment.sLineSeparator)

			.append("     Rule Filter")
			.append(cpuTimes[4]).append(wallTimes[4]).append(PREnvironment.sLineSeparator)

			.append("         Process")
			.append(cpuTimes[5]).append(wallTimes[5]).append(PREnvironment.sLineSeparator);

		//
		// Clear timers for the next callback
		//
		mTimeOverall.clear();
		mTimeInitialization.clear();
		mTimeDatabaseScan.clear();
		mTimeRuleScan.clear();
		mTimeProcess.clear();

		// The overall timer is restarted straight away so the next report covers the time since
		// this one.
		mTimeOverall.start();

		return bufr.toString();
	}

	static String getParameter(String aName, String aDefault)
	{
		String useValue = null;

		// The StringMap takes precedence; a system property of the same name is used only when the
		// map lacks the key or has no map yet.
		if (mParameters != null)
		{
	    	useValue = mParameters.getString(aName);
		}

		if (useValue == null)
		{
	    	useValue = System.getProperty(aName);
		}

		if (useValue == null)
		{
			// A null default becomes "", so callers always get a non-null string and can call
			// length() without a null check.
			useValue = (aDefault == null ? "" : aDefault);
		}

		return useValue;
	}

	static int getParameterInt(String aName, int aDefault)
	{
		String useValue = getParameter (aName, null);

		int intValue = aDefault;

		try
		{
		    // A missing parameter comes back from getParameter as "" rather than null, so parseInt
		    // throws and the default applies; "abc" behaves the same way.
		    intValue = Integer.parseInt(useValue);
		}
		catch(NumberFormatException nfe)
		{
		    intValue = aDefault;
		}
		return intValue;
	}

    private static ResultIteratorResultPackager getResultPackager()
		throws DatabaseException
	{

	    BasicListSpecification spec = 
			new BasicListSpecification 
					(mFUAClass, 
					 null, 
					 false, 
					 false, 
					 mPRDatabase);

	    // A given rule set wins; the core rule set exclusions apply only when no rule set is
	    // given.
	    if(mRuleSet != null && mRuleSet.length() > 0) {
			spec.addCondition("pyRuleSet", ListCondition.Operator.oEquals, mRuleSet);
		}
		else
		{
		    /*
				If we are doing an unqualified instance scan and
				the core rule sets are to be excluded, filter them out.
		    */  
		    if (mExcludeCore)
			{
			    spec.addCondition("pyRuleSet", 
					      ListCondition.Operator.oNotLike, "Pega-RULES");
			    spec.addCondition("pyRuleSet", 
					      ListCondition.Operator.oNotLike, "Pega-WB");
			    spec.addCondition("pyRuleSet", 
					      ListCondition.Operator.oNotLike, "Pega-ProCom");
			    spec.addCondition("pyRuleSet", 
					      ListCondition.Operator.oNotLike, "Pega-IntSvcs");
			}
		}

		if (mRuleSetVersion != null && mRuleSetVersion.length() > 0)
		{
		    // The version acts as a prefix: "01-02" matches "01-02-05" and "01-02-10".
		    spec.addCondition("pyRuleSetVersion", 
				      ListCondition.Operator.oLike, mRuleSetVersion + "%");
		}

		// Sorting by name, then rule set, then version descending lists the highest version first
		// within each name and rule set.
		spec.addSort("pxInsName", SortOrder.Direction.oAscending);
		spec.addSort("pyRuleSet", SortOrder.Direction.oAscending);
		spec.addSort("pyRuleSetVersion", SortOrder.Direction.oDescending);

		//
		// Rows are delivered one ClipboardPage at a time through the
		// packager's result iterator
		//
		ResultIteratorResultPackager packager = spec.getResultIteratorPackager();
	
		// do it, list will populate the packager's result iterator
		mPRDatabase.list(spec, packager);

		return packager;
    }

	static private String filler = "                                        ";
}
