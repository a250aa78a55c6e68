/*
 * Shared string constants: the name of the service type key and the service code used for EJB.
 */
package com.lanritec.belvarex.integration.engine.external.services;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ServiceSession
{
  public static final String VERSION = ModuleVersion.register("$Id: ServiceSession.java 134452 2015-04-29 05:08:52Z AlexMorgan $");
  public static final String SERVICETYPE = "ServiceType";
  public static final String SERVICE_CODE_EJB = "EJB";
}
