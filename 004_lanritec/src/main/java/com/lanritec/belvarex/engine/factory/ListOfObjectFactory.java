/*
 * Pools ListOfObject instances in one static AbstractObjectFactory instance named by TYPE: acquire
 * takes a list from the pool and sizes it through initialize(aSize), release hands it back, and
 * clearObject runs destroy() on lists the superclass resets. newProduct supplies new empty lists
 * to the superclass.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.util.collections.ListOfObject;

/**
 * ListOfObjectFactory: extension of AbstractObjectFactory to return ListOfObjects.
 * NOTE: Clients acquiring ListOfObjects from this pool must release them!
 */
public class ListOfObjectFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT =
      "Copyright (c) 2004  Example Corp.";

  public final static String VERSION =
      ModuleVersion.register("$Id: ListOfObjectFactory.java,v 1.7 2006/09/11 13:19:46 devuser Exp $");

  ///////////////////////////////////////////////////////////////////////
  // Private data
  ///////////////////////////////////////////////////////////////////////
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.factory.ListOfObjectFactory.class);
  /**
   * Handed to the superclass constructor with TYPE and the log.
   */
  private static final int MAX = 100;
  private static final String TYPE = "ListOfObject";
  /**
   * Declared after oLog and TYPE so the constructor sees both already set; moved above oLog, the
   * logger passed would be null.
   */
  private static final ListOfObjectFactory gFactory = new ListOfObjectFactory();

  ///////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////

  /** Constructor */
  private ListOfObjectFactory()
  {
    super(TYPE, MAX, oLog);
  }

  ///////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////

  /** Acquire the next available ListOfObject */
  public static ListOfObject acquire(int aSize)
  {
    ListOfObject obj = (ListOfObject) gFactory.acquireObject();
    // initialize runs on every acquire with the caller's size, whether the list is new or came
    // back from the pool.
    obj.initialize(aSize);
    return obj;
  }

  /** Release used ListOfObject back to the factory */
  public static void release(ListOfObject aObj)
  {
    gFactory.releaseObject(aObj);
  }


  ///////////////////////////////////////////////////////////////////////
  // Protected methods
  ///////////////////////////////////////////////////////////////////////

  /** @see AbstractObjectFactory#newProduct() */
  protected Object newProduct()
  {
    return new ListOfObject();
  }

  /** @see AbstractObjectFactory#clearObject(Object) */
  protected void clearObject(Object aObj)
  {
    ((ListOfObject)aObj).destroy();
  }

}
