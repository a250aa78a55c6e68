/*
 * Builds JMX open data for the open management beans from OpenTypeField arrays: field and string
 * make fields whose description is their name, composite wraps one value map, and table wraps a
 * list of maps with the first field as the row index. Both builders get their composite type from
 * OpenTypeUtils and turn an OpenDataException into a logged error and a null result, so callers
 * must allow for null.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * The open data the open management beans return: a composite of named values, or a table of such
 * composites indexed by their first item.
 */
final class OpenData
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final LogHelper oLog = new LogHelper(OpenData.class);

  private OpenData()
  {
  }

  /** A field of an open type, named and described alike. */
  static OpenTypeField field(final String aName, final OpenType aType)
  {
    // getDesc repeats the name because CompositeType needs a non-empty description for each item.
    return new OpenTypeField()
    {
      public String getName() { return aName; }
      public String getDesc() { return aName; }
      public OpenType getType() { return aType; }
    };
  }

  static OpenTypeField string(String aName)
  {
    return field(aName, SimpleType.STRING);
  }

  /**
   * The values as a composite of the fields (a missing value is null); null, logged, when the
   * values do not fit the fields.
   */
  static CompositeData composite(String aTypeName, OpenTypeField[] aFields, Map<String, ?> aValues)
  {
    try
    {
      // A key that is not a field name, or a value of the wrong type, makes the constructor fail,
      // and null is returned.
      return new CompositeDataSupport(OpenTypeUtils.buildCompositeType(aTypeName, aTypeName, aFields), (Map<String, Object>) aValues);
    }
    catch (OpenDataException e)
    {
      oLog.error("Unable to construct open data return object " + aTypeName, e);
      return null;
    }
  }

  /**
   * One row per value map, indexed by the first field; null, logged, when a row does not fit.
   */
  static TabularData table(String aTypeName, OpenTypeField[] aFields, List<? extends Map<String, ?>> aRows)
  {
    try
    {
      // The row type name gets a Row suffix, so table "Nodes" has row type NodesRow, described as
      // "Nodes row".
      CompositeType rowType = OpenTypeUtils.buildCompositeType(aTypeName + "Row", aTypeName + " row", aFields);
      // The first field becomes the index, so aFields must not be empty and every row needs a
      // distinct value for that field.
      TabularDataSupport table = new TabularDataSupport(new TabularType(aTypeName, aTypeName, rowType, new String[] { aFields[0].getName() }));
      for (Map<String, ?> row : aRows)
      {
        // put checks the row against the row type; a row with a repeated index throws
        // KeyAlreadyExistsException, which is not caught here.
        table.put(new CompositeDataSupport(rowType, (Map<String, Object>) row));
      }
      return table;
    }
    catch (OpenDataException e)
    {
      oLog.error("Unable to construct open data return object " + aTypeName, e);
      return null;
    }
  }
}
