/*
 * Unit tests run SchemaAssignmentUtility against an in-memory data model instead of a database.
 * They check the table names or instance keys it returns for each SAU_Method, plus its static
 * command-line, output-stream and table-file helpers. Each test builds a fresh TestSAUDataModel,
 * may change it through remapTable or addTableWithOverridenSchema, and only then hands it to the
 * utility's constructor before calling performAction or getSetOfTablesToMove. Expected rule tables
 * are cross-checked against the list MasterSchemaParser reads from the schema XML, upper-cased to
 * match the utility's output.
 */
package com.lanritec.belvarex.util.deploy;

import com.google.common.collect.Sets;
import com.lanritec.belvarex.util.deploy.SchemaAssignmentUtility.SAU_Method;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class TestSchemaAssignmentUtility
{

  /**
   * Fake model backed by three sets. Every query ignores its schema argument and filters the fixed
   * fixture rows, so results depend only on init and any later remapTable or
   * addTableWithOverridenSchema calls. Being a non-static inner class, it can only be created
   * through a test instance.
   */
  public class TestSAUDataModel implements SchemaAssignmentUtilityDataModel
  {

    /**
     * Ten fixture rows from init. Eight share one database name, while the Link-Feature and
     * Data-Admin-Requestor rows share the other, and that split drives which names each test
     * expects.
     */
    Set<DataAdminDBTable> tables = new HashSet<>();
    /**
     * Upper-case names that getExistingTablesFromDBMetadata strips out, mimicking tables missing
     * from the database metadata.
     */
    Set<String> tablesNotInDB = new HashSet<>();
    /**
     * Names that validateTableSet reports, empty unless a test adds one, so validation normally
     * returns an empty set. Matching upper-cases the candidate but not the stored entry, so
     * entries must be added in upper case.
     */
    Set<String> tablesWithOverridenSchema = new HashSet<>();

    public TestSAUDataModel()
    {
      init();
    }

    @Override
    public Set<DataAdminDBTable> getAllDADT(String schema) throws Exception
    {
      // Returns the fixture set itself, so rows changed by remapTable are what callers see.
      return tables;
    }

    @Override
    public Set<DataAdminDBTable> getDADTForDADN(String DADN, String schema) throws Exception
    {
      // Exact, case-sensitive match on database name; DADN is dereferenced, so a null argument
      // throws NullPointerException.
      return tables.stream().filter(dadbt -> DADN.equals(dadbt.getDatabaseName())).collect(Collectors.toSet());
    }

    @Override
    public Set<DataAdminDBTable> getDataAdminDADT(String schema) throws Exception
    {
      // Selects by class name; only the pr_data_admin row matches, which is why the data-admin
      // test expects the single name PR_DATA_ADMIN.
      return tables.stream().filter(dadbt -> "Data-Admin-Requestor".equals(dadbt.getClassName())).collect(Collectors.toSet());
    }

    @Override
    public Set<String> getIndexesOnRulesTables(String schema) throws Exception
    {
      // Maps matches to their class name, not their table name, so the result is either empty or
      // exactly the one string Index-Warning; the null check guards rows built without a class.
      return tables.stream().filter(dadbt -> dadbt.getClassName() != null && dadbt.getClassName().equals("Index-Warning")).map(dadbt -> dadbt.getClassName()).collect(Collectors.toSet());
    }

    @Override
    public Set<String> validateTableSet(Set<String> set) throws Exception
    {
      // Keeps each candidate whose upper-cased form is in tablesWithOverridenSchema; a non-empty
      // result here is what testValidateTableSetWithError expects to end in IllegalStateException.
      return set.stream().filter(tableName -> tablesWithOverridenSchema.contains(tableName.toUpperCase())).collect(Collectors.toSet());
    }

    @Override
    public void getExistingTablesFromDBMetadata(Set<String> set) throws Exception
    {
      // Mutates the caller's set in place instead of returning one, and removal only works on
      // upper-case names: from {PR4_RULE, PR4_RULE_PROPERTY} it leaves {PR4_RULE}.
      tablesNotInDB.forEach(tableName -> set.remove(tableName.toUpperCase()));
    }

    public void addTableWithOverridenSchema(String tableName)
    {
      tablesWithOverridenSchema.add(tableName);
    }

    private void init()
    {
      tables.add(new DataAdminDBTable("pc_work", "Work-", "DATA-ADMIN-DB-TABLE WORK-", "BelvaRex"));
      tables.add(new DataAdminDBTable("pr4_rule", "Rule-", "DATA-ADMIN-DB-TABLE RULE-", "BelvaRex"));
      tables.add(new DataAdminDBTable("pr_data", "Data-", "DATA-ADMIN-DB-TABLE DATA-", "BelvaRex"));
      tables.add(new DataAdminDBTable("pr_link_feature", "Link-Feature", "DATA-ADMIN-DB-TABLE LINK-FEATURE", "PegaDATA"));
      tables.add(new DataAdminDBTable("pr_index_warnings", "Index-Warning", "DATA-ADMIN-DB-TABLE INDEX-WARNING", "BelvaRex"));
      tables.add(new DataAdminDBTable("pr_data_admin", "Data-Admin-Requestor", "DATA-ADMIN-DB-TABLE DATA-ADMIN-REQUESTOR", "PegaDATA"));
      tables.add(new DataAdminDBTable("pr4_rule_customer", "Rule-Customer-Rule", "DATA-ADMIN-DB-TABLE RULE-CUSTOMER-RULE", "BelvaRex"));
      tables.add(new DataAdminDBTable("pr4_rule_file", "Rule-File-", "DATA-ADMIN-DB-TABLE RULE-FILE-", "BelvaRex"));
      // This row reuses the class name and instance key of the pr4_rule_customer row above, and
      // its table is the one listed in tablesNotInDB.
      tables.add(new DataAdminDBTable("pr4_rule_property", "Rule-Customer-Rule", "DATA-ADMIN-DB-TABLE RULE-CUSTOMER-RULE", "BelvaRex"));
      tables.add(new DataAdminDBTable("pr_index", "Index-", "DATA-ADMIN-DB-TABLE INDEX-", "BelvaRex"));

      // Marks pr4_rule_property as absent, so getExistingTablesFromDBMetadata drops it from any
      // set passed in.
      tablesNotInDB.add("PR4_RULE_PROPERTY");
    }

    /**
     * Rewrites the database name of every row whose instance key matches exactly, assigning the
     * field directly. Moving Link-Feature into the shared database turns it from a mismatch into a
     * match, e.g. GET_REMAP_TO_RULES then expects zero keys instead of one.
     */
    public void remapTable(String dadbtKey, String dadbName)
    {
      tables.forEach(dadbt -> {
        if (dadbt.getInsKey().equals(dadbtKey))
        {
          dadbt.pyDatabaseName = dadbName;
        }
      });
    }
  }

  @Test
  public void testGetSetOfDataAdminTables() throws Exception
  {

    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE, "", false);
    // The second argument is null in every performAction call here; results are upper-case forms
    // of the fixture table names.
    Set<String> tables = sau.performAction(SAU_Method.GET_MOVE_DATA_ADMIN, null);
    Assert.assertEquals(1, tables.size());
    Assert.assertTrue(tables.contains("PR_DATA_ADMIN"));
  }

  @Test
  public void testGetSetOfIncorrectlyMappedTables() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.CHECK, "", false);
    Set<String> insKeys = sau.performAction(SAU_Method.CHECK, null);
    // Four records are expected: the BelvaRex records for Work-, Data- and Index-, plus
    // Link-Feature, which is in PegaDATA.
    Assert.assertEquals(4, insKeys.size());
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE WORK-"));
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE DATA-"));
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE LINK-FEATURE"));
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE INDEX-"));
  }

  @Test
  public void testGetSetOfTablesToMove() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE, "", false);
    Set<String> tables = sau.performAction(SAU_Method.GET_MOVE, null);
    // PR4_RULE_CUSTOMER is expected. PR_LINK_FEATURE is not, because its row sits in the other
    // database, yet the XML list below contains it, hence the manual add.
    Assert.assertTrue(tables.contains("PR4_RULE_CUSTOMER"));
    Assert.assertFalse(tables.contains("PR_LINK_FEATURE"));
    // Add Link Feature
    tables.add("PR_LINK_FEATURE");
    // Compare with the rules tables from the schema XML
    getRulesTablesFromXML().forEach(table -> Assert.assertTrue(tables.contains(table)));
  }

  @Test
  public void testGetSetOfTablesToMoveWhenDataToRulesRemapped() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    ((TestSAUDataModel) model).remapTable("DATA-ADMIN-DB-TABLE LINK-FEATURE", "BelvaRex");
    // Because Link-Feature was remapped first, it is expected in the move result itself, so no
    // manual add is needed before the XML check.
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE, "", false);
    Set<String> tables = sau.performAction(SAU_Method.GET_MOVE, null);
    Assert.assertTrue(tables.contains("PR4_RULE_CUSTOMER"));
    Assert.assertTrue(tables.contains("PR_LINK_FEATURE"));
    // Compare with the rules tables from the schema XML
    getRulesTablesFromXML().forEach(table -> Assert.assertTrue(tables.contains(table)));
  }

  @Test
  public void testGetSetOfTablesToMoveToRules() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE_TO_RULES, "", false);
    Set<String> tables = sau.performAction(SAU_Method.GET_MOVE_TO_RULES, null);
    // Link-Feature is the only non-admin table outside BelvaRex, so it is the single expected
    // result.
    Assert.assertEquals(1, tables.size());
    Assert.assertTrue(tables.contains("PR_LINK_FEATURE"));
  }

  @Test
  public void testGetSetOfTablesToMoveToRemap() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_REMAP, "", false);
    Set<String> insKeys = sau.performAction(SAU_Method.GET_REMAP, null);
    // Three keys: the four CHECK mismatches minus Link-Feature, which GET_REMAP_TO_RULES reports
    // instead.
    Assert.assertEquals(3, insKeys.size());
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE WORK-"));
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE DATA-"));
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE INDEX-"));
  }

  @Test
  public void testGetSetOfTablesToMoveToRulesTablesAlreadyRemapped() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    ((TestSAUDataModel) model).remapTable("DATA-ADMIN-DB-TABLE LINK-FEATURE", "BelvaRex");
    // With Link-Feature remapped, the only row left outside the shared database is the admin one,
    // and the expected result is empty.
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_REMAP_TO_RULES, "", false);
    Set<String> insKeys = sau.performAction(SAU_Method.GET_REMAP_TO_RULES, null);
    Assert.assertEquals(0, insKeys.size());
  }

  @Test
  public void testGetSetOfTablesToMoveToRemapToRules() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_REMAP_TO_RULES, "", false);
    Set<String> insKeys = sau.performAction(SAU_Method.GET_REMAP_TO_RULES, null);
    Assert.assertEquals(1, insKeys.size());
    Assert.assertTrue(insKeys.contains("DATA-ADMIN-DB-TABLE LINK-FEATURE"));
  }

  @Test
  public void testValidateTableSet() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    ((TestSAUDataModel) model).remapTable("DATA-ADMIN-DB-TABLE LINK-FEATURE", "BelvaRex");
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE, "", false);
    // Calls getSetOfTablesToMove directly with the database name, bypassing performAction; the
    // earlier remap lets PR_LINK_FEATURE satisfy the XML check.
    Set<String> tables = sau.getSetOfTablesToMove("BelvaRex");
    // Compare with the rules tables from the schema XML
    getRulesTablesFromXML().forEach(table -> Assert.assertTrue(tables.contains(table)));
    Assert.assertTrue(tables.contains("PR4_RULE_CUSTOMER"));
  }

  @Test(expected = IllegalStateException.class)
  public void testValidateTableSetWithError() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    ((TestSAUDataModel) model).addTableWithOverridenSchema("PR4_RULE_PROPERTY");
    // PR4_RULE_PROPERTY is now reported by validateTableSet, so the move is expected to throw
    // IllegalStateException rather than return.
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE, "", false);
    sau.performAction(SAU_Method.GET_MOVE, null);
  }

  @Test
  public void testIsRuleIndexTable() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE, "", false);
    // The result is discarded; the call on sau is made before the isRuleIndexTable checks.
    sau.getSetOfTablesToMove("BelvaRex");
    // The Index-Warning row carries the class name the fixture's getIndexesOnRulesTables returns;
    // the Rule- row does not.
    Assert.assertTrue(sau.isRuleIndexTable(new DataAdminDBTable("pr_index_warnings", "Index-Warning", "DATA-ADMIN-DB-TABLE INDEX-WARNING", "BelvaRex")));
    Assert.assertFalse(sau.isRuleIndexTable(new DataAdminDBTable("pr4_rule", "Rule-", "DATA-ADMIN-DB-TABLE RULE-", "BelvaRex")));
  }

  @Test
  public void testSAU_Method()
  {
    // Each command string must map to its constant and back through getMethod, so renaming a
    // command breaks both directions.
    Assert.assertTrue("remap".equals(SchemaAssignmentUtility.SAU_Method.GET_REMAP.getCommand()));
    Assert.assertTrue("remaptorules".equals(SchemaAssignmentUtility.SAU_Method.GET_REMAP_TO_RULES.getCommand()));
    Assert.assertTrue("move".equals(SchemaAssignmentUtility.SAU_Method.GET_MOVE.getCommand()));
    Assert.assertTrue("moveadmin".equals(SchemaAssignmentUtility.SAU_Method.GET_MOVE_DATA_ADMIN.getCommand()));
    Assert.assertTrue("movetorules".equals(SchemaAssignmentUtility.SAU_Method.GET_MOVE_TO_RULES.getCommand()));
    Assert.assertTrue("check".equals(SchemaAssignmentUtility.SAU_Method.CHECK.getCommand()));

    Assert.assertTrue(SchemaAssignmentUtility.SAU_Method.GET_REMAP.equals(SchemaAssignmentUtility.SAU_Method.getMethod("remap")));
    Assert.assertTrue(SchemaAssignmentUtility.SAU_Method.GET_REMAP_TO_RULES.equals(SchemaAssignmentUtility.SAU_Method.getMethod("remaptorules")));
    Assert.assertTrue(SchemaAssignmentUtility.SAU_Method.GET_MOVE.equals(SchemaAssignmentUtility.SAU_Method.getMethod("move")));
    Assert.assertTrue(SchemaAssignmentUtility.SAU_Method.GET_MOVE_DATA_ADMIN.equals(SchemaAssignmentUtility.SAU_Method.getMethod("moveadmin")));
    Assert.assertTrue(SchemaAssignmentUtility.SAU_Method.GET_MOVE_TO_RULES.equals(SchemaAssignmentUtility.SAU_Method.getMethod("movetorules")));
    Assert.assertTrue(SchemaAssignmentUtility.SAU_Method.CHECK.equals(SchemaAssignmentUtility.SAU_Method.getMethod("check")));
  }

  @Test
  public void testCheck() throws Exception
  {
    SchemaAssignmentUtilityDataModel model = new TestSAUDataModel();
    SchemaAssignmentUtility sau = new SchemaAssignmentUtility(model, SAU_Method.GET_MOVE_DATA_ADMIN, "", false);
    // The constructor gets GET_MOVE_DATA_ADMIN, yet CHECK still yields the four mismatches, so the
    // test expects performAction's argument to choose the action.
    Set<String> insKeys = sau.performAction(SAU_Method.CHECK, null);
    Assert.assertEquals(4, insKeys.size());
  }

  @Test(expected = IllegalStateException.class)
  public void testSAU_NoCommand()
  {
    // Null and unknown commands are both expected to raise IllegalStateException instead of
    // returning a value.
    SchemaAssignmentUtility.SAU_Method.getMethod(null);
  }

  @Test(expected = IllegalStateException.class)
  public void testSAU_InvalidCommand()
  {
    SchemaAssignmentUtility.SAU_Method.getMethod("invalid");
  }

  @Test
  public void testIsFlag()
  {
    Assert.assertFalse(SchemaAssignmentUtility.isFlag(null));
    Assert.assertFalse(SchemaAssignmentUtility.isFlag("this is not a flag"));
    // Null and plain text are not flags; a dash-prefixed token such as -p is.
    Assert.assertTrue(SchemaAssignmentUtility.isFlag("-p"));
  }

  @Test
  public void testHasArg()
  {
    Assert.assertFalse(SchemaAssignmentUtility.hasArg("asdf+", "a"));
    // In the spec "asdf+", f is followed by '+' and reports true; a is not followed by '+' and
    // reports false.
    Assert.assertTrue(SchemaAssignmentUtility.hasArg("asdf+", "f"));
  }

  @Test
  public void testProcessCmdArgs()
  {
    // With spec "asdf+", -f takes the next token as its value while -a and -s map to empty
    // strings. -d is in the spec but not among the arguments, so the map holds three entries.
    Map<String, String> cmdMap = SchemaAssignmentUtility.processCmdArgs("asdf+", new String[] { "-f", "somefilename", "-a", "-s" });
    Assert.assertEquals(3, cmdMap.size());
    assertMapValueEquals(cmdMap, "-f", "somefilename");
    assertMapValueEquals(cmdMap, "-a", "");
    assertMapValueEquals(cmdMap, "-s", "");
    assertMapValueNotEquals(cmdMap, "-d", "");
  }

  private void assertMapValueEquals(Map<String, String> m, String key, String value)
  {
    Assert.assertTrue(containsMapValue(m, key, value));
  }

  private void assertMapValueNotEquals(Map<String, String> m, String key, String value)
  {
    Assert.assertFalse(containsMapValue(m, key, value));
  }

  /**
   * True only when the key is present and its value equals the expected one; value must be
   * non-null because equals is called on it.
   */
  private boolean containsMapValue(Map<String, String> m, String key, String value)
  {
    if (m.containsKey(key) && value.equals(m.get(key)))
    {
      return true;
    }
    return false;
  }

  @Test
  public void testGetPrintStream() throws IOException
  {
    PrintStream ps = SchemaAssignmentUtility.getPrintStream(null);
    // A null name yields System.out itself.
    Assert.assertEquals(System.out, ps);

    // A file name yields a separate stream, which try-with-resources closes.
    try (PrintStream psFile = SchemaAssignmentUtility.getPrintStream("example_file.txt");)
    {
      Assert.assertNotEquals(System.out, psFile);

    }
  }

  @Test
  public void testGetListOfRulesTables() throws IOException
  {
    Set<String> tables = Sets.newHashSet("PR_LINK_FEATURE", "PR4_BASE", "PR4_RULES");
    File tableListFile = new File("example_table_file.txt");
    try
    {
      // Writes one name per line, then reads the file back; equal sizes plus containment of every
      // name show the sets are equal.
      writeSetToFile(tableListFile, tables);
      Set<String> tablesFromFile = SchemaAssignmentUtility.getListOfRulesTables("example_table_file.txt");
      Assert.assertEquals(tables.size(), tablesFromFile.size());

      // check tables from file
      tables.forEach(table -> Assert.assertTrue(tablesFromFile.contains(table)));
    }
    finally
    {
      if (tableListFile != null)
      {
        // The finally block deletes the file even when an assertion fails, so a rerun starts
        // without it.
        tableListFile.delete();
      }
    }
  }

  @Test(expected = FileNotFoundException.class)
  public void testGetListOfRulesTablesNonExistentFile() throws IOException
  {
    Set<String> tables = Sets.newHashSet("PR_LINK_FEATURE", "PR4_BASE", "PR4_RULES");
    File tableListFile = new File("example_table_file_bad.txt");
    // Reading a path that does not exist is expected to throw FileNotFoundException.
    SchemaAssignmentUtility.getListOfRulesTables("example_table_file_bad.txt");
  }

  

  // Helpers
  private void writeSetToFile(File tableListFile, Set<String> tables) throws IOException
  {
    // Closing the stream through try-with-resources flushes the lines before the test reads the
    // file.
    try (PrintStream ps = new PrintStream(tableListFile);)
    {
      tables.forEach(table -> {
        ps.println(table);
      });
    }
  }

  private Set<String> getRulesTablesFromXML()
  {
    MasterSchemaParser aSchemaXMLParser = new MasterSchemaParser();
    Set<String> tables = aSchemaXMLParser.getRuleTablesNoViews(false);
    // Upper-cased because the utility returns upper-case table names, so the contains checks would
    // fail otherwise.
    return tables.stream().map(table -> table.toUpperCase()).collect(Collectors.toSet());
  }

}
