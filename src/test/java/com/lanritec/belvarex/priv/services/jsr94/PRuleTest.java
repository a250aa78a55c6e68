/*
 * Reads rules from XML entries of an import archive and writes them out as JSR-94 XML. One test
 * checks how properties are read; the other checks that a written rule reads back with its path,
 * its name and its original XML.
 */
package com.lanritec.belvarex.priv.services.jsr94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A rule read from an entry of an import archive: its properties are taken from the rule's XML.
 */
public class PRuleTest
{
  @Test
  public void anEmptyValueReadsAsEmptyAndUserPropertiesStartEmpty() throws Exception {
    String xml = "<pagedata>\n"
        + " <property>\n  <name>pxObjClass</name>\n  <value>Rule-Obj-When</value>\n </property>\n"
        + " <property>\n  <name>pyLabel</name>\n  <value></value>\n </property>\n"
        + "</pagedata>\n";
    PRule rule = new PRule();
    rule.parseEntry(new ZipEntry("rules/When1.xml"),
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), 0);

    assertEquals("Rule-Obj-When", rule.getRuleType());
    // An empty value element gives an empty string, not null.
    assertEquals("", rule.getDescription());
    // A property that is absent from the XML reads as null.
    assertNull(rule.getProperty("pyCustom"));
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void aRuleFromATopLevelEntryReadsBackWithAnEmptyPath() throws Exception {
    String xml = "<pagedata>\n"
        + " <property>\n  <name>pxObjClass</name>\n  <value>Rule-Obj-When</value>\n </property>\n"
        + " <property>\n  <name>pxInsId</name>\n  <value>When1</value>\n </property>\n"
        + "</pagedata>\n";
    PRule rule = new PRule();
    // The entry has no folder part, so the path read back is expected to be empty.
    rule.parseEntry(new ZipEntry("When1.xml"),
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), 0);
    File file = folder.newFile("rule.xml");
    // The writer is closed before the file is parsed, so all of the output is on disk.
    try (FileWriter out = new FileWriter(file)) {
      rule.generateJSR94XML(out);
    }

    // Read back as the second rule of a production set, which carries its path element.
    PRule readBack = new PRule(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        .getDocumentElement(), 2, true);

    assertEquals("", readBack.getPath());
    assertEquals("When1", readBack.getName());
    // The rule's content is the source XML exactly, newlines included.
    assertEquals(xml, readBack.getContent());
  }
}
