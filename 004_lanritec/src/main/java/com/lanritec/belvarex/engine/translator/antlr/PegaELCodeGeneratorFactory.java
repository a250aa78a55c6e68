package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for code generator objects, with a smaller cap of 10 than the node info pools' 100.
 */
public class PegaELCodeGeneratorFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PegaELCodeGeneratorFactory.java,v 1.7 2006/09/11 13:19:48 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PegaELCodeGeneratorFactory.class);
  /**
   * Ten here against 100 for the node info factories, so at most ten released generators are held.
   */
  private static final int POOL_MAX=10;
  
  private static final PegaELCodeGeneratorFactory gFactory=new PegaELCodeGeneratorFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PegaELCodeGenerator.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of PegaELCodeGenerator.
   */
  public static void release(Object object) {
    // One-argument release, unlike the three-argument form the node info factories use.
    gFactory.releaseObject(object);
  } 
  
  /**
   * Returns null instead of creating a new PegaELCodeGenerator object.
   */
  protected Object newProduct() {
    // Nothing is created here, so acquire returns null when no released generator is pooled.
    return null;
  }
  
  /** 
   * Create a new instance of a Factory for PegaELCodeGenerator objects.
   */
  private PegaELCodeGeneratorFactory() {
    super("PegaELCodeGenerator",POOL_MAX,oLog);
  } 
}
