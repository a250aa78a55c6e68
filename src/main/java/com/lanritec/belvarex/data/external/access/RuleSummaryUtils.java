package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The rule summary (class Data-Rule-Summary, the rule view table): the row a rule instance gets
 * there, and the serialized form that the deferred rule summary operations keep it in.
 */
public final class RuleSummaryUtils
{
  /** The class whose table holds the rule summary rows. */
  public static final String RULE_SUMMARY_CLASS = "Data-Rule-Summary";

  private static final String PZINSKEY = "pzInsKey";
  private static final String PXOBJCLASS = "pxObjClass";

  private RuleSummaryUtils()
  {
  }

  /**
   * The columns of the rule view table mapped to the properties they hold: each column holds the
   * rule property of the same name (matched without regard to case when the row is filled).
   */
  public static Map<String, String> getColumnPropertyMapForRuleSummary(TableInformation aTableInfo)
  {
    Map<String, String> map = new HashMap<String, String>();
    for (Column column : aTableInfo.getColumnList())
      map.put(column.getName(), column.getName());
    return map;
  }

  /**
   * The rule summary row of a rule instance: its key and class, and the value of each of its
   * scalar properties that the rule view table has a column for (all its scalar properties when
   * the table's columns are not known).
   */
  public static StringMap populateDataRuleSummary(ClipboardPage aInstancePage, EngineDatabase aDB) throws DatabaseException
  {
    TableInformation info = null;
    if (aDB != null)
    {
      com.lanritec.belvarex.pub.database.ClassDefinition summaryClass = aDB.getClassDef(RULE_SUMMARY_CLASS);
      if (summaryClass != null)
      {
        try
        {
          info = com.lanritec.belvarex.common.PREngineProvider.getData().getTableMap()
            .get(new DatabaseTableKey((EngineDatabaseTable) summaryClass.getTable()), aDB);
        }
        catch (com.lanritec.belvarex.pub.database.ConfigurationException e)
        {
          throw new DatabaseException(e, "Unable to read the columns of the rule summary table");
        }
      }
    }
    return populateDataRuleSummary(aInstancePage, info);
  }

  /** The rule summary row of a rule instance for the given rule view table, as the bootstrap has it. */
  public static StringMap populateDataRuleSummary(ClipboardPage aInstancePage, TableInformation aTableInfo)
  {
    StringMap row = new HashStringMap();
    row.putString(PZINSKEY, aInstancePage.getString(PZINSKEY));
    row.putString(PXOBJCLASS, aInstancePage.getString(PXOBJCLASS));
    Map<String, String> columns = (aTableInfo == null) ? null : getColumnPropertyMapForRuleSummary(aTableInfo);
    for (Iterator it = aInstancePage.values().iterator(); it.hasNext();)
    {
      ClipboardProperty prop = (ClipboardProperty) it.next();
      if (!prop.isScalar())
        continue;
      String name = prop.getName();
      // the value goes under the column's own name, which the insert of the row looks up
      String column = (columns == null) ? name : columnIgnoreCase(columns, name);
      if (column != null)
        row.putString(column, prop.getStringValue());
    }
    return row;
  }

  private static String columnIgnoreCase(Map<String, String> aColumns, String aName)
  {
    for (String column : aColumns.keySet())
      if (column.equalsIgnoreCase(aName))
        return column;
    return null;
  }

  /** The rule summary row to delete for a deleted rule instance: its key and class. */
  public static StringMap populateDeleteDataRuleSummary(ClipboardPage aInstancePage)
  {
    StringMap row = new HashStringMap();
    row.putString(PZINSKEY, aInstancePage.getString(PZINSKEY));
    row.putString(PXOBJCLASS, aInstancePage.getString(PXOBJCLASS));
    return row;
  }

  /** The row as a plain map (name to value), for serializing. */
  public static Map<String, String> convertStringMapToMap(StringMap aRow)
  {
    Map<String, String> map = new HashMap<String, String>();
    for (Iterator it = aRow.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      map.put(key, aRow.getString(key));
    }
    return map;
  }

  /** The row back from its plain map. */
  public static StringMap convertMapToStringMap(Map aMap)
  {
    StringMap row = new HashStringMap();
    for (Iterator it = aMap.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      row.putString((String) entry.getKey(), (String) entry.getValue());
    }
    return row;
  }

  /** The map in Java serialized form. */
  public static byte[] serialize(Map aMap)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes))
    {
      out.writeObject(new HashMap(aMap));
    }
    catch (IOException e)
    {
      // Writing strings to memory does not fail; a value that is not serializable does.
      throw new IllegalArgumentException("The rule summary row cannot be serialized", e);
    }
    return bytes.toByteArray();
  }

  /** The map from its serialized form. */
  public static Map deserialize(byte[] aBytes) throws DatabaseException
  {
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(aBytes)))
    {
      return (Map) in.readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new DatabaseException(e, "The serialized rule summary row cannot be read");
    }
  }
}
