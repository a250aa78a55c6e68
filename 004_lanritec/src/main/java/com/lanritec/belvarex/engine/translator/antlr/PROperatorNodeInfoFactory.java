package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for operator node info objects, holding up to POOL_MAX; it never creates instances.
 */
public class PROperatorNodeInfoFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PROperatorNodeInfoFactory.java,v 1.8 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PROperatorNodeInfoFactory.class);
  private static final int POOL_MAX=100;
  
  /**
   * Single instance built at class load; the private constructor blocks any second pool.
   */
  private static final PROperatorNodeInfoFactory gFactory=new PROperatorNodeInfoFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PROperatorNodeInfo.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of PROperatorNodeInfo.
   */
  public static void release(Object object) {
    // Uses the three-argument release, like the other node info factories.
    gFactory.releaseObject(object,false,true);
  } 
  
  /**
   * Returns null instead of creating a new PROperatorNodeInfo object.
   */
  protected Object newProduct() {
    // With nothing ever created, an acquire on an empty pool hands back null.
    return null; // We do never create real PROperatorNodeInfo objects.
  }
  
  /** 
   * Create a new instance of a Factory for PROperatorNodeInfo objects.
   */
  private PROperatorNodeInfoFactory() {
    super("PROperatorNodeInfo",POOL_MAX,oLog);
  } 
}
