/*
 * Local home for the database bean: create() takes no arguments, returns a DatabaseLocal and
 * declares only CreateException.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface DatabaseLocalHome 
    extends EJBLocalHome
{
    //---------------------------------------------------------------------------
    // Class Constants
    
    public static final String VERSION =
           "$Id: DatabaseLocalHome.java,v 1.3 2006/04/28 18:11:02 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

    /**
     * COMP_NAME is the full java:comp/env entry; JNDI_NAME is the same path with the
     * java:comp/env/ prefix removed.
     */
    public static final String COMP_NAME =
           "java:comp/env/ejb/DatabaseLocal";
    public static final String JNDI_NAME =
           "ejb/DatabaseLocal";

    //---------------------------------------------------------------------------
    // Methods

    public DatabaseLocal create()
        throws CreateException;

} // DatabaseLocalHome
