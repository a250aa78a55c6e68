/*
 * Runs a declared collection of rules against a clipboard page in two passes. The first pass
 * builds a tree of RuleToExecute nodes from the collection rule's pyRuleSpecs, expanding nested
 * collections and the rows of SQL and ListView lists. The second pass walks that tree depth-first
 * and runs each scalar rule. Nodes share state through a skip reason, which marks a rule as not to
 * run, and a parent link, which is used for duplicate removal, stop-condition lookup and trace
 * nesting. A stop reason returned by one node is handed to each later sibling, which marks them
 * skipped instead of running them. When the collection rule sets pyTrace, each visited node is
 * also written into a nested action page, which is saved as a log instance after the run.
 */
package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.database.RuleCandidate;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.CollectionRule;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.RuleDeclareCollection;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * All members are static; the only class-level state is the logger and the cached Class used to
 * build it.
 */
public final class RuleCollection
{

    /**
     * Opens the Rule-Declare-Collection keyed by the instance's class and aPurpose, and throws a
     * PRRuntimeException when no such rule exists. Processing runs inside a stack frame carrying
     * aParams and aInstance. That frame is popped in a finally block, so it is removed even when
     * processing throws. A DatabaseException from the open is rethrown wrapped in
     * PRRuntimeException.
     */
    public static void apply(ClipboardPage aInstance, String aPurpose, ParameterPage aParams, PegaAPI aPega)
    {
        if(oLog.isDebugEnabled())
            oLog.debug((new StringBuilder()).append("Applying Collection Rule ").append(aPurpose).append(" to instance of class ").append(aInstance.getClassName()).toString());
        try
        {
            StringMap collectionKeys = new HashStringMap();
            collectionKeys.putString("pxObjClass", "Rule-Declare-Collection");
            collectionKeys.putString("pyClassName", aInstance.getClassName());
            collectionKeys.putString("pyPurpose", aPurpose);
            ClipboardPage collectionRule = aPega.getDatabase().open(collectionKeys, true);
            if(collectionRule == null)
                throw new PRRuntimeException((new StringBuilder()).append("Could not find collection rule ").append(collectionKeys).toString());
            // pyTrace decides whether processCollection builds and saves a trace log for this run.
            boolean traceMode = collectionRule.getBoolean("pyTrace");
            PRStackFrame sf = aPega.pushStackFrame(StringUtils.concat(0, new Object[] {
                "Apply Collection ", aPurpose
            }), aParams, aInstance, false, false);
            try
            {
                processCollection(collectionRule, aInstance, traceMode, aPega);
            }
            finally
            {
                aPega.popStackFrame(sf, false);
            }
        }
        catch(DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Gathering and execution are separate passes, so every duplicate removal and every
     * gather-time precondition skip is settled before any rule runs. The top-level tree is built
     * with DuplicateHandling.oAll, so scalar rules added directly by the top collection's specs
     * remove no duplicates. The tree is then executed from calling step -1 with no pending stop
     * reason.
     */
    private static void processCollection(ClipboardPage aCollectionRule, ClipboardPage aStepPage, boolean aTrace, PegaAPI aPega)
    {
        addTracerEvent("Start gathering Rules to execute.", -1, aStepPage, aCollectionRule.getString("pzInsKey"), aCollectionRule.getString("pyRuleSet"), aPega);
        CompositeRuleToExecute topLevelCollection = processInnerCollection(aCollectionRule, aStepPage, null, DuplicateHandling.oAll, null, aPega);
        addTracerEvent("End gathering Rules to execute.", -1, aStepPage, aCollectionRule.getString("pzInsKey"), aCollectionRule.getString("pyRuleSet"), aPega);
        ClipboardPage trace = null;
        // The trace page is the root of the nested action log; addRuleCallToLog fills it during
        // executeRule, so it has to exist before execution starts.
        if(aTrace)
            trace = aPega.getThread().createPage("Code-Collection-Action", null);
        executeRule(topLevelCollection, -1, trace, null, aPega);
        // After execution, the filled trace becomes pyTop of a new Log-Collection page. That page
        // is stamped with the purpose, the current timestamp and the handle of the page the
        // collection was applied to, then saved with saveDeferred.
        if(trace != null)
            try
            {
                ClipboardPage log = ((PRThreadImpl)aPega.getThread()).createPage("Log-Collection", "pxTraceCollection", true);
                log.putPage("pyTop", trace);
                log.putString("pyPurpose", aCollectionRule.getString("pyPurpose"));
                log.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
                log.putString("pyAppliedToInsKey", aPega.getDatabase().getHandle(aStepPage));
                aPega.getDatabase().saveDeferred(log, true, false);
                if(oLog.isDebugEnabled())
                    oLog.debug((new StringBuilder()).append("Ran collection: ").append(log.getXML()).toString());
            }
            catch(DatabaseException ex)
            {
                throw new PRRuntimeException(ex);
            }
    }

    /**
     * Builds the node for one collection rule and, when aParent is given, links it as the parent's
     * last child. The generated form of the rule, fetched through FUAManager under "Collection",
     * yields a list of CollectionRule interfaces indexed in step with pyRuleSpecs: element n
     * belongs to spec n, which is why ruleCtr advances once per spec. aCalledCollectionIF, when
     * present, is the calling spec's interface and becomes this node's interface; otherwise
     * element 0 is used. aDupHandling governs only scalar rules added directly by this
     * collection's specs.
     */
    private static CompositeRuleToExecute processInnerCollection(ClipboardPage aCollectionRule, ClipboardPage aStepPage, CompositeRuleToExecute aParent, DuplicateHandling aDupHandling, com.lanritec.belvarex.pub.runtime.CollectionRule aCalledCollectionIF, PegaAPI aPega)
    {
        try
        {
            CompositeRuleToExecute rule;
            rule = new CompositeRuleToExecute(aCollectionRule, aStepPage, aPega);
            if(aParent != null)
            {
                aParent.mChildRules.add(rule);
                rule.mParent = aParent;
            }
            List collections;
            try
            {
                RuleDeclareCollection generatedCollection = (RuleDeclareCollection)FUAManager.get((Executable)aPega, aCollectionRule, "Collection");
                collections = generatedCollection.getRules();
            }
            catch(FirstUseAssemblerException ex)
            {
                throw new PRRuntimeException(ex);
            }
            rule.mRuleIF = aCalledCollectionIF != null ? aCalledCollectionIF : (CollectionRule)collections.get(0);
            ClipboardProperty rules = aCollectionRule.getProperty("pyRuleSpecs");
            // A collection with no specs still gets one placeholder child that has no rule keys
            // and carries element 0's interface. executeRule reads presets and stop conditions
            // from the first child's interface, and executeScalarRule returns early for this child
            // because it has no rule.
            if(rules.size() == 0)
            {
                RuleToExecute child = new RuleToExecute(null, null, null, null, null, aPega);
                child.mRuleIF = (CollectionRule)collections.get(0);
                rule.mChildRules.add(child);
                child.mParent = rule;
            } else
            {
                int ruleCtr = 0;
                for(Iterator it = rules.iterator(); it.hasNext();)
                {
                    ClipboardProperty p = (ClipboardProperty)it.next();
                    ClipboardPage curRule = p.getPageValue();
                    // Each spec may name its own step page, which addPages resolves against the
                    // collection's step page. The frame pushed below keeps that page current while
                    // the spec is turned into nodes, and is popped in finally.
                    ClipboardPage stepPage = addPages(aStepPage, curRule.getString("pyStepPage"), aPega);
                    PRStackFrame sf = aPega.pushStackFrame("Collection", null, stepPage, false, false);
                    try
                    {
                        CollectionRule ruleIF = (CollectionRule)collections.get(ruleCtr);
                        // Scalar rule types come back as a ready node. Null means the spec names a
                        // list or a nested collection, which the class checks below handle; any
                        // other class ends gathering with IllegalStateException.
                        RuleToExecute scalarChild = getScalarRuleToExecuteFromSpec(curRule, stepPage, ruleIF, aPega);
                        if(scalarChild != null)
                        {
                            addRuleToList(scalarChild, rule, aDupHandling, aPega);
                        } else
                        {
                            String className = curRule.getString("pyExecuteRuleType");
                            StringMap ruleKeys = ruleIF.getRuleKeys();
                            if("Rule-Declare-Collection".equals(className))
                            {
                                ClipboardPage collectionRule = aPega.getDatabase().open(ruleKeys, false);
                                if(collectionRule == null)
                                    throw new PRRuntimeException((new StringBuilder()).append("Collection Rule not found: ").append(ruleKeys).toString());
                                // A nested collection spec carries its own pyDupHandling text;
                                // unknown text throws from parse.
                                DuplicateHandling dupHandling = DuplicateHandling.parse(curRule.getString("pyDupHandling"));
                                com.lanritec.belvarex.pub.runtime.CollectionRule dummyRuleIF = (com.lanritec.belvarex.pub.runtime.CollectionRule)collections.get(ruleCtr);
                                CompositeRuleToExecute innerCollection;
                                // The nested collection's precondition is checked while gathering.
                                // When it fails, the subtree is still built, but with
                                // DuplicateHandling.oAll, so scalar rules added directly by its
                                // specs mark no other rule as overridden. Every node in the
                                // subtree is then marked with the skip reason.
                                String skipReason = dummyRuleIF.checkPrecondition();
                                if(skipReason == null)
                                {
                                    innerCollection = processInnerCollection(collectionRule, stepPage, rule, dupHandling, ruleIF, aPega);
                                } else
                                {
                                    innerCollection = processInnerCollection(collectionRule, stepPage, rule, DuplicateHandling.oAll, ruleIF, aPega);
                                    setSkipRule(innerCollection, skipReason);
                                }
                            } else
                            if("Rule-Connect-SQL".equals(className))
                            {
                                // SQL spec: the list rule is opened and its query is run, then
                                // each result row is expanded under a new list node by
                                // processInnerList.
                                ClipboardPage listRule = aPega.getDatabase().open(ruleKeys, false);
                                if(listRule == null)
                                    throw new PRRuntimeException((new StringBuilder()).append("List Rule not found: ").append(ruleKeys).toString());
                                DuplicateHandling dupHandling = DuplicateHandling.parse(curRule.getString("pyDupHandling"));
                                ClipboardPage listContent = getResultsForSQL(listRule, aPega);
                                processInnerList(listRule, listContent, stepPage, rule, dupHandling, (CollectionRule)collections.get(ruleCtr), aPega);
                            } else
                            if("Rule-Obj-ListView".equals(className))
                            {
                                // ListView spec: the view is evaluated from the spec's rule keys
                                // without opening the rule first.
                                DuplicateHandling dupHandling = DuplicateHandling.parse(curRule.getString("pyDupHandling"));
                                ClipboardPage listContent = getResultsForListView(ruleKeys, aPega);
                                processInnerList(ruleKeys, listContent, stepPage, rule, dupHandling, (CollectionRule)collections.get(ruleCtr), aPega);
                            } else
                            {
                                throw new IllegalStateException((new StringBuilder()).append("Encountered Rule of type ").append(className).append(" during Collection processing").toString());
                            }
                        }
                    }
                    finally
                    {
                        aPega.popStackFrame(sf, false);
                    }
                    // ruleCtr stays aligned with the spec iterator, advancing once per spec, so
                    // each spec reads its own element of the generated list.
                    ruleCtr++;
                }

            }
            return rule;
        }
        catch(DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Marks a node and, recursively, every descendant with the same reason. Execution then skips
     * the subtree, and removeRulesWithKey ignores these nodes, so a skipped rule is never also
     * marked as overridden.
     */
    private static void setSkipRule(RuleToExecute rule, String skipReason)
    {
        rule.mSkipRule = skipReason;
        if(rule instanceof CompositeRuleToExecute)
        {
            CompositeRuleToExecute crule = (CompositeRuleToExecute)rule;
            for(int i = 0; i < crule.mChildRules.size(); i++)
                setSkipRule((RuleToExecute)crule.mChildRules.get(i), skipReason);

        }
    }

    /**
     * Adds one list node under aParent and expands each pxResults row into a child. Each row is
     * classified by the class in its derived keys. Nested collections and lists are opened and
     * expanded recursively; supported scalar types become rule nodes added with aDupHandling;
     * anything else is only logged at debug level and left out. Every node created here shares
     * aRuleIF, the interface of the spec that produced the list. Nested lists and collections
     * receive aDupHandling instead of reading their own. Lookup failures throw PRRuntimeException.
     */
    private static void processInnerList(StringMap aListRule, ClipboardPage aListContent, ClipboardPage aStepPage, CompositeRuleToExecute aParent, DuplicateHandling aDupHandling, CollectionRule aRuleIF, PegaAPI aPega)
    {
        try
        {
            CompositeRuleToExecute listRuleIn = new CompositeRuleToExecute(aListRule, aStepPage, aPega);
            listRuleIn.mRuleIF = aRuleIF;
            aParent.mChildRules.add(listRuleIn);
            listRuleIn.mParent = aParent;
            for(Iterator lpIt = aListContent.getProperty("pxResults").iterator(); lpIt.hasNext();)
            {
                ClipboardProperty lr = (ClipboardProperty)lpIt.next();
                ClipboardPage curRule = lr.getPageValue();
                HashStringMap ruleKeys = getRuleKeysFromListResult(curRule, aStepPage);
                if("Rule-Declare-Collection".equals(ruleKeys.getString("pxObjClass")))
                {
                    try
                    {
                        curRule = aPega.getDatabase().open(ruleKeys, false);
                        if(curRule == null)
                            throw new PRRuntimeException((new StringBuilder()).append("Failed to find Rule ").append(ruleKeys).append(" when processing a Collection").toString());
                    }
                    catch(DatabaseException ex)
                    {
                        throw new PRRuntimeException(ex);
                    }
                    // Same skip scheme as in processInnerCollection: a failed precondition still
                    // builds the subtree, with oAll, then marks all of it skipped.
                    String skipReason = aRuleIF.checkPrecondition();
                    CompositeRuleToExecute innerCollection;
                    if(skipReason == null)
                    {
                        innerCollection = processInnerCollection(curRule, aStepPage, listRuleIn, aDupHandling, aRuleIF, aPega);
                    } else
                    {
                        innerCollection = processInnerCollection(curRule, aStepPage, listRuleIn, DuplicateHandling.oAll, aRuleIF, aPega);
                        setSkipRule(innerCollection, skipReason);
                    }
                    continue;
                }
                if("Rule-Connect-SQL".equals(ruleKeys.getString("pxObjClass")))
                {
                    try
                    {
                        curRule = aPega.getDatabase().open(ruleKeys, false);
                        if(curRule == null)
                            throw new PRRuntimeException((new StringBuilder()).append("Failed to find Rule ").append(ruleKeys).append(" when processing a Collection").toString());
                    }
                    catch(DatabaseException ex)
                    {
                        throw new PRRuntimeException(ex);
                    }
                    ClipboardPage listContent = getResultsForSQL(curRule, aPega);
                    processInnerList(curRule, listContent, aStepPage, listRuleIn, aDupHandling, aRuleIF, aPega);
                    continue;
                }
                if("Rule-Obj-ListView".equals(ruleKeys.getString("pxObjClass")))
                {
                    try
                    {
                        curRule = aPega.getDatabase().open(ruleKeys, false);
                        if(curRule == null)
                            throw new PRRuntimeException((new StringBuilder()).append("Failed to find Rule ").append(ruleKeys).append(" when processing a Collection").toString());
                    }
                    catch(DatabaseException ex)
                    {
                        throw new PRRuntimeException(ex);
                    }
                    ClipboardPage listContent = getResultsForListView(curRule, aPega);
                    processInnerList(curRule, listContent, aStepPage, listRuleIn, aDupHandling, aRuleIF, aPega);
                    continue;
                }
                if(isSupportedScalarRuleType(ruleKeys.getString("pxObjClass")))
                {
                    RuleToExecute scalarRule = new RuleToExecute(ruleKeys, aStepPage, null, null, null, aPega);
                    scalarRule.mRuleIF = aRuleIF;
                    addRuleToList(scalarRule, listRuleIn, aDupHandling, aPega);
                    continue;
                }
                if(oLog.isDebugEnabled())
                    oLog.debug((new StringBuilder()).append("Encountered invalid Rule ").append(ruleKeys).append(" in a Collection list").toString());
            }

        }
        catch(DatabaseException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * Turns one list result row into rule keys. A row of class Data-Rule-Summary gives the rule's
     * class in pyClass; any other row uses its own class. For classes outside
     * isSupportedCollectionRuleType, only pxObjClass is set, which sends the row to the debug-log
     * branch of processInnerList. ListView keys take pyClassName from the row and all others take
     * the step page's class. The remaining keys are parsed from pxInsId for that class.
     */
    private static HashStringMap getRuleKeysFromListResult(ClipboardPage aListResult, ClipboardPage aStepPage)
        throws DatabaseException
    {
        HashStringMap ruleKeys = new HashStringMap();
        String className;
        if(aListResult.getString("pxObjClass").equals("Data-Rule-Summary"))
            className = aListResult.getString("pyClass");
        else
            className = aListResult.getString("pxObjClass");
        ruleKeys.putString("pxObjClass", className);
        if(!isSupportedCollectionRuleType(className))
            return ruleKeys;
        if(className.equals("Rule-Obj-ListView"))
            ruleKeys.putString("pyClassName", aListResult.getString("pyClassName"));
        else
            ruleKeys.putString("pyClassName", aStepPage.getClassName());
        String insID = aListResult.getString("pxInsId");
        // An empty pxInsId is rejected here because the remaining keys are derived from it.
        if(insID.length() == 0)
            throw new PRRuntimeException(StringUtils.concat(0, new Object[] {
                "Cannot process this Collection; a List Result of class ", className, " is missing a pxInsId Property"
            }));
        ruleKeys.putAll(InstanceName.getKeysFromInsId(className, aListResult.getString("pxInsId")));
        return ruleKeys;
    }

    /**
     * These are the five types executeScalarRule can run. Activities and expressions have their
     * own branches there; decision tables, decision trees and map values go through doAction with
     * qualifier overrides.
     */
    private static boolean isSupportedScalarRuleType(String className)
    {
        if(className.equals("Rule-Obj-Activity") || className.equals("Rule-Declare-Expressions") || className.equals("Rule-Declare-DecisionTable") || className.equals("Rule-Declare-DecisionTree") || className.equals("Rule-Obj-MapValue"))
            return true;
        else
            return false;
    }

    /**
     * The scalar types plus the three types that expand into child nodes.
     */
    private static boolean isSupportedCollectionRuleType(String className)
    {
        if(isSupportedScalarRuleType(className))
            return true;
        return className.equals("Rule-Declare-Collection") || className.equals("Rule-Connect-SQL") || className.equals("Rule-Obj-ListView");
    }

    /**
     * Evaluates a ListView by running the ShowView activity of Rule-Obj-ListView in Prepare mode.
     * The view's class is passed as ViewClass, its pyStreamName as ViewPurpose, and ViewOwner is
     * ALL. The activity reports back through the same parameter page: a MessageType of Fail
     * throws. Otherwise pyContentPage names the page holding the results, and that page must carry
     * no messages. The caller reads the returned page through its pxResults list.
     */
    private static ClipboardPage getResultsForListView(StringMap ruleKeys, PegaAPI aPega)
    {
        StringMap listActKeys = new HashStringMap();
        listActKeys.putString("pxObjClass", "Rule-Obj-Activity");
        listActKeys.putString("pyClassName", "Rule-Obj-ListView");
        listActKeys.putString("pyActivityName", "ShowView");
        ParameterPage aPPage = new ParameterPage();
        aPPage.putString("pyAction", "Prepare");
        aPPage.putString("ViewClass", ruleKeys.getString("pyClassName"));
        aPPage.putString("ViewOwner", "ALL");
        aPPage.putString("ViewPurpose", ruleKeys.getString("pyStreamName"));
        aPega.doActivity(listActKeys, null, aPPage);
        if("Fail".equals(aPPage.getString("MessageType")))
            throw new PRRuntimeException((new StringBuilder()).append("Problem evaluating a ListView for a Collection: ").append(aPPage).toString());
        ClipboardPage listContent = aPega.findPage(aPPage.getString("pyContentPage"));
        if(!listContent.getMessagesAll().equals(""))
            throw new PRRuntimeException((new StringBuilder()).append("Problem evaluating a ListView for a Collection: ").append(listContent.getMessagesAll()).toString());
        else
            return listContent;
    }

    /**
     * Runs the rule's pyBrowseSQL through executeRDB into a fresh Code-Pega-List page;
     * processInnerList then reads the rows from its pxResults.
     */
    private static ClipboardPage getResultsForSQL(ClipboardPage aRule, PegaAPI aPega)
        throws DatabaseException
    {
        ClipboardPage list = aPega.getThread().createPage("Code-Pega-List", null);
        aPega.getDatabase().executeRDB(aRule.getString("pyBrowseSQL"), list);
        if(oLog.isDebugEnabled())
            oLog.debug((new StringBuilder()).append("RDB Page results: ").append(list.getXML()).toString());
        return list;
    }

    /**
     * Runs one node of the gathered tree and returns the stop reason for the next sibling, where
     * null means carry on. A composite that is already skipped, or reached while a stop reason is
     * pending, is logged but not entered, and the pending reason is returned unchanged. Otherwise
     * presets and stop conditions run under a frame holding the node's step parameters. Each child
     * then runs in order with step numbers from 1, receiving the reason returned by the one
     * before, so once a reason appears every later child is skipped.
     */
    private static String executeRule(RuleToExecute aRule, int aCallingStep, ClipboardPage aTrace, String aOldStopReason, PegaAPI aPega)
    {
        // nestedLevel counts ancestors (the top collection is 0, its children 1) and is only used
        // to place the log entry, so it is computed only when tracing.
        int nestedLevel = 0;
        if(aTrace != null)
        {
            CompositeRuleToExecute thisLevel = aRule.mParent;
            for(; thisLevel != null; thisLevel = thisLevel.mParent)
                nestedLevel++;

        }
        if(aRule instanceof CompositeRuleToExecute)
        {
            CompositeRuleToExecute cRule = (CompositeRuleToExecute)aRule;
            if(cRule.mSkipRule != null)
            {
                if(aTrace != null)
                    addRuleCallToLog(aTrace, nestedLevel, aRule);
                return aOldStopReason;
            }
            if(aOldStopReason != null)
            {
                // Only the composite itself gets the reason; its children are not visited and keep
                // their own state.
                cRule.mSkipRule = aOldStopReason;
                if(aTrace != null)
                    addRuleCallToLog(aTrace, nestedLevel, aRule);
                return aOldStopReason;
            }
            PRStackFrame sf = aPega.pushStackFrame("Execute List or Collection from Collection", cRule.mRuleIF != null ? cRule.mRuleIF.getStepParams() : null, aRule.mStepPage, false, false);
            try
            {
                // Tracer events name the parent's rule set; the top collection has no parent and
                // uses its own.
                String ruleSet = aRule.mParent == null ? null : aRule.mParent.mRuleIF.getRuleSetName();
                if(aRule.mParent == null)
                    ruleSet = aRule.mRuleIF.getRuleSetName();
                // Logging before the children run makes this node the last pyActions entry at its
                // level, which is where addRuleCallToLog appends the children's entries.
                if(aTrace != null)
                    addRuleCallToLog(aTrace, nestedLevel, aRule);
                addTracerEvent(StringUtils.concat(0, new Object[] {
                    "Start ", aRule.mRule.getString("pxObjClass")
                }), aCallingStep, aRule.mStepPage, aRule.getHandle(), ruleSet, aPega);
                // In every path of processInnerCollection, the first child carries the interface
                // of element 0 of the generated list: either the placeholder or the node from the
                // first spec. Presets are therefore performed through it before any child runs.
                // List nodes skip this and the stop check.
                if(cRule.mRule.getString("pxObjClass").equals("Rule-Declare-Collection"))
                {
                    RuleToExecute dummy = (RuleToExecute)cRule.mChildRules.get(0);
                    dummy.mRuleIF.performPresets();
                }
                String stopReason = null;
                // Stop conditions are checked once before the first child, so a collection can be
                // stopped before anything in it runs; that reason then skips every child.
                if(cRule.mRule.getString("pxObjClass").equals("Rule-Declare-Collection"))
                    stopReason = evaluateStopConditions(cRule, aPega);
                for(int i = 0; i < cRule.mChildRules.size(); i++)
                    stopReason = executeRule((RuleToExecute)cRule.mChildRules.get(i), i + 1, aTrace, stopReason, aPega);

                addTracerEvent(StringUtils.concat(0, new Object[] {
                    "End ", aRule.mRule.getString("pxObjClass")
                }), aCallingStep, aRule.mStepPage, aRule.getHandle(), ruleSet, aPega);
                return stopReason;
            }
            finally
            {
                aPega.popStackFrame(sf, false);
            }
        } else
        {
            return executeScalarRule(aRule, aCallingStep, aTrace, nestedLevel, aOldStopReason, aPega);
        }
    }

    /**
     * Runs one scalar rule unless it is marked skipped, a stop reason is pending, or it is the
     * placeholder without rule keys; in those cases the pending reason is returned unchanged. A
     * failed precondition skips the rule without evaluating stop conditions. After a run, forward
     * chaining is triggered and the stop conditions of the nearest enclosing
     * Rule-Declare-Collection decide the return value.
     */
    private static String executeScalarRule(RuleToExecute aRule, int aCallingStep, ClipboardPage aTrace, int aNestedLevel, String aOldStopReason, PegaAPI aPega)
    {
        String stopReason;
        if(aRule.mSkipRule != null)
        {
            if(aTrace != null)
                addRuleCallToLog(aTrace, aNestedLevel, aRule);
            return aOldStopReason;
        }
        if(aOldStopReason != null)
        {
            aRule.mSkipRule = aOldStopReason;
            // The mRule check guards addRuleCallToLog, which reads the rule's class and name.
            if(aTrace != null && aRule.mRule != null)
                addRuleCallToLog(aTrace, aNestedLevel, aRule);
            return aOldStopReason;
        }
        if(aRule.mRule == null)
            return aOldStopReason;
        PRStackFrame sf = aPega.pushStackFrame(StringUtils.concat(0, new Object[] {
            "executeCollectionRule:", aRule.mRule.getString("pxObjClass"), " ", InstanceName.getRuleName(aRule.mRule)
        }), null, aRule.mStepPage, false, false);
        try
        {
            String skipReason = doesPreconditionHold(aRule, aCallingStep, aRule.mStepPage, aPega);
            if(skipReason != null)
            {
                aRule.mSkipRule = skipReason;
                if(aTrace != null)
                    addRuleCallToLog(aTrace, aNestedLevel, aRule);
                // aOldStopReason is null here, so returning null keeps later siblings running
                // after a precondition skip.
                return null;
            }
            if(oLog.isDebugEnabled())
                oLog.debug((new StringBuilder()).append("Executing rule ").append(aRule).toString());
            String ruleType = aRule.mRule.getString("pxObjClass");
            // Activities run with the interface's step parameters on the step page.
            if("Rule-Obj-Activity".equals(ruleType))
            {
                addTracerEvent("Execute Activity", aCallingStep, aRule.mStepPage, aRule.getHandle(), aRule.mRuleIF.getRuleSetName(), aPega);
                ParameterPage aPPage = null;
                aPPage = aRule.mRuleIF.getStepParams();
                aPega.doActivity(aRule.mRule, aRule.mStepPage, aPPage);
            } else
            if("Rule-Declare-Expressions".equals(ruleType))
            {
                addTracerEvent("Execute Expression", aCallingStep, aRule.mStepPage, aRule.getHandle(), aRule.mRuleIF.getRuleSetName(), aPega);
                // For expressions, the key built by getScalarRuleToExecuteFromSpec holds the
                // target property name, and the expression is run on that property of the step
                // page.
                aPega.getThread().getInfEngUtils().runCollectionExpression(aRule.mStepPage.getProperty(aRule.mRule.getString("pyTargetProperty")));
            } else
            {
                // Decision tables, trees and map values run with the circumstance,
                // circumstance-date and resolution-date overrides applied. The finally block backs
                // them out even when doAction throws, so neither the primary page nor the thread
                // keeps the override.
                String overridenVals[] = setRuleQualifierOverrides(aRule.mRule, aRule.mCircumstanceOverride, aRule.mCircumstanceDateOverride, aRule.mDateOverride, aPega);
                try
                {
                    addTracerEvent(StringUtils.concat(0, new Object[] {
                        "Execute ", aRule.mRule.getString("pxObjClass")
                    }), aCallingStep, aRule.mStepPage, aRule.getHandle(), aRule.mRuleIF.getRuleSetName(), aPega);
                    aPega.doAction(aRule.mRule, aRule.mStepPage, null);
                }
                finally
                {
                    backOutRuleQualifierOverrides(overridenVals, aRule.mCircumstanceOverride, aRule.mCircumstanceDateOverride, aPega);
                }
            }
            // Forward chaining runs after every executed scalar rule, before its log entry and
            // before the stop check below.
            aPega.getInfEngUtils().forwardChain(aPega);
            if(aTrace != null)
                addRuleCallToLog(aTrace, aNestedLevel, aRule);
        }
        finally
        {
            aPega.popStackFrame(sf, false);
        }
        CompositeRuleToExecute parent;
        // Climbs parent links past list nodes to the nearest Rule-Declare-Collection, because stop
        // conditions are evaluated on collections, not lists. Example: a rule under a ListView
        // node inside collection C evaluates C's conditions.
        for(parent = aRule.mParent; !parent.mRule.getString("pxObjClass").equals("Rule-Declare-Collection"); parent = parent.mParent);
        stopReason = evaluateStopConditions(parent, aPega);
        return stopReason;
    }

    /**
     * Applies the qualifier overrides before a rule runs. When a circumstance or circumstance date
     * is requested, the rule's versions are scanned until both the circumstance property and the
     * circumstance-date property are known. The requested values are written to those properties
     * on the primary page after the old values are saved. The thread's resolution date override is
     * set to aEffectiveDate, which may be null. The result holds, in order, the circumstance
     * property, its old value, the date property and its old value.
     */
    private static String[] setRuleQualifierOverrides(StringMap aRule, String aCircumstance, Date aCircumstanceDate, Date aEffectiveDate, PegaAPI aPega)
    {
        String[] retVal = new String[4];
        String circumstanceProp = null;
        String circumstanceDateProp = null;
        if(aCircumstance != null || aCircumstanceDate != null)
        {
            Collection versions;
            try
            {
                versions = ((DatabaseImpl)aPega.getDatabase()).openAllVersions(aRule);
            }
            catch(DatabaseException ex)
            {
                throw new PRRuntimeException(ex);
            }
            for(Iterator it = versions.iterator(); it.hasNext() && (circumstanceProp == null || circumstanceDateProp == null);)
            {
                RuleCandidate curRule = (RuleCandidate)it.next();
                if(curRule.getCircumstanceDateProperty() != null)
                    circumstanceDateProp = curRule.getCircumstanceDateProperty();
                if(curRule.getCircumstanceProperty() != null)
                    circumstanceProp = curRule.getCircumstanceProperty();
            }

        }
        String oldCircumstance = null;
        String oldCircumstanceDate = null;
        if(circumstanceProp != null && aCircumstance != null)
        {
            // A bare name is made relative to the page, e.g. "Region" becomes ".Region"; a name
            // already containing a dot is used as given.
            if(circumstanceProp.indexOf('.') == -1)
                circumstanceProp = (new StringBuilder()).append(".").append(circumstanceProp).toString();
            oldCircumstance = aPega.getPrimaryPage().getString(circumstanceProp);
            aPega.getPrimaryPage().putString(circumstanceProp, aCircumstance);
        }
        if(circumstanceDateProp != null && aCircumstanceDate != null)
        {
            if(circumstanceDateProp.indexOf('.') == -1)
                circumstanceDateProp = (new StringBuilder()).append(".").append(circumstanceDateProp).toString();
            oldCircumstanceDate = aPega.getPrimaryPage().getString(circumstanceDateProp);
            // The date is stored as a formatted timestamp string; backOutRuleQualifierOverrides
            // formats it the same way to compare.
            aPega.getPrimaryPage().putString(circumstanceDateProp, PRDateTimeUtils.getInstance().formatDateTimeStamp(aCircumstanceDate));
        }
        PRThreadImpl aThread = (PRThreadImpl)aPega.getThread();
        aThread.setRuleResolutionDateOverride(aEffectiveDate);
        retVal[0] = circumstanceProp;
        retVal[1] = oldCircumstance;
        retVal[2] = circumstanceDateProp;
        retVal[3] = oldCircumstanceDate;
        return retVal;
    }

    /**
     * Clears the resolution date override and restores each overridden property. Restoring happens
     * only when a non-null old value was saved and the property still holds the value written by
     * setRuleQualifierOverrides, so a change made by the rule is kept. Example: old value "A",
     * override "B": if the property is still "B" it goes back to "A"; if the rule set "C", it
     * stays "C".
     */
    private static void backOutRuleQualifierOverrides(String aOldVals[], String aCircumstance, Date aCircumstanceDate, PegaAPI aPega)
    {
        PRThreadImpl aThread = (PRThreadImpl)aPega.getThread();
        aThread.setRuleResolutionDateOverride(null);
        ClipboardProperty circumstanceDateProperty;
        if(aOldVals[0] != null && aOldVals[1] != null)
        {
            circumstanceDateProperty = aPega.getPrimaryPage().getProperty(aOldVals[0]);
            if(circumstanceDateProperty.getStringValue().equals(aCircumstance))
                circumstanceDateProperty.setValue(aOldVals[1]);
        }
        if(aOldVals[2] != null && aOldVals[3] != null)
        {
            circumstanceDateProperty = aPega.getPrimaryPage().getProperty(aOldVals[2]);
            if(circumstanceDateProperty.getStringValue().equals(PRDateTimeUtils.getInstance().formatDateTimeStamp(aCircumstanceDate)))
                circumstanceDateProperty.setValue(aOldVals[3]);
        }
    }

    /**
     * Asks the interface of the collection's first child for a stop reason, under a frame on the
     * collection's step page; null means continue.
     */
    private static String evaluateStopConditions(CompositeRuleToExecute aCollection, PegaAPI aPega)
    {
        PRStackFrame sf = aPega.pushStackFrame(StringUtils.concat(0, new Object[] {
            "CollectionStopCondition:", aCollection.mRule.getString("pyPurpose")
        }), null, aCollection.mStepPage, false, false);
        String s;
        try
        {
            RuleToExecute listRule = (RuleToExecute)aCollection.mChildRules.get(0);
            s = listRule.mRuleIF.checkStopConditions();
        }
        finally
        {
            aPega.popStackFrame(sf, false);
        }
        return s;
    }

    /**
     * Writes one node's entry into the nested trace log. Level 0 fills the root page itself. For
     * level n, it steps n-1 times into the last pyActions entry and appends a new entry there.
     * Because executeRule logs a composite before its children, the last entry at each depth is
     * the current ancestor. Example: level 2 enters the root's last action and appends to that
     * action's pyActions. Skipped nodes also record pySkipReason.
     */
    private static void addRuleCallToLog(ClipboardPage aLog, int aLevel, RuleToExecute aRule)
    {
        ClipboardPage workingLog = aLog;
        if(aLevel > 0)
        {
            for(int i = 0; i < aLevel - 1; i++)
                workingLog = workingLog.getProperty(".pyActions(<last>)").getPageValue();

            workingLog = workingLog.getProperty(".pyActions(<append>)").getPageValue();
        }
        workingLog.putString("pyRuleClass", aRule.mRule.getString("pxObjClass"));
        workingLog.putString("pyRuleName", InstanceName.getRuleName(aRule.mRule));
        workingLog.putString("pyRuleInsKey", aRule.getHandle());
        if(aRule.mSkipRule != null)
            workingLog.putString("pySkipReason", aRule.mSkipRule);
    }

    /**
     * Builds a node for a spec whose pyExecuteRuleType is a scalar type, or returns null for any
     * other type. Decision trees, decision tables, map values and activities take their keys from
     * the spec's interface; only the first three also take its circumstance, circumstance-date and
     * date overrides. For expressions, the key names the step page's top-level class and the
     * target property from pyExecuteDeclareExpression.
     */
    private static RuleToExecute getScalarRuleToExecuteFromSpec(ClipboardPage aRuleSpec, ClipboardPage aStepPage, CollectionRule aCollectionIF, PegaAPI aPega)
    {
        String className = aRuleSpec.getString("pyExecuteRuleType");
        StringMap ruleKey;
        String circumstanceOverride = null;
        Date circumstanceDateOverride = null;
        Date dateOverride = null;
        boolean lookForOverrideQualifiers = false;
        if(className.equals("Rule-Declare-DecisionTree"))
        {
            ruleKey = aCollectionIF.getRuleKeys();
            lookForOverrideQualifiers = true;
        } else
        if(className.equals("Rule-Declare-DecisionTable"))
        {
            ruleKey = aCollectionIF.getRuleKeys();
            lookForOverrideQualifiers = true;
        } else
        if(className.equals("Rule-Obj-MapValue"))
        {
            ruleKey = aCollectionIF.getRuleKeys();
            lookForOverrideQualifiers = true;
        } else
        if(className.equals("Rule-Obj-Activity"))
            ruleKey = aCollectionIF.getRuleKeys();
        else
        if(className.equals("Rule-Declare-Expressions"))
        {
            ruleKey = new HashStringMap();
            ruleKey.putString("pxObjClass", className);
            ruleKey.putString("pyClassName", aStepPage.getTopLevelPage().getClassName());
            ruleKey.putString("pyTargetProperty", aRuleSpec.getString("pyExecuteDeclareExpression"));
        } else
        {
            return null;
        }
        if(lookForOverrideQualifiers)
        {
            circumstanceOverride = aCollectionIF.getCircumstanceOverride();
            circumstanceDateOverride = aCollectionIF.getCircumstanceDateOverride();
            dateOverride = aCollectionIF.getDateOverride();
        }
        RuleToExecute rteObj = new RuleToExecute(ruleKey, aStepPage, circumstanceOverride, circumstanceDateOverride, dateOverride, aPega);
        rteObj.mRuleIF = aCollectionIF;
        return rteObj;
    }

    /**
     * Checks the interface's precondition and records a tracer event with either "Precondition
     * Passed" or the skip reason; null is returned when the rule may run. The cast on null picks
     * the StringMap overload, since a bare null would match both overloads; with null keys no
     * handle is looked up.
     */
    private static String doesPreconditionHold(RuleToExecute aRule, int aCallingStep, ClipboardPage aInstance, PegaAPI aPega)
    {
        String skipReason = aRule.mRuleIF.checkPrecondition();
        if(skipReason == null)
            addTracerEvent("Precondition Passed", aCallingStep, aInstance, (StringMap)null, aRule.mRuleIF.getRuleSetName(), aPega);
        else
            addTracerEvent(skipReason, aCallingStep, aInstance, (StringMap)null, aRule.mRuleIF.getRuleSetName(), aPega);
        return skipReason;
    }

    /**
     * Adds aChild as the last child of aParent after applying duplicate handling across the whole
     * tree. The search starts from the root, found by climbing parent links, so earlier duplicates
     * anywhere are affected, not just siblings. RemoveDupInsID matches by family name and
     * RemoveDupInsKey by handle, both on the same step page. Removal runs before the add, so the
     * newest occurrence is kept and the earlier ones are skipped.
     */
    private static void addRuleToList(RuleToExecute aChild, CompositeRuleToExecute aParent, DuplicateHandling aDupHandling, PegaAPI aPega)
    {
        if(aDupHandling != DuplicateHandling.oAll)
        {
            CompositeRuleToExecute topCollection = aParent;
            while(topCollection.mParent != null) 
                topCollection = topCollection.mParent;
            if(aDupHandling == DuplicateHandling.oRemoveDupInsIDs)
            {
                ClassDefinition childClass = aPega.getDatabase().getClassDef(aChild.mRule.getString("pxObjClass"));
                String newInsID = InstanceName.getFamilyName(childClass,aChild.mRule);
                removeRulesWithKey(topCollection, null, newInsID, aChild.mStepPage);
            } else
            if(aDupHandling == DuplicateHandling.oRemoveDupInsKeys)
            {
                String newKey = aChild.getHandle();
                removeRulesWithKey(topCollection, newKey, null, aChild.mStepPage);
            }
        }
        aParent.mChildRules.add(aChild);
        aChild.mParent = aParent;
    }

    /**
     * Walks the tree depth-first and marks matching scalar nodes as skipped; no node is removed
     * from any list. Nodes already skipped, and the placeholder without rule keys, are left alone.
     * A null aInsKey selects matching by pxInsId family name; otherwise matching is by handle. A
     * match also needs the very same step page object, compared by reference, so the same rule on
     * a different page is kept.
     */
    static void removeRulesWithKey(RuleToExecute aParent, String aInsKey, String aInsId, ClipboardPage aPage)
    {
        if(aParent instanceof CompositeRuleToExecute)
        {
            CompositeRuleToExecute crule = (CompositeRuleToExecute)aParent;
            for(Iterator it = crule.mChildRules.iterator(); it.hasNext(); removeRulesWithKey((RuleToExecute)it.next(), aInsKey, aInsId, aPage));
        } else
        if(aParent.mSkipRule != null || aParent.mRule == null);
        else
        if(aInsKey == null)
        {
            if(aParent.getInsID().equals(aInsId) && aParent.mStepPage == aPage)
                aParent.mSkipRule = (new StringBuilder()).append("Overridden by ").append(aParent.getHandle()).append(" by pxInsId").toString();
        } else
        {
            String oldKey = aParent.getHandle();
            if(oldKey.equals(aInsKey) && aParent.mStepPage == aPage)
                aParent.mSkipRule = (new StringBuilder()).append("Overridden by ").append(aParent.getHandle()).append(" by pzInsKey").toString();
        }
    }

    /**
     * Resolves a spec's step page name. Null or empty keeps aPage1; a name without a dot is looked
     * up as a named page through aPega; a dotted reference such as ".Address" is resolved as an
     * embedded page of aPage1.
     */
    private static ClipboardPage addPages(ClipboardPage aPage1, String aPage2, PegaAPI aPega)
    {
        if(aPage2 == null || aPage2.length() == 0)
            return aPage1;
        if(aPage2.indexOf('.') == -1)
            return aPega.findPage(aPage2);
        else
            return aPage1.getPage(aPage2);
    }

    /**
     * Logs a tracer event only when Collection tracing is on. The handle is resolved from
     * aRuleKeys only in that case, so no lookup is done otherwise; null keys log without a handle.
     */
    private static void addTracerEvent(String aText, int aCallingStep, ClipboardPage aStepPage, StringMap aRuleKeys, String aRuleSet, PegaAPI aPega)
    {
        if(aPega.isTraceEnabled("Collection", null))
        {
            String handle = null;
            if(aRuleKeys != null)
            {
                PegaDatabase myDB;
                try
                {
                    myDB = (PegaDatabase)aPega.getDatabase();
                    handle = myDB.findHandle(aRuleKeys);
                }
                catch(DatabaseException ex)
                {
                    throw new PRRuntimeException(ex);
                }
            }
            aPega.logTraceEvent("Collection", "Collection", aCallingStep, null, aRuleSet, handle, aText, false, aStepPage, null, null);
        }
    }

    /**
     * Same event, with the handle string passed in directly rather than looked up from keys.
     */
    private static void addTracerEvent(String aText, int aCallingStep, ClipboardPage aStepPage, String aHandle, String aRuleSet, PegaAPI aPega)
    {
        if(aPega.isTraceEnabled("Collection", null))
            aPega.logTraceEvent("Collection", "Collection", aCallingStep, null, aRuleSet, aHandle, aText, false, aStepPage, null, null);
    }

    /**
     * Copies every property of aPage into a new parameter page under the same name, passing each
     * value through interpretVal.
     */
    private static ParameterPage createParamPageFromClipboardPage(ClipboardPage aPage)
    {
        ParameterPage pPage = new ParameterPage();
        for(Iterator it = aPage.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry aProperty = (Map.Entry)it.next();
            ClipboardProperty bProperty = (ClipboardProperty)aProperty.getValue();
            pPage.putString((String)aProperty.getKey(), interpretVal(bProperty.getStringValue()));
        }

        return pPage;
    }

    /**
     * Trims the value and removes one pair of surrounding double quotes. Example: '  "abc" ' trims
     * to '"abc"' and becomes 'abc'; a lone '"' has length 1 and is returned as is.
     */
    private static String interpretVal(String aVal)
    {
        aVal = aVal.trim();
        int iLength = aVal.length();
        if(aVal.length() >= 2 && aVal.charAt(0) == '"' && aVal.charAt(iLength - 1) == '"')
            aVal = aVal.substring(1, iLength - 1);
        return aVal;
    }

    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError, so the static
     * initializer below needs no checked exception handling.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * During static initialization, ruleCollectionClass (declared next, without an initializer) is
     * still null, so the class is loaded by name and cached in it before the logger is built.
     */
    private static final LogHelper oLog = new LogHelper(RuleCollection.ruleCollectionClass != null ? RuleCollection.ruleCollectionClass : (RuleCollection.ruleCollectionClass = classForName("com.lanritec.belvarex.util.RuleCollection")));
    /**
     * Cache for the Class object, filled by the oLog initializer.
     */
    static Class ruleCollectionClass;

/**
 * Duplicate handling modes for rules gathered into a collection, looked up by their text.
 */
    private static final class DuplicateHandling
    {

        /**
         * Maps stored text to its constant; any other text, null included, throws
         * PRRuntimeException. Example: "RemoveDupInsKey" gives oRemoveDupInsKeys.
         */
        protected static DuplicateHandling parse(String aText)
        {
            DuplicateHandling val = (DuplicateHandling)oTypes.get(aText);
            if(val == null)
                throw new PRRuntimeException((new StringBuilder()).append("Rule has unknown duplicate handling specification: \"").append(aText).append("\"").toString());
            else
                return val;
        }

        /**
         * Each instance registers itself under its text, so the constants below are the whole set
         * that parse accepts.
         */
        private DuplicateHandling(String aText)
        {
            mText = aText;
            oTypes.put(mText, this);
        }
        /**
         * Must be declared before the constants: static fields initialize in textual order, and
         * each constructor puts into this map.
         */
        private static final HashMap oTypes = new HashMap();
        protected static final DuplicateHandling oAll = new DuplicateHandling("All");
        protected static final DuplicateHandling oRemoveDupInsKeys = new DuplicateHandling("RemoveDupInsKey");
        protected static final DuplicateHandling oRemoveDupInsIDs = new DuplicateHandling("RemoveDupInsID");
        private final String mText;

    }

    /**
     * Node for a collection or a list. Children run in list order, and duplicate removal and skip
     * marking descend through this list.
     */
    private static class CompositeRuleToExecute extends RuleToExecute
    {

        protected CompositeRuleToExecute(StringMap aRulePointy, ClipboardPage aStepPage, PegaAPI aPega)
        {
            super(aRulePointy, aStepPage, null, null, null, aPega);
            mChildRules = new ArrayList();
        }

        protected List mChildRules;
    }


    /**
     * One gathered rule: its keys, the step page it runs on, the interface of the spec that
     * produced it, optional qualifier overrides and a skip reason. Its handle and pxInsId family
     * name are computed lazily and cached.
     */
    private static class RuleToExecute
    {

        public String toString()
        {
            return (new StringBuilder()).append(mRule.toString()).append(" <").append(mCircumstanceOverride).append(" / ").append(mCircumstanceDateOverride).append(" / ").append(mDateOverride).append(">").toString();
        }

        /**
         * Resolves the handle from the keys together with this node's overrides on first call,
         * then caches it; lookup failures are rethrown as PRRuntimeException.
         */
        protected String getHandle()
        {
            if(mHandle == null)
                try
                {
                    mHandle = ((DatabaseImpl)mPega.getDatabase()).findHandle(mRule, mCircumstanceOverride, mCircumstanceDateOverride, mDateOverride);
                }
                catch(DatabaseException ex)
                {
                    throw new PRRuntimeException(ex);
                }
            return mHandle;
        }

        /**
         * Family name from the class definition of the rule's class, computed once; RemoveDupInsID
         * matching compares it.
         */
        protected String getInsID()
        {
            if(mInsID == null)
            {
                ClassDefinition ruleCD = mPega.getDatabase().getClassDef(mRule.getString("pxObjClass"));
                mInsID = InstanceName.getFamilyName(ruleCD, mRule);
            }
            return mInsID;
        }

        /**
         * Rule keys; null for the placeholder child of a collection without specs.
         */
        protected final StringMap mRule;
        /**
         * Interface of the spec that produced the node; supplies preconditions, stop conditions,
         * presets, step parameters, overrides and the rule set name.
         */
        protected CollectionRule mRuleIF;
        /**
         * Page the rule runs on; compared by reference in duplicate matching.
         */
        protected final ClipboardPage mStepPage;
        /**
         * Null only for the top-level collection.
         */
        protected CompositeRuleToExecute mParent;
        protected String mHandle;
        protected String mInsID;
        /**
         * These three overrides are set only for decision tables, decision trees and map values.
         */
        protected final String mCircumstanceOverride;
        protected final Date mCircumstanceDateOverride;
        protected final Date mDateOverride;
        /**
         * Non-null means the rule is not run; the text is the reason written to the trace log.
         */
        protected String mSkipRule;
        protected final PegaAPI mPega;

        protected RuleToExecute(StringMap aRulePointy, ClipboardPage aStepPage, String aCircumstanceOverride, Date aCircumstanceDateOverride, Date aEffectiveDateOverride, PegaAPI aPega)
        {
            mParent = null;
            mHandle = null;
            mInsID = null;
            mSkipRule = null;
            mRule = aRulePointy;
            mHandle = null;
            mCircumstanceOverride = aCircumstanceOverride;
            mCircumstanceDateOverride = aCircumstanceDateOverride;
            mDateOverride = aEffectiveDateOverride;
            mStepPage = aStepPage;
            mPega = aPega;
        }
    }


}
