/*
 * Creates clipboard property objects of four kinds (classic and stream, each plain or
 * synchronized) and releases them into matching pools. The singleton's constructor fills the
 * static pool fields that the static acquire and release methods read, so it must have run first;
 * pzRemoveSelf clears those fields and pzInitializeSelf rebuilds them. A new property's kind
 * follows its prospective parent, whether that parent is synchronized and whether it is
 * stream-typed. The new property also inherits the parent's read-only flag. Acquiring always
 * constructs a fresh object through newProduct, while release hands objects to the pool.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

//
// Class ClipboardPropertyFactory
//
public class ClipboardPropertyFactory implements IRegisteredInstance
{ 
	public static final String  COPYRIGHT      =   "Copyright (c) 2005 Example Corp.";
	public static final String  VERSION        =  ModuleVersion.register("$Id: ClipboardPropertyFactory.java,v 1.12 2006/04/26 21:10:45 jdoe Exp $");

    public static void pzInitializeSelf()
      {
      gPropertyFactory = new ClipboardPropertyFactory();
      }
//---------------------------------------------------------------------------

public static class ClipboardPropertyImplFactory extends AbstractObjectFactory
{
	/**
	 * Pool size passed to the base factory; it is 20 for all four property pools.
	 */
	private static final int MAXSIZE = 20;
	private final ClipboardPropertyFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	/**
	 * Calls newProduct directly instead of acquireObject. Every property is therefore newly
	 * constructed, and objects released into this pool are not handed out again through this
	 * method.
	 */
	ClipboardPropertyImpl acquire()
	{
		return (ClipboardPropertyImpl) newProduct();
	}

	void release(ClipboardPropertyImpl aProp)
	{
		releaseObject((Object) aProp);
	}

	ClipboardPropertyImplFactory(ClipboardPropertyFactory owner)
	{
		// These base factory settings are the same for all four property pools.
		super("ClipboardPropertyImpl", MAXSIZE,100, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new ClipboardPropertyImpl();
	}

	protected void clearObject(Object aProperty)
	{
	}
}

//---------------------------------------------------------------------------

public static class StreamPropertyImplFactory extends AbstractObjectFactory
{
	private static final int MAXSIZE = 20;
	private final ClipboardPropertyFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	/**
	 * Also constructs a new object on each call, as the classic property pool does.
	 */
	StreamPropertyImpl acquire()
	{
		return (StreamPropertyImpl) newProduct();
	}

	void release(StreamPropertyImpl aProp)
	{
		releaseObject((Object) aProp);
	}

	StreamPropertyImplFactory(ClipboardPropertyFactory owner)
	{
		super("StreamPropertyImpl", MAXSIZE,100, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new StreamPropertyImpl();
	}

	protected void clearObject(Object aProperty)
	{
	}
}

//---------------------------------------------------------------------------

public static class SynchClipboardPropertyImplFactory extends AbstractObjectFactory
{
	private static final int MAXSIZE = 20;
	private final ClipboardPropertyFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	SynchClipboardPropertyImpl acquire()
	{
		return (SynchClipboardPropertyImpl) newProduct();
	}

	void release(SynchClipboardPropertyImpl aProp)
	{
		releaseObject((Object) aProp);
	}

	SynchClipboardPropertyImplFactory(ClipboardPropertyFactory owner)
	{
		super("SynchClipboardPropertyImpl", MAXSIZE,100, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new SynchClipboardPropertyImpl();
	}

	protected void clearObject(Object aProperty)
	{
	}
}

//---------------------------------------------------------------------------

public static class SynchStreamPropertyImplFactory extends AbstractObjectFactory
{
	private static final int MAXSIZE = 20;
	private final ClipboardPropertyFactory owner;

      public void pzRemoveSelf()
         {
         super.removeSelf();
         }

	SynchStreamPropertyImpl acquire()
	{
		return (SynchStreamPropertyImpl) newProduct();
	}

	void release(SynchStreamPropertyImpl aProp)
	{
		releaseObject((Object) aProp);
	}

	SynchStreamPropertyImplFactory(ClipboardPropertyFactory owner)
	{
		super("SynchStreamPropertyImpl", MAXSIZE,100, 60*1000, null /* debug tracker */, false);
		this.owner = owner;
	}

	protected Object newProduct()
	{
		return new SynchStreamPropertyImpl();
	}

	protected void clearObject(Object aProperty)
	{
	}
}

//---------------------------------------------------------------------------


//============================================================================

private static ClipboardPropertyFactory gPropertyFactory = new ClipboardPropertyFactory();
/**
 * As in the page factory, these fields have no initializer, so the values the constructor assigns
 * while gPropertyFactory is initialized remain in place.
 */
private static ClipboardPropertyImplFactory gClipboardPropertyImplFactory;
private static StreamPropertyImplFactory gStreamPropertyImplFactory;
private static SynchClipboardPropertyImplFactory gSynchClipboardPropertyImplFactory;
private static SynchStreamPropertyImplFactory gSynchStreamPropertyImplFactory;

//---------------------------------------------------------------------------

ClipboardPropertyFactory()
{
	gClipboardPropertyImplFactory = new ClipboardPropertyImplFactory(this);
	gStreamPropertyImplFactory = new StreamPropertyImplFactory(this);
	gSynchClipboardPropertyImplFactory = new SynchClipboardPropertyImplFactory(this);
	gSynchStreamPropertyImplFactory = new SynchStreamPropertyImplFactory(this);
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
  gClipboardPropertyImplFactory = null;
  gStreamPropertyImplFactory = null;
  gSynchClipboardPropertyImplFactory = null;
  gSynchStreamPropertyImplFactory = null;

  // After this, acquire and release need pzInitializeSelf to run again, because they read the
  // now-null pool fields.
  gPropertyFactory = null;
  }

//---------------------------------------------------------------------------

static ClipboardProperty acquire(ClipboardObject aProspectiveParent, char aMode)
{
	// Builds the property through the parent-based acquire, then sets the entry code
	// PropertyInfoBase derives for aMode. The cast holds because that acquire declares its result
	// as ClipboardPropertyAPI.
	ClipboardPropertyAPI  prop = (ClipboardPropertyAPI) ClipboardPropertyFactory.acquire(aProspectiveParent);
	prop.setEntryCode(PropertyInfoBase.getDefaultEntryCode(aMode));
	return (ClipboardProperty) prop;
}

//---------------------------------------------------------------------------

static ClipboardProperty acquire(ClipboardObject aProspectiveParent)
{
	ClipboardPropertyAPI  prop;

	// Only isSynchronized picks the synchronized pools here; unlike page acquisition, a PRNode
	// parent is not sent there by its type. The parent must be non-null.
	if (aProspectiveParent.isSynchronized())
	{
		// Only stream-typed parents yield stream properties. Any other parent, such as a
		// ClipboardPageImpl, gets a classic property.
		if ((aProspectiveParent instanceof StreamPropertyImpl) || (aProspectiveParent instanceof StreamPageImpl))
			prop = gSynchStreamPropertyImplFactory.acquire();
		else
			prop = gSynchClipboardPropertyImplFactory.acquire();
	}
	else
	{
		if ((aProspectiveParent instanceof StreamPropertyImpl) || (aProspectiveParent instanceof StreamPageImpl))
			prop = gStreamPropertyImplFactory.acquire();
		else
			prop = gClipboardPropertyImplFactory.acquire();
	}

	// Because && binds tighter than ||, this reads as a read-only parent property or a read-only
	// parent page.
	if (aProspectiveParent instanceof ClipboardProperty && ((ClipboardProperty)aProspectiveParent).isReadOnly() ||
		aProspectiveParent instanceof ClipboardPage && ((ClipboardPage)aProspectiveParent).isReadOnly())
		prop.setIsReadOnly(true);

	return (ClipboardProperty) prop;
}

//---------------------------------------------------------------------------

static void release(ClipboardProperty aProp)
{

	// Synchronized types are tested before StreamPropertyImpl. Any object matching none of the
	// first three checks is cast to ClipboardPropertyImpl, so an object of another type fails with
	// ClassCastException.
	if (aProp instanceof SynchClipboardPropertyImpl)
		gSynchClipboardPropertyImplFactory.release((SynchClipboardPropertyImpl) aProp);
	else if (aProp instanceof SynchStreamPropertyImpl)
		gSynchStreamPropertyImplFactory.release((SynchStreamPropertyImpl) aProp);
	else if (aProp instanceof StreamPropertyImpl)
		gStreamPropertyImplFactory.release((StreamPropertyImpl) aProp);
	else
		gClipboardPropertyImplFactory.release((ClipboardPropertyImpl) aProp);
}

//---------------------------------------------------------------------------

}/// class ClipboardPropertyFactory
