package com.lanritec.belvarex.cluster.internal;

import com.lanritec.platform.modules.PRModulesProvider;

/**
 * <p>This is the provider default class for PRCluster subsystem.</p>
 * 
 */
public class DefaultPRCluster extends PRClusterImpl
{
  @Override
  protected boolean canInitialize()
  {
    return true;
  }
  
  @Override
  protected void initialize()
  {
    // The base class initializes first, so the cluster manager is started only after the PRCluster
    // subsystem is set up.
    super.initialize();
    
    PRModulesProvider.get().getCluster().getClusterManager().start();
  }
}
