/*
 * Emits, into code being assembled, one statement that calls FUAUtil.throwUnresolvedAssemblyError
 * with the context page's pyParamMessageDescriptor as a string argument; invoke unpacks two
 * arguments and returns null.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public
class flowActionMethodAbsent_080101__8016555347870731425 extends pega_processengine_flowactionfua implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_processengine_flowactionfua.class);

	public Object invoke( Object[] aArgs )
		throws Exception
	{
		// The function produces no value, so the caller always receives null.
		flowActionMethodAbsent08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
		return null;
	}

	public static final void flowActionMethodAbsent08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools,
                                                          com.lanritec.belvarex.pub.clipboard.ClipboardPage aAssemblerContext
                                                          ) {

        // The context page must hold both objects under these property names; a value of another
        // type makes the cast throw ClassCastException.
        com.lanritec.belvarex.pub.generator.FirstUseAssembler fua =
            (com.lanritec.belvarex.pub.generator.FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
        com.lanritec.belvarex.pub.generator.JavaGeneratorExtended assembler =
            (com.lanritec.belvarex.pub.generator.JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");
        fua.isEditing();
        
        //     Get the message descriptor.
        String aMsgDescr = aAssemblerContext.getString("pyParamMessageDescriptor"); //PyParamMessageDescriptor
        //     Assemble a call to FUAUtil.throwUnresolvedAssemblyError()
        fua.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");	
        // The descriptor is added as a string expression between the opening text and the closing
        // ");\n". The three calls on fua must stay in this order to form a single call statement.
        fua.newStringExpression(aMsgDescr, true).addExpression(true, false);
        fua.addCode(");\n");
        return;
    }


	private static final String[] pzMetadataString = { "flowActionMethodAbsent", "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODABSENT #20180713T133137.538 GMT", "08-01-01", "20180713T133137.538 GMT", "Pega-ProcessEngine", "Final" };

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4],pzMetadataString[2]};
	}
}
