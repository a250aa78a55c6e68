/*
 * Exercises FileStorageManager through three storage classes configured in SETTINGS: default: in a
 * directory under ROOT, runtime: as rows of pr_file_store, and llc: in an embedded Derby database.
 * FileStorageExample.storeAndRead takes the settings, writes a text to a spec and returns what it
 * reads back. The tests then check the backing directory or table directly, or go through PRFile
 * and IFile. Some tests call storeAndRead on default: without checking its result, only so that
 * the manager is started with SETTINGS before the static FileStorageManager calls that follow.
 */
package com.lanritec.belvarex.storage;

import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.priv.storage.IFile;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.storage.example.FileStorageExample;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The storage manager runs once per JVM, so every test here starts it with the same settings: the
 * default storage class in a directory, the runtime: class in the local PostgreSQL (README).
 */
public class TestFileStorageManager
{
  private static final File ROOT = new File("target/storage-test/default");
  /**
   * Raw map shared by every test and filled once in createTable. Its keys have the form
   * storage/class/<class>:/<setting>.
   */
  private static final HashMap SETTINGS = new HashMap();

  /**
   * Runs before any test. It creates the storage table from the PostgreSQL script through the
   * engineclasses datasource. It then deletes rows whose path or absolute name starts with
   * /test-storage, so the row and exists checks below only see writes from this run.
   */
  @BeforeClass
  public static void createTable() throws Exception
  {
    SETTINGS.put("storage/class/default:/type", "filesystem");
    SETTINGS.put("storage/class/default:/rootpath", ROOT.getAbsolutePath());
    SETTINGS.put("storage/class/runtime:/type", "datasource");
    SETTINGS.put("storage/class/llc:/type", "embedded");
    SETTINGS.put("storage/class/llc:/derbyhome", new File("target/storage-test/derby").getAbsolutePath());
    String ddl = new String(Files.readAllBytes(new File("src/main/resources/sql/storage-postgres.sql").toPath()), StandardCharsets.UTF_8);
    try (Connection conn = PRBootstrapDataSource.getDatasource(PRBootstrapDataSource.getBootstrapProperties(), "engineclasses").getConnection();
         Statement stmt = conn.createStatement())
    {
      stmt.execute(ddl);
      stmt.executeUpdate("delete from pr_file_store where pzPath like '/test-storage%' or pzAbsoluteName like '/test-storage%'");
    }
  }

  @Test
  public void filesystemJobStoresUnderTheConfiguredRoot() throws Exception
  {
    // The spec's path "/test-storage-fs.txt" lands directly under ROOT, as the next line reads it
    // from there.
    Assert.assertEquals("in a file", FileStorageExample.storeAndRead(SETTINGS, "file://default:/test-storage-fs.txt", "in a file"));
    Assert.assertEquals("in a file", new String(Files.readAllBytes(new File(ROOT, "test-storage-fs.txt").toPath()), StandardCharsets.UTF_8));
  }

  @Test
  public void databaseJobStoresARow() throws Exception
  {
    Assert.assertEquals("in a row", FileStorageExample.storeAndRead(SETTINGS, "file://runtime:/test-storage-db.txt", "in a row"));
    try (Connection conn = PRBootstrapDataSource.getDatasource(PRBootstrapDataSource.getBootstrapProperties(), "engineclasses").getConnection();
         PreparedStatement ps = conn.prepareStatement("select pzPath, pzName, pzSize, pzIsDir from pr_file_store where pzAbsoluteName = ?"))
    {
      // The row is keyed by the full absolute name, while pzPath and pzName hold the parent "/"
      // and the bare name separately.
      ps.setString(1, "/test-storage-db.txt");
      ResultSet rs = ps.executeQuery();
      Assert.assertTrue(rs.next());
      Assert.assertEquals("/", rs.getString(1));
      Assert.assertEquals("test-storage-db.txt", rs.getString(2));
      // 8 is the byte length of "in a row", and pzIsDir is kept as the string "false", not a
      // boolean.
      Assert.assertEquals(8, rs.getLong(3));
      Assert.assertEquals("false", rs.getString(4));
    }
    // the public file API reaches the same entry through the storage manager
    PRFile prf = new PRFile("file://runtime:/test-storage-db.txt");
    Assert.assertTrue(prf.exists());
    Assert.assertEquals(8, prf.length());
  }

  @Test
  public void embeddedJobStoresInADerbyDatabase() throws Exception
  {
    Assert.assertEquals("in derby", FileStorageExample.storeAndRead(SETTINGS, "file://llc:/test-storage-embedded.txt", "in derby"));
    // The embedded class is served by a storage whose type reports "JDBCStorage".
    Assert.assertEquals("JDBCStorage", FileStorageManager.getFileStorage("file://llc:/a").getType());
  }

  @Test
  public void databaseRewriteReplacesAndAppendAdds() throws Exception
  {
    String spec = "file://runtime:/test-storage-rewrite.txt";
    FileStorageExample.storeAndRead(SETTINGS, spec, "first");
    // The second storeAndRead on the same spec replaces "first" entirely instead of appending to
    // it.
    Assert.assertEquals("second", FileStorageExample.storeAndRead(SETTINGS, spec, "second"));
    // Passing true opens the existing entry for appending, so the result is "second" plus "+more":
    // 6 + 5 = 11 bytes, as checked below.
    OutputStream os = FileStorageManager.getFileStorage(spec).getOutputStream("/test-storage-rewrite.txt", true);
    os.write("+more".getBytes(StandardCharsets.UTF_8));
    os.close();
    Assert.assertEquals("second+more", read(spec));
    Assert.assertEquals(11, FileStorageManager.getFile(spec).length());
  }

  @Test
  public void databaseWriteNeedsAnExistingParentDirectory() throws Exception
  {
    FileStorageExample.storeAndRead(SETTINGS, "file://default:/test-storage-start.txt", "x");
    // Neither opening the stream nor writing to it fails for the missing parent
    // "/test-storage-nodir". The IOException only comes from close().
    OutputStream os = FileStorageManager.getOutputStream("file://runtime:/test-storage-nodir/a.txt");
    os.write(1);
    try
    {
      os.close();
      Assert.fail("written without a parent directory");
    }
    catch (IOException expected)
    {
    }
    // Once mkdir creates the directory entry, the same kind of write below it succeeds.
    Assert.assertTrue(FileStorageManager.getFile("file://runtime:/test-storage-dir").mkdir());
    Assert.assertEquals("in a directory", FileStorageExample.storeAndRead(SETTINGS, "file://runtime:/test-storage-dir/a.txt", "in a directory"));
  }

  @Test
  public void databaseRenameLetsTheDestinationExist() throws Exception
  {
    FileStorageExample.storeAndRead(SETTINGS, "file://runtime:/test-storage-from.txt", "moved");
    // The destination IFile is obtained before the rename. A fresh lookup afterward finds the
    // entry with the moved content.
    IFile dest = FileStorageManager.getFile("file://runtime:/test-storage-to.txt");
    Assert.assertTrue(FileStorageManager.getFile("file://runtime:/test-storage-from.txt").renameTo(dest));
    Assert.assertTrue(FileStorageManager.getFile("file://runtime:/test-storage-to.txt").exists());
    Assert.assertEquals("moved", read("file://runtime:/test-storage-to.txt"));
  }

  @Test
  public void unknownOrUnconfiguredClassesUseTheDefaultStorage() throws Exception
  {
    FileStorageExample.storeAndRead(SETTINGS, "file://default:/test-storage-start.txt", "x");
    // An unknown class name and a spec with no class prefix both return the very same storage
    // instance as default:.
    Assert.assertSame(FileStorageManager.getFileStorage("file://default:/a"), FileStorageManager.getFileStorage("file://nosuchclass:/a"));
    Assert.assertSame(FileStorageManager.getFileStorage("file://default:/a"), FileStorageManager.getFileStorage("/a"));
    // An unknown class is not reported as a VFS path even though it resolves to the default
    // storage.
    Assert.assertFalse(FileStorageManager.isVFSPath("file://nosuchclass:/a"));
    // web: has no settings, so it gets the default type (a file system) on the temporary path
    Assert.assertEquals("FileStorage", FileStorageManager.getFileStorage("file://web:/a").getType());
    // web: gets its own instance of the default type, not the shared default: one.
    Assert.assertNotSame(FileStorageManager.getFileStorage("file://default:/a"), FileStorageManager.getFileStorage("file://web:/a"));
  }

  /**
   * Reads the whole entry as UTF-8. The try block closes the stream even when reading fails.
   */
  private static String read(String aSpec) throws IOException
  {
    try (InputStream is = FileStorageManager.getInputStream(aSpec))
    {
      return new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
