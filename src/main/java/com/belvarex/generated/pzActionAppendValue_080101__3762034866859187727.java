/*
 * Offers a six-argument form of the append-value function that forwards to the longer inherited
 * pzActionAppendValue with client use, URL encoding and parameter registration turned off.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.List;

public class pzActionAppendValue_080101__3762034866859187727 extends pega_uiengine_pzcontrol
implements Function
{
private static final LogHelper oLog = new LogHelper( pega_uiengine_pzcontrol.class ) ;


public Object invoke(Object[] aArgs)
throws Exception {
   // Unpacks the six positional arguments in order, unboxing the two Boolean flags, and always
   // returns null.
   pzActionAppendValue08_01_01((java.lang.String) aArgs[0],(ClipboardPage) aArgs[1],(java.lang.Boolean) aArgs[2],(java.lang.Boolean) aArgs[3],(List) aArgs[4],(FirstUseAssembler) aArgs[5]);
	return null;
}

public final static void pzActionAppendValue08_01_01(java.lang.String configValue,ClipboardPage cellPage,boolean bIsGrid, boolean bIsRowAction, List propRefList, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler ) 
{
	// Only the value, cell page, grid and row-action flags, reference list and assembler come from
	// the caller; the other positions are fixed as three false flags and three nulls.
	pzActionAppendValue(configValue, cellPage, bIsGrid, bIsRowAction, propRefList, false, false, false,
						null, null, null, assembler);

}


private final static String[] pzMetadataString = new String[] {
	"pzActionAppendValue"
		,"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDVALUE #20180713T133342.978 GMT"
		,"08-01-01"
		,"20180713T133342.978 GMT"
		,"Pega-UIEngine"
		,"Final"
};

public final String[] pzGetMetaData(){
    return pzMetadataString ;
}
/**
 * Returns a new array each time, holding metadata entries 4 and 2.
 */
public static String[] getRuleSetForUnqualifiedVersion() {
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}
}
