/*
 * Runtime error under PRRuntimeError for a stack frame that is not the top of the stack; it adds
 * no fields, and each constructor forwards to the matching parent constructor.
 */
package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Thrown when a stack frame is not the top of the stack
 * 
 */

public class PRStackFrameNotTopException extends PRRuntimeError {
    @SuppressWarnings("hiding")
	private static final String VERSION = ModuleVersion.register("$Id: PRStackFrameNotTopException.java 31 2009-06-24 13:38:04Z quinnt $");
    static final long serialVersionUID = 1605070119251920000L;

    public PRStackFrameNotTopException() {
        super();
    }

    public PRStackFrameNotTopException(String aMessage) {
        super(aMessage);
    }

    /**
     * Passing the cause on keeps the original failure in the chain when this error is rethrown.
     */
    public PRStackFrameNotTopException(String aMessage, Throwable aCause) {
        super(aMessage, aCause);
    }

}
