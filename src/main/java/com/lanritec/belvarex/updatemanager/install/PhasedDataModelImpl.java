/*
 * Delegates the phased install's commit and rollback to the hot fix products management of the
 * deploy engine; the rollback is bounded by the time this model was created.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.util.RestorableComponentFactoryImpl;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;

/**
 * The hotfixes of one phased install, held open by the installed products management until the
 * install ends: committed together, or all that was installed since this model was made rolled
 * back.
 */
public class PhasedDataModelImpl implements PhasedDataModel
{
  private final Date mStartTime;

  /**
   * The start time is fixed here, so a model made after the first hotfix goes in would leave that
   * hotfix outside the rollback.
   */
  public PhasedDataModelImpl()
  {
    // Whole seconds, as the installed product records are stamped.
    mStartTime = new Date(RestorableComponentFactoryImpl.uniqueCurrentTimeInSeconds() * 1000L);
  }

  @Override
  public void commitHotfixes() throws DatabaseException
  {
    PREngineProvider.getDeploy().getHotFixProdsMgmt().commit();
  }

  @Override
  public void rollbackHotfixes() throws DatabaseException
  {
    PREngineProvider.getDeploy().getHotFixProdsMgmt().rollback(mStartTime);
  }
}
