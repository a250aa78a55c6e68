package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This factory provides reuseable DeclarativePageDefinition instances
 * 
 * 
 */
public class DeclarativePageDefinitionFactory extends AbstractObjectFactory
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionFactory.java,v 1.2 2006/04/26 21:10:14 devuser Exp $");

	/**
	 * factoryClass is resolved lazily and stored in the static field so the logger can be built
	 * during static initialisation.
	 */
	private final static LogHelper oLog = new LogHelper(
			DeclarativePageDefinitionFactory.factoryClass == null ? (DeclarativePageDefinitionFactory.factoryClass = loadClass("com.lanritec.belvarex.engine.infengine.DeclarativePageDefinitionFactory"))
					: DeclarativePageDefinitionFactory.factoryClass);

	/**
	 * Passed to the superclass with 100 and 60000; their exact meaning is set by
	 * AbstractObjectFactory.
	 */
	private static final int DEFINITION_MAX = 20;

	private static DeclarativePageDefinitionFactory gDeclarativePageDefinitionFactory = new DeclarativePageDefinitionFactory();

	static Class factoryClass;

	private DeclarativePageDefinitionFactory()
	{
		super("DeclarativePageDefinition", DEFINITION_MAX, 100, 60000, oLog);
	}

	public static void pzInitializeSelf()
	{
		gDeclarativePageDefinitionFactory = new DeclarativePageDefinitionFactory();
	}

	public void pzRemoveSelf()
	{
		super.removeSelf();
		gDeclarativePageDefinitionFactory = null;
	}

	/**
	 * Acquires a DeclarativePageDefinition instance for
	 * aRuleDeclarePageDefinition and initializes it.
	 * 
	 * @param aRuleDeclarePageDefinition the Rule-Declare-Pages instance (ClipboardPage) to
	 *            use to initialize a DeclarativePageDefinition instance
	 * 
	 * @return the initialized DeclarativePageDefinition instance
	 */
	public static DeclarativePageDefinition acquire(ClipboardPage aRuleDeclarePageDefinition)
	{
		DeclarativePageDefinition def = (DeclarativePageDefinition) gDeclarativePageDefinitionFactory
				.acquireObject();
		// Every pooled object is reinitialised from the rule page before being handed out, so no
		// state from an earlier use survives.
		def.initialize(aRuleDeclarePageDefinition);
		return def;
	}

	/**
	 * Release the supplied DeclarativePageDefinition instance back to the
	 * factory's cache
	 * 
	 * @param aRef The DeclarativePageDefinition instance
	 */
	public static void release(DeclarativePageDefinition aRef)
	{
		gDeclarativePageDefinitionFactory.releaseObject(aRef);
	}

	protected Object newProduct()
	{
		return new DeclarativePageDefinition();
	}

	protected void clearObject(Object aRef)
	{
		((DeclarativePageDefinition)aRef).cleanForReuse();
	}

	/**
	 * This method loads the specified class using the current class loader.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turns the checked lookup failure into an Error so it can be thrown from a static
			// initialiser.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
