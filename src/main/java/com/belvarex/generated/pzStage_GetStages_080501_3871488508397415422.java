/*
 * Generates Java source text for a set of stage-lookup methods and appends it through the
 * FirstUseAssembler stored on the assembler context page. The single entry point reads the
 * definition page's .pyStages and .pyAlternateStages lists once. It then emits seven private
 * methods in a fixed order: first stage, all stages, primary stages, alternate stages, next stage,
 * name by ID and ID by name. Every method's signature and closing brace are always emitted, but
 * its body appears only when the list it needs exists and is non-empty. Stage values are written
 * into the emitted code as string literals, so the generated methods reflect the definition as it
 * was at generation time.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

/**
 * Exposes the generator through Function.invoke and carries the rule's metadata array; the static
 * method does all the work and can also be called directly.
 */
public class pzStage_GetStages_080501_3871488508397415422 extends pega_processengine_casetypefua implements Function {
    private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

    @Override
    public Object invoke(Object[] aArgs) throws Exception {
        // Expects aArgs[0] to be the assembler context page and aArgs[1] the method-name suffix;
        // other types fail with ClassCastException before any code is emitted, and the result is
        // always null because the output goes into the assembler.
        pzStage_GetStages08_05_01((ClipboardPage) aArgs[0], (String) aArgs[1]);
        return null;
    }

    public static final void pzStage_GetStages08_05_01(ClipboardPage aAssemblerContext, String strCircumSuffix) {
        // The object stored under .pyFUAInstance must be a FirstUseAssembler for this cast to
        // succeed, and its definition page is the case type whose stage lists drive every emitted
        // method.
        FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
        ClipboardPage pgCaseType = ((ClipboardPage)fua.getDefinition());
        // The null checks below cover the case where either list is not present on the definition
        // page.
        ClipboardProperty cpStages = pgCaseType.getIfPresent(".pyStages");
        ClipboardProperty cpAlternateStages = pgCaseType.getIfPresent(".pyAlternateStages");

        // Each emitted method name ends with strCircumSuffix, so generating with different
        // suffixes produces methods whose names do not clash.
        fua.addCode("	private void getFirstStage").append(strCircumSuffix).append("(){\n");
        if ((cpStages != null) && (cpStages.size() > 0)) {
        // Lists are indexed from 1 here, so this reads the first primary stage; an empty ID leaves
        // getFirstStage with an empty body, and FirstStage is never set.
        if (!cpStages.getStringValue(1, ".pyStageID").equals("")) {
        fua.addCode("		tools.putParamValue(\"FirstStage\",\"" + cpStages.getStringValue(1, ".pyStageID") + "\");\n");
        }
        }
        fua.addCode("	}\n");

        fua.addCode("	private void getStages").append(strCircumSuffix).append("(){\n");
        if ((cpStages != null) && (cpStages.size() > 0)) {
        // The emitted code builds a list page named by the caller's pyPageName parameter and
        // collects one Embed-Stage page per stage into its .pxResults.
        fua.addCode("		String pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode("		ClipboardPage pgStageList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode("		pgStageList.putString(\"pyObjClass\", \"Embed-Stage\");\n");
        fua.addCode("		ClipboardProperty pxResults = pgStageList.getProperty(\".pxResults\");\n");
        Iterator it = cpStages.iterator();
        int stageCount = 0;
        // pgStageToAdd is declared once in the generated method and reassigned for each stage,
        // because declaring it inside each stage's block would repeat the variable name in one
        // scope and fail to compile.
        fua.addCode("		ClipboardPage pgStageToAdd = null;\n");
        while(it.hasNext()) { //LOOP THROUGH ALL STAGES
        stageCount++;
        ClipboardProperty cpStage = (ClipboardProperty)it.next();
        ClipboardPage pgStage = cpStage.getPageValue();
        String stageID = pgStage.getString(".pyStageID");
        String stageName = pgStage.getString(".pyStageName");
        String stageTransition = pgStage.getString(".pyStageTransition");
        String stageResolutionStatus = pgStage.getString(".pyStageWorkStatus");
        String cleanUpAssignments = pgStage.getString(".pyCleanupProcess");
        String resolveChildCases = pgStage.getString(".pyResolveChildCases");
        String strChildCaseResolutionStatus = pgStage.getString(".pyChildCaseStatus");
        String validateName = pgStage.getString(".pyValidate");
        String stageRule = pgStage.getString(".pyStageRule");
        boolean isInitialisationStage = pgStage.getBoolean(".pyIsInitializationStage");

        // Stages with an empty ID are skipped entirely, while the other fields of a kept stage are
        // copied even when they are empty.
        if (!stageID.equals("")) {
        fua.addCode("		pgStageToAdd = tools.createPage(\"Embed-Stage\",\"\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageID\", \"" + stageID + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageName\", \"" + stageName + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageTransition\", \"" + stageTransition + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageWorkStatus\", \"" + stageResolutionStatus + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyCleanupProcess\", \"" + cleanUpAssignments + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyResolveChildCases\", \"" + resolveChildCases + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyChildCaseStatus\", \"" + strChildCaseResolutionStatus + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyValidate\", \"" + validateName + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageRule\", \"" + stageRule + "\");\n");
        // The boolean concatenates as true or false, which gives a valid Java literal in the
        // emitted setValue call; alternate stages below do not copy this flag.
        fua.addCode("		pgStageToAdd.getProperty(\".pyIsInitializationStage\").setValue(" + isInitialisationStage + ");\n");
        fua.addCode("		pxResults.add(pgStageToAdd);\n");
        }
        }
        // Alternate stages are appended after the primaries into the same pxResults, and only when
        // the primary list is non-empty, because this block sits inside that check.
        if (cpAlternateStages != null) {
        Iterator ita = cpAlternateStages.iterator();
        while(ita.hasNext()) { //LOOP THROUGH ALL ALTERNATE STAGES
        stageCount++;
        ClipboardProperty cpStage = (ClipboardProperty)ita.next();
        ClipboardPage pgStage = cpStage.getPageValue();
        String stageID = pgStage.getString(".pyStageID");
        String stageName = pgStage.getString(".pyStageName");
        String stageTransition = pgStage.getString(".pyStageTransition");
        String stageResolutionStatus = pgStage.getString(".pyStageWorkStatus");
        String cleanUpAssignments = pgStage.getString(".pyCleanupProcess");
        String resolveChildCases = pgStage.getString(".pyResolveChildCases");
        String strChildCaseResolutionStatus = pgStage.getString(".pyChildCaseStatus");
        String validateName = pgStage.getString(".pyValidate");
        String stageRule = pgStage.getString(".pyStageRule");

        if (!stageID.equals("")) {
        fua.addCode("		pgStageToAdd = tools.createPage(\"Embed-Stage\",\"\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageID\", \"" + stageID + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageName\", \"" + stageName + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageTransition\", \"" + stageTransition + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageWorkStatus\", \"" + stageResolutionStatus + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyCleanupProcess\", \"" + cleanUpAssignments + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyResolveChildCases\", \"" + resolveChildCases + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyChildCaseStatus\", \"" + strChildCaseResolutionStatus + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyValidate\", \"" + validateName + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageRule\", \"" + stageRule + "\");\n");
        fua.addCode("		pxResults.add(pgStageToAdd);\n");
        }
        }
        }
        // The count is fixed as a literal at generation time; with 3 primary and 2 alternate
        // entries, stageCount reaches 5 and the emitted call is setValue(5).
        fua.addCode("		ClipboardProperty pxResultCount = pgStageList.getProperty(\".pxResultCount\");\n");
        fua.addCode("		pxResultCount.setValue(" + stageCount + ");\n");
        }
        fua.addCode("	}\n");

        // Builds the list the same way as getStages but over primary stages only, and without the
        // validate, stage-rule and initialization fields.
        fua.addCode("	private void getPrimaryStages").append(strCircumSuffix).append("(){\n");
        if ((cpStages != null) && (cpStages.size() > 0)) {
        fua.addCode("		String pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode("		ClipboardPage pgStageList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode("		pgStageList.putString(\"pyObjClass\", \"Embed-Stage\");\n");
        fua.addCode("		ClipboardProperty pxResults = pgStageList.getProperty(\".pxResults\");\n");
        Iterator it = cpStages.iterator();
        int stageCount = 0;
        fua.addCode("		ClipboardPage pgStageToAdd = null;\n");
        while(it.hasNext()) { //LOOP THROUGH ALL STAGES
        stageCount++;
        ClipboardProperty cpStage = (ClipboardProperty)it.next();
        ClipboardPage pgStage = cpStage.getPageValue();
        String stageID = pgStage.getString(".pyStageID");
        String stageName = pgStage.getString(".pyStageName");
        String stageTransition = pgStage.getString(".pyStageTransition");
        String stageResolutionStatus = pgStage.getString(".pyStageWorkStatus");
        String cleanUpAssignments = pgStage.getString(".pyCleanupProcess");
        String resolveChildCases = pgStage.getString(".pyResolveChildCases");
        String strChildCaseResolutionStatus = pgStage.getString(".pyChildCaseStatus");

        if (!stageID.equals("")) {
        fua.addCode("		pgStageToAdd = tools.createPage(\"Embed-Stage\",\"\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageID\", \"" + stageID + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageName\", \"" + stageName + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageTransition\", \"" + stageTransition + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageWorkStatus\", \"" + stageResolutionStatus + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyCleanupProcess\", \"" + cleanUpAssignments + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyResolveChildCases\", \"" + resolveChildCases + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyChildCaseStatus\", \"" + strChildCaseResolutionStatus + "\");\n");
        fua.addCode("		pxResults.add(pgStageToAdd);\n");
        }
        }
        fua.addCode("		ClipboardProperty pxResultCount = pgStageList.getProperty(\".pxResultCount\");\n");
        fua.addCode("		pxResultCount.setValue(" + stageCount + ");\n");
        }
        fua.addCode("	}\n");

        // Its body depends on the alternate list alone, so it can have a body even when getStages
        // has none; unlike the other loops, entries are filtered on an empty stage name rather
        // than an empty ID.
        fua.addCode("	private void getAlternateStages").append(strCircumSuffix).append("(){\n");
        if ((cpAlternateStages != null) && (cpAlternateStages.size() > 0)) {
        fua.addCode("		String pageName = tools.getParamValue(\"pyPageName\");\n");
        fua.addCode("		ClipboardPage pgStageList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode("		pgStageList.putString(\"pyObjClass\", \"Embed-Stage\");\n");
        fua.addCode("		ClipboardProperty pxResults = pgStageList.getProperty(\".pxResults\");\n");
        Iterator it = cpAlternateStages.iterator();
        int stageCount = 0;
        fua.addCode("		ClipboardPage pgStageToAdd = null;\n");
        while(it.hasNext()) { //LOOP THROUGH ALL ALTERNATE STAGES
        stageCount++;
        ClipboardProperty cpStage = (ClipboardProperty)it.next();
        ClipboardPage pgStage = cpStage.getPageValue();
        String stageID = pgStage.getString(".pyStageID");
        String stageName = pgStage.getString(".pyStageName");
        String stageTransition = pgStage.getString(".pyStageTransition");
        String stageResolutionStatus = pgStage.getString(".pyStageWorkStatus");
        String cleanUpAssignments = pgStage.getString(".pyCleanupProcess");
        String resolveChildCases = pgStage.getString(".pyResolveChildCases");
        String strChildCaseResolutionStatus = pgStage.getString(".pyChildCaseStatus");

        if (!stageName.equals("")) {
        fua.addCode("		pgStageToAdd = tools.createPage(\"Embed-Stage\",\"\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageID\", \"" + stageID + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageName\", \"" + stageName + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageTransition\", \"" + stageTransition + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyStageWorkStatus\", \"" + stageResolutionStatus + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyCleanupProcess\", \"" + cleanUpAssignments + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyResolveChildCases\", \"" + resolveChildCases + "\");\n");
        fua.addCode("		pgStageToAdd.putString(\".pyChildCaseStatus\", \"" + strChildCaseResolutionStatus + "\");\n");
        fua.addCode("		pxResults.add(pgStageToAdd);\n");
        }
        }
        fua.addCode("		ClipboardProperty pxResultCount = pgStageList.getProperty(\".pxResultCount\");\n");
        fua.addCode("		pxResultCount.setValue(" + stageCount + ");\n");
        }
        fua.addCode("	}\n");

        fua.addCode("	private void getNextStage").append(strCircumSuffix).append("(){\n");
        if ((cpStages != null) && (cpStages.size() > 0)) {
        fua.addCode("		String currentStage = tools.getParamValue(\"CurrentStage\");\n");
        fua.addCode("		boolean foundNext = false;\n");
        fua.addCode("		if (!currentStage.equals(\"\")) {\n");
        int numStages = cpStages.size();
        // The loop stops one short of the last stage, so each branch maps a stage to its
        // successor: for stages A, B, C it emits A to B and B to C, and C falls through to an
        // empty NextStage; with a single stage no branch is emitted.
        for (int i=1; i < numStages ; i++) {
        String stageID = cpStages.getStringValue(i, ".pyStageID");
        String nextStageID = cpStages.getStringValue(i+1, ".pyStageID");
        // The first branch opens the if chain and the rest use else if, so if two stages share an
        // ID, only the first match sets the result.
        if (i==1) {
        fua.addCode("			if(currentStage.equals(\"" + stageID + "\")) {\n");
        } else {
        fua.addCode("			else if(currentStage.equals(\"" + stageID + "\")) {\n");
        }
        fua.addCode("				tools.putParamValue(\"NextStage\",\"" + nextStageID + "\");\n");
        fua.addCode("				foundNext = true;\n");
        fua.addCode("			}\n");
        }
        fua.addCode("		}\n");
        // The fallback ensures NextStage is always written, as empty for an empty, unknown or last
        // CurrentStage.
        fua.addCode("		if (!foundNext) {\n");
        fua.addCode("			tools.putParamValue(\"NextStage\", \"\");\n");
        fua.addCode("		}\n");
        }
        fua.addCode("	}\n");

        fua.addCode("	private void getStageName").append(strCircumSuffix).append("(){\n");
        if ((cpStages != null) && (cpStages.size() > 0)) {
        fua.addCode("		String currentStageID = tools.getParamValue(\"CurrentStageID\");\n");
        fua.addCode("		boolean foundNext = false;\n");
        fua.addCode("		if (!currentStageID.equals(\"\")) {\n");
        int numStages = cpStages.size();
        int numAltStages = 0;
        if (cpAlternateStages != null)
        numAltStages = cpAlternateStages.size();
        String stageID = "";
        String stageName = "";
        // Primary and alternate stages are walked as one 1-based sequence: with 3 primaries and 2
        // alternates, i runs from 1 to 5, and i = 4 and 5 read alternate entries 1 and 2.
        for (int i=1; i <= numStages + numAltStages; i++) {
        if (i <= numStages) { // iterate over primary stages
        stageID = cpStages.getStringValue(i, ".pyStageID");
        stageName = cpStages.getStringValue(i, ".pyStageName");
        } else {
        stageID = cpAlternateStages.getStringValue(i - numStages, ".pyStageID");
        stageName = cpAlternateStages.getStringValue(i - numStages, ".pyStageName");
        }
        if (i==1) {
        fua.addCode("			if(currentStageID.equals(\"" + stageID + "\")) {\n");
        } else {
        fua.addCode("			else if(currentStageID.equals(\"" + stageID + "\")) {\n");
        }
        fua.addCode("				tools.putParamValue(\"StageName\",\"" + stageName + "\");\n");
        fua.addCode("				foundNext = true;\n");
        fua.addCode("			}\n");
        }
        fua.addCode("		}\n");
        // Leaves StageName empty when CurrentStageID is empty or matches no stage in either list.
        fua.addCode("		if (!foundNext) {\n");
        fua.addCode("			tools.putParamValue(\"StageName\", \"\");\n");
        fua.addCode("		}\n");
        }
        fua.addCode("	}\n");

        // Mirrors getStageName: it matches on the stage name and returns the ID in the same
        // combined order, so a name shared by two stages resolves to the earlier stage's ID.
        fua.addCode("	private void getStageID").append(strCircumSuffix).append("(){\n");
        if ((cpStages != null) && (cpStages.size() > 0)) {
        fua.addCode("		String currentStageName = tools.getParamValue(\"CurrentStageName\");\n");
        fua.addCode("		boolean foundNext = false;\n");
        fua.addCode("		if (!currentStageName.equals(\"\")) {\n");
        int numStages = cpStages.size();
        int numAltStages = 0;
        if (cpAlternateStages != null)
        numAltStages = cpAlternateStages.size();
        String stageID = "";
        String stageName = "";
        for (int i=1; i <= numStages + numAltStages; i++) {
        if (i <= numStages) { // iterate over primary stages
        stageID = cpStages.getStringValue(i, ".pyStageID");
        stageName = cpStages.getStringValue(i, ".pyStageName");
        } else {
        stageID = cpAlternateStages.getStringValue(i - numStages, ".pyStageID");
        stageName = cpAlternateStages.getStringValue(i - numStages, ".pyStageName");
        }
        if (i==1) {
        fua.addCode("			if(currentStageName.equals(\"" + stageName + "\")) {\n");
        } else {
        fua.addCode("			else if(currentStageName.equals(\"" + stageName + "\")) {\n");
        }
        fua.addCode("				tools.putParamValue(\"StageID\",\"" + stageID + "\");\n");
        fua.addCode("				foundNext = true;\n");
        fua.addCode("			}\n");
        }
        fua.addCode("		}\n");
        fua.addCode("		if (!foundNext) {\n");
        fua.addCode("			tools.putParamValue(\"StageID\", \"\");\n");
        fua.addCode("		}\n");
        }
        fua.addCode("	}\n");
        fua.addCode("	\n");

    }
    
    /**
     * Returns the shared static array itself rather than a copy, so a caller writing into it
     * changes what every later call sees.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion()
    {
      // Builds a new two-element array from the fifth and third metadata entries, in that order.
      return new String[] { pzMetadataString[4], pzMetadataString[2] };
    }

    /**
     * Six fixed entries that the methods above read by position, so their order must be kept.
     */
    private static final String pzMetadataString[] = {
        "pzStage_GetStages", "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGE_GETSTAGES #20200402T055408.015 GMT"
        , "08-05-01", "20200402T055408.015 GMT", "Pega-ProcessEngine", "Final"
    };

}
