package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>List of all known Pega data types information.</p>
 */
public class TypeCodesPega
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";    
  public static final String VERSION = ModuleVersion.register("$Id: TypeCodesPega.java,v 1.18 2006/04/26 21:10:38 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(TypeCodesPega.class);

  /** Codes for all known types */
  private static final int MAX_TYPES_SUPPORTED = 36;
  /**
   * Must stay declared before the type constants: static initializers run in text order, so each
   * constructor below already counts on this field and the two arrays existing when it registers
   * itself.
   */
  private static int gMaxTypesUsed = 0;
  // For looking up property info type codes
  private static final char[]          gPropertyInfoCodes = new char[MAX_TYPES_SUPPORTED];
  // Corresponding ordered type codes
  private static final TypeCodesPega[] gTypeCodes = new TypeCodesPega[MAX_TYPES_SUPPORTED];

  /** For looking up names quickly */
  private static final Map oNameMap = new HashMap(108);

  /**
   * Each constant registers itself from its constructor, so declaration order is lookup order; the
   * first instance declared with a given property info code is the one getFromPropertyInfoType
   * returns.
   */
  public static final TypeCodesPega UNKNOWN = new TypeCodesPega(
  "unknown",
  '?', "PropertyInfo.TYPE_UNKNOWN", "object");
  /**
   * FREEFORM is the only type allowed to claim the ' ' code; the internal types below that also
   * pass ' ' are skipped by putPropertyInfoMapping.
   */
  public static final TypeCodesPega FREEFORM = new TypeCodesPega(
  "freeform",
  ' ', "PropertyInfo.TYPE_FREEFORM", "string");
  public static final TypeCodesPega TEXT = new TypeCodesPega(
  "text",
  'T', "PropertyInfo.TYPE_TEXT", "string");
  public static final TypeCodesPega IDENTIFIER = new TypeCodesPega(
  "identifier",
  'I', "PropertyInfo.TYPE_IDENTIFIER", "string");
  public static final TypeCodesPega IDSTRING = new TypeCodesPega(
  "idstring",
  'i',   "PropertyInfo.TYPE_IDSTRING", "string");
  public static final TypeCodesPega PASSWORD = new TypeCodesPega(
  "password",
  'P',   "PropertyInfo.TYPE_PASSWORD", "string");
  public static final TypeCodesPega DATETIME = new TypeCodesPega(
  "datetime",
  'M',   "PropertyInfo.TYPE_DATETIME", "bigdecimal");
  public static final TypeCodesPega DATE = new TypeCodesPega(
  "date",
  'D',       "PropertyInfo.TYPE_DATE",     "bigdecimal");
  public static final TypeCodesPega TIMEOFDAY = new TypeCodesPega(
  "timeofday",
  'C',  "PropertyInfo.TYPE_TIMEOFDAY", "bigdecimal");
  public static final TypeCodesPega TRUEFALSE = new TypeCodesPega(
  "truefalse",
  'S',  "PropertyInfo.TYPE_TRUEFALSE", "boolean");
  public static final TypeCodesPega INTEGER = new TypeCodesPega(
  "integer",
  'N',    "PropertyInfo.TYPE_INTEGER", "int");
  public static final TypeCodesPega DECIMAL = new TypeCodesPega(
  "decimal",
  'R',    "PropertyInfo.TYPE_DECIMAL", "bigdecimal");
  public static final TypeCodesPega DOUBLE = new TypeCodesPega(
  "double",
  'E',     "PropertyInfo.TYPE_DOUBLE", "double");
  public static final TypeCodesPega AMOUNT = new TypeCodesPega(
  "amount",
  'A',     "PropertyInfo.TYPE_AMOUNT", "string");
  // Pega Page types
  public static final TypeCodesPega TOPLEVEL_PAGE = new TypeCodesPega(
  "toplevelpage",
  '|',  "PropertyInfo.TYPE_TOPLEVEL_PAGE", "clipboardpage");
  public static final TypeCodesPega INCLUDED_PAGE = new TypeCodesPega(
  "includedpage",
  '*',  "PropertyInfo.TYPE_INCLUDED_PAGE", "clipboardpage");
  public static final TypeCodesPega DISTINCT_PAGE = new TypeCodesPega(
  "distinctpage",
  '!',  "PropertyInfo.TYPE_DISTINCT_PAGE", "clipboardpage");
  // Types with a java.lang.Object representation
  public static final TypeCodesPega JAVA_OBJECT = new TypeCodesPega(
  "javaobject",
  'j', "PropertyInfo.TYPE_JAVAOBJECT", "object");
  public static final TypeCodesPega JAVABEAN = new TypeCodesPega(
  "javabean",
  'J',   "PropertyInfo.TYPE_JAVABEAN", "object");
  // Internal types, not mapped from any property info type code
  public static final TypeCodesPega STRING_BUFFER = new TypeCodesPega(
  "StringBuffer",
  ' ', "' '", "stringbuffer");
  /**
   * Internal types pass ' ' as their property info code, so they can be found by name but never by
   * property info code.
   */
  public static final TypeCodesPega CLIPBOARD_PROPERTY = new TypeCodesPega(
  "ClipboardProperty",
  ' ', "' '", "clipboardproperty");
  public static final TypeCodesPega PUBLIC_API = new TypeCodesPega(
  "PublicAPI",
  ' ', "' '", "publicapi");
  public static final TypeCodesPega LONG = new TypeCodesPega(
  "long",
  ' ', "' '", "long");
  public static final TypeCodesPega CLIPBOARD_PROPERTY_COLLECTION = new TypeCodesPega(
  "ClipboardPropertyCollection",
  ' ', "' '", "clipboardpropertycollection");
  
  static {
    // Aliases are added after every constant is built, so they point at live instances; keys must
    // be lower case because getFromName retries lookups in lower case.
    oNameMap.put("number",    INTEGER);
    oNameMap.put("trueorfalse", TRUEFALSE);
    oNameMap.put("bool",      TRUEFALSE);
    oNameMap.put("boolean",   TRUEFALSE);
    oNameMap.put("page",      INCLUDED_PAGE);
    oNameMap.put("property",  CLIPBOARD_PROPERTY);
    oNameMap.put("byte",      INTEGER);
    oNameMap.put("short",     INTEGER);

    // Alternate names
    oNameMap.put("clipboardpage",           INCLUDED_PAGE);
    oNameMap.put("clipboardproperty",       CLIPBOARD_PROPERTY);
    oNameMap.put("string",      TEXT);
    oNameMap.put("yesorno",     TRUEFALSE);

    // 'B' property info code is also treated as true/false
    putPropertyInfoMapping('B', TRUEFALSE);
    // Must run last, once every constant and alias exists, since the conversion setup looks types
    // up by instance and name.
    TranslatorUtil.initializeValidPegaConversions();
  }

  /** map these to a type code */
  static private final void putPropertyInfoMapping(
    char aRulesType, TypeCodesPega aInstance
  )
  {
    // Map from "none or freeform" is only allowed "freeform"
    if (aRulesType==' ' && !(aInstance.mName.equals("freeform"))) {
      // Ignoring rather than failing keeps the internal types, which all pass ' ', from taking
      // over the freeform slot.
      return;
    }

    // Already there -- presume consistancy
    for (int idx = 0; idx < gMaxTypesUsed; idx++) {
      if (aRulesType == gPropertyInfoCodes[idx]) {
        // The first mapping for a code wins, so the later 'B' mapping to TRUEFALSE is added only
        // if no constant has claimed 'B'.
        return;
      }
    }

    // Extend
    if (gMaxTypesUsed >= MAX_TYPES_SUPPORTED) {
      // Adding a type with a new property info code past 36 entries fails class initialization;
      // raise MAX_TYPES_SUPPORTED along with it.
      throw new PRRuntimeError("too many entries in TypeCodesPega, increase MAX_TYPES_SUPPORTED");
    }
    gPropertyInfoCodes[gMaxTypesUsed] = aRulesType;
    gTypeCodes[gMaxTypesUsed] = aInstance;
    gMaxTypesUsed++;
  }


  /** Given a property info type code, return the type code */
  public final static TypeCodesPega getFromPropertyInfoType(char aInfoType)
  {
    // Linear scan over at most MAX_TYPES_SUPPORTED entries.
    for (int idx = 0; idx < gMaxTypesUsed; idx++) {
      if (aInfoType == gPropertyInfoCodes[idx]) {
        return gTypeCodes[idx];
      }
    }
    
    // The Throwable is only there so the log shows which caller passed the unmapped code; no
    // exception is thrown and UNKNOWN is returned.
    Throwable throwable = new Throwable();
    throwable.fillInStackTrace();
    
    oLog.error("No code corresponding to \'" + aInfoType + "\'", throwable);
    return UNKNOWN;
  }


  /** Get the type with the given name */
  public final static synchronized TypeCodesPega getFromName(String aName)
  {
    // Exact-case lookup first; names that miss are retried in lower case and, when found, cached
    // under their original spelling, e.g. "Text" after its first use.
    TypeCodesPega value = (TypeCodesPega)oNameMap.get(aName);
    if (value==null) {
      // Names are stored in lower case, so retry with a lower case name
      String theName = StringUtils.toLowerCase(null, aName);
      value = (TypeCodesPega)oNameMap.get(theName);
      if (value == null) {
        // Default to java.lang.Object
        oLog.error("unrecognized type name \"" + aName + "\", using JavaObject");
        // An unknown name logs an error and falls back to JAVA_OBJECT, not UNKNOWN, so callers
        // never get null.
        value = JAVA_OBJECT;
      } else {
        // repeated effort isn't needed
oNameMap.put(aName, value);
      }
    }
    return value;
  }

  /** String name of this type */
  private final String  mName;
  /** The character used to represent this type -- from PropertyInfo */
  private final char    mRulesType;
  private final String  mRulesTypeName;
  // Name used to lazily look up the Java type
  private final String  mBestJavaName;
  /**
   * Resolved on first getJavaType call, because the Java types may not exist yet while these
   * constants are being built.
   */
  private TypeCodesJava mBestJavaType;    
  /** List of valid type codes we can transform to (or null) */
  private List          mValidConversions;
  /** List of valid type codes we can operate with */
  private Map/*<TypeCodesPega,TypeOperations.Permitted[]>*/ mValidOperations;

  /** Construct temporarily */
  private TypeCodesPega()
  {
    mName = null;
    mRulesType = '?';
    mRulesTypeName = "PropertyInfo.TYPE_UNKNOWN";
    mBestJavaName = "Object";
    mBestJavaType = null;
    mValidOperations = null;
  }
  /** Constructor */
  private TypeCodesPega(
    String aName,
    char   aRulesType,
    String aRulesTypeName,
    String aBestJavaName
  )
  {
    mName        = aName;
    mRulesType   = aRulesType;
    mRulesTypeName = aRulesTypeName;
    mBestJavaName = aBestJavaName;
    // This may be null until all types are defined
    mBestJavaType = null;
    // Now register for find-by-type lookup
    putPropertyInfoMapping(mRulesType, this);
    // and find-it-by-name lookup (we store in lower case)
    oNameMap.put(StringUtils.toLowerCase(null,mName), this);
    // And default for operations is to know nothing about operations
    mValidOperations = null;
  }
  /** Dump type info (using getJavaType, may cause validation) */
  public final String toString()
  {
StringBuffer sb = StringBufferFactory.acquire(256);

    sb.append("(Pega ");
    sb.append(mName);
    sb.append(", PropertyInfoType: ");
    sb.append(mRulesType);
    sb.append(", JavaType: ");
    sb.append(getJavaType().getName());
    sb.append(")");
// Copies the text out before the buffer goes back to the factory, since the buffer may be reused
// after release.
String retVal = sb.substring(0,sb.length());
StringBufferFactory.release(sb);
    return retVal;
  }

  public final void addConversion (TypeCodesPega aToType)
  {
    // Identity conversion is always allowed by isValidConversion, so it is not stored.
    if (this == aToType) {
      // Implicitly supported, don't register
      return;
    }
    if (mValidConversions == null) {
      mValidConversions = new ArrayList();
    }
    if (!mValidConversions.contains(aToType)) {
      mValidConversions.add(aToType);
    }
  }

  /**
   * aOpType indexes a five-slot array, so it must be 0 to 4, or an ArrayIndexOutOfBoundsException
   * is thrown. The first registration for a pair wins, and later ones are only logged.
   */
  public final void addOperation (
    TypeCodesPega aWithType,
    int aOpType,
    TypeOperations.Permitted aInfo
  )
  {
    if (mValidOperations == null) {
      mValidOperations = new HashMap();
    }
    boolean mustInsert = false;
    TypeOperations.Permitted[] theOps = (TypeOperations.Permitted[])
        mValidOperations.get(aWithType);
    if (theOps == null) {
      theOps = new TypeOperations.Permitted[5];
      for (int idx = 0; idx < 5; idx++) {
        theOps[idx] = null;
      }
      mustInsert = true;
    }
    if (theOps[aOpType] == null) {
      theOps[aOpType] = aInfo;
    } else {
      if (oLog.isInfoEnabled()) {
        oLog.info(
          "Duplicate operation information specified for " +
          getName() + " (" + aOpType + ") " +
          aWithType.getName()
        );
      }
    }
    if (mustInsert) {
      mValidOperations.put(aWithType, theOps);
    }
  }

  /** Return the information about how this type interacts with another
   */
  public final TypeOperations.Permitted getOperation(
    TypeCodesPega aWithType, int aOpType)
  {
    TypeOperations.Permitted[] theOps = null;

    if (mValidOperations != null) {
      theOps = (TypeOperations.Permitted[])mValidOperations.get(aWithType);
    }
    // Defaults apply only when no operations at all are registered against aWithType. Once any
    // operation is registered for the pair, unregistered slots return null with no fallback.
    if (theOps == null) {

      // No registered operations: fall back to string-based defaults

      if (aOpType == 0) {
        // Op 0 allows string concatenation if either side is string-like.
        if (this.isStringLike() || aWithType.isStringLike()) {
          return TypeOperations.OK_STRING_CONCAT;
        }
      } else if (aOpType == 3) {
        // If one or the other is a string, we know what to do.
        if (this.isStringLike()) {
          // For op 3 the string side may be either operand; e.g. TEXT with INTEGER and INTEGER
          // with TEXT both give OK_STRING_TO_NUMBER.
          if (aWithType.isStringLike()) {
            return TypeOperations.OK_COMPARE_STRING;
          } else if (aWithType.isNumberLike()) {
            return TypeOperations.OK_STRING_TO_NUMBER;
          } else if (aWithType.isDateOrTimeLike()) {
            return TypeOperations.OK_STRING_TO_DATE;
          } else if (aWithType == TRUEFALSE) {
            return TypeOperations.OK_STRING_TO_BOOLEAN;
          }
        } else if (aWithType.isStringLike()) {
          if (this.isNumberLike()) {
            return TypeOperations.OK_STRING_TO_NUMBER;
          } else if (this.isDateOrTimeLike()) {
            return TypeOperations.OK_STRING_TO_DATE;
          } else if (this == TRUEFALSE) {
            return TypeOperations.OK_STRING_TO_BOOLEAN;
          }
        }

      } else if (aOpType == 4) {
        // Op 4 has a default only when both sides are string-like.
        if (this.isStringLike()) {
          if (aWithType.isStringLike()) {
            return TypeOperations.OK_COMPARE_STRING;
          }
        }
      }

      return null;
    } else {
      return theOps[aOpType];
    }
  }

  public final String getName()
  {
    return mName;
  }

  public final char getRulesType()
  {
    return mRulesType;
  }

  public final String getPropertyInfoName()
  {
    return mRulesTypeName;
  }

  /** Lazy evaluation eliminates problem of chicken/egg processing since
   * there is a two-way mapping between Pega and Java types.
   */
  public final TypeCodesJava getJavaType()
  {
    if (mBestJavaType ==  null) {
      mBestJavaType = TypeCodesJava.getFromName(mBestJavaName);
      // A failed mapping leaves the field null, so every later call retries the lookup and logs
      // the error again.
      if (mBestJavaType == null) {
        oLog.error("Unable to map Java type '" + mBestJavaName + "'");
      }
    }
    return mBestJavaType;
  }

  /** Does this type behave as if it was a string type? */
  public final boolean isStringLike()
  {
    return
      this == TypeCodesPega.FREEFORM         ||
      this == TypeCodesPega.TEXT             ||
      this == TypeCodesPega.IDENTIFIER       ||
      this == TypeCodesPega.IDSTRING         ||
      this == TypeCodesPega.PASSWORD         ||
      this == TypeCodesPega.STRING_BUFFER;
  }

  /** Does this type behave as if it was a Pega Page type? */
  public final boolean isPageLike()
  {
    return (this == TypeCodesPega.TOPLEVEL_PAGE ||
            this == TypeCodesPega.INCLUDED_PAGE ||
            this == TypeCodesPega.DISTINCT_PAGE);
  }

  /** Does this type behave as if it was a Pega Date or Time type? */
  public final boolean isDateOrTimeLike()
  {
    return
      (this == TypeCodesPega.DATE      ||
       this == TypeCodesPega.DATETIME  ||
       this == TypeCodesPega.TIMEOFDAY);
  }

  /** Does this type behave as if it was a Pega Number type? */
  public final boolean isNumberLike()
  {
    return
      (this == TypeCodesPega.INTEGER ||
       this == TypeCodesPega.DOUBLE  ||
       this == TypeCodesPega.DECIMAL ||
       this == TypeCodesPega.AMOUNT ||
       this == TypeCodesPega.LONG);
  }

  /** Is this a valid type for the conversion indicated? */
  public final boolean isValidConversion(TypeCodesPega aToType)
  {
    if (this == aToType) {
      return true;
    }
    // Unknown types are allowed to convert either way
    if (this == UNKNOWN || aToType == UNKNOWN) {
      return true;
    }
    if (mValidConversions == null) {
      return false;
    }
    return mValidConversions.contains(aToType);
  }


  /**
   * Return true if every property reference argument can be converted
   * to its expected type.
   */
  public final static boolean isPegaPromotionAllowed(
    List                  givenTypes, // List<TypeCodesPega>
    List									aActualForm,
    List                  expectedTypes  // List<TypeCodesPega>
  )
  {
    // All three lists are read by the same index and must be at least as long as givenTypes. Only
    // property references are checked, and other forms leave the previous result unchanged. The
    // loop stops at the first failure, and empty lists give true.
    int len = givenTypes.size();
    boolean convAllowed = true;
    for (int i = 0; i < len; i++) {
      // Only if a property reference do we want to allow type-conversion
      TypeCodesValueForm givenForm = (TypeCodesValueForm)aActualForm.get(i);
      if (givenForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
        TypeCodesPega  first =
            (TypeCodesPega)givenTypes.get(i);

        TypeCodesPega  second =
            (TypeCodesPega)expectedTypes.get(i);

        convAllowed = first.isValidConversion(second);
      }

      if (!convAllowed) {
        //break out of the loop
        break;
      }
    }
    return convAllowed;
  }
}
