/*
 * Local home for the engine bean: create() takes no arguments, returns an EngineLocal and declares
 * only CreateException. COMP_NAME is JNDI_NAME with the java:comp/env/ prefix added.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EngineLocalHome
        extends EJBLocalHome
{
    public static final String VERSION =
            "$Id: EngineLocalHome.java,v 1.4 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Corp.";
    public static final String COMP_NAME = "java:comp/env/ejb/EngineLocal";
    public static final String JNDI_NAME = "ejb/EngineLocal";

    public EngineLocal create()
            throws CreateException;

} // EngineLocalHome
