package com.lanritec.platform.clipboard.feature.internal.messages;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * Stackless exception signalling that an unsupported feature was encountered
 * while looking for messages in a property hierarchy.
 * <br>
 * Carries the partial results collected so far and the references of the
 * unsupported properties.
 */
public class MessagesUnsupportedFeatureException extends UnsupportedOperationException {

  private final static String VERSION = ModuleVersion.register("$Id:$");

  private static final long serialVersionUID = 1L;
  
  /* Important - final and cannot be serializable */
  private final transient StringBuilder mPartialResults;
  private final Set<String> mUnsupportedRefs;
    
  /**
   * The no-argument form carries an empty builder and an empty set, so callers can read both
   * getters without null checks.
   */
  MessagesUnsupportedFeatureException() {
    this(new StringBuilder(), Collections.<String>emptySet());
  }

  MessagesUnsupportedFeatureException(StringBuilder aPartialResults, Set<String> aRefs) {
    mPartialResults = aPartialResults;
    mUnsupportedRefs = aRefs;
  }

  /**
   * Returning this without filling the stack keeps the exception cheap to throw, since it signals
   * a search outcome rather than a program error.
   */
  @Override
  public synchronized Throwable fillInStackTrace() {
    // Returns this unchanged, so getStackTrace is always empty.
    return this;
  }
  
  public StringBuilder getPartialResults() {
    return mPartialResults;
  }

  public Set<String> getUnsupportedRefs() {
    return mUnsupportedRefs;
  }
    
}
