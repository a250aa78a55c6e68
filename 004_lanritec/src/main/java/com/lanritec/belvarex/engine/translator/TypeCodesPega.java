/*
 * Keeps a fixed set of property types, each pairing a lowercase name with a one-character rules
 * code, a PropertyInfo constant name and the name of a Java type. The first static block allocates
 * the code table and name map before the type constants are created, because each constructor
 * registers itself in both. The second static block then adds name aliases and an extra code, and
 * calls TranslatorUtil only after every constant exists. Lookups run by code through
 * getFromPropertyInfoType or by name through getFromName. Each instance also holds the conversions
 * and binary operations allowed with other types, filled through addConversion and addOperation
 * and read by isValidConversion and getOperation.
 */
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

public class TypeCodesPega
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public static final String VERSION = ModuleVersion.register("$Id: TypeCodesPega.java,v 1.22 2007/03/26 14:34:21 devuser Exp $");

	private static final LogHelper oLog;
	/**
	 * The arrays and the limit check in putPropertyInfoMapping use the literal 36, so this
	 * constant has to be kept equal to them.
	 */
	private static final int MAX_TYPES_SUPPORTED = 36;
	/**
	 * The count of filled slots in the two parallel arrays below; slot i pairs
	 * gPropertyInfoCodes[i] with gTypeCodes[i].
	 */
	private static int gMaxTypesUsed;
	private static final char[] gPropertyInfoCodes;
	private static final TypeCodesPega[] gTypeCodes;
	/**
	 * Keys are the lowercase type names, the aliases, and any other spellings that getFromName has
	 * already resolved and cached.
	 */
	private static final Map oNameMap;

	// Must run before the type constants below, whose constructors register themselves here
	static
	{
		oLog = new LogHelper(TypeCodesPega.class);

		gMaxTypesUsed = 0;

		gPropertyInfoCodes = new char[36];

		gTypeCodes = new TypeCodesPega[36];

		oNameMap = new HashMap(108);
	}

	/**
	 * Declaration order fixes the slot order: UNKNOWN takes slot 0 and FREEFORM slot 1, the
	 * constants through JAVABEAN take slots 2 to 19, and 'B' later takes slot 20, so 21 of the 36
	 * slots are used.
	 */
	public static final TypeCodesPega UNKNOWN = new TypeCodesPega("unknown", '?', "PropertyInfo.TYPE_UNKNOWN", "object");

	public static final TypeCodesPega FREEFORM = new TypeCodesPega("freeform", ' ', "PropertyInfo.TYPE_FREEFORM", "string");

	public static final TypeCodesPega TEXT = new TypeCodesPega("text", 'T', "PropertyInfo.TYPE_TEXT", "string");

	public static final TypeCodesPega IDENTIFIER = new TypeCodesPega("identifier", 'I', "PropertyInfo.TYPE_IDENTIFIER", "string");

	public static final TypeCodesPega IDSTRING = new TypeCodesPega("idstring", 'i', "PropertyInfo.TYPE_IDSTRING", "string");

	public static final TypeCodesPega PASSWORD = new TypeCodesPega("password", 'P', "PropertyInfo.TYPE_PASSWORD", "string");

	public static final TypeCodesPega TEXTENCRYPTED = new TypeCodesPega("textencrypted", 'H', "PropertyInfo.TYPE_TEXTENCRYPTED", "string");

	public static final TypeCodesPega DATETIME = new TypeCodesPega("datetime", 'M', "PropertyInfo.TYPE_DATETIME", "bigdecimal");

	public static final TypeCodesPega DATE = new TypeCodesPega("date", 'D', "PropertyInfo.TYPE_DATE", "bigdecimal");

	public static final TypeCodesPega TIMEOFDAY = new TypeCodesPega("timeofday", 'C', "PropertyInfo.TYPE_TIMEOFDAY", "bigdecimal");

	public static final TypeCodesPega TRUEFALSE = new TypeCodesPega("truefalse", 'S', "PropertyInfo.TYPE_TRUEFALSE", "boolean");

	public static final TypeCodesPega INTEGER = new TypeCodesPega("integer", 'N', "PropertyInfo.TYPE_INTEGER", "int");

	public static final TypeCodesPega DECIMAL = new TypeCodesPega("decimal", 'R', "PropertyInfo.TYPE_DECIMAL", "bigdecimal");

	public static final TypeCodesPega DOUBLE = new TypeCodesPega("double", 'E', "PropertyInfo.TYPE_DOUBLE", "double");

	public static final TypeCodesPega AMOUNT = new TypeCodesPega("amount", 'A', "PropertyInfo.TYPE_AMOUNT", "string");

	public static final TypeCodesPega TOPLEVEL_PAGE = new TypeCodesPega("toplevelpage", '|', "PropertyInfo.TYPE_TOPLEVEL_PAGE", "clipboardpage");

	public static final TypeCodesPega INCLUDED_PAGE = new TypeCodesPega("includedpage", '*', "PropertyInfo.TYPE_INCLUDED_PAGE", "clipboardpage");

	public static final TypeCodesPega DISTINCT_PAGE = new TypeCodesPega("distinctpage", '!', "PropertyInfo.TYPE_DISTINCT_PAGE", "clipboardpage");

	public static final TypeCodesPega JAVA_OBJECT = new TypeCodesPega("javaobject", 'j', "PropertyInfo.TYPE_JAVAOBJECT", "object");

	public static final TypeCodesPega JAVABEAN = new TypeCodesPega("javabean", 'J', "PropertyInfo.TYPE_JAVABEAN", "object");

	/**
	 * This constant and the four after it have a blank code, which putPropertyInfoMapping does not
	 * record, so getFromPropertyInfoType(' ') returns FREEFORM. They are found only by name, for
	 * example "stringbuffer".
	 */
	public static final TypeCodesPega STRING_BUFFER = new TypeCodesPega("StringBuffer", ' ', "' '", "stringbuffer");

	public static final TypeCodesPega CLIPBOARD_PROPERTY = new TypeCodesPega("ClipboardProperty", ' ', "' '", "clipboardproperty");

	public static final TypeCodesPega PUBLIC_API = new TypeCodesPega("PublicAPI", ' ', "' '", "publicapi");

	public static final TypeCodesPega LONG = new TypeCodesPega("long", ' ', "' '", "long");

	public static final TypeCodesPega CLIPBOARD_PROPERTY_COLLECTION = new TypeCodesPega("ClipboardPropertyCollection", ' ', "' '", "clipboardpropertycollection");

	private final String mName;

	private final char mRulesType;

	private final String mRulesTypeName;

	private final String mBestJavaName;

	/**
	 * Resolved from mBestJavaName on the first call to getJavaType and cached after that.
	 */
	private TypeCodesJava mBestJavaType;

	private List mValidConversions;

	/**
	 * Maps each partner type to an array of five Permitted entries, indexed by operation type from
	 * 0 to 4.
	 */
	private Map mValidOperations;

	// Aliases and extra mappings, registered once all type constants exist
	static
	{
		// "clipboardproperty" is already registered by the CLIPBOARD_PROPERTY constructor, so
		// putting it again keeps the same value.
		oNameMap.put("number", INTEGER);
		oNameMap.put("trueorfalse", TRUEFALSE);
		oNameMap.put("bool", TRUEFALSE);
		oNameMap.put("boolean", TRUEFALSE);
		oNameMap.put("page", INCLUDED_PAGE);
		oNameMap.put("property", CLIPBOARD_PROPERTY);
		oNameMap.put("byte", INTEGER);
		oNameMap.put("short", INTEGER);
		oNameMap.put("clipboardpage", INCLUDED_PAGE);
		oNameMap.put("clipboardproperty", CLIPBOARD_PROPERTY);
		oNameMap.put("string", TEXT);
		oNameMap.put("yesorno", TRUEFALSE);
		// Adds a second code for TRUEFALSE, so both 'S' and 'B' look up to it.
		putPropertyInfoMapping('B', TRUEFALSE);
		// Runs last, because it needs every type constant to exist.
		TranslatorUtil.initializeValidPegaConversions();
	}

	/**
	 * Scans the filled slots in order and returns the first match. An unknown code does not throw:
	 * it logs an error with a fresh stack trace and returns UNKNOWN.
	 */
	public static final TypeCodesPega getFromPropertyInfoType(char aInfoType)
	{
		for (int idx = 0; idx < gMaxTypesUsed; idx ++)
		{
			if (aInfoType == gPropertyInfoCodes[idx])
			{
				return gTypeCodes[idx];
			}
		}

		Throwable throwable = new Throwable();
		throwable.fillInStackTrace();
		oLog.error("No code corresponding to '" + aInfoType + "'", throwable);
		return UNKNOWN;
	}

	/**
	 * Synchronized because a hit on the lowercase form writes back into the shared map. For
	 * example, "Integer" misses, "integer" hits INTEGER, and "Integer" is then cached. An unknown
	 * name logs an error and returns JAVA_OBJECT without being cached, so each later call logs
	 * again.
	 */
	public static final synchronized TypeCodesPega getFromName(String aName)
	{
		TypeCodesPega value = (TypeCodesPega)oNameMap.get(aName);

		if (value == null)
		{
			String theName = StringUtils.toLowerCase(null, aName);

			value = (TypeCodesPega)oNameMap.get(theName);
			if (value == null)
			{
				oLog.error("unrecognized type name \"" + aName + "\", using JavaObject");
				value = JAVA_OBJECT;

			} else
			{
				oNameMap.put(aName, value);
			}
		}

		return value;
	}

	// Blank codes are only registered for the freeform type; the first instance per code wins
	private static final void putPropertyInfoMapping(char aRulesType, TypeCodesPega aInstance)
	{
		// For example, STRING_BUFFER's blank code returns here, so FREEFORM keeps the only blank
		// entry. A duplicate code returns at the loop, so the first instance registered for that
		// code keeps it.
		if (aRulesType == ' ' && !aInstance.mName.equals("freeform"))
			return;

		for (int idx = 0; idx < gMaxTypesUsed; idx ++)
		{
			if (aRulesType == gPropertyInfoCodes[idx])
			{
				return;
			}
		}

		if (gMaxTypesUsed >= 36)
		{
			throw new PRRuntimeError("too many entries in TypeCodesPega, increase MAX_TYPES_SUPPORTED");
		}

		gPropertyInfoCodes[gMaxTypesUsed] = aRulesType;

		gTypeCodes[gMaxTypesUsed] = aInstance;

		gMaxTypesUsed++;

	}

	private TypeCodesPega()
	{
		mName = null;

		mRulesType = '?';

		mRulesTypeName = "PropertyInfo.TYPE_UNKNOWN";

		mBestJavaName = "Object";

		mBestJavaType = null;

		mValidOperations = null;
	}

	/**
	 * Called only from the static field initializers, which rely on the first static block having
	 * already created the arrays and the map.
	 */
	private TypeCodesPega(String aName, char aRulesType, String aRulesTypeName, String aBestJavaName)
	{
		mName = aName;

		mRulesType = aRulesType;

		mRulesTypeName = aRulesTypeName;

		mBestJavaName = aBestJavaName;

		mBestJavaType = null;

		putPropertyInfoMapping(mRulesType, this);

		// The map is keyed by the lowercased name, so a later constant whose name lowercases the
		// same would replace the earlier one.
		oNameMap.put(StringUtils.toLowerCase(null, mName), this);

		mValidOperations = null;
	}

	/**
	 * Self-conversion and duplicate entries are skipped; isValidConversion already accepts the
	 * same type without a list entry.
	 */
	public final void addConversion(TypeCodesPega aToType)
	{
		if (this == aToType)
			return;

		if (mValidConversions == null)
			mValidConversions = new ArrayList();

		if (!mValidConversions.contains(aToType))
			mValidConversions.add(aToType);
	}

	/**
	 * aOpType must be 0 to 4, because it indexes a five-slot array. The first Permitted entry
	 * stored for a slot is kept, and later ones are only logged. A new array is put into the map
	 * once, after its slot is set.
	 */
	public final void addOperation(TypeCodesPega aWithType, int aOpType, TypeOperations.Permitted aInfo)
	{
		if (mValidOperations == null)
			mValidOperations = new HashMap();

		boolean mustInsert = false;

		TypeOperations.Permitted theOps[] = (TypeOperations.Permitted[])mValidOperations.get(aWithType);

		if (theOps == null)
		{
			theOps = new TypeOperations.Permitted[5];

			for (int idx = 0; idx < 5; idx ++)
				theOps[idx] = null;

			mustInsert = true;
		}

		if (theOps[aOpType] == null)
			theOps[aOpType] = aInfo;

		else if (oLog.isInfoEnabled())
			oLog.info("Duplicate operation information specified for " + getName() + " (" + aOpType + ") " + aWithType.getName());

		if (mustInsert)
			mValidOperations.put(aWithType, theOps);
	}

	/**
	 * Operations are keyed per direction: an entry registered on A for partner B is not found when
	 * asking B about A. Once any entry exists for the partner, the string fallback is skipped and
	 * the slot is returned even if it is null.
	 */
	public final TypeOperations.Permitted getOperation(TypeCodesPega aWithType, int aOpType)
	{
		TypeOperations.Permitted theOps[] = null;

		if (mValidOperations != null)
			theOps = (TypeOperations.Permitted[])mValidOperations.get(aWithType);

		if (theOps == null)
		{
			// No registered operations: fall back to implicit string handling
			if (aOpType == 0 && (isStringLike() || aWithType.isStringLike()))
				return TypeOperations.OK_STRING_CONCAT;

			if (aOpType == 3)
			{
				if (isStringLike())
				{
					if (aWithType.isStringLike())
						return TypeOperations.OK_COMPARE_STRING;

					if (aWithType.isNumberLike())
						return TypeOperations.OK_STRING_TO_NUMBER;

					if (aWithType.isDateOrTimeLike())
						return TypeOperations.OK_STRING_TO_DATE;

					if (aWithType == TRUEFALSE)
						return TypeOperations.OK_STRING_TO_BOOLEAN;
				} else
				if (aWithType.isStringLike())
				{
					if (isNumberLike())
						return TypeOperations.OK_STRING_TO_NUMBER;

					if (isDateOrTimeLike())
						return TypeOperations.OK_STRING_TO_DATE;

					if (this == TRUEFALSE)
						return TypeOperations.OK_STRING_TO_BOOLEAN;
				}
			} else
			if (aOpType == 4 && isStringLike() && aWithType.isStringLike())
				return TypeOperations.OK_COMPARE_STRING;

			return null;
		} else
			return theOps[aOpType];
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

	/**
	 * If the name cannot be mapped, the field stays null, so every later call repeats the lookup
	 * and the error log.
	 */
	public final TypeCodesJava getJavaType()
	{
		if (mBestJavaType == null)
		{
			mBestJavaType = TypeCodesJava.getFromName(mBestJavaName);

			if (mBestJavaType == null)
				oLog.error("Unable to map Java type '" + mBestJavaName + "'");
		}

		return mBestJavaType;
	}

	public final boolean isStringLike()
	{
		// AMOUNT has the Java name "string" but counts as number-like, not string-like.
		return this == FREEFORM || this == TEXT || this == IDENTIFIER || this == IDSTRING || this == PASSWORD || this == STRING_BUFFER || this == TEXTENCRYPTED;
	}

	public final boolean isPageLike()
	{
		return this == TOPLEVEL_PAGE || this == INCLUDED_PAGE || this == DISTINCT_PAGE;
	}

	public final boolean isDateOrTimeLike()
	{
		return this == DATE || this == DATETIME ||
			this == TIMEOFDAY;
	}

	public final boolean isNumberLike()
	{
		return this == INTEGER || this == DOUBLE || this == DECIMAL || this == AMOUNT || this == LONG;
	}

	public final boolean isValidConversion(TypeCodesPega aToType)
	{
		// UNKNOWN converts to and from every type without any registered conversion.
		if (this == aToType || this == UNKNOWN || aToType == UNKNOWN)
			return true;

		if (mValidConversions == null)
			return false;

		else
			return mValidConversions.contains(aToType);
	}

	/**
	 * The three lists are read by the same index, and the length is taken from givenTypes. Only
	 * positions whose form is VFORM_PEGA_PROPERTY_REFERENCE are checked, and the loop stops at the
	 * first one that fails. An empty list returns true.
	 */
	public static final boolean isPegaPromotionAllowed(List givenTypes, List aActualForm, List expectedTypes)
	{
		int len = givenTypes.size();

		boolean convAllowed = true;

		for (int i = 0; i < len; i++)
		{
			TypeCodesValueForm givenForm = (TypeCodesValueForm)aActualForm.get(i);

			if (givenForm == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE)
			{
				TypeCodesPega first = (TypeCodesPega)givenTypes.get(i);

				TypeCodesPega second = (TypeCodesPega)expectedTypes.get(i);

				convAllowed = first.isValidConversion(second);
			}
			if (!convAllowed)
			{
				break;
			}
		}

		return convAllowed;
	}

	public final String toString()
	{
		// Builds text such as "(Pega integer, PropertyInfoType: N, JavaType: ...)". The string is
		// copied out before the buffer is released, so the result no longer depends on the buffer.
		StringBuffer sb = StringBufferFactory.acquire(256);

		sb.append("(Pega ").append(mName).append(", PropertyInfoType: ").append(mRulesType).append(", JavaType: ").append(getJavaType().getName()).append(")");

		String result = sb.substring(0, sb.length());

		StringBufferFactory.release(sb);

		return result;
	}

}
