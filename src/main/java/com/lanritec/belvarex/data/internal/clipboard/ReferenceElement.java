/*
 * Holds one step of a property reference, a name plus an optional subscript, and sorts the
 * subscript into a numeric mode when set. A positive integer of 100 or less, or a symbolic
 * subscript, gives mode 3 and counts as simple. A larger positive integer gives mode 3 without
 * simple, any other non-empty subscript gives mode 4, and an absent or empty one gives mode 1.
 * Instances are meant for reuse: initialize overwrites every field. toString builds
 * "name(subscript)" on first call and caches it until the next initialize.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

class ReferenceElement
{
  /** $Id */
  private static final String VERSION = ModuleVersion.register("$Id: ReferenceElement.java 40574 2012-11-30 18:39:25Z jdoe $");

  /** The logger */
  private static final LogHelper oLog = new LogHelper(ReferenceElement.class);

  private String mName;
  private String mSubscript;
  private int mInferredMode;
  private boolean mHasSubscript;
  private boolean mHasSimpleSubscript;
  /**
   * Null after initialize whenever a non-empty subscript is set, so toString builds it on demand;
   * with no subscript it is set to the bare name at once.
   */
  private String mNameWithSubscript; // cache for GC memory penalty
  /**
   * Leaves every field at its default, so initialize must run before any getter; the pooling
   * factory does this in acquire.
   */
  protected ReferenceElement() {
  }
  public ReferenceElement( String aName, String aSubscript ) {
    initialize(aName, aSubscript);
  }

  /*package*/ final void initialize( String aName, String aSubscript ) {
    mName = aName;
    mSubscript = aSubscript;
    // Set from null-ness alone, so an empty subscript "" gives hasSubscript true while the branch
    // below still treats it like no subscript (mode 1).
    mHasSubscript = (mSubscript != null);
    mHasSimpleSubscript = false;
    mNameWithSubscript = null;
    if( mSubscript != null && mSubscript.length() > 0 ) {
      if( PropertyReferenceUtilities.isIndex(mSubscript) ) {
        // Example: "5" gives mode 3 and simple, "250" gives mode 3 but not simple, and "0" throws
        // before any mode is set.
        int index = Integer.valueOf(mSubscript);
        if( 0 >= index ) {
          throw new IndexOutOfBoundsException(String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.", aName));
        }
        mInferredMode = 3;
        if( index <= 100 ) {
          mHasSimpleSubscript = true;
        }
      } else if( PropertyReferenceUtilities.isSymbolic(mSubscript) ) {
        mHasSimpleSubscript = true;
        mInferredMode = 3;
      } else {
        mInferredMode = 4;
      }
    } else {
      mInferredMode = 1;
      mNameWithSubscript = mName;
    }
  }

  /*package*/ final int getInferredMode() {
    return mInferredMode;
  }
  /*package*/ final boolean hasSubscript() {
    return mHasSubscript;
  }
  /*package*/ final boolean hasSimpleSubscript() {
    return mHasSimpleSubscript;
  }
  /*package*/ final String getName() {
    if (mName == null) return "";
    return mName;
  }
  /*package*/ final String getSubscript() {
    if (mSubscript == null) return "";
    return mSubscript;
  }

  @Override
  public final String toString() {
    if( mNameWithSubscript == null ) {
      if( mSubscript != null && mSubscript.length() > 0 ) {
        // Capacity adds 2 for the parentheses, so name "Page" and subscript "3" need exactly 7
        // characters for "Page(3)".
        StringBuilder sb = StringBuilderFactory.acquire(mName.length() + mSubscript.length() + 2);
        sb.append(mName).append('(').append(mSubscript).append(')');
        mNameWithSubscript = StringBuilderFactory.exchangeForString(sb);
      } else {
        mNameWithSubscript = mName;
      }
    }
    return mNameWithSubscript;
  }
  /*package*/ final boolean hasSymbolicSubscript() {
    // Looks only at the first character for '<' and does not call isSymbolic, so it can disagree
    // with the classification made in initialize.
    return (mSubscript != null && mSubscript.charAt(0) == '<');
  }

  /**
   * Counts six field slots, matching the six instance fields, plus the estimated size of each of
   * the three strings.
   */
  public int estimateSize() {
    int size = 0;
    size += PREngineProvider.getExec().getMemoryEstimator().getSizeOfField() * 6;
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mName, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mNameWithSubscript, true, false);
    size += PREngineProvider.getExec().getMemoryEstimator().estimateString(mSubscript, true, false);
    return size;
  }
}
