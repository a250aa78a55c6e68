package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Code generator for the case type's startNextProcess method. It writes Java source text into the
 * first-use assembler. It runs no case logic itself.
 */
public class pzStage_StartNextProcess_080101__6832729153457687566 extends pega_processengine_casetypefua implements Function
{ 
   private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class); 
    /**
     * Function invoker.
     */
    @Override
	public Object invoke(Object [] aArgs) throws Exception
    {
     		// Argument 0 is the assembler context page and argument 1 is the method-name suffix.
     		// Passing fewer arguments, or other types, fails here with an exception.
     		pzStage_StartNextProcess08_01_01( (ClipboardPage )aArgs[0], (java.lang.String )aArgs[1] );
      return null;
   }
/**
 *   Generates the startNextProcess method for stages within case types.
 */
public static final void pzStage_StartNextProcess08_01_01( ClipboardPage aAssemblerContext, String strCircumSuffix )
  {

    // The assembler instance is read from the context page. Its definition page is the case type
    // whose stages drive the generated code.
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    ClipboardPage pgCaseType = fua.getDefinition();
    ClipboardProperty cpStages = pgCaseType.getIfPresent(".pyStages");

    // If there are no stages, the generated method
    // only returns false.

   // Generate the code to start the next process
   // on the current stage 
   fua.addCode("\tprivate boolean startNextProcess").append(strCircumSuffix).append("(){\n");
      // This flag is the generated method's only return value. It stays false unless a flow is
      // started, including the problem flow.
      fua.addCode("\t\tboolean foundAFlowToKickOff = false;\n");
   //Only do this code if there are actually stages
   if (cpStages != null && cpStages.size() > 0) {
        // Everything emitted in this block refers to locals declared here. If the case type has no
        // stages, the generated method declares none of them and just returns false.
        fua.addCode("\t\tString strCurrentProcess = tools.getParamValue(\"CurrentProcess\");\n");
        fua.addCode("\t\tString strStageFlowID = tools.getParamValue(\"StageFlowID\");\n");
           
            // Get the current stage
        fua.addCode("\t\tString stageID = tools.getParamValue(\"CurrentStage\");\n");
	//Make sure that we have the ID of the stage that we're in to allow comparison in the workpage
	fua.addCode("\t\ttools.putParamValue(\"CurrentStageID\",stageID);\n");
        fua.addCode("\t\ttools.putParamValue(\"StageOfTheStep\",stageID);\n");
        // The generated code calls getStageName with the same suffix and then reads the
        // "StageName" param. So that call must run before stageLabel is read.
        fua.addCode("\t\tgetStageName").append(strCircumSuffix).append("();\n");
        fua.addCode("\t\tString stageLabel = tools.getParamValue(\"StageName\");\n");
         fua.addCode("\t\tboolean foundStage = getStageProcessList").append(strCircumSuffix).append("();\n");
         fua.addCode("\t\tboolean foundProcess = false;\n");
         fua.addCode("\t\tif (foundStage) {\n");
	// A generated block is opened here, but only closed by the third brace emitted at line 124.
	// The nesting of every addCode between them must stay balanced.
	fua.addCode("\t\tString processPageName = tools.getParamValue(\"pyProcessPageName\");\n");           
	fua.addCode("\t\tif(!processPageName.equals(\"\")) {\n");
	        	 //Get the page that we found
	fua.addCode("\t\t\tClipboardPage processPage = tools.findPage(processPageName);\n");
	        // See if we were successful
	fua.addCode("\t\t\tif (processPage != null) {\n");
	           	// If we got results, check to see if we ran the 
	           	// same process
	fua.addCode("\t\t\t\tif (processPage.getInteger(\"pxResultCount\") > 0) {\n");
	fua.addCode("\t\t\t\t\tClipboardProperty cpResults = processPage.getProperty(\"pxResults\");\n");
	// The results list is 1-based, so the generated loop runs from 1 to size inclusive.
	fua.addCode("\t\t\t\t\tfor(int i = 1;i<=cpResults.size();i++){\n");
	fua.addCode("\t\t\t\t\t\t ClipboardPage embedPage = cpResults.getPageValue(i);\n");
	fua.addCode("\t\t\t\t\t\t\tString strFlowName = embedPage.getString(\".pyFlowName\");\n");
	fua.addCode("\t\t\t\t\t\t\tString strFlowID = embedPage.getString(\".pxFlowID\");\n");
	// A result matches only when both the flow ID and the flow name equal the current process. The
	// inner loop then looks only at later entries.
	fua.addCode("\t\t\t\t\t\t\tif(strStageFlowID.equals(strFlowID) && strCurrentProcess.equals(strFlowName)){\n");//This is where the current process was found, so now we know there may be another process to kick off
	fua.addCode("\t\t\t\t\t\t\t\tfor(int j=i+1;j<=cpResults.size();j++){\n");//Let's see if there is a process after that we can start
	fua.addCode("\t\t\t\t\t\t\t\t\tClipboardPage embedNextPage = cpResults.getPageValue(j);\n");//We have a valid next page, let's make sure it's sequential though
	// The first later entry that is not SEQUENTIAL ends the search and returns false. A SEQUENTIAL
	// entry whose when-rule is false is skipped, and the search moves on to the next one.
	fua.addCode("\t\t\t\t\t\t\t\t\tif(embedNextPage.getString(\".pyStartType\").equals(\"SEQUENTIAL\")){\n");//If it is then let's make sure that it could actually start the next process
	fua.addCode("\t\t\t\t\t\t\t\t\t\tboolean whenRes = true;\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\tString whenRule = embedNextPage.getString(\".pyStartWhen\");\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\tString flowID = embedNextPage.getString(\".pxFlowID\");\n");
	// This comparison tests the string content, so an empty when-rule name skips evaluation.
	fua.addCode("\t\t\t\t\t\t\t\t\t\tif(!whenRule.equals(\"\")){\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\twhenRes = pega_rules_utilities.callWhen(tools,whenRule,myStepPage);\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t}\n");
    
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\tif(whenRes){\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tIterator paramsIt = embedNextPage.getProperty(\"pyCallParams\").iterator();\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tClipboardProperty cpParam;\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\twhile(paramsIt.hasNext()) {\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\tcpParam = (ClipboardProperty) paramsIt.next();\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\ttools.putParamValue(cpParam.getName(), cpParam.getStringValue());\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t}\n");
	// A user-defined newAssignPage is renamed so it survives starting the next flow, then renamed
	// back afterwards. A page with no class or with pxSystemFlow set is only forgotten locally and
	// is not renamed.
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tClipboardPage saveAssignPage = tools.findPage(\"newAssignPage\");\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tif(saveAssignPage != null) {\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\tif (saveAssignPage.getClassName().length() == 0 || saveAssignPage.getBoolean(\".pxSystemFlow\") == true)\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tsaveAssignPage = null;\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\telse\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tsaveAssignPage.rename(\"saveStageAssignPage\");\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t}\n");
		fua.addCode("\t\t\t\t\t\t\ttools.putParamValue(\"FlowID\",flowID);\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tpega_processengine_workutilities.pzStartStageFlow(tools.getPrimaryPage(),embedNextPage.getString(\".pyFlowName\"),\"\");\n");  
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tString strNextFlowName = embedNextPage.getString(\".pyFlowName\");\n");  
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tLogTraceEvent(\"Starting Flow: \\\"\" + strNextFlowName + \"\\\" in Stage: \" + stageLabel + \" (\" + stageID + \")\", purpose, \"Starting Flow\");\n");                                                   
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tfoundAFlowToKickOff = true;\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\tif(saveAssignPage != null) {\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t\tsaveAssignPage.rename(\"newAssignPage\");\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\t}\n");
	// This returns straight away after the first flow is started. Because of that early return,
	// the processPage removal emitted below is not reached on this path.
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t\treturn foundAFlowToKickOff;\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\t\t\t}\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\telse{\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\tLogTraceEvent(\"Skipping Flow: \\\"\" + embedNextPage.getString(\".pyFlowName\") + \"\\\" in Stage: \" + stageLabel + \" (\" + stageID + \")\", purpose, \"Skipping Flow\");\n");
	fua.addCode("\t\t\t\t\t\t\t\t\t\tcontinue;\n");          
	fua.addCode("\t\t\t\t\t\t\t\t\t\t}\n");                                    
	fua.addCode("\t\t\t\t\t\t\t\t\t}\n");
	fua.addCode("\t\t\t\t\t\t\t\t\telse{\n");
      fua.addCode("\t\t\t\t\t\t\t\t\t\treturn foundAFlowToKickOff;");
	fua.addCode("\t\t\t\t\t\t\t\t\t}\n");
	fua.addCode("\t\t\t\t\t\t\t\t}\n");
     
	         	// Found the process
	fua.addCode("\t\t\t\t\t\t\tfoundProcess = true;\n");                           
	fua.addCode("\t\t\t\t\t\t\t}\n");
	fua.addCode("\t\t\t\t\t}\n");
           
       
	fua.addCode("\t\t\t\t}\n");
	// The search page is removed once no next flow has been started, so the next lookup does not
	// see stale results.
	fua.addCode("\t\t\t\tprocessPage.removeFromClipboard();\n");

	fua.addCode("\t\t\t}\n");
	fua.addCode("\t\t}\n");
	fua.addCode("\t\t}\n");
         // If the stage was valid and we did not find the process
         // check the case-wide processes in case we came from there
         fua.addCode("\t\t//if no process was found, check the case-wide processes\n");
         // Matching against pyFlowsToStart happens at generation time. Each case-wide flow type
         // becomes a literal in an if/else-if chain, with the first entry emitting the plain "if".
         fua.addCode("\t\tif (foundStage && !foundProcess) {\n");
        // getProperty is used here, not getIfPresent. If the list is empty, only an empty block is
        // emitted.
        ClipboardProperty pyFlowsToStart = pgCaseType.getProperty("pyFlowsToStart");

         // If processes are defined
        for (int i = 1; i <= pyFlowsToStart.size(); i++) {
          if (i == 1) {
          fua.addCode("\t\t\tif (strCurrentProcess.equals(\""+pyFlowsToStart.getStringValue(i, "pyFlowType")+"\")) {\n");
           // Found the process
        fua.addCode("\t\t\t\tfoundProcess = true;\n");
        fua.addCode("\t\t\t}\n");
        }
        else {
          fua.addCode("\t\t\telse if (strCurrentProcess.equals(\""+pyFlowsToStart.getStringValue(i, "pyFlowType")+"\")) {\n");
           // Found the process
        fua.addCode("\t\t\t\tfoundProcess = true;\n");
        fua.addCode("\t\t\t}\n");
        }
      }
      fua.addCode("\t\t}\n");
      fua.addCode("\t\tClipboardPage workPage = tools.getPrimaryPage();\n");
      fua.addCode("\t\tString workClass = workPage.getString(\"pxObjClass\");\n");
      fua.addCode("\t\tString workStatus = workPage.getString(\"pyStatusWork\");\n");

       // If the stage was not valid or we did not find the process
       // kick off the flow regardless (so we are not stuck) and 
       // give an error
        fua.addCode("\t\tif (!(foundStage && foundProcess)) {\n");
       // Don't kick off another flow if this one has a status of 'Resolved'
	fua.addCode("\t\t\tif (!workStatus.startsWith(\"Resolved\")) {\n");
       // Run the getFlowProblemOperator activity
        fua.addCode("\t\t\t\tParameterPage pp = tools.getParameterPage();\n");
        // The generated code looks up the problem operator by running Work-.getFlowProblemOperator
        // before the error flow starts. A resolved case never reaches this point.
        fua.addCode("\t\t\t\tStringMap activity = new HashStringMap();\n");
        fua.addCode("\t\t\t\tactivity.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        fua.addCode("\t\t\t\tactivity.putString(\"pyClassName\", \"Work-\");\n");
        fua.addCode("\t\t\t\tactivity.putString(\"pyActivityName\", \"getFlowProblemOperator\");\n");
	fua.addCode("\t\t\t\ttools.doAction(activity, tools.getPrimaryPage(), pp);\n");
	fua.addCode("\t\t\t\tif (!foundStage) {\n");
     	fua.addCode("\t\t\t\t\tpp.putParamValue(\"ErrorMessage\", \"The stage that \" + strCurrentProcess + \" was defined on no longer exists.\");");

	fua.addCode("\t\t\t\t} else {\n");
	fua.addCode("\t\t\t\t\tpp.putParamValue(\"ErrorMessage\", \"The stage that \" + strCurrentProcess + \" was defined on no longer contains \" + strCurrentProcess + \".\");");                                
    	fua.addCode("\t\t\t\t}\n");
	// The pzStageProblems flow is started so the case does not stall. Setting the flag to true
	// then makes the caller treat it as a started flow.
	fua.addCode("\t\t\t\tString flowName = pega_procom_flow.AddFlow(tools, tools.getPrimaryPage(), \"pzStageProblems\", \"pzStageProblems\", \"\");\n");
        fua.addCode("\t\t\t\tpega_procom_flow.StartFlow(flowName, tools.getPrimaryPage(), pp);\n");
         // Let startFlow return
        fua.addCode("\t\t\t\tfoundAFlowToKickOff = true;\n");
        fua.addCode("\t\t\t\tLogTraceEvent(pp.getString(\"ErrorMessage\"), purpose, \"Problem Flow\");\n");
        // A resolved case gets only a log entry, and no flow is started.
        fua.addCode("\t\t\t} else if (!foundStage) {\n");
	fua.addCode("\t\t\t\toLog.error(strCurrentProcess + \" ended and resolved a case, but the stage it was associated with is no longer defined on the case type.\");\n");
	fua.addCode("\t\t\t} else if (!foundProcess) {\n");
	fua.addCode("\t\t\t\toLog.error(strCurrentProcess + \" ended and resolved a case, but the process is no longer defined on its stage.\");\n");
    	fua.addCode("\t\t\t}\n");
   	fua.addCode("\t\t}\n");

      }
	// If the case type has no stages, only the declaration and this return are emitted.
	fua.addCode("\t\treturn foundAFlowToKickOff;\n");
      fua.addCode("\t}\n");           
      fua.addCode("\t\n");

   }

   
   // Declare class variables described by metadata
  private static final String[] pzMetadataString = { "pzStage_StartNextProcess", "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_STARTNEXTPROCESS #20180713T133137.483 GMT", "08-01-01", "20180713T133137.483 GMT", "Pega-ProcessEngine", "Final" };
   @Override
public final String [] pzGetMetaData() { return pzMetadataString; }

  // Return the ruleset specifier for this version if there is none we only search any available version.
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    // The result is [ruleset name, version], taken from metadata indexes 4 and 2.
    String [] ruleset = new String[2];
    ruleset[0] = pzMetadataString[4];
    ruleset[1] = pzMetadataString[2];
    return ruleset;
  } 
}
