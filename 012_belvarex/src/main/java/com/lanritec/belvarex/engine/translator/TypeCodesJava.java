/*
 * Defines a fixed set of Java type descriptors for the compiler and indexes them by lower-case
 * name, so type names from expressions can be resolved to a shared instance. Each constant
 * registers itself in the name map as it is built; the static block then adds alias names and
 * calls TranslatorUtil to fill in conversion and Pega-equivalence data. Callers then use
 * getFromName to resolve a name, isValidConversion and isJavaPromotionAllowed to check argument
 * lists, and getConversionWeightage to rank numeric conversions. The name map is mutable and grows
 * when getFromName caches case variants.
 */
package com.lanritec.belvarex.engine.translator;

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
 * TypeCodesJava describes the Java types we use in internal compilation,
 * together with their best matching Pega types and valid conversions.
 * This information is used only by the compiler.
 */
public class TypeCodesJava {
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: TypeCodesJava.java,v 1.24 2006/04/26 21:10:40 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(TypeCodesJava.class);
    private static final int MAX_TYPES_SUPPORTED = 36;
    static private int gMaxTypesUsed = 0;
    static private final TypeCodesJava[] gTypeCodes = new TypeCodesJava[MAX_TYPES_SUPPORTED];
    /**
     * Maps lower-case type names and aliases to instances; it must be declared before the
     * constants because each constructor writes into it during static initialization.
     */
    static private final Map oNameMap = new HashMap(108);

    /**
     * Used for both the all-non-numeric and the mixed numeric/non-numeric cases; it is larger than
     * every numeric-to-numeric weight, which tops out at 3.
     */
    static private final int CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC = 4;

    /**
     * Each constant built with the boolean flag gets mode 's' and its scalar flag; the ones built
     * without it keep mode '?' and are not scalar.
     */
    public static final TypeCodesJava STRING = new TypeCodesJava("String", "\"\"", ' ', "text", true);
    public static final TypeCodesJava CHAR = new TypeCodesJava("char", "' '", ' ', "text", true);
    public static final TypeCodesJava BOOLEAN = new TypeCodesJava("boolean", "false", ' ', "truefalse", true);
    public static final TypeCodesJava LONG = new TypeCodesJava("long", "0L", ' ', "integer", true);
    public static final TypeCodesJava INT = new TypeCodesJava("int", "0", ' ', "integer", true);
    /**
     * The fourth argument is the Pega type name, resolved later and lazily by getPegaType.
     */
    public static final TypeCodesJava CLIPBOARD_PAGE = new TypeCodesJava("ClipboardPage", "(ClipboardPage) null", ' ', "includedpage");
    public static final TypeCodesJava BIG_DECIMAL = new TypeCodesJava("BigDecimal", "(BigDecimal) null", ' ', "decimal", true);
    public static final TypeCodesJava DOUBLE = new TypeCodesJava("double", "0.0", ' ', "double", true);
    public static final TypeCodesJava STRING_BUFFER = new TypeCodesJava("StringBuffer", "(StringBuffer) null", ' ', "stringbuffer");
    public static final TypeCodesJava OBJECT = new TypeCodesJava("Object", "(Object) null", ' ', "javaobject", true);
    public static final TypeCodesJava VOID = new TypeCodesJava("void", "", ' ', "unknown");
    public static final TypeCodesJava CLIPBOARD_PROPERTY = new TypeCodesJava("ClipboardProperty", "(ClipboardProperty) null", ' ', "unknown");
    public static final TypeCodesJava PUBLIC_API = new TypeCodesJava("PublicAPI", "(PublicAPI) null", ' ', "publicapi");
    public static final TypeCodesJava STREAMBUILDER_TOOLS = new TypeCodesJava("StreamBuilderTools", "null", ' ', "javaobject");
    public static final TypeCodesJava CLIPBOARD_PROPERTY_COLLECTION =
            new TypeCodesJava("ClipboardPropertyCollection",
            "(com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection) null", ' ', "clipboardpropertycollection");
    public static final TypeCodesJava UNKNOWN = new TypeCodesJava("*Unknown", "", ' ', "unknown");
    public static final TypeCodesJava DATE = new TypeCodesJava("Date", "(java.util.Date) null", ' ', "datetime", true);

    private final String mName;
    private final char mJavaType;
    private final String mDefault;
    private final String mBestPegaName;
    private final char mMode;
    private boolean mIsScalar = false;
    /**
     * Filled on the first getPegaType call; it stays null if the lookup fails, so the lookup is
     * retried on later calls.
     */
    private TypeCodesPega mBestPegaType;
    /**
     * Only set in the static block, for types whose declaration must be written with a fully
     * qualified name.
     */
    private String mDeclaration = null;
    private List mValidConversions;
    private List mValidPegaEquivalent;

    static {
        // These aliases share instances with the self-registered names, so for example "float" and
        // "double" both resolve to DOUBLE.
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

        // Set here rather than in a constructor because no constructor takes a declaration string.
        CLIPBOARD_PROPERTY_COLLECTION.mDeclaration = "com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection";
        DATE.mDeclaration = "java.util.Date";

        // initialize conversion information
        TranslatorUtil.initializeValidJavaConversions();
        // Static initializers run in source order, so every constant above already exists when
        // these conversion tables are built.
        TranslatorUtil.initializeValidPegaTypeForJava();
    }
    // -------------------------------------------------------------------------

    public static final TypeCodesJava getFromName(String aName) {
        // The exact-case lookup is tried first so that previously cached mixed-case names hit
        // directly.
        TypeCodesJava value = (TypeCodesJava) oNameMap.get(aName);
        if (value == null) {
            String theName = StringUtils.toLowerCase(null, aName);
            // Example: "Float" misses the first lookup, lower-cases to "float", finds DOUBLE, and
            // is then stored under "Float" as well.
            value = (TypeCodesJava) oNameMap.get(theName);
            if (value == null) {
                oLog.error("unrecognized type name \"" + aName + "\", using void");
                // Unknown names are not cached, so each repeated lookup of the same unknown name
                // logs the error again and returns VOID.
                value = VOID;
            } else {
                // save value with original case for
                // future speed up
                oNameMap.put(aName, value);
            }
        }
        return value;
    }

    private TypeCodesJava() {
        mName = null;
        mJavaType = '?';
        mMode = '?';
        mDefault = "null";
        mBestPegaName = "javaobject";
    }
    // -------------------------------------------------------------------------

    private TypeCodesJava(String aName, String aDefault,
                          char aJavaType, String aBestPegaName) {
        mName = aName;
        mDefault = aDefault;
        mJavaType = aJavaType;
        mBestPegaName = aBestPegaName;
        mBestPegaType = null;
        mMode = '?';
        // Keyed by the lower-cased name so that getFromName's lower-case fallback finds it; a
        // later constant with the same lower-cased name would replace this entry.
        oNameMap.put(StringUtils.toLowerCase(null, mName), this);
    }

    private TypeCodesJava(String aName, String aDefault,
                              char aJavaType, char aMode, String aBestPegaName) {
        mName = aName;
        mDefault = aDefault;
        mJavaType = aJavaType;
        mBestPegaName = aBestPegaName;
        mBestPegaType = null;
        mMode = aMode;
        oNameMap.put(StringUtils.toLowerCase(null, mName), this);
    }
    // -------------------------------------------------------------------------
    private TypeCodesJava(String aName, String aDefault,
                          char aJavaType, String aBestPegaName, boolean aScalar) {
        mName = aName;
        mDefault = aDefault;
        mJavaType = aJavaType;
        mBestPegaName = aBestPegaName;
        mBestPegaType = null;
        mIsScalar = aScalar;
        mMode = 's';
        oNameMap.put(StringUtils.toLowerCase(null, mName), this);
    }

    // -------------------------------------------------------------------------
    public final void addConversion(TypeCodesJava aToType) {
        // Self-conversions are never stored, since isValidConversion already accepts the identity
        // case.
        if (this == aToType) {
            return;
        }
        if (mValidConversions == null) {
            mValidConversions = new ArrayList();
        }
        // Duplicates are skipped, so repeated registration leaves one entry per target type.
        if (!mValidConversions.contains(aToType)) {
            mValidConversions.add(aToType);
        }
    }
    // -------------------------------------------------------------------------

    public final void addEquivalentPega(TypeCodesPega aPegaType) {
        if (mValidPegaEquivalent == null) {
            mValidPegaEquivalent = new ArrayList();
        }
        if (!mValidPegaEquivalent.contains(aPegaType)) {
            mValidPegaEquivalent.add(aPegaType);
        }
    }

    // -------------------------------------------------------------------------
    public final String getName() {
        return mName;
    }
    // -------------------------------------------------------------------------

    public final String getDefault() {
        return mDefault;
    }
    // -------------------------------------------------------------------------

    public final char getJavaType() {
        return mJavaType;
    }

    /**
     * @return true if this type was registered as a scalar type.
     */
    public boolean isScalar() {
        return mIsScalar;
    }
    // -------------------------------------------------------------------------

    public final TypeCodesPega getPegaType() {
        // If the name does not map, an error is logged and null is returned.
        if (mBestPegaType == null) {
            mBestPegaType = TypeCodesPega.getFromName(mBestPegaName);
            if (mBestPegaType == null) {
                oLog.error("Unable to map Pega type '" + mBestPegaName + "'");
            }
        }
        return mBestPegaType;
    }

    // -------------------------------------------------------------------------
    public final String getDeclaration() {
        // Example: DATE yields "java.util.Date" while STRING yields its short name "String".
        return (mDeclaration == null) ? mName : mDeclaration;
    }

    // -------------------------------------------------------------------------

    public char getMode() {
        return mMode;
    }

    // -------------------------------------------------------------------------
    public final boolean isValidConversion(TypeCodesJava aToType) {
        // Identity always succeeds, even for a type that has no conversion list.
        if (this == aToType) {
            return true;
        }
        if (mValidConversions == null) {
            return false;
        }
        return mValidConversions.contains(aToType);
    }

    // -------------------------------------------------------------------------
    public final boolean isValidPegaType(TypeCodesPega aPegaType) {
        // First compares against the single best-matching Pega type, then against the extra
        // equivalents registered through addEquivalentPega.
        if (getPegaType() == aPegaType) {
            return true;
        }
        if (mValidPegaEquivalent == null) {
            return false;
        }
        return mValidPegaEquivalent.contains(aPegaType);
    }

    // -------------------------------------------------------------------------
    public final String toString() {
        StringBuffer oBuf = new StringBuffer();
        oBuf.append("(Java ");
        oBuf.append(mName);
        oBuf.append(", PropertyInfoType: ");
        oBuf.append(mJavaType);
        oBuf.append(", PegaType: ");
        oBuf.append(getPegaType().getName());
        oBuf.append(")");
        return oBuf.toString();
    }

    // Given a set of actual types, their value forms (TypeCodesValueForm) and
    // a set of expected types, determine whether Java promotion is valid.
    public final static boolean isJavaPromotionAllowed(List givenTypes, List aActualForm, List expectedTypes) {
        // The loop runs over givenTypes, so aActualForm and expectedTypes must have at least as
        // many entries; an empty givenTypes list returns true.
        int len = givenTypes.size();
        boolean convOkay = true;
        for (int i = 0; i < len; i++) {
            TypeCodesJava first = (TypeCodesJava) givenTypes.get(i);
            TypeCodesJava second = (TypeCodesJava) expectedTypes.get(i);
            boolean convAllowed = first.isValidConversion(second);
            if (!convAllowed &&
                    second == CLIPBOARD_PROPERTY) {
                TypeCodesValueForm givenForm = (TypeCodesValueForm) aActualForm.get(i);
                if (givenForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
                    convAllowed = true;
                }
            }

            // Overwriting is enough here, because the loop breaks on the first false and the
            // result is therefore true only if every position passed.
            convOkay = convAllowed;

            if (!convOkay) {
                break;
            }
        }
        return convOkay;

    }

    /**
     * Exactly four types count as numeric; CHAR and BOOLEAN do not.
     */
    public final boolean isNumberLike() {
        return (this == INT ||
                this == DOUBLE ||
                this == BIG_DECIMAL ||
                this == LONG);
    }

    // returns the weightage of conversion from one type to other.
    // The weight returned also has the property that the lesser weight suggest
    // the "stricter" forms of conversion.
    // Implementation details: This implementation only provides relative
    // weights. It treats non-numbers as a single weight.
    static public int getConversionWeightage(TypeCodesJava aOriginalType, TypeCodesJava aConvertedType) {
        // Both non-numeric returns 4 before the identity test, so even STRING to STRING yields 4
        // rather than 0.
        if (!aOriginalType.isNumberLike() && !aConvertedType.isNumberLike()) {
            // both non-numeric, indicate some drawback right away
            return CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC;
        } else if (aOriginalType.isNumberLike() != aConvertedType.isNumberLike()) {
            // one is number and other is non-numeric
            return CONVERSION_WEIGHT_NUMERIC_TO_NON_NUMERIC;
        } else if (aOriginalType == aConvertedType) {
            // Reached only when both types are numeric and identical.
            return 0;
        } else {
            // both numeric, give weight based on nature of conversion

            // below is relational mapping so the bigger the number the
            // harder the conversion
            int conversionWeightage = 0;
            // Each of the twelve ordered numeric pairs is listed below, so the initial 0 is never
            // returned for two different numeric types.
            if (aOriginalType == INT) {
                if (aConvertedType == DOUBLE) {
                    // Example: INT to LONG weighs 1, INT to BIG_DECIMAL 2, and INT to DOUBLE 3, so
                    // a caller preferring the lowest weight picks LONG.
                    conversionWeightage = 3;
                } else if (aConvertedType == BIG_DECIMAL) {
                    conversionWeightage = 2;
                } else if (aConvertedType == LONG) {
                    conversionWeightage = 1;
                }
            } else if (aOriginalType == DOUBLE) {
                if (aConvertedType == INT) {
                    // Every conversion into INT weighs 3, the highest numeric value.
                    conversionWeightage = 3;
                } else if (aConvertedType == BIG_DECIMAL) {
                    // DOUBLE and BIG_DECIMAL convert to each other at weight 1 in both directions.
                    conversionWeightage = 1;
                } else if (aConvertedType == LONG) {
                    conversionWeightage = 2;
                }
            } else if (aOriginalType == BIG_DECIMAL) {
                if (aConvertedType == INT) {
                    conversionWeightage = 3;
                } else if (aConvertedType == DOUBLE) {
                    conversionWeightage = 1;
                } else if (aConvertedType == LONG) {
                    conversionWeightage = 2;
                }
            } else if (aOriginalType == LONG) {
                if (aConvertedType == INT) {
                    conversionWeightage = 3;
                } else if (aConvertedType == BIG_DECIMAL) {
                    // LONG to BIG_DECIMAL weighs 1 and LONG to DOUBLE weighs 2, mirroring the INT
                    // rows at one step lower.
                    conversionWeightage = 1;
                } else if (aConvertedType == DOUBLE) {
                    conversionWeightage = 2;
                }
            }
            return conversionWeightage;

        }

    }

    // -------------------------------------------------------------------------
    public static void main(String[] args) {
        // Prints each map key's instance; aliases and cached case variants make some instances
        // appear more than once, in HashMap order.
        Set names = oNameMap.keySet();
        Iterator itr = names.iterator();
        while (itr.hasNext()) {
            TypeCodesJava oneInstance = (TypeCodesJava) oNameMap.get((String) itr.next());
            System.out.println(oneInstance.toString());
        }
    }

}
