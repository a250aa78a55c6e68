package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for parser objects, capped at 10; it only hands back instances that were released earlier.
 */
public class PegaParserFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PegaParserFactory.java,v 1.7 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PegaParserFactory.class);
  /**
   * Lower than the node info pools' cap of 100.
   */
  private static final int POOL_MAX=10;
  
  private static final PegaParserFactory gFactory=new PegaParserFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PegaParser.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
   } 
  
  /**
   * This is the Factory method that will release an instance of PegaParser.
   */
  public static void release(Object object) {
    // Uses the one-argument release, as the other pools capped at 10 do.
    gFactory.releaseObject(object);
  } 
  
  /**
   * Returns null instead of creating a new PegaParser object.
   */
  protected Object newProduct() {
    // Returning null means acquire yields null when the pool is empty, and callers must handle it.
    return null;
  }
  
  /** 
   * Create a new instance of a Factory for PegaParser objects.
   */
  private PegaParserFactory() {
    super("PegaParser",POOL_MAX,oLog);
  } 
}
