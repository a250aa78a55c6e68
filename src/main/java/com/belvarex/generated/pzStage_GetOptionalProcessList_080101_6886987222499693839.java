/*
 * Writes Java source into the first-use assembler that picks a stage's optional processes. The
 * first pass goes over primary stages and then alternate stages on one continuous index. For each
 * stage whose stage rule is empty, it delegates to FUAStageMethods.getOptionalProcessList to write
 * that stage's own method. The second pass emits getOptionalProcessList plus the suffix, which
 * reads CurrentStage at run time and does nothing when it is empty. Otherwise an if/else-if chain
 * calls either the per-stage method or, for a stage that names a rule, a pzCallStage call with
 * that rule. Both passes get identifiers from the same helper, so the dispatcher's calls match the
 * method names written by the first pass.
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

public class pzStage_GetOptionalProcessList_080101_6886987222499693839 extends pega_processengine_casetypefua implements Function {
	private final static LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

	/**
	 * Arguments are read by position as the context page, the method-name suffix, a StringMap and
	 * the API object, and each is cast to the type the generator declares.
	 */
	public Object invoke(Object[] args) throws Exception {
       pzStage_GetOptionalProcessList08_01_01((ClipboardPage)args[0],(String)args[1],(StringMap)args[2],(PublicAPI)args[3]);
		return null;
	}
        
        public final static void pzStage_GetOptionalProcessList08_01_01(ClipboardPage aAssemblerContext, String strCircumSuffix, StringMap noteKeys, PublicAPI tools)   {
            FirstUseAssembler fua               = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
            ClipboardPage          pgCaseType     = fua.getDefinition();
            ClipboardProperty cpStages           = pgCaseType.getIfPresent(".pyStages");
            ClipboardProperty cpAlternateStages  = pgCaseType.getIfPresent(".pyAlternateStages");

            boolean isEditing   = fua.isEditing();

            int numStages = 0;
            int numAltStages = 0;
            // A list that is present but empty leaves numStages at 0, and that also suppresses the
            // dispatcher's if-chain below.
            if(cpStages != null && cpStages.size() > 0) {
              numStages = cpStages.size();
            }
            if(cpAlternateStages != null) {
               numAltStages = cpAlternateStages.size();
            }

            // generate the per-stage OptionalProcessList methods for stages without a stage rule
            for(int i = 1; i <= numStages + numAltStages; i++){
                ClipboardProperty cpStage = null;

                if( i <=  numStages ){
                    // Example: with 2 primary stages and 1 alternate stage, index 3 reads
                    // alternate entry 1.
                    cpStage = cpStages.getPropertyValue(i);
                } else {
                    cpStage = cpAlternateStages.getPropertyValue (i - numStages);
                }
                ClipboardPage pgStage = cpStage.getPageValue();

                String strStageRule = pgStage.getString(".pyStageRule");
                // A blank stage rule means the stage's body is generated here; the same test in
                // the second pass then calls the generated method instead of the rule.
                if( strStageRule.equals("") ){
                    String stageID = FUAStageMethods.getStageIdentifier(fua,pgStage);
                    String stageName = pgStage.getString(".pyStageName");
                    FUAStageMethods.getOptionalProcessList(fua,pgStage, strCircumSuffix, stageID, stageName);
                }
            }

            /**
             * Generate the code for the main call,
             * we call the rule when there is one, or the generated method in the event that there is not
             */
            fua.addCode("\tprivate void getOptionalProcessList").append(strCircumSuffix).append("(){\n");
            if( numStages > 0 ){
                fua.addCode("\t\tString currentStage = tools.getParamValue(\"CurrentStage\");\n");
                // The emitted guard skips all dispatch when CurrentStage is empty.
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

                    // Each branch closes its own brace after its call, so later branches start
                    // directly with "else if".
                    if( i == 1 ){
                        fua.addCode(new StringBuilder("\t\t\tif(currentStage.equals(\"").append(stageID).append("\")) {\n").toString());
                    } else {
                        fua.addCode(new StringBuilder("\t\t\telse if(currentStage.equals(\"").append(stageID).append("\")) {\n").toString());
                    }

                    if( strStageRule.equals("") ){
                        fua.addCode(new StringBuilder("\t\t\t").append(stageID).append("_getOptionalProcessList").append(strCircumSuffix).append("();\n").toString());
                    } else {
                        // The rule name becomes a string literal in a pzCallStage call, which
                        // passes the primary page, the pyCaseTypePurpose parameter and the whole
                        // parameter page.
                        fua.addCode(new StringBuilder("\t\t\tpega_rules_utilities.pzCallStage(tools.getPrimaryPage(), tools.getParamValue(\"pyCaseTypePurpose\"), tools.getParameterPage(), \"").append(strStageRule).append("\");\n").toString());
                    }
                    fua.addCode("\t\t\t}\n");
                }	// End numStages addCode
                fua.addCode("\t\t}\n");
            }
            fua.addCode("\t}\n");
            fua.addCode("\t\n");
        }
       
   /**
    * Elements 4 and 2 are read by position in getRuleSetForUnqualifiedVersion, so their order is
    * fixed.
    */
   private final static String[ ] pzMetadataString = new String[ ] { "pzStage_GetOptionalProcessList", 
    "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_GETOPTIONALPROCESSLIST #20180713T133137.463 GMT", //$NON-NLS-1$
    "08-01-01", "20180713T133137.463 GMT", "Pega-ProcessEngine", "Final" };

   public final String[ ] pzGetMetaData() {
       return pzMetadataString;
   }
   public static String[] getRuleSetForUnqualifiedVersion()
   {
     String vals [] = {pzMetadataString[4], pzMetadataString[2]};
     return vals;
   }
}
