package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A Database Exception that indicates that two circumstance properties were
 * discovered when trying to perform rule resolution.
 *
 * <p>Developers should not create instances of this exception.
 *
 */
public class MultipleCircumstancePropertiesException
  extends DatabaseException
{
  private static final String VERSION = ModuleVersion.register("$Id: MultipleCircumstancePropertiesException.java 157002 2015-10-06 09:27:08Z HarperHale $");

  static final long serialVersionUID = 1605070119251920000L;
  
  private static final String sMsgMultipleCircumstanceProperties =
      "Database-MultipleCircumstanceProperties";

  private static final String sMsgMultipleCircumstanceDateProperties =
    "Database-MultipleCircumstanceProperties-Date";

  private final String mProperty1;
  private final String mProperty2;
  

  /**
   * Constructs a new MultipleCircumstancePropertiesException
   * with a descriptive text message.
   * @param aProperty1 the first property discovered
   * @param aProperty2 the second property discovered
   */
  public MultipleCircumstancePropertiesException(String aProperty1, String aProperty2)
  {
    // This public form builds the message text directly with no message ID. The severity is
    // whatever the single-argument DatabaseException constructor sets.
    super("found different circumstance properties - " + aProperty1 + " and " + aProperty2);
    mProperty1  = aProperty1;
    mProperty2  = aProperty2;
  }
  
  /**
   * This is private, so only the factories reach it. Severity is fixed at 30, and there is no
   * cause or SQL.
   */
  private MultipleCircumstancePropertiesException ( String aMsg,
                                            String [] aMsgInserts,
                                            String aDescr,
                                            String aProperty1,
                                            String aProperty2)
  {
    super (null,
           aMsg,
           aMsgInserts,
           30,
           aDescr,
           null,
           null);
    mProperty1  = aProperty1;
    mProperty2  = aProperty2;
  }


  /**
   * Creates a new MultipleCircumstancePropertiesException .
   * @param aInstanceClass the rule instance that is attempting to be
   *                       resolved
   * @param aInstanceName  the name of the rule instance that is
   *                       attempting to be resolved
   * @param aProperty1     the first property found.
   * @param aProperty2     the second property found.
   */
  public static MultipleCircumstancePropertiesException createMultipleCircumstancePropertyException
                                                                    ( String aInstanceClass,
                                                                 String aInstanceName,
                                                                 String aProperty1,
                                                                 String aProperty2)
  {
    // The inserts are ordered class, name, property1, property2, matching the message's
    // placeholder order.
    return new MultipleCircumstancePropertiesException (sMsgMultipleCircumstanceProperties,
                                                        new String [] {aInstanceClass,
                                                                       aInstanceName,
                                                                       aProperty1,
                                                                       aProperty2},
                                                        "Encountered multiple Circumstance Properties when performing Rule Resolution",
                                                                    aProperty1,
                                                                    aProperty2);
  }

  /**
   * Creates a new MultipleCircumstancePropertiesException for the situation
   * that there are multiple values set for the same date circumstance
   * property *qualifier*.
   * @param aInstanceClass the rule instance that is attempting to be
   *                       resolved.
   * @param aInstanceName  the name of the rule instance that is
   *                       attempting to be resolved
   * @param aProperty1     the first property value found.
   * @param aProperty2     the second property value found.
   */
  public static MultipleCircumstancePropertiesException createMultipleCircumstanceDatePropertyException
                                                                    ( String aInstanceClass,
                                                                 String aInstanceName,
                                                                 String aProperty1,
                                                                 String aProperty2)
  {
    return new MultipleCircumstancePropertiesException (sMsgMultipleCircumstanceDateProperties,
                                                        new String [] {aInstanceClass,
                                                                       aInstanceName,
                                                                       aProperty1,
                                                                       aProperty2},
                             "Encountered multiple Circumstance Date Properties when performing Rule Resolution",
                                                        aProperty1,
                                                        aProperty2);
  }

  /**
   * Creates a new MultipleCircumstancePropertiesException for the situation
   * that there are multiple values set for the same date circumstance
   * property *qualifier*.
   * @param aInstanceClass the rule instance that is attempting to be
   *                       resolved
   * @param aInstanceName  the name of the rule instance that is
   *                       attempting to be resolved
   * @param aProperty1     the invalid combination of properties found.
   */
  public static MultipleCircumstancePropertiesException createMultipleCircumstanceDatePropertyException
                                                                    ( String aInstanceClass,
                                                                      String aInstanceName,
                                                                      String aProperty1)
  {
    // reuse the same string resource, it does the same thing. only
    // because there is only one unique qualifier and NULL is
    // a possible value, here aProperty1 == aProperty2
    return new MultipleCircumstancePropertiesException (sMsgMultipleCircumstanceDateProperties,
                                                        new String [] {aInstanceClass,
                                                                       aInstanceName,
                                                                       aProperty1},
                 "Encountered invalid Circumstance Date Value combination when performing Rule Resolution",
                                                        aProperty1,
                                                        aProperty1);
  }
  
  public String getFirstProperty()
  {
    return mProperty1;
  }

  public String getSecondProperty()
  {
    return mProperty2;
  }
}
