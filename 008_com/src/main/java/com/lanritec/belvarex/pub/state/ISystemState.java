/*
 * Contract for node- and cluster-level state: two persist calls that report success as a boolean,
 * two getters that return the state as strings, and a purge.
 */
package com.lanritec.belvarex.pub.state;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface ISystemState
{
  public static final String VERSION = ModuleVersion.register("$Id: ISystemState.java 158443 2015-10-14 09:00:34Z JordanLee $");

  public abstract boolean persistNodeState();

  public abstract boolean persistClusterState();

  public abstract void purge();

  public abstract String getNodeState();

  public abstract String getClusterState();
}
