/*
 * Emits Java source for two stage-dispatch methods, each suffixed with strCircumSuffix, and
 * appends it to the FirstUseAssembler stored on the context page. The generated
 * startStageProcesses method picks the branch whose stage matches the CurrentStage parameter, sets
 * AutomaticTransition, then either calls a per-stage start method or hands the stage to
 * pzCallStage. The generated onProcessEnd method does the same kind of dispatch when a process
 * ends, and starts the pzStageProblems flow when no stage matches. Every stage with an empty
 * pyStageRule also gets its helper methods, which FUAStageMethods emits after each dispatch method
 * is closed.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.processengine.FUAStageMethods;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

public class pzStage_StartStageProcesses_080101__4567805418221455431 extends pega_processengine_casetypefua implements Function
{ 

   private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class); 
    /**
     * Function invoker.
     */
    @Override
	public Object invoke(Object [] aArgs) throws Exception
    {
     		// Expects at least two arguments: the assembler context page and the method-name
     		// suffix. The generator itself returns nothing, so invoke always yields null.
     		pzStage_StartStageProcesses08_01_01( (ClipboardPage )aArgs[0], (java.lang.String )aArgs[1] );
      return null;
   }
/**
 *   Starts all the processes on a given stage
 */
public static final void pzStage_StartStageProcesses08_01_01( ClipboardPage aAssemblerContext, String strCircumSuffix )
  {
    ClipboardPage pgStage;
    String stageID;

    // Each addCode call appends to this assembler, so the order of calls here is the order of the
    // emitted source.
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    ClipboardPage pgCaseType = fua.getDefinition();
    ClipboardProperty cpStages = pgCaseType.getIfPresent(".pyStages");
    ClipboardProperty cpAlternateStages = pgCaseType.getIfPresent(".pyAlternateStages");

    // Count the regular and alternate stages
    int numStages = (cpStages == null ? 0 : cpStages.size());
    // A missing stage list counts as zero stages, so no later loop reads a null property.
    int numAlternateStages = (cpAlternateStages == null ? 0 : cpAlternateStages.size());

   // Generate the code to start all processes
   // on a particular stage 
   fua.addCode("\tprivate void startStageProcesses").append(strCircumSuffix).append("(){\n");
   //Only do this code if there are actually stages
   String strStageRule, strStageTransition;
      // With no regular stages the emitted method body is empty, and alternate stages are not
      // dispatched either.
      if (numStages>0) {
     // Get the current stage
    fua.addCode("\t\tString currentStageID = tools.getParamValue(\"CurrentStage\");\n");

        // Regular stages take indexes 1..numStages and alternate stages follow. For example, with
        // 3 regular and 2 alternate stages, i=5 reads alternate page 5-3=2.
        for (int i = 1; i <= numStages+numAlternateStages; i++) {
            pgStage = (i <= numStages ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i - numStages));
            strStageRule = pgStage.getString(".pyStageRule");
            strStageTransition = pgStage.getString(".pyStageTransition");
            stageID = FUAStageMethods.getStageIdentifier( fua, pgStage );
            // The first stage opens the if chain, and each later stage closes the previous block
            // before its else-if. The brace emitted after the loop closes the last block.
            if (i == 1) {
              fua.addCode("\t\tif (\""+stageID+"\".equals(currentStageID)) {\n");
           }
           else {
              fua.addCode("\t\t} else if (\""+stageID+"\".equals(currentStageID)) {\n");
           }
            // Set AutomaticTransition to "true" to cause automatic transitions to happen.
            // However, do this only for non-terminal stages.
            if ((("automatic").equals(strStageTransition)) && (i < numStages)) {
              // True only for an automatic regular stage that is not the last one. The last
              // regular stage, and every alternate stage (i > numStages), gets false.
              fua.addCode("\t\t\ttools.putParamValue(\"AutomaticTransition\", PropertyInfo.TYPE_TRUEFALSE, true);\n");
           } else {
              fua.addCode("\t\t\ttools.putParamValue(\"AutomaticTransition\", PropertyInfo.TYPE_TRUEFALSE, false);\n");
           }
		// An empty stage rule makes this class emit the stage's own start method. That method must
		// be generated by the loop below, or the emitted call would not compile.
		if(("").equals(strStageRule)) {//Legacy stages after this
              fua.addCode("\t\t\t"+stageID+"_start"+strCircumSuffix+"();\n");
		}
           else {//Start a subflow to call the stage
              // The stage rule name is written into the generated code as a string literal. The
              // call also passes the current case type purpose and parameter page.
              fua.addCode("\t\t\tpega_rules_utilities.pzCallStage(tools.getPrimaryPage(), tools.getParamValue(\"pyCaseTypePurpose\"), tools.getParameterPage(), \""+strStageRule+"\");\n");
           }
        }

     // Close out the if chain
              fua.addCode("\t\t}\n");
	}
	 
      // The dispatch method must be closed here, because the per-stage methods emitted next are
      // separate members of the generated class.
      fua.addCode("\t}\n");
     
      fua.addCode("\t\n");

     
        // Runs over alternate stages even when there are no regular stages, so their helpers are
        // still emitted. All start methods come first, then all process methods in the next pass.
        for (int i = 1; i <= numStages+numAlternateStages; i++) {
            pgStage = (i <= numStages ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i - numStages));
            strStageRule = pgStage.getString(".pyStageRule");
            if(("").equals(strStageRule)) {
               FUAStageMethods.startStageProcesses( fua, pgStage, strCircumSuffix );
            }
         }
       
        for (int i = 1; i <= numStages+numAlternateStages; i++) {
            pgStage = (i <= numStages ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i - numStages));
            strStageRule = pgStage.getString(".pyStageRule");
            if(("").equals(strStageRule)) {
               FUAStageMethods.processMethods( fua, pgStage, strCircumSuffix );
            }
         }

    
      // Generate the code to run the methods
      // when a process ends
    fua.addCode("\tprivate void onProcessEnd"+strCircumSuffix+"() {\n");
    String strStageID;

    if (numStages > 0) {
           
        fua.addCode("\t\tString stageID = tools.getParamValue(\"CurrentStage\");\n");
        for (int i = 1; i <= numStages+numAlternateStages; i++) {
            pgStage = (i <= numStages ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i - numStages));
            strStageTransition = pgStage.getString(".pyStageTransition");
            strStageRule = pgStage.getString(".pyStageRule");
            // Here the branches match on the raw pyStageID. The start dispatch above uses the
            // identifier from getStageIdentifier instead.
            strStageID = pgStage.getString("pyStageID");
             if (i == 1) {
           fua.addCode("\t\tif (\""+strStageID+"\".equals(stageID)) {\n");
           }
           else {
           fua.addCode("\t\t} else if (\""+strStageID+"\".equals(stageID)) {\n");
           }
           // Set AutomaticTransition to "true" to cause automatic transitions to happen.
           // However, do this only for non-terminal stages.
            if ((("automatic").equals(strStageTransition)) && (i < numStages)) {
           fua.addCode("\t\t\ttools.putParamValue(\"AutomaticTransition\", PropertyInfo.TYPE_TRUEFALSE, true);\n");
           } else {
           fua.addCode("\t\t\ttools.putParamValue(\"AutomaticTransition\", PropertyInfo.TYPE_TRUEFALSE, false);\n");
           }
		if(!("").equals(strStageRule)) {//Legacy stages after this	
           fua.addCode("\t\t\tpega_rules_utilities.pzCallStage(tools.getPrimaryPage(), tools.getParamValue(\"pyCaseTypePurpose\"), tools.getParameterPage(), \""+strStageRule+"\");\n");
           }
           else {
           // The name must match the _processEnd method that FUAStageMethods.onProcessEnd emits
           // for this stage in the final loop.
           fua.addCode("\t\t\t"+strStageID+"_processEnd"+strCircumSuffix+"();\n");
           }
        }

        // If we did not find a valid stage, then kick off a flow.
          
        fua.addCode("\t\t} else {\n");
        // Reached only when CurrentStage matches no stage. It runs getFlowProblemOperator, records
        // a tab-separated error with the current process name, then adds and starts
        // pzStageProblems.
        fua.addCode("\t\t\tpega_rules_utilities.callActivity(tools.getPrimaryPage(), \"getFlowProblemOperator\", tools.getParameterPage());\n");
        fua.addCode("\t\t\ttools.putParamValue(\"ErrorMessage\", \"FlowProblemNoSuchStage\\t\" + tools.getParamValue(\"CurrentProcess\"));\n");
	// Start the stage problem flow
        fua.addCode("\t\t\tString flowName = pega_procom_flow.AddFlow(tools, tools.getPrimaryPage(), \"pzStageProblems\", \"pzStageProblems\", \"\");\n");
        fua.addCode("\t\t\tpega_procom_flow.StartFlow(flowName, tools.getPrimaryPage(), tools.getParameterPage());\n");
        fua.addCode("\t\t}\n");
       
      }
      fua.addCode("\t}\n");

      for (int i = 1; i <= numStages+numAlternateStages; i++) {
            pgStage = (i <= numStages ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i - numStages));
            strStageRule = pgStage.getString(".pyStageRule");
            if(("").equals(strStageRule)) {
               FUAStageMethods.onProcessEnd( fua, pgStage, strCircumSuffix );
            }
         }       

     fua.addCode("\t\n");
    
   }

   
   // Declare class variables described by metadata
  private static final String[] pzMetadataString = { "pzStage_StartStageProcesses", "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_STARTSTAGEPROCESSES #20180713T133137.487 GMT", "08-01-01", "20180713T133137.487 GMT", "Pega-ProcessEngine", "Final" };
   @Override
public final String [] pzGetMetaData() { return pzMetadataString; }

  // Return the ruleset specifier for this version if there is none we only search any available version.
  public static String [] getRuleSetForUnqualifiedVersion()
  {
    // Returns the metadata entries at index 4 and index 2, in that order.
    String [] ruleset = new String[2];
    ruleset[0] = pzMetadataString[4];
    ruleset[1] = pzMetadataString[2];
    return ruleset;
  } 
}
