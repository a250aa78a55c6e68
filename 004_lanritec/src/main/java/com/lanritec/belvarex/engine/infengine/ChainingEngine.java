/*
 * Runs declarative rules by building a temporary dependency network of pooled NetworkNode objects
 * and walking it in a sorted order. Forward chaining starts from a set of VariableChange records:
 * change trees grow from each changed variable through the rules that use it, the rule nodes may
 * be reordered, each change is attached to its variable node, and each forward-chaining rule then
 * runs on the pages its changes touch, with changed outputs fed back as new changes. Backward
 * chaining starts from a goal property, grows the network toward inputs, and runs the last rule
 * node found. Both paths share mTempDependencyNet and mTempSortedNodeList, which initialize or a
 * force-feed method must set first and which are emptied in a finally block after each evaluation.
 * Rule activities run through runActivity, which pops a declarative context that its callers push
 * beforehand.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.engine.factory.ListOfObjectFactory;
import com.lanritec.belvarex.engine.factory.NetworkNodeFactory;
import com.lanritec.belvarex.engine.generator.RuleDeclareUtil;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeRule;
import com.lanritec.belvarex.engine.infengine.cbi.DummyVariableDesignation;
import com.lanritec.belvarex.engine.infengine.cbi.ExpressionRule;
import com.lanritec.belvarex.engine.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.LinkedList;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.IndeterminateGoalException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.HashsetOfString;
import com.lanritec.belvarex.util.collections.HashtableOfString;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static members run activities and compute references without an instance; instance methods keep
 * one evaluation's network in the fields below, so one instance serves one evaluation at a time.
 */
public final class ChainingEngine
{
    /** Copyright notice of the module. */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    /** Identifies the module version. */
    public static final String VERSION = ModuleVersion.register(
        "$Id: ChainingEngine.java,v 1.117 2007/04/04 19:23:22 devuser Exp $");
        

    /** Local log instance */
    private final static LogHelper oLog =
        new LogHelper((ChainingEngine.chainingEngineClass==null)?(ChainingEngine.chainingEngineClass=classForName("com.lanritec.belvarex.engine.infengine.ChainingEngine")):ChainingEngine.chainingEngineClass);
	    
    /** Name of the switch that allows references to missing properties. */
    public static final String sAllowMissingPropertiesSwitch = "bAllowMissingProperties";

	
    /**
     * Supplies PAL statistics, the thread's declarative context, tracing and the reporter to the
     * instance methods; set by initialize and nulled by clear.
     */
    private PublicAPI mTools = null;

	/**
	 * Maps a variable's property path, or a rule's key, to its pooled NetworkNode, so a variable
	 * or rule reached again during one build reuses the node found here instead of creating
	 * another.
	 */
	private HashtableOfString mTempDependencyNet;

	/**
	 * Execution order for the current evaluation: processVariableChanges walks it front to back
	 * and deriveGoalValue scans it; the tree builders insert path strands into it, and
	 * clearTemporaryDependencyNet empties it.
	 */
	private ListOfObject mTempSortedNodeList;

	/**
	 * Full network of designations, consulted only when deriving a goal, to find the designation
	 * of the goal variable.
	 */
	private INetworkContext mDependencyNet;

	/**
	 * Page that goal references are made relative to, and from which the focus page of a
	 * backward-chaining rule is resolved.
	 */
	private ClipboardPage mTopLevelPage;

	/**
	 * Goal property of the current backward-chaining evaluation; its reference goes into the error
	 * raised when no rule node is found.
	 */
	private ClipboardProperty mGoalProperty;
    
    /** Evaluate the activity designated by the specified key and parameters
     * with respect to the specified primary page, using the given
     * evaluation method.  The result is the state of the
     * @c pyEvaluationResult property in the current declarative context,
     * or true if that property has no good value.
     */
    public static boolean runActivity(StringMap aKeyParams,
                                      ClipboardPage aPrimaryPage,
                                      char aEvaluationMethod,
                                      int aFlavor,
                                      PublicAPI aTools)
    {
        // Delegates with no parameter page and row index 0, so pzRowIndex is never written on this
        // path.
        return runActivity(aKeyParams, null, aPrimaryPage, aEvaluationMethod, 
            aFlavor, aTools, 0);
    }
    
    /**
     * Runs or queues the rule activity named by aKeyParams against aPrimaryPage according to
     * aEvaluationMethod, then reads pyEvaluationResult from the current declarative context.
     * Callers push a declarative context first, because the finally block pops one on every exit,
     * even when validation fails: evaluateWhen and executeBackwardChainingRule push one, and
     * processVariableChanges clears its own pop flag before each call so its context is popped
     * only once. A row index above 0 reaches the activity as pzRowIndex when a parameter page
     * exists.
     */
    public static boolean runActivity(final StringMap aKeyParams, 
                                      ParameterPage aNewParamPage, 
                                      ClipboardPage aPrimaryPage,
                                      final char aEvaluationMethod,
                                      final int aFlavor, final PublicAPI aTools,
                                      int aRowIndex)
    {
        // Stays true when the activity leaves no good pyEvaluationResult, so an unset result
        // counts as true.
        boolean evaluationResult = true;
        try
        {
            // Both names may come back null; only the flavor 4 and 5 check below rejects a missing
            // activity name.
            String className = aKeyParams.getString("pyClassName");
			String activityName = aKeyParams.getString("pyActivityName");
            
            // An activity name is required only for flavors 4 and 5 when no pyPurpose key is
            // given; the check runs before any counter, timer or stack frame is touched.
            if (!aKeyParams.containsKey("pyPurpose") &&
                ((aFlavor == 5) ||
                 (aFlavor == 4)) &&
                activityName == null)
            {
                throw new InvalidParameterException(aKeyParams.toString(),
                                                    "ChainingEngine",
                                                    "runActivity",
                                                    "pyActivityName not specified or blank.");
            }

            if (oLog.isInfoEnabled())
            {
                oLog.info("Running activity " + aKeyParams.toString()
                          + " on page "
                          + aPrimaryPage.getReference()
                          + ".  Evaluation method: "
                          + RuleDesignation.ruleEvaluationMethodToString(aEvaluationMethod));
            }

			// Stays null when there is no current declarative context, so the activity then gets
			// no extra pages.
			List otherPages = null;
            // The thread's PAL supplies the counters and the timer charged in the cases below.
            PALImpl pal = (PALImpl) aTools.getThread().getPAL();
			switch (aEvaluationMethod)
            {
                // Method 'q' appends the activity to the thread, passing the declarative context
                // as an extra page and charging its time to the declarative-invocation timer; the
                // invocation is counted before it is appended.
                case 'q':
                    ClipboardPage declarativeContext =
						((PRThreadImpl)aTools.getThread()).getDeclarativeContext().currentContext();
					if (declarativeContext != null)
                    {
						otherPages = new ArrayList();
						otherPages.add(declarativeContext);
                    }
                    ((PALCount) pal.getStatVal(PALStatistic.oDeclarativeRulesInvokedCount)).increment();
					// The activity is handed to the thread here rather than run in this call, so
					// any result it produces is not yet on the context when it is read below.
					PRThreadImpl thread = (PRThreadImpl)aTools.getThread();
					thread.appendActivity(0, className, activityName,
						aPrimaryPage, aNewParamPage,
						otherPages, PALStatistic.oDeclarativeRulesInvokedTime);
                    break;

				// Method 'a' queues the activity on the requestor as batch work; a separate
				// background counter keeps it apart from inline and appended runs.
				case 'a':
					declarativeContext =
						((PRThreadImpl)aTools.getThread()).getDeclarativeContext().currentContext();
					if (declarativeContext != null)
                    {
						otherPages = new ArrayList();
						otherPages.add(declarativeContext);
                    }
                    ((PALCount) pal.getStatVal(PALStatistic.oDeclarativeRulesInvokedBackgroundCount)).increment();
					((PRRequestorImpl)aTools.getRequestor()).queueBatchActivity(className,
                                                  activityName, aNewParamPage,
                                                  aPrimaryPage, otherPages,
						true);
                    break;

				// Method 'n' runs the activity inline inside a pushed stack frame, timed by
				// startRecursiveTiming, which the finally block pairs with stopTiming.
				case 'n':
                    ((PALCount) pal.getStatVal(PALStatistic.oDeclarativeRulesInvokedCount)).increment();
                    
                    PALDuration activityTimer = (PALDuration) pal.getStatVal(PALStatistic.oDeclarativeRulesInvokedTime);
                    activityTimer.startRecursiveTiming();

                    // The inline path needs the stack-frame calls, so aTools must also be a
                    // PegaAPI here.
                    PegaAPI pega = (PegaAPI) aTools;
					
                    // The frame carries the new parameter page and the primary page, and is popped
                    // in the finally block whatever the outcome.
                    final PRStackFrame stackFrame =
                        pega.pushStackFrame( 
                                StringUtils.concat( 0, "running chaining activity: ",
                                    aKeyParams.toString() ),
                                aNewParamPage,
                                aPrimaryPage,
                                true, 
                                false);
                    
                    try
                    {
                        // A row index of 0 or below means no row; the value is written only when a
                        // parameter page is active after the push.
                        if (aRowIndex > 0 && aTools.getParameterPage() != null)
                        {
                            aTools.putParamValue("pzRowIndex", aRowIndex);
                        }
                        // Keys whose pxObjClass is Rule-Obj-Activity run as activities; every
                        // other class runs through doAction.
                        if (((String)aKeyParams.getString("pxObjClass")).equals("Rule-Obj-Activity"))
                        {
                            aTools.doActivity(aKeyParams, aPrimaryPage, null);
                        }
                        else
                        {
                            aTools.doAction(aKeyParams, aPrimaryPage, null);
                        }
                    }
                    catch ( ChainingException ce )
                    {
                        throw ce;
                    }
                    catch (IndeterminateConditionalException ice)
                    {
                        throw ice;
                    }
                    catch ( RuntimeException re )
                    {
                        if (((Executable) aTools).isInputProcessing())
                        {
                            aPrimaryPage.addMessage( re.toString() );
                        }
                        else
                        {
                            throw re;
                        }
                    }
                    catch (Throwable t)
                    {
                        if (t instanceof IndeterminateConditionalException)
                        {
                            throw (IndeterminateConditionalException) t;
                        }
                        else
                        {
                            throw new PRRuntimeException(
                                    "Error occurred while executing forward chaining on page '"
                                    + aPrimaryPage.getReference()
                                    + "', using rule: "
                                    + aKeyParams.toString(), t
                                );
                        }
                    }
                    finally
                    {
                        // The frame is popped before the timer stops, the reverse of the
                        // start-then-push order above.
                        pega.popStackFrame(stackFrame, false);
                        activityTimer.stopTiming();
                    }
                    break;

				// Any method other than 'q', 'a' or 'n' is rejected; the outer finally still pops
				// the context.
				default:
                    throw   new InvalidParameterException("aEvaluationMethod",
                                                          aEvaluationMethod + "",
                                                          "InferenceEngine",
                                                          "Unrecognized evaluation method.");
            }

            
			// Read here, before the outer finally pops the current context.
			ClipboardProperty pyEvaluationResult =
                ((PRThreadImpl) aTools.getThread()).getDeclarativeContext().currentContext().getIfPresent("pyEvaluationResult");
			// A property without a good value leaves the default true in place.
			if ((pyEvaluationResult != null) && pyEvaluationResult.hasGoodValue())
            {
                // Example: a When activity that sets pyEvaluationResult to false makes this call
                // return false, and processVariableChanges then skips the rule for that page.
                evaluationResult = pyEvaluationResult.toBoolean();

                if (oLog.isDebugEnabled())
                {
                    oLog.debug("runActivity(): evaluationResult equals " + evaluationResult);
                }
            }
        }
        finally
        {
            ((PRThreadImpl) aTools.getThread()).getDeclarativeContext().popContext();
        }

        return evaluationResult;
    }

    /**
     * This method evaluates the "When" field of a declarative rule.
     * If the <code>aWhenRuleKeys</code> parameter is null or empty
     * then that indicates that there is no "When" condition and
     * therefore true() is returned.
     *
     * @param aTools The PublicAPI used for evaluating this "When" rule
     * @param aWhenRuleKeys A StringMap containing the keys and parameters
     *        of the activity to run
     * @param aPage The ClipboardPage to evaluate this "When" rule against
     * @param aFlavor The flavor of the calling rule
     * @return True if the "When" should be considered true, otherwise false
     */

    public static boolean evaluateWhen(PublicAPI aTools,
                                       StringMap aWhenRuleKeys,
                                       ClipboardPage aPage,
                                       int aFlavor)
    {
        if (aWhenRuleKeys == null || aWhenRuleKeys.size() == 0)
        {
            return true;
        }
        
        if (oLog.isDebugEnabled())
        {
            oLog.debug("evaluateWhen(): '" + aWhenRuleKeys + "'");
        }

        ((PRThreadImpl) aTools.getThread()).getDeclarativeContext().newContext();

        // runActivity pops the context pushed just above and returns the pyEvaluationResult found
        // on it, or true when none was set.
        return runActivity(aWhenRuleKeys,
                           aPage,
                           'n', //Always inline evaluate
						   aFlavor,
                           aTools);
    }
	
    /**
     * No args ctor
     */
    ChainingEngine() {}

    /**
	 * Constructor for ChainingEngine. We set up the temp Dependency network
     * which will exist only for the lifetime of this object.
     */
    ChainingEngine(PublicAPI aTools)
    {
        // Delegates to initialize, so an instance made with the no-argument constructor must call
        // initialize before use.
        initialize(aTools);
    }

    /**
     * Creates a new dependency table and takes a pooled sorted-node list from ListOfObjectFactory;
     * clear hands that list back to the factory.
     */
    void initialize(PublicAPI aTools)
    {
        mTempDependencyNet = new HashtableOfString();
        mTempSortedNodeList = ListOfObjectFactory.acquire(37);
        mTools = aTools;
    }

    /**
     * Releases the per-instance resources; the table reference is dropped, so initialize must run
     * again before this instance evaluates anything.
     */
    void clear(){
        mTempDependencyNet.clear();
        mTempDependencyNet = null;

        mTempSortedNodeList.clear();
        ListOfObjectFactory.release(mTempSortedNodeList);

        mTools = null;
        mTopLevelPage = null;
        mGoalProperty = null;
    }

    /**
     * Backward-chaining entry: the fields are set first because deriveTemporaryDependencyNetwork
     * and deriveGoalValue read them instead of taking parameters.
     */
    void evaluateDependencyNetwork(INetworkContext aDependencyNet, ClipboardPage aTopLevelPage,
        ClipboardProperty aGoalProperty)
    {
	    mDependencyNet = aDependencyNet;
        mTopLevelPage = aTopLevelPage;
        mGoalProperty = aGoalProperty;

        // The goal's absolute reference drives both the network build and the choice of focus
        // page.
        String goalReference = aGoalProperty.getReference();

        // Builds the network from the goal toward its inputs, failing as indeterminate when the
        // goal has no designation.
        deriveTemporaryDependencyNetwork(goalReference);
        try
        {
            // The finally below runs even when the rule throws, so pooled nodes and the sorted
            // list are not carried into the next evaluation.
            deriveGoalValue(goalReference);
        }
        finally
        {
            clearTemporaryDependencyNet();
        }
    }


    /**
     * Runs goal derivation on a caller-built sorted list instead of building one; the caller's
     * list becomes the field and is emptied by clearTemporaryDependencyNet afterwards.
     */
    protected void forceFeedDeriveGoalValue(ListOfObject aSortedNodeList, ClipboardProperty aGoalProperty)
    {
        mTempSortedNodeList = aSortedNodeList;         
        
        // The top-level page comes from the goal property itself, since no page is passed in.
        mTopLevelPage = ((ClipboardPropertyAPI) aGoalProperty).getTopLevelPage("Code-");
        
        if (mTempSortedNodeList != null)
        {
            try
            {
                // The caller's list is used as it stands, so its last rule node is the rule that
                // runs.
                deriveGoalValue(aGoalProperty.getReference());   
            } 
            finally
            {
                clearTemporaryDependencyNet();
            }
        } else {
            // A null list is replaced with a fresh pooled list so the field is not left null for
            // later calls.
            mTempSortedNodeList = ListOfObjectFactory.acquire(37);
        }
    }

	/**
	 * Forward-chaining entry for a batch of changes: builds the network from every changed path,
	 * attaches each change to its variable node, then runs the rules in sorted order; the finally
	 * block returns the nodes even when a rule fails.
	 */
	void evaluateDependencyNetwork(Collection changeSet, INetworkContext aDependencyNetwork)
    {
		// The changes are logged before the network is built, so a debug log shows the input even
		// when building fails.
		if (oLog.isDebugEnabled())
        {
            for (Iterator changeIterator = changeSet.iterator(); changeIterator.hasNext();)
            {
                VariableChange change = (VariableChange) changeIterator.next();
                oLog.debug("variable change: " + change.getPropertyPath());
            }
        }

        // Built once for the whole batch, so trees from different changed paths meet in shared
        // nodes.
        createTemporaryDependencyNet(changeSet, aDependencyNetwork);
        try
        {
            for (Iterator changeIterator = changeSet.iterator(); changeIterator.hasNext();)
            {
                VariableChange change = (VariableChange) changeIterator.next();
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Evaluating changed property: " + ((change.getProperty().getParentPage() == null)
                                                                  ? change.getPropertyPath()
                                                                  : change.getProperty().getReference()));
                }

                // Placing every change before processing lets a rule see all changes to its inputs
                // in one walk instead of running once per change.
                placeVariableChange(change);
            }

            // One walk over the sorted list handles the whole batch, including outputs that rules
            // produce during the walk.
            processVariableChanges();
        }
        finally
        {
            clearTemporaryDependencyNet();
        }
    }

	/**
	 * Runs at most one backward-chaining rule: the last rule node in the sorted list. Because the
	 * goal-tree builders put each finished strand at the front, a goal G computed by rule R from
	 * input X yields the order X, R, G, so R is the last rule and is the one run.
	 */
	private void deriveGoalValue(String aReference)
    {
        // Becomes true as soon as a rule node is found and its run is attempted.
        boolean ruleNodeProcessed = false;

        // After the loop this holds the last rule node in the list, or null when there is none.
        NetworkNode ruleNode = null;
        for (int i = 0; i < mTempSortedNodeList.elementSize; i++)
        {
            NetworkNode node = (NetworkNode) mTempSortedNodeList.valueTable[i];
            // Type 0 marks rule nodes and type 1 variable nodes; variable nodes are skipped, and a
            // later rule node overwrites an earlier one.
            if (node.getObjectType() == 0)
            {
                ruleNode = node;
            }
        }

        if (ruleNode != null)
        {
            // Rule nodes hold ChainingRuleDesignation objects, which carry the activity keys, page
            // context and evaluation method used below.
            ChainingRuleDesignation rule = (ChainingRuleDesignation) ruleNode.getObject();
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Backward Chain - Processing chain rule: " + rule.getActivityKeys());
            }

        // Count the expression's context behavior in PAL
            DeclarativeRule drCheck = rule.getSourceRule();
            // Only expression rules whose context behavior is Contained or Free are counted; any
            // other behavior, or no source rule, adds nothing.
            if (drCheck != null) {
                if (drCheck instanceof ExpressionRule) {
                    ExpressionRule erCheck = (ExpressionRule)drCheck;
                    // Contained and Free feed two separate PAL counters.
                    if (erCheck.getContextBehavior().equals("Contained")) {
                        PALImpl pal = (PALImpl) mTools.getPAL();
                        ((PALCount) pal.getStatVal(PALStatistic.oDeclExprCtxSensUseCount)).increment();
                    } else if (erCheck.getContextBehavior().equals("Free")) {
                        PALImpl pal = (PALImpl) mTools.getPAL();
                        ((PALCount) pal.getStatVal(PALStatistic.oDeclExprCtxFreeUseCount)).increment();
                    }
                }
            }
            
            ClipboardPage focusInstance = null;
            // Chooses the page the rule runs on from its page context and the goal reference; see
            // calculatePrimaryPageForGoalSeek.
            focusInstance = calculatePrimaryPageForGoalSeek(rule, mTopLevelPage, aReference);
            // A read-only focus page cannot take the computed value, so the goal is reported as
            // missing instead of running the rule.
            if (focusInstance.isReadOnly())
            {
                throw new MissingPropertyException("primary page is read-only", focusInstance, "");
            }
            else
            {
                try
                {
                    // Runs with flavor 1 on the chosen page; any exception from the rule
                    // propagates to the caller.
                    executeBackwardChainingRule(mTools, rule, focusInstance);
                    ruleNodeProcessed = true;
                }
                finally
                {
                    ruleNodeProcessed = true;
                }
            }
        }

        // Reached with ruleNodeProcessed false only when the sorted list held no rule node.
        if (! ruleNodeProcessed)
        {
            throw new IndeterminateGoalException(mTopLevelPage, mGoalProperty.getReference(),
                                                 "no declarative rules found to compute goal");
        }
    }

    /**
     * Finds the page a goal-seeking rule should run on. With no page context it is aTopLevelPage;
     * otherwise the first N nodes of the goal reference, N being the node count of the page
     * context, are resolved on the absolute top-level page. For example, a page context of 2 nodes
     * against a relative goal reference of 3 nodes resolves the first 2 nodes and runs the rule on
     * the page found there.
     */
    public static ClipboardPage calculatePrimaryPageForGoalSeek(ChainingRuleDesignation aRule,
                                                                ClipboardPage aTopLevelPage,
                                                                String aReference)
    {
        ClipboardPage focusInstance = null;
        
        // A null or empty page context means the rule works on the top-level page itself.
        String pageContext = aRule.getPageContext();
        if ((pageContext != null) && (pageContext.length() > 0))
        {
            // Resolution starts from the page returned by getTopLevelPage, and the goal reference
            // is made relative to that same page, so the two agree.
            ClipboardPage absoluteTopLevelPage = aTopLevelPage.getTopLevelPage();

            // Only the node count of the page context is used; its names and subscripts come from
            // the goal reference instead.
            int pageContextSize = PropertyReferencePool.get(pageContext, true).size();
            String relativeRefString = getRelativePropertyReference(absoluteTopLevelPage, aReference);
            PropertyReference relativeReference = PropertyReferencePool.get(relativeRefString, true);
            // A page context deeper than the goal reference cannot contain the goal, so the goal
            // is indeterminate; equal sizes resolve the whole reference.
            if (pageContextSize > relativeReference.size())
            {
                throw new IndeterminateGoalException(absoluteTopLevelPage, relativeRefString,
                                                     "Page context path size (" + pageContextSize +
                                                         ") larger than relative property reference size (" +
                                                         relativeReference.size() + "): " + pageContext);
            }

            // Taking the prefix from the goal reference keeps its concrete subscripts, so the rule
            // runs on the exact embedded page that holds the goal.
            PropertyReference subReference = relativeReference.subReference(0, pageContextSize);

            // The resolved node must be a property whose page value becomes the focus page.
            focusInstance = ((ClipboardProperty) subReference.get(absoluteTopLevelPage)).getPageValue();
        }
        else
        {
            focusInstance = aTopLevelPage;
        }
        return focusInstance;
    }

    /**
     * Runs one backward-chaining rule on aPrimaryPage with flavor 1: it records the execution with
     * the reporter, pushes a declarative context naming the rule, marks it as backward chaining
     * and passes the rule's formula index as the row index. The context pushed here is popped by
     * runActivity, and the boolean result is not used.
     */
    public static void executeBackwardChainingRule(PublicAPI aTools,
                                                   ChainingRuleDesignation aRule,
                                                   ClipboardPage aPrimaryPage)
    {
        ((DeclarativeReporterImpl) aTools.getInfEngUtils().getReporter()).noteBackwardChainRuleExecuted(aRule);
        
        // The activity keys pick the class, activity name and pxObjClass that runActivity uses to
        // dispatch.
        StringMap activityKeys = aRule.getActivityKeys();

        ClipboardPage declarativeContext = ((PRThreadImpl) aTools.getThread()).getDeclarativeContext().newContext();
        // The rule key goes on the new context page before the run, where the activity can read
        // it.
        declarativeContext.putString("pyDeclarativeRuleKey", aRule.getRuleKey());

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Executing chaining activity: " + activityKeys);
        }

        /* initialize the chaining value to reflect that we are backward chaining */
        declarativeContext.getProperty("pzNeedsChainingValue").setValue(true);
        
        // A formula index above 0 reaches the activity as pzRowIndex; 0 or below sets nothing.
        int rowIndex = aRule.getFormulaIndex();
        runActivity(activityKeys, null, aPrimaryPage, aRule.getEvaluationMethod(),
        1, aTools, rowIndex);
    }

    /**
     * Collects the distinct property paths of the changes; two changes to the same path yield one
     * entry, so each path gets only one change tree.
     */
    static final HashsetOfString computeChangeDesignations(Collection changes)
    {
        // A set, so duplicate paths collapse to one entry.
        HashsetOfString changeDesignations = new HashsetOfString();

        for (Iterator changedSet = changes.iterator(); changedSet.hasNext();)
        {
            VariableChange change = (VariableChange) changedSet.next();
            String varKey = change.getPropertyPath();
            changeDesignations.add(varKey);
        }

        return changeDesignations;
    }

	/**
	 * Attaches a change to the node for its property path. In change-based mode subscripts are
	 * reduced to (), so a change to a subscripted instance finds the node keyed by the generic
	 * path; a change whose path has no node in the temporary network is dropped without error.
	 */
	private void placeVariableChange(VariableChange change)
    {
        String varKey = change.getPropertyPath();
        if (DeclarativeCommon.runChangeBasedImplementation()) 
        {
            // Filter indexes out of variable propertyreference
            varKey = filterSubscripts(varKey);
        }

        // Only variable nodes are keyed by property path, so the lookup finds a variable node or
        // nothing.
        NetworkNode node = (NetworkNode) mTempDependencyNet.get(varKey);
        if (node != null)
        {
            // Several changes can accumulate on one node; processVariableChanges reads them all
            // when it reaches the rules fed by this node.
            node.addChange(change);
        }

    }

    /**
     * Forward-chains over a caller-built sorted list; the changes must already sit on the nodes'
     * change lists, since nothing is placed here, and unlike the other entry points this method
     * does not empty the list afterwards.
     */
    protected void forceFeedProcessVariableChanges(ListOfObject aSortedNodeList)
    {
        mTempSortedNodeList = aSortedNodeList;
        
        if (mTempSortedNodeList != null)
        {
            processVariableChanges();             
        } 
        else           
        {
                    // A null list is replaced with a fresh pooled list so the field is not left
                    // null.
                    mTempSortedNodeList = ListOfObjectFactory.acquire(37);
        }
    }

    /**
     * Walks the sorted list once, front to back. For each forward-chaining rule node it turns the
     * changes on its input nodes into focus pages, runs the rule once per page, and turns changed
     * outputs into new changes on variable nodes. Those new changes are placed while the walk is
     * in progress, so a rule later in the list sees outputs produced by rules earlier in it, which
     * is why the sort order matters.
     */
    private void processVariableChanges()
    {
        // Reads elementSize on every pass rather than caching it.
        for (int tempIdx = 0; tempIdx < mTempSortedNodeList.elementSize; tempIdx++)
        {
            NetworkNode node = (NetworkNode) mTempSortedNodeList.valueTable[tempIdx];
            // Variable nodes carry no work of their own; their changes are read through the rule
            // nodes they feed.
            if (node.getObjectType() == 0)
            {
                ChainingRuleDesignation rule = (ChainingRuleDesignation) node.getObject();

                // Rules that do not forward chain are skipped even when their inputs changed; the
                // reporter records a forward rule once per visit, even if no page ends up running
                // it.
                if (rule.forwardChain())
                {
                    ((DeclarativeReporterImpl) mTools.getInfEngUtils().getReporter()).noteForwardChainRuleExecuted(rule);
        
                // Count the expression's context behavior in PAL
                    DeclarativeRule drCheck = rule.getSourceRule();
                    if (drCheck != null) {
                        if (drCheck instanceof ExpressionRule) {
                            ExpressionRule erCheck = (ExpressionRule)drCheck;
                            if (erCheck.getContextBehavior().equals("Contained")) {
                                PALImpl pal = (PALImpl) mTools.getPAL();
                                ((PALCount) pal.getStatVal(PALStatistic.oDeclExprCtxSensUseCount)).increment();
                            } else if (erCheck.getContextBehavior().equals("Free")) {
                                PALImpl pal = (PALImpl) mTools.getPAL();
                                ((PALCount) pal.getStatVal(PALStatistic.oDeclExprCtxFreeUseCount)).increment();
                            }
                        }
                    }
        
                    // Computed once per rule visit, for the debug log only.
                    String activityKey = rule.getActivityKeys().toString();
                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("Forward Chain - Processing chain rule: " + activityKey);
                    }

                    // The flavor selects the extras below: message skipping for 1,
                    // changed-property lists for 4 and 5, When and else handling for 4 and 5, and
                    // the property copy for 5.
                    int flavor = rule.getFlavor();

                    // processedPages lives for one rule visit: it keeps the rule from running
                    // twice on one page when several inputs or changes lead to that page.
                    NetworkNode outputNode = null;
                    Set processedPages = new HashSet();

                    // Input nodes are the variable nodes linked to this rule while the network was
                    // built, plus any extra input nodes added earlier in this walk.
                    ListOfObject inputNodes = node.mInputs;
                    int inputSize = inputNodes.size();

                    // The outer loops pair every input node of the rule with every change on it;
                    // each change yields its own set of focus pages.
                    for (int inIdx = 0; inIdx < inputSize; inIdx++)
                    {
                        NetworkNode inputNode = (NetworkNode) inputNodes.valueTable[inIdx];

                        if (oLog.isDebugEnabled())
                        {
                            IVariableDesignation var = (IVariableDesignation) inputNode.getObject();
                            String varKey = var.getPropertyPath();
                            oLog.debug("Forward Chain - Looking for changes to: " + varKey);
                        }

                        // Changes were attached by placeVariableChange before the walk or added as
                        // rule outputs earlier in it.
                        ListOfObject changes = inputNode.mChanges;
                        int changesSize = changes.size();

                        for (int j = 0; j < changesSize; j++)
                        {
                            VariableChange inputChange = (VariableChange) changes.valueTable[j];

                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("Forward Chain - Found input change: " + inputChange.toString());
                                if (inputChange.getProperty().getParentPage() != null) {
                                    oLog.debug("prop: " + inputChange.getProperty().getReference());}
                            }
                            
                            // Pooled list of focus pages for this change, released in the finally
                            // block below once they are processed.
                            ListOfObject pagesToProcess = ListOfObjectFactory.acquire(10);
                            
                            // Kept for the flavor 1 message check below.
                            ClipboardPropertyAPI inputProp = (ClipboardPropertyAPI) inputChange.getProperty();
                            try
                            {
                                String sInputChangePropPath = inputChange.getPropertyPath();
                                // In change-based mode the path is matched against the page
                                // context with its subscripts reduced to ().
                                if (DeclarativeCommon.runChangeBasedImplementation()) 
                                {
                                    // Filter indexes out of variable propertyreference
                                    sInputChangePropPath = filterSubscripts(sInputChangePropPath);
                                }
                                
                                // Case 1: the rule has a page context that the changed path does
                                // not contain, as when a top-level property feeds a rule on
                                // embedded pages. Every page that the page context matches under
                                // the change's top-level page becomes a focus page, so one change
                                // can run the rule on many pages.
                                if ((rule.getPageContext().length() > 0) && (sInputChangePropPath.indexOf(rule.getPageContext()) < 0))
                                {

                                    PropertyReference pr = PropertyReferencePool.get(rule.getPageContext(),true);
                                    
                                    // The page context is matched from the top-level page of the
                                    // changed property's parent page.
                                    ClipboardPropertyCollection cpc = pr.filter(
                                        ((ClipboardPageAPI)inputChange.getParentPage()).getTopLevelPage("Code-"));
                                    
                                    if (cpc != null)
                                    {                                    
                                        for (Iterator collIter = cpc.iterator(); collIter.hasNext();)
                                        {
                                            ClipboardProperty prop = (ClipboardProperty)collIter.next();
                                            prop.getMode();
                                            // Only page-valued matches become focus pages; other
                                            // matched properties are ignored.
                                            if (prop.isPage())
                                            {
                                                pagesToProcess.add(prop.getPageValue());                                                   
                                            }
                                        }
                                    }                                    
                                } else if (!sInputChangePropPath.equals(rule.getPageContext()))
                                {
                                    
                                    ClipboardPageAPI leafPage = (ClipboardPageAPI) inputChange.getLeafPage(rule.getPageContext()); 
                                    // A missing leaf page or a string group yields no focus page
                                    // for this change.
                                    if (leafPage != null && !leafPage.isStringGroup())
                                    {
                                        pagesToProcess.add(leafPage);
                                    }
                                } else
                                {
                                    ClipboardProperty changedProp = inputChange.getProperty();
                                    if (changedProp.isPage() && !changedProp.isGroup() && !changedProp.isList())
                                    {
                                        pagesToProcess.add(inputChange.getPropertyPageValue());
                                    }
                                }
                            
                                // Each page found for this change is tried in turn.
                                for (int pageIdx = 0; pageIdx < pagesToProcess.elementSize; pageIdx++)
                                {
                                    ClipboardPage focusInstance = (ClipboardPage) pagesToProcess.valueTable[pageIdx];
                                    // Null or read-only focus pages are skipped, since the rule's
                                    // outputs could not be written to them.
                                    if (focusInstance != null && !focusInstance.isReadOnly())
                                    {   
                                        // For flavor 1, an attached input that carries messages
                                        // marks the page as processed without running the rule, so
                                        // this change and any later change on the same page leave
                                        // the page alone during this visit.
                                        if (flavor == 1 && inputProp != null && ((ClipboardObject) inputProp).getParent() != null && inputProp.hasMessages())
                                        {
                                            processedPages.add(focusInstance);
                                        } 
                                        else if (processedPages.contains(focusInstance))
                                        {
                                            if (oLog.isDebugEnabled())
                                            {
                                                oLog.debug("Forward Chain - Page already processed, skipping: " + focusInstance.getReference());
                                            }
                                        }
                                        else
                                        {
                                            if (oLog.isDebugEnabled())
                                            {
                                                oLog.debug("Forward Chain - Page not processed yet, adding: " + focusInstance.getReference());
                                            }

                                            // Marked before the run, so later changes that map to
                                            // this page are skipped.
                                            processedPages.add(focusInstance);

                                            // Snapshot of each output's value before the run;
                                            // after the run a differing value becomes a new
                                            // change.
                                            Map currentOutputValues = new HashMap();
                                            
                                            // Output nodes are the variable nodes this rule was
                                            // linked to while the network was built.
                                            ListOfObject outputNodes = node.mOutputs;
                                            int outputSize = outputNodes.size();

                                            for (int outIdx = 0; outIdx < outputSize; outIdx++)
                                            {
                                                outputNode = (NetworkNode) outputNodes.valueTable[outIdx];
                                                IVariableDesignation outputVd = (IVariableDesignation) outputNode.getObject();
                    
                                                String outputPropertyRef = outputVd.getPropertyPath();
                                                String outputPropertyRelativeRef = null;
                                                String pageContext = rule.getPageContext();
                                                // Output paths that contain the page context are cut
                                                // to the part after its subscript-free form: with a
                                                // context of .Items() (8 characters), .Items().Total
                                                // becomes .Total, a reference relative to the focus
                                                // page. Other paths are used whole.
                                                if ((pageContext.length() > 0) && (outputPropertyRef.indexOf(pageContext) >= 0))
                                                {
                                                    pageContext = filterSubscripts(pageContext);
                                                    int pcLength = pageContext.length();
                                                    outputPropertyRelativeRef = outputPropertyRef.substring(pcLength);
                                                } else 
                                                {
                                                    outputPropertyRelativeRef = outputPropertyRef;
                                                }
                                                
                                                if (outputPropertyRelativeRef != null) 
                                                {
                                                    // Only present properties of mode 's' are
                                                    // snapshotted by value; anything else records null,
                                                    // so after the run any value found there counts as
                                                    // changed.
                                                    if (focusInstance.containsKey(outputPropertyRelativeRef) && focusInstance.getMode(outputPropertyRelativeRef) == 's')
                                                    {
                                                        String outputPropertyValue = focusInstance.getString(outputPropertyRelativeRef);
                                                        currentOutputValues.put(outputVd, outputPropertyValue);
                                                    }
                                                    else
                                                    {
                                                        currentOutputValues.put(outputVd, null);
                                                    }
                                                } 
                                            }

                                            // Filled only for flavor 5, with the changes that land
                                            // on this focus page; used after the run to copy
                                            // changed values.
                                            HashSet changesOnTriggerFocusInstance = null;

                                            // Stays true until runActivity is about to be called,
                                            // because runActivity pops the context itself; the
                                            // finally block then pops only when no activity ran,
                                            // as when the When condition is false and there is no
                                            // else activity.
                                            boolean bPopContext = true;
                                                            
                                            // Each page run gets its own context carrying the rule
                                            // key.
                                            ClipboardPage declarativeContext =
                                                ((PRThreadImpl) mTools.getThread()).getDeclarativeContext().newContext();
                                            try
                                            {
                                                declarativeContext.putString("pyDeclarativeRuleKey", rule.getRuleKey());

                                                // Flavors 4 and 5 receive the list of changed
                                                // properties on their context page.
                                                if (flavor == 5 ||
                                                    flavor == 4)
                                                {
                                                    if (flavor == 5)
                                                    {
                                                        changesOnTriggerFocusInstance = new HashSet();
                                                    }

                                                    // Reassigned to the same rule's inputs, so the
                                                    // bounds of the enclosing input loop are unchanged.
                                                    inputNodes = node.mInputs;
                                                    inputSize = inputNodes.size();
                                                    if (inputSize > 0)
                                                    {
                                                        List changedPropList = new ArrayList();
                                                        // Scans every change on every input, not only the
                                                        // current one, so the list covers all changes that
                                                        // fall on this focus page.
                                                        for (int inputNodeIdx = 0; inputNodeIdx < inputSize; inputNodeIdx++)
                                                        {
                                                            NetworkNode anInputNode = (NetworkNode) inputNodes.valueTable[inputNodeIdx];

                                                            ListOfObject inputChanges = anInputNode.mChanges;
                                                            int inChangesSize = inputChanges.size();
                                                            for (int changesIdx = 0; changesIdx < inChangesSize; changesIdx++)
                                                            {
                                                                VariableChange anInputChange = (VariableChange) inputChanges.valueTable[changesIdx];

                                                                ClipboardPage thisChangeFocusPage = null;

                                                                // Each change's focus page is found the same way as
                                                                // in cases 2 and 3 above; changes whose focus page
                                                                // is another page are dropped by the identity test
                                                                // below.
                                                                if (!anInputChange.getPropertyPath().equals(rule.getPageContext()))
                                                                {
                                                                    thisChangeFocusPage = anInputChange.getLeafPage(rule.getPageContext());
                                                                }
                                                                else
                                                                {
                                                                    ClipboardProperty changedProp = anInputChange.getProperty();
                                                                    if (changedProp.isPage() && !changedProp.isGroup() && !changedProp.isList())
                                                                    {
                                                                        thisChangeFocusPage = changedProp.getPageValue();
                                                                    }
                                                                }

                                                                // Identity comparison: only changes on this very
                                                                // page object count.
                                                                if (focusInstance == thisChangeFocusPage)
                                                                {
                                                                    if (flavor == 5)
                                                                    {
                                                                        changesOnTriggerFocusInstance.add(anInputChange);
                                                                    }

                                                                    String reference;

                                                                    ClipboardProperty changedProp = anInputChange.getProperty();

                                                                    // An unattached property gives a reference of '.'
                                                                    // plus its name; an attached one is made relative to
                                                                    // the focus page.
                                                                    if (((ClipboardObject)changedProp).getParent() == null)
                                                                    {
                                                                        StringBuffer buff = StringBufferFactory.acquire(256);
                                                                        buff.append('.').append(changedProp.getName());

                                                                        reference = StringBufferFactory.exchangeForString(buff);
                                                                    }
                                                                    else
                                                                    {
                                                                        reference = ((ClipboardPropertyAPI)changedProp).getReference(focusInstance);
                                                                    }

                                                                    // An empty relative reference cannot name the
                                                                    // property on the focus page, so processing stops
                                                                    // with the property's absolute reference in the
                                                                    // message.
                                                                    if (reference.length() == 0)
                                                                    {
                                                                        // We won't continue to execute, but at least we'll be able to
                                                                        // log what's going wrong
                                                                        throw new InvalidParameterException("Reference '"+changedProp.getReference()+"' in dependency network does not exist on instance page.");
                                                                    }

                                                                    PropertyReference propRef =
                                                                        PropertyReferencePool.get(reference);

                                                                    // We need to first do a check to see if what changed is
                                                                    // the same property or a prefix of any property have already
                                                                    // been touched.  This could happen in the case of array
                                                                    // properties whose pieces change singly.

                                                                    boolean addThisRef = true;
                                                                    // Keeps only the most specific references: an equal
                                                                    // one is a duplicate, a new one that prefixes an
                                                                    // existing longer entry is dropped, and an existing
                                                                    // entry that prefixes the new one is removed. With
                                                                    // .Items(1) listed, adding .Items(1).Price removes
                                                                    // .Items(1) and adds .Items(1).Price; adding
                                                                    // .Items(1) afterwards is then dropped.
                                                                    for (int index = 0; index < changedPropList.size(); index++)
                                                                    {
                                                                        PropertyReference testRef = (PropertyReference) changedPropList.get(index);

                                                                        if (testRef.equals(propRef))
                                                                        {
                                                                            addThisRef = false; // Duplicate
                                                                            break;
                                                                        }
                                                                        else if (testRef.size() > propRef.size())
                                                                        {
                                                                            if (testRef.startsWith(propRef))
                                                                            {
                                                                                addThisRef = false; // prefix
                                                                                break;
                                                                            }
                                                                        }
                                                                        else if (testRef.size() < propRef.size())
                                                                        {
                                                                            if (propRef.startsWith(testRef))
                                                                            {
                                                                                changedPropList.remove(index);
                                                                                // Steps back after the removal so the element
                                                                                // shifted into this slot is still checked.
                                                                                index--;
                                                                            }
                                                                        }
                                                                    }

                                                                    // Equal-length references that differ are both kept.
                                                                    if (addThisRef)
                                                                    {
                                                                        changedPropList.add(propRef);
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // Every remaining reference is added to
                                                        // pyChangedProperties on the rule's context as text.
                                                        ClipboardProperty listProp = declarativeContext.getProperty("pyChangedProperties");
                                                        for (int index = 0; index < changedPropList.size(); index++)
                                                        {
                                                            PropertyReference ref = (PropertyReference) changedPropList.get(index);
                                                            //The list is never pages, so we don't need to create one here
                                                            listProp.add(ref.toString());
                                                        }
                                                    }
                                                }

                                                if (oLog.isDebugEnabled())
                                                {
                                                    oLog.debug("Forward Chain - Check When field.");
                                                }
                                                // The formula index goes to runActivity as the row
                                                // index for both the else activity and the main
                                                // activity.
                                                int rowIndex = rule.getFormulaIndex();

                                                if (flavor == 5 ||
                                                    flavor == 4)
                                                {
                                                    // A When condition applies only to flavors 4 and 5;
                                                    // null keys mean no condition, and evaluateWhen also
                                                    // treats empty keys as true.
                                                    StringMap whenRuleKeys = rule.getWhenRuleKeys();
                                                    if (whenRuleKeys != null)
                                                    {
                                                        ClipboardPage topLevelPage = focusInstance;
                                                        // Flavor 5 evaluates the When against the focus
                                                        // page's top-level page, flavor 4 against the focus
                                                        // page itself.
                                                        if (flavor == 5)
                                                        {
                                                            topLevelPage = ((ClipboardPageAPI) focusInstance).getTopLevelPage("Code-");
                                                        }

                                                        // evaluateWhen pushes and pops its own context, so
                                                        // the rule context pushed above is current again
                                                        // afterwards.
                                                        boolean result = evaluateWhen(mTools, whenRuleKeys, topLevelPage, flavor);
                                                        if (!result)
                                                        {
                                                            if (oLog.isDebugEnabled())
                                                            {
                                                                oLog.debug("Forward Chain - When returned false.");
                                                            }

                                                            // Run the rule's else activity, if it has one
                                                            if (flavor == 4) {
                                                                // Only flavor 4 has an else activity; for flavor 5 a
                                                                // false When simply skips the page.
                                                                StringMap elseActivityKeys = rule.getElseActivityKeys();
                                                                if (elseActivityKeys != null && elseActivityKeys.size() > 0)
                                                                {
                                                                    if (oLog.isDebugEnabled())
                                                                    {
                                                                        oLog.debug("Forward Chain - Running \"else\" activity defined for this rule.");
                                                                    }

                                                                    StringMap elseActivityParams = rule.getElseActivityParams();
                                                                    ParameterPage paramPage = null;
                                                                    // Else parameters are copied into a new parameter
                                                                    // page only when there are any; otherwise the
                                                                    // activity gets null.
                                                                    if (elseActivityParams != null && elseActivityParams.size() > 0)
                                                                    {
                                                                        paramPage = new ParameterPage();
                                                                        paramPage.putAll(elseActivityParams);
                                                                    }

                                                                    // Cleared before the call because runActivity pops
                                                                    // the rule context, even when it throws.
                                                                    bPopContext = false;
                                                                    runActivity(elseActivityKeys,
                                                                                paramPage,
                                                                                focusInstance,
                                                                                rule.getEvaluationMethod(),
                                                                                flavor,
                                                                                mTools,
                                                                                rowIndex);
                                                                }
                                                            }

                                                            // continue skips the main activity, the output
                                                            // comparison and the flavor 5 copy for this page;
                                                            // the finally block still runs.
                                                            continue;// Don't run rules if pyEvaluationResult is false
                                                        }
                                                    }
                                                }

                                                if (oLog.isDebugEnabled())
                                                {
                                                    oLog.debug("Forward Chain - Executing activity: " + activityKey);
                                                }
                                                StringMap activityParams = rule.getActivityParams();
                                                ParameterPage paramPage = null;
                                                // Rule parameters go into a fresh parameter page for
                                                // each page run, or null when there are none.
                                                if (activityParams != null && activityParams.size() > 0)
                                                {
                                                    paramPage = new ParameterPage();
                                                    paramPage.putAll(activityParams);
                                                }

                                                String sOldValue = null;
                                                // In change-based mode, flavor 1 records the
                                                // target's value before the run so that a real
                                                // change can be detected afterwards.
                                                if (DeclarativeCommon.runChangeBasedImplementation() && rule.getFlavor()==1)
                                                {
                                                    sOldValue = focusInstance.getStringIfPresent(rule.getTargetProperty());       
                                                }
                                                
                                                // Cleared just before the call: from here on
                                                // runActivity owns the pop.
                                                bPopContext = false;
                                                runActivity(rule.getActivityKeys(),
                                                            paramPage,
                                                            focusInstance,
                                                            rule.getEvaluationMethod(),
                                                            flavor,
                                                            mTools,
                                                            rowIndex);
						            			bPopContext = false;
                                                
                                                if (DeclarativeCommon.runChangeBasedImplementation() && rule.getFlavor()==1)
                                                {
                                                    String sNewValue = focusInstance.getStringIfPresent(rule.getTargetProperty());
                                                    // A change means exactly one side is null, or both
                                                    // are non-null and differ; equal values, or two
                                                    // nulls, do nothing. For example, null before and 5
                                                    // after counts as a change.
                                                    if (((sOldValue != null) || (sNewValue != null))
                                                        && ((sOldValue == null) || (sNewValue == null) || !sOldValue.equals(sNewValue)))
                                                    {
                                                        // Iterate through Backchain rules on target property, look for maching
                                                        // VariableChanges queued up, check rule instance type - if backchain
                                                        // (i.e, scope = subsequent FC)
                                                        // then connect it

                                                        ClipboardProperty propChange = focusInstance.getProperty(rule.getTargetProperty()); 
                                                        // Candidates are looked up by the target's class and
                                                        // property name, then each is asked for
                                                        // forward-chaining rules matching the changed
                                                        // reference.
                                                        List lstCandidates = ProcessingSupport.getPropertyCandidates((PRThreadImpl)mTools.getThread(), propChange.getParentPage().getClassName(), propChange.getName());
                                                        // A null candidate list means nothing is wired.
                                                        if (lstCandidates != null)
                                                        {
                                                            for (int i=0; i<lstCandidates.size(); i++)
                                                            {
                                                                AtomicChangeReference acrEntry = (AtomicChangeReference)lstCandidates.get(i);
                                                                if (oLog.isDebugEnabled())
                                                                {
                                                                    oLog.debug("Considering: "+acrEntry);
                                                                }
                                                                
                                                                PropertyReference prChangeRef = PropertyReferencePool.get(propChange.getReference());
                                                                
                                                                // A reference whose first node has a name, such as a
                                                                // page name, loses that node, leaving the path
                                                                // within the page; one starting with an empty node
                                                                // is used as it is.
                                                                if (!prChangeRef.getNodeName(0).equals(""))
                                                                {
                                                                    // Strip the top-level page name from the reference
                                                                    prChangeRef = prChangeRef.subReference(1,prChangeRef.size());
                                                                }
                                                                
                                                                // Matching is done against the top-level page of the
                                                                // changed property.
                                                                List lstMatches = acrEntry.getMatchingForwardChaininingRules((PRThreadImpl)mTools.getThread(), ((ClipboardPropertyAPI)propChange).getTopLevelPage("Code-"), prChangeRef);
                                                                VariableChange vcEntry = null;
                                                                if (lstMatches != null)
                                                                {
                                                                    for (int k=0; k<lstMatches.size(); k++)
                                                                    {
                                                                        DeclarativeRule drMatch = (DeclarativeRule)lstMatches.get(k);
                                                                        if (drMatch != null)
                                                                        {
                                                                            // Only matching rules with scope 1 are wired into
                                                                            // this walk.
                                                                            if (drMatch.getScope() == 1)
                                                                            {
                                                                                // Do connect from new node to this
                                                                                // variableChange
                                                                                // look for ChainingRuleDesignation match in
                                                                                // rest of sorted node list
                                                                            
                                                                                for (int nSubSearchIndex = tempIdx+1; nSubSearchIndex < mTempSortedNodeList.elementSize; nSubSearchIndex++)
                                                                                {
                                                                                    // Searches only the nodes after the current one,
                                                                                    // since earlier ones have already run in this walk.
                                                                                    NetworkNode nnFollows = (NetworkNode) mTempSortedNodeList.valueTable[nSubSearchIndex];
                                                                                    ChainingRuleDesignation crdFollows = (ChainingRuleDesignation)nnFollows.getObject();
                                                                                    // A later node whose rule key equals
                                                                                    // drMatch.getInsKey() receives the change.
                                                                                    if (crdFollows.getRuleKey().equals(drMatch.getInsKey()))
                                                                                    {
                                                                                        if (oLog.isDebugEnabled())
                                                                                        {
                                                                                            oLog.debug("Target property: "+crdFollows.getTargetProperty()+", matches: "+drMatch.getInsKey());
                                                                                        }
                                                                                        // One VariableChange is built per candidate and
                                                                                        // shared by every node that receives it.
                                                                                        if (vcEntry == null)
                                                                                        {
                                                                                            vcEntry = new VariableChange(acrEntry, drMatch, propChange, prChangeRef, propChange.getParentPage(), null);
                                                                    // Flagged as output, like the changes built from
                                                                    // rule outputs below.
                                                                    vcEntry.setIsOutput(true);
                                                                                        }
                                                                                        
                                                                                        // Each receiving node gets its own input node
                                                                                        // holding the change, so the walk finds the change
                                                                                        // when it reaches that node.
                                                                                        IVariableDesignation ivdJunk = DummyVariableDesignation.getInstance();
                                                                                        NetworkNode nnInput = NetworkNodeFactory.acquire(ivdJunk, (byte) 1);
                                                                                        nnInput.addChange(vcEntry);
                                                                                        // Adds the new input node to the later rule node's
                                                                                        // inputs, which its input loop reads when the walk
                                                                                        // reaches it.
                                                                                        nnFollows.addInputNode(nnInput);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                            finally
                                            {
                                                // Pops the context only when no runActivity call
                                                // took ownership of it.
                                                if (bPopContext)
                                                {
                                                    ((PRThreadImpl) mTools.getThread()).getDeclarativeContext().popContext();
                                                }
                                            }
                            
                                            // Compares each snapshotted output with its value
                                            // after the run; the relative reference is recomputed
                                            // the same way as for the snapshot.
                                            Iterator outputValueIter = currentOutputValues.keySet().iterator();
                                            while (outputValueIter.hasNext())
                                            {
                                                IVariableDesignation outputVd = (IVariableDesignation) outputValueIter.next();
                                                String outputPropertyRef = outputVd.getPropertyPath();
                                                String outputPropertyRelativeRef = null;
                                                String pageContext = rule.getPageContext();
                                                if ((pageContext.length() > 0) && (outputPropertyRef.indexOf(pageContext) >= 0))
                                                {
                                                    pageContext = filterSubscripts(pageContext);
                                                    int pcLength = pageContext.length();
                                                    outputPropertyRelativeRef = outputPropertyRef.substring(pcLength);
                                                } else 
                                                {
                                                    outputPropertyRelativeRef = outputPropertyRef;
                                                }
                                                
                                                if (outputPropertyRelativeRef != null)
                                                {
                                                    ClipboardProperty outputProperty = focusInstance.getIfPresent(outputPropertyRelativeRef);
                                                    // An output the run removed or never created
                                                    // produces no change.
                                                    if (outputProperty != null)
                                                    {
                                                        String oldValue = (String) currentOutputValues.get(outputVd);
                                                        String currentValue = outputProperty.getStringValue();

                                                        // A null snapshot never equals the current value, so
                                                        // an output with no earlier string value always
                                                        // propagates.
                                                        if (!currentValue.equals(oldValue))
                                                        {
                                                            if (oLog.isDebugEnabled())
                                                            {
                                                                oLog.debug("Propagating output change for " + outputVd.getPropertyPath()
                                                                           + " on page " + outputProperty.getParentPage());
                                                            }

                                                            // The new change carries a copy of the output's
                                                            // description and is flagged as output, then is
                                                            // placed on the node for its path; later rule nodes
                                                            // fed by that node pick it up in this same walk.
                                                            VariableDescription vd = new VariableDescription(outputVd);
                                                            VariableChange outputChange = new VariableChange(new VariableDescription(vd), outputProperty, outputProperty.getParentPage(), null);
                                                            outputChange.setIsOutput(true);
                                                            placeVariableChange(outputChange);
                                                        }
                                                    }
                                                }
                                            }

                                            // Flavor 5 copies each changed string input into the
                                            // property the rule maps it to, on that change's leaf
                                            // page for the page context.
                                            if (flavor == 5)
                                            {
                                                for (Iterator changesIter = changesOnTriggerFocusInstance.iterator(); changesIter.hasNext();)
                                                {
                                                    VariableChange varChange = (VariableChange) changesIter.next();
                                                    ClipboardProperty changedProp = varChange.getProperty();
                                                    // Non-string properties are not copied.
                                                    if (!((ClipboardPropertyAPI) changedProp).isString()) {
                                                        continue;
                                                    }
                    
                                                    String propertyCopy = rule.getPropertyCopy(varChange.getPropertyPathReference());

                                                    // An empty mapping means this input has no copy
                                                    // target.
                                                    if (propertyCopy.length() > 0)
                                                    {
                                                        String pc = rule.getPageContext();
                                                        ClipboardPage leafPage = varChange.getLeafPage(pc);
                                                        // No leaf page means there is nowhere to copy to.
                                                        if (leafPage != null)
                                                        {
                                                            ClipboardProperty copyProp = leafPage.getProperty(propertyCopy);
                                                            copyProp.setValue(changedProp.getStringValue());
                                                        }
                                                    }
                                                }
                        
                                            }
                                        }
                                    }
                                }
                            }
                            finally 
                            {
                                // Returns the page list to the pool whether or not the rule run
                                // failed.
                                ListOfObjectFactory.release(pagesToProcess);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the forward network: each distinct changed path with a designation in
     * aDependencyNetwork gets a change tree from addChangeTree, all sharing mTempDependencyNet so
     * that trees which meet reuse nodes; the sorted list is then optimized when the optimizer is
     * enabled.
     */
    private void createTemporaryDependencyNet(Collection changeSet, INetworkContext aDependencyNetwork)
    {
        HashsetOfString changeDesignations = computeChangeDesignations(changeSet);

        // Iterates the hash set's key table directly; empty slots hold null and are skipped.
        for (int i = 0; i < changeDesignations.keyTable.length; i++)
        {
            String varKey = (String) changeDesignations.keyTable[i];
            if (varKey != null)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding change tree for: " + varKey);
                }

                INetworkContext dnSelected = null;
                IVariableDesignation vdCheck = null;
                // Paths without a designation get no tree, and their changes are later dropped by
                // placeVariableChange.
                vdCheck = aDependencyNetwork.getVariableDesignation(varKey);
                if (vdCheck != null)
                {
                    dnSelected = aDependencyNetwork;
                }
                if (dnSelected != null)
                {
                    addChangeTree(varKey, dnSelected);
                }
            }
        }

        // Runs after all trees are added, so the ordering sees every rule reached from the batch.
        optimizeSortedNodeList();

        // Debug dump of the final order; type 1 nodes are variables and the rest are rules.
        if (oLog.isDebugEnabled())
        {
            for (int i = 0; i < mTempSortedNodeList.elementSize; i++)
            {
                NetworkNode sortedNode = (NetworkNode) mTempSortedNodeList.valueTable[i];
                if (sortedNode.getObjectType() == 1)
                {
                    IVariableDesignation varDes = (IVariableDesignation) sortedNode.getObject();
                    oLog.debug("VariableDesignation " + varDes.getPropertyPath());
                }
                else
                {
                    ChainingRuleDesignation ruleDes = (ChainingRuleDesignation) sortedNode.getObject();
                    oLog.debug("ChainingRuleDesignation " + ruleDes.getRuleKey() + "formula index " + ruleDes.getFormulaIndex());
                }
            }
        }

    }
    /** Reorders the rule nodes of the sorted node list so that rules whose
      * inputs may be computed by other rules come after those rules.
      */
    private void optimizeSortedNodeList()
    {
        // With the optimizer off, the strand order built by the change trees is kept, variable
        // nodes included.
        if (!InferenceEngine.isOptimizerEnabled()) {
            return;
        }
    
        // An empty list has nothing to reorder.
        if (mTempSortedNodeList.elementSize == 0) {
            return;
        }

        // llReduced holds rules still waiting for the rules that compute their inputs;
        // looOptimized receives rules in their final order.
        LinkedList llReduced = new LinkedList();
        ListOfObject looOptimized = ListOfObjectFactory.acquire(mTempSortedNodeList.elementSize);
        try
        {
                for(int i=0; i<mTempSortedNodeList.elementSize; i++)
                {
                    // SortedNodeList that gets generated has priority placement near top- so 0 has priority
                    // over 5

                    NetworkNode originalNode = (NetworkNode)mTempSortedNodeList.valueTable[i];
                    // Only rule nodes are carried over, so after optimization the sorted list
                    // contains no variable nodes and each rule key at most once.
                    if (originalNode.getObjectType() == 0)
                    {
                        // Check to see if we've seen this rule key before, if so- skip and go to the next
                        boolean match = false;

                                // Check what forward network we have so far, create a fast optimized list
                        Object[] objReduced = ObjectArrayFactory.acquire(llReduced.size());
                        // A snapshot array of the waiting rules is scanned for a rule with the
                        // same key; it goes back to its pool in the finally below.
                        llReduced.toArray(objReduced);
                        try
                        {
                                for (int fi=0; fi<llReduced.size() && !match; fi++)
                                {
                                    NetworkNode forwardNode = (NetworkNode)objReduced[fi];
                                    if (originalNode.getKey().equals(forwardNode.getKey()))
                                    {
                                        match = true;
                                    }
                                }
                        } finally
                        {
                            ObjectArrayFactory.release(objReduced) ;
                        } // Try/finally on objReduced

                                // Then the already ordered rules are scanned, so a rule reached
                                // through several strands keeps only its first position.
                                for (int fi=0; fi<looOptimized.elementSize && !match; fi++)
                                {
                                    NetworkNode forwardNode = (NetworkNode)looOptimized.valueTable[fi];
                                    if (originalNode.getKey().equals(forwardNode.getKey()))
                                    {
                                        match = true;
                                    }
                                }

                        if (!match)
                        {
                            // See if it's a candidate for initial insert by inspecting inputs - does it have none?
                            // Any non-computed?
                            ChainingRuleDesignation crdRef = (ChainingRuleDesignation)originalNode.getObject();
                            ListOfObject looInputs = crdRef.getInputVariables();
                            // A rule with no inputs, or whose inputs no rule computes, can run
                            // first; any input computed by some rule sends it to the waiting list.
                            if (looInputs.size() == 0)
                            {
                                looOptimized.add(originalNode);
                            } else
                            {
                                boolean bInputMayBeImpactedByRules = false;
                                for (int j=0; j<looInputs.size() && !bInputMayBeImpactedByRules; j++)
                                {
                                    IVariableDesignation vdRef = (IVariableDesignation)looInputs.get(j);
                                    if ((vdRef != null) && (vdRef.getRulesThatCompute().size() != 0))
                                    {
                                        bInputMayBeImpactedByRules = true;
                                    }
                                }
                                
                                if (bInputMayBeImpactedByRules)
                                {
                                    // It must go into a reduced collection for processing - "Growing picket fence"
                                    llReduced.addLast(originalNode);
                                } else
                                {
                                    // Input won't be changed - just adopt it into the optimized collection, it's leaf-nodish
                                    looOptimized.add(originalNode);
                                }
                            }
                        }
                    } // Originalnode is a chaining rule starting point
                }

                // Repeated passes move a waiting rule to the ordered list once each of its
                // rule-computed inputs appears as an input or output of some already ordered rule.
                // For example, if R1 reads A, which R2 computes, and R2 reads only plain values,
                // R2 is ordered in the first pass and R1 in the loop, giving R2, R1.
                if (llReduced.size() != 0)
                {
                                int nStartingSize = 0;
                                int nEndingSize = 0;
                                do 
                                {
                                    

                                    // Size at the start of the pass; a pass that moves nothing
                                    // leaves it unchanged and ends the loop.
                                    nStartingSize = llReduced.size();

                                    // Each waiting rule is taken once per pass; rules put back
                                    // land at the end and are seen in the next pass.
                                    int nIterSize = llReduced.size();
                                    for (int j = 0; j < nIterSize; j++)
                                    {
                                        // Copy the elements from the reduced list into the main
                                        // list one at a time
                                        NetworkNode nnEntry = (NetworkNode) llReduced.removeFirst();
                                        ChainingRuleDesignation crdRef = (ChainingRuleDesignation) nnEntry.getObject();
                                        
                                        // Collect the inputs of this rule that other rules compute
                                        
                                        ListOfObject looCandidateInputs = crdRef.getInputVariables();
                                        ArrayList alInputs = new ArrayList(looCandidateInputs.size()); 
                                        for (int k = 0; k < looCandidateInputs.size(); k++)
                                        {
                                            IVariableDesignation vdRequiredInput = (IVariableDesignation) looCandidateInputs.get(k);
                                            // Only inputs that some rule computes are
                                            // dependencies; plain inputs never hold a rule back.
                                            if (vdRequiredInput.getRulesThatCompute().size() != 0)
                                            {
                                                alInputs.add(vdRequiredInput.getPropertyPath());
                                            }
                                        }
                                        
                                        // Stops scanning as soon as no dependency is left.
                                        for (int k = 0; k < looOptimized.size() && alInputs.size() != 0; k++)
                                        {
                                            NetworkNode nnOptimizedEntry = (NetworkNode) looOptimized.get(k);
                                            ChainingRuleDesignation crdOptimizedEntry = 
                                                (ChainingRuleDesignation) nnOptimizedEntry.getObject();
                                            ListOfObject looOptimizedEntryInputs = crdOptimizedEntry.getInputVariables();
                        
                                            for (int m = 0; m < looOptimizedEntryInputs.size() && alInputs.size() != 0; m++)
                                            {
                                                String sInputCheck =
                                                    ((IVariableDesignation) looOptimizedEntryInputs.get(m)).getPropertyPath();
                                                // Inputs are matched by property path text; each
                                                // match removes one entry.
                                                int nFoundAtIndex = alInputs.indexOf(sInputCheck);
                                                if (nFoundAtIndex != -1)
                                                {
                                                    alInputs.remove(nFoundAtIndex);
                                                }
                                            }
                                            
                                            ListOfObject looOptimizedEntryOutputs = crdOptimizedEntry.getOutputVariables();
                                            
                                            for (int m = 0; m < looOptimizedEntryOutputs.size() && alInputs.size() != 0; m++)
                                            {
                                                String sInputCheck =
                                                    ((IVariableDesignation) looOptimizedEntryOutputs.get(m)).getPropertyPath();
                                                int nFoundAtIndex = alInputs.indexOf(sInputCheck);
                                                if (nFoundAtIndex != -1)
                                                {
                                                    alInputs.remove(nFoundAtIndex);
                                                }
                                            }
                                        }
                                                                
                                        // No dependency left unmatched, so the rule can take its
                                        // place after the rules it waited for.
                                        if (alInputs.size() == 0)
                                        {
                                            // We could process this row - it has no outstanding computational
                                            // dependencies, therefore it's ready to go!
                                            looOptimized.add(nnEntry);
                                        } else
                                        {
                                            // This row isn't ready to go yet - 
                                            // put it back on the end of the list for circular processing
                                            llReduced.addLast(nnEntry);
                                        }
                                    }
                                    
                                    // Loop ends when nothing waits or a whole pass moved nothing.
                                    nEndingSize = llReduced.size();
                                } while ((nEndingSize != 0) && (nStartingSize != nEndingSize));
                                
                                // Rules still waiting after a pass without progress depend on each
                                // other; they are appended in their current order so none is lost.
                                if ((nEndingSize != 0) && (nStartingSize == nEndingSize))
                                {
                                    // There's a cycle in the graph that doesn't resolve - we'll flush 
                    // the rest of the elements out into looOptimized since we're stuck in a loop of some
                                   // sort.
                                   
                                    while (llReduced.size() != 0)
                                    {
                                        looOptimized.add(llReduced.removeFirst());
                                    }
                                }
                            }

                            // Copy the optimized order back into the sorted node list (same instance)
                    mTempSortedNodeList.clear();
                    // The ordered rules replace the list's contents in place, so any holder of the
                    // list object sees the new order.
                    mTempSortedNodeList.addAll(looOptimized);
                            
        } finally 
        {
                    // looOptimized is released only after its contents were copied into the sorted
                    // list.
                    ListOfObjectFactory.release(looOptimized);
                }
    }

	/**
	 * Empties the sorted list, then returns the nodes found in the table to NetworkNodeFactory and
	 * empties the table, leaving both ready for the next evaluation on this instance.
	 */
	private void clearTemporaryDependencyNet()
    {
        mTempSortedNodeList.clear();

        // Scans value slots 0 to size()-1 and skips null slots.
        for (int i = 0; i < mTempDependencyNet.size(); i++)
        {
            NetworkNode nn = (NetworkNode) mTempDependencyNet.valueTable[i];
            if (nn != null)
            {
                NetworkNodeFactory.release(nn);
            }
            nn = null;
        }
        // Emptied after the release loop, since the loop reads its value slots.
        mTempDependencyNet.clear();
    }

	/**
	 * Starts a forward tree from one changed path with an empty strand; the strand is a pooled
	 * list returned in finally, while the nodes it held stay in the temporary network.
	 */
	void addChangeTree(String varKey, INetworkContext aDependencyNetwork)
    {
        ListOfObject nodeStrand = ListOfObjectFactory.acquire(37);
        try
        {
            IVariableDesignation vdesigMatch = aDependencyNetwork.getVariableDesignation(varKey);
            if (vdesigMatch != null)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Adding change tree variable for: " + varKey);
                }
                // Root call: there is no previous node, so the variable gets no input link.
                addChangeTreeVariable(vdesigMatch, nodeStrand, null);
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Variable designation not found for: " + varKey);
                }
            }
        }
        finally
        {
            ListOfObjectFactory.release(nodeStrand);
        }

    }

	/**
	 * Depth-first forward walk from a variable through the rules that use it and on to their
	 * outputs. nodeStrand holds the path from the changed root to the current node; at a leaf, or
	 * at a variable already placed in the sorted list, the whole path is copied into the list, so
	 * upstream nodes end up before downstream ones. The variable is taken off the strand on return
	 * so sibling branches start from its parent.
	 */
	private void addChangeTreeVariable(IVariableDesignation varDes, ListOfObject nodeStrand,
        NetworkNode aLastNode)
    {
        String varKey = varDes.getPropertyPath();
        if (oLog.isDebugEnabled())
        {
            oLog.debug("addChangeTreeVariable(): " + varKey);
        }

        // A variable already in the sorted list ends the walk: the current path is inserted just
        // before it, keeping it after everything that leads to it.
        if (mTempDependencyNet.containsKey(varKey))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Temp dep net contains key: " + varKey);
            }

            NetworkNode varNode = (NetworkNode) mTempDependencyNet.get(varKey);
            int varIndex = mTempSortedNodeList.indexOf(varNode);

            if (varIndex >= 0)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug(nodeStrand.size() + " addChangeTreeVariable(): Already existed in list, inserting at " + varIndex);
                }

                if (oLog.isDebugEnabled()) 
                { 
                    oLog.debug("adding all elements in nodestrand");
                }
                
                // Example: with the list [V, R2] and the strand [C, R1], inserting at V's index 0
                // gives [C, R1, V, R2].
                mTempSortedNodeList.addAll(varIndex, nodeStrand);
                return;
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Variable node not found in temp sorted node list");
                }
            }
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("addChangeTreeVariable(): Creating new node for: " + varKey);
        }

        // Otherwise a new node is made; a key present in the table but missing from the list is
        // overwritten by the new node.
        NetworkNode varNode = NetworkNodeFactory.acquire(varDes, (byte) 1);

        mTempDependencyNet.put(varKey, varNode);

        if (aLastNode != null)
        {
            // Forward linking: the rule producing this variable lists it as an output and the
            // variable lists the rule as its input.
            aLastNode.addOutputNode(varNode);
            varNode.addInputNode(aLastNode);
        }

        nodeStrand.add(varNode);

        // The rules that read this variable are the next steps of the forward walk.
        ListOfObject rulesThatUse = varDes.getRulesThatUse();

        if (rulesThatUse.size() > 0)
        {
            for (int i = 0; i < rulesThatUse.elementSize; i++)
            {
                ChainingRuleDesignation ruleDes = (ChainingRuleDesignation) rulesThatUse.valueTable[i];

                String currentRuleKey = ruleDes.getKey();
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("addChangeTreeVariable(): Current rule: " + currentRuleKey);
                }

                // Loop check, run only below the root: the rule about to be entered is compared
                // with the rule that produced this variable and, when they differ and the strand
                // is long enough, with the node at index size-4. With the strand C, R1, V1, R2,
                // V2, that index holds R1.
                if (aLastNode != null)
                {
                    NetworkNode lastNode = aLastNode;

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("addChangeTreeVariable(): Checking for loops");
                    }

                    Object lastObject = lastNode.getObject();
                    if (lastObject instanceof ChainingRuleDesignation)
                    {
                        ChainingRuleDesignation lastRule = (ChainingRuleDesignation) lastObject;

                        String lastRuleKey = lastRule.getKey();
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("addChangeTreeVariable(): Last rule: " + lastRuleKey);
                        }

                        if (!lastRuleKey.equals(currentRuleKey) && nodeStrand.size() > 3)
                        {
                            lastNode = (NetworkNode) nodeStrand.get(nodeStrand.size() - 4);

                            lastObject = lastNode.getObject();
                            if (lastObject instanceof ChainingRuleDesignation)
                            {
                                lastRule = (ChainingRuleDesignation) lastObject;

                                lastRuleKey = lastRule.getKey();
                                if (oLog.isDebugEnabled())
                                {
                                    oLog.debug("addChangeTreeVariable(): Second to last rule: " + lastRuleKey);
                                }
                            }
                        }

                        if (lastRuleKey.equals(currentRuleKey))
                        {
                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("addChangeTreeVariable(): Rule match found, checking variable inputs");
                            }

                            ListOfObject inputNodes = lastNode.mInputs;
                            int inputSize = inputNodes.size();

                            for (int inputIdx = 0; inputIdx < inputSize; inputIdx++)
                            {
                                NetworkNode inputNode = (NetworkNode) inputNodes.valueTable[inputIdx];
                                Object inputObject = inputNode.getObject();
                                if (inputObject instanceof IVariableDesignation)
                                {
                                    IVariableDesignation inputVar = (IVariableDesignation) inputObject;

                                    if (oLog.isDebugEnabled())
                                    {
                                        oLog.debug("addChangeTreeVariable(): Found input variable: " + inputVar.getPropertyPath());
                                    }

                                    // If the matched rule already takes this same variable (same
                                    // path and class) as input, entering the rule again would
                                    // loop; for chainable variables this raises
                                    // Declarative-CircularReference after writing the rule message
                                    // to .pxMethodStatus on the thread page.
                                    if (inputVar.getPropertyPath().equals(varDes.getPropertyPath()) &&
                                        inputVar.getClassName().equals(varDes.getClassName()))
                                    {
                                        boolean isCircular = isChainable(varDes);
                                        if (isCircular)
                                        {
                                            PRRuntimeError prre =
                                                new PRRuntimeError("Declarative-CircularReference", ruleDes.getRuleKey() + "\t" + varDes.getPropertyPath());
                                            // The message is looked up before throwing so that the
                                            // thread page shows the reason even if the error is
                                            // caught further up.
                                            String message = ProcessingStatusImpl.getRuleMessage("Declarative-CircularReference\t" + ruleDes.getRuleKey() + "\t" + varDes.getPropertyPath(), mTools.getDatabase());
                                            mTools.getThread().getThreadPage().getProperty(".pxMethodStatus").setValue(message);

                                            throw prre;
               	
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Each rule using the variable is explored in turn on the same strand object, so
                // each branch must leave the strand as it found it.
                addChangeTreeRule(ruleDes, nodeStrand, varNode);
            }
        }
        else
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("addChangeTreeVariable(): Reached leaf for: " + varKey);
            }

            // Leaf variable: no rule uses it, so the path ending here is appended to the end of
            // the list.
            mTempSortedNodeList.addAll(nodeStrand);
        }

        // Pops this variable so the strand again ends at its parent.
        nodeStrand.remove(varNode);
    }

    /**
     * Returns false for property modes 'S', 'L' and 'G' and true for all others; false both
     * suppresses the circular-reference error and keeps addChangeTreeRule from following such
     * outputs.
     */
    private boolean isChainable(IVariableDesignation aVarDes)
    {
        boolean isChainable = true;
        char mode = aVarDes.getPropertyMode();
        if (mode == 'S' || mode == 'L' || mode == 'G')
        {
            isChainable = false;
        }
        return(isChainable);
    }

	/**
	 * Forward step from a variable into a rule and on to the rule's chainable outputs. A rule
	 * already in the sorted list is linked to the variable and the path is inserted before it; a
	 * new rule gets a node and the walk continues through its outputs.
	 */
	private void addChangeTreeRule(ChainingRuleDesignation ruleDes, ListOfObject nodeStrand,
        NetworkNode lastNode)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("addChangeTreeRule(): " + ruleDes.getKey());
        }

        String chainingRuleKey = ruleDes.getKey();

        // Rule nodes are keyed by getKey(), so a rule reached through several inputs shares one
        // node.
        NetworkNode ruleNode = (NetworkNode) mTempDependencyNet.get(chainingRuleKey);

        if (ruleNode != null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("addChangeTreeRule(): Rule already exists: " + ruleDes.getKey());
            }

            int ruleIndex = mTempSortedNodeList.indexOf(ruleNode);
            if (ruleIndex >= 0)
            {
                // Links the existing rule to this new input so its input loop sees the changes
                // placed there.
                if (lastNode != null)
                {
                    lastNode.addOutputNode(ruleNode);
                    ruleNode.addInputNode(lastNode);
                }

                if (oLog.isDebugEnabled())
                {
                    oLog.debug("addChangeTreeRule(): Inserting into list @ " + ruleIndex + ", after "
                               + ((NetworkNode) mTempSortedNodeList.get(ruleIndex)).getKey());

                } 

                // The path goes in front of the existing rule node, so the rule stays after all of
                // its producers.
                mTempSortedNodeList.addAll(ruleIndex, nodeStrand);
                return;
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Rule node not found in temp sorted node list");
                }
            }
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("addChangeTreeRule(): Creating new node for this rule.");
        }

        // Type 0 marks the node as a rule node.
        ruleNode = NetworkNodeFactory.acquire(ruleDes, (byte) 0);

        mTempDependencyNet.put(chainingRuleKey, ruleNode);

        if (lastNode != null)
        {
            lastNode.addOutputNode(ruleNode);
            ruleNode.addInputNode(lastNode);
        }

        // Pushed so every path below this rule starts with it.
        nodeStrand.add(ruleNode);

        ListOfObject outputVariables = ruleDes.getOutputVariables();

        if (outputVariables.size() > 0)
        {
            for (int i = 0; i < outputVariables.elementSize; i++)
            {
                IVariableDesignation varDes = (IVariableDesignation) outputVariables.valueTable[i];
                // Only chainable outputs are followed.
                if (isChainable(varDes))
                {
                    addChangeTreeVariable(varDes, nodeStrand, ruleNode);
                }
            }
        }
        else
        {
            // A flavor 1 rule with no output variables is rejected outright; other flavors end the
            // path here and append it.
            if (ruleDes.getFlavor() == 1)
            throw new InvalidParameterException(ruleDes.getRuleKey(),  
                                                            "ChainingEngine",
                                                            "addChangeTreeRule()", "Expression must have output");

            if (oLog.isDebugEnabled())
            {
                oLog.debug("addChangeTreeRule(): Reached leaf for: " + chainingRuleKey);
            }

            mTempSortedNodeList.addAll(nodeStrand);
        }

        // Pops the rule node, restoring the strand for the caller's next branch.
        nodeStrand.remove(ruleNode);
    }

    /**
     * Backward network build for a goal: the goal reference is reduced to designation form, looked
     * up in mDependencyNet, and expanded toward its inputs by insertGoalTreeVariable. A goal with
     * no designation logs a trace event when tracing is on for the expressions event type and the
     * rule set, then fails as indeterminate.
     */
    private void deriveTemporaryDependencyNetwork(String aReference)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("deriveTemporaryDependencyNetwork(): " + aReference);
        }

        // Designations are keyed without the top-level page name and with subscripts reduced to
        // ().
        String filteredName = filterAbsolutePropertyReference(mTopLevelPage, aReference);
        IVariableDesignation varDes = mDependencyNet.getVariableDesignation(filteredName);
        if (varDes == null)
        {
            String type = RuleDeclareUtil.eventType( "Rule-Declare-Expressions" );
            String ruleSet = ((Executable)mTools).getActivityRuleSet();

            PegaAPI pega = (PegaAPI)mTools;
            if ( pega.isTraceEnabled( type, ruleSet ) )
            {

                pega.logTraceEvent(
                      type,
                      InferenceEngine.getFlavorName(1),
                      null,
                      ruleSet,
                      StringUtils.concat( 0,
                      "No R-D-Expressions instances found for ", filteredName ),
                      "Backward Chaining",
                      false,
                      pega.getPrimaryPage(),
                      null,
                      null);
            }

            // Thrown before any node is created, so there is nothing to release.
            throw new IndeterminateGoalException(mTopLevelPage, filteredName, "no declarative rules found to compute goal property");
        }
        
        // Pooled strand for the walk; the nodes it held stay in the temporary network after
        // release.
        ListOfObject loo = ListOfObjectFactory.acquire(37);
        try
        {
            // Root call with an empty strand and no previous node.
            insertGoalTreeVariable(varDes, loo, null);
        }
        finally
        {
            ListOfObjectFactory.release(loo);
        }
    }

    /**
     * Removes the top-level page's reference from the front of an absolute reference; a reference
     * that does not start with it is returned unchanged. For example, a top-level page MyPage and
     * the reference MyPage.Total give .Total.
     */
    private static String getRelativePropertyReference(ClipboardPage aTopLevelPage, String aAbsoluteReference)
    {
        String topLevelPageReference = aTopLevelPage.getReference();

        if (aAbsoluteReference.startsWith(topLevelPageReference))
        {
            return (aAbsoluteReference.substring(topLevelPageReference.length()));
        }

        return (aAbsoluteReference);
    }

        /**
         * Turns an absolute reference into the subscript-free key form used by designations: the
         * top-level page is removed, every non-empty subscript becomes (), and nodes are joined by
         * dots. If parsing .Items(3).Total yields an empty first node, Items(3) and Total, the
         * result is .Items().Total.
         */
        public static String filterAbsolutePropertyReference(ClipboardPage aTopLevelPage, String aAbsoluteReference)
    {
        String reference = getRelativePropertyReference(aTopLevelPage, aAbsoluteReference);
        PropertyReference br = PropertyReferencePool.get(reference, true);

        // Pooled buffer, returned below once its text has been taken.
        StringBuffer filteredName = StringBufferFactory.acquire(reference.length());
        for (int i = 0; i < br.size(); i++)
        {
            String name = br.getNodeName(i);
            Object subscript = br.getSubscript(i);

            // An empty first node stands for the leading dot and adds no separator of its own.
            if ((i == 0) && (name.length() == 0))
            {
                filteredName.append('.');
            }
            else
            {
                filteredName.append(name);
    
                if (subscript != null)
                {
                    // Subscripts of other types, and empty ones, add no ().
                    String subscriptValue = "";
                    if (subscript instanceof String)
                    {
                        subscriptValue = (String) subscript;
                    }
                    else if (subscript instanceof Integer)
                    {
                        subscriptValue = ((Integer) subscript).toString();
                    }

                    if (subscriptValue.length() > 0)
                    {
                        filteredName.append("()");
                    }
                }

                // A dot follows every node but the last.
                if (i < br.size()-1)
                {
                    filteredName.append('.');
                }
            }
        }

        // The text is taken before the buffer goes back to the pool.
        String value = filteredName.substring(0, filteredName.length());
        StringBufferFactory.release(filteredName);

        return value;
    }

	/**
	 * Depth-first backward walk from a variable through the rules that compute it and on to their
	 * inputs. New nodes go to the front of aNodeStrand, so the strand runs from inputs to the
	 * goal; at a leaf or an already placed node the strand is inserted into the sorted list and
	 * then cleared, so later branches add only their own new nodes. Links point the other way from
	 * the forward build: the variable is an input of the rule above it.
	 */
	private void insertGoalTreeVariable(IVariableDesignation aVarDes, ListOfObject aNodeStrand,
        NetworkNode aLastNode)
    {
        String varKey = aVarDes.getPropertyPath();
        if (oLog.isDebugEnabled())
        {
            oLog.debug("insertGoalTreeVariable(): " + varKey);
        }

        if (mTempDependencyNet.containsKey(varKey))
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("insertGoalTreeVariable(): Temp dep net contains key: " + varKey);
            }

            NetworkNode varNode = (NetworkNode) mTempDependencyNet.get(varKey);
            int varIndex = mTempSortedNodeList.indexOf(varNode);

            // An already placed variable: the strand goes in front of it and is emptied, since its
            // nodes now live in the list.
            if (varIndex >= 0)
            {
                if (oLog.isDebugEnabled()) 
                { 
                    oLog.debug("insertGoalTreeVariable(): adding all elements in nodestrand");
                }

                mTempSortedNodeList.addAll(varIndex, aNodeStrand);
                aNodeStrand.clear();
                return;
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("insertGoalTreeVariable(): Variable node not found in temp sorted node list");
                }
            }
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug("insertGoalTreeVariable(): Creating new node for: " + varKey);
        }

        // Type 1 marks the node as a variable node.
        NetworkNode varNode = NetworkNodeFactory.acquire(aVarDes, (byte) 1);

        mTempDependencyNet.put(varKey, varNode);

        if (aLastNode != null)
        {
            // Backward linking: the rule that consumes this variable gains it as input and the
            // variable lists the rule as output.
            aLastNode.addInputNode(varNode);
            varNode.addOutputNode(aLastNode);
        }

        // Front insertion keeps the strand ordered from inputs toward the goal.
        aNodeStrand.add(0, varNode);

        // The rules that compute this variable are the next steps of the backward walk.
        ListOfObject rulesThatCompute = aVarDes.getRulesThatCompute();

        if (rulesThatCompute.size() > 0)
        {
            for (int i = 0; i < rulesThatCompute.elementSize; i++)
            {
                ChainingRuleDesignation ruleDes = (ChainingRuleDesignation) rulesThatCompute.valueTable[i];

                if (oLog.isDebugEnabled())
                {
                    oLog.debug("insertGoalTreeVariable(): Current rule: " + ((StringMap) ruleDes.getActivityKeys()).toString());
                }

                // Same loop check as the forward build, but against outputs: a matched rule that
                // already outputs this very variable (path and class) means the chain returns to
                // itself, and a chainable variable raises Declarative-CircularReference.
                if (aLastNode != null)
                {
                    NetworkNode lastNode = aLastNode;

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("insertChangeTreeVariable(): Checking for loops");
                    }

                    Object lastObject = lastNode.getObject();
                    if (lastObject instanceof ChainingRuleDesignation)
                    {
                        ChainingRuleDesignation lastRule = (ChainingRuleDesignation) lastObject;

                        String lastRuleKey = lastRule.getKey();
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("insertChangeTreeVariable(): Last rule: " + lastRuleKey);
                        }

                        String currentRuleKey = ruleDes.getKey();
                        // The node at index size-4 is read from the strand as it stands after
                        // front insertion and any earlier clears.
                        if (!lastRuleKey.equals(currentRuleKey) && aNodeStrand.size() > 3)
                        {
                            lastNode = (NetworkNode) aNodeStrand.get(aNodeStrand.size() - 4);
                            lastObject = lastNode.getObject();
                            if (lastObject instanceof ChainingRuleDesignation)
                            {
                                lastRule = (ChainingRuleDesignation) lastObject;
                                lastRuleKey = lastRule.getKey();
                                if (oLog.isDebugEnabled())
                                {
                                    oLog.debug("insertChangeTreeVariable(): Second to last rule: " + lastRuleKey);
                                }
                            }
                        }

                        if (lastRuleKey.equals(currentRuleKey))
                        {
                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug("insertChangeTreeVariable(): Rule match found, checking variable outputs");
                            }

                            ListOfObject outputNodes = lastNode.mOutputs;
                            int outputSize = outputNodes.size();

                            for (int oIdx = 0; oIdx < outputSize; oIdx++)
                            {
                                NetworkNode outputNode = (NetworkNode) outputNodes.valueTable[oIdx];

                                Object outputObject = outputNode.getObject();

                                if (outputObject instanceof IVariableDesignation)
                                {
                                    IVariableDesignation outputVar = (IVariableDesignation) outputObject;

                                    if (oLog.isDebugEnabled())
                                    {
                                        oLog.debug("insertChangeTreeVariable(): Found output variable: " + outputVar.getPropertyPath());
                                    }

                                    if (outputVar.getPropertyPath().equals(aVarDes.getPropertyPath()) &&
                                        outputVar.getClassName().equals(aVarDes.getClassName()))
                                    {
                                        boolean isCircular = isChainable(aVarDes);
                                        if (isCircular)
                                        {
                                            PRRuntimeError prre = new PRRuntimeError("Declarative-CircularReference", ruleDes.getRuleKey() + "\t" + aVarDes.getPropertyPath());
                                            String message = ProcessingStatusImpl.getRuleMessage("Declarative-CircularReference\t" + ruleDes.getRuleKey() + "\t" + aVarDes.getPropertyPath(), mTools.getDatabase());
                                            mTools.getThread().getThreadPage().getProperty(".pxMethodStatus").setValue(message);

                                            throw prre;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Expands this rule toward its own inputs on the shared strand.
                insertGoalTreeRule(ruleDes, aNodeStrand, varNode);
            }
        }
        else
        {
            // No rule computes this variable, so it is a leaf input: the strand is placed at the
            // front of the sorted list, ahead of everything placed before, and cleared.
            mTempSortedNodeList.addAll(0, aNodeStrand);
            aNodeStrand.clear();
        }

        // Removes the node if it is still in the strand; after a clear this does nothing.
        aNodeStrand.remove(varNode);
    }

	/**
	 * Backward step from a variable into a rule that computes it and on to the rule's inputs. A
	 * rule already in the sorted list is linked and the strand is inserted before it; otherwise a
	 * new node is created and each input is expanded, or, for a rule without inputs, the strand is
	 * placed at the front of the list.
	 */
	private void insertGoalTreeRule(ChainingRuleDesignation aRuleDes, ListOfObject aNodeStrand, NetworkNode aLastNode)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("insertGoalTreeRule(): " + aRuleDes.getKey());
        }

        String chainingRuleKey = aRuleDes.getKey();

        NetworkNode ruleNode = (NetworkNode) mTempDependencyNet.get(chainingRuleKey);
        if (ruleNode != null)
        {
            int ruleIndex = mTempSortedNodeList.indexOf(ruleNode);
            if (ruleIndex >= 0)
            {
                if (aLastNode != null)
                {
                    // The existing rule gains the variable as an output, so later loop checks see
                    // it among its outputs.
                    aLastNode.addInputNode(ruleNode);
                    ruleNode.addOutputNode(aLastNode);
                }

                // The strand lands before the existing rule, and is emptied because its nodes are
                // now in the list.
                mTempSortedNodeList.addAll(ruleIndex, aNodeStrand);

                aNodeStrand.clear();
                return;
            }
            else
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("insertGoalTreeRule(): Rule node not found in temp sorted node list");
                }
            }
        }

        // Type 0 marks the node as a rule node.
        ruleNode = NetworkNodeFactory.acquire(aRuleDes, (byte) 0);

        mTempDependencyNet.put(chainingRuleKey, ruleNode);

        if (aLastNode != null)
        {
            aLastNode.addInputNode(ruleNode);
            ruleNode.addOutputNode(aLastNode);
        }

        // Front insertion puts the rule ahead of the variable it computes in the strand.
        aNodeStrand.add(0, ruleNode);

        ListOfObject inputVariables = aRuleDes.getInputVariables();

        if (inputVariables.size() > 0)
        {
            for (int i = 0; i < inputVariables.elementSize; i++)
            {
                IVariableDesignation varDes = (IVariableDesignation) inputVariables.valueTable[i];
                // All inputs share the strand; after the first input's branch flushes and clears
                // it, later inputs contribute only their own nodes. With inputs X and Y of rule R
                // for goal G, X yields X, R, G at the front, and Y then yields Y ahead of it,
                // giving Y, X, R, G.
                insertGoalTreeVariable(varDes, aNodeStrand, ruleNode);
            }
        }
        else
        {
            // A rule with no inputs is itself a leaf, so its strand goes to the front of the list.
            mTempSortedNodeList.addAll(0, aNodeStrand);
            aNodeStrand.clear();
        }

        // Removes the rule node if a flush has not already cleared the strand.
        aNodeStrand.remove(ruleNode);
    }

    /**
     * Rebuilds a reference without its first node and with each non-empty subscript replaced by
     * (), each node preceded by a dot. If the parser yields an empty first node, Items(3) and
     * Total for .Items(3).Total, the result is .Items().Total; a named first node, such as a page
     * name, is dropped the same way.
     */
    public static String filterSubscripts(String aReference)
    {
        StringBuffer sb = StringBufferFactory.acquire(aReference.length());

        PropertyReference br = PropertyReferencePool.get(aReference, true);
        for (int i = 0; i < br.size(); i++)
        {
            // Node 0 contributes nothing, neither a name nor a subscript.
            if (i != 0)
            {
                sb.append(".");
                sb.append(br.getNodeName(i));

                // A null or empty subscript string adds no ().
                String subscript = br.getSubscriptString(i);
                if (subscript != null && subscript.length() > 0)
                {
                    sb.append("()");
                }
            }
        }

	// Hands the pooled buffer back and returns its text.
	return StringBufferFactory.exchangeForString(sb);
    }
    /**
     * Returns the list held in the field, not a copy; it is emptied by the next clean-up.
     */
    ListOfObject getTempSortedNodeList()
    {
        return mTempSortedNodeList;
    }
    /**
     * Lazily filled cache of this class, set by the oLog initializer.
     */
    static Class chainingEngineClass;
    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError so a static
     * initializer can call it without handling a checked exception.
     */
    static Class classForName (String className)
    {
	    try
	    {
	        return Class.forName(className);
	    }
	    catch (ClassNotFoundException e)
	    {
	        throw new NoClassDefFoundError(e.getMessage());
	    }
    }
}
