/*
 * Unchecked exception that wraps a cause and refuses to be built without one.
 */
package com.lanritec.belvarex.pub;

public class PRBootstrapRuntimeException
	extends RuntimeException
{
    private static final String VERSION = "$Id: PRBootstrapRuntimeException.java 0 2024-03-15 20:51:47Z - $";
    
	private static final long serialVersionUID = 1L;
	
	public PRBootstrapRuntimeException(Throwable aException)
	{
        super(aException);
        
		// The superclass constructor has already run by now, so a missing cause is only caught
		// here and reported as IllegalArgumentException.
		if (aException == null)
        {
			throw new IllegalArgumentException("PRBootstrapRuntimeExceptions must have a cause");
        }
	}
}
