/*
 * Provides pooled DeclarativePageDefinitionImpl objects through a single static factory instance.
 * acquire takes an object from the pool and initializes it with the rule page and thread before
 * returning it. release hands the object back to the pool. newProduct and clearObject are the
 * hooks that create fresh definitions and reset them with cleanForReuse.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Factory for creating {@link com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition}
 * objects--as well as managing references to them.
 */

public class DeclarativePageDefinitionFactory extends AbstractObjectFactory
{
  private static final String VERSION =
		  ModuleVersion.register("$Id: DeclarativePageDefinitionFactory.java 27917 2012-05-22 07:50:20Z devuser2 $");

  /**
   * Passed as the size argument to the pooling base class.
   */
  private static final int DEFINITION_MAX = 20;
  private static final LogHelper oLog    = new LogHelper(DeclarativePageDefinitionFactory.class);

  private static final DeclarativePageDefinitionFactory gDeclarativePageDefinitionFactory = new DeclarativePageDefinitionFactory();

  private DeclarativePageDefinitionFactory() {
	  super("DeclarativePageDefinition", DEFINITION_MAX, oLog);

  }

  /**
   * Enables error logging by default.
   */
  public static DeclarativePageDefinitionImpl acquire(ClipboardPage aRuleDeclarePageDefinition, PRThread aThread)
  {
	  return acquire (aRuleDeclarePageDefinition, aThread, true);
  }

  /**
   * The returned definition is fully initialized and should be passed back to release when no
   * longer needed.
   */
  public static DeclarativePageDefinitionImpl acquire(ClipboardPage aRuleDeclarePageDefinition, PRThread aThread, boolean aLogErrors)
  {
    DeclarativePageDefinitionImpl def =
      (DeclarativePageDefinitionImpl)gDeclarativePageDefinitionFactory.acquireObject();
    def.initialize(aRuleDeclarePageDefinition, aThread, aLogErrors);
    return def;
  }

  public static void release(DeclarativePageDefinition aRef)
  {
    gDeclarativePageDefinitionFactory.releaseObject(aRef);
  }

  @Override
  protected Object newProduct() {
    return new DeclarativePageDefinitionImpl();
  }

  @Override
  protected void clearObject(Object aRef) {
	  ((DeclarativePageDefinitionImpl)aRef).cleanForReuse();
  }
}
