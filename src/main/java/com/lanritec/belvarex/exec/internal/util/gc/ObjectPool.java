package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Pools pre-instantiated objects of a particular class for repeated use.
 * 
 */
public class ObjectPool {

  static public final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";
  static public final String VERSION = ModuleVersion.register(
          "$Id: ObjectPool.java 0 2019-10-10 14:59:04Z - $");
          
  /**
   * Shared by all pools; failures to build an instance are logged here rather than thrown to the
   * caller.
   */
  private static final LogHelper oLog = new LogHelper(ObjectPool.class);
  
  private final static int INITIAL_POOL_SIZE = 10;

  private ArrayList mObjectList = new ArrayList();

  /** The class that this object pool pools. */
  private Class mClass;

  /** How many times has an object been requested? */
  private int mPooledObjectRequestCount;

  /** How many times has an object been instantiated? */
  private int mPooledObjectInstantiationCount;

  private ObjectPool() {
  }

  /**
   * Construct a new pool for a given class.
   */
  public ObjectPool(Class aClass) {
    // Only objects whose exact runtime class equals this one are accepted back by returnObject;
    // subclasses are dropped.
    mClass = aClass;

    // If the no-argument constructor is missing or throws, filling stops early and the pool may
    // start with fewer than INITIAL_POOL_SIZE objects, even zero.
    try {
      Constructor constructor = mClass.getConstructor();

      for (int ii = 0; ii < INITIAL_POOL_SIZE; ii++) {
        mObjectList.add(constructor.newInstance());
        mPooledObjectInstantiationCount++;
      }
    } catch (Exception e) {
      oLog.error(e);
    }
  }

  /**
   * Return one of the pooled objects for a particular pool.
   */
  public Object getObject() {
    if (mObjectList.size() > 0) {
      mPooledObjectRequestCount++;

      // Removes from the front, so objects are handed out in the order they were added or
      // returned.
      return mObjectList.remove(0);
    }

    // if no more objects, instantiate a new one.
    try {
      // Reached only when the pool is empty; the new object is not counted in the pool until it is
      // returned.
      Constructor constructor = mClass.getConstructor();

      mPooledObjectInstantiationCount++;
      mPooledObjectRequestCount++;

      return constructor.newInstance();
    } catch (Exception e) {
      oLog.error(e);
    }

    // Callers must handle null when the class cannot be instantiated.
    return null;
  }

  /**
   * Return an object to the pool.
   */
  public void returnObject(Object obj) {
    if (obj == null) {
      return;
    }

    // Exact class comparison, not instanceof. An object is not checked for being added twice, so a
    // duplicate return puts it in the pool twice.
    if (obj.getClass() == mClass) {
      mObjectList.add(obj);
    }
  }

  /**
   * Describe the object.
   */
  public String toString() {

    return "[object pool (" + mClass.getName() + ") current size: " + mObjectList.size()
            + " total instantiations/requests: " + mPooledObjectInstantiationCount + "/"
            + mPooledObjectRequestCount + "]";
  }
}
