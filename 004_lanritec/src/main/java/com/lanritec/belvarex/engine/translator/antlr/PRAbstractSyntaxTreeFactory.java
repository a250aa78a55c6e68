package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Pooling factory that never builds objects itself, so acquire returns only instances that callers
 * earlier handed back through release.
 */
public class PRAbstractSyntaxTreeFactory extends AbstractObjectFactory {
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRAbstractSyntaxTreeFactory.java,v 1.8 2006/09/11 13:19:47 devuser Exp $");
  
  private static final LogHelper oLog=new LogHelper(PRAbstractSyntaxTreeFactory.class);
  private static final int POOL_MAX=100;
  
  /**
   * Single shared instance created at class load; the private constructor keeps every caller on
   * this one pool.
   */
  private static final PRAbstractSyntaxTreeFactory gFactory=new PRAbstractSyntaxTreeFactory();
  
  /**
   * This is the Factory method that will acquire an instance of PRAbstractSyntaxTree.
   */
  public static Object acquire(){
    return gFactory.acquireObject();
  } 
  
  /**
   * This is the Factory method that will release an instance of PRAbstractSyntaxTree.
   */
  public static void release(Object object) {
    // Releases use the three-argument form, unlike the lexer and parser factories, which call the
    // one-argument form.
    gFactory.releaseObject(object,false,true);
  } 
  
  /**
   * Returns null instead of creating a new PRAbstractSyntaxTree object.
   */
  protected Object newProduct() {
    // Because this returns null, an acquire on an empty pool can yield null.
    return null; // We do never create real tree objects.
  }
  
  /** 
   * Create a new instance of a Factory for PRAbstractSyntaxTree objects.
   */
  private PRAbstractSyntaxTreeFactory() {
    super("PRAbstractSyntaxTree",POOL_MAX,oLog);
  } 
}
