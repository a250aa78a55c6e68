/*
 * Pools ReferenceElement objects through an AbstractObjectFactory kept in a static singleton.
 * acquire takes a pooled instance or a fresh one from newProduct and initializes it with the given
 * name and subscript; release hands it back. pzRemoveSelf sets the singleton to null, so acquire
 * and release fail until pzInitializeSelf creates a new factory.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class ReferenceElementFactory extends AbstractObjectFactory
{
	public static final String
		COPYRIGHT = "Copyright (c) 2005 Example Corp.",
		VERSION   = ModuleVersion.register(
			"$Id: ReferenceElementFactory.java,v 1.6 2006/04/26 21:10:45 buser Exp $");

	private static final LogHelper oLog = new LogHelper( (ReferenceElementFactory.classReferenceElementFactory == null)
			? (ReferenceElementFactory.classReferenceElementFactory = loadClass("com.lanritec.belvarex.engine.clipboard.ReferenceElementFactory"))
			: ReferenceElementFactory.classReferenceElementFactory);

	private static final int REFERENCEELEMENT_MAX = 100;

	private static ReferenceElementFactory gReferenceElementFactory =
		new ReferenceElementFactory();

	static Class classReferenceElementFactory;

	private ReferenceElementFactory()
	{
		// The second limit passed is always twice REFERENCEELEMENT_MAX.
		super("ReferenceElement", REFERENCEELEMENT_MAX, 2 * REFERENCEELEMENT_MAX, 60000, oLog);
	}

	public static void pzInitializeSelf()
	{
		gReferenceElementFactory = new ReferenceElementFactory();
	}

	public void pzRemoveSelf()
	{
		super.removeSelf();
		gReferenceElementFactory = null;
	}

	public static ReferenceElement acquire(String aName, String aSubscript) 
	{
		ReferenceElement element = (ReferenceElement) gReferenceElementFactory.acquireObject();
		// Re-initializing overwrites all of the element's state, so a recycled object matches one
		// built with the public constructor.
		element.initialize(aName, aSubscript);
		return element;
	}
	
	public static void release(ReferenceElement aElement) 
	{
		gReferenceElementFactory.releaseObject( aElement );
	}

	/**
	 * Uses the protected empty constructor; the fields stay at their defaults until acquire
	 * initializes them.
	 */
	protected Object newProduct()
	{
		return new ReferenceElement();
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
