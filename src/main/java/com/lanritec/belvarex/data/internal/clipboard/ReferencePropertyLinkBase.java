/*
 * Models a link between a reference property and its source, which is either a property or a page,
 * and resolves, checks and repairs that link. Each side is described by a page name, a property
 * reference, a count of levels up to a common parent, and optional key/value pairs that pick out
 * one keyed or parameterized page. A weak reference can pin the physical reference property.
 * Sources are looked up on named pages or data pages, and back links are recorded on the source so
 * it can find the properties that point at it. verifyFixedLinkGeneric reconciles the weak
 * reference with the property found by reference, and equals and hashCode govern duplicate
 * detection in the back-link and forward-link sets.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Abstract because initialize is left to subclasses; getNewLink and regenerateLink call it after
 * ReferencePropertyLinkBuilder.copy to fill a fresh link for a given reference property and
 * source.
 */
public abstract class ReferencePropertyLinkBase implements ReferencePropertyLink.I
{
	// constants
	private final static String TO_REF = " to ref ";

	// version
	private static final String VERSION = ModuleVersion.register ( "$Id: ReferencePropertyLinkBase.java 207693 2016-08-11 23:17:59Z jdoe $" );

  /**
   * Message of the UnsupportedOperationException thrown by checkIfReferencePropIsDisabled while
   * the global switch is on.
   */
  private static final String REFERENCE_PROPERTIES_DISABLED_ON_THIS_NODE = "Reference Properties disabled on this node.";

	// member variables:
	protected int mNumLevelsFromRefPropToParent;
	/**
	 * Levels from the source property up to the common parent. getCommonParentPage walks one
	 * parent property fewer than this count. mNumLevelsFromRefPropToParent, declared above, is the
	 * reference-side count; sourcePageExists reads its value -2 as a source on a named page.
	 */
	protected int mNumLevelsFromSourcePropToParent;
	/**
	 * Reference of the source property. getSourceFromDataPage resolves it with getIfPresent on the
	 * loaded page, and a blank value makes the page itself the source.
	 */
	protected String mSourcePropertyReference;
	/**
	 * Either the name of a named page or data page, or one of the markers pzLinkedViaTopLevelPage
	 * and pzLinkedViaCommonParent. isLinkedViaCommonParent, equals and hashCode treat the two
	 * markers as one value.
	 */
	protected String mSourcePageName;
	/**
	 * getOriginalReferenceProp resolves this on the reference page; when it is blank, no reference
	 * property is looked up and the weak reference alone decides in verifyFixedLinkGeneric.
	 */
	protected String mReferencePropertyReference;
	/**
	 * Page that holds the reference property; it is found through getPageIfPresent together with
	 * mAssociatedKeysForReferencePage.
	 */
	protected String mReferencePageName;
	
	/**
	 * Only read in this class, through getNumberOfRedirections.
	 */
	protected long mNumberOfRedirections = 0;
  protected boolean mIsReferringATopLevelPage = false;

  /**
   * While false, sourcePageExists reports false whatever the page state.
   */
  protected boolean mInitialized = false;

  /**
   * Copy of the source page keys, or null when there are none. setKeysForSourcePage fills it, and
   * checkKeysForSourcePage drops it when a check fails.
   */
  protected StringMap mAssociatedKeysForSourcePage = null;
	/**
	 * Pooled arrays from ObjectArrayFactory: the keys sorted, and each value at the index of its
	 * key. checkKeysValidate walks them pairwise, and equals and hashCode compare these arrays
	 * rather than the map.
	 */
	protected Object[] mAssociatedKeyArrayForSourcePage = null;
	protected Object[] mAssociatedValueArrayForSourcePage = null;
	/**
	 * Keys used to find a keyed reference page in getPageIfPresent; null when there are none.
	 */
	protected StringMap mAssociatedKeysForReferencePage = null;

  /**
   * Pooled arrays for the reference page keys; setKeysForReferencePage sorts the key array and the
   * value array each on its own.
   */
  protected Object[] mAssociatedKeyArrayForReferencePage = null;
  protected Object[] mAssociatedValueArrayForReferencePage = null;
  /**
   * Only written in this class, through setLastRedirection.
   */
  protected long mLastRedirection = 0;
  /**
   * Held weakly so that the link does not keep the reference property reachable; once the property
   * is collected, get() yields null and verifyFixedLinkGeneric treats the cache as empty.
   */
  protected WeakReference<ClipboardProperty> mWeakReferenceToFixedProperty;

  /**
   * Only stored and read through the accessors below.
   */
  protected boolean mIsKeysUpdatedViaBackLink = false;

	@Override
	public int getNumLevelsFromRefPropToParent() {
    return mNumLevelsFromRefPropToParent;
  }

  @Override
  public int getNumLevelsFromSourcePropToParent() {
    return mNumLevelsFromSourcePropToParent;
  }

  @Override
  public String getSourcePropertyReference() {
    return mSourcePropertyReference;
  }

  @Override
  public String getSourcePageName() {
    return mSourcePageName;
  }

  @Override
  public String getReferencePropertyReference() {
    return mReferencePropertyReference;
  }

  @Override
  public String getReferencePageName() {
    return mReferencePageName;
  }

  @Override
  public long getNumberOfRedirections() {
    return mNumberOfRedirections;
  }

	@Override
	public void setLastRedirection(long aLastRedirection) {
    this.mLastRedirection = aLastRedirection;
  }

	/**
	 * Replaces any earlier weak reference. isWeakReferenceEqual compares referents by identity, so
	 * fixing a link to another property changes its equality.
	 */
	void fixToPhysicalProperty(ClipboardProperty aReferenceProperty) {
	  mWeakReferenceToFixedProperty = new WeakReference<ClipboardProperty>(aReferenceProperty);
	}

  @Override
  public WeakReference<ClipboardProperty> getWeakReferenceOfFixedProperty() {
    return this.mWeakReferenceToFixedProperty;
  }

	/**
	 * True for either marker name and false for null or any real page name; for example
	 * "pzLinkedViaTopLevelPage" gives true and "D_Orders" gives false.
	 */
	boolean isLinkedViaCommonParent() {
    if ( mSourcePageName == null )
      return false;
    return (mSourcePageName.equals("pzLinkedViaTopLevelPage"))
        || mSourcePageName.equals("pzLinkedViaCommonParent");
  }

  @Override
  public boolean isReferringATopLevelPage() {
	  return this.mIsReferringATopLevelPage;
	}

  /**
   * True when the source page name is a data page name that does not start with "Declare_Ref_", so
   * the generated "Declare_Ref_" pages are excluded even though the directory recognizes them.
   */
  @Override
  public boolean isThisNewGenAutoPopulateLink() {
    return PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(mSourcePageName)
        && ! mSourcePageName.startsWith("Declare_Ref_");
  }
  
  public boolean isKeysUpdatedViaBackLink() {
    return mIsKeysUpdatedViaBackLink;
  }

  void setKeysUpdatedViaBackLink(boolean aValue) {
    this.mIsKeysUpdatedViaBackLink = aValue;
  }

	@Override
  public boolean sourcePageExists(IPRThread aThread, ClipboardProperty aReferenceProperty)
	{
	  // Throws before any lookup while reference properties are disabled globally.
	  checkIfReferencePropIsDisabled();

    // An uninitialized link, or a property no longer defined as a reference, has no source to
    // report.
    if ( guardSourcePageExists(aReferenceProperty) )
			return false;

    // Source on a named page: data pages count as present, other pages are looked up directly
    if ( mNumLevelsFromRefPropToParent == -2 ) {
      if ( PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(mSourcePageName) )
        return true;
      return aThread.directPageExists(mSourcePageName, isReferringATopLevelPage());
    }

		return true;
	}

  /**
   * Also checks that the reference property still has reference semantics.
   */
  private boolean guardSourcePageExists(ClipboardProperty aReferenceProperty) {
    return !mInitialized || !aReferenceProperty.isDefinedAsReference();
  }

  /**
   * Logs which object was found as the source for a reference property. A property source with
   * null or empty back links counts as a bad state, and with detailed logging that is logged
   * together with a Throwable for its stack trace; page sources are never flagged.
   */
  protected void debugGetSource(
    ClipboardProperty aReferenceProperty,
    final boolean aLogDetailedDebugging,
    ClipboardObject returnObject)
  {
    // Returns before building any message when the dereference log is not at debug level.
    if (!ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
      return;

    boolean traceBack = false;
    String msg = "getting src prop for ref: " + aReferenceProperty.getReference();
    if (returnObject instanceof ClipboardPage) {
      msg += "- src prop found at " + ((ClipboardPage) returnObject).getReference() + " (id=" + returnObject.hashCode() + ")";
    }
    else if (returnObject instanceof ClipboardPropertyImpl) {
      final ClipboardPropertyImpl prop = (ClipboardPropertyImpl) returnObject;
      msg += "- src prop found at " + prop.getReference() + " (id=" + prop.hashCode() + ")";
      final Set<ReferencePropertyLink.I> backReferenceInformation = prop.getmBackReferenceInformation(false);
      traceBack = backReferenceInformation == null || backReferenceInformation.isEmpty();

      if (backReferenceInformation == null) {
        msg += ", who has null backlinks";
      } else {
        msg += ", whose " + backReferenceInformation.size() + " backlinks are " + backReferenceInformation;
      }
    }

    if (traceBack && aLogDetailedDebugging) {
      ReferencePropertyLink.oDereferenceLog.debug(msg + ". BAD STATE!", new Throwable());
    } else {
      ReferencePropertyLink.oDereferenceLog.debug(msg);
    }
  }

  /**
   * Removes from the source property's back links the first entry equal to this link under equals
   * below, so keys, names, levels and the weak referent must all match.
   */
  protected void removeExistingBackReferences(
    ClipboardProperty aReferenceProperty,
    ClipboardPropertyImpl prop)
  {
    final Iterator<ReferencePropertyLink.I> i = prop.getmBackReferenceInformation(false).iterator();

    while (i.hasNext()) {
      final ReferencePropertyLink.I backRef = i.next();
      if (backRef.equals(this)) {
        if (ReferencePropertyLink.oLog.isDebugEnabled())
          ReferencePropertyLink.oLog.debug("getSourceProperty: upgrading Top reference - removing backlink" + " from src "
              + aReferenceProperty.getReference() + TO_REF + getReferencePropertyReference());

        i.remove();
        // Stops after one removal; the set can hold only one entry equal to this link anyway.
        break;
      }
    }
  }

  /**
   * Decides what happens when a source cannot be resolved. While auto-populate, auto-chaining or
   * the inference engine is off, the link is kept, because the source may only be absent for that
   * reason. Otherwise an optional warning is logged and the reference information is cleared,
   * turning the property back into a plain one.
   */
  protected void handleMissingSourceProperty(
    ClipboardProperty aReferenceProperty,
    String aReason,
    final boolean aLogDetailedDebugging)
  {
    final IPRThread thread = (IPRThread) ThreadContainer.get();

    // A null thread counts as auto-populate enabled here, so the link can still be broken.
    if (isAPDisabled(thread)) {
      if (aLogDetailedDebugging && ReferencePropertyLink.oLog.isDebugEnabled()) {
        ReferencePropertyLink.oLog.debug("Do not break reference if source is on Autopopulate property "
            + "and AP is disabled : " + aReferenceProperty.getReference() + "->" + mSourcePropertyReference);
      }
      return;
    }

    // A null thread skips this check and falls through to breaking the link.
    if (thread != null && (thread.getDisableAutoChaining() || !thread.getInferenceEngineEnabled())) {
      if (aLogDetailedDebugging && ReferencePropertyLink.oLog.isDebugEnabled()) {
        ReferencePropertyLink.oLog.debug("Do not break reference if source is on declarative property"
            + " and it is disabled : " + aReferenceProperty.getReference() + "->" + mSourcePropertyReference);
      }
      return;
    }

    // The pooled builder is converted back with exchangeForString in both logging branches below.
    if (aLogDetailedDebugging) {
      final String refInfo = ((ClipboardPropertyImpl) aReferenceProperty).getReferenceInformation(false);

      final StringBuilder errorMsg = StringBuilderFactory.acquire(512);

      errorMsg.append("Cannot resolve source property for ")
              .append(aReferenceProperty.getReference())
              .append(". Link info: ")
              .append(refInfo);

      if (thread != null) {
        final List traceList = thread.getRequestor().getTraceList();
        if (traceList != null) {
          errorMsg.append("; Rule trace list: ").append(traceList.toString());
        }
      }

      if (aReason != null)
        errorMsg.append("; Reason: ").append(aReason);

      // At debug level the warning also carries a Throwable so the call path is logged; after
      // either branch the reference information is set to null.
      if (ReferencePropertyLink.oLog.isDebugEnabled()) {
        ReferencePropertyLink.oLog.warn(StringBuilderFactory.exchangeForString(errorMsg), new Throwable());
      } else {
        ReferencePropertyLink.oLog.warn(StringBuilderFactory.exchangeForString(errorMsg));
      }
    }

		/*
     * The source cannot be resolved: drop the link information of the reference property
     */
    ((ClipboardPropertyImpl) aReferenceProperty).setmReferenceInformation(null);
  }

	@Override
	public boolean isSourceOnAnAP(
		ClipboardProperty aProperty, IPRThread aThread )
	{
    // The common parent is found from the reference side, and the dictionary then checks whether
    // any autopopulate property lies on the source reference within that parent's class. Without a
    // common parent the answer is false.
    final ClipboardPage commonParentPage = getCommonParentPage(aProperty, false /*isSource*/);
		if (commonParentPage == null)
      return false;

		return aThread.getDictionary().isThereAnyAutopopulateInThisPropertyReference(commonParentPage.getClassName(), mSourcePropertyReference, false);
  }

  /**
   * Asks the forward link of the reference property itself, not this link, whether it is a new-gen
   * autopopulate link.
   */
  private boolean isSourceAutopopulateProperty(ClipboardProperty aReferenceProperty)
	{
    return ((ClipboardPropertyAPI) aReferenceProperty).getForwardReference().isThisNewGenAutoPopulateLink();
	}

	/**
	 * A null thread is treated as auto-populate enabled.
	 */
	private boolean isAPDisabled(IPRThread aThread)
	{
		return aThread != null  ? aThread.getDisableAutoPopulate() : false;
	}
	
	/**
	 * Names must be equal; subscripts are compared only when both elements have one. For example
	 * A(1) matches A(1) and also A, but not A(2).
	 */
	protected static boolean match(
		ReferenceElement aElementA, ReferenceElement aElementB )
	{
		boolean matches = (aElementA.getName().equals(aElementB.getName()));
		if (matches && aElementA.hasSubscript() && aElementB.hasSubscript()) {
			matches = aElementA.getSubscript().equals( aElementB.getSubscript() );
		}
		return matches;
	}
	
	/**
	 * Public entry point to the static match for tests.
	 */
	public boolean mockMatch(ReferenceElement aElementA, ReferenceElement aElementB) {
	  return match(aElementA,aElementB);
	}

  /**
   * Both overloads funnel into verifyFixedLinkGeneric, whose instanceof check then picks the
   * property or page path.
   */
  public ReferencePropertyLinkBase verifyFixedLink(ClipboardProperty aSource)
  {
    return verifyFixedLinkGeneric((ClipboardObject) aSource);
  }

	public ReferencePropertyLinkBase verifyFixedLink(ClipboardPage aSource)
	{
	  return verifyFixedLinkGeneric((ClipboardObject) aSource);
	}

	/**
	 * This method verifies that the given cached weak reference of any type is valid.
	 *  If the given cached weak reference is invalid, null is returned.
	 *  If it is valid, the given copy passed in is potentially updated and returned.
	 *  It can be updated for 
	 *    (a) the forward property being different from the cache or 
	 *    (b) the weak reference being different than the forward property which means it has been redirected.
	 *    
	 * We bring in ClipboardObjects. Based on whether they are ClipboardProperties or ClipboardPages, we use appropriate methods.
	 *
	 */
	
	public ReferencePropertyLinkBase verifyFixedLinkGeneric(ClipboardObject aSource)
	{
		// Starts as this link and is replaced only by a copy or by a rebuilt link; null is
		// returned for a dead link.
		ReferencePropertyLinkBase link = this;
	  final ReferencePropertyLink.IndentedLogger log = ReferencePropertyLink.oWeakReferenceLog;
		log.reset();
		final boolean isSourceProperty = aSource instanceof ClipboardProperty;
		// Exactly one of aSourceProp and aSourcePage is non-null, depending on the kind of source.
		final ClipboardProperty aSourceProp = getSourceProperty(aSource, isSourceProperty);
		final ClipboardPage aSourcePage = getSourcePage(aSource, isSourceProperty);

		debugLinkInfo(log, isSourceProperty, aSourceProp, aSourcePage);

		final IPRThread thread = (IPRThread) aSource.getThread();
		// The weakly held property, or null when it was collected or fails the page checks in
		// getCachedReferenceProperty.
		final ClipboardProperty cachedReferenceProperty = getCachedReferenceProperty(log, aSourceProp, thread);
		
		// The reference page is looked up only for page sources; for property sources the
		// reference property is found from the source itself.
		final ClipboardPage referencePage = getReferencePage(isSourceProperty, thread);
		final ClipboardProperty originalReferenceProperty = getOriginalReferenceProp(isSourceProperty, aSourceProp, referencePage);

    // Four outcomes: both missing means dead; only the looked-up property present means copy from
    // it if it points here; a cached property that differs means rebuild from it if it points
    // here; a cached property equal to the looked-up one keeps this link.
    if (cachedReferenceProperty == null) {
      if (originalReferenceProperty == null) {
        /*
         * both are null So we can't regenerate the link. This link is useless.
         */
        if (log.isDebugEnabled()) {
          log.debug("weak ref is null and ref prop doesn't exist. this link is dead! back link: " + mReferencePropertyReference);
        }
        return null;

      } else {
        // ref prop here is non-null: check that its forward link points at this source.
        final com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.I forwardLink = ((ClipboardPropertyAPI) originalReferenceProperty)
            .getForwardReference();
        // Valid only if the looked-up property's forward link names this same source.
        final boolean isInValid = isInvalidForwardLink(isSourceProperty, aSourceProp, aSourcePage, forwardLink);
        
        if (isInValid) {
          // the ref prop links to another source, so this link is dropped.
          if (log.isDebugEnabled()) {
            log.debug("weak ref is null and ref prop exists, but it doesn't reference this source. It references: " + (forwardLink == null ? "null foward link" : forwardLink.getSourcePropertyReference() ) + " - back link: " + mReferencePropertyReference);
          }
          return null;
        } else {
          /*
           * Ref prop is valid but the weak ref is not set: copy the link from the ref prop.
           */
          link = getRefPropLinkForValidForwardLink(link, log, originalReferenceProperty);
        }
      } // end ref prop is not null
    } else if (!Objects.equals(originalReferenceProperty, cachedReferenceProperty)) {
      /*
       * The weak ref is set but differs from the ref prop.
       */
      final com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.I forwardLink = ((ClipboardPropertyAPI) 
          cachedReferenceProperty).getForwardReference();
      // The cached property must still point back at this source before it is used to rebuild the
      // link.
      final boolean isInvalid = isInvalidForwardLink(isSourceProperty, aSourceProp, aSourcePage, forwardLink);
      if (isInvalid) {
        if (log.isDebugEnabled()) {
          // weak ref is not null, but its forward reference points at another source.
          log.debug("weak ref is invalid. It references: " + (forwardLink == null ? "null foward link" : forwardLink.getSourcePropertyReference() ) + " - back link: " + mReferencePropertyReference);
        }
        return null;
      } else {
        /*
         * The weak ref is valid: regenerate the link from it.
         */
        link = regenerateLink(aSource, link, cachedReferenceProperty, originalReferenceProperty);
      }
		}
		// Reached unchanged when the cached property equals the looked-up one.
		return link;
	}

  /**
   * Pushes one debug line describing the source, by reference for a property or by name for a
   * page.
   */
  private void debugLinkInfo(
    final ReferencePropertyLink.IndentedLogger log,
    final boolean isSourceProperty,
    final ClipboardProperty aSourceProp,
    final ClipboardPage aSourcePage)
  {
    if (log.isDebugEnabled())
    log.push("verifyFixedLink from " + (isSourceProperty ? aSourceProp.getReference() : aSourcePage.getName()) + " to " + mReferencePropertyReference);
  }

  /**
   * Uses a plain copy bound to the looked-up property, without initialize, unlike getNewLink.
   */
  private ReferencePropertyLinkBase getRefPropLinkForValidForwardLink(ReferencePropertyLinkBase link, final ReferencePropertyLink.IndentedLogger log, ClipboardProperty originalReferenceProperty)
  {
    if (log.isDebugEnabled()) {
      log.debug("weak ref is null and ref prop exists and points at this source; resetting weak ref. back link: " + mReferencePropertyReference);
    }
    link = (ReferencePropertyLinkBase) ReferencePropertyLinkBuilder.copy(link, originalReferenceProperty);
    return link;
  }

  /**
   * Returns null when mReferencePropertyReference is blank, or for a page source whose reference
   * page was not found.
   */
  private ClipboardProperty getOriginalReferenceProp(
    final boolean isSourceProperty,
    final ClipboardProperty aSourceProp,
    final ClipboardPage referencePage)
  {
    ClipboardProperty originalReferenceProperty = null;
    if (!StringUtils.isBlank(mReferencePropertyReference)){
      originalReferenceProperty = isSourceProperty ? getReferenceProperty(aSourceProp) : referencePage != null ? referencePage
          .getIfPresent(mReferencePropertyReference) : null;
    }
    return originalReferenceProperty;
  }

  /**
   * Null for property sources; for page sources the page is found by name and reference-page keys.
   */
  private ClipboardPage getReferencePage(final boolean isSourceProperty, IPRThread thread)
  {
    final ClipboardPage referencePage = isSourceProperty ? null: getPageIfPresent(thread, mReferencePageName, mAssociatedKeysForReferencePage);
    return referencePage;
  }

  private ClipboardPage getSourcePage(ClipboardObject aSource, final boolean isSourceProperty)
  {
    final ClipboardPage aSourcePage = isSourceProperty ? null : ((ClipboardPage) aSource);
    return aSourcePage;
  }

  private ClipboardProperty getSourceProperty(
    ClipboardObject aSource,
    final boolean isSourceProperty)
  {
    return isSourceProperty ? ((ClipboardProperty) aSource) : null;
  }

  /**
   * Rebuilds the link around the cached property. A cached property with no top-level page and no
   * looked-up counterpart is detached, so no link is returned. Otherwise a new link is built from
   * this link's keys without back links, and the link stored on the cached property is
   * reinitialized with the same arguments so that both agree.
   */
  private ReferencePropertyLinkBase regenerateLink(
    ClipboardObject aSource,
  ReferencePropertyLinkBase link,
  ClipboardProperty cachedReferenceProperty,
  ClipboardProperty originalReferenceProperty)
  {
    final ReferencePropertyLink.IndentedLogger log = ReferencePropertyLink.oWeakReferenceLog;
    // a detached weak ref prop without an existing ref prop gives no link
    if (originalReferenceProperty == null && cachedReferenceProperty.getTopLevelPage() == null)
      return null;
    if (log.isDebugEnabled()) {
      if (originalReferenceProperty == null) {
        log.debug("weak ref is non-null but existing ref prop is null; resetting ref to using weak ref prop. back link: " + mReferencePropertyReference);
      } else {
        log.debug("weak ref is non-null but doesn't match existing ref prop (" + originalReferenceProperty.getReference() + "); resetting ref to using weak ref prop. back link: " + mReferencePropertyReference);
      }
    }

    // Both initialize calls pass false for back links and for the deprecated top flag, so no
    // back-link sets change here.
    final ReferencePropertyLinkBase newLink = link.getNewLink(cachedReferenceProperty, aSource,
        getKeysForSourcePage(), getKeysForReferencePage(),
        false, false);
    /*
     * Also reinitialize the link stored on the weak ref prop
     */
    ((ReferencePropertyLinkBase) ((ClipboardPropertyBase) cachedReferenceProperty).getmReferenceInformation() ).initialize(cachedReferenceProperty, 
        aSource, getKeysForSourcePage(), getKeysForReferencePage(), false, false);
    return newLink;
  }

  /**
   * Copies this link bound to aReferenceProperty and then initializes the copy; initializing after
   * the copy lets initialize overwrite the copied fields.
   */
  private ReferencePropertyLinkBase getNewLink(
    final ClipboardProperty aReferenceProperty,
    final ClipboardObject aSource,
    final StringMap aKeys,
    final StringMap aKeysForReferencePage,
    final boolean aAddbackLinks,
    final boolean aDeprecatedUseTop)
  {
    final ReferencePropertyLinkBase newLink = (ReferencePropertyLinkBase) ReferencePropertyLinkBuilder.copy(this, aReferenceProperty);
    newLink.initialize(aReferenceProperty, aSource, aKeys, aKeysForReferencePage, aAddbackLinks, aDeprecatedUseTop);
    return newLink;
  }

  /**
   * Subclasses fill the link's fields from the reference property, its source and both key maps,
   * optionally adding back links.
   */
  abstract void initialize(ClipboardProperty aReferenceProperty,
                                   ClipboardObject aSource,
                                   StringMap aKeys,
                                   StringMap aKeysForReferencePage,
                                   boolean aAddbackLinks,
                                   boolean aDeprecatedUseTop);


  /**
   * Returns the weakly held property only if it still fits where this link says it lives. For a
   * top-level-page link it must share the source property's top-level page. For a named-page link
   * it must sit under the named reference page. A common-parent link is accepted as it is.
   */
  private ClipboardProperty getCachedReferenceProperty(
    final ReferencePropertyLink.IndentedLogger log,
    final ClipboardProperty aSourceProp,
    IPRThread thread)
  {
    ClipboardProperty cachedReferenceProperty = getPropertyViaWeakReference();
    if (cachedReferenceProperty == null) {

      // if the reference props are null, then forget it.
      return null;
    } else if ("pzLinkedViaTopLevelPage".equals(mSourcePageName)) {
      // A copied top-level page gives the cached property another top-level page, so the cache is
      // dropped.
      if (!Objects.equals(cachedReferenceProperty.getTopLevelPage(), aSourceProp.getTopLevelPage())) {
        // We should break this link now.
        if (log.isDebugEnabled()) log.debug("weak reference is defined as 'LINKED_VIA_TOPLEVELPAGE', but top level pages are not the same (can happen if top level page was copied).");
        cachedReferenceProperty = null;
      }
      
    } else if (!"pzLinkedViaCommonParent".equals(mSourcePageName)) {
      // Any source page name other than the two markers means a named page.
      cachedReferenceProperty = isInvalidCachedReferenceForNamedPage(log, thread, cachedReferenceProperty);
    }
    return cachedReferenceProperty;
  }

  /**
   * Despite its name, returns the cached property when it lies under the named reference page, and
   * null otherwise.
   */
  private ClipboardProperty isInvalidCachedReferenceForNamedPage(
    final ReferencePropertyLink.IndentedLogger log,
    IPRThread thread,
    ClipboardProperty cachedReferenceProperty)
  {
    ClipboardProperty cachedRef = cachedReferenceProperty;
    // With a blank reference page name nothing can be checked, so the cached property is kept and
    // only a warning is logged.
    if (!StringUtils.isBlank(mReferencePageName)) {
    final ClipboardPage namedTopLevelRefPage = getPageIfPresent(thread, mReferencePageName, mAssociatedKeysForReferencePage);
    if (namedTopLevelRefPage == null 
        || !Objects.equals(cachedReferenceProperty.getTopLevelPage(), namedTopLevelRefPage)) {
      if (log.isDebugEnabled()) log.debug("weak reference is defined on a named page, but the parent of the weak reference property is not that named page.");
      cachedRef = null;
    }
  } else  if (log.isWarnEnabled()){
      log.warn("weak ref defined on named top level page, BUT mReferencePageName is empty! " + mReferencePropertyReference);
    }
    return cachedRef;
  }

  private ClipboardProperty getPropertyViaWeakReference()
  {
    // Null both when no weak reference was set and when its property was collected.
    return mWeakReferenceToFixedProperty != null ? (ClipboardProperty) mWeakReferenceToFixedProperty.get() : null;
  }

  /**
   * A missing forward link is invalid. Property sources are matched by reference through
   * isSourcePropRefMatching, and page sources by name, ignoring case, against the forward link's
   * source page name.
   */
  private boolean isInvalidForwardLink(
    final boolean isSourceProperty,
    final ClipboardProperty aSourceProp,
    final ClipboardPage aSourcePage,
    final com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.I forwardLink)
  {
    return forwardLink == null
        || (isSourceProperty ? !isSourcePropRefMatching((ClipboardPropertyAPI) aSourceProp, forwardLink)
                         : !aSourcePage.getName().equalsIgnoreCase(
                                                                   forwardLink.getSourcePageName()));
  }

  /**
   * Compares case-insensitively. For a common-parent forward link, the source reference relative
   * to the common parent is compared with the link's source property reference. Otherwise the full
   * reference is compared with page name plus property reference, e.g. page P and reference .R
   * give P.R, or with "" when the page name is blank.
   */
  private boolean isSourcePropRefMatching(
    final ClipboardPropertyAPI aSourceProp,
    final com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink.I forwardLink)
  {
    final String sourceRef = ((ReferencePropertyLinkBase) forwardLink).isLinkedViaCommonParent() ? aSourceProp.getReference(getCommonParentPage(aSourceProp, true) ) : aSourceProp.getReference();
    final String sourceRefExpected = ((ReferencePropertyLinkBase) forwardLink).isLinkedViaCommonParent() ? forwardLink.getSourcePropertyReference() : StringUtils.isBlank(forwardLink.getSourcePageName()) ? "" : forwardLink.getSourcePageName() + forwardLink.getSourcePropertyReference();
    return sourceRef.equalsIgnoreCase(sourceRefExpected);
  }

  /**
   * Copies the keys and rebuilds the pooled arrays; null or empty keys clear the map and release
   * both arrays.
   */
  protected void setKeysForSourcePage(StringMap aKeys) {
    if (aKeys != null && ! aKeys.isEmpty()) {
      if (ReferencePropertyLink.oLog.isDebugEnabled()) {
        ReferencePropertyLink.oLog.debug("setKeys: " + aKeys.toString());
      }
      // A fresh map is used so that later changes to the caller's map do not reach this link.
      mAssociatedKeysForSourcePage = new HashStringMap();
      mAssociatedKeysForSourcePage.putAll(aKeys);

      // Old pooled arrays go back to the factory before new ones are taken.
      if ( mAssociatedKeyArrayForSourcePage != null) {
        ObjectArrayFactory.release( mAssociatedKeyArrayForSourcePage );
      }
      if ( mAssociatedValueArrayForSourcePage != null) {
        ObjectArrayFactory.release( mAssociatedValueArrayForSourcePage );
      }

      // Both arrays are sized from the map. For example {b=2, a=1} gives the sorted keys [a, b]
      // and, after the loop below, the values [1, 2].
      mAssociatedKeyArrayForSourcePage = ObjectArrayFactory.acquire(mAssociatedKeysForSourcePage.size());
      mAssociatedValueArrayForSourcePage = ObjectArrayFactory.acquire(mAssociatedKeyArrayForSourcePage.length);

      //initialize the keys
      mAssociatedKeysForSourcePage.keySet().toArray(mAssociatedKeyArrayForSourcePage);
      // Sorting gives equal key sets the same order, so equals and hashCode of two links agree
      // regardless of map iteration order.
      if (mAssociatedKeyArrayForSourcePage != null && mAssociatedKeyArrayForSourcePage.length > 0)
        Arrays.sort(mAssociatedKeyArrayForSourcePage);
      // keep every value at the index of its key, as checkKeysValidate compares them pairwise
      for (int idx = 0; idx < mAssociatedKeyArrayForSourcePage.length; idx++)
        mAssociatedValueArrayForSourcePage[idx] = mAssociatedKeysForSourcePage.get(mAssociatedKeyArrayForSourcePage[idx]);
    } else {
      // Nulls the fields as well as releasing the arrays, so nothing keeps using arrays that are
      // back in the pool.
      mAssociatedKeysForSourcePage = null;
      if ( mAssociatedKeyArrayForSourcePage != null) {
        ObjectArrayFactory.release( mAssociatedKeyArrayForSourcePage );
      }
      if ( mAssociatedValueArrayForSourcePage != null) {
        ObjectArrayFactory.release( mAssociatedValueArrayForSourcePage );
      }
      mAssociatedKeyArrayForSourcePage = null;
      mAssociatedValueArrayForSourcePage = null;
    }
  }

  /**
   * Same steps as setKeysForSourcePage for the reference page keys, except that the key array and
   * the value array are each filled from the map and sorted on their own; equals and hashCode
   * compare them.
   */
  protected void setKeysForReferencePage(StringMap aKeysForReferencePage) {
    if (aKeysForReferencePage != null && ! aKeysForReferencePage.isEmpty()) {
      if (ReferencePropertyLink.oLog.isDebugEnabled()) {
        ReferencePropertyLink.oLog.debug("setKeysForReferencePage: " + aKeysForReferencePage.toString());
      }
      mAssociatedKeysForReferencePage = new HashStringMap();
      mAssociatedKeysForReferencePage.putAll(aKeysForReferencePage);

      if ( mAssociatedKeyArrayForReferencePage != null) {
        ObjectArrayFactory.release( mAssociatedKeyArrayForReferencePage );
      }
      if ( mAssociatedValueArrayForReferencePage != null) {
        ObjectArrayFactory.release( mAssociatedValueArrayForReferencePage );
      }

      mAssociatedKeyArrayForReferencePage = ObjectArrayFactory.acquire(mAssociatedKeysForReferencePage.size());
      mAssociatedValueArrayForReferencePage = ObjectArrayFactory.acquire(mAssociatedKeyArrayForReferencePage.length);

      //initialize the keys
      mAssociatedKeysForReferencePage.keySet().toArray(mAssociatedKeyArrayForReferencePage);
      mAssociatedKeysForReferencePage.values().toArray(mAssociatedValueArrayForReferencePage);
      if (mAssociatedKeyArrayForReferencePage != null && mAssociatedKeyArrayForReferencePage.length > 0)
        Arrays.sort(mAssociatedKeyArrayForReferencePage);
      if (mAssociatedValueArrayForReferencePage != null && mAssociatedValueArrayForReferencePage.length > 0)
        Arrays.sort(mAssociatedValueArrayForReferencePage);
    } else {
      mAssociatedKeysForReferencePage = null;
      if ( mAssociatedKeyArrayForReferencePage != null) {
        ObjectArrayFactory.release( mAssociatedKeyArrayForReferencePage );
      }
      if ( mAssociatedValueArrayForReferencePage != null) {
        ObjectArrayFactory.release( mAssociatedValueArrayForReferencePage );
      }
      mAssociatedKeyArrayForReferencePage = null;
      mAssociatedValueArrayForReferencePage = null;
    }
  }

  /**
   * Like debugGetSource but for a property result, skipping objects that are not
   * ClipboardPropertyImpl; empty or null back links with detailed logging are logged as a bad
   * state with a stack trace.
   */
  protected void debugGetSourceProperty(
    ClipboardProperty aReferenceProperty,
    final boolean aLogDetailedDebugging,
    ClipboardPropertyAPI returnProperty)
  {
    if (!(returnProperty instanceof ClipboardPropertyImpl))
      return;

    final ClipboardPropertyImpl prop = (ClipboardPropertyImpl) returnProperty;
    final Set<ReferencePropertyLink.I> backReferenceInformation = prop.getmBackReferenceInformation(false);
    final boolean traceBack = (backReferenceInformation == null || backReferenceInformation.isEmpty());

    String msg = "getting src prop for ref: " + aReferenceProperty.getReference() 
        + " - src prop found at " + returnProperty.getReference() 
        + " (id=" + returnProperty.hashCode() + ")";

    if (backReferenceInformation == null) {
      msg += ", who has null backlinks";
    } else {
      msg += ", whose " + backReferenceInformation.size() + " backlinks are " + backReferenceInformation;
    }

    if (traceBack && aLogDetailedDebugging) {
      ReferencePropertyLink.oDereferenceLog.debug(msg + ". BAD STATE!", new Throwable());
    } else {
      ReferencePropertyLink.oDereferenceLog.debug(msg);
    }
  }

  /**
   * Registers this link in its top-level page's named-page forward links, creating the set on
   * first use; because the set relies on equals and hashCode, an equal link is held once.
   */
  protected void updateNamedPageForwardLinks(
    ClipboardProperty aReferenceProperty)
  {
    // Register this link in the forward links of the top level page
    final ClipboardPageAPI tlp = (ClipboardPageAPI) aReferenceProperty.getTopLevelPage();
    if (tlp != null) {
      Set pageRefFwdLinks = tlp.getNamedPageReferenceForwardLinks();
      if (pageRefFwdLinks == null) {
        pageRefFwdLinks = new HashSet();
        tlp.setNamedPageReferenceForwardLinks(pageRefFwdLinks);
      }
      pageRefFwdLinks.add(this);
    }
  }

  /**
   *   Returns true if a back link from the source to the target property still has to be added.
   *
   *   No back link is added for
   *   --------------------------------------------------------
   *   * Read only or new-gen pages
   *   * Sources that already have a back link to the target property
   **/
  protected boolean isSourceBackLinkPending(ClipboardObject aSourceObject, ClipboardProperty aTargetProp) {
    // Read-only and new-gen top-level pages never take back links, so they report nothing pending.
    final ClipboardPage aClipboardPage = aSourceObject.getTopLevelPage();

    if (aClipboardPage.isReadOnly()) {
      // We can't store back references in a read only page
      return false;
    }

    if (isNewGenPage(aClipboardPage))
      return false;

    // Look for an existing back link to the target property
    ClipboardProperty sourceProp = null;
    ClipboardPage sourcePage = null;
    Set<ReferencePropertyLink.I> backReferencesCopy;
    // Property sources and page sources keep their back links in different places, so each type is
    // read through its own accessor.
    if (aSourceObject instanceof ClipboardProperty)
    {
      sourceProp = (ClipboardProperty) aSourceObject;
      backReferencesCopy = ((ClipboardPropertyBase) aSourceObject).getmBackReferenceInformation(true);
    }
    else
    {
      sourcePage = (ClipboardPage) aSourceObject;
      backReferencesCopy = ((ClipboardPageBase) aSourceObject).getBackReferenceInformation(true);
    }

    final Iterator<ReferencePropertyLink.I> backLinkCopyIterator = backReferencesCopy.iterator();

    while (backLinkCopyIterator.hasNext()) {
      final ReferencePropertyLink.I ref = backLinkCopyIterator.next();

      // The target of each back link is taken from its weak reference first.
      ClipboardProperty targetProp = ref.getWeakReferenceOfFixedProperty() != null ? ref.getWeakReferenceOfFixedProperty().get() : null;

      // Resolve the target when the weak reference is empty
      if (targetProp == null) {
        // When the weak referent is gone, the target is resolved again from the source object.
        targetProp = sourceProp != null ? ref.getReferenceProperty(sourceProp) : ref.getReferenceProperty(sourcePage);
      }

      // Identity comparison: only this exact property object counts as already linked.
      if (targetProp == aTargetProp) {
        return false;
      }
    }

    return true;
  }

	/**
	 * Returns whether the source page still carries the key values recorded for this link. On a
	 * mismatch the keys and arrays are dropped, so later calls fail fast in the guard and
	 * getKeysForSourcePage returns null.
	 */
	@Override
  public boolean checkKeysForSourcePage(ClipboardPage aSourcePage, boolean aUseQuickGet)
	{
	  // No keys, no page, or a top-level-page link without a source page name cannot be checked
	  // and count as a failure.
	  if ( checkKeysGuard(aSourcePage) )
			return false;

    /*
     * Read-only generated reference pages are accepted as they are.
     */
    if (aSourcePage.isReadOnly() && aSourcePage.getTopLevelPage().getName().startsWith("Declare_Ref_"))
      return true;

    if (ReferencePropertyLink.oLog.isDebugEnabled()) {
      ReferencePropertyLink.oLog.debug("checkKeys: " + mAssociatedKeysForSourcePage.keySet());
    }

    // Read-only pages under a top-level page starting with "Declare_Ref_" have already returned
    // true above.
    final boolean result = checkKeysValidate(aSourcePage, aUseQuickGet);
		if (!result) {
			mAssociatedKeysForSourcePage = null;
      if ( mAssociatedKeyArrayForSourcePage != null) {
        ObjectArrayFactory.release( mAssociatedKeyArrayForSourcePage );
      }
      mAssociatedKeyArrayForSourcePage = null;
      if ( mAssociatedValueArrayForSourcePage != null) {
        ObjectArrayFactory.release( mAssociatedValueArrayForSourcePage );
      }
      mAssociatedValueArrayForSourcePage = null;
		}
		return result;
	}

  /**
   * Walks the sorted key array and compares each stored value with the page's current value at the
   * same index. For example, a stored ID of "7" against a page ID of "8" stops the loop with
   * false. Objects.equals makes a stored null match an absent value.
   */
  private boolean checkKeysValidate(
    ClipboardPage aSourcePage,
    boolean aUseQuickGet)
  {
  	boolean result = true;
  	for ( int idx = 0; idx < mAssociatedKeyArrayForSourcePage.length; idx++) {
 			String key = (String)mAssociatedKeyArrayForSourcePage[idx];

      // The class key is not compared
      if (key.equals("pxObjClass")) {
        // pxObjClass is skipped, so a page of another class with equal key values still passes.
        continue;
      }

      final String expectedValue = (String) mAssociatedValueArrayForSourcePage[idx];
 			String actualValue = aUseQuickGet ? ((ClipboardPageAPI) aSourcePage).getRawString( key, true /*unBlockResolvePages*/ ) : ((ClipboardPageAPI) aSourcePage).getStringIfPresent( key, true /*unBlockResolvePages*/ );
  		// aUseQuickGet picks getRawString over getStringIfPresent; both unblock resolve pages.
  		if ( !Objects.equals(expectedValue, actualValue )) {
  			result = false;
  			break;
  		}
  	}
    return result;
  }

  /**
   * && binds tighter than ||, so the blank-name test applies only to links that refer to a
   * top-level page.
   */
  private boolean checkKeysGuard(ClipboardPage aSourcePage)
  {
    return mAssociatedKeysForSourcePage == null || null == aSourcePage ||
    mIsReferringATopLevelPage && StringUtils.isBlank(mSourcePageName);
  }

	/**
	 * Stores a copy of this link, bound to aReferenceProperty, in the source property's back
	 * links, creating the set on first use. Read-only and new-gen pages are left untouched.
	 */
	protected void addBacklink(
		ClipboardProperty aReferenceProperty,
		ClipboardPropertyAPI aSourceProperty)
	{
    if (ReferencePropertyLink.oLog.isDebugEnabled())
      ReferencePropertyLink.oLog.push("addBackLink from src " + aSourceProperty.getReference() + TO_REF + aReferenceProperty.getReference());

    // Back links live on the source, so its top-level page decides whether they can be stored.
    final ClipboardPage aClipboardPage = aSourceProperty.getTopLevelPage();

    if (aClipboardPage.isReadOnly()) {
      // We can't store back references in a read only page
      return;
    }

    if (isNewGenPage(aClipboardPage))
      return;

		// The cast requires the source to be a ClipboardPropertyImpl.
		final ClipboardPropertyBase prop = (ClipboardPropertyImpl) aSourceProperty;
		try {
      // A copy is stored rather than this link, so the back link carries its own binding to the
      // reference property.
      final ReferencePropertyLink.I backLink = ReferencePropertyLinkBuilder.copy(this, aReferenceProperty);

      if (prop.getmBackReferenceInformation(false) == null) {
        prop.setmBackReferenceInformation(new HashSet<ReferencePropertyLink.I>());
			}
      prop.getmBackReferenceInformation(false).add(backLink);
		} finally {
      // Runs even if the copy or the add throws, so the log's indentation does not leak into later
      // messages.
      ReferencePropertyLink.oLog.reset();
		}
	}

	/**
	 * Package-visible for tests; a page with a redux page counts as new-gen and is never given
	 * back links.
	 */
	@VisibleForTesting
	boolean isNewGenPage(
    final ClipboardPage aClipboardPage)
  {
    /*
     * A page backed by a redux page is a new-gen page
     */
    final boolean isNewGenPage = ((ClipboardPageAPI) aClipboardPage).getReduxPage() != null;
		return isNewGenPage;
	}

  /**
   * Adds a back link on a source page. A true result from the page is logged at debug level as a
   * duplicate, and the log is reset in all cases.
   */
  protected void addBacklink(ClipboardProperty aReferenceProperty, ClipboardPageAPI aSourcePage) {
    if (ReferencePropertyLink.oLog.isDebugEnabled())
      ReferencePropertyLink.oLog.push("addBackLink from src page " + aSourcePage.getName() + TO_REF + aReferenceProperty.getReference());
    boolean isDuplicateBackReferenceAdded = false;
    try {
      isDuplicateBackReferenceAdded = addBackLinkToClipboardPage(aReferenceProperty, aSourcePage);
      if (ReferencePropertyLink.oLog.isDebugEnabled() && isDuplicateBackReferenceAdded) {
        ReferencePropertyLink.oLog.push(null);
        ReferencePropertyLink.oLog.debug("duplicate back reference");
      }
    } finally {
      ReferencePropertyLink.oLog.reset();
    }
  }

  /**
   * Only ClipboardPageImpl pages accept back links; any other page gets none and reports false.
   */
  private boolean addBackLinkToClipboardPage(
    ClipboardProperty aReferenceProperty,
    ClipboardPageAPI aSourcePage)
  {
    if (aSourcePage instanceof ClipboardPageImpl) {
      final ReferencePropertyLink.I backLink = ReferencePropertyLinkBuilder.copy(this, aReferenceProperty);
      return ((ClipboardPageImpl) aSourcePage).addBackLink(backLink);
    } else {
      return false;
    }
  }

	/**
	 * @return Returns the keys.
	 */
	@Override
  public StringMap getKeysForSourcePage() {
		// Null when no keys were set or after checkKeysForSourcePage found a mismatch.
		return mAssociatedKeysForSourcePage;
	}
	
  /**
	 * @return the keysForReferencePage
	 */
	@Override
  public StringMap getKeysForReferencePage() {
	  return mAssociatedKeysForReferencePage;
	}

	/**
	 * True only when auto-populate is off for the call and no page named mSourcePageName exists on
	 * the thread.
	 */
	protected boolean isEntryCodeResetNeeded(
		boolean aAutoPopulate, IPRThread thread )
	{
  		return !aAutoPopulate && !thread.pageExists( mSourcePageName );
  	}

	@Override
  public boolean isInitialized()
	{
		return mInitialized;
	}
	
	/**
	 * Walks levels-1 parent properties and then takes the parent page. For example, with levels 3
	 * it takes two parent properties and then their parent page; with levels 1 or less it takes
	 * the given property's own parent page. A missing parent at any step gives null.
	 */
	protected ClipboardPage getCommonParentPage( final ClipboardProperty aParent, final boolean aIsSource)
  {
    ClipboardProperty parent = aParent;
    final int levels = (aIsSource) ? mNumLevelsFromSourcePropToParent : mNumLevelsFromRefPropToParent;
    // One step fewer because the level count includes the parent property itself.
    for (int j = 0; j < levels-1; j++) {
		  /*
		   * subtract one because above page to property reference includes the parent property itself
		   */
			parent = parent.getParentProperty();
			if ( parent == null )
      {
        return null;
      }
	} /* endfor */

	/*
	 * extract the parent page
	 */
	final ClipboardPage curPage = parent.getParentPage();
	if ( curPage == null )
  {
    return null;
  }
	return curPage;
  }

	/**
	 * Compares keys, level counts, names and the weak referent, with both linking markers treated
	 * as equal. Blank and null strings are compared through compareStringHandleBlank.
	 */
	@Override
  public boolean equals(Object rhs) {
    if (rhs == null)
      return false;

    if (!(rhs instanceof ReferencePropertyLink.I)) // covers subclass test too
      return false;

    // Passing the instanceof test but not extending this class makes the cast throw a
    // ClassCastException.
    final ReferencePropertyLinkBase theOtherRef = (ReferencePropertyLinkBase) rhs;
    boolean result = true;

    // these are the specification for the equality operator of reference links.
    result &= Arrays.equals(this.mAssociatedKeyArrayForSourcePage, theOtherRef.mAssociatedKeyArrayForSourcePage);
    result &= Arrays.equals(this.mAssociatedValueArrayForSourcePage, theOtherRef.mAssociatedValueArrayForSourcePage);
    result &= Arrays.equals(this.mAssociatedKeyArrayForReferencePage, theOtherRef.mAssociatedKeyArrayForReferencePage);
    result &= Arrays.equals(this.mAssociatedValueArrayForReferencePage, theOtherRef.mAssociatedValueArrayForReferencePage);
    result &= this.mIsReferringATopLevelPage == theOtherRef.mIsReferringATopLevelPage;
    // The -3 branch yields the same result as plain equality of the two counts.
    result &= (this.mNumLevelsFromRefPropToParent == -3) ? (theOtherRef.mNumLevelsFromRefPropToParent == -3) : (this.mNumLevelsFromRefPropToParent == theOtherRef.mNumLevelsFromRefPropToParent);
    result &= (this.mNumLevelsFromSourcePropToParent == -3) ? (theOtherRef.mNumLevelsFromSourcePropToParent == -3) : (this.mNumLevelsFromSourcePropToParent == theOtherRef.mNumLevelsFromSourcePropToParent);
    // Both markers map to "pzLinkedViaCommonParent" so that a top-level-page link and a
    // common-parent link with the same other fields are equal.
    result &= StringUtils.compareStringHandleBlank(isLinkedViaCommonParent() ? "pzLinkedViaCommonParent" : this.mSourcePageName,
                                                   theOtherRef.isLinkedViaCommonParent() ? "pzLinkedViaCommonParent" : theOtherRef.mSourcePageName);
    result &= StringUtils.compareStringHandleBlank(this.mSourcePropertyReference, theOtherRef.mSourcePropertyReference);
    result &= StringUtils.compareStringHandleBlank(this.mReferencePageName, theOtherRef.mReferencePageName);
    result &= StringUtils.compareStringHandleBlank(this.mReferencePropertyReference, theOtherRef.mReferencePropertyReference);
    // Weak referents take part here but not in hashCode, which stays consistent because equal
    // links also match on every hashed field.
    result &= isWeakReferenceEqual(theOtherRef);

    return result;
  }

  /**
   * Two unset weak references are equal, one unset and one set are not, and two set ones are equal
   * only when both referents are the same object, including when both were collected to null.
   */
  private boolean isWeakReferenceEqual(
    final ReferencePropertyLinkBase aTheOtherRef)
  {
    if (mWeakReferenceToFixedProperty != null) {
    	if (aTheOtherRef.mWeakReferenceToFixedProperty == null)
        return false;
    	return mWeakReferenceToFixedProperty.get() == aTheOtherRef.mWeakReferenceToFixedProperty.get();
    } else {
    	if (aTheOtherRef.mWeakReferenceToFixedProperty != null)
        return false;
    	return true;                     // because both mWeakRef and theOtherRef's mWeakRef are null and are thus equal.
    }
  }
  
  /**
   * Keep the formatting of this to be consistent with the equals() method.
   * The hash code does not use the weak reference.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // arrays
    result = prime * result + Arrays.hashCode(mAssociatedKeyArrayForSourcePage);
    result = prime * result + Arrays.hashCode(mAssociatedValueArrayForSourcePage);
    result = prime * result + Arrays.hashCode(mAssociatedKeyArrayForReferencePage);
    result = prime * result + Arrays.hashCode(mAssociatedValueArrayForReferencePage);

    // others
    result = prime * result + (this.mIsReferringATopLevelPage == true ? 1231 : 1237);
    
    result = prime * result + mNumLevelsFromRefPropToParent;
    
    result = prime * result + mNumLevelsFromSourcePropToParent;

    result = prime * result + ((mReferencePageName == null) ? 0 : mReferencePageName.hashCode());

    result = prime * result + ((mReferencePropertyReference == null) ? 0 : mReferencePropertyReference.hashCode());

    // Both markers hash as "pzLinkedViaCommonParent", matching their normalization in equals.
    result = prime * result
            + ((mSourcePageName == null) ? 0
                                         : (isLinkedViaCommonParent() ? "pzLinkedViaCommonParent".hashCode() : this.mSourcePageName.hashCode()));

    result = prime * result + ((mSourcePropertyReference == null) ? 0 : mSourcePropertyReference.hashCode());

    return result;
  }

	/**
	 * Lists names, references, level counts, both key maps and the top-level flag; the pooled
	 * arrays and the weak reference are left out, and null strings print as NULL.
	 */
	@Override
  public String toString() {
		StringBuilder result = new StringBuilder(250);
		// our fields
    result.append( '{' )
					.append( "mReferencePropertyReference=" ).append( ((this.mReferencePropertyReference==null) ? "NULL" : this.mReferencePropertyReference) ).append( ',' )
					.append( "mSourcePropertyReference=" ).append( ((this.mSourcePropertyReference==null) ? "NULL" : this.mSourcePropertyReference) ).append( ',' )
					.append( "mSourcePageName=" ).append( ((this.mSourcePageName==null) ? "NULL" : this.mSourcePageName) ).append( ',' )
					.append( "mReferencePageName=" ).append( ((this.mReferencePageName==null) ? "NULL" : this.mReferencePageName) ).append( ',' )
					.append( "mNumLevelsFromRefPropToParent=" ).append( this.mNumLevelsFromRefPropToParent ).append( ',' )
					.append( "mNumLevelsFromSourcePropToParent=" ).append( this.mNumLevelsFromSourcePropToParent ).append( ',' )
					.append( "mAssociatedKeys=" ).append(  this.mAssociatedKeysForSourcePage ).append( ',' )
		.append( "mAssociatedKeysForReferencePage=" ).append( this.mAssociatedKeysForReferencePage ).append( ',' )
					.append( "mIsReferringATopLevelPage=" ).append( this.mIsReferringATopLevelPage ).append( '}' )
					;

		return result.toString();
	}

  /**
   * Returns the named page as the source, or null after handleMissingSourceProperty when it is
   * absent; a found page gets a back link to the reference property unless it already has one.
   */
  protected ClipboardObject getSourceForNamedPage(
    ClipboardProperty aReferenceProperty,
    final boolean aLogDetailedDebugging,
    IPRThread thread)
  {
    // The page is looked up without keys, by name alone.
    ClipboardObject returnObject = (ClipboardObject) getPageIfPresent(thread, mSourcePageName, null);
    if (returnObject == null) {
      handleMissingSourceProperty(aReferenceProperty,
          "Clipboard Page instance " + mSourcePageName + " is not found", aLogDetailedDebugging);
    } else if (isSourceBackLinkPending(returnObject, aReferenceProperty)) {
      addBacklink(aReferenceProperty, (ClipboardPageAPI) returnObject);
    }
    return returnObject;
  }

  /**
   * Loads the source data page with the source keys as parameters, then returns either the
   * property at mSourcePropertyReference or the page itself. When the page or the property is
   * missing, the link is handled as broken and the reference property itself is returned, so
   * callers never get null here. Found sources get a back link if one is pending.
   */
  protected ClipboardObject getSourceFromDataPage(
    ClipboardProperty aReferenceProperty,
    final boolean aLogDetailedDebugging,
    IPRThread thread)
  {
    // an executable is needed to load the data page; create an initial one if the thread has none
    IExecutable api = (IExecutable) thread.getPublicAPI();
    // Records whether an initial executable was created here, so only that one is popped in the
    // finally block.
    boolean createdInitial = false;
    if (api == null) {
      api = PREngineProvider.getSession().getInitialExecutable(thread);
      createdInitial = true;
    }

    final ParameterPage currentParameters = new ParameterPage();
    ClipboardPage sourcePage = null;
    try {
      // The source keys become the data page parameters.
      currentParameters.putAll(mAssociatedKeysForSourcePage);
      final String pageName = mSourcePageName;
      // A decorated name is mapped to its definition name; a blank result falls back to the stored
      // name.
      final String usePageName = thread.getDeclarativePageUtils().getDefNameIfNameIsDecorated(pageName);
      sourcePage = getSourcePage(thread, currentParameters, StringUtils.isBlank(usePageName) ? pageName : usePageName);
    } finally {
      // Popping only what this method pushed keeps the executable stack balanced even when loading
      // throws.
      if (createdInitial) {
        api.pop();
      }
    }

    ClipboardObject returnObject = (ClipboardPageAPI) sourcePage;
    if (returnObject == null) {
      handleMissingSourceProperty(aReferenceProperty,
          "Declarative page instance of: " + mSourcePageName + " with parameters: "
          + currentParameters.toString() + " is not found", aLogDetailedDebugging);
      // The reference property stands in for the missing source.
      returnObject = (ClipboardPropertyAPI) aReferenceProperty;
    } else if (!StringUtils.isBlank(mSourcePropertyReference)) {
      returnObject = (ClipboardPropertyAPI) sourcePage.getIfPresent(mSourcePropertyReference);
      if (returnObject == null) {
        handleMissingSourceProperty(aReferenceProperty,
            "Source property not found on declarative page: " + mSourcePageName, aLogDetailedDebugging);
        returnObject = (ClipboardPropertyAPI) aReferenceProperty;
      } else if (isSourceBackLinkPending((ClipboardPropertyAPI) returnObject, aReferenceProperty)) {
        addBacklink(aReferenceProperty, (ClipboardPropertyAPI) returnObject);
      }
    } else if (isSourceBackLinkPending(returnObject, aReferenceProperty)) {
      // With a blank property reference the data page itself is the source.
      addBacklink(aReferenceProperty, (ClipboardPageAPI) returnObject);
    }
    return returnObject;
  }

  /**
   * With auto-populate enabled the page is loaded or fetched with the parameters. With it
   * disabled, only an already loaded data page is taken, looked up by mSourcePageName without the
   * parameters or the mapped name.
   */
  protected ClipboardPage getSourcePage(IPRThread thread, ParameterPage ppage, String usePageName)
  {
    ClipboardPage sourcePage;
    if (!thread.getDisableAutoPopulate()) {
      sourcePage = thread.getPageForAutoPopulate(usePageName, ppage, true);
    } else {
      // auto-populate is disabled: only take an already loaded data page
      sourcePage = thread.findDataPageWithoutLoading(mSourcePageName);
    }
    return sourcePage;
  }

  /**
   * Counts the property itself plus each parent property above it; for example, a property under
   * two parent properties gives 3, and null gives 0.
   */
  static int getLevelsToTop(ClipboardProperty aReferenceProperty)
  {
    int curLevel = 0;
    ClipboardProperty curProp = aReferenceProperty;
    while (curProp != null) {
      curProp = curProp.getParentProperty();
      curLevel++;
    }
    return curLevel;
  }

  /**
   * Returns how many leading reference elements the two properties share, or 0 when their
   * top-level pages differ. For example, elements A(1),B and A(1),C share 1.
   */
  static int calculateCommonParentIndex(ClipboardProperty aSourceProperty, ClipboardProperty aReferenceProperty)
  {
    final ClipboardPage sourcePage = aSourceProperty.getTopLevelPage();
    final ClipboardPage refTopLevelPage = aReferenceProperty.getTopLevelPage();
    int elementIndex = 0;
    if (!Objects.equals(sourcePage, refTopLevelPage)) {
      return elementIndex;
    }

    // count the leading reference elements both properties share
    final PropertyReferenceImpl sourcePropRef = calculatePropertyReference(aSourceProperty);
    final PropertyReferenceImpl refPropRef = calculatePropertyReference(aReferenceProperty);
    // Only the shorter reference's length is compared, so a reference that is a prefix of the
    // other gives its full length.
    final int limit = Math.min(sourcePropRef.size(), refPropRef.size());
    for (; elementIndex < limit; elementIndex++) {
      final ReferenceElement sourceElement = sourcePropRef.getElement(elementIndex);
      final ReferenceElement refElement = refPropRef.getElement(elementIndex);
      if (!match(sourceElement, refElement)) {
        break;
      }
    }
    return elementIndex;
  }

  /**
   * Parses the property's reference through the pool. When its top-level page has a non-empty name
   * and no parent, the first element, the page name, is dropped so that references from copies of
   * the page compare alike.
   */
  static PropertyReferenceImpl calculatePropertyReference(ClipboardProperty aProperty)
  {
    final String propStr = aProperty.getReference();
    PropertyReferenceImpl propRef = PropertyReferencePoolImpl.get(propStr);
    final ClipboardPageAPI topLevelPage = (ClipboardPageAPI) aProperty.getTopLevelPage();
    if (topLevelPage != null && topLevelPage.getName().length() > 0 && topLevelPage.getParent() == null) {
      propRef = propRef.subReference(1, propRef.size());
      if (ReferencePropertyLink.oLog.isDebugEnabled()) {
        ReferencePropertyLink.oLog.debug("removing top level page name " + topLevelPage.getName() + " from ref "
            + propRef + " after detecting this was likely a copied page.");
      }
    }
    return propRef;
  }

  /**
   * Data page names are looked up only among pages already loaded; other pages are fetched only if
   * the thread reports that they exist. A null name gives null.
   */
  protected ClipboardPage getPageIfPresent(PRThread thread, String aPageName, StringMap aStringMap)
  {
    ClipboardPage referencePage = null;
    final ParameterPage paramPage = new ParameterPage();
    paramPage.putAll(aStringMap);
    if (aPageName != null) {
      // Data pages are found without loading, so this lookup never triggers a data page load.
      if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName)) {
        referencePage = ((IPRThread) thread).findDataPageWithoutLoading(aPageName, paramPage);
      } else if (thread.pageExists(aPageName, paramPage)) {
        referencePage = thread.getPage(aPageName, paramPage);
      }
    }
    return referencePage;
  }

  /**
   * Disables auto-populate on the thread if requested and returns whether it was disabled before.
   */
  protected boolean avoidAutoPopulateIfNeeded(boolean aAvoidAutoPopulate, IPRThread thread)
  {
    // The previous state is returned so that the caller can restore it; this method sets the flag
    // when asked but never clears it, and a null thread is left alone.
    final boolean wasAutoPopulateDisabled = isAPDisabled(thread);
    if (thread != null && aAvoidAutoPopulate) {
      thread.setDisableAutoPopulate(true);
    }
    return wasAutoPopulateDisabled;
  }

  /**
   * Returns the reference property if the caller should return it right away, otherwise null.
   */
  ClipboardProperty validateAndGet(ClipboardProperty aReferenceProperty, final boolean aCheckIfRefPropIsDefinedAsReference, final IPRThread thread)
  {
    // Throws before the null check while reference properties are disabled globally.
    checkIfReferencePropIsDisabled();

    // A null property is rejected with IllegalArgumentException rather than returned.
    if ( aReferenceProperty == null )
		{
			throw new IllegalArgumentException("aReferenceProperty cannot be null");
		}

		/*
		 * A property without a parent is returned as it is
		 */
    if (((ClipboardPropertyAPI) aReferenceProperty).getParent() == null)
		{
      return aReferenceProperty;
		}

    // A property that is no longer defined as a reference loses its link information and is
    // returned as a plain property.
    if (shouldResetReferenceInformation(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, thread))
		{
		  aReferenceProperty.resetReferenceInformation();
      return aReferenceProperty;
		}

    // Null tells the caller to go on and resolve the source.
    return null;
	}

  /**
   * The reset applies only when the caller asks for the check, auto-populate is not disabled on
   * the thread (or there is no thread), and the property is not defined as a reference.
   */
  private boolean shouldResetReferenceInformation(
    ClipboardProperty aReferenceProperty,
    final boolean aCheckIfRefPropIsDefinedAsReference,
    final IPRThread thread)
  {
    return (aCheckIfRefPropIsDefinedAsReference && (thread == null || !thread.getDisableAutoPopulate()) && !aReferenceProperty.isDefinedAsReference());
  }

  /**
   * Reads the static switch on ClipboardPropertyBase, which applies to every link in the process.
   */
  void checkIfReferencePropIsDisabled()
  {
    if (ClipboardPropertyBase.gDisableReferenceProperties)
		{
      throw new UnsupportedOperationException(REFERENCE_PROPERTIES_DISABLED_ON_THIS_NODE);
		}
  }
}
