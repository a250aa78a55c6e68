/*
 * Provides one shared ITrackableReferenceAPI object that never selects a rule. The match and
 * rule-lookup methods answer false or null. The methods that would describe a reference's change
 * type, leaf class, leaf property, paths or base context throw IllegalStateException instead. The
 * only instance is built when the class is initialized and is handed out through getInstance, so a
 * caller can put it wherever a reference object is required and be sure no rule is ever chosen
 * through it.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public class NeverMatchReference implements ITrackableReferenceAPI
{
    /**
     * Runs once during class initialization and registers this class's version identifier string
     * with ModuleVersion. Static initializers run in source order, so this block runs before
     * gInstance below is assigned.
     */
    static
    {
        final String sVersion = "$Id: NeverMatchReference.java 162559 2015-11-10 09:37:54Z AlexMorgan $";
        ModuleVersion.register(sVersion);
    }

    /**
     * Returns the shared instance. A static method can only run after class initialization has
     * finished, so gInstance is already set here even though it is declared after this method.
     */
    protected static final NeverMatchReference getInstance()
    {
        return gInstance;
    }

    /**
     * The sole instance, created eagerly. The class has no instance fields, so every caller gets
     * identical behavior from it.
     */
    private static final NeverMatchReference gInstance = new NeverMatchReference();

    /**
     * Private, so no code outside this class can create another instance; getInstance is the only
     * way to obtain one.
     */
    private NeverMatchReference()
    {
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#matches(com.lanritec.belvarex.exec.internal.declare.infengine.cbi.AtomicChangeReferenceImpl)
     */
    public boolean matches(AtomicChangeReferenceImpl aChangeRef)
    {
        // The argument is never read, so any change reference, including null, yields false.
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getChangeType()
     */
    public String getChangeType()
    {
        // There is no change type to report. Reaching this means the object was used where a
        // reference that takes part in processing was expected, so it fails at once instead of
        // returning a value.
        throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getLeafChangeClass()
     */
    public String getLeafChangeClass()
    {
        // Throws for the same reason as getChangeType: there is no leaf class to give.
        throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getLeafChangeProperty()
     */
    public String getLeafChangeProperty()
    {
        // Throws; there is no leaf property to give.
        throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getMatchingForwardChaininingRules(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public List getMatchingForwardChaininingRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        // Returns null rather than an empty list, so callers must check for null.
        // PageBoundReference also returns null when its reference does not apply.
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#isAutoChainMatch(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getAllApplicableRules(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public List getAllApplicableRules(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        // Null, meaning no applicable rules, as with a reference whose path does not fit the page.
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#produceChainingRuleDesignations(com.lanritec.belvarex.session.external.mgmt.IPRThread, com.lanritec.belvarex.pub.clipboard.ClipboardPage, com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
     */
    public List produceChainingRuleDesignations(IPRThread aThread, ClipboardPage aTopLevelPage, PropertyReference.I aChangeReference)
    {
        // Null, so no chaining designation is ever produced.
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getOriginalReference()
     */
    public String getOriginalReference()
    {
        // Throws; there is no original reference string.
        throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
    }

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getRelativeQualifiedReference()
	 */
	public String getRelativeQualifiedReference() {
		throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getUnmodifiedReference()
	 */
	public String getUnmodifiedReference() {
		throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#estimateSize()
	 */
	public int estimateSize() {
		// Reports zero because the instance holds no fields and is shared, not created per
		// reference.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getBaseContext(com.lanritec.belvarex.data.external.clipboard.PropertyReference.I)
	 */
	public PropertyReference.I getBaseContext(PropertyReference.I aChangeReference) {
		// Throws even though the related getMaterializedReference returns null, so callers must
		// not ask this object for a base context.
		throw new IllegalStateException("Implementation error. NeverMatchReference should not be used for processing.");
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.exec.internal.declare.infengine.cbi.ITrackableReferenceAPI#getMaterializedReference()
	 */
	public PropertyReference.I getMaterializedReference() {
		// Null rather than an exception, unlike the string getters above.
		return null;
	}


}
