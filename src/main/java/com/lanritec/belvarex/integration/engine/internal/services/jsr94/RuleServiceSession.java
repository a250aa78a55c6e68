/*
 * Declares a rule-execution session with start and stop calls, an executeRule that takes and
 * returns a raw List, swapping of requestor contexts, and string constants that name property
 * keys.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRServiceException;

import java.util.List;

public interface RuleServiceSession
{
  String VERSION = ModuleVersion.register("$Id: RuleServiceSession.java 85224 2014-03-26 10:08:10Z DevUserOne $");
  
  public void start() throws PRServiceException;
  public void stop() throws PRServiceException;
  public List executeRule(List objectList) throws PRServiceException;

  /**
   * Interface fields are implicitly public static final, so these and the unmarked string fields
   * below are all compile-time constants.
   */
  public final static int RULE_SESSION_STATE_ACTIVE = 1;
  public final static int RULE_SESSION_STATE_PASSIVE = 0;

  /**
   * passivateRequestor returns an Object that can be handed back to activateRequestor.
   */
  public void activateRequestor(Object requestorContext);
  public Object passivateRequestor();
  public void setServiceMethod(String methodName);
  
  static String SERVICETYPE = "ServiceType";                            //Indicates the type of service to use
  static String SERVICE_CODE_JSR94 = "JSR94"; 
  static String SERVICE_CODE_EJB = "EJB";
  static String SERVICE_CODE_SAPJCO = "SAPJCo";
  static String SERVICE_CODE_JAVA = "Java";
  static String TENANT_NAME = "pzTenantName";
  
  static String USERNAME = "UserName";
  static String PASSWORD = "Password";
  static String REQUESTORID = "SessionID";
  
  static String REMOTELOGHOST = "RemoteLogHost";
  static String REMOTELOGPORT = "RemoteLogPort";
}
