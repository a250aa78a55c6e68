/*
 * Sets the context page's pyReturnAccessCode to 0 after reading the first-use assembler, the
 * assembler and the key map from that page; unlike the absent-method function, it emits no code.
 * invoke returns null because the method has no result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Rule utility function: dataAccessMethodAccess implementation class.
 */
public class dataAccessMethodAccess_080101_1762210230066685838 extends pega_rulesengine_dataaccessfua
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rulesengine_dataaccessfua.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		dataAccessMethodAccess08_01_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1]);
		return null;
	}

	
	public static final void dataAccessMethodAccess08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
	{
		// Each getObject result is cast, so an object of another type on the page throws
		// ClassCastException before the access code is set.
		FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

		JavaGeneratorExtended object = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
		fua.isEditing();

		ExpressionMap object1 = (ExpressionMap)aAssemblerContext.getObject("pyParamKeys");
		// The value 0 does not depend on the keys or the assembler read above.
		aAssemblerContext
		.getProperty("pyReturnAccessCode")
		.setValue(0);

	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"dataAccessMethodAccess",
			"RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODACCESS #20180713T132723.107 GMT",
			"08-01-01",
			"20180713T132723.107 GMT",
			"Pega-RulesEngine",
			"Yes"
	};
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
