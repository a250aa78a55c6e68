package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.declare.ITrackableReference;

/**
 * A variable reference built from a trackable reference entry and an
 * optional context path.
 */
public class SimpleVariableReferenceImpl implements IVariableReference 
  {
  public static final String COPYRIGHT = "Copyright (c) 2006  Acme Software";

  public static final String VERSION = ModuleVersion.register("$Id: SimpleVariableReferenceImpl.java 0 2019-10-10 14:59:00Z - $");
  
  /** The parsed reference to the property. */
  private final PropertyReference.I mSource;

  /** The name of the required property. */
  private final String mPropertyName;  
  
  /** The path to be used to find the property at runtime. */
  private final String mPropertyPath;

  private  ITrackableReferenceAPI mTrackableReference;

  /** Create a variable reference; bound references ignore the context. */
  public SimpleVariableReferenceImpl(final ITrackableReference aItrEntry, 
                                     final String aContext) {
	// The cast requires every trackable reference passed in to also implement
	// ITrackableReferenceAPI; any other type fails here with ClassCastException.
	this.mTrackableReference = (ITrackableReferenceAPI) aItrEntry;  
    String reference;
    // Bound and page-bound references already carry an absolute path, so the context is ignored
    // for them. All other references have the context prepended by plain concatenation, with no
    // separator added, and a null context counts as empty.
    if ((aItrEntry instanceof BoundReference) || (aItrEntry instanceof PageBoundReference))
    {
    	reference = this.mTrackableReference.getOriginalReference();
    }
    else
    	reference = (aContext != null ? aContext : "") + this.mTrackableReference.getOriginalReference();
    
    mSource = PropertyReferencePool.get(reference, true);
    // The property name is the last node of the parsed path; for example, a path of ".Order.Total"
    // gives "Total".
    mPropertyName = mSource.getNodeName(mSource.size() - 1);
    // The path kept here is the combined context plus reference string, and it is the sole basis
    // for equals, hashCode and toString.
    mPropertyPath = reference;
  }

  /** Retrieve the name of the property. */
  @Override
  public String getPropertyName() {
    return mPropertyName;
  }

  /** Retrieve the full property path. */
  @Override
  public String getPropertyPath() {
    return mPropertyPath;
  }

  /** Retrieve the parsed reference for the full property path. */
  @Override
  public PropertyReference.I getPropertyPathReference() {
    return mSource;
  }  
  
  /** Test for equivalence. */
  @Override
  public boolean equals(final Object aCandidate) {
    if (aCandidate == null) {
      return(false);
    } else if (aCandidate instanceof SimpleVariableReferenceImpl) {
      // Two references with the same path are equal even when their trackable references differ.
      return(mPropertyPath.equals(((SimpleVariableReferenceImpl)aCandidate).mPropertyPath));
    } else {
      return(false);
    }
  }

  /** Hash on the property path. */
  @Override
  public int hashCode() {
    return mPropertyPath.hashCode();
  }

  /** Show the key. */
  @Override
  public String toString() {
    return(mPropertyPath);
  }

/**
 * @return the trackableReference
 */
@Override
public ITrackableReferenceAPI getTrackableReference() {
	return mTrackableReference;
}
  
  }
