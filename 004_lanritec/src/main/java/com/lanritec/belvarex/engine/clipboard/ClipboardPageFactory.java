package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRNode;

public class ClipboardPageFactory implements IRegisteredInstance
{
    // ***
    // Constants
    // ***

    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ClipboardPageFactory.java,v 1.31 2006/09/11 13:19:47 devone Exp $");

    // cached class for the logger, loaded lazily by name
    static Class pageFactoryClass;

    /**
     * The logger's class is resolved by name and cached in pageFactoryClass, so a missing class
     * surfaces as NoClassDefFoundError through loadClassByName.
     */
    private static final LogHelper oLog = new LogHelper(pageFactoryClass == null ? (pageFactoryClass = loadClassByName("com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory")) : pageFactoryClass);

    // Default for whether new pages use the stream page implementation
    public static final boolean USE_51_PAGES_DEFAULT = false;

    // ***
    // Disallow construction. Only 1 per JVM
    // ***

    private static ClipboardPageFactory gPageFactory = new ClipboardPageFactory();

    // ***
    // static prespawnable objects
    // ***

    private static ClipboardPageImplFactory          gClipboardPageImplFactory;
    private static StreamPageImplFactory             gStreamPageImplFactory;
    private static SynchClipboardPageImplFactory     gSynchClipboardPageImplFactory;
    private static SynchStreamPageImplFactory        gSynchStreamPageImplFactory;
    
    static boolean gUseStreamPageAsDefault;
    
    //Instance counters for StreamPageImpl
    //protected by gStreamPageImplFactory lock below
    static int gStreamPageInstancesConstructed = 0;
    static int gStreamPageInstancesRemoved = 0;
    
    static void incrementStreamPageInstancesConstructed() {
      // Locks on the current stream pool object, so this throws NullPointerException after
      // pzRemoveSelf has nulled the pool, and a pzInitializeSelf in between moves the lock to a
      // new object.
      synchronized (gStreamPageImplFactory) {
        ++gStreamPageInstancesConstructed;
      }
    }
    
    static void incrementStreamPageInstancesRemoved() {
      synchronized (gStreamPageImplFactory) {
        ++gStreamPageInstancesRemoved;
      }
    }
    
    /**
        Re-creates the singleton factory and its pools.
    **/
    
    public static void pzInitializeSelf()  
    {
        // Replacing the singleton rebuilds all four pools and re-registers for shutdown; pages
        // taken from the old pools are not tracked by the new ones.
        gPageFactory = new ClipboardPageFactory();
    }
    
    public static boolean useStreamPageAsDefault()
    {
      return gUseStreamPageAsDefault;
    }

    /**
        Creates the page pools and registers the factory for shutdown.
    **/
    ClipboardPageFactory()
    {
        // Every pool is assigned here before the flag is read, so the acquire methods may
        // dereference any of them once construction finishes.
        gClipboardPageImplFactory          = new ClipboardPageImplFactory(this);
        gStreamPageImplFactory             = new StreamPageImplFactory(this);
        gSynchClipboardPageImplFactory     = new SynchClipboardPageImplFactory(this);
        gSynchStreamPageImplFactory        = new SynchStreamPageImplFactory(this);

        // take the default setting about Stream pages from the constant
        gUseStreamPageAsDefault            = USE_51_PAGES_DEFAULT;
        if (gUseStreamPageAsDefault) {
            oLog.info("Using 05-01 ClipboardPage implementation where applicable.");
        }
        else {
            oLog.info("Not using 05-01 ClipboardPage implementation.");
        }

        // Registration makes the shutdown registry hold this instance, which is how pzRemoveSelf
        // is reached later.
        ShutdownHandlerRegistry.registerSingleton(this);
        return;
    }

    public void pzShutdown() {
    }

    /**
        Drops the pools and the singleton factory.
    **/
    public void pzRemoveSelf()
    {
        // After this every static acquire and both counter methods throw NullPointerException
        // until pzInitializeSelf runs again.
        gClipboardPageImplFactory       = null;
        gStreamPageImplFactory          = null;
        gSynchClipboardPageImplFactory  = null;
        gSynchStreamPageImplFactory     = null;
        gPageFactory                    = null;

        return;
    }

    public static ClipboardPage acquire()
    {
        // Only the stream-page flag decides the pool here; nothing about a parent or a stream is
        // consulted.
        if (gUseStreamPageAsDefault)
            return gStreamPageImplFactory.acquire();
        else
            return gClipboardPageImplFactory.acquire();
    }

    
    /**
        This method does a lookahead at a byte[] stream, figures out if it's going to be a ClipboardPage or a StreamPage,
        and then takes a page from the appropriate pool, and adopts the stream into it.        
    **/
    public static ClipboardPage acquireAndAdopt(byte[] aStream) throws InvalidStreamError
    {
        // this method signature allows the caller in the common case to not worry about the aDisableDictionaryDuringAdopt
        return acquireAndAdopt(aStream, false);
    }

    
    /**
        This method does a lookahead at a byte[] stream, figures out if it's going to be a ClipboardPage or a StreamPage,
        and then takes a page from the appropriate pool, and adopts the stream into it.        
    **/

    public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt) throws InvalidStreamError
    {
        // this method signature allows the caller in the common case to not worry about sharing the stream
        return acquireAndAdopt(aStream, aDisableDictionaryDuringAdopt, false);
    }

    
    /**
        This method does a lookahead at a byte[] stream, figures out if it's going to be a ClipboardPage or a StreamPage,
        and then takes a page from the appropriate pool, and adopts the stream into it.        
    **/

    public static ClipboardPage acquireAndAdopt(byte[] aStream, boolean aDisableDictionaryDuringAdopt, boolean aShareStream) throws InvalidStreamError
    {
        ClipboardPageBase page;

        // The stream is inflated and its version read only when stream pages are the default;
        // otherwise it reaches adoptStreamForm exactly as passed in.
        if (gUseStreamPageAsDefault)
        {
            // inflate the aStream if needed
        aStream = StorageStreamCommon.inflateStream(aStream,false,null);
        // Only version '6' selects a stream page here, while acquire(char) also accepts 'D'; the
        // version is read after inflation so the lookahead sees the uncompressed header.
        char version = StorageStreamCommon.getStreamVersion(aStream);
        
        // a StreamPageImpl stream?
        if (version == '6')
            page = gStreamPageImplFactory.acquire();
        else
            page = gClipboardPageImplFactory.acquire();
        }
        else
            page = gClipboardPageImplFactory.acquire();
            
        // Dictionary lookup is turned off before adoption so it is already in effect while the
        // stream is read in.
        if (aDisableDictionaryDuringAdopt)
            page.setUseDictionaryLookup(false);
            
        // Sharing applies only when the page is a StreamPageImpl; a ClipboardPageImpl always takes
        // the single-argument adopt, so aShareStream is ignored for it.
        if (aShareStream && page instanceof StreamPageImpl)
            // aStream may *not* be reused by the caller. It is 'consumed' by the page
            ((StreamPageImpl)page).adoptStreamForm(aStream, true);
        else
            page.adoptStreamForm(aStream);

        return page;
    }


    public static ClipboardPage acquire(char aStorageStreamVersion)
    {
        if (gUseStreamPageAsDefault)
        {
          // Both '6' and 'D' map to a stream page, but only while stream pages are the default;
          // with the flag off the version has no effect.
          if (aStorageStreamVersion == '6' || aStorageStreamVersion == 'D')
              return gStreamPageImplFactory.acquire();
          else
              return gClipboardPageImplFactory.acquire();
        }
        else
          return gClipboardPageImplFactory.acquire();
    }

    public static ClipboardPage acquire(char aStorageStreamVersion, int aEstimatedNumProperties)
    {
        if (gUseStreamPageAsDefault)
        {
          // The estimate bypasses the pool: a new StreamPageImpl is built with that size hint,
          // while the non-stream branch ignores the estimate.
          if (aStorageStreamVersion == '6' || aStorageStreamVersion == 'D')
              return gStreamPageImplFactory.acquireForEstimatedNumProperties(aEstimatedNumProperties);
          else
              return gClipboardPageImplFactory.acquire();
        }
        else
          return gClipboardPageImplFactory.acquire();
    }

    public static ClipboardPage acquireSynchronized()
    {
        ClipboardPageAPI page;

        if (gUseStreamPageAsDefault)
            page = gSynchStreamPageImplFactory.acquire();
        else
            page = gSynchClipboardPageImplFactory.acquire();

        return page;
    }

    public static ClipboardPage acquireSynchronized(ClipboardObject aProspectiveParent)
    {
        ClipboardPageAPI page;
    // The choice here depends only on the parent's concrete type, not on the default flag: any
    // parent that is not a ClipboardPageImpl or ClipboardPropertyImpl, including null, gets a
    // synchronized stream page.
    if (aProspectiveParent instanceof ClipboardPageImpl || aProspectiveParent instanceof ClipboardPropertyImpl)
    {
      page = gSynchClipboardPageImplFactory.acquire();
    }
    else
    {
      page = gSynchStreamPageImplFactory.acquire();
    }

        return page;
    }

  /**
   * Acquires clipboard page for use as a parent of given ClipboardObject
   *
   * @return ClipboardPage instance
   * @see #acquireEmpty
   */
    public static ClipboardPage acquire(ClipboardObject aProspectiveParent)
    {
    return acquire(aProspectiveParent, false);
    }

    private static ClipboardPage acquire(ClipboardObject aProspectiveParent, boolean aNeedEmptyPage)
    {
        ClipboardPageAPI page;

      // A PRNode parent always gets a synchronized page even if it reports itself unsynchronized;
      // a null parent throws NullPointerException here.
      final boolean isSynchronized = aProspectiveParent.isSynchronized() || aProspectiveParent instanceof PRNode;

        if (isSynchronized)
        {
      // A synchronized child keeps its parent's implementation family, so clipboard and stream
      // objects are not mixed under one parent; only an unrelated parent type falls back to the
      // default flag.
      if (aProspectiveParent instanceof ClipboardPageImpl || aProspectiveParent instanceof ClipboardPropertyImpl)
      {
    page = gSynchClipboardPageImplFactory.acquire();
      }
      else
      {
        if (aProspectiveParent instanceof StreamPageImpl || aProspectiveParent instanceof StreamPropertyImpl)
        {
          // An empty page is a new unpooled instance built with the true flag, while acquire draws
          // from the pool.
          if (aNeedEmptyPage)
            page = gSynchStreamPageImplFactory.acquireEmpty();
          else
            page = gSynchStreamPageImplFactory.acquire();
        }
        else if (gUseStreamPageAsDefault)
                {
                    if (aNeedEmptyPage)
                        page = gSynchStreamPageImplFactory.acquireEmpty();
                    else
          page = gSynchStreamPageImplFactory.acquire();
                }
                else
                {
          page = gSynchClipboardPageImplFactory.acquire();
                }
      }
        }
        else if (aProspectiveParent instanceof ClipboardPageImpl || aProspectiveParent instanceof ClipboardPropertyImpl)
        {
            page = gClipboardPageImplFactory.acquire();
        }
        else if (aProspectiveParent instanceof StreamPageImpl || aProspectiveParent instanceof StreamPropertyImpl)
        {
            if (aNeedEmptyPage)
                page = gStreamPageImplFactory.acquireEmpty();
            else
                page = gStreamPageImplFactory.acquire();
        }
        else if (gUseStreamPageAsDefault)
        {
            if (aNeedEmptyPage)
                page = gStreamPageImplFactory.acquireEmpty();
            else
                page = gStreamPageImplFactory.acquire();
        }
        else
        {
        page = gClipboardPageImplFactory.acquire();
    }

        // set the read-only flag if either the property or its parent
    // is read-only, since a read-only parent page can cause the page to return a readonly property, 
    // even if the property itself was not explicitly marked readonly.
    if ((aProspectiveParent instanceof ClipboardProperty && ((ClipboardProperty)aProspectiveParent).isReadOnly())
          || (aProspectiveParent instanceof ClipboardPage && ((ClipboardPage)aProspectiveParent).isReadOnly()))
        {
            // The read-only flag is inherited because a read-only parent can make reads through it
            // return read-only values even when the property was not marked so.
            page.setIsReadOnly(true);
        }

        return page;
    }

    /**
     * {@link #acquire(ClipboardObject)} equivalent method which takes an empty
     * page wherever a stream page is acquired.
     *
     * @return ClipboardPage instance
     * @see #acquire
     */
    static ClipboardPage acquireEmpty(ClipboardObject aProspectiveParent)
    {
        // Differs from acquire(ClipboardObject) only where a stream page is chosen; clipboard-page
        // branches return a pooled page either way.
        return acquire(aProspectiveParent, true);
    }
  
  /**
   * Loads a class by name, reporting a missing class as NoClassDefFoundError.
   */
  static Class loadClassByName(String aClassName)
  {
    try
    {
      return Class.forName(aClassName);
    }
    catch (ClassNotFoundException aException)
    {
      // The checked ClassNotFoundException becomes an Error so it can escape the static
      // initializer that calls this method.
      throw new NoClassDefFoundError(aException.getMessage());
    }
  }
  
    public static class SynchStreamPageImplFactory extends AbstractObjectFactory
    {
        /**
         * Passed to the pool base class as its size limit; the same value of 20 is used by every
         * pool in this file.
         */
        private static final int MAXSIZE = 20;

        SynchStreamPageImpl acquire()
        {
            return (SynchStreamPageImpl)acquireObject();
        }

        SynchStreamPageImpl acquireEmpty()
        {
            // Built directly with the empty flag rather than drawn from the pool.
            return new SynchStreamPageImpl(true);
        }

        void release(SynchStreamPageImpl aPage)
        {
            releaseObject(aPage);
        }

        SynchStreamPageImplFactory(ClipboardPageFactory owner) {   super("SynchStreamPageImpl", MAXSIZE, null);    }

        @Override
        protected Object newProduct() 
        {
            return new SynchStreamPageImpl();

        }

        @Override
        protected void clearObject(Object aPage)
        {
        }
    }
    
    public static class SynchClipboardPageImplFactory extends AbstractObjectFactory
    {
        private static final int MAXSIZE = 20;

        SynchClipboardPageImpl acquire()
        {
            return (SynchClipboardPageImpl)acquireObject();
        }

        void release(SynchClipboardPageImpl aPage)
        {
            releaseObject(aPage);
        }

        SynchClipboardPageImplFactory(ClipboardPageFactory owner) { super("SynchClipboardPageImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct()
        {
            return new SynchClipboardPageImpl();
        }

        @Override
        protected void clearObject(Object aPage)
        {
        }
    }

    public static class StreamPageImplFactory extends AbstractObjectFactory
    {
        private static final int MAXSIZE = 20;

        StreamPageImpl acquire()
        {
            return (StreamPageImpl)acquireObject();
        }

        StreamPageImpl acquireEmpty()
        {
            return new StreamPageImpl(true);
        }
        
        StreamPageImpl acquireForEstimatedNumProperties(int aEstimatedNumProperties)
        {
          // Always a new instance sized by the estimate; such pages never come from the pool,
          // though release can still return them to it.
          return new StreamPageImpl(aEstimatedNumProperties);
        }

        void release(StreamPageImpl aPage)
        {
            releaseObject(aPage);
        }

        StreamPageImplFactory(ClipboardPageFactory owner) { super("StreamPageImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct() 
        {
            return new StreamPageImpl();
        }

        @Override
        protected void clearObject(Object aPage)
        {
        }

        //Adds the StreamPageImpl instance counters to the pool report
        public String report() {
          // The counters are read here without taking the lock that guards their increments.
          StringBuffer buff = StringBufferFactory.acquire(2048);
          buff.append(super.report());
          buff.append("Num StreamPageImpl constructed: ")
              .append(ClipboardPageFactory.gStreamPageInstancesConstructed)
              .append('\n');
          buff.append("Num StreamPageImpl removed: ")
              .append(ClipboardPageFactory.gStreamPageInstancesRemoved)
              .append('\n');
          
          return StringBufferFactory.exchangeForString(buff);
        }

    }



    public static class ClipboardPageImplFactory extends AbstractObjectFactory
    {
        private static final int MAXSIZE = 20;

        ClipboardPageImpl acquire()
        {
            return (ClipboardPageImpl)acquireObject();
        }

        void release(ClipboardPageImpl aPage)
        {
            releaseObject(aPage);
        }

        ClipboardPageImplFactory(ClipboardPageFactory owner) { super("ClipboardPageImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct() 
        {
            return new ClipboardPageImpl();
        }

        @Override
        protected void clearObject(Object aPage)
        {
        }
    }
}
