package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.internal.declare.infengine.NetworkNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * The Network Node Factory for Runtime Awareness Graph
 *
 */
public class NetworkNodeFactory extends AbstractObjectFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: NetworkNodeFactory.java 596 2009-10-05 15:57:42Z jdoe $");
  private static final LogHelper oLog = new LogHelper(NetworkNodeFactory.class);

  /**
   * At most this many released nodes are kept for reuse.
   */
  private static final int NETWORK_NODE_MAX = 100;
  private static final String TYPE = "NetworkNode";

  private static final NetworkNodeFactory gFactory = new NetworkNodeFactory();

  private NetworkNodeFactory()
  {
    super(TYPE, NETWORK_NODE_MAX, oLog);

  }
  
  /**
   * acquire a NetworkNode from the factory and initialize it
   *
   * @return the initialized NetworkNode
   */
  static public NetworkNode acquire(Object aObj, byte aObjType)
  {
	  NetworkNode nn = (NetworkNode) gFactory.acquireObject();
	  // A reused node keeps nothing from its last use because clearObject ran when it was
	  // released; initialize sets its new state.
	  nn.initialize(aObj, aObjType);
	  return nn;
  }

  /**
   * release a NetworkNode back to the factory
   */
  static public void release(NetworkNode nn)
  {
    // The node goes back to the pool and must not be used after this call.
    gFactory.releaseObject(nn);
  }

  protected Object newProduct()
  {
    return new NetworkNode();
  }

  protected void clearObject(Object nn)
  {
    ((NetworkNode)nn).clear();
  }
}
