/*
 * Describes dictionary properties through a compact entry code and converts between entry codes,
 * display names and "@Z:" attribute strings. The string constructor splits a code into a mode
 * character, a type character whose lowercase form marks table editing, and an access/input
 * modifier. Any further characters form a detail: for string-like modes this is a numeric length
 * and precision, and for page or Java-object modes it is a class name. The instance change*
 * methods rebuild a code with one part altered and fetch the matching shared instance from
 * DictionaryCache. The static helpers edit attribute strings of the form "@Z:<entry code>:" by
 * character position, so they rely on that layout.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.HashMap;
import java.util.Map;

public class PropertyInfoBase
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: PropertyInfoBase.java,v 1.42 2007/03/26 14:34:21 builder Exp $");

	private static final LogHelper oLog = new LogHelper( PropertyInfoBase.class );

	/**
	 * First character of the entry code, copied unchanged; the mode tests and class-name getters
	 * below all switch on it.
	 */
	public final char mMode;
	/**
	 * Second character of the entry code, upper-cased, so a table-editable "t" and a plain "T"
	 * both store 'T'.
	 */
	public final char mType;
	/**
	 * Set when the third entry-code character is 'B' or 'Y'.
	 */
	public final boolean mSpecial;
	/**
	 * Numeric length parsed from the detail for modes s, l, g, r and y. It is -1 when there is a
	 * detail but no length part, and 0 when the entry code is exactly three characters long.
	 */
	public final int mMaxLength;
	/**
	 * Set when the third entry-code character is 'B' or 'I'; hasEditDefined returns it.
	 */
	public final boolean mOnInput;
	/**
	 * True when the second entry-code character is lowercase; buildEntryCode writes the type in
	 * lowercase again to keep this flag.
	 */
	public final boolean mTableEdit;
	/**
	 * Everything after the first three entry-code characters, or "" for a three-character code. It
	 * holds a number for string-like modes and a class name for page and Java-object modes.
	 */
	public final String mDetail;
	/**
	 * Digits after the '.' in a Decimal ('R') detail, or -1 when there are none or the type is not
	 * 'R'.
	 */
	public final int mDecimalPrecision;
	/**
	 * The full entry code as given, pooled through StringPool; toString and the change* methods
	 * derive from it.
	 */
	public final String mEntryCode;

	// for storing names of modes
	private static final HashMap oModeNames = new HashMap();
	// for storing names of types
	private static final HashMap oTypeNames;

	//
	// For building arrays; should use these unless these is a good reason not to
	//
	public static final int MAX_MODES = 15;
	/**
	 * Maps each of the fifteen valid mode characters to a distinct slot 0..14, so arrays of size
	 * MAX_MODES can be indexed by mode. Any other character throws a RuntimeException rather than
	 * returning a sentinel.
	 */
	public static int getModeIndex(char aInput)
	{
		switch (aInput)
		{
		case '?': return 0;
		case 'U': return 1;
		case 'u': return 2;
		case 's': return 3;
		case 'g': return 4;
		case 'l': return 5;
		case 'S': return 6;
		case 'G': return 7;
		case 'L': return 8;
		case 'J': return 9;
		case 'O': return 10;

		case 'o': return 11;
		case 'r': return 12;
		case 'y': return 13;
		case ' ': return 14;

		default:
			throw new RuntimeException("Invalid mode specified: " + aInput);
		}
	}

	public static final int MAX_TYPES = 23;
	/**
	 * Upper-cases the input first, so a table-edit letter such as 't' gets the same slot as 'T'
	 * (2). Returned slots lie within 0..22 and fit arrays of MAX_TYPES; no character maps to 11 or
	 * 21. Unmatched characters throw a RuntimeException.
	 */
	public static int getTypeIndex(char aInput)
	{
		switch (Character.toUpperCase(aInput))
		{
		case '?': return 0;
		case ' ': return 1;
		case 'T': return 2;
		case 'I': return 3;
		case 'i': return 4;
		case 'P': return 5;
		case 'M': return 6;
		case 'D': return 7;
		case 'C': return 8;
		case 'S': return 9;
		case 'B': return 10;
		case 'N': return 12;
		case 'R': return 13;
		case 'E': return 14;
		case 'A': return 15;
		case '|': return 16;
		case '*': return 17;
		case '!': return 18;

		case 'j': return 19;
		case 'J': return 20;

		case 'H': return 22;

		default:
			throw new RuntimeException("Invalid type specified: " + aInput);
		}
	}

	public static final int MAX_MODIFIERS = 4;
	/**
	 * Slots 0..3 match the four modifier letters that the string constructor accepts as the third
	 * entry-code character; anything else throws.
	 */
	public static int getModifierIndex(char aInput)
	{
		switch (aInput)
		{
		case 'N': return 0;
		case 'I': return 1;
		case 'B': return 2;
		case 'Y': return 3;

		default:
			throw new RuntimeException("Invalid modifier specified: " + aInput);
		}
	}

	//
	// Cache of simple attribute strings, by entry code
	//
	private static final Map oSimpleAttributes = new ConcurrentHashMap();
	public static String getSimpleAttributeForEntryCode(String aEntryCode)
	{
		String sResult = (String)PropertyInfoBase.oSimpleAttributes.get(aEntryCode);
		if (sResult == null)
		{
			// On a miss, the buffer is filled once and then used twice: a pooled copy goes into
			// the cache, and exchangeForString turns the same buffer into the returned value. The
			// cache must be written before the exchange.
			StringBuffer sbCalculate = StringBufferFactory.acquire();
			sbCalculate.append("@Z:").append(aEntryCode).append(':');
			PropertyInfoBase.oSimpleAttributes.put(aEntryCode,StringPool.add(sbCalculate));
			sResult = StringBufferFactory.exchangeForString(sbCalculate);
		}
		return sResult;
	}

	//
	// Names of modes and types
	//
	static
	{
		// Lookup table for nameForMode, keyed by boxed mode character; it is filled once while the
		// class loads and is only read after that.
		oModeNames.put(new Character('?'), "unknown");
		oModeNames.put(new Character('s'), "String");
		oModeNames.put(new Character('l'), "StringList");
		oModeNames.put(new Character('g'), "StringGroup");
		oModeNames.put(new Character('S'), "Page");
		oModeNames.put(new Character('L'), "PageList");
		oModeNames.put(new Character('u'), "UnknownList");
		oModeNames.put(new Character('U'), "UnknownGroup");
		oModeNames.put(new Character('G'), "PageGroup");
		oModeNames.put(new Character('J'), "JavaObject");
		oModeNames.put(new Character('o'), "JavaObjectList");
		oModeNames.put(new Character('O'), "JavaObjectGroup");
		oModeNames.put(new Character('r'), "JavaProperty");
		oModeNames.put(new Character('y'), "JavaPropertyList");
		oModeNames.put(new Character(' '), "unresolved");

		// oTypeNames is a blank final, so it can only be assigned here; nameForType reads it.
		oTypeNames = new HashMap();
		oTypeNames.put(new Character('?'), "unknown");
		oTypeNames.put(new Character(' '), "Freeform");
		oTypeNames.put(new Character('T'), "Text");
		oTypeNames.put(new Character('I'), "Identifier");
		oTypeNames.put(new Character('i'), "IDString");
		oTypeNames.put(new Character('P'), "Password");
		oTypeNames.put(new Character('M'), "DateTime");
		oTypeNames.put(new Character('D'), "Date");
		oTypeNames.put(new Character('C'), "TimeOfDay");
		oTypeNames.put(new Character('S'), "TrueFalse");
		oTypeNames.put(new Character('B'), "YesOrNo");
		oTypeNames.put(new Character('N'), "Number");
		oTypeNames.put(new Character('N'), "Integer");
		oTypeNames.put(new Character('R'), "Decimal");
		oTypeNames.put(new Character('E'), "Double");
		oTypeNames.put(new Character('A'), "Amount");
		oTypeNames.put(new Character('|'), "ToplevelPage");
		oTypeNames.put(new Character('*'), "IncludedPage");
		oTypeNames.put(new Character('!'), "DistinctPage");
		oTypeNames.put(new Character('j'), "JavaObject");
		oTypeNames.put(new Character('J'), "JavaBean");
		oTypeNames.put(new Character('H'), "TextEncrypted");
	}

	/**
	 * Copies every field through the source's getters; getDetail and getEntryCode hand over the
	 * same String references rather than reparsing.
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
	 * Parses an entry code laid out as mode, type, modifier and optional detail. For example,
	 * "srI10.2" gives mode 's', type 'R', table edit on, standard access, input on, length 10 and
	 * precision 2.
	 */
	PropertyInfoBase(String aEntryCode)
	{
		// At least three characters are required because the mode, type and modifier are read by
		// fixed index below.
		if (aEntryCode.length() < 3)
			throw new InvalidParameterException("aEntryCode", getClass().getName(), "PropertyInfoImpl(String)",
					"entry code is too short: (" + aEntryCode.length() + ") '" + aEntryCode + "'");

		mEntryCode = StringPool.add(aEntryCode);

		mMode = aEntryCode.charAt(0);
		// The table-edit flag is read before upper-casing, since upper-casing for mType erases the
		// distinction.
		mTableEdit = Character.isLowerCase(aEntryCode.charAt(1));
		mType = Character.toUpperCase(aEntryCode.charAt(1));

		// Each modifier letter sets both flags together: 'B' sets both, 'Y' only special, 'I' only
		// on-input, 'N' neither. Any other letter rejects the whole code.
		switch (aEntryCode.charAt(2))
		{
			case 'B': mSpecial = true; mOnInput = true; break;
			case 'Y': mSpecial = true; mOnInput = false; break;
			case 'I': mSpecial = false; mOnInput = true; break;
			case 'N': mSpecial = false; mOnInput = false; break;
			default:
				throw new InvalidParameterException("aEntryCode", getClass().getName(), "PropertyInfoImpl(String)",
						"corrupt entry code (" + aEntryCode + "); third character must be one of: Y, N, B, I");
		}


		// Only codes longer than three characters carry a detail. Because every branch of the mode
		// switch assigns both numeric fields, the blank finals are always definitely assigned.
		if (aEntryCode.length() > 3)
		{
			mDetail = StringPool.add(aEntryCode, 3);
			// Only string-like and Java-property modes read the detail as numbers; page and
			// Java-object modes keep it as a class name.
			switch (mMode)
			{
			case 's':
			case 'l':
			case 'g':
			case 'r':
			case 'y':
			{
				String maxLength = this.mDetail;
				String decimalPrecision = "";
				// Only Decimal splits on '.'. For any other type the whole detail is the length:
				// "sTN20" gives length 20 and precision -1.
				if (this.mType == 'R')
				{
					int split = this.mDetail.indexOf(".");
					if (split != -1)
					{
						// A leading dot means precision only: "sRN.3" gives length -1 and
						// precision 3.
						if (split == 0)
						{
							maxLength = "";
							decimalPrecision = StringPool.add(this.mDetail,1);
						}
						else
						{
							// Splits around the first dot: "sRN12.4" gives split 2, length "12"
							// and precision "4".
							maxLength = StringPool.add(this.mDetail,0,split);
							decimalPrecision = StringPool.add(this.mDetail,split+1);
						}
					}
				}
				if (decimalPrecision.length() > 0)
				{
					// Integer.parseInt throws NumberFormatException for a non-numeric part, so a
					// code such as "sTNabc" fails construction.
					mDecimalPrecision = Integer.parseInt(decimalPrecision);
				}
				else
				{
					mDecimalPrecision = -1;
				}
				if (maxLength.length() > 0)
				{
					mMaxLength = Integer.parseInt(maxLength);
				}
				else
				{
					mMaxLength = -1;
				}
			}
			break;
			default:
			{
				// Page and Java-object modes keep the detail only as text; both numbers are -1.
				mDecimalPrecision = -1;
				mMaxLength = -1;
			}
			}
		}
		else
		{
			// A bare three-character code sets length 0 rather than -1 and uses "" as the detail.
			mDecimalPrecision = -1;
			mMaxLength = 0;
			mDetail = "";
		}
	}


	/**
	 * Matches only the exact names "pxObjClass" and "pySubscript"; compareTo == 0 is plain
	 * case-sensitive equality, and null counts as not reserved.
	 */
	public static final boolean hasAccessReserved(String aPropName)
	{
		if (aPropName == null) return false;
		return aPropName.compareTo("pxObjClass") == 0 || aPropName.compareTo("pySubscript") == 0;
	}

	public final char getMode() { return mMode; }

	public final char getType() { return mType; }

	final public int getMaxLength() { return mMaxLength; }

	final int getDecimalPrecision() { return mDecimalPrecision; }

	/**
	 * Both branches return mDetail as it stands, so a null detail comes back as null.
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
	 * The detail is returned only for page modes S, L and G, including "+" or "-" as they stand;
	 * every other mode gives "".
	 */
	public final String getEmbeddedPageClass()
	{
		if (
			mMode == 'S'
			|| mMode == 'L'
			|| mMode == 'G'
		)
		{
			if (mDetail != null)
			{
				return mDetail;
			}
			else
			{
				return "";
			}
		}
		return "";
	}

	/**
	 * Get embedded page class name except for "+" and "-"
	 * @return page class name as a string or "" if the class name is "+" or "-"
	 */
	public final String getSpecificEmbeddedPageClass()
	{
		if (
			mMode == 'S'
			|| mMode == 'L'
			|| mMode == 'G'
		)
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
			else
			{
				return "";
			}
		}
		return "";
	}

	/**
	 * Mirrors getEmbeddedPageClass for the Java-object modes J, o and O, whose detail holds a
	 * class name; all other modes give "".
	 */
	public final String getJavaObjectClass()
	{
		if (
			mMode == 'J'
			|| mMode == 'o'
			|| mMode == 'O'
		)
		{
			if (this.mDetail != null)
			{
				return this.mDetail;
			}
			else
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}

	/**
	 * Reports the on-input half of the modifier, true for 'B' and 'I'.
	 */
	final public boolean hasEditDefined() { return mOnInput; }

	/**
		Mode is String

		@return <code>true, if this instance's <code>mode</code> is 's' String</code>
	*/
	public final boolean isModeString() { return mMode == 's'; }

	/**
		Mode is Java Property

		@return <code>true, if this instance's <code>mode</code> is 'r' Java Property</code>
	*/
	public final boolean isModeJavaProperty() { return mMode == 'r'; }

	/**
	 * Only 'y' counts; the Java-property scalar 'r' is not a list.
	 */
	public final boolean isModeJavaPropertyList() { return mMode == 'y'; }
	/**
		Mode is Java Object

		@return <code>true, if this instance's <code>mode</code> is 'J' Java Object</code>
	*/
	public final boolean isModeJavaObject() { return mMode == 'J'; }
	/**
		Mode is the scalar Java Object mode

		@param aMode character denoting the mode to check
		@return <code>true, if <code>mode</code> is 'J' Java Object</code>
	*/
	public static final boolean isModeJavaObject( char aMode ) { return aMode == 'J'; }
	/**
		Mode is String List

		@return <code>true, if this instance's <code>mode</code> is 'l' String List</code>
	*/
	public final boolean isModeStringList() { return mMode == 'l'; }

	/**
		Mode is String Group

		@return <code>true, if this instance's <code>mode</code> is 'g' String Group</code>
	*/
	public final boolean isModeStringGroup() { return mMode == 'g'; }

	/**
		Mode is Page... what else where you expecting?

		@return <code>true, if this instance's <code>mode</code> is 'S' Page</code>
	*/
	public final boolean isModePage()
	{
		return isModePage( mMode );
	}

	/**
		Mode is list.

		@return <code>true, if this instance's <code>mode</code> is 'l', 'u', 'o', 'L' or 'y'</code>
	*/
	public final boolean isModeList()
	{
		return isModeList(mMode);
	}

	/**
		Mode is group.

		@return <code>true, if this instance's <code>mode</code> is 'g', 'O', 'G' or 'U'</code>
	*/
	public final boolean isModeGroup()
	{
		return isModeGroup(mMode);
	}

	/**
		Mode is unknown

		@return <code>true, if this instance's <code>mode</code> is '?', ' ', 'u' or 'U'</code>
	*/
	public final boolean isModeUnknown()
	{
		// The same four-character test as the static isModeUnknown(char), repeated inline on the
		// field.
		switch(mMode)
		{
			case ' ':
			case '?':
			case 'u':
			case 'U':
				return true;
			default:
				return false;
		}
	}

	/**
		Mode is Page List

		@return <code>true, if this instance's <code>mode</code> is 'L' Page List</code>
	*/
	public final boolean isModePageList()
	{
		return isModePageList(mMode);
	}

	/**
		Mode is Page Group

		@return <code>true, if this instance's <code>mode</code> is 'G' Page Group</code>
	*/
	public final boolean isModePageGroup()
	{
		return isModePageGroup(mMode);
	}

	/**
	 * Only the '?' type counts; the blank freeform type is tested separately by hasTypeFreeform.
	 */
	public final boolean hasTypeUnknown() { return mType == '?'; }
	public static final boolean isTypeUnknown(char aType) { return aType == '?'; }

	final public boolean hasTypeFreeform() { return mType == ' '; }
	final public boolean hasTypeText() { return mType == 'T'; }
	final public boolean hasTypeIdentifier() { return mType == 'I'; }
	final public boolean hasTypePassword() { return mType == 'P'; }
	final public boolean hasTypeTextEncrypted() { return mType == 'H'; }
	final public boolean hasTypeDateTime() { return mType == 'M'; }
	final public boolean hasTypeDate() { return mType == 'D'; }
	final public boolean hasTypeTimeOfDay() { return mType == 'C'; }
	final public boolean hasTypeTrueFalse() { return mType == 'S'; }
	final public boolean hasTypeYesOrNo() { return mType == 'B'; }
	final public boolean hasTypeNumber() { return mType == 'N'; }
	final public boolean hasTypeInteger() { return mType == 'N'; }
	final public boolean hasTypeDecimal() { return mType == 'R'; }
	final public boolean hasTypeDouble() { return mType == 'E'; }
	final public boolean hasTypeAmount() { return mType == 'A'; }
	final public boolean hasTypeTopLevelPage() { return mType == '|'; }
	final public boolean hasTypeIncludedPage() { return mType == '*'; }
	final public boolean hasTypeDistinctPage() { return mType == '!'; }

	/**
	 * The two access tests are exact complements, derived from the modifier letter.
	 */
	final public boolean hasAccessStandard() { return mSpecial==false; }
	final public boolean hasAccessSpecial() { return mSpecial==true; }

	/**
	 * Reflects whether the type character in the entry code was lowercase.
	 */
	public final boolean hasTableEdit() { return mTableEdit==true; }


	/**
		Tests that a candidate String is non-empty and contains no control characters and no '"'.
		Characters are checked from the end, up to ten per pass.
	*/
	public static final boolean isValidDictionaryIdentifier(String aIdentifier)
	{
		// Rejects null and "", then checks every character from the last one backwards for ISO
		// control characters or '"'.
		if (aIdentifier == null || aIdentifier.length()<1) return false;

		boolean valid = true;
		int limit = aIdentifier.length();
		char c;
		int inThisPass = 0;
		// p counts down to 0 and is the index of the next character to check, plus one.
		int p = limit;

		while ( valid && p>0 )
		{
			// The first pass checks p % 10 characters, then every pass checks ten through the
			// switch fall-through. For length 23 that is three (indices 22..20), then ten, then
			// ten. The result is tested only between passes, so one pass always finishes even
			// after a failure.
			inThisPass = p % 10;
			switch ( inThisPass )
			{
				// p % 10 == 0 enters at the top and falls through all ten cases.
				case 0:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 9:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 8:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 7:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 6:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 5:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 4:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 3:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 2:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
				case 1:
					p-=1; c = aIdentifier.charAt(p); valid &= !(Character.isISOControl(c)) && c!='"';
			}
		}
		return valid;
	}



	/**
		Returns the cached PropertyInfo whose entry code is this one with the type replaced.

		@param aNewType new type associated with this entry code
	*/
	public final PropertyInfoImpl changeType(char aNewType)
	{
		// Rebuilds the code with only the type replaced. buildEntryCode writes no detail for modes
		// other than s, l and g, so for page or Java-object modes the new code is three characters
		// long.
		String newEntryCode = PropertyInfoBase.buildEntryCode(
			mMode, aNewType, mMaxLength, mDecimalPrecision, mSpecial, mOnInput, mTableEdit);

		return DictionaryCache.getPropertyInfo(newEntryCode);
	}


	/**
		Returns the cached PropertyInfo whose entry code is the first three characters of this one
		followed by the given class name.

		@param aNewClass new page class associated with this entry code
	*/
	public final PropertyInfoImpl changeClass(String aNewClass)
	{
		// Keeps mode, type (including its case) and modifier, and appends the new class as the
		// detail: "SIN" plus "X" gives "SINX".
		String newEntryCode = mEntryCode.substring(0,3) + aNewClass;
		return DictionaryCache.getPropertyInfo(newEntryCode);
	}

	/**
		Returns the cached PropertyInfo whose entry code is this one with the mode replaced.

		@param aNewMode new mode for this entry code
	*/
	public final PropertyInfoImpl changeMode(char aNewMode)
	{
		// Keeps the original type character with its case, so table editing is preserved, and
		// passes the detail through unchanged, or null when there is none.
		if (mEntryCode.length() > 3)
		{
			return DictionaryCache.getPropertyInfo(
				aNewMode, mEntryCode.charAt(1), mEntryCode.charAt(2),
				StringPool.add(mEntryCode, 3) );
		}
		else
		{
			return DictionaryCache.getPropertyInfo(
				aNewMode, mEntryCode.charAt(1), mEntryCode.charAt(2),	null );
		}
	}

	/**
		Returns the cached PropertyInfo whose entry code is this one with the max length replaced.

		@param aNewMaxLength new max length associated with this entry code
	*/
	public final PropertyInfoImpl changeMaxLength(int aNewMaxLength)
	{
		// Only modes s, l and g carry the length in the rebuilt code, so for other modes the new
		// length does not appear in it.
		String newEntryCode = PropertyInfoBase.buildEntryCode(
			mMode, mType, aNewMaxLength, mDecimalPrecision, mSpecial, mOnInput, mTableEdit);

		return DictionaryCache.getPropertyInfo(newEntryCode);
	}

	/**
		Returns the cached PropertyInfo whose entry code is this one with the table edit flag replaced.

		@param aNewTableEdit new table editability flag associated with this entry code
	*/
	public final PropertyInfoImpl changeTableEdit(boolean aNewTableEdit)
	{
		// Table editing is encoded solely by the case of the type character, which buildEntryCode
		// sets from the flag.
		String newEntryCode = PropertyInfoBase.buildEntryCode(
			mMode, mType, mMaxLength, mDecimalPrecision, mSpecial, mOnInput, aNewTableEdit);

		return DictionaryCache.getPropertyInfo( newEntryCode );
	}

	/**
		@return the entry code of this property info
	*/
	public final String getEntryCode() { return mEntryCode; }

	/**
	 * Uses the switch-based display names, such as "String List", not the oModeNames table used by
	 * nameForMode, such as "StringList".
	 */
	public final String getModeName() { return getModeName( mMode ); }

	public final String getTypeName() { return getTypeName( mType ); }

	/**
		@see #getEntryCode
	*/
	public final String toString() { return getEntryCode(); }

	/**
	 * Looks the mode up in oModeNames; a character missing from it, such as 'x', yields "(x)
	 * unknown" instead of null.
	 */
	public static String nameForMode( char aMode )
	{
		String result = (String)oModeNames.get( new Character(aMode) );
		if (result == null)
		{
			result = "(" + aMode + ") unknown";
		}
		return result;
	}


	/**
	 * Same lookup as nameForMode but over oTypeNames; for example, 'Z' yields "(Z) unknown".
	 */
	public static String nameForType( char aType )
	{
		String result = (String)oTypeNames.get( new Character(aType) );
		if (result == null)
		{
			result = "(" + aType + ") unknown";
		}
		return result;
	}


	/**
		@return <CODE>true</CODE> if new type if narrower than old type
	*/
	static boolean isNarrowerType( char aOldType, char aNewType )
	{
		// Answers whether a value of the old type can be reinterpreted as the new one. For
		// example, old 'T' and new 'N' give true, old 'N' and new 'T' give false, and old '?'
		// accepts anything. Old types not listed, such as '|', always give false.
		switch ( aOldType )
		{
			case '?':
				return true;
			case 'i':
				return aNewType=='i';
			case 'I':
				return aNewType=='i' || aNewType=='I';
			case 'A':
				switch ( aNewType )
				{
					case 'A':
					case 'R':
					case 'E':
					case 'N':
						return true;
				}
				// Reached only when the inner switch found no match, falling through to the false
				// result.
				break;
			case 'T':
				switch ( aNewType )
				{
					case 'T':
					case 'A':
					case 'R':
					case 'E':
					case 'N':
					case 'M':
					case 'C':
					case 'S':
					case 'B':
					case 'I':
					case 'i':
				 return true;
				}
				break;
			case 'R':
			case 'E':
				switch ( aNewType )
				{
					case 'R':
					case 'E':
					case 'N':
						return true;
				}
				break;
			case ' ':
				switch ( aNewType )
				{
					case ' ':
					case 'T':
					case 'A':
					case 'R':
					case 'E':
					case 'B':
					case 'N':
					case 'M':
					case 'C':
					case 'S':
					case 'I':
					case 'i':
					case 'P':
					 return true;
				}
				break;
			case 'N':
			case 'M':
			case 'D':
			case 'C':
			case 'H':
			case 'P':
				// These types narrow only to themselves: 'D' to 'D' is true, 'D' to 'M' is false.
				return aOldType==aNewType;
			case 'S':
			case 'B':
				// Both boolean types narrow only to 'S', so 'B' to 'B' is false.
				return aNewType=='S';
		}
		return false;
	}


	/**
		Builds an entry code String.

		@param aMode character for mode part of entry code
		@param aType character for type part of entry code
		@param aMaxLength value for max length part of entry code
		@param aSpecial boolean test to see if entry code should be set to <code>SpecialInput</code> or <code>Special</code>
		@param aOnInput boolean test to see if entry code should be set to <code>SpecialInput</code> or <code>StandardInput</code>
	*/
	public static final String buildEntryCode(
		char aMode, char aType, int aMaxLength, int aDecimalPrecision,
		boolean aSpecial, boolean aOnInput, boolean aTableEdit)
	{
		// Produces the canonical code from the decoded parts; the string constructor reverses it.
		// For example, ('s', 'R', 10, 2, false, true, true) gives "srI10.2".
		StringBuffer entryCode = StringBufferFactory.acquire(4);

		// Three placeholder spaces let the mode, type and modifier be set by index.
		entryCode.append("   ");

		entryCode.setCharAt(0, aMode);

		if (aTableEdit)
			entryCode.setCharAt(1, Character.toLowerCase(aType));
		else
			entryCode.setCharAt(1, aType);


		// Picks the modifier letter from the two flags: both set gives 'B', special only 'Y',
		// input only 'I', neither 'N'.
		if ( aSpecial )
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
		else if (aOnInput)
		{
			entryCode.setCharAt(2, 'I');
		}
		else
		{
			entryCode.setCharAt(2, 'N');
		}

		// Only s, l and g append the numbers. A value of -1 suppresses its part, so length -1 with
		// precision 3 gives the suffix ".3", and length -1 with precision -1 adds nothing.
		switch ( aMode )
		{
			case 's':
			case 'l':
			case 'g':
				if (aMaxLength > -1)
					entryCode.append( aMaxLength );
				if (aDecimalPrecision > -1)
					entryCode.append( '.' ).append( aDecimalPrecision );
				break;
			default:
				break;
		}

		// The value is copied out before the buffer goes back to StringBufferFactory, because the
		// released buffer may be reused.
		final String value = entryCode.substring(0, entryCode.length());
		StringBufferFactory.release(entryCode);
		return value;
	}


	/**
		<p>
		For group and list modes, return a corresponding scalar mode
		of the same imprecison; any other given mode is returned unchanged.
		</p>
		<p>
		Note: results are undefined and unpredictable for invalid inputs
		and for intervening semantically invalid modes (e.g. java objects
		cannot contains page values, which may in turn contain java objects).
		</p>

		@param aMode the mode to depolymorphize
		@return a mode which is not group or list equivalent to the input value
	*/
	public static final char convertAggregateModeToScalar( char aMode )
	{
		// Maps every list or group mode to its scalar form: 'L' gives 'S', 'y' gives 'r', and 'g'
		// gives 's'.
		switch(aMode)
		{
			case 'L':
			case 'G': return 'S';
			case 'o':
			case 'O': return 'J';
			case 'u':
			case 'U': return '?';
			case 'l':
			case 'g': return 's';
			case 'y': return 'r';
		}
		return aMode;
	}


	/**
		<p>
		For scalar modes, return a corresponding list mode
		of the same imprecison; any other given mode is returned unchanged.
		</p>
		<p>
		<b>Note</b> that list sorting is NOT changed.
		</p>
		<p>
		Note: results are undefined and unpredictable for invalid inputs
		and for intervening semantically invalid modes (e.g. java objects
		cannot contains page values, which may in turn contain java objects).
		</p>

		@param aMode the mode to repolymorphize
		@return the list mode equivalent to the input value
	*/
	public static final char convertScalarModeToList( char aMode )
	{
		// There is no case for 'r' list counterparts beyond 'y'; 'S' gives 'L', and modes that are
		// already lists come back unchanged.
		switch(aMode)
		{
			case 'S': return 'L';
			case 'J': return 'o';
			case '?': return 'u';
			case 's': return 'l';
			case 'r': return 'y';
		}
		return aMode;
	}

	/**
		<p>
		For scalar modes, return a corresponding group mode
		of the same imprecison; any other given mode is returned unchanged.
		</p>
		<p>
		Note: results are undefined and unpredictable for invalid inputs
		and for intervening semantically invalid modes (e.g. java objects
		cannot contains page values, which may in turn contain java objects).
		</p>

		@param aMode the mode to repolymorphize
		@return the group mode equivalent to the input value
	*/
	public static final char convertScalarModeToGroup( char aMode )
	{
		// Unlike the list conversion there is no case for 'r', so 'r' is returned unchanged.
		switch(aMode)
		{
			case 'S': return 'G';
			case 'J': return 'O';
			case '?': return 'U';
			case 's': return 'g';
		}
		return aMode;
	}

	/**
	 * 	<p>
		For group and list modes, return a corresponding scalar mode
		of the same imprecison; any other given mode is returned unchanged.
		</p>
		<p>
		Note: results are undefined and unpredictable for invalid inputs
		and for intervening semantically invalid modes (e.g. java objects
		cannot contains page values, which may in turn contain java objects).
		</p>
	 * @param aPropInfo the property info to depolymorphize
	 * @return a property info with the scalar mode, or the input if it is not a group or list
	 */
	public static final ImmutablePropertyInfo convertAggregateModeToScalar( ImmutablePropertyInfo aPropInfo )
	{
		// Scalar modes return the argument itself without a cast. Aggregate modes cast to
		// PropertyInfoImpl, so another ImmutablePropertyInfo implementation with an aggregate mode
		// throws ClassCastException.
		char c = aPropInfo.getMode();
		switch(c)
		{
			case 'L':
			case 'G': return ((PropertyInfoImpl)aPropInfo).changeMode( 'S' );
			case 'o':
			case 'O': return ((PropertyInfoImpl)aPropInfo).changeMode( 'J' );
			case 'u':
			case 'U': return ((PropertyInfoImpl)aPropInfo).changeMode( '?' );
			case 'l':
			case 'g': return ((PropertyInfoImpl)aPropInfo).changeMode( 's' );
			case 'y': return ((PropertyInfoImpl)aPropInfo).changeMode( 'r' );
		}
		return aPropInfo;
	}

	/**
		Mode is Page List

		@return <code>true, if <code>mode</code> is 'L' Page List</code>
	*/
	public static final boolean isModePageList( char aMode )
	{
		return aMode == 'L';
	}
	public static final boolean isModeJavaPropertyList( char aMode )
	{
		return aMode == 'y';
	}
	public static final boolean isModeStringList( char aMode )
	{
		return aMode == 'l';
	}
	public static final boolean isModeJavaObjectList( char aMode )
	{
		return aMode == 'o';
	}

	/**
		Mode is unknown, or a group or list of <i>unknowns</i>...

		@return <code>true, if <code>mode</code> is '?', ' ', 'u' or 'U'</code>
	*/
	public static final boolean isModeUnknown( char aMode )
	{
		switch(aMode)
		{
			case ' ':
			case '?':
			case 'u':
			case 'U':
				return true;
			default:
				return false;
		}
	}

	/**
		Mode is Page Group

		@return <code>true, if <code>mode</code> is 'G' Page Group</code>
	*/
	public static final boolean isModePageGroup( char aMode )
	{
		return aMode == 'G';
	}

	/**
		Mode is String Group

		@return <code>true, if <code>mode</code> is 'g' String Group</code>
	*/
	public static final boolean isModeStringGroup( char aMode )
	{
		return aMode == 'g';
	}

	/**
	 * Only 'O' counts; page and string groups use their own tests.
	 */
	public static final boolean isModeObjectGroup( char aMode )
	{
		return aMode == 'O';
	}

	/**
	 * Display name for a mode.
	 */
	public static final String getModeName( char aMode )
	{
		// Any character not listed, including ' ', returns "Unknown" rather than throwing.
		switch( aMode )
		{
			case '?':
				return "Unknown";
			case 's':
				return "String";
			case 'l':
				return "String List";
			case 'g':
				return "String Group";
			case 'S':
				return "Page";
			case 'L':
				return "Page List";
			case 'u':
				return "List of Unknowns";
			case 'U':
				return "Group of Unknowns";
			case 'G':
				return "Page Group";
			case 'J':
				return "Java Object";
			case 'o':
				return "Java Object List";
			case 'O':
				return "Java Object Group";
			case 'r':
				return "Java Property";
			case 'y':
				return "Java Property List";

			default:
				return "Unknown";
		}
	}

	/**
	 * Display name for a type.
	 */
	public static final String getTypeName( char aType )
	{
		// Unlisted characters, including '?', return "Unknown". 'r' has a name here even though it
		// is a mode letter.
		switch( aType )
		{
			case ' ':
				return "Free Form";
			case 'T':
				return "Text";
			case 'I':
				return "Identifier";
			case 'i':
				return "Id String";
			case 'P':
				return "Password";
			case 'M':
				return "Date Time";
			case 'D':
				return "Date";
			case 'C':
				return "TimeOfDay";
			case 'S':
				return "True-False";
			case 'B':
				return "YesOrNo (depricated)";
			case 'N':
				return "Integer";
			case 'R':
				return "Decimal";
			case 'E':
				return "Double";
			case 'A':
				return "Amount";
			case '|':
				return "Top-Level Page";
			case '*':
				return "Included Page";
			case '!':
				return "Distinct Page";
			case 'j':
				return "Java Object";
			case 'r':
				return "Java Property";
			case 'H':
				return "TextEncrypted";
			default:
				return "Unknown";
		}
	}


	/**
		Tests a candidate String to see if it is a valid idstring.
		<br><br>
		The first character must be '@', '_' or a Unicode identifier start; the rest may also be
		Unicode identifier parts, '.' or '-'.

		@param aIdentifier a string containing option letters, numbers and a few specials.
	*/
	public static final boolean isValidIdString( final String aIdentifier )
	{
		// Rejects null, "", and a first character that is not '@', '_' or a Unicode identifier
		// start.
		if (aIdentifier == null || aIdentifier.length()<1) return false;
		if (aIdentifier.charAt( 0 ) != '@' && aIdentifier.charAt( 0 ) != '_' && !Character.isUnicodeIdentifierStart( aIdentifier.charAt( 0 ) ) ) return false;

		boolean valid = true;
		int limit = aIdentifier.length();
		char c;
		int inThisPass = 0;
		int p = limit;
		// Uses the same backward, ten-per-pass walk as isValidDictionaryIdentifier, so the first
		// character is checked again here under the wider rule.
		while ( valid && p>0 )
		{
			inThisPass = p % 10;
			switch ( inThisPass )
			{
				case 0:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 9:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 8:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 7:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 6:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 5:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 4:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 3:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 2:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
				case 1:
					p-=1; c = aIdentifier.charAt(p); valid &=  c=='_' || c=='.' || c=='@' || c=='-' || Character.isUnicodeIdentifierPart(c);
			}
		}
		return valid;
	}


	/**
		@param aMode character denoting the mode to check
		@return <code>true, if <code>mode</code> is a list</code>
	*/
	public static final boolean isModeList( char aMode )
	{
		// Lists are 'L', 'o', 'l', 'y' and 'u'; the scalars they come from are never lists.
		switch(aMode)
		{
			case 'L':
			case 'o':

			case 'l':
			case 'y':
			case 'u':
				return true;
			default:
					return false;
		}
	}


	/**
		@param aMode character denoting the mode to check
		@return <code>true, if <code>mode</code> is a group</code>
	*/
	public static final boolean isModeGroup( char aMode )
	{
		// Groups are 'G', 'O', 'U' and 'g'; there is no Java-property group.
		switch(aMode)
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
		Mode is a list or a group

		@return <code>true, if <code>mode</code> is a group or a list</code>
	*/
	public static final boolean isModeGroupOrList( char aMode )
	{
		// The list and group sets do not overlap, so at most one of the two calls returns true.
		return isModeList( aMode ) || isModeGroup( aMode );
	}


	/**
		Mode is Page... what else where you expecting?

		@param aMode character denoting the mode to check
		@return <code>true, if <code>mode</code> is 'S' Page</code>
	*/
	public static final boolean isModePage( char aMode )
	{
		return  aMode == 'S';
	}


	/**
		Mode is String

		@param aMode character denoting the mode to check
		@return <code>true, if <code>mode</code> is 's' String</code>
	*/
	public static final boolean isModeString( char aMode )
	{
		return  aMode == 's';
	}



// -------------------------  string utilities  ---------------------------

	public static final String sDefaultEntryCode_Page = "S?N";
	public static final String sDefaultAttribute_Page = "@Z:S?N:";
	public static final String sDefaultEntryCode_Page_Group = "G?N";
	public static final String sDefaultAttribute_Page_Group = "@Z:G?N:";
	public static final String sDefaultEntryCode_Page_List = "L?N";
	public static final String sDefaultAttribute_Page_List = "@Z:L?N:";
	public static final String sDefaultEntryCode_String = "s?N";
	public static final String sDefaultAttribute_String = "@Z:s?N:";
	public static final String sDefaultEntryCode_String_Group = "g?N";
	public static final String sDefaultAttribute_String_Group = "@Z:g?N:";
	public static final String sDefaultEntryCode_String_List = "l?N";
	public static final String sDefaultAttribute_String_List = "@Z:l?N:";
	public static final String sDefaultEntryCode_Unknown = "??N";
	public static final String sDefaultAttribute_Unknown = "@Z:??N:";
	public static final String sDefaultEntryCode_Unknown_Group = "U?N";
	public static final String sDefaultAttribute_Unknown_Group = "@Z:U?N:";
	public static final String sDefaultEntryCode_Unknown_List = "u?N";
	public static final String sDefaultAttribute_Unknown_List = "@Z:u?N:";
	public static final String sDefaultEntryCode_JavaObject = "J?N";
	public static final String sDefaultAttribute_JavaObject = "@Z:J?N:";
	public static final String sDefaultEntryCode_JavaObject_Group = "O?N";
	public static final String sDefaultAttribute_JavaObject_Group = "@Z:O?N:";
	public static final String sDefaultEntryCode_JavaObject_List = "o?N";
	public static final String sDefaultAttribute_JavaObject_List = "@Z:o?N:";
	public static final String sDefaultEntryCode_JavaProperty = "r?N";
	public static final String sDefaultAttribute_JavaProperty = "@Z:r?N:";
	public static final String sDefaultEntryCode_JavaProperty_List = "y?N";
	public static final String sDefaultAttribute_JavaProperty_List = "@Z:y?N:";

	/**
	 * Unlike the other defaults, this code carries a concrete type 'I' and modifier 'Y', so the
	 * string constructor reads it as special with no input.
	 */
	public static final String sDefaultEntryCode_pxObjClass = "sIY";
	public static final String sDefaultAttribute_pxObjClass = "@Z:sIY:";

	/**
	 * These markers are two characters each, which matches the fixed two-character cut in
	 * removeAttribute.
	 */
	public static final String sAttribute_Error = "@E";
	public static final String sAttribute_Incompatible = "@I";
	public static final String sAttribute_Protected = "@P";
	public static final String sAttribute_Undefined = "@U";
	public static final String sAttribute_External = "@X";



	/**
		Changes the mode component of a dictionary property's attr, returning
		a new String. The String cannot be <code>null</code>.
		<br><br>
		<em>NOTE:</em>
		If the given input string is missing, it will be constructed. The type used will be "?" and the other
		flags will be "N.

		@param aAttribute @Z: attribute
		@param aNewMode new mode desired for the attribute
		@return String attribute
	*/
	public static String changeMode( String aAttribute, char aNewMode )
	{
		// An empty attribute gets a default code for the new mode, so an unsupported mode throws
		// from getDefaultEntryCode. Otherwise only the character after "@Z:" is replaced:
		// "@Z:sTN20:" with 'l' gives "@Z:lTN20:".
		StringBuffer buff = StringBufferFactory.acquire(128);
		if ( aAttribute.length() == 0 )
		{
			buff.append( "@Z:" );
			buff.append( getDefaultEntryCode( aNewMode ) );
			buff.append( ':' );
		}
		else
		{
			// A non-empty attribute must contain "@Z:", because the mode is located at a fixed
			// offset from it.
			int modePos = aAttribute.indexOf( "@Z:" );
			buff.append( StringPool.add( aAttribute, 0, modePos + 3 ) ); // "@Z:"
			buff.append( aNewMode ); // mode
			buff.append( StringPool.add( aAttribute, modePos + 4 ) ); // rest after the mode
		}
		final String result = StringPool.add(buff);
		StringBufferFactory.release(buff);
		return result;
	}



	/**
		Changes the entrycode component of a dictionary property's attr, returning
		a new String. The String cannot be <code>null</code>.

		@param aAttribute @Z: attribute
		@param aEntryCode new entry code desired for the attribute
		@return String attribute
	*/
	public static String changeEntryCode( String aAttribute, String aEntryCode )
	{
		// Replaces the text between "@Z:" and the next ':'. For example, "@Z:sTN20:@E" with
		// "sTN30" gives "@Z:sTN30:@E".
		StringBuffer buff = StringBufferFactory.acquire(128);
		if ( aAttribute.length() == 0 )
		{
			buff.append( "@Z:" ).append(aEntryCode).append(':');
		}
		else
		{
			int modePos = aAttribute.indexOf( "@Z:" );
			// The search starts after "@Z:" so that the colon inside that prefix is skipped;
			// everything from the closing colon onward is kept.
			int trailingColonPos = aAttribute.indexOf(':', modePos + 3) ;
			buff.append( StringPool.add( aAttribute, 0, modePos + 3 ) ); // "@Z:"
			buff.append( aEntryCode );
			buff.append( StringPool.add( aAttribute, trailingColonPos ) ); // ":"
		}

		final String result = StringPool.add(buff);
		StringBufferFactory.release(buff);
		return result;
	}



	/**
		Changes the type component of a dictionary property's attr, returning
		a new String. The String cannot be <code>null</code>.
		<br><br>
		<em>NOTE:</em>
		If the given input string is missing, it will be constructed. The mode used will be "?" and the other
		flags will be "N.

		@param aAttribute @Z: attribute
		@param aNewType new type desired for the attribute
		@return String attribute
	*/
	public static String changeType( String aAttribute, char aNewType )
	{
		// An empty attribute becomes "@Z:?<type>N:". Otherwise the single character at "@Z:" plus
		// 4 is overwritten, so a lowercase table-edit type is lost when an uppercase type is
		// passed.
		StringBuffer buff = StringBufferFactory.acquire(128);

		if ( aAttribute.length() == 0 )
		{
			// default mode to undefined here
			buff.append( "@Z:?" ).append(aNewType).append("N:");
		}
		else
		{

			// The prefix is kept through the mode character, and the rest is kept from the
			// character after the old type.
			int modePos = aAttribute.indexOf( "@Z:" );


			buff.append( StringPool.add( aAttribute, 0, modePos + 4 ) ); // "@Z:" + mode
			buff.append( aNewType );
			buff.append( StringPool.add( aAttribute, modePos + 5 ) ); // rest after the type
		}

		final String result = StringPool.add(buff);
		StringBufferFactory.release(buff);
		return result;
	}


	/**
		<p>
		Changes the MaxLength component of a dictionary property's attr, returning
		a new String. The String cannot be <code>null</code>.
		</p>
		<p>
		<em>NOTE:</em>
		The original entry code is looked up in the dictionary cache.
		</p>

		@param aAttribute @Z: attribute
		@param aMaxLength new maximum field length desired for the attribute
		@return String attribute
	*/
	public static String changeMaxLength( String aAttribute, int aMaxLength )
	{
		// Resolves the attribute's entry code through the dictionary cache, changes its length
		// there, and then writes the resulting code back with changeEntryCode, keeping any other
		// markers.
		final PropertyInfoBase propInfo = DictionaryCache.getPropertyInfo(
			getEntryCodeFromAttribute( aAttribute ) );

		final String newEntryCode = propInfo.changeMaxLength( aMaxLength ).getEntryCode();

		return changeEntryCode( aAttribute, newEntryCode );
	}



	/**
		Builds default entry code string for a mode.

		@param aMode the mode desired for the default entry code
		@return String entry code
	*/
	public static String getDefaultEntryCode( char aMode )
	{
		// Maps each of the fourteen named modes to its default code; ' ' and any other character
		// throw InvalidParameterException.
		final String s;
		switch ( aMode )
		{
			case 'S': s = PropertyInfoBase.sDefaultEntryCode_Page; break;
			case 'L': s = PropertyInfoBase.sDefaultEntryCode_Page_List; break;
			case 'G': s = PropertyInfoBase.sDefaultEntryCode_Page_Group; break;
			case 's': s = PropertyInfoBase.sDefaultEntryCode_String; break;
			case 'g': s = PropertyInfoBase.sDefaultEntryCode_String_Group; break;
			case 'l': s = PropertyInfoBase.sDefaultEntryCode_String_List; break;
			case 'u': s = PropertyInfoBase.sDefaultEntryCode_Unknown_List; break;
			case 'U': s = PropertyInfoBase.sDefaultEntryCode_Unknown_Group; break;
			case '?': s = PropertyInfoBase.sDefaultEntryCode_Unknown; break;
			case 'J': s = PropertyInfoBase.sDefaultEntryCode_JavaObject; break;
			case 'o': s = PropertyInfoBase.sDefaultEntryCode_JavaObject_List; break;
			case 'O': s = PropertyInfoBase.sDefaultEntryCode_JavaObject_Group; break;
			case 'r': s = PropertyInfoBase.sDefaultEntryCode_JavaProperty; break;
			case 'y': s = PropertyInfoBase.sDefaultEntryCode_JavaProperty_List; break;
			default:
			{
				throw new InvalidParameterException("aMode", "ClipboardUtilities", "getDefaultEntryCode(char)",
					"must be a PropertyInfo.MODE_* constant");
			}
		}
		return s;
	}


	/**
		Builds default attribute string for a mode.

		@param aMode the mode desired for the default attribute
		@return String attribute
	*/
	public static String getDefaultAttribute( char aMode )
	{
		// Same mapping as getDefaultEntryCode but returns the "@Z:"-wrapped form.
		final String s;
		switch ( aMode )
		{
			case 'S': s = PropertyInfoBase.sDefaultAttribute_Page; break;
			case 'L': s = PropertyInfoBase.sDefaultAttribute_Page_List; break;
			case 'G': s = PropertyInfoBase.sDefaultAttribute_Page_Group; break;
			case 's': s = PropertyInfoBase.sDefaultAttribute_String; break;
			case 'g': s = PropertyInfoBase.sDefaultAttribute_String_Group; break;
			case 'l': s = PropertyInfoBase.sDefaultAttribute_String_List; break;
			case 'u': s = PropertyInfoBase.sDefaultAttribute_Unknown_List; break;
			case 'U': s = PropertyInfoBase.sDefaultAttribute_Unknown_Group; break;
			case '?': s = PropertyInfoBase.sDefaultAttribute_Unknown; break;
			case 'J': s = PropertyInfoBase.sDefaultAttribute_JavaObject; break;
			case 'o': s = PropertyInfoBase.sDefaultAttribute_JavaObject_List; break;
			case 'O': s = PropertyInfoBase.sDefaultAttribute_JavaObject_Group; break;
			case 'r': s = PropertyInfoBase.sDefaultAttribute_JavaProperty; break;
			case 'y': s = PropertyInfoBase.sDefaultAttribute_JavaProperty_List; break;
			default:
			{
				throw new InvalidParameterException("aMode", "ClipboardUtilities", "getDefaultAttribute(char)",
					"must be a PropertyInfo.MODE_* constant");
			}
		}
		return s;
	}


	public static String getEntryCodeFromAttribute( String aAttribute )
	{
		int entryCodeStart = aAttribute.indexOf( "@Z" );
		if ( entryCodeStart < 0 ) return "";
		entryCodeStart = entryCodeStart + 3;
		int entryCodeEnd = aAttribute.indexOf( ':', entryCodeStart );
		if ( entryCodeEnd < 0 ) entryCodeEnd = aAttribute.length();
		return StringPool.add(aAttribute,entryCodeStart,entryCodeEnd);
	}

	/**
	 * Builds an "@Z:" attribute string around the given entry code.
	 */
	public static String createAttributeUsingEntryCode(String aEntryCode)
	{
		// Builds the "@Z:<code>:" form directly each time; getSimpleAttributeForEntryCode caches
		// the same result.
		StringBuffer buff = StringBufferFactory.acquire(256);
		buff.append( "@Z:" ).append( aEntryCode ).append( ":" );
		final String attr = StringPool.add(buff);
		StringBufferFactory.release(buff);
		return attr;
	}

	/**
	 * Returns the mode from an entry code (e.g. "l?Y" returns mode 'l'), or '?' if it is empty.
	 */
	public static char getModeFromEntryCode( final String aEntryCode )
	{
		// An empty code maps to '?'; otherwise the first character is returned without checking
		// that it is a valid mode.
		if ( aEntryCode.length() == 0 ) return '?';
		return aEntryCode.charAt( 0 );
	}


	/**
	 * Appends the marker only if it does not already occur anywhere in the string; the test is
	 * plain substring containment.
	 */
	public static String addAttribute( String aAttributeString, String aAttribute )
	{
		final int index = aAttributeString.indexOf(aAttribute);
		if (index >= 0) return aAttributeString;
		StringBuffer buff = StringBufferFactory.acquire(256);
		buff.append( aAttributeString );
		buff.append( aAttribute );
		return StringBufferFactory.exchangeForString(buff);
	}


	public static String removeAttribute( String aAttributeString, String aAttribute )
	{
		final int index = aAttributeString.indexOf( aAttribute );
		if ( index < 0 ) return aAttributeString;
		StringBuffer buff = StringBufferFactory.acquire(256);
		buff.append( aAttributeString.substring( 0, index ) );
		buff.append( aAttributeString.substring( index + 2 ) );
		return StringBufferFactory.exchangeForString(buff);
	}



	/**
		Generically look for an attribute string inside a property attribute.
		Think of this as calling contains, but doing error checking too.

		@param aAttributeString - string to search within
		@param aAttribute - string to search for
		@return boolean value indicating whether the attribute is found within the attribute string
	*/
	public static boolean isAttributePresent( String aAttributeString, String aAttribute )
	{
		// Null means absent; otherwise this is plain substring containment.
		if (aAttributeString == null) return false;
		final int index = aAttributeString.indexOf( aAttribute );
		if ( index >= 0 ) return true;

		return false;
	}


	/**
		Extracts the mode from a property attribute.

		@param aAttribute the attribute string to get the mode from
		@return character representing the mode
	*/
	public static char getModeFromAttribute( String aAttribute )
	{
		// Strings shorter than four characters give '?'. Otherwise the string is expected to
		// contain "@Z", and the mode is read three characters after it.
		if ( aAttribute == null ) throw new InvalidParameterException("aAttribute","PropertyInfoBase","getModeFromAttribute","cannot be null");
		if ( aAttribute.length() < 4 ) return '?';
		final int entryCodeStart = aAttribute.indexOf( "@Z" );
		return aAttribute.charAt(entryCodeStart+3);
	}


	/**
		Extracts the type from a property attribute. This member is almost never needed!
		You probably want to use a <code>PropertyInfoImpl</code> and its access methods.

		@param aAttribute the attribute string to get the type from
		@return character representing the type
	*/
	public static char getTypeFromAttribute( String aAttribute )
	{
		// Upper-cases the character four past "@Z", so a table-edit lowercase type reads the same
		// as its uppercase form.
		if ( aAttribute.length() < 5 ) return '?';
		final int entryCodeStart = aAttribute.indexOf( "@Z" );
		return Character.toUpperCase( aAttribute.charAt( entryCodeStart + 4 ) );
	}


	/**
		Extracts the type from a property entry code. This is the
		recommended way to get a type.

		@param aEntryCode the entry code to get the type from
		@return character representing the type
	*/
	public static char getTypeFromEntryCode( final String aEntryCode )
	{
		// The code needs at least two characters; the result is upper-cased the same way the
		// string constructor stores mType.
		return Character.toUpperCase( aEntryCode.charAt(1) );
	}


	/**
		Extracts the <code>Special</code> member (third character of the entry code) from a property
		attribute; this indicates the degree of access and text input handled for this
		property.

		@param aAttribute the attribute string to get the special modifier from
		@return character representing the special modifier
	*/
	public static char getSpecialFromAttribute( String aAttribute )
	{
		// Reads the modifier five characters past "@Z" and upper-cases it; strings shorter than
		// five characters give '?'.
		if ( aAttribute.length() < 5 ) return '?';
		final int entryCodeStart = aAttribute.indexOf( "@Z" );
		return Character.toUpperCase( aAttribute.charAt( entryCodeStart + 5 ) );
	}


	/**
		Determines if a property is either "B" or "Y" (i.e., the Special flag is set for the property)

		@param aAttribute the attribute string to get the special modifier from
		@return <code>true, if either "B" or "Y"</code>
	*/
	public static boolean isSpecial( String aAttribute )
	{
		// True for 'B' and 'Y', the same letters that set mSpecial in the string constructor.
		char special = getSpecialFromAttribute( aAttribute );
		return special == 'B' || special == 'Y';
	}

}
