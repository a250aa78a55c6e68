package com.lanritec.belvarex.data.internal.dictionary;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Serializable;
import java.util.Map;

/**
 * Class to hold the complete information about a mapped property.
 * <p>
 * The information is parsed from a dense entry code string whose first
 * three characters are the mode, the type and the special/on-input flag,
 * optionally followed by mode-specific detail.
 * </p>
 */
public class PropertyInfoBase implements PropertyInfoBaseAPI.I, Serializable
{
  private final static String VERSION = ModuleVersion.register(
    "$Id: PropertyInfoBase.java 76070 2013-12-13 18:26:11Z devuser $");

  /**
   * Configure logging system to record events.
   */
  private static final LogHelper oLog = new LogHelper(PropertyInfoBase.class);

  private static final long serialVersionUID = 7526472295622998367L;

  /**
   * Property Mode.
   */
  public final char mMode;

  /**
   * Property Type (always upper case).
   */
  public final char mType;

  /**
   * The special mode.  TRUE if special, FALSE if normal.
   */
  public final boolean mSpecial;

  /**
   * Maximum length of a String property.
   */
  public final int mMaxLength;

  /**
   * On-input calculation mode.  TRUE if any input editing
   * is specified, FALSE if no input editing is specified.
   */
  public final boolean mOnInput;

  /**
   * Whether the type may be table-edited in a list or group.
   */
  public final boolean mTableEdit;

  /**
   * Extra information for the given mode.  The empty string
   * if no extra information was specified for the mode.
   */
  public final String mDetail;

  /**
   * Maximum decimal precision of a Decimal property.
   */
  public final int mDecimalPrecision;

  /**
   * Dense string representation of all of the
   * PropertyInfo information.  The first three characters
   * are mode, type, and input/special flags.
   */
  public final String mEntryCode;

  /**
   * The number of different property modes.  Used to create static
   * resource arrays and improve performance of mapping/unmapping
   * property objects.  See getModeIndex().
   */
  public static final int MAX_MODES = 15;

  /**
   * The number of different property types.  Used to create static
   * resource arrays and improve performance of mapping/unmapping
   * property objects.  See getTypeIndex().
   */
  public static final int MAX_TYPES = 23;

  /**
   * The number of different modifiers.  Used to create static
   * resource arrays to improve performance of mapping/unmapping
   * property objects.  See getModifierIndex().
   */
  public static final int MAX_MODIFIERS = 4;

  /** Cache of property attribute String. */
  private static final Map oSimpleAttributes = new ConcurrentHashMap();

  /**
   * Create, or retrieve from a cache the simple attribute string for
   * the given entry code.
   *
   * @param aEntryCode
   *
   * @return the simple attribute string for the entry code
   */
  public static String getSimpleAttributeForEntryCode(String aEntryCode)
  {
    // Entry codes map one-to-one to attribute strings of the form "@Z:<code>:", so the result is
    // kept in a concurrent map and built only once per code.
    String sResult = (String)oSimpleAttributes.get(aEntryCode);

    // Two threads may both miss and both build the same string; the second put replaces the first
    // with an equal value, so no locking is needed.
    if (sResult == null)
    {
        StringBuilder sbCalculate = StringBuilderFactory.acquire();

        sbCalculate.append("@Z:")
                   .append(aEntryCode)
                   .append(':');

        // The string is stored before the builder is handed back, because after exchangeForString
        // the builder may be reused.
        oSimpleAttributes.put(aEntryCode, sbCalculate.toString());

        sResult = StringBuilderFactory.exchangeForString(sbCalculate);
    }

    return sResult;
  }

  /**
   * Copy constructor
   *
   * @param aSource
   */
  PropertyInfoBase(PropertyInfoBase aSource)
  {
    mDecimalPrecision = aSource.getDecimalPrecision();

    mDetail = aSource.getDetail();

    mEntryCode = aSource.getEntryCode();

    mMaxLength = aSource.getMaxLength();

    mMode = aSource.getMode();

    mOnInput = aSource.hasEditDefined();

    mSpecial = aSource.hasAccessSpecial();

    mTableEdit = aSource.hasTableEdit();

    mType = aSource.getType();
  }

  /**
   * This constructor takes an entry code, as String, parses it, and
   * stores the independent parts in memory fields.  Every entry
   * code starts with 3 characters: one for mode, one for type, and
   * one for the combination of special and on-input flags.  Any
   * remaining characters are mode-specific detail.
   *
   * @param aEntryCode the string representation of a property's entry code
   */
  PropertyInfoBase(String aEntryCode)
  {
    // Mode, type and flags occupy the first 3 characters.
    if (aEntryCode.length() < 3)
    {
      throw new InvalidParameterException(
          "aEntryCode",
          this.getClass().getName(),
          "PropertyInfoImpl(String)",
          "entry code is too short: (" + aEntryCode.length() + ") '" + aEntryCode + "'");
    }

    // Keep entry code around for fast retrieval of value
    mEntryCode = aEntryCode;

    // The first character is mode.
    mMode = aEntryCode.charAt(0);

    // The second character is type.  A lower-case type marks table edit.
    mTableEdit = Character.isLowerCase(aEntryCode.charAt(1));
    mType = Character.toUpperCase(aEntryCode.charAt(1));

    // The third character combines the special and on-input flags.
    switch (aEntryCode.charAt(2))
    {
      case 'B':
        // Special, with input edit.
        mSpecial  = true;
        mOnInput  = true;
        break;

      case 'I':
        // Not special, with input edit.
        mSpecial  = false;
        mOnInput  = true;
        break;

      case 'N':
        // Not special, no input edit.
        mSpecial  = false;
        mOnInput  = false;
        break;

      case 'Y':
        // Special, no input edit.
        mSpecial  = true;
        mOnInput  = false;
        break;

      default:
        throw new InvalidParameterException("aEntryCode",
                                            this.getClass().getName(),
                                            "PropertyInfoImpl(String)",
                                            "corrupt entry code ("+aEntryCode+"); third character must be one of: Y, N, B, I");
    }

    // The detail is everything after the third character; its meaning depends on the mode, such as
    // a class name for page modes or a length for string modes.
    if (aEntryCode.length() > 3)
    {
      // Save off the "details" of the entry code; the syntax depends
      // on type or mode.
      mDetail = aEntryCode.substring(3);

      // Cache max-length and precision for the string and java property modes.
      switch (mMode)
      {
        case 'g':
        case 'l':
        case 'r':
        case 's':
        case 'y':
          String maxLength = mDetail; // use unless type is Decimal
          String decimalPrecision = ""; // use only if type is Decimal

          // Decimals have "length.precision" format; all other types
          // just carry the length.
          if (mType == 'R')
          {
            int split = mDetail.indexOf(".");

            // Without a DOT the whole detail is the length.
            if (split != -1)
            {
              // Example: ".4" gives length -1 and precision 4; "12.4" gives 12 and 4; "12." gives
              // length 12 and precision -1, because the text after the dot is empty.
              if ( split == 0 )
              {
                // Decimal precision starts after DOT.  Length starts as nothing
                maxLength = "";
                decimalPrecision = mDetail.substring( 1 );
              }
              else
              {
                // Decimal precision starts after DOT.  Length is whatever is there
                maxLength = mDetail.substring(0, split);
                decimalPrecision = mDetail.substring(split + 1);
              }
            }
          }

          // An empty part maps to -1 rather than being parsed, since parseInt("") would throw.
          if (decimalPrecision.length() > 0)
            mDecimalPrecision = Integer.parseInt(decimalPrecision);
          else
            mDecimalPrecision = -1;

          // A detail that is not numeric, such as a class name under these modes, makes parseInt
          // throw NumberFormatException out of the constructor.
          if (maxLength.length() > 0)
            mMaxLength = Integer.parseInt(maxLength);
          else
            mMaxLength = -1;
        break;

        default:
          mDecimalPrecision = -1;
          mMaxLength = -1;
      }
    }
    else
    {
      // No detail: precision is -1, max length is 0, detail is empty
      mDecimalPrecision = -1;

      mMaxLength = 0;

      mDetail = "";
    }
  }


  /**
   * Gets an index for the mode value.  This index is useful
   * for fast mapping of the mode value to an array of information
   * about modes.
   *
   * @param aInput the mode character
   *
   * @return an index for the mode value (0-14)
   */
  public static int getModeIndex(char aInput)
  {
    switch(aInput)
    {
      case '?':
        return 0;
      case 'U':
        return 1;
      case 'u':
        return 2;
      case 's':
        return 3;
      case 'g':
        return 4;
      case 'l':
        return 5;
      case 'S':
        return 6;
      case 'G':
        return 7;
      case 'L':
        return 8;
      case 'J':
        return 9;
      case 'O':
        return 10;
      case 'o':
        return 11;
      case 'r':
        return 12;
      case 'y':
        return 13;
      case ' ':
        return 14;
      default:
        throw new RuntimeException("Invalid mode specified: " + aInput);
    }
  }


  /**
   * Gets an index for the application data type value.  This
   * index is useful for fast mapping of the type value of an
   * array of information about modes.
   *
   * @param aInput the application data type character
   *
   * @return an index for the application data type (0-22)
   */
  public static int getTypeIndex(char aInput)
  {
    // Always switch on upper case, so a table-edit (lower case) type maps
    // to the same index as its upper-case form.
    switch(Character.toUpperCase(aInput))
    {
      case '?':
        return 0;
      case ' ':
        return 1;
      case 'T':
        return 2;
      case 'I':
        return 3;
      case 'i':
        return 4;
      case 'P':
        return 5;
      case 'M':
        return 6;
      case 'D':
        return 7;
      case 'C':
        return 8;
      case 'S':
        return 9;
      case 'B':
        return 10;
      // Indexes 11 and 21 are never returned; arrays sized by MAX_TYPES still need those slots.
      case 'N':
        return 12;
      case 'R':
        return 13;
      case 'E':
        return 14;
      case 'A':
        return 15;
      case '|':
        return 16;
      case '*':
        return 17;
      case '!':
        return 18;
      case 'j':
        return 19;
      case 'J':
        return 20;
      case 'H':
        return 22;
      default:
        throw new RuntimeException("Invalid type specified: " + aInput);
    }
  }


  /**
   * Gets an index for the modifier flag value.  This index is
   * useful for fast mapping of the type flag value of an array
   * of information about the modifier flag.
   *
   * @param aInput the modifier flag character
   *
   * @return an index for the modifier flag (0-3)
   */
  public static int getModifierIndex(char aInput)
  {
    switch(aInput)
    {
      case 'N':
        return 0;
      case 'I':
        return 1;
      case 'B':
        return 2;
      case 'Y':
        return 3;
      default:
        throw new RuntimeException("Invalid modifier specified: " + aInput);
    }
  }


  /**
   * Returns true if the property name passed in is a reserved property
   * (pxObjClass or pySubscript).
   *
   * @param aPropName the name of the property
   *
   * @return whether the property is reserved or not.
   */
  public final static boolean hasAccessReserved(String aPropName)
  {
    // A null name is simply not reserved rather than an error.
    if (aPropName == null)
    {
      return false;
    }
    else if ((aPropName.compareTo("pxObjClass") == 0) ||
             (aPropName.compareTo("pySubscript") == 0))
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Returns the mode of this property.
   *
   * @return the mode
   */
  public final char getMode()
  {
    return mMode;
  }


  /**
   * Returns the data type of this property.
   *
   * @return the data type
   */
  public final char getType()
  {
    return mType;
  }


  /**
   * Returns the maximum length of this property -- only meaningful for
   * string and java property modes.  -1 if no length was specified
   * in the detail, 0 if the entry code has no detail.
   *
   * @return length of a text property
   */
  public final int getMaxLength()
  {
    return mMaxLength;
  }


  /**
   * Returns the maximum decimal precision of a numeric property
   * -- only meaningful for decimal types.
   *
   * <code>default=-1</code> (there is no precision for this decimal)
   *
   * @return decimal precision for the property
   */
  public final int getDecimalPrecision()
  {
    return mDecimalPrecision;
  }


  /**
   * Returns extra information specific to the property mode.
   *
   * @return the specific information for the given mode.
   */
  public final String getDetail()
  {
    if (mDetail != null)
    {
      return mDetail;
    }
    else
    {
      return null;
    }
  }


  /**
   * Convenience method to return the class of embedded pages.
   *
   * @return the name of the class, or "" if this is not a page mode
   */
  public final String getEmbeddedPageClass()
  {
    if (mMode == 'S' ||
        mMode == 'L' ||
        mMode == 'G')
    {
      if (mDetail != null)
      {
        return mDetail;
      }
    }

    return "";
  }


  /**
   * Convenience method to return the *specific* class of embedded
   * pages.  This is the same as getEmbeddedPageClass(), except it
   * returns "" for the "-" and "+" special references.
   *
   * @return the name of the (exact) class
   */
  @Override
  public final String getSpecificEmbeddedPageClass()
  {
    if (mMode == 'S' ||
        mMode == 'L' ||
        mMode == 'G')
    {
      if (mDetail != null)
      {
        if (mDetail.equals("-"))
        {
          return "";
        }
        else if (mDetail.equals("+"))
        {
          return "";
        }
        else
        {
          return mDetail;
        }
      }
    }

    return "";
  }


  /**
   * Returns the name of the java class for this java object property.
   *
   * <code>default=""</code>
   *
   * @return the name of the java class.
   */
  public final String getJavaObjectClass()
  {
    if (mMode == 'J' || mMode == 'o' || mMode == 'O')
    {
      if (mDetail != null)
      {
        return mDetail;
      }
    }

    return "";
  }


  /**
   * Checks whether this property has an edit defined for it.
   *
   * @return whether there is an edit defined
   */
  public final boolean hasEditDefined()
  {
    return mOnInput;
  }


  /**
   * Checks if this property is a single-value string.
   *
   * @return true if this is a string property, else false
   */
  public final boolean isModeString()
  {
    return mMode == 's';
  }


  /**
   * Checks if this property is a scalar extended Java property.
   *
   * @return true if scalar extended java property, else false
   */
  public final boolean isModeJavaProperty()
  {
    return mMode == 'r';
  }


  /**
   * Checks if this property is a extended java property list.
   *
   * @return true if extended java property list, else false
   */
  public final boolean isModeJavaPropertyList()
  {
    return mMode == 'y';
  }


  /**
   * Checks if this property is a Java POJO or Serializable.
   *
   * @return true if java POJO or Serializable, else false
   */
  public final boolean isModeJavaObject()
  {
    return mMode == 'J';
  }


  /**
   * Checks if this property is a group of Java POJO or Serializable.
   *
   * @return true if group of java POJO or Serializable, else false
   */
  public final boolean isModeJavaObjectGroup()
  {
    return mMode == 'O';
  }


  /**
   * Checks if this property is a Java POJO or Serializable.
   *
   * @param aMode character denoting a property mode
   * @return true if java POJO or Serializable
   */
  public final static boolean isModeJavaObject(char aMode)
  {
    return aMode == 'J';
  }


  /**
   * Checks if this property is a list of single-valued strings.
   *
   * @return true if this is a list of single-valued strings, else false
   */
  public final boolean isModeStringList()
  {
    return mMode == 'l';
  }


  /**
   * Checks if this property is a group of strings.
   *
   * @return true if this a group of strings property, else false
   */
  public final boolean isModeStringGroup()
  {
    return mMode == 'g';
  }


  /**
   * Checks if this property is a page.
   *
   * @return true if this is a page
   */
  public final boolean isModePage()
  {
    return isModePage(mMode);
  }


  /**
   * Checks if this property is any kind of list.
   *
   * @return true if this is a list property
   */
  public final boolean isModeList()
  {
    return isModeList(mMode);
  }


  /**
   * Tests for any group mode; page group, string group, java object group
   * or unknown group.
   *
   * @return true if this property has a group mode, else false
   */
  public final boolean isModeGroup()
  {
    return isModeGroup(mMode);
  }


  /**
   * Checks if this property is unknown.
   *
   * @return true if the mode is unknown and not specified
   */
  public final boolean isModeUnknown()
  {
    // Blank, '?' and both unknown aggregate modes all count as unknown.
    switch (mMode)
    {
      case ' ':
      case '?':
      case 'U':
      case 'u':
      {
        return true;
      }
      default:
      {
        return false;
      }
    }
  }


  /**
   * Checks if this property is a list of page.
   *
   * @return true if this is a list of page property
   */
  public final boolean isModePageList()
  {
    return isModePageList(mMode);
  }


  /**
   * Checks if this property is a group of page.
   *
   * @return true if this is a group of page property
   */
  public final boolean isModePageGroup()
  {
    return isModePageGroup(mMode);
  }


  /**
   * Checks if this property identifies the type with a "?".
   *
   * @return true if type is unknown property, else false
   */
  public final boolean hasTypeUnknown()
  {
    return mType == '?';
  }


  /**
   * Checks if the given type is unknown.
   *
   * @param aType character denoting a property type
   * @return true if the type is unknown, else false
   */
  public final static boolean isTypeUnknown(char aType)
  {
    return aType == '?';
  }


  /**
   * Checks if this property has the free form type.
   *
   * @return true if type is free form, else false
   */
  public final boolean hasTypeFreeform()
  {
    return mType == ' ';
  }


  /**
   * Checks if this property has a type of text.
   *
   * @return true if type is text, else false
   */
  public final boolean hasTypeText()
  {
    return mType == 'T';
  }


  /**
   * Checks if this property has a type of identifier.
   *
   * @return true if type is identifier, else false
   */
  public final boolean hasTypeIdentifier()
  {
    return mType == 'I';
  }


  /**
   * Checks if this property has a type of password.
   *
   * @return true if type is password, else false
   */
  public final boolean hasTypePassword()
  {
    return mType == 'P';
  }


  /**
   * Checks if this property has a type of encrypted text.
   *
   * @return true if type is encrypted text, else false
   */
  public final boolean hasTypeTextEncrypted()
  {
    return mType == 'H';
  }


  /**
   * Checks if this property has a type of date-time.
   *
   * @return true if type is date-time, else false
   */
  public final boolean hasTypeDateTime()
  {
    return mType == 'M';
  }


  /**
   * Checks if this property has a type date.
   *
   * @return true if type is date, else false
   */
  public final boolean hasTypeDate()
  {
    return mType == 'D';
  }


  /**
   * Checks if this property has a type time of day.
   *
   * @return true if type is time-of-day, else false
   */
  public final boolean hasTypeTimeOfDay()
  {
    return mType == 'C';
  }


  /**
   * Checks if this property has a type of true-false.
   *
   * @return true if type is true-false, else false
   */
  public final boolean hasTypeTrueFalse()
  {
    return mType == 'S';
  }


  /**
   * Checks if this property has a type yes or no.
   *
   * @return true if type is yes-no, else false
   */
  public final boolean hasTypeYesOrNo()
  {
    return mType == 'B';
  }


  /**
   * Checks if this property has a type integer.
   *
   * @return true if type is number, else false
   */
  public final boolean hasTypeNumber()
  {
    return mType == 'N';
  }


  /**
   * Checks if this property has a type integer.
   *
   * @return true if type is integer, else false
   */
  public final boolean hasTypeInteger()
  {
    return mType == 'N';
  }


  /**
   * Checks if this property has a type decimal.
   *
   * @return true if type is decimal, else false
   */
  public final boolean hasTypeDecimal()
  {
    return mType == 'R';
  }


  /**
   * Checks if this property has a type double.
   *
   * @return true if type is double, else false
   */
  public final boolean hasTypeDouble()
  {
    return mType == 'E';
  }

  /**
   * Checks if this property has a type amount.
   *
   * @return true if type is amount, else false
   */
  public final boolean hasTypeAmount()
  {
    return mType == 'A';
  }


  /**
   * Checks if this property has a type top-level page.
   *
   * @return true if type is top-level page, else false
   */
  public final boolean hasTypeTopLevelPage()
  {
    return mType == '|';
  }


  /**
   * Checks if this property has a type of included page.
   *
   * @return true if type is included page, else false
   */
  public final boolean hasTypeIncludedPage()
  {
    return mType == '*';
  }


  /**
   * Checks if this property has a type of distinct page.
   *
   * @return true if type is distinct page, else false
   */
  public final boolean hasTypeDistinctPage()
  {
    return mType == '!';
  }


  /**
   * Checks if this property is normal access.
   *
   * @return true if standard property else false
   */
  public final boolean hasAccessStandard()
  {
    // Access is either standard or special, never both.
    return !this.mSpecial;
  }


  /**
   * Checks if this property is special.
   *
   * @return true if property is special.
   *
   */
  public final boolean hasAccessSpecial()
  {
    return mSpecial;
  }


  /**
   * Checks if this property may be table-edited in a group or list.
   * @return true if can be table-edited
   */
  public final boolean hasTableEdit()
  {
    return mTableEdit;
  }


  /**
   * Returns a PropertyInfo instance with a new property application
   * data type.  This method will only change the property's type data.
   *
   * @param  aNewType  the new property application data type
   * @return a property info instance with the new type
   */
  public final PropertyInfoImpl changeType(char aNewType)
  {
    String newEntryCode = buildEntryCode(mMode,
                                         aNewType,
                                         mMaxLength,
                                         mDecimalPrecision,
                                         mSpecial,
                                         mOnInput,
                                         mTableEdit);
    return DictionaryCacheImpl.getPropertyInfo(newEntryCode);
  }


  /**
   * Change the class detail of the entry code.
   *
   * @param aNewClass  new class
   *
   * @return PropertyInfo
   */
  public final PropertyInfoImpl changeClass(String aNewClass)
  {
    // Keep existing three characters and just swap the class out.
    String newEntryCode = mEntryCode.substring(0, 3) + aNewClass;

    return DictionaryCacheImpl.getPropertyInfo(newEntryCode);
  }


  /**
   * Returns a PropertyInfo instance with a new property mode.
   * This method will only change the property's mode and not any
   * other flags or values, not even the type.
   *
   * @param  aNewMode  the new property mode
   *
   * @return a property info instance with the new mode
   */
  public final PropertyInfoImpl changeMode(char aNewMode)
  {
    // Preserve the detail, if it exists.
    if (mEntryCode.length() > 3)
    {
      return DictionaryCacheImpl.getPropertyInfo(aNewMode,
                                                 mEntryCode.charAt(1),
                                                 mEntryCode.charAt(2),
                                                 mEntryCode.substring(3));
    }
    else
    {
      return DictionaryCacheImpl.getPropertyInfo(aNewMode,
                                                 mEntryCode.charAt(1),
                                                 mEntryCode.charAt(2), null);
    }
  }

  /**
   * Returns a PropertyInfo instance with a new table-edit status.
   * This method will only change the table edit status and not any
   * other information for the property.
   *
   * @param  aNewTableEdit  whether the new one is table-editable
   *
   * @return a property info instance
   */
  public final PropertyInfoImpl changeTableEdit(boolean aNewTableEdit)
  {
    String newEntryCode = buildEntryCode(mMode,
        mType,
        mMaxLength,
        mDecimalPrecision,
        mSpecial,
        mOnInput,
        aNewTableEdit);
    return DictionaryCacheImpl.getPropertyInfo(newEntryCode);
  }


  /**
   * Returns the full entry code of the property: mode, type and
   * special/on-input flag, followed by any mode-specific detail.
   *
   * @return the entry code for the property
   * @see #getEntryCodeFromAttribute(String)
   */
  public final String getEntryCode()
  {
    return mEntryCode;
  }


  /**
   * Returns the English name of the mode value for this property.
   *
   * @return the English name of the mode value
   */
  public final String getModeName()
  {
    return getModeName(mMode);
  }


  /**
   * Returns the human-readable name of this property's application
   * data type.
   *
   * @return the name of the type
   */
  public final String getTypeName()
  {
    return getTypeName(mType);
  }


  /**
   * Returns the full entry code of the property.
   *
   * @return the entry code for this property.
   * @see #getEntryCode()
   */
  @Override
  public final String toString()
  {
    return getEntryCode();
  }


  /*-------------------------------------------------------------------------*
   |  STATIC METHODS
   *+------------------------------------------------------------------------*/

  /**
   * Determines if a new type is a narrowing of an old type.
   *
   * @param aOldType the original type
   * @param aNewType the new type
   *
   * @return whether the new type is a narrowing of the old type.
   */
  static boolean isNarrowerType( char aOldType, char aNewType )
  {
    switch ( aOldType )
    {
      // Free form narrows to most scalar types.
      case ' ':
      {
        switch ( aNewType )
        {
          case ' ':
          case 'A':
          case 'B':
          case 'C':
          case 'E':
          case 'I':
          case 'M':
          case 'N':
          case 'P':
          case 'R':
          case 'S':
          case 'T':
          case 'i':
            return true;

          default:
            return false;
        }
      }

      // Unknown narrows to anything.
      case '?':
        // Unknown narrows to every type, including page and Java object types that free form
        // rejects.
        return true;

      case 'A':
      {
        switch ( aNewType )
        {
          case 'A':
          case 'E':
          case 'N':
          case 'R':
            return true;

          default:
            return false;
        }
      }

      // B and S both narrow only to S, so YesOrNo can become True-False but never the reverse.
      case 'B':
      case 'S':
        return aNewType == 'S';

      case 'C':
        return aNewType == 'C';

      case 'D':
        return aNewType == 'D';

      case 'E':
      case 'R':
        // R and E fall through to one rule: either may narrow only to E, N or R, so a Decimal
        // never narrows to Amount even though Amount narrows to Decimal.
        switch ( aNewType )
        {
          case 'E':
          case 'N':
          case 'R':
          {
            return true;
          }

          default:
          {
            return false;
          }
        }

      case 'H':
        return (aNewType == 'H');

      case 'I':
        // The lower-case 'i' is matched as written here, not folded to upper case, so Identifier
        // narrows to both 'I' and 'i' while 'i' narrows only to itself.
        return aNewType == 'I' || aNewType == 'i';

      case 'M':
        return aNewType == 'M';

      case 'N':
        return aNewType == 'N';

      case 'P':
        return aNewType == 'P';

      case 'T':
      {
        switch ( aNewType )
        {
          case 'A':
          case 'B':
          case 'C':
          case 'E':
          case 'I':
          case 'M':
          case 'N':
          case 'R':
          case 'S':
          case 'T':
          case 'i':
            return true;

          default:
            return false;
        }
      }

      case 'i':
        return aNewType == 'i';

      // Any old type not listed, such as the page types or 'D' as a new type from 'T', narrows to
      // nothing, not even to itself.
      default:
        return false;
    }
  }


  /**
   * Verify that a string follows syntax for a dictionary identifier.<p>
   * The identifier must be non-empty and contain no ISO control
   * characters and no double quotes.
   *
   * @param aIdentifier  potential identifier to verify
   * @return  <b>true</b>  if it follows the syntax of a dictionary identifier<br>
   *          <b>false</b> if it does not follow the syntax
   */
  public final static boolean isValidDictionaryIdentifier( String aIdentifier )
  {
    if (( aIdentifier == null ) || ( aIdentifier.length() < 1 ))
    {
      return false;
    }

    // Otherwise assume success and prove failure

    int p;
    int limit;
    char c;
    boolean valid = true;

    for ( p = 0, limit = aIdentifier.length(); valid && p < limit; p++ )
    {
      c = aIdentifier.charAt(p);
      valid &= !Character.isISOControl(c) &&
        ( c != '"' );
    }

    return valid;
  }


  /**
   * Generic entry code building function.
   *
   * Type uppercase => no table edit.  Type lowercase => table edit.
   *
   * @param aMode
   * @param aType
   * @param aMaxLength
   * @param aDecimalPrecision
   * @param aSpecial
   * @param aOnInput
   * @param aTableEdit
   * @return entry code String for the property
   */
  public final static String buildEntryCode(char aMode, char aType,
                                            int aMaxLength, int aDecimalPrecision,
                                            boolean aSpecial, boolean aOnInput, boolean aTableEdit)
  {
    StringBuilder entryCode = StringBuilderFactory.acquire( 4 );

    // Reserve the three fixed positions, then fill them in.
    entryCode.append( "   " );
    entryCode.setCharAt(0, aMode);

    // A lower-case type is how table edit is encoded; the constructor reverses this with
    // isLowerCase and toUpperCase.
    if (aTableEdit)
      entryCode.setCharAt(1, Character.toLowerCase(aType));
    else
      entryCode.setCharAt(1, aType);

    // The third character packs two flags: B = special with edit, Y = special without, I = edit
    // only, N = neither, matching the constructor's switch.
    if ( aSpecial == true )
    {
      if (aOnInput)
      {
        entryCode.setCharAt(2, 'B');
      }
      else
      {
        entryCode.setCharAt(2, 'Y');
      }
    }
    else
    {
      if (aOnInput)
      {
        entryCode.setCharAt(2, 'I');
      }
      else
      {
        entryCode.setCharAt(2, 'N');
      }
    }

    // Modes g, l, r, s and y get length and precision appended, matching the modes the
    // constructor parses them for.
    switch ( aMode )
    {
      case 'g':
      case 'l':
      case 'r':
      case 's':
      case 'y':
      {
        // Only string and java property modes carry length and precision detail.
        if ( aMaxLength > -1 )
        {
          entryCode.append( aMaxLength );
        }

        // Example: mode 's', type 'R', length 10, precision 2, not special, no edit gives
        // "sRN10.2"; with length -1 it gives "sRN.2", which the constructor reads back as length
        // -1, precision 2.
        if ( aDecimalPrecision > -1 )
        {
          entryCode.append( '.' ).append( aDecimalPrecision );
        }
        break;
      }
      default:
    }

    // The value is copied out before the builder goes back to the factory, so reuse of the builder
    // cannot change the returned string.
    String value = entryCode.substring( 0, entryCode.length() );

    StringBuilderFactory.release( entryCode );

    return value;
  }


  /**
   * Converts Group or List mode to a scalar mode.
   *
   * @param aMode character denoting a property mode
   * @return converted aMode to a corresponding scalar
   */
  public final static char convertAggregateModeToScalar(char aMode)
  {
    switch (aMode)
    {
      // Every aggregate mode maps to the scalar mode of the same kind; scalar modes and unknown
      // characters come back unchanged.
      case 'G':
      case 'L':
      {
        return 'S';
      }

      case 'O':
      case 'o':
      {
        return 'J';
      }

      case 'U':
      case 'u':
      {
        return '?';
      }

      case 'g':
      case 'l':
      {
        return 's';
      }

      case 'y':
      {
        return 'r';
      }

      default:
      {
        return aMode;
      }
    }
  }


  /**
   * Converts a scalar mode to a list mode.
   *
   * @param aMode character denoting a property mode
   * @return converted aMode to a corresponding list
   */
  public final static char convertScalarModeToList(char aMode)
  {
    // There is no list form of 'r' besides 'y'; any other mode, including ones that are already
    // lists, comes back unchanged.
    switch (aMode)
    {
      case '?':
        return 'u';

      case 'J':
        return 'o';

      case 'S':
        return 'L';

      case 'r':
        return 'y';

      case 's':
        return 'l';
    }

    return aMode;
  }


  /**
   * Converts a scalar mode to a group mode.
   *
   * @param aMode character denoting a property mode
   * @return converted aMode to a corresponding group
   */
  public final static char convertScalarModeToGroup(char aMode)
  {
    // Unlike the list conversion, 'r' has no group form and is returned as it is.
    switch (aMode)
    {
      case '?':
        return 'U';

      case 'J':
        return 'O';

      case 'S':
        return 'G';

      case 's':
        return 'g';
    }

    return aMode;
  }


  /**
   * Converts Group or List mode to a scalar mode.
   *
   * @param aPropInfo property info whose mode is converted
   * @return property info with the corresponding scalar mode
   */
  public final static ImmutablePropertyInfo convertAggregateModeToScalar(ImmutablePropertyInfo aPropInfo)
  {
    switch (aPropInfo.getMode())
    {
      case 'G':
      case 'L':
      {
        return ((PropertyInfoImpl) aPropInfo).changeMode('S');
      }

      case 'O':
      case 'o':
      {
        return ((PropertyInfoImpl) aPropInfo).changeMode('J');
      }

      case 'U':
      case 'u':
      {
        return ((PropertyInfoImpl) aPropInfo).changeMode('?');
      }

      case 'g':
      case 'l':
      {
        return ((PropertyInfoImpl) aPropInfo).changeMode('s');
      }

      case 'y':
      {
        return ((PropertyInfoImpl) aPropInfo).changeMode('r');
      }

      default:
      {
        return aPropInfo;
      }
    }
  }


  /**
   * Tests if a given mode is a Page List.
   *
   * @param aMode character denoting a property mode
   * @return true if a Page List
   */
  public final static boolean isModePageList(char aMode)
  {
    return aMode == 'L';
  }


  /**
   * Tests if a given mode is a Property List.
   *
   * @param aMode character denoting a property mode
   *
   * @return true if Property List
   */
  public final static boolean isModeJavaPropertyList(char aMode)
  {
    return aMode == 'y';
  }


  /**
   * Tests if a given mode is a String List.
   *
   * @param aMode character denoting a property mode
   * @return true if String List
   */
  public final static boolean isModeStringList(char aMode)
  {
    return aMode == 'l';
  }


  /**
   * Tests if a given mode is an Object List.
   *
   * @param aMode character denoting a property mode
   * @return true if Object List
   */
  public final static boolean isModeJavaObjectList(char aMode)
  {
    return aMode == 'o';
  }


  /**
   * Tests if a given mode is unknown.
   *
   * @param aMode character denoting a property mode
   * @return true if unknown
   */
  public final static boolean isModeUnknown(char aMode)
  {
    switch (aMode)
    {
      case ' ':
      case '?':
      case 'U':
      case 'u':
      return true;

      default:
        return false;
    }
  }


  /**
   * Tests if a given mode is a Page Group.
   *
   * @param aMode character denoting a property mode
   * @return true if a Page Group
   */
  public final static boolean isModePageGroup(char aMode)
  {
    return aMode == 'G';
  }


  /**
   * Tests if a given mode is a String Group.
   *
   * @param aMode character denoting a property mode
   * @return true if a String Group
   */
  public final static boolean isModeStringGroup(char aMode)
  {
    return aMode == 'g';
  }


  /**
   * Tests if a given mode is a Java Object Group.
   *
   * @param aMode character denoting a property mode
   * @return true if a Java Object Group
   */
  public final static boolean isModeObjectGroup(char aMode)
  {
    return aMode == 'O';
  }


  /**
   * Name of the property mode given the provided character.
   *
   * @param aMode
   * @return the name of the mode.
   */
  public final static String getModeName(char aMode)
  {
    return PropertyModeNameResolver.getModeName(aMode);
  }


  /**
   * Name of the property type given the provided character.
   *
   * @param aType
   * @return the name of the type.
   */
  public final static String getTypeName(char aType)
  {
    // Lower-case 'i' has its own name, but a table-edit type is stored upper-cased, so
    // getTypeName() on an instance never passes 'i'.
    switch (aType)
    {
      case ' ': return "Free Form";
      case '!': return "Distinct Page";
      case '*': return "Included Page";
      case 'A': return "Amount";
      case 'B': return "YesOrNo (depricated)";
      case 'C': return "TimeOfDay";
      case 'D': return "Date";
      case 'E': return "Double";
      case 'H': return "TextEncrypted";
      case 'I': return "Identifier";
      case 'M': return "Date Time";
      case 'N': return "Integer";
      case 'P': return "Password";
      case 'R': return "Decimal";
      case 'S': return "True-False";
      case 'T': return "Text";
      case 'i': return "Id String";
      case 'j': return "Java Object";
      case 'r': return "Java Property";
      case '|': return "Top-Level Page";
    }

    return "Unknown";
  }


  /**
   * Verify that a string follows the syntax for "id strings": the first
   * character is '@', '_' or a unicode identifier start, the rest are
   * '_', '.', '@', '-' or unicode identifier parts.
   *
   * @param  aIdentifier  potential identifier to verify
   * @return  <b>true</b>  if it follows the syntax<br>
   *          <b>false</b> if it does not follow the syntax
   */
  public final static boolean isValidIdString(String aIdentifier)
  {
    if ((aIdentifier == null) || (aIdentifier.length() < 1))
    {
      return false;
    }
    else
    {
      char c0 = aIdentifier.charAt(0);
      if ((c0 != '@') && (c0 != '_') && (!Character.isUnicodeIdentifierStart(aIdentifier.charAt(0))))
      {
        return false;
      }
    }

    // Otherwise assume success and prove failure

    int p;
    int limit;
    char c;
    boolean valid = true;

    // The loop starts at 0, so the first character is also checked against the wider set, which
    // every character that passed the first check already satisfies.
    for (p = 0, limit = aIdentifier.length(); valid && p < limit; p++)
    {
      c = aIdentifier.charAt(p);
      valid &= (c == '_') || (c == '.') || (c == '@') || (c == '-') || Character.isUnicodeIdentifierPart(c);
    }

    return valid;
  }


  /**
   * Tests for any list mode.
   *
   * @param aMode character denoting a property mode
   * @return true if a list mode
   */
  public final static boolean isModeList(char aMode)
  {
    switch (aMode)
    {
      case 'L':
      case 'l':
      case 'o':
      case 'u':
      case 'y':
        return true;

      default:
        return false;
    }
  }


  /**
   * Tests for any group mode.
   *
   * @param aMode character denoting a property mode
   * @return true if a group mode
   */
  public final static boolean isModeGroup(char aMode)
  {
    switch (aMode)
    {
      case 'G':
      case 'O':
      case 'U':
      case 'g':
        return true;

      default:
        return false;
    }
  }


  /**
   * Tests for any group or list mode.
   *
   * @param aMode character denoting a property mode
   * @return true if a group or list mode
   */
  public final static boolean isModeGroupOrList(char aMode)
  {
    return isModeList(aMode) || isModeGroup(aMode);
  }


  /**
   * Tests if a given mode is a page.
   *
   * @param aMode character denoting a property mode
   * @return true if a page
   */
  public final static boolean isModePage(char aMode)
  {
    return aMode == 'S';
  }


  /**
   * Tests if a given mode is a single-value string.
   *
   * @param aMode character denoting a property mode
   * @return true if a string
   */
  public final static boolean isModeString(char aMode)
  {
    return aMode == 's';
  }


  /**
   * Replaces the mode character in an attribute string.  An empty
   * attribute gets the default entry code for the new mode.
   *
   * @param aAttribute the attribute string
   * @param aNewMode the new mode
   * @return the updated attribute string
   */
  public static String changeMode(String aAttribute, char aNewMode)
  {
    StringBuilder buff = StringBuilderFactory.acquire(128);

    if (aAttribute.length() == 0)
    {
      buff.append("@Z:").append(getDefaultEntryCode(aNewMode)).append(':');
    }
    else
    {
      // Example: "@Z:sTN20:" with mode 'l' becomes "@Z:lTN20:"; only the one character at modePos
      // + 3 is swapped.
      int modePos = aAttribute.indexOf("@Z:");
      buff.append(aAttribute.substring(0, modePos + 3));
      buff.append(aNewMode);
      buff.append(aAttribute.substring(modePos + 4));
    }

    return StringBuilderFactory.exchangeForString(buff);
  }


  /**
   * Replaces the entry code in an attribute string.
   *
   * @param aAttribute the attribute string
   * @param aEntryCode the new entry code
   * @return the updated attribute string
   */
  public static String changeEntryCode(String aAttribute, String aEntryCode)
  {
    StringBuilder buff = StringBuilderFactory.acquire(128);

    if (aAttribute.length() == 0)
    {
      buff.append("@Z:").append(aEntryCode).append(':');
    }
    else
    {
      // The old entry code runs from just after "@Z:" up to the next colon; that colon and
      // everything after it are kept.
      int modePos = aAttribute.indexOf("@Z:");
      int trailingColonPos = aAttribute.indexOf(':', modePos + 3);
      buff.append(aAttribute.substring(0, modePos + 3));
      buff.append(aEntryCode);
      buff.append(aAttribute.substring(trailingColonPos));
    }

    return StringBuilderFactory.exchangeForString(buff);
  }


  /**
   * Replaces the type character in an attribute string.
   *
   * @param aAttribute the attribute string
   * @param aNewType the new type
   * @return the updated attribute string
   */
  public static String changeType(String aAttribute, char aNewType)
  {
    StringBuilder buff = StringBuilderFactory.acquire(128);

    if (aAttribute.length() == 0)
    {
      // An empty attribute becomes an unknown-mode code with the given type and the N flag, for
      // example "@Z:?TN:".
      buff.append("@Z:?").append(aNewType).append("N:");
    }
    else
    {
      // The type sits at modePos + 4, one past the mode; a lower-case type passed in is written as
      // given and so marks table edit.
      int modePos = aAttribute.indexOf("@Z:");
      buff.append(aAttribute.substring(0, modePos + 4));
      buff.append(aNewType);
      buff.append(aAttribute.substring(modePos + 5));
    }

    return StringBuilderFactory.exchangeForString(buff);
  }


  /**
   * Returns a PropertyInfo instance like the given one with a new
   * maximum length.
   *
   * @param aInfo the source property info
   * @param aNewMaxLength the new maximum length
   * @return a property info instance with the new maximum length
   */
  public final static PropertyInfoImpl changeMaxLength(PropertyInfoAPI.I aInfo, int aNewMaxLength)
  {
    String newEntryCode = buildEntryCode(aInfo.getMode(),
                                         aInfo.getType(),
                                         aNewMaxLength,
                                         aInfo.getDecimalPrecision(),
                                         aInfo.hasAccessSpecial(),
                                         aInfo.hasEditDefined(),
                                         aInfo.hasTableEdit());
    return DictionaryCacheImpl.getPropertyInfo(newEntryCode);
  }


  /**
   * Returns the default entry code for the given mode.
   *
   * @param aMode character denoting a property mode
   * @return the default entry code
   */
  public static String getDefaultEntryCode(char aMode)
  {
    String entryCode;

    switch (aMode)
    {
      case '?':
        entryCode = "??N";
        break;
      case 'G':
        entryCode = "G?N";
        break;
      case 'J':
        entryCode = "J?N";
        break;
      case 'L':
        entryCode = "L?N";
        break;
      case 'O':
        entryCode = "O?N";
        break;
      case 'S':
        entryCode = "S?N";
        break;
      case 'U':
        entryCode = "U?N";
        break;
      case 'g':
        entryCode = "g?N";
        break;
      case 'l':
        entryCode = "l?N";
        break;
      case 'o':
        entryCode = "o?N";
        break;
      case 'r':
        entryCode = "r?N";
        break;
      case 's':
        entryCode = "s?N";
        break;
      case 'u':
        entryCode = "u?N";
        break;
      case 'y':
        entryCode = "y?N";
        break;
      default:
        throw new InvalidParameterException("aMode", "ClipboardUtilities", "getDefaultEntryCode(char)",
                                            "must be a PropertyInfo.MODE_* constant");
    }

    return entryCode;
  }


  /**
   * Returns the default attribute string for the given mode.
   *
   * @param aMode character denoting a property mode
   * @return the default attribute string
   */
  public static String getDefaultAttribute(char aMode)
  {
    String attr;

    switch (aMode)
    {
      case '?':
        attr = "@Z:??N:";
        break;
      case 'G':
        attr = "@Z:G?N:";
        break;
      case 'J':
        attr = "@Z:J?N:";
        break;
      case 'L':
        attr = "@Z:L?N:";
        break;
      case 'O':
        attr = "@Z:O?N:";
        break;
      case 'S':
        attr = "@Z:S?N:";
        break;
      case 'U':
        attr = "@Z:U?N:";
        break;
      case 'g':
        attr = "@Z:g?N:";
        break;
      case 'l':
        attr = "@Z:l?N:";
        break;
      case 'o':
        attr = "@Z:o?N:";
        break;
      case 'r':
        attr = "@Z:r?N:";
        break;
      case 's':
        attr = "@Z:s?N:";
        break;
      case 'u':
        attr = "@Z:u?N:";
        break;
      case 'y':
        attr = "@Z:y?N:";
        break;
      default:
        throw new InvalidParameterException("aMode", "ClipboardUtilities", "getDefaultAttribute(char)",
                                            "must be a PropertyInfo.MODE_* constant");
    }

    return attr;
  }


  /**
   * Extracts the entry code from an attribute string.
   *
   * @param aAttribute the attribute string
   * @return the entry code, or "" if there is none
   */
  public static String getEntryCodeFromAttribute(String aAttribute)
  {
    // Only "@Z" is searched for, and the three characters from it are skipped on the assumption
    // that a colon follows.
    int entryCodeStart = aAttribute.indexOf("@Z");

    if (entryCodeStart < 0)
    {
      return "";
    }

    // Skip the "@Z:" prefix
    entryCodeStart += 3;

    int entryCodeEnd = aAttribute.indexOf(':', entryCodeStart);

    // Without a closing colon the entry code runs to the end of the attribute.
    if (entryCodeEnd < 0)
    {
      entryCodeEnd = aAttribute.length();
    }

    return aAttribute.substring(entryCodeStart, entryCodeEnd);
  }


  /**
   * Creates an attribute string holding the given entry code.
   *
   * @param aEntryCode the entry code
   * @return the attribute string
   */
  public static String createAttributeUsingEntryCode(String aEntryCode)
  {
    StringBuilder buff = StringBuilderFactory.acquire(256);

    buff.append("@Z:").append(aEntryCode).append(":");

    return StringBuilderFactory.exchangeForString(buff);
  }


  /**
   * Returns the mode of an entry code, or '?' for an empty one.
   *
   * @param aEntryCode the entry code
   * @return the mode
   */
  public static char getModeFromEntryCode(String aEntryCode)
  {
    // An empty entry code counts as unknown mode instead of failing on charAt.
    if (aEntryCode.length() == 0)
    {
      return '?';
    }

    return aEntryCode.charAt(0);
  }


  /**
   * Appends an attribute to an attribute string unless it is already present.
   *
   * @param aAttributeString the attribute string
   * @param aAttribute the attribute to add
   * @return the updated attribute string
   */
  public static String addAttribute(String aAttributeString, String aAttribute)
  {
    // The presence check is a plain substring search, so an attribute that is already part of a
    // longer one is treated as present and not added again.
    if (aAttributeString.indexOf(aAttribute) >= 0)
    {
      return aAttributeString;
    }

    StringBuilder buff = StringBuilderFactory.acquire(256);

    buff.append(aAttributeString).append(aAttribute);

    return StringBuilderFactory.exchangeForString(buff);
  }


  /**
   * Removes a two-character attribute from an attribute string.
   *
   * @param aAttributeString the attribute string
   * @param aAttribute the attribute to remove
   * @return the updated attribute string
   */
  public static String removeAttribute(String aAttributeString, String aAttribute)
  {
    int index = aAttributeString.indexOf(aAttribute);

    if (index < 0)
    {
      return aAttributeString;
    }

    // Exactly two characters are removed at the first match, whatever the length of aAttribute;
    // only the first occurrence goes.
    StringBuilder buff = StringBuilderFactory.acquire(256);

    buff.append(aAttributeString.substring(0, index)).append(aAttributeString.substring(index + 2));

    return StringBuilderFactory.exchangeForString(buff);
  }


  /**
   * Checks whether an attribute is present in an attribute string.
   *
   * @param aAttributeString the attribute string
   * @param aAttribute the attribute to look for
   * @return true if present
   */
  public static boolean isAttributePresent(String aAttributeString, String aAttribute)
  {
    if (aAttributeString == null)
    {
      return false;
    }

    return aAttributeString.indexOf(aAttribute) >= 0;
  }


  /**
   * Returns the mode held in an attribute string.
   *
   * @param aAttribute the attribute string
   * @return the mode, or '?' if the attribute is too short
   */
  public static char getModeFromAttribute(String aAttribute)
  {
    // Four characters is the shortest length holding "@Z:" plus a mode character; below that the
    // mode is unknown.
    if (aAttribute != null && aAttribute.length() >= 4)
    {
      int entryCodeStart = aAttribute.indexOf("@Z");
      return aAttribute.charAt(entryCodeStart + 3);
    }

    return '?';
  }


  /**
   * Returns the type held in an attribute string.
   *
   * @param aAttribute the attribute string
   * @return the upper-case type, or '?' if the attribute is too short
   */
  public static char getTypeFromAttribute(String aAttribute)
  {
    // Five characters is the shortest length holding the type at entryCodeStart + 4; the type is
    // upper-cased, so table edit is not reported.
    if (aAttribute.length() < 5)
    {
      return '?';
    }

    int entryCodeStart = aAttribute.indexOf("@Z");
    return Character.toUpperCase(aAttribute.charAt(entryCodeStart + 4));
  }


  /**
   * Returns the upper-case type of an entry code.
   *
   * @param aEntryCode the entry code
   * @return the type
   */
  public static char getTypeFromEntryCode(String aEntryCode)
  {
    return Character.toUpperCase(aEntryCode.charAt(1));
  }


  /**
   * Returns the special/on-input flag held in an attribute string.
   *
   * @param aAttribute the attribute string
   * @return the flag, or '?' if the attribute is too short
   */
  public static char getSpecialFromAttribute(String aAttribute)
  {
    // The length check is the same as for the type, even though the flag sits one character
    // further on, at entryCodeStart + 5.
    if (aAttribute.length() < 5)
    {
      return '?';
    }

    int entryCodeStart = aAttribute.indexOf("@Z");
    return Character.toUpperCase(aAttribute.charAt(entryCodeStart + 5));
  }


  /**
   * Checks whether an attribute string marks the property as special.
   *
   * @param aAttribute the attribute string
   * @return true if special
   */
  public static boolean isSpecial(String aAttribute)
  {
    // B and Y are the two flag characters that mean special, matching the constructor's decoding.
    char special = getSpecialFromAttribute(aAttribute);
    return special == 'B' || special == 'Y';
  }


  /**
   * The localized text of a value of the property. The entry code holds no text: the dictionary
   * looks it up under the property's class and name.
   */
  public String getLocalizedText(ClipboardProperty aProperty, String aString)
  {
    return DictionaryImpl.getDictionary().getLocalizedText(aString, DictionaryImpl.getDictionaryName(aProperty),
        DictionaryImpl.getParentClassName(aProperty), aProperty.getParentPage(), null, false, false);
  }

  /**
   * The standard (default language) text of a value of the property. The entry code holds no
   * table or format: the full information the dictionary holds for the property works it out; a
   * property the dictionary holds nothing more for keeps its value.
   */
  public String getStandardText(ClipboardProperty aProperty, String aValue)
  {
    ImmutablePropertyInfo info = DictionaryImpl.getDictionary().getPropertyInfo(
        DictionaryImpl.getParentClassName(aProperty), DictionaryImpl.getDictionaryName(aProperty));
    if (info == null || info == this)
      return aValue;
    return info.getStandardText(aProperty, aValue);
  }

  /**
   * Whether the reference (on the class) is the target of some declaration, so that the property
   * is to be called for declarative processing.
   */
  public boolean isPropertyADeclarativeTarget(String aReference, String aClassName)
  {
    ProcessingSupport ps = PREngineProvider.getExec().getProcessingSupport();
    return ps.getPropertyCandidates((IPRThread) ThreadContainer.get(), aClassName, aReference) != null;
  }

  /**
   * Instance access to the static helpers of this class.
   */
  public static class StaticHelper implements PropertyInfoBaseAPI.StaticI
  {
    @Override
    public boolean hasAccessReserved(String aPropName)
    {
      return PropertyInfoBase.hasAccessReserved(aPropName);
    }

    @Override
    public boolean isModeStringList(char aMode)
    {
      return PropertyInfoBase.isModeStringList(aMode);
    }

    @Override
    public boolean isModePageList(char aMode)
    {
      return PropertyInfoBase.isModePageList(aMode);
    }

    @Override
    public char convertAggregateModeToScalar(char aMode)
    {
      return PropertyInfoBase.convertAggregateModeToScalar(aMode);
    }

    @Override
    public String getModeName(char aMode)
    {
      return PropertyInfoBase.getModeName(aMode);
    }

    @Override
    public boolean isValidDictionaryIdentifier(String aIdentifier)
    {
      return PropertyInfoBase.isValidDictionaryIdentifier(aIdentifier);
    }

    @Override
    public String getSimpleAttributeForEntryCode(String aEntryCode)
    {
      return PropertyInfoBase.getSimpleAttributeForEntryCode(aEntryCode);
    }
  }
}
