/*
 * Local-only engine business interface: all of EngineBI plus doStartup and doShutdown, which take
 * and return a HashMap and are absent from EngineBIRemote.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.util.HashMap;

public interface EngineBILocal
        extends EngineBI
{
    // Class Constants
    public static final String VERSION =
            "$Id: EngineBILocal.java,v 1.6 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Corp.";

    public HashMap doStartup(HashMap aParameters)
            throws Exception;


    public HashMap doShutdown(HashMap aParameters)
            throws Exception;
 
} // EngineBILocal
