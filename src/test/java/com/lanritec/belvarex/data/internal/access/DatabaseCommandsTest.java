/*
 * Runs two database commands through LauncherRun and checks their logs, exit codes and output. The
 * transport log test checks the key lists it prints. The consistency check loads rows from a SQL
 * script, writes its findings to a temporary CSV file, and must report exactly one mismatch
 * between a row's stream and its column. The finally block removes the temporary file and the
 * loaded rows, so a repeated run starts from the same data.
 */
package com.lanritec.belvarex.data.internal.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The older engine's database commands joined under data.internal.access: the transport log's own test
 * run, and the consistency check of streams and columns on two instances of src/test/resources/jobs,
 * one of whose columns was changed without its stream.
 */
public class DatabaseCommandsTest
{
  @Test
  public void theTransportLogKeepsTheKeysLeft() throws Exception {
    LauncherRun r = LauncherRun.run(TransportLog.class.getName());
    assertTrue(r.log, r.log.contains("<pxObjClass>Data-Admin-DBTransport</pxObjClass>"));
    // The summary must appear in exactly this layout, with tab-indented lists and DONE at the end.
    assertTrue(r.log, r.log.contains("AddedKeys:\n\t[Key1, Key3]\nDeletedKeys:\n\t[Key3]\nOverwrittenKeys:\n\t[]\nDONE"));
  }

  @Test
  public void theConsistencyCheckReportsAColumnThatDiffersFromTheStream() throws Exception {
    LauncherRun.loadSql("src/test/resources/jobs/consistency-postgres.sql");
    File csv = File.createTempFile("consistency", ".csv");
    try {
      // -handlePattern is a SQL LIKE pattern, so only keys that start with the script's prefix are
      // checked.
      LauncherRun r = LauncherRun.run(DatabaseConsistencyCheck.class.getName(), "-file", csv.getPath(),
          "-handlePattern", "DATA-O2CHECK%");
      assertEquals(r.log, 0, r.exitCode);
      String written = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
      assertTrue(written, written.contains(
          "\nstream/column inconsistency,DATA-O2CHECK ORDER-2,public.pr4_base,pyLabel,Second order,\"Second order, changed\"\n"));
      // split returns one more piece than there are matches, so subtracting one counts the
      // reports; exactly one is expected.
      assertEquals(written, 1, written.split("stream/column inconsistency").length - 1);
    }
    finally {
      csv.delete();
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
        // Deletes the script's rows by their key prefix, so they are gone even when an assert
        // failed.
        c.createStatement().execute("delete from pr4_base where pzinskey like 'DATA-O2CHECK %'");
      }
    }
  }
}
