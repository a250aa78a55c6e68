/*
 * Pools ListOfObjectImpl objects through one shared factory instance: acquire takes an object from
 * the base factory and sizes it with initialize, and release hands it back. The base class builds
 * new objects through newProduct and wipes them through clearObject, which calls destroy on the
 * list.
 */
package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory for ListOfObjects.
 */
public class ListOfObjectFactory extends AbstractObjectFactory 
{
  private static final String VERSION = ModuleVersion.register("$Id: ListOfObjectFactory.java 596 2009-10-05 15:57:42Z jdoe $");
  private static final LogHelper oLog = new LogHelper(ListOfObjectFactory.class);

  private static final int MAX = 100;
  private static final String TYPE = "ListOfObject";

  private static final ListOfObjectFactory gFactory = new ListOfObjectFactory();

  private ListOfObjectFactory()
  {
    super(TYPE, MAX, oLog);
  }

  /**
   * Acquire a ListOfObject.
   */
  static public ListOfObjectImpl acquire(int aSize)
  {
    // The cast relies on newProduct, which only builds ListOfObjectImpl objects.
    ListOfObjectImpl obj = (ListOfObjectImpl) gFactory.acquireObject();
    // Runs on every acquire, so a reused list is sized for this caller.
    obj.initialize(aSize);
    return obj;
  }

  /**
   * Release an ListOfObject.
   */
  static public void release(ListOfObject aObj)
  {
    gFactory.releaseObject(aObj);
  }

  protected Object newProduct()
  {
    return new ListOfObjectImpl();
  }

  protected void clearObject(Object aObj)
  {
    ((ListOfObject)aObj).destroy();
  }

}
