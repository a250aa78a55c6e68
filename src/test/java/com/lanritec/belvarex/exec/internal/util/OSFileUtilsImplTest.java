/*
 * Checks that copyFile, given a destination with no directory part, writes the copy into the
 * working directory, where it is read back through its absolute path.
 */
package com.lanritec.belvarex.exec.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSFileUtilsImplTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void copyToBareFileNameLandsInTheWorkingDirectory() throws IOException {
    File src = tmp.newFile("source.txt");
    FileWriter w = new FileWriter(src);
    w.write("content");
    w.close();
    // A bare name with no parent; the finally block deletes it even when an assertion fails.
    File dest = new File("OSFileUtilsImplTest-copy.txt");
    try {
      assertTrue(OSFileUtilsImpl.getInstance().copyFile(src, dest, true));
      assertEquals("content", new String(Files.readAllBytes(dest.getAbsoluteFile().toPath()), "UTF-8"));
    } finally {
      dest.delete();
    }
  }
}
