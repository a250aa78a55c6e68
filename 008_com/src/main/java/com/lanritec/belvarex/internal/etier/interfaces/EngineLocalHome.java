/*
 * Local EJB home that creates EngineLocal beans in-process, so create declares only
 * CreateException.
 */
package com.lanritec.belvarex.internal.etier.interfaces;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EngineLocalHome extends EJBLocalHome
{
  
  public static final String VERSION = "$Id: EngineLocalHome.java 91647 2014-06-02 13:07:03Z MartinGray $";
  
  /**
   * JNDI_NAME prefixed with java:comp/env/ for lookup from a component's environment.
   */
  public static final String COMP_NAME = "java:comp/env/ejb/EngineLocal";

  public static final String JNDI_NAME = "ejb/EngineLocal";

  public EngineLocal create() throws CreateException;

}
