/*
 * Unit tests for SQLLoaderBuilder check the default and explicit encoding, check that build
 * rejects a missing, empty or invalid directory list, and check that build succeeds once real
 * directories and a mocked ConnectionWrapper are given. Each test sets fileDirectory and
 * connection on a fresh builder before calling build. The directories these tests create sit in
 * the working directory, so cleanUp runs around every test to delete them and to detach logger
 * handlers.
 */
package com.lanritec.belvarex.install;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mockito;

/**
 * Class contains test cases for builder methods supported by the SQL Loader 
 */
public class TestSQLLoaderBuilder
{
  public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
  public static final String VERSION = "$Id: TestSQLLoaderBuilder.java 182937 2016-03-21 13:48:52Z jdoe $";

  @Rule
  public ExpectedException exception = ExpectedException.none();
  /**
   * Relative names that tests create in the working directory; cleanUp deletes exactly these, so
   * any new name used by a test must be added here.
   */
  private String[] fileNames = new String[]{ "dummy", "dummy1" };

  /**
   * Running before as well as after each test means a leftover from an aborted earlier run cannot
   * make an invalid-path test pass a directory check.
   */
  @Before
  @After
  public void cleanUp() throws IOException
  {
    for (String filename : fileNames)
    {
      File dummy = new File(filename);
      if (dummy.isDirectory())
      {
        // deleteDirectory removes a directory with its contents, while deleteQuietly covers a
        // plain file or a path that does not exist without throwing.
        FileUtils.deleteDirectory(dummy);
      }
      else
      {
        FileUtils.deleteQuietly(dummy);
      }
    }
    
    // Handlers on the builder's logger, looked up by simple class name, are detached so the next
    // test starts with none.
    Logger logger = Logger.getLogger(SQLLoaderBuilder.class.getSimpleName());
    for (Handler h : logger.getHandlers())
    {
      logger.removeHandler(h);
    }
  }

  @Test
  public void checkDefaultEncoding()
  {
    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    Assert.assertEquals("UTF-8", sb.getEncoding());
  }

  @Test
  public void checkEncoding()
  {
    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    sb.encoding("CP-1252");
    Assert.assertEquals("CP-1252", sb.getEncoding());
  }

  @Test
  public void testNullDirectories()
  {
    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    // The expectation must be registered before build, because the rule only matches an exception
    // thrown after this point.
    exception.expect(IllegalArgumentException.class);
    exception.expectMessage("No directories to process schema for");
    // fileDirectory was never called, so the list is null; build reports the same message as for
    // the empty list below.
    sb.build();
  }

  @Test
  public void testEmptyDirectories()
  {
    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    sb.fileDirectory(new ArrayList<String>());
    exception.expect(IllegalArgumentException.class);
    exception.expectMessage("No directories to process schema for");
    sb.build();
  }

  @Test
  public void testInvalidPath()
  {
    SQLLoaderBuilder sb = new SQLLoaderBuilder();

    List<String> paths = new ArrayList<String>();
    // No directory named dummy exists here, because cleanUp has just removed it.
    paths.add("dummy");

    sb.fileDirectory(paths);
    exception.expect(IllegalArgumentException.class);
    exception.expectMessage("Invalid directory: dummy");

    sb.build();
  }

  @Test
  public void testWithNonDirectory() throws IOException
  {
    File dummyFile = new File("dummy");
    // createNewFile makes a plain file, so the path exists but is not a directory; build still
    // rejects it with the same message.
    dummyFile.createNewFile();

    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    List<String> paths = new ArrayList<String>();
    paths.add("dummy");

    sb.fileDirectory(paths);

    exception.expect(IllegalArgumentException.class);
    exception.expectMessage("Invalid directory: dummy");

    sb.build();
  }

  @Test
  public void testSingleDirectory()
  {
    File dummyFile = new File("dummy");
    dummyFile.mkdir();

    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    List<String> paths = new ArrayList<String>();
    paths.add("dummy");

    sb.fileDirectory(paths);
    sb.connection(Mockito.mock(ConnectionWrapper.class));

    sb.build();
  }

  @Test
  public void testWrappedConnection()
  {
    File dummyFile = new File("dummy");
    dummyFile.mkdir();

    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    List<String> paths = new ArrayList<String>();
    paths.add("dummy");

    sb.fileDirectory(paths);
    ConnectionWrapper wrapper = Mockito.mock(ConnectionWrapper.class);
    sb.connection(wrapper);

    SQLLoaderInternal loader = sb.build();
    // Identity comparison proves build keeps the very wrapper object passed in.
    Assert.assertTrue(loader.getConnection() == wrapper);
  }

  @Test
  public void testMultipleDirectories()
  {
    File dummyFile = new File("dummy");
    File dummyFile1 = new File("dummy1");
    dummyFile.mkdir();
    dummyFile1.mkdir();

    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    List<String> paths = new ArrayList<String>();
    paths.add("dummy");
    paths.add("dummy1");

    sb.fileDirectory(paths);
    sb.connection(Mockito.mock(ConnectionWrapper.class));
    sb.build();
  }

  @Test
  public void testWithPartialInvalidPath()
  {
    File dummyFile = new File("dummy");
    dummyFile.mkdir();

    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    List<String> paths = new ArrayList<String>();
    paths.add("dummy");
    // dummy1 is never created, and the message names it, showing each entry is checked even when
    // the first one is valid.
    paths.add("dummy1");

    sb.fileDirectory(paths);
    sb.connection(Mockito.mock(ConnectionWrapper.class));

    exception.expect(IllegalArgumentException.class);
    exception.expectMessage("Invalid directory: dummy1");

    sb.build();
  }

  @Test
  public void testDirectoriesKeepGivenOrder() throws IOException
  {
    File dummyFile = new File("dummy");
    File dummyFile1 = new File("dummy1");
    dummyFile.mkdir();
    dummyFile1.mkdir();

    SQLLoaderBuilder sb = new SQLLoaderBuilder();
    List<String> paths = new ArrayList<String>();
    // Paths are given in reverse alphabetic order, so a sorted result would fail the equality
    // check.
    paths.add("dummy1");
    paths.add("dummy");

    sb.fileDirectory(paths);
    sb.connection(Mockito.mock(ConnectionWrapper.class));
    sb.build();

    List<String> expected = new ArrayList<String>();
    // Expected entries are canonical paths, so build resolves relative names such as dummy against
    // the working directory and stores the results on the builder.
    expected.add(dummyFile1.getCanonicalPath());
    expected.add(dummyFile.getCanonicalPath());
    Assert.assertEquals(expected, sb.getSchemaDirectories());
  }
}
