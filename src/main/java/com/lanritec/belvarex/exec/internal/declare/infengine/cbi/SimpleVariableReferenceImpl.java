/*
 * Turns a trackable reference entry into a property path, parsed through the shared pool, and
 * keeps the last node's name as the property name. Equality and hashing use the path string alone.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;

public class SimpleVariableReferenceImpl implements
		IVariableReference {

	private static final String VERSION = ModuleVersion
            .register("$Id: SimpleVariableReferenceImpl.java 160502 2015-10-28 09:05:44Z CaseyReed $");
	
	private final PropertyReference.I mSource;
	private final String mPropertyName;
	private final String mPropertyPath;
	private ITrackableReferenceAPI mTrackableReference;

	public SimpleVariableReferenceImpl(ITrackableReference aItrEntry, String aContext) {
		mTrackableReference = (ITrackableReferenceAPI) aItrEntry;
		String reference = null;
		// Bound and page-bound entries use the original reference unchanged; any other gets the
		// context prefixed, and a null context adds nothing, so the path is the original reference
		// alone.
		if (aItrEntry instanceof BoundReference || aItrEntry instanceof PageBoundReference){
			reference = mTrackableReference.getOriginalReference(); 
		}
		else {
			reference = (aContext != null ? aContext :"") + mTrackableReference.getOriginalReference();
		}
		mSource = PropertyReferencePool.get(reference, true);
		// Index size() - 1 selects the last node, which assumes the parsed path has at least one
		// node.
		mPropertyName = mSource.getNodeName(mSource.size() - 1);
		mPropertyPath = reference;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public String getPropertyPath() {
		return mPropertyPath;
	}

	public PropertyReference.I getPropertyPathReference() {
		return mSource;
	}

	/**
	 * Compares only mPropertyPath, so two instances with equal paths but different trackable
	 * entries are equal, matching hashCode.
	 */
	public boolean equals(Object aCandidate) {
		if (aCandidate == null)
			return false;

		if (aCandidate instanceof SimpleVariableReferenceImpl)
			return mPropertyPath
					.equals(((SimpleVariableReferenceImpl) aCandidate).mPropertyPath);

		return false;
	}

	public int hashCode() {
		return mPropertyPath.hashCode();
	}
	
	public String toString() {
		return mPropertyPath;
	}

	@Override
	public ITrackableReferenceAPI getTrackableReference() {
		return mTrackableReference;
	}
}
