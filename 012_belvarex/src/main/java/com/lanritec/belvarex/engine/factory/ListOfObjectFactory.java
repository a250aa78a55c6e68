package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.util.collections.ListOfObject;

/**
 * The factory class for ListOfObject objects
 */
public class ListOfObjectFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: ListOfObjectFactory.java,v 1.6 2006/04/26 21:10:57 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper (ListOfObjectFactory.class);

  /**
   * Gives pool limits of 100 and 200.
   */
  private static final int MAX = 100;
  private static final String TYPE = "ListOfObject";

  private static ListOfObjectFactory gFactory = new ListOfObjectFactory();

  /**
   * Initialize the factory
   */
  private ListOfObjectFactory()
  {
    super( TYPE, MAX, MAX * 2, 60000, oLog);
  }

  /**
   * Re-initialize the factory
   */
  public static void pzInitializeSelf ()
  {
    gFactory = new ListOfObjectFactory();
  }

  /**
   * Remove the factory's pool
   */
  public void pzRemoveSelf ()
  {
    super.removeSelf();
    // acquire and release fail with NullPointerException until pzInitializeSelf is called.
    gFactory = null;
  }

  /**
   * Used to get a factory product
   */
  public static ListOfObject acquire(int aSize)
  {
    ListOfObject obj = (ListOfObject) gFactory.acquireObject();
    // Pooled lists are emptied by destroy() on release, so every acquired list must be initialized
    // with the requested size before use.
    obj.initialize(aSize);
    return obj;
  }

  /**
   * Used to release a factory product
   */
  public static void release (ListOfObject aObj)
  {
    gFactory.releaseObject (aObj);
  }

  /**
   * This the callback to actually construct a ListOfObject.  Called from
   * "acquire" when a new product is needed.
   */
  protected Object newProduct()
  {
    return new ListOfObject();
  }

  /**
   * This is called by the factory pool to return a list to the inital clean state
   */
  protected void clearObject (Object aObj)
  {
    ((ListOfObject) aObj).destroy();
  }

}
