package com.lanritec.belvarex.priv.services.jsr94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;

import org.junit.Test;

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
    assertEquals("", rule.getDescription());
    assertNull(rule.getProperty("pyCustom"));
  }
}
