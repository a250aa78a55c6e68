/*
 * Links a reference property to a source property when both sit under a shared ancestor property.
 * Each side is stored as a reference relative to that ancestor, plus the number of parent steps
 * from it up to the ancestor. initialize derives these values from live properties, while the
 * string constructor takes them as given. getSourceProperty walks up from the reference property
 * by the stored level count and reads the source from the ancestor's page value, falling back to
 * the reference property itself when the source cannot be found. getReferenceProperty does the
 * reverse lookup from a source property, and the page-based variant always returns null.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class ReferencePropertyLinkToCommonParent extends ReferencePropertyLinkBase
{
  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLinkToCommonParent.java 207693 2016-08-11 23:17:59Z ExampleUser $");

  /**
   * Builds the link from live properties; no reference-page keys are passed, so only source keys
   * from aParams are kept.
   */
  public ReferencePropertyLinkToCommonParent(ClipboardProperty aReferenceProperty, ClipboardProperty aSourceProperty, boolean aAddBacklink, StringMap aParams)
  {
    setBasicInfo();
    initialize(aReferenceProperty, (ClipboardObject) aSourceProperty, aParams, null, aAddBacklink, false);
  }

  /**
   * Takes the relative references and level offsets as given and recomputes nothing from live
   * properties.
   */
  public ReferencePropertyLinkToCommonParent(String aSourceReference, String aRefReference, int aOffsetFromRefProp, int aOffsetFromSourceProp, StringMap aKeys)
  {
    setBasicInfo();
    mSourcePropertyReference = aSourceReference;
    mReferencePropertyReference = aRefReference;
    mNumLevelsFromRefPropToParent = aOffsetFromRefProp;
    mNumLevelsFromSourcePropToParent = aOffsetFromSourceProp;
    setKeysForSourcePage(aKeys);
  }

  /**
   * Both constructors set this fixed marker as the source page name, since the source is reached
   * through a shared parent and not through a named page.
   */
  private void setBasicInfo()
  {
    mSourcePageName = "pzLinkedViaCommonParent";
    mInitialized = true;
  }

  @Override
  public ClipboardProperty getSourceProperty(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate)
  {
    // A non-null result from validateAndGet is returned before auto-populate state changes; the
    // saved state is restored in the finally block even when an exception is thrown.
    IPRThread thread = (IPRThread) ((ClipboardObjectImpl) aReferenceProperty).getThread();
    ClipboardProperty referenceProperty = validateAndGet(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, thread);
    if(referenceProperty!=null) {
      return referenceProperty;
    }
    boolean autoPopulateOldState = avoidAutoPopulateIfNeeded(aAvoidAutoPopulate, thread);
    try {
      if (!this.mInitialized)
      {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), "Reference property has not been linked to a source property yet. Use setAsReference() first.");
      }
      this.mNumberOfRedirections += 1;
      ClipboardPropertyAPI returnProperty = null;
      ClipboardProperty curProp = aReferenceProperty;
      ClipboardProperty prevProp = null;
      ClipboardPage curPage = null;
      // Walks up mNumLevelsFromRefPropToParent parent properties. Example: with 2 levels the walk
      // goes reference property, parent, grandparent, and the grandparent is the common parent;
      // with 0 levels the reference property itself is taken as the common parent. prevProp keeps
      // the last non-null property so that a chain ending early can still be searched.
      for (int i = 0; i < mNumLevelsFromRefPropToParent; i++)
      {
        prevProp = curProp;
        curProp = curProp.getParentProperty();
        if (curProp == null)
        {
          break;
        }
      }
      // curProp can be null only after at least one step, so prevProp is non-null whenever
      // handleMissingLevels is called.
      if (curProp == null)
      {
        // the common parent is no longer reachable; try the parent page of the last property found
        returnProperty = handleMissingLevels(prevProp);
        if ( returnProperty == null)
        {
          // the reference property was removed above its parent: disconnect the set and clean up the network
          handleMissingSourceProperty(aReferenceProperty, "a parent page of the reference property was removed from the commmon parent page", true);
        }
      }
      else
      {
        // The source is looked up on the page value of the common parent property; a missing page
        // value is handled like a missing source property.
        curPage = ((ClipboardPropertyImpl) curProp).getPageValueIfPresent();
        returnProperty = curPage == null ? null : (ClipboardPropertyAPI) curPage.getIfPresent(mSourcePropertyReference);
        if (returnProperty == null)
        {
          handleMissingSourceProperty(aReferenceProperty, "source property not found on common parent page: " + (curPage == null ? curProp.getReference() : curPage.getName()), true);
        }
      }
      // On any lookup failure the reference property itself becomes the result, so callers get a
      // property back instead of null.
      if (returnProperty == null)
      {
        returnProperty = (ClipboardPropertyImpl) aReferenceProperty;
      }
      else
      {
        if(returnProperty != aReferenceProperty)
        {
          // The back link is added only when isSourceBackLinkPending reports that one is still
          // pending for this pair.
          if (isSourceBackLinkPending(returnProperty, aReferenceProperty))
          {
            addBacklink(aReferenceProperty, returnProperty);
          }
        }
      }
      // Also checked after the fallback, so an invalid flag on the reference property itself
      // throws too; the message reports the result's current list index.
      if (!returnProperty.isReferenceIsValidFlag())
      {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), StringUtils.concat(0, "Target property ", mSourcePropertyReference, " has been moved from list position ", String
            .valueOf(returnProperty.indexOf())));
      }
      if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
      {
        debugGetSourceProperty(aReferenceProperty, true, returnProperty);
      }
      // Back references are refreshed only for a real source, not when the fallback returned the
      // reference property.
      if(returnProperty!= aReferenceProperty)
      {
        returnProperty.getValidBackReferences(false);
      }
      return returnProperty;
    } finally {
      if(thread!=null) {
        thread.setDisableAutoPopulate(autoPopulateOldState);
      }
    }
  }

  /**
   * @param prevProp -
   * @return the property found on the parent page of the reference property. May be null.
   */
  private ClipboardPropertyImpl handleMissingLevels(ClipboardProperty prevProp)
  {
    // Used when fewer parent properties exist than the stored level count. It searches the parent
    // page of the last property reached with the relative source reference, and returns null when
    // there is no parent page or no match.
    final ClipboardPage curPage = prevProp.getParentPage();
    ClipboardPropertyImpl returnProperty = null;
    if (curPage != null)
    {
      returnProperty = (ClipboardPropertyImpl) ((ClipboardPageImpl) curPage).getIfPresent(mSourcePropertyReference);
      if (returnProperty != null && ReferencePropertyLink.oLog.isDebugEnabled())
      {
        ReferencePropertyLink.oLog.debug("getSourceProperty: converting linked via common parent to linked via top level page, ref " + getReferencePropertyReference());
      }
    }
    return returnProperty;
  }

  @Override
  public ClipboardObject getSource(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutopopulate)
  {
    // The source of this link is a property, so the general lookup is the property lookup.
    return (ClipboardObject) getSourceProperty(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, aAvoidAutopopulate);
  }

  @Override
  public ClipboardProperty getReferenceProperty(ClipboardProperty aSourceProperty)
  {
    if ((ClipboardPropertyBase.gDisableReferenceProperties))
    {
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");
    }
    // A source property without a parent has no ancestor to share, so there is nothing to search.
    if(((ClipboardPropertyAPI)aSourceProperty).getParent() == null)
    {
      return null;
    }
    if (StringUtils.isBlank(mReferencePropertyReference))
    {
      ReferencePropertyLink.oLog.debug("reference property could not be retrieved as mReferencePropertyReference is blank");
      return null;
    }
    mNumberOfRedirections += 1;
    ClipboardProperty curProp = aSourceProperty;
    // When getCommonParentPage yields no page for the source property, the lookup returns null
    // rather than throwing.
    ClipboardPage curPage = getCommonParentPage(curProp, true);
    if (curPage == null)
    {
      return null;
    }
    ClipboardPropertyImpl returnProperty = (ClipboardPropertyImpl) ((ClipboardPageImpl) curPage).getIfPresent(mReferencePropertyReference);
    if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
    {
      if (returnProperty == null)
      {
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop null");
      }
      else
      {
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop found at " + returnProperty.getReference());
      }
    }
    return returnProperty;
  }

  @Override
  public ClipboardProperty getReferenceProperty(ClipboardPage aSourcePage)
  {
    // a link via a common parent has no reference property for a source page
    return null;
  }

  @Override
  void initialize(ClipboardProperty aReferenceProperty,
                  ClipboardObject aSourceProperty,
                  StringMap aParams,
                  StringMap aKeysForReferencePage,
                  boolean aAddBackLinks,
                  boolean aUseTopLevel)
  {
    // Both full references are computed first; the prefix of the reference property's reference up
    // to commonParentIndex names the shared ancestor.
    PropertyReferenceImpl sourcePropRef = calculatePropertyReference((ClipboardProperty)aSourceProperty);
    PropertyReferenceImpl refPropRef = calculatePropertyReference(aReferenceProperty);
    int commonParentIndex = this.calculateCommonParentIndex((ClipboardProperty)aSourceProperty, aReferenceProperty);
    PropertyReference.I parentPropRef = refPropRef.subReference(0, commonParentIndex);
    int curLevel = 0;
    ClipboardProperty curProp = aReferenceProperty;
    // Counts parent steps from the reference property until a property's reference equals the
    // prefix. Example: if the ancestor is the reference property's grandparent, the loop stops
    // with curLevel 2. If no property matches, the walk ends at null with a count equal to the
    // number of properties on the chain, the starting one included.
    while (curProp != null && (!calculatePropertyReference(curProp).equals(parentPropRef)))
    {
      curProp = curProp.getParentProperty();
      curLevel++;
    }
    mNumLevelsFromRefPropToParent = curLevel;
    // Both stored references are made relative to the ancestor, so getSourceProperty and
    // getReferenceProperty can resolve them on the ancestor's page.
    mSourcePropertyReference = sourcePropRef.getRelativeTo(parentPropRef.toString());
    mReferencePropertyReference = refPropRef.getRelativeTo(parentPropRef.toString());
    // The same count is repeated for the source property; getSourceProperty reads only the
    // reference side's count.
    curLevel = 0;
    curProp = (ClipboardProperty) aSourceProperty;
    while (curProp != null && (!calculatePropertyReference(curProp).equals(parentPropRef)))
    {
      curProp = curProp.getParentProperty();
      curLevel++;
    }
    mNumLevelsFromSourcePropToParent = curLevel;
    if (aParams != null)
    {
      setKeysForSourcePage(aParams);
    }
    if (aAddBackLinks)
    {
      addBacklink(aReferenceProperty, (ClipboardPropertyAPI) aSourceProperty);
    }
    mInitialized = true;
  }
}
