/*
 * Writes Java source text for a case type's stage-handling methods into a first-use assembler,
 * where invoke unpacks its argument array and hands off to the static generator. The generator
 * reads the case type definition page and the assembler from the context page, then emits a
 * purpose-string dispatcher. It delegates several stage methods to the pzStage_ helpers and
 * FUAStageMethods, and writes isStageValid, isStageAlternate, validateStage, evalSkipStage,
 * getActionsList and getCaseWideActionList by looping over the main and alternate stage pages.
 * Every generated method name carries the same circumstance suffix, so the generated calls bind
 * within one circumstanced variant. At run time the generated methods exchange values only through
 * parameters such as CurrentStage, NextStage, StageIsValid and SkipStage. Text is appended in call
 * order, so each branch that opens a brace in the output must emit its closing brace later on the
 * same path.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.processengine.FUAStageMethods;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * The pzStage_ generators used below are called unqualified and are not declared in this class, so
 * they resolve through the superclass.
 */
public class pzStageMethods_080501__8443625178127517698 extends pega_processengine_casetypefua implements Function
{
  /**
   * The logger is keyed to the superclass, and the shown code uses it only to report a failed
   * ruleset context lookup.
   */
  private final static  com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_casetypefua.class);

  /**
   * Runs the generator through the Function contract, which passes all inputs as one untyped
   * array.
   */
  @Override
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // The array must hold a PublicAPI, a ClipboardPage and a StringMap at indexes 0 to 2. A wrong
    // type throws ClassCastException, and a shorter array throws ArrayIndexOutOfBoundsException.
    pzStageMethods08_05_01((PublicAPI) aArgs[0], (ClipboardPage) aArgs[1], (StringMap) aArgs[2] );
    // The result is null because the generator works only by appending code to the assembler found
    // in the context page.
    return null;
  }

  /*
   * Generates the stage related methods of a case type into the first use assembly.
   */
  public final static void pzStageMethods08_05_01(PublicAPI tools, ClipboardPage aAssemblerContext, StringMap noteKeys)
  {
    // Extract the objects for the Java Assemblers
    FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
    JavaGeneratorExtended object = (JavaGeneratorExtended)  aAssemblerContext.getObject(".pyAssembler");


    // extract the context
    ClipboardPage pyAssemblerContext = aAssemblerContext.getPage("pyAssemblerContext");
    // The circumstance count is read as an integer, so the suffix names this variant of the
    // generated methods.
    ClipboardProperty pyParamCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount");
    int aCircumstanceCount = pyParamCircumstanceCount.toInteger();
    // For example, a count of 2 gives "_circum2", so the dispatcher becomes
    // doStagePurposes_circum2 and it calls getStages_circum2. Each generated method and each
    // generated call below appends this same suffix.
    String strCircumSuffix = "_circum" + aCircumstanceCount;

    // Set up the local variables from FirstUseAssembler, set above
    boolean isEditing = fua.isEditing();
    // Every stage loop below reads its stage lists, stage IDs, rules and conditions from this
    // definition page.
    ClipboardPage pgCaseType  = fua.getDefinition();

    // The ruleset context is looked up only while the definition is being edited, and its return
    // value is not kept.
    if (isEditing) {
       // If editing then use the definition for the context
       try {
          // The lookup is called for its effect on the database layer, with the case type
          // definition as its context.
          tools.getDatabase().getRulesetContext(pgCaseType);
       } catch (DatabaseException ex) {
          // A lookup failure is logged with its exception and generation carries on, so the
          // generated code does not depend on this step succeeding.
          oLog.error("Error getting ruleset context for case type " + pgCaseType, ex);
       }
    }

    //====================================================================================================//
    //
    // Class Level Methods
    //
    //====================================================================================================//

    //====================================================================================================//
    // run time jump off class for stage
    //====================================================================================================//
    fua.addCode( "\tprivate void doStagePurposes")
         .append( strCircumSuffix)
         .append( "(String purpose){\n");
    // The generated dispatcher is one if/else-if chain, so at most one helper runs for a purpose
    // string. A purpose that matches no branch does nothing, and an exact, case-sensitive match is
    // needed.
    fua.addCode( "\t\tif(purpose.equals(\"STAGE_GETFIRST\")) {\n");
    fua.addCode( "\t\t\tgetFirstStage")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETLIST\")) {\n");
    fua.addCode( "\t\t\tgetStages")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETPRIMARY\")) {\n");
    fua.addCode( "\t\t\tgetPrimaryStages")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETALTERNATE\")) {\n");
    fua.addCode( "\t\t\tgetAlternateStages")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETNEXT\")) {\n");
    fua.addCode( "\t\t\tgetNextStage")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETSTAGENAME\")) {\n");
    fua.addCode( "\t\t\tgetStageName")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETSTAGEID\")) {\n");
    fua.addCode( "\t\t\tgetStageID")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETPROCESSLIST\")) {\n");
    fua.addCode( "\t\t\tgetStageProcessList")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_STARTPROCESSES\")) {\n");
    fua.addCode( "\t\t\tstartStageProcesses")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_ISVALID\")) {\n");
    fua.addCode( "\t\t\tisStageValid")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETOPTIONALPROCESSLIST\")) {\n");
    fua.addCode( "\t\t\tgetOptionalProcessList")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_ONPROCESSEND\")) {\n");
    fua.addCode( "\t\t\tonProcessEnd")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_ONSTAGEEND\")) {\n");
    fua.addCode( "\t\t\tOnStageEnd")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_VALIDATION\")) {\n");
    fua.addCode( "\t\t\tvalidateStage")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_SKIPSTAGE\")) {\n");
    fua.addCode( "\t\t\tevalSkipStage")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    fua.addCode( "\t\telse if(purpose.equals(\"STAGE_GETACTIONS\")) {\n");
    fua.addCode( "\t\t\tgetActionsList")
          .append( strCircumSuffix)
          .append( "();\n");
    fua.addCode( "\t\t}\n");

    // This brace closes the dispatcher and must follow the last else-if branch.
    fua.addCode( "\t}\n");

    // getIfPresent gives null when a list is absent from the definition, so the counts stay 0 and
    // the loops over them run zero times.
    ClipboardProperty cpStages = pgCaseType.getIfPresent(".pyStages");
    ClipboardProperty cpAlternateStages = pgCaseType.getIfPresent(".pyAlternateStages");
    int numStages = 0;
    int numAlternateStages = 0;
    if (cpStages != null) {
        // Stage lists are indexed from 1. For example, 3 main and 1 alternate stage give counts 3
        // and 1, and the combined loops below run i from 1 to 4.
        numStages = cpStages.size();
    }
    if (cpAlternateStages != null) {
        numAlternateStages = cpAlternateStages.size();
    }

        //====================================================================================================//
        //
        // Stage Level Methods
        //
        //====================================================================================================//

        //====================================================================================================//
        // run time processing for onProcessEnd
        //====================================================================================================//
        pzStage_OnProcessEnd(aAssemblerContext, strCircumSuffix);

        //====================================================================================================//
        // run time processing for StartNextProcess
        //====================================================================================================//
        pzStage_StartNextProcess(aAssemblerContext, strCircumSuffix);

        //====================================================================================================//
        // run time processing for GetStages
        //====================================================================================================//
        pzStage_GetStages(aAssemblerContext, strCircumSuffix);

        //====================================================================================================//
        // run time processing for Stage_GetProcessList
        //====================================================================================================//
        pzStage_GetStageProcessList(aAssemblerContext, strCircumSuffix, noteKeys, tools);

        //====================================================================================================//
        // run time processing for StartStageProcesses
        //====================================================================================================//
        pzStage_StartStageProcesses(aAssemblerContext, strCircumSuffix);

        //====================================================================================================//
        // run time processing for EndStage
        //====================================================================================================//
        pzStage_EndStage(aAssemblerContext, strCircumSuffix);

        //====================================================================================================//
        //run time processing for isStageValid
        //====================================================================================================//

        fua.addCode( "\tprivate void isStageValid")
        .append( strCircumSuffix)
        .append( "(){\n");

        // Only need to generate this if there's some actual work to do
        if ( cpStages !=null && cpStages.size() > 0 ) {
            // default isStageValid result to false
            fua.addCode( "\t\ttools.putParamValue(\"StageIsValid\",\"false\");\n");

            // Process all stages in the main stage collection
            boolean bFirst = true;
            // Only main stages are walked here, from 1 to numStages inclusive, because clipboard
            // lists are indexed from 1.
            for ( int i = 1; i <= numStages; i++ ){

                // Each main stage is read as a whole page because both its ID and its
                // initialization flag are needed.
                ClipboardPage pgStage = cpStages.getPageValue(i);
                String stageName = pgStage.getString(".pyStageID");
                // A stage flagged as the initialization stage emits no test, so it never sets
                // StageIsValid through this chain.
                boolean isCreateStage =  pgStage.getBoolean(".pyIsInitializationStage");
                // Create stage is always valid so don't include it in the list of valid stages to check
                if ( isCreateStage == false ) {
                    // bFirst makes the currentStage declaration and the outer non-empty check
                    // appear once, before the first test that is emitted. For example, with stages
                    // [Create, Review], Review gets the opening "if" and Create emits nothing.
                    if ( bFirst == true ) {
                        fua.addCode( "\t\tString currentStage = tools.getParamValue(\"CurrentStage\");\n");
                        fua.addCode( "\t\tif (!currentStage.equals(\"\")) {\n");
                        fua.addCode( new StringBuilder()
                        .append( "\t\t\tif(currentStage.equals(\"")
                        .append( stageName)
                        .append( "\")) {\n").toString());
                        // After the first emitted test, each later stage continues the same chain
                        // with "else if".
                        bFirst = false;
                    } else {
                        fua.addCode(new StringBuilder()
                        .append( "\t\t\telse if(currentStage.equals(\"")
                        .append( stageName)
                        .append( "\")) {\n").toString());
                    }
                    // A matching branch sets StageIsValid to "true", overriding the "false"
                    // default written above. Each branch closes its own brace at once.
                    fua.addCode( "\t\t\t\ttools.putParamValue(\"StageIsValid\",\"true\");\n");
                    fua.addCode( "\t\t\t}\n");
                }
            }

            // Process all stages in the alternate stage collection
            for ( int i = 1; i <= numAlternateStages; i++ ){
                // Alternate stages are not checked for the initialization flag, so each alternate
                // ID gets a test.
                String stageName = cpAlternateStages.getStringValue(i, ".pyStageID");

                // bFirst carries over from the main loop. If no main stage emitted a test, the
                // first alternate opens the chain and writes the declaration.
                if ( bFirst == true ) {
                    fua.addCode( "\t\tString currentStage = tools.getParamValue(\"CurrentStage\");\n");
                    fua.addCode( "\t\tif (!currentStage.equals(\"\")) {\n");
                    fua.addCode( new StringBuilder()
                        .append( "\t\t\tif(currentStage.equals(\"")
                        .append( stageName)
                        .append( "\")) {\n").toString());
                    bFirst = false;
                } else {
                    fua.addCode(new StringBuilder()
                        .append( "\t\t\telse if(currentStage.equals(\"")
                        .append( stageName)
                        .append( "\")) {\n").toString());
                }
                fua.addCode( "\t\t\t\ttools.putParamValue(\"StageIsValid\",\"true\");\n");
                fua.addCode( "\t\t\t}\n");
            }

            // End the last condition
            if ( bFirst == false ) {
                fua.addCode( "\t\t}\n");
            }

        }
        // The closing brace is written whether or not any stages exist, so with no stages the
        // generated isStageValid has an empty body.
        fua.addCode( "\t}\n");

        fua.addCode(  "\tprivate boolean isStageAlternate")
            .append( strCircumSuffix)
            .append(  "(){\n");

        // The generated method returns false unless CurrentStage equals an alternate stage ID, and
        // it returns false for an empty CurrentStage.
        fua.addCode(  "\t\tboolean isStageAlternate = false;\n");
        if ( cpAlternateStages !=null && numAlternateStages > 0 ) {

            fua.addCode(  "\t\tString currentStage = tools.getParamValue(\"CurrentStage\");\n");
            fua.addCode(  "\t\tif (!currentStage.equals(\"\")) {\n");

            for (int i = 1; i <= numAlternateStages; i++) {
                String stageID = cpAlternateStages.getStringValue(i, ".pyStageID");
               // i == 1 can open the chain here because no other test comes before the alternate
               // stages in this method.
               if(i == 1) {
                   fua.addCode( new StringBuilder()
                       .append( "\t\t\tif(currentStage.equals(\"")
                       .append( stageID)
                       .append( "\")) {\n").toString());
               } else {
                   fua.addCode( new StringBuilder()
                   .append( "\t\t\telse if(currentStage.equals(\"")
                   .append( stageID)
                   .append( "\")) {\n").toString());
               }

               fua.addCode(  "\t\t\t\tisStageAlternate = true;\n");
               fua.addCode(  "\t\t\t}\n");
            }
            // This brace closes the non-empty check, which is opened only when alternate stages
            // exist.
            fua.addCode(  "\t\t}\n");
        }

        fua.addCode(  "\t\treturn isStageAlternate;\n");
        fua.addCode(  "\t}\n");

        //====================================================================================================//
        //run time processing for getOptionalProcessList
        //====================================================================================================//

        pzStage_GetOptionalProcessList(aAssemblerContext, strCircumSuffix, noteKeys, tools);


            //====================================================================================================//
            // run time processing for validate stage
            //====================================================================================================//

            fua.addCode( "\tprivate void validateStage")
            .append( strCircumSuffix)
            .append( "(){\n");

            // Only need to generate this if there's some actual work to do
            if ( cpStages !=null && cpStages.size() > 0 ) {
              // validateStage gets a body only when main stages exist. Alternate stages are then
              // included in the same chain.
              fua.addCode( "\t\tString currentStage = tools.getParamValue(\"CurrentStage\");\n");
              fua.addCode( "\t\tif (!currentStage.equals(\"\")) {\n");

              boolean bFirst = true;
            // Process all stages in the main and alternate stage collections
              for ( int i = 1; i <= numStages+numAlternateStages; i++ ){

                  // Indexes past numStages map into the alternate list. With 3 main stages, i = 4
                  // reads alternate page 1.
                  ClipboardPage pgStage = (i<=numStages) ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i-numStages);
                  // In this method the test and the per-stage method name use the identifier from
                  // getStageIdentifier, not the raw .pyStageID read elsewhere.
                  String stageID = FUAStageMethods.getStageIdentifier(fua, pgStage);

                  String strStageRule = pgStage.getString(".pyStageRule");

                  // The first stage opens the chain with "if" and every later one uses "else if",
                  // so one branch at most runs for CurrentStage.
                  if (bFirst == true) {
                      bFirst = false;
                      fua.addCode( new StringBuilder()
                          .append( "\t\t\tif(currentStage.equals(\"")
                          .append( stageID)
                          .append( "\")) {\n").toString());
                  } else {
                      fua.addCode(new StringBuilder()
                          .append( "\t\t\telse if(currentStage.equals(\"")

                          .append( stageID)
                          .append( "\")) {\n").toString());
                  }

                  // With no stage rule, the branch calls the stage's own generated method. For
                  // example, ID "S1" with suffix "_circum0" emits "S1_validate_circum0();".
                  if ("".equals(pgStage.getString("pyStageRule")))
                  {
                      fua.addCode( new StringBuilder()
                          .append( "\t\t\t\t")
                          .append( stageID)
                          .append( "_validate")
                          .append( strCircumSuffix)
                          .append( "();\n").toString());
                  }
                  else
                  {
                      // With a stage rule, validation goes through pzCallStage at run time. The
                      // call passes the primary page, the pyCaseTypePurpose parameter, the
                      // parameter page and the rule name as a string literal.
                      fua.addCode( new StringBuilder()
                          .append( "\t\t\tpega_rules_utilities.pzCallStage(")
                          .append( "tools.getPrimaryPage()")
                          .append( ", ")
                          .append( "tools.getParamValue(\"pyCaseTypePurpose\")")
                          .append( ", ")
                          .append( "tools.getParameterPage()")
                          .append( ", ")
                          .append( "\"" + strStageRule + "\"")
                          .append( ");\n").toString());
                  }

                  // Each stage branch closes here. The outer non-empty check closes after the
                  // loop, and the method brace closes after the stage guard.
                  fua.addCode( "\t\t\t}\n");
              }
              fua.addCode( "\t\t}\n");
            }
            fua.addCode( "\t}\n");

            //====================================================================================================//
            // Each stage validate method
            //====================================================================================================//
            // Process all stages in the main and alternate stage collections
            for ( int i = 1; i <= numStages+numAlternateStages; i++ ){
                  // This loop uses the same main-then-alternate index mapping as validateStage,
                  // but it has no check on the main list.
                  ClipboardPage pgStage = (i<=numStages) ? cpStages.getPageValue(i) : cpAlternateStages.getPageValue(i-numStages);

                  String strStageRule = pgStage.getString(".pyStageRule");

                  // Only stages with an empty .pyStageRule get a per-stage validate method from
                  // FUAStageMethods. Stages with a rule are handled by the pzCallStage branch
                  // instead.
                  if ("".equals(strStageRule))
                  {
                      FUAStageMethods.validateStage(fua, pgStage, strCircumSuffix);
                  }
            }

        //====================================================================================================//
        // run time processing for skip stage
        //====================================================================================================//

        fua.addCode( "\tprivate void evalSkipStage")
        .append( strCircumSuffix)
        .append( "(){\n");

        // Only need to generate this if there's some actual work to do
        if ( cpStages !=null && cpStages.size() > 0 ) {
            // The skip evaluation reads from the primary page, which is also the page that when
            // rules and expressions are evaluated against.
            fua.addCode( "\tmyStepPage = tools.getPrimaryPage();\n");

            // NextStage names the stage being entered. An empty value skips all evaluation and
            // leaves SkipStage unwritten in that call.
            fua.addCode( "\tString nextStage = tools.getParamValue(\"NextStage\");\n");
            // These four flags are declared before the stage chain, so the stage branch that runs
            // can set them and the code after the chain can read them.
            fua.addCode( "\tboolean stageHasWhen = false;\n");
            fua.addCode( "\tboolean stageHasExpression = false;\n");
            fua.addCode( "\tboolean expressionValue = false;\n");
            fua.addCode( "\tboolean whenValue = false;\n");
            fua.addCode( "\tif (!nextStage.equals(\"\")) {\n");

            fua.addCode( "\t\tString activityClass = myStepPage.getClassName();\n");
            fua.addCode( "\t\tStringMap when = new HashStringMap();\n");

            // blockName holds the when rule name handed to callWhen in the when branch.
            fua.addCode( "\t\tString blockName = \"\";\n");

            // Process all stages in the main stage collection
            boolean bFirst = true;
            for ( int i = 1; i <= numStages; i++ ){
              // The four per-stage settings are read by 1-based index straight from the stage
              // list, without fetching each page.
              String stageName = cpStages.getStringValue(i, ".pyStageID");
              String whenName = cpStages.getStringValue(i, ".pySkipStageWhen");
              String expression = cpStages.getStringValue(i, ".pyExpressionToSkipOrAllow");
              String conditionType = cpStages.getStringValue(i, ".pySkipOrAllowType");

                // A main stage with an empty ID gets no branch and does not affect bFirst.
                if ( stageName.equals("") == false ) {
                  if (bFirst == true) {
                      bFirst = false;
                      fua.addCode( new StringBuilder()
                          .append( "\t\tif(nextStage.equals(\"")
                          .append( stageName)
                          .append( "\")) {\n").toString());
                  } else {
                      fua.addCode( new StringBuilder()
                          .append( "\t\telse if(nextStage.equals(\"")
                          .append( stageName)
                          .append( "\")) {\n").toString());
                  }

                  // check whether last stage in the chain
                  if(i == numStages) {
                    fua.addCode( "\t\ttools.putParamValue(\"LastStage\",\"true\");\n");
                  }

                  // evaluate the when / expression condition
                  if(("when".equals(conditionType) || "".equals(conditionType))&& ("".equals(whenName) == false)) {
                          fua.addCode( "\tboolean whenExpVal=false;\n");

                          // A leading "!" marks a negated rule. For example, "!IsDone" sets the
                          // negation flag, puts "IsDone" in blockName and inverts the callWhen
                          // result in the generated code.
                          boolean isWhenRuleToBeNegated = whenName.startsWith("!") ? true : false;
                          whenName = isWhenRuleToBeNegated ? whenName.substring(1) : whenName;
                          fua.addCode( new StringBuilder()
                                  .append( "\t\t\tblockName = \"")
                                  .append( whenName)
                                  .append( "\";\n").toString());

                          fua.addCode( "\twhenExpVal=pega_rules_utilities.callWhen(tools, blockName, myStepPage);\n");
                          if ( isWhenRuleToBeNegated ){
                              fua.addCode( "\t whenExpVal=!whenExpVal;\n");
                          }
                          fua.addCode( "\t whenValue = whenExpVal;\n");
                          // stageHasWhen tells the code after the chain that whenValue holds a
                          // real result.
                          fua.addCode( "\t\t\tstageHasWhen = true;\n");
                  } else if("expression".equals(conditionType) && false == "".equals(expression)) {
                      fua.addCode( "\t\tstageHasExpression = true;\n");
                      // The expression text is compiled against its own property on the stage page
                      // with the boolean code generator. The Java text from getTertiary becomes
                      // the right side of the expressionValue assignment.
                      CodeGenerator theCodeExpr =
                          fua.getJavaForExpression(expression,
                          cpStages.getPageValue(i).getProperty("pyExpressionToSkipOrAllow"),
                          fua.getBooleanCodeGenerator(), false);
                      fua.addCode( "\t expressionValue = " +  theCodeExpr.getTertiary()+";\n");
                  }

                  // end the condition
                  fua.addCode( "\t\t}\n");
                }

            }

            // add the end of the set
            fua.addCode( "\t\tif(stageHasExpression) {\n");
            fua.addCode( "\t\t\ttools.putParamValue(\"SkipStage\", String.valueOf(expressionValue));\n");
            fua.addCode( "\t\t }else if(stageHasWhen) {\n");
            fua.addCode( "\t\t\ttools.putParamValue(\"SkipStage\", String.valueOf(whenValue));\n");
            fua.addCode( "\t\t} else {\n");
            fua.addCode( "\t\t\ttools.putParamValue(\"SkipStage\", \"false\");\n");
            fua.addCode( "\t\t}\n");
            //if Stage is skipped then Log the event message in TraceLog
            fua.addCode( "\t\tif(tools.getParamValue(\"SkipStage\") == \"true\"){\n");

            //retrieve stage label from the StageID and log it along with Stage ID
            fua.addCode( "\t\tString stageID = nextStage;\n");
            // getStageName reads CurrentStageID, so the current value is saved here before being
            // pointed at the skipped stage.
            fua.addCode( "\t\tString stageIDHolder = tools.getParamValue(\"CurrentStageID\");\n");
            fua.addCode( "\t\ttools.putParamValue(\"CurrentStageID\",stageID);\n");
            // The dispatch-level getStageName is reused to fill the StageName parameter for the
            // skipped stage's ID.
            fua.addCode( "\t\tgetStageName")
            .append( strCircumSuffix)
            .append( "();\n");
            // StageName must be read before CurrentStageID is restored, because it belongs to the
            // skipped stage.
            fua.addCode( "\t\tString stageLabel = tools.getParamValue(\"StageName\");\n");

            // restore the current stage ID
            fua.addCode( "\t\ttools.putParamValue(\"CurrentStageID\",stageIDHolder);\n");
            // The trace message pairs the label with the ID. For example, label "Review" with ID
            // "S2" gives "Skipping Stage: Review (S2)".
            fua.addCode( "\t\t\tLogTraceEvent(\"Skipping Stage: \" + stageLabel + \" (\" + stageID + \")\", purpose, \"Skipping Stage\");\n");
            fua.addCode( "\t\t}\n");

            //end main condition
            fua.addCode( "\t}\n");
        }
        else {
            // With no main stages the generated evalSkipStage only writes SkipStage as "false".
            fua.addCode( "\ttools.putParamValue(\"SkipStage\", \"false\");\n");
        }
        // This brace closes evalSkipStage. It is written on every path, after either the stage
        // body or the "false" fallback.
        fua.addCode( "}\n");

     // Generate the per stage action list methods for stages without a stage rule
     if(cpStages!= null && cpStages.size()>0)
     {
        // Per-stage action-list methods are generated only for stages with no stage rule, across
        // main and alternate stages, and only when main stages exist.
        for ( int i = 1; i <= numStages+numAlternateStages; i++ ){
            ClipboardProperty cpStage = null;
            if(i<=numStages) {
                cpStage = cpStages.getPropertyValue(i);
            } else {
                cpStage = cpAlternateStages.getPropertyValue(i - numStages);
            }
            // The page is taken from the list entry property, which holds the same page the other
            // loops get with getPageValue(i).
            ClipboardPage pgStage = cpStage.getPageValue();
            String strStageRule = pgStage.getString(".pyStageRule");
            if(strStageRule.equals("")) {
                String stageID = pgStage.getString(".pyStageID");
                // The stage ID passed here is the raw .pyStageID, which is the same value that
                // getActionsList uses to build the per-stage method name.
                FUAStageMethods.getActionsList(fua, pgStage, strCircumSuffix, stageID);
            }
        }
     }

    // Generate getActionsList, which dispatches to the current stage's action list
    boolean bFirst = true;
    // This bFirst is a new method-level variable; the earlier ones were scoped to their blocks.
    fua.addCode( "private void getActionsList")
      .append( strCircumSuffix)
      .append( "(){\n");
    // Only need to generate this if there's some actual work to do
    if ( cpStages !=null && cpStages.size() > 0 ) {
        // Read the current stage from the primary page
        fua.addCode( "\tClipboardPage myStepPage = tools.getPrimaryPage();\n");
        // getActionsList picks the stage from pxCurrentStage on the primary page, not from the
        // CurrentStage parameter that the other generated methods read.
        fua.addCode( "\tString currentStage = myStepPage.getString(\"pxCurrentStage\");\n");
        // Process all stages in the main and alternate stage collections
        for ( int i = 1; i <= numStages+numAlternateStages; i++ ){
            ClipboardProperty cpStage = null;
            if(i<=numStages) {
                cpStage = cpStages.getPropertyValue(i);
            } else {
                cpStage = cpAlternateStages.getPropertyValue(i - numStages);
            }
            ClipboardPage pgStage = cpStage.getPageValue();
            String strStageRule = pgStage.getString(".pyStageRule");
            String stageID = pgStage.getString(".pyStageID");
                // A stage without pyLocalActions still gets a branch so that the else-if chain
                // stays unbroken, but its branch body is empty.
                ClipboardProperty pyLocalActions = pgStage.getIfPresent("pyLocalActions");
                if(bFirst==true) {
                    bFirst=false;
                    fua.addCode( new StringBuilder()
                        .append( "\tif (currentStage.equals(\"")
                        .append( stageID)
                        .append( "\")) {\n")
                        .toString());
                }
                else {
                    fua.addCode( new StringBuilder()
                        .append( " else if (currentStage.equals(\"")
                        .append( stageID)
                        .append( "\")) {\n")
                        .toString());
                }

                //Check not null, to avoid staging empty block.
                if(pyLocalActions!=null) {
                    // A stage without a rule calls its own generated method, for example
                    // "S1_getActionsList_circum0();". A stage with a rule calls pzCallStage
                    // instead.
                    if(strStageRule.equals("")){
                        fua.addCode( new StringBuilder()
                            .append( "\t\t")
                            .append( stageID)
                            .append( "_getActionsList")
                            .append( strCircumSuffix)
                            .append( "();\n")
                            .toString());
                    } else {
                            fua.addCode( new StringBuilder()
                                .append( "\t\t\tpega_rules_utilities.pzCallStage(")
                                .append( "tools.getPrimaryPage()")
                                .append( ", ")
                                .append( "tools.getParamValue(\"pyCaseTypePurpose\")")
                                .append( ", ")
                                .append( "tools.getParameterPage()")
                                .append( ", ")
                                .append( "\"" + strStageRule + "\"")
                                .append( ");\n")
                                .toString());
                    }
                }
                // The branch closes without a newline, so the next " else if" continues on the
                // same line.
                fua.addCode("\t}");
        }
        fua.addCode( "\t\n");
    }
   // The case-wide list is called after the stage chain and outside it. It runs whatever the
   // current stage is, including when there are no stages.
   fua.addCode(  "\tgetCaseWideActionList")
      .append( strCircumSuffix)
      .append(  "();\n");

   //end main condition
   fua.addCode( "}\n");


   // Generate getCaseWideActionList, called at the end of getActionsList
   fua.addCode(  "private void getCaseWideActionList")
   .append( strCircumSuffix)
   .append(  "(){\n");
   // The generated method gets a body only when the case type lists at least one case-wide action.
   // Otherwise it is an empty method.
   ClipboardProperty pyCaseWideLocalActions = pgCaseType.getProperty(".pyCaseWideLocalActions");
   if ( pyCaseWideLocalActions !=null && pyCaseWideLocalActions.size() > 0 ) {
        // Create the case actions list page and its results property
        fua.addCode( "\tClipboardPage myStepPage = tools.getPrimaryPage();\n");
        // The generated code creates one list page named pyCaseActionsList. Each action whose
        // condition holds is appended to its pxResults property.
        fua.addCode( "\tString pageName = \"pyCaseActionsList\";\n");
        fua.addCode( "\tClipboardPage actionsList = tools.createPage(\"Code-Pega-List\", pageName);\n");
        fua.addCode( "\tClipboardProperty pxResults = actionsList.getProperty(\"pxResults\");\n");
        fua.addCode( "\tClipboardPage pgAction;\n");

        // Process all case wide actions
        for ( int i = 1; i <= pyCaseWideLocalActions.size(); i++ ){
            // Get the details of the actions
            String actionName = pyCaseWideLocalActions.getStringValue(i, "pyActionName");
            // A null or empty condition type defaults to "When". The type comparisons ignore case,
            // so "when" and "WHEN" take the same path.
            String allowWhenType = pyCaseWideLocalActions.getStringValue(i, "pySkipOrAllowType");
            // Default the condition type to When if it is not set
            if((allowWhenType == null) || "".equals(allowWhenType)) {
               allowWhenType = "When";
           }
            String whenName = pyCaseWideLocalActions.getStringValue(i, "pyWhen");
            String expression = pyCaseWideLocalActions.getStringValue(i, "pyExpressionToSkipOrAllow");
                boolean isNegation = false;
                // A When type with a name emits a callWhen test, negated when the name starts with
                // "!". For example, "!IsOpen" emits "if (!...callWhen(tools, \"IsOpen\",
                // myStepPage))".
                if("When".equalsIgnoreCase(allowWhenType)) {
                    if (whenName != null && !whenName.equals("")) {
                        if(whenName.startsWith("!")) {
                            whenName = whenName.substring(1);
                            isNegation = true;
                        }
                        if (isNegation) {
                            fua.addCode( new StringBuilder()
                                .append( "\tif (!pega_rules_utilities.callWhen(tools, \"")
                                .append( whenName)
                                .append( "\", myStepPage)) {\n")
                                .toString());
                        } else {
                            fua.addCode( new StringBuilder()
                                .append( "\tif (pega_rules_utilities.callWhen(tools, \"")
                                .append( whenName)
                                .append( "\", myStepPage)) {\n")
                                .toString());
                        }
                    }
                   else {
                    // A When type with no rule name emits "if (true)", so the action is always
                    // added.
                    fua.addCode( "\tif (true) {\n");
                  }
              } else if("Expression".equalsIgnoreCase(allowWhenType)) {
                  // An Expression type with text is compiled to a boolean named whenResult. An
                  // empty expression falls back to "if (true)".
                  if(false == "".equals(expression)) {
                      CodeGenerator theCodeExpr =
                       fua.getJavaForExpression(expression,
                       pyCaseWideLocalActions.getPageValue(i).getProperty(".pyExpressionToSkipOrAllow"),
                       fua.getBooleanCodeGenerator(), false);
                      fua.addCode( "\t\t boolean whenResult =  " +  theCodeExpr.getTertiary()+";\n");
                      fua.addCode( "\t\t if(whenResult) {\n");
                  } else {
                      fua.addCode( "\t\t if(true) {\n");
                  }

              } else {
                    // Any other condition type also emits "if (true)", so an unrecognized type
                    // never hides an action.
                    fua.addCode( "\t\t if(true) {\n");
              }

            // Each branch above opens exactly one brace. That lets the shared action body here
            // always close it at 686.
            fua.addCode( "\t\tpgAction = tools.createPage(\"Embed-Pega-AssignAction\", \"\");\n");
            // write the action name to the action page
            fua.addCode( new StringBuilder()
                .append( "\t\tpgAction.putString(\"pyActionName\", \"")
                .append( actionName)
                .append( "\");\n")
                .toString());
            // Now add the local action and close the condition
            fua.addCode( "\t\tpxResults.add(pgAction);\n");
            // This brace closes the condition opened for this action, so each action's page
            // creation and add are guarded only by their own test.
            fua.addCode( "\t}\n");
        }
    }
    fua.addCode( "}\n"); // closes the generated getCaseWideActionList method
  }


  /**
   * Fixed rule metadata for this function. getRuleSetForUnqualifiedVersion reads elements 4 and 2.
   */
  private static final String[] pzMetadataString =  {
    "pzStageMethods",
    "RULE-UTILITY-FUNCTION CASETYPEFUA PZSTAGEMETHODS--(PUBLICAPI,CLIPBOARDPAGE,STRINGMAP) #20200529T125121.136 GMT",
    "08-05-01",
    "20200608T085002.942 GMT",
    "Pega-ProcessEngine",
    "Final"
    };

  @Override
  public final String[] pzGetMetaData()
  {
      // The static array itself is returned, not a copy, so every caller shares the same instance.
      return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
      // Builds a new two-element array on each call, with element 4 first and element 2 second.
      return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

}
