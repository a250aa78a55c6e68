/*
 * Links a reference property to a top-level clipboard page, which is found again by its name (and
 * optional keys) rather than held directly. A link is built either from live objects, where
 * initialize validates the source and records names, or from stored names and references. Both
 * paths turn a reference that starts with a page name into one relative to the reference page.
 * Dereferencing goes through getSource, which looks the page up as a data page or a named page,
 * falls back to the reference property itself, and restores the thread's auto-populate flag on
 * exit. Property-level lookups are refused because the source is a page.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Objects;

class ReferencePropertyLinkToClipboardPage extends ReferencePropertyLinkBase
{
  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLinkToClipboardPage.java 207693 2016-08-11 23:17:59Z ExampleUser $");
  private static final String GETTING_REF_PROP_FOR_SRC = "getting ref prop for src: ";

  /**
   * Builds the link from live objects; initialize throws IllegalArgumentException when the source
   * page is embedded or is the reference property's own top-level page.
   */
  public ReferencePropertyLinkToClipboardPage(ClipboardProperty aReferenceProperty, ClipboardPage aSource, boolean aAddBackLink, StringMap aParams, StringMap aKeysForReferencePage)
  {
    setBasicInfo();
    initialize(aReferenceProperty, (ClipboardObject) aSource, aParams, aKeysForReferencePage, aAddBackLink, false);
  }

  /**
   * Rebuilds a link from stored names; unlike the other constructor it adds no back link, does not
   * check the source page, and skips key maps that are null.
   */
  public ReferencePropertyLinkToClipboardPage(String aSourcePageName, String aRefPageName, String aRefReference, StringMap aKeys, StringMap aKeysForReferencePage)
  {
    setBasicInfo();
    mSourcePageName = aSourcePageName;
    mReferencePageName = aRefPageName;
    mReferencePropertyReference = aRefReference;
    // a reference that starts with a page name is made relative to the reference page
    if (!StringUtils.isBlank(BasicReferenceImpl.getFirstPage(mReferencePropertyReference)))
    {
      mReferencePropertyReference = PropertyReferencePoolImpl.get(mReferencePropertyReference).getRelativeTo(mReferencePageName);
    }
    if (aKeysForReferencePage != null)
    {
      setKeysForReferencePage(aKeysForReferencePage);
    }
    if (aKeys != null)
    {
      setKeysForSourcePage(aKeys);
    }
    mInitialized = true;
  }

  /**
   * Shared by both constructors. Neither level count is changed anywhere else in this class,
   * because lookups here go by page name and not by walking parent properties.
   */
  private void setBasicInfo()
  {
    mInitialized = true;
    mNumLevelsFromSourcePropToParent = -2;
    mNumLevelsFromRefPropToParent = -2;
    mIsReferringATopLevelPage = true;
  }

  /**
   * Always throws: the source is a whole page, so there is no source property to return.
   */
  @Override
  public ClipboardProperty getSourceProperty(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAutoPopulate)
  {
    final String errorMsg = String.format("Source of reference property '%s' is top level page '%s', not a property.", mReferencePropertyReference, mSourcePageName);
    throw new UnsupportedOperationException(errorMsg);
  }

  @Override
  public ClipboardObject getSource(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutopopulate)
  {
    // The thread comes from the reference property and may be null; the null case is rejected
    // inside the try, and setDisableAutoPopulate skips the restore when there is no thread.
    IPRThread thread = (IPRThread) ((ClipboardObjectImpl) aReferenceProperty).getThread();
    // A non-null result from validateAndGet ends the lookup at once, before any auto-populate
    // state is changed.
    ClipboardProperty referenceProperty = validateAndGet(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, thread);
    if(referenceProperty!=null) {
      return (ClipboardObject) referenceProperty;
    }
    // Saves the previous auto-populate state so the finally block can put it back whether the
    // lookup returns or throws.
    boolean autoPopulateOldState = avoidAutoPopulateIfNeeded(aAvoidAutopopulate, thread);
    try {
      if (!this.mInitialized)
      {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), "Reference property has not been linked to a source property yet. Use setAsReference() first.");
      }
      ClipboardObject returnObject = null;
      mNumberOfRedirections += 1;
      if (thread == null)
      {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), "No Thread available to perform page directory lookup");
      }
      returnObject = getSourceObject(aReferenceProperty, thread);
      debugGetSource(aReferenceProperty, true, returnObject);
      invokeGetBackRefsIfSourceWasPresent(aReferenceProperty, returnObject);
      return returnObject;
    } finally {
      setDisableAutoPopulate(thread, autoPopulateOldState);
    }
  }

  /**
   * When the page is not found, getSourceObject returns the reference property itself; the
   * identity comparison skips the back-reference refresh in that case, so the property is never
   * cast to ClipboardPageAPI.
   */
  private void invokeGetBackRefsIfSourceWasPresent(ClipboardProperty aReferenceProperty, ClipboardObject returnObject)
  {
    if(returnObject!=aReferenceProperty) {
      ((ClipboardPageAPI)returnObject).getValidBackReferences(false);
    }
  }

  /**
   * Looks up the source page, falling back to the reference property itself when it is not present.
   */
  private ClipboardObject getSourceObject(ClipboardProperty aReferenceProperty, IPRThread thread)
  {
    ClipboardObject returnObject;
    // The page directory picks the lookup: data page names go through getSourceFromDataPage, and
    // any other name goes through getSourceForNamedPage.
    if(PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(this.mSourcePageName))
    {
      returnObject = getSourceFromDataPage(aReferenceProperty, true, thread);
    }
    else
    {
      returnObject = getSourceForNamedPage(aReferenceProperty, true, thread);
    }
    // A missing page is not an error here: the caller receives the reference property itself,
    // which invokeGetBackRefsIfSourceWasPresent recognises by identity.
    if(returnObject==null)
    {
      returnObject = (ClipboardObject)aReferenceProperty;
    }
    return returnObject;
  }

  private void setDisableAutoPopulate(IPRThread thread, boolean autoPopulateOldState)
  {
    if(thread!=null) {
      thread.setDisableAutoPopulate(autoPopulateOldState);
    }
  }

  /**
   * Always throws for the same reason as getSourceProperty: a page source cannot be mapped back
   * from a property.
   */
  @Override
  public ClipboardProperty getReferenceProperty(ClipboardProperty aSourceProperty)
  {
    final String errorMsg = String.format("Source of reference property '%s' is top level page '%s', not a property.", mReferencePropertyReference, mSourcePageName);
    throw new UnsupportedOperationException(errorMsg);
  }

  @Override
  public ClipboardProperty getReferenceProperty(ClipboardPage aSourcePage)
  {
    // aSourcePage serves only for logging; the reference property is found from the stored
    // reference page name and keys, not from the given page.
    checkIfReferencePropIsDisabled();
    final PRThread thread = ThreadContainer.get();
    mNumberOfRedirections += 1;
    // Returns null rather than throwing when either the reference page or the property on it is
    // absent.
    final ClipboardPage referencePage = getPageIfPresent(thread, mReferencePageName, mAssociatedKeysForReferencePage);
    final ClipboardProperty returnProperty = referencePage != null ? referencePage.getIfPresent(mReferencePropertyReference) : null;
    if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
    {
      if (returnProperty == null)
      {
        ReferencePropertyLink.oDereferenceLog.debug(GETTING_REF_PROP_FOR_SRC + aSourcePage.getReference() + " - ref prop null");
      }
      else
      {
        ReferencePropertyLink.oDereferenceLog.debug(GETTING_REF_PROP_FOR_SRC + aSourcePage.getReference() + " - ref prop found at " + returnProperty.getReference());
      }
    }
    return returnProperty;
  }

  /**
   * See ReferencePropertyLinkBase
   */
  @Override
  void initialize(ClipboardProperty aReferenceProperty, ClipboardObject aSource, StringMap aParams, StringMap aKeysForReferencePage, boolean aAddBackLinks, boolean aDeprecatedUseTop)
  {
    // The cast throws ClassCastException if the source is not a ClipboardPage.
    ClipboardPage aSourcePage = (ClipboardPage) aSource;
    mIsReferringATopLevelPage = !aSourcePage.isEmbedded();
    if( !mIsReferringATopLevelPage)
    {
      // not allowed: the source page is an embedded page
      throw new IllegalArgumentException("Reference can be established to only top-level page");
    }

    // Objects.equals tolerates a null top-level page, which simply passes this check.
    ClipboardPage refTopLevelPage = aReferenceProperty.getTopLevelPage();
    if (Objects.equals(refTopLevelPage, aSourcePage))
    {
      throw new IllegalArgumentException("Reference cannot be established to the top-level page of the reference property");
    }

    mSourcePageName = aSourcePage.getName();
    mReferencePropertyReference = aReferenceProperty.getReference();
    // The reference page is the first page in the reference property's own full reference; the
    // relative form made below is resolved against this page in
    // getReferenceProperty(ClipboardPage).
    mReferencePageName = PropertyReferenceImpl.getFirstPage(aReferenceProperty.getReference());
    // a reference that starts with a page name is made relative to the reference page
    if (!StringUtils.isBlank(BasicReferenceImpl.getFirstPage(mReferencePropertyReference )))
    {
      mReferencePropertyReference = PropertyReferencePoolImpl.get(mReferencePropertyReference ).getRelativeTo(mReferencePageName);
    }
    if (aParams != null)
    {
      setKeysForSourcePage(aParams);
    }
    if (aKeysForReferencePage != null)
    {
      setKeysForReferencePage(aKeysForReferencePage);
    }
    if (aAddBackLinks)
    {
      addBacklink(aReferenceProperty, (ClipboardPageAPI) aSourcePage);
    }
    // Forward links are updated whether or not a back link was added.
    updateNamedPageForwardLinks(aReferenceProperty);
  }
}
