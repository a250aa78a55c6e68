package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Methods for handling activity step repetitions.
 */
class FUAActivityRepeatHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: FUAActivityRepeatHelper.java 114434 2014-11-25 20:29:24Z builduser $");

    /**
     * Logger for this class.
     */
    private static LogHelper oLog = new LogHelper(FUAActivityRepeatHelper.class);

    /**
     * A set of local variable names for RepeatSteps.
     */
    private static String[] oRepeatVarNames = new String[] {
          "pageRef", "myPageList", "nextPage", "thisStepPage"
    };

    /**
     * A set of nested local variable names for RepeatSteps.
     */
    private static String[] oNestedRepeatVarNames = new String[] {
          "nestedPageRef", "myNestedPageList", "nextNestedPage", "nestedStepPage"
    };

    /**
     * List of methods that require the step's page to exist.
     */
    private static String[] oEnsureStepPageExistsForMethod = new String[] {
          "property-set", "apply-datatransform", "collection-call-function"
    };

    /**
     * List of Methods that can run with Step Page set to a DataPage name.
     */
    public static String[] skipDataPageStepPageResolutionForMethod = new String[] {
          "page-remove"
    };

    /**
     * Attempts to call a step from within an activity.
     * 
     * @param aContext
     *            The assembler context.
     * @param aCircumSuffix
     *            A Java string identifying the circumstance
     * @param aSkipNested
     *            When true, nested steps are skipped.
     */
    public static void appendJavaToCallStep(
          ActivityAssemblerContext aContext,
          String aCircumSuffix,
          boolean aSkipNested)
    {
        FirstUseAssembler theFUA = aContext.mFUA;

        ActivityAssemblerStepContext stepCtx = aContext.mCurrentStepContext;
        boolean isNestedStep = stepCtx.mHasParentStep;

        // code generation skips commented out steps
        if (stepCtx.mIsCommentedOut)
        {
            return;
        }

        // nested steps are skipped when requested
        if (isNestedStep & aSkipNested)
        {
            return;
        }

        // get the step's name, a Java-safe replacement for periods is used to create
        // call jump method names and other references
        String mStepMethod = stepCtx.mStepMethodName;

        // Periods are not legal in Java identifiers. For example, step "2.1" becomes "2_1" in the
        // generated method and variable names.
        String mStepName = StringUtils.replaceAll(aContext.mCurrentStepContext.mStepName, ".", "_");
        String stepSuffix = StringUtils.concat(0, mStepName, aCircumSuffix);

        // get the step's block name
        String blockName = stepCtx.mStepBlockName;

        // emit a comment identifying the step
        theFUA.addCode("\n// Code to call").append(isNestedStep ? " nested " : " ").append("step ").append(stepSuffix).append("\n");

        // set a default status
        theFUA.addCode("pz_Status = true;\n");

        // get the activity document that defines this repeat loop for the step
        ClipboardPage repeatNode = stepCtx.mRepeatDefinition;

        boolean bResetNextBlock = false;
        String repeatBlockType = stepCtx.mRepeatTypeName;

        boolean repeatDefExists = repeatBlockType != null;

        if (repeatDefExists)
        {

            // Build the Java that enables this step to be called -- test to see if the condition is properly defined
            if ((blockName != null) && !blockName.equals(""))
            {
                // The opening brace emitted here is closed by the "end of if (nextBlock" line at
                // the end of appendJavaToCallStep. That closing line is only written when a repeat
                // type exists.
                theFUA.addCode("if ((nextBlock.equals(\"\") || nextBlock.equals(").append(StringUtils.quote(blockName)).append("))) {\n");
                bResetNextBlock = true;
            }
            else
            {
                theFUA.addCode("if(nextBlock.equals(\"\")) { \n");
            }

            // reset the block
            if (bResetNextBlock)
            {
                theFUA.addCode("nextBlock = \"\";\n");
            }

            // add the repeat Java that handles the looping
            appendJavaForRepeat(aContext);
        }

        // close out the if (with either the pz_ or the don't-care status)
        if (repeatDefExists)
        {
            // Inside a repeat, this step runs only while the previous call succeeded. Without a
            // repeat, only the nextBlock check gates the call.
            theFUA.addCode("if (pz_Status == true && ");
        }
        else
        {
            theFUA.addCode("if (");
        }

        bResetNextBlock = false;
        if ((blockName != null) && !blockName.equals(""))
        {
            theFUA.addCode("(nextBlock.equals(\"\") || nextBlock.equals(").append(StringUtils.quote(blockName)).append("))");
            bResetNextBlock = true;
        }
        else
        {
            theFUA.addCode("nextBlock.equals(\"\")");
        }
        theFUA.addCode(") {\n");

        // reset the block
        if (bResetNextBlock)
        {
            theFUA.addCode("nextBlock = \"\";\n");
        }

        // cleared before the step runs, set again when its stack frame is popped
        theFUA.addCode("pz_methodStatusUpdated = false;\n");

        // add the Java that identifies the step
        theFUA.addCode("pz_CurrentStepNum = \"").append(aContext.mCurrentStepContext.mStepName).append("\";\n");

        theFUA.addCode("if( oLog.isDebugEnabled() ) {\n");
        theFUA.addCode("\toLog.debug(\"Running step ").append(stepSuffix).append("\");\n");
        theFUA.addCode("}\n");

        // step page generation
        boolean newStepPage = false;
        // Repeat type names are compared with == here and elsewhere, so this only matches when
        // mRepeatTypeName holds the same interned literal instance. For "embedded" and "page" the
        // loop header already set the step page, so the stack frame gets a new page scope.
        if ((repeatDefExists) && ((repeatBlockType == "embedded") || (repeatBlockType == "page")))
        {
            // do a page scope for steps inside a "for each embedded page"
            newStepPage = true;
        }
        else
        {
            String stepPage = stepCtx.mStepPageName;

            // determine if a new page scope is indicated by the value of the step page
            if ((stepPage.length() > 0) && ((!stepPage.equalsIgnoreCase("primary")) || (isNestedStep)))
            {
                newStepPage = true;

                // add a new page for the step
                if ((!repeatDefExists) || ((repeatBlockType != "propertylist") && (repeatBlockType != "propertygroup") && (repeatBlockType != "repeat")))
                {

                    // first setup the step page reference
                    if (!isNestedStep)
                    {
                        // For a nested step, myStepPage is already declared in the enclosing
                        // generated method, so it is not declared again here.
                        theFUA.addCode("ClipboardPage  myStepPage = tools.getStepPage();\n");
                    }

                    boolean mustHaveStepPage = false;
                    for (int i = 0; i < oEnsureStepPageExistsForMethod.length; i++)
                    {
                        if (stepCtx.mStepMethodNameLC.equals(oEnsureStepPageExistsForMethod[i]))
                        {
                            mustHaveStepPage = true;
                        }
                    }

                    // check for data page in stepPage and method requires it to be skipped
                    boolean skipStepPageReferenceResolution = false;
                    boolean isJustDataPageRef = AssemblerHelperImpl.isJustDeclarativePageReference(stepPage);
                    if (isJustDataPageRef && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(stepPage))
                    {
                        for (int i = 0; i < skipDataPageStepPageResolutionForMethod.length; i++)
                        {
                            if (stepCtx.mStepMethodNameLC.equals(skipDataPageStepPageResolutionForMethod[i]))
                            {
                                skipStepPageReferenceResolution = true;
                                // Methods such as page-remove may name a data page directly. No
                                // step page reference is resolved, and the stack frame is pushed
                                // without a step page.
                                newStepPage = false;
                            }
                        }
                    }

                    if (!skipStepPageReferenceResolution)
                    {
                        // generate the step page reference; a null page is allowed
                        // unless the step method requires the step page
                        ActivityUtilityMethods.generateStepPageReference(aContext,
                              isNestedStep ? oNestedRepeatVarNames[3] : oRepeatVarNames[3],
                              !mustHaveStepPage);
                    }
                }
            }
        }

        // name of the generated stack frame variable for this step
        String frameName = StringUtils.concat(0, "pz_StackFrame", stepSuffix);

        // always declare a stack frame
        theFUA.addCode("PRStackFrame ").append(frameName).append(" = pega.pushStackFrame( null");
        if (newStepPage)
        {
            // The variable is chosen by isNestedStep, so a top-level step pushes the top-level
            // step page name and a nested step pushes the nested name.
            theFUA.addCode(", ").append(isNestedStep ? oNestedRepeatVarNames[3] : oRepeatVarNames[3]);
        }
        theFUA.addCode(", false, false, PRStackFrame.Type.ACTIVITY_STEP, \"").append(aContext.mInsHandle).append(" Step: ").append(
              mStepName).append(" Circum: ").append(aContext.mCircumstanceCount).append("\" );\n");

        // start the try block
        theFUA.addCode("try {\n");

        // always initialize this here to avoid a null pointer error
        if (!repeatDefExists && isNestedStep)
        {
            theFUA.addCode("statusReturnedFromNestedLoop=\"\";\n");
        }

        boolean hasValidClasses = false;

        // if embedded or page with valid classes, generate valid class check
        if ((repeatDefExists) && ((repeatBlockType == "embedded") || (repeatBlockType == "page")))
        {
            ClipboardProperty validClassesNode = repeatNode.getProperty("pyForEachValidClasses");

            List validClassesList = getValidClassesList(validClassesNode);
            int classListSize = validClassesList.size();

            if (classListSize > 0)
            {
                hasValidClasses = true;

                boolean continueGeneration = FUAActivityHelper.allListedClassesExist(theFUA, validClassesList, validClassesNode);
                if (continueGeneration)
                {
                    for (int i = 0; i < classListSize; i++)
                    {
                        String validClass = (String) validClassesList.get(i);
                        // Each valid class calls its own step method, named from the step suffix
                        // plus the sanitized class name.
                        String newStepSuffix = getStepSuffixForValidClass(stepSuffix, validClass);

                        if (i > 0)
                        {
                            theFUA.addCode("else ");
                        }

                        // With exactly one valid class, no class test is emitted here. The check
                        // already written by doForEachEmbedded covers it.
                        if (classListSize != 1)
                        {
                            theFUA.addCode("if (");
                            theFUA.addCode(" \"").append(validClass).append("\".equals(pz_thisPageClass)\n");
                            theFUA.addCode("||").append(" pz_Dictionary.getClassInfo(\"").append(validClass).append("\").isAncestorOf(pz_thisPageClass)\n");
                            theFUA.addCode(") {\n");
                        }

                        addCodeToCallStep(aContext, newStepSuffix, repeatBlockType, mStepMethod);

                        if (classListSize != 1)
                        {
                            // Only the last branch ends with a newline. The earlier branches end
                            // with "}", so the next "else " joins onto them and forms an
                            // if/else-if chain.
                            theFUA.addCode(i == validClassesList.size() - 1 ? "}\n" : "}");
                        }
                    }
                }
                else
                {
                    // If any listed class does not exist, the whole call is replaced with code
                    // that throws an unresolved-assembly error at run time.
                    theFUA.addCode("{\n/*\n").append("Invalid class specified in Valid Classes").append("\n*/\n");
                    theFUA.addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\n\"");
                    theFUA.addCode("Invalid class specified in Valid Classes").append("\",this);\n}\n");
                }
            }
            else
            {
                addCodeToCallStep(aContext, stepSuffix, repeatBlockType, mStepMethod);
            }
        }
        else
        {
            addCodeToCallStep(aContext, stepSuffix, repeatBlockType, mStepMethod);
        }

        // if the repeat loop has been terminated from the repeat loop, exit
        if ((isNestedStep) && (!repeatDefExists))
        {
            // EXIT_ITER from a nested step ends the whole generated step method with true. The
            // flag is cleared first so the next iteration starts clean.
            theFUA.addCode("if(statusReturnedFromNestedLoop.equals(\"EXIT_ITER\")){\n\t");
            theFUA.addCode("statusReturnedFromNestedLoop=\"\";\n return true;\n}");
        }

        // turn off the stack frame
        theFUA.addCode("} finally {\n").append("pega.popStackFrame(").append(frameName).append(", false);\n").append("pz_methodStatusUpdated = true;\n");

        theFUA.addCode("}\n"); // end of finally block for try/finally

        theFUA.addCode("} // end of if(pz_Status = true and/or nextBlock\n");

        if (repeatBlockType != null)
        {
            if (repeatBlockType.equalsIgnoreCase("repeat"))
            {
                theFUA.addCode("}//close the for loop\n");
            }
            else if (repeatBlockType.equalsIgnoreCase("page"))
            {
                // Pages whose class is not valid are counted in pyForEachSkipClass instead of
                // being run.
                theFUA.addCode("} // close the if statement for valid class check\n");
                if (hasValidClasses)
                {
                    theFUA.addCode("else{\n");
                    theFUA.addCode("pz_forEachSkipClass++;\n");
                    theFUA.addCode("tools.putParamValue(\"pyForEachSkipClass\", Integer.toString(pz_forEachSkipClass));\n");
                    theFUA.addCode("}\n");
                }
                theFUA.addCode("} // close the for loop for For Each Page\n");
            }
            else if (repeatBlockType.equalsIgnoreCase("embedded"))
            {
                theFUA.addCode("} // close the if statement for valid class check\n");
                if (hasValidClasses)
                {
                    theFUA.addCode("else{\n");
                    theFUA.addCode("pz_forEachSkipClass++;\n");
                    theFUA.addCode("tools.putParamValue(\"pyForEachSkipClass\", Integer.toString(pz_forEachSkipClass));\n");
                    theFUA.addCode("}\n");
                }
                // Embedded iteration also opened a "pageRef != null" guard in doForEachPage, so
                // one more brace is closed here than for Page.
                theFUA.addCode("} // close the for loop for For Each Embedded Page\n").append("} // close the if statement for pageRef not null\n");
            }
            else if (repeatBlockType.equalsIgnoreCase("propertylist") || repeatBlockType.equalsIgnoreCase("propertygroup"))
            {
                theFUA.addCode("} // close the for loop for For Each PropertyList/Group\n").append("} // close the if statement for pageRef not null\n");
            }

            if (aContext.mCurrentStepContext.mHasParentStep && (aContext.mCurrentStepContext.mRepeatTypeName != null))
            {
                // A nested loop restores the outer loop's counters that were saved before it
                // started. A top-level loop resets them to zero.
                theFUA.addCode("forEachCounter = previousForEachCounter;\n");
                theFUA.addCode("pz_forEachSkipClass = previousForEachSkipCounter;\n");
            }
            else
            {
                theFUA.addCode("forEachCounter = 0;\n");
                theFUA.addCode("pz_forEachSkipClass = 0;\n");
            }

            // close the nextBlock check that surrounds this step
            theFUA.addCode("}	// end of if (nextBlock...\n");

        }
    }

    /**
     * Appends the Java for handling a repeat block preceding execution of the respective step. If the repeat properties are invalid, this
     * code logs error/warning messages to the step's repeat block, not the document for the activity itself.
     * 
     * 
     * @param aContext
     *            assembler context to build the code in.
     */
    public static void appendJavaForRepeat(ActivityAssemblerContext aContext)
    {
        Assembler theFUA = aContext.mFUA;
        String rStopRefresh = null;
        String rIncRefresh = null;
        boolean myStepPageDeclaredInRepeat = false;

        ActivityAssemblerStepContext stepCtx = aContext.mCurrentStepContext;

        // don't ever handle a step method that has been commented out
        if (stepCtx.mIsCommentedOut)
        {
            return;
        }

        // get the repeat name for use as a label
        String blockName = stepCtx.mStepBlockName;
        String mStepPPageName = stepCtx.mStepPageName;
        ClipboardPage repeatNode = stepCtx.mRepeatDefinition;
        String iterationType = stepCtx.mRepeatTypeName;
        String forEachPropName = repeatNode.getString("pyForEachProperty").trim();

        // evaluate the iteration type value and generate the appropriate java

        if (iterationType == "repeat")
        {
            // generate simple for loop with optional block condition check

            // describe all the steps that are defined
            theFUA.addCode("// all the steps that are defined to be in block : ").append(blockName).append(" will be defined with this repeat loop\n");

            /*
             * If the repeat loop has a parent step, save the enclosing loop's counters so they can be restored after this loop.
             */
            if (aContext.mCurrentStepContext.mHasParentStep)
            {
                // These declarations are matched by the restore in appendJavaToCallStep. Both run
                // only when the step has a parent and a repeat type.
                theFUA.addCode("int previousForEachCounter = forEachCounter;\n");
                theFUA.addCode("int previousForEachSkipCounter = pz_forEachSkipClass;\n");
            }

            // get the loop's starting count
            ClipboardProperty rStartRef = repeatNode.getProperty("pyStepsRepeatDefStart");
            String rStart = rStartRef.getStringValue();

            // get the loop's stopping count
            ClipboardProperty rStopRef = null;
            // Rule-Parse-Structured activities store the loop bound in pyStepsRepeatDefStop. Every
            // other activity class stores it in pyStepsRepeatDefLimit.
            if (aContext.mActivityClass.equals("Rule-Parse-Structured"))
            {
                rStopRef = repeatNode.getProperty("pyStepsRepeatDefStop");
            }
            else
            {
                rStopRef = repeatNode.getProperty("pyStepsRepeatDefLimit");
            }
            String rStop = rStopRef.getStringValue();

            // get the loop's incremented value
            ClipboardProperty rByRef = repeatNode.getProperty("pyStepsRepeatDefIteration");
            String rBy = rByRef.getStringValue();

            // validate the declared '(for) by' property (for error messages)
            try
            {
                // If all three values are integer literals, the catch block is skipped and the
                // literals go straight into the for loop. Only non-literal values are translated
                // to Java expressions.
                Integer.parseInt(rStart);
                Integer.parseInt(rStop);
                int increment = Integer.parseInt(rBy);

                // check the validity of 'by', we must be positive, the other 2 fields can be negative
                if (increment <= 0)
                {
                    // A literal increment of zero or less gets an edit-time message only. It is
                    // not stopped at run time, so the for loop may never end.
                    rByRef.addMessage("PegaEL-InvalidExpression\tIncrement values must be positive integers.");
                }
            }
            // re-generate the values to contain code
            catch (NumberFormatException nfe)
            {
                // set up code to refer to the step page if necessary

                myStepPageDeclaredInRepeat = true; // signal that myStepPage has already been defined
                // only declare myStepPage once; reuse the declaration if the parent step already generated it

                if (stepCtx.mParentStep != null && stepCtx.mParentStep.mIsStepPageDefGenerated)
                {
                    theFUA.addCode("myStepPage = tools.getStepPage();\n");
                }
                else
                {
                    theFUA.addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
                }

                // reference all number fields as integers
                GeneratedCode expectedType = theFUA.createGeneratedCode();
                expectedType.setJavaType(theFUA.getJavaTypeCodeInt());
                expectedType.setGeneratedType(4);

                if (rStart.trim().length() == 0)
                {
                    rStartRef.addMessage("PegaEL-InvalidExpression\tThe loop start count may not be blank");
                    // -1 is a placeholder that keeps the generated for loop compilable. The
                    // message attached to the property reports the real error.
                    rStart = "-1";
                }
                else if (rStart.trim().charAt(0) == '.')
                {
                    rStartRef.addMessage("PegaEL-InvalidExpression\tCannot reference the step page here. Use a fully qualified property reference like aPage.aProperty");
                    rStart = "-1";
                }
                else if (!isInteger(rStart, theFUA))
                {
                    rStartRef.addMessage("PegaEL-InvalidExpression\tThe loop start count must be an integer");
                    rStart = "-1";
                }
                else
                {
                    CodeGenerator startGenCode = theFUA.getJavaForExpression(rStart, rStartRef, expectedType, false);
                    rStart = startGenCode.getTertiary();
                }

                if (rStop.trim().length() == 0)
                {
                    rStopRef.addMessage("PegaEL-InvalidExpression\tThe loop stop count may not be blank");
                    rStop = "-1";
                }
                else if (rStop.trim().charAt(0) == '.')
                {
                    rStopRef.addMessage("PegaEL-InvalidExpression\tCannot reference the step page here. Use a fully qualified property reference like aPage.aProperty");
                    rStop = "-1";
                }
                else if (!isInteger(rStop, theFUA))
                {
                    rStopRef.addMessage("PegaEL-InvalidExpression\tThe loop stop count must be an integer");
                    rStop = "-1";
                }
                else
                {
                    CodeGenerator stopGenCode = theFUA.getJavaForExpression(rStop, rStopRef, expectedType, false);
                    rStop = stopGenCode.getTertiary();

                    if (stopGenCode.getPrimary().trim().startsWith("int"))
                    {
                        // substring(4) drops the leading "int " of the declaration. The remaining
                        // assignment is emitted inside the loop body, so the stop value is
                        // recomputed on each iteration.
                        rStopRefresh = stopGenCode.getPrimary().trim().substring(4);
                    }
                }

                if (rBy.trim().length() == 0)
                {
                    rByRef.addMessage("PegaEL-InvalidExpression\tThe loop increment may not be blank");
                    rBy = "-1";
                }
                else if (rBy.trim().charAt(0) == '.')
                {
                    rByRef.addMessage("PegaEL-InvalidExpression\tCannot reference the step page here. Use a fully qualified property reference like aPage.aProperty");
                    rBy = "-1";
                }
                else if (!isInteger(rBy, theFUA))
                {
                    rByRef.addMessage("PegaEL-InvalidExpression\tThe loop increment must be an integer");
                    rBy = "-1";
                }
                else
                {
                    CodeGenerator incrementByGenCode = theFUA.getJavaForExpression(rBy, rByRef, expectedType, false);
                    rBy = incrementByGenCode.getTertiary();

                    if (incrementByGenCode.getPrimary().trim().startsWith("int"))
                    {
                        // As with the stop count, the increment's declaration is turned into an
                        // assignment that is re-run on every pass of the loop.
                        rIncRefresh = incrementByGenCode.getPrimary().trim().substring(4);
                    }
                }

                // the increment is only known at run time, so validate it there
                theFUA.addCode("if (").append(rBy).append(" <= 0").append(") {\n")
                    .append("throw new PRRuntimeException(\"Invalid increment value - must be a positive integer\");").append("}\n");

            } // end of handling non-numbers

            // the basic loop for all repeat steps
            theFUA.addCode("for (forEachCounter = ").append(rStart).append(";")
                .append("(forEachCounter <= ").append(rStop).append(") && (pz_Status == true) && ((nextBlock.")
                .append("equals(\"\")) || (nextBlock.equals(").append(StringUtils.quote(blockName)).append(")))\n")
                .append("; forEachCounter = forEachCounter + ").append(rBy).append(")\n");
            theFUA.addCode("{\n");
            if (rStopRefresh != null)
            {
                theFUA.addCode(rStopRefresh + "\n");
            }
            if (rIncRefresh != null)
            {
                theFUA.addCode(rIncRefresh + "\n");
            }
            theFUA.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n");

            String stepPage = stepCtx.mStepPageName;
            if (stepPage.length() > 0)
            {
                if (!myStepPageDeclaredInRepeat)
                {
                    if (stepCtx.mParentStep != null && stepCtx.mParentStep.mIsStepPageDefGenerated)
                    {
                        theFUA.addCode("myStepPage = tools.getStepPage();\n");
                    }
                    else
                    {
                        theFUA.addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
                    }
                }
                AssemblerHelperImpl.generatePageReference(aContext.mFUA, "thisStepPage", stepPage, stepCtx.mStepPageProperty, true,
                      aContext.mCurrentStepContext.mStepPageProperty);
            }
        }
        else if (iterationType == "embedded")
        {
            doForEachPage(aContext, iterationType, mStepPPageName, repeatNode, "");
        }
        else if (iterationType == "page")
        {
            doForEachPage(aContext, iterationType, "", repeatNode, "");
        }
        else if (iterationType == "propertylist")
        {
            doForEachPage(aContext, iterationType, forEachPropName, repeatNode, mStepPPageName);

        }
        else if (iterationType == "propertygroup")
        {
            doForEachPage(aContext, iterationType, forEachPropName, repeatNode, mStepPPageName);
        }
        else
        {
            repeatNode.getProperty("pyStepsRepeatDefHasRepeat").addMessage(StringUtils.concat(0, "UnsupportedOperation\tstep iteration generator\t", iterationType));
            theFUA.addCode("FUAUtil.throwUnresolvedAssemblyError(\"UnsupportedOperation\tstep iteration generator\t");
            theFUA.addCode(iterationType).append("\");");
        }
    }

    /**
     * Generates the iteration code for the For Each repeat types.
     * 
     * @param aContext
     *            The assembler context.
     * @param aForEachType
     *            The type of repeat.
     * @param aForEachProp
     *            The property to iterate over.
     * @param aRepeatNode
     *            The repeat node.
     * @param aStepPage
     *            The page to use for the step.
     */
    public static final void doForEachPage(
          ActivityAssemblerContext aContext,
          String aForEachType,
          String aForEachProp,
          ClipboardPage aRepeatNode,
          String aStepPage)
    {

        ClipboardProperty validClassesNode = aRepeatNode.getProperty("pyForEachValidClasses");
        Assembler theFUA = aContext.mFUA;

        ClipboardProperty theProp = aContext.mCurrentStepContext.mStepPageProperty;
        String sTheProp = aContext.mCurrentStepContext.mStepPageName;

        String pageRefName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[0] : oRepeatVarNames[0];
        String myPageListName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[1] : oRepeatVarNames[1];
        String thisStepPageName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[3] : oRepeatVarNames[3];

        /*
         * If the repeat loop has a parent step, save the enclosing loop's counters so they can be restored after this loop.
         */
        if (aContext.mCurrentStepContext.mHasParentStep)
        {
            theFUA.addCode("int previousForEachCounter = forEachCounter;\n");
            theFUA.addCode("int previousForEachSkipCounter = pz_forEachSkipClass;\n");
        }

        GeneratedCode genCode = theFUA.createGeneratedCode();
        genCode.setJavaType(theFUA.getJavaTypeCodeClipboardProperty());
        genCode.setUseIfPresent(true);
        genCode.setGeneratedType(1);

        ClipboardProperty clipboardProp = null;

        // Only activities created in version 7 or later attach translation messages to the step
        // page property. Older activities get a null target.
        if (FUAActivityHelper.wasActivityCreatedInPRPCVersion(aContext, 7))
        {
            clipboardProp = theProp;
        }

        // Attempt to translate the entered reference
        GeneratedCode stepPageCode = (GeneratedCode) theFUA.translateExpression(theProp.getStringValue(), clipboardProp, genCode, true);

        ClassInfo propClassInfo = stepPageCode.getClassInfo();
        String propName = stepPageCode.getPropName();

        if (propClassInfo != null && propName != null)
        {
            // Lightweight lists are rejected here, because iterating them as pages is not
            // supported for a repeat.
            if (((EngineDictionary.I) theFUA.getDictionary()).isLightweight(propClassInfo.getClassName(), propName))
            {
                theProp.addMessage("PegaEL-InvalidExpression\tCannot use a lightweight list as a step page with a repeat block");
            }
        }

        // generate the iteration for the requested repeat type
        if (aForEachType == "page")
        {
            // For Each Page iterates every page name on the thread. The names are resolved one by
            // one with tools.findPage in doForEachEmbedded.
            theFUA.addCode(myPageListName).append(" = tools.getThread().getPageNames().iterator();\n");
            doForEachEmbedded(aContext, aForEachType, validClassesNode);

        }
        else if (aForEachType == "embedded")
        {

            // a subscripted reference is not allowed as the step page of a For Each Embedded Page
            if ((sTheProp != null) && !sTheProp.equals("") && theFUA.isEditing())
            {
                // A reference ending in ")" is subscripted, so it points to a single element
                // rather than the list or group that must be iterated.
                if (sTheProp.endsWith(")"))
                {
                    theProp.addMessage("PegaEL-InvalidExpression\tWhen used with a \"For Each Embedded Page\" option, do not use parentheses and subscripts with list or group property  " + sTheProp);
                }
            }

            switch (AssemblerHelperImpl.determineTypeOfPageListOrGroupExpression(stepPageCode, theFUA))
            {
                case PAGE_OF_WRONG_MODE:
                case PROP_OF_WRONG_MODE:
                    if (theFUA.isEditing())
                    {
                        theProp.addMessage("PegaEL-InvalidExpression\tWhen used with a \"For Each Embedded Page\" option, the Step page should reference a list or group property");
                    }
                // PAGE_OF_WRONG_MODE and PROP_OF_WRONG_MODE fall through on purpose. After the
                // message is logged, a list or group reference is still generated.
                case PAGE_GROUP:
                case PAGE_LIST:
                    generateListOrGroupReference(theFUA, aContext, stepPageCode);
                    break;

                case STRING_REFERENCE:
                    if (theFUA.isEditing())
                    {
                        theProp.addMessage("PegaEL-InvalidExpression\tWhen used with a For Each block, the Step page should reference a list or group property");
                    }
                    theFUA.addCode(pageRefName).append(" = tools.getProperty(").append(StringUtils.quote(aForEachProp)).append(");\n");
                    break;

                case UNKNOWN:
                    theProp.addMessage("PegaEL-InvalidExpression\tWhen used with a For Each block, the Step page should reference a list or group property");
                    break;

                default:
                    break;
            }

            // add a null check around the remainder of this block
            theFUA.addCode("if (").append(pageRefName).append(" != null) {\n");
            theFUA.addCode(myPageListName).append(" = ").append(pageRefName).append(".iterator();\n");
            doForEachEmbedded(aContext, aForEachType, validClassesNode);

        }
        else if (aForEachType == "propertylist" || aForEachType == "propertygroup")
        {
            // the property name for a value list or value group must not be blank
            if (aForEachProp.trim().length() == 0)
            {
                ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
                ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");
                forEachPropName.addMessage("FUAInstance-InvalidPropertyName");
            }

            ClipboardProperty errorProperty = null;
            if (FUAActivityHelper.wasActivityCreatedInPRPCVersion(aContext, 7))
            {
                errorProperty = aContext.mCurrentStepContext.mRepeatDefinition.getProperty("pyForEachProperty");
            }

            GeneratedCode propertyNameCode = (GeneratedCode) theFUA.translateExpression(aForEachProp, errorProperty, genCode, false);
            String propertyNamePrimary = propertyNameCode.getPrimary();
            String propertyNameTertiary = propertyNameCode.getTertiary();
            char mode = propertyNameCode.getMode();

            // Check for bad mode combinations between the repeat type and property against the property mode

            // If a list is used, make sure property is not a Group
            if (aForEachType.equalsIgnoreCase("propertylist") && (mode == 'O' || mode == 'G' || mode == 'g' || mode == 'U'))
            {
                ClipboardPage repeatNode = aContext.mCurrentStepContext.mStepDefinition.getPage("pyStepsRepeatDef");
                ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");

                StringBuilder errorMessage = StringBuilderFactory.acquire(128);
                errorMessage.append("Validate-WrongModeForRepeatType\t").append(aForEachProp).append("\t").append("Group").append("\t\"For Each Value in Value List\"\t").append("List");
                forEachPropName.addMessage(StringBuilderFactory.exchangeForString(errorMessage));

                // If a group is used, make sure property is not a List
            }
            else if (aForEachType.equalsIgnoreCase("propertygroup") && (mode == 'o' || mode == 'L' || mode == 'l' || mode == 'u'))
            {
                ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
                ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");

                StringBuilder errorMessage = StringBuilderFactory.acquire(128);
                errorMessage.append("Validate-WrongModeForRepeatType\t").append(aForEachProp).append("\t").append("List").append("\t\"For Each Value in Value Group\"\t").append("Group");
                forEachPropName.addMessage(StringBuilderFactory.exchangeForString(errorMessage));
            }

            if (propertyNameCode.getTSJavaType() == theFUA.getJavaTypeCodeString())
            {
                if (theFUA.isEditing())
                {
                    ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
                    ClipboardProperty forEachPropName = repeatNode.getProperty("pyForEachProperty");

                    StringBuilder errorMessage = StringBuilderFactory.acquire(128);
                    errorMessage.append("PegaEL-InvalidExpression\t").append(aForEachProp).append(" is a literal String but Property Name should reference a ClipboardProperty.").append(" Perhaps you meant .").append(aForEachProp).append("?");
                    forEachPropName.addMessage(StringBuilderFactory.exchangeForString(errorMessage));
                }

                // A literal string is read as a property name on the current step page. For
                // example, "Items" becomes thisStepPage.getProperty("Items").
                propertyNameTertiary = thisStepPageName + ".getProperty(" + propertyNameTertiary + ")";
            }

            // search for the primary keyword
            boolean isStepPageRequired = false;
            // A reference that starts with "primary." is relative to the primary page, so that
            // page must exist at run time.
            int nSepCheck = aForEachProp.indexOf('.');
            if (nSepCheck != -1)
            {
                String sPageNameCheck = aForEachProp.substring(0, nSepCheck + 1);
                isStepPageRequired = sPageNameCheck.equalsIgnoreCase("primary.");
            }

            // The generic step page variable is renamed to this loop's variable, so that nested
            // and outer loops do not collide.
            if (propertyNamePrimary.indexOf("myStepPage") > -1 || propertyNameTertiary.indexOf("myStepPage") > -1)
            {
                propertyNamePrimary = StringUtils.replaceAll(propertyNamePrimary, "myStepPage", thisStepPageName);
                propertyNameTertiary = StringUtils.replaceAll(propertyNameTertiary, "myStepPage", thisStepPageName);

                isStepPageRequired = true;
            }

            if (aStepPage.equals("primary"))
            {
                theFUA.addCode(thisStepPageName).append(" = tools.getPrimaryPage();\n");
            }
            else if (aContext.mCurrentStepContext.mHasParentStep || (aStepPage.length() != 0))
            {
                theFUA.addCode(thisStepPageName).append(" = tools.getStepPage();\n");
                if (aStepPage.length() > 0)
                {
                    AssemblerHelperImpl.generatePageReference(aContext.mFUA, thisStepPageName, aStepPage, null, true,
                          aContext.mCurrentStepContext.mStepPageProperty);
                    isStepPageRequired = true;
                }
            }
            else
            {
                theFUA.addCode(thisStepPageName).append(" = tools.getPrimaryPage();\n");
            }

            // the step page may not exist at run time, so check here
            if (isStepPageRequired)
            {
                theFUA.addCode("if (").append(thisStepPageName).append(" == null) {\n");

                theFUA.addCode("throw new InvalidReferenceException(\"").append(escapeQuotes(aStepPage));
                theFUA.addCode("\", \"this step has").append(" no step page and attempts to use a relative").append(" reference for the Repeat string list property\");\n");
                theFUA.addCode("}\n");
            }

            // The primary part holds any helper declarations the expression needs and must come
            // before the assignment that uses them.
            theFUA.addCode(propertyNamePrimary).append(pageRefName).append(" = ").append(propertyNameTertiary).append(";\n");

            // add a null check around the remainder of this block
            theFUA.addCode("if (").append(pageRefName).append(" != null) {\n");
            theFUA.addCode(myPageListName).append(" = ").append(pageRefName).append(".iterator();\n");

            // reset the counters if we're in a nested loop
            if (aContext.mCurrentStepContext.mHasParentStep)
            {
                theFUA.addCode("forEachCounter = 0; // reset counter for nested loop\n");
                theFUA.addCode("pz_forEachSkipClass = 0; // reset counter for nested loop\n");
            }

            theFUA.addCode("while(").append(myPageListName).append(".hasNext() && (pz_Status == true)) {\n");
            theFUA.addCode("forEachCounter++;\n");

            // add the Java that keeps track of the for loop count parameter value
            theFUA.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n");

            // advance to the next property
            theFUA.addCode("nextProperty = (ClipboardProperty) ").append(myPageListName).append(".next();\n");

            // For a value group, the group key of the current entry is exposed as the
            // pzForEachSubscript parameter.
            if (aForEachType == "propertygroup")
            {
                theFUA.addCode("tools.putParamValue(\"pzForEachSubscript\", nextProperty.getName());\n");
            }
            theFUA.addCode("//nextProperty will be used as the value of parameter values that refer to the repeating parameter with (<current>) to indicate its index value\n");
        }
    }

    /**
     * Handles the steps for generating embedded/page.
     * 
     * @param aContext
     *            The assembler context.
     * @param aForEachType
     *            the type of repeat.
     * @param validClassesNode
     *            The valid classes node.
     */
    public static void doForEachEmbedded(
          ActivityAssemblerContext aContext,
          String aForEachType,
          ClipboardProperty validClassesNode)
    {
        FirstUseAssembler theFUA = aContext.mFUA;
        String myPageListName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[1] : oRepeatVarNames[1];
        String nextPageName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[2] : oRepeatVarNames[2];
        String thisStepPageName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[3] : oRepeatVarNames[3];

        // reset the counters if we're in a nested loop
        if (aContext.mCurrentStepContext.mHasParentStep)
        {
            theFUA.addCode("forEachCounter = 0; // reset counter for nested loop\n");
            theFUA.addCode("pz_forEachSkipClass = 0; // reset counter for nested loop\n");
        }

        // common code for getting the current page from either page type
        theFUA.addCode("while (").append(myPageListName).append(".hasNext() && (pz_Status == true)) \n");
        theFUA.addCode("{\n");
        theFUA.addCode("forEachCounter++;\n");

        // add the Java that keeps track of the for loop count parameter value
        theFUA.addCode("tools.putParamValue(\"pyForEachCount\", Integer.toString(forEachCounter));\n");

        // Page iteration yields page names. Embedded iteration yields properties whose page value
        // becomes the step page.
        if (aForEachType == "page")
        {
            // look up each named page with tools.findPage
            theFUA.addCode(thisStepPageName).append(" = tools.findPage((String)").append(myPageListName).append(".next());\n");
        }
        else
        {
            theFUA.addCode(nextPageName).append(" = (ClipboardProperty) ").append(myPageListName).append(".next();\n");
            theFUA.addCode(thisStepPageName).append(" = ").append(nextPageName).append(".getPageValue();\n");
        }

        List validClassesList = getValidClassesList(validClassesNode);

        if (validClassesList.size() > 0)
        {
            theFUA.addCode("// we need to check to see if the class of this page").append(" is in the list\n").append("// of valid pages for this ForEach call.\n");
            // A page is accepted if its class equals a valid class or descends from one. The
            // equality tests come first, and the ancestor tests follow them.
            theFUA.addCode("pz_thisPageClass = ").append(thisStepPageName).append(".getClassName();\n");
            theFUA.addCode("if (");

            String conjunction = "";
            Iterator myPageList = validClassesList.iterator();
            while (myPageList.hasNext())
            {
                theFUA.addCode(conjunction).append(" \"").append(myPageList.next()).append("\".equals(pz_thisPageClass)\n");
                conjunction = "||";
            }

            myPageList = validClassesList.iterator();
            while (myPageList.hasNext())
            {
                theFUA.addCode(conjunction).append(" pz_Dictionary.getClassInfo(\"").append(myPageList.next()).append("\").isAncestorOf(pz_thisPageClass)\n");
            }

            theFUA.addCode(") {\n");
        }
        else
        {
            // The brace is still opened when no classes are listed, so that appendJavaToCallStep
            // can always close the valid-class check.
            theFUA.addCode("{\n");
        }
    }

    /**
     * This string routine will resolve the issue of embedded double-quotes in a user supplied step page string
     * 
     * @param aInputString
     *            the reference to the input string
     * @return the String reference to the output string
     */
    private static final String escapeQuotes(String aInputString)
    {
        if (aInputString == null)
        {
            return null;
        }

        // find the first embedded token
        int firstQuote = aInputString.indexOf('"');

        // if it doesn't exist, return the original string
        String targetRef;
        if (firstQuote < 0)
        {
            targetRef = aInputString;
        }
        else
        {
            // there was a double-quote, allocate a string buffer for the line to be written
            StringBuilder targetBuf = new StringBuilder(aInputString.substring(0, firstQuote));

            // process the entire string
            for (int sourceIdx = firstQuote; sourceIdx < aInputString.length(); sourceIdx++)
            {
                // if you encounter a double-quote in the string, prepend it with a backslash
                char sourceChar = aInputString.charAt(sourceIdx);
                if (sourceChar == '\"')
                {
                    targetBuf.append("\\\"");
                }
                else
                {
                    targetBuf.append(sourceChar);
                }
            }

            // write out the modified string
            targetRef = targetBuf.toString();
        }

        return targetRef;
    }

    /**
     * Determines if an expression is type integer.
     * 
     * @param aExpression
     *            test
     * @param aFUA
     *            to use for comparison
     * @return test
     */
    private static boolean isInteger(
          String aExpression,
          Assembler aFUA)
    {
        // Only the expression's type is checked. No target property or expected type is given, so
        // no messages are attached.
        GeneratedCode typeInfo = (GeneratedCode) aFUA.translateExpression(aExpression, null, null, false);
        return (typeInfo.getTSJavaType() == aFUA.getJavaTypeCodeInt());
    }

    /**
     * Used by "For Each" Name Property field of a Step to generate code that returns a page-list object to use.
     * <p/>
     * Similar to ActivityUtilityMethods.generateStepPageReference except that it only generates for Page-List and Page-Group.
     */
    private static void generateListOrGroupReference(
          FirstUseAssembler aFUA,
          ActivityAssemblerContext aContext,
          CodeGenerator aStepPageCode)
    {
        String stepPagePrimary = aStepPageCode.getPrimary();
        String stepPageTertiary = aStepPageCode.getTertiary();
        String pageRefName = aContext.mCurrentStepContext.mHasParentStep ? oNestedRepeatVarNames[0] : oRepeatVarNames[0];

        // for a top-level step, references to myStepPage are redirected to the primary page
        boolean generatedPrimaryRef = false;
        // A top-level step has no myStepPage variable in scope, so references to it are rewritten
        // to a newly declared primary page variable.
        if (!aContext.mCurrentStepContext.mHasParentStep && (stepPagePrimary.indexOf("myStepPage") > -1 || stepPageTertiary.indexOf("myStepPage") > -1))
        {
            // If we are replacing "myStepPage" we have to declare it since its normally not generated.
            stepPagePrimary = StringUtils.replaceAll(stepPagePrimary, "myStepPage", "pzPrimPage");
            stepPageTertiary = StringUtils.replaceAll(stepPageTertiary, "myStepPage", "pzPrimPage");
            aFUA.addCode("ClipboardPage pzPrimPage = tools.getPrimaryPage();\n");
            generatedPrimaryRef = true;
        }

        if (generatedPrimaryRef)
        {
            // If the primary page is missing, the list reference becomes null, and the later null
            // check skips the loop.
            aFUA.addCode("if (pzPrimPage == null) {\n").append(pageRefName).append(" = ").append("null");
            aFUA.addCode(";\n} else { \n");
        }

        if (stepPagePrimary == null || stepPagePrimary.length() == 0)
        {
            aFUA.addCode(pageRefName).append(" = ").append(stepPageTertiary).append(";\n");
        }
        else
        {
            // stick the declaration into the method so it can refer to the variable
            aFUA.addCode(stepPagePrimary);

            // if the activity is a class validation and the primary page is null, but the
            // target is not, pick up the step page
            if (aContext.mActivityClass.equals("Rule-Obj-Validate"))
            {
                if (!generatedPrimaryRef)
                {
                    // Rule-Obj-Validate re-evaluates the expression against the step page when the
                    // primary page gives a null result.
                    aFUA.addCode("ClipboardPage pzPrimPage = null;\n");
                }

                // Takes the part of the primary code that starts at "pz_" and re-runs it using the
                // step page as the primary. This assumes the primary code contains "pz_".
                String rhs = stepPagePrimary.substring(stepPagePrimary.indexOf("pz_"));
                rhs = StringUtils.replaceAll(rhs, "tools.getPrimaryPage()", "pzPrimPage");

                aFUA.addCode("\nif( ").append(stepPageTertiary).append(" == null ) {\n");
                aFUA.addCode("pzPrimPage = tools.getStepPage();\n").append(rhs).append("\n");
                aFUA.addCode("}\n");
            }

            // initialize the variable to successfully hold the target page reference
            aFUA.addCode(pageRefName).append(" = ").append(stepPageTertiary).append(";\n");
        }

        if (generatedPrimaryRef)
        {
            aFUA.addCode("} \n");
        }
    }

    /**
     * Retrieves a list of the classes specified in a step's valid classes entry of the step repeat definition.
     * 
     * @param aValidClassesNode
     *            contains a group of nested valid class definitions
     * @return a List of class names, each one extracted from the specified group. Can be compared with the list within the call to
     *         java.pz_Dictionary.getClassInfo( [list] ).isAncestorOf( [page class] )
     */
    public static List getValidClassesList(ClipboardProperty aValidClassesNode)
    {
        List validClassesList = new ArrayList();
        Iterator myPageList = aValidClassesNode.iterator();
        while (myPageList.hasNext())
        {
            // get the page from each member of the property list
            ClipboardProperty validClass = (ClipboardProperty) myPageList.next();
            ClipboardPage validClassPage = validClass.getPageValue();

            String forEachClass = validClassPage.getString("pyForEachClass");

            // add each class that exists and has text
            if (forEachClass.length() > 0)
            {
                validClassesList.add(forEachClass);

            }
        }

        return validClassesList;
    }

    /**
     * Generates a method call for either repeating property lists/groups, or simple step calls.
     * 
     * @param aContext
     *            the assembler context.
     * @param stepSuffix
     *            The suffix form of the step.
     * @param aRepeatBlockType
     *            The type of repeat used in the block.
     * @param aStepMethod
     *            The step method.
     */
    private static void addCodeToCallStep(
          ActivityAssemblerContext aContext,
          String stepSuffix,
          String aRepeatBlockType,
          String aStepMethod)
    {
        FirstUseAssembler theFUA = aContext.mFUA;

        // call the step method
        theFUA.addCode("pz_Status = ").append("step").append(stepSuffix);

        // there is an implicit property parameter if the parent step has the right repeat type
        boolean parentHasRepeatDefined = false;
        if (aContext.mCurrentStepContext.mHasParentStep)
        {
            ActivityAssemblerStepContext parentStep = aContext.mCurrentStepContext.mParentStep;
            // A child of a property list or group loop receives the parent's current property as
            // its argument.
            if ((parentStep.mRepeatTypeName == "propertylist") || (parentStep.mRepeatTypeName == "propertygroup"))
            {
                parentHasRepeatDefined = true;
            }
        }

        // handle any of the special cases where we have to pass in another property parameter
        if ((aRepeatBlockType == "propertylist") || (aRepeatBlockType == "propertygroup"))
        {
            // tack on the next property child
            if ((aContext.mCurrentStepContext.mStepType == 2) && aContext.mUsesLegacyAPI)
            {
                theFUA.addCode("(new Property(nextProperty, pega));");
            }
            else
            {
                theFUA.addCode("(nextProperty);\n");
            }
        }
        else
        {
            // pass the parent loop's current property if the parent iterates over a property list or group
            if (parentHasRepeatDefined)
            {
                // tack on the current property from the property document
                if ((aContext.mCurrentStepContext.mStepType == 2) && aContext.mUsesLegacyAPI)
                {
                    theFUA.addCode("(new Property(currentProperty, pega));");
                }
                else
                {
                    theFUA.addCode("(currentProperty);\n");
                }
            }
            else
            {
                // add a simple call
                theFUA.addCode("();\n");
            }
        }
    }

    /**
     * generates the step suffix for circumstances.
     * 
     * @param aCircumSuffix
     *            Circumstance suffix.
     * @param aValidClassName
     *            Valid class name
     * @return new Step suffix
     */
    public static String getStepSuffixForValidClass(
          String aCircumSuffix,
          String aValidClassName)
    {
        StringBuilder stepSuffix = StringBuilderFactory.acquire(128);
        // Hyphens and at-signs are illegal in Java identifiers. For example, suffix "3" with class
        // "Data-Item@X" gives "3_Data_Item_X".
        String validClassSuffix = StringUtils.replaceAll(aValidClassName, "-", "_");
        validClassSuffix = StringUtils.replaceAll(validClassSuffix, "@", "_");

        stepSuffix.append(aCircumSuffix).append("_").append(validClassSuffix);
        return StringBuilderFactory.exchangeForString(stepSuffix);
    }
}
