/*
 * Offers a twelve-argument form of the append-value function that passes every argument it
 * receives on to the inherited pzActionAppendValue and adds two null arguments after paramName.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.List;

public class pzActionAppendValue_080301__5063582279680069317 extends pega_uiengine_pzcontrol
implements Function
{
private static final LogHelper oLog = new LogHelper( pega_uiengine_pzcontrol.class ) ;


public Object invoke(Object[] aArgs)
throws Exception {
   // Unpacks the twelve positional arguments in order, unboxing the five Boolean flags, so a null
   // flag fails with NullPointerException; the result is always null.
   pzActionAppendValue08_03_01((java.lang.String) aArgs[0],(ClipboardPage) aArgs[1],(java.lang.Boolean) aArgs[2],(java.lang.Boolean) aArgs[3],(List) aArgs[4],(java.lang.Boolean) aArgs[5],(java.lang.Boolean) aArgs[6],(java.lang.Boolean) aArgs[7],(com.lanritec.belvarex.priv.runtime.IActionRequest) aArgs[8],(java.lang.String) aArgs[9],(java.lang.String) aArgs[10],(FirstUseAssembler) aArgs[11]);
	return null;
}

public final static void pzActionAppendValue08_03_01(java.lang.String configValue,ClipboardPage cellPage,boolean bIsGrid, boolean bIsRowAction,List propRefList,boolean isUsedInClient,boolean bURLencode,boolean bRegisterParam,
		com.lanritec.belvarex.priv.runtime.IActionRequest actionRequest, java.lang.String actionRequestName,java.lang.String paramName, com.lanritec.belvarex.pub.generator.FirstUseAssembler assembler ) 
{
	// Caller arguments keep their order, and the two nulls go between paramName and the assembler,
	// so the assembler stays last; whether output is streamed or emitted still depends on whether
	// the assembler is null.
	pzActionAppendValue(configValue, cellPage, bIsGrid, bIsRowAction, propRefList, isUsedInClient, bURLencode, bRegisterParam,
						actionRequest, actionRequestName, paramName, null, null, assembler);
}


private final static String[] pzMetadataString = new String[] {
	"pzActionAppendValue"
		,"RULE-UTILITY-FUNCTION PZCONTROL PZACTIONAPPENDVALUE--(STRING,CLI805ACB584571D11D0909301738737110 #20190320T065455.669 GMT"
		,"08-03-01"
		,"20190329T124704.529 GMT"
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
