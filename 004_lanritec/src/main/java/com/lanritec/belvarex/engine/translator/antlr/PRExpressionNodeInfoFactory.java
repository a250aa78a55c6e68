/*
 * Keeps one shared pooled factory, labelled "PRExpressionNodeInfo" with a size of 100, and routes
 * the static acquire and release calls to it.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PRExpressionNodeInfoFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRExpressionNodeInfoFactory.java,v 1.8 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PRExpressionNodeInfoFactory.class);
  private static final int POOL_MAX=100;
  
  /**
   * This must stay below oLog: static fields initialise in textual order, so the constructor only
   * reads oLog once it has been set, not while it is still null.
   */
  private static final PRExpressionNodeInfoFactory gFactory=new PRExpressionNodeInfoFactory();
  
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  public static void release(Object object) {
    gFactory.releaseObject(object,false,true);
  } 
  
  protected Object newProduct() {
    return null; // We do never create real PRExpressionNodeInfo objects.
  }
  
  private PRExpressionNodeInfoFactory() {
    super("PRExpressionNodeInfo",POOL_MAX,oLog);
  } 
}
