package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class IsJavaReservedWord_080101_8170106869888077835 extends pega_rules_default implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);

	public IsJavaReservedWord_080101_8170106869888077835() {
	}

	@Override
	public Object invoke(Object[] aArgs) throws Exception {
		boolean pzReturnValue = IsJavaReservedWord08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * This is the implementation for rule
	 * @rule_ref 08-01-01 RULE-UTILITY-FUNCTION DEFAULT ISJAVARESERVEDWORD #20180713T131436.845 GMT
	 * IsJavaReservedWord
	 *
	 * This Function will accept a String value as an argument and will determine whether
	 * the value is a reserved Java Word or not.
	 *
	 * @param String theValue
	 * @return boolean Returns a boolean value, true indicating that indeed the value is a reserved Java Word
	 */
	public static final boolean IsJavaReservedWord08_01_01(String theValue) {

		// Null and strings of fewer than two characters return false before any comparison. No
		// keyword in the list is shorter than two characters, so this check only short-circuits
		// the comparisons.
		if (theValue == null || theValue.length() < 2) {
			return false;
		}

		// Matching is exact and case sensitive, so "Class" or " class" returns false. The literals
		// true, false and null are not in this list and return false. Keywords are compared one by
		// one, so adding a word means adding another equals clause.
		if (theValue.equals("abstract") || theValue.equals("default") || theValue.equals("if") || theValue.equals("private") || theValue.equals("this") || theValue.equals("boolean")
				|| theValue.equals("do") || theValue.equals("implements") || theValue.equals("protected") || theValue.equals("throw") || theValue.equals("break") || theValue.equals("double")
				|| theValue.equals("import") || theValue.equals("public") || theValue.equals("throws") || theValue.equals("byte") || theValue.equals("else") || theValue.equals("instanceof")
				|| theValue.equals("return") || theValue.equals("transient") || theValue.equals("case") || theValue.equals("extends") || theValue.equals("int") || theValue.equals("short")
				|| theValue.equals("try") || theValue.equals("catch") || theValue.equals("final") || theValue.equals("interface") || theValue.equals("static") || theValue.equals("void")
				|| theValue.equals("char") || theValue.equals("finally") || theValue.equals("long") || theValue.equals("strictfp") || theValue.equals("volatile") || theValue.equals("class")
				|| theValue.equals("float") || theValue.equals("native") || theValue.equals("super") || theValue.equals("while") || theValue.equals("const") || theValue.equals("for")
				|| theValue.equals("new") || theValue.equals("switch") || theValue.equals("continue") || theValue.equals("goto") || theValue.equals("package")
				|| theValue.equals("synchronized")) {
			return true;
		}

		return false;
	}

	private static final String pzMetadataString[] = {
		"IsJavaReservedWord", "RULE-UTILITY-FUNCTION DEFAULT ISJAVARESERVEDWORD #20180713T131436.845 GMT", "08-01-01", "20180713T131436.845 GMT", "Pega-RULES", "Yes"
	};

	@Override
	public final String[] pzGetMetaData() {
		return pzMetadataString;
	}

	/**
	 * Returns the Rule Set that should be used for the version of this Rule with an unqualified
	 * timestamp.
	 * @return String[]
	 */
	public static String[] getRuleSetForUnqualifiedVersion() {
		return new String[] {
			pzMetadataString[4], pzMetadataString[2]
		};
	}

}
