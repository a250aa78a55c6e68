/*
 * Chooses and hands out clipboard page objects, drawing each from one of four
 * AbstractObjectFactory pools: classic and stream pages, each in a plain and a synchronized form.
 * The singleton's constructor builds all four pools into static fields and sets
 * gUseStreamPageAsDefault, and every static acquire method reads those fields, so the constructor
 * must have run before any acquire call. A caller's request is routed by the default flag, by a
 * storage stream version character, or by the concrete type and synchronization of a prospective
 * parent page or property. The parent-based route also copies the parent's read-only state onto
 * the new page. pzRemoveSelf drops all pools until pzInitializeSelf builds a fresh singleton.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRNode;

//
// Class ClipboardPageFactory 
//
public class ClipboardPageFactory implements IRegisteredInstance
{ 
	public static final String  COPYRIGHT      =   "Copyright (c) 2005 Example Corp.";
	public static final String  VERSION        =  ModuleVersion.register("$Id: ClipboardPageFactory.java,v 1.30 2006/06/07 19:44:58 asmith Exp $");

	/**
	 * The class object is looked up through loadClass and cached in pageFactoryClass. At this
	 * point pageFactoryClass has not been assigned yet, so the lookup branch is the one that runs.
	 */
	private static final LogHelper oLog = 
		new LogHelper(ClipboardPageFactory.pageFactoryClass == null ? (pageFactoryClass = loadClass("com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory")) : ClipboardPageFactory.pageFactoryClass);

	/**
	 * Counts stream pages built. The lock is whichever StreamPageImplFactory is currently stored
	 * in gStreamPageImplFactory, and the count is printed by that pool's report.
	 */
	static void incrementStreamPageInstancesConstructed() 
	{
		synchronized (gStreamPageImplFactory)
			{
			gStreamPageInstancesConstructed++;
			}
	}	

	static void incrementStreamPageInstancesRemoved() 
	{
		synchronized (gStreamPageImplFactory)
			{
			gStreamPageInstancesRemoved++;
			}
	}	
	
      /**
       * Replaces the singleton. Its constructor builds four new pools and overwrites the static
       * pool fields, so pages acquired afterwards come from the new pools.
       */
      public static void pzInitializeSelf()
         {
         gPageFactory = new ClipboardPageFactory();
         }

    
//---------------------------------------------------------------------------

public static boolean useStreamPageAsDefault()
  { return gUseStreamPageAsDefault;
  }

//---------------------------------------------------------------------------

public static class StreamPageImplFactory extends AbstractObjectFactory
{
	/**
	 * Pool size passed to the base factory; each of the four page pools uses 20.
	 */
	private static final int MAXSIZE = 20;
	private final ClipboardPageFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	/**
	 * Delegates to the base factory's acquireObject and narrows the result. The cast holds because
	 * this pool's newProduct builds only StreamPageImpl objects.
	 */
	StreamPageImpl acquire()
	{
		return (StreamPageImpl) acquireObject();
	}

	/**
	 * Bypasses the pool and constructs a page directly with the boolean constructor flag set. This
	 * is what the parent-based acquire uses when an empty stream page is requested.
	 */
	StreamPageImpl acquireEmpty()
	{
		return new StreamPageImpl(true);
	}

	/**
	 * Also bypasses the pool, passing the caller's estimate to the constructor. It is reached from
	 * acquire(char, int) only when stream pages are the default and the version is '6' or 'D'.
	 */
	StreamPageImpl acquireForEstimatedNumProperties(int aEstimatedNumProperties)
	{
		return new StreamPageImpl(aEstimatedNumProperties);
	}

	void release(StreamPageImpl aPage)
	{
		releaseObject((Object) aPage);
	}

	StreamPageImplFactory(ClipboardPageFactory owner)
	{
		// These base factory settings are the same for all four page pools.
		super("StreamPageImpl", MAXSIZE, 100, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new StreamPageImpl();
	}

	protected void clearObject(Object aPage)
	{
	}

        /**
         * Extends the base pool report with the two module-wide stream page counters. The text is
         * built in a buffer of capacity 2048 taken from StringBufferFactory and turned into the
         * returned String by exchangeForString.
         */
        public String report()
            {
            StringBuffer buff = StringBufferFactory.acquire(2048);

            buff.append(super.report());

            buff.append("Num StreamPageImpl constructed: ").append(gStreamPageInstancesConstructed).append('\n');
            buff.append("Num StreamPageImpl removed: ").append(gStreamPageInstancesRemoved).append('\n');
            
            return StringBufferFactory.exchangeForString(buff);
            }
	
}

/**
 * Being static, these counters keep their values when pzInitializeSelf replaces the pools.
 */
static int gStreamPageInstancesConstructed = 0;
static int gStreamPageInstancesRemoved = 0;

//---------------------------------------------------------------------------

public static class SynchStreamPageImplFactory extends AbstractObjectFactory
{
	private static final int MAXSIZE = 20;
	private final ClipboardPageFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	SynchStreamPageImpl acquire()
	{
		return (SynchStreamPageImpl) acquireObject();
	}

	SynchStreamPageImpl acquireEmpty()
	{
		return new SynchStreamPageImpl(true);
	}

	void release(SynchStreamPageImpl aPage)
	{
		releaseObject((Object) aPage);
	}

	SynchStreamPageImplFactory(ClipboardPageFactory owner)
	{
		super("SynchStreamPageImpl", MAXSIZE, 100, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new SynchStreamPageImpl();
	}

	protected void clearObject(Object aPage)
	{
	}
}

//---------------------------------------------------------------------------

public static class ClipboardPageImplFactory extends AbstractObjectFactory
{
	private static final int MAXSIZE = 20;
	private final ClipboardPageFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	ClipboardPageImpl acquire()
	{
		return (ClipboardPageImpl) acquireObject();
	}

	void release(ClipboardPageImpl aPage)
	{
		releaseObject((Object) aPage);
	}

	ClipboardPageImplFactory(ClipboardPageFactory owner)
	{
		super("ClipboardPageImpl", MAXSIZE,100 /* delta */, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new ClipboardPageImpl();
	}

	protected void clearObject(Object aPage)
	{
	}
}

//---------------------------------------------------------------------------

public static class SynchClipboardPageImplFactory extends AbstractObjectFactory
{
	private static final int MAXSIZE = 20;
	private final ClipboardPageFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	SynchClipboardPageImpl acquire()
	{
		return (SynchClipboardPageImpl) acquireObject();
	}

	void release(SynchClipboardPageImpl aPage)
	{
		releaseObject((Object) aPage);
	}

	SynchClipboardPageImplFactory(ClipboardPageFactory owner)
	{
		super("SynchClipboardPageImpl", MAXSIZE,100 /* delta */, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new SynchClipboardPageImpl();
	}

	protected void clearObject(Object aPage)
	{
	}
}

//---------------------------------------------------------------------------

private static ClipboardPageFactory gPageFactory = new ClipboardPageFactory();

/**
 * These pool fields have no initializer and are declared after gPageFactory, whose initializer
 * runs the constructor that assigns them. An initializer here would run afterwards and overwrite
 * the constructor's values.
 */
private static ClipboardPageImplFactory gClipboardPageImplFactory;

private static StreamPageImplFactory gStreamPageImplFactory;

private static SynchClipboardPageImplFactory gSynchClipboardPageImplFactory;
private static SynchStreamPageImplFactory gSynchStreamPageImplFactory;

/**
 * Selects whether the flag-driven acquire paths prefer stream pages. Like the pool fields it has
 * no initializer, so the value set by the constructor stays.
 */
static boolean gUseStreamPageAsDefault;

//---------------------------------------------------------------------------
// Singleton factory 
//

ClipboardPageFactory() 
{
	gClipboardPageImplFactory = new ClipboardPageImplFactory(this);

	gStreamPageImplFactory = new StreamPageImplFactory(this);

	gSynchClipboardPageImplFactory = new SynchClipboardPageImplFactory(this);
	gSynchStreamPageImplFactory = new SynchStreamPageImplFactory(this);

	// USE_51_PAGES_DEFAULT is a compile-time constant, so its value is already in effect here even
	// though it is declared further down. It is false, so classic pages are the default.
	gUseStreamPageAsDefault = USE_51_PAGES_DEFAULT;

if (gUseStreamPageAsDefault)
  { oLog.info("Using 05-01 ClipboardPage implementation where applicable.");
  }
else
  {
  oLog.info("Not using 05-01 ClipboardPage implementation.");
  }
  
  // Registers this instance with the shutdown registry; each pzInitializeSelf call registers
  // another new instance.
  ShutdownHandlerRegistry.registerSingleton(this);
}

  public void pzShutdown()
  {
  }

//---------------------------------------------------------------------------
 
public void pzRemoveSelf()
  {
  // set all these to null
  gClipboardPageImplFactory = null;
  gStreamPageImplFactory = null;

  gSynchClipboardPageImplFactory = null;
  gSynchStreamPageImplFactory = null;

  // After this, pzInitializeSelf must run again before any acquire call, because every static
  // acquire method reads the now-null pool fields.
  gPageFactory = null;
  }

//---------------------------------------------------------------------------

public static final boolean USE_51_PAGES_DEFAULT = false;

//---------------------------------------------------------------------------

public static ClipboardPage acquire()
{
	// Follows only the default flag: a stream page when it is set, a classic page otherwise.
	if (gUseStreamPageAsDefault)
		return gStreamPageImplFactory.acquire();
	return gClipboardPageImplFactory.acquire();
}

//---------------------------------------------------------------------------

  public static ClipboardPage acquireAndAdopt(
    byte[] aStream )
  throws com.lanritec.belvarex.pub.clipboard.InvalidStreamError
  {
    // Defaults: dictionary lookup stays on and the stream is not shared.
    return acquireAndAdopt( aStream, false );
  }

  public static ClipboardPage acquireAndAdopt(
    byte [] aStream,
    boolean aDisableDictionaryDuringAdopt )
  throws com.lanritec.belvarex.pub.clipboard.InvalidStreamError
  {
    return acquireAndAdopt( aStream, aDisableDictionaryDuringAdopt, false );
  }

  public static ClipboardPage acquireAndAdopt
    ( byte [] aStream
    , boolean aDisableDictionaryDuringAdopt
    , boolean aShareStream
    )
  throws com.lanritec.belvarex.pub.clipboard.InvalidStreamError
  {
    ClipboardPageBase page;

    // The stream is inflated and its version read only when stream pages are the default.
    // Otherwise the bytes go unchanged to a classic page.
    if ( gUseStreamPageAsDefault )
      {
      aStream = StorageStreamCommon.inflateStream( aStream, false, null );
      char version = StorageStreamCommon.getStreamVersion( aStream );
      
      // Only version '6' selects a stream page here; 'D' and every other version fall back to a
      // classic page, whereas acquire(char) also accepts 'D'. For example, version 'D' with the
      // default on yields a ClipboardPageImpl.
      switch( version )
        {
        case '6':
          {
          page = gStreamPageImplFactory.acquire();
          break;
          }
        default:
          page = gClipboardPageImplFactory.acquire();
        }
      }
    else
      {
      page = gClipboardPageImplFactory.acquire();
      }
    
    // Lookup is switched off before adoption so that the setting applies while the stream is read.
    if ( aDisableDictionaryDuringAdopt )
      {
      page.setUseDictionaryLookup( false );
      }

    // Sharing applies only to a StreamPageImpl, which gets the two-argument adoptStreamForm. A
    // classic page always adopts through the one-argument form, so aShareStream has no effect on
    // it.
    if ( aShareStream && page instanceof StreamPageImpl )
      {
      ((StreamPageImpl)page).adoptStreamForm( aStream, true );
      }
    else
      {
      page.adoptStreamForm( aStream );
      }

    return page;
  }

//---------------------------------------------------------------------------

public static ClipboardPage acquire(char aStorageStreamVersion)
{
	// Versions '6' and 'D' map to stream pages only when stream pages are the default. For
	// example, '6' with the flag off still yields a classic page.
	if (gUseStreamPageAsDefault)
	{
		switch (aStorageStreamVersion)
		{
			case '6':
			case 'D':
				return gStreamPageImplFactory.acquire();
		}
		return gClipboardPageImplFactory.acquire();
	}
	else
		return gClipboardPageImplFactory.acquire();
}

//---------------------------------------------------------------------------

public static ClipboardPage acquire(char aStorageStreamVersion, int aEstimatedNumProperties)
{
	// The estimate reaches only a newly constructed StreamPageImpl; a classic page comes from its
	// pool and ignores it.
	if (gUseStreamPageAsDefault)
	{
	switch (aStorageStreamVersion)
		{
		case '6':
		case 'D':
			return gStreamPageImplFactory.acquireForEstimatedNumProperties(aEstimatedNumProperties);
		}
		return gClipboardPageImplFactory.acquire();
	}
	else
		return gClipboardPageImplFactory.acquire();
}

//---------------------------------------------------------------------------

public static ClipboardPage acquireSynchronized()
{
	ClipboardPageAPI page;
	// Chooses by the default flag only. Unlike the parent-based acquire, it copies no read-only
	// state.
	if (gUseStreamPageAsDefault)
		{
		page = gSynchStreamPageImplFactory.acquire();
		}
	else
		{
		page = gSynchClipboardPageImplFactory.acquire();
		}
        return page;
}

//---------------------------------------------------------------------------

public static ClipboardPage acquireSynchronized(ClipboardObject aProspectiveParent)
{
	ClipboardPageAPI page;
	// Chooses by parent type alone and ignores the default flag. Classic parents get a
	// synchronized classic page; any other parent, including null, gets a synchronized stream
	// page.
	if ((aProspectiveParent instanceof ClipboardPageImpl) || (aProspectiveParent instanceof ClipboardPropertyImpl))
		page = gSynchClipboardPageImplFactory.acquire();
	else
		page = gSynchStreamPageImplFactory.acquire();
        return page;
}

//---------------------------------------------------------------------------

public static ClipboardPage acquire(ClipboardObject aProspectiveParent)
	{ return acquire(aProspectiveParent, false);
	}

//---------------------------------------------------------------------------

private static ClipboardPage acquire(ClipboardObject aProspectiveParent, boolean aNeedEmptyPage)
{
	ClipboardPageAPI page;

	// The parent must be non-null, since isSynchronized is called on it. A PRNode parent always
	// takes the synchronized branch. Within each branch, a classic or stream parent fixes the page
	// family, and only a parent of neither kind falls back to the default flag.
	if (aProspectiveParent.isSynchronized() || (aProspectiveParent instanceof PRNode))
		{
		// Classic parents get a pooled classic page even when an empty page was requested;
		// aNeedEmptyPage affects only stream pages.
		if ((aProspectiveParent instanceof ClipboardPageImpl) || (aProspectiveParent instanceof ClipboardPropertyImpl))
			page = gSynchClipboardPageImplFactory.acquire();
		else if ((aProspectiveParent instanceof StreamPageImpl) || (aProspectiveParent instanceof StreamPropertyImpl))
			{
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
			page = gSynchClipboardPageImplFactory.acquire();
		}
	else 
		{
		// Same routing with the unsynchronized pools. For example, a plain StreamPropertyImpl
		// parent with aNeedEmptyPage true gets new StreamPageImpl(true).
		if ((aProspectiveParent instanceof ClipboardPageImpl) || (aProspectiveParent instanceof ClipboardPropertyImpl))
			page = gClipboardPageImplFactory.acquire();
		else if ((aProspectiveParent instanceof StreamPageImpl) || (aProspectiveParent instanceof StreamPropertyImpl))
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
			page = gClipboardPageImplFactory.acquire();
		}
	// Read-only carries over from a parent property or page. For a writable parent, setIsReadOnly
	// is not called at all.
	if ((aProspectiveParent instanceof ClipboardProperty && ((ClipboardProperty)aProspectiveParent).isReadOnly()) ||
		(aProspectiveParent instanceof ClipboardPage && ((ClipboardPage)aProspectiveParent).isReadOnly()))
		page.setIsReadOnly(true);

	return (ClipboardPage) page;
}

//---------------------------------------------------------------------------

static ClipboardPage acquireEmpty(ClipboardObject aProspectiveParent)
	{ return acquire(aProspectiveParent, true);
	}

//---------------------------------------------------------------------------

static Class loadClass(String className)
  { try          { return Class.forName(className); }
    catch(ClassNotFoundException cnf) { throw new NoClassDefFoundError(cnf.getMessage()); }
  }

//---------------------------------------------------------------------------

static Class pageFactoryClass;

//---------------------------------------------------------------------------

}/// class ClipboardPageFactory
