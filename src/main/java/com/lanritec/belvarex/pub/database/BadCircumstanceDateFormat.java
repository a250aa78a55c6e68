package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 *  Bad srcCircumstance date/time string exception
 */
public final class BadCircumstanceDateFormat extends PRRuntimeException
{

  private static final String sBadCircumstanceInRuleMsg = "Database-BadCircumstanceDateFormat";

  private final String mPropertyVal;
  private final String mHandle;

  /**
   * A date/time value is invalid
   * @param aClipboardHandle The NonSinglevalue property's page name
   * @param aToBeLoadedHandle The property to be loaded
   * @param aToBeLoadedValue The date/time string of the property
   * @param aDescr The problem description
   * @return a BadCircumstanceDateFormat exception
   */
  public static BadCircumstanceDateFormat createBadCircumstanceDatePropertyValueException(String aClipboardHandle, String aToBeLoadedHandle, String aToBeLoadedValue, String aDescr)
  {
    // Unlike the rule-message ID, this clipboard message ID is a local rather than a class
    // constant.
    String sBadCircumstanceOnClipboardMsg = "Database-BadCircumstanceDateFormat-Clipboard";

    // The inserts are ordered property handle, page name, value, which differs from the parameter
    // order. The page name becomes the handle.
    return new BadCircumstanceDateFormat(aClipboardHandle, sBadCircumstanceOnClipboardMsg, new String[]{aToBeLoadedHandle, aClipboardHandle, aToBeLoadedValue}, aToBeLoadedValue, aDescr);
  }

  /**
   * A date/time value is invalid
   * @param aClipboardHandle The single property page name
   * @param aToBeLoadedValue The date/time string of the single property
   * @param aDescr The problem description
   * @return a BadCircumstanceDateFormat exception
   */
  public static BadCircumstanceDateFormat createBadCircumstanceDateException(String aClipboardHandle, String aToBeLoadedValue, String aDescr)
  {
    // Inserts are page name, then value.
    return new BadCircumstanceDateFormat(aClipboardHandle, sBadCircumstanceInRuleMsg, new String[]{aClipboardHandle, aToBeLoadedValue}, aToBeLoadedValue, aDescr);
  }

  /**
   * Creates an instance of this class
   */
  private BadCircumstanceDateFormat(String aHandle, String aMsg, String[] aMsgInserts, String aPropertyVal, String aDescr)
  {
    // The inserts are joined into one string by DatabaseException.array2String before being handed
    // to PRRuntimeException.
    super(aMsg, DatabaseException.array2String(aMsgInserts));

    mHandle = aHandle;
    mPropertyVal = aPropertyVal;
  }

  /**
   * Return the NonSinglevalue property's name for the reported bad srcCircumstance value
   * NonSinglevalue property may not be a sourceCircumstance.  So this is a poor name.
   */
  public String getHandle()
  {
    return mHandle;
  }

  /**
   * Return the srcCircumstance property's name for the reported bad srcCircumstance value;
   * always an empty string
   */
  public String getPropertyName()
  {
    // This returns a constant empty string no matter how the exception was built.
    return "";
  }

  /**
   * Return the bad srcCircumstance property's string value of the time/date
   */
  public String getPropertyVal()
  {
    return mPropertyVal;
  }

  /**
   * Version comment
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Co.";
  public static final String VERSION = ModuleVersion.register("$Id: BadCircumstanceDateFormat.java 0 2019-10-10 14:59:54Z - $");
  static final long serialVersionUID = 1605070119251920000L;
}
