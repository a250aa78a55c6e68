/*
 * Converts a date or date-time string to a BigDecimal through the thread's date utilities, with a
 * text type name choosing how the string is read. invoke unpacks a positional argument array and
 * passes it to the static converter, and the metadata array backs both the metadata getter and the
 * rule-set lookup.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

public class dateTimeToBigDecimal_080101__8569245609356602434 extends pega_rules_datetime implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

	/**
	 * Expects three arguments in order: the date string, the type name and the API handle; an
	 * argument of any other type throws ClassCastException.
	 */
	public Object invoke(Object[] aArgs) throws Exception {
		BigDecimal pzReturnValue = dateTimeToBigDecimal08_01_01(
			(String) aArgs[0], 
			(String) aArgs[1], 
			(PublicAPI) aArgs[2]
		);
		return pzReturnValue;
	}

	public static final BigDecimal dateTimeToBigDecimal08_01_01 (
		String dateString,
		String dateType,
		PublicAPI tools
	)
	{
		DateTimeUtils dtu = tools.getDateTimeUtils();
		DateTimeUtils.DateTypes typeEnum = DateTimeUtils.DateTypes.lookup(dateType);
		// An unknown type name, for which lookup gives null, falls back to DateTime.
		typeEnum = typeEnum == null ? DateTimeUtils.DateTypes.DateTime : typeEnum;
		
		return dtu.dateStringToBigDecimal(dateString, typeEnum);
	}

	private static final String[] pzMetadataString = {
		"dateTimeToBigDecimal",
		"RULE-UTILITY-FUNCTION DATETIME DATETIMETOBIGDECIMAL #20180713T131433.020 GMT",
		"08-01-01",
		"20180713T131433.020 GMT",
		"Pega-RULES",
		"Yes"
	};


	/**
	 * @see com.lanritec.belvarex.pub.runtime.Function#pzGetMetaData()
	 */
	public final String[] pzGetMetaData(){
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion(){
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}
}
