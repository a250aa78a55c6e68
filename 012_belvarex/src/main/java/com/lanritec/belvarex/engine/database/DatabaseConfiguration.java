/*
 * Describes how to connect to one named database: a JDBC URL or a data source, the credentials,
 * pool limits, JDBC driver properties, a failover database and SQL to run before and after commit.
 * One constructor reads a definition clipboard page. When that page's connect method is
 * "PreferenceEntry", it reads everything except the name from settings keyed
 * "database/databases/<name>/<setting>". The other constructor reads only those settings. Both use
 * the shared check methods to normalize counts, and both use the keyring to fill in blank
 * passwords. For data sources, both register with DataSourceManager before returning, and throw
 * BadDatabaseDefinitionException when registration fails. validateDBPage checks a page and
 * attaches messages instead of throwing.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.crypto.KeyringImpl;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.jdbcURL.JdbcURLParser;
import com.lanritec.belvarex.engine.database.jdbcURL.ParseException;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadDatabaseDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public final class DatabaseConfiguration
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
	/**
	 * The value is whatever ModuleVersion.register returns for the id string, and the call runs
	 * when the class is initialized.
	 */
	public final static String VERSION = ModuleVersion.register("$Id: DatabaseConfiguration.java,v 1.25 2006/04/26 21:10:27 jdoe Exp $");

	/**
	 * Some static versions of constants defined here so other classes can use them
	 */
  static final String sURLInDB = "URL";
  /**
   * These are the three recognized values of the pyConnectMethod page property: "URL" takes the
   * URL from the page, "DataSource" takes JNDI names from the page, and "PreferenceEntry" reads
   * the whole definition from the settings.
   */
  static final String sDataSourceInDB = "DataSource";
  static final String sConfigInPreferences = "PreferenceEntry";

  /**
   * classForName turns a missing class into NoClassDefFoundError, so this static initializer needs
   * no checked-exception handling.
   */
  private static final LogHelper oLog = new LogHelper(classForName("com.lanritec.belvarex.engine.database.DatabaseConfiguration"));

  // this class can be built in one of two ways: from the preferences only (no clipboard page),
  // or from a database definition page on the clipboard.
  private final String mName;
  /**
   * Null whenever the definition came from settings, including a page whose method is
   * PreferenceEntry; isPreferenceDefinition and equals both depend on this.
   */
  private final ClipboardPage mDefPage;   // only used for db in engine mode
  /**
   * Either oURL or oDataSource once a constructor completes. With oURL, the data source name and
   * the XA fields are null; with oDataSource, mURL is null.
   */
  private final ConnectionMechanism mConnectionMechanism;
  private final String mURL;
  private final String mDataSourceName;
  private final String mXADataSourceName;
  private final String mUserName;
  private final String mPassword;
  private final String mXAUserName;
  private final String mXAPassword;
  /**
   * Stays 0 when the value is absent, blank, negative or unparsable.
   */
  private final int mMinConnectionCount;
  /**
   * 0 means unlimited. Whenever this is non-zero, it is at least the minimum, because a
   * conflicting pair resets it to 0.
   */
  private final int mMaxConnectionCount;
  /**
   * Defaults to 10 when the value is absent or invalid; 0 is kept as given.
   */
  private final int mMaxConnectionTimeout;
  /**
   * Always 0 when the maximum is 0, otherwise at least 1.
   */
  private final int mReservedConnectionCount;
  /**
   * Null when no properties were configured or the properties file could not be loaded. The same
   * object is handed out by getJDBCProperties.
   */
  private final Properties mJDBCProperties;
  /**
   * Trimmed and lowercased; null when absent or blank.
   */
  private String mFailoverDBName; // not final so failover can be disabled
  /**
   * On the page path this is read only when a failover database is named.
   */
  private final String mFailoverProcSchema;
  /**
   * Empty values are stored as null on both paths, so callers only need a null test; the same
   * holds for mPostCommitSQL.
   */
  private final String mPreCommitSQL;
  private final String mPostCommitSQL;

  /*
   * This is the constructor used internaly in the engine.  The thread argument is not used.
   */
  DatabaseConfiguration(ClipboardPage aDefPage, PRThreadImpl aThread) throws BadDatabaseDefinitionException
  {
    // The database name is mandatory. It is checked before mName is set, so the exception carries
    // an empty name.
    ClipboardProperty oDBNameProp = aDefPage.getIfPresent("pyRWDatabase");
    if (oDBNameProp == null)
    {
      oLog.warn("Encountered a database definition with no database name!");
      throw new BadDatabaseDefinitionException("",
                                               "The Database definition does not contain a database name",
                                               "Problem getting connection information for a database",
                                               20);
    }
    // Lowercased here, so a page naming "Main" reads its settings under database/databases/main/.
    mName = oDBNameProp.getStringValue().toLowerCase();
    ClipboardProperty oConnectProp = aDefPage.getIfPresent("pyConnectMethod");
    // When the property is absent, sConnectMethod is null and matches none of the three constants.
    // It then falls through to the page branch and ends at the "Invalid definition type"
    // exception.
    String sConnectMethod = oConnectProp == null ? null : oConnectProp.getStringValue();

    // For PreferenceEntry, the page supplies only the name and the method; every other value comes
    // from the settings, as in the String constructor. Unlike that constructor, this path does not
    // copy user or password into the JDBC properties.
    if (sConfigInPreferences.equals(sConnectMethod))
    {
      StringBuffer sbDBNode = StringBufferFactory.acquire(256);
      // The trailing slash keeps a database named "main" from matching settings of a database
      // named "mainx".
      sbDBNode.append("database/databases/").append(mName).append("/");
      // Construction fails unless at least one setting exists under database/databases/<name>/.
      if (Settings.getSettingsStartingWith(StringBufferFactory.exchangeForString(sbDBNode)).size() == 0)
      {
        // no preferences for this db
        oLog.warnForced("Database " + mName + " should be defined in the bootstrap preferences, but it is not there.");
        throw new BadDatabaseDefinitionException(mName, "Database is defined as being in the preferences, but it is not there.");
      }

      // A null page makes this configuration report itself as a preference definition.
      mDefPage = null;

      mUserName = getUserNameFromPreferences(mName);
      // A blank or missing preference password is replaced by the keyring password for this
      // database name, when one exists.
      mPassword = retrieveEncryptedPassword(mName, getPasswordFromPreferences(mName));

      String sURLValue = getURLFromPreferences(mName);
      
      int nMinCount = getMinConnectionCountFromPreferences(mName);
      int nMaxCount = getMaxConnectionCountFromPreferences(mName);

      // A minimum above a non-zero maximum makes the maximum 0 (unlimited) and keeps the minimum.
      // For example, min 5 and max 3 become min 5 and max 0.
      if (nMinCount > nMaxCount && nMaxCount != 0)
      {
        oLog.error("Invalid Minimum/Maximum settings for " + mName + ", allowing unlimited connections.");
      	nMaxCount = 0;
      }
      
      mMinConnectionCount = nMinCount;
      mMaxConnectionCount = nMaxCount;

      mMaxConnectionTimeout = getMaxConnectionTimeoutFromPreferences(mName);
      // Uses the already-corrected maximum, so a maximum reset to 0 also gives 0 reserved
      // connections.
      mReservedConnectionCount = getReservedConnectionCountFromPreferences(mName, mMaxConnectionCount);

      // Problems with the file only log an error and leave the properties null; they never stop
      // construction.
      mJDBCProperties = loadPropertiesFromFile(mName);
      mFailoverProcSchema = getFailoverProcedureSchemaFromPreferences(mName);
      mPreCommitSQL = getSQLFromPreferences(mName, "preCommit");
      mPostCommitSQL = getSQLFromPreferences(mName, "postCommit");

      // failover database handling
      String sFailoverDBValue = getDBSettingVal(mName, "failoverDB");
      if (sFailoverDBValue != null)
      {
        // A blank failover setting counts as no failover database.
        if (sFailoverDBValue.trim().equals(""))
        {
          mFailoverDBName = null;
        }
        else
        {
          mFailoverDBName = sFailoverDBValue.trim().toLowerCase();
        }
      }
      else
      {
      	mFailoverDBName = null;
      }

      // A URL setting, even an empty one, selects URL mode, and the data source settings are then
      // ignored.
      if (sURLValue == null) //identified by generic or web sphere data source name
      {
        String dataSourceName = getDataSourceNameFromPreferences(mName);
        String dataSourceNameXA = getXADataSourceNameFromPreferences(mName);
        // The XA data source name is optional, but the plain data source name is required when
        // there is no URL.
        if (dataSourceName == null)
        {
          oLog.warn("The preference node for database BelvaRex does not have a url or name entry");
          throw new BadDatabaseDefinitionException(mName,
                                                   "The preference node for the database does not have either a url or a name entry",
                                                   "Problem getting connection information for database " + mName,
                                                   20);
        }
        else
        {
          mConnectionMechanism = ConnectionMechanism.oDataSource;
          mURL = null;
          mDataSourceName = dataSourceName;
          mXADataSourceName = dataSourceNameXA;

          mXAUserName = getXAUserNameFromPreferences(mName);
          mXAPassword = retrieveEncryptedPassword(mName, getXAPasswordFromPreferences(mName));

          // Registration happens inside the constructor, so a configuration that exists always has
          // its data sources registered. A false result aborts construction.
          if (!DataSourceManager.getInstance().registerDatabase(mName,
                                                                mDataSourceName,
                                                                mUserName,
                                                                mPassword,
                                                                mXADataSourceName,
                                                                mXAUserName,
                                                                mXAPassword,
                                                                ConnectionManager.areDataSourcesCached()) )
          {
          	oLog.warnForced("The DataSource(s) for " + mName + " could not be obtained");
            throw new BadDatabaseDefinitionException(mName,
                                                     "The datasources for this database defitinition could not be obtained",
                                                     "Problem getting connection information for database " + mName,
                                                     20);
          }
        }
      }
      else  // static URL
      {
        // In URL mode the plain user name and password are still kept; only the data source and XA
        // fields are cleared.
        mConnectionMechanism = ConnectionMechanism.oURL;
        mURL = sURLValue;
        mDataSourceName = null;
        mXADataSourceName = null;
        mXAUserName = null;
        mXAPassword = null;
      }
    }
    else
    {
      mDefPage = aDefPage;
      
      // minimum connections
      int nMinConnectionCount = 0;
      // An absent property leaves the minimum at 0; a present one goes through the same checks as
      // the settings value.
      ClipboardProperty oMinConnectionCountProp = mDefPage.getIfPresent("pyMinimumConnectionCount");
      if (oMinConnectionCountProp != null)
      {
        String sValue = oMinConnectionCountProp.getStringValue();
        nMinConnectionCount = checkMinConnectionCount(mName, sValue);
      }
      
      // maximum connections
      int nMaxConnectionCount = 0;
      ClipboardProperty oMaxConnectionCountProp = mDefPage.getIfPresent("pyMaximumConnectionCount");
      if (oMaxConnectionCountProp != null)
      {
        String sValue = oMaxConnectionCountProp.getStringValue();
        nMaxConnectionCount = checkMaxConnectionCount(mName, sValue);
      }
      
      // Same rule as the settings path: min 4 with max 2 becomes min 4 with max 0 (unlimited).
      if (nMinConnectionCount > nMaxConnectionCount && nMaxConnectionCount != 0)
      {
        oLog.error("Invalid Minimum/Maximum settings for " + mName + ", allowing unlimited connections.");
      	nMaxConnectionCount = 0;
      }
      
      mMinConnectionCount = nMinConnectionCount;
      mMaxConnectionCount = nMaxConnectionCount;
      
      // connection timeouts (for max connections)
      int nMaxConnectionTimeout = 10;
      ClipboardProperty oMaxConnectionTimeoutProp = mDefPage.getIfPresent("pyMaximumConnectionTimeout");
      if (oMaxConnectionTimeoutProp != null)
      {
        String sValue = oMaxConnectionTimeoutProp.getStringValue();
        nMaxConnectionTimeout = checkMaxConnectionTimeout(mName, sValue);
      }
      mMaxConnectionTimeout = nMaxConnectionTimeout;
      
      // reserved connections (for max connections, must have at least one if there are any maximums specified
      int nReservedConnectionCount = 0;
      // The reserved count applies only when a maximum is set. Then it defaults to 1 even without
      // the property; with max 0 the property is ignored and the count is 0.
      if (mMaxConnectionCount != 0)
      {
        nReservedConnectionCount = 1;
        ClipboardProperty oReservedConnectionCountProp = mDefPage.getIfPresent("pyReservedConnectionCount");
        if (oReservedConnectionCountProp != null)
        {
          String sValue = oReservedConnectionCountProp.getStringValue();
          nReservedConnectionCount = checkReservedConnectionCount(mName, sValue);
        }
      }
      mReservedConnectionCount = nReservedConnectionCount;
      
      String sPreCommitSQL = null, sPostCommitSQL = null;
      // The commit SQL comes from the "PreCommit" and "PostCommit" entries of pySQL; if pySQL is
      // absent, both stay null.
      ClipboardProperty oSQLProp = mDefPage.getIfPresent("pySQL");
      if (oSQLProp != null)
      {
        sPreCommitSQL = oSQLProp.getStringValue("PreCommit");        
        sPostCommitSQL= oSQLProp.getStringValue("PostCommit");        
      }
      
      if (sPreCommitSQL == null || sPreCommitSQL.length() == 0)
      {
        mPreCommitSQL = null;
      }
      else
      {
        mPreCommitSQL = sPreCommitSQL;
      }
      if (sPostCommitSQL == null || sPostCommitSQL.length() == 0)
      {
        mPostCommitSQL = null;
      }
      else
      {
        mPostCommitSQL = sPostCommitSQL;
      }

      // jdbc driver properties
      oConnectProp = mDefPage.getIfPresent("pyConnectionProperties");
      if (oConnectProp != null)
      {
        Properties oProps = new Properties();
        try
        {
          // load the properties from the bytes of the property value
          oProps.load(new ByteArrayInputStream(oConnectProp.getStringValue().getBytes()));
          mJDBCProperties = oProps;
        }
        catch (IOException eIO)
        {
          // A load failure becomes a definition error, unlike the settings path, which only logs
          // and continues.
          throw new BadDatabaseDefinitionException(mName, "Unable to use JDBC properties: " + eIO.getMessage());
        }
      }
      else
      {
        mJDBCProperties = null;
      }

      // failover database handling
      oConnectProp = mDefPage.getIfPresent("pyFailoverDBName");
      if (oConnectProp != null)
      {
        String sValue = oConnectProp.getStringValue();
        // A blank name counts as no failover; otherwise it is trimmed and lowercased, so " Backup
        // " becomes "backup".
        if (sValue.trim().equals(""))
        {
          mFailoverDBName = null;
        }
        else
        {
          mFailoverDBName = sValue.trim().toLowerCase();
        }
      }
      else
      {
      	mFailoverDBName = null;
      }

	    // failover procedure schema handling
      if (mFailoverDBName != null)
      {
        oConnectProp = mDefPage.getIfPresent("pyFailoverProcSchema");
        if (oConnectProp != null)
        {
          String sValue = oConnectProp.getStringValue();
          if (sValue.trim().equals(""))
          {
            mFailoverProcSchema = null;
          }
          else
          {
            mFailoverProcSchema = sValue.trim();
          }
        }
        else
        {
          mFailoverProcSchema = null;
        }
      }
      else
      {
        mFailoverProcSchema = null;
      }

      // User and password are read for every connect method. A blank password is replaced from the
      // keyring under the lowercased name.
      mUserName = mDefPage.getString("pyDBUser");
      
      mPassword = retrieveEncryptedPassword(mName, mDefPage.getString("pyDBPassword"));

      // The connect method is dispatched only here, after all shared properties are read. Errors
      // found earlier, such as unusable JDBC properties, are therefore reported first.
      if (sURLInDB.equals(sConnectMethod))
      {
        mConnectionMechanism = ConnectionMechanism.oURL;
        // The URL is taken as entered; this constructor does not parse it.
        mURL = mDefPage.getString("pyDatabaseURL");
        mDataSourceName = null;
        mXADataSourceName = null;
        mXAUserName = null;
        mXAPassword = null;
      }
      else if (sDataSourceInDB.equals(sConnectMethod))
      {
        mConnectionMechanism = ConnectionMechanism.oDataSource;
        mURL = null;
        mDataSourceName = mDefPage.getString("pyDataSourceJNDIName");
        mXADataSourceName = mDefPage.getString("pyXADataSourceJNDIName");
        mXAUserName = mDefPage.getString("pyXAUser");
        // The XA password uses the same keyring fallback and key as the main password. When both
        // are blank, both resolve to the same keyring entry.
        mXAPassword = retrieveEncryptedPassword(mName, mDefPage.getString("pyXAPassword"));
        if (!DataSourceManager.getInstance().registerDatabase(mName,
                                                              mDataSourceName,
                                                              mUserName,
                                                              mPassword,
                                                              mXADataSourceName,
                                                              mXAUserName,
                                                              mXAPassword,
                                                              ConnectionManager.areDataSourcesCached()) )
        {
          throw new BadDatabaseDefinitionException(mName,
                                                   "The datasources for this database defitinition could not be obtained",
                                                   "Problem getting connection information for database " + mName,
                                                   20);
        }
      }
      else
      {
        // This also covers a page with no pyConnectMethod at all.
        throw new BadDatabaseDefinitionException(mName, "Invalid definition type.");
      }
    }
  }

  /*
   * This method loads a properties file from a filename specified in the database configuration
   */
  private Properties loadPropertiesFromFile(final String aDBName)
  {
    // The setting value is used directly as a file path. Existence and readability are checked
    // first so the log names the exact problem; every failure returns null.
    String sFileName = getDBSettingVal(aDBName, "propertiesFile");

    if (sFileName != null)
    {
      File fHandle = new File(sFileName);

      // some validation for the properties file
      if (!fHandle.exists())
      {
        oLog.error("The properties file specified for database " + aDBName + " does not exist");
        return null;
      }
      if (!fHandle.canRead())
      {
        oLog.error("The properties file specified for database " + aDBName + " cannot be read");
        return null;
      }
      try
      {
        FileInputStream fisProperties = new FileInputStream(fHandle);
        Properties propJDBC = new Properties();
        // Loaded in standard Properties format; the caller may add user and password entries to
        // the returned object afterwards.
        propJDBC.load(fisProperties);
        fisProperties.close();
        return propJDBC;
      }
      catch (IOException ioEx)
      {
        oLog.error("I/O Exception reading properties for database " + aDBName + ", properties not used: " + ioEx.getMessage());
      }
    }
    return null;
  }

  /*
   * This constructor builds the configuration from the preferences only.
   */
  DatabaseConfiguration(String aDBName) throws BadDatabaseDefinitionException
  {
    // Settings are then read under the lowercased name. The note below applies: an undefined
    // database gives null settings and default counts, not an error, unless neither url nor
    // dataSource is set.
    mName = aDBName.toLowerCase();
    // clipboard only used internal to the engine
    mDefPage = null;

    // DEVELOPER NOTE: these are all loaded in case they are needed later but
    // are not validated until they are used.  If you call this method on a
    // database that is not defined in the preferences, you will get empty
    // results (no indication that the database is not in the preferences)
    mUserName = getUserNameFromPreferences(mName);
    mPassword = retrieveEncryptedPassword(mName, getPasswordFromPreferences(mName));

    String sURLValue = getURLFromPreferences(mName);

    int nMinCount = getMinConnectionCountFromPreferences(mName);
    int nMaxCount = getMaxConnectionCountFromPreferences(mName);

    // Same correction as the page paths: a minimum above a non-zero maximum turns the maximum to
    // 0.
    if (nMinCount > nMaxCount && nMaxCount != 0)
    {
      oLog.error("Invalid Minimum/Maximum settings for " + mName + ", allowing unlimited connections.");
      nMaxCount = 0;
    }

    mMinConnectionCount = nMinCount;
    mMaxConnectionCount = nMaxCount;

    mMaxConnectionTimeout = getMaxConnectionTimeoutFromPreferences(mName);
    mReservedConnectionCount = getReservedConnectionCountFromPreferences(mName, mMaxConnectionCount);
    mJDBCProperties = loadPropertiesFromFile(mName);
    mFailoverProcSchema = getFailoverProcedureSchemaFromPreferences(mName);

		// if there is a username and/or password in the properties, it overrides the
		// one found in the preferences
		if (mJDBCProperties != null)
		{
		  // Values from the properties file win. The settings user is added only when the file has
		  // no "user" key and the settings value is non-empty. For example, file user=a with
		  // setting userName=b keeps a in the properties, while getUserName still returns b.
		  String sUserName = mJDBCProperties.getProperty("user");
		  if (sUserName == null && mUserName != null && !mUserName.equals(""))
		  {
		    mJDBCProperties.setProperty("user", mUserName);
		  }

      String sPassword = mJDBCProperties.getProperty("password");
      // Because the password was already resolved through the keyring, a keyring password can end
      // up in the properties when neither the file nor the settings supply one.
      if (sPassword == null && mPassword != null && !mPassword.equals(""))
      {
        mJDBCProperties.setProperty("password", mPassword);
      }
    }
    
    // failover database handling
    String sFailoverDBValue = getDBSettingVal(aDBName, "failoverDB");
    // A blank failoverDB setting counts as no failover database.
    if (sFailoverDBValue != null)
    {
      if (sFailoverDBValue.trim().equals(""))
      {
        mFailoverDBName = null;
      }
      else
      {
        mFailoverDBName = sFailoverDBValue.trim().toLowerCase();
      }
    }
    else
    {
    	mFailoverDBName = null;
    }

    mPreCommitSQL = getSQLFromPreferences(mName, "preCommit");
    mPostCommitSQL = getSQLFromPreferences(mName, "postCommit");

    // The same URL-first choice as the PreferenceEntry path: any url setting, even empty, selects
    // URL mode.
    if (sURLValue == null) //identified by generic or web sphere data source name
    {
      String dataSourceName = getDataSourceNameFromPreferences(mName);
      String dataSourceNameXA = getXADataSourceNameFromPreferences(mName);
      if (dataSourceName == null)
      {
        oLog.warn("The preference node for database BelvaRex does not have a url or name entry");
        throw new BadDatabaseDefinitionException(mName,
                                                 "The preference node for database " + mName + " does not have either a url or a name entry",
                                                 "Problem getting connection information for database " + mName,
                                                 20);
      }
      else
      {
        mConnectionMechanism = ConnectionMechanism.oDataSource;
        mURL = null;
        mDataSourceName = dataSourceName;
        mXADataSourceName = dataSourceNameXA;

        mXAUserName = getXAUserNameFromPreferences(mName);
        mXAPassword = retrieveEncryptedPassword(mName, getXAPasswordFromPreferences(mName));

        // As on the other paths, a failed registration aborts construction, so an existing
        // configuration always has its data sources registered.
        if (!DataSourceManager.getInstance().registerDatabase(mName,
                                                              mDataSourceName,
                                                              mUserName,
                                                              mPassword,
                                                              mXADataSourceName,
                                                              mXAUserName,
                                                              mXAPassword,
                                                              ConnectionManager.areDataSourcesCached()) )
        {
          throw new BadDatabaseDefinitionException(mName,
                                                   "The datasources for this database defitinition could not be obtained",
                                                   "Problem getting connection information for database " + mName,
                                                   20);
        }
      }
    }
    else  // static URL
    {
      mConnectionMechanism = ConnectionMechanism.oURL;
      mURL = sURLValue;
      mDataSourceName = null;
      mXADataSourceName = null;
      mXAUserName = null;
      mXAPassword = null;
    }
  }

	/*
	 * Convenience methods so all of the preferences rules are defined in one
	 * place.
	 */
	static String getURLFromPreferences(final String aDBName)
	{
	  // Returns null when "url" is unset; validateDBPage also uses this to check settings without
	  // building a configuration.
	  return getDBSettingVal(aDBName, "url");
	}

	static String getDataSourceNameFromPreferences(final String aDBName)
	{
	  // Reads the "dataSource" setting; "dataSourceXA" below holds the optional XA counterpart.
	  return getDBSettingVal(aDBName, "dataSource");
	}

  static String getXADataSourceNameFromPreferences(final String aDBName)
  {
    return getDBSettingVal(aDBName, "dataSourceXA");
  }

	private static int getMinConnectionCountFromPreferences(final String aDBName)
	{
	  String sValue = getDBSettingVal(aDBName, "minConnections");
	  // Raw setting values go through the same check as page values, so both sources follow
	  // identical rules.
	  return checkMinConnectionCount(aDBName, sValue);
	}

  private static int getMaxConnectionCountFromPreferences(final String aDBName)
  {
    String sValue = getDBSettingVal(aDBName, "maxConnections");
    return checkMaxConnectionCount(aDBName, sValue);
  }

  private static int getReservedConnectionCountFromPreferences(
    final String aDBName,
    int aMaxConnectionCount)
  {
    // Without a maximum, the "reservedConnections" setting is not read at all and the result is 0.
    if (aMaxConnectionCount != 0)
    {
      String sValue = getDBSettingVal(aDBName, "reservedConnections");
      return checkReservedConnectionCount(aDBName, sValue);
    }
    return 0;
  }

	private static int getMaxConnectionTimeoutFromPreferences(final String aDBName)
	{
	  String sValue = getDBSettingVal(aDBName, "maxConnectionsTimeout");
	  // The setting key is "maxConnectionsTimeout"; missing or invalid values give 10.
	  return checkMaxConnectionTimeout(aDBName, sValue);
	}
  
  private static int checkMinConnectionCount(final String aDBName, String aValue)
  {
  	int nValue = 0;
  	// Null and blank both give 0. Negative or unparsable text also gives 0 and logs an error.
  	// Integer.parseInt does not trim, so " 5" fails to parse and gives 0.
  	if (aValue == null)
  	{
  	  return 0;
    }

	  if (!aValue.trim().equals("")) 
	  {
    	try 
    	{
    	  nValue = Integer.parseInt(aValue);
    		if (nValue < 0)
    		{
    			nValue = 0;
    			oLog.error("Invalid minimum connection count specified; assuming 0.");
    		}
    	}
    	catch (NumberFormatException nfEx) 
    	{
    		// bad format for connection count, return 0
    		nValue = 0;
    		// alert the end user
    		oLog.error("Unable to parse minimum connection count for " + aDBName + "; assuming 0!");
    	}
    }      
    
    return nValue;
  }  

	private static int checkMaxConnectionCount(final String aDBName, String aValue)
	{
		int nValue = 0;
		// Works like the minimum check, but 0 here means unlimited, so "-3" or "abc" both give
		// unlimited.
		if (aValue == null)
		{
		  return 0;
		}

	  if (!aValue.trim().equals("")) 
	  {
    	try 
    	{
    	  nValue = Integer.parseInt(aValue);
    		if (nValue < 0)
    		{
    			nValue = 0;
    			oLog.error("Invalid maximum connection count specified; assuming unlimited.");
    		}
    	}
    	catch (NumberFormatException nfEx) 
    	{
    		// bad format for connection count, return unlimited
    		nValue = 0;
    		// alert the end user
    		oLog.error("Unable to parse connection count for " + aDBName + "; assuming unlimtied!");
    	}
    }      
    
    return nValue;
  }  

	private static int checkMaxConnectionTimeout(final String aDBName, String aValue)
	{
		// default of 10
		int nValue = 10;
		// Null, blank, negative or unparsable input all give the default 10; "0" is returned as 0.
		if (aValue == null)
		{
		  return 10;
		}

	  if (!aValue.trim().equals("")) 
	  {
    	try 
    	{
    	  nValue = Integer.parseInt(aValue);
    		if (nValue < 0)
    		{
    			nValue = 10;
    			oLog.error("Invalid maximum connection count specified; assuming unlimited.");
    		}
    	}
    	catch (NumberFormatException nfEx) 
    	{
    		// bad format for the timeout, return the default
    		nValue = 10;
    		// alert the end user
    		oLog.error("Unable to parse connection count for " + aDBName + "; assuming unlimtied!");
    	}
    }      
    
    return nValue;
  }

	private static int checkReservedConnectionCount(final String aDBName, String aValue)
	{
		// default for reserved is one
		int nValue = 1;
		// The result is never below 1: null, blank, "0", "-2" and "abc" all give 1, while "3"
		// gives 3. It is not compared against the maximum.
		if (aValue == null)
		{
		  return 1;
		}

	  if (!aValue.trim().equals("")) 
	  {
    	try 
    	{
    	  nValue = Integer.parseInt(aValue);
    		if (nValue < 1)
    		{
    			nValue = 1;
    			oLog.error("Invalid reserved connection count specified; assuming 1.");
    		}
    	}
    	catch (NumberFormatException nfEx) 
    	{
    		// bad format for connection count, return one
    		nValue = 1;
    		// alert the end user
    		oLog.error("Unable to parse connection count for " + aDBName + "; assuming one!");
    	}
    }      
    
    return nValue;
  }

	static String getUserNameFromPreferences(final String aDBName) 
  {
    // Returns the raw "userName" setting; the other credential getters read "xaUserName",
    // "password" and "xaPassword". Passwords are resolved through the keyring by the callers, not
    // here.
    return getDBSettingVal(aDBName, "userName");
  }

	static String getXAUserNameFromPreferences(final String aDBName) 
  {
    return getDBSettingVal(aDBName, "xaUserName");
  }

  static String getPasswordFromPreferences(final String aDBName) 
  {
    return getDBSettingVal(aDBName, "password"); 
  }

  static String getXAPasswordFromPreferences(final String aDBName) 
  {
    return getDBSettingVal(aDBName, "xaPassword"); 
  }

  private static String getFailoverProcedureSchemaFromPreferences(final String aDBName) 
  {
    String sValue = getDBSettingVal(aDBName, "failoverProcSchema");
    
    // A blank value becomes null, but a non-blank value is returned untrimmed, so " dbo" stays "
    // dbo".
    if (sValue != null )
    {
    	if (sValue.trim().equals(""))
    	{
    		return null;
    	}
    }
    
    return sValue;
  }

	private static String getSQLFromPreferences(final String aDBName, final String aSQLName)
	{
	  // The key is "SQL/" followed by the given name, for example
	  // database/databases/main/SQL/preCommit.
	  String sql = getDBSettingVal(aDBName, StringUtils.concat(0, "SQL/", aSQLName));
	  // Null and empty both give null; whitespace-only text has a non-zero length and is returned
	  // as is.
	  if (sql == null)
	  {
	  	return sql;
    }
    else if (sql.length() == 0)
    {
      return null;
    }
    else
    {
      return sql;
    }
  }

  public String getName()
  {
    return mName;
  }

  public ConnectionMechanism getConnectionMechanism()
  {
    return mConnectionMechanism;
  }

  public String getJNDIName()
  {
    // This is the data source JNDI name; it is null in URL mode.
    return mDataSourceName;
  }

  public String getURL()
  {
    return mURL;
  }

  public String getUserName()
  {
    return mUserName;
  }

  public String getPassword()
  {
    // This is the password after the keyring fallback, so it is never null for a constructed
    // configuration.
    return mPassword;
  }

  public String getXAUserName()
  {
    return mXAUserName;
  }

  public String getXAPassword()
  {
    return mXAPassword;
  }

  public int getMinimumConnectionCount()
  {
    return mMinConnectionCount;
  }
  
  public int getMaximumConnectionCount()
  {
    return mMaxConnectionCount;
  }
  
  public int getMaximumConnectionTimeout()
  {
    return mMaxConnectionTimeout;
  }
  
  public int getReservedConnectionCount()
  {
    return mReservedConnectionCount;
  }

	public Properties getJDBCProperties()
	{
	  // Returns the stored object itself, so a caller's changes also affect this configuration,
	  // including equals and toString.
	  return mJDBCProperties;
	}

  public String getFailoverDBName()
  {
    return mFailoverDBName;
  }
  
  public String getFailoverProcedureSchema()
  {
    return mFailoverProcSchema;
  }

  /**
   * Method to disable failover 
   */
  protected void disableFailover()
  {
  	// The only field that can change after construction; afterwards getFailoverDBName returns null
  	// and equals sees no failover.
  	mFailoverDBName = null;
  }

	protected boolean isPreferenceDefinition()
	{
		// True both for the String constructor and for pages whose method is PreferenceEntry.
		return (mDefPage == null);
	}

  /** Returns the given password, trimmed.  If it is empty, the password stored in the
   * keyring for the database is used instead, when one is found.
   *
   * @param aDBName The database name to look up in the keyring
   * @param aDefault The password passed back from the user
   * @return The password to use
   */
  public static final String retrieveEncryptedPassword(String aDBName, String aDefault)
  {
  	// use the password passed back, unless overridden
  	if (aDefault == null) aDefault = "";
  	// A null input is treated as empty, and a non-blank input is returned trimmed, so "  secret "
  	// becomes "secret". The result is never null; when the keyring has nothing, it is "".
  	String usePassword = aDefault.trim();

		// no password given, look it up in the keyring
		if (usePassword.length() == 0)
    {
			String pw = null;
      try
      {
      	KeyringImpl oKeyring = KeyringImpl.getInstance(null);
        // The lookup is keyed by the "/database/databases" path plus the database name, and only
        // the "password" entry of the result is used, untrimmed.
        Map resultMap = oKeyring.getAuthorizationInfo(
        	"/database/databases",
        	aDBName);
        if (resultMap != null)
        {
        	pw = (String) resultMap.get("password");
          if (pw != null) usePassword = pw;
				}
      }
      catch(Throwable aThrowable)
      {
      	// Any Throwable from the keyring is logged and swallowed, so construction continues with
      	// an empty password.
      	oLog.warn(
      		"Unable to check for an encrypted password.  " +
      		"Processing will continue.",
      		aThrowable);
      }
			// pw is still null both when nothing was found and after a failure, so both cases log
			// this warning.
			if (pw == null)
			{
	  		oLog.warn(
	  			"No (encrypted) password found for database: "+ aDBName);
			}
		}
		return usePassword;
  }

  public static void validateDBPage(ClipboardPage aDBPage, PRThread aThread)
  {
    // Problems are added as messages to the page or its properties instead of being thrown. The
    // message text is tab-separated: a message key followed by its arguments. The database name is
    // used as found on the page, without lowercasing.
    String sDBName = aDBPage.getString("pyRWDatabase");
    ClipboardProperty oConnect = aDBPage.getProperty("pyConnectMethod");
    String sMethod = oConnect.getStringValue();

    if (sMethod.equals(sConfigInPreferences))
    {
      String sURL = getURLFromPreferences(sDBName);
      // Unlike the constructors, this check treats an empty url setting as missing and then looks
      // for a data source name.
      if (sURL == null || sURL.length() == 0)
      {
        // check for a DSN
        String sDSN = getDataSourceNameFromPreferences(sDBName);
        if (sDSN == null || sDSN.length() == 0)
        {
          aDBPage.addMessage("Database-BadDBDef\t" + sDBName + "\tthe database is configured to get connection information from the preferences, but the preferences have no \"url\" or \"name\" setting for this database", "pyConnectMethod");
        }
      }
      else
      {
        // The URL is only parsed to check its syntax; no connection is attempted in this branch.
        JdbcURLParser parser = new JdbcURLParser(sURL, (PRNodeImpl) aThread.getRequestor().getNode(), sDBName, new Long(0));
        try
        {
          parser.parse();
        }
        catch (ParseException eParse)
        {
          oConnect.addMessage("Database-Config-BadJdbcURLInPreferences\t" + sDBName + "\t" + sURL + "\t" + eParse.getMessage());
        }
      }
    }
    else if (sURLInDB.equals(sMethod))
    {
      ClipboardProperty oURL = aDBPage.getIfPresent("pyDatabaseURL");
      if (oURL != null)
      {
        String sURL = oURL.getStringValue();
        // A missing or empty page URL produces no message here.
        if (sURL.length() > 0)
        {
          JdbcURLParser parser = new JdbcURLParser(sURL, (PRNodeImpl) aThread.getRequestor().getNode(), sDBName, new Long(0));
          try
          {
            parser.parse();
          }
          catch (ParseException eParse)
          {
            oURL.addMessage("Database-Config-BadJdbcURL\t" + eParse.getMessage());
          }
        }
      }
    }
    else if (sDataSourceInDB.equals(sMethod))
    {
      ClipboardProperty oName = aDBPage.getProperty("pyDataSourceJNDIName");
      String sDSN = oName.getStringValue();
      String sUser = aDBPage.getString("pyDBUser");
      String sPassword = aDBPage.getString("pyDBPassword");
      boolean bWorked = false;

      try
      {
        // A real connection is opened and closed at once, to prove the data source can be used.
        Connection conn = DataSourceManager.getInstance().getConnection(sDSN, sUser, sPassword);
        if (conn != null)
        {
          conn.close();
          bWorked = true;
        }
      }
      catch (SQLException eSQL)
      {
        oName.addMessage("Database-Config-BadDataSource\t" + sDSN + "\t" + eSQL.getMessage());
      }
      catch (DatabaseException eDB)
      {
        oName.addMessage("Database-Config-BadDataSource\t" + sDSN + "\t" + eDB.getMessage());
      }
      // After a caught exception bWorked is still false, so a failure produces both the specific
      // message and this generic one. A null connection produces only the generic one.
      if (!bWorked)
      {
        oName.addMessage("Database-Config-BadDataSource\t" + sDSN + "\tA connection could not be obtained.");
      }
      // Removing the URL leaves a data source definition without a URL value on the page.
      aDBPage.remove("pyDatabaseURL");
    }
  }
  
  public boolean equals(Object aCandidate) {
  	
  	// Compares only name, URL, user, password, data source name, failover name, maximum count,
  	// mechanism, page and JDBC properties. Minimum, timeout, reserved count, XA fields, schema and
  	// commit SQL are not compared. The mechanism can be compared with == because
  	// ConnectionMechanism has exactly two instances.
  	if (aCandidate instanceof DatabaseConfiguration) {
  		DatabaseConfiguration dcfgCandidate = (DatabaseConfiguration)aCandidate;
  		if (compareStrings(mName, dcfgCandidate.mName)
  			&& compareStrings(mURL, dcfgCandidate.mURL)
  			&& compareStrings(mUserName, dcfgCandidate.mUserName)
  			&& compareStrings(mPassword, dcfgCandidate.mPassword)
  			&& compareStrings(mDataSourceName, dcfgCandidate.mDataSourceName)
  			&& compareStrings(mFailoverDBName, dcfgCandidate.mFailoverDBName)
  			&& mMaxConnectionCount == dcfgCandidate.mMaxConnectionCount
  			&& mConnectionMechanism == dcfgCandidate.mConnectionMechanism
  			&& comparePages(mDefPage, dcfgCandidate.mDefPage)
  			&& compareProperties(mJDBCProperties, dcfgCandidate.mJDBCProperties)) {
  			return true;
  		}
  	} 
  	return false;

  }
  
  /*
   * These compare methods return true if both values are null, false if only one
   * is null, and otherwise whether both values are equal.
   */
  private static boolean compareStrings(String aStringOne, String aStringTwo)
  {
  	// These helpers treat two nulls as equal, so two configurations both lacking a URL still match
  	// on that field.
  	if ( (aStringOne == null) && (aStringTwo == null)) {
  		return true;
    } else if ( (aStringOne == null) || (aStringTwo == null)) {
      return false;
    }
    return aStringOne.equals(aStringTwo);  	  
  }
  
  private static boolean comparePages(ClipboardPage aPageOne, ClipboardPage aPageTwo) {
  	if ((aPageOne == null) && (aPageTwo == null)) {
  	  return true;
    } else if ((aPageOne == null) || (aPageTwo == null)) {
      return false;
    }
    return aPageOne.equals(aPageTwo);
  }

  private static boolean compareProperties(Properties aPropOne, Properties aPropTwo) {
  	if ((aPropOne == null) && (aPropTwo == null)) {
  		return true;
    } else if ((aPropOne == null) || (aPropTwo == null)) {
      return false;
    }
    return aPropOne.equals(aPropTwo);
  }
  
  public String toString() {
  	
  	StringBuffer sbInfo = StringBufferFactory.acquire(256);
  	sbInfo.append(mName).append(": ");

  	if (mConnectionMechanism == ConnectionMechanism.oDataSource) {
  	  sbInfo.append("DataSource[").append(mDataSourceName);
  	  if (mUserName != null) {
  	    sbInfo.append(", ").append(mUserName);
      }
  	  sbInfo.append("]");
    } else if (mConnectionMechanism == ConnectionMechanism.oURL) {
      sbInfo.append("JDBC[").append(mURL);
      if (mJDBCProperties != null) {
        // The password is removed from a copy of the properties, not from the stored object. For
        // example, {user=a, password=b} prints as "main: JDBC[url, {user=a}]".
        Properties oShown = (Properties) mJDBCProperties.clone();
        oShown.remove("password");
        sbInfo.append(", ").append(oShown.toString());
      } else if (mUserName != null) {
        sbInfo.append(", ").append(mUserName);
      }
      sbInfo.append("]");
    } else {
      // Every constructor path that completes sets the mechanism to oURL or oDataSource.
      sbInfo.append("UNKNOWN TYPE");
    }
  	return StringBufferFactory.exchangeForString(sbInfo);    
  }
  
  /**
   * This builds keys such as database/databases/belvarex/url. The database name is used exactly
   * as passed, without lowercasing.
   */
  private static String getDBSettingVal(final String aDBName, final String aSetting)
  {
  	StringBuffer sbVal = StringBufferFactory.acquire(256);
  	// For example, ("main", "url") gives "database/databases/main/url"; callers treat a null
  	// result as an unset setting.
  	sbVal.append("database/databases/").append(aDBName).append("/").append(aSetting);
  	return Settings.getSetting(StringBufferFactory.exchangeForString(sbVal));
  }

  String getPreCommitSQL()
  {
    return mPreCommitSQL;
  }

  String getPostCommitSQL()
  {
    return mPostCommitSQL;
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException notFound)
    {
      // The checked exception is rethrown as an Error so that static field initializers can call
      // this method.
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }

  /**
   * A fixed set of exactly two instances; the private constructor prevents others, so identity
   * comparison is enough.
   */
  public static final class ConnectionMechanism
  {
    public static final ConnectionMechanism oURL = new ConnectionMechanism();
    public static final ConnectionMechanism oDataSource = new ConnectionMechanism();
    private ConnectionMechanism()
    {
    }
  }
}
