/*
 * Remote EJB home for creating Engine beans; create can fail with CreateException or
 * RemoteException.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EngineHome extends EJBHome
{
  
  public static final String VERSION = "$Id: EngineHome.java 91647 2014-06-02 13:07:03Z MartinGray $";

  /**
   * Same reference as JNDI_NAME, resolved inside the caller's java:comp/env namespace.
   */
  public static final String COMP_NAME = "java:comp/env/ejb/Engine";

  public static final String JNDI_NAME = "ejb/Engine";

  public Engine create() throws CreateException, RemoteException;

}
