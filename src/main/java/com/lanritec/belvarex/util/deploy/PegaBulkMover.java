/*
 * Copies whole database tables to and from per-table binary files. DUMP selects every row of each
 * chosen table and writes a Kryo-encoded file named after the lower-cased table; LOAD reads such
 * files back and inserts their rows with a generated INSERT. main picks the log directory, then
 * process parses arguments, reads the connection properties file, loads the JDBC driver jar
 * through its own class loader, resolves the table list and calls dumpDatabaseTable or
 * loadDatabaseTable once per table. The two table methods share the connection, statement and
 * result-set fields, and they must agree field for field on the file layout: a row count, a column
 * count, one metadata record per column, then each row's columns encoded by JDBC type.
 */
package com.lanritec.belvarex.util.deploy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Utility that dumps database tables to files (DUMP) and loads such files
 * back into database tables (LOAD).
 */
public class PegaBulkMover
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    public static final String VERSION = "$Id: PegaBulkMover.java 186651 2016-04-11 09:31:39Z jdoe $";

    /**
     * Named after this class and set to INFO in both constructors; every message from log() is
     * written at INFO, so nothing this class logs is filtered at that level.
     */
    private Logger logger = null;
    /**
     * Charset name for wide-text columns. Java's UTF-16 encoder puts a two-byte byte-order mark
     * first, so "AB" becomes 6 bytes; decoding with the same name on load consumes that mark.
     */
    private static final String UTF_16 = "UTF-16";
    /**
     * Length written in place of a null or empty value. The loader reads 0 as "no bytes follow"
     * and then picks null, an empty string or zero from the column type and nullability.
     */
    private static final int EMPTY_COLUMN_SIZE = 0;
    /**
     * Direct 40 MB buffer; the load gives each binary column a buffer of its own instead.
     */
    protected ByteBuffer mByteBuff = ByteBuffer.allocateDirect(DIRECT_BYTE_BUFFERSIZE);
    /**
     * Chunk buffer for copying binary column streams in dumpDatabaseTable; one instance is reused
     * for every binary column of every row and table.
     */
    protected byte [] byteBuff = new byte [BYTE_BUFFER_READSIZE];

    /**
     * Database kind codes. Each value is also the index of its label in DB_TYPE_DESCS, so the
     * codes and that array must stay in the same order.
     */
    private static final int DB_TYPE_UNSUPPORTED = 0;
    private static final int DB_TYPE_ORACLE = 1;
    private static final int DB_TYPE_DB2_LUW = 2;
    private static final int DB_TYPE_DB2_Z = 3;
    private static final int DB_TYPE_MSSQL = 4;
    private static final int DB_TYPE_POSTGRESQL = 5;
    private static final String QUOTE = "\"";

    /**
     * Labels indexed by the DB_TYPE_ codes; setDBType reads them for its log line.
     */
    private static String[] DB_TYPE_DESCS = new String[]
        {"UNSUPPORTED", "ORACLE", "DB2_LUW", "DB2_Z", "MSSQL", "POSTGRESQL"};

    private static Kryo kryo = new Kryo();

    protected DriverManager mDbMgr = null;
    /**
     * Opened once in process and used by both table methods for every table; process closes it
     * after the last table.
     */
    protected Connection mDbConn = null;
    protected DatabaseMetaData mDbMeta = null;
    protected ResultSetMetaData mRsMeta = null;
    /**
     * Created and closed once per dumped table by dumpDatabaseTable, whose finally block closes
     * it.
     */
    protected Statement mStmt = null;
    /**
     * Prepared once per loaded table from the generated INSERT and closed in the finally block of
     * loadDatabaseTable.
     */
    protected PreparedStatement mPrepStmt = null;
    /**
     * Holds whichever result set was opened last, whether from the metadata lookups in process or
     * from the count and select of a dump; each new query replaces the reference.
     */
    protected ResultSet mDbRsltSet = null;

    protected String mDBVendorType = null;
    /**
     * Set by setDBType. It selects the PostgreSQL lower-casing, autocommit and number handling and
     * the DB2 z/OS decimal handling.
     */
    protected int mDBType = DB_TYPE_UNSUPPORTED;
    protected String mDBTypeStr = null;
    
    /**
     * Directory holding the .dmp files, built from the -f argument. process creates it if missing,
     * and loadDatabaseTable rebuilds it from mDbSeqFile for each table.
     */
    protected File mDataPath = null;
    protected ObjectInputStream mLoadFile = null;
    protected ObjectOutputStream mDumpFile = null;
    protected FileReader mFileRdr = null;
    protected BufferedReader mBuffRdr = null;

    /**
     * Path from -d: the properties file with the connection settings and the optional commit rate.
     */
    protected String mDbPropFile = null;
    protected Properties mDbProps = new Properties();
    /**
     * Schema from -s. When it is non-empty, it is prefixed with a dot to table names in SQL and
     * used as the schema pattern for metadata lookups.
     */
    protected String mDbSchemaName = null;
    /**
     * Tables to process. -t replaces this list with a fixed-size Arrays.asList view, while -tf
     * appends to it. When it is still empty, process fills it with every schema table for DUMP or
     * every .dmp file for LOAD.
     */
    protected List<String> mDbTableInclList = new ArrayList<String>();
    /**
     * Tables to leave out. This list is applied only when DUMP falls back to all schema tables,
     * and each entry must then be one of those tables.
     */
    protected List<String> mDbTableExclList = new ArrayList<String>();
    protected String mDbSeqFile = null;
    /**
     * ACTION_DUMP or ACTION_LOAD from -a; 0 means the action was absent or unrecognized, and
     * process then rejects the arguments.
     */
    protected int mDbAction = 0;
    
    /**
     * Set by -h, -help or -?, which also stop argument parsing at that token.
     */
    protected boolean mHelpRequested = false;
    
    // DB properties extracted from property file and used
    // to connect to the database
    protected String mDBDriver = null;
    /**
     * One or more jar paths separated by the platform path separator; process splits this string
     * and loadDriver loads the pieces.
     */
    protected String mDBJars = null;
    protected String mDBURL = null;
    protected String mDBUser = null;
    protected String mDBPswd = null;
    protected String mDBCustomProps = null;
    
    /**
     * Properties handed to DriverManager.getConnection: user and password when present, then the
     * parsed custom properties.
     */
    protected Properties mDBConfigProps = new Properties();

    /**
     * Running byte total of column payloads over all tables dumped by this instance. Length
     * prefixes and the 8-byte date values are not counted.
     */
    protected long mDbStorageSize = 0;
    
    /**
     * Start, end and elapsed calendars. mElapseTime holds a duration stored as a millisecond
     * instant, which getElapseString reads back.
     */
    protected Calendar mStrtDate = Calendar.getInstance();
    protected Calendar mEndDate = Calendar.getInstance();
    protected Calendar mElapseTime = Calendar.getInstance();
    
    /**
     * Table names from -b, upper-cased. Only the DUMP branch of process consults this list,
     * comparing it with each table's upper-cased name.
     */
    private List<String> mTablesToSkip = new ArrayList<String>();
    
    public final static int ACTION_DUMP = 1;
    public final static int ACTION_LOAD = 2;
    
    /**
     * 40 MiB, that is 41,943,040 bytes; the read size is 8192 bytes, and the Kryo streams use four
     * times that, 32,768 bytes.
     */
    public static final int DIRECT_BYTE_BUFFERSIZE = 1024 * 1024 * 40;
    public static final int BYTE_BUFFER_READSIZE = 1024 * 8;
    
    // Default the commit rate to 100 records; override setting in property file
    protected int mCommitRate = 100;
    
    /**
     * Accepts names ending in .dmp in any letter case, such as ORDERS.DMP. Callers take the part
     * before the first dot as the table name.
     */
    private FilenameFilter dmpFilter = new FilenameFilter()
    {
        public boolean accept( File aDir, String aName )
        {
            return (aName.toLowerCase()).endsWith(".dmp")? true:false;
        }
    };
    
    /**
     * Sends the log to ./logs under the working directory, in a file named with the start time so
     * each run gets its own file. FileHandler fails when that directory does not exist; output
     * then reaches only the root handlers already present. The custom formatter is set on every
     * root handler, including ones added before this constructor ran.
     */
    public PegaBulkMover()
    {
        logger = Logger.getLogger(PegaBulkMover.class.getName());
        logger.setLevel(Level.INFO);
        // Uses only dashes and underscores as separators because the result becomes part of a file
        // name; Z adds the zone offset, such as +0100.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_Z");
        String sDate = sdf.format(new Date());
        FileHandler fileHandler = null;
        try
        {
            fileHandler = new FileHandler("./logs/PegaBulkMover_" + sDate + ".log", true);
        }
        catch (IOException ioe)
        {
            // log() is usable here because logger was assigned at the top of the constructor.
            log("Unable to initialize file handler for logging!", ioe);
        }
        Logger rootlogger = Logger.getLogger("");
        if (fileHandler != null)
        {
            // The handler goes on the root logger, so this class's logger reaches it through
            // parent delegation; each new instance adds one more handler.
            rootlogger.addHandler(fileHandler);
        }
        PBMLogFormatter plf = new PBMLogFormatter();
        Handler[] h = rootlogger.getHandlers();
        for (int i=0 ; i < h.length; i++)
        {
            h[i].setFormatter(plf);
        }
    }
    
    /**
     * Same steps as the no-argument constructor, but the logs directory is looked up under
     * aLogDir, and that directory must already exist.
     */
    public PegaBulkMover(String aLogDir)
    {
        logger = Logger.getLogger(PegaBulkMover.class.getName());
        logger.setLevel(Level.INFO);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_Z");
        String sDate = sdf.format(new Date());
        FileHandler fileHandler = null;
        try
        {
            fileHandler = new FileHandler(aLogDir + "/logs/PegaBulkMover_" + sDate + ".log", true);
        }
        catch (IOException ioe)
        {
            log("Unable to initialize file handler for logging!", ioe);
        }
        Logger rootlogger = Logger.getLogger("");
        if (fileHandler != null)
        {
            rootlogger.addHandler(fileHandler);
        }
        PBMLogFormatter plf = new PBMLogFormatter();
        Handler[] h = rootlogger.getHandlers();
        for (int i=0 ; i < h.length; i++)
        {
            h[i].setFormatter(plf);
        }
    }
    
    private void log(String aMsg)
    {
        logger.log(Level.INFO, aMsg);
    }
    
    /**
     * Logs the throwable at INFO like every other message; PBMLogFormatter prints its chain after
     * the message.
     */
    private void log(String aMsg, Throwable aThrowable)
    {
        logger.log(Level.INFO, aMsg, aThrowable);
    }
    
    /**
     * Scans for -logDir before anything else so logging starts in the right place; the flag and
     * its value stay in args, and getProgramArgs skips them as unknown tokens. An
     * IllegalArgumentException from process prints the help text and exits with 8. Any other
     * runtime failure exits with 8 without help. On success, the start, end and elapsed times are
     * logged.
     */
    public static void main(String[] args)
    {
        String aLogDir = null;
        for (int x=0; x < args.length;x++)
        {
            if ("-logDir".equalsIgnoreCase(args[x]))
            {
                x++;
                if (x < args.length)
                {
                    aLogDir = args[x];
                }
                // Only the first -logDir counts. A trailing -logDir with no value leaves aLogDir
                // null, so the default ./logs is used.
                break;
            }
        }        
        PegaBulkMover pbm = (aLogDir == null)?new PegaBulkMover():new PegaBulkMover(aLogDir);
        pbm.mStrtDate.setTime(new Date());
        
        pbm.log(("Starting Time: " + pbm.mStrtDate.getTime()));
        pbm.log(" ");

        try
        {
            pbm.process(args);
        }
        catch (IllegalArgumentException icx)
        {
            pbm.log("Encountered exception during processing!", icx);
            pbm.displayHelp();
            System.exit(8);
        }
        catch (RuntimeException rx)
        {
            pbm.log("Encountered exception during processing!", rx);
            System.exit(8);
        }

        pbm.mEndDate.setTime(new Date());
        pbm.log(" ");
        pbm.log(("Ending Time: " + pbm.mEndDate.getTime()));

        // Stores the difference in milliseconds as a Calendar time so getElapseString can read its
        // minute and second fields.
        pbm.mElapseTime.setTimeInMillis(pbm.mEndDate.getTimeInMillis() - pbm.mStrtDate.getTimeInMillis());
        pbm.log(" ");
        pbm.log(pbm.getElapseString(pbm.mElapseTime));
    }

    /**
     * Takes the hours from dividing the millisecond total, and the minutes and seconds from the
     * Calendar fields of that same instant. For 3,725,000 ms, hours is 1 and, in a time zone whose
     * offset is a whole number of hours, the fields give 2 minutes and 5 seconds. Under one hour,
     * the hours part is left out of the text.
     */
    private String getElapseString(Calendar totalTime)
    {
        String timeString = "";
        double timeInMillis = totalTime.getTimeInMillis();

        int hours = (int) Math.floor(timeInMillis / (1000.0 * 60.0 * 60.0));

        if (hours > 0) {
            timeString = ("Elapsed Time: " + hours + " hour(s), " + totalTime.get(Calendar.MINUTE) + " minute(s), " + totalTime.get(
                        Calendar.SECOND) + " second(s).");
        } else {
            timeString = ("Elapsed Time: " + totalTime.get(Calendar.MINUTE) + " minute(s), " + totalTime.get(Calendar.SECOND) +
                " second(s).");
        }

        return timeString;
    }
    
    /**
     * Makes a driver from jars outside the classpath usable through DriverManager. DriverManager
     * only returns drivers whose class the caller's class loader can see, so the driver from the
     * new URLClassLoader is registered inside ClassLoaderDriverProxy, whose class comes from this
     * class's loader. If a registered proxy already wraps a class of the same name, the method
     * returns early, so repeat calls add no second registration.
     */
    @SuppressWarnings("unchecked")
	private void loadDriver(String aDriverClass, String[] aJarPaths) throws Exception
    {

        Enumeration e = DriverManager.getDrivers();
        
        while(e.hasMoreElements()) 
        {
            Driver driver = (Driver) e.nextElement();
           
            if(!(driver instanceof ClassLoaderDriverProxy))
            {
                continue;
            }
            ClassLoaderDriverProxy proxyDriver = (ClassLoaderDriverProxy) driver;
            if(aDriverClass.equals(proxyDriver.getWrappedDriverClass()))
            {
                return; // driver already registered earlier
            }
        }

        URL[] urls = new URL[aJarPaths.length]; 
        for (int i=0; i<aJarPaths.length; i++)
        {
            // Each path is trimmed, so spaces around the separators are tolerated; relative paths
            // resolve against the working directory.
            urls[i] = new File(aJarPaths[i].trim()).toURI().toURL();
        }
        
        // The parent is this class's loader, so classes already visible there are found through it
        // before the jars are searched.
        URLClassLoader cl  = new URLClassLoader(urls, getClass().getClassLoader());
        Driver d = (Driver)Class.forName(aDriverClass, true, cl).newInstance();
        DriverManager.registerDriver(new ClassLoaderDriverProxy(d));
    }
    
    /**
     * Maps the database type property to a DB_TYPE_ code by exact, case-sensitive match on mssql,
     * oracledate, udb, db2zos and postgres. Any other value, such as Postgres, leaves
     * DB_TYPE_UNSUPPORTED. That result is only logged, not rejected, and the database then gets
     * the generic handling in both table methods.
     */
    private void setDBType()
    {
        mDBType = DB_TYPE_UNSUPPORTED;
        if (mDBTypeStr != null)
        {

            if (mDBTypeStr.equals("mssql"))
            {
                mDBType = DB_TYPE_MSSQL;
            }
            else
            {
                if (mDBTypeStr.equals("oracledate"))
                {
                    mDBType = DB_TYPE_ORACLE;
                }
                else
                {
                    if (mDBTypeStr.equals("udb"))
                    {
                        mDBType = DB_TYPE_DB2_LUW;
                    }
                    else
                    {
                        if (mDBTypeStr.equals("db2zos"))
                        {
                            mDBType = DB_TYPE_DB2_Z;
                        }
                        else
                        {
                            if (mDBTypeStr.equals("postgres"))
                            {
                                mDBType = DB_TYPE_POSTGRESQL;
                            }
                        }
                    }
                }
            }
        }
        log(("Database recognized as: " + DB_TYPE_DESCS[mDBType]));
        log("");
    }

	/**
	 * Runs one whole DUMP or LOAD. It parses and checks the arguments, reads the properties file,
	 * connects, resolves and verifies the table list, and checks the data directory. It then calls
	 * the per-table method for each table and closes the connection. Argument and configuration
	 * problems surface as IllegalArgumentException, which main answers with help, while database
	 * and file problems surface as RuntimeException. A table method that throws ends the loop, so
	 * later tables are not processed.
	 */
	protected void process(String [] args) throws IllegalArgumentException, RuntimeException
    {

        if (args.length == 0)
        {
            // No arguments passed to the utility
            throw new IllegalArgumentException("Missing required parameters!");
        }

        if (!(getProgramArgs(args)))
        {
            throw new IllegalArgumentException("Failed to process parameters!");
        }

        // Each missing required value is logged before the single exception is thrown, so one run
        // reports all of them.
        if ((mDbPropFile == null)||((mDbTableInclList == null)&&(mDbSchemaName == null))||(mDbSeqFile == null)||(mDbAction == 0))
        {
            if (mDbPropFile == null)
            {
                log("DB Property File not supplied as argument");
                log(" ");
            }
            if (mDbSchemaName == null)
            {
                log("DB Schema Name not supplied as argument");
                log(" ");
            }
            if (mDbSeqFile == null )
            {
                log("Bulk Mover File Directory name not supplied as argument");
                log(" ");
            }
            if (mDbAction == 0)
            {
                log("Bulk Mover utility action not supplied as argument");
                log(" ");
            }
            throw new IllegalArgumentException("Invalid parameters");
        }
        
        try
        {
            // A missing or unreadable file becomes an IllegalArgumentException, so main also shows
            // the help text.
            mDbProps.load(new FileInputStream(mDbPropFile));
        }
        catch (IOException ioe)
        {
            throw new IllegalArgumentException(new StringBuilder().append("Unable to load the connection properties file '")
            		.append(mDbPropFile)
            		.append("' -- please check the specified file path and re-execute the utility.").toString(), ioe);
        }
        
        // check for a commit rate override
        String sCommitRate = mDbProps.getProperty("db.load.commit.rate");
        // An unset value, or the literal ${db.load.commit.rate} left behind by an unfilled
        // template, keeps the default of 100. The value feeds a modulo in loadDatabaseTable, so 0
        // makes that test throw at the first row.
        if ((sCommitRate != null)&&(!(sCommitRate.equals("${db.load.commit.rate}"))))
        {
            try
            {
                mCommitRate = Integer.parseInt(sCommitRate.trim());
            }
            catch (NumberFormatException nfe)
            {
                throw new IllegalArgumentException("Invalid value for property db.load.commit.rate, must be an integer.",nfe);
            }
        }
        
        // Connect using the properties file provided
        mDBURL = mDbProps.getProperty("pega.jdbc.url").trim();
        checkParam(mDbPropFile, "pega.jdbc.url", mDBURL);
        mDBUser = mDbProps.getProperty("pega.jdbc.username");
        // User and password are optional; each is trimmed and added to the connection properties
        // only when the key is present.
        if (mDBUser != null)
        {
            mDBUser = mDBUser.trim();
            mDBConfigProps.put("user", mDBUser);
        }
        mDBPswd = mDbProps.getProperty("pega.jdbc.password");
        if (mDBPswd != null)
        {
            mDBPswd = mDBPswd.trim();
            mDBConfigProps.put("password", mDBPswd);
        }
        mDBDriver = mDbProps.getProperty("pega.jdbc.driver.class").trim();
        checkParam(mDbPropFile, "pega.jdbc.driver.class", mDBDriver);
        // This value is not trimmed as a whole; loadDriver trims each path after the split below.
        mDBJars = mDbProps.getProperty("pega.jdbc.driver.jar");
        checkParam(mDbPropFile, "pega.jdbc.driver.jar", mDBJars);
        mDBTypeStr = mDbProps.getProperty("pega.database.type");
        checkParam(mDbPropFile, "pega.database.type", mDBTypeStr);
        setDBType();

        // JDBCUtils parses this value into key/value pairs, which are merged after user and
        // password, so a key of the same name there replaces those values.
        mDBCustomProps = mDbProps.getProperty("jdbc.custom.connection.properties");
    	JDBCUtils jdbcUtils = new JDBCUtils();
        mDBConfigProps.putAll(jdbcUtils.parsePropertiesString(mDBCustomProps));
        
    	// Passes when any one of these is present: custom properties, a non-empty user or a
    	// non-empty password. For example, a file that sets only a password gets past this check.
    	if (mDBCustomProps == null && (mDBUser == null ||"".equals(mDBUser)) && (mDBPswd == null || "".equals(mDBPswd)))
    	{
    		throw new IllegalArgumentException("Properties 'pega.jdbc.username' and 'pega.jdbc.password' or property "
    				+ "'jdbc.custom.connection.properties' must be specified in file " + mDbPropFile + ".");    			
    	}

        // Establishing a connection to a database driver using a JDBC driver
        // Take the list of jars and split each jar and put it in a url list
        log("PegaBulkMover:: Attempting to connect to Database using provided connection information:");
        log("");
        log(("PegaBulkMover:: Database Type..........: " + mDBTypeStr));
        log(("PegaBulkMover:: Database Driver Type...: " + mDBDriver));
        log(("PegaBulkMover:: Database Driver Jar(s).: " + mDBJars));
        log(("PegaBulkMover:: Database URL...........: " + mDBURL));
        log(("PegaBulkMover:: Database User..........: " + mDBUser));
        log(("PegaBulkMover:: Database Schema........: " + mDbSchemaName));
        log(" ");

		// Get the operating system path separator
        String pathsep = System.getProperty("path.separator");
        // Create a regex of the separator char 
        String[] paths = mDBJars.split("[" + pathsep +"]+");
        // The split pattern is a character class holding the separator, repeated. With ':' as the
        // separator, /x/a.jar::/x/b.jar gives two paths, because doubled separators produce no
        // empty entry between them.
        try
        {
        	loadDriver(mDBDriver, paths);
            // The jdbc drivers are loaded by the classloader and connections are established.
            mDbConn = DriverManager.getConnection(mDBURL, mDBConfigProps);
            
            mDbMeta = mDbConn.getMetaData();
            log("PegaBulkMover:: Successfully established connection to Database");
            log("");
            log(("PegaBulkMover:: Database Type..........: " + mDbMeta.getDatabaseProductName()));
            log(("PegaBulkMover:: Database Version.......: " + mDbMeta.getDatabaseProductVersion()));
            log(("PegaBulkMover:: Database Driver Type...: " + mDbMeta.getDriverName()));
            log(("PegaBulkMover:: Database Driver Version: " + mDbMeta.getDriverVersion()));
            log(" ");
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("PegaBulkMover:: Exception Database drivers not found.",e);
        }
        catch (SQLException e)
        {
            throw new RuntimeException("PegaBulkMover:: Exception SQL error trying to connect to database.",e);
        }
        catch (Exception e)
        {
        	throw new RuntimeException("PegaBulkMover:: Exception SQL error trying to connect to database.",e);
        }       

        // Check to see if the table entered to process exists in the schema
        try
        {
            // Limits metadata lookups to ordinary tables, so views are neither validated nor
            // picked up for a full-schema dump.
            String[] aTypes = {"TABLE"};
            String wDbTblName = null;
            String sn = null;
            boolean invalidTable = false;
            if (mDbTableInclList == null)
            {
                mDbTableInclList = new ArrayList<String>();
            }
            for (Iterator iterator = mDbTableInclList.iterator(); iterator.hasNext();) {
                wDbTblName = (String) iterator.next();

                sn = mDbSchemaName;
                // PostgreSQL stores unquoted identifiers in lower case, so the name and schema are
                // lowered for this lookup only; the list entries keep the case they were given in.
                if (mDBType == DB_TYPE_POSTGRESQL)
                {
                    wDbTblName = wDbTblName.toLowerCase();
                    sn = sn.toLowerCase();
                }

                // getTables treats the schema and table arguments as LIKE patterns, so an
                // underscore in a name matches any single character.
                mDbRsltSet = mDbMeta.getTables(null, sn, wDbTblName, aTypes);
                // Every missing table is logged before the run fails, so one run lists them all.
                if (!(mDbRsltSet.next()))
                {
                    log(("Table " + wDbTblName + " entered to process - not found on database."));
                    invalidTable = true;
                }
            }
            
            
            if (invalidTable == true)
            {
                // Caught below and rethrown as RuntimeException, so main exits without showing
                // help.
                throw new Exception("Invalid Tables entered for include Processing");
            }
            mDataPath = new File(mDbSeqFile);
            
            if (!(mDataPath.exists()))
            {
                // Created, together with any missing parent directories, before either action
                // runs.
                mDataPath.mkdirs();
            }

            // No Tables selected to process default to ALL tables in schema
            if ((mDbTableInclList.size() == 0) && (mDbAction == ACTION_DUMP))
            {
                String tn = null;
                String sSchemaName = mDbSchemaName;
                if (mDBType == DB_TYPE_POSTGRESQL)
                {
                    sSchemaName = sSchemaName.toLowerCase();
                }
                // A null table-name pattern matches every table in the schema.
                mDbRsltSet = mDbMeta.getTables(null, sSchemaName, null, aTypes);
                while (mDbRsltSet.next())
                {
                    tn = mDbRsltSet.getString("TABLE_NAME");
                    if (tn != null)
                    {
                        mDbTableInclList.add(tn);
                    }
                }
                // Now check to see if any tables were selected for exclude
                // if so remove them from the list
                invalidTable = false;
                // Each excluded name must equal a listed table name exactly (after lowering on
                // PostgreSQL), since List.contains is case-sensitive. For example, -x orders
                // against a table listed as ORDERS on another database is reported as not found.
                if (mDbTableExclList.size() > 0)
                {
                    for (Iterator iterator = mDbTableExclList.iterator(); iterator.hasNext();) {
                        String exclTblName = (String) iterator.next();

                        if (mDBType == DB_TYPE_POSTGRESQL)
                        {
                            exclTblName = exclTblName.toLowerCase();
                        }
                        if (mDbTableInclList.contains(exclTblName)) // I am in the list so remove me
                        {
                            mDbTableInclList.remove(exclTblName);
                        }
                        else
                        {
                            log(("Table " + exclTblName + " entered to exclude - not found on database."));
                            invalidTable = true;
                        }
                    }
                    if (invalidTable == true)
                    {
                        throw new Exception("Invalid Tables entered for exclude Processing");
                    }
                }
            }
            // No table selected to process for load default to ALL files in data directory
            if ((mDbTableInclList.size() == 0) && (mDbAction == ACTION_LOAD))
            {
                String tn = null;
                // Takes table names from the file names: both PR_DATA.dmp and pr_data.dmp give
                // PR_DATA, cut at the first dot and lowered again on PostgreSQL. File.list returns
                // null when the path is not a readable directory; the loop then throws, and the
                // catch below wraps that failure.
                String[] files = mDataPath.list(dmpFilter);
                for (int i = 0; i < files.length; i++)
                {
                    // Get the table name portion of file name
                    tn = files[i].toUpperCase();
                    tn = tn.substring(0, tn.indexOf('.'));
                    if (mDBType == DB_TYPE_POSTGRESQL)
                    {
                        tn = tn.toLowerCase();
                    }
                    mDbTableInclList.add(tn);
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("PegaBulkMover:: Exception SQL error trying to obtain Tables from Database Schema name.",e);
        }
        // Determine if the dump file exists if necessary
        // Construct a list of the table names from the table list
        if (mDbAction == ACTION_LOAD)
        {

            // File names and table names are both compared upper-cased, so ORDERS matches
            // orders.dmp; every missing file is listed before the run stops.
            List<String> lFileNames = new ArrayList<String>();
            List<String> lMissingFiles = new ArrayList<String>();

            // If the sequential file directory for Data Dump files must exist
            if (!(mDataPath.exists()) || !(mDataPath.isDirectory()))
            {
                throw new RuntimeException(new StringBuilder().append("'").append(mDbSeqFile)
                		.append("' does not exist or is not a directory -- please correct error and retry.").toString());
            }
            String tn = null;
            String[] files = mDataPath.list(dmpFilter);
            for (int i = 0; i < files.length; i++)
            {
                // Get the table name portion of file name
                tn = files[i].toUpperCase();
                tn = tn.substring(0, tn.indexOf('.'));
                lFileNames.add(tn);
            }

            // look for a match to the tables entered to process: If a table
            // does not have a matching file log it.
            for (int i = 0; i < mDbTableInclList.size(); i++)
            {
                tn = mDbTableInclList.get(i);
                tn = tn.toUpperCase();
                if (!(lFileNames.contains(tn)))
                {
                    lMissingFiles.add(tn);
                }
            }
            
            if (lMissingFiles.size() > 0)
            {
                log("The files for the following tables are not present in the data directory: ");

                for (int i = 0; i < lMissingFiles.size(); i++)
                {
                    log(new StringBuilder().append("\t").append(lMissingFiles.get(i)).toString());
                }
                log("Please correct the problem and re-attempt.");
                throw new RuntimeException("Tables missing from data directory!");
            }
        }
        String wDbTblName ;
        log(" ");
        log(new StringBuilder().append("PegaBulkMover is going to ").append((mDbAction == ACTION_LOAD)?"LOAD ":"DUMP ").append("the following tables:")
        		.toString());
        log(" ");
        
        if (mDbAction == ACTION_LOAD)
        {
            log(new StringBuilder().append("Database commit rate set at ").append(mCommitRate).append(" rows.").toString());
            log(" ");
        }
        
        for (Iterator iterator = mDbTableInclList.iterator(); iterator.hasNext();) {
            wDbTblName = (String) iterator.next();

            log(wDbTblName);
        }

        // Pass the table list to the loop to process each table
        log(" ");
        List<String> lFailedTableList = new ArrayList<String>();
        boolean status ;
        int nTablesProcessed = 0;
        try
        {
            // Tables run in list order. nTablesProcessed also counts tables skipped by -b, so the
            // "Processed n of m" figures stay in step with the list, although a skipped table
            // prints no such line itself.
            for (Iterator iterator = mDbTableInclList.iterator(); iterator.hasNext();) {
                wDbTblName = (String) iterator.next();

                nTablesProcessed++;
                // Switch based on action
                if (mDbAction == ACTION_LOAD)
                {
                    status = loadDatabaseTable(wDbTblName);
                    if (status == false)
                    {
                        lFailedTableList.add(wDbTblName);
                    }
                }
                else
                {
                    // -b applies to DUMP only. Names are compared upper-cased, so -b orders skips
                    // a table listed as ORDERS.
                    if (mTablesToSkip.contains(wDbTblName.toUpperCase()))
                    {
                        log(("Skipping " + wDbTblName));
                        continue;
                    }
                    status = dumpDatabaseTable(wDbTblName);
                    if (status == false)
                    {
                        lFailedTableList.add(wDbTblName);
                    }
                    log(" ");
                    // The MB figure is the running total over all tables so far, cut to whole MB
                    // by integer division; 1,572,864 bytes shows as 1 MB.
                    log(new StringBuilder().append("Database Tables dumped using ").append((mDbStorageSize / 1024L / 1024L)).append(" MB space.").toString());
                }
                log(" ");
                log(new StringBuilder().append("Processed ").append(nTablesProcessed).append(" of ").append(mDbTableInclList.size())
                		.append(" table(s)").toString());
            }
        }
        finally
        {
            // Runs even when a table method throws, so any failures recorded before that point are
            // still reported.
            if (lFailedTableList.size() > 0)
            {
                log("There were errors while operating on the following tables -- see the log for more detail:");
                for (int i = 0; i < lFailedTableList.size(); i++)
                {
                    log(new StringBuilder().append("\t").append(lFailedTableList.get(i)).toString());
                }
            }
        }
        // Close DB connection
        try
        {
            // Reached only when every table finished; a failure while closing is logged, not
            // rethrown.
            mDbConn.close();
        }
        catch (Exception e)
        {
            log("PegaBulkMover: Exception closing Database Connection.", e);
        }
    }

    /**
     * Checks for null or empty parameters and throws an exception for invalid values
     * @param aFileName - File name containing the parameters
     * @param aName - Name of the parameter
     * @param aValue - String value of the parameter to be validated
     */
    private void checkParam(String aFileName, String aName, String aValue)
    {
        // An empty string fails here, but a value of only spaces passes, since values are not
        // trimmed in this method.
        if ((aValue == null) || (aValue.equals("")))
        {
            throw new RuntimeException(new StringBuilder().append("Property '").append(aName).append("' must be specified in file ")
            		.append(aFileName).append(".").toString());
        }
    }
    
    /**
     * Writes one table to <lower-cased name>.dmp in the data directory. The file starts with the
     * row count from count(*), then the column count and one metadata record per column (index,
     * name, type name, JDBC type, nullability, display size). After that come the rows, each as
     * its columns in order, encoded by JDBC type. Kryo's writeInt(x, true) uses a variable-length
     * form, so small lengths take one byte. loadDatabaseTable reads this layout back field for
     * field, so any change to an encoding here needs the matching change there.
     */
    protected boolean dumpDatabaseTable(String aDbTblName)
    {

        boolean bSuccess = false;
        String colStr = null;
        Date colDate = null;
        byte [] colBuff = null;
        int colLen = 0;
        int rowCount = 0;
        long tableStorageSize = 0;
        int colIdx = 0;
        int rowsToDump = 0;
        
        Output output = null;

        try
        {
            // An existing file of the same name is overwritten.
            File fullDataFile = new File(mDataPath, (aDbTblName.toLowerCase() + ".dmp"));
            output = new Output(new BufferedOutputStream(new FileOutputStream(fullDataFile)), BYTE_BUFFER_READSIZE * 4);
        }
        catch (Exception e)
        {
            // .. unable to construct output stream ..
            throw new RuntimeException(new StringBuilder().append("Encountered exception while trying to create the ").append(aDbTblName)
            		.append(".dmp file").toString(), e);
        }

        // With schema APP the query reads APP.ORDERS; with no schema, the connection's default
        // schema applies.
        String sSchemaQualifier = ((mDbSchemaName != null) && (!(mDbSchemaName.equals(""))))? (mDbSchemaName + ".") : "";
        String aSQL = "Select * from " + sSchemaQualifier + aDbTblName;
        
        int colCount;
        try
        {
            // The PostgreSQL driver honours setFetchSize only with autocommit off; otherwise it
            // reads the whole result into memory. The connection stays in that mode for later
            // tables.
            if (mDBType == DB_TYPE_POSTGRESQL)
            {
                mDbConn.setAutoCommit(false);
            }
            mStmt = mDbConn.createStatement();
            // The loader reads exactly as many rows as this count says, so the count must match
            // what the later select returns, although it comes from a separate query.
            mDbRsltSet = mStmt.executeQuery("select count(*) from " + sSchemaQualifier + aDbTblName);
            while (mDbRsltSet.next())
            {
                rowsToDump = mDbRsltSet.getInt(1);
            }
            log(new StringBuilder().append("Rows in ").append(aDbTblName).append(" to Dump ").append(rowsToDump).toString());
            // Written before any metadata, which is where the loader reads it first.
            output.writeInt(rowsToDump, true);
            // fetch 100 rows at a time
            mStmt.setFetchSize(100);
            mDbRsltSet = mStmt.executeQuery(aSQL);
            mRsMeta = mDbRsltSet.getMetaData();
            log(new StringBuilder().append("Fetch Data Count: ").append(mDbRsltSet.getFetchSize()).toString());
            colCount = mRsMeta.getColumnCount();
            output.writeInt(colCount, true);
            log(new StringBuilder().append("Number of Columns per Row: ").append(colCount).toString());
            log(" ");
            log(new StringBuilder().append(padSpacesRight("Column", 7)).append(padSpacesRight("Name", 40)).append(padSpacesRight("Type", 5))
            	.append("  ").append(padSpacesRight("Column Type Name", 20)).append(padSpacesRight(" ", 14)).append(padSpacesLeft("Size", 8)).toString());

            // Dump Meta data to output file
            for (int col = 1; col <= colCount; col++)
            {
                log(new StringBuilder().append(padSpacesLeft(String.valueOf(col), 7)).append(padSpacesRight(mRsMeta.getColumnName(col), 40))
                	.append(padSpacesLeft(String.valueOf(mRsMeta.getColumnType(col)), 5)).append("  ")
                	.append(padSpacesRight(mRsMeta.getColumnTypeName(col), 20))
                	.append((mRsMeta.isNullable(col) == ResultSetMetaData.columnNullable) ? " Nullable    " : " Not Nullable ")
                	.append(padSpacesLeft(String.valueOf(mRsMeta.getColumnDisplaySize(col)), 8)).toString());
                // The order of these fields fixes the order loadDatabaseTable reads them in. The
                // column name is later quoted into the INSERT, so its case must match the target
                // table.
                output.writeInt(col, true);
                output.writeString(mRsMeta.getColumnName(col));
                output.writeString(mRsMeta.getColumnTypeName(col));
                output.writeInt(mRsMeta.getColumnType(col), true);
                // isNullable gives columnNoNulls (0), columnNullable (1) or columnNullableUnknown
                // (2); the loader treats only 1 as nullable.
                output.writeInt(mRsMeta.isNullable(col), true);
                output.writeInt(mRsMeta.getColumnDisplaySize(col), true);
            }
            log(" ");
            colStr = null;
            colBuff = null;
            colLen = 0;
            rowCount = 0;
            // One past the last column so the loop below can use colIdx < colCount: 3 columns give
            // colCount 4 and colIdx runs from 1 to 3.
            colCount = mRsMeta.getColumnCount() + 1;
            colDate = null;
            
            while (mDbRsltSet.next())
            {
                rowCount++;
                
                for (colIdx = 1; colIdx < colCount; colIdx++)
                {
                    // The type code decides the encoding. The loader switches on the same code
                    // read from the header, so both switches must send each type to matching
                    // cases.
                    switch (mRsMeta.getColumnType(colIdx))
                    {
                        case Types.NVARCHAR:
                        case Types.CLOB:
                            // Text is written as its UTF-16 bytes, byte-order mark included,
                            // behind a length prefix; a null value is written as the length 0
                            // alone.
                            colStr = mDbRsltSet.getString(colIdx);
                            if (colStr == null)
                            {
                                output.writeInt(EMPTY_COLUMN_SIZE, true);
                            }
                            else
                            {
                                colBuff = colStr.getBytes(UTF_16);
                                tableStorageSize = (tableStorageSize + colBuff.length);
                                output.writeInt(colBuff.length, true);
                                output.write(colBuff);
                            }
                            break;
                        case Types.BINARY: // 	-2 	Types.BINARY
                        case Types.VARBINARY: //	-3 	Types.VARBINARY
                        case Types.LONGVARBINARY: //	-4 	Types.LONGVARBINARY
                            // The length is taken from a full getBytes copy, then the same column
                            // is read again as a stream; the written length must match the
                            // streamed byte count or every later field in the file shifts. A null
                            // binary value is written as length 0, which the loader reads as null.
                            if (mDbRsltSet.getBytes(colIdx) == null)
                            {
                                output.writeInt(EMPTY_COLUMN_SIZE, true);
                                break;
                            }
                            colLen = mDbRsltSet.getBytes(colIdx).length;
                            tableStorageSize = (tableStorageSize + colLen);

                            // write the length, then copy the column stream in chunks
                            int readLen = 0;
                            output.writeInt(colLen, true);
                            // Copies in chunks of at most 8192 bytes through the shared byteBuff.
                            InputStream inStrm = mDbRsltSet.getBinaryStream(colIdx);
                            while((readLen = inStrm.read(byteBuff)) != -1) {
                            	output.write(byteBuff, 0, readLen);
                            }
                            inStrm.close();
                            break;
                        case Types.VARCHAR:
                            colStr = mDbRsltSet.getString(colIdx);
                            if (colStr == null)
                            {
                                output.writeInt(EMPTY_COLUMN_SIZE, true);
                            }
                            else
                            {
                                // A display size of Integer.MAX_VALUE marks an unbounded VARCHAR
                                // here. Such values go out as UTF-16 and all others in the default
                                // charset; the loader makes the same choice from the stored
                                // display size.
                                if (mRsMeta.getColumnDisplaySize(colIdx) == java.lang.Integer.MAX_VALUE)
                                {
                                    colBuff = colStr.getBytes(UTF_16);
                                    tableStorageSize = (tableStorageSize + colBuff.length);
                                    output.writeInt(colBuff.length, true);
                                    output.write(colBuff);
                                    break;
                                }
                            	// getBytes() uses the JVM's default charset, so dump and load must
                            	// run with the same default for non-ASCII text to round-trip.
                            	colBuff = colStr.getBytes();
                                tableStorageSize = (tableStorageSize + colBuff.length);
                                output.writeInt(colBuff.length, true);
                                output.write(colBuff);
                            }
                            break;
                        case Types.DATE:
                        case Types.TIME:
                        case Types.TIMESTAMP:
                            // DATE, TIME and TIMESTAMP are all read as a Timestamp and written as
                            // a fixed 8-byte millisecond count with no length prefix; null is
                            // written as 0.
                            Long dateLong = new Long(0);
                            colDate = mDbRsltSet.getTimestamp(colIdx);
                            if (colDate != null)
                            {
                                dateLong = new Long(colDate.getTime());
                            }
                            output.writeLong(dateLong);
                            break;
                        case Types.BLOB:
                            // Blob length is truncated to int, so values over 2 GB cannot be
                            // written correctly; a null blob is written as length 0, which the
                            // loader reads as null.
                            if (mDbRsltSet.getBlob(colIdx) == null)
                            {
                                output.writeInt(EMPTY_COLUMN_SIZE, true);
                                break;
                            }
                            colLen = (int) mDbRsltSet.getBlob(colIdx).length();
                            output.writeInt(colLen, true);
                            tableStorageSize = (tableStorageSize + colLen);
                            int readPos;
                            readPos = 1;
                            readLen = 8192;
                            if (colLen > 0)
                            {
                                // Reads slices of 8192 bytes starting at position 1, shortening
                                // the last slice to what remains. For colLen 10000, slices start
                                // at 1 and 8193 with lengths 8192 and 1808. getBlob is called
                                // again for each slice.
                                for (; readPos <= colLen; readPos += readLen)
                                {
                                    readLen = ((readLen + readPos) <= colLen)?readLen:(colLen - (readPos - 1));
                                    output.write(mDbRsltSet.getBlob(colIdx).getBytes(readPos, readLen));
                                }
                                break;
                            }
                            break;
                        default:
                            // Every other type, numbers included, is written as the
                            // default-charset bytes of getString. If getString returns "12.50", a
                            // length of 5 and those 5 bytes follow; the loader parses such text
                            // back on PostgreSQL and DB2 z/OS.
                            colStr = mDbRsltSet.getString(colIdx);
                            if (colStr == null)
                            {
                                output.writeInt(EMPTY_COLUMN_SIZE, true);
                                break;
                            }
                            else
                            {
                                colBuff = colStr.getBytes();
                                tableStorageSize = (tableStorageSize + colBuff.length);
                                output.writeInt(colBuff.length, true);
                                output.write(colBuff);
                                break;
                            }
                    }
                }
                // Logs every 1000th row and the row equal to the counted total; for 2500 rows,
                // that is rows 1000, 2000 and 2500.
                if ((rowCount % 1000 == 0)||(rowCount == rowsToDump))
                {
                    log(new StringBuilder().append("PegaBulkMover: ").append(padSpacesLeft(String.valueOf(rowCount), 6)).append(" of ")
                       .append(rowsToDump).append(" dumped").toString());
                }
            }

            // Flush the output stream to ensure the buffer is completely written and then 
            // close the stream
            output.flush();
            output.close();

            // Added to the instance total only after the whole table was written.
            mDbStorageSize = mDbStorageSize + tableStorageSize;

            // Summarize Results
            log(" ");
            log(new StringBuilder().append("PegaBulkMover: Exported ").append(rowCount).append(" Rows for table ").append(aDbTblName)
               .append(" requiring ").append((tableStorageSize / 1024L)).append(" KB of space.").toString());
            log("PegaBulkMover: completed");

            bSuccess = true;
        }
        catch (Exception e)
        {
            // colIdx is the column being read when the failure happened, or the last value it
            // reached; it is still 0 when the failure came before the first row.
            throw new RuntimeException(new StringBuilder().append("PegaBulkMover:: SQLException querying Database on column index ").append(colIdx).toString(),e);
        }
        finally
        {
            // Closing the statement also closes its current result set.
            try
            {
                // Close out the statement objects
                mStmt.close();
            }
            catch (SQLException se)
            {
                log("PegaBulkMover:: SQLException closing Statement object: ", se);
            }
        }
        return bSuccess;
    }

    /**
     * Reads one .dmp file written by dumpDatabaseTable and inserts its rows into the table of the
     * same name. The header gives the row count and one BulkMoveMetaData per column, and the
     * INSERT is built from those column names. For each row, every column is read in file order
     * and bound by position according to the type read from the header. The header's row count
     * drives the loop, so the file must hold at least that many rows. Rows are committed every
     * mCommitRate rows and once more at the end.
     */
    @SuppressWarnings("resource")
	protected boolean loadDatabaseTable(String aDbTblName)
    {

        boolean bSuccess = false;

        Input input = null;
        ArrayList<BulkMoveMetaData> bulkMoveMeta = new ArrayList<BulkMoveMetaData>();
        String aSQL;
        int cols = 0;
        int rowsLoaded = 0;
        int idx = 0;
        int rowsToLoad = 0;
        int colLen = 0;

        try
        {
            // Manual commits let mCommitRate group the inserts; the setting stays in force for
            // later tables.
            mDbConn.setAutoCommit(false);
            mDataPath = new File(mDbSeqFile);

            File mDataFile = new File(mDataPath, (aDbTblName.toLowerCase() + ".dmp"));
            // The name is lowered to match the file name dumpDatabaseTable wrote.
            input = new Input(new BufferedInputStream(new FileInputStream(mDataFile)), BYTE_BUFFER_READSIZE * 4);

            // Number of rows stored in the dump file
            rowsToLoad = input.readInt(true);
            // Get the Meta Data for the rows read
            cols = input.readInt(true);
            log(new StringBuilder().append("Number of Columns in Row: ").append(cols).toString());
            log(" ");
            log("Index Name................................... Type Size");
            for (idx = 0; idx < cols; idx++)
            {
                // Read in exactly the order dumpDatabaseTable wrote them. The stored index is
                // kept, but binding uses the position in the list, which is file order.
                int colIdx = input.readInt(true);
                String colName = input.readString();
                String colTypeName = input.readString();
                int colType = input.readInt(true);
                int colNullable = input.readInt(true);
                int colSize = input.readInt(true);
                bulkMoveMeta.add(new BulkMoveMetaData(colIdx, colName, colType, colNullable, colSize));
                log(new StringBuilder().append("Column Index: ").append(padSpacesLeft(String.valueOf(colIdx), 3))
                		.append("      Name: ").append(padSpacesRight(colName, 40)).append(padSpacesLeft(String.valueOf(colType), 4)).append("  ")
                		.append(padSpacesRight(colTypeName, 20))
                		.append((colNullable == ResultSetMetaData.columnNullable) ? " Nullable    " : " Not Nullable ")
                		.append(padSpacesLeft(String.valueOf(colSize), 8)).toString());
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Exception Getting Meta Data: ",e);
        }

        String sSchemaQualifier = ((mDbSchemaName != null) && (!(mDbSchemaName.equals(""))))? (mDbSchemaName + ".") : "";
        // Column names come from the file rather than the target table, so the target must have
        // columns of those names.
        aSQL = constructInsertQuery(sSchemaQualifier, aDbTblName, bulkMoveMeta, cols);
        log(new StringBuilder().append("PegamoveData: SQL Statement Generated:  ").append(aSQL).toString());

        try
        {
            mPrepStmt = mDbConn.prepareStatement(aSQL);
            while (rowsLoaded < rowsToLoad)
            {
                // idx is both the 1-based bind position and one more than the metadata list index.
                for (idx = 1; idx <= cols; idx++)
                {
                    switch (bulkMoveMeta.get(idx - 1).getColType())
                    {
                        case Types.NVARCHAR:
                        	colLen = input.readInt(true);
                            // A positive length means UTF-16 text follows; a length of 0 is bound
                            // as null whatever the column's nullability.
                            if (colLen > 0)
                            {
                    			byte[] inBytes = new byte[colLen];
                    			input.readBytes(inBytes);

                                mPrepStmt.setNString(idx, new String(inBytes, "UTF-16"));
                            }
                            else
                            {
                                mPrepStmt.setNull(idx, Types.NVARCHAR);
                            }
                            break;
                            
                        // BINARY, VARBINARY, LONGVARBINARY and BLOB share one path: the length,
                        // then that many raw bytes, matching both the stream copy and the slice
                        // copy used on dump. A length of 0 binds null with the column's own type
                        // code.
                        case Types.BINARY: // 	-2 	Types.BINARY";
                        case Types.VARBINARY: //	-3 	Types.VARBINARY";
                        case Types.LONGVARBINARY: //	-4 	Types.LONGVARBINARY";
                        case Types.BLOB: //	2004	Types.BLOB";
                            colLen = input.readInt(true);
                            if (colLen > 0)
                            {
                                // Heap buffer exactly colLen bytes long. After the copy its
                                // position equals colLen, for example 5 for a 5-byte value, and
                                // ByteBufferStream takes that position as the end of the data.
                                ByteBuffer colByteBuff = ByteBuffer.allocate(colLen);
                                
                                // Copies the value one byte at a time into a buffer of its own
                                // for this column, starting at position 0.
                                for (int readPos = 0; readPos < colLen; readPos++)
                                {
                                    colByteBuff.put((byte) (input.read()));
                                }
                    
                                // Wraps the buffer so the driver streams exactly colLen
                                // bytes from position 0.
                                ByteBufferStream bbs = new ByteBufferStream(colByteBuff);
                                mPrepStmt.setBinaryStream(idx, bbs, colLen);
                                // Closing resets the buffer to position 0; its bytes stay in
                                // place until the driver reads them.
                                bbs.close();
                            }
                            else
                            {
                                mPrepStmt.setNull(idx, bulkMoveMeta.get(idx - 1).getColType());
                            }
                            break;
                            
                        case Types.DATE:
                        case Types.TIME:
                        case Types.TIMESTAMP:
                            // Fixed 8 bytes, matching writeLong on dump. A value of 0 binds null
                            // only for a nullable column; otherwise it is bound as the Timestamp
                            // for 0 ms. Every date type is bound as a Timestamp.
                            long tTSVal = input.readLong();
                            if ((tTSVal == 0)&&(bulkMoveMeta.get(idx - 1).isNullable()))
                            {
                                mPrepStmt.setNull(idx, Types.TIMESTAMP);
                            }
                            else
                            {
                                mPrepStmt.setTimestamp(idx, new Timestamp(tTSVal));
                            }
                            break;
                        case Types.CLOB:
                        	// Same layout as NVARCHAR but bound with setString; a length of 0
                        	// binds null whatever the column's nullability.
                        	colLen = input.readInt(true);
                            if (colLen > 0)
                            {
                    			byte[] inBytes = new byte[colLen];
                    			input.readBytes(inBytes);

                                mPrepStmt.setString(idx, new String(inBytes, "UTF-16"));
                            }
                            else
                            {
                                mPrepStmt.setNull(idx, Types.CLOB);
                            }
                            break;
                        case Types.VARCHAR: // 12  Types.VARCHAR
                            colLen = input.readInt(true);
                            // A length of 0 stands for both null and the empty string: nullable
                            // columns get null, and NOT NULL columns get "".
                            if (colLen == 0)
                            {
                                if (bulkMoveMeta.get(idx - 1).isNullable())
                                {
                                	mPrepStmt.setNull(idx, Types.VARCHAR);
                                }
                                else
                                {
                                	mPrepStmt.setString(idx, "");
                                }
                            }
                            else
                            {
                                // The stored display size replays the dump's choice:
                                // Integer.MAX_VALUE means UTF-16, and anything else means the
                                // default charset.
                                if (bulkMoveMeta.get(idx - 1).getColSize() == java.lang.Integer.MAX_VALUE)
                                {
                                    // Was handled in Unicode char to byte
                                    // conversion on dump
                                    byte[] inBytes = new byte[colLen];
                                    input.readBytes(inBytes);
                                    mPrepStmt.setString(idx, new String(inBytes, "UTF-16"));
                                    break;
                                }
                                byte[] inBytes = new byte[colLen];
                                input.readBytes(inBytes);
                                mPrepStmt.setString(idx, new String(inBytes));
                            }
                            break;
                        // The case chain falls through by database. On PostgreSQL, INTEGER text is
                        // parsed with Integer.parseInt and NUMERIC text with BigDecimal, while
                        // DECIMAL goes to default. On DB2 z/OS, INTEGER, NUMERIC and DECIMAL all
                        // land in the DECIMAL branch and bind as BigDecimal. Elsewhere all three
                        // reach default and bind as strings.
                        case Types.INTEGER: // Special handling for PostgreSQL
                            if (mDBType == DB_TYPE_POSTGRESQL)
                            {
                                int sLen = input.readInt(true);
                                if (sLen > 0)
                                {
                                    byte[] inBytes = new byte[sLen];
                                    input.readBytes(inBytes);
                                    String temp = new String(inBytes);
                                    // Text such as "42" parses to 42. Text with a fraction or
                                    // exponent throws NumberFormatException, which the catch below
                                    // turns into a failed load.
                                    int i = Integer.parseInt(temp);
                                    mPrepStmt.setInt(idx, i);
                                }
                                else
                                {
                                    mPrepStmt.setNull(idx, bulkMoveMeta.get(idx - 1).getColType());
                                }
                                break;
                            }
                            // otherwise falls through
                        case Types.NUMERIC: // Special handling for PostgreSQL
                            if (mDBType == DB_TYPE_POSTGRESQL)
                            {
                                int sLen = input.readInt(true);
                                if (sLen > 0)
                                {
                                    byte[] inBytes = new byte[sLen];
                                    input.readBytes(inBytes);
                                    String temp = new String(inBytes);
                                    // NUMERIC values are bound as BigDecimal on PostgreSQL so
                                    // their precision is kept; NaN, which BigDecimal cannot hold,
                                    // is still bound as double.
                                    try
                                    {
                                        mPrepStmt.setBigDecimal(idx, new BigDecimal(temp));
                                    }
                                    catch (NumberFormatException nfe)
                                    {
                                        mPrepStmt.setDouble(idx, Double.parseDouble(temp));
                                    }
                                }
                                else
                                {
                                    mPrepStmt.setNull(idx, bulkMoveMeta.get(idx - 1).getColType());
                                }
                                break;
                            }
                            // otherwise falls through
                        case Types.DECIMAL: // Special handling for DB2 Z/OS
                            if (mDBType == DB_TYPE_DB2_Z)
                            {
                                int sLen = input.readInt(true);
                                if (sLen > 0)
                                {
                                    byte[] inBytes = new byte[sLen];
                                    input.readBytes(inBytes);
                                    // BigDecimal accepts text such as "-12.50" or "1E+3"; any
                                    // other text throws NumberFormatException.
                                    BigDecimal bd = new BigDecimal(new String(inBytes));
                                    mPrepStmt.setBigDecimal(idx, bd);
                                }
                                else
                                {
                                    mPrepStmt.setNull(idx, bulkMoveMeta.get(idx - 1).getColType());
                                }
                                break;
                            }
                            // otherwise falls through
                        default:
                        	// Everything else is bound with setString on the text the dump wrote,
                        	// leaving any conversion to the driver.
                        	int sLen = input.readInt(true);
                            if (sLen > 0)
                            {
                    			byte[] inBytes = new byte[sLen];
                    			input.readBytes(inBytes);
                            	mPrepStmt.setString(idx, new String(inBytes));
                            }
                            else
                            {
                                // Empty values become null for nullable columns. For NOT NULL
                                // columns they become "0" if the type is numeric and "" otherwise,
                                // so an empty NOT NULL INTEGER on a generic database is loaded as
                                // 0.
                                if (bulkMoveMeta.get(idx - 1).isNullable())
                                {
                                	mPrepStmt.setNull(idx, bulkMoveMeta.get(idx - 1).getColType());
                                }
                                else
                                {
                                    // Assign an empty string unless this
                                    // is numeric Meta Data then assign zero
                                    String genStrEmptyVal = "";
                                    
                                    switch(bulkMoveMeta.get(idx - 1).getColType())
                                    {
                                        case Types.BIGINT: //	-5 	Types.BIGINT";
                                        case Types.NUMERIC: //	2	Types.NUMERIC";
                                        case Types.DECIMAL: //	3	Types.DECIMAL";
                                        case Types.INTEGER: //	4	Types.INTEGER";
                                        case Types.SMALLINT: //	5	Types.SMALLINT";
                                        case Types.FLOAT: //	6	Types.FLOAT";
                                        case Types.REAL: //	7	Types.REAL";
                                        case Types.DOUBLE: //	8	Types.DOUBLE";
                                        	genStrEmptyVal = "0";
                                        	break;
                                        default:
                                            break;
                                    }
                                	mPrepStmt.setString(idx, genStrEmptyVal);
                                }
                            }
                    }
                }
                // Each row is executed on its own; no JDBC batch is used.
                mPrepStmt.execute();
                rowsLoaded++;
                // With the default rate of 100 and 250 rows, commits follow rows 100 and 200, and
                // the final commit below covers the last 50.
                if (rowsLoaded % mCommitRate == 0)
                {
                    mDbConn.commit();   
                }
                if ((rowsLoaded % 1000 == 0)||(rowsLoaded == rowsToLoad))
                {
                    log(new StringBuilder().append("PegaBulkMover: Loaded ").append(padSpacesLeft(String.valueOf(rowsLoaded), 6))
                       .append(" out of ").append(rowsToLoad).append(" Rows").toString());
                }
            }

            // Final commit of remaining set
            mDbConn.commit();

            bSuccess = true;
        }
        catch (Exception e)
        {
            throw new RuntimeException("PegaBulkMover:: SQLException loading Database.",e);
        }
        finally
        {
            try
            {
                input.close();
            }
            catch (Exception e)
            {
                // Ignore Error
            }
            // This commit also runs after a failure, so rows executed since the last periodic
            // commit, before the failing row, are kept.
            try
            {
                mDbConn.commit();
            }
            catch (Exception e)
            {
                // Ignore Error
            }
            try
            {
                mPrepStmt.close();
            }
            catch (SQLException se)
            {
                log("PegaBulkMover:: SQLException closing Prepared Statement object.", se);
            }
        }
        log(" ");
        log(new StringBuilder().append("PegaBulkMover: Table + ").append(aDbTblName).append(" Load completed ").append(rowsLoaded)
           .append(" Rows loaded").toString());

        return bSuccess;
    }

    /**
     * Double quotes make the name a delimited identifier, which databases following standard SQL
     * match case-sensitively. The name must therefore match the stored case; a PostgreSQL column
     * created as orderid needs "orderid", not "ORDERID".
     */
    protected String getQuotedColumn(String columnName)
    {
    	return new StringBuilder().append(QUOTE).append(columnName).append(QUOTE).toString();
    }
    /**
     * Generates the INSERT operation in standard SQL to load the table.
     * @param schemaQualifier - Schema name followed by a dot, or empty
     * @param dbTblName - Table name
     * @param bulkMoveMeta - Table meta data
     * @param cols - Number of columns to process (According to metadata)
     * @return SQL Insert Operation text
     */
	protected String constructInsertQuery(String schemaQualifier, String dbTblName,
										ArrayList<BulkMoveMetaData> bulkMoveMeta,
										int cols)
	{
	        // Builds the column list and the placeholder list in one pass, then trims the trailing
	        // ", " from each. For columns ID and NAME in APP.T, the result is Insert into APP.T
	        // ("ID", "NAME") Values (?, ?). The table name itself is not quoted, and at least one
	        // column is expected.
	        String aSQL = "";
	        StringBuilder sb1 = new StringBuilder("Insert into " + schemaQualifier + dbTblName + " (");
	        StringBuilder sb2 = new StringBuilder("Values (");
	        
	        for(int x=0;x<cols;x++){
	                sb1.append(getQuotedColumn(bulkMoveMeta.get(x).getColName()));
	                sb1.append(", ");
	                sb2.append("?, ");
	        }
	        sb1.setLength(sb1.length()-2);
	        sb2.setLength(sb2.length()-2);

	        aSQL = sb1.toString() + ") " + sb2.toString() + ")";
	        
		return aSQL;
	}

	/**
	 * Process parameters passed to the utility through the command line
	 * @param args - Command line parameters
	 * @return flag set to true if parameters were processed without errors
	 */
	protected boolean getProgramArgs(String [] args)
    {
        // process the passed arguments
        boolean programArgValid = true;
        // Echo of all arguments joined with spaces, for the log line at the end.
        StringBuilder sb = new StringBuilder();
        int idx = 0;
        for (int p = 0; p < args.length; p++)
        {
        	sb.append(args[p]).append(" ");
        }

        String sTblNames = null;
        String sTblInclFileName = null;
        String sTblExclFileName = null;
        String wAction = null;
        String aLine = null;
        String[] aTblNameList = null;
        int gotTableArg = 0;
        boolean moreArgs = (idx < args.length);

        // Walks args by hand: each flag consumes itself and its value, and unknown tokens are
        // skipped one at a time. -d is checked first in every pass, and the same pass then tests
        // the following token, so -d props -f dir handles both flags in one pass. Flag names
        // ignore case. Repeated -s, -f, -a, -t or -x overwrite earlier values, while -tf, -xf and
        // -b add to their lists.
        while (moreArgs)
        {
            if (args[idx].equalsIgnoreCase("-d"))
            {
                idx++;
                if (idx < args.length)
                {
                    mDbPropFile = args[idx];
                    idx++;
                }
                // A -d with no value after it, or with its value as the last token, ends parsing.
                if (idx >= args.length)
                {
                    break;
                }
            }

            // Help ends parsing at this token, so later arguments are not read.
            if ((args[idx].equalsIgnoreCase("-h")) || (args[idx].equalsIgnoreCase("-help")) || args[idx].equalsIgnoreCase("-?"))
            {
                mHelpRequested = true;
                break;
            }

            if (args[idx].equalsIgnoreCase("-f"))
            {
                idx++;
                if (idx < args.length)
                {
                    mDbSeqFile = args[idx];
                    idx++;
                }
            }
            else if (args[idx].equalsIgnoreCase("-t"))
            {
                // This parameter processes a list of tables to be processed
                // the table name list must be comma separated
                idx++;
                if (idx < args.length)
                {
                    sTblNames = args[idx];
                    // -t ORDERS,ITEMS gives two names. Spaces are kept, so "ORDERS, ITEMS" gives "
                    // ITEMS" with a leading space. Arrays.asList returns a fixed-size list backed
                    // by the split array, so nothing can be added to it later.
                    if ((sTblNames != null)&&(sTblNames.length() > 0))
                    { 
                        aTblNameList = sTblNames.split(",");
                        mDbTableInclList = Arrays.asList(aTblNameList);
                    }
                    idx++;
                    gotTableArg++;
                }
            }
            else if (args[idx].equalsIgnoreCase("-tf"))
            {
                // This parameter names a text file listing the tables to be processed,
                // one table name per line
                idx++;
                if (idx < args.length)
                {
                    sTblInclFileName = args[idx];
                    try
                    {
                        // Each line becomes one table name as read, with no trimming. A read
                        // failure marks the arguments invalid, but parsing continues.
                        mFileRdr = new FileReader(sTblInclFileName);
                        mBuffRdr = new BufferedReader(mFileRdr);
                        aLine = null;
                        while ((aLine = mBuffRdr.readLine()) != null)
                        {
                            mDbTableInclList.add(aLine);
                        }
                        mBuffRdr.close();
                    }
                    catch (Exception e)
                    {
                        log("Exception reading text file of tables to include", e);
                        programArgValid = false;
                    }
                    idx++;
                    gotTableArg++;
                }
            }
            else if (args[idx].equalsIgnoreCase("-x"))
            {
                // This parameter processes a list of tables to be excluded
                // the table name list must be comma separated
                idx++;
                if (idx < args.length)
                {
                    sTblNames = args[idx];
                    if ((sTblNames != null)&&(sTblNames.length() > 0))
                    { 
                        // Same splitting as -t; the result is likewise a fixed-size list.
                        aTblNameList = sTblNames.split(",");
                        mDbTableExclList = Arrays.asList(aTblNameList);
                    }
                    idx++;
                    gotTableArg++;
                }
            }
            else if (args[idx].equalsIgnoreCase("-xf"))
            {
                // This parameter names a text file listing the tables to be excluded,
                // one table name per line
                idx++;
                if (idx < args.length)
                {
                    sTblExclFileName = args[idx];
                    try
                    {
                        // Lines are appended to the current exclusion list. If -x came first, that
                        // list is fixed-size and the add throws; the catch then marks the
                        // arguments invalid.
                        mFileRdr = new FileReader(sTblExclFileName);
                        mBuffRdr = new BufferedReader(mFileRdr);
                        aLine = null;
                        while ((aLine = mBuffRdr.readLine()) != null)
                        {
                            mDbTableExclList.add(aLine);
                        }
                        mBuffRdr.close();
                    }
                    catch (Exception e)
                    {
                        log("Exception reading text file of tables to exclude", e);
                        programArgValid = false;
                    }
                }
                // Unlike the other table flags, -xf moves past a value and counts as a table
                // argument even when no value follows it.
                idx++;
                gotTableArg++;
            }
            else if (args[idx].equalsIgnoreCase("-s"))
            {
                idx++;
                if (idx < args.length)
                {
                    mDbSchemaName = args[idx];
                    idx++;
                }
            }
            else if (args[idx].equalsIgnoreCase("-a"))
            {
                idx++;
                // An absent or unrecognized action leaves mDbAction at 0, which process rejects;
                // -a dump selects DUMP because the match ignores case.
                wAction = "";
                if (idx < args.length)
                {
                    wAction = args[idx];
                    idx++;
                }
                if (wAction.equalsIgnoreCase("DUMP"))
                {
                    mDbAction = ACTION_DUMP;
                }
                else if (wAction.equalsIgnoreCase("LOAD"))
                {
                    mDbAction = ACTION_LOAD;
                }
            }
            else if (args[idx].equalsIgnoreCase("-b"))
            {
                idx++;
                // Takes the next token unconditionally, so -b as the last token throws
                // ArrayIndexOutOfBoundsException, which main handles as a runtime failure. Names
                // are upper-cased for the DUMP comparison in process.
                String skipString = args[idx++];
                for (String table : skipString.split(","))
                {
                    mTablesToSkip.add(table.toUpperCase());
                }
            }
            else
            {
                // Unknown tokens, including -logDir and its value, are skipped.
                idx++;
            }
            moreArgs = (idx < args.length);
        }
        
        // Did we get the arguments as expected

        log(new StringBuilder().append("Program Arguments: ").append(sb.toString()).toString());
        // Counts -t, -tf, -x and -xf together, so include and exclude lists cannot be combined in
        // one run.
        if (gotTableArg > 1)
        {
            log("Only one table argument (-t -tf -x -xf) may be used. More then one has been entered.");
            programArgValid = false;
        }

        return programArgValid;
    }
    
    public void displayHelp()
    {
        // The usage text goes through the logger, so it reaches the log file and every other root
        // handler.
        log("Parameter Help for program PegaBulkMover");
        log(" ");
        log("Parameters -d filename");
        log("         [ -t [tablename || tablelist] || -tf Text File Name ]");
        log("         [ -x [tablename || tablelist] || -xf Text File Name ]");
        log("           -s schema -f filename -a < DUMP || LOAD >");
        log("           -f filename");
        log("           -a [ DUMP || LOAD ]");
        log(" ");
        log(" -d Identifies the string value following this parameter as the name of a");
        log("    sequential file that contains all the parameters used to established");
        log("    the Database connection. This technique allows for supplying any database");
        log("    property required to connect correctly. Each line in the file contains");
        log("    a database property in the format of property=value, where property is the");
        log("    property label and value is property value.");
        log("    The following DB properties must always be included in this file");
        log("        dbURL    - Database URL to connect with");
        log("        user     - Database user for the connection");
        log("        password - Database password for the database user");
        log(" ");
        log(" -t Identifies the string value following this parameter as the table name or a");
        log("    comma delimited list of table names that belong to the schema designated by -s");
        log("\t argument. Limits the utility to process only the tables identified by this argument.");
        log(" ");
        log(" -tf Identifies a fully qualified file name of a text file containing table names");
        log("    that belong to the schema designated by -s argument. Each table name must be");
        log("    entered on its own line. Limits the utility to process only the tables identified");
        log("    by this argument.");
        log(" ");
        log(" ");
        log(" -x Identifies the string value following this parameter as the table name or a");
        log("    comma delimited list of table names that belong to the schema designated by -s");
        log("\t argument. Excludes the tables identified by this argument from utility processing.");
        log(" ");
        log(" -xf Identifies a fully qualified file name of a text file containing table names");
        log("    that belong to the schema designated by -s argument. Each table name must be");
        log("    entered on its own line. Excludes the tables identified by this argument from");
        log("    utility processing.");
        log(" ");
        log("NOTE: Only one of the four table type arguments (-t -tf -x -xf) may be used at a time. ");
        log(" ");
        log(" -s Identifies the string value following this parameter as the schema name in the");
        log("    database that is to be acted on. If given without a table type parameter will cause");
        log("\t all tables in the schema to be DUMP or all tables in the file directory to be");
        log("    loaded.");
        log(" ** Note: The -s parameters is required the table type parameters are optional **");
        log(" ");
        log(" -f Identifies the string value following this parameter as the name of the");
        log("    file directory to dump the table to or load the table from.");
        log(" ");
        log(" -a Identifies the string value following this parameter as the name of the");
        log("    action to be perform by this program either DUMP or LOAD.");
        log(" ");
    }

    /**
     * Routine to pad left side of a string with spaces
     * @param aString - String to pad
     * @param aLen - Minimum length of the result
     * @return String with padded length
     */
    public String padSpacesLeft(String aString, int aLen)
    {
        // Never truncates: padSpacesLeft("42", 6) gives "    42", and a 7-character string stays 7
        // characters.
        StringBuilder sb = new StringBuilder(aString);
        while (sb.length() < aLen)
        {
            sb.insert(0, " ");
        }
        return sb.toString();
    }
    
    /**
     * Routine to pad right side of a string with spaces
     * @param aString - String to pad
     * @param aLen - Minimum length of the result
     * @return String with padded length
     */
    public String padSpacesRight(String aString, int aLen)
    {
        // padSpacesRight("Name", 6) gives "Name  "; longer strings come back unchanged. Used to
        // align the column tables in the log.
        StringBuilder sb = new StringBuilder(aString);
        while (sb.length() < aLen)
        {
            sb.append(" ");
        }
        return sb.toString();
    }
    
    /**
     * Holds one column's header record from a .dmp file. Being an inner class, each instance needs
     * an enclosing PegaBulkMover, which loadDatabaseTable supplies implicitly.
     */
    public class BulkMoveMetaData
    {
        // Properties
        protected int mColumnIndex = 0;
        protected String mColumnName = null;
        protected int mColumnType = 0;
        protected int mColumnNullable = 0;
        protected int mColumnSize = 0;
        
        // Constructors
        public BulkMoveMetaData()
        {
        }
        
        public BulkMoveMetaData(int aColIndex, String aColName, int aColType, int aColNullable, int aColSize)
        {
            setColIndex(aColIndex);
            setColName(aColName);
            setColType(aColType);
            setColNullable(aColNullable);
            setColSize(aColSize);
        }

        // Public Methods
        public int getColIndex() { return mColumnIndex; }
        public String getColName() { return mColumnName; }
        public int getColType() { return mColumnType; }
        public int getColNullable() { return mColumnNullable; }
        public int getColSize() { return mColumnSize; }
        /**
         * True only for columnNullable (1). columnNoNulls (0) and columnNullableUnknown (2) both
         * count as not nullable, so such columns receive empty or zero values instead of null on
         * load.
         */
        public boolean isNullable() 
        {
            switch(getColNullable())
            {
                case ResultSetMetaData.columnNullable:
                    return true;
            }
            return false; 
        }
        
        public void setColIndex(int aColIndex) { mColumnIndex = aColIndex; }
        public void setColName(String aColName) { mColumnName = aColName; }
        public void setColType(int aColType) { mColumnType = aColType; }
        public void setColNullable(int aColNullable) { mColumnNullable = aColNullable; }
        public void setColSize(int aColSize) { mColumnSize = aColSize; }
    }
   
    /**
     * Logs the java.sql.Types name for a type code, such as CLOB for 2005, or "Unknown type!!!"
     * for codes not listed.
     */
    public void getTypeInfo(int t)
    {
        switch (t)
        {
            case Types.BIT:
                log("BIT");
                break;
            case Types.TINYINT:
                log("TINYINT");
                break;
            case Types.SMALLINT:
                log("SMALLINT");
                break;
            case Types.INTEGER:
                log("INTEGER");
                break;
            case Types.BIGINT:
                log("BIGINT");
                break;
            case Types.FLOAT:
                log("FLOAT");
                break;
            case Types.REAL:
                log("REAL");
                break;
            case Types.DOUBLE:
                log("DOUBLE");
                break;
            case Types.NUMERIC:
                log("NUMERIC");
                break;
            case Types.DECIMAL:
                log("DECIMAL");
                break;
            case Types.CHAR:
                log("CHAR");
                break;
            case Types.VARCHAR:
                log("VARCHAR");
                break;
            case Types.LONGVARCHAR:
                log("LONGVARCHAR");
                break;
            case Types.DATE:
                log("DATE");
                break;
            case Types.TIME:
                log("TIME");
                break;
            case Types.TIMESTAMP:
                log("TIMESTAMP");
                break;
            case Types.BINARY:
                log("BINARY");
                break;
            case Types.VARBINARY:
                log("VARBINARY");
                break;
            case Types.LONGVARBINARY:
                log("LONGVARBINARY");
                break;
            case Types.NULL:
                log("NULL");
                break;
            case Types.OTHER:
                log("OTHER");
                break;
            case Types.JAVA_OBJECT:
                log("JAVA_OBJECT");
                break;
            case Types.DISTINCT:
                log("DISTINCT");
                break;
            case Types.STRUCT:
                log("STRUCT");
                break;
            case Types.ARRAY:
                log("ARRAY");
                break;
            case Types.BLOB:
                log("BLOB");
                break;
            case Types.CLOB:
                log("CLOB");
                break;
            case Types.REF:
                log("REF");
                break;
            case Types.DATALINK:
                log("DATALINK");
                break;
            case Types.BOOLEAN:
                log("BOOLEAN");
                break;
            case Types.ROWID:
                log("ROWID");
                break;
            case Types.NCHAR:
                log("NCHAR");
                break;
            case Types.NVARCHAR:
                log("NVARCHAR");
                break;
            case Types.LONGNVARCHAR:
                log("LONGNVARCHAR");
                break;
            case Types.NCLOB:
                log("NCLOB");
                break;
            case Types.SQLXML:
                log("SQLXML");
                break;
            default:
                log("Unknown type!!!");
                break;
        }
    }
   
    /**
     * Forwards every Driver call to the wrapped driver. Because this class is loaded with
     * PegaBulkMover, DriverManager accepts it for connections made from this code even though the
     * wrapped driver comes from a separate URLClassLoader. getParentLogger always throws
     * SQLFeatureNotSupportedException.
     */
    class ClassLoaderDriverProxy implements Driver 
    {
        private Driver mDriver;

        ClassLoaderDriverProxy(Driver d) 
        {
            mDriver = d;
        }

        public boolean acceptsURL(String u) throws SQLException 
        {
            return mDriver.acceptsURL(u);
        }

        public java.sql.Connection connect(String u, java.util.Properties p) throws SQLException 
        {
            return mDriver.connect(u,p);
        }

        public int getMajorVersion() 
        {
            return mDriver.getMajorVersion();
        }

        public int getMinorVersion() 
        {
            return mDriver.getMinorVersion();
        }

        public DriverPropertyInfo[] getPropertyInfo(java.lang.String u, java.util.Properties p) throws SQLException 
        {
            return mDriver.getPropertyInfo(u,p);
        }

        public boolean jdbcCompliant() 
        {
            return mDriver.jdbcCompliant();
        }

        public String getWrappedDriverClass()
        {
            // Canonical name of the wrapped driver's class; loadDriver compares it with the
            // configured class name to detect an earlier registration.
            return mDriver.getClass().getCanonicalName();
        }
        
        public Logger getParentLogger() throws SQLFeatureNotSupportedException
        {
        	throw new SQLFeatureNotSupportedException();
        }
    }
    
    /**
     * Formats each record as the date, the level in parentheses and the message on one line,
     * followed by any throwable chain. The message is used as given, with no parameter
     * substitution.
     */
    public class PBMLogFormatter extends Formatter
    {
        /**
         * Recurses before printing, so the innermost exception prints first and the thrown one
         * last. For a SQLException it follows only getNextException, not getCause.
         */
        private void renderThrowable(Throwable t, StringBuilder sb)
        {
            if (t != null)
            {
                if (t instanceof SQLException)
                {
                    renderThrowable(((SQLException) t).getNextException(), sb);
                }
                else
                {
                    renderThrowable(t.getCause(), sb);
                }
                sb.append(t.getMessage()).append("\n");
                StackTraceElement[] st = t.getStackTrace(); 
                for (int i = 0; i < st.length; i++)
                {
                    sb.append("\t").append("at ").append(st[i]).append("\n");
                }
                sb.append("\n");
            }
        }
        
        @Override
        public String format(LogRecord aRecord)
        {
            StringBuilder sb = new StringBuilder(256);
            sb.append(new Date(aRecord.getMillis()))
              .append(" (")
              .append(aRecord.getLevel().getName())
              .append("): ")
              .append(aRecord.getMessage())
              .append("\n");
              renderThrowable(aRecord.getThrown(), sb);
            return sb.toString();
        }
        
    }

    /**
     * Serves, as an InputStream, the bytes between position 0 and the position the buffer had at
     * construction. The constructor records that position as the end and rewinds to 0.
     * loadDatabaseTable uses it to hand a binary value to setBinaryStream.
     */
    class ByteBufferStream extends InputStream {

        ByteBuffer byteBuffer = null;
        int buffEnd = 0;
        
        public ByteBufferStream(ByteBuffer aByteBuffer)
        {
            byteBuffer = aByteBuffer;
            buffEnd = byteBuffer.position();
            byteBuffer.position(0);
        }
        
        @Override
        public int available()
        {
            return byteBuffer.position();
        }

        @Override
        public void close() 
        {
            // Clearing resets the position to 0 so the buffer can be read again.
            byteBuffer.clear();
            byteBuffer.position(0);
        }
        
        @Override
        public boolean markSupported()
        {
            return false;
        }
        
        @Override
        public int read()
        {
            // Masking with 0xFF returns values from 0 to 255, so a byte of 0xFF is not mistaken
            // for the -1 end marker.
            return byteBuffer.position() < buffEnd ? (byteBuffer.get() & 0xFF) : -1;
        }
        
        @Override
        public int read(byte[] aBuff)
        {
            return read(aBuff, 0, aBuff.length);
        }

        @Override
        public int read(byte[] aBuff, int aPos, int aLen)
        {

            // Copies no more than remains before buffEnd and no more than fits after aPos. With
            // buffEnd 10, position 7 and an 8192-byte request, 3 bytes are copied and the next
            // call returns -1.
            if (byteBuffer.position() < buffEnd)
            {
                int moveLen = aLen; 

                moveLen = ((moveLen) > buffEnd - byteBuffer.position()) ? 
                            buffEnd - byteBuffer.position() : moveLen;
                moveLen = moveLen > (aBuff.length - aPos) ? aBuff.length - aPos : moveLen;
                
                byteBuffer.get(aBuff, aPos, moveLen);
                return moveLen;
            }
            else
            {
                return -1;
            }
        }

    }

}
