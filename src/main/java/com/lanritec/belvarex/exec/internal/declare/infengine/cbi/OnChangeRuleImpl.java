package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.OnChangeRule;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collections;
import java.util.List;

/** 
 * This rule type models the user configuration of identifying changes in a class
 * at runtime and associating indication of interest and execution activities
 * to record that change.
 * 
 */
public class OnChangeRuleImpl extends DeclarativeRuleImpl implements OnChangeRule
{
	static 
	{ 
		final String sVersion = "$Id: OnChangeRuleImpl.java 172964 2016-01-28 09:22:26Z SamRivera $"; 
		ModuleVersion.register(sVersion); 
	}

    public OnChangeRuleImpl(IPRThread aThread, StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
    {
    	super(aThread, aDefinition, aManager);
    }    

    /**
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BaseRuleImpl#constructImmutable(BaseRuleImpl, IPRThread, StringMap, boolean, DeclarativeCacheManagerImpl)
     */
	protected void constructImmutable(BaseRuleImpl aOwningRule, IPRThread aThread,
		    StringMap aDefinition, boolean aTempDecisionRule, DeclarativeCacheManagerImpl aManager) throws DatabaseException
	{
		// If an immutable part is already set, it is initialised again with this rule, so the
		// existing object is reused.
		BaseRuleImmut immutable = getImmutable();
		if (immutable == null)
		{
			// The temp decision flag is not passed here; only the initialize branch receives it.
			immutable = new OnChangeRuleImmut(aOwningRule, aThread, aDefinition, aManager);
			setImmutable(immutable);
		}
		else
		{
			immutable.initialize(this, aThread, aDefinition, aTempDecisionRule);
		}
	}

    /** Access to the activity keys associated with this rule */
    public StringMap getActivityKeys(int aIndex)
    {
        // Delegates to the immutable part, which accepts only index 0.
        return ((OnChangeRuleImmut)getImmutable()).getActivityKeys(aIndex);
    }

    /** Access to the activity parameters associated with this rule */
    public StringMap getActivityParams(int aIndex)
    {
        return ((OnChangeRuleImmut)getImmutable()).getActivityParams(aIndex);
    }

    /** Access to the when rule keys associated with this rule */
    public StringMap getWhenRuleKeys()
    {
        return ((OnChangeRuleImmut)getImmutable()).getWhenRuleKeys();
    }

    /**
     * Holds the definition data for an on-change rule that is cached when the rule is loaded.
     */
    public static class OnChangeRuleImmut extends DeclarativeRuleImmut implements OnChangeRule
	{
		static 
		{ 
			final String sVersion = "$Id: OnChangeRuleImpl.java 172964 2016-01-28 09:22:26Z SamRivera $"; 
			ModuleVersion.register(sVersion); 
		}
		/** StringMap containing activity:
		 * - When rule contains simple placement activity, it should contain them keys
		 * - when rule associates an activity with IOON, it will contain the keys of that activity
		 * - when the OnChange rule has no activity since its executed for side effect alone then, omit
		 * activity keys.
		 * 
		 * The memory required is due to having keys and params and these could be deferred.
		 */
		private StringMap mActivityKeys;
		private StringMap mElseActivityKeys;
		private StringMap mActivityParams;
		private StringMap mElseActivityParams;
		private StringMap mWhenKeys;
		public OnChangeRuleImmut(BaseRuleImpl aOwningRule, IPRThread aThread,
			    StringMap aDefinition, DeclarativeCacheManagerImpl aManager) throws DatabaseException
		{
			super(aOwningRule, aThread, aDefinition, aManager);
		}

		/** Return Class name */
		public final String getObjClass()
		{
			return "Rule-Declare-OnChange";
		}	
		
		/** subclass specific processing
		 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl.DeclarativeRuleImmut#applyFullImplDefinition(BaseRuleImpl, ClipboardPage, String)
		 */
		protected String applyFullImplDefinition(BaseRuleImpl aOwningRule, ClipboardPage aDefinition, String aPurpose)
		{
			// The keys are stable values, so we can cache them here.
	        mActivityKeys = new HashStringMap();
	        // These three keys are built from the definition page once and then returned on every
	        // later call.
	        mActivityKeys.putString("pxObjClass", aDefinition.getClassName());
	        mActivityKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
	        mActivityKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));

	        String sWhen = aDefinition.getString(".pyOnChangeWhen");
            // When keys are built only if a when rule is named; with an empty name getWhenRuleKeys
            // returns null.
            if (sWhen.length() > 0)
            {
                mWhenKeys = new HashStringMap();
                mWhenKeys.putString("pxObjClass", aDefinition.getClassName());
                mWhenKeys.putString("pyClassName", aDefinition.getString("pyClassName"));
                mWhenKeys.putString("pyPurpose", aDefinition.getString("pyPurpose"));
            }
            
            return aPurpose;
		}

		/* (non-Javadoc)
		 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl.DeclarativeRuleImmut#isStubDefinition(com.lanritec.belvarex.pub.clipboard.ClipboardPage)
		 */
		protected boolean isStubDefinition(ClipboardPage aDefinition)
		{
			// A definition that lacks the .pyOnChanges entry is treated as a stub.
			return !aDefinition.containsKey(".pyOnChanges");
		}

		/** Access to the scope (page or class based) */
		public int getScope()
		{
			// The constant 1 is the scope code for this rule type, and it is always the same.
			return 1;
		}
		
		/** Return references to watch from this rule. This can come from the multi-line from-to 
         * lookup control or the from provided in the old legacy expression.
         *
		 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl.DeclarativeRuleImmut#extractWatchReferencesForDeclarativeRule
		 */
		protected List<ITrackableReference> extractWatchReferencesForDeclarativeRule(BaseRuleImpl aOwningRule, IPRThread aThread,
		        ClipboardPage aInstance) throws DatabaseException
		{
		    // There are two possible encodings of when rule information:
            // Simple inline multi-line when rule and reference expression.
		    List<ITrackableReference> watchRefs = null;
		    // There are two sources of watch references: the populated on-change metadata, or the
		    // multi-line when expression.
		    if(metaDataNotPrePopulated(aInstance)) {
		        watchRefs = DeclarativeCommonImpl.populateWhenChanges(aOwningRule, aThread,
		                    aInstance, ".pyOnChanges", ".pyOnChangeProperty", false, mManager, this);
	        } else {
		        // Only support the multi-line watch rule
		        watchRefs = ReferenceEmitter.getReferences(aOwningRule, aInstance,
		                    ".pyDefaultExpression.pyWhenChange", "When",
		                    getAppliesTo(), mManager, true);
		    }

		    // Each entry of .pyWhenChange adds a BoundReference as well; the page list is 1-based,
		    // hence j + 1.
		    ClipboardProperty propCollection = aInstance.getProperty(".pyWhenChange");
		    for (int j = 0; j < propCollection.size(); j++)
		    {
		        watchRefs.add(new BoundReference((DeclarativeRuleImpl) aOwningRule, getAppliesTo(), 
	                    propCollection.getPageValue(j + 1), "When", mManager));
		    }
		    return watchRefs;
		}
		
		/** database column entry for legacy rules */
		public int getLegacyFlavorConst()
		{
			// A fixed flavour code stored in the database column for legacy rules.
			return 4;
		}
	
	    /** database column entry for legacy rules */
		public char getLegacyInvocationMode()
		{
			return 'i';
		}
		
		  /** Access to the activity keys associated with this rule */
	    public StringMap getActivityKeys(int aIndex)
	    {
	        // A rule of this type has only one activity, so any index other than 0 is rejected.
	        if (aIndex != 0)
	        {
	            throw new IllegalStateException("must always be 0");
	        }
	        validateUse();
	        return mActivityKeys;
	    }
	    
	    /** Access to the activity parameters associated with this rule */
	    public StringMap getActivityParams(int aIndex)
	    {
	        // Same single-activity rule as getActivityKeys: the only valid index is 0.
	        if (aIndex != 0)
	        {
	            throw new IllegalStateException("must always be 0");
	        }
	        validateUse();
	        return mActivityParams;
	    }
	    
	    /** Access to the when rule keys associated with this rule */
	    public StringMap getWhenRuleKeys()
	    {
	        validateUse();
	        return mWhenKeys;
	    }	


		/** 
		 * OnChange rules always invoke a side-effect that participates
		 * in forward chaining activities.
		 * 
		 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BaseRuleImpl#isForwardChaining
		 */ 
		protected boolean isForwardChaining()
		{
			return true;
		}
		
		/** Extract the target references
		 * *
		 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl.DeclarativeRuleImmut#extractTargetReferences(com.lanritec.belvarex.exec.internal.declare.infengine.cbi.BaseRuleImpl, com.lanritec.belvarex.pub.clipboard.ClipboardPage)
		*/
		protected List extractTargetReferences(BaseRuleImpl aOwningRule, ClipboardPage aDefinition) throws DatabaseException
		{
			// No target references here.
			return Collections.emptyList();
		}
		
		/** 
		 * We dont intend to support legacy non-upgraded inadvertent instances.
		 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeRuleImpl.DeclarativeRuleImmut#canHaveLegacyNonUpgradedInstances()
		 */
		protected boolean canHaveLegacyNonUpgradedInstances()
		{
			// Legacy instances that were never upgraded are not supported by this rule type.
			return false;
		}
		
		

        /**
         * {@inheritDoc}
         */
        public int estimateDataSize()
        {
            int iResult = super.estimateDataSize();
            MemoryEstimation meEstimator = PREngineProvider.getExec().getMemoryEstimator();
            // Five map fields are counted, then the size of each map is added on top.
            iResult += meEstimator.getSizeOfField() * 5;
            iResult += meEstimator.estimateHashStringMap((HashStringMap) mActivityKeys);
            iResult += meEstimator.estimateHashStringMap((HashStringMap) mActivityParams);
            iResult += meEstimator.estimateHashStringMap((HashStringMap) mElseActivityKeys);
            iResult += meEstimator.estimateHashStringMap((HashStringMap) mElseActivityParams);
            iResult += meEstimator.estimateHashStringMap((HashStringMap) mWhenKeys);
            return iResult;
        }


	}

}
