/*
 * Appends a shape page from a flow definition to a path's step list and attaches the modifiers
 * that shape references to that new step. invoke unpacks three positional arguments and calls
 * AddShapeToPath08_01_01, which reads .pyModelProcess.pyShapes and .pyModelProcess.pyModifiers
 * from the flow definition page.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class AddShapeToPath_080101_7657900858214411763 extends pega_processarchitect_pzprocessarchitect implements Function {
    private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class);

    public AddShapeToPath_080101_7657900858214411763() {
    }
    
    public Object invoke(Object oParams [ ]) throws Exception {
        // The arguments are the flow definition page, the shape name used as a pyShapes subscript,
        // and the step list property, which is modified in place.
        AddShapeToPath08_01_01((ClipboardPage) oParams[0],(String) oParams[1],(ClipboardProperty) oParams[2]);
        return null;

    }

  /**
   * Add a shape and its connecting modifiers (if any) to the steps of the path
   **/
  
  public static final void AddShapeToPath08_01_01 (ClipboardPage flowDefinitionPage,String taskName,ClipboardProperty cpSteps
)
	{
		      // Get the page for this shape
		      ClipboardPage taskPage = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes(" + taskName + ")").getPageValue();

		      // add the page to the collection of the path
		      cpSteps.add(taskPage);

		      // get modifier ref property
		      ClipboardProperty pyModifierRefs = taskPage.getIfPresent(".pyModifierRefs");

		      // Shapes with no pyModifierRefs, or an empty one, are added without modifiers.
		      if(pyModifierRefs != null && pyModifierRefs.size() > 0)
		      {
		                     // get the current step page (the last one added to the path)
		                     ClipboardPage currentStep = cpSteps.getPageValue(cpSteps.size());

		                     Iterator modIt = pyModifierRefs.iterator();

		                    while (modIt.hasNext())
		                    {
		                    	  ClipboardProperty cpModifier = (ClipboardProperty)modIt.next();
		                         // Each modifier reference's name is the pyModifiers subscript,
		                         // and its value is the modifier class that decides where the
		                         // modifier goes.
		                         String strModId = cpModifier.getName();
		                         String strModValue = cpModifier.getStringValue();
		                         ClipboardPage pgModifier = flowDefinitionPage.getProperty(".pyModelProcess.pyModifiers(" + strModId + ")").getPageValue();

		                         // Router and notify modifiers set single-page properties, so a
		                         // later one of the same kind replaces an earlier one. Exception
		                         // modifiers are appended to pyTicketShapes, and a modifier of any
		                         // other class is fetched but not attached.
		                         if(strModValue.equals("Data-MO-Activity-Router") )
		                                currentStep.getProperty(".pyRoutingShape").setValue(pgModifier);
		                         else if(strModValue.equals("Data-MO-Activity-Notify") )
		                                currentStep.getProperty(".pyNotifyShape").setValue(pgModifier);
		                         else if(strModValue.equals("Data-MO-Event-Exception") )
		                                currentStep.getProperty(".pyTicketShapes").add(pgModifier);
		      }

		}
		
	}

	private static final String[] pzMetadataString = new String[] {
       "AddShapeToPath",
	   // RuleTypeName
       "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT ADDSHAPETOPATH #20180713T141333.040 GMT",
	   // pzInsKey
       "08-01-01",
	   // VersionNumber
       "20180713T141333.040 GMT",
	   // pzRuntimeLegacyTimestamp
       "Pega-ProcessArchitect",
	   // RuleSetName
	   "Yes"
	   // RuleStatus
    };

    public final String [ ] pzGetMetaData( ) {
      return pzMetadataString;
    }
    
    public static String[] getRuleSetForUnqualifiedVersion() {
       return new String[] { pzMetadataString[4],
                                      pzMetadataString[2]
       };
    }

}
