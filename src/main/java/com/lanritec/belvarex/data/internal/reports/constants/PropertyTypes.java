/*
 * String constants naming property types. RDDatabaseUtils keys its per-vendor column-type maps on
 * most of them with case-insensitive lookup, so "text" still finds TEXT. The private constructor
 * prevents instances.
 */
package com.lanritec.belvarex.data.internal.reports.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This class stores property types as constants
 */
public class PropertyTypes
{
  private static final String VERSION = ModuleVersion.register( "$Id: PropertyTypes.java 163643 2015-11-17 08:20:01Z devuser $" );

  public static final String TEXT = "Text";

  public static final String LITERAL = "Literal";

  public static final String STRING = "String";

  public static final String IDENTIFIER = "Identifier";

  public static final String PASSWORD = "Password";

  public static final String TEXTENCRYPTED = "TextEncrypted";

  public static final String DOUBLE = "Double";

  public static final String DECIMAL = "Decimal";

  public static final String INTEGER = "Integer";

  /**
   * NUMBER, AMOUNT, LITERAL, TIME, INVALID and the two list types have no column-type entry, so
   * getDBColumnType returns an empty string for them.
   */
  public static final String NUMBER = "Number";

  public static final String AMOUNT = "Amount";

  public static final String DATE = "Date";

  public static final String TIMEOFDAY = "TimeOfDay";

  /**
   * DATETIME and DATE_TIME are two spellings that map to the same column type in every vendor map,
   * as do TRUEFALSE and TRUE_FALSE.
   */
  public static final String DATETIME = "DateTime";

  public static final String DATE_TIME = "Date Time";

  public static final String TIME = "Time";

  public static final String TRUEFALSE = "TrueFalse";

  public static final String TRUE_FALSE = "True-False";
  
  public static final String INVALID = "Invalid";

  public static final String STRING_LIST = "String List";
  
  public static final String STRING_GROUP = "String Group";


  private PropertyTypes()
  {
  }

}
