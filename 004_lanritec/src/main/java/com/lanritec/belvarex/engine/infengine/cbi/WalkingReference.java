package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DeclareChangesHelper;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.List;

/**
   This class represents a valid change reference which will be "walked" from one or more leaf
   references, backward through a ReferenceEmitter object, eventually ending up at a top-level class.
   It may be used to encapsulate a When rule watch for when rules, or one designation for required Decision rules.
   All references are fully materialized from the leaf children out.
 */

public class WalkingReference implements ITrackableReference
{

	public static final String COPYRIGHT =
			"Copyright (c) 2006  Example Corp.";
	public static final String VERSION =
			ModuleVersion.register("$Id: WalkingReference.java,v 1.4 2007/05/03 21:00:28 devuser Exp $");

	private static final LogHelper oLog =
			new LogHelper(WalkingReference.class);

	private final DecisionRule mRule;

	private final String mTopLevelClass;

	private final String mReference;

	private final String mFullDesignatedPath;

	private final String mUnmodifiedPath;

	private final String mChangeClass;

	private final String mChangeProperty;

	private final PropertyReference mMaterializedReference;

	private String mStringRep;


	public String getChangeType()
	{
		return "When";
	}


	/**
	 * The designated reference is materialized once here, because every match check compares
	 * against it.
	 */
	public WalkingReference(final DecisionRule aRule, final String aTopLevelClass, final ClipboardPage aChangeDesignationPage)
	{
		mRule = aRule;
		mTopLevelClass = aTopLevelClass;
		mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
		mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
		mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
		mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
		mChangeProperty = DeclarativeCommon.normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
		mMaterializedReference = PropertyReferencePool.get(mReference, true);
	}


	//
	// Reading from WalkingReference
	//

	public List getMatchingForwardChaininingRules(final PRThreadImpl aThread, final ClipboardPage aTopLevelPage, final PropertyReference aChangeReference)
	{
		final List lstResults = getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);

		if (lstResults != null)
		{
			// Removal shifts later elements down, so the index is stepped back to avoid skipping
			// the next entry.
			for (int i = 0; i < lstResults.size(); i++)
			{
				if (((DeclarativeRule) lstResults.get(i)).isBackwardChaining())
				{
					lstResults.remove(i);
					i--;
				}
			}
		}

		return lstResults;
	}


	/**
	 * The text is cached on first use. The fields it is built from are final, so the cached value
	 * cannot go stale.
	 */
	public final String toString()
	{
		if (mStringRep == null)
		{
			mStringRep = new StringBuffer().append("Top-Level Class: ").append(mTopLevelClass).append("\nFull Reference: ").append(mReference).append("\nLeaf Class: ").append(mChangeClass).append("\nLeaf Property: ").append(mChangeProperty).toString();
		}

		return mStringRep;
	}


	public String getLeafChangeClass()
	{
		return mChangeClass;
	}


	public String getLeafChangeProperty()
	{
		return mChangeProperty;
	}


	public boolean matches(final AtomicChangeReference aChangeRef)
	{
		return (mChangeClass.equals(aChangeRef.getChangeClass())) && (mChangeProperty.equals(DeclarativeCommon.normalizeChangeProperty(aChangeRef.getChangeProperty())));
	}


	public boolean isAutoChainMatch(final PRThreadImpl aThread, final ClipboardPage aTopLevelPage, final PropertyReference aChangeReference)
	{
		return false;
	}


	/**
	 * Returns null rather than an empty list when nothing applies: when there is no top-level
	 * page, the ends do not match, the class is not visible, or no rules require this decision.
	 */
	public List getAllApplicableRules(final PRThreadImpl aThread, final ClipboardPage aTopLevelPage, final PropertyReference aChangeReference)
	{
		//
		// The top-level page may be null; this is only logged at level DEBUG.
		//
		if (aTopLevelPage == null)
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug(new StringBuffer().append("No top-level page available to perform reference walk with: ").append(aChangeReference).toString());
			}

			return null;
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug(new StringBuffer().append("Validating \"").append(aChangeReference).append("\" against Decision Rule reference, \"").append(mMaterializedReference).append("\", from rule: ").append(mRule.getInsKey()).toString());
		}

		// Perform a right-aligned check - the Decision Rule is correct for the passed-in change if
		// the change reference ends with the designated reference
		if (!aChangeReference.endsWith(mMaterializedReference, false))
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("Rejecting reference; ends don't match");
			}

			return null;
		}

		//
		// Determine the most appropriate page to use to determine
		// if the Decision Rules need to walk the tree we just validated.
		//
		// For our top-level change, if it is not the Decision Rule's absolute change,
		// use the page at the base of the portion of incoming change reference which is different
		// from the Decision Rule's designation.  The reference from that page can be seen as
		// the sub-reference of the original which is different from our designation, and proceed
		// from there to try and determine the appropriate top-level class to search from.
		//
		String sEvalContextClass = null;
		PropertyReference prEvalContext = null;

		// Equal sizes mean the change is exactly the designated reference, so evaluation starts
		// from the top-level page itself.
		if (aChangeReference.size() == mMaterializedReference.size())
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("References equal in size; will use class of top-level page");
			}

			// Equals - we actually want to pivot off the top-level class and the top leaf page
			prEvalContext = PropertyReferencePool.get(aTopLevelPage.getReference());
			sEvalContextClass = aTopLevelPage.getClassName();
		}
		else
		{
			// Keeps the leading part of the change that is not covered by the designation. For
			// example, a change of size 5 against a designation of size 2 gives subReference(1,
			// 4).
			prEvalContext = aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);

			if (oLog.isDebugEnabled())
			{
				oLog.debug(new StringBuffer().append("Detected subset of reference, using the following for eval page: ").append(prEvalContext).toString());
			}

			sEvalContextClass = ReferenceEmitter.getClassByWalking(aThread, aTopLevelPage, prEvalContext, true);
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug(new StringBuffer().append("Eval Context Page Class: ").append(sEvalContextClass).toString());
		}

		//
		// Ensure the class of the evaluation page is registered, and fetch it if necesssary.
		// If not visible, we don't have to proceed at all.
		//
		final RuntimeDeclarativeClass rdcCheck = DeclarativeCacheManager.getRuntimeClass(aThread, sEvalContextClass);

		if (rdcCheck == null)
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug(new StringBuffer().append("This class is not visible to this session: ").append(sEvalContextClass).toString());
			}

			return null;
		}

		//
		// Look for rules which require OUR decision
		//
		final List lstRulesThatRequire = rdcCheck.getRulesThatRequire(aThread, mRule.getObjClass(),
				mRule.getPurpose());

		if (lstRulesThatRequire == null)
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug("No requiring rules found in this context, returning no results");
			}

			return null;
		}

		ArrayList alResults = null;
		DeclarativeRule drRef;
		RequiredRuleReference rrrEntry;
		BaseRule brRef;
		String sSourceInsKey;

		// The list can grow inside this loop when decision rules require other decision rules.
		// Because size() is re-read on every pass, the appended entries are also visited. The
		// contains check stops the same entry from being added twice, which keeps the walk from
		// looping forever.
		for (int i = 0; i < lstRulesThatRequire.size(); i++)
		{
			rrrEntry = (RequiredRuleReference) lstRulesThatRequire.get(i);
			sSourceInsKey = rrrEntry.getSourceRuleInsKey();
			// Load the class for the source rule
			DeclarativeCacheManager.getRuntimeClass(aThread, DeclareChangesHelper.getAppliesToClass(sSourceInsKey));
			brRef = DeclarativeCacheManager.getRule(sSourceInsKey);

			//
			// Pick out rules which are fired by Decision Rules which require THIS Decision Rule.
			//
			if (brRef instanceof DecisionRule)
			{
				final List lstRulesRequiringDecision =
						rdcCheck.getRulesThatRequire(aThread, brRef.getObjClass(),
								((DecisionRule) brRef).getPurpose());

				if (lstRulesRequiringDecision != null)
				{
					RequiredRuleReference rrrWatchingDecision;

					for (int j = 0; j < lstRulesRequiringDecision.size(); j++)
					{
						rrrWatchingDecision = (RequiredRuleReference) lstRulesRequiringDecision.get(j);

						if (!lstRulesThatRequire.contains(rrrWatchingDecision))
						{
							lstRulesThatRequire.add(rrrWatchingDecision);

							if (oLog.isDebugEnabled())
							{
								oLog.debug(new StringBuffer().append("Adding the following to search path: ").append(rrrWatchingDecision).toString());
							}
						}
					}
				}
				else
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug(new StringBuffer().append("Found no rules which require: ").append(brRef.getInsKey()).toString());
					}
				}
			}
			else if (brRef instanceof DeclarativeRule)
			{
				drRef = (DeclarativeRule) brRef;

				//
				// Other declarative rules require an evaluation of context
				//
				if (drRef.isApplicableInThisContext(aThread, aTopLevelPage, prEvalContext))
				{
					if (alResults == null)
					{
						alResults = new ArrayList();
					}

					if (oLog.isDebugEnabled())
					{
						oLog.debug(new StringBuffer().append("Considering as match: ").append(drRef.getInsKey()).toString());
					}

					alResults.add(drRef);
				}
				else
				{
					if (oLog.isDebugEnabled())
					{
						oLog.debug(new StringBuffer().append("Rule is not applicable in this context: ").append(drRef.getInsKey()).toString());
					}
				}
			}
			else
			{
				// Only DecisionRule and other DeclarativeRule instances can appear in a
				// requirement chain. Any other type is treated as an internal error.
				throw new Error("Implementation Error: Unhandled Rule Type");
			}
		}

		return alResults;
	}


	public String getOriginalReference()
	{
		return mReference;
	}


	public String getRelativeQualifiedReference()
	{
		return mFullDesignatedPath;
	}


	public String getUnmodifiedReference()
	{
		return mUnmodifiedPath;
	}


	/**
	 * Uses the same prefix arithmetic as getAllApplicableRules, but leaves the equal-size case to
	 * the caller.
	 */
	protected PropertyReference getBaseContext(final PropertyReference aChangeReference)
	{
		//
		// Returns the part of the change reference in front of the designated
		// reference, or null when both references are the same size.
		//
		if (mMaterializedReference.size() == aChangeReference.size())
		{
			// Equals
			return null; // let the caller handle this case.
		}

		return aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);
	}


	public boolean fitsReference(final PropertyReference aConsiderRef)
	{
		return aConsiderRef.endsWith(mMaterializedReference, false);
	}
}
