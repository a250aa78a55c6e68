/*
 * Pools NetworkNode objects through one shared factory instance: acquire binds a pooled node to an
 * object and a type byte through initialize, release returns it, and clearObject calls clear() on
 * nodes the superclass resets. newProduct builds bare nodes, and the values a node carries come
 * only from acquire.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.infengine.NetworkNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Impl of NetworkNodeFactory
 */
public class NetworkNodeFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT =
      "Copyright (c) 2004  Example Corp.";

  public final static String VERSION =
      ModuleVersion.register("$Id: NetworkNodeFactory.java,v 1.8 2006/09/11 13:19:46 devuser Exp $");

  ///////////////////////////////////////////////////////////////////////
  // Private data
  ///////////////////////////////////////////////////////////////////////
  /** Log */
  private static final LogHelper oLog = new LogHelper(NetworkNodeFactory.class);

  /** Pool max */
  private static final int NETWORK_NODE_MAX = 100;

  /** Type string */
  private static final String TYPE = "NetworkNode";

  /** Node factory */
  private static final NetworkNodeFactory gFactory = new NetworkNodeFactory();


  ///////////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////////

  /** Constructor */
  private NetworkNodeFactory()
  {
    // gFactory is declared after oLog, so oLog is already set when this constructor runs for it;
    // reordering those fields would hand the superclass a null log.
    super(TYPE, NETWORK_NODE_MAX, oLog);
  }


  ///////////////////////////////////////////////////////////////////////
  // Public methods
  ///////////////////////////////////////////////////////////////////////

  /** Acquire a node and "set it" */
  public static NetworkNode acquire(Object aObj, byte aObjType)
  {
    NetworkNode nn = (NetworkNode)gFactory.acquireObject();
    // Each acquire overwrites the node's object and type byte, whether the node is new or reused.
    nn.initialize(aObj, aObjType);
    return nn;
  }

  /** Release a node back to the factory */
  public static void release(NetworkNode nn)
  {
    gFactory.releaseObject(nn);
  }


  ///////////////////////////////////////////////////////////////////////
  // Protected methods
  ///////////////////////////////////////////////////////////////////////

  /** @see AbstractObjectFactory#newProduct() */
  protected Object newProduct()
  {
    return new NetworkNode();
  }


  /** @see AbstractObjectFactory#clearObject(Object) */
  protected void clearObject(Object aObj)
  {
    ((NetworkNode)aObj).clear();
  }


}
