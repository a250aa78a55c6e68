/*
 * Builds clipboard pages, choosing among three kinds: a legacy ClipboardPageImpl from one pooled
 * factory, a synchronized page from a second pool, and a newer page made by the platform's
 * legacy-page adapter with a fixed feature set. Most entry points funnel into createClipboardPage.
 * It picks the adapter page when the given page directory asks for it, or the current thread's
 * directory when none is given, and otherwise falls back to the legacy pool. Both pools are static
 * and are created by the singleton built during class initialization, so every static method
 * depends on that instance existing first. StaticHelper exposes the same static methods through
 * the base factory's StaticI interface.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.data.internal.clipboard.metric.LegacyMetrics;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.modules.PRModulesProvider;

public class ClipboardPageFactoryImpl extends ClipboardPageFactory
{
   private static final String VERSION = ModuleVersion.register("$Id: ClipboardPageFactoryImpl.java 49612 2013-03-21 16:10:10Z devuser1 $");

   /**
    * Holder class, so the adapter factory is looked up from the modules provider only when
    * createReduxPage first touches instance; JVM class initialization runs that lookup once and
    * makes the result visible to all threads.
    */
   private static class LegacyPageAdapterFactoryHolder
   {
     private static final LegacyPageAdapterFactory instance = PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory();
   }

   private static final LogHelper oLog = new LogHelper(ClipboardPageFactoryImpl.class);

   /**
    * Creating the singleton here runs the constructor, which fills the two pool fields below.
    * Those fields have no initializers, so class initialization does not overwrite them
    * afterwards. Giving them an initializer such as null would wipe the pools, because static
    * initializers run in textual order.
    */
   private static final ClipboardPageFactory gPageFactory = new ClipboardPageFactoryImpl();

   private static ClipboardPageImplFactory gClipboardPageImplFactory;
   private static SynchClipboardPageImplFactory gSynchClipboardPageImplFactory;

   /**
    * The pool factories are inner, non-static classes, so they need this enclosing instance; each
    * new instance replaces the shared static pools.
    */
   ClipboardPageFactoryImpl() {
      gClipboardPageImplFactory = new ClipboardPageImplFactory();
      gSynchClipboardPageImplFactory = new SynchClipboardPageImplFactory();
   }

   public static ClipboardPage acquire(){
      return createClipboardPage(null, false);
   }

   public static ClipboardPage acquireAndAdopt(byte[] aStream) throws InvalidStreamError {
     return acquireAndAdopt(aStream, false);
   }
   public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt) throws InvalidStreamError
   {
      return acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, false);
   }

   /**
    * Chooses the page kind from the stream itself: a stream recognised as new-generation, or
    * forceCreateReduxPage, yields the adapter-made page. Anything else goes through
    * createClipboardPage with the given directory, which may still pick the adapter page or fall
    * back to a pooled legacy page.
    */
   public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, PageDirectory aPageDirectory, boolean forceCreateReduxPage) throws InvalidStreamError
   {
     ClipboardPageAPI page;
     try
     {
        boolean isNewGenPage = StorageStreamCommon.isNewGenPage(aStream);
        if (forceCreateReduxPage || isNewGenPage) {
            page = createReduxPage();
            // Here the dictionary flag is set only after adoption, while the legacy branch below
            // sets it before adopting; keep this difference in mind when moving either call.
            page.adoptStreamForm(aStream, isNewGenPage);
            if ( aDisableDictionaryDuringAdopt )
               page.setUseDictionaryLookup(false);
        }
        else
        {
           page = (ClipboardPageAPI) createClipboardPage(aPageDirectory, false);
           if ( aDisableDictionaryDuringAdopt )
              page.setUseDictionaryLookup(false);
           page.adoptStreamForm(aStream);
        }
     }
     catch (StacklessUnsupportedOperationException ex) {
        page = gClipboardPageImplFactory.acquire();
        page.adoptStreamForm(aStream);
     }
     return page;
   }

   public static ClipboardPage acquire(char aStorageStreamVersion){
      return createClipboardPage(null, false);
   }

   public static ClipboardPage acquire(char aStorageStreamVersion, int aEstimatedNumProperties)
   {
      return createClipboardPage(null, false);
   }

   /**
    * Draws from the synchronized pool without consulting any page directory.
    */
   public static ClipboardPage acquireSynchronized(){
      ClipboardPageAPI page =  gSynchClipboardPageImplFactory.acquire();
      return page;
   }

   public static ClipboardPage acquireClipboardPageWithSynchronizedBackreferences()
   {
      // Built directly with new, bypassing both pools and the directory check.
      return new ClipboardPageImplWithSynchronizedBackreferences();
   }

   /**
    * Acquires a synchronized page; only legacy page and property parents are accepted.
    */
   public static ClipboardPage acquireSynchronized(ClipboardObject aProspectiveParent) {
      // Subclasses of the two accepted types pass too; a null parent fails both instanceof tests
      // and so also throws.
      ClipboardPageAPI page ;
      if (aProspectiveParent instanceof ClipboardPageImpl ||
          aProspectiveParent instanceof ClipboardPropertyImpl) {
         page = gSynchClipboardPageImplFactory.acquire();
      }
      else {
         throw new UnsupportedOperationException("Unknown class");
      }
      return page;
   }

   public static ClipboardPage acquire(ClipboardObject aProspectiveParent)
   {
      return acquire(aProspectiveParent, false);
   }

   /**
    * The order of the checks matters: a synchronized parent or a PRNode gets a synchronized page
    * even if it is also a PageDirectory. Only other PageDirectory parents go through
    * createClipboardPage, and everything else gets a pooled legacy page. A null parent throws
    * NullPointerException at isSynchronized.
    */
   private static ClipboardPage acquire(ClipboardObject aProspectiveParent, boolean aNeedEmptyPage)
   {
      ClipboardPageAPI page;
      if (aProspectiveParent.isSynchronized() || aProspectiveParent instanceof PRNode) {
         page = gSynchClipboardPageImplFactory.acquire();
      }
      else if (aProspectiveParent instanceof PageDirectory) {
        page = (ClipboardPageAPI)createClipboardPage((PageDirectory)aProspectiveParent, false);
      } else {
         page = gClipboardPageImplFactory.acquire();
      }
      // The new page inherits read-only state from a read-only parent property or parent page.
      if (aProspectiveParent instanceof ClipboardProperty && ((ClipboardProperty)aProspectiveParent).isReadOnly() || aProspectiveParent instanceof ClipboardPage && ((ClipboardPage)aProspectiveParent).isReadOnly()) {
         page.setIsReadOnly(true);
      }
      // The special Java marking is copied the same way, from either a special parent property or
      // a special parent page.
      if (aProspectiveParent instanceof ClipboardPropertyAPI && ((ClipboardPropertyAPI)aProspectiveParent).isSpecialJavaProperty() || aProspectiveParent instanceof ClipboardPageAPI && ((ClipboardPageAPI)aProspectiveParent).isSpecialJavaPage()) {
         page.setAsSpecialJavaPage(true, false);
      }
      return page;
   }

   public static ClipboardPage acquire(PageDirectory pageDirectory, boolean forceCreateLegacyPage) {
     return createClipboardPage(pageDirectory, forceCreateLegacyPage);
   }

   /**
    * Worked case: acquire() passes null, so the current thread's directory is used. If
    * ThreadContainer.get() returns null, or its shouldCreateReduxPage() is false, the result is a
    * pooled legacy page; otherwise it is the adapter-made page. forceCreateLegacyPage skips the
    * directory check entirely.
    */
   private static ClipboardPage createClipboardPage(PageDirectory pageDirectory, boolean forceCreateLegacyPage) {
     if (forceCreateLegacyPage) {
       return gClipboardPageImplFactory.acquire();
     }
     ClipboardPage page = null;
     PageDirectory pageDir = (pageDirectory != null) ? pageDirectory : ThreadContainer.get();
     if  ((pageDir != null )&& pageDir.shouldCreateReduxPage()) {
       page = createReduxPage();
     }
     return page != null ? page : gClipboardPageImplFactory.acquire();
   }

   private static ClipboardPageAPI createReduxPage() {
     // Every page made here asks the adapter factory for the same six features; changing this list
     // changes every adapter page this class creates.
     Feature[] requiredFeatures = {Feature.ANCESTORLINK, Feature.MESSAGES, Feature.LAZY_DICTIONARY, Feature.ERROR_REPORTING, Feature.AUTOCHAIN, Feature.DYNAMIC_FEATURE_ENABLER};
     return (ClipboardPageAPI)LegacyPageAdapterFactoryHolder.instance.createPage(requiredFeatures);
   }
   /**
    * Forwards each StaticI call to the matching static method so the base factory can reach them
    * through the interface.
    */
   public static class StaticHelper implements ClipboardPageFactory.StaticI
   {
      public ClipboardPage acquire()
      {
         return ClipboardPageFactoryImpl.acquire();
      }

      public ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, boolean aShareStream, PageDirectory aPageDirectory) throws InvalidStreamError
      {
         // forceCreateReduxPage is always false here, so the adapter page comes only from a
         // new-generation stream or from the directory's preference.
         return ClipboardPageFactoryImpl.acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, aPageDirectory, false);
      }

      public ClipboardPage acquire(char aStorageStreamVersion)
      {
         return ClipboardPageFactoryImpl.acquire(aStorageStreamVersion);
      }

      public ClipboardPage acquire(char aStorageStreamVersion, int aEstimatedNumProperties)
      {
         return ClipboardPageFactoryImpl.acquire(aStorageStreamVersion, aEstimatedNumProperties);
      }

      public ClipboardPage acquireSynchronized()
      {
         return ClipboardPageFactoryImpl.acquireSynchronized();
      }

      public ClipboardPage acquireSynchronized(ClipboardObject aProspectiveParent)
      {
         return ClipboardPageFactoryImpl.acquireSynchronized(aProspectiveParent);
      }

      public ClipboardPage acquire(ClipboardObject aProspectiveParent)
      {
         return ClipboardPageFactoryImpl.acquire(aProspectiveParent);
      }

      public ClipboardPage acquire(PageDirectory pageDirectory, boolean forceCreateLegacyPage) {
        return ClipboardPageFactoryImpl.acquire(pageDirectory, forceCreateLegacyPage);
      }

      public ClipboardPage acquireClipboardPageWithSynchronizedBackreferences() {
         return ClipboardPageFactoryImpl.acquireClipboardPageWithSynchronizedBackreferences();
      }
   }

   static ClipboardPage acquireEmpty(ClipboardObject aProspectiveParent)
   {
      return acquire(aProspectiveParent, true);
   }

   /**
    * Pool of legacy pages, registered with the base factory under its name and MAXSIZE; acquire
    * counts each request in LegacyMetrics before taking an object from the base factory.
    */
   public class ClipboardPageImplFactory extends AbstractObjectFactory
   {
      private static final int MAXSIZE = 20;

      ClipboardPageImpl acquire()
      {
         LegacyMetrics.incrementCounter();
         return (ClipboardPageImpl) acquireObject();
      }

      void release(ClipboardPageImpl aPage)
      {
         releaseObject(aPage);
      }

      ClipboardPageImplFactory()
      {
         super("ClipboardPageImpl", MAXSIZE, null);
      }

      @Override
      protected Object newProduct()
      {
         // Also counted here, once for each page actually constructed.
         LegacyMetrics.incrementCounter();
         return new ClipboardPageImpl();
      }

      /**
       * Empty hook: pages passed here are left as they are.
       */
      @Override
      protected void clearObject(Object aPage) {}
   }

   /**
    * Same pattern as the legacy pool, but for synchronized pages, with its own name and counter
    * calls.
    */
   public class SynchClipboardPageImplFactory extends AbstractObjectFactory
   {
      private static final int MAXSIZE = 20;

      SynchClipboardPageImpl acquire()
      {
         LegacyMetrics.incrementCounter();
         return (SynchClipboardPageImpl) acquireObject();
      }

      void release(SynchClipboardPageImpl aPage)
      {
         releaseObject(aPage);
      }

      SynchClipboardPageImplFactory()
      {
         super("SynchClipboardPageImpl", MAXSIZE, null);
      }

      @Override
      protected Object newProduct()
      {
         LegacyMetrics.incrementCounter();
         return new SynchClipboardPageImpl();
      }

      @Override
      protected void clearObject(Object aPage) {}
   }
}
