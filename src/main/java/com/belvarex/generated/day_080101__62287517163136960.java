/*
 * Returns the day of month, in GMT, for a BigDecimal holding a count of days since the epoch. The
 * value is shifted for negative fractions, cut to whole days, scaled to milliseconds and read back
 * through a GregorianCalendar.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class day_080101__62287517163136960 extends pega_rules_datetime implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

	public Object invoke(Object[] aArgs) throws Exception {
		int pzReturnValue = day08_01_01(
			(BigDecimal) aArgs[0]
		);
		return pzReturnValue;
	}

	public static final int day08_01_01 (
		BigDecimal belvaRexDate
	)
	{
		// GMT keeps the result independent of the server's default zone, so whole days map
		// straight to calendar days.
		GregorianCalendar inputDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
		// negative fractional values are moved down one day so longValue() floors instead of truncating
		if (belvaRexDate.signum() == -1) {
			double intPart = belvaRexDate.doubleValue();
			if (Math.floor(belvaRexDate.doubleValue()) != 
					belvaRexDate.doubleValue()) {
				belvaRexDate = belvaRexDate.subtract(BigDecimal.ONE);
			}
		}

		// Example: 1.75 becomes 1, then 86400000 ms, one day after the epoch; -0.5 becomes -1.5
		// after the shift and then -1, the day before the epoch.
		inputDate.setTimeInMillis(belvaRexDate.longValue() * 86400000l);
		
		return inputDate.get(GregorianCalendar.DAY_OF_MONTH);
	}

	private static final String[] pzMetadataString = {
		"day",
		"RULE-UTILITY-FUNCTION DATETIME DAY--(BIGDECIMAL) #20180713T131433.034 GMT",
		"08-01-01",
		"20180713T131433.034 GMT",
		"Pega-RULES",
		"Final"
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
