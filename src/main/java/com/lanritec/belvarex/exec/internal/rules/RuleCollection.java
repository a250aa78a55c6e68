package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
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
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.RuleDeclareCollection;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
	Static control for the execution of collections.
 */
public final class RuleCollection
{
	private static final String VERSION = ModuleVersion.register("$Id: RuleCollection.java 96446 2014-07-03 16:08:38Z jdoe $");

	private static final String sTracerEventCollection = "Declare Collection";

	private static final LogHelper oLog = new LogHelper(RuleCollection.class);

	/**
	   Main entry point.

	   @param aCollectionRule Collection rule to execute
	   @param aStepPage The enclosing step-page
	   @param aTrace is tracing to happen from the top Collection?
	   @param aPega The executing PegaAPI for this thread
	 */
	static void processCollection(ClipboardPage aCollectionRule, ClipboardPage aStepPage, boolean aTrace, PegaAPI aPega)
	{
		addTracerEvent("Start gathering Rules to execute.", -1, aStepPage, aCollectionRule.getString("pzInsKey"), aCollectionRule.getString("pyRuleSet"), aPega);
		CompositeRuleToExecute topLevelRule = processInnerCollection(aCollectionRule, aStepPage, null, DuplicateHandling.oAll, null, aPega);
		addTracerEvent("End gathering Rules to execute.", -1, aStepPage, aCollectionRule.getString("pzInsKey"), aCollectionRule.getString("pyRuleSet"), aPega);

		ClipboardPage tracePage = null;
		if (aTrace)
		{
			// A trace page is created only when tracing is asked for; the log record is built and
			// saved after all rules have run.
			tracePage = aPega.getThread().createPage("Code-Collection-Action", null);
		}
		executeRule(topLevelRule, -1, tracePage, null, aPega);

		if (tracePage != null)
		{
			try
			{
				ClipboardPage log = ((IPRThread)aPega.getThread()).createPage("Log-Collection", "pxTraceCollection", true);
				log.putPage("pyTop", tracePage);
				log.putString("pyPurpose", aCollectionRule.getString("pyPurpose"));
				log.putString("pxCreateDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
				log.putString("pyAppliedToInsKey", aPega.getDatabase().getHandle(aStepPage));
				// Saved deferred, so the log is written with the surrounding commit rather than at
				// once.
				aPega.getDatabase().saveDeferred(log, true, false);

				if (oLog.isDebugEnabled())
				{
					oLog.debug("Ran collection: " + log.getXML());
				}
			}
			catch (DatabaseException ex)
			{
				throw new PRRuntimeException(ex);
			}
		}
	}

	/**
 	    Recursively process a Collection, and add it to a CompositeRuleToExecute.

	    @param aCollectionRule The Collection to process right now
	    @param aStepPage The page the Collection runs against
	    @param aParent The parent of what we're processing.
	    @param aDupHandling The handling requested by the call of this Collection
	    @param aCollectionStepIF The Collection
	    @param aPega The executing PegaAPI for this thread
		@return the processed Collection
	 */
	private static CompositeRuleToExecute processInnerCollection(ClipboardPage aCollectionRule, ClipboardPage aStepPage, CompositeRuleToExecute aParent, DuplicateHandling aDupHandling, CollectionRule aCollectionStepIF, PegaAPI aPega)
	{
		try
		{
			CompositeRuleToExecute rule = new CompositeRuleToExecute(aCollectionRule, aStepPage, aPega);
			if (aParent != null)
			{
				aParent.mChildRules.add(rule);
				rule.mParent = aParent;
			}

			List generatedRules;
			try
			{
				GeneratedJava genCode = PREngineProvider.getGen().get((IExecutable)aPega, aCollectionRule, "Collection");
				boolean returnAfterExecution = false;
				RuleDeclareCollection thisCollection;
				if (genCode instanceof RuleContainer)
				{
					thisCollection = (RuleDeclareCollection)((RuleContainer)genCode).borrowInstance(aPega);
					returnAfterExecution = true;
				}
				else
				{
					thisCollection = (RuleDeclareCollection)genCode;
				}
				generatedRules = thisCollection.getRules();

				// Only a directly returned generated object is released here; a borrowed
				// RuleContainer instance is not released in this method.
				if (!returnAfterExecution)
				{
					PREngineProvider.getGen().resetFUAReusableInUse((IPRThread)aPega.getThread(), genCode);
				}
			}
			catch (FirstUseAssemblerException ex)
			{
				throw new PRRuntimeException(ex);
			}

			// The top-level call passes no interface and uses the first generated rule; nested
			// calls keep the interface of the spec that called them.
			rule.mRuleIF = aCollectionStepIF == null ? (CollectionRule)generatedRules.get(0) : aCollectionStepIF;

			ClipboardProperty childRuleProperty = aCollectionRule.getProperty("pyRuleSpecs");

			if (childRuleProperty.size() == 0)
			{
				// A Collection without Rules still gets a placeholder child, whose rule interface
				// supplies the presets and stop conditions.

				RuleToExecute dummyRule = new RuleToExecute(null, null, null, null, null, aPega);
				dummyRule.mRuleIF = (CollectionRule)generatedRules.get(0);
				rule.mChildRules.add(dummyRule);
				dummyRule.mParent = rule;
			}
			else
			{
				Iterator specIter = childRuleProperty.iterator();
				int idx = 0;
				while(specIter.hasNext())
				{
					ClipboardPage spec = ((ClipboardProperty)specIter.next()).getPageValue();
					// A step page name without a dot is looked up as a top-level page; a dotted
					// reference is resolved against the enclosing step page.
					ClipboardPage stepPage = addPages(aStepPage, spec.getString("pyStepPage"), aPega);
					PRStackFrame frame = aPega.pushStackFrame(null, stepPage, false, false, PRStackFrame.Type.DEFAULT, "Collection");
					try
					{
						// Figure out what we're calling

						CollectionRule calledRuleIF = (CollectionRule)generatedRules.get(idx);

						RuleToExecute collectionRule = getScalarRuleToExecuteFromSpec(spec, stepPage, calledRuleIF, aPega);
						if (collectionRule != null)
						{
							addRuleToList(collectionRule, rule, aDupHandling, aPega);
						}
						else
						{
							String ruleClass = spec.getString("pyExecuteRuleType");
							StringMap ruleKeys = calledRuleIF.getRuleKeys();
							if (ruleClass.equals("Rule-Declare-Collection"))
							{
								// load the collection:

								ClipboardPage otherCollectionRule = aPega.getDatabase().open(ruleKeys, false);
								if (otherCollectionRule == null)
								{
									throw new PRRuntimeException("Collection Rule not found: " + ruleKeys);
								}

								DuplicateHandling innerDupHandling = DuplicateHandling.parse(spec.getString("pyDupHandling"));
								CollectionRule innerCollectionIF = (CollectionRule)generatedRules.get(idx);
								String preconditionCheck = innerCollectionIF.checkPrecondition();
								// When the inner Collection's precondition fails it is still
								// expanded, with duplicate handling forced to oAll so its skipped
								// rules do not remove earlier ones, and then the whole subtree is
								// marked skipped.
								CompositeRuleToExecute innerCollection = processInnerCollection(otherCollectionRule, stepPage, rule, preconditionCheck == null ? innerDupHandling : DuplicateHandling.oAll, calledRuleIF, aPega);
								if (preconditionCheck != null)
								{
									setSkipRule(innerCollection, preconditionCheck);
								}
							}
							else if (ruleClass.equals("Rule-Connect-SQL"))
							{
								ClipboardPage otherCollectionRule = aPega.getDatabase().open(ruleKeys, false);
								if (otherCollectionRule == null)
								{
									throw new PRRuntimeException("List Rule not found: " + ruleKeys);
								}

								DuplicateHandling innerDupHandling = DuplicateHandling.parse(spec.getString("pyDupHandling"));

								ClipboardPage list = getResultsForSQL(otherCollectionRule, aPega);

								processInnerList(otherCollectionRule, list, stepPage, rule, innerDupHandling, (CollectionRule)generatedRules.get(idx), aPega);
							}
							else if (ruleClass.equals("Rule-Obj-ListView"))
							{
								DuplicateHandling innerDupHandling = DuplicateHandling.parse(spec.getString("pyDupHandling"));
								ClipboardPage results = getResultsForListView(ruleKeys, aPega);
								processInnerList(ruleKeys, results, stepPage, rule, innerDupHandling, (CollectionRule)generatedRules.get(idx), aPega);
							}
							else
							{
								throw new IllegalStateException("Encountered Rule of type " + ruleClass + " during Collection processing");
							}
						}
					}
					finally
					{
						// The frame is popped in finally so a failure in one spec cannot leave the
						// step page pushed.
						aPega.popStackFrame(frame, false);
					}

					idx++;
				}
			}

			return rule;
		}
		catch (DatabaseException ex)
		{
			throw new PRRuntimeException(ex);
		}
	}

	/**
	 * Set a rule and all of its children to be skipped for a specific reason.
	 *
	 * @param aRule The rule to be skipped
	 * @param aReason why skipping is occuring
	 */
	private static void setSkipRule(RuleToExecute aRule, String aReason)
	{
		aRule.mSkipRule = aReason;
		if (aRule instanceof CompositeRuleToExecute)
		{
			CompositeRuleToExecute composite = (CompositeRuleToExecute)aRule;
			for (int childIdx = 0; childIdx < composite.mChildRules.size(); childIdx++)
			{
				setSkipRule((RuleToExecute)composite.mChildRules.get(childIdx), aReason);
			}
		}
	}

	/**
	   Process the results of a list - either from a List rule or a collection rule or expanding Rule-Obj-ListView

	   @param aListRule Rule for name of List, for tracing and for RuleToExecute
	   @param aResults Results of list, with the entries in pxResults
	   @param aStepPage Page the listed rules run against
	   @param aParent Current object we're settting things under
	   @param aDupHandling How to handle duplicate detection
	   @param aRuleIF Rule interface used for the listed rules
	   @param aPega The active PegaAPI
	 */
	private static void processInnerList(StringMap aListRule, ClipboardPage aResults, ClipboardPage aStepPage, CompositeRuleToExecute aParent, DuplicateHandling aDupHandling, CollectionRule aRuleIF, PegaAPI aPega)
	{
		try
		{
			CompositeRuleToExecute listRuleToExecute = new CompositeRuleToExecute(aListRule, aStepPage, aPega);
			listRuleToExecute.mRuleIF = aRuleIF;
			aParent.mChildRules.add(listRuleToExecute);
			listRuleToExecute.mParent = aParent;

			Iterator resultIter = aResults.getProperty("pxResults").iterator();
			while(resultIter.hasNext())
			{
				ClipboardPage result = ((ClipboardProperty)resultIter.next()).getPageValue();
				HashStringMap ruleKeys = getRuleKeysFromListResult(result, aStepPage);

				if ("Rule-Declare-Collection".equals(ruleKeys.getString("pxObjClass")))
				{
					try
					{
						result = aPega.getDatabase().open(ruleKeys, false);
						if (result == null)
						{
							throw new PRRuntimeException("Failed to find Rule " + ruleKeys + " when processing a Collection");
						}
					}
					catch (DatabaseException ex)
					{
						throw new PRRuntimeException(ex);
					}

					// Every nested Collection in the list is checked against the precondition of
					// the list's own interface, not that of the nested Collection.
					String skipReason = aRuleIF.checkPrecondition();
					CompositeRuleToExecute innerCollection = processInnerCollection(result, aStepPage, listRuleToExecute, skipReason == null ? aDupHandling : DuplicateHandling.oAll, aRuleIF, aPega);
					if (skipReason != null)
					{
						setSkipRule(innerCollection, skipReason);
					}
				}
				else if ("Rule-Connect-SQL".equals(ruleKeys.getString("pxObjClass")))
				{
					try
					{
						result = aPega.getDatabase().open(ruleKeys, false);
						if (result == null)
						{
							throw new PRRuntimeException("Failed to find Rule " + ruleKeys + " when processing a Collection");
						}
					}
					catch (DatabaseException ex)
					{
						throw new PRRuntimeException(ex);
					}

					ClipboardPage innerList = getResultsForSQL(result, aPega);
					processInnerList(result, innerList, aStepPage, listRuleToExecute, aDupHandling, aRuleIF, aPega);
				}
				else if ("Rule-Obj-ListView".equals(ruleKeys.getString("pxObjClass")))
				{
					try
					{
						result = aPega.getDatabase().open(ruleKeys, false);

						if (result == null)
						{
							throw new PRRuntimeException("Failed to find Rule " + ruleKeys + " when processing a Collection");
						}
					}
					catch (DatabaseException ex)
					{
						throw new PRRuntimeException(ex);
					}

						ClipboardPage innerList = getResultsForListView(result, aPega);
						processInnerList(result, innerList, aStepPage,  listRuleToExecute, aDupHandling, aRuleIF, aPega);

				}
				else
				{
					if (isSupportedScalarRuleType(ruleKeys.getString("pxObjClass")))
					{
						RuleToExecute rule = new RuleToExecute(ruleKeys, aStepPage, (String)null, (Date)null, (Date)null, aPega);
						rule.mRuleIF =  aRuleIF;
						addRuleToList(rule, listRuleToExecute, aDupHandling, aPega);
					}
					else
					{
						if (oLog.isDebugEnabled())
						{
							oLog.debug("Encountered invalid Rule " + ruleKeys + " in a Collection list");
						}
					}
				}
			}
		}
		catch (DatabaseException ex)
		{
			throw new PRRuntimeException(ex);
		}
	}

	/**
	 * Get keys for a List-result Page for a Collection.
	 *
	 * Data-Rule-Summary results name the rule class in pyClass; other results use their own pxObjClass.
	 *
	 * @param aResult an entry for a pxResults
	 * @param aStepPage StepPage being processed
	 * @return keys for aResult
	 */
	private static HashStringMap getRuleKeysFromListResult(ClipboardPage aResult, ClipboardPage aStepPage)
		throws DatabaseException
	{
		HashStringMap ruleKeys = new HashStringMap();
		String ruleClass;

		if (aResult.getString("pxObjClass").equals("Data-Rule-Summary"))
		{
			ruleClass = aResult.getString("pyClass");
		}
		else
		{
			ruleClass = aResult.getString("pxObjClass");
		}

		ruleKeys.putString("pxObjClass", ruleClass);

		// Unsupported classes return with only pxObjClass set, so the caller can log and drop them
		// without needing further keys.
		if (!isSupportedCollectionRuleType(ruleClass))
		{
			return ruleKeys;
		}

		if (ruleClass.equals("Rule-Obj-ListView"))
		{
			ruleKeys.putString("pyClassName", aResult.getString("pyClassName"));
		}
		else
		{
			ruleKeys.putString("pyClassName", aStepPage.getClassName());
		}

		String insID = aResult.getString("pxInsId");
		// An empty pxInsId would give no usable keys, so the whole Collection fails here rather
		// than running a partly resolved rule.
		if (insID.length() == 0)
		{
			throw new PRRuntimeException(StringUtils.concat(0, "Cannot process this Collection; a List Result of class ", ruleClass, " is missing a pxInsId Property"));
		}
		ruleKeys.putAll(PREngineProvider.getData().getInstanceName().getKeysFromInsId(ruleClass, aResult.getString("pxInsId")));

		return ruleKeys;
	}

	/**
	 * Is a class name a specific type of Scalar Rule?
	 *
	 * @param aClass class to check
	 * @return is this class supported during collection execution?
	 */
	private static boolean isSupportedScalarRuleType(String aClass)
	{
		return (aClass.equals("Rule-Obj-Activity") ||
			    aClass.equals("Rule-Declare-Expressions") ||
				aClass.equals("Rule-Declare-DecisionTable") ||
				aClass.equals("Rule-Declare-DecisionTree") ||
				aClass.equals("Rule-Obj-MapValue"));
	}

	/**
	 * Is a class name something that is meaningful for collection execution.
	 *
	 * @param aClass class to check
	 * @return is this class supported during collection execution?
	 */
	private static boolean isSupportedCollectionRuleType(String aClass)
	{
		if (isSupportedScalarRuleType(aClass))
		{
			return true;
		}
		return (aClass.equals("Rule-Declare-Collection")
		        || aClass.equals("Rule-Connect-SQL")
		        || aClass.equals("Rule-Obj-ListView"));
	}

	/**
	   Prepare a ListView through the ShowView activity and return its content page.

	   @param aListViewKeys ListView to execute
	   @param aPega The executing PegaAPI
	   @return List results
	 */
	private static ClipboardPage getResultsForListView(StringMap aListViewKeys, PegaAPI aPega)
	{
		StringMap listActivity = new HashStringMap();
		listActivity.putString("pxObjClass", "Rule-Obj-Activity");
		listActivity.putString("pyClassName", "Rule-Obj-ListView");
		listActivity.putString("pyActivityName", "ShowView");

		ParameterPage listParams = new ParameterPage();
		listParams.putString("pyAction", "Prepare");
		listParams.putString("ViewClass", aListViewKeys.getString("pyClassName"));
		listParams.putString("ViewOwner", "ALL");
		listParams.putString("ViewPurpose", aListViewKeys.getString("pyStreamName"));
		aPega.doActivity(listActivity, null, listParams);
		// The ShowView activity reports failure through the MessageType parameter rather than by
		// an exception, so it must be checked before reading pyContentPage.
		if ("Fail".equals(listParams.getString("MessageType")))
		{
			throw new PRRuntimeException("Problem evaluating a ListView for a Collection: " + listParams);
		}

		ClipboardPage listContent = aPega.findPage(listParams.getString("pyContentPage"));

		// Messages left on the content page also count as failure; an empty string means the list
		// is usable.
		if (! listContent.getMessagesAll().equals(""))
		{
			throw new PRRuntimeException("Problem evaluating a ListView for a Collection: " + listContent.getMessagesAll());
		}

		return listContent;
	}

	/**
	 * Execute the browse SQL of a Rule-Connect-SQL.
	 *
	 * @param aSQLKeys Connect SQL Rule to execute
	 * @param aPega PegaAPI for thread
	 * @return Results of ConnectSQL execution
	 */
	private static ClipboardPage getResultsForSQL(ClipboardPage aSQLKeys, PegaAPI aPega)
		throws DatabaseException
	{
		ClipboardPage list = aPega.getThread().createPage("Code-Pega-List", null);
		aPega.getDatabase().executeRDB(aSQLKeys.getString("pyBrowseSQL"), list);

		if (oLog.isDebugEnabled())
		{
			oLog.debug("RDB Page results: " + list.getXML());
		}

		return list;
	}

	/**
	 * Run a generic rule in the Collection framework.
	 *
	 * Composite rules run each of their children; scalar rules are handed to executeScalarRule.
	 *
	 * If aTraceOnly is not null, this branch is skipped and aTraceOnly is returned; otherwise the result of the
	 * stop conditions is returned once they are calculated.
	 *
	 * @param aRule Rule to execute
	 * @param aStepNumber Step number for tracing
	 * @param aTracePage if not null, and 'aRule' not traced, trace it into this Page.
	 * @param aTraceOnly if not null, all sub-rules (for Lists and Collections) are only traced, not executed
	 * @param aPega The executing PegaAPI for this thread
	 * @return Reason to stop, or null
	 */
	private static String executeRule(RuleToExecute aRule, int aStepNumber, ClipboardPage aTracePage, String aTraceOnly, PegaAPI aPega)
	{
		int i;

		int depth = 0;
		// Depth is only needed to place the trace entry, so the parent chain is walked only when
		// tracing.
		if (aTracePage != null)
		{
			CompositeRuleToExecute cRule = aRule.mParent;
			while (cRule != null)
			{
				cRule = cRule.mParent;
				depth++;
			}
		}

		if (aRule instanceof CompositeRuleToExecute)
		{
			CompositeRuleToExecute rule = (CompositeRuleToExecute)aRule;
			// Is this rule composite marked to be skipped?

			if (rule.mSkipRule != null)
			{
				if (aTracePage != null)
				{
					addRuleCallToLog(aTracePage, depth, aRule);
				}
				return aTraceOnly;
			}

			// A stop reason is set: mark this rule as skipped and only trace it
			if (aTraceOnly != null)
			{
				rule.mSkipRule = aTraceOnly;
				if (aTracePage != null)
				{
					addRuleCallToLog(aTracePage, depth, aRule);
				}
				return aTraceOnly;
			}

			PRStackFrame stack = aPega.pushStackFrame(rule.mRuleIF == null ? null : rule.mRuleIF.getStepParams(), aRule.mStepPage, false, false, PRStackFrame.Type.DEFAULT, "Execute List or Collection from Collection");
			try
			{
				// The top-level Collection has no parent and uses its own rule interface; every
				// nested list or Collection reports the ruleset of its parent's interface.
				String ruleSet = aRule.mParent == null ? aRule.mRuleIF.getRuleSetName() : aRule.mParent.mRuleIF.getRuleSetName();

				// OK, log, and run all our sub-rules and collections

				if (aTracePage != null)
				{
					addRuleCallToLog(aTracePage, depth, aRule);
				}

				addTracerEvent(StringUtils.concat(0, "Start ", aRule.mRule.getString("pxObjClass")), aStepNumber, aRule.mStepPage, aRule.getHandle(), ruleSet, aPega);

				// Run the Collection's presets before its children are run.
				if (rule.mRule.getString("pxObjClass").equals("Rule-Declare-Collection"))
				{
					((RuleToExecute)rule.mChildRules.get(0)).mRuleIF.performPresets();
				}

				String stopReason = null;
				if (rule.mRule.getString("pxObjClass").equals("Rule-Declare-Collection"))
				{
					// Check our stop conditions before we get started, or we just keep on going
					stopReason = evaluateStopConditions(rule, aPega);
				}

				for (i = 0; i < rule.mChildRules.size(); i++)
				{
					// The stop reason returned by each child is passed into the next, so once any
					// child reports a reason all remaining children are skipped.
					stopReason = executeRule((RuleToExecute)rule.mChildRules.get(i), i + 1, aTracePage, stopReason, aPega);
				}

				addTracerEvent(StringUtils.concat(0, "End ", aRule.mRule.getString("pxObjClass")), aStepNumber, aRule.mStepPage, aRule.getHandle(), ruleSet, aPega);

				return stopReason;
			}
			finally
			{
				aPega.popStackFrame(stack, false);
			}
		}
		return executeScalarRule(aRule, aStepNumber, aTracePage, depth, aTraceOnly, aPega);
	}

	/**
	 * Execute a scalar rule in the collection framework.
	 *
	 * The rule must have a parent, and an enclosing Collection whose stop conditions are evaluated afterwards.
	 *
	 * @param aRule Rule to execute
	 * @param aStepNumber The overall position of this scalar rule in whatever it is in
	 * @param aTracePage if not null, and 'aRule' not traced, trace it into this Page.
	 * @param aDepth How deep aRule is
	 * @param aTraceOnly if not null, this is only to be traced instead of run
	 * @param aPega The executing PegaAPI for this thread
	 * @return Reason to stop the enclosing Collection, or null
	 */
	private static String executeScalarRule(RuleToExecute aRule, int aStepNumber, ClipboardPage aTracePage, int aDepth, String aTraceOnly, PegaAPI aPega)
	{
		if (aRule.mSkipRule != null)
		{
			if (aTracePage != null)
			{
				addRuleCallToLog(aTracePage, aDepth, aRule);
			}
			return aTraceOnly;
		}

		// A stop reason is set: mark this rule as skipped and only trace it
		if (aTraceOnly != null)
		{
			aRule.mSkipRule = aTraceOnly;
			if (aTracePage != null && aRule.mRule != null)
			{
				addRuleCallToLog(aTracePage, aDepth, aRule);
			}
			return aTraceOnly;
		}

		// The placeholder of an empty Collection has no keys and nothing to run; it only exists to
		// carry the Collection's interface.
		if (aRule.mRule == null) // placeholder rule of an empty Collection
		{
			return aTraceOnly;
		}

		PRStackFrame stackFrame = aPega.pushStackFrame(null, aRule.mStepPage, false, false, PRStackFrame.Type.EXECUTE_COLLECTION_RULE, aRule.mRule.getString("pxObjClass"), PREngineProvider.getData().getInstanceName().getRuleName(aRule.mRule));
		try
		{
			// Do the preconditions hold? Again, we don't run anything if it shouldn't be run

			String preconditionResult = doesPreconditionHold(aRule, aStepNumber, aRule.mStepPage, aPega);
			// A failed precondition skips only this rule and returns null, so unlike a stop
			// condition it does not stop the siblings that follow.
			if (preconditionResult != null)
			{
				aRule.mSkipRule = preconditionResult;
				if (aTracePage != null)
				{
					addRuleCallToLog(aTracePage, aDepth, aRule);
				}
				return null;
			}

			if (oLog.isDebugEnabled())
			{
				oLog.debug("Executing rule " + aRule);
			}

			String ruleClass = aRule.mRule.getString("pxObjClass");
			if ("Rule-Obj-Activity".equals(ruleClass))
			{
				addTracerEvent("Execute Activity", aStepNumber, aRule.mStepPage, aRule.getHandle(), aRule.mRuleIF.getRuleSetName(), aPega);
				ParameterPage params = null;

				params = aRule.mRuleIF.getStepParams();
				aPega.doActivity(aRule.mRule, aRule.mStepPage, params);
			}
			else if ("Rule-Declare-Expressions".equals(ruleClass))
			{
				// just run the Expression.

				addTracerEvent("Execute Expression", aStepNumber, aRule.mStepPage, aRule.getHandle(), aRule.mRuleIF.getRuleSetName(), aPega);

				aPega.getThread().getInfEngUtils().runCollectionExpression(aRule.mStepPage.getProperty(aRule.mRule.getString("pyTargetProperty")));
			}
			else
			{
				// Set rule qualifier overrides.

				String[] oldVals = setRuleQualifierOverrides(aRule.mRule, aRule.mCircumstanceOverride, aRule.mCircumstanceDateOverride, aRule.mDateOverride, aPega);
				try
				{
					addTracerEvent(StringUtils.concat(0, "Execute ", aRule.mRule.getString("pxObjClass")), aStepNumber, aRule.mStepPage, aRule.getHandle(), aRule.mRuleIF.getRuleSetName(), aPega);

					// Start with the passed-in Rule Key for the activity to be run. Note that the caption will NOT be right if this
					// calls Call-Decision rules. See below.
					StringMap keys = aRule.mRule;
					String decisionResultParam = getResultParamNameForDecisionClass(ruleClass);
					String decisionNameProperty = getNamePropertyForDecisionClass(ruleClass);
					// Repeats while a decision result reads "call <name>" in any letter case,
					// running the named decision of the same class next; for example "Call
					// Pricing" gives name "Pricing" from substring(5). Chained calls run without a
					// further loop limit.
					do
					{
						aPega.doAction(keys, aRule.mStepPage, null);
						// A decision result of "call <name>" chains to the named decision of the same class.

						String decisionResult = aPega.getParamValue(decisionResultParam);
						if (decisionResult != null && StringUtils.toLowerCase(null, decisionResult).startsWith("call "))
						{
							keys = new HashStringMap();
							keys.putString("pxObjClass", ruleClass);
							keys.putString(decisionNameProperty, decisionResult.substring(5));
						}
						else
						{
							keys = null;
						}
					}
					while (keys != null);

				}
				finally
				{
					// Restore in finally so an exception in the decision cannot leave the primary
					// page or the thread's resolution date overridden.
					backOutRuleQualifierOverrides(oldVals, aRule.mCircumstanceOverride, aRule.mCircumstanceDateOverride, aPega);
				}
			}

			// Run forward chaining.
			aPega.getInfEngUtils().forwardChain(aPega);

			if (aTracePage != null)
			{
				addRuleCallToLog(aTracePage, aDepth, aRule);
			}
		}
		finally
		{
			aPega.popStackFrame(stackFrame, false);
		}

		// We're done the rule, see if we need to end the enclosing Collection:

		CompositeRuleToExecute enclosingCollection = aRule.mParent;
		// Walk up past list composites to the nearest Collection, whose stop conditions decide
		// whether to stop; this relies on every scalar rule having a Collection ancestor.
		while (!enclosingCollection.mRule.getString("pxObjClass").equals("Rule-Declare-Collection"))
		{
			enclosingCollection = enclosingCollection.mParent;
		}

		return evaluateStopConditions(enclosingCollection, aPega);
	}

	/**
	 * Override the proper version of a rule with specific circumstances.
	 *
	 * @param aRule Rule to overwrite
	 * @param aCircumstanceVal Circumstance to map to
	 * @param aDateCircumstanceVal Date circumstance to make things so
	 * @param aNow Date override for rule resolution
	 * @param aPega The executing PegaAPI for this thread
	 * @return String[4] where [0] is circumstance property, [1] is circumstance property old value, [2] is date circumstance property, [3] is old date circumstance value. If
	 the property fields are null, we're done, don't try to restore anything, no matter what is passed in aCircumstanceVal or aDateCircumstanceVal
	 */
	private static String[] setRuleQualifierOverrides(StringMap aRule, String aCircumstanceVal, Date aDateCircumstanceVal, Date aNow, PegaAPI aPega)
	{
		String circumstanceProperty = null;
		String dateCircumstanceProperty = null;

		if (aCircumstanceVal != null || aDateCircumstanceVal != null)
		{
			// Look through all versions of the Rule for the circumstance and date circumstance properties.
			// This assumes that all versions have the same qualifier properties.

			Collection versions;

			try
			{
				versions = ((PegaDatabase)aPega.getDatabase()).openAllVersions(aRule);
			}
			catch (DatabaseException ex)
			{
				throw new PRRuntimeException(ex);
			}

			Iterator versionIter = versions.iterator();
			// Stops as soon as both qualifier properties are found; a property missing from every
			// version stays null and that override is not applied.
			while (versionIter.hasNext() && (circumstanceProperty == null || dateCircumstanceProperty == null))
			{
				RuleCandidate version = (RuleCandidate)versionIter.next();
				if (version.getCircumstanceDateProperty() != null)
				{
					dateCircumstanceProperty = version.getCircumstanceDateProperty();
				}
				if (version.getCircumstanceProperty() != null)
				{
					circumstanceProperty = version.getCircumstanceProperty();
				}
			}
		}

		String oldCircumstanceVal = null;
		String oldDateCircumstanceVal = null;

		if (circumstanceProperty != null && aCircumstanceVal != null)
		{
			// A bare property name gets a leading dot so it is read from the primary page; for
			// example "Region" becomes ".Region".
			if (circumstanceProperty.indexOf('.') == -1)
			{
				circumstanceProperty = "." + circumstanceProperty;
			}
			oldCircumstanceVal = aPega.getPrimaryPage().getString(circumstanceProperty);
			aPega.getPrimaryPage().putString(circumstanceProperty, aCircumstanceVal);
		}

		if (dateCircumstanceProperty != null && aDateCircumstanceVal != null)
		{
			if (dateCircumstanceProperty.indexOf('.') == -1)
			{
				dateCircumstanceProperty = "." + dateCircumstanceProperty;
			}

			oldDateCircumstanceVal = aPega.getPrimaryPage().getString(dateCircumstanceProperty);
			aPega.getPrimaryPage().putString(dateCircumstanceProperty, PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(aDateCircumstanceVal));
		}

		((IPRThread)aPega.getThread()).setRuleResolutionDateOverride(aNow);

		return new String[] {circumstanceProperty, oldCircumstanceVal, dateCircumstanceProperty, oldDateCircumstanceVal};
	}

	/**
	 *
	 * @param aOldVals string[4] of old values, in same order as setRuleQualifierOverrides
	 * @param aCircumstanceVal Circumstance we want to make sure we don't mess up
	 * @param aDateCircumstanceVal date circumstance we don't want to mess up.
	 * @param aPega The executing PegaAPI for this thread
	 */
	private static void backOutRuleQualifierOverrides(String[] aOldVals, String aCircumstanceVal, Date aDateCircumstanceVal, PegaAPI aPega)
	{
		((IPRThread)aPega.getThread()).setRuleResolutionDateOverride(null);
		// An old value of null means nothing was overridden, so nothing is restored.
		if (aOldVals[0] != null && aOldVals[1] != null)
		{
			ClipboardProperty circumstanceProperty = aPega.getPrimaryPage().getProperty(aOldVals[0]);
			// The old value is restored only if the property still holds the override value, so a
			// change made by the rule itself is kept.
			if (circumstanceProperty.getStringValue().equals(aCircumstanceVal))
			{
				circumstanceProperty.setValue(aOldVals[1]);
			}
		}

		if (aOldVals[2] != null && aOldVals[3] != null)
		{
			ClipboardProperty circumstanceProperty = aPega.getPrimaryPage().getProperty(aOldVals[2]);
			if (circumstanceProperty.getStringValue().equals(PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(aDateCircumstanceVal)))
			{
				circumstanceProperty.setValue(aOldVals[3]);
			}
		}
	}

	/**
	 * Evaluate the stopconditions for a collection. If it's stop time, return a non-null string
	 *
	 * @param aRule Collection to evaluate
	 * @param aPega The executing PegaAPI for this thread
	 * @return Reason we should stop, or null
	 */
	private static String evaluateStopConditions(CompositeRuleToExecute aRule, PegaAPI aPega)
	{
		PRStackFrame stack = aPega.pushStackFrame(null, aRule.mStepPage, false, false, PRStackFrame.Type.DEFAULT, "CollectionStopCondition:", aRule.mRule.getString("pyPurpose"));
		try
		{
			// Stop conditions come from child 0, the Collection's own interface, so every
			// Collection must have at least one child; the placeholder guarantees this when it has
			// no Rules.
			return ((RuleToExecute)aRule.mChildRules.get(0)).mRuleIF.checkStopConditions();
		}
		finally
		{
			aPega.popStackFrame(stack, false);
		}
	}

	/**
	   Log the rule call in the log tree under aLog.

	   @param aLog Parent log page we're adding under
	   @param aDepth nesting depth of aRule in the log tree
	   @param aRule RuleToExecute we're adding.
	 */
	private static void addRuleCallToLog(ClipboardPage aLog, int aDepth, RuleToExecute aRule)
	{
		ClipboardPage page = aLog;
		if (aDepth > 0)
		{
			int i;

			// Descend through the last action at each of the first depth-1 levels, then append a
			// new action; this assumes the parent was logged just before its children.
			for (i = 0; i < aDepth - 1; i++)
			{
				page = page.getProperty(".pyActions(<last>)").getPageValue();
			}

			page = page.getProperty(".pyActions(<append>)").getPageValue();
		}
		page.putString("pyRuleClass", aRule.mRule.getString("pxObjClass"));
		page.putString("pyRuleName", PREngineProvider.getData().getInstanceName().getRuleName(aRule.mRule));
		page.putString("pyRuleInsKey", aRule.getHandle());

		if (aRule.mSkipRule != null)
		{
			page.putString("pySkipReason", aRule.mSkipRule);
		}
	}

	/**
	   Convert the spec and page the rule is called on into an appropriate RuleToExecute for scalar Collection rules.

	   @param aSpec Collection rule specification
	   @param aStepPage Page being Collection'd
	   @param aRuleIF The scalar rule
	   @param aPega The active PegaAPI
	   @return RuleToExecute with appropriate information, or null if the spec is not for a scalar rule.
	 */
	private static RuleToExecute getScalarRuleToExecuteFromSpec(ClipboardPage aSpec, ClipboardPage aStepPage, CollectionRule aRuleIF, PegaAPI aPega)
	{
		String ruleClass = aSpec.getString("pyExecuteRuleType");

		StringMap ruleKeys;
		boolean lookForOverrideQualifiers = false;
		// Figure out what we're calling

		if (ruleClass.equals("Rule-Declare-DecisionTree"))
		{
			ruleKeys = aRuleIF.getRuleKeys();
			lookForOverrideQualifiers = true;
		}
		else if (ruleClass.equals("Rule-Declare-DecisionTable"))
		{
			ruleKeys = aRuleIF.getRuleKeys();
			lookForOverrideQualifiers = true;
		}
		else if (ruleClass.equals("Rule-Obj-MapValue"))
		{
			ruleKeys = aRuleIF.getRuleKeys();
			lookForOverrideQualifiers = true;
		}
		else if (ruleClass.equals("Rule-Obj-Activity"))
		{
			ruleKeys = aRuleIF.getRuleKeys();
		}
		else if (ruleClass.equals("Rule-Declare-Expressions"))
		{
			ruleKeys = new HashStringMap();
			ruleKeys.putString("pxObjClass", ruleClass);
			ruleKeys.putString("pyClassName", aStepPage.getTopLevelPage().getClassName());
			ruleKeys.putString("pyTargetProperty", aSpec.getString("pyExecuteDeclareExpression"));
		}
		else
		{
			return null;
		}

		String overrideCircumstance = null;
		Date overrideCircumstanceDate = null;
		Date overrideDate = null;
		if (lookForOverrideQualifiers)
		{
			overrideCircumstance = aRuleIF.getCircumstanceOverride();
			overrideCircumstanceDate = aRuleIF.getCircumstanceDateOverride();
			overrideDate = aRuleIF.getDateOverride();
		}

		RuleToExecute rule = new RuleToExecute(ruleKeys, aStepPage, overrideCircumstance, overrideCircumstanceDate, overrideDate, aPega);
		rule.mRuleIF = aRuleIF;

		return rule;
	}

	/**
	 * Evaluate a Precondition, and add to the trace if we're doing so.
	 *
	 * @param aRule Rule whose precondition is checked
	 * @param aStepNumber Step number this should be tagged to in the log.
	 * @param aInstance Clipboard page to use for field references
	 * @param aPega The executing PegaAPI for this thread
	 * @return the string to display if you shouldn't be executed, or null if you're good to go.
	 */
	private static String doesPreconditionHold(RuleToExecute aRule, int aStepNumber, ClipboardPage aInstance, PegaAPI aPega)
	{
		String result = aRule.mRuleIF.checkPrecondition();

		if (result == null)
		{
			addTracerEvent("Precondition Passed", aStepNumber, aInstance, (StringMap)null, aRule.mRuleIF.getRuleSetName(), aPega);
		}
		else
		{
			addTracerEvent(result, aStepNumber, aInstance, (StringMap)null, aRule.mRuleIF.getRuleSetName(), aPega);
		}
		return result;
	}

	/**
	 * Add a RuleToExecute to the list of RuleToExecutes that is CompositeRuleToExecute.
	 *
	 * @param aRule Rule to add
	 * @param aParent parent to tell about it
	 * @param aDupHandling What to do with duplicates?
	 * @param aPega The executing PegaAPI for this thread
	 */
	private static void addRuleToList(RuleToExecute aRule, CompositeRuleToExecute aParent, DuplicateHandling aDupHandling, PegaAPI aPega)
	{
		// Duplicate removal searches from the top-level Collection down, so an earlier rule
		// anywhere in the tree can be overridden, but only one on the same step page (compared by
		// identity).
		if (aDupHandling != DuplicateHandling.oAll)
		{
			CompositeRuleToExecute top = aParent;
			while (top.mParent != null)
			{
				top = top.mParent;
			}

			if (aDupHandling == DuplicateHandling.oRemoveDupInsIDs)
			{
				// Skip earlier rules of the same family
				ClassDefinition newClass = aPega.getDatabase().getClassDef(aRule.mRule.getString("pxObjClass"));
				String newInsID = PREngineProvider.getData().getInstanceName().getFamilyName(newClass, aRule.mRule);
				removeRulesWithKey(top, null, newInsID, aRule.mStepPage);
			}
			else if (aDupHandling == DuplicateHandling.oRemoveDupInsKeys)
			{
				// Skip earlier rules with the same handle
				String newKey = aRule.getHandle();
				removeRulesWithKey(top, newKey, null, aRule.mStepPage);
			}
		}

		// The new rule is added after marking, so it is never matched against itself and the
		// latest occurrence always wins.
		aParent.mChildRules.add(aRule);
		aRule.mParent= aParent;
	}

	/**
	 * Go through aRule and mark the matching scalar rules as skipped.
	 *
	 * @param aRule Rule to search through, and potentially invalidate
	 * @param aInsKey remove duplicate Rule Key. if this is null, use the insertion ID instead.
	 * @param aInsID remove all instances of a Rule with this pxInsID
	 * @param aStepPage remove rules on this stepPage.
	 */
	static void removeRulesWithKey(RuleToExecute aRule, String aInsKey, String aInsID, ClipboardPage aStepPage)
	{
		if (aRule instanceof CompositeRuleToExecute)
		{
			CompositeRuleToExecute rule = (CompositeRuleToExecute)aRule;
			Iterator ruleIter = rule.mChildRules.iterator();
			while (ruleIter.hasNext())
			{
				removeRulesWithKey((RuleToExecute)ruleIter.next(), aInsKey, aInsID, aStepPage);
			}
		}
		else
		{
			// If aInsKey not specified, check by InsID, otherwise check by InsKey.
			String oldKey;

			// Rules already skipped keep their first skip reason; the placeholder of an empty
			// Collection has no keys to match.
			if (aRule.mSkipRule != null || aRule.mRule == null)
			{
				return;
			}

			if (aInsKey == null)
			{
				// Compared by family name, so different versions or circumstances of the same rule
				// also count as duplicates.
				if (aRule.getInsID().equals(aInsID) && aRule.mStepPage == aStepPage)
				{
					aRule.mSkipRule = "Overridden by " + aRule.getHandle() + " by pxInsId";
				}
			}
			else
			{
				oldKey = aRule.getHandle();

				if (oldKey.equals(aInsKey) && aRule.mStepPage == aStepPage)
				{
					aRule.mSkipRule = "Overridden by " + aRule.getHandle() + " by pzInsKey";
				}
			}
		}
	}


	/**
	 * Find a step page relative to a parent page or by name.
	 *
	 * @param aPage1 Parent page, returned if aPage2 is null or empty
	 * @param aPage2 Page reference to resolve
	 * @param aPega The active PegaAPI for this thread
	 * @return The resolved page.
	 */
	private static ClipboardPage addPages(ClipboardPage aPage1, String aPage2, PegaAPI aPega)
	{
		if (aPage2 == null || aPage2.length() == 0)
		{
			return aPage1;
		}

		if (aPage2.indexOf('.') == -1)
		{
			return aPega.findPage(aPage2);
		}
		else
		{
			return aPage1.getPage(aPage2);
		}
	}

	/**
	 * Add a tracer event if Declare Collection tracing is enabled.
	 *
	 * @param aCaption TracerEvent caption.
	 * @param aStepNumber Step number to add event at
	 * @param aStepPage Step page to used for page context during resolve
	 * @param aRuleKeys - rule to resolve for rule name for trace. Null is fine
	 * @param aRuleSet Ruleset to set on the log event
	 * @param aPega The executing PegaAPI for this thread
	 */
	private static void addTracerEvent(String aCaption, int aStepNumber, ClipboardPage aStepPage, StringMap aRuleKeys, String aRuleSet, PegaAPI aPega)
	{
		// The handle lookup is done inside the check so it costs nothing when tracing is off.
		if (aPega.isTraceEnabled("Declare Collection", (String)null))
		{
			// NB - We do the resolve here so that if tracing is off, we pay nothing.

			String handle = null;
			if (aRuleKeys != null)
			{
				try
				{
					handle = ((PegaDatabase)aPega.getDatabase()).findHandle(aRuleKeys);
				}
				catch (DatabaseException ex)
				{
					throw new PRRuntimeException(ex);
				}
			}

			aPega.logTraceEvent(sTracerEventCollection, "Collection", String.valueOf(aStepNumber), null, aRuleSet, handle, aCaption, false, aStepPage, null, null);
		}
	}

	/**
	 * Add a tracer event, this is just like the previous signature, but avoids a double lookup
	 *
	 * @param aCaption TracerEvent caption.
	 * @param aStepNumber Step number to add event at
	 * @param aStepPage - steppage for resolve
	 * @param aRuleHandle - rule handle for trace. Null is fine
	 * @param aRuleSet Ruleset to use in log event
	 * @param aPega The executing PegaAPI for this thread
	 */
	private static void addTracerEvent(String aCaption, int aStepNumber, ClipboardPage aStepPage, String aRuleHandle, String aRuleSet, PegaAPI aPega)
	{
		if (aPega.isTraceEnabled("Declare Collection", (String)null))
		{
			aPega.logTraceEvent(sTracerEventCollection, "Collection", String.valueOf(aStepNumber), null, aRuleSet, aRuleHandle, aCaption, false, aStepPage, null, null);
		}
	}

	/**
	 * This wrapper takes the properties of aPage and makes them into a parameter page
	 *
	 * @param aPage Clipboard page to get properties from
	 * @return ParameterPage corresponding to all of the top level properties in aPage, a string-only version of aPage
	 */
	private static ParameterPage createParamPageFromClipboardPage(ClipboardPage aPage)
	{
		ParameterPage params = PREngineProvider.getSession().ctorParameterPage();
		Iterator entryIter = aPage.entrySet().iterator();
		while(entryIter.hasNext())
		{
			Map.Entry entry = (Map.Entry)entryIter.next();
			params.putString(
				(String)entry.getKey(),
				interpretVal(((ClipboardProperty)entry.getValue()).getStringValue()));
		}

		return params;
	}

	// Trim the value and strip one pair of surrounding double quotes.
	private static String interpretVal(String aVal)
	{
		aVal = aVal.trim();
		int length = aVal.length();
		// For example, a value of "  \"abc\" " becomes abc; a single quote character alone is left
		// as it is.
		if (aVal.length() >= 2 && aVal.charAt(0) == '"' && aVal.charAt(length - 1) == '"')
		{
			aVal = aVal.substring(1, length - 1);
		}
		return aVal;
	}

	/**
	 * Get the result property the decision family uses for a given decision class.
	 *
	 * @param aDecisionClass Class of decision rule to get information about.
	 * @return Result param name that corresponds to the class of decision rule
	 */
	public static String getResultParamNameForDecisionClass(String aDecisionClass)
	{
		if (aDecisionClass.equals("Rule-Declare-DecisionTree"))
		{
			return "DecisionTreeResult";
		}
		else if (aDecisionClass.equals("Rule-Declare-DecisionTable"))
		{
			return "DecisionResult";
		}
		else if (aDecisionClass.equals("Rule-Obj-MapValue"))
		{
			return "DecisionResult";
		}
		else
		{
			throw new IllegalStateException("Collection encountered bad decision class " + aDecisionClass);
		}
	}

	/**
	 * Get the name of the nameparam the decision family uses for a given decision class. Either the family (for DecisionTable) or the name (for Tree/Map)
	 *
	 * @param aDecisionClass Class of decision rule to get information about.
	 * @return Name of ppy that corresponds to the class of decision rule
	 */
	public static String getNamePropertyForDecisionClass(String aDecisionClass)
	{
		if (aDecisionClass.equals("Rule-Declare-DecisionTree"))
		{
			return "pyDecisionTreeName";
		}
		else if (aDecisionClass.equals("Rule-Declare-DecisionTable"))
		{
			return "pyPurpose";
		}
		else if (aDecisionClass.equals("Rule-Obj-MapValue"))
		{
			return "pyMapName";
		}
		else
		{
			throw new IllegalStateException("Collection encountered bad decision class " + aDecisionClass);
		}
	}

	/**
	 * Get the name of the nameparam the decision family uses for the precondition version of a given class
	 *
	 * @param aDecisionClass Class of decision rule to get information about.
	 * @return Name of ppy that corresponds to the class of decision rule
	 */
	public static String getPreconditionPropertyForDecisionClass(String aDecisionClass)
	{
		if (aDecisionClass.equals("Rule-Declare-DecisionTree"))
		{
			return "pyPreconditionDecisionTree";
		}
		else if (aDecisionClass.equals("Rule-Declare-DecisionTable"))
		{
			return "pyPreconditionDecisionTable";
		}
		else if (aDecisionClass.equals("Rule-Obj-MapValue"))
		{
			return "pyPreconditionMap";
		}
		else
		{
			throw new IllegalStateException("Collection encountered bad decision class " + aDecisionClass);
		}
	}


	/**
	   Class used in this mechanism that contains everything we need to execute a Rule.
	 */
	private static class RuleToExecute
	{
		/**
		   Keys of the rule to execute.

		   Null for the placeholder rule of a Collection without Rules.
		 */
		protected final StringMap mRule;

		/**
		   Rule from generated code that is calling this - MUST be correct.

		   Set by parent, since we have the info for this about this object.
		 */
		protected CollectionRule mRuleIF;

		/**
		   Page to run rule against
		 */
		protected final ClipboardPage mStepPage;

		/**
		 * Store off parent because we'll need it to get the "page context" for preconditions and
		 * for tracing.
		 */
		protected CompositeRuleToExecute mParent = null;

		/**
		   Rule handle, which is by definition totally resolved.
		 */
		protected String mHandle = null;

		/**
		   InsID for the rule
		 */
		protected String mInsID = null;

		/**
		   Override circumstance this rule should use.
		 */
		protected final String mCircumstanceOverride;

		/**
		   Date circumstance this rule should use.
		 */
		protected final Date mCircumstanceDateOverride;

		/**
		   Date override to use for rule resolution.
		 */
		protected final Date mDateOverride;

		/**
		   If non-null, this rule is to be skipped for this mentioned reason
		 */
		protected String mSkipRule = null;

		/**
		 * PegaAPI of the executing thread.  Used in resolving handles.
		 */
		protected final PegaAPI mPega;

		/**
		   Create a rule that isn't composite.

		   @param aRule Key map for rule we're running
		   @param aStepPage Steppage we're executing this rule against
		   @param aCircumstanceOverride Circumstance to overwrite
		   @param aCircumstanceDateOverride Date to overwrite for circumstancing
		   @param aDateOverride Date to set for date-based circumstancing.
		   @param aPega The PegaAPI to be used during rule resolution
		 */
		protected RuleToExecute(StringMap aRule, ClipboardPage aStepPage, String aCircumstanceOverride, Date aCircumstanceDateOverride, Date aDateOverride, PegaAPI aPega)
		{
			mRule = aRule;
			mHandle = null;
			mCircumstanceOverride = aCircumstanceOverride;
			mCircumstanceDateOverride = aCircumstanceDateOverride;
			mDateOverride = aDateOverride;
			mStepPage = aStepPage;
			mPega = aPega;
		}

		/**
		   @return toString for a rule in this container.
		 */
		public String toString()
		{
			return mRule.toString() + " <" + mCircumstanceOverride + " / " + mCircumstanceDateOverride + " / " + mDateOverride+ ">";
		}

		/**
		   Get the handle that this container refers to.

		   @return the pzInsKey for this nondefault object.
		 */
		protected String getHandle()
		{
			// The handle is resolved once, with this rule's circumstance and date overrides, and
			// cached.
			if (mHandle == null)
			{
				try
				{
					mHandle = ((EngineDatabase)mPega.getDatabase()).findHandle( mRule, mCircumstanceOverride, mCircumstanceDateOverride, mDateOverride);
				}
				catch (DatabaseException ex)
				{
					throw new PRRuntimeException(ex);
				}
			}
			return mHandle;
		}

		/**
		   Get the InsID for this rule

		   @return InsID
		 */
		protected String getInsID()
		{
			if (mInsID == null)
			{
				// The family name is computed once and cached for duplicate checks by pxInsId.
				ClassDefinition classDef = mPega.getDatabase().getClassDef(mRule.getString("pxObjClass"));
				mInsID = PREngineProvider.getData().getInstanceName().getFamilyName(classDef, mRule);
			}
			return mInsID;
		}


	}

	/**
	   This is a rule to execute that is a list or collection, holding its child rules.
	 */
	private static class CompositeRuleToExecute extends RuleToExecute
	{
		/**
		   Rules within this rule to execute
		   Must be List<RuleToExecute>.
		 */
		protected List mChildRules = new ArrayList();

		/**
		 * Constructor for CompositeRuleToExecute.
		 * 
		 * CompositeRuleToExecute is always a list or collection, so it will run that.
		 * 
		 * Since it has no circumstance options.
		 * 
		 * @param aRule Rule to execute, containing the name of the list, collection, etc...
		 * @param aStepPage Page that is the handle this rule is to work on
		 * @param aPega The PegaAPI to be used during rule resolution
		 */
		protected CompositeRuleToExecute(StringMap aRule, ClipboardPage aStepPage, PegaAPI aPega)
		{
			super(aRule, aStepPage, null, null, null, aPega);
		}
	}

	private static final class DuplicateHandling
	{
		/**
		 * Must stay declared before oAll and the other constants: static fields initialise in text
		 * order, so the constructors would otherwise put into a null map.
		 */
		private static final HashMap oTypes = new HashMap();

		protected static final DuplicateHandling oAll = new DuplicateHandling("All");

		protected static final DuplicateHandling oRemoveDupInsKeys = new DuplicateHandling("RemoveDupInsKey");

		protected static final DuplicateHandling oRemoveDupInsIDs = new DuplicateHandling("RemoveDupInsID");

		private final String mText;

		private DuplicateHandling(String aText)
		{
			mText = aText;
			oTypes.put(mText, this);
		}

		protected static DuplicateHandling parse(String aText)
		{
			// Looked up by exact text; any value other than the three registered ones, including
			// null or empty, fails.
			DuplicateHandling result = (DuplicateHandling)oTypes.get(aText);
			if (result == null)
			{
				throw new PRRuntimeException("Rule has unknown duplicate handling specification: \"" + aText + "\"");
			}
			return result;
		}

	}

}
