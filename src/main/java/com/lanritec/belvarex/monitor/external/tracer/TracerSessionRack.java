/*
 * Describes the registry of tracer sessions. A session is established from a session ID,
 * requestor, operator, user name and settings, given either as a raw Map or as TracerSettings.
 * Sessions are found by session ID or by a requestor with a rule watch, and deleted by requestor,
 * with statistics and cleanup of old sessions.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

public abstract interface TracerSessionRack
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerSessionRack.java 28680 2012-06-04 11:39:03Z DevUserE $");

  public abstract boolean isTracing(String requestorId);

  public abstract boolean deleteSession(String requestorId);

  public abstract boolean deleteSession(String requestorId, String operatorId, boolean cloned);
  /**
   * This form has no public modifier, yet as an interface method it is public and abstract anyway.
   * It takes fullyDestroy and setConnected flags in place of the cloned flag of the three-argument
   * form.
   */
  abstract boolean deleteSession(String requestorId, String operatorId, boolean fullyDestroy, boolean setConnected);

  public abstract TracerSession establishSession(String sessionId, String requestorId, String operatorId, String userName, Map settings);

  public abstract TracerSession establishSession(String sessionId, String requestorId, String operatorId, String userName, TracerSettings settings);

  public abstract TracerSession getSession(String sessionId);

  public abstract TracerSession getSessionWithWatch(PRRequestor requestor, String insKey);

  public abstract TracerSession getSessionWithWatch(IPRRequestor requestor);

  public abstract TracerSessionStatisticsBean getSessionStatistics();

  public abstract void deleteOldSessions();

  public abstract TracerSession getTracerSessionIfEnabled(String ruleName, PRRequestor prRequestor);

  public abstract void endRuleWatchSession(String sourceOperatorId, String targetOperatorId);
}
