/*
 * Generates Java source for a step that puts its step page on a queue for an agent.
 * executeActivityMethod reads the step's MaxAttempts, MinimumAgeForProcessing, AgentName,
 * AgentRuleSet and Deferred parameters and turns the expression-valued ones into code through the
 * assembler. It then appends an if/else/try block to the assembler's output. That block throws
 * when the step page is missing, wraps the page in a default queue entry when its class does not
 * descend from System-Queue-, fills in the queue properties and enqueues the page.
 * generateDefaultEntryWrapper emits the wrapping either as a decision made at generation time or
 * inside a runtime class check.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodQueueForAgent implements ExecuteStepMethod {
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: MethodQueueForAgent.java 0 2019-10-10 14:59:03Z - $");

   public MethodQueueForAgent() {
   }

   public void executeActivityMethod(ActivityAssemblerContext aContext) {
      Assembler aFUA = aContext.mFUA;
      // In editing mode, a failed required-parameter check ends the method before any code is
      // emitted for this step; outside editing mode the check is skipped.
      if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
         return;
      }

      ActivityUtilityMethods.generateStepPageReference(aContext);
      ClipboardProperty maxAttemptsProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxAttempts");
      CodeGenerator maxAttemptsCode = aFUA.getStringForExpression(maxAttemptsProp.toString(), maxAttemptsProp, true, true);
      ClipboardProperty minimumAgeForProcessingProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MinimumAgeForProcessing");
      CodeGenerator minimumAgeCode = aFUA.getStringForExpression(minimumAgeForProcessingProp.toString(), minimumAgeForProcessingProp, true, true);
      ClipboardProperty agentNameProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AgentName");
      ClipboardProperty agentRulesetProp = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AgentRuleSet");
      CodeGenerator agentNameCode = aFUA.getStringForExpression(agentNameProp.toString(), agentNameProp, true, true);
      String agentRulesetText = agentRulesetProp.getStringValue();
      String agentNameText = agentNameProp.getStringValue();
      // The generation-time agent check runs only when a name is given and the name is not the
      // literal two-quote text. When both resolved expressions are quoted literals and no matching
      // agent instance is found, only a comment is added to the generated code, and code
      // generation continues.
      if (agentNameText.length() > 0 && !agentNameText.equals("\"\"")) {
         CodeGenerator genCodeRightAgentRuleset = aFUA.getStringForExpression(agentRulesetText, agentRulesetProp, false);
         agentRulesetText = genCodeRightAgentRuleset.getTertiary();
         CodeGenerator genCodeRightAgentName = aFUA.getStringForExpression(agentNameText, agentNameProp, false);
         agentNameText = genCodeRightAgentName.getTertiary();
         if (agentRulesetText.startsWith("\"") && agentNameText.startsWith("\"") && !PREngineProvider.getGen().getFUAHelper().checkAgentInstance(aFUA, StringUtils.unquote(agentRulesetText), StringUtils.unquote(agentNameText), agentRulesetProp, agentNameProp)) {
            aFUA.addCode("/* Could not find valid Agent instance: ").append(agentNameText).append("; deferring to runtime */\n");
         }
      }

      // Deferred defaults to false; only a present, non-empty parameter overrides it.
      boolean deferred = false;
      ClipboardProperty deferredProp = aContext.mCurrentStepContext.mStepNamedParm.getIfPresent("Deferred");
      if (deferredProp != null && !deferredProp.isEmpty()) {
         deferred = deferredProp.toBoolean();
      }

      CodeGenerator agentRulesetCode = aFUA.getStringForExpression(agentRulesetProp.toString(), agentRulesetProp, true, true);
      aFUA.addCode("if (myStepPage == null) {\n");
      // The error names the step's pyStepsObjectName, quoted so that it forms a Java string
      // literal in the generated source.
      aFUA.addCode("throw new InvalidReferenceException(" + StringUtils.quote(aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName")) + ", \"this step page does not exist and cannot be used\");\n");
      aFUA.addCode("}\n");
      aFUA.addCode("else {\n");
      // queuePage starts as the step page itself and is replaced only when a default-entry wrapper
      // is emitted.
      aFUA.addCode("ClipboardPage queuePage = myStepPage;\n");
      aFUA.addCode("try {\n");
      String knownStepClass = aFUA.getStepPage().getClassName();
      // The flag stays true when the step class is unknown or the System-Queue- class definition
      // is not found; the class check is then emitted into the generated code instead.
      boolean detectAtRuntime = true;
      if (knownStepClass != null && knownStepClass.length() > 0) {
         ClassDefinition cd = aContext.mFUA.getThread().getDatabase().getClassDef("System-Queue-");
         if (cd != null) {
            detectAtRuntime = false;
            // A known descendant of System-Queue- gets neither a wrapper nor a runtime check, so
            // the step page is queued directly.
            if (!cd.isAncestorOf(knownStepClass)) {
               this.generateDefaultEntryWrapper(aFUA);
            }
         }
      }

      if (detectAtRuntime) {
         aFUA.addCode("ClassDefinition cd = tools.getDatabase().getClassDef(\"").append("System-Queue-").append("\");\n");
         aFUA.addCode("if (!cd.isAncestorOf(queuePage.getClassName())) {\n");
         this.generateDefaultEntryWrapper(aFUA);
         aFUA.addCode("}\n");
      }

      // An existing status is kept; only an empty status becomes Scheduled.
      aFUA.addCode("if (queuePage.getString(\"pyItemStatus\").length() == 0) queuePage.putString(\"pyItemStatus\", \"Scheduled\");\n");
      aFUA.addCode("queuePage.putString(\"pyMaxAttempts\", ").append(maxAttemptsCode.getTertiary()).append(");\n");
      aFUA.addCode("queuePage.putString(\"pyMinimumAgeForProcessing\", ").append(minimumAgeCode.getTertiary()).append(");\n");
      // The emitted condition tests the agent name at runtime, and pyAgentName is stored as
      // ruleset:name, so ruleset Billing and name Cleanup give Billing:Cleanup.
      aFUA.addCode("if (").append(agentNameCode.getTertiary()).append(".length() > 0) queuePage.putString(\"pyAgentName\", ").append(agentRulesetCode.getTertiary()).append(" + \":\" + ").append(agentNameCode.getTertiary()).append(");\n");
      // The deferred choice is made at generation time, so only one of the two enqueue calls
      // appears in the output.
      if (deferred) {
         aFUA.addCode("tools.getThread().getQueueManager().enqueueDeferred(queuePage);\n");
      } else {
         aFUA.addCode("tools.getThread().getQueueManager().enqueue(queuePage);\n");
      }

      // A DatabaseException inside the emitted try is rethrown as PRRuntimeException, keeping the
      // message and cause.
      aFUA.addCode("} catch (DatabaseException ex) {\n");
      aFUA.addCode("throw new PRRuntimeException(ex.getMessage(), ex);\n");
      aFUA.addCode("}\n");
      aFUA.addCode("}\n");
   }

   /**
    * Emits code that creates a System-Queue-DefaultEntry page and records, at index 1, the
    * top-level page name and database handle of myStepPage. The entry therefore points back to the
    * step page by name and handle.
    */
   private void generateDefaultEntryWrapper(FirstUseAssembler aFUA) {
      aFUA.addCode("queuePage = tools.createPage(\"").append("System-Queue-DefaultEntry").append("\", \"\");\n");
      aFUA.addCode("queuePage.putString(\"pyPageNames(1)\", myStepPage.getTopLevelPage().getName());\n");
      aFUA.addCode("queuePage.putString(\"pyInsHandles(1)\", tools.getDatabase().getHandle(myStepPage));\n");
   }
}
