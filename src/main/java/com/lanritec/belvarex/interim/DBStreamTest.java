/*
 * Command-line check that reads one stored stream from a database table and loads it into a
 * clipboard page. main parses switches for iterations, JDBC URL, user, password and quiet and
 * query-dump flags. It then starts the engine, borrows a requestor thread, runs one fixed query
 * and loads the third column of the first row into page "myPage". Several properties read back
 * from that page are then logged. CPU and wall time are measured with three pooled timers, and the
 * logger is shut down in the outer finally.
 */
package com.lanritec.belvarex.interim;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBStreamTest
{
public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";

public static final String VERSION = ModuleVersion.register("$Id: DBStreamTest.java,v 1.12 2006/10/25 17:32:06 asmith Exp $");
	
/* ***************************************************************************
 *
 *        Private Member Variables
 *
 */
private static CpuTimer startTime = CpuTimerFactory.acquire();

private static final LogHelper oLog = new LogHelper(DBStreamTest.class);

public static void main(String[] args)
{
	boolean dumpQuery = false;
	boolean quietMode = false;

	// Set by -i and parsed as base 10, so a non-numeric value throws NumberFormatException during
	// parsing, before the try whose finally shuts down the logger.
	int numIterations = 1;

	String url          = "jdbc:odbc:rulesdebug";
	String dbUserName   = "rules";
	String dbUserPassword = "";

	// Switches match only exactly, by compareTo == 0; switches that take a value consume the next
	// argument by advancing i.
	for(int i=0;i<args.length;i++)
	{
		if(args[i].compareTo("-dp")==0)
		{
		}
		else if((args[i].compareTo("-q")==0)||(args[i].compareTo("-quiet")==0)) 
		{
			quietMode = true;
		}
		else if(args[i].compareTo("-dq")==0)
		{
			dumpQuery = true;
		}
		else if(args[i].compareTo("-i")==0)
		{
			// When -i is the last argument nothing is consumed and the default of 1 remains; -url
			// and -U follow the same rule.
			if(i+1>=args.length)
			{
				System.out.println("number of iterations missing - option ignored");
			}
			else
			{
				i++;
				numIterations = Integer.parseInt(args[i],10);

				System.out.println("Performing " + numIterations + " iterations");
			}
		}
		else if(args[i].compareTo("-url")==0)
		{
			if(i+1>=args.length)
			{
				System.out.println("JDBC URL missing - option ignored");
			}
			else 
			{
				url = new String(args[++i]);

				System.out.println("new url: \"" + url + "\"");
			}
		}
		else if(args[i].compareTo("-U")==0)
		{
			if(i+1>=args.length)
			{
				System.out.println("UserName missing - option ignored");
			}
			else 
			{
				i++;
				dbUserName = args[i];

				System.out.println("new db user: \"" + dbUserName + "\"");
			}
		}
		else if(args[i].compareTo("-P")==0)
		{
			// Unlike the other value switches, -P always advances i; when it is last, the password
			// becomes empty instead of keeping its earlier value.
			i++;
			if (i < args.length) {
				dbUserPassword = args[i];
			}
			else {
				dbUserPassword = "";
			}
			// Only "****" or an empty pair of quotes is printed, so the password text itself never
			// reaches the console.
			System.out.println("new db password: \"" + (dbUserPassword.length() > 0 ? "****" : "") + "\"");
		}
		else if((args[i].compareTo("-?")==0)||(args[i].compareTo("-h")==0))
		{
			System.out.println("Currently supported switches:\n"+
					"\t-dp\t- Dump Page\n"+
					"\t-ds\t- Dump Stream Read from Database\n"+
					"\t-dq\t- Dump SQL Query String");
		}
		else
		{
			System.out.println("Unrecognized option ignored: \""+args[i]+"\"");
		}
	}
	
	try
	{
		CpuTimer 
			endTime = CpuTimerFactory.acquire(false),
			deltaTime = CpuTimerFactory.acquire(false);
		
		if(oLog.isInfoEnabled())
		{
			oLog.info("current directory = " + System.getProperty("user.dir"));
			oLog.info("      config file = " + System.getProperty("log4j.configuration"));
			oLog.info("Database Stream Test.");
		}
		
		boolean bEngineOK = false;
		
		try
		{
			// A result of 0 or 1 counts as a started engine; any other result, or a thrown
			// Throwable, leads to the PRRuntimeError below, which skips the timing output but
			// still reaches the outer finally.
			int nStartResult = BelvaRex.getEngine().startEngine();
			
			bEngineOK = (nStartResult == 1) || (nStartResult == 0);
		}
		catch (Throwable t)
		{
			System.out.println("Unable to Start BelvaRex: " + t.getMessage());
			t.printStackTrace();
			bEngineOK = false;
		}
		
		if (!bEngineOK)
		{
			System.out.println("BelvaRex failed to start; not running test.");
			
			throw new PRRuntimeError("Unable to initialize BelvaRex");
		}
		else
		{
			// lets borrow a requestor and get a thread to work with
			PRThread myThread = ((PRRequestorImpl)PREngineProvider.getSession().borrowRequestor(RequestDescriptor.toRequestDescriptor("APP"))).getOrCreateThread("STANDARD");
			
			// Returns key, class and stream columns ordered by key; only the first row is read.
			String query = 
			"select pzInsKey, pxObjClass, pzPVStream from pr_rule "+
			"where pzInsKey like 'RULE-OBJ-ACTIVITY%' and pyRuleSet = 'Pega-RULES' "+
			"order by pzInsKey";
			
			Connection con;
			// A missing driver class is only logged, and execution goes on to getConnection, where
			// DriverManager raises SQLException if no registered driver accepts the URL.
			try
			{
				// Load the SUN JDBC-ODBC Bridge driver
				Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			}
			catch(java.lang.ClassNotFoundException e)
			{ 
				oLog.error("ClassNotFoundException:"); 			
				oLog.error(e.getMessage());
			}
			
			try
			{
				// establish the connection to the ODBC data source
				con = DriverManager.getConnection(url,dbUserName,dbUserPassword);
				
				Statement stmt = con.createStatement();
				
				if (dumpQuery) System.out.println(query);
				
				// execute an SQL statement and get the results
				ResultSet rs = stmt.executeQuery(query);
				
				// Labels the first row as row 1 in the debug output; it is incremented once after
				// that row.
				int rowCount = 1;

				// only the first row is examined
				rs.next();

				if(quietMode==false)
				{
					if(oLog.isDebugEnabled())
					{
						oLog.debug("Row " + rowCount + ":  ");
						oLog.debug("   Column pzInsKey: " + rs.getString(1));
						oLog.debug("   Column pxObjClass: " + rs.getString(2));
					}
				}
				
				byte[] theStream = rs.getBytes(3);

				if(quietMode==false)
				{
					if(oLog.isDebugEnabled())
					{
						oLog.debug("   Column pzPVStream (length): " + theStream.length);
					}
				}

				// Unlike the row details above, this line is not gated by quietMode or by a
				// debug-enabled check.
				oLog.debug("");

				rowCount++;
				
				try
				{
					// The stream bytes are loaded into this page through the ClipboardPageAPI
					// cast; a stream the page cannot accept surfaces as InvalidStreamError, caught
					// further down.
					ClipboardPage myPage = myThread.getPage("myPage");
					
					((ClipboardPageAPI)myPage).adoptStreamForm(theStream);
					
					Object temp;
					
					// Each property lookup handles three outcomes: null is logged at info level, a
					// ClipboardProperty has its string value logged, and any other type gives a
					// warning.
					temp = myPage.get("pxObjClass");
					
					if (temp == null)
					{
						oLog.info("pxObjClass: returned a null reference!");
					}
					else
					if (temp instanceof ClipboardProperty)
					{
						ClipboardProperty prop = (ClipboardProperty)temp;
						
						if (oLog.isInfoEnabled()) oLog.info("pxObjClass: '" + prop.getStringValue() + "'");
					}
					else
					{
						oLog.warn("Unknown object type for pxObjClass");
					}
					
					temp = myPage.get("pyLabel");
					
					if (temp == null)
					{
						oLog.info("pyLabel: returned a null reference!");
					}
					else
					if (temp instanceof ClipboardProperty)
					{
						ClipboardProperty prop = (ClipboardProperty)temp;
						
						if (prop != null)
						{
							if (oLog.isInfoEnabled()) oLog.info("pyLabel: '" + prop.getStringValue() + "'");
						}
						else
						{
							oLog.info("pyLabel: returned a null reference!");
						}
					}
					else
					{
						oLog.warn("Unknown object type for pyLabel");
					}
					
					temp = myPage.get("pzInsKey");
					
					if (temp == null)
					{
						oLog.info("pzInsKey: returned a null reference!");
					}
					else
					if (temp instanceof ClipboardProperty)
					{
						ClipboardProperty prop = (ClipboardProperty)temp;
						
						if (prop != null)
						{
							// The message marks an empty pzInsKey value as the expected outcome
							// for a page built from a stream.
							if (oLog.isInfoEnabled()) oLog.info("pzInsKey: '" + prop.getStringValue() + "' (empty string is good!)");
						}
						else
						{
							oLog.info("pzInsKey: returned a null reference!");
						}
					}
					else
					{
						oLog.warn("Unknown object type for pzInsKey");
					}
					
					try
					{
						// A RuntimeException from this dotted lookup is caught just below, so the
						// method continues past it.
						temp = myPage.get("myPage.pyIndexes.pxObjClass");
						
						if (temp == null)
						{
							oLog.info(".pyIndexes.pxObjClass: returned a null reference!");
						}
						else
						if (temp instanceof ClipboardProperty)
						{
							ClipboardProperty prop = (ClipboardProperty)temp;
							
							if (prop != null)
							{
								if (oLog.isInfoEnabled()) oLog.info(".pyIndexes.pxObjClass: '" + prop.getStringValue() + "'");
							}
							else
							{
								oLog.info(".pyIndexes.pxObjClass: returned a null reference!");
							}
						}
						else
						{
							oLog.warn("Unknown object type for myPage.pyIndexes.pxObjClass");
						}
					}
					catch (RuntimeException ex)
					{
						// Note: this is expected to be caught due to page.property.property
						//        not being supported.
						//
						oLog.warn("Exception occurred");
					}
					finally
					{
						// Inside finally, this warning is logged on every run, whether or not the
						// lookup threw.
						oLog.warn("Dereferencing page.property.property does not work.");
					}
				}
				catch (InvalidStreamError e)
				{
					// Only InvalidStreamError is handled here; other runtime errors go past the
					// SQLException catch to the outer finally.
					oLog.error("InvalidStreamError: "); 			
					oLog.error(e.getMessage());
				}
			}
			catch (SQLException ex)
			{
				oLog.error("SQLException: "); 			
				oLog.error(ex.getMessage());
			}
		}

		// endTime is sampled now, and deltaTime is built from endTime and startTime before being
		// printed as CPU seconds and elapsed wall seconds.
		endTime.update();
		
		deltaTime.accumulate(endTime,startTime);
		
		System.out.println("used " + deltaTime.formatProcessCPU(true) + " seconds CPU time in " + deltaTime.formatWall(true) + " elapsed seconds");
		
		// clean up the timers we are done with
		
		CpuTimerFactory.release(startTime);
		// All three timers go back to the factory once the figures have been printed.
		CpuTimerFactory.release(endTime);
		CpuTimerFactory.release(deltaTime);
	}
	finally
	{
		// The logger is shut down even when engine start-up throws.
		oLog.shutdown();
	}
} // end main()
} // end class DBStreamTest
