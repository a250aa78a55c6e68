package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Records property pairs during a page copy and rebuilds their reference links once the copy is
 * done, forward references before back references.
 */
class AfterCopy_ReferencePropertyDuplicator implements ReferencePropertyDuplicator
{
   private static final String VERSION = ModuleVersion.register("$Id: AfterCopy_ReferencePropertyDuplicator.java 207693 2016-08-11 23:17:59Z jsmith $");

   private class PropertyCopyOperation
   {
      ClipboardPropertyImpl mNewProperty;
      ClipboardPropertyImpl   mOldProperty;


      PropertyCopyOperation(ClipboardPropertyImpl lhs, ClipboardPropertyImpl rhs){
         mNewProperty = lhs;
         mOldProperty = rhs;
      }
   }

   private enum REFERENCE_TYPE
   {
       NAMED,
       UNKNOWN
   }

   /**
    * Each operation pairs the new property with the old one it was copied from; both lists are
    * kept until clear is called.
    */
   private List<PropertyCopyOperation> forwardReferences = new ArrayList<PropertyCopyOperation>();
   private List<PropertyCopyOperation> backwardReferences = new ArrayList<PropertyCopyOperation>();

   /**
    * Transitional flag that switches back to the legacy approach of creating reference properties during page copy.
    */
   private static boolean gSwitchToOldRefPropSettings;

   private AfterCopy_ReferencePropertyDuplicator()
   {
   }

   static ReferencePropertyDuplicator create()
   {
      return new AfterCopy_ReferencePropertyDuplicator();
   }

   static{
      // Read once when the class loads and defaults to true; a settings change needs a restart to
      // take effect.
      gSwitchToOldRefPropSettings =
            PREngineProvider.getExec().getSettings()
            .getAsBoolean("referenceproperty/useLegacyRefPropCopy",true);
   }


   /**
    * Only old properties flagged as reference properties are queued; anything else returns false.
    */
   public boolean addForwardReference(ClipboardPropertyImpl aNewProp, ClipboardPropertyImpl  aOldProp)
   {
      if (aOldProp.isReferenceFlag())
      {
         if(ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled())
         {
            ReferencePropertyLink.oCopyOperationsLog.debug(
                  "reference property duplicator: capturing forward reference from ref "
               + aOldProp.getmReferenceInformation().getReferencePropertyReference()
               + " to src "+aOldProp.getmReferenceInformation().getSourcePropertyReference());
         }
         return forwardReferences.add(new PropertyCopyOperation(aNewProp, aOldProp));
      }
      return false;
   }

   public boolean addBackReference(ClipboardPropertyImpl  aNewProp, ClipboardPropertyImpl  aOldProp)
   {
      if(ReferencePropertyLink.oCopyOperationsLog.isDebugEnabled())
      {
         ReferencePropertyLink.oCopyOperationsLog.debug(
               "reference property duplicator: capturing backward references for src property "
               + aOldProp.getReference());
      }
      return backwardReferences.add(new PropertyCopyOperation(aNewProp, aOldProp));
   }

   public void clear()
   {
      forwardReferences.clear();
      backwardReferences.clear();
   }

   /**
    * Forward links are rebuilt first so the back reference pass can resolve the new forward
    * references of target properties.
    */
   public void execute(){
      handleForwardReferences();
      handleBackwardReferences();
   }

   private void handleBackwardReferences()
   {
      for (int i = 0; i < backwardReferences.size(); i++)
      {
         PropertyCopyOperation copyOp = backwardReferences.get(i);
         handleOnebackwardReference(copyOp);
      }
   }

   /**
    * Re-creates, for the new property, the first back reference of the old property that is linked via a
    * common parent and whose resolved reference property points back to the new property.
    * @param copyOp
    */
   private void handleOnebackwardReference(PropertyCopyOperation copyOp)
   {

      Set<ReferencePropertyLink.I> backRefsCopy =
         copyOp.mOldProperty.getValidBackReferences(true);

      Iterator<ReferencePropertyLink.I> backRefsCopyIter = backRefsCopy.iterator();
      // Stops at the first matching link, so at most one back link is re-created per operation.
      while(backRefsCopyIter.hasNext())
      {
         ReferencePropertyLink.I refLink = backRefsCopyIter.next();

         if (!((ReferencePropertyLinkBase) refLink).isLinkedViaCommonParent())
         {
            continue;
         }
         ClipboardPropertyAPI  resolvedTargetProp =
            (ClipboardPropertyAPI)refLink.getReferenceProperty(copyOp.mNewProperty);
         if(resolvedTargetProp != null)
         {
            if(resolvedTargetProp.getForwardReference()!=null)
            {
               ClipboardObject resolvedOriginatingProperty =
                  resolvedTargetProp.getForwardReference().
                     getSource(resolvedTargetProp, true, true);
               if (resolvedOriginatingProperty == copyOp.mNewProperty)
               {
                  ReferencePropertyLink.I newLink = ReferencePropertyLinkBuilder.copy(refLink, resolvedTargetProp);
                  ((ReferencePropertyLinkBase)newLink).addBacklink(resolvedTargetProp, copyOp.mNewProperty);
                  break;
               }
            }
         }
      }
   }

   private void handleForwardReferences()
   {
      for (int i = 0; i < forwardReferences.size(); i++)
      {
         PropertyCopyOperation copyOp = forwardReferences.get(i);
         handleOneForwardReference(copyOp);
      }
   }

   /**
    * <pre>
    * If the path back to the source property which this reference property
    * refers to is the same, then the ref property contents are copied directly.
    *
    * But if the path to the target property has changed, we end up creating
    * a named page reference or a reference to an unknown page.
    * </pre>
    * @param copyOp
    */
   private void handleOneForwardReference (PropertyCopyOperation copyOp)
   {
      if (copyOp.mOldProperty == null)
      {
         return;
      }
      // Without a thread, or with auto-populate disabled, the old property is read directly so its
      // source is loaded before the link is used.
      PRThread thread = ThreadContainer.get();
      //we'd need to get the contents across since we want to make sure that the source on the copy gets set correctly
      if (thread == null || thread.getDisableAutoPopulate())
      {
         copyOp.mOldProperty.getThis(false, true, false);
      }
      ReferencePropertyLinkBase oldLink = (ReferencePropertyLinkBase) copyOp.mOldProperty.getForwardReference();
      if (oldLink == null)
      {
         String message = "A Problem occured when copying forward reference for property : "
                + copyOp.mOldProperty.getAbsoluteReference()
                + "The reference was broken when trying to get the source property after page copy.";
         ReferencePropertyLink.oCopyOperationsLog.error(message);
         return;
      }
      // A source level of -3 marks a link that has to be re-initialized against its resolved
      // source before it can be classified.
      if(-3 == oldLink.getNumLevelsFromSourcePropToParent())
      {
         ClipboardObject  source = oldLink.getSource(copyOp.mOldProperty, false, true);
         if(source == null || source==copyOp.mOldProperty)
         {
            //The source can't be resolved, so the old link is copied unchanged.
            if(copyOp.mNewProperty != null){
               copyOp.mNewProperty.setmReferenceInformation(ReferencePropertyLinkBuilder.copy(oldLink));
            }
            return;
         }
         //Re-initialize the old link against the resolved source before copying it.
            oldLink.initialize(copyOp.mOldProperty,
                               source,
                               oldLink.getKeysForSourcePage(),
                               oldLink.getKeysForReferencePage(),
                               true, false);
      }
      // Only common parent links and named page links (reference level -2) are rebuilt; any other
      // shape is logged and the new property gets no link.
      if (oldLink.isLinkedViaCommonParent())
      {
         handleLinkedViaCommonParentScenario(copyOp, oldLink);
      }
      else if (oldLink.getNumLevelsFromRefPropToParent() == -2)
      {
         handleNamedPageScenario(copyOp, oldLink);
      }
      else
      {
         String message = String.format("Invalid forward reference found on property '%s'\n%s",
               copyOp.mOldProperty.getName(), oldLink.toString());
         ReferencePropertyLink.oCopyOperationsLog.warn(message);
      }
   }

   /**
    * Handles a forward reference linked via a common parent. If the path to the new property relative to the
    * common parent matches the old path, the link is copied as it is; otherwise, when the legacy setting is on,
    * an unknown page reference (intra page copy) or a named page reference is created.
    *
    * @param copyOp
    * @param oldLink
    */
   private void handleLinkedViaCommonParentScenario(PropertyCopyOperation copyOp,
                                                    ReferencePropertyLink.I oldLink)
   {
      PropertyReferenceImpl oldPathToTarget =
         PropertyReferencePoolImpl.get( oldLink.getReferencePropertyReference());
      ClipboardPropertyImpl  newTargetProp = copyOp.mNewProperty;
      ClipboardPage  commonParent;
      commonParent = ((ReferencePropertyLinkBase) oldLink).getCommonParentPage(copyOp.mNewProperty, false);
      // A null common parent never counts as a match.
      if( isNewPathToTargetSameAsOldPathRelativeToCommonParent(oldPathToTarget, newTargetProp, commonParent))
      {
            //if the paths relative to the common parent match, we should just copy the information as it is
            copyAsItIs(newTargetProp, oldLink, commonParent);
      }
      else if (gSwitchToOldRefPropSettings)
      {
         if(isIntraPageCopy(copyOp)){
            setReferenceAs(copyOp, REFERENCE_TYPE.UNKNOWN);
         }else{
            setReferenceAs(copyOp, REFERENCE_TYPE.NAMED);
         }
      }
   }


   private boolean isNewPathToTargetSameAsOldPathRelativeToCommonParent(PropertyReferenceImpl oldRef,
                                                                        ClipboardPropertyImpl newProp,
                                                                        ClipboardPage aCommonParent)
   {
      return aCommonParent != null && oldRef.matches(newProp, aCommonParent);
   }



   /**
    * Handles a forward reference to a named page. If the top level page of the old source differs from the
    * top level page of the new property, a named page reference is created; otherwise a reference to an
    * unknown page.
    *
    * @param copyOp
    * @param oldLink
    */
   private void handleNamedPageScenario(PropertyCopyOperation copyOp, ReferencePropertyLink.I oldLink)
   {
      ClipboardPage  topLevelPageForNewTargetProp = copyOp.mNewProperty.getTopLevelPage();
      ClipboardObject oldSourceObject = oldLink.getSource(copyOp.mOldProperty, false, true);
      ClipboardPage  topLevelPageForOldSourceProp =
         (oldSourceObject == null) ? null : oldSourceObject.getTopLevelPage();
      if( topLevelPageForOldSourceProp != topLevelPageForNewTargetProp)
      {
         //attempt a named page reference
         setReferenceAs(copyOp, REFERENCE_TYPE.NAMED);
      }
      else
      {
         // create a reference to an unknown page and an unknown property
         setReferenceAs(copyOp, REFERENCE_TYPE.UNKNOWN);
      }
   }

   private void setReferenceAs(PropertyCopyOperation copyOp, REFERENCE_TYPE as)
   {
      ReferencePropertyLink.I oldLink = copyOp.mOldProperty.getForwardReference();
      ReferencePropertyLink.I newRef = null;
      ClipboardPropertyImpl  newProp =  copyOp.mNewProperty;

      ParameterPage aParams =  null;

      if(oldLink.getKeysForSourcePage()!=null)
      {
         aParams =  new ParameterPage();
         aParams.putAll(oldLink.getKeysForSourcePage());
      }

      ClipboardObject  sourceObject =  oldLink.getSource(copyOp.mOldProperty, false, true);

      // A source that is a whole page always produces a named reference, whatever type the caller
      // asked for.
      if(sourceObject instanceof ClipboardPage)
      {
         as =  REFERENCE_TYPE.NAMED;
      }

      switch(as)
      {
         case NAMED:
            newRef = getNewNamedRef(copyOp, aParams, oldLink.getKeysForReferencePage());
            break;
         case UNKNOWN:
            newRef = ReferencePropertyLinkBuilder.createLinkToClipboardProperty(
               null,
               copyOp.mNewProperty,
               oldLink.getSourceProperty(copyOp.mOldProperty, false, false),
               false,
               true,
               aParams
            );
            break;
      }

      if(newRef!=null)
      {
         newProp.setmReferenceInformation(newRef);
      }
   }


   private ReferencePropertyLink.I getNewNamedRef(PropertyCopyOperation copyOp,
                                       ParameterPage aParams,
                                       StringMap aKeysForReferencePage)
   {
      ReferencePropertyLink.I newRef = null;
      ReferencePropertyLink.I oldLink =  copyOp.mOldProperty.getForwardReference();
      ClipboardPropertyImpl  newProp = copyOp.mNewProperty;
      ClipboardPageAPI newTopLevelPage =
         (ClipboardPageAPI)newProp.getTopLevelPage();

      // Without a top level page for the new property no named reference can be built, and null is
      // returned so the property is left unchanged.
      if(newTopLevelPage!=null)
      {
         ClipboardPageAPI  oldSourcePage=null;

         ClipboardPropertyAPI sourceOfOld = null;
         if (oldLink.isReferringATopLevelPage())
         {
            ClipboardObject oldSource = (oldLink.getSource(copyOp.mOldProperty, false, true));
            // A source that resolves to the old property itself counts as unresolved.
            if (oldSource != copyOp.mOldProperty)
            {
               oldSourcePage = (ClipboardPageAPI)oldSource;
            }
         }
         else
         {
            sourceOfOld = (ClipboardPropertyAPI)oldLink.getSourceProperty(copyOp.mOldProperty, false, true);
            if (sourceOfOld != null && sourceOfOld != copyOp.mOldProperty)
            {
               oldSourcePage = (ClipboardPageAPI)sourceOfOld.getTopLevelPage();
            }
         }
         IPRThread thread = (IPRThread)copyOp.mOldProperty.getThread();
         if (oldSourcePage != null)
         {
            // Both level values are -2, the same marker handleOneForwardReference routes to
            // handleNamedPageScenario.
            newRef =
               ReferencePropertyLinkBuilder.createInstanceFromStreamData(
                  oldSourcePage.getName(),
                  (sourceOfOld == null) ? null : sourceOfOld.getReference(oldSourcePage),
                  newTopLevelPage.getName(),
                  newProp.getReference(newTopLevelPage),
                  -2,
                  -2,
                  aParams,
                  aKeysForReferencePage,
                  oldLink.isReferringATopLevelPage()
               );
         }
         //The old source page couldn't be resolved; for auto-populate sources keep the old source page name and reference.
         else if (oldLink.isThisNewGenAutoPopulateLink() || oldLink.isSourceOnAnAP(copyOp.mOldProperty, thread))
         {
            newRef =
                  ReferencePropertyLinkBuilder.createInstanceFromStreamData
                  (
                      oldLink.getSourcePageName(),
                      oldLink.getSourcePropertyReference(),
                      newTopLevelPage.getName(),
                      newProp.getReference(newTopLevelPage),
                      -2,
                      -2,
                      aParams,
                      aKeysForReferencePage,
                      oldLink.isReferringATopLevelPage()
                  );
         }
      }
      return newRef;
   }



   /**
    * Copies the link as it is when the path from the reference to the common parent hasn't changed.
    * @param newProp
    * @param oldLink
    * @param aCommonParent
    */
   private void copyAsItIs(ClipboardPropertyImpl newProp, ReferencePropertyLink.I oldLink, ClipboardPage aCommonParent)
   {
      String sourcePageName = oldLink.getSourcePageName();
      // The source page name from the old link is always replaced by one of two markers, chosen by
      // whether the common parent is itself a top level page.
      if( aCommonParent.getTopLevelPage() ==  aCommonParent )
      {
         sourcePageName = "pzLinkedViaTopLevelPage";
      }
      else
      {
         sourcePageName = "pzLinkedViaCommonParent";
      }


      ReferencePropertyLink.I newLink = ReferencePropertyLinkBuilder
                .createInstanceFromStreamData( sourcePageName,
                                               oldLink.getSourcePropertyReference(),
                                               oldLink.getReferencePageName(),
                                               oldLink.getReferencePropertyReference(),
                                               oldLink.getNumLevelsFromRefPropToParent(),
                                               oldLink.getNumLevelsFromSourcePropToParent(),
                                               oldLink.getKeysForSourcePage(),
                                               oldLink.getKeysForReferencePage(),
                                               oldLink.isReferringATopLevelPage()
                                              );
      // The weak reference is copied over before the new link is set on the property.
      ReferencePropertyLinkBuilder.copyWeakRef(newProp, oldLink, newLink);
      newProp.setmReferenceInformation(newLink);
   }

   /**
    * Intra page copy means the old and new properties share the same top level page.
    */
   private boolean isIntraPageCopy (PropertyCopyOperation copyOp){
      //Can safely use the getTopLevel API here because the property copy is done

      return copyOp.mOldProperty.getTopLevelPage() == copyOp.mNewProperty.getTopLevelPage();
   }
}
