package com.lanritec.belvarex.install.udf.loaders;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.apache.commons.io.FileUtils;
import com.lanritec.belvarex.install.ConnectionWrapper;
import com.lanritec.belvarex.install.UDFManager;
import com.lanritec.belvarex.install.UDFManager.AbstractUDFExecutor;
import com.lanritec.belvarex.install.UDFManager.ExecuteUDFInTransaction;
import com.lanritec.belvarex.install.UDFManager.ExecuteUDFWithOutTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * Various tests to verify the input parameters and the flow of code for {@link UDFManager}
 *
 */
public class TestUDFManager {
	
	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
	public static final String VERSION = "$Id: TestUDFManager.java 182937 2016-03-21 13:48:52Z jdoe $";

	/**
	 * Every file or directory a test creates in the working directory must be listed here, or it
	 * survives between tests.
	 */
	private String[] fileNames = new String[]{"dummy.properties", "dummy.jar", "schemaDir"};
	
	/**
	 * Irrespective of success and failure, the created dummy files should be deleted
	 * @throws IOException
	 */
	@After
	@Before public void cleanUp() throws IOException {
		for(String fileName: fileNames) {
			File f = new File(fileName);
			// A directory is removed recursively; a plain file is deleted quietly, so a missing
			// file is not an error.
			if (f.isDirectory()) {
				FileUtils.deleteDirectory(f);
			} else {
				FileUtils.deleteQuietly(f);
			}
		}
	}
	
	@Rule
	public ExpectedException exception = ExpectedException.none();

	/**
	 * Testing the UDFManager when no argument is specified
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	public void testWithNoArguments() throws SQLException, IOException {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No configuration file specified");
		UDFManager manager = new UDFManager(new String[]{});
		manager.process();		
	}
	
	/**
	 * Testing the UDFManager when only handful of arguments are specified and without the configuration file name
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	public void testWithOutConfigFileArguments() throws SQLException, IOException {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No configuration file specified");
		// Arguments without recognised prefixes are not taken as a config file.
		UDFManager manager = new UDFManager(new String[]{"1", "2"});
		manager.process();		
	}
	
	/**
	 * Testing the UDFManager when the configuration file argument is set but the profile name is not
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	public void testWithOutProfileName() throws SQLException, IOException {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No profile name specified");
		File f = new File("dummy.properties");
		// The config file must exist, because the parser gets past the config check only when it
		// finds the file. The error then comes from the missing profile.
		f.createNewFile();
		
		// The second argument "2" has no recognised prefix, so the profile name stays unset.
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "2"});
		manager.process();		
	}
	
	/**
	 * Testing the UDFManager when the configuration file argument is set twice
	 * @throws SQLException
	 * @throws IOException
	 */
	@Test
	public void testWithMultipleConfigFileArguments() throws IOException, SQLException {
		exception.expect(IllegalArgumentException.class);
		// The message echoes the whole second raw argument, including its "--config=" prefix,
		// while the previous value is shown already parsed.
		exception.expectMessage("Multiple config files specified - previous: dummy.properties. current: --config=dummy.properties");
		File f = new File("dummy.properties");
		f.createNewFile();
		
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--config=dummy.properties"});
		manager.process();		
	}
	
	/**
	 * Testing the UDFManager when the configuration file argument is set but not the jar argument
	 * @throws IOException
	 * @throws SQLException
	 */
	@Test
	public void testWithNoJarArguments() throws IOException, SQLException {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No jar or library file specified.");
		File f = new File("dummy.properties");
		f.createNewFile();
		
		// The profile "install.postgres" needs its driver class under "postgres.jdbc.class" and
		// its URL under "install.postgres.url". With both present, the parser reaches the jar
		// check.
		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres"});
		manager.process();		
	}
	
	/**
	 * Testing the UDFManager when the configuration file and jar file arguments are set but not the schema directory or the library
	 * files as they are mandatory
	 * @throws IOException
	 * @throws SQLException
	 */
	@Test
	public void testWithNoSchemaDirArguments() throws IOException, SQLException {
		exception.expect(IllegalArgumentException.class);
		exception.expectMessage("No directories to process schema for");
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", "--jar-path=dummy.jar"});
		manager.process();		
	}
	
	/**
	 * Testing the UDFManager when the all the mandatory parameters are set
	 * @throws IOException
	 */
	@Test
	public void testMandatoryArgumentsSet() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		// An argument without a "--" prefix is taken as a schema directory, and the directory must
		// exist.
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", "--jar-path=dummy.jar", "schemaDir"});
		Assert.assertEquals("dummy.properties", manager.getConfigFileLocation());
		Assert.assertEquals("install.postgres", manager.getProfileName());
		Assert.assertEquals("dummy.jar", manager.getJarPath());
		Assert.assertEquals("schemaDir", manager.getFileDirectories().get(0));
		Assert.assertEquals(1, manager.getFileDirectories().size());	
	}
	
	/**
	 * Testing the UDFManager when some of the optional parameters are set
	 * @throws IOException
	 */
	@Test
	public void testEncodingSet() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--file-encoding=CP-1252", "schemaDir"});
		Assert.assertEquals("CP-1252", manager.getEncoding());
		Assert.assertTrue(manager.isAutoCommit());
		Assert.assertFalse(manager.isDataOnly());
	}
	
	/**
	 * Testing the UDFManager when run in transaction is set to false
	 * @throws IOException
	 */
	@Test
	public void testRunInTransactionSetToFalse() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--run-in-transaction=false", "schemaDir"});
		// false keeps autocommit on, the same as the default.
		Assert.assertTrue(manager.isAutoCommit());
	}
	
	/**
	 * Testing the UDFManager auto commit mode with the run in transaction option given as false
	 * @throws IOException
	 */
	@Test
	public void testRunInTransactionSetToTrue() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		// This passes false although the test name says true, so it asserts the same thing as the
		// test above.
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--run-in-transaction=false", "schemaDir"});
		Assert.assertTrue(manager.isAutoCommit());
	}
	
	/**
	 * Testing the UDFManager when the run in transaction value cannot be mapped to boolean e.g. xyz
	 * @throws IOException
	 */
	@Test
	public void testRunInTransactionNotBoolean() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--run-in-transaction=xyz", "schemaDir"});
		// A value that is not a boolean falls back to autocommit true instead of failing.
		Assert.assertTrue(manager.isAutoCommit());
	}
		
	/**
	 * Testing the UDFManager when the Data Only is set to false
	 * @throws IOException
	 */
	@Test
	public void testDataOnlySetToFalse() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--dataOnly==false", "schemaDir"});
		Assert.assertFalse(manager.isDataOnly());
	}
	
	/**
	 * Testing the UDFManager when the Data Only is set to true
	 * @throws IOException
	 */
	@Test
	public void testDataOnlySetToTrue() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--dataOnly=true", "schemaDir"});
		Assert.assertTrue(manager.isDataOnly());
	}
	
	/**
	 * Testing the UDFManager when the Rules Only is set to false
	 * @throws IOException
	 */
	@Test
	public void testRulesOnlySetToFalse() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--rulesOnly==false", "schemaDir"});
		Assert.assertFalse(manager.isRulesOnly());
	}
	
	/**
	 * Testing the UDFManager when the Rules Only is set to true
	 * @throws IOException
	 */
	@Test
	public void testRulesOnlySetToTrue() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--rulesOnly=true", "schemaDir"});
		Assert.assertTrue(manager.isRulesOnly());
	}

	/**
	 * Testing the UDFManager to verify that Data Only is set to true when the argument is specified in mixed case 
	 * @throws IOException
	 */
	@Test
	public void testDataOnlySetToTrueInMixedCase() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--dataOnly=TrUe", "schemaDir"});
		Assert.assertTrue(manager.isDataOnly());
	}
	
	/**
	 * Testing the UDFManager to verify that Data Only is set to false when the argument is set to xyz
	 * @throws IOException
	 */
	@Test
	public void testDataOnlySetToNotBoolean() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--dataOnly=xyz", "schemaDir"});
		Assert.assertFalse(manager.isDataOnly());
	}
	
	/**
	 * Testing the UDFManager to verify the default values of options which are not set
	 * @throws IOException
	 */
	@Test
	public void testDefaultValues() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});
		// An encoding that is not set stays null instead of being given a default.
		Assert.assertNull(manager.getEncoding());
		Assert.assertTrue(manager.isAutoCommit());
		Assert.assertFalse(manager.isDataOnly());
	}
	
	/**
	 * Testing the UDFManager to return  the valid executor
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecutor() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		// MockUDFManager is used so that building the manager and asking for its executor never
		// starts real processing.
		MockUDFManager manager = new MockUDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});
		// With no run-in-transaction option, the default executor is the non-transactional one,
		// which matches isAutoCommit defaulting to true.
		Assert.assertTrue(manager.getExecutor() instanceof ExecuteUDFWithOutTransaction);
		
		manager = new MockUDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "--run-in-transaction=true", "schemaDir"});
		// Only an explicit true switches to the in-transaction executor.
		Assert.assertTrue(manager.getExecutor() instanceof ExecuteUDFInTransaction);
	}
	
	/**
	 * Testing the AbstractUDFExecutor when the executor is set to execute in transaction
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecuteInTransaction() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");
		
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		when(connection.isAutoCommit()).thenReturn(false);
		when(connection.getDbType()).thenReturn("postgres");
		AbstractUDFExecutor executor = new MockExecuteInTransaction(manager, connection, false, false);
		executor.execute();
		// A successful in-transaction run commits exactly once.
		verify(connection, times(1)).commit();
	}
	
	/**
	 * Testing the AbstractUDFExecutor when the executor is set to execute in transaction, but the connection is in autocommit mode
	 * @throws IOException 
	 */
	@Test
	public void testExecuteInTransactionWithAutocommitTrue() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");
	
		// The expectation is set after the files are prepared, so an IOException in setup is not
		// mistaken for the expected failure.
		exception.expect(IllegalStateException.class);
		exception.expectMessage("Autocommit mode of connection should be false");
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		when(connection.isAutoCommit()).thenReturn(true);
		when(connection.getDbType()).thenReturn("postgres");
		// The expected exception comes from the constructor, so execute is never called. This
		// shows the autocommit check happens at construction time, not at execution time.
		new MockExecuteInTransaction(manager, connection, false, false);
	}
		
	/**
	 * Testing the AbstractUDFExecutor when execute in transaction is set to true and there is an error in loading the jar i.e. throws a SQLException
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecuteInTransactionThrowExceptionInUDFJarLoading() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");
		
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		// isAutoCommit is not stubbed here, so the Mockito mock returns false, which is the mode
		// the in-transaction executor requires.
		when(connection.getDbType()).thenReturn("postgres");
		AbstractUDFExecutor executor = new MockExecuteInTransaction(manager, connection, true, false);
		SQLException ex = null;
		try {
			executor.execute();
		} catch (SQLException se) {
			ex = se;
		}
		Assert.assertNotNull(ex);
		// A jar loading failure inside a transaction must roll back exactly once, and the
		// SQLException must still reach the caller.
		verify(connection, times(1)).rollback();
	}	
	
	/**
	 * Testing the AbstractUDFExecutor when execute in transaction is set to true and there is an error in loading the UDF implementation
	 *  or sql functions i.e. throws a SQLException
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecuteInTransactionThrowExceptionInUDFSQLLoading() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		// The unstubbed isAutoCommit defaults to false on the mock, which satisfies the
		// in-transaction executor's precondition.
		when(connection.getDbType()).thenReturn("postgres");
		AbstractUDFExecutor executor = new MockExecuteInTransaction(manager, connection, false, true);
		SQLException ex = null;
		try {
			executor.execute();
		} catch (SQLException se) {
			ex = se;
		}
		Assert.assertNotNull(ex);
		// A failure in the SQL loading step must also roll back exactly once and rethrow.
		verify(connection, times(1)).rollback();
	}
	
	/**
	 * Testing the AbstractUDFExecutor when the executor is set to not execute in transaction
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecuteWithoutTransaction() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		when(connection.isAutoCommit()).thenReturn(true);
		when(connection.getDbType()).thenReturn("postgres");
		AbstractUDFExecutor executor = new MockExecuteWithOutTransaction(manager, connection, false, false);
		executor.execute();
		// In autocommit mode each statement is committed by the driver, so the executor must never
		// call commit itself.
		verify(connection, times(0)).commit();
	}
	
	/**
	 * Testing the AbstractUDFExecutor when the executor is set to not execute in transaction. The exception is expected as the autocommit mode of connection is false and is 
	 * expected to be true to execute the statements
	 * @throws IOException 
	 */	
	@Test
	public void testExecuteWithoutTransactionWithAutocommitFalse() throws IOException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");
	
		// The expectation is set after setup for the same reason: only the executor constructor
		// should produce this IllegalStateException.
		exception.expect(IllegalStateException.class);
		exception.expectMessage("Autocommit mode of connection should be true");
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		when(connection.isAutoCommit()).thenReturn(false);
		when(connection.getDbType()).thenReturn("postgres");
		// Only construction is needed. The superclass rejects a connection whose autocommit is
		// false before any statement could run.
		new MockExecuteWithOutTransaction(manager, connection, false, false);
	}
		
	/**
	 * Testing the AbstractUDFExecutor when execute in transaction is set to false and there is an error in loading the jar i.e. throws a SQLException
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecuteWithoutTransactionThrowExceptionInUDFJarLoading() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");
		
		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		when(connection.getDbType()).thenReturn("postgres");
		when(connection.isAutoCommit()).thenReturn(true);
		AbstractUDFExecutor executor = new MockExecuteWithOutTransaction(manager, connection, true, false);
		SQLException ex = null;
		try {
			executor.execute();
		} catch (SQLException se) {
			ex = se;
		}
		Assert.assertNotNull(ex);
		// Without a transaction there is nothing to roll back, so rollback must never be called
		// even though the exception still propagates.
		verify(connection, times(0)).rollback();
	}	
	
	/**
	 * Testing the AbstractUDFExecutor when execute in transaction is set to false and there is an error in loading the UDF implementation
	 *  or sql functions i.e. throws a SQLException
	 * @throws IOException 
	 * @throws SQLException 
	 */
	@Test
	public void testExecuteWithoutTransactionThrowExceptionInUDFSQLLoading() throws IOException, SQLException {
		File f = new File("dummy.properties");
		f.createNewFile();
		File jar = new File("dummy.jar");
		jar.createNewFile();
		File dir = new File("schemaDir");
		dir.mkdir();

		writePropertyValue(f, "postgres.jdbc.class", "org.postgresql.Driver");
		writePropertyValue(f, "install.postgres.url", "jdbc:postgresql://localhost:5432/dummy");

		UDFManager manager = new UDFManager(new String[]{"--config=dummy.properties", "--profile=install.postgres", 
				"--jar-path=dummy.jar", "schemaDir"});

		ConnectionWrapper connection = mock(ConnectionWrapper.class);
		when(connection.isAutoCommit()).thenReturn(true);
		when(connection.getDbType()).thenReturn("postgres");
		AbstractUDFExecutor executor = new MockExecuteWithOutTransaction(manager, connection, false, true);
		SQLException ex = null;
		try {
			executor.execute();
		} catch (SQLException se) {
			ex = se;
		}
		Assert.assertNotNull(ex);
		// Same rule for a SQL loading failure in autocommit mode: the exception propagates and
		// rollback is never called.
		verify(connection, times(0)).rollback();
	}		
	
	/**
	 * A utility method to update or add the value for the given key in the specified property file
	 * @param f
	 * @param key
	 * @param value
	 * @throws IOException
	 */
	private void writePropertyValue(File f, String key, String value) throws IOException {
		Properties prop = new Properties();
		// The stream is closed by hand without finally, so if load throws, the handle stays open
		// until collection.
		FileInputStream fis = new FileInputStream(f);
		prop.load(fis);
		fis.close();
		// The file is read and then rewritten each time, so calling this once per key adds entries
		// without losing earlier ones.
		prop.put(key, value);
		FileOutputStream fos = new FileOutputStream(f);
		// Passing null as the comment writes only the timestamp header line.
		prop.store(fos, null);
		fos.close();
	}

	/**
	 * A command line entry point, which does not process any files. Defined to test {@link getExecutor}
	 */
	private class MockUDFManager extends UDFManager {

		public MockUDFManager(String[] arguments) {
			super(arguments);
		}
	
		/**
		 * Disabled so that getExecutor can be tested without touching files or a database.
		 */
		@Override
		public void process() {
			//No Operation. Code written only to test the executor in UDFManager
		}	
		
	}		
	
	/**
	 * An ExecuteUDFInTransaction implementation whose {@link loadUDFSQLs()} and {@link loadUDFJar()} throws an error if the respective flag is set
	 *
	 */
	private class MockExecuteInTransaction extends ExecuteUDFInTransaction {
		private boolean throwErrorInUDF;
		private boolean throwErrorInSQL;

		/**
		 * The superclass constructor checks the connection's autocommit mode, so the connection
		 * mock must be stubbed before this constructor runs. A wrong mode throws
		 * IllegalStateException before the flags are stored.
		 */
		public MockExecuteInTransaction(UDFManager udfManager, ConnectionWrapper connection, boolean throwErrorInUDF, boolean throwErrorInSQL) {
			// Qualified superclass constructor call: ExecuteUDFInTransaction is an inner class of
			// UDFManager, so it needs an enclosing manager instance, and the executor then reads
			// that manager's parsed arguments.
			udfManager.super(connection);
			this.throwErrorInSQL = throwErrorInSQL;
			this.throwErrorInUDF = throwErrorInUDF;
		}
		
		@Override
		protected void loadUDFJar() throws SQLException {
			// A bare SQLException is enough, because the tests only check that an exception is
			// thrown and how commit and rollback behave, not the message.
			if (this.throwErrorInUDF) throw new SQLException();
		}
		
		@Override
		protected void loadUDFSQLs() throws SQLException {
			if (this.throwErrorInSQL) throw new SQLException();
		}



	}


	/**
	 * An ExecuteUDFWithOutTransaction implementation whose {@link loadUDFSQLs()} and {@link loadUDFJar()} throws an error if the respective flag is set
	 *
	 */
	private class MockExecuteWithOutTransaction extends ExecuteUDFWithOutTransaction {
		private boolean throwErrorInUDF;
		private boolean throwErrorInSQL;

		public MockExecuteWithOutTransaction(UDFManager udfManager, ConnectionWrapper connection, boolean throwErrorInUDF, boolean throwErrorInSQL) {
			// Same qualified inner-class construction as the in-transaction mock. The superclass
			// constructor demands autocommit true, so every connection passed here must be stubbed
			// with isAutoCommit returning true.
			udfManager.super(connection);
			this.throwErrorInSQL = throwErrorInSQL;
			this.throwErrorInUDF = throwErrorInUDF;
		}

		@Override
		protected void loadUDFJar() throws SQLException {
			// A bare SQLException is enough here too: the tests only check that it propagates and
			// that rollback is never called.
			if (this.throwErrorInUDF) throw new SQLException();
		}
		
		@Override
		protected void loadUDFSQLs() throws SQLException {
			if (this.throwErrorInSQL) throw new SQLException();
		}



	}


}
