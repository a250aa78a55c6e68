/*
 * Orders two date-time strings for sorting, returning -1, 0 or 1. Null values come first, then
 * blank ones, then values the thread's date utilities cannot parse; only two parsed dates are
 * compared by time. Equal strings return 0 before any parsing is done.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.DateTimeUtils;

import java.util.Date;

public class defaultCompareDates_080101_1098256559036389365 extends pega_rules_sort implements Function {

	private static final LogHelper oLog = new LogHelper(pega_rules_sort.class);

	public Object invoke(Object[] aArgs) throws Exception {
		int pzReturnValue = defaultCompareDates08_01_01(
			(String) aArgs[0], 
			(String) aArgs[1]
		);
		return pzReturnValue;
	}

	public static final int defaultCompareDates08_01_01 (
		String value1,
		String value2
	)
	{
		if (value1 == null && value2 == null) {
	        return 0;
	    } else if (value1 == null) {
	        return -1;
	    } else if (value2 == null) {
	        return 1;
	    }
		
		if (value1.equals(value2)){
			return 0;
		}
		
		// Blank text is ordered before any non-blank value without being parsed.
		if (value1.trim().equals("")){
	        return -1;
	    } else if (value2.trim().equals("")){
	        return 1;
	    }
		
		// Needs a current thread context, since the parser comes from it.
		DateTimeUtils dtu = ThreadContainer.get().getDateTimeUtils();
		Date date1 = dtu.parseDateTimeString(value1);
		Date date2 = dtu.parseDateTimeString(value2);
        
        // A null result from parsing is treated as unparsable, and such values sort before real
        // dates.
        if (date1 == null && date2 == null) {
            return 0;
        } else if (date1 == null) {
            return -1;
        } else if (date2 == null){
            return 1;
        }

        // Two strings in different formats can still parse to the same instant and tie here.
        if (date1.equals(date2)){
            return 0;
        }
		    
		if (date1.before(date2)){
			return -1;
		}
		
		return 1;
	}

	private static final String[] pzMetadataString = {
		"defaultCompareDates",
		"RULE-UTILITY-FUNCTION SORT DEFAULTCOMPAREDATES #20180713T131441.564 GMT",
		"08-01-01",
		"20180713T131441.564 GMT",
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
