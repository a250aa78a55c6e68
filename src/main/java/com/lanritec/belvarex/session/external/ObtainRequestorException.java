/*
 * Unchecked exception for failures to obtain a requestor, extending PRRuntimeException. Both
 * constructors pass their message and optional cause straight to the superclass.
 */
package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class ObtainRequestorException extends PRRuntimeException
{
    /**
     * A fixed serialVersionUID keeps the serialized form stable across recompiles of this class.
     */
    private static final long serialVersionUID = 7867602221062958564L;
    private static final String VERSION = ModuleVersion.register("$Id: ObtainRequestorException.java 207693 2016-08-11 23:17:59Z JordanBlake $");
    private static final LogHelper oLog = new LogHelper(ObtainRequestorException.class);

    public ObtainRequestorException(String aMessage)
    {
        super(aMessage);
    }

    public ObtainRequestorException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

}
