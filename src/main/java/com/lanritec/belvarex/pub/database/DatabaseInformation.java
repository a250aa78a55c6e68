package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents the DatabaseInformation
 */
public class DatabaseInformation
{
  /**
   * The returned string is kept so the registered identifier stays reachable from this class; the
   * field is otherwise unread here.
   */
  private static final String VERSION = ModuleVersion.register("$Id: DatabaseInformation.java 168338 2015-12-18 12:16:21Z AlexMorgan $");

  /** Name of the database engine e.g. Oracle, Microsoft SQL Server, etc. */
  private final String mProductName;

  /** The versont of the database engine, e.g. 11.2.0.1.0, 2.00.152 etc. */
  private final String mProductVersion;

  /** The numerical part of the database version, e.g. 9 for DB2 9.1.2 */
  private final int mProductMajorVersion;

  /** The numerical part of the database version, e.g. 1 for DB2 9.1.2 */
  private final int mProductMinorVersion;

  /** The name of the JDBC driver used to connect to this database engine */
  private final String mDriverName;

  /** The version of the JDBC driver used to connect to this database engine */
  private final String mDriverVersion;

  /** Major version of the JDBC driver */
  private final int mDriverMajorVersion;

  /** Minor version of the JDBC driver */
  private final int mDriverMinorVersion;

  /**
   * A character used to delimit character strings
   * Usually this is a single quote, but for some DBMSs it can be a double quote.
   */
  protected final String mDelimiter;

  /** Pseudo-enum for which kind of database engine we're dealing with */
  protected final int mDBProductFamily;

  /** The version of the Oracle database engine in numerical form */
  private List<Integer> mDBServerVersion;

  /** The name of the default schema that is the result of a
   *  default connection. This value is dependent on the connect user
   *  and how this name was used in the connection string.
   *  Null if this could not be determined.
   */
  protected String mDefaultSchemaForConnection = null;

  /** True if the database is configured to support Unicode strings */
  private boolean mIsUnicodeDatabase = false;

  /** The size of the largest encoded character */
  private int mMaxEncodedCharSize = 1;
  
  /**
   * Maximum number of columns each table can hold.
   */
  private int maxColumnsInTable;
  
  /**
   * Values of mDBProductFamily. Both constructors pick exactly one of these, and the is* checks
   * compare against them, so renumbering changes only what callers persist or pass to the second
   * constructor.
   */
  public static final int DB_TYPE_GENERIC = 0;
  public static final int DB_TYPE_MSSQL = 1;
  public static final int DB_TYPE_DB2UDB = 2;
  public static final int DB_TYPE_DB2ZOS = 3;
  public static final int DB_TYPE_ORACLE = 4;
  public static final int DB_TYPE_APACHE = 5;
  public static final int DB_TYPE_POSTGRES = 6;
  public static final int DB_TYPE_TERADATA = 7;
  public static final int DB_TYPE_COUCHBASE = 8;
  public static final int DB_TYPE_CASSANDRA = 9;

  /**
   * Display labels only; family detection compares against its own literals, so these names do not
   * feed the DB_TYPE mapping.
   */
  public static final String DISPLAY_NAME_POSTGRES             = "PostgreSQL";
  public static final String DISPLAY_NAME_ORACLE               = "Oracle";
  public static final String DISPLAY_NAME_DB2ZOS               = "IBM DB2 z/OS";
  public static final String DISPLAY_NAME_DB2LUW               = "IBM DB2 LUW";
  public static final String DISPLAY_NAME_MSSQL                = "Microsoft SQL Server";
  
  /**
   * Constructor
   * @param aProductName      the name of the underlying database product
   * @param aProductVersion   the version of the underlying database product
   * @param aProductMajorVersion the product major version number e.g. 9
   * @param aProductMinorVersion the product minor version number e.g. 1
   * @param aDriverName       the name of the database driver
   * @param aDriverVersion    the version of the database driver
   * @param aConfigProductName the reported name of the JDBC product family as read from the JDBC properties file; 
   *                           may be of {@code null}, in which case the different brands are detected by testing for patterns in the product name
   * @param aDelimiter        the delimiter used when defining a string.
   * @param aDriverMajorVersion the driver major version number
   * @param aDriverMinorVersion the driver minor version number
   */
  public DatabaseInformation (String aProductName,
                              String aProductVersion,
                              int aProductMajorVersion,
                              int aProductMinorVersion,
                              String aDriverName,
                              String aDriverVersion,
                              String aConfigProductName,
                              String aDelimiter,
                              int aDriverMajorVersion,
                              int aDriverMinorVersion)
  {
    mProductName          = aProductName;
    mProductVersion       = aProductVersion;
    mProductMajorVersion  = aProductMajorVersion;
    mProductMinorVersion  = aProductMinorVersion;
    mDriverName           = aDriverName;
    mDriverVersion        = aDriverVersion;
    mDelimiter            = aDelimiter;
    mDriverMajorVersion   = aDriverMajorVersion;
    mDriverMinorVersion   = aDriverMinorVersion;

    // With no configured name, the product name reported by the driver decides the family. A null
    // aProductName then throws NullPointerException on the first compareTo.
    if (aConfigProductName == null) {
    	// The first match wins, so order matters. A name equal to "Oracle" never reaches the later
    	// prefix tests.
    	if (aProductName.compareTo("MS SQL Server") == 0 || aProductName.compareTo("Microsoft SQL Server") == 0) 
    	{
    		mDBProductFamily = DB_TYPE_MSSQL;
    	} 
    	else if (aProductName.startsWith("DB2"))
    	{
    	    // DB2 names containing a slash, such as "DB2/LINUXX8664", count as distributed. Any
    	    // other name starting with "DB2" counts as z/OS.
    	    if (aProductName.contains("/")) {
    	      mDBProductFamily = DB_TYPE_DB2UDB;
    	    } else {
    	      mDBProductFamily = DB_TYPE_DB2ZOS;
    	    }
    	} 
    	else if (aProductName.compareTo("Oracle") == 0) 
    	{
    		mDBProductFamily = DB_TYPE_ORACLE;
    		// Determine the Oracle product version
    		mDBServerVersion = getOracleVersionFromProductName(aProductVersion);
    	} 
    	else if (aProductName.compareTo("Apache Derby") == 0) 
    	{
    		mDBProductFamily = DB_TYPE_APACHE;
    	}
    	else if (aProductName.toLowerCase().startsWith("postgres") || aProductName.startsWith("EnterpriseDB"))
    	{
    		mDBProductFamily = DB_TYPE_POSTGRES;
    	}
    	else if (aProductName.startsWith("Teradata"))
    	{
    		mDBProductFamily = DB_TYPE_TERADATA;
    	}
    	else if (aProductName.toLowerCase().startsWith("cassandra")) {
          mDBProductFamily = DB_TYPE_CASSANDRA;
        }
    	else
    	{
    		// Unrecognised names fall back to GENERIC rather than failing.
    		mDBProductFamily = DB_TYPE_GENERIC;
    	}
    }
    else
    {
      // A configured name overrides the driver's product name. Unlike the branch above, only "MS
      // SQL Server" maps to MSSQL here.
      if (aConfigProductName.compareTo("MS SQL Server") == 0)
    	{
    		mDBProductFamily = DB_TYPE_MSSQL;
    	}
    	else if (aConfigProductName.startsWith("DB2"))
    	{
    	    if (aConfigProductName.contains("/")) {
    	      mDBProductFamily = DB_TYPE_DB2UDB;
    	    } else {
    	      mDBProductFamily = DB_TYPE_DB2ZOS;
    	    }
    	}
    	else if (aConfigProductName.compareTo("Oracle") == 0)
    	{
    		mDBProductFamily = DB_TYPE_ORACLE;
    		// Determine the Oracle product version
    		mDBServerVersion = getOracleVersionFromProductName(aProductVersion);
    	}
    	else if (aConfigProductName.compareTo("Apache Derby") == 0)
    	{
    		mDBProductFamily = DB_TYPE_APACHE;
    	}
    	else if (aConfigProductName.startsWith("Postgres") || aConfigProductName.startsWith("EnterpriseDB"))
    	{
    		mDBProductFamily = DB_TYPE_POSTGRES;
    	}
    	else if (aConfigProductName.startsWith("Teradata"))
    	{
    		mDBProductFamily = DB_TYPE_TERADATA;
    	}
    	else if (aConfigProductName.toLowerCase().startsWith("cassandra"))
        {
          mDBProductFamily = DB_TYPE_CASSANDRA;
        }
    	else
    	{
    		mDBProductFamily = DB_TYPE_GENERIC;
    	}
    }

  }

  /**
   * Constructor
   * @param aProductName      the name of the underlying database product
   * @param aProductVersion   the version of the underlying database product
   * @param aProductMajorVersion the product major version number e.g. 9
   * @param aProductMinorVersion the product minor version number e.g. 1
   * @param aDriverName       the name of the database driver
   * @param aDriverVersion    the version of the database driver
   * @param aProductFamily    the database product family, using one of the static constants e.g. {@code DB_TYPE_GENERIC}
   * @param aDelimiter        the delimiter used when defining a string.
   * @param aDriverMajorVersion the driver major version number
   * @param aDriverMinorVersion the driver minor version number
   */
  public DatabaseInformation (String aProductName, 
		  			String aProductVersion, 
		  			int aProductMajorVersion,
		  			int aProductMinorVersion,
		  			String aDriverName, 
		  			String aDriverVersion, 
		  			int aProductFamily,
		  			String aDelimiter,
		  			int aDriverMajorVersion,
                    int aDriverMinorVersion) {
    mProductName = aProductName;
    mProductVersion = aProductVersion;
    mProductMajorVersion = aProductMajorVersion;
    mProductMinorVersion = aProductMinorVersion;
    mDriverName = aDriverName;
    mDriverVersion = aDriverVersion;
    mDriverMajorVersion = aDriverMajorVersion;
    mDriverMinorVersion = aDriverMinorVersion;
    mDBProductFamily = aProductFamily;
    mDelimiter = aDelimiter;

    // The caller's family is trusted as given, and the Oracle version is parsed only for ORACLE.
    // It throws if aProductVersion is not in the expected form.
    if (mDBProductFamily == DB_TYPE_ORACLE) {
      mDBServerVersion = getOracleVersionFromProductName (aProductVersion);
    }
  }

  /**
   * Returns the name of the underlying database product
   *
   * @return  The name of the database product.
   */
  public String getProductName()
  {
    return mProductName;
  }


  /**
   * Returns the version of the underlying database product.
   *
   * @return  The version of the database product.
   */
  public String getProductVersion()
  {
    return mProductVersion;
  }


  /**
   * Returns the major version of the underlying database
   * product.
   *
   * @return  The product major version of the database.
   */
  public int getProductMajorVersion()
  {
    return mProductMajorVersion;
  }


  /**
   * Returns the minor version of the underlying database
   * product.
   *
   * @return  The product minor version of the database.
   */
  public int getProductMinorVersion()
  {
    return mProductMinorVersion;
  }


  /**
   * Returns the name of the underlying database driver.
   *
   * @return  The name of the database driver.
   */
  public String getDriverName()
  {
    return mDriverName;
  }


  /**
   * Returns the version of the underlying database
   * driver.
   *
   * @return  The version of the database driver.
   */
  public String getDriverVersion()
  {
    return mDriverVersion;
  }

  /**
   * Returns the delimiter used to define a string.
   *
   * @return  The delimiter used to define a string for this database.
   * Usually this is a ' (single) but for some databases it can be a " (double).
   */
  public String getDelimiter()
  {
    return mDelimiter;
  }


  /**
   * Returns the major version of the underlying database
   * driver.
   *
   * @return  The driver major version of the database.
   */
  public int getDriverMajorVersion()
  {
    return mDriverMajorVersion;
  }


  /**
   * Returns the minor version of the underlying database
   * driver.
   *
   * @return  The driver minor version of the database.
   */
  public int getDriverMinorVersion()
  {
    return mDriverMinorVersion;
  }

  /**
   * The name of the default schema that is the result of a
   * default connection. This value is dependent on the connect user
   * and how this name was used in the connection string.
   *
   * @return  The default schema for a connection.
   *          {@code Null} if could not be determined.
   */
  @Deprecated
  public String getDefaultSchemaForConnection ()
  {
    return mDefaultSchemaForConnection;
  }

  /**
   * The name of the default schema that is the result of a
   * default connection. This value is dependent on the connect user
   * and how this name was used in the connection string.
   *
   * @param aDefaultSchemaForConnection    The default schema for a connection.
   *          {@code Null} if could not be determined.
   */
  public void setDefaultSchemaForConnection (String aDefaultSchemaForConnection)
  {
    mDefaultSchemaForConnection = aDefaultSchemaForConnection;
  }
  /**
   * True if the current DB is Oracle
   */
  public boolean isOracle() {
    return mDBProductFamily == DB_TYPE_ORACLE;
  }

  /**
   * Check whether the current DB is at least version aMinimumVersion, comparing
   * the version string by the period character, matching each component from
   * the left. Returns true when this version string is greater. Returns false
   * when the version string is less than aMinimumVersion. If all compared
   * components are equal, the result is true.
   * For example, if the current DB is version 11.1.0.1 and you pass in "10.2"
   * the result will be true, while if you pass in "11.1.0.2" the result will
   * be false.
   * The supplied version may be less precise than the actual version, for example "11",
   * but not more precise; in that case a RuntimeException is thrown.
   *
   * @param aMinimumVersion the version to compare to
   * @return true when this version is at least aMinimumVersion
   */
  public boolean isVersionAtLeast(String aMinimumVersion) {
    // Split the version string into its components
    String[] verComponents = aMinimumVersion.split("\\.");
    // Only Oracle has a parsed server version; other databases compare their major and minor version
    List<Integer> serverVersion = mDBServerVersion != null ? mDBServerVersion : Arrays.asList(mProductMajorVersion, mProductMinorVersion);
    
    // Check for an invalid version string
    if (verComponents.length > serverVersion.size()) {
      throw new RuntimeException("Requested version is more specific than actual version.");
    }

    // Do the actual comparison
    for (int verIdx = 0; verIdx < verComponents.length; verIdx++) {
      // The comparison is numeric per component, so "11.10" is greater than "11.9", unlike a
      // string comparison.
      int cmp = serverVersion.get(verIdx) - Integer.parseInt(verComponents[verIdx]);
      if (cmp > 0) {
        // We're greater, so we're at least as high
        return true;

      } else {

        // We are equal, so the result depends on whether we're the last number of the version
        if (cmp == 0) {
          // Equal on every supplied component means at least that version. For example, actual
          // 11.2.0.1.0 against "11.2" gives true.
          if (verIdx == verComponents.length-1) {
            // We are equal and we're the last number of the version, so we must be at least as high
            return true;
          }
        } else {
          // If we got here, we're smaller than the version to compare to
          return false;
        }

      }
    }

    // Only reached when no version components were supplied
    return false;
  }

  /**
   * The type of DB this represents
   */
  public int getDatabaseType() {
    return mDBProductFamily;
  }

  /**
   * Get the numeric components of an Oracle database version
   * @param productName the Oracle product version string
   * @return the version numbers, from the most significant one
   */
  private static List<Integer> getOracleVersionFromProductName(String productName) {
    // Exactly five dot-separated numbers are required, optionally after text ending in "Release ".
    // For example, "Oracle Database 11g Release 11.2.0.1.0 - Production" gives [11, 2, 0, 1, 0].
    // DOTALL lets the trailing text span several lines.
    Pattern p = Pattern.compile("(.*Release )?(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+).*", Pattern.DOTALL);
    Matcher m = p.matcher(productName);
    if (m.matches()) {
      // The capacity is 6, one more than the five numbers stored, because group 1 is the optional
      // prefix and is skipped.
      List<Integer> oraVersionNumbers = new ArrayList<Integer>(m.groupCount());
      for (int captureGroupIdx = 2; captureGroupIdx <= m.groupCount(); captureGroupIdx++) {
        oraVersionNumbers.add(new Integer(Integer.parseInt(m.group(captureGroupIdx))));
      }

      return oraVersionNumbers;
    } else {
      throw new IllegalArgumentException("Could not determine Oracle version from product name '"+productName+"'");
    }
  }

  /**
   * True if this is MSSQL
   */
  public boolean isMSSQL() {
    return mDBProductFamily == DB_TYPE_MSSQL;
  }

  /**
   * @return whether or not the connected DB is Postgres.
   */
  public boolean isPostgres() {
    return mDBProductFamily == DatabaseInformation.DB_TYPE_POSTGRES;
  }

  /**
   * Check whether the supplied database information describes an DB2 database on a mainframe.
   *
   * @return <code>true</code> if the DBMS is a mainframe database, <code>false</code> if it is not.
   */
  public boolean isZOS()
  {
    return mDBProductFamily == DB_TYPE_DB2ZOS;
  }

  /**
   * Check if the DB2 database is a distributed database.
   */
  public boolean isDB2UDB() {
    return mDBProductFamily == DatabaseInformation.DB_TYPE_DB2UDB;
  }


  /**
   * Set whether this database can handle unicode strings
   *
   * @param isUnicodeDatabase
   */
  public void setUnicodeDatabase(boolean isUnicodeDatabase) {
    mIsUnicodeDatabase = isUnicodeDatabase;
  }


  /**
   * Indicate whether the DBMS supports storing Unicode strings.
   *
   * @return {@code true} if Unicode strings are supported, {@code false} otherwise.
   */
  public boolean isUnicodeDatabase()
  {
    return mIsUnicodeDatabase;
  }


  /**
   * Return the size of the largest encoded character in the database.
   * @return maximum number of bytes representing a single character
   */
  public int getMaxEncodedCharSize()
  {
    return mMaxEncodedCharSize;
  }


  /**
   * Sets the size of the largest encoded character
   * @param maxEncodedCharSize maximum encoded char size
   */
  public void setMaxEncodedCharSize(int maxEncodedCharSize)
  {
     this.mMaxEncodedCharSize = maxEncodedCharSize;
  }

  /**
   * These limits default to 0 until a setter is called, and nothing here validates them.
   */
  public void setMaxColumnsInTable(int maxColumnsInTable) {
    this.maxColumnsInTable = maxColumnsInTable;
  }

  public int getMaxColumnsInTable() {
    return maxColumnsInTable;
  }

  private int maxRowSize;

  public void setMaxRowSize(int maxRowSize) {
    this.maxRowSize = maxRowSize;
  }

  public int getMaxRowSize() {
    return maxRowSize;
  }

  private int maxConnections;

  public int getMaxConnections() {
    return this.maxConnections;
  }
  
  public void setMaxConnections(int maxConnections) {
    this.maxConnections = maxConnections;
  }
}
