/*
 * Local home that creates PRServiceStatefulLocal instances from a service name and an options
 * HashMap, repeating the remote home's name strings.
 */
package com.lanritec.belvarex.etier.interfaces;

import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PRServiceStatefulLocalHome extends EJBLocalHome
{
  static final String VERSION = "$Id: PRServiceStatefulLocalHome.java 0 2024-03-15 20:51:46Z - $" ;

  /**
   * Interface fields are implicitly public static final, so these have the same visibility and
   * values as the explicitly public ones in PRServiceStatefulHome.
   */
  static final String SERVICETYPE = "ServiceType";
  static final String SERVICE_CODE_JAVA = "Java";

  static final String USERNAME = "UserName";
  static final String PASSWORD = "Password";

  static final String REMOTELOGHOST = "RemoteLogHost";
  static final String REMOTELOGPORT = "RemoteLogPort";

  PRServiceStatefulLocal create(String aServiceName, HashMap aOptions)
          throws CreateException;
}
