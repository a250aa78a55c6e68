/*
 * Chooses and builds the concrete ReferencePropertyLink.I, either from stored values (page names,
 * references, level offsets, key maps) or from live clipboard properties and pages. For stored
 * values, createInstanceFromStreamData first tries a strict choice driven by the marker offsets -1
 * and -2 or by marker source page names. It then tries a looser choice from whatever values are
 * present, and throws if neither yields a link. copy runs an existing link's getters through that
 * same path, then copyWeakRef carries over its fixed property. For live input, the common parent
 * index picks the link type, and data page parameter keys are gathered through the thread's
 * declarative page utilities.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class ReferencePropertyLinkBuilder
{
  /** $Id */
  private static final String VERSION = ModuleVersion.register("$Id: ReferencePropertyLinkBuilder.java 207693 2016-08-11 23:17:59Z bmiller $");

  /** The logger */
  private static final LogHelper oLog = new LogHelper(ReferencePropertyLinkBuilder.class);

  /**
   * Utility for creating ReferencePropertyLink closest to the provided information.
   *
   * If a ReferencePropertyLink of the right type can be built from what is supplied, it will be built.
   *
   * @param aSourcePageName
   * @param aSourceReference (e.g. .File(*).Name)
   * @param aRefPageName
   * @param aRefReference (e.g. .Defender(3).Name )
   * @param aOffsetFromRefProp -1 for the deprecated link to top, -2 for a link via a named page, otherwise the number of levels to the common parent
   * @param aOffsetFromSourceProp
   * @param aKeys
   * @param aKeysForReferencePage
   * @param aIsReferringToTopLevelPage use for a link via a named page to indicate if the reference page is top level page or sub page.
   * @return valid ReferencePropertyLink unless something unexpected is supplied. The return value is never null.
   */
  public static ReferencePropertyLink.I createInstanceFromStreamData(String aSourcePageName,
                                                                     String aSourceReference,
                                                                     String aRefPageName,
                                                                     String aRefReference,
                                                                     int aOffsetFromRefProp,
                                                                     int aOffsetFromSourceProp,
                                                                     StringMap aKeys,
                                                                     StringMap aKeysForReferencePage,
                                                                     boolean aIsReferringToTopLevelPage)
  {
    // The message is built here only when debug logging is on, and reused for the exception below
    // so it is never built twice.
    String msg = null;
    if( oLog.isDebugEnabled() ) {
      msg = buildMessageFromInputData(aSourcePageName, aSourceReference,
                                      aRefPageName, aRefReference,
                                      aOffsetFromRefProp, aOffsetFromSourceProp, aKeys,
                                      aIsReferringToTopLevelPage);
      oLog.debug("The provided arguments for ReferencePropertyLink implementation:"+msg);
    }
    ReferencePropertyLink.I link = createLinkIfSourceInfoIsValid( aSourcePageName,
                                                                  aSourceReference,
                                                                  aRefPageName,
                                                                  aRefReference,
                                                                  aOffsetFromRefProp,
                                                                  aOffsetFromSourceProp, aKeys,
                                                                  aKeysForReferencePage,
                                                                  aIsReferringToTopLevelPage );
    // The strict attempt always succeeds when the ref offset is -1, when either offset is -2, or
    // when the source page name is one of the two marker names.
    if(link != null) {
      return link;
    }
    /* If we got here, fall back to building a link from whatever information is available.
    */
    link = attemptToCreateLinkWithAvailableInfo(aSourcePageName,
                                    aSourceReference,
                                    aRefPageName,
                                    aRefReference,
                                    aOffsetFromRefProp,
                                    aOffsetFromSourceProp, aKeys, aKeysForReferencePage);
    // Example of reaching the failure: offsets 0 and 0 with source page "A" and reference page "B"
    // match no strict rule, and the fallback's first branch also yields null.
    if(link != null) {
      return link;
    }
    // FAIL otherwise
    if( msg == null ) {
      // With debug off msg is still null here, so the message is built only on this failing path.
      msg = buildMessageFromInputData(aSourcePageName, aSourceReference,
                                      aRefPageName, aRefReference,
                                      aOffsetFromRefProp, aOffsetFromSourceProp, aKeys,
                                      aIsReferringToTopLevelPage);
    }
    throw new IllegalArgumentException("The provided arguments do not match any type of ReferencePropertyLink implementation: "+msg);
  }

  /**
   * Yields null only in its first branch, when both offsets are usable, the page names differ and
   * neither offset is positive; the other branches always build a link.
   */
  private static ReferencePropertyLink.I attemptToCreateLinkWithAvailableInfo(String aSourcePageName,
                                                                        String aSourceReference,
                                                                        String aRefPageName,
                                                                        String aRefReference,
                                                                        int aOffsetFromRefProp,
                                                                        int aOffsetFromSourceProp,
                                                                        StringMap aKeys,
                                                                        StringMap aKeysForReferencePage)
  {
    ReferencePropertyLink.I link = null;

    // -3 in either offset means the offsets cannot be used
    if( aOffsetFromRefProp != -3
        && aOffsetFromSourceProp != -3 ) {
      // The same non-null page name on both sides selects a common top-level page link whatever
      // the offsets are.
      if(aSourcePageName != null && aSourcePageName.equals(aRefPageName)) {
        link = new ReferencePropertyLinkToCommonTopLevelPage(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
      } else if ( aOffsetFromRefProp > 0 || aOffsetFromSourceProp > 0 ) {
        link = new ReferencePropertyLinkToCommonParent(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
      }
    } else if( ! StringUtils.isBlank(aSourcePageName) ) {
      if( aSourcePageName.equals(aRefPageName) ) {
        link = new ReferencePropertyLinkToCommonTopLevelPage(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
      } else {
        // Different page names, with the offsets unusable, give a link through named pages that
        // carries both key maps.
        link = new ReferencePropertyLinkToNamedPageProperty(aSourcePageName, aSourceReference, aRefPageName, aRefReference, aKeys, aKeysForReferencePage);
      }
    } else if( aOffsetFromRefProp > 0 || aOffsetFromSourceProp > 0 ) {
      link = new ReferencePropertyLinkToCommonParent(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
    } else {
      link = new ReferencePropertyLinkToCommonTopLevelPage(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
    }

    return link;
  }

  /**
   * Used by createInstanceFromStreamData
   */
  private static ReferencePropertyLink.I createLinkIfSourceInfoIsValid(
                                                 String aSourcePageName,
                                                 String aSourceReference,
                                                 String aRefPageName,
                                                 String aRefReference,
                                                 int aOffsetFromRefProp,
                                                 int aOffsetFromSourceProp,
                                                 StringMap aKeys,
                                                 StringMap aKeysForReferencePage,
                                                 boolean aIsReferringToTopLevelPage)
  {
    // Get type of reference based on offsets or the source page name
    ReferencePropertyLink.I link = null;
    // Only the ref offset is tested for -1, and it wins over -2, so offsets (-1, -2) give the old
    // top link.
    if(aOffsetFromRefProp == -1) {
      link = new ReferencePropertyLinkToTop_Old(aSourceReference, aRefReference, aKeys);
    } else if( aOffsetFromRefProp == -2
               || aOffsetFromSourceProp == -2 ) {
      // Either offset marks a link via a named page
      if( ! aIsReferringToTopLevelPage
          && ( StringUtils.isBlank(aSourcePageName) || ! StringUtils.isBlank(aSourceReference))) {
        link = new ReferencePropertyLinkToNamedPageProperty (aSourcePageName, aSourceReference, aRefPageName, aRefReference, aKeys, aKeysForReferencePage);
      } else {
        link = new ReferencePropertyLinkToClipboardPage(aSourcePageName, aRefPageName, aRefReference, aKeys, aKeysForReferencePage);
      }
    } else {
      // Otherwise the source page name tells the link type
      if( "pzLinkedViaTopLevelPage".equals(aSourcePageName) ) {
        link = new ReferencePropertyLinkToCommonTopLevelPage(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
      } else if( "pzLinkedViaCommonParent".equals(aSourcePageName) ) {
       link = new ReferencePropertyLinkToCommonParent(aSourceReference, aRefReference, aOffsetFromRefProp, aOffsetFromSourceProp, aKeys);
      }
    }
    return link;
  }

  /**
   * Utility for the creating a ReferencePropertyLink to a clipboard property.
   * @param aReferenceProperty
   * @param aSourceProperty
   * @param aSupportDeprecatedTopSyntax use the deprecated version of the link to top
   * @return ReferencePropertyLink pointing to aSourceProperty from the reference property (aReferenceProperty)
   */
  public static ReferencePropertyLink.I createLinkToClipboardProperty(PRThread aThread,
                                                                      ClipboardProperty aReferenceProperty,
                                                                      ClipboardProperty aSourceProperty,
                                                                      boolean aSupportDeprecatedTopSyntax,
                                                                      boolean aAddBackLink,
                                                                      StringMap params)
  {
    // Checked before any other work, so no link of any kind is built while the static flag is set.
    if (ClipboardPropertyBase.gDisableReferenceProperties) {
      throw new UnsupportedOperationException("Reference Properties disabled on this node.");
    }
    int commonParentIndex = ReferencePropertyLinkBase.calculateCommonParentIndex(aSourceProperty, aReferenceProperty);
    // Index 0 gives a named page property link, 1 a common top-level page link (or the old top
    // link when asked for), and any other value a common parent link.
    switch( commonParentIndex ) {
    case 0:
      StringMap keysForReferencePage = null;
      // Without a thread neither key map is gathered, so params stays as passed and
      // keysForReferencePage stays null.
      if (aThread != null) {
        // Parameters passed by the caller take precedence; only when none are passed are the
        // source page's parameters used, and only if its top-level page name is a decorated page
        // name.
        if (params == null) {
          // take the parameters of a decorated source page
          DeclarativePageUtilsAPI declarativePageUtils = (DeclarativePageUtilsAPI)((IPRThread)aThread).getDeclarativePageUtils();
          if (declarativePageUtils != null) {
            ClipboardPage sourcePage = aSourceProperty.getTopLevelPage();
            if (sourcePage != null && declarativePageUtils.isDecoratedPageName(sourcePage.getName())) {
              params = declarativePageUtils.getDPIParameterPage(sourcePage);
            }
          }
        }
        /* If the reference property points to a data page,
         * get the parameters of the referenced data page. */
        String referencePageName = PropertyReferenceImpl.getFirstPage(aReferenceProperty.getReference());
        if( referencePageName != null && aReferenceProperty != null && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(referencePageName) ) {
          DeclarativePageUtilsAPI declarativePageUtils = (DeclarativePageUtilsAPI)((IPRThread)aThread).getDeclarativePageUtils();
          if( declarativePageUtils != null ) {
            keysForReferencePage = declarativePageUtils.getDPIParameterPage(aReferenceProperty.getTopLevelPage());
          }
        }
      }
      return new ReferencePropertyLinkToNamedPageProperty(aReferenceProperty, aSourceProperty, aAddBackLink, params, keysForReferencePage);
    case 1:
      if( aSupportDeprecatedTopSyntax ) {
        // The old top link takes neither aAddBackLink nor the reference page keys.
        return new ReferencePropertyLinkToTop_Old(aReferenceProperty, aSourceProperty, params);
      }
      return new ReferencePropertyLinkToCommonTopLevelPage(aReferenceProperty, aSourceProperty, aAddBackLink, params );
    default:
      return new ReferencePropertyLinkToCommonParent(aReferenceProperty, aSourceProperty, aAddBackLink, params);
    }
  }

  /**
   * Utility for the creating a ReferencePropertyLink to a clipboard page.
   * @param aReferenceProperty
   * @param aSourcePage
   * @return ReferencePropertyLink pointing to aSourcePage from the reference property (aReferenceProperty)
   */
  public static ReferencePropertyLink.I createLinkToClipboardPage(PRThread aThread,
                                                                  ClipboardPropertyImpl aReferenceProperty,
                                                                  ClipboardPage aSourcePage,
                                                                  ParameterPage aParams,
                                                                  boolean aAddBackLink)
  {
    // Reference page keys are looked up only when a thread and a reference property are both given
    // and the reference's first page is a data page; aParams is passed on unchanged.
    StringMap keysForReferencePage = null;
    // parameters of the referenced data page, if any
    if (aThread != null && aReferenceProperty != null) {
      DeclarativePageUtilsAPI declarativePageUtils = (DeclarativePageUtilsAPI)((IPRThread)aThread).getDeclarativePageUtils();
      if (declarativePageUtils != null) {
        String referencePageName = PropertyReferenceImpl.getFirstPage(aReferenceProperty.getReference());
        if ( referencePageName != null && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(referencePageName) ) {
          keysForReferencePage = declarativePageUtils.getDPIParameterPage(aReferenceProperty.getTopLevelPage());
        }
      }
    }
    return new ReferencePropertyLinkToClipboardPage(aReferenceProperty, aSourcePage, aAddBackLink, aParams, keysForReferencePage);
  }

  /**
   * Copy reference across two different property objects.
   * @param aOriginal
   * @return the copied link
   */
  public static ReferencePropertyLink.I copy(ReferencePropertyLink.I aOriginal)
  {
    return copy(aOriginal, null);
  }

  /**
   * Copy reference across two different property objects.
   * @param aOriginal
   * @return the copied link
   */
  public static ReferencePropertyLink.I copy(ReferencePropertyLink.I aOriginal, ClipboardProperty aReferenceProperty)
  {
    // The original must be a ReferencePropertyLinkBase, since copyWeakRef reads it through that
    // type.
    ReferencePropertyLinkBase original = (ReferencePropertyLinkBase) aOriginal;

    // The new link's class is chosen again from the original's getter values by the same rules as
    // stored stream data, so copying and reading back from storage select the same way.
    ReferencePropertyLinkBase ref = (ReferencePropertyLinkBase) createInstanceFromStreamData(aOriginal.getSourcePageName(), aOriginal.getSourcePropertyReference(),
                                                            aOriginal.getReferencePageName(), aOriginal.getReferencePropertyReference(),
                                                            aOriginal.getNumLevelsFromRefPropToParent(), aOriginal.getNumLevelsFromSourcePropToParent(),
                                                            aOriginal.getKeysForSourcePage(), aOriginal.getKeysForReferencePage(),
                                                            aOriginal.isReferringATopLevelPage());
    copyWeakRef(aReferenceProperty, original, ref);
    return ref;
  }

  /*package*/ static void copyWeakRef(ClipboardProperty aReferenceProperty,
                                      ReferencePropertyLink.I aOldLink,
                                      ReferencePropertyLink.I aNewLink)
  {
    // A missing or already cleared weak reference leaves prop null, and nothing is carried over
    // from the old link.
    ClipboardProperty prop = (aOldLink.getWeakReferenceOfFixedProperty() == null) ? null : (ClipboardProperty)(aOldLink.getWeakReferenceOfFixedProperty().get());
    if (prop != null)
    {
      ((ReferencePropertyLinkBase)aNewLink).fixToPhysicalProperty( prop );
    }
    // When a reference property is given, it is fixed on the new link after any property carried
    // over from the old link, so its call comes last.
    if (aReferenceProperty != null) {
      // fix the new link to the given reference property
      ((ReferencePropertyLinkBase)aNewLink).fixToPhysicalProperty( aReferenceProperty );
      // -2: link via a named page
      if (aNewLink.getNumLevelsFromRefPropToParent() == -2) {
        // For a named page link, the reference page name is overwritten with the given property's
        // top-level page name; it is left alone when that property has no top-level page.
        ClipboardPage topPage = aReferenceProperty.getTopLevelPage();
        if(topPage != null) {
          ((ReferencePropertyLinkBase)aNewLink).mReferencePageName = topPage.getName();
        }
      }
    }
  }

  /**
   * Builds a one-line comma-separated description of the inputs, such as
   * "SourcePageName:A,...,Keys:...", in which null values show as "null" and only aKeys is
   * included, not the reference page keys.
   */
  private static String buildMessageFromInputData(String aSourcePageName,
                                                        String aSourceReference,
                                                        String aRefPageName,
                                                        String aRefReference,
                                                        int aOffsetFromRefProp,
                                                        int aOffsetFromSourceProp,
                                                        StringMap aKeys,
                                                        boolean aIsReferringToTopLevelPage)
  {
    StringBuilder msg = StringBuilderFactory.acquire();
    msg.append("SourcePageName:").append(aSourcePageName)
    .append(",").append("SourcePropertyReference:").append(aSourceReference)
    .append(",").append("ReferencePageName:").append(aRefPageName)
    .append(",").append("ReferencePropertyReference:").append(aRefReference)
    .append(",").append("NumLevelsFromRef:").append(aOffsetFromRefProp)
    .append(",").append("NumLevelsFromSrc:").append(aOffsetFromSourceProp)
    .append(",").append("IsRefTopLevelPage:").append(aIsReferringToTopLevelPage)
    .append(",").append("Keys:").append(aKeys);
    // The builder came from StringBuilderFactory.acquire, so it is turned into the result through
    // exchangeForString rather than toString.
    return StringBuilderFactory.exchangeForString(msg);
  }
}
