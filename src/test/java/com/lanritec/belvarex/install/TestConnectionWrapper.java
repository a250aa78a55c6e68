/*
 * JUnit tests that push ConnectionWrapper through its constructor checks and then through creating
 * a statement, commit, rollback and close. Each test writes a properties file into a per-test
 * temporary folder. It then builds a wrapper from that file's absolute path, a profile name such
 * as install.anydb, an optional log Handler and an auto-commit flag. Most profiles name
 * TestJDBCDriver as the driver class; the test constructor registers it with DriverManager, and it
 * hands back Mockito mocks. The ConnectionWrapper logger is global state shared by all tests, so
 * cleanUp strips its handlers and deletes the properties file before and after every test.
 */
package com.lanritec.belvarex.install;

import org.apache.commons.io.FileUtils;
import com.lanritec.belvarex.data.internal.access.ConnectionManagerConstantsImpl;
import com.lanritec.belvarex.util.DeployTestUtils;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.rules.TemporaryFolder;

/**
 * Junit test cases for {@link ConnectionWrapper} class
 * 
 */
public class TestConnectionWrapper {
	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: TestConnectionWrapper.java 189255 2016-04-26 05:43:50Z jdoe $";

	private static final String PROPFILE_NAME = "dummy.properties";

	/**
	 * A fresh folder is created before each test and removed after it, so property files never
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Starts with no expectation; a test arms it with expect calls, and only exceptions thrown
	 * after that point are matched against the type and message.
	 */
	@Rule
	public ExpectedException exception = ExpectedException.none();

	private String baseDBName = ConnectionManagerConstantsImpl.getInstance().getBaseDBName();

	/**
	 * Must start with the jdbc:pega prefix, which TestJDBCDriver.connect checks before it returns
	 * a mock connection.
	 */
	private final String jdbcUrl = "jdbc:pega/localhost";
	/**
	 * Also the expected default for both schemas in testDefaultSchemas, where no schema keys are
	 * set.
	 */
	private final String userName = "pega";
	private final String password = "pega";
	/**
	 * Loaded by name from the anydb.jdbc.class key, so it must match TestJDBCDriver's fully
	 * qualified name.
	 */
	private final String driverClass = "com.lanritec.belvarex.install.TestJDBCDriver";

	/**
	 * JUnit builds a new instance for each test method, so a fresh TestJDBCDriver is registered
	 * with DriverManager before every test.
	 */
	public TestConnectionWrapper() throws SQLException {
		DriverManager.registerDriver(new TestJDBCDriver());
	}

	/**
	 * Runs on both sides of every test because the Logger returned for a given name is shared
	 * JVM-wide; a handler left over from testFileHandler would break the zero-handler check in
	 * testValidInputs.
	 */
	@Before
	@After
	public void cleanUp() {
		File configFile = new File(temp.getRoot(), PROPFILE_NAME);
		FileUtils.deleteQuietly(configFile);

		Logger logger = Logger.getLogger(ConnectionWrapper.class.getSimpleName());
		Handler[] handlers = logger.getHandlers();
		for (Handler handler : handlers) {
			logger.removeHandler(handler);
			// Closing each removed handler releases resources it holds, such as the log file and
			// lock file that a FileHandler opens.
			handler.close();
		}
	}

	/**
	 * The tests from here through testNoJdbcURL follow the constructor's checks in order: config
	 * path null, path not found, profile null, profile without a dot, empty database type, missing
	 * driver key, missing URL key.
	 */
	@Test
	public void testNullConfigPath() {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No configuration file specified.");
		new ConnectionWrapper(null, null, null, false);
	}

	@Test
	public void testInvalidConfigPath() {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("Invalid coniguration file location: " + PROPFILE_NAME);
		// The bare file name resolves against the working directory, not the temporary folder, so
		// the file is not found there.
		new ConnectionWrapper(PROPFILE_NAME, "install", null, false);
	}

	@Test
	public void testNullProfileName() {
		File configFile = generatePropertyFile(new Properties());
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No profile name specified.");
		new ConnectionWrapper(configFile.getAbsolutePath(), null, null, false);
	}

	@Test
	public void testInvalidProfileName() {
		File configFile = generatePropertyFile(new Properties());
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("Expected '.' in profile name to identify database type");
		new ConnectionWrapper(configFile.getAbsolutePath(), "install", null, false);
	}

	@Test
	public void testInvalidDBNameInProfile() {
		File configFile = generatePropertyFile(new Properties());
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("Database Type must not be blank");
		// Profile install. has a dot but nothing after it, so the database type taken from after
		// the dot is empty.
		new ConnectionWrapper(configFile.getAbsolutePath(), "install.", null, false);
	}

	@Test
	public void testNoDriverClass() {
		File configFile = generatePropertyFile(new Properties());
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("JDBC Driver not specified in bootstrap configuration");
		// Profile install.anydb yields database type anydb, so the constructor looks for the key
		// anydb.jdbc.class, which this empty file lacks.
		new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
	}

	@Test
	public void testNoJdbcURL() {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
		File configFile = generatePropertyFile(config);

		exception.expect(IllegalArgumentException.class);
		// The URL key is built from the whole profile name: install.anydb plus .url gives
		// install.anydb.url.
		exception.expectMessage("Unable to load URL given property name: install.anydb.url");
		new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
	}

	@Test
	public void testValidURL() {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
		config.setProperty("install.anydb.url", "jdbc:pega/localhost");
		File configFile = generatePropertyFile(config);

		// Passing means the constructor accepts a driver key and URL key alone; no username or
		// password is needed until a connection is made.
		new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
	}

	@Test
	public void testValidInputs() {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
		config.setProperty("install.anydb.url", "jdbc:pega/localhost");
		File configFile = generatePropertyFile(config);

		// With no username, password or connectionProperties keys, the matching getters return
		// null, and a null handler leaves the logger with no handlers.
		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		Assert.assertNull(loader.getUser());
		Assert.assertNull(loader.getPassword());
		Assert.assertNull(loader.getCustomProperties());
		Assert.assertEquals("anydb", loader.getDbType());
		Assert.assertEquals("install.anydb", loader.getProfileName());
		Assert.assertEquals(configFile.getAbsolutePath(), loader.getConfigFileLocation());

		Assert.assertEquals(0, Logger.getLogger(ConnectionWrapper.class.getSimpleName()).getHandlers().length);
	}

	@Test
	public void testCustomConnectionProperties() {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
		config.setProperty("install.anydb.url", "jdbc:pega/localhost");
		// The value of install.anydb.connectionProperties is returned as the same string by
		// getCustomProperties.
		config.setProperty("install.anydb.connectionProperties", "dummyProperties");
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		Assert.assertEquals("dummyProperties", loader.getCustomProperties());
	}

	@Test
	public void testFileHandler() throws IOException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", "com.lanritec.belvarex.install.TestJDBCDriver");
		config.setProperty("install.anydb.url", "jdbc:pega/localhost");
		config.setProperty("install.anydb.connectionProperties", "dummyProperties");
		File configFile = generatePropertyFile(config);
		// The default FileHandler constructor writes to java%u.log in the user home directory;
		// cleanUp closes it afterwards.
		new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", new FileHandler(), false);
		// A non-null handler passed to the constructor is attached to the logger, giving exactly
		// one handler.
		Assert.assertEquals(1, Logger.getLogger(ConnectionWrapper.class.getSimpleName()).getHandlers().length);
	}

	@Test
	public void testInvalidDriverClass() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", "dummy");
		config.setProperty("install.anydb.url", "jdbc:pega/localhost");
		File configFile = generatePropertyFile(config);

		exception.expect(IllegalArgumentException.class);
		// The rule passes whichever call raises the expected exception, whether the constructor,
		// createStatement or close.
		exception.expectMessage("Unable to load class: dummy");

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		try {
			loader.createStatement();
		} finally {
			loader.close();
		}
	}

	/**
	 * The profile has a username but no password, and TestJDBCDriver.connect throws SQLException
	 * when the password is missing, so createStatement is expected to fail.
	 */
	@Test(expected = SQLException.class)
	public void testInvalidPassword() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		loader.createStatement();
	}

	@Test
	public void testValidConnection() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		try {
			loader.createStatement();
		} finally {
			loader.close();
		}
		// close must leave the wrapper reporting isClosed as true, even though createStatement
		// opened a connection first.
		Assert.assertTrue(loader.isClosed());
	}

	@Test
	public void testDefaultSchemas() {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		// With no schema keys, both the data schema and the rules schema fall back to the
		// username, here pega.
		Assert.assertEquals(userName, loader.getDataSchema());
		Assert.assertEquals(userName, loader.getRulesSchema());
	}

	@Test
	public void testDefaultSchemasForMSSQL() {
		Properties config = new Properties();
		config.setProperty("mssql.jdbc.class", driverClass);
		config.setProperty("install.mssql.url", jdbcUrl);
		config.setProperty("install.mssql.username", userName);
		config.setProperty("install.mssql.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.mssql", null, false);
		// For database type mssql the fallback for both schemas is dbo rather than the username.
		Assert.assertEquals("dbo", loader.getDataSchema());
		Assert.assertEquals("dbo", loader.getRulesSchema());
	}

	@Test
	public void testIfSchemasSet() {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		config.setProperty("install.anydb.rulesSchema", "rules");
		// The data schema comes from install.anydb.schema and the rules schema from
		// install.anydb.rulesSchema.
		config.setProperty("install.anydb.schema", "data");
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		Assert.assertEquals("data", loader.getDataSchema());
		Assert.assertEquals("rules", loader.getRulesSchema());
	}

	@Test
	public void testAutoCommitMode() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		try {
			Statement stmt = loader.createStatement();
			// The mock connection stubbed by TestJDBCDriver ignores commit, so the test passes as
			// long as nothing throws.
			stmt.getConnection().commit();
		} finally {
			loader.close();
		}
	}

	@Test
	public void testCommitInNonAutoCommitMode() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		// With auto-commit off, commit must succeed even before any statement has been created.
		loader.commit();
	}

	@Test
	public void testRollbackInNonAutoCommitMode() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, false);
		loader.rollback();
	}

	@Test
	public void testCommitInAutoCommitMode() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		// The fourth argument true turns auto-commit on, which makes commit and rollback throw
		// IllegalStateException.
		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, true);
		// The expectation is armed after construction, so a constructor failure would fail the
		// test instead of matching.
		exception.expect(IllegalStateException.class);
		exception.expectMessage("Cannot commit when AutoCommit is enabled");
		loader.commit();
	}

	@Test
	public void testRollbackInAutoCommitMode() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, true);
		exception.expect(IllegalStateException.class);
		exception.expectMessage("Cannot rollback when AutoCommit is enabled");
		loader.rollback();
	}

	@Test
	public void testCallingCloseTwice() throws SQLException {
		Properties config = new Properties();
		config.setProperty("anydb.jdbc.class", driverClass);
		config.setProperty("install.anydb.url", jdbcUrl);
		config.setProperty("install.anydb.username", userName);
		config.setProperty("install.anydb.password", password);
		File configFile = generatePropertyFile(config);

		// Calling close twice with no statement ever created must not throw.
		ConnectionWrapper loader = new ConnectionWrapper(configFile.getAbsolutePath(), "install.anydb", null, true);
		loader.close();
		loader.close();
	}

	/**
	 * Writes the given properties to PROPFILE_NAME in the temporary folder root, the same path
	 * cleanUp deletes; tests pass the file's absolute path to ConnectionWrapper.
	 */
	private File generatePropertyFile(Properties config) {
		return DeployTestUtils.generatePropertyFile(temp.getRoot(), PROPFILE_NAME, config);
	}
}
