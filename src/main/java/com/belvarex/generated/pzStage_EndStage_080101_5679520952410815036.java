/*
 * Writes Java source text into the first-use assembler that handles the end of a stage. It first
 * emits a dispatcher, OnStageEnd plus the suffix, which compares the runtime "CurrentStage"
 * parameter with each stage identifier and calls the matching <stageID>_end<suffix> method. It
 * then emits one such method for every primary and alternate stage. Primary stages take indexes
 * 1..numStages and alternate stages continue on the same index, so both passes visit stages in one
 * order and the names called by the dispatcher match the methods emitted afterwards. Each
 * per-stage body either sets the AutomaticTransition flag or builds a parameter page and runs the
 * resolution activity, and some stages also update stage history.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.processengine.FUAStageMethods;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Implements Function so the runtime can reach the static generator through invoke with a
 * positional argument array.
 */
public class pzStage_EndStage_080101_5679520952410815036 extends pega_processengine_casetypefua implements Function {
	private final static LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

	/**
	 * Index 0 must be the assembler context page and index 1 the method-name suffix, or the casts
	 * throw ClassCastException; output goes into the assembler's buffer, so the return value is
	 * always null.
	 */
	public Object invoke(Object[] args) throws Exception {
       pzStage_EndStage08_01_01((ClipboardPage)args[0],(String)args[1]);
		return null;
	}
        
        /**
         * The suffix is appended to every emitted method name, in both the declarations and the
         * dispatcher's calls, so the two must be changed together.
         */
        public final static void pzStage_EndStage08_01_01(ClipboardPage aAssemblerContext, String strCircumSuffix)   {

            // The assembler is kept as an object property on the context page, and every addCode
            // call appends to its buffer, so the emitted text follows the exact order of the calls
            // below.
            FirstUseAssembler      fua               = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

            ClipboardPage          pgCaseType     = fua.getDefinition();

            // getIfPresent can give null when a list is absent, and the counts below treat that as
            // zero stages.
            ClipboardProperty cpStages           = pgCaseType.getIfPresent(".pyStages");
            ClipboardProperty cpAlternateStages  = pgCaseType.getIfPresent(".pyAlternateStages");

            // Example: 3 primary and 2 alternate stages give indexes 1..5, and indexes 4 and 5
            // read alternate pages 1 and 2.
            int numStages = (cpStages == null)         ? 0 : cpStages.size();
            int numAlternateStages = (cpAlternateStages == null) ? 0 : cpAlternateStages.size();
            
            fua.addCode("\tprivate void OnStageEnd").append(strCircumSuffix).append("(){\n");
            // With no primary stages the dispatcher body stays empty, even when alternate stages
            // exist, yet per-stage methods are still emitted for those alternates below.
            if( numStages > 0 ){
                fua.addCode("\t\tString currentStageID = tools.getParamValue(\"CurrentStage\");\n");
                for(int i = 1; i <= numStages + numAlternateStages; i++){
                    ClipboardPage pgStage = null;

                    if(i <= numStages) {
                        pgStage = cpStages.getPageValue(i);
                    } else {
                        pgStage = cpAlternateStages.getPageValue(i - numStages);
                    }
                    String strStageRule = pgStage.getString(".pyStageRule");
                    String strStageTransition = pgStage.getString(".pyStageTransition");
                    String stageID = FUAStageMethods.getStageIdentifier(fua, pgStage);
                    
                    // The first stage opens the if-chain and later stages continue it with "} else
                    // if", so the single closing brace after the loop ends the last branch.
                    if( i == 1 ){
                        fua.addCode(new StringBuilder("\t\tif (\"").append(stageID).append("\".equals(currentStageID)) {\n").toString());
                    } else {
                        fua.addCode(new StringBuilder("\t\t} else if (\"").append(stageID).append("\".equals(currentStageID)) {\n").toString());
                    }
                    fua.addCode(new StringBuilder("\t\t\t").append(stageID).append("_end").append(strCircumSuffix).append("();\n").toString());
                }
                fua.addCode("\t\t}\n");
            }
            fua.addCode("\t}\n");
            fua.addCode("\t\n");

            // The second pass walks the same index range and takes identifiers from the same
            // helper, so each emitted method name matches a dispatcher call.
            for(int i = 1; i <= numStages + numAlternateStages; i++){
                ClipboardPage pgStage = null;

                if(i <= numStages) {
                    pgStage = cpStages.getPageValue(i);
                } else {
                    pgStage = cpAlternateStages.getPageValue(i - numStages);
                }
                String stageID = FUAStageMethods.getStageIdentifier(fua, pgStage);
                fua.addCode(new StringBuilder("\tprivate void ").append(stageID).append("_end").append(strCircumSuffix).append("() {\n").toString()); 

                String strStageTransition = pgStage.getString(".pyStageTransition");
                boolean isTerminal = pgStage.getBoolean(".pyIsTerminalStage");

                // Non-terminal, non-resolution stages only set the transition flag; the rest run the resolution activity
                if ((!isTerminal) && (!"resolution".equals(strStageTransition)) ) {
                    // AutomaticTransition is true only for an automatic stage before the last
                    // primary one; with 3 primary stages, an automatic stage at index 2 gets true,
                    // index 3 gets false, and alternates (index above 3) always get false.
                    if ("automatic".equals(strStageTransition) && (i < numStages)) {
                        fua.addCode("\t\t\ttools.putParamValue(\"AutomaticTransition\", PropertyInfo.TYPE_TRUEFALSE, true);\n");
                    } else {
                        fua.addCode("\t\t\ttools.putParamValue(\"AutomaticTransition\", PropertyInfo.TYPE_TRUEFALSE, false);\n");
                    }
                } else {
                    // Terminal or resolution stages have their settings copied as quoted string
                    // literals into the emitted code, so the values are fixed at generation time.
                    String strResolutionStageStatus = pgStage.getString(".pyStageWorkStatus");
                    String strCleanupAssignments    = pgStage.getString(".pyCleanupProcess");
                    String strResolveChildCases     = pgStage.getString(".pyResolveChildCases");
                    String strChildCaseResolutionStatus = pgStage.getString(".pyChildCaseStatus");
                    String strStageName = pgStage.getString(".pyStageName");
                    fua.addCode("\t\tParameterPage params = new ParameterPage();\n");
                    fua.addCode(new StringBuilder("\t\tparams.putParamValue(\"ResolutionStageStatus\", PropertyInfo.TYPE_TEXT, \"").append(strResolutionStageStatus).append("\" );\n").toString());
                    fua.addCode(new StringBuilder("\t\tparams.putParamValue(\"ResolutionStageName\", PropertyInfo.TYPE_TEXT, \"").append(strStageName).append("\" );\n").toString());
                    fua.addCode(new StringBuilder("\t\tparams.putParamValue(\"ResolutionstageID\", PropertyInfo.TYPE_TEXT, \"").append(stageID).append("\" );\n").toString());
                    // The flags are text on the stage page, and only the exact string "true"
                    // counts as set.
                    if( "true".equals(strCleanupAssignments)){
                        fua.addCode("\t\tparams.putParamValue(\"CleanupAssignments\", PropertyInfo.TYPE_TRUEFALSE, true);\n");
                    } else {
                        fua.addCode("\t\ttools.putParamValue(\"CleanupAssignments\", PropertyInfo.TYPE_TRUEFALSE, false);\n");
                    }
                    if("true".equals(strResolveChildCases)){
                        fua.addCode("\t\tparams.putParamValue(\"ResolveChildCases\", PropertyInfo.TYPE_TRUEFALSE, true);\n");
                        // The child-case status is emitted only when child cases are to be
                        // resolved.
                        fua.addCode(new StringBuilder("\t\tparams.putParamValue(\"ResolutionStatusForChildCase\", PropertyInfo.TYPE_TEXT, \"").append(strChildCaseResolutionStatus).append("\" );\n").toString());
                    } else {
                        fua.addCode("\t\ttools.putParamValue(\"ResolveChildCases\", PropertyInfo.TYPE_TRUEFALSE, false);\n");
                    }

                    fua.addCode("\t\tpega_rules_utilities.callActivity(tools.getPrimaryPage(), \"pzProcessResolutionStage\", params);\n");

                }
                // This fires for the last primary stage (i equal to numStages) and for every
                // alternate stage; with 3 primary and 2 alternate stages, indexes 3, 4 and 5
                // record the current stage and subscript as the previous stage in history.
                if( i >= numStages) {
                    fua.addCode("\t\tParameterPage paramsPage = new ParameterPage();\n");
                    fua.addCode("\t\tparamsPage.putParamValue(\"strPrevStage\", PropertyInfo.TYPE_TEXT, tools.getParamValue(\"CurrentStage\") );\n");
                    fua.addCode("\t\tparamsPage.putParamValue(\"strPrevStageSubscript\", PropertyInfo.TYPE_TEXT, tools.getParamValue(\"CurrentStageSubscript\") );\n");
                    fua.addCode("\t\tpega_rules_utilities.callActivity(tools.getPrimaryPage(), \"pxUpdateStageHistory\", paramsPage);\n");
                }
                fua.addCode("\t}\n");
                fua.addCode("\t\n");
            }
        }

   /**
    * getRuleSetForUnqualifiedVersion reads elements 4 and 2 by position, so the order of entries
    * must stay as it is.
    */
   private final static String[ ] pzMetadataString = new String[ ] { "pzStage_EndStage", 
    "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_ENDSTAGE--(CLIPBOARDPAGE,STRING) #20180713T133137.459 GMT", //$NON-NLS-1$
    "08-01-01", "20180713T133137.459 GMT", "Pega-ProcessEngine", "Final" };

   public final String[ ] pzGetMetaData() {
       return pzMetadataString;
   }
   /**
    * Builds a new two-element array on each call, holding element 4 first and then element 2.
    */
   public static String[] getRuleSetForUnqualifiedVersion()
   {
     String vals [] = {pzMetadataString[4], pzMetadataString[2]};
     return vals;
   }
}
