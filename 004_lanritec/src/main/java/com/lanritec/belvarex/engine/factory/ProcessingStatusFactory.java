/*
 * Pools ProcessingStatusImpl objects through one private static factory instance: acquire takes an
 * object from the AbstractObjectFactory base and binds it to a thread, and release hands it back,
 * with clearForReuse as the reset step.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.context.PRThread;

public class ProcessingStatusFactory extends AbstractObjectFactory
{

    public static final String    COPYRIGHT = "Copyright (c) 2004  Example Corp.";
    public static final String    VERSION   = ModuleVersion
                                                .register( "$Id: ProcessingStatusFactory.java,v 1.8 2006/09/11 13:19:46 jsmith Exp $" );

    /**
     * The first time this runs, cachedClass is still null, so loadClass resolves this class and
     * stores it in cachedClass.
     */
    private static final LogHelper oLog = new LogHelper( 
                                                (null != ProcessingStatusFactory.cachedClass ) ? ProcessingStatusFactory.cachedClass :
                                                    (cachedClass = loadClass( "com.lanritec.belvarex.engine.factory.ProcessingStatusFactory" ) ) );
    
    private static final int    PROCESSING_STATUS_MAX  = 100;
    /**
     * This must come after oLog, because static fields initialize in order and the constructor
     * passes oLog; placed earlier, it would pass null.
     */
    private static final ProcessingStatusFactory gProcessingStatusFactory = new ProcessingStatusFactory();
    
    private ProcessingStatusFactory()
    {
        // The value 100 is the capacity given to the base factory.
        super( "ProcessingStatusImpl", PROCESSING_STATUS_MAX, oLog );        
    }

    public static ProcessingStatusImpl acquire( PRThread aThread )
    {
        ProcessingStatusImpl sb = (ProcessingStatusImpl)gProcessingStatusFactory.acquireObject();
        // Pooled objects carry no thread, so each acquire binds the caller's thread before
        // returning.
        sb.initialize( aThread );
        return sb;
    }
    
    public static void release( ProcessingStatusImpl sb )
    {
        gProcessingStatusFactory.releaseObject( sb, true, true );
    }
    
    protected Object newProduct()
    {
        return new ProcessingStatusImpl();
    }
    
    protected void clearObject( Object sb )
    {
        ((ProcessingStatusImpl)sb).clearForReuse();
    }
    
    static Class cachedClass ;

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass( String aClassName )
	{
		Class oCachedClass;
		try
		{
			oCachedClass = Class.forName( aClassName );
		}
		catch ( ClassNotFoundException e )
		{
			// A checked exception cannot escape a static field initializer, so it is turned into
			// an Error.
			throw new NoClassDefFoundError( e.getMessage() );
		}
		return oCachedClass;
	}
    
}
