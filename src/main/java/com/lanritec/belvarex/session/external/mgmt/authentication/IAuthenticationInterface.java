package com.lanritec.belvarex.session.external.mgmt.authentication;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

/**
 * This interface should be implemented by the entity that will accept the
 * requestors authentication credentials
 */
public interface IAuthenticationInterface {

  /**
   * Raw Map; its key and value types depend on the implementation.
   */
  final String VERSION = ModuleVersion.register("$Id: IAuthenticationInterface.java 69724 2013-09-24 19:19:02Z PaulKinsky $");

  public Map getInterfaceCredentials();

}
