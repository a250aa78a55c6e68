/*
 * Builds a schema DOM through PrddlDom's add methods, then reads it back both as namespaced DOM
 * elements and through its lookup methods. The first test checks the attributes written for each
 * column type and for the primary key. The second removes a column from its table and then from
 * each index that names it; this takes both calls, because the index lookup still finds the column
 * after the table has lost it.
 */
package com.lanritec.belvarex.data.ddl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A schema DOM built table by table, as the extract's tables are: the columns and the primary
 * key land in the elements pega_schema.xsd describes.
 */
public class PrddlDomTest
{
  @Test
  public void buildsATableWithTypedColumnsAndAPrimaryKey() throws Exception
  {
    PrddlDom dom = new PrddlDom(new SchemaManagerBasicEnvironmentAdapter());
    dom.addTable("pr_extract_log");
    // The size is given as a string here and as an int below, and the string reaches the size
    // attribute unchanged.
    dom.addVarcharColumn("pr_extract_log", "pxExtractIdentifier", true, "256");
    dom.addDecimalColumn("pr_extract_log", "pxExtractElapsedTime", false, 18, 9);
    dom.addTimestampColumn("pr_extract_log", "pxExtractDateTime", true);
    // No primary key is added explicitly; the index that these calls produce is named PK_ plus the
    // table name, as asserted below.
    dom.addColumnToPrimaryKey("pr_extract_log", "pxExtractIdentifier", null, null);
    dom.addColumnToPrimaryKey("pr_extract_log", "pxExtractDateTime", null, null);

    Element table = (Element) dom.returnDoc().getElementsByTagNameNS(PegaNamespaceContext.NAMESPACE_URI, "table").item(0);
    assertEquals("pr_extract_log", table.getAttribute("name"));
    Element varchar = (Element) table.getElementsByTagNameNS(PegaNamespaceContext.NAMESPACE_URI, "varchar").item(0);
    assertEquals("256", varchar.getAttribute("size"));
    // The boolean flag is written as the string true.
    assertEquals("true", varchar.getAttribute("required"));
    Element decimal = (Element) table.getElementsByTagNameNS(PegaNamespaceContext.NAMESPACE_URI, "decimal").item(0);
    assertEquals("18", decimal.getAttribute("size"));
    // Precision 18 and scale 9 become the size and scale attributes.
    assertEquals("9", decimal.getAttribute("scale"));
    Element pk = (Element) table.getElementsByTagNameNS(PegaNamespaceContext.NAMESPACE_URI, "index").item(0);
    assertEquals("true", pk.getAttribute("primarykey"));
    assertEquals(Arrays.asList("PK_pr_extract_log"), dom.findIndexesFromTableWithAColumnName("pr_extract_log", "pxExtractDateTime"));
  }

  @Test
  public void removesAColumnFromTheTableAndItsIndexes() throws Exception
  {
    PrddlDom dom = new PrddlDom(new SchemaManagerBasicEnvironmentAdapter());
    dom.addTable("t");
    dom.addVarcharColumn("t", "pzInsKey", true, 255);
    dom.addVarcharColumn("t", "pzTenantId", false, 64);
    // pzTenantId enters the key first, so pzInsKey starts second and is checked below as order 1
    // once pzTenantId is gone.
    dom.addColumnToPrimaryKey("t", "pzTenantId", "A", null);
    dom.addColumnToPrimaryKey("t", "pzInsKey", "A", null);

    assertTrue(dom.removeColumnFromTable("t", "pzTenantId"));
    // The index still lists the column after removeColumnFromTable, so it is found here and the
    // column is removed from each index separately.
    for (String index : dom.findIndexesFromTableWithAColumnName("t", "pzTenantId"))
      dom.removeColumnFromIndex("t", index, "pzTenantId");

    assertFalse(dom.doesColumnExist("t", "pzTenantId"));
    // Lookups ignore case, so the upper-case names still find t and pzInsKey.
    assertTrue(dom.doesColumnExist("T", "PZINSKEY"));
    // An empty result proves that no index still refers to the removed column.
    assertEquals(Collections.emptyList(), dom.findIndexesFromTableWithAColumnName("t", "pzTenantId"));
    Element indexColumn = (Element) dom.returnDoc().getElementsByTagNameNS(PegaNamespaceContext.NAMESPACE_URI, "indexColumn").item(0);
    assertEquals("pzInsKey", indexColumn.getAttribute("name"));
    assertEquals("1", indexColumn.getAttribute("order"));
  }
}
