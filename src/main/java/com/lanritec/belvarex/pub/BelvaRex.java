package com.lanritec.belvarex.pub;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.pub.context.Engine;

/**
 * <p>BelvaRex provides static access to methods that have a low level of dependencies
 * on the rest of the BelvaRex runtime codebase.  <strong>Clients must not
 * obtain the reference to the Engine and then attempt to access its methods via reflection</strong>;
 * To do so could have unpredictable results.</p>
 */
public class BelvaRex
{
	private static final String VERSION = "$Id: BelvaRex.java 0 2024-03-15 20:51:47Z - $";
    
	/**
	 * Row 0 names the engine implementation class and row 1 its no-argument getInstance, which
	 * getEngine calls statically.
	 */
	private static final Object[][] gDescriptor = 
	{
		{ "com.lanritec.belvarex.session.internal.mgmt.EngineImpl", BelvaRex.class },
		{ "getInstance", new Class[0] }
	};

	// Any failure while obtaining the engine is wrapped in a RuntimeException.
	public static Engine getEngine()
	{
		Engine engHandle = null;

		try
		{
			engHandle = (Engine)AppServerBridgeToPega.invokeMethod(gDescriptor, 0, null, new Object[0]);
			return engHandle;
		}
		catch (Throwable ex)
		{
			throw new RuntimeException("Unable to create engine instance - class path be wrong, or contain invalid contents", ex );
		}
	}
	public static void main( String [] args )
	{
		// With no arguments there is no class to run, so only the usage text is printed.
		if ( (args == null) || (args.length==0) )
		{
			System.out.println( "Usage: BelvaRex <class-to-invoke> <parameters-to-that-class>" );
			return;
		}
		
		String className = args[0];
		// Drops args[0], the class name. For example, {"X","a","b"} becomes {"a","b"}.
		String [] remainingArgs = new String[args.length-1];
		System.arraycopy( args, 1, remainingArgs, 0, args.length-1 );
		
		Object [][] descriptor = new Object[][]
		{
			{ className, BelvaRex.class },
			{ "main", new Class[]{ String[].class } }
		};
		
		// The array is wrapped in an Object[] so it reaches the target main as a single String[]
		// argument rather than being spread out.
		AppServerBridgeToPega.invokeMethod( descriptor, 0, null, new Object [] { remainingArgs } );
	}
	/**
	 * This is a wrapper to Reflection; if clients wanted to construct something similar, they
	 * could put this at the end of their lengthier Reflection code to drive the completion 
	 * of the call.   Note an important pitfall:  the array of Objects which are the arguments
	 * to the invocation are not checked for anything (primitive types are _not_ handled):  
	 * it's up to the caller to make sure that there's the right number and order,
	 * and that primitive types are converted to Java wrappers as their getXValue()
	 * methods will otherwise be expected.   n.b., using a reflection wrapper like
	 * this pretty much loses the possibility of having the debugger tell the user
	 * where underlying errors occurred (or in fact which methods are being serviced)
	 * and the developer reduces him or herself to reading text of possibly cascading
	 * exceptions as best as they can.
	 * 
	 * @param aClassName		classname (required)
	 * @param aMethodName		methodname (required)
	 * @param args				invocation arguments, may be null
	 */
	public static void invoke( String aClassName, String aMethodName, Object [] args )
	{
		if ( (aClassName==null) || (aClassName.length()==0) ) throw new IllegalArgumentException( "classname must be specified" );
		if ( (aMethodName==null) || (aMethodName.length()==0) ) throw new IllegalArgumentException( "methodname must be specified" );
		// A null argument array is treated as an empty one.
		if ( args==null ) args = new Object[0];

		Object [][] descriptor = new Object[][]
		{
			{ aClassName, BelvaRex.class },
			{ aMethodName, new Class[]{ Object[].class } }
		};
		AppServerBridgeToPega.invokeMethod( descriptor, 0, null, new Object[]{ args } );
		return;
	}
}
