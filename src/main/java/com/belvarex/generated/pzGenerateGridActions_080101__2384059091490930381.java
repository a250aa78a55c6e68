/*
 * Generates a support method that runs a grid's edit-mode actions and returns the scriptlet that
 * calls it, or an empty string when there is nothing to generate. The grid's edit behaviors are
 * looked up by its pyEditingMode. When the chosen behavior page lists any pyBehaviors, a method is
 * opened on the pyFUAInstance assembler, pzGenerateControlAction produces its body, and the method
 * is closed. invoke passes the three arguments in order and returns the result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;

public class pzGenerateGridActions_080101__2384059091490930381 extends pega_uiengine_pzcontrol implements Function
{

	public Object invoke(Object[] aArgs)
		throws Exception
	{
		String pzReturnValue;
		pzReturnValue = pzGenerateGridActions08_01_01((ClipboardPage)aArgs[0], ((Boolean)aArgs[1]).booleanValue(), (ClipboardPage)aArgs[2]);
		return pzReturnValue;
	}

	/**
	 * Returns "" when pyEditBehaviors is absent, pyPageListProperty is empty, or the selected
	 * behavior list is empty.
	 */
	public static final String pzGenerateGridActions08_01_01(ClipboardPage pg_GridRepeatSectionBody, boolean bLocalize, ClipboardPage pyGenJava)
	{
		String pyPageListProperty = pg_GridRepeatSectionBody.getString("pyPageListProperty");
		ClipboardPage pg_pyGridProps = pg_GridRepeatSectionBody.getPage("pyGridProps");
		String pyEditingMode = pg_pyGridProps.getString("pyEditingMode");
		ClipboardProperty pyEditBehaviors = pg_pyGridProps.getIfPresent("pyEditBehaviors");
		String methodName = "";
		
		if(pyEditBehaviors != null && pyPageListProperty.length() > 0) {
			
			// The page for the current editing mode must exist, because its pyBehaviors is read
			// without a check.
			ClipboardPage selEditBehavior = pyEditBehaviors.getPageValue(pyEditingMode);
			ClipboardProperty pyBehaviors = selEditBehavior.getProperty("pyBehaviors");
			int behaviorLength = pyBehaviors.size();
		
			//Method Generation
			FirstUseAssembler assembler = null;
			if(behaviorLength > 0) {
				assembler = (FirstUseAssembler) pyGenJava.getObject("pyFUAInstance");
				
				// Only a leading dot is removed: .Items gives Items, while Items.Sub stays
				// unchanged.
				if (pyPageListProperty.indexOf(".") == 0) {
				   methodName = pyPageListProperty.substring(1);
				} else {
				   methodName = pyPageListProperty;
				}
				
				// Share an empty property-parameter list through the parameter page
				PRThread thrHandle = ThreadContainer.get();
				PublicAPI tools = thrHandle.getPublicAPI();
				List gaPropParamList = new ArrayList();
				tools.getParameterPage().putObject("gaPropParamList", gaPropParamList);	
		
				assembler.focusOnSupport();
				IGeneratedMethod method = assembler.createMethod(methodName, true);
				assembler.addCode("\n\npublic void ");//add the method signature
				method.insertMethodName(method.put(""));
				assembler.addCode("() {");
					
				// Runs while the assembler is focused on the new method, so the code it generates
				// becomes the method body.
				pzGenerateControlAction(null, selEditBehavior, bLocalize, pyGenJava);
			
				assembler.addCode("\n}\n\n");
				// The returned call uses the name that close() gives back, not the requested
				// methodName.
				methodName = method.close();
				assembler.restoreFocus(); 
			}
		
			if(!methodName.equals("")) {
				// Example: a closed name Items yields <%Items();%>.
				methodName = "<%" + methodName + "();%>";
			}
		}
		
		return methodName;

	}

    private static final String[] pzMetadataString = {"pzGenerateGridActions", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATEGRIDACTIONS #20180713T133346.223 GMT", "08-01-01", "20180713T133346.223 GMT", "Pega-UIEngine", "Final"};

    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String aRuleSet[] = {
            pzMetadataString[4], pzMetadataString[2]
        };
        return aRuleSet;
    }
	private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);


}
