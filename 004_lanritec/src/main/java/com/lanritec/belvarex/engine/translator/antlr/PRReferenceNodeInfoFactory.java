package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for reference node info objects, capped at POOL_MAX, and it never creates instances itself.
 */
public class PRReferenceNodeInfoFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRReferenceNodeInfoFactory.java,v 1.8 2006/09/11 13:19:48 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PRReferenceNodeInfoFactory.class);
  private static final int POOL_MAX=100;
  
  /**
   * Sole shared pool instance, created at class load.
   */
  private static final PRReferenceNodeInfoFactory gFactory=new PRReferenceNodeInfoFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PRReferenceNodeInfo.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of PRReferenceNodeInfo.
   */
  public static void release(Object object) {
    // Uses the three-argument release, like the other node info factories.
    gFactory.releaseObject(object,false,true);
  } 
  
  /**
   * Returns null instead of creating a new PRReferenceNodeInfo object.
   */
  protected Object newProduct() {
    // Because this returns null, acquire gives null when the pool is empty, so callers must build
    // their own instance then.
    return null; // We do never create real PRReferenceNodeInfo objects.
  }
  
  /** 
   * Create a new instance of a Factory for PRReferenceNodeInfo objects.
   */
  private PRReferenceNodeInfoFactory() {
    super("PRReferenceNodeInfo",POOL_MAX,oLog);
  } 
}
