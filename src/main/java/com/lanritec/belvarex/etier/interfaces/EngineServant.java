package com.lanritec.belvarex.etier.interfaces;

import com.lanritec.belvarex.pub.services.PRApplicationException;

import java.util.Map;

/**
 * Servant interface for the etier.
 */
public interface EngineServant 
{
    // Class constants

    public static final String VERSION =
           "$Id: EngineServant.java,v 1.4 2006/04/28 18:11:01 devuser Exp $";

    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

    /**
     * This is the method through which services are invoked.
     * @param aArgs the arguments of this service invocation
     * @param aContext the caller's context information
     * @return the service's return value
     */
    
    public Object[] invoke(Object[] aArgs, Map aContext)
        throws PRApplicationException;

} // EngineServant
