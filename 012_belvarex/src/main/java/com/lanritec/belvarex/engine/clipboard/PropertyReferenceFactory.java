package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Object factory for PropertyReference instances; acquire returns a reusable instance from the factory
 * or a newly created one
 */
public class PropertyReferenceFactory
	extends AbstractObjectFactory
  {

public static final String COPYRIGHT =
  "Copyright (c) 2005 Example Corp.";

public static final String VERSION =
  ModuleVersion.register ("$Id: PropertyReferenceFactory.java,v 1.5 2006/04/26 21:10:45 usertwo Exp $");

  private static final LogHelper oLog =
	new LogHelper (PropertyReferenceFactory.propertyReferenceFactoryClass == null ?
		      PropertyReferenceFactory.propertyReferenceFactoryClass =
				  classForName ("com.lanritec.belvarex.engine.clipboard.PropertyReferenceFactory") :
				  PropertyReferenceFactory.propertyReferenceFactoryClass);

  /**
   * Passed to the superclass with the values 100 and 60000; their meaning is defined by
   * AbstractObjectFactory.
   */
  private static final int            PROPERTYREFERENCE_MAX = 20;
  private static PropertyReferenceFactory gPropertyReferenceFactory =
      new PropertyReferenceFactory ();

  private PropertyReferenceFactory ()
	{
	super ("PropertyReference", PROPERTYREFERENCE_MAX, 100, 60000, oLog);
	}

  /**
   * Zeroize or create self
   */
  public static void pzInitializeSelf ()
	{
	// Replaces the singleton; callers that already hold objects from the old factory release them
	// into the new one.
	gPropertyReferenceFactory = new PropertyReferenceFactory ();
	}

  public void pzRemoveSelf ()
	{
	super.removeSelf ();
	// After this, acquire() and release() throw NullPointerException until pzInitializeSelf() runs
	// again.
	gPropertyReferenceFactory = null;
	}

  /**
   * The only way to access the factory albeit indirectly
   *
   * @return PropertyReference
   */
  public static PropertyReference acquire ()
	{
	return ( (PropertyReference)gPropertyReferenceFactory.acquireObject ());
	}

  /**
   * Release a PropertyReference instance back to the factory for future use
   *
   * @param aRef PropertyReference
   */
  public static void release (PropertyReference aRef)
	{
	// The instance is cleared through clearObject before it is reused, so callers must not touch a
	// reference after releasing it.
	gPropertyReferenceFactory.releaseObject (aRef);
	}

  /**
   * Creates a new PropertyReference product for the factory
   *
   * @return Object
   */

  protected Object newProduct ()
	{
	return (new PropertyReference ());
	}

  /**
   * Clear out a PropertyReference instance when returned to the factory reservoir for reuse
   *
   * @param aRef Object
   */
  protected void clearObject (Object aRef)
	{
	( (PropertyReference)aRef).clear ();
	}


  // Strictly for use during internal static initialization
  static Class classForName(String aName)
  {
   try
      {
       return (Class.forName(aName));
      }
      catch (ClassNotFoundException e)
      {
       throw new NoClassDefFoundError (e.getMessage ());
      }
  }

static Class propertyReferenceFactoryClass;
  }
