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
    /**
     * All versions.
     */
    private static final String VERSION = ModuleVersion.register("$Id: ClipboardPageFactoryImpl.java 49612 2013-03-21 16:10:10Z JohnSmith $");

    private static final LogHelper oLog = new LogHelper(ClipboardPageFactoryImpl.class);

    /**
     * Constructing this singleton assigns both static pools, so they exist once the class is
     * initialized.
     */
    private static final ClipboardPageFactory gPageFactory = new ClipboardPageFactoryImpl();

    private static ClipboardPageImplFactory gClipboardPageImplFactory;

    private static SynchClipboardPageImplFactory gSynchClipboardPageImplFactory;

    /**
     * Implements a factory which acquires and releases ClipboardPageImpl objects.
     */
    public class ClipboardPageImplFactory extends AbstractObjectFactory
    {
        /**
         * Passed to the pooled factory as its size limit.
         */
        private static final int MAXSIZE = 20;

        ClipboardPageImpl acquire()
        {
            LegacyMetrics.incrementCounter();
            // Counts every acquisition, and newProduct counts again, so an acquisition that
            // creates a new object increments the counter twice.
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
            LegacyMetrics.incrementCounter();
            return new ClipboardPageImpl();
        }

        // Nothing to clear.
        @Override
        protected void clearObject(Object aPage)
        {
        }
    }

    /**
     * Implements a factory which acquires and releases SynchClipboardPageImpl objects.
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

        // Nothing to clear.
        @Override
        protected void clearObject(Object aPage)
        {
        }
    }

    ClipboardPageFactoryImpl()
    {
        gClipboardPageImplFactory = new ClipboardPageImplFactory();

        gSynchClipboardPageImplFactory = new SynchClipboardPageImplFactory();
    }

    /**
     * Acquires a new {@link ClipboardPage} instance.
     */
    public static ClipboardPage acquire()
    {
        return createClipboardPage(null, false);
    }

    public static ClipboardPage acquireAndAdopt(byte[] aStream)
    throws InvalidStreamError
    {
        return acquireAndAdopt(aStream, false);
    }

    public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt)
    throws InvalidStreamError
    {
        return acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, false);
    }

    public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, PageDirectory aPageDirectory, boolean forceCreateReduxPage)
    throws InvalidStreamError
    {
        ClipboardPageAPI page;

        // First try to determine if Redux (FG Blob) or Legacy Page
        // based on the stream being adopted.
        try
        {
            // The stream format decides the page kind unless the caller forces a Redux page.
            boolean isNewGenPage = StorageStreamCommon.isNewGenPage(aStream);

            // if we are forcing a redux page or if stream is a Redux stream
            if (forceCreateReduxPage || isNewGenPage)
            {
                page = createReduxPage();
                // On the Redux path the stream is adopted before dictionary lookup is disabled;
                // the legacy path below disables it first.
                page.adoptStreamForm(aStream, isNewGenPage);
                
                if (aDisableDictionaryDuringAdopt)
                {
                    page.setUseDictionaryLookup(false);
                }
            }
            else
            {
                // default to old page
                page = (ClipboardPageAPI) createClipboardPage(aPageDirectory, false);
                 // On the legacy path dictionary lookup is disabled before adoption so that the
                 // adoption itself skips it.
                 if (aDisableDictionaryDuringAdopt)
                {
                    page.setUseDictionaryLookup(false);
                }
                page.adoptStreamForm(aStream);
            }
        }
        catch (StacklessUnsupportedOperationException ex)
        {
            // If there isn't a Redux impl to fall back on then default to old page
            page = gClipboardPageImplFactory.acquire();
            page.adoptStreamForm(aStream);
        }

        return page;
    }

    /**
     * The storage stream version is ignored.
     *
     * @see ClipboardPageFactory#acquire(char)
     */
    public static ClipboardPage acquire(char aStorageStreamVersion)
    {
        // Both char overloads ignore their arguments and behave exactly like acquire().
        return createClipboardPage(null, false);
    }

    /**
     * The storage stream version and estimated property count are ignored.
     *
     * @see ClipboardPageFactory#acquire(char aStorageStreamVersion, int aNumProperties)
     */
    public static ClipboardPage acquire(char aStorageStreamVersion, int aEstimatedNumProperties)
    {
        return createClipboardPage(null, false);
    }

    /**
     * Returns a synchronized ClipboardPage. Thread-safe.
     *
     * @see ClipboardPageFactory#acquireSynchronized()
     */
    public static ClipboardPage acquireSynchronized()
    {
        ClipboardPageAPI page = gSynchClipboardPageImplFactory.acquire();
        return page;
    }

    /**
     * Returns a new page whose back references are synchronized.
     */
    public static ClipboardPage acquireClipboardPageWithSynchronizedBackreferences()
    {
        return new ClipboardPageImplWithSynchronizedBackreferences();
    }

    /**
     * Returns a synchronized ClipboardPage based on the aProspectiveParent's type. Thread-safe.
     *
     * @see ClipboardPageFactory#acquireSynchronized(ClipboardObject aProspectiveParent)
     */
    public static ClipboardPage acquireSynchronized(ClipboardObject aProspectiveParent)
    {
        // Only rejects unknown parent types; an accepted parent does not otherwise influence the
        // page that is returned.
        if( ! (aProspectiveParent instanceof ClipboardPageImpl) && ! (aProspectiveParent instanceof ClipboardPropertyImpl) )
            throw new UnsupportedOperationException("Unknown class");

        ClipboardPageAPI page = gSynchClipboardPageImplFactory.acquire();
        return page;
    }

    /**
     * Returns a ClipboardPage based on the aProspectiveParent's type. Note: In the case where
     * aProspectiveParent is synchronized or a PRNode, the page will also be synchronized.
     *
     * @see ClipboardPageFactory#acquire(ClipboardObject aProspectiveParent)
     */
    public static ClipboardPage acquire(ClipboardObject aProspectiveParent)
    {
        return acquire(aProspectiveParent, false);
    }

    /**
     * The flag for an empty page is accepted but never read, so acquireEmpty behaves exactly like
     * acquire.
     */
    private static ClipboardPage acquire(ClipboardObject aProspectiveParent, boolean aNeedEmptyPage)
    {
        ClipboardPageAPI page;

        // Synchronization wins over the page directory check, so a synchronized page directory
        // gets a synchronized legacy page.
        if( ( aProspectiveParent.isSynchronized() ) || (aProspectiveParent instanceof PRNode) )
            page = gSynchClipboardPageImplFactory.acquire();

        // if the prospectiveParent is a PD, let it decide which kind of page to create
        else if (aProspectiveParent instanceof PageDirectory)
        {
            page = (ClipboardPageAPI) createClipboardPage((PageDirectory) aProspectiveParent, false);
        }

        else page = gClipboardPageImplFactory.acquire();

        // Inherit read-only.
        if( (aProspectiveParent instanceof ClipboardProperty && ((ClipboardProperty)aProspectiveParent).isReadOnly()) ||
                (aProspectiveParent instanceof ClipboardPage && ((ClipboardPage)aProspectiveParent).isReadOnly()) )
            page.setIsReadOnly(true);

        // Inherit special java page/property marker.
        if( (aProspectiveParent instanceof ClipboardPropertyAPI && ((ClipboardPropertyAPI)aProspectiveParent).isSpecialJavaProperty()) ||
                (aProspectiveParent instanceof ClipboardPageAPI && ((ClipboardPageAPI)aProspectiveParent).isSpecialJavaPage()) )
        {
            page.setAsSpecialJavaPage(true, false);
        }

        return page;
    }

    /**
     * Returns a ClipboardPage based on the pageDirectory and forceLegacyPage
     * 
     * @param pageDirectory 
     * @param forceCreateLegacyPage 
     */
    public static ClipboardPage acquire(PageDirectory pageDirectory, boolean forceCreateLegacyPage)
    {
        return createClipboardPage(pageDirectory, forceCreateLegacyPage);
    }

    /**
     * Returns a ClipboardPage based on the pageDirectory and forceLegacyPage.
     * 
     * @param pageDirectory the page directory to consult, or null to use the current thread
     * @param forceCreateLegacyPage whether a legacy page is to be forced
     */
    
    private static ClipboardPage createClipboardPage(PageDirectory pageDirectory, boolean forceCreateLegacyPage) 
    {
        if (forceCreateLegacyPage)
        {
            return gClipboardPageImplFactory.acquire();
        }
        
        ClipboardPage page = null;
        // With no directory given and no thread bound, a legacy page is returned.
        PageDirectory pageDir = (pageDirectory != null) ? pageDirectory : ThreadContainer.get();
        
        // create a redux page if the page directory asks for one
        if (pageDir != null && pageDir.shouldCreateReduxPage())
        {
            page = createReduxPage();
        }
        // A Redux page is made only when the directory asks for one; in every other case a pooled
        // legacy page is returned.
        return (page != null) ? page : gClipboardPageImplFactory.acquire();
    }

    private static ClipboardPageAPI createReduxPage()
    {
        return (ClipboardPageAPI)LegacyPageAdapterFactoryHolder.instance.createPage(
        Feature.ANCESTORLINK, 
        Feature.MESSAGES, 
        Feature.LAZY_DICTIONARY,
        Feature.ERROR_REPORTING,
        Feature.AUTOCHAIN,
        Feature.DYNAMIC_FEATURE_ENABLER);
    }
    
    /** holder to avoid initialization in static initialization */

    private static class LegacyPageAdapterFactoryHolder
    {
            /**
             * Resolved lazily on first Redux page creation, so the factory class can initialize
             * before the modules are available.
             */
            private static final LegacyPageAdapterFactory instance = PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory();
    }


    /**
     * Returns a ClipboardPage based on the aProspectiveParent's type.
     *
     * @see #acquire(ClipboardObject)
     */
    static ClipboardPage acquireEmpty(ClipboardObject aProspectiveParent)
    {
        return acquire(aProspectiveParent, true);
    }

    public static class StaticHelper implements ClipboardPageFactory.StaticI
    {
        @Override
        public ClipboardPage acquire()
        {
            return ClipboardPageFactoryImpl.acquire();
        }

        @Override
        public ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, boolean aShareStream, PageDirectory aPageDirectory)
        throws InvalidStreamError
        {
            
            // The shared stream flag is dropped and Redux creation is never forced through this
            // entry point.
            return ClipboardPageFactoryImpl.acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, aPageDirectory, false);          
        }

        @Override
        public ClipboardPage acquire(char aStorageStreamVersion)
        {
            return ClipboardPageFactoryImpl.acquire(aStorageStreamVersion);
        }

        @Override
        public ClipboardPage acquire(char aStorageStreamVersion, int aEstimatedNumProperties)
        {
            return ClipboardPageFactoryImpl.acquire(aStorageStreamVersion, aEstimatedNumProperties);
        }

        @Override
        public ClipboardPage acquireSynchronized()
        {
            return ClipboardPageFactoryImpl.acquireSynchronized();
        }

        @Override
        public ClipboardPage acquireSynchronized(ClipboardObject aProspectiveParent)
        {
            return ClipboardPageFactoryImpl.acquireSynchronized(aProspectiveParent);
        }

        @Override
        public ClipboardPage acquire(ClipboardObject aProspectiveParent)
        {
            return ClipboardPageFactoryImpl.acquire(aProspectiveParent);
        }
        
        @Override
        public ClipboardPage acquire(PageDirectory pageDirectory, boolean forceCreateLegacyPage)
        {
            return ClipboardPageFactoryImpl.acquire(pageDirectory, forceCreateLegacyPage);
        }
        
        @Override
        public ClipboardPage acquireClipboardPageWithSynchronizedBackreferences()
        {
            return ClipboardPageFactoryImpl.acquireClipboardPageWithSynchronizedBackreferences();
        }
    }

}
