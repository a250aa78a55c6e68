package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for lexer objects, capped at 10; it never creates instances, so an acquire on an empty pool
 * yields null.
 */
public class PegaLexerFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PegaLexerFactory.java,v 1.7 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PegaLexerFactory.class);
  /**
   * Lower than the node info pools' cap of 100.
   */
  private static final int POOL_MAX=10;
  
  private static final PegaLexerFactory gFactory=new PegaLexerFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PegaLexer.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of PegaLexer.
   */
  public static void release(Object object) {
    // Uses the one-argument release form, unlike the node info factories.
    gFactory.releaseObject(object);
  } 
  
  /**
   * Returns null instead of creating a new PegaLexer object.
   */
  protected Object newProduct() {
    // Callers must be ready for null from acquire whenever the pool holds nothing.
    return null;
  }
  
  /** 
   * Create a new instance of a Factory for PegaLexer objects.
   */
  private PegaLexerFactory() {
    super("PegaLexer",POOL_MAX,oLog);
  } 
}
