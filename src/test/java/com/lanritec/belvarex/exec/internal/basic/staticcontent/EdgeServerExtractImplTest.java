/*
 * Loads the static file rules, runs EdgeServerExtractImpl to write a zip to a temporary path, then
 * opens the archive and checks the entries and the content of the js file.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The application's static content archive on the started engine (needs bin/setup-db.sh after mvn
 * package), over the text file rules hello.js and page.css of the archive's input.
 */
public class EdgeServerExtractImplTest
{
  @Test
  public void theArchiveHoldsTheTextFilesOfTheApplication() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/edge-files-postgres.sql");
    // Only the unique temporary path is kept; the file is deleted so that the tool creates it.
    File zip = File.createTempFile("edge", ".zip");
    zip.delete();
    try {
      // -o gives the output path, -n the application name and -v its version.
      LauncherRun r = LauncherRun.run(EdgeServerExtractImpl.class.getName(), "-o", zip.getPath(), "-n", "BelvaRex", "-v", "01.01.01");
      assertEquals(r.log, 0, r.exitCode);
      try (ZipFile archive = new ZipFile(zip)) {
        List<String> names = new ArrayList<String>();
        ZipEntry file = null;
        for (ZipEntry e : Collections.list(archive.entries())) {
          names.add(e.getName());
          // Keeps the last entry whose name starts with hello_; the checks below require exactly
          // such an entry.
          if (e.getName().startsWith("hello_")) {
            file = e;
          }
        }
        assertTrue(names.toString(), names.contains("ReadMe.txt"));
        // The name carries a lowercase hex part between hello_ and .js, followed by "!!.js".
        assertTrue(names.toString(), file != null && file.getName().matches("hello_[0-9a-f]+\\.js!!\\.js"));
        // the css file, whose images the job looks up through rule resolution
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.matches("page_[0-9a-f]+\\.css!!\\.css")));
        String text = new String(archive.getInputStream(file).readAllBytes(), StandardCharsets.UTF_8);
        // The content is the text of the rule, preceded by a U+FEFF byte order mark.
        assertEquals("\uFEFFvar greeting = \"Hello from the rule base\";\n", text);
      }
    }
    finally {
      // Removes the zip even when an assertion fails.
      zip.delete();
    }
  }
}
