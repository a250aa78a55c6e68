/*
 * Unit tests that exercise the cleanup script generator and its parameter parsing with JUnit 4 and
 * Mockito, without a real database. Most tests create a generator, sometimes as an anonymous
 * subclass that fixes the installed versions, the beta flag or the writer. They then stub
 * Connection, PreparedStatement and ResultSet mocks to return rows or throw SQLException. Each
 * test checks either the returned value or that a CleanScriptException with a given message is
 * raised. The shared ExpectedException rule must be armed before the call under test, because
 * nothing after a throwing call runs.
 */
package com.lanritec.belvarex.cleanscript;

import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.apache.commons.io.FileUtils;
import com.lanritec.belvarex.cleanscript.exception.CleanScriptException;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * Test Cases for Clean Script Generator APIs.
 * 
 * 
 */
public class TestCleanScriptGeneratorApis
{

  public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";
  public static final String VERSION = "$Id: TestCleanScriptGeneratorApis.java 197706 2016-06-14 09:55:22Z jdoe $";

  /**
   * Mechanism to capture exceptions.
   */
  @Rule
  public ExpectedException exception = ExpectedException.none();

  /**
   * Test outputFile file name.
   */
  @Test
  public void testOutputFile()
  {
    // Execution
    CleanupScriptGenerator generator = new CleanupScriptGenerator();
    // Only the name of the returned file is asserted, so the parent path passed in is not checked
    // against the result.
    File outputFile = generator.getOutputFile("C:/dummypath");

    // Assertions
    Assert.assertEquals("PRPC-RulesetCleanup.sql", outputFile.getName());

  }

  /**
   * User and password given only in the custom connection properties, as the usage allows.
   */
  @Test
  public void testCustomPropertiesCarryUserAndPassword() throws Exception
  {
    // construct takes command-line style -D key=value arguments, the same shape main receives, so
    // this covers the real parsing path rather than a mock.
    CleanupScriptParameters parameters = new CleanupScriptParameters();
    // The custom connection properties value packs several key=value pairs separated by
    // semicolons. The assertion below can only pass if construct splits that value and exposes
    // each pair through getJDBCProperty. The output path points at the JVM temp directory so a
    // folder that exists on any machine is supplied.
    parameters.construct(new String[] { "-Dpega.jdbc.driver.class=org.postgresql.Driver",
        "-Dpega.jdbc.url=jdbc:postgresql://localhost:5432/belvarex", "-Drules.schema.name=data",
        "-Djdbc.custom.connection.properties=user=belvarex;password=belvarex",
        "-Dscript.output.path=" + System.getProperty("java.io.tmpdir") });

    // Only the user entry is checked; the password pair is parsed from the same string but not
    // asserted.
    Assert.assertEquals("belvarex", parameters.getJDBCProperty("user"));
  }

  /**
   * Test highest version for scenario 0502.
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_version_0502() throws CleanScriptException
  {
    // Initialization
    List<String> versions = new ArrayList<String>();
    // With a single installed version of 05-02 and beta false, the expected highest version is
    // 05-01, not the installed value itself.
    versions.add("05-02");
    // The helper's overrides replace both database lookups, so getHighestVersion below can be
    // called with a null connection.
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, false);
    // Only getRulesSchema is stubbed; every other getter on this mock returns the Mockito default,
    // for example null for getOtherProperty("mr").
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");

    // Execution,Assertions
    Assert.assertEquals("05-01", generator.getHighestVersion(null, parameters));

  }

  /**
   * Test highest version for scenario 0503.
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_version_0503() throws CleanScriptException
  {
    // Initialization
    List<String> versions = new ArrayList<String>();
    // 05-03 is also expected to report 05-01, so both 05-02 and 05-03 are pinned to the same
    // result.
    versions.add("05-03");
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, false);
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");

    // Execution, Assertions
    Assert.assertEquals("05-01", generator.getHighestVersion(null, parameters));

  }

  /**
   * Test highest version for scenario 06X
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_version_06X() throws CleanScriptException
  {
    // Initialization
    List<String> versions = new ArrayList<String>();
    // For 06-01 with beta false, the installed version comes back unchanged.
    versions.add("06-01");
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, false);
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");

    // Execution, Assertions
    Assert.assertEquals("06-01", generator.getHighestVersion(null, parameters));

  }

  /**
   * Test highest version for scenario 07X
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_version_07X() throws CleanScriptException
  {
    // Initialization
    List<String> versions = new ArrayList<String>();
    // 07-10 likewise comes back unchanged, so the 05-01 result applies only to the 05-02 and 05-03
    // inputs covered above.
    versions.add("07-10");
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, false);
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");

    // Execution, Assertions
    Assert.assertEquals("07-10", generator.getHighestVersion(null, parameters));

  }

  /**
   * Test highest version for Beta scenario
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_version_beta() throws CleanScriptException
  {
    // Versions are listed newest first, in the order a descending query would return them; the
    // order matters for the expected result.
    List<String> versions = new ArrayList<String>();
    versions.add("06-02");
    versions.add("06-01");
    // With beta true and the list [06-02, 06-01], the expected answer is the second entry, 06-01,
    // not the newest one.
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, true);
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");

    // Execution
    Assert.assertEquals("06-01", generator.getHighestVersion(null, parameters));
  }

  /**
   * Test highest version for MR scenario
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_version_mr() throws CleanScriptException
  {
    // Initialization
    List<String> versions = new ArrayList<String>();
    versions.add("06-02");
    versions.add("06-01");
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, true);
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");
    // Same input as the beta case but with the mr property stubbed to "true"; the expected result
    // is still 06-01. In the beta test above, mr is left at the mock default of null.
    when(parameters.getOtherProperty("mr")).thenReturn("true");

    // Execution, Assertions
    Assert.assertEquals("06-01", generator.getHighestVersion(null, parameters));

  }

  /**
   * Test highest version for scenario 06X with beta and mr false and a single
   * version
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetHighestVersion_betafalse_mrfalse_versionsize1() throws CleanScriptException
  {
    // Initialization
    List<String> versions = new ArrayList<String>();
    // A single version with beta false and mr explicitly "false" must still return that version.
    versions.add("06-01");
    CleanupScriptGenerator generator = getGeneratorFor5dotXVersions(versions, false);
    CleanupScriptParameters parameters = mock(CleanupScriptParameters.class);
    when(parameters.getRulesSchema()).thenReturn("dummyRules");
    when(parameters.getOtherProperty("mr")).thenReturn("false");

    // Execution, Assertions
    Assert.assertEquals("06-01", generator.getHighestVersion(null, parameters));

  }

  /**
   * Test PrintWriter
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetPrintWriter() throws CleanScriptException
  {
    // Initialization
    PrintWriter printWriter = null;
    // The folder is created relative to the working directory so that getPrintWriter receives a
    // directory that exists; mkdir simply returns false if it is already there.
    File outputFolder = new File("dummyfolder");
    outputFolder.mkdir();
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      // The folder name is passed as the output path, and the writer is expected to be created
      // inside it.
      printWriter = generator.getPrintWriter("dummyfolder");

      // Assertions
      Assert.assertNotNull(printWriter);

    }
    finally
    {
      // deleteQuietly removes the folder together with any file written into it, and swallows
      // failures so that cleanup cannot replace the assertion's outcome.
      FileUtils.deleteQuietly(outputFolder);
      // The writer stays null if getPrintWriter threw, so it is closed only when it was actually
      // created.
      if (printWriter != null)
      {
        printWriter.close();

      }
    }

  }

  /**
   * Test invalid file scenario for printWriter
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGetPrintWriter_InvalidFile() throws CleanScriptException
  {
    // The path names a folder that is not created anywhere in this class, so writer creation is
    // expected to fail and be wrapped in CleanScriptException.
    CleanupScriptGenerator generator = new CleanupScriptGenerator();
    // The rule is armed before the call because the call is expected to throw, and no statement
    // after it would run.
    exception.expect(CleanScriptException.class);
    generator.getPrintWriter("DummyFileThatDoesNotExist");

  }

  /**
   * Test version null scenario
   * 
   * @throws CleanScriptException
   */
  @Test
  public void testGenerateScript_highestVersion_Null() throws CleanScriptException
  {
    // Initialization
    CleanupScriptParameters params = mock(CleanupScriptParameters.class);
    // The generator type is Serializable, which makes the anonymous subclass raise the serial
    // warning that this annotation silences.
    @SuppressWarnings("serial")
    CleanupScriptGenerator generator = new CleanupScriptGenerator()
    {

      // A null highest version is the case under test; it drives generateScript into its
      // undetermined-version branch.
      @Override
      protected String getHighestVersion(Connection connectionObj, CleanupScriptParameters cleanScriptParameters)
        throws CleanScriptException
      {
        return null;
      }

      // No writer is supplied, so the test relies on generateScript failing on the missing version
      // before it ever uses the writer.
      @Override
      protected PrintWriter getPrintWriter(String outputFilePath) throws CleanScriptException
      {
        return null;
      }
    };

    // Execution, Assertions
    exception.expect(CleanScriptException.class);
    // expectMessage matches by substring, so any further text the exception carries after this
    // sentence still passes.
    exception.expectMessage("The file could not be created because the installed version of PRPC could not be determined.");
    // A null connection is enough here because both methods that would use it are overridden.
    generator.generateScript(null, params);
  }

  /**
   * Test main method.
   */
  @Test
  public void testMain_NullArguments() throws Exception
  {
    // Execution, Assertions
    exception.expect(IllegalArgumentException.class);
    // A null argument array to main is rejected with IllegalArgumentException, not
    // CleanScriptException.
    exception.expectMessage("Arguments must be provided");
    CleanupScriptGenerator.main(null);
  }

  /**
   * Test received count is -1.
   */
  @Test
  public void testLoadVersions_count_minus_1() throws CleanScriptException
  {
    // Initialization
    CleanupScriptGenerator generator = new CleanupScriptGenerator();

    // Execution, Assertions
    exception.expect(CleanScriptException.class);
    exception.expectMessage("Unable to access the database.");
    // The integer overload maps a count of -1 to a database access failure.
    generator.loadVersions(-1, null, "dummySchema");

  }

  /**
   * Test received count is 0.
   */
  @Test
  public void testLoadVersions_count_0() throws CleanScriptException
  {
    // Initialization
    CleanupScriptGenerator generator = new CleanupScriptGenerator();

    // Execution, Assertions
    exception.expect(CleanScriptException.class);
    exception.expectMessage("The Database specified does not contain the class 'Rule-RuleSet-'");
    // A count of 0 is reported as the schema lacking the ruleset class, not as an empty result.
    generator.loadVersions(0, null, "dummySchema");

  }

  /**
   * Test received count is 10.
   */
  @Test
  public void testLoadVersions_count_invalid() throws CleanScriptException
  {
    // Initialization
    CleanupScriptGenerator generator = new CleanupScriptGenerator();

    // Execution
    List<String> loadVersions = generator.loadVersions(10, null, "dummySchema");

    // Assertions
    Assert.assertTrue(loadVersions.isEmpty());

  }

  /**
   * Test isBetaVersion method with CUSTOMER production version
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testisBetaVersion_CUSTOMER_ProductVersion() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    // The SQL string in the stub must match the generated query exactly, with the schema argument
    // prefixed to the table name; otherwise prepareStatement on the mock returns null.
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT pxInsName FROM dummy.pr_data_admin WHERE pxObjClass = ? ORDER BY pxCreateDateTime DESC")).thenReturn(
          statement);
      when(statement.executeQuery()).thenReturn(rs);
      // rs.next is stubbed to always return true, so only the first row's value is read.
      when(rs.next()).thenReturn(true);
      // A product value of CUSTOMER is expected to count as beta; the RC test further down shows
      // that CUSTOMER_RC does not.
      when(rs.getString(1)).thenReturn("CUSTOMER");

      // Execution, Assertions
      Assert.assertTrue(generator.isBETAVersion(connection, "dummy"));
    }
    finally
    {
      // Closing these mocks only records the calls; it releases nothing.
      statement.close();
      rs.close();
    }
  }

  /**
   * Test isBetaVersion method with statement.executeQuery throws exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testisBetaVersion_rs_execute_query_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT pxInsName FROM dummy.pr_data_admin WHERE pxObjClass = ? ORDER BY pxCreateDateTime DESC")).thenReturn(
          statement);
      // The failure is raised at executeQuery, after the statement has been prepared, to check
      // that query-time errors are wrapped too.
      when(statement.executeQuery()).thenThrow(new SQLException());
      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      // The expected message ends with a newline, and because matching is by substring, the cause
      // details that follow it are allowed.
      exception.expectMessage("Exception while loading the installed version isBETA:\n");
      Assert.assertTrue(generator.isBETAVersion(connection, "dummy"));
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test get_rulestables method with con.createstatement throws exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testget_rulestables_con_create_statement_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      // getRuleTables uses a plain Statement from createStatement, unlike the other lookups here,
      // so that is the call made to fail.
      when(connection.createStatement()).thenThrow(new SQLException());

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while loading list of rule tables :\n");
      Assert.assertTrue(generator.getRuleTables(connection, "dummy").isEmpty());
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test get_prpcversion method with con.prepareStatement throws exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testget_prpcversion_con_create_statement_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      // getCurrentPRPCVersion prepares a COUNT query against the PR4_BASE table in the given
      // schema; a failure at prepare time must surface with this message.
      when(connection.prepareStatement("SELECT COUNT(*) FROM dummy.PR4_BASE WHERE pyClassName = ?")).thenThrow(
          new SQLException());

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while loading current version:\n");
      Assert.assertTrue(generator.getCurrentPRPCVersion(connection, "dummy").isEmpty());
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test get_prpcversion method with rs.next throws exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testget_prpcversion_rs_next_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT COUNT(*) FROM dummy.PR4_BASE WHERE pyClassName = ?")).thenReturn(statement);
      when(statement.executeQuery()).thenReturn(rs);
      // Here the statement and result set are returned normally and the error comes from rs.next,
      // so failures while reading rows are wrapped the same way.
      when(rs.next()).thenThrow(new SQLException());

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while loading current version:\n");
      Assert.assertTrue(generator.getCurrentPRPCVersion(connection, "dummy").isEmpty());
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test load_version method with con.prepareStatement throws exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testload_version_con_create_statement_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      // The three-argument loadVersions builds its query from both string arguments; with both set
      // to "dummy" the stubbed SQL reads dummy.dummy.
      when(
          connection.prepareStatement("SELECT pyRuleSetVersionID FROM dummy.dummy WHERE pxObjClass = ? AND pyRuleSetName = ? ORDER BY pyRulesetVersionID DESC"))
          .thenThrow(new SQLException());
      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while loading major/minor versions:\n");
      Assert.assertTrue(generator.loadVersions(connection, "dummy", "dummy").isEmpty());
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test isBetaVersion method with RC production version
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testisBetaVersion_RC_ProductVersion() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT pxInsName FROM dummy.pr_data_admin WHERE pxObjClass = ? ORDER BY pxCreateDateTime DESC")).thenReturn(
          statement);
      when(statement.executeQuery()).thenReturn(rs);
      when(rs.next()).thenReturn(true);
      // The RC suffix turns the result to false, although the value still begins with CUSTOMER.
      when(rs.getString(1)).thenReturn("CUSTOMER_RC");

      // Execution, Assertions
      Assert.assertFalse(generator.isBETAVersion(connection, "dummy"));
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method without any records
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_No_Records() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      // getDataRuleSummaryTable binds two parameters, the class name and the table class, into a
      // query on PR4_BASE in the given schema.
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenReturn(statement);
      when(statement.executeQuery()).thenReturn(rs);
      // No matching row produces a not-found message that names the class, distinct from the
      // SQL-failure message used in the tests below.
      when(rs.next()).thenReturn(false);

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Unable to find table for class [Data-Rule-Summary]");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method with pstmt.executequery exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_pstmt_execute_query_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenReturn(statement);
      // executeQuery failing must produce the wrapped "Exception while getting table" message, not
      // the not-found one.
      when(statement.executeQuery()).thenThrow(new SQLException());

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while getting table for class [Data-Rule-Summary] :\n");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method with con.preparestatement exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_con_pstmt_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      // Failure at prepareStatement is wrapped with the same message, so every SQL error in this
      // method surfaces identically.
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenThrow(new SQLException());
      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while getting table for class [Data-Rule-Summary] :\n");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method with rs.next exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_rs_next_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenReturn(statement);
      when(statement.executeQuery()).thenReturn(rs);
      // rs.next failing covers errors raised while the method advances to the first row.
      when(rs.next()).thenThrow(new SQLException());

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while getting table for class [Data-Rule-Summary] :\n");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method with pstmt.setstring exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_Pstmt_set_parameter_1_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenReturn(statement);
      // doThrow is required because setString returns void. It pins the first bound value to the
      // exact string Data-Rule-Summary; a different value would not throw.
      doThrow(new SQLException()).when(statement)
          .setString(1, "Data-Rule-Summary");

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while getting table for class [Data-Rule-Summary] :\n");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method with pstmt.setstring2 exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_pstmt_set_parameter_2_exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenReturn(statement);
      // This direct call on the mock only records an invocation and changes no stubbing; the
      // failure under test comes from the stub below.
      statement.setString(1, "Data-Rule-Summary");
      // The second bound parameter is expected to be exactly Data-Admin-DB-Table; the stub throws
      // only for that index and value.
      doThrow(new SQLException()).when(statement).setString(2,
          "Data-Admin-DB-Table");

      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while getting table for class [Data-Rule-Summary] :\n");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Test getDataRuleSummaryTable method with rs.getstring exception
   * 
   * @throws CleanScriptException
   * @throws SQLException
   */
  @Test
  public void testDataRuleSummary_rs_getString_Exception() throws CleanScriptException, SQLException
  {
    // Initialization
    PreparedStatement statement = mock(PreparedStatement.class);
    ResultSet rs = mock(ResultSet.class);
    try
    {
      CleanupScriptGenerator generator = new CleanupScriptGenerator();
      Connection connection = mock(Connection.class);
      when(connection.prepareStatement("SELECT PYTABLENAME FROM dummy.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"))
          .thenReturn(statement);
      when(statement.executeQuery()).thenReturn(rs);
      // A row is reported as present so that execution reaches getString, which is where the
      // failure is injected.
      when(rs.next()).thenReturn(true);
      // doThrow also works for a non-void method such as getString, stubbing column 1 to fail when
      // the table name is read.
      doThrow(new SQLException()).when(rs).getString(1);
      // Execution, Assertions
      exception.expect(CleanScriptException.class);
      exception.expectMessage("Exception while getting table for class [Data-Rule-Summary] :\n");
      generator.getDataRuleSummaryTable(connection, "dummy");
    }
    finally
    {
      statement.close();
      rs.close();
    }
  }

  /**
   * Local method to get a CleanupScriptGenerator that reports the given
   * installed versions and beta flag.
   * 
   * @param version versions returned as the current PRPC version
   * @param isBeta value returned as the beta flag
   * @return the stubbed generator
   */
  private CleanupScriptGenerator getGeneratorFor5dotXVersions(final List<String> version, final boolean isBeta)
  {
    // The anonymous subclass replaces only the two database lookups, so getHighestVersion's own
    // decision logic still runs unchanged on the supplied data.
    return new CleanupScriptGenerator()
    {
      @Override
      protected boolean isBETAVersion(Connection connectionObj, String dataSchema) throws CleanScriptException
      {
        // The captured flag is returned on every call, whatever connection and schema are passed.
        return isBeta;
      }

      @Override
      protected List<String> getCurrentPRPCVersion(Connection connectionObj, String rulesSchema) throws CleanScriptException
      {
        // Each call returns a fresh copy of the caller's list, so anything the generator does to
        // the returned list leaves the test's list untouched.
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.addAll(version);
        return arrayList;
      }
    };

  }
}
