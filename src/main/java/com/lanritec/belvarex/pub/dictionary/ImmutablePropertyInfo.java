/*
 * A read-only view of one property definition, whose answers all stem from its entry code: a mode
 * code, a type code and a detail string, plus flags. The char constants name the codes that
 * getMode and getType return. The boolean methods offer the same checks without comparing codes.
 */
package com.lanritec.belvarex.pub.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Read-only information about a property definition, derived from its entry code: the mode
 * (string, page, list, group, Java object ...), the type (text, date, number ...), the detail
 * (embedded page class or length) and the access flags.
 */
public interface ImmutablePropertyInfo
{
  /** The mode code of a single value (getMode), as the rules' generated Java names it. */
  public static final char MODE_STRING = 's';

  /** The type codes (getType), as the rules' generated Java names them. */
  public static final char TYPE_UNKNOWN = '?';
  /**
   * The freeform code is a space character, so a type code that is trimmed before the comparison
   * no longer matches it.
   */
  public static final char TYPE_FREEFORM = ' ';
  public static final char TYPE_TEXT = 'T';
  public static final char TYPE_IDENTIFIER = 'I';
  /**
   * TYPE_IDENTIFIER and TYPE_IDSTRING differ only in case ('I' and 'i'), so type codes must be
   * compared case-sensitively.
   */
  public static final char TYPE_IDSTRING = 'i';
  public static final char TYPE_PASSWORD = 'P';
  public static final char TYPE_TEXTENCRYPTED = 'H';
  public static final char TYPE_DATETIME = 'M';
  public static final char TYPE_DATE = 'D';
  public static final char TYPE_TIMEOFDAY = 'C';
  public static final char TYPE_TRUEFALSE = 'S';
  public static final char TYPE_INTEGER = 'N';
  public static final char TYPE_DECIMAL = 'R';
  public static final char TYPE_DOUBLE = 'E';
  public static final char TYPE_AMOUNT = 'A';
  /**
   * Page kinds share the getType codes with the value types: top-level, included and distinct
   * pages each have their own code.
   */
  public static final char TYPE_TOPLEVEL_PAGE = '|';
  public static final char TYPE_INCLUDED_PAGE = '*';
  public static final char TYPE_DISTINCT_PAGE = '!';
  /**
   * Java object and Java bean also differ only in case ('j' and 'J').
   */
  public static final char TYPE_JAVAOBJECT = 'j';
  public static final char TYPE_JAVABEAN = 'J';

  /**
   * The entry code the information was built from.
   */
  public String getEntryCode();

  /**
   * The mode code of the property.
   */
  public char getMode();

  /**
   * The type code of the property.
   */
  public char getType();

  /**
   * The detail of the entry code: the class for page modes, a length for string modes.
   */
  public String getDetail();

  /**
   * The maximum length of a string value, or 0 if none is defined.
   */
  public int getMaxLength();

  /**
   * The class of embedded pages.
   */
  public String getEmbeddedPageClass();

  /**
   * The specific class of embedded pages, as defined rather than as resolved.
   */
  public String getSpecificEmbeddedPageClass();

  /**
   * The name of the Java class of a Java object property.
   */
  public String getJavaObjectClass();

  /**
   * Access and table-edit flags. The table-edit values themselves are read through
   * Dictionary.getTableEditInfo by class and property name.
   */
  public boolean hasAccessSpecial();

  public boolean hasTableEdit();

  /**
   * One test per mode. MODE_STRING is the only mode code given as a constant, so the other modes
   * are checked through these methods rather than against getMode's char.
   */
  public boolean isModeString();

  public boolean isModeStringList();

  public boolean isModeStringGroup();

  public boolean isModePage();

  public boolean isModePageList();

  public boolean isModePageGroup();

  public boolean isModeList();

  public boolean isModeGroup();

  public boolean isModeJavaObject();

  public boolean isModeJavaObjectGroup();

  public boolean isModeUnknown();

  /**
   * The type tests cover only part of the TYPE_ codes. Identifier strings, encrypted text, amount,
   * freeform, unknown, and the page and Java codes have no test, so callers compare getType
   * against those constants.
   */
  public boolean hasTypeText();

  public boolean hasTypeIdentifier();

  public boolean hasTypePassword();

  public boolean hasTypeDateTime();

  public boolean hasTypeDate();

  public boolean hasTypeTimeOfDay();

  public boolean hasTypeTrueFalse();

  public boolean hasTypeInteger();

  public boolean hasTypeDecimal();

  public boolean hasTypeDouble();

  /**
   * The localized text of a value of the property.
   */
  public String getLocalizedText(ClipboardProperty aProperty, String aString);

  /**
   * The standard (default language) text of a value of the property.
   */
  public String getStandardText(ClipboardProperty aProperty, String aValue);

  /**
   * Whether the reference on the class is the target of some declaration.
   */
  public boolean isPropertyADeclarativeTarget(String aReference, String aClassName);
}
