package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for translator context objects, capped at 10; it returns only instances released earlier.
 */
public class TranslatorContextFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: TranslatorContextFactory.java,v 1.7 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(TranslatorContextFactory.class);
  private static final int POOL_MAX=10;
  
  /**
   * Sole shared pool; the private constructor prevents further instances.
   */
  private static final TranslatorContextFactory gFactory=new TranslatorContextFactory();
  
  /**
   * This is the Factory method that will acquire an instance of TranslatorContext.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of TranslatorContext.
   */
  public static void release(Object object) {
    // One-argument release, matching the other pools capped at 10.
    gFactory.releaseObject(object);
  } 
  
  /**
   * Returns null instead of creating a new TranslatorContext object.
   */
  protected Object newProduct() {
    // Because nothing is built here, callers get null from acquire when the pool is empty.
    return null;
  }
  
  /** 
   * Create a new instance of a Factory for TranslatorContext objects.
   */
  private TranslatorContextFactory () {
    super("TranslatorContext",POOL_MAX,oLog);
  } 
}
