/*
 * Turns an array of OpenTypeField into a CompositeType by copying each field's name, description
 * and type into parallel arrays in field order and passing them to the CompositeType constructor,
 * which does all the checking.
 */
package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;

/**
 * Builds the open data types of the management beans from their fields.
 *
 * @see OpenTypeField
 */
public final class OpenTypeUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: OpenTypeUtils.java $");

  private OpenTypeUtils()
  {
  }

  /**
   * A composite type with one item per field, named, described and typed as the field says.
   *
   * @throws OpenDataException when the names are empty or repeated, or a field has no type
   */
  public static CompositeType buildCompositeType(String aTypeName, String aDescription, OpenTypeField[] aFields)
      throws OpenDataException
  {
    String[] names = new String[aFields.length];
    String[] descriptions = new String[aFields.length];
    OpenType[] types = new OpenType[aFields.length];
    // Index i of all three arrays refers to the same field, which is how CompositeType pairs
    // names, descriptions and types.
    for (int i = 0; i < aFields.length; i++)
    {
      names[i] = aFields[i].getName();
      descriptions[i] = aFields[i].getDesc();
      types[i] = aFields[i].getType();
    }
    return new CompositeType(aTypeName, aDescription, names, descriptions, types);
  }
}
