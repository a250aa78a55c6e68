/*
 * Runs SchemaGenerator and SchemaManager for PostgreSQL on the bundled schema XML and checks the
 * text they produce. The tests cover install scripts written to a temporary folder, rules and data
 * tables placed in separate schemas, XSD validation of edited XML, and the intersection of two
 * XPath filters.
 */
package com.lanritec.belvarex.data.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestSchemaGenerator
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File generateInstall(String aRulesSchema, String aDataSchema) throws Exception
  {
    // The file store is given out plus ../../../, which resolves to the folder a, so the nesting
    // keeps that path inside the temporary folder.
    File out = tmp.newFolder("a", "b", "c", "out");
    SchemaGenerator generator = new SchemaGenerator(new SchemaGeneratorFileStoreImpl(out + "/../../../", "postgres"));
    // With a null data schema every table goes into the rules schema, as the first test shows for
    // the data table pr_file_store.
    generator.generateInstallDDL(SchemaManager.DatabasePlatform.POSTGRES, out.getPath(), "", aRulesSchema, aDataSchema, null);
    return new File(out, "install");
  }

  private static String read(File aFile) throws Exception
  {
    return new String(Files.readAllBytes(aFile.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void installWritesCreateTableScriptAndStatements() throws Exception
  {
    File install = generateInstall("belvarex", null);
    String script = read(new File(install, "postgres.sql"));
    // The expected text includes exact newlines and four-space indentation, so a formatting change
    // in the generator fails these checks.
    assertTrue(script, script.contains("CREATE TABLE belvarex.pr_file_store (\n    pzabsolutename VARCHAR(900) NOT NULL,"));
    assertTrue(script, script.contains("    CONSTRAINT pzabsname_pk PRIMARY KEY (pzabsolutename)\n);"));
    assertTrue(script, script.contains("CREATE INDEX path_index ON belvarex.pr_file_store (pzpath);"));
    // One statement per file, without a separator, numbered from 10 in steps of 10.
    String first = read(new File(install, "statements/postgres00010.sql"));
    // A statement file holds the bare statement, which ends at the closing parenthesis with no
    // semicolon.
    assertTrue(first, first.startsWith("CREATE TABLE belvarex.") && first.endsWith(")"));
    // This master XML must yield 39 statement files; adding or removing a table or index in it
    // changes that count.
    assertEquals(39, new File(install, "statements").list().length);
    assertTrue(read(new File(install, "drop_postgres.sql")).contains("DROP TABLE belvarex.pr_file_store;"));
  }

  @Test
  public void splitSchemaPutsEachTableInTheSchemaOfItsType() throws Exception
  {
    String script = read(new File(generateInstall("rules1", "data1"), "postgres.sql"));
    assertTrue(script, script.contains("CREATE TABLE rules1.pr_engineclasses ("));
    assertTrue(script, script.contains("CREATE TABLE data1.pr_file_store ("));
    // pr_engineclasses is a rules table and pr_file_store a data table, so each must appear only
    // under its own schema name.
    assertFalse(script, script.contains("data1.pr_engineclasses") || script.contains("rules1.pr_file_store"));
  }

  @Test
  public void schemaXmlThatBreaksTheXsdIsRejected() throws Exception
  {
    String xml = new String(Files.readAllBytes(new File(getClass().getResource("/schema/belvarex-master.xml").toURI()).toPath()),
                            StandardCharsets.UTF_8).replace("<varchar name=\"pzjar\" size=\"255\"", "<varchar name=\"pzjar\"");
    try (InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
    {
      new SchemaManager(in, SchemaManager.DatabasePlatform.POSTGRES, null);
      fail("a varchar without size was accepted");
    }
    catch (XmlException expected)
    {
      // The validation error reaches the caller wrapped, as the cause of an XmlException.
      assertTrue(expected.getCause() instanceof InvalidSchemaXMLException);
    }
  }

  @Test
  public void filtersAreIntersected() throws Exception
  {
    try (InputStream in = getClass().getResourceAsStream("/schema/belvarex-master.xml"))
    {
      SchemaManager manager = new SchemaManager(in, SchemaManager.DatabasePlatform.POSTGRES, null);
      // The data type filter leaves out pr_engineclasses, which the name filter selects, so the
      // intersection is empty.
      List<String> ddl = manager.getCreateDDL(SchemaManager.DatabasePlatform.POSTGRES, "s",
          XPathFilter.GetSchemaTypeFilter("data"), new XPathFilter("//pega:table[@name='pr_engineclasses']"));
      assertTrue(ddl.toString(), ddl.isEmpty());
      ddl = manager.getCreateDDL(SchemaManager.DatabasePlatform.POSTGRES, "s",
          XPathFilter.GetSchemaTypeFilter("rules"), new XPathFilter("//pega:table[@name='pr_engineclasses']"));
      // With the rules filter both filters match pr_engineclasses, so exactly one CREATE TABLE
      // results.
      assertEquals(1, ddl.size());
      assertTrue(ddl.get(0), ddl.get(0).startsWith("CREATE TABLE s.pr_engineclasses ("));
    }
  }
}
