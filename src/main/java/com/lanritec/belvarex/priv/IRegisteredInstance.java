package com.lanritec.belvarex.priv;

/**
 * Implemented by objects that can be shut down and can remove themselves from wherever they are
 * registered.
 */
public interface IRegisteredInstance
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

    public static final String VERSION = "$Id: IRegisteredInstance.java,v 1.3 2006/04/28 19:39:05 devuser Exp $";

    public void pzShutdown();
    public void pzRemoveSelf();
}
