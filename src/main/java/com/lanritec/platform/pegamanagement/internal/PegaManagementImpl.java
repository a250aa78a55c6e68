/*
 * Serves as the entry point of the management component and hands out the injected logging, health
 * monitoring and background-process services. Most getters return the injected object unchanged.
 * The node-specific category getter instead asks the cluster executor factory for an instance
 * bound to a given node. The two background-process getters expose one controller object through
 * two different interfaces.
 */
package com.lanritec.platform.pegamanagement.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.PegaManagement;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeAPI;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeImpl;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingCategoryInfoManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManager;
import com.lanritec.platform.pegamanagement.loggermanagement.LoggingServiceManagerWithoutPrivilegeCheck;
import com.lanritec.platform.pegamanagement.remote.ClusterExecutorFactory;

import javax.inject.Inject;

/**
 * Implementation of the main service established in this component
 */
public class PegaManagementImpl implements PegaManagement
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final ClusterExecutorFactory mClusterExecutorFactory;

  private final LoggingCategoryInfoManager mLoggingCategoryInfoManager;
  private final LoggingServiceManager mLoggingServiceManager;
  private final HealthMonitorService mHealthMonitorService;

  private final BackgroundProcessControllerForUpgradeImpl mBackgroundProcessControllerForUpgrade;

  @Inject
  public PegaManagementImpl(ClusterExecutorFactory aClusterExecutorFactory,
                            LoggingCategoryInfoManager aLoggingCategoryInfoManager,
                            LoggingServiceManager aLoggingServiceManager,
                            HealthMonitorService aHealthMonitorService,
                            BackgroundProcessControllerForUpgradeImpl aBackgroundProcessController)
  {
    mClusterExecutorFactory = aClusterExecutorFactory;
    mLoggingCategoryInfoManager = aLoggingCategoryInfoManager;
    mLoggingServiceManager = aLoggingServiceManager;
    mHealthMonitorService = aHealthMonitorService;
    mBackgroundProcessControllerForUpgrade = aBackgroundProcessController;
  }

  @Override
  public LoggingCategoryInfoManager getCategoriesInfoManager()
  {
    return mLoggingCategoryInfoManager;
  }

  @Override
  public LoggingCategoryInfoManager getCategoriesInfoManager(String aNodeId)
  {
    // Passes this method's own name as the API getter, so the remote side can reach the manager by
    // calling getCategoriesInfoManager. The factory returns the local manager when the id equals
    // the current node. For "CLUSTER", in any letter case, it returns a proxy that runs calls on
    // all members. For any other id it returns a proxy for that single node.
    return mClusterExecutorFactory.getProxyFor(mLoggingCategoryInfoManager, aNodeId, "getCategoriesInfoManager");
  }

  @Override
  public LoggingServiceManager getLoggingServiceManager()
  {
    return mLoggingServiceManager;
  }

  @Override
  public LoggingServiceManagerWithoutPrivilegeCheck getLoggingServiceManagerWithoutPrivilegeCheck()
  {
    // Requires that the injected logging manager also implement the privilege-free interface;
    // otherwise this call throws ClassCastException.
    return (LoggingServiceManagerWithoutPrivilegeCheck) mLoggingServiceManager;
  }

  @Override
  public HealthMonitorService getHealthMonitorService()
  {
    return mHealthMonitorService;
  }

  @Override
  public BackgroundProcessControllerForUpgradeAPI getBackgroundProcessControllerForUpgradeAPI()
  {
    // Same instance as the registrar getter, seen through the upgrade API interface.
    return mBackgroundProcessControllerForUpgrade;
  }

  @Override
  public BackgroundProcessControllerForUpgradeRegistrar getBackgroundProcessControllerForUpgradeRegistrar()
  {
    return mBackgroundProcessControllerForUpgrade;
  }
}
