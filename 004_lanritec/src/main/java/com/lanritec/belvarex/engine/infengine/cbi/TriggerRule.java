/*
 * Turns a trigger rule definition page into runtime settings and watch references for the
 * declarative engine. applyFullImplDefinition reads the page once and, under this object's lock,
 * stores the evaluation method, the activity and when-rule key maps, a normalized trigger action
 * and, for action NONE, a map from watched property references to copy-to property names.
 * extractWatchReferencesForDeclarativeRule reads the same page on its own to build BoundReference
 * objects, logging malformed definitions instead of failing. Most runtime getters call validateUse
 * and then read these fields under the same lock.
 */
package com.lanritec.belvarex.engine.infengine.cbi;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.infengine.ActionRuleDesignation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
   This class represents a trigger rule.
 */

public class TriggerRule
		extends DeclarativeRule
{

	public static final String COPYRIGHT =
			"Copyright (c) 2006  Example Corp.";
	public static final String VERSION =
			ModuleVersion.register("$Id: TriggerRule.java,v 1.6 2007/05/02 20:01:36 devuser Exp $");

	private static final LogHelper oLog =
			new LogHelper(TriggerRule.class);

	/**
	 * The first pyTriggers page's pyTriggerAction exactly as read, or null when there is no such
	 * page; getTriggerActionUnmodified returns it.
	 */
	private String mTriggerActionRaw;

	/**
	 * Normalized action, one of SAVED, COMMITTED-SAVE, DELETED, COMMITTED-DELETE or NONE; CREATED
	 * and UPDATED become SAVED, and a missing or unknown value becomes NONE.
	 */
	private String mTriggerAction;

	/**
	 * Holds 'q' for ADDTOQUEUE, 'a' for QUEUEFORAGENT and 'n' for any other pyEvaluationBoundary
	 * value.
	 */
	private char mEvaluationMethod;

	private StringMap mActivityKeys;

	/**
	 * Assigned only when .pyTriggerWhen is non-empty; otherwise it is left as it was, null if
	 * never assigned.
	 */
	private StringMap mWhenKeys;

	/**
	 * Unmodifiable map from pooled PropertyReference to copy-to property name, assigned only when
	 * the action normalizes to NONE.
	 */
	private Map mPropertyMapping;

	/**
	 * Created lazily by getLegacyForm and reused afterwards.
	 */
	private ActionRuleDesignation mLegacyForm;

	public TriggerRule(final PRThreadImpl aThread, final StringMap aDefinition)
			throws DatabaseException
	{
		super(aThread, aDefinition);
	}


	public final String getObjClass()
	{
		return "Rule-Declare-Trigger";
	}


	protected void applyFullImplDefinition(final ClipboardPage aDefinition)
	{
		//
		// This method applies the internal definition based on a TRIGGER rule
		// definition loaded from a ClipboardPage.
		//
		char cEvaluationMethod = 'n';
		final String sEvalMethod = aDefinition.getString(".pyEvaluationBoundary");

		// Any other boundary value, including an empty string, leaves the method at 'n'.
		if (sEvalMethod.equals("ADDTOQUEUE"))
		{
			cEvaluationMethod = 'q';
		}
		else if (sEvalMethod.equals("QUEUEFORAGENT"))
		{
			cEvaluationMethod = 'a';
		}

		// The boundary is worked out without the lock; all fields below are written in one block,
		// so getters that lock this object see either the old set or the new set, never a mix.
		synchronized (this)
		{
			mEvaluationMethod = cEvaluationMethod;

			//
			// Build activity keys
			//
			mActivityKeys = new HashStringMap();
			mActivityKeys.putString("pxObjClass",
					"Rule-Obj-Activity");
			mActivityKeys.putString("pyClassName",
					aDefinition.getString("pyClassName"));
			mActivityKeys.putString("pyActivityName",
					aDefinition.getString("pyActivityName"));

			//
			// Build when rule keys
			//
			final String sWhen = aDefinition.getString(".pyTriggerWhen");

			// The when-rule keys reuse the definition page's class, pyClassName and pyPurpose.
			if (sWhen.length() > 0)
			{
				mWhenKeys = new HashStringMap();
				mWhenKeys.putString("pxObjClass",
						aDefinition.getClassName());
				mWhenKeys.putString("pyClassName",
						aDefinition.getString("pyClassName"));
				mWhenKeys.putString("pyPurpose",
						aDefinition.getString("pyPurpose"));
			}

			//
			// Store trigger action
			//
			String sTriggerAction = null;
			String sTriggerActionRaw = null;
			final ClipboardProperty propTriggerCollection =
					aDefinition.getIfPresent(".pyTriggers");
			final int nPageSize = propTriggerCollection.size();

			// Only the first pyTriggers page is read; extra pages are ignored here and only warned
			// about in extractWatchReferencesForDeclarativeRule.
			if (nPageSize >= 1)
			{
				sTriggerAction = aDefinition.getString(".pyTriggers(1).pyTriggerAction");
			}

			// The raw copy is taken before normalization, so getTriggerActionUnmodified can still
			// return CREATED, UPDATED or an unknown value.
			sTriggerActionRaw = sTriggerAction;

			if (sTriggerAction == null)
			{
				sTriggerAction = "NONE";
			}
			else if (sTriggerAction.equals("SAVED") || sTriggerAction.equals("COMMITTED-SAVE") || sTriggerAction.equals("DELETED") || sTriggerAction.equals("COMMITTED-DELETE") || sTriggerAction.equals("NONE"))
			{
				// Recognized value; kept as is
			}

			else if (sTriggerAction.equals("CREATED") || sTriggerAction.equals("UPDATED"))
			{
				// Example: a definition with CREATED stores SAVED in mTriggerAction and CREATED in
				// mTriggerActionRaw.
				sTriggerAction = "SAVED";
			}
			else
			{
				sTriggerAction = "NONE";
			}

			mTriggerAction = sTriggerAction;
			mTriggerActionRaw = sTriggerActionRaw;

			//
			// Build property mapping, if necessary
			//
			if (mTriggerAction.equals("NONE"))
			{
				// Copy-to entries belong to property-based triggers, so this map is built only
				// when the action is NONE.
				final HashMap hmCopyTo = new HashMap();
				final String sPageContext = aDefinition.getString("pyPageContext");
				final ClipboardProperty propTriggerOnProps =
						aDefinition.getIfPresent(".pyTriggerProperties");

				// A missing .pyTriggerProperties yields an empty map rather than null; clipboard
				// list indexes are 1-based, hence i + 1.
				for (int i = 0; (propTriggerOnProps != null) && (i < propTriggerOnProps.size()); i++)
				{
					final ClipboardPage cpTriggerWatch =
							propTriggerOnProps.getPageValue(i + 1);
					final String sCopyTo =
							cpTriggerWatch.getString(".pySaveValueProperty");

					// Rows without a save-value property are skipped, so the map holds only
					// watched properties that copy somewhere.
					if (sCopyTo.length() > 0)
					{
						// The page context is prefixed directly, e.g. context ".Customer" and
						// property ".Balance" give ".Customer.Balance" as the pooled key.
						final String sWatchedReference =
								new StringBuffer().append(sPageContext).append(cpTriggerWatch.getString(".pyTriggerOnProperty")).toString();
						final PropertyReference prWatchProp =
								PropertyReferencePool.get(sWatchedReference, true);
						hmCopyTo.put(prWatchProp, sCopyTo);
					}
				}

				// Wrapped as unmodifiable because getCopyToMap hands this same map to every
				// caller.
				mPropertyMapping = Collections.unmodifiableMap(hmCopyTo);
			}
		} // synchronized
	}


	protected boolean isStubDefinition(final ClipboardPage aDefinition)
	{
		// A definition with no .pyTriggers property at all counts as a stub.
		return (aDefinition.getIfPresent(".pyTriggers") == null);
	}


	public int getScope()
	{
		return 4;
	}


	/**
	 * Returns an empty list for the six save/delete actions or when no watched properties exist;
	 * otherwise it returns one or more BoundReference entries per watched property, all tagged
	 * "When".
	 */
	protected ArrayList extractWatchReferencesForDeclarativeRule(final PRThreadImpl aThread, final ClipboardPage aInstance)
			throws DatabaseException
	{
		final ArrayList alResults = new ArrayList();
		// Cleared only for the six recognized save/delete actions; NONE, missing and unknown
		// values all fall through to the property list.
		boolean bProcessTriggerProps = true;

		// Get the watch type
		String sTriggerAction = null;
		final ClipboardProperty propTriggerCollection =
				aInstance.getIfPresent(".pyTriggers");
		final int nPageSize = propTriggerCollection.size();

		if (nPageSize >= 1)
		{
			// More than one page only draws a warning; the first page is still the one used.
			if (nPageSize > 1)
			{
				oLog.warn(new StringBuffer().append("Malformed Rule-Declare-Trigger definition (contains more than one pyTriggers page): ").append(getInsKey()).toString());
			}

			sTriggerAction = aInstance.getString(".pyTriggers(1).pyTriggerAction");
		}

		if (sTriggerAction == null)
		{
			oLog.warn(new StringBuffer().append("Malformed Rule-Declare-Trigger definition (pyTriggerAction is unspecified): ").append(getInsKey()).toString());
		}
		else if (sTriggerAction.equals("SAVED") || sTriggerAction.equals("COMMITTED-SAVE") || sTriggerAction.equals("DELETED") || sTriggerAction.equals("COMMITTED-DELETE") || sTriggerAction.equals("CREATED") || sTriggerAction.equals("UPDATED"))
		{
			if (oLog.isWarnEnabled())
			{

				if (sTriggerAction.equals("CREATED") || sTriggerAction.equals("UPDATED"))
				{
					oLog.warn(new StringBuffer().append("Treating pyTriggerAction value \"").append(sTriggerAction).append("\" as if it were \"SAVED\", in rule: ").append(getInsKey()).toString());
				}
			}

			// Trigger action is one of the special watch property types
			bProcessTriggerProps = false;
		}
		else if (!sTriggerAction.equals("NONE"))
		{
			// Trigger action is a completely bogus value
			oLog.warn(new StringBuffer().append("Malformed Rule-Declare-Trigger definition (pyTriggerAction is undefined value \"").append(sTriggerAction).append("\"): ").append(aInstance.getString("pzInsKey")).toString());
		}

		if (bProcessTriggerProps)
		{
			// Trigger action is "NONE", missing or unrecognized, so collect data from pyTriggerProperties
			final ClipboardProperty propTriggerOnProps =
					aInstance.getIfPresent(".pyTriggerProperties");

			// With no watched properties there is nothing to bind, so the empty list is returned
			// after the warning.
			if ((propTriggerOnProps == null) || (propTriggerOnProps.size() == 0))
			{
				oLog.warn(new StringBuffer().append("Malformed Rule-Declare-Trigger definition (no values for pyTriggerProperties): ").append(aInstance.getString("pzInsKey")).toString());

				return alResults;
			}

			final String sPageContext = aInstance.getString("pyPageContext");
			// Fall back to the rule's class when no page context class is set
			String sPageContextClass = aInstance.getString("pyPageContextClass");

			// Example: an empty pyPageContextClass with pyClassName "Data-Order" binds the
			// references to "Data-Order".
			if (sPageContextClass.equals(""))
			{
				sPageContextClass = aInstance.getString("pyClassName");
			}

			// The following variables are used to walk top-level class references
			List lstPageNames = ReferenceEmitter.extractPageNames(aInstance);
			// Created lazily below for the first reference that needs walking, then reused for the
			// later ones.
			RulesetContext rcEnv = null;

			for (int i = 0; i < propTriggerOnProps.size(); i++)
			{
				final ClipboardPage cpTriggerWatch = propTriggerOnProps.getPageValue(i + 1);
				String sWatchedReference = cpTriggerWatch.getString(".pyTriggerOnProperty");
				int nLastSep = sWatchedReference.lastIndexOf('.');

				// A name with no period, such as "Total", is rewritten to ".Total" and treated as
				// a direct property of the context page, with nLastSep set to 0.
				if (nLastSep == -1)
				{
					oLog.warn(new StringBuffer().append("Watch property reference \"").append(sWatchedReference).append("\" does not start with a leading period. ").append("Rewriting reference!").toString());
					sWatchedReference = new StringBuffer().append('.').append(sWatchedReference).toString();
					nLastSep = 0;
				}

				// A single-level reference like ".Total" with an empty page context binds straight
				// to the context class; a deeper one such as ".Items.Total", or any page context,
				// needs the walk.
				if ((nLastSep == 0) && sPageContext.equals(""))
				{
					// No walking necessary, simply create and store a BoundReference
					alResults.add(new BoundReference(this, sPageContextClass, sWatchedReference, "When"));
				}
				else
				{
					// Create references to utilize all within-class paths until you get to the referenced top-level page
					if (rcEnv == null)
					{
						rcEnv = new RulesetContextImpl(aInstance, ((DatabaseImpl)aThread.getDatabase()));
					}

					// The emitter splits the reference into parts leading to top-level pages; each
					// part becomes its own BoundReference against getAppliesTo().
					final ReferenceEmitter reCollect =
							new ReferenceEmitter(rcEnv, aInstance.getString("pyClassName"), sPageContext, sPageContextClass, sWatchedReference, lstPageNames);

					final List lstParts = reCollect.getReferenceParts();

					for (int j = 0; j < lstParts.size(); j++)
					{
						final ReferencePart rpEntry = (ReferencePart)lstParts.get(j);
						alResults.add(new BoundReference(this, getAppliesTo(), rpEntry, "When"));
					}
				}
			}
		}

		return alResults;
	}

	
	//
	// Trigger-Specific Runtime Getters Follow...
	//

	public int getLegacyFlavorConst()
	{
		//
		// Within the scope of this class, we don't have to
		// check whether the getter has been called earlier.
		// There are no dependencies on other pieces of data.
		//
		return 5;
	}
	
	/**
	 * A fixed value that does not depend on the definition, so no validateUse call is needed.
	 */
	public char getLegacyInvocationMode()
	{
		//
		// Again, no need for assertions here.
		//
		return 'i';
	}


	public String getTriggerAction()
	{
		//
		// Ensure the rule has been acquired and initialized properly
		//
		this.validateUse();

		synchronized (this)
		{
			return mTriggerAction;
		}
	}

	
	public String getTriggerActionUnmodified()
	{
		//
		// Ensure the rule has been acquired and initialized properly
		//
		this.validateUse();

		synchronized (this)
		{
			return mTriggerActionRaw;
		}
	}


	/**
	 * Returns 'q', 'a' or 'n' as derived from pyEvaluationBoundary.
	 */
	public char getLegacyEvaluationMethod()
	{
		this.validateUse();

		synchronized (this)
		{
			return mEvaluationMethod;
		}
	}


	public StringMap getActivityKeys(final int aIndex) 
	{
		// A trigger has exactly one activity, so only index 0 is accepted; this check runs before
		// validateUse.
		if (aIndex != 0)
		{
			throw new IllegalStateException("illegal index for trigger rule");
		}

		this.validateUse();

		synchronized (this)
		{
			return mActivityKeys;
		}
	}


	public StringMap getWhenRuleKeys() 
	{
		this.validateUse();

		synchronized (this)
		{
			// Null when the definition never had a non-empty pyTriggerWhen.
			return mWhenKeys;
		}
	}


	public Map getCopyToMap() 
	{
		this.validateUse();

		synchronized (this)
		{
			// Null unless a definition with action NONE was applied; otherwise the unmodifiable
			// copy-to map.
			return mPropertyMapping;
		}
	}


	//
	// This rule always forward chains
	//

	protected boolean isForwardChaining()
	{
		return true;
	}
	

	//
	// Below methods deal with legacy invocation model
	//

	public ActionRuleDesignation getLegacyForm()
	{
		//
		// Acquire the rule and lock down this object
		//
		this.validateUse();

		synchronized (this)
		{
			//
			// Convert the rule to the minimal legacy form
			//
			if (mLegacyForm == null)
			{
				// The lock makes sure only one instance is built even with concurrent callers;
				// every later call returns that same instance.
				mLegacyForm = new ActionRuleDesignation(this);
			}

			return mLegacyForm;
		}
	}
}
