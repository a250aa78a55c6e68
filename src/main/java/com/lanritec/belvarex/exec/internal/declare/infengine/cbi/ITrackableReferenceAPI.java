/*
 * Extends the trackable reference contract with what the engine needs from a watched reference. It
 * matches an atomic change against the reference and decides automatic chaining for a page and
 * reference. It also gathers the applicable and forward-chaining rules or their designations, and
 * reports the change type, the qualified and materialized forms, the base context of a fully
 * qualified reference, and a memory estimate.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public
interface ITrackableReferenceAPI
	extends ITrackableReference
{
	static final String VERSION = ModuleVersion.register("$Id: ITrackableReferenceAPI.java 162559 2015-11-10 09:37:54Z devuser3 $");
	boolean matches(AtomicChangeReferenceImpl aChangeReference);
	
	List getMatchingForwardChaininingRules(IPRThread aThread, ClipboardPage aClipboardPage, PropertyReference.I aTargetPageApplyTo);
	
	String getChangeType();
	
	boolean isAutoChainMatch(IPRThread aThread, ClipboardPage aClipboardPage, PropertyReference.I aPropertyReferenceWithMonitoring);
	
	List getAllApplicableRules(IPRThread aThread, ClipboardPage aClipboardPage,
                                PropertyReference.I aTargetPageApplyTo);
    
    List produceChainingRuleDesignations(IPRThread aThread,
			ClipboardPage aClipboardPage, PropertyReference.I aTargetPageApplyTo);
	
    String getRelativeQualifiedReference();
    
    // Estimate the size of this object in memory.
    int estimateSize(); 
    
	PropertyReference.I getMaterializedReference();

	PropertyReference.I getBaseContext(PropertyReference.I aFullyQualifiedRef);
}
