package com.lanritec.belvarex.storage.fs.direct;

import static org.junit.Assert.assertEquals;

import java.io.File;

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
    FilesystemFileImpl file = new FilesystemFileImpl("fs:", new File(tmp.getRoot(), "other/../root"), "a.txt");
    assertEquals("fs:/a.txt", file.getAbsolutePath());
  }
}
