/*
 * Runtime exception that can carry the ClipboardPage involved in the failure; only the
 * three-argument constructor stores that page and a cause, and getDeclarePage returns it.
 */
package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

public class PRDeclarePageException
    extends PRRuntimeException
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";
    public static final String VERSION
        = ModuleVersion.register("$Id: PRDeclarePageException.java 0 2019-10-10 14:59:53Z - $");
    
    static final long     serialVersionUID = 1605070119251920000L;

    /**
     * Stays null after the no-argument or message-only constructor, so callers of getDeclarePage
     * must handle null.
     */
    private ClipboardPage declarePage      = null;

    public PRDeclarePageException()
    {
    }

    public PRDeclarePageException(String aMessage,ClipboardPage aDeclarePage,Throwable aCause)
    {
        super(aMessage,aCause);
        declarePage = aDeclarePage;
    }

    public PRDeclarePageException(String aMessage)
    {
        super(aMessage);
    }

    public ClipboardPage getDeclarePage()
    {
        return declarePage;
    }

}
