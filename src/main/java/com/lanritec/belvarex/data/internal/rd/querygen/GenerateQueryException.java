package com.lanritec.belvarex.data.internal.rd.querygen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * The <code>GenerateQueryException</code> exception is a runtime exception thrown by the
 * data access generate SQL query operation.
 */
public class GenerateQueryException extends PRRuntimeException {
  
  private static final String VERSION = ModuleVersion.register("$Id: GenerateQueryException.java 88335 2014-05-02 06:08:57Z cdavis $");

    /**
     * Fixed serial version, so serialized instances stay compatible while it is unchanged.
     */
    static final long serialVersionUID = 1605070119251920000L;
   
    /**
     * Constructs a <code>GenerateQueryException</code> with the specified message.
     *
     * @param key the message
     */
    public GenerateQueryException(String key) {
        // Unchecked, so callers may skip declaring it; getSQL throws it with a localized or
        // security message.
        super(key);
    }

    /**
     * Constructs a <code>GenerateQueryException</code> with the specified exception as context.
     *
     * @param ex the context exception
     */
    public GenerateQueryException(Throwable ex) {
        super(ex);
    }
    
    /**
     * Constructs a <code>GenerateQueryException</code> with the specified message and exception as context.
     *
     * @param key the message
     * @param ex the context exception
     */
    public GenerateQueryException(String key, Throwable ex) {
        super(key, ex);
    }    
}
