/*
 * Connects clipboard property changes to declarative rules through static helpers. trackIfRequired
 * goes through the watch entries for a changed property and asks each "When" entry for matching
 * forward-chaining rules. It records at most one VariableChange per scope in a call: scope 1 on
 * the thread's change lists, scopes 2 and 4 on the top-level page's. It then marks the property so
 * later calls skip those scopes. The candidate lookups return null for blank or "Code-" class
 * names and otherwise delegate to ProcessingSupport. The match checks trim a reference whose first
 * element has a non-empty name before asking the AtomicChangeReference.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.DeclarativeReporterImpl;
import com.lanritec.belvarex.engine.infengine.VariableChange;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.infengine.cbi.BaseRule;
import com.lanritec.belvarex.engine.infengine.cbi.DeclarativeRule;
import com.lanritec.belvarex.engine.infengine.cbi.ProcessingSupport;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Collection;
import java.util.List;

public class DeclarativeSupport
{
	public static final String COPYRIGHT =  "Copyright (c) 2006  Sample Vendor Co." ;
	public static final String VERSION = ModuleVersion.register( "$Id: DeclarativeSupport.java,v 1.6 2007/05/03 21:00:28 jsmith Exp $" );


	/**
	 * Returns null when the class name is null, empty or starts with "Code-"; otherwise the result
	 * comes straight from ProcessingSupport.
	 */
	protected static final Collection getPropertyCandidates(PRThreadImpl aThread, String aClassName, String aPropertyName)
	{
		//Code properties are a special case that NEVER has a chainable property
		if( (aClassName == null) || aClassName.equals("") || aClassName.startsWith("Code-"))
			{ return null; }

		return ProcessingSupport.getPropertyCandidates(aThread, aClassName, aPropertyName);
	}



	/**
	 * aWatchRules is cast to a List of AtomicChangeReference. When aRefBeforeDelete is non-null,
	 * it replaces the property's own reference, and for page properties each recorded change also
	 * carries a copy of the page.
	 */
	protected static final void trackIfRequired
	(
		PRThreadImpl aThread,
		Collection aWatchRules,
		ClipboardPageBase aTopLevelPage,
		ClipboardPropertyBase aChangedProp,
		ClipboardPageBase aParentPage,
		PropertyReference aRefBeforeDelete
	)
	{
		List lstWatchRules = (List)aWatchRules;
		// Each holds the first change recorded for its scope in this call, so later matching rules
		// of the same scope add nothing.
		VariableChange vcScopeStep = null;
		VariableChange vcScopeIndex = null;
		VariableChange vcScopeTrigger = null;

		// Check if any matching rules are defined
		for (int i = 0; i < lstWatchRules.size(); i++)
		{
			AtomicChangeReference acrEntry = (AtomicChangeReference)lstWatchRules.get(i);
			// Entries of any other change type are ignored entirely.
			if (acrEntry.getChangeType().equals("When"))
			{
				// Skip rules whose scope has already been tracked for this property
				BaseRule brScopeCheck = acrEntry.getRule();
				if (brScopeCheck instanceof DeclarativeRule)
				{
					int nRuleScope = ((DeclarativeRule)brScopeCheck).getScope();
					if (aChangedProp.alreadyTracked(nRuleScope))
					{
						continue;
					}
				}
				// The reference is rebuilt for every "When" entry that is not skipped.
				PropertyReference prThisChange =
					(aRefBeforeDelete == null ? aChangedProp.getReferenceObject(aTopLevelPage) : aRefBeforeDelete);
				// This reference sometimes starts with a '.' and sometimes not
				if (!prThisChange.getElement(0).getName().equals(""))
				{
					// For example, a reference whose element 0 is named "X" becomes
					// subReference(1, size), so matching starts at the second element.
					prThisChange =
						prThisChange.subReference(1, prThisChange.size());
				}

				List lstMatchingRules = acrEntry.getMatchingForwardChaininingRules(aThread, aTopLevelPage, prThisChange);
				if (lstMatchingRules != null)
				{
					for (int j = 0; j < lstMatchingRules.size(); j++)
					{
						DeclarativeRule drMatch = (DeclarativeRule)lstMatchingRules.get(j);
						if (drMatch != null)
						{
							// Only scopes 1, 2 and 4 are accepted, and any other value throws
							// IllegalStateException. Scope 1 goes to the thread's change lists,
							// while scopes 2 and 4 go to the top-level page's.
							switch (drMatch.getScope())
							{
								case 1:
									if (vcScopeStep == null)
									{
										vcScopeStep = new VariableChange(acrEntry, drMatch, aChangedProp, prThisChange, aParentPage, determineValueForDelete(aChangedProp, aRefBeforeDelete));
										aThread.getChangeLists().addChangedProperty(vcScopeStep, 1);
										// Marking the scope makes the alreadyTracked check above
										// skip rules of this scope for the same property later.
										aChangedProp.setTracked(1);
									}
									break;

								case 2:
									if (vcScopeIndex == null)
									{
										vcScopeIndex = new VariableChange(acrEntry, drMatch, aChangedProp, prThisChange, aParentPage, determineValueForDelete(aChangedProp, aRefBeforeDelete));
										aTopLevelPage.getChangeLists().addChangedProperty(vcScopeIndex, 2);
										aChangedProp.setTracked(2);
									}
									break;

								case 4:
									if (vcScopeTrigger == null)
									{
										vcScopeTrigger = new VariableChange(acrEntry, drMatch, aChangedProp, prThisChange, aParentPage, determineValueForDelete(aChangedProp, aRefBeforeDelete));
										aTopLevelPage.getChangeLists().addChangedProperty(vcScopeTrigger, 4);
										aChangedProp.setTracked(4);
									}
									break;

								default:
									throw new IllegalStateException("implementation error");
							}
						}
					}
				}
			}
		}

		// The statistic and the reporter are each updated once per call, however many scopes were
		// recorded.
		if ((vcScopeStep != null) || (vcScopeIndex != null) || (vcScopeTrigger != null))
		{
			PALImpl pal = (PALImpl)aThread.getPAL();
			((PALCount)pal.getStatVal( PALStatistic.oTrackedPropertyChangesCount )).increment();

			// The reference passed to the reporter is picked in the order scope 1, then 2, then 4.
			VariableChange vcRef = (vcScopeStep != null ? vcScopeStep :
									(vcScopeIndex != null ? vcScopeIndex :
									(vcScopeTrigger != null ? vcScopeTrigger : null)));

			((DeclarativeReporterImpl)(aThread.getInfEngUtils().getReporter()))
				.notePropertyChangeTracked
					(aChangedProp.getReference(),
					vcRef.getChangeReference()
					);
		}

		return;
	}


	/**
	 * Returns null unless aRefBeforeDelete is set and the property holds a page. In that case it
	 * returns copy(false, true) of the page value, made when the change is built.
	 */
	private static ClipboardPage determineValueForDelete
	(
		ClipboardPropertyBase aChangedProp,
		PropertyReference aRefBeforeDelete
	)
	{
		ClipboardPage cpValueBeforeDelete = null;
		if (aRefBeforeDelete != null && aChangedProp.isPage())
		{
			cpValueBeforeDelete = aChangedProp.getPageValue().copy(false, true);
		}
		return cpValueBeforeDelete;
	}



	/**
	 * Uses the same guard as getPropertyCandidates but returns the List from
	 * ProcessingSupport.getAutoChainCandidates.
	 */
	public static final List getAutoChainCandidates(PRThreadImpl aThread, String aClassName, String aPropertyName)
	{
		//Code properties are a special case that NEVER has a chainable property
		if( (aClassName == null) || aClassName.equals("") || aClassName.startsWith("Code-"))
			{ return null; }
		
		return ProcessingSupport.getAutoChainCandidates(aThread, aClassName, aPropertyName);
	}


	public static final boolean isAutoChainMatch
	(
		PRThreadImpl aThread,
		ClipboardPage aTopLevelPage,
		ClipboardProperty aChainCheck,
		AtomicChangeReference aCandidate
	)
	{
		// The cast requires aChainCheck to be a ClipboardPropertyBase, and the reference is built
		// relative to aTopLevelPage.
		PropertyReference prAutoChainCheck =
			((ClipboardPropertyBase)aChainCheck).getReferenceObject(aTopLevelPage);

		// The reference sometimes starts with a '.' and sometimes not
		if (!prAutoChainCheck.getElement(0).getName().equals(""))
		{
			prAutoChainCheck =
				prAutoChainCheck.subReference(1, prAutoChainCheck.size());
		}
		return aCandidate.validateAsAutoChainMatch(aThread, aTopLevelPage, prAutoChainCheck);
	}


	/**
	 * Uses the same reference trimming as isAutoChainMatch; only the final call differs, asking
	 * validateAsExpressionTarget instead.
	 */
	public static final boolean isExpressionTarget
	(
		PRThreadImpl aThread,
		ClipboardPage aTopLevelPage,
		ClipboardProperty aChainCheck,
		AtomicChangeReference aCandidate
	)
	{
		PropertyReference prAutoChainCheck =
			((ClipboardPropertyBase)aChainCheck).getReferenceObject(aTopLevelPage);

		// The reference sometimes starts with a '.' and sometimes not
		if (!prAutoChainCheck.getElement(0).getName().equals(""))
		{
			prAutoChainCheck =
				prAutoChainCheck.subReference(1, prAutoChainCheck.size());
		}
		return aCandidate.validateAsExpressionTarget(aThread, aTopLevelPage, prAutoChainCheck);
	}


	public static final boolean doesTargetMatchReference
	(
		PRThreadImpl aThread,
		String aTopLevelPageClass,
		String aPropertyReference,
		AtomicChangeReference aCandidate
	)
	{
		// Works from a reference string and a class name instead of live clipboard objects; the
		// reference comes from PropertyReferencePool with the flag true.
		PropertyReference prAutoChainCheck =
			PropertyReferencePool.get(aPropertyReference, true);

		// The reference sometimes starts with a '.' and sometimes not
		if (!prAutoChainCheck.getElement(0).getName().equals(""))
		{
			prAutoChainCheck =
				prAutoChainCheck.subReference(1, prAutoChainCheck.size());
		}
		return aCandidate.lookForExpressionTargetAtReference(aThread, aTopLevelPageClass, prAutoChainCheck);
	}


} // end of DeclarativeSupport class
