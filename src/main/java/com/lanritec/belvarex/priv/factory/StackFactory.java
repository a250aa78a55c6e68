/*
 * Hands out and takes back java.util.Stack instances through one shared factory built on
 * AbstractObjectFactory. The static acquire and release calls both go to that single instance,
 * which calls back newProduct to make an empty Stack and clearObject to empty one that is handed
 * back. A stack should be released only once its holder is done with it.
 */
package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Stack;

public class StackFactory extends AbstractObjectFactory {
	
	/*=======================================*/
	/*    Static Constants and Variables     */
	/*=======================================*/
	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: StackFactory.java 0 2019-10-10 14:59:45Z - $");

	/*=======================================*/
	/*           Static Variables            */
	/*=======================================*/
	private static final LogHelper oLog = new LogHelper(StackFactory.class);

	/*=======================================*/
	/*           Private Constants           */
	/*=======================================*/
	private static final int STACK_MAX = 20;

	/*=======================================*/
	/*             Private Variables         */
	/*=======================================*/
	private static final StackFactory gFactory	= new StackFactory();

	/*======================================*/
	/*             Constructors             */
	/*======================================*/
	private StackFactory() {
		// The private constructor makes gFactory the only instance; it passes the name "Stack",
		// STACK_MAX (20) and this class's logger to the base factory.
		super("Stack", STACK_MAX, oLog);
	}
	
	/*======================================*/
	/*             Public Methods           */
	/*======================================*/
	public static Stack acquire() {
		// The cast is to the raw Stack type, so callers get no checking of element types.
		return (Stack) gFactory.acquireObject();
	}
	
	public static void release(Stack sb) {
		gFactory.releaseObject(sb);
	}
	
	/*======================================*/
	/*            Protected Methods         */
	/*======================================*/
	protected Object newProduct() {
		// Create a new Stack
		return new Stack<>();
	}

	protected void clearObject(Object sb) {
		// empty the stack before it is reused
		((Stack)sb).clear();
	}

}
