package com.lanritec.belvarex.updatemanager.scan.csv;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A scan result row written as CSV: a column over several properties shows the first that holds
 * a value, a column without one stays empty, and values holding commas or quotes are quoted.
 */
public class HotfixCSVRendererTest
{
  @Test
  public void rowsTakeTheFirstPropertyWithAValueAndAreQuotedAsCSV() throws Exception
  {
    HotfixCSVColumn id = new HotfixCSVColumn("Hotfix", Arrays.asList("pxHotfixID"));
    HotfixCSVColumn instance = new HotfixCSVColumn("Instance", Arrays.asList("pxClassName", "pxKey", "pxDADTKey"));
    HotfixCSVColumn description = new HotfixCSVColumn("Description", Arrays.asList("pxHotfixDescription"));
    List<HotfixCSVColumn> columns = Arrays.asList(id, instance, description);

    Map<String, String> values = new HashMap<>();
    values.put("pxHotfixID", "HFIX-1");
    values.put("pxClassName", "");
    values.put("pxKey", "RULE-OBJ-ACTIVITY WORK- SAVE");
    values.put("pxHotfixDescription", "Saves \"work\", twice");
    HotfixCSVEntry row = new HotfixCSVEntry();
    row.putAllFromMap(columns, values);
    HotfixCSVEntry emptyRow = new HotfixCSVEntry();
    emptyRow.putAllFromMap(columns, new HashMap<String, String>());

    HotfixCSVRenderer csv = new HotfixCSVRenderer(columns);
    csv.addEntry(row);
    csv.addEntry(emptyRow);
    StringWriter out = new StringWriter();
    csv.render(out);

    assertEquals("Hotfix,Instance,Description\r\n"
        + "HFIX-1,RULE-OBJ-ACTIVITY WORK- SAVE,\"Saves \"\"work\"\", twice\"\r\n"
        + "\"\",,\r\n", out.toString());
  }
}
