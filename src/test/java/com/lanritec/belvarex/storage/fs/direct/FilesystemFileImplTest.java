/*
 * Checks FilesystemFileImpl, built from a prefix, a root directory and a name relative to it. Its
 * absolute path is the prefix plus the name, whatever dot segments the root contains. After
 * renameTo, the object itself refers to the new name.
 */
package com.lanritec.belvarex.storage.fs.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesystemFileImplTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aFileUnderARootGivenWithDotSegmentsIsCreated() throws Exception
  {
    tmp.newFolder("root");
    tmp.newFolder("other");
    // "other/../root" names the same directory as "root". The reported path leaves the root out
    // and is just "fs:" plus "/a.txt".
    FilesystemFileImpl file = new FilesystemFileImpl("fs:", new File(tmp.getRoot(), "other/../root"), "a.txt");
    assertEquals("fs:/a.txt", file.getAbsolutePath());
  }

  @Test
  public void aRenamedFileIsReadUnderItsNewName() throws Exception
  {
    File root = tmp.newFolder("root");
    Files.write(new File(root, "old.txt").toPath(), "data".getBytes(StandardCharsets.UTF_8));
    FilesystemFileImpl file = new FilesystemFileImpl("fs:", root, "old.txt");
    assertTrue(file.renameTo(new FilesystemFileImpl("fs:", root, "new.txt")));
    // The original object, not only the destination, now answers exists and length 4 ("data"), so
    // renameTo moves the object along with the file.
    assertTrue(file.exists());
    assertEquals(4, file.length());
  }
}
