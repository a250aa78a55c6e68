/*
 * Emits Java source through the assembler's addCode that copies each flow parameter onto a new
 * parameters page. Every property of cpParams except pyTempPlaceHolder is first checked by
 * translating its expression; if that leaves an unresolved assembly error, nothing is emitted, and
 * only while editing is the expression translated again against the property. Otherwise a try
 * block stores the translated value with putString, and its catch passes an
 * IllegalArgumentException to ProblemFlow and returns unless draft mode is on.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

public class PassParameters_080101__8104040942334114924 extends pega_processengine_flowfua implements com.lanritec.belvarex.pub.runtime.Function
{
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowfua.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // Arguments arrive by position as assembler, then parameter property.
        PassParameters08_01_01((FirstUseAssembler) aArgs[0], (ClipboardProperty) aArgs[1]);
        return null;
    }

    public static final void PassParameters08_01_01(FirstUseAssembler fua, ClipboardProperty cpParams)
    {

		for (java.util.Iterator paramsIterator = cpParams.iterator(); paramsIterator.hasNext();)
		{
			ClipboardProperty thisParam = (ClipboardProperty) paramsIterator.next();
			// This name is skipped entirely: it gets no check and no code.
			if (!thisParam.getName().equals("pyTempPlaceHolder"))
			{
			
				fua.getDefinition();
				boolean isEditing = fua.isEditing();
			
				String paramValue = thisParam.getStringValue();
			
				// This first translation passes no property or generator, so it serves only to
				// detect unresolved errors.
				boolean hasUnresolvedError = fua.translateExpression(paramValue, null, null, true).getHasUnresolvedAssemblyError();
			
				if (hasUnresolvedError)
				{
					// When editing, create the property.  But do nothing if saving
				
					if (isEditing)
					{
						fua.translateExpression(paramValue, thisParam, fua.getStringCodeGenerator(), true);
					}
					continue;
				}
			
				// Generate code that puts each parameter onto the new parameters page.
			
				fua.addCode("\t\t\n");
				fua.addCode("\t\ttry\n");
				fua.addCode("\t\t{\n");
			
				com.lanritec.belvarex.pub.generator.CodeGenerator theCodeParam = fua.getJavaForExpression(paramValue, thisParam, fua.getStringCodeGenerator(), true);
			
				paramValue = pega_rules_default.unquote(paramValue);
				paramValue = pega_rules_string.replaceAll(paramValue, "\"", "\\\"");
		
				// The emitted text refers to newParamsPage, bDraftMode, currentFlow and
				// ProblemFlow, so it compiles only where the surrounding generated method declares
				// them; the stored value is the tertiary form of the generator result.
				fua.addCode("\t\t\tnewParamsPage.putString(\"" + thisParam.getName() + "\", " + theCodeParam.getTertiary() + ");\n");
				fua.addCode("\t\t}\n");
				fua.addCode("\t\tcatch (java.lang.IllegalArgumentException e)\n");
				fua.addCode("\t\t{\n");
			
				// In draft mode the exception is swallowed and the code for the next parameter
				// still runs.
				fua.addCode("\t\t\tif (!bDraftMode)\n");
				fua.addCode("\t\t\t{\n");
				fua.addCode("\t\t\t\t// We've got a flow problem; a page could have been passed in when a property was expected.\n");
				fua.addCode("\t\t\t\tProblemFlow(e, currentFlow.getString(\".pyLastFlowStep\"));\n");
				fua.addCode("\t\t\t\treturn;\n");
				fua.addCode("\t\t\t}\n");
				fua.addCode("\t\t}\n");
			}
		}

    }
    private static final String[] pzMetadataString = {
         "PassParameters"
        ,"RULE-UTILITY-FUNCTION FLOWFUA PASSPARAMETERS #20180713T133137.764 GMT"
        ,"08-01-01"
        ,"20180713T133137.764 GMT"
        ,"Pega-ProcessEngine"
        ,"Final"
    }; 
    public final String[] pzGetMetaData(){ return pzMetadataString; };
    public static String [] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{ "Pega-ProcessEngine" , "08-01-01"};
    }
}
