package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pool for semantic analyzer objects, capped at 10; it never creates analyzers itself.
 */
public class SemanticAnalyzerFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SemanticAnalyzerFactory.java,v 1.7 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(SemanticAnalyzerFactory.class);
  private static final int POOL_MAX=10;
  
  /**
   * Single instance created at class load and reached only through the static methods.
   */
  private static final SemanticAnalyzerFactory gFactory=new SemanticAnalyzerFactory();
  
  /**
   * This is the Factory method that will acquire an instance of SemanticAnalyzer.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
   } 
  
  /**
   * This is the Factory method that will release an instance of SemanticAnalyzer.
   */
  public static void release(Object object) {
    // One-argument release, matching the lexer and parser pools.
    gFactory.releaseObject(object);
  } 
  
  /**
   * Returns null instead of creating a new SemanticAnalyzer object.
   */
  protected Object newProduct() {
    // Acquire on an empty pool therefore returns null, never a fresh analyzer.
    return null;
  }
  
  /** 
   * Create a new instance of a Factory for SemanticAnalyzer objects.
   */
  private SemanticAnalyzerFactory() {
    super("SemanticAnalyzer",POOL_MAX,oLog);
  } 
}
