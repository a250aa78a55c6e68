/*
 * Builds the error raised when a date, either in a circumstance definition or in a clipboard
 * property, uses unusable date semantics. Callers can only get instances through the two static
 * factories, which choose the message id and the order of the inserts. The private constructor
 * flattens the inserts into one string and keeps the handle and the offending value for the
 * getters.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * An exception which indicates that a date property (in either a clipboard
 * property or the date in the circumstance definition) has a circumstance
 * definition using bad semantics for a date
 */
public final class BadCircumstanceDateFormat extends PRRuntimeException {
  private final static String VERSION = ModuleVersion.register("$Id: BadCircumstanceDateFormat.java 31 2009-06-24 13:38:04Z DevDelta $");
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Message id for a bad date in the circumstance definition itself; the clipboard factory uses
   * its own local id instead of this one.
   */
  private static final String sBadCircumstanceInRuleMsg = "Database-BadCircumstanceDateFormat";


  private final String mHandle;
  private final String mPropertyVal;


  private BadCircumstanceDateFormat(String aHandle,
                                    String aMsg,
                                    String [] aMsgInserts,
                                    String aPropertyVal,
                                    String aDescr) {
    // The insert array is joined into one string by DatabaseException.array2String before it
    // reaches the superclass, so the superclass receives a single string, not separate inserts.
    super(aMsg,
          DatabaseException.array2String(aMsgInserts));

    mHandle = aHandle;
    mPropertyVal = aPropertyVal;
  }


  /**
   * Factory that creates a bad clipboard property exception.
   */
  public static BadCircumstanceDateFormat
    createBadCircumstanceDatePropertyValueException(String aHandle,
                                                    String aProperty,
                                                    String aVal,
                                                    String aDescr) {
    final String sBadCircumstanceOnClipboardMsg =
      "Database-BadCircumstanceDateFormat-Clipboard";
    // Inserts go in the order property, handle, value, and the clipboard message text has to
    // expect that order. Only the value is kept for getPropertyVal; the property name is not
    // stored.
    return new BadCircumstanceDateFormat(aHandle,
                               sBadCircumstanceOnClipboardMsg,
                               new String[]{aProperty, aHandle, aVal},
                               aVal,
                               aDescr);

  }


  /**
   * Factory that creates a bad circumstance date exception.
   */
  public static BadCircumstanceDateFormat
    createBadCircumstanceDateException(String aHandle,
                                       String aVal,
                                       String aDescr) {
    // Two inserts, handle then value, with no property name, because the date comes from the
    // circumstance definition rather than from a clipboard property.
    return new BadCircumstanceDateFormat(aHandle,
                                         sBadCircumstanceInRuleMsg,
                                         new String[]{aHandle, aVal},
                                         aVal,
                                         aDescr);
  }


  public String getHandle() {
    return mHandle;
  }


  public String getPropertyName() {
    return "";
  }


  public String getPropertyVal() {
    return mPropertyVal;
  }


}
