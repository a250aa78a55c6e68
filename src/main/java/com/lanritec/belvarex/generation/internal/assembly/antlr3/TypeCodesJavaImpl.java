package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class that represents a Pega java data type.
 *
 */
public class TypeCodesJavaImpl implements TypeCodesJava
{
  private static final String VERSION = ModuleVersion
    .register("$Id: TypeCodesJavaImpl.java 199495 2016-06-21 17:26:31Z ChrisExample $");

  private static final LogHelper oLog = new LogHelper(TypeCodesJavaImpl.class);

  private static final int MAX_TYPES_SUPPORTED = 36;

  private static int gMaxTypesUsed = 0;

  private static final TypeCodesJavaImpl[] gTypeCodes = new TypeCodesJavaImpl[MAX_TYPES_SUPPORTED];

  /**
   * Map from names like "page" and "java.lang.string" to Instance.
   */
  private static final Map oNameMap = new HashMap(108);

  /**
   * Map from primitive to the BR code snippet
   */
  private static final Map<String, String> oPrimitiveCodeGenMap = new HashMap<>(10);

  private static final int CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC = 4;

  /**
   * The static instances must be declared before the static block below, because each constructor
   * registers itself in oNameMap and the block adds conversions to these fields.
   */
  public static final TypeCodesJavaImpl STRING = new TypeCodesJavaImpl("String", "\"\"", ' ', "text", true,
    "java.lang.String");

  public static final TypeCodesJavaImpl CHAR = new TypeCodesJavaImpl("char", "' '", ' ', "text", true,
    "java.lang.Character");

  public static final TypeCodesJavaImpl BOOLEAN = new TypeCodesJavaImpl("boolean", "false", ' ', "truefalse", true,
    "java.lang.Boolean");

  public static final TypeCodesJavaImpl LONG = new TypeCodesJavaImpl("long", "0L", ' ', "integer", true,
    "java.lang.Long");

  public static final TypeCodesJavaImpl INT = new TypeCodesJavaImpl("int", "0", ' ', "integer", true,
    "java.lang.Integer");

  public static final TypeCodesJavaImpl CLIPBOARD_PAGE = new TypeCodesJavaImpl("ClipboardPage",
    "(ClipboardPage) null", ' ', "includedpage", "ClipboardPage");

  public static final TypeCodesJavaImpl BIG_DECIMAL = new TypeCodesJavaImpl("BigDecimal", "(BigDecimal) null", ' ',
    "decimal", true, "com.lanritec.ibm.icu.math.BigDecimal");

  public static final TypeCodesJavaImpl DOUBLE = new TypeCodesJavaImpl("double", "0.0", ' ', "double", true,
    "java.lang.Double");

  public static final TypeCodesJavaImpl STRING_BUFFER = new TypeCodesJavaImpl("StringBuffer", "(StringBuffer) null",
    ' ', "stringbuffer", "StringBuffer");

  public static final TypeCodesJavaImpl OBJECT = new TypeCodesJavaImpl("Object", "(Object) null", ' ', "javaobject",
    true, "java.lang.Object");

  public static final TypeCodesJavaImpl VOID = new TypeCodesJavaImpl("void", "", ' ', "unknown", "java.lang.Void");

  public static final TypeCodesJavaImpl CLIPBOARD_PROPERTY = new TypeCodesJavaImpl("ClipboardProperty",
    "(ClipboardProperty) null", ' ', "unknown", "ClipboardProperty");

  public static final TypeCodesJavaImpl PUBLIC_API = new TypeCodesJavaImpl("PublicAPI", "(PublicAPI) null", ' ',
    "publicapi", "PublicAPI");

  public static final TypeCodesJavaImpl STREAMBUILDER_TOOLS = new TypeCodesJavaImpl("StreamBuilderTools", "null", ' ',
    "javaobject", "StreamBuilderTools");

  /**
   * The default text here casts to the fully qualified type name, unlike most other defaults.
   */
  public static final TypeCodesJavaImpl CLIPBOARD_PROPERTY_COLLECTION = new TypeCodesJavaImpl(
    "ClipboardPropertyCollection", "(com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection) null", ' ',
    "clipboardpropertycollection", "ClipboardPropertyCollection");

  public static final TypeCodesJavaImpl UNKNOWN = new TypeCodesJavaImpl("*Unknown", "", ' ', "unknown", "*Unknown");

  public static final TypeCodesJavaImpl DATE = new TypeCodesJavaImpl("Date", "(java.util.Date) null", ' ', "datetime",
    true, "java.util.Date");

  private final String mName;

  private final char mJavaType;

  private final String mDefault;

  private final String mBestPegaName;

  private final char mMode;

  private final boolean mIsScalar;

  private TypeCodesPegaImpl mBestPegaType;

  private String mDeclaration = null;

  private List mValidConversions;

  private List mValidPegaEquivalent;

  private String mQualifiedJavaType;

  static
  {
    // Alternate names for java types - these should be in canonical format, lowercase.
    // If a mapping is not defined here or a valid Java type, void is returned
    oNameMap.put("float", DOUBLE);
    oNameMap.put("bool", BOOLEAN);
    oNameMap.put("page", CLIPBOARD_PAGE);
    oNameMap.put("property", CLIPBOARD_PROPERTY);
    oNameMap.put("activity", PUBLIC_API);
    oNameMap.put("byte", INT);
    oNameMap.put("short", INT);
    oNameMap.put("buildstream", OBJECT);
    oNameMap.put("streambuildertoolkit", STREAMBUILDER_TOOLS);
    oNameMap.put("com.lanritec.ibm.icu.math.bigdecimal", BIG_DECIMAL);

    // Initialize the valid type casting
    initializeValidPrimitiveCasting();

    // Add declarations for complex java types
    CLIPBOARD_PROPERTY_COLLECTION.mDeclaration = "com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection";

    DATE.mDeclaration = "java.util.Date";

    // Conversions are one-directional. STRING.addConversion(INT) does not make INT convert to
    // STRING, so each direction is listed separately.
    initializeValidJavaConversions();
    initializeValidPegaTypeForJava();

  }

  private static void initializeValidPrimitiveCasting()
  {
    oPrimitiveCodeGenMap.put("boolean", "booleanValue()");
    oPrimitiveCodeGenMap.put("byte", "byteValue()");
    oPrimitiveCodeGenMap.put("char", "charValue()");
    oPrimitiveCodeGenMap.put("double", "doubleValue()");
    oPrimitiveCodeGenMap.put("float", "floatValue()");
    oPrimitiveCodeGenMap.put("int", "intValue()");
    oPrimitiveCodeGenMap.put("long", "longValue()");
    oPrimitiveCodeGenMap.put("short", "shortValue()");
  }

  public static String getValidPrimitiveCasting(String aPrimitveType)
  {
    return oPrimitiveCodeGenMap.get(aPrimitveType);
  }

  private static void initializeValidJavaConversions()
  {
    BIG_DECIMAL.addConversion(INT);
    BIG_DECIMAL.addConversion(DOUBLE);
    BIG_DECIMAL.addConversion(STRING);

    BOOLEAN.addConversion(STRING);

    CHAR.addConversion(STRING);

    CLIPBOARD_PAGE.addConversion(STRING);
    CLIPBOARD_PAGE.addConversion(OBJECT);

    CLIPBOARD_PROPERTY.addConversion(STRING);
    CLIPBOARD_PROPERTY.addConversion(INT);
    CLIPBOARD_PROPERTY.addConversion(DOUBLE);
    CLIPBOARD_PROPERTY.addConversion(BOOLEAN);
    CLIPBOARD_PROPERTY.addConversion(BIG_DECIMAL);
    CLIPBOARD_PROPERTY.addConversion(OBJECT);
    CLIPBOARD_PROPERTY.addConversion(CLIPBOARD_PAGE);

    DOUBLE.addConversion(INT);
    DOUBLE.addConversion(BIG_DECIMAL);
    DOUBLE.addConversion(STRING);

    INT.addConversion(STRING);
    INT.addConversion(DOUBLE);
    INT.addConversion(BIG_DECIMAL);

    PUBLIC_API.addConversion(OBJECT);

    STRING.addConversion(CLIPBOARD_PAGE);
    STRING.addConversion(INT);

    STRING_BUFFER.addConversion(STRING);
  }

  private static void initializeValidPegaTypeForJava()
  {
    INT.addEquivalentPega(TypeCodesPegaImpl.INTEGER);
    DOUBLE.addEquivalentPega(TypeCodesPegaImpl.DOUBLE);
    CHAR.addEquivalentPega(TypeCodesPegaImpl.TEXT);
    LONG.addEquivalentPega(TypeCodesPegaImpl.LONG);
    DATE.addEquivalentPega(TypeCodesPegaImpl.DATE);
    DATE.addEquivalentPega(TypeCodesPegaImpl.DATETIME);

    STRING.addEquivalentPega(TypeCodesPegaImpl.TEXT);
    STRING.addEquivalentPega(TypeCodesPegaImpl.IDENTIFIER);
    STRING.addEquivalentPega(TypeCodesPegaImpl.PASSWORD);
    STRING.addEquivalentPega(TypeCodesPegaImpl.TEXTENCRYPTED);
    STRING.addEquivalentPega(TypeCodesPegaImpl.INTEGER);
    STRING.addEquivalentPega(TypeCodesPegaImpl.DATE);
    STRING.addEquivalentPega(TypeCodesPegaImpl.DATETIME);
    STRING.addEquivalentPega(TypeCodesPegaImpl.TIMEOFDAY);

    BOOLEAN.addEquivalentPega(TypeCodesPegaImpl.TRUEFALSE);

    CLIPBOARD_PAGE.addEquivalentPega(TypeCodesPegaImpl.INCLUDED_PAGE);
    CLIPBOARD_PAGE.addEquivalentPega(TypeCodesPegaImpl.TOPLEVEL_PAGE);
    CLIPBOARD_PAGE.addEquivalentPega(TypeCodesPegaImpl.DISTINCT_PAGE);
  }

  /**
   * Given a "type" name, get an existing TypeInfo.
   * @param aName the type of interest
   * @return the corresponding TypeInfo, will not be null
   */
  public static final TypeCodesJavaImpl getFromName(String aName)
  {
    TypeCodesJavaImpl value = (TypeCodesJavaImpl)oNameMap.get(aName);
    if (value == null)
    {
      // Try name in a canonical form
      String theName = StringUtils.toLowerCase(null, aName);
      // "java.util.date" is rewritten to "date", which is the key that the DATE constructor
      // registered.
      if ("java.util.date".equals(theName))
      {
        theName = "date";
      }
      // This is the second attempt, with the lowercased name. For example, "Double" misses on the
      // exact lookup and then hits "double".
      value = (TypeCodesJavaImpl)oNameMap.get(theName);
      if (value == null)
      {
        // Log this if we really got null, we can't afford to bring down the world.
        // Use void as a place holder when we get bad names. This should never happen...
        oLog.debug("unrecognized type name \"" + aName + "\", using void");
        // Unknown names fall back to VOID instead of null, so callers always get an instance. VOID
        // is not cached under the bad name, so a repeated miss logs again.
        value = VOID;
      }
      else
      {
        // Return the value and add an alternate key for the unknown type name
        oNameMap.put(aName, value);
      }
    }
    return value;
  }

  // Constructors:

  private TypeCodesJavaImpl(String aName, String aDefault, char aJavaType, String aBestPegaName, String qualifiedJavaType)
  {
    mName = aName;
    mDefault = aDefault;
    mJavaType = aJavaType;
    mBestPegaName = aBestPegaName;
    mBestPegaType = null;
    mIsScalar = false;
    mMode = '?';
    mQualifiedJavaType = qualifiedJavaType;
    // Registration happens at construction, so a name declared later with the same lowercase form
    // replaces an earlier entry.
    oNameMap.put(StringUtils.toLowerCase(null, mName), this);
  }

  private TypeCodesJavaImpl(String aName, String aDefault, char aJavaType, String aBestPegaName, boolean aScalar,
    String qualifiedJavaType)
  {
    mName = aName;
    mDefault = aDefault;
    mJavaType = aJavaType;
    mBestPegaName = aBestPegaName;
    mBestPegaType = null;
    mIsScalar = aScalar;
    mMode = 's';
    mQualifiedJavaType = qualifiedJavaType;
    oNameMap.put(StringUtils.toLowerCase(null, mName), this);
  }

  // Instance Methods:

  public final void addConversion(TypeCodesJavaImpl aToType)
  {
    // Self-conversion is never stored, because isValidConversion already returns true for
    // identity.
    if (this == aToType)
    {
      return;
    }
    if (mValidConversions == null)
    {
      mValidConversions = new ArrayList();
    }
    if (!mValidConversions.contains(aToType))
    {
      mValidConversions.add(aToType);
    }
  }

  public final void addEquivalentPega(TypeCodesPegaImpl aPegaType)
  {
    if (mValidPegaEquivalent == null)
    {
      mValidPegaEquivalent = new ArrayList();
    }
    if (!mValidPegaEquivalent.contains(aPegaType))
    {
      mValidPegaEquivalent.add(aPegaType);
    }
  }

  @Override
  public final String getName()
  {
    return mName;
  }

  /**
   * Gets the default value to use for our Java type.
   * @return the default value corresponding to the given type
   */
  public final String getDefault()
  {
    return mDefault;
  }

  public final String getQualifiedJavaType()
  {
    return mQualifiedJavaType;
  }

  public final char getJavaType()
  {
    return mJavaType;
  }

  public boolean isScalar()
  {
    return mIsScalar;
  }

  public boolean isSimpleScalar()
  {
    return (mIsScalar && this != OBJECT);
  }

  public final TypeCodesPegaImpl getPegaType()
  {
    // The Pega type is resolved lazily on first use, not at construction. This avoids depending on
    // TypeCodesPegaImpl being initialized during this class's static setup. If the lookup fails,
    // the result stays null and is retried on the next call.
    if (mBestPegaType == null)
    {
      mBestPegaType = TypeCodesPegaImpl.getFromName(mBestPegaName);
      if (mBestPegaType == null)
      {
        oLog.debug("Unable to map Pega type '" + mBestPegaName + "'");
      }
    }
    return mBestPegaType;
  }

  /**
   * Gets the declaration to use for our Java type.
   *
   * @return the code to declare a variable for the corresponding type
   */
  public final String getDeclaration()
  {
    if (mDeclaration == null)
    {
      return mName;
    }
    return mDeclaration;
  }

  public char getMode()
  {
    return mMode;
  }

  /**
   * Given two types to convert, can be converted
   * @param aToType the type to check
   * @return true if valid conversion otherwise false
   */
  public final boolean isValidConversion(TypeCodesJavaImpl aToType)
  {
    if (this == aToType)
    {
      return true;
    }
    if (mValidConversions == null)
    {
      return false;
    }
    return mValidConversions.contains(aToType);
  }

  /**
   * Checks if given pega type can be mapped to our java type
   * @param aPegaType the target pega type
   * @return true if can be mapped otherwise false
   */
  public final boolean isValidPegaType(TypeCodesPegaImpl aPegaType)
  {
    // The best Pega type is always accepted, even when it is not in the equivalent list. For
    // example, INT with "integer" accepts INTEGER.
    if (this.getPegaType() == aPegaType)
    {
      return true;
    }
    if (mValidPegaEquivalent == null)
    {
      return false;
    }
    return mValidPegaEquivalent.contains(aPegaType);
  }

  @Override
  public final String toString()
  {
    // This throws a NullPointerException if the best Pega name does not resolve, because
    // getPegaType returns null in that case.
    return "(Java " + mName + ", PropertyInfoType: " + mJavaType + ", PegaType: " + getPegaType().getName() + ")";
  }

  /**
   * Check if given types are valid promotions
   * @param givenTypes list of given types
   * @param aActualForm actual type
   * @param expectedTypes expected types
   * @return true if it is a valid convertion otherwise false
   */
  public final static boolean isJavaPromotionAllowed(List givenTypes, List aActualForm, List expectedTypes)
  {
    // This walks givenTypes by index, so expectedTypes and aActualForm must have at least as many
    // entries. Extra expected entries are ignored, and an empty givenTypes list returns true.
    int len = givenTypes.size();

    boolean convOkay = true;

    for (int i = 0; i < len; i++)
    {
      TypeCodesJavaImpl first = (TypeCodesJavaImpl)givenTypes.get(i);
      TypeCodesJavaImpl second = (TypeCodesJavaImpl)expectedTypes.get(i);
      boolean convAllowed = first.isValidConversion(second);
      if (!convAllowed)
      {
        // This is the one exception to the conversion table: when the expected type is
        // CLIPBOARD_PROPERTY, a given value whose form is a property reference is accepted
        // whatever its Java type.
        if (second == CLIPBOARD_PROPERTY)
        {
          // if the expected type is a property, a property reference form is accepted
          TypeCodesValueForm givenForm = (TypeCodesValueForm)aActualForm.get(i);
          if (givenForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
          {
            convAllowed = true;
          }
        }
      }
      convOkay = convAllowed;
      if (!convOkay)
      {
        break;
      }
    }
    return convOkay;
  }

  /**
   * Check if given types are valid promotions
   * @param givenTypes list of given types
   * @param expectedTypes expected types
   * @return true if it is a valid convertion otherwise false
   */
  public final static boolean isJavaPromotionAllowed(List givenTypes, List expectedTypes)
  {
    // The same length rules apply as in the three-list overload, but without the
    // property-reference exception.
    int len = givenTypes.size();

    boolean convOkay = true;

    for (int i = 0; i < len; i++)
    {
      TypeCodesJavaImpl first = (TypeCodesJavaImpl)givenTypes.get(i);
      TypeCodesJavaImpl second = (TypeCodesJavaImpl)expectedTypes.get(i);
      boolean convAllowed = first.isValidConversion(second);
      convOkay = convAllowed;
      if (!convOkay)
      {
        break;
      }
    }
    return convOkay;
  }

  /**
   * Verifies if this java type is one of numbers.
   * @return The corresponding is number or not.
   */
  public final boolean isNumberLike()
  {
    // CHAR and STRING are not numeric here, so they always get weight 4 against numeric types.
    return (this == INT || this == DOUBLE || this == BIG_DECIMAL || this == LONG);
  }

  /**
   * Calculates the conversion weightage between 2 numeric types when an automatic promotion is happening.
   * WEIGHT INDICATES THE DIFFICULTY OF CONVERTING A NUMBER OF TYPE B TO A.
   * For eg: Suppose we have Function and it's parameter as Double and we pass a parameter of Integer then a conversion happens.
   *
   * If the parameter passed is "Integer" then the weightage of converting integer to double is 3
   * "If the parameter passed is "BigDecimal" then the weightage of converting BigDecimal to double is 1
   *
   * @param aOriginalType
   * @param aConvertedType
   * @return int
   * @Return CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC (4) if both are non-numeric or if one of then is numeric. Code is written to get weightage closer to 0 because
   * java assumes numeric to numeric conversion is more likely than non-numeric to numeric or vice-versa.
   *
   * For eg: If method is called with (DOUBLE, BigDecimal)(Implies that BigDecimal is actual type and we are trying to find weightage of converting BigDecimal to Double) then
   * return value is 1. If method is called with (DOUBLE, String) then return value is 4;
   */
  public static int getConversionWeightage(TypeCodesJavaImpl aOriginalType, TypeCodesJavaImpl aConvertedType)
  {
    //If both are non-numeric
    if (!aOriginalType.isNumberLike() && !aConvertedType.isNumberLike())
    {
      //Both should be automatically casted or this method would not be called.
      return CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC;
    }
    // When exactly one side is numeric, the weight is 4.
    if (aOriginalType.isNumberLike() != aConvertedType.isNumberLike())
    {
      //One of them should be non numeric
      return CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC;
    }

    //Both are numeric
    if (aOriginalType == aConvertedType)
    {
      return 0;
    }

    // A lower weight means a preferred conversion. INT prefers LONG (1), then BIG_DECIMAL (2),
    // then DOUBLE (3). DOUBLE prefers BIG_DECIMAL (1), then LONG (2), then INT (3). Any numeric
    // pair not listed here returns 0.
    int conversionWeightage = 0;
    if (aOriginalType == INT)
    {
      if (aConvertedType == DOUBLE)
      {
        conversionWeightage = 3;
      }
      else if (aConvertedType == BIG_DECIMAL)
      {
        conversionWeightage = 2;
      }
      else if (aConvertedType == LONG)
      {
        conversionWeightage = 1;
      }
    }
    else if (aOriginalType == DOUBLE)
    {
      if (aConvertedType == INT)
      {
        conversionWeightage = 3;
      }
      else if (aConvertedType == BIG_DECIMAL)
      {
        conversionWeightage = 1;
      }
      else if (aConvertedType == LONG)
      {
        conversionWeightage = 2;
      }
    }
    else if (aOriginalType == BIG_DECIMAL)
    {
      if (aConvertedType == INT)
      {
        conversionWeightage = 3;
      }
      else if (aConvertedType == DOUBLE)
      {
        conversionWeightage = 1;
      }
      else if (aConvertedType == LONG)
      {
        conversionWeightage = 2;
      }
    }
    else if (aOriginalType == LONG)
    {
      if (aConvertedType == INT)
      {
        conversionWeightage = 3;
      }
      else if (aConvertedType == BIG_DECIMAL)
      {
        conversionWeightage = 1;
      }
      else if (aConvertedType == DOUBLE)
      {
        conversionWeightage = 2;
      }
    }

    return conversionWeightage;
  }

  /**
   * Used for testing type casting (Avoid removing from this class)
   * @param args
   */
  public static void main(String[] args)
  {
    // This prints every key, including alias keys, so the same instance can appear more than once.
    // Order follows HashMap iteration and is unspecified.
    Set names = oNameMap.keySet();
    Iterator itr = names.iterator();
    while (itr.hasNext())
    {
      String oneName = (String)itr.next();
      TypeCodesJavaImpl oneInstance = (TypeCodesJavaImpl)oNameMap.get(oneName);
      System.out.println(oneInstance.toString());
    }
  }
}
