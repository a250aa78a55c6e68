package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;

/**
 * Exception thrown when the Kernel receives a pulse to 
 * abandon its processing.  This might be because another
 * node in the system has asked them to pack it up.
 */
public class PRAbandonProcessingException extends PRRuntimeError
{

    /**
     * Subclass of PRRuntimeError, so catch (Exception) does not stop it and the abandon signal
     * moves up the stack.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PRAbandonProcessingException.java 2 2009-06-15 21:25:41Z dev11 $");

    /**
     * Changing this value breaks deserialization of instances stored earlier.
     */
    static final long           serialVersionUID = 1605070119251920000L;

   
}
