/*
 * Tests SQLLoaderInternal against a mocked ConnectionWrapper and real files on disk. Each test
 * builds a scratch directory holding chosen files and attaches a java.util.logging FileHandler
 * that writes to a log file. It then runs load() and compares that log line by line with an
 * expected list, or inspects the strings passed to the mocked Statement. cleanUp runs before and
 * after every test, deleting both paths and detaching handlers from the loader's logger, so no
 * test sees another test's files or log records. The constructor tests show the null checks run in
 * order: connection, then schema directories, then encoding.
 */
package com.lanritec.belvarex.install;

import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class TestSQLLoaderInternal {

    public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
    public static final String VERSION   = "$Id: TestSQLLoaderInternal.java 182937 2016-03-21 13:48:52Z jdoe $";

    /**
     * Tests that expect a failure register it here just before the call that should throw, so
     * exceptions raised during setup still fail the test.
     */
    @Rule
    public ExpectedException exception = ExpectedException.none();
    /**
     * Index 0 is the scratch schema directory and index 1 is the log file; getHandler hardcodes
     * "dummyLog", so the two names must stay in step.
     */
    private String[] fileNames = { "SqlStatements", "dummyLog" };

    @Before
    @After
    public void cleanUp() throws IOException {
        for (String fileName : fileNames) {
            File file = new File(fileName);
            // The schema directory may hold files, so it is removed recursively; deleteQuietly
            // ignores a log file that does not exist.
            if (file.isDirectory()) {
                FileUtils.deleteDirectory(file);
            } else {
                FileUtils.deleteQuietly(file);
            }
        }

        // The logger is looked up by SQLLoaderInternal's simple name. Any handlers found there are
        // removed and closed, which releases their open log files and stops one test's records
        // from reaching the next test's log.
        Logger log = Logger.getLogger(SQLLoaderInternal.class.getSimpleName());
        Handler[] handlers = log.getHandlers();
        for (Handler handler : handlers) {
            log.removeHandler(handler);
            handler.close();
        }
    }

    @Test
    public void testNullConnection() {
        exception.expect(IllegalArgumentException.class);
        exception.expectMessage("Database Connection cannot be null");
        // With every argument null, the connection message is expected, so the connection must be
        // checked before anything else.
        new SQLLoaderInternal(null, null, null, null);
    }

    @Test
    public void testNullSchemaDirectories() {
        exception.expect(IllegalArgumentException.class);
        exception.expectMessage("Schema Directories cannot be null");
        // A real connection mock with null directories isolates the second check while encoding is
        // still null.
        new SQLLoaderInternal(Mockito.mock(ConnectionWrapper.class), null, null, null);
    }

    @Test
    public void testNullEncoding() {
        exception.expect(IllegalArgumentException.class);
        exception.expectMessage("Encoding cannot be null");
        // An empty directory list passes the directory check, so the missing encoding is what gets
        // reported.
        new SQLLoaderInternal(Mockito.mock(ConnectionWrapper.class), new ArrayList<String>(), null, null);
    }

    @Test
    public void testWithNoFolders() throws SQLException, IOException {
        // The handler is created before the loader because the loader receives it through the
        // constructor; records below INFO are not written.
        FileHandler handler = getHandler();
        SQLLoaderInternal internalSQLLoader =
                new SQLLoaderInternal(Mockito.mock(ConnectionWrapper.class), new ArrayList<String>(), "UTF-8", handler);

        // With no directories the loader has nothing to scan, so the completion line is the whole
        // expected log.
        internalSQLLoader.load();
        ValidateLogFileContent(new String[] { "Processing complete." }, fileNames[1]);
    }

    @Test
    public void testEmptyFolders() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        // The directory exists but is empty, so the log reports that no .sql file was found and
        // then finishes normally.
        dir.mkdir();
        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        SQLLoaderInternal internalSQLLoader =
                new SQLLoaderInternal(Mockito.mock(ConnectionWrapper.class), schemaDirs, "UTF-8", handler);

        internalSQLLoader.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "No .sql found in directory " + fileNames[0],
                                              "Processing complete." }, fileNames[1]);
    }

    @Test
    public void testFolderWithNoSQLFiles() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        // A file with another extension is ignored, giving the same log as an empty directory;
        // this shows that files are selected by the .sql suffix.
        File tempXMLFile = new File(dir, "test.xml");
        tempXMLFile.createNewFile();

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        SQLLoaderInternal internalSQLLoader =
                new SQLLoaderInternal(Mockito.mock(ConnectionWrapper.class), schemaDirs, "UTF-8", handler);

        internalSQLLoader.load();
        ValidateLogFileContent(
                new String[] { "Starting on " + fileNames[0], "No .sql found in directory " + fileNames[0], "Processing complete." },
                fileNames[1]);

    }

    @Test
    public void testFilesWithNoContent() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        // A zero-length .sql file is found and named in the log, then skipped with "Nothing to
        // do." instead of being executed.
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        // createStatement is stubbed so the loader gets a usable Statement if it opens one before
        // reading the empty file.
        Mockito.when(wrapper.createStatement()).thenReturn(Mockito.mock(Statement.class));

        SQLLoaderInternal internalSQLLoader = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);

        internalSQLLoader.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql", "...skipped. Nothing to do.",
                                              "Processing complete." }, fileNames[1]);
    }

    @Test
    public void testFilesSort() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();
        File tempSqlFile1 = new File(dir, "test1.sql");
        tempSqlFile1.createNewFile();

        // The contents are the reverse of the file names: test.sql holds sql2 and test1.sql holds
        // sql1. The captured order sql2 then sql1 therefore shows the files run by name, test.sql
        // before test1.sql, not by content.
        writeToFile(tempSqlFile, "sql2");
        writeToFile(tempSqlFile1, "sql1");

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        Statement statement = Mockito.mock(Statement.class);
        Mockito.when(wrapper.createStatement()).thenReturn(statement);

        SQLLoaderInternal internalSQLLoader = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);

        internalSQLLoader.load();
        ArgumentCaptor<String> stmtCaptor = ArgumentCaptor.forClass(String.class);
        // Exactly two execute calls means each file's whole text is sent as a single statement.
        Mockito.verify(statement, Mockito.times(2)).execute(stmtCaptor.capture());
        List<String> stmts = stmtCaptor.getAllValues();

        Assert.assertEquals(2, stmts.size());
        Assert.assertEquals("sql2", stmts.get(0));
        Assert.assertEquals("sql1", stmts.get(1));

        // The empty string after each "File:" line is the blank line the loader logs after a file
        // that ran successfully.
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql", "", "File: test1.sql", "",
                                              "Processing complete." }, fileNames[1]);
    }

    @Test
    public void testFilesWithNoSourceAvailable() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        // A file whose whole text is this marker string is treated like an empty file and skipped.
        writeToFile(tempSqlFile, "No source file available.");

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        Statement statement = Mockito.mock(Statement.class);
        Mockito.when(wrapper.createStatement()).thenReturn(statement);

        SQLLoaderInternal internalSQLLoader = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);

        internalSQLLoader.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql", "...skipped. Nothing to do.",
                                              "Processing complete." }, fileNames[1]);
    }

    @Test
    public void testSQLStatementWithMoreThanThreeParts() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        // The log shows only the first three words, upper-cased, "CREATE TABLE TEST", even though
        // the statement has more words.
        writeToFile(tempSqlFile, "create table test col1 varchar(2)");

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        Statement statement = Mockito.mock(Statement.class);
        Mockito.when(wrapper.createStatement()).thenReturn(statement);

        SQLLoaderInternal internalSQLLoader = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);

        internalSQLLoader.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql",
                                              "CREATE TABLE TEST", "Processing complete." }, fileNames[1]);
    }

    @Test
    public void testSQLExceptionOnStatementCreation() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        // Stubbing with the exception class makes Mockito throw a new SQLException each time
        // createStatement is called.
        Mockito.when(wrapper.createStatement()).thenThrow(SQLException.class);

        SQLLoaderInternal internalSQLLoader = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);

        // The test passes only if load() throws SQLException.
        exception.expect(SQLException.class);
        internalSQLLoader.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0],
                                              "Encountered SQL Exception while creating connection and statement", "",
                                              "********************************************************************************",
                                              "",
                                              "Encountered a SQL Exception, clean schema before running again.",
                                              "", "********************************************************************************" },
                               fileNames[1]);

    }

    @Test
    public void testSQLExecutionWithSingleWarnings() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        writeToFile(tempSqlFile, "sql");

        List<String> schemaDirs = new ArrayList<String>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        Statement statement = Mockito.mock(Statement.class);
        SQLWarning sqlWarning = Mockito.mock(SQLWarning.class);
        Mockito.when(wrapper.createStatement()).thenReturn(statement);
        // getWarnings returns one warning mock. Its getNextWarning is left unstubbed, so it
        // returns null and the warning chain has a single entry.
        Mockito.when(statement.getWarnings()).thenReturn(sqlWarning);
        Mockito.when(sqlWarning.getErrorCode()).thenReturn(1000);
        Mockito.when(sqlWarning.getSQLState()).thenReturn("SQL-1000");

        SQLLoaderInternal internal = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);
        internal.load();
        // Each warning is logged as three lines: the code, the SQL state and the statement text
        // that produced it.
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql", "",
                                              "Warnings generated for SQL in file test.sql", "SQLCode: 1000",
                                              "SQLState: SQL-1000", "Statement: sql", "Processing complete." },
                               fileNames[1]);
    }

    @Test
    public void testSQLExecutionWithMultipleWarnings() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        writeToFile(tempSqlFile, "sql");

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        Statement statement = Mockito.mock(Statement.class);
        SQLWarning sqlWarning = Mockito.mock(SQLWarning.class);
        SQLWarning sqlWarning1 = Mockito.mock(SQLWarning.class);
        Mockito.when(wrapper.createStatement()).thenReturn(statement);
        Mockito.when(statement.getWarnings()).thenReturn(sqlWarning);
        Mockito.when(sqlWarning.getErrorCode()).thenReturn(1000);
        Mockito.when(sqlWarning.getSQLState()).thenReturn("SQL-1000");
        // Chaining a second warning checks that the loader follows getNextWarning. sqlWarning1's
        // own getNextWarning returns null by Mockito default, which ends the chain after two
        // entries, each repeating the statement text.
        Mockito.when(sqlWarning.getNextWarning()).thenReturn(sqlWarning1);
        Mockito.when(sqlWarning1.getErrorCode()).thenReturn(1001);
        Mockito.when(sqlWarning1.getSQLState()).thenReturn("SQL-1001");

        SQLLoaderInternal internal = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);
        internal.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql", "",
                                              "Warnings generated for SQL in file test.sql", "SQLCode: 1000",
                                              "SQLState: SQL-1000", "Statement: sql", "SQLCode: 1001", "SQLState: SQL-1001",
                                              "Statement: sql", "Processing complete." },
                fileNames[1]);
    }

    @Test
    public void testSQLExceptionDuringExecution() throws SQLException, IOException {
        FileHandler handler = getHandler();

        File dir = new File(fileNames[0]);
        dir.mkdir();
        File tempSqlFile = new File(dir, "test.sql");
        tempSqlFile.createNewFile();

        writeToFile(tempSqlFile, "sql");

        List<String> schemaDirs = new ArrayList<>();
        schemaDirs.add(dir.getName());

        ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
        Statement statement = Mockito.mock(Statement.class);

        Mockito.when(wrapper.createStatement()).thenReturn(statement);
        // Any string passed to execute throws, so the first statement in the file fails.
        Mockito.when(statement.execute(Matchers.any(String.class))).thenThrow(SQLException.class);

        SQLLoaderInternal internal = new SQLLoaderInternal(wrapper, schemaDirs, "UTF-8", handler);
        // The test passes only if the execution failure comes out of load() as an SQLException.
        exception.expect(SQLException.class);
        internal.load();
        ValidateLogFileContent(new String[] { "Starting on " + fileNames[0], "File: test.sql", "", "Failed to execute SQL in file test.sql",
                                              "Statement: sql", "", "********************************************************************************", "",
                                              "Encountered a SQL Exception, clean schema before running again.", "",
                                              "********************************************************************************" },
                fileNames[1]);
    }

    /*
     * Utility functions
     */

    private void writeToFile(File tempSqlFile, String string) {
        // try-with-resources closes the writer, so the content is flushed to disk before the
        // loader reads the file.
        try (FileWriter writer = new FileWriter(tempSqlFile)) {
            writer.write(string);
        } catch (IOException ex) {
            // The IOException is wrapped in an unchecked exception so callers need no throws
            // clause and setup failures still stop the test.
            throw new IllegalStateException("Failed to write contents to file", ex);
        }
    }

    private FileHandler getHandler() {
        try {
            // The pattern has no %g or %u placeholders, so records go to exactly this path. With
            // the default append mode of false, the file starts empty for each test.
            FileHandler handler = new FileHandler("dummyLog");
            handler.setFormatter(new TestFormatter());
            // Only records at INFO or above reach the file, so the expected line lists contain
            // just the messages the loader logs at those levels.
            handler.setLevel(Level.INFO);
            return handler;
        } catch (IOException ex) {
            throw new IllegalStateException("Faild to get handler", ex);
        }
    }

    /**
     * Each expected string must equal the next line of the log in order. If the log is shorter,
     * readLine returns null and the failure message shows Found:null.
     */
    private void ValidateLogFileContent(String[] strings, String logFile) {
        try (FileReader logReader = new FileReader(logFile); BufferedReader bufferedLogReader = new BufferedReader(logReader)) {
            for (String stmt : strings) {
                String fileContent = bufferedLogReader.readLine();
                if (!stmt.equals(fileContent)) {
                    Assert.fail("Expected content not found in log file. Expected:" + stmt + " Found:" + fileContent);
                }
            }

            // check if log file contains any more data
            Assert.assertNull(bufferedLogReader.readLine());
        } catch (IOException ex) {
            // Read errors become unchecked so a missing or unreadable log fails the calling test
            // instead of being silently ignored.
            throw new IllegalStateException("Failed to validate file content", ex);
        }
    }
}
