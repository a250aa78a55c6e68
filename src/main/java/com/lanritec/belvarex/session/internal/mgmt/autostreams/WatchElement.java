package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.autostreams.IWatchElement;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Elements are ordered and compared by mReferenceFull alone. equals and compareTo do not look at
 * the scope, the options or the tracked values, so two elements with the same reference are
 * treated as the same watch.
 */
public class WatchElement implements IWatchElement, Serializable, Comparable<Object>
{
  private static final long serialVersionUID = -6852107364266937469L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /** ChangeTracker that is watching this WatchElement */
  StreamChangeTracker mTracker;

  /** The top level page name, if already calculated and available. */
  String mTopPageName;

  /** Full reference from clipboard root to the array element, or property. */
  String mReferenceFull;

  /** For forward references in clipboard, include reference up to first array. */
  String mLeadingPartialRef;

  /** Array of reference segments, split out by periods. */
  String [] mSplitRef;

  /** true if self or mSplitRef[] is index ()-indexed */
  boolean [] mSplitRefIsWild;

  /** At change detection, track the original value of the property. */
  volatile String mOriginalValue;

  /** For group by pages: key name is field(s) expr */
  volatile Map<String,String> mOriginalAggregateValues;

  /** For Group By proxy pages: key name is field(s) expr and value is page name string * */
  volatile Map<String,String> mOriginalProxyAggregateValues;

  /**
   * value of non-scalar reference for reporting change.
   * <font color=red>Only valid when non-scalar change is running.</font>
   */
  String mReportValue;

  /** Incremental option code. */
  long mOptions;

  /** The PR_SYSTEM or THREAD page from which this value was derived. */
  StreamChangeTracker.PageScope mScope;

  /** True if the reference is to a scalar value (property or page) rather than a value. */
  boolean mIsScalar;

  /** True if values are tracked for changes. */
  boolean mTrackValues;

  /** True if reference is added to or deleted from array. */
  boolean mTrackAddDelete;

  /** True if reference is tracked, once defined, for property value changes. */
  boolean mTrackEmbedded;

  /** True if reference was registered with "()" indices to allow matches on either number. */
  boolean mIntermediateWildSegments;

  /** True if the scalar value is in a page list, not in an embedded page */
  boolean mBypassAutoChain;

  boolean mIsReadonlyDP;
  
  /** Once removed from the tracker, it is flagged so that other containing structures remove it quickly. */
  volatile boolean mIsDeleted;
  
  /** Cache 1 means it is not autochain and autopopulated so that it can be used repetitively **/
  int isNotAutoChainAndAutoPopulate = -1;
  
  /**
   * This is cached from mReferenceFull.hashCode() in every constructor. Any code that reassigns
   * mReferenceFull must also reset this value, or hashed collections will no longer find the
   * element.
   */
  int mHashCode;

  boolean mHasAggregatePropType;  

  /**
   * Create element from an already resolved top page name, full reference and reference segments.
   * @param aChangeTracker
   * @param topPageName
   * @param aFullRef - fully resolved reference string
   * @param aSegments
   */
  WatchElement(IStreamChangeTracker aChangeTracker, String topPageName, StringBuilder aFullRef, List<String> aSegments)
  {
    // save references for later look-ups
    mTracker = (StreamChangeTracker) aChangeTracker;

    mTopPageName = topPageName;

    mReferenceFull = aFullRef.toString();

    mSplitRef = aSegments.toArray(StreamChangeTracker.oString);

    DeclarativePageDefinition pageDef = mTracker.getDeclarePageDef(mTopPageName);
    mIsReadonlyDP = pageDef != null && pageDef.getType() == DeclarativePageConstantsAPI.Type.readonly;
    mScope = mTracker.findScopeOfPage(mTopPageName, null, this, pageDef);
    
    // This is true unless the reference ends in "pxListSubscript". For example,
    // "Page.List(1).pxListSubscript" gives false.
    mBypassAutoChain = !mReferenceFull.endsWith("pxListSubscript");
    // Any "(" in the reference counts here, so both an indexed "(2)" and a wildcard "()" set this
    // flag.
    mHasAggregatePropType = mReferenceFull.contains("(");
    
    mHashCode = mReferenceFull.hashCode();
    
  }   // WatchElement


  /**
   * Temp constructor for lookup, without the load or calculating some values.
   * 
   * @param aReferenceFull  Full reference path.
   * @param aTopPageName Top level page name.
   */
  WatchElement(String aReferenceFull, String aTopPageName)
  {
    // This constructor builds only the fields that equals and hashCode use. The tracker, scope and
    // split segments stay null, so the element is suitable only as a lookup key.
    mReferenceFull = aReferenceFull.toString();
    mHashCode = mReferenceFull.hashCode();
    mTopPageName = aTopPageName;
  }

  
  WatchElement(StreamChangeTracker aStreamChangeTracker, ClipboardPage aPage, String topPageName)
  {
    mTracker = aStreamChangeTracker;
    mTopPageName = topPageName;
    mReferenceFull = aPage.getReference();
    DeclarativePageDefinition pageDef = mTracker.getDeclarePageDef(mTopPageName);
    mIsReadonlyDP = pageDef != null && pageDef.getType() == DeclarativePageConstantsAPI.Type.readonly;
    mScope = mTracker.findScopeOfPage(mTopPageName, null, this, pageDef);
    mBypassAutoChain = !mReferenceFull.endsWith("pxListSubscript");
    mHasAggregatePropType = mReferenceFull.contains("(");
    mHashCode = mReferenceFull.hashCode();
  }


  /**
   * Create element for change checking. The page scope is known, but the top page
   * name and the resolved final reference will require lookup.
   * @param aStreamChangeTracker
   * @param aReference - expected to be partial page reference for page list, embedded page or child. 
   *                  Could be property reference (.pyLabel), but that will require multiple 
   *                  levels of lookup.
   * @param aForListAddRemove - adding or removing entries from a list
   * @param topPageName
   * @param aScope
   */
  WatchElement(StreamChangeTracker aStreamChangeTracker,
               String aReference,
               boolean aForListAddRemove, String topPageName, StreamChangeTracker.PageScope aScope, boolean aIsReadOnlyDP)
  {
    this(aStreamChangeTracker, aReference, aForListAddRemove, topPageName, aScope, 0, aIsReadOnlyDP);
  }

  /**
   * Create element for change checking. With a reference for the element, it
   * may be necessary to make a couple lookups for the calculate full reference and
   * the page scope of the leading page part.
   * <font color=red>Fails through to primary constructor, for null scope handling.</font>
   * @param aStreamChangeTracker
   * @param aReference - expected to be partial page reference for page list, embedded page or child. 
   *                  Could be property reference (.pyLabel), but that will require multiple 
   *                  levels of lookup.
   * @param aForListAddRemove - adding or removing entries from a list
   * @param aOptions
   */
  WatchElement(StreamChangeTracker aStreamChangeTracker,
                          String aReference,
                          boolean aForListAddRemove,
                          long aOptions)
  {
    this(aStreamChangeTracker, aReference, aForListAddRemove, null, null, aOptions, false);    // resolve scope from reference
  }

  /**
   * Create element for change tracking - general constructor. The scope may have
   * been resolved already and passed in, or not - in which case it will be calculated.
   * The clipboard reference for tracking may not have been resolved yet, and that calculation
   * will  be done here.
   * @param aStreamChangeTracker
   * @param aReference - expected to be partial page reference for page list, embedded page or child. 
   *                  Could be property reference (.pyLabel), but that will require multiple 
   *                  levels of lookup.
   * @param aForListAddRemove - adding or removing entries from a list
   * @param aTopLevelPage - name of page, if already resolved. May be null;
   * @param aScope - PageScope for aTopLevelPage, or null if not yet resolved.
   * @param aOptions
   */
  WatchElement(StreamChangeTracker aStreamChangeTracker,
                          String aReference,
                          boolean aForListAddRemove,
                          String aTopLevelPage, StreamChangeTracker.PageScope aScope, long aOptions, boolean aIsReadOnlyDP)
  {
    

    // save references for later look-ups
    mTracker = aStreamChangeTracker;

    // resolve the reference if it hasn't yet resolved and remove spaces
    String ref = null;
    // A null scope means the reference is still raw and must be resolved here. When a scope is
    // passed in, the other arguments are trusted as the result of an earlier resolution, and the
    // reference is used unchanged with its spaces.
    if (aScope == null) {
      
      ref = StringUtils.replaceAll(aReference, " ", "");

      if (ref.indexOf('.') >= 0)
        mTopPageName = BasicReference.getFirstPage(ref);
      else
        mTopPageName = ref;

      StringBuilder buf = StringBuilderFactory.acquire(256);
      DeclarativePageDefinition pageDef = mTracker.getDeclarePageDef(mTopPageName);
      mIsReadonlyDP = pageDef != null && pageDef.getType() == DeclarativePageConstantsAPI.Type.readonly;
      // findScopeOfPage may write a resolved page name into buf. When it does, that name replaces
      // the one parsed from the reference.
      mScope = mTracker.findScopeOfPage(mTopPageName, buf, this, pageDef);
      mTopPageName = buf.length() > 0 ? buf.toString() : mTopPageName;
      // The builder is released only after its contents have been copied into mTopPageName.
      StringBuilderFactory.release(buf);
    }
    else {

      // all known values passed in directly from last resolution, does not need any work.
      ref = aReference;
      mTopPageName = aTopLevelPage;
      mScope = aScope;
      mIsReadonlyDP = aIsReadOnlyDP;
    }

    // check for mid-reference prefix and drop leading page
    if (ref != null && !mTopPageName.equalsIgnoreCase(BasicReference.getFirstPage(ref))) {

      // This rewrites the reference so it starts with the resolved top page. For example, with
      // "A.B.C" and a top page of "X", the reference becomes "X.B.C". A reference with no dot is
      // left as it is.
      int idx = ref.indexOf(".");
      if (idx > 0)
        ref = mTopPageName + ref.substring(idx);
    }

    // list add/remove should end with wildcard indexing - if the top level containing array
    // is added or removed, then it's the array that changed from its starting length.
    if ((aForListAddRemove) && (ref.indexOf('.') >= 0) && (! ref.endsWith(")")))
      ref = StringUtils.concat(0, ref, "()");

    mReferenceFull = ref;

    mBypassAutoChain = !mReferenceFull.endsWith("pxListSubscript");
    mHasAggregatePropType = mReferenceFull.contains("(");
    
    // split and check for wild indexing
    mSplitRef = StreamChangeTracker.gSplitAtDot.split(ref, 0);
    mOptions = aOptions;

    // firstWildParens must be greater than 0, so a "()" at position 0 does not start wildcard
    // tagging. In that case mSplitRefIsWild and mLeadingPartialRef stay null.
    int firstWildParens = ref.indexOf("()");
    if (firstWildParens > 0) {
      // For "A.L().B" this gives "A.L(", which keeps the opening parenthesis so it can be used as
      // a prefix match on any index.
      mLeadingPartialRef = ref.substring(0, firstWildParens + 1); // include opening parenthesis
      int lastWildParens = ref.lastIndexOf("()");
      if (lastWildParens > firstWildParens)
        mIntermediateWildSegments = true;

      // must have wildcard indexing somewhere in reference - find and tag
      mSplitRefIsWild = new boolean [mSplitRef.length];
      int idx = 0;
      for (String sref : mSplitRef) {

        if (sref.endsWith("()")) {
          mSplitRefIsWild[idx] = true;
          // For example, "L()" is stored as "L(", so the segment matches as a prefix of "L(1)" or
          // "L(2)".
          mSplitRef[idx] = sref.substring(0,sref.length()-1);     // drop the closing parenthesis
        }
        idx++;
      }
    }
    
    // The hash is taken after all rewriting, so it agrees with equals on the final reference.
    mHashCode = mReferenceFull.hashCode();

    return;

  }   // WatchElement


  
  public boolean isWatchValid()
  {
    return (!mIsDeleted);
  }
  
   /**
    * Get page name
    */
  public String getTopPageName() 
  {
    return mTopPageName;
  } // getTopPageName

  /**
   * Remove now-invalid elements. Cannot reference - page is deleted.
   */
  public void setIsDeleted()
  {
    mIsDeleted = true;
  }

  
  
  void addChange(ChangeElement aElement)
  {
    mTracker.addChange(this, aElement);
  }
  

  /**
   * @param aOther
   * @return negative, equal, positive for this element value compared to other.
   */
  public int compareTo(Object aOther)
  {
    
    if (aOther instanceof ChangeElement)
      return (StreamChangeTracker.compareReferences(this.mReferenceFull, ((ChangeElement)aOther).getReference()));

    if (aOther instanceof WatchElement)
      return (StreamChangeTracker.compareReferences(this.mReferenceFull, ((WatchElement)aOther).mReferenceFull));

    if (aOther == null)
      return 1;
    else
      return (StreamChangeTracker.compareReferences(this.mReferenceFull, ((ChangeElement)aOther).getReference()));
  }

  
  /**
   * equals
   * @param obj
   * @return true if obj is a WatchElement with the same full reference
   */
  public boolean equals(Object obj)
  {
  
    if ((obj == null) || (! (obj instanceof WatchElement)))
      return (false);

    return (this.mReferenceFull.equals( ((WatchElement)obj).mReferenceFull ));
    
  }   // equals


  /**
   * hashCode
   * @return hash developed from clipboard reference
   */
  public int hashCode()
  {
    return mHashCode;
  }  

  public String toString()
  {
    return mReferenceFull + " = " + mOriginalValue;
  }
  
  public String getReferenceFull()
  {
    return mReferenceFull;
  }
  
  
}   // WatchElement
