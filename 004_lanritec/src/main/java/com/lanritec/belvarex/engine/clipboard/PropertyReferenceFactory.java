/*
 * Supplies pooled PropertyReference objects through one private singleton built on
 * AbstractObjectFactory, named "PropertyReference", with a limit of 20. Callers take an instance
 * with acquire and give it back with release. newProduct makes fresh references, and clearObject
 * empties one with clear when the base factory calls it.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PropertyReferenceFactory extends AbstractObjectFactory
{
	
	public static final String COPYRIGHT =
			"Copyright (c) 2005 Sample Vendor Co.";
	public static final String VERSION =
			ModuleVersion.register("$Id: PropertyReferenceFactory.java,v 1.6 2006/09/11 13:19:47 kjones Exp $");
	
	/**
	 * The logger's class is looked up by name through loadClassForName on first use and cached in
	 * propertyReferenceFactoryClass.
	 */
	private static final LogHelper oLog =
		new LogHelper( PropertyReferenceFactory.propertyReferenceFactoryClass == null ?
						(PropertyReferenceFactory.propertyReferenceFactoryClass =
							loadClassForName( "com.lanritec.belvarex.engine.clipboard.PropertyReferenceFactory" )) :
						PropertyReferenceFactory.propertyReferenceFactoryClass
					);

	private static final int PROPERTYREFERENCE_MAX = 20;

	/** The one and only instance.  */
	private static final PropertyReferenceFactory gPropertyReferenceFactory = new PropertyReferenceFactory();

	/**
	 * The constructor is private, so gPropertyReferenceFactory is the only instance.
	 */
	private PropertyReferenceFactory()
	{
		super( "PropertyReference", PROPERTYREFERENCE_MAX, oLog );
	}

	public static PropertyReference acquire()
	{
		return (PropertyReference) gPropertyReferenceFactory.acquireObject();
	}

	public static void release( PropertyReference aRef )
	{
		gPropertyReferenceFactory.releaseObject( aRef );
	}

	protected Object newProduct()
	{
		return new PropertyReference();
	}

	protected void clearObject(final Object aRef )
	{
		((PropertyReference)aRef).clear();
	}

	static Class propertyReferenceFactoryClass;
    /**
     * A missing class becomes a NoClassDefFoundError with the same message, so class
     * initialisation fails instead of continuing with null.
     */
    static Class loadClassForName( final String    aClassName )
    {
        try
        {
            return Class.forName( aClassName );
        }
        catch ( final ClassNotFoundException ex )
        {
        	throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

}
