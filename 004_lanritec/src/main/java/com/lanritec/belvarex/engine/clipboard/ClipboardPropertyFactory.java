/*
 * Hands out clipboard property objects of four concrete kinds, choosing by whether the prospective
 * parent is synchronized and whether it is a stream page or stream property, and takes them back
 * through release. A single instance is built when the class initializes; its constructor fills
 * the four static pool fields and registers that instance with ShutdownHandlerRegistry.
 * pzRemoveSelf nulls every pool, after which acquire and release fail with NullPointerException
 * until pzInitializeSelf builds a fresh instance. The static acquire methods read those pools, so
 * initialization must finish before any property is requested.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public class ClipboardPropertyFactory implements IRegisteredInstance
{
    // ***
    // Constants
    // ***

    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyFactory.java,v 1.13 2006/09/11 13:19:47 devone Exp $");

    // ***
    // Disallow construction. Only 1 per JVM
    // ***

    private static ClipboardPropertyFactory gPropertyFactory = new ClipboardPropertyFactory();

    // ***
    // static prespawnable objects
    // ***

    private static ClipboardPropertyImplFactory       gClipboardPropertyImplFactory;
    /**
     * These pool fields have no initializers, so the values set by the constructor are not
     * overwritten when class initialization reaches these declarations. The constructor runs from
     * the earlier gPropertyFactory initializer.
     */
    private static StreamPropertyImplFactory          gStreamPropertyImplFactory;
    private static SynchClipboardPropertyImplFactory  gSynchClipboardPropertyImplFactory;
    private static SynchStreamPropertyImplFactory     gSynchStreamPropertyImplFactory;

    /**
        Re-creates the singleton factory and its pools.
    **/
    
    public static void pzInitializeSelf()     
    {
        // Replaces the instance and, through the constructor, all four pools with new ones; the
        // previous pools and anything released into them are dropped.
        gPropertyFactory = new ClipboardPropertyFactory();
    }

    ClipboardPropertyFactory()
    {
        gClipboardPropertyImplFactory = new ClipboardPropertyImplFactory(this);
        gStreamPropertyImplFactory = new StreamPropertyImplFactory(this);

        gSynchClipboardPropertyImplFactory = new SynchClipboardPropertyImplFactory(this);
        gSynchStreamPropertyImplFactory = new SynchStreamPropertyImplFactory(this);

        // Registration happens last, after all four pools exist, so the registry never holds an
        // instance whose pools are unset.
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
        gClipboardPropertyImplFactory       = null;
        gStreamPropertyImplFactory          = null;
        gSynchClipboardPropertyImplFactory  = null;
        gSynchStreamPropertyImplFactory     = null;
        gPropertyFactory                    = null;

        return;
    }
  
    public static class SynchClipboardPropertyImplFactory extends AbstractObjectFactory
    {
        /**
         * Passed to AbstractObjectFactory together with the pool name; each of the four pool
         * classes uses the same value of 20.
         */
        private static final int MAXSIZE = 20;

        SynchClipboardPropertyImpl acquire()
        {
            // Builds a new instance on every call through newProduct instead of taking one from
            // the pool, so acquire never returns a previously released property. The same holds
            // for the other three pool classes.
            return (SynchClipboardPropertyImpl)newProduct();
        }

        void release(SynchClipboardPropertyImpl aProp)
        {
            releaseObject(aProp);
        }

        SynchClipboardPropertyImplFactory(ClipboardPropertyFactory owner) { super("SynchClipboardPropertyImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct()
        {
            return new SynchClipboardPropertyImpl();
        }
    
        @Override
        protected void clearObject(Object aProperty)
        {
        }
    }

    public static class SynchStreamPropertyImplFactory extends AbstractObjectFactory
    {
        private static final int MAXSIZE = 20;

        SynchStreamPropertyImpl acquire()
        {
            return (SynchStreamPropertyImpl)newProduct();
        }

        void release(SynchStreamPropertyImpl aProp)
        {
            releaseObject(aProp);
        }

        SynchStreamPropertyImplFactory(ClipboardPropertyFactory owner) { super("SynchStreamPropertyImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct()
        {
            return new SynchStreamPropertyImpl();
        }
    
        @Override
        protected void clearObject(Object aProperty)
        {
        }
    }

    public static class ClipboardPropertyImplFactory extends AbstractObjectFactory
    {
        private static final int MAXSIZE = 20;

        ClipboardPropertyImpl acquire()
        {
            return (ClipboardPropertyImpl)newProduct();
        }

        void release(ClipboardPropertyImpl aProp)
        {
            releaseObject(aProp);
        }

        ClipboardPropertyImplFactory(ClipboardPropertyFactory owner) { super("ClipboardPropertyImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct()
        {
            return new ClipboardPropertyImpl();
        }
    
        @Override
        protected void clearObject(Object aProperty)
        {
        }
    }

  public static class StreamPropertyImplFactory extends AbstractObjectFactory
    {
        private static final int MAXSIZE = 20;

        StreamPropertyImpl acquire()
        {
            return (StreamPropertyImpl)newProduct();
        }

        void release(StreamPropertyImpl aProp)
        {
            releaseObject(aProp);
        }

        StreamPropertyImplFactory(ClipboardPropertyFactory owner) { super("StreamPropertyImpl", MAXSIZE, null); }

        @Override
        protected Object newProduct()
        {
            return new StreamPropertyImpl();
        }
    
        @Override
        protected void clearObject(Object aProperty)
        {
        }
    }

    static ClipboardProperty acquire(ClipboardObject aProspectiveParent, char aMode)
    {
        final ClipboardPropertyAPI prop = (ClipboardPropertyAPI) acquire(aProspectiveParent);

        // Sets the entry code derived from aMode through PropertyInfoBase, after
        // acquire(ClipboardObject) has chosen the type and propagated read-only.
        prop.setEntryCode(PropertyInfoBase.getDefaultEntryCode(aMode));
        return prop;
    }

    static ClipboardProperty acquire(ClipboardObject aProspectiveParent)
    {
        ClipboardPropertyAPI prop;

        // Synchronization is checked first, so a synchronized stream parent gets a
        // SynchStreamPropertyImpl and never a plain StreamPropertyImpl. Parents of any other type,
        // such as a ClipboardPageImpl, fall to the ClipboardPropertyImpl kinds.
        if (aProspectiveParent.isSynchronized())
        {
            if (aProspectiveParent instanceof StreamPropertyImpl || aProspectiveParent instanceof StreamPageImpl)
                prop = gSynchStreamPropertyImplFactory.acquire();
            else
                prop = gSynchClipboardPropertyImplFactory.acquire();
        }
        else if (aProspectiveParent instanceof StreamPropertyImpl || aProspectiveParent instanceof StreamPageImpl)
        {
            prop = gStreamPropertyImplFactory.acquire();
        }
        else
        {
            prop = gClipboardPropertyImplFactory.acquire();
        }

        // set the read-only flag if either the property or its parent
        // is read-only, since a read-only parent page can cause the page to return a readonly property,
        // even if the property itself was not explicitly marked readonly.
        if ((aProspectiveParent instanceof ClipboardProperty && ((ClipboardProperty)aProspectiveParent).isReadOnly())
              || (aProspectiveParent instanceof ClipboardPage && ((ClipboardPage)aProspectiveParent).isReadOnly()))
        {
            prop.setIsReadOnly(true);
        }

        return prop;
    }


    static void release(ClipboardProperty aProp)
    {
        // Routes by runtime class to the matching pool. Anything the first three checks miss,
        // including null, reaches the last branch and is cast to ClipboardPropertyImpl, so an
        // unrelated ClipboardProperty type raises ClassCastException there.
        if (aProp instanceof SynchClipboardPropertyImpl)
            gSynchClipboardPropertyImplFactory.release((SynchClipboardPropertyImpl)aProp);
        else if (aProp instanceof SynchStreamPropertyImpl)
            gSynchStreamPropertyImplFactory.release((SynchStreamPropertyImpl)aProp);
        else if (aProp instanceof StreamPropertyImpl)
            gStreamPropertyImplFactory.release((StreamPropertyImpl)aProp);
        else
            gClipboardPropertyImplFactory.release((ClipboardPropertyImpl)aProp);
    }
  
}
