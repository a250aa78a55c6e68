/*
 * Keeps a single shared pool of PRThreadBase objects on top of AbstractObjectFactory, with 20
 * passed as its limit. acquire and release go through that one pool instance; the factory creates
 * new instances and clears or disposes them through the PRThreadBase hooks.
 */
package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * Factory providing thread pooling for
 * {@link com.lanritec.belvarex.engine.context.PRThreadBase PRThreadBase}
 * instances.
 */
public class PRThreadFactory extends AbstractObjectFactory
{
public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
public static final String VERSION = ModuleVersion.register("$Id: PRThreadFactory.java,v 1.5 2006/09/11 13:19:48 asmith Exp $");

private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.context.PRThreadFactory.class);
private static final int THREAD_MAX = 20;

private static final PRThreadFactory gRequestorFactory = new PRThreadFactory();

private PRThreadFactory()
{
  // The name, the THREAD_MAX value and the logger are passed to the superclass that manages the
  // pool.
  super("PRThreadBase", THREAD_MAX, oLog);
}

/**
 * Gets a <code>PRThreadBase</code> from the pool.
 */
public static PRThreadBase acquire()
{
  return (PRThreadBase)gRequestorFactory.acquireObject();
}

/**
 * Returns a <code>PRThreadBase</code> to the pool.
 */
public static void release(PRThreadBase aThread)
{
  gRequestorFactory.releaseObject(aThread);
}

protected Object newProduct()
{
  return new PRThreadBase();
}

/**
 * Clears an instance through clearForReuse so that it can be handed out again.
 */
protected void clearObject(Object aThread)
{
  ((PRThreadBase)aThread).clearForReuse();
}

/**
 * Clears an instance through clearForDisposal when the pool discards it rather than reusing it.
 */
protected void disposeObject(Object aObj)
{
  ((PRThreadBase)aObj).clearForDisposal();
}

}
