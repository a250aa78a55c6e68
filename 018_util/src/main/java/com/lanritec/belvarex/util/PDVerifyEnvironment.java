/*
 * Collects diagnostic facts about the running server, the JVM, the database connection and JMS,
 * and returns each group as a string of indented XML elements. The constructor checks whether the
 * EtierEnvironment class can be loaded, and runs its discovery if so. If it cannot, mStandAlone is
 * set, and verifyDB then reads the database through a JNDI DataSource instead of the
 * ConnectionManager. getPRPCInfo can also set that flag, so calling it first can change which
 * database path verifyDB takes later. Every element goes through fmtToXml, which shares mXmlIndent
 * across calls, so each parent start must be matched by its end.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.database.BaseDBConnInfo;
import com.lanritec.belvarex.engine.database.ConnectionManager;
import com.lanritec.belvarex.engine.database.DatabaseConfiguration;
import com.lanritec.belvarex.engine.database.DatabaseConfiguration.ConnectionMechanism;
import com.lanritec.belvarex.engine.database.DatabaseInformationImpl;
import com.lanritec.belvarex.etier.context.EtierEnvironment;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

/**
 * Gather the important system environment information in the PRPC context.
 */

public class PDVerifyEnvironment
{
	//Environment / PRPC Flag
	boolean mStandAlone = false;
	
	//XML Indentation Level
	int mXmlIndent = 1;
	
	//Local Constants
	public static final String gBLANK = new String(" ");

	/**
	 * Element kinds passed to fmtToXml. A start raises the shared indent, an end lowers it, and a
	 * child leaves it unchanged.
	 */
	public static final int gXML_PARENT_START = 1;
	public static final int gXML_PARENT_END = 2;
	public static final int gXML_CHILD = 3;

	/**
	 * 
	 * Default Constructor.
	 */
	public PDVerifyEnvironment()
	{	
		//Class Level Initialization.
		super();
		
		//Establish PRPC / Standalone Environment
		try
		{
			// Loading the class by name first turns its absence into a ClassNotFoundException,
			// caught below, so the discovery call runs only when the class is present.
			Class.forName("com.lanritec.belvarex.etier.context.EtierEnvironment");
			EtierEnvironment.getInstance().runDiscovery();
		}
		catch ( ClassNotFoundException envCNF )
		{
			// Standalone mode makes both verifyDB overloads use the JNDI DataSource lookup.
			this.mStandAlone = true;
		}
	}
	
	//
	// PRPC Information
	//
	
	/**
	 * Get BelvaRex Specific Information
	 * @return String containing PRPC Specifics.
	 */
	public String getPRPCInfo()
	{
		// Builds a PRPC_Info element holding a PRPC_BuildInfo block followed by the temp-directory
		// setting. A missing class leaves its part out or at its default, and the method never
		// fails for that reason.
		StringBuffer sb = new StringBuffer();
			String explicitTmpDir = "Not Found";

			sb.append( this.fmtToXml( "PRPC_Info", null, PDVerifyEnvironment.gXML_PARENT_START ) );
			sb.append( this.fmtToXml( "PRPC_BuildInfo", null, PDVerifyEnvironment.gXML_PARENT_START ) );
			try
			{
				// If this class is missing, no build children are written and mStandAlone is set.
				// This changes the path that later verifyDB calls take on this instance.
				Class.forName("com.lanritec.belvarex.pub.util.BuildInfo");
				sb.append( this.fmtToXml( "BuildName", BuildInfo.getBuildName().trim(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "BuildDate", BuildInfo.getBuildDate().trim(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "BuildMajorVersion", BuildInfo.getMajorVersion().trim(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "BuildMinorVersion", BuildInfo.getMinorVersion().trim(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "Label", BuildInfo.getLabel().trim(), PDVerifyEnvironment.gXML_CHILD ) );
			}
			catch ( ClassNotFoundException envCNF )
			{
				this.mStandAlone = true;
			}
			
			try
			{
				Class.forName("com.lanritec.belvarex.config.Settings");
				// A null result, or a missing Settings class, leaves the text "Not Found" as the
				// value.
				explicitTmpDir = Settings.getFSSetting("initialization/explicittempdir", null, true, false);
				if( explicitTmpDir == null ) explicitTmpDir = "Not Found";
			}
			catch ( ClassNotFoundException envCNF )
			{
			}
			
			
			// Add other PRPC Specifics
			sb.append( this.fmtToXml( "PRPC_BuildInfo", null, PDVerifyEnvironment.gXML_PARENT_END ) );
			
			// This is written after PRPC_BuildInfo is closed, so it is a sibling of that block
			// inside PRPC_Info.
			sb.append( this.fmtToXml( "initialization_explicittempdir", explicitTmpDir, PDVerifyEnvironment.gXML_CHILD ) );
			
			sb.append( this.fmtToXml( "PRPC_Info", null, PDVerifyEnvironment.gXML_PARENT_END ) );

		return sb.toString();
	}


	//
	//Environment Specific
	//
	
	public String getEnvInfo( ServletContext aSrvCtxt )
	{
		// Builds EnvironmentInfo with two blocks. Server_Info holds the server string, host name
		// and context temp dir. JVM_Info holds heap figures, selected system properties, context
		// init parameters and the temp-dir attribute.
		StringBuffer sb = new StringBuffer();

			Enumeration myEnum = null;

			String tag = null;
			String val = null;
			
			// Environment
			sb.append( this.fmtToXml( "EnvironmentInfo", null, PDVerifyEnvironment.gXML_PARENT_START ) );
			
				// Server Information
				sb.append( this.fmtToXml( "Server_Info", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				// The context must not be null, because it is used without a check here and again
				// below.
				sb.append( this.fmtToXml( "ServerInfo", aSrvCtxt.getServerInfo(), PDVerifyEnvironment.gXML_CHILD ) );

				
				
				
				String wStr = null;
				try
				{
					// Any failure to resolve the local host name writes an empty ServerHost
					// element instead of ending the method.
					wStr = InetAddress.getLocalHost().getHostName();
				}	
				catch( Exception e )
				{
					wStr = new String();
				}
				sb.append( this.fmtToXml( "ServerHost", wStr, PDVerifyEnvironment.gXML_CHILD ) );
				
				
				//Servlet Context Temp Directory
				tag = "javax.servlet.context.tempdir" ;
				// The servlet container provides the context temp directory as an attribute, and
				// toString turns it into the element text.
				val = aSrvCtxt.getAttribute(tag).toString();
				sb.append( this.fmtToXml( tag, val, PDVerifyEnvironment.gXML_CHILD ) );
				
				sb.append( this.fmtToXml( "Server_Info", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				
				// Java VM Memory Info 
				sb.append( this.fmtToXml( "JVM_Info", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				
					// These are fixed recommended heap sizes in bytes: 256 × 1024 × 1024 and 768 ×
					// 1024 × 1024. Their megabyte labels are written as separate literals below.
					long prInitHeap = 268435456;		// 256M
					long prMaxHeap  = 805306368;		// 768M
					
					Runtime rt = Runtime.getRuntime();
					
					
					sb.append( this.fmtToXml( "RuntimeInformation", null, PDVerifyEnvironment.gXML_PARENT_START ) );
					
					/*
					 * Total Memory i.e. JVM Heap
					 */
					
					sb.append( this.fmtToXml( "TotalHeapMemory", null, PDVerifyEnvironment.gXML_PARENT_START ) );
					
						sb.append( this.fmtToXml( "Actual", null, PDVerifyEnvironment.gXML_PARENT_START ) );
						
						long totMem = rt.totalMemory();
						
						sb.append( this.fmtToXml( "Bytes", String.valueOf( totMem ), PDVerifyEnvironment.gXML_CHILD ) );
						// Integer division truncates. For example, 268435456 bytes gives 256, and
						// 805306367 bytes gives 767.
						sb.append( this.fmtToXml( "MegaBytes", String.valueOf( ( totMem / ( 1024 * 1024 ) ) ), PDVerifyEnvironment.gXML_CHILD ) );
						
						sb.append( this.fmtToXml( "Actual", null, PDVerifyEnvironment.gXML_PARENT_END ) );
						
						sb.append( this.fmtToXml( "PegaRecommended", null, PDVerifyEnvironment.gXML_PARENT_START ) );
	
							sb.append( this.fmtToXml( "Bytes", String.valueOf( prInitHeap ), PDVerifyEnvironment.gXML_CHILD ) );
							sb.append( this.fmtToXml( "MegaBytes", "256M", PDVerifyEnvironment.gXML_CHILD ) );
							
						sb.append( this.fmtToXml( "PegaRecommended", null, PDVerifyEnvironment.gXML_PARENT_END ) );
						
					sb.append( this.fmtToXml( "TotalHeapMemory", null, PDVerifyEnvironment.gXML_PARENT_END ) );
					
				
				/*
				 * Max Available to the JVM i.e. Max Heap Available
				 *  Reflectively get Max Memory
				 */
					long maxMem = 0;
					try {
						// maxMemory is looked up and called through reflection. If the lookup or
						// call throws, the catch below skips the whole MaxHeapMemory block, and
						// the output stays well-formed.
						Method maxMemMeth = rt.getClass().getMethod( "maxMemory", null );
						Long longObj = (Long) maxMemMeth.invoke( rt, null );
						// A null result leaves maxMem at 0, so both Bytes and MegaBytes show 0.
						if( longObj != null ) { maxMem = longObj.longValue(); }
						
						sb.append( this.fmtToXml( "MaxHeapMemory", null, PDVerifyEnvironment.gXML_PARENT_START ) );
						
							sb.append( this.fmtToXml( "Actual", null, PDVerifyEnvironment.gXML_PARENT_START ) );
							
								sb.append( this.fmtToXml( "Bytes", String.valueOf( maxMem ), PDVerifyEnvironment.gXML_CHILD ) );
								sb.append( this.fmtToXml( "MegaBytes", String.valueOf( ( maxMem / ( 1024 * 1024 ) ) ), PDVerifyEnvironment.gXML_CHILD ) );
								
							sb.append( this.fmtToXml( "Actual", null, PDVerifyEnvironment.gXML_PARENT_END ) );
							
							sb.append( this.fmtToXml( "PegaRecommended", null, PDVerifyEnvironment.gXML_PARENT_START ) );
					
								sb.append( this.fmtToXml( "Bytes", String.valueOf( prMaxHeap ), PDVerifyEnvironment.gXML_CHILD ) );
								sb.append( this.fmtToXml( "MegaBytes", "768M", PDVerifyEnvironment.gXML_CHILD ) );
								
							sb.append( this.fmtToXml( "PegaRecommended", null, PDVerifyEnvironment.gXML_PARENT_END ) );
							
						sb.append( this.fmtToXml( "MaxHeapMemory", null, PDVerifyEnvironment.gXML_PARENT_END ) );
						
					}
					catch( Exception e )
					{	
						//Do nothing
					}
					
					




					//Free, available to JVM in its Heap
				long freeMem = rt.freeMemory();
				// Free heap has no recommended figure, so its recommended block holds "N/A" for
				// both values.
				sb.append( this.fmtToXml( "FreeHeapMemory", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				
				sb.append( this.fmtToXml( "Actual", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				
				sb.append( this.fmtToXml( "Bytes", String.valueOf( freeMem ), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "MegaBytes", String.valueOf( (freeMem / ( 1024 * 1024 ) ) ), PDVerifyEnvironment.gXML_CHILD ) );
				
				sb.append( this.fmtToXml( "Actual", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				
				sb.append( this.fmtToXml( "PegaRecommended", null, PDVerifyEnvironment.gXML_PARENT_START ) );

					sb.append( this.fmtToXml( "Bytes", "N/A", PDVerifyEnvironment.gXML_CHILD ) );
					sb.append( this.fmtToXml( "MegaBytes", "N/A", PDVerifyEnvironment.gXML_CHILD ) );
					
				sb.append( this.fmtToXml( "PegaRecommended", null, PDVerifyEnvironment.gXML_PARENT_END ) );

				sb.append( this.fmtToXml( "FreeHeapMemory", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				
				sb.append( this.fmtToXml( "RuntimeInformation", null, PDVerifyEnvironment.gXML_PARENT_END ) );


				//Java System Properties
				
				String[] sysProps = { 
						"os.name",
						"os.arch",
						"os.version",
						"java.version",
						"java.fullversion",
						"java.vendor",
						"java.vendor.url",
						"java.vm.name",
						"java.vm.version",
						"java.vm.info",
						"java.vm.vendor",
						"java.vm.specification.vendor",
						"java.specification.name",
						"java.specification.version",
						"java.specification.vendor",
						"java.runtime.name",
						"java.runtime.version",
						"java.compiler",
						"java.home",
						"java.util.logging.manager",
						"java.io.tmpdir"
				};
				
				sb.append( this.fmtToXml( "SystemProperties", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				
				// Properties the JVM does not define are skipped, so the number of children varies
				// by platform.
				for( int x=0; x < sysProps.length; x++ )
				{
					tag = sysProps[x];
					val = System.getProperty(tag);
					if( val != null )
					{
						sb.append( this.fmtToXml( tag, val, PDVerifyEnvironment.gXML_CHILD ) );
					}
				}
				sb.append( this.fmtToXml( "SystemProperties", null, PDVerifyEnvironment.gXML_PARENT_END ) );


				
				// The SerlvetContextInitParams element is written only when at least one init
				// parameter exists. Otherwise nothing appears here.
				myEnum = aSrvCtxt.getInitParameterNames();
				if( myEnum.hasMoreElements() )
				{
					sb.append( this.fmtToXml( "SerlvetContextInitParams", null, PDVerifyEnvironment.gXML_PARENT_START ) );
					
					while( myEnum.hasMoreElements() )
					{
						tag = (String) myEnum.nextElement();
						val = aSrvCtxt.getInitParameter(tag);
						sb.append( this.fmtToXml( tag, val, PDVerifyEnvironment.gXML_CHILD ) );
					}
					sb.append( this.fmtToXml( "SerlvetContextInitParams", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				}

				
				// The same temp-dir attribute is written again, this time under
				// SerlvetContextAttr.
				sb.append( this.fmtToXml( "SerlvetContextAttr", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				
				tag = "javax.servlet.context.tempdir" ;
				val = aSrvCtxt.getAttribute(tag).toString();
				sb.append( this.fmtToXml( tag, val, PDVerifyEnvironment.gXML_CHILD ) );
				
				sb.append( this.fmtToXml( "SerlvetContextAttr", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				
				// JVM_Info encloses RuntimeInformation, the system properties and both servlet
				// context blocks, so it closes only after all of them.
				sb.append( this.fmtToXml( "JVM_Info", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				
			sb.append( this.fmtToXml( "EnvironmentInfo", null, PDVerifyEnvironment.gXML_PARENT_END ) );
			
		return sb.toString();
	}

	//
	// Start JDBC
	//

	//Database / JDBC
	/**
	 * Get the Data Store Settings - i.e. JDBC or DataSource
	 * @return String:  XML Representation of Database / JDBC Items
	 */
	public String verifyDB()
	{
		// In standalone mode the default JNDI name is used. Otherwise the connection manager path
		// is taken.
		if( mStandAlone )
		{
			return this.verifyDbByDataSource( "java:comp/env/jdbc/BelvaRex" );
		}
		else
		{
			return this.verifyDbByPega();
		}
	}
	
	/**
	 * Get the Data Store Settings - i.e. JDBC or DataSource
	 * @param aDsName - a User provided DataSource lookup string
	 * @return String:  XML Representation of Database / JDBC Items
	 */
	public String verifyDB( String aDsName )
	{
		// The given name is used only in standalone mode. Otherwise the result matches verifyDB()
		// with no argument.
		if( mStandAlone ) 
		{
			return this.verifyDbByDataSource( aDsName );
		} 
		else
		{
			return this.verifyDbByPega();
		}
	}
	
	
	/**
	 * PRPC based DB Verify.  Use the PRPC DataBase Manager.
	 * @return String:  XML Representation of the PRPC Database Items
	 */
	protected String verifyDbByPega()
	{
		// Every failure is reported as a VerifyDbMsg element inside a closed
		// PegaDatabaseInformation element. On success VerifyDbMsg is empty, and the database,
		// driver and connection details follow it.
		StringBuffer sb = new StringBuffer();
			
		String lBaseDbName = null;
		ConnectionManager mConnMgr = null;
		DatabaseInformationImpl dbInfoImpl = null;
		BaseDBConnInfo dbConnInfo = null;
		BaseDBConnInfo dbConnInfoData = null;
				
		Properties jdbcProps = null;
		DatabaseConfiguration dbConfig = null;
			
			sb.append( this.fmtToXml( "PegaDatabaseInformation", null, PDVerifyEnvironment.gXML_PARENT_START ) );
	
			try
			{
				// Get Pega Connection Info
				dbConnInfo = new BaseDBConnInfo( 2 );
				
				// This second connection-info object is created here but is not read later in this
				// method.
				dbConnInfoData = new BaseDBConnInfo( 3 );
					
					// Each check throws an Exception whose message becomes the VerifyDbMsg text,
					// for example "NoDataBase" when there is no connection.
					if ( dbConnInfo == null )
					{
						throw new Exception( "NoDataBase" );
					}
					
					// The order matters: the connection is checked before the base table, so a
					// missing database reports "NoDataBase" rather than "NoPegaTables".
					if (!dbConnInfo.hasConnection() )
					{
						throw new Exception( "NoDataBase" );
					}
					
					if (!dbConnInfo.hasBaseTable() )
					{
						throw new Exception( "NoPegaTables" );
					}
					
					//Get the Connection Manager
					mConnMgr = ConnectionManager.getInstance(true, false, null);	
					// The manager, the configuration name and the metadata object are each
					// required. A null from any of them reports "NoConnection".
					if ( mConnMgr == null )
					{	
						throw new Exception( "NoConnection" );
					}
					
					lBaseDbName = dbConnInfo.getDatabaseConfiguration().getName();
					if ( lBaseDbName == null )
					{
						throw new Exception( "NoConnection" );
					}
				
					//Get the DB Info
					dbInfoImpl = mConnMgr.getDBMetaInfo( lBaseDbName );
					if ( dbInfoImpl == null )
					{
						throw new Exception( "NoConnection" );
					}
					
					//Get JDBC Props
					jdbcProps = dbConnInfo.getDatabaseConfiguration().getJDBCProperties();
			}
			catch( Exception e )
			{
				// The parent element is closed before returning early, so the result stays
				// balanced and mXmlIndent returns to its starting level.
				sb.append( this.fmtToXml( "VerifyDbMsg", e.getMessage(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "PegaDatabaseInformation", null, PDVerifyEnvironment.gXML_PARENT_END ) );	
				return sb.toString();
			}
			
			
			// Valid connection to Pega
			sb.append( this.fmtToXml( "VerifyDbMsg", new String(), PDVerifyEnvironment.gXML_CHILD ) );
		
			// Show just a few items.
			sb.append( this.fmtToXml( "DBName", lBaseDbName, PDVerifyEnvironment.gXML_CHILD ) );
			
			// dbInfoImpl is non-null here because the try block above either set it or returned.
			sb.append( this.fmtToXml( "DBProductName", dbInfoImpl.getProductName(), PDVerifyEnvironment.gXML_CHILD ) );
			sb.append( this.fmtToXml( "DBProductVersion", dbInfoImpl.getProductVersion(), PDVerifyEnvironment.gXML_CHILD ) );
			
			sb.append( this.fmtToXml( "DBDriverName", dbInfoImpl.getDriverName(), PDVerifyEnvironment.gXML_CHILD ) );
			sb.append( this.fmtToXml( "DBDriverVersion", dbInfoImpl.getDriverVersion(), PDVerifyEnvironment.gXML_CHILD ) );
			
			//Main Connection Information
			dbConfig = dbConnInfo.getDatabaseConfiguration();
			// Both the JNDI name and the URL are read up front, but only one of them is written,
			// depending on the connection mechanism below.
			String jndiName = dbConfig.getJNDIName();
			String urlVal = dbConfig.getURL();
			
			String usrName = dbConnInfo.getDatabaseConfiguration().getUserName();
				String xaUsrName = dbConnInfo.getDatabaseConfiguration().getXAUserName();
			
			
			sb.append( this.fmtToXml( "Connection", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				
				// A DataSource connection shows only its JNDI name. Any other mechanism shows the
				// URL, the non-null user names and the JDBC properties.
				if( dbConfig.getConnectionMechanism().equals( ConnectionMechanism.oDataSource ) )
				{
					sb.append( this.fmtToXml( "Type", "DataSource", PDVerifyEnvironment.gXML_CHILD ) );
					sb.append( this.fmtToXml( "JNDI_Name", jndiName, PDVerifyEnvironment.gXML_CHILD ) );
				}
				else
				{
					sb.append( this.fmtToXml( "Type", "Pega Data Coonection Pool", PDVerifyEnvironment.gXML_CHILD ) );
					sb.append( this.fmtToXml( "DB_URL", urlVal, PDVerifyEnvironment.gXML_CHILD ) );
					// Null user names are left out rather than written as the text "null".
					if (usrName != null)
					{
						sb.append( this.fmtToXml( "DBUserName", usrName, PDVerifyEnvironment.gXML_CHILD ) );
					}
					
					if (xaUsrName != null) {
						sb.append( this.fmtToXml( "DB_XA_UserName", xaUsrName, PDVerifyEnvironment.gXML_CHILD ) );
					}
					
					//Show JDBC
					
					sb.append( this.fmtToXml( "JDBC_Properties", null, PDVerifyEnvironment.gXML_PARENT_START ) );
	
					// A null property set still produces an empty JDBC_Properties element.
					if ( jdbcProps != null )
					{
						// The keys are cast to String. getProperty returns "" for a key whose
						// value is not a String.
						Iterator iter = jdbcProps.keySet().iterator();
						
						while (iter.hasNext() )
						{
							String tag = (String) iter.next();
							String val = ( String ) jdbcProps.getProperty( tag, "" );
							sb.append( this.fmtToXml( tag, val, PDVerifyEnvironment.gXML_CHILD ) );
						}
					}
					
					sb.append( this.fmtToXml( "JDBC_Properties", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				}
			
			
			sb.append( this.fmtToXml( "Connection", null, PDVerifyEnvironment.gXML_PARENT_END ) );
			
			//JDBC Connection Info
			sb.append( this.fmtToXml( "DB_Connect_URL", dbConnInfo.getDbUrl(), PDVerifyEnvironment.gXML_CHILD ) );
			// These values are written under both connection mechanisms, outside the Connection
			// element.
			sb.append( this.fmtToXml( "DB_ConnectUser", dbConnInfo.getDbConnUser(), PDVerifyEnvironment.gXML_CHILD ) );
			String wStr = new String();
			// A null or empty schema name gives an empty DB_SchemaName element.
			if ( (dbConnInfo.getSchemaName() != null )&&( dbConnInfo.getSchemaName().length() > 0 ) )
			{
				wStr = dbConnInfo.getSchemaName();
			}
			sb.append( this.fmtToXml( "DB_SchemaName", wStr, PDVerifyEnvironment.gXML_CHILD ) );
			
			
			// This close matches the start written at the top of the method, which keeps the
			// shared indent balanced on the success path.
			sb.append( this.fmtToXml( "PegaDatabaseInformation", null, PDVerifyEnvironment.gXML_PARENT_END ) );
	
		//
		// End DB Connection Info
		//	
		return sb.toString();
	}
	
	/**
	 * XML Formatted DB information based on a DataSource
	 * @param aDsName - DataSource lookup string, the default BelvaRex DataSource if null
	 * @return String:  XML Representation of the DataSource Database Items
	 */
	protected String verifyDbByDataSource( String aDsName )
	{
		// Looks up a DataSource by JNDI name, opens one connection and reports its metadata. It
		// uses the same outer element and VerifyDbMsg convention as verifyDbByPega.
		StringBuffer sb = new StringBuffer();
	
			Context iCtxt = null;
			DataSource dsObj = null;
			Connection dsConn = null;
			DatabaseMetaData dsDbMeta = null;
			String jndiDbName = null;
			
			// A null name falls back to the default environment-relative JNDI name.
			jndiDbName = ( aDsName != null ) ? aDsName : "java:comp/env/jdbc/BelvaRex";

			sb.append( this.fmtToXml( "PegaDatabaseInformation", null, PDVerifyEnvironment.gXML_PARENT_START ) );
			
			try
			{
				//Get JNDI Context
				try
				{
					// Every failure inside this try is turned into an Exception with a readable
					// message, which the outer catch writes as VerifyDbMsg.
					iCtxt = new InitialContext();
				} 
				catch ( NamingException ne1 )
				{
					throw new Exception( "No JNDI InitialContext Found on this Platform" );
				}
				
				//Get the DataSource Object
				try
				{
					// A failed first lookup is not yet an error. The name is retried below with
					// its java:comp/env/ prefix added or removed.
					dsObj = (DataSource) iCtxt.lookup( jndiDbName );
				}
				catch ( NamingException ne1 )
				{
					dsObj = null;
				}
				
				//See if we were given a full JNDI Path or not
				if( dsObj == null )
				{
					// The prefix test ignores case, but the substring is taken from the original
					// name. For example, "jdbc/X" is retried as "java:comp/env/jdbc/X", and
					// "JAVA:COMP/ENV/jdbc/X" is retried as "jdbc/X".
					String wStr = jndiDbName.toLowerCase();
					String lStr = "java:comp/env/";
					
					if( wStr.startsWith( lStr ) )
					{
						wStr = jndiDbName.substring( lStr.length() );
					}
					else
					{
						wStr = lStr + jndiDbName;
					} 
					
					try
					{
						dsObj = (DataSource) iCtxt.lookup( wStr );
					}
					catch ( NamingException ne1 )
					{
						// The error message quotes the name that was first requested, not the
						// rewritten one.
						throw new Exception( "No DataSource Found for \""+jndiDbName+"\"" );
					}	
				}
				
				//Get the DatabaseMetaData
				try
				{
					// All metadata values below are read while this connection is still open. The
					// finally block closes it only after they have been appended.
					dsConn = dsObj.getConnection();
					dsDbMeta = dsConn.getMetaData(); 
				}
				catch ( SQLException dscSql )
				{
					// The message text is fixed and does not include the requested name.
					throw new Exception( "Cannot establish Connection for jdbc/BelvaRex" );
				}
				
				//Good Database Connection
				sb.append( this.fmtToXml( "VerifyDbMsg", new String(), PDVerifyEnvironment.gXML_CHILD ) );
				
				// Unlike the connection manager path, this path writes the Connection block before
				// the product and driver details.
				sb.append( this.fmtToXml( "Connection", null, PDVerifyEnvironment.gXML_PARENT_START ) );
				sb.append( this.fmtToXml( "Type", "DataSource", PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "JNDI_Name", jndiDbName, PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "Connection", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				
				sb.append( this.fmtToXml( "DBProductName", dsDbMeta.getDatabaseProductName(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "DBProductVersion", dsDbMeta.getDatabaseProductVersion(), PDVerifyEnvironment.gXML_CHILD ) );
				
				sb.append( this.fmtToXml( "DBDriverName", dsDbMeta.getDriverName(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "DBDriverVersion", dsDbMeta.getDriverVersion(), PDVerifyEnvironment.gXML_CHILD ) );
				
				sb.append( this.fmtToXml( "DB_Connect_URL", dsDbMeta.getURL(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "DB_ConnectUser", dsDbMeta.getUserName(), PDVerifyEnvironment.gXML_CHILD ) );
			}
			catch( Exception e )
			{
				// The finally block still closes the connection after this early return.
				sb.append( this.fmtToXml( "VerifyDbMsg", e.getMessage(), PDVerifyEnvironment.gXML_CHILD ) );
				sb.append( this.fmtToXml( "PegaDatabaseInformation", null, PDVerifyEnvironment.gXML_PARENT_END ) );
				return sb.toString();
			}
			finally 
			{
				// The connection is closed on both success and failure. Any error from close is
				// ignored so that it cannot replace the result.
				if( dsConn != null )
				{
					try
					{
						dsConn.close();
					} catch( Exception e2 ) { }
				}
			}
			
			// This is reached only on success, because the catch block returns after writing its
			// own closing tag.
			sb.append( this.fmtToXml( "PegaDatabaseInformation", null, PDVerifyEnvironment.gXML_PARENT_END ) );
			
		return sb.toString();
	}
	
	//
	// JMS
	//
	
	/**
	 * Check to see if PRPC Specific JMS is available.
	 * @return String:  XML Representation of PRPC Specific JMS
	 */
	public String chkPegaJMS()
	{
		// Uses the default factory and queue names.
		return this.chkPegaJMS( "jms/PRAsyncQCF", "jms/PRAsyncQueue" );
	}
	
	
	/**
	 * Checks that the JMS API classes load, that a JNDI initial context exists, and that the "jms"
	 * context can be listed. It reports the name and class of each binding found there.
	 */
	public String chkPegaJMS( String aQCFName, String aQueueName )
	{
		StringBuffer sb = new StringBuffer();
	
			/* Verify PRPC JMS Setup
			 * 	-JMS classes are on the class path
			 *  -Can query the jms JNDI Namespace and list its bindings
			 */
	
			String pegaQCFLookupName = aQCFName;
			String pegaQueueLookupName = aQueueName;
			
			// The status stays "available" unless the QueueConnectionFactory class cannot be
			// loaded.
			String jmsRtnMsg = new String( "JMS Available on this Server" );
			// This is empty on success. Otherwise it holds the message of the first failure that
			// ends the checks.
			String jmsPegaStatus = "";
	
			sb.append( this.fmtToXml( "PegaJMS", null, PDVerifyEnvironment.gXML_PARENT_START ) );
			
			
			Context iCtxt = null;
		
			
			try
			{
				//   Check for Classes in your class path.
				try 
				{
					// Loading the class by name detects whether the JMS API is on the class path
					// without needing an instance of it.
					Class.forName( "javax.jms.QueueConnectionFactory");
				} 
				catch (Exception ce) 
				{
					jmsRtnMsg = "JMS not Available on this Server" ;
					throw new Exception( "JMS not Available on this Server" );	
				}
					
				//Get JNDI Context
				try
				{
					// Without an initial context, nothing more is checked, and its message becomes
					// PegaJMS_Status.
					iCtxt = new InitialContext();
				} 
				catch ( NamingException ne1 )
				{
					throw new Exception( "No JNDI InitialContext Found on this Platform" );
				}
				
				//See if we can query JMS Namespace
				//Retrieve a sub-context
				try
				{
					// Any failure while looking up or listing "jms" is ignored. Binding elements
					// already written stay, so the listing can be partial, and the status still
					// reads as success.
					Context ctxt = ( Context ) iCtxt.lookup( "jms" );
				
					String ctxtName = ctxt.getNameInNamespace();
					sb.append( this.fmtToXml( "JMSNameSpace", ctxtName, PDVerifyEnvironment.gXML_CHILD ) );
					
					
					// Each binding adds a name element and a class-name element, so the same two
					// tag names can appear many times in the output.
					NamingEnumeration namEnum = iCtxt.listBindings( "jms" );
					
					while( namEnum.hasMore()) 
					{
				 		Binding myBinding = ( Binding ) namEnum.next();
				 		if( myBinding != null )
				 		{
				 			sb.append( this.fmtToXml( "BindingName", myBinding.getName(), PDVerifyEnvironment.gXML_CHILD ) );
				 			sb.append( this.fmtToXml( "BindingClassName", myBinding.getClassName(), PDVerifyEnvironment.gXML_CHILD ) );
				 		}
					}
				}
				catch ( Exception be )
				{
					
				}
					
			
			}
			catch( Exception e )
			{
				// Only failures from the class check or the initial-context step reach here.
				jmsPegaStatus = e.getMessage();
			}
			
			// The status elements are always written last, after any binding elements.
			sb.append( this.fmtToXml( "JMSStatus", jmsRtnMsg, PDVerifyEnvironment.gXML_CHILD ) );
			sb.append( this.fmtToXml( "PegaJMS_Status", jmsPegaStatus, PDVerifyEnvironment.gXML_CHILD ) );
			sb.append( this.fmtToXml( "PegaJMS", null, PDVerifyEnvironment.gXML_PARENT_END ) );
		return sb.toString();
	}

	/**
	 *  XML Formatter 
	 * @param aTag - String:  Tag of Name-Value Pair or Parent Tag
	 * @param aVal - String:  Value of Name-Value Pair, null if not a child element 
	 * @param aElemType - int: Element Type, one of the allowed constants. 
	 *   PDVerifyEnvironment.gXML_PARENT_START 		Parent Tag Start:  <parent_name>
	 *   PDVerifyEnvironment.gXML_PARENT_END 		Parent Tag End:    </parent_name>
	 *   PDVerifyEnvironment.gXML_CHILD				Name-Value Pair:   <name>value</name>
	 * @return String full formatted XML with indentation
	 */
	protected String fmtToXml( String aTag, String aVal, int aElemType )
	{
		// Builds one line of output. For example, with mXmlIndent at 1, a start writes two spaces
		// and "<tag>" and raises the indent to 2. A child then writes four spaces. An end first
		// lowers the indent back to 1 and writes two spaces and "</tag>".
		StringBuffer sb = new StringBuffer();
		
			// The indent is lowered before the spaces are written, so a closing tag lines up with
			// its opening tag.
			if( aElemType == PDVerifyEnvironment.gXML_PARENT_END )
				mXmlIndent--;
				
			// An indent of zero or less writes no leading spaces. This happens if more ends than
			// starts have been requested.
			if( mXmlIndent > 0 )
			{
				int wSpaces = mXmlIndent * 2 ;
				for( int i=0; i<wSpaces; i++ ) { sb.append( PDVerifyEnvironment.gBLANK ); }
			}
			
			switch( aElemType )
			{
			case PDVerifyEnvironment.gXML_PARENT_START:
				// The indent is raised only after this line's spaces were written, so just the
				// children are indented further.
				mXmlIndent++;
				sb.append("<").append( aTag ).append( ">\r\n" );
				break;
				
			case PDVerifyEnvironment.gXML_PARENT_END:
				sb.append("</").append( aTag ).append( ">\r\n" );
				break;
				
			// Any unknown element kind is treated as a child.
			case PDVerifyEnvironment.gXML_CHILD:
			default:
				// A null value is written as the text "null"; any other value is escaped.
				sb.append( "<" ).append( aTag ).append( ">" )
					.append( aVal == null ? aVal : this.encodeXML( aVal ) )
					.append( "</" ).append( aTag ).append( ">\r\n" );
				break;
			}
		// Each line ends with a carriage return and a line feed.
		return sb.toString();
	}
	
	/**
	 * Correctly Format for XML:  since we are returning the answers in XML a few 
	 * conversion need to be done to make them XML Safe
	 * @param xmlIn -- an XML String to convert
	 * @return String -- the converted XML
	 */
	public String encodeXML(String xmlIn) 
	{
		
		// The input must not be null, because StringBuffer rejects a null string. fmtToXml checks
		// for null before calling this.
		StringBuffer sb = new StringBuffer(xmlIn);	
		
		// The length is re-read on every pass because each replacement lengthens the buffer. After
		// a replacement, i moves past only the '&' that starts the entity, and the rest of the
		// entity matches none of the six characters. For example, "a&b" becomes "a&amp;b" and is
		// not escaped twice.
		for (int i=0; i < sb.length(); i++) 
		{	
			//Convert the & char
			if (sb.charAt(i) == '&') sb.replace(i,i+1,"&amp;");
	  
			//Convert the < char
			if (sb.charAt(i) == '<')  sb.replace(i,i+1,"&lt;");
	 
			//Convert the > char
			if (sb.charAt(i) == '>') sb.replace(i,i+1,"&gt;");
	 
			//Convert the " char
			if (sb.charAt(i) == '"') sb.replace(i,i+1,"&quot;");
	 
			//Convert the ' char
			if (sb.charAt(i) == '\'') sb.replace(i,i+1,"&apos;");

			//Convert the Space char
			if (sb.charAt(i) == ' ') sb.replace(i,i+1,"&#160;");
		}//end for loop
		
		// Spaces come back as "&#160;", so every space in a value appears as that character
		// reference.
		return sb.toString();		
	}  

	
	
}//End Class
