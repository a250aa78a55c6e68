/*
 * Gives each Java class one complexType name per generated schema, and keeps names unique across
 * packages by suffixing a counter. It also maps rule base property types to built-in XML Schema
 * types. The instance state is the pair of collections filled by xsdTypeFromJavaType;
 * xsdTypeFromPropertyType is a stateless static lookup.
 */
package com.lanritec.belvarex.integration.config.internal.mdconverters.javaproperty;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Names of the XML Schema types of the Java property mode. One instance serves one generated
 * schema: every Java class gets one complexType name there, the same for each reference.
 */
public class XSDTypeNames
{
  private static final String VERSION = ModuleVersion.register("$Id: XSDTypeNames.java 0 2019-10-10 14:59:55Z - $");

  /**
   * Keyed by Class.getName, so a class always gets back the name it got first. mNamesUsed holds
   * every name handed out, for the collision check.
   */
  private final Map mNamesByClass = new HashMap();
  private final Set mNamesUsed = new HashSet();

  /**
   * The complexType name of a Java class: its simple name (an inner class as Outer_Inner), with a
   * number appended when a class of another package already holds that name in this schema.
   */
  public String xsdTypeFromJavaType(Class aJavaType)
  {
    String name = (String)mNamesByClass.get(aJavaType.getName());
    if (name == null)
    {
      String className = aJavaType.getName();
      String baseName = className.substring(className.lastIndexOf('.') + 1).replace('$', '_');
      name = baseName;
      // Counts from 2: com.a.Order gets Order, then com.b.Order gets Order2, and a later class
      // literally named Order2 becomes Order22.
      for (int i = 2; mNamesUsed.contains(name); i++)
      {
        name = baseName + i;
      }
      mNamesUsed.add(name);
      mNamesByClass.put(className, name);
    }
    return name;
  }

  /**
   * The built-in XML Schema type (without prefix) of a property type of the rule base ("Text",
   * "Integer", "DateTime", ...); a type without a closer match is "string".
   */
  public static String xsdTypeFromPropertyType(String aPropertyType)
  {
    // Trimmed and compared case-insensitively, so " date time " gives dateTime; null becomes empty
    // and therefore "string".
    String type = aPropertyType == null ? "" : aPropertyType.trim();
    if (type.equalsIgnoreCase("Integer"))
      return "long";
    if (type.equalsIgnoreCase("Decimal") || type.equalsIgnoreCase("Amount"))
      return "decimal";
    if (type.equalsIgnoreCase("Double"))
      return "double";
    if (type.equalsIgnoreCase("TrueFalse") || type.equalsIgnoreCase("True-False"))
      return "boolean";
    if (type.equalsIgnoreCase("Date"))
      return "date";
    if (type.equalsIgnoreCase("DateTime") || type.equalsIgnoreCase("Date Time"))
      return "dateTime";
    if (type.equalsIgnoreCase("TimeOfDay"))
      return "time";
    return "string";
  }
}
