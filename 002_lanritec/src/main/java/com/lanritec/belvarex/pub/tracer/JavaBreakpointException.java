/*
 * Provides a checked exception whose main use is invoke(), which throws one shared, prebuilt
 * instance and catches it on the spot. The call therefore always returns normally, and the throw
 * gives a debugger a fixed place to stop. The four constructors only pass a message and a cause on
 * to Exception.
 */
package com.lanritec.belvarex.pub.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This exception is thrown only by invoke(); this java program only exists at
 * the source code level
 *
 * <pre>
 * try {
 * 	JavaBreakpointException.invoke();
 * } catch (JavaBreakpointException e) {
 *
 * }
 * </pre>
 *
 * when you need to force a breakpoint at Java source code level, this helps.
 * Install one breakpoint on the try line, install another on the first line in
 * the catch block, run it in the debugger, and it will hit the first breakpoint
 * always first, and the second one only when you should look at the debugger's
 * threads/call stack.
 *
 */
public class JavaBreakpointException extends Exception {

    private static final long serialVersionUID = -7390323409375707828L;
    public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: JavaBreakpointException.java 0 2019-10-10 14:59:56Z - $");
    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(JavaBreakpointException.class);
    /**
     * Built once when the class is initialized and reused by every invoke() call, so no exception
     * object is created per call. Its stack trace is the one captured during class initialization,
     * not any caller's.
     */
    private static final JavaBreakpointException gInstance = new JavaBreakpointException("default breakpoin"); 
   
    public JavaBreakpointException()
    {
    }

    public JavaBreakpointException(String aMessage)
    {
        super(aMessage);
    }

    public JavaBreakpointException(Throwable aCause)
    {
        super(aCause);
    }

    public JavaBreakpointException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
    
    /*
     * instead going to the way of throwing new JavaBreakpointException(); we will create only one instance
     * and allow it to be thrown always.
     */ 
    public static final void invoke() {
		try {
			// Because the throw is caught right here, callers never see the exception; the throw
			// event itself is the only effect.
			throw gInstance; 
		} catch(JavaBreakpointException e) {
			return; 
		}
	}
}
