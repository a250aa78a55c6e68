/*
 * Builds a fixed table that maps conversion names to a pair of Java source fragments: text emitted
 * before an operand and text emitted after it, so that generated code converts a value from one
 * Java type to another. The static initializer fills the table once when the class loads, and it
 * is only read after that. The three identify methods read a node's Java type, its promoted Java
 * type and, for expressions, its promoted Pega type, and return a table key or null. The
 * expression and reference methods can also change the node. getConversionEntry turns a key into
 * its fragment pair. getOperatorCode supplies arithmetic operator text, using method-call form for
 * BigDecimal.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesValueForm;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.Map;

public final class ConversionUtility {

	private static final String VERSION =
		ModuleVersion.register("$Id: ConversionUtility.java 45408 2013-02-03 21:09:23Z AlexMorgan $"); //$NON-NLS-1$

	/**
	 * Indexes into each two-element entry: slot 0 holds the text placed before the operand and
	 * slot 1 the text placed after it.
	 */
	private static final int PREPEND = 0;
	private static final int APPEND  = 1;

	// empty prepend/append pair, used when no conversion applies
	final static String [] CONVCODE_NONE = new String[] { "", "" };

	// conversion name -> { prepend, append }
	private static final Map gConvCodes = new HashMap(128);
	static {
		// Runs during class initialization, which is the only time the unsynchronized HashMap is
		// written, so every lookup sees the complete table.
		initializeCoversionCodes(); // code lines initializing the above map
	}

	private static void initializeCoversionCodes() {

		// Keys have the form CC_<javaType>_<promotedType>, optionally followed by a Pega date/time
		// type name or by _notconstant, which is how identifyExpressionConversionCode builds them;
		// for example, the operand flag becomes String.valueOf(flag).
		setConvEntry("CC_boolean_String", "String.valueOf(", ")");
		setConvEntry("CC_boolean_StringBuffer", "new StringBuffer(String.valueOf(", "))");

		setConvEntry("CC_double_int", "FUAUtil.intValue(", ")");
		setConvEntry("CC_double_StringBuffer", "new StringBuffer( Double.toString(", "))");
		setConvEntry("CC_double_BigDecimal_notconstant", "BigDecimal.valueOf(", ")");
		// The operand x becomes (((x) != 0.0) ? true : false), so any non-zero value is true; NaN
		// is also true because NaN != 0.0 holds.
		setConvEntry("CC_double_boolean", "(((", ") != 0.0) ? true : false)");
		setConvEntry("CC_double_Date", "com.lanritec.belvarex.priv.FUAUtil.convertBDAsDate(pega, new BigDecimal(", "))");
		// These date/time variants are tried first when the promoted Pega type is date- or
		// time-like; the prefix ends with a comma, so the operand becomes the call's second
		// argument.
		setConvEntry("CC_double_String_datetime", "PRStringFormat.doubleToPega(PropertyInfo.TYPE_DATETIME,", ")" );
		setConvEntry("CC_double_String_date", "PRStringFormat.doubleToPega(PropertyInfo.TYPE_DATE,", ")" );
		setConvEntry("CC_double_String_timeofday", "PRStringFormat.doubleToPega(PropertyInfo.TYPE_TIMEOFDAY,", ")" );
		setConvEntry("CC_double_String", "Double.toString(", ")");

		// The cast prefix binds only to the primary that follows it, so the operand text must be a
		// single primary or parenthesized if the whole value is to be cast.
		setConvEntry("CC_int_double", "(double)", "");
		setConvEntry("CC_int_StringBuffer", "new StringBuffer( Integer.toString(", "))");
		setConvEntry("CC_int_BigDecimal_notconstant", "BigDecimal.valueOf(", ")");
		setConvEntry("CC_int_boolean", "(((", ") != 0) ? true : false)");
		setConvEntry("CC_int_Date", "com.lanritec.belvarex.priv.FUAUtil.convertBDAsDate(pega, new BigDecimal(", "))");
		setConvEntry("CC_int_String_datetime", "PRStringFormat.intToPega(PropertyInfo.TYPE_DATETIME,", ")" );
		setConvEntry("CC_int_String_date", "PRStringFormat.intToPega(PropertyInfo.TYPE_DATE,", ")" );
		setConvEntry("CC_int_String_timeofday", "PRStringFormat.intToPega(PropertyInfo.TYPE_TIMEOFDAY,", ")" );
		setConvEntry("CC_int_String", "Integer.toString(", ")");

		// The prefix is empty and the suffix is a method call, so prop becomes prop.toBoolean().
		setConvEntry("CC_ClipboardProperty_boolean", "", ".toBoolean()");
		setConvEntry("CC_ClipboardProperty_double", "", ".toDouble()");
		setConvEntry("CC_ClipboardProperty_int", "", ".toInteger()");
		setConvEntry("CC_ClipboardProperty_Date", "", ".toDate()");
		setConvEntry("CC_ClipboardProperty_String", "", ".toString()");
		// The operand's text is wrapped in a new buffer: p becomes new StringBuffer(p.toString()).
		setConvEntry("CC_ClipboardProperty_StringBuffer", "new StringBuffer(", ".toString())");

		setConvEntry("CC_Object_String", "", ".toString()");
		setConvEntry("CC_Object_StringBuffer", "new StringBuffer(", ".toString())");

		setConvEntry("CC_BigDecimal_double", "", ".doubleValue()");
		setConvEntry("CC_BigDecimal_int", "FUAUtil.intValue(", ")");
		// compareTo ignores scale, so a zero with a different scale such as 0.00 yields false.
		setConvEntry("CC_BigDecimal_boolean", "(", ".compareTo(BigDecimal.ZERO) != 0)");
		setConvEntry("CC_BigDecimal_Date", "com.lanritec.belvarex.priv.FUAUtil.convertBDAsDate(pega, ", ")");
		setConvEntry("CC_BigDecimal_String_datetime", "PRStringFormat.bigDecimalToPega(PropertyInfo.TYPE_DATETIME,", ")" );
		setConvEntry("CC_BigDecimal_String_date", "PRStringFormat.bigDecimalToPega(PropertyInfo.TYPE_DATE,", ")" );
		setConvEntry("CC_BigDecimal_String_timeofday", "PRStringFormat.bigDecimalToPega(PropertyInfo.TYPE_TIMEOFDAY,", ")" );
		setConvEntry("CC_BigDecimal_String", "", ".format(-1, -1)");

		// Each StringBuffer source reuses the matching String helper and adds .toString() to the
		// buffer, so these keys mirror the String keys.
		setConvEntry("CC_StringBuffer_BigDecimal_datetime", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDateTime(pega, ", ".toString())");
		setConvEntry("CC_StringBuffer_BigDecimal_date", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDate(pega, ", ".toString())");
		setConvEntry("CC_StringBuffer_BigDecimal_timeofday", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsTime(pega, ", ".toString())");
		setConvEntry("CC_StringBuffer_BigDecimal", "com.lanritec.belvarex.priv.FUAUtil.parseBigDecimal(", ".toString())");
		setConvEntry("CC_StringBuffer_boolean", "tools.interpretBoolean(", ".toString())");
		setConvEntry("CC_StringBuffer_double", "com.lanritec.belvarex.priv.FUAUtil.parseDouble(", ".toString())");
		setConvEntry("CC_StringBuffer_int", "com.lanritec.belvarex.priv.FUAUtil.parseInt(", ".toString())");
		setConvEntry("CC_StringBuffer_String", "", ".toString()");

		setConvEntry("CC_String_ClipboardPage", "tools.findPage(", ")");
		setConvEntry("CC_String_BigDecimal_datetime", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDateTime(pega, ", ")");
		setConvEntry("CC_String_BigDecimal_date", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsDate(pega, ", ")");
		setConvEntry("CC_String_BigDecimal_timeofday", "com.lanritec.belvarex.priv.FUAUtil.parseStringAsTime(pega, ", ")");
		setConvEntry("CC_String_BigDecimal", "com.lanritec.belvarex.priv.FUAUtil.parseBigDecimal(", ")");

		setConvEntry("CC_String_boolean", "tools.interpretBoolean(", ")");
		setConvEntry("CC_String_double", "com.lanritec.belvarex.priv.FUAUtil.parseDouble(", ")");
		setConvEntry("CC_String_int", "com.lanritec.belvarex.priv.FUAUtil.parseInt(", ")");
		// There is no timeofday variant of String to Date, and no plain CC_String_Date entry, so a
		// String promoted to Date with a timeofday Pega type finds no key and gets no conversion.
		setConvEntry("CC_String_Date_datetime", "PRDateFormat.parseAsDateTime(null, null, null, ", ")");
		setConvEntry("CC_String_Date_date", "PRDateFormat.parseAsDate(null, null, null, ", ")");
		setConvEntry("CC_String_StringBuffer", "new StringBuffer(", ")");

		// The same key is registered above, and setConvEntry keeps the first registration, so this
		// call leaves the table unchanged.
		setConvEntry("CC_String_ClipboardPage", "tools.findPage(", ")");

		setConvEntry("CC_char_String", "String.valueOf(", ")");

		// Both fragments are empty: the operand is emitted unchanged, yet a non-null name is still
		// returned, unlike a pair with no entry.
		setConvEntry("CC_Date_ClipboardProperty_date", "", "");
		setConvEntry("CC_Date_BigDecimal_datetime", "com.lanritec.belvarex.priv.FUAUtil.convertDateAsBDDateTime(pega, ", ")");
		setConvEntry("CC_Date_BigDecimal_date", "com.lanritec.belvarex.priv.FUAUtil.convertDateAsBDDate(pega, ", ")");
		setConvEntry("CC_Date_String", "PRDateFormat.formatInternalDateTime( ", ")");

		// RC_ keys are chosen directly by identifyReferenceConversionCode from the promoted type,
		// not built from type names.
		setConvEntry("RC_ClipboardPage_String", "", ".toString()");
		setConvEntry("RC_ClipboardPage", "", ".getPageValue()");
		setConvEntry("RC_StringBuffer", "new StringBuffer(", ".toString())");
		setConvEntry("RC_long", "Long.parseLong(", ")");

		// PC_ keys are chosen by identifyParamConversionCode from the promoted type alone.
		setConvEntry("PC_String_ClipboardPage", "tools.findPage(", ")");
		setConvEntry("PC_String_StringBuffer", "new StringBuffer(", ")");
	}

	/**
	 * Tries the Pega-qualified key first, then the _notconstant key, then the plain key, and
	 * returns the first that exists or null. Example: a non-constant int promoted to BigDecimal
	 * with a non-date Pega type tries CC_int_BigDecimal_notconstant, which exists. If that operand
	 * were a constant, the step would be skipped, CC_int_BigDecimal would be missing, and the
	 * result would be null.
	 */
	public static String identifyExpressionConversionCode(PRNodeInfo aNodeInfo) {

		// a little sanity
		TypeCodesJavaImpl aJavaType = aNodeInfo.getJavaType();
		TypeCodesJavaImpl aPromotedJavaType = aNodeInfo.getPromotedJavaType();
		TypeCodesPegaImpl aPromotedPegaType = aNodeInfo.getPromotedPegaType();
		// When the Java type and the promoted type are the same object, no conversion is needed,
		// and the method returns before touching any node.
		if (aJavaType == aPromotedJavaType) return null;

		// names of interest
		String javaName = aJavaType.getName();
		String promotedName = aPromotedJavaType.getName();
		// A Pega name is used only when it is date- or time-like; for example, a String promoted
		// to BigDecimal with a date Pega type tries CC_String_BigDecimal_date first.
		String pegaName = aPromotedPegaType.isDateOrTimeLike() ? aPromotedPegaType.getName() : null;

		// snag a constant node!
		PRConstantNodeInfo constantNode = null;
		// An expression node counts as constant when its source node is a constant; that constant
		// node is the one that gets marked later.
		if (aNodeInfo instanceof PRExpressionNodeInfo) {
			PRNodeInfo childNode = ((PRExpressionNodeInfo)aNodeInfo).getSourceNode();
			if (childNode instanceof PRConstantNodeInfo) constantNode = (PRConstantNodeInfo)childNode;
		} else if (aNodeInfo instanceof PRConstantNodeInfo) {
			constantNode = (PRConstantNodeInfo)aNodeInfo;
		}

		// get the identifier actually used to retrieve the gen parts
		String [] convCode = null;
		String conversionName = null;

		// compare Java AND Pega types
		final String conversionNameBase = "CC_" + javaName + "_" + promotedName; //$NON-NLS-1$ //$NON-NLS-2$
		if (pegaName != null) {
			conversionName = conversionNameBase + "_" + pegaName; //$NON-NLS-1$
			convCode = (String [])gConvCodes.get(conversionName);
		}

		// non-constant operands promoted to BigDecimal use the "_notconstant" variant
		if (convCode == null && constantNode == null && "BigDecimal".equals(promotedName)) { //$NON-NLS-1$
			conversionName = conversionNameBase + "_notconstant"; //$NON-NLS-1$
			convCode = (String [])gConvCodes.get(conversionName);
		}

		// straight match
		if (convCode == null) {
			conversionName = conversionNameBase;
			convCode = (String [])gConvCodes.get(conversionName);
		}

		// set as appropriate
		if (convCode == null) {
			// Clears the name left by the last failed lookup, so callers receive null rather than
			// a key that is not in the table. The marker branch runs only after a key matched: for
			// example, a constant String promoted to BigDecimal skips the _notconstant step,
			// matches CC_String_BigDecimal, and is marked.
			conversionName = null;
		} else if (constantNode != null
			&& "BigDecimal".equals(promotedName) //$NON-NLS-1$
			&& ("String".equals(javaName) || "StringBuffer".equals(javaName))) { //$NON-NLS-1$ //$NON-NLS-2$
			// mark the constant so that no BigDecimal constructor is generated for it
			constantNode.setConversionName("no_constructor_marker");
		}

		// all done
		return conversionName;
	}

	/**
	 * Picks an RC_ key by promoted Java type alone, except that LONG also requires an int or
	 * String source; any other source type gives null. Name-only references always give null.
	 */
	public static String identifyReferenceConversionCode(PRNodeInfo aNodeInfo, PRNodeInfo aNodeToProcess) {

		// some more sanity
		TypeCodesJavaImpl javaType = aNodeInfo.getJavaType();
		TypeCodesJavaImpl promotedJavaType = aNodeInfo.getPromotedJavaType();

		// the conversion code we'll return
		String conversionCode = null;

		// if I am being applied by name only - do nothing!
		if (aNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY) return conversionCode;

		// check the remaining (compatible) cases of interest
		if (promotedJavaType == TypeCodesJavaImpl.CLIPBOARD_PAGE) {
			if (javaType == TypeCodesJavaImpl.STRING) {
				conversionCode = "RC_ClipboardPage_String";

				// the String is used as is, so record it as the promoted type
				aNodeInfo.setPromotedJavaType(javaType);
				// After this, aNodeInfo has the same Java and promoted type, so
				// identifyExpressionConversionCode returns null for it; the node to process is
				// given the same promoted type so the two agree.
				aNodeToProcess.setPromotedJavaType(javaType);

			} else {
				conversionCode = "RC_ClipboardPage";
			}
		} else if (promotedJavaType == TypeCodesJavaImpl.STRING_BUFFER) {
			conversionCode = "RC_StringBuffer";
		} else if (promotedJavaType == TypeCodesJavaImpl.LONG) {
			if (javaType == TypeCodesJavaImpl.INT || javaType == TypeCodesJavaImpl.STRING) {
				conversionCode = "RC_long";
			}
		}
		return conversionCode;
	}

	/**
	 * The key names assume a String source, but the source type is never checked; any other
	 * promoted type gives null.
	 */
	public static String identifyParamConversionCode(PRNodeInfo aNodeInfo) {

		// the conversion code we'll return
		TypeCodesJavaImpl promotedJavaType = aNodeInfo.getPromotedJavaType();
		String conversionCode = null;

		// check the remaining (compatible) cases of interest
		if (promotedJavaType == TypeCodesJavaImpl.CLIPBOARD_PAGE) {
			conversionCode = "PC_String_ClipboardPage";
		} else if (promotedJavaType == TypeCodesJavaImpl.STRING_BUFFER) {
			conversionCode = "PC_String_StringBuffer";
		}
		return conversionCode;
	}

	/**
	 * A null key and an unknown key both return the shared CONVCODE_NONE array, and a found key
	 * returns the table's own array. Callers must not write into the result, or every later lookup
	 * would see the change.
	 */
	public static String [] getConversionEntry(String aKey) {

		// get it
		String [] convCode = (aKey == null) ? CONVCODE_NONE : (String [])gConvCodes.get(aKey);
		if (convCode == null) convCode = CONVCODE_NONE;
		return convCode;
	}

	/**
	 * Any other operator code gives an empty string. Most BigDecimal forms open a method call on
	 * the left operand, which the caller must close. For example, a - b is emitted as a.subtract(
	 * b ). Divide instead uses a static call prefix.
	 */
	public static String getOperatorCode(int oOperator, TypeCodesJavaImpl javaType) {

		String operatorCode = ""; // BigDecimal subtract, for example, would be ".subtract("
		boolean isBigDecimal = javaType == TypeCodesJavaImpl.BIG_DECIMAL;

		// operator token codes: 43 add, 44 subtract, 45 multiply, 46 divide, 47 remainder
		switch (oOperator) {
		case 43:
			operatorCode = isBigDecimal ? ".add(" : "+"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 44:
			operatorCode = isBigDecimal ? ".subtract(" : "-"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 45:
			operatorCode = isBigDecimal ? ".multiply(" : "*"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 46:
			operatorCode = isBigDecimal ? "com.lanritec.belvarex.priv.FUAUtil.divide(" : "/" ; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case 47:
			operatorCode = isBigDecimal ? ".remainder(" : "%"; //$NON-NLS-1$ //$NON-NLS-2$
			break;
		}
		return operatorCode;
	}

	/**
	 * Inserts only when the key is absent, so a later call with the same key is ignored. Each
	 * entry is a new two-element array.
	 */
	private static void setConvEntry(String aKey, String prepend, String append) {

		String [] convCode = (String [])gConvCodes.get(aKey);
		if (convCode == null) {
			convCode = new String[2];
			convCode[PREPEND] = prepend;
			convCode[APPEND]  = append;
			gConvCodes.put(aKey, convCode);
		}
	}
}
