/*
 * Remote home whose argument-free create returns a PRServiceStateless, so every per-call setting
 * travels with each invoke.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PRServiceStatelessHome extends EJBHome
{
   static final String VERSION = "$Id: PRServiceStatelessHome.java 0 2024-03-15 20:51:46Z - $";

  PRServiceStateless create()
          throws CreateException, RemoteException;
}
