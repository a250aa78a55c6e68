/*
 * Declares the lookup path to a rule session: getServiceInfo resolves a name to a ServiceInfo,
 * which getRuleServiceSession takes with a properties map.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.util.List;
import java.util.Map;

public interface ServiceHelper
{
  static String VERSION = ModuleVersion.register("$Id: ServiceHelper.java 69724 2013-09-24 19:19:02Z DevUserTwo $");
  
  /**
   * Int code for the serviceType argument of getRegistrations.
   */
  final public static int SERVICE_TYPE_JSR94 = 1;

  public List getRegistrations(int serviceType) throws PRServiceException;
  public ServiceInfo getServiceInfo(String serviceName) throws PRServiceException;
  public RuleServiceSession getRuleServiceSession(ServiceInfo serviceInfo, Map properties) throws PRServiceException;
}
