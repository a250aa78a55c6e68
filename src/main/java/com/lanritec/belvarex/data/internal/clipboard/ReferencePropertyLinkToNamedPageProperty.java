/*
 * Links a reference property to a source property that lives on a different, named top-level page.
 * Each side is stored as a page name plus a path relative to that page, with optional keys for
 * each page. getSourceProperty fetches the source page by name, through a parameterised data page
 * lookup when the name is a data page and through the thread's auto-populate lookup otherwise. It
 * then looks up the source path and falls back to the reference property itself when anything is
 * missing. getReferenceProperty goes the other way, using the reference page name and its keys.
 * Both constructors call setBasicInfo first, and the first one then derives everything from live
 * properties in initialize.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * This class is responsible for holding the info required to provide the functions like getReferenceProperty and
 * getSourceProperty This class is for Reference Property to Source Property relationships where the properties are on
 * different named pages.
 */
class ReferencePropertyLinkToNamedPageProperty extends ReferencePropertyLinkBase
{

  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLinkToNamedPageProperty.java 207693 2016-08-11 23:17:59Z devuser $");

  public ReferencePropertyLinkToNamedPageProperty(ClipboardProperty aReferenceProperty, ClipboardProperty aSourceProperty, boolean aAddBacklink, StringMap aParams, StringMap aKeysForReferencePage)
  {
    setBasicInfo();
    // Unlike the common top-level page link, this passes both key maps on to initialize.
    initialize(aReferenceProperty, (ClipboardObject) aSourceProperty, aParams, aKeysForReferencePage, aAddBacklink, false);
  }

  // builds the link from known page names and references
  public ReferencePropertyLinkToNamedPageProperty(String aSourcePageName, String aSourceReference,
          String aRefPageName, String aRefReference, StringMap aKeys, StringMap aKeysForReferencePage)
  {
    setBasicInfo();
    mSourcePageName = aSourcePageName;
    mSourcePropertyReference = aSourceReference;
    mReferencePageName = aRefPageName;
    mReferencePropertyReference = aRefReference;
    // A reference that still starts with a page name is rewritten relative to mReferencePageName,
    // so that it can be looked up directly on that page. A reference with no first page is kept as
    // given.
    if (!StringUtils.isBlank(BasicReferenceImpl.getFirstPage(mReferencePropertyReference)))
    {
        mReferencePropertyReference = PropertyReferencePoolImpl.get(mReferencePropertyReference)
                .getRelativeTo(mReferencePageName);
    }
  
    // Each key map is applied only when supplied, so a null map skips its setter.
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
   * The level counts are fixed at -2, and the lookups in this class go by page name and never read
   * them. Also marks the link initialized for both constructors.
   */
  private void setBasicInfo()
  {
    mNumLevelsFromRefPropToParent = -2;
    mNumLevelsFromSourcePropToParent = -2;
    mInitialized = true;
  }

  @Override
  public ClipboardProperty getSourceProperty(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate)
  {
    ClipboardPropertyAPI returnProperty;
    ClipboardProperty referenceProperty;
    boolean autoPopulateOldState = false;
    // Set only on the non-data-page path, where it guards the entry code copy further down.
    boolean mayNeedEntryCodeReset = false;

    IPRThread thread = (IPRThread) ((ClipboardObjectImpl) aReferenceProperty).getThread();

    // A non-null result from validateAndGet is returned before the auto-populate state is touched.
    referenceProperty = validateAndGet(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, thread);
    if (referenceProperty != null)
      return referenceProperty;

    autoPopulateOldState = avoidAutoPopulateIfNeeded(aAvoidAutoPopulate, thread);

    try
    {
      if (!mInitialized)
        throw new InvalidReferenceException(aReferenceProperty.getReference(), "Reference property has not been linked to a source property yet. Use setAsReference() first.");

      mNumberOfRedirections++;
      returnProperty = null;

      // Without a thread, the reference property is returned as its own source. The counter has
      // already been increased, and nothing is reported as missing.
      if (thread == null)
      {
        return aReferenceProperty;
      }

      ClipboardPage sourcePage = null;
      // Chooses the lookup by whether the engine's declarative page directory treats
      // mSourcePageName as a data page.
      if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(mSourcePageName))
      {
        sourcePage = getSourcePageWhenPageIsDataPage(thread);
        // If the data page is not found or the path is null, returnProperty stays null with no
        // missing-source report, and the null check below replaces it with the reference property.
        if (sourcePage != null && mSourcePropertyReference != null)
        {
          returnProperty = (ClipboardPropertyAPI) sourcePage.getIfPresent(mSourcePropertyReference);
          if (returnProperty == null)
          {
            handleMissingSourceProperty(aReferenceProperty, "Source property not found on declarative page: " + mSourcePageName, true);
            returnProperty = (ClipboardPropertyAPI) aReferenceProperty;
          }
        }
      } else {
        // Decided before the page is fetched; only this branch can later copy the entry code.
        mayNeedEntryCodeReset = isEntryCodeResetNeeded(aAvoidAutoPopulate, thread);
        sourcePage = thread.getPageForAutoPopulate(mSourcePageName, false);

        if (sourcePage != null && mSourcePropertyReference != null)
        {
          returnProperty = (ClipboardPropertyAPI) sourcePage.getIfPresent(mSourcePropertyReference);
        }

        // if failure to retrieve source property, mark to notify.
        if (returnProperty == null)
        {
          handleMissingSourceProperty(aReferenceProperty, "not found on source page: " + mSourcePageName, true);
          returnProperty = (ClipboardPropertyAPI) aReferenceProperty;
        }
        else
        {
          // Records a hit on the source's top-level page metadata with the thread, and only when
          // the source was found.
          ClipboardPage thePage = returnProperty.getTopLevelPage();
          if (thePage != null)
          {
            thread.hitPageMetaData(thePage);
          }
        }
      }
      // When the reset applies and the source is unknown but the reference is not, the source
      // takes the reference property's entry code. returnProperty cannot be null here, because the
      // flag is set only in the non-data branch, which always fills returnProperty.
      if (mayNeedEntryCodeReset && returnProperty.isUnknown() && !((ClipboardPropertyAPI) aReferenceProperty).isUnknown())
      {
        returnProperty.setEntryCode(((ClipboardPropertyAPI) aReferenceProperty).getPropertyInfo().getEntryCode());
      }

      if (returnProperty == null)
      {
        // may still be null if the source page was not found
        returnProperty = (ClipboardPropertyAPI) aReferenceProperty;
      }
      else if (returnProperty != aReferenceProperty && isSourceBackLinkPending(returnProperty, aReferenceProperty))
      {
        // Adds the backlink only for a distinct source that isSourceBackLinkPending still reports
        // as needed.
        addBacklink(aReferenceProperty, returnProperty);
      }

      // The validity check also covers the identity fallback; a cleared flag raises
      // InvalidReferenceException with the property's current list index.
      if (returnProperty != null && !returnProperty.isReferenceIsValidFlag())
      {
        throw new InvalidReferenceException(aReferenceProperty.getReference(), StringUtils.concat(0, "Target property ", mSourcePropertyReference, " has been moved from list position ", String.valueOf(returnProperty.indexOf())));
      }

      if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
        debugGetSourceProperty(aReferenceProperty, true, returnProperty);

      // don't do this for identity reference
      if (returnProperty != aReferenceProperty)
      {
        returnProperty.getValidBackReferences(false);
      }
    }
    finally
    {
      // Restores the saved auto-populate state on every exit taken after it was changed, as long
      // as a thread exists.
      if (thread != null)
        thread.setDisableAutoPopulate(autoPopulateOldState);
    }
    return (ClipboardProperty) returnProperty;
  }

  @Override
  public ClipboardObject getSource(ClipboardProperty aReferenceProperty, boolean aCheckIfRefPropIsDefinedAsReference, boolean aAvoidAutoPopulate)
  {
    return (ClipboardObject) getSourceProperty(aReferenceProperty, aCheckIfRefPropIsDefinedAsReference, aAvoidAutoPopulate);
  }

  /**
   * Throws when reference properties are disabled on the node and returns null when the source has
   * no parent. Otherwise it fetches the reference page by name and keys through getPageIfPresent,
   * and yields null if that page or the path is absent.
   */
  @Override
  public ClipboardProperty getReferenceProperty(ClipboardProperty aSourceProperty)
  {
    ClipboardPropertyAPI returnProperty;

    if(ClipboardPropertyBase.gDisableReferenceProperties)
    {
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");
    }

    if (((ClipboardPropertyAPI) aSourceProperty).getParent()==null)
    {
      return null;
    }

    PRThread thread = ((ClipboardPropertyAPI) aSourceProperty).getThread();

    // Counted even when the reference page or the property later turns out to be missing.
    mNumberOfRedirections++;

    ClipboardPage referencePage = getPageIfPresent(thread, mReferencePageName, mAssociatedKeysForReferencePage);
    returnProperty = (ClipboardPropertyAPI) ((referencePage != null) ? referencePage.getIfPresent(mReferencePropertyReference) : null);

    if (ReferencePropertyLink.oDereferenceLog.isDebugEnabled())
    {
      if (returnProperty == null)
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop null");
      else
        ReferencePropertyLink.oDereferenceLog.debug("getting ref prop for src: " + aSourceProperty.getReference() + " - ref prop found at " + returnProperty.getReference());
    }

    return (ClipboardProperty) returnProperty;
  }

  @Override
  public ClipboardProperty getReferenceProperty(ClipboardPage aSourcePage)
  {
    // not supported for this link type
    return null;
  }

  /**
   * Derives the link from live properties. The source path is taken relative to the source's
   * top-level page, and that page's name is stored. The reference page name is the first page of
   * the full reference, and the reference path is rewritten relative to it. Each key map is
   * applied only when non-null, and aUnused is ignored.
   */
  @Override
  void initialize(ClipboardProperty aReferenceProperty, ClipboardObject aSourceProperty, StringMap aParams, StringMap aKeysForReferencePage, boolean aAddBackLinks, boolean aUnused)
  {
    ClipboardPage sourcePage = aSourceProperty.getTopLevelPage();

    // getReference(sourcePage) yields the path relative to the source page, which
    // getSourceProperty later passes to getIfPresent on the page fetched by mSourcePageName.
    String fullSourceReference = ((ClipboardPropertyAPI) aSourceProperty).getReference(sourcePage);
    mSourcePropertyReference = fullSourceReference;
    mSourcePageName = sourcePage.getName();

    mReferencePropertyReference = aReferenceProperty.getReference();
    mReferencePageName = PropertyReferenceImpl.getFirstPage(aReferenceProperty.getReference());
    // Replaces the full reference stored just above with its form relative to mReferencePageName.
    mReferencePropertyReference = PropertyReferencePoolImpl.get(mReferencePropertyReference).getRelativeTo(mReferencePageName);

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
      addBacklink(aReferenceProperty, (ClipboardPropertyAPI) aSourceProperty);
    }
    // Called whether or not a backlink was added, and after both key maps are set.
    updateNamedPageForwardLinks(aReferenceProperty);

  }

  /**
   * Fetches a data page for the source while a DECLARE_PAGE_REFERENCE stack frame is pushed on the
   * thread's executable. When the thread has no public API, an initial executable is obtained and
   * popped at the end. The inner finally pops the frame before that happens.
   */
  private ClipboardPage getSourcePageWhenPageIsDataPage(IPRThread thread)
  {
    // Data pages need to accept parametered page input keys.
    // A stack frame is pushed temporarily while the page is looked up.
    IExecutable api = (IExecutable) thread.getPublicAPI();
    boolean createdInitial = false;
    if (api == null)
    {
      api = PREngineProvider.getSession().getInitialExecutable(thread);
      createdInitial = true;
    }
    try
    {
      // The frame is pushed with a newly built parameter page and an empty name.
      PRStackFrame sf = api.pushStackFrame(PREngineProvider.getSession().ctorParameterPage(), false, false, PRStackFrame.Type.DECLARE_PAGE_REFERENCE, "");
      try {
        ClipboardPage sourcePage = null;
        // Names starting with Declare_Ref_ put the whole key map as one object on the pushed
        // frame's parameter page and are fetched by name with the auto-populate flag set to true.
        // Other names are fetched through getSourcePage.
        if (mSourcePageName.startsWith("Declare_Ref_"))
        {
        	// keys go on the pushed frame's parameter page
        	ParameterPage pp = (ParameterPage)sf.getParameterPage();
    		pp.putObject("pzDeclareKeyParams", mAssociatedKeysForSourcePage , true);
    		// call for the page
    		sourcePage = thread.getPageForAutoPopulate(mSourcePageName, true);
        }
        else
        {
        	// keys go on a separate parameter page for the data page definition
        	ParameterPage ppage = new ParameterPage();
        	ppage.putAll(mAssociatedKeysForSourcePage);
        	// getSourcePage receives this definition name, not mSourcePageName itself.
        	String usePageName = thread.getDeclarativePageUtils().getDefNameIfNameIsDecorated(mSourcePageName);
        	sourcePage = getSourcePage(thread, ppage, usePageName);
        }
        return sourcePage;
      }
      finally
      {
        // Pops the frame pushed above, even if the lookup throws.
        api.popStackFrame(sf, false);
      }
    }
    finally
    {
      // Pops the initial executable only if this method obtained it, and leaves the thread's own
      // API in place.
      if (createdInitial)
        api.pop();
    }
  }

}
