/*
 * Pools java.util.Stack instances through one shared factory instance, built with the name "Stack"
 * and STACK_MAX; callers acquire a stack, use it and release it back.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Stack;

public class StackFactory extends AbstractObjectFactory
{
   	private static final String VERSION = ModuleVersion.register("$Id: StackFactory.java 31 2009-06-24 13:38:04Z devuser1 $");

	private static final LogHelper oLog = new LogHelper(StackFactory.class);
	
	private static final int STACK_MAX = 20;
	
	private static final StackFactory gFactory = new StackFactory();

	private StackFactory()
	{
		super("Stack", STACK_MAX, oLog);
	}

	public static java.util.Stack acquire()
	{
		return (Stack)gFactory.acquireObject();
	}
	
	public static void release(final java.util.Stack sb)
	{
		gFactory.releaseObject(sb);
	}

	@Override
	protected Object newProduct()
	{
	    return new java.util.Stack();
	}

	/**
	 * Emptying the stack here lets a reused stack start with no elements.
	 */
	@Override
	protected void clearObject(final Object sb)
	{
	    ((java.util.Stack)sb).clear();
	}
}
