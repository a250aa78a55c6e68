/*
 * Starts the web start once for the class, after seeding the database from SQL scripts and
 * building two archives with the launcher's export. Each test then runs the service client in a
 * child JVM and asserts on the text it printed and on database rows. The static fields (temp
 * directory, both archives, process and log) are filled in start before any test, and the process
 * is stopped in stop. Each client call writes its own properties file with the server, login, json
 * response type and the action's properties into a run directory of its own.
 */
package com.lanritec.belvarex.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.deploy.internal.util.ExportImpl;
import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The service client against the SystemManagement REST services of the web start (bin/belvarex-web on a port of its
 * own): an export of two settings of its own to an archive, then the status of that export job; the import of two
 * archives the client uploads; the hotfix install of a package of its own, which the update manager's signature check
 * refuses; the rollback to a restore point that is not there, and the rollback of a setting changed and of a setting
 * created since a restore point.
 */
public class SystemManagementServiceTest
{
  /**
   * The endpoint the client's properties point at; its port and path match the arguments given to
   * the web start in start.
   */
  private static final String URL = "http://localhost:18282/prweb/PRRestService";
  /**
   * Two instance keys joined by a comma, the form the export's instanceKeys property takes.
   */
  private static final String KEYS = "DATA-ADMIN-SYSTEM-SETTINGS SYSTEMMANAGEMENT!EXPORT/FIRST,"
      + "DATA-ADMIN-SYSTEM-SETTINGS SYSTEMMANAGEMENT!EXPORT/SECOND";
  /**
   * Set once in start and read by stop, so all tests share one running web start.
   */
  private static Process web;
  private static File log;
  private static File dir;
  private static File first;
  private static File second;

  @BeforeClass
  public static void start() throws Exception {
    // Loaded first, because the export and the web start read the rows it sets up.
    LauncherRun.loadSql("src/test/resources/jobs/system-management-postgres.sql");
    dir = Files.createTempDirectory("systemmanagement").toFile();
    // the archives the import sends: each an instance of Data-ArchiveSample, the first with its class, exported through
    // the launcher
    LauncherRun.loadSql("src/test/resources/jobs/archive-sample-postgres.sql");
    // The first archive also carries the class rule's key, so importing it can bring the class
    // back; the second holds only its instance.
    first = export("FIRST", "RULE-OBJ-CLASS DATA-ARCHIVESAMPLE");
    second = export("SECOND");
    // then deleted with their class, which the first archive carries: the web start does not know it
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
      // Exactly three rows must go: the two exported instances and the class rule. The import
      // test's counts of 2 of 2 and 1 of 1 depend on this.
      assertEquals(3, c.createStatement().executeUpdate("delete from pr4_base where pxobjclass = 'Data-ArchiveSample'"
          + " or pzinskey = 'RULE-OBJ-CLASS DATA-ARCHIVESAMPLE'"));
    }
    log = new File(dir, "web.log");
    // Output and errors go to one log file; the process starts only after the delete, so it starts
    // without the class.
    web = new ProcessBuilder("bin/belvarex-web", "--port", "18282", "--path", "/prweb")
        .redirectErrorStream(true).redirectOutput(log).start();
    // Polls once a second until the port listens, the process dies, or five minutes pass; a dead
    // or slow start is not failed here, so the tests that follow fail instead.
    long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
    while (!LauncherRun.listening(18282) && web.isAlive()
        && System.currentTimeMillis() < end) {
      Thread.sleep(1000);
    }
  }

  /**
   * Writes the key file, with the instance key for aID and then any further keys one per line, and
   * runs ExportImpl through the launcher. The archive's existence is the check, with the
   * launcher's log as the failure message.
   */
  private static File export(String aID, String... aMoreKeys) throws Exception {
    File keys = new File(dir, aID + ".txt");
    Files.write(keys.toPath(), ("DATA-ARCHIVESAMPLE " + aID + "\n" + String.join("\n", aMoreKeys)).getBytes(StandardCharsets.UTF_8));
    File archive = new File(dir, "archive-" + aID + ".jar");
    LauncherRun export = LauncherRun.run(ExportImpl.class.getName(), "-o", archive.getPath(), "-k", keys.getPath());
    assertTrue(export.log, archive.isFile());
    return archive;
  }

  @AfterClass
  public static void stop() throws Exception {
    // destroy asks the process to end; if it has not exited after 60 seconds it is killed.
    web.destroy();
    if (!web.waitFor(60, TimeUnit.SECONDS)) {
      web.destroyForcibly();
    }
  }

  /** Runs the client's action on the properties given, in a directory of its own; answers what it printed. */
  private static String client(String aAction, String aName, String aProperties) throws Exception {
    // The run directory named by aName holds props, temp and artifacts, so calls with different
    // names never share job files.
    File run = new File(dir, aName);
    File props = new File(run, "props");
    props.mkdirs();
    Files.write(new File(props, "prpcServiceUtils.properties").toPath(), ("pega.rest.server.url=" + URL
        + "\npega.rest.username=admin\npega.rest.password=admin\npega.rest.response.type=json\n" + aProperties)
        .getBytes(StandardCharsets.UTF_8));
    File out = new File(run, "out.log");
    // Starts ClientMain in a new JVM from the same java home and class path, with stdout and
    // stderr going to out.log.
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), "com.lanritec.belvarex.serviceclient.ClientMain", "-action", aAction,
        "-propFileDir", props.getPath(), "-tempDir", run.getPath(), "-artifactsDir", run.getPath())
        .redirectErrorStream(true).redirectOutput(out).start();
    // A client still running after 300 seconds fails the test; its output is read only after it
    // exits.
    assertTrue(p.waitFor(300, TimeUnit.SECONDS));
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void theClientExportsInstancesAndReadsTheStatusOfTheExportJob() throws Exception {
    // The export must be reported successful and print the archive's location under the temp
    // directory's ServiceExport folder.
    String export = client("export", "export", "export.archiveName=systemmanagement-test\nexport.instanceKeys=" + KEYS + "\n");
    assertTrue(export, export.contains("SUCCESSFUL JOBS"));
    assertTrue(export, export.matches("(?s).*Status\\s+: SUCCESS.*"));
    assertTrue(export, export.contains("file://default:" + new File(System.getProperty("java.io.tmpdir"), "ServiceExport/systemmanagement-test.zip").getPath()));

    // the job ID the client noted for the system
    Properties jobs = new Properties();
    // Finds the subdirectory of the run where the client left jobIds.txt; the first match is
    // taken.
    File[] runs = new File(dir, "export").listFiles((d, n) -> new File(d, n + "/jobIds.txt").isFile());
    try (FileReader r = new FileReader(new File(runs[0], "jobIds.txt"))) {
      jobs.load(r);
    }
    // The job ID is keyed by system name, and a single properties file gives the name
    // DefaultSystem.
    String jobID = jobs.getProperty("DefaultSystem.jobID");
    assertTrue(jobs.toString(), jobID.startsWith("LOG-BELVAREXMOVE "));

    // The status call asks for that same job and must report it, with status SUCCESS.
    String status = client("getstatus", "status", "getstatus.operationName=export\ngetstatus.jobID=" + jobID + "\n");
    assertTrue(status, status.contains("SUCCESSFUL JOBS"));
    assertTrue(status, status.contains(jobID));
    assertTrue(status, status.matches("(?s).*Status\\s+: SUCCESS.*"));
  }

  /**
   * The uploaded archives reach the service, whose import of each brings the deleted class and instances back and
   * records the history of the class.
   */
  @Test
  public void theClientImportsTwoArchivesWhoseInstancesComeBack() throws Exception {
    String count = "select count(*) from pr4_base where pxobjclass = 'Data-ArchiveSample'";
    String history = "select count(*) from pr_history where pxhistoryforreference = 'RULE-OBJ-CLASS DATA-ARCHIVESAMPLE'";
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         Statement s = c.createStatement()) {
      // History is counted before the import, so the check below holds however many history rows
      // earlier runs left.
      int recorded = count(s, history);
      // Both archive paths go in one comma-separated property: the first brings back the class and
      // one instance (2 of 2), the second one instance (1 of 1).
      String imported = client("import", "import", "import.archive.path=" + first.getPath() + "," + second.getPath() + "\n");
      assertTrue(imported, imported.contains("SUCCESSFUL JOBS"));
      assertTrue(imported, imported.contains("archive-FIRST.jar: Completed Importing 2 of 2")
          && imported.contains("archive-SECOND.jar: Completed Importing 1 of 1"));
      // Two instances are back, the ones deleted in start.
      assertEquals(2, count(s, count));
      // the save of the rule leaves its history record, which a rollback reads
      assertTrue(count(s, history) > recorded);
    }
  }

  /**
   * Reads the first column of the single row a count query returns; the caller owns the statement
   * and closes it.
   */
  private static int count(Statement aStatement, String aQuery) throws Exception {
    try (ResultSet rs = aStatement.executeQuery(aQuery)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  public void anExportWithoutItsInstanceKeysAndTheStatusOfAnUnknownJobFail() throws Exception {
    // Without export.instanceKeys the client must report a failed job carrying the service's
    // message.
    String export = client("export", "nokeys", "export.archiveName=systemmanagement-none\n");
    assertTrue(export, export.contains("FAILED JOBS"));
    assertTrue(export, export.contains("The export needs the parameter instanceKeys"));
    String status = client("getstatus", "unknown", "getstatus.operationName=export\ngetstatus.jobID=no-such-job\n");
    assertTrue(status, status.contains("No export job has the ID no-such-job"));
  }

  /** The install reaches the update manager, which refuses a package without its signatures. */
  @Test
  public void theHotfixInstallOfAnUnsignedPackageIsRefusedByItsSignatureCheck() throws Exception {
    // A zip holding only a readme and no signature files, so the update manager's check fails on
    // the missing signature file.
    File dl = new File(dir, "HFix-2001.zip");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dl))) {
      z.putNextEntry(new ZipEntry("README.txt"));
      z.write("a package of its own".getBytes(StandardCharsets.UTF_8));
    }
    String install = client("hotfix", "install", "hotfix.operation=install\nhotfix.dlFilePath=" + dl.getPath() + "\n");
    assertTrue(install, install.contains("FAILED JOBS"));
    assertTrue(install, install.contains("Signature verification failed for HFix-2001.zip: Signature file missing from HFix-2001"));
  }

  /** The restore point's name reaches the rollback from the path of the request. */
  @Test
  public void theRollbackToARestorePointThatIsNotThereFails() throws Exception {
    // RP_none is never created, so the rollback must fail and name it.
    String rollback = client("rollback", "rollback", "rollback.restorePointName=RP_none\nrollback.action=system\n");
    assertTrue(rollback, rollback.contains("FAILED JOBS"));
    assertTrue(rollback, rollback.contains("No restore point RP_none"));
  }

  /**
   * A setting changed since a restore point gets its former value back, and one created since is deleted: each save of
   * a setting leaves its history.
   */
  @Test
  public void theRollbackToARestorePointGivesAChangedSettingItsFormerValueBackAndDeletesANewOne() throws Exception {
    // Sets the value to 42, creates a restore point, changes the value to 43 and adds a new
    // setting, then rolls back: 42 must be stored again and the new setting gone.
    File settings = new File(dir, "settings.json");
    String dass = "updateDASS.filePath=" + settings.getPath() + "\n";
    // JSON for one setting; the two placeholders take purpose and value.
    String setting = "{\"owner\": \"SystemManagement\", \"purpose\": \"%s\", \"value\": \"%s\"}";
    Files.write(settings.toPath(), ("[" + String.format(setting, "rollback/first", "42") + "]").getBytes(StandardCharsets.UTF_8));
    assertTrue(client("updateDASS", "dass42", dass).contains("SUCCESSFUL JOBS"));
    String point = client("manageRestorePoints", "point", "manageRestorePoints.action=create\n"
        + "manageRestorePoints.restorePointLabel=before-update\n");
    // The generated restore point name is read from the client's output as the token after Name =.
    Matcher name = Pattern.compile("Name = (RP_\\S+)").matcher(point);
    assertTrue(point, name.find());
    // The time suffix makes the purpose unique per run, so the new setting cannot already exist
    // from an earlier run.
    String created = "ROLLBACK/NEW" + System.currentTimeMillis();
    Files.write(settings.toPath(), ("[" + String.format(setting, "rollback/first", "43") + ", " + String.format(setting, created, "1")
        + "]").getBytes(StandardCharsets.UTF_8));
    assertTrue(client("updateDASS", "dass43", dass).contains("SUCCESSFUL JOBS"));

    // Rolls back to the captured name; the output must list the changed setting's key.
    String rollback = client("rollback", "restore", "rollback.restorePointName=" + name.group(1) + "\nrollback.action=system\n");
    assertTrue(rollback, rollback.contains("SUCCESSFUL JOBS"));
    assertTrue(rollback, rollback.contains("Key: DATA-ADMIN-SYSTEM-SETTINGS SYSTEMMANAGEMENT!ROLLBACK/FIRST"));
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         ResultSet rs = c.createStatement().executeQuery("select pzpvstream from pr4_base where pzinskey = "
             + "'DATA-ADMIN-SYSTEM-SETTINGS SYSTEMMANAGEMENT!ROLLBACK/FIRST'")) {
      assertTrue(rs.next());
      // Decodes the stored stream and reads .pySetting; 42 is the value from before the restore
      // point.
      assertEquals("42", StorageStreamCommonImpl.create(rs.getBytes(1), false, null).getStringValueFromStream(".pySetting"));
      // No row for the new setting's key means the rollback deleted it.
      assertFalse(c.createStatement().executeQuery("select 1 from pr4_base where pzinskey = "
          + "'DATA-ADMIN-SYSTEM-SETTINGS SYSTEMMANAGEMENT!" + created + "'").next());
    }
  }
}
