/*
 * Holds a single pooled factory for "PRFunctionNodeInfo" with size 100 and routes the static
 * acquire and release calls to it; newProduct hands back null, so the factory never builds an
 * instance itself.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PRFunctionNodeInfoFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRFunctionNodeInfoFactory.java,v 1.8 2006/09/11 13:19:48 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PRFunctionNodeInfoFactory.class);
  private static final int POOL_MAX=100;
  
  /**
   * Static fields initialise in declaration order, so this must follow oLog, which the private
   * constructor passes to the base class.
   */
  private static final PRFunctionNodeInfoFactory gFactory=new PRFunctionNodeInfoFactory();
  
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  public static void release(Object object) {
    gFactory.releaseObject(object,false,true);
  } 
  
  // Products are never created here.
  protected Object newProduct() {
    return null;
  }
  
  private PRFunctionNodeInfoFactory() {
    super("PRFunctionNodeInfo",POOL_MAX,oLog);
  } 
}
