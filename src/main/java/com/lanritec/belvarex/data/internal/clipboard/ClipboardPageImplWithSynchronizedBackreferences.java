/*
 * Routes every back-reference read and write of this page through one lock taken on its top-level
 * page, so all pages under the same top-level page share a single monitor for this data. Each
 * override picks the lock object the same way, then defers to the ClipboardPageImpl behaviour
 * inside the synchronized block.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ClipboardPageImplWithSynchronizedBackreferences
 *
 * Clipboard page whose back-reference operations synchronize on the top-level page
 * (or on this page when it has no top-level page).
 */
public class ClipboardPageImplWithSynchronizedBackreferences extends ClipboardPageImpl
{
   private static final String VERSION = ModuleVersion.register ( "$Id$"  );


   ClipboardPageImplWithSynchronizedBackreferences()
   {
      super();
   }

   @Override
   public void handleBackReferences(PropertyReference.I aRefSoFar, List<ReferenceAndContext> aRunningList, ClipboardPage aParentPage, boolean aIsTargetProperty, String aElementSubscript)
   {
      // The result of getTopLevelPage is cast to ClipboardPageBase, so a top-level page of another
      // type throws ClassCastException; a null result passes the cast and falls back to locking
      // this page.
      ClipboardObject syncObject = (ClipboardPageBase) getTopLevelPage();
      if (syncObject == null)
      {
         syncObject = this;
      }
      synchronized (syncObject)
      {
         super.handleBackReferences(aRefSoFar, aRunningList, aParentPage, aIsTargetProperty, aElementSubscript);
      }
   }

   @Override
   public Set<ReferencePropertyLink.I> getBackReferenceInformation(boolean aReturnCopyOfBackRefs)
   {
      ClipboardObject syncObject = (ClipboardPageBase) getTopLevelPage();
      if (syncObject == null)
      {
         syncObject = this;
      }
      synchronized (syncObject)
      {
         return super.getBackReferenceInformation(aReturnCopyOfBackRefs);
      }
   }


   @Override
   public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs)
   {
      ClipboardObject syncObject = (ClipboardPageBase) getTopLevelPage();
      if (syncObject == null)
      {
         syncObject = this;
      }
      synchronized (syncObject)
      {
         return super.getValidBackReferences(aReturnCopyOfBackRefs);
      }
   }

   @Override
   void setBackReferenceInformation(Set<ReferencePropertyLink.I> aBackReferenceInformation)
   {
      ClipboardObject syncObject = (ClipboardPageBase) getTopLevelPage();
      if (syncObject == null)
      {
         syncObject = this;
      }
      synchronized (syncObject)
      {
         super.setBackReferenceInformation(aBackReferenceInformation);
      }
   }

   /**
    * Returns true when the link was already in the set and false when it was newly added; adding a
    * duplicate leaves the set unchanged.
    */
   @Override
   public boolean addBackLink(ReferencePropertyLink.I aBackLink)
   {
      boolean isBackLinkAlreadyPresent = false;
      ClipboardObject syncObject = (ClipboardPageBase) getTopLevelPage();
      if (syncObject == null)
      {
         syncObject = this;
      }
      synchronized (syncObject)
      {
         // The nested calls to the overridden getter and setter lock the same monitor again, which
         // Java allows because monitors are reentrant. The set is changed in place, so passing
         // false must yield the stored set rather than a copy.
         Set<ReferencePropertyLink.I> backRefInfo = getBackReferenceInformation(false);
         if (backRefInfo==null)
         {
            // A missing set is created and stored before the add, so the first link is kept and
            // later reads find it.
            backRefInfo = new HashSet<ReferencePropertyLink.I>();
            setBackReferenceInformation(backRefInfo);
         }
         if (backRefInfo.contains(aBackLink))
         {
            isBackLinkAlreadyPresent = true;
         }
         backRefInfo.add(aBackLink);
      }
      return isBackLinkAlreadyPresent;
   }


}
