/*
 * Emits, through the first-use assembler stored on the context page, a statement that calls
 * FUAUtil.throwUnresolvedAssemblyError with the page's message descriptor as its argument. invoke
 * forwards the tools object and the context page and returns null because the method has no
 * result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Rule utility function: dataAccessMethodAbsent implementation class.
 */
public class dataAccessMethodAbsent_080101__8260618328133761712 extends pega_rulesengine_dataaccessfua
	implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rulesengine_dataaccessfua.class);


	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		dataAccessMethodAbsent08_01_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1]);
		return null;
	}

	
	public static final void dataAccessMethodAbsent08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
	{
		// The page must hold this object as a FirstUseAssembler; another type makes the cast
		// throw, and a null leads to a NullPointerException at the first fua call.
		FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

		JavaGeneratorExtended object = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
		fua.isEditing();

		//  get message to print
		String aMsgDescr = aAssemblerContext.getString("pyParamMessageDescriptor");

		// add code that throws an unresolved assembly error carrying the message
		fua.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
		// The three emit steps must stay in this order to form one statement: the opening of the
		// call, the descriptor as a string expression, then the closing parenthesis, semicolon and
		// newline.
		fua.newStringExpression(aMsgDescr,true).addExpression(true,false);
		fua.addCode(");\n");
	}
	
	private static final String[] pzMetadataString = new String[]
	{
			"dataAccessMethodAbsent",
			"RULE-UTILITY-FUNCTION DATAACCESSFUA DATAACCESSMETHODABSENT #20180713T132723.103 GMT",
			"08-01-01",
			"20180713T132723.103 GMT",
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
