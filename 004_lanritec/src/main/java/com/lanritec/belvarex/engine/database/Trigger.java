/*
 * Runs the declarative trigger rules for an instance page when it is saved or deleted, in plain or
 * committed form. evaluateNetworks returns early when no tools are given, when the inference
 * engine is inactive or disabled for the thread, or for one excluded class. On a plain save it
 * first evaluates change-based declarative networks over the page's change list. It then gathers
 * trigger rules from the top-level-class implementation, the change-based implementation, or both,
 * and runs them only when exactly one produced a collection. Each rule's optional When condition
 * is checked before its activity runs inside a fresh declarative context.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;

public final class Trigger
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.",
            VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: Trigger.java,v 1.38 2007/05/01 18:37:00 developer Exp $");

private static final com.lanritec.belvarex.priv.LogHelper oLog =
        new com.lanritec.belvarex.priv.LogHelper(Trigger.class);

/**
 * Action codes accepted by evaluateNetworks. When the change-based implementation is enabled, any
 * other code is logged as an error and nothing runs.
 */
public static final String sActionSave = "s";
public static final String sActionDelete = "d";
public static final String sActionCommittedSave = "cs";
public static final String sActionCommittedDelete = "cd";

static void evaluateNetworks(
        com.lanritec.belvarex.pub.clipboard.ClipboardPage aInstancePage,
        String aAction,
        com.lanritec.belvarex.pub.runtime.PublicAPI aTools)
{
    if (aTools == null)
    {
        if (oLog.isDebugEnabled())
            oLog.debug("Trigger evaluation skipped for page " + aInstancePage.getReference() + ": aTools is null");
        return;
    }

    PRThreadImpl thread = (PRThreadImpl)aTools.getThread();

    // Both checks must pass; an inactive or a disabled engine for this thread skips all trigger
    // processing.
    if (!com.lanritec.belvarex.engine.infengine.InferenceEngine.isActive(thread) ||
        !com.lanritec.belvarex.engine.infengine.InferenceEngine.isEnabled(thread))
    {
        if (oLog.isInfoEnabled())
        {
            oLog.info("evaluateNetworks(): Declarative processing disabled for requestor " +
                aTools.getRequestor().getDiagID());
        }
        return;
    }

    // The page must carry pxObjClass. Its value drives the exclusion below and every rule lookup.
    String topLevelClass = aInstancePage.getString("pxObjClass");

    // If the top-level class is
    // Rule-System-Generated-Access, return immediately.
    // Do not process add, delete or changes on Rule-System-Generated-Access.
    if (topLevelClass.equals("Rule-System-Generated-Access"))
    {
        return;
    }

    // Only plain saves evaluate change-based networks; deletes and committed actions go straight
    // to trigger lookup.
    if (aAction.equals(sActionSave))
    {
        // Evaluate declarative networks for change-based rules
        java.util.Collection changeSet =
            ((ClipboardPageAPI)aInstancePage).getChangeLists().get(4).values();
        // An empty change list skips evaluation. Once evaluation is attempted, the epilog in
        // finally runs even if it throws.
        if (changeSet.size() > 0)
        {
            try
            {
                com.lanritec.belvarex.engine.infengine.InferenceEngine.evaluateDeclarativeNetworks(
                    5, changeSet, aTools);
            }
            finally
            {
                com.lanritec.belvarex.engine.infengine.InferenceEngine.evaluationEpilog(
                    changeSet,
                    4);
            }
        }
    }

    java.util.Collection ruleCollection = null;
    Collection collTLPImpl = null;
    Collection collCFImpl = null;

    // Instance-oriented processing

    if (com.lanritec.belvarex.engine.infengine.DeclarativeCommon.runTopLevelClassImplementation())
    {
        // The class may be replaced by the one the engine chooses, and the replaced name is what
        // the change-based lookup and log messages below receive.
        topLevelClass = com.lanritec.belvarex.engine.infengine.InferenceEngine.getClassToUse(
            5, topLevelClass, thread);

        com.lanritec.belvarex.engine.infengine.InstanceActionNetwork iaNet =
            (com.lanritec.belvarex.engine.infengine.InstanceActionNetwork)
            com.lanritec.belvarex.engine.infengine.InferenceEngine.getDependencyNetwork(
                5,
                4, topLevelClass,
                thread);

        if (iaNet != null)
        {
            // With no network for the class the collection stays null, which counts as this
            // implementation producing nothing.
            collTLPImpl = iaNet.getActionRuleDesignations(aAction);
        }
    }

    // Change-based processing
    if (com.lanritec.belvarex.engine.infengine.DeclarativeCommon.runChangeBasedImplementation())
    {
        String sActionConst = null;
        // Maps the short action code to the change-based trigger constant; for example "cs"
        // becomes COMMITTED-SAVE.
        if (aAction.equals(sActionCommittedDelete))
        {
            sActionConst = "COMMITTED-DELETE";
        }
        else if (aAction.equals(sActionCommittedSave))
        {
            sActionConst = "COMMITTED-SAVE";
        }
        else if (aAction.equals(sActionDelete))
        {
            sActionConst = "DELETED";
        }
        else if (aAction.equals(sActionSave))
        {
            sActionConst = "SAVED";
        }
        else
        {
            oLog.error("Unknown action constant: " + aAction);
            return;
        }

        collCFImpl = com.lanritec.belvarex.engine.infengine.cbi.ProcessingSupport.getUnqualifiedTriggers(
            thread, topLevelClass, sActionConst);
    }

    // Only run rules when exactly one implementation produced a collection
    if (collTLPImpl != null && collCFImpl == null)
    {
        // A non-null but empty collection still counts as produced, so it blocks the other
        // implementation's rules as well.
        ruleCollection = collTLPImpl;
    }
    else if (collTLPImpl == null && collCFImpl != null)
    {
        ruleCollection = collCFImpl;
    }

    if (ruleCollection != null)
    {
        // Process all the corresponding rule activities
        java.util.Iterator ruleIterator = ruleCollection.iterator();
        while (ruleIterator.hasNext())
        {
            com.lanritec.belvarex.engine.infengine.ActionRuleDesignation rule = (com.lanritec.belvarex.engine.infengine.ActionRuleDesignation)ruleIterator.next();
            // Null entries in the collection are skipped.
            if (rule != null)
            {
                com.lanritec.belvarex.pub.util.StringMap activityKeys = rule.getActivityKeys();

                if (oLog.isInfoEnabled())
                {
                    oLog.info(
                        "Found trigger activity " +
                        activityKeys.toString() +
                        " for action " + ((aAction.equals(sActionSave) || aAction.equals(sActionCommittedSave)) ? "SAVE" : "DELETE") + " on page " +
                        aInstancePage.getReference() + " of class " + topLevelClass);
                }

                // The context made by newContext is popped in finally unless the activity has been
                // run; once runActivity returns, the flag is cleared and this method does not pop
                // it.
                boolean bPopContext = true;
                ClipboardPage declarativeContext =
                    thread.getDeclarativeContext().newContext();
                try
                {
                    com.lanritec.belvarex.pub.util.StringMap whenRuleKeys =
                            rule.getWhenRuleKeys();

                    // If a When rule is specified, evaluate the when rule
                    if (whenRuleKeys != null)
                    {
                        boolean result = com.lanritec.belvarex.engine.infengine.ChainingEngine.evaluateWhen(
                            aTools, rule.getWhenRuleKeys(), aInstancePage,
                            5);

                        if (!result)
                        {
                            if (oLog.isDebugEnabled()) oLog.debug("Trigger - When returned false; skipping chaining rule.");
                            // continue still runs the finally block, so the context created for
                            // this rule is popped.
                            continue;
                        }
                    }

                    // The rule key and original action are stored on the declarative context
                    // before the activity runs.
                    declarativeContext.putString(
                        "pyDeclarativeRuleKey",
                        rule.getRuleKey());
                    declarativeContext.putString(
                        "pyTriggerAction",
                        rule.getOriginalAction());

                    // Do tracing if enabled
                    if (aTools != null)
                    {
                        PegaAPI pega = (PegaAPI)aTools;
                        String ruleSet = rule.getRuleSet();
                        String type = com.lanritec.belvarex.engine.generator.RuleDeclareUtil.eventType(
                                "Rule-Declare-Trigger");

                        // A trace event is logged only when tracing is on for this event type and
                        // the rule's ruleset. It reports SAVE for both save codes and DELETE
                        // otherwise.
                        if (pega.isTraceEnabled(type, ruleSet))
                        {
                            pega.logTraceEvent(type,
                                type,
                                null, ruleSet, rule.getRuleKey(),
                                (aAction.equals(sActionSave) || aAction.equals(sActionCommittedSave)) ? "SAVE" : "DELETE",
                                false,
                                aInstancePage, null, declarativeContext);
                        }
                    }

                    // Each activity gets a new, empty parameter page.
                    com.lanritec.belvarex.pub.runtime.ParameterPage params = new com.lanritec.belvarex.pub.runtime.ParameterPage();
                    com.lanritec.belvarex.engine.infengine.ChainingEngine.runActivity(
                        activityKeys, params,
                        aInstancePage,
                        rule.getEvaluationMethod(),
                        rule.getFlavor(),
                        aTools, 0);
                    bPopContext = false;
                }
                finally
                {
                    if (bPopContext)
                    {
                        thread.getDeclarativeContext().popContext();
                    }
                }
            }
        }
    }
}

}
