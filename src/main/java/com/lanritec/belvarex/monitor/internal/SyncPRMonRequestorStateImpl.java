/*
 * Makes requestor monitor state usable from several threads by delegating every call to a private
 * PRMonRequestorStateImpl built from the same requestor and passivated context. All state lives in
 * that delegate; the superclass gets only the requestor. The delegate is created here and never
 * exposed, so every accessor path goes through this wrapper's monitor. The lifecycle methods at
 * the end take no lock.
 */
package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.monitor.external.PRMonRequestorState;
import com.lanritec.belvarex.monitor.external.IHTTPLogger;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.pub.pal.PAL;
import java.util.HashMap;
import java.util.Map;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

/**
 * Monitor state of a requestor that several threads use at once: wraps a PRMonRequestorStateImpl
 * and hands every call to it, the accessors synchronized on this wrapper so concurrent callers are
 * serialized; the lifecycle calls (activate, passivate, clear, init) are not.
 */
public class SyncPRMonRequestorStateImpl extends PRRequestorStateImpl implements PRMonRequestorState
{
  private static final String VERSION = ModuleVersion.register("$Id: SyncPRMonRequestorStateImpl.java $");

  /**
   * Built once in the constructor and never replaced or returned, so no caller can reach it around
   * the lock.
   */
  private final PRMonRequestorState mBasePRMonRequestorState;

  public SyncPRMonRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
  {
    // The superclass receives only the requestor; the passivated context goes to the delegate
    // alone.
    super(aRequestor);
    mBasePRMonRequestorState = new PRMonRequestorStateImpl(aRequestor, aPassivatedContext);
  }

  @Override
  public synchronized void setPALCollectionStatus(boolean a0)
  {
    mBasePRMonRequestorState.setPALCollectionStatus(a0);
  }

  @Override
  public synchronized boolean arePALStatsCollected()
  {
    return mBasePRMonRequestorState.arePALStatsCollected();
  }

  @Override
  public synchronized void setPalSnap(LUStatistic a0)
  {
    mBasePRMonRequestorState.setPalSnap(a0);
  }

  @Override
  public synchronized void setConnectPalSnap(LUStatistic a0)
  {
    mBasePRMonRequestorState.setConnectPalSnap(a0);
  }

  @Override
  public synchronized LUStatistic getPalSnap()
  {
    return mBasePRMonRequestorState.getPalSnap();
  }

  @Override
  public synchronized LUStatistic getmConnectPALSnap()
  {
    return mBasePRMonRequestorState.getmConnectPALSnap();
  }

  /**
   * The lock covers only the delegate call; the caller uses the returned map after the lock is
   * released.
   */
  @Override
  public synchronized HashMap getDiffStatistics(boolean a0)
  {
    return mBasePRMonRequestorState.getDiffStatistics(a0);
  }

  @Override
  public synchronized boolean getProfileThisRequestor()
  {
    return mBasePRMonRequestorState.getProfileThisRequestor();
  }

  @Override
  public synchronized void setProfileThisRequestor(boolean a0)
  {
    mBasePRMonRequestorState.setProfileThisRequestor(a0);
  }

  @Override
  public synchronized boolean isUsageSnapshotRequired()
  {
    return mBasePRMonRequestorState.isUsageSnapshotRequired();
  }

  /**
   * Both overloads share the one lock, so two threads cannot take snapshots on the delegate at the
   * same time.
   */
  @Override
  public synchronized void takeUsageSnapshot(String a0)
  {
    mBasePRMonRequestorState.takeUsageSnapshot(a0);
  }

  @Override
  public synchronized void takeUsageSnapshot(String a0, String a1)
  {
    mBasePRMonRequestorState.takeUsageSnapshot(a0, a1);
  }

  /**
   * As with the statistics map, the returned PAL is used by the caller outside this wrapper's
   * lock.
   */
  @Override
  public synchronized PAL getPAL()
  {
    return mBasePRMonRequestorState.getPAL();
  }

  @Override
  public synchronized PAL getBackgroundPAL()
  {
    return mBasePRMonRequestorState.getBackgroundPAL();
  }

  @Override
  public synchronized String getExtraLicenseData()
  {
    return mBasePRMonRequestorState.getExtraLicenseData();
  }

  @Override
  public synchronized void setExtraLicenseData(String a0)
  {
    mBasePRMonRequestorState.setExtraLicenseData(a0);
  }

  @Override
  public synchronized IHTTPLogger getHTTPLogger()
  {
    return mBasePRMonRequestorState.getHTTPLogger();
  }

  /**
   * Accumulating into the requestor's PAL runs under the same lock as the getters, so readers
   * never see a half-applied accumulation through this wrapper.
   */
  @Override
  public synchronized void accumulateBackgroundPal(IPAL a0)
  {
    mBasePRMonRequestorState.accumulateBackgroundPal(a0);
  }

  @Override
  public synchronized void accumulateThreadPAL()
  {
    mBasePRMonRequestorState.accumulateThreadPAL();
  }

  @Override
  public synchronized IPAL configureRequestorPAL()
  {
    return mBasePRMonRequestorState.configureRequestorPAL();
  }

  @Override
  public synchronized LUStatistic getLUStatistic()
  {
    return mBasePRMonRequestorState.getLUStatistic();
  }

  @Override
  public synchronized void setLUStatistic(LUStatistic a0)
  {
    mBasePRMonRequestorState.setLUStatistic(a0);
  }

  @Override
  public synchronized boolean isUsageTrackingEnabled()
  {
    return mBasePRMonRequestorState.isUsageTrackingEnabled();
  }

  /**
   * This and the following lifecycle calls run without the wrapper's lock, so they are not
   * serialized with the accessors above or with each other.
   */
  @Override
  public void clearForReuse()
  {
    mBasePRMonRequestorState.clearForReuse();
  }

  @Override
  public void clearForDisposal()
  {
    mBasePRMonRequestorState.clearForDisposal();
  }

  @Override
  public void activate(Map a0)
  {
    mBasePRMonRequestorState.activate(a0);
  }

  /**
   * Returns the delegate's passivated map unchanged; this wrapper adds nothing of its own to it.
   */
  @Override
  public Map passivate()
  {
    return mBasePRMonRequestorState.passivate();
  }

  @Override
  public void onBeforeInitCompletes()
  {
    mBasePRMonRequestorState.onBeforeInitCompletes();
  }
}
