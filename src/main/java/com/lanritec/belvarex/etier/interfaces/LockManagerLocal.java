/*
 * Local EJB object for the lock manager, joining EJBLocalObject with LockManagerBILocal and adding
 * only constants.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.EJBLocalObject;

public interface LockManagerLocal
    extends EJBLocalObject, LockManagerBILocal
{
    //---------------------------------------------------------------------------
    // Class Constants  

    public static final String VERSION =
           "$Id: LockManagerLocal.java,v 1.3 2006/04/28 18:11:01 devuser Exp $";
    public static final String COPYRIGHT =
           "Copyright (c) 2005  Acme Corp.";

} // LockManagerLocal
