/*
 * Reports a rule-resolution conflict in which two circumstance properties, or two circumstance
 * date properties, apply to the same instance. The public constructor builds only a plain text
 * message. The three static factories go through a private constructor that also passes a message
 * ID, the instance class, instance name and property inserts, and a fixed description. Each path
 * stores the property names for the two getters.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown if multiple circumstance properties are found to apply to a
 * single instance during rule resolution.
 *
 * @see MultipleRuleVersionException
 */
public class MultipleCircumstancePropertiesException extends DatabaseException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: MultipleCircumstancePropertiesException.java 0 2019-10-10 14:59:54Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Both fields are final and set once by each constructor; either can be null if the caller
   * passes null.
   */
  private final String mProperty1;
  private final String mProperty2;

  private static final String sMsgMultipleCircumstanceProperties = "Database-MultipleCircumstanceProperties";
  private static final String sMsgMultipleCircumstanceDateProperties = "Database-MultipleCircumstanceProperties-Date";

  /**
   * Attaches no message ID or inserts, only a literal message; for example "A" and "B" give "found
   * different circumstance properties - A and B".
   */
  public MultipleCircumstancePropertiesException( String aProperty1, String aProperty2 )
  {
    super("found different circumstance properties - " + aProperty1 + " and " + aProperty2);
    mProperty1 = aProperty1;
    mProperty2 = aProperty2;
  }

  /**
   * Shared by all three factories, which choose the message ID, the inserts and the description.
   */
  private MultipleCircumstancePropertiesException( String aMsg, String[] aMsgInserts,
      String aDescr, String aProperty1, String aProperty2 )
  {
    // No cause is passed and severity is fixed at 30; the last two arguments are null.
    super(null,aMsg,aMsgInserts,30,aDescr,null,null);
    mProperty1 = aProperty1;
    mProperty2 = aProperty2;
  }

  /**
   * Inserts are ordered instance class, instance name, first property, second property.
   */
  public static MultipleCircumstancePropertiesException
    createMultipleCircumstancePropertyException(
        String aInstanceClass, String aInstanceName, String aProperty1, String aProperty2 )
  {
    return new MultipleCircumstancePropertiesException(
        sMsgMultipleCircumstanceProperties,
        new String[] { aInstanceClass, aInstanceName, aProperty1, aProperty2 },
        "Encountered multiple Circumstance Properties when performing Rule Resolution",
        aProperty1,aProperty2);
  }

  /**
   * Takes the same inserts as the non-date factory but uses the date message ID and description.
   */
  public static MultipleCircumstancePropertiesException
    createMultipleCircumstanceDatePropertyException(
        String aInstanceClass, String aInstanceName, String aProperty1, String aProperty2 )
  {
    return new MultipleCircumstancePropertiesException(
        sMsgMultipleCircumstanceDateProperties,
        new String[] { aInstanceClass, aInstanceName, aProperty1, aProperty2 },
        "Encountered multiple Circumstance Date Properties when performing Rule Resolution",
        aProperty1,aProperty2);
  }

  /**
   * Covers one date property with an invalid value combination rather than two properties
   * colliding, so the inserts array has three entries, not four.
   */
  public static MultipleCircumstancePropertiesException
    createMultipleCircumstanceDatePropertyException(
        String aInstanceClass, String aInstanceName, String aProperty1 )
  {
    // Stores aProperty1 as both the first and the second property, so getSecondProperty returns
    // the same name as getFirstProperty.
    return new MultipleCircumstancePropertiesException(
        sMsgMultipleCircumstanceDateProperties,
        new String[] { aInstanceClass, aInstanceName, aProperty1 },
        "Encountered invalid Circumstance Date Value combination when performing Rule Resolution",
        aProperty1,aProperty1);
  }

  /**
   * The first of the circumstance properties in conflict.
   */
  public String getFirstProperty()
  {
    return mProperty1;
  }

  /**
   * The second of the circumstance properties in conflict.
   */
  public String getSecondProperty()
  {
    return mProperty2;
  }
}
