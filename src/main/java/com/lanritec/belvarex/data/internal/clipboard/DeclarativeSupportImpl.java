package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeLoggingUtility;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeReporterListener;
import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.VariableChange;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DecisionRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeRuleInternal;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.DeclarativeAction;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Static helpers that decide whether a clipboard property change must be recorded for forward
 * chaining, and that run immediate-scope declarative actions in place.
 */
public class DeclarativeSupportImpl
{
	private static final String VERSION = ModuleVersion
			.register("$Id: DeclarativeSupportImpl.java 172964 2016-01-28 09:22:26Z JordanLee $");

	// to log messages for java debugging
	private static final LogHelper oLogDeclarativeSupportImpl = new LogHelper(DeclarativeSupportImpl.class);

	/**
	 * Get properties that are candidates for forward chaining
	 *
	 * @param aThread
	 *            identifies the requestor to this rule.
	 * @param aClassName
	 *            to which change may propogate.
	 * @param aPropertyName
	 *            that has changed.
	 * @param aDCM
	 *            cache manger for declarative rule requests
	 * @return List of properties that need to be checked against the changed property for scopes
	 */
	protected final static Collection getPropertyCandidates(IPRThread aThread, String aClassName, String aPropertyName,
															DeclarativeCacheManager aDCM)
	{
		// Classes prefixed "Code-" never yield candidates; callers get null rather than an empty
		// collection and must check for it.
		if (aClassName.startsWith("Code-")) return null; // Code sets are not PC-based
		return PREngineProvider.getExec().getProcessingSupport(aDCM).getPropertyCandidates(aThread, aClassName,
				aPropertyName);
	}

	/**
	 * Get properties that are candidates for forward chaining
	 *
	 * @param aThread
	 *            identifies the requestor to this rule.
	 * @param aClassName
	 *            to which change may propogate.
	 * @param aPropertyName
	 *            that has changed.
	 * @return List of properties that need to be checked against the changed property for scopes
	 */
	protected final static Collection getPropertyCandidates(IPRThread aThread, String aClassName, String aPropertyName)
	{
		// A null cache manager is passed through to getProcessingSupport unchanged.
		return getPropertyCandidates(aThread, aClassName, aPropertyName, null);
	}

	/**
	 * Check for tracked property and issue change record.
	 *
	 * @param aThread
	 *            identifies the requestor to this rule.
	 * @param aWatchRules
	 *            the tracked property CRs.
	 * @param aTopLevelPage
	 *            to which change occurred.
	 * @param aChangedProp
	 *            that has changed.
	 * @param aParentPage
	 *            parent page of the changed property
	 * @param aChangedPropRef
	 *            full reference to the property that change.
	 * @param aIsDeletion
	 *            - whether this is the result of a delete operation; if so, a copy of the changed page value is
	 *            passed along with the change record.
	 * @param aAllRefs
	 *            - A full list of all AutoByRefs that may need processing
	 */
	protected final static void trackIfRequired(IPRThread aThread, Collection aWatchRules,
			ClipboardPageBase aTopLevelPage, ClipboardPropertyBase aChangedProp, ClipboardPageBase aParentPage,
			PropertyReferenceImpl aChangedPropRef, boolean aIsDeletion, List<ReferenceAndContext> aAllRefs)
	{
		VariableChange vcScopeStep = null;
		VariableChange vcScopeIndex = null;
		VariableChange vcScopeTrigger = null;
		AtomicChangeReference acrUsed = null;
		Map<String, Map<String, Set<String>>> decisionRulesAlreadyChecked = null;

		// The cast requires the caller to pass a List; any other Collection fails here with a
		// ClassCastException.
		List lstWatchRules = (List) aWatchRules;

		// Depending on the scope about to check, look for a match
		for (int i = 0; i < lstWatchRules.size(); i++)
		{
			// an AtomicChangeReference instance
			AtomicChangeReference acrEntry = (AtomicChangeReference) lstWatchRules.get(i);
			// Only "When" change entries are matched; entries of every other change type are
			// skipped entirely.
			if (acrEntry.getChangeType().equals("When"))
			{
				// Skip rules whose scope was already tracked for this property,
				// and decision rules already checked for the same class, applies-to and purpose.
				BaseRule brScopeCheck = acrEntry.getRule();
				if (brScopeCheck instanceof DeclarativeRuleInternal)
				{
					int nRuleScope = ((DeclarativeRuleInternal) brScopeCheck).getScope();
					// Scopes 1, 2 and 4 are bit flags recorded on the property by setTracked, so a
					// scope already queued for it is skipped; immediate scope (8) is never
					// skipped, because it runs at once instead of queueing.
					if (nRuleScope < 8 && aChangedProp.alreadyTracked(nRuleScope))
						continue;
				}
				else
				{
					// Any rule that is not a DeclarativeRuleInternal is treated as a DecisionRule,
					// and the cast below fails for any other BaseRule.
					if (decisionRulesAlreadyChecked != null)
					{
						Map<String, Set<String>> appliesToChecked = decisionRulesAlreadyChecked
								.get(brScopeCheck.getObjClass());
						if (appliesToChecked != null)
						{
							Set<String> purposesChecked = appliesToChecked.get(brScopeCheck.getAppliesTo());
							if (purposesChecked != null && purposesChecked.contains(((DecisionRule) brScopeCheck).getPurpose()))
								continue;
						}
					}
				}

				// drop the leading page name, if any
				if (!aChangedPropRef.getElement(0).getName().equals(""))
				{
					// Watch matching expects a reference relative to the top level page, so a
					// leading page name is removed; an unnamed first element means the reference
					// is already relative.
					aChangedPropRef = aChangedPropRef.subReference(1, aChangedPropRef.size());
				}

				List lstMatchingRules = acrEntry.getMatchingForwardChainingRules(aThread, aTopLevelPage,
						aChangedPropRef);
				if (lstMatchingRules != null)
				{
					for (int j = 0; j < lstMatchingRules.size(); j++)
					{
						// Check the return for null
						DeclarativeRuleInternal drMatch = (DeclarativeRuleInternal) lstMatchingRules.get(j);
						if (drMatch != null)
						{
							// At most one change record per scope is created for each call, even
							// when several rules match, so the same property is never queued twice
							// in one scope.
							switch (drMatch.getScope())
							{
								case 1: // step scope
									if (vcScopeStep == null)
									{
										// Step scope queues on the thread, while index and trigger
										// scope queue on the top level page, so a null top level
										// page will fail only for those two scopes.
										vcScopeStep = PREngineProvider.getExec()
												.ctorVariableChange(acrEntry, drMatch, aChangedProp, aChangedPropRef,
														aParentPage,
														aIsDeletion ? determineValueForDelete(aChangedProp, aChangedPropRef) : null,
														aTopLevelPage, aAllRefs);
										// Queue this property on the thread's change lists
										aThread.getChangeLists().addChangedProperty(vcScopeStep, 1);
										aChangedProp.setTracked(1);
									}
									break;

								case 2: // index scope
									if (vcScopeIndex == null)
									{
										vcScopeIndex = PREngineProvider.getExec()
												.ctorVariableChange(acrEntry, drMatch, aChangedProp, aChangedPropRef,
														aParentPage,
														aIsDeletion ? determineValueForDelete(aChangedProp,
																aChangedPropRef) : null,
														aTopLevelPage, aAllRefs);
										// Queue this property on the top level page's change lists
										aTopLevelPage.getChangeLists().addChangedProperty(vcScopeIndex, 2);
										aChangedProp.setTracked(2);
									}
									break;

								case 4: // trigger scope
									if (vcScopeTrigger == null)
									{
										vcScopeTrigger = PREngineProvider.getExec()
												.ctorVariableChange(acrEntry, drMatch, aChangedProp, aChangedPropRef,
														aParentPage,
														aIsDeletion ? determineValueForDelete(aChangedProp,
																aChangedPropRef) : null,
														aTopLevelPage, aAllRefs);
										// Keep track of this one, too.
										aTopLevelPage.getChangeLists().addChangedProperty(vcScopeTrigger, 4);
										aChangedProp.setTracked(4);
									}
									break;

								case 8: // immediate scope
									// Immediate scope runs the action right away and leaves no
									// change record, so it alone does not trigger the debug log
									// and PAL count below.
									handleImmediateScopeOperations(aThread, aTopLevelPage, aChangedPropRef, acrEntry,
											drMatch);
									break;

								default:
									// Any scope value outside 1, 2, 4 and 8 is rejected here.
									throw new IllegalStateException("implementation error");
							}
						}
						// remember the first entry that returned matching rules, for logging the change
						if (acrUsed == null)
						{
							// acrUsed is set whenever the list of matches is non-null, even if
							// every entry in it was null.
							acrUsed = acrEntry;
						}
					}
				}
				// The purpose is recorded only when later entries remain, because nothing after
				// the last entry would look it up; the map is built lazily, so the common case
				// allocates nothing.
				if ((brScopeCheck instanceof DecisionRule) && i + 1 < lstWatchRules.size())
				{
					if (decisionRulesAlreadyChecked == null)
					{
						decisionRulesAlreadyChecked = new HashMap<>(4);
					}
					Map<String, Set<String>> appliesToChecked = decisionRulesAlreadyChecked.get(brScopeCheck.getObjClass());
					if (appliesToChecked == null)
					{
						appliesToChecked = new HashMap<>(4);
						decisionRulesAlreadyChecked.put(brScopeCheck.getObjClass(), appliesToChecked);
					}
					Set<String> purposesChecked = appliesToChecked.get(brScopeCheck.getAppliesTo());
					if (purposesChecked == null)
					{
						purposesChecked = new HashSet<>(4);
						appliesToChecked.put(brScopeCheck.getAppliesTo(), purposesChecked);
					}
					purposesChecked.add(((DecisionRule) brScopeCheck).getPurpose());
				}
			}
		}
		// PAL counting and reporter notification happen only when a record was queued in step,
		// index or trigger scope; aThread must be non-null at that point even though the logging
		// above allows null.
		if (vcScopeStep != null || vcScopeIndex != null || vcScopeTrigger != null)
		{
			if (oLogDeclarativeSupportImpl.isDebugEnabled())
			{
				String diag = "";
				if (aThread != null)
					diag = aThread.getRequestor().getId();
				String msg = "TrackChg," + diag + ", prop " + aChangedPropRef
						+ (aTopLevelPage == null ? " (null tlp)"
								: " on tlp " + aTopLevelPage.getName() + " of class " + aTopLevelPage.getClassName())
						+ ", " + (vcScopeIndex != null ? "index " : "") + (vcScopeStep != null ? "step " : "")
						+ (vcScopeTrigger != null ? "trigger " : "") + "scope(s)";
				if (aThread != null)
				{
					IExecutable tools = (IExecutable) aThread.getPublicAPI();
					if (tools != null)
						msg += ", act. " + tools.getActivityStepDetails();
				}

				if (aTopLevelPage == null)
				{
					oLogDeclarativeSupportImpl.debug(msg);
				}
				else
				{
					JSONObject message = DeclarativeLoggingUtility.buildJSONMessageWithContextInfo(aTopLevelPage, msg, "Forward Chain - Tracking");
					oLogDeclarativeSupportImpl.debug(message);
				}
			}
			IPAL pal = (IPAL) aThread.getPAL();
			((PALCount) pal.getStatVal(PREngineProvider.getMon().getPALStatFinder().getTrackedPropertyChangesCount())).increment();
			DeclarativeReporterListener declReporter = ((InfEngUtilsAPI) aThread.getInfEngUtils()).getDeclarativeReporterListener();
			// The reference and key are passed as suppliers, so they are computed only if the
			// reporter actually asks for them.
			declReporter.notePropertyChangeTracked(() -> aChangedProp.getReference(), acrUsed,
					()->aTopLevelPage != null ? aTopLevelPage.getString("pzInsKey", true) : null);
		}
	}

	/**
	 * Handle what happens when a declarative rule is evaluated for Immediate scope
	 *
	 * @param aThread
	 *            Requesting thread
	 * @param aTopLevelPage
	 *            Top level page of the reference
	 * @param aChangedPropRef
	 *            reference that has changed and needs propagation
	 * @param aAcrEntryWhen
	 *            "When" conditional chaining rule
	 * @param aDeclarativeRule
	 *            Declarative rule matched in scope
	 */
	private static void handleImmediateScopeOperations(IPRThread aThread, ClipboardPageBase aTopLevelPage,
			PropertyReferenceImpl aChangedPropRef, AtomicChangeReference aAcrEntryWhen,
			DeclarativeRuleInternal aDeclarativeRule)
	{
		// Run the declarative action with the page at the index that got modified,
		// rather than the page where the rule was defined.
		PropertyReferenceImpl propRef = aChangedPropRef;
		// With no base context, or when the base property is absent on the page, the top level
		// page itself becomes the context page.
		PropertyReference.I ref = aAcrEntryWhen.getBaseContext(propRef);
		ClipboardPropertyBase parentProp = ref != null ? (ClipboardPropertyBase) ref.getIfPresent(aTopLevelPage) : null;
		ClipboardPageBase contextPage = parentProp != null ? (ClipboardPageBase) parentProp.getPageValue()
				: aTopLevelPage;

		performDeclarativeAction(aThread, contextPage, propRef, aDeclarativeRule);
	}

	/**
	 * Perform the declarative action by the declarative rule
	 *
	 * @param aThread
	 *            Requesting thread
	 * @param aContextPage
	 *            Context page for the action
	 * @param aChangedPropRef
	 *            reference that has changed and needs propagation
	 * @param aDeclarativeRule
	 *            Declarative rule matched in scope
	 */
	private static void performDeclarativeAction(IPRThread aThread, ClipboardPageBase aContextPage,
			PropertyReferenceImpl aChangedPropRef, DeclarativeRuleInternal aDeclarativeRule)
	{
		DeclarativeAction action = aDeclarativeRule.getDeclarativeAction();
		// Left as the shared empty set when the action does not ask for watched properties, so
		// nothing is allocated in that case.
		Collection<ClipboardProperty> applicableWatchProperties = Collections.emptySet();
		if (action.shouldExtractWatchedProperties())
		{
			applicableWatchProperties = extractWatchProperties(aContextPage, aChangedPropRef, aDeclarativeRule);
		}

		if (oLogDeclarativeSupportImpl.isDebugEnabled())
		{
			// The builder comes from StringBuilderFactory and is not released here.
			StringBuilder log = StringBuilderFactory.acquire();
			log.append("Triggering declarative action ")
					.append(action.getClass())
					.append(" for declarative rule: ")
					.append(aDeclarativeRule.getHandle())
					.append(". Found ")
					.append(applicableWatchProperties.size())
					.append(" changed properties for reference: ")
					.append(aChangedPropRef.toString());
			oLogDeclarativeSupportImpl.debug(log);
		}

		action.perform(aThread, aContextPage, aChangedPropRef.toString(), applicableWatchProperties, aDeclarativeRule);
	}

	/**
	 * Returns a collection of changed {@link ClipboardProperty} matching the watch references of the provided
	 * {@link DeclarativeRuleInternal}
	 *
	 * @param contextPage
	 *            context page for the provided {@link DeclarativeRuleInternal} execution
	 * @param aChangedPropRef
	 *            the changed property reference that triggers this rule
	 * @param aDeclarativeRule
	 *            the declarative rule that triggered this action
	 * @return a collection of changed {@link ClipboardProperty} matching the watch references of the provided
	 *         {@link DeclarativeRuleInternal}
	 */
	private static Collection<ClipboardProperty> extractWatchProperties(ClipboardPageBase contextPage,
			PropertyReferenceImpl aChangedPropRef, DeclarativeRuleInternal aDeclarativeRule)
	{
		List<ITrackableReference> watchReferences = aDeclarativeRule.getWatchReferences();

		Set<ClipboardProperty> applicableWatchProperties = new HashSet<>();
		// Watch references are de-duplicated by their unmodified text, so two entries with the
		// same text are filtered only once.
		Set<String> processedWatchReferences = new HashSet<>(watchReferences.size());
		for (ITrackableReference watchReference : watchReferences)
		{
			PropertyReference.I reference = PropertyReferencePoolImpl.get(watchReference.getUnmodifiedReference(), true);

			// Check if it's unique and identified by the given unmodified reference form of the one being watched
			if (!processedWatchReferences.contains(watchReference.getUnmodifiedReference()) && !isWatchReferenceNotApplicable(aChangedPropRef, reference))
			{
				processedWatchReferences.add(watchReference.getUnmodifiedReference());

				ListOfObject filteredList;
				// The longer of the two references is filtered, so the results are the most
				// specific properties, for example the watched ".A.B" rather than the changed
				// ".A".
				if (reference.size() > aChangedPropRef.size())
					filteredList = reference.filterInternal(contextPage);
				else
					filteredList = aChangedPropRef.filterInternal(contextPage);

				if (filteredList == null)
				{
					continue;
				}

				for (int index = 0; index < filteredList.size(); index++)
				{
					applicableWatchProperties.add((ClipboardProperty) filteredList.get(index));
				}
			}
		}
		return applicableWatchProperties;
	}

	/**
	 * In one of results:
	 * <ul>
	 * <li>watch reference is shorter than the changed property reference</li>
	 * <li>watch reference does not start with the changed property reference</li>
	 * </ul>
	 *
	 * @param aChangedPropRef
	 *            the changed property reference that triggers this rule
	 * @param reference
	 *            the watch reference to check
	 * @return true if watch reference is not applicable for aChangedPropRef
	 */
	private static boolean isWatchReferenceNotApplicable(PropertyReferenceImpl aChangedPropRef, PropertyReference.I reference)
	{
		// Applicable only when the watch reference extends the changed one; for example, changed
		// ".A" applies to watch ".A.B" but not to watch ".C".
		return reference.size() < aChangedPropRef.size() || !reference.startsWith(aChangedPropRef);
	}

	/**
	 * Snag a copy of a changed property if necessary.
	 *
	 * @param aChangedProp the result of the changing operation
	 * @param aRefBeforeDelete reference of the changed property; no copy is made if null
	 * @return a copy of the changed page value, or null
	 */
	private static ClipboardPage determineValueForDelete(ClipboardPropertyBase aChangedProp, PropertyReference.I aRefBeforeDelete)
	{
		ClipboardPage cpValueBeforeDelete = null;
		// A copy is made only for page values; for any other property the result is null.
		if (aRefBeforeDelete != null)
		{
			if (aChangedProp.isPage())
			{
				// copy the page value before it is deleted
				cpValueBeforeDelete = aChangedProp.getPageValue().copy(false, true);
			}
		}
		return cpValueBeforeDelete;
	}

	/**
	 *
	 * Provides the list of Declarative Rules (forward chained rules) that match possible candidate for a property (i.e
	 * subProp) within the provided page.
	 *
	 *
	 * @param aThread
	 *            The IPRThread reference
	 * @param aClassName
	 *            The class of the non-top level page that changed
	 * @param aPropertyName
	 *            The name of the property that changed to trigger this method
	 * @return java.util.List
	 */
	public final static java.util.List getAutoChainCandidates(IPRThread aThread, String aClassName, String aPropertyName)
	{
		return getAutoChainCandidates(aThread, aClassName, aPropertyName, null);
	}

	/**
	 * Provides the list of Declarative Rules (forward chained rules) that match possible candidate for a property (i.e
	 * subProp) within the provided page.
	 * 
	 * @param aThread
	 *            The IPRThread reference
	 * @param aClassName
	 *            The class of the non-top level page that changed
	 * @param aPropertyName
	 *            The name of the property that changed to trigger this method
	 * @param aCacheManager
	 *            for declarative rule requests
	 * @return java.util.List
	 */
	public final static java.util.List getAutoChainCandidates(IPRThread aThread, String aClassName, String aPropertyName,
			DeclarativeCacheManager aCacheManager)
	{
		// Null, empty and "Code-" class names all return null, never an empty list.
		if (aClassName == null || aClassName.equals("") || aClassName.startsWith("Code-")) return null;
		return PREngineProvider.getExec().getProcessingSupport(aCacheManager).getAutoChainCandidates(aThread, aClassName,
				aPropertyName);
	}

	/**
	 *
	 * Uses AtomicChangeReference#validateAsAutoChainMatch to verify if the given candidate matches the given property.
	 *
	 * @param aThread
	 *            The Thread indicating the requestor. Used to determine Clipboard and DNODEs.
	 * @param aTopLevelPage
	 *            The top level page for change.
	 * @param aChainCheck
	 *            The property to check for forward chaining
	 * @param aCandidate
	 *            The candidate to check for a possible match.
	 * @return boolean
	 */
	public final static boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage,
			ClipboardProperty aChainCheck, AtomicChangeReference aCandidate)
	{

		// Get the reference object of the property
		PropertyReferenceImpl prAutoChainCheck = (PropertyReferenceImpl) ((ClipboardPropertyAPI) aChainCheck)
				.getReferenceObject(aTopLevelPage);
		// drop the leading page name, if any
		if (!prAutoChainCheck.getElement(0).getName().equals(""))
		{
			// Made relative to the top level page in the same way as in trackIfRequired, so the
			// match uses the same reference form.
			prAutoChainCheck = prAutoChainCheck.subReference(1, prAutoChainCheck.size());
		}
		return aCandidate.validateAsAutoChainMatch(aThread, aTopLevelPage, prAutoChainCheck);
	}

	/**
	 * 
	 * Use this method to determine if the reference to the provided ClipboardProperty is part of the expression tree
	 * of this DeclarativeRule. This gives a true / false and does not check reference names or change types, just if the
	 * passed reference is part of the expression tree.
	 *
	 * @param aThread
	 *            The Thread indicating the requestor. Used to determine Clipboard and DNODEs.
	 * @param aTopLevelPage
	 *            The top level page for change.
	 * @param aChainCheck
	 *            The property to check for forward chaining
	 * @param aCandidate
	 *            The candidate to check for a possible match.
	 * @return true if the property's reference is an expression target of the candidate
	 */
	public final static boolean isExpressionTarget(IPRThread aThread, ClipboardPage aTopLevelPage,
			ClipboardProperty aChainCheck, AtomicChangeReference aCandidate)
	{

		// Get the reference object of the property
		PropertyReferenceImpl prAutoChainCheck = (PropertyReferenceImpl) ((ClipboardPropertyAPI) aChainCheck)
				.getReferenceObject(aTopLevelPage);
		// drop the leading page name, if any
		if (!prAutoChainCheck.getElement(0).getName().equals(""))
		{
			prAutoChainCheck = prAutoChainCheck.subReference(1, prAutoChainCheck.size());
		}
		return aCandidate.validateAsExpressionTarget(aThread, aTopLevelPage, prAutoChainCheck);
	}

	/**
	 * 
	 * Use this method to determine if the reference (string) is part of the expression tree of this DeclarativeRule.
	 * This gives a true / false and does not check reference names or change types, just if the passed reference is
	 * part of the expression tree.
	 *
	 * @param aThread
	 *            The Thread indicating the requestor. Used to determine Clipboard and DNODEs.
	 * @param aTopLevelPageClass
	 *            Class of the top level page for change.
	 * @param aPropertyReference
	 *            - to verify agains
	 * @param aCandidate
	 *            The candidate to check for a possible match.
	 * @return true if the reference is an expression target of the candidate
	 */
	public final static boolean doesTargetMatchReference(IPRThread aThread, String aTopLevelPageClass, String aPropertyReference,
			AtomicChangeReference aCandidate)
	{

		// Get the property reference
		PropertyReferenceImpl prAutoChainCheck = PropertyReferencePoolImpl.get(aPropertyReference, true);
		// drop the leading page name, if any
		if (!prAutoChainCheck.getElement(0).getName().equals(""))
		{
			// Unlike the two methods above, the reference is parsed from text through the pool,
			// not taken from a live property.
			prAutoChainCheck = prAutoChainCheck.subReference(1, prAutoChainCheck.size());
		}
		return aCandidate.lookForExpressionTargetAtReference(aThread, aTopLevelPageClass, prAutoChainCheck);
	}

	/**
	 * Instance adapter that exposes the static methods through DeclarativeSupport.StaticI; it
	 * holds no state.
	 */
	public static class StaticHelper implements DeclarativeSupport.StaticI
	{
		@Override
		public List getAutoChainCandidates(IPRThread aThread, String aClassName, String aPropertyName)
		{
			return DeclarativeSupportImpl.getAutoChainCandidates(aThread, aClassName, aPropertyName);
		}

		@Override
		public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, ClipboardProperty aChainCheck,
				AtomicChangeReference aCandidate)
		{
			return DeclarativeSupportImpl.isAutoChainMatch(aThread, aTopLevelPage, aChainCheck, aCandidate);
		}

		@Override
		public boolean isExpressionTarget(IPRThread aThread, ClipboardPage aTopLevelPage, ClipboardProperty aChainCheck,
				AtomicChangeReference aCandidate)
		{
			return DeclarativeSupportImpl.isExpressionTarget(aThread, aTopLevelPage, aChainCheck, aCandidate);
		}

		@Override
		public boolean doesTargetMatchReference(IPRThread aThread, String aTopLevelPageClass,
												String aPropertyReference, AtomicChangeReference aCandidate)
		{
			return DeclarativeSupportImpl.doesTargetMatchReference(aThread, aTopLevelPageClass, aPropertyReference,
					aCandidate);
		}
	}

}
