/*
 * Writes Java source into the first-use assembler that selects a stage's process list. The first
 * pass walks primary stages and then alternate stages on one continuous index. For every stage
 * with an empty stage rule, it has FUAStageMethods.getStageProcessList write a per-stage method.
 * The second pass emits a boolean getStageProcessList plus the suffix, which dispatches on the
 * runtime CurrentStage through an if/else-if chain. Each branch calls either the generated method
 * or pzCallStage with the stage's rule. The emitted method reports whether any branch matched, and
 * the shared identifier helper keeps the dispatcher's calls aligned with the methods written in
 * the first pass.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.processengine.FUAStageMethods;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

public class pzStage_GetStageProcessList_080101__3454549673584295159 extends pega_processengine_casetypefua implements Function {
	private final static LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

	/**
	 * Index 0 must be the context page, index 1 the suffix, index 2 a StringMap and index 3 the
	 * API object; because the generator writes into the assembler buffer, invoke always returns
	 * null.
	 */
	public Object invoke(Object[] args) throws Exception {
       pzStage_GetStageProcessList08_01_01((ClipboardPage)args[0],(String)args[1],(StringMap)args[2],(PublicAPI)args[3]);
		return null;
	}
        
        public final static void pzStage_GetStageProcessList08_01_01(ClipboardPage aAssemblerContext, String strCircumSuffix, StringMap noteKeys, PublicAPI tools)   {
            FirstUseAssembler fua               = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
            ClipboardPage          pgCaseType     = fua.getDefinition();
            ClipboardProperty cpStages           = pgCaseType.getIfPresent(".pyStages");
            ClipboardProperty cpAlternateStages  = pgCaseType.getIfPresent(".pyAlternateStages");
            boolean isEditing   = fua.isEditing();

            int numStages = 0;
            int numAltStages = 0;
            // An empty or absent primary list leaves numStages at 0, which selects the
            // constant-return branch of the dispatcher below.
            if(cpStages != null && cpStages.size() > 0) {
              numStages = cpStages.size();
            }
            if(cpAlternateStages != null) {
               numAltStages = cpAlternateStages.size();
            }

            // generate the StageProcessList methods as needed
            for(int i = 1; i <= numStages + numAltStages; i++){

                ClipboardProperty cpStage = null;
                if( i <=  numStages ){
                    // Example: with 3 primary stages, index 4 reads alternate entry 1 through
                    // getPropertyValue and then getPageValue.
                    cpStage = cpStages.getPropertyValue(i);
                } else {
                    cpStage = cpAlternateStages.getPropertyValue (i - numStages);
                }
                ClipboardPage pgStage = cpStage.getPageValue();
                String strStageRule = pgStage.getString(".pyStageRule");
                // only generate the method when there is no stage rule
                if( strStageRule.equals("") ){
                    // The delegated helper writes the method that the dispatcher later calls as
                    // <stageID>_getStageProcessList<suffix>, so both must use this same
                    // identifier.
                    String stageID = FUAStageMethods.getStageIdentifier(fua,pgStage);
                    String stageName = pgStage.getString(".pyStageName");
                    FUAStageMethods.getStageProcessList(fua,pgStage, strCircumSuffix, stageID, stageName);
                }
            }

            /**
             * Generate the code for the main call,
             * we call the rule when there is one, or the generated method in the event that there is not
             */
            fua.addCode("\tprivate boolean getStageProcessList").append(strCircumSuffix).append("(){\n");
            if( numStages > 0 ){
                // stageFound starts false in the emitted code, so the method returns false when
                // CurrentStage is empty or matches no stage identifier.
                fua.addCode("\t\tboolean stageFound = false;\n");
                fua.addCode("\t\tString currentStage = tools.getParamValue(\"CurrentStage\");\n");
                fua.addCode("\t\tif (!currentStage.equals(\"\")) {\n");
                for(int i = 1; i <= numStages + numAltStages; i++){
                    ClipboardProperty cpStage = null;
                    if(i <= numStages) {
                        cpStage = cpStages.getPropertyValue(i);
                    } else {
                        cpStage = cpAlternateStages.getPropertyValue(i - numStages);
                    }
                    ClipboardPage pgStage = cpStage.getPageValue();
                    String strStageRule = pgStage.getString(".pyStageRule");
                    String stageID = FUAStageMethods.getStageIdentifier(fua,pgStage);
                    String stageName = pgStage.getString(".pyStageName");

                    // The first stage opens the chain and later ones add "else if"; each branch
                    // closes its own brace.
                    if( i == 1 ){
                        fua.addCode(new StringBuilder("\t\t\tif(currentStage.equals(\"").append(stageID).append("\")) {\n").toString());
                    } else {
                        fua.addCode(new StringBuilder("\t\t\telse if(currentStage.equals(\"").append(stageID).append("\")) {\n").toString());
                    }

                    if( strStageRule.equals("") ){
                        fua.addCode(new StringBuilder("\t\t\t").append(stageID).append("_getStageProcessList").append(strCircumSuffix).append("();\n").toString());
                    } else {
                        // Stages with a named rule delegate to pzCallStage with the rule name as a
                        // literal, instead of calling a generated method.
                        fua.addCode(new StringBuilder("\t\t\tpega_rules_utilities.pzCallStage(tools.getPrimaryPage(), tools.getParamValue(\"pyCaseTypePurpose\"), tools.getParameterPage(), \"").append(strStageRule).append("\");\n").toString());
                    }

                    // stageFound is set in every branch, both the rule branch and the
                    // generated-method branch, so any matching stage counts as found.
                    fua.addCode("\t\t\tstageFound = true;\n");

                    fua.addCode("\t\t\t}\n");
                }	// End numStages addCode

                fua.addCode("\t\t}\n");
                fua.addCode("\t\treturn stageFound;\n");

            } else {
                // This branch has no chain, and CurrentStage is never read, even when alternate
                // stages exist.
                fua.addCode("\t\treturn true; //it doesn't actually matter what the return value is here\n");
            }
            fua.addCode("\t}\n");
            fua.addCode("\t\n");
        }

   /**
    * Elements 4 and 2 are read by position in getRuleSetForUnqualifiedVersion, so their order must
    * stay fixed.
    */
   private final static String[ ] pzMetadataString = new String[ ] { "pzStage_GetStageProcessList", 
    "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_GETSTAGEPROCESSLIST #20180713T133137.467 GMT", //$NON-NLS-1$
    "08-01-01", "20180713T133137.467 GMT", "Pega-ProcessEngine", "Final" };

   public final String[ ] pzGetMetaData() {
       return pzMetadataString;
   }
   /**
    * Returns a new array holding element 4 and then element 2 on each call.
    */
   public static String[] getRuleSetForUnqualifiedVersion()
   {
     String vals [] = {pzMetadataString[4], pzMetadataString[2]};
     return vals;
   }
}
