/*
 * Generates the Java source for one activity step by appending text to a FirstUseAssembler, which
 * holds the step-page stack and the growing code buffer. The public appendJavaForStep picks a
 * single pass or one pass per listed valid class, and the private overload emits the step. Each
 * pass pushes a step page, writes the method header or continuation, then the prolog,
 * preconditions and the body. The body is delegated by step type to sibling helpers or taken from
 * the step's Java source. Finally it writes the closing catch, transition and epilog code, then
 * any inner class. Steps share one ActivityAssemblerContext, so a method opened by one step is
 * closed by a later one.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Stateless holder of static helpers; its only state is the class-load setting below and the
 * loggers.
 */
class FUAActivityHelper {
   /**
    * Registers this class's identification string with ModuleVersion when the class loads.
    */
   private static final String VERSION = ModuleVersion.register("$Id: FUAActivityHelper.java 131358 2015-04-09 15:46:19Z builduser $");
   private static final LogHelper oLog = new LogHelper(FUAActivityHelper.class);
   private static final LogHelper oRewritePerfLog = new LogHelper("RewritePerformance");
   /**
    * Read once at class initialisation and defaulting to true; when false, exception-transition
    * labels are emitted without the label validation step.
    */
   public static final boolean oEnableExpTransStepValidatation;

   static {
      oEnableExpTransStepValidatation = PREngineProvider.getExec().getSettings().getAsBoolean("assembly/activity/validateExceptionTransitionLabel", true);
   }

   /**
    * Emits one pass of a step and returns true when the step is "suspect", meaning the body it
    * emitted contains a jump or return. In that case the method is closed here even if
    * consolidation asked to keep it open. aCircumSuffix names the generated method, aStepPageClass
    * overrides the step page class for per-class passes, and aOriginalSuffix is the suffix handed
    * to nested children.
    */
   private static boolean appendJavaForStep(ActivityAssemblerContext aContext, String aCircumSuffix, String aStepPageClass, String aOriginalSuffix) {
      // A commented-out step emits nothing, pushes no page and reports not suspect.
      if (!aContext.mCurrentStepContext.mIsCommentedOut) {
         ActivityAssemblerStepContext step = aContext.mCurrentStepContext;
         FirstUseAssembler theFUA = aContext.mFUA;
         int theStepType = step.mStepType;
         boolean startNewMethod = step.mMustStartNewMethod;
         boolean endTheMethod = step.mMustEndMethod;
         ClipboardPage stepDef = step.mStepDefinition;
         String javaCode = stepDef.getString("pyStepsJavaSource");
         ClipboardProperty mStepPPage = step.mStepPageProperty;
         String stepPageName = step.mStepPageName;
         // The generated step method takes a currentProperty argument when this step, or its
         // direct parent, repeats over a property list or group.
         boolean methodHasCurrentPropertyParameter = step.mRepeatTypeName != null && (step.mRepeatTypeName == "propertylist" || step.mRepeatTypeName == "propertygroup");
         if (!methodHasCurrentPropertyParameter && step.mHasParentStep) {
            ActivityAssemblerStepContext parentStep = step.mParentStep;
            if (parentStep.mRepeatTypeName == "propertylist" || parentStep.mRepeatTypeName == "propertygroup") {
               methodHasCurrentPropertyParameter = true;
            }
         }

         int mStepNum = aContext.mStepNum;
         // Dots in the step name become underscores so it can be part of a Java method name; for
         // example step "2.1" with suffix "X" yields stepSuffix "2_1X".
         String stepName = StringUtils.replaceAll(aContext.mCurrentStepContext.mStepName, ".", "_");
         String stepSuffix = StringUtils.concat(0, stepName, aCircumSuffix);
         String innerClassName = null;
         int posStartCheck = 0;
         int posEndCheck = 0;
         boolean isSuspect = false;
         // Cleared before the body is generated so that, afterwards, the flag reflects only what
         // this step's helpers set; it is folded into isSuspect below.
         aContext.mMustEndConsolidatedBlock = false;
         PageDescriptor stepPageToPush = null;
         // In a per-class pass the step page is described with that valid class; otherwise the
         // step's own descriptor is used.
         if (aStepPageClass != null) {
            stepPageToPush = aContext.mFUA.createPageDescriptor(step.mStepPageName, aStepPageClass, true, false, false);
         } else {
            stepPageToPush = step.mStepPageDescriptor;
         }

         ((Assembler) theFUA).pushStepPage(stepPageToPush, false);

         // The step page pushed just above is popped in the finally at the end, so the assembler's
         // page stack stays balanced even when generation throws.
         try {
            aContext.addStepLabel(step.mStepBlockName);
            // A step that starts a method declares the method and its status locals; a
            // continuation step only reassigns them, because they were declared by the step that
            // opened the method.
            if (startNewMethod) {
               theFUA.addCode("public boolean step").append(stepSuffix);
               if (methodHasCurrentPropertyParameter) {
                  // Only a Java step under the legacy API receives the legacy Property type; every
                  // other case uses ClipboardProperty.
                  if (step.mStepType == 2 && aContext.mUsesLegacyAPI) {
                     theFUA.addCode("(Property currentProperty) {\n");
                  } else {
                     theFUA.addCode("(ClipboardProperty currentProperty) {\n");
                  }
               } else {
                  theFUA.addCode("() {\n");
               }

               theFUA.addCode("ClipboardPage  myStepPage = tools.getStepPage();\n");
               theFUA.addCode("boolean pz_StepStat = true; \n");
               theFUA.addCode("boolean pz_CheckMessage = true; \n");
               theFUA.addCode("boolean pz_AttemptedStep = false; \n");
               step.mIsStepPageDefGenerated = true;
               // For a Java step, each PAGE-typed activity parameter gets its page variable
               // assigned at the top of the new method.
               if (theStepType == 2) {
                  ClipboardProperty parametersDef = aContext.mActivityDefinition.getProperty(".pyParameters");
                  Iterator paramIter = parametersDef.iterator();

                  while(paramIter.hasNext()) {
                     ClipboardProperty parametersSubDef = (ClipboardProperty)paramIter.next();
                     ClipboardPage parameterPage = parametersSubDef.getPageValue();
                     initializePageVariables(theFUA, parameterPage);
                  }
               }
            } else {
               theFUA.addCode("pz_CurrentStepNum = \"").append(aContext.mCurrentStepContext.mStepName).append("\";\n");
               theFUA.addCode("oLog.debug(\"Running step ").append(stepSuffix).append("\");\n");
               theFUA.addCode("myStepPage = tools.getStepPage();\n");
               theFUA.addCode("pz_CheckMessage = true; \n");
               theFUA.addCode("pz_AttemptedStep = false; \n");
            }

            // The prolog is emitted for every step, whether it starts a method or continues one.
            theFUA.addCode("pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, \"").append(step.mStepDefinition.getString("pyStepsActivityName").trim()).append("\");\n");
            // These try blocks are closed only by the step that ends the method, so a method
            // opened here must later reach a step with mMustEndMethod set. The inner try exists
            // only when the step has transitions and is closed before the transition code.
            if (startNewMethod) {
               theFUA.addCode("try {\n");
               if (step.mHasTransition && step.mNumTransitions > 0) {
                  theFUA.addCode("try {\n");
               }
            }

            String createdRuleSetVersion = aContext.mActivityDefinition.getString("pxCreatedInPRPCVersion");
            // Injection checking runs only for steps whose method is "java" and only when the
            // activity's ruleset does not begin with the reserved prefix.
            if ("java".equals(step.mStepMethodNameLC) && !aContext.mActivityDefinition.getString("pyRuleSet").startsWith("Pega-")) {
               PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(javaCode, createdRuleSetVersion, aContext.mActivityDefinition.getString("pyClassName"), aContext.mActivityDefinition.getString("pxObjClass") + "." + aContext.mActivityDefinition.getString("pyActivityName"));
            }

            // Creating or opening a page into a step page named primary or steppage, in any case,
            // adds a SpecialReservedWord message to the step page property; generation still
            // continues.
            if ((step.mStepMethodNameLC.equals("page-new") || step.mStepMethodNameLC.equals("obj-open") || step.mStepMethodNameLC.equals("obj-open-by-handle") || step.mStepMethodNameLC.equals("page-copy")) && (stepPageName.equalsIgnoreCase("primary") || stepPageName.equalsIgnoreCase("steppage"))) {
               mStepPPage.addMessage("SpecialReservedWord \tstep page name\t" + stepPageName);
            }

            boolean allPreconditionsReturn = false;
            // Preconditions are generated only at the start of a method; the helper returns true
            // when every branch it emits returns, so nothing after it could run.
            if (startNewMethod && step.mHasPrecondition && step.mNumPreconditions > 0) {
               allPreconditionsReturn = ActivityStepPreTranGen.generateConditions(aContext, true);
            }

            boolean bStepEpilogEmitted = false;
            // When all preconditions return, the whole body, stack frame and epilog are replaced
            // by a comment, and bStepEpilogEmitted stays false.
            if (allPreconditionsReturn) {
               theFUA.addCode("// all preconditions return, the method body is unreachable\n");
            } else {
               // A step that does not end the method wraps its body in its own block, which is
               // closed together with the in-body epilog further down.
               if (!endTheMethod) {
                  theFUA.addCode("{\n");
               }

               // Keys pyTempPlaceHolder and pxObjClass are not counted as aliases; for example,
               // three keys including pxObjClass give aliasCount 2 and an Object[2] holder.
               ClipboardPage pageAliases = stepDef.getPage("pyStepsPageAliases");
               int aliasCount = pageAliases.size();
               if (aliasCount > 0 && pageAliases.containsKey("pyTempPlaceHolder")) {
                  --aliasCount;
               }

               if (aliasCount > 0 && pageAliases.containsKey("pxObjClass")) {
                  --aliasCount;
               }

               // One alias uses a plain Object and several use an array; the finally below resets
               // previousAliases only when aliasCount is positive, matching this declaration.
               if (aliasCount == 1) {
                  theFUA.addCode("Object  previousAliases = null;\n");
               } else if (aliasCount > 1) {
                  theFUA.addCode("Object[]  previousAliases = new Object[").append(aliasCount).append("];\n");
               }

               // The frame label is the method name, and a continuation step appends its step
               // number so embedded steps can be told apart.
               theFUA.addCode("final PRStackFrame  methodFrame = pega.pushStackFrame(\"").append(step.mStepMethodName);
               if (!startNewMethod) {
                  theFUA.addCode(" Embed Step: ").append(aContext.mStepNum);
               }

               theFUA.addCode("\", null, false, true);\n").append("pz_AttemptedStep = true;\n");
               // Response-action steps copy the called rule's key parts and ruleset data from the
               // trace info into parameters; the generated code splits the key on spaces and reads
               // elements 0 and 1.
               if (step.mIsResponseAction) {
                  theFUA.addCode("com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTraceInfo = (com.lanritec.belvarex.priv.tracer.RuleTraceInfo)pega.getRuleTraceInfoForCollectionRow(); \n");
                  theFUA.addCode("if(ruleTraceInfo != null) { \n");
                  theFUA.addCode("\tParameterPage paramPage = tools.getParameterPage(); \n");
                  theFUA.addCode("\tString insKey = ruleTraceInfo.getInsKey(); \n");
                  theFUA.addCode("\tString[] ruleKeys = insKey.split(\" \"); \n");
                  theFUA.addCode("\tparamPage.putString(\"pxCalledRuleKey\",insKey); \n");
                  theFUA.addCode("\tparamPage.putString(\"pxCalledRuleType\",ruleKeys[0]); \n");
                  theFUA.addCode("\tparamPage.putString(\"pxCalledRuleAppliesToClass\",ruleKeys[1]); \n");
                  theFUA.addCode("\tparamPage.putString(\"pxCalledRuleRuleSet\",ruleTraceInfo.getRuleSetName()); \n");
                  theFUA.addCode("\tparamPage.putString(\"pxCalledRuleRuleSetVersion\",ruleTraceInfo.getRuleSetVersion()); \n");
                  theFUA.addCode("\tparamPage.putString(\"pxCalledRuleUpdateDateTime\",ruleTraceInfo.getUpdateDateTime()); \n");
                  theFUA.addCode("} \n");
               }

               theFUA.addCode("try {").append("\t// Method:  ").append(step.mStepMethodName).append("\n");
               // addCode("") appends nothing and hands back the buffer, so its length marks where
               // the body text starts; with posEndCheck it bounds the scan for jumps below.
               posStartCheck = theFUA.addCode("").length();
               // Types 1, 3, 4 and 5 go to the activity, flow, method and collection helpers; any
               // other type is treated as inline Java.
               if (theStepType == 1) {
                  FUAActivityStepHelper.appendActivityStep(aContext);
               } else if (theStepType == 3) {
                  FUAActivityFlowStepHelper.appendFlowStep(aContext);
               } else if (theStepType == 4) {
                  FUAActivityMethodStepHelper.executeMethod(step.mStepMethodName, aContext);
               } else if (theStepType == 5) {
                  FUAActivityCollectionStepHelper.appendCollectionStep(aContext);
               } else if (!aContext.mUsesLegacyAPI) {
                  // With Java restrictions applied and non-empty source, the step body is moved
                  // into a restricted inner class and called through javaStepObject; otherwise the
                  // rewritten source is pasted inline.
                  if (javaCode != null && !javaCode.isEmpty() && aContext.mFUA.getManager().applyJavaRestrictions(theFUA.getDefinition())) {
                     theFUA.addCode("// Call the inner class\n");
                     innerClassName = getRestrictedInnerClassName(stepSuffix, theFUA);
                     theFUA.addCode(innerClassName).append(" javaStepObject = new ").append(innerClassName).append("(tools, oLog);\n");
                     String callPrefix = "javaStepObject.";
                     theFUA.addCode("pz_StepStat = ").append(callPrefix).append("step");
                     if (methodHasCurrentPropertyParameter) {
                        theFUA.addCode("(new Property(nextProperty, pega));");
                     } else {
                        theFUA.addCode("();\n");
                     }
                  } else {
                     theFUA.addCode(processJavaStep(aContext)).append("\n");
                  }
               } else {
                  theFUA.addCode("// System.out.println(\"Pega -- \" + pega);\n");
                  innerClassName = getInnerClassName(stepSuffix, theFUA);
                  theFUA.addCode(innerClassName).append(" javaStepObject").append(" = new ").append(innerClassName).append("(pega);\n");
                  String callPrefix = "javaStepObject.";
                  theFUA.addCode("// System.out.println(\"Instantiated class\");\n");
                  theFUA.addCode("pz_StepStat = ").append(callPrefix).append("step");
                  if (methodHasCurrentPropertyParameter) {
                     theFUA.addCode("(new Property(nextProperty, pega));");
                  } else {
                     theFUA.addCode("();\n");
                  }
               }

               // Marks the end of the body text for the scan, so the finally code that follows is
               // not examined.
               posEndCheck = theFUA.addCode("").length();
               theFUA.addCode("} finally {\n");
               if (aliasCount > 0) {
                  theFUA.addCode("\tpega.resetPageAlias(previousAliases);\n");
               }

               // The dynamic setting is read on each call. Every combination below emits exactly
               // one unwind of methodFrame: before forward chaining, in a finally around it, or
               // alone when chaining is skipped.
               String unwindBeforeForwardChainDSS = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-RulesEngine", "fua/unwindBeforeForwardChain");
               boolean unwindBeforeForwardChain = Boolean.parseBoolean(unwindBeforeForwardChainDSS);
               if (unwindBeforeForwardChain) {
                  theFUA.addCode("\tpega.unwind(methodFrame, true);\n");
               }

               // Forward chaining is skipped for a Java step whose source carries the
               // declarative-processing marker comment.
               boolean skipForwardChaining = false;
               if (theStepType == 2) {
                  if (javaCode.indexOf("// Pega-RULES Declarative Processing Rule Instance\n") > -1) {
                     skipForwardChaining = true;
                  }
               }

               if (!skipForwardChaining) {
                  String activityType = aContext.mActivityType;
                  // It is also skipped for ONCHANGE activities, which are compared
                  // case-sensitively, and for LOCATE and ASSEMBLER activities, which are compared
                  // case-insensitively.
                  if (activityType.equals("ONCHANGE") || activityType.equalsIgnoreCase("LOCATE") || activityType.equalsIgnoreCase("ASSEMBLER")) {
                     skipForwardChaining = true;
                  }
               }

               if (!skipForwardChaining) {
                  if (unwindBeforeForwardChain) {
                     theFUA.addCode("\n\tinfEngine.forwardChain(tools);\n");
                  } else {
                     theFUA.addCode("\ttry{\n\t\tinfEngine.forwardChain(tools);\n").append("}\n");
                     theFUA.addCode("\tfinally{pega.unwind(methodFrame, true);}\n");
                  }
               } else if (!unwindBeforeForwardChain) {
                  theFUA.addCode("\tpega.unwind(methodFrame, true);\n");
               }

               // When the method continues, the epilog goes inside the step's own block, and the
               // flag stops a second epilog in the method's finally.
               if (!endTheMethod) {
                  bStepEpilogEmitted = true;
                  theFUA.addCode("pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, \"").append(step.mStepMethodName).append("\",pz_AttemptedStep);\n").append("}\n");
               }

               theFUA.addCode("}\n");
            }

            // The consolidation check runs only for a step that was not already meant to end the
            // method, and it can only turn endTheMethod on.
            if (!endTheMethod) {
               isSuspect |= aContext.mMustEndConsolidatedBlock;
               // A zero or negative length means no body was emitted, for example when all
               // preconditions return, so no scan is done.
               int checkLen = posEndCheck - posStartCheck;
               if (!isSuspect && checkLen > 0) {
                  StringBuffer codeBuf = theFUA.addCode("");
                  // The pooled array is searched only over its first checkLen characters and is
                  // handed back to the factory after both searches.
                  char[] charBuf = CharArrayFactory.acquire(checkLen);
                  codeBuf.getChars(posStartCheck, posEndCheck, charBuf, 0);
                  if (StringUtils.indexOf(charBuf, 0, checkLen, "nextBlock") > -1) {
                     isSuspect = true;
                  } else if (StringUtils.indexOf(charBuf, 0, checkLen, "return") > -1) {
                     isSuspect = true;
                  }

                  CharArrayFactory.release(charBuf);
               }

               // A suspect step closes the method now; the returned flag also tells the caller
               // that the method was ended here.
               if (isSuspect) {
                  endTheMethod = true;
               }
            }

            // The nested-step locals are declared once, before any child, and the children are
            // generated into the same method body.
            if (step.mHasNestedSteps && step.mNestedChildren != null) {
               theFUA.addCode("ClipboardProperty nestedPageRef = null;\n");
               theFUA.addCode("java.util.Iterator myNestedPageList = null;\n");
               theFUA.addCode("ClipboardProperty nextNestedPage = null;\n");
               theFUA.addCode("ClipboardPage nestedStepPage = null;\n");
               theFUA.addCode("ClipboardPage thisStepPage = null;\n");
               // Each child temporarily becomes the current step; the finally restores this step's
               // context and number even when a child's generation throws.
               ActivityAssemblerStepContext oldCtx = aContext.mCurrentStepContext;

               try {
                  Iterator childIter = step.mNestedChildren.iterator();

                  while(childIter.hasNext()) {
                     ActivityAssemblerStepContext childCtx = (ActivityAssemblerStepContext)childIter.next();
                     aContext.mCurrentStepContext = childCtx;
                     aContext.mStepNum = childCtx.mStepNum;
                     // Children of a per-class pass receive the base suffix rather than the
                     // class-specific one.
                     FUAActivityRepeatHelper.appendJavaToCallStep(aContext, aOriginalSuffix != null ? aOriginalSuffix : aCircumSuffix, false);
                  }
               } finally {
                  aContext.mCurrentStepContext = oldCtx;
                  aContext.mStepNum = oldCtx.mStepNum;
               }
            }

            // The six called-rule parameters set at the start of a response-action step are
            // removed before the method closes.
            if (endTheMethod) {
               if (step.mIsResponseAction) {
                  theFUA.addCode("ParameterPage paramPage = tools.getParameterPage(); \n");
                  theFUA.addCode("paramPage.remove(\"pxCalledRuleKey\"); \n");
                  theFUA.addCode("paramPage.remove(\"pxCalledRuleType\"); \n");
                  theFUA.addCode("paramPage.remove(\"pxCalledRuleAppliesToClass\"); \n");
                  theFUA.addCode("paramPage.remove(\"pxCalledRuleRuleSet\"); \n");
                  theFUA.addCode("paramPage.remove(\"pxCalledRuleRuleSetVersion\"); \n");
                  theFUA.addCode("paramPage.remove(\"pxCalledRuleUpdateDateTime\"); \n");
               }

               // Activity termination is rethrown untouched so the generic RuntimeException
               // handler below never sees it.
               theFUA.addCode("} catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
               boolean hasExceptionBlock = step.mHasExceptionTransition;
               String exceptionBlock = stepDef.getString("pyOnException");
               // The RuleNotFoundException handler is emitted ahead of the generic catch and, like
               // it, records the status and jumps to the pyOnException label by setting nextBlock
               // and returning true.
               if (hasExceptionBlock) {
                  aContext.addStepLabelReference(stepDef.getProperty("pyOnException"));
                  theFUA.addCode("} catch (com.lanritec.belvarex.pub.generator.RuleNotFoundException rnf) {\n").append("// Handle RuleNotFoundException via pyOnException block defined for this step\n").append("FUAUtil.activityStepStatusUpdateForException(pega, rnf);\n").append("nextBlock = ").append(StringUtils.quote(exceptionBlock)).append(";\n").append("return true;\n");
               }

               // Application runtime exceptions are rethrown as they are, and any other
               // RuntimeException is recorded against the step status first.
               theFUA.addCode("} catch (com.lanritec.belvarex.pub.PRAppRuntimeException arte) {\n").append("throw arte;\n").append("} catch (RuntimeException re) {\n");
               theFUA.addCode("FUAUtil.activityStepStatusUpdateForException(pega, re);\n");
               boolean catchBlocksReturn = true;
               // With an exception transition the generated catch jumps to the label; without one
               // it calls the engine's exception handler and rethrows.
               if (step.mHasExceptionTransition) {
                  aContext.addStepLabelReference(stepDef.getProperty("pyOnException"));
                  hasExceptionBlock = true;
                  if (oEnableExpTransStepValidatation) {
                     // lStepLabels holds every step's block name in index order, so indexOf on it
                     // also indexes mAllStepContext. stepLabels holds only the non-empty labels
                     // from this step's number onward.
                     List lStepLabels = new ArrayList();
                     Set stepLabels = new HashSet();

                     for(int i = 0; i < aContext.mNumSteps; ++i) {
                        lStepLabels.add(aContext.mAllStepContext[i].mStepBlockName);
                        if (i >= step.mStepNum && aContext.mAllStepContext[i].mStepBlockName.length() > 0) {
                           stepLabels.add(aContext.mAllStepContext[i].mStepBlockName);
                        }
                     }

                     // Validation reports problems as messages on the pyOnException property and
                     // does not stop generation.
                     validateStepTransitionLabel(aContext, aContext.mFUA, step, lStepLabels, stepLabels, stepDef.getProperty("pyOnException"), exceptionBlock);
                  }

                  theFUA.addCode("// OnException block defined for this step\n").append("nextBlock = ").append(StringUtils.quote(exceptionBlock)).append(";\n").append("return true;\n");
               } else {
                  theFUA.addCode("pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);\n");
                  theFUA.addCode("throw re;\n");
               }

               // This closes the inner try that was opened when the method started, for steps with
               // transitions.
               if (step.mHasTransition && step.mNumTransitions > 0) {
                  theFUA.addCode("}\t// end try block for step body\n");
               }

               boolean allTransitionsReturn = false;
               // Transitions are generated only when preconditions did not already make the code
               // unreachable; a true result means every transition branch returns.
               if (!allPreconditionsReturn && step.mHasTransition && step.mNumTransitions > 0) {
                  allTransitionsReturn = ActivityStepPreTranGen.generateConditions(aContext, false);
               }

               // This finally belongs to the outer try opened when the method started.
               theFUA.addCode("} finally {\n");
               // Nested children overwrite pz_CurrentStepNum, so it is set back to this step
               // before the epilog reports it.
               if (step.mHasNestedSteps) {
                  theFUA.addCode("pz_CurrentStepNum = \"").append(step.mStepName).append("\";\n");
               }

               // If a step that was not meant to end the method was forced to close by the suspect
               // check, its epilog is already in the body, and only a comment is written here.
               if (!bStepEpilogEmitted) {
                  theFUA.addCode("pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, \"").append(step.mStepDefinition.getString("pyStepsActivityName").trim()).append("\",pz_AttemptedStep);\n");
               } else {
                  theFUA.addCode("// method consolidation terminated by Activity method -- stepEpilog emitted in body of step\n");
               }

               theFUA.addCode("}\t// end try block for prolog/epilog\n");
               // The trailing return is left out when no path can reach it, which keeps the
               // generated method compilable.
               boolean returnUnreachable = allTransitionsReturn || allPreconditionsReturn && catchBlocksReturn;
               if (!returnUnreachable) {
                  theFUA.addCode("return pz_StepStat;\n");
               }

               theFUA.addCode("} // end of step").append(stepSuffix).append(" definition\n");
               theFUA.addCode("\n");
            }

            // The inner class is emitted after the step method has closed, so it does not end up
            // inside the method body; innerClassName was set in the body only on these same paths.
            if (step.mStepType == 2) {
               if (aContext.mUsesLegacyAPI) {
                  createInnerClass(aContext, innerClassName);
               } else if (javaCode != null && !javaCode.isEmpty() && aContext.mFUA.getManager().applyJavaRestrictions(theFUA.getDefinition())) {
                  createRestrictedInnerClass(aContext, innerClassName);
               }
            }
         } catch (RuntimeException re) {
            // Any failure is logged, added to the activity definition as an InternalError message
            // that includes the step number, and rethrown as a RuleGenerationException.
            String actName = StringUtils.concat(0, aContext.mPrimaryPageClass, ".", aContext.mActivityName);
            String msg = StringUtils.concat(0, "Exception caught while generating activity ", actName, "  @ step ", String.valueOf(mStepNum), ": ", re.toString());
            oLog.error(StringUtils.concat(0, "appendJavaForStep(): ", msg), re);
            aContext.mActivityDefinition.addMessage(StringUtils.concat(0, "InternalError\tFUGenerateActivity\t", actName, "@ step", String.valueOf(mStepNum), "\t", re.toString()));
            throw new RuleGenerationException(msg, re);
         } finally {
            // The pop runs on success and on failure, pairing with the push made before the try.
            theFUA.popStepPage();
         }

         // A step that ended the method normally still returns false here; only a step made
         // suspect by the body scan or the consolidation flag returns true.
         return isSuspect;
      }

      return false;
   }

   /**
    * Checks a jump-target label while editing and reports problems as messages on
    * aWhenParameterPropRef. A label among the later steps is checked for nesting. A label that
    * exists only earlier is allowed only for a nested step jumping to an ancestor's label, and an
    * unknown label is reported as not found.
    */
   static boolean validateStepTransitionLabel(ActivityAssemblerContext aContext, Assembler aFUA, ActivityAssemblerStepContext aStepContext, List aStepLabelsList, Set aStepLabelsSet, ClipboardProperty aWhenParameterPropRef, String aWhenParameter) {
      // Nothing is checked outside editing or for an empty label.
      if (aFUA.isEditing() && aWhenParameter.length() > 0) {
         if (!aStepLabelsSet.contains(aWhenParameter)) {
            // The label exists but belongs to an earlier step, so it is a backward jump.
            if (aContext.mStepLabels.contains(aWhenParameter)) {
               // A top-level step may never jump backward; the message names the step that owns
               // the label.
               if (!aStepContext.mHasParentStep) {
                  int ind = aStepLabelsList.indexOf(aWhenParameter);
                  aWhenParameterPropRef.addMessage("InvalidStepLabel\t" + aWhenParameter + "\t" + aContext.mAllStepContext[ind].mStepName);
                  return false;
               }

               boolean foundInParent = false;

               // Walks up through every ancestor, so a nested step may target the block label of
               // any enclosing step.
               for(ActivityAssemblerStepContext curCtx = aStepContext; curCtx.mParentStep != null; curCtx = curCtx.mParentStep) {
                  if (aWhenParameter.equals(curCtx.mParentStep.mStepBlockName)) {
                     foundInParent = true;
                     break;
                  }
               }

               if (!foundInParent) {
                  int ind = aStepLabelsList.indexOf(aWhenParameter);
                  aWhenParameterPropRef.addMessage("InvalidStepLabel\t" + aWhenParameter + "\t" + aContext.mAllStepContext[ind].mStepName);
               }

               return false;
            }

            // The label does not exist anywhere in the activity.
            aWhenParameterPropRef.addMessage("StepLabelNotFound\t" + aWhenParameter);
         } else {
            // A forward target that is itself nested is allowed only from a nested step whose
            // parent name, minus its last two characters, starts with the target parent's name
            // minus its last two characters.
            int ind = aStepLabelsList.indexOf(aWhenParameter);
            ActivityAssemblerStepContext labelledStep = aContext.mAllStepContext[ind];
            if (labelledStep.mHasParentStep) {
               if (aStepContext.mHasParentStep) {
                  // For example, a current parent "2.1.1" trims to "2.1" and a target parent "2.1"
                  // trims to "2"; "2.1" starts with "2", so no message is added.
                  if (!aStepContext.mParentStep.mStepName.substring(0, aStepContext.mParentStep.mStepName.length() - 2).startsWith(labelledStep.mParentStep.mStepName.substring(0, labelledStep.mParentStep.mStepName.length() - 2))) {
                     aWhenParameterPropRef.addMessage("InvalidNestedLabel\t" + aWhenParameter + "\t" + labelledStep.mStepName);
                  }
               } else {
                  aWhenParameterPropRef.addMessage("InvalidNestedLabel\t" + aWhenParameter + "\t" + labelledStep.mStepName);
               }
            }
         }
      }

      return false;
   }

   /**
    * Emits the legacy-API inner class that holds a Java step's body. Each page parameter gets a
    * name_legacy field wrapping the page, and processJavaStep renames the page references in the
    * source to match. Its constructor takes pega, as at the legacy call site.
    */
   private static void createInnerClass(ActivityAssemblerContext aContext, String aClassName) {
      FirstUseAssembler theFUA = aContext.mFUA;
      List pageParamList = aContext.mPageParamList;
      Iterator pageNames = null;
      theFUA.addCode("public class ").append(aClassName);
      theFUA.addCode(" extends Pega.Activity {\n");
      theFUA.addCode("private PublicAPI tools = null;\n");
      theFUA.addCode("private PegaAPI pega = null;\n");

      // One field per page parameter is declared here, and the constructor below initialises each
      // of them from the same list, in the same order.
      pageNames = pageParamList.iterator();
      while(pageNames.hasNext()) {
         String pageName = (String)pageNames.next();
         theFUA.addCode("private Page ").append(pageName).append("_legacy;\n");
      }

      theFUA.addCode("public ").append(aClassName).append("(PegaAPI aContext) {\n");
      theFUA.addCode("super(aContext);\n");
      theFUA.addCode("// System.out.println(\"Pega in Inner -- \" + pega);\n");
      theFUA.addCode("tools = aContext;\n").append("pega = aContext;\n");

      pageNames = pageParamList.iterator();
      while(pageNames.hasNext()) {
         String pageName = (String)pageNames.next();
         theFUA.addCode(pageName).append("_legacy = new Page(tools, ").append(pageName).append(");\n");
      }

      theFUA.addCode("}\n");
      theFUA.addCode("public void perform() {}\n");
      theFUA.addCode("public boolean step");
      // The inner method's signature follows only this step's own repeat type, not its parent's.
      String repeatTypeLC = aContext.mCurrentStepContext.mRepeatTypeName;
      if (repeatTypeLC != null && (repeatTypeLC == "propertylist" || repeatTypeLC == "propertygroup")) {
         theFUA.addCode("(Property currentProperty) {\n");
      } else {
         theFUA.addCode("() {\n");
      }

      theFUA.addCode("Page  myStepPage = new Page(tools, tools.getStepPage());\n");
      // The Java source is inserted after myStepPage is set up, and return true is added so a body
      // that falls through still compiles.
      theFUA.addCode(processJavaStep(aContext));
      theFUA.addCode("\n" + "return true;\n");
      theFUA.addCode("\n" + "}//close the method\n");
      theFUA.addCode("}//close the inner class\n\n");
   }

   /**
    * Emits the inner class used when Java restrictions apply; it sees only tools and the logger,
    * and its constructor signature matches the call that creates javaStepObject.
    */
   private static void createRestrictedInnerClass(ActivityAssemblerContext aContext, String aClassName) {
      FirstUseAssembler theFUA = aContext.mFUA;
      theFUA.addCode("public class ").append(aClassName);
      theFUA.addCode(" {\n");
      theFUA.addCode("private PublicAPI tools = null;\n");
      theFUA.addCode("private LogHelper oLog = null;\n");
      // The constructor takes (PublicAPI, LogHelper), matching the new expression emitted in the
      // step body.
      theFUA.addCode("public ").append(aClassName).append("(PublicAPI aContext, LogHelper aLog) {\n");
      theFUA.addCode("tools = aContext;\n");
      theFUA.addCode("oLog = aLog;\n");
      theFUA.addCode("}\n");
      theFUA.addCode("public boolean step");
      String repeatTypeLC = aContext.mCurrentStepContext.mRepeatTypeName;
      if (repeatTypeLC != null && (repeatTypeLC == "propertylist" || repeatTypeLC == "propertygroup")) {
         theFUA.addCode("(Property currentProperty) {\n");
      } else {
         theFUA.addCode("() {\n");
      }

      theFUA.addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
      theFUA.addCode(processJavaStep(aContext));
      theFUA.addCode("\n" + "return true;\n");
      theFUA.addCode("\n" + "}//close the method\n");
      theFUA.addCode("}//close the inner class\n\n");
   }

   /**
    * Entry point for one step. Embedded and page repeats with a non-empty valid-class list
    * generate one pass per class, provided every listed class exists. All other cases generate a
    * single pass. The result is true if any pass was suspect.
    */
   public static boolean appendJavaForStep(ActivityAssemblerContext aContext, String aCircumSuffix) {
      FirstUseAssembler theFUA = aContext.mFUA;
      ClipboardPage repeatNode = aContext.mCurrentStepContext.mRepeatDefinition;
      String repeatBlockType = aContext.mCurrentStepContext.mRepeatTypeName;
      boolean isSuspect = false;
      // Only these two repeat types consult pyForEachValidClasses.
      if (repeatBlockType != null && (repeatBlockType == "embedded" || repeatBlockType == "page")) {
         ClipboardProperty validClassesNode = repeatNode.getProperty("pyForEachValidClasses");
         List validClassesList = FUAActivityRepeatHelper.getValidClassesList(validClassesNode);
         if (validClassesList.size() > 0) {
            // If any listed class is missing, no code at all is generated for the step and false
            // is returned.
            boolean continueGeneration = allListedClassesExist(theFUA, validClassesList, validClassesNode);
            if (continueGeneration) {
               // Each pass gets a class-specific suffix and step-page class, while aCircumSuffix
               // is passed on for nested children; results are OR-ed so one suspect pass marks the
               // whole step.
               for(int i = 0; i < validClassesList.size(); ++i) {
                  String validClass = (String)validClassesList.get(i);
                  isSuspect |= appendJavaForStep(aContext, FUAActivityRepeatHelper.getStepSuffixForValidClass(aCircumSuffix, validClass), validClass, aCircumSuffix);
               }
            }
         } else {
            isSuspect = appendJavaForStep(aContext, aCircumSuffix, null, null);
         }
      } else {
         isSuspect = appendJavaForStep(aContext, aCircumSuffix, null, null);
      }

      return isSuspect;
   }

   /**
    * Returns false if any listed class is unknown. Every class is checked even after a failure, so
    * each one gets its own message.
    */
   protected static boolean allListedClassesExist(FirstUseAssembler aFUA, List aValidClassesList, ClipboardProperty aValidClassesNode) {
      boolean allClassesValid = true;

      for(int i = 0; i < aValidClassesList.size(); ++i) {
         String className = (String)aValidClassesList.get(i);
         ClassInfo validClassInfo = aFUA.getDictionary().getClassInfo(className);
         // While editing, problems become messages: a class that is defined but not visible only
         // gets a wrong-ruleset warning, an undefined one gets UnknownClass and fails, and a
         // spelling that differs only in case gets a mismatch message.
         if (aFUA.isEditing()) {
            boolean isClassVisible = aFUA.getEditContext().isClassVisible(className);
            if (!isClassVisible) {
               if (validClassInfo != null && !validClassInfo.isUndefined()) {
                  aValidClassesNode.addMessage(StringUtils.concat(0, "Validate-ReferencesWrongRuleset\t", className));
               } else {
                  allClassesValid = false;
                  aValidClassesNode.addMessage(StringUtils.concat(0, "UnknownClass\t", className));
               }
            } else if (!validClassInfo.getClassName().equals(className)) {
               aValidClassesNode.addMessage(StringUtils.concat(0, "ClassCaseMismatch\t", className + "\t" + validClassInfo.getClassName()));
            }
         } else if (validClassInfo != null && !validClassInfo.isUndefined()) {
            if (!validClassInfo.getClassName().equals(className)) {
               aValidClassesList.set(i, validClassInfo.getClassName());
            }
         } else {
            allClassesValid = false;
         }
      }

      return allClassesValid;
   }

   /**
    * Returns the step's Java source with bare Activity. and Base64Util. references fully
    * qualified. Under the legacy API it also renames each page parameter to its _legacy field.
    */
   private static String processJavaStep(ActivityAssemblerContext aContext) {
      String javaCode = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsJavaSource");
      // The legacy rewrite qualifies into the legacy namespace, and page names are swapped for the
      // wrapper fields declared by createInnerClass.
      if (aContext.mUsesLegacyAPI) {
         javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Activity.", "Pega.Activity.", false);
         javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Base64Util.", "Pega.Base64Util.", false);
         Iterator pageNames = aContext.mPageParamList.iterator();

         while(pageNames.hasNext()) {
            String pageName = (String)pageNames.next();
            javaCode = StringUtils.replaceAll(javaCode, pageName, StringUtils.concat(0, pageName, "_legacy"), true);
         }
      } else {
         javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Activity.", "com.lanritec.belvarex.pub.runtime.Activity.", false);
         javaCode = replaceAllNoIdentifierPreceeding(javaCode, "Base64Util.", "com.lanritec.belvarex.pub.util.Base64Util.", false);
      }

      return javaCode;
   }

   /**
    * Only parameters of type PAGE get a variable, named pageParam_ plus the parameter name and
    * found through the parameter's value.
    */
   private static void initializePageVariables(FirstUseAssembler aFUA, ClipboardPage aClipboardPage) {
      if ("PAGE".equals(aClipboardPage.getString(".pyParametersParamType"))) {
         aFUA.addCode("pageParam_").append(aClipboardPage.getString(".pyParametersParamName")).append(" = tools.findPage(tools.getParamValue(")
                 .append(StringUtils.quote(aClipboardPage.getString(".pyParametersParamName"))).append("));\n");
      }
   }

   /**
    * Replaces each occurrence of aOriginalChars that is not directly preceded by a Unicode
    * identifier character, so "Activity." is rewritten while "myActivity." is not. Unless
    * aAllowInQuotes is set, occurrences inside double-quoted literals are skipped.
    */
   public static final String replaceAllNoIdentifierPreceeding(String aBaseString, String aOriginalChars, String aNewChars, boolean aAllowInQuotes) {
      // A null argument yields an empty string; an empty base, an empty search string, or a
      // replacement equal to the original returns the base unchanged.
      if (aBaseString != null && aOriginalChars != null && aNewChars != null) {
         if (aBaseString.length() == 0) {
            return aBaseString;
         } else if (aNewChars.equals(aOriginalChars)) {
            return aBaseString;
         } else {
            int lenOrig = aOriginalChars.length();
            int lenNew = aNewChars.length();
            if (lenOrig == 0) {
               return aBaseString;
            } else {
               // Matching always runs on the unchanged aBaseString while edits go to outString,
               // and outDelta shifts base positions into output positions.
               StringBuilder outString = new StringBuilder(aBaseString);
               int baseIdx = aBaseString.indexOf(aOriginalChars);
               if (!aAllowInQuotes) {
                  baseIdx = findBaseUnquoted(0, baseIdx, aBaseString, aOriginalChars);
               }

               // For example, replacing "ab" with "xyz" in "ab+ab": the first match at 0 is
               // written at 0 and outDelta becomes 1, and the second match at base 3 is written at
               // 4, giving "xyz+xyz".
               int lenDelta = lenNew - lenOrig;
               int outDelta = 0;

               while(baseIdx > -1) {
                  // The preceding-character test looks at the original text, so a replacement
                  // never affects whether a later match qualifies.
                  if (baseIdx == 0 || !Character.isUnicodeIdentifierPart(aBaseString.charAt(baseIdx - 1))) {
                     int outIdx = baseIdx + outDelta;
                     outString.replace(outIdx, outIdx + lenOrig, aNewChars);
                     outDelta += lenDelta;
                  }

                  // The search resumes after the end of the match, so overlapping occurrences are
                  // not examined and inserted text is never scanned again.
                  int oldBaseIdx = baseIdx + lenOrig;
                  baseIdx = aBaseString.indexOf(aOriginalChars, oldBaseIdx);
                  if (!aAllowInQuotes) {
                     baseIdx = findBaseUnquoted(oldBaseIdx, baseIdx, aBaseString, aOriginalChars);
                  }
               }

               return outString.toString();
            }
         }
      } else {
         return "";
      }
   }

   // Advances past occurrences that lie inside a double-quoted literal; the quote state carries over between scans.
   private static final int findBaseUnquoted(int aStart, int aOldBaseIdx, String aBaseString, String aOriginalChars) {
      // A negative index means no match and is passed back unchanged.
      if (aOldBaseIdx < 0) {
         return aOldBaseIdx;
      } else {
         int baseIdx = aOldBaseIdx;
         int start = aStart;
         boolean inQuotes = false;

         // Counts quote toggles from start up to the candidate match. If the candidate sits inside
         // a literal, the next occurrence is taken and the count continues from just past the old
         // candidate.
         do {
            for(int i = start; i < baseIdx; ++i) {
               char chr = aBaseString.charAt(i);
               // A quote preceded by a single backslash is escaped and ignored, a quote after two
               // backslashes counts, and a quote at index 0 never toggles because there is no
               // character before it.
               if (chr == '"' && i - 1 >= 0) {
                  if (aBaseString.charAt(i - 1) != '\\') {
                     inQuotes = !inQuotes;
                  } else if (i - 2 >= 0 && aBaseString.charAt(i - 2) == '\\') {
                     inQuotes = !inQuotes;
                  }
               }
            }

            // Returns -1 when every remaining occurrence lies inside quotes.
            if (inQuotes) {
               start = baseIdx + 1;
               baseIdx = aBaseString.indexOf(aOriginalChars, start);
               if (baseIdx < 0) {
                  return baseIdx;
               }
            }
         } while(inQuotes);

         return baseIdx;
      }
   }

   /**
    * Builds a legacy inner-class name from the step suffix as "Pz_" plus the step part before the
    * first underscore and the circumstance part that follows "_circum". The result is made unique
    * by the assembler.
    */
   private static String getInnerClassName(String aStepSuffix, FirstUseAssembler aFUA) {
      int idxFirstUnderscore = aStepSuffix.indexOf("_");
      int idxSecondUnderscore = aStepSuffix.indexOf("_", idxFirstUnderscore + 1);
      String stepNumber = aStepSuffix.substring(0, idxFirstUnderscore);
      String circumNumber = null;
      // 7 is the length of "_circum"; for a suffix such as "3_circum0", the step part is "3", the
      // circumstance part is "0" and the base name is "Pz_3_0".
      int idxCircumstance = aStepSuffix.indexOf("_circum");
      if (idxSecondUnderscore > -1) {
         // With a second underscore, the circumstance part is cut off at that underscore before
         // the "_circum" prefix is removed.
         circumNumber = aStepSuffix.substring(0, idxSecondUnderscore).substring(idxCircumstance + 7);
      } else {
         circumNumber = aStepSuffix.substring(idxCircumstance + 7);
      }

      String className = StringUtils.concat(0, "Pz_", stepNumber, "_", circumNumber);
      return aFUA.getUniqueID(className);
   }

   /**
    * Builds the restricted inner-class name with a "$_" prefix, which getUniqueID then makes
    * unique within the assembler.
    */
   private static String getRestrictedInnerClassName(String aStepSuffix, FirstUseAssembler aFUA) {
      int idxLastUnderscore = aStepSuffix.lastIndexOf("_");
      String stepNumber = aStepSuffix.substring(0, idxLastUnderscore);
      // The step part is everything before the last underscore, and the circumstance part starts
      // seven characters after it.
      String circumNumber = aStepSuffix.substring(idxLastUnderscore + 7);
      String className = StringUtils.concat(0, "$_", stepNumber, "_", circumNumber);
      return aFUA.getUniqueID(className);
   }

   /**
    * Reports whether the activity's recorded creation version has a major version at least
    * aMajorVersion; for example, a major version of 7 checked against 7 gives true.
    */
   public static boolean wasActivityCreatedInPRPCVersion(ActivityAssemblerContext aContext, int aMajorVersion) {
      String activityVersion = aContext.mActivityDefinition.getStringIfPresent("pxCreatedInPRPCVersion");
      // A missing or empty version counts as not created in that version.
      if (activityVersion != null && activityVersion.length() != 0) {
         RuleSetSpecification rssPRPC;
         try {
            // The version string is parsed as a ruleset specification through the engine's cache;
            // a string that cannot be parsed gives false and is logged only at debug level.
            rssPRPC = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(null, "Pega-RULES", activityVersion, false);
         } catch (BadRulesetException e) {
            if (oLog.isDebugEnabled()) {
               oLog.debug("Unable to parse PRPC version in pxCreatedInPRPCVersion?", e);
            }

            return false;
         }

         return rssPRPC.getMajorVersion() >= aMajorVersion;
      } else {
         return false;
      }
   }
}
