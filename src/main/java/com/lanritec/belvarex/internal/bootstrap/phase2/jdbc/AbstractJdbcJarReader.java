package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.internal.bootstrap.phase2.ResourceEntry;
import com.lanritec.belvarex.pub.PRBootstrapIOException;

import java.net.MalformedURLException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.sql.DataSource;

/**
 * A Reader for a table of class records in a JDBC DB.
 * 
 */
public abstract class AbstractJdbcJarReader implements JdbcJarReader
{
  private static final String     VERSION           = "$Id: AbstractJdbcJarReader.java 128996 2015-03-23 14:24:29Z developer1 $";

  private static final AppServerBaseLogger log              = new AppServerBaseLogger(AbstractJdbcJarReader.class);
  // read default number of retries from properties
  private static final int        MAX_RETRIES       = getMaxRetriesFromProperties();

  // Used only for test, this is set true to simulate connection failure
  private static boolean          mRetryJunit       = false;

  // Specifies the number of times connection failed. Used only for test.
  private static int              mConnectionFailures = 0;

  // setting this system property to true means we don't read the binary_content when getResource is called
  private static final boolean    mAvoidDbForGetResource = "true".equals(System.getProperty(
      "com.lanritec.prminiloader.avoiddbforgetresource", "false"));


  // responsible for connection establishment/retry
  // and any data specific to the reader connection
  private JdbcRetryConnectionManager connectionManager;

  /**
   * Only the last byte of this signature is compared by inflate; the first three are never
   * checked.
   */
  private static final byte    sig7[] =
                                               { (byte)0x5a, (byte)0x6c,
                                                (byte)0x42, (byte)0x37 };

  /**
   * Expands a stored stream: a header of 8 bytes, then deflate data. Bytes 4..7 give the
   * decompressed size, big-endian, e.g. 00 00 01 00 means 256 bytes. Null input gives null;
   * anything that does not decompress to exactly that size throws.
   */
  public static byte[] inflate(byte[] in) {
    if (in == null) {
      return null; // null-in, null-out
    }
    if (in.length < 8) {
      throw new IllegalArgumentException(
          "Input byte array must be at least 8 bytes.");
    }
    // A mismatch dumps the whole input to stdout, 16 bytes per line, so the bad header can be seen
    // before the exception is thrown.
    if (in[3] != sig7[3]) {
      System.out.println("Unexpected state: the signature of the input byte array has an incorrect format: ");
      // hex dump, 16 bytes per line
      for (int i = 0; i <  in.length; i += 16) {
        System.out.print(' ');
        for (int j = 0; j < 16 && i + j < in.length; j++) {
          System.out.printf(" 0x%2x", in[i + j]);
        }
        System.out.println("");
      }
      System.out.flush();
      throw new IllegalArgumentException(
          "Input byte array is not recognized as a supported version.");
    }

    Inflater inflater = null;
    try {
      // bytes 4..7 hold the expected decompressed size, big-endian
      int nExpectedSize =
          (((int)in[4] & 0xff) << 24) | (((int)in[5] & 0xff) << 16)
              | (((int)in[6] & 0xff) << 8) | ((int)in[7] & 0xff);

      // The buffer is sized from the header alone, so a header that reports too large a size
      // allocates that much before any data is checked.
      byte[] out = new byte[nExpectedSize];
      inflater = new Inflater();
      inflater.setInput(in, 8, in.length - 8);
      int size = inflater.inflate(out);
      // Both conditions are needed: fewer bytes than announced means truncation, and a stream that
      // is not finished means the output buffer filled before the deflate data ended.
      if (size < nExpectedSize || inflater.finished() == false) {
        System.err.println("Truncated binary stream encountered; expected one of size "
                 + nExpectedSize + ", but actually got " + size);
        // The 8 is added back because getTotalIn counts only the bytes after the header.
        System.err.println("Read " + (inflater.getTotalIn() + 8)
                 + " of the total " + in.length
                 + " bytes of compressed input ("
                 + inflater.getRemaining() + " remaining); "
                 + (inflater.needsInput() ? "more input is required"
                     : "input is available, but was not processed due to an unknown condition"));
        if (inflater.needsDictionary()) {
          System.err.println("Inflate dictionary is required");
        }
        throw new RuntimeException(
            "Truncated binary stream encountered; expected decompressed size of "
                + nExpectedSize + ", but actually got " + size);
      }
      return out;
    } catch (DataFormatException dfEx) {
      throw new RuntimeException(
          "Problem decompressing binary stream data", dfEx);
    } finally {
      if (inflater != null) {
        inflater.end(); // release resources
      }
    }
  }

  /* Protected fields. */
  protected PegaJdbcURLHandler    mURLHandler;
  protected final boolean         mWriteable;
  private final String			  mSchemaName;
  protected final String          mQualifiedTableName;
  //  end fields

  public AbstractJdbcJarReader (DataSource aDataSource,
      String aSchemaName,
      String aTableName,
      PegaJdbcURLHandler aHandler,
      boolean aWriteable) {
	  mURLHandler = aHandler;
	  mWriteable  = aWriteable;
	  mSchemaName = aSchemaName;

	  // A null schema leaves the table name unqualified; a non-null schema gives "schema.table".
	  mQualifiedTableName = mSchemaName == null ? aTableName : mSchemaName + "." + aTableName;
	  createConnectionManager(aDataSource);
  }

  private void createConnectionManager(DataSource dataSource) {
    // Retry delay and count come from system properties and fall back to 500 ms and 5 tries. These
    // are separate from MAX_RETRIES, which drives the loops in this class.
    int retryMillis = readSetting("com.lanritec.prbootstrap.dbconnection.retrymillis", 500);
    int retryCount = readSetting("com.lanritec.prbootstrap.dbconnection.retrycount", 5);
    this.connectionManager = new JdbcRetryConnectionManager(mAvoidDbForGetResource, dataSource, retryMillis, retryCount);
  }

  /**
   * A missing, empty or non-integer property returns the default; a bad value is reported on
   * stdout and never thrown.
   */
  private static int readSetting (String settingName, int defaultValue) {
    String settingString = System.getProperty(settingName);
    if (settingString != null && settingString.length() > 0 ) {
      try {
        return Integer.parseInt(settingString);
      }
      catch (NumberFormatException nfe) {
        System.out.println("Value for setting: " + settingName + " is invalid. Using default of " + defaultValue);
      }
    }
    return defaultValue;
  }

  /**
   * Get the name of the jar, in this table, which may contain usable results for the name. This method returning
   * non-null does not guarantee the availability of a class, but returning null does guarantee its absence from this
   * reader.
   * 
   * @param aClassName
   * @return Jar entry name, or null if no such entry exists.
   */
  protected abstract String findJarForClassName (String aClassName);

  /** @return The type of binary stream stored in the database. */
  protected abstract int getStreamType ();

  /** @return True if the package is present in the database, false if not.
   */
  protected abstract boolean isPackageCached (String aPackageName);

  /**
   * Obtains a connection through the retrying connection manager.
   */
  protected Connection getConnection() throws SQLException
  {
	  return connectionManager.getConnection();
  }


  @Override
  public boolean isPackagePresent (String aPackageName)
		  throws PRBootstrapIOException
  {
	// for read-only-classtables we will look into the values stored in the memory ...
	if (!mWriteable)
	{
	  return isPackageCached(aPackageName);
	}
	// for writeable-classtables we will hit the db ...
	Connection theConnection = null;
	PreparedStatement ps = null;
	ResultSet rs = null;

	int isPresent = -1;
	int connectionFailureCount = 0;
	// Up to MAX_RETRIES + 1 attempts are made. Only SQLState class "08" (connection exception) is
	// retried; any other SQL error fails at once.
	while(connectionFailureCount <= MAX_RETRIES) {
		try
		{
			ps = prepareIsPackagePresentStatement(theConnection = this.getConnection(), aPackageName);
			rs = ps.executeQuery();

			// If the query returns several rows, the last row's value wins.
			while (rs.next())
				isPresent = rs.getInt(1);

			// Only for simulating connection failure using Junit/Test
			if(mRetryJunit && connectionFailureCount<MAX_RETRIES) {
				// In test mode, every attempt but the last throws a connection failure, so the
				// retry path runs exactly MAX_RETRIES times.
				throw new SQLException("Simulated connection failure", "08000");
			}
			break;

		} catch (SQLException sqlEx) {
			System.err.println("SQLException from datasource while checking for package = "
					+ aPackageName + "/");
			sqlEx.printStackTrace();
			if(sqlEx.getSQLState()!=null && sqlEx.getSQLState().startsWith("08")) {
				if(++connectionFailureCount>MAX_RETRIES) {
					throw new PRBootstrapIOException(
			            "Error from datasource while checking for package "
			            + aPackageName + ". Connection failed after " + MAX_RETRIES + "retries", sqlEx);
				}
				// Will retry connection failures after continue
				continue;
			}
			else {
				throw new PRBootstrapIOException(
			            "Error from datasource while checking for package "
			            + aPackageName, sqlEx);
			}
		} finally
		{
			// give resources back ...
			if (rs != null)
			{
				try
				{
					rs.close();
				} catch (SQLException e)
				{
				  //ignored
				}
			} // if
			if (ps != null)
			{
				try
				{
					ps.close();
				} catch (SQLException e)
				{
				  //ignored
				}
			} // if
			if (theConnection != null)
			{
				try
				{
					theConnection.close();
				} catch (SQLException e)
				{
				 //ignored
				}
			} // if
		} // try/catch/finally
	} // while retry connection

	//Sets the number of connection failures which can be used to count number of retries. Used by Junit Test Only
	mConnectionFailures = connectionFailureCount;
	// Stays false when no row was read, because isPresent starts at -1.
	return isPresent >= 1;
  }

  /**
   * Create (and return) the prepared statement for use within isPackagePresent.
   * @param aConnection live JDBC connection
   * @param aPackageName package to check
   * @return non-null result
   * @throw SQLException if e.g. the package name is null
   */
  protected abstract PreparedStatement prepareIsPackagePresentStatement(Connection aConnection, String aPackageName)  throws SQLException;

  /**
   * Create (and return) the prepared statement used by {@link #readEntry} to read a single entry.
   * @param aConnection live JDBC connection
   * @param aClassName
   * @param aPackageName
   * @param aJarName
   * @return the statement, or null if no query should be run
   * @throw SQLException if any of the arguments are null
   */
  protected abstract PreparedStatement prepareReadEntryStatement(Connection aConnection, String aJarName, String aPackageName,
		  String aClassName)
  throws SQLException;

  /**
   * Check whether the specified usage is one supported by this reader (the list of options used will be specific to
   * different writers).
   * 
   * @param aUsage
   */
  protected abstract boolean isUsageSupported (int aUsage);

  /**
   * Search the underlying data store for a resource matching the specified criteria, and return the URL of the best
   * match found.
   * 
   * @param aUsage
   *          An integer code, denoting the type of ClassLoader desiring access, which can be used to guide the search
   *          through the reader's content.
   * @param aName
   *          The fully-qualified resource (java class) name.
   * @return The URL, or null if none found.
   */
  public String getURLOfBestEntry (int aUsage, String aName)
  {
    String urlValue = null;
    try
    {
      ResourceEntry bestEntry = readBestEntry(aUsage, aName);
      if (bestEntry != null)
      {
        // A read failure is printed and reported as null, the same as "not found".
        urlValue = bestEntry.source.toString();
      }
    } catch (PRBootstrapIOException protex)
    {
      protex.printStackTrace();
    }
    return urlValue;
  }

  @Override
  public ResourceEntry readBestEntry (int aUsage, String aName) throws PRBootstrapIOException {
    return readBestEntry(aUsage, aName, false);
  }


  @Override
  public ResourceEntry readBestEntry (int aUsage, String aName, boolean aAvoidDBRead)
      throws PRBootstrapIOException
  {
    // An unusable reader reports "not found" instead of throwing; only an unsupported usage
    // throws.
    if (!isUsable())
    {
      return null;
    }
    if (!isUsageSupported(aUsage))
    {
      throw new IllegalArgumentException(
          "This reader does not support the usage: " + aUsage);
    }

    String jarName = findJarForClassName(aName);
    //we can't get a jar for this resource
    if (jarName == null)
    {
      return null;
    }

    if (log.isDebugEnabled() && jarName.toLowerCase().contains("log"))
    {
      log.infoForced("Testing filtered class loader for Log4j jar: "
          + jarName);
    }

    // This loop runs once so that break can skip the prefix checks. Usage 3 rejects jars under
    // boot/ or base/, usage 2 needs base/, and usage 1 needs boot/.
    for (;;)	// only ever executes once
    {
      if (aUsage == 0)
        break;	// usage 0 accepts a jar with any prefix

      boolean hasPrefixBoot = jarName.startsWith("boot/");
      boolean hasPrefixBase = jarName.startsWith("base/");

      if (aUsage == 3)
      {
        if (hasPrefixBase || hasPrefixBoot)
          return null;
      }
      else if (aUsage == 2)
      {
        if (!hasPrefixBase)
          return null;
      }
      else if (aUsage == 1)
      {
        if (!hasPrefixBoot)
          return null;
      }
      else
      {
        throw new IllegalArgumentException("Invalid value for aUsage: " + aUsage);
      }

      break;
    }

    //split the class name
    int last = aName.lastIndexOf('/');
    // Names without a '/' get an empty package, so the entry path becomes "/Name".
    String packageName = last > -1 ? aName.substring(0, last) : "";
    String elementName = last > -1 ? aName.substring(last + 1) : aName;

    ResourceEntry entry = null;
    if (aAvoidDBRead)
    {
      try
      {
        // This builds the URL without reading content, so binaryContent is null and lastModified
        // is 0.
        entry = createResourceEntry(0, null, jarName, packageName + "/" + elementName);
      } catch (MalformedURLException mue)
      {
        System.err.println("Caught MalformedURLException while reading "
            + jarName + '!' + packageName + '/' + elementName);
        mue.printStackTrace();
        throw new PRBootstrapIOException(
            "Invalid URL created while reading " + jarName + '!'
            + packageName + '/' + elementName, mue);
      }
    } else
    {
      entry = readEntry(jarName, packageName, elementName);
    }
    return entry;
  }

  /**
   * Search the underlying data store for a resource matching the specified Jar name, package name and class, and return
   * the entry matching the criteria.
   *
   * @param aJarName
   *          The jar name
   *
   * @param aPackageName
   *            The Pega normalized package name for the requested class.
   *
   * @param aClassName
   *          The simple class name (i.e., no package/class qualification).
   * @return The URL, or Null if none found.
   */
  public String getURLOfEntry (String aJarName, String aPackageName, String aClassName)
  {
    String urlValue = null;
    try
    {
      ResourceEntry bestEntry = readEntry(aJarName, aPackageName, aClassName);
      if (bestEntry != null)
      {
        urlValue = bestEntry.source.toString();
      }
    } catch (PRBootstrapIOException protex)
    {
      protex.printStackTrace();
    }
    return urlValue;
  }

  /**
   * A very common inline use of ResourceEntry so it's easier to just do it in one place.
   */
  @Override
  public ResourceEntry createResourceEntry (long aLastModified, byte[] aBinaryContent, String aJarName, String aPath)
      throws MalformedURLException
  {
    ResourceEntry entry = new ResourceEntry();
    // Add the magic slash between !/.
    entry.lastModified = aLastModified;
    entry.binaryContent = aBinaryContent;
    // Both URLs start with '/'. "!/" separates the jar from the entry path, e.g. "/a.jar!/p/C".
    entry.source = mURLHandler.createURL(this, '/' + aJarName + "!/" + aPath);
    entry.codeBase = mURLHandler.createURL(this, '/' + aJarName);
    return entry;
  }

  @Override
  public ResourceEntry readEntry (String aJarName, String aPackageName, String aClassName) throws PRBootstrapIOException
  {
    // pattern for treatment of connection failures
    if (!isUsable()) {
        return null;
    }

    ResourceEntry entry = null;
    Connection theConnection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    int connectionFailureCount = 0;
    while (connectionFailureCount <= MAX_RETRIES)
    {
    	try {
	    	ps = prepareReadEntryStatement(theConnection = this.getConnection(),aJarName, aPackageName,
	                aClassName);
	        if (ps != null)
	        {
	          rs = ps.executeQuery();
	          // Only the first row is used; later rows are logged and skipped.
	          while (rs.next())
	          {
	            if (entry != null)
	            {
	              System.out
	                  .println("More than one match for package/class " + aPackageName + "." + aClassName
	                      + " returned - ignoring excess");
	              continue;
	            }
	            Timestamp lastModified = rs.getTimestamp(1);
	            byte[] streamBytes = null;

	            // 2004 = java.sql.Types.BLOB
	            if (this.getStreamType() == 2004)
	            {
	              Blob streamBlob = rs.getBlob(2);
	              long streamLength = streamBlob.length();
	              if (streamLength <= Integer.MAX_VALUE)
	              {
	                streamBytes = streamBlob.getBytes(1,(int)streamLength);
	              }
	            }
	            else
	            {
	              streamBytes = rs.getBytes(2);
	            }

	            // A null timestamp in the row would throw here, because getTime is called on it.
	            entry = createResourceEntry(lastModified.getTime(),
	                inflate(streamBytes), aJarName,
	                aPackageName + '/' + aClassName);
	          } // while
	        } // if

	      // Only for simulating connection failure using Junit/Test
	      if(mRetryJunit && connectionFailureCount<MAX_RETRIES) {
			// Because entry is not reset, a row read before a simulated or real connection failure
			// is kept if the retried query returns no rows.
			throw new SQLException("Simulated connection failure", "08000");
	      }
	      break;
        } catch (SQLException sqlEx) {
        	System.err.println("SQLException from datasource while checking for package = "
	        	   + aPackageName + "/");
	        sqlEx.printStackTrace();
	        if(sqlEx.getSQLState()!=null && sqlEx.getSQLState().startsWith("08")) {
				if(++connectionFailureCount>MAX_RETRIES) {
					throw new PRBootstrapIOException(
				            "Error in datasource while reading " + aJarName + '!' + aPackageName + '/' + aClassName + ". Connection failed after " + MAX_RETRIES + "retries", sqlEx);
				}
				// Will retry connection failures after continue
				continue;
			}
			else {
				throw new PRBootstrapIOException("Error in datasource while reading " + aJarName + '!' + aPackageName + '/' + aClassName, sqlEx);
			}
        } catch (MalformedURLException mue)
        {
          System.err.println("Caught MalformedURLException while reading "
              + aJarName + '!' + aPackageName + '/' + aClassName);
          mue.printStackTrace();
          throw new PRBootstrapIOException(
              "Invalid URL created while reading " + aJarName + '!'
              + aPackageName + '/' + aClassName, mue);
        } finally {
  	      // give resources back ...
  	      if (rs != null)
  	      {
  	        try
  	        {
  	          rs.close();
  	        } catch (SQLException e)
  	        {
  	          // guess we're done.
  	        }
  	      } // if
  	      if (ps != null)
  	      {
  	        try
  	        {
  	          ps.close();
  	        } catch (SQLException e)
  	        {
  	          // guess we're done.
  	        }
  	      } // if
  	      if (theConnection != null)
  	      {
  	        try
  	        {
  	          theConnection.close();
  	        } catch (SQLException e)
  	        {
  	          // guess we're done.
  	        }
  	      } // if
  	    }

    } // End while for retry

    //Sets the number of connection failures which can be used to count number of retries. Used by Junit Test Only
    mConnectionFailures = connectionFailureCount;
    return entry;
  }

  @Override
  public void shutdown ()
  {
    mURLHandler = null;
  }

  @Override
  public String getTableName ()
  {
    return mQualifiedTableName;
  }

  @Override
  public String getSchemaName ()
  {
    return mSchemaName;
  }

  /**
   * Create the qualified package and class name from the package and the class names.
   *
   * @param aPackageName
   * @param aClassName
   * @return package/class
   */
  protected String createQualifiedName (String aPackageName, String aClassName)
  {
    // Null, empty and the single space " " all mean "no package"; the space matches how
    // EngineClassScanner stores an empty package.
    return aPackageName == null || aPackageName.length() == 0
                || aPackageName.equals(" ") ? aClassName : new StringBuilder(
                    aPackageName).append('/').append(aClassName).toString();
  }

  /**
   * Checks if the Resource represented by the fully qualified name can
   * potentially be on the path.
   * If this method returns true for a resource, the resource may or may not be
   * found by a ClassLoader configured with this reader.
   * if false, the caller can be sure that the resource will not be loadable via
   * a ClassLoader configured with this reader.
   *
   * @param aFullyQualifiedName fully qualified resourcename
   * @return
   */
  @Override
  public boolean isResourcePotentiallyOnPath (String aFullyQualifiedName)
  {
    return findJarForClassName(aFullyQualifiedName) != null;
  }

  @Override
  public Map<String,String> getCodeSetVersionsMap()
  {
    return null;
  }

  /**
   * This is read once at class load; a non-integer property throws and makes this class fail to
   * initialise.
   */
  private static int getMaxRetriesFromProperties() {
	  Properties bootstrapProperties = PRBootstrapDataSource.getBootstrapProperties();
	  return Integer.parseInt(bootstrapProperties.getProperty("com.lanritec.belvarex.bootstrap.maxretries", "3"));
  }

  /**
   * Gets the total number of time the retry logic has been triggered to establish successful connection.
   * Mainly used for testing.
   * @return
   */
  @Override
  public int getRetriedConnectionFailureCount() {
	  return mConnectionFailures;
  }

  /**
   * Set the flag which is used for treatment of ConnectionFailures
   * IMPORTANT : Strictly for Tests. Synchronization is not used as of now
   * @param val
   */
  @Override
  @Deprecated
  public void setRetryJunit(boolean val) {
	  // This is a static, unsynchronised flag, so it affects every reader in the JVM.
	  mRetryJunit = val;
  }

  /**
   * Updates the {@code codesetVersions} in {@code codeSetsToUpdate} to reflect the latest codeset versions in the database.
   */
  protected void updateCodeSetVersionsToLatestFromDB(Map<String,String> codesetVersions, List<String> codeSetsToUpdate) {
	  LatestCodeSetVersionUpdater updater = new LatestCodeSetVersionUpdater(connectionManager, mQualifiedTableName);
	  updater.updateCodeSetVersionsToLatest(codesetVersions, codeSetsToUpdate);
  }
}
