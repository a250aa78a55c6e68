package com.lanritec.belvarex.install;

import com.lanritec.belvarex.util.DeployTestUtils;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.TemporaryFolder;

/**
 * Test class for schema importer interface
 */
public class TestSQLLoader
{
  public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
  public static final String VERSION = "$Id: TestSQLLoader.java 189255 2016-04-26 05:43:50Z jdoe $";

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final static String LOGS_FOLDER = "logs";
  private static final String PROPFILE_NAME = "dummy.properties";
  private static final String SCHEMA_DIR = "schemaDir";
  private File schemaDir;
  private File logsDir;

  /**
   * Prepare test setup
   * @throws SQLException 
   */
  public TestSQLLoader() throws SQLException
  {
    // DriverManager keeps registered drivers for the whole JVM, so each test instance adds another
    // TestJDBCDriver registration; the configs below name this class so "jdbc:pega/localhost" can
    // be resolved.
    DriverManager.registerDriver(new TestJDBCDriver());
  }

  @Before
  public void setup()
  {
    // The logs folder is relative to the working directory, not the temporary folder, so it
    // outlives the test run; mkdir simply returns false when it already exists.
    logsDir = new File(LOGS_FOLDER);
    logsDir.mkdir();
    // Each test gets a fresh, empty schema directory under the temporary root, which JUnit deletes
    // after the test.
    schemaDir = new File(this.temp.getRoot(), SCHEMA_DIR);
    schemaDir.mkdirs();
  }

  @After
  public void cleanUp()
  {
    // Handlers attached to this logger persist across tests because Logger instances are shared by
    // name; removing and closing them releases the log file and lets testCheckLogFile expect
    // exactly one handler.
    Logger logger = Logger.getLogger(SQLLoader.class.getSimpleName());
    for (Handler h : logger.getHandlers())
    {
      logger.removeHandler(h);
      h.close();
    }
  }

  @Rule
  public ExpectedException exception = ExpectedException.none();

  /**
   * Tests that exception is thrown when no arguments are specified
   * @throws SQLException 
   */
  @Test
  public void testWithNoArguments() throws SQLException
  {
    this.exception.expect(IllegalArgumentException.class);
    this.exception.expectMessage("No configuration file specified");

    SQLLoader loader = new SQLLoader(new String[]{});
    loader.load();
  }

  /**
   * Tests that exception is thrown when config file is not specified
   * @throws SQLException 
   */
  @Test
  public void testWithOutConfigFileArguments() throws SQLException
  {
    this.exception.expect(IllegalArgumentException.class);
    this.exception.expectMessage("No configuration file specified");

    // Two positional arguments with no "--config=" prefix must be treated the same as no arguments
    // at all.
    SQLLoader loader = new SQLLoader(new String[]{"1", "2"});
    loader.load();
  }

  /**
   * Tests that exception is thrown when profile name is not specified.
   * @throws SQLException 
   */
  @Test
  public void testWithOutProfileName() throws SQLException
  {
    this.exception.expect(IllegalArgumentException.class);
    this.exception.expectMessage("No profile name specified");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, new Properties());
    // An empty property file is enough here, because the profile check has to fail before any
    // connection property is read.
    SQLLoader loader = new SQLLoader(new String[]{"--config=" + configFile.getAbsolutePath(), "2"});
    loader.load();
  }

  /**
   * Tests that exception is thrown when multiple config file locations are specified
   * @throws SQLException 
   */
  @Test
  public void testWithMultipleConfigFileArguments() throws SQLException
  {
    // Duplicate "--config=" options are rejected as a SQLLoaderException, not an
    // IllegalArgumentException; the message shows the first value without its prefix and the
    // second as the raw argument.
    this.exception.expect(SQLLoaderException.class);
    this.exception.
      expectMessage("Multiple config files specified - previous: dummy.properties. current: --config=dummy.properties");

    SQLLoader loader = new SQLLoader(new String[]{"--config=" + PROPFILE_NAME, "--config=" + PROPFILE_NAME});
    loader.load();
  }

  /**
   * Tests that an exception is thrown if no schema directories are specified
   * @throws SQLException 
   */
  @Test
  public void testWithNoSchemaDirArguments() throws SQLException
  {
    this.exception.expect(IllegalArgumentException.class);
    this.exception.expectMessage("No directories to process schema for");

    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);
    // Passing a null schemaDir leaves out the positional directory argument, so the loader gets
    // only the config and profile options.
    SQLLoader loader = new SQLLoader(generateArguments(configFile, "install.anydb", null, null, null));
    loader.load();
  }

  /**
   * Tests that if only the schema directories are specified, then the command is processed properly
   * @throws SQLException 
   */
  @Test
  public void testWithSchemaDirWithNoFiles() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);
    // An empty schema directory must load without error: having no SQL files is not a failure.
    SQLLoader loader = 
      new SQLLoader(generateArguments(configFile, "install.anydb", null, this.schemaDir, null));
    loader.load();
  }

  /**
   * Test to check that the arguments are set properly
   * 
   * @throws IOException
   * @throws SQLException 
   */
  @Test
  public void testArgumentsSet() throws IOException, SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    MockSQLLoader loader = new MockSQLLoader(generateArguments(configFile, "install.anydb", null, this.schemaDir, null));
    loader.load();

    // With no "--file-encoding=" option the encoding defaults to UTF-8.
    Assert.assertEquals("UTF-8", loader.internalLoader.getEncoding());
    Assert.assertEquals(1, loader.internalLoader.getSchemaDirectories().size());
    // The loader stores canonical paths, so the expected value uses getCanonicalPath rather than
    // getAbsolutePath.
    Assert.assertEquals(this.schemaDir.getCanonicalPath(), loader.internalLoader.getSchemaDirectories().get(0));
    Assert.assertEquals(configFile.getAbsolutePath(), loader.internalLoader.getConnection().getConfigFileLocation());
    Assert.assertEquals("install.anydb", loader.internalLoader.getConnection().getProfileName());
    // Without "--run-in-transaction" the connection stays in auto-commit mode.
    Assert.assertTrue(loader.internalLoader.getConnection().isAutoCommit());
  }

  @Test
  public void testExplicitEncodingSet() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);
    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", "cp-1252", this.schemaDir, null));
    loader.load();

    Assert.assertEquals("cp-1252", loader.internalLoader.getEncoding());
  }

  /**
   * Test to check that transactions are unset with ""
   * 
   * @throws SQLException
   */
  @Test
  public void testTransactionSetToBlank() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    // An empty "--run-in-transaction=" value counts as not running in a transaction.
    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", null, this.schemaDir, ""));
    loader.load();

    Assert.assertTrue(loader.internalLoader.getConnection().isAutoCommit());
  }

  /**
   * Test to check that transactions are unset with "false"
   * 
   * @throws SQLException
   */
  @Test
  public void testTransactionSetToFalse() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", null, this.schemaDir, "false"));
    loader.load();

    Assert.assertTrue(loader.internalLoader.getConnection().isAutoCommit());
  }

  /**
   * Test to check that transactions are set with "true"
   * 
   * @throws SQLException
   */
  @Test
  public void testTransactionSetToTrue() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");
    config.setProperty("install.anydb.username", "pega");
    config.setProperty("install.anydb.password", "pega");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    // Only the value "true" turns off auto-commit; the tests for "", "false" and a non-boolean
    // value all expect auto-commit.
    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", null, this.schemaDir, "true"));
    loader.load();

    Assert.assertFalse(loader.internalLoader.getConnection().isAutoCommit());
  }

  /**
   * Test to check that transactions are unset with a non-boolean value
   * 
   * @throws SQLException
   */
  @Test
  public void testTransactionSetToNonBoolean() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", null, this.schemaDir, "asdfa32da"));
    loader.load();

    Assert.assertTrue(loader.internalLoader.getConnection().isAutoCommit());
  }

  /**
   * Tests that the arguments are set properly, even if there are multiple schema directories
   * @throws IOException 
   * @throws SQLException 
   */
  @Test
  public void testMultipleSchemaDirSet() throws IOException, SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    // The name is SCHEMA_DIR with 1 appended, giving "schemaDir1" as a sibling of schemaDir.
    File schemaDir1 = new File(this.temp.getRoot(), SCHEMA_DIR + 1);
    schemaDir1.mkdir();

    // Schema directories come after the options as positional arguments, and any number of them
    // may be given.
    MockSQLLoader loader = 
      new MockSQLLoader(new String[]{"--config=" + configFile.getAbsolutePath(), "--profile=install.anydb", 
        "--file-encoding=cp-1252", this.schemaDir.getAbsolutePath(), schemaDir1.getAbsolutePath()});
    loader.load();

    Assert.assertEquals(2, loader.internalLoader.getSchemaDirectories().size());
    // The order of the schema directories is not asserted, so each entry only has to match one of
    // the two paths.
    assertEqualsOneOf(this.schemaDir.getCanonicalPath(), schemaDir1.getCanonicalPath(), loader.internalLoader.getSchemaDirectories().
      get(0));
    assertEqualsOneOf(this.schemaDir.getCanonicalPath(), schemaDir1.getCanonicalPath(), loader.internalLoader.getSchemaDirectories().
      get(1));
  }

  /**
   * At least one of the objects provided as parameters equals to the local object
   *
   * @param object1 1st equality object
   * @param object2 2nd equality object
   * @param localObject Local const. object
   */
  private static void assertEqualsOneOf(Object object1, Object object2, Object localObject)
  {
    // localObject must not be null, or this throws NullPointerException instead of failing the
    // assertion.
    Assert.assertTrue(localObject.equals(object1) || localObject.equals(object2));
  }

  /**
   * Tests that if SQL Exception is thrown, then the exception is propagated
   * @throws SQLException 
   */
  @Test
  public void testSQLExceptionThrownDuringExecution() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    this.exception.expect(SQLLoaderException.class);
    this.exception.expectMessage("Error executing SQL statements");

    // The SQLException is thrown inside loadInner and must reach the caller wrapped as
    // SQLLoaderException.
    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", "cp-1252", this.schemaDir, null), true, false); 
    loader.load();
  }

  /**
   * Tests that if IO Exception is thrown, then the exception is propagated
   * @throws SQLException 
   */
  @Test
  public void testIOExceptionThrownDuringExecution() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    this.exception.expect(SQLLoaderException.class);
    this.exception.expectMessage("Error executing SQL statements");

    // An IOException is wrapped with the same message as a SQLException.
    MockSQLLoader loader = 
      new MockSQLLoader(generateArguments(configFile, "install.anydb", "cp-1252", this.schemaDir, null), false, true);
    loader.load();
  }

  /**
   * Tests that the log file handler is properly registered
   * @throws SQLException 
   */
  @Test
  public void testCheckLogFile() throws SQLException
  {
    Properties config = new Properties();
    config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
    config.setProperty("install.anydb.url", "jdbc:pega/localhost");

    File configFile = DeployTestUtils.generatePropertyFile(this.temp.getRoot(), TestSQLLoader.PROPFILE_NAME, config);

    // main sets up logging; after the call exactly one FileHandler at INFO level must be attached
    // to the logger named by SQLLoader's simple class name.
    SQLLoader.main(generateArguments(configFile, "install.anydb", null, this.schemaDir, null));

    Logger logger = Logger.getLogger(SQLLoader.class.getSimpleName());
    Handler[] handlers = logger.getHandlers();

    Assert.assertEquals(1, handlers.length);
    Assert.assertTrue(handlers[0] instanceof FileHandler);
    Assert.assertTrue(handlers[0].getLevel() == Level.INFO);
  }

  /**
   * Builds the command line arguments for the SQL loader
   * 
   * @param configFile Configuration file
   * @param profile Profile
   * @param fileEncoding Encoding
   * @param schemaDir Schema directory 
   * @param runInTransaction Run in transaction flag 
   * @return String arguments
   */
  private static String[] generateArguments(File configFile, String profile, String fileEncoding, File schemaDir, 
    String runInTransaction)
  {
    List<String> arguments = new ArrayList<String>();

    if (configFile != null)
    {
      arguments.add("--config=" + configFile.getAbsolutePath());
    }

    if (profile != null)
    {
      arguments.add("--profile=" + profile);
    }

    if (fileEncoding != null)
    {
      arguments.add("--file-encoding=" + fileEncoding);
    }

    if (schemaDir != null)
    {
      // The schema directory goes in before "--run-in-transaction", so the tests also check that
      // options may follow positional arguments.
      arguments.add(schemaDir.getAbsolutePath());
    }

    if (runInTransaction != null)
    {
      arguments.add("--run-in-transaction=" + runInTransaction);
    }

    return arguments.toArray(new String[arguments.size()]);
  }

  /**
   * Simple mock class wrapper for the SQL Loader - overrides the load inner method to record the internal loader
   * and optionally throw an exception before delegating
   */
  private static class MockSQLLoader extends SQLLoader
  {
    SQLLoaderInternal internalLoader;
    boolean throwSQLEx;
    boolean throwIOEx;

    /**
     * Constructor - simple invocation to super-class constructor
     * 
     * @param arguments Arguments
     */
    private MockSQLLoader(String[] arguments)
    {
      this(arguments, false, false);
    }

    /**
     * Constructor - simple invocation to super-class constructor
     * 
     * @param arguments Arguments
     * @param throwSQLEx Throw SQL Exception flag
     * @param throwIOEx Throw IO Exception flag
     */
    private MockSQLLoader(String[] arguments, boolean throwSQLEx, boolean throwIOEx)
    {
      super(arguments);
      this.throwIOEx = throwIOEx;
      this.throwSQLEx = throwSQLEx;
    }

    /**
     * Override of the load inner implementation - sets the internal loader to verify the assertions for testing
     * 
     * @param internalLoader Internal loader
     * @throws IOException 
     * @throws SQLException 
     */
    @Override
    protected void loadInner(SQLLoaderInternal internalLoader) throws SQLException, IOException
    {
      // The builder-made loader is recorded before any exception is thrown, so the tests can
      // inspect it even when loading fails.
      this.internalLoader = internalLoader;

      if (throwSQLEx)
      {
        throw new SQLException();
      }
      
      if (throwIOEx)
      {
        throw new IOException();
      }
      
      // Delegating to the real loadInner means the non-throwing tests also run the actual load
      // against the test driver.
      super.loadInner(internalLoader);
    }
  }
}
