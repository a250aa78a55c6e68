/*
 * Pools DeclarativePageDefinitionImpl objects through a single factory instance that is created
 * when the class loads. acquire takes an instance from the base pool and initializes it from a
 * rule page and thread. release hands it back. newProduct and clearObject are the hooks the base
 * class uses to create new instances and to wipe returned ones with cleanForReuse. A caller is
 * expected to pair each acquire with one release.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

public class DeclarativePageDefinitionFactory extends
						AbstractObjectFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public static final String VERSION =   ModuleVersion.register("$Id: DeclarativePageDefinitionFactory.java 0 2019-10-10 14:59:01Z - $");

	private static final LogHelper oLog                    = new LogHelper(DeclarativePageDefinitionFactory.class);
	private static final int       DEFINITION_MAX = 20;

	/* Singleton instance of the class */
	private static final DeclarativePageDefinitionFactory gDeclarativePageDefinitionFactory =   new DeclarativePageDefinitionFactory();

	/**
	 * Passes the name, the limit of 20 and the logger to the base factory. oLog is declared above
	 * the singleton field, so it is already set when this constructor runs.
	 */
	private DeclarativePageDefinitionFactory() {
		super("DeclarativePageDefinition", DEFINITION_MAX, oLog);
	}

	/**
	 * Same as the three-argument form with error logging on.
	 */
	public static DeclarativePageDefinitionImpl acquire(ClipboardPage aRuleDeclarePageDefinition, PRThread aThread) {
		return acquire(aRuleDeclarePageDefinition, aThread, true);
	}

	/**
	 * The cast relies on every pooled object coming from newProduct. initialize runs on every
	 * acquire, so a reused instance is refilled from the given page.
	 */
	public static DeclarativePageDefinitionImpl acquire(ClipboardPage aRuleDeclarePageDefinition, PRThread aThread, boolean aLogErrors) {
		final DeclarativePageDefinitionImpl def =
				(DeclarativePageDefinitionImpl) gDeclarativePageDefinitionFactory.acquireObject();
		def.initialize(aRuleDeclarePageDefinition, aThread, aLogErrors);
		return def;
	}

	public static void release(DeclarativePageDefinition aRef)
	{
		// The caller should stop using the definition after this, since the pool may clean it and
		// give it to another caller.
		gDeclarativePageDefinitionFactory.releaseObject(aRef);
	}

	protected Object newProduct()
	{
		return new DeclarativePageDefinitionImpl();
	}

	/**
	 * Resets a returned instance so the next acquire starts from a clean state before initialize
	 * fills it.
	 */
	protected void clearObject(Object aRef)
	{
		((DeclarativePageDefinitionImpl) aRef).cleanForReuse();
	}

}
