/*
 * Local home whose argument-free create returns a PRServiceStatelessLocal and, being local, does
 * not declare RemoteException.
 */
package com.lanritec.belvarex.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PRServiceStatelessLocalHome extends EJBLocalHome
{
   static final String VERSION = "$Id: PRServiceStatelessLocalHome.java 0 2024-03-15 20:51:46Z - $";

    public PRServiceStatelessLocal create()
        throws CreateException;
}
