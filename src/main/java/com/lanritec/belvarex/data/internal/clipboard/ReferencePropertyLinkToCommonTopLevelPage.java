/*
 * Resolves a reference property to its source property when both sit under one top-level page, and
 * goes back from a source to its reference property. The link stores a level count and paths
 * relative to that shared page. getSourceProperty climbs from the reference property by the level
 * count to reach the page and looks the source path up there, while getReferenceProperty asks
 * getCommonParentPage for the page and looks the reference path up. Both constructors run
 * setBasicInfo first, which fixes the source page name and marks the link initialized; the first
 * then derives the stored values from live properties through initialize, and the second takes
 * them as given. A source that cannot be found falls back to the reference property itself.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Represents a Reference property linked to properties on the same "top level" page.
 * 
 * The link keeps the number of levels from the reference property up to the common parent page, and the
 * relative paths to the source and reference properties from that page.
 */
public class ReferencePropertyLinkToCommonTopLevelPage extends ReferencePropertyLinkBase
{

  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLinkToCommonTopLevelPage.java 207693 2016-08-11 23:17:59Z devuser $");

  /**
   * Base constructor to setup info about the source and reference property.
   * @param aReferenceProperty
   * @param aSourceProperty
   * @param aAddBacklink
   * @param aParams
   */
  public ReferencePropertyLinkToCommonTopLevelPage(ClipboardProperty aReferenceProperty, ClipboardProperty aSourceProperty, boolean aAddBacklink, StringMap aParams) {
    // Runs before initialize so that the fixed source page name is in place, since initialize
    // never sets mSourcePageName.
    setBasicInfo();
    // Passes null for the reference-page keys, which initialize in this class never reads, and
    // false for the ignored last flag.
    initialize(aReferenceProperty, (ClipboardObject) aSourceProperty, aParams, null, aAddBacklink, false);
  }

  /**
   * Alternative version using known parameters of a ReferencePropertyLinkToCommonTopLevelPage.
   * @param aSourceReference Source reference property on top-level page that the reference property refers to.
   * @param aRefReference The reference propery on the same page.
   * @param aNumLevelsFromRefPropToParent How many levels are there between the reference property and the top-level
   * common parent page
   * @param aNumLevelsFromSrcPropToParent How many levels are there between the source property and the top-level parent
   * page?
   * @param aKeys Keys for finding the parent page.
   */
  public ReferencePropertyLinkToCommonTopLevelPage(String aSourceReference, String aRefReference, int aNumLevelsFromRefPropToParent, int aNumLevelsFromSrcPropToParent, StringMap aKeys) {
    setBasicInfo();
    mSourcePropertyReference = aSourceReference;
    mReferencePropertyReference = aRefReference;
    mNumLevelsFromRefPropToParent = aNumLevelsFromRefPropToParent;
    mNumLevelsFromSourcePropToParent = aNumLevelsFromSrcPropToParent;
    // The keys are passed on whether or not they are null, whereas initialize skips this call when
    // its params are null.
    setKeysForSourcePage(aKeys);
    mInitialized = true;
  }

  /**
   * Sets the one source page name shared by every link of this type and marks the link
   * initialized, so mInitialized is already true before initialize runs.
   */
  private void setBasicInfo()
  {
    mSourcePageName = "pzLinkedViaTopLevelPage";
    mInitialized = true;
  }

  /**
   * Every exit taken inside the try block, including the early returns, restores the thread's
   * auto-populate setting that avoidAutoPopulateIfNeeded saved.
   */
  @Override
  public ClipboardProperty getSourceProperty(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate)
  {
    ClipboardPropertyImpl returnProperty;
    ClipboardProperty referenceProperty;
    boolean autoPopulateOldState = false;
    IPRThread thread = (IPRThread) ((ClipboardObjectImpl) aReferenceProperty).getThread();

    // A non-null result from validateAndGet is returned at once, before the auto-populate state is
    // changed, so this path has nothing to restore.
    referenceProperty = validateAndGet(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, thread);
    if (referenceProperty != null)
      return referenceProperty;

    autoPopulateOldState = avoidAutoPopulateIfNeeded(aAvoidAutoPopulate, thread);

    try
    {
      if (!mInitialized)
        throw new InvalidReferenceException(aReferenceProperty.getReference(), "Reference property has not been linked to a source property yet. Use setAsReference() first.");

      // Counts each resolution attempt, including those that end in the identity fallback or in
      // the exception below.
      mNumberOfRedirections++;
      returnProperty = null;

      ClipboardProperty curProp = aReferenceProperty;
      // Climbs mNumLevelsFromRefPropToParent minus one parent properties and then takes the parent
      // page of the property where it stops. With 3 levels the loop calls getParentProperty twice;
      // with 1 or fewer it does not run, and the reference property's own parent page is used.
      for (int i = 1; i < mNumLevelsFromRefPropToParent; i++)
      {
        curProp = curProp.getParentProperty();
        if (curProp == null)
        {
          // A broken parent chain is reported and the reference property is returned as its own
          // source, which skips the validity check and the backlink work below.
          handleMissingSourceProperty(aReferenceProperty, "a parent page of the reference property was removed from its top-level page", true);
          return (ClipboardPropertyImpl) aReferenceProperty;
        }
      }
      ClipboardPage curPage = curProp.getParentPage();
      if (curPage == null)
      {
        handleMissingSourceProperty(aReferenceProperty, "reference property no longer has a top-level page", true);
        return (ClipboardPropertyImpl)aReferenceProperty;

      }
      // mSourcePropertyReference is relative to the common page, as initialize sets it, so it is
      // looked up directly on curPage.
      returnProperty = (ClipboardPropertyImpl) ((ClipboardPageImpl) curPage).getIfPresent(mSourcePropertyReference);
      if (returnProperty == null)
      {
        handleMissingSourceProperty(aReferenceProperty, "source property not found on common top-level page", true);
      }

      // When the source is missing, the link falls back to identity and the reference property
      // stands in as its own source.
      if (returnProperty == null)
      {
        returnProperty = (ClipboardPropertyImpl) aReferenceProperty;
      }
      else if (returnProperty != aReferenceProperty && isSourceBackLinkPending(returnProperty, aReferenceProperty))
      {
        // Adds the backlink only when the source is a distinct property and
        // isSourceBackLinkPending reports that one is still needed.
        addBacklink(aReferenceProperty, returnProperty);
      }

      // The flag is checked on whatever was chosen, including the identity fallback. A cleared
      // flag raises InvalidReferenceException naming the source path and the property's current
      // list index.
      if (!returnProperty.isReferenceIsValidFlag())
      {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), StringUtils.concat(0, "Target property ", mSourcePropertyReference, " has been moved from list position ", String.valueOf(returnProperty.indexOf())));
      }

      if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
        debugGetSourceProperty(aReferenceProperty, true, returnProperty);

      // don't do this for identity reference
      if (returnProperty != aReferenceProperty)
      {
        // Called with false on the resolved source, and its result is not used.
        returnProperty.getValidBackReferences(false);
      }

    }
    finally
    {
      // Restores the auto-populate state only when a thread exists, using the value saved before
      // the try block.
      if (thread != null)
        thread.setDisableAutoPopulate(autoPopulateOldState);
    }
    return returnProperty;
  }

  @Override
  public ClipboardObject getSource(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate)
  {
    // Does the same lookup as getSourceProperty; the cast relies on the returned property also
    // being a ClipboardObject.
    return (ClipboardObject)getSourceProperty(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, aAvoidAutoPopulate);
  }

  /**
   * Throws when reference properties are disabled on the node, and returns null when the source
   * has no parent or the stored reference path is blank. Otherwise it looks the path up on the
   * page that getCommonParentPage yields.
   */
  @Override
  public ClipboardProperty getReferenceProperty(ClipboardProperty aSourceProperty)
  {
    ClipboardPropertyImpl returnProperty;

    if(ClipboardPropertyBase.gDisableReferenceProperties)
    {
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");
    }

    if (((ClipboardPropertyAPI) aSourceProperty).getParent()==null)
    {
      return null;
    }

    if (StringUtils.isBlank(mReferencePropertyReference))
    {
      ReferencePropertyLink.oLog.debug("reference property could not be retrieved as mReferencePropertyReference is blank");
      return null;
    }

    // Counted only after the guards pass, so calls that are disabled, parentless or have a blank
    // path leave the counter unchanged.
    mNumberOfRedirections++;

    // where is reference property
    ClipboardProperty curProp = aSourceProperty;
    // A null common page ends the lookup with null, and no debug line is written.
    ClipboardPage curPage = getCommonParentPage(curProp, true);
    if (curPage == null)
    {
      return null;
    }

    // getIfPresent yields null when the path is absent, and that null is returned to the caller as
    // is.
    returnProperty = (ClipboardPropertyImpl) ((ClipboardPageImpl) curPage).getIfPresent(mReferencePropertyReference);

    if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
    {
      if (returnProperty == null)
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop null");
      else
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop found at " + returnProperty.getReference());
    }

    return returnProperty;
  }

  @Override
  public ClipboardProperty getReferenceProperty(ClipboardPage aSourcePage)
  {
    // not supported for this link type
    return null;
  }

  /**
   * Derives the stored link from live properties. Each level count comes from getLevelsToTop, and
   * each path is subReference(1, size) of the full property reference, which drops the element at
   * index 0. aKeysForReferencePage and aUnused are ignored.
   */
  @Override
  void initialize(ClipboardProperty aReferenceProperty, ClipboardObject aSourceProperty, StringMap aParams, StringMap aKeysForReferencePage, boolean aAddBackLinks, boolean aUnused)
  {
    PropertyReferenceImpl sourcePropRef = calculatePropertyReference((ClipboardProperty) aSourceProperty);
    PropertyReferenceImpl refPropRef = calculatePropertyReference(aReferenceProperty);

    mNumLevelsFromRefPropToParent = getLevelsToTop(aReferenceProperty);
    mNumLevelsFromSourcePropToParent = getLevelsToTop((ClipboardProperty)aSourceProperty);
    mSourcePropertyReference = sourcePropRef.subReference(1,sourcePropRef.size()).toString();
    mReferencePropertyReference = refPropRef.subReference(1,refPropRef.size()).toString();

    if (aParams != null)
    {
      setKeysForSourcePage(aParams);
    }

    // The backlink is added last, after every field of the link has been set.
    if (aAddBackLinks)
    {
      addBacklink(aReferenceProperty, (ClipboardPropertyAPI)aSourceProperty);
    }
  }

}
