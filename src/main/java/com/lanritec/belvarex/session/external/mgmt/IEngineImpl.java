/*
 * An engine lifecycle contract. startEngine takes auto-shutdown, auto-stop and configuration-check
 * flags plus a raw settings map, and returns an int. shutdownEngine returns nothing, and
 * setCurrentThread maps a requestor and access group to a PRThread.
 */
package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.Map;

public abstract interface IEngineImpl
{
  static final String VERSION = ModuleVersion.register("$Id: IEngineImpl.java 161077 2015-11-02 09:05:08Z CaseyReed $");

  public abstract int startEngine(boolean isAutoShutdownEnabled, boolean isAutoStopEnabled, Map extraSettings, boolean checkConfiguration);

  public abstract PRNode getNode();

  public abstract void shutdownEngine();

  public abstract PRThread setCurrentThread(PRRequestor threadRequestor, String accessGroup);
}
