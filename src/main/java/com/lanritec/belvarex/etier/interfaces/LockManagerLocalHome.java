/*
 * Local home for the lock manager bean: create() takes no arguments, returns a LockManagerLocal
 * and declares only CreateException.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface LockManagerLocalHome
    extends EJBLocalHome
{
    //---------------------------------------------------------------------------
    // Class Constants  

    public static final String VERSION =
           "$Id: LockManagerLocalHome.java,v 1.3 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

    /**
     * COMP_NAME is the full java:comp/env entry; JNDI_NAME is that path with the java:comp/env/
     * prefix removed.
     */
    public static final String COMP_NAME =
           "java:comp/env/ejb/LockManagerLocal";
    public static final String JNDI_NAME =
           "ejb/LockManagerLocal";

    //---------------------------------------------------------------------------
    // Methods

    public LockManagerLocal create()
        throws CreateException;

} // LockManagerLocalHome
