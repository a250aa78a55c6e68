/*
 * String constants naming kinds of reference; the private constructor prevents instances.
 */
package com.lanritec.belvarex.data.internal.reports.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * <p>
 * This class stores reference types as constants
 */
public class ReferenceTypes
{
  private static final String VERSION = ModuleVersion.register( "$Id: ReferenceTypes.java 163643 2015-11-17 08:20:01Z devuser $" );

  public static final String STANDARD = "StandardReference";

  /**
   * The constant is named CLASSJOIN but its value is JoinReference, and comparisons see only the
   * value.
   */
  public static final String CLASSJOIN = "JoinReference";

  public static final String ASSOCIATION = "AssociationReference";

  public static final String INDEX = "IndexReference";
  
  /**
   * Its value equals PropertyTypes.INVALID, so the two compare equal as plain strings.
   */
  public static final String INVALID = "Invalid";
  
  public static final String LINK = "LinkedReference";

  public static final String PROPERTY = "PropertyReference";

  public static final String UNEXPOSED = "UnexposedReference";
  
  public static final String SUBREPORT_DIRECT = "SubReportDirectReference";
  
  public static final String SUBREPORT_COLUMN = "SubReportColumnReference";
  
  public static final String SQLFUNCTION = "SQLFunctionReference";
  
  public static final String FUNCTION = "FunctionReference";

  /**
   * Unlike the other values, this one ends in Ref rather than Reference, so it must be matched as
   * a whole string.
   */
  public static final String UNEXPOSED_PROPERTY = "UnexposedPropertyRef";
  private ReferenceTypes()
  {
  }

}
