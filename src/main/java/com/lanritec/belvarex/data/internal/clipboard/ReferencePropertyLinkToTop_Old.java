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
 * Links a reference property to a source property on the same top-level page.
 * <p>
 * Both properties are stored as references relative to the top-level page, and the source property is looked up
 * again from the top-level page each time it is requested.
 */
@Deprecated
class ReferencePropertyLinkToTop_Old extends ReferencePropertyLinkBase {

  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLinkToTop_Old.java 207693 2016-08-11 23:17:59Z AlexSample $");

  /** Constructs the link and initializes it from the given properties */
  public ReferencePropertyLinkToTop_Old(ClipboardProperty aReferenceProperty, ClipboardProperty aSourceProperty, StringMap aParams) {

    // Resets both level counts to -1 and marks the link initialized before initialize() runs, so
    // the stored references alone are used to find the properties.
    this.setBasicInfo();
    this.initialize(aReferenceProperty, (ClipboardObject)aSourceProperty, aParams, null, true, true);
  }

  /**
   * Constructs the Position link, already initialized
   */
  public ReferencePropertyLinkToTop_Old(String aSourceReference, String aRefReference, StringMap aKeys) {

    this.setBasicInfo();
    
    // Both references are taken as already relative to the top-level page; they are stored as
    // given, with no check that they resolve.
    mSourcePropertyReference = aSourceReference;
    mReferencePropertyReference = aRefReference;
    this.setKeysForSourcePage(aKeys);
    mInitialized = true;
  }

  /** Set some basic initialization info, so that things will work */
  private void setBasicInfo() {

    // -1 in both level counts marks this link as addressed from the top-level page rather than by
    // walking up from a parent.
    mNumLevelsFromRefPropToParent = -1;
    mNumLevelsFromSourcePropToParent = -1;
    mInitialized = true;
  }

  /**
   * Returns the source property on the top-level page to which the passed-in reference property refers. If
   * aCheckIfRefPropIsDefinedAsReference is true and the passed-in property is no longer defined as a reference,
   * its reference information is reset and the property itself is returned. If aAvoidAutoPopulate is true,
   * the source property is looked up without forcing auto-population.
   */
  @Override
  public ClipboardProperty getSourceProperty(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate) {
    if (ClipboardPropertyBase.gDisableReferenceProperties)
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");

    
    IPRThread thread = (IPRThread) ((ClipboardObjectImpl)aReferenceProperty).getThread();
    // Saves the thread's auto-chaining state; the finally block restores it on every exit path,
    // including the throws below.
    boolean autoPopulateOldState = avoidAutoPopulateIfNeeded(aAvoidAutoPopulate, thread);

    try {

      // The second constructor and setBasicInfo always set mInitialized, so this only throws for a
      // link whose flag was cleared after construction.
      if (!mInitialized) {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), "Reference property has not been linked to a source property yet. Use setAsReference() first.");
      }
      
      // A detached property has no top-level page to resolve against, so it resolves to itself.
      if (((ClipboardPropertyAPI)aReferenceProperty).getParent() == null)
        return (ClipboardPropertyImpl)aReferenceProperty; // not attached to a parent

      // The property has stopped being a reference, so its link data is cleared and it acts as a
      // plain property.
      if (aCheckIfRefPropIsDefinedAsReference && !aReferenceProperty.isDefinedAsReference()) {
        aReferenceProperty.resetReferenceInformation();
        return (ClipboardPropertyImpl) aReferenceProperty;
      }

      // Counts every dereference that gets past the early returns, whether or not a source is then
      // found.
      mNumberOfRedirections++;

      ClipboardPropertyImpl returnProperty = null;

      if (aAvoidAutoPopulate) {
        // getIfPresent does not create the source property; a null result means the source is gone
        // from the top-level page.
        ClipboardPropertyImpl property = (ClipboardPropertyImpl) aReferenceProperty.getTopLevelPage().getIfPresent(mSourcePropertyReference);
        if(property != null) {
          // A level count of -3 triggers a relink: existing back references are dropped and
          // initialize runs again without adding back links, so a back link is only added below if
          // one is pending.
          if (mNumLevelsFromSourcePropToParent == -3) {
            // drop the existing back references and link to the source property again
            ClipboardPropertyImpl prop = property;
            if(prop.getmBackReferenceInformation(false) != null) {
              removeExistingBackReferences(aReferenceProperty, property);
              initialize(aReferenceProperty, property, null, null, false, false);
            }
          }
          returnProperty = property;
        } else {
          // The missing source is reported and the reference falls back to itself instead of
          // returning null.
          handleMissingSourceProperty(aReferenceProperty, "Source property no longer found on top-level page", true);
          // points to itself
          returnProperty = (ClipboardPropertyImpl)aReferenceProperty;
        }
      }
      else {
        // When auto-population is allowed, getProperty is used, so a missing source may be created
        // here rather than reported.
        returnProperty = (ClipboardPropertyImpl) aReferenceProperty.getTopLevelPage().getProperty(mSourcePropertyReference);
      }
      
      // if no source was found, point to itself; otherwise add a pending backlink
      if (returnProperty == null)
        returnProperty = (ClipboardPropertyImpl) aReferenceProperty;
      else if (returnProperty != aReferenceProperty && isSourceBackLinkPending(returnProperty, aReferenceProperty))
        addBacklink(aReferenceProperty, returnProperty);
  
      // Validate that the property still exists at the location
      if (!returnProperty.isReferenceIsValidFlag()) {
        // The thrown message reports the source reference and the list position the returned
        // property now holds.
        throw new InvalidReferenceException(aReferenceProperty.getReference(), StringUtils.concat(0, "Target property ", mSourcePropertyReference, " has been moved from list position ", String.valueOf(returnProperty.indexOf())));
      }
 
      if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
        debugGetSourceProperty(aReferenceProperty, true, returnProperty);
  
      return returnProperty;
    }
    finally {
      // The thread can be null, in which case there is no state to restore.
      if (thread != null)
        thread.setDisableAutoChaining(autoPopulateOldState);
    }
  }
  
  @Override
  public ClipboardObject getSource(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate) {
      return (ClipboardObject)getSourceProperty(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, aAvoidAutoPopulate);
  }

  /**
   * Returns the reference property for the passed-in source property, looked up on the source property's
   * top-level page, or null if the source property has no parent.
   */
  @Override
  public ClipboardProperty getReferenceProperty(ClipboardProperty aSourceProperty) {
    if (ClipboardPropertyBase.gDisableReferenceProperties)
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");

    // not attached to a parent
    if (((ClipboardPropertyAPI)aSourceProperty).getParent() == null)
      return null;

    // Counts the lookup only when the source is attached; a detached source returns null above
    // without counting.
    mNumberOfRedirections++;

    // getIfPresent returns null if the reference property is not on the same top-level page, and
    // that null is returned as is.
    ClipboardPropertyImpl returnProperty = (ClipboardPropertyImpl) aSourceProperty.getTopLevelPage().getIfPresent(mReferencePropertyReference);

    if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled()) {
      if (returnProperty == null)
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop null");

      else
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop found at " + returnProperty.getReference());
    }

    return returnProperty;
  }

  /**
   * Links from a source page are not supported by this class, so this always returns null.
   */
  @Override
  public ClipboardProperty getReferenceProperty(ClipboardPage aSourcePage) {
    return null;
  }

  /** Stores the source and reference properties as references relative to the top-level page */
  @Override
  void initialize(ClipboardProperty aReferenceProperty, ClipboardObject aSourceProperty, StringMap aParams, StringMap aKeysForReferencePage, boolean aAddBackLinks, boolean aFlag) {

    // Each full path is cut by subReference(1, size), dropping the first element, which leaves a
    // path relative to the top-level page; every later lookup resolves it through
    // getTopLevelPage().
    PropertyReferenceImpl sourcePropRef = calculatePropertyReference((ClipboardProperty)aSourceProperty);
    PropertyReferenceImpl refPropRef = calculatePropertyReference(aReferenceProperty);

    mSourcePropertyReference = sourcePropRef.subReference(1, sourcePropRef.size()).toString();
    mReferencePropertyReference = refPropRef.subReference(1, refPropRef.size()).toString();

    // Keys for the source page are only replaced when parameters are given, so a null keeps the
    // existing keys.
    if (aParams != null)
      setKeysForSourcePage(aParams);
    
    if (aAddBackLinks)
      addBacklink(aReferenceProperty, (ClipboardPropertyImpl) aSourceProperty);
  }
}
