/*
 * Represents one watched property path tied to a single rule and a single top-level class, and
 * decides whether a change should trigger that rule. Each constructor fixes the path, the leaf
 * class, a normalized leaf property and a pooled materialized reference. It also wraps the rule
 * once in an unmodifiable one-element list, which the lookup methods return on success and null
 * otherwise. matches checks only an atomic change's leaf class and property. The page-based
 * lookups also require the page's class and the changed property's resolved path to agree.
 * produceChainingRuleDesignations builds on getAllApplicableRules and uses the rule's page context
 * to choose the class the rule runs against.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.internal.declare.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Captures a reference that one is interested in for a specific top-level
 * page of a specific class, ie. there is an exact reference for the top-level page
 * that is usable in the match decision.
 * 
 */
public class PageBoundReference extends EagerDeclarativeCacheManagerMember implements ITrackableReferenceAPI
{
    /**
     * Runs once when the class loads and registers the version identifier string with
     * ModuleVersion.
     */
    static
    {
        final String sVersion = "$Id: PageBoundReference.java 163646 2015-11-17 08:34:30Z AlexMorgan $";
        ModuleVersion.register(sVersion);
    }

    /** logger */
    private static final LogHelper oLog = new LogHelper(PageBoundReference.class);

    /**
     * The rule interested in this path. It is also the single entry of mMatchingRule and supplies
     * the applies-to class, handle and page context used in the lookups.
     */
    private final DeclarativeRuleImpl mRule;
    /**
     * Compared exactly with the top-level page's class name before any path comparison.
     */
    private final String mTopLevelClass;
    /**
     * Path walked from the top-level page. It is the source of mMaterializedReference and is what
     * getOriginalReference returns.
     */
    private final String mReference;
    /**
     * Equal to mReference in the string and ReferencePart constructors; only the designation-page
     * constructor reads a separate value for it.
     */
    private final String mFullDesignatedPath;
    private final String mUnmodifiedPath;
    /**
     * Leaf class that an atomic change must name exactly for matches to succeed.
     */
    private final String mChangeClass;
    /**
     * Stored already normalized, so matches needs to normalize only the incoming change's
     * property.
     */
    private final String mChangeProperty;
    private final String mChangeType;
    private final PropertyReference.I mMaterializedReference;
    /**
     * Built on the first toString call and reused afterwards, which is why it is the only field
     * that is not final.
     */
    private String mStringRep;
    /**
     * Unmodifiable one-element list holding mRule. It is built once so that the lookup methods can
     * return it without allocating.
     */
    private final List<DeclarativeRuleImpl> mMatchingRule;
  
    /**
     * Reference walk from top-level class/page all the way to leaf, built from a change
     * designation page.
     * 
     * @param aRule the rule interested in this reference
     * @param aTopLevelClass top-level class on which the child class reference appears, this is
     *        compatible with the class/page structure on which this reference walk can be performed.
     * @param aChangeDesignationPage page describing the designated path, leaf class and leaf property
     * @param aChangeType the type of change
     * @param aManager the owning cache manager
     */
    public PageBoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass,
            ClipboardPage aChangeDesignationPage, String aChangeType, DeclarativeCacheManagerImpl aManager)
    {
        super(aManager);
        mRule = aRule;
        mTopLevelClass = aTopLevelClass;
        // Each value is read from a fixed property of the designation page. The normalized leaf
        // property is what later comparisons in matches rely on.
        mReference = aChangeDesignationPage.getString(".pyDesignatedClassPath");
        mFullDesignatedPath = aChangeDesignationPage.getString(".pyFullDesignatedClassPath");
        mUnmodifiedPath = aChangeDesignationPage.getString(".pyUnmodifiedPath");
        mChangeClass = aChangeDesignationPage.getString(".pyDesignatedClass");
        mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeDesignationPage.getString(".pyDesignatedProperty"));
        // The materialized form of mReference comes from PropertyReferencePool. isReferenceValid
        // compares its string form, and getBaseContext uses its size.
        mMaterializedReference = PropertyReferencePool.get(mReference, true);
        mChangeType = aChangeType;
        // Wraps the rule in a one-element list and makes it read-only, so callers cannot change
        // the shared result.
        ArrayList alMatchingRule = new ArrayList();
        alMatchingRule.add(mRule);
        mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    }
    
    /**
     * Uses one path string as the reference, the full path and the unmodified path. The top-level
     * class also serves as the leaf class, and the whole reference, normalized, serves as the leaf
     * property.
     */
    public PageBoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass,
            String aReference, String aChangeType, DeclarativeCacheManagerImpl aManager)
    {
        super(aManager);
        mRule = aRule;
        mTopLevelClass = aTopLevelClass;
        mReference = aReference;
        mFullDesignatedPath = aReference; 
        mUnmodifiedPath = aReference;
        mChangeClass = aTopLevelClass;
        mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aReference);
        mMaterializedReference = PropertyReferencePool.get(mReference, true);
        mChangeType = aChangeType;
        ArrayList alMatchingRule = new ArrayList();
        alMatchingRule.add(mRule);
        mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    }
    
    /**
     * Takes all three paths from the part's full reference, and the leaf class and property from
     * the part itself.
     */
    public PageBoundReference(DeclarativeRuleImpl aRule, String aTopLevelClass,
            ReferencePart aRefPart, String aChangeType, DeclarativeCacheManagerImpl aManager)
    {
        super(aManager);
        mRule = aRule;
        mTopLevelClass = aTopLevelClass;
        mReference = aRefPart.getFullReference();
        mFullDesignatedPath = aRefPart.getFullReference(); 
        mUnmodifiedPath = aRefPart.getFullReference();
        mChangeClass = aRefPart.getLeafClass();
        mChangeProperty = DeclarativeCommonImpl.getInstance().normalizeChangeProperty(
                                aRefPart.getLeafProperty());
        mMaterializedReference = PropertyReferencePool.get(mReference, true);
        mChangeType = aChangeType;
        ArrayList alMatchingRule = new ArrayList();
        alMatchingRule.add(mRule);
        mMatchingRule = Collections.unmodifiableList(alMatchingRule);
    }
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#matches(com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl)
     */
    public boolean matches(AtomicChangeReferenceImpl aChangeRef)
    {
        // Both checks must pass. The change's own property is normalized before comparing, because
        // mChangeProperty was normalized at construction; comparing raw strings could miss a
        // change that normalizes to the same property.
        return mChangeClass.equals(aChangeRef.getChangeClass()) && mChangeProperty.equals(
             DeclarativeCommonImpl.getInstance().normalizeChangeProperty(aChangeRef.getChangeProperty()));
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getMatchingForwardChaininingRules(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public List getMatchingForwardChaininingRules(IPRThread aThread,
            ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        // Applies only the page-class and path check. It skips the runtime-class check that
        // getAllApplicableRules adds.
        if (isReferenceValid(aThread, aTopLevelPage, aChangeReference))
        {
            return mMatchingRule;
        }
        // Null, not an empty list, when the page or path does not fit.
        return null;
    }

    /**
     * Validation that the reference is going to result in a match.
     * 
     * @param aThread the current thread
     * @param aTopLevelPage the top-level page the change occurred on
     * @param aChangeReference the changed reference
     * @return true if the top-level page class and the changed property's reference match this reference
     */
    private boolean isReferenceValid(IPRThread aThread, ClipboardPage aTopLevelPage,
            PropertyReference.I aChangeReference)
    {
        // The page's class must equal the top-level class, and the changed property must resolve on
        // the page to this reference's path.
        return mTopLevelClass.equals(aTopLevelPage.getClassName()) &&
            mMaterializedReference.toString().equals(aTopLevelPage.getProperty(aChangeReference.toString()).getReference());
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getOriginalReference()
     */
    public String getOriginalReference()
    {
        return mReference;
    }

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getRelativeQualifiedReference()
	 */
	public String getRelativeQualifiedReference() {
		return mFullDesignatedPath;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getUnmodifiedReference()
	 */
	public String getUnmodifiedReference() {
		return mUnmodifiedPath;
	}

	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public final String toString()
    {
        // Builds the description lazily. The fields it uses are final, so the cached text never
        // goes stale.
        if (mStringRep == null)
        {
            mStringRep =
                "Top-Level Class: " + mTopLevelClass + "\n" +
                "Full Reference: " + mReference + "\n" + 
                "Leaf Class: " + mChangeClass + "\n" +
                "Leaf Property: " + mChangeProperty;
        }
        return mStringRep;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getChangeType()
     */
    public String getChangeType()
    {
        return mChangeType;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getLeafChangeClass()
     */
    public String getLeafChangeClass()
    {
        return mChangeClass;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getLeafChangeProperty()
     */
    public String getLeafChangeProperty()
    {
        // Returned in its normalized form, not as given in the definition.
        return mChangeProperty;
    }

    /**
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getAllApplicableRules(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public List getAllApplicableRules(IPRThread aThread,
            ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        // Without a page there is nothing to resolve the changed path against, so no rule can
        // apply.
        if (aTopLevelPage == null)
        {
            // Checks the level first so the message string is only built when debug logging is on.
            if (oLog.isDebugEnabled())
            {
                oLog.debug("No top-level page available to perform reference walk with: " + aChangeReference);
            }
            return null;
        }
        else if (isReferenceValid(aThread, aTopLevelPage, aChangeReference))
        {
            // A valid path is not enough. The rule also counts only if the runtime class for the
            // rule's applies-to class exists and considers the rule's handle.
            RuntimeDeclarativeClass rdcClassCheck = mManager.getRuntimeClass(aThread, 
                    mRule.getAppliesTo());
            if (rdcClassCheck == null || !rdcClassCheck.considersInsKey(mRule.getHandle()))
            {
                // Covers both a missing runtime class and a rule that the runtime class does not
                // consider.
                return null;
            }
            return mMatchingRule;
        }
        return null;
    }

    /**
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#produceChainingRuleDesignations(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public List<ChainingRuleDesignation> produceChainingRuleDesignations(IPRThread aThread,
            ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        // A null result here covers a missing page, a path mismatch and a rule not considered, and
        // each of them yields no designation.
        List lstApplicableRules = getAllApplicableRules(aThread, aTopLevelPage, aChangeReference);
        if (lstApplicableRules == null)
        {
            return null;
        }
        
        // This may or may not be the top-level page on which the rule will execute.  We
        // need to consider the page context.
        String sPageContext = mRule.getPageContext();
        // Exactly one designation is produced whenever this method does not return null.
        ChainingRuleDesignation crdMatch = null;
        // With no page context the rule runs on the top-level page, so that page's class is used.
        if (sPageContext.equals(""))
        {
            crdMatch = new ChainingRuleDesignation(aThread, mRule, null, 
                    aTopLevelPage.getClassName(), mManager);
        }
        else
        {
            // Turns the rule's page-context path into a pooled reference so its size and prefix
            // can be compared with the change.
            PropertyReference.I prRulePageContext = PropertyReferencePool.get(mRule.getPageContext(), true);
            // The change lies within the page context only if its path is strictly longer than the
            // context path and starts with it. Otherwise the concrete embedded page cannot be
            // located from this change, so the rule's declared page-context class is used instead.
            if (aChangeReference.size() <= prRulePageContext.size() ||
                    !aChangeReference.startsWith(prRulePageContext))
            {
                crdMatch = new ChainingRuleDesignation(aThread, mRule, null, 
                        mRule.getPageContextClass(), mManager);
            }
            else
            {
                // Takes the prefix of the change reference that corresponds to the page-context
                // path, which identifies the actual embedded page on the top-level page.
                PropertyReference.I prPageContext = aChangeReference.subReference(1, prRulePageContext.size());
                ClipboardProperty pageContextProp = aTopLevelPage.getIfPresent(prPageContext.toString());
                // If that embedded page is not present on the top-level page, no designation can
                // be built and the result is null, not an empty list.
                if (pageContextProp == null)
                {
                    return null;
                }
                // Uses the class of the embedded page that actually exists, which can differ from
                // the rule's declared page-context class.
                crdMatch = new ChainingRuleDesignation(aThread, mRule, null, 
                        pageContextProp.getPageValue().getClassName(), mManager);
            }
        }
        // Wraps the single designation in a new mutable list for each call.
        ArrayList alResult = new ArrayList();
        alResult.add(crdMatch);
        return alResult;
    }

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#estimateSize()
	 */
	public int estimateSize() {
		// Counts 11 field slots, one for each instance field declared above, then adds the string
		// fields one by one.
		int iSize = 0;
		// Class fields
		iSize += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 11;
		// All the Strings
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeClass, true, false);
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeProperty, true, false);
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mChangeType, true, false);
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mFullDesignatedPath, true, false);
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mReference, true, false);
		// mStringRep stays null until toString is first called, so the estimate can differ before
		// and after that call.
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mStringRep, true, false);
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mTopLevelClass, true, false);
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimateString(mUnmodifiedPath, true, false);
		
		// Covers mMatchingRule's backing list and its single entry.
		iSize += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead() +
			PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
		// Adds the pooled materialized reference to the estimate.
		iSize += PREngineProvider.getExec().getMemoryEstimator().estimatePropertyReference(mMaterializedReference);
		return iSize;
	}

	/**
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#isAutoChainMatch(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage,
            PropertyReference.I aChangeReference)
    {
        // Always false: this reference never matches through auto-chaining, only through the
        // explicit lookups above.
        return false;
    }


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getMaterializedReference()
     */
    public PropertyReference.I getMaterializedReference()
    {
        return mMaterializedReference;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getBaseContext(com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference)
    {
        // If the changed path is as long as the watched path, there is no enclosing context ahead
        // of it, so the result is null.
        if (mMaterializedReference.size() == aChangeReference.size())
        {
            return null;
        }
        // Takes the leading part of the change path that comes before the watched path. For
        // example, a change of size 5 and a watched reference of size 2 give subReference(1, 5 - 2
        // + 1) = subReference(1, 4).
        return aChangeReference.subReference(1, aChangeReference.size() - mMaterializedReference.size() + 1);
    }

}
