/*
 * Declares the log filter operation as a SystemOperation whose getters return its two privilege
 * names.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

/**
 * The log management operations and the privileges they take. Adding or removing a log filter for
 * a requestor and thread is debugging another requestor, on every node of the cluster.
 */
public enum LogManagement implements SystemOperation
{
  MANAGE_APPENDER_FILTER("pzDebugRemoteRequestor", "pzClusterAdministrator");

  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Holds the first constructor argument, returned by getPrivilegeName; the second argument is
   * returned by getClusterPrivilegeName.
   */
  private final String mPrivilegeName;
  private final String mClusterPrivilegeName;

  LogManagement(String aPrivilegeName, String aClusterPrivilegeName)
  {
    mPrivilegeName = aPrivilegeName;
    mClusterPrivilegeName = aClusterPrivilegeName;
  }

  @Override
  public String getPrivilegeName()
  {
    return mPrivilegeName;
  }

  @Override
  public String getClusterPrivilegeName()
  {
    return mClusterPrivilegeName;
  }
}
