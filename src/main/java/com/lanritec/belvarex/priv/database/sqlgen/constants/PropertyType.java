/*
 * Property data types named by display text. enumOf first maps the aliases Date Time, True-False
 * and boolean, then compares against every display text case-insensitively.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PropertyType
{
  TEXT("Text"), LITERAL("Literal"), STRING("String"), IDENTIFIER("Identifier"), PASSWORD(
      "Password"), TEXTENCRYPTED("TextEncrypted"), DOUBLE("Double"), DECIMAL("Decimal"), INTEGER("Integer"), NUMBER(
      "Number"), AMOUNT("Amount"), DATE("Date"), TIMEOFDAY("TimeOfDay"), DATETIME("DateTime"), TRUEFALSE("TrueFalse"), INVALID(
      "Invalid"), STRING_LIST("String List"), STRING_GROUP("String Group"), PAGE_LIST("Page List"), PAGE_GROUP("Page Group");

  public static final String COPYRIGHT = "Copyright (c) 2013 Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: PropertyType.java 0 2019-10-10 14:59:42Z - $");

  private final String type;

  PropertyType(String type)
  {
    this.type = type;
  }

  public String asString()
  {
    return type;
  }

  /**
   * Unknown text such as "varchar" returns INVALID instead of throwing, and "string list" gives
   * STRING_LIST. The argument must not be null, because its own equalsIgnoreCase is called first.
   */
  public static PropertyType enumOf(String propertyType)
  {
    if (propertyType.equalsIgnoreCase("Date Time"))
    {
      return DATETIME;
    }
    else if (propertyType.equalsIgnoreCase("True-False") || propertyType.equalsIgnoreCase("boolean"))
    {
      return TRUEFALSE;
    }
    else
    {
      for (PropertyType p : PropertyType.values()) 
      {
    	if (p.type.equalsIgnoreCase(propertyType))
    	{
    		return p;
    	}
      }
      
      return INVALID;
    }
  }
}
