package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for constant node info objects, holding at most POOL_MAX of them; it never creates
 * instances itself.
 */
public class PRConstantNodeInfoFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRConstantNodeInfoFactory.java,v 1.8 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PRConstantNodeInfoFactory.class);
  private static final int POOL_MAX=100;
  
  /**
   * Sole instance, created when the class loads and reached only through the static acquire and
   * release methods.
   */
  private static final PRConstantNodeInfoFactory gFactory=new PRConstantNodeInfoFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PRConstantNodeInfo.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of PRConstantNodeInfo.
   */
  public static void release(Object object) {
    // Same three-argument release as the other node info factories.
    gFactory.releaseObject(object,false,true);
  } 
  
  /**
   * Returns null instead of creating a new PRConstantNodeInfo object.
   */
  protected Object newProduct() {
    // Because nothing is created here, acquire yields null once the pool is empty, and callers
    // must handle that.
    return null; // We do never create real ConstantNode objects.
  }
  
  /** 
   * Create a new instance of a Factory for PRConstantNodeInfo objects.
   */
  private PRConstantNodeInfoFactory() {
    super("PRConstantNodeInfo",POOL_MAX,oLog);
  } 
}
