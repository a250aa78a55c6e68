package com.lanritec.belvarex.engine.factory;

import com.lanritec.belvarex.engine.context.PRStackFrameImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractThreadLocalObjectFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Pool of stack frames built on a thread-local object factory, so frames are acquired and released
 * per thread through one static instance.
 */
public class StackFrameFactory extends AbstractThreadLocalObjectFactory
{

    public static final String    COPYRIGHT = "Copyright (c) 2004  Example Corp.";
    public static final String    VERSION   = ModuleVersion
                                                .register( "$Id: StackFrameFactory.java,v 1.9 2006/09/19 19:03:34 jsmith Exp $" );

    private static final LogHelper oLog = new LogHelper( 
        (null != StackFrameFactory.cachedClass ) ? StackFrameFactory.cachedClass :
            (cachedClass = loadClass( "com.lanritec.belvarex.engine.factory.StackFrameFactory" ))
    );
                                                                                                                                                                         
	/**
	 * This is the approximate maximum number of stack frames per thread.
	 */
    private static final int    PROCESSING_STATUS_MAX  = 50;
    
    /**
     * The factory from where the stack frames that
     * are created and released come
     */
    private static final StackFrameFactory gStackFrameFactory = new StackFrameFactory();
    
    /**
     * Constructor
     */
    private StackFrameFactory()
    {
        // The true flag is passed through to the thread-local base factory along with the size and
        // logger.
        super( "StackFrameImpl", PROCESSING_STATUS_MAX, true, oLog );
    }

    /**
     * This method acquires a frame from the factory and initialises it
     * @param aThread - The thread on which the stack frame resides
     * @param aLabel
     * @return a newly acquired frame
     */
    public static PRStackFrameImpl acquire( PRThreadImpl aThread, String aLabel )
    {
        PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
        sb.initialize( aThread, aLabel );
        return sb;
    }
    
    /**
     * Acquire a frame built on top of an existing stack, using the given step page
     * @param aTopOfStack - The old stack (not the thread part of it)
     * @param aLabel
     * @param aNewParam - The parameter clipboard
     * @param aStepPage - The step page
     * @param aSetPrimary - Set an P() marker to the current Pointer or not
     * @param aNewStatus - Create a new status context for this frame or not
     * @return The newly initialised stack frame
     */
    public static PRStackFrameImpl acquire( PRStackFrameImpl aTopOfStack, String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus ) throws PRException
    {
        PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
        sb.initialize( aTopOfStack, aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus );
        return sb;        
    }
    
    /**
     * Acquire a frame that does not attach to a particular thread
     * @param aTopOfStack - The frame on top of which we build
     * @param aLabel - The label to associate to the stack
     * @param aNewParam - The parameter page to use on this stack
     * @param aSetPrimary - Whether to mark the primary for resolution P() or not
     * @param aNewStatus - Whether to create a new processing status
     * @return The newly initialised frame
     * @throws PRException
     */
    public static PRStackFrameImpl acquire( PRStackFrameImpl aTopOfStack, String aLabel, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus ) throws PRException
    {
        PRStackFrameImpl sb = (PRStackFrameImpl)gStackFrameFactory.acquireObject();
        sb.initialize( aTopOfStack, aLabel, aNewParam, aSetPrimary, aNewStatus );
        return sb;        
    }    

    /**
     * Text report of the factory's usage counters, as built by the base factory.
     */
    public static String getReport()
    {
    	return gStackFrameFactory.report();
    }
    
    /**
     * Pushes the calling thread's counts into the global totals kept by the base factory.
     */
    public static void updateGlobalCountsForThread()
    {
    	gStackFrameFactory.updateGlobalCounts();
    }
    /**
     * @param aStackFrame the stack frame to be released to the factory for reuse
     */
    public static void release( PRStackFrameImpl aStackFrame )
    {
        gStackFrameFactory.releaseObject( aStackFrame );
    }
    
    /**
     * Create a new parametrised child object
     * @return A newly created child
     */
    protected Object newProduct()
    {
        return new PRStackFrameImpl();
    }
    
    /**
     * Resets a frame before reuse so that labels, pages and status from its previous use are
     * dropped.
     */
    protected void clearObject( Object aStackFrame )
    {
        ((PRStackFrameImpl)aStackFrame).clearForReuse();
    }
    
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
			throw new NoClassDefFoundError( e.getMessage() );
		}
		return oCachedClass;
	}

	static Class cachedClass;
    
}
