package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * <p>Title: PRAbstractSyntaxTreeFactory</p>
 * <p>Description: Manages a pool of PRAbstractSyntaxTree's</p>
 */
public class PRAbstractSyntaxTreeFactory extends AbstractObjectFactory {

  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: PRAbstractSyntaxTreeFactory.java,v 1.7 2006/04/26 21:10:45 builder Exp $");
  static Class class$com$pega$belvarex$engine$translator$antlr$PRAbstractSyntaxTreeFactory = null;
  private static final LogHelper oLog = new LogHelper(class$com$pega$belvarex$engine$translator$antlr$PRAbstractSyntaxTreeFactory == null?(class$com$pega$belvarex$engine$translator$antlr$PRAbstractSyntaxTreeFactory = class$("com.lanritec.belvarex.engine.translator.antlr.PRAbstractSyntaxTreeFactory")):class$com$pega$belvarex$engine$translator$antlr$PRAbstractSyntaxTreeFactory);

  /** routine to convert String name to Class */
  static Class class$(String aClassName) {
    try {
      return Class.forName(aClassName);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Upper bound on pooled trees, passed to the base factory.
   */
  private static final int POOL_MAX = 100;

  private static PRAbstractSyntaxTreeFactory gFactory = new PRAbstractSyntaxTreeFactory();

  private PRAbstractSyntaxTreeFactory() {
    // POOL_MAX is passed as the second argument; the other limits are handed through unchanged.
    super("PRAbstractSyntaxTree", POOL_MAX, 200, 60000, oLog);
  }

  /**
   * Reinitialize self.
   */
  public static void pzInitializeSelf() {
    // Replaces the shared instance. Objects held in the previous pool are no longer reachable
    // through acquire or release.
    gFactory = new PRAbstractSyntaxTreeFactory();
  }

  /**
   * Remove this factory and clear the shared instance.
   */
  public void pzRemoveSelf() {
    super.removeSelf();
    // After this, the static acquire and release throw NullPointerException until pzInitializeSelf
    // runs again.
    gFactory = null;
  }

  /**
   * Acquire an PRAbstractSyntaxTree from the pool
   */
  public static Object acquire() {
    return (gFactory.acquireObject());
  }

  /**
   * Release an PRAbstractSyntaxTree back to the pool
   */
  public static void release(Object pooledObject) {
    // Trees are expected to be initialized by the caller (see AntlrFactory.freeAST) before they
    // reach the pool.
    gFactory.releaseObject(pooledObject, false, true);
  }

  /**
   * Creates no new product; always returns null.
   */
  protected Object newProduct() {
    // The pool never creates trees of its own; it can only hand back instances that were released
    // earlier.
    return null;
  }

}
