/*
 * Runs the interim command-line tools end to end, each through its main method or LauncherRun, and
 * checks their log, exit code and written files. Inputs come from fixed resource paths and outputs
 * go to temporary files or directories. System.err and the rows and schemas a test adds are put
 * back or removed by that test. Several tests need a PostgreSQL database on localhost and fail,
 * rather than skip, when it is absent.
 */
package com.lanritec.belvarex.interim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.lanritec.belvarex.pub.LauncherRun;

/**
 * The older engine's interim commands on the input under src/test/resources/tools: streams compared
 * between two databases, a profile agent trace analysed, a serial version computed, a schema file run; and
 * the function rules of src/test/resources/jobs scanned for a string in their Java source.
 */
public class InterimCommandsTest
{
  @Test
  public void comparesTheStreamsOfTwoDatabases() throws Exception {
    String db = "jdbc:hsqldb:file:" + new File("src/test/resources/tools/comparestreams").getAbsolutePath();
    // CompareStreams reads both of its connections from system properties, so each side's driver,
    // URL, user and password are set before main runs. Both sides use HSQLDB file databases with
    // readonly=true, so the comparison cannot alter the fixture files.
    for (String side : new String[] { "sql", "oracle" }) {
      System.setProperty("comparestreams." + side + ".driver", "org.hsqldb.jdbc.JDBCDriver");
      System.setProperty("comparestreams." + side + ".url", db + "/" + side + ";readonly=true");
      System.setProperty("comparestreams." + side + ".user", "SA");
      System.setProperty("comparestreams." + side + ".password", "");
    }
    // CompareStreams reports on System.err, so the stream is swapped for a buffer and put back in
    // finally even if main throws.
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true, "UTF-8"));
    try {
      CompareStreams.main(new String[0]);
    }
    finally {
      System.setErr(err);
    }
    String log = out.toString("UTF-8");
    // One expected line per case: a key present and equal on both sides, a key present on both
    // sides but different with both sides' data printed, and a key present on one side only.
    assertTrue(log, log.contains("DATA-ORDER K1\t***SAME***"));
    assertTrue(log, log.contains("DATA-ORDER K2\t***DIFFERENT***\t\n\t51525354555657585960\n\t51525354000000\n"));
    assertTrue(log, log.contains("Instance DATA-ORDER K3 has a SQL version but no Oracle version!"));
  }

  @Test
  public void analysesAProfileAgentTrace() throws Exception {
    // The CSV goes to a temporary file, which is deleted in finally.
    File csv = File.createTempFile("profile", ".csv");
    try {
      LauncherRun r = LauncherRun.run(ProfileAgentAnalysis.class.getName(), "-csv", csv.getPath(),
          "src/test/resources/tools/profileagent/trace.txt");
      // The trace yields one allocation site, and that site's row in the CSV is checked field by
      // field.
      assertTrue(r.log, r.log.contains("Found 1 allocation sites"));
      String written = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
      assertTrue(written, written.contains("\n,3,88,1,24,0,0,\"java.lang.String\",\"java.lang.StringBuilder.toString\","
          + "\"java.lang.StringBuilder\",\"toString\",\"\",\"com.lanritec.belvarex.demo.Orders.load\","
          + "\"com.lanritec.belvarex.demo.Orders\",\"load\",\"42\",\"7\""));
    }
    finally {
      csv.delete();
    }
  }

  @Test
  public void printsTheSerialVersionOfAClassOfTheProgram() throws Exception {
    LauncherRun r = LauncherRun.run(Serialver.class.getName(), "com.lanritec.belvarex.pub.PRException");
    // The tool's output must contain the exact declaration line for PRException, value included.
    assertTrue(r.log, r.log.contains("private static final long serialVersionUID = 1605070119251920001L;"));
  }

  @Test
  public void turnsACopybookIntoASchema() throws Exception {
    // Each copybook test works in its own temporary directory, which also holds the generated
    // configuration.
    File dir = Files.createTempDirectory("copybook").toFile();
    String c = "copybooktool/yretpe/";
    // The env entries name the input copybook and the three output files. They are inserted just
    // before the closing belvarex tag of a copy of the shipped prconfig.xml, so every other
    // setting stays as shipped.
    String settings = "<env name=\"" + c + "input-file-name\" value=\"src/test/resources/tools/copybook/customer.cpy\"/>"
        + "<env name=\"" + c + "schema-file-name\" value=\"" + dir + "/customer.xsd\"/>"
        + "<env name=\"" + c + "parse-rule-file-name\" value=\"" + dir + "/parse-rules.xml\"/>"
        + "<env name=\"" + c + "cleanup-file-name\" value=\"" + dir + "/cleanup.step\"/>";
    File config = new File(dir, "prconfig.xml");
    String prconfig = new String(Files.readAllBytes(new File("src/main/resources/prconfig.xml").toPath()), StandardCharsets.UTF_8);
    Files.write(config.toPath(), prconfig.replace("</belvarex>", settings + "</belvarex>").getBytes(StandardCharsets.UTF_8));
    // The run uses this copied configuration file, not the shipped one.
    LauncherRun r = LauncherRun.runWithConfig(config.getPath(), CobolCopybook2Schema.class.getName());
    assertEquals(r.log, 0, r.exitCode);
    String xsd = new String(Files.readAllBytes(new File(dir, "customer.xsd").toPath()), StandardCharsets.UTF_8);
    assertTrue(xsd, xsd.contains("<xsd:element name=\"CUST_KEY\"\ttype=\"tns:CUST_KEY\"/>"));
    // A repeated field becomes an element with equal minOccurs and maxOccurs. The expected text
    // separates attributes with tabs, as the tool writes them.
    assertTrue(xsd, xsd.contains("<xsd:element name=\"CUST_PHONE\"\tminOccurs=\"2\"\tmaxOccurs=\"2\"\ttype=\"xsd:string\"/>"));
  }

  @Test
  public void turnsABinaryFieldAndADecimalCountIntoParseRules() throws Exception {
    File dir = Files.createTempDirectory("copybook").toFile();
    String c = "copybooktool/yretpe/";
    // Same setup as the previous test, pointed at account.cpy and its own schema file.
    String settings = "<env name=\"" + c + "input-file-name\" value=\"src/test/resources/tools/copybook/account.cpy\"/>"
        + "<env name=\"" + c + "schema-file-name\" value=\"" + dir + "/account.xsd\"/>"
        + "<env name=\"" + c + "parse-rule-file-name\" value=\"" + dir + "/parse-rules.xml\"/>"
        + "<env name=\"" + c + "cleanup-file-name\" value=\"" + dir + "/cleanup.step\"/>";
    File config = new File(dir, "prconfig.xml");
    String prconfig = new String(Files.readAllBytes(new File("src/main/resources/prconfig.xml").toPath()), StandardCharsets.UTF_8);
    Files.write(config.toPath(), prconfig.replace("</belvarex>", settings + "</belvarex>").getBytes(StandardCharsets.UTF_8));
    LauncherRun r = LauncherRun.runWithConfig(config.getPath(), CobolCopybook2Schema.class.getName());
    assertEquals(r.log, 0, r.exitCode);
    String xsd = new String(Files.readAllBytes(new File(dir, "account.xsd").toPath()), StandardCharsets.UTF_8);
    assertTrue(xsd, xsd.contains("<xsd:element name=\"ACCT_LIMIT\""));
    String rules = new String(Files.readAllBytes(new File(dir, "parse-rules.xml").toPath()), StandardCharsets.UTF_8);
    // The parse rules are generated Java text, and the check looks for a Bytes parameter of "4" in
    // that code.
    assertTrue(rules, rules.contains("param.putString(\"Bytes\", \"4\");"));
  }

  @Test
  public void runsTheStatementsOfASchemaFile() throws Exception {
    // Runs against the local PostgreSQL database. The SQL file must create the createschema_orders
    // schema with its pr_orders table.
    LauncherRun r = LauncherRun.run(CreateSchema.class.getName(), "src/test/resources/tools/createschema/orders.sql");
    assertEquals(r.log, 0, r.exitCode);
    try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex");
         ResultSet rs = c.createStatement().executeQuery("select sum(pyamount) from createschema_orders.pr_orders")) {
      rs.next();
      // The inserted amounts must add up to exactly 19.75; toPlainString keeps exponent notation
      // out of the comparison.
      assertEquals("19.75", rs.getBigDecimal(1).toPlainString());
      // Drops the schema so the next run can create it again.
      c.createStatement().execute("drop schema createschema_orders cascade");
    }
  }

  @Test
  public void printsTheKeyOfTheFunctionWhoseSourceHoldsTheString() throws Exception {
    // Loads the function rules into the same database before the scan.
    LauncherRun.loadSql("src/test/resources/jobs/functions-postgres.sql");
    try {
      // The search string is fed on standard input, ending in a newline like a typed line.
      LauncherRun r = LauncherRun.runWithInput("getBigDecimal\n", JavaSourceScanner.class.getName());
      assertEquals(r.log, 0, r.exitCode);
      // Only the function whose source contains getBigDecimal is listed, with its full key on a
      // line of its own.
      assertTrue(r.log, r.log.contains("\nRULE-UTILITY-FUNCTION ORDERS ORDERTOTAL #20260101T000000.000 GMT\n"));
      assertTrue(r.log, !r.log.contains("RULE-UTILITY-FUNCTION ORDERS ORDERLABEL"));
      // (?s) lets .* cross lines, so the pattern checks that the function class is scanned and
      // counted before the HTML class.
      assertTrue(r.log, r.log.matches("(?s).*Scanning  class Rule-Utility-Function\n.*Processed 3 instances, skipped 0\n.*Scanning  class Rule-Obj-HTML\n.*"));
    }
    finally {
      // Removes the loaded rules by key prefix whether or not the scan passed.
      try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/belvarex", "belvarex", "belvarex")) {
        c.createStatement().execute("delete from pr4_rule where pzinskey like 'RULE-UTILITY-FUNCTION ORDERS %'");
      }
    }
  }
}
