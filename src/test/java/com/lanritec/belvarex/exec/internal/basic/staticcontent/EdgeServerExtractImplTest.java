package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/** The application's static content archive on the started engine (needs bin/setup-db.sh after mvn package). */
public class EdgeServerExtractImplTest
{
  @Test
  public void theArchiveOfTheApplicationIsWritten() throws Exception {
    File zip = File.createTempFile("edge", ".zip");
    zip.delete();
    try {
      LauncherRun r = LauncherRun.run(EdgeServerExtractImpl.class.getName(), "-o", zip.getPath(), "-n", "BelvaRex", "-v", "01.01.01");
      assertEquals(r.log, 0, r.exitCode);
      new ZipFile(zip).close();
    }
    finally {
      zip.delete();
    }
  }
}
