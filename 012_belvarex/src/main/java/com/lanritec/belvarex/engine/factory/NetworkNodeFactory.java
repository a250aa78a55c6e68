package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.infengine.NetworkNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This class is a factory class for NetworkNode's.  Clients should call the <code>acquire()</code> method and then 
 * <code>release()</code> the network node when they are done with it.
 *
 */
public class NetworkNodeFactory extends AbstractObjectFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Ltd.";

  public static final String VERSION = ModuleVersion.register ("$Id: NetworkNodeFactory.java,v 1.7 2006/04/26 21:10:56 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper (NetworkNodeFactory.class);

  /**
   * Gives pool limits of 100 and 200.
   */
  private static final int NETWORK_NODE_MAX = 100;
  private static final String TYPE = "NetworkNode";

  private static NetworkNodeFactory gFactory = new NetworkNodeFactory();

  /**
   * Initialize the factory
   */
  private NetworkNodeFactory()
  {
    super( TYPE, NETWORK_NODE_MAX, NETWORK_NODE_MAX * 2, 60000, oLog);
  }

  /**
   * Re-initialize the factory
   */
  public static void pzInitializeSelf ()
  {
    // Products acquired before this call are released into the new pool.
    gFactory = new NetworkNodeFactory();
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
  public static NetworkNode acquire(Object aObj, byte aObjType)
  {
    NetworkNode nn = (NetworkNode) gFactory.acquireObject();
    // Pooled nodes are cleared on release, so each one is initialized with the object and its type
    // before it is handed out.
    nn.initialize(aObj, aObjType);
    return nn;
  }

  /**
   * Used to release a factory product
   */
  public static void release (NetworkNode nn)
  {
    gFactory.releaseObject(nn);
  }

  /**
   * This the callback to actually construct a NetworkNode.  Called from
   * "acquire" when a new product is needed.
   */
  protected Object newProduct()
  {
    return new NetworkNode();
  }

  /**
   * This is called by the factory pool to return a network node to the inital clean state
   */
  protected void clearObject (Object nn)
  {
    ((NetworkNode) nn).clear();
  }

}
