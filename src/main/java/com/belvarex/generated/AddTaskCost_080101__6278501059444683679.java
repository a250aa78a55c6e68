/*
 * Emits the Java source of a private AddTaskCost method into the assembler's support section, one
 * line per addToSupport call in the order given. The emitted method creates an Embed-WorkFlowCost
 * page holding the cost, task name and flow name, and appends it to the work page's
 * pyFlowTaskCosts list. It refers to tools, flowName and workPage, which the surrounding assembled
 * code must define.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class AddTaskCost_080101__6278501059444683679 extends pega_processengine_flowfua implements Function {
    private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

    public AddTaskCost_080101__6278501059444683679() {
    }
    
    public Object invoke(Object oParams [ ]) throws Exception {
        AddTaskCost08_01_01((FirstUseAssembler) oParams[0]);
        return null;

    }

  /**
   * Generate the AddTaskCost method
   **/
  
  public static final void AddTaskCost08_01_01 (FirstUseAssembler fua
)
	{
		fua.addToSupport("\tprivate void AddTaskCost(String strCost, String taskName)" + "\n");
		fua.addToSupport("\t{" + "\n");
		fua.addToSupport("\t\t// Create the page to hold the flow cost information" + "\n");
		// The '"' characters build the quoted literals in the emitted text, so this line produces
		// a createPage call with the class name and an empty second argument.
		fua.addToSupport("\t\tClipboardPage pgFlowTaskCost = tools.createPage(" + '"' + "Embed-WorkFlowCost" + '"' + "," + '"' + '"'+");" + "\n");
		fua.addToSupport("\t\tpgFlowTaskCost.putString(" + '"' + "pyCost" + '"' + ", strCost);" + "\n");
		fua.addToSupport("\t\tpgFlowTaskCost.putString(" + '"' + "pyName" + '"' + ", taskName);" + "\n");
		fua.addToSupport("\t\tpgFlowTaskCost.putString(" + '"' + "pyFlowName" + '"' + ", flowName);" + "\n");
		fua.addToSupport("\t\t" + "\n");
		fua.addToSupport("\t\t// add the page to the work item's page list of flow actions" + "\n");
		// The emitted code adds to whatever pyFlowTaskCosts list workPage already holds, so each
		// call of the emitted method appends one more cost page.
		fua.addToSupport("\t\tClipboardProperty pyFlowTaskCosts = workPage.getProperty(" + '"' + ".pyFlowTaskCosts" + '"' + ");" + "\n");
		fua.addToSupport("\t\tpyFlowTaskCosts.add(pgFlowTaskCost);" + "\n");
		fua.addToSupport("\t}" + "\n");
		// The trailing blank line separates this method from whatever the assembler appends next.
		fua.addToSupport("\n");
	}

	private static final String[] pzMetadataString = new String[] {
       "AddTaskCost",
	   // RuleTypeName
       "RULE-UTILITY-FUNCTION FLOWFUA ADDTASKCOST #20180713T133137.602 GMT",
	   // pzInsKey
       "08-01-01",
	   // VersionNumber
       "20180713T133137.602 GMT",
	   // pzRuntimeLegacyTimestamp
       "Pega-ProcessEngine",
	   // RuleSetName
	   "Final"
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
