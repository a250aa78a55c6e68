package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeCodesPegaImpl implements TypeCodesPega
{
  /**
   * The version string is registered only for its side effect at class load time.
   */
  private final static String VERSION = ModuleVersion.register("$Id: TypeCodesPegaImpl.java 202856 2016-07-11 18:24:30Z builduser $");
  private final static LogHelper oLog = new LogHelper(TypeCodesPegaImpl.class);

  /**
   * Only codes other than blank take a slot. The constants plus the 'B' alias fill 21 of the 36
   * slots, and going past 36 throws from putPropertyInfoMapping during class initialization.
   */
  private static final int MAX_TYPES_SUPPORTED    = 36;
  private static       int gMaxTypesUsed          = 0;
  private final static char[] gPropertyInfoCodes  = new char[MAX_TYPES_SUPPORTED];
  private final static TypeCodesPegaImpl[] gTypeCodes = new TypeCodesPegaImpl[MAX_TYPES_SUPPORTED];

  /**
   * This map and the two arrays above must be declared before the type constants, because each
   * constructor writes into them. Static fields initialize in textual order, so moving this line
   * below the constants would leave it null when they are constructed.
   */
  private final static Map oNameMap = new HashMap(108); // maps type names to values
  public final static TypeCodesPegaImpl UNKNOWN      = new TypeCodesPegaImpl ("unknown", '?', "PropertyInfo.TYPE_UNKNOWN", "object");
  public final static TypeCodesPegaImpl FREEFORM     = new TypeCodesPegaImpl ("freeform", ' ', "PropertyInfo.TYPE_FREEFORM", "string");
  public final static TypeCodesPegaImpl TEXT         = new TypeCodesPegaImpl ("text", 'T', "PropertyInfo.TYPE_TEXT", "string");
  public final static TypeCodesPegaImpl IDENTIFIER   = new TypeCodesPegaImpl ("identifier", 'I', "PropertyInfo.TYPE_IDENTIFIER", "string");
  public final static TypeCodesPegaImpl IDSTRING     = new TypeCodesPegaImpl ("idstring", 'i', "PropertyInfo.TYPE_IDSTRING", "string");
  public final static TypeCodesPegaImpl PASSWORD     = new TypeCodesPegaImpl ("password", 'P', "PropertyInfo.TYPE_PASSWORD", "string");
  public final static TypeCodesPegaImpl TEXTENCRYPTED= new TypeCodesPegaImpl ("textencrypted", 'H', "PropertyInfo.TYPE_TEXTENCRYPTED", "string");
  public final static TypeCodesPegaImpl DATETIME     = new TypeCodesPegaImpl ("datetime", 'M', "PropertyInfo.TYPE_DATETIME", "bigdecimal");
  public final static TypeCodesPegaImpl DATE         = new TypeCodesPegaImpl ("date", 'D', "PropertyInfo.TYPE_DATE", "bigdecimal");
  public final static TypeCodesPegaImpl TIMEOFDAY    = new TypeCodesPegaImpl ("timeofday", 'C', "PropertyInfo.TYPE_TIMEOFDAY", "bigdecimal");
  public final static TypeCodesPegaImpl TRUEFALSE    = new TypeCodesPegaImpl ("truefalse", 'S', "PropertyInfo.TYPE_TRUEFALSE", "boolean");
  public final static TypeCodesPegaImpl INTEGER      = new TypeCodesPegaImpl ("integer", 'N', "PropertyInfo.TYPE_INTEGER", "int");
  public final static TypeCodesPegaImpl DECIMAL      = new TypeCodesPegaImpl ("decimal", 'R', "PropertyInfo.TYPE_DECIMAL", "bigdecimal");
  public final static TypeCodesPegaImpl DOUBLE       = new TypeCodesPegaImpl ("double", 'E', "PropertyInfo.TYPE_DOUBLE", "double");
  public final static TypeCodesPegaImpl AMOUNT       = new TypeCodesPegaImpl ("amount", 'A', "PropertyInfo.TYPE_AMOUNT", "string");
  public final static TypeCodesPegaImpl TOPLEVEL_PAGE= new TypeCodesPegaImpl ("toplevelpage", '|', "PropertyInfo.TYPE_TOPLEVEL_PAGE", "clipboardpage");
  public final static TypeCodesPegaImpl INCLUDED_PAGE= new TypeCodesPegaImpl ("includedpage", '*', "PropertyInfo.TYPE_INCLUDED_PAGE", "clipboardpage");
  public final static TypeCodesPegaImpl DISTINCT_PAGE= new TypeCodesPegaImpl ("distinctpage", '!', "PropertyInfo.TYPE_DISTINCT_PAGE", "clipboardpage");
  public final static TypeCodesPegaImpl JAVA_OBJECT  = new TypeCodesPegaImpl ("javaobject", 'j', "PropertyInfo.TYPE_JAVAOBJECT", "object");
  public final static TypeCodesPegaImpl JAVABEAN     = new TypeCodesPegaImpl ("javabean", 'J',  "PropertyInfo.TYPE_JAVABEAN", "object");
  public final static TypeCodesPegaImpl STRING_BUFFER= new TypeCodesPegaImpl ("StringBuffer", ' ', "' '", "stringbuffer"); // Java native!!
  public final static TypeCodesPegaImpl CLIPBOARD_PROPERTY = new TypeCodesPegaImpl ("ClipboardProperty", ' ', "' '", "clipboardproperty"); // Pega native!!
  public final static TypeCodesPegaImpl PUBLIC_API   = new TypeCodesPegaImpl ("PublicAPI", ' ', "' '", "publicapi");
  public final static TypeCodesPegaImpl LONG         = new TypeCodesPegaImpl ("long", ' ', "' '", "long");             // Java native!!
  public final static TypeCodesPegaImpl CLIPBOARD_PROPERTY_COLLECTION = new TypeCodesPegaImpl ("ClipboardPropertyCollection", ' ', "' '", "clipboardpropertycollection"); // Pega native!!
  static
  {  // additional names that map onto the types above
     // Aliases are looked up exactly as written here. Lowercase aliases also match any casing
     // through the fallback in getFromName, but "Page List" matches only with that exact spelling.
     oNameMap.put ("number",   INTEGER);  // alias
     oNameMap.put ("trueorfalse",TRUEFALSE);  // alias
     oNameMap.put ("bool",     TRUEFALSE);  // alias
     oNameMap.put ("boolean",  TRUEFALSE);  // alias
     oNameMap.put ("page",     INCLUDED_PAGE); // alias
     oNameMap.put ("property", CLIPBOARD_PROPERTY); // alias
     oNameMap.put ("Page List",CLIPBOARD_PROPERTY); // alias
     oNameMap.put ("byte", INTEGER);  // alias (no separate 'Byte' type)
     oNameMap.put ("short", INTEGER);  // alias (no separate 'Short' type)
     oNameMap.put ("clipboardpage", INCLUDED_PAGE); // alias
     oNameMap.put ("clipboardproperty", CLIPBOARD_PROPERTY); // alias
     oNameMap.put ("string", TEXT); // alias
     oNameMap.put ("yesorno", TRUEFALSE); // alias
     
     // This adds a second code for TRUEFALSE. getRulesType() still returns 'S', so 'B' works only
     // on lookup.
     putPropertyInfoMapping ('B', TRUEFALSE); // yes/no property code
     // This must run after every constant exists. Declaring a new constant below this static block
     // would leave it null when the conversions are built.
     initializeValidPegaConversions();
  }

  // registers the implicit promotions allowed between Pega types
  private static void initializeValidPegaConversions()
  {
    INTEGER.addConversion(TRUEFALSE);
    INTEGER.addConversion(DATETIME);
    INTEGER.addConversion(DATE);
    INTEGER.addConversion(TIMEOFDAY);
    INTEGER.addConversion(INTEGER);
    INTEGER.addConversion(DECIMAL);
    INTEGER.addConversion(DOUBLE);
    INTEGER.addConversion(FREEFORM);
    INTEGER.addConversion(TEXT);
    INTEGER.addConversion(IDENTIFIER);
    INTEGER.addConversion(IDSTRING);
    INTEGER.addConversion(PASSWORD);
    INTEGER.addConversion(TEXTENCRYPTED);
    INTEGER.addConversion(AMOUNT);
    
    DECIMAL.addConversion(DATETIME);
    DECIMAL.addConversion(DATE);
    DECIMAL.addConversion(TIMEOFDAY);
    DECIMAL.addConversion(INTEGER);
    DECIMAL.addConversion(DECIMAL);
    DECIMAL.addConversion(DOUBLE);
    DECIMAL.addConversion(TRUEFALSE);
    DECIMAL.addConversion(FREEFORM);
    DECIMAL.addConversion(TEXT);
    DECIMAL.addConversion(IDENTIFIER);
    DECIMAL.addConversion(IDSTRING);
    DECIMAL.addConversion(PASSWORD);
    DECIMAL.addConversion(TEXTENCRYPTED);
    DECIMAL.addConversion(AMOUNT);
    
    DOUBLE.addConversion(DATETIME);
    DOUBLE.addConversion(DATE);
    DOUBLE.addConversion(TIMEOFDAY);
    DOUBLE.addConversion(INTEGER);
    DOUBLE.addConversion(DECIMAL);
    DOUBLE.addConversion(DOUBLE);
    DOUBLE.addConversion(TRUEFALSE);
    DOUBLE.addConversion(FREEFORM);
    DOUBLE.addConversion(TEXT);
    DOUBLE.addConversion(IDENTIFIER);
    DOUBLE.addConversion(IDSTRING);
    DOUBLE.addConversion(PASSWORD);
    DOUBLE.addConversion(TEXTENCRYPTED);
    DOUBLE.addConversion(AMOUNT);
    
    AMOUNT.addConversion(DATETIME);
    AMOUNT.addConversion(DATE);
    AMOUNT.addConversion(TIMEOFDAY);
    AMOUNT.addConversion(INTEGER);
    AMOUNT.addConversion(DECIMAL);
    AMOUNT.addConversion(DOUBLE);
    AMOUNT.addConversion(FREEFORM);
    AMOUNT.addConversion(TEXT);
    AMOUNT.addConversion(IDENTIFIER);
    AMOUNT.addConversion(IDSTRING);
    AMOUNT.addConversion(PASSWORD);
    AMOUNT.addConversion(TEXTENCRYPTED);
 
    DATETIME.addConversion(DATE);
    DATETIME.addConversion(TIMEOFDAY);
    DATETIME.addConversion(INTEGER);
    DATETIME.addConversion(DECIMAL);
    DATETIME.addConversion(DOUBLE);
    DATETIME.addConversion(FREEFORM);
    DATETIME.addConversion(TEXT);
    DATETIME.addConversion(IDENTIFIER);
    DATETIME.addConversion(IDSTRING);
    DATETIME.addConversion(PASSWORD);
    DATETIME.addConversion(TEXTENCRYPTED);
    
    DATE.addConversion(DATETIME);
    DATE.addConversion(DATE);
    DATE.addConversion(INTEGER);
    DATE.addConversion(DECIMAL);
    DATE.addConversion(DOUBLE);
    DATE.addConversion(FREEFORM);
    DATE.addConversion(TEXT);
    DATE.addConversion(IDENTIFIER);
    DATE.addConversion(IDSTRING);
    DATE.addConversion(PASSWORD);
    DATE.addConversion(TEXTENCRYPTED);
    
    TIMEOFDAY.addConversion(DATETIME);
    TIMEOFDAY.addConversion(TIMEOFDAY);
    TIMEOFDAY.addConversion(INTEGER);
    TIMEOFDAY.addConversion(DECIMAL);
    TIMEOFDAY.addConversion(DOUBLE);
    TIMEOFDAY.addConversion(FREEFORM);
    TIMEOFDAY.addConversion(TEXT);
    TIMEOFDAY.addConversion(IDENTIFIER);
    TIMEOFDAY.addConversion(IDSTRING);
    TIMEOFDAY.addConversion(PASSWORD);
    TIMEOFDAY.addConversion(TEXTENCRYPTED);
    
    TRUEFALSE.addConversion(TRUEFALSE);
    TRUEFALSE.addConversion(FREEFORM);
    TRUEFALSE.addConversion(TEXT);
    TRUEFALSE.addConversion(IDENTIFIER);
    TRUEFALSE.addConversion(IDSTRING);
    TRUEFALSE.addConversion(PASSWORD);
    TRUEFALSE.addConversion(TEXTENCRYPTED);
    
    FREEFORM.addConversion(DATETIME);
    FREEFORM.addConversion(DATE);
    FREEFORM.addConversion(TIMEOFDAY);
    FREEFORM.addConversion(INTEGER);
    FREEFORM.addConversion(DECIMAL);
    FREEFORM.addConversion(DOUBLE);
    FREEFORM.addConversion(TRUEFALSE);
    FREEFORM.addConversion(FREEFORM);
    FREEFORM.addConversion(TEXT);
    FREEFORM.addConversion(IDENTIFIER);
    FREEFORM.addConversion(IDSTRING);
    FREEFORM.addConversion(PASSWORD);
    FREEFORM.addConversion(TEXTENCRYPTED);

    TEXT.addConversion(DATETIME);
    TEXT.addConversion(DATE);
    TEXT.addConversion(TIMEOFDAY);
    TEXT.addConversion(INTEGER);
    TEXT.addConversion(DECIMAL);
    TEXT.addConversion(DOUBLE);
    TEXT.addConversion(TRUEFALSE);
    TEXT.addConversion(FREEFORM);
    TEXT.addConversion(TEXT);
    TEXT.addConversion(IDENTIFIER);
    TEXT.addConversion(IDSTRING);
    TEXT.addConversion(PASSWORD);
    TEXT.addConversion(TEXTENCRYPTED);
    TEXT.addConversion(STRING_BUFFER);
    TEXT.addConversion(JAVA_OBJECT);
    TEXT.addConversion(INCLUDED_PAGE);

    IDENTIFIER.addConversion(DATETIME);
    IDENTIFIER.addConversion(DATE);
    IDENTIFIER.addConversion(TIMEOFDAY);
    IDENTIFIER.addConversion(INTEGER);
    IDENTIFIER.addConversion(DECIMAL);
    IDENTIFIER.addConversion(DOUBLE);
    IDENTIFIER.addConversion(TRUEFALSE);
    IDENTIFIER.addConversion(FREEFORM);
    IDENTIFIER.addConversion(TEXT);
    IDENTIFIER.addConversion(IDENTIFIER);
    IDENTIFIER.addConversion(IDSTRING);
    IDENTIFIER.addConversion(PASSWORD);
    IDENTIFIER.addConversion(TEXTENCRYPTED);
    
    IDSTRING.addConversion(DATETIME);
    IDSTRING.addConversion(DATE);
    IDSTRING.addConversion(TIMEOFDAY);
    IDSTRING.addConversion(INTEGER);
    IDSTRING.addConversion(DECIMAL);
    IDSTRING.addConversion(DOUBLE);
    IDSTRING.addConversion(TRUEFALSE);
    IDSTRING.addConversion(FREEFORM);
    IDSTRING.addConversion(TEXT);
    IDSTRING.addConversion(IDENTIFIER);
    IDSTRING.addConversion(IDSTRING);
    IDSTRING.addConversion(PASSWORD);
    IDSTRING.addConversion(TEXTENCRYPTED);
    
    PASSWORD.addConversion(FREEFORM);
    PASSWORD.addConversion(TEXT);
    PASSWORD.addConversion(IDENTIFIER);
    PASSWORD.addConversion(IDSTRING);
    PASSWORD.addConversion(PASSWORD);
    PASSWORD.addConversion(TEXTENCRYPTED);
    
    STRING_BUFFER.addConversion(TEXT);
    
    INCLUDED_PAGE.addConversion(TEXT);
    
    TEXTENCRYPTED.addConversion(TEXTENCRYPTED);
  }

  /**
  * method to look up type by rules type code
  * @param aInfoType type code from rules
  * @return TypeCodesPegaImpl corresponding to aInfoType
  */
  public final static TypeCodesPegaImpl getFromPropertyInfoType (char aInfoType)
  {
    // This is a linear scan of at most 21 used entries. Because registration is first-come, each
    // code maps to exactly one type.
    for (int idx = 0; idx < gMaxTypesUsed; idx++)
    { if (aInfoType == gPropertyInfoCodes[idx]) return gTypeCodes[idx];
    }
    // The stack trace is logged only to show which caller passed the unknown code. Nothing is
    // thrown, and callers receive UNKNOWN.
    Throwable t = new Throwable();
    t.fillInStackTrace();
    oLog.error("No code corresponding to '"+aInfoType+"'", t);
    return UNKNOWN;
  } // end of method getFromPropertyInfoType

  /**
  * method to look up type by name, as used for page properties.
  * If the name is not recognized, the name is converted to lowercase and
  * looked up again.  (To keep lookups fast, if the converted name is found,
  * the original name is added to the name map, mapping to the found type, 
  * so subsequent lookups do not require conversion to lowercase.)
  * @param aName type name from/for user input
  * @return TypeCodesPegaImpl corresponding to aName
  */
  public final static synchronized TypeCodesPegaImpl getFromName (String aName)
  {
    // Exact match comes first, so spellings that were already seen, including ones cached below,
    // cost a single map lookup.
    TypeCodesPegaImpl value = (TypeCodesPegaImpl) oNameMap.get(aName);
    if (value == null)
    {
      String theName = StringUtils.toLowerCase(null, aName); // compute only at most once!
      value = (TypeCodesPegaImpl) oNameMap.get(theName); // look again in lowercase
      if (value == null)
      { oLog.error("unrecognized type name \"" + aName + "\", using JavaObject");
        // Unrecognized names are not cached, so each lookup of the same bad name logs again.
        value = JAVA_OBJECT;
      }
      else
      { oNameMap.put(aName, value); // remember the original spelling too
      }
    }
    return value;
  } // end of method getFromName

  /**
   * Registers a rules type code for reverse lookup. The first type registered for a code wins, and
   * later ones are ignored silently. The blank code is taken only by "freeform", so the other
   * blank-coded types (StringBuffer, long, and so on) never own it.
   */
  private final static void putPropertyInfoMapping (char aRulesType, TypeCodesPegaImpl aInstance)
  {
    // Without this check, "freeform" would still claim blank because it is registered first. The
    // check also keeps later blank-coded types out of the table even if the declaration order
    // changes.
    if ((aRulesType==' ') && (!aInstance.mName.equals("freeform"))) return;
    
    for (int idx = 0; idx < gMaxTypesUsed; idx++)
    { if (aRulesType == gPropertyInfoCodes[idx]) return;
    }
    
    // This runs from static initialization, so overflow here makes the class fail to load.
    if (gMaxTypesUsed >= MAX_TYPES_SUPPORTED)
    { throw new PRRuntimeError
        ("too many entries in TypeCodesPega, increase MAX_TYPES_SUPPORTED");
    }
    
    gPropertyInfoCodes[gMaxTypesUsed] = aRulesType;
    gTypeCodes[gMaxTypesUsed]         = aInstance;
    gMaxTypesUsed++;
  } // end of putPropertyInfoMapping

  private final String mName;
  private final char   mRulesType;
  private final String mRulesTypeName;
  private final String mBestJavaName;
  private       TypeCodesJavaImpl mBestJavaType;

  private List         mValidConversions;
  private Map          mValidOperations;

  /** Constructor for an unnamed, unknown type
  */
  private TypeCodesPegaImpl ()
  {
    mName = null;
    mRulesType = '?';
    mRulesTypeName = "PropertyInfo.TYPE_UNKNOWN";
    mBestJavaName = "Object";
    mBestJavaType = null;
    mValidOperations = null;
  } // end of constructor

  /** Constructor for simple types
  * @param aName Pega name!
  * @param aRulesType PropertyInfo type code
  * @param aRulesTypeName name of PropertyInfo.TYPE_ constant, for code generation
  * @param aBestJavaName name of best Java type (main candidate)
  */
  private TypeCodesPegaImpl (String aName, char aRulesType, String aRulesTypeName, String aBestJavaName)
  {
    mName = aName;
    mRulesType = aRulesType;
    mRulesTypeName = aRulesTypeName;
    mBestJavaName = aBestJavaName;
    mBestJavaType = null; // looked up as needed
    
    // This registration runs inside the constructor, while the instance is only partly built, so
    // putPropertyInfoMapping may read only mName.
    putPropertyInfoMapping(mRulesType, this);
    // Names are stored in lowercase. "StringBuffer", for example, is found under "stringbuffer",
    // and the exact-case spelling resolves through the fallback in getFromName.
    oNameMap.put(StringUtils.toLowerCase(null, mName), this);

    mValidOperations = null;
  } // end of constructor

  /**
  * method to add validity of implicit promotion as part of Pega language
  * @param aToType TypeCodesPegaImpl which is considered to be a "superclass" of this type
  */
  public final void addConversion(TypeCodesPegaImpl aToType)
  {
    // A self-conversion is never stored, because isValidConversion already returns true for
    // identical types. Duplicates are also skipped, so the list stays minimal.
    if (this == aToType) return;
    if (mValidConversions == null) mValidConversions = new ArrayList();
    if (!mValidConversions.contains(aToType)) mValidConversions.add(aToType);
  } // end of method addConversion

  /**
  * method to add type of binary operation that can be used with this type
  * as the left operand
  * @param aWithType TypeCodesPegaImpl which can be used as the right operand
  * @param aOpType operation code
  * @param aInfo Permitted value describing validity and implicit conversion
  */
  public final void addOperation(TypeCodesPegaImpl aWithType, int aOpType, TypeOperations.Permitted aInfo)
  {
    // The map is keyed by the right-operand type. Each value is a 5-slot array indexed by the
    // operation code, so aOpType must be in the range 0 to 4.
    if (mValidOperations == null) mValidOperations = new HashMap();
    boolean mustInsert = false;
    TypeOperations.Permitted theOps[] = (TypeOperations.Permitted[]) mValidOperations.get(aWithType);
    if (theOps == null)
    {
      theOps = new TypeOperations.Permitted[5];
      for (int idx = 0; idx < 5; idx++) theOps[idx] = null;
      mustInsert = true;
    }
    // The first registration for a type and operation pair wins. A duplicate is only reported, at
    // info level, and never replaces the existing entry.
    if (theOps[aOpType]==null)
    { theOps[aOpType] = aInfo;
    }
    else if (oLog.isInfoEnabled())
    { oLog.info("Duplicate operation information specified for " + getName() + " (" + aOpType + ") " + aWithType.getName());
    }
    // The new array goes into the map only after its slot is filled. An existing array is updated
    // in place.
    if (mustInsert) mValidOperations.put(aWithType, theOps);
  } // end of method addOperation

  /** method to find allowable operation with particular operand
  * @param aWithType TypeCodesPegaImpl which can be used as the right operand
  * @param aOpType operation code
  * @return Permitted value describing validity and implicit conversion (null if not permitted)
  */
  public final TypeOperations.Permitted getOperation(TypeCodesPegaImpl aWithType, int aOpType)
  {
    TypeOperations.Permitted theOps[] = null;
    if (mValidOperations != null) theOps = (TypeOperations.Permitted[]) mValidOperations.get(aWithType);
    // The string defaults apply only when no operation at all has been registered against
    // aWithType. Once any entry exists for that operand type, an empty slot returns null here
    // without falling back to these defaults.
    if (theOps == null)
    { // default rules for most operations involving strings!!!
      if ((aOpType == 0) && (isStringLike() || aWithType.isStringLike())) return TypeOperations.OK_STRING_CONCAT;
      // For code 3, either side may be the string. A string compared with a number gives
      // OK_STRING_TO_NUMBER regardless of which operand is the string.
      if (aOpType == 3)
      { if (isStringLike())
        { if (aWithType.isStringLike()) return TypeOperations.OK_COMPARE_STRING;
          if (aWithType.isNumberLike()) return TypeOperations.OK_STRING_TO_NUMBER;
          if (aWithType.isDateOrTimeLike()) return TypeOperations.OK_STRING_TO_DATE;
          if (aWithType == TRUEFALSE) return TypeOperations.OK_STRING_TO_BOOLEAN;
        }
        else if (aWithType.isStringLike())
        { if (isNumberLike()) return TypeOperations.OK_STRING_TO_NUMBER;
          if (isDateOrTimeLike()) return TypeOperations.OK_STRING_TO_DATE;
          if (this == TRUEFALSE) return TypeOperations.OK_STRING_TO_BOOLEAN;
        }
      }
      else if (aOpType == 4)
      { if (isStringLike() && aWithType.isStringLike()) return TypeOperations.OK_COMPARE_STRING;
      }
      return null;
    }
    return theOps[aOpType];
  } // end of method getOperation

  // primary information methods
  public final String getName() { return mName; }
  public final String getBestJavaName() { return mBestJavaName; }
  public final char getRulesType() { return mRulesType; }
  public final String getPropertyInfoName() { return mRulesTypeName; }
  public final TypeCodesJavaImpl getJavaType()
  {
    // The Java type is resolved lazily on first use. If resolution fails, the field stays null,
    // the error is logged, and the lookup is retried on the next call.
    if (mBestJavaType == null)
    { mBestJavaType=TypeCodesJavaImpl.getFromName(mBestJavaName);
      if (mBestJavaType==null) oLog.error("Unable to map Java type '"+mBestJavaName+"'");
    }
    return mBestJavaType;
  } // end of method getJavaType

  // special case methods for several different Java-based types
  public final boolean isStringLike() { return ((this==FREEFORM) || (this==TEXT) || (this==IDENTIFIER) || (this==IDSTRING) || (this==PASSWORD) || (this==STRING_BUFFER) || (this==TEXTENCRYPTED)); }
  public final boolean isPageLike()   { return ((this==TOPLEVEL_PAGE) || (this==INCLUDED_PAGE) || (this==DISTINCT_PAGE)); }
  public final boolean isDateOrTimeLike()  { return ((this==DATE) || (this==DATETIME) || (this==TIMEOFDAY)); }
  public final boolean isNumberLike() { return ((this==INTEGER) || (this==DOUBLE) || (this==DECIMAL) || (this==AMOUNT) || (this==LONG)); }  
  public final boolean isValidConversion(TypeCodesPegaImpl aToType)
  { if (this == aToType) return true; // trivial
    // UNKNOWN converts both ways with every type, including types that have no conversion list.
    if ((this == UNKNOWN) || (aToType == UNKNOWN)) return true; // always convert to and from the unknown type
    if (mValidConversions == null) return false;
    return mValidConversions.contains(aToType);
  } // end of method isValidConversion

  /** Validate implicit type promotion for Pega values
  * IMPORTANT: aActualForm MUST be the same size as givenTypes and expectedTypes!!!
  * @param givenTypes List of TypeCodesPegaImpl designated as "given" values
  * @param aActualForm List of Pega Value forms which indicates which type check should be used
  * @param expectedTypes List of TypeCodesPegaImpl designated as "expected" values
  * @return true if the promotion is allowed and false otherwise.
  */
  public final static boolean isPegaPromotionAllowed(List givenTypes, List aActualForm, List expectedTypes)
  {
     int len = givenTypes.size();
     boolean convAllowed = true;
     for(int i=0;i<len;i++)
     {
         TypeCodesValueForm givenForm = (TypeCodesValueForm) aActualForm.get(i);
         if (givenForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
         {
            TypeCodesPegaImpl first = (TypeCodesPegaImpl)givenTypes.get(i);
            TypeCodesPegaImpl second = (TypeCodesPegaImpl)expectedTypes.get(i);
            convAllowed = first.isValidConversion(second);
         }

        // This stops at the first disallowed position. Because convAllowed is overwritten only at
        // property-reference positions, a false value always comes from the current check.
        if (!convAllowed)
         {
            break;
         }
     }
     return convAllowed;
  }

  /** Validate implicit type promotion for Pega values
  * @param givenTypes List of TypeCodesPegaImpl designated as "given" values
  * @param expectedTypes List of TypeCodesPegaImpl designated as "expected" values
  * @return true if the promotion is allowed and false otherwise.
  */
  public final static boolean isPegaPromotionAllowed(List givenTypes, List expectedTypes)
  {
     int len = givenTypes.size();
     boolean convAllowed = true;
     for(int i=0;i<len;i++)
     {
       TypeCodesPegaImpl first = (TypeCodesPegaImpl)givenTypes.get(i);
       TypeCodesPegaImpl second = (TypeCodesPegaImpl)expectedTypes.get(i);
       convAllowed = first.isValidConversion(second);
   
       if (!convAllowed)
       {
       break;
       }
     }
     return convAllowed;
  }

  public final String toString()
  { StringBuilder sb = StringBuilderFactory.acquire(256);
    sb.append("(Pega ")
      .append(mName)
      .append(", PropertyInfoType: ")
      .append(mRulesType)
      .append(", JavaType: ")
      .append(getJavaType().getName())
      .append(")");
    // The text is copied out before the builder goes back to the factory, because the builder may
    // be reused after release.
    String result = sb.substring(0, sb.length());
    StringBuilderFactory.release(sb);
    return result;
  } // end of toString

  /**
   * Produces a display spelling. The listed multi-word names get inner capitals, and all others
   * only have their first letter raised. For example, "idstring" becomes "Idstring", and
   * "StringBuffer" is unchanged.
   */
  public String getCasedName()
  {
    String typeCodeName = getName();
    // Matching ignores case, so a stored mixed-case name still hits its case.
    switch(typeCodeName.toLowerCase())
    {
    case "textencrypted" : typeCodeName = "TextEncrypted"; break;
    case "truefalse"     : typeCodeName = "TrueFalse"    ; break;
    case "datetime"      : typeCodeName = "DateTime"     ; break;
    case "timeofday"     : typeCodeName = "TimeOfDay"    ; break;
    default              : typeCodeName = Character.toUpperCase(typeCodeName.charAt(0)) + typeCodeName.substring(1);
    }
    return typeCodeName;
  }

} // end of class TypeCodesPegaImpl
